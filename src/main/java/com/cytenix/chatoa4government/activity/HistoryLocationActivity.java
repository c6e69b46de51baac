/*
 * Loads the user's sign-out records once and shows them both on a map and in a list. The request
 * runs on a background thread, and its result comes back through runOnUiThread, where the
 * destroyed flag stops it from touching views after onDestroy. show adds one marker for each
 * record that has coordinates and one text row for every record. The MapView lifecycle is
 * forwarded from onPause, onResume and onDestroy.
 */
package com.cytenix.chatoa4government.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.utils.StringUtils;
import com.dramero.util.HTTPUtil;
import com.dramero.util.HttpRequestionState;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 我的足迹：自己的外勤签到（restapi/workflow/signoutList，新的在前）。每次有坐标的签到在地图上一个标记，地图对准最近一次；
 * 列表每行是签到时间、地址和说明。
 */
public class HistoryLocationActivity extends BaseActivity {

	private MapView mMapView;
	private BaiduMap mBaiduMap;
	private ArrayAdapter<String> adapter;
	/**
	 * Set in onDestroy and read on the UI thread before the loaded result is applied.
	 */
	private boolean destroyed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The map SDK is initialised before setContentView inflates the MapView.
		SDKInitializer.initialize(getApplicationContext());
		setContentView(R.layout.activity_history_location);
		((TextView) findViewById(R.id.tv_title)).setText(getIntent().getStringExtra("title"));
		mMapView = (MapView) findViewById(R.id.bmapView);
		mBaiduMap = mMapView.getMap();
		mBaiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(15));
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		((ListView) findViewById(R.id.list)).setAdapter(adapter);

		final ProgressDialog pd = new ProgressDialog(this);
		pd.setMessage("正在加载中...");
		pd.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				final HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper4OA("restapi/workflow/signoutList", new ArrayList<BasicNameValuePair>(), false);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (destroyed) {
							return;
						}
						pd.dismiss();
						if (!state.getState()) {
							Toast.makeText(HistoryLocationActivity.this, state.getErrInfo(), Toast.LENGTH_SHORT).show();
							return;
						}
						try {
							show(state.jsonObject.getJSONArray("obj"));
						} catch (Exception e) {
							Toast.makeText(HistoryLocationActivity.this, "数据错误", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}).start();
	}

	private void show(JSONArray records) throws Exception {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		// Records arrive newest first, so only the first record that has coordinates moves the
		// map.
		boolean centred = false;
		for (int i = 0; i < records.length(); i++) {
			JSONObject r = records.getJSONObject(i);
			// A record with an empty latitude or longitude gets no marker but still gets its list
			// row.
			if (!StringUtils.isEmpty(r.optString("latitude")) && !StringUtils.isEmpty(r.optString("longitude"))) {
				LatLng ll = new LatLng(Double.parseDouble(r.getString("latitude")), Double.parseDouble(r.getString("longitude")));
				mBaiduMap.addOverlay(new MarkerOptions().position(ll).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_marka)).zIndex(4));
				if (!centred) {
					mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(ll));
					centred = true;
				}
			}
			// createTime is read as epoch milliseconds. A value that does not parse throws, the
			// caller shows "数据错误", and rows added before it stay in the list.
			String row = sdf.format(new Date(Long.parseLong(r.getString("createTime")))) + " " + r.getString("location");
			// Time and location go on the first line, and the description, when present, goes on a
			// second line.
			adapter.add(StringUtils.isEmpty(r.optString("desc")) ? row : row + "\n" + r.getString("desc"));
		}
	}

	@Override
	protected void onPause() {
		mMapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		mMapView.onResume();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Set before the map is destroyed so that a late network result is ignored.
		destroyed = true;
		mMapView.onDestroy();
		super.onDestroy();
	}
}
