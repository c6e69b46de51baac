/*
 * Bound service whose background thread, every 6 seconds while logged in, walks the SDK's pending
 * message list. It drops entries that are delivered, acknowledged, failed or succeeded, and
 * resends chat or group messages that are at least 6 seconds old through the SDK. Removal goes
 * through the list's iterator, so it changes the list that getMessageList returned. onDestroy sets
 * the stop flag, which the loop reads once per pass.
 */
package com.dramero.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.dramero.ChatSDK;
import com.dramero.Message;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class ResendService extends Service {
    public ResendBinder chatBinder;
    private ResendThread resendThread;
    private boolean stop = false;//是否停止

    public class ResendBinder extends Binder {
        public ResendService getService() {
            return ResendService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return chatBinder;
    }

    @Override
    public void onCreate() {
        chatBinder = new ResendBinder();
        resendThread = new ResendThread();
        resendThread.start();
    }

    @Override
    public void onDestroy() {
        stop = true;
    }

    @Override
    public void onStart(Intent intent, int startId) {
    }

    private class ResendThread extends Thread {
        @Override
        public void run() {
            while (!stop) {
                // Fetched again on every pass, so entries added since the last pass are picked up.
                List<Message> messages = ChatSDK.Instance().getMessageList();
                // isLogined is evaluated first. When logged out or when the list is empty, the
                // else branch just waits 6 seconds.
                if (ChatSDK.Instance().isLogined() && messages.size() != 0) {
                    try {
                        Iterator<Message> it = messages.iterator();
                        while (it.hasNext()) {
                            Message m = it.next();
                            //如果对方已接收或已确认，移除队列
                            if (m.isDelivered() || m.isAcked()) {
                                // continue skips the resend switch for this entry.
                                it.remove();
                                continue;
                            }

                            //重发消息
                            switch (m.getChatType()) {
                                // Chat types other than Chat and GroupChat match neither case and
                                // stay in the list untouched.
                                case Chat: {
                                    if (m.status == Message.Status.FAIL || m.status == Message.Status.SUCCESS) {
                                        it.remove();
                                        // This break leaves only the switch, so the iterator moves
                                        // on to the next message.
                                        break;
                                    }

                                    long now = new Date().getTime();
                                    // Example: a message stamped 10000 is skipped at now 14000
                                    // (4000 < 6000) and resent at now 17000 (7000 old).
                                    if (now - m.getMsgTime() < 6 * 1000) {
                                        break;
                                    }
                                    // The count rises on each attempt, but the message stays
                                    // queued until one of the removal conditions above holds for
                                    // it.
                                    m.addResendCount();
                                    ChatSDK.Instance().sendMessage2Friend(m);
                                }
                                break;
                                case GroupChat: {
                                    // Group messages follow the same status and age rules as chat
                                    // messages.
                                    if (m.status == Message.Status.FAIL || m.status == Message.Status.SUCCESS) {
                                        it.remove();
                                        break;
                                    }

                                    long groupNow = new Date().getTime();
                                    if (groupNow - m.getMsgTime() < 6 * 1000) {
                                        break;
                                    }
                                    m.addResendCount();
                                    ChatSDK.Instance().sendMessage2Group(m);
                                }
                                break;
                            }
                        }

                        //每隔几秒检查一次
                        Thread.sleep(6 * 1000);

                    } catch (Throwable t) {
                        // A failure anywhere in the pass, including mid-iteration, is printed.
                        // Because the sleep sits inside the same try, the next pass then starts
                        // without the 6-second pause.
                        t.printStackTrace();
                    }
                } else {
                    try {
                        Thread.sleep(6 * 1000);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }

            }
        }
    }
}
