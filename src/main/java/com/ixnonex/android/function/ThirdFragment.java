/*
 * Provides a screen for composing an article from a title, tags, body text with picked images
 * between the paragraphs, and an optional location, then posts it either as a published article
 * (isSubmit "1") or as a draft ("0"). Body text lives in firstEdit plus one editor under each
 * inserted image; these editors share integer keys with allImgList through imageCount, and the
 * same key is used as the view id of each image row. On send, the editor texts are joined with a
 * marker. When images exist, they are compressed to a local folder and uploaded, and each upload
 * reply replaces the next marker with that image's local path; the final post goes out once every
 * reply has arrived. A draft can be reopened from intent extras, which rebuilds the single content
 * editor from HTML on a background thread, or a stored row in a local database can seed the title,
 * tags and one image.
 */
package com.ixnonex.android.function;

import alex.zhrenjie04.wordfilter.WordFilterUtil;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.ixnonex.android.R;
import com.ixnonex.android.picture.ImgFileListActivity;
import com.ixnonex.android.util.BitmapCompressor;
import com.ixnonex.android.util.CommonFields;
import com.ixnonex.android.util.ExitApp;
import com.ixnonex.android.util.HttpResponseHandler;
import com.ixnonex.android.util.PinYin4j;
import com.ixnonex.android.util.SystemHelper;
import com.ixnonex.android.util.UploadUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener, toggle listener and upload progress listener, so each of those
 * callbacks routes back into the methods below.
 */
public class ThirdFragment extends FragmentActivity implements View.OnClickListener,UploadUtil.OnUploadProcessListener,CompoundButton.OnCheckedChangeListener {
	/** 定义手机变量型号 */
	private String mtype = Build.MODEL; //获取手机的型号
	/**
	 * Created when the activity is constructed, so runnables posted to it run on the main thread;
	 * the success callbacks use it to show dialogs.
	 */
	private Handler handler = new Handler();
	private static final String ALBUM_PATH = Environment
			.getExternalStorageDirectory() + "/ebcache/";
	private static final String TAG = "uploadImage";
	private static final int TAKE_PICTURE = 1;
	/**
	 * Message codes read by handler1. Only TO_UPLOAD_FILE and UPLOAD_FILE_DONE have branches
	 * there; the two progress codes reach the default branch and change nothing.
	 */
	protected static final int TO_UPLOAD_FILE = 1;
	protected static final int UPLOAD_FILE_DONE = 2; // 上传文件响应
	private static final int UPLOAD_INIT_PROCESS = 4;
	private static final int UPLOAD_IN_PROCESS = 5;
	private String url = null;
	/**
	 * Reassigned in every onCreate and used to look up the insert, upload and unread URLs.
	 */
	private static CommonFields commonFields;
	public int number = 0;
	private EditText article;
	private EditText content;
	private String content_text;

	public static Bitmap bimap;
	private ImageButton gps_location;
	private ImageView back;
	private Button send;
	private Button b1;
	private LinearLayout add;
	private EditText mark;

	private String articleTitle;
	private String articleContent;

	// 上传结果
	private String hasSuccess = null;
	private String zz = "<[^>]*>";
	private List<String> zzList = new ArrayList<String>();
	private Handler h = new Handler();
	/**
	 * Filled in onCreate before initView runs; resizeImage reads its widthPixels, so resizing
	 * cannot happen before onCreate has measured the display.
	 */
	public static DisplayMetrics dm; // 分辨率
	public static final int TO_SELECT_PHOTO = 3;
	private StringBuffer realImg = new StringBuffer(); // 真实图片路径
	private String draftsContent;
	/**
	 * Cleared at each send and grown by one "localPath,networkPath;" pair per upload reply; the
	 * whole string is posted as the "url" parameter.
	 */
	private StringBuffer uploadImgUrl = new StringBuffer(); // 用来保存上传图片的地址和
	private List<String> saveImg = new ArrayList<String>(); // 用来保存内容当中的正式路径地址
	public static String SDPATH = Environment.getExternalStorageDirectory() + "/Photo_LJ/"; // 一般图片文件路径
	private String uploadImgString;
	/**
	 * Folder for compressed copies, and also the prefix written into the article text in place of
	 * each marker.
	 */
	private String path = "/sdcard/ixnonex/uploadimage"; // 指定SD存储路径
	private String fileName = null; // 压缩图片文件名
	private String fileUri, name, sum;
	/**
	 * Count of uploads still waiting for a reply. toUploadFile sets it, each successful reply
	 * lowers it, and the article is posted when it reaches zero.
	 */
	private int length; // 待上传图片数
	private int number_id;
	/**
	 * Alternates location lookups: the first click starts the client and the next click stops it.
	 */
	private boolean one = true;
	private PinYin4j pinyin = new PinYin4j(); // 汉字转拼音
	private String mark_save = ""; // 标签赋值
	private String content_save = ""; // 文章内容赋值
	private String title_save = ""; // 文章标题赋值
	private boolean finishLast = false;
	/**
	 * Read only when the last upload reply arrives, to choose between "1" (publish) and "0"
	 * (draft).
	 */
	private boolean isSubmit = true; // 判断是存草稿还是发布文章
	private ProgressDialog progressDialog;
	private List<String> sqlList = new ArrayList<String>();
	ArrayList<String> listfile = new ArrayList<String>();
	/**
	 * Set by the toggle; when true, a send saves a draft and skips the title and content checks.
	 */
	private boolean isSave = false;
	private LinearLayout insertLayout; // 批量插入容器
	/**
	 * Next free key for an inserted image. It only ever increases, so a deleted image leaves a
	 * null in editTexts and a missing key in allImgList rather than shifting later keys.
	 */
	private int imageCount = 0; // 已插入图片张数
	private int imgIndex = 0;
	private ToggleButton tb; // 存草稿开关
	private Uri originalUri;

	/** 批量插入图片显示，状态 */
	private Map<Integer, EditText> editTexts = new HashMap<Integer, EditText>();

	/** 拍摄路径 */
	public String picturename = "";
	/** 获取网络图片字符串 */
	private String imgSrc = "";
	private StringBuffer relImg = new StringBuffer();
	/** 上传图片进度 */
	private ProgressDialog proDialog;
	/** 定位 */
	private LocationClient mLocationClient = null;
	/**
	 * Receives location updates once mLocationClient.start() is called from the location button.
	 */
	private BDLocationListener myListener = new MyLocationListener();
	/** 定位地址 */
	private TextView location_text;
	/**
	 * Filled from location_text only on the publish branch; the draft branch sends whatever value
	 * the field last held.
	 */
	private String gps, biaoqian_et;
	private EditText biaoqian;
	private Button addMark;

	private EditText firstEdit; // 默认的Content
	private StringBuffer delSB = new StringBuffer(); // 存放删除插入图片路径
	private Map<Integer, String> allImgList = new HashMap<Integer, String>(); // 存放所有图片路径
	private Drawable bitmap; // 插入的图片
	
	/** 监听内容改执行字段 */
	private String afterString,afterText;
	/**
	 * Snapshot of the whole content text taken just before each edit; onTextChanged compares
	 * against it to detect deletions.
	 */
	private String beforeString;
	/**
	 * Tracks text removed from the content editor. When an edit shortens the text, the removed
	 * span is stored, and afterTextChanged records it in saveImg if it is longer than 3
	 * characters.
	 */
	private TextWatcher textWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// A shorter result means characters were removed. The removed span is beforeString
			// from start to start+before; for example, deleting "cd" from "abcdef" gives start 2,
			// before 2 and the span "cd".
			if(s.length()<beforeString.length()){
				System.out.println("onTextChanged+"+beforeString.subSequence(start, before+start));
				afterString = (String) beforeString.subSequence(start, before+start);
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// Reads the editor directly rather than s, so the snapshot is the full text before
			// this change.
			beforeString = content.getText().toString();
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			// Keeps content_save equal to the editor's current text after every change.
			content_save = content.getText().toString();
			if((afterString != null || "".equals(afterString)) &&   
					afterString.length()>3){
				saveImg.add(afterString); //保存删除图片列表
			}
		}
	};
	/** 拼接后的全部文章内容 */
	StringBuffer allContent = new StringBuffer();
	/**
	 * Sets up the screen in a fixed order: the image loader and display metrics must be ready
	 * before initView, which may load and resize an image, and the location client must exist
	 * before any click can start it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExitApp.getInstance().addActivity(this);
		commonFields = CommonFields.getInstance(this);	
		commonFields.setFullScreen();
		setContentView(R.layout.thirdfragment);
		// The image loader must be initialised before loadImageSync is used in initView, in the
		// draft thread or in onActivityResult.
		SystemHelper.imageLoader.init(ImageLoaderConfiguration.createDefault(ThirdFragment.this));
		Intent intent = getIntent();
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mLocationClient = new LocationClient(getApplicationContext());
		mLocationClient.registerLocationListener(myListener);
		setLocationOption();
		
		initView();
		// Restoring a draft: "relatImg" and "sdCard" hold "和"-separated lists, and entry i of the
		// local list is replaced in the content by an img tag for entry i of the network list.
		if ("0".equals(intent.getStringExtra("biaozhi")) || "0" == intent.getStringExtra("biaozhi")) {
			final String draftsTitle = intent.getStringExtra("title");
			draftsContent = intent.getStringExtra("content");
			final String draftsMark = intent.getStringExtra("mark");
			String draftsRelatImg = intent.getStringExtra("relatImg");
			String sdCard = intent.getStringExtra("sdCard");
			// Pairs by position, so sdCard needs at least as many entries as relatImg; a local
			// path that is missing from the content is left unchanged.
			String[] rellayImg = draftsRelatImg.split("和");
			String[] loadImg = sdCard.split("和");
			for (int i = 0; i < rellayImg.length; i++) {
				draftsContent = draftsContent.replace(loadImg[i], "<img src=\""+rellayImg[i]+"\"/>");
			}
			
			// Runs off the main thread because the image getter loads every image synchronously;
			// only the finished text is handed back through handlerMsg.
			Thread thread = new Thread(new Runnable() {
				Message msg = Message.obtain();
				@Override
				public void run() {
					Html.ImageGetter imageGetter = new Html.ImageGetter() {
						@SuppressWarnings("deprecation")
						@Override
						public Drawable getDrawable(String source) {
							Drawable drawable = null;
							try {
								// Used only as a check: a source that is not a valid URL throws,
								// is logged, and gets a null drawable.
								new URL(source);
								Bitmap bit=SystemHelper.imageLoader.loadImageSync(source);
								 if (bit != null) {
									// 设置显示图片的位置
									drawable =resizeImage(bit,bit.getWidth(), bit.getHeight()); 
									drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
								}
							} catch (MalformedURLException e) {
								e.printStackTrace();
							}
							return drawable;
						}
					};
					// Html.fromHtml calls the getter once for each img tag, so a draft with many
					// images blocks this thread until all of them have loaded.
					CharSequence text = Html.fromHtml(draftsContent, imageGetter, null);
					msg.what = 0x1010;
					msg.obj = text;
					handlerMsg.sendMessage(msg);
				}
			});
			// Must be assigned before thread.start(), because run() reads the handlerMsg field
			// when it sends the parsed text.
			handlerMsg = new Handler(){
				@Override
				public void handleMessage(Message msg) {
					if(msg.what ==0x1010){
						content.setText((CharSequence) msg.obj);
					}
					super.handleMessage(msg);
				}
			};
			thread.start();
		
			// Title and tags are shown at once, while the body text arrives later from the
			// background thread.
			article.setText(draftsTitle);
			mark.setText(draftsMark);
		}
	}

	  private Handler handlerMsg;
	/**
	 * Handles only the picker started with request code 10 that also returns result code 10. Each
	 * picked image becomes a row holding the image and a delete icon, followed by a fresh editor
	 * for the text after it.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 10 && resultCode == 10) {
			listfile = data.getStringArrayListExtra("files");
			// New images are numbered after those already inserted. imageCount is the next free index and
			// advances with j, while i walks listfile from 0. Example: with 2 images inserted and
			// 3 picked, the new keys are 2, 3 and 4, and imageCount ends at 5.
			int newImageCount = listfile.size() + imageCount;
			int i = 0;
			for (int j = imageCount; j < newImageCount; j++, imageCount++, i++) {
				String path = String.valueOf(listfile.get(i));
				allImgList.put(imageCount, listfile.get(i));
				if (path.contains("content://")) {
					String[] imgs = { MediaStore.Audio.Media.DATA };// 将图片URI转换成存储路径
					Cursor cursor = this.managedQuery(Uri.parse(path), imgs, null, null, null);
					int index = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
					cursor.moveToFirst();
					fileUri = cursor.getString(index);
				} else {
					fileUri = path;
				}
				System.out.println("file:/" + fileUri);
				 // Loads synchronously on the main thread through the shared image loader, using a
				 // "file:/" prefix on the resolved path.
				 Bitmap originalBitmap = SystemHelper.imageLoader.loadImageSync("file:/"+ fileUri);
				 final RelativeLayout imageRow = new RelativeLayout(this); 
                 final ImageView img = new ImageView(this);  
                 final ImageView img_del = new ImageView(this);  
                 final EditText ed = new EditText(this);  
                   
                 // The editor, the delete icon and the image all get id imageCount. The delete listener
                 // uses v.getId() as the key into editTexts and allImgList.
                 ed.setId(imageCount);   
                 ed.setBackground(null);
                 img_del.setId(imageCount);
                 img_del.setImageResource(R.drawable.del);  
                 img.setBackgroundColor(Color.parseColor("#ededed"));  
                 img.setImageBitmap(originalBitmap);   
                 img.setId(imageCount);   
                 img_del.setOnClickListener(new View.OnClickListener() {  
                        @Override  
                        public void onClick(View v) {  
                        	// Deleting image 0 moves the text typed after it into firstEdit at its
                        	// cursor. Any other image moves that text into the nearest surviving
                        	// editor above it.
                        	if (v.getId() == 0) {
                        		//光标位置
                        		int nowLocation = firstEdit.getSelectionStart();
                        			// For key 0 this is ed itself; it is read before the entry is
                        			// nulled below.
                        			EditText followingEdit = editTexts.get(0);
                        			firstEdit.getText().insert(nowLocation,followingEdit.getText().toString());
                        			insertLayout.removeView(imageRow);  
                               	 	 insertLayout.removeView(ed);
                               	 	// The entry is set to null rather than removed, so keys stay
                               	 	// dense from 0 to imageCount-1. The send loop depends on this,
                               	 	// because it reads keys 0 to size-1.
                               	 	editTexts.put(v.getId(), null);
                                   
                               }else{
                            	   // Nulled before getTopEdit runs. getTopEdit starts its search
                            	   // at the previous key, so the order here does not change which
                            	   // editor receives the text.
                            	   editTexts.put(v.getId(), null);
                            	   //光标位置
                            	   //上一个文本框
                            	   EditText topEdit = getTopEdit(v.getId());
                            	   int nowLocation = topEdit.getSelectionStart();
                            	   topEdit.getText().insert(nowLocation,ed.getText().toString());
                            	   insertLayout.removeView(imageRow);  
	                               insertLayout.removeView(ed);
                               }
                        	for(int j = 0; j < imageCount; j++){
                        		System.out.println("所有路径"+allImgList.get(j)+allImgList.size());
                        	}
                        	// The image path is dropped, so upload and compression skip this index
                        	// when they walk 0 to imageCount-1.
                        	allImgList.remove(v.getId());
                        }  
                   });
                   // Rows are appended to insertLayout in pick order, so the vertical order of
                   // image rows and editors matches the order of their keys.
                   LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(  
                               LinearLayout.LayoutParams.MATCH_PARENT,  
                               LinearLayout.LayoutParams.WRAP_CONTENT);  
                   
                   RelativeLayout.LayoutParams rLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        		   rLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        		   
        		   imageRow.addView(img, lp1);
        		   imageRow.addView(img_del,rLayoutParams);
                   
                   insertLayout.addView(imageRow,rLayoutParams);  
                   insertLayout.addView(ed, lp1); 
                   
                   // The key equals the ids set above, because imageCount advances only after the
                   // loop body ends.
                   editTexts.put(imageCount, ed);
			}
		}
	}
	
	/** 取得上一个文本框 */
	private EditText getTopEdit(int index) {
		EditText edit = null;
		
		// Walks back from index-1 and returns the first editor that has not been deleted. It falls
		// back to firstEdit when index is 0 or when every earlier editor is gone. Example: editors 0
		// and 1 deleted, index 2 gives firstEdit.
		for(int t = index; t>=0; t--){
			if(t == 0){
				edit = firstEdit;
				break;
			}
			edit = editTexts.get(t-1);
			if(edit != null){
				break;
			}
		}
		return edit;
	}
	
	/**
	 * The toggle changes only flags and its icon; the choice between draft and publish is made
	 * when send is clicked.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			isSave = true;
			finishLast = true;
			tb.setBackgroundResource(R.drawable.add_icon_on);
		} else {
			isSave = false;
			finishLast = false;
			tb.setBackgroundResource(R.drawable.add_icon_off);
		} 
	}
	
	/**
	 * Shows the address only for network-based fixes; any other fix type sets the label to an
	 * empty string.
	 */
	public class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location != null) {
				StringBuffer sb = new StringBuffer(256);
				if (location.getLocType() == BDLocation.TypeNetWorkLocation) { // 网络定位结果
					sb.append(location.getAddrStr());

				}
				location_text.setText(sb.toString());
			}
		}

		/**
		 * Has no body, so point-of-interest results are ignored.
		 */
		public void onReceivePoi(BDLocation poiLocation) {

		}
	}

	// 点击事件初始化
	private void initView() {
		// Binds the views and their listeners, and optionally seeds the form from a stored row
		// when started with identification "0000".
		firstEdit = (EditText) findViewById(R.id.id_ed_);
		insertLayout = (LinearLayout) findViewById(R.id.id_insert_ll);
		tb = (ToggleButton) findViewById(R.id.save_content);
		tb.setOnCheckedChangeListener(this);
		mark = (EditText) findViewById(R.id.id_marks);
		add = (LinearLayout) findViewById(R.id.add);
		gps_location = (ImageButton)findViewById(R.id.gps_location);
		location_text = (TextView)findViewById(R.id.location_text);
		gps_location.setOnClickListener(this);
		url = commonFields.getURL("URL_INSERT");
		back = (ImageView) findViewById(R.id.button_back);
		send = (Button) findViewById(R.id.id_send);

		article = (EditText) findViewById(R.id.article);

		content = (EditText) findViewById(R.id.id_content_send);
		content.addTextChangedListener(textWatcher);
		String	identification = getIntent().getStringExtra("identification");
			// Reads every column of every row matching the id into sqlList in column order; the
			// code below then uses position 1 as the title, 2 as the image path and 3 as the tags.
			if("0000".equals(identification)){ //图片发送标识码
				int _id = getIntent().getIntExtra("articleNumber", 0);//得到图片对应id
				SQLiteDatabase db = this.openOrCreateDatabase("send.db",MODE_PRIVATE, null);
				Cursor c = db.query("message", null, "_id=?", new String[]{String.valueOf(_id)}, null, null, null); 
				 if(c !=null){
				 	String[] columns = c.getColumnNames(); //获取所有的列
				 	while (c.moveToNext()) {
				 		for(String columsName:columns){
				 			System.out.println("卧槽是不是不是"+c.getString(c.getColumnIndex(columsName)));
							sqlList.add(c.getString(c.getColumnIndex(columsName))); //根据列字段获取内容
						}
						
				 	}
				 	c.close();
				 }
				 db.close();
				 // Throws if the query returned fewer than four values, because indices 1 to 3 are
				 // read without a size check.
				 Bitmap originalBitmap = SystemHelper.imageLoader.loadImageSync("file:/"+ sqlList.get(2));
				 if(mtype.contains("米") || mtype.contains("MI") || mtype.contains("mi")){
					 bitmap = resizeImage(originalBitmap,1000, 1000);  
				 }else{
					 bitmap = resizeImage(originalBitmap,800, 800);  
				 }  
	             if(bitmap != null) {
	                 // The image is drawn as a span over the path text itself, so the path
	                 // characters stay in the content string under the picture.
	                 SpannableString ss = new SpannableString(sqlList.get(2));  
	                 bitmap.setBounds(0, 0, bitmap.getIntrinsicWidth(), bitmap.getIntrinsicHeight());  
	                 ImageSpan span = new ImageSpan(bitmap, ImageSpan.ALIGN_BASELINE);  
	                 ss.setSpan(span, 0, sqlList.get(2).length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);  
	                 int nowLocation = content.getSelectionStart();
	        		 content.getText().insert(nowLocation,ss);
	             }
				article.setText(sqlList.get(1));
				mark.setText(sqlList.get(3));
		}
		// Removes every character listed in digits (which includes spaces and line breaks) from
		// the tags and shows a toast when any are found.
		mark.addTextChangedListener(new TextWatcher() {// 正则去除特殊符号
					String tmp = "";
					// Used as a character set through indexOf, not as a regular expression, so the
					// brackets and backslashes are also matched as characters.
					String digits = "[`~!@#$%^&*()+=|{}':;'\\[\\].<>/?~！@#￥%……& ;*（）——+|{}【】‘；：”“’。、？-[\n]]";

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						// Keeps the cursor at the end, because the setText in afterTextChanged
						// would otherwise reset it.
						mark.setSelection(s.length());
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count,
							int after) {
						tmp = s.toString();
					}

					@Override
					public void afterTextChanged(Editable s) {
						mark_save = mark.getText().toString();
						String current = s.toString();
						// Ends the recursion caused by mark.setText. After a setText,
						// beforeTextChanged stores the text, and once the filtered text equals
						// that stored text nothing is rewritten.
						if (!current.equals(tmp)) {// 如果内容不变时不做处理
							StringBuffer sb = new StringBuffer();
							for (int i = 0; i < current.length(); i++)
								if (digits.indexOf(current.charAt(i)) < 0) {// 插入符串中没有的字符时该字符就将被插入
									sb.append(current.charAt(i));
								} else { // 有特殊符号输入时弹吐司
									Toast.makeText(ThirdFragment.this, "输入有误，请重新输入", 500).show();
								}
							tmp = sb.toString();
							mark.setText(tmp);// 将过滤后的字符串重新赋给编辑框
						}
					}
				});
		
		// Only mirrors the title into title_save.
		article.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				
			}
			
			@Override
			public void afterTextChanged(Editable arg0) {
				title_save = article.getText().toString();
				
			}
		});

		add.setOnClickListener(this);
		back.setOnClickListener(this);
		send.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Send joins firstEdit and the surviving image editors with a marker after each one, then
		// takes the upload path if any image remains, or posts the text directly otherwise.
		int id = v.getId();
		switch (id) {
		case R.id.button_back: // 返回
			finish();
			overridePendingTransition(0, 0);
			break;
		case R.id.id_send: // 发表
			allContent.setLength(0);
			uploadImgUrl.setLength(0);
			// Example: firstEdit "A", one image, then editor text "B" gives "A【p,t】B【p,t】". Each
			// upload reply replaces the first remaining marker, and the rest are stripped before
			// posting.
			allContent.append(firstEdit.getText().toString()+"【p,t】");
			// Relies on editTexts keys being exactly 0 to size-1, with deleted editors kept as
			// null.
			for(int i = 0; i < editTexts.size(); i++){
				if(editTexts.get(i)!=null){
					allContent.append(editTexts.get(i).getText().toString()+"【p,t】");
				}
			}
			content_text = allContent + "";
			// The draft branch skips the title and content checks and does not refresh gps from
			// the location label.
			if (isSave) {
				proDialog = ProgressDialog.show(this, "提示", "正在保存数据请稍后", false, true);
				proDialog.setCancelable(false);
				isSubmit = false; // 存草稿
				// Non-empty means at least one image has not been deleted; the upload chain then
				// posts the article from handler1 once all replies arrive.
				if (allImgList.size() > 0) { // 图片上传文章数据
					handler1.sendEmptyMessage(TO_UPLOAD_FILE);
					imgIndex = 0;
				}else{
					AsyncHttpClient client = new AsyncHttpClient();
					articleTitle = article.getText().toString();
					RequestParams params = new RequestParams();
					// Matched words are replaced with '*'. For the tags, the stars are then
					// removed completely.
					params.put("title", WordFilterUtil.simpleFilter(articleTitle, '*'));
					params.put("content", WordFilterUtil.simpleFilter(content_text.replace("【p,t】",""), '*'));
					params.put("doctor.id", SystemHelper.getDoctorId(ThirdFragment.this) + "");
					params.put("mark",WordFilterUtil.simpleFilter(mark.getText().toString(), '*').replace("*", ""));
					params.put("journalName", "医豆");
					params.put("dataFrom", mtype);
					params.put("isSubmit", "0");
					params.put("address", gps);
					
					client.post(commonFields.getURL("URL_INSERT"), params, new HttpResponseHandler(ThirdFragment.this, null) {
						
						@Override
						public void success(JSONObject jsonObject) {
							proDialog.dismiss();
							hasSuccess = "success";
							//如果是存草稿
							finish();
						}
						
						@Override
						public void error(JSONObject jsonObject) {
							proDialog.dismiss();
							hasSuccess = "error";
						}
					});
				}
				
			} else {
				// Takes the address currently shown, which may be the placeholder text if location
				// was toggled off.
				gps = location_text.getText().toString();
				if(article.getText().toString().equals(null) || article.getText().toString().equals("")){
					Toast.makeText(ThirdFragment.this, "请输入标题栏", 1000).show();
					return;
				}
				// Stripping the markers first means editors that hold only empty text count as no
				// content.
				if("".equals(content_text.replace("【p,t】", "")) || content_text == null){
					Toast.makeText(ThirdFragment.this, "请输入文本", 1000).show();
					return;
				}
				// Fires a separate request with the doctor id whose result is ignored, before the
				// article itself is sent.
				initAttention();
				proDialog = ProgressDialog.show(this, "提示", "正在上传数据...", false, true);
				if (allImgList.size() > 0) { // 图片上传文章数据
					handler1.sendEmptyMessage(TO_UPLOAD_FILE);
					// Setting this after queuing the message still takes effect, because the flag
					// is read only when the last upload reply is handled.
					isSubmit = true; // 发布文章
					imgIndex = 0;
				}else{ //普通上传
					AsyncHttpClient client = new AsyncHttpClient();
					articleTitle = article.getText().toString();
					RequestParams params = new RequestParams();
					params.put("title", WordFilterUtil.simpleFilter(articleTitle, '*'));
					params.put("content", WordFilterUtil.simpleFilter(content_text.replace("【p,t】",""), '*'));
					params.put("doctor.id", SystemHelper.getDoctorId(ThirdFragment.this) + "");
					params.put("mark",WordFilterUtil.simpleFilter(mark.getText().toString(), '*').replace("*", ""));
					params.put("journalName", "医豆");
					params.put("dataFrom", mtype);
					params.put("isSubmit", "1");
					params.put("address", gps);
					client.post(commonFields.getURL("URL_INSERT"), params, new HttpResponseHandler(ThirdFragment.this, null) {
						
						@Override
						public void success(JSONObject jsonObject) {
							proDialog.dismiss();
							hasSuccess = "success";
							// Shows the confirmation layout sized by device model, then after 2000
							// ms opens FirstActivity and closes this screen.
							handler.post(new Runnable() {
								@Override
								public void run() {
									LayoutInflater inflater = LayoutInflater.from(ThirdFragment.this);
									final View view = inflater.inflate(R.layout.send_ok, null);
									AlertDialog.Builder builder = new AlertDialog.Builder(ThirdFragment.this);
									builder.setView(view);
									AlertDialog dialog = builder.create();
									dialog.show();
									if(mtype.contains("米")|| mtype.contains("MI")|| mtype.contains("mi")){
										dialog.getWindow().setLayout(600, 800); 
									}else{
										dialog.getWindow().setLayout(400, 500); 
									}
									h.postDelayed(new Runnable() {
										@Override
										public void run() {
											Intent intent = new Intent(ThirdFragment.this, FirstActivity.class);
											startActivity(intent);
											finish();
										}
									}, 2000);

								}
							});
						}
						
						@Override
						public void error(JSONObject jsonObject) {
							proDialog.dismiss();
							hasSuccess = "error";
						}
					});
				}
				
			} 
			break;
		// Opens the image picker; its result comes back in onActivityResult with request code 10.
		case R.id.add:
			Intent intent=new Intent();
			intent.setClass(this, ImgFileListActivity.class);
			startActivityForResult(intent, 10);
			break;
		// The button hides itself and the label stays visible, so later taps that stop location
		// come from the label area only if it shares this listener; the code here toggles using
		// one.
		case R.id.gps_location:
			gps_location.setVisibility(View.GONE);
			location_text.setVisibility(View.VISIBLE);
			if(one){
				mLocationClient.start();
				one = false;
			}else{
				mLocationClient.stop();
				location_text.setText("显示物理位置");
				one = true;
			}
			break;
		}

	}

	/**
	 * Runs on the main thread. TO_UPLOAD_FILE starts compression and uploads; each
	 * UPLOAD_FILE_DONE carries one image's reply and posts the article after the last one.
	 */
	private Handler handler1 = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case TO_UPLOAD_FILE:
				toUploadFile();
				break;
        	case UPLOAD_FILE_DONE: // 上传结束
        		if(msg.arg1 == 1){ //表示上传成功了
					String result = "响应码:"+msg.arg1+"\n响应信息:"+msg.obj+"\n"+
	                "耗时:"+UploadUtil.getRequestTime()+"秒"+"\n";
					if(msg.arg1 == 1){
	        			// obj is "imgUrl和actualUrl和index" as built in onUploadDone: network path,
	        			// original path, then image key.
	        			String[] image = msg.obj.toString().split("和");
	        			imgSrc = "img src=\""+commonFields.getURLDataBase(null)+image[0]+"\"/";
	        			// Appends "localPath,networkPath;" for each image. Example:
	        			// "/sdcard/ixnonex/uploadimage/a.jpg,img/1.jpg;".
	        			uploadImgUrl.append(path + image[1].substring(image[1].lastIndexOf("/")) + ",") //获取所有正式图片路径
	        					.append(image[0]+";"); //获取所有网络图片路径
	        			System.out.println("---我是文章----"+image[2]+","+allImgList.size()+";"+allImgList.get(image[2]==null?"":Integer.parseInt(image[2])));
	        			// Replies fill markers in arrival order. The first marker follows
	        			// firstEdit, so with key 0 at "/x/a.jpg", "A【p,t】B【p,t】" becomes
	        			// "A/sdcard/ixnonex/uploadimage/a.jpgB【p,t】".
	        			content_text = content_text.replaceFirst("【p,t】", path+ allImgList.get(image[2]==null?"":Integer.parseInt(image[2]))
	        					.substring(allImgList.get(image[2]==null?"":Integer.parseInt(image[2])).lastIndexOf("/")));
	        			// Messages are queued, so toUploadFile has set the full count before any
	        			// reply is handled here.
	        			length--;
	        			if(length == 0){
	        					AsyncHttpClient client = new AsyncHttpClient();
	        					articleTitle = article.getText().toString();
	        					RequestParams params = new RequestParams();
	        					params.put("title", WordFilterUtil.simpleFilter(articleTitle, '*'));
	        					params.put("url", uploadImgUrl + "");
	        					params.put("content", WordFilterUtil.simpleFilter(content_text.replace("【p,t】",""), '*'));
	        					params.put("mark",WordFilterUtil.simpleFilter(mark.getText().toString(), '*').replace("*", ""));
	        					params.put("doctor.id",SystemHelper.getDoctorId(ThirdFragment.this) + "");
	        					params.put("journalName", "医豆");
	        					if(isSubmit){
	        						params.put("isSubmit", "1");
	        					}else{
	        						params.put("isSubmit", "0");
	        					}
	        					params.put("dataFrom", mtype);
	        					params.put("address", gps);
	        					// Reset just before the post, so the flag reflects only this
	        					// request.
	        					hasSuccess = null;
	        					client.post(commonFields.getURL("URL_INSERT"), params, new HttpResponseHandler(ThirdFragment.this, null) {
	        						
	        						@Override
	        						public void success(JSONObject jsonObject) {
	        							proDialog.dismiss();
	        							hasSuccess = "success";
	        							handler.post(new Runnable() {
											@Override
											public void run() {
												LayoutInflater inflater = LayoutInflater.from(ThirdFragment.this);
												View view = inflater.inflate(R.layout.send_ok, null);
												AlertDialog.Builder builder = new AlertDialog.Builder(ThirdFragment.this);
												builder.setView(view);
												AlertDialog dialog = builder.create();
												dialog.show();
												if(mtype.contains("米")|| mtype.contains("MI")|| mtype.contains("mi")){
													dialog.getWindow().setLayout(600, 800); 
												}else{
													dialog.getWindow().setLayout(400, 500); 
												}
												h.postDelayed(new Runnable() {
													@Override
													public void run() {
														Intent intent = new Intent(ThirdFragment.this, FirstActivity.class);
														startActivity(intent);
														finish();
													}
												}, 2000);
												
												
											}
	        							});
	        						}
	        						
	        						@Override
	        						public void error(JSONObject jsonObject) {
	        							proDialog.dismiss();
	        							hasSuccess = "error";
	        						}
	        					});
	        					
	        					while (hasSuccess == null) {
									try {
										if ("error".equals(hasSuccess)) {
											Toast.makeText(ThirdFragment.this, "上传失败....", Toast.LENGTH_SHORT).show();
										} else if ("success".equals(hasSuccess)) {
											handler.post(new Runnable() {
												@Override
												public void run() {
													AlertDialog.Builder builder = new AlertDialog.Builder(ThirdFragment.this);
													builder.setTitle("提示");
													builder.setMessage("发表成功，点击确认返回上一级菜单");
													builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
															dialog.dismiss();
															finish();
														}
													});
													builder.create().show();
												}
											});
										} else {
											Thread.sleep(500);
										}
									} catch (InterruptedException e1) {
										e1.printStackTrace();
									}
								}
	        			}	
	        		}
        		}
     		break;
        	default:
    			break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Compresses every surviving image, then starts one upload per image. All uploads share a
	 * folder name and carry their key as "index", so each reply can be matched back to allImgList.
	 */
	private void toUploadFile() {
		//开始压缩图片
		imgZip();
		
		UploadUtil uploadUtil = UploadUtil.getInstance();
		uploadUtil.setOnUploadProcessListener(this);  //设置监听器监听上传状态
 
	    Map<String, String> params = new HashMap<String, String>();  
	    String fileKey = "file";
	    
	    if(allImgList.size() != 0){
	    	// One timestamp per send groups that send's images under the same folder name on the
	    	// server.
	    	String floderName = System.currentTimeMillis()+""; //一组图片保存到对应文件
	    	length = 0;
	    	// Walks every key up to imageCount and skips deleted ones; length ends as the number
	    	// of uploads started.
	    	for(int i = 0; i < imageCount; i++){
	    		if(allImgList.get(i) != null){
	    			imgIndex = i;
	    			System.out.println("*****测试*****"+imgIndex);
	    			++length;
	    			Map<String, String> fileParams = new HashMap<String, String>();
	    			fileParams.put("floderName", floderName);
	    			fileParams.put("type", "1");
	    			fileParams.put("actualUrl", allImgList.get(i));
	    			fileParams.put("index", imgIndex + "");
		    		// Uploads the picked source string, not the compressed copy written by imgZip.
		    		uploadUtil.beginUploadFile(allImgList.get(i), fileKey, commonFields.getURL("URL_UPLOAD_IMAGE"), fileParams);
	    		}
	    	}
	    }
	}
		
	/**
	 * 压缩所有待上传图片并保存到指定目录
	 */
	private void imgZip(){
		// Writes a JPEG copy of each surviving image into path under its original file name;
		// nothing is written when external storage is not mounted.
		FileOutputStream fos = null;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File file = new File(path);
			if (!file.exists()) {
				file.mkdirs();
			}
			for(int i  = 0; i < imageCount; i++){
				if(allImgList.get(i) != null){
					// Keeps the leading "/", so name is path plus "/file.jpg". Two sources with
					// the same file name write to the same output file, and the later one replaces
					// the earlier.
					fileName = allImgList.get(i).substring(allImgList.get(i).lastIndexOf("/"));
					name = path + fileName;
					Bitmap mBitmap;
		    		// The device model string selects the sampling bound: 1400 for models
		    		// containing "米", "MI" or "mi", 800 for all others.
		    		if(mtype.contains("米")|| mtype.contains("MI")|| mtype.contains("mi")){
		    			mBitmap = BitmapCompressor.decodeSampledBitmapFromFile(allImgList.get(i), 1400, 1400);
		    		}else{
		    			mBitmap = BitmapCompressor.decodeSampledBitmapFromFile(allImgList.get(i), 800, 800);
		    		}
		    	fos = null;
		    	try { 
		    		//文件输出流做好准备
		    		fos = new FileOutputStream(name);
					mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos); //将图片压缩成jpg格式，图片质量100%
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}finally{
					try {
					if (fos != null) {
					fos.flush();
					// 关闭流
					fos.close();
					}
					} catch (IOException e) {
					e.printStackTrace();
				    }
				}
				}
			}
		}

	}
	/**
	 * Stops location updates so the client does not keep delivering to a destroyed screen.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mLocationClient.stop();
	}
	
	/**
	 * Requests a fix every 5000 ms with addresses and GPS enabled; coordinates use the "bd09ll"
	 * type.
	 */
	private void setLocationOption() {
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true); // 打开gps
		option.setIsNeedAddress(true);
		option.setCoorType("bd09ll");
		option.setScanSpan(5000);
		mLocationClient.setLocOption(option);
	}

	/**
	 * A null argument gives an empty string.
	 */
	public String getString(String str) {
		String string = null;
		if (str == null) {
			string = "";
		} else {
			for (int i = str.length() - 1; i > 0; i++) {
				str.charAt(i);
			}
		}
		return string;
	}


	@Override
	protected void onRestart() {
		super.onRestart();
	}

	/** 拍照 */
	public void photo() {
		// Launches the camera with request code TAKE_PICTURE.
		Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		startActivityForResult(openCameraIntent, TAKE_PICTURE);
	}

	/**
	 * Called by UploadUtil for each finished upload; it repackages the JSON reply as a
	 * UPLOAD_FILE_DONE message for handler1 with the response code in arg1.
	 */
	@Override
	public void onUploadDone(int responseCode, String message) {
		try {
			// Missing "imgUrl", "actualUrl" or "index" throws JSONException, as does a failed upload's
			// text. No message is sent then and the progress dialog is dismissed.
			Message msg = Message.obtain();
			System.out.println(message+"+++message");
			JSONObject jsonObject = new JSONObject(message);
			String imgUrl = jsonObject.getString("imgUrl");
			String actualUrl = jsonObject.getString("actualUrl");
			String index = jsonObject.getString("index");
			msg.what = UPLOAD_FILE_DONE;
			msg.arg1 = responseCode; // 是否成功
			msg.obj = imgUrl + "和" + actualUrl + "和" + index;
			handler1.sendMessage(msg);
		} catch (JSONException e) {
			e.printStackTrace();
			proDialog.dismiss();
		}
	}

	/**
	 * Forwards byte progress to handler1, where this code reaches the default branch.
	 */
	@Override
	public void onUploadProcess(int uploadSize) {
		Message msg = Message.obtain();
		msg.what = UPLOAD_IN_PROCESS;
		msg.arg1 = uploadSize; //进度
		handler1.sendMessage(msg);
	}

	/**
	 * Forwards the file size to handler1, where this code reaches the default branch.
	 */
	@Override
	public void initUpload(int fileSize) {
		Message msg = Message.obtain();
		msg.what = UPLOAD_INIT_PROCESS;
		msg.arg1 = fileSize; //文件大小
		handler1.sendMessage(msg);
	}
	/**
	 * Posts the current doctor id to the unread endpoint; both callbacks are empty, so failures
	 * are not reported.
	 */
	private void initAttention() {
		RequestParams paramsDoc = new RequestParams();
		paramsDoc.put("doctorId", SystemHelper.getDoctorId(ThirdFragment.this));
		AsyncHttpClient clientDoc = new AsyncHttpClient();
		clientDoc.post(commonFields.getURL("URL_INSERTUNREAD"),paramsDoc, new HttpResponseHandler(this, null){
			@Override
			public void success(JSONObject jsonObject) {
			}
			@Override
			public void error(JSONObject jsonObject) {
			}
		});
	}
	/**
	 * Returns a drawable scaled uniformly so that its width equals the screen width; a null bitmap
	 * gives null.
	 */
	public static Drawable resizeImage(Bitmap bitmap, int w, int h)   
    {   
        if (bitmap == null) {
            return null;
        }
           
        int width = bitmap.getWidth();   
        int height = bitmap.getHeight();   
           
        System.out.println("bitmap"+width+"|"+height);
        System.out.println("图片宽度"+w+h);
        System.out.println("手机宽度"+dm.widthPixels+dm.heightPixels);
       
        // Depends on dm having been filled in onCreate; if dm is still null this line throws.
        float scaleWidth=dm.widthPixels;
        float scaleHeight=(scaleWidth*h)/w;
           
        Matrix matrix = new Matrix();
        // Scaled to the screen width, keeping the ratio. Example: 400x300 on a 320-wide screen
        // becomes 320x240.
        matrix.postScale(scaleWidth / width, scaleWidth / width);
        Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width,   
                         height, matrix, true);
        return new BitmapDrawable(resizedBitmap);   
    } 
}
