package com.cytenix.webview;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.dramero.ChatSDK;
import com.dramero.ChatType;
import com.dramero.util.HTTPUtil;
import com.dramero.util.HttpRequestionState;
import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.activity.BaseActivity;
import com.cytenix.chatoa4government.activity.DownloadFileActivity;
import com.cytenix.chatoa4government.activity.LoginActivity;
import com.cytenix.chatoa4government.activity.VoiceCallActivity;
import com.cytenix.chatoa4government.receiver.BlueToothReceiver;
import com.cytenix.chatoa4government.utils.FileUtil;
import com.dramero.util.FileUtils;
import com.cytenix.chatoa4government.utils.StringUtils;
import com.zxing.CaptureActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Web container screen; most behaviour is wired up in init from the launching intent's extras.
 */
public class WebViewActivity extends BaseActivity {
    /**
     * Request code for the file or camera chooser; onActivityResult passes it to onActivityCall
     * whatever the result code.
     */
    public static final int REQUEST_CODE_FILE_CHOOSER = 10001;
    /**
     * Request code for the camera scanner; only a RESULT_OK reply with this code is sent back to
     * the page.
     */
    public static final int REQUEST_CODE_SCAN = 10000;

    WebView webView;
    TextView titleView;
    private String url;
    private String title;
    private HashMap<String,String> params;
    private String cacheData;
    /**
     * Scanned values collected from SCAN_ACTION broadcasts until the user confirms; it is static,
     * so every instance of this activity shares it.
     */
    public static String scanData="";
    /**
     * Set on the Bluetooth scanning path to the same value the camera path passes as scanTypeKey.
     */
    public static int SCAN_TYPE_KEY;
    /**
     * Pending upload callback from the openFileChooser overloads, which take a single Uri.
     */
    private ValueCallback mUploadCallBack;
    /**
     * Pending upload callback from onShowFileChooser, which takes a Uri array; onActivityCall uses
     * this one on API 21 and above.
     */
    private ValueCallback mUploadCallBackAbovel;
    /**
     * Where the camera is told to save its photo; a new name is chosen on each showFileChooser
     * call, so a file found here belongs to the latest chooser.
     */
    private String mCameraFilePath;
    /**
     * The one listener for FileDownTask; each setDownloadCallback call replaces it, so a running
     * download reports to whichever listener was set last.
     */
    private DownCallBack callback;
    /**
     * Created with the activity, registered in onCreate and unregistered in onDestroy.
     */
    private BroadCastReceive scanReceiver = new BroadCastReceive();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_webview);
        // init runs first so webView and cacheData handling are set up before any scan broadcast
        // can arrive.
        init();
        registerReceiver(scanReceiver, new IntentFilter("SCAN_ACTION"));


    }

    /**
     * Requires the launching intent to carry extras; if getExtras() returns null, the first
     * getString call throws.
     */
    private void init() {
        webView = (WebView) findViewById(R.id.webView);
        titleView = (TextView) findViewById(R.id.tv_title);

        // The title is kept in a field because the scan branch later shows it again with a
        // scan-mode suffix.
        title =getIntent().getExtras().getString("title");

        if(!StringUtils.isEmpty(title))
            ((TextView) findViewById(R.id.tv_title)).setText(title);
        url =getIntent().getExtras().getString("url");


        // Optional extra values to send as cookies; an absent map is replaced with an empty one so
        // the signing values can still be added.
        params =(HashMap<String,String>)getIntent().getExtras().getSerializable("params");


        if(params==null)
            params =new HashMap<String, String>();
        // All three signing values come from this one millisecond timestamp string, so they always
        // match each other.
        String timestamp = String.valueOf(new Date().getTime());
        params.put("timestamp",timestamp);
        String flag1 = ChatSDK.Instance().getUserFlag1(timestamp);
        params.put("UserFlag1",flag1);
        params.put("date_signatrue",ChatSDK.Instance().getHTTPFlag(timestamp));
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        String userAgent = webSettings.getUserAgentString();
        // The page sees the default user agent followed by the fixed app suffix.
        webSettings.setUserAgentString(userAgent + "; TcxLife/OA-App");
        // Reads the same "url" key as above, so url keeps the same value.
        url = getIntent().getStringExtra("url");
        String extraTitle = getIntent().getStringExtra("title");
        if (extraTitle != null && extraTitle != ""){
            titleView.setText(extraTitle);
        }
        // A non-empty URL means a remote page with the bridge and upload support; otherwise HTML
        // from the "content" extra is shown.
        if (!org.apache.commons.lang3.StringUtils.isEmpty(url)) {


            // Each entry becomes its own cookie for the page URL, such as "timestamp=<millis>", so
            // the first request already carries the signature values.
            for(String key : params.keySet()) {
                synCookies(this,url,key+"="+params.get(key));
            }


            webView.loadUrl(url);

            webView.setWebViewClient(new WebViewClient() {

                // Returns true for every non-empty URL, so the WebView never navigates by itself;
                // ordinary URLs are loaded again at the end and bridge URLs are handled here.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, final String url) {


                    try {
                        if(TextUtils.isEmpty(url))
                            return false;
                        // Phone links go to the system dialer instead of the WebView.
                        if (url.startsWith("tel:")) {
                            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
                            return true;
                        }
                        // The whole URL is decoded first, so the marker can still be found if the
                        // page percent-encoded it.
                        String result = URLDecoder.decode(url, "utf-8");
                        if (result.contains("tcxLifeJsBridge://")) {
                            String space = result.split("tcxLifeJsBridge://")[1];
                            // Kept encoded as the first argument of later JsDo calls, so the page
                            // can tell which request a scan result answers.
                            cacheData =URLEncoder.encode("tcxLifeJsBridge://"+space,"utf-8");
                            // Decoded a second time, so a payload the page percent-encoded twice
                            // ends up as plain JSON text.
                            result = URLDecoder.decode(space, "utf-8");
                            JSONObject jsonObject=new JSONObject(result);
                            // optString returns an empty string for missing keys, so a request
                            // with no type matches no branch and does nothing.
                            String fun = jsonObject.optString("type");
                            final String urls = jsonObject.optString("url");
                            String id=jsonObject.optString("id");

                            // A type equal to the marker itself sends the user to the login screen
                            // and closes this page.
                            if ("tcxLifeJsBridge://".equals(fun)) {
                                startActivity(new Intent(WebViewActivity.this, LoginActivity.class));
                                WebViewActivity.this.finish();
                            } else if ("tel".equals(fun)) {
                                String tel=jsonObject.optString("tel");
                                // Starts an outgoing call screen with the number behind a fixed
                                // prefix, used both as user id and display name.
                                startActivity(new Intent(WebViewActivity.this, VoiceCallActivity.class).putExtra("userId","0888"+tel)
                                        .putExtra("username","0888"+tel).putExtra("headUrl","").
                                                putExtra("isComingCall",false).putExtra("chatType", ChatType.Chat.ordinal()));
                            }

                            //扫描模式：未连接蓝牙扫描枪时打开相机扫描
                            else if ("scanOrderProduct".equals(fun) || "scanOrderProductCheck".equals(fun)) {

                                    // Marks the title so the user can see the page is waiting for
                                    // scans.
                                    if (!StringUtils.isEmpty(title)) {
                                        ((TextView) findViewById(R.id.tv_title)).setText(title+"(扫描模式)");
                                    }

                                // Without a connected Bluetooth scanner, the camera scanner opens
                                // and its result comes back through onActivityResult. With one
                                // connected, earlier scans are cleared and the results arrive as
                                // SCAN_ACTION broadcasts.
                                if (!BlueToothReceiver.isconnect) {
                                    Intent intent = new Intent(WebViewActivity.this, CaptureActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.putExtra("scanTypeKey", 10002);
                                    intent.putExtra("url", urls);
                                    startActivityForResult(intent, REQUEST_CODE_SCAN);
                                }else {
                                    SCAN_TYPE_KEY=10002;
                                    scanData="";
                                }

                            } else if ("orientationPortrait".equals(fun)) {
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                            } else if ("orientationLandscape".equals(fun)) {
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            } else if("shareFile".equals(fun)){ //分享文件

                                String up =jsonObject.optString("url");
                                // Relative paths are joined to the base HTTP address from
                                // ChatSDK.getHttpUrl.
                                if(!up.startsWith("http://") && !up.startsWith("https://"))
                                {
                                    up =ChatSDK.getHttpUrl()+up;
                                }

                                String name=jsonObject.optString("name");
                                // Blocking HEAD request; the size is 0 if the request fails and -1
                                // if the server sends no usable length, and it is passed on as
                                // text either way.
                                long size =getFileLength(up);

                                Intent intent = new Intent(WebViewActivity.this,DownloadFileActivity.class);
                                intent.putExtra("remoteUrl",up);
                                intent.putExtra("name",name);
                                intent.putExtra("size",String.valueOf(size));
                                intent.putExtra("type","shareFile");
                                startActivity(intent);


                            }
                            else if("sharePDF".equals(fun))
                            {

                                // Asks the server to render the order as a PDF, downloads the
                                // returned file and offers it to other apps. The dialog cannot be
                                // cancelled, so every branch below dismisses it on the UI thread.
                                final String ORDER_ID =id;
                                final ProgressDialog pd = new ProgressDialog(WebViewActivity.this);
                                pd.setCancelable(false);
                                pd.setMessage("正在加载中...");
                                pd.show();
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        List<BasicNameValuePair> parms = new ArrayList<BasicNameValuePair>();
                                        parms.add(new BasicNameValuePair("ORDER_ID",ORDER_ID));
                                        parms.add(new BasicNameValuePair("PRINT_TYPE","pdf"));
                                        // Runs on the new thread because it is a network call; a
                                        // false state means no file is fetched.
                                        HttpRequestionState stat = HTTPUtil.HTTPRequstionWrapper4OA("restapi/print/printOrderXlsOrPdf",parms,false);
                                        if(stat.getState()){

                                            try {
                                                // The download address is in the "obj" field; if
                                                // that field is missing, getString throws and the
                                                // outer catch dismisses the dialog.
                                                final String url = stat.jsonObject.getString("obj");
                                                try {
                                                    // The download runs in FileDownTask, whose success
                                                    // and error callbacks run on its worker thread, so
                                                    // each one switches to the UI thread.
                                                    setDownloadCallback(url, new DownCallBack() {
                                                        @Override
                                                        public void onSuccess(final File file) {
                                                            runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    pd.dismiss();


                                                                    // Shares the file through a chooser. The
                                                                    // read-permission flag lets the receiving app open
                                                                    // the Uri from FileUtil.FileToUri, and NEW_TASK is
                                                                    // added to the intent.
                                                                    final String filePath = file.getAbsolutePath();
                                                                    Intent intent = new Intent(Intent.ACTION_SEND);
                                                                    intent.putExtra(Intent.EXTRA_STREAM, FileUtil.FileToUri(new File(filePath)));
                                                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                                    intent.setType("*/*");
                                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                                    startActivity(Intent.createChooser(intent, "发送文件"));
                                                                }
                                                            });
                                                        }

                                                        @Override
                                                        public void onProgress(final int progress, String msg) {
                                                            runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {

                                                                }
                                                            });
                                                        }

                                                        @Override
                                                        public void onError(int state, String msg, final File file) {
                                                            runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    pd.dismiss();
                                                                    if(file!=null && file.exists() && file.isFile())
                                                                        file.delete();
                                                                    String err = getResources().getString(R.string.Failed_to_download_file);
                                                                    Toast.makeText(WebViewActivity.this, err + msg, Toast.LENGTH_SHORT).show();
                                                                }

                                                            });
                                                        }
                                                    });
                                                }catch (Exception e){
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            pd.dismiss();
                                                        }
                                                    });
                                                }


                                            }catch (Exception e){
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        pd.dismiss();
                                                    }
                                                });
                                            }
                                        }else{
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    pd.dismiss();
                                                }
                                            });
                                        }
                                    }
                                }).start();
                            }
                            else if("shareExcel".equals(fun))
                            {

                                // Same flow as the PDF branch, but the server is asked for a
                                // spreadsheet.
                                final String ORDER_ID =id;
                                final ProgressDialog pd = new ProgressDialog(WebViewActivity.this);
                                pd.setCancelable(false);
                                pd.setMessage("正在加载中...");
                                pd.show();
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        List<BasicNameValuePair> parms = new ArrayList<BasicNameValuePair>();
                                        parms.add(new BasicNameValuePair("ORDER_ID",ORDER_ID));
                                        parms.add(new BasicNameValuePair("PRINT_TYPE","xls"));
                                        // The PRINT_TYPE value above is the only difference from
                                        // the PDF request.
                                        HttpRequestionState stat = HTTPUtil.HTTPRequstionWrapper4OA("restapi/print/printOrderXlsOrPdf",parms,false);
                                        if(stat.getState()){

                                            try {
                                                final String url = stat.jsonObject.getString("obj");
                                                try {
                                                    setDownloadCallback(url, new DownCallBack() {
                                                        @Override
                                                        public void onSuccess(final File file) {
                                                            runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    pd.dismiss();


                                                                    // Same share chooser as in the PDF branch.
                                                                    final String filePath = file.getAbsolutePath();
                                                                    Intent intent = new Intent(Intent.ACTION_SEND);
                                                                    intent.putExtra(Intent.EXTRA_STREAM,FileUtil.FileToUri(new File(filePath)));
                                                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                                    intent.setType("*/*");
                                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                                    startActivity(Intent.createChooser(intent, "发送文件"));



                                                                }
                                                            });
                                                        }

                                                        @Override
                                                        public void onProgress(final int progress, String msg) {
                                                            runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {

                                                                }
                                                            });
                                                        }

                                                        @Override
                                                        public void onError(int state, String msg, final File file) {
                                                            runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    pd.dismiss();
                                                                    // A partial spreadsheet is removed for the same
                                                                    // reason as in the PDF branch.
                                                                    if(file!=null && file.exists() && file.isFile())
                                                                        file.delete();
                                                                    String err = getResources().getString(R.string.Failed_to_download_file);
                                                                    Toast.makeText(WebViewActivity.this, err + msg, Toast.LENGTH_SHORT).show();
                                                                }

                                                            });
                                                        }
                                                    });
                                                }catch (Exception e){
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            pd.dismiss();
                                                        }
                                                    });
                                                }


                                            }catch (Exception e){
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        pd.dismiss();
                                                    }
                                                });
                                            }
                                        }else{
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    pd.dismiss();
                                                }
                                            });
                                        }
                                    }
                                }).start();
                            }
                        } else
                            view.loadUrl(url);
                    }catch (UnsupportedEncodingException e) {
                        // A malformed bridge payload is logged only; true is still returned, so
                        // the page does not navigate.
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch ( Exception e) {
                        e.printStackTrace();
                    }
                    // Reached after every case except the empty URL and the dialer, so navigation
                    // is always handled here.
                    return true;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                }


            });
            // The three openFileChooser overloads have no @Override; they match the methods
            // WebView versions before API 21 call. onShowFileChooser is the standard override for
            // later versions.
            webView.setWebChromeClient(new WebChromeClient(){
                public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                    mUploadCallBack = uploadMsg;
                    showFileChooser();
                }
                public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
                    mUploadCallBack = uploadMsg;
                    showFileChooser();
                }
                public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                    mUploadCallBack = uploadMsg;
                    showFileChooser();
                }
                @SuppressWarnings("all")
                public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                   // Stored until onActivityCall or clearUploadMessage answers it; returning true
                   // tells the WebView the app will answer.
                   mUploadCallBackAbovel= filePathCallback;
                    showFileChooser();
                    return true;
                }
            });


        }else{

            // Inline HTML path: no cookies, bridge or upload handling are set up.
            webView.getSettings().setDefaultTextEncodingName("UTF-8");
            String content =getIntent().getStringExtra("content");
            // If the "content" extra is missing, null is passed as the page data.
            webView.loadData(content, "text/html;charset=UTF-8", null);

            webView.setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, final String url) {
                    // Links inside inline content open in this same WebView.
                    view.loadUrl(url);
                    return true;
                }
            });


        }

    }

    /**
     * Builds a javascript: URL that calls the page's JsDo(val, data) with both values in single
     * quotes. A null data becomes the text null inside the quotes.
     */
    private void doJS(String code,String val,String data){
        // escape the value so it stays inside the JS string literal
        String safeData = data == null ? null : data.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
        // Backslashes are escaped before quotes, so "a'b" becomes a\'b in the script and reaches
        // JsDo as a'b without a doubled escape.
        webView.loadUrl("javascript:JsDo('"+val+"','"+safeData+"')");
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The camera scanner returns its text under "callData"; a cancelled scan sends nothing to
        // the page.
        if(resultCode == RESULT_OK&& requestCode ==REQUEST_CODE_SCAN){
            String result = data.getStringExtra("callData");
            doJS("JsDo",cacheData,result);

        }
        // Forwarded even when cancelled, so onActivityCall can answer the pending upload callback
        // with null and free the file input.
        if(requestCode == REQUEST_CODE_FILE_CHOOSER){
           onActivityCall(requestCode,resultCode, data);
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate.
        unregisterReceiver(scanReceiver);

    }

    /**
     * Click handler for the back view: moves back in the page history first and closes the screen
     * only when there is no history.
     */
    public void back(View v){
        if(webView.canGoBack())
            webView.goBack();
        else
            super.back(v);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key also moves back through page history before leaving the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Stores one "name=value" cookie for the URL. CookieSyncManager is created and synced for
     * older platform versions, which need it before cookies persist.
     */
    private void synCookies(Context context, String url, String cookies) {
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setCookie(url, cookies);
        CookieSyncManager.getInstance().sync();
    }



    /**
     * Handles results from a Bluetooth scanner. Each scan opens a dialog showing the values
     * collected so far, a line break and the new value. Rescan drops everything, continue appends,
     * and confirm appends and sends. For example, after "A" was kept, scanning "B" and pressing
     * continue gives "AB"; scanning "C" and pressing confirm sends "ABC" to JsDo and empties the
     * buffer.
     */
    class BroadCastReceive extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("SCAN_ACTION")) {
                final String callData = intent.getStringExtra("data");
                AlertDialog.Builder builder = new AlertDialog.Builder(WebViewActivity.this);
                builder.setTitle("提示");
                builder.setMessage(scanData+ "\n" + callData);
                builder.setCancelable(false);
                builder.setNeutralButton("重新扫描", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Discards every value collected so far, and the new value as well.
                        scanData="";
                    }
                });
                builder.setNegativeButton("继续扫描", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        scanData +=callData;
                    }
                });
                builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                            scanData+=callData;
                            // Uses cacheData, so the result goes to the bridge request that
                            // started scan mode.
                            doJS("JsDo",cacheData,scanData);
                            scanData="";
                    }
                });
                builder.show();

            }
        }
    }

    /**
     * Opens a chooser with a picker for any openable file and a camera capture as an extra option.
     * The camera writes to a new millisecond-named JPEG in the app's external files folder.
     */
    @SuppressWarnings("all")
    private void showFileChooser() {
        Intent types = new Intent(Intent.ACTION_GET_CONTENT,null);
        types.addCategory(Intent.CATEGORY_OPENABLE);
        types.setType("*/*");
        Intent takePhoto = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Set before launching, so onActivityCall can look for the photo here when the chooser
        // returns no Uri.
        mCameraFilePath = ChatSDK.Instance().getContext().getExternalFilesDir("").getAbsolutePath()+ File.separator + System.currentTimeMillis() + ".jpg";
        takePhoto.putExtra(MediaStore.EXTRA_OUTPUT, FileUtil.FileToUri(new File(mCameraFilePath)));
        Intent chooser = new Intent(Intent.ACTION_CHOOSER);
        chooser.putExtra(Intent.EXTRA_TITLE, "选择操作");
        chooser.putExtra(Intent.EXTRA_INTENT, types);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{takePhoto});
        startActivityForResult(chooser, REQUEST_CODE_FILE_CHOOSER);
    }

    /**
     * Picks the file to upload in this order: the Uri the chooser returned on RESULT_OK, otherwise
     * the camera photo if it exists. A Uri that resolves to an existing local file is rebuilt
     * through FileUtil.FileToUri; one that cannot be resolved to a path is sent as returned. Only
     * one callback is answered, the array one on API 21 and above and the single one below. Any
     * case that sends nothing ends in clearUploadMessage.
     */
    private  void onActivityCall(int requestCode, int resultCode, Intent data) {
        Uri uri =null;
        if(null != data && resultCode == RESULT_OK)
            uri = data.getData();
        if(null == uri && !TextUtils.isEmpty(mCameraFilePath)){
            File file = new File(mCameraFilePath);
            if(file.exists()){
                uri = FileUtil.FileToUri(file);
                // Asks the media scanner to index the new photo so it appears in galleries.
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,uri));

            }
        }
        if(null != uri){
            String filePath = FileUtils.getPath(this, uri);
            if(!TextUtils.isEmpty(filePath)){
                File file = new File(filePath);
                // A path that resolves to a missing file or a folder sends nothing here and falls
                // through to the null answer.
                if(file.exists() && file.isFile()) {
                    uri = FileUtil.FileToUri(file);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (null != mUploadCallBackAbovel) {
                            mUploadCallBackAbovel.onReceiveValue(new Uri[]{uri});
                            mUploadCallBackAbovel = null;
                            return;
                        }
                    }else{
                        if(null!= mUploadCallBack && null != uri){
                            mUploadCallBack.onReceiveValue(uri);
                            mUploadCallBack = null;
                            return;
                        }
                    }

                }
            }else{
                // No local path could be found, so the content Uri itself is passed to the page.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (null != mUploadCallBackAbovel) {
                        mUploadCallBackAbovel.onReceiveValue(new Uri[]{uri});
                        mUploadCallBackAbovel = null;
                        return;
                    }
                }else{
                    if(null!= mUploadCallBack && null != uri){
                        mUploadCallBack.onReceiveValue(uri);
                        mUploadCallBack = null;
                        return;
                    }
                }
            }
        }
        // Answering null ends the pending request, so the page can open the file input again.
        clearUploadMessage();
    }
    /**
     * Answers whichever callbacks are pending with null and forgets them, so neither is answered
     * twice.
     */
    private void clearUploadMessage(){
        if(null != mUploadCallBackAbovel){
            mUploadCallBackAbovel.onReceiveValue(null);
            mUploadCallBackAbovel = null;
        }
        if(null!=mUploadCallBack){
            mUploadCallBack.onReceiveValue(null);
            mUploadCallBack = null;
        }
    }

    /**
     * Asks for the size with a HEAD request, so no body is downloaded; the call blocks the thread
     * it runs on. Returns 0 for a null or empty URL or any exception, and -1 when getContentLength
     * finds no usable length header.
     */
    public static long getFileLength(String fileUrl) {

        long fileLength = 0;

        if (fileUrl == null || "".equals(fileUrl)) {
            return fileLength;
        }

        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(fileUrl).openConnection();
            conn.setRequestMethod("HEAD");
            // Sends a fixed desktop-browser User-Agent string with the HEAD request.
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows 7; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/47.0.2526.73 Safari/537.36 YNoteCef/5.8.0.1 (Windows)");
            fileLength = conn.getContentLength();
        } catch (Exception e) {
        }

        return fileLength;
    }


    /**
     * Downloads params[0] into the folder from getExistOrCreateFileDir, named by the last path
     * segment. If a file with that name already exists, success is reported at once without
     * downloading. onSuccess and onError are called on the worker thread, and onProgress on the UI
     * thread.
     */
    class FileDownTask extends  AsyncTask<String,Integer,String> {

        public FileDownTask() {

        }

        @Override
        protected String doInBackground(String... params) {
            String url=params[0];
            String[] spString= url.split(".");
            String[] spSlatastrings = url.split("/");

            String name="",suffix="";
            if(spString.length>0)
                suffix=spString[spString.length-1];
            if(spSlatastrings.length>0)
                name=spSlatastrings[spSlatastrings.length-1];

            try {
                // The length is only used for progress; if it is 0 or less, no progress is
                // published.
                long fileLength=getFileLength(url);
                HttpClient httpClient = new DefaultHttpClient();
                HttpResponse response = httpClient.execute(new HttpGet(params[0]));
                HttpEntity httpEntity = response.getEntity();
                InputStream is = httpEntity.getContent();
                if (is != null) {
                    String dirPath = com.dramero.util.FileUtils.getExistOrCreateFileDir();
                    String fileName = name;
                    // The folder path and name are joined directly, so the folder path must end
                    // with a separator.
                    File file = new File(dirPath+fileName);
                    if(file.exists()){
                        if(callback!=null)
                            callback.onSuccess(file);
                        return "";
                    }
                    FileOutputStream fos = new FileOutputStream(file);
                    byte[] buf = new byte[10240];
                    long total =0;

                    while (true) {
                        int read = is.read(buf);

                        if (read == -1) {
                            break;
                        }
                        fos.write(buf, 0, read);
                        total+=read;
                        if(fileLength>0) {
                            float result =(float)total/fileLength;
                            // Percentage of bytes received: 5120 of 20480 bytes gives 0.25,
                            // published as 25.
                            publishProgress((int) (result * 100));
                        }
                        // Waits 100 ms after each read of up to 10240 bytes, so a 1 MB file takes
                        // at least about ten seconds.
                        Thread.sleep(100);
                    }
                    fos.close();
                    // onSuccess is called only after the stream is closed, so the file is complete
                    // when it is shared.
                    if(callback!=null)
                        callback.onSuccess(file);
                    return "";
                }else{
                    if(callback!=null){
                        String dirPath = com.dramero.util.FileUtils.getExistOrCreateFileDir();
                        String fileName = name;
                        File file = new File(dirPath+fileName);
                        // No response body is reported as a network error, with the file path for
                        // cleanup.
                        callback.onError(0,"请检查网络连接",file);
                    }
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
                // Any failure, including a partly written file, goes to onError with the target
                // file so the caller can delete it.
                if(callback!=null){
                    String dirPath = com.dramero.util.FileUtils.getExistOrCreateFileDir();
                    String fileName = name;
                    File file = new File(dirPath+fileName);
                    callback.onError(0,"请检查网络连接",file);
                }
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // A cancelled task reports an error with no file, because no path is known here.
            if(callback!=null)
                callback.onError(0,"Cancelled",null);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

            // Only the first value is used, which is the percentage from doInBackground.
            if(callback!=null)
                callback.onProgress(values[0],"");
        }


        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(String aVoid) {

        }
    }

    /**
     * A null URL returns without starting a download or calling the listener. Otherwise the
     * listener replaces the shared callback field before the task starts.
     */
    public void setDownloadCallback(String url,DownCallBack callback) {
        if(url==null)
            return;
        this.callback=callback;
        new FileDownTask().execute(url);
    }

    /**
     * Listener for FileDownTask; onProgress's state argument carries a percentage from 0 to 100,
     * and onError's file may be null when the task was cancelled.
     */
    public interface DownCallBack {
        void onSuccess(File file);
        void onProgress(int state,String msg);
        void onError(int state,String msg,File file);


    }

}
