/*
 * Runs phone-number sign-up: the user enters a mobile number, asks for an SMS code, types the code
 * and a password, then submits. Asking for a code first posts the number to the register URL, and
 * SMSSDK is asked for a code only after the server answers with success. A countdown thread then
 * ticks mHandler, which updates the resend button. Submitting registers a handler that, once
 * SMSSDK reports the code as accepted, posts the number and password, stores the reply, opens
 * DoctorInfoActivity and sends handler a message that sets up the chat account. All SMSSDK
 * handlers are removed in onDestroy.
 */
package com.ixnonex.android.main;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.api.BasicCallback;
import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.ixnonex.android.R;
import com.ixnonex.android.handler.HttpResponseHandler;
import com.ixnonex.android.im.HandleResponseCode;
import com.ixnonex.android.im.LoginDialog;
import com.ixnonex.android.util.CommonFields;
import com.ixnonex.android.util.ExitApp;
import com.ixnonex.android.util.GetDataFromPro;
import com.ixnonex.android.util.HttpUtil;
import com.ixnonex.android.util.SystemHelper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity implements OnClickListener {
	private Button registerView;
	private Button back;
	private CheckBox cb;
	private TextView agree;
	private Intent intent;
	private EditText pwdView;

	private CommonFields commonFields;

	private TextView userView, checkView;

	public GetDataFromPro getDataFromPro;

	/** 获取验证码 */
	private Button requestCodeBtn;
	/**
	 * Seconds left before the resend button works again; the countdown thread decrements it and
	 * mHandler resets it to 30 on message -8.
	 */
	int countdown = 30;

	private SoundPool sound;
	private int soundId;

	/**
	 * Outcome of the server check made before a code is requested: null while pending, "true" or
	 * "false" once a HttpResponseHandler callback runs.
	 */
	private String hasSuccess = null;

	private ProgressDialog proDialog;
	/** 最近一次提交注册的回调，下次提交前注销 */
	private EventHandler eh;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExitApp.getInstance().addActivity(this);
		commonFields = new CommonFields(this);
		commonFields.setFullScreen();
		// The layout must be set before initView, whose findViewById calls would otherwise return
		// null.
		setContentView(R.layout.register);
		JMessageClient.init(getApplicationContext()); // 初始化聊天组件
		SystemHelper.imageLoader.init(ImageLoaderConfiguration
				.createDefault(this));
		initView();
		initSound();
	}

	/**
	 * A failure to load systemConstant.properties skips all the view wiring below, but SMSSDK is
	 * still initialised and its handler still registered after the catch.
	 */
	private void initView() {
		try {
			getDataFromPro = GetDataFromPro.getInstance();
			getDataFromPro.initPro("systemConstant.properties");
			userView = (TextView) findViewById(R.id.username);

			checkView = (TextView) findViewById(R.id.check_msg);
			pwdView = (EditText) findViewById(R.id.password);
			// Strips forbidden characters on every edit; tmp holds the text from before the edit,
			// and afterTextChanged returns early when nothing changed. Example: typing "c" after
			// "ab" rebuilds "abc" and calls setText, and the nested call sees "abc" equal to tmp
			// and returns, which ends the recursion.
			pwdView.addTextChangedListener(new TextWatcher() {
				String tmp = "";
				// Used as a plain character set through indexOf, not as a regex, so space, newline
				// and both bracket characters are all rejected.
				String forbiddenChars = "[ [\n]]";

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					// setText resets the cursor, so it is moved back to the end after each change.
					pwdView.setSelection(s.length());
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
					tmp = s.toString();
				}

				@Override
				public void afterTextChanged(Editable s) {
					String str = pwdView.getText().toString();

					String t = s.toString();
					if (t.equals(tmp)) {
						return;
					}
					StringBuffer sb = new StringBuffer();
					for (int i = 0; i < t.length(); i++) {
						// Each rejected character shows a toast and is dropped; the other
						// characters keep their order.
						if (forbiddenChars.indexOf(t.charAt(i)) >= 0) {
							Toast.makeText(RegisterActivity.this, "密码不能输入空格",
									500).show();
						} else {
							sb.append(t.charAt(i));
						}
					}
					tmp = sb.toString();
					pwdView.setText(tmp);

				}

			});
			registerView = (Button) findViewById(R.id.register);
			cb = (CheckBox) findViewById(R.id.cb);
			back = (Button) findViewById(R.id.button_back);
			requestCodeBtn = (Button) findViewById(R.id.get_msg);
			agree = (TextView) findViewById(R.id.agree);
			registerView.setOnClickListener(this);
			back.setOnClickListener(this);
			requestCodeBtn.setOnClickListener(this);

			userView.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						userView.setHint("请输入您的11位手机号码");
					} else {
						userView.setHint("请输入您的11位手机号码");
					}
				}
			});
			checkView.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						checkView.setHint(null);
					} else {
						checkView.setHint("请输入验证码");
					}
				}
			});
			// On losing focus only the 6-character minimum is checked; this does not block
			// submitting.
			pwdView.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						pwdView.setHint(null);
					} else {
						if (pwdView.getText().toString().length() < 6) {
							Toast.makeText(RegisterActivity.this,
									"请输入至少6位，至多12位的密码", 1000).show();
						}
						pwdView.setHint("请输入新的密码");
					}
				}
			});

			// Checking the terms box enables the register button and changes its background, and
			// unchecking disables it; text, gravity and padding are set the same way in both
			// branches.
			cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@SuppressLint({ "ResourceAsColor", "NewApi" })
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if (isChecked) {
						agree.setTextColor(R.color.green);
						registerView
								.setBackgroundResource(R.drawable.login_login_button_bg);
						registerView.setText("提交注册");
						registerView.setPaddingRelative(0, 0, 0, 0);
						registerView.setGravity(Gravity.CENTER);
						registerView.setTextColor(Color.WHITE);
						registerView.setEnabled(true);
					} else {
						agree.setTextColor(R.color.heise);
						registerView
								.setBackgroundResource(R.drawable.login_login_button_bg_click);
						registerView.setTextColor(Color.WHITE);
						registerView.setGravity(Gravity.CENTER);
						registerView.setPaddingRelative(0, 0, 0, 0);
						registerView.setText("提交注册");
						registerView.setEnabled(false);
					}
				}
			});
			agree.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(RegisterActivity.this,
							ServiceActivity.class);
					startActivity(intent);
					overridePendingTransition(0, 0);
				}
			});
		} catch (IOException e) {
			e.printStackTrace();
		}
		SMSSDK.initSDK(this, "YOUR_SMSSDK_APP_KEY", "YOUR_SMSSDK_APP_SECRET");

		// Each SMSSDK event is packed into a Message (event in arg1, result in arg2, payload in
		// obj) and handled by mHandler on its own thread instead of in the SMSSDK callback.
		EventHandler eventHandler = new EventHandler() {// 回调函数
			@Override
			public void afterEvent(int event, int result, Object data) {
				Message msg = new Message();
				msg.arg1 = event;
				msg.arg2 = result;
				msg.obj = data;
				mHandler.sendMessage(msg);
			}
		};
		SMSSDK.registerEventHandler(eventHandler); // 注册短信回调
	}

	private void initSound() {
		// Up to 10 simultaneous streams; startSound plays the loaded clip at full volume, once, at
		// normal rate.
		sound = new SoundPool(10, AudioManager.STREAM_MUSIC, 5);
		soundId = sound.load(this, R.raw.button, 1);
	}

	private void startSound() {
		sound.play(soundId, 1, 1, 0, 0, 1);
	}

	/**
	 * Dispatches on the clicked view's id; phoneNums and username both read the same field. After
	 * the switch, every click replaces handler with a new instance that handles message 8888.
	 */
	@Override
	public void onClick(View v) {
		final String phoneNums = userView.getText().toString();
		new Message();
		final String username = userView.getText().toString(); // 用户名
		Bundle b = new Bundle();
		switch (v.getId()) {
		case R.id.rel2:
			finish();
			overridePendingTransition(0, 0);
			break;
		case R.id.button_back:
			intent = new Intent(this, MixActivity.class);
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);
			break;
		case R.id.get_msg:
			if (username != null && !"".equals(username.trim())) {
				// Cleared so the loop below waits for this request's answer rather than a previous
				// one.
				hasSuccess = null;

				RequestParams params = new RequestParams();
				params.put("dtrUsername", username);
				// Sent with an empty password; only whether the server answers success or error
				// decides if a code is requested.
				params.put("dtrPassword", "");

				AsyncHttpClient client = new AsyncHttpClient();
				client.post(commonFields.getURL("URL_REGISTER"), params,
						new HttpResponseHandler(this, null) {

							@Override
							public void success(JSONObject jsonObject) {
								hasSuccess = "true";
							}

							@Override
							public void error(JSONObject jsonObject) {
								hasSuccess = "false";
							}
						});

				// 等待服务器返回检查结果
				while (hasSuccess == null) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// On "false" nothing more happens and the button stays clickable.
				if ("true".equals(hasSuccess)) {
					if (judgePhoneNums(phoneNums)) {
						// The number is sent with country code 86; the result arrives through the
						// initView handler and mHandler.
						SMSSDK.getVerificationCode("86", phoneNums);

						// Example: with countdown at 30 the thread sends -9 for 30 down to 1, one
						// per second, so the button shows the seconds left; then -8 restores it.
						requestCodeBtn.setClickable(false);
						requestCodeBtn.setText("重新发送(" + countdown + ")");
						new Thread(new Runnable() {
							@Override
							public void run() {
								for (; countdown > 0; countdown--) {
									mHandler.sendEmptyMessage(-9);
									if (countdown <= 0) {
										break;
									}
									try {
										Thread.sleep(1000);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
								mHandler.sendEmptyMessage(-8);
							}
						}).start();
					} else {
						return;
					}
				}
			} else {
				HttpUtil.showToast("手机号不能为空", this);
			}
			break;

		case R.id.register:

			intent = new Intent(this, DoctorInfoActivity.class);

			String msg = checkView.getText().toString();
			String password = pwdView.getText().toString();

			// Checks run in order (terms box, code, non-blank password, at least 6 characters),
			// and the first failure shows a toast and stops.
			if (!cb.isChecked()) {
				HttpUtil.showToast("请先同意服务条款", this);
			} else if (msg == null || "".equals(msg)) {
				HttpUtil.showToast("验证码不能为空", this);
			} else if (password == null || "".equals(password.trim())) {
				HttpUtil.showToast("密码不能为空", this);
			} else if (pwdView.getText().toString().length() < 6) {
				Toast.makeText(RegisterActivity.this, "请输入至少6位，至多12位的密码",
						1000).show();
			} else {

				// Removes the handler left by the previous submit so that only one such handler
				// listens at a time.
				SMSSDK.unregisterEventHandler(eh);
				SMSSDK.submitVerificationCode("86", phoneNums, checkView
						.getText().toString());
				// This handler also receives other SMSSDK events; only a completed
				// EVENT_SUBMIT_VERIFICATION_CODE leads to the server post, and any non-complete
				// result shows the error toast.
				eh = new EventHandler() {
					@Override
					public void afterEvent(int event, int result, Object data) {
						if (result != SMSSDK.RESULT_COMPLETE) {// 验证码错误，提示错误
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									Toast.makeText(getApplicationContext(),
											"验证码错误！", 1000).show();
								}
							});

							((Throwable) data).printStackTrace();
						} else {// 验证码验证正确， 进入下一步操作
							if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {

								RequestParams params = new RequestParams();
								params.put("dtrUsername", username);
								// Unlike the code request, this post carries the real password; on
								// success the reply's "data" field is stored as currentDoctor.
								params.put("dtrPassword", password);

								AsyncHttpClient client = new AsyncHttpClient();
								client.post(
										commonFields.getURL("URL_REGISTER"),
										params, new HttpResponseHandler(
												RegisterActivity.this, null) {
											@Override
											public void success(
													JSONObject jsonObject) {
												try {
													SystemHelper
															.saveString(
																	RegisterActivity.this,
																	"currentDoctor",
																	jsonObject
																			.getString("data"));
													SystemHelper
															.saveString(
																	RegisterActivity.this,
																	"isRegister",
																	"true");
													Bundle bundle = new Bundle();
													// Marks the DoctorInfoActivity launch with twice =
													// "2".
													bundle.putString("twice",
															"2");
													intent.putExtras(bundle);

													// once lets only the first successful reply send the
													// chat message and navigate; later replies still
													// update the saved strings.
													if (once) {
														// m is a single shared Message. Its text is
														// "number和password", and handler splits it on 和.
														// handler exists here because onClick assigns it
														// before returning, ahead of this asynchronous
														// reply.
														m.what = 8888;
														m.obj = phoneNums
																+ "和"
																+ pwdView
																		.getText()
																		.toString();
														handler.sendMessage(m);

														startActivity(intent);
														finish();
														overridePendingTransition(
																0, 0);
														once = false;
													}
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
						}
					}
				};

				SMSSDK.registerEventHandler(eh); // 注册回调接口
			}

			break;
		default:
			break;
		}

		// 添加一个极光IM注册
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == 8888) {

					// Example: obj "13512345678和abc123" splits to the user name "13512345678".
					String userName = msg.obj.toString().split("和")[0];

					JMessageClient.register(userName, "123456",
							new BasicCallback() {

								@Override
								public void gotResult(final int status,
										final String desc) {
									RegisterActivity.this
											.runOnUiThread(new Runnable() {
												public void run() {
													if (status == 0) {
														new LoginDialog();
														JMessageClient
																.login(userName,
																		"123456",
																		new BasicCallback() {

																			@Override
																			public void gotResult(
																					int status,
																					String desc) {
																				if (status == 0) {
																					Toast.makeText(
																							RegisterActivity.this,
																							"",
																							1000)
																							.show();
																				} else {
																					RegisterActivity.this
																							.runOnUiThread(new Runnable() {

																								@Override
																								public void run() {
																									HandleResponseCode
																											.onHandle(
																													RegisterActivity.this,
																													status);
																								}
																							});
																				}
																			}
																		});
													}
												}
											});
								}
							});
				}
			}
		};
	}

	/**
	 * 匹配手机号
	 * 
	 * @param phoneNums
	 * @return true if phoneNums is correct,else false
	 */
	private boolean judgePhoneNums(String phoneNums) {
		// Requires exactly 11 characters and the mobile pattern; anything else shows a toast and
		// returns false.
		if (isMatchLength(phoneNums, 11) && isMobileNO(phoneNums)) {
			return true;
		}
		Toast.makeText(this, "手机号码输入有误！", 1000).show();
		return false;
	}

	/**
	 * 判断字符串是否符合长度
	 * 
	 * @param str
	 * @param length
	 * @return true if the str's length is equal to the given length
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public static boolean isMatchLength(String str, int length) {
		// Empty input is false even when length is 0.
		if (str.isEmpty()) {
			return false;
		} else {
			return str.length() == length ? true : false;
		}
	}

	/**
	 * 验证手机格式
	 */
	public static boolean isMobileNO(String mobileNums) {
		String telRegex = "[1][358]\\d{9}";// "[1]"代表第1位为数字1，"[358]"代表第二位可以为3、5、8中的一个，"\\d{9}"代表后面是可以是0～9的数字，有9位。
		// Null or empty input is false before the pattern is tried.
		if (TextUtils.isEmpty(mobileNums))
			return false;
		else
			return mobileNums.matches(telRegex);
	}

	Message m = new Message();
	private Handler handler;
	/**
	 * True until the first successful registration has navigated away.
	 */
	private boolean once = true;

	/**
	 * Adds an indeterminate spinner centred over the activity's content root.
	 */
	private void createProgressBar() {
		FrameLayout layout = (FrameLayout) findViewById(android.R.id.content);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER;
		ProgressBar mProBar = new ProgressBar(this);
		mProBar.setLayoutParams(layoutParams);
		mProBar.setVisibility(View.VISIBLE);
		layout.addView(mProBar);
	}

	/**
	 * Runs on the main thread: -9 is a countdown tick, -8 ends the countdown, and anything else is
	 * an SMSSDK event forwarded from initView.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == -9) {
				requestCodeBtn.setText("重新发送(" + countdown + ")");
			} else if (msg.what == -8) {
				requestCodeBtn.setText("获取验证码");
				requestCodeBtn.setClickable(true);
				// Reset so the next code request starts again from 30.
				countdown = 30;
			} else {
				int event = msg.arg1;
				int result = msg.arg2;
				Object data = msg.obj;
				Log.e("event", "event=" + event);
				// Submit events are left to eh, so here only a completed get-code event shows the
				// sent toast.
				if (result == SMSSDK.RESULT_COMPLETE
						&& event != SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {
					if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
						// 验证码已发送
						Toast.makeText(getApplicationContext(), "验证码已经发送",
								1000).show();
					} else {
						((Throwable) data).printStackTrace();
					}
				}
			}
		}
	};

	@Override
	protected void onDestroy() {
		// Removes both the initView handler and eh so SMSSDK no longer calls into this activity
		// after it is destroyed.
		SMSSDK.unregisterAllEventHandler();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first Back press, not repeats, goes to MixActivity with CLEAR_TOP, which removes
		// activities above it from the stack; the back button does the same without that flag.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			intent = new Intent(this, MixActivity.class).addFlags(
					Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
