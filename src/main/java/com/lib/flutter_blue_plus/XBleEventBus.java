/*
 * Event object for BLE callbacks: a fixed key plus whichever public fields that event fills, such
 * as characteristic, status codes, data, MTU, gatt and device. The constructor derives a readable
 * keyMessage from the key.
 */
package com.lib.flutter_blue_plus;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public class XBleEventBus {
    public final String key;
    public BluetoothGattCharacteristic characteristic;
    public Integer connectStatus;
    public Integer connectNewStatus;
    public BluetoothGatt gatt;
    public byte[] data;
    public Integer writeDataStatus;
    public Integer mtu;
    public Integer mtuStatus;
    public BluetoothDevice bleDevice;
    public String keyMessage;

    /**
     * The device is taken from the gatt, so a null gatt throws here.
     */
    public void setGatt(BluetoothGatt gatt) {
        this.gatt = gatt;
        this.bleDevice = gatt.getDevice();
    }

    public XBleEventBus(String key) {
        this.key = key;
        updateKeyMessage();  // 初始化时更新 keyMessage
    }

    /**
     * Exact match against five keys; any other key leaves keyMessage null.
     */
    void updateKeyMessage() {
        if ("connectSuccess_XKey".equals(key)) {
            keyMessage = "连接成功";
        } else if ("connectState_XKey".equals(key)) {
            keyMessage = "连接状态改变";
        } else if ("rxData_XKey".equals(key)) {
            keyMessage = "收到数据";
        } else if ("mtuChanged_XKey".equals(key)) {
            keyMessage = "MTU变化";
        } else if ("writeSuccess_XKey".equals(key)) {
            keyMessage = "写数据成功";
        }
    }
}
