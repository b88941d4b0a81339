/*
 * Shows a paged feed of articles from doctors the current user follows, with a header card
 * suggesting one more doctor to follow. loadForOne posts startIndex, pageSize and followerId, and
 * stores the response's "data" and "maybe" texts in fields. It then posts its type code (-1 first
 * load, 0 refresh, 1 next page) to myHandler, which calls initData to parse those texts into list
 * (row maps for FirstPageAdapter) and listData (raw article JSON in the same order).
 * Pull-to-refresh and load-more pass through loadData, which proceeds only after the previous
 * response was handled; handler then moves startIndex and calls loadForOne again.
 */
package com.ixnonex.android.function;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixnonex.android.R;
import com.ixnonex.android.adapter.FirstPageAdapter;
import com.ixnonex.android.handler.HttpResponseHandler;
import com.ixnonex.android.libr.autolistview.AutoListView;
import com.ixnonex.android.util.CommonFields;
import com.ixnonex.android.util.SystemConstant;
import com.ixnonex.android.util.SystemHelper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttentionFragment extends Fragment implements AutoListView.OnRefreshListener, AutoListView.OnLoadListener, android.view.View.OnClickListener{

	private AutoListView listView;
	/**
	 * Static, but reassigned from CommonFields.getInstance on every onCreateView; it supplies
	 * every request URL.
	 */
	private static CommonFields commonFields;
	/**
	 * Text of the last response's "data" array; initData appends one row per element.
	 */
	private String contentString = "";
	/**
	 * Text of the last response's "maybe" object; an empty or "null" value hides the suggestion
	 * card.
	 */
	private String maybeString = "";
	private FirstPageAdapter adapter;
	/**
	 * Offset sent to the server: advanced by pageSize before a next-page request and reset to 0 on
	 * refresh or tab reload.
	 */
	private Integer startIndex = 0;
	private Integer pageSize = 10;
	/**
	 * The adapter holds this same list, so every change here must be followed by
	 * notifyDataSetChanged.
	 */
	private ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	private Intent intentActivity;
	/**
	 * Request gate: false until the first response is handled, set true at the end of myHandler
	 * and set false again by loadData, so refresh or load calls made while a request is in flight
	 * are dropped.
	 */
	private Boolean Loading = false;
	/**
	 * Raw article JSON kept index-aligned with list so a tapped row can hand its article to the
	 * detail screen.
	 */
	private ArrayList<String> listData;
	private ImageView mayBeView;
	private TextView mayBeName;
	private TextView mayBeHospital;
	private Button mayBeButton;
	private ImageView id_del_attention;
	/**
	 * Id of the suggested doctor, set by initData and sent by the follow button.
	 */
	private String followedId = "";
	private LinearLayout mabeLl;
	private RelativeLayout mabeRel;
	private RelativeLayout maybe_layout;
	/**
	 * Time of the last tab-triggered reload, used to space reloads at least 5000 ms apart.
	 */
	private Long nextClick = null;
	private LinearLayout firstpage_btn;
	private TextView attention_number;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		commonFields = CommonFields.getInstance(SystemHelper.getContext());
		// These views come from the host activity's layout, so the activity must contain
		// firstpage_btn and attention_number.
		firstpage_btn =(LinearLayout) getActivity().findViewById(R.id.firstpage_btn);
		attention_number =(TextView) getActivity().findViewById(R.id.attention_number);
		// a double tap on the first-page tab reloads the list, at most once every five seconds
		firstpage_btn.setOnClickListener(new View.OnClickListener() {
			
			@SuppressLint("NewApi")
			@Override
			public void onClick(View arg0) {
				// The shared static holds the previous tap time; t is 0 before any tap. Taps at
				// 10000 and 10600 ms differ by 600 ms, which is under 1000 and counts as a double
				// tap.
				long t = SystemConstant.onKeyDownFreash;
		        SystemConstant.onKeyDownFreash = System.currentTimeMillis();
		 
		        if (t != 0 && SystemConstant.onKeyDownFreash - t < 1000) {	
		        	if(nextClick == null || System.currentTimeMillis() - nextClick > 5000){
			        	nextClick = System.currentTimeMillis();	        	
			        	// Both lists are cleared and startIndex reset before loadForOne(-1), so
			        	// the response rebuilds the feed from offset 0.
			        	list.clear();
			    		listData.clear();
			    		adapter.notifyDataSetChanged();
			    		startIndex = 0;
			    		loadForOne(-1);
			            // The unread badge is hidden locally, and the server is asked to drop the
			            // unread messages.
			            attention_number.setVisibility(View.GONE);
						attention_number.setPaddingRelative(0, 0, 0, 0);
						attention_number.setBackgroundResource(R.drawable.corner_view);
			    		deleteAllUnread();
		        	}
		        } 
			}
		});
		View v = inflater.inflate(R.layout.common_listview, null);
		listView = (AutoListView) v.findViewById(R.id.listView);
		View head = inflater.inflate(R.layout.first_attention_item, null);
		mayBeView = (ImageView) head.findViewById(R.id.maybe_protiait);
		mayBeName = (TextView) head.findViewById(R.id.maybe_name);
		mayBeHospital= (TextView) head.findViewById(R.id.maybe_hospital);
		mayBeButton= (Button) head.findViewById(R.id.maybe_guanzhu);
		maybe_layout=(RelativeLayout) head.findViewById(R.id.maybe_layout);
		id_del_attention= (ImageView) head.findViewById(R.id.id_del_attention);
		mabeLl= (LinearLayout) head.findViewById(R.id.mabeLl);
		mabeRel= (RelativeLayout) head.findViewById(R.id.mabeRel);
		mayBeButton.setOnClickListener(this);
		
		// Hides the suggestion card locally only; the next initData with a non-empty suggestion
		// shows it again.
		id_del_attention.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				mayBeView.setVisibility(View.GONE);
				mayBeName.setVisibility(View.GONE);
				mayBeButton.setVisibility(View.GONE);
				mayBeHospital.setVisibility(View.GONE);
				mabeLl.setVisibility(View.GONE);
				mabeRel.setVisibility(View.GONE);
				maybe_layout.setVisibility(View.GONE);
			}
		});				
		// The header goes in before setAdapter, which runs only later in myHandler case -1, since
		// older ListView versions reject headers added after an adapter.
		listView.addHeaderView(head);
		listData = new ArrayList<String>();
		// The adapter wraps the same list instance that initData fills.
		adapter = new FirstPageAdapter(SystemHelper.getContext(), list, null,"0");
		// The first request starts before the listeners are set; its response installs the
		// adapter.
		loadForOne(-1);
		listView.setOnRefreshListener(this);
		listView.setOnLoadListener(this);
		// One intent is reused for every tap; the article itself travels in the saved
		// "currentArticle" string, not in extras.
		intentActivity = new Intent(SystemHelper.getContext(), ArticleDetialActivity.class);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows start at position 2, so position p reads listData.get(p - 2); with 10
				// articles the article rows are positions 2 to 11 (1 is the suggestion card).
				if (position > 1 && position <= listData.size()+1) {
					parent.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
					SystemHelper.saveString(SystemHelper.getContext(), "currentArticle", listData.get(position - 2));
					startActivity(intentActivity);
				} else if (listData.size() == position - 1) {
					loadData(1);
				}
			}
		});
		return v;
	}
	
	/**
	 * Fire-and-forget POST with the doctor id; both callbacks ignore the response.
	 */
	private void deleteAllUnread() {
		RequestParams paramsDoc = new RequestParams();
 		paramsDoc.put("doctorId", SystemHelper.getDoctorId(getActivity()));
 		AsyncHttpClient clientDoc = new AsyncHttpClient();
 		clientDoc.post(commonFields.getURL("URL_DELETEALLUNREADMESSAGE"), paramsDoc, new HttpResponseHandler(getActivity(),
				null) {
			@Override
			public void success(JSONObject jsonObject) {

			}

			@Override
			public void error(JSONObject jsonObject) {
			}
		});
	}
	
	/**
	 * Appends to list and listData without clearing them; callers that want a fresh feed clear
	 * both first.
	 */
	public void initData() {
		try {
			// Each call resets the follow button to its "+关注" state, whatever the user toggled
			// before.
			mayBeButton.setText("+"+"关注");
			mayBeButton.setTextColor(Color.rgb(0, 179, 0));
			
			System.out.println("111111111111111"+maybeString);
			// Android's JSONObject.getString turns a JSON null into the text "null", which is why
			// that literal is checked alongside the empty string.
			if(!"".equals(maybeString.trim()) && !"null".equals(maybeString)){
				mayBeView.setVisibility(View.VISIBLE);
				mayBeName.setVisibility(View.VISIBLE);
				mayBeButton.setVisibility(View.VISIBLE);
				mayBeHospital.setVisibility(View.VISIBLE);
				mabeLl.setVisibility(View.VISIBLE);
				mabeRel.setVisibility(View.VISIBLE);
				maybe_layout.setVisibility(View.VISIBLE);
				JSONObject object = new JSONObject(maybeString);
				String url = object.getString("dtrHeadProtiait");

				if( !"".equals(url) && !"null".equals(url)){
					// The server returns a relative path, which is joined to the base that
					// commonFields.getURL(null) returns.
					url = commonFields.getURL(null) + url;  
					SystemHelper.imageLoader.displayImage(url, mayBeView,
							SystemHelper.getOptios(80), null);
				}

				SystemHelper.imageLoader.displayImage(url, mayBeView,
						SystemHelper.getOptios(80), null);

				mayBeName.setText(object.getString("dtrName"));
				mayBeHospital.setText(object.getString("dtrHospital"));
				followedId = object.getString("id");
			}else{
				mayBeView.setVisibility(View.GONE);
				mayBeName.setVisibility(View.GONE);
				mayBeButton.setVisibility(View.GONE);
				mayBeHospital.setVisibility(View.GONE);
				mabeLl.setVisibility(View.GONE);
				mabeRel.setVisibility(View.GONE);
				maybe_layout.setVisibility(View.GONE);
			}
			// ASCII and full-width commas and semicolons in mark all become ",", so "a；b;c" turns
			// into "a,b,c".
			String[] separators = { ",", "，", ";", "；" };
			JSONArray result = new JSONArray(contentString);
			for (int i = 0; i < result.length(); i++) {
				// The raw JSON is added before any field is read; if a later read throws, the
				// catch block drops this extra entry, and the remaining articles in the page are
				// skipped.
				listData.add(result.get(i).toString());
				String name = ((JSONObject) result.get(i)).getJSONObject("doctor").getString("dtrName");
				// A missing or blank author name is shown as a single space.
				if ("null".equals(name) || "".equals(name.trim())) {
					name = " ";
				}
				String sex = ((JSONObject) result.get(i)).getJSONObject("doctor").getString("dtrSex");
				String age = ((JSONObject) result.get(i)).getJSONObject("doctor").getString("dtrAge");
				if (!"null".equals(age) && "".equals(age.trim())) {
				}
	
				String time = ((JSONObject) result.get(i)).getString("releaseTime");
				String title = ((JSONObject) result.get(i)).getString("title");
				String content = ((JSONObject) result.get(i)).getString("content");
				String datafrom = ((JSONObject) result.get(i)).getString("dataFrom");
				String headUrl = ((JSONObject) result.get(i)).getJSONObject("doctor").getString("dtrHeadProtiait");
				String doctorId =((JSONObject) result.get(i)).getJSONObject("doctor").getString("id");
				String articleId =((JSONObject) result.get(i)).getString("id");;
				String mark =((JSONObject) result.get(i)).getString("mark");
				for (byte m = 0; m < separators.length; m++) {
					mark = mark.replace(separators[m], ",");
				}
				// collect becomes "true" if the current doctor's id is in the article's
				// collectList.
				JSONArray collectArr  = new JSONArray(((JSONObject) result.get(i)).getString("collectList"));
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("collect", "false");
				for(int j = 0; j < collectArr.length(); j++){
					String arrId  = ((JSONObject) collectArr.get(j)).getJSONObject("collectDoctor").getString("id");
					if(SystemHelper.getDoctorId(SystemHelper.getContext()).equals(arrId)){
						map.put("collect", "true");
					}
				}
				
				map.put("articleId",articleId);
				map.put("doctorId",doctorId);
				map.put("protiait", headUrl);
				map.put("name", name);
				map.put("mark", mark);
				// The intro text is built from the local device's model, not from article data.
				map.put("intro", "来自" + Build.MODEL);
				map.put("title", title);
				map.put("time", SystemHelper.formatDate(time));
				map.put("datafrom", datafrom);
				map.put("articleMapping",
						((JSONObject) result.get(i)).getString("articleMap"));
				map.put("content", content);
				JSONArray arr = new JSONArray(((JSONObject) result.get(i))
						.getString("praiseList"));
				// donate is the praise count, hasParse says whether the current doctor is among
				// the praisers, and comment is the comment count.
				map.put("donate", arr.length() + "");

				map.put("hasParse", "false");
				for (int j = 0; j < arr.length(); j++) {
					String arrId = ((JSONObject) arr.get(j))
							.getJSONObject("doctor").getString("id");
					if (SystemHelper.getDoctorId(SystemHelper.getContext())
							.equals(arrId)) {
						map.put("hasParse", "true");
					}
				}

				JSONArray commentArr = new JSONArray(((JSONObject) result
						.get(i)).getString("commentsList"));
				map.put("comment", commentArr.length() + "");
				list.add(map);
			}
		} catch (Exception e) {
			// the failed article's JSON goes too, so listData stays in step with list
			if (listData.size() > list.size()) {
				listData.remove(listData.size() - 1);
			}
			e.printStackTrace();
		}
	}
	
	/**
	 * handleMessage runs on the looper of the thread that built the fragment, so it can touch the
	 * views. size is taken before initData, so case 1 passes added minus pageSize: 10 added to 10
	 * rows gives 20-(10+10)=0, and 4 added gives -6.
	 */
	Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Integer size = list.size();
			switch (msg.what) {
			case 1:
				initData();
				listView.setResultSize(list.size()-(size+pageSize));
				adapter.notifyDataSetChanged();
				break;
			case 0:
				list.clear();
				listData.clear();
				initData();
				// After a refresh the lists start empty, so a full page of 10 gives 10-10=0.
				listView.setResultSize(list.size()-pageSize);
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				break;
			case -1:
				initData();
				listView.setResultSize(list.size()-(size+pageSize));
				// Installs the adapter on the first load and again on every tab reload.
				listView.setAdapter(adapter);
				break;
			default:
				break;
			}
			// Reopens the gate for loadData, whether the request succeeded or failed.
			Loading = true;
		}
	};
	
	/**
	 * Adjusts startIndex for the request type and then calls loadForOne with the same code. For
	 * example, onLoad at offset 0 requests offset 10.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				listView.onLoadComplete();
				startIndex += pageSize;
				break;
			case 0:
				startIndex = 0;
				break;
			}
			loadForOne(msg.what);
		}
	};
	
	private void loadForOne(final int type) {
		final String ip = commonFields.getURL("URL_SELARTICLE");
		RequestParams params = new RequestParams();
		params.put("startIndex", startIndex + "");
		params.put("pageSize", pageSize + "");
		params.put("followerId", SystemHelper.getDoctorId(SystemHelper
				.getContext()));
		AsyncHttpClient client = new AsyncHttpClient();
		// The dialog is cancelable and is handed to HttpResponseHandler together with the request.
		final ProgressDialog dialog = ProgressDialog.show(getActivity(), "", "拼命加载中...", false, true);
		dialog.show();
		client.post(ip, params, new HttpResponseHandler(getActivity(), dialog) {
			@Override
			public void success(JSONObject jsonObject) {
				try {
					contentString = jsonObject.getString("data");
					maybeString = jsonObject.getString("maybe");
					// If "data" or "maybe" is missing, the JSONException is only printed and no
					// message is posted, so Loading stays false and later refresh and load
					// requests are ignored.
					myHandler.sendEmptyMessage(type);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void error(JSONObject jsonObject) {
				// Errors also post the type, so Loading is reset and the list re-renders from the
				// last stored response; a failed next page appends nothing.
				if (type == 1) {
					contentString = "";
				}
				myHandler.sendEmptyMessage(type);
			}
		});
	}
     
	/**
	 * Only one request runs at a time: the flag is cleared here and set again only by myHandler.
	 */
	private void loadData(int what) {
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

	/**
	 * Fire-and-forget POST to URL_INSERTUNREAD, sent when the user unfollows through the
	 * suggestion card.
	 */
	private void initAttention() {
		RequestParams paramsDoc = new RequestParams();
 		paramsDoc.put("doctorId", SystemHelper.getDoctorId(getActivity()));
 		AsyncHttpClient clientDoc = new AsyncHttpClient();
 		clientDoc.post(commonFields.getURL("URL_INSERTUNREAD"), paramsDoc, new HttpResponseHandler(getActivity(),
				null) {
			@Override
			public void success(JSONObject jsonObject) {

			}

			@Override
			public void error(JSONObject jsonObject) {

			}
		});
	}
	
	/**
	 * Decides the action from the button text: "+关注" contains "关注", so it sends type 0 and shows
	 * "取消". Any other text sends type 1 and restores the follow look. The button changes before
	 * the request, and neither callback reverts it.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.maybe_guanzhu:
			RequestParams params = new RequestParams();
			String ip = commonFields.getURL("URL_CHANGEFOLLOWERS");
			AsyncHttpClient client = new AsyncHttpClient();
			if (mayBeButton.getText().toString().contains("关注")) {
				mayBeButton.setText("取消");
				mayBeButton.setTextColor(Color.rgb(255, 138, 0));
				mayBeButton.setBackgroundResource(R.drawable.user_guanzhu_no_button);
				params.put("type", "0");

			} else {
				initAttention();
				mayBeButton.setText("+"+"关注");
				mayBeButton.setTextColor(Color.rgb(0, 179, 0));
				mayBeButton
						.setBackgroundResource(R.drawable.user_guanzhu_yes_button);
				params.put("type", "1");
			}
			// followedId is empty until a suggestion has been parsed by initData.
			params.put("followeredId", followedId);
			params.put("followerId", "" + SystemHelper.getDoctorId(getActivity()));
			client.post(ip, params, new HttpResponseHandler(getActivity(),
					null) {

				@Override
				public void success(JSONObject jsonObject) {

				}

				@Override
				public void error(JSONObject jsonObject) {

				}
			});
			break;

		}
	}

	

	
}
