/*
 * Its one constant has ordinal 0, which is the int that listeners receive.
 */
package com.dramero;

/**
 * 错误码；the ordinal is passed to ConnectionListener.onDisconnected.
 */
public enum ChatSDKError {
	NET_DISCONNECT
}
