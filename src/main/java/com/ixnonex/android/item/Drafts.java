/*
 * Lists articles for the doctor id saved by SystemHelper, requested with issubmit "0", in a list
 * with load-more. onCreate builds the view, and initData queues message -1 and attaches a
 * DraftsAdapter over list. Each message, including each onLoad call with 1, makes handler post a
 * request and then wait for its callbacks to set hasload. On success, the response's data string
 * goes into contentString, and getDataFromIntent appends one map per article to list, removing
 * image paths and the 【p,t】 marker from the text. startIndex moves forward only on load-more.
 */
package com.ixnonex.android.item;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixnonex.android.R;
import com.ixnonex.android.adapter.DraftsAdapter;
import com.ixnonex.android.handler.HttpResponseHandler;
import com.ixnonex.android.libr.autolistview.Auto;
import com.ixnonex.android.util.CommonFields;
import com.ixnonex.android.util.ExitApp;
import com.ixnonex.android.util.SystemHelper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 
 * 草稿箱 数据展示
 */
public class Drafts extends Activity implements Auto.OnLoadListener {
	public final static String ID = "id";
	public final static String PROTIAIT="protiait";
	public final static String NAME="name";
	public final static String SEX="sex";
	public final static String AGE="age";
	public final static String TITLE="title";
	public final static String CONTENT="content";
	public final static String INTRO="intro";
	public final static String DATAFROM="datafrom";
	public final static String TIME = "time";
	public final static String DONATE = "donate";
	public final static String ARTICLEID = "articleId";
	public final static String TEL="tel";


	private ImageView h_line;
	private ImageView arrow;
	private TextView tip;
	private TextView lastUpdate;
	private ProgressBar refreshing;
	private RelativeLayout relative;
	private View header;
	private Auto listView;
	private LayoutInflater inflater;
	private Intent intent;
	private String contentString = "";
	private ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	private DraftsAdapter adapter;
	private SimpleDateFormat format;
	/**
	 * Running count of rows appended, advanced only after a whole response parses.
	 */
	private int num = 0;
	// 起始记录
	private String startIndex="0";
	// 每页记录
	private String pageSize="10";
	/**
	 * Shared with the response callbacks: null while a request is pending, then "success" or
	 * "error" once a callback runs; handler resets it to null before each request.
	 */
	private String hasload = null;
	private CommonFields commonFields;
	
	private HashMap<Integer, String> hashMap = new HashMap<Integer, String>();
	private ArrayList<String> relativeUrlList = new ArrayList<String>();
	private ArrayList<String> actualUrlList = new ArrayList<String>();

	private String content = "";
	private String title = "";
	private String mark = "";

	private StringBuffer sb = new StringBuffer();
	private StringBuffer sdCard = new StringBuffer();
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			hasload = null;
			System.out.println(1);
			System.out.println(msg.what);
			switch (msg.what) {
			case 1:
				System.out.println(2);
				// 加载完毕
				listView.onLoadComplete();
				// Load-more moves the offset one page before the request, so "0" becomes "10";
				// other what values, such as the -1 from initData, request at the current offset.
				startIndex = (Integer.parseInt(startIndex) + Integer.parseInt(pageSize))+"";
				System.out.println("加载更多...");
				break;
			}
			System.out.println(3);
			//向后台发送请求
			String url = commonFields.getURL("URL_SELARTICLE");
			RequestParams params = new RequestParams();
			params.put("startIndex", startIndex);
			System.out.println("index"+startIndex);
			params.put("pageSize", pageSize);
			// The doctor id is read from SystemHelper on each request, and issubmit is always sent
			// as "0".
			params.put("doctorId", SystemHelper.getDoctorId(Drafts.this.getApplicationContext()));
			params.put("issubmit", "0");
			final ProgressDialog proDialog = ProgressDialog.show(Drafts.this, "", "拼命加载中...", true, true);
			final HttpResponseHandler responseHandler = new HttpResponseHandler(Drafts.this,proDialog){
				@Override
				public void success(JSONObject jsonObject){
					try {
						System.out.println(jsonObject);
						// data is stored before hasload is set, so the wait loop sees the new
						// contentString once it reads "success"; a missing data key counts as an
						// error.
						contentString = jsonObject.getString("data");
						hasload="success";
					} catch (JSONException e) {
						e.printStackTrace();
						hasload="error";
					}				
				}

				@Override
				public void error(JSONObject jsonObject){
					hasload="error";
				}
			};
			AsyncHttpClient client = new AsyncHttpClient();
			client.post(url, params, responseHandler);
			
			// 等待请求结果，出错则返回
			while (hasload==null||"error".equals(hasload)) {
				// The loop checks hasload once a second: "error" returns without parsing or
				// notifying, null keeps waiting, and "success" ends the loop.
				try {
					if("error".equals(hasload)){
						return;
					}
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// size is taken before parsing, so a full page of 10 new rows gives 0 and 4 new rows
			// give -6.
			Integer size = list.size();
			getDataFromIntent();
			listView.setResultSize(list.size()-(size+Integer.parseInt(pageSize)));
			adapter.notifyDataSetChanged();
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 ExitApp.getInstance().addActivity(this);// Activity集合
        commonFields = CommonFields.getInstance(Drafts.this);
        commonFields.setFullScreen();
		setContentView(R.layout.drafts);
		// initView must run before initData, because initData attaches the adapter to the listView
		// that initView looks up.
		initView();
		initData();
	}

	public void initView() {
		inflater = LayoutInflater.from(this);
		header = inflater.inflate(R.layout.pull_to_refresh_header, null);

		relative = (RelativeLayout) header.findViewById(R.id.relative);
		h_line = (ImageView) header.findViewById(R.id.h_line);
		arrow = (ImageView) header.findViewById(R.id.arrow);
		tip = (TextView) header.findViewById(R.id.tip);
		lastUpdate = (TextView) header.findViewById(R.id.lastUpdate);
		refreshing = (ProgressBar) header.findViewById(R.id.refreshing);
		listView = (Auto) findViewById(R.id.suggest_list);
		// intent keeps the launching intent, and initData reads its "result" extra.
		intent = getIntent();
		Intent intent = new Intent(this, Drafts.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		listView.setOnLoadListener(this);
		
		//点击item事件 
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// 无操作
			}
		});
	}
	private void initData() {
		// The success callback overwrites this value with the response's data before
		// getDataFromIntent reads contentString.
		contentString = intent.getStringExtra("result");//获取传入数据
		// 初始化数据，拼命加载第一页
		loadData(-1);
		// loadData only queues message -1 on handler, which runs on this thread's looper after
		// onCreate returns, so the adapter is attached before handler first notifies it.
		adapter = new DraftsAdapter(this, list, null);
		listView.setAdapter(adapter);
		listView.setOnLoadListener(this);
	}
	private void getDataFromIntent() {

		format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		// A null or empty contentString adds nothing.
		if (contentString != null
				&& "".equals(contentString) == false) {

			try {
				// A JSONException on any row ends the loop there; rows added before it stay in
				// list, but num is not advanced.
				JSONArray result = new JSONArray(contentString);// 解析
				// 把数据放进map中放进
				for (int i = 0; i < result.length(); i++) {
					sb.setLength(0);
					sdCard.setLength(0);
					content = result.getJSONObject(i).getString("content");
					// 获取文章中图片的url
					 int length = result.getJSONObject(i).getJSONArray("articleMap").length();

					// 文本内容
					String newContent = content;
					// 解析文章中的图片
					 for (int j = 0; j < length; j++) {
					 JSONObject image = (JSONObject)
							 result.getJSONObject(i).getJSONArray("articleMap").get(j);
					 relativeUrlList.add(image.getString("relativeUrl"));
					 actualUrlList.add(image.getString("actualUrl")); 
					 // sb and sdCard are emptied for each row, so a row's "sb" and "sdCard" hold
					 // only its own images' paths, each followed by 和.
					 sb.append(commonFields.getURLDataBase(null) +image.getString("relativeUrl") + "和");
					 sdCard.append(image.getString("actualUrl")+ "和");
							 // Each image's actualUrl is removed wherever it appears, and the
							 // 【p,t】 markers are removed after the loop: "x【p,t】/a.jpg y" with
							 // actualUrl /a.jpg becomes "x y".
							 newContent =  newContent.replace(image.getString("actualUrl"),"");
	
					 }
					// 去掉图片占位符
					newContent = newContent.replace("【p,t】", "");

					// 获得标题
					 title = result.getJSONObject(i).getString("title");
					 System.out.println("文章id"+result.getJSONObject(i).getString("id"));
					// 标签
					mark = result.getJSONObject(i).getString("mark");
					
					
					HashMap<String, String> map = new HashMap<String, String>();
					
					Integer num2 = (num + i);
					map.put(ID, result.getJSONObject(i).getString("id"));
					// releaseTime is read as epoch milliseconds and formatted in the device's
					// default time zone; 0 becomes 1970-01-01 00:00:00 in UTC.
					map.put(TIME, format.format(new Date(Long.parseLong(result.getJSONObject(i).getString("releaseTime")))));
					// 标题
					map.put(TITLE, result.getJSONObject(i).getString("title"));
						// CONTENT holds the stripped text for display, while article_content keeps
						// the original text with its image paths and markers.
						map.put(CONTENT, newContent);
						
						map.put("mark",mark);
						
						
						// 图片相对路径
						map.put("sb", sb.toString());
	
						// 文章原始内容
						map.put("article_content", content);
						// 本地绝对路径
						map.put("sdCard", sdCard.toString());
					
						
					list.add(map);// list中加载内容

				}
				num += result.length();
			} catch (JSONException e) {
			}
		}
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
	 * Its single View parameter matches the signature that android:onClick handlers need; it only
	 * finishes this activity.
	 */
	public void closeDrafts(View view){

		
		finish();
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
		// The request and the parsing both run inside handler's handleMessage, not in this method.
		msg.what = what;
		handler.sendMessage(msg);
	}
	
}
