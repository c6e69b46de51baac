/*
 * Shows one day of attendance for the signed-in user: the work-time rule's name, up to four
 * clock-in slots with any recorded punch times, a make-up button per slot, and a punch action for
 * today. onCreate loads today's rule and records on a worker thread, and the date picker in
 * onClick reloads any earlier day the same way. Both parse the reply into the shared timeN and
 * timeNSign fields, then post a UI runnable that labels each slot and derives signType, the slot
 * the next punch targets. signin sends signType together with the Wi-Fi SSID and BSSID read at
 * confirm time. Every request shows a cancellable ProgressDialog, runs off the main thread and
 * returns through runOnUiThread, where the shared progressShow flag decides whether the dialog is
 * dismissed and the outcome shown.
 */
package com.cytenix.chatoa4government.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dramero.COMMON_DATA;
import com.dramero.util.HTTPUtil;
import com.dramero.util.HttpRequestionState;
import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.dialog.CommonDialog;
import com.cytenix.chatoa4government.utils.StringUtils;
import com.cytenix.chatoa4government.widget.DatePicker;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Acts as both the pop-up menu callback and the shared click listener, so menu entries and
 * on-screen views end up in the same handlers; onItemClick reuses onClick and signin instead of
 * repeating their logic.
 */
public class SignInActivity extends BaseActivity implements PopMenu.OnItemClickListener, View.OnClickListener {

    private static final String TAG = "SignInActivity";

    /**
     * Assigned in onCreate to the most recently created instance; nothing in this class resets it.
     */
    public static SignInActivity instance;

    /**
     * Built in onCreate with three entries whose positions 0, 1 and 2 are what onItemClick tests,
     * so reordering the addItems array changes which action each entry triggers.
     */
    private PopMenu popMenu;

    ImageView headView;
    TextView usernameTextView;
    /**
     * Holds the displayed day as yyyy-MM-dd text; the make-up buttons pass this text on, and the
     * date picker sets it before each reload.
     */
    TextView tv_date;
    /**
     * A second way to open the date picker; its id shares the tv_date case in onClick.
     */
    Button dateSpinner;
    TextView signruleTextView;
    /**
     * Shows the connected network name; it is hidden together with btn_signin whenever punching is
     * not offered.
     */
    TextView tv_wifi;
    /**
     * Rows for the four slots; only rows 2 and 3 are ever hidden, and only by the two-slot layout.
     */
    RelativeLayout rl_time1;
    RelativeLayout rl_time2;
    RelativeLayout rl_time3;
    RelativeLayout rl_time4;
    /**
     * Each label shows its slot's scheduled time, followed in parentheses by the recorded punch
     * time with a late or early-leave note, or by a missed note.
     */
    TextView time1TextView;
    TextView time2TextView;
    TextView time3TextView;
    TextView time4TextView;
    /**
     * One make-up button per slot, made visible when that slot is late, early or missed; all four
     * open the same make-up form.
     */
    Button btn_patch1;
    Button btn_patch2;
    Button btn_patch3;
    Button btn_patch4;
    /**
     * Shown for today and hidden once the end-of-day slot has a record or a past day is displayed;
     * onItemClick checks its visibility to decide whether the menu's punch entry does anything.
     */
    Button btn_signin;

    /**
     * Scheduled slot times as "HH:mm" text from the reply keys morning, beforenoon, afternoon and
     * night. They are compared as plain strings, which orders them correctly only while every
     * value is zero-padded to the same width, e.g. "08:30" sorts before "12:00".
     */
    String time1;
    String time2;
    String time3;
    String time4;
    /**
     * Recorded punch times for the same four slots, or empty or the text "null" when none exists.
     * They are written on the worker thread and read by the UI runnable posted after those writes.
     */
    String time1Sign;
    String time2Sign;
    String time3Sign;
    String time4Sign;
    String workTimeRuleName;
    /**
     * 为"0"或空时只显示上班和下班两个时间
     */
    String frequencyType;
    /**
     * Slot number "1" to "4", sent as the type parameter by signin. Every render assigns it, so a
     * punch uses the value from whichever day was rendered last.
     */
    String signType;
    Runnable runnable;


    /**
     * Rule name from the reply, shown in signruleTextView by every render.
     */
    String name;

    /**
     * Shared by all three progress dialogs: set true just before each one is shown and false when
     * the user cancels it. Load renders check it only before dismissing, while signin's callbacks
     * also skip their toast and finish when it is false.
     */
    private boolean progressShow;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_signin);

        tv_date = (TextView) findViewById(R.id.tv_date);
        tv_date.setOnClickListener(this);
        dateSpinner = (Button) findViewById(R.id.apinner);
        dateSpinner.setOnClickListener(this);

        // Today's date in the same yyyy-MM-dd form that the date picker later compares against.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String date = sdf.format(new Date());
        tv_date.setText(date);

        popMenu = new PopMenu(this);
        popMenu.addItems(new String[]{"考勤记录", "打卡", "补卡"});
        popMenu.setOnItemClickListener(this);

        headView = (ImageView) findViewById(R.id.head);
        usernameTextView = (TextView) findViewById(R.id.tv_username);

        signruleTextView = (TextView) findViewById(R.id.tv_signRule);
        // The logged-in user is read from COMMON_DATA and dereferenced without a check, so
        // myUserInfo must be set before this activity starts.
        usernameTextView.setText(COMMON_DATA.myUserInfo.getNick());
        tv_wifi = (TextView) findViewById(R.id.tv_wifi);

        if (!TextUtils.isEmpty(COMMON_DATA.myUserInfo.getAvatar())) {
            // The suffix is appended to the stored avatar address to request a sized image;
            // nothing is loaded when the avatar is empty, leaving the layout's default picture.
            ImageLoader.getInstance().displayImage(COMMON_DATA.myUserInfo.getAvatar() + "x200.jpg", headView);
        }

        time1TextView = (TextView) findViewById(R.id.time1);
        time2TextView = (TextView) findViewById(R.id.time2);
        time3TextView = (TextView) findViewById(R.id.time3);
        time4TextView = (TextView) findViewById(R.id.time4);
        btn_patch1 = (Button) findViewById(R.id.btn_patch1);
        btn_patch1.setOnClickListener(this);
        btn_patch2 = (Button) findViewById(R.id.btn_patch2);
        btn_patch2.setOnClickListener(this);
        btn_patch3 = (Button) findViewById(R.id.btn_patch3);
        btn_patch3.setOnClickListener(this);
        btn_patch4 = (Button) findViewById(R.id.btn_patch4);
        btn_patch4.setOnClickListener(this);

        btn_signin = (Button) findViewById(R.id.btn_signin);

        rl_time1 = (RelativeLayout) findViewById(R.id.rl_time1);
        rl_time2 = (RelativeLayout) findViewById(R.id.rl_time2);
        rl_time3 = (RelativeLayout) findViewById(R.id.rl_time3);
        rl_time4 = (RelativeLayout) findViewById(R.id.rl_time4);

        WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
        int wifiState = wm.getWifiState();
        // Connection info is read here only to label the screen; signin reads it again at confirm
        // time so the values it sends match the network then.
        WifiInfo info = wm.getConnectionInfo();

        // Android wraps the SSID in double quotes when it decodes as UTF-8, and it is shown
        // exactly as returned.
        String wifiId = info != null ? info.getSSID() : "";
        String bssid = info != null ? info.getBSSID() : "";

        // With no network name the label keeps whatever text the layout gives it.
        if (!StringUtils.isEmpty(wifiId)) {
            tv_wifi.setText("当前已经进入考勤WIFI:" + wifiId);
        }

        // Reset before showing, so a cancel recorded by an earlier dialog cannot suppress this
        // one's dismissal.
        progressShow = true;
        final ProgressDialog pd = new ProgressDialog(this);
        // Outside touches are ignored, so only the back key cancels it, and a cancel only records
        // that the user stopped waiting; the request itself keeps running.
        pd.setCanceledOnTouchOutside(false);
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                progressShow = false;
            }
        });
        pd.setMessage("正在加载中...");
        pd.show();
        // The request runs off the main thread; every view change below is posted back with
        // runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // No parameters are sent; unlike the date-specific call in onClick, this endpoint
                // takes no date.
                HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper4OA("restapi/workflow/getCurrentWorkTimeAndRecord", new ArrayList<BasicNameValuePair>(), false);
                // A failed state is handled by the else branch, which closes the screen instead of
                // rendering.
                if (state.getState()) {
                    try {
                        // getString throws JSONException for a missing key, so the reply's obj
                        // must carry all ten keys for either layout to be rendered.
                        JSONObject obj = (state.jsonObject.getJSONObject("obj"));
                        time1 = obj.getString("morning");
                        time2 = obj.getString("beforenoon");
                        time3 = obj.getString("afternoon");
                        time4 = obj.getString("night");
                        frequencyType = obj.getString("frequencyType");
                        name = obj.getString("name");
                        time1Sign = obj.getString("morning4Record");
                        time2Sign = obj.getString("beforenoon4Record");
                        time3Sign = obj.getString("afternoon4Record");
                        time4Sign = obj.getString("night4Record");
                        // The layout is chosen on the worker thread, but each branch posts its own
                        // runnable, so the view changes still happen on the UI thread after all
                        // fields are written.
                        if (!frequencyType.equals("0") && !StringUtils.isEmpty(frequencyType)) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    signruleTextView.setText(name);
                                    // The current time is formatted as "HH:mm" so it compares as a
                                    // string against the slot times; it decides whether an
                                    // unrecorded slot is still upcoming or already missed.
                                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                                    String currentTime = sdf.format(new Date());
                                    // time tracks the slot the next punch should target and
                                    // becomes signType at the end. It starts at slot 1 and each
                                    // step below only moves it forward as earlier slots turn out
                                    // recorded or missed.
                                    String time = "1";
                                    // A slot counts as recorded only when its text is neither
                                    // empty nor the word "null", which is how a JSON null reads
                                    // through getString.
                                    if (!StringUtils.isEmpty(time1Sign) && !time1Sign.equals("null")) {
                                        // Late when the punch is after the start time, e.g.
                                        // "08:41" against "08:30" compares greater; a punch
                                        // exactly at the start counts as on time.
                                        if (time1Sign.compareTo(time1) > 0) {
                                            time1TextView.setText(time1 + "(迟到:打卡时间" + time1Sign + ")");
                                            btn_patch1.setVisibility(View.VISIBLE);
                                        } else {
                                            time1TextView.setText(time1 + "(打卡时间" + time1Sign + ")");
                                            btn_patch1.setVisibility(View.INVISIBLE);
                                        }
                                        // A recorded first slot moves the target to slot 2 whether
                                        // the punch was late or not.
                                        time = "2";
                                    } else {
                                        // Without a morning punch, slot 1 stays open up to and
                                        // including the second slot's time. With time2 "12:00", at
                                        // "12:00" the target stays 1; at "12:01" slot 1 shows
                                        // missed, its make-up button appears and the target moves
                                        // to 2.
                                        if (currentTime.compareTo(time2) <= 0) {
                                            time1TextView.setText(time1);
                                            btn_patch1.setVisibility(View.INVISIBLE);
                                            time = "1";
                                        } else {
                                            time1TextView.setText(time1 + "(未打卡)");
                                            btn_patch1.setVisibility(View.VISIBLE);
                                            time = "2";
                                        }
                                    }
                                    if (!StringUtils.isEmpty(time2Sign) && !time2Sign.equals("null")) {
                                        // A midday punch is flagged early when before time2 and
                                        // late when after time3, so any punch in the closed range
                                        // from time2 to time3 is accepted; with "12:00" and
                                        // "13:30", "12:45" is on time.
                                        if (time2Sign.compareTo(time2) < 0) {
                                            time2TextView.setText(time2 + "(中午早退:打卡时间" + time2Sign + ")");
                                            btn_patch2.setVisibility(View.VISIBLE);
                                        } else if (time2Sign.compareTo(time3) > 0) {
                                            time2TextView.setText(time2 + "(中午迟到:打卡时间" + time2Sign + ")");
                                            btn_patch2.setVisibility(View.VISIBLE);
                                        } else {
                                            time2TextView.setText(time2 + "(打卡时间" + time2Sign + ")");
                                            btn_patch2.setVisibility(View.INVISIBLE);
                                        }
                                        // Recording slot 2 sets the target to 3 even when slot 1
                                        // was still open.
                                        time = "3";
                                    } else {
                                        // Unrecorded slot 2 counts as missed only once the third
                                        // slot's time has passed. Both branches move a target of 2
                                        // on to 3, while a target still at 1 stays there.
                                        if (currentTime.compareTo(time3) > 0) {
                                            time2TextView.setText(time2 + "(未打卡)");
                                            btn_patch2.setVisibility(View.VISIBLE);
                                            if (time.equals("2")) {
                                                time = "3";
                                            }
                                        } else {
                                            time2TextView.setText(time2 + "");
                                            btn_patch2.setVisibility(View.INVISIBLE);
                                            if (time.equals("2")) {
                                                time = "3";
                                            }
                                        }
                                    }
                                    // Slot 3 has only a late check: a punch at or before time3 is
                                    // on time.
                                    if (!StringUtils.isEmpty(time3Sign) && !time3Sign.equals("null")) {
                                        if (time3Sign.compareTo(time3) > 0) {
                                            time3TextView.setText(time3 + "(中午上班迟到:打卡时间" + time3Sign + ")");
                                            btn_patch3.setVisibility(View.VISIBLE);
                                        } else {
                                            time3TextView.setText(time3 + "(打卡时间" + time3Sign + ")");
                                            btn_patch3.setVisibility(View.INVISIBLE);
                                        }
                                        // Recording slot 3 sets the target to 4 regardless of
                                        // earlier slots.
                                        time = "4";
                                    } else {
                                        // Unrecorded slot 3 counts as missed once time4 has
                                        // passed, and a target of 3 moves on to 4. Traced with a
                                        // morning punch at "08:20" and nothing else by "10:00":
                                        // slot 1 gives 2, slot 2 moves it to 3, slot 3 to 4, so
                                        // signType ends as "4".
                                        if (currentTime.compareTo(time4) > 0) {
                                            time3TextView.setText(time3 + "(未打卡)");
                                            btn_patch3.setVisibility(View.VISIBLE);
                                            if (time.equals("3")) {
                                                time = "4";
                                            }
                                        } else {
                                            time3TextView.setText(time3 + "");
                                            btn_patch3.setVisibility(View.INVISIBLE);
                                            if (time.equals("3")) {
                                                time = "4";
                                            }
                                        }
                                    }
                                    // An end-of-day record closes the day for punching, so the
                                    // punch button and Wi-Fi note are hidden and the target is
                                    // pinned at 4.
                                    if (!StringUtils.isEmpty(time4Sign) && !time4Sign.equals("null")) {
                                        // Early leave when the punch is before time4; a punch at
                                        // exactly time4 counts as on time.
                                        if (time4Sign.compareTo(time4) < 0) {
                                            time4TextView.setText(time4 + "(下班早退:打卡时间" + time4Sign + ")");
                                            btn_patch4.setVisibility(View.VISIBLE);
                                        } else {
                                            time4TextView.setText(time4 + "(打卡时间" + time4Sign + ")");
                                            btn_patch4.setVisibility(View.INVISIBLE);
                                        }
                                        btn_signin.setVisibility(View.INVISIBLE);
                                        tv_wifi.setVisibility(View.INVISIBLE);
                                        time = "4";
                                    } else {
                                        time4TextView.setText(time4 + "");
                                        btn_patch4.setVisibility(View.INVISIBLE);
                                    }
                                    // Assigned only after all four slots are evaluated, and on the
                                    // UI thread, so signin, whose click also runs there, never
                                    // sees a partly computed value.
                                    signType = time;
                                    // After a cancel the dialog is already gone, so dismissing is
                                    // skipped; the labels above are updated either way.
                                    if (!progressShow) {
                                        return;
                                    }
                                    pd.dismiss();
                                }
                            });
                        } else {//只显示time1和time4
                            // Two-slot layout: the middle rows are hidden and the target defaults
                            // to 4, since only the first and last slots can be punched.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    signruleTextView.setText(name);
                                    rl_time2.setVisibility(View.INVISIBLE);
                                    rl_time3.setVisibility(View.INVISIBLE);
                                    String time = "4";
                                    if (!StringUtils.isEmpty(time1Sign) && !time1Sign.equals("null")) {
                                        if (time1Sign.compareTo(time1) > 0) {
                                            time1TextView.setText(time1 + "(迟到:打卡时间" + time1Sign + ")");
                                            btn_patch1.setVisibility(View.VISIBLE);
                                        } else {
                                            time1TextView.setText(time1 + "(打卡时间" + time1Sign + ")");
                                            btn_patch1.setVisibility(View.INVISIBLE);
                                        }
                                        time = "4";
                                    } else {
                                        // The clock is read only here, where the first slot is
                                        // unrecorded; the cutoff is still the second slot's time
                                        // from the reply even though its row is hidden.
                                        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                                        String currentTime = sdf.format(new Date());
                                        // At or before time2 the first slot stays open and the
                                        // target is 1; after it the slot shows missed and the
                                        // target jumps straight to 4.
                                        if (currentTime.compareTo(time2) <= 0) {
                                            time1TextView.setText(time1);
                                            btn_patch1.setVisibility(View.INVISIBLE);
                                            time = "1";
                                        } else {
                                            time1TextView.setText(time1 + "(未打卡)");
                                            btn_patch1.setVisibility(View.VISIBLE);
                                            time = "4";
                                        }
                                    }
                                    // Same end-of-day handling as the four-slot layout, with a
                                    // shorter early-leave label.
                                    if (!StringUtils.isEmpty(time4Sign) && !time4Sign.equals("null")) {
                                        if (time4Sign.compareTo(time4) < 0) {
                                            time4TextView.setText(time4 + "(早退:打卡时间" + time4Sign + ")");
                                            btn_patch4.setVisibility(View.VISIBLE);
                                        } else {
                                            time4TextView.setText(time4 + "(打卡时间" + time4Sign + ")");
                                            btn_patch4.setVisibility(View.INVISIBLE);
                                        }
                                        btn_signin.setVisibility(View.INVISIBLE);
                                        tv_wifi.setVisibility(View.INVISIBLE);
                                        time = "4";
                                    } else {
                                        time4TextView.setText(time4 + "");
                                        btn_patch4.setVisibility(View.INVISIBLE);
                                    }
                                    signType = time;
                                    if (!progressShow) {
                                        return;
                                    }
                                    pd.dismiss();
                                }
                            });
                        }
                    } catch (Exception ex) {

                    }
                } else {
                    // A failed load shows a fixed message asking the user to contact an
                    // administrator and closes the screen; the state's error text is not shown
                    // here.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(SignInActivity.this, "请联系管理员设置考勤规则", Toast.LENGTH_LONG).show();
                            finish();
                        }
                    });
                }
            }
        }).start();

    }


    /**
     * Shows the drop-down menu anchored to the given view. The menu's item clicks are handled by
     * onItemClick.
     */
    public void showMenu(View view) {
        popMenu.showAsDropDown(view);
    }


    /**
     * The lifecycle hooks add nothing beyond the base class; background requests started here keep
     * running after pause or destroy and still post back through runOnUiThread.
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void back(View view) {
                finish();
    }


    /**
     * Asks for confirmation, then sends the punch for the slot held in signType. On success the
     * screen closes; on failure the error text is shown and the screen stays open for another try.
     */
    public void signin(View view) {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle("是否确认打卡")

                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Wi-Fi is read again at confirm time so the request carries the network
                        // the device is on now, not the one shown when the screen opened.
                        WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
                        WifiInfo info = wm.getConnectionInfo();

                        final String wifiId = info != null ? info.getSSID() : "";
                        final String bssid = info != null ? info.getBSSID() : "";

                        // Same cancel protocol as the load dialog, resetting the shared flag
                        // first.
                        progressShow = true;
                        final ProgressDialog pd = new ProgressDialog(SignInActivity.this);
                        pd.setCanceledOnTouchOutside(false);
                        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                progressShow = false;
                            }
                        });
                        pd.setMessage("正在打卡...");
                        pd.show();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Three form fields: type is the slot number from the last render,
                                // and wifi and bssid are the values read above, each an empty
                                // string when there is no connection info.
                                List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
                                list.add(new BasicNameValuePair("type", signType));
                                list.add(new BasicNameValuePair("wifi", wifiId));
                                list.add(new BasicNameValuePair("bssid", bssid));
                                // final because the failure runnable reads its error text after
                                // run has returned.
                                final HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper4OA("restapi/workflow/sign", list, false);
                                if (state.getState()) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // A cancelled dialog drops the outcome completely: no
                                            // toast, and after a success the screen stays open.
                                            if (!progressShow) {
                                                return;
                                            }
                                            pd.dismiss();
                                            Toast.makeText(SignInActivity.this, "打卡成功", Toast.LENGTH_SHORT).show();
                                            // Finishing means the new record is not rendered on
                                            // this screen; it appears only when the screen is
                                            // opened and loaded again.
                                            finish();
                                        }
                                    });
                                } else {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!progressShow) {
                                                return;
                                            }
                                            pd.dismiss();
                                            // getErrInfo supplies the message; the screen stays
                                            // open so the user can punch again.
                                            Toast.makeText(SignInActivity.this, state.getErrInfo(), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        }).start();
                    }
                })

                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    // Does nothing; the dialog closes through the builder's default button
                    // handling.
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .show();
        // Set on the dialog returned by show, so tapping outside also dismisses the confirmation
        // without punching.
        alertDialog.setCanceledOnTouchOutside(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.apinner:
            case R.id.tv_date:
                // Date selection dialog built from the date_select layout; validation and the
                // reload happen in the confirm button's listener below.
                final CommonDialog dialog = new CommonDialog(this, R.style.AiTheme_Light);
                dialog.setContentView(R.layout.date_select);
                dialog.init(this);
                final DatePicker datePicker = (DatePicker) dialog.findViewById(R.id.datePicker);
                Button btn = (Button) dialog.findViewById(R.id.get_time_btn);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog closes before validation, so a rejected future date requires
                        // opening the picker again.
                        dialog.cancel();
                        // Starts from now and overwrites only year, month and day, so the time of
                        // day is the current one; it drops out once formatted as yyyy-MM-dd.
                        Calendar cal = Calendar.getInstance();
                        cal.set(Calendar.YEAR, datePicker.getYear());
                        cal.set(Calendar.MONTH, datePicker.getMonth());
                        cal.set(Calendar.DAY_OF_MONTH, datePicker.getDay());
                        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        final String signInTime = sdf.format(new Date(cal.getTimeInMillis()));
                        final String currentTime = sdf.format(new Date());

                        // Zero-padded yyyy-MM-dd text sorts in calendar order, so a day after
                        // today compares greater and is rejected before any request is made.
                        if (signInTime.compareTo(currentTime) > 0) {
                            Toast.makeText(SignInActivity.this, "选择时间不能超过当前时间", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The label changes before the request, so the make-up buttons already use
                        // the chosen day while the load is still running.
                        tv_date.setText(signInTime);
                        progressShow = true;
                        final ProgressDialog pd = new ProgressDialog(SignInActivity.this);
                        pd.setCanceledOnTouchOutside(false);
                        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                progressShow = false;
                            }
                        });
                        pd.setMessage("正在加载中...");
                        pd.show();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
                                list.add(new BasicNameValuePair("signInTime", signInTime));
                                // Unlike the initial load, this endpoint receives the chosen day
                                // as signInTime.
                                HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper4OA("restapi/workflow/getWorkTimeAndRecord", list, false);
                                if (state.getState()) {
                                    // Future days were rejected above, so this branch and the
                                    // past-day branch below cover every remaining case; they
                                    // differ in whether punching is offered and which clock
                                    // decides missed slots.
                                    if (signInTime.compareTo(currentTime) == 0) {
                                        // Posted before the render runnable, so it runs first on
                                        // the UI thread and the render can still hide the button
                                        // again when slot 4 turns out recorded.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                tv_wifi.setVisibility(View.VISIBLE);
                                                btn_signin.setVisibility(View.VISIBLE);
                                            }
                                        });
                                        // Reads the same ten keys as onCreate into the same
                                        // fields, replacing the values of the previously shown
                                        // day.
                                        try {
                                            JSONObject obj = (state.jsonObject.getJSONObject("obj"));
                                            time1 = obj.getString("morning");
                                            time2 = obj.getString("beforenoon");
                                            time3 = obj.getString("afternoon");
                                            time4 = obj.getString("night");
                                            frequencyType = obj.getString("frequencyType");
                                            name = obj.getString("name");
                                            time1Sign = obj.getString("morning4Record");
                                            time2Sign = obj.getString("beforenoon4Record");
                                            time3Sign = obj.getString("afternoon4Record");
                                            time4Sign = obj.getString("night4Record");
                                            // From here to the matching else this repeats the
                                            // today rendering in onCreate, rules and cutoffs
                                            // included; keep the two copies in step when changing
                                            // either.
                                            if (!frequencyType.equals("0") && !StringUtils.isEmpty(frequencyType)) {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        signruleTextView.setText(name);
                                                        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                                                        // Live clock, since this branch runs only when the
                                                        // chosen day is today.
                                                        String currentTime = sdf.format(new Date());
                                                        String time = "1";
                                                        if (!StringUtils.isEmpty(time1Sign) && !time1Sign.equals("null")) {
                                                            if (time1Sign.compareTo(time1) > 0) {
                                                                time1TextView.setText(time1 + "(迟到:打卡时间" + time1Sign + ")");
                                                                btn_patch1.setVisibility(View.VISIBLE);
                                                            } else {
                                                                time1TextView.setText(time1 + "(打卡时间" + time1Sign + ")");
                                                                btn_patch1.setVisibility(View.INVISIBLE);
                                                            }
                                                            time = "2";
                                                        } else {
                                                            // As in onCreate, slot 1 stays open through the
                                                            // second slot's time; later it is missed and the
                                                            // target becomes 2.
                                                            if (currentTime.compareTo(time2) <= 0) {
                                                                time1TextView.setText(time1);
                                                                btn_patch1.setVisibility(View.INVISIBLE);
                                                                time = "1";
                                                            } else {
                                                                time1TextView.setText(time1 + "(未打卡)");
                                                                btn_patch1.setVisibility(View.VISIBLE);
                                                                time = "2";
                                                            }
                                                        }
                                                        if (!StringUtils.isEmpty(time2Sign) && !time2Sign.equals("null")) {
                                                            if (time2Sign.compareTo(time2) < 0) {
                                                                time2TextView.setText(time2 + "(中午早退:打卡时间" + time2Sign + ")");
                                                                btn_patch2.setVisibility(View.VISIBLE);
                                                            } else if (time2Sign.compareTo(time3) > 0) {
                                                                time2TextView.setText(time2 + "(中午迟到:打卡时间" + time2Sign + ")");
                                                                btn_patch2.setVisibility(View.VISIBLE);
                                                            } else {
                                                                time2TextView.setText(time2 + "(打卡时间" + time2Sign + ")");
                                                                btn_patch2.setVisibility(View.INVISIBLE);
                                                            }
                                                            time = "3";
                                                        } else {
                                                            // Slot 2 counts as missed once time3 has passed; a
                                                            // target of 2 advances to 3 in both branches.
                                                            if (currentTime.compareTo(time3) > 0) {
                                                                time2TextView.setText(time2 + "(未打卡)");
                                                                btn_patch2.setVisibility(View.VISIBLE);
                                                                if (time.equals("2")) {
                                                                    time = "3";
                                                                }
                                                            } else {
                                                                time2TextView.setText(time2 + "");
                                                                btn_patch2.setVisibility(View.INVISIBLE);
                                                                if (time.equals("2")) {
                                                                    time = "3";
                                                                }
                                                            }
                                                        }
                                                        if (!StringUtils.isEmpty(time3Sign) && !time3Sign.equals("null")) {
                                                            if (time3Sign.compareTo(time3) > 0) {
                                                                time3TextView.setText(time3 + "(中午上班迟到:打卡时间" + time3Sign + ")");
                                                                btn_patch3.setVisibility(View.VISIBLE);
                                                            } else {
                                                                time3TextView.setText(time3 + "(打卡时间" + time3Sign + ")");
                                                                btn_patch3.setVisibility(View.INVISIBLE);
                                                            }
                                                            time = "4";
                                                        } else {
                                                            // Slot 3 counts as missed once time4 has passed; a
                                                            // target of 3 advances to 4.
                                                            if (currentTime.compareTo(time4) > 0) {
                                                                time3TextView.setText(time3 + "(未打卡)");
                                                                btn_patch3.setVisibility(View.VISIBLE);
                                                                if (time.equals("3")) {
                                                                    time = "4";
                                                                }
                                                            } else {
                                                                time3TextView.setText(time3 + "");
                                                                btn_patch3.setVisibility(View.INVISIBLE);
                                                                if (time.equals("3")) {
                                                                    time = "4";
                                                                }
                                                            }
                                                        }
                                                        // A recorded end-of-day slot also undoes the
                                                        // visibility posted at the top of this branch.
                                                        if (!StringUtils.isEmpty(time4Sign) && !time4Sign.equals("null")) {
                                                            if (time4Sign.compareTo(time4) < 0) {
                                                                time4TextView.setText(time4 + "(下班早退:打卡时间" + time4Sign + ")");
                                                                btn_patch4.setVisibility(View.VISIBLE);
                                                            } else {
                                                                time4TextView.setText(time4 + "(打卡时间" + time4Sign + ")");
                                                                btn_patch4.setVisibility(View.INVISIBLE);
                                                            }
                                                            btn_signin.setVisibility(View.INVISIBLE);
                                                            tv_wifi.setVisibility(View.INVISIBLE);
                                                            time = "4";
                                                        } else {
                                                            time4TextView.setText(time4 + "");
                                                            btn_patch4.setVisibility(View.INVISIBLE);
                                                        }
                                                        // Even when reloading today, signType is recomputed
                                                        // from the fresh reply, so a later punch uses the
                                                        // slot worked out here.
                                                        signType = time;
                                                        if (!progressShow) {
                                                            return;
                                                        }
                                                        pd.dismiss();
                                                    }
                                                });
                                            } else {//只显示time1和time4
                                                // Two-slot layout for today, matching the onCreate
                                                // version line for line.
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        signruleTextView.setText(name);
                                                        rl_time2.setVisibility(View.INVISIBLE);
                                                        rl_time3.setVisibility(View.INVISIBLE);
                                                        String time = "4";
                                                        if (!StringUtils.isEmpty(time1Sign) && !time1Sign.equals("null")) {
                                                            if (time1Sign.compareTo(time1) > 0) {
                                                                time1TextView.setText(time1 + "(迟到:打卡时间" + time1Sign + ")");
                                                                btn_patch1.setVisibility(View.VISIBLE);
                                                            } else {
                                                                time1TextView.setText(time1 + "(打卡时间" + time1Sign + ")");
                                                                btn_patch1.setVisibility(View.INVISIBLE);
                                                            }
                                                            time = "4";
                                                        } else {
                                                            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                                                            String currentTime = sdf.format(new Date());
                                                            // Slot 1 stays open through time2 with target 1;
                                                            // afterwards it is missed and the target is 4.
                                                            if (currentTime.compareTo(time2) <= 0) {
                                                                time1TextView.setText(time1);
                                                                btn_patch1.setVisibility(View.INVISIBLE);
                                                                time = "1";
                                                            } else {
                                                                time1TextView.setText(time1 + "(未打卡)");
                                                                btn_patch1.setVisibility(View.VISIBLE);
                                                                time = "4";
                                                            }
                                                        }
                                                        if (!StringUtils.isEmpty(time4Sign) && !time4Sign.equals("null")) {
                                                            if (time4Sign.compareTo(time4) < 0) {
                                                                time4TextView.setText(time4 + "(早退:打卡时间" + time4Sign + ")");
                                                                btn_patch4.setVisibility(View.VISIBLE);
                                                            } else {
                                                                time4TextView.setText(time4 + "(打卡时间" + time4Sign + ")");
                                                                btn_patch4.setVisibility(View.INVISIBLE);
                                                            }
                                                            btn_signin.setVisibility(View.INVISIBLE);
                                                            tv_wifi.setVisibility(View.INVISIBLE);
                                                            time = "4";
                                                        } else {
                                                            time4TextView.setText(time4 + "");
                                                            btn_patch4.setVisibility(View.INVISIBLE);
                                                        }
                                                        // This assignment replaces whatever target the
                                                        // previous rendering left.
                                                        signType = time;
                                                        if (!progressShow) {
                                                            return;
                                                        }
                                                        pd.dismiss();
                                                    }
                                                });
                                            }
                                        } catch (Exception ex) {

                                        }
                                    } else if (signInTime.compareTo(currentTime) < 0) {
                                        // Past day: punching is never offered, so the button and
                                        // Wi-Fi note are hidden before rendering.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                tv_wifi.setVisibility(View.INVISIBLE);
                                                btn_signin.setVisibility(View.INVISIBLE);
                                            }
                                        });
                                        try {
                                            JSONObject obj = (state.jsonObject.getJSONObject("obj"));
                                            time1 = obj.getString("morning");
                                            time2 = obj.getString("beforenoon");
                                            time3 = obj.getString("afternoon");
                                            time4 = obj.getString("night");
                                            frequencyType = obj.getString("frequencyType");
                                            name = obj.getString("name");
                                            time1Sign = obj.getString("morning4Record");
                                            time2Sign = obj.getString("beforenoon4Record");
                                            time3Sign = obj.getString("afternoon4Record");
                                            time4Sign = obj.getString("night4Record");
                                            if (!frequencyType.equals("0") && !StringUtils.isEmpty(frequencyType)) {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        signruleTextView.setText(name);
                                                        // The day is over, so every slot deadline has
                                                        // passed: a slot without a record is missed.
                                                        String currentTime = "24:00";
                                                        // With the clock fixed after every slot, each
                                                        // unrecorded slot below shows missed with its
                                                        // make-up button, and the target still advances as
                                                        // in the today rendering; signType is assigned, but
                                                        // the punch button stays hidden for past days.
                                                        String time = "1";
                                                        if (!StringUtils.isEmpty(time1Sign) && !time1Sign.equals("null")) {
                                                            if (time1Sign.compareTo(time1) > 0) {
                                                                time1TextView.setText(time1 + "(迟到:打卡时间" + time1Sign + ")");
                                                                btn_patch1.setVisibility(View.VISIBLE);
                                                            } else {
                                                                time1TextView.setText(time1 + "(打卡时间" + time1Sign + ")");
                                                                btn_patch1.setVisibility(View.INVISIBLE);
                                                            }
                                                            time = "2";
                                                        } else {
                                                            // "24:00" compares greater than any zero-padded time
                                                            // up to "23:59": against "23:59" its second
                                                            // character '4' beats '3', and any time starting
                                                            // with 0 or 1 loses on the first character, so this
                                                            // test is always false here.
                                                            if (currentTime.compareTo(time2) <= 0) {
                                                                time1TextView.setText(time1);
                                                                btn_patch1.setVisibility(View.INVISIBLE);
                                                                time = "1";
                                                            } else {
                                                                time1TextView.setText(time1 + "(未打卡)");
                                                                btn_patch1.setVisibility(View.VISIBLE);
                                                                time = "2";
                                                            }
                                                        }
                                                        if (!StringUtils.isEmpty(time2Sign) && !time2Sign.equals("null")) {
                                                            if (time2Sign.compareTo(time2) < 0) {
                                                                time2TextView.setText(time2 + "(中午早退:打卡时间" + time2Sign + ")");
                                                                btn_patch2.setVisibility(View.VISIBLE);
                                                            } else if (time2Sign.compareTo(time3) > 0) {
                                                                time2TextView.setText(time2 + "(中午迟到:打卡时间" + time2Sign + ")");
                                                                btn_patch2.setVisibility(View.VISIBLE);
                                                            } else {
                                                                time2TextView.setText(time2 + "(打卡时间" + time2Sign + ")");
                                                                btn_patch2.setVisibility(View.INVISIBLE);
                                                            }
                                                            time = "3";
                                                        } else {
                                                            // Always true here, so an unrecorded slot 2 shows
                                                            // missed and a target of 2 moves to 3.
                                                            if (currentTime.compareTo(time3) > 0) {
                                                                time2TextView.setText(time2 + "(未打卡)");
                                                                btn_patch2.setVisibility(View.VISIBLE);
                                                                if (time.equals("2")) {
                                                                    time = "3";
                                                                }
                                                            } else {
                                                                time2TextView.setText(time2 + "");
                                                                btn_patch2.setVisibility(View.INVISIBLE);
                                                                if (time.equals("2")) {
                                                                    time = "3";
                                                                }
                                                            }
                                                        }
                                                        if (!StringUtils.isEmpty(time3Sign) && !time3Sign.equals("null")) {
                                                            if (time3Sign.compareTo(time3) > 0) {
                                                                time3TextView.setText(time3 + "(中午上班迟到:打卡时间" + time3Sign + ")");
                                                                btn_patch3.setVisibility(View.VISIBLE);
                                                            } else {
                                                                time3TextView.setText(time3 + "(打卡时间" + time3Sign + ")");
                                                                btn_patch3.setVisibility(View.INVISIBLE);
                                                            }
                                                            time = "4";
                                                        } else {
                                                            // Always true here as well, so an unrecorded slot 3
                                                            // shows missed.
                                                            if (currentTime.compareTo(time4) > 0) {
                                                                time3TextView.setText(time3 + "(未打卡)");
                                                                btn_patch3.setVisibility(View.VISIBLE);
                                                                if (time.equals("3")) {
                                                                    time = "4";
                                                                }
                                                            } else {
                                                                time3TextView.setText(time3 + "");
                                                                btn_patch3.setVisibility(View.INVISIBLE);
                                                                if (time.equals("3")) {
                                                                    time = "4";
                                                                }
                                                            }
                                                        }
                                                        if (!StringUtils.isEmpty(time4Sign) && !time4Sign.equals("null")) {
                                                            if (time4Sign.compareTo(time4) < 0) {
                                                                time4TextView.setText(time4 + "(下班早退:打卡时间" + time4Sign + ")");
                                                                btn_patch4.setVisibility(View.VISIBLE);
                                                            } else {
                                                                time4TextView.setText(time4 + "(打卡时间" + time4Sign + ")");
                                                                btn_patch4.setVisibility(View.INVISIBLE);
                                                            }
                                                            btn_signin.setVisibility(View.INVISIBLE);
                                                            tv_wifi.setVisibility(View.INVISIBLE);
                                                            time = "4";
                                                        } else {
                                                            // Unlike the today rendering, an unrecorded last
                                                            // slot on a past day is marked missed and offers a
                                                            // make-up.
                                                            time4TextView.setText(time4 + "(未打卡)");
                                                            btn_patch4.setVisibility(View.VISIBLE);
                                                        }
                                                        signType = time;
                                                        if (!progressShow) {
                                                            return;
                                                        }
                                                        pd.dismiss();
                                                    }
                                                });
                                            } else {//只显示time1和time4
                                                // Two-slot layout for a past day.
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        signruleTextView.setText(name);
                                                        rl_time2.setVisibility(View.INVISIBLE);
                                                        rl_time3.setVisibility(View.INVISIBLE);
                                                        String time = "4";
                                                        if (!StringUtils.isEmpty(time1Sign) && !time1Sign.equals("null")) {
                                                            if (time1Sign.compareTo(time1) > 0) {
                                                                time1TextView.setText(time1 + "(迟到:打卡时间" + time1Sign + ")");
                                                                btn_patch1.setVisibility(View.VISIBLE);
                                                            } else {
                                                                time1TextView.setText(time1 + "(打卡时间" + time1Sign + ")");
                                                                btn_patch1.setVisibility(View.INVISIBLE);
                                                            }
                                                            time = "4";
                                                        } else {
                                                            // A local fixed clock is needed only where the first
                                                            // slot is unrecorded; the comparison below is then
                                                            // always false, so the slot shows missed with target
                                                            // 4.
                                                            String currentTime = "24:00";
                                                            if (currentTime.compareTo(time2) <= 0) {
                                                                time1TextView.setText(time1);
                                                                btn_patch1.setVisibility(View.INVISIBLE);
                                                                time = "1";
                                                            } else {
                                                                time1TextView.setText(time1 + "(未打卡)");
                                                                btn_patch1.setVisibility(View.VISIBLE);
                                                                time = "4";
                                                            }
                                                        }
                                                        if (!StringUtils.isEmpty(time4Sign) && !time4Sign.equals("null")) {
                                                            if (time4Sign.compareTo(time4) < 0) {
                                                                time4TextView.setText(time4 + "(早退:打卡时间" + time4Sign + ")");
                                                                btn_patch4.setVisibility(View.VISIBLE);
                                                            } else {
                                                                time4TextView.setText(time4 + "(打卡时间" + time4Sign + ")");
                                                                btn_patch4.setVisibility(View.INVISIBLE);
                                                            }
                                                            btn_signin.setVisibility(View.INVISIBLE);
                                                            tv_wifi.setVisibility(View.INVISIBLE);
                                                            time = "4";
                                                        } else {
                                                            // Past-day two-slot version of the missed last slot,
                                                            // again with its make-up button shown.
                                                            time4TextView.setText(time4 + "(未打卡)");
                                                            btn_patch4.setVisibility(View.VISIBLE);
                                                        }
                                                        signType = time;
                                                        if (!progressShow) {
                                                            return;
                                                        }
                                                        pd.dismiss();
                                                    }
                                                });
                                            }
                                        } catch (Exception ex) {

                                        }
                                    }
                                } else {
                                    // A failed reload closes the whole screen without a message
                                    // instead of keeping the previous day's data on view.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            finish();
                                        }
                                    });
                                }
                            }
                        }).start();
                    }
                });
                // Shown after the confirm button has its listener, so the first tap already does
                // the validation and reload.
                dialog.show();
                break;
            case R.id.btn_patch1:
            case R.id.btn_patch2:
            case R.id.btn_patch3:
            case R.id.btn_patch4:
                // Every make-up button opens the same form, passing only the displayed day and not
                // which slot was tapped.
                Intent it = new Intent(this, PatchCardWorkFlowCreateActivity.class);
                it.putExtra("title", "补卡");
                // getText returns a CharSequence, so this uses the CharSequence overload of
                // putExtra and the receiving screen gets the extra with that type.
                it.putExtra("signInTime", tv_date.getText());
                startActivity(it);
                break;
        }
    }

    @Override
    public void onItemClick(int index) {
        // 考勤记录 picks the day to show, 打卡 signs as the button does while it is offered, 补卡 opens the make-up form.
        if (index == 0) {
            // Passing tv_date routes to the date-picker case through its id.
            onClick(tv_date);
        } else if (index == 1 && btn_signin.getVisibility() == View.VISIBLE) {
            // btn_signin only fills the View parameter; signin never reads it.
            signin(btn_signin);
        } else if (index == 2) {
            // Goes through the btn_patch1 case, which all four make-up ids share, so the form
            // opens for the displayed day even when no make-up button is visible.
            onClick(btn_patch1);
        }
    }
}
