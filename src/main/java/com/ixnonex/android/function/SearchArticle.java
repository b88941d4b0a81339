/*
 * Runs a search screen for articles: a background thread fetches hot tags, and a message to the
 * handler turns them into tappable tags in the flow layout. A search-button press sends the box
 * text as "condition", and a tag tap sends "mark". Either one resets paging and posts to the
 * article URL, then polls the shared flags showContent and hasSuccess until the reply is parsed or
 * fails. getDataFromIntent turns each reply's JSON array into row maps, appends them to list (the
 * adapter's data) and appends the raw JSON to listData. Pulling up at the list end runs
 * GetDataTask, which advances startIndex and has mHandler request the next page with the saved key
 * and value. Bottom buttons replace this screen with other activities.
 */
package com.ixnonex.android.function;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnonex.android.R;
import com.ixnonex.android.adapter.FirstPageAdapter;
import com.ixnonex.android.handler.HttpResponseHandler;
import com.ixnonex.android.libr.pullrefresh.PullToRefreshBase;
import com.ixnonex.android.libr.pullrefresh.PullToRefreshListView;
import com.ixnonex.android.util.CommonFields;
import com.ixnonex.android.util.FlowLayout;
import com.ixnonex.android.util.SystemHelper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchArticle extends ListActivity implements AdapterView.OnItemClickListener,
		View.OnClickListener {
	/**
	 * Keys under which getDataFromIntent stores each article's fields in a row map.
	 */
	public static final String PROTIAIT = "protiait";
	public static final String ARTICLEID = "articleId";
	public static final String NAME = "name";
	public static final String SEX = "sex";
	public static final String AGE = "age";
	public static final String COMMENT = "comment";
	public static final String DONATE = "donate";
	public static final String INTRO = "intro";
	public static final String TITLE = "title";
	public static final String TIME = "time";
	public static final String DATAFROM = "datafrom";
	public static final String CONTENT = "content";
	public static final String HASPARSE = "hasParse";
	private FlowLayout mFlowLayout;
	/**
	 * Built in initData; receives the what == 257 message that carries the fetched hot tags.
	 */
	private Handler handler;

	/**
	 * Set by getDataFromIntent to views inside a first_page_item layout it inflates on each call.
	 */
	public ImageView collectImg;
	public RelativeLayout collectLayout;
	public TextView collectView;

	/**
	 * Row maps shown by the adapter; a new search clears it, and each page appends to it.
	 */
	private ArrayList<HashMap<String, String>> list;
	/**
	 * Raw JSON text of each article, in the same order as list; onItemClick reads it by list
	 * position.
	 */
	private static ArrayList<String> listData;
	/**
	 * Hot tag strings, appended by the thread started in initView.
	 */
	private ArrayList<String> markList;
	private static Intent intentActivity;
	private PullToRefreshListView listContent;
	private FirstPageAdapter adapter=null;
	private FrameLayout id_frame;
	private JSONArray jsonArray;
	private String hot_mark,hot_mark_url;
	private LinearLayout id_linear_content;
		
	//底部导航按钮
	private LinearLayout firstButton,messageButton,myButton;	
	private ImageButton addArticleButton;
	private Intent intent;
	private JSONObject json;
	private CommonFields commonFields;
	private EditText searchEdit;
	// 分页显示默认属性
	private String pageSize = "10";
	private String startIndex = "0";
	/**
	 * Null while a request is pending; set to list once a reply is parsed, which ends the waiting
	 * loops.
	 */
	private ArrayList<HashMap<String, String>> showContent = new ArrayList<HashMap<String, String>>();
	private TextView delete;
	private boolean isAll = false;
	//网络请求结果
	private String contentString = "";
	private ProgressDialog proDialog;
	/**
	 * Holds null while pending, "success" once a reply arrives, or "error" on failure or a JSON
	 * error; the waiting loops stop on "error".
	 */
	private String hasSuccess = null; //查询状态
	// 最近一次查询的参数名（condition或mark）和值，翻页时沿用
	private String searchKey = "condition";
	private String searchBoxString = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		commonFields = CommonFields.getInstance(this);
		commonFields.setFullScreen();
		setContentView(R.layout.searchpage);
		markList=new ArrayList<String>();
		hot_mark_url=commonFields.getURL("URL_SELHOTMARK");
		initView();
		initData();
	}
	public void initView(){	
		Thread thread = new Thread(new Runnable() {
			// Obtained once when the Runnable is created and sent at most once, after the tag
			// reply is handled.
			Message mg=Message.obtain();
			public void run() {			
				AsyncHttpClient httpClient=new AsyncHttpClient();
		        httpClient.post(hot_mark_url, new HttpResponseHandler(SearchArticle.this,null) {	
						@Override
						public void success(JSONObject response) {
							try {
								// Each array entry is appended as a string; the message carries
								// what 257 and the tag count.
								jsonArray=response.getJSONArray("data");
								for(int i=0;i<jsonArray.length();i++){
									markList.add(String.valueOf(jsonArray.get(i)));
								}
								mg.what=257;
								mg.obj=markList.size();
								handler.sendMessage(mg);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						@Override
						public void error(JSONObject response) {						
						}
					});
			}
		});
		// Started once onCreate has returned, so initData has built the handler the reply uses.
		uiHandler.post(new Runnable() { public void run() { thread.start(); } });
		id_frame=(FrameLayout)findViewById(R.id.id_frame);
		delete=(TextView) findViewById(R.id.delete);
		id_linear_content=(LinearLayout)findViewById(R.id.id_linear_content);
		faxian=(ImageView)findViewById(R.id.faxian);
		faxian.setImageResource(R.drawable.footer_icon_search_light);
		firstButton  = (LinearLayout)findViewById(R.id.firstpage_btn);
		addArticleButton = (ImageButton)findViewById(R.id.add_btn);
		messageButton = (LinearLayout)findViewById(R.id.message_btn);
		myButton = (LinearLayout)findViewById(R.id.my_btn);	
		// 找到TAG LAYOUT
		mFlowLayout = (FlowLayout) findViewById(R.id.id_flowlayout);	

		commonFields = CommonFields.getInstance(this);
		listContent = (PullToRefreshListView) findViewById(R.id.messageList);		
		// The header is not selectable and shifts item positions; onItemClick subtracts 2 to reach
		// the matching listData entry.
		ListView mListView = listContent.getRefreshableView();
		View head = LayoutInflater.from(this).inflate(
				R.layout.search_item, null);
		mListView.addHeaderView(head, null, false);
		list = new ArrayList<HashMap<String, String>>();
		listData = new ArrayList<String>();
		//上拉刷新
		listContent.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		intentActivity = new Intent(this, ArticleDetialActivity.class);
		//搜索输入框
		searchEdit=(EditText)findViewById(R.id.search_edit);
		//查询
		search=(ImageView)findViewById(R.id.search_btn);		
		firstButton.setOnClickListener(this);
		addArticleButton.setOnClickListener(this);
		messageButton.setOnClickListener(this);
		myButton.setOnClickListener(this);	
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				delete.setVisibility(View.GONE);
				search.setImageResource(R.drawable.top_icon_search);
				searchEdit.setText("");
			}
		});
		// Returns false so the EditText still handles the touch itself; the touch only darkens the
		// frame and shows the clear button.
		searchEdit.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction()==MotionEvent.ACTION_DOWN) {
					id_frame.setBackgroundResource(R.drawable.content_notice_dark_bg);
					delete.setVisibility(View.VISIBLE);
				}
				return false;
			}
		});
		adapter = new FirstPageAdapter(SearchArticle.this,list,null,"1");
		search.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view){
				// The icon shows its pressed image for one second, then uiHandler restores it.
				search.setImageResource(R.drawable.top_icon_search_click);
				uiHandler.postDelayed(new Runnable() {
					public void run() {
						search.setImageResource(R.drawable.top_icon_search);
					}
				}, 1000);
				// Clearing list and listData together keeps their indexes aligned; startIndex "0"
				// asks for the first page.
				hasSuccess=null;
				showContent=null;
				list.clear();
				listData.clear();
				startIndex = "0";
				// The cancelable dialog is handed to the response handler along with the request.
				proDialog = ProgressDialog.show(SearchArticle.this, "", "查询基本信息列表....", true, true);		
				RequestParams params = new RequestParams();
				params.put("startIndex", startIndex);
				params.put("pageSize", pageSize);
				// The free text goes out as "condition". Tag taps send "mark" instead. Both are kept
				// for the next pages.
				searchKey = "condition";
				searchBoxString = searchEdit.getText().toString();
				params.put(searchKey,searchBoxString);
				AsyncHttpClient client = new AsyncHttpClient();
				client.post(commonFields.getURL("URL_SELARTICLE"), params,
						new HttpResponseHandler(SearchArticle.this,proDialog) {
							@Override
							public void success(JSONObject response) {
								try {
									hasSuccess="success";
									// The server's startIndex and pageSize replace the local ones;
									// getDataFromIntent appends the rows and returns list, so
									// showContent becomes non-null.
									startIndex = response.getString("startIndex");
									pageSize = response.getString("pageSize");
									contentString=response.getString("data");							
									showContent = getDataFromIntent();
								} catch (JSONException e) {
									hasSuccess="error";
									e.printStackTrace();
								}
							}
							@Override
							public void error(JSONObject response) {
								hasSuccess="error";
							}
						});
				// Checks once a second until the reply sets showContent or hasSuccess becomes
				// "error"; on error it shows a toast and leaves the loop.
				while(showContent == null){
					if("error".equals(hasSuccess)){
						Toast.makeText(SearchArticle.this,"Error无记录....", Toast.LENGTH_SHORT).show();
						break;
					}else{
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				listContent.setAdapter(adapter);
				adapter.notifyDataSetChanged(); // 改变界面
				listContent.onRefreshComplete(); // 执行刷新
			}	
		});
		listContent.setOnItemClickListener(this);
	}
	private ImageView faxian,search;
	/**
	 * Handles GetDataTask's message: shows a dialog with the bundle's "msg" text and requests the
	 * page at the already advanced startIndex, using the same searchKey and searchBoxString as the
	 * last search.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			proDialog = ProgressDialog.show(SearchArticle.this, "", (String)msg.getData().get("msg"), true, true);		
			RequestParams params = new RequestParams();
			params.put("startIndex", startIndex);
			params.put("pageSize", pageSize);
			params.put(searchKey,searchBoxString);
			AsyncHttpClient client = new AsyncHttpClient();
			client.post(commonFields.getURL("URL_SELARTICLE"), params,
					new HttpResponseHandler(SearchArticle.this,proDialog) {
						@Override
						public void success(JSONObject response) {
							try {
								startIndex = response.getString("startIndex");
								pageSize = response.getString("pageSize");
								contentString=response.getString("data");	
								showContent = getDataFromIntent();				
							} catch (JSONException e) {
								hasSuccess="error";
								e.printStackTrace();
							}
						}
						@Override
						public void error(JSONObject response) {
							hasSuccess="error";
						}
					});
			// Runs right after the request is posted, before its reply; rows added later are
			// refreshed by getDataFromIntent or GetDataTask.
			if(adapter != null){
				adapter.notifyDataSetChanged();
			}
	};};
	/**
	 * Created during field initialization on the main thread, so its posted runnables run there.
	 */
	private Handler uiHandler=new Handler();
	private void initData() {
		handler =new Handler(){
			public void handleMessage(Message msg){

				// One TextView per tag is inflated with the flow layout as parent for its layout
				// params, without attaching it, then added by addView.
				if(msg.what==257){
					LayoutInflater mInflater = LayoutInflater.from(SearchArticle.this);
					for (int i = 0; i < markList.size(); i++) {
						final TextView tv = (TextView)mInflater.inflate(R.layout.tv,
								mFlowLayout, false);
						tv.setText(markList.get(i));
						mFlowLayout.addView(tv);
						tv.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View arg0) { 
								hasSuccess=null;
								showContent=null;
								list.clear();
								listData.clear();
								startIndex = "0";
								proDialog = ProgressDialog.show(SearchArticle.this, "", "查询基本信息列表....", true, true);		
								RequestParams params = new RequestParams();
								params.put("startIndex", startIndex);
								params.put("pageSize", pageSize);
								// Sends the box text followed by the tag text as "mark"; for
								// example, a box holding "ab" and tag "cd" sends "abcd".
								searchKey = "mark";
								searchBoxString = searchEdit.getText().toString()+tv.getText().toString();
								params.put(searchKey,searchBoxString);
								AsyncHttpClient client = new AsyncHttpClient();
								client.post(commonFields.getURL("URL_SELARTICLE"), params,
										new HttpResponseHandler(SearchArticle.this,proDialog) {
											@Override
											public void success(JSONObject response) {
												try {
													hasSuccess="success";
													startIndex = response.getString("startIndex");
													pageSize = response.getString("pageSize");
													contentString=response.getString("data");							
													showContent = getDataFromIntent();
												} catch (JSONException e) {
													hasSuccess="error";
													e.printStackTrace();
												}
											}
											@Override
											public void error(JSONObject response) {
												hasSuccess="error";
											}
										});
								while(showContent == null){
									if("error".equals(hasSuccess)){
										Toast.makeText(SearchArticle.this,"Error无记录....", Toast.LENGTH_SHORT).show();
										break;
									}else{
										try {
											Thread.sleep(1000);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}
								}
								// A new adapter over the same list replaces the one built in
								// initView.
								adapter = new FirstPageAdapter(SearchArticle.this,list,null,"1");
								listContent.setAdapter(adapter);
								adapter.notifyDataSetChanged(); // 改变界面
								listContent.onRefreshComplete(); // 执行刷新
							}
						});
					}
				}
				super.handleMessage(msg);
			}
		};		
		// 上拉刷新数据
		listContent.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// The time of this pull becomes the loading layout's last-updated label.
				String label = DateUtils.formatDateTime(getApplicationContext(),
						System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				// 设置更新本地记录值
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				new GetDataTask().execute();
			}
		});
		// Parses whatever contentString holds; getDataFromIntent catches any parse failure itself.
		getDataFromIntent();
		listContent.setAdapter(adapter);
	}
	
	/**
	 * Loads the next page. In the background it advances startIndex by pageSize (for example "0"
	 * plus "10" gives "10"), asks mHandler on the main thread to send the request, and then waits.
	 */
	private class GetDataTask extends
			AsyncTask<Void, Void, ArrayList<HashMap<String, String>>> {
		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(Void... params) {
			showContent=null;
			hasSuccess=null;
			startIndex = "" + (Integer.parseInt(startIndex) + Integer.parseInt(pageSize));
			Message message = new Message();  
	        Bundle b = new Bundle();
	        b.putString("msg", "查询基本信息列表....");
	        message.setData(b);
			mHandler.sendMessage(message);
			try {
				// Polls once a second until a reply sets showContent or hasSuccess becomes
				// "error"; a null return means the page did not load.
				while(showContent==null && !"error".equals(hasSuccess)){
					Thread.sleep(1000);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return showContent;
		}
		@Override
		protected void onPostExecute(ArrayList<HashMap<String, String>> result) {
			if(result == null){
				// The page was not loaded: step back, so the next pull asks for it again.
				startIndex = "" + (Integer.parseInt(startIndex) - Integer.parseInt(pageSize));
				listContent.onRefreshComplete();
				super.onPostExecute(result);
			}else{
				adapter.notifyDataSetChanged(); // 改变界面
				listContent.onRefreshComplete(); // 执行刷新
				super.onPostExecute(result);
			}
		}
	}

	/**
	 * Parses contentString into one row map per article and appends each to list. When called off
	 * the main thread, it posts itself to the main thread and returns list at once, so callers see
	 * a non-null result before the rows are added.
	 */
	private ArrayList<HashMap<String, String>> getDataFromIntent(){
		// Replies arrive on loopj's thread: the rows are added on the main thread, which shows them.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			runOnUiThread(new Runnable() {
				public void run() {
					getDataFromIntent();
					adapter.notifyDataSetChanged();
				}
			});
			return list;
		}
		LayoutInflater inflater = LayoutInflater.from(this);
		View head = inflater.inflate(R.layout.first_page_item, null);
		collectLayout=(RelativeLayout)head.findViewById(R.id.collect_layout);
		collectImg=(ImageView)head.findViewById(R.id.collect_img);
		collectView=(TextView)head.findViewById(R.id.collect_text);
		try {
			JSONArray result = new JSONArray(contentString);
			for (int i = 0; i < result.length(); i++) {
				// The raw text is appended before any field is read, so an element that throws
				// still gets a listData entry even though list gets no row for it.
				listData.add(result.get(i).toString());
				String name = ((JSONObject) result.get(i)).getJSONObject("doctor").getString("dtrName");
				// org.json returns "null" as text for JSON null, so a null or blank name becomes a
				// single space and a null or blank age becomes empty.
				if("null".equals(name) ||"".equals(name.trim())){
					name = " ";
				}
				String sex = ((JSONObject) result.get(i)).getJSONObject("doctor").getString("dtrSex");
				String age = ((JSONObject) result.get(i)).getJSONObject("doctor").getString("dtrAge");
				if("null".equals(age) ||"".equals(age.trim())){
					age ="";
				}
				// 医生ID
				String doctorId = ((JSONObject) result.get(i)).getJSONObject("doctor").getString("id");
				// 文章ID
				String articleId=((JSONObject) result.get(i)).getString("id");			
				String time = ((JSONObject) result.get(i)).getString("releaseTime");
				String title = ((JSONObject) result.get(i)).getString("title");
				String content = ((JSONObject) result.get(i)).getString("content");
				String datafrom = ((JSONObject) result.get(i)).getString("dataFrom");
				// 头像
				String headUrl = ((JSONObject) result.get(i)).getJSONObject("doctor").getString("dtrHeadProtiait");
				// 收藏列表
				String collect = ((JSONObject) result.get(i)).getString("collectList");
				// 赞列表
				String praiseList = ((JSONObject) result.get(i)).getString("praiseList");
				// 评论列表
				String commentsList = ((JSONObject) result.get(i)).getString("commentsList");
				HashMap<String, String> map = new HashMap<String, String>();
				// 判断是否已加入收藏
				JSONArray collectArr = new JSONArray(collect);
				// Defaults to "false", and becomes "true" if any collectDoctor id matches the
				// current doctor's id.
				map.put("collect", "false");
				for(int j=0;j<collectArr.length();j++){
					String arrId = ((JSONObject) collectArr.get(j)).getJSONObject("collectDoctor").getString("id");
					if(SystemHelper.getDoctorId(this).equals(arrId)){
						map.put("collect", "true");
						collectImg.setBackgroundResource(R.drawable.content_set_icon_love_yes);
						collectView.setText("取消");
					}
				}
				map.put("doctorId", doctorId);
				map.put(PROTIAIT, headUrl);
				map.put(ARTICLEID, articleId);
				map.put(NAME, name);
				map.put(SEX, sex);
				map.put(AGE, age);
				// The intro is the device model prefixed with "来自".
				map.put(INTRO, "来自"+Build.MODEL);
				map.put(TITLE, title);
				map.put(TIME, SystemHelper.formatDate(time));
				map.put(DATAFROM, datafrom);
				map.put(CONTENT, content);	
				map.put("hasParse", "false");
				// DONATE is the praise count, and hasParse becomes "true" if the current doctor
				// appears among the praisers; a null or blank list counts 0.
				if (!"null".equals(praiseList)
						&& !"".equals(praiseList.trim())) {
					JSONArray arr = new JSONArray(((JSONObject) result
							.get(i)).getString("praiseList"));
					map.put(DONATE, arr.length() + "");
					for (int j = 0; j < arr.length(); j++) {
						String arrId = ((JSONObject) arr.get(j))
								.getJSONObject("doctor").getString("id");
						if (SystemHelper.getDoctorId(this).equals(arrId)) {
							map.put("hasParse", "true");
						}
					}
				} else {
					map.put(DONATE, 0 + "");
				}
				// COMMENT is the number of comments, or 0 when the list is null or blank.
				if (!"null".equals(commentsList)
						&& !"".equals(commentsList.trim())) {
					JSONArray arr = new JSONArray(commentsList);
					map.put(COMMENT, arr.length() + "");
				}else{
					map.put(COMMENT, 0 + "");
				}
				list.add(map);
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;		
	}
	/**
	 * Saves the tapped article's raw JSON under "currentArticle" and opens the detail screen; for
	 * example, position 2 reads listData entry 0.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// 将当前文章存入sharedpreferences
		SystemHelper.saveString(SearchArticle.this, "currentArticle",
				listData.get(position - 2));
		startActivity(intentActivity);
	}
	/**
	 * Each bottom button starts its activity with FLAG_ACTIVITY_CLEAR_TOP and finishes this one;
	 * back_view instead returns result code 2 with extra "data" set to "1".
	 */
	@Override
	public void onClick(View v) {	
		RequestParams params = new RequestParams();
		AsyncHttpClient httpClient = new AsyncHttpClient();		
		switch (v.getId()) {
		case R.id.firstpage_btn:
			intent = new Intent(this, FirstActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			break;
		case R.id.add_btn:
			// Clears the stored image path before opening the add screen.
			SystemHelper.setImagePath(this, "");
			intent = new Intent(this, ThirdFragment.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			break;
		case R.id.message_btn:
			intent = new Intent(this, MessageActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			break;
		case R.id.my_btn:
			intent = new Intent(this, MyMessageActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// The current doctor's id goes to the profile screen as the "doctorId" extra.
			String doctorId = SystemHelper.getDoctorId(this);
			intent.putExtra("doctorId", doctorId);
			startActivity(intent);
			finish();
			break;
		case R.id.back_view:
			Intent data = new Intent();
			data.putExtra("data", "1");
			setResult(2, data);		
			finish();
			break;
		}
	}
}
