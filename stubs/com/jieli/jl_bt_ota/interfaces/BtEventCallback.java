// Stand-in for JieLi's OTA SDK (not served by any registry): called members only.
package com.jieli.jl_bt_ota.interfaces;

import android.bluetooth.BluetoothDevice;

/** Connection events of the upgrade link; status 1 = connected, 3 = connecting, 0 = disconnected. */
public abstract class BtEventCallback {
    public void onConnection(BluetoothDevice device, int status) {
    }
}
