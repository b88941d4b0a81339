// Stand-in for the Baidu location SDK's com.baidu.location.LocationClientOption: the request
// settings a LocationClient works by; the scan span is the interval of repeated fixes.
package com.baidu.location;

public class LocationClientOption {

	boolean openGps;
	boolean needAddress;
	String coorType = "gcj02";
	/** Milliseconds between fixes; below 1000 means a single fix per start(). */
	int scanSpan;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setIsNeedAddress(boolean needAddress) {
		this.needAddress = needAddress;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}
}
