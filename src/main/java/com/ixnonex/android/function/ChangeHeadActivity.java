/*
 * Lets the signed-in doctor pick a new profile picture from the gallery or the camera, crop it to
 * a square, save it locally and upload it to the messaging service and to the app's server.
 * onCreate copies the profile fields passed in by the caller and reads a one-shot "jumpwhere"
 * flag. Both picker results go through cropPhoto, and the crop result is written by setPicToView
 * to path + fileName, which also sets hasPath. When hasPath is set, the upload button updates the
 * JMessage avatar and posts TO_UPLOAD_FILE. UploadUtil then reports back through the listener
 * methods into the same handler. On response code 1 the handler saves the returned image URL into
 * the stored "currentDoctor" object, opens the screen that jumpwhere selects and finishes.
 */
package com.ixnonex.android.function;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.api.BasicCallback;

import com.ixnonex.android.R;
import com.ixnonex.android.im.BitmapLoader;
import com.ixnonex.android.libr.voice.MyReceiver;
import com.ixnonex.android.main.DoctorInfoActivity;
import com.ixnonex.android.model.EbDoctorInfo;
import com.ixnonex.android.util.MemoryCache;
import com.ixnonex.android.util.CommonFields;
import com.ixnonex.android.util.ExitApp;
import com.ixnonex.android.util.SystemHelper;
import com.ixnonex.android.util.UploadUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every asynchronous result (upload callbacks, login result) is passed to the handler field, which
 * is created on the main thread during construction, so view work runs there.
 */
public class ChangeHeadActivity extends Activity implements View.OnClickListener,UploadUtil.OnUploadProcessListener
{
	private static final String TAG = "uploadImage";
	private ImageView imageView = null;
	private Button btnPhotos = null;
	private Button btnTakephoto = null;
	private Bitmap head;// 头像Bitmap
	/**
	 * Passed through unchanged to DoctorInfoActivity; it is 0 when the caller gave none.
	 */
	private int lastnum;
	/**
	 * Display density scale, used to size the avatar decode to 100 density-independent pixels.
	 */
	private double mDensity;
	private String lastHostipal;
	/**
	 * Request code for the crop step, matched by case 3 in onActivityResult; the gallery and
	 * camera requests use the literals 1 and 2.
	 */
	public static final int TO_SELECT_PHOTO = 3;
	MemoryCache memoryCache = new MemoryCache();
	/**
	 * fileName always starts with a slash, so it can be appended directly both to path (the saved
	 * crop) and to the external storage root (the raw camera shot).
	 */
	private String imgUrl, fileKey = "file", fileName = null,
			path = "/sdcard/ixnonex/head";
	// 接受从醫生信息頁面發送過來的值
	private String dtrName, dtrAge, dtrEmail, dtrAdress, dtrHospital,
			dtrDepartment, dtrSignature, departmentid, dtrPosition, dtrIntro;

	// 接受从修改者員信息頁面發送過來的值
	private String update_name, update_username, update_email,
			update_belongtoplace, update_age, update_hospital,update_sp2, update_position,
			update_id, update_dtrIntro, update_signature;
	/**
	 * Chooses what the upload button does: upload the saved crop, or just close the screen.
	 */
	private Boolean hasPath = false;
	private CommonFields commonFields;
	/**
	 * The rounded displayer uses a 300 px corner radius. Memory and disk caching are on, which is
	 * why the caches are cleared before a replaced avatar is shown.
	 */
	DisplayImageOptions options = new DisplayImageOptions.Builder()
			.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
			.displayer(new RoundedBitmapDisplayer(300))
			// 设置用户头像显示为圆角（弧度为像素）
			.build();
	private TextView uploadButton;
	/**
	 * Handler message codes; the handler takes no action for UPLOAD_INIT_PROCESS or
	 * UPLOAD_IN_PROCESS.
	 */
	protected static final int TO_UPLOAD_FILE = 1;
	protected static final int UPLOAD_FILE_DONE = 2; // 上传文件完成
	private static final int UPLOAD_INIT_PROCESS = 4;
	private static final int UPLOAD_IN_PROCESS = 5;
	private ProgressDialog progressDialog;
	/**
	 * "updateMyself" routes to UpdateMyself and "jumpmy" to DoctorInfoActivity; any other value,
	 * including empty, routes to MyMessageActivity.
	 */
	private String jumpwhere;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExitApp.getInstance().addActivity(this);
		commonFields = CommonFields.getInstance(this);
		commonFields.setFullScreen();
		setContentView(R.layout.change_head);
		// The client is initialised here, before initJM tries to log in.
		JMessageClient.init(this);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mDensity = dm.density;


		Intent intent = getIntent();
		Bundle bundle = intent.getExtras(); // 得到传过来bundle
		// The update_* values are only forwarded again on the "jumpmy" route.
		if (bundle != null) {
			update_dtrIntro = bundle.getString("update_dtrIntro");
			update_signature = bundle.getString("update_signature");
			// 用户名
			update_name = bundle.getString("update_name");
			update_username = bundle.getString("update_username");
			update_email = bundle.getString("update_email");
			update_belongtoplace = bundle.getString("update_belongtoplace");
			update_age = bundle.getString("update_age");
			update_hospital = bundle.getString("update_hospital");
			update_sp2 = bundle.getString("update_sp2");
			update_position = bundle.getString("update_position");
			update_id = bundle.getString("update_id");
		}
		lastHostipal = intent.getStringExtra("lastHostipal");
		// The dtr* values are only forwarded again on the "updateMyself" route.
		if (bundle != null) {
			dtrName = bundle.getString("dtrName");
			dtrAge = bundle.getString("dtrAge");
			dtrEmail = bundle.getString("dtrEmail");
			dtrAdress = bundle.getString("dtrAdress");
			dtrHospital = bundle.getString("dtrHospital");
			dtrDepartment = bundle.getString("dtrDepartment");
			dtrSignature = bundle.getString("dtrSignature");
			departmentid = bundle.getString("departmentid");
			dtrPosition = bundle.getString("dtrPosition");
			dtrIntro = bundle.getString("dtrIntro");
			System.out.println("地址" + dtrAdress);
		}
		lastnum = intent.getIntExtra("lastnum", 0);
		// The flag is read once per visit and then cleared, so a later visit falls through to
		// MyMessageActivity unless the caller sets it again.
		jumpwhere = SystemHelper.getString(this, "jumpwhere");
		SystemHelper.saveString(this, "jumpwhere", "");
		initJM();
		initView();
	}

	/**
	 * Logs in to JMessage as the stored doctor, so that a later updateUserAvatar call acts on that
	 * account. If nothing is stored, getObject is given a fresh EbDoctorInfo as its default.
	 */
	private void initJM() {
		MyReceiver.mainActivity = this;
		EbDoctorInfo doctorInfo = (EbDoctorInfo) SystemHelper.getObject(this, "currentDoctor", new EbDoctorInfo());
		if (doctorInfo != null) {
			JMessageClient.login(doctorInfo.getDtrUsername(), "<JMESSAGE_PASSWORD>", new BasicCallback() {
				@Override
				public void gotResult(final int status, String desc) {
					// The login result is posted onto the handler, and only a non-zero status is
					// logged.
					new Thread(new Runnable() {
						@Override
						public void run() {
							handler.post(new Runnable() {
								@Override
								public void run() {
									if (status == 0) {
									}
									else {
									     Log.i("LoginController", "status = " + status);
									}
								}
							});
						}
					}).start();
				}
			});
		}
	}

	private void initView()
	{
		// The stored head URL is relative; initView prefixes it with the server base from
		// getURL(null) when it displays the image.
		imgUrl = ((EbDoctorInfo) SystemHelper.getObject(this, "currentDoctor", new EbDoctorInfo())).getDtrHeadProtiait();
		uploadButton = (TextView) findViewById(R.id.uploadImage);
		ImageView returnBtn = (ImageView) findViewById(R.id.returnback);
		imageView = (ImageView) findViewById(R.id.imageView);
		uploadButton.setOnClickListener(this);
		returnBtn.setOnClickListener(this);
		progressDialog = new ProgressDialog(this);
		btnPhotos = (Button) this.findViewById(R.id.btn_photos);
		btnTakephoto = (Button) this.findViewById(R.id.btn_takephoto);
		btnPhotos.setOnClickListener(this);
		btnTakephoto.setOnClickListener(this);
		if (imgUrl != null && imgUrl.indexOf("/") != -1)
		{
			// substring keeps the leading slash, so "upload/head/x.jpg" gives "/x.jpg" and path +
			// fileName becomes "/sdcard/ixnonex/head/x.jpg". If the stored URL has no slash,
			// fileName stays null until the camera button sets it.
			fileName = imgUrl.substring(imgUrl.lastIndexOf("/"));
			SystemHelper.imageLoader.displayImage(commonFields.getURL(null) + imgUrl, imageView, options);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId())
		{
			case R.id.btn_photos:
				Intent openAlbumIntent = new Intent(Intent.ACTION_PICK, null);
				openAlbumIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				// The picked image comes back as request 1 and is sent on to cropPhoto.
				startActivityForResult(openAlbumIntent, 1);
				break;
			case R.id.btn_takephoto:
				/**
				 * 拍摄照片
				 */
				Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// If the stored URL gave no file name, the camera shot uses "/myHead.jpg". Case 2
				// of onActivityResult rebuilds the same storage root + fileName to find the photo.
				fileName = fileName==null?"/myHead.jpg":fileName;
				// 指定调用相机拍照后照片的储存路径
				openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(new File(Environment.getExternalStorageDirectory(),fileName)));
				startActivityForResult(openCameraIntent, 2);
				break;
			case R.id.uploadImage:
				// With a saved crop, two uploads start together: the JMessage avatar through its
				// callback, and the server upload through the handler. With no crop, the button
				// just closes the screen.
				if (hasPath) {
					JMessageClient.updateUserAvatar(new File(path+fileName), new BasicCallback(){
						@Override
						public void gotResult(final int status, final String desc) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if(status==0){
										Log.i("FixProfileActivity", "Update avatar succeed path "+path);
										loadUserAvatar(path+fileName);
										runOnUiThread(new Runnable() {
											public void run() {
											}
										});
									}else{
										runOnUiThread(new Runnable() {
											public void run() {
											}
										});
									}
								}
							});
						}});
					// Posting the message, instead of calling toUploadFile directly, runs the
					// upload start inside handleMessage.
					handler.sendEmptyMessage(TO_UPLOAD_FILE);
				}else{
					finish();
				}
				break;
			case R.id.returnback:
				finish();
				break;
		}
	}
	/**
	 * Decodes the saved file bounded to 100 dp square; for example, density 2.0 gives a 200×200
	 * bound. It only logs the resulting size and the path.
	 */
	private void loadUserAvatar(String path) {
		Bitmap bm = BitmapLoader.getBitmapFromFile(path, (int)(100*mDensity),
				(int)(100*mDensity));
		Log.i("FixProfileActivity","bitmap.getWidth() bitmap.getHeight() "+ bm.getWidth()+bm.getHeight());
		Log.i("FixProfileActivity","file path " + path);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Gallery (1) and camera (2) results both continue to cropPhoto on RESULT_OK. The crop
		// result (3) is checked for a null intent and null extras before its bitmap is read.
		switch (requestCode) {
				case 1:
					if (resultCode == RESULT_OK) {
						cropPhoto(data.getData());
					}
					break;
				case 2:
					if (resultCode == RESULT_OK) {
						// fileName already starts with "/", so for example the storage root plus
						// "/myHead.jpg" gives the file the camera was told to write.
						File temp = new File(Environment.getExternalStorageDirectory()
								+ fileName);
						System.out.println("点击确定后: " + temp);
						cropPhoto(Uri.fromFile(temp));
					}
					break;
			case 3:
				if (data != null && data.getExtras() != null) {
					Bundle extras = data.getExtras();
					// Because cropPhoto sets return-data, the cropped bitmap arrives inline under
					// the "data" extra, not as a file.
					head = extras.getParcelable("data");
					if (head != null) {
						setPicToView(head);
						// 保存在SD卡中
						// 用ImageView显示出来
					}
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);

	}

	public void cropPhoto(Uri uri) {
		// 裁剪图片意图
		Intent cropIntent = new Intent("com.android.camera.action.CROP");
		if (cropIntent != null) {
			// Asks the system crop action for a 1:1 region scaled to 150×150. The result returns
			// under request code TO_SELECT_PHOTO.
			cropIntent.setDataAndType(uri, "image/*");
			cropIntent.putExtra("crop", "true");
			// 裁剪框的比例，1：1
			cropIntent.putExtra("aspectX", 1);
			cropIntent.putExtra("aspectY", 1);
			// 裁剪后输出图片的尺寸大小
			cropIntent.putExtra("outputX", 150);
			cropIntent.putExtra("outputY", 150);

			cropIntent.putExtra("return-data", true);

			// 开启一个带有返回值的Activity，请求码为3
			startActivityForResult(cropIntent, TO_SELECT_PHOTO);
		}
	}

	/**
	 * 保存裁剪之后的图片数据
	 *
	 */
	private void setPicToView(Bitmap head) {
		// The flag is set before the storage check, so it is true even when the method returns
		// early without writing.
		hasPath=true;
		String sdStatus = Environment.getExternalStorageState();
		if (!sdStatus.equals(Environment.MEDIA_MOUNTED)) { // 检测sd是否可用
			return;
		}

		File dir = new File(this.path);
		// mkdirs creates the whole directory chain when it is missing; its boolean result is not
		// checked.
		dir.mkdirs();
		FileOutputStream out = null;

		// 创建字节输出流对象
		String filepath = this.path + fileName;
		try {
			// The bitmap is written as JPEG at quality 100. If the file can't be opened, the trace
			// is printed and the method still goes on to display the file.
			out = new FileOutputStream(filepath);
			// 将Bitmap压缩成JPEG编码，质量为100%，写入SDcard
			head.compress(Bitmap.CompressFormat.JPEG, 100, out);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			// 关闭流
			if (out != null) {
				try {
					out.flush();
					out.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
		// The local file name can repeat the old avatar's name, so both caches are cleared to stop
		// an old copy from being shown for the same URI.
		SystemHelper.imageLoader.clearDiscCache();
		SystemHelper.imageLoader.clearMemoryCache();
		SystemHelper.imageLoader.displayImage("file://"+this.path + fileName, imageView, options);
	}

	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				case TO_UPLOAD_FILE:
					toUploadFile();
					break;
				case UPLOAD_FILE_DONE:
					String result = "响应码：" + msg.arg1 + "\n响应信息：" + msg.obj
							+ "\n耗时：" + UploadUtil.getRequestTime() + "秒";
					int responseCode = msg.arg1;
					// A response code of 1 counts as success. The body is parsed as JSON for
					// "imgUrl"; if parsing fails, imgUrl keeps its earlier value.
					if (responseCode == 1) {
						try {
							JSONObject json = new JSONObject(msg.obj.toString());
							imgUrl = json.getString("imgUrl");
						} catch (JSONException e) {
							e.printStackTrace();
						}

						// Only a non-blank URL is saved into the stored doctor and reloaded from
						// the server with fresh caches.
						if(imgUrl!=null&&!"".equals(imgUrl.trim())) {
							EbDoctorInfo doctorInfo = (EbDoctorInfo) SystemHelper.getObject(ChangeHeadActivity.this, "currentDoctor", new EbDoctorInfo());
							doctorInfo.setDtrHeadProtiait(imgUrl);
							SystemHelper.saveObject(ChangeHeadActivity.this, "currentDoctor", doctorInfo);
							SystemHelper.imageLoader.clearDiscCache();
							SystemHelper.imageLoader.clearMemoryCache();
							SystemHelper.imageLoader.displayImage(commonFields.getURL(null) + imgUrl, imageView, options);
						}
						Intent nextIntent = null;
						// The route is chosen from the jumpwhere value that onCreate read and
						// cleared.
						if (jumpwhere != null && "updateMyself".equals(jumpwhere)) {
							// 跳转到更新用户信息页面
							nextIntent = new Intent(ChangeHeadActivity.this, UpdateMyself.class);
							Bundle extras = new Bundle();
							extras.putString("dtrName", dtrName);
							extras.putString("dtrAge", dtrAge);
							extras.putString("dtrEmail", dtrEmail);
							extras.putString("dtrAdress", dtrAdress);
							extras.putString("dtrHospital", dtrHospital);
							extras.putString("dtrDepartment", dtrDepartment);
							extras.putString("dtrSignature", dtrSignature);
							extras.putString("dtrPosition", dtrPosition);
							extras.putString("dtrIntro", dtrIntro);
							extras.putString("departmentid", departmentid);
							// "isOk" is sent as "2" on both the UpdateMyself and
							// DoctorInfoActivity routes.
							extras.putString("isOk", "2");
							nextIntent.putExtras(extras);
						} else if (jumpwhere != null && "jumpmy".equals(jumpwhere)) {
							nextIntent = new Intent(ChangeHeadActivity.this,
									DoctorInfoActivity.class);
							Bundle extras = new Bundle();
							extras.putString("img", imgUrl);
							nextIntent.putExtra("lastHostipal", lastHostipal);
							nextIntent.putExtra("lastnum", lastnum);
							nextIntent.putExtra("isOk", "2");
							// Intent.putExtras copies the bundle's current entries, so the keys
							// added below only reach the intent through the second putExtras call.
							nextIntent.putExtras(extras);
							if (extras != null) {
								extras.putString("twice", "1");
								extras.putString("update_name", update_name);
								extras.putString("update_username", update_username);
								extras.putString("update_email", update_email);
								extras.putString("update_belongtoplace",
										update_belongtoplace);
								extras.putString("update_age", update_age);
								extras.putString("update_hospital", update_hospital);
								extras.putString("update_sp2", update_sp2);
								extras.putString("update_position", update_position);
								extras.putString("update_id", update_id);
								extras.putString("update_dtrIntro", update_dtrIntro);
								extras.putString("update_signature", update_signature);
								nextIntent.putExtras(extras);
							}
						} else {
							nextIntent = new Intent(ChangeHeadActivity.this,
									MyMessageActivity.class);
							nextIntent.putExtra("doctorId",SystemHelper.getDoctorId(ChangeHeadActivity.this));
						}
						// CLEAR_TOP makes an existing instance of the target in the task drop the
						// activities above it, instead of stacking a new copy.
						nextIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						ChangeHeadActivity.this.startActivity(nextIntent);
						ChangeHeadActivity.this.finish();
					}
					break;
				case UPLOAD_INIT_PROCESS:
					break;
				case UPLOAD_IN_PROCESS:
					break;
				default:
					break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onUploadDone(int responseCode, String message) {
		progressDialog.dismiss();
		Message msg = Message.obtain();
		msg.what = UPLOAD_FILE_DONE;
		msg.arg1 = responseCode;
		msg.obj = message;
		handler.sendMessage(msg);

	}
	private void toUploadFile()
	{
		// Registers this activity as the upload listener before starting. The form sends doctorId,
		// the current (old) imgUrl as "path" and type "0", and the file goes under the field name
		// "file" to the URL_UPLOAD_IMAGE endpoint.
		progressDialog.setMessage("正在上传文件...");
		progressDialog.show();
		UploadUtil uploadUtil = UploadUtil.getInstance();
		uploadUtil.setOnUploadProcessListener(this);
		// 设置上传参数
		Map<String, String> param = new HashMap<String, String>();
		EbDoctorInfo doctorInfo = (EbDoctorInfo) SystemHelper.getObject(this, "currentDoctor", new EbDoctorInfo());
		param.put("doctorId", doctorInfo.getId()+"");
		param.put("path", imgUrl);
		param.put("type", "0");
		uploadUtil.beginUploadFile(path+fileName, fileKey, commonFields.getURL("URL_UPLOAD_IMAGE"), param);
	}
	@Override
	public void onUploadProcess(int uploadSize) {
		Message msg = Message.obtain();
		msg.what = UPLOAD_IN_PROCESS;
		msg.arg1 = uploadSize;
		handler.sendMessage(msg);
	}

	@Override
	public void initUpload(int fileSize) {
		Message msg = Message.obtain();
		msg.what = UPLOAD_INIT_PROCESS;
		msg.arg1 = fileSize;
		handler.sendMessage(msg);
	}
}
