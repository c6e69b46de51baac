/*
 * An Android screen for filing a hazard report, with a map, an optional photo, a description and
 * the current address. If the launch intent carries no latitude, a location client reports fixes
 * that drop a marker and fill the address field. Otherwise the map centres on the given point.
 * Confirming the report starts a worker thread. It uploads the chosen image, then posts the report
 * fields to a REST path and returns to the UI thread through runOnUiThread. A per-report
 * AtomicBoolean ties the progress dialog's cancel to the worker. The static lastLocation is
 * written by the location listener, read by me() and report(), and cleared in onPause.
 */
package com.cytenix.chatoa4government.activity;

import android.Manifest;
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
 * Also acts as the click listener for the report and image buttons and for the single pop-up menu
 * item.
 */
public class DangerReportActivity extends BaseActivity implements PopMenu.OnItemClickListener, View.OnClickListener{
	public static final String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";
	private static final String TAG = "map";
	/**
	 * Static, so it is shared by every instance of this activity; each onCreate overwrites it with
	 * the MapView from its own layout.
	 */
	static MapView mMapView = null;
	TextView locationTextView = null;
	EditText locationDescEditView = null;
	private BaiduMap mBaiduMap;
	private MyLocationConfiguration.LocationMode mCurrentMode;
	/**
	 * Only the first location fix moves the camera; later fixes only move the marker.
	 */
	Boolean isFirst = true;
	/**
	 * Static and set only by MyLocationListenner; stays null until the first fix and again after
	 * each onPause.
	 */
	static BDLocation lastLocation;
	LocationClient mLocClient;
	public MyLocationListenner myListener = new MyLocationListenner();
	private boolean progressShow;
	ProgressDialog progressDialog;
	Button moreButton = null;
	EditText indexText = null;
	int index = 0;
	android.app.AlertDialog.Builder builder = null;
	EditText edit;
	Handler handler;
	private BaiduSDKReceiver mBaiduReceiver;
	long mTime;
	Runnable runnable;	
	Runnable runnableCX;
	Handler handlerCX;	
	static int i;
	Boolean isGZ = false;
	Boolean isCX = false;
	private PopMenu popMenu;
	private LatLng latChildLng;
	long lCount = 0;
	RadioGroup.OnCheckedChangeListener radioButtonListener;
	
	/**
	 * Centres the map at zoom 17 on the latest fix, converted the same way the listener converts
	 * its marker position, so the camera lands on that marker.
	 */
	public void me(View view) {
		// Does nothing before the first fix or after onPause has cleared it.
		if (lastLocation == null) {
			return;
		}
		CoordinateConverter converter = new CoordinateConverter();
	   // sourceLatLng待转换坐标
	   converter.coord(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));
	   converter.from(CoordinateConverter.CoordType.COMMON);
	   LatLng desLatLng = converter.convert();
	   
		
		// 移动地图位置
		MapStatusUpdate u = MapStatusUpdateFactory.newLatLngZoom(desLatLng, 17.0f);
		mBaiduMap.animateMapStatus(u);
	}
	
	public void fresh(View view) {
		
	}
	
	
	/**
	 * Centres the map on latChildLng at zoom 17. latChildLng is set only when a position was
	 * passed in; otherwise the tap is ignored.
	 */
	public void child(View view) {
		if (latChildLng == null) {
			return;
		}
		CoordinateConverter converter = new CoordinateConverter();
	   // sourceLatLng待转换坐标
	   converter.coord(latChildLng);
	   converter.from(CoordinateConverter.CoordType.COMMON);
	   LatLng desLatLng = converter.convert();
	   
		
		// 移动地图位置
		MapStatusUpdate u = MapStatusUpdateFactory.newLatLngZoom(desLatLng, 17.0f);
		mBaiduMap.animateMapStatus(u);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Published statically so BaiduSDKReceiver can show its toasts through this activity.
		instance = this;
		//在使用SDK各组件之前初始化context信息，传入ApplicationContext
		SDKInitializer.initialize(getApplicationContext());
		//获取地图控件引用
		setContentView(R.layout.activity_dangerreport);
		// The MapView is inflated from the layout, which is why SDKInitializer runs before
		// setContentView.
		mMapView = (MapView) findViewById(R.id.bmapView);
		locationTextView = (TextView) findViewById(R.id.tv_location);
		locationDescEditView = (EditText) findViewById(R.id.et_desc);

		signoutButton = (Button)findViewById(R.id.btn_dangerreport);
		signoutButton.setOnClickListener(this);
		picUrlImageView = (ImageButton)findViewById(R.id.btn_selectimg);
		picUrlImageView.setOnClickListener(this);
		
		popMenu = new PopMenu(DangerReportActivity.this);
		popMenu.addItems(new String[] { "历史记录"});
		popMenu.setOnItemClickListener(this);

		
		moreButton = ((Button)this.findViewById(R.id.btn_more));
		
		Intent intent = getIntent();
		// A missing extra reads as 0, and 0 selects the locating branch below; a caller passing a
		// real latitude of exactly 0.0 would also get that branch.
		double dLatitude = intent.getDoubleExtra("latitude", 0);
		
		
		
		mCurrentMode = MyLocationConfiguration.LocationMode.NORMAL;
		

		mBaiduMap = mMapView.getMap();
		float zoomLevel = 15f;
		MapStatusUpdate u = MapStatusUpdateFactory.zoomTo(zoomLevel);
		// Sets zoom 15 first; the locating path later animates to 17 on the first fix.
		mBaiduMap.setMapStatus(u);
		
		

		initMapView();
		
		if (dLatitude == 0) {
			// 地图初始化
			mBaiduMap.setMyLocationConfigeration(new MyLocationConfiguration(
					mCurrentMode, true, null));
			// Only builds and configures the client; onResume, which runs after onCreate, is what
			// starts it.
			showMapWithLocationClient();;

		}

		else {
			double dLongitude = intent.getDoubleExtra("longitude", 0);
			intent.getStringExtra("address");
			LatLng pointBase = new LatLng(dLatitude, dLongitude);

			// 地图初始化
			mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(pointBase));
			// The only place latChildLng is set, which is what makes child() work only in this
			// branch.
			latChildLng = pointBase;
		

		}

		mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
		
			@Override
			public boolean onMarkerClick(final Marker marker) {
						
				
				try {
					mBaiduMap.hideInfoWindow();

					LatLng ll = marker.getPosition();

					// Moves the anchor 47 screen pixels up from the marker's own position, so the
					// info window sits above the icon. For a marker drawn at (300, 800), the
					// window is anchored at the map point under (300, 753).
					Point markerPoint = mBaiduMap.getProjection().toScreenLocation(
							ll);
					markerPoint.y = markerPoint.y - 47;
					LatLng info_ll = mBaiduMap.getProjection()
							.fromScreenLocation(markerPoint);
					TextView infotextView = new TextView(getApplicationContext());
					infotextView.setTextColor(Color.RED);
					infotextView.setBackgroundColor(Color.WHITE);
					infotextView.setPadding(30, 20, 30, 50);
					infotextView.setSingleLine(false);					
					infotextView.setWidth(500);
					if (marker.getExtraInfo().getString("address") != null){
						infotextView.setText(marker.getExtraInfo().getString("address"));
					}


					// 创建InfoWindow , 传入 view， 地理坐标， y 轴偏移量
					InfoWindow mInfoWindow = new InfoWindow((View)infotextView, info_ll , 0);



					// 将移动到点击中心点
					MapStatusUpdate u2 = MapStatusUpdateFactory
							.newLatLng(ll);
					mBaiduMap.setMapStatus(u2);					


					// 显示InfoWindow
					mBaiduMap.showInfoWindow(mInfoWindow);
				} catch (java.lang.Exception e) {
					
				}
				// Returning true marks the click as handled by this listener.
				return true;

			}
		});
		
		// 注册 SDK 广播监听者
		IntentFilter iFilter = new IntentFilter();
		// These two SDK broadcast actions go to BaiduSDKReceiver; the receiver is unregistered in
		// onDestroy.
		iFilter.addAction("permission check error");
		iFilter.addAction("network error");		
		mBaiduReceiver = new BaiduSDKReceiver();
		registerReceiver(mBaiduReceiver, iFilter);	
		
		mBaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
			
			@Override
			public boolean onMapPoiClick(MapPoi poi) {
				// Returning false leaves POI taps to the SDK's default handling.
				return false;
			}
			
			@Override
			public void onMapClick(LatLng point) {
				mBaiduMap.hideInfoWindow();
				
			}
		});
		
	

	}
	
	
	
	
	ImageButton picUrlImageView;
	/**
	 * Result of uploadPic: retCode is -1 when the upload did not complete and 0 when the server
	 * answered; retInfo holds the image URL, or "" when there is none.
	 */
	class UploadState
	{
		public int retCode;
		public String retInfo;
	}

	/**
	 * Blocking network call, so it has to run off the main thread, as report() does. It compresses
	 * the image at picPath, POSTs the bytes with the session cookie, and reads errno and data from
	 * the JSON reply.
	 */
	public UploadState uploadPic(String picPath)
	{
		
		
		UploadState s = new UploadState();
		this.getContentResolver();
		
		HttpURLConnection conn;
		try {
			conn = (HttpURLConnection) new URL(ChatSDK.getHttpBaseUrl()+"app/uploadImg.action").openConnection();
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setRequestMethod("POST");
			conn.setUseCaches(false);
			conn.setInstanceFollowRedirects(true);
			// The session id comes from the shared COMMON_DATA cookie; the upload carries no other
			// login state.
			conn.setRequestProperty("Cookie", "JSESSIONID="+COMMON_DATA.strCookie);
			conn.setRequestProperty("Content-Type", "multpart/form-data;");
			// The file extension and a generated id go in request headers, not in the body.
			conn.setRequestProperty("ext", "jpg");
			conn.setRequestProperty("id", FileUtils.genFileId());
			
			ByteArrayOutputStream baos = ImageUtils.getImage2SizeCompress2Output(picPath);
			// A null result from the compressor means there is nothing to send, so the call fails
			// with -1 before any connection output is opened.
			if (baos==null){
				s.retCode=-1;
				s.retInfo="";
				return s;
			}
			
			OutputStream os = conn.getOutputStream();
			InputStream is = new ByteArrayInputStream(baos.toByteArray());
			byte data[] = new byte[1024];
			int count;
			// Copies in 1024-byte chunks; a 2500-byte image goes out as writes of 1024, 1024 and
			// 452 bytes.
			while ((count = is.read(data)) != -1) {
				os.write(data, 0, count);
			}
			is = conn.getInputStream();
			BufferedReader bReader = new BufferedReader(new InputStreamReader(
					is));
			String result = "";
			for (String line = bReader.readLine(); line != null; line = bReader
					.readLine()) {
				result += line;
			}
			conn.disconnect();
			baos.reset();
			
			JSONObject jYState = new JSONObject(result);
			// errno 0 yields the URL from data. Any other errno still returns 0, but with an empty
			// retInfo, and report() treats that empty value as a failure too.
			if (jYState.getInt("errno") == 0) {
				s.retCode=0;
				String picUrl = jYState.getString("data");
				s.retInfo=picUrl;
				return s;
			}
			else{
				s.retCode=0;
				s.retInfo="";
				return s;
			}
		} catch (Throwable ex) {
		}
		
		// Reached only after a Throwable from the connection, the streams or the JSON parsing.
		s.retCode=-1;
		s.retInfo="";
		return s;
		
		
		
	
	}

	
	String localpicUrl;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_SELECT_IMAGE) {
			String path = data.getStringExtra("path");
			// An empty path leaves any earlier selection in localpicUrl unchanged.
			if(StringUtils.isEmpty(path)){
				Toast.makeText(this,"内存不足，请稍候再试",Toast.LENGTH_LONG).show();
				return;
			}
			localpicUrl = path;
			ImageLoader.getInstance().displayImage("file://" + localpicUrl,picUrlImageView,new SimpleImageLoadingListener() {

				@Override
				public void onLoadingFailed(String imageUri, View view,FailReason failReason) {
					// A failed preview puts back the add-picture icon, but localpicUrl still holds
					// the path, so the upload is still attempted.
					picUrlImageView.setImageResource(R.drawable.friend_icon_addpic_focused);
		
				}

				
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			
					
				}
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					
				}

			});
		}
	}
	/**
	 * Must match the request code checked in onActivityResult.
	 */
	private int REQUEST_CODE_SELECT_IMAGE = 1;
	Button signoutButton;
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_dangerreport:
			report();
			break;
		case R.id.btn_selectimg:
			// Without read permission the picker is not opened; PermissionTool gets request code
			// 1003.
			if(PermissionTool.checkPermissionX(this, 1003,Manifest.permission.READ_EXTERNAL_STORAGE)==false){
				return;
			}
			Intent intent = new Intent(this, SelectImageActivity.class);
			startActivityForResult(intent, REQUEST_CODE_SELECT_IMAGE);
			break;
		default:
			break;
		}
	}
	/**
	 * Asks for confirmation first. Only the positive button starts the progress dialog and the
	 * worker thread; the negative button does nothing.
	 */
	public void report()
	{
		android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(DangerReportActivity.this).setTitle("是否确认险情上报").setPositiveButton("确定",
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					progressShow = true;
					final ProgressDialog pd = new ProgressDialog(  
							DangerReportActivity.this);  
					// Created fresh for each confirmed report and shared by the cancel listener,
					// the worker and its UI runnables, so cancelling one report cannot affect
					// another.
					final AtomicBoolean cancelled = new AtomicBoolean(false);
			            pd.setCancelable(true);
			            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
							
							@Override
							public void onCancel(DialogInterface dialog) {
								cancelled.set(true);
								progressShow = false;
								
							}
						});
			            pd.setMessage("正在险情上报...");
			            pd.show();
			            Thread thread = new Thread(new Runnable()
			  		    
					  {

  		            public void run()
  		            {	  		            	
  		            	// Stays "" when no image was chosen, and the report is then posted with an
  		            	// empty picUrl.
  		            	String picUrl = "";
  		            	if (!StringUtils.isEmpty(localpicUrl))
  		            	{
  		            		 // Runs the upload until a non-empty URL comes back. A retCode of -1,
  		            		 // or an empty retInfo (server errno not 0), ends with an error, so
  		            		 // the loop only ends on a URL, on an error, or when the progress
  		            		 // dialog is cancelled.
  		            		 while(StringUtils.isEmpty(picUrl))
  		            		 {
  		            	  	       // Cancelling the progress dialog sets this report's flag.
  		            	  	       // This check is the only way a cancel stops the loop between
  		            	  	       // attempts.
  		            	  	       if (cancelled.get())
  		            		      {
  		            		    	  return;
  		            		      }
  		            			 UploadState uploadState = uploadPic(localpicUrl);
  		            			 if(uploadState.retCode==-1 || StringUtils.isEmpty(uploadState.retInfo))
  		            			 {
									// A report cancelled during the upload ends silently, with no
									// error toast.
									if (cancelled.get()) {
										return;
									}

									runOnUiThread(new Runnable() {
										public void run() {

											try {
												// Skips the dismiss while the activity is finishing;
												// the toast is still attempted.
												if (!isFinishing()) {
													pd.dismiss();
												}
												Toast.makeText(
																getApplicationContext(),
																"网络错误,请检查网络连接",
																Toast.LENGTH_SHORT)
																	.show();
											} catch (Throwable ex) {
												
											}
										

										}
									});
  		            				
  		            				 return;
  		            			 }
  		            			 picUrl = uploadState.retInfo;
  		            		 }
  		            	}
  		            	
  		            	
	  		        	// Form fields for the report request: image URL, a fixed type string, the
	  		        	// typed description and the address text.
	  		        	List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
	  	                params.add(new BasicNameValuePair("picUrl",picUrl));     
	  	                params.add(new BasicNameValuePair("type","险情上报")); 
	  	              
	  	             
	  	              
	  	                params.add(new BasicNameValuePair("content",locationDescEditView.getText().toString()));
	  	                
	  	                // Sends the address shown on screen. Only the location listener fills it,
	  	                // so in the passed-position path it holds whatever the layout left there.
	  	                params.add(new BasicNameValuePair("location",locationTextView.getText().toString()));
	  	              
	  	               
	  	             
	  	             
	  		        	// Coordinates go out only if a fix exists; the position passed in through
	  		        	// the intent is never sent.
	  		        	if (lastLocation!=null)
	  		        	{
	  		        		params.add(new BasicNameValuePair("latitude",String.valueOf(lastLocation.getLatitude())));
		  		        	params.add(new BasicNameValuePair("longitude",String.valueOf(lastLocation.getLongitude())));
	  		        	}
	  		        	
	  		    		
	  		    		// Runs synchronously on this worker thread; the result is read on the UI
	  		    		// thread through the final local.
	  		    		final HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper4OA("restapi/abnormal/abnormalReport",params,false);
	  		    		
	  		    		
	  		       
	  		    		
	  		    		
	  		    		if (state.getState())
	  		    		{
	  		    			 
	  		    			
	  		    			 runOnUiThread(new Runnable() {
  		            			 public void run() {
  		            				 // Checked again on the UI thread, because the user can cancel
  		            				 // while the request is in flight; a cancelled report neither
  		            				 // toasts nor closes the screen.
  		            				 if (cancelled.get())
	  		            		      {
	  		            		    	  return;
	  		            		      }
  		            				 
  		            				 pd. dismiss();
  		            				 Toast.makeText(DangerReportActivity.this, "险情上报成功", Toast.LENGTH_SHORT).show();
  		            				 // Closes the screen only after a successful report.
  		            				 finish();
  		            				 
  		            			 }
		            		});
  		            		
	  		    			 
	  		    		   
	  		    		}
	  		    		else
	  		    		{
	  		    			runOnUiThread(new Runnable() {
	  		       			  public void run() {
	  		       				 if (cancelled.get())
	  		            		      {
	  		            		    	  return;
	  		            		      }
	  		       				 pd. dismiss();
	  		       				// On failure the screen stays open with the server's error text,
	  		       				// so the user can submit again.
	  		       				Toast.makeText(DangerReportActivity.this, state.getErrInfo(), Toast.LENGTH_SHORT).show();
	  		       				 
	  		       				 
	  		       		  		}
		            		});
	   		    			 
	  		    			
		 		    		
	  		    		}
  		            	
  		            }
  					
  		        });
			      thread.start();
				}
				
			
			}).setNegativeButton("取消",
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					
				}
			}).show();

// 参数为true，在触摸对话框外围，对话框会消失
		dialog.setCanceledOnTouchOutside(true);
	}
	/**
	 * Set in onCreate and never cleared.
	 */
	public static DangerReportActivity instance = null;
	
	class LocationInfo{
		public double lnt;
		public double lng;
		public String address;
	}
	
	

	/**
	 * Builds the blocking "locating" dialog and configures the location client, but does not start
	 * it.
	 */
	private void showMapWithLocationClient() {

		progressDialog = new ProgressDialog(this);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("正在确定你的位置...");
		// Cancelling the wait, for example with the back key, closes the whole screen, because
		// there is no map position to fall back to.
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				Log.d(TAG, "cancel retrieve location");
				finish();

			}
		});
		progressDialog.show();

		// 定位初始化
		mLocClient = new LocationClient(this);
		mLocClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		option.setCoorType("gcj02"); // 设置坐标类型
		// Asks for a fix every 30000 ms, that is every 30 seconds while the client runs.
		option.setScanSpan(30000);
		option.setAddrType("all");
		mLocClient.setLocOption(option);

	}

	/**
	 * Receives fixes on the location client's callback. It dismisses the locating dialog, redraws
	 * a single marker and updates the address, and only the first fix moves the camera.
	 */
	public class MyLocationListenner implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location == null)
				return;
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			// A fix with the same latitude and longitude as the last one is ignored, so a still
			// device does not redraw every 30 seconds.
			if (lastLocation != null && lastLocation.getLatitude() == location.getLatitude() && lastLocation.getLongitude() == location.getLongitude())
				return;

			lastLocation = location;			
			// Clears all overlays before adding the new marker, so only the latest position is
			// marked.
			mBaiduMap.clear();
			

			LatLng p = new LatLng(lastLocation.getLatitude(),
					lastLocation.getLongitude());
			
		
			
			CoordinateConverter converter = new CoordinateConverter();
		   // sourceLatLng待转换坐标
		   converter.coord(p);
		   converter.from(CoordinateConverter.CoordType.COMMON);
		   LatLng desLatLng = converter.convert();
			
			

			MarkerOptions ooA = new MarkerOptions().position(desLatLng)
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_marka)).zIndex(4)
					.draggable(true);
			mBaiduMap.addOverlay(ooA);

			// Fills the address text that report() sends as location.
			locationTextView.setText(lastLocation.getAddrStr());
			

			if (isFirst) {
				isFirst = false;

				// 移动地图位置
				MapStatusUpdate u = MapStatusUpdateFactory.newLatLngZoom(
						desLatLng, 17.0f);
				mBaiduMap.animateMapStatus(u);
				
				
			}

		}

	}

	@Override
	protected void onPause() {
		mMapView.onPause();
		// mLocClient is null in the passed-position path, so the stop is guarded.
		if (mLocClient != null) {
			mLocClient.stop();
		}
		super.onPause();
		// Clearing the fix means the first fix after resuming always redraws, and a report sent
		// before it carries no coordinates.
		lastLocation = null;
	}

	@Override
	protected void onResume() {
		mMapView.onResume();
		if (mLocClient != null) {
			// Starts the client on every resume, including the first one after onCreate.
			mLocClient.start();
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		if (mLocClient != null) {
			mLocClient.stop();
		}
		// 在activity执行onDestroy时执行mMapView.onDestroy()，实现地图生命周期管理
		mMapView.onDestroy();
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(mBaiduReceiver);
		super.onDestroy();
	}

	private void initMapView() {
		mMapView.setLongClickable(true);
	}

	@Override
	public void back(View view) {
		finish();
	}

	@Override
	public void onItemClick(int i) {
		// Index 0 is the only menu item added in onCreate and opens the history screen.
		if (i == 0) {
			Intent intent = new Intent(DangerReportActivity.this,
					HistoryLocationActivity.class);
			intent.putExtra("title", "我的足迹");
			startActivity(intent);
		}
	}
	
	public void showMenu(View view) {
		popMenu.showAsDropDown(view);
	}
	
	
	/**
	 * 构造广播监听类，监听 SDK key 验证以及网络异常广播
	 */
	public class BaiduSDKReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String s = intent.getAction();
			// Toasts through the static instance, not the receiver's context.
			if (s.equals("permission check error")) {
				Toast.makeText(DangerReportActivity.instance,
						"key 验证出错! 请在 AndroidManifest.xml 文件中检查 key 设置",
						Toast.LENGTH_SHORT).show();
			} else if (s.equals("network error")) {
				Toast.makeText(DangerReportActivity.instance, "网络出错",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

}
