/*
 * Receives the page index whenever the splash pager's visible view changes.
 */
package com.cytenix.chatoa4government.activity;

public interface SplashChangeViewListener {
    public void OnViewChange(int viewId);
}
