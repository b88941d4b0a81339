/*
 * Gathers Context-bound helpers for building server URLs, reading properties, resolving resource
 * ids, formatting dates, posting form data and sizing windows. Each URL builder loads
 * systemConstant.properties into the GetDataFromPro singleton. It then joins a scheme prefix, a
 * host, a path part and an optional command suffix. getInstance returns a new object on each call.
 */
package com.ixnonex.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.DatePicker;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import java.io.IOException;
import java.util.Properties;

import org.json.JSONObject;

/**
 * 系统的通用属性
 * 
 *
 */
public class CommonFields {
	 /**
	  * Sent as msg.what to the caller's Handler after a successful save.
	  */
	 public static final int SAVE_SUCCESS=1;
	 public static final int SAVE_ERROR = 0;
	private String androidUrl;
	GetDataFromPro getDataFromPro;  //配置文件对象
	SharedPreferences share;       //android持久化数据
	Context context;          //所属activity的上下文,
	public String getAndroidUrl() {
		return androidUrl;
	}
	

	/**
	 * 获取对象
	 * @return
	 */
	 public static CommonFields getInstance(Context context){
		return new CommonFields(context);
		 
	 }
	 
	 public CommonFields(Context context){
		this.context=context;
		init();
	 }
	 
	 public void init(){
		 try {
			 getDataFromPro=GetDataFromPro.getInstance();
		} catch (IOException e) {
			e.printStackTrace();
		}
		 
	 }
	 
	
	
	private Properties properties;
	
	
	
	/**
	 * 获取URL
	 * @param handleName 对应配置文件的命令名
	 * @return URL
	 */
	public String getURL(String handleName){
		StringBuilder url = new StringBuilder("");		
		// The SHARED_IP preferences file supplies the saved server address under the key URL_IP.
		share=context.getSharedPreferences("SHARED_IP",context.MODE_PRIVATE);  
		GetDataFromPro url_data=null;
		try {
			url_data=GetDataFromPro.getInstance();
			url_data.initPro("systemConstant.properties");
		} catch (IOException e) {
			e.printStackTrace();
		}	
		
		
		url.append(url_data.getData("URL_IP"));   //URL的共有开始部分，如http://
		// The default is a single space, so a missing entry trims to empty just like a stored
		// empty string. Both fall back to DEFAULT_IP and DEFAULT_PORT joined by a colon: host
		// value h and port 8080 give h:8080. A stored address is used unchanged, so it must carry
		// its own port.
		String ip=share.getString("URL_IP", " ");
		if("".equals(ip.trim())){
				ip=url_data.getData("DEFAULT_IP");
				ip=ip+":"+url_data.getData("DEFAULT_PORT");
		}
		url.append(ip);
		url.append(url_data.getData("URL_DATABASE"));  //URL的共有中间部分，一般是获取action
		// A null handleName returns only the base. Otherwise the name is a properties key, and it
		// must exist there for getData to succeed.
		if (handleName != null) {
			url.append(url_data.getData(handleName));  //URL的不同进而结束部分，一般是方法
		}
		Log.d("URL", url.toString());
		return url.toString();
	}
	/**
	 * Same steps as getURL, except the path part comes from URL_DATA instead of URL_DATABASE.
	 */
	public String getURLDataBase(String handleName){
		StringBuilder url = new StringBuilder("");		
		share=context.getSharedPreferences("SHARED_IP",context.MODE_PRIVATE);  
		GetDataFromPro url_data=null;
		try {
			url_data=GetDataFromPro.getInstance();
			url_data.initPro("systemConstant.properties");
		} catch (IOException e) {
			e.printStackTrace();
		}	
		
		
		url.append(url_data.getData("URL_IP"));   //URL的共有开始部分，如http://
		String ip=share.getString("URL_IP", " ");
		if("".equals(ip.trim())){
				ip=url_data.getData("DEFAULT_IP");
				ip=ip+":"+url_data.getData("DEFAULT_PORT");
		}
		url.append(ip);
		url.append(url_data.getData("URL_DATA"));  //URL的共有中间部分，一般是获取action
		if (handleName != null) {
			url.append(url_data.getData(handleName));  //URL的不同进而结束部分，一般是方法
		}
		Log.d("URL", url.toString());
		return url.toString();
	}
	/**
	 * 获取URL
	 * @param handleName 对应配置文件的命令名
	 * @return URL
	 */
	public String getFinalURL(String handleName){
		StringBuilder url = new StringBuilder("");		
		share=context.getSharedPreferences("SHARED_IP",context.MODE_PRIVATE);  
		GetDataFromPro url_data=null;
		try {
			url_data=GetDataFromPro.getInstance();
			url_data.initPro("systemConstant.properties");
		} catch (IOException e) {
			e.printStackTrace();
		}	
		
		
		url.append(url_data.getData("URL_IP"));   //URL的共有开始部分，如http://
		String ip=share.getString("URL_IP", " ");
		if("".equals(ip.trim())){
				// Unlike getURL, the fallback host comes from the IP key instead of DEFAULT_IP.
				// The port key and path part are the same.
				ip=url_data.getData("IP");
				ip=ip+":"+url_data.getData("DEFAULT_PORT");
		}
		url.append(ip);
		url.append(url_data.getData("URL_DATABASE"));  //URL的共有中间部分，一般是获取action
		if (handleName != null) {
			url.append(url_data.getData(handleName));  //URL的不同进而结束部分，一般是方法
		}
		Log.d("URL", url.toString());
		return url.toString();
	}
	/**
	 * 初始化properties文件
	 * @param propertiesName 文件名
	 * @throws Exception
	 */
	public void initProperties(String propertiesName) throws Exception{
			// Each call replaces the Properties object and reloads the file, resolved relative to
			// this class's package by Class.getResourceAsStream.
			properties = new Properties();
			properties.load(CommonFields.class.getResourceAsStream(propertiesName));
		}
	
	/**
	 * 获取properties文件的值
	 * @param keyName 键名
	 * @return 对应值
	 */
	public String getProperties(String keyName){
		try {
			initProperties("systemConstant.properties");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return properties.getProperty(keyName);
	}
	
	/**
	 * 根据资源名和类型获取id
	 * @param resourceName  资源名
	 * @param resourceClass 类型名
	 * @return 对应id
	 */
	public int getIdByName(String resourceName,String resourceClass){ 
		Resources resources = context.getResources();
		// getIdentifier returns 0 when no resource with that name and type exists in this package.
		return resources.getIdentifier(resourceName, resourceClass, context.getPackageName());
	}
	
	
	
	/**
	 * 获取时间面板
	 *@param datePicker 时间选择控件
	 * @return 获取格式为yyyy-mm-dd 的字符串
	 */
	public String getDate(DatePicker datePicker){
		StringBuilder date = new StringBuilder("");
		// DatePicker months count from 0, hence the +1. For month index 2 and day 5 the padding
		// gives 03 and 05, while the year is appended unpadded.
		String month = datePicker.getMonth()+1+"";
		String day = datePicker.getDayOfMonth()+"";
		if (month.length() == 1) {
			month = "0"+month;
		}
		if (day.length() == 1) {
			day = "0"+day;
		}
		date.append(datePicker.getYear());
		date.append("-");
		date.append(month);
		date.append("-");
		date.append(day);
		return date.toString();
	}
	/**
	 * 保存数据
	 * @param url  后台地址
	 * @param params
	 * @param handler  ui更新句柄
	 */
	public void saveData(String url, RequestParams params, final Handler handler){
		// The dialog is indeterminate and cancelable and is handed to the response handler.
		final ProgressDialog proDialog = ProgressDialog.show(this.context, "", "保存...", true,true);
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(url, params,new com.ixnonex.android.handler.HttpResponseHandler(context,proDialog) {		
			
			@Override
			public void success(JSONObject jsonObject) {
				// Shows a toast, then notifies the caller with SAVE_SUCCESS. Because the error
				// override is empty, the caller's handler gets no message here on failure.
				HttpUtil.showToast("保存成功", CommonFields.this.context);
                Message msg=new Message();
                msg.what=CommonFields.SAVE_SUCCESS;
                handler.sendMessage(msg);
			}
			
			@Override
			public void error(JSONObject jsonObject) {
				
			}
		});
	}
	
	   /**
     * 设置全屏
     */
    public void setFullScreen(){
    	//全屏设置
		((Activity) context).requestWindowFeature(Window.FEATURE_NO_TITLE);   
		((Activity) context).getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
		                          WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// The context must be an Activity, or the casts throw, and requestWindowFeature above
		// takes effect only before the content view is set. The fullscreen flag is then set again
		// on the attributes before they are written back.
		WindowManager.LayoutParams param = ((Activity) context).getWindow().getAttributes();  
		param.flags = param.flags | WindowManager.LayoutParams.FLAG_FULLSCREEN;    	
		((Activity) context).getWindow().setAttributes(param);   
		((Activity) context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);    
    }
    
    
    /**
     * 设置dialog的大小
     * @param dialog  
     * @param width   宽度
     * @param height  高度
     */
    public void setDialogSize(AlertDialog dialog,Integer width,Integer height){
        // width and height are unboxed, so null throws. Values are pixels or the LayoutParams
        // MATCH_PARENT and WRAP_CONTENT constants.
        WindowManager.LayoutParams params =dialog.getWindow().getAttributes();
		params.width=width;
		params.height=height;
	    dialog.getWindow().setAttributes(params);
    }
}
