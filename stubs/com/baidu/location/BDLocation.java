// Stand-in for the Baidu Location SDK's BDLocation: one location fix, its coordinates and its address.
package com.baidu.location;

public class BDLocation {
	private final double latitude, longitude;
	private final String addrStr;

	public BDLocation(double latitude, double longitude, String addrStr) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.addrStr = addrStr;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getAddrStr() {
		return addrStr;
	}
}
