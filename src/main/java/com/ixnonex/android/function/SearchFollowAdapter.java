/*
 * Builds the rows of the doctor search list from an id list and an id-to-fields map shared with
 * the activity. getView inflates a row once, caches its child views in a DataWrapper tag, and on
 * reuse rebinds them from the map: head image, id, name, intro, and a label always set to "+关注".
 * Tapping the portrait opens DoctorDetialActivity for that row's id. Every id in the list must
 * have a map entry, or the lookups in getView throw.
 */
package com.ixnonex.android.function;

import android.app.Activity;
import android.app.Service;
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
import com.ixnonex.android.util.CommonFields;
import com.ixnonex.android.util.SystemHelper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchFollowAdapter extends BaseAdapter {

	/**
	 * The constructor replaces this value with its own argument.
	 */
	private Activity activity = SystemHelper.activity;

	private Intent intent;
	private ImageView headImage;
	/**
	 * Static, so each new adapter replaces the inflater used by every instance.
	 */
	private static LayoutInflater inflater;
	private Handler handler;
	private String doctorId;
	private Boolean HasPraise = false;
	String ip = "";
	String ipArticle = "";
	RequestParams params = new RequestParams();
	AsyncHttpClient client = new AsyncHttpClient();
	private String TextUrl = "";
	private String regex = "([\u4e00-\u9fa5]+)";
	private String imgUrl = "http://203.0.113.10:8888/E-Beans/resource/images/ixnonex_logo.png";
	private String titleU = "";
	private String summary = "摘要";
	private String coverUrl = "图片utl";
	private String textU = "文本内容";
	private String isDelete = null;
	private String regularExpressions = "<img[^>]*>";
	private List<String> regularExpressionsList = new ArrayList<String>();
	private int length = 0;
	private List<String> list = new ArrayList<String>();
	private Map<String, Map<String, Object>> map = new HashMap<String, Map<String, Object>>();
	private CommonFields commonFields;

	/**
	 * Keeps the caller's list and map rather than copies, so changes the activity makes show up on
	 * the next getView.
	 */
	public SearchFollowAdapter(Activity context, List<String> list,
			Map<String, Map<String, Object>> map) {

		this.activity = context;
		this.list = list;
		this.map = map;
		inflater = (LayoutInflater) activity
				.getSystemService(Service.LAYOUT_INFLATER_SERVICE);

		commonFields = CommonFields.getInstance(activity.getApplicationContext());

		System.out.println("加载适配器" + list.size());

	}

	public int getCount() {
		System.out.println("getcount（）" + list.size());

		// The row count is the id list size, and getItem and getItemId both just return the
		// position.
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		System.out.println("***************************");
		ImageView protiait;
		TextView name;
		TextView doctorId;
		TextView synopsis;
		RelativeLayout btn;
		TextView gzTextView;

		// A row is inflated only when there is none to recycle, and its child views are looked up
		// once and stored in the tag.
		if (convertView == null) {

			convertView = inflater.inflate(R.layout.item, null);

			protiait = (ImageView) convertView.findViewById(R.id.protiait);
			name = (TextView) convertView.findViewById(R.id.name);
			doctorId = (TextView) convertView.findViewById(R.id.doctor_id);
			synopsis = (TextView) convertView.findViewById(R.id.synopsis);
			btn = (RelativeLayout) convertView.findViewById(R.id.donate_btn);
			gzTextView = (TextView) convertView.findViewById(R.id.btnButton);
			// headImage ends up holding the portrait of the last row inflated.
			headImage = protiait;

			convertView.setTag(new DataWrapper(protiait, name, doctorId,
					synopsis, btn, gzTextView));

		} else {
			// A recycled row still shows the previous doctor until each view is overwritten below,
			// which is why the image is cleared before any load.
			DataWrapper dw = (DataWrapper) convertView.getTag();
			protiait = dw.protiait;
			name = dw.name;
			doctorId = dw.doctorId;
			synopsis = dw.synopsis;
			btn = dw.btn;
			gzTextView = dw.gzTextView;

		}

		// Loads an image only for a non-empty headUrl (JSON null arrives as "null"). The stored
		// path is appended to the base returned by getURL(null).
		protiait.setImageDrawable(null);
		if (!("".equals((String) map.get(list.get(position)).get("headUrl")))
				&& !"null".equals(map.get(list.get(position)).get("headUrl"))
				&& (String) map.get(list.get(position)).get("headUrl") != null) {

			System.out.println("headurl"
					+ (String) map.get(list.get(position)).get("headUrl"));
			SystemHelper.imageLoader.displayImage(
					(commonFields.getURL(null)) + ((String) map.get(list.get(position))
							.get("headUrl")), protiait, SystemHelper.getOptios(100), null);

		}

		// Appending "" turns a null value into the text "null". Name has already had "null"
		// replaced by a space, but intro has not.
		doctorId.setText((list.get(position)) + "");

		name.setText((String) map.get(list.get(position)).get("name") + "");

		synopsis.setText((String) map.get(list.get(position)).get("intro") + "");

		// The label and its colors are set on every bind, so a recycled row never keeps another
		// row's followed look.
		gzTextView.setText("+关注");

		gzTextView.setBackgroundResource(R.drawable.user_guanzhu_yes_button);
		gzTextView.setTextColor(Color.rgb(0, 179, 0));

		protiait.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				System.out.println("点击头像");
				System.out.println("doctorname"
						+ map.get(list.get(position)).get("name"));
				System.out.println("doctorId" + (list.get(position)));
				// position is final and captured here, so the click opens the doctor that was
				// bound when getView ran.
				Intent intent = new Intent(activity, DoctorDetialActivity.class);
				intent.putExtra("doctorId", (list.get(position)) + "");
				activity.startActivity(intent);

			}
		});

		return convertView;
	}

	protected String getString(int appName) {
		return null;
	}

	/**
	 * Holds one row's child views and is stored as that row's tag.
	 */
	private final class DataWrapper {
		public ImageView protiait;
		public TextView name;
		public TextView doctorId;
		public TextView synopsis;
		public RelativeLayout btn;
		public TextView gzTextView;

		public DataWrapper(ImageView protiait, TextView name, TextView doctorId,
				TextView synopsis, RelativeLayout btn, TextView gzTextView) {
			this.protiait = protiait;
			this.name = name;
			this.doctorId = doctorId;
			this.synopsis = synopsis;
			this.btn = btn;
			this.gzTextView = gzTextView;

		}
	}
}
