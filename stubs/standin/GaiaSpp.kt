// Stand-in glue for the headset (a device, not rebuilt): puts its GAIA side (GaiaDevice) on its SPP
// link, in GAIA's SPP frames: FF 01 flags(bit 0: trailing checksum) length vendor(2) command(2) payload.
package standin

/** Makes the headset speak GAIA for an upgrade to this file image; its reboot drops the SPP link. */
fun Headset.speakGaia(image: ByteArray): GaiaDevice {
    val device = GaiaDevice(image) { packet ->
        send(byteArrayOf(0xFF.toByte(), 0x01, 0x00, (packet.size - 4).toByte()) + packet)
    }
    device.onReboot = { dropLink?.invoke() }
    protocol = { bytes ->
        var i = 0
        while (i + 8 <= bytes.size) {
            if (bytes[i] != 0xFF.toByte() || bytes[i + 1].toInt() != 0x01) {
                i++
                continue
            }
            val end = i + 8 + (bytes[i + 3].toInt() and 0xFF)
            device.onPacket(bytes.copyOfRange(i + 4, end))
            i = end + (bytes[i + 2].toInt() and 0x01)
        }
    }
    return device
}
