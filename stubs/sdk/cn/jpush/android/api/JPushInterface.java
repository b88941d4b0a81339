// Stand-in for the JPush client SDK (cn.jpush.android.api.JPushInterface): only the page
// lifecycle hooks the app calls. Pushes themselves reach libr.voice.MyReceiver as ordinary
// broadcasts carrying the cn.jpush.android.* actions and extras, so nothing else is needed here.
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

public class JPushInterface {

	private static final String TAG = "JPushInterface";

	/** The page that is in the foreground, as the push statistics would count it; null when none. */
	private static String resumedPage;

	/**
	 * Only notes the class name and logs it, whereas the JPush SDK's onResume feeds its usage
	 * statistics.
	 */
	public static synchronized void onResume(Context context) {
		resumedPage = context.getClass().getName();
		Log.d(TAG, "onResume " + resumedPage);
	}

	public static synchronized void onPause(Context context) {
		String page = context.getClass().getName();
		if (page.equals(resumedPage)) {
			resumedPage = null;
		}
		Log.d(TAG, "onPause " + page);
	}
}
