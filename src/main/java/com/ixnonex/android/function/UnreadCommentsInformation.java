package com.ixnonex.android.function;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;

import com.ixnonex.android.R;
import com.ixnonex.android.adapter.UnreadCommentsAdapter;
import com.ixnonex.android.handler.HttpResponseHandler;
import com.ixnonex.android.libr.autolistview.AutoListView;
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
 * 未读评论：别人对我的文章的评论（URL_SELUNREADCOMMENTS，每页10条），下拉刷新、上拉加载；
 * 每行可以回复（UnreadCommentsAdapter打开SendCommentsActivity）。
 * OtherPraise换掉地址、适配器和每行的读取，其余相同。
 */
public class UnreadCommentsInformation extends Activity implements
		AutoListView.OnRefreshListener, AutoListView.OnLoadListener {
	private static final int PAGE_SIZE = 10;
	private AutoListView listView;
	private ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	private BaseAdapter adapter;
	private CommonFields commonFields;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExitApp.getInstance().addActivity(this);
		commonFields = CommonFields.getInstance(this);
		commonFields.setFullScreen();
		setContentView(R.layout.unread_comments);
		findViewById(R.id.unread_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		listView = (AutoListView) findViewById(R.id.unread_list);
		adapter = createAdapter(list);
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(this);
		listView.setOnLoadListener(this);
		load(0);
	}

	protected BaseAdapter createAdapter(ArrayList<HashMap<String, String>> list) {
		return new UnreadCommentsAdapter(this, list, null);
	}

	protected String urlKey() {
		return "URL_SELUNREADCOMMENTS";
	}

	@Override
	public void onRefresh() {
		load(0);
	}

	@Override
	public void onLoad() {
		load(list.size());
	}

	/** 从startIndex读一页；startIndex为0时替换整个列表 */
	private void load(final int startIndex) {
		RequestParams params = new RequestParams();
		params.put("doctorId", SystemHelper.getDoctorId(this));
		params.put("startIndex", startIndex + "");
		params.put("pageSize", PAGE_SIZE + "");
		new AsyncHttpClient().post(commonFields.getURL(urlKey()), params,
				new HttpResponseHandler(this, null) {
					@Override
					public void success(JSONObject jsonObject) {
						final ArrayList<HashMap<String, String>> rows = parse(jsonObject.optString("data"));
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (startIndex == 0) {
									list.clear();
								}
								list.addAll(rows);
								listView.setResultSize(rows.size() - PAGE_SIZE);
								adapter.notifyDataSetChanged();
								complete(startIndex);
							}
						});
					}

					@Override
					public void error(JSONObject jsonObject) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								complete(startIndex);
							}
						});
					}
				});
	}

	private void complete(int startIndex) {
		if (startIndex == 0) {
			listView.onRefreshComplete();
		} else {
			listView.onLoadComplete();
		}
	}

	private ArrayList<HashMap<String, String>> parse(String data) {
		ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
		try {
			JSONArray array = new JSONArray(data);
			for (int i = 0; i < array.length(); i++) {
				rows.add(row(array.getJSONObject(i)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return rows;
	}

	/** 每条评论：id、commentsTime、commentsContent、doctor（评论人）、reply（被回复的人或null）、article */
	protected HashMap<String, String> row(JSONObject comment) throws JSONException {
		JSONObject doctor = comment.getJSONObject("doctor");
		JSONObject article = comment.getJSONObject("article");
		JSONObject reply = comment.optJSONObject("reply");
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("otherProtrait", text(doctor, "dtrHeadProtiait"));
		map.put("name", text(doctor, "dtrName"));
		map.put("doctorId", text(doctor, "id"));
		map.put("replydoctorId", reply == null ? "" : "@" + text(reply, "dtrName"));
		map.put("time", SystemHelper.formatDate(text(comment, "commentsTime")));
		map.put("commentsContent", text(comment, "commentsContent"));
		map.put("pId", text(comment, "id"));
		putArticle(map, article);
		return map;
	}

	protected static void putArticle(HashMap<String, String> map, JSONObject article) {
		map.put("articleId", text(article, "id"));
		map.put("title", text(article, "title"));
		map.put("content", text(article, "content"));
		map.put("articleMapping", text(article, "articleMap"));
	}

	/** 缺少或为null的字段当作"" */
	protected static String text(JSONObject object, String key) {
		return object.isNull(key) ? "" : object.optString(key);
	}
}
