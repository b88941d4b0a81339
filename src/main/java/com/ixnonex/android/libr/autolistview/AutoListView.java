package com.ixnonex.android.libr.autolistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixnonex.android.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 下拉刷新、滚动到底部（或点击底部）加载更多的ListView。
 * 位置0是不可点击的下拉头，数据行从位置1开始；最后一行之后是加载更多的底部。
 * 调用者在每页数据到达后调用setResultSize(收到的行数 - 应收的行数)：0表示满页（可能还有），负数表示最后一页。
 */
public class AutoListView extends ListView implements AbsListView.OnScrollListener {

	public interface OnRefreshListener {
		void onRefresh();
	}

	public interface OnLoadListener {
		void onLoad();
	}

	// 下拉头的状态
	private static final int NONE = 0;
	private static final int PULL = 1;
	private static final int RELEASE = 2;
	private static final int REFRESHING = 3;
	// 手指移动距离与下拉头移动距离之比
	private static final int RATIO = 2;

	private View header;
	private TextView tip;
	private TextView lastUpdate;
	private ImageView arrow;
	private ProgressBar refreshing;
	private int headerHeight;
	private int state = NONE;
	private float startY;
	private boolean isRecord;

	private View footer;
	private TextView footerText;
	private ProgressBar footerLoading;

	private OnRefreshListener onRefreshListener;
	private OnLoadListener onLoadListener;
	// 正在等待加载更多的结果
	private boolean isLoading;
	// 已经是最后一页
	private boolean isLoadFull;
	// 行数变了（调用者常在行到达列表之前调用setResultSize），底部随之更新
	private ListAdapter rowsAdapter;
	private final DataSetObserver rowsObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			updateFooter();
		}
	};

	public AutoListView(Context context) {
		this(context, null, true);
	}

	public AutoListView(Context context, AttributeSet attrs) {
		this(context, attrs, true);
	}

	/** withHeader为false时没有下拉刷新（Auto） */
	protected AutoListView(Context context, AttributeSet attrs, boolean withHeader) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		if (withHeader) {
			header = inflater.inflate(R.layout.pull_to_refresh_header, this, false);
			tip = (TextView) header.findViewById(R.id.tip);
			lastUpdate = (TextView) header.findViewById(R.id.lastUpdate);
			arrow = (ImageView) header.findViewById(R.id.arrow);
			refreshing = (ProgressBar) header.findViewById(R.id.refreshing);
			header.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			headerHeight = header.getMeasuredHeight();
			setHeaderPadding(-headerHeight);
			addHeaderView(header, null, false);
		}
		footer = inflater.inflate(R.layout.auto_list_footer, this, false);
		footerText = (TextView) footer.findViewById(R.id.auto_footer_text);
		footerLoading = (ProgressBar) footer.findViewById(R.id.auto_footer_loading);
		// 点击底部加载下一页（出错后也可以这样重试）
		footer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isLoadFull && state != REFRESHING) {
					load();
				}
			}
		});
		addFooterView(footer);
		setOnScrollListener(this);
		updateFooter();
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		this.onRefreshListener = onRefreshListener;
	}

	public void setOnLoadListener(OnLoadListener onLoadListener) {
		this.onLoadListener = onLoadListener;
		updateFooter();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (rowsAdapter != null) {
			rowsAdapter.unregisterDataSetObserver(rowsObserver);
		}
		rowsAdapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(rowsObserver);
		}
		super.setAdapter(adapter);
		updateFooter();
	}

	/** 刷新结束，收起下拉头 */
	public void onRefreshComplete() {
		if (header == null) {
			return;
		}
		lastUpdate.setText("最近更新：" + new SimpleDateFormat("MM-dd HH:mm").format(new Date()));
		state = NONE;
		refreshHeader();
	}

	/** 加载更多的请求已经发出（或结束） */
	public void onLoadComplete() {
		isLoading = false;
		updateFooter();
	}

	/** 收到的行数减去应收的行数：0为满页，负数为最后一页 */
	public void setResultSize(int resultSize) {
		isLoading = false;
		isLoadFull = resultSize < 0;
		updateFooter();
	}

	private void load() {
		if (onLoadListener == null) {
			return;
		}
		isLoading = true;
		updateFooter();
		onLoadListener.onLoad();
	}

	private int dataCount() {
		return getAdapter() == null ? 0 : getAdapter().getCount() - getHeaderViewsCount() - getFooterViewsCount();
	}

	private void updateFooter() {
		if (isLoading) {
			footerLoading.setVisibility(View.VISIBLE);
			footerText.setText("加载中...");
		} else {
			footerLoading.setVisibility(View.GONE);
			if (!isLoadFull) {
				footerText.setText(onLoadListener == null ? "" : "加载更多");
			} else if (dataCount() > 0) {
				footerText.setText("已加载全部");
			} else {
				footerText.setText("暂无数据");
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 停在最后一行（底部）时加载下一页
		if (scrollState == SCROLL_STATE_IDLE && !isLoading && !isLoadFull
				&& state != REFRESHING && dataCount() > 0
				&& getLastVisiblePosition() == getCount() - 1) {
			load();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (header != null && onRefreshListener != null) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (getFirstVisiblePosition() == 0) {
					isRecord = true;
					startY = ev.getY();
				}
				break;
			case MotionEvent.ACTION_MOVE:
				whenMove(ev);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (state == PULL) {
					state = NONE;
					refreshHeader();
				} else if (state == RELEASE) {
					state = REFRESHING;
					refreshHeader();
					onRefreshListener.onRefresh();
				}
				isRecord = false;
				break;
			}
		}
		return super.onTouchEvent(ev);
	}

	private void whenMove(MotionEvent ev) {
		if (!isRecord && getFirstVisiblePosition() == 0) {
			isRecord = true;
			startY = ev.getY();
		}
		if (!isRecord || state == REFRESHING) {
			return;
		}
		int space = (int) (ev.getY() - startY) / RATIO;
		if (space <= 0) {
			if (state != NONE) {
				state = NONE;
				refreshHeader();
			}
			return;
		}
		setHeaderPadding(space - headerHeight);
		int newState = space > headerHeight + 20 ? RELEASE : PULL;
		if (newState != state) {
			state = newState;
			refreshHeader();
			setHeaderPadding(space - headerHeight);
		}
	}

	private void setHeaderPadding(int top) {
		header.setPadding(header.getPaddingLeft(), top, header.getPaddingRight(), header.getPaddingBottom());
	}

	private void refreshHeader() {
		switch (state) {
		case NONE:
			setHeaderPadding(-headerHeight);
			tip.setText("下拉刷新");
			arrow.setVisibility(View.VISIBLE);
			refreshing.setVisibility(View.GONE);
			break;
		case PULL:
			tip.setText("下拉刷新");
			arrow.setVisibility(View.VISIBLE);
			refreshing.setVisibility(View.GONE);
			break;
		case RELEASE:
			tip.setText("松开刷新");
			arrow.setVisibility(View.VISIBLE);
			refreshing.setVisibility(View.GONE);
			break;
		case REFRESHING:
			setHeaderPadding(0);
			tip.setText("正在刷新...");
			arrow.setVisibility(View.GONE);
			refreshing.setVisibility(View.VISIBLE);
			break;
		}
	}
}
