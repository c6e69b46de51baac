/*
 * Ordinals are exchanged as ints, so reordering the constants changes what receivers read.
 */
package com.dramero;

/**
 * 通话状态；the ordinal travels as the int extra "callstate".
 */
public enum CallState {
	CONNECTING,
	CONNECTED,
	ACCEPTED,
	DISCONNNECTED
}
