/*
 * Shows the launch screen with a fade-in, runs one-time first-launch setup, then after two seconds
 * sends the user either to the login screen or through automatic sign-in to the main screen.
 * First-launch state lives in the "START" shared preferences: an empty or missing "FirstStart"
 * value means setup has not happened yet. Sign-in runs on background threads and calls ChatSDK in
 * a fixed order: server login, loading the local database tables, permissions, async start, then
 * the callback-based login. Every outcome ends by starting either LoginActivity or MainActivity
 * and finishing this activity on the UI thread. The privacy dialog and the page-indicator callback
 * use the remaining fields.
 */
package com.cytenix.chatoa4government.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dramero.COMMON_DATA;
import com.dramero.ChatSDK;
import com.dramero.User;
import com.dramero.DrameRoCallBack;
import com.dramero.util.FileUtils;
import com.cytenix.applib.utils.DrameRoPreferenceUtils;
import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.DrameRoApplication;
import com.dramero.util.MD5Util;
import com.cytenix.chatoa4government.utils.NetUtils;
import com.cytenix.webview.WebViewActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.lang3.StringUtils;

public class SplashActivity extends BaseTogetherStatusBarActivity implements SplashChangeViewListener {


    private ImageView[] imgs;
    private SplashScrollLayout mScrollLayout;
    private LinearLayout pointLLayout;
    private RelativeLayout mainRLayout;
    private Button startBtn;
    /**
     * Number of indicator dots; setcurrentPoint treats valid positions as 0 to count - 1.
     */
    private int count;
    /**
     * Index of the dot now shown as selected (disabled); setcurrentPoint moves it.
     */
    private int currentItem;
    /**
     * Set to true only when this launch took the first-run branch of initView.
     */
    Boolean m_bIsFirst = false;

    /**
     * 按钮监听事件
     */
    private View.OnClickListener onClick = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Only startBtn is handled. It opens LoginActivity without finishing this activity, so
            // Back returns here.
            int m = view.getId();
            switch (m) {
                case R.id.startBtn:
                    startActivity(new Intent(SplashActivity.this, LoginActivity.class));
                    break;
                default:
                    break;
            }
        }
    };

    private LinearLayout rootLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();

        // The view is already set up by this point. If the launching intent carries
        // FLAG_ACTIVITY_BROUGHT_TO_FRONT, the activity closes at once, and Android then skips
        // onStart, so the delayed login thread never starts.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }

    }

    private void initView() {

        // Mode 0 is Context.MODE_PRIVATE. The "FirstStart" key is cleared again by onClickDisagree
        // and by the privacy dialog's dismiss listener, which makes the next launch run first-run
        // setup again.
        SharedPreferences settings = getSharedPreferences("START", 0);
        String string = settings.getString("FirstStart", "");
        // Both branches show the same layout and fade. Only the first-run branch also turns on the
        // speaker setting, copies area.db and writes the default flags.
        if (string.equals("")) {
            setContentView(R.layout.activity_splash_start);

            rootLayout = (LinearLayout) findViewById(R.id.splash_root_start);
            // Fades the root layout from 30% to full opacity over 1500 ms.
            AlphaAnimation alphaAnimation = new AlphaAnimation(0.3f, 1.0f);
            alphaAnimation.setDuration(1500);
            rootLayout.startAnimation(alphaAnimation);

            m_bIsFirst = true;

            //默认设置声音通知开启
            DrameRoPreferenceUtils.getInstance().setSettingMsgSpeaker(true);

            try {
                InputStream in = getBaseContext().getResources().openRawResource(R.raw.area);
                // The target path is the area directory returned by FileUtils with "area.db"
                // appended directly, so that directory string must already end with a separator.
                String areaDb = FileUtils.getExistOrCreateAreaDir() + "area.db";

                File temp = new File(areaDb);

                // 如果已经存在，则删除
                if (temp.exists()) {
                    // An existing copy is always replaced, so each first run installs a fresh
                    // area.db from the bundled raw resource.
                    temp.delete();
                }

                OutputStream out = new FileOutputStream(temp);
                byte buf[] = new byte[1024];
                int len;
                // InputStream.read returns -1 at end of stream. Copying stops on any result that
                // is not positive and moves up to 1024 bytes per pass.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                out.flush();
                out.close();
                in.close();
            } catch (Throwable e) {
            }
            // The flags are written even when the copy above threw, because the catch swallows
            // every Throwable. A failed copy therefore does not mark setup as unfinished.
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("FirstStart", "1");
            editor.putString("Notification", "1"); //通知提醒开启
            editor.putString("SoundNotification", "1");//声音通知开启
            editor.putString("MoveNotification", "1"); //震动通知开启
            editor.putString("VoicePlay", "1");        //语音播放开启
            // commit() writes synchronously on the UI thread, so "FirstStart" is saved before
            // onStart's thread reads the credentials.
            editor.commit();
        }else{
            setContentView(R.layout.activity_splash_start);
            rootLayout = (LinearLayout) findViewById(R.id.splash_root_start);
            AlphaAnimation alphaAnimation = new AlphaAnimation(0.3f, 1.0f);
            alphaAnimation.setDuration(1500);
            rootLayout.startAnimation(alphaAnimation);
        }
    }

    Dialog dialog;

    @Override
    protected void onStart() {
        super.onStart();

        // The two-second wait runs on a worker thread, so the UI thread stays free to draw the
        // fade-in. The later startActivity and finish calls are made from this worker thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(2 * 1000);
                } catch (Throwable e) {
                }

                // If any of username, password or server IP is empty (null or ""), auto-login is
                // skipped and the login screen opens.
                if (StringUtils.isEmpty(DrameRoApplication.getInstance().getUserName()) || StringUtils.isEmpty(DrameRoApplication.getInstance().getPassword()) || StringUtils.isEmpty(DrameRoApplication.getInstance().getServerIp()))
                {
                    startActivity(new Intent(SplashActivity.this, LoginActivity.class));
                    finish();
                }
                else{
                	autoLogin();
                }

            }
        }).start();
    }

    private static final int sleepTime = 2000;

    private void autoLogin()
    {



        // The flag is cleared at the top of the loop, so the body always runs exactly once.
        Boolean m_bSSO = true;


        while(m_bSSO)
        {
            m_bSSO = false;

            String serverIP = DrameRoApplication.getInstance().getServerIp();
            final String currentUsername = DrameRoApplication.getInstance().getUserName();
            final String currentPassword = DrameRoApplication.getInstance().getPassword();
            //设置服务器IP和端口号
            ChatSDK.Instance().setServerIp(serverIP);

            // loginServer receives the plain password, while login and initUserInfo receive this
            // MD5 form.
            final String encryPassword = MD5Util.getMD5(currentPassword);

            new Thread(new Runnable() {
                public void run() {

                    // If the network check passes, the full online sequence runs. Otherwise the
                    // user is sent straight to the main screen using locally stored data.
                    if(NetUtils.isNetworkAvailable(SplashActivity.this))
                    {
                        // If server login fails, the user goes back to the login screen and
                        // nothing is loaded into the local database.
                        if(!ChatSDK.Instance().loginServer(currentUsername, currentPassword).getState()) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    //切换到登录页面
                                    Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            });
                            return;
                        }

                        // The credentials are stored again and the departments, contacts, friends,
                        // blacklist and groups are loaded in that order, before permissions are
                        // fetched.
                        DrameRoApplication.getInstance().setUserName(currentUsername);
                        DrameRoApplication.getInstance().setPassword(currentPassword);

                        //把部门信息导入到数据库中进行存储
                        ChatSDK.Instance().initializeDeparts2DB();
                        //把常用联系人信息导入到数据库中进行存储
                        ChatSDK.Instance().initializeContacts2DB();
                        //把好友信息导入到数据库中进行存储
                        ChatSDK.Instance().initializeFriends2DB();
                        //把黑名单信息导入到数据库中进行存储
                        ChatSDK.Instance().initializeBlacks2DB();
                        //把群组信息导入到数据库中进行存储
                        ChatSDK.Instance().initializeGroups2DB();

                        //先获取权限列表信息
                        if(!ChatSDK.Instance().getPermissionListFromServer().getState()){
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    //切换到登录页面
                                    Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            });
                            return;
                        }

                        //启动异步数据线程
                        boolean m_bRet = ChatSDK.Instance().Async(false);

                        // A false result from Async(false) also sends the user to the login
                        // screen, and login is never called.
                        if(!m_bRet) {

                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            });

                            return;
                        }

                        //开始登录
                        ChatSDK.Instance().login(currentUsername, encryPassword, new DrameRoCallBack() {

                            // The callback thread is not known, so both branches switch screens
                            // through runOnUiThread.
                            @SuppressWarnings("unchecked")
                            @Override
                            public void onSuccess() {

                                //重新加载群组信息
                                new Thread(new Runnable() {
                                    public void run() {
                                        // Joining groups runs on its own thread, so the switch to
                                        // MainActivity below does not wait for it.
                                        ChatSDK.Instance().joinGroups();
                                    }
                                }).start();

                                runOnUiThread(new Runnable() {
                                    public void run() {

                                        Intent intent = new Intent(SplashActivity.this,
                                                MainActivity.class);
                                        startActivity(intent);
                                        finish();
                                    }
                                });
                            }

                            @Override
                            public void onError(int code, final String message) {
                                // Every branch below, including any Throwable thrown while setting
                                // up offline data, ends on either MainActivity or LoginActivity,
                                // so the splash screen is never left open.
                                try {
                                    //有可能是离线登录，进入到本地数据库
                                    if (code == 9 || code == 10) {
                                        // For error codes 9 and 10, the same local setup as the
                                        // no-network branch runs, then MainActivity opens. Any
                                        // other code leads to the login screen.
                                        DrameRoApplication.getInstance().setUserName(currentUsername);
                                        DrameRoApplication.getInstance().setPassword(currentPassword);

                                        //初始化登录用户信息
                                        ChatSDK.Instance().initUserInfo(currentUsername, encryPassword);
                                        //初始化我的主页
                                        initializeCurrentUser2DB();

                                        ChatSDK.Instance().initializeDeparts2DB();
                                        //把常用联系人信息导入到数据库中进行存储
                                        ChatSDK.Instance().initializeContacts2DB();
                                        //把好友信息导入到数据库中进行存储
                                        ChatSDK.Instance().initializeFriends2DB();
                                        //把黑名单信息导入到数据库中进行存储
                                        ChatSDK.Instance().initializeBlacks2DB();
                                        //把群组信息导入到数据库中进行存储
                                        ChatSDK.Instance().initializeGroups2DB();

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {

                                                Intent intent = new Intent(SplashActivity.this,
                                                        MainActivity.class);
                                                startActivity(intent);
                                                finish();
                                            }
                                        });
                                    }
                                    //直接切换到登录页面
                                    else{
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                //切换到登录页面
                                                Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
                                                startActivity(intent);
                                                finish();
                                            }
                                        });
                                    }
                                }catch (Throwable t){
                                    //while any exception happen, jump to login stage
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            //切换到登录页面
                                            Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
                                            startActivity(intent);
                                            finish();
                                        }
                                    });
                                }

                            }
                        });
                    }else{
                        //设置为已登录账户
                        //因为无网络，也切换到主界面
                        DrameRoApplication.getInstance().setUserName(currentUsername);
                        // No-network branch: the user is treated as signed in with the stored
                        // credentials. Local user info and the five tables are set up without
                        // contacting the server.
                        DrameRoApplication.getInstance().setPassword(currentPassword);

                        //初始化登录用户信息
                        ChatSDK.Instance().initUserInfo(currentUsername, encryPassword);
                        //初始我的主页
                        initializeCurrentUser2DB();

                        ChatSDK.Instance().initializeDeparts2DB();
                        //把常用联系人信息导入到数据库中进行存储
                        ChatSDK.Instance().initializeContacts2DB();
                        //把好友信息导入到数据库中进行存储
                        ChatSDK.Instance().initializeFriends2DB();
                        //把黑名单信息导入到数据库中进行存储
                        ChatSDK.Instance().initializeBlacks2DB();
                        //把群组信息导入到数据库中进行存储
                        ChatSDK.Instance().initializeGroups2DB();

                        // The screen switch is posted to the UI thread because this code runs on
                        // the worker thread started in autoLogin.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                Intent intent = new Intent(SplashActivity.this,
                                        MainActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        });
                    }
                }
            }).start();
        }
    }

    /**
     * Copies the current user's profile and the about/function URLs into the static COMMON_DATA
     * fields. It then creates ChatSDK.myDevice once, if it is still null. It is called only from
     * the offline paths, after initUserInfo.
     */
    private void initializeCurrentUser2DB()
    {
        // getCurrentUser is dereferenced without a check. In the onError path, a Throwable here is
        // caught and leads to the login screen.
        User myself = DrameRoApplication.getInstance().getCurrentUser();
        String aboutUs = DrameRoApplication.getInstance().getAboutUrl();
        String functionUrl = DrameRoApplication.getInstance().getFunUrl();

        //设置COMMON_DATA中的主页信息
        COMMON_DATA.myUserInfo.avatar = myself.getAvatar();
        COMMON_DATA.myUserInfo.bgUrl = myself.getBgUrl();
        COMMON_DATA.myUserInfo.nick = myself.getNick();
        COMMON_DATA.myUserInfo.username = myself.getUsername();
        COMMON_DATA.myUserInfo.sex = myself.getSex();
        COMMON_DATA.myUserInfo.sign = myself.getSign();
        COMMON_DATA.myUserInfo.countryId = myself.getCountryId();
        COMMON_DATA.myUserInfo.provinceId = myself.getProvinceId();
        COMMON_DATA.myUserInfo.cityId = myself.getCityId();
        COMMON_DATA.myUserInfo.emailUrl = myself.getEmailUrl();
        // public_emailUrl, tel, departId and cId are read as public fields instead of through
        // getters.
        COMMON_DATA.myUserInfo.public_emailUrl = myself.public_emailUrl;
        COMMON_DATA.myUserInfo.tel = myself.tel;
        COMMON_DATA.myUserInfo.departId = myself.departId;
        COMMON_DATA.myUserInfo.cId = myself.cId;
        COMMON_DATA.aboutUrl = aboutUs;
        COMMON_DATA.functionUrl = functionUrl;
        //本地模拟设备用户
        if(ChatSDK.myDevice==null)
        {
            // The placeholder device user takes its username from ChatSDK.getCurrentUser() and
            // gets order number 0. Because of the null check, an existing myDevice is never
            // replaced.
            User tempUser = new User();
            tempUser.setUsername(ChatSDK.getCurrentUser());
            tempUser.setNick("我的电脑");
            tempUser.setDepartId("我的设备");
            tempUser.setOrderNO(0);
            //手机绑定用户
            ChatSDK.myDevice = tempUser;
        }
    }

    /**
     * 将滑动到的位置对应的点设置为选中状态
     *
     * @param position
     */
    private void setcurrentPoint(int position) {
        // Ignores out-of-range positions and the position that is already selected, so imgs is
        // only indexed within 0 to count - 1. For example, with count 3, position 3 returns here.
        if (position < 0 || position > count - 1 || currentItem == position) {
            return;
        }
        // The previous dot is enabled and the new one disabled, so exactly one dot shows as
        // selected.
        this.imgs[currentItem].setEnabled(true);
        this.imgs[position].setEnabled(false);

        currentItem = position;

    }

    /**
     * 作为SplashChangeViewListener事件响应体
     */
    @Override
    public void OnViewChange(int position) {
        // Called when the scroll layout reports a new page index, and passes it to
        // setcurrentPoint.
        setcurrentPoint(position);
    }

    public void onClickAgree(View view) {
        // Must be set before dismiss(), because dismissing runs the OnDismissListener, which would
        // otherwise clear "FirstStart" and finish the activity.
        m_isNormalExit = true;
        dialog.dismiss();
    }
    public void onClickDisagree(View view) {
        SharedPreferences settings = getSharedPreferences("START", 0);
        SharedPreferences.Editor editor = settings.edit();
        // Clears the first-run marker so the next launch repeats first-run setup and returns to
        // this choice.
        editor.putString("FirstStart", "");
        editor.commit();
        finish();
    }

    /**
     * Read by the privacy dialog's dismiss listener. Only onClickAgree sets it to true.
     */
    boolean m_isNormalExit=false;

    /**
     * Builds the privacy dialog. The text contains a clickable policy link, and any dismiss that
     * is not an agree resets first-run state and closes the activity.
     */
    public void showPrivacy(){
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_privacy_ok, null);

        TextView textview = (TextView) view.findViewById(R.id.tv_title);
        textview.setText("隐私保护指引");

        TextView textView = (TextView) view.findViewById(R.id.tv_content);
        textView.setText("欢迎使用云桥办公！我们非常重视保护您的个人信息，请仔细阅读并理解我们的《隐私政策》，请重点关注如下：\n" +
                "1.我们可能会收集、使用必要信息，如您的账号注册信息等。\n" +
                "2.我们可能会根据您的使用场景并经您同意后向您获取系统权限，如拍照权限等。");


        // The span offsets 35 and 41 are fixed character indices into this text, with the end
        // excluded. Any edit to the text before or inside the policy title has to move them too.
        SpannableStringBuilder builder=new SpannableStringBuilder();
        builder.append("欢迎使用云桥办公！我们非常重视保护您的个人信息，请仔细阅读并理解我们的《隐私政策》，请重点关注如下：\n" +
                "1.我们可能会收集、使用必要信息，如您的账号注册信息等。\n" +
                "2.我们可能会根据您的使用场景并经您同意后向您获取系统权限，如拍照权限等。");

        // 《隐私政策》 位于 35..41
        builder.setSpan(new ClickableSpan() {
            // Opens the policy page in WebViewActivity, passing "url" and "title" extras. Because
            // the intent uses the application context, the new page does not close the dialog.
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(SplashActivity.this.getApplicationContext(), WebViewActivity.class);
                intent.putExtra("url","https://app.example/artiches/549.html");
                intent.putExtra("title", "隐私政策");
                SplashActivity.this.startActivity(intent);
            }

            //设置点击事件的样式
            @Override
            public void updateDrawState(TextPaint ds) {
                // Keeps the default link styling but sets the text colour to text_tv_green and
                // removes the underline.
                super.updateDrawState(ds);
                //设置字体颜色
                ds.setColor(getResources().getColor(R.color.text_tv_green));
                //去掉下划线
                ds.setUnderlineText(false);
            }
        },35,41,0);
        // Without LinkMovementMethod, the TextView does not send taps to the ClickableSpan.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(builder, TextView.BufferType.SPANNABLE);


        // show() is called inside the builder chain, so the dialog is already visible when its
        // window is resized below.
        dialog = new AlertDialog.Builder(this)
                .setView(view)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        //强行关闭框，不允许，除非点击同意按钮时能够正常关闭
                        if (!m_isNormalExit) {
                            // Reached on back press, outside touch or Disagree, meaning any
                            // dismiss that did not come from onClickAgree.
                            SharedPreferences settings = getSharedPreferences("START", 0);
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putString("FirstStart", "");
                            editor.commit();

                            finish();
                        }
                    }
                })
                .show();

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        // Integer arithmetic multiplies before dividing. For example, on a 1080 x 1920 screen the
        // dialog becomes 864 x 960 pixels.
        lp.width = dm.widthPixels * 4 / 5;
        lp.height = dm.heightPixels * 1 / 2;
        dialog.getWindow().setAttributes(lp);
        // A transparent window background lets the inflated layout's own background act as the
        // dialog's visible shape.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    public static final int REQUEST_STORAGE_WR_GRANTED=1001;        //读写存储

}
