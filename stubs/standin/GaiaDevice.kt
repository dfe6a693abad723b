// Stand-in for the headset's GAIA side (a device, not rebuilt): plain, it answers only what the app's
// upgrade needs. Packets are vendor(2) command(2) payload, without a link's framing: GaiaSpp.kt puts it
// on the headset's SPP link, a GATT adapter on BLE. It acknowledges each GAIA command and runs the
// device side of the upgrade protocol: asks for the file in blocks, checks that all of it came, asks
// for the confirmations, reboots, and after the reboot resumes where it stood.
package standin

import com.alvevo.ejeasapp.qualcomm.gaia.UpgradeGaiaManager.Companion.ACKNOWLEDGMENT_MASK
import com.alvevo.ejeasapp.qualcomm.gaia.UpgradeGaiaManager.Companion.COMMAND_EVENT_NOTIFICATION
import com.alvevo.ejeasapp.qualcomm.gaia.UpgradeGaiaManager.Companion.COMMAND_REGISTER_NOTIFICATION
import com.alvevo.ejeasapp.qualcomm.gaia.UpgradeGaiaManager.Companion.COMMAND_SET_DATA_ENDPOINT_MODE
import com.alvevo.ejeasapp.qualcomm.gaia.UpgradeGaiaManager.Companion.COMMAND_VM_UPGRADE_CONNECT
import com.alvevo.ejeasapp.qualcomm.gaia.UpgradeGaiaManager.Companion.COMMAND_VM_UPGRADE_CONTROL
import com.alvevo.ejeasapp.qualcomm.gaia.UpgradeGaiaManager.Companion.COMMAND_VM_UPGRADE_DISCONNECT
import com.alvevo.ejeasapp.qualcomm.gaia.UpgradeGaiaManager.Companion.EVENT_VMU_PACKET
import com.alvevo.ejeasapp.qualcomm.gaia.UpgradeGaiaManager.Companion.STATUS_NOT_SUPPORTED
import com.alvevo.ejeasapp.qualcomm.gaia.UpgradeGaiaManager.Companion.STATUS_SUCCESS
import com.alvevo.ejeasapp.qualcomm.gaia.UpgradeGaiaManager.Companion.VENDOR_QUALCOMM
import com.qualcomm.qti.libraries.vmupgrade.UpgradeManager
import com.qualcomm.qti.libraries.vmupgrade.UpgradeManager.OpCodes
import java.io.ByteArrayOutputStream

class GaiaDevice(private val image: ByteArray, private val send: (ByteArray) -> Unit) {
    /** Refuses: warns of a low battery when the upgrade starts. */
    var batteryLow = false

    /** Fails: the received file does not validate. */
    var failValidation = false

    var rwcpSupported = true

    /** Reboots the device (its link drops); set by whoever serves the link. */
    var onReboot: (() -> Unit)? = null

    /** Kept across reboots: where the upgrade stands and the identifier of its file. */
    var resumePoint = 0
    var fileId = 0

    private val received = ByteArrayOutputStream()
    private var requestEnd = 0
    private var notifying = false
    private var upgradeConnected = false
    private var rebootPending = false

    @Synchronized
    fun onPacket(packet: ByteArray) {
        val command = ((packet[2].toInt() and 0xFF) shl 8) or (packet[3].toInt() and 0xFF)
        val payload = packet.copyOfRange(4, packet.size)
        when (command) {
            COMMAND_REGISTER_NOTIFICATION -> {
                notifying = payload[0].toInt() == EVENT_VMU_PACKET
                ack(command, if (notifying) STATUS_SUCCESS else STATUS_NOT_SUPPORTED)
            }
            COMMAND_VM_UPGRADE_CONNECT -> {
                upgradeConnected = notifying
                ack(command, if (notifying) STATUS_SUCCESS else INCORRECT_STATE)
            }
            COMMAND_VM_UPGRADE_DISCONNECT -> {
                upgradeConnected = false
                ack(command, STATUS_SUCCESS)
                if (rebootPending) reboot()
            }
            COMMAND_VM_UPGRADE_CONTROL -> if (upgradeConnected) {
                ack(command, STATUS_SUCCESS)
                onUpgradePacket(payload)
            } else {
                ack(command, INCORRECT_STATE)
            }
            COMMAND_SET_DATA_ENDPOINT_MODE -> ack(command, if (rwcpSupported) STATUS_SUCCESS else STATUS_NOT_SUPPORTED)
            else -> ack(command, STATUS_NOT_SUPPORTED)
        }
    }

    private fun onUpgradePacket(packet: ByteArray) {
        val data = packet.copyOfRange(3, packet.size)
        when (packet[0].toInt()) {
            OpCodes.SYNC_REQ -> {
                if (resumePoint == 0) fileId = int(data, 0, 4)
                notify(OpCodes.SYNC_CFM, byteArrayOf(resumePoint.toByte()) + bytes(fileId, 4))
            }
            OpCodes.START_REQ -> if (batteryLow) {
                notify(OpCodes.ERROR_WARN_IND, bytes(UpgradeManager.WARNING_BATTERY_LOW, 2))
            } else {
                notify(OpCodes.START_CFM)
            }
            OpCodes.ERROR_WARN_RES -> notify(OpCodes.START_CFM)
            OpCodes.START_DATA_REQ -> {
                resumePoint = UpgradeManager.RESUME_DATA_TRANSFER
                requestBlock()
            }
            OpCodes.DATA -> {
                received.write(data, 1, data.size - 1)
                if (received.size() >= requestEnd && received.size() < image.size) requestBlock()
            }
            OpCodes.VALIDATION_REQ -> if (!failValidation && received.toByteArray().contentEquals(image)) {
                notify(OpCodes.TRANSFER_COMPLETE_IND)
            } else {
                reset()
                notify(OpCodes.ERROR_WARN_IND, bytes(ERROR_VALIDATION_FAILED, 2))
            }
            OpCodes.TRANSFER_COMPLETE_RES -> {
                // the new image is applied after the reboot that follows the upgrade disconnect
                resumePoint = UpgradeManager.RESUME_COMMIT
                rebootPending = true
            }
            OpCodes.IN_PROGRESS_RES -> {
                resumePoint = 4
                notify(OpCodes.COMMIT_REQ)
            }
            OpCodes.COMMIT_CFM -> {
                reset()
                notify(OpCodes.COMPLETE_IND)
            }
            OpCodes.ABORT_REQ -> {
                reset()
                notify(OpCodes.ABORT_CFM)
            }
        }
    }

    private fun requestBlock() {
        val offset = received.size()
        val length = minOf(BLOCK_SIZE, image.size - offset)
        requestEnd = offset + length
        notify(OpCodes.DATA_BYTES_REQ, bytes(length, 4) + bytes(offset, 4))
    }

    private fun reset() {
        resumePoint = 0
        fileId = 0
        received.reset()
    }

    private fun reboot() {
        rebootPending = false
        notifying = false
        onReboot?.invoke()
    }

    private fun ack(command: Int, status: Int) {
        send(bytes(VENDOR_QUALCOMM, 2) + bytes(command or ACKNOWLEDGMENT_MASK, 2) + byteArrayOf(status.toByte()))
    }

    private fun notify(opCode: Int, data: ByteArray = ByteArray(0)) {
        val packet = byteArrayOf(EVENT_VMU_PACKET.toByte(), opCode.toByte()) + bytes(data.size, 2) + data
        send(bytes(VENDOR_QUALCOMM, 2) + bytes(COMMAND_EVENT_NOTIFICATION, 2) + packet)
    }

    private fun bytes(value: Int, count: Int) = ByteArray(count) { (value shr (8 * (count - 1 - it))).toByte() }

    private fun int(data: ByteArray, offset: Int, count: Int) =
        (offset until offset + count).fold(0) { v, i -> (v shl 8) or (data[i].toInt() and 0xFF) }

    companion object {
        private const val INCORRECT_STATE = 5
        private const val ERROR_VALIDATION_FAILED = 0x30
        private const val BLOCK_SIZE = 1000
    }
}
