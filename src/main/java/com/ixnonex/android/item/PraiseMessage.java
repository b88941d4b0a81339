/*
 * Fragment that lists praised articles for the doctor id given in the host activity's intent,
 * fetching pages from URL_SELPRAISE and showing the server's praise count in sumArticle.
 * onCreateView resets paging and starts a type -1 request. Refresh and load-more pass through
 * handler, which adjusts startIndex before calling loadForOne. On success the response "data" and
 * "praiseCount" are stored and the type goes to myHandler, which runs initData and creates or
 * notifies the adapter. initData reads each element in its own try, so one malformed article is
 * skipped while the rest still appear, and a failed load-more steps startIndex back so the same
 * page is requested again.
 */
package com.ixnonex.android.item;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.ixnonex.android.R;
import com.ixnonex.android.adapter.DoctorDetialAdapter;
import com.ixnonex.android.function.ArticleDetialActivity;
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
 * 处理发表文章被赞
 */
public class PraiseMessage extends Fragment implements AutoListView.OnRefreshListener,
		AutoListView.OnLoadListener {
	private AutoListView praiseListView;
	private DoctorDetialAdapter adapter;
	private CommonFields commonFields;
	/**
	 * Text of the response's "praiseCount", written into sumArticle each time the data parses.
	 */
	private String praiseCount;
	/**
	 * Raw "data" text of the latest successful response; initData parses it as a JSON array.
	 */
	private String praiseContentString = "";
	private Intent intent;
	/**
	 * Page offset: reset in onCreateView and on refresh, advanced by pageSize before a load-more,
	 * and moved back if that request fails.
	 */
	private Integer startIndex = 0;
	private Integer pageSize = 10;
	private TextView sumArticle;
	/**
	 * Rows shown by the adapter; the adapter wraps this same list, so it is changed in place and
	 * then notified.
	 */
	private ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	/**
	 * Raw "article" JSON text for each row, kept in the same order as list; a tapped row saves its
	 * text as "currentArticle".
	 */
	private ArrayList<String> listData;
	private Boolean hasLoad = false;
	/**
	 * Doctor id from the host intent's "doctorId" extra, sent with every request.
	 */
	private String doctorId;
	/**
	 * Keys of each row map given to DoctorDetialAdapter.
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
	public static Activity firstActivity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		intent = getActivity().getIntent();
		// getStringExtra gives null when the host intent has no "doctorId" extra.
		doctorId = intent.getStringExtra("doctorId");

		View praiseView = inflater.inflate(R.layout.tabpraise, container, false);
		commonFields = CommonFields.getInstance(getActivity());

		praiseListView = (AutoListView) praiseView
				.findViewById(R.id.doctor_listView);
		sumArticle = (TextView) praiseView.findViewById(R.id.sumArticle);
		listData = new ArrayList<String>();
		// startIndex and the rows are reset whenever the view is created, so a recreated view
		// starts again at the first page.
		startIndex = 0;
		list.clear();
		loadForOne(-1);
		praiseListView.setOnRefreshListener(this);
		praiseListView.setOnLoadListener(this);
		/*
		 * listview 重复触发事件避免并且跳转到相应文章的详细页面
		 */
		praiseListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intentArticle = new Intent(getActivity(),
						ArticleDetialActivity.class); // 跳转到文章详细页面
				// Row positions are offset by one: position 1 opens listData index 0, and
				// positions past the rows do nothing here.
				if (position < listData.size() + 1) {
					parent.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
					// 保存当前文章列表文章id
					SystemHelper.saveString(getActivity(), "currentArticle",
							listData.get(position - 1));
					startActivity(intentArticle);
				}
			}
		});
		return praiseView;
	}

	/**
	 * 处理数据
	 */
	public void initData() {
		try {
			// ASCII and full-width commas and semicolons, all turned into "," in mark.
			String separators[] = { ",", "，", ";", "；" };
			JSONArray result = new JSONArray(praiseContentString);
			// The count is shown once the data parses as an array, even when that array has no
			// elements.
			sumArticle.setText(praiseCount);
			for (int i = 0; i < result.length(); i++) {
				// Each element has its own try, so a JSONException skips just that element and
				// later ones still load.
				try {
					String name = ((JSONObject) result.get(i))
							.getJSONObject("article").getJSONObject("doctor")
							.getString("dtrName");
					String headUrl = ((JSONObject) result.get(i))
							.getJSONObject("article").getJSONObject("doctor")
							.getString("dtrHeadProtiait");
					System.out.println("headUrl这是头像路径--" + headUrl);

					((JSONObject) result.get(i))
							.getJSONObject("article").getJSONObject("doctor")
							.getString("dtrSex");
					String age = ((JSONObject) result.get(i))
							.getJSONObject("article").getJSONObject("doctor")
							.getString("dtrAge");
					// This local shadows the doctorId field and holds the article author's id.
					String doctorId = ((JSONObject) result.get(i))
							.getJSONObject("article").getJSONObject("doctor")
							.getString("id");

					String title = ((JSONObject) result.get(i))
							.getJSONObject("article").getString("title");
					String content = ((JSONObject) result.get(i))
							.getJSONObject("article").getString("content");
					String datafrom = ((JSONObject) result.get(i))
							.getJSONObject("article").getString("dataFrom");
					String articleId = ((JSONObject) result.get(i))
							.getJSONObject("article").getString("id"); // 文章id

					String praiseSum = ((JSONObject) result.get(i))
							.getJSONObject("article").getString("praiseList");
					String commentsSum = ((JSONObject) result.get(i))
							.getJSONObject("article").getString("commentsList");
					String mark = ((JSONObject) result.get(i))
							.getJSONObject("article").getString("mark");
					// For example, a mark of "a；b;c，d" becomes "a,b,c,d".
					for (byte m = 0; m < separators.length; m++) {
						mark = mark.replace(separators[m], ",");
					}
					HashMap<String, String> map = new HashMap<String, String>();

					/*
					 * 判断该用户时候收藏该文章
					 */
					String collectList = ((JSONObject) result.get(i))
							.getJSONObject("article").getString("collectList");

					// Becomes "true" only when some collectDoctor id equals SystemHelper's stored
					// doctor id, not the doctorId field.
					map.put(PraiseMessage.COLLECT, "false");
					if (!"null".equals(collectList)
							&& !"".equals(collectList.trim())) {
						JSONArray collectArr = new JSONArray(collectList);
						for (int j = 0; j < collectArr.length(); j++) {
							String arrId = ((JSONObject) collectArr.get(j))
									.getJSONObject("collectDoctor").getString("id");
							if (SystemHelper.getDoctorId(getActivity()).equals(
									arrId)) {
								map.put(PraiseMessage.COLLECT, "true");
							}
						}
					}

					map.put(PraiseMessage.ARTICLEID, articleId);
					map.put(PraiseMessage.DOCTORID, doctorId);

					map.put(PraiseMessage.PROTIAIT, headUrl);
					if ("null".equals(name) || "".equals(name.trim())) {
						name = " ";
					}

					// A JSON null or blank age is stored as an empty string, whereas a blank name
					// becomes one space.
					if ("null".equals(age) || "".equals(age.trim())) {
						age = "";
					}
					map.put(PraiseMessage.NAME, name);
					map.put(PraiseMessage.MARK, mark);
					map.put(PraiseMessage.AGE, age);

					map.put(PraiseMessage.INTRO, "来自" + android.os.Build.MODEL);
					map.put(PraiseMessage.TITLE, title);

					map.put(PraiseMessage.DATAFROM, datafrom);
					// Stores the article's "articleMap" text under a key with no constant; a
					// missing articleMap throws and skips the element.
					map.put("articleMapping",
							((JSONObject) result.get(i)).getJSONObject("article")
									.getString("articleMap"));

					map.put(PraiseMessage.CONTENT, content);
					// Every row here is marked as praised without checking the praise list.
					map.put(PraiseMessage.HASPARSE, "true");

					if (!"null".equals(praiseSum) && !"".equals(praiseSum.trim())) {
						JSONArray array = new JSONArray(praiseSum);
						// TIME is the first praise entry's praiseTime, not the article's release time.
						// When praiseList is "null" or blank, no TIME entry is stored; an empty one
						// stores "".
						String time = array.length() == 0 ? "" : ((JSONObject) array.get(0))
								.getString("praiseTime"); // 点赞时间

						if (!"null".equals(time) && !"".equals(time.trim())) {
							map.put(PraiseMessage.TIME,
									SystemHelper.formatDate(time));
						} else {
							map.put(PraiseMessage.TIME, "");
						}
						// An empty praise list shows the word "赞" instead of 0, while three
						// entries show "3".
						if (array.length() == 0) {
							map.put(PraiseMessage.DONATE, "赞");
						} else {
							map.put(PraiseMessage.DONATE, array.length() + "");
						}
					} else {
						map.put(PraiseMessage.DONATE, "赞");
					}
					if (!"null".equals(commentsSum)
							&& !"".equals(commentsSum.trim())) {
						JSONArray array = new JSONArray(commentsSum);
						// An empty comment list likewise shows "评论" rather than 0.
						if (array.length() == 0) {
							map.put(PraiseMessage.COMMENT, "评论");
						} else {
							map.put(PraiseMessage.COMMENT, array.length() + "");
						}

					} else {
						map.put(PraiseMessage.COMMENT, "评论");
					}
					// The article text is added only after the row is fully built, so a skipped
					// element adds to neither list and indexes stay aligned.
					listData.add(((JSONObject) result.get(i)).getString("article"));
					list.add(map);
				} catch (JSONException e) {
					e.printStackTrace();
				}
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
		String ip = commonFields.getURL("URL_SELPRAISE");
		RequestParams params = new RequestParams();
		params.put("startIndex", "" + startIndex);
		params.put("pageSize", "" + pageSize);
		params.put("doctorId", doctorId);
		AsyncHttpClient client = new AsyncHttpClient();
		// Shown as indeterminate and cancelable, then handed to HttpResponseHandler together with
		// the host activity.
		ProgressDialog dialog = ProgressDialog.show(getActivity(), "", "加载中...",
				true, true);
		dialog.show();
		client.post(ip, params, new HttpResponseHandler(getActivity(), dialog) {

			@Override
			public void success(JSONObject jsonObject) {
				try {
					praiseContentString = jsonObject.getString("data");
					// "data" is stored before "praiseCount" is read; a response without
					// praiseCount throws here, so myHandler gets no message.
					praiseCount = jsonObject.getString("praiseCount");

					myHandler.sendEmptyMessage(type);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void error(JSONObject jsonObject) {
				// For example, a load-more from 10 has handler set startIndex to 20; a failure
				// brings it back to 10, so the next load-more asks for offset 20 again.
				if (type == 1) {
					startIndex -= pageSize;// 这一页没取到，下次加载更多再取它
				}
			}

		});
	}

	/**
	 * 初始化/刷新/加载数据
	 */
	Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Row count before this message's rows are added.
			Integer originSize = list.size();
			switch (msg.what) {
			// 初始化数据
			case -1:
				initData();
				// On the first page originSize is 0, so 4 rows give 4 - 10 = -6 and a full page
				// gives 0.
				praiseListView.setResultSize(list.size()
						- (originSize + pageSize));
				// The adapter exists only after this first message, and cases 0 and 1 rely on it.
				adapter = new DoctorDetialAdapter(getActivity(), list,null);
				praiseListView.setAdapter(adapter);
				break;
			// 下拉刷新
			case 0:
				// Both lists are cleared together so that listData indexes keep matching rows.
				list.clear();
				listData.clear();
				initData();
				praiseListView.setResultSize(list.size() - pageSize);
				adapter.notifyDataSetChanged();
				break;
			// 滚动到底部加载
			case 1:
				initData();
				// New rows minus pageSize: 20 rows before and 10 arriving give 30 - 30 = 0.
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
	 * Runs before each refresh or load-more request: sets startIndex, ends the list's refresh or
	 * load state, then calls loadForOne with the same type.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 下拉刷新
			case 0:
				startIndex = 0;
				praiseListView.onRefreshComplete();
				break;
			// 底部加载
			case 1:
				startIndex += pageSize;
				praiseListView.onLoadComplete();
				break;
			}
			// A type other than 0 or 1 leaves startIndex unchanged but still starts a request.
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

	@Override
	public void onRefresh() {
		loadData(0);
	}

	@Override
	public void onLoad() {
		loadData(1);
	}
}
