// Stand-in for the Baidu location SDK's com.baidu.location.BDLocationListener: receives the fixes
// a LocationClient reports (on the main thread).
package com.baidu.location;

public interface BDLocationListener {

	void onReceiveLocation(BDLocation location);
}
