/*
 * Lets the user write a comment on an article, optionally draw red strokes over a stored image,
 * and post both to the server. onCreate reads the stored image path, and initView adds a drawable
 * TouchView only when that path is non-empty. On send, text-only input is posted at once and the
 * page then moves to a screen chosen by the "firstComment" extra. With an image, the annotated
 * bitmap is written over the image file and uploaded through UploadUtil. The upload callbacks send
 * messages to the handler, which posts the comment with an image tag and then opens
 * ArticleDetialActivity.
 */
package com.ixnonex.android.function;

import alex.zhrenjie04.wordfilter.WordFilterUtil;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnonex.android.R;
import com.ixnonex.android.handler.HttpResponseHandler;
import com.ixnonex.android.item.OtherPraise;
import com.ixnonex.android.util.CommonFields;
import com.ixnonex.android.util.ExitApp;
import com.ixnonex.android.util.SystemConstant;
import com.ixnonex.android.util.SystemHelper;
import com.ixnonex.android.util.UploadUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the upload listener so that UploadUtil reports file size, progress and completion
 * back to this activity.
 */
public class SendCommentsActivity extends Activity implements
		View.OnClickListener, UploadUtil.OnUploadProcessListener {
	private EditText comment;
	private Button clear;
	public static final int TO_SELECT_PHOTO = 3;
	private String praiseString;
	private ImageView back;
	private LinearLayout linear;
	private TextView send;
	private CommonFields commonFields;
	private ProgressDialog proDialog;
	private Intent intent;
	private TouchView touchView;
	private Paint mPaint;
	/**
	 * Filled by initData from the doctor id inside the "reply" extra; stays null when there is no
	 * reply, and the default branches send it as "replyId".
	 */
	private String replyId = null;
	/**
	 * A non-empty value selects the image upload path on send; the TouchView constructor also
	 * decodes this field.
	 */
	public String path = null;// 图片路径
	protected static final int TO_UPLOAD_FILE = 1;// 定义跳转到上传文件状态
	protected static final int UPLOAD_FILE_DONE = 2; // 定义上传文件完毕状态
	/**
	 * Neither this nor UPLOAD_IN_PROCESS has a case in the handler, so init and progress messages
	 * are ignored.
	 */
	private static final int UPLOAD_INIT_PROCESS = 4;// 上传文件初始状态
	private static final int UPLOAD_IN_PROCESS = 5;// 上传文件中.
	/**
	 * Created while the activity is being built, so handleMessage runs on that thread's looper,
	 * whichever thread UploadUtil calls back from.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) { // 定义一个Handler，用于处理上传线程与UI间通讯
			switch (msg.what) {
			case TO_UPLOAD_FILE:
				toUploadFile(path);// 执行文件的上传任务
				break;
			case UPLOAD_FILE_DONE:
				String result = "响应码：" + msg.arg1 + "\n响应信息：" + msg.obj + "\n耗时："
						+ UploadUtil.getRequestTime() + "秒";
				System.out.println(msg.arg1 + "; " + result);
				// This local shadows the path field and holds an HTML image tag, not a file path.
				String path = null;
				// Only response code 1 leads to a comment post; any other code leaves the page
				// open after onUploadDone has closed the dialog.
				if (msg.arg1 == 1) {
					try {
						 JSONObject json = new JSONObject(msg.obj.toString());
						 
						 // Joins the base URL from getURL(null) with the server's relative
						 // "imgUrl" into a src attribute.
						 path = "<Img src=\""+commonFields.getURL(null)+json.getString("imgUrl")+"\"/>";
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
						RequestParams params = new RequestParams();
						String data = intent.getStringExtra("firstComment");
						// replyId comes from the "replyId" extra for "unreadComments", else from
						// initData. The text-only branch below also handles "praise".
						if (data != null && "unreadComments".equals(data)) {
							params.put("articleId",
									intent.getStringExtra("articleId"));
							params.put("doctorId",
									intent.getStringExtra("doctorId"));
							params.put("replyId",
									intent.getStringExtra("replyId"));
						} else {
							params.put("articleId", SystemHelper.getString(
									SendCommentsActivity.this,
									"currentArticleId"));
							params.put("doctorId",
									SystemHelper
											.getDoctorId(SendCommentsActivity.this));
							params.put("replyId", replyId);
						}
						params.put("pId", intent.getStringExtra("pId"));
						// Layout is filtered text, then "<br/>", then the image tag; unlike the
						// text-only branch, "【p,t】" markers are not removed here.
						params.put("commentsContent", WordFilterUtil.simpleFilter(comment.getText().toString(), '*') + "<br/>" + path);
						params.put("commentsType", "0");
						AsyncHttpClient client = new AsyncHttpClient();
						proDialog = ProgressDialog
								.show(SendCommentsActivity.this, "",
										"发表评论中...", true, true);
						client.post(commonFields.getURL("URL_AddCOMMENTS"),
								params, new HttpResponseHandler(
										SendCommentsActivity.this, proDialog) {

									@Override
									public void success(JSONObject jsonObject) {
										try {
											intent = new Intent(
													SendCommentsActivity.this,
													ArticleDetialActivity.class);
													// Image comments always return to the article detail
													// page, whatever "firstComment" holds.
													SendCommentsActivity.this.finish();
											startActivity(intent);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}

									@Override
									public void error(JSONObject jsonObject) {
									}
								});
				}
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				// Registered so that ExitApp can close this activity together with the others.
				ExitApp.getInstance().addActivity(this);
		commonFields = CommonFields.getInstance(this);
		commonFields.setFullScreen();
		setContentView(R.layout.send_comments);
		path=SystemHelper.getString(getBaseContext(), SystemConstant.path);//启动图片地址
		if (path != null && !new File(path).isFile()) {// 图片已被删除（如清除缓存）时只发文字
			path = "";
		}
		// Must run before the text is set below, because it assigns both intent and comment.
		initView();
		
		// Restores text carried over by the clear button's restart; it is null on a fresh start.
		comment.setText(intent.getStringExtra("comment"));
		System.out.println("刷新后comment的值"+intent.getStringExtra("comment"));
		
	}

	public void onLoadImg(String path) { // 将图片显示出来
			changeImg();
  }
	public void changeImg() {
		linear = (LinearLayout) findViewById(R.id.linear);
		// A local lookup of the same view the field holds; only the listener below uses it.
		Button clear = (Button) findViewById(R.id.clear);
		touchView = null;
		touchView = new TouchView(this);
		// The view is sized to the decoded bitmap, so strokes map 1:1 onto image pixels.
		touchView.setLayoutParams(new ViewGroup.LayoutParams(touchView.mOriginalBitmap.getWidth(), touchView.mOriginalBitmap.getHeight()));
		linear.addView(touchView);
		// Restarting re-runs onCreate, which rebuilds the TouchView from the image file, so
		// strokes drawn so far are dropped while the typed text travels in the "comment" extra.
		clear.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = getIntent();
				intent.putExtra("comment", comment.getText().toString());
				finish();
				startActivity(intent);
			}
		});
		
		// Created after the TouchView is added; that is fine because the paint is only read in
		// onDraw and touch_up, which run later.
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		mPaint.setColor(Color.RED);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeWidth(2);
	}
	
	
	/**
	 * Any failure is printed and swallowed here, so the caller's catch never runs and the upload
	 * still proceeds with whatever is on disk.
	 */
	public void saveMyBitmap(File f , Bitmap mBitmap) throws IOException
	    {
		try 
		{
			// Has no effect if the file exists; the stream below then truncates and overwrites it.
			f.createNewFile();
	        FileOutputStream fOut = new FileOutputStream(f);
	        // PNG is lossless, so the quality argument of 100 has no effect.
	        mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
	        fOut.flush();
	        fOut.close();
		} catch (FileNotFoundException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	
	public void initView() {
		clear=(Button) findViewById(R.id.clear);
		// The image view and clear button appear only when onCreate left a non-empty path.
		if(path!=null&&!"".equals(path.trim())){
			clear.setVisibility(View.VISIBLE);
		    onLoadImg(path);
		}else{
		    clear.setVisibility(View.GONE);
			
		}
		intent = getIntent();
		
		back = (ImageView) findViewById(R.id.button_back);
		
		send = (TextView) findViewById(R.id.send);
		comment = (EditText) findViewById(R.id.comments);
		back.setOnClickListener(this);
		send.setOnClickListener(this);
		initData();//初始化参数
	}

	/**
	 * A "reply" extra that is unparseable or lacks doctor.id leaves replyId null and the heading
	 * unchanged.
	 */
	private void initData() {
		String reply = intent.getStringExtra("reply");
		if (reply != null && !"".equals(reply.trim())) {
			try {
				JSONObject json = new JSONObject(reply);
				((TextView) findViewById(R.id.textView1)).setText("回  复");
				replyId = json.getJSONObject("doctor").getString("id");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_back: // 点击返回后执行的修改。
			// "pra" and "com" reopen the praise or unread-comment list; any other value simply
			// closes this page.
			String mark = getIntent().getStringExtra("mark");
			System.out.println("mark******" + mark);
			if ("pra".equals(mark)) {
				Intent intent = new Intent(this, OtherPraise.class);
				startActivity(intent);
				// A zero-animation transition, so the switch happens without a slide.
				overridePendingTransition(0, 0);
				this.finish();
			} else if ("com".equals(mark)) {
				Intent intent = new Intent(this,
						UnreadCommentsInformation.class);
				startActivity(intent);
				overridePendingTransition(0, 0);
				this.finish();
			} else {
				this.finish();
				overridePendingTransition(0, 0);
			}
			break;
		case R.id.send:// 输入为空时提示重新输入
			// Only ASCII spaces are stripped, so input made only of spaces counts as empty, while
			// a lone newline does not.
			String failSend = comment.getText().toString().replace(" ", "");
			if ("".equals(failSend)) {
				Toast.makeText(SendCommentsActivity.this,"您的输入有误，请重新输入",
						1000).show();
			} else {
				intent.getExtras();
				File f=new File(path);//将界面生成的图片保存
				if(path!=null&&!"".equals(path.trim())){
					try {
						// mBitmap holds the original image plus committed strokes, so the file
						// uploaded afterwards carries the drawing.
						saveMyBitmap(f,touchView.mBitmap);//替换成保存到本地的图片。
						
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (path != null && !"".equals(path.trim())) {
					proDialog = ProgressDialog.show(
							SendCommentsActivity.this, "", "正在上传文件...",
							true, true);
					// The upload starts from the handler; its result comes back through
					// onUploadDone.
					handler.sendEmptyMessage(TO_UPLOAD_FILE);
				} else {
					RequestParams params = new RequestParams();
					String data = intent.getStringExtra("firstComment");
					if (data != null && "unreadComments".equals(data)) {
						params.put("articleId",
								intent.getStringExtra("articleId"));
						params.put("doctorId",
								intent.getStringExtra("doctorId"));
						params.put("replyId", intent.getStringExtra("replyId"));
						System.out.println("---1----");
					} else if("praise".equals(data)){
						params.put("articleId", intent.getStringExtra("articleId"));
						params.put("doctorId",
								intent.getStringExtra("doctorId"));
						// Here the reply id is read from the "replay" extra, not "replyId".
						params.put("replyId", intent.getStringExtra("replay"));
						System.out.println("---2----");
					} else {
						params.put("articleId", SystemHelper.getString(
								SendCommentsActivity.this, "currentArticleId"));
						params.put("doctorId",
								SystemHelper.getDoctorId(this));
						params.put("replyId", replyId);
						System.out.println("---3----");
					}
					params.put("pId", intent.getStringExtra("pId"));
					// The "【p,t】" markers are removed and sensitive words are masked with '*'. The
					// image branch in the handler masks them too.
					params.put("commentsContent", WordFilterUtil.simpleFilter(	comment.getText().toString().replace("【p,t】", ""), '*'));
					params.put("commentsType", "0");
					AsyncHttpClient client = new AsyncHttpClient();
					proDialog = ProgressDialog.show(
							SendCommentsActivity.this, "", "发表评论中...",
							true, true);
					client.post(commonFields.getURL("URL_AddCOMMENTS"),
							params, new HttpResponseHandler(this, proDialog) {

								@Override
								public void success(JSONObject jsonObject) {
									try {
										// The worker thread posts the toast back through handler,
										// so the toast is shown on the handler's thread.
										new Thread(new Runnable() {
											@Override
											public void run() {
											    handler.post(new Runnable() {
														@Override
														public void run() {
															Toast.makeText(SendCommentsActivity.this, "评论成功", 1000).show();
														}
												});
											}
										}).start();
										String data = getIntent().getStringExtra("firstComment");
										// 发送成功后按来源页面跳转
										if (data != null && "true".equals(data)) {
											intent=new Intent(SendCommentsActivity.this, FirstActivity.class);
										}else if (data != null && "unreadComments".equals(data)) {
											intent=new Intent(SendCommentsActivity.this, UnreadCommentsInformation.class);
										}else if("praise".equals(data)){
											intent=new Intent(SendCommentsActivity.this,OtherPraise.class);
										}else if ("aboutOther".equals(data)) {
											// Reads the field intent, still the launching intent,
											// before the next line replaces it.
											String otherDoctorId = intent.getStringExtra("otherDoctorId");
											intent=new Intent(SendCommentsActivity.this, DoctorDetialActivity.class);
											intent.putExtra("doctorId", otherDoctorId);
										} else  if("aboutMe".equals(data)){
											 String currentId = SystemHelper.getDoctorId(SendCommentsActivity.this);
											intent=new Intent(SendCommentsActivity.this, MyMessageActivity.class);
											intent.putExtra("doctorId", currentId);
										} else {
											intent = new Intent(SendCommentsActivity.this,	ArticleDetialActivity.class);
										}
										
										// The finish and startActivity pair hands off to the
										// chosen page, so this screen does not remain in the back
										// stack.
										SendCommentsActivity.this.finish();
										startActivity(intent);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}

								@Override
								public void error(JSONObject jsonObject) {
								}
							});
				}
			}
			break;
		default:
			break;
		}
	}
	/**
	 * Posts the current doctor id to URL_INSERTUNREAD; both callbacks are empty, so the reply is
	 * ignored.
	 */
	private void initAttention() {
		RequestParams paramsDoc = new RequestParams();
		paramsDoc.put("doctorId", SystemHelper.getDoctorId(this));
		AsyncHttpClient clientDoc = new AsyncHttpClient();
		clientDoc.post(commonFields.getURL("URL_INSERTUNREAD"), paramsDoc,
				new HttpResponseHandler(this, null) {
					@Override
					public void success(JSONObject jsonObject) {
					}

					@Override
					public void error(JSONObject jsonObject) {
					}
				});
	}

	/**
	 * Posts the current doctor id to URL_SELALLUNREADMESSAGE and ignores the response in the same
	 * way.
	 */
	private void initNumber() {
		RequestParams paramsDoc = new RequestParams();
		paramsDoc.put("doctorId", SystemHelper.getDoctorId(this));
		AsyncHttpClient clientDoc = new AsyncHttpClient();
		clientDoc.post(commonFields.getURL("URL_SELALLUNREADMESSAGE"),
				paramsDoc, new HttpResponseHandler(this, null) {
					@Override
					public void success(JSONObject jsonObject) {
					}

					@Override
					public void error(JSONObject jsonObject) {
					}
				});
	}

	private void toUploadFile(String path) {
		UploadUtil uploadUtil = UploadUtil.getInstance();
		uploadUtil.setOnUploadProcessListener(this); // 设置监听器监听上传状态
		// 设置上传参数
		Map<String, String> params = new HashMap<String, String>();
		params.put("type", "2");
		// With article id "42", the folder name is "_42_" followed by the current time in
		// milliseconds.
		params.put("floderName", "_"+SystemHelper.getString(this, "currentArticleId")+"_"+System.currentTimeMillis());
		params.put("articleId", SystemHelper.getString(this, "currentArticleId"));
		uploadUtil.beginUploadFile(path, "file", commonFields.getURL(""
				+ "URL_UPLOAD_IMAGE"),
				params); // 上传文件
	}

	@Override
	public void onUploadDone(int responseCode, String message) { // 上传完成后调用
		proDialog.dismiss();
		Message msg = Message.obtain();
		msg.what = UPLOAD_FILE_DONE;
		msg.arg1 = responseCode;
		msg.obj = message;
		handler.sendMessage(msg); // hander消息传递
	}

	@Override
	public void onUploadProcess(int uploadSize) { // 上传过程中时调用 ，不断将上传进度告诉调用者
		Message msg = Message.obtain();
		msg.what = UPLOAD_IN_PROCESS;
		msg.arg1 = uploadSize;
		handler.sendMessage(msg);
	}

	@Override
	public void initUpload(int fileSize) {//初始化上传时，告诉调用初始化
		Message msg = Message.obtain();
		msg.what = UPLOAD_INIT_PROCESS;
		msg.arg1 = fileSize;//文件大小
		handler.sendMessage(msg);
	}

	
	/**
	 * A view that shows the image and records finger strokes, using the outer mPaint and reading
	 * the outer path field.
	 */
	public class TouchView extends View
	  {
		private static final float TOUCH_TOLERANCE=10;
		/**
		 * A copy of the image onto which each finished stroke is drawn; the outer class saves it
		 * before upload.
		 */
		private Bitmap  mBitmap;
		private float mX,mY;
		private Path    mPath;
		private Paint   mBitmapPaint;
		private Canvas  mCanvas;
		private Bitmap mOriginalBitmap;

	    public TouchView(Context c) 
	     {
	      super(c);
	      BitmapFactory.Options options = new BitmapFactory.Options();
	      new BitmapFactory.Options();
	      // outWidth and outHeight are values the decoder writes back, and inJustDecodeBounds is
	      // false, so the full image is decoded.
	      options.outWidth=200;
	      options.outHeight= 300;
	      options.inJustDecodeBounds=false;
	      mOriginalBitmap = BitmapFactory.decodeFile(path, options);
	      // A blank ARGB_8888 bitmap the same size as the image; the original is then painted onto
	      // it.
	      mBitmap  = Bitmap.createBitmap(mOriginalBitmap.getWidth(), mOriginalBitmap.getHeight(), Bitmap.Config.ARGB_8888);
	      mCanvas  = new Canvas(mBitmap);
	      mPath    = new Path();
	      mBitmapPaint  = new Paint(Paint.DITHER_FLAG);
	      mCanvas.drawBitmap(mOriginalBitmap, 0,0, mBitmapPaint);
	      
	     }
	 
	    /**
	     * Layers the original, then the bitmap holding committed strokes, then the stroke still in
	     * progress.
	     */
	    @Override
	    protected void onDraw(Canvas canvas) 
	     {
	         canvas.drawBitmap(mOriginalBitmap, 0,0, mBitmapPaint);
	         canvas.drawBitmap(mBitmap, 0,0, mBitmapPaint);
	         canvas.drawPath(mPath,mPaint);  
	     }
	   
	    private void touch_start(float x,float y) 
	      {       
	          mPath.reset();
	          mPath.moveTo(x, y);
	          mX = x;
	          mY = y;
	      }
	    /**
	     * Moves under 10px on both axes are skipped. From (0,0) to (20,4): dx is 20, so a curve
	     * ends at the midpoint (10,2) and (20,4) becomes the last point.
	     */
	    private void touch_move(float x,float y)
	     {
	       float dx = Math.abs(x - mX);
	       float dy = Math.abs(y - mY);
	   
	       if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
	          mPath.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
	          mX = x;
	          mY = y;
	       }
	      }
	     /**
	      * Ends the path at the last point, draws it into mBitmap so it lasts, and clears the live
	      * path.
	      */
	     private void touch_up() 
	     {     
	       mPath.lineTo(mX, mY);  
	       mCanvas.drawPath(mPath, mPaint);  
	       mPath.reset();
	     }
	     @Override
	    public boolean onTouchEvent(MotionEvent event) 
	     {
	       float x = event.getX();
	        float y = event.getY();
	         
	       switch (event.getAction()) 
	        {
	            case MotionEvent.ACTION_DOWN:
	             touch_start(x, y);
	              invalidate();
	              break;
	            case MotionEvent.ACTION_MOVE:
	             touch_move(x, y);
	             invalidate();
	            break;
	         case MotionEvent.ACTION_UP:
	            touch_up();  
	            invalidate();
	            break;
	        }
	         // Returning true keeps move and up events coming after the down event.
	         return true;
	     }
	   }
	
}
