/*
 * Shows the collected articles for the doctorId passed in the host activity's intent, in a paged
 * list with pull-to-refresh and load-more. onCreateView starts the first request with type -1.
 * Refresh and load-more callbacks go through loadData to handler, which sets startIndex and then
 * calls loadForOne with the same type. loadForOne posts the paging parameters and stores the
 * response's collectList and collectCount; it then sends the type to myHandler, which has initData
 * parse that string into list and listData and updates the adapter. list and listData are filled
 * together, so position i in one matches position i in the other.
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
import com.ixnonex.android.adapter.FirstPageAdapter;
import com.ixnonex.android.function.ArticleDetialActivity;
import com.ixnonex.android.handler.HttpResponseHandler;
import com.ixnonex.android.libr.autolistview.AutoListView;
import com.ixnonex.android.util.CommonFields;
import com.ixnonex.android.util.SystemConstant;
import com.ixnonex.android.util.SystemHelper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的收藏
 */
public class CollectMessage extends Fragment implements AutoListView.OnRefreshListener,
		AutoListView.OnLoadListener {
	public final static String DOCTORID = "doctorId";
	public final static String ARTICLEID = "articleId";
	public final static String PROTIAIT = "protiait";
	public final static String NAME = "name";
	public final static String SEX = "sex";
	public final static String AGE = "age";
	public final static String TITLE = "title";
	public final static String CONTENT = "content";
	public final static String INTRO = "intro";
	public final static String DATAFROM = "datafrom";
	public final static String TIME = "time";
	public final static String DONATE = "donate";
	public final static String COMMENT = "comment";
	public final static String HASPARSE = "hasParse";
	public final static String COLLECT = "collect";
	public final static String MARK = "mark";

	public static Activity firstActivity;

	private AutoListView articleListView;
	private Intent intent;

	private String contentString = "";

	/**
	 * startIndex is the offset sent with each request and moves by pageSize, so successive
	 * load-more calls send 0, 10, 20; refresh sets it back to 0.
	 */
	private Integer startIndex = 0;
	private Integer pageSize = 10;
	private Boolean hasLoad = false;

	/**
	 * Row maps built by initData, keyed by the constants above and passed to FirstPageAdapter.
	 */
	private ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	private FirstPageAdapter adapter;

	private CommonFields commonFields;

	/**
	 * Raw collectArticle JSON strings, one per row of list; the item click handler saves the
	 * clicked one under currentArticle.
	 */
	private ArrayList<String> listData;

	// 用户名，加收藏
	private String doctorId;
	/**
	 * collectCount from the last successful response; initData shows it in sumArticle.
	 */
	private String collectCount;
	private TextView sumArticle;
	private TextView newArticle;

	// 消息处理
	Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			// size is taken before parsing, so the result size is the number of new rows minus
			// pageSize: with 10 rows already and 7 new ones, 17 - (10 + 10) = -3, and a full page
			// of 10 gives 0.
			Integer size = list.size();
			switch (msg.what) {
			// 加载完第一页
			case -1:
				initData();
				articleListView.setResultSize(list.size()
						- (size + pageSize));
				// onCreateView creates an adapter but never attaches it; type -1 replaces it with
				// one that is attached here, while types 1 and 0 only notify it.
				adapter = new FirstPageAdapter(CollectMessage.this.getActivity(),
						list, null, "1");
				articleListView.setAdapter(adapter);
				break;
			case 1: // 加载更多
				initData();
				articleListView.setResultSize(list.size()
						- (size + pageSize));
				adapter.notifyDataSetChanged();
				break;
			case 0: // 刷新第一页
				// Refresh empties both lists together so they stay index-aligned, and the base is
				// then 0: 10 new rows give 10 - 10 = 0.
				list.clear();
				listData.clear();// 数据源清空，
				initData();
				articleListView.setResultSize(list.size() - pageSize);
				adapter.notifyDataSetChanged();
				break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		SystemConstant.CURRENT_ACTIVITY = "1";

		intent = getActivity().getIntent();
		// doctorId is sent as collectDoctor in every request from loadForOne; a missing extra
		// leaves it null.
		doctorId = intent.getStringExtra(DOCTORID);

		View articleView = inflater.inflate(R.layout.tabpraise, container,
				false);

		commonFields = CommonFields.getInstance(getActivity());

		// findId
		articleListView = (AutoListView) articleView
				.findViewById(R.id.doctor_listView);
		sumArticle = (TextView) articleView.findViewById(R.id.sumArticle);

		// listData, startIndex and list are reset before the first request, because list is a
		// field and would otherwise keep rows from an earlier view.
		listData = new ArrayList<String>();
		startIndex = 0;
		list.clear();
		adapter = new FirstPageAdapter(CollectMessage.this.getActivity(),
				list, null, "1"); // 赋值adapter
		loadForOne(-1);

		articleListView.setOnRefreshListener(CollectMessage.this);// 监听
		articleListView.setOnLoadListener(CollectMessage.this);

		// One intent is built here and reused by every click; the article itself is handed over
		// through the currentArticle string saved by SystemHelper, not as an extra.
		Intent intentArticle = new Intent();
		intentArticle.setClass(CollectMessage.this.getActivity(),
				ArticleDetialActivity.class);
		// 点击显示文章内容
		articleListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// 如果小于listData长度
				if (position < listData.size() + 1) {
					// 子项之前获得焦点
					parent.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
					// Positions are offset by one: position 1 opens listData entry 0, and the
					// check above ignores positions past listData.size().
					SystemHelper.saveString(CollectMessage.this.getActivity(),
							"currentArticle", listData.get(position - 1));
					startActivity(intentArticle);
				}
			}
		});
		return articleView;
	}

	/**
	 * 对contentString解析，并存进list
	 */
	public void initData() {

		// A row with a JSON error is skipped and the rows after it are still read; hasLoad is set
		// once the array itself parsed. Each listData entry is added with its row, after the
		// row's fields are read, so listData stays in step with list.
		try {

			// 标签分隔符
			String[] separators = { ",", "，", ";", "；" };
			// A contentString that is not a JSON array throws here, and the outer catch leaves
			// list, listData and sumArticle unchanged.
			JSONArray result = new JSONArray(contentString);
			sumArticle.setText(collectCount);
			for (int i = 0; i < result.length(); i++) {
				try {
					String name = ((JSONObject) result.get(i))
							.getJSONObject("collectArticle")
							.getJSONObject("doctor").getString("dtrName"); // 姓名
					// A literal "null" or blank name becomes a single space, while the same case
					// for age below becomes an empty string.
					if ("null".equals(name) || "".equals(name.trim())) {
						name = " ";
					}
					((JSONObject) result.get(i))
							.getJSONObject("collectArticle")
							.getJSONObject("doctor").getString("dtrSex"); // 性别
					String age = ((JSONObject) result.get(i))
							.getJSONObject("collectArticle")
							.getJSONObject("doctor").getString("dtrAge"); // 年龄
					if ("null".equals(age) || "".equals(age.trim())) {
						age = "";
					}

					String time = ((JSONObject) result.get(i))
							.getString("collectTime");

					String title = ((JSONObject) result.get(i))
							.getJSONObject("collectArticle").getString("title"); // 标题
					String content = ((JSONObject) result.get(i))
							.getJSONObject("collectArticle").getString("content"); // 内容
					String datafrom = ((JSONObject) result.get(i))
							.getJSONObject("collectArticle").getString("dataFrom"); // 来源

					String headUrl = ((JSONObject) result.get(i))
							.getJSONObject("collectArticle")
							.getJSONObject("doctor").getString("dtrHeadProtiait");
					String doctorId = ((JSONObject) result.get(i))
							.getJSONObject("collectArticle")
							.getJSONObject("doctor").getString("id");
					String articleId = ((JSONObject) result.get(i))
							.getJSONObject("collectArticle").getString("id");
					String mark = ((JSONObject) result.get(i))
							.getJSONObject("collectArticle").getString("mark");
					// 标签分隔符统一为英文逗号
					for (byte m = 0; m < separators.length; m++) {
						// Every separator is turned into an ASCII comma: "a；b;c，d" becomes
						// "a,b,c,d".
						mark = mark.replace(separators[m], ",");
					}
					// 当前文章数据
					HashMap<String, String> map = new HashMap<String, String>();
					// 默认未收藏
					map.put(COLLECT, "false");

					// Scans every row of the response, not only row i: if any row's collectDoctor
					// id equals the stored doctor id, COLLECT is "true", so every row added from
					// one response gets the same value.
					for (int j = 0; j < result.length(); j++) {
						String arrId = ((JSONObject) result.get(j))
								.getJSONObject("collectDoctor").getString("id");
						if (SystemHelper.getDoctorId(CollectMessage.this.getActivity())
								.equals(arrId)) {
							// 收藏
							map.put(COLLECT, "true");
						}
					}
					// 文章ID
					map.put(ARTICLEID, articleId);
					// 医生ID
					map.put(DOCTORID, doctorId);
					// 医生头像
					map.put(PROTIAIT, headUrl);
					// 名字
					map.put(NAME, name);
					// 标签
					map.put(MARK, mark);
					// 年龄
					map.put(AGE, age);
					// 配置信息
					map.put(INTRO, "来自" + Build.MODEL);
					// 标题
					map.put(TITLE, title);
					// 时间
					map.put(TIME, SystemHelper.formatDate(time));
					// 来源
					map.put(DATAFROM, datafrom);
					// articleMap is stored as its raw JSON string under "articleMapping".
					map.put("articleMapping", ((JSONObject) result.get(i))
							.getJSONObject("collectArticle").getString(
									"articleMap"));
					// 内容
					map.put(CONTENT, content);


					// HASPARSE starts as "false", and only the praise scan below can set it.
					map.put(HASPARSE, "false");
					// 设置赞字样
					String praiseSum = ((JSONObject) result.get(i))
							.getJSONObject("collectArticle").getString(
									"praiseList");
					JSONArray array;
					// A JSON null praiseList reads as the string "null" and is shown like an empty
					// list: DONATE is the label 赞 when there are no praises, otherwise the count,
					// e.g. "3" for three praises.
					if (!"null".equals(praiseSum)) {
						array = new JSONArray(praiseSum);
						if (array.length() == 0) {
							map.put(DONATE, "赞");
						} else {
							map.put(DONATE, array.length() + "");
						}
						// 如果赞过
						for (int j = 0; j < array.length(); j++) {
							// HASPARSE becomes "true" if any praise's doctor id equals the stored
							// doctor id; the local doctorId printed here is the article's doctor,
							// not that id.
							String praiseDoctorId = ((JSONObject) array.get(j))
									.getJSONObject("doctor").getString("id");
							System.out.println("这里判断是否赞过了----" + doctorId + "---"
									+ praiseDoctorId);
							// 如果原来的医生Id相同,说明赞过
							if (SystemHelper.getDoctorId(CollectMessage.this
									.getActivity()).equals(praiseDoctorId)) {
								map.put(HASPARSE, "true");
							}
						}

					} else {
						map.put(DONATE, "赞");
					}

					// 设置评论数目
					String commentsSum = ((JSONObject) result.get(i))
							.getJSONObject("collectArticle").getString(
									"commentsList");
					// Comments follow the same rule: null or empty shows 评论, otherwise the count.
					if (!"null".equals(commentsSum)) {
						array = new JSONArray(commentsSum);
						if (array.length() == 0) {
							map.put(COMMENT, "评论");
						} else {
							map.put(COMMENT, array.length() + "");
						}
					} else {
						map.put(COMMENT, "评论");
					}

					listData.add(((JSONObject) result.get(i))
							.getString("collectArticle"));
					list.add(map);// list中放放一个map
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
	 * 请求收藏列表，完成后按type发送消息给myHandler
	 * @param type
	 *            标示id
	 */
	private void loadForOne(final int type) {
		String ip = commonFields.getURL("URL_SELCOLLECTLIST");
		RequestParams params = new RequestParams();
		// startIndex and pageSize go out as decimal strings, e.g. "10" and "10" for the second
		// page.
		params.put("startIndex", startIndex + "");
		params.put("pageSize", pageSize + "");
		params.put("collectDoctor", doctorId);
		AsyncHttpClient client = new AsyncHttpClient();
		// A cancelable progress dialog is shown for each request and handed to HttpResponseHandler
		// along with the callbacks.
		final ProgressDialog dialog = ProgressDialog.show(
				CollectMessage.this.getActivity(), "", "加载中...", true, true);
		dialog.show();
		client.post(ip, params, new HttpResponseHandler(CollectMessage.this
				.getActivity(), dialog) {
			@Override
			public void success(JSONObject jsonObject) {
				try {
					// Both fields are stored before the message is posted so myHandler parses this
					// response; if either key is missing nothing is posted. The error callback
					// posts nothing either, leaving the list as it was; a failed load-more gives
					// back its page to the next one.
					contentString = jsonObject.getString("collectList");
					collectCount = jsonObject.getString("collectCount");
					myHandler.sendEmptyMessage(type);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void error(JSONObject jsonObject) {
				if (type == 1) {
					startIndex -= pageSize;// 这一页没取到，下次加载更多再取它
				}
			}

		});
	}

	

	/**
	 * 加载数据
	 * 
	 * @param what
	 *            消息ID
	 */
	private void loadData(final int what) {
		// 开始执行后台任务
		Message msg = handler.obtainMessage();
		// onRefresh passes 0 and onLoad passes 1; handler turns each into a startIndex change and
		// a loadForOne call.
		msg.what = what;
		handler.sendMessage(msg);
	}

	/**
	 * 刷新加载回调接口
	 */
	@Override
	public void onRefresh() {
		// 刷新
		loadData(0);
	}

	/**
	 * 加载更多回调接口
	 */
	@Override
	public void onLoad() {
		// 加载更多
		loadData(1);
	}

	/**
	 * 获取异步消息处理对象
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// Runs before each request: refresh sets startIndex to 0, and load-more adds pageSize
			// (0 becomes 10) before loadForOne reads it. onRefreshComplete and onLoadComplete are
			// called here, when the request is sent, not when the response arrives.
			switch (msg.what) {
			// 刷新
			case 0:
				startIndex = 0;
				// 刷新完毕
				articleListView.onRefreshComplete();
				break;
			case 1:
				// 加载完毕
				articleListView.onLoadComplete();
				startIndex = startIndex + pageSize;
				break;
			}
			// msg.what becomes the type myHandler receives, so 0 clears the lists and parses
			// again, and 1 appends.
			loadForOne(msg.what);

		}
	};

}
