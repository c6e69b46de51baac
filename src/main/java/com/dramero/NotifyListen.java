/*
 * Callbacks for a new Message, a notification string pair, a refresh keyed by username and
 * ChatType, and online-status changes.
 */
package com.dramero;

public abstract interface NotifyListen {

    public abstract void onNewMsg(Message msg);

    public abstract void onNewNotify(String tostring, String content);

    public abstract void onRefreshMessages(String username, ChatType chatType);

    public abstract void onRefreshOnlineStatus();
}
