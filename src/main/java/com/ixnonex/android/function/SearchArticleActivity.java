/*
 * Shows a searchable, paged list of articles from the server, together with a rotating banner, a
 * flow of hot tags, a recommended-doctor row at the top of the list, unread badges and a strip of
 * up to four author heads for the current search. onCreate binds the head views and starts the
 * unread request, then calls initView, initData and initMessageNumber. initView builds the banner,
 * tag thread, recommendation request, search listeners and markHandler; initData adds the tag and
 * badge handlers, makes an initial parse and sets the list adapter. A search from the button or a
 * tag resets startIndex to "0", empties list and listData, posts to URL_SELARTICLE and parses the
 * reply in getDataFromIntent, which appends rows to list; resultHandler then filters the author
 * names and shows the heads. Pulling at the list end runs GetDataTask, which moves startIndex
 * forward by pageSize and has mHandler post the next page with the stored searchKey and
 * searchBoxString.
 */
package com.ixnonex.android.function;

import android.annotation.SuppressLint;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.ixnonex.android.R;
import com.ixnonex.android.adapter.FirstPageAdapter;
import com.ixnonex.android.handler.HttpResponseHandler;
import com.ixnonex.android.libr.pullrefresh.PullToRefreshBase;
import com.ixnonex.android.libr.pullrefresh.PullToRefreshBase.OnRefreshListener;
import com.ixnonex.android.libr.pullrefresh.PullToRefreshListView;
import com.ixnonex.android.libr.voice.MyReceiver;
import com.ixnonex.android.util.CommonFields;
import com.ixnonex.android.util.ExitApp;
import com.ixnonex.android.util.FlowLayout;
import com.ixnonex.android.util.SystemHelper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is both the item-click listener of the pull-to-refresh list and the click listener
 * of the four bottom navigation buttons; both registrations are made in initView.
 */
@SuppressLint({ "HandlerLeak", "NewApi" })
public class SearchArticleActivity extends ListActivity implements
        AdapterView.OnItemClickListener, OnClickListener {
    // 常量的定义
    public static final String COMMENT = "comment";
    // DONATE and COMMENT hold the same text as the literal keys "donate" and "comment" that
    // getDataFromIntent writes, so a row map can be read with either the constant or the literal.
    public static final String DONATE = "donate";
    public static final String NAME = "name";
    public static final String SEX = "sex";
    public static final String AGE = "age";
    public static final String INTRO = "intro";
    public static final String TITLE = "title";
    public static final String TIME = "time";
    public static final String DATAFROM = "datafrom";
    public static final String CONTENT = "content";
    public static final String ARTICLEID = "articleId";
    public static final String PROTIAIT = "protiait";
    // Each row gets "false" first, and it becomes "true" only when the current doctor's id matches
    // a doctor id in the article's praiseList.
    public static final String HASPARSE = "hasParse";// 判断用户是否点过赞
    


    // 页面定义的属性
    // 标签列表
    private String hot_mark = null;
    // Set in onCreate to URL_SELTOPTEN before initView runs, because initView's tag thread posts
    // to it.
    private String hot_mark_url = null;
    // 定义一个适配器对象
    private FirstPageAdapter adapter = null;
    // 起始位置
    private String startIndex = "0";
    // 每页显示的个数
    private String pageSize = "10";
    /** 文章内容容器 **/
    private ArrayList<HashMap<String, String>> list;
    /** 分页显示容器 **/
    private ArrayList<HashMap<String, String>> showContent = new ArrayList<HashMap<String, String>>();
    // Holds each article's raw JSON text in the order the rows were parsed, so onItemClick can
    // turn a tapped list position into the JSON to save for the detail screen.
    private static ArrayList<String> listData;
    // 下拉刷新后是否显示完所有内容
    private boolean isAll = false;
    // 文章列表的json字符串
    private String contentString = "";
    // Null while a request is in flight, "success" after a search reply is read and "error" when a
    // request fails; GetDataTask stops waiting on "error".
    private String hasSuccess = null;
    private JSONObject json;
    // Created during field initialisation on the main thread, so every Runnable posted to it runs
    // on the main looper after the message being handled (onCreate included) has returned.
    private Handler uiHandler = new Handler();

    // These three point into the view that getDataFromIntent inflates on each main-thread pass,
    // which switches the icon and text when the current doctor has collected an article.
    public ImageView collectImg;
    public RelativeLayout collectLayout;
    public TextView collectView;

    // 点击一篇文章后跳转到的activity
    private static Intent intentActivity;

    // 首页下拉注册的list
    private PullToRefreshListView listContent;

    // 编辑框
    private EditText searchEdit;// 顶部搜索框
    // 底部按钮
    private LinearLayout firstButton;
    private ImageButton addArticleButton;
    private LinearLayout messageButton;
    private LinearLayout myButton;

    private CommonFields commonFields;// 用户临时存储常量类

    // Reused by onClick for whichever navigation screen is opened.
    private Intent intent;

    // Tapping it clears the search box, which also runs the search box's TextWatcher.
    private ImageView iv_deail;
    // 填充标签
    private FlowLayout mFlowLayout;
    // 顶部view
    private LinearLayout ll;
    // 热门标签和搜索按钮
    private TextView hot_mark_list, delete;
    // 正在搜索
    private TextView id_tv;
    // 搜索标签的集合
    private LinearLayout id_gan_mark;
    // 点赞的布局
    private RelativeLayout hot_sing1;
    private RelativeLayout hot_sing2;
    // 显示标签的布局
    private FrameLayout id_frame;
    // 点赞的文字
    private TextView id_tv_content;
    // 点赞的图片
    private ImageView id_gan_img;
    // 展示的一对按钮
    private ImageView imageView2;
    // 发现图标
    private ImageView faxian;
    // 评论条数
    private TextView attention_number;
    // Starts as the sum of the three MyReceiver counts and is overwritten by initMessageNumber's
    // reply when that reply is not "0".
    private TextView news_number;
    // 保存评论条数
    private String commentNumber;
    // 保存赞数
    private String praiseNumber;
    // 保存系统消息条数
    private String systemNumber;
    // /标签相关-----------------------------------------------
    // 最后要返回的标签集合
    private ArrayList<String> markList;
    // 标签
    private JSONArray jsonArray;
    // 列表头部的条数
    private int itemNumber = 1;
    // 标签标记
    private String isTrue;
    // 增加的顶部标签代码
    private ImageView headImg01, headImg02, headImg03, headImg04;
    // The search head has four fixed slots; showSearchHead fills slot n from nameList entry n and
    // leaves the others hidden.
    private TextView name01, name02, name03, name04;
    private LinearLayout headLayout01, headLayout02, headLayout03, headLayout04;
    // 搜索后的头显示
    private LinearLayout searchHead;
    // 滑屏变量
    private ViewFlipper flipper;
    // 要展示的图片
    private int resId[] = {R.drawable.advertisement1,
            R.drawable.advertisement2, R.drawable.advertisement3,
            R.drawable.advertisement4};

    /**
     * 获得一个image
     *
     * @param resId
     * @return
     */
    private ImageView getImageView(int resId) {
        // Each banner page is a plain ImageView whose background, not its image source, is the
        // drawable.
        ImageView image = new ImageView(this);
        image.setBackgroundResource(resId);
        return image;
    }

    /**
     * 屏幕左滑右滑变量
     */
    private float startX;

    /**
     * 滑屏处理
     */
    public boolean onTouchEvent(MotionEvent event) {
        // Swipes on the activity drive the banner by hand; a touch pauses auto-flipping and
        // lifting the finger restarts it.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Only the x position at touch-down is kept; the vertical movement is ignored.
                startX = event.getX();
                // 当手触摸屏幕时，停止滚屏，否则自动滚屏，屏幕上的图片只显示不到2秒就变了
                // 这样的话，还没来得及看，就变了，而且一直没有办法回到原来的位置
                flipper.stopFlipping();
                break;
            case MotionEvent.ACTION_UP :
                // A drag to the right of more than 50 pixels shows the next page, e.g. down at
                // x=100 and up at x=170 gives 70; a move of 50 or less in either direction leaves
                // the page unchanged.
                if (event.getX() - startX > 50) {
                    flipper.setInAnimation(this, R.anim.left_in);
                    flipper.setOutAnimation(this, R.anim.left_out);
                    flipper.showNext();
                }
                // Leftward drag of more than 50 pixels, e.g. down at 300 and up at 200, shows the
                // previous page with the right-side animations.
                if (startX - event.getX() > 50) {
                    flipper.setInAnimation(this, R.anim.right_in);
                    flipper.setOutAnimation(this, R.anim.right_out);
                    flipper.showPrevious();
                }
                // 开启滚屏
                flipper.startFlipping();
                break;
            default :
                break;
        }
        // The event still reaches ListActivity's default handling, and its return value is passed
        // back.
        return super.onTouchEvent(event);
    }
    /**
     * 初始化控件
     */
    @SuppressLint("NewApi")
    public void initView() {
        // Colours the label of this screen's bottom tab with the darkgreen colour list.
        TextView firstText = (TextView) findViewById(R.id.faxiantext);
        firstText.setTextColor(getResources().getColorStateList(R.color.darkgreen));
        // 存放广告的layout
        // 自定义viewflipper效果
        flipper = (ViewFlipper) findViewById(R.id.flipper);
        // 存放广告
        for (int i = 0; i < resId.length; i++) {
            // Pages are added in resId order, so showNext steps through advertisement1 to
            // advertisement4 and then wraps.
            flipper.addView(getImageView(resId[i]));
        }
        // 设置淡入效果
        flipper.setInAnimation(this, R.anim.left_in);
        // 设置淡出效果
        flipper.setOutAnimation(this, R.anim.left_out);
        // 设置间距时间为4s
        flipper.setFlipInterval(4000);
        // 设置自动播放
        flipper.startFlipping();
        // 如果标签大于10条就截取前10条,然后显示
        Thread thread = new Thread(new Runnable() {
            // 自定义一个消息对象
            Message mg = Message.obtain();
            // This thread only issues the tag request; its success callback fills markList and
            // sends mg with what 257 to handler, which builds the tag views on the main thread.
            @Override
            public void run() {
                // The client is local to the thread, and the request runs asynchronously inside
                // the library.
                AsyncHttpClient client = new AsyncHttpClient();
                // 标签列表初始化数据
                client.post(hot_mark_url, new HttpResponseHandler(
                        SearchArticleActivity.this, null) {
                    @Override
                    public void success(JSONObject jsonObject) {
                        // 如果标签大于10条就截取前10条
                        try {
                            // The full data array is kept in the jsonArray field, while only up to
                            // ten entries are copied into markList.
                            jsonArray = jsonObject.getJSONArray("data");
                            // jsonArray的长度小于10
                            if (jsonArray.length() < 10) {
                                // Fewer than ten tags are all kept, e.g. 7 tags give 7 entries;
                                // ten or more keep exactly the first ten, and in either case
                                // mg.obj carries the resulting size.
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    markList.add(String.valueOf(jsonArray
                                            .get(i)));
                                }
                                // 这条流的目的是控制长度
                                mg.what = 257;
                                // 这个收集长度
                                mg.obj = markList.size();
                                // handler is assigned in initData; the thread is started only
                                // after onCreate has returned (see below).
                                handler.sendMessage(mg);
                            } else {
                                // jsonArray的长度大于10
                                for (int i = 0; i < 10; i++) {
                                    markList.add(String.valueOf(jsonArray
                                            .get(i)));
                                }
                                // 这条流的目的是控制长度
                                mg.what = 257;
                                // 这个收集长度
                                mg.obj = markList.size();
                                handler.sendMessage(mg);
                            }
                        } catch (JSONException e) {
                            // A parse failure skips sending mg, so no tag views are built; any
                            // entries already copied stay in markList.
                            e.printStackTrace();
                        }
                    }                    
                    @Override
                    public void error(JSONObject jsonObject) {
                    }
                });
           
            }  
        });
        // Starting the thread through uiHandler delays it until the main looper is free again,
        // which is after onCreate has returned and initData has assigned handler.
        uiHandler.post(new Runnable() { public void run() { thread.start(); } });
        // 今日推荐关注获取医生信息
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams recommendParams = new RequestParams();
        // Appending "" turns the doctor id into a String parameter.
        recommendParams.put("doctorId", SystemHelper.getDoctorId(this) + "");
        // commonFields is already set here because onCreate assigns it before calling initView;
        // the assignment further down in this method repeats the same getInstance call.
        client.post(commonFields.getURL("URL_RECOMMENDTODAY"),
                recommendParams, new HttpResponseHandler(
                        SearchArticleActivity.this, null) {
                    @Override
                    public void success(JSONObject jsonObject) {
                        try {
                            // The data field arrives as text holding a JSON array; every backslash
                            // is stripped from it before it is parsed as a JSONArray.
                            String todayDoc = jsonObject.getString("data");
                            todayDoc = todayDoc.replace("\\", "");
                            JSONArray jsonToday = new JSONArray(todayDoc);
                            // Only the first recommended doctor is used; an empty array makes
                            // getJSONObject throw JSONException, which is caught below, so no
                            // header is shown.
                            JSONObject recommendedDoctor = jsonToday.getJSONObject(0);
                            // 医生名字
                            String docName = recommendedDoctor.getString("dtrName");
                            // 医院名字
                            String docHospital = recommendedDoctor.getString("dtrHospital");
                            // 医生id
                            String docId = recommendedDoctor.getString("id");
                            // 医生头像
                            String docHead = recommendedDoctor.getString("dtrHeadProtiait");
                            // 如果今日推荐关注成功就发送消息
                            recommendMessage.what = 273;
                            recommendMessage.obj = docName + "\n" + docHead + "\n"
                                    + docHospital + "\n" + docId;
                            System.out.println("todayD.obj==" + recommendMessage.obj);
                            // recommendHandler is assigned further down in initView, so the message
                            // is handed over on the main thread, after onCreate has returned.
                            uiHandler.post(new Runnable() { public void run() { recommendHandler.sendMessage(recommendMessage); } });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    @Override
                    public void error(JSONObject jsonObject) {
                    }
                });
         // attention_number is looked up here, after initUnread has already issued its request;
         // its handler reads the field only once the main looper is free again after onCreate.
         attention_number = (TextView) findViewById(R.id.attention_number);
         news_number = (TextView) findViewById(R.id.news_number);
         // 获取评论占位
         if (MyReceiver.commentNumber == null) {
             commentNumber = "0";
         } else {
             commentNumber = MyReceiver.commentNumber;
         }
         // 获取赞的占位
         if (MyReceiver.praiseNumber == null) {
             praiseNumber = "0";
         } else {
             praiseNumber = MyReceiver.praiseNumber;
         }
         // 获取系统消息的占位
         if (MyReceiver.systemNumber == null) {
             systemNumber = "0";
         } else {
             systemNumber = MyReceiver.systemNumber;
         }
         System.out.println(commentNumber + praiseNumber + systemNumber);
         // 如果是0差在gone
         if ("0".equals(commentNumber) && "0".equals(praiseNumber)
                 && "0".equals(systemNumber)) {
             // When all three counts are "0" the badge is emptied and hidden.
             news_number.setBackgroundResource(0);
             news_number.setText("");
             news_number.setVisibility(View.GONE);
         } else {
             news_number.setBackgroundResource(R.drawable.corner_view);
             // Otherwise the badge shows their sum, e.g. "2", "1" and "0" give "3"; each count
             // must parse as an integer or parseInt throws here.
             news_number.setText((Integer.parseInt(commentNumber)
                     + Integer.parseInt(praiseNumber) + Integer
                     .parseInt(systemNumber)) + "");
             news_number.setPaddingRelative(0, 0, 0, 0);
             news_number.setVisibility(View.VISIBLE);
         }
         // 标签和搜索
         iv_deail = (ImageView) findViewById(R.id.iv_deail);
         ll = (LinearLayout) findViewById(R.id.ll);
         // 热门标签
         hot_mark_list = (TextView) findViewById(R.id.hot_mark_list);
         // 正在搜索的提示
         id_tv = (TextView) findViewById(R.id.id_tv);
         // 关键词的父布局
         id_gan_mark = (LinearLayout) findViewById(R.id.id_gan_mark);
         // 点赞的图片
         id_gan_img = (ImageView) findViewById(R.id.id_gan_img);
         // 一对图标按钮
         imageView2 = (ImageView) findViewById(R.id.imageView2);
         // 添加图片1
         hot_sing1 = (RelativeLayout) findViewById(R.id.hot_sing1);
         // 添加图片2
         hot_sing2 = (RelativeLayout) findViewById(R.id.hot_sing2);
         // 点赞布局上的文字
         id_tv_content = (TextView) findViewById(R.id.id_tv_content);
         // 显示的父布局
         id_frame = (FrameLayout) findViewById(R.id.id_frame);
         // 搜索按钮
         delete = (TextView) findViewById(R.id.delete);
         // 流式布局
         id_linear_content = (LinearLayout) findViewById(R.id.id_linear_content);
        // 发现图标
        faxian = (ImageView) findViewById(R.id.faxian);
        // Shows the lit search icon on this screen's bottom tab.
        faxian.setImageResource(R.drawable.footer_icon_search_light);
        // 初始化下面的布局按钮
        firstButton = (LinearLayout) findViewById(R.id.firstpage_btn);
        addArticleButton = (ImageButton) findViewById(R.id.add_btn);
        messageButton = (LinearLayout) findViewById(R.id.message_btn);
        myButton = (LinearLayout) findViewById(R.id.my_btn);
        // 流式布局的listView容器
        mFlowLayout = (FlowLayout) findViewById(R.id.id_flowlayout);
        commonFields = CommonFields.getInstance(this);

        // 初始化下拉刷新的控件
        listContent = (PullToRefreshListView) findViewById(R.id.messageList);
        // 显示今日推荐医生
        recommendHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // 273 is the only what value this handler acts on, matching the value set in the
                // recommendation request's success callback.
                if (msg.what == 273) {
                    // listViwe头部view
                    ListView mListView = listContent.getRefreshableView();
                    // A new header view is inflated for each message, and the maybe_ fields are
                    // pointed at it.
                    View head = LayoutInflater.from(SearchArticleActivity.this).inflate(
                            R.layout.search_article_item, null);
                    maybe_guanzhu = (Button) head
                            .findViewById(R.id.maybe_guanzhu);
                    maybe_protiait = (ImageView) head
                            .findViewById(R.id.maybe_protiait);
                    maybe_name = (TextView) head.findViewById(R.id.maybe_name);
                    maybe_hospital = (TextView) head
                            .findViewById(R.id.maybe_hospital);
                    String docAll = (String) msg.obj;
                    System.out.println("docAll==" + docAll);
                    // 解析docAll
                    String[] docParts = docAll.split("\n");
                    // An id of "0" selects the branch with a fixed message and the logo; the
                    // follow button and hospital line are hidden, and this header is not added to
                    // the list.
                    if("0".equals(docParts[3])||"0"==docParts[3]||Integer.parseInt(docParts[3])==0){
                        // itemNumber is the number of list positions before the first article,
                        // which onItemClick subtracts; it is 1 here because no recommendation
                        // header is added.
                        itemNumber = 1;
                        maybe_name.setText("您已经关注的全部人员信息");
                        maybe_name.setGravity(Gravity.CENTER_HORIZONTAL);
                        maybe_protiait.setImageResource(R.drawable.logo);
                        maybe_hospital.setText("");
                        maybe_guanzhu.setVisibility(View.GONE);
                        maybe_hospital.setVisibility(View.GONE);
                    }else{
                        // With the recommendation header added the first article moves down one
                        // more position, so itemNumber becomes 2.
                        itemNumber = 2;
                        maybe_hospital.setVisibility(View.VISIBLE);
                        maybe_guanzhu.setVisibility(View.VISIBLE);
                        maybe_name.setText(docParts[0]);
                        // 用imageLoader 实现头像的显示
                        SystemHelper.imageLoader.displayImage(commonFields
                                .getURL(null) + docParts[1], maybe_protiait,
                                SystemHelper.getOptios(120), null);
                        maybe_hospital.setText(docParts[2]);
                        System.out.println(commonFields
                                .getURL(null) + docParts[1]);
                        // 将头部视图加入listView
                        mListView.addHeaderView(head);
                        // 点击关注
                        // 今日推荐医生的id
                        todayRecommendId = docParts[3];
                        maybe_guanzhu
                                .setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View arg0) {
                                        AsyncHttpClient todayClient = new AsyncHttpClient();
                                        RequestParams todayParams = new RequestParams();
                                        todayParams.put("followeredId",
                                                todayRecommendId);
                                        todayParams.put("followerId",
                                                SystemHelper.getDoctorId(
                                                        SearchArticleActivity.this)
                                                        + "");
                                        // hasFollower starts false, so the first tap sends type
                                        // "0" and shows the followed label, and the next tap sends
                                        // type "1"; the label is switched before the request, and
                                        // both callbacks leave it as set.
                                        if (hasFollower) {
                                            hasFollower = false;
                                            maybe_guanzhu.setText("+关注");
                                            todayParams.put("type", "1");
                                        } else {
                                            hasFollower = true;
                                            maybe_guanzhu.setText("已关注");
                                            todayParams.put("type", "0");
                                        }
                                        todayClient
                                                .post(commonFields
                                                        .getURL("URL_CHANGEFOLLOWERS"),
                                                        todayParams,
                                                        new HttpResponseHandler(
                                                                SearchArticleActivity.this,
                                                                null) {
                                                            @Override
                                                            public void success(
                                                                    JSONObject jsonObject) {
                                                            }
                                                            @Override
                                                            public void error(
                                                                    JSONObject jsonObject) {
                                                            }
                                                        });
                                    }
                                });
                    }
                }
            }
        };
        // list and listData are created here and reused by every search: searches clear them and
        // each parse appends to them.
        list = new ArrayList<HashMap<String, String>>();
        listData = new ArrayList<String>();
        // Pulling past the end of the list triggers onRefresh, which loads the next page rather
        // than reloading the first.
        listContent.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        listContent.setOnItemClickListener(this);
        listContent.setOnRefreshListener(new OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // The last-updated label shows the current date and time in abbreviated form.
                String label = DateUtils.formatDateTime(
                        getApplicationContext(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME
                                | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // 创建一个异步对象，用于获取数据
                new GetDataTask().execute();
            }
        });
        // One intent serves every row; onItemClick passes the article by saving it through
        // SystemHelper.saveString rather than as an extra.
        intentActivity = new Intent(this, ArticleDetialActivity.class);
        searchEdit = (EditText) findViewById(R.id.search_edit);
        search = (ImageView) findViewById(R.id.search_btn);
        // 给底部按钮注册相应事件
        firstButton.setOnClickListener(this);
        addArticleButton.setOnClickListener(this);
        messageButton.setOnClickListener(this);
        myButton.setOnClickListener(this);
        // 为搜索框添加内容变化事件
        searchEdit.addTextChangedListener(new TextWatcher() {
            // 搜索框禁止输入空格和特殊字符
            String tmp = "";
            // indexOf is used on this string, so it is a set of single characters and not a
            // regular expression; brackets, hyphens and the newline are forbidden like any other
            // listed character, and so is the space.
            String forbiddenChars = "[`~!@#$%^&*()+=|{}':;'\\[\\].<>/?~！@#￥%……& ;"
                    + "*（）——+|{}【】‘；：”“’。、？-[\n]]"; // 定义不允许输入的字符
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                // 将光标移到末尾
                searchEdit.setSelection(s.length());
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
                // Records the text as it was before the change, so afterTextChanged can tell
                // whether anything changed.
                tmp = s.toString();
            }
            @Override
            public void afterTextChanged(Editable s) {
                String str = s.toString();
                // 判断结果是否经过处理，若处理过，将再次无效果调用本方法
                if (!str.equals(tmp)) {
                    StringBuffer sb = new StringBuffer();
                    // 查询每一个字符是否在定义字符串数组中，若存在，则去除，若不存在，则输出
                    for (int i = 0; i < str.length(); i++) {
                        // One toast is shown for each forbidden character removed, so pasting
                        // three of them shows three toasts.
                        if (forbiddenChars.indexOf(str.charAt(i)) < 0) {
                            sb.append(str.charAt(i));
                        } else {
                            // 如果有不合法的就提示
                            Toast.makeText(SearchArticleActivity.this, "输入有误，请重新输入",
                                    500).show();
                        }
                    }
                    tmp = sb.toString();
                    searchEdit.setText(tmp);
                }
            }
        });
        // Returning false lets the EditText go on handling the touch as usual.
        searchEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                event.getAction();
                return false;
            }
        });
        // 叉键的监听
        iv_deail.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                searchEdit.setText("");
            }
        });
        // 搜索的监听
        delete.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // searchMyFollow appends the names of followed doctors to myFollowList
                // asynchronously, and resultHandler removes those names from the search heads.
                searchMyFollow();
                // Hides the banner and all head slots before the new results arrive.
                initSearch();
                // Cleared so the heads show only the authors found by this search.
                nameList.clear();
                nameMap.clear();
                // Kept so searchFollow and the next page later pass the submitted search text
                // rather than what is in the box now.
                searchBoxString = searchEdit.getText().toString();
                // Next pages from mHandler send the text under the "condition" key; a tag search
                // sets "mark" instead.
                searchKey = "condition";
                // Only non-empty text is also recorded as a tag; both branches send the same
                // article query.
                if (!"".equals(searchEdit.getText().toString())
                        && searchEdit.getText().toString() != null) {
                    // 查询该标签是否已存在
                    System.out.println("搜索框不为空！！！！！！");
                    // 初始化一个消息
                    final Message ljsMessage = Message.obtain();
                    AsyncHttpClient c = new AsyncHttpClient();
                    RequestParams p = new RequestParams();
                    p.put("mark", searchEdit.getText().toString());
                    // Checks whether the search text is already a tag. markHandler then either
                    // increments its count or saves it as a new tag. The empty-text branch skips
                    // this.
                    c.post(commonFields.getURL("URL_ISHASMARK"), p,
                            new HttpResponseHandler(
                                    SearchArticleActivity.this, null) {
                                @Override
                                public void success(JSONObject jsonObject) {
                                    try {
                                        isTrue = jsonObject.getString("isTrue");
                                        ljsMessage.what = 21;
                                        ljsMessage.obj = isTrue;
                                        markHandler.sendMessage(ljsMessage);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                @Override
                                public void error(JSONObject jsonObject) {
                                }
                            });
                    // Resetting hasSuccess and showContent returns the shared paging state to "no
                    // reply yet" before the new first page is requested.
                    hasSuccess = null;
                    // 清除原本显示的所有内容
                    showContent = null;
                    list.clear();
                    listData.clear();
                    // Notifying after the clear makes the list show the emptied rows while the
                    // dialog waits.
                    if (adapter != null) adapter.notifyDataSetChanged();
                    // 根据条件进行查询
                    startIndex = "0";
                    // 实例化一个dialog对象
                    proDialog = ProgressDialog.show(SearchArticleActivity.this, "",
                            "拼命加载中请稍等...", true, true);
                    // The dialog cannot be dismissed by the user; it is passed to the response
                    // handler, which receives it with the request.
                    proDialog.setCancelable(false);
                    // 设定参数并调用接口访问服务器
                    RequestParams params = new RequestParams();
                    // The query always starts at 0 and uses the pageSize left by the previous
                    // reply.
                    params.put("startIndex", startIndex);
                    params.put("pageSize", pageSize);
                    params.put("condition", searchEdit.getText().toString());
                    // 创建一个服务器访问类，并行访问
                    AsyncHttpClient client = new AsyncHttpClient();
                    client.post(commonFields.getURL("URL_SELARTICLE"),
                            params, new HttpResponseHandler(
                                    SearchArticleActivity.this, proDialog) {
                                @Override
                                public void success(JSONObject jsonObject) {
                                    try {
                                        System.out.println("搜索框不为空时"
                                                + jsonObject);
                                        hasSuccess = "success";
                                        // 起始位置
                                        startIndex = jsonObject.getString(
                                                "startIndex").toString();
                                        // 每页显示文章个数
                                        pageSize = jsonObject
                                                .getString("pageSize");
                                        // 获取全部的文章内容
                                        contentString = jsonObject
                                                .getString("data");
                                        // 开始读取返回的文章
                                        showContent = getDataFromIntent();
                                        // resultHandler updates the header names and the list on
                                        // the main thread after parsing.
                                        resultHandler.sendEmptyMessage(1);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                @Override
                                public void error(JSONObject jsonObject) {
                                    // Setting "error" lets GetDataTask's wait loop end without a
                                    // page.
                                    hasSuccess = "error";
                                }
                            });
                } else {
                    // The empty-text branch sends the same query with an empty condition and does
                    // not ask the server about tags.
                    System.out.println("搜索框空的！！！！！！！！！！！！！！！");
                    hasSuccess = null;
                    // 清除原本显示的所有内容
                    showContent = null;
                    list.clear();
                    listData.clear();
                    if (adapter != null) adapter.notifyDataSetChanged();
                    // 根据条件进行查询
                    startIndex = "0";
                    // 实例化一个dialog对象
                    proDialog = ProgressDialog.show(SearchArticleActivity.this, "",
                            "拼命加载中请稍等...", true, true);
                    proDialog.setCancelable(false);
                    // 设定参数并调用接口访问服务器
                    RequestParams params = new RequestParams();
                    params.put("startIndex", startIndex);
                    params.put("pageSize", pageSize);
                    params.put("condition", searchEdit.getText().toString());
                    // 创建一个服务器访问类，并行访问
                    AsyncHttpClient client = new AsyncHttpClient();
                    client.post(commonFields.getURL("URL_SELARTICLE"),
                            params, new HttpResponseHandler(
                                    SearchArticleActivity.this, proDialog) {
                                @Override
                                public void success(JSONObject jsonObject) {
                                    try {
                                        hasSuccess = "success";
                                        // 起始位置
                                        startIndex = jsonObject.getString(
                                                "startIndex").toString();
                                        // 每页显示文章个数
                                        pageSize = jsonObject
                                                .getString("pageSize");
                                        // 获取全部的文章内容
                                        contentString = jsonObject
                                                .getString("data");
                                        // 开始读取返回的文章
                                        showContent = getDataFromIntent();
                                        resultHandler.sendEmptyMessage(1);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                @Override
                                public void error(JSONObject jsonObject) {
                                    hasSuccess = "error";
                                }
                            });
                }
            }
        });
        // 根据标签是否存在，增加标签次数或保存新标签
        markHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 21) {
                    isTrue = msg.obj.toString();
                    // Any reply other than "0" is treated as an existing tag and its count is
                    // raised with the "mark" key; "0" saves a new tag under the "marks" key.
                    if (!"0".equals(isTrue) && isTrue != null) {
                        AsyncHttpClient c = new AsyncHttpClient();
                        RequestParams p = new RequestParams();
                        p.put("mark", searchEdit.getText().toString());
                        c.post(commonFields.getURL("URL_UPDATEMARKSCOUNTS"), p,
                                new HttpResponseHandler(
                                        SearchArticleActivity.this, null) {
                                    @Override
                                    public void success(JSONObject jsonObject) {
                                        System.out.println("我增加了一个标签次数");
                                    }
                                    @Override
                                    public void error(JSONObject jsonObject) {
                                    }
                                });
                    } else {
                        AsyncHttpClient c = new AsyncHttpClient();
                        RequestParams p = new RequestParams();
                        p.put("marks", searchEdit.getText().toString());
                        c.post(commonFields.getURL("URL_SAVEMARKS"), p,
                                new HttpResponseHandler(
                                        SearchArticleActivity.this, null) {
                                    @Override
                                    public void success(JSONObject jsonObject) {
                                        System.out.println("我插入了一个标签");
                                    }
                                    @Override
                                    public void error(JSONObject jsonObject) {
                                    }
                                });
                    }
                }
            }
        };
    }

    /**
     * 下拉刷新是访问数据的处理类，与用户的交互涉及到网络访问， 所以调用该异步类单独使用一条线程实现访问操作
     */
    private class GetDataTask extends AsyncTask<Void, Void, ArrayList<HashMap<String, String>>> {
        // 后台处理部分
        @Override
        protected ArrayList<HashMap<String, String>> doInBackground(Void... params) {
            // Cleared so the wait loop below blocks until a fresh page has been parsed or the
            // request has failed.
            showContent = null;
            // Reset together with showContent so a stale "error" from an earlier request cannot
            // end the new wait at once.
            hasSuccess = null;
            // Moves to the next page by adding pageSize, e.g. startIndex "0" and pageSize "10"
            // give "10"; both must be integer strings.
            startIndex = (Integer.parseInt(startIndex) + Integer
                    .parseInt(pageSize)) + "";
            // 拼命加载中，请稍等
            Message message = new Message();
            Bundle b = new Bundle();
            b.putString("msg", "拼命加载中请稍等...");
            message.setData(b);
            // mHandler was created on the main thread, so the dialog and the request are made
            // there while this background thread waits.
            mHandler.sendMessage(message);
            // 每次访问的时候让线程进入休眠
            try {
                // Waits for the next page. This loop ends when the success callback in mHandler
                // assigns showContent, or when the request fails or its reply does not parse. The
                // poll checks once per second.
                while (showContent == null && !"error".equals(hasSuccess)) {
                    Thread.sleep(1000);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Null when the request failed or its reply did not parse; otherwise the list object
            // getDataFromIntent returned.
            return showContent;
        }
        // 后台完成，重写此方法，处理更新部分
        @Override
        protected void onPostExecute(ArrayList<HashMap<String, String>> result) {
            // On null the arithmetic above is undone, e.g. "10" minus "10" gives "0", so the next
            // pull asks for the same page again.
            if (result == null) {
                // The page was not loaded: step back, so the next pull asks for it again.
                startIndex = (Integer.parseInt(startIndex) - Integer
                        .parseInt(pageSize)) + "";
                listContent.onRefreshComplete();
                super.onPostExecute(result);
            } else {
                // 解决刷新的重复记载
                if (adapter == null) {
                    adapter = new FirstPageAdapter(
                            SearchArticleActivity.this, showContent, null, "1");
                }
                adapter.notifyDataSetChanged();
                listContent.onRefreshComplete();
                super.onPostExecute(result);
            }
        }
    }

    // visibility搜索部分的界面元素
    private LinearLayout id_linear_content;
    // 传递过来的文字
    private String removeString;
    // 文章列表和提示动画
    private ProgressDialog proDialog;
    // 热门标签的处理
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The calls below depend on their order: commonFields before any getURL, setContentView
        // before any findViewById, markList and hot_mark_url before initView.
        super.onCreate(savedInstanceState);
        // Registers this activity with ExitApp's shared instance.
        ExitApp.getInstance().addActivity(this);
        // 获取常量类实例
        commonFields = CommonFields.getInstance(this);
        // 设置全屏显示
        commonFields.setFullScreen();
        // Must precede every findViewById below, which all read from this layout.
        setContentView(R.layout.searchpage);
        // 配置通用的ImageLoader
        SystemHelper.imageLoader.init(ImageLoaderConfiguration
                .createDefault(this));
        // 增加的顶部标签代码
        searchHead = (LinearLayout) findViewById(R.id.searchHead);
        headLayout01 = (LinearLayout) findViewById(R.id.headLayout01);
        name01 = (TextView) findViewById(R.id.name01);
        headImg01 = (ImageView) findViewById(R.id.headImg01);
        headLayout02 = (LinearLayout) findViewById(R.id.headLayout02);
        name02 = (TextView) findViewById(R.id.name02);
        headImg02 = (ImageView) findViewById(R.id.headImg02);
        headLayout03 = (LinearLayout) findViewById(R.id.headLayout03);
        name03 = (TextView) findViewById(R.id.name03);
        headImg03 = (ImageView) findViewById(R.id.headImg03);
        headLayout04 = (LinearLayout) findViewById(R.id.headLayout04);
        name04 = (TextView) findViewById(R.id.name04);
        headImg04 = (ImageView) findViewById(R.id.headImg04);
        
        // The unread request starts before initView. Its handler writes to a view that initView
        // looks up, and it runs on the main thread only after onCreate has returned.
        initUnread();
        
        // /标签相关------------------------------------------------
        // 初始化标签集合
        markList = new ArrayList<String>();
        // Read later by initView's tag thread as the URL for the hot tags.
        hot_mark_url = commonFields.getURL("URL_SELTOPTEN");
        // 初始化控件
        initView();
        // 保存当前的Activity
        SystemHelper.activity = this;
        // Must run after initView, because it assigns handler and messageNumberHandler and sets the
        // list adapter on listContent.
        initData();
        // 初始化顶部气泡数字 (after initData, which assigns messageNumberHandler)
        initMessageNumber();
    }

    private void initUnread() {
        // 开启线程获得消息条数
        RequestParams paramsDoc = new RequestParams();
        // The unread count is requested for the doctor id that SystemHelper.getDoctorId returns.
        paramsDoc.put("doctorId", SystemHelper.getDoctorId(this));
        AsyncHttpClient clientDoc = new AsyncHttpClient();
        clientDoc.post(commonFields.getURL("URL_SELALLUNREAD"),
                paramsDoc, new HttpResponseHandler(this, null) {
                    @SuppressLint("NewApi")
                    public void success(JSONObject jsonObject) {
                        try {
                            String data = jsonObject.getString("data");
                            System.out.println("doctorid:"
                                    + SystemHelper.getDoctorId(SearchArticleActivity.this));
                            System.out.println("发现界面消息" + jsonObject);
                            // A reply of "0" sends no message, so the attention badge keeps its
                            // state from the layout.
                            if (!"0".equals(data)) {
                                // 如果有多条消息显示，否则不显示
                                Message msg = new Message();
                                msg.what = 0;
                                msg.obj = data;
                                // Going through uiHandler ensures the handler reached is the one
                                // assigned below, not the placeholder from the field.
                                uiHandler.post(new Runnable() { public void run() { unreadHandler.sendMessage(msg); } });
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }                    
                    @Override
                    public void error(JSONObject jsonObject) {
                    }
                });
        // Replaces the placeholder handler from the field. It is assigned after the post is
        // issued; the response reaches it through uiHandler, after onCreate has returned.
        unreadHandler = new Handler() {
            @SuppressLint("NewApi")
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // what 0 is the only value sent by initUnread; msg.obj holds the unread count text
                // from the reply.
                if (msg.what == 0) {
                    // msg.obj表示发现界面的消息
                    attention_number
                            .setBackgroundResource(R.drawable.corner_view);
                    attention_number.setText((CharSequence) msg.obj);
                    attention_number.setPaddingRelative(0, 0, 0, 0);
                    attention_number.setVisibility(View.VISIBLE);
                }
            }
        };
    }

    // Assigns the handlers that the tag thread and initMessageNumber send to, then makes a first
    // parse and sets the list adapter.
    private void initData() {
        // 显示消息条数
        messageNumberHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 111) {
                    news_number.setBackgroundResource(R.drawable.corner_view);
                    news_number.setText(((CharSequence) msg.obj));
                    news_number.setPaddingRelative(0, 0, 0, 0);
                    news_number.setVisibility(View.VISIBLE);
                }
            }
        };
        // 得到标签/流式布局
        handler = new Handler() {
            public void handleMessage(android.os.Message msg) {
                if (msg.what == 257) {
                    // 得到流式布局的实例
                    LayoutInflater mInflater = LayoutInflater.from(SearchArticleActivity.this);
                    for (int i = 0; i < markList.size(); i++) {
                        final TextView tv = (TextView) mInflater.inflate(
                                R.layout.tv, mFlowLayout, false);
                        tv.setText(markList.get(i));
                        // 添加子view
                        mFlowLayout.addView(tv);
                        // A tag tap runs the same reset as the search button but skips
                        // searchMyFollow, so myFollowList keeps whatever names earlier searches
                        // added.
                        tv.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                // Same reset as a new search: clear rows and heads, go back to
                                // the first page, then reload.
                                initSearch();
                                nameList.clear();
                                nameMap.clear();
                                hasSuccess = null;
                                // 清除原本显示的所有内容
                                showContent = null;
                                list.clear();
                                listData.clear();
                                if (adapter != null) adapter.notifyDataSetChanged();
                                // 根据条件进行查询
                                startIndex = "0";
                                // 实例化一个dialog对象
                                proDialog = ProgressDialog.show(SearchArticleActivity.this, "",
                                        "拼命加载中请稍等...", true, true);
                                // 设定参数并调用接口访问服务器
                                RequestParams params = new RequestParams();
                                params.put("startIndex", startIndex);
                                params.put("pageSize", pageSize);
                                // A tag query sends the box text followed by the tag text under
                                // the "mark" key, e.g. an empty box and tag "abc" give "abc"; next
                                // pages reuse both values.
                                searchKey = "mark";
                                searchBoxString = searchEdit.getText().toString()
                                        + tv.getText().toString();
                                params.put(searchKey, searchBoxString);
                                // 创建一个服务器访问类，并行访问
                                AsyncHttpClient client = new AsyncHttpClient();
                                client.post(commonFields.getURL("URL_SELARTICLE"),
                                        params, new HttpResponseHandler(
                                                SearchArticleActivity.this, proDialog) {
                                            @Override
                                            public void success(
                                                    JSONObject jsonObject) {
                                                try {
                                                    hasSuccess = "success";
                                                    // 起始位置
                                                    startIndex = jsonObject
                                                            .getString("startIndex")
                                                            .toString();
                                                    // 每页显示文章个数
                                                    pageSize = jsonObject
                                                            .getString("pageSize");
                                                    // 获取全部的文章内容
                                                    contentString = jsonObject
                                                            .getString("data");
                                                    // 开始读取返回的文章
                                                    showContent = getDataFromIntent();
                                                    resultHandler.sendEmptyMessage(1);
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            @Override
                                            public void error(
                                                    JSONObject jsonObject) {
                                                hasSuccess = "error";
                                            }
                                        });
                            }
                        });
                        
                    }
                }
                // Called after the tag views are built, whatever the what value is.
                super.handleMessage(msg);
            };
        };
        
        // 获得服务器返回更多的文章内容
        getDataFromIntent();
        // adapter has not been assigned yet here; resultHandler sets the adapter on the list after
        // the first search reply.
        listContent.setAdapter(adapter);
    }

    // 将服务器返回的文章内容解析到列表中
    private ArrayList<HashMap<String, String>> getDataFromIntent() {
        // Replies arrive on loopj's thread: the rows are added on the main thread, which shows them.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Parsing is done on the main thread; the posted run re-enters this method there,
            // takes the parsing path, and then refreshes the adapter.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getDataFromIntent();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            });
            // The shared list is returned before the rows are added, so callers get the object
            // that will be filled.
            return list;
        }
        LayoutInflater inflater = LayoutInflater.from(this);
        View head = inflater.inflate(R.layout.first_page_item, null);
        collectLayout = (RelativeLayout) head.findViewById(R.id.collect_layout);
        collectImg = (ImageView) head.findViewById(R.id.collect_img);
        collectView = (TextView) head.findViewById(R.id.collect_text);
        // 将services返回的内容转化为文章
        try {
            // Each article's mark separators (ASCII or full-width comma and semicolon) become ",",
            // e.g. "a；b;c" becomes "a,b,c".
            String[] tempArr = {",", "，", ";", "；"};

            JSONArray result = new JSONArray(contentString);
            for (int i = 0; i < result.length(); i++) {
                // The raw JSON is appended before the fields are read, at the same index the
                // article's row map gets in list.
                listData.add(result.get(i).toString());
                // 获取作者姓名
                String name = ((JSONObject) result.get(i)).getJSONObject(
                        "doctor").getString("dtrName");
                // A name that is the text "null" or blank is shown as a single space.
                if ("null".equals(name) || "".equals(name.trim())) {
                    name = " ";
                }
                // 获取作者性别
                String sex = ((JSONObject) result.get(i)).getJSONObject(
                        "doctor").getString("dtrSex");
                // 获取作者年龄
                String age = ((JSONObject) result.get(i)).getJSONObject(
                        "doctor").getString("dtrAge");
                // An age that is "null" or blank becomes an empty string.
                if ("null".equals(age) || "".equals(age.trim())) {
                    age = "";
                }
                // 获取文章的分类
                String mark = ((JSONObject) result.get(i)).getString("mark");
                for (byte m = 0; m < tempArr.length; m++) {
                    mark = mark.replace(tempArr[m], ",");
                }
                // 获取文章的医生id
                String doctorId = ((JSONObject) result.get(i)).getJSONObject(
                        "doctor").getString("id");
                System.out.println(new StringBuilder("doctorId").append(
                        doctorId).toString());
                // 获取文章的ID
                String articleId = ((JSONObject) result.get(i)).getString("id");
                // 获取文章的发布时间
                String time = ((JSONObject) result.get(i))
                        .getString("releaseTime");
                // 获取文章的标题
                String title = ((JSONObject) result.get(i)).getString("title");
                // 获取文章主体内容
                String content = ((JSONObject) result.get(i))
                        .getString("content");
                // 获取文章来源
                String datafrom = ((JSONObject) result.get(i))
                        .getString("dataFrom");
                // 获取头像
                String headUrl = ((JSONObject) result.get(i)).getJSONObject(
                        "doctor").getString("dtrHeadProtiait");
                // 获取收藏
                String collect = ((JSONObject) result.get(i))
                        .getString("collectList");
                // 获取打赏
                String praiseList = ((JSONObject) result.get(i))
                        .getString("praiseList");
                // 获取评论
                String commentsList = ((JSONObject) result.get(i))
                        .getString("commentsList");
                HashMap<String, String> map = new HashMap<String, String>();
                // 根据收藏数组判断是否收藏
                JSONArray collectArray = new JSONArray(collect);
                
                // Defaults to "false" and becomes "true" when any collectDoctor id equals the
                // current doctor's id.
                map.put("collect", "false");
                for (int j = 0; j < collectArray.length(); j++) {
                    String arrId = ((JSONObject) collectArray.get(j))
                            .getJSONObject("collectDoctor").getString("id");
                    if (SystemHelper.getDoctorId(SearchArticleActivity.this).equals(
                            arrId)) {
                        map.put("collect", "true");
                        collectImg
                                .setBackgroundResource(R.drawable.content_set_icon_love_yes);
                        collectView.setText("取消");
                    }
                }
                // 重新返回的articleMap
                String articleMap = ((JSONObject) result.get(i))
                        .getString("articleMap");
                map.put("articleMapping", articleMap);

                // 获取文章头像的地址
                map.put("doctorId", doctorId);
                map.put(PROTIAIT, headUrl);
                // 获取文章的ID
                map.put(ARTICLEID, articleId);
                // 获取作者姓名
                map.put(NAME, name);
                // 获取作者性别
                map.put(SEX, sex);
                // 获取作者年龄
                map.put(AGE, age);
                // 获取文章的分类
                map.put("mark", mark);
                // 获取作者简介的默认值
                map.put(INTRO, "来自" + Build.MODEL);
                // 获取文章的标题
                map.put(TITLE, title);
                // 获取文章的发布时间
                map.put(TIME, SystemHelper.formatDate(time));
                // 获取文章的来源
                map.put(DATAFROM, datafrom);
                // 获取文章的内容数
                map.put(CONTENT, content);

                // 标记用户是否点过赞
                map.put(HASPARSE, "false");
                // A praiseList of "null" or an empty array stores the default label under
                // "donate"; otherwise its length, e.g. 3 likes store "3".
                if (!"null".equals(praiseList)) {
                    // 将赞数设置到列表中
                    JSONArray array = new JSONArray(praiseList);
                    if (array.length() == 0) {
                        map.put("donate", "赞");
                    } else {
                        map.put(DONATE, array.length() + "");
                    }
                    // 判断用户是否对该文章点过赞
                    for (int j = 0; j < array.length(); j++) {
                        // 作者id列表
                        String arrId = ((JSONObject) array.get(j))
                                .getJSONObject("doctor").getString("id");
                        System.out.println("这里判断是否赞过了----"
                                + doctorId
                                + "---"
                                + arrId);
                        // The current doctor's id is compared with the id of each doctor who liked
                        // the article.
                        if (SystemHelper.getDoctorId(getApplicationContext()).equals(
                                arrId)) {
                            map.put(HASPARSE, "true");
                        }
                    }
                } else {
                    // 没有赞时显示默认文字
                    map.put("donate", "赞");
                }
                // 将评论数列表转换为json对象并从中取出评论数，设置到map中
                if (!"null".equals(commentsList) && !"".equals(commentsList.trim())) {
                    JSONArray array = new JSONArray(commentsList);
                    map.put("comment", array.length() + "");
                } else {
                	map.put("comment", "0");
                }
                // 添加到文章列表中
                list.add(map);
                // 添加关键词查询集合
                nameList.add(((JSONObject) result.get(i)).getJSONObject("doctor")
                        .getString("dtrName"));
                Map<String, Object> map2 = new HashMap<String, Object>();
                map2.put("doctorId",
                        ((JSONObject) result.get(i)).getJSONObject("doctor")
                                .getString("id"));
                map2.put("headUrl",
                        ((JSONObject) result.get(i)).getJSONObject("doctor")
                                .getString("dtrHeadProtiait"));
                // nameMap is keyed by name, so a later article by an author with the same name
                // replaces the stored id and head path.
                nameMap.put(((JSONObject) result.get(i)).getJSONObject("doctor")
                        .getString("dtrName"), map2);
            }
        } catch (Exception e) {
            // Any exception ends parsing at that article; rows added before it stay in list.
            e.printStackTrace();
        }
        return list;
    }
    // 点击列表项目的响应
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // 创建跳转到文章的对象
        try {
            // The tapped position minus itemNumber gives the article index, e.g. with the
            // recommendation header itemNumber is 2, so position 2 maps to index 0; a header tap
            // gives an out-of-range index, whose exception is caught below.
            SystemHelper
                    .saveString(this, "currentArticle", listData.get(position - itemNumber));
            startActivity(intentActivity);
        } catch (Exception e) {
            System.out.println("输出异常");
        }
    }

    @Override
    public void onClick(View v) {
        // 进行响应服务器的交互
        RequestParams params = new RequestParams();
        AsyncHttpClient client = new AsyncHttpClient();
        switch (v.getId()) {
            case R.id.firstpage_btn :
                // 跳转至首页
            	intent = new Intent(this, FirstActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(this.intent);
            	finish();
            	overridePendingTransition(0, 0);
                break;
            case R.id.add_btn :
                // 跳转至增加页面
                SystemHelper.setImagePath(this, "");
                // 调用图片选择控件
                intent = new Intent(this, ThirdFragment.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(this.intent);
            	finish();
            	overridePendingTransition(0, 0);
                break;
            case R.id.message_btn :
                // 跳转至消息页面
                intent = new Intent(this, MessageActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);                
				startActivity(this.intent);
            	finish();
            	overridePendingTransition(0, 0);
                break;
            case R.id.my_btn :
                // 跳转至我的页面
                intent = new Intent(this, MyMessageActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                String doctorId = SystemHelper.getDoctorId(this);
                // The profile screen is given the current doctor id as the "doctorId" extra.
                intent.putExtra("doctorId", doctorId);
                startActivity(this.intent);
    			finish();
             overridePendingTransition(0, 0);
                break;
            case R.id.back_view :
                // 返回并设置结果
                Intent data = new Intent();
                // Finishes with result code 2 and the extra "data" set to "1".
                data.putExtra("data","1");
                setResult(2,data);
                finish();
                overridePendingTransition(0, 0);
                break;
        }
    }

    // 跳转主页面要用的消息通知
    private Handler messageNumberHandler;

    // 初始化关注消息条数状态
    private void initMessageNumber() {
        // 开启线程获得消息条数
        RequestParams paramsDoc = new RequestParams();
        paramsDoc.put("doctorId", SystemHelper.getDoctorId(this));
        AsyncHttpClient clientDoc = new AsyncHttpClient();
        clientDoc.post(
                commonFields.getURL("URL_SELALLUNREADMESSAGE"),
                paramsDoc, new HttpResponseHandler(this, null) {
                    @SuppressLint("NewApi")
                    public void success(JSONObject jsonObject) {
                        try {
                            System.out.println("doctorId" + SystemHelper.getDoctorId(SearchArticleActivity.this));
                            System.out.println("jsonObject222:" + jsonObject);
                            String data = jsonObject.getString("data");
                            // A reply of "0" leaves the news badge as initView set it; otherwise
                            // the server count replaces the sum from MyReceiver.
                            if (!"0".equals(data)) {
                                // 如果有多条消息显示，否则不显示
                                Message msg = new Message();
                                msg.what = 111;
                                msg.obj = data;
                                // messageNumberHandler is already set because initData runs before
                                // initMessageNumber in onCreate.
                                messageNumberHandler.sendMessage(msg);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }             
                    @Override
                    public void error(JSONObject jsonObject) {
                    }
                });
    }

    // 监听搜图是否有的消息通知
    private Handler markHandler;
    // 搜索按钮
    private ImageView search;
    // 今日推荐医生信息的处理
    private Handler recommendHandler;
    // 医院名称
    private TextView maybe_hospital;
    // 关注
    private Button maybe_guanzhu;
    // 头像
    private ImageView maybe_protiait;
    // 名字
    private TextView maybe_name;
    // 今日推荐医生信息的消息
    private Message recommendMessage = Message.obtain();
    // 今日推荐医生的Id
    private String todayRecommendId;
    // The placeholder is replaced in initUnread; the unread callback reaches the replacement
    // because it goes through uiHandler.
    private Handler unreadHandler = new Handler();
    // 初始化
    public void initSearch() {
        System.out.println("初始化搜索---------------");
        // The banner and the heads are set to GONE here; only showSearchHead sets the heads
        // visible again, and no code in this class shows the banner again.
        flipper.setVisibility(View.GONE);
        searchHead.setVisibility(View.GONE);
        headLayout01.setVisibility(View.GONE);
        headLayout02.setVisibility(View.GONE);
        headLayout03.setVisibility(View.GONE);
        headLayout04.setVisibility(View.GONE);
    }

    // 方法：删除集合中重复的元素
    public static List<String> removeDuplicate(List list) {
        // Keeps the first copy of each value and removes later ones; scanning j from the end means
        // a removal never shifts an index still to be checked, e.g. [a, b, a, c, b] becomes [a, b,
        // c]; the given list is changed and returned.
        for (int i = 0; i < list.size() - 1; i++) {
            for (int j = list.size() - 1; j > i; j--) {
                if (list.get(j).equals(list.get(i))) {
                    list.remove(j);
                }
            }
        }
        return list;
    }
    // 正在搜索集合
    private List<String> nameList = new ArrayList<String>();
    // 正在搜索集合的头像和id
    private Map<String, Map<String, Object>> nameMap = new HashMap<String, Map<String, Object>>();
    // 根据namelist返回搜索结果
    public void showSearchHead() {
        // 根据namelist中的名字从nameMap取出头像，显示在顶部
        if (nameList.size() > 0) {
            // The head strip is shown whenever nameList is non-empty, even if none of its entries
            // passes the slot checks.
            searchHead.setVisibility(View.VISIBLE);
            // A slot is filled only when the list is long enough and its name is neither null,
            // empty nor the text "null"; the head path comes from nameMap under that name.
            if (nameList.get(0) != null && !"".equals(nameList.get(0))&&!"null".equals(nameList.get(0))) {
                headLayout01.setVisibility(View.VISIBLE);
                System.out.println("当namelist的长度大于0时" + nameList.get(0)
                        + nameMap.get(nameList.get(0)).get("headUrl"));
                name01.setText(nameList.get(0));
                // 显示头像
                commonFields = CommonFields
                        .getInstance(getApplicationContext());
                SystemHelper.imageLoader.displayImage(commonFields.getURL(null)
                        + nameMap.get(nameList.get(0)).get("headUrl"),
                        headImg01, SystemHelper.getOptios(120), null);
            }
            if (nameList.size() > 1&&nameList.get(1) != null && !"".equals(nameList.get(1))&&!"null".equals(nameList.get(1))) {
                headLayout02.setVisibility(View.VISIBLE);
                System.out.println("当namelist的长度大于0时" + nameList.get(1)
                        + nameMap.get(nameList.get(1)).get("headUrl"));
                name02.setText(nameList.get(1));
                // 显示头像
                commonFields = CommonFields
                        .getInstance(getApplicationContext());
                SystemHelper.imageLoader.displayImage(commonFields.getURL(null)
                        + nameMap.get(nameList.get(1)).get("headUrl"),
                        headImg02, SystemHelper.getOptios(120), null);
            }
            if (nameList.size() > 2&&nameList.get(2) != null && !"".equals(nameList.get(2))&&!"null".equals(nameList.get(2))) {
                headLayout03.setVisibility(View.VISIBLE);
                System.out.println("当namelist的长度大于0时" + nameList.get(2)
                        + nameMap.get(nameList.get(2)).get("headUrl"));
                name03.setText(nameList.get(2));
                // 显示头像
                commonFields = CommonFields
                        .getInstance(getApplicationContext());
                SystemHelper.imageLoader.displayImage(commonFields.getURL(null)
                        + nameMap.get(nameList.get(2)).get("headUrl"),
                        headImg03, SystemHelper.getOptios(120), null);
            }
            if (nameList.size() > 3&&nameList.get(3) != null && !"".equals(nameList.get(3))&&!"null".equals(nameList.get(3))) {
                headLayout04.setVisibility(View.VISIBLE);
                System.out.println("当namelist的长度大于0时" + nameList.get(3)
                        + nameMap.get(nameList.get(3)).get("headUrl"));
                name04.setText(nameList.get(3));
                // 显示头像
                commonFields = CommonFields
                        .getInstance(getApplicationContext());
                SystemHelper.imageLoader.displayImage(commonFields.getURL(null)
                        + nameMap.get(nameList.get(3)).get("headUrl"),
                        headImg04, SystemHelper.getOptios(120), null);
            }
        }
    }
    // 搜索关注说明--------------标志位
    private boolean hasFollower = false;

    // 根据doctorid，和头像跳转到对应的医生主页自己还有别人的主页
    public void searchFollow(View view) {
        // Opens the follow search with the last submitted search, not the current box text.
        System.out.println("点击头像!!!!!!!!!!" + searchBoxString);
        // Passes the text and key of the last submitted search, so the follow screen repeats that
        // query whatever the box shows now.
        Intent intent = new Intent(this, SearchFollowActivity.class);
        intent.putExtra("searchText", searchBoxString);
        intent.putExtra("searchKey", searchKey);
        startActivity(intent);
    }

    // Field-initialised on the main thread; each search success callback sends it message 1 after
    // its parse has been posted, so it sees the filled nameList.
    Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Repeated author names from the page are removed, with the first occurrence kept.
            nameList = SearchArticleActivity.removeDuplicate(nameList);
            System.out.println("namelist长度" + nameList.size());
            System.out.println("namemap长度" + nameMap.size());
            // 删除已关注的人
            for (int i = 0; i < myFollowList.size(); i++) {
                    System.out.println("删除重复"
                            + myFollowList.get(i));
                    int index =nameList.indexOf(myFollowList.get(i));
                    nameList.remove(myFollowList.get(i));
                    nameMap.remove(myFollowList.get(i));
            }
            // Removes one entry that is the literal text "null", which showSearchHead would skip
            // anyway.
            nameList.remove("null");
            // 删除自己
            for (int i = 0; i < nameList.size(); i++) {
                // Compares each remaining author's stored doctorId with the current doctor's id,
                // both trimmed, to drop the user's own head.
                if (nameMap.get(nameList.get(i)).get("doctorId").toString().trim().equals(SystemHelper.getDoctorId(SearchArticleActivity.this).toString().trim())) {
                    nameList.remove(i);
                }
            }
            showSearchHead();
            System.out.println("数量iiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiii"
                    + nameList.size());
            // showContent is the shared list returned by getDataFromIntent, so the adapter made
            // once keeps showing list after later searches clear and refill it.
            if (adapter == null) {
                adapter = new FirstPageAdapter(SearchArticleActivity.this,
                        showContent, null, "1");
            }
            // The adapter is set on the list on every result, which is the first time it is set
            // after initData.
            listContent.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            // Ends any running refresh animation, since a new search can finish while the list is
            // refreshing.
            listContent.onRefreshComplete();
            System.out.println("点击搜索--------------");
        }
    };

    // 下拉刷新时加载下一页文章
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Shows a dialog with the text GetDataTask placed in the message's bundle, and passes
            // it to the response handler.
            proDialog = ProgressDialog.show(SearchArticleActivity.this, "",
                    (String) msg.getData().get("msg"), true, true);
            // 设定参数并调用接口访问服务器
            RequestParams params = new RequestParams();
            params.put("startIndex", startIndex);
            params.put("pageSize", pageSize);
            // searchKey and searchBoxString still hold the last submitted search, so the next page
            // continues that query.
            params.put(searchKey, searchBoxString);
            AsyncHttpClient client = new AsyncHttpClient();
            client.post(commonFields.getURL("URL_SELARTICLE"),
                    params, new HttpResponseHandler(
                            SearchArticleActivity.this, proDialog) {
                        @Override
                        public void success(JSONObject jsonObject) {
                            try {
                                // 起始位置
                                startIndex = jsonObject.getString("startIndex");
                                // 每页显示文章个数
                                pageSize = jsonObject.getString("pageSize");
                                // 获取全部的文章内容
                                contentString = jsonObject.getString("data");
                                // 开始读取返回的文章
                                showContent = getDataFromIntent();
                            } catch (JSONException e) {
                                // A reply that does not parse is treated as a failed request, so
                                // the wait loop ends and onPostExecute steps startIndex back.
                                hasSuccess = "error";
                                e.printStackTrace();
                            }
                        }
                        @Override
                        public void error(JSONObject jsonObject) {
                            hasSuccess = "error";
                        }
                    });
            // The request has only just been issued here, so this refresh shows the rows already
            // in list.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    // 搜索框内容
    private String searchBoxString = "";
    // 所显示的搜索的参数名：关键字为condition，标签为mark
    private String searchKey = "condition";
    // 保存关注医生信息
    private boolean isok = false;
    // Names are appended on each search-button tap and never removed in this class, so names from
    // earlier replies stay in the filter.
    private List<String> myFollowList = new ArrayList<String>();

    public void searchMyFollow() {
        String url = commonFields.getURL("URL_SELALLFOLLOWDOCTOR");
        RequestParams params = new RequestParams();
        // These are the article paging values at the moment of the call; the search listener
        // resets startIndex to "0" only after calling this.
        params.put("startIndex", startIndex);
        params.put("pageSize", pageSize);
        params.put("doctorId", SystemHelper.getDoctorId(this) + "");
        // A separate local dialog is passed to the handler of this request.
        ProgressDialog proDialog = ProgressDialog.show(this, "", "拼命加载中...",
                true, true);
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(url, params, new HttpResponseHandler(this, proDialog) {
            @Override
            public void success(JSONObject jsonObject) {
                try {
                    String data = jsonObject.getString("data");
                    // The data text is handed on unparsed; searchMyfollowData parses it and fills
                    // myFollowList.
                    searchMyfollowData(data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void error(JSONObject jsonObject) {
            }
        });
    }

    // 填充我关注的人数据
    public void searchMyfollowData(String data) {
        try {
            // data must be JSON array text whose objects carry "id" and "dtrName"; a parse failure
            // is caught below and leaves isok unchanged.
            JSONArray jsonArray = new JSONArray(data);
            System.out.println("我关注的人数" + jsonArray);
            for (int i = 0; i < jsonArray.length(); i++) {
                // Names are appended, and resultHandler matches followed doctors by name.
                myFollowList.add(jsonArray.getJSONObject(i).getString("dtrName"));
                System.out.println("我关注的人的id"
                        + jsonArray.getJSONObject(i).getString("id"));
                System.out.println("我关注的人的name"
                        + jsonArray.getJSONObject(i).getString("dtrName"));
            }
            // Set to true once every followed doctor's name has been appended.
            isok = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
