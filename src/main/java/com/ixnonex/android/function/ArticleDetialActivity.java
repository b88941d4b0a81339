/*
 * Shows one article with its author, time, tags and body, and below it a paged list of comments,
 * with praise, collect, share, comment, reply, copy and screenshot actions. The article JSON is
 * either already saved under "currentArticle", or it is fetched by the id passed in the intent and
 * saved there. initData then parses it, fills the list header, renders the body on a worker thread
 * and requests the comments. initComment and showComment meet through ajaxStr: null means the
 * request is pending. Other shared state is list/itemMap for the comment rows, the static
 * SystemConstant.placeNum for the scroll position, and the saved current article and id read by
 * the comment screens.
 */
package com.ixnonex.android.function;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.ixnonex.android.R;
import com.ixnonex.android.adapter.CommentsAdapter;
import com.ixnonex.android.handler.HttpResponseHandler;
import com.ixnonex.android.util.CommonFields;
import com.ixnonex.android.util.ExitApp;
import com.ixnonex.android.util.ScreenShot;
import com.ixnonex.android.util.SystemConstant;
import com.ixnonex.android.util.SystemHelper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticleDetialActivity extends Activity implements View.OnClickListener {

	/**
	 * Used only to put the comment icon back 500 ms after it is tapped.
	 */
	private Handler delayHandler = new Handler();
	/** 评论加载提示 */
	private ProgressDialog proDialog = null;

	/** 页面跳转标识 */
	private String once = "1";
	/**
	 * Shows the total comment count as "(N条)". It is filled from the first page's response only.
	 */
	private TextView commentCount;
	/** 评论列表加载 */
	private ListView listView;

	// 提取view常量
	public static final String PROTIAIT = "protiait";
	public static final String NAME = "name";
	public static final String TIME = "time";
	public static final String COMMENT = "comment";

	// 展示评论列表
	private ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

	/**
	 * Offset of the next comment page. The "show more" button raises it by pageSize, so pages
	 * start at 0, 15, 30 and so on.
	 */
	private Integer startIndex = 0;
	private Integer pageSize = 15;

	public String pathresult;

	private DisplayMetrics dm;

	public String getPathresult() {
		return pathresult;
	}

	public void setPathresult(String pathresult) {
		this.pathresult = pathresult;
	}

	/**
	 * Maps a row's index in list to that comment's raw JSON text. The key is taken from
	 * list.size() just before the row is added, so key i always matches list.get(i).
	 */
	private Map<Integer, String> itemMap = new HashMap<Integer, String>();

	private String articleId;

	private Intent intent;

	/**
	 * Adapter position of the row whose context menu was opened last. Position 0 is the header
	 * view, so the comment index is itemPosition - 1.
	 */
	private Integer itemPosition = 0;

	private SimpleDateFormat format = null;

	/**
	 * Holds the comment request's result. null means the request is still pending, "" means it
	 * failed or returned no data, and anything else is the JSON array text of one page of
	 * comments.
	 */
	private String ajaxStr = null;
	private JSONObject json = null;

	/**
	 * True when the current doctor's id appears in the article's praise list. The praise tab
	 * toggles it.
	 */
	private Boolean HasPraise = false;
	/**
	 * False until the first "show more" tap. While it is false, the comment response also fills
	 * the header's count, praise and collect state.
	 */
	private Boolean HasMore = false;

	private LinearLayout shareTab;

	private CommonFields commonFields;

	/**
	 * Link used for sharing. initData builds it from the URL_ARTICLEID address plus the article
	 * id.
	 */
	private String url = "";
	private String regex = "([\u4e00-\u9fa5]+)";
	// 分享相关属性
	// 软件url
	private String imgUrl= "http://203.0.113.10:8888/app/resource/images/logo.png";
	// 标题
	private String titleU = "";

	// 摘要
	private String summary = "摘要";
	// 图片url
	private String coverUrl = "图片utl";
	// 大文本内容
	private String textU = "文本内容";

	private String htmlTagRegex = "<[^>]*>";
	// 页面控件
	private ImageView back, shareIcon, commentIcon;

	private TextView nameView;
	private TextView introView;
	private TextView timeView;
	private TextView titleView;
	private TextView good;
	// 赞
	private TextView donateView;
	/** 收藏按钮 */
	private TextView textLove, imgLove;
	private LinearLayout love;
	private WebView contentView;
	private Button showMoreBtn;
	private TextView datafromView;
	// 头像
	private ImageView thumb_image;
	private Drawable bitmap;
	private String markParts[], sum, typeset;
	private String mark;
	private Button friends;
	private ImageView praiseImg;
	private String collect;
	/**
	 * Holds one key, "collect", set to "true" or "false" for the current doctor. It is created in
	 * initData, so the collect button needs initData to have run.
	 */
	private HashMap<String, String> map;
	private LinearLayout main_tab_myExam;
	private LinearLayout main_tab_message;
	private ImageView markIcon;
	private StringBuffer sb;
	private EditText atText;

	private StringBuffer stringBuffer;
	private JSONArray result;
	/** 标签1 */
	TextView markTextView = null;
	/** 标签2 */
	TextView markTwo = null;

	private String at;
	private String only_content;
	private Handler handler;
	private List listNum;
	/**
	 * relativeUrl and actualUrl are parallel lists filled from articleMap. Entry i of actualUrl is
	 * replaced in the body by an image tag built from entry i of relativeUrl.
	 */
	private ArrayList<String> relativeUrl = new ArrayList<String>();
	private ArrayList<String> actualUrl = new ArrayList<String>();
	private StringBuffer only_sb;
	/**
	 * Runs initData on the main thread once a fetched article has been saved to storage.
	 */
	Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			initData();
		}
	};

	/**
	 * Expects a message whose Bundle has "ip" (the address to post to) and, optionally, "msg" (the
	 * progress text), with RequestParams in obj. On success it stores the response's "data" string
	 * in ajaxStr, and it clears ajaxStr to "" before posting.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			ajaxStr = "";
			if (msg.getData().get("msg") != null) {
				proDialog = ProgressDialog.show(ArticleDetialActivity.this, "",
						msg.getData().get("msg").toString(), true, true);
			}
			AsyncHttpClient client = new AsyncHttpClient();
			client.post((String) msg.getData().get("ip"),
					(RequestParams) msg.obj, new HttpResponseHandler(
							ArticleDetialActivity.this, proDialog) {

						@Override
						public void success(JSONObject jsonObject) {
							try {
								ajaxStr = jsonObject.getString("data");
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						@Override
						public void error(JSONObject jsonObject) {

						}
					});
		}
	};
	/**
	 * Found lazily on the first screenshot request. Later requests reuse it and mark it running
	 * again.
	 */
	private ShotView shotView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers with ExitApp, then switches to full screen before setContentView, then builds
		// the views. initView has to run before any data arrives, because initData writes into the
		// views it finds.
		ExitApp.getInstance().addActivity(this);
		commonFields = CommonFields.getInstance(ArticleDetialActivity.this);
		commonFields.setFullScreen();
		setContentView(R.layout.article_detial);
		initView();
		initTab();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 从别的文章返回时，评论、回复和截图评论仍要落在这篇文章上
		if (json != null) {
			SystemHelper.saveString(this, "currentArticle", json.toString());
			SystemHelper.saveString(this, "currentArticleId", articleId);
		}
	}

	/**
	 * Looks up every view, attaches the comment header and footer to the list, wires the click
	 * listeners, and then starts loading the article by one of two paths, depending on whether the
	 * intent carries an articleId.
	 */
	private void initView() {
		dm = new DisplayMetrics();
		LayoutInflater inflater = LayoutInflater.from(this);
		// Most article fields live in the list's header view, so they are looked up on head rather
		// than on the activity.
		View head = inflater.inflate(R.layout.comments_head, null);
		View foot = inflater.inflate(R.layout.comments_foot, null);
		love = (LinearLayout) head.findViewById(R.id.id_love);
		imgLove = (TextView) head.findViewById(R.id.love);
		textLove = (TextView) head.findViewById(R.id.text_love);

		intent = getIntent();
		good = (TextView) findViewById(R.id.good);
		back = (ImageView) findViewById(R.id.button_back);
		listView = (ListView) findViewById(R.id.listView);
		listView.addHeaderView(head);
		listView.addFooterView(foot);
		markIcon = (ImageView) head.findViewById(R.id.i1);

		markTextView = (TextView) head.findViewById(R.id.signText);
		markTwo = (TextView) head.findViewById(R.id.signText_two);
		thumb_image = (ImageView) head.findViewById(R.id.protiait);
		nameView = (TextView) head.findViewById(R.id.name);
		timeView = (TextView) head.findViewById(R.id.time);
		introView = (TextView) head.findViewById(R.id.intro);
		titleView = (TextView) head.findViewById(R.id.title);
		contentView = (WebView) head.findViewById(R.id.content);
		// The body page opens links inside this view, with JavaScript on and wide-viewport
		// overview mode, so the page is scaled to fit the screen width.
		contentView.setWebViewClient(new WebViewClient());
		contentView.getSettings().setJavaScriptEnabled(true);
		contentView.getSettings().setUseWideViewPort(true);
		contentView.getSettings().setLoadWithOverviewMode(true);
		contentView.getSettings().setSupportZoom(true);
		datafromView = (TextView) head.findViewById(R.id.datafrom);

		donateView = (TextView) head.findViewById(R.id.donate);
		praiseImg = (ImageView) findViewById(R.id.praise_img);
		shareIcon = (ImageView) findViewById(R.id.id_zhuan);
		commentIcon = (ImageView) findViewById(R.id.id_comment_count);
		
		showMoreBtn = (Button) foot.findViewById(R.id.showMore);
		commentCount = (TextView) head.findViewById(R.id.chat);
		shareTab = (LinearLayout) findViewById(R.id.main_tab_addExam);
		// 事件
		back.setOnClickListener(this);
		shareTab.setOnClickListener(this);
		// 头像点击
		thumb_image.setOnClickListener(this);
		showMoreBtn.setOnClickListener(this);
		love.setOnClickListener(this);
		
		// With no articleId extra, the article to show is whatever was last saved as the current
		// article in storage.
		if (intent.getStringExtra("articleId") == null) {
			initData();
		} else {
			final RequestParams params = new RequestParams();
			params.put("id", intent.getStringExtra("articleId"));
			AsyncHttpClient client = new AsyncHttpClient();
			proDialog = ProgressDialog.show(ArticleDetialActivity.this, "",
					"拼命加载中...", true, true);
			client.post(commonFields.getURL("URL_SELARTICLE"), params,
					new HttpResponseHandler(this, proDialog) {

						@Override
						public void success(JSONObject jsonObject) {
							try {
								JSONArray arr = new JSONArray(jsonObject
										.getString("data"));
								// The first element of the returned array is saved before
								// myHandler is signalled, because initData reads the article back
								// from storage rather than from this response.
								SystemHelper.saveString(
										ArticleDetialActivity.this,
										"currentArticle", arr.get(0).toString());
								myHandler.sendEmptyMessage(0);
							} catch (Exception e) {
							}
						}

						@Override
						public void error(JSONObject jsonObject) {
						}
					});
		}

	}

	// 初始化数据
	private void initData() {
		// Parses the saved current article, fills the header, starts rendering the body and
		// requests the first page of comments. A JSONException at any step stops the rest of the
		// method, leaving later views unfilled.
		try {
			json = new JSONObject(
					SystemHelper
							.getCurrentArticle(ArticleDetialActivity.this));
			// articleId is set here, and the comment, praise and share actions all need it.
			articleId = json.getString("id");
			insertArticleBrowse();
			// The body shown on screen is loaded as a page from the server by article id. The HTML
			// built later from content is only sent to handler.
			contentView.loadUrl(commonFields.getFinalURL(null)
					+ "article/articleView.html?id=" + articleId);
			// Saved so that the comment and reply screens know which article they belong to.
			SystemHelper.saveString(ArticleDetialActivity.this,
					"currentArticleId", articleId);

			url = commonFields.getFinalURL("URL_ARTICLEID") + "?id="
					+ articleId;
			String name = json.getJSONObject("doctor").getString("dtrName");
			mark = json.getString("mark");
			// org.json's getString turns a JSON null into the text "null", which is why "null" is
			// tested as well as blank. A missing or blank name becomes a single space.
			if ("null".equals(name) || "".equals(name.trim())) {
				name = " ";
			}
			String dtrSex = json.getJSONObject("doctor").getString("dtrSex");
			String dtrAge = json.getJSONObject("doctor").getString("dtrAge");
			if (!"null".equals(dtrAge) && "".equals(dtrAge.trim())) {

			}
			/* ========= 相关图片和热点===================== */
			int length = json.getJSONArray("articleMap").length();
			// articleMap gives, for each picture, its relative path and the text that stands for
			// it in the body.
			for (int i = 0; i < length; i++) {

				JSONObject picture = (JSONObject) json.getJSONArray("articleMap")
						.get(i);
				relativeUrl.add(picture.getString("relativeUrl"));
				actualUrl.add(picture.getString("actualUrl"));
			}
			// 收藏文章判断
			collect = json.getString("collectList");
			map = new HashMap<String, String>();
			// collectList is a string holding a JSON array. The love button switches to its
			// "cancel" state if any entry's collectDoctor id equals the current doctor's id.
			JSONArray arr = new JSONArray(collect);
			for (int j = 0; j < arr.length(); j++) {
				String arrId = ((JSONObject) arr.get(j)).getJSONObject(
						"collectDoctor").getString("id");
				if (SystemHelper.getDoctorId(ArticleDetialActivity.this)
						.equals(arrId)) {
					map.put("collect", "true");
					imgLove.setBackgroundResource(R.drawable.content_set_icon_love_yes);
					textLove.setText("取消");
				}
			}

			// releaseTime and commentsTime are read as epoch milliseconds and shown in this
			// pattern, for example 2015-03-04 09:05:00.
			format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String time = json.getString("releaseTime");
			String title = json.getString("title");
			// 分享主题
			titleU = title;
			String content = json.getString("content");
			// 分享内容
			textU = content;
			// The matcher is made before summary is known, and it is used only if the summary has
			// to fall back to the body.
			Pattern mpattern = Pattern.compile(regex);
			Matcher m = mpattern.matcher(textU);

			// 赋值图片Url
			summary = json.getString("summary");
			coverUrl = json.getString("cover");

			// A missing cover falls back to the app logo, so the share card always has an image
			// link.
			if ("null".equals(coverUrl) || "".equals(coverUrl)) {
				coverUrl = "http://203.0.113.10:8888/app/resource/images/logo.png";
			}
			// Summary fallback: use the stored summary if it has one. If not, take the first run
			// of body text matching regex, or "" when the body is empty or nothing matches.
			if ("".equals(summary) || "null".equals(summary)) {
				if ("".equals(textU) || "null".equals(textU)) {
					summary = "";
				} else {
					if (m.find()) {
						summary = m.group(0);
					} else {
						summary = "";
					}
				}
			} else {
				summary = json.getString("summary");
			}
			String datafrom = json.getString("address");
			String headUrl = json.getJSONObject("doctor").getString(
					"dtrHeadProtiait");
			// With no head picture, thumb_image keeps its layout default. Otherwise the image is
			// loaded from the server base address plus the relative path.
			if (("".equals(headUrl)) || ("null".equals(headUrl))) {

			} else {
				SystemHelper.imageLoader.displayImage(commonFields.getURL(null)
						+ headUrl, thumb_image, SystemHelper.getOptios(100),
						null);
			}
			nameView.setText(name);
			timeView.setText(format.format(new Date(Long.parseLong(time))));
			String fromStr = json.getString("dataFrom");
			// The "来自" line is shown only when dataFrom is not empty.
			if (fromStr == null || "".equals(fromStr)) {

			} else {
				introView.setText("来自" + fromStr);
			}

			titleView.setText(title);
			// markParts splits on commas only, full-width commas included. The loop below also folds
			// semicolons into commas, but only for mark.
			String marks = mark.replaceAll("，", ",");
			// markParts is kept as a field for later use.
			markParts = String.valueOf(marks).split("\\,");
			// Folds both comma and semicolon forms, half- and full-width, into ",". For example,
			// "a；b,c" becomes "a,b,c".
			String symbols[] = { ",", "，", ";", "；" };
			for (byte i = 0; i < symbols.length; i++) {
				mark = mark.replace(symbols[i], ",");
			}
			markTextView.setVisibility(TextView.VISIBLE);
			// With a comma, the first tag goes to markTextView and the rest, with commas turned
			// into spaces, to markTwo: "a,b,c" shows "a" and "b c". A single tag is shown trimmed.
			// With no tags, both labels and the tag icon are hidden.
			if (mark != null && !"".equals(mark.trim())
					&& mark.indexOf(",") != -1) {
				markTextView.setText(mark.substring(0, mark.indexOf(",")));
				markTwo.setText(mark.substring(mark.indexOf(",") + 1).replace(
						",", " "));
			} else if (mark != null && !"".equals(mark.trim())) {
				markTextView.setText(mark.trim());
			} else {
				markTextView.setVisibility(TextView.GONE);
				markTwo.setVisibility(TextView.GONE);
				markIcon.setVisibility(ImageView.GONE);
			}

			// The work runs off the main thread because the image getter below loads every picture
			// synchronously. It starts once handler is set, since it ends by sending to it.
			Thread htmlThread = new Thread(new Runnable() {
				// The message is obtained when the thread object is built, on the main thread, and
				// it is sent once from run().
				Message msg;

				{
					msg = Message.obtain();
				}

				@Override
				public void run() {
					// Called by Html.fromHtml for each img tag. new URL only checks the address
					// form, and a malformed one yields a null drawable. Otherwise the bitmap is
					// loaded synchronously, enlarged by resizeImage and given bounds of its own
					// size.
					Html.ImageGetter imageGetter = new Html.ImageGetter() {
						@Override
						public Drawable getDrawable(String source) {
							Drawable drawable = null;
							URL url;
							try {
								url = new URL(source);
								Bitmap bit = SystemHelper.imageLoader
										.loadImageSync(source);
								if (bit != null) {
									drawable = resizeImage(bit,
											bit.getWidth(), bit.getHeight());
									drawable.setBounds(0, 0,
											drawable.getIntrinsicWidth(),
											drawable.getIntrinsicHeight());
								}

							} catch (MalformedURLException e) {
								e.printStackTrace();
							}
							return drawable;
						}
					};
					// The marker 【p,t】 flags a body that has inline pictures. It is five
					// characters long, so when it is present the five charAt calls below stay in
					// range.
					if (textU.contains("【p,t】")) {
						stringBuffer = new StringBuffer();
						sb = new StringBuffer();
						for (int i = 0; i < relativeUrl.size(); i++) {

							// Each placeholder text from actualUrl is swapped for an img tag on
							// its own line, pointing at the database base address plus the
							// matching relative path.
							textU = textU.replace(actualUrl.get(i),
									"<br/><img src=\""
											+ commonFields
													.getURLDataBase(null)
											+ relativeUrl.get(i) + "\"/><br/>");
						}
						for (int m = 0; m < 5; m++) {
							stringBuffer.append(textU.charAt(m));
						}
						if ("<br/>".equals(String.valueOf(stringBuffer))) {
							textU.replaceFirst(textU, "<br/>");
						}

						// The marker is removed only after the picture swap, just before the HTML
						// is converted.
						CharSequence test = Html.fromHtml(
								textU.replaceAll("【p,t】", ""), imageGetter, null);
						msg.what = 0x0101;
						msg.obj = test;
						handler.sendMessage(msg);
					} else {
						stringBuffer = new StringBuffer();
						// A body without the marker is plain text: lines are joined with <br/>, so
						// "a\nb" becomes "a<br/>b".
						String[] arrays = textU.split("\\n");
						for (int i = 0; i < arrays.length; i++) {
							stringBuffer.append(arrays[i]);
							if (i != arrays.length - 1) {
								stringBuffer.append("<br/>");
							}
						}
						CharSequence test = Html.fromHtml(
								stringBuffer.toString().replaceAll("【p,t】", ""),
								imageGetter, null);
						msg.what = 0x0101;
						msg.obj = test;
						handler.sendMessage(msg);
					}

				}
			});
			// Assigned before htmlThread.start() so that the thread never sends to a null handler.
			// Messages it receives are only passed on to super.
			handler = new Handler() {

				@Override
				public void handleMessage(android.os.Message msg) {
					int what = msg.what;
					super.handleMessage(msg);
				}

			};
			htmlThread.start();

			// 判断数据来源
			if ("".equals(datafrom) || datafrom == null) {
				// The source line is hidden when address is empty.
				datafromView.setVisibility(TextView.GONE);
			} else {
				datafromView.setText(datafrom);
			}
			// A placeholder count. The first comment response replaces it with the real praise
			// count, and the praise tab parses it as an integer to add or subtract one.
			donateView.setText("88");
			initComment();

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The comment and praise tabs are in the activity layout, not the list header, so they are
	 * wired up separately from initView.
	 */
	private void initTab() {
		LinearLayout comment = (LinearLayout) findViewById(R.id.main_tab_myExam);
		LinearLayout praise = (LinearLayout) findViewById(R.id.main_tab_message);
		comment.setOnClickListener(this);
		praise.setOnClickListener(this);
	}

	/**
	 * Posts the current doctor's id to the unread-message count address. The response is not used.
	 */
	private void initNumber() {
		String ip = null;
		RequestParams paramsDoc = new RequestParams();
		ip = commonFields.getURL("URL_SELALLUNREADMESSAGE");
		paramsDoc.put("doctorId", SystemHelper.getDoctorId(this));
		AsyncHttpClient clientDoc = new AsyncHttpClient();
		clientDoc.post(ip, paramsDoc, new HttpResponseHandler(this, null) {

			@Override
			public void success(JSONObject jsonObject) {
			}

			@Override
			public void error(JSONObject jsonObject) {

			}
		});
	}

	/**
	 * 初始化评论
	 */
	private void initComment() {
		// Reset to null first so that showComment waits for this request and not for an earlier
		// one.
		ajaxStr = null;
		RequestParams params = new RequestParams();
		params.put("articleId", articleId);
		params.put("startIndex", startIndex + "");
		params.put("pageSize", pageSize + "");
		AsyncHttpClient client = new AsyncHttpClient();
		// The page is chosen by startIndex and pageSize, both sent as decimal strings.
		client.post(commonFields.getURL("URL_SELCOMMENTSBYART"), params,
				new HttpResponseHandler(this, proDialog) {

					@Override
					public void success(JSONObject jsonObject) {
						try {
							// Only the first page fills the header: the comment count, the praise
							// count, and whether the current doctor has praised or collected the
							// article.
							if (!HasMore) {
								String count = jsonObject
										.getString("commentsCount");
								commentCount.setText("(" + count + "条)");

								JSONArray jsonArr = new JSONArray(jsonObject
										.getString("praise"));
								JSONArray jsonCollect = new JSONArray(jsonObject
										.getString("collect"));
								System.out.println("jsonArr====" + jsonArr);
								System.out.println("jsonCollect===="
										+ jsonCollect);
								donateView.setText(jsonArr.length() + "");// 表头还未挂到列表上，按id找不到

								String doctorId = SystemHelper
										.getDoctorId(ArticleDetialActivity.this);
								// HasPraise becomes true if any praise entry's doctor id equals
								// the current doctor's id.
								for (int i = 0; i < jsonArr.length(); i++) {
									String arrId = ((JSONObject) jsonArr.get(i))
											.getJSONObject("doctor").getString(
													"id");
									if (doctorId.toString().equals(arrId)) {
										HasPraise = true;
										praiseImg.setImageResource(R.drawable.content_set_icon_good_yes);
									}
								}

								// Also checks the collect list from this response, so the love
								// button state agrees with the server's current list.
								for (int j = 0; j < jsonCollect.length(); j++) {
									String collectId = ((JSONObject) jsonCollect
											.get(j)).getJSONObject(
											"collectDoctor").getString("id");
									if (doctorId.toString().equals(collectId)) {
										map.put("collect", "true");
										imgLove.setBackgroundResource(R.drawable.content_set_icon_love_yes);
										textLove.setText("取消");
									}
								}
							}
						} catch (Exception e) {
						} finally {
							// Set last: showComment waits on it, so the header is filled before the list shows it.
							ajaxStr = jsonObject.optString("data", "");
						}
					}

					// A failed request still ends the wait in showComment, with an empty result.
					@Override
					public void error(JSONObject jsonObject) {
						ajaxStr = "";
					}
				});
		// Called right after the request is queued. showComment then waits on ajaxStr.
		showComment();
	}

	/**
	 * 展示评论
	 */
	private void showComment() {
		// 等待评论请求返回
		try {
			// Polls every 500 ms until a success or error callback has set ajaxStr.
			while (ajaxStr == null)
				Thread.sleep(500);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		// Rows and menus are set up only when the response had comment data. An empty result
		// leaves the list as it was.
		if (ajaxStr != null && !"".equals(ajaxStr)) {
			try {

				JSONArray result = new JSONArray(ajaxStr);
				// 循环取得用户评论
				for (int i = 0; i < result.length(); i++) {
					// 根据Map键取值显示评论
					itemMap.put(list.size(), result.get(i).toString());

					// 取医生名称
					String name = ((JSONObject) result.get(i)).getJSONObject(
							"doctor").getString("dtrName");
					// Blank or "null" names become a single space, the same rule initData uses for
					// the author.
					if ("null".equals(name) || "".equals(name.trim())) {
						name = " ";
					}
					// 评论时间
					String time = ((JSONObject) result.get(i))
							.getString("commentsTime");
					// 图片路径
					String headUrl = ((JSONObject) result.get(i))
							.getJSONObject("doctor")
							.getString("dtrHeadProtiait");
					// 评论内容
					String comment = ((JSONObject) result.get(i))
							.getString("commentsContent");
					System.out.println("文章内容-------------------------" + comment);
					// 回复医生名称
					String replydoctorId = "";
					// reply is either the text "null", empty, or a doctor object. A reply row gets
					// "@" plus that doctor's name.
					if (!"null".equals(((JSONObject) result.get(i))
							.getString("reply"))
							&& !"".equals(((JSONObject) result.get(i))
									.getString("reply"))) {
						replydoctorId = "@"
								+ ((JSONObject) result.get(i)).getJSONObject(
										"reply").getString("dtrName");
					}

					HashMap<String, String> map = new HashMap<String, String>();

					map.put(PROTIAIT, headUrl);
					map.put(NAME, name);
					map.put("replydoctorId", replydoctorId);
					map.put(TIME,
							format.format(new Date(Long.parseLong(time))));
					map.put(COMMENT, comment);
					// pId is the comment's own id. The reply action sends it as the parent of the
					// new comment.
					map.put("pId", ((JSONObject) result.get(i)).getString("id"));
					list.add(map);
				}
				// 显示全部加载
				if (list.size() < pageSize) {
					// list holds every page loaded so far, so this only fires when the total is
					// under one page. For example, 10 comments on the first page disables the
					// button.
					showMoreBtn.setClickable(false);
					showMoreBtn.setText("已全部加载");
				}
				// A new adapter over the whole accumulated list is set on each load.
				CommentsAdapter adapter = new CommentsAdapter(
						ArticleDetialActivity.this, list);
				// 更新评论
				listView.setAdapter(adapter);
				String object = (String) SystemHelper.getObject(
						getApplicationContext(), "listviewIsOk", null);
				// Scrolls to SystemConstant.placeNum, then clears it so that a later load starts
				// at the top.
				listView.setSelection(0);
				listView.setSelection(SystemConstant.placeNum);
				SystemConstant.placeNum = 0;

				// 添加评论上下文
				listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

					@Override
					public void onCreateContextMenu(ContextMenu menu, View view,
							ContextMenu.ContextMenuInfo menuInfo) {
						// The cast holds because this listener is attached to the ListView, whose
						// menus carry adapter positions.
						AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
						itemPosition = info.position;
						// 从position=1开始 0是listview header View，最后是footer
						if (itemPosition != 0 && itemPosition <= list.size()) {
							// Items 1, 3 and 5 are handled in onContextItemSelected.
							menu.add(1, 1, 1, "回复");
							menu.add(3, 3, 3, "复制");
							menu.add(5, 5, 5, "截图");
						}
					}

				});
			} catch (JSONException e) {
			}
			// 添加截图上下文
			RelativeLayout commentLayOut = (RelativeLayout) findViewById(R.id.textlayout);
			// A long press on the text layout takes a screenshot without a comment row, in the
			// same way as menu item 5.
			commentLayOut
					.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
						@Override
						public void onCreateContextMenu(ContextMenu arg0,
								View arg1, ContextMenu.ContextMenuInfo arg2) {
							System.out.println("调用截图............");
							if (shotView == null) {
								shotView = (ShotView) findViewById(R.id.shotView);
							} else {
								shotView.setIsRunning(true);
							}
							Bitmap bgBitmap = shotView.getBitmap();
							// The previous screenshot is recycled before the new one replaces it,
							// so only one is held at a time.
							if (bgBitmap != null) {
								bgBitmap.recycle();
							}
							bgBitmap = ScreenShot
									.takeScreenShot(ArticleDetialActivity.this);
							shotView.setBitmap(bgBitmap);
							shotView.setVisibility(View.VISIBLE);
						}
					});
		}
	}

	@Override
	public void onClick(View v) {
		String ip;
		new Intent();

		// 参数
		RequestParams params;
		AsyncHttpClient client;
		// The comment and praise tabs do nothing until initData has set articleId.
		switch (v.getId()) {
		// 返回
		case R.id.button_back:
			finish();
			break;
		// 分享
		case R.id.main_tab_addExam:
			showShare();
			break;
		// 评论文章
		case R.id.main_tab_myExam:
			if (articleId == null) {// 文章还没加载出来
				break;
			}
			// Tells the next comment load to select list position 1, the first comment.
			SystemConstant.placeNum = 1;
			commentIcon
					.setImageResource(R.drawable.content_set_icon_pinlun_click);
			// The comment icon shows its pressed image for 500 ms.
			delayHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					commentIcon
							.setImageResource(R.drawable.content_set_icon_pinlun);

				}
			}, 500);
			SystemHelper.setpath(this.getBaseContext(), null);
			Intent sendIntent = new Intent(ArticleDetialActivity.this,
					SendCommentsActivity.class);
			startActivity(sendIntent);
			// This screen is closed, so coming back from the comment screen goes through a new
			// instance, which loads the article afresh.
			finish();
			break;
		// 点赞
		case R.id.main_tab_message:
			if (articleId == null) {// 文章还没加载出来
				break;
			}
			ip = commonFields.getURL("URL_CHANGEPRAISE");
			client = new AsyncHttpClient();
			params = new RequestParams();

			// The count, label and icon change at once, before the request is sent. The server's
			// answer is ignored. A type of "1" goes with removing a praise, and "0" with adding
			// one.
			if (HasPraise) {

				donateView.setText(Integer.parseInt(donateView.getText()
						.toString().trim())
						- 1 + "");
				good.setText("点赞");
				praiseImg
						.setImageResource(R.drawable.content_set_icon_good);
				params.put("type", "1");
				HasPraise = false;
			} else {
				// Adding a praise also posts an unread-message record and requests the unread
				// count.
				initAttention();
				donateView.setText(Integer.parseInt(donateView.getText()
						.toString().trim())
						+ 1 + "");
				good.setText("取消");
				praiseImg
						.setImageResource(R.drawable.content_set_icon_good_yes);
				params.put("type", "0");
				HasPraise = true;
				initNumber();

			}
			// 参数
			params.put("articleId", articleId + "");
			System.out.println("doctorId"
					+ SystemHelper.getDoctorId(ArticleDetialActivity.this));
			params.put("doctorId",
					SystemHelper.getDoctorId(ArticleDetialActivity.this) + "");
			client.post(ip, params, new HttpResponseHandler(this, null) {
				@Override
				public void success(JSONObject jsonObject) {
				}

				@Override
				public void error(JSONObject jsonObject) {

				}
			});
			break;
		// 查看医生详情
		case R.id.protiait:
			// once becomes "2" while the doctor page is open, and onActivityResult sets it back to
			// "1".
			once = "2";
			try {
				intent = new Intent(ArticleDetialActivity.this,
						DoctorDetialActivity.class);
				intent.putExtra("doctorId", json.getJSONObject("doctor")
						.getString("id"));
				startActivity(intent);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			break;
		case R.id.showMore:
			HasMore = true;
			// Moves to the next page and sets the scroll target four rows before its first
			// comment. For example, startIndex going from 0 to 15 gives placeNum 11.
			startIndex = startIndex + pageSize;
			Integer num = list.size();
			SystemConstant.placeNum = startIndex - 4;
			initComment();
			// Compares the row count before and after initComment to decide whether this page came
			// back short.
			if ((list.size() - num) < pageSize) {
				showMoreBtn.setClickable(false);
				showMoreBtn.setText("已全部加载");
			}
			break;
		// 收藏文章
		case R.id.id_love:
			// Toggles the collect state held in map, with type "1" for removing and "0" for
			// adding, then posts the change. The response is ignored.
			if ("true".equals(map.get("collect"))) {
				map.put("collect", "false");
				imgLove.setBackgroundResource(R.drawable.content_set_icon_love);
				textLove.setText("收藏");
				params = new RequestParams();
				params.put("type", "1");
			} else {
				initAttention();
				map.put("collect", "true");
				imgLove.setBackgroundResource(R.drawable.content_set_icon_love_yes);
				textLove.setText("取消");
				params = new RequestParams();
				params.put("type", "0");
			}
			ip = commonFields.getURL("URL_CHANGECOLLECT");
			client = new AsyncHttpClient();
			// 参数
			params.put("articleId", articleId);
			params.put("doctorId",
					SystemHelper.getDoctorId(ArticleDetialActivity.this) + "");
			client.post(ip, params, new HttpResponseHandler(this, null) {

				@Override
				public void success(JSONObject jsonObject) {
				}

				@Override
				public void error(JSONObject jsonObject) {
				}
			});
			break;

		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only these two requestCode and resultCode pairs are handled. Any other result does
		// nothing here.
		if (requestCode == 1 && resultCode == 2) {
			once = "1";
		}
		if (requestCode == 0 && resultCode == 0) {
			System.out.println(data.getStringExtra("data") + "最终结果");
			LayoutInflater inflater = LayoutInflater.from(this);

			// The "data" extra is written into an EditText from a freshly inflated atwho layout.
			View layout = inflater.inflate(R.layout.atwho, null);
			atText = (EditText) layout.findViewById(R.id.id_send_mark);
			atText.setText(data.getStringExtra("data"));

		}

	}

	// 分享
	// 一键分享相关
	private void showShare() {
		// Shares the title, link, summary and cover set by initData. Before initData has run, they
		// still hold the field defaults.
		ShareSDK.initSDK(this);
		OnekeyShare oks = new OnekeyShare();
		Bitmap enableLogo = BitmapFactory.decodeResource(getResources(),
				R.drawable.back_logo);
		Bitmap disableLogo = BitmapFactory.decodeResource(getResources(),
				R.drawable.back_logo);
		// The custom share entry opens MyAttentionDoctor with this article's id and the current
		// doctor's id.
		View.OnClickListener listener = new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ArticleDetialActivity.this,
						MyAttentionDoctor.class);
				intent.putExtra("articleId", articleId);
				intent.putExtra("id",
						SystemHelper.getDoctorId(ArticleDetialActivity.this));
				startActivity(intent);
			}
		};
		oks.disableSSOWhenAuthorize();
		oks.setSite(getString(R.string.app_name));
		oks.setSiteUrl("http://www.site.example");
		oks.setTitle(titleU);
		oks.setTitleUrl(url);
		oks.setText(summary);
		oks.setImageUrl(coverUrl);
		oks.setUrl(url);

		oks.setCustomerLogo(enableLogo, disableLogo, "示例应用", listener);
		// 启动分享GUI
		oks.show(this);
	}



	@SuppressLint("NewApi")
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Every branch subtracts 1 from itemPosition to step over the header. The menu is only
		// built for a comment row (not the header or the footer), so the index is in the list.
		if (item.getItemId() == 1) {
			SystemHelper.saveString(
					ArticleDetialActivity.this.getBaseContext(),
					SystemConstant.path, "");
			intent = new Intent(this, SendCommentsActivity.class);
			intent.putExtra("articleId", articleId);
			intent.putExtra("reply",
					itemMap.get(itemPosition - 1));
			// The reply screen gets the article id, the raw JSON of the chosen comment and that
			// comment's id as pId. This screen then closes.
			intent.putExtra("pId", list.get(itemPosition - 1).get("pId"));
			System.out.println(list.get(itemPosition - 1));
			startActivity(intent);
			finish();
		} else if (item.getItemId() == 3) {
			ClipboardManager clip = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			try {
				// Copies only commentsContent, parsed back out of the stored raw comment JSON.
				clip.setText((new JSONObject(itemMap.get(itemPosition - 1)))
						.getString("commentsContent"));

				Toast.makeText(this, "已复制到剪切板", Toast.LENGTH_SHORT).show();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (item.getItemId() == 5) {
			// Same steps as the text layout's screenshot menu: find or restart shotView, recycle
			// the old bitmap, capture the screen and show the overlay.
			if (shotView == null) {
				shotView = (ShotView) findViewById(R.id.shotView);
			} else {
				shotView.setIsRunning(true);
			}
			Bitmap bgBitmap = shotView.getBitmap();
			if (bgBitmap != null) {
				bgBitmap.recycle();
			}
			bgBitmap = ScreenShot.takeScreenShot(ArticleDetialActivity.this);
			shotView.setBitmap(bgBitmap);
			shotView.setVisibility(View.VISIBLE);
		}
		return true;
	}

	/** 新增点赞，关注，分享未读消息 */
	private void initAttention() {

		String ip = null;
		RequestParams paramsDoc = new RequestParams();
		// Posts the current doctor's id to the insert-unread address before a praise or collect is
		// added. The response is ignored.
		ip = commonFields.getURL("URL_INSERTUNREAD");
		paramsDoc.put("doctorId", SystemHelper.getDoctorId(this));
		AsyncHttpClient clientDoc = new AsyncHttpClient();
		clientDoc.post(ip, paramsDoc, new HttpResponseHandler(this, null) {

			@Override
			public void success(JSONObject jsonObject) {
			}

			@Override
			public void error(JSONObject jsonObject) {

			}
		});
	}

	/**
	 * Both scale factors are 1.5 times the requested size over the bitmap's size. The image getter
	 * passes the bitmap's own width and height, so a 200×100 bitmap becomes 300×150.
	 */
	public static Drawable resizeImage(Bitmap bitmap, int w, int h) {
		Bitmap BitmapOrg = bitmap;
		int width = BitmapOrg.getWidth();
		int height = BitmapOrg.getHeight();
		int newWidth = w;
		int newHeight = h;
		float scaleWidth = (float) (((float) newWidth * 1.5) / width);
		float scaleHeight = (float) (((float) newHeight * 1.5) / height);
		Matrix matrix = new Matrix();

		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap resizedBitmap = Bitmap.createBitmap(BitmapOrg, 0, 0, width,
				height, matrix, true);
		return new BitmapDrawable(resizedBitmap);
	}

	private static Paint sPaint = new Paint();

	/** 在WebView内打开链接 */
	class webViewClient extends WebViewClient {
		/**
		 * Loads every clicked link in the same WebView and returns true, so no other app is asked
		 * to open it.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}

	}

	/**
	 * Posts the article id and the current doctor's id to the browse-record address each time
	 * initData runs. The response is ignored.
	 */
	public void insertArticleBrowse() {

		final String doctorId = SystemHelper.getDoctorId(this);
		final RequestParams params = new RequestParams();
		params.put("articleId", articleId);
		params.put("doctorId", doctorId);
		AsyncHttpClient client = new AsyncHttpClient();

		client.post(commonFields.getURL("URL_INSERTARTICLEBROWSE"), params,
				new HttpResponseHandler(this, null) {

					@Override
					public void success(JSONObject jsonObject) {

					}

					@Override
					public void error(JSONObject jsonObject) {

					}
				});

	}
}
