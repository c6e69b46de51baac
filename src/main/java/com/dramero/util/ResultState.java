/*
 * Contract for a server call's result: a success flag plus error text.
 */
package com.dramero.util;

/**
 * Outcome of a call to the server: whether it succeeded, and the reason shown to the user when not.
 */
public interface ResultState {

    boolean getState();

    String getErrInfo();
}
