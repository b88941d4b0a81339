/*
 * Home screen with two top tabs and the shared bottom bar. showTab switches between
 * AttentionFragment and DynamicFragment, building each lazily and later only hiding and showing
 * it, and keeps the tab colours and selection in step. On create two badges are filled: the
 * attention badge from a server count of unread items, and the message badge from the counters
 * MyReceiver keeps for pushed comments, praises and system messages. Bottom-bar buttons start the
 * other main screens without animation.
 */
package com.ixnonex.android.function;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.ixnonex.android.R;
import com.ixnonex.android.handler.HttpResponseHandler;
import com.ixnonex.android.libr.voice.MyReceiver;
import com.ixnonex.android.util.CommonFields;
import com.ixnonex.android.util.ExitApp;
import com.ixnonex.android.util.SystemConstant;
import com.ixnonex.android.util.SystemHelper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页：上方“关注”（AttentionFragment，关注医生的文章）与“动态”（DynamicFragment）两个页签，
 * 下方是主界面共用的底部栏（首页、发现、写文章、消息、我）。
 * AttentionFragment takes over the click of firstpage_btn (double tap reloads) and clears the
 * attention_number badge; DynamicFragment clears the unread messages on the server when it opens.
 */
public class FirstActivity extends FragmentActivity implements View.OnClickListener {
	private static final String TAG_ATTENTION = "attention";
	private static final String TAG_DYNAMIC = "dynamic";
	private CommonFields commonFields;
	/**
	 * Their selected state doubles as the current-tab flag that initUnread checks.
	 */
	private TextView attentionTab, dynamicTab;
	private TextView attention_number, news_number;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 适配器在构造时读取 SystemHelper.activity，必须在碎片建立之前设置
		SystemHelper.activity = this;
		super.onCreate(savedInstanceState);
		ExitApp.getInstance().addActivity(this);
		commonFields = CommonFields.getInstance(this);
		commonFields.setFullScreen();
		setContentView(R.layout.first_activity);
		attentionTab = (TextView) findViewById(R.id.first_tab_attention);
		dynamicTab = (TextView) findViewById(R.id.first_tab_dynamic);
		attention_number = (TextView) findViewById(R.id.attention_number);
		news_number = (TextView) findViewById(R.id.news_number);
		attentionTab.setOnClickListener(this);
		dynamicTab.setOnClickListener(this);
		findViewById(R.id.firstpage_btn).setOnClickListener(this);
		findViewById(R.id.faxian_btn).setOnClickListener(this);
		findViewById(R.id.add_btn).setOnClickListener(this);
		findViewById(R.id.message_btn).setOnClickListener(this);
		findViewById(R.id.my_btn).setOnClickListener(this);
		showTab(TAG_ATTENTION);
		initUnread();
		initNews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		SystemHelper.activity = this;
		// 收藏页会把它设为"1"；回到首页后评论要回到首页
		SystemConstant.CURRENT_ACTIVITY = "0";
	}

	/** 显示一个页签；碎片在第一次显示时才建立，之后只是隐藏/显示 */
	private void showTab(String tag) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// There are only two tabs, so the one not requested is the one to hide.
		String other = TAG_ATTENTION.equals(tag) ? TAG_DYNAMIC : TAG_ATTENTION;
		Fragment hide = getSupportFragmentManager().findFragmentByTag(other);
		if (hide != null) {
			ft.hide(hide);
		}
		Fragment show = getSupportFragmentManager().findFragmentByTag(tag);
		if (show == null) {
			show = TAG_ATTENTION.equals(tag) ? new AttentionFragment() : new DynamicFragment();
			ft.add(R.id.first_content, show, tag);
		} else {
			ft.show(show);
		}
		ft.commit();
		// Selection is updated after commit so initUnread sees the new tab even before the
		// fragment swap has run.
		attentionTab.setSelected(TAG_ATTENTION.equals(tag));
		dynamicTab.setSelected(TAG_DYNAMIC.equals(tag));
		attentionTab.setTextColor(getResources().getColor(
				TAG_ATTENTION.equals(tag) ? R.color.new_and_hot1 : R.color.new_and_hot2));
		dynamicTab.setTextColor(getResources().getColor(
				TAG_DYNAMIC.equals(tag) ? R.color.new_and_hot1 : R.color.new_and_hot2));
		if (TAG_DYNAMIC.equals(tag)) {
			// 打开动态即已读（DynamicFragment 在服务器上清除未读）
			attention_number.setVisibility(View.GONE);
		}
	}

	/** 首页角标：未读消息条数 */
	private void initUnread() {
		// Sends the logged-in doctor's id; the badge views are touched only through runOnUiThread.
		RequestParams params = new RequestParams();
		params.put("doctorId", SystemHelper.getDoctorId(this));
		new AsyncHttpClient().post(commonFields.getURL("URL_SELALLUNREAD"), params,
				new HttpResponseHandler(this, null) {
					@Override
					public void success(JSONObject jsonObject) {
						try {
							// getString throws when "data" is absent, which ends in the catch with
							// no badge shown.
							final String data = jsonObject.getString("data");
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// The badge appears only for a real count and only while the
									// dynamic tab is not selected, because opening that tab counts
									// as read. For example, "5" shows 5, while "0", blank or
									// "null" leave the badge as laid out.
									if (!"0".equals(data) && !"".equals(data.trim())
											&& !"null".equals(data) && !dynamicTab.isSelected()) {
										attention_number.setBackgroundResource(R.drawable.corner_view);
										attention_number.setText(data);
										attention_number.setVisibility(View.VISIBLE);
									}
								}
							});
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void error(JSONObject jsonObject) {
					}
				});
	}

	/** 消息角标：推送收到的评论、赞、系统消息条数之和 */
	private void initNews() {
		// Each counter is parsed on its own, so a bad value drops only that one: "3", " 2 " and
		// "x" sum to 5.
		int sum = 0;
		String[] numbers = { MyReceiver.commentNumber, MyReceiver.praiseNumber, MyReceiver.systemNumber };
		for (String n : numbers) {
			try {
				sum += n == null ? 0 : Integer.parseInt(n.trim());
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		if (sum > 0) {
			news_number.setBackgroundResource(R.drawable.corner_view);
			news_number.setText(sum + "");
			news_number.setVisibility(View.VISIBLE);
		} else {
			news_number.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.first_tab_attention:
		// The bottom-bar home button returns to the attention tab, since this screen is already
		// home.
		case R.id.firstpage_btn:
			showTab(TAG_ATTENTION);
			break;
		case R.id.first_tab_dynamic:
			showTab(TAG_DYNAMIC);
			break;
		case R.id.faxian_btn:
			startActivity(new Intent(this, SearchArticleActivity.class));
			// A zero transition right after startActivity switches bottom-bar screens without
			// animation.
			overridePendingTransition(0, 0);
			break;
		case R.id.add_btn:
			// 与发现页一样，写文章前清空图片路径
			SystemHelper.setImagePath(this, "");
			startActivity(new Intent(this, ThirdFragment.class));
			overridePendingTransition(0, 0);
			break;
		case R.id.message_btn:
			startActivity(new Intent(this, MessageActivity.class));
			overridePendingTransition(0, 0);
			break;
		case R.id.my_btn:
			intent = new Intent(this, MyMessageActivity.class);
			// My page is given the logged-in doctor's id explicitly.
			intent.putExtra("doctorId", SystemHelper.getDoctorId(this));
			startActivity(intent);
			overridePendingTransition(0, 0);
			break;
		}
	}
}
