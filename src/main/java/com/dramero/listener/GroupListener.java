/*
 * Callback that reports, as a boolean, whether a request succeeded.
 */
package com.dramero.listener;

/**
 * 请求加群监听器
 */
public interface GroupListener {
    public void onSucess(boolean requestSucess);
}
