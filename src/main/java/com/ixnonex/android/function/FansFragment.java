/*
 * Shows a paged list of the doctors who follow the selected doctor, and opens a profile when a row
 * is tapped. Each page is requested by loadForOne, whose success stores the raw JSON in
 * contentString and sends its type (-1 first load, 0 refresh, 1 next page) to myHandler, which
 * parses it into list through initData and updates the AutoListView. Pull-to-refresh and load-more
 * go through loadData, which forwards to handler only while Loading is true; handler sets
 * fansStartIndex and calls loadForOne. Loading starts false and turns true only after a response
 * or error is handled, so the first request must finish before any refresh or page.
 */
package com.ixnonex.android.function;

import android.annotation.SuppressLint;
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

public class FansFragment extends Fragment implements AutoListView.OnRefreshListener,AutoListView.OnLoadListener {
	
	/**
	 * Intent extra key used both to read this fragment's doctor id and to pass the tapped doctor's
	 * id to the profile screen.
	 */
	public	static final String DOCTORID = "doctorId";
	public	static final String PROTIAIT = "protiait";
	
	public static Activity firstActivity; 
	 //页面布局控件
	private FansAdapter adapter;//适配器
	private TextView newArticle;//文章内容
	private AutoListView fansListView;// 粉丝和关注列表
	
	private Intent intent;
	private CommonFields commonFields;
	private String doctorId;//粉丝Id
	private TextView doctorID;
	private String contentString = "";// 从服务器端获得数据
	
	private Integer fansStartIndex = 0;// 开始座标
	private Integer pageSize = 10;// 每页大小
	private String thisDoctorId;
	/**
	 * Holds the raw JSON text of each row; it is only read for its size, as the bound between row
	 * taps and the load-more tap.
	 */
	private ArrayList<String> listData = null; // 列表数据
	/**
	 * Row maps shared with the adapter, so they are changed in place and followed by
	 * notifyDataSetChanged rather than replaced.
	 */
	private List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
	
	private Boolean Loading = false;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		intent = this.getActivity().getIntent();
		doctorId = intent.getStringExtra(DOCTORID);
		View fansView = inflater.inflate(R.layout.doctor_activity_tab_fans, container, false);
		commonFields = CommonFields.getInstance(getActivity());
		
		fansListView = (AutoListView)fansView.findViewById(R.id.fanslist);
		thisDoctorId = SystemHelper.getSelectDoctorId(getActivity());
		listData = new ArrayList<String>();
		adapter = new FansAdapter(getActivity(),list,null);
		
		loadForOne(-1);
		
		fansListView.setOnRefreshListener(this);
		fansListView.setOnLoadListener(this);
		
		fansListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

		 	@Override
		 	public void onItemClick(AdapterView<?> parent, View view,
		 			int position, long id) 
		 	{
		 		// With 10 rows loaded, positions 0 to 10 open a profile and any later position
		 		// asks for the next page.
		 		if(position < listData.size()+1)
		 		{
		 	 		doctorID = (TextView)view.findViewById(R.id.fansAndFollowId);
		 			Intent intentProfile = new Intent();
		 			//判断是否为自己的主页
		 			if (doctorID.getText().toString().equals(SystemHelper.getDoctorId(getActivity())))
					{
						intentProfile.setClass(getActivity(), MyMessageActivity.class);
						intentProfile.putExtra(DOCTORID, doctorID.getText().toString());
					}
		 			else{
		 				intentProfile.setClass(getActivity(), DoctorDetialActivity.class);
		 				intentProfile.putExtra(DOCTORID, doctorID.getText().toString());
		 			}
		 			// The selected doctor id goes out under "da" with request code 2, and
		 			// onActivityResult reads it back from the same key.
		 			intentProfile.putExtra("da", thisDoctorId);
		 			startActivityForResult(intentProfile,2);
		 		}
		 		else
		 		{
		 			onLoad();
		 		}
		 	}
		 });
		return fansView;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
//	requestCode标示请求的标示码 resultCode表示有数据
		super.onActivityResult(requestCode, resultCode, data);
		// Only a result with both codes equal to 2 replaces the selected doctor and stores it
		// through SystemHelper, so later page requests send it as fansId.
		if (requestCode==2&&resultCode==2) {
			this.thisDoctorId=data.getStringExtra("da");
			SystemHelper.setSelectDoctorId(getActivity(), this.thisDoctorId);
		}
	}
	
	
	//初始化数据 ，将获取数据放入List集合中
	public void initData() {
		// Any missing key or bad element ends parsing; rows added before it stay in list and
		// listData.
		try {

			JSONArray result = new JSONArray(contentString);
			for (int i = 0; i < result.length(); i++) {
				listData.add(result.get(i).toString());
				// Name, head image and id come from the nested followerDoctor object, while the
				// two counts sit on the row itself.
				String name = ((JSONObject) result.get(i)).getJSONObject("followerDoctor").getString("dtrName");
				System.out.println("FansFragment姓名" + name);
				
				String headUrl = ((JSONObject) result.get(i)).getJSONObject("followerDoctor").getString("dtrHeadProtiait");
				String fansCount = result.getJSONObject(i).getString("fansCount");
				System.out.println("FansFragment粉丝数" + fansCount);
				String followerCount = result.getJSONObject(i).getString("followerCount");
				System.out.println("FansFragment关注数" + followerCount);
				
				String doctorID = ((JSONObject) result.get(i)).getJSONObject("followerDoctor").getString("id");
				System.out.println("医生id" + doctorID);			
				Map<String,Object> map = new HashMap<String,Object>();  
				map.put("doctorID", doctorID); 
				map.put("fansCount", fansCount); 
				map.put("followerCount",followerCount); 
				map.put("name",name); 
				map.put("headUrl",headUrl); 
				list.add(map);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Row count before parsing, so the load-more case can measure only the appended rows.
			Integer size = list.size();
			switch (msg.what) {
			case (-1):
				initData();
				// A full first page of 10 rows gives 0, and a short page of 7 gives -3.
				fansListView.setResultSize(list.size() - pageSize);
				fansListView.setAdapter(adapter);
				break;
			case (0):
				list.clear();
				listData.clear();
				initData();
				fansListView.setResultSize(list.size() - pageSize);
				adapter.notifyDataSetChanged();
				fansListView.onRefreshComplete();
				break;
			case (1):
				initData();
				// Appending 4 rows to 20 gives 24 - (20 + 10) = -6, that is, the new rows minus
				// pageSize.
				fansListView.setResultSize(list.size() - (size + pageSize));
				adapter.notifyDataSetChanged();
				break;
			}
			Loading = true;
		}
	};
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case (0):
				// A refresh asks again from the first row, while load-more moves the offset one
				// page on before requesting.
				fansStartIndex = 0;
				break;
			case (1):
				fansListView.onLoadComplete();
				fansStartIndex += pageSize;
				break;
			}
			loadForOne(msg.what);
		}

	};
	
	private void loadForOne(final int type) {
		String ip = commonFields.getURL("URL_SELFOLLOWERS");

		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("startIndex", fansStartIndex.toString());
		params.put("pageSize", pageSize.toString());
		params.put("fansId", thisDoctorId);
		
		// A new client and progress dialog are made for every request, and the dialog is handed to
		// HttpResponseHandler with the callbacks.
		ProgressDialog dialog = new ProgressDialog(getActivity(),android.app.AlertDialog.THEME_TRADITIONAL);
		dialog.show();
		
		client.post(ip, params, new HttpResponseHandler(getActivity(),dialog){

			@Override
			public void success(JSONObject jsonObject) {
				try {
					// A response without a data field throws here and takes the error path.
					contentString = jsonObject.getString("data");
					myHandler.sendEmptyMessage(type);
				} catch (Exception e) {
					error(jsonObject);
				}

			}

			@Override
			public void error(JSONObject jsonObject) {
				// No rows came: the rows shown stay and the offset goes back to them, a first load
				// still attaches the list, a refresh closes its header, and the next request goes
				// through.
				myHandler.post(new Runnable() {
					public void run() {
						// With 20 rows shown this sets 10, so the next load-more adds pageSize and
						// asks from row 20 again; with 5 rows it sets -5 and the next offset is 5.
						fansStartIndex = list.size() - pageSize;
						if (type == -1) {
							fansListView.setAdapter(adapter);
						} else if (type == 0) {
							fansListView.onRefreshComplete();
						}
						Loading = true;
					}
				});
			}
			
		});
	}
		
	private void loadData(final int what) {
		// Refresh and load requests are dropped until a response has reached myHandler (or error),
		// which sets Loading back to true; this keeps only one page request in flight at a time.
		if (Loading) {
			Loading = false;
			Message msg = handler.obtainMessage();
			msg.what = what;
			handler.sendMessage(msg);
		}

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
