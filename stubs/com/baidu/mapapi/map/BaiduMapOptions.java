// Stand-in for the Baidu Map SDK's BaiduMapOptions: the status a MapView built in code starts with.
package com.baidu.mapapi.map;

public class BaiduMapOptions {
	MapStatus mapStatus = new MapStatus.Builder().build();

	public BaiduMapOptions mapStatus(MapStatus mapStatus) {
		this.mapStatus = mapStatus;
		return this;
	}
}
