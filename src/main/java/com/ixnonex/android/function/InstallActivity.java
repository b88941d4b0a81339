/*
 * Runs the settings screen: it shows the current doctor's name, avatar and cache size, clears the
 * cache, sends feedback, shows the version, logs out, and downloads and installs a newer APK. One
 * activity instance swaps between three layouts with setContentView, and the contentView flag
 * records whether the main install layout is showing so back navigation can return to it. Version
 * data flows from initUpgrade's server reply into Newversion and Info, which upgrade, downLoad and
 * fileIsExists then use to build the APK path under downloadPath. Background work reaches the
 * views only through handler messages, and versionInfo's text doubles as state that upgrade reads.
 */
package com.ixnonex.android.function;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.model.UserInfo;

import com.ixnonex.android.R;
import com.ixnonex.android.adapter.DataCleanManager;
import com.ixnonex.android.handler.HttpResponseHandler;
import com.ixnonex.android.main.LoginActivity;
import com.ixnonex.android.util.CommonFields;
import com.ixnonex.android.util.ExitApp;
import com.ixnonex.android.util.SystemConstant;
import com.ixnonex.android.util.SystemHelper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description 系统设置
 * 
 */
public class InstallActivity extends Activity {

	private TextView MyName;
	private TextView versionInfo, clearTextView;
	private Intent intent;
	private CommonFields commonFields;
	private String Newversion = "";// ** 最新版本
	private String currentVersion = "";// *** 当前版本
	private String Info = ""; // *更新信息
	private String result;
	public ImageView headImg;
	private EditText text;

	private RelativeLayout changemy, clear;

	private Message message = new Message();
	private int i = 0;
	private ProgressBar progressBar = null;
	/* 取得默认存储路径 */
	private String downloadPath = Environment.getExternalStorageDirectory().getPath() + "/Download";
	
	/**
	 * Bytes read so far, added to by downLoad on the background thread and read by handler case 0;
	 * it is reset to 0 after every attempt so the next download's percentage starts from zero.
	 */
	private int downLoadFileSize = 0;// 已下载大小
	/**
	 * Taken from getContentLength of a second connection to the download URL, not from the
	 * response whose body is actually read.
	 */
	private int fileSize = 0;// 下载文件大小
	private String dataSize;
	private Context context;
	private boolean exists;
	private boolean contentView;// 判断当前显示界面是否是焦点界面
	/**
	 * Created on the main thread, so handleMessage runs there and may touch views on behalf of the
	 * download task: 0 shows progress, 1 marks a finished download, 2 flags an available update, 3
	 * marks an APK already on disk, -1 reports a failure.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Integer percentage, multiplied before dividing so it is not truncated to 0; for
				// example 409600 of 819200 bytes gives 40960000 / 819200 = 50.
				System.out.println("==================" + downLoadFileSize * 100 / fileSize + "%");
				versionInfo.setText(downLoadFileSize * 100 / fileSize + "%");
				break;
			case 1:
				Toast.makeText(getApplicationContext(), "下载完成", Toast.LENGTH_LONG).show();
				// This exact text is what upgrade checks to install straight away instead of
				// asking again.
				versionInfo.setText("下载完成");
				try {
					// The cache size is measured again after a download so the clear-cache label
					// is current.
					dataSize = DataCleanManager.getTotalCacheSize(getApplicationContext());
					clearTextView.setText("清除缓存(" + dataSize + ")");
				} catch (Exception e) {
					e.printStackTrace();
					
				}
				break;
			case 2:
				versionInfo.setText("版本可更新");
				versionInfo.setTextColor(getResources().getColor(R.color.red));
				break;
			case 3:
				// Same text as case 1 but without the toast, so an APK found on disk is treated as
				// already downloaded.
				versionInfo.setText("下载完成");
				break;
			case -1:
				Toast.makeText(getApplicationContext(), "资源不存在", Toast.LENGTH_LONG).show();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		contentView = true;
		ExitApp.getInstance().addActivity(this);
		commonFields = CommonFields.getInstance(this);
		commonFields.setFullScreen();
		setContentView(R.layout.install);
		// versionInfo must be looked up before initUpgrade, whose reply makes the handler write to
		// it; every later setContentView repeats this lookup because the old reference belongs to
		// the replaced layout.
		versionInfo = (TextView) findViewById(R.id.versionInfo);
		init();
		initUpgrade();
	}

	/**
	 * Binds the main layout from the stored "currentDoctor" JSON; a missing or malformed record is
	 * only logged, leaving name and avatar as laid out, and the cache setup below still runs.
	 */
	public void init() {
		MyName = (TextView) findViewById(R.id.textView2);
		headImg = (ImageView) findViewById(R.id.headImg);
		try {
			JSONObject result = new JSONObject(SystemHelper.getString(getApplicationContext(), "currentDoctor"));
			MyName.setText(result.getString("dtrName"));
			// getString yields the text "null" for a JSON null, so both the empty and the "null"
			// cases are skipped and no image is requested.
			if (!"".equals(result.getString("dtrHeadProtiait")) && !"null".equals(result.getString("dtrHeadProtiait"))) { // **有效用户头像；
				commonFields = CommonFields.getInstance(getApplicationContext());
				// The stored avatar path is relative and is prefixed with the base address from
				// getURL(null).
				SystemHelper.imageLoader.displayImage(commonFields.getURL(null) + result.getString("dtrHeadProtiait"), headImg, SystemHelper.getOptios(80), null);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		clear = (RelativeLayout) findViewById(R.id.clear);
		clearTextView = (TextView) findViewById(R.id.tv04);
		// *** 系统缓存大小
		try {
			dataSize = DataCleanManager.getTotalCacheSize(getApplicationContext());
			clearTextView.setText("清除缓存(" + dataSize + ")");
		} catch (Exception e) {
			e.printStackTrace();
			
		}
		clear.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// *删除系统缓存
				try {
					// Clears first and then measures again, so the label shows the size left after
					// deletion; on an exception the old label stays.
					DataCleanManager.clearAllCache(getApplicationContext());
					dataSize = DataCleanManager.getTotalCacheSize(getApplicationContext());
					clearTextView.setText("清除缓存(" + dataSize + ")");
				} catch (Exception e) {
					e.printStackTrace();
					
				}
			}
		});

	}

	/** 换我的LP照 **/
	public void changemy(View v) {
		intent = new Intent(this, UpdateMyself.class);
		// UpdateMyself receives "isOk" as "1", and this activity finishes, so returning from there
		// does not land here.
		intent.putExtra("isOk", "1");
		startActivity(intent);
		finish();
	}

	// **当前版本号显示页面
	public void forour(View v) {
		// Cleared so the back key restores the main layout instead of leaving the activity.
		contentView = false;
		setContentView(R.layout.install_forour);
		// *获取当前版本号
		commonFields = CommonFields.getInstance(getApplicationContext());
		currentVersion = commonFields.getProperties("CURRENT_VERSION");
		System.out.println("当前版本号" + currentVersion);
		TextView versionNum = (TextView) findViewById(R.id.versionNum);
		versionNum.setText(currentVersion);
	}

	/**
	 * 返回系统设置主页面
	*/
	public void backInstall(View v) {
		contentView = true;
		setContentView(R.layout.install);
		versionInfo = (TextView) findViewById(R.id.versionInfo);
		init();
		initUpgrade();
	}

	/**
	 * @description 系统反馈
	*/
	public void feedback(View v) {
		contentView = false;
		setContentView(R.layout.install_option);
		TextView tx = (TextView) findViewById(R.id.sure);// 确定按钮
		text = (EditText) findViewById(R.id.optiontext);
		// 焦点改变事件
		text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				System.out.println("获取焦点");
				// Runs on every focus change, gained or lost, and the hint is never restored.
				text.setHint(null);
			}
		});

		tx.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				System.out.println(text.getText());
				// 系统意见反馈
				commonFields = CommonFields.getInstance(getApplicationContext());
				String ip = commonFields.getURL("URL_INSERTACTIVE");
				final ProgressDialog proDialog = ProgressDialog.show(InstallActivity.this, "", "提交反馈中...", true, true);
				AsyncHttpClient client = new AsyncHttpClient();
				RequestParams params = new RequestParams();
				params.put("feedbackContent", text.getText().toString());
				params.put("doctorId", SystemHelper.getDoctorId(getApplicationContext()));
				// feedbackLocation is always sent empty.
				params.put("feedbackLocation", "");

				client.post(ip, params, new HttpResponseHandler(getApplicationContext(), proDialog) {
					@Override
					public void success(JSONObject jsonObject) {
						System.out.println(jsonObject);
						try {
							result = jsonObject.getString("result");
							// On success this instance finishes and a fresh one is started with
							// CLEAR_TOP, so the user lands on a newly built main layout.
							finish();
							Intent intent = new Intent(InstallActivity.this, InstallActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							contentView = true;
							startActivity(intent);

						} catch (JSONException e) {
							
						}
					}
					@Override
					public void error(JSONObject jsonObject) {

					}
				});

			}
		});
	}

	/**
	 * 初始化检查更新
	*/
	public void initUpgrade() {
		commonFields = CommonFields.getInstance(getApplicationContext());
		currentVersion = commonFields.getProperties("CURRENT_VERSION"); // **当前版本号
		System.out.println("当前版本号" + currentVersion);
		// Asks for one page of size 1 starting at 0, and the first entry of the returned list is
		// taken as the latest version.
		String ip = commonFields.getURL("URL_SELVERSION");
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("startIndex", "0");
		params.put("pageSize", "1");
		params.put("version", "");

		client.post(ip, params, new HttpResponseHandler(getApplicationContext(), null) {
			@Override
			public void success(JSONObject jsonObject) {
				String result;
				try {
					// versionList comes back as a string holding a JSON array, hence the second
					// parse; an empty array makes getJSONObject(0) throw and leaves Newversion
					// unchanged.
					result = jsonObject.getString("versionList");
					System.out.println("最新版本号的全部数据\n" + result);
					JSONArray newresult = new JSONArray(result);
					Newversion = newresult.getJSONObject(0).getString("version");

					System.out.println("++++" + Newversion);
					// Any difference counts as an update, not only a higher version.
					if (!Newversion.equals(currentVersion)) {// 将sdCard下面的apk文件名和更新版本对比
						System.out.println(Newversion + "+++版本对比+++" + currentVersion);
						Message msg = new Message();
						if (fileIsExists()) {// 文件已经下载好
							msg.what = 3;
							handler.sendMessage(msg);
						} else {
							msg.what = 2;
							handler.sendMessage(msg);
						}
					}
					// Info is read whether or not the versions differ, so the update dialog can
					// show it later.
					Info = newresult.getJSONObject(0).getString("verLog");

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void error(JSONObject jsonObject) {

			}
		});
	}

	/**
	 * @description 检查更新
	*/
	public void upgrade(View view) {
		// Three branches: versions equal, APK ready to install as signalled through versionInfo's
		// text, or otherwise ask before downloading.
		System.out.println("点击更新" + versionInfo.getText().toString());
		if (Newversion.equals(currentVersion)) {
			Toast.makeText(getApplicationContext(), "已是最新版", Toast.LENGTH_LONG).show();
		} else if ("下载完成".equals(versionInfo.getText().toString())) {
			installApk(downloadPath + "/" + "IxnoNexAndroid" + Newversion + ".apk");
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("是否更新");
			builder.setMessage("当前版本:" + currentVersion + "\n" + "可以更新到" + Newversion + "\n" + "更新说明" + "\n" + Info);
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					System.out.println("点击下载");
					// The download runs through accessWSAction so the network work stays off the
					// main thread.
					accessWSAction(view);
					dialog.dismiss();
				}
			});
			builder.setNegativeButton("取消", null);
			builder.show();
		}
	}

	/**
	 * 更新apk
	 * 
	 * @param View 点击控件
	 * @return String 更新是否成功
	*/
	public String downLoad(View v) {

		// Runs on the AsyncTask thread; it returns null on a non-200 status, "成功" on success and
		// "失败" on an exception, and the caller ignores the value.
		String url = commonFields.getURL("URL_DOWNAPK");
		System.out.println("downLoad" + downloadPath + Newversion + ".apk");
		System.out.println("url" + url);
		
		File file = new File(downloadPath);
		// mkdir creates only the last directory level.
		if (!file.exists()) {
			file.mkdir();
		}
		HttpGet httpGet = new HttpGet(url);
		System.out.println("正在下载" + httpGet);
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient.execute(httpGet);
			System.out.println("当前状态" + httpResponse.getStatusLine().getStatusCode());
			if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				Message msg = new Message();
				msg.what = -1;
				handler.sendMessage(msg);
				return null;
			} else if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				String filenames = url.substring(url.lastIndexOf("/") + 1);
				URL myURL = new URL(url);
				URLConnection conn = myURL.openConnection();
				conn.connect();
				fileSize = conn.getContentLength();
				System.out.println("文件大小" + fileSize);
				InputStream is = httpResponse.getEntity().getContent();
				// 下载到临时文件，完整后才用正式文件名
				FileOutputStream fos = new FileOutputStream(downloadPath + "/" + "IxnoNexAndroid" + Newversion + ".apk.tmp");
				byte[] buffer = new byte[8192];
				int count = 0;
				// Reads in chunks of up to 8192 bytes and posts one progress message per chunk.
				while ((count = is.read(buffer)) != -1) {
					fos.write(buffer, 0, count);
					if (count != -1) {
						downLoadFileSize = downLoadFileSize + count;
						Message msg = new Message();
						msg.what = 0;
						handler.sendMessage(msg);
					} else {
						break;
					}
				}
				fos.close();
				is.close();
				// Only the completed file gets the final name, and fileIsExists looks only for
				// that name, so an interrupted .tmp file is never taken as a finished download.
				new File(downloadPath + "/" + "IxnoNexAndroid" + Newversion + ".apk.tmp").renameTo(new File(downloadPath + "/" + "IxnoNexAndroid" + Newversion + ".apk"));
				installApk(downloadPath + "/" + "IxnoNexAndroid" + Newversion + ".apk");
			}
			downLoadFileSize = 0;
			// Reached after a successful install request, and also right after the non-200 branch
			// would have returned, so only completed downloads send code 1.
			Message msg = new Message();
			msg.what = 1;
			handler.sendMessage(msg);
			return "成功";
		} catch (Exception e) {
			// Any exception, from connecting to writing, resets the counter and shows the
			// "resource not found" toast via code -1.
			downLoadFileSize = 0;
			Message msg = new Message();
			msg.what = -1;
			handler.sendMessage(msg);
			System.out.println("出错了" + e);
			e.printStackTrace();
			return "失败";
		}
	}

	// *安装文件
	private void installApk(String filename) {
		System.out.println(filename);

		// Opens the APK through ACTION_VIEW with the package-archive MIME type and a file Uri,
		// leaving the install to the system installer; NEW_TASK is added because the call can come
		// from the download thread.
		File file = new File(filename);
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(android.content.Intent.ACTION_VIEW);
		String type = "application/vnd.android.package-archive";
		intent.setDataAndType(Uri.fromFile(file), type);
		startActivity(intent);
	}

	private void accessWSAction(final View view) {
		// onPostExecute passes the result to the superclass only, so the outcome reaches the user
		// solely through the handler messages sent inside downLoad.
		new AsyncTask<String, Void, Object>() {
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
			}

			@Override
			protected Object doInBackground(String... params) {
				return downLoad(view);
			}
		}.execute();
	}

	/** 退出登录 **/
	public void exit(View v) {
		// Logs out only after confirmation: clears the stored doctor record, signs out of the
		// messaging client, cancels all notifications and opens LoginActivity over a cleared
		// stack.
		new AlertDialog.Builder(this).setTitle("退出登录").setMessage("确定退出吗？").setPositiveButton("是", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				intent = new Intent(InstallActivity.this, LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				SystemHelper.saveString(InstallActivity.this, "currentDoctor", "");
	        	UserInfo userinfo = JMessageClient.getMyInfo();
	        	// getMyInfo is null when no messaging session exists; then no userName extra is
	        	// sent and logout is skipped.
	        	if (userinfo != null) {
	        		intent.putExtra("userName",userinfo.getUserName());
					JMessageClient.logout();
					
				}
				startActivity(intent);
				NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancelAll();
				finish();
			}
		}).setNegativeButton("否", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		}).show();
	}

	/**
	 * 返回上一层
	 * 
	 * @param View 点击控件
	 * 
	*/
	public void back(View v) {
		// CLEAR_TOP removes activities above an existing MyMessageActivity, which gets the
		// doctorId again.
		intent = new Intent(this, MyMessageActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("doctorId", SystemHelper.getDoctorId(InstallActivity.this));
		startActivity(intent);
		finish();

	}

	@Override
	public void onBackPressed() {
		// From the about or feedback layout, rebuilds the main layout the same way as onCreate;
		// from the main layout, leaves the same way back does.
		if (!contentView) {
			contentView = true;
			setContentView(R.layout.install);
			versionInfo = (TextView) findViewById(R.id.versionInfo);
			init();
			initUpgrade();
		} else {
			intent = new Intent(this, MyMessageActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("doctorId", SystemHelper.getDoctorId(InstallActivity.this));
			startActivity(intent);
			finish();
		}
	}// 监听返回键

	/**
	 * Also records the expected path in SystemConstant.installPath, even when the file is missing;
	 * any exception counts as not present.
	 */
	public boolean fileIsExists() {
		try {
			File f = new File(downloadPath + "/" + "IxnoNexAndroid" + Newversion + ".apk");
			SystemConstant.installPath = downloadPath + "/" + "IxnoNexAndroid" + Newversion + ".apk";
			if (!f.exists()) {
				System.out.println("判断文件bu存在");
				return false;
			}

		} catch (Exception e) {
			return false;
		}

		return true;
	}
}
