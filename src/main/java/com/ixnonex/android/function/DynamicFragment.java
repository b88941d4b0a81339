/*
 * Shows a paged feed of activity entries of five numbered types for the current doctor id in an
 * AutoListView with pull-to-refresh and load-more. On creation it sends a clear-unread request and
 * fetches the first page. Each page request goes through loadForOne, whose reply is stored in
 * contentString and handed to myHandler. myHandler parses it with initData into the shared list of
 * row maps and a parallel listData of article ids, then sets the list view's result size. Refresh
 * and load-more pass through loadData, the Loading flag and handler, which adjust startIndex
 * before requesting again. Tapping a row fetches that article, saves it as currentArticle and
 * opens ArticleDetialActivity.
 */
package com.ixnonex.android.function;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.ixnonex.android.R;
import com.ixnonex.android.adapter.DynamicAdapter;
import com.ixnonex.android.handler.HttpResponseHandler;
import com.ixnonex.android.libr.autolistview.AutoListView;
import com.ixnonex.android.util.CommonFields;
import com.ixnonex.android.util.SystemHelper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own refresh and load-more listener, and both callbacks lead into loadData.
 */
public class DynamicFragment extends Fragment implements AutoListView.OnRefreshListener, AutoListView.OnLoadListener {
	private AutoListView listView;
	/**
	 * Holds the article id for each row, in the same order as list, or null for type 3 entries,
	 * which have no article. Item clicks index it with position - 1.
	 */
	private ArrayList<String> listData;
	/**
	 * Raw JSON array text of the latest page reply, set by loadForOne before myHandler runs. An
	 * empty string, set on error, makes initData add nothing.
	 */
	private String contentString = "";
	/**
	 * Kept as strings because both are sent as request parameters. handler advances startIndex by
	 * pageSize on each load-more (0, then 10, then 20) and resets it to 0 on refresh.
	 */
	private String startIndex = "0";
	private String pageSize = "10";
	private DynamicAdapter adapter;
	/**
	 * Row maps shown by the adapter. The adapter is built on this same list, so rows appended here
	 * appear after notifyDataSetChanged.
	 */
	private ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	/**
	 * Gate for loadData. It starts false, so refresh and load-more are ignored until the first
	 * page has been handled. It is cleared when a request starts and set again by myHandler once
	 * any reply, success or error, has been processed.
	 */
	private Boolean Loading = false;
	/**
	 * Static, so it is shared by every instance of this fragment and reassigned in each
	 * onCreateView.
	 */
	private static CommonFields commonFields;
	/**
	 * Keys of each row map in list, which is handed to DynamicAdapter. The doctor id is stored
	 * under the literal key doctorId instead.
	 */
	public static final String TYPE = "type";//动态的类型，是点赞，收藏，关注，发表还是评论
	public static final String FIRSTHEAD = "firstHead";//头像的url
	public static final String SECONDHEAD = "secondHead";//被关注方的头像url
	public static final String NAME = "name";//动态发起人的名字
	public static final String TITLE = "title";//标题
	public static final String CONTENT = "content";
	public static final String COMMENTS = "comments";//评论信息
	public static final String DOCTORTOID = "doctorToId";//被关注的人的id
	public static final String MARK = "mark";
	public static final String TIME = "time";
	public static final String ARTICLEMAPPING = "articleMapping";//文章的图片
	public static final String DYNAMICCONTENT = "dynamicContent";//动态显示的内容
	
	/**
	 * Runs on the main thread once a page reply is in contentString. what is the request kind
	 * passed through loadForOne: -1 for the first page, 0 for refresh, 1 for load-more.
	 */
	Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Row count before this page is parsed, used to work out how many rows the page added.
			Integer size = list.size();
			switch (msg.what) {
			case -1:
				initData();
				// Result size is the number of rows added minus pageSize. A full page of 10 gives
				// 0, and a page of 4 gives 4 - 10 = -6.
				listView.setResultSize(list.size() - (size + Integer.parseInt(pageSize)));
				// The first page attaches the adapter, which onCreateView builds only after
				// starting the request.
				listView.setAdapter(adapter);
				break;
			case 0:// 顶部刷新
				// Refresh replaces all rows, and listData is cleared together with list so the two
				// stay aligned.
				list.clear();
				listData.clear();
				initData();
				// Because list was just cleared, its whole size counts as added. For example, 3
				// rows gives 3 - 10 = -7.
				listView.setResultSize(list.size() - (Integer.parseInt(pageSize)));
				adapter.notifyDataSetChanged();
				break;
			case 1:// 底部加载
				initData();
				listView.setResultSize(list.size() - (size + Integer.parseInt(pageSize)));
				adapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
			// Set after every message, so a failed request also re-enables refresh and load-more.
			Loading = true;
		}
	};
	
	private Intent intentActivity;
	/**
	 * Receives messages from loadData. It adjusts paging state, ends the list view's refresh or
	 * load indicator, then starts the request whose reply reaches myHandler with the same what.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:// 顶部刷新
				listView.onRefreshComplete();
				startIndex = "0";
				break;
			case 1:// 底部加载
				// Advances by one page: startIndex 10 with pageSize 10 becomes 20.
				startIndex = (Integer.parseInt(startIndex) + Integer
						.parseInt(pageSize)) + "";
				listView.onLoadComplete();
				break;
			default:
				break;
			}
			loadForOne(msg.what);
		}
	};
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// Must be set before deleteAllUnread and loadForOne, which build their URLs from it.
		commonFields = CommonFields.getInstance(SystemHelper.getContext());
		View v = inflater.inflate(R.layout.common_listview, null);
		// The reply is ignored, since both callbacks are empty.
		deleteAllUnread();
		listView = (AutoListView) v.findViewById(R.id.listView);
		listData = new ArrayList<String>();
		// Starts the first page. The reply is handled later through myHandler's -1 case.
		loadForOne(-1);
		adapter = new DynamicAdapter(SystemHelper.getContext(), list);
		listView.setOnRefreshListener(this);
		listView.setOnLoadListener(this);
		// setOnItemClickListener
		intentActivity =new Intent(SystemHelper.getContext(),ArticleDetialActivity.class);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Row positions run one ahead of listData indices. With 10 ids, position 3 reads
				// listData.get(2). A null id (a type 3 row) opens nothing.
				if (position <=listData.size() && listData.get(position - 1)!=null) {
					parent.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
					//拼命加载中
					ProgressDialog proDialog = ProgressDialog.show(getActivity(), "", "拼命加载中...", true, true);
					RequestParams params = new RequestParams();
					// The clicked row's article id.
					params.put("id", listData.get(position - 1).toString());
					AsyncHttpClient client = new AsyncHttpClient();
					client.post(commonFields.getURL("URL_SELARTICLE"),
						params, new HttpResponseHandler(getActivity(),proDialog) {
							@Override
							public void success(JSONObject jsonObject) {
								try {
									// data arrives as a JSON array in string form, and only its
									// first element is used.
									JSONArray arr = new JSONArray(jsonObject
											.getString("data"));
									if (arr != null && arr.length() > 0) {
										// The article JSON is saved under currentArticle before
										// the activity starts, because the intent carries no
										// extras.
										SystemHelper.saveString(SystemHelper
												.getContext(), "currentArticle",
												arr.get(0).toString());
										startActivity(intentActivity);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

							@Override
							public void error(JSONObject jsonObject) {
							}
						});
				}else if(listData.size()==position - 1){
					// The position just past the last id (for example 11 with 10 ids) requests the
					// next page, the same way load-more does.
					loadData(1);
				}
			}
		});
		return v;
	}

	/**
	 * Posts the current doctor id to the unread-message delete URL. No progress dialog is given to
	 * the response handler.
	 */
	private void deleteAllUnread() {
		RequestParams paramsDoc = new RequestParams();
		paramsDoc.put("doctorId",SystemHelper.getDoctorId(getActivity()));
		AsyncHttpClient clientDoc = new AsyncHttpClient();
		clientDoc.post(commonFields.getURL("URL_DELETEALLUNREADMESSAGE"),
				paramsDoc,new HttpResponseHandler(getActivity(),null) {
					@Override
					public void success(JSONObject jsonObject) {
					}
					@Override
					public void error(JSONObject jsonObject) {}
				});
	}
	/**
	 * Parses contentString as a JSON array and appends one row map to list per entry. For types 1
	 * to 5 it also appends the article id to listData, or null for type 3. Fields a type does not
	 * read stay empty strings. Parsing stops at the first entry that fails, and earlier entries of
	 * the page are kept.
	 */
	public void initData() {
		try {
			JSONArray result = new JSONArray(contentString);
			// ASCII and full-width commas and semicolons, all of which become a comma in mark.
			String[] separators = new String[] { ",", "，", ";", "；" };
			for (int i = 0; i < result.length(); i++) {
				String type = ((JSONObject) result.get(i)).getString("type");
				HashMap<String, Object> map = new HashMap<String, Object>();
				String firstHead =  "";// 第一个头像
				String doctorId = "" ;// 第一个人的id
				String doctorToId = "" ;//第二个人的id
				String secondHead = "";// 第二个头像
				String name = "";// 名字
				String time = "";// 时间
				String title = "";// 标题
				String content = "";// 内容
				String mark = "";// 备注（标签）
				String comments = "";// 评论
				String articleMapping="";//文章图片
				
				map.put("type", type);
				// 如果文章被赞
				if ("1".equals(type)) {
					// Type 1 reads the article from object.article and the acting doctor from
					// object.doctor. The id is appended before the other reads, so the catch block
					// can drop it if a later read fails.
					listData.add(((JSONObject) result.get(i))
							.getJSONObject("object").getJSONObject("article")
							.getString("id"));
					// 文章标题
					title = ((JSONObject) result.get(i))
							.getJSONObject("object").getJSONObject("article")
							.getString("title");
					// 文章内容
					content = ((JSONObject) result.get(i))
							.getJSONObject("object").getJSONObject("article")
							.getString("content");
					// 文章封面
					articleMapping = ((JSONObject) result.get(i))
							.getJSONObject("object").getJSONObject("article")
							.getString("articleMap");
					// 标签
					mark = ((JSONObject) result.get(i)).getJSONObject("object")
							.getJSONObject("article").getString("mark");
					// 点赞的头像
					firstHead = ((JSONObject) result.get(i))
							.getJSONObject("object").getJSONObject("doctor")
							.getString("dtrHeadProtiait");
					// 点赞的名字
					name = ((JSONObject) result.get(i)).getJSONObject("object")
							.getJSONObject("doctor").getString("dtrName");
					// 点赞的id
					doctorId = ((JSONObject) result.get(i)).getJSONObject("object")
							.getJSONObject("doctor").getString("id");
					// 点赞的时间
					time = ((JSONObject) result.get(i)).getString("time");
					map.put(DYNAMICCONTENT, "赞了1篇");
					// 如果文章被收藏
				} else if ("2".equals(type)) {
					// Type 2 reads object.collectArticle and object.collectDoctor instead.
					listData.add(((JSONObject) result.get(i))
							.getJSONObject("object")
							.getJSONObject("collectArticle").getString("id"));
					// 收藏的头像
					firstHead = ((JSONObject) result.get(i))
							.getJSONObject("object")
							.getJSONObject("collectDoctor")
							.getString("dtrHeadProtiait");
					// 点收藏的名字
					name = ((JSONObject) result.get(i)).getJSONObject("object")
							.getJSONObject("collectDoctor").getString("dtrName");
					// 收藏的id
					doctorId = ((JSONObject) result.get(i)).getJSONObject("object")
							.getJSONObject("collectDoctor").getString("id");
					// 收藏的时间
					time = ((JSONObject) result.get(i)).getString("time");
					// 收藏的标题
					title = ((JSONObject) result.get(i)).getJSONObject("object")
							.getJSONObject("collectArticle").getString("title");
					// 收藏的内容
					content = ((JSONObject) result.get(i)).getJSONObject("object")
							.getJSONObject("collectArticle").getString("content");
					// 文章封面
					articleMapping = ((JSONObject) result.get(i))
							.getJSONObject("object").getJSONObject("collectArticle")
							.getString("articleMap");
					// 收藏的标签
					mark = ((JSONObject) result.get(i)).getJSONObject("object")
							.getJSONObject("collectArticle").getString("mark");
					map.put(DYNAMICCONTENT, "收藏了1篇");
					// 如果有被关注
				} else if ("3".equals(type)) {
					// A null id keeps listData aligned with list for entries that have no article.
					// Both avatars and doctorToId are read from followerDoctor and
					// followeredDoctor.
					listData.add(null);
					firstHead = ((JSONObject) result.get(i))
							.getJSONObject("object")
							.getJSONObject("followerDoctor")
							.getString("dtrHeadProtiait");
					time = ((JSONObject) result.get(i)).getString("time");
					secondHead = ((JSONObject) result.get(i))
							.getJSONObject("object")
							.getJSONObject("followeredDoctor").getString("dtrHeadProtiait");
					doctorToId = ((JSONObject) result.get(i))
					.getJSONObject("object").getJSONObject("followeredDoctor")
					.getString("id");
					name = ((JSONObject) result.get(i)).getJSONObject("object")
							.getJSONObject("followerDoctor").getString("dtrName");
					doctorId = ((JSONObject) result.get(i)).getJSONObject("object")
					.getJSONObject("followerDoctor").getString("id");
					map.put(DYNAMICCONTENT, "关注了1人");
					// 如果发表了文章
				} else if ("4".equals(type)) {
					// Type 4's object is the article itself, with its author under object.doctor.
					listData.add(((JSONObject) result.get(i))
							.getJSONObject("object").getString("id"));
					
					firstHead = ((JSONObject) result.get(i))
							.getJSONObject("object").getJSONObject("doctor")
							.getString("dtrHeadProtiait");
					name = ((JSONObject) result.get(i)).getJSONObject("object")
							.getJSONObject("doctor").getString("dtrName");
					doctorId = ((JSONObject) result.get(i)).getJSONObject("object")
							.getJSONObject("doctor").getString("id");
					time = ((JSONObject) result.get(i)).getString("time");
					title = ((JSONObject) result.get(i)).getJSONObject("object")
							.getString("title");
					articleMapping = ((JSONObject) result.get(i)).getJSONObject("object")
							.getString("articleMap");
					content = ((JSONObject) result.get(i)).getJSONObject("object")
							.getString("content");
					mark = ((JSONObject) result.get(i)).getJSONObject("object")
							.getString("mark");
					map.put(DYNAMICCONTENT, "发表了1篇");
					// 如果有被评论的文章
				} else if ("5".equals(type)) {
					// Type 5 takes its time from object.commentsTime, not from the entry's own
					// time field.
					listData.add(((JSONObject) result.get(i))
							.getJSONObject("object").getJSONObject("article")
							.getString("id"));
					firstHead = ((JSONObject) result.get(i))
							.getJSONObject("object").getJSONObject("doctor")
							.getString("dtrHeadProtiait");
					name = ((JSONObject) result.get(i)).getJSONObject("object")
							.getJSONObject("doctor").getString("dtrName");
					doctorId = ((JSONObject) result.get(i)).getJSONObject("object")
							.getJSONObject("doctor").getString("id");
					time = ((JSONObject) result.get(i)).getJSONObject("object")
							.getString("commentsTime");
					// 文章标题
					title = ((JSONObject) result.get(i))
							.getJSONObject("object").getJSONObject("article")
							.getString("title");
					// 文章内容
					content = ((JSONObject) result.get(i))
							.getJSONObject("object").getJSONObject("article")
							.getString("content");
					// 文章封面
					articleMapping = ((JSONObject) result.get(i))
							.getJSONObject("object").getJSONObject("article")
							.getString("articleMap");
					// 标签
					mark = ((JSONObject) result.get(i)).getJSONObject("object")
							.getJSONObject("article").getString("mark");
					// 评论的内容
					comments = name
							+ ":"
							+ ((JSONObject) result.get(i))
									.getJSONObject("object").getString(
											"commentsContent");
					map.put(DYNAMICCONTENT, "评论了1篇");
					// org.json returns the text null for a JSON null, so that case skips reading
					// reply as an object. For example, name A, comment hi and a reply to B gives
					// A:hi@B.
					if (((JSONObject) result.get(i)).getJSONObject("object")
							.getString("reply") != null
							&& !"null".equals(((JSONObject) result.get(i))
									.getJSONObject("object").getString("reply"))) {
						comments += "@"
								+ ((JSONObject) result.get(i))
										.getJSONObject("object").getJSONObject(
												"reply").getString("dtrName");
						map.put(DYNAMICCONTENT, "回复评论");
					}
				}
				// For example, mark a；b;c becomes a,b,c.
				for (byte m = 0; m < separators.length; m++) {
					mark = mark.replace(separators[m], ",");
				}
				map.put(ARTICLEMAPPING,articleMapping);
				map.put(FIRSTHEAD, firstHead);
				map.put(SECONDHEAD, secondHead);
				map.put(NAME, name);
				map.put(TIME, time);
				map.put(TITLE, title);
				content=content.replace("【p,t】", "");
				map.put(CONTENT, content);
				map.put(MARK, mark);
				map.put("doctorId", doctorId);
				map.put(DOCTORTOID, doctorToId);
				map.put(COMMENTS, comments);
				// Each map is added only after all its reads succeed, so a failing entry adds no
				// row.
				list.add(map);
			}
		} catch (Exception e) {
			// the failed item's id goes too, so listData stays in step with list
			if (listData.size() > list.size()) {
				listData.remove(listData.size() - 1);
			}
			e.printStackTrace();
		}
	}
	//得到文章的内容信息
	private void loadForOne(final int type) {
		// Posts startIndex, pageSize and the doctor id for one page, showing a cancelable progress
		// dialog that is passed to HttpResponseHandler. type passes through unchanged so myHandler
		// knows which case to run.
		String ip = commonFields.getURL("URL_SELDYNAMIC");
		RequestParams params = new RequestParams();
		params.put("startIndex", startIndex);
		params.put("pageSize", pageSize);
		params.put("doctorId", SystemHelper.getDoctorId(SystemHelper.getContext()));
		AsyncHttpClient client = new AsyncHttpClient();
		ProgressDialog dialog = ProgressDialog.show(getActivity(), "", "拼命加载中...",
				false, true);
		dialog.show();
		client.post(ip, params, new HttpResponseHandler(getActivity(), dialog) {
			@Override
			public void success(JSONObject jsonObject) {
				try {
					// Stored in the field rather than in the message, and myHandler reads it when
					// it runs.
					contentString = jsonObject.getString("data");
					myHandler.sendEmptyMessage(type);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
			@Override
			public void error(JSONObject jsonObject) {
				// Clearing it makes initData add nothing, but myHandler still runs, so Loading is
				// restored.
				contentString = "";
				myHandler.sendEmptyMessage(type);
			}
		});
	}
	/**
	 * Drops the request while another is in progress, that is while Loading is false. Otherwise it
	 * clears Loading and forwards what (0 for refresh, 1 for load-more) to handler.
	 */
	private void loadData(int what) {
		if (Loading) {
			Loading = false;
			Message msg = handler.obtainMessage();
			msg.what = what;
			handler.sendMessage(msg);
		}
	}

	@Override
	public void onLoad() {
		loadData(1);
	}

	@Override
	public void onRefresh() {
		loadData(0);
	}
}
