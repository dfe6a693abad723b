// Stand-in for JieLi's OTA SDK (not served by any registry): called members only. The subclass owns
// the BLE link; startOTA sends the firmware file through sendDataToDevice, one block per device reply.
package com.jieli.jl_bt_ota.impl;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import com.jieli.jl_bt_ota.interfaces.BtEventCallback;
import com.jieli.jl_bt_ota.interfaces.IActionCallback;
import com.jieli.jl_bt_ota.interfaces.IUpgradeCallback;
import com.jieli.jl_bt_ota.model.BluetoothOTAConfigure;
import com.jieli.jl_bt_ota.model.base.BaseError;
import com.jieli.jl_bt_ota.model.response.TargetInfoResponse;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public abstract class BluetoothOTAManager {
    private static final String TAG = "BluetoothOTAManager";
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<BtEventCallback> callbacks = new CopyOnWriteArrayList<>();
    private final LinkedBlockingQueue<byte[]> replies = new LinkedBlockingQueue<>();
    private BluetoothOTAConfigure configure = BluetoothOTAConfigure.createDefault();
    /** The ATT MTU; a block is 3 bytes smaller. 23 until the link reports another. */
    private volatile int mtu = 23;
    private volatile boolean ota;

    /** The stand-in keeps no context: the subclass owns the link. */
    public BluetoothOTAManager(Context context) {
    }

    public abstract void connectBluetoothDevice(BluetoothDevice device);

    public abstract void disconnectBluetoothDevice(BluetoothDevice device);

    public abstract BluetoothDevice getConnectedDevice();

    public abstract BluetoothGatt getConnectedBluetoothGatt();

    public abstract boolean sendDataToDevice(BluetoothDevice device, byte[] data);

    public abstract void errorEventCallback(BaseError error);

    public void configure(BluetoothOTAConfigure configure) {
        this.configure = configure;
    }

    public BluetoothOTAConfigure getBluetoothOption() {
        return configure;
    }

    public void registerBluetoothCallback(BtEventCallback callback) {
        callbacks.add(callback);
    }

    public void unregisterBluetoothCallback(BtEventCallback callback) {
        callbacks.remove(callback);
    }

    public void onBtDeviceConnection(BluetoothDevice device, int status) {
        for (BtEventCallback callback : callbacks) {
            callback.onConnection(device, status);
        }
    }

    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            this.mtu = mtu;
        }
    }

    /** A packet from the device: the answer that the running upgrade waits for before its next block. */
    public void onReceiveDeviceData(BluetoothDevice device, byte[] data) {
        Log.d(TAG, "[RX] " + data.length + " bytes");
        replies.offer(data);
    }

    public boolean isOTA() {
        return ota;
    }

    public void queryMandatoryUpdate(IActionCallback<TargetInfoResponse> callback) {
        if (getConnectedDevice() == null) {
            callback.onError(new BaseError("设备未连接"));
        } else {
            callback.onSuccess(new TargetInfoResponse());
        }
    }

    public void startOTA(IUpgradeCallback callback) {
        ota = true;
        new Thread(() -> upgrade(callback), "JL-OTA").start();
    }

    private void upgrade(IUpgradeCallback callback) {
        BluetoothDevice device = getConnectedDevice();
        String path = configure.getFirmwareFilePath();
        if (device == null) {
            fail(callback, "设备未连接");
            return;
        }
        if (path == null || !new File(path).isFile()) {
            fail(callback, "升级文件不存在: " + path);
            return;
        }
        byte[] firmware = new byte[(int) new File(path).length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
            in.readFully(firmware);
        } catch (IOException e) {
            fail(callback, "读取升级文件失败: " + e.getMessage());
            return;
        }
        mainHandler.post(callback::onStartOTA);
        int block = mtu - 3;
        replies.clear();
        for (int offset = 0; offset < firmware.length && ota; offset += block) {
            byte[] data = Arrays.copyOfRange(firmware, offset, Math.min(offset + block, firmware.length));
            if (!sendDataToDevice(device, data) || !awaitReply()) {
                if (ota) {
                    fail(callback, "数据发送失败");
                }
                return;
            }
            float progress = (offset + data.length) * 100f / firmware.length;
            mainHandler.post(() -> callback.onProgress(0, progress));
        }
        if (ota) {
            ota = false;
            mainHandler.post(callback::onStopOTA);
        }
    }

    private boolean awaitReply() {
        try {
            return replies.poll(configure.getTimeoutMs(), TimeUnit.MILLISECONDS) != null;
        } catch (InterruptedException e) {
            return false;
        }
    }

    private void fail(IUpgradeCallback callback, String message) {
        ota = false;
        BaseError error = new BaseError(message);
        mainHandler.post(() -> {
            errorEventCallback(error);
            callback.onError(error);
        });
    }

    /** Stops a running upgrade (without further callbacks) and forgets the registered callbacks. */
    public void release() {
        ota = false;
        callbacks.clear();
    }
}
