/*
 * Shows the login screen, strips forbidden characters from the username as it is typed, and posts
 * the trimmed credentials to the login URL that CommonFields supplies. onClick checks the input
 * and builds an Intent for FirstActivity in the shared intent field. It then passes the URL and
 * parameters to mHandler in a Message, and mHandler shows a progress dialog and sends the request.
 * On success the returned doctor record is saved under "currentDoctor" and the same intent is
 * started, retargeted to DoctorInfoActivity when name, hospital or department is missing. The back
 * button and the back key both return to MixActivity.
 */
package com.ixnonex.android.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.ixnonex.android.R;
import com.ixnonex.android.function.FirstActivity;
import com.ixnonex.android.function.ForgetPasswordActivity;
import com.ixnonex.android.handler.HttpResponseHandler;
import com.ixnonex.android.model.EbDoctorInfo;
import com.ixnonex.android.util.CommonFields;
import com.ixnonex.android.util.ExitApp;
import com.ixnonex.android.util.GetDataFromPro;
import com.ixnonex.android.util.HttpUtil;
import com.ixnonex.android.util.SystemHelper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener {
	private EditText userView;
	private TextView pwdView, forgetView;
	private Button loginBtn, button_back;
	private Handler handler = new Handler();
	private ProgressDialog proDialog;
	private Intent intent;
	private CommonFields commonFields;
	private SoundPool sound;
	private int soundId;
	public GetDataFromPro getDataFromPro;

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		ExitApp.getInstance().addActivity(this);
		commonFields = new CommonFields(this);
		commonFields.setFullScreen();
		setContentView(R.layout.login);
		initView();
		initSound();
	}

	/**
	 * 初始化控件和监听
	 */
	private void initView(){
		// If initPro throws IOException, the catch below skips every later lookup and listener, so
		// userView, pwdView, loginBtn and forgetView stay null.
		try {
			button_back = (Button)findViewById(R.id.button_back);
			getDataFromPro = GetDataFromPro.getInstance();
			getDataFromPro.initPro("systemConstant.properties");
			userView = (EditText) findViewById(R.id.username);
			// 过滤用户名中的特殊字符
			userView.addTextChangedListener(new TextWatcher() {
				// Checked one character at a time with indexOf, not used as a regex, so every
				// character in it is removed, including the brackets, backslash, hyphen and
				// newline.
				String forbiddenChars = "[`~!@#$%^&*()+=|{}':;'\\[\\].<>/?~！@#￥%……& ;*（）——+|{}【】‘；：”“’。、？-[\n]]";
				String tmp = "";
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
					// Keeps the cursor at the end, because the setText in afterTextChanged would
					// otherwise move it.
					userView.setSelection(s.length());

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
					// Records the text before each edit so afterTextChanged can tell a real edit
					// from the echo of its own setText.
					tmp = s.toString();
				}

				@Override
				public void afterTextChanged(Editable s) {
					String editvalue = userView.getText().toString();
					String tmps = s.toString();
					// setText below re-enters this watcher. For example, typing "!" after "a"
					// filters the text to "a" and sets it. The echo compares "a" with the recorded
					// "a!" and sets "a" again, and the next echo matches and returns here.
					if (tmps.equals(tmp)) {
						return;
					}
					// Keeps each character not found in forbiddenChars, so "ab#c" becomes "abc".
					StringBuffer buf = new StringBuffer();
					char[] chars = tmps.toCharArray();
					for (int i = 0; i < chars.length; i++) {
						if (forbiddenChars.indexOf(chars[i]) < 0) {
							buf.append(chars[i]);
						}
					}
					tmp = buf.toString();
					userView.setText(tmp);
				}
			});
			pwdView = (TextView)findViewById(R.id.password);
			loginBtn = (Button)findViewById(R.id.login);
			forgetView = (TextView)findViewById(R.id.update_password);
			button_back.setOnClickListener(this);
			loginBtn.setOnClickListener(this);
			forgetView.setOnClickListener(this);
			// Clears the hint while the field has focus and restores the prompt when focus leaves.
			pwdView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						pwdView.setHint(null);
					}else {
						pwdView.setHint("请输入密码");
					}
				}
			});
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	    初始化SoundPool声音池
	*/
	private void initSound(){
		// Allows up to 10 simultaneous streams on the music stream. load works asynchronously, so
		// soundId may not be playable right away.
		this.sound=new SoundPool(10,AudioManager.STREAM_MUSIC,5);
	    this.soundId=this.sound.load(this,R.raw.button,1);
	}
	
	/**
	    开始播放声音
	*/
	private void startSound(){

	    // Plays at full left and right volume, priority 0, with no loop and at normal rate.
	    this.sound.play(this.soundId,1,1,0,0,1);	
	}
	
	public void onClick(View v) {
		// Built on every click, though only the login branch uses them.
		RequestParams params = new RequestParams();
		Message msg = new Message();
		Bundle b = new Bundle();
		switch (v.getId()) {
		case R.id.button_back:
			// CLEAR_TOP drops activities above an existing MixActivity instead of stacking a new
			// one. finish removes this screen, and the zero transition skips the animation.
			intent = new Intent(this, MixActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);
			break;
		case R.id.login:
			String username = userView.getText().toString();
			String password = pwdView.getText().toString();

			// Rejects a blank username first, then a blank password, and sends a request only when
			// both have text after trimming.
			if (username == null || "".equals(username.trim())) {
				HttpUtil.showToast("账号不能为空", this);
			} else if (password == null || "".equals(password.trim())) {
				HttpUtil.showToast("密码不能为空", this);
			} else {
				// Shows the pressed background for 300 ms and then restores it. Padding is reset
				// each time because a background drawable can change the view's padding.
				loginBtn.setBackgroundResource(R.drawable.login_login_button_bg_click);
				loginBtn.setPadding(0, 0, 0, 0);
				handler.postDelayed(new Runnable(){  
		            @Override  
		            public void run(){  
		            	loginBtn.setBackgroundResource(R.drawable.login_login_button_bg);
		            	loginBtn.setPadding(0, 0, 0, 0);
		            }  
		        }, 300);
				
				intent = new Intent();
				// intent is a field so the success callback in mHandler can start it later, which
				// means it must be set before the message is sent.
				intent.setClass(this, FirstActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				SystemHelper.saveString(getApplicationContext(),"deleteRepeat", "NO");
				// setFlags replaces the flags added above, leaving only CLEAR_TOP.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				b.putString("msg", "登录中...");
				// The endpoint travels in the Bundle under "ip" and the parameters travel in
				// msg.obj, and mHandler reads both.
				b.putString("ip", commonFields.getURL("URL_LOGIN"));

				params.put("dtrUsername", username.trim());
				params.put("dtrPassword", password.trim());

				msg.obj = params;
				msg.setData(b);
				// Queues handling on the main looper, so the dialog and request begin after
				// onClick returns.
				mHandler.sendMessage(msg);
			}
			break;
		case R.id.update_password:
			intent = new Intent(this, ForgetPasswordActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			overridePendingTransition(0, 0);
			break;
		}
	}

	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// A cancelable dialog showing the "msg" text, handed to HttpResponseHandler together
			// with the request.
			proDialog = ProgressDialog.show(LoginActivity.this, "",
					msg.getData().get("msg").toString(), false, true);
			AsyncHttpClient client = new AsyncHttpClient();
			client.post((String) msg.getData().get("ip"), (RequestParams) msg.obj,
					new HttpResponseHandler(LoginActivity.this, proDialog) {
						@Override
						public void success(JSONObject json) {
							try {
								// Throws JSONException when "data" is absent, which skips saving
								// and navigation.
								json.getString("data");
								// Stores the doctor object as a string, which is then read back
								// into an EbDoctorInfo.
								SystemHelper.saveString(LoginActivity.this, "currentDoctor", json.getJSONObject("data").getString("doctor"));
								EbDoctorInfo docInfo = (EbDoctorInfo)SystemHelper.getObject(LoginActivity.this, "currentDoctor", new EbDoctorInfo());
								// If any of these three fields is null, the shared intent is
								// retargeted from FirstActivity to DoctorInfoActivity.
								if (docInfo.getDtrName() == null || docInfo.getDtrHospital() == null || docInfo.getDtrDepartment() == null) {
									intent.setClass(LoginActivity.this, DoctorInfoActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
								}
								startActivity(intent);
								finish();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						@Override
						public void error(JSONObject json) {

						}
					});
		};
	};

	@Override
	public boolean onKeyDown(int kCode, KeyEvent kEvent) {
		boolean bRet = false;
		switch (kCode) {
		case KeyEvent.KEYCODE_BACK:
			// Only the first event of a press (repeat count 0) navigates, and held-key repeats get
			// the default handling.
			if (kEvent.getRepeatCount() == 0){
				intent = new Intent(this, MixActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
				overridePendingTransition(0, 0);
				bRet = true;
			} else {
				bRet = super.onKeyDown(kCode, kEvent);
			}
			break;
		default:
			bRet = super.onKeyDown(kCode, kEvent);
			break;
		}
		return bRet;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reports the resume to JPush, paired with the pause report in onPause.
		JPushInterface.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
	}
}
