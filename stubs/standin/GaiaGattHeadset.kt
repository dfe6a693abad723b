// Stand-in for the helmet headset's BLE side, a device (not rebuilt): plain, it answers only what the
// app's code needs. It exposes the GAIA GATT service (command, response and data characteristics),
// hands the GAIA packets to standin.GaiaDevice and sends its answers as notifications; upgrade data
// that comes as RWCP segments on the data characteristic is acknowledged segment by segment. The tests
// serve it through Robolectric's BLE shadows.
package standin

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import com.alvevo.ejeasapp.qualcomm.services.GAIAGATTBLEService
import com.qualcomm.qti.libraries.ble.RWCP

class GaiaGattHeadset(image: ByteArray, val address: String = "00:11:22:33:44:66") {
    private val command = characteristic(GAIAGATTBLEService.GAIA_COMMAND_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE)
    private val response = characteristic(GAIAGATTBLEService.GAIA_RESPONSE_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY)
    private val data = characteristic(
        GAIAGATTBLEService.GAIA_DATA_UUID,
        BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE or BluetoothGattCharacteristic.PROPERTY_NOTIFY
    )

    val service = BluetoothGattService(GAIAGATTBLEService.GAIA_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        addCharacteristic(command)
        addCharacteristic(response)
        addCharacteristic(data)
    }

    /** The notifying characteristics that the app may enable. */
    val notifying = listOf(response, data)

    /** The device side of GAIA and of the upgrade to this file image. */
    val device = GaiaDevice(image) { notify(response, it) }

    /** RWCP data segments received in order. */
    var rwcpSegments = 0
        private set

    private var expectedSequence = 0

    /** The characteristics whose notifications the app enabled (until the link drops). */
    private val enabled = mutableSetOf<BluetoothGattCharacteristic>()
    private var gatt: BluetoothGatt? = null
    private var app: BluetoothGattCallback? = null

    init {
        // 重启：链路断开，应用重连后设备继续
        device.onReboot = {
            enabled.clear()
            gatt?.let { app?.onConnectionStateChange(it, 0, BluetoothProfile.STATE_DISCONNECTED) }
        }
    }

    /** Puts the headset between the app's callback and its gatt: the app's writes reach the headset. */
    fun attach(gatt: BluetoothGatt, app: BluetoothGattCallback): BluetoothGattCallback {
        this.gatt = gatt
        this.app = app
        return object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
                app.onConnectionStateChange(gatt, status, newState)

            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)

            override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
                if (descriptor.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                    enabled += descriptor.characteristic
                }
                app.onDescriptorWrite(gatt, descriptor, status)
            }

            override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                val bytes = characteristic.value.copyOf()
                when (characteristic.uuid) {
                    GAIAGATTBLEService.GAIA_COMMAND_UUID -> device.onPacket(bytes)
                    GAIAGATTBLEService.GAIA_DATA_UUID -> onSegment(bytes)
                }
                app.onCharacteristicWrite(gatt, characteristic, status)
            }
        }
    }

    private fun onSegment(segment: ByteArray) {
        val sequence = RWCP.sequence(segment)
        when (RWCP.opCode(segment)) {
            RWCP.Client.SYN -> {
                expectedSequence = (sequence + 1) % RWCP.SEQUENCE_SPACE
                notify(data, byteArrayOf(RWCP.header(RWCP.Server.SYN_ACK, sequence)))
            }
            RWCP.Client.DATA -> if (sequence == expectedSequence) {
                rwcpSegments++
                expectedSequence = (sequence + 1) % RWCP.SEQUENCE_SPACE
                notify(data, byteArrayOf(RWCP.header(RWCP.Server.DATA_ACK, sequence)))
                device.onPacket(segment.copyOfRange(1, segment.size))
            }
            RWCP.Client.RST -> notify(data, byteArrayOf(RWCP.header(RWCP.Server.RST_ACK, sequence)))
        }
    }

    private fun notify(characteristic: BluetoothGattCharacteristic, bytes: ByteArray) {
        val gatt = gatt ?: return
        if (characteristic !in enabled) return
        characteristic.value = bytes
        app?.onCharacteristicChanged(gatt, characteristic, bytes)
    }

    private fun characteristic(uuid: java.util.UUID, properties: Int) =
        BluetoothGattCharacteristic(uuid, properties, BluetoothGattCharacteristic.PERMISSION_WRITE).apply {
            if (properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0) {
                addDescriptor(BluetoothGattDescriptor(GAIAGATTBLEService.CLIENT_CONFIG_UUID, BluetoothGattDescriptor.PERMISSION_WRITE))
            }
        }
}
