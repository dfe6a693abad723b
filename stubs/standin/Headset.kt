// Stand-in for the helmet headset, a device (not rebuilt): plain, it answers only what the app's code
// needs. The tests and the start example serve its SPP link through Robolectric's Bluetooth shadows.
package standin

import java.io.ByteArrayOutputStream

class Headset(val name: String = "Helmet Headset", val address: String = "00:11:22:33:44:55") {
    /** Everything the app wrote over the SPP link. */
    val received = ByteArrayOutputStream()

    /** The link's way to the app, set by whoever serves the link. */
    var toApp: ((ByteArray) -> Unit)? = null

    /** Drops the SPP link so that the app's read fails, set by whoever serves the link. */
    var dropLink: (() -> Unit)? = null

    /** A protocol that the headset speaks on the link besides its own (GAIA); it gets each write. */
    var protocol: ((ByteArray) -> Unit)? = null

    fun onAppWrite(bytes: ByteArray) {
        synchronized(received) { received.write(bytes) }
        protocol?.invoke(bytes)
    }

    fun receivedBytes(): ByteArray = synchronized(received) { received.toByteArray() }

    fun send(bytes: ByteArray) {
        toApp?.invoke(bytes)
    }

    /** A frame of the headset's own protocol: a segment from one 0xBB to the next (heartbeat, battery). */
    fun sendBB(payload: ByteArray) {
        send(byteArrayOf(0xBB.toByte()) + payload + byteArrayOf(0xBB.toByte()))
    }
}
