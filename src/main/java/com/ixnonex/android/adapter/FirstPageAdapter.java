/*
 * Binds each map in a shared list to a feed row. A row shows an author avatar, name, time, title,
 * trimmed content with up to three picture thumbnails, and tags, plus comment, praise and collect
 * controls. getView builds or reuses a DataWrapper holder, fills it from the row's map, and
 * attaches click listeners that capture the row position. The praise and collect listeners write
 * their new state back into that same map and post it through the shared params and client fields,
 * so the next getView for that position shows the changed state. Navigation, sharing and requests
 * all go through the activity taken from SystemHelper at construction.
 */
package com.ixnonex.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.ixnonex.android.R;
import com.ixnonex.android.function.DoctorDetialActivity;
import com.ixnonex.android.function.MyAttentionDoctor;
import com.ixnonex.android.function.MyMessageActivity;
import com.ixnonex.android.function.SendCommentsActivity;
import com.ixnonex.android.handler.HttpResponseHandler;
import com.ixnonex.android.picture.MyImageLoader;
import com.ixnonex.android.util.CommonFields;
import com.ixnonex.android.util.SystemConstant;
import com.ixnonex.android.util.SystemHelper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FirstPageAdapter extends BaseAdapter {
	// 上下文
	private Context context;
	/**
	 * Read once from SystemHelper when the adapter is built; every intent, the share dialog and
	 * the HTTP response handlers use it rather than the context argument.
	 */
	private Activity activity = SystemHelper.activity;
	// 列表数据列
	private ArrayList<HashMap<String, String>> data;
	// 布局转换器
	private LayoutInflater inflater;
	private CommonFields commonFields;
	private MyImageLoader myImageLoader;
	/**
	 * Set just before each praise or collect post to the endpoint that request targets.
	 */
	String ip = "";
	/**
	 * One instance shared by the praise and collect listeners; each click puts the same three
	 * keys, type, articleId and doctorId, replacing the values from the previous click.
	 */
	RequestParams params = new RequestParams();
	AsyncHttpClient client = new AsyncHttpClient();
	private String at;
	private EditText atText;
	private Handler handler;
	private Button friends;
	private String TextUrl = "";
	/**
	 * titleU, summary and TextUrl are overwritten in showShare for the clicked row, while imgUrl
	 * stays fixed as the shared image.
	 */
	private String imgUrl = "http://203.0.113.10:8888/app/resource/images/logo.png";
    private  String titleU ="";
	private String summary = "摘要";
	private String coverUrl = "图片utl";
	private String textU = "文本内容";
	/**
	 * Matches a run of characters in the range U+4E00 to U+9FA5, the common CJK ideographs;
	 * showShare keeps only the first such run as the share text.
	 */
	private String regex = "([\u4e00-\u9fa5]+)";
	private String regularExpressions = "<img[^>]*>";
	private List<String> regularExpressionsList = new ArrayList<String>();
	LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(22,22);
	private String doctorId;
	/**
	 * Compared with "1" and "0" in getView to hide or show the view with id invisible in every
	 * row.
	 */
	private String invisible;
	public ImageLoader imageLoader;

	/**
	 * The list is kept by reference, so the hasParse, donate and collect values the listeners put
	 * into its maps are seen by the caller and by later getView calls.
	 */
	public FirstPageAdapter(Context context,
			ArrayList<HashMap<String, String>> data, File cache,
			String invisible) {
		this.context = context;
		this.data = data;
		this.invisible = invisible;
		inflater = LayoutInflater.from(context);
		commonFields = CommonFields.getInstance(this.context
				.getApplicationContext());
		myImageLoader = new MyImageLoader(activity.getApplicationContext());
	}

	@Override
	public int getCount() {
		return data.size();
	}

	
	
	@Override
	public Object getItem(int position) {
		// Returns the position itself, boxed, rather than the row's map.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Points at the avatar view of the most recently inflated row; recycled rows do not update it.
	 */
	private ImageView headImage;

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Holder for this row's views; it shadows the list field, which is why the list is reached
		// as this.data or FirstPageAdapter.this.data below.
		final DataWrapper data;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.first_page_item, null);
			ImageView thumb_image = (ImageView) convertView
					.findViewById(R.id.protiait);
			TextView name = (TextView) convertView.findViewById(R.id.name);
			TextView time = (TextView) convertView.findViewById(R.id.time);
			TextView title = (TextView) convertView.findViewById(R.id.title);
			TextView content = (TextView) convertView
					.findViewById(R.id.content);
			TextView comment = (TextView) convertView
					.findViewById(R.id.commentsText);
			TextView mark = (TextView) convertView.findViewById(R.id.signText);
			TextView markTwo = (TextView) convertView.findViewById(R.id.signText_two);
			LinearLayout comment_btn = (LinearLayout) convertView
					.findViewById(R.id.comments);
			LinearLayout intransit_btn = (LinearLayout) convertView
					.findViewById(R.id.share);
			LinearLayout praise_btn = (LinearLayout) convertView
					.findViewById(R.id.praise);
			TextView praiseText = (TextView) convertView
					.findViewById(R.id.praiseText);
			ImageView praiseImage = (ImageView) convertView
					.findViewById(R.id.praiseImage);

			RelativeLayout collectLayout = (RelativeLayout) convertView
					.findViewById(R.id.collect_layout);
			ImageView collectImg = (ImageView) convertView
					.findViewById(R.id.collect_img);
			TextView collectView = (TextView) convertView
					.findViewById(R.id.collect_text);
			headImage = thumb_image;
			ImageView[] pictureArr = new ImageView[3];
			pictureArr[0] = (ImageView) convertView.findViewById(R.id.pic_one);
			pictureArr[1] = (ImageView) convertView.findViewById(R.id.pic_two);
			pictureArr[2] = (ImageView) convertView
					.findViewById(R.id.pic_three);
			ImageView signImage = (ImageView) convertView.findViewById(R.id.signImage);
			
			// Cached as the view's tag so a recycled row gets its views back without another round
			// of findViewById calls.
			data = new DataWrapper(thumb_image, name, time, title, content,
					mark, comment, intransit_btn, comment_btn, praise_btn,
					praiseText, praiseImage, collectLayout, collectImg,
					collectView, pictureArr, markTwo, signImage);
			convertView.setTag(data);

		} else {
			data = (DataWrapper) convertView.getTag();
		}
		// Other values leave the layout as the recycled row had it; invisible must not be null.
		if(invisible.equals("1")){
			RelativeLayout collectLayout = (RelativeLayout) convertView.findViewById(R.id.invisible);
			collectLayout.setVisibility(View.GONE);
		}else if(invisible.equals("0")){
			RelativeLayout collectLayout = (RelativeLayout) convertView.findViewById(R.id.invisible);
			collectLayout.setVisibility(View.VISIBLE);
		}
		// Made visible again because a recycled row may have hidden it in the no-tag branch below.
		data.signImage.setVisibility(View.VISIBLE);
		String url = this.data.get(position).get("protiait");
		// Cleared first so a recycled row does not keep the previous author's avatar when this row
		// has no image or while the new one loads.
		data.thumb_image.setImageDrawable(null);
		// Both the empty string and the literal "null" mean no avatar; otherwise the relative path
		// is appended to the base URL from getURL(null).
		if (!"".equals(url) && !"null".equals(url)) {
			url = commonFields.getURL(null)
					+ url;
			SystemHelper.imageLoader.displayImage(url, data.thumb_image, SystemHelper.getOptios(80), null);
		}
		data.name.setText(this.data.get(position).get("name"));
		data.time.setText(SystemHelper.changeTime(this.data.get(position).get(
				"time")));
		data.title.setText(this.data.get(position).get("title"));
		String contentStr = this.data.get(position).get("content");

		// All three thumbnails start hidden; only the slots filled from articleMapping are shown
		// again.
		for (int i = 0; i < data.pictureArr.length; i++) {
			data.pictureArr[i].setVisibility(View.GONE);
		}
		// articleMapping holds a JSON array of objects with relativeUrl and actualUrl. The first
		// three entries fill the thumbnail slots from relativeUrl, and every entry's actualUrl is
		// removed from the content; with five entries, three thumbnails show and five URLs are
		// stripped. A parse error stops the loop, keeping the slots and removals done so far.
		if (this.data.get(position).get("articleMapping") != null
				&& !"".equals(this.data.get(position).get("articleMapping")
						.trim())) {
			try {
				JSONArray jsonArr = new JSONArray(this.data.get(position).get(
						"articleMapping"));
				for (int i = 0; i < jsonArr.length(); i++) {
					if (i < 3) {
						data.pictureArr[i].setVisibility(View.VISIBLE);
						SystemHelper.imageLoader.displayImage(
								commonFields.getURL(null)
										+ ((JSONObject) jsonArr.get(i))
												.getString("relativeUrl"),
								data.pictureArr[i], SystemHelper.getOptios(0),
								null);
					}
					contentStr = contentStr.replace(
							((JSONObject) jsonArr.get(i)).getString("actualUrl"),
							"");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Removes every occurrence of the 【p,t】 marker; none of its characters are regex
		// metacharacters, so replaceAll matches it literally.
		contentStr = contentStr.replaceAll("【p,t】", "");
		// Content over 120 characters is cut to its first 100 plus "...", so a 130-character text
		// becomes 103 characters, while one of exactly 120 is left whole.
		if (contentStr.length() > 120) {
			contentStr = contentStr.substring(0, 100) + "...";
		}
		myImageLoader.loadHtml(contentStr, data.content);
		String markStr = this.data.get(position).get("mark");
		data.mark.setVisibility(View.VISIBLE);
		data.markTwo.setVisibility(View.VISIBLE);
		// The mark value is a comma list: the first item goes to mark and the rest to markTwo with
		// commas turned into two spaces, so "a,b,c" shows "a" and "b  c". A single item hides
		// markTwo; null or blank hides both and the tag icon.
		if (markStr != null && !"".equals(markStr.trim())
				&& markStr.indexOf(",") != -1) {
			data.mark.setText(markStr.substring(0, markStr.indexOf(",")));
			data.markTwo.setText(markStr.substring(markStr.indexOf(",") + 1)
							.replace(",", "  "));
		} else if (markStr != null && !"".equals(markStr.trim())) {
			data.mark.setText(markStr.trim());
			data.markTwo.setVisibility(View.GONE);
		} else {
			data.mark.setVisibility(View.GONE);
			data.markTwo.setVisibility(View.GONE);
			data.signImage.setVisibility(View.GONE);
		}
		// A count of "0" shows the comment label instead of the number.
		if (!"0".equals(this.data.get(position).get("comment"))) {
			data.comment.setText(this.data.get(position).get(
					"comment"));
		} else {
			data.comment.setText("评论");
		}
		// A praise count of "0" shows the praise label instead of a number; the praise listener
		// turns that label back into 0.
		data.praiseText.setText("0".equals(this.data.get(position).get(
				"donate")) ? "赞" : this.data.get(position).get("donate"));
		// The hidden isPraise text view records whether this row is praised; the praise listener
		// reads it from the view instead of from the map.
		if ("true".equals(this.data.get(position).get("hasParse"))) {
			data.praiseImage
					.setImageResource(R.drawable.content_set_icon_good_yes);
			TextView isPraise = (TextView) convertView
					.findViewById(R.id.isPraise);
			isPraise.setText("true");
		} else {
			data.praiseImage
					.setImageResource(R.drawable.content_set_icon_good);
			TextView isPraise = (TextView) convertView
					.findViewById(R.id.isPraise);
			isPraise.setText("false");
		}
		// Any "collect" value other than "true" shows the uncollected icon and label.
		if ("true".equals(this.data.get(position).get("collect"))) {
			data.collectImg
					.setImageResource(R.drawable.content_set_icon_love_yes);
			data.collectView.setText("取消");
		} else {
				data.collectImg
						.setImageResource(R.drawable.content_set_icon_love);
			data.collectView.setText("收藏");
		}
		data.intransit_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showShare();
			}

			// Builds the share content from the row at click time: the title, the article link
			// made from URL_ARTICLEID plus "?id=" and the articleId, and a summary reduced by
			// regex.
			private void showShare() {
				titleU = FirstPageAdapter.this.data.get(position)
						.get("title");
				summary = FirstPageAdapter.this.data.get(position).get(
						"content");
				TextUrl = commonFields.getFinalURL("URL_ARTICLEID")
				+"?id="+FirstPageAdapter.this.data.get(position).get("articleId"); 
				Pattern mpattern = Pattern.compile(regex);
				Matcher m = mpattern.matcher(summary);
				// An empty or "null" summary is blanked; otherwise only the first CJK run is kept,
				// so "ab中文cd" gives "中文", and text with no such run is shared whole.
				if ("".equals(summary) || "null".equals(summary)) {
					summary = "";
				} else if (m.find()) {
					summary = m.group(0);
				}
				ShareSDK.initSDK(activity);
				OnekeyShare oks = new OnekeyShare();
				Bitmap enableLogo = BitmapFactory.decodeResource(
						activity.getResources(), R.drawable.back_logo);
				Bitmap disableLogo = BitmapFactory.decodeResource(
						activity.getResources(), R.drawable.back_logo);
				// Tapping the custom logo in the share dialog opens MyAttentionDoctor with this
				// row's articleId and doctorId.
				View.OnClickListener listener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(activity, MyAttentionDoctor.class);
						intent.putExtra("articleId", FirstPageAdapter.this.data.get(position).get("articleId"));
						intent.putExtra("id", FirstPageAdapter.this.data.get(position).get("doctorId"));
						activity.startActivity(intent);
					}
				};
				oks.disableSSOWhenAuthorize();
				oks.setTitle(titleU);// 标题
				oks.setTitleUrl(TextUrl); // 标题网址
				oks.setText(summary); // 文本内容
				oks.setImageUrl(imgUrl);// 图片url
				oks.setUrl(TextUrl); // 网址
				oks.setCustomerLogo(enableLogo, disableLogo, "示例平台", listener);
				// 启动分享GUI
				oks.show(activity);
			}
		});

		data.comment_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SystemHelper.setpath(activity, null);
				// Stores the row's articleId under currentArticleId so it can be read back after
				// SendCommentsActivity starts.
				SystemHelper.saveString(activity, "currentArticleId",
						FirstPageAdapter.this.data.get(position)
								.get("articleId"));
				Intent intent = new Intent(activity, SendCommentsActivity.class);
				doctorId = FirstPageAdapter.this.data.get(position).get(
						"doctorId");

				SystemHelper.getDoctorId(activity);
				// firstComment is "true" when SystemConstant.CURRENT_ACTIVITY is "0" and "aboutMe"
				// for any other value.
				if ("0".equals(SystemConstant.CURRENT_ACTIVITY)) {
					intent.putExtra("firstComment", "true");
				} else {

					intent.putExtra("firstComment", "aboutMe");
				}
				activity.startActivity(intent);
			}
		});

		data.praise_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// v is the praise layout itself, so these lookups find its own icon, count and
				// hidden state views.
				LinearLayout layout = (LinearLayout) v.findViewById(R.id.praise);
				ImageView praiseImage = (ImageView) layout
						.findViewById(R.id.praiseImage);
				TextView tx = (TextView) layout.findViewById(R.id.praiseText);
				TextView isPraise = (TextView) layout.findViewById(R.id.isPraise);
				// The count is read from the displayed text, with the praise label or blank text
				// taken as 0.
				String praisetxt = tx.getText().toString().trim();
				if ("赞".equals(praisetxt) || "".equals(praisetxt.trim())) {
					praisetxt = "0";
				}

				// Un-praising: the count drops by one, so "5" becomes "4", and a result of "0" is
				// shown as the label; the map gets hasParse "false" and the new count, and type
				// "1" is sent.
				if ("true".equals(isPraise.getText())) {
					praisetxt = (Integer.parseInt(praisetxt) - 1) + "";
					if ("0".equals(praisetxt)) {
						praisetxt = "赞";
					}
					FirstPageAdapter.this.data.get(position).put("hasParse",
							"false");
					FirstPageAdapter.this.data.get(position).put("donate",
							praisetxt);
					praiseImage
							.setImageResource(R.drawable.content_set_icon_good);
					tx.setText(praisetxt);
					isPraise.setText("false");
					params.put("type", "1");
				} else {
					// Praising: initNumber posts first, then the count rises by one, so the label
					// becomes "1"; the map gets hasParse "true" and the new count, and type "0" is
					// sent.
					initNumber();
					praisetxt = (Integer.parseInt(praisetxt) + 1) + "";
					FirstPageAdapter.this.data.get(position).put("hasParse",
							"true");
					FirstPageAdapter.this.data.get(position).put("donate",
							praisetxt);
					praiseImage
							.setImageResource(R.drawable.content_set_icon_good_yes);
					tx.setText(praisetxt);
					isPraise.setText("true");
					params.put("type", "0");
				}
				// The map and views are changed before the request, and the empty success and
				// error handlers leave them as they are whatever the server answers.
				ip = commonFields.getURL("URL_CHANGEPRAISE");
				params.put("articleId",
						FirstPageAdapter.this.data.get(position).get(
								"articleId"));
				params.put("doctorId",
						SystemHelper.getDoctorId(activity) + "");
				client.post(ip, params, new HttpResponseHandler(activity, null) {
					@Override
					public void success(JSONObject jsonObject) {

					}

					@Override
					public void error(JSONObject jsonObject) {
					}

				});
			}
		});

		data.collectLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// v is the collect layout itself, so these lookups find its own icon and label.
				RelativeLayout layout = (RelativeLayout) v
						.findViewById(R.id.collect_layout);
				ImageView collectImage = (ImageView) layout
						.findViewById(R.id.collect_img);
				TextView tx = (TextView) layout.findViewById(R.id.collect_text);
				// Unlike praise, collect state is read from the map; "true" turns to "false" with
				// type "1", and anything else turns to "true" with type "0".
				if ("true".equals(FirstPageAdapter.this.data.get(position).get(
						"collect"))) {
					FirstPageAdapter.this.data
							.get(position).put("collect", "false");
					collectImage
							.setImageResource(R.drawable.content_set_icon_love);
				tx.setText("收藏");
					params.put("type", "1");
				} else {
					FirstPageAdapter.this.data
							.get(position).put("collect", "true");
					collectImage
							.setImageResource(R.drawable.content_set_icon_love_yes);
				tx.setText("取消");
					params.put("type", "0");
				}
				// Same request shape as praise, posted to URL_CHANGECOLLECT after the view has
				// already been updated.
				ip = commonFields.getURL("URL_CHANGECOLLECT");
				params.put("articleId",
						FirstPageAdapter.this.data.get(position).get(
								"articleId"));
				params.put("doctorId",
						SystemHelper.getDoctorId(activity) + "");
				client.post(ip, params, new HttpResponseHandler(activity, null) {
					@Override
					public void success(JSONObject jsonObject) {

					}

					@Override
					public void error(JSONObject jsonObject) {
					}

				});
			}
		});

		data.thumb_image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Opens MyMessageActivity when the row's doctorId equals the one from
				// SystemHelper.getDoctorId, otherwise DoctorDetialActivity; both receive the row's
				// doctorId.
				doctorId = FirstPageAdapter.this.data.get(position).get(
						"doctorId");
				String currentDoctorId = SystemHelper.getDoctorId(activity);
				Intent intent = new Intent();
				if (!currentDoctorId.equals(doctorId)) {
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
	 * Holds the views of one inflated row; it is set as the row's tag and read back when the row
	 * is recycled.
	 */
	private final class DataWrapper {
		public ImageView thumb_image;
		public TextView name;
		public TextView time;
		public TextView title;
		public TextView content;
		public TextView mark;
		public TextView comment;
		public LinearLayout intransit_btn;
		public LinearLayout comment_btn;
		public LinearLayout praise_btn;
		public TextView praiseText;
		public ImageView praiseImage;
		public RelativeLayout collectLayout;
		public ImageView collectImg;
		public TextView collectView;
		public ImageView[] pictureArr;
		public TextView markTwo;
		public ImageView signImage;
		public DataWrapper(ImageView thumb_image, TextView name,
				TextView time, TextView title, TextView content, TextView mark,
				TextView comment, LinearLayout intransit_btn,
				LinearLayout comment_btn, LinearLayout praise_btn,
				TextView praiseText, ImageView praiseImage,
				RelativeLayout collectLayout, ImageView collectImg,
				TextView collectView, ImageView[] pictureArr, TextView markTwo, ImageView signImage) {
			this.thumb_image = thumb_image;
			this.name = name;
			this.time = time;
			this.title = title;
			this.content = content;
			this.mark = mark;
			this.comment = comment;
			this.intransit_btn = intransit_btn;
			this.comment_btn = comment_btn;
			this.praise_btn = praise_btn;
			this.praiseText = praiseText;
			this.praiseImage = praiseImage;
			this.collectLayout = collectLayout;
			this.collectImg = collectImg;
			this.collectView = collectView;
			this.pictureArr = pictureArr;
			this.markTwo = markTwo;
			this.signImage = signImage;
		}
	}

	/**
	 * Posts the current doctorId to URL_SELALLUNREADMESSAGE with its own local params and client,
	 * so the shared params used by the praise request are left untouched; the response is ignored.
	 */
	private void initNumber() {
		RequestParams params = new RequestParams();
		params.put("doctorId", SystemHelper.getDoctorId(activity));
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(commonFields.getURL("URL_SELALLUNREADMESSAGE"), params,
				new HttpResponseHandler(activity, null) {
					@Override
					public void success(JSONObject jsonObject) {
                           
					}
					@Override
					public void error(JSONObject jsonObject) {
					}

				});

	}

	/**
	 * Returns null for any resource id.
	 */
	protected String getString(int appName) {
		return null;
	}

	/**
	 * Same shape as initNumber, posting the doctorId to URL_INSERTUNREAD and ignoring the
	 * response.
	 */
	private void initAttention() {
		RequestParams params = new RequestParams();
		params.put("doctorId", SystemHelper.getDoctorId(activity));
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(commonFields.getURL("URL_INSERTUNREAD"), params,
				new HttpResponseHandler(activity, null) {
					@Override
					public void success(JSONObject jsonObject) {
                        
					}
					@Override
					public void error(JSONObject jsonObject) {
					}

				});

	}
	
	
	

}
