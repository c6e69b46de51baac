/*
 * Receivers rebuild the value from its ordinal, so the constants must keep their order.
 */
package com.dramero;

/**
 * 通话结束的原因；the ordinal travels as the int extra "callerror".
 */
public enum CallError {
	NONE,
	ERROR_NORESPONSE,
	REJECTED,
	ERROR_BUSY,
	ERROR_INAVAILABLE,
	ERROR_OTHER,
	ERROR_TRANSPORT
}
