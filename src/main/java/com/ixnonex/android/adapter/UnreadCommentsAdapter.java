/*
 * Feeds a list of unread comment rows, each a map of strings, into reusable row views. getView
 * inflates a row once, caches its child views in a DataWrapper tag, then for every bind clears and
 * reloads the avatar and article pictures, strips image URLs and markers from the content before
 * HTML rendering, and attaches fresh click listeners. The reply area opens SendCommentsActivity
 * and then finishes the hosting context. The avatar opens either DoctorDetialActivity or
 * MyMessageActivity. The fields articleId, contentString and otherDoctorId are shared by all rows
 * and are overwritten on each bind or click.
 */
package com.ixnonex.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixnonex.android.R;
import com.ixnonex.android.function.DoctorDetialActivity;
import com.ixnonex.android.function.MyMessageActivity;
import com.ixnonex.android.function.SendCommentsActivity;
import com.ixnonex.android.picture.MyImageLoader;
import com.ixnonex.android.util.CommonFields;
import com.ixnonex.android.util.SystemHelper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnreadCommentsAdapter extends BaseAdapter{

	/**
	 * Captured from SystemHelper.activity when the adapter is built. The click handlers use it to
	 * start screens and to read the current doctor id, while finishing is done on context instead.
	 */
	private Activity activity =SystemHelper.activity;
	private LayoutInflater inflater;
	/**
	 * One map per row, read on every call rather than copied. getCount takes its size, so it must
	 * not be null.
	 */
	private ArrayList<HashMap<String, String>> data;
	public MyImageLoader imageLoader;
	private Context context;
	private String regularExpressions = "<[^>]*>";
	private List<String> regularExpressionsList = new ArrayList<String>();
	private ImageView headImage,contentImage;
	private String articleId;
	String ip = "";// IP地址
	RequestParams params = new RequestParams();
	AsyncHttpClient client = new AsyncHttpClient();
	private String TextUrl = "";
	private String imgUrl = "http://203.0.113.10:8888/E-Beans/resource/images/ixnonex_logo.png";
	private String titleU = "";
	private String summary = "摘要";
	private String coverUrl = "图片utl";
	private String textU = "文本内容";
	private Intent intent;
	private String regex ="([\u4e00-\u9fa5]+)";
	private String otherDoctorId,picString,contentString,withoutPic;
	private Handler handler;
	private CommonFields commonFields;

	// 从Constructor中传入Context和数据源
	public UnreadCommentsAdapter(Context paraContext, ArrayList<HashMap<String, String>> arrayList, File file) {
		// paraContext must be an Activity, because the reply click handler casts it in order to
		// finish it.
		context = paraContext;
		data = arrayList;
		inflater = LayoutInflater.from(paraContext);
		imageLoader = new MyImageLoader(context.getApplicationContext());
		commonFields = CommonFields.getInstance(context.getApplicationContext());
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the Integer position itself, not the row map, so callers index data to reach the
		// row.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Holds a row's child views so findViewById runs only once per inflated view; it is stored as
	 * the view's tag.
	 */
	private final class DataWrapper {
	    public ImageView headPortrait,articleImage;
		public TextView name,time,title,replydoctorId,content,commentsContent;
		public RelativeLayout replyLayout,contentLayout;
	    public DataWrapper(ImageView headPortrait,ImageView articleImage, 
	    		TextView name, TextView time, TextView title, TextView replydoctorId, TextView content, 
	    		RelativeLayout replyLayout, RelativeLayout contentLayout, TextView commentsContent) {
	        this.headPortrait = headPortrait;
	        this.articleImage = articleImage;
	        this.name = name;
			this.time = time;
			this.title = title;
			this.replydoctorId = replydoctorId;
			this.content = content;
			this.replyLayout = replyLayout;
			this.contentLayout = contentLayout;
			this.commentsContent = commentsContent;
	    }
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		DataWrapper wrapper = null;
		
		// Only a fresh view is inflated and scanned; a recycled view supplies its cached wrapper
		// through getTag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.unread_comment_item, null);
			ImageView headPortrait = (ImageView) convertView.findViewById(R.id.head_portrait);
			ImageView articleImage = (ImageView) convertView.findViewById(R.id.myhead_portrait);
			TextView name = (TextView) convertView.findViewById(R.id.name);
			TextView time = (TextView) convertView.findViewById(R.id.time);
			TextView title = (TextView)convertView.findViewById(R.id.title);
			TextView replydoctorId = (TextView)convertView.findViewById(R.id.replydoctorId);
			TextView content = (TextView)convertView.findViewById(R.id.content);
			RelativeLayout replyLayout = (RelativeLayout) convertView.findViewById(R.id.reply_layout);
			RelativeLayout contentLayout = (RelativeLayout) convertView.findViewById(R.id.content_layout);
			TextView commentsContent = (TextView)convertView.findViewById(R.id.comments_content);
			
			// These fields keep the views of the most recently inflated row only, not of the row
			// being bound.
			headImage = headPortrait;
			contentImage = articleImage;
			
			wrapper = new DataWrapper(headPortrait, articleImage, name, time, title, replydoctorId, content, replyLayout, contentLayout, commentsContent);
			convertView.setTag(wrapper);
		} else {
			wrapper = (DataWrapper) convertView.getTag();
		}
		
		String otherDoctor_photo = data.get(position).get("otherProtrait");
		// Both images are cleared first so a recycled view never keeps the previous row's pictures
		// while a new load runs or when this row has none.
		wrapper.headPortrait.setImageDrawable(null);
		wrapper.articleImage.setImageDrawable(null);
		// Only non-empty values other than the text "null" are loaded, and the relative path is
		// prefixed with commonFields.getURL(null).
		if(!"".equals(otherDoctor_photo) && !"null".equals(otherDoctor_photo) ){
			otherDoctor_photo = commonFields.getURL(null)+otherDoctor_photo;
		SystemHelper.imageLoader.displayImage(
					otherDoctor_photo, wrapper.headPortrait, SystemHelper.getOptios(100), null);// 下载图片
		}
		
		String replyid = data.get(position).get("replydoctorId");

		// Both branches are needed because views are recycled: without the GONE branch, a previous
		// row's reply id would stay visible.
		if(!"".equals(replyid) && replyid!=null){
			wrapper.replydoctorId.setText(replyid);
			wrapper.replydoctorId.setVisibility(View.VISIBLE);
		}else {
			wrapper.replydoctorId.setVisibility(View.GONE);
		}
		
		// Overwritten on every bind, so it holds the last bound row; the click handler reads
		// articleId from data by position instead.
		articleId = data.get(position).get("articleId");
		
		String name = data.get(position).get("name");
		String time = data.get(position).get("time");
		String title = data.get(position).get("title");
		String commentsContent = data.get(position).get("commentsContent");
		String content = data.get(position).get("content");
		// Working copy of the content, which the articleMapping loop and the marker removal
		// shorten before rendering.
		contentString = content;
		
		// articleMapping is a JSON array of objects with relativeUrl and actualUrl. Only entry 0
		// is shown as the article image, but every entry's actualUrl is cut from the text. With
		// two entries, the first picture shows and both URLs vanish from the content. A
		// JSONException stops the loop and keeps the cuts already made.
		String urlString = data.get(position).get("articleMapping");
		if(urlString!=null && !"".equals(urlString.trim())){
			try {
				JSONArray jsonArr = new JSONArray(urlString);
				for (int i = 0; i < jsonArr.length(); i++) {
					if(i<1){
					//这里是解析后的URL
						SystemHelper.imageLoader.displayImage(commonFields.getURL(null)
								+ ((JSONObject) jsonArr.get(i)).getString("relativeUrl"), wrapper.articleImage,
								SystemHelper.getOptios(0));
					}
					contentString = contentString.replace((((JSONObject) jsonArr.get(i)).getString("actualUrl")),"");
				}
			} catch (JSONException e) {
					e.printStackTrace();
			}
		}
		// Removes every occurrence of the marker 【p,t】; it contains no regex special characters,
		// so it matches literally.
		contentString = contentString.replaceAll("【p,t】","");
		imageLoader.loadHtml(contentString, wrapper.content);

		imageLoader.loadHtml(commentsContent, wrapper.commentsContent);

		wrapper.name.setText(name);
		wrapper.time.setText(time);
		wrapper.title.setText(title);
		
		// Listeners are replaced on every bind so they capture this row's final position rather
		// than one from a recycled view.
		wrapper.replyLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					// The row's doctorId becomes replyId, while doctorId carries the current
					// user's id from SystemHelper.getDoctorId.
					otherDoctorId = data.get(position).get("doctorId");				
					SystemHelper.setpath(activity, null);
					intent = new Intent(activity, SendCommentsActivity.class);
					intent.putExtra("firstComment", "unreadComments");
					intent.putExtra("doctorId", SystemHelper.getDoctorId(activity));
					intent.putExtra("replyId", otherDoctorId);
					intent.putExtra("articleId", data.get(position).get("articleId"));
					intent.putExtra("pId", data.get(position).get("pId"));
					intent.putExtra("mark", "com");

					// The new screen is started before the host context is finished, and
					// overridePendingTransition(0, 0) suppresses the switch animation.
					activity.startActivity(intent);
					((Activity)context).finish();
					((Activity)context).overridePendingTransition(0, 0);
				}
		});
		
		/** 给头像添加监听，弹到个人主页 **/
		wrapper.headPortrait.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					otherDoctorId = data.get(position).get("doctorId");			
					String thisDoctorId = SystemHelper.getDoctorId(activity);
					Intent intent = new Intent();
					// A different doctor's avatar opens DoctorDetialActivity and the user's own
					// opens MyMessageActivity; both receive the row's doctorId.
					if (!thisDoctorId.equals(otherDoctorId)) {
						intent.setClass(activity, DoctorDetialActivity.class);
					} else {
						intent.setClass(activity, MyMessageActivity.class);
					}
					intent.putExtra("doctorId", otherDoctorId);
					activity.startActivity(intent);
				}
		});
		
		return convertView;
	}

	/**
	 * Returns null for every argument and resolves no resource.
	 */
	protected String getString(int appName) {
		return null;
	}

}
