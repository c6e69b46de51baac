/*
 * Bound Android service whose only behaviour is handing clients its own instance through a binder
 * created in onCreate. Starting or destroying it does nothing.
 */
package com.dramero.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class DrameRoService extends Service {
    public DrameRoBinder chatBinder;

    private boolean stop = false;//是否停止

    public class DrameRoBinder extends Binder {
        public DrameRoService getService() {
            return DrameRoService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return chatBinder;
    }

    @Override
    public void onCreate() {
        chatBinder = new DrameRoBinder();
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onStart(Intent intent, int startId) {


    }
}
