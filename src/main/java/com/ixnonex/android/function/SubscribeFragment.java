/*
 * Shows a paged list of articles fetched from the server. A refresh or load-more from the
 * AutoListView goes through loadData and handler, which set startIndex and call loadForOne to POST
 * startIndex and pageSize. The response's "data" text lands in contentString, and myHandler then
 * has initData parse it into list and listData before the adapter is rebuilt or notified. The
 * static firstActivity must be set before onCreateView runs, since it feeds CommonFields and the
 * doctor id lookups.
 */
package com.ixnonex.android.function;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixnonex.android.adapter.FirstPageAdapter;
import com.ixnonex.android.handler.HttpResponseHandler;
import com.ixnonex.android.libr.autolistview.AutoListView;
import com.ixnonex.android.util.CommonFields;
import com.ixnonex.android.util.SystemHelper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscribeFragment extends Fragment implements AutoListView.OnRefreshListener, AutoListView.OnLoadListener{	
	private FirstPageAdapter adapter;
	private AutoListView listView;	
	private String contentString = "";// 返回的web数据
	private Intent intentActivity;// 响应activity
	/**
	 * Static, set in onCreateView; loadForOne reads the article URL from it.
	 */
	private static CommonFields commonFields;
	/**
	 * Offset sent with each request: reset to 0 on refresh, advanced by pageSize before each
	 * load-more.
	 */
	private Integer startIndex = 0;
	private Integer pageSize = 10;
	private ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	/**
	 * Raw JSON text of each article, kept index-aligned with list.
	 */
	private ArrayList<String> listData = new ArrayList<String>();
	private Boolean hasLoad=false;
	public static Activity firstActivity;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		commonFields=CommonFields.getInstance(firstActivity);
		return null;
	}


	/**
	 * Parses contentString as a JSON array and appends one display map per article to list, so the
	 * adapter sees new rows without being rebuilt.
	 */
	public void initData() {

		try {
			System.out.println(contentString);
			JSONArray result = new JSONArray(contentString);
			for (int i = 0; i < result.length(); i++) {
				listData.add(result.get(i).toString());
				
				String name = ((JSONObject) result.get(i)).getJSONObject(
						"doctor").getString("dtrName");//用户真实姓名（标题）
				// The text "null" or a blank name becomes a single space.
				if("null".equals(name)||"".equals(name.trim()))name=" ";
				String sex = ((JSONObject) result.get(i)).getJSONObject(
						"doctor").getString("dtrSex");//用户性别
				String age = ((JSONObject) result.get(i)).getJSONObject(
						"doctor").getString("dtrAge");
				if(!"null".equals(age) && "".equals(age.trim())){
				}
				String time = ((JSONObject) result.get(i))
						.getString("releaseTime");// 发布日期
				String title = ((JSONObject) result.get(i)).getString("title");// 内容摘要头部
				
				String content = ((JSONObject) result.get(i)).getString("content");// 内容摘要
				String datafrom = ((JSONObject) result.get(i)).getString("dataFrom");//数据来源
				String headUrl = ((JSONObject) result.get(i)).getJSONObject(
						"doctor").getString("dtrHeadProtiait");//头像路劲
				String doctorId = ((JSONObject) result.get(i)).getJSONObject(
						"doctor").getString("id");//医生id
				String articleId = ((JSONObject) result.get(i)).getString("id");//文章id
				String mark = ((JSONObject) result.get(i)).getString("mark");//标签描述
				// Every "$" is stripped from the tag text.
				mark=mark.replace("$", "");
				
				
				
				JSONArray collectArr = new JSONArray(((JSONObject) result.get(i)).getString(
						"collectList"));
				HashMap<String, String> map = new HashMap<String, String>();
				
				// Starts false and turns true if any collector's id equals
				// SystemHelper.getDoctorId(firstActivity).
				map.put("collect", "false");
				for(int j=0;j<collectArr.length();j++){
					String arrId =((JSONObject) collectArr.get(j)).getJSONObject("collectDoctor").getString("id");
					if(SystemHelper.getDoctorId(firstActivity).equals(arrId)){
						map.put("collect", "true");
					}
				}
				map.put("articleId", articleId);
				map.put("doctorId", doctorId);
				map.put("protiait", "" + headUrl);//头像
				map.put("name", name);//名字
				map.put("mark", mark);//标签
				map.put("intro", "来自" + Build.MODEL);
				map.put("title", title);
				map.put("time", SystemHelper.formatDate(time));
				map.put("datafrom", datafrom);
				// Only text over 120 characters is cut: 150 characters become the first 100 plus
				// "..." (103 in all), while 110 characters stay whole.
				if(content.length()>120){
					content=content.substring(0, 100)+"...";
				}
				map.put("content", "" + content);
				
				JSONArray arr = new JSONArray(((JSONObject) result.get(i)).getString(
						"praiseList"));
				// donate is the praise count, and hasParse below marks whether the same doctor id
				// appears among the praisers.
				map.put("donate",arr.length()+"");
				
				map.put("hasParse","false");
				for(int j=0;j<arr.length();j++){
					String arrId =((JSONObject) arr.get(j)).getJSONObject("doctor").getString("id");
					if(SystemHelper.getDoctorId(firstActivity).equals(arrId)){
						map.put("hasParse", "true");
					}
				}
				
				JSONArray commentArr = new JSONArray(((JSONObject) result.get(i)).getString(
						"commentsList"));//评论列表
				map.put("comment", commentArr.length()+"");
				System.out.println(name+";"+arr.length()+";"+commentArr.length());
				list.add(map);

			}
			// Reached only when every article in the array parsed.
			hasLoad=true;

		} catch (Exception e) {
			// the failed article's JSON goes too, so listData stays in step with list
			if (listData.size() > list.size()) {
				listData.remove(listData.size() - 1);
			}
			e.printStackTrace();
		}
	}
	
	/**
	 * type passes through to myHandler, so one value picks refresh (0), append (1) or first build
	 * (-1); error does nothing, so a failed request leaves the lists as they were.
	 */
	private void loadForOne(final int type) {
		String ip = commonFields.getURL("URL_SELARTICLE");
		RequestParams params = new RequestParams();
		params.put("startIndex", startIndex + "");
		params.put("pageSize", pageSize + "");
		AsyncHttpClient client = new AsyncHttpClient();
		
		ProgressDialog dialog = new ProgressDialog(getActivity(),
				ProgressDialog.THEME_TRADITIONAL);
		dialog.show();
		client.post(ip, params, new HttpResponseHandler(getActivity(), dialog) {
			@Override
			public void success(JSONObject jsonObject) {
				try {
					// Kept as text; initData parses it once myHandler gets the message.
					contentString = jsonObject.getString("data");// 返回的数据
					myHandler.sendEmptyMessage(type);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			
		
			@Override
			public void error(JSONObject jsonObject) {
			
				
			}
		});
	}	
	Handler myHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Row count before parsing, which case 1 needs to count the appended rows.
			Integer size = list.size();
			switch (msg.what) {
			case -1:
				initData();
				// The adapter wraps this same list object, so later cases only need
				// notifyDataSetChanged.
				adapter = new FirstPageAdapter(firstActivity, list,null,"1");				
				listView.setAdapter(adapter);
				break;
			case 0:
				// 刷新
				list.clear();
				listData.clear();
				initData();
				// The list now holds only the fresh page: a full page gives 0, a page of 4 gives -6.
				listView.setResultSize(list.size()-pageSize);
				adapter.notifyDataSetChanged();
				break;
			case 1:
				initData();
				// Appended rows minus pageSize: with 20 rows and a page of 3, this gives 23 - 30 =
				// -7; a full page gives 0.
				listView.setResultSize(list.size()-(size+pageSize));
				adapter.notifyDataSetChanged();
				break;
			default:
				break;
			}

		}

	};
	
	
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Refresh restarts paging from the first article.
			case 0:
				listView.onRefreshComplete();
				startIndex = 0;
				break;
			case 1:
				listView.onLoadComplete();
				// Load-more moves past the rows already fetched, e.g. from 10 to 20.
				startIndex = startIndex + pageSize;
				break;
			default:
				break;
			}
			// Runs after the switch, so the request carries the updated startIndex.
			loadForOne(msg.what);
		}
	};
	
	/**
	 * Routes refresh (0) and load-more (1) through handler, so paging state changes before each
	 * request.
	 */
	private void loadData(int what) {
		Message msg = handler.obtainMessage();
		msg.what = what;
		handler.sendMessage(msg);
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
