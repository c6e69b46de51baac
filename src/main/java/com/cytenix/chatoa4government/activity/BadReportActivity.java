/*
 * Lets the user report a fault with a description, an optional photo and the device's current
 * location, shown on a Baidu map. onCreate sets up the map, the marker and info-window handlers,
 * and a receiver for SDK error broadcasts, then prepares a LocationClient that onResume starts and
 * onPause stops. Each new fix goes to MyLocationListenner, which redraws the single marker, writes
 * the address into locationTextView and stores the fix in the static lastLocation. report() asks
 * for confirmation, then on a worker thread uploads the chosen photo through uploadPic (if there
 * is one) and posts the form. A shared AtomicBoolean lets the progress dialog cancel that thread's
 * remaining UI work.
 */
package com.cytenix.chatoa4government.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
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
import com.baidu.mapapi.map.BitmapDescriptor;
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
import com.baidu.mapapi.map.OverlayOptions;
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

public class BadReportActivity extends BaseActivity implements PopMenu.OnItemClickListener, View.OnClickListener{
    public static final String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";
    /**
     * Set only when a latitude extra other than 0 was passed in; child() reads it to recenter the
     * map on that point.
     */
    private LatLng latChildLng;
    static MapView mMapView;
    private BaiduMap mBaiduMap;
    private final static String TAG = "map";
    TextView locationTextView = null;
    EditText locationDescEditView = null;
    /**
     * When true, the first location fix animates the map to the device position at zoom 17.
     * onCreate clears it when a point was passed in, so that point stays in view.
     */
    Boolean isFirst = true;
    public MyLocationListenner myListener = new MyLocationListenner();
    Button moreButton = null;
    EditText indexText = null;
    Button signoutButton;
    EditText edit;
    int index = 0;
    private MyLocationConfiguration.LocationMode mCurrentMode;
    private BaiduSDKReceiver mBaiduReceiver;
    /**
     * Static and shared by the listener, report(), me() and onPause. It holds the last fix as the
     * location client returned it, before conversion to Baidu map coordinates. It is null until
     * the first fix and again after each pause.
     */
    static BDLocation lastLocation;
    static int i;
    /**
     * Static reference to the latest instance; BaiduSDKReceiver uses it as the Context for its
     * toasts.
     */
    public static BadReportActivity instance;
    Handler handler,handlerCX;
    Runnable runnable,runnableCX;
    android.app.AlertDialog.Builder builder = null;
    Boolean isGZ=false,isCX=false;
    ImageButton picUrlImageView;
    long lCount = 0,mTime;
    ProgressDialog progressDialog;
    LocationClient mLocClient;
    private PopMenu popMenu;
    private boolean progressShow;	//上传时的进度框
    /**
     * Request code 1 passed to startActivityForResult for SelectImageActivity and checked again in
     * onActivityResult.
     */
    private int REQUEST_CODE_SELECT_IMAGE = 0x01;
    /**
     * Local file path of the chosen photo; an empty or null value makes report() skip the upload
     * and send an empty picUrl.
     */
    String localpicUrl;

    RadioGroup.OnCheckedChangeListener radioButtonListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The lookups and listeners below depend on the layout, so setContentView must come first.
        // The location client is only built here and is started later by onResume.
        super.onCreate(savedInstanceState);
        instance = this;
        // The Baidu map SDK must be initialized before a layout containing a MapView is inflated,
        // so this call comes before setContentView.
        SDKInitializer.initialize(getApplicationContext());
        setContentView(R.layout.activity_badreport);
        mMapView = (MapView) findViewById(R.id.bmapView);
        locationTextView = (TextView) findViewById(R.id.tv_location);
        locationDescEditView = (EditText) findViewById(R.id.et_desc);
        signoutButton = (Button) findViewById(R.id.btn_dangerreport);
        signoutButton.setOnClickListener(this);
        picUrlImageView = (ImageButton) findViewById(R.id.btn_selectimg);
        picUrlImageView.setOnClickListener(this);
        popMenu = new PopMenu(this);
        popMenu.addItems(new String[]{"历史记录"});
        popMenu.setOnItemClickListener(this);
        moreButton = (Button) findViewById(R.id.btn_more);

        Intent intent = getIntent();

        double childLat = intent.getDoubleExtra("latitude", 0);
        mCurrentMode = MyLocationConfiguration.LocationMode.NORMAL;
        mBaiduMap = mMapView.getMap();
        // 设置初始化比例尺级别
        MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.zoomTo(15);
        // Starting zoom of 15; the first fix later animates to 17 when isFirst is still true.
        mBaiduMap.setMapStatus(mapStatusUpdate);
        initMapView();
        // A latitude of 0, or no extra at all, means no position was passed in. The device
        // position is always located; when a point is given, the map is centered on it.
        if (childLat == 0) {
            mMapView = (MapView) findViewById(R.id.bmapView);
            // Turns on the SDK's my-location layer in NORMAL mode with the default icon; only this
            // branch, with no passed-in point, configures it.
            MyLocationConfiguration configeration = new MyLocationConfiguration(mCurrentMode, true, null);
            mBaiduMap.setMyLocationConfigeration(configeration);
            showMapWithLocationClient();
        } else {
            double longitude = intent.getDoubleExtra("longitude", 0);
            intent.getStringExtra("address");
            LatLng childLatLng = new LatLng(childLat, longitude);
            MapStatus mapStatus = new MapStatus.Builder().target(childLatLng).build();
            BaiduMapOptions baiduMapOptions = new BaiduMapOptions();
            baiduMapOptions.mapStatus(mapStatus);
            mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(mapStatus));
            latChildLng = childLatLng;
            // Clearing isFirst stops the first fix from moving the camera away from the passed-in
            // point, while the device is still located.
            isFirst = false;
            showMapWithLocationClient();
        }
        // Tapping a marker centers the map on it and shows its "address" extra in a red-on-white
        // text window just above it. Returning true consumes the tap. Any exception while building
        // the window is swallowed, and the tap is still consumed.
        mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                try {
                    mBaiduMap.hideInfoWindow();
                    LatLng ll = marker.getPosition();
                    // Moves the anchor 47 screen pixels up and maps it back to a LatLng, so the
                    // window sits above the marker icon rather than over it.
                    Point p = mBaiduMap.getProjection().toScreenLocation(ll);
                    // 信息框显示在标记点上方
                    p.y -= 47;
                    LatLng llInfo = mBaiduMap.getProjection().fromScreenLocation(p);

                    TextView view = new TextView(getApplicationContext());
                    view.setTextColor(0xFFFF0000);
                    view.setBackgroundColor(0xFFFFFFFF);
                    view.setPadding(30, 20, 30, 50);
                    view.setSingleLine(false);
                    view.setWidth(500);

                    if (marker.getExtraInfo().getString("address") != null)
                        view.setText(marker.getExtraInfo().getString("address"));

                    InfoWindow mInfoWindow = new InfoWindow(view, llInfo, 0);
                    // 显示InfoWindow
                    MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newLatLng(ll);
                    mBaiduMap.setMapStatus(mapStatusUpdate);
                    mBaiduMap.showInfoWindow(mInfoWindow);

                }catch (Exception e){}
                return true;
            }
        });

        //接收百度SDK的错误广播：
        IntentFilter locationFilter = new IntentFilter();
        // These two action strings are what BaiduSDKReceiver compares against; adding an action
        // here needs a matching branch there.
        locationFilter.addAction("permission check error");
        locationFilter.addAction("network error");
        mBaiduReceiver = new BaiduSDKReceiver();
        // Registered here and unregistered in onDestroy; the two calls must stay paired or the
        // receiver leaks or the unregister throws.
        registerReceiver(mBaiduReceiver, locationFilter);

        mBaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {

            /**
             * 地图单击事件回调函数
             *
             * @param point 点击的地理坐标
             */
            @Override
            public void onMapClick(LatLng point) {
                // Any tap on the map, outside markers and POIs, closes an open info window.
                mBaiduMap.hideInfoWindow();
            }

            /**
             * 地图内 Poi 单击事件回调函数
             *
             * @param poi 点击的 poi 信息
             */
            @Override
            public boolean onMapPoiClick(MapPoi poi) {
                // Returning false leaves POI taps unconsumed, so this listener does nothing for
                // them.
                return false;
            }
        });
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_selectimg:
               // If the storage permission is not granted yet, PermissionTool handles it under
               // request code 1003, and this tap does nothing more; the user has to tap again
               // afterwards.
               if (!PermissionTool.checkPermissionX(this,
                        1003,
                        "android.permission.READ_EXTERNAL_STORAGE")) return;
                startActivityForResult(new Intent(this,
                        SelectImageActivity.class),
                        REQUEST_CODE_SELECT_IMAGE);
                break;
            case R.id.btn_dangerreport://报送
                report();
                break;
        }
    }
    public void report() {
        // The confirmation dialog can be dismissed by touching outside it; only the positive
        // button starts the upload thread. The negative button does nothing beyond closing the
        // dialog.
        new android.app.AlertDialog.Builder(this)
                .setTitle("是否确认故障上报")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        progressShow = true;
                        // Cancelling this dialog does not stop the HTTP calls already in flight;
                        // it only flags the thread so that it posts no further dismiss, toast or
                        // finish.
                        final ProgressDialog pd = new ProgressDialog(
                                BadReportActivity.this);// 等待dialog
                        // Written on the UI thread by the cancel listener and read by the worker
                        // thread and its posted runnables, hence an AtomicBoolean rather than a
                        // plain flag.
                        final AtomicBoolean cancelled = new AtomicBoolean(false);
                        pd.setCancelable(true);// 必须写在show之前
                        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                cancelled.set(true);
                                progressShow = false;
                            }
                        });
                        pd.setMessage("正在故障上报...");
                        pd.show();
                        // Network calls run off the UI thread; every UI change from here is posted
                        // back through runOnUiThread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                String picUrl = "";
                                if(!StringUtils.isEmpty(localpicUrl)){
                                    UploadState state = null;
                                    // 未取得图片地址时重新上传，直到取消或网络错误
                                    while (StringUtils.isEmpty(picUrl)) {
                                        if (cancelled.get()) {
                                            return;
                                        }

                                        // A retCode of 0 with an empty retInfo keeps the loop
                                        // going and uploads again. For example, a server reply of
                                        // errno 0 with data "" repeats the whole upload, while a
                                        // reply with a path ends the loop with picUrl set to that
                                        // path.
                                        state = uploadPic(localpicUrl);
                                        if (state.retCode == -1) {
                                            if (cancelled.get()) {
                                                return;
                                            }
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        // Checks isFinishing before dismissing, because the
                                                        // dialog belongs to this activity and the post may
                                                        // run as it closes.
                                                        if (!isFinishing())
                                                            pd.dismiss();
                                                        Toast.makeText(getApplicationContext()
                                                                , "网络错误," +
                                                                        "请检查网络连接", Toast.LENGTH_SHORT).show();
                                                    } catch (Throwable e) {
                                                    }
                                                }
                                            });
                                            return;
                                        }
                                        picUrl = state.retInfo;
                                    }
                                }

                                // Form fields for the report: an empty picUrl means no photo, and
                                // type is always the fixed fault-repair label.
                                List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                                params.add(new BasicNameValuePair("picUrl", picUrl));
                                params.add(new BasicNameValuePair("type", "故障报修"));
                                params.add(new BasicNameValuePair("content", locationDescEditView.getText().toString() ));
                                params.add(new BasicNameValuePair("location", locationTextView.getText().toString()));
                                // Coordinates are added only when a fix is held; right after a
                                // pause lastLocation is null, and the report then goes without
                                // latitude and longitude.
                                if(lastLocation!=null) {
                                    params.add(new BasicNameValuePair("latitude", String.valueOf(lastLocation.getLatitude())));
                                    params.add(new BasicNameValuePair("longitude", String.valueOf(lastLocation.getLongitude())));
                                }
                                // A synchronous request through the app's OA wrapper; its state
                                // object supplies both the success flag and the error text shown
                                // below.
                                final HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper4OA("restapi/abnormal/abnormalReport",
                                        params, false);
                                if (state.getState()) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // A cancelled report produces no toast and leaves the
                                            // activity open even if the server accepted it.
                                            if (cancelled.get()) {
                                                return;
                                            }
                                            pd.dismiss();
                                            Toast.makeText(BadReportActivity.this, "故障上报成功",
                                                    Toast.LENGTH_SHORT).show();
                                            // On success the activity closes, so the form and the
                                            // chosen photo are discarded.
                                            finish();
                                        }
                                    });
                                }
                                else
                                {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (cancelled.get()) {
                                                return;
                                            }
                                            pd.dismiss();
                                            // Shows the server's or wrapper's error text and keeps
                                            // the screen open so the user can submit again.
                                            Toast.makeText(BadReportActivity.this, state.getErrInfo(),
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }

                            }
                        }).start();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show().setCanceledOnTouchOutside(true);
    }

    public UploadState uploadPic(String bitmapPath) {
        // Uploads one compressed image and returns retCode 0 with the server path in retInfo, or
        // retCode -1 with an empty retInfo. Failures such as a missing image, an I/O error, a
        // non-JSON reply or a missing errno field all end in -1. It blocks on the network, so
        // callers must run it off the UI thread.
        final UploadState state = new UploadState();
        getContentResolver();
        try {
            // The upload endpoint is built from the SDK base URL, so the base URL must end with a
            // slash.
            URL url = new URL(ChatSDK.getHttpBaseUrl() + "app/uploadImg.action");


            HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
            httpConn.setDoOutput(true);
            httpConn.setDoInput(true);
            httpConn.setRequestMethod("POST");
            httpConn.setUseCaches(false);
            httpConn.setInstanceFollowRedirects(true);
            // Sends the stored session id as a cookie so the upload is tied to the logged-in
            // session.
            httpConn.setRequestProperty("Cookie", "JSESSIONID=" + COMMON_DATA.strCookie);
            httpConn.setRequestProperty("Content-Type", "multpart/form-data;");

            // The file extension and a freshly generated file id go in request headers, not in the
            // body.
            httpConn.setRequestProperty("ext", "jpg");
            String id = FileUtils.genFileId();
            httpConn.setRequestProperty("id", id);

            // A null stream from the compressor ends the upload with -1 before any bytes are
            // written to the connection.
            ByteArrayOutputStream bao = ImageUtils.getImage2SizeCompress2Output(bitmapPath);
            if (bao == null) {
                state.retCode = -1;
                state.retInfo = "";
                return state;
            }
            OutputStream os = httpConn.getOutputStream();
            InputStream is = new ByteArrayInputStream(bao.toByteArray());
            int len;
            byte[] data = new byte[1024];
            // Copies the compressed bytes into the request body in 1024-byte chunks; the raw image
            // is the whole body, with no multipart framing.
            while ((len = is.read(data)) != -1) {
                os.write(data, 0, len);
            }

            InputStream in2 = httpConn.getInputStream();

            BufferedReader in = new BufferedReader(
                    new InputStreamReader(in2));

            String result = "";
            String temp = "";
            // Response lines are joined with their line breaks dropped, which leaves a JSON reply
            // intact since the breaks only separate tokens.
            while ((temp = in.readLine()) != null)
                result += temp;

            httpConn.disconnect();
            bao.reset();
            JSONObject obj = new JSONObject(result);
            // errno 0 means the upload succeeded and data holds the server path of the image. Any
            // other value yields retCode -1 with an empty retInfo, so the caller stops and shows
            // an error.
            int errno = obj.getInt("errno");
            if (errno == 0) {
                state.retCode = 0;
                state.retInfo = obj.getString("data");
            } else {
                state.retCode = -1;
                state.retInfo = "";
            }
            return state;
        } catch (Throwable e) {
            state.retCode = -1;
            state.retInfo = "";
            return state;
        }
    }

    /**
     * retCode is -1 when the upload failed or was refused and must not be retried, and 0 when the
     * server accepted it. retInfo holds the image path, or an empty string when none was returned.
     */
    class UploadState {
        public int retCode;
        public String retInfo;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_SELECT_IMAGE) {
            // An empty path is treated as the picker failing to produce an image, and the
            // previously chosen photo, if any, is kept.
            String path = intent.getStringExtra("path");
            if (!StringUtils.isEmpty(path)) {
                localpicUrl = path;
                ImageLoader.getInstance().displayImage("file://" + localpicUrl, picUrlImageView, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        // On a display failure the placeholder icon is shown again, but the path
                        // stays selected.
                        picUrlImageView.setImageResource(R.drawable.friend_icon_addpic_focused);
                    }

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        // do nothing
                    }
                });
            } else {
                Toast.makeText(this, "内存不足，请稍候再试", Toast.LENGTH_LONG).show();
            }
        }
    }
    /**
     * 使用百度SDK 位置请求类
     */
    private void showMapWithLocationClient() {
        // Opens a spinner that only the back key can close, because touches outside are ignored;
        // the first fix dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("正在确定你的位置...");
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // 取消正在加载，并退出
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                Log.d(TAG, "cancel retrieve location");
                // Cancelling the location wait closes the whole screen, because a report without a
                // location is not offered.
                finish();
            }
        });
        progressDialog.show();
        // The client is created and configured but not started here; onResume starts it, and it
        // runs after onCreate on every launch.
        mLocClient = new LocationClient(this);
        mLocClient.registerLocationListener(myListener); // 注册监听函数
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);// 打开gps
        option.setCoorType("gcj02"); // 设置坐标类型
        // Requests a fix every 30000 ms, so the marker and address refresh at most every 30
        // seconds while the screen is visible.
        option.setScanSpan(30000);
        // Asking for full address data is what makes getAddrStr return the text written into
        // locationTextView.
        option.setAddrType("all");// 详细信息
        mLocClient.setLocOption(option);
    }

    /**
     * 监听函数，有位置更新时，更新当前位置的图标
     *
     */
    public class MyLocationListenner implements BDLocationListener {


        @Override
        public void onReceiveLocation(BDLocation location) {
            if (location == null) {
                return;
            }
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // Compares doubles exactly, so any small drift in the reported position counts as a
            // new fix and redraws the marker.
            if (lastLocation != null) {
                if (lastLocation.getLatitude() == location.getLatitude()
                        && lastLocation.getLongitude() == location.getLongitude()) {
                    return;
                }
            }
            lastLocation = location;
            // Clearing every overlay first keeps exactly one marker on the map, the latest
            // position.
            mBaiduMap.clear();     //百度地图清除marker（标记点）
            LatLng ll = new LatLng(lastLocation.getLatitude(),
                    lastLocation.getLongitude());
            // Converts the fix from COMMON coordinates into the map's own system before placing
            // the marker; me() and child() use the same conversion.
            CoordinateConverter c = new CoordinateConverter();
            c.coord(ll);
            c.from(CoordinateConverter.CoordType.COMMON);
            LatLng desLatLng = c.convert();
            BitmapDescriptor bd = BitmapDescriptorFactory
                    .fromResource(R.drawable.icon_marka);
            OverlayOptions ooA = new MarkerOptions().position(desLatLng).icon(bd)
                    .zIndex(4).draggable(true);
            mBaiduMap.addOverlay(ooA);
            // Whatever text is shown here is sent as the location field by report().
            locationTextView.setText(lastLocation.getAddrStr());
            if (isFirst) {
                isFirst = false;
                MapStatusUpdate u = MapStatusUpdateFactory
                        .newLatLngZoom(desLatLng, 17);     //设置缩放的参数
                mBaiduMap.animateMapStatus(u);
            }
        }
    }
    @Override
    protected void onPause() {
        // Stopping the client here and starting it in onResume keeps location requests limited to
        // when the screen is in front.
        mMapView.onPause();
        if (mLocClient != null)
            mLocClient.stop();
        super.onPause();
        // Clearing the shared fix means the first fix after resuming is always drawn, and no stale
        // coordinates are reported.
        lastLocation = null;
    }

    @Override
    protected void onResume() {
        // Forwards the lifecycle to the map view and restarts periodic location requests.
        mMapView.onResume();
        if (mLocClient != null)
            mLocClient.start();
        super.onResume();

    }

    @Override
    protected void onDestroy() {
        // 退出时销毁定位
        if (mLocClient != null) {
            mLocClient.stop();
        }
        // 销毁地图
        mMapView.onDestroy();
        // 注销百度SDK广播接收
        unregisterReceiver(mBaiduReceiver);
        super.onDestroy();
    }

    /**
     * Enables long clicks on the map view; no long-click listener is set in this activity.
     */
    private void initMapView() {
        mMapView.setLongClickable(true);
    }
    //页面返回事件：
    @Override
    public void back(View v) {
        // Closes the screen; the layout's back control reaches this method through the base
        // activity's back handler.
        finish();
    }
    /**
     * 接受广播
     *
     */
    public class BaiduSDKReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String s = intent.getAction();
            if (s.equals("permission check error")) {
                Toast.makeText(instance,
                        "key 验证出错! 请在 AndroidManifest.xml 文件中检查 key 设置", Toast.LENGTH_SHORT).show();
            } else if (s.equals("network error")) {
                Toast.makeText(instance, "网络出错", Toast.LENGTH_SHORT).show();
            }
        }
    }
    //经纬度类：
    class LocationInfo {
        public double lnt;
        public double lng;
        public String address;//当前位置（用于中文解析）
    }

    /*程序辅助***********************************************************************************************************************************************************/
    @Override
    public void onItemClick(int position) {
        if (position == 0) {
            // Position 0 is the only item added to the menu, the history entry; it opens
            // HistoryLocationActivity with a fixed title.
            Intent intent = new Intent(this, HistoryLocationActivity.class);
            intent.putExtra("title", "我的足迹");
            startActivity(intent);
        }
    }
    /*地图应用***********************************************************************************************************************************************************/
    //弹出框
    public void showMenu(View view) {
        // Shows the menu built in onCreate as a dropdown anchored under the tapped view.
        popMenu.showAsDropDown(view);
    }
    //定位到我
    public void me(View v){
        // lastLocation is null until a fix arrives and again after each pause; the tap is then
        // ignored.
        if (lastLocation == null) return;
        // Converts the stored fix the same way the listener does, so the camera lands on the
        // marker, and zooms to 17.
        CoordinateConverter converter = new CoordinateConverter();
        converter.coord(new LatLng(lastLocation.getLatitude(),lastLocation.getLongitude()));
        converter.from(CoordinateConverter.CoordType.COMMON);
        LatLng convertLatLng = converter.convert();
        MapStatusUpdate u =
                MapStatusUpdateFactory.newLatLngZoom(convertLatLng, 17);
        mBaiduMap.animateMapStatus(u);
    }
    public void child(View v){
        // Recenters at zoom 17 on the point passed in through the launch intent, converted like
        // the device fix.
        CoordinateConverter converter = new CoordinateConverter();
        // latChildLng is set only when a position was passed in; otherwise the tap is ignored.
        if (latChildLng == null) return;
        converter.coord(latChildLng);
        converter.from(CoordinateConverter.CoordType.COMMON);
        LatLng convertLatLng = converter.convert();
        MapStatusUpdate u =
                MapStatusUpdateFactory.newLatLngZoom(convertLatLng, 17);
        mBaiduMap.animateMapStatus(u);
    }

    //TODO 刷新地图
    public void fresh(View v){

    }
}
