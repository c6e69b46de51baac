// Stand-in for the Baidu Map SDK's Projection: screen pixels <-> coordinates, linear around the map's centre (256 pixels for 360 degrees at zoom 0, doubling with each level).
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

public class Projection {
	private final LatLng centre;
	private final double pixelsPerDegree;
	private final int width, height;

	Projection(MapStatus status, int width, int height) {
		centre = status.target;
		// Latitude scales linearly here, unlike Baidu's Mercator map, so north–south positions
		// away from the centre differ from the SDK's.
		pixelsPerDegree = 256 * Math.pow(2, status.zoom) / 360;
		this.width = width;
		this.height = height;
	}

	public Point toScreenLocation(LatLng p) {
		return new Point((int) Math.round(width / 2.0 + (p.longitude - centre.longitude) * pixelsPerDegree),
				(int) Math.round(height / 2.0 - (p.latitude - centre.latitude) * pixelsPerDegree));
	}

	public LatLng fromScreenLocation(Point p) {
		return new LatLng(centre.latitude - (p.y - height / 2.0) / pixelsPerDegree,
				centre.longitude + (p.x - width / 2.0) / pixelsPerDegree);
	}
}
