/*
 * Calls BluetoothDevice's createBond by reflection through the given class.
 */
package com.cytenix.chatoa4government.utils;

import android.bluetooth.BluetoothDevice;

import java.lang.reflect.Method;

/**
 * Bluetooth calls made through reflection on the device's class.
 */
public class ClsUtils {

	/**
	 * Starts pairing with the device; true when pairing began.
	 */
	public static boolean createBond(Class<?> btClass, BluetoothDevice btDevice) throws Exception {
		// getMethod finds only public methods, inherited ones included. If the method is missing,
		// NoSuchMethodException goes to the caller.
		Method createBondMethod = btClass.getMethod("createBond");
		Boolean returnValue = (Boolean) createBondMethod.invoke(btDevice);
		return returnValue.booleanValue();
	}
}
