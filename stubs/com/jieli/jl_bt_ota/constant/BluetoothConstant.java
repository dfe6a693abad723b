// Stand-in for JieLi's OTA SDK (not served by any registry): called members only.
package com.jieli.jl_bt_ota.constant;

import java.util.UUID;

/** The GATT service and write characteristic that the headset's upgrade link uses. */
public class BluetoothConstant {
    public static final UUID UUID_SERVICE = UUID.fromString("0000ae00-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_WRITE = UUID.fromString("0000ae01-0000-1000-8000-00805f9b34fb");
}
