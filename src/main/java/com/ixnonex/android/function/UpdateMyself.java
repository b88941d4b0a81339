/*
 * Lets the signed-in doctor edit and resubmit their profile. onCreate logs into JMessage, prepares
 * the location client and restores unsaved edits from the intent when isOk is "2", then requests
 * the department list. When that list arrives, myHandler rebuilds the spinner and calls initView,
 * which fills every field from the stored "currentDoctor" profile, with any restored edits taking
 * precedence. The update button validates the inputs, packs them into RequestParams and passes
 * them through mHandler, which posts them, renames the IM user, saves the returned profile and
 * opens InstallActivity. The location listener fills the address and saves a "cityId".
 */
package com.ixnonex.android.function;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.api.BasicCallback;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.ixnonex.android.R;
import com.ixnonex.android.handler.HttpResponseHandler;
import com.ixnonex.android.im.HandleResponseCode;
import com.ixnonex.android.libr.voice.MyReceiver;
import com.ixnonex.android.model.EbDoctorInfo;
import com.ixnonex.android.util.CommonFields;
import com.ixnonex.android.util.ExitApp;
import com.ixnonex.android.util.GetDataFromPro;
import com.ixnonex.android.util.SystemHelper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户更改个人资料页面
 */
public class UpdateMyself extends Activity implements View.OnClickListener  {

	/**
	 * Loaded with systemConstant.properties in initView before the views are bound.
	 */
	public GetDataFromPro getDataFromPro;

	/**
	 * Built first in onCreate; every endpoint URL here comes from its getURL, and full-screen mode
	 * is applied through it.
	 */
	private CommonFields commonFields;

	private EditText usernameView;
	private EditText emailView;
	private TextView ageView;
	private EditText nameView;
	private EditText positionView;
	private EditText signatureView;
	private EditText intro;
	private ImageView head;
	private TextView hospitalName;
	/**
	 * Birth date in the year/month/day display form, seeded once by initData and refreshed by
	 * chooseAge before the picker opens.
	 */
	private String initStartDateTime;
	private ProgressDialog proDialog;

	private LinearLayout changeHead;

	private Button updateBtn;
	/**
	 * Stored profile read from "currentDoctor" in initView; it stays null until the department
	 * list has loaded, and the update and change-head clicks read it.
	 */
	private EbDoctorInfo doctor;

	/**
	 * Starts as the launching intent, becomes a ChangeHeadActivity intent on a head change, and is
	 * retargeted to InstallActivity just before an update is sent; mHandler's success adds its
	 * result extras to it.
	 */
	private Intent intent;
	private Intent intentExit;

	private SimpleDateFormat format;

	private String sexString;

	private Context context;

	private SoundPool sound;
	private int soundId;

	private List<String> hospitals = new ArrayList<String>();

	/**
	 * Read from storage once, after which the stored copy is reset to empty; the request itself
	 * sends the intent's "isRegister" extra instead.
	 */
	private String isRegister = "";

	/**
	 * Department names in server order with "其他" always appended last; spinner positions equal
	 * indexes here, which is why departmentid travels as an index.
	 */
	private List<String> departmentList = new ArrayList<String>();
	//跳转过来时，已转的科室
	private String dtrName = null;
	/**
	 * These dtr fields hold edits carried back through the intent when isOk is "2"; in initData
	 * each non-null one overwrites the stored profile value for its field.
	 */
	private String dtrAge = null;
	private String dtrEmail = null;
	private String dtrAdress = null;
	private String dtrHospital = null;
	private String dtrDepartment = null;
	private String dtrSignature = null;
	private String dtrPosition = null;
	private String departmentid = null;
	private String dtrIntro = null;
	/**
	 * Replaced in onCreate by the intent's "isOk" string; only "2" triggers the restore of carried
	 * edits.
	 */
	String isOK = "1";
	
	/**
	 * Head image path passed in the extras; when non-empty it is sent instead of the stored head
	 * path.
	 */
	private String img;
	
	private TextView departmentName;
	
	private Spinner departmentSpinner;
	private ArrayAdapter<String> adapter;
	
	private TextView hospital_address;
	private TextView headHint;
	private ImageView backView;
	
	
	private int lastHospitalNum;
	/**
	 * lastHostipal and lastnum are read from the intent only when isOk is "2".
	 */
	private String lastHostipal;
	private int lastnum;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExitApp.getInstance().addActivity(this);
		commonFields=new CommonFields(this);
		commonFields.setFullScreen();
		setContentView(R.layout.update);
		// The IM client must be initialised before initJM logs in.
		JMessageClient.init(this);
		initJM();
		format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		hospitalName = (TextView) findViewById(R.id.hospital);
		
		// The client is configured here but only starts locating when clickDingwei is pressed.
		mLocationClient = new LocationClient(getApplicationContext());	 
		mLocationClient.registerLocationListener( myListener );
		setLocationOption();
		
		
		hospital_address = (TextView) findViewById(R.id.hospital_address);
		ageView = (TextView) findViewById(R.id.age);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		bundle.getString("isOk");
		isOK = intent.getStringExtra("isOk");
		System.out.println("=-=-=-"+bundle.getString("isOk"));
		// Only a return from the head-change screen is expected to carry "2"; the keys read below
		// match those written in the changeHead case of onClick.
		if ("2".equals(isOK)) {
			lastHostipal = intent.getStringExtra("lastHostipal");
			lastnum = intent.getIntExtra("lastnum", 0);
			dtrName = bundle.getString("dtrName");
			 dtrAge = bundle.getString("dtrAge");
			 System.out.println("dtrAge++++++++++++"+dtrAge);
			 dtrEmail = bundle.getString("dtrEmail");
			 dtrAdress = bundle.getString("dtrAdress");
			 dtrHospital = bundle.getString("dtrHospital");
			 dtrDepartment = bundle.getString("dtrDepartment");
			dtrSignature = bundle.getString("dtrSignature");
			dtrIntro=bundle.getString("dtrIntro");
			dtrPosition = bundle.getString("dtrPosition");
			departmentid = bundle.getString("departmentid");
			
			// Replaces the string extra "isOk" on the launching intent with the int 1.
			intent.putExtra("isOk", 1);
		}
		
		if (bundle != null&& !bundle.equals("")) {
			img = bundle.getString("img");
		}
		// Posts an empty-parameter request to URL_SELFOLLOWERS; neither callback changes this
		// screen's state.
		String ip = commonFields.getURL("URL_SELFOLLOWERS");
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		client.post(ip, params, new HttpResponseHandler(getApplicationContext(), null) {

			@Override
			public void success(JSONObject jsonObject) {
				try {
					jsonObject.getString("data");
				} catch (Exception e) {
				}

			}
			
			@Override
			public void error(JSONObject jsonObject){

			}
		});
		
		//点击 弹窗选择
		hospitalName.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The picker gets this activity through a static field; its answer comes back in
				// onActivityResult, identified by the "tag" extra.
				HospitalActivity.activity=UpdateMyself.this;
				Intent intent=new Intent(UpdateMyself.this, HospitalActivity.class);
				intent.putExtra("hospitalName", hospitalName.getText().toString());
				startActivityForResult(intent,1);
			}
		});
		
	
		departmentSpinner = (Spinner) findViewById(R.id.department);
		// Starts the asynchronous chain that ends in initView, so most fields are bound only after
		// the department response.
		selectdepartment();
		
		hospital_address.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(UpdateMyself.this,AddressActivity.class);
				intent.putExtra("hospitalName", hospitalName.getText().toString());
				// Request code 0 here and 1 for the hospital picker, but onActivityResult tells
				// them apart by tag, not by code.
				startActivityForResult(intent, 0);
			}
			
		});
		
		// Assigned before the department response can arrive, because initView's SystemHelper
		// calls use it.
		context = this;
		
		
		initSound();
		backView =  (ImageView) findViewById(R.id.i1);	
		// Same behaviour as onBackPressed: close this screen and open InstallActivity.
		backView.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), InstallActivity.class);
				startActivity(intent);
			}
		});
	}
	
	 @Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 // Switches on resultCode only; any result other than RESULT_OK is ignored, and each
		 // picker returns its choice under "FromB".
		 switch (resultCode) {
		 case RESULT_OK:
			 System.out.println("回调");
			 Bundle b = data.getExtras(); // data为B中回传的Intent
			 String tag=b.getString("tag");
			 if(tag.equals("HospitalActivity")){
				 String str = b.getString("FromB");// str既是从B中回传数据
				 TextView view = (TextView) findViewById(R.id.hospital);
				 view.setText(str);
			 }else if(tag.equals("AddressActivity")){
				 
				 String cityNameString = b.getString("FromB");
				 hospital_address.setText(cityNameString);
			 }
			 break;
		 default:
			 break;
		 }
	 }
	@Override
	public void onBackPressed() {
		finish();
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), InstallActivity.class);
		startActivity(intent);
	}
	/**
	 * Created on the main thread; initJM posts the login outcome onto it.
	 */
	private Handler handler = new Handler();
    /**
     * Logs the stored doctor's username into JMessage; the callback hops to a new thread, then
     * back to the main thread through handler, and the outcome is only logged.
     */
    private void initJM() {
    	MyReceiver.mainActivity=this;
		EbDoctorInfo doctor = (EbDoctorInfo) SystemHelper.getObject(this,
				"currentDoctor", new EbDoctorInfo());
		// Login is attempted only when the stored-object lookup yields a doctor.
		if (doctor != null) {
			JMessageClient.login(doctor.getDtrUsername(), "IM_PASSWORD_PLACEHOLDER",
					new BasicCallback() {
						@Override
						public void gotResult(final int status, String desc) {
							new Thread(new Runnable() {
								@Override
								public void run() {
									handler.post(new Runnable() {
										@Override
										public void run() {
											if (status == 0) {
												System.out
														.println("8888888888888888"
																+ doctor
																		.getDtrUsername());
											} else {
												Log.i("LoginController",
														"status = " + status);
											}
										}
									});
								}
							}).start();
						}
					});
		}
	}
	/**
	 * Runs from myHandler after the spinner adapter is set, since initData selects a spinner
	 * position.
	 */
	private void initView() {
		signatureView = (EditText) findViewById(R.id.dtrSignature);
		headHint = (TextView) findViewById(R.id.vvvv);
		backView =  (ImageView) findViewById(R.id.i1);
		isRegister = (String) SystemHelper.getObject(context, "isRegister",
				null);
		// Resets the stored flag so the value is consumed once.
		SystemHelper.saveString(context, "isRegister", "");
		intent = getIntent();
		try {
			doctor = (EbDoctorInfo) SystemHelper.getObject(this,
					"currentDoctor", new EbDoctorInfo());
			System.out.println("doctor"+doctor);
			getDataFromPro = GetDataFromPro.getInstance();
			// If loading the properties throws IOException, the catch below skips the remaining
			// view binding and initData.
			getDataFromPro.initPro("systemConstant.properties");

			usernameView = (EditText) findViewById(R.id.username);
			emailView = (EditText) findViewById(R.id.email);
			nameView = (EditText) findViewById(R.id.realname);
			intro = (EditText) findViewById(R.id.dtrIntro);

			hospitalName = (TextView) findViewById(R.id.hospital);
			positionView = (EditText) findViewById(R.id.position);
			updateBtn = (Button) findViewById(R.id.update);
			changeHead = (LinearLayout) findViewById(R.id.changeHead);
			head = (ImageView) findViewById(R.id.update_head);
			updateBtn.setOnClickListener(this);
			changeHead.setOnClickListener(this);

			initData();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * For each field the stored profile value is shown first and then replaced by the carried edit
	 * when one exists; for most fields the replacement applies only when the stored value is
	 * non-null.
	 */
	private void initData() {
		usernameView.setText(doctor.getDtrUsername());
		System.out.println(doctor);
		// The image URL is the base from getURL(null) followed by the stored relative path.
		if (!"".equals(doctor.getDtrHeadProtiait())&&doctor.getDtrHeadProtiait()!=null) {
			SystemHelper.imageLoader.displayImage(commonFields.getURL(null)
					+ doctor.getDtrHeadProtiait(), head,
					SystemHelper.getOptios(150));
		 }
		if (doctor.getDtrEmail() != null) {
			emailView.setText(doctor.getDtrEmail());
			if (dtrEmail != null) {
				emailView.setText(dtrEmail);
			}
		}
		if (doctor.getDtrName() != null) {
			nameView.setText(doctor.getDtrName());
			if (dtrName != null) {
				nameView.setText(dtrName);
				
			}
		}
		// Age is stored as epoch milliseconds and shown as a date: "1980-05-12 00:00:00" becomes
		// "1980年05月12日", the first two dashes turning into 年 and 月; 日 is appended only when the
		// time part is exactly 00:00:00.
		if (doctor.getDtrAge() != null) {
			format.format(new Date(
					Long.parseLong((doctor.getDtrAge() + "").toString())));
			System.out.println("年龄"+	format.format(new Date(Long.parseLong((doctor.getDtrAge() + "").toString()))).replaceFirst("-", "年").replaceFirst("-", "月").replace(" 00:00:00", "日")) ;
			
			ageView.setText(format.format(new Date(Long.parseLong((doctor.getDtrAge() + "").toString()))).replaceFirst("-", "年").replaceFirst("-", "月").replace(" 00:00:00", "日"));
			
			// Seeded only while empty, so chooseAge's later value is not overwritten.
			if (initStartDateTime == null || "".equals(initStartDateTime)) {
				initStartDateTime = format.format(new Date(Long.parseLong((doctor.getDtrAge() + "").toString()))).replaceFirst("-", "年").replaceFirst("-", "月").replace(" 00:00:00", "日");
			}
			if (dtrAge != null&&!"".equals(dtrAge)) {
				ageView.setText(dtrAge);
			}
		}
		if (doctor.getDtrHospital() != null) {
			hospitalName.setText(doctor.getDtrHospital());			
			if (dtrHospital != null) {
				hospitalName.setText(dtrHospital);
			}
		}
		// Selects the stored department by name (indexOf gives -1 when the name is absent); a
		// carried departmentid index takes precedence.
		if(doctor.getDtrDepartment()!=null){
			System.out.println("doctor.getdtrDepartment"+doctor.getDtrDepartment());
			departmentList.indexOf(doctor.getDtrDepartment());
			System.out.println(departmentList.indexOf(doctor.getDtrDepartment()));
			departmentSpinner.setSelection(departmentList.indexOf(doctor.getDtrDepartment()), true);
			if(departmentid!=null){
				departmentSpinner.setSelection(Integer.parseInt(departmentid),true);
				
			}
			
		}
		if (doctor.getDtrPosition() != null) {
			positionView.setText(doctor.getDtrPosition());
			if (dtrPosition != null) {
				positionView.setText(dtrPosition);
			}
		}
		if (doctor.getDtrAdress() != null) {
			hospital_address.setText(doctor.getDtrAdress());
			doctor.getDtrAdress();
			if(dtrAdress!=null){
				hospital_address.setText(dtrAdress);
			}
			// When the address has no cached city id, the city table is loaded and the lookup
			// result saved as "cityId"; a name still not found is saved as the text "null".
			if(citys.get(doctor.getDtrAdress())==null||"".equals(citys.get(doctor.getDtrAdress()))){
				json();
				SystemHelper.saveString(getApplicationContext(), "cityId", citys.get(doctor.getDtrAdress())+"");
			}
		}
		if (doctor.getDtrSignature() != null) {
			signatureView.setText(doctor.getDtrSignature());
		}
		// Signature and intro overrides apply even when the stored value is null.
		if (dtrSignature != null) {
			signatureView.setText(dtrSignature);
		}
		if (doctor.getDtrIntro() != null) {
			intro.setText(doctor.getDtrIntro());
		}
		if (dtrIntro != null) {
			intro.setText(dtrIntro);
		}
	}

	private void initSound() {
		// Up to 10 simultaneous streams on the music stream; the button sound is loaded once here.
		sound = new SoundPool(10, AudioManager.STREAM_MUSIC, 5);
		soundId = sound.load(this, R.raw.button, 1);
	}

	private void startSound() {
		// Full left and right volume, priority 0, no loop, normal rate.
		sound.play(soundId, 1, 1, 0, 0, 1);
	}

	public void onClick(View v) {
		RequestParams params = new RequestParams();
		Message message = new Message();
		Bundle b = new Bundle();

		switch (v.getId()) {
		case R.id.i1:
			finish();
			break;
		// Snapshots the unsaved inputs under the keys onCreate reads on return, with the
		// department as its index in departmentList, and records "jumpwhere" so the head screen
		// knows where it came from.
		case R.id.changeHead:
			this.intent= new Intent(this, ChangeHeadActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			this.intent.putExtra("lastHostipal", hospitalName.getText().toString());
			Bundle bundle = new Bundle();
			params.put("id", doctor.getId() + "");
			
			bundle.putString("dtrName", nameView.getText().toString());
			bundle.putString("dtrAge", ageView.getText().toString());
			bundle.putString("dtrEmail", emailView.getText().toString());
			bundle.putString("dtrAdress", hospital_address.getText().toString().trim());
			bundle.putString("dtrHospital", hospitalName.getText().toString());
			bundle.putString("dtrDepartment", departmentSpinner.getSelectedItem().toString());
			bundle.putString("dtrIntro", intro.getText().toString());
			bundle.putString("departmentid", departmentList.indexOf(departmentSpinner.getSelectedItem().toString())+"");
			bundle.putString("dtrSignature", signatureView.getText().toString());
			bundle.putString("dtrPosition", positionView.getText().toString());
			this.intent.putExtras(bundle);
			SystemHelper.saveString(this,"jumpwhere","updateMyself");
			startActivity(this.intent);
			break;
		// Checks run in order (name, email, hospital, position); the first failure shows a toast
		// and breaks without sending anything.
		case R.id.update:
			params.put("id", doctor.getId() + "");
			params.put("dtrPassword", doctor.getDtrPassword());
			params.put("dtrUsername", usernameView.getText().toString());
			params.put("dtrSignature", signatureView.getText().toString());

			// The literal text "null" is rejected separately from an empty name.
			if("null".equals(nameView.getText().toString().trim())){
				Toast toast=Toast.makeText(getApplicationContext(), "姓名不能为null", Toast.LENGTH_SHORT);
				toast.show();
				break;
			}else if(nameView.getText().toString().trim()==null || nameView.getText().toString().trim().equals("")){
				Toast toast=Toast.makeText(getApplicationContext(), "姓名必填", Toast.LENGTH_SHORT);
				toast.show();
				break;
			}else if(validateChinese(nameView.getText().toString())){
				params.put("dtrName", nameView.getText().toString());
			}else{
				Toast toast=Toast.makeText(getApplicationContext(), "姓名必须为中文或英文", Toast.LENGTH_SHORT);
				toast.show();
				break;
			}
			// Email is optional: an empty value is sent as is, and a non-empty one must pass
			// validateEmail.
			if(!emailView.getText().toString().equals("") && emailView.getText().toString() != null){
				
				if(validateEmail(emailView.getText().toString())){
					params.put("dtrEmail", emailView.getText().toString());
				}else{
					Toast toast=Toast.makeText(getApplicationContext(), "邮箱格式错误", Toast.LENGTH_SHORT);
					toast.show();
					break;
				}
			}else{
				params.put("dtrEmail", emailView.getText().toString());
			}
			// Reverses the display format: "1980年05月12日" is sent as "1980-05-12-", because 日 is
			// also replaced with a dash.
			params.put("dtrAge", ageView.getText().toString().replace("年", "-").replace("月", "-").replace("日", "-"));
			
			params.put("dtrIntro", intro.getText().toString());

			// Prefers the image passed in the extras; otherwise it reuses dtrHeadProtiait from the
			// stored profile JSON, and if that JSON fails to parse, no head parameter is added.
			try {
				String headImgPath = new JSONObject(SystemHelper.getString(
						getApplicationContext(), "currentDoctor"))
						.getString("dtrHeadProtiait");
				if (img != null && !img.equals("")) {
					params.put("dtrHeadProtiait", img);
				} else {
					params.put("dtrHeadProtiait", headImgPath);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			params.put("dtrAdress",hospital_address.getText().toString().trim());
			params.put("dtrDepartment", departmentSpinner.getSelectedItem());
			params.put("dtrIntro",intro.getText().toString());
			
			
			if(hospitalName.getText().toString() == null || "".equals(hospitalName.getText().toString())){
				Toast toast=Toast.makeText(getApplicationContext(), "医院为必填", Toast.LENGTH_SHORT);
				toast.show();
				break;
			}else{
				params.put("dtrHospital", hospitalName.getText().toString());
			}
			
			
			// Position may be empty; otherwise it must be letters, digits or Chinese characters,
			// though the range A-z also admits the six ASCII characters between Z and a, such as
			// underscore.
			if(validatePost(positionView.getText().toString())){
				params.put("dtrPosition", positionView.getText().toString());
			}else{
				Toast toast=Toast.makeText(getApplicationContext(), "职位输入有误", Toast.LENGTH_SHORT);
				toast.show();
				break;
			}
			
			
			params.put("isRegister", intent.getStringExtra("isRegister"));
			// The message carries the params in obj and the progress text and endpoint in its data
			// bundle; mHandler reads exactly these keys.
			b.putString("msg", "信息更新中...");
			b.putString("ip", commonFields.getURL("URL_UPDATE_DOCTORINFO"));
			message.obj = params;
			message.setData(b);
			// Retargeted here so that mHandler's success path opens InstallActivity with the
			// result extras.
			this.intent.setClass(this, InstallActivity.class).addFlags(
					Intent.FLAG_ACTIVITY_CLEAR_TOP);

			mHandler.sendMessage(message);
			break;
		}
	}

	/**
	 * Asks for departments from index 0 with page size 100 and appends each deptName to
	 * departmentList.
	 */
	@SuppressLint("HandlerLeak")
	public void selectdepartment()
	 {

		String ip = commonFields.getURL("URL_SELQUERYDEPARTMENTLIST");
		 AsyncHttpClient client = new AsyncHttpClient();
		 RequestParams params = new RequestParams();
		 params.put("startIndex", "0");
		 params.put("pageSize", "100");
		 client.post(ip,params, new HttpResponseHandler(getApplicationContext(), null) { 
		
		 @Override
		 public void success(JSONObject jsonObject) {
			 String contentString;
			try {
				System.out.println("-------------------"+jsonObject);
				// deptList is read as text and parsed again as an array.
				contentString = jsonObject.getString("deptList");
					 						
			 JSONArray result;
			 int length = 0;
			 JSONObject content;
			result = new JSONArray(contentString);
			length = result.length();
				 for (int i = 0; i < length; i++) { 
				 content = (JSONObject) result.get(i);
				 String name = content.getString("deptName");
				 departmentList.add(name);
				 }
	    	// Only this success path reaches myHandler; a parse failure is swallowed and initView
	    	// never runs.
	    	myHandler.sendEmptyMessage(0);
			} catch (Exception e) {
				
			}
		 
		 }
		 
		 @Override
			public void error(JSONObject jsonObject){
	
			}
		 });
		
	}
	Handler myHandler = new Handler()
	{
		  // Removes any "其他" from the server list and appends one, so it is always the last
		  // spinner entry; the adapter must be set before initView selects a position.
		  public void handleMessage(Message msg)
		    {
			  for(int i = 0 ;i<departmentList.size(); i++){
				  if(departmentList.get(i).equals("其他")){
					  departmentList.remove(i);
				  }
			  }
			  departmentList.add("其他");
	     adapter = new ArrayAdapter<String>(UpdateMyself.this, R.layout.spinner_dropdown_item, departmentList);
	     adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	     departmentSpinner.setAdapter(adapter);
	    	initView();
	    }
	};
	
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler(){
		// Shows a cancelable, indeterminate progress dialog with the message text, then posts the
		// params; the dialog is handed to the response handler.
		public void handleMessage(final android.os.Message msg) {
			proDialog = ProgressDialog.show(UpdateMyself.this, "", msg.getData()
					.get("msg").toString(), true, true);

			AsyncHttpClient client = new AsyncHttpClient();
			client.post((String) msg.getData().get("ip"),
					(RequestParams) msg.obj, new HttpResponseHandler(
							UpdateMyself.this, proDialog) {

						@Override
						public void success(JSONObject jsonObject) {
							try {
							 // The nickname update runs only when JMessage has a current user; its
							 // result returns to the UI thread as a success toast or as
							 // HandleResponseCode handling of the status.
							 UserInfo myUserInfo = JMessageClient.getMyInfo();
							 if (myUserInfo != null) {
                             myUserInfo.setNickname(nameView.getText().toString());
                             JMessageClient.updateMyInfo(UserInfo.Field.nickname, myUserInfo, new BasicCallback() {
                                 @Override
                                 public void gotResult(final int status, final String desc) {
                                     if (status == 0) {
                                    	 runOnUiThread(new Runnable() {
											
											@Override
											public void run() {
												 Toast.makeText(UpdateMyself.this,getString(R.string.modify_success_toast), Toast.LENGTH_SHORT).show();
											}
										});
                                     } else {
                                    	 runOnUiThread(new Runnable() {
 											
 											@Override
 											public void run() {
 												HandleResponseCode.onHandle(UpdateMyself.this, status);
 											}
 										});
                                     }
                                 }
                             });
							 }
								// Whatever the IM outcome, the returned "doctor" JSON text becomes
								// the stored profile, and the activity opens InstallActivity and
								// finishes; a JSON error leaves it on this screen.
								String memoryMap = jsonObject.getString("doctor");
								SystemHelper.saveString(UpdateMyself.this,
										"currentDoctor", memoryMap);
								intent.putExtra("result", jsonObject.getString("data"));
								intent.putExtra("doctorId", jsonObject.getJSONObject("doctor").getString("id"));
								startActivity(intent);
								UpdateMyself.this.finish();
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
						}

						public void error(JSONObject jsonObject) {

						}
					});
		};
	};
	
	//邮箱验证
	public boolean validateEmail(String email) {
		System.out.println("youxiang"+email);
        String regex="^([a-z0-9A-Z]+[-|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

	//姓名验证
	public static boolean validateChinese(String chinese){
		// "张三" and "Li" match; "Li 张" does not.
		String regex="^([\u4E00-\u9FA5]+|[a-zA-Z]+)$";
		Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(chinese);
        return matcher.matches();
	}
	
	//职位验证
	public static boolean validatePost(String chinese){
		System.out.println("职位"+chinese);
		// With *, an empty position matches.
		String regex="[a-zA-z0-9\u4E00-\u9FA5]*";
		Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(chinese);
        return matcher.matches();
	}
	
	public void chooseAge(View view) {
		// The picker opens at the current age text and writes the chosen date back into ageView.
		initStartDateTime=ageView.getText().toString().trim();
		DateTime dateTimePicKDialog = new DateTime(UpdateMyself.this,initStartDateTime);
		dateTimePicKDialog.dateTimePicKDialog(ageView);
	}
	
	
	
	
	/**
	 * City name to cityId, empty until json() first runs; later calls overwrite the same keys.
	 */
	private Map<String, Object> citys = new HashMap<String, Object>();
	// json转换
	private void json(){
		try {
			// The resource is decoded as GB2312 and holds province[].city[] entries with cityName
			// and cityId; any exception is swallowed, leaving the map as it was.
			InputStream is = getResources().openRawResource(R.drawable.json);
			byte[] buffer = new byte[is.available()]; 
			is.read(buffer); 
			String json = new String(buffer, "GB2312"); 
			JSONObject jsonObject = new JSONObject(json); 
			JSONArray array = new JSONArray(jsonObject.getString("province"));
			for(int i = 0;i<array.length();i++){
			JSONArray cityArray = new JSONArray(array.getJSONObject(i).getString("city"));
			for(int j=0;j<cityArray.length();j++){
			citys.put(cityArray.getJSONObject(j).getString("cityName"), cityArray.getJSONObject(j).getString("cityId"));;
			}
			} 
			is.close();
			} catch (Exception e) {
			}
		;
	}
	
	private LocationClient mLocationClient = null;
	private BDLocationListener myListener = new MyLocationListener();
	/**
	 * Toggled by clickDingwei so that presses alternate between starting and stopping location.
	 */
	private boolean one= true;
	public void clickDingwei(View view) {
		System.out.println("点击定位");
		if(one){
			mLocationClient.start();
			one = false;
		}else{
			mLocationClient.stop();
			one = true;
		}
	}
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    mLocationClient.stop();
	}
	
	   /**
     * 定位监听 回调函数
     *
     */
	 public class MyLocationListener implements BDLocationListener {
	        @Override
	        public void onReceiveLocation(BDLocation location) {
	            // Only network-based results fill province and sb; for other location types both
	            // stay empty, so no branch below saves anything.
	            if (location != null) {
	                //此处的BDLocation为定位结果信息类，通过它的各种get方法可获取定位相关的全部结果
	                StringBuffer sb = new StringBuffer(256);
					String province = "";
	                if (location.getLocType() == BDLocation.TypeNetWorkLocation){
	                    sb.append(location.getCity()
	                    		);//获取城市
	                    System.out.println("getAddrStr"+location.getAddrStr());
	                    // The province with 市 removed is shown first; for ordinary provinces, the
	                    // last branch replaces it with the city.
	                    province = location.getProvince().replace("市", "");
	                    hospital_address.setText(province); // 直辖市即城市，其他省份下面换成城市
	                }
	                System.out.println("定位"+sb.toString());
	                // These regions map to fixed cityId values without consulting the city table.
	                if(province.equals("北京")){
	                	SystemHelper.saveString(getApplicationContext(), "cityId","2");
	                	onDestroy();
	                }else if("重庆".equals(province)){
	                	SystemHelper.saveString(getApplicationContext(), "cityId","8");
	                	onDestroy();
	                }else if("天津".equals(province)){
	                	SystemHelper.saveString(getApplicationContext(), "cityId","6");
	                	onDestroy();
	                }else if("澳门".equals(province)){
	                	SystemHelper.saveString(getApplicationContext(), "cityId","394");
	                	onDestroy();
	                }else if("台湾".equals(province)){
	                	SystemHelper.saveString(getApplicationContext(), "cityId","396");
	                	onDestroy();
	                }else if("香港".equals(province)){
	                	SystemHelper.saveString(getApplicationContext(), "cityId","392");
	                	onDestroy();
	                }else if("上海".equals(province)){
	                	SystemHelper.saveString(getApplicationContext(), "cityId","4");
	                	onDestroy();
	                }else if(sb.toString() != null && !"".equals(sb.toString())){
	                	json();
	                	hospital_address.setText(sb.toString().replace("市", ""));
	                	System.out.println("-----=====------------"+citys.get(hospital_address.getText().toString().trim()));
	                	SystemHelper.saveString(getApplicationContext(), "cityId",citys.get(hospital_address.getText().toString().trim())+"");
	                	onDestroy();
	                } 
	            }
	        }

	        
	        /**
	         * Empty, so POI results are ignored.
	         */
	        public void onReceivePoi(BDLocation poiLocation) {
	        }
	    }
	 /**
	  * Address lookup is needed for getCity and getProvince, and the 5000 ms scan span keeps
	  * results arriving until the client is stopped.
	  */
	 private void setLocationOption(){
			LocationClientOption option = new LocationClientOption();
			option.setOpenGps(true);//打开gps
			option.setIsNeedAddress(true);//获取地址信息
			option.setCoorType("bd09ll");//设置坐标类型
			option.setScanSpan(5000);//设置发起定位请求的间隔时间
			mLocationClient.setLocOption(option);
		}
}
