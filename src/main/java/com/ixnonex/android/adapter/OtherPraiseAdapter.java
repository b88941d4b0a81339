/*
 * A list adapter that shows one row per entry from the caller's list of string maps: avatar, name,
 * formatted time, title, one article image as a logo, and HTML content with article image URLs
 * stripped out. The comment button starts SendCommentsActivity with the row's article, doctor and
 * replay ids and finishes the current activity. Tapping the avatar opens either a doctor detail
 * screen or the user's own message screen, depending on whether the row's replay id equals the
 * current doctor id. The contentString and doctorId fields are overwritten on each bind or click.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixnonex.android.R;
import com.ixnonex.android.function.DoctorDetialActivity;
import com.ixnonex.android.function.MyMessageActivity;
import com.ixnonex.android.function.SendCommentsActivity;
import com.ixnonex.android.picture.MyImageLoader;
import com.ixnonex.android.util.CommonFields;
import com.ixnonex.android.util.SystemHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OtherPraiseAdapter extends BaseAdapter {
	private static LayoutInflater inflater = null;
	private Activity activity = SystemHelper.activity;
	private ArrayList<HashMap<String, String>> data;
	private String regularExpressions = "<[^>]*>";
	/**
	 * Scratch buffer reused by every getView call; it holds only the row being bound.
	 */
	private String contentString;
	private String withoutPic;
	private List<String> regularExpressionsList = new ArrayList<String>();
	private CommonFields commonFields;
	private String picString;
	private MyImageLoader imageLoader;

	public OtherPraiseAdapter(Activity activity, ArrayList<HashMap<String, String>> data,
			File cache) {
		this.activity = activity;
		this.data = data;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		commonFields = CommonFields.getInstance(activity
				.getApplicationContext());
		// Used here only to render the cleaned HTML content.
		imageLoader = new MyImageLoader(activity.getApplicationContext());
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View view, ViewGroup parent) {
		final ImageView portrait;
		final TextView name;
		final TextView title;
		final TextView time;
		final TextView content;
		ImageView id_logo;
		final LinearLayout comment_btn;

		if (view == null) {
			view = inflater.inflate(R.layout.otherpraise_item, null);
			portrait = (ImageView) view.findViewById(R.id.protiait);
			name = (TextView) view.findViewById(R.id.name);
			time = (TextView) view.findViewById(R.id.time);
			title = (TextView) view.findViewById(R.id.title);
			content = (TextView) view.findViewById(R.id.content);
			comment_btn = (LinearLayout) view.findViewById(R.id.collect_layout);
			id_logo = (ImageView) view.findViewById(R.id.id_logo);
			headImage = portrait;

			DataWrapper wrapper = new DataWrapper(portrait, name, time, title,
					content, comment_btn, id_logo);
			view.setTag(wrapper);
		} else {
			DataWrapper wrapper = (DataWrapper) view.getTag();
			// The holder's constructor at creation takes (avatar, name, time, title, content,
			// button, logo) in that order.
			portrait = wrapper.portrait;
			name = wrapper.name;
			time = wrapper.time;
			title = wrapper.title;
			content = wrapper.content;
			comment_btn = wrapper.comment_btn;
			id_logo = wrapper.id_logo;
		}

		// Set on every bind so the listener reads the map of this row's position.
		comment_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the "doctorId" key, while the avatar listener writes the "replay" key into
				// this same field.
				doctorId = data.get(position).get("doctorId");
				String replay = data.get(position).get("replay");
				String articleId = data.get(position).get("articleId");
				SystemHelper.setpath(activity, null);
				Intent intent = new Intent(activity,
						SendCommentsActivity.class);
				intent.putExtra("firstComment", "praise");
				intent.putExtra("articleId", articleId);
				intent.putExtra("replay", replay);
				intent.putExtra("doctorId", doctorId);
				intent.putExtra("mark", "pra");
				System.out.println(articleId + "+" + replay + "+" + doctorId);
				activity.startActivity(intent);
				System.out.println("--------------------" + activity);
				// Closes this screen after the launch, and overridePendingTransition(0, 0) turns
				// off the switch animation.
				activity.finish();
				activity.overridePendingTransition(0, 0);
			}
		});

		String url = data.get(position).get("protiait");
		// Both images are cleared first because a recycled view may still show the last row's
		// pictures.
		portrait.setImageDrawable(null);
		id_logo.setImageDrawable(null);
		// An empty url or the literal text "null" leaves the avatar blank; any other value is
		// loaded with the base URL in front.
		if (!"".equals(url) && !"null".equals(url)) {
			url = commonFields.getURL(null) + url;
			SystemHelper.imageLoader.displayImage(url, portrait,
					SystemHelper.getOptios(150), null);
		}
		name.setText(data.get(position).get("name"));
		time.setText(SystemHelper.changeTime( data.get(position).get("time")));
		title.setText(data.get(position).get("title"));
		contentString = data.get(position).get("content");

		if (data.get(position).get("articleMapping") != null
				&& !"".equals(data.get(position).get("articleMapping").trim())) {
			try {

				// Expects a JSON array of objects, each holding a relativeUrl and an actualUrl.
				JSONArray jsonArr = new JSONArray(data.get(position).get(
						"articleMapping"));
				for (int i = 0; i < jsonArr.length(); i++) {
					// Only the first entry sets the logo. With three entries, the logo comes from
					// entry 0 and all three actualUrl values are removed from the content.
					if (i < 1) {

						SystemHelper.imageLoader.displayImage(commonFields
								.getURL(null)
								+ ((JSONObject) jsonArr.get(i))
										.getString("relativeUrl"), id_logo,
								SystemHelper.getOptios(0));

					}

					System.out.println(((JSONObject) jsonArr.get(i))
							.getString("actualUrl") + "代替换");

					// String.replace is literal and removes every occurrence, not just the first.
					contentString = contentString.replace(
							((JSONObject) jsonArr.get(i)).getString(
									"actualUrl"), "");
				}
			} catch (JSONException e) {
				// A parse error ends the loop early: removals already made stay, and the content
				// is still rendered below.
				e.printStackTrace();
			}

		}
		// Removes every occurrence of this marker before the text is rendered.
		contentString = contentString.replaceAll("【p,t】", "");
		imageLoader.loadHtml(contentString, content);

		portrait.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				doctorId = data.get(position).get("replay");
				String myDoctorId = SystemHelper.getDoctorId(activity);
				Intent intent = new Intent();
				// If replay is missing, doctorId is null, equals returns false, and the detail
				// screen opens.
				if (!myDoctorId.equals(doctorId)) {
					intent.setClass(activity, DoctorDetialActivity.class);
				} else {
					intent.setClass(activity, MyMessageActivity.class);
				}
				intent.putExtra("doctorId", doctorId);
				activity.startActivity(intent);
			}
		});
		return view;
	}

	/**
	 * Always returns null.
	 */
	protected String getString(int appName) {
		return null;
	}

	/**
	 * Holds the widgets that one inflated row's views need, stored in the view tag.
	 */
	private final class DataWrapper {
		public ImageView id_logo;
		public ImageView portrait;
		public TextView name;
		public TextView title;
		public TextView time;
		public TextView content;
		public LinearLayout comment_btn;

		public DataWrapper(ImageView portrait, TextView name, TextView time,
				TextView title, TextView content, LinearLayout comment_btn,
				ImageView id_logo) {
			this.portrait = portrait;
			this.name = name;
			this.time = time;
			this.title = title;
			this.content = content;
			this.comment_btn = comment_btn;
			this.id_logo = id_logo;
		}
	}

	private ImageView headImage;
	private String doctorId;
}
