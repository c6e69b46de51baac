// Stand-in for the Baidu Map SDK's CoordinateConverter: the stand-in map works in the device's own coordinates, so a converted point is the point given.
package com.baidu.mapapi.utils;

import com.baidu.mapapi.model.LatLng;

public class CoordinateConverter {
	public enum CoordType {
		COMMON
	}

	private LatLng source;

	public CoordinateConverter coord(LatLng source) {
		this.source = source;
		return this;
	}

	/**
	 * The type is ignored and points come back unchanged; Baidu's converter shifts them into
	 * BD-09.
	 */
	public CoordinateConverter from(CoordType type) {
		return this;
	}

	public LatLng convert() {
		return source;
	}
}
