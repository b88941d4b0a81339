/*
 * Shows a paged list of recommended doctors and lets the current doctor follow them. onCreate
 * calls loadData, which wakes the first handler; that handler posts a paged request, and myHandler
 * parses the reply into row maps and binds them to the list. Row taps and the select-all control
 * only flip each row's DONATE flag in memory. saveData posts one follow request per flagged row,
 * then starts a search or a "change" (next page) request when searchString or changeString is "1".
 * All handlers are built on the activity's thread, so their messages run one after another on it.
 */
package com.ixnonex.android.function;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnonex.android.R;
import com.ixnonex.android.adapter.RecommendAttentionAdapter;
import com.ixnonex.android.handler.HttpResponseHandler;
import com.ixnonex.android.libr.autolistview.AutoListView;
import com.ixnonex.android.util.CommonFields;
import com.ixnonex.android.util.ExitApp;
import com.ixnonex.android.util.SystemConstant;
import com.ixnonex.android.util.SystemHelper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 关注医生界面
public class RecommendAttentionActivity extends Activity {
	public static final String PROTIAIT = "protiait";
	public static final String NAME = "name";
	public static final String SEX = "sex";
	public static final String AGE = "age";
	public static final String CONTENT = "content";
	public static final String INTRO = "intro";
	public static final String DATAFROM = "datafrom";
	public static final String DONATE = "donate";
	public static final String TIME = "time";

	/**
	 * Raw JSON array text from the last paged reply, parsed by getDataFromIntent.
	 */
	private String contentString = "";// 数据

	/**
	 * Rows bound to the adapter in myHandler; only changeHandler and initSerachMessage clear it,
	 * so repeated parses append.
	 */
	private ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	private AutoListView listView;
	private CommonFields commonFields;
	private RecommendAttentionAdapter adapter;
	/**
	 * Running ordinal written into each row's "num" entry; it keeps growing across pages, e.g. a
	 * first page of 10 gives 0..9, and the next page starts at 10.
	 */
	private int num = 0;

	/**
	 * Paging is kept as strings and parsed to int whenever it is compared or advanced.
	 */
	private String startIndex = "0";
	private String pageSize = "10";
	private RelativeLayout successView;
	private Intent intent;
	/**
	 * Set by myHandler when a page comes back shorter than pageSize; changeHandler then wraps back
	 * to the first page.
	 */
	private boolean isEnd = false;
	private String hasload = null;
	/**
	 * Collects every doctor id parsed so far and is never cleared, so it can hold ids from earlier
	 * pages.
	 */
	private List<String> listId = new ArrayList<String>();
	/**
	 * Rows of the current page or search result; item positions and the select-all and save loops
	 * index into it.
	 */
	private ArrayList<HashMap<String, String>> listMaps = new ArrayList<HashMap<String, String>>();
	private EditText search_edit;
	private ImageView search_img;
	/**
	 * Raw JSON array text of the last search reply, parsed by initSerachMessage.
	 */
	private String memoryMap;
	private RelativeLayout selectAll;
	/**
	 * Public and static, so other code can change it; while it equals "selectNone", newly parsed
	 * rows start out as followed.
	 */
	public static String selectAllMessage = "selectAll";
	private TextView selectAllText;
	/**
	 * True after select-all has marked every row as followed; the next tap on selectAll clears
	 * them instead.
	 */
	private boolean SelectTrueOrFalse = false;
	private int clickTime = 0;
    private int listviewCount;
	private RelativeLayout change;
	/**
	 * Set to "1" by the search and change buttons; saveData's finally block reads them to pick the
	 * request that runs after saving.
	 */
	private String searchString="0";
	private String changeString="0";
	/**
	 * Lets myHandler start one automatic change when the bound list is nearly empty; the change
	 * button re-arms it.
	 */
	private boolean isChange = true;
	// 初始化返回数据
	private Handler handler = new Handler() {
		// Loads one page from startIndex; the reply text is stored in contentString and myHandler
		// is signalled, so the list is only rebuilt after a successful reply.
		public void handleMessage(Message msg) {
			hasload = null;
			String ip = commonFields.getURL("URL_SELRECOMMENDATTENTION");
			RequestParams params = new RequestParams();
			params.put("startIndex", startIndex);
			params.put("pageSize", pageSize);
			System.out.println("startIndex" + startIndex + "pageSize" + pageSize);
			params.put("doctorId", SystemHelper.getDoctorId(RecommendAttentionActivity.this) + "");
			// The last two arguments make the dialog indeterminate and cancellable;
			// HttpResponseHandler receives it along with the request.
			final ProgressDialog proDialog = ProgressDialog.show(
					RecommendAttentionActivity.this, "", "拼命加载中...", true, true);
			AsyncHttpClient client = new AsyncHttpClient();
			client.post(ip, params, new HttpResponseHandler(
					RecommendAttentionActivity.this, proDialog) {
				@Override
				public void success(JSONObject jsonObject) {
					try {
						contentString = jsonObject.getString("data");
						myHandler.sendEmptyMessage(-1);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void error(JSONObject jsonObject) {
					Toast.makeText(RecommendAttentionActivity.this,
							"RecommendAttentionActivity Error....", Toast.LENGTH_SHORT)
							.show();
				}
			});
		}
	};
	/**
	 * Runs after each paged reply: parses it, works out whether this was the last page, and
	 * rebinds a fresh adapter on list.
	 */
	Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			getDataFromIntent();

			Integer size = list.size();
			// With pageSize "10", a reply of 7 rows marks the end and resets startIndex, so the
			// next change starts again from the first page.
			if (size < Integer.parseInt(pageSize)) {
				isEnd = true;
				//开始index，置为0
				startIndex = "0";
			} else {
				isEnd = false;
			}
			listView = (AutoListView) findViewById(R.id.suggest_list);
			adapter = new RecommendAttentionAdapter(
					RecommendAttentionActivity.this, list, null);
			listView.setAdapter(adapter);
			System.out.println("listsize()" + list.size());
			System.out.println("pagesize" + pageSize + "startIndex" + startIndex);
			System.out.println("listviewcount"+listviewCount);
			System.out.println("listview******************"+listView.getCount());
			// A count of two or less means almost nothing is shown; isChange limits this to a
			// single automatic change until the change button is pressed again.
			if(listView.getCount()<=2){
				if(isChange==true){
				changeHandler.sendMessage(new Message());
				isChange = false;
				}
			}
			
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Cleared while this screen is open and set to true only on the way out through
		// successView.
		SystemConstant.CANCLEREFRESH=false;
		super.onCreate(savedInstanceState);
		ExitApp.getInstance().addActivity(this);
		commonFields = CommonFields.getInstance(this);
		commonFields.setFullScreen();
		setContentView(R.layout.suggeste_follows);
		selectAllText = (TextView) findViewById(R.id.selectAllTextView);
		
		// initView must run first, because initData leads to myHandler, which uses the views it
		// sets up.
		initView();
		initData();
	}

	/**
	 * Turns the select-all label orange and stops it from taking taps.
	 */
	Handler handler2 = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			selectAllText.setClickable(false);
			selectAllText.setTextColor(Color.rgb(255, 138, 0));
		}
	};

	public void initView() {
		listView = (AutoListView) findViewById(R.id.suggest_list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				parent.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
				System.out.println("第几行" + position);
				TextView btnButton = (TextView) view
						.findViewById(R.id.btnButton);
				RelativeLayout layout = (RelativeLayout)view.findViewById(R.id.donate_btn);
				// The row index is position - 1, so list position 1 maps to listMaps index 0; the
				// tap only changes the row's flag and button look in memory.
				RequestParams params = new RequestParams();
				String ip = commonFields.getURL("URL_CHANGEFOLLOWERS");
				AsyncHttpClient client = new AsyncHttpClient();
				// 如果状态是false，点击之后变成已关注，状态置为true
				if ("false".equals(listMaps.get(position - 1).get(DONATE))) {
					btnButton.setText("已关注");
					btnButton.setTextColor(Color.rgb(255, 138, 0));
					btnButton.setBackgroundResource(R.drawable.user_guanzhu_no_button);
					listMaps.get(position - 1).put(DONATE, "true");
					// Type "0" goes with switching a row to followed and "1" with switching it
					// back, matching what saveData sends.
					params.put("type", "0");
				} else {
					listMaps.get(position - 1).put(DONATE, "false");
					btnButton.setText("+关注");
					btnButton.setTextColor(Color.rgb(0, 179, 0));
					btnButton.setBackgroundResource(R.drawable.user_guanzhu_yes_button);
					params.put("type", "1");
				}
			}
		});
		
		successView = (RelativeLayout) findViewById(R.id.success);
		// CLEAR_TOP removes any activities above an existing FirstActivity, so leaving returns to
		// it and does not add a second copy.
		intent = new Intent(this, FirstActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		successView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears the stored "isRegister" value and sends the follow requests before moving
				// to FirstActivity and closing this screen.
				SystemHelper.saveString(RecommendAttentionActivity.this, "isRegister", "");
				SystemConstant.CANCLEREFRESH=true;
				saveData();
				startActivity(intent);
				overridePendingTransition(0, 0);
				finish();
			}
		});
		change = (RelativeLayout) findViewById(R.id.change);
		change.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag makes saveData run changeHandler once the pending follows have been
				// posted, so the selections on the current page are sent before the page changes.
				changeString="1";
				isChange = true;
				saveData();
				System.out.println("点击的换一换listvoiw.getcount"+listView.getCount());
			}
		});

		search_edit = (EditText) findViewById(R.id.search_edit);

		search_img = (ImageView) findViewById(R.id.search_img);
		search_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// As with the change button, the follows are posted first, and the search runs
				// from saveData's finally block.
				searchString = "1";
				saveData();
			}
		});

		selectAll = (RelativeLayout) findViewById(R.id.selectAll);
		selectAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both branches call AllSelected; the state it toggles is SelectTrueOrFalse, not
				// the argument.
				if (SelectTrueOrFalse == false) {
					AllSelected("0");
				} else if (SelectTrueOrFalse == true) {
					AllSelected("1");
				}
			}
		});
	}

	// 初始化数据
	private void initData() {
		loadData(-1);
	}

	// 获取json数据，初始化listview数据
	@SuppressWarnings("null")
	private void getDataFromIntent() {
		// A null or empty reply leaves listMaps and list as they were.
		if (contentString != null) {
			if (!"".equals(contentString)) {
				try {
					listMaps.clear();
					JSONArray result = new JSONArray(contentString);
					for (int i = 0; i < result.length(); i++) {

						JSONObject jsonObject = (JSONObject) result.get(i);
						String name = jsonObject.getString("dtrName");
						// The literal text "null" or a blank value becomes "" for name, age and
						// intro; sex and the portrait URL are stored as received.
						if ("null".equals(name) || "".equals(name.trim())) {
							name = "";
						}
						String sex = jsonObject.getString("dtrSex");
						String age = jsonObject.getString("dtrAge");
						if ("null".equals(age) || "".equals(age.trim())) {
							age = "";
						}
						String intro = jsonObject.getString("dtrIntro");
						if ("null".equals(intro) || "".equals(intro.trim())) {
							intro = "";
						}
						String headUrl = jsonObject
								.getString("dtrHeadProtiait");
						String doctorId = jsonObject.getString("id");
						HashMap<String, String> hashMap = new HashMap<String, String>();
						hashMap.put("num", new Integer((num + i)).toString());
						hashMap.put(PROTIAIT, headUrl);

						//如果selectNone，置为已关注
						if ("selectNone".equals(selectAllMessage)) {
							// Otherwise every new row starts out as not followed.
							hashMap.put(DONATE, "true");
						} else {
							hashMap.put(DONATE, "false");
						}
						hashMap.put(NAME, name);
						hashMap.put(SEX, sex);
						hashMap.put(AGE, age);
						hashMap.put(INTRO, intro);
						hashMap.put("id", doctorId);
						// The same String object goes into the row and into listId, which is what
						// the identity checks in AllSelected and saveData compare.
						listId.add(doctorId);
						listMaps.add(hashMap);
						list.add(hashMap);
					}
 					listviewCount = list.size();
					// A JSONException is swallowed, so rows parsed before the bad element stay in
					// both lists and num is not advanced.
					num += result.length();
				} catch (JSONException e) {
				}
			}
		}
	}

	// 加载数据
	private void loadData(int what) {
		// The request runs later, when the handler's message is processed on this thread, not
		// inside this call.
		Message msg = handler.obtainMessage();
		msg.what = what;
		handler.sendMessage(msg);
	}

	// （全选/取消）
	public void AllSelected(String number) {

		// Both branches change only the flags that need to change, then rebind a fresh adapter on
		// listMaps and update the label text.
		if (SelectTrueOrFalse == true) {
			for (int i = 0; i < listId.size(); i++) {
				for (int j = 0; j < listMaps.size(); j++) {
					String listID = listMaps.get(j).get("id");

					// The == check matches a row only against the listId entry added together with
					// it, since both hold the same String object.
					if (listID == listId.get(i)
							&& listMaps.get(j).get(DONATE).equals("true")) {
						listMaps.get(j).put(DONATE, "false");
					}
				}
			}
			SelectTrueOrFalse = false;
			adapter = new RecommendAttentionAdapter(
					RecommendAttentionActivity.this, listMaps, null);
			listView.setAdapter(adapter);
			selectAllText.setText("全部关注");

		} else {
			for (int i = 0; i < listId.size(); i++) {
				for (int j = 0; j < listMaps.size(); j++) {
					String listID = listMaps.get(j).get("id");

					if (listID == listId.get(i)
							&& !listMaps.get(j).get(DONATE)
									.equals("true")) {
						listMaps.get(j).put(DONATE, "true");
					}
				}
			}
			SelectTrueOrFalse = true;
			adapter = new RecommendAttentionAdapter(
					RecommendAttentionActivity.this, listMaps, null);
			listView.setAdapter(adapter);
			selectAllText.setText("全部取消");
		}
	}

	/**
	 * Replaces the shown rows with search results: both lists are cleared and refilled, with no
	 * null or blank normalisation, unlike getDataFromIntent.
	 */
	public void initSerachMessage(String memoryMap) {

		System.out.println("dddddddddddddddd" + memoryMap);
		if (memoryMap != null) {
			if (!"".equals(memoryMap)) {
				try {
					listMaps.clear();
					list.clear();
					JSONArray result = new JSONArray(memoryMap);
					for (int i = 0; i < result.length(); i++) {

						System.out.println(result.get(i));
						JSONObject jsonObject = (JSONObject) result.get(i);
						String name = jsonObject.getString("dtrName");
						System.out.println(name);
						String sex = jsonObject.getString("dtrSex");
						System.out.println(sex);
						String age = jsonObject.getString("dtrAge");
						System.out.println(age);
						String intro = jsonObject.getString("dtrIntro");
						System.out.println(intro);
						String headUrl = jsonObject
								.getString("dtrHeadProtiait");
						String doctorId = jsonObject.getString("id");

						HashMap<String, String> hashMap = new HashMap<String, String>();
						hashMap.put("num", new Integer((num + i)).toString());
						hashMap.put(PROTIAIT, headUrl);

						if ("selectNone".equals(selectAllMessage)) {
							hashMap.put(DONATE, "true");
						} else {
							hashMap.put(DONATE, "false");
						}
						hashMap.put(NAME, name);
						hashMap.put(SEX, sex);
						hashMap.put(AGE, age);
						hashMap.put(INTRO, intro);
						hashMap.put("id", doctorId);
						listId.add(doctorId);
						listMaps.add(hashMap);
						list.add(hashMap);

					}
					System.out.println("查询----");
					// The existing adapter is reused when one exists; one is created here only if
					// no page has been bound yet.
					if (adapter == null) {
						adapter = new RecommendAttentionAdapter(
								RecommendAttentionActivity.this, listMaps, null);
					}
					adapter.notifyDataSetChanged();
					listView.setAdapter(adapter);

				} catch (JSONException e) {
				}
			}
		}

	}
	Handler selectHandler = new Handler() {
		public void handleMessage(Message msg) {
			initSerachMessage(memoryMap);
		}
	};

	Handler searchHandler = new Handler() {
		// Searches from index 0 with the text in search_edit; the reply is stored in memoryMap and
		// passed through selectHandler to initSerachMessage.
		public void handleMessage(Message msg) {
			searchString = "0";
			String searchMessage = search_edit.getText().toString();
			System.out.println("要查询的信息" + searchMessage);
			String ip = commonFields.getURL("URL_SELRECOMMENDATTEN");
			RequestParams params = new RequestParams();
			params.put("condition", searchMessage);
			params.put("startIndex", "0");
			params.put("pageSize", pageSize);
			params.put("doctorId", SystemHelper.getDoctorId(RecommendAttentionActivity.this) + "");
			AsyncHttpClient client = new AsyncHttpClient();
			final ProgressDialog proDialog = ProgressDialog.show(
					RecommendAttentionActivity.this, "", "正在搜索....", true, true);
			client.post(ip, params, new HttpResponseHandler(
					RecommendAttentionActivity.this, proDialog) {
				@Override
				public void success(JSONObject jsonObject) {

					try {
						memoryMap = jsonObject.getString("data");
						Message message = new Message();
						selectHandler.sendMessage(message);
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
	Handler changeHandler = new Handler() {
		// Resets select-all, empties list, and queues the next page request.
		public void handleMessage(Message msg) {
			changeString ="0";
			selectAllText.setText("全部关注");
			SelectTrueOrFalse = false;
			list.clear();
			adapter = new RecommendAttentionAdapter(
					RecommendAttentionActivity.this, list, null);
			// loadData only queues a message, so the startIndex change below still takes effect
			// before the request is built; e.g. "0" plus "10" requests index 10, or index 0 after
			// a short page.
			loadData(-1);
			if(isEnd){
				startIndex="0";
			}else{
				startIndex = Integer.parseInt(startIndex)
				+ Integer.parseInt(pageSize)+"";
				System.out.println("换一换"+startIndex);
			}
			listView.setAdapter(adapter);
			
		}
	};

	public void saveData() {
		try {
			// For each row still flagged as followed, sets its flag back to false and posts one
			// follow request with its own progress dialog.
			for (int i = 0; i < listId.size(); i++) {
				for (int j = 0; j < listMaps.size(); j++) {
					String listID = listMaps.get(j).get("id");

					if (listID == listId.get(i)
							&& listMaps.get(j).get(DONATE).equals("true")) {
						// Clearing the flag before posting means a repeated id in listId cannot
						// match the row again, so each row is posted at most once per call.
						listMaps.get(j).put(DONATE, "false");
						System.out.println(j + "++++11111:::::::::" + listId.get(j));
						String ip = commonFields.getURL("URL_CHANGEFOLLOWERS");

						RequestParams params = new RequestParams();

						// followeredId is the doctor being followed, and followerId is the current
						// doctor from SystemHelper.
						params.put("followeredId", listId.get(i));
						params.put("followerId", SystemHelper.getDoctorId(RecommendAttentionActivity.this)
								+ "");
						params.put("type", "0");
						AsyncHttpClient client = new AsyncHttpClient();

						final ProgressDialog proDialog = ProgressDialog
								.show(RecommendAttentionActivity.this, "", "拼命加载中....", true, true);
						
						client.post(ip, params,
								new HttpResponseHandler(
										RecommendAttentionActivity.this, proDialog) {
									@Override
									public void success(JSONObject jsonObject) {
										try {
											contentString = jsonObject
													.getString("result");
											System.out.println(jsonObject);
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}

									@Override
									public void error(JSONObject jsonObject) {
									}
								});
					}
				}
			}

		} catch (Exception e) {
		} finally {
			// Runs even if the loop throws, and any exception is swallowed, so a pending search or
			// change is still sent.
			if("1".equals(searchString)){
				searchHandler.sendMessage(new Message());
			}
			if("1".equals(changeString)){
				changeHandler.sendMessage(new Message());
			}
		}
	}

	/**
	 * Returns true for every key without calling super, so the back key does not close this
	 * screen; it is left through successView.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return true;
	}
}
