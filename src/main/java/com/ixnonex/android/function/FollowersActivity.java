/*
 * Shows a list of doctors built from the JSON text passed in the "result" extra. getDataFromIntent
 * turns each array element into a comma-joined row of name, sex, age and intro, or falls back to
 * placeholder text. initData then splits those rows into MyFailItem entries for
 * FollowersListAdapter. Pulling at the list end runs GetDataTask, which advances startIndex by one
 * page and returns no rows, so it only ends the spinner. Item clicks reach toShowAll only when
 * real data was shown.
 */
package com.ixnonex.android.function;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.ixnonex.android.R;
import com.ixnonex.android.adapter.FollowersListAdapter;
import com.ixnonex.android.item.MyFailItem;
import com.ixnonex.android.libr.pullrefresh.PullToRefreshBase;
import com.ixnonex.android.libr.pullrefresh.PullToRefreshListView;
import com.ixnonex.android.slide.SlidingLayout;
import com.ixnonex.android.util.CommonFields;
import com.ixnonex.android.util.ExitApp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FollowersActivity extends ListActivity implements AdapterView.OnItemClickListener{
	private Intent intent;
	private String pageSize="10";
	private String startIndex = "0";
	private boolean isAll = false;	
	private PullToRefreshListView content;
	private FollowersListAdapter adapter;
	/**
	 * Set to false when the placeholder is shown, which stops item clicks.
	 */
	private Boolean canClick = true;
	private String showContentAgin[];
	private Button menuButton;
	private ProgressDialog proDialog;
	private SlidingLayout slidingLayout;
	private CommonFields commonFields;
	private String contentString = "";
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		ExitApp.getInstance().addActivity(this);
		commonFields = CommonFields.getInstance(this);
		commonFields.setFullScreen();
		setContentView(R.layout.followers);
		initView();
		initData();
	}
	
	public void initView(){		
		slidingLayout = (SlidingLayout) findViewById(R.id.slidingLayout);
		menuButton = (Button) findViewById(R.id.button_back);
		content = (PullToRefreshListView) findViewById(R.id.commonList);
		adapter=new FollowersListAdapter(this);
		// Pull gestures come only from the list end, so a refresh acts as load-more.
		content.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		intent = getIntent();
		content.setOnItemClickListener(this);
		menuButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}
	
	private void initData() {
		// Must be read before getDataFromIntent, which parses this text.
		contentString = intent.getStringExtra("result");
		content.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getApplicationContext(),
						System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				new GetDataTask().execute();
			}
		});
		String arr[] = getDataFromIntent();
		// A first entry with no comma marks the placeholder array, which becomes one item holding
		// all six strings. Real rows each become one item of comma-split fields, so "A,男,30, "
		// gives four fields.
		if (arr[0].split(",").length == 1) {
			adapter.add(new com.ixnonex.android.item.MyFailItem(arr));
		} else {
			for (String s : arr) {
				adapter.add(new MyFailItem(s.split(",")));
			}
		}
		content.setAdapter(adapter);
	}
	
	private String[] getDataFromIntent() {
		String[] result = null;
		if (contentString != null && !"".equals(contentString)) {
			JSONArray jsonArray;
			try {
				// If the text does not parse as an array, result stays null and the placeholder is
				// used.
				jsonArray = new JSONArray(contentString);
				result = new String[jsonArray.length()];
				for (int i = 0; i < jsonArray.length(); i++) {
					// A literal "null" or a blank name becomes a space, and blank intros do too,
					// so those fields are never empty between commas; a blank age becomes empty.
					String value = ((JSONObject) jsonArray.get(i)).optString("dtrName");
					if(value.equals("null")||"".equals(value.trim())){
						value=" ";
					}
					String str = value;
					value = ((JSONObject) jsonArray.get(i)).optString("dtrSex");
					// Only "1" maps to 男; any other value, including a missing one, maps to 女.
					if("1".equals(value)){
						value = "男";
					}else{
						value = "女";
					}
					str += "," + value;
					value = ((JSONObject) jsonArray.get(i)).optString("dtrAge");
					if(value.equals("null")||"".equals(value.trim())){
						value="";
					}
					str += "," + value;
					value = ((JSONObject) jsonArray.get(i)).optString("dtrIntro");
					if(value.equals("null")||"".equals(value.trim())){
						value=" ";
					}
					str += "," + value;
					// For {dtrName:"A", dtrSex:"1", dtrAge:"30"} this gives "A,男,30, ".
					result[i] = str;
				}
			} catch (JSONException e) {
				
			}
		}
		// 没有可显示的数据时使用占位内容
		if (result == null || result.length == 0) {
			canClick = false;
			result = new String[6];
			result[0] = "--";
			result[1] = "--";
			result[2] = "无数据";
			result[3] = "--";
			result[4] = "无数据";
			result[5] = "--";
		}
		return result;
	}

	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		if (canClick) {
			String s_no = "0";
			toShowAll(s_no);
		}
	}
	
	public void toShowAll(String s_no) {
		// Replaces the intent field with a new empty Intent and does nothing else.
		intent = new Intent();
	}
	
	private class GetDataTask extends AsyncTask<Void, Void, String[]> {
		@Override
		protected String[] doInBackground(Void... params) {
			showContentAgin = null;
			// Advances the offset on the background thread, so "0" becomes "10".
			startIndex = Integer.parseInt(startIndex) + Integer.parseInt(pageSize) + "";
			// Returns no rows, so onPostExecute always takes the null branch.
			return null;
		}
		@Override
		protected void onPostExecute(String[] result) {
			System.out.println("刚返回的是:" + result);
			if (result == null) {
				content.onRefreshComplete();
				super.onPostExecute(result);
				return;
			} else {
				// Uses the same rule as initData: one item for a comma-free first entry, otherwise
				// one item per row.
				if (result[0].split(",").length == 1) {
					adapter.add(new com.ixnonex.android.item.MyFailItem(result));
				} else {
					for (String s : result) {
						adapter.add(new MyFailItem(s.split(",")));
					}
				}
				adapter.notifyDataSetChanged();
				content.onRefreshComplete();
				super.onPostExecute(result);
			}
		}
	}
}
