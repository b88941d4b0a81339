/*
 * Binds a list of article rows, each a string map held in data, into reused first_page_item views
 * and wires up each row's buttons. getView inflates a row view once and caches its child views in
 * a DataWrapper tag. On every call it then resets visibility and refills the portrait, thumbnails,
 * shortened HTML content, tags, praise state and collect state. Praise and collect clicks update
 * the row map and the views at once, then post the change through the shared params and client
 * fields without using the reply. Rows whose doctorId matches the signed-in doctor show add and
 * delete controls instead of collect, and delete waits on the isDelete field before removing the
 * row.
 */
package com.ixnonex.android.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.ixnonex.android.R;
import com.ixnonex.android.function.DoctorDetialActivity;
import com.ixnonex.android.function.MyAttentionDoctor;
import com.ixnonex.android.function.MyMessageActivity;
import com.ixnonex.android.function.SendCommentsActivity;
import com.ixnonex.android.function.ThirdFragment;
import com.ixnonex.android.handler.HttpResponseHandler;
import com.ixnonex.android.picture.MyImageLoader;
import com.ixnonex.android.util.CommonFields;
import com.ixnonex.android.util.SystemHelper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DoctorDetialAdapter extends BaseAdapter {

	/**
	 * Row maps use the keys protiait, name, time, title, content, articleMapping, mark, comment,
	 * donate, hasParse, collect, articleId and doctorId. The click handlers write hasParse, donate
	 * and collect back into these same maps, so a rebound row shows the updated state.
	 */
	private ArrayList<HashMap<String, String>> data;
	/**
	 * The constructor overwrites this starting value with its Activity argument.
	 */
	private Activity activity = SystemHelper.activity;
	private LayoutInflater inflater;
	private MyImageLoader imageLoader;
	private Boolean HasPraise = false;
	String ip = "";
	String ipArticle = "";
	/**
	 * A single instance is reused for every praise and collect post. Each post puts type,
	 * articleId and doctorId again, so the newest values replace the earlier ones.
	 */
	RequestParams params = new RequestParams();
	AsyncHttpClient client = new AsyncHttpClient();
	private CommonFields commonFields;
	/**
	 * Only holds the portrait view of the most recently inflated row. It is not updated when a
	 * view is recycled.
	 */
	private ImageView headImage;// 头像
	private String doctorId;
	
	private Intent intent;
	private String at;
	private EditText atText;
	private Button friends;
	private String TextUrl = "";
	private Handler handler;
	
	/*分享部分*/
	String regex = "([\u4e00-\u9fa5]+)";
	/**
	 * Fixed image URL that the share dialog sends as the shared picture.
	 */
	private String imgUrl = "http://203.0.113.10:8080/app/resource/images/logo.png";
	private String titleU = "";
	private String summary = "摘要";
	private String coverUrl = "图片utl";
	private String textU = "文本内容";
	
	private String regularExpressions = "<img[^>]*>";
	private List<String> regularExpressionsList = new ArrayList<String>();
	
	/**
	 * Holds the state of a delete request. null means it is pending or idle; the callbacks set it
	 * to "success" or "error", and the wait loop reads it and resets it to null.
	 */
	private String isDelete = null;//这个变量除了删除部分，其他地方都没用到

	/**
	 * The File argument is not read. The LayoutInflater and CommonFields come from the given
	 * activity.
	 */
	public DoctorDetialAdapter(Activity a,
			ArrayList<HashMap<String, String>> d, File cache) {
		activity = a;
		data = d;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		commonFields = CommonFields.getInstance(activity.getApplicationContext());
		imageLoader = new MyImageLoader(
				activity.getApplicationContext());
		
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
		ImageView thumb_image = null;
		TextView name = null;
		TextView time = null;
		TextView title = null;
		TextView content = null;
		TextView comment = null;
		TextView mark = null;
		TextView markTwo = null;
		LinearLayout comment_btn = null;
		LinearLayout intransit_btn = null;
		LinearLayout praise_btn = null;
		TextView praiseText = null;
		ImageView praiseImage = null;
		RelativeLayout collectLayout = null;
		ImageView collectImg = null;
		TextView collectView = null;
		RelativeLayout add_del_layout = null;
		ImageView del_article = null;//删除文章按钮
		ImageView add_article = null;//添加文章按钮
		ImageView[] pictureArr = new ImageView[3];
		ImageView signImage = null;
		
		// A new view is inflated only when the list has no recycled view. Otherwise the cached
		// child views come back from the DataWrapper tag, which skips repeated findViewById calls.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.first_page_item, null);

			thumb_image = (ImageView) convertView.findViewById(R.id.protiait);
			name = (TextView) convertView.findViewById(R.id.name);
			time = (TextView) convertView.findViewById(R.id.time);
			title = (TextView) convertView.findViewById(R.id.title);
			content = (TextView) convertView.findViewById(R.id.content);
			comment = (TextView) convertView.findViewById(R.id.commentsText);
			mark = (TextView) convertView.findViewById(R.id.signText);
			markTwo = (TextView) convertView.findViewById(R.id.signText_two);
			comment_btn = (LinearLayout) convertView
					.findViewById(R.id.comments);
			intransit_btn = (LinearLayout) convertView
					.findViewById(R.id.share);
			praise_btn = (LinearLayout) convertView
					.findViewById(R.id.praise);
			praiseText = (TextView) convertView.findViewById(R.id.praiseText);
			praiseImage = (ImageView) convertView.findViewById(R.id.praiseImage);
			collectLayout = (RelativeLayout) convertView.findViewById(R.id.collect_layout);
			collectImg = (ImageView) convertView.findViewById(R.id.collect_img);
			collectView = (TextView) convertView.findViewById(R.id.collect_text);
			
			add_del_layout = (RelativeLayout) convertView.findViewById(R.id.add_del_layout);
			del_article = (ImageView) convertView.findViewById(R.id.del_article);
			add_article = (ImageView) convertView.findViewById(R.id.add_article);
			// The tag's argument order must match the DataWrapper constructor's parameter order,
			// because the parameters are positional and many share a type.
			headImage = thumb_image;

			pictureArr[0] = (ImageView) convertView.findViewById(R.id.pic_one);
			pictureArr[1] = (ImageView) convertView.findViewById(R.id.pic_two);
			pictureArr[2] = (ImageView) convertView.findViewById(R.id.pic_three);
			signImage = (ImageView) convertView.findViewById(R.id.signImage);

			convertView.setTag(new DataWrapper(thumb_image, name, time, title,
					content, mark, comment, intransit_btn, comment_btn, praise_btn,
					praiseText, praiseImage, collectLayout, collectImg, collectView,
					pictureArr, markTwo, signImage,add_del_layout,del_article,add_article));// 将view放到convertView中
		} else {
			DataWrapper dataWrapper = (DataWrapper) convertView.getTag();
			thumb_image = dataWrapper.thumb_image;
			name = dataWrapper.name;
			time = dataWrapper.time;
			title = dataWrapper.title;
			content = dataWrapper.content;
			mark = dataWrapper.mark;
			markTwo = dataWrapper.markTwo;
			comment = dataWrapper.comment;
			intransit_btn = dataWrapper.intransit_btn;
			comment_btn = dataWrapper.comment_btn;
			praise_btn = dataWrapper.praise_btn;
			praiseText = dataWrapper.praiseText;
			praiseImage = dataWrapper.praiseImage;
			collectLayout = dataWrapper.collectLayout;
			collectImg = dataWrapper.collectImg;
			collectView = dataWrapper.collectView;
			pictureArr = dataWrapper.pictureArr;
			signImage = dataWrapper.signImage;
			add_del_layout = dataWrapper.add_del_layout;
			del_article = dataWrapper.del_article;
			add_article = dataWrapper.add_article;
		}

		// Recycled views may carry state from another row, so this hidden section and the tag icon
		// are reset here before the row's own data is applied.
		RelativeLayout relativeLayout = (RelativeLayout) convertView.findViewById(R.id.invisible);
		relativeLayout.setVisibility(View.GONE);
		signImage.setVisibility(View.VISIBLE);

		String url = data.get(position).get("protiait");

		// The portrait is loaded only when the value is neither empty nor the literal text "null";
		// server paths are relative and are prefixed with the base URL. Otherwise it is cleared.
		if (!"".equals(url) && !"null".equals(url)) {
			url = commonFields.getURL(null) + url;
			SystemHelper.imageLoader.displayImage(url, thumb_image,
					SystemHelper.getOptios(100));
		} else {
			thumb_image.setImageDrawable(null);
		}

		// Hides all three thumbnails first. Only those backed by an articleMapping entry are shown
		// again below, so a reused view never keeps pictures from an earlier row.
		for (int i = 0; i < pictureArr.length; i++) {
			pictureArr[i].setVisibility(View.GONE);
		}
		name.setText(data.get(position).get("name"));

		// Returns an empty string for a null or blank time, so SystemHelper.changeTime is only
		// given a non-blank value.
		String timeStr = data.get(position).get("time");
		if (timeStr != null && !"".equals(timeStr.trim())) {
			time.setText(SystemHelper.changeTime(timeStr));
		} else {
			time.setText("");
		}

		title.setText(data.get(position).get("title"));

		String contentStr = data.get(position).get("content");
		// articleMapping must be a JSON array of objects with relativeUrl and actualUrl. A null,
		// blank or literal "null" value skips picture handling entirely.
		if (data.get(position).get("articleMapping") != null
				&& !"null".equals(data.get(position).get("articleMapping")
						.trim())
				&& !"".equals(data.get(position).get("articleMapping").trim())) {
			try {
				JSONArray jsonArr = new JSONArray(data.get(position).get(
						"articleMapping"));
				// Each entry's actualUrl is removed from the content text, but only the first
				// three entries get a thumbnail. With five entries, pictures 0 to 2 are shown and
				// all five URLs are stripped. If a JSONException occurs, the loop stops and the
				// text keeps whatever removals were already made.
				for (int i = 0; i < jsonArr.length(); i++) {
					if (i < 3) {
						pictureArr[i].setVisibility(View.VISIBLE);
						SystemHelper.imageLoader.displayImage(commonFields
								.getURL(null)
								+ ((JSONObject) jsonArr.get(i))
										.getString("relativeUrl"),
								pictureArr[i], SystemHelper.getOptios(0));
					}
					System.out.println(((JSONObject) jsonArr.get(i))
							.getString("actualUrl") + "代替换");
					contentStr = contentStr.replace(
							((JSONObject) jsonArr.get(i)).getString("actualUrl"), "");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// replaceAll takes a regex, but this pattern has no special characters, so every literal
		// occurrence of the marker is removed.
		contentStr = contentStr.replaceAll("【p,t】", "");
		// Text longer than 120 characters is cut to its first 100 plus "...". A 150-character text
		// becomes 103 characters, while a 120-character text is left as it is.
		if (contentStr.length() > 120) {
			contentStr = contentStr.substring(0, 100) + "...";
		}

		imageLoader.loadHtml(contentStr, content);

		// A comma-separated mark is split so the first tag goes in mark and the rest go in
		// markTwo, with spaces in place of commas. For example, "a,b,c" gives "a" and "b c". A
		// mark without a comma is trimmed and shown alone. A null or blank mark hides both the
		// mark text and its icon.
		String markStr = data.get(position).get("mark");

		mark.setVisibility(View.VISIBLE);
		markTwo.setText("");
		if (markStr != null && !"".equals(markStr.trim())
				&& markStr.indexOf(",") != -1) {
			mark.setText(markStr.substring(0, markStr.indexOf(",")));
			markTwo.setText(markStr.substring(markStr.indexOf(",") + 1)
					.replace(",", " "));
		} else if (markStr != null && !"".equals(markStr.trim())) {
			mark.setText(markStr.trim());
		} else {
			mark.setVisibility(View.GONE);
			signImage.setVisibility(View.GONE);
		}
		comment.setText(data.get(position).get("comment"));
		praiseText.setText(data.get(position).get("donate"));
		// The praised state is also written into the hidden isPraise text view. The praise click
		// handler reads that view, not the map, to decide whether to add or cancel.
		if ("true".equals(data.get(position).get("hasParse"))) {
			praiseImage.setImageResource(R.drawable.content_set_icon_good_yes);
			TextView isPraise = (TextView) convertView.findViewById(R.id.isPraise);
			isPraise.setText("true");
		} else {
			praiseImage.setImageResource(R.drawable.content_set_icon_good);
			TextView isPraise = (TextView) convertView.findViewById(R.id.isPraise);
			isPraise.setText("false");
		}
		
		if ("true".equals(data.get(position).get("collect"))) {
			collectImg.setImageResource(R.drawable.content_set_icon_love_yes);
			collectView.setText("取消");
		} else {
			collectImg.setImageResource(R.drawable.content_set_icon_love);
			collectView.setText("收藏");
		}
		
		// The share listener captures position, so it always shares the row it was bound with. It
		// writes the shared titleU, summary and TextUrl fields before building the dialog.
		intransit_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showShare();
			}private void showShare() {
				// summary starts as the full content. Empty or literal "null" content becomes "".
				// Otherwise it becomes the first run of Chinese characters, or stays as the whole
				// content if there is none.
				titleU = data.get(position).get("title");
				summary = data.get(position).get("content");
				TextUrl = commonFields.getFinalURL("URL_ARTICLEID")+"?id="+data.get(position).get("articleId");
				
				Pattern p = Pattern.compile(regex);
				Matcher m = p.matcher(summary);
				if ("".equals(summary) || "null".equals(summary)) {
					summary = "";
				} else {
					if (m.find()) {
						summary = m.group(0);
					}
				}
				ShareSDK.initSDK(activity);
				OnekeyShare oks = new OnekeyShare();
				Bitmap logo = BitmapFactory.decodeResource(activity.getResources(),
						R.drawable.back_logo);
				Bitmap disableLogo = BitmapFactory.decodeResource(activity.getResources(),
						R.drawable.back_logo);
				// Handles the extra custom platform entry added by setCustomerLogo. It opens
				// MyAttentionDoctor with this row's articleId and doctorId.
				OnClickListener listener = new OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(activity,
								MyAttentionDoctor.class);
						intent.putExtra("articleId",
								data.get(position).get("articleId"));
						intent.putExtra("id",
								data.get(position).get("doctorId"));
						activity.startActivity(intent);
					}
				};

				// 关闭sso授权
				oks.disableSSOWhenAuthorize();
				// 分享标题
				oks.setTitle(titleU);
				oks.setTitleUrl(TextUrl);
				// text是分享文本，所有平台都需要这个字段
				oks.setText(summary);

				oks.setImageUrl(imgUrl);

				oks.setUrl(TextUrl);
				
				oks.setCustomerLogo(logo, disableLogo, "示例平台", listener);
				oks.show(activity);
			}
		});
		
		
		
		// Saves the article id under currentArticleId before opening the comment screen. It marks
		// the comment "aboutMe" when the row's doctor is the signed-in doctor, and "aboutOther"
		// with otherDoctorId when it is someone else.
		comment_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SystemHelper.setpath(activity, null);
				SystemHelper.saveString(activity, "currentArticleId",data.get(position).get("articleId"));
				
				
				
				doctorId = data.get(position).get("doctorId");
				String currentDoctorId = SystemHelper.getDoctorId(activity);
				
				
				
				intent = new Intent(activity, SendCommentsActivity.class);
				if(!currentDoctorId.equals(doctorId)){
					intent.putExtra("firstComment", "aboutOther");
					intent.putExtra("otherDoctorId", doctorId);
				}else{
					intent.putExtra("firstComment", "aboutMe");
				}
				
				
				activity.startActivity(intent);
				

			}
		});
		
		
		
		
		praise_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// v is the praise layout itself, so findViewById returns v, and the lookups below
				// find this row's own praise views.
				LinearLayout img = (LinearLayout) v
						.findViewById(R.id.praise);
				ImageView praiseImage = (ImageView) img
						.findViewById(R.id.praiseImage);
				TextView tx = (TextView) img.findViewById(R.id.praiseText);
				TextView isPraise = (TextView) img.findViewById(R.id.isPraise);
				// Cancelling subtracts one from the shown count, and a result of zero shows the
				// "赞" label instead of 0. For example, "1" becomes "赞" and "5" becomes "4". Adding
				// treats "赞" as 0, so the label becomes "1". The server gets type 1 for cancel and
				// type 0 for add.
				if ("true".equals(isPraise.getText())) {
					data.get(position).put("hasParse", "false");
					data.get(position).put(
							"donate",
							Integer.parseInt(tx.getText()
									.toString().trim()) - 1 + "");
					praiseImage
							.setImageResource(R.drawable.content_set_icon_good);
					int canclePraise = Integer.parseInt(tx.getText()
							.toString().trim()) - 1;
					if (canclePraise == 0) {
						tx.setText("赞");
					} else {
						tx.setText(canclePraise + "");
					}
					isPraise.setText("false");
					params.put("type", "1");
				} else {
					// Sends an unread-message query along with the praise. Its reply is not used
					// here.
					initNumber();
					data.get(position).put("hasParse", "true");
					praiseImage
							.setImageResource(R.drawable.content_set_icon_good_yes);
					String praiseMsgString = tx.getText().toString().trim();
					if ("赞".equals(praiseMsgString)) {
						praiseMsgString = "0";
					}
					tx.setText((Integer.parseInt(praiseMsgString) + 1)+ "");
					data.get(position).put(
							"donate",
							Integer.parseInt(praiseMsgString) + 1 + "");
					isPraise.setText("true");
					params.put("type", "0");
				}
				
				// 通知服务器改变赞总数
				ip = commonFields.getURL("URL_CHANGEPRAISE");
				params.put("articleId",
						data.get(position).get("articleId"));
				params.put("doctorId", SystemHelper.getDoctorId(activity)+""); 

				// The view and the map were already changed above. Both response callbacks are
				// empty, so the UI keeps the new state whatever the server replies.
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
		
		
		
		
		
		// Opens the doctor detail screen for another doctor, or the own-profile message screen
		// when the row belongs to the signed-in doctor. It passes the raw protiait value and the
		// doctorId.
		thumb_image.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				doctorId = data.get(position).get("doctorId");
				String currentDoctorId = SystemHelper.getDoctorId(activity);
				
				Intent intent = new Intent();
				if(!currentDoctorId.equals(doctorId)){
					intent.setClass(activity,DoctorDetialActivity.class);
				}else{
					intent.setClass(activity,MyMessageActivity.class);
				}
				String url = data.get(position).get("protiait");
				intent.putExtra("headImage", url);
				intent.putExtra("doctorId", doctorId);
				activity.startActivity(intent);
			}
		});
		
		
		
		
		
		// Ownership decides the controls: another doctor's article shows the collect toggle, while
		// the signed-in doctor's own article hides collect and shows add and delete.
		String currentDoctorId = SystemHelper.getDoctorId(activity);
		doctorId = data.get(position).get("doctorId");
		if(!currentDoctorId.equals(doctorId)){
			collectLayout.setVisibility(View.VISIBLE);
			add_del_layout.setVisibility(View.GONE);
			if ("true".equals(data.get(position).get("collect"))) {
				collectImg.setImageResource(R.drawable.content_set_icon_love_yes);
				collectView.setText("取消");
			} else {
				collectImg.setImageResource(R.drawable.content_set_icon_love);
				collectView.setText("收藏");
			}
			
			
			
			
			
			// Unlike praise, this reads the current state from the row map's collect value. It
			// flips that value, updates the icon and label, and posts type 1 to remove or type 0
			// to add.
			collectLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					RelativeLayout img = (RelativeLayout) v
							.findViewById(R.id.collect_layout);
					ImageView praiseImage = (ImageView) img
							.findViewById(R.id.collect_img);
					TextView tx = (TextView) img.findViewById(R.id.collect_text);
					if ("true".equals(data.get(position).get("collect"))) {
						data.get(position).put("collect", "false");
						praiseImage
								.setImageResource(R.drawable.content_set_icon_love);
						tx.setText("收藏");
						params.put("type", "1");
						
					} else {
						data.get(position).put("collect", "true");
						praiseImage
								.setImageResource(R.drawable.content_set_icon_love_yes);
						tx.setText("取消");
						params.put("type", "0");
					}
					
					// 通知服务器改变收藏状态
					ip = commonFields.getURL("URL_CHANGECOLLECT");
					params.put("articleId",
							data.get(position).get("articleId"));
					params.put("doctorId", SystemHelper.getDoctorId(activity)+""); 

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
			
			
			
			
			
			
			
			
		}else{
			collectLayout.setVisibility(View.GONE);
			add_del_layout.setVisibility(View.VISIBLE);
			
			// Opens ThirdFragment for writing a new article. Nothing from the row is passed.
			add_article.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intentAdd = new Intent(activity, ThirdFragment.class);
					activity.startActivity(intentAdd);
					
				}
			});
			
			
			//点击删除按钮的时候弹框，提示用户是否确定删除
			del_article.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					new AlertDialog.Builder(activity)
		          	.setTitle("提示")
		          	.setMessage("确定删除文章？")
		          	.setPositiveButton("删除", 
		          		new DialogInterface.OnClickListener() {
		          			// Uses local params and client objects, so this request does not share
		          			// the fields used by praise and collect.
		          			public void onClick(DialogInterface dialog, int whichButton){  
		          				String articleId = data.get(position).get("articleId");
		          				RequestParams params = new RequestParams();
		          				params.put("id", articleId);
		          				ipArticle = commonFields.getURL("URL_DELETEARTICLE");
		          				AsyncHttpClient client = new AsyncHttpClient();
	          					
		          				client.post(ipArticle, params, new HttpResponseHandler(activity, null){
		          					@Override
		          					public void success(JSONObject jsonObject) {
		          						isDelete = "success";
		          					}
		          					
		          					@Override
		          					public void error(JSONObject jsonObject) {
		          						isDelete = "error";
		          						
		          					}
		          				});
		          				// After posting the delete, the code loops in 100 ms sleeps on
		          				// this thread until a callback sets isDelete. An error shows a
		          				// toast, resets the flag and leaves the loop; success leaves the
		          				// loop and removes the row.
		          				final ProgressDialog progressDialog = ProgressDialog.show(activity, "", "删除中...",true,true);
		          				// 等待删除请求返回结果
		          				while (isDelete == null || "error".equals(isDelete)) {
		          					if("error".equals(isDelete)){
		          						Toast.makeText(activity, "Delete Article Error", Toast.LENGTH_SHORT).show();
		          						isDelete = null;
		          						break;
		          					}
		          					try {
		          						progressDialog.show();
		          						Thread.sleep(100);
		          					} catch (InterruptedException e) {
		          						e.printStackTrace();
		          					}
		          				}
		          				progressDialog.cancel();
		          				// Removes the row by the position captured when this view was
		          				// bound, then calls notifyDataSetChanged so the list rebinds the
		          				// rows that follow.
		          				if("success".equals(isDelete)){
		          					isDelete = null;//删除标识置空
		          					data.remove(position);
		          					System.out.println("position"+position);
		          					notifyDataSetChanged();
		          					Toast.makeText(activity, "删除成功", Toast.LENGTH_SHORT).show();
		          				}
		          		} })
		          		.setNegativeButton("取消",new DialogInterface.OnClickListener(){
		          			public void onClick(DialogInterface dialog, int whichButton){ } 
		          		}).show();
					
					
					
				}
			});
			
			
		}
		
		

		return convertView;
	}

	/**
	 * Posts the signed-in doctor's id to the unread-message query URL. Both response callbacks are
	 * empty, so the result is not used.
	 */
	private void initNumber() {
					RequestParams paramsDoc = new RequestParams();
					// 查询总的未读请求数
					paramsDoc.put("doctorId",
							SystemHelper.getDoctorId(activity));
					AsyncHttpClient clientDoc = new AsyncHttpClient();
					clientDoc.post(commonFields.getURL("URL_SELALLUNREADMESSAGE"),
							paramsDoc, new HttpResponseHandler(activity, null) {
								@Override
						public void success(JSONObject jsonObject) {
								}
								@Override
						public void error(JSONObject jsonObject) {
								}

							});

	}

	/**
	 * ViewHolder，用于缓存控件
	 */
	private final class DataWrapper {
		/**
		 * One instance is stored as each inflated row view's tag. It holds that row's child views
		 * so that getView can reuse them when the view is recycled.
		 */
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
		public RelativeLayout add_del_layout;
		public ImageView del_article;
		public ImageView add_article;

		public DataWrapper(ImageView thumb_image, TextView name, TextView time,
				TextView title, TextView content, TextView mark,
				TextView comment, LinearLayout intransit_btn, LinearLayout comment_btn,
				LinearLayout praise_btn, TextView praiseText, ImageView praiseImage, 
				RelativeLayout collectLayout,ImageView collectImg,TextView collectView,ImageView[] pictureArr,
				TextView markTwo,ImageView signImage,RelativeLayout add_del_layout,ImageView del_article,
				ImageView add_article) {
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
			this.add_del_layout = add_del_layout;
			this.del_article = del_article;
			this.add_article = add_article;
		}
	}

	protected String getString(int appName) {
		return null;
	}

}
