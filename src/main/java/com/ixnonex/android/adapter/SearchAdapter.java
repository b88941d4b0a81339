/*
 * Binds search results, one map per row, into R.layout.first_page_item, showing the author's
 * portrait, name, time, title, content, comment text and a praise count with its icon. Child views
 * are cached in a DataWrapper tag on first inflation and reused on later binds. Each bind
 * re-attaches click listeners that capture the current position: share builds a share sheet,
 * comment opens the comment screen, praise flips the liked state and posts it, and the portrait
 * opens the doctor detail screen. Adapter fields such as params, summary, TextUrl and doctorId are
 * shared and overwritten by each click.
 */
package com.ixnonex.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.ixnonex.android.R;
import com.ixnonex.android.function.DoctorDetialActivity;
import com.ixnonex.android.function.SendCommentsActivity;
import com.ixnonex.android.handler.HttpResponseHandler;
import com.ixnonex.android.util.CommonFields;
import com.ixnonex.android.util.SystemHelper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class SearchAdapter extends BaseAdapter {

	private Activity activity;

	private Handler handler;
	private Boolean HasPraise = false;

	String requestUrl = "";

	private String doctorId;

	/**
	 * One instance reused by every praise click; each click overwrites type, articleId and
	 * doctorId before posting.
	 */
	RequestParams params = new RequestParams();
	AsyncHttpClient client = new AsyncHttpClient();

	private String TextUrl = "";
	/**
	 * Matches a run of one or more CJK Unified Ideographs; showShare keeps only the first such run
	 * as the share summary.
	 */
	String regex = "([\u4e00-\u9fa5]+)";

	/**
	 * Fixed image URL attached to every share, whatever the row.
	 */
	private String imgUrl = "http://203.0.113.10:8888/E-Beans/resource/images/ixnonex_logo.png";

	private String titleU = "";
	private String summary = "摘要";
	private String coverUrl = "图片utl";
	private String textU = "文本内容";

	/**
	 * Static, so all instances share it, and each constructor replaces it.
	 */
	private static LayoutInflater inflater = null;

	private ArrayList<HashMap<String, String>> data;
	private ImageView headImage; // 头像
	private CommonFields commonFields;

	public SearchAdapter(Activity activity,
			ArrayList<HashMap<String, String>> data, File cacheDir) {

		this.activity = activity;
		this.data = data;
		inflater = (LayoutInflater) this.activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		commonFields = CommonFields.getInstance(this.activity
				.getApplicationContext());

	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		System.out.println("getView的xiabiao:" + vi);
		ImageView thumb_image;
		TextView name;
		TextView time;
		TextView title;
		TextView content;
		TextView comment;
		LinearLayout comment_btn;
		LinearLayout share_btn;
		LinearLayout praise_btn;
		TextView praiseText;
		ImageView praiseImage;
		if (vi == null) {

			// Inflated without a parent, so the row root's layout params from the XML are not
			// applied.
			vi = inflater.inflate(R.layout.first_page_item, null);

			thumb_image = (ImageView) vi.findViewById(R.id.protiait); // 头像
			name = (TextView) vi.findViewById(R.id.name); // 名字
			time = (TextView) vi.findViewById(R.id.time); // 时间
			title = (TextView) vi.findViewById(R.id.title); // 标题
			content = (TextView) vi.findViewById(R.id.content); // 内容
			comment = (TextView) vi.findViewById(R.id.commentsText);
			comment_btn = (LinearLayout) vi.findViewById(R.id.comments);
			share_btn = (LinearLayout) vi.findViewById(R.id.share);
			praise_btn = (LinearLayout) vi.findViewById(R.id.praise);
			praiseText = (TextView) vi.findViewById(R.id.praiseText);
			praiseImage = (ImageView) vi.findViewById(R.id.praiseImage);
			headImage = thumb_image;// 用于加载服务器图片 头像
			// Argument order is share, comment, praise, matching the constructor rather than the
			// order the views were looked up above.
			vi.setTag(new DataWrapper(thumb_image, name, time, title, content,
					comment, share_btn, comment_btn, praise_btn,
					praiseText, praiseImage));
		} else {

			// Every recycled view was tagged when it was inflated, so this cast finds the holder.
			DataWrapper dataWrapper = (DataWrapper) vi.getTag();
			System.out.println(dataWrapper + "-----------------------");
			thumb_image = dataWrapper.thumb_image;
			name = dataWrapper.name;
			time = dataWrapper.time;
			title = dataWrapper.title;
			content = dataWrapper.content;
			comment = dataWrapper.comment;
			share_btn = dataWrapper.share_btn;
			comment_btn = dataWrapper.comment_btn;
			praise_btn = dataWrapper.praise_btn;
			praiseText = dataWrapper.praiseText;
			praiseImage = dataWrapper.praiseImage;
		}

		// 设置图片
		String url = data.get(position).get("protiait");
		// Skips the empty string and the literal text "null"; a skipped row shows no image.
		thumb_image.setImageDrawable(null);
		if (!"".equals(url) && !"null".equals(url)) {
			// A stored value such as a.png is requested as the base from commonFields.getURL(null)
			// followed by a.png.
			url = commonFields.getURL(null) + url;
			SystemHelper.imageLoader.displayImage(url, thumb_image,
					SystemHelper.getOptios(100), null);
		}

		// 设置名字
		name.setText(data.get(position).get("name"));
		time.setText(data.get(position).get("time"));
		title.setText(data.get(position).get("title"));
		content.setText(data.get(position).get("content"));
		comment.setText(data.get(position).get("comment"));
		System.out
				.println(praiseText + ";" + data + ";donate;");
		System.out.println(data.get(position).get("donate"));
		// The donate value is shown as the praise count; the praise click later parses this text
		// as an integer.
		praiseText.setText(data.get(position).get("donate"));
		// Only the exact string true shows the filled icon; null or any other value shows the
		// plain one.
		if ("true".equals(data.get(position).get("hasParse")))
			praiseImage.setImageResource(R.drawable.content_set_icon_good_yes);
		else
			praiseImage.setImageResource(R.drawable.content_set_icon_good);
		// Listeners are set on every bind and replace the previous ones, so a recycled view acts
		// on the row now at position.
		share_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				showShare();
			}
			
			  //分享功能
		    private void showShare() {
		    	

		    	titleU = data.get(position).get("title");
		    	// The shared title and summary fields are refilled from the row on each share, so
		    	// an earlier share leaves nothing behind.
		    	summary = data.get(position).get("content");
		    	
		    	// With articleId 42 the link is the URL_ARTICLEID address followed by ?id=42, and
		    	// the same link serves as both the title link and the page URL.
		    	TextUrl = commonFields.getFinalURL("URL_ARTICLEID") +"?id="+ data.get(position).get("articleId");
		    	// The matcher is built before the checks below, so the row needs a non-null
		    	// content value.
		    	Pattern mpattern = Pattern.compile(regex);
		    	Matcher m = mpattern.matcher(summary);
		    	if("".equals(summary) || "null".equals(summary)){
		    		summary = "";
		    	}else{
		    		 // Only the first run of Chinese characters is kept, so Hi 你好 there 世界 becomes
		    		 // 你好; with no such run the whole content stays.
		    		 if(m.find()) {
		    			 summary = m.group(0);
		    		 }
		    	}
		    	    	
		    	
		    	System.out.println("去年买了个包" + data.get(position).get("articleId") +TextUrl);
		    	
		        // The share SDK is initialised on every share, before OnekeyShare is built and
		        // shown.
		        ShareSDK.initSDK(activity);
		        OnekeyShare oks = new OnekeyShare();

		        //关闭sso授权
		        oks.disableSSOWhenAuthorize();

		        // 标题的内容通过获取列表中的数据付给title
		        oks.setTitle(titleU);
		        // 标题的超链接
		        oks.setTitleUrl(TextUrl);
		       
		        oks.setText(summary);
		        oks.setImageUrl(imgUrl);
		        oks.setUrl(TextUrl);
		        //启动分享GUI
		        oks.show(activity);
		    }
		});
		// 评论按钮
		comment_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				System.out.println("点击评论" + position);
				SystemHelper.setpath(activity, null);
				// The article id reaches the comment screen only through this saved string,
				// because the intent carries no extras.
				SystemHelper.saveString(activity, "currentArticleId", data.get(position).get("articleId"));
				Intent intent = new Intent(activity,
						SendCommentsActivity.class);
				activity.startActivity(intent);
			}
		});

		// 设置点赞按钮功能
		praise_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// v is the praise layout itself, and findViewById matches the view it is called
				// on, so layout is v.
				LinearLayout layout = (LinearLayout) v
						.findViewById(R.id.praise);
				ImageView praiseImage = (ImageView) layout
						.findViewById(R.id.praiseImage);
				TextView tx = (TextView) layout
						.findViewById(R.id.praiseText);
				// 取消赞
				if ("true".equals(data.get(position).get(
						"hasParse"))) {
					// The row's hasParse is flipped at once, so a later rebind shows the new icon.
					data.get(position).put("hasParse", "false");
					praiseImage
							.setImageResource(R.drawable.content_set_icon_good);
					// The count is read back from the view and must parse as an integer after
					// trimming; here 5 becomes 4 and type 1 is sent.
					tx.setText(Integer.parseInt(tx.getText().toString()
							.trim())
							- 1 + "");
					params.put("type", "1");
				}

				// 点赞
				else {
					data.get(position).put("hasParse", "true");
					praiseImage
							.setImageResource(R.drawable.content_set_icon_good_yes);
					// Liking turns 5 into 6 and sends type 0.
					tx.setText(Integer.parseInt(tx.getText().toString()
							.trim())
							+ 1 + "");
					params.put("type", "0");
				}
				// The new count is kept in the row, so a rebind shows it.
				data.get(position).put("donate", tx.getText().toString());
				// 后台通信
				requestUrl = commonFields.getURL("URL_CHANGEPRAISE");
				params.put("articleId", data.get(position).get(
						"articleId"));
				params.put("doctorId", SystemHelper.getDoctorId(activity)+ "");
				// The view and row are already updated before this post, and neither handler
				// changes them afterwards.
				client.post(requestUrl, params, new HttpResponseHandler(activity,
						null) {

					@Override
					public void success(JSONObject jsonObject) {
					}

					@Override
					public void error(JSONObject jsonObject) {
					}

				});

			}
		});
		// 头像按钮功能
		thumb_image.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 从点击的位置的hashmap中取医生id
				doctorId = data.get(position).get("doctorId");
				// The doctor id read from the row is also kept in the shared doctorId field; a
				// missing key is passed on as a null extra.
				Intent intent = new Intent(activity,
						DoctorDetialActivity.class);
				System.out.println("当前医生Id:" + doctorId);
				intent.putExtra("doctorId", doctorId);
				activity.startActivity(intent);
			}
		});

		return vi;
	}

	/**
	 * Holds a row's child views so that binding a recycled row avoids repeated findViewById calls.
	 */
	private final class DataWrapper {
		public ImageView thumb_image;
		public TextView name;
		public TextView time;
		public TextView title;
		public TextView content;
		public TextView comment;

		public LinearLayout share_btn;
		public LinearLayout comment_btn;
		public LinearLayout praise_btn;
		public TextView praiseText;
		public ImageView praiseImage;

		public DataWrapper(ImageView thumb_image, TextView name,
				TextView time, TextView title, TextView content,
				TextView comment, LinearLayout share_btn,
				LinearLayout comment_btn, LinearLayout praise_btn,
				TextView praiseText, ImageView praiseImage) {
			this.thumb_image = thumb_image;
			this.name = name;
			this.time = time;
			this.title = title;
			this.content = content;
			this.comment = comment;

			this.share_btn = share_btn;
			this.comment_btn = comment_btn;
			this.praise_btn = praise_btn;
			this.praiseText = praiseText;
			this.praiseImage = praiseImage;
		}
	}

	/**
	 * Returns null for any id passed in.
	 */
	protected String getString(int appName) {
		return null;
	}
}
