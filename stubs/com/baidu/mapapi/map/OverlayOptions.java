// Stand-in for the Baidu Map SDK's OverlayOptions: what BaiduMap.addOverlay makes an overlay from (markers only here).
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
	abstract Marker create();
}
