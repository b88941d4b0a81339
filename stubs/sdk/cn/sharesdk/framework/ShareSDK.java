// Stand-in for ShareSDK's cn.sharesdk.framework.ShareSDK: a plain share service; initSDK only
// keeps the application context the share sheets are opened from.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

	private static Context appContext;

	public static synchronized void initSDK(Context context) {
		Context app = context.getApplicationContext();
		appContext = app != null ? app : context;
	}
}
