// Stand-in for Mob's SMS SDK cn.smssdk.SMSSDK: a plain SMS verification-code service.
// getVerificationCode(country, phone) makes a random 4-digit code for that phone and writes it to
// the log (android.util.Log, tag "SMSSDK", e.g. "verification code for +86 13812345678: 0427"), as
// the text message would bring it. submitVerificationCode(country, phone, code) succeeds only for
// the last code made for that phone (each code is good once). Events reach every registered
// EventHandler on a new worker thread, started after the calling thread's current task when that
// thread has a Looper (so a handler registered right after the call, in the same click, hears it).
package cn.smssdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class SMSSDK {

	public static final int EVENT_GET_VERIFICATION_CODE = 2;
	public static final int EVENT_SUBMIT_VERIFICATION_CODE = 3;
	public static final int RESULT_COMPLETE = -1;
	public static final int RESULT_ERROR = 0;

	private static final String TAG = "SMSSDK";
	private static final Random random = new Random();
	private static final List<EventHandler> handlers = new ArrayList<EventHandler>();
	/** country + " " + phone -> the code last sent to that phone. */
	private static final Map<String, String> codes = new HashMap<String, String>();
	private static Context appContext;
	private static String appKey;
	private static String appSecret;

	public static synchronized void initSDK(Context context, String key, String secret) {
		Context app = context.getApplicationContext();
		appContext = app != null ? app : context;
		// Key and secret are only kept and never checked, so any pair works here; the real SMSSDK
		// identifies the app to Mob's service with them.
		appKey = key;
		appSecret = secret;
	}

	public static synchronized void registerEventHandler(EventHandler handler) {
		if (handler != null && !handlers.contains(handler)) {
			handlers.add(handler);
		}
	}

	public static synchronized void unregisterEventHandler(EventHandler handler) {
		handlers.remove(handler);
	}

	public static synchronized void unregisterAllEventHandler() {
		handlers.clear();
	}

	public static void getVerificationCode(String country, String phone) {
		if (phone == null || phone.trim().length() == 0) {
			dispatch(EVENT_GET_VERIFICATION_CODE, RESULT_ERROR, new IllegalArgumentException("no phone number"));
			return;
		}
		String code = String.format("%04d", random.nextInt(10000));
		synchronized (SMSSDK.class) {
			codes.put(country + " " + phone, code);
		}
		Log.i(TAG, "verification code for +" + country + " " + phone + ": " + code);
		dispatch(EVENT_GET_VERIFICATION_CODE, RESULT_COMPLETE, Boolean.FALSE);
	}

	public static void submitVerificationCode(String country, String phone, String code) {
		String key = country + " " + phone;
		boolean ok;
		synchronized (SMSSDK.class) {
			ok = code != null && code.trim().length() > 0 && code.trim().equals(codes.get(key));
			if (ok) {
				codes.remove(key);
			}
		}
		if (ok) {
			HashMap<String, Object> data = new HashMap<String, Object>();
			data.put("country", country);
			data.put("phone", phone);
			dispatch(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_COMPLETE, data);
		} else {
			dispatch(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_ERROR,
					new Throwable("wrong verification code " + code + " for +" + country + " " + phone));
		}
	}

	private static void dispatch(final int event, final int result, final Object data) {
		final Runnable deliver = new Runnable() {
			@Override
			public void run() {
				List<EventHandler> targets;
				synchronized (SMSSDK.class) {
					targets = new ArrayList<EventHandler>(handlers);
				}
				for (EventHandler handler : targets) {
					handler.afterEvent(event, result, data);
				}
			}
		};
		Runnable startWorker = new Runnable() {
			@Override
			public void run() {
				new Thread(deliver, "SMSSDK-event").start();
			}
		};
		Looper looper = Looper.myLooper();
		if (looper != null) {
			new Handler(looper).post(startWorker);
		} else {
			startWorker.run();
		}
	}
}
