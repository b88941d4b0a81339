/*
 * Lets the user compose an article with a title, a tag line and a body with inline pictures, then
 * either publish it or save it as a draft by posting form fields to the server's insert URL.
 * Pictures picked on the gallery screen are shown as ImageSpans over their file path and listed in
 * realImg and uploadImgString. When the body names an image extension, handler1 runs toUploadFile,
 * which compresses each picture and uploads it; onUploadDone turns each reply into an
 * UPLOAD_FILE_DONE message, and after the last reply writeContent posts the article. A reopened
 * draft arrives as HTML: its server pictures are drawn on a background thread and mapped back to
 * local paths through rellayImg. A location client fills location_text, which is sent as the
 * address.
 */
package com.ixnonex.android.function;

import alex.zhrenjie04.wordfilter.WordFilterUtil;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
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

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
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
 * Acts as its own click listener, upload progress listener and draft-toggle listener, so all three
 * kinds of callback share the fields below.
 */
public class SendDrafts extends FragmentActivity implements View.OnClickListener,
		UploadUtil.OnUploadProcessListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * Checked for "米", "MI" or "mi" to pick larger sizes for images and dialogs, and sent as the
	 * dataFrom field.
	 */
	private String mtype = Build.MODEL; // 手机型号
	private Handler handler = new Handler();
	private String url = null;
	private ToggleButton tb;
	private EditText mark, article, content;
	private LinearLayout add;
	private String content_text;
	private static CommonFields commonFields;
	private String articleTitle, articleContent;
	private Uri originalUri;
	private ProgressDialog proDialog;
	private ProgressDialog progressDialog;
	/**
	 * Every inserted picture path followed by "---"; toUploadFile removes deleted entries from it
	 * and splits it into img.
	 */
	private String uploadImgString;

	// 照相
	protected static final int TO_UPLOAD_FILE = 1;
	/**
	 * TO_UPLOAD_FILE and TAKE_PICTURE are both 1, but the first is a handler1 message code and the
	 * second an activity request code.
	 */
	protected static final int UPLOAD_FILE_DONE = 2; // 上传文件响应
	private static final int UPLOAD_INIT_PROCESS = 4; // 上传初始化
	private static final int UPLOAD_IN_PROCESS = 5; // 上传中
	private static final String TAG = "uploadImage";
	private static final int TAKE_PICTURE = 1;

	public static final int TO_SELECT_PHOTO = 3;
	private String fileUri;
	/**
	 * Static, and written in onCreate; resizeImage reads dm, so it must not run before onCreate
	 * has filled it.
	 */
	public static Bitmap bimap;
	public static DisplayMetrics dm;

	public int number = 0;
	private Button b1, addMark;
	private Drawable bitmap;
	private Button send;
	private ImageView back;
	private String hasSuccess = null;
	private ImageButton gps_location;
	private TextView location_text;
	private List<String> zzList = new ArrayList<String>();
	/**
	 * Position in img that the next successful upload reply is matched to.
	 */
	private int imgIndex = 0;
	private Handler h = new Handler();
	/**
	 * Grows by "path---" for each picture put into the body, from onActivityResult or from the
	 * local record in initView.
	 */
	private StringBuffer realImg = new StringBuffer();
	/**
	 * "localPath,serverPath;" pairs sent as the url field; send clears it first.
	 */
	private StringBuffer uploadImgUrl = new StringBuffer();
	/**
	 * Picture paths for the current upload, in the order their uploads were started.
	 */
	private String[] img;

	private ScrollView scrollView1;
	/**
	 * Local folder that stands for the pictures of a reopened draft: the file name from each
	 * server URL is appended to it.
	 */
	private static final String ALBUM_PATH = Environment
			.getExternalStorageDirectory() + "/ebcache/"; // 本地相册目录
	public static String SDPATH = Environment.getExternalStorageDirectory() + "/Photo_LJ/";
	/**
	 * Uploads still awaiting a successful reply; when it reaches 0, writeContent runs.
	 */
	private int length;
	/**
	 * Removed body fragments longer than 3 characters, collected by textWatcher, so that deleted
	 * pictures are not uploaded.
	 */
	private List<String> saveImg = new ArrayList<>();
	/**
	 * Folder that compressed copies are written to and uploaded from; it also prefixes the paths
	 * written into content_text.
	 */
	private String path = "/sdcard/ixnonex/uploadimage";
	private String fileName = null;
	private String name; // 转码后名字
	/**
	 * True when the next tap on the location button should start the client, false when it should
	 * stop it.
	 */
	private boolean one = true;
	/**
	 * Assigned only in the publish branch of onClick, from location_text.
	 */
	private String gps;
	private PinYin4j pinyin = new PinYin4j();

	/**
	 * These three mirror the tag, body and title fields through their watchers; back closes
	 * without asking when all are empty.
	 */
	private String mark_save = "";
	private String content_save = "";
	private String title_save = "";
	/**
	 * True while the draft toggle is off; only then does back offer to save a draft.
	 */
	private boolean finishLast = true;
	/**
	 * writeContent sends isSubmit "1" when true and "0" when false.
	 */
	private boolean isSubmit = true;
	private List<String> sqlList = new ArrayList<>();
	ArrayList<String> listfile = new ArrayList<>();
	/**
	 * True while the draft toggle is on; send then saves a draft instead of publishing.
	 */
	private boolean isSave = false;
	private Handler handlerMsg;
	private String draftsRelatImg;
	/**
	 * Server picture URLs of a reopened draft, split on "和", in the order their pictures appear in
	 * the body.
	 */
	private String[] rellayImg;
	public String picturename = "";
	private String afterString;
	/**
	 * Local paths from the "sdCard" extra, matched to rellayImg by index.
	 */
	private String[] loadImg;
	private String draftsContent;
	private String beforeString;
	private String biaoqian_et;
	private EditText biaoqian;
	private String sum;
	private String imgSrc = "";
	private StringBuffer relImg = new StringBuffer();
	private int number_id;
	
	private LocationClient mLocationClient = null;
	private BDLocationListener myListener = new MyLocationListener();
	/**
	 * Set when a draft is reopened, so that send maps the draft's server pictures back to local
	 * paths.
	 */
	private boolean isDrafts = false;

	/**
	 * Registers the activity with ExitApp and sets up full screen, the layout, display metrics and
	 * the location client, then the views. When the "biaozhi" extra is "0", a draft is reopened:
	 * its body is turned into HTML and rendered on a worker thread, while the title and tag are
	 * filled at once.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExitApp.getInstance().addActivity(this);
		commonFields = CommonFields.getInstance(this);
		commonFields.setFullScreen();
		setContentView(R.layout.thirdfragment);
		Intent intent = getIntent();
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// 定位服务
		mLocationClient = new LocationClient(getApplicationContext());
		// The client is only configured here; it starts when the location button is tapped.
		mLocationClient.registerLocationListener(myListener);
		setLocationOption();

		// Must come before the draft branch, which writes to content, article and mark.
		initView();

		// 草稿箱页面传值
		if ("0".equals(intent.getStringExtra("biaozhi"))|| "0"==intent.getStringExtra("biaozhi")) {
			// Reopened drafts use the plain content field and hide scrollView1.
			scrollView1.setVisibility(View.GONE);
			content.setVisibility(View.VISIBLE);
			String draftsTitle = intent.getStringExtra("title");
			// Html.fromHtml folds plain newlines into spaces, so they become br tags to survive as
			// line breaks.
			draftsContent = intent.getStringExtra("content").replace("\n", "<br/>"); // 换行经Html.fromHtml后仍是换行
			String draftsMark =  intent.getStringExtra("mark");
			draftsRelatImg = intent.getStringExtra("relatImg");
			String sdCard = intent.getStringExtra("sdCard");
			
			System.out.println("draftsRel------"+draftsRelatImg+"sdCard-----"+sdCard);
			// An empty relatImg means the draft has no server pictures. Otherwise each local path
			// loadImg[i] in the body becomes an img tag for rellayImg[i]; for example, relatImg
			// "U1和U2" with sdCard "P1和P2" turns each P1 into <img src="U1"/> and each P2 into <img
			// src="U2"/>.
			if(!"".equals(draftsRelatImg)){
				rellayImg = draftsRelatImg.split("和");
				loadImg = sdCard.split("和");
				System.out.println(draftsRelatImg+"这个是文章内2");
				for(int i = 0 ;i < rellayImg.length;i++){
					draftsContent =draftsContent.replace(loadImg[i], "<img src=\""+rellayImg[i]+"\"/>");
				}
			}
			
			// loadImageSync blocks, so the HTML is parsed with its image getter on a worker thread
			// and the result is handed back to the main thread as a message with what 4112.
			Thread t = new Thread(new Runnable() {
				Message msg = Message.obtain();
				@Override
				public void run() { 
					Html.ImageGetter imgGetter = new Html.ImageGetter() {  
						@Override  
						public Drawable getDrawable(String source) {
							Drawable drawable = null;  
							try {
								// The URL is built only to check the source; a malformed one
								// throws MalformedURLException and the getter returns null.
								URL url = new URL(source);
								Bitmap bit = SystemHelper.imageLoader.loadImageSync(source);
								// When the picture did not load, drawable stays null.
								if (bit != null) {// 加上这个网络图片因为没加载出来被清空了的判断
									// Scaled to the screen width, with bounds set to the scaled
									// size.
									drawable = resizeImage(bit, bit.getWidth(),bit.getHeight());
									drawable.setBounds(0, 0,drawable.getIntrinsicWidth(),drawable.getIntrinsicHeight());
						        } 
							} catch (MalformedURLException e) {
								e.printStackTrace();
							}
				            return drawable;  
				        }  
				    }; 
				    System.out.println("draftsContent"+draftsContent);
				    CharSequence charSequence = Html.fromHtml(draftsContent,imgGetter,null);  
					msg.what = 4112;
					msg.obj = charSequence;
					handlerMsg.sendMessage(msg);
				}
			});
			
			//加载文字和图片
			handlerMsg = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (msg.what == 4112) {
						System.out.println(msg.obj);
						// Setting the text runs textWatcher, which refreshes content_save.
						content.setText((CharSequence) msg.obj);
					}
			         super.handleMessage(msg);
				 }
			};
			// handlerMsg has to be assigned before start, because run() reads the field when it
			// sends its message.
			t.start();
			
			isDrafts = true;
			article.setText(draftsTitle);
			mark.setText(draftsMark);
		}
	}

	/**
	 * Handles only request 10 with result 10, which come from the gallery screen with a "files"
	 * list. Each entry is resolved to a file path, loaded, scaled and inserted at the cursor as a
	 * SpannableString whose text is the path and whose ImageSpan draws the picture. Because the
	 * path text stays in the body, send detects pictures by their extension.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 10 && resultCode == 10){
			listfile = data.getStringArrayListExtra("files");
			for(int i = 0;i<listfile.size();i++){
				String path = String.valueOf(listfile.get(i));
				if (path.contains("content://")) {
					String[] imgs = { MediaStore.Images.Media.DATA };
					Cursor cursor = managedQuery(Uri.parse(path), imgs, null, null,null);
					int index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					cursor.moveToFirst();
					fileUri = cursor.getString(index);
				} else {
					fileUri = path;
				}
				// Entries that fail to load leave bitmap null and only show a toast.
				Bitmap originalBitmap = SystemHelper.imageLoader.loadImageSync("file:/"+ fileUri);
				if (originalBitmap == null) {
					bitmap = null;
				} else if (mtype.contains("米") || mtype.contains("MI")|| mtype.contains("mi")) {
					bitmap = resizeImage(originalBitmap, originalBitmap.getWidth(),
							originalBitmap.getHeight());
				} else {
					bitmap = resizeImage(originalBitmap, originalBitmap.getWidth(),
							originalBitmap.getHeight());
				}
				if (bitmap != null) {
					SpannableString ss = new SpannableString(fileUri);
					// A picture wider than the screen width minus 40 px is narrowed to that width
					// with its ratio kept: on a 1080 px screen, 1200x900 gets bounds of 1040x780.
					if (bitmap.getIntrinsicWidth() > (dm.widthPixels - 40)) {// 判断是否大于屏幕宽度  超出限定宽度直接等比例缩放
						bitmap.setBounds(0, 0, dm.widthPixels - 40,
								bitmap.getIntrinsicHeight()
										* (dm.widthPixels - 40)
										/ bitmap.getIntrinsicWidth());
					} else {
						bitmap.setBounds((dm.widthPixels - bitmap.getIntrinsicWidth()) / 2 + 20,0,
										bitmap.getIntrinsicWidth(),
										bitmap.getIntrinsicHeight());// 居中显示
					}
					ImageSpan span = new ImageSpan(bitmap,ImageSpan.ALIGN_BASELINE);
					// The span covers the whole path text, so the picture stands in for that text
					// in the field.
					ss.setSpan(span, 0, fileUri.length(),Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					int nowLocation = content.getSelectionStart();// 返回光标当前位置
					// The path is added to the upload list as it is inserted; uploadImgString is
					// refreshed from it each time.
					realImg.append(fileUri + "---");
					uploadImgString = String.valueOf(realImg);
					content.getText().insert(nowLocation, ss); // 追加到指定位置
				} else {
					Toast.makeText(this, "获取图片失败", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Toggle on means send saves a draft and back closes without asking; toggle off means the
	 * reverse, and the icon follows the state.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			isSave = true;
			finishLast = false;
			tb.setBackgroundResource(R.drawable.add_icon_on);
		} else {
			isSave = false;
			finishLast = true;
			tb.setBackgroundResource(R.drawable.add_icon_off);
		}
	}

	private void initView() {
		scrollView1 = (ScrollView) findViewById(R.id.scrollView1);
		tb = (ToggleButton) findViewById(R.id.save_content);
		tb.setOnCheckedChangeListener(this);
		mark = (EditText) findViewById(R.id.id_marks);
		add = (LinearLayout) findViewById(R.id.add);
		gps_location = (ImageButton) findViewById(R.id.gps_location);
		location_text = (TextView) findViewById(R.id.location_text);
		gps_location.setOnClickListener(this);

		url = commonFields.getURL("URL_INSERT");

		back = (ImageView) findViewById(R.id.button_back);
		send = (Button) findViewById(R.id.id_send);
		article = (EditText) findViewById(R.id.article);
		content = (EditText) findViewById(R.id.id_content_send);
		content.addTextChangedListener(textWatcher);
		
		// "0000" as the identification extra opens a record from the local send.db table message
		// by the "articleNumber" _id. Every column of each matching row is added to sqlList in
		// column order, and the code then reads index 1 as the title, 2 as a picture path and 3 as
		// the tag.
		if ("0000".equals(getIntent().getStringExtra("identification"))) {
			int _id = getIntent().getIntExtra("articleNumber", 0);
			SQLiteDatabase db = openOrCreateDatabase("send.db", Context.MODE_PRIVATE, null);
			Cursor c = db.query("message", null, "_id=?", new String[] {String.valueOf(_id)}, null, null, null);
			if (c != null) {
				String[] columns = c.getColumnNames();
				while (c.moveToNext()) {
					for (String columsName : columns) {
						System.out.println("卧槽是不是不是" + c.getString(c.getColumnIndex(columsName)));
						sqlList.add(c.getString(c.getColumnIndex(columsName)));
					}
				}
				c.close();
			}
			db.close();
			Bitmap originalBitmap = SystemHelper.imageLoader.loadImageSync("file:/"+ sqlList.get(2));
			// resizeImage's scale depends only on the bitmap width and the screen width, so 1000
			// and 800 do not change the picture's drawn size.
			if (mtype.contains("米") || mtype.contains("MI")|| mtype.contains("mi")) {
				bitmap = resizeImage(originalBitmap, 1000, 1000);
			} else {
				bitmap = resizeImage(originalBitmap, 800, 800);
			}
			if (bitmap != null) {
				SpannableString ss = new SpannableString(sqlList.get(2));
				bitmap.setBounds(0, 0, bitmap.getIntrinsicWidth(),
						bitmap.getIntrinsicHeight());
				ImageSpan span = new ImageSpan(bitmap, ImageSpan.ALIGN_BASELINE);
				ss.setSpan(span, 0, sqlList.get(2).length(),
						Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				// The stored picture joins the upload list in the same "path---" form as gallery
				// pictures.
				realImg.append(sqlList.get(2) + "---");
				uploadImgString = String.valueOf(realImg);
				int nowLocation = content.getSelectionStart();// 返回光标当前位置
				content.getText().insert(nowLocation, ss); // 追加到指定位置
			}
			article.setText(sqlList.get(1));
			mark.setText(sqlList.get(3));
		}

		// Keeps the tag free of the characters in digits. Each rejected character shows a toast,
		// and the filtered text is written back, which fires the watcher again. For "a#b":
		// beforeTextChanged makes tmp "a#b", afterTextChanged writes "ab", the next pass writes
		// "ab" again, and on the third pass str equals tmp, so the loop ends.
		mark.addTextChangedListener(new TextWatcher() {
			String tmp = "";
			// Used as a plain set of characters through indexOf, not as a regular expression, so
			// the brackets are themselves rejected.
			String digits = "[`~!@#$%^&*()+=|{}':;'\\[\\].<>/?~！@#￥%……& ;*（）——+|{}【】‘；：”“’。、？-[\n]]";

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Keeps the cursor at the end, since setText in afterTextChanged would otherwise
				// move it.
				mark.setSelection(s.length());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// Holds the text before the change, which afterTextChanged compares against to
				// tell a user edit from its own rewrite.
				tmp = s.toString();
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Stored before filtering, for the empty check on back.
				mark_save = mark.getText().toString();
				String str = s.toString();
				if (!str.equals(tmp)) {
					StringBuffer sb = new StringBuffer();
					for (int i = 0; i < str.length(); i++) {
						if (digits.indexOf(str.charAt(i)) < 0) {
							sb.append(str.charAt(i));
						} else {
							Toast.makeText(SendDrafts.this, "输入有误，请重新输入",
									500).show();
						}
					}
					tmp = sb.toString();
					mark.setText(tmp);
				}
			}
		});

		article.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				title_save = article.getText().toString();
			}
		});

		add.setOnClickListener(this);
		back.setOnClickListener(this);
		send.setOnClickListener(this);
	}

	/**
	 * Records what each deletion removes from the body. beforeTextChanged always runs before
	 * onTextChanged, so beforeString is set when it is read. When the text shrinks, the removed
	 * range is start to start+before of the old text; deleting an 8-character picture path at 6
	 * from "hello /p/a.jpg" stores "/p/a.jpg".
	 */
	private TextWatcher textWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (s.length() < beforeString.length()) {
				System.out.println("onTextChanged+"+beforeString.subSequence(start, before+start));
				afterString = (String) beforeString.subSequence(start, before+start);
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			beforeString = content.getText().toString();
			System.out.println("beforeTextChanged+"+start+"bbbbbbbbb"+after);
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			content_save = content.getText().toString();
			
			// Only fragments longer than 3 characters are kept, which leaves out single-character
			// deletions.
			if((afterString != null || "".equals(afterString)) && afterString.length()>3){
				saveImg.add(afterString);
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// With all three mirrors empty, back simply finishes. With text and the toggle off, it
		// asks whether to save a draft; with the toggle on, it finishes without asking.
		case R.id.button_back:
			if ("".equals(title_save) && "".equals(content_save)
					&& "".equals(mark_save)) {
				finish();
			} else {
				if (finishLast) {
					isSubmit = false;
					AlertDialog dialog = new AlertDialog.Builder(this)
							.setMessage("是否保存到草稿箱？")
							.setPositiveButton("是",new android.content.DialogInterface.OnClickListener() {
										public void onClick(DialogInterface arg0,int arg1) {
											// Not cancelable, so the user waits for the post or
											// the upload to finish.
											proDialog = ProgressDialog.show(SendDrafts.this, "提示", "正在保存数据请稍后",false, true);
											proDialog.setCancelable(false);
											uploadImgUrl.setLength(0);
											articleContent = content.getText().toString();
											// Picture spans keep their file path as text, so an
											// extension in the body means there are local pictures
											// to upload first.
											if (!articleContent.contains(".jpg")&& !articleContent.contains(".png")&& !articleContent.contains(".jpeg")&& !articleContent.contains(".webp")&& !articleContent.contains(".bmp")) {
												AsyncHttpClient client = new AsyncHttpClient();
												articleTitle = article.getText().toString();
												RequestParams params = new RequestParams();
												// simpleFilter masks filtered words with '*'; in the
												// tag, the masks are then dropped.
												params.put("title", WordFilterUtil.simpleFilter(articleTitle, '*'));
												params.put("content", draftImages(WordFilterUtil.simpleFilter(content.getText().toString(), '*')));
												params.put("url", String.valueOf(uploadImgUrl));
												params.put("doctor.id", SystemHelper.getDoctorId(SendDrafts.this) + "");
												params.put("mark", WordFilterUtil.simpleFilter(mark.getText().toString(), '*').replace("*", ""));
												params.put("journalName", "医豆");
												params.put("dataFrom", mtype);
												params.put("isSubmit", "0");
												params.put("address", gps);
												String url = commonFields.getURL("URL_INSERT");
												// On success the draft is saved and the screen
												// closes; on error the dialog closes and the user
												// stays.
												client.post(url, params,new HttpResponseHandler (SendDrafts.this, null) {
															@Override
															public void success(JSONObject json) {
																proDialog.dismiss();
																hasSuccess = "success";
																finish();
															}

															@Override
															public void error(JSONObject json) {
																proDialog.dismiss();
																hasSuccess = "error";
															}
														});
											} else {
												// handler1 handles the message only after this click
												// handler returns, so content_text below is set
												// before any upload reply uses it.
												handler1.sendEmptyMessage(TO_UPLOAD_FILE);
												content_text = content.getText().toString().replaceAll("file://", "");
											}
										}
									}).setNegativeButton("否",new android.content.DialogInterface.OnClickListener() {
										public void onClick(DialogInterface arg0,int arg1) {
											finish();
										}
									}).show();
					dialog.setCancelable(false);
				}else{
					finish();
				}
			}
			break;
		case R.id.id_send:
			// With the toggle on, the send button saves a draft instead of publishing. Choosing
			// "否" just closes the dialog. Each send lists its pictures afresh.
			uploadImgUrl.setLength(0);
			if (isSave) {
				AlertDialog dialog = new AlertDialog.Builder(this)
						.setMessage("是否保存到草稿箱？")
						.setPositiveButton("是",new android.content.DialogInterface.OnClickListener() {
									public void onClick(DialogInterface arg0,int arg1) {
										proDialog = ProgressDialog.show(SendDrafts.this, "提示", "正在保存数据请稍后",false, true);
										proDialog.setCancelable(false);
										
										// Set before the upload path starts, so that writeContent
										// saves with isSubmit "0".
										isSubmit = false;
										articleContent = content.getText().toString();
										if (!articleContent.contains(".jpg")&& !articleContent.contains(".png")&& !articleContent.contains(".jpeg")&& !articleContent.contains(".webp")&& !articleContent.contains(".bmp")) {
											AsyncHttpClient client = new AsyncHttpClient();
											articleTitle = article.getText().toString();
											RequestParams params = new RequestParams();
											params.put("title", WordFilterUtil.simpleFilter(articleTitle, '*'));
											params.put("content", draftImages(WordFilterUtil.simpleFilter(content.getText().toString(), '*')));
											params.put("url", String.valueOf(uploadImgUrl));
											params.put("doctor.id",SystemHelper.getDoctorId(SendDrafts.this) + "");
											params.put("mark", WordFilterUtil.simpleFilter(mark.getText().toString(), '*').replace("*", ""));
											params.put("journalName", "医豆");
											params.put("dataFrom", mtype);
											params.put("isSubmit", "0");
											params.put("address", gps);
											String url = commonFields.getURL("URL_INSERT");
											client.post(url, params,new HttpResponseHandler (SendDrafts.this, null) {
														@Override
														public void success(JSONObject json) {
															proDialog.dismiss();
															hasSuccess = "success";
															finish();
														}

														@Override
														public void error(JSONObject json) {
															proDialog.dismiss();
															hasSuccess = "error";
														}
													});
										} else {
											handler1.sendEmptyMessage(TO_UPLOAD_FILE);
											content_text = content.getText().toString().replaceAll("file://", "");
										}
									}
								}).setNegativeButton("否",
								new android.content.DialogInterface.OnClickListener() {
									public void onClick(DialogInterface arg0,
											int arg1) {
									}
								}).show();
				dialog.setCancelable(false);
			} else {
				// The failure text in location_text is sent as an empty address; any other text is
				// sent as it is.
				if ("定位失败请重试".equals(location_text.getText().toString())) {
					gps = "";
				} else {
					gps = location_text.getText().toString();
				}
				// 进行文章发表
				if (article.getText().toString().equals(null)
						|| article.getText().toString().equals("")) {
					// The title is checked before the body; an empty one stops the send with a
					// toast.
					Toast.makeText(this, "请输入标题栏", 1000).show();
				} else if (content.getText().toString().equals(null)
						|| content.getText().toString().equals("")) {
					Toast.makeText(this, "请输入文本", 1000).show();
				} else {
					
					// Posts the doctor id to the unread-notice URL; both callbacks ignore the
					// reply.
					initAttention();//系统消息发送
					
					// Not cancelable, so it stays until a callback dismisses it.
					proDialog = ProgressDialog.show(this, "提示", "正在上传数据...",false, true);
					proDialog.setCancelable(false);
					articleContent = content.getText().toString();
					// imgIndex is reset so upload responses index img from the first file again. isSubmit
					// true makes writeContent publish.
					if (articleContent.contains(".jpg")|| articleContent.contains(".png")|| articleContent.contains(".jpeg")|| articleContent.contains(".webp")|| articleContent.contains(".bmp")) {
						handler1.sendEmptyMessage(TO_UPLOAD_FILE);
						isSubmit = true;
						imgIndex = 0;
						content_text = content.getText().toString().replaceAll("file://", "");
					} else {
						//正则表达式 过滤非法字符
						String cont = WordFilterUtil.simpleFilter(content.getText().toString(), '*');
						
						if(isDrafts && rellayImg != null){
							for (int i =0;i<rellayImg.length;i++) {
								cont = cont.replaceFirst(String.valueOf(cont.charAt(cont.indexOf("\uFFFC"))),ALBUM_PATH+rellayImg[i].substring(rellayImg[i].lastIndexOf("/")));
								uploadImgUrl.append(ALBUM_PATH + rellayImg[i].substring(rellayImg[i].lastIndexOf("/")) + ",").append(rellayImg[i].replace(commonFields.getURLDataBase(null), "")+";");
							}
						}
						
						AsyncHttpClient client = new AsyncHttpClient();
						articleTitle = article.getText().toString();
						RequestParams params = new RequestParams();
						params.put("title", WordFilterUtil.simpleFilter(articleTitle, '*'));
						params.put("content", cont);
						params.put("doctor.id", SystemHelper.getDoctorId(this) + "");
						params.put("mark", WordFilterUtil.simpleFilter(mark.getText().toString(), '*').replace("*", ""));
						params.put("journalName", "医豆");
						params.put("dataFrom", mtype);
						params.put("isSubmit", "1");
						params.put("url", String.valueOf(uploadImgUrl));
						params.put("address", gps);
						String url = commonFields.getURL("URL_INSERT");
						client.post(url, params,new HttpResponseHandler (this, null) {
							@Override
							public void success(JSONObject json) {
								proDialog.dismiss();
								hasSuccess = "success";
								// Posted to the main-thread handler so the confirmation dialog is
								// built on the UI thread.
								handler.post(new Runnable() {
									@Override
									public void run() {
										View dialogView = LayoutInflater.from(SendDrafts.this).inflate(R.layout.send_ok, null);
										AlertDialog.Builder builder = new AlertDialog.Builder(SendDrafts.this);
										builder.setView(dialogView);
										AlertDialog createDialog = builder.create();
										createDialog.show();
										// The dialog size is 600x800 on models that match the
										// check and 400x500 on the rest.
										if (mtype.contains("米")|| mtype.contains("MI")|| mtype.contains("mi")) {
											createDialog.getWindow().setLayout(600, 800);
										} else {
											createDialog.getWindow().setLayout(400, 500);
										}
										// After 2000 ms, FirstActivity opens and this screen
										// finishes.
										h.postDelayed(new Runnable() {
											@Override
											public void run() {
												Intent intent = new Intent(SendDrafts.this,FirstActivity.class);
												startActivity(intent);
												finish();
											}
										}, 2000);
									}
								});
							}
							@Override
							public void error(JSONObject json) {
								proDialog.dismiss();
								hasSuccess="error";
							}
						});
					}
				}
			}

			break;
		case R.id.add:
			// Request code 10 matches the check in onActivityResult.
			Intent intent = new Intent();
			intent.setClass(this,ImgFileListActivity.class);
			startActivityForResult(intent, 10);
			break;
		case R.id.gps_location:
			// The icon is hidden and the text shown in its place, so the location result appears
			// where the button was.
			gps_location.setVisibility(View.GONE);
			location_text.setVisibility(View.VISIBLE);
			if (one) {
				mLocationClient.start();
				one = false;
			} else {
				mLocationClient.stop();
				location_text.setText("显示物理位置");
				one = true;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 压缩图片后逐个上传
	 */
	@SuppressWarnings("unused")
	private void toUploadFile() {
		// uploadImgString is set where an image is inserted (onActivityResult, or the local store's
		// image in initView), so this relies on an image having been inserted. The "<" and ">"
		// characters are removed before splitting on "---".
		if (saveImg.size() != 0) {
			// Strips every removed fragment from the list before splitting. For
			// "/a.jpg---/b.jpg---" with saveImg ["/a.jpg"], the list becomes "/b.jpg---", and
			// split drops the trailing empty part, which gives ["/b.jpg"].
			for (int i = 0; i < saveImg.size(); i++) {
				uploadImgString = uploadImgString.replace(
						saveImg.get(i) + "---", "");
			}
		}
		System.out.println(uploadImgString + "上传路径");
		img = uploadImgString.replaceAll("<", "").replaceAll(">", "").split("---");
		// 图片压缩后上传
		imgZip();
		// 上传
		UploadUtil uploadUtil = UploadUtil.getInstance();
		// Upload results come back through onUploadDone, onUploadProcess and initUpload on this
		// activity.
		uploadUtil.setOnUploadProcessListener(this); // 设置监听器监听上传状态
		Map<String, String> params = new HashMap<String, String>();
		String fileKey = "file";

		// length counts the replies still due, and imgIndex restarts so that replies line up with
		// img from the first entry.
		if (img.length != 0) {
			length = img.length;
			imgIndex = 0;
			// One timestamp is used as floderName for every file in this send, so all of them
			// carry the same value.
			String floderName = System.currentTimeMillis() + "";
			for(int i=0;i<length;i++){
				Map<String, String> fileParams = new HashMap<String, String>();
				fileParams.put("floderName", floderName);
				fileParams.put("type", "1");
				// The uploaded file is the compressed copy that imgZip wrote under path, named
				// after the original file's last path part.
				fileParams.put("actualUrl", path + img[i].substring(img[i].lastIndexOf("/")));
				System.out.println(path + img[i].substring(img[i].lastIndexOf("/")) + "测试上传路径");
				uploadUtil.beginUploadFile(path + img[i].substring(img[i].lastIndexOf("/")), fileKey,commonFields.getURL("URL_UPLOAD_IMAGE"), fileParams);
			}
		}
	}

	// 图片压缩
	private void imgZip() {
		// Runs only when external storage is mounted; otherwise no copies are written.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			FileOutputStream fos = null;
			File file = new File(path); // path = "/sdcard/ixnonex/uploadimage"
			if (!file.exists()) {
				file.mkdirs();// 创建文件夹
			}
			// Each picture is decoded at reduced size and written as JPEG at quality 100 to path
			// plus its file name, so two pictures with the same file name share one copy.
			for (int i = 0; i < img.length; i++) {
				fileName = img[i].substring(img[i].lastIndexOf("/"));
				name = path + fileName;
				Bitmap mBitmap;
				// Bounds of 1400 on models that match the check and 800 on the rest, for
				// BitmapCompressor's sampled decode.
				if (mtype.contains("米") || mtype.contains("MI")
						|| mtype.contains("mi")) {
					mBitmap = BitmapCompressor.decodeSampledBitmapFromFile(
							img[i], 1400, 1400);
				} else {
					mBitmap = BitmapCompressor.decodeSampledBitmapFromFile(
							img[i], 800, 800);
				}
				fos = null;
				try {
					// The stream is flushed and closed in finally, even when creating the file
					// fails.
					fos = new FileOutputStream(name);
					mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} finally {
					try {
						if (fos != null) {
							fos.flush();
							fos.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	// 上传信息处理
	private Handler handler1 = new Handler() {
		@SuppressWarnings("static-access")
		public void handleMessage(android.os.Message msg) {
			// TO_UPLOAD_FILE starts the batch; the init and progress codes arrive from UploadUtil
			// but do nothing here.
			switch (msg.what) {
			case TO_UPLOAD_FILE:
				toUploadFile();
				break;
			case UPLOAD_INIT_PROCESS:
				break;
			case UPLOAD_IN_PROCESS: // 上传中0 10 20 30 40 50 60 70 80 90 100
				break;
			case UPLOAD_FILE_DONE: // 上传完成
				// Only responses with code 1 are counted. msg.obj is "imgUrl和actualUrl" as built
				// in onUploadDone, so image[0] is the server path and image[1] is the compressed
				// local copy. imgIndex indexes img, which assumes responses arrive in the same order
				// beginUploadFile was called.
				if (msg.arg1 == 1) {
					String url = msg.obj.toString();
					String result = "响应码:" + msg.arg1 + "\n响应信息:" + msg.obj
							+ "\n耗时:" + UploadUtil.getRequestTime() + "秒\n";
					if (msg.arg1 == 1)
						// 收到上传图片成功的回调就拼path
					{
						// A reply "S和A" gives the pair "path/<name of A>,S;". img[imgIndex] in
						// content_text is then replaced with its copy under path, so the posted
						// body names the local copies.
						String[] image = url.split("和");
						imgSrc = "img src=\"" + commonFields.getURLDataBase(null) + image[0]+ "\"/";
						uploadImgUrl.append(path + image[1].substring(image[1].lastIndexOf("/")) + ",").append(image[0] + ";");
						content_text = content_text.replace(img[imgIndex], path + img[imgIndex].substring(img[imgIndex].lastIndexOf("/")));// img[imgIndex]:原始地址
						imgIndex++;
						length--;
						if (length == 0) {
							if(isDrafts){
								if(!"".equals(draftsRelatImg)){
									for(int i=0;i<rellayImg.length;i++){
										content_text = content_text.replaceFirst(String.valueOf(content_text.charAt(content_text.indexOf("\uFFFC"))), ALBUM_PATH+rellayImg[i].substring(rellayImg[i].lastIndexOf("/")));
										uploadImgUrl.append(ALBUM_PATH+rellayImg[i].substring(rellayImg[i].lastIndexOf("/")) + ",").append(rellayImg[i].replace(commonFields.getURLDataBase(null), "")+";");
									}
								}
							}
							
							writeContent();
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
	 * Posts the article after uploads, using content_text and the collected uploadImgUrl; isSubmit
	 * chooses between publish and draft. On success it shows the send_ok dialog and, 2000 ms
	 * later, opens FirstActivity.
	 */
	private void writeContent() {
		AsyncHttpClient client = new AsyncHttpClient();
		articleTitle = article.getText().toString();
		RequestParams params = new RequestParams();
		params.put("title", WordFilterUtil.simpleFilter(articleTitle, '*'));
		params.put("url", uploadImgUrl + "");
		params.put("content", WordFilterUtil.simpleFilter(content_text, '*'));
		params.put("mark", WordFilterUtil.simpleFilter(mark.getText().toString(), '*').replace("*", ""));
		params.put("doctor.id", SystemHelper.getDoctorId(this) + "");
		params.put("journalName", "医豆");
		if (isSubmit) {
			params.put("isSubmit", "1");
		} else {
			params.put("isSubmit", "0");
		}
		params.put("dataFrom", mtype);
		params.put("address", gps);
		// Reset so that the wait loop below waits for this post's callback rather than an earlier
		// one.
		hasSuccess = null;
		String url = commonFields.getURL("URL_INSERT");
		
		client.post(url, params,new HttpResponseHandler(this, null) {
					@Override
					public void success(JSONObject json) {
						proDialog.dismiss();
						hasSuccess = "success";
						handler.post(new Runnable() {
							@Override
							public void run() {
								View dialogView = LayoutInflater.from(SendDrafts.this).inflate(R.layout.send_ok, null);
								AlertDialog.Builder builder = new AlertDialog.Builder(SendDrafts.this);
								builder.setView(dialogView);
								AlertDialog createDialog = builder.create();
								createDialog.show();
								if (mtype.contains("米") || mtype.contains("MI")|| mtype.contains("mi")) {
									createDialog.getWindow().setLayout(600, 800);
								} else {
									createDialog.getWindow().setLayout(400, 500);
								}
								h.postDelayed(new Runnable() {
									@Override
									public void run() {
										Intent intent = new Intent(SendDrafts.this,FirstActivity.class);
										startActivity(intent);
										finish();
									}
								}, 2000);
							}
						});
					}

					@Override
					public void error(JSONObject json) {
						proDialog.dismiss();
						hasSuccess = "error";
					}
				});
		// Sleeps in steps of 500 ms until a callback sets hasSuccess; once it is set, the loop
		// stops.
		while (hasSuccess == null) {
			try {
				if ("error".equals(hasSuccess)) {
					Toast.makeText(SendDrafts.this, "上传失败....", Toast.LENGTH_SHORT).show();
				} else if ("success".equals(hasSuccess)) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							AlertDialog.Builder builder = new AlertDialog.Builder(SendDrafts.this);
							builder.setTitle("提示");
							builder.setMessage("发表成功，点击确认返回上一级菜单");
							builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,int which) {
											dialog.dismiss();
											SendDrafts.this.finish();
										}
									});
							builder.create().show();
						}
					});
				} else {
					Thread.sleep(500);

				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/** 存草稿时与发表时一样：重新打开的草稿里的服务器图片（\uFFFC）换回本地路径，并记下"本地路径,服务器路径;" */
	private String draftImages(String cont) {
		// Outside a reopened draft, or with no draft pictures, cont is returned unchanged and
		// uploadImgUrl is left alone.
		if (isDrafts && rellayImg != null) {
			for (int i = 0; i < rellayImg.length; i++) {
				cont = cont.replaceFirst(String.valueOf(cont.charAt(cont.indexOf("\uFFFC"))), ALBUM_PATH + rellayImg[i].substring(rellayImg[i].lastIndexOf("/")));
				uploadImgUrl.append(ALBUM_PATH + rellayImg[i].substring(rellayImg[i].lastIndexOf("/")) + ",").append(rellayImg[i].replace(commonFields.getURLDataBase(null), "") + ";");
			}
		}
		return cont;
	}

	// 停止定位
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The client may have been started from the location button; stopping it here ends its
		// updates with the screen.
		mLocationClient.stop();
	}

	// 设置相关参数
	private void setLocationOption() {
		LocationClientOption option = new LocationClientOption();
		// GPS is on, addresses are requested so getAddrStr has text, coordinates are in bd09ll,
		// and a result arrives every 5000 ms while the client runs.
		option.setOpenGps(true); // 打开gps
		option.setIsNeedAddress(true);
		option.setCoorType("bd09ll"); // 设置坐标类型
		option.setScanSpan(5000);

		mLocationClient.setLocOption(option);
	}

	/**
	 * Returns "" for a null argument and null for any other.
	 */
	public String getString(String s) {
		String path = null;
		if (s == null) {
			return "";
		}
		for (int i = s.length() - 1; i > 0; i--) {
			s.charAt(i);
		}
		return path;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	/**
	 * 打开相机拍照
	 */
	public void photo() {
		// Starts the camera with request code TAKE_PICTURE.
		Intent openCameraIntent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
		startActivityForResult(openCameraIntent, TAKE_PICTURE);
	}

	// 实现上传动作的回调函数
	@Override
	public void onUploadDone(int responseCode, String message) {
		// Each reply is JSON with imgUrl and actualUrl, which are joined with "和" and sent to
		// handler1 with the response code in arg1.
		try {
			Message msg = Message.obtain();
			System.out.println(message + "+++message");
			JSONObject jsonObject = new JSONObject(message);
			String imgUrl = jsonObject.getString("imgUrl");
			String actualUrl = jsonObject.getString("actualUrl");
			msg.what = UPLOAD_FILE_DONE;
			msg.arg1 = responseCode;
			msg.obj = imgUrl + "和" + actualUrl;
			handler1.sendMessage(msg);
		} catch (JSONException e) {
			// A failed upload's text or a reply without its fields: no message is sent, and the
			// progress dialog is dismissed.
			e.printStackTrace();
			proDialog.dismiss();
		}
	}

	// bitmap转成字符串的形式表示
	/**
	 * 
	 * icon是我们从控件得到的图片图
	 */
	public static String convertIconToString(Bitmap bitmap) {
		// PNG keeps every pixel, and Base64.DEFAULT wraps the encoded text into lines.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// 将bitmap放入字节数组流中
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		// 将字节数组输出流转化为字节数组byte[]
		byte[] byteArray = baos.toByteArray();
		String imgString = Base64.encodeToString(byteArray, Base64.DEFAULT);
		return imgString;
	}

	// 压缩图片
	@SuppressWarnings("deprecation")
	private Bitmap getimage(String srcPath) {
		// Reads only the size first, then decodes with a whole-number sample size against 480 wide
		// or 800 high. 1920x1080 gives (int)(1920/480) = 4, so 480x270; 1080x1920 gives
		// (int)(1920/800) = 2, so 540x960. A square picture matches neither branch and stays at 1.
		BitmapFactory.Options newOpts = new BitmapFactory.Options();
		// 开始读入图片，此时把options.inJustDecodeBounds 设回true了
		newOpts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(srcPath, newOpts);// 此时返回bm为空
		newOpts.inJustDecodeBounds = false;
		int w = newOpts.outWidth;
		int h = newOpts.outHeight;
		float hh = 800f;// 这里设置高度为800f
		float ww = 480f;// 这里设置宽度为480f
		// 缩放比。由于是固定比例缩放，只用高或者宽其中一个数据进行计算即可
		int be = 1;// be=1表示不缩放
		if (w > h && w > ww) {// 如果宽度大的话根据宽度固定大小缩放
			be = (int) (newOpts.outWidth / ww);
		} else if (w < h && h > hh) {// 如果高度高的话根据高度固定大小缩放
			be = (int) (newOpts.outHeight / hh);
		}
		if (be <= 0)
			be = 1;
		newOpts.inSampleSize = be;// 设置缩放比例
		// 重新读入图片，注意此时已经把options.inJustDecodeBounds 设回false了
		Bitmap bitmap = BitmapFactory.decodeFile(srcPath, newOpts);
		return compressImage(bitmap);// 压缩好比例大小后再进行质量压缩
	}

	/**
	 * Encodes as JPEG and, while the result is over 100 KB by integer division, encodes again at
	 * the current quality and then lowers it by 10, so the first retry still uses 100, then 90,
	 * and so on. 102,400 bytes gives 100, which ends the loop.
	 */
	@SuppressWarnings("deprecation")
	private Bitmap compressImage(Bitmap image) {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, 100, baos);// 质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中
		int options = 100;
		while (baos.toByteArray().length / 1024 > 100) { // 循环判断如果压缩后图片是否大于100kb,大于继续压缩
			baos.reset();// 重置baos即清空baos
			image.compress(Bitmap.CompressFormat.JPEG, options, baos);// 这里压缩options%，把压缩后的数据存放到baos中
			options -= 10;// 每次都减少10
		}
		ByteArrayInputStream isBm = new ByteArrayInputStream(
				baos.toByteArray());// 把压缩后的数据baos存放到ByteArrayInputStream中
		Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, null);// 把ByteArrayInputStream数据生成图片
		return bitmap;
	}

	/**
	 * 上传服务器响应回调
	 */
	@Override
	public void onUploadProcess(int uploadSize) {
		// Forwards the uploaded size as a UPLOAD_IN_PROCESS message; handler1 takes no action on
		// it.
		Message msg = Message.obtain();
		msg.what = UPLOAD_IN_PROCESS;
		msg.arg1 = uploadSize;
		handler1.sendMessage(msg);
	}

	/**
	 * Forwards the file size as UPLOAD_INIT_PROCESS, which handler1 also ignores.
	 */
	@Override
	public void initUpload(int fileSize) {
		Message msg = Message.obtain();
		msg.what = UPLOAD_INIT_PROCESS;
		msg.arg1 = fileSize;
		handler1.sendMessage(msg);
	}

	private void initAttention() {
		RequestParams paramsDoc = new RequestParams();
		paramsDoc.put("doctorId", SystemHelper.getDoctorId(this));
		AsyncHttpClient clientDoc = new AsyncHttpClient();
		clientDoc.post(commonFields.getURL("URL_INSERTUNREAD"), paramsDoc,new HttpResponseHandler(this, null) {
					@Override
					public void success(JSONObject json) {}

					@Override
					public void error(JSONObject json) {}
		});
	}

	/**
	 * 缩放图片
	 */
	public static Drawable resizeImage(Bitmap bitmap, int w, int h) {
		// Scales both axes by screen width over bitmap width, so a 540x720 bitmap on a 1080 px
		// screen becomes 1080x1440. A null bitmap returns null. dm must already be set by
		// onCreate.
		if (bitmap == null) {
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		System.out.println("bitmap" + width + "|" + height);
		System.out.println("图片宽度" + w + h);
		System.out.println("手机宽度" + dm.widthPixels + dm.heightPixels);
		float newWidth = dm.widthPixels;
		float newHeight = h * newWidth / w;
		Matrix matrix = new Matrix();
		// 按屏幕宽度等比缩放
		matrix.postScale(newWidth / width, newWidth / width);
		// 得到新的图片
		Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width,
				height, matrix, true);
		return new BitmapDrawable(resizedBitmap);
	}

	/**
	 * 将图片转为SpannableString对象
	 */
	private SpannableString getBitmapMime(Bitmap pic, Uri uri) {
		// The span covers the whole path text, with EXCLUSIVE_EXCLUSIVE so that typing at either
		// edge stays outside the span.
		String path = uri.getPath();
		SpannableString ss = new SpannableString(path);
		ImageSpan span = new ImageSpan(this, pic);
		ss.setSpan(span, 0, path.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return ss;
	}

	/**
	 * 实现定位界面刷新
	 */
	public class MyLocationListener implements BDLocationListener {
		/**
		 * Called for each location result. Only network-type fixes write their address; any other
		 * type clears location_text, and a null result leaves it unchanged.
		 */
		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location == null) {
				return;
			}
			StringBuffer sb = new StringBuffer(256);
			if (location.getLocType() == BDLocation.TypeNetWorkLocation) {
				sb.append(location.getAddrStr());
			}
			location_text.setText(sb.toString());
		}

		/**
		 * Left empty; address text comes only through onReceiveLocation.
		 */
		public void onReceivePoi(BDLocation poiLocation) {
		}
	}
}
