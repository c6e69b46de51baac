/*
 * Wraps a bound BluetoothLeService so app code can drive a BLE peripheral through calls on one
 * shared HPRTHelper instance. A connection starts in buleconnect, which binds the service.
 * onServiceConnected then registers gattReceiver and connects to the address cached by setDevice,
 * and the GATT_CONNECTED broadcast reports success and starts a version read through init. Command
 * methods write a framed packet (code, length, payload, additive checksum) to characteristic 0 of
 * service 0 and return the write result at once. Query methods store a listener, enable
 * notifications on characteristic 1 and write a request; the reply later arrives as a broadcast
 * that gattReceiver routes by action to the stored listener.
 */
package com.evbelor.m300lib;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;

public class HPRTHelper {
	BluetoothDevice device;
	boolean connected;
	private BluetoothLeService service;
	private String address;
	private Intent serviceIntent;
	boolean bound = false;
	private boolean gattConnected = false;
	ArrayList<BluetoothGattCharacteristic> characteristics = new ArrayList<>();
	private final String nameKey = "NAME";
	private final String uuidKey = "UUID";
	private final String emptyKey = "";
	private static HPRTHelper instance;
	Context context;
	/**
	 * Last two bytes of the latest version reply, stored by gattReceiver through setVersion. It is
	 * null until such a reply arrives, and getSettingData reads it to choose its request payload.
	 */
	byte[] version;
	private HPRTHelper(Context context) {
		this.context = context;
	}

	/**
	 * Returns the shared instance, creating it on first use with the given context. Later calls
	 * ignore their context argument, so buleconnect is what replaces the stored context.
	 */
	public static HPRTHelper getHPRTHelper(Context context) {
		if (instance == null) {
			synchronized (HPRTHelper.class) {
				if (instance == null) {
					instance = new HPRTHelper(context);
				}
			}
		}

		return instance;
	}

	/**
	 * 连接后读取设备版本
	 */
	public void init() {
		// Issues the version read. The callbacks here are empty because the useful effect is
		// gattReceiver storing the reply through setVersion; gattReceiver calls init after a
		// successful connect.
		setReaddeviceversion(new onReaddeviceversion() {
			@Override
			public void succeed(byte[] message) {
		
			}
			@Override
			public void failure() {

			}
		});
	}

	boolean ready = false;

	/**
	 * Must run before buleconnect, because onServiceConnected connects only when device is
	 * non-null. The command and query methods pass the cached address to service.connect.
	 */
	public void setDevice(BluetoothDevice device) {
		this.device = device;
		address = device.getAddress();
	}

	/**
	 * Callbacks for the bind started in buleconnect. gattReceiver is registered before connect is
	 * called, so connection broadcasts that arrive afterwards are routed to the listeners.
	 */
	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			HPRTHelper.this.service = ((BluetoothLeService.LocalBinder) service).getService();
			System.out.println("bindservice");
			// A failed initialize is only logged; the device check and connect attempt below still
			// run.
			if (!HPRTHelper.this.service.initialize()) {
				Log.e("TAG", "Unable to initialize Bluetooth");
			}

			if (device != null) {
				context.registerReceiver(gattReceiver, buildIntentFilter());
				// A false result reports failure right away. Success is not reported here:
				// connectListener.succeed is called only from gattReceiver on
				// ACTION_GATT_CONNECTED.
				connected = HPRTHelper.this.service.connect(device.getAddress());
				System.out.println("BLE connection：" + connected);
				if (!connected) {
					connectListener.failure();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// While service is null, command methods return false and most query methods report
			// failure, until the service is bound again.
			service = null;
			connectListener.failure();
		}
	};

	public interface onConnect {
		void failure();

		void succeed();
	}

	/**
	 * Static, so it is shared across instances. Each buleconnect call replaces it, and both
	 * serviceConnection and gattReceiver use it.
	 */
	static onConnect connectListener; // 连接

	/**
	 * Stores the listener and context, sets the service flag, then binds with BIND_AUTO_CREATE so
	 * the service is created if needed. bound records whether the bind was accepted, and
	 * unBundService checks it before unbinding.
	 */
	public void buleconnect(Context context, onConnect connectListener) {
		HPRTHelper.connectListener = connectListener;
		this.context = context;
		BluetoothLeService.isok = true;

		serviceIntent = new Intent(this.context, BluetoothLeService.class);
		bound = this.context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

	}

	/**
	 * Each action added here must be matched by a branch in gattReceiver for its broadcast to
	 * reach a listener. onServiceConnected registers this filter.
	 */
	private static IntentFilter buildIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.evbelor.m300lib.ACTION_GATT_CONNECTED");// 连接
		intentFilter.addAction("com.evbelor.m300lib.ACTION_GATT_DISCONNECTED");// 断开
		intentFilter.addAction("com.evbelor.m300lib.ACTION_GATT_SERVICES_DISCOVERED");// 发现服务
		intentFilter.addAction("com.evbelor.m300lib.ACTION_DATA_AVAILABLE");// 获取到数据
		intentFilter.addAction("com.evbelor.m300lib.ACTION_DATA_WORK_MODEL");// 工作模式
		intentFilter.addAction("com.evbelor.m300lib.ACTION_READ_POWER_DATA");// 电量
		intentFilter.addAction("com.evbelor.m300lib.ACTION_GATT_SCAN_DATA");// 获取数据
		intentFilter.addAction("");
		intentFilter.addAction("");
		intentFilter.addAction("");
		intentFilter.addAction("");
		intentFilter.addAction("");
		return intentFilter;
	}
	/**
	 * 断开蓝牙连接
	 */
	public void unBundService() {
		// 释放当前绑定的service
		if (bound & serviceConnection != null & context != null) {
			// Unbinding happens only when the bind succeeded. The service is also stopped, and
			// bound is cleared so that a second call skips this block.
			context.unbindService(serviceConnection);
			if (serviceIntent != null) {
				context.stopService(serviceIntent);
			}
			bound = false;
			System.out.println("unBundService");
		}
		// service is cleared even when nothing was bound, so later commands return false or report
		// failure.
		service = null;
	}

	public interface onDisconnect {
		void succeed();
	}

	onDisconnect disconnectListener; // 断开连接

	/**
	 * Does nothing when there is no service or device; in that case the listener is stored but
	 * never called. Otherwise succeed comes later from the ACTION_GATT_DISCONNECTED broadcast.
	 */
	public void disconnect(onDisconnect disconnectListener) {
		this.disconnectListener = disconnectListener;
		if (service != null && device != null) {
			service.disconnect();
			unBundService();
		}
	}

	public boolean printSound(int a, int b) {
		boolean writeCharacteristic = false;
		// The service must be bound, initialize must succeed and connect to the cached address
		// must succeed. If any of these fails, nothing is written and false is returned; the other
		// setters follow the same chain.
		if (service != null)
			if (service.initialize())
				if (service.connect(address)) {
					BluetoothGattService first = service.getService(0);
					BluetoothGattCharacteristic cs = service.getCharacteristic(first, 0);
					// The checksum is the sum of the code, length and both payload bytes,
					// truncated to one byte. For a=1, b=3 the sum is 4+2+1+3=10, and the packet
					// sent is {0x04,0x02,0x01,0x03,0x0A}.
					int check = 4 + 2 + a + b;
					byte[] sendDatas = new byte[] { 0x04, 0x02, (byte) a, (byte) b, (byte) check };
					writeCharacteristic = service.writeCharacteristic(cs, sendDatas);
				}
		return writeCharacteristic;
	}
	/**
	 * 设置响应数据的通道 调低，增益
	 * @param datas 数据
	 * @return true false
	 */
	public boolean setSetting(byte[] datas) {
		// Writes datas unchanged, adding no code, length or checksum, so the caller must supply a
		// fully framed packet.
		boolean writeCharacteristic = false;
		if (service != null)
			if (service.initialize())
				if (service.connect(address)) {
					BluetoothGattService first = service.getService(0);
					BluetoothGattCharacteristic cs = service.getCharacteristic(first, 0);
					writeCharacteristic = service.writeCharacteristic(cs, datas);
				}
		return writeCharacteristic;
	}

	public interface onReadData {
		void failure();

		void succeed(byte[] message);
	}

	/**
	 * 获取（设置）响应数据
	 * @param  listener setSettinglistener
	 */
	public void getSettingDataOld(onReadData listener) {
		this.readListener = listener;
		if (service != null) {
			if (service.initialize()) {
				if (service.connect(address)) {
					// The reply comes back as a notification on characteristic 1, so notifications
					// are enabled before the request is written to characteristic 0. If enabling
					// fails, the listener gets failure and nothing is sent.
					if (service.setCharacteristicNotification(service.getCharacteristic(service.getService(0), 1), true)) {
						service.writeCharacteristic(service.getCharacteristic(service.getService(0), 0), new byte[] {});
					} else {
						readListener.failure();
					}
				} else {
					readListener.failure();
				}
			} else {
				readListener.failure();
			}
		} else {
			listener.failure();
		}
	}
	/**
	 * Shared by getSettingDataOld and getSettingData. The newest call's listener receives the
	 * ACTION_DATA_AVAILABLE replies, and only replies longer than 16 bytes count as success.
	 */
	onReadData readListener;
	public void getSettingData(onReadData listener) {
		this.readListener = listener;
		if (service != null) {
			if (service.initialize()) {
				if (service.connect(address)) {
					if (service.setCharacteristicNotification(service.getCharacteristic(service.getService(0), 1), true)) {
						byte[] datas = new byte[]{};
						// Only a two-byte version whose second byte is positive takes this branch.
						// Before the version reply started by init arrives, version is null and
						// the default payload is sent.
						if(version!=null&&version.length==2&&version[1]>0) {
							datas = new byte[] {};
						}
						service.writeCharacteristic(service.getCharacteristic(service.getService(0), 0), datas);
					} else {
						readListener.failure();
					}
				} else {
					readListener.failure();
				}
			} else {
				readListener.failure();
			}
		} else {
			listener.failure();
		}
	}
	/**
	 * 灯光控制
	 * 
	 * @param a 1 或者 0
	 * @return true false
	 */
	public boolean printLight(int a) {
		boolean writeCharacteristic = false;
		if (service != null)
			if (service.initialize())
				if (service.connect(address)) {
					BluetoothGattService first = service.getService(0);
					BluetoothGattCharacteristic cs = service.getCharacteristic(first, 0);
					// The checksum is 0x03+0x01+a. For a=1 it is 5, and the packet sent is
					// {0x03,0x01,0x01,0x05}.
					int check = 1 + 3 + a;
					byte[] sendDatas = new byte[] { 0x03, 0x01, (byte) a, (byte) check };
					writeCharacteristic = service.writeCharacteristic(cs, sendDatas);
				}
		return writeCharacteristic;

	}
	/**
	 * 打印震动控制
	 * 
	 * @param a 1、0
	 * @return true false
	 */
	public boolean printShock(int a) {
		System.out.println("send shock");
		boolean writeCharacteristic = false;
		if (service != null)
			if (service.initialize())
				if (service.connect(address)) {
					BluetoothGattService first = service.getService(0);
					BluetoothGattCharacteristic cs = service.getCharacteristic(first, 0);
					// a is not validated, and the byte casts truncate values outside 0..255. For
					// a=1 the checksum is 1+5+1=7, and the packet sent is {0x05,0x01,0x01,0x07}.
					int check = 1 + 5 + a;
					byte[] sendDatas = new byte[] { 0x05, 0x01, (byte) a, (byte) check };
					writeCharacteristic = service.writeCharacteristic(cs, sendDatas);
				}
		return writeCharacteristic;

	}

	/**
	 * 读取设备版本---硬件
	 */
	public interface onReaddeviceversion {
		void succeed(byte[] message);

		void failure();
	}

	/**
	 * Replaced on each setReaddeviceversion call; gattReceiver passes the version reply to it.
	 */
	onReaddeviceversion versionListener;
	public void setReaddeviceversion(onReaddeviceversion versionListener) {
		this.versionListener = versionListener;
		if (service != null) {
			if (service.initialize()) {
				if (service.connect(address)) {
					// Reads characteristic 3 of service 2 directly instead of writing a request. A
					// refused read is retried once after a 500 ms sleep that blocks the calling
					// thread. Failure is reported when the retry or the reconnect steps before it
					// fail.
					boolean readCharacteristic = service
							.readCharacteristic(service.getCharacteristic(service.getService(2), 3));
					if (!readCharacteristic) {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if (service.initialize()) {
							if (service.connect(address)) {
								readCharacteristic = service
										.readCharacteristic(service.getCharacteristic(service.getService(2), 3));
								if (!readCharacteristic) {
									versionListener.failure();
								}
							} else {
								versionListener.failure();
							}
						} else {
							versionListener.failure();
						}
					}
				} else {
					versionListener.failure();
				}
			} else {
				versionListener.failure();
			}
		} else {
			versionListener.failure();
		}
	}

	/**
	 * 电池电量
	 */
	public interface onElectricity {
		void succeed(byte[] message);

		void failure();
	}

	onElectricity electricityListener;

	public void getElectricity(onElectricity electricityListener) {
		this.electricityListener = electricityListener;
		if (service != null) {
			if (service.initialize()) {
				if (service.connect(address)) {
					// The result of enabling notifications is ignored here; only the request write
					// decides the outcome. A refused write gets one retry after 500 ms, and a
					// reply of exactly 6 bytes goes to succeed.
					service.setCharacteristicNotification(service.getCharacteristic(service.getService(0), 1), true);
					boolean writeCharacteristic = service
							.writeCharacteristic(service.getCharacteristic(service.getService(0), 0), new byte[] {});
					if (!writeCharacteristic) {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if (service.initialize()) {
							if (service.connect(address)) {
								service.setCharacteristicNotification(
										service.getCharacteristic(service.getService(0), 1), true);
								writeCharacteristic = service.writeCharacteristic(
										service.getCharacteristic(service.getService(0), 0), new byte[] {});
								if (!writeCharacteristic) {
									electricityListener.failure();
								}
							} else {
								electricityListener.failure();
							}
						} else {
							electricityListener.failure();
						}
					}
				} else {
						electricityListener.failure();
				}
			}else {
				electricityListener.failure();
			}
		}else {
			electricityListener.failure();
		}
	}

	/**
	 * 外设蓝牙名--购买产品规定
	 * 
	 * @param strat 蓝牙名
	 * @return true false
	 */

	public boolean setDeviceName(String strat) {
		boolean send = false;
		// Rejects a name equal to emptyKey, a name over 12 characters, or one failing
		// Utiltools.StringNumberLetterBlank, returning false without writing. strat must not be
		// null, since length() is called on it.
		if (emptyKey.equals(strat) || strat.length() > 12 || !Utiltools.StringNumberLetterBlank(strat)) {
			System.out.println("");
			return send;
		}
		// The frame is code 0x37, the length, the name bytes and a checksum, so its size is the
		// name length plus 3. For "AB" the packet is {0x37,0x02,0x41,0x42,0xBC}, because
		// 0x37+0x02+0x41+0x42=188=0xBC.
		int length = 3 + strat.length();
		int check = 0;
		byte[] datas = new byte[length];
		datas[0] = (byte) 0x37;
		datas[1] = (byte) strat.length();
		byte[] bytes = strat.getBytes();
		for (int i = 0; i < bytes.length; i++) {
			datas[i + 2] = bytes[i];
			check += bytes[i];
		}
		// The checksum adds signed bytes and keeps only the low 8 bits of the sum.
		datas[datas.length - 1] = (byte) (datas[0] + datas[1] + check);
		if (service != null)
			if (service.initialize())
				if (service.connect(address)) {
					send = service.writeCharacteristic(service.getCharacteristic(service.getService(0), 0), datas);
				}
		return send;

	}
	/**
	 * 读取蓝牙名字---购买产品规定
	*/
	public interface onDeviceName {
		void succeed(byte[] message);

		void failure();
	}

	onDeviceName deviceNameListener;

	public void getDeviceName(onDeviceName deviceNameListener) {
		// Follows the same request-and-retry shape as getElectricity. Enabling notifications is
		// not checked, and a refused write is retried once after 500 ms before failure is
		// reported.
		this.deviceNameListener = deviceNameListener;
		if (service != null) {
			if (service.initialize()) {
				if (service.connect(address)) {
					service.setCharacteristicNotification(service.getCharacteristic(service.getService(0), 1), true);
					boolean writeCharacteristic = service
							.writeCharacteristic(service.getCharacteristic(service.getService(0), 0), new byte[] {});
					if (!writeCharacteristic) {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if (service.initialize()) {
							if (service.connect(address)) {
								service.setCharacteristicNotification(
										service.getCharacteristic(service.getService(0), 1), true);
								writeCharacteristic = service.writeCharacteristic(
										service.getCharacteristic(service.getService(0), 0), new byte[] {});
								if (!writeCharacteristic) {
									deviceNameListener.failure();
								}
							} else {
								deviceNameListener.failure();
							}
						} else {
							deviceNameListener.failure();
						}
					}
				} else {
					deviceNameListener.failure();
				}
			} else {
				deviceNameListener.failure();
			}
		} else {
			deviceNameListener.failure();
		}
	
	}
	/**
	 * 配置设备  主从模式
	 * 
	 * @param model 1 或者 2
	 * @return boolean
	 */
	public boolean setWorkModel(int model) {
		boolean writeCharacteristic = false;
		// Only models 1 and 2 are sent; any other value returns false without writing. Model 2
		// gives a checksum of 0x31+0x01+0x02=0x34, so the packet is {0x31,0x01,0x02,0x34}.
		if (model != 1 && model != 2) {
			return writeCharacteristic;
		}
		if (service != null)
			if (service.initialize())
				if (service.connect(address)) {
					BluetoothGattService first = service.getService(0);
					BluetoothGattCharacteristic cs = service.getCharacteristic(first, 0);
					int check = 0x31 + 0x01 + model;
					byte[] sendDatas = new byte[] { 0x31, 0x01, (byte) model, (byte) check };
					writeCharacteristic = service.writeCharacteristic(cs, sendDatas);
				}
		return writeCharacteristic;
	}
	/**
	 * 读取当前配置设备
	 */
	public interface onWorkModel {
		void succeed(byte[] message);

		void failure();
	}

	onWorkModel workModelListener;

	public void getWorkModel(onWorkModel workModelListener) {
		this.workModelListener = workModelListener;
		if (service != null) {
			if (service.initialize()) {
				if (service.connect(address)) {
					// A failed notification enable reports failure at once without sending. A
					// refused write is retried once after 500 ms, with notifications enabled again
					// first, and a reply of exactly 4 bytes goes to succeed.
					boolean setCharacteristicNotification = service
							.setCharacteristicNotification(service.getCharacteristic(service.getService(0), 1), true);
					if (setCharacteristicNotification) {
						boolean writeCharacteristic = service
								.writeCharacteristic(service.getCharacteristic(service.getService(0), 0), new byte[] {});
						if (!writeCharacteristic) {
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							if (service.initialize()) {
								if (service.connect(address)) {
									setCharacteristicNotification = service.setCharacteristicNotification(
											service.getCharacteristic(service.getService(0), 1), true);
									if (setCharacteristicNotification) {
										writeCharacteristic = service.writeCharacteristic(
												service.getCharacteristic(service.getService(0), 0), new byte[] {});
										if (!writeCharacteristic) {
											workModelListener.failure();
										}
									}else {
										workModelListener.failure();
									}
								} else {
									workModelListener.failure();
								}
							} else {
								workModelListener.failure();
							}
						}
					}else {
						workModelListener.failure();
					}
				} else {
					workModelListener.failure();
				}
			} else {
				workModelListener.failure();
			}
		} else {
			workModelListener.failure();
		}
	}

	/**
	 * Sends a fixed packet with no arguments. Returns true only if the write was accepted.
	 */
	public boolean setPowerOff() {
		boolean writeCharacteristic = false;
		if (service != null)
			if (service.initialize())
				if (service.connect(address)) {
					BluetoothGattService first = service.getService(0);
					BluetoothGattCharacteristic cs = service.getCharacteristic(first, 0);
					byte[] sendDatas = new byte[] {};
					writeCharacteristic = service.writeCharacteristic(cs, sendDatas);
				}
		return writeCharacteristic;

	}
	/**
	 * Same single-write pattern as setPowerOff, with its own fixed packet.
	 */
	public boolean setRestorefactory() {
		boolean writeCharacteristic = false;
		if (service != null)
			if (service.initialize())
				if (service.connect(address)) {
					BluetoothGattService first = service.getService(0);
					BluetoothGattCharacteristic cs = service.getCharacteristic(first, 0);
					byte[] sendDatas = new byte[] {};
					writeCharacteristic = service.writeCharacteristic(cs, sendDatas);
				}
		return writeCharacteristic;

	}

	public interface onGattdata {
		void getdata(byte[] message);
	}

	onGattdata gattDataListener;
	

	/**
	 * Only stores the listener and enables notifications on characteristic 1. Every
	 * ACTION_GATT_SCAN_DATA broadcast then goes to the listener. A bound service is required,
	 * because service is used here with no null check.
	 */
	public void getGattData(onGattdata gattDataListener) {
		this.gattDataListener = gattDataListener;
		boolean setCharacteristicNotification = service
				.setCharacteristicNotification(service.getCharacteristic(service.getService(0), 1), true);
		Log.d("", "data-->" + setCharacteristicNotification);
	}

	public boolean setShock(int a) {
		boolean writeCharacteristic = false;
		// Only 0 or 1 is accepted. a=1 gives 0x35+0x01+0x01=0x37, so the packet is
		// {0x35,0x01,0x01,0x37}.
		if (a != 0 && a != 1) {
			return writeCharacteristic;
		}
		if (service != null)
			if (service.initialize())
				if (service.connect(address)) {
					BluetoothGattService first = service.getService(0);
					BluetoothGattCharacteristic cs = service.getCharacteristic(first, 0);
					int check = 0x35 + 0x01 + a;
					byte[] sendDatas = new byte[] { 0x35, 0x01, (byte) a, (byte) check };
					writeCharacteristic = service.writeCharacteristic(cs, sendDatas);
				}
		return writeCharacteristic;

	}

	public interface onShock {
		void succeed(byte[] message);
		void failure();
	}

	onShock shockListener;

	public void getShock(onShock shockListener) {

		// Makes a single attempt with no retry, so any failed step reports failure immediately.
		this.shockListener = shockListener;
		if (service != null) {
			if (service.initialize()) {
				if (service.connect(address)) {
					boolean setCharacteristicNotification = service
							.setCharacteristicNotification(service.getCharacteristic(service.getService(0), 1), true);
					if (setCharacteristicNotification) {
						boolean writeCharacteristic = service
								.writeCharacteristic(service.getCharacteristic(service.getService(0), 0), new byte[] {});
						if (!writeCharacteristic) {

							shockListener.failure();
						}
					}else {

						shockListener.failure();
					}
				} else {

					shockListener.failure();
				}
			} else {

				shockListener.failure();
			}
		} else {

			shockListener.failure();
		}	
	}

	public boolean setTemporarilySave(int a) {
		boolean writeCharacteristic = false;
		// Only 0 or 1 is accepted. a=1 gives 0x11+0x01+0x01=0x13, so the packet is
		// {0x11,0x01,0x01,0x13}.
		if (a != 0 && a != 1) {
			return writeCharacteristic;
		}
		if (service != null)
			if (service.initialize())
				if (service.connect(address)) {
					BluetoothGattService first = service.getService(0);
					BluetoothGattCharacteristic cs = service.getCharacteristic(first, 0);
					int check = 0x11 + 0x01 + a;
					byte[] sendDatas = new byte[] { 0x11, 0x01, (byte) a, (byte) check };
					writeCharacteristic = service.writeCharacteristic(cs, sendDatas);
				}
		return writeCharacteristic;

	}
	public boolean cleanTemporarilySaveData() {
		boolean writeCharacteristic = false;
		if (service != null)
			if (service.initialize())
				if (service.connect(address)) {
					BluetoothGattService first = service.getService(0);
					BluetoothGattCharacteristic cs = service.getCharacteristic(first, 0);
					byte[] sendDatas = new byte[] {};
					writeCharacteristic = service.writeCharacteristic(cs, sendDatas);
				}
		return writeCharacteristic;

	}

	public interface onTemporarilySaveCount {
		void succeed(boolean have, int countAll, int countCuttrent);
		void failure();
	}

	onTemporarilySaveCount saveCountListener;

	public void getTemporarilySaveCount(onTemporarilySaveCount saveCountListener) {
		// Makes a single attempt like getShock. The listener's succeed takes a flag and two counts
		// parsed from the reply.
		this.saveCountListener = saveCountListener;
		if (service != null) {
			if (service.initialize()) {
				if (service.connect(address)) {
					boolean setCharacteristicNotification = service
							.setCharacteristicNotification(service.getCharacteristic(service.getService(0), 1), true);
					if (setCharacteristicNotification) {
						boolean writeCharacteristic = service
								.writeCharacteristic(service.getCharacteristic(service.getService(0), 0), new byte[] {});
						if (!writeCharacteristic) {

							saveCountListener.failure();
						}
					}else {

						saveCountListener.failure();
					}
				} else {

					saveCountListener.failure();
				}
			} else {

				saveCountListener.failure();
			}
		} else {

			saveCountListener.failure();
		}
	}

	public interface onUpLodeTemporarilyData {
		void succeed(byte[] message, int total);
		void failure();
	}

	onUpLodeTemporarilyData upLoadListener;

	public void upLodeTemporarilyData(onUpLodeTemporarilyData upLoadListener) {
		// Makes a single attempt. Each reply chunk is delivered through succeed together with its
		// payload and a total.
		this.upLoadListener = upLoadListener;
		if (service != null) {
			if (service.initialize()) {
				if (service.connect(address)) {
					boolean setCharacteristicNotification = service
							.setCharacteristicNotification(service.getCharacteristic(service.getService(0), 1), true);
					if (setCharacteristicNotification) {
						boolean writeCharacteristic = service
								.writeCharacteristic(service.getCharacteristic(service.getService(0), 0), new byte[] {});
						if (!writeCharacteristic) {

							upLoadListener.failure();
						}
					}else {

						upLoadListener.failure();
					}
				} else {

					upLoadListener.failure();
				}
			} else {

				upLoadListener.failure();
			}
		} else {

			upLoadListener.failure();
		}
	}

	/**
	 * Each branch reads the reply bytes from the intent extra and passes them to the listener
	 * stored by the matching request method. Listeners are not cleared after use, so later
	 * broadcasts of the same action reach the same listener again.
	 */
	private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.evbelor.m300lib.ACTION_GATT_CONNECTED".equals(action)) {
				// 获取连接状态
				gattConnected = true;
				if (connectListener != null) {
					try {
						// Waits one second before reporting success and starting the version read
						// in init. The sleep blocks the thread running onReceive.
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					connectListener.succeed();
					init();
				}
			} else if ("com.evbelor.m300lib.ACTION_GATT_DISCONNECTED".equals(action)) {
				// 断开连接
				gattConnected = false;
				// The receiver is unregistered only when a listener was set through disconnect. A
				// drop without such a listener leaves the receiver registered.
				if (disconnectListener != null) {
					disconnectListener.succeed();
					if (gattReceiver != null) {
						context.unregisterReceiver(gattReceiver);
					}
				}

			} else if ("com.evbelor.m300lib.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
				// 发现服务，无需处理
			} else if ("com.evbelor.m300lib.ACTION_DATA_AVAILABLE".equals(action)) {
				// 数据获取
				byte[] datas = intent.getByteArrayExtra(emptyKey);
				Log.d("Print：", "SettingData:" + bytetohex(datas));
				if (readListener != null) {
					if (datas.length > 16) {
						readListener.succeed(datas);
					} else {
						readListener.failure();
					}
				} 
			}else if (emptyKey.equals(action)) {
				// 数据获取
				byte[] datas = intent.getByteArrayExtra(emptyKey);
				versionListener.succeed(datas);
				if (datas != null && datas.length >= 2) {
					// Keeps only the last two bytes as the stored version: a reply ending in 0x01,
					// 0x05 stores {0x01,0x05}, which getSettingData then inspects.
					byte[] tempB = new byte[]{ datas[datas.length-2], datas[datas.length-1] };
					setVersion(tempB);
				}
			} else if ("com.evbelor.m300lib.ACTION_READ_POWER_DATA".equals(action)) {
				// 电量值
				byte[] datas = intent.getByteArrayExtra(emptyKey);
				if (electricityListener != null) {
					// A power reply must be exactly 6 bytes; any other length reports failure.
					if (datas.length == 6) {
						electricityListener.succeed(datas);
					} else {
						electricityListener.failure();
					}
				} 
			} else if ("com.evbelor.m300lib.ACTION_DATA_WORK_MODEL".equals(action)) {
				// 工作模式固件
				byte[] datas = intent.getByteArrayExtra(emptyKey);
				if (workModelListener != null) {
					// A work-mode reply must be exactly 4 bytes.
					if (datas.length == 4) {
						workModelListener.succeed(datas);
					} else {
						workModelListener.failure();
					}
				} 
			} else if ("com.evbelor.m300lib.ACTION_GATT_SCAN_DATA".equals(action)) {
				System.out.println("");
				byte[] datas = intent.getByteArrayExtra(emptyKey);
				if (gattDataListener != null) {
					// Scan data is passed on with no length check. It is null if the intent
					// carries no such extra.
					gattDataListener.getdata(datas);
				}
			} else if (emptyKey.equals(action)) {
				// 打印震动
				byte[] datas = intent.getByteArrayExtra(emptyKey);
				if (shockListener != null) {
					if (datas.length == 4) {
						shockListener.succeed(datas);
					} else {
						shockListener.failure();
					}
				}
			} else if (emptyKey.equals(action)) {
				// 蓝牙名字
				byte[] datas = intent.getByteArrayExtra(emptyKey);
				if ( deviceNameListener != null) {
					if (datas.length > 3) {
						// Drops the first two bytes and the last byte, so a 6-byte reply yields
						// datas[2], datas[3] and datas[4].
						byte[] temp = new byte[datas.length - 3];
						for (int i = 0; i < temp.length; i++) {
							temp[i] = datas[i+2];
						}
						deviceNameListener.succeed(temp);
					} else {
						deviceNameListener.failure();
					}
				}
			}
			else if (emptyKey.equals(action)) {
				// 暂存数据个数
				byte[] datas = intent.getByteArrayExtra(emptyKey);
				// Only 8-byte replies are reported. Bytes 2-3 give the current count and bytes 4-5
				// the total. Byte 6 sets have: zero reports false, and any other value reports
				// true.
				if (saveCountListener!=null && datas.length == 8) {
					String count1 = bytetohex(datas[2] )+bytetohex(datas[3]);
					int countCurrent = Integer.parseInt(count1.trim(), 16);
					String count2 = bytetohex(datas[4])+bytetohex(datas[5]);
					int countAll = Integer.parseInt(count2.trim(), 16);
					if(datas[6] == 0) {
						saveCountListener.succeed(false, countAll, countCurrent);
					}else {
						saveCountListener.succeed(true, countAll, countCurrent);
					}
				}
			}
			else if (emptyKey.equals(action)) {
				// 暂存数据
				byte[] datas = intent.getByteArrayExtra(emptyKey);
				if (upLoadListener!=null ) {
					// Byte 1 minus one is the payload length, copied from index 3. For {x, 4, 7,
					// a, b, c}, the three bytes a, b, c are copied. The bounds check keeps the
					// copy inside datas, and a byte 1 of zero or 0x80 and above fails it.
					if (datas != null && datas.length >= 3 && datas[1] - 1 >= 0 && datas[1] - 1 + 3 <= datas.length) {
						byte[] temp = new byte[datas[1]-1];
						for (int i = 0; i < temp.length; i++) {
							temp[i] = datas[i+3];
						}
						// The total is a signed byte, so values above 0x7F arrive negative.
						int total = datas[2];
						upLoadListener.succeed(temp, total);
					} else {
						upLoadListener.failure();
					}
				}
			}
		}
	};

	/**
	 * byte转化 16进制
	 * 
	 * @param  b byte
	 * @return String
	 */
	public static String bytetohex(byte b) {
		return "" + String.format("", b);
	}

	/**
	 * byte 数组转化hex
	 * 
	 * @param  datas byte[]
	 * @return String
	 */
	public static String bytetohex(byte[] datas) {
		// datas must be non-null. One formatted piece is appended for each byte, in array order.
		StringBuilder sb = new StringBuilder(datas.length);
		for (byte b : datas) {
			sb.append(String.format("", b));
		}
		return sb.toString();
	}
	/**
	 * 设置通道的读取间隔
	 * @param time 数据
	 * @return true false
	 */
	public boolean setIntervalTime(int time) {
		boolean writeCharacteristic = false;
		if (service != null)
			if (service.initialize())
				if (service.connect(address)) {
					BluetoothGattService first = service.getService(0);
					BluetoothGattCharacteristic cs = service.getCharacteristic(first, 0);
					
					// Splits time into high and low bytes, and h fits one byte only while time is
					// below 65536. For 1000, h=3 and l=232, and the checksum is 2+0x3D+3+232=298,
					// truncated to 0x2A. The packet is {0x3D,0x02,0x03,0xE8,0x2A}.
					int h = time/256;
					int l = time%256;
					int check = 2+0x3d+h+l;
					byte[] sendDatas = new byte[] { 0x3d, 0x02, (byte) h, (byte) l, (byte) check };
					writeCharacteristic = service.writeCharacteristic(cs, sendDatas);
				}
		return writeCharacteristic;

	}

	public byte[] getVersion() {
		return version;
	}

	/**
	 * gattReceiver calls this with the last two bytes of a version reply, and getSettingData reads
	 * the stored value.
	 */
	public void setVersion(byte[] version) {
		this.version = version;
	}
	
	/**
	 * Masks to 0..255 before shifting, so negative bytes work: -1 becomes 255>>4=15, and 0xAB
	 * gives 10.
	 */
	public static int BinaryHigh(int b) {
		b = b&0xFF;
		return b>>4;
	}
	
	/**
	 * Keeps the low 4 bits: 0xAB gives 11, and -1 gives 15 because two's complement keeps its low
	 * bits set.
	 */
	public static int BinaryLow(int b) {
		return b&0xF;
	}
}
