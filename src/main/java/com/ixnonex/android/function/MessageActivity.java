/*
 * Message centre. It shows the counts of unread comments, praises and system messages that
 * MyReceiver collected from pushes, opens the comment and praise lists, and toggles an in-page
 * list of system messages loaded page by page from URL_SELSYSTEMMESSAGE. Opening a category resets
 * its MyReceiver counter to "0", and onResume redraws the counts from MyReceiver. The system list
 * is an Auto list: onLoad requests the next page from the current row count, and loadSystem
 * appends rows, or replaces them when starting at index 0. Bottom-bar buttons open another main
 * screen and finish this one.
 */
package com.ixnonex.android.function;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ixnonex.android.R;
import com.ixnonex.android.adapter.UnreadSystemAdapter;
import com.ixnonex.android.handler.HttpResponseHandler;
import com.ixnonex.android.item.OtherPraise;
import com.ixnonex.android.item.Praise;
import com.ixnonex.android.libr.autolistview.Auto;
import com.ixnonex.android.libr.voice.MyReceiver;
import com.ixnonex.android.util.CommonFields;
import com.ixnonex.android.util.ExitApp;
import com.ixnonex.android.util.SystemHelper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息：推送带来的未读评论、赞、系统消息条数（MyReceiver），分别打开评论列表、赞列表（及被赞的文章），
 * 系统消息在本页下方列出（URL_SELSYSTEMMESSAGE，每页10条）。下方是主界面共用的底部栏。
 */
public class MessageActivity extends Activity implements View.OnClickListener, Auto.OnLoadListener {
	/**
	 * This is the page size sent to the server, and it also sets the value passed to
	 * setResultSize.
	 */
	private static final int PAGE_SIZE = 10;
	private CommonFields commonFields;
	private TextView commentNumber, praiseNumber, systemNumber;
	private Auto systemList;
	/**
	 * Shared with UnreadSystemAdapter; it changes only on the UI thread, followed by
	 * notifyDataSetChanged.
	 */
	private ArrayList<HashMap<String, String>> systemMessages = new ArrayList<HashMap<String, String>>();
	private UnreadSystemAdapter systemAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExitApp.getInstance().addActivity(this);
		commonFields = CommonFields.getInstance(this);
		commonFields.setFullScreen();
		setContentView(R.layout.message_main);
		// 评论列表的适配器用它打开回复页
		SystemHelper.activity = this;
		commentNumber = (TextView) findViewById(R.id.message_comment_number);
		praiseNumber = (TextView) findViewById(R.id.message_praise_number);
		systemNumber = (TextView) findViewById(R.id.message_system_number);
		systemList = (Auto) findViewById(R.id.message_system_list);
		// The same list instance is passed, so the adapter sees rows added by loadSystem without
		// being recreated.
		systemAdapter = new UnreadSystemAdapter(this, systemMessages, null);
		systemList.setAdapter(systemAdapter);
		systemList.setOnLoadListener(this);
		int[] ids = { R.id.message_comment_layout, R.id.message_praise_layout,
				R.id.message_praise_article_layout, R.id.message_system_layout, R.id.firstpage_btn,
				R.id.faxian_btn, R.id.add_btn, R.id.message_btn, R.id.my_btn };
		for (int id : ids) {
			findViewById(id).setOnClickListener(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		SystemHelper.activity = this;
		showNumbers();
	}

	/** 没有收到推送时为0 */
	private void showNumbers() {
		commentNumber.setText(MyReceiver.commentNumber == null ? "0" : MyReceiver.commentNumber);
		praiseNumber.setText(MyReceiver.praiseNumber == null ? "0" : MyReceiver.praiseNumber);
		systemNumber.setText(MyReceiver.systemNumber == null ? "0" : MyReceiver.systemNumber);
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.message_comment_layout:
			// The counter is reset before opening, so the count shows 0 when this page resumes.
			MyReceiver.commentNumber = "0";
			intent = new Intent(this, UnreadCommentsInformation.class);
			break;
		case R.id.message_praise_layout:
			MyReceiver.praiseNumber = "0";
			intent = new Intent(this, OtherPraise.class);
			break;
		// Opening the praised-articles list leaves the praise counter unchanged.
		case R.id.message_praise_article_layout:
			intent = new Intent(this, Praise.class);
			break;
		case R.id.message_system_layout:
			// 打开/收起系统消息列表，打开时重新读取
			if (systemList.getVisibility() == View.VISIBLE) {
				systemList.setVisibility(View.INVISIBLE);
			} else {
				MyReceiver.systemNumber = "0";
				showNumbers();
				systemList.setVisibility(View.VISIBLE);
				loadSystem(0);
			}
			// Returns here so the startActivity at the end runs only for the three list pages.
			return;
		case R.id.firstpage_btn:
			toTab(new Intent(this, FirstActivity.class));
			return;
		case R.id.faxian_btn:
			toTab(new Intent(this, SearchArticleActivity.class));
			return;
		case R.id.add_btn:
			// 与发现页一样，写文章前清空图片路径
			SystemHelper.setImagePath(this, "");
			toTab(new Intent(this, ThirdFragment.class));
			return;
		case R.id.my_btn:
			intent = new Intent(this, MyMessageActivity.class);
			intent.putExtra("doctorId", SystemHelper.getDoctorId(this));
			toTab(intent);
			return;
		default:
			return;
		}
		startActivity(intent);
	}

	/** 底部栏：与发现页相同，切换后关闭本页 */
	private void toTab(Intent intent) {
		// CLEAR_TOP reuses an instance of the target already in the task by clearing the
		// activities above it. Finishing this page keeps the main screens from stacking, and the
		// transition override after finish suppresses the animation.
		startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		finish();
		overridePendingTransition(0, 0);
	}

	@Override
	public void onLoad() {
		// The current row count is the next start index: after two pages of 10, the request asks
		// for startIndex 20.
		loadSystem(systemMessages.size());
	}

	/** 系统消息：data为[{messageTime(毫秒), messageContent(可含HTML)}]；startIndex为0时替换列表 */
	private void loadSystem(final int startIndex) {
		RequestParams params = new RequestParams();
		params.put("doctorId", SystemHelper.getDoctorId(this));
		params.put("startIndex", startIndex + "");
		params.put("pageSize", PAGE_SIZE + "");
		new AsyncHttpClient().post(commonFields.getURL("URL_SELSYSTEMMESSAGE"), params,
				new HttpResponseHandler(this, null) {
					@Override
					public void success(JSONObject jsonObject) {
						final ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
						try {
							// optString gives "" when data is absent, and parsing "" or a
							// malformed entry throws; rows read before the failure are still
							// shown.
							JSONArray array = new JSONArray(jsonObject.optString("data"));
							for (int i = 0; i < array.length(); i++) {
								JSONObject message = array.getJSONObject(i);
								HashMap<String, String> map = new HashMap<String, String>();
								// messageTime arrives as milliseconds and is turned into display
								// text by SystemHelper.formatDate.
								map.put("time", SystemHelper.formatDate(message.optString("messageTime")));
								map.put("content", message.optString("messageContent"));
								rows.add(map);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Clearing happens on the UI thread together with the add, so the
								// adapter never sees the list between clear and refill.
								if (startIndex == 0) {
									systemMessages.clear();
								}
								systemMessages.addAll(rows);
								// A full page of 10 rows passes 0; a page of 4 rows passes -6.
								systemList.setResultSize(rows.size() - PAGE_SIZE);
								systemAdapter.notifyDataSetChanged();
							}
						});
					}

					@Override
					public void error(JSONObject jsonObject) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// On failure only the list's loading state is ended, and the
								// existing rows stay.
								systemList.onLoadComplete();
							}
						});
					}
				});
	}
}
