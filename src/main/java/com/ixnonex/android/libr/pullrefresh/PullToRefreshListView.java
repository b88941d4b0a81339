/*
 * Builds the list for the pull-to-refresh base: a ListView with one extra non-clickable header row
 * and one footer row, each holding a loading layout that starts hidden. When the base starts
 * refreshing, onRefreshing shows the row for the pull direction, scrolls the base back to offset
 * 0, moves the list to that row and then calls the refresh listener. onReset hides both rows
 * again. The two isReadyFor methods tell the base when a pull may begin, and their position checks
 * count the extra rows. Calls to setEmptyView on the inner list go through the outer setEmptyView,
 * so the empty view is placed in the wrapper container.
 */
package com.ixnonex.android.libr.pullrefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * 可拉动刷新的 ListView。内部列表的 id 是 android.R.id.list（宿主是 ListActivity），
 * 并带一行不可点的表头（position 0）：刷新时在列表里显示加载状态的那一行，平时高度为 0。
 * 列表尾部同样有一行不可点的加载行。
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	/**
	 * These are set by createRefreshableView; onRefreshing and onReset use them without a null
	 * check, so they rely on the list having been built first.
	 */
	private LoadingLayout mListHeaderLoading;
	private LoadingLayout mListFooterLoading;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		// The header is added before any adapter is set, so every adapter row is shifted by one in
		// list positions: adapter row 0 is list position 1.
		ListView lv = new InternalListView(context, attrs);
		lv.setId(android.R.id.list);
		mListHeaderLoading = newLoadingLayout(context, Mode.PULL_FROM_START);
		// Passing null data and false makes the row unselectable; while the inner layout is GONE
		// the wrapping frame measures to zero height.
		lv.addHeaderView(wrapHidden(context, mListHeaderLoading), null, false);
		mListFooterLoading = newLoadingLayout(context, Mode.PULL_FROM_END);
		lv.addFooterView(wrapHidden(context, mListFooterLoading), null, false);
		return lv;
	}

	private static FrameLayout wrapHidden(Context context, LoadingLayout layout) {
		FrameLayout frame = new FrameLayout(context);
		// The frame keeps a fixed slot in the list, so refreshing only toggles the inner layout
		// between GONE and VISIBLE and never adds or removes rows.
		layout.setVisibility(View.GONE);
		frame.addView(layout, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return frame;
	}

	public void setAdapter(ListAdapter adapter) {
		mRefreshableView.setAdapter(adapter);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		mRefreshableView.setOnItemClickListener(listener);
	}

	/**
	 * 把空数据时显示的视图放进列表所在的容器，由 ListView 负责显示或隐藏。
	 */
	public final void setEmptyView(View newEmptyView) {
		// A view that already has a parent cannot be added again, so it is detached from its old
		// parent first; a null view skips this and only clears the list's empty view.
		if (newEmptyView != null) {
			newEmptyView.setClickable(true);
			ViewParent parent = newEmptyView.getParent();
			if (parent instanceof ViewGroup) {
				((ViewGroup) parent).removeView(newEmptyView);
			}
			getRefreshableViewWrapper().addView(newEmptyView, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		((EmptyViewMethodAccessor) mRefreshableView).setEmptyViewInternal(newEmptyView);
	}

	/**
	 * 刷新时改由列表里的加载行显示状态，外层的加载布局收回，列表可照常滚动。
	 */
	@Override
	protected void onRefreshing() {
		// Any mode other than PULL_FROM_START uses the footer row.
		LoadingLayout inList = mCurrentMode == Mode.PULL_FROM_START ? mListHeaderLoading : mListFooterLoading;
		inList.setVisibility(View.VISIBLE);
		inList.refreshing();
		smoothScrollTo(0);
		if (mCurrentMode == Mode.PULL_FROM_START) {
			mRefreshableView.setSelection(0);
		} else {
			// getCount includes the header and footer, so count - 1 is the footer itself; for
			// example 10 items give a count of 12 and select position 11.
			mRefreshableView.setSelection(mRefreshableView.getCount() - 1);
		}
		// The listener runs only after the in-list row is visible and selected.
		callRefreshListener();
	}

	@Override
	protected void onReset() {
		mListHeaderLoading.setVisibility(View.GONE);
		mListFooterLoading.setVisibility(View.GONE);
	}

	@Override
	protected boolean isReadyForPullStart() {
		final ListAdapter adapter = mRefreshableView.getAdapter();
		// With no adapter or no items, a pull is always allowed.
		if (adapter == null || adapter.isEmpty()) {
			return true;
		}
		// Position 0 is the header and position 1 is the first item, so either may be at the top;
		// the first child must also start at or below the list's top edge.
		if (mRefreshableView.getFirstVisiblePosition() <= 1) {
			final View firstVisibleChild = mRefreshableView.getChildAt(0);
			if (firstVisibleChild != null) {
				return firstVisibleChild.getTop() >= 0;
			}
		}
		return false;
	}

	@Override
	protected boolean isReadyForPullEnd() {
		final ListAdapter adapter = mRefreshableView.getAdapter();
		if (adapter == null || adapter.isEmpty()) {
			return true;
		}
		// With 10 items the count is 12 and lastItemPosition is 11, so a last visible position of
		// 10 (the last item) or 11 (the footer) passes the check below.
		final int lastItemPosition = mRefreshableView.getCount() - 1;
		final int lastVisiblePosition = mRefreshableView.getLastVisiblePosition();
		// 最后一行（尾部加载行）或它前一行已显示，且没有超出列表底边
		if (lastVisiblePosition >= lastItemPosition - 1) {
			// getChildAt takes an index among the visible children, so the first visible position
			// is subtracted.
			final View lastVisibleChild = mRefreshableView.getChildAt(
					lastVisiblePosition - mRefreshableView.getFirstVisiblePosition());
			if (lastVisibleChild != null) {
				return lastVisibleChild.getBottom() <= mRefreshableView.getHeight();
			}
		}
		return false;
	}

	/** 内部列表：setEmptyView 交给外层容器处理 */
	class InternalListView extends ListView implements EmptyViewMethodAccessor {

		public InternalListView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		/**
		 * setEmptyView calls from outside go to the outer method, which places the view and then
		 * calls setEmptyViewInternal; that method reaches ListView's own setEmptyView, so the two
		 * do not call each other in a loop.
		 */
		@Override
		public void setEmptyView(View emptyView) {
			PullToRefreshListView.this.setEmptyView(emptyView);
		}

		@Override
		public void setEmptyViewInternal(View emptyView) {
			super.setEmptyView(emptyView);
		}
	}
}
