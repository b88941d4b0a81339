/*
 * Shows one doctor's articles in a pull-to-refresh, load-more list, with newest and hottest tabs
 * and a drafts entry shown only on the signed-in doctor's own page. Every page request goes
 * through loadForOne, which posts startIndex, pageSize and doctorId to the endpoint in ip and
 * stores the returned data string in contentString. myHandler then runs initData, which parses
 * that string into two parallel lists: display maps for the adapter and raw article JSON for the
 * detail screen. Refresh and load-more first pass through handler, which moves startIndex before
 * the request is sent, and a failed load-more moves it back.
 */
package com.ixnonex.android.item;

import android.app.Activity;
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
 * 医生文章列表
 */
public class ArticleMessage extends Fragment implements AutoListView.OnRefreshListener, AutoListView.OnLoadListener {

	public static Activity firstActivity;
	private Intent intent;
	private Intent intentArticle;// 查看文章明细的intent
	private CommonFields commonFields;
	private TextView newArticle;// 最新按钮
	private TextView hotArticle;// 最热按钮
	private TextView sumArticle;// 页面文章数量
	private TextView drafts;// 草稿箱文字
	private TextView draftsLabel;// 草稿箱文字
	private TextView draftsCount;// 草稿箱文章数量
	private TextView draftsArrow;// 草稿箱文章
	public final static String DOCTORID = "doctorId";// 医生id
	public final static String PROTIAIT = "protiait";// 头像
	public final static String NAME = "name";// 医生姓名
	public final static String ARTICLEID = "articleId";// 文章id
	public final static String MARK = "mark";// 合成的标签
	public final static String SEX = "sex";// 性别
	public final static String AGE = "age";// 年龄
	public final static String TIME = "time";// 时间
	public final static String TITLE = "title";// 标题
	public final static String DATAFROM = "datafrom";// 来源
	public final static String DONATE = "donate";// 点赞
	public final static String COMMENT = "comment";// 评论
	public final static String INTRO = "intro";
	public final static String CONTENT = "content";// 内容
	public final static String COLLECT = "collect";// 是否收藏
	public final static String HASPARSE = "hasParse";// 是否点赞
	/**
	 * Written by loadForOne's success callback and read by initData when myHandler handles the
	 * message sent right after.
	 */
	private String contentString = "";// 全部数据
	private String doctorId;// 需要加载的医生id
	/**
	 * Endpoint used by loadForOne; the tabs switch it, so later refreshes and load-more pages keep
	 * using whichever tab was chosen last.
	 */
	private String ip;// 接口
	/**
	 * Offset of the page requested next; handler adds pageSize before a load-more request, e.g. 0
	 * becomes 10 for the second page, and it is reset to 0 on refresh or tab change.
	 */
	private Integer startIndex = 0;
	private Integer pageSize = 10;
	private DoctorDetialAdapter adapter;
	/**
	 * Kept in the same order as list, so index k in both refers to the same article.
	 */
	private ArrayList<String> listData = null;// 存放文章(JSON格式)
	private String articleCount;
	private AutoListView articleListView;
	/**
	 * Display maps keyed by the constants above, one per article; the tabs replace this object and
	 * build a new adapter on it rather than reusing the old one.
	 */
	private ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	private Boolean hasLoad = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// 跳转过来的intent
		intent = getActivity().getIntent();
		// 获取需要加载的doctorId
		doctorId = intent.getStringExtra(DOCTORID);
		SystemHelper.getDoctorId(SystemHelper.getContext());
		// 添加接口管理
		commonFields = CommonFields.getInstance(SystemHelper.getContext());
		// The first load uses the newest-articles endpoint, matching the newest tab being
		// highlighted below.
		ip = commonFields
				.getURL("URL_SELDOCTORDETIAL");
		//开启另一个布局
		View articleView = inflater.inflate(R.layout.tabarticle, container, false);

		draftsLabel = (TextView) articleView.findViewById(R.id.caogaoxiang);
		draftsCount = (TextView) articleView.findViewById(R.id.num1);
		draftsArrow = (TextView) articleView.findViewById(R.id.caogaoxiang02);
		// The drafts entry is shown only when the viewed doctor is the signed-in doctor.
		if (!doctorId.trim().equals(
				SystemHelper.getDoctorId(getActivity())
						.trim())) {
			draftsLabel.setVisibility(View.GONE);
			draftsCount.setVisibility(View.GONE);
			draftsArrow.setVisibility(View.GONE);
		} else if (doctorId.trim().equals(
				SystemHelper.getDoctorId(getActivity())
						.trim())) {
			draftsLabel.setVisibility(View.VISIBLE);
			draftsCount.setVisibility(View.VISIBLE);
			draftsArrow.setVisibility(View.VISIBLE);
		}

		// The draft count is a locally stored string under the key draftsNum, not a server value.
		draftsCount.setText(SystemHelper.getString(getActivity(),
				"draftsNum"));

		// All three drafts views open the same Drafts screen.
		draftsLabel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				intent = new Intent(getActivity(), Drafts.class);
				startActivity(intent);
			}
		});
		draftsCount.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				intent = new Intent(getActivity(), Drafts.class);
				startActivity(intent);
			}
		});
		draftsArrow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				intent = new Intent(getActivity(), Drafts.class);
				startActivity(intent);
			}
		});
		sumArticle = (TextView) articleView.findViewById(R.id.sumArticle);
		newArticle = (TextView) articleView.findViewById(R.id.newArticle);
		newArticle.setTextColor(getResources().getColor(R.color.new_and_hot1));
		// 获取医生最新文章的监听器
		newArticle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 当选择最新文章的时候hot变色
				newArticle.setTextColor(getActivity().getResources().getColor(
						R.color.new_and_hot1));
				hotArticle.setTextColor(getActivity().getResources().getColor(
						R.color.new_and_hot2));

				ip = commonFields
						.getURL("URL_SELDOCTORDETIAL");
				// Resetting startIndex, list and listData before the fetch lets myHandler case -1
				// parse the first page into empty lists and attach the new adapter.
				startIndex = 0;
				list = new ArrayList<HashMap<String, String>>();// 旧列表仍属显示中的适配器
				listData.clear();
				// This adapter is shown only once myHandler case -1 calls setAdapter; until then
				// the view keeps the previous adapter and its old list.
				adapter = new DoctorDetialAdapter(getActivity(), list,
						null);

				loadForOne(-1);

			}
		});

		hotArticle = (TextView) articleView.findViewById(R.id.hotArticle);
		hotArticle.setTextColor(getResources().getColor(R.color.new_and_hot2));
		// 获取医生最热文章的监听器
		hotArticle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 当选择最热文章的时候new变色
				hotArticle.setTextColor(getActivity().getResources().getColor(
						R.color.new_and_hot1));
				newArticle.setTextColor(getActivity().getResources().getColor(
						R.color.new_and_hot2));
				// 区分两个请求的接口
				ip = commonFields
						.getURL("URL_SELHOTARTICLE");
				// startIndex is zeroed before the params are built, so this request asks for the
				// first hot page.
				startIndex = 0;
				// 创建客户端对象
				RequestParams params = new RequestParams();
				params.put("startIndex", startIndex + "");
				params.put("pageSize", pageSize + "");
				params.put("doctorId", doctorId);
				AsyncHttpClient client = new AsyncHttpClient();
				final ProgressDialog dialog = ProgressDialog.show(
						getActivity(), "", "加载中...", true, true);
				dialog.show();
				// The body of this response is not read; on success the lists are reset and
				// loadForOne posts to the same hot endpoint again, and that second response fills
				// the list. On error nothing is reset, though ip already points at the hot
				// endpoint.
				client.post(ip, params, new HttpResponseHandler(getActivity(),
						dialog) {

					@Override
					public void success(JSONObject jsonObject) {
						startIndex = 0;
						list = new ArrayList<HashMap<String, String>>();// 旧列表仍属显示中的适配器
						listData.clear();
						adapter = new DoctorDetialAdapter(getActivity(), list,
								null);

						loadForOne(-1);
					}

					@Override
					public void error(JSONObject jsonObject) {

					}

				});

			}
		});
		articleListView = (AutoListView) articleView
				.findViewById(R.id.doctor_listView);
		// Created before the first load; the tab listeners can only run after this method returns,
		// so their clear() calls always find it set.
		listData = new ArrayList<String>();
		startIndex = 0;
		list.clear();
		adapter = new DoctorDetialAdapter(getActivity(), list, null);
		// Type -1 makes myHandler attach the adapter once the first page is parsed.
		loadForOne(-1);
		// Pull-down calls onRefresh and reaching the end calls onLoad, both routed through
		// loadData to handler.
		articleListView.setOnRefreshListener(this);
		articleListView.setOnLoadListener(this);
		// 点击文章摘要，查看文章明细的监听器
		intentArticle = new Intent(getActivity(), ArticleDetialActivity.class);
		articleListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Rows are one ahead of listData, so row 1 opens listData index 0; the bound
				// rejects rows after the last article.
				if (position < listData.size() + 1) {
					parent.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
					// 将点击查看的文章json数据保存到本地
					SystemHelper.saveString(getActivity(), "currentArticle",
							listData.get(position - 1));
					// 跳转到文章页面
					startActivity(intentArticle);

				}
			}

		});

		return articleView;

	}

	/**
	 * Appends one map to list and one raw JSON string to listData for each article, in the same
	 * order. The item click handler relies on this shared order. An article missing a field is
	 * skipped in both, and the rest of the page is still read.
	 */
	public void initData() {
		// A failure outside the per-article try, such as contentString not being a JSON object or
		// lacking articleCount, stops parsing of the whole response and leaves hasLoad unchanged.
		try {

			// 标签分隔符
			String[] separators = { ",", "，", ";", "；" };
			// 获取文章列表的数据
			JSONObject json = new JSONObject(contentString);
			// 执行操作
			articleCount = json.getString("articleCount");
			sumArticle.setText(articleCount);
			String article = json.getString("article");
			// Articles are parsed only when the field is neither the string null nor blank;
			// otherwise no rows are added, yet hasLoad is still set.
			if (!"null".equals(article) && !"".equals((article.trim()))) {
				JSONArray result = new JSONArray(article);
				for (int i = 0; i < result.length(); i++) {
					// A JSONException from any field drops only this article, and since both lists
					// are appended at the very end, they stay aligned.
					try {
						// 医生姓名
						String doctorName = ((JSONObject) (result.get(i)))
								.getJSONObject("doctor").getString("dtrName");
						if (!"null".equals(doctorName)
								&& !"".equals((doctorName.trim()))) {
						} else {
							// A name that is the string null or blank is shown as a single space.
							doctorName = " ";
						}
						// 医生性别
						String sex = ((JSONObject) (result.get(i)))
								.getJSONObject("doctor").getString("dtrSex");
						// 医生年龄
						String age = ((JSONObject) (result.get(i)))
								.getJSONObject("doctor").getString("dtrAge");
						if (!"null".equals(age) && "".equals((age.trim()))) {
						}
						// 文章时间
						String articleTime = ((JSONObject) (result.get(i)))
								.getString("releaseTime");
						// 文章标题
						String title = ((JSONObject) (result.get(i)))
								.getString("title");
						// 文章摘要内容
						String intro = ((JSONObject) (result.get(i)))
								.getString("content");
						// 文章来源
						String dataFrom = ((JSONObject) (result.get(i)))
								.getString("dataFrom");

						// 医生头像
						String headProtraits = ((JSONObject) (result.get(i)))
								.getJSONObject("doctor").getString("dtrHeadProtiait");

						// 文章拥有者doctorId
						String articleDoctorId = ((JSONObject) (result.get(i)))
								.getJSONObject("doctor").getString("id");

						// 当前用户doctorId
						String currentDoctorId = SystemHelper
								.getDoctorId(getActivity());

						// 文章id
						String articleId = ((JSONObject) (result.get((i))))
								.getString("id");

						// 获取整合后的标签
						String mark = ((JSONObject) (result.get((i))))
								.getString("mark");
						// Normalizes half- and full-width commas and semicolons to ASCII commas,
						// e.g. a mark of a；b;c becomes a,b,c.
						for (byte m = 0; m < separators.length; m++) {
							mark = mark.replace(separators[m], ",");
						}

						// 判断是否收藏
						JSONArray collectList = new JSONArray(
								((JSONObject) (result.get((i)))).getString("collectList"));
						HashMap<String, String> articles = new HashMap<String, String>();
						articles.put(COLLECT, "false");
						// COLLECT becomes true if any collector's id equals the signed-in doctor's
						// id.
						for (int j = 0; j < collectList.length(); j++) {
							String collectListDoctorId = ((JSONObject) (collectList.get(j))).getJSONObject("collectDoctor").getString("id");
							if (SystemHelper.getDoctorId(getActivity()).equals(collectListDoctorId)) {
								articles.put(COLLECT, "true");
							}
						}

						articles.put(ARTICLEID, articleId);
						articles.put(DOCTORID, articleDoctorId);
						articles.put(PROTIAIT, headProtraits);
						articles.put(NAME, doctorName);
						articles.put(MARK, mark);
						articles.put(TITLE, title);
						// The release time is stored already formatted by SystemHelper.formatDate.
						articles.put("time", SystemHelper.formatDate(articleTime));
						// 文章来源
						articles.put(DATAFROM, dataFrom);
						articles.put(CONTENT, intro);
						articles.put("articleMapping", ((JSONObject) (result.get(i)))
								.getString("articleMap"));
						// 获取点赞的数量
						JSONArray praiseArray = null;
						String praiseLists = ((JSONObject) (result.get(i)))
								.getString("praiseList");
						// 判断点赞状态的默认值
						articles.put(HASPARSE, "false");
						if (!"null".equals(praiseLists) && !"".equals(praiseLists)) {
							praiseArray = new JSONArray(praiseLists);
							if (praiseArray.length() == 0) {
								articles.put(DONATE, "赞");
							} else {
								articles.put(DONATE, praiseArray.length() + "");
							}
							for (int j = 0; j < praiseArray.length(); j++) {
								String doctorIdString = ((JSONObject) (praiseArray
										.get(j))).getJSONObject("doctor").getString(
										"id");
								if (currentDoctorId.toString().equals(
										doctorIdString)) {
									// 将点赞改为true
									articles.put(HASPARSE, "true");
								}
							}
						} else {
							articles.put(DONATE, "赞");
						}
						// 获取评论数量
						String commentsList = ((JSONObject) (result.get((i))))
								.getString("commentsList");
						// COMMENT follows the same rule: the comment count when there are
						// comments, otherwise the label 评论.
						if (!"null".equals(commentsList)
								&& !"".equals((commentsList.trim()))) {
							// 文章评论
							JSONArray commentsArray = new JSONArray(commentsList);
							if (commentsArray.length() == 0) {
								articles.put(COMMENT, "评论");
							} else {
								articles.put(COMMENT, commentsArray.length() + "");
							}
						} else {
							articles.put(COMMENT, "评论");
						}
						// 添加json格式的文章
						listData.add(result.get(i).toString());
						// 加入到list
						list.add(articles);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			hasLoad = true;

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on the thread that created the fragment, so parsing and adapter updates happen there
	 * after loadForOne's callback posts the type; size is taken before initData so the difference
	 * gives the rows this response added.
	 */
	Handler myHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {

			Integer size = list.size();
			switch (msg.what) {
			case 1:
				initData();
				// The value passed is rows added minus pageSize: a full page of 10 gives 0, a last
				// page of 4 gives -6.
				articleListView.setResultSize(list.size()
						- (size + pageSize));
				adapter.notifyDataSetChanged();
				break;
			// Used for the first load and tab changes: the new adapter is attached only after its
			// list holds the first page.
			case -1:
				initData();
				articleListView.setResultSize(list.size()
						- (size + pageSize));
				articleListView.setAdapter(adapter);
				break;

			case 0:
				// The lists are cleared only after the response arrives, so old rows stay visible
				// while the request is in flight; since list starts empty, the result size is
				// simply list.size() - pageSize.
				startIndex = 0;
				list.clear();
				listData.clear();
				initData();
				articleListView.setResultSize(list.size() - pageSize);
				adapter.notifyDataSetChanged();
				articleListView.onRefreshComplete();
				break;
			default:
				break;
			}
		};
	};
	/**
	 * Receives refresh (0) and load-more (1) from loadData, updates startIndex and the list's
	 * loading indicators, then requests the page; other values skip the switch but still reach
	 * loadForOne.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				// 上拉加载更多数据
				articleListView.onLoadComplete();
				// startIndex advances before the request; loadForOne's error callback subtracts
				// pageSize again so the next load-more retries the same page.
				startIndex += pageSize;
				break;
			case 0:
				// 下拉刷新
				startIndex = 0;
				// onRefreshComplete is called here before the request and again in myHandler case
				// 0 after the response.
				articleListView.onRefreshComplete();

				break;

			}
			loadForOne(msg.what);
		}
	};

	/**
	 * type is passed unchanged to myHandler as msg.what, selecting append (1), first load (-1) or
	 * refresh (0).
	 */
	private void loadForOne(final int type) {

		RequestParams params = new RequestParams();
		params.put("startIndex", "" + startIndex);
		params.put("pageSize", "" + pageSize);
		// doctorId是获取医生文章的主码
		params.put("doctorId", doctorId);
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(ip, params, new HttpResponseHandler(getActivity(), null) {
			@Override
			public void success(JSONObject jsonObject) {
				try {
					// If the response lacks a data field, no message is sent and the list stays as
					// it was.
					contentString = jsonObject.getString("data");
					myHandler.sendEmptyMessage(type);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void error(JSONObject jsonObject) {
				// Only load-more rolls back; a failed refresh leaves startIndex at 0.
				if (type == 1) {
					startIndex -= pageSize;// 这一页没取到，下次加载更多再取它
				}
			}

		});

	}

	/**
	 * 监听作用按钮，判断加载新数据还是更新旧数据
	 * 
	 * @param what
	 */
	private void loadData(int what) {
		// Goes through handler rather than calling loadForOne directly, so startIndex and the
		// indicators are updated before the request.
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
