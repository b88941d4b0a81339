/*
 * Builds the doctor profile editing screen: onCreate restores the logged-in doctor cached by
 * SystemHelper, fills the form, and asynchronously fetches the department list, whose arrival on
 * myHandler fills the spinner and may restore fields handed back by a second visit. Side screens
 * for hospital, address and head image report back through onActivityResult, which writes their
 * values into the form fields. The update button validates the form in a fixed order and hands the
 * request parameters to mHandler, which posts them, rewrites the cached "currentDoctor" JSON,
 * opens the next screen and updates the chat nickname. A LocationClient, toggled by clickDingwei,
 * can fill the address field and save a "cityId" preference, using the name-to-id map that json()
 * loads from a raw resource.
 */
package com.ixnonex.android.main;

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
import android.view.WindowManager;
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
import com.ixnonex.android.function.AddressActivity;
import com.ixnonex.android.function.ChangeHeadActivity;
import com.ixnonex.android.function.DateTime;
import com.ixnonex.android.function.DoctorDetialActivity;
import com.ixnonex.android.function.HospitalActivity;
import com.ixnonex.android.function.RecommendAttentionActivity;
import com.ixnonex.android.handler.HttpResponseHandler;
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
 * Acts as the click listener for both the update button and the change-head row, so onClick
 * separates them by view id.
 */
public class DoctorInfoActivity extends Activity implements View.OnClickListener {

    private ImageView head;
    private EditText usernameView, dtrIntro, signatureView;
    private EditText   nameView, positionView, emailView;
    private TextView ageView,headHint ,hospital_address, hospitalName;
    private SimpleDateFormat format;
    private String initStartDateTime; // 初始化开始时间
    private CommonFields commonFields;
    private Context context;
    private Spinner departmentSpinner;
    private ArrayAdapter<String> adapter;
    private SoundPool sound;
    private String sexString;
    private int soundId;
    private Button updateBtn;
    private EbDoctorInfo doctor;
    private LinearLayout changeHead;
    private ProgressDialog proDialog;
    private Intent intent,intentExit;
    public GetDataFromPro getDataFromPro;
    /**
     * Holds the "isRegister" preference read in initView; only the exact string "true" makes a
     * successful update continue to RecommendAttentionActivity.
     */
    private String isRegister="";
     /**
      * Runs on the main looper once the department request finishes, whether it succeeded or
      * failed, so the spinner always gets an adapter; because onCreate completes before the looper
      * handles the message, the views and intent set in initView already exist here.
      */
     Handler myHandler = new Handler() {
        public void handleMessage(Message msg) {
          // The "-请选择-" prompt is only inserted when at least one department arrived; after a
          // failed request the list holds just "其他" and the prompt check in onClick never
          // triggers.
          if(departmentList.size()>0){
             departmentList.add(0, "-请选择-");
          }
            // Removes any "其他" entry the server sent so it can be appended once at the end; for
            // example [A, 其他, B] becomes [-请选择-, A, B, 其他].
            for(int i=0;i<departmentList.size();i++){
                if(departmentList.get(i).equals("其他")){
                    departmentList.remove(i);
                }
            }
            departmentList.add("其他");
            adapter = new ArrayAdapter<String>(DoctorInfoActivity.this, R.layout.doctor_info_spinner_dropdown_item,departmentList);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            departmentSpinner.setAdapter(adapter);
            // Uses the intent field, which initView set to the launching intent before this
            // message could be handled.
            Bundle bundle = intent.getExtras();
            if(bundle!=null){
                String twice = bundle.getString("twice");
                // A launch carrying twice="1" brings back the update_* extras that the change-head
                // branch of onClick packs, so the half-edited form is restored.
                if(twice!=null && twice.equals("1")) {
                    hospitalName.setText(bundle.getString("update_hospital"));
                    // update_sp2 is the spinner position stored as text; it is only applied here
                    // because setSelection needs the adapter set just above, and a non-numeric
                    // value would make parseInt throw.
                    int selectedIndex = Integer.parseInt(bundle.getString("update_sp2"));
                    departmentSpinner.setSelection(selectedIndex, true);
                    update_id = bundle.getString("update_id");
                    String _dtrIntro = bundle.getString("update_dtrIntro");
                    dtrIntro.setText(_dtrIntro);
                    signatureView.setText(bundle.getString("update_signature"));
                    nameView.setText(bundle.getString("update_name"));
                    emailView.setText(bundle.getString("update_email"));
                    hospital_address.setText(bundle.getString("update_belongtoplace"));
                    System.out.println("aaaaaaaaaaaaaaaaaaaaaaa"+bundle.getString("update_belongtoplace"));
                    ageView.setText(bundle.getString("update_age"));
                    positionView.setText(bundle.getString("update_position"));
                }
            }
        }
    };
    /**
     * Identifier restored from the "update_id" extra and passed on again when the change-head
     * screen is opened.
     */
    String update_id;
    /**
     * Order matters here: json() fills citys before initView reads it in initData, and the
     * department request is started early because its reply is only handled after onCreate
     * returns.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this screen with ExitApp's shared activity list.
        ExitApp.getInstance().addActivity(this);
        commonFields = new CommonFields(this);
        commonFields.setFullScreen();
        setContentView(R.layout.doctor_info);
        // The chat client is initialised before initJM logs in with it.
        JMessageClient.init(this);
        initJM();
        format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        ageView = (TextView) findViewById(R.id.age);
        hospital_address=(TextView) findViewById(R.id.hospital_address);
        context=this;
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // The listener is registered now, but no fixes arrive until clickDingwei starts the
        // client.
        mLocationClient = new LocationClient(getApplicationContext());
        mLocationClient.registerLocationListener( myListener );    //注册监听函数
        setLocationOption();
        selectdepartment();
        json();
        initView();
        initSound();
        // The hospital picker receives the current hospital text and answers with request code 0;
        // its result is recognised in onActivityResult by the "HospitalActivity" tag.
        hospitalName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands this instance to HospitalActivity through its static activity field before
                // it starts.
                HospitalActivity.activity = DoctorInfoActivity.this;
                Intent intent = new Intent(DoctorInfoActivity.this, HospitalActivity.class);
                intent.putExtra("hospitalName",hospitalName.getText().toString());
                startActivityForResult(intent, 0);
            }
        });
        // The address picker shares request code 0 with the hospital picker; onActivityResult
        // tells them apart by the "AddressActivity" tag.
        hospital_address.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DoctorInfoActivity.this, AddressActivity.class);
                intent.putExtra("hospitalName",hospitalName.getText().toString());
                startActivityForResult(intent, 0);
            }
        });
    }


    /**
     * Logs the cached doctor into the chat service under the doctor's username; a failing status
     * is only logged, so the screen works without a chat login.
     */
    private void initJM() {
        MyReceiver.mainActivity = this;
        // Falls back to a new EbDoctorInfo when nothing is cached, so the null check below only
        // guards against the lookup itself returning null.
        EbDoctorInfo doctor = (EbDoctorInfo) SystemHelper.getObject(this, "currentDoctor",new EbDoctorInfo());
        if (doctor != null){
            JMessageClient.login(doctor.getDtrUsername(), "123456", new BasicCallback() {
                @Override
                public void gotResult(final int status, final String desc) {

                    // The result is passed through a worker thread and back onto the main thread
                    // via handler, so the log call runs on the UI thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {

                                    if (status != 0) {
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

    /**
     * Created on the main thread during construction, so Runnables posted to it from initJM run on
     * the UI thread.
     */
    private Handler handler = new Handler();

    /**
     * Requests up to 100 departments starting at index 0 and appends each deptName to
     * departmentList; departments beyond the first 100 are not fetched.
     */
    public void selectdepartment() {
        String ip;
        ip = commonFields.getURL("URL_SELQUERYDEPARTMENTLIST");
        AsyncHttpClient client = new AsyncHttpClient();
        final RequestParams params = new RequestParams();
        params.put("startIndex", "0");
        params.put("pageSize", "100");
        // Success, parse failure and error all end in myHandler.sendEmptyMessage(0), so the
        // spinner is built in every case, even if only some names were appended.
        client.post(ip, params, new HttpResponseHandler(getApplicationContext(), null) {
            @Override
            public void success(JSONObject jsonObject) {
                try {
                    String contentString=jsonObject.getString("deptList");
                    JSONArray result=new JSONArray(contentString);
                    for(int i=0;i<result.length();i++){
                        JSONObject o=(JSONObject)result.get(i);
                        String  name = o.getString("deptName");
                        System.out.println("科室姓名"+name);
                        departmentList.add(name);
                        System.out.println("添加成功");
                    }
                    myHandler.sendEmptyMessage(0);
                } catch (Exception e) {
                    myHandler.sendEmptyMessage(0);
                }
            }

            @Override
            public void error(JSONObject jsonObject) {
                myHandler.sendEmptyMessage(0);
            }
        });
    }

    private void initView() {
        departmentSpinner = (Spinner) findViewById(R.id.department);
        headHint= (TextView) findViewById(R.id.vvvv);
        // Null when the preference was never saved; the update path compares it with "true" in a
        // null-safe way.
        isRegister = (String) SystemHelper.getObject(context,"isRegister",null);
        // Keeps the launching intent; onClick later reuses this field as the intent for the next
        // screen, and the change-head branch replaces it.
        intent = getIntent();
        try {
            // "currentDoctor" is the same key mHandler rewrites after a successful update.
            doctor = (EbDoctorInfo) SystemHelper.getObject(this, "currentDoctor",new EbDoctorInfo());
            getDataFromPro = GetDataFromPro.getInstance();
            // Only this call is inside the try, since it is the step that declares IOException; if
            // it throws, the views below are never looked up.
            getDataFromPro.initPro("systemConstant.properties");
            usernameView = (EditText) findViewById(R.id.username);
            dtrIntro = (EditText) findViewById(R.id.intro);
            signatureView = (EditText) findViewById(R.id.signature);
            emailView = (EditText) findViewById(R.id.email);
            nameView = (EditText) findViewById(R.id.realname);
            hospitalName = (TextView) findViewById(R.id.hospital);
            positionView = (EditText) findViewById(R.id.position);
            updateBtn = (Button) findViewById(R.id.update);
            changeHead = (LinearLayout) findViewById(R.id.changeHead);
            head = (ImageView) findViewById(R.id.login_login_ok_logo);
            updateBtn.setOnClickListener(this);
            changeHead.setOnClickListener(this);
            // initData must come after the findViewById calls because it writes into those views.
            initData();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Copies the cached doctor into the form, leaving a field untouched when its value is null, so
     * a null field keeps the layout's default text.
     */
    private void initData() {
        usernameView.setText(doctor.getDtrUsername());
        System.out.println("医生信息："+doctor);
        // A head image is shown only for a non-null, non-empty path: the placeholder background is
        // cleared, the hint is hidden, and the image is loaded from the server base URL plus that
        // path.
        if (!"".equals(doctor.getDtrHeadProtiait()) && doctor.getDtrHeadProtiait() != null) {
            head.setBackgroundResource(0);
            headHint.setVisibility(View.INVISIBLE);
            // Stores the image path on the launching intent under "imgUrl".
            intent.putExtra("imgUrl", doctor.getDtrHeadProtiait());
            SystemHelper.imageLoader.displayImage(commonFields.getURL(null) + doctor.getDtrHeadProtiait(), head, SystemHelper.getOptios(180), null);
        }
        if (doctor.getDtrEmail() != null) {
            emailView.setText(doctor.getDtrEmail());
        }
        if (doctor.getDtrName() != null) {
            nameView.setText(doctor.getDtrName());
        }
        if (doctor.getDtrIntro() != null) {
            dtrIntro.setText(doctor.getDtrIntro());
        }
        if (doctor.getDtrAge() != null) {
            // The age holds a birth date in epoch milliseconds; for example a value that formats
            // to "1990-05-03 00:00:00" shows as "1990年05月03日", but a time other than local
            // midnight keeps its time part.
            format.format(new Date(Long.parseLong(doctor.getDtrAge().toString())));
            System.out.println("年龄"+format.format(new Date(Long.parseLong(doctor.getDtrAge().toString()))).replaceFirst("-","年").replaceFirst("-","月").replace(" 00:00:00","日"));
            ageView.setText(format.format(new Date(Long.parseLong(doctor.getDtrAge().toString()))).replaceFirst("-","年").replaceFirst("-","月").replace(" 00:00:00","日"));
            // Only the first load seeds the picker's start value; chooseAge overwrites it with the
            // field's current text later.
            if (initStartDateTime == null || "".equals(initStartDateTime)) {
                initStartDateTime = format.format(new Date(Long.parseLong(doctor.getDtrAge().toString()))).replaceFirst("-","年").replaceFirst("-","月").replace(" 00:00:00","日");
            }
        }
        if (doctor.getDtrSignature() != null) {
            signatureView.setText(doctor.getDtrSignature());
        }
        if (doctor.getDtrHospital() != null) {
            hospitalName.setText(doctor.getDtrHospital());
        }
        doctor.getDtrDepartment();

        if (doctor.getDtrPosition() != null) {
            positionView.setText(doctor.getDtrPosition());
        }
        // When the saved address is a city name found in citys, its id is saved as the "cityId"
        // preference; a name missing from the map saves nothing.
        if(doctor.getDtrAdress()!=null){
            hospital_address.setText(doctor.getDtrAdress());
            System.out.println("cityid："+citys.get(doctor.getDtrAdress()));
            if(citys.get(doctor.getDtrAdress())!=null){
                json();
                SystemHelper.saveString(getApplicationContext(),"cityId",citys.get(doctor.getDtrAdress())+"");
            }

        }
    }

    /**
     * The pool allows up to 10 simultaneous streams on the music stream; soundId is only valid
     * after the asynchronous load completes.
     */
    private void initSound() {
        sound = new SoundPool(10, AudioManager.STREAM_MUSIC, 5);
        soundId = sound.load(this, R.raw.button, 1);
    }

    /**
     * Plays the button sound once at full volume on both channels, priority 0, no loop, normal
     * rate.
     */
    private void startSound() {
        sound.play(soundId, 1, 1, 0, 0, 1);
    }

    /**
     * Params, message and bundle are created for every click but filled only on the update path.
     */
    @Override
    public void onClick(View v) {
        final RequestParams params = new RequestParams();
        final Message message = new Message();
        final Bundle b = new Bundle();
        switch (v.getId()) {
            case R.id.changeHead:
                // FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing
                // ChangeHeadActivity in the back stack instead of stacking another one.
                intent = new Intent(this, ChangeHeadActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Bundle bundle = new Bundle();
                String update_name = nameView.getText().toString();
                String update_username = usernameView.getText().toString();
                String update_email = emailView.getText().toString();
                String update_belongtoplace = hospital_address.getText().toString().trim();
                String update_age = ageView.getText().toString();
                String update_dtrIntro = dtrIntro.getText().toString();
                String update_signature = signatureView.getText().toString();
                String update_position = positionView.getText().toString();
                bundle.putString("update_name", update_name);
                bundle.putString("update_dtrIntro", update_dtrIntro);
                bundle.putString("update_signature", update_signature);
                bundle.putString("update_id", update_id);
                bundle.putString("update_username",update_username);
                bundle.putString("update_email", update_email);
                bundle.putString("update_belongtoplace",update_belongtoplace);
                bundle.putString("update_age",update_age);
                bundle.putString("update_hospital",hospitalName.getText().toString());
                bundle.putString("update_position", update_position);
                // The spinner position travels as text and is parsed back with Integer.parseInt
                // when the form is restored.
                bundle.putString("update_sp2",departmentSpinner.getSelectedItemPosition()+"");
                intent.putExtras(bundle);
                // Sets the "jumpwhere" preference to "jumpmy" before leaving for
                // ChangeHeadActivity.
                SystemHelper.saveString(DoctorInfoActivity.this,"jumpwhere","jumpmy");
                // Request code 8 matches the check at the top of onActivityResult, which restores
                // the fields when the result code is also 8.
                startActivityForResult(intent, 8);
                break;
            case R.id.update:
                // The cached id and password are sent unchanged; only the form fields below come
                // from the user.
                params.put("id", doctor.getId() + "");
                params.put("dtrPassword", doctor.getDtrPassword());
                params.put("dtrUsername", usernameView.getText().toString());
                // Checks run in order: name, name characters, email, department, hospital,
                // position; the first failure shows a toast, and the break leaves the switch, so
                // nothing is sent.
                if("null".equals(nameView.getText().toString().trim())){
                    Toast toast = Toast.makeText(getApplicationContext(), "姓名不能为null", Toast.LENGTH_SHORT);
                    toast.show();
                }else{
                    // A name that trims to empty is rejected; the null comparison is always false
                    // because trim() returns a string.
                    if((nameView.getText().toString().trim()==null||nameView.getText().toString().trim().equals(""))){
                        Toast toast = Toast.makeText(getApplicationContext(), "姓名必填", Toast.LENGTH_SHORT);
                        toast.show();
                    }else{
                        // The name is tested untrimmed, so a leading or trailing space fails
                        // validateChinese.
                        boolean nameIsOk=  validateChinese(nameView.getText().toString());
                        if(nameIsOk){
                            params.put("dtrName", nameView.getText().toString());
                            // Turns the displayed date back into dashes; for example "1990年05月03日"
                            // is sent as "1990-05-03-".
                            params.put("dtrAge",ageView.getText().toString().replace("年","-").replace("月","-").replace("日","-"));
                            // An empty email is accepted and sent as an empty string; only
                            // non-empty text must pass validateEmail.
                            if(emailView.getText().toString().equals("")||emailView.getText().toString()==null){
                                params.put("dtrEmail", emailView.getText().toString());
                            }else{
                                boolean emailIsOk=  validateEmail(emailView.getText().toString());
                                if(emailIsOk) {
                                    params.put("dtrEmail", emailView.getText().toString());
                                }else{
                                    Toast toast = Toast.makeText(getApplicationContext(), "邮箱格式错误", Toast.LENGTH_SHORT);
                                    toast.show();
                                    break;
                                }
                            }
                            // Rejects the "-请选择-" placeholder that myHandler puts at position 0.
                            if(departmentSpinner.getSelectedItem().equals("-请选择-")){
                                Toast toast = Toast.makeText(getApplicationContext(), "请选择科室", Toast.LENGTH_SHORT);
                                toast.show();
                                break;
                            }else{
                                System.out.println("选择了科室");
                                params.put("dtrDepartment", departmentSpinner.getSelectedItem());
                            }
                            params.put("dtrIntro", dtrIntro.getText().toString());
                            // The head path is always sent empty; mHandler's success path copies
                            // the cached head path back into the stored JSON.
                            params.put("dtrHeadProtiait", "");
                            params.put("dtrAdress", hospital_address.getText().toString().trim());
                            // The hospital must be non-empty after trimming, but the untrimmed
                            // text is sent.
                            if(hospitalName.getText().toString().trim()!=null&&!"".equals(hospitalName.getText().toString().trim())){
                                params.put("dtrHospital",hospitalName.getText().toString());
                                // validatePost accepts an empty string, so the position field may
                                // be left blank.
                                boolean positionIsOk=  validatePost(positionView.getText().toString());
                                    if(positionIsOk){
                                        params.put("dtrPosition", positionView.getText().toString());
                                        params.put("dtrSignature", signatureView.getText().toString());
                                        // The isRegister parameter comes from the intent extra,
                                        // while the next-screen choice below uses the preference
                                        // read in initView.
                                        params.put("isRegister", intent.getStringExtra("isRegister"));
                                        b.putString("msg", "信息更新中...");
                                        b.putString("ip", commonFields.getURL("URL_UPDATE_DOCTORINFO"));
                                        // mHandler expects the request params in obj and the
                                        // dialog text and target URL in the bundle under "msg" and
                                        // "ip".
                                        message.obj = params;
                                        message.setData(b);
                                        // The "isRegister" preference is cleared as soon as the
                                        // registration path is chosen, so a later update goes to
                                        // DoctorDetialActivity.
                                        if("true".equals(isRegister)){
                                            intent.setClass(this, RecommendAttentionActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            SystemHelper.saveString(context,"isRegister","");
                                        }else{
                                            intent.setClass(this, DoctorDetialActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        }
                                        // The intent's target class is set before the request,
                                        // because mHandler starts this intent on success.
                                        mHandler.sendMessage(message);
                                    }else{
                                        Toast toast = Toast.makeText(getApplicationContext(), "职位输入有误", Toast.LENGTH_SHORT);
                                        toast.show();
                                        break;
                                    }

                            }else{
                                Toast toast = Toast.makeText(getApplicationContext(), "医院为必填", Toast.LENGTH_SHORT);
                                toast.show();
                                break;
                            }
                        }else{
                            Toast toast = Toast.makeText(getApplicationContext(), "姓名必须是中文或英文", Toast.LENGTH_SHORT);
                            toast.show();
                            break;
                        }
                    }
                }
                break;
            default:

        }
    }
    /**
     * 每次启动某个activity回调，将返回的值赋值给文本信息
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode 请求码 为了区分不同的界面跳转， 可以取其他的数字
        // resultCode 返回码 结果码 用来判定具体跳转到哪个activity
        // data：目的页面携带的数据
        super.onActivityResult(requestCode, resultCode, data);

        // 处理二次回调
        if (requestCode == 8 && resultCode == 8) {
            // Only code 8 for both request and result restores these fields; other returns fall
            // through to the switch below.
            String _dtrIntro = data.getStringExtra("update_dtrIntro");
            String _signature = data.getStringExtra("update_signature");
            String _name = data.getStringExtra("update_name");
            String _username = data.getStringExtra("update_username");
            String _email = data.getStringExtra("update_email");
            String _belongtoplace = data.getStringExtra("update_belongtoplace");
            String _age = data.getStringExtra("update_age");
            String _sp = data.getStringExtra("update_sp");
            String _sp2 = data.getStringExtra("update_sp2");
            String _position=data.getStringExtra("update_position");

            dtrIntro.setText(_dtrIntro);
            nameView.setText(_name);
            usernameView.setText(_username);
            emailView.setText(_email);
            hospital_address.setText(_belongtoplace);
            ageView.setText(_age);
            signatureView.setText(_signature);
            positionView.setText(_position);
        }

        // Both pickers were started with request code 0 and answer RESULT_OK, so the "tag" extra
        // decides which field takes the "FromB" value.
        switch (resultCode) {
            case Activity.RESULT_OK:
                System.out.println("回调");
                Bundle b = data.getExtras();
                String tag = b.getString("tag");

                if (tag.equals("HospitalActivity")) {
                    String str = b.getString("FromB");
                    TextView view = (TextView) findViewById(R.id.hospital);
                    view.setText(str);
                }else if(tag.equals("AddressActivity")){
                    String cityNameString=b.getString("FromB");
                    hospital_address.setText(cityNameString);
                }
                break;
            default:
        }

    }

    /**
     * Maps city names to city ids as loaded by json(); json() can run more than once, and
     * re-inserting the same keys only overwrites them.
     */
    private  Map<String, Object> citys = new HashMap<String, Object>();
    /**
     * 邮箱验证
     * @param email
     * @return
     */
    public  boolean validateEmail(String email) {
        String regex = "^([a-z0-9A-Z]+[-|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }
    /**
     * @param chinese  姓名
     *
     * @return
     */
    public static boolean validateChinese(String chinese) {

        // Accepts a name made wholly of characters from U+4E00 to U+9FA5 or wholly of ASCII
        // letters; "Li" and "李明" pass, while "李Li", "Li Ming" and "" fail.
        String regex = "^([\u4e00-\u9fa5]+|[a-zA-Z]+)$";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(chinese);
        return matcher.matches();
    }

    public static boolean validatePost(String chinese) {
        System.out.println("职位"+chinese);
        // Accepts any run of characters from the class, including the empty string, because of the
        // trailing *.
        String regex = "[a-zA-z0-9\u4e00-\u9fa5]*";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(chinese);
        return matcher.matches();
    }


    /**
     * 生日选择
     *
     * @param view
     */
    public void chooseAge(View view) {
        // The current text becomes the picker's start value, so the dialog opens on the date
        // already shown.
        initStartDateTime = ageView.getText().toString().trim();
        DateTime dateTimePicKDialog = new DateTime(this,
                initStartDateTime);
        dateTimePicKDialog.dateTimePicKDialog(ageView);
    }


    /**
     * Filled by the department request and turned into spinner items by myHandler.
     */
    private List<String> departmentList=new ArrayList<>();

    /**
     * Sends the update: the bundle gives the progress text and URL, obj gives the params, and the
     * progress dialog is handed to HttpResponseHandler.
     */
    private Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {
            // The dialog is indeterminate and cancelable by the user.
            proDialog = ProgressDialog.show(DoctorInfoActivity.this, "", msg
                    .getData().get("msg").toString(), true, true);

            AsyncHttpClient client = new AsyncHttpClient();
            client.post((String) msg.getData().get("ip"), (RequestParams) msg.obj,
                    new HttpResponseHandler(DoctorInfoActivity.this, proDialog) {

                        @Override
                        public void success(JSONObject jsonObject) {
                            try {
                                // The reply's "doctor" string is parsed, because the request sent
                                // an empty head path and the cached one must be copied back in
                                // before saving.
                                String memoryMap = jsonObject.getString("doctor");
                                JSONObject json = new JSONObject(memoryMap);
                                json.get("dtrHeadProtiait");

                                // 更新头像的code
                                json.putOpt("dtrHeadProtiait", ((EbDoctorInfo) SystemHelper.getObject(getApplicationContext(), "currentDoctor", new EbDoctorInfo()))
                                        .getDtrHeadProtiait());
                                // The returned doctor id is also saved under the "doc" key.
                                SystemHelper.saveString(getApplicationContext(), "doc", json.getString("id"));
                                System.out.println("id"+json.getString("id"));
                                memoryMap = json.toString();
                                System.out.println("头像"+memoryMap);
                                // Replaces the cached "currentDoctor" read by initJM, initView and
                                // this method, so later screens see the updated profile.
                                SystemHelper.saveString(DoctorInfoActivity.this, "currentDoctor", memoryMap);
                                intent.putExtra("result", jsonObject.getString("data"));
                                intent.putExtra("doctorId", jsonObject.getJSONObject("doctor").getString("id"));
                                // Starts whichever screen onClick chose, with the server "data"
                                // and the doctor id as extras, then closes this screen.
                                startActivity(intent);
                                finish();
                                // Sets the chat nickname to the submitted name; both callback
                                // branches run empty Runnables, so the outcome has no visible
                                // effect.
                                UserInfo myUserInfo = JMessageClient.getMyInfo();
                                myUserInfo.setNickname(nameView.getText().toString());
                                JMessageClient.updateMyInfo(UserInfo.Field.nickname, myUserInfo, new BasicCallback() {
                                    @Override
                                    public void gotResult(int status, String desc) {
                                        if (status == 0) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {

                                                }
                                            });

                                        } else {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {

                                                }
                                            });
                                        }
                                    }
                                });
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }

                        // Failed updates have no handling here; the screen stays open with the
                        // form as entered.
                        @Override
                        public void error(JSONObject jsonObject) {
                        }

                    });
        }
    };

    /**
     * 读取json解析json
     */
    private void json(){
        try {
            // The city list is a raw resource read as GB2312 text shaped
            // {province:[{city:[{cityName, cityId}]}]}, and every city across all provinces goes
            // into citys.
            InputStream is = getResources().openRawResource(R.drawable.json);
            //inputStream转String
            int size = is.available();
            // Read the entire asset into a local byte buffer.
            byte[] buffer = new byte[size];
            is.read(buffer);
            //得到json字符串
            String json = new String(buffer, "GB2312");
            JSONObject jsonObject = new JSONObject(json);
            JSONArray array = new JSONArray(jsonObject.getString("province"));
            for(int i=0;i<array.length();i++){
                JSONArray cityArray=new JSONArray(array.getJSONObject(i).getString("city"));
                for(int j=0;j<cityArray.length();j++){
                    citys.put(cityArray.getJSONObject(j).getString("cityName"),cityArray.getJSONObject(j).getString("cityId"));
                }
            }
            // Any exception is swallowed, so citys keeps whatever entries were read before the
            // failure and the stream is not closed on that path.
            is.close();
        } catch (Exception e) {
        }
    }

    /**
     * True while the location client is stopped, so each call to clickDingwei toggles between
     * start and stop.
     */
    private boolean one = true;
    /**
     * 点击定位
     * @param view
     */
    public void clickDingwei(View view){
        System.out.println("点击定位");
        if(one){
            mLocationClient.start();
            one = false;
        }else{
            mLocationClient.stop();
            one=true;
        }
    }

    private LocationClient mLocationClient = null;
    private BDLocationListener myListener = new MyLocationListener();
    /**
     * Stopping the client here ends the repeated location requests set up in setLocationOption.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        //销毁定位
        mLocationClient.stop();
    }

    private void setLocationOption(){
        LocationClientOption option = new LocationClientOption();
        // GPS and address lookup are turned on because the listener needs province and city names.
        option.setOpenGps(true);
        //可选，默认false,设置是否使用gps
        option.setIsNeedAddress(true);
        //可选，设置是否需要地址信息，默认不需要
        option.setCoorType("bd09ll");
        //可选，默认gcj02，设置返回的定位结果坐标系
        int span=5000;
        // A scan span of 5000 ms makes the client deliver a fix every five seconds until it is
        // stopped.
        option.setScanSpan(span);
        //可选，默认0，即仅定位一次，设置发起定位请求的间隔需要大于等于1000ms才是有效的
        mLocationClient.setLocOption(option);
    }

    /**
     * 实现实时位置回调
     */
    public class MyLocationListener implements BDLocationListener{
        /**
         * Only network-based fixes fill in the city and province; for any other fix both stay
         * empty, nothing is saved and updates keep coming.
         */
        @Override
        public void onReceiveLocation(BDLocation location) {
            if (location != null){
                StringBuffer sb = new StringBuffer(256);
                String province = "";
                if (location.getLocType() == BDLocation.TypeNetWorkLocation){
                    sb.append(location.getCity());
                    // Removes "市" from the province name so it can be compared with the plain
                    // names below.
                    province = location.getProvince().replace("市","");
                    // The province is shown first; in the last branch it is replaced by the city
                    // name.
                    hospital_address.setText(province); // 直辖市即城市，其他省份下面换成城市
                }

                System.out.println("定位"+sb.toString());
                // These listed province names get a fixed cityId, are not looked up in citys, and
                // the address field keeps the province name.
                if(province.equals("北京")){
                     SystemHelper.saveString(getApplicationContext(),"cityId","2");
                    // Calls this activity's onDestroy, which stops mLocationClient, so once a
                    // cityId is saved no further fixes arrive.
                    onDestroy();
                }else if("重庆".equals(province)){
                    SystemHelper.saveString(getApplicationContext(),"cityId","8");
                    onDestroy();
                }else if("天津".equals(province)){
                    SystemHelper.saveString(getApplicationContext(),"cityId","6");
                    onDestroy();
                }else if("澳门".equals(province)){
                    SystemHelper.saveString(getApplicationContext(),"cityId","394");
                    onDestroy();
                }else if("台湾".equals(province)){
                    SystemHelper.saveString(getApplicationContext(),"cityId","396");
                    onDestroy();
                }else if("香港".equals(province)){
                    SystemHelper.saveString(getApplicationContext(),"cityId","392");
                    onDestroy();
                }else if("上海".equals(province)){
                    SystemHelper.saveString(getApplicationContext(),"cityId","4");
                    onDestroy();
                }else{
                    // Other provinces use the city name without "市" as the citys key; for a name
                    // missing from the map the concatenation saves the string "null" as cityId.
                    if(sb.toString()!=null&&!"".equals(sb.toString())) {
                    hospital_address.setText(sb.toString().replace("市", ""));
                        System.out.println("-----=====------------"+citys.get(hospital_address.getText().toString().trim()));
                    SystemHelper.saveString(getApplicationContext(), "cityId", citys.get(hospital_address.getText().toString().trim())+"");
                        onDestroy();
                    }
            }

            }
        }
        /**
         * Kept as an empty callback, so points of interest are ignored.
         */
        public void onReceivePoi(BDLocation poiLocation) {}
    }
}
