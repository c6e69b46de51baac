/*
 * Connection callbacks; a disconnect carries an integer error code.
 */
package com.dramero;

public interface IMsgClientEvent {
    public void onConnect();

    public void onDisconnect(int errorCode);
}
