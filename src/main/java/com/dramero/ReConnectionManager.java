/*
 * start registers this object with ChatSDK as a connection listener and stop removes it; every
 * callback body is empty, so while it is registered it reacts to no connection event.
 */
package com.dramero;

public class ReConnectionManager implements ConnectionListener {
   int startReconnectionS=0;
    public void start() {
        ChatSDK.Instance().addConnectionListener(this);

    }

    public void stop() {
    	ChatSDK.Instance().removeConnectionListener(this);
    }

 
    @Override
    public void onConnected() {
    }

    @Override
    public void onDisconnected(int error) {
    }
    
    @Override
    public void onDiskFull() {
    	
    }
    
    @Override
    public void onAccountDeleted() {
    	
    }

	@Override
	public void onOtherDeviceLogin() {
	}
    
}
