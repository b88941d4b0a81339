/*
 * Shows a paged list of followed doctors fetched from the server. onCreate builds the views, then
 * initData queues a first message to the handler and attaches MyAttentionAdapter to the list. Each
 * load-more event from the Auto list queues another message. The handler moves startIndex, posts a
 * request and waits until a callback sets hasload. getDataFromIntent then parses contentString
 * into row maps appended to list, and the adapter redraws.
 */
package com.ixnonex.android.function;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnonex.android.R;
import com.ixnonex.android.adapter.MyAttentionAdapter;
import com.ixnonex.android.handler.HttpResponseHandler;
import com.ixnonex.android.libr.autolistview.Auto;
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

public class MyAttentionDoctor extends Activity implements Auto.OnLoadListener {

	/**
	 * Holds the JSON array text of the latest page: first the "result" extra, then each "data"
	 * string returned by the server.
	 */
	private String contentString = "";
	/**
	 * Rows shown by the adapter; each page is appended, never replaced.
	 */
	private ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	private Auto listView;
	private TextView successView;
	private LayoutInflater inflater;
	private MyAttentionAdapter adapter;
	private View header;
	private RelativeLayout relative;
	private ImageView h_line;
	private ImageView arrow;
	private TextView tip;
	private TextView lastUpdate;
	private ProgressBar refreshing;
	private Intent intent;
	/**
	 * Count of rows parsed so far, used to number rows continuously across pages.
	 */
	private int num = 0;

	/**
	 * Paging offset and size are kept as decimal strings, parsed for each arithmetic step and sent
	 * as request parameters.
	 */
	private String startIndex = "0";
	private String pageSize = "10";
	/**
	 * Null while waiting for a reply, then "success" or "error" once a callback has run.
	 */
	private String hasload = null;
	private CommonFields commonFields;
	/**
	 * Maps a row's position within the latest page to its dtrUsername; each page overwrites
	 * entries from index 0.
	 */
	private HashMap<Integer, String> hashMap = new HashMap<Integer, String>();

	
	public static final String NAME = "name"; // 推荐医生
	public static final String SEX = "sex";
	public static final String AGE = "age";
	public static final String INTRO = "intro";
	public static final String PROTIAIT = "protiait"; // 头像
	public static final String CONTENT = "content"; // 文章内容
	public static final String TIME = "time";
	public static final String DATAFROM = "datafrom";
	public static final String DONATE = "donate";
	public static final String ID = "id"; //文章的id
	public static final String ARTICLEID="articleId";//文章的articleId
	public static final String TEL = "tel"; //医生的手机号
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Cleared first so a result left from the previous request does not end the wait below
			// early.
			hasload = null;
			switch (msg.what) {

			case 1:
				listView.onLoadComplete();
				// Moves to the next page, e.g. "0" plus "10" gives "10"; what -1 from initData
				// skips this and keeps the offset.
				startIndex = (Integer.parseInt(startIndex) + Integer
						.parseInt(pageSize)) + "";
				break;
			}
			String url = commonFields.getURL("URL_SELALLFOLLOWDOCTOR");
			RequestParams params = new RequestParams();
			params.put("startIndex", startIndex);// 记录读取的起始位置
			params.put("pageSize", pageSize); // 读取记录条数。用以分页显示文章使用
			params.put("doctorId", SystemHelper.getDoctorId(MyAttentionDoctor.this)+"");
			ProgressDialog proDialog = ProgressDialog.show(MyAttentionDoctor.this, "", "拼命加载中...",
					true, true);
			AsyncHttpClient client = new AsyncHttpClient();
			client.post(url, params, new HttpResponseHandler(MyAttentionDoctor.this,proDialog) {
				
				@Override
				public void success(JSONObject result) {
					try {
						contentString = result.getString("data");
						hasload = "success";
					} catch (JSONException e) {
						e.printStackTrace();
						hasload = "error";
					}

				}

				@Override
				public void error(JSONObject result) {
					hasload = "error";
				}
			});
			
			// wait for the response; on error show a toast and stop, the offset back at the rows shown
			while(hasload == null || "error".equals(hasload)){

				try {
					if("error".equals(hasload)){
						Toast.makeText(
								MyAttentionDoctor.this,
								"MyAttentionActivity Error....",
								Toast.LENGTH_SHORT).show();
						// The next onLoad adds pageSize again, so it asks for the page after the
						// rows shown: 20 rows and pageSize 10 give "10", which becomes "20"; with
						// no rows "-10" becomes "0".
						startIndex = (list.size() - Integer.parseInt(pageSize)) + "";
						return;
					}else{
						Thread.sleep(1000);
					}
					
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
			}
			
			// setResultSize gets the rows added minus pageSize: a full page of 10 gives 0, a page
			// of 4 gives -6.
			int size = list.size();
			getDataFromIntent();
			listView.setResultSize(list.size()-(size + Integer
					.parseInt(pageSize)));
			adapter.notifyDataSetChanged();

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExitApp.getInstance().addActivity(this);
		commonFields = CommonFields.getInstance(this);
		commonFields.setFullScreen();
		setContentView(R.layout.myattention);
		initView();
		initData();
	}

	/**
	 * initView
	 * */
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
		successView = (TextView) findViewById(R.id.success);
		// Keeps the launching Intent; initData reads its "result" extra as the first page.
		intent = getIntent();
		Intent intent2 = new Intent(this, FirstActivity.class);
		 intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		successView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();

			}
		});

	}

	private void initData() {
		contentString = intent.getStringExtra("result");
		// The message is handled only after onCreate returns, so the adapter created below exists
		// when the handler calls notifyDataSetChanged.
		loadData(-1);
		adapter = new MyAttentionAdapter(this, list, null);
		listView.setAdapter(adapter);
		listView.setOnLoadListener(this);

	}

	private void getDataFromIntent() {

		// A null or empty string adds no rows.
		if (contentString != null && "".equals(contentString) == false) {
			try {
				JSONArray arr = new JSONArray(contentString);
				for (int i = 0; i < arr.length(); i++) {
					String name = ((JSONObject) arr.get(i))
							.getString("dtrName");
					// getString returns the text "null" for a JSON null, so that value and blank
					// text are shown as empty.
					if ("null".equals(name) || "".equals(name.trim())) {
						name = "";
					}
					String sex = ((JSONObject) arr.get(i)).getString("dtrSex");
					String age = ((JSONObject) arr.get(i)).getString("dtrAge");
					if ("null".equals(age) || "".equals(age.trim())) {
						age = "";
					}
					String intro = ((JSONObject) arr.get(i))
							.getString("dtrIntro");
					if ("null".equals(intro) || "".equals(intro.trim())) {
						intro = "";
					}
					String headUrl = ((JSONObject) arr.get(i))
							.getString("dtrHeadProtiait");

					String doctorId = ((JSONObject)arr.get(i)).getString("id");
					String tel = ((JSONObject)arr.get(i)).getString("dtrUsername");
					// articleId and id come from the launching Intent, so every row carries the
					// same two values.
					String articleId = this.getIntent().getStringExtra("articleId");
					String id = this.getIntent().getStringExtra("id");
					hashMap.put(i, tel);
					HashMap<String, String> map = new HashMap<String, String>();
					// Running index across pages: on the second page, with num at 10, rows get
					// "10" to "19".
					map.put("num", (num + i) + "");
					map.put(PROTIAIT, headUrl);
					map.put(DONATE, "false");
					map.put(NAME, name);
					map.put(SEX, sex);
					map.put(AGE, age);
					map.put(INTRO, intro);
					map.put(ID, doctorId);
					map.put(ARTICLEID, articleId);
					map.put(ID, id);
					map.put(TEL, tel);
					list.add(map);

				}
				// Reached only when every element parses; a JSONException keeps the rows already
				// added, leaves num unchanged and is otherwise ignored.
				num = num + arr.length();
			} catch (JSONException e) {

			}

		}

	}



	/**
	 * Queues the work instead of running it here; what tells the handler how to update paging
	 * first.
	 */
	private void loadData(final int what) {
		Message msg = handler.obtainMessage();
		msg.what = what;
		handler.sendMessage(msg);

	}

	@Override
	public void onLoad() {
		// What 1 advances startIndex before the next request.
		loadData(1);
	}

}
