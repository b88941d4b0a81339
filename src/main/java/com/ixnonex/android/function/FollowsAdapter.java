/*
 * Draws the row maps built by FollowFragment as doctor items showing a head image, id, name and
 * counts. It keeps the list it is given rather than a copy, so rows the fragment adds show after
 * notifyDataSetChanged. When the selected doctor is the logged-in one, each row shows an unfollow
 * control that posts the change and removes the row at once.
 */
package com.ixnonex.android.function;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnonex.android.R;
import com.ixnonex.android.handler.HttpResponseHandler;
import com.ixnonex.android.util.CommonFields;
import com.ixnonex.android.util.SystemHelper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class FollowsAdapter extends BaseAdapter {
	private LayoutInflater mInflater = null;
	private List<Map<String, Object>> followlist = new ArrayList<Map<String, Object>>();
	private CommonFields commonFields;
	protected Context context;
	private String contentString;

	public FollowsAdapter(FragmentActivity activity,
			List<Map<String, Object>> list, Object object) {
		followlist = list;
		System.out.println("-----follow赋值-----");
		System.out.println(list.size());
		context = activity;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		commonFields = CommonFields.getInstance(context);
	}
	@Override
	public int getCount() {
		return followlist.size();
	}
	@Override
	public Object getItem(int position) {
		// Rows are not exposed here; FollowFragment reads the id from the row's fansAndFollowId
		// view instead.
		return null;
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Views are inflated once and their children cached in the tag, so recycled views reuse
		// them.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.doctor_items, null);
			holder.doctorID = (TextView) convertView.findViewById(R.id.fansAndFollowId);
			holder.head = (ImageView) convertView.findViewById(R.id.animal);
			holder.name = (TextView) convertView.findViewById(R.id.cn_word);
			holder.counts = (TextView) convertView.findViewById(R.id.en_word);
			holder.unfollow = (TextView) convertView.findViewById(R.id.speaker);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Images load only for a headUrl that is neither empty nor "null", prefixed by the base
		// from getURL(null).
		if(!"".equals((String)followlist.get(position).get("headUrl"))&&!"null".equals((String)followlist.get(position).get("headUrl"))){
			SystemHelper.imageLoader.displayImage(commonFields.getURL(null) + (String)followlist.get(position).get("headUrl"),
					holder.head, 
				     SystemHelper.getOptios(100));
		}
		holder.doctorID.setText((String)followlist.get(position).get("doctorID"));
		holder.name.setText((String)followlist.get(position).get("name"));	
		// For 5 fans and 3 follows this shows "5粉丝       3关注".
		holder.counts.setText(followlist.get(position).get("fansCount")+"粉丝"+"       "+followlist.get(position).get("followerCount")+"关注");
		System.out.println("赋值2");
		// The unfollow control is shown only when the follower list being viewed belongs to the
		// logged-in doctor.
		if(SystemHelper.getSelectDoctorId(context).equals(SystemHelper.getDoctorId(context))){
			convertView.findViewById(R.id.speaker).setVisibility(View.VISIBLE);
			holder.unfollow.setOnClickListener(new View.OnClickListener() {

			
				public void onClick(View v) {
					System.out.println("点击取消关注 ");
					commonFields.getURL("URL_SELFOLLOWERS");
					AsyncHttpClient client = new AsyncHttpClient();
					RequestParams params = new RequestParams();
					// followeredId is the row's id, which FollowFragment fills from
					// followeredDoctor.id; type "1" is sent with it.
					params.put("followeredId",(String) followlist.get(position).get("id"));
					
					params.put("followerId", SystemHelper.getDoctorId(context) + "");
					params.put("type", "1");
					String ip = commonFields.getURL("URL_CHANGEFOLLOWERS");
					// No dialog is passed, and neither callback changes the list.
					client.post(ip, params,new HttpResponseHandler(context,null) {
								@Override
								public void success(JSONObject jsonObject) {
									System.out.println("jsonObject"+jsonObject);
								
								}

								@Override
								public void error(JSONObject jsonObject) {
			
								}
							});
					// position is the one bound when this view was drawn. The row is removed
					// before the reply arrives, whatever the outcome.
					followlist.remove(position);
					notifyDataSetChanged();
				}
				
			});	
		}
		
		return convertView;
	}
}
