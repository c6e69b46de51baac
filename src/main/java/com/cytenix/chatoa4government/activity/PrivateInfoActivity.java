/*
 * Shows the signed-in user's profile and lets them change it. onResume calls fresh(), which fills
 * the fields from the shared COMMON_DATA.myUserInfo record. onClick either opens a separate
 * editing screen or edits in place: a sex dialog, an area dialog, or the pick-crop-upload chain
 * for the avatar. Each in-place edit sends its request on a worker thread. Only after the server
 * accepts it does the code, on the UI thread, write the new value into myUserInfo and the cached
 * ChatSDK User and call fresh() again. The avatar chain passes through three activity results in
 * order: image picker, crop, then a raw HTTP upload followed by a second request that records the
 * new URL.
 */
package com.cytenix.chatoa4government.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.soundcloud.android.crop.Crop;
import com.dramero.COMMON_DATA;
import com.dramero.ChatSDK;
import com.dramero.Department;
import com.dramero.User;
import com.dramero.db.AreaInfoWapper;
import com.dramero.util.FileUtils;
import com.dramero.util.HTTPUtil;
import com.dramero.util.HttpRequestionState;
import com.dramero.util.ImageUtils;
import com.dramero.util.PermissionFail;
import com.dramero.util.PermissionSuccess;
import com.dramero.util.PermissionTool;
import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.utils.FileUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Both click targets and display views are looked up once in onCreate. Display text is not set
 * there, apart from the mobile field; it comes from fresh(), so any edit must update myUserInfo
 * before fresh() runs or the screen will show the old value.
 */
public class PrivateInfoActivity extends BaseActivity implements View.OnClickListener {
    private LinearLayout llSetting_setting;
    private LinearLayout llSetting_scan;
    private LinearLayout llSetting_collection;
    private LinearLayout llSetting_img;
    private LinearLayout llSetting_name;
    private LinearLayout llSetting_mobile;
    private LinearLayout llSetting_dep;
    private LinearLayout llSetting_pubmail;
    private LinearLayout llSetting_tel;
    private LinearLayout llSetting_sex;
    private LinearLayout llSetting_sign;
    private Button logoutBtn;
    ImageView headView;
    private EditText nameView;
    private TextView mobileView;
    private TextView mailView;
    private TextView pubMailView;
    private TextView telView;
    private TextView sexView;
    private TextView areaView;
    private TextView depView;
    private EditText signView;
    private LinearLayout llSetting_area;
    public String strCookie;
    private ImageView ivSetting_img;
    /**
     * Set by the image loader's onLoadingStarted in fresh() to the URI it is loading into the head
     * view, then handed to ShowMeImage when the avatar is tapped; it stays null until fresh() has
     * started a load.
     */
    private String thumbUrl;

    /**
     * Request code for the image picker, checked in onActivityResult; the crop step uses the crop
     * library's own Crop.REQUEST_CROP code instead.
     */
    private int REQUEST_CODE_SELECT_IMAGE = 1;
    private int REQUEST_CODE_CORP_IMAGE = 2;
    /**
     * Built once when the class loads; the same file is both the crop destination in doCrop and
     * the source decoded after Crop.REQUEST_CROP, so the two steps must agree on it.
     */
    private static final String IMAGE_FILE_LOCATION = "file://" + FileUtils.getExistOrCreateImageDir() + "tmp.jpg";//temp file
    /**
     * The crop result is read from this URI rather than from the returned Intent, so every crop
     * overwrites the same temporary file.
     */
    Uri imageUri = Uri.parse(IMAGE_FILE_LOCATION);

    /**
     * Only wires click listeners and sets the mobile field; every other field is filled by fresh()
     * from onResume, which the lifecycle always runs after onCreate.
     */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_privateinfo);

        llSetting_img = (LinearLayout) findViewById(R.id.llsetting_img);
        llSetting_img.setOnClickListener(this);
        // ivSetting_img and headView (below) are found by the same id, so tapping the avatar goes
        // to the ShowMeImage branch, while the row around it goes to the picker branch.
        ivSetting_img = (ImageView) findViewById(R.id.me_image);
        ivSetting_img.setOnClickListener(this);
        llSetting_name = (LinearLayout) findViewById(R.id.llsetting_name);
        llSetting_name.setOnClickListener(this);
        llSetting_mobile = (LinearLayout) findViewById(R.id.llsetting_mobile);
        llSetting_mobile.setOnClickListener(this);
        llSetting_dep = (LinearLayout) findViewById(R.id.llsetting_dep);
        llSetting_dep.setOnClickListener(this);
        llSetting_pubmail = (LinearLayout) findViewById(R.id.llsetting_pubmail);
        llSetting_pubmail.setOnClickListener(this);
        llSetting_tel = (LinearLayout) findViewById(R.id.llsetting_tel);
        llSetting_tel.setOnClickListener(this);
        llSetting_sex = (LinearLayout) findViewById(R.id.llsetting_sex);
        llSetting_sex.setOnClickListener(this);

        llSetting_sign = (LinearLayout) findViewById(R.id.llsetting_sign);
        llSetting_sign.setOnClickListener(this);

        llSetting_area = (LinearLayout) findViewById(R.id.llsetting_area);
        llSetting_area.setOnClickListener(this);
        nameView = (EditText) findViewById(R.id.me_name);
        nameView.setOnClickListener(this);
        mobileView = (TextView) findViewById(R.id.me_mobile);
        depView = (TextView) findViewById(R.id.tv_dep);
        mailView = (TextView) findViewById(R.id.tv_mail);
        pubMailView = (TextView) findViewById(R.id.tv_pubmail);
        telView = (TextView) findViewById(R.id.tv_tel);
        sexView = (TextView) findViewById(R.id.tv_sex);
            signView = (EditText) findViewById(R.id.et_sign);
            signView.setOnClickListener(this);
        areaView = (TextView) findViewById(R.id.tv_area);

        headView = (ImageView) findViewById(R.id.me_image);
        // The mobile field shows the username and is written only here, so it is not refreshed by
        // fresh() after edits.
        mobileView.setText(COMMON_DATA.myUserInfo.getUsername());

	}

    /**
     * Shares request code 1003 with the permission check in onClick, so once PermissionTool
     * dispatches a granted result here the same picker opens as when the permission was already
     * held.
     */
    @PermissionSuccess(requestCode = 1003)
    public void requestSuccess() {
        Intent intent = new Intent(this, SelectImageActivity.class);
        startActivityForResult(intent, REQUEST_CODE_SELECT_IMAGE);
    }


    /**
     * A denial does nothing, leaving the screen as it was with no message.
     */
    @PermissionFail(requestCode = 1003)
    public void requestFail() {
    }

    /**
     * Forwards every permission result to PermissionTool, which matches the request code to the
     * annotated success or fail methods above; without this forward neither would run.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionTool.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    /**
     * Rows that open separate screens rely on onResume calling fresh() when the user returns,
     * while the sex and area branches call fresh() themselves after a successful request.
     */
    @Override
	public void onClick(View v) {
		switch (v.getId()) {
            case R.id.et_sign:
            case R.id.llsetting_sign:
                startActivity(new Intent(getApplicationContext(),
                        ModifySignActivity.class));
                break;
            case R.id.llsetting_area:
                // Any exception while building or showing the address dialog is caught and
                // printed, so the tap simply has no effect.
                try {
                    final ChangeAddress4DBDialog dialog = new ChangeAddress4DBDialog(
                            PrivateInfoActivity.this);
                    dialog.show();
                    dialog.setAddresskListener(new ChangeAddress4DBDialog.OnAddressCListener() {
                        @Override
                        public void onClick(final String provinceId, final String cityId) {
                            // The network call blocks, so it runs on a new thread, and all view
                            // and state changes are posted back with runOnUiThread.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    List<BasicNameValuePair> argList = new ArrayList<BasicNameValuePair>();
                                    // The country id is always sent as "0", and the same value is
                                    // stored locally on success, so fresh() looks up country "0".
                                    argList.add(new BasicNameValuePair("countryId", "0"));
                                    argList.add(new BasicNameValuePair("provinceId", provinceId));
                                    argList.add(new BasicNameValuePair("cityId", cityId));
                                    final HttpRequestionState requestionState = HTTPUtil.HTTPRequstionWrapper("app/modifyArea.action", argList, false);
                                    // Local state changes only when the server reports success; on
                                    // failure the server's error text is shown and myUserInfo
                                    // keeps the old ids.
                                    if(requestionState.getState()) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Written on the UI thread before fresh(), which
                                                // reads these three ids to build the area text.
                                                COMMON_DATA.myUserInfo.countryId = "0";
                                                COMMON_DATA.myUserInfo.provinceId = provinceId;
                                                COMMON_DATA.myUserInfo.cityId = cityId;

                                                // The cached User for the current username is kept
                                                // in step with myUserInfo; if the cache has no such
                                                // user, only myUserInfo changes.
                                                User user = ChatSDK.Instance().getUserByUserId(COMMON_DATA.myUserInfo.getUsername());
                                                if(user != null) {
                                                    user.setCountryId(COMMON_DATA.myUserInfo.countryId);
                                                    user.setProvinceId(COMMON_DATA.myUserInfo.provinceId);
                                                    user.setCityId(COMMON_DATA.myUserInfo.cityId);
                                                }
                                                fresh();
                                            }
                                        });
                                    } else {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(getApplicationContext(), requestionState.getErrInfo(), Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                }
                            }).start();
                        }
                    });
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                break;
            case R.id.llsetting_img:
            {
                // If the permission is already held the picker opens at once; otherwise
                // PermissionTool is given code 1003 and the picker opens later through
                // requestSuccess.
                if(PermissionTool.checkPermissionX(this, 1003, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    Intent intent = new Intent(this, SelectImageActivity.class);
                    startActivityForResult(intent, REQUEST_CODE_SELECT_IMAGE);
                }
            }
            break;
			case R.id.llsetting_name:
			case R.id.me_name:
                startActivity(new Intent(getApplicationContext(),
                        ModifyNameActivity.class));
				break;
            case R.id.llsetting_sex:
                // Treats the stored sex as female when it is "1" or the literal female character,
                // and preselects index 1; anything else, including null or empty, preselects index
                // 0.
                if(!StringUtils.isEmpty(COMMON_DATA.myUserInfo.sex) && (COMMON_DATA.myUserInfo.sex.equals("1") || COMMON_DATA.myUserInfo.sex.equals("女"))) {
                    // The two dialogs differ only in the preselected index; the chosen index
                    // itself, 0 or 1, is what gets sent, so picking the second entry sends "1",
                    // which fresh() later shows as female.
                    new AlertDialog.Builder(PrivateInfoActivity.this).setTitle("请选择性别").setSingleChoiceItems(new String[]{"男","女"}, 1,
                            new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int which) {

                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // modifySex blocks on the network, so it is called on
                                            // the worker thread; the captured which and dialog are
                                            // final so the inner Runnables can read them.
                                            if(modifySex(String.valueOf(which))) {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Stored as "0" or "1", the same codes fresh() maps
                                                        // back to text, so the displayed label matches the
                                                        // choice.
                                                        COMMON_DATA.myUserInfo.sex = String.valueOf(which);

                                                        User user = ChatSDK.Instance().getUserByUserId(COMMON_DATA.myUserInfo.getUsername());
                                                        if(user != null) {
                                                            user.setSex(COMMON_DATA.myUserInfo.sex);
                                                        }

                                                        fresh();
                                                        // The dialog is dismissed in both the success and
                                                        // failure paths, and only after the request
                                                        // finishes, so it stays open while the request runs.
                                                        dialog.dismiss();
                                                    }
                                                });
                                            } else {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(PrivateInfoActivity.this, "修改性别失败", Toast.LENGTH_SHORT).show();
                                                        dialog.dismiss();
                                                    }
                                                });

                                            }
                                        }
                                    }).start();

                                }
                            }).setNegativeButton("取消", null).show().setCanceledOnTouchOutside(true);
                }else
                    new AlertDialog.Builder(PrivateInfoActivity.this).setTitle("请选择性别").setSingleChoiceItems(new String[]{"男","女"}, 0,
                            new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int which) {
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if(modifySex(String.valueOf(which))) {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        COMMON_DATA.myUserInfo.sex = String.valueOf(which);

                                                        User user = ChatSDK.Instance().getUserByUserId(COMMON_DATA.myUserInfo.getUsername());
                                                        if(user != null) {
                                                            user.setSex(COMMON_DATA.myUserInfo.sex);
                                                        }
                                                        fresh();
                                                        dialog.dismiss();
                                                    }
                                                });
                                            } else {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(PrivateInfoActivity.this, "修改性别失败", Toast.LENGTH_SHORT).show();
                                                        dialog.dismiss();
                                                    }
                                                });

                                            }
                                        }
                                    }).start();

                                }
                            }).setNegativeButton("取消", null).show().setCanceledOnTouchOutside(true);
                break;
            case R.id.llsetting_tel:
                startActivity(new Intent(getApplicationContext(),
                        ModifyTelActivity.class));
				break;
            case R.id.llsetting_pubmail:
                startActivity(new Intent(getApplicationContext(), ModifyPubEmailActivity.class));
                break;
            case R.id.me_image:
            {
                // Passes both the full avatar URL and the thumbnail URI seen by the image loader;
                // thumbUrl may still be null if fresh() never started a load.
                Intent intent = new Intent(this, ShowMeImage.class);
                intent.putExtra("headUrl", COMMON_DATA.myUserInfo.avatar);
                intent.putExtra("thumbUrl", thumbUrl);
                startActivity(intent);
            }
            break;

		}

    }

	/**
	 * Both request checks below run independently on every RESULT_OK; a cancelled picker or crop
	 * falls through and nothing happens.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data )  {
        super.onActivityResult(requestCode, resultCode, data);

        if(resultCode == RESULT_OK) {
            if(requestCode == REQUEST_CODE_SELECT_IMAGE) {
                // The picker is expected to return the chosen file path in the "path" extra; an
                // empty or missing path shows the low-memory message and stops the chain before
                // cropping.
                String path = data.getStringExtra("path");
                if(StringUtils.isEmpty(path))
                    Toast.makeText(this, "内存不足，请稍候再试", Toast.LENGTH_LONG).show();
                else {
                    doCrop(path);
                }
            }

            // The crop result also needs a non-null Intent, even though the image itself is read
            // from imageUri.
            if(requestCode == Crop.REQUEST_CROP && null != data) {
                Uri result = imageUri;

                if (result != null) {
                    // Decodes the temporary cropped file; a null bitmap skips the upload entirely
                    // and only shows a toast.
                    final Bitmap bitmap = ImageUtils.decodeUriAsBitmap(
                            PrivateInfoActivity.this, result);

                    if (null != bitmap) {
                        // The progress dialog is dismissed on every exit from the worker thread:
                        // success, server error, or any thrown exception.
                        final ProgressDialog pd = new ProgressDialog(this);
                        pd.setMessage("正在上传...");
                        pd.show();

                        // Compression, upload and response parsing all run off the UI thread; only
                        // the dialog, toasts and fresh() are posted back.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                ByteArrayInputStream stream = null;
                                ByteArrayOutputStream outStream = null;
                                try {
                                    getContentResolver();
                                    outStream = new ByteArrayOutputStream();
                                    // JPEG at quality 100 into memory; the bytes are then wrapped
                                    // in a stream purely to be copied into the connection body.
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100,
                                            outStream);
                                    stream = new ByteArrayInputStream(outStream.toByteArray());

                                    // The request carries the session cookie from
                                    // COMMON_DATA.strCookie, the file extension and a generated id
                                    // as headers, and the raw JPEG bytes as the body.
                                    URL url = new URL(ChatSDK.getHttpBaseUrl()+"app/uploadImg.action");
                                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                                    conn.setDoOutput(true);
                                    conn.setDoInput(true);
                                    conn.setRequestMethod("POST");
                                    conn.setUseCaches(false);
                                    conn.setInstanceFollowRedirects(true);
                                    //设置会话ID
                                    conn.setRequestProperty("Cookie", "JSESSIONID="+COMMON_DATA.strCookie);
                                    //bitmap 文件的类型
                                    conn.setRequestProperty("Content-Type", "multpart/form-data;");

                                    //增加整体文件后缀名
                                    conn.setRequestProperty("ext", "jpg");

                                    // A fresh id from FileUtils.genFileId is sent with each
                                    // upload, so repeated uploads of the same picture are sent
                                    // under different ids.
                                    String id = FileUtils.genFileId();

                                    conn.setRequestProperty("id", id);


                                    OutputStream os = conn.getOutputStream();

                                    int len = 0;
                                    //定义当次读取的字节
                                    byte[] buf = new byte[1024];
                                    // Copies the in-memory JPEG to the connection in 1024-byte
                                    // chunks; read returns -1 when the byte array is exhausted.
                                    while ((len = stream.read(buf)) != -1) {
                                        os.write(buf, 0, len);
                                    }
                                    String resultUrl = "";
                                    // Getting the input stream sends the request and waits for the
                                    // response; its lines are joined with no separators into one
                                    // string for JSON parsing.
                                    final InputStream inputStream = conn.getInputStream();
                                    BufferedReader responseReader = new BufferedReader(new InputStreamReader(inputStream));

                                    String line = "";

                                    while ((line = responseReader.readLine()) != null) {
                                        resultUrl += line;
                                    }

                                    conn.disconnect();
                                    inputStream.close();
                                    responseReader.close();

                                    //解析消息
                                    final JSONObject jsonObject = new JSONObject(resultUrl);
                                    // A missing or non-integer errno, or a body that is not JSON,
                                    // throws and lands in the outer catch, which shows the
                                    // network-failure message.
                                    int errn = jsonObject.getInt("errno");
                                    if (errn == 0) {
                                        String url1 = jsonObject.getString("data");
                                        // Treats both an empty value and the literal text "null"
                                        // as no avatar, setting avatar to the empty string so
                                        // fresh() skips the image load.
                                        if (!StringUtils.isEmpty(url1) && !url1.equals("null")) {
                                            if (url1.contains("http://")) {
                                                COMMON_DATA.myUserInfo.avatar = url1;
                                            } else {
                                                COMMON_DATA.myUserInfo.avatar = "http://" + ChatSDK.Instance().getServerIp() + ":55555/" + url1;
                                            }
                                        } else {
                                            COMMON_DATA.myUserInfo.avatar = "";
                                        }

                                        // myUserInfo and the cached User get the new avatar before
                                        // modify is called, so they hold it even if modify then
                                        // fails.
                                        User user = ChatSDK.Instance().getUserByUserId(COMMON_DATA.myUserInfo.getUsername());
                                        if(user != null) {
                                            user.setAvatar(COMMON_DATA.myUserInfo.avatar);
                                        }
                                        bitmap.recycle();
                                        outStream.close();
                                        // Registers the raw server value url1, not the prefixed
                                        // avatar, as the new head URL; only this second request
                                        // decides which toast appears.
                                        if (modify(url1)) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    pd.dismiss();
                                                    fresh();
                                                    ChatSDK.Instance().freshUI();
                                                    Toast.makeText(
                                                            PrivateInfoActivity.this, "上传图像成功",
                                                            Toast.LENGTH_LONG).show();
                                                }
                                            });

                                        } else {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    pd.dismiss();

                                                    Toast.makeText(
                                                            PrivateInfoActivity.this, "上传图像失败",
                                                            Toast.LENGTH_LONG).show();

                                                }
                                            });

                                        }
                                    } else {
                                        // When errno is non-zero the bitmap and buffer are
                                        // released here, because this path does not reach the
                                        // release calls in the success branch.
                                        bitmap.recycle();
                                        outStream.close();
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    // Shows the server's "error" text; if that key is
                                                    // absent, getString throws and the generic network
                                                    // message is shown instead.
                                                    String error = jsonObject.getString("error");
                                                    pd.dismiss();
                                                    Toast.makeText(
                                                            PrivateInfoActivity.this, error, Toast.LENGTH_LONG).show();
                                                } catch (Throwable e) {
                                                    pd.dismiss();
                                                    Toast.makeText(
                                                            PrivateInfoActivity.this, "上传失败,请检查网络设置", Toast.LENGTH_LONG).show();
                                                }

                                            }
                                        });


                                    }
                                } catch (Throwable e) {
                                    // Any failure in the upload path is reported the same way; the
                                    // nested catch covers a failure while reporting, such as
                                    // recycle throwing.
                                    try {
                                        bitmap.recycle();
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                pd.dismiss();
                                                Toast.makeText(
                                                        PrivateInfoActivity.this, "上传失败,请检查网络设置", Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    } catch (Throwable e2) {
                                        bitmap.recycle();
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Skips dismissing the progress dialog when the
                                                // activity is already finishing, though the toast
                                                // still uses the application context.
                                                if (!isFinishing())
                                                    pd.dismiss();
                                                Toast.makeText(
                                                        getApplicationContext(), "连接服务器失败！", Toast.LENGTH_SHORT)
                                                        .show();

                                            }
                                        });
                                    }

                                }

                            }
                        }).start();
                    } else {
                        Toast.makeText(this, "更改图像成功", Toast.LENGTH_LONG).show();
                    }
                }

            }
        }

    }

    /**
     * Sends the head URL as "headUrl" to app/modNameHead.action on the calling thread and returns
     * the request state's success flag; it blocks, so callers run it off the UI thread.
     */
    boolean modify(String url) {
        List<BasicNameValuePair> argList = new ArrayList<BasicNameValuePair>();
        argList.add(new BasicNameValuePair("headUrl", url));
        HttpRequestionState requestionState = HTTPUtil.HTTPRequstionWrapper(
                "app/modNameHead.action", argList, false);
        if (requestionState.getState()) {
            return true;
        } else
            return false;

    }

    /**
     * Sends the "0" or "1" code as "sex" to app/modifySex.action and returns whether the request
     * succeeded; it blocks and does not touch myUserInfo, which callers update only after a true
     * result.
     */
    boolean modifySex(String sex) {
        List<BasicNameValuePair> argList = new ArrayList<BasicNameValuePair>();
        argList.add(new BasicNameValuePair("sex", sex));
        HttpRequestionState requestionState = HTTPUtil.HTTPRequstionWrapper(
                "app/modifySex.action", argList, false);
        if (requestionState.getState()) {
            return true;
        } else
            return false;

    }

    /**
     * Rebuilds every displayed field from myUserInfo on the UI thread; the whole body shares one
     * catch, so an exception part-way, such as a null department or area lookup, leaves the later
     * fields unchanged.
     */
    public void fresh() {
        try {
            if (!TextUtils.isEmpty(COMMON_DATA.myUserInfo.avatar)) {


                // Loads the 200-pixel variant by appending "x200.jpg" directly to the stored
                // avatar URL; an empty avatar leaves the head view showing whatever it had.
                ImageLoader.getInstance().displayImage(COMMON_DATA.myUserInfo.avatar + "x200.jpg", headView, new SimpleImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        // Records the URI the loader actually uses for this view, which is what
                        // ShowMeImage later receives as thumbUrl.
                        thumbUrl = ImageLoader.getInstance().getLoadingUriForView((ImageView) view);

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view,
                                                FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view,
                                                  Bitmap loadedImage) {

                    }
                });
            }
            // An empty or null nick, tel or sign is shown as the "not set" text instead of a blank
            // field.
            if (!StringUtils.isEmpty(COMMON_DATA.myUserInfo.nick)) {
                nameView.setText(COMMON_DATA.myUserInfo.nick);
            } else {
                nameView.setText("未设置");
            }

            // Looks the department up by id in ChatSDK's department map; with no departId the
            // department field keeps its previous text.
            if (!StringUtils.isEmpty(COMMON_DATA.myUserInfo.departId)) {
                Department department = ChatSDK.Instance().getAllDepartments().get(COMMON_DATA.myUserInfo.departId);
                depView.setText(department.getDepartName());
            }
            // The mail field is always derived from the current user with a fixed domain suffix,
            // not read from the profile.
            mailView.setText(ChatSDK.getCurrentUser()+"@localhost");

            // Uses the stored public mail when present, otherwise the current user plus a fixed
            // fallback domain.
            pubMailView.setText(StringUtils.isEmpty(COMMON_DATA.myUserInfo.public_emailUrl) ? ChatSDK.getCurrentUser() + "@mail.example" : COMMON_DATA.myUserInfo.public_emailUrl);

            if (!StringUtils.isEmpty(COMMON_DATA.myUserInfo.tel)) {
                telView.setText(COMMON_DATA.myUserInfo.tel);
            } else {
                telView.setText("未设置");
            }

            // Only the exact codes "0" and "1" map to a label; null or any other value shows "not
            // set".
            if(null != COMMON_DATA.myUserInfo.sex && COMMON_DATA.myUserInfo.sex.equals("0")) {
                sexView.setText("男");
            }else if(null != COMMON_DATA.myUserInfo.sex && COMMON_DATA.myUserInfo.sex.equals("1")) {
                sexView.setText("女");
            } else {
                sexView.setText("未设置");
            }
                // The signature field is an EditText, but clicks on it open ModifySignActivity, so
                // the text set here only displays the value.
                if (!TextUtils.isEmpty(COMMON_DATA.myUserInfo.sign)) {

                    signView.setText(COMMON_DATA.myUserInfo.sign);

                } else {
                    signView.setText("未设置");

                }


            // The area text grows with each id present: country only, then country and province,
            // then all three joined by spaces; with no country id it shows "not set".
            if(!TextUtils.isEmpty(COMMON_DATA.myUserInfo.countryId)) {
                AreaInfoWapper.AreaInfo country = AreaInfoWapper.getInstance().getCountryInfo(COMMON_DATA.myUserInfo.countryId);
                if(!TextUtils.isEmpty(COMMON_DATA.myUserInfo.provinceId)) {
                    AreaInfoWapper.AreaInfo province = AreaInfoWapper.getInstance().getProvinceInfo(COMMON_DATA.myUserInfo.provinceId);
                    if(!TextUtils.isEmpty(COMMON_DATA.myUserInfo.cityId)) {
                        // for these provinces the city id is looked up as an area
                        AreaInfoWapper.AreaInfo city = null ;
                        if(COMMON_DATA.myUserInfo.provinceId.equals("1"))
                            city = AreaInfoWapper.getInstance().getAreaInfo(COMMON_DATA.myUserInfo.cityId);
                            else if(COMMON_DATA.myUserInfo.provinceId.equals("2"))
                            city = AreaInfoWapper.getInstance().getAreaInfo(COMMON_DATA.myUserInfo.cityId);
                            else if(COMMON_DATA.myUserInfo.provinceId.equals("9"))
                            city = AreaInfoWapper.getInstance().getAreaInfo(COMMON_DATA.myUserInfo.cityId);
                            else if(COMMON_DATA.myUserInfo.provinceId.equals("22"))
                                city = AreaInfoWapper.getInstance().getAreaInfo(COMMON_DATA.myUserInfo.cityId);
                            else if(COMMON_DATA.myUserInfo.provinceId.equals("32"))
                                city = AreaInfoWapper.getInstance().getAreaInfo(COMMON_DATA.myUserInfo.cityId);
                            else if(COMMON_DATA.myUserInfo.provinceId.equals("33"))
                                city = AreaInfoWapper.getInstance().getAreaInfo(COMMON_DATA.myUserInfo.cityId);
                            else if(COMMON_DATA.myUserInfo.provinceId.equals("34"))
                                city = AreaInfoWapper.getInstance().getAreaInfo(COMMON_DATA.myUserInfo.cityId);
                        else
                            city = AreaInfoWapper.getInstance().getCityInfo(COMMON_DATA.myUserInfo.cityId);
                          // If any lookup returned null, reading areaName throws, the catch ends
                          // fresh(), and the area field keeps its old text.
                          areaView.setText(country.areaName + " " + province.areaName+" " + city.areaName);

                    } else {
                        areaView.setText(country.areaName + " " + province.areaName);
                    }
                } else {
                    areaView.setText(country.areaName);
                }
            } else {
                areaView.setText("未设置");
            }

        } catch (Exception e) {
            // Exceptions are only printed; nothing is shown to the user.
            e.printStackTrace();
        }
    }

    /**
     * Starts the crop library on the picked file, writing into the shared temporary imageUri; its
     * result comes back through onActivityResult with Crop.REQUEST_CROP.
     */
    private void doCrop(String path) {
        Uri source = FileUtil.FileToUri(new File(path));
        Uri destination = imageUri;

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // The crop limit is the shorter screen side, so on a 1080 by 1920 screen the output is
        // capped at 1080 by 1080.
        int size = dm.widthPixels;

        if(dm.heightPixels < size)
            size = dm.heightPixels;

        // asSquare forces a square crop, which combined with the equal max size yields a square
        // avatar no larger than the shorter screen side.
        Crop.of(source, destination).withMaxSize(size,size).asSquare().start(this);
    }

    /**
     * Runs fresh() every time the screen becomes visible, which is how values changed in the
     * separate editing screens appear on return.
     */
    @Override
    protected void onResume() {
        super.onResume();
        fresh();
    }
}
