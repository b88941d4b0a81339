/*
 * Shows a pull-to-refresh, load-more list of articles from the server in a support Fragment.
 * onCreateView takes any paging values from contentString, queues a first message, parses
 * contentString into rows and attaches FirstPageAdapter. Refresh and load events queue further
 * messages. The handler sets startIndex for the message type, posts a request and waits on its own
 * hasSuccess flag. On success it clears the rows for a refresh and lets initData append the page.
 * The row list, raw article list and adapter are static, so all instances share them.
 */
package com.ixnonex.android.function;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TabWidget;
import android.widget.TextView;

import com.ixnonex.android.R;
import com.ixnonex.android.adapter.FirstPageAdapter;
import com.ixnonex.android.handler.HttpResponseHandler;
import com.ixnonex.android.libr.autolistview.AutoListView;
import com.ixnonex.android.slide.SlidingLayout;
import com.ixnonex.android.util.CommonFields;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFragment extends Fragment implements
		AutoListView.OnRefreshListener, AutoListView.OnLoadListener {

	private PagerAdapter mPagerAdapter;
	private AutoListView listView;

	/**
	 * Paging offset and size; onCreateView may overwrite both from contentString.
	 */
	private Integer startIndex = 0;
	private Integer pageSize = 10;

	private static CommonFields commonFields;
	private File cache;
	/**
	 * Static, so every MyFragment instance reads and writes this one row list.
	 */
	private static ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	public static final String NAME = "name"; // 推荐医生
	public static final String SEX = "sex";
	public static final String AGE = "age";
	public static final String INTRO = "intro";
	public static final String PROTIAIT = "protiait"; // 头像
	public static final String TITLE = "title"; // 推荐文章标题
	public static final String CONTENT = "content"; // 文章内容
	public static final String TIME = "time";
	public static final String COMMENT = "comment";
	public static final String DATAFROM = "datafrom";
	public static final String DONATE = "donate";
	/**
	 * Set true by initData once a whole array has parsed.
	 */
	private static Boolean hasLoad = false;
	private static FirstPageAdapter adapter;
	/**
	 * Raw JSON text of each parsed article, passed on when a row is tapped.
	 */
	private static ArrayList<String> listData = new ArrayList<String>();
	private static Intent intent;

	private static Intent intentActivity;
	private String contentString = "";
	private FirstActivity first = new FirstActivity();
	
	/**
	 * Builds a fragment that carries text under the "address" argument.
	 */
	public static MyFragment create(String text) {
		MyFragment f = new MyFragment();

		// Supply our input as an argument.
		Bundle b = new Bundle();
		b.putString("address", text);
		f.setArguments(b);

		return f;
	}

	private SlidingLayout slidingLayout;
	private TabWidget mTabWidget;
	private String[] addresses = { "热点", "推荐", "南京", "明星", "订阅" ,"娱乐","科技",
			"热点", "推荐", "南京", "明星"};
	/**
	 * One slot per entry of addresses, 11 in all.
	 */
	private TextView[] mBtnTabs = new TextView[addresses.length];
	private Button firstButton, secondButton, thirdButton, fourthButton;
	private ProgressDialog proDialog;
	private String hasSuccess = null;

	// 加载文章数据

	private Handler handler = new Handler() {
		// Shadows the fragment field of the same name; only this one is set by the callbacks and
		// read by the wait loop.
		private String hasSuccess = null;

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case 0:
				listView.onRefreshComplete();
				// A refresh restarts from the first page.
				startIndex = 0;
				break;

			case 1:
				listView.onLoadComplete();
				// A load asks for the next page, e.g. 0 + 10 = 10; what -1 from onCreateView keeps
				// the offset.
				startIndex = startIndex + pageSize;
				break;
			}

			AsyncHttpClient client = new AsyncHttpClient();
			String url = commonFields.getURL("URL_SELARTICLE");
			RequestParams params = new RequestParams();
			params.put("startIndex", "" + String.valueOf(startIndex));// 记录读取的起始位置
			params.put("pageSize", "" + String.valueOf(pageSize)); // 读取记录条数。用以分页显示文章使用

			// Reset so the result of the previous request does not end the wait early.
			hasSuccess = null;
			client.post(url, params, new HttpResponseHandler(new FirstActivity(),null) {

				@Override
				public void success(JSONObject result) {
					try {
						contentString = result.getString("data");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					hasSuccess = "true";
				}

				@Override
				public void error(JSONObject result) {
					hasSuccess = "false";
				}
			});

			// Polls every 500 ms until success or error has run; on error list is left unchanged,
			// though a load has already advanced startIndex.
			while (hasSuccess == null) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if ("true".equals(hasSuccess)) {
				// A refresh replaces the rows with the first page.
				if (msg.what == 0) {
					list.clear();
					listData.clear();
				}
				// setResultSize gets the rows added minus pageSize: a refresh returning 10 rows
				// gives 0, and a load returning 3 gives -7.
				int size = list.size();
				initData();
				listView.setResultSize(list.size()-(size + pageSize));
				adapter.notifyDataSetChanged();

			}

		}

	};

	// 初始化数据
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		commonFields = CommonFields.getInstance(getActivity());
		View v = inflater.inflate(R.layout.common_listview, null);// Fragment主界面
		listView = (AutoListView) v.findViewById(R.id.listView);
		try {
			// Only a JSON object with startIndex, pageSize and article sets paging and replaces
			// contentString with the article array; anything else, including the initial empty
			// string, is logged, and the defaults 0 and 10 stay.
			JSONObject json = new JSONObject(contentString);
			startIndex = Integer.parseInt(json.getString("startIndex"));
			pageSize = Integer.parseInt(json.getString("pageSize"));
			contentString = json.getString("article");
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Queued, so the request runs after this method returns, when the adapter below already
		// exists.
		loadData(-1);
		// Clearing the shared list first means the first rows come only from this contentString.
		list.clear();
		System.out.print("vvvvvvvvvvvvvvvvvvvvvvvv"+list.size());
		System.out.print("xxxxxxxxxxxxxxxxxxxxxxxx"+listData.size());
		initData();
		
		adapter = new FirstPageAdapter(getActivity(), list, null, "1");
		adapter.notifyDataSetChanged();

		listView.setAdapter(adapter);
		listView.setOnRefreshListener(this);
		listView.setOnLoadListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// listData is read one below the click position: a tap at position 1 sends entry 0
				// as the "result" extra.
				intentActivity.putExtra("result",listData.get(position - 1));
				startActivity(intentActivity);
			}
		});
		
		return v;
	}

	public void initData() {

		try {

			// Any exception ends parsing; rows already appended stay, and hasLoad is not set.
			JSONArray arr = new JSONArray(contentString);
			for (int i = 0; i < arr.length(); i++) {
				listData.add(arr.get(i).toString());
				String name = ((JSONObject) arr.get(i)).getJSONObject("doctor")
						.getString("dtrName");
				// getString gives "null" for a JSON null; a blank name or intro becomes a single
				// space, and a blank age an empty string.
				if ("null".equals(name) || "".equals(name.trim())) {
					name = " ";
				}
				String sex = ((JSONObject) arr.get(i)).getJSONObject("doctor")
						.getString("dtrSex");
				String age = ((JSONObject) arr.get(i)).getJSONObject("doctor")
						.getString("dtrAge");
				if ("null".equals(age) || "".equals(age.trim())) {
					age = "";
				}
				String intro = ((JSONObject) arr.get(i)).getJSONObject("doctor")
						.getString("dtrIntro");
				if ("null".equals(intro) || "".equals(intro.trim())) {
					intro = " ";
				}
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd hh:mm:ss");

				String strtime = ((JSONObject) arr.get(i))
						.getString("releaseTime");
				String title = ((JSONObject) arr.get(i)).getString("title");
				String content = ((JSONObject) arr.get(i))
						.getString("content");
				String datafrom = ((JSONObject) arr.get(i))
						.getString("dataFrom");
				String headUrl = ((JSONObject) arr.get(i)).getJSONObject(
						"doctor").getString("dtrHeadProtiait");

				HashMap<String, String> map = new HashMap<String, String>();
				map.put(PROTIAIT, headUrl);
				map.put(NAME, name);
				map.put(SEX, sex);
				map.put(AGE, age);
				map.put(INTRO, intro);
				map.put(TITLE, title);
				// releaseTime is read as epoch milliseconds and formatted in the default time zone
				// with a 12-hour hour field.
				map.put(TIME, sdf.format(new Date(Long.parseLong(strtime))));
				map.put(DATAFROM, datafrom);

				// Text over 120 characters is cut to 100 plus "...": 150 characters give 103,
				// while 110 are kept whole.
				if (content.length() > 120) {
					content = content.substring(0, 100) + "...";
				}
				map.put(CONTENT, content);

				// praiseList and commentsList arrive as strings that hold arrays; only their
				// lengths are stored.
				JSONArray praiseArr = new JSONArray(((JSONObject) arr.get(i))
						.getString("praiseList"));

				map.put(DONATE, praiseArr.length() + "");

				JSONArray commentArr = new JSONArray(((JSONObject) arr.get(i))
						.getString("commentsList"));

				map.put(COMMENT, commentArr.length() + "");
				list.add(map);
			}

			hasLoad = true;
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	private void loadData(final int what) {
		// Queues the work instead of running it here; what tells the handler whether to refresh or
		// page on.
		Message msg = handler.obtainMessage();
		msg.what = what;
		handler.sendMessage(msg);

	}

	@Override
	public void onRefresh() {
		// What 0 resets startIndex and, on success, replaces the rows with the first page.
		loadData(0);

	}

	@Override
	public void onLoad() {
		loadData(1);
	}
	
	
}
