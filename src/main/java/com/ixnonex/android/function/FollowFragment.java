/*
 * Shows the doctors followed by the selected doctor in a paged list that can be refreshed or
 * extended. Refresh and load-more calls pass through loadData, whose Loading flag drops further
 * calls until the current request ends. handler then resets or advances startIndex and calls
 * loadForOne, which posts the page request. The reply's "data" text is parsed by initData into
 * list, the row maps that FollowsAdapter draws from. myHandler chooses whether to attach a new
 * adapter, replace the rows or append to them, and tapping a row opens a doctor page whose chosen
 * doctor comes back through onActivityResult.
 */
package com.ixnonex.android.function;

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
import com.ixnonex.android.handler.HttpResponseHandler;
import com.ixnonex.android.libr.autolistview.AutoListView;
import com.ixnonex.android.util.CommonFields;
import com.ixnonex.android.util.SystemHelper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 关注
 */
public class FollowFragment extends Fragment implements
		com.ixnonex.android.libr.autolistview.AutoListView.OnRefreshListener,
		com.ixnonex.android.libr.autolistview.AutoListView.OnLoadListener {
	public static final String DOCTORID="doctorId";
	public static final String PROTIAIT="protiait";
	private Intent intent;
	private AutoListView followListView;
	private String contentString = "";
	/**
	 * Offset of the next page request: a refresh sets it to 0, each load-more adds pageSize, and
	 * an error moves it back to list.size() - pageSize.
	 */
	private Integer startIndex = 0;
	private Integer pageSize = 10;
	/**
	 * Raw JSON text of each row, filled in step with list; its size decides which clicked
	 * positions count as rows.
	 */
	private ArrayList<String> listData = null;
	/**
	 * Row maps handed by reference to FollowsAdapter, so rows added here show after
	 * notifyDataSetChanged.
	 */
	private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	/**
	 * Gate for loadData, false while a request is in flight.
	 */
	private Boolean Loading = true;
	private CommonFields commonFields;
	private FollowsAdapter adapter;
	private TextView newArticle;
	private TextView doctorID;
	private String thisDoctorId;//自己医生Id
	private AutoListView followlist;
	private String doctorId;

	/**
	 * 根据请求类型解析返回的数据并刷新列表
	 */
	Handler myHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// Row count before parsing, which the append case needs to work out how many rows the
			// new page added.
			Integer size = list.size();
			switch (msg.what) {
			// Type -1 is the first load: it parses the rows, then creates and attaches a new
			// adapter.
			case -1:
				initData();
				// Zero when a full page arrived, negative by however many rows it fell short: 7
				// rows gives 7 - 10 = -3.
				followListView.setResultSize(list.size() - pageSize);
				adapter = new FollowsAdapter(getActivity(), list, null);
				followListView.setAdapter(adapter);
				break;
			// Type 0 is a refresh: old rows are dropped before parsing, so only the first page
			// remains.
			case 0:
				list.clear();
				listData.clear();
				initData();
				followListView.setResultSize(list.size() - pageSize);
				adapter.notifyDataSetChanged();
				break;
			case 1:
				initData();
				// Rows added minus pageSize: growing from 10 to 15 rows gives 15 - (10 + 10) = -5,
				// and a full page gives 0.
				followListView.setResultSize((list.size() - (size + pageSize)));
				adapter.notifyDataSetChanged();
				break;
			}

			// Reopens the gate in loadData after a successful response has posted a message here;
			// error() reopens it when none came.
			Loading = true;
		};
	};
	/**
	 * Prepares page state before each request: a refresh ends its spinner and restarts at offset
	 * 0, a load-more ends its spinner and advances one page, then the request goes out with
	 * msg.what as its type.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			Integer size = list.size();
			switch (msg.what) {
			case 0:
				followListView.onRefreshComplete();
				startIndex = 0;
				break;
			case 1:
				followListView.onLoadComplete();
				startIndex = startIndex + pageSize;
				break;
			}

			loadForOne(msg.what);
		}
	};

	public static Activity firstActivity;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Requests below are keyed by thisDoctorId from SystemHelper, not by this extra.
		intent=getActivity().getIntent();
		doctorId=intent.getStringExtra(DOCTORID);
		View followView = inflater.inflate(
				R.layout.doctor_activity_tab_follow, container, false);
		this.commonFields = CommonFields.getInstance(getActivity());
		followListView = (AutoListView) followView
				.findViewById(R.id.followlist);
		// Created before the first request so that the reply's parsing has a list to add to.
		listData = new ArrayList<String>();
		 thisDoctorId = SystemHelper.getSelectDoctorId(getActivity());
		
		// The first load starts before the listeners are set; type -1 makes myHandler create the
		// adapter.
		loadForOne(-1);
		
		followListView.setOnRefreshListener(this);
		followListView.setOnLoadListener(this);
		followListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Positions up to listData.size() are treated as rows, and any later position asks
				// for the next page.
				if (position < listData.size() + 1) {
					
					doctorID = (TextView) view.findViewById(R.id.fansAndFollowId);
					Intent intentProfile=new Intent();
					if (doctorID == null || "".equals(doctorID)) {
						onLoad();
					} else {
						// The user's own id opens MyMessageActivity and any other id opens
						// DoctorDetialActivity; both receive the row id and the current selected
						// doctor as "da".
						if(doctorID.getText().toString().equals(SystemHelper.getDoctorId(getActivity()))){
							intentProfile.setClass(getActivity(), MyMessageActivity.class);
							intentProfile.putExtra("doctorId", doctorID.getText().toString());
						}else{
							intentProfile.setClass(getActivity(),
									DoctorDetialActivity.class);		
							intentProfile.putExtra("doctorId", doctorID.getText().toString());
						}	
						intentProfile.putExtra("da", thisDoctorId);
						// Request code 2 is matched in onActivityResult.
						startActivityForResult(intentProfile, 2);
					}
				} else {
					onLoad();
				}
			}
		});
		return followView;
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 2 from that request carries a new selected doctor. It is stored through
		// SystemHelper and used as followerId by the next loadForOne.
		if(requestCode==2&&resultCode==2){
			thisDoctorId=data.getStringExtra("da");
			SystemHelper.setSelectDoctorId(getActivity(), thisDoctorId);
		}
	}
	
	/**
	 * Parses contentString as a JSON array and adds each element to listData as text and to list
	 * as a map of doctorID, id, fansCount, followerCount, name and headUrl. Both doctorID and id
	 * come from followeredDoctor.id. A parse error or a missing key ends the loop, and rows added
	 * before it stay. An empty array adds nothing.
	 */
	public void initData() {
		try {
			JSONArray result = new JSONArray(contentString);
			System.out.println(")()()()())()()()(+++"+result);
			for (int i = 0; i < result.length(); i++) {
				listData.add(result.get(i).toString());
				 String name = ((JSONObject)result.get(i)).getJSONObject("followeredDoctor").getString("dtrName");
				System.out.println("姓名"+name);
				 String headUrl = ((JSONObject)result.get(i)).getJSONObject("followeredDoctor").getString("dtrHeadProtiait");
				System.out.println(headUrl);
				
				String fansCount = result.getJSONObject(i).getString("fansCount");
				System.out.println("FollowFragment粉丝数" + fansCount);
				String followerCount = result.getJSONObject(i).getString(
						"followerCount");
				System.out.println("FollowFragment关注数" + followerCount);
				String id=((JSONObject)result.get(i)).getJSONObject("followeredDoctor").getString("id");
				String doctorID=((JSONObject)result.get(i)).getJSONObject("followeredDoctor").getString("id");
				System.out.println("医生doctorID"+doctorID);
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("doctorID", doctorID);
				map.put("id", id);
				System.out.println("关注ID"+id);
				map.put("fansCount", fansCount);
				 map.put("followerCount", followerCount);
				map.put("name", name);
				map.put("headUrl", headUrl);
				list.add(map);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows a progress dialog and hands it to the response handler. On success the "data" string
	 * is stored and type is posted to myHandler, so parsing and list updates happen on the main
	 * thread. An error, or a reply without "data", keeps the rows and reopens the gate.
	 */
	private void loadForOne(final int type) {
		// The query sends the current offset, the page size and the selected doctor as follower.
		String ip = commonFields.getURL("URL_SELFOLLOWERS");
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("startIndex", startIndex.toString());
		params.put("pageSize", pageSize.toString());
		params.put("followerId",thisDoctorId);
		System.out.println("followerId2015/6/17-----"+SystemHelper.getSelectDoctorId(getActivity()));
		ProgressDialog dialog=new ProgressDialog(getActivity(), android.app.AlertDialog.THEME_TRADITIONAL);
		dialog.show();
		client.post(ip, params, new HttpResponseHandler(getActivity(),dialog) {
			@Override
			public void success(JSONObject jsonObject) {
				try {
					contentString = jsonObject.getString("data");
					myHandler.sendEmptyMessage(type);

				} catch (Exception e) {
					error(jsonObject);
				}
			}

			@Override
			public void error(JSONObject jsonObject) {
				// No rows came: the rows shown stay and the offset goes back to them, a first load
				// still attaches the list, and the next request goes through.
				myHandler.post(new Runnable() {
					public void run() {
						// With 20 rows shown this gives 10, which the next load-more raises back
						// to 20; with no rows it gives -10, which the next load-more raises to 0.
						startIndex = list.size() - pageSize;
						if (type == -1) {
							adapter = new FollowsAdapter(getActivity(), list, null);
							followListView.setAdapter(adapter);
						}
						Loading = true;
					}
				});
			}
		});

	}

	private void loadData(int what) {
		// A call made while Loading is false is dropped, not queued.
		if (Loading) {
			Loading = false;
			Message msg = handler.obtainMessage();
			msg.what = what;
			// Sent through handler rather than run directly, so the offset change and the request
			// run on handler's thread.
			handler.sendMessage(msg);
		}
	}

	public void onRefresh() {
		loadData(0);
	}

	public void onLoad() {
		loadData(1);
	}
}
