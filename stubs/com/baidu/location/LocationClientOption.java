// Stand-in for the Baidu Location SDK's LocationClientOption: the settings LocationClient reads; only the scan span changes what the stand-in does (the reading is the device's own, in the coordinates and with the address it has).
package com.baidu.location;

public class LocationClientOption {
	/** Milliseconds between fixes while started; below 1000, one fix per start. */
	int scanSpan;

	public void setOpenGps(boolean openGps) {
	}

	public void setCoorType(String coorType) {
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public void setAddrType(String addrType) {
	}
}
