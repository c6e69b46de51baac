/*
 * Wraps one Bluetooth LE GATT connection inside a bound service. A client binds, gets the service
 * through LocalBinder, calls initialize, then calls connect with a device address. Connection
 * changes, service discovery, successful reads and notifications all arrive on gattCallback and
 * are re-sent as app broadcasts, with the value bytes as the extra. Services and characteristics
 * are picked by their position in the discovered lists, so they are only reachable after the
 * services-discovered broadcast. Every method shares the single bluetoothGatt field, and unbinding
 * disconnects and closes it.
 */
package com.evbelor.m300lib;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.List;
import java.util.UUID;

/**
 * The scanner's GATT link, bound by HPRTHelper: connects to the device, writes, reads and
 * subscribes to its characteristics by index, and broadcasts what the device sends.
 */
public class BluetoothLeService extends Service {
	public static boolean isok = false;

	/**
	 * Handed to binding clients so they can call this service's methods directly in the same
	 * process.
	 */
	private final IBinder binder = new LocalBinder();
	private BluetoothAdapter bluetoothAdapter;
	private BluetoothGatt bluetoothGatt;
	private String bluetoothDeviceAddress;
	/**
	 * Set from the callback on every state change; connect and disconnect do not set it.
	 */
	private boolean connected;

	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		disconnect();
		return super.onUnbind(intent);
	}

	/**
	 * Every callback result leaves the service this way, and receivers tell events apart by the
	 * action string.
	 */
	private void broadcast(String action, byte[] data) {
		Intent intent = new Intent(action);
		intent.putExtra("", data);
		sendBroadcast(intent);
	}

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			connected = newState == BluetoothProfile.STATE_CONNECTED;
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				broadcast("com.evbelor.m300lib.ACTION_GATT_CONNECTED", new byte[0]);
				// Discovery starts as soon as the link is up, and its result comes back in
				// onServicesDiscovered.
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				broadcast("com.evbelor.m300lib.ACTION_GATT_DISCONNECTED", new byte[0]);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			broadcast("com.evbelor.m300lib.ACTION_GATT_SERVICES_DISCOVERED", new byte[0]);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// Failed reads are dropped, so a receiver waiting for DATA_AVAILABLE gets nothing on
			// error.
			if (status == BluetoothGatt.GATT_SUCCESS)
				broadcast("com.evbelor.m300lib.ACTION_DATA_AVAILABLE", characteristic.getValue());
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// Notifications enabled through setCharacteristicNotification arrive here, under a
			// different action from explicit reads.
			broadcast("com.evbelor.m300lib.ACTION_GATT_SCAN_DATA", characteristic.getValue());
		}
	};

	/**
	 * Looks up the adapter once and keeps it. Returns false when the system has no Bluetooth
	 * manager or adapter, and connect then always fails.
	 */
	public boolean initialize() {
		if (bluetoothAdapter == null) {
			BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (manager != null)
				bluetoothAdapter = manager.getAdapter();
		}
		return bluetoothAdapter != null;
	}

	public boolean connect(String address) {
		if (bluetoothAdapter == null || address == null)
			return false;
		// For the same address with a live GATT object, this returns true at once if connected;
		// otherwise it asks that object to reconnect instead of opening a second one.
		if (bluetoothGatt != null && address.equals(bluetoothDeviceAddress))
			return connected || bluetoothGatt.connect();
		BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
		// autoConnect is false, so this is a direct connection attempt; the outcome comes later in
		// onConnectionStateChange.
		bluetoothGatt = device.connectGatt(this, false, gattCallback);
		bluetoothDeviceAddress = address;
		return bluetoothGatt != null;
	}

	public void disconnect() {
		if (bluetoothGatt != null) {
			bluetoothGatt.disconnect();
			// Closing releases the GATT client, and clearing the field makes the next connect open
			// a new one even for the same address.
			bluetoothGatt.close();
			bluetoothGatt = null;
		}
	}

	public BluetoothGattService getService(int index) {
		if (bluetoothGatt == null)
			return null;
		List<BluetoothGattService> services = bluetoothGatt.getServices();
		// The list is empty until discovery has finished, so every index yields null before then.
		// An index past the end also gives null, while a negative one throws.
		return index < services.size() ? services.get(index) : null;
	}

	public BluetoothGattCharacteristic getCharacteristic(BluetoothGattService service, int index) {
		if (service == null)
			return null;
		List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
		return index < characteristics.size() ? characteristics.get(index) : null;
	}

	public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] data) {
		if (bluetoothGatt == null || characteristic == null)
			return false;
		// The value is stored on the characteristic and sent by the write; true only means the
		// write was started.
		characteristic.setValue(data);
		return bluetoothGatt.writeCharacteristic(characteristic);
	}

	public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
		return bluetoothGatt != null && characteristic != null && bluetoothGatt.readCharacteristic(characteristic);
	}

	public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
		// Local registration must succeed first; otherwise nothing is written to the device.
		if (bluetoothGatt == null || characteristic == null
				|| !bluetoothGatt.setCharacteristicNotification(characteristic, enabled))
			return false;
		// This is the standard Client Characteristic Configuration descriptor, and writing it
		// tells the device to start or stop sending notifications.
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
		if (descriptor == null)
			return true;
		descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
				: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
		return bluetoothGatt.writeDescriptor(descriptor);
	}
}
