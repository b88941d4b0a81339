// Stand-in for the Baidu location SDK's com.baidu.location.LocationClient: a plain stand-in of the
// device's location service. start() reports a fix to the registered listeners on the main thread,
// then again every scan span (when the option sets one of 1000 ms or more) until stop().
// The fix comes from settings a run or test gives as Java system properties:
//   baidu.location.province, baidu.location.city, baidu.location.addr
// With any of them set the fix is a network fix (BDLocation.TypeNetWorkLocation, 161) carrying them
// (an unset one reads as ""); with none set it is a failure (BDLocation.TypeServerError, 167)
// carrying no place. The properties are read at each fix.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	static final String PROVINCE = "baidu.location.province";
	static final String CITY = "baidu.location.city";
	static final String ADDR = "baidu.location.addr";

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	private final Runnable fix = new Runnable() {
		@Override
		public void run() {
			if (!started) {
				return;
			}
			BDLocation location = locate();
			for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
				listener.onReceiveLocation(location);
			}
			if (started && option.scanSpan >= 1000) {
				handler.postDelayed(this, option.scanSpan);
			} else {
				started = false;
			}
		}
	};

	public LocationClient(Context context) {
		this.context = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option != null ? option : new LocationClientOption();
	}

	public void start() {
		if (started) {
			return;
		}
		started = true;
		handler.post(fix);
	}

	public void stop() {
		started = false;
		handler.removeCallbacks(fix);
	}

	/**
	 * The option's GPS, address and coordinate-type settings are never read, so a network fix
	 * carries province, city and address even without setIsNeedAddress(true), which the real
	 * client needs before it fills them.
	 */
	private static BDLocation locate() {
		String province = System.getProperty(PROVINCE);
		String city = System.getProperty(CITY);
		String addr = System.getProperty(ADDR);
		if (province == null && city == null && addr == null) {
			return new BDLocation(BDLocation.TypeServerError, null, null, null);
		}
		return new BDLocation(BDLocation.TypeNetWorkLocation, province == null ? "" : province,
				city == null ? "" : city, addr == null ? "" : addr);
	}
}
