// Stand-in for the helmet headset's BLE side, a device (not rebuilt): plain, it has the JieLi upgrade
// service with its write characteristic, keeps each write of the app and answers it. The tests and the
// start example serve it through Robolectric's BluetoothGatt and play the BLE plugin's events.
package standin

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import com.jieli.jl_bt_ota.constant.BluetoothConstant
import java.util.concurrent.CopyOnWriteArrayList

class JieliHeadset(val address: String = "00:11:22:33:44:66") {
    val service = BluetoothGattService(BluetoothConstant.UUID_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        addCharacteristic(
            BluetoothGattCharacteristic(
                BluetoothConstant.UUID_WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE
            )
        )
    }

    /** Each write of the app, in order. */
    val writes = CopyOnWriteArrayList<ByteArray>()

    /** Keeps a write; returns the headset's answer (a notification): one status byte, 0 = received. */
    fun onWrite(value: ByteArray): ByteArray {
        writes.add(value.copyOf())
        return byteArrayOf(0)
    }

    fun receivedBytes(): ByteArray = writes.fold(ByteArray(0)) { all, w -> all + w }
}
