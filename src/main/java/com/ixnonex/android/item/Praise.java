/*
 * Shows a paged list of praised articles for the doctor id stored by SystemHelper, and opens an
 * article when its row is tapped. initView starts the first request with type -1. Refresh and
 * load-more go through handler, which adjusts startIndex and then calls loadForOne. On success
 * loadForOne stores the response "data" text and sends the same type to myHandler. myHandler runs
 * initData to turn that text into row maps in list and raw article JSON in listData, then creates
 * or notifies the adapter. Only the -1 message creates the adapter, so messages 0 and 1 assume the
 * first load succeeded.
 */
package com.ixnonex.android.item;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.ixnonex.android.R;
import com.ixnonex.android.adapter.DoctorDetialAdapter;
import com.ixnonex.android.function.ArticleDetialActivity;
import com.ixnonex.android.function.MessageActivity;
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
 * 处理发表文章被赞
 */
public class Praise extends Activity implements View.OnClickListener,
		AutoListView.OnRefreshListener, AutoListView.OnLoadListener {

	private ImageView return_btn;
	private AutoListView praiseListView;
	private DoctorDetialAdapter adapter;
	private CommonFields commonFields;
	/**
	 * Raw "data" text of the latest successful response; initData parses it as a JSON array.
	 */
	private String praiseContentString = "";
	private Boolean hasLoad = false;
	/**
	 * Offset sent with each request; handler sets it to 0 on refresh and advances it by pageSize
	 * before a load-more request.
	 */
	private Integer startIndex = 0;
	private Integer pageSize = 10;
	/**
	 * Row maps shown by the adapter, one per article; the adapter is built over this same list, so
	 * changes appear after notifyDataSetChanged.
	 */
	private ArrayList<HashMap<String, String>> list =  new ArrayList<HashMap<String, String>>();
	/**
	 * Raw JSON text of each row's "article" object, in row order; a tapped row's text is saved as
	 * "currentArticle".
	 */
	private ArrayList<String> listData;
	/**
	 * Read once in onCreate, sent with every request and compared with praise authors in initData.
	 */
	private String doctorId;

	/**
	 * Keys of each row map handed to DoctorDetialAdapter.
	 */
	public static final String TITLE = "title";
	public static final String TIME = "time";
	public static final String INTRO = "intro";
	public static final String CONTENT = "content";
	public static final String DONATE = "donate";
	public static final String COMMENT = "comment";
	public static final String NAME = "name";
	public static final String DATAFROM = "datafrom";
	public static final String PROTIAIT = "protiait";
	public static final String DOCTORID = "doctorId"; // 文章作者id
	public static final String HASPARSE = "hasParse";
	public static final String COLLECT = "collect"; // 是否收藏
	public static final String ARTICLEID = "articleId";

	public static final String AGE = "age";
	public static final String SEX = "sex";
	public static final String MARK = "mark";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExitApp.getInstance().addActivity(this);
		commonFields = CommonFields.getInstance(this);
		commonFields.setFullScreen();
		setContentView(R.layout.praise);
		doctorId = SystemHelper.getDoctorId(this);
		initView();
	}

	/**
	 * 初始化view
	 */
	private void initView() {
		return_btn = (ImageView) findViewById(R.id.return_btn);
		praiseListView = (AutoListView) findViewById(R.id.doctor_listView);
		listData = new ArrayList<String>();
		// The first request uses type -1 so that its response creates the adapter; the listeners
		// set below only start a refresh or a load-more.
		loadForOne(-1);
		praiseListView.setOnRefreshListener(this);
		praiseListView.setOnLoadListener(this);
		return_btn.setOnClickListener(this);
		/*
		 * listview 重复触发事件避免并且跳转到相应文章的详细页面
		 */
		praiseListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intentArticle = new Intent();
				intentArticle.setClass(Praise.this,
						ArticleDetialActivity.class); // 跳转到文章详细页面
				// List positions are offset by one, so position 1 maps to listData index 0; a
				// position of listData.size() + 1 or more lies past the rows and starts a
				// load-more instead.
				if (position < listData.size() + 1) {
					parent.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
					// 保存当前文章列表文章id
					SystemHelper.saveString(Praise.this, "currentArticle",
							listData.get(position - 1));
					startActivity(intentArticle);
				} else {
					onLoad();
				}
			}
		});
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.return_btn: {
			// 跳转到消息主页面
			Intent intent = new Intent(Praise.this, MessageActivity.class);
			startActivity(intent);
			// Finishing after starting MessageActivity keeps this activity off the back stack.
			this.finish();
			break;
		}
		default:
			break;
		}
	}

	/**
	 * 处理数据
	 */
	public void initData() {
		try {
			// A "data" value that is JSON null arrives as the text "null" and fails to parse; any
			// exception here is caught at the end, stops the loop and skips setting hasLoad, while
			// rows added so far stay.
			JSONArray result = new JSONArray(praiseContentString);
			for (int i = 0; i < result.length(); i++) {
				// The raw article text is added before the row's fields are read, and it is what a
				// tap later saves as "currentArticle".
				listData.add(((JSONObject) result.get(i)).getString("article"));
				String name = ((JSONObject) result.get(i))
						.getJSONObject("article").getJSONObject("doctor")
						.getString("dtrName");
				String headUrl = ((JSONObject) result.get(i))
						.getJSONObject("article").getJSONObject("doctor")
						.getString("dtrHeadProtiait");
				String doctorid = ((JSONObject) result.get(i))
						.getJSONObject("article").getJSONObject("doctor")
						.getString("id");

				String time = ((JSONObject) result.get(i))
						.getJSONObject("article").getString("releaseTime");
				String title = ((JSONObject) result.get(i))
						.getJSONObject("article").getString("title");
				String content = ((JSONObject) result.get(i))
						.getJSONObject("article").getString("content");
				String datafrom = ((JSONObject) result.get(i))
						.getJSONObject("article").getString("dataFrom");
				String articleId = ((JSONObject) result.get(i))
						.getJSONObject("article").getString("id"); // 文章id

				// praiseList and commentsList come back as their JSON text and are parsed again
				// below, but only when they are not "null" or blank.
				String praiseSum = ((JSONObject) result.get(i))
						.getJSONObject("article").getString("praiseList");
				String commentsSum = ((JSONObject) result.get(i))
						.getJSONObject("article").getString("commentsList");
				String mark = ((JSONObject) result.get(i))
						.getJSONObject("article").getString("mark");
				System.out.println("判断是否收藏" + mark);

				// Strips every "$" from mark, so "$a$b$" becomes "ab".
				mark = mark.replace("$", "");
				HashMap<String, String> map = new HashMap<String, String>();

				/*
				 * 判断该用户时候收藏该文章
				 */
				String collectList = ((JSONObject) result.get(i))
						.getJSONObject("article").getString("collectList");
				// Starts as "false" and becomes "true" when any collectDoctor id equals the stored
				// doctor id.
				map.put(Praise.COLLECT, "false");
				if (!"null".equals(collectList)
						&& !"".equals(collectList.trim())) {
					JSONArray collectArr = new JSONArray(
							collectList);
					for (int j = 0; j < collectArr
							.length(); j++) {
						String arrId = ((JSONObject) collectArr
								.get(j)).getJSONObject("collectDoctor")
								.getString("id");
						if (SystemHelper.getDoctorId(
								Praise.this).equals(arrId)) {
							map.put(
									Praise.COLLECT,
									"true");
						}
					}
				}
				System.out.println("打印信息-----" + headUrl + name + doctorid
						+ praiseSum + commentsSum);

				map.put(Praise.ARTICLEID, articleId);
				map.put(Praise.DOCTORID, doctorid);

				map.put(Praise.PROTIAIT, headUrl);
				// A JSON null or blank author name is shown as a single space.
				if ("null".equals(name) || "".equals(name.trim())) {
					name = " ";
				}

				map.put(Praise.NAME, name);
				map.put(Praise.MARK, mark);
				// INTRO names the model of the device running the app, not anything from the
				// response.
				map.put(Praise.INTRO, "来自" + android.os.Build.MODEL);
				map.put(Praise.TITLE, title);

				// A "null" or blank releaseTime gives an empty TIME instead of being passed to
				// formatDate.
				if (!"null".equals(time) && !"".equals(time.trim())) {
					map.put(Praise.TIME, SystemHelper.formatDate(time));
				} else {
					map.put(Praise.TIME, "");
				}
				map.put(Praise.DATAFROM, datafrom);
				// 内容只显示开始100个字符
				if (content.length() > 120) {
					content = content.substring(0, 100) + "...";
				}

				map.put(Praise.CONTENT, content);
				// HASPARSE becomes "true" when the doctorId field matches any praise entry's
				// doctor id; DONATE is the praise count, or "0" when praiseList is "null" or
				// blank.
				map.put(Praise.HASPARSE, "false");
				if (!"null".equals(praiseSum)
						&& !"".equals(praiseSum.trim())) {
					JSONArray array = new JSONArray(praiseSum);
					map.put(Praise.DONATE, array.length() + "");
					for (int j = 0; j <array.length(); j++) {
						String arrId = ((JSONObject) array.get(j))
								.getJSONObject("doctor").getString(
										"id");
						if (doctorId
								.toString().equals(arrId)) {
							map
									.put(
											Praise.HASPARSE,
											"true");
						}
					}
				} else {
					map.put(Praise.DONATE, "0");
				}
				// COMMENT is the number of entries in commentsList, or "0" when it is "null" or
				// blank.
				if (!"null".equals(commentsSum)
						&& !"".equals(commentsSum.trim())) {
					JSONArray array = new JSONArray(
							commentsSum);
					map.put(Praise.COMMENT,
							array.length() + "");
				} else {
					map.put(Praise.COMMENT, "0");
				}

				list.add(map);
			}
			hasLoad = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 加载数据
	 * 
	 * @param type
	 */
	private void loadForOne(final int type) {
		// 从服务器获得消息列表
		String url = commonFields.getURL("URL_SELUNREADPRAISE");
		// Sends the current page offset, page size and doctor id as POST parameters.
		RequestParams params = new RequestParams();
		params.put("startIndex", "" + startIndex);
		params.put("pageSize", "" + pageSize);
		params.put("doctorId", doctorId);
		AsyncHttpClient client = new AsyncHttpClient();
		ProgressDialog dialog = new ProgressDialog(this, ProgressDialog.THEME_TRADITIONAL);
		dialog.show();
		client.post(url, params, new HttpResponseHandler(this, dialog) {

			@Override
			public void success(JSONObject jsonObject) {
				try {
					praiseContentString = jsonObject.getString("data");
					// The request type passes through unchanged, so myHandler knows whether to
					// create, replace or append rows.
					myHandler.sendEmptyMessage(type);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// A failed request leaves the rows and startIndex as they are.
			@Override
			public void error(JSONObject jsonObject) {

			}

		});
	}

	/**
	 * 初始化/刷新/加载数据
	 */
	Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Row count before this message's rows are added; load-more uses it to measure how
			// many arrived.
			Integer originSize = list.size();
			switch (msg.what) {

			// 初始化数据
			case -1:
				initData();
				adapter = new DoctorDetialAdapter(Praise.this, list,null);
				praiseListView.setAdapter(adapter);
				break;
			// 下拉刷新
			case 0:
				// Both lists are cleared together so that listData indexes keep matching rows.
				list.clear();
				listData.clear();
				initData();
				// For a refresh, 10 rows give 10 - 10 = 0 and 6 rows give -4.
				praiseListView.setResultSize(list.size() - pageSize);
				adapter.notifyDataSetChanged();
				break;
			// 滚动到底部加载
			case 1:
				initData();
				// Result size is the new row count minus pageSize: with 20 rows before and 7
				// arriving, 27 - (20 + 10) = -3, while a full page gives 0.
				praiseListView.setResultSize(list.size()
						- (originSize + pageSize));
				adapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Runs before each refresh or load-more request: ends the list's refresh or load state, sets
	 * startIndex, then calls loadForOne with the same type.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 下拉刷新
			case 0:
				praiseListView.onRefreshComplete();
				startIndex = 0;
				break;
			// 底部加载
			case 1:
				praiseListView.onLoadComplete();
				// Load-more moves on to the next page, so from 0 the request asks for offset 10.
				startIndex += pageSize;
				break;
			}
			loadForOne(msg.what);
		}
	};

	/**
	 * 发送刷新或者加载请求
	 * 
	 * @param what
	 */
	private void loadData(int what) {
		// Posting to handler runs the startIndex change and the request later from the message
		// queue, not inside the list callback.
		Message msg = handler.obtainMessage();
		msg.what = what;
		handler.sendMessage(msg);
	}

	/**
	 * Called by AutoListView on load-more, and by a tap past the last row.
	 */
	public void onLoad() {
		loadData(1);
	}

	/**
	 * Called by AutoListView on pull-to-refresh.
	 */
	public void onRefresh() {
		loadData(0);
	}
}
