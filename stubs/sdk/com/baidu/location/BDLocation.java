// Stand-in for the Baidu location SDK's com.baidu.location.BDLocation: one fix as LocationClient
// reports it: its type (TypeNetWorkLocation for a network fix, TypeServerError when none could be
// had) and, for a network fix, its province, city and address text.
package com.baidu.location;

public class BDLocation {

	/** A fix found through the network (cell / wifi). */
	public static final int TypeNetWorkLocation = 161;
	/** No fix: the location service could not answer. */
	public static final int TypeServerError = 167;

	private final int locType;
	private final String province;
	private final String city;
	private final String addrStr;

	BDLocation(int locType, String province, String city, String addrStr) {
		this.locType = locType;
		this.province = province;
		this.city = city;
		this.addrStr = addrStr;
	}

	public int getLocType() {
		return locType;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public String getAddrStr() {
		return addrStr;
	}
}
