package com.cytenix.chatoa4government.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.dramero.AppManager;
import com.dramero.ChatSDK;
import com.dramero.DrameRoCallBack;
import com.cytenix.chatoa4government.DrameRoApplication;
import com.cytenix.chatoa4government.activity.LoginActivity;

public class ReconnReceiver extends BroadcastReceiver {
	
	private static String RECONNECT_ACTION ="com.cytenix.tcxlife.reconnect";

	int startReconnectS = 0;
	@Override
	public void onReceive(final Context context, Intent intent) {
		if (!intent.getAction().equals(RECONNECT_ACTION)) {
			return;
		}
		
		if (!ChatSDK.Instance().isNoLogined()) {
			return;
		}
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);  
        NetworkInfo.State wifiState = null;  
        if (networkInfo != null) {
        	wifiState = networkInfo.getState();
		}
        NetworkInfo mobileNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);  
        NetworkInfo.State mobileState = null;  
        if (mobileNetworkInfo != null) {
        	mobileState = mobileNetworkInfo.getState();
        }
  
        Boolean isWifiOpen =( networkInfo != null &&  wifiState == NetworkInfo.State.CONNECTED);  
        Boolean isMobileOpen= (mobileNetworkInfo != null  &&  mobileState == NetworkInfo.State.CONNECTED);  
        if (isWifiOpen || isMobileOpen) {
        	if (TextUtils.isEmpty(ChatSDK.Instance().getCurrentUser())) {
				return;
			}
    		if (TextUtils.isEmpty(ChatSDK.Instance().getCurrentPassword())) {
    			return;
    		}
    		ChatSDK.Instance().login(ChatSDK.Instance().getCurrentUser(), ChatSDK.Instance().getCurrentPassword(), new DrameRoCallBack() {
				
				@Override
				public void onSuccess() {
					ChatSDK.Instance().refreshConnection();
				}
				
				@Override
				public void onError(int i, String s) {
					try {
						if (i == 16) {
                            DrameRoApplication.getInstance().setPassword("");
                            AppManager.getAppManager().finishAllActivity();

                            try{
                                ChatSDK.Instance().clear();
                                ChatSDK.Instance().stopCallService();
                            }catch(Throwable localThrowable){
                                localThrowable.printStackTrace();
                            }
                            context.startActivity(new Intent(context, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
							return;
						}
						ChatSDK.Instance().refreshDisConnection();
						ChatSDK.Instance().sendReconnBroadcase();
					} catch (Throwable localThrowable) {
					}
				}
			});
		}
	}

}
