// Stand-in for the Baidu Map SDK's BitmapDescriptor: the image a marker shows, by resource id.
package com.baidu.mapapi.map;

public class BitmapDescriptor {
	final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
