/*
 * Lists doctors that match a search and lets the user follow them from the list. onCreate first
 * calls searchMyFollow, which loads the ids the current doctor already follows into myFollowList.
 * Only when that request succeeds does init post the search, and getDataFromIntent then fills
 * idList and doctorMap from the reply. clearList removes duplicates, already followed doctors and
 * the user's own id, then binds a SearchFollowAdapter that reads both collections by reference.
 * Tapping a row toggles the follow state through setFollow, and leaving by the back key or back
 * button sends one deleteRepeat request per visit.
 */
package com.ixnonex.android.function;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixnonex.android.R;
import com.ixnonex.android.handler.DeleteRepeatResponseHandler;
import com.ixnonex.android.handler.HttpResponseHandler;
import com.ixnonex.android.util.CommonFields;
import com.ixnonex.android.util.ExitApp;
import com.ixnonex.android.util.SystemHelper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFollowActivity extends Activity {

	private Handler receiveHandler;

	private ProgressDialog proDialog;
	/**
	 * Holds the "result" field from the most recent setFollow reply.
	 */
	private String contentString;

	private ListView searchList;
	private String searchText;
	/** "condition" for a keyword, "mark" for a tag */
	private String searchKey;
	/**
	 * Paging values sent with each request. init resets startIndex to "0", and the search reply
	 * overwrites both.
	 */
	private String pageSize = "10";
	private String startIndex = "0";
	private SearchFollowAdapter adapter;
	private boolean isok = false;
	/**
	 * Ids of doctors the user already follows, filled by searchMyfollowData and subtracted from
	 * the results in clearList.
	 */
	private List<String> myFollowList = new ArrayList<String>();
	/**
	 * Search result ids in display order, with doctorMap holding the fields for each id. Neither
	 * collection is emptied between calls, so a second search would add to the first.
	 */
	private List<String> idList = new ArrayList<String>();
	private Map<String, Map<String, Object>> doctorMap = new HashMap<String, Map<String, Object>>();
	private CommonFields commonFields;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ExitApp.getInstance().addActivity(this);
		commonFields = CommonFields.getInstance(this);
		commonFields.setFullScreen();
		this.setContentView(R.layout.search_follow);
		// Resets the flag so that leaving this screen sends the deleteRepeat request again, once
		// per visit.
		SystemHelper.saveString(getApplicationContext(), "deleteRepeat", "NO");

		searchText = getIntent().getStringExtra("searchText");
		searchKey = getIntent().getStringExtra("searchKey");
		searchList = (ListView) findViewById(R.id.searchList);
		System.out.println("activity传的文字" + searchText);

		// Both requests run asynchronously, and the search is started from searchMyFollow's
		// success callback rather than here.
		searchMyFollow();
		isok = true;

		searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				System.out.println("点击加关注" + position);
				RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.donate_btn);
				TextView text = (TextView) view.findViewById(R.id.btnButton);
				TextView doctorid = (TextView) view.findViewById(R.id.doctor_id);

				// The row's label decides the action: "+关注" sends type "0" and marks the row as
				// followed, and any other label sends type "1". The row changes at once without
				// waiting for the server reply, and getView sets the label back to "+关注" whenever
				// a row is bound again.
				if (text.getText().toString().equals("+关注")) {
					System.out.println("doctorid+" + doctorid.getText().toString());
					setFollow(doctorid.getText().toString(), "0");
					text.setText("已关注");
					text.setBackgroundResource(R.drawable.user_guanzhu_no_button);
					text.setTextColor(Color.rgb(255, 138, 0));
				} else {
					setFollow(doctorid.getText().toString(), "1");
					text.setText("+关注");
					text.setBackgroundResource(R.drawable.user_guanzhu_yes_button);
					text.setTextColor(Color.rgb(0, 179, 0));
				}
			}

		});

	}

	/**
	 * Sends the search with startIndex reset to "0". On success it stores the paging values the
	 * server returns, parses the doctors, filters them and rebinds the list. Both branches send
	 * the same request, and an empty search text is passed through as it is.
	 */
	public void init() {

		if (!("".equals(searchText)) && searchText != null) {
			System.out.println("搜索框不为空！！！！！！");
			startIndex = "0";
			proDialog = ProgressDialog.show(this, "", "拼命加载中请稍等...", true,
					true);
			proDialog.setCancelable(false);

			RequestParams params = new RequestParams();
			params.put("startIndex", startIndex);
			params.put("pageSize", pageSize);
			params.put(searchKey, searchText);

			AsyncHttpClient client = new AsyncHttpClient();
			client.post(commonFields.getURL("URL_SELARTICLE"), params,
					new HttpResponseHandler(this, proDialog) {

						@Override
						public void success(JSONObject jsonObject) {
							try {
								System.out.println("搜索框不为空时" + jsonObject);
								startIndex = jsonObject.getString("startIndex");
								pageSize = jsonObject.getString("pageSize");
								getDataFromIntent(jsonObject.getString("data"));
								// clearList has to run after parsing, because it filters the ids
								// that were just added.
								clearList();

							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						// On error nothing happens, and on the first load the list stays without
						// an adapter.
						@Override
						public void error(JSONObject jsonObject) {

						}
					});
		} else {
			System.out.println("搜索框空的！！！！！！！！！！！！！！！");
			startIndex = "0";
			proDialog = ProgressDialog.show(this, "", "拼命加载中请稍等...", true,
					true);
			proDialog.setCancelable(false);

			RequestParams params = new RequestParams();
			params.put("startIndex", startIndex);
			params.put("pageSize", pageSize);
			params.put(searchKey, searchText);

			AsyncHttpClient client = new AsyncHttpClient();
			client.post(commonFields.getURL("URL_SELARTICLE"), params,
					new HttpResponseHandler(this, proDialog) {

						@Override
						public void success(JSONObject jsonObject) {
							try {
								Message msg = new Message();

								startIndex = jsonObject.getString("startIndex");
								pageSize = jsonObject.getString("pageSize");
								getDataFromIntent(jsonObject.getString("data"));
								clearList();
								msg.what = 0;

							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						@Override
						public void error(JSONObject jsonObject) {

						}
					});

		}

	}

	/**
	 * Expects an array of objects shaped like {"doctor": {"dtrName", "dtrIntro", "id",
	 * "dtrHeadProtiait"}}. Each entry appends its id to idList and maps id to name, headUrl and
	 * intro. A missing key throws, which ends the loop, but entries already added stay.
	 */
	private void getDataFromIntent(String contentString) {
		JSONArray result;
		try {
			result = new JSONArray(contentString);

			for (int i = 0; i < result.length(); i++) {

				// Each field is read from the nested "doctor" object. A JSON null comes back as
				// the text "null", so name is compared with it and replaced by a single space.
				String name = ((JSONObject) result.get(i)).getJSONObject(
						"doctor").getString("dtrName");
				if ("null".equals(name) || "".equals(name.trim())) {
					name = " ";
				}
				// intro and headUrl are kept even when they read "null", and the adapter checks
				// headUrl itself.
				String intro = ((JSONObject) result.get(i))
						.getJSONObject("doctor").getString("dtrIntro");
				String doctorId = ((JSONObject) result.get(i))
						.getJSONObject("doctor").getString("id");
				String headUrl = ((JSONObject) result.get(i))
						.getJSONObject("doctor").getString("dtrHeadProtiait");

				System.out.println("doctorId" + doctorId);
				System.out.println("doctorName:"
						+ ((JSONObject) result.get(i)).getJSONObject("doctor")
								.getString("dtrName"));
				System.out.println("intro" + intro);
				System.out.println("headurl" + headUrl);
				System.out.println("name:" + doctorId);

				// A "null" or blank id is kept out of idList but still gets a doctorMap entry.
				if (doctorId.trim() != null && !("null".equals(doctorId))
						&& !("".equals(doctorId.trim()))) {
					idList.add(doctorId);
				}
				Map<String, Object> map = new HashMap<String, Object>();

				map.put("name", name);
				map.put("headUrl", headUrl);
				map.put("intro", intro);

				// Keyed by id, so a repeated doctor overwrites the earlier map. Its id is appended
				// to idList again and collapsed later in clearList.
				doctorMap.put(doctorId, map);

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/*** 从网络上获取关注医生的列表封装到类中 **/
	public void searchMyFollow() {
		String url = commonFields.getURL("URL_SELALLFOLLOWDOCTOR");
		RequestParams params = new RequestParams();

		params.put("startIndex", startIndex);
		params.put("pageSize", pageSize);
		// The current doctor's id is sent as text, and the reply's data lists the doctors this id
		// follows.
		params.put("doctorId", SystemHelper.getDoctorId(this) + "");

		ProgressDialog proDialog = ProgressDialog.show(this, "", "拼命加载中...",
				true, true);
		AsyncHttpClient client = new AsyncHttpClient();

		client.post(url, params, new HttpResponseHandler(this, proDialog) {

			@Override
			public void success(JSONObject jsonObject) {
				// A missing data key is caught here, so init below still runs and the search goes
				// ahead with nothing filtered out.
				try {

					String data = jsonObject.getString("data") + "";
					searchMyfollowData(data);

				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The search starts only now, so clearList already knows the followed doctors.
				runOnUiThread(new Runnable() { public void run() { init(); } });

			}

			// On error nothing is done and init is never called, so the search does not start.
			@Override
			public void error(JSONObject jsonObject) {

			}
		});
	}

	public void searchMyfollowData(String data) {
		try {
			JSONArray jsonArray = new JSONArray(data);
			System.out.println("我关注的人数" + jsonArray);
			for (int i = 0; i < jsonArray.length(); i++) {

				// Only each followed doctor's id is kept. If parsing fails partway, the ids read
				// so far stay in the list.
				myFollowList.add(jsonArray.getJSONObject(i).getString("id"));

				System.out.println("我关注的人的id"
						+ jsonArray.getJSONObject(i).getString("id"));
				System.out.println("我关注的人的name"
						+ jsonArray.getJSONObject(i).getString("dtrName"));

			}
			isok = true;
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Removes later copies of each value from the given list in place and returns that same list,
	 * keeping first occurrences in their order. The inner loop runs backwards so a removal never
	 * skips an element. Example: [a, b, a, c, b] becomes [a, b, c, b] after i = 0 and [a, b, c]
	 * after i = 1. It needs O(n²) comparisons.
	 */
	public static List<String> removeDuplicate(List list) {

		for (int i = 0; i < list.size() - 1; i++) {
			for (int j = list.size() - 1; j > i; j--) {
				if (list.get(j).equals(list.get(i))) {
					list.remove(j);
				}
			}
		}
		return list;
	}

	public void clearList() {

		// Deduplicating first matters because remove(Object) below drops only the first match.
		// With one copy per id, each followed doctor leaves the list completely.
		idList = removeDuplicate(idList);
		for (int n = 0; n < myFollowList.size(); n++) {
			System.out.println("删除重复" + myFollowList.get(n));
			idList.indexOf(myFollowList.get(n));
			idList.remove(myFollowList.get(n));

			doctorMap.remove(myFollowList.get(n));

		}
		// Removes the user's own id, so their own entry does not appear among the results.
		idList.remove(SystemHelper.getDoctorId(this) + "");
		doctorMap.remove(SystemHelper.getDoctorId(this));

		System.out.println("namelist.size()" + idList.size());
		System.out.println("namemap.size()" + doctorMap.size());
		for (int i = 0; i < idList.size(); i++) {
			System.out.println("~~~~~~~~~~~~~~~~~~~~~~~~~~~~"
					+ idList.get(i));
			// Each id in idList was put into doctorMap in the same loop pass, so this lookup finds
			// an entry.
			System.out.println("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~"
					+ doctorMap.get(idList.get(i)).get("name"));

		}

		// Binds a new adapter on the UI thread. The adapter shares idList and doctorMap by
		// reference.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				adapter = new SearchFollowAdapter(SearchFollowActivity.this,
						idList, doctorMap);

				searchList.setAdapter(adapter);

			}
		});

	}

	/**
	 * Posts a follow change in which followeredId is the target, followerId is the current user,
	 * and type is the "0" or "1" chosen by the item click handler. The row was already updated
	 * before this request was sent.
	 */
	public void setFollow(String doctorId, String type) {
		String url = commonFields.getURL("URL_CHANGEFOLLOWERS");

		RequestParams params = new RequestParams();
		params.put("followeredId", doctorId);
		params.put("followerId", SystemHelper.getDoctorId(this) + "");
		params.put("type", type);

		AsyncHttpClient client = new AsyncHttpClient();

		ProgressDialog proDialog = ProgressDialog.show(this, "", "拼命加载中....",
				true, true);

		client.post(url, params, new HttpResponseHandler(this, proDialog) {

			@Override
			public void success(JSONObject jsonObject) {
				try {
					contentString = jsonObject.getString("result");

					System.out.println(jsonObject);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void error(JSONObject jsonObject) {

			}
		});
	}

	/**
	 * Back sends deleteRepeat once per visit, guarded by the saved "deleteRepeat" flag, and then
	 * finishes. The method returns false for every key and never calls the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// onCreate saved "NO", so the first back press sends the request and saves "YES", and
			// any later press skips it.
			if (!SystemHelper.getString(getApplicationContext(), "deleteRepeat")
					.equals("YES")) {
				System.out.println("删除了重复的关注");
				deleteRepeat();// 调删除重复关注数据的方法
				SystemHelper.saveString(getApplicationContext(), "deleteRepeat",
						"YES");
			}
			finish();
		}
		return false;
	}

	/**
	 * Posts the current doctor's id to the URL_DELETEREPEAT address. DeleteRepeatResponseHandler
	 * handles the whole reply, and the callers call finish without waiting for it.
	 */
	private void deleteRepeat() {
		RequestParams paramsDoc = new RequestParams();
		paramsDoc.put("doctorId", SystemHelper.getDoctorId(this));
		AsyncHttpClient clientDoc = new AsyncHttpClient();
		clientDoc.post(commonFields.getURL("URL_DELETEREPEAT"), paramsDoc,
				new DeleteRepeatResponseHandler(){
			
		});
	}

	/**
	 * Takes a View, as a click handler does, and repeats onKeyDown's once-per-visit deleteRepeat
	 * logic before finishing.
	 */
	public void back(View view) {
		if (!SystemHelper.getString(getApplicationContext(), "deleteRepeat")
				.equals("YES")) {
			System.out.println("删除了重复的关注");
			deleteRepeat();// 调删除重复关注数据的方法
			SystemHelper.saveString(getApplicationContext(), "deleteRepeat",
					"YES");
		}
		this.finish();
	}

}
