/*
 * Lets the user reset a forgotten password by confirming an SMS code sent to their phone. SMSSDK
 * events go through handlers that post to mHandler on the main thread, which drives the
 * resend-button countdown and shows toasts. Submitting the code registers a fresh callback; a
 * successful check chains two POSTs, one looking up the account by phone number and one writing
 * the new password by account id, and then opens LoginActivity. All SMSSDK callbacks are dropped
 * when the activity is destroyed.
 */
package com.ixnonex.android.function;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import cn.jpush.im.android.api.JMessageClient;
import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.ixnonex.android.R;
import com.ixnonex.android.handler.HttpResponseHandler;
import com.ixnonex.android.main.LoginActivity;
import com.ixnonex.android.util.CommonFields;
import com.ixnonex.android.util.ExitApp;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPasswordActivity extends Activity implements
		View.OnClickListener {
	private EditText phoneView;
	private EditText identifying;
	private ImageButton back;
	private EditText passwordView;
	private CommonFields commonFields;
	private Button findPassword;
	private String tel = "";
	private String secreat = "";
	private String url = "";
	private String updateUrl = "";
	private Handler handler;
	private Button  requestCodeBtn;
	private String dtrPassword;
	/**
	 * Seconds left on the resend button; the countdown thread decrements it off the main thread
	 * and the -8 message resets it to 30.
	 */
	int countdown = 30;
	private ImageButton button_back;
	/**
	 * Set false after the first successful password update so LoginActivity is started and this
	 * screen finished at most once.
	 */
	private boolean once = true;
	/** 最近一次提交的回调，下次提交前注销 */
	private EventHandler eh;
	private Handler h3 = new Handler();
	/**
	 * Handles three kinds of message: -9 repaints the countdown, -8 restores the button, and
	 * anything else is an SMSSDK event forwarded from the callback registered in initView.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			// Sent once per second by the countdown thread started in onClick.
			if (msg.what == -9) {// 修改倒计时数字
				requestCodeBtn.setText("重新发送(" + countdown + ")");
			} else if (msg.what == -8) {// 修改按钮为初始状态

				requestCodeBtn.setText("获取验证码");
				requestCodeBtn.setClickable(true);
				countdown = 30;// 把读秒的代码初始化是为了当我们点击重新发送按钮后能够再次开启线程进行读秒
			}

			else {

				// SMSSDK event messages carry the event type in arg1, the result code in arg2, and
				// the payload or error in obj.
				final int event = msg.arg1;
				final int result = msg.arg2;
				Object data = msg.obj;
				Log.e("event", "event=" + event);
				System.out.println("输出1111111111111");
			

				// Only completed results give feedback here; failed results fall through with no
				// message.
				if (result == SMSSDK.RESULT_COMPLETE) {

					if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {// 提交验证码成功

						Toast.makeText(getApplicationContext(), "提交验证码成功",
								1000).show();

					} else if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {// 获取验证码成功

						Toast.makeText(getApplicationContext(), "验证码已经发送",
								1000).show();

					} else {
						((Throwable) data).printStackTrace();
					}
				}

			}

		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExitApp.getInstance().addActivity(this);
		commonFields = new CommonFields(this);
		commonFields.setFullScreen();
		setContentView(R.layout.forget_password);
		JMessageClient.init(getApplicationContext());
		initView();
	}

	/**
	 * Endpoint URLs must be read here before any click, because the submit callback posts to url
	 * and updateUrl.
	 */
	private void initView() {
		url = commonFields.getURL("URL_SELPWD");
		updateUrl = commonFields.getURL("URL_UPDATE_DOCTORINFO");
		requestCodeBtn = (Button) findViewById(R.id.id_getPassword);
		findPassword = (Button) findViewById(R.id.id_find_password);
		phoneView = (EditText) findViewById(R.id.username);
		identifying = (EditText) findViewById(R.id.id_identifying);
		passwordView = (EditText) findViewById(R.id.textView1);
		button_back = (ImageButton) findViewById(R.id.button_back);
		requestCodeBtn.setOnClickListener(this);
		findPassword.setOnClickListener(this);
		button_back.setOnClickListener(this);
		identifying.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					identifying.setHint(null);
				} else {
					identifying.setHint("请输入验证码");
				}

			}
		});
		passwordView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					passwordView.setHint(null);
				} else {
					// This only warns when focus leaves the field; the minimum length of 6 is
					// enforced again at submit.
					if (passwordView.getText().toString().length() < 6) {
						Toast.makeText(ForgetPasswordActivity.this,
								"请输入至少6位，至多12位的密码", 1000).show();

					}
					passwordView.setHint("请输入新的密码");
				}

			}
		});
		SMSSDK.initSDK(this, "YOUR_SMSSDK_APP_KEY", "YOUR_SMSSDK_APP_SECRET");
		// SMSSDK calls afterEvent away from the UI thread, so the event is copied into a Message
		// and handled by mHandler.
		EventHandler eventHandler = new EventHandler() {
			public void afterEvent(int event, int result, Object data) {
				Message msg = new Message();
				msg.arg1 = event;
				msg.arg2 = result;
				msg.obj = data;
				mHandler.sendMessage(msg);
			}
		};

		// 注册回调监听接口
		SMSSDK.registerEventHandler(eventHandler);
	}

	@Override
	public void onClick(View v) {
		// The phone number is read once, before the switch, and reused by both the request-code
		// and the submit branches.
		String phoneNums = phoneView.getText().toString();
		switch (v.getId()) {
		case R.id.button_back:
			ForgetPasswordActivity.this.finish();
			overridePendingTransition(0, 0);
			break;
		case R.id.id_getPassword:
			tel = phoneView.getText().toString();
			// The code is requested, and the button locked, only for an 11-digit number that
			// passes isMobileNO.
			if (judgePhoneNums(phoneNums)) {
				SMSSDK.getVerificationCode("86", phoneNums);
				requestCodeBtn.setClickable(false);
				requestCodeBtn.setText("重新发送(" + countdown + ")");

				// Each pass posts -9, sleeps 1s, then decrements. Starting from 30 the button
				// shows 30 down to 1, then -8 re-enables it about 30 seconds later.
				new Thread(new Runnable() {
					public void run() {
						while (countdown > 0) {
							mHandler.sendEmptyMessage(-9);
							if (countdown <= 0) {
								break;
							}
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							countdown--;

						}
						mHandler.sendEmptyMessage(-8);
					}
				}).start();
			}
			break;
		case R.id.id_find_password:
			secreat = passwordView.getText().toString();
			tel = phoneView.getText().toString();
			// Only the lower bound is checked; longer passwords are sent as typed.
			if (secreat.length() < 6) {
				Toast.makeText(this, "请输入至少6位，至多12位的密码", 1000).show();
				return;
			}
			// Drops the handler left by the previous submit so a repeated tap doesn't run the
			// reset chain twice.
			SMSSDK.unregisterEventHandler(eh);
			// The check result arrives asynchronously through every registered handler, including
			// eh below and the one from initView.
			SMSSDK.submitVerificationCode("86", phoneNums, identifying
					.getText().toString());

			// On a confirmed code this runs the lookup and update requests on the UI thread; any
			// other result shows an error toast.
			eh = new EventHandler() {

				@Override
				public void afterEvent(int event, int result, Object data) {
					if (result == SMSSDK.RESULT_COMPLETE) {
						if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// 验证码验证成功则调用接口修改密码
									RequestParams params = new RequestParams();
									// First request: fetch the account record for the phone number
									// read at click time.
									params.put("dtrUsername", tel);
									AsyncHttpClient client = new AsyncHttpClient();
									client.post(url, params,
											new HttpResponseHandler(
													ForgetPasswordActivity.this,
													null) {

												@Override
												public void success(
														JSONObject jsonObject) {

													JSONObject memoryMap;
													try {
														memoryMap = jsonObject
																.getJSONObject("data");

														// The response must contain data.id and
														// data.dtrPassword. A missing key throws
														// JSONException, which is caught below, and the
														// update is never sent.
														String id = memoryMap
																.getString("id");
														dtrPassword = memoryMap
																.getString("dtrPassword");
														System.out
																.println("memoryMap   ++++"
																		+ id);
														// Second request: store the new password against the
														// id returned by the lookup.
														RequestParams p = new RequestParams();
														p.put("id", id);
														p.put("dtrPassword",
																secreat);
														System.out.println(tel
																+ "---------------");
														AsyncHttpClient client = new AsyncHttpClient();
														client.post(
																updateUrl,
																p,
																new HttpResponseHandler(
																		ForgetPasswordActivity.this,
																		null) {

																	@Override
																	public void success(
																			JSONObject jsonObject) {

																		// CLEAR_TOP removes any activities above an existing
																		// LoginActivity in the task.
																		Intent intent = new Intent(
																				ForgetPasswordActivity.this,
																				LoginActivity.class)
																				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
																		if (once) {
																			ForgetPasswordActivity.this
																					.startActivity(intent);
																			ForgetPasswordActivity.this
																					.finish();
																			ForgetPasswordActivity.this
																					.overridePendingTransition(
																							0,
																							0);
																			once = false;
																		}
																	}

																	@Override
																	public void error(
																			JSONObject jsonObject) {
																	}
																});

													} catch (JSONException e) {
														e.printStackTrace();
													}

												}

												@Override
												public void error(
														JSONObject jsonObject) {

												}
											});
								}
							});
						}
					} else {
						// Error toast is posted to the UI thread, since afterEvent runs on an SDK
						// thread.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(getApplicationContext(),
										"验证码错误！", 1000).show();
							}
						});

						((Throwable) data).printStackTrace();

					}
				}
			};
			// 注册回调监听接口
			SMSSDK.registerEventHandler(eh);
			break;
			

		default:
			break;
		}
	}

	/**
	 * Shows the error toast itself, so callers only need the boolean.
	 */
	private boolean judgePhoneNums(String phoneNums) {
		boolean valid = false;
		if (isMatchLength(phoneNums, 11) && isMobileNO(phoneNums)) {
			valid = true;
		} else {
			Toast.makeText(this, "手机号码输入有误！", Toast.LENGTH_SHORT).show();
		}
		return valid;
	}

	/**
	 * 判断一个字符串的位数
	 */
	@SuppressLint("NewApi")
	public static boolean isMatchLength(String str, int length) {
		// Empty input returns false; otherwise the length must be exactly equal, e.g. 11 for a
		// mobile number.
		if (str.isEmpty()) {
			return false;
		} else {
			return str.length() == length ? true : false;
		}
	}

	/**
	 * 验证手机格式
	 */
	public static boolean isMobileNO(String mobiles) {
		/*
		 * 第一位必定为1，第二位必定为3或5或8，其他位置的可以为0-9
		 */
		String telRegex = "[1][358]\\d{9}";// "[1]"代表第1位为数字1，"[358]"代表第二位可以为3、5、8中的一个，"\\d{9}"代表后面是可以是0～9的数字，有9位。
		// Example: "13800000000" matches (1, then 3, then nine digits); "12000000000" fails on the
		// second digit.
		if (TextUtils.isEmpty(mobiles))
			return false;
		else
			return mobiles.matches(telRegex);
	}

	@Override
	protected void onDestroy() {
		// Unregisters both the initView handler and eh so SMS results don't reach a destroyed
		// activity.
		SMSSDK.unregisterAllEventHandler();
		super.onDestroy();
	}
}
