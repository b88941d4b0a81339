/*
 * A list adapter that binds the caller's rows (string maps with keys protiait, name, intro,
 * donate, articleId and tel) into item_myattention views, reusing each row's widgets through a
 * holder stored in the view tag. Each row's button shows one of two states, chosen by whether
 * donate is exactly "false". Tapping a row still in the "false" state switches the button in
 * place, writes donate "true" back into that row's map, and posts the article id, row tel and
 * current doctor id to the URL_ONSITESHARE address. The reply is ignored.
 */
package com.ixnonex.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixnonex.android.R;
import com.ixnonex.android.handler.HttpResponseHandler;
import com.ixnonex.android.util.CommonFields;
import com.ixnonex.android.util.SystemHelper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class MyAttentionAdapter extends BaseAdapter {
	/**
	 * Static, so each new adapter's constructor replaces the inflater for every instance with one
	 * from its own activity.
	 */
	private static LayoutInflater inflater = null;
	private Activity activity = SystemHelper.activity;
	/**
	 * The caller's list itself, not a copy; clicks write into its row maps, so any holder of the
	 * same list sees the change.
	 */
	private ArrayList<HashMap<String, String>> data;
	private Boolean HasPraise = false;
	String ip = "";
	String ipArticle = "";
	RequestParams params = new RequestParams();
	AsyncHttpClient client = new AsyncHttpClient();
	private String TextUrl = "";
	String regex = "([\u4e00-\u9fa5]+)";
	private Intent intent;
	private String imgUrl = "http://203.0.113.10:8888/E-Beans/resource/images/ixnonex_logo.png";
	private String titleU = "";
	private String summary = "摘要";
	private String coverUrl = "图片utl";
	private String textU = "文本内容";
	private String id;
	private String isDelete = null;
	private Handler handler;
	private String regularExpressions = "<img[^>]*>";
	private List<String> regularExpressionsList = new ArrayList<String>();
	/**
	 * Starts true; the share request is only posted while this is true.
	 */
	private boolean isoncl = true;
	private CommonFields commonFields;

	public MyAttentionAdapter(Activity a, ArrayList<HashMap<String, String>> d,
			File cache) {
		activity = a;
		data = d;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		commonFields = CommonFields.getInstance(activity
				.getApplicationContext());
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the boxed position rather than the row map, so callers must index the data list
		// themselves.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View view, ViewGroup parent) {
		final ImageView protiait;
		final TextView name;
		final TextView synopsis;
		final TextView gzTextView;
		RelativeLayout btn;

		// A fresh view gets its widgets looked up once and cached in the tag; a recycled view
		// reuses them.
		if (view == null) {
			view = inflater.inflate(R.layout.item_myattention, null);
			protiait = (ImageView) view.findViewById(R.id.protiait);
			name = (TextView) view.findViewById(R.id.name);
			synopsis = (TextView) view.findViewById(R.id.synopsis);
			btn = (RelativeLayout) view.findViewById(R.id.donate_btn);
			gzTextView = (TextView) view.findViewById(R.id.btnButton);
			// Keeps only the avatar of the most recently inflated row.
			headImage = protiait;

			DataWrapper dataWrapper = new DataWrapper(protiait, name, synopsis, btn,
					gzTextView);
			view.setTag(dataWrapper);
		} else {
			DataWrapper dataWrapper = (DataWrapper) view.getTag();
			protiait = dataWrapper.protiait;
			name = dataWrapper.name;
			synopsis = dataWrapper.synopsis;
			btn = dataWrapper.btn;
			gzTextView = dataWrapper.gzTextView;
		}

		// Empty, null or "null" paths clear the image view; otherwise the base URL is prefixed to
		// the relative path.
		if (!"".equals(data.get(position).get("protiait"))
				&& !"null".equals(data.get(position).get("protiait"))
				&& data.get(position).get("protiait") != null) {
			SystemHelper.imageLoader.displayImage(commonFields.getURL(null)
					+ data.get(position).get("protiait"), protiait,
					SystemHelper.getOptios(100));
		} else {
			// A recycled view would otherwise keep the previous row's avatar.
			protiait.setImageDrawable(null);
		}
		name.setText(data.get(position).get("name"));
		synopsis.setText(data.get(position).get("intro"));
		// 此处判断是否转发，根据是否转发修改状态
		if ("false".equals(data.get(position).get("donate"))) {
			gzTextView.setText("+转发");
			gzTextView.setBackgroundResource(R.drawable.user_guanzhu_yes_button);
			gzTextView.setTextColor(Color.rgb(0, 179, 0));
		} else {
			gzTextView.setText("已转发");
			gzTextView.setBackgroundResource(R.drawable.user_guanzhu_no_button);
			gzTextView.setTextColor(Color.rgb(255, 138, 0));
		}
		// 转发的OnClickListener
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				System.out.println(data.get(position).get("articleId") + "和"
						+ data.get(position).get("tel"));
				// findViewById also matches the view it is called on, so rl is the tapped button
				// itself.
				RelativeLayout rl = (RelativeLayout) v
						.findViewById(R.id.donate_btn);
				TextView based_tv = (TextView) rl.findViewById(R.id.btnButton);
				// 此处判断是否转发，根据是否转发修改状态,想服务器提交信息
				if ("false".equals(data.get(position).get("donate"))) {
					if (isoncl) {
						based_tv.setText("已转发");
						based_tv.setTextColor(Color.rgb(255, 138, 0));
						based_tv
								.setBackgroundResource(R.drawable.user_guanzhu_no_button);
						// The button and the map are updated before the server answers and are not
						// changed back by the empty error callback.
						data.get(position).put(("donate"), "true");

						AsyncHttpClient client = new AsyncHttpClient();
						RequestParams params = new RequestParams();
						params.put("articleId", data.get(position).get(
								"articleId"));
						params.put("doctorId", data.get(position).get("tel"));
						params.put("id", SystemHelper.getDoctorId(SystemHelper
								.getContext()));
						client.post(commonFields
								.getURL("URL_ONSITESHARE"), params,
								new HttpResponseHandler(activity, null) {

									@Override
									public void success(JSONObject response) {
									}

									@Override
									public void error(JSONObject errorResponse) {
									}
								});
					} else {
						isoncl = true;
					}

				}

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

	private final class DataWrapper {
		public ImageView protiait;
		public TextView name;
		public TextView synopsis;
		public RelativeLayout btn;
		public TextView gzTextView;

		public DataWrapper(ImageView protiait, TextView name,
				TextView synopsis, RelativeLayout btn, TextView gzTextView) {
			this.protiait = protiait;
			this.name = name;
			this.synopsis = synopsis;
			this.btn = btn;
			this.gzTextView = gzTextView;
		}
	}

	private ImageView headImage;
	private String doctorId;
}
