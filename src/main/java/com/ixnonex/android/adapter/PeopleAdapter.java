/*
 * Binds a list of article rows, each a string map, into list item views that show the author's
 * avatar, time, title, shortened HTML content, up to three thumbnails, tags, and comment, praise
 * and collect controls. getView inflates a new row or reuses one through the DataWrapper holder
 * kept in the view's tag, fills it from data at that position, and attaches new click listeners
 * that capture the position. Praise and collect clicks flip state in both the row views and the
 * backing map, so later redraws agree, then post the change through the shared params and client
 * fields. Other clicks open sharing, the comment screen or a profile.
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

public class PeopleAdapter extends BaseAdapter{

	private LayoutInflater inflater;
	private ArrayList<HashMap<String, String>> data;
	private Context context;
	private ImageView headImage;
	private MyImageLoader myImageLoader;
	private Button friends;
	private Handler handler;
	public  ImageLoader imageLoader;
	/**
	 * Read from SystemHelper when the adapter is built, so SystemHelper.activity must already be
	 * set; the constructor calls activity.getApplicationContext() and every click handler starts
	 * activities from it.
	 */
	private Activity activity = SystemHelper.activity;
	String requestUrl="";
	/**
	 * One RequestParams and one client serve both praise and collect posts; each click overwrites
	 * type, articleId and doctorId in this same params object before posting.
	 */
	RequestParams params  =	new RequestParams();
	AsyncHttpClient client = new AsyncHttpClient();
	private String TextUrl = "";
	private String imgUrl = "http://203.0.113.10:8888/example/resource/images/example_logo.png";
	private String titleU="";
	private String summary="摘要";
	private String coverUrl="图片utl";
	private String textU="文本内容";
	/**
	 * Matches a run of CJK ideographs from U+4E00 to U+9FA5; the share handler uses the first such
	 * run of the content as the summary.
	 */
	private String regex = "([\u4e00-\u9fa5]+)";
	private String regularExpressions = "<img[^>]*>";
	private List<String> regularExpressionsList = new ArrayList<String>();
	LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(22, 22);
	private EditText atText;
	private String at;
	private String doctorId;
	private CommonFields commonFields;
	/**
	 * commonFields supplies the server base URL that avatar and thumbnail paths are appended to;
	 * content HTML is rendered through myImageLoader.
	 */
	public PeopleAdapter(Context c, ArrayList<HashMap<String, String>> d,File cacheDir) {
		context = c;
		data = d;
		inflater = LayoutInflater.from(context);
		commonFields=CommonFields.getInstance(context.getApplicationContext());
		myImageLoader=new MyImageLoader(activity.getApplicationContext());
	}
	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself rather than the row map, so callers that need row data must
		// read data directly.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ImageView thumb_image;
		TextView name,date,title,content,commentsText,mark;
		ImageView[] picture;
		LinearLayout comment_btn;
		final LinearLayout praise_btn,share_btn;
		final TextView signTwo;
		ImageView signImage,praiseImage,collectImg;
		TextView praiseText;
		TextView collectText;
		RelativeLayout collectLayout;
		DataWrapper holder;
		// A fresh view is inflated and its children stored in a DataWrapper tag; a recycled view
		// reuses that tag, so each row's findViewById lookups happen only once.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.people_item, null);
			thumb_image = (ImageView) convertView.findViewById(R.id.protiait);
			name        = (TextView) convertView.findViewById(R.id.name);
			date        = (TextView) convertView.findViewById(R.id.time);
			title       = (TextView) convertView.findViewById(R.id.title);
			content     = (TextView) convertView.findViewById(R.id.content);
			commentsText = (TextView) convertView.findViewById(R.id.commentsText);
			mark        = (TextView) convertView.findViewById(R.id.signText);
			signTwo        = (TextView) convertView.findViewById(R.id.signText_two);
			comment_btn = (LinearLayout) convertView.findViewById(R.id.comments);
			share_btn = (LinearLayout) convertView.findViewById(R.id.share);
			praise_btn = (LinearLayout) convertView.findViewById(R.id.praise);
			praiseText = (TextView) convertView.findViewById(R.id.praiseText);
			praiseImage = (ImageView) convertView.findViewById(R.id.praiseImage);
			collectLayout =(RelativeLayout) convertView.findViewById(R.id.collect_layout);
			collectImg=(ImageView) convertView.findViewById(R.id.collect_img);
			headImage=thumb_image;
			signImage=(ImageView) convertView.findViewById(R.id.signImage);
			collectText=(TextView) convertView.findViewById(R.id.collect_text);
			picture=new ImageView[3];
			picture[0]=(ImageView) convertView.findViewById(R.id.pic_one);
			picture[1]=(ImageView) convertView.findViewById(R.id.pic_two);
			picture[2]=(ImageView) convertView.findViewById(R.id.pic_three);
			convertView.setTag(new DataWrapper(thumb_image, name,
					date, title, content, mark, commentsText, share_btn,
					comment_btn, praise_btn,praiseText,praiseImage,collectLayout,collectImg,collectText,picture,signTwo,signImage));
		} else {
			holder = (DataWrapper) convertView.getTag();
			thumb_image=holder.thumb_image;
			name=holder.name;
			date=holder.date;
			title=holder.title;
			content=holder.content;
			mark=holder.mark;
			signTwo=holder.signTwo;
			commentsText=holder.commentsText;
			share_btn=holder.share_btn;
			comment_btn=holder.comment_btn;
			praise_btn=holder.praise_btn;
			praiseText=holder.praiseText;
			praiseImage=holder.praiseImage;
			collectLayout=holder.collectLayout;
			collectImg=holder.collectImg;
			collectText=holder.collectText;
			picture=holder.picture;
			signImage=holder.signImage;
		}
		// Reset here because the tag handling below may have hidden the icon for an earlier row
		// that this recycled view showed.
		signImage.setVisibility(View.VISIBLE);

		String protiait=data.get(position).get("protiait");
		// The avatar path is relative; empty or the text "null" means none, and the recycled image
		// is cleared.
		thumb_image.setImageDrawable(null);
		if(!"".equals(protiait)&&!"null".equals(protiait)){
			protiait=commonFields.getURL(null)+protiait;
			SystemHelper.imageLoader.displayImage(protiait, thumb_image,SystemHelper.getOptios(80),null);
		}

		name.setText(data.get(position).get("name"));
		date.setText(SystemHelper.changeTime(data.get(position).get("time")));
		title.setText(data.get(position).get("title"));
		String contents=data.get(position).get("content");
		// All three thumbnails start hidden; only entries present in articleMapping make one
		// visible again.
		for(int i=0;i<picture.length;i++)
			picture[i].setVisibility(View.GONE);
		if (data.get(position).get("articleMapping") != null && !"".equals(data.get(position).get("articleMapping").trim())) {
			try {
				JSONArray jsonArr=new JSONArray(data.get(position).get("articleMapping"));
				// Only the first three entries get a thumbnail, but every entry's actualUrl is
				// removed from the text, so five images give three thumbnails and five removals. A
				// JSONException stops the loop at that entry and keeps earlier changes.
				for(int i=0;i<jsonArr.length();i++){
					if(i<3){
						picture[i].setVisibility(View.VISIBLE);
						SystemHelper.imageLoader.displayImage(commonFields.getURL(null)+((JSONObject)jsonArr.get(i)).getString("relativeUrl"), picture[i],SystemHelper.getOptios(0),null);
					}
					contents=contents.replace(((JSONObject)jsonArr.get(i)).getString("actualUrl"), "");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		contents=contents.replaceAll("【p,t】", "");
		// Text longer than 120 characters is cut to its first 100 plus an ellipsis, so 150
		// characters become 103, while 110 characters stay whole.
		if(contents.length()>120)
			contents=contents.substring(0,100)+"...";
		myImageLoader.loadHtml(contents, content);

		String sign=data.get(position).get("mark");
		mark.setVisibility(View.VISIBLE);
		signTwo.setVisibility(View.VISIBLE);
		// A comma splits the tag text: "a,b,c" puts "a" in mark and "b  c", with commas turned
		// into two spaces, in signTwo. Without a comma only mark shows. A blank or null value
		// hides both labels and the icon.
		if(sign != null && !"".equals(sign.trim()) && sign.indexOf(",") != -1){
			mark.setText(sign.substring(0,sign.indexOf(",")));
			signTwo.setText(sign.substring(sign.indexOf(",")+1).replace(",", "  "));
		}else if(sign	!= null && !"".equals(sign.trim())){
			mark.setText(sign.trim());
			signTwo.setVisibility(View.GONE);
		}else{
			mark.setVisibility(View.GONE);
			signTwo.setVisibility(View.GONE);
			signImage.setVisibility(View.GONE);
		}
		// A count of "0" shows the label 评论 instead of a number.
		if(!"0".equals(data.get(position).get("comment")))
			commentsText.setText(data.get(position).get("comment"));
		else
			commentsText.setText("评论");

		String praise = data.get(position).get("donate");
		if("0".equals(praise)){
			praise = "赞";
		}else{
			praise =data.get(position).get("donate");
		}
		praiseText.setText(praise);
		// The hidden isPraise view holds the praise state as text. The praise click handler reads
		// that text rather than the map, so it is set here on every bind.
		if("true".equals(data.get(position).get("hasParse"))){
			praiseImage.setImageResource(R.drawable.content_set_icon_good_yes);
			TextView isPraise = (TextView) convertView.findViewById(R.id.isPraise);
			isPraise.setText("true");
		}else{
			praiseImage.setImageResource(R.drawable.content_set_icon_good);
			TextView isPraise = (TextView) convertView.findViewById(R.id.isPraise);
			isPraise.setText("false");
		}

		if("true".equals(data.get(position).get("collect"))){
			collectImg.setImageResource(R.drawable.content_set_icon_love_yes);
			collectText.setText("取消");
		}else{
			collectImg.setImageResource(R.drawable.content_set_icon_love);
			collectText.setText("收藏");
		}
		// This button opens the share sheet; collecting is handled by collectLayout below.
		share_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showShare();
			}
			// Reads title, content and articleId for the captured position at click time; the
			// shared link is the URL_ARTICLEID address with the article id as the id query.
			private void showShare() {
				titleU = data.get(position).get("title");
				summary = data.get(position).get("content");
				TextUrl=commonFields.getFinalURL("URL_ARTICLEID")+"?id="+data.get(position).get("articleId");
				Pattern mpattern = Pattern.compile(regex);
				Matcher m = mpattern.matcher(summary);				
				// An empty or "null" summary is sent empty; otherwise it becomes the first Chinese
				// run when one exists, and the full content stays when none does.
				if("".equals(summary) || "null".equals(summary)){
					summary = "";
				}else{
					if (m.find()) {			
						summary = m.group(0);				
					}
				}
				ShareSDK.initSDK(activity);
				OnekeyShare oks = new OnekeyShare();
				Bitmap enableLogo = BitmapFactory.decodeResource(activity.getResources(), R.drawable.back_logo);
				Bitmap disableLogo = BitmapFactory.decodeResource(activity.getResources(), R.drawable.back_logo);
				String label = "示例应用";
				// Tapping the custom logo in the share sheet opens MyAttentionDoctor for this
				// article and its author.
				View.OnClickListener listener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(activity,MyAttentionDoctor.class);
						intent.putExtra("articleId",data.get(position).get("articleId"));
						intent.putExtra("id",data.get(position).get("doctorId"));
						activity.startActivity(intent);
					}
				};
				oks.disableSSOWhenAuthorize();
				oks.setTitle(titleU);
				oks.setTitleUrl(TextUrl);
				oks.setText(summary);
				oks.setImageUrl(imgUrl);
				oks.setUrl(TextUrl);
				oks.setCustomerLogo(enableLogo, disableLogo, label, listener);
				oks.show(activity);
			}
		});
		
		comment_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The article id is stored under currentArticleId before the comment screen
				// starts; firstComment is "true" when SystemConstant.CURRENT_ACTIVITY is "0" and
				// "aboutMe" otherwise.
				SystemHelper.setpath(activity, null);
				SystemHelper.saveString(activity, "currentArticleId", data.get(position).get("articleId"));
				Intent intent = new Intent(activity, SendCommentsActivity.class);
				doctorId = data.get(position).get("doctorId");
				SystemHelper.getDoctorId(activity);
				if ("0".equals(SystemConstant.CURRENT_ACTIVITY)) {
					intent.putExtra("firstComment","true");
				} else {
					intent.putExtra("firstComment","aboutMe");
				}
				activity.startActivity(intent);
			}
		});

		praise_btn.setOnClickListener(new View.OnClickListener() {// 点赞
			@Override
			public void onClick(View view) {
				// view is praise_btn itself, and findViewById checks the view's own id first, so
				// layout is that same view.
				LinearLayout layout = (LinearLayout) view.findViewById(R.id.praise);
				ImageView praiseImage = (ImageView) layout.findViewById(R.id.praiseImage);
				TextView tx = (TextView) layout.findViewById(R.id.praiseText);
				TextView isPraise =  (TextView) layout.findViewById(R.id.isPraise);
				String praisetxt = tx.getText().toString().trim();
				// The label 赞 or a blank label stands for zero praises, so the text can be parsed
				// as a number.
				if("赞".equals(praisetxt) || "".equals(praisetxt.trim())){
					praisetxt = "0";
				}
				// Removing a praise lowers the count, so "3" becomes "2", and "1" becomes 0, which
				// is shown as 赞; type 1 is sent. Adding one raises it, so "3" becomes "4" or 赞
				// becomes "1"; type 0 is sent and initNumber posts separately.
				if("true".equals(isPraise.getText())){
					praisetxt = Integer.parseInt(praisetxt) - 1 +"";
					if("0".equals(praisetxt)){
						praisetxt = "赞";
					}
					// Writing hasParse and donate back to the map lets later binds of this row
					// show the new state.
					data.get(position).put("hasParse","false");
					data.get(position).put("donate",praisetxt);
					praiseImage.setImageResource(R.drawable.content_set_icon_good);
					tx.setText(praisetxt);
					isPraise.setText("false");
					params.put("type","1");
				}else{
					initNumber();
					praisetxt = Integer.parseInt(praisetxt) + 1 +"";
					data.get(position).put("hasParse","true");
					data.get(position).put("donate",praisetxt);
					praiseImage.setImageResource(R.drawable.content_set_icon_good_yes);
					tx.setText(praisetxt);
					isPraise.setText("true");
					params.put("type","0");
				}
				// The row is already updated on screen before the post, and the empty handlers
				// leave it unchanged whatever the server replies.
				requestUrl  = commonFields.getURL("URL_CHANGEPRAISE");
				params.put("articleId",data.get(position).get("articleId"));
				params.put("doctorId",SystemHelper.getDoctorId(activity)+"");
				client.post(requestUrl, params,new HttpResponseHandler(activity, null) {			
					@Override
					public void success(JSONObject jsonObject) {
					}
					@Override
					public void error(JSONObject jsonObject) {
					}
				});
			}
		});

		collectLayout.setOnClickListener(new View.OnClickListener() {		// 收藏
			@Override
			public void onClick(View view) {
				RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.collect_layout);
				ImageView collectImage = (ImageView) layout.findViewById(R.id.collect_img);
				TextView tx = (TextView) layout.findViewById(R.id.collect_text);
				// Unlike praise, the current collect state is read from the map. True flips to
				// false with type 1 and the 收藏 label; false flips to true with type 0 and the 取消
				// label.
				if("true".equals(data.get(position).get("collect"))){
					data.get(position).put("collect","false");
					collectImage.setImageResource(R.drawable.content_set_icon_love);
					tx.setText("收藏");
					params.put("type","1");
				}else{
					data.get(position).put("collect","true");
					collectImage.setImageResource(R.drawable.content_set_icon_love_yes);
					tx.setText("取消");
					params.put("type","0");
				}
				// The same shared params carry the collect change, so type, articleId and doctorId
				// from any earlier praise click are overwritten here.
				requestUrl  = commonFields.getURL("URL_CHANGECOLLECT");
				params.put("articleId",data.get(position).get("articleId"));
				params.put("doctorId",SystemHelper.getDoctorId(activity)+"");
				client.post(requestUrl, params,new HttpResponseHandler(activity, null) {			
					@Override
					public void success(JSONObject jsonObject) {
					}
					@Override
					public void error(JSONObject jsonObject) {
					}
				});
			}
		});
		/**
		 * 点击头像跳转到个人信息
		 */
		thumb_image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stores the row's author in the doctorId field. Opens MyMessageActivity when that
				// id equals the signed-in doctor id and DoctorDetialActivity otherwise; both
				// receive doctorId as an extra.
				doctorId = data.get(position).get("doctorId");
				String currentdoctorId = SystemHelper.getDoctorId(activity);
				Intent intent = new Intent();
				if(!currentdoctorId.equals(doctorId)){
					intent.setClass(activity,DoctorDetialActivity.class);
				}else{
					intent.setClass(activity,MyMessageActivity.class);
				}
				intent.putExtra("doctorId",doctorId);
				activity.startActivity(intent);
			}
		});
		// Listeners are replaced on every bind, so a recycled view always acts on its newest
		// position.
		return convertView;
	}
	protected String getString(int appName) {
		// Returns null for any id passed in.
		return null;
	}
	private void initAttention(){
		// Posts the signed-in doctor id to URL_INSERTUNREAD with its own params and client,
		// leaving the shared ones untouched; the reply is ignored.
		RequestParams paramsDoc=	new RequestParams();
		paramsDoc.put("doctorId", SystemHelper.getDoctorId(activity));
		AsyncHttpClient clientDoc=new AsyncHttpClient();
		clientDoc.post(commonFields.getURL("URL_INSERTUNREAD"),paramsDoc,new HttpResponseHandler(activity, null) {
			@Override
			public void success(JSONObject jsonObject) {
			}
			@Override
			public void error(JSONObject jsonObject) {
			}
		});
	}

	private void initNumber(){
		// Uses the same pattern against URL_SELALLUNREADMESSAGE; getView's praise handler calls it
		// each time a praise is added, before the praise post itself.
		RequestParams paramsDoc=	new RequestParams();
		paramsDoc.put("doctorId", SystemHelper.getDoctorId(activity));
		AsyncHttpClient clientDoc=new AsyncHttpClient();
		clientDoc.post(commonFields.getURL("URL_SELALLUNREADMESSAGE"),paramsDoc,new HttpResponseHandler(activity,null) {
			@Override
			public void success(JSONObject jsonObject) {
			}
			@Override
			public void error(JSONObject jsonObject) {
			}
		});

	}

	/*** 优化listview ***/
	private final class DataWrapper {
		public  ImageView thumb_image;
		public  TextView name;
		public  TextView date;
		public  TextView title;
		public  TextView content;
		public  TextView mark;
		public  TextView commentsText;
		public  LinearLayout share_btn;
		public  LinearLayout comment_btn;
		public  LinearLayout praise_btn;
		public	TextView praiseText;
		public	ImageView praiseImage;
		public	TextView collectText;
		public RelativeLayout collectLayout;
		public ImageView collectImg;
        public ImageView[] picture;
        public TextView signTwo;
        public ImageView signImage;
		/**
		 * Holds one row's child views so that recycled rows skip lookups. picture is the
		 * three-slot thumbnail array in pic_one, pic_two, pic_three order. isPraise is not kept
		 * here and is found again on each bind.
		 */
		public DataWrapper(
				ImageView thumb_image,
				TextView name,
				TextView date,
				TextView title,
				TextView content,
				TextView mark,
				TextView commentsText,
				LinearLayout share_btn,
				LinearLayout comment_btn,
				LinearLayout praise_btn,
				TextView praiseText,
				ImageView praiseImage, 
				RelativeLayout collectLayout,
				ImageView collectImg,
				TextView collectText,
				ImageView[] picture,
				TextView signTwo,
				ImageView signImage) {
			this.thumb_image=thumb_image;
			this.name = name;
			this.date = date;
			this.title = title;
			this.content = content;
			this.mark = mark;
			this.commentsText = commentsText;
			this.share_btn = share_btn;
			this.comment_btn = comment_btn;
			this.praise_btn = praise_btn;
			this.praiseText = praiseText;
			this.praiseImage = praiseImage;
			this.collectLayout = collectLayout;
			this.collectImg=collectImg;
			this.collectText=collectText;
			this.picture=picture;
			this.signTwo=signTwo;
			this.signImage=signImage;
		}

	}

}
