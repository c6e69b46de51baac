package com.cytenix.chatoa4government.receiver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evbelor.m300lib.HPRTHelper;
import com.dramero.ChatSDK;
import com.cytenix.chatoa4government.DrameRoSDKHelp;
import com.cytenix.chatoa4government.utils.ClsUtils;
import com.cytenix.chatoa4government.utils.StringUtils;
import com.cytenix.chatoa4government.utils.ToastUtil;

import java.util.Set;

public class BlueToothReceiver extends BroadcastReceiver {

    public static String deviceName = "";
    public static boolean isconnect = false;
    public static String tempData = "";

    @Override
    public void onReceive(Context context, Intent intent) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        switch (action) {
            case BluetoothDevice.ACTION_FOUND:
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String foundName = device.getName();
                boolean isScanner = foundName != null && foundName.contains("tcxlifeScan");
                if (isScanner && device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    DrameRoSDKHelp.getInstance().getHPRTHelper().setDevice(device);
                    DrameRoSDKHelp.getInstance().getHPRTHelper().buleconnect(ChatSDK.Instance().getContext(), new HPRTHelper.onConnect() {
                        @Override
                        public void succeed() {
                            ToastUtil.show("零距扫码枪连接成功");
                            DrameRoSDKHelp.getInstance().getHPRTHelper().getGattData(new HPRTHelper.onGattdata() {
                                @Override
                                public void getdata(byte[] data) {
                                    String scanCode = StringUtils.byteASCIIstr(data);
                                    // A scan is complete once a newline arrives; earlier chunks are buffered
                                    if(scanCode.endsWith("\n")){
                                        scanCode = tempData + scanCode;
                                        Intent intent = new Intent();
                                        intent.setAction("SCAN_ACTION");
                                        intent.setPackage(ChatSDK.Instance().getContext().getPackageName());
                                        intent.putExtra("data", scanCode);
                                        ChatSDK.Instance().getContext().sendBroadcast(intent);
                                        tempData = "";
                                    }else{
                                        tempData += scanCode;
                                    }
                                }
                            });
                        }

                        @Override
                        public void failure() {
                            ToastUtil.show("零距扫码枪连接失败");
                        }
                    });
                } else if (isScanner && device.getBondState() == BluetoothDevice.BOND_NONE) {
                    try {
                        ToastUtil.show("零距扫码枪开始配对");
                        ClsUtils.createBond(device.getClass(), device);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            // 已搜索完成

            case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                break;

            case BluetoothDevice.ACTION_ACL_CONNECTED:
                BluetoothDevice connectDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (getDeviceName(connectDevice.getAddress()).contains("tcxlifeScan")) {
                    bluetoothAdapter.cancelDiscovery();
                    ToastUtil.show("零距扫码枪已经连接");
                    isconnect = true;
                    deviceName = "tcxlifeScan";
                }
                break;

            case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                BluetoothDevice deviceDisconn = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (getDeviceName(deviceDisconn.getAddress()).contains("tcxlifeScan")) {
                    ToastUtil.show("零距扫码枪已经断开");
                    isconnect = false;
                    deviceName = "";
                }
                break;

            default:
                break;
        }
    }

    String getDeviceName(String mac) {
        Set<BluetoothDevice> pairedDevice = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
        for (BluetoothDevice device : pairedDevice) {
            if (mac.equals(device.getAddress())) {
                return device.getName();
            }
        }
        return "";
    }
}
