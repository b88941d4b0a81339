/*
 * Binds a list of row maps, keyed by strings such as "type", "name", "time", "content" and
 * "articleMapping", to rows inflated from one shared item layout. getView inflates a row and
 * caches its views in a ViewHolder only when no recycled row is passed. On every call it then
 * resets visibility from the row's "type". Type "3" shows the second avatar and hides the title,
 * content, tag and comment parts. Other types show those parts, and type "5" also shows comments.
 * Both avatars get listeners that open either the user's own page or a doctor detail page.
 */
package com.ixnonex.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import com.ixnonex.android.picture.MyImageLoader;
import com.ixnonex.android.util.CommonFields;
import com.ixnonex.android.util.SystemHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DynamicAdapter extends BaseAdapter {
	private Context ctx;

	private ArrayList<HashMap<String, Object>> data;
	private CommonFields commonFields;
	private MyImageLoader myImageLoader;
	private static final String TAG = DynamicAdapter.class.getSimpleName();
	/**
	 * Read from a static in SystemHelper when the adapter is built. It supplies the image loader's
	 * context and launches the click intents, so it must already be set.
	 */
	private Activity activity = SystemHelper.activity;
	/**
	 * data must be non-null, since getCount reads its size. It is held by reference, so the row
	 * count follows the list's current size.
	 */
	public DynamicAdapter(Context context, ArrayList<HashMap<String, Object>> data) {
		this.ctx = context;
		this.data = data;
		mInflater = LayoutInflater.from(context);
		commonFields = CommonFields.getInstance(ctx.getApplicationContext());
		myImageLoader = new MyImageLoader(activity.getApplicationContext());
	}

	private LayoutInflater mInflater;

	public int getCount() {
		return data.size();
	}

	public Object getItem(int arg0) {

		return null;
	}

	public long getItemId(int arg0) {

		return 0;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		// A fresh array is built on each call, but it is stored in the holder only when a new row
		// is inflated; recycled rows keep their own array.
		ImageView[] pictureArr = new ImageView[3];
		// Every row map needs a non-null "type" entry, or toString throws.
		String dyType = data.get(position).get("type").toString().trim();
		// Visibility set in this branch is only a first pass. The code after it sets visibility
		// again on every call, because a recycled row may have shown another type.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.dynamic_item, null);
			holder = new ViewHolder();
			holder.secondHeadImg = (ImageView) convertView.findViewById(R.id.dynamic_second_head);//转发头像
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.content = (TextView) convertView.findViewById(R.id.content);
			holder.mark = (TextView) convertView.findViewById(R.id.signText);
			holder.markTwo = (TextView) convertView.findViewById(R.id.signText_two);
			holder.comments = (TextView) convertView.findViewById(R.id.dynamic_comments);
			if ("3".equals(dyType)) {
				holder.secondHeadImg.setVisibility(View.VISIBLE);
			} else if ("5".equals(dyType)) {
				holder.comments.setVisibility(View.VISIBLE);
			} else {
				RelativeLayout markLayout = (RelativeLayout) convertView.findViewById(R.id.fourthline);
				holder.secondHeadImg.setVisibility(View.GONE);
				/*如果不是转发，则显示一四行*/
				markLayout.setVisibility(View.VISIBLE);
				holder.title.setVisibility(View.VISIBLE);
				holder.content.setVisibility(View.VISIBLE);
				ImageView titleImg = (ImageView) convertView.findViewById(R.id.titleimage);
				titleImg.setVisibility(View.VISIBLE);
			}

			pictureArr[0] = (ImageView) convertView.findViewById(R.id.pic_one);
			pictureArr[1] = (ImageView) convertView.findViewById(R.id.pic_two);
			pictureArr[2] = (ImageView) convertView.findViewById(R.id.pic_three);
			holder.pictureArr = pictureArr;

			holder.firstHeadImg = (ImageView) convertView.findViewById(R.id.dynamic_first_head);
			holder.name = (TextView) convertView.findViewById(R.id.dynamic_name);
			holder.dynamic = (TextView) convertView.findViewById(R.id.dynamic_detial);
			holder.time = (TextView) convertView.findViewById(R.id.dynamic_time);
			holder.signImage = (ImageView) convertView.findViewById(R.id.signImage);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		/*设置上面部分*/
		String firstUrl = (String) data.get(position).get("firstHead");
		/*加载的是动态第一行的头像*/
		holder.firstHeadImg.setImageDrawable(null);
		if (!(firstUrl == null || "".equals(firstUrl))) {
			SystemHelper.imageLoader.displayImage(commonFields.getURL(null) + firstUrl, holder.firstHeadImg, SystemHelper.getOptios(100));
		}
		holder.name.setText((String) data.get(position).get("name"));//账号昵称
		holder.dynamic.setText((String) data.get(position).get("dynamicContent"));//动态的内容

		// SystemHelper formats the raw "time" string, then turns it into display text.
		holder.time.setText(SystemHelper.changeTime((SystemHelper.formatDate((String) data.get(position).get("time")))));
		String contentStr;
		/*全部赋值为不显示*/
		for (byte i = 0; i < 3; i++) {
			holder.pictureArr[i].setVisibility(View.GONE);
		}
		if ("3".equals(dyType)) {
			holder.secondHeadImg.setVisibility(View.VISIBLE);
			/*设置转发part*/
			String secondUrl = (String) data.get(position).get("secondHead");
			/*加载的是动态中转发的头像*/
			holder.secondHeadImg.setImageDrawable(null);
			if (!(secondUrl == null || "".equals(secondUrl))) {
				SystemHelper.imageLoader.displayImage(commonFields.getURL(null) + secondUrl, holder.secondHeadImg, SystemHelper.getOptios(100));
			}
			/*隐藏非转发*/
			RelativeLayout markLayout = (RelativeLayout) convertView.findViewById(R.id.fourthline);
			markLayout.setVisibility(View.GONE);
			holder.title.setVisibility(View.GONE);
			holder.content.setVisibility(View.GONE);
			holder.comments.setVisibility(View.GONE);
			ImageView titleImg = (ImageView) convertView.findViewById(R.id.titleimage);
			titleImg.setVisibility(View.GONE);
		} else {
			RelativeLayout markLayout = (RelativeLayout) convertView.findViewById(R.id.fourthline);
			/*如果不是转发，则显示一四行*/
			holder.secondHeadImg.setVisibility(View.GONE);
			holder.comments.setVisibility(View.GONE);
			markLayout.setVisibility(View.VISIBLE);
			holder.title.setVisibility(View.VISIBLE);
			holder.content.setVisibility(View.VISIBLE);
			ImageView titleImg = (ImageView) convertView.findViewById(R.id.titleimage);
			titleImg.setVisibility(View.VISIBLE);
			holder.title.setText((String) data.get(position).get("title"));//标题

			contentStr = (String) data.get(position).get("content");

			String articleMapping = (String) data.get(position).get("articleMapping");
			System.out.println("动态那边的: " + articleMapping);
			String pictureUrl;
			// The literal text "null" is treated like a missing value.
			if (articleMapping != null && (!"null".equals(articleMapping))) {
				try {
					JSONArray pictureJArr = new JSONArray(articleMapping);
					for (int i = 0; i < pictureJArr.length(); i++) {
						// The slot index equals the array index, so a blank entry at index 1
						// leaves the second slot hidden.
						if (i < 3 && !"".equals(pictureJArr.get(i).toString().trim())) {
							pictureUrl = commonFields.getURL(null) + ((JSONObject) pictureJArr.get(i)).getString("relativeUrl");
							holder.pictureArr[i].setVisibility(View.VISIBLE);
							SystemHelper.imageLoader.displayImage(pictureUrl, holder.pictureArr[i], SystemHelper.getOptios(0), null);
						}
						// This runs for every non-blank entry, including those past the third, so
						// every picture's actualUrl is stripped from the text even when no slot
						// shows it.
						if (!"".equals(pictureJArr.get(i).toString().trim())) {
							contentStr = contentStr.replace(((JSONObject) pictureJArr.get(i)).getString("actualUrl"), "");
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
			contentStr = contentStr.replaceAll("【p,t】", "");

			// Text over 120 characters is cut to 100 plus "...". For example, 150 characters
			// become 103, while 110 characters are left as they are.
			if (contentStr.length() > 120) {
				contentStr = contentStr.substring(0, 100) + "...";
			}

			// The shortened text is rendered as HTML into the content view.
			myImageLoader.loadHtml(contentStr, holder.content);
			String mark = (String) data.get(position).get("mark");
			holder.mark.setVisibility(View.VISIBLE);
			holder.markTwo.setVisibility(View.VISIBLE);
			holder.signImage.setVisibility(View.VISIBLE);
			// For "a,b,c" the first tag shows "a" and the second shows "b c". A single tag hides
			// the second view. A null or blank value hides both tags and the icon.
			if (mark != null && !"".equals(mark.trim()) && mark.indexOf(",") != -1) {
				holder.mark.setText(mark.substring(0, mark.indexOf(",")));
				holder.markTwo.setText(mark.substring(mark.indexOf(",") + 1).replace(",", " "));
			} else if (mark != null && !"".equals(mark.trim())) {
				holder.mark.setText(mark.trim());
				holder.markTwo.setVisibility(View.GONE);
			} else {
				holder.signImage.setVisibility(View.GONE);
				holder.mark.setVisibility(View.GONE);
				holder.markTwo.setVisibility(View.GONE);
			}
			// Comments appear only for type "5", after the lines above have hidden them for every
			// non-"3" row.
			if ("5".equals(dyType)) {
				holder.comments.setVisibility(View.VISIBLE);
				String comment = (String) data.get(position).get("comments");
				// Plain text is set first, then the same string is rendered as HTML into the view.
				holder.comments.setText(comment);
				myImageLoader.loadHtml(comment, holder.comments);
			}
		}
		/*
		 * 点击第一行的头像：是自己则打开自己的资料，否则打开该医生的详情
		 */
		holder.firstHeadImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Listeners are replaced on every call, so a recycled row reads the map at its
				// current position.
				String doctorId = (String) data.get(position).get("doctorId");
				String mDoctorId = SystemHelper.getDoctorId(activity);
				Intent intent = new Intent();
				// mDoctorId must be non-null. A row whose doctorId is null or differs from it
				// opens DoctorDetialActivity; a match opens MyMessageActivity.
				if (!mDoctorId.equals(doctorId)) {
					intent.setClass(activity, DoctorDetialActivity.class);
				} else {
					intent.setClass(activity, MyMessageActivity.class);
				}
				intent.putExtra("doctorId", doctorId);
				activity.startActivity(intent);
			}
		});
		/*
		 * 如果点击的是转发的头像：则判断是否是自己，是自己则打开自己，否则打开该医生的详情
		 */
		holder.secondHeadImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Uses the same routing as the first avatar, but keyed by "doctorToId".
				String doctorId = (String) data.get(position).get("doctorToId");
				String mDoctorId = SystemHelper.getDoctorId(activity);
				Intent intent = new Intent();
				if (!mDoctorId.equals(doctorId)) {
					intent.setClass(activity, DoctorDetialActivity.class);
				} else {
					intent.setClass(activity, MyMessageActivity.class);
				}
				intent.putExtra("doctorId", doctorId);
				activity.startActivity(intent);
			}
		});
		return convertView;
	}

	/**
	 * Stored as the row's tag so recycled rows skip findViewById. pictureArr holds the three
	 * picture slots in order.
	 */
	static class ViewHolder {
		public ImageView[] pictureArr;
		public ImageView firstHeadImg;
		public ImageView secondHeadImg;
		public ImageView signImage;
		public TextView name;
		public TextView time;
		public TextView dynamic;
		public TextView title;
		public TextView content;
		public TextView mark;
		public TextView markTwo;
		public TextView comments;
	}
}
