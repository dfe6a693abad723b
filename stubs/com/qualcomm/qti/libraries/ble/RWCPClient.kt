// Stand-in for Qualcomm's BLE library (not served by any registry): the client side of RWCP, which
// carries upgrade data over a write-without-response characteristic as numbered segments that the
// device acknowledges. Written from its caller (GAIAGATTBLEService), with only what it uses.
package com.qualcomm.qti.libraries.ble

/** RWCP segments: one header byte (operation code in the top 2 bits, sequence in the low 6), then the payload. */
object RWCP {
    const val SEQUENCE_SPACE = 64

    /** Segments that may wait for their acknowledgement at once. */
    const val WINDOW = 15

    object Client {
        const val DATA = 0
        const val SYN = 1
        const val RST = 2
    }

    object Server {
        const val DATA_ACK = 0
        const val SYN_ACK = 1
        const val RST_ACK = 2
    }

    fun header(opCode: Int, sequence: Int): Byte = ((opCode shl 6) or (sequence and 0x3F)).toByte()

    fun opCode(segment: ByteArray): Int = (segment[0].toInt() and 0xFF) ushr 6

    fun sequence(segment: ByteArray): Int = segment[0].toInt() and 0x3F
}

class RWCPClient(private val listener: RWCPListener) {

    interface RWCPListener {
        /** Writes one segment to the data characteristic. */
        fun sendRWCPSegment(bytes: ByteArray): Boolean
    }

    private enum class State { LISTEN, SYN_SENT, ESTABLISHED }

    private var state = State.LISTEN
    private val pending = ArrayDeque<ByteArray>()
    private val unacknowledged = ArrayDeque<ByteArray>()
    private var nextSequence = 0

    /** Queues data; the session is opened (SYN) on the first data. */
    fun sendData(bytes: ByteArray): Boolean {
        pending.addLast(bytes)
        when (state) {
            State.LISTEN -> {
                state = State.SYN_SENT
                nextSequence = 0
                return listener.sendRWCPSegment(byteArrayOf(RWCP.header(RWCP.Client.SYN, nextSequence)))
            }
            State.ESTABLISHED -> sendPending()
            State.SYN_SENT -> {}
        }
        return true
    }

    /** A segment notified by the device; false when it is not one this client expects. */
    fun onReceiveRWCPSegment(segment: ByteArray): Boolean {
        if (segment.isEmpty()) return false
        val sequence = RWCP.sequence(segment)
        when (RWCP.opCode(segment)) {
            RWCP.Server.SYN_ACK -> {
                if (state != State.SYN_SENT || sequence != nextSequence) return false
                state = State.ESTABLISHED
                nextSequence = (nextSequence + 1) % RWCP.SEQUENCE_SPACE
                sendPending()
            }
            RWCP.Server.DATA_ACK -> {
                // 累计确认：序号及其之前的分段都已收到
                if (state != State.ESTABLISHED || unacknowledged.none { RWCP.sequence(it) == sequence }) return false
                while (RWCP.sequence(unacknowledged.removeFirst()) != sequence) { }
                sendPending()
            }
            else -> return false
        }
        return true
    }

    /** Ends the session: the device is told (RST) and the data not yet acknowledged is dropped. */
    fun cancelTransfer() {
        if (state != State.LISTEN) listener.sendRWCPSegment(byteArrayOf(RWCP.header(RWCP.Client.RST, nextSequence)))
        state = State.LISTEN
        pending.clear()
        unacknowledged.clear()
    }

    private fun sendPending() {
        while (pending.isNotEmpty() && unacknowledged.size < RWCP.WINDOW) {
            val segment = byteArrayOf(RWCP.header(RWCP.Client.DATA, nextSequence)) + pending.removeFirst()
            nextSequence = (nextSequence + 1) % RWCP.SEQUENCE_SPACE
            unacknowledged.addLast(segment)
            listener.sendRWCPSegment(segment)
        }
    }
}
