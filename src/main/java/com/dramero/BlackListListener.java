package com.dramero;

/**
 * 黑名单变化监听。
 */
public interface BlackListListener {
}
