/*
 * Bound Android service that, once created, runs three background polling loops against the
 * ChatSDK singleton: a full sync every 180 seconds, a query for messages sent to this device every
 * 15 seconds, and a to-do count and statistics refresh every 10 seconds. All three share the stop
 * flag, which onDestroy sets. Each loop checks it only at the top of a pass, so a thread ends only
 * after its current sleep and work finish. Clients reach the instance through the binder.
 */
package com.dramero.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.dramero.ChatSDK;

public class AsyncService extends Service {
    public AsyncBinder asyncBinder;
    private AsyncThread asyncThread;
    private AsyncMyDeviceMessageThread asyncMyDeviceMessageThread; // 异步获取自动发送到我这设备的消息
    private AsyncTodoCountThread asyncTodoCountThread;//异步已办和待办数量
    /**
     * Shared by all three loops and set only by onDestroy, never cleared, so the threads of one
     * service instance cannot be restarted.
     */
    private boolean stop = false;//是否停止

    public class AsyncBinder extends Binder {
        public AsyncService getService() {
            return AsyncService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return asyncBinder;
    }

    @Override
    public void onCreate() {
        // Created before the threads start, so onBind has a binder to return.
        asyncBinder = new AsyncBinder();
        asyncThread = new AsyncThread();
        asyncThread.start();

        asyncMyDeviceMessageThread = new AsyncMyDeviceMessageThread();
        asyncMyDeviceMessageThread.start();

        asyncTodoCountThread = new AsyncTodoCountThread();
        asyncTodoCountThread.start();
    }

    @Override
    public void onDestroy() {
        stop = true;
    }

    @Override
    public void onStart(Intent intent, int startId) {
    }

    private class AsyncThread extends Thread {
        @Override
        public void run() {
            // Sleeps before the first sync, so the first pass runs 180 seconds after creation. An
            // interrupted sleep is printed and the pass proceeds anyway.
            while (!stop) {
                try {
                    Thread.sleep(180 * 1000);
                } catch (Throwable t) {
                    t.printStackTrace();
                }

                try {
                    if (ChatSDK.Instance().isLogined()) {
                        //异步消息
                        ChatSDK.Instance().Async(true);

                        //刷新UI
                        ChatSDK.Instance().freshUI();
                    }
                } catch (Exception e) {
                }


            }
        }
    }

    private class AsyncMyDeviceMessageThread extends Thread {
        @Override
        public void run() {
            while (!stop) {
                // Like the other loops, an exception here is caught so the thread keeps polling.
                try {
                    if (ChatSDK.Instance().isLogined()) {
                        //查询自动发送到我这设备的消息
                        ChatSDK.asyncMyDeviceMessage();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Polls first and then waits 15 seconds, the reverse of AsyncThread, which waits
                // first.
                try {
                    Thread.sleep(15 * 1000);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    }

    private class AsyncTodoCountThread extends Thread {
        @Override
        public void run() {
            while (!stop) {
                // Runs whether or not a user is logged in. Each UI refresh is called only when its
                // query returns true.
                try {
                    //查询待办数量与统计
                    if (ChatSDK.todoCount()) {
                        ChatSDK.Instance().freshTodoUI();
                    }

                    if(ChatSDK.statAll()){
                        ChatSDK.Instance().freshStatUI();
                    }
                } catch (Exception e) {

                }

                try {
                    Thread.sleep(10 * 1000);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    }
}
