/*
 * A broadcast receiver that branches on the action of each JPush intent. Registration, rich-push
 * callback and connection changes are only logged. A custom message becomes a chat entity passed
 * to the activity held in the static mainActivity. A received notification can copy counts from
 * its extras JSON into static fields, and an opened notification starts the article screen or,
 * failing that, MainActivity after saving the doctor. Other classes share state with it through
 * these static fields, so mainActivity must be set before a custom message can reach a screen.
 */
package com.ixnonex.android.libr.voice;

import android.app.Activity;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.TextView;

import com.ixnonex.android.R;
import com.ixnonex.android.function.ArticleDetialActivity;
import com.ixnonex.android.util.SystemHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义接收器
 */
public class MyReceiver extends BroadcastReceiver {
	private static final String TAG = "JPush";
	/**
	 * Set by the chat screen (MainActivity) while it is shown, and by some other screens. A custom
	 * message reaches it only when it holds a MainActivity.
	 */
	public static Activity mainActivity;
	@Override
	public void onReceive(Context context, Intent intent) {
	    SharedPreferences messagenumber = context.getSharedPreferences("SP", Context.MODE_PRIVATE);

	    SharedPreferences.Editor editorsp = messagenumber.edit();
		Bundle bundle = intent.getExtras();
		// The constant string is compared against the action, so a null action matches no branch
		// and reaches the final else.
		if ("cn.jpush.android.intent.REGISTRATION".equals(intent.getAction())) {
			String regId = bundle.getString("cn.jpush.android.REGISTRATION_ID");
			Log.d(TAG, "[MyReceiver] 接收Registration Id : " + regId);
			
		} else if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(intent.getAction())) {
			Log.d(TAG, "[MyReceiver] 接收到推送下来的自定义消息: " + bundle.getString("cn.jpush.android.MESSAGE"));
			processCustomMessage(context, bundle);
			
		} else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(intent.getAction())) {
			String notification = bundle.getString("cn.jpush.android.EXTRA");
			try {
				JSONObject payload = new JSONObject(notification);
				if(!MainActivity.isForeground){
					bundle.getInt("cn.jpush.android.NOTIFICATION_ID");
				}
				// If "number" is missing, getString throws before any field is set. If
				// commentNumber is present but praiseNumber is missing, only commentNumber is
				// updated before the catch.
				if(payload.getString("number").equals("11")){
					commentNumber = payload.getString("commentNumber");
					praiseNumber = payload.getString("praiseNumber");
					systemNumber = payload.getString("systemNumber");
				}
				if(payload.getString("number").equals("22")){
					System.out.println("我是关注那边的");
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		} else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) {
			String notification = bundle.getString("cn.jpush.android.EXTRA");
			JSONObject payload = null;
			// Starting an activity from a receiver's context needs FLAG_ACTIVITY_NEW_TASK, because
			// there is no calling activity task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				 payload = new JSONObject(notification);
                    // getString throws when "article" is absent, so that case goes to the catch
                    // block rather than failing this check.
                    if(payload.getString("article")!=null){
                        // The incoming intent is reused, so its JPush extras travel to the started
                        // activity along with articleId.
                        intent.setClass(context,ArticleDetialActivity.class);
                        intent.putExtra("articleId",payload.getString("article"));
                        context.startActivity(intent);
                    }
			} catch (JSONException e) {
                 // no article in the extras: open the doctor instead (extras that are no JSON open
                 // nothing)
                 if (payload != null) {
                     try {
                         // This is the same key that SecondTopMessage writes its doctor JSON to,
                         // so MainActivity sees the doctor from the notification.
                         SystemHelper.saveString(context,"currentDoctorto",payload.getString("doctor"));
                         intent.setClass(context,MainActivity.class);
                         context.startActivity(intent);
                     } catch (JSONException e1) {
                         e1.printStackTrace();
                     }
                 }
				// The stack trace is printed whether or not the doctor fallback ran.
				e.printStackTrace();
			}
			
		} else if ("cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK".equals(intent.getAction())) {
			Log.d(TAG, "[MyReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString("cn.jpush.android.EXTRA"));
			
		} else if("cn.jpush.android.intent.CONNECTION".equals(intent.getAction())) {
			// A missing extra is reported as disconnected.
			boolean connected = intent.getBooleanExtra("cn.jpush.android.CONNECTION_CHANGE", false);
			Log.w(TAG, "[MyReceiver]" + intent.getAction() +" connected state change to "+connected);
		} else {
			Log.d(TAG, "[MyReceiver] Unhandled intent - " + intent.getAction());
		}
	}

	// 打印所有的 intent extra 数据
	private static String printBundle(Bundle bundle) {
		// Each value is read with the type its key is stored under: the notification id as an int,
		// the connection flag as a boolean and every other key as a string.
		StringBuilder sb = new StringBuilder();
		for (String key : bundle.keySet()) {
			if (key.equals("cn.jpush.android.NOTIFICATION_ID")) {
				sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
			}else if(key.equals("cn.jpush.android.CONNECTION_CHANGE")){
				sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
			}
			else {
				sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
			}
		}
		return sb.toString();
	}
	public static int I = 0;
	/**
	 * These stay null until a notification whose "number" is "11" arrives, and they are static so
	 * other classes can read them.
	 */
	public static String commentNumber;
	public static String praiseNumber;
	public static String systemNumber;
	NotificationCompat.Builder mBuilder;
	private TextView news_number;

	// send msg to MainActivity
	private void processCustomMessage(Context context, Bundle bundle) {
		// The entity is sent whether or not MainActivity is in the foreground, if one is open.
		ChatMsgEntity entity = new ChatMsgEntity();
		// Both branches fill the entity the same way; a JSON failure leaves name and doctor unset,
		// but the text is still set and the entity is still sent.
		String notification = bundle.getString("cn.jpush.android.EXTRA");
		// This branch casts without checking, so it relies on mainActivity holding a MainActivity
		// whenever isForeground is true.
		if (MainActivity.isForeground) {
			try {
				JSONObject payload = new JSONObject(notification);
				entity.setName(payload.getString("from"));
				entity.setDoctor(payload.getString("doctor"));
				entity.setIsJpush(1);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			entity.setMsgType(true);
			entity.setText(bundle.getString("cn.jpush.android.MESSAGE"));
			((MainActivity)mainActivity).send(entity);
		}else{
			try {
				JSONObject payload = new JSONObject(notification);
				entity.setName(payload.getString("from"));
				entity.setDoctor(payload.getString("doctor"));
				entity.setIsJpush(1);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			entity.setMsgType(true);
			entity.setText(bundle.getString("cn.jpush.android.MESSAGE"));
			// instanceof is false for null too, so nothing is sent when no MainActivity is held.
			if (mainActivity instanceof MainActivity) ((MainActivity)mainActivity).send(entity);
		}
	}
	private void initNotify(){
		// mainActivity must be non-null here as the builder's context. The builder gets fixed
		// text, default vibration and a non-ongoing flag, but no notification is built from it in
		// this method.
		mBuilder = new NotificationCompat.Builder(mainActivity);
		mBuilder.setContentTitle("测试标题")
			.setContentText("测试内容")
			.setTicker("测试通知来啦")
			.setWhen(System.currentTimeMillis())
			.setPriority(Notification.PRIORITY_DEFAULT)
			.setOngoing(false).setDefaults(Notification.DEFAULT_VIBRATE)
			.setSmallIcon(R.drawable.ic_launcher);
	}
	
}
