/*
 * Shows a map screen for signing out at a position and sends the sign-out to the server. When no
 * latitude extra is passed, a location client polls every 30 seconds. Each new fix replaces the
 * marker and fills the address text, and the first fix also zooms the map to level 17. The user
 * may pick a picture through SelectImageActivity. On confirming, a worker thread uploads the
 * picture with uploadPic, then posts picture URL, description, address and coordinates to the
 * sign-out endpoint and reports back on the UI thread. The static lastLocation is shared by the
 * listener, the sign-out thread and me(), and onPause clears it so the first fix after onResume is
 * drawn again.
 */
package com.cytenix.chatoa4government.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMapOptions;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.dramero.COMMON_DATA;
import com.dramero.ChatSDK;
import com.dramero.util.FileUtils;
import com.dramero.util.HTTPUtil;
import com.dramero.util.HttpRequestionState;
import com.dramero.util.ImageUtils;
import com.dramero.util.PermissionTool;
import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.utils.StringUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Serves as PopMenu's item listener for the drop-down menu and as the click listener for the
 * sign-out and picture buttons wired in onCreate.
 */
public class SignOutActivity extends BaseActivity implements PopMenu.OnItemClickListener, View.OnClickListener{
	TextView locationTextView = null;
	EditText locationDescEditView = null;
	Button signoutButton;
	private static final String TAG = "map";
	/**
	 * Cleared after the first drawn fix, so only that fix moves the camera; later fixes only
	 * redraw the marker and address.
	 */
	Boolean isFirst = true;
	public MyLocationListenner myListener = new MyLocationListenner();
	/**
	 * Static, so it is shared across instances. Null means no fix since the last onPause, which
	 * makes me() ignore taps and leaves latitude and longitude out of the sign-out request.
	 */
	static BDLocation lastLocation = null;
	Handler handler;
	Button moreButton = null;
	EditText indexText = null;
	int index = 0;
	android.app.AlertDialog.Builder builder = null;
	Boolean isGZ = false;
	Boolean isCX = false;
	long lCount= 0;
	Handler handlerCX;
	Runnable runnableCX ;
	Runnable runnable;
	public static final String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";
	/**
	 * Shows a toast through the static instance for the two action strings it recognises; any
	 * other action is ignored.
	 */
	public class BaiduSDKReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String s = intent.getAction();
			if (s.equals("permission check error")) {
				Toast.makeText(SignOutActivity.instance, "key 验证出错! 请在 AndroidManifest.xml 文件中检查 key 设置", Toast.LENGTH_SHORT).show();
			} 
			else if (s.equals("network error")) {
				// 网络错误
				Toast.makeText(SignOutActivity.instance, "网络出错", Toast.LENGTH_SHORT).show();
			}
		}
	}
	public class MyLocationListenner implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location == null) {
				return;
			}
			// Any non-null fix, even one equal to the previous fix, closes the spinner shown by
			// showMapWithLocationClient.
			if(progressDialog != null) {
				progressDialog.dismiss();
			}

			// Skips redrawing when both coordinates match the previous fix exactly, so a device
			// that stays still and is polled every 30 s does not clear and re-add its marker.
			if (lastLocation != null && lastLocation.getLatitude() == location.getLatitude() && lastLocation.getLongitude() == location.getLongitude())
				return;

			lastLocation = location; 

			// 构造定位数据
			mBaiduMap.clear();

			// Clearing the map first removes the previous marker. The raw coordinates are passed
			// through the converter from COMMON type, and the result is used for both the marker
			// and the camera.
			LatLng firstLatlng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
			CoordinateConverter converter = new CoordinateConverter();
			converter.coord(firstLatlng);
			converter.from(CoordinateConverter.CoordType.COMMON);
			firstLatlng = converter.convert();

			MarkerOptions options = new MarkerOptions()
			.position(firstLatlng)
			.icon(BitmapDescriptorFactory
					.fromResource(R.drawable.icon_marka))
			.zIndex(4).draggable(true);

			mBaiduMap.addOverlay(options);
			// 更新定位数据
			 
			locationTextView.setText(lastLocation.getAddrStr());

			// 第一次定位时，设置地图中心点
			if (isFirst) {
				// Cleared here so that later fixes skip the zoom, even after onPause resets
				// lastLocation.
				isFirst = false;
				// 设置地图缩放级别	
				MapStatusUpdate mapStatusUpdate= MapStatusUpdateFactory.newLatLngZoom(firstLatlng, 17);
				mBaiduMap.animateMapStatus(mapStatusUpdate); 
			}
		}
	}

	LocationClient mLocClient;

	static MapView mMapView ;
	private BaiduMap mBaiduMap;
	public static SignOutActivity instance;

	private boolean progressShow;
	ProgressDialog progressDialog;
	long mTime; 
	RadioGroup.OnCheckedChangeListener radioButtonListener;

	private LatLng latChildLng;
	private PopMenu popMenu;
	 
	private BaiduSDKReceiver mBaiduReceiver;
	
	/**
	 * Shows a spinner that only Back can cancel, and cancelling finishes the activity. It then
	 * creates and configures the location client but does not start it. onResume, which follows
	 * onCreate, calls start, and fixes arrive in myListener.
	 */
	private void showMapWithLocationClient() {
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("正在确定你的位置...");
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if(progressDialog.isShowing())
					progressDialog.dismiss();
				Log.d(TAG, "cancel retrieve location");
				finish();
			}
		}); 
		progressDialog.show();

		mLocClient = new LocationClient(this);	
		mLocClient.registerLocationListener(myListener); 

		LocationClientOption option = new LocationClientOption(); 

		option.setOpenGps(true);// 打开gps 
		option.setCoorType("gcj02");//默认为gcj02，设置返回的定位结果坐标 
		option.setScanSpan(30000);//设置发起定位请求的间隔时间为30000ms 
		option.setAddrType("all");//返回的定位结果包含地址信息 
		mLocClient.setLocOption(option); 
	} 

	/**
	 * Stops location updates while hidden and forgets lastLocation, so the first fix after
	 * resuming passes the duplicate check and is drawn.
	 */
	@Override
	protected void onPause() {
		mMapView.onPause();
		if (mLocClient != null)
			mLocClient.stop();
		super.onPause();
		lastLocation = null;
	}

	@Override
	protected void onResume() {
		// mLocClient is null when a position was passed in through the intent, so only the map
		// view is resumed then.
		mMapView.onResume();
		if (mLocClient != null)
			mLocClient.start();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		if (null != mLocClient)
			mLocClient.stop();
		mMapView.onDestroy();

		unregisterReceiver(mBaiduReceiver);
		super.onDestroy();
	}	

	private void initMapView() {
		mMapView.setLongClickable(true);
	}

	@Override
	public void onClick(View arg0) {
		// The sign-out button opens the confirmation dialog. The picture button first checks
		// read-storage permission with request code 1003 and returns if it is not granted yet.
		// Otherwise it opens SelectImageActivity, whose result arrives in onActivityResult.
		switch(arg0.getId()){
		case R.id.btn_signout:
			signout();
			break;

		case R.id.btn_selectimg:
			if(!PermissionTool.checkPermissionX(this, 1003, android.Manifest.permission.READ_EXTERNAL_STORAGE))
				return;
			Intent intentPic = new Intent(this, SelectImageActivity.class);
			startActivityForResult(intentPic, REQUEST_CODE_SELECT_IMAGE);
			break;
		}


	}	

	/**
	 * Asks for confirmation, and only the positive button starts any work; the negative button and
	 * a tap outside just close the dialog.
	 */
	public void signout() {
		new android.app.AlertDialog.Builder(this)
		.setTitle("是否确认签到").
		setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// cancelled below is shared between the dialog's cancel listener and the worker
				// thread, and tells the thread whether anyone still waits for the result.
				progressShow = true;
				final ProgressDialog pd = new ProgressDialog(SignOutActivity.this);
				final AtomicBoolean cancelled = new AtomicBoolean(false);
				pd.setCancelable(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface arg0) {
						cancelled.set(true);
						progressShow = false;

					}
				});
				pd.setMessage("正在签到...");
				pd.show();

				// The upload and the request run on this thread. Every result goes back through
				// runOnUiThread, because pd and toasts must be touched on the UI thread.
				new Thread(new Runnable() {

					@Override
					public void run() {
						// Stays empty when no picture was chosen, and is then sent as an empty
						// picUrl field.
						String picUrl = "";
						if(!StringUtils.isEmpty(localpicUrl)){
							// Repeats the upload until the server returns a non-empty picture URL.
							// A retCode of -1 (including an answer with a nonzero errno) or a
							// cancelled dialog ends the thread without signing.
							while(StringUtils.isEmpty(picUrl)){
								if(cancelled.get())
									return;
								UploadState state = uploadPic(localpicUrl);

								// -1 comes from a missing or compressed-away image, any thrown
								// exception or a refused upload. All of these are reported to the
								// user as a network error.
								if(state.retCode == -1){
									if(cancelled.get())
										return ;
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											try {
												if(!isFinishing())
													pd.dismiss();
												Toast.makeText(getApplicationContext(), "网络错误,请检查网络连接", Toast.LENGTH_SHORT).show();
											} catch (Throwable e) {
											}

										}
									});

									return;		
								}
								picUrl = state.retInfo;
							}
						}


						// The form fields are read from the views on this thread at send time.
						// Latitude and longitude are added only when a fix exists, so none are
						// sent if onPause has just cleared lastLocation.
						List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
						params.add(new BasicNameValuePair("picUrl", picUrl));
						params.add(new BasicNameValuePair("desc", locationDescEditView.getText().toString()));
						params.add(new BasicNameValuePair("location", locationTextView.getText().toString()));
						if(lastLocation!=null) {
							params.add(new BasicNameValuePair("latitude", String.valueOf(lastLocation.getLatitude())));
							params.add(new BasicNameValuePair("longitude", String.valueOf(lastLocation.getLongitude())));
						}
						// Success is judged only by state.getState(); on failure the text from
						// getErrInfo is shown as the toast.
						final HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper4OA("restapi/workflow/signout", params, false);
						if(state.getState() == true){
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// cancelled is true once the user cancelled the dialog.
									// The result is then dropped, and the screen stays open
									// without a toast.
									if(cancelled.get())
										return;
									pd.dismiss();
									Toast.makeText(SignOutActivity.this, "签到成功", Toast.LENGTH_SHORT).show();
									// Closing the screen after success returns the user to
									// whatever opened it.
									SignOutActivity.this.finish();
								}
							});
						}
						else{
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if(cancelled.get())
										return;
									pd.dismiss();
									Toast.makeText(SignOutActivity.this, state.getErrInfo(), Toast.LENGTH_SHORT).show();
								}
							});
						}
					}
				}).start();

			}
		}).
		setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		})
		.show().setCanceledOnTouchOutside(true);
	}

	ImageButton picUrlImageView;
	String localpicUrl;
	/**
	 * Result holder for uploadPic: the pair of code and text that signout's loop inspects.
	 */
	class UploadState{
		public int retCode;
		public String retInfo;
	}
	/**
	 * Uploads the picture at the given path as JPEG bytes. retCode is -1 for no image bytes, any
	 * exception or a nonzero errno, otherwise 0 with the server URL in retInfo.
	 */
	public UploadState uploadPic(String location){
		UploadState state = new UploadState();
		getContentResolver();
		try {
			// Posts to the SDK base URL plus a fixed action path, with the session id from
			// COMMON_DATA sent as the JSESSIONID cookie.
			URL uri = new URL(ChatSDK.getHttpBaseUrl() + "app/uploadImg.action");
			HttpURLConnection connection = null;
			connection = (HttpURLConnection) uri.openConnection();
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setRequestMethod("POST");
			connection.setUseCaches(false);
			connection.setInstanceFollowRedirects(true);
			connection.setRequestProperty("Cookie","JSESSIONID=" + COMMON_DATA.strCookie);
			connection.setRequestProperty("Content-Type", "multpart/form-data;");

			// The file extension and a generated id travel as request headers. The body carries
			// only the compressed image bytes.
			connection.setRequestProperty("ext", "jpg");

			connection.setRequestProperty("id", FileUtils.genFileId());
			// Compresses the image at location into memory. A null result returns -1 before the
			// output stream is opened, so nothing is sent.
			ByteArrayOutputStream bops = ImageUtils.getImage2SizeCompress2Output(location);
			if(null == bops){
				state.retCode = -1;state.retInfo = "";
				return state ;
			}
			OutputStream out = connection.getOutputStream();
			 /****这里写入要上传传输的文件**/
			InputStream inputStream = new ByteArrayInputStream(bops.toByteArray());
			// Copies the bytes to the connection in 1024-byte chunks; for example, 2500 bytes go
			// out as 1024, 1024 and 452.
			byte[] b = new byte[1024];
			int n;
			while ((n = inputStream.read(b)) != -1) {
				out.write(b, 0, n);
			}

			// 读取返回文本
			InputStream input = connection.getInputStream();
			BufferedReader reader = new BufferedReader( new InputStreamReader(input));
			String json = "";
			String line;
			// Lines are joined without separators, which is enough for the JSON parse below.
			while (( line = reader.readLine()) != null ) {
				json += line;
			}
			connection.disconnect();
			bops.reset();
			// Expects an object with an integer errno. A body that is not JSON or lacks errno
			// throws and yields -1. With errno 0, the data string becomes retInfo.
			JSONObject resultObj = new JSONObject(json);
			 int errno = resultObj.getInt("errno");

			 if(errno == 0){
				 String data = resultObj.getString("data");
				 state.retCode = 0;state.retInfo = data;
				 return state;
			 }else{
				 state.retCode = -1;state.retInfo = "";
			 }
		} catch ( Throwable e) {
			state.retCode = -1;state.retInfo = "";
		}
			return state;
	}
	/**
	 * Request code matched in onActivityResult to recognise the picture picker's result.
	 */
	private int REQUEST_CODE_SELECT_IMAGE = 1;	
	@Override
	protected void  onActivityResult(int requestCode,int resultCode, Intent data) {
		super.onActivityResult(requestCode,resultCode, data);
		// A cancelled picker returns here and leaves any earlier picture in place.
		if (resultCode != RESULT_OK)  {
			return;
		}

		if (requestCode == REQUEST_CODE_SELECT_IMAGE) {
			// SelectImageActivity returns the chosen file path in the path extra. An empty path is
			// reported as low memory, and localpicUrl is left unchanged.
			String filePath = data.getStringExtra("path");
			if(StringUtils.isEmpty(filePath))
			{
				Toast.makeText(this, "内存不足，请稍候再试", Toast.LENGTH_LONG).show();
				return;
			}
			localpicUrl = filePath;
			// The path is stored before the preview loads. If the preview fails, localpicUrl stays
			// set and only the button falls back to the add-picture icon.
			ImageLoader.getInstance().displayImage("file://" + filePath, picUrlImageView, new SimpleImageLoadingListener() {

				@Override
				public void onLoadingStarted(String arg0, View arg1) {

				}

				@Override
				public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
					picUrlImageView.setImageResource(R.drawable.friend_icon_addpic_focused);

				}

				@Override
				public void onLoadingComplete(String arg0, View arg1,
						Bitmap arg2) {

				}
			});
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		// Published statically so BaiduSDKReceiver can show toasts against this activity.
		instance = this; 
		// The map SDK must be initialized before setContentView inflates the MapView.
		SDKInitializer.initialize(getApplicationContext());
		setContentView(R.layout.activity_signout);
		mMapView = (MapView) findViewById(R.id.bmapView);
		locationTextView = (TextView) findViewById(R.id.tv_location);
		locationDescEditView = (EditText) this.findViewById(R.id.et_desc);
		signoutButton = (Button) this.findViewById(R.id.btn_signout);
		signoutButton.setOnClickListener(this);
		picUrlImageView = (ImageButton)this.findViewById(R.id.btn_selectimg);
		picUrlImageView.setOnClickListener(this);

		popMenu = new PopMenu(this); 
		popMenu.addItems(new String[]{"足迹"});
		popMenu.setOnItemClickListener(this); 
		moreButton = (Button)findViewById(R.id.btn_more);
		Intent i = getIntent();
		// A latitude of 0, which is also the default when the extra is absent, means no position
		// was passed, and the map follows the device through the location client. Otherwise the
		// map centers on the passed point, which child() later zooms to. No location client is
		// created in that case, so onResume and onPause find mLocClient null.
		final double lat = i.getDoubleExtra("latitude", 0);
		mCurrentMode = MyLocationConfiguration.LocationMode.NORMAL;
		mBaiduMap = mMapView.getMap();
		MapStatusUpdate msu = MapStatusUpdateFactory.zoomTo(15);
		mBaiduMap.setMapStatus(msu);
		initMapView();
		if(lat == 0) {
			mBaiduMap.setMyLocationConfigeration(new MyLocationConfiguration(mCurrentMode, true, null));
			showMapWithLocationClient();        	
		}
		else {
			double lng = i.getDoubleExtra("longitude", 0); 					
			i.getStringExtra("address");
			final LatLng ll = new LatLng(lat, lng); 
			mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(ll));
			latChildLng = ll;
		}					
		
		// Shows the marker's address extra in a red-on-white bubble above the marker and recenters
		// the map on it. Any exception while building the bubble is swallowed, and returning true
		// consumes the tap either way.
		mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener(){
 
			@Override
			public boolean onMarkerClick(Marker marker) {
				//设置弹出View
				try{
					mBaiduMap.hideInfoWindow();
					LatLng latLng = marker.getPosition();
					// Converts the marker to screen pixels and moves up 47 px before converting
					// back; for example, a marker at y=800 gets its bubble anchored at y=753.
					android.graphics.Point p = mBaiduMap.getProjection().toScreenLocation(latLng);
					p.y -= 47; 
					LatLng ll = mBaiduMap.getProjection().fromScreenLocation(p);
					TextView locationTextView = new TextView(getApplicationContext());
					locationTextView.setTextColor(Color.RED);
					locationTextView.setBackgroundColor(Color.WHITE);
					locationTextView.setPadding(30, 20, 30, 50); 
					locationTextView.setSingleLine(false);
					locationTextView.setWidth(500);
					if(marker.getExtraInfo().getString("address") != null)
					{
						locationTextView.setText(marker.getExtraInfo().getString("address"));
					}
					InfoWindow mInfoWindow = new InfoWindow(locationTextView,ll,0);
					MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(latLng);
					mBaiduMap.setMapStatus(u);
					mBaiduMap.showInfoWindow(mInfoWindow); 
				} catch(Exception e) {
					
				}
				return true; 
		
            }}); 
		 
	    /** 注册 SDK 广播监听者 */
	    IntentFilter iFilter1 = new IntentFilter(); 
	    // This receiver is unregistered in onDestroy.
	    iFilter1.addAction(SDKInitializer.SDK_BROADTCAST_ACTION_STRING_PERMISSION_CHECK_ERROR);
	    iFilter1.addAction(SDKInitializer.SDK_BROADCAST_ACTION_STRING_NETWORK_ERROR);
	    mBaiduReceiver = new BaiduSDKReceiver();
	    registerReceiver(mBaiduReceiver, iFilter1);
		
		// A plain map tap closes any open bubble. Returning false from the POI callback leaves POI
		// taps unhandled here.
		mBaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {

				@Override
				public boolean onMapPoiClick(MapPoi arg0) {
					return false;
				}

				@Override
				public void onMapClick(LatLng arg0) {
					mBaiduMap.hideInfoWindow();
				}
			});
	}

	@Override
	public void back(View v) {
		finish();
	}

	@Override
	public void onItemClick(int pos) {
		// Position 0 is the only item added in onCreate, and it opens the location history screen.
		if(pos==0){
			Intent i = new Intent(this, HistoryLocationActivity.class);
			i.putExtra("title", "我的足迹");
			startActivity(i);
		}

	} 
	public void showMenu(View v){
		popMenu.showAsDropDown(v); 
	}
	public void me(View v){ 
		// 尚未定位时无法移动到当前位置
		if (lastLocation == null)
			return;
		// Converts the last fix the same way as the listener does, so the camera lands on the
		// drawn marker at zoom 17.
		CoordinateConverter converter = new CoordinateConverter();
		converter.coord(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));
		converter.from(CoordinateConverter.CoordType.COMMON);
		LatLng desLatLng = converter.convert();
		MapStatusUpdate mapStatusUpdate= MapStatusUpdateFactory.newLatLngZoom(desLatLng, 17);
		mBaiduMap.animateMapStatus(mapStatusUpdate); 
	} 
	public void child(View v){
		// latChildLng is set only when a position was passed in; otherwise the tap is ignored.
		if (latChildLng == null)
			return;
		// Applies the same conversion and zoom to the position passed in through the intent.
		CoordinateConverter converter = new CoordinateConverter();
		converter.coord(latChildLng);
		converter.from(CoordinateConverter.CoordType.COMMON);
		LatLng desLatLng = converter.convert();
		MapStatusUpdate mapStatusUpdate= MapStatusUpdateFactory.newLatLngZoom(desLatLng, 17);
		mBaiduMap.animateMapStatus(mapStatusUpdate); 
	}
	public void fresh(View v){

	}
	EditText edit;
	private MyLocationConfiguration.LocationMode mCurrentMode;
}
