package com.cytenix.chatoa4government.receiver;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.huawei.hms.support.api.push.PushReceiver;
import com.dramero.util.HTTPUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class HuaWeiPushReceiver extends PushReceiver {
    @Override
    public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
        try {
            String content = new String(msg, "UTF-8");
            Log.i("bqt", "华为【onPushMsg】" + content);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public void onToken(Context context, final String token, Bundle bundle) {
        Log.i("bqt", "华为【onToken】token="+token+"  belongId="+bundle.getString("belongId"));
        context.getSharedPreferences("huawei_token", Context.MODE_PRIVATE).edit().putString("token", token).apply();
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<BasicNameValuePair> param = new ArrayList<BasicNameValuePair>();
                param.add(new BasicNameValuePair("deviceType", "android"));
                param.add(new BasicNameValuePair("deviceId", "HuaWei"));
                param.add(new BasicNameValuePair("deviceToken", token));
                HTTPUtil.HTTPRequstionWrapper("app/registerDeviceToken.action", param, false, false).getState();
            }
        }).start();
    }

    @Override
    public void onEvent(Context context, Event event, Bundle extras) {
        String content = extras.getString("pushMsg");
        int notifyid = extras.getInt("pushNotifyId", 0);
        Log.i("bqt", "华为【onEvent】event=" + event + "  notifyId=" + notifyid + "  message=" + content);
        if (Event.NOTIFICATION_OPENED.equals(event) || Event.NOTIFICATION_CLICK_BTN.equals(event)) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notifyid != 0 && notificationManager != null) {
                notificationManager.cancel(notifyid);
            }
        }
        super.onEvent(context, event, extras);
    }

    @Override
    public void onPushState(Context context, final boolean pushState) {
        Log.i("bqt", "华为【onPushState】连接状态：" + pushState);
    }
}
