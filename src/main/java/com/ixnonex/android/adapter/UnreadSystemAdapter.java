/*
 * Shows unread system messages, each row a map with "time" and "content" entries. getView inflates
 * a row only when no recycled view is offered, caches its two text views in a DataWrapper tag,
 * sets the time as plain text and hands the content to MyImageLoader.loadHtml.
 */
package com.ixnonex.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixnonex.android.R;
import com.ixnonex.android.picture.MyImageLoader;
import com.ixnonex.android.util.CommonFields;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class UnreadSystemAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private ArrayList<HashMap<String, String>> data;
	public MyImageLoader imageLoader;
	private Context context;
	private CommonFields commonFields;

	// 从Constructor中传入Context和数据源
	public UnreadSystemAdapter(Context paraContext, ArrayList<HashMap<String, String>> arrayList, File file) {
		// Keeps the list reference, not a copy, so later changes to it are read by getCount and
		// getView.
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
		// Returns the position, not the row map.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Caches the two text views of a row so findViewById runs once per inflated view.
	 */
	private final class DataWrapper {
	    public TextView time,content;
	    public DataWrapper(TextView time, TextView content) {
	        this.time = time;
	        this.content = content;
	    }
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DataWrapper wrapper = null;
		
		// Fresh views are inflated and tagged with a wrapper; recycled ones recover it through
		// getTag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.unread_system_item, null);
			TextView time = (TextView) convertView.findViewById(R.id.message_time);
			TextView content = (TextView)convertView.findViewById(R.id.system_message);
			
			wrapper = new DataWrapper(time, content);
			convertView.setTag(wrapper);
		} else {
			wrapper = (DataWrapper) convertView.getTag();
		}
		
		String time = data.get(position).get("time");
		
		String contentString = data.get(position).get("content");
		
		wrapper.time.setText(time);
		
		// Content goes through loadHtml instead of setText, so it is rendered from markup rather
		// than shown raw.
		imageLoader.loadHtml(contentString, wrapper.content);

		return convertView;
	}

	/**
	 * Returns null for every argument.
	 */
	protected String getString(int appName) {
		return null;
	}

}
