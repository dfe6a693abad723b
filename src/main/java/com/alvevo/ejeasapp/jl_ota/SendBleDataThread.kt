package com.alvevo.ejeasapp.jl_ota

import android.bluetooth.BluetoothGatt
import android.util.Log
import com.alvevo.ejeasapp.jl_ota.interfaces.IBleOp
import com.alvevo.ejeasapp.jl_ota.interfaces.OnThreadStateListener
import com.alvevo.ejeasapp.jl_ota.interfaces.OnWriteDataCallback
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * BLE 发送线程：任务排队，每个任务按 MTU 分包写出；每包写出后等待 wakeupSendThread 交回的写结果，
 * 失败则重发，重试用尽后通过任务的回调报告失败。
 */
class SendBleDataThread(
    private val bleOp: IBleOp,
    private val listener: OnThreadStateListener?
) : Thread("SendBleDataThread") {
    private val taskQueue = LinkedBlockingQueue<BleSendTask>()
    private val resultQueue = LinkedBlockingQueue<BleSendTask>()
    @Volatile
    private var running = false

    class BleSendTask(
        val bleGatt: BluetoothGatt?,
        val serviceUUID: UUID?,
        val characteristicUUID: UUID?,
        val data: ByteArray,
        val callback: OnWriteDataCallback?
    ) {
        var status: Int = -1
    }

    override fun start() {
        running = true
        super.start()
    }

    fun isRunning(): Boolean = running

    fun stopThread() {
        running = false
        interrupt()
    }

    fun addSendTask(
        gatt: BluetoothGatt?, serviceUUID: UUID?, characteristicUUID: UUID?, data: ByteArray, callback: OnWriteDataCallback?
    ): Boolean {
        if (!running) return false
        return taskQueue.offer(BleSendTask(gatt, serviceUUID, characteristicUUID, data, callback))
    }

    // 写结果回来（writeSuccess_XKey），唤醒等待中的发送
    fun wakeupSendThread(task: BleSendTask) {
        resultQueue.offer(task)
    }

    override fun run() {
        listener?.onStart(id, name)
        try {
            while (running) {
                val task = taskQueue.take()
                val result = sendTask(task)
                task.callback?.onBleResult(task.bleGatt?.device, task.serviceUUID, task.characteristicUUID, result, task.data)
            }
        } catch (e: InterruptedException) {
            Log.d(TAG, "发送线程被中断")
        }
        running = false
        taskQueue.clear()
        listener?.onEnd(id, name)
    }

    private fun sendTask(task: BleSendTask): Boolean {
        val data = task.data
        var offset = 0
        while (offset < data.size) {
            val packet = data.copyOfRange(offset, minOf(offset + bleOp.bleMtu, data.size))
            var retry = 0
            while (!writePacket(task, packet)) {
                if (++retry >= RETRY_COUNT) {
                    Log.e(TAG, "数据发送失败，已重试 $retry 次")
                    return false
                }
            }
            offset += packet.size
        }
        return true
    }

    private fun writePacket(task: BleSendTask, packet: ByteArray): Boolean {
        resultQueue.clear()
        if (!bleOp.writeDataByBle(task.bleGatt, task.serviceUUID, task.characteristicUUID, packet)) return false
        val end = System.currentTimeMillis() + WAIT_TIMEOUT_MS
        while (true) {
            val result = resultQueue.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS) ?: return false
            if (result.bleGatt == task.bleGatt && result.serviceUUID == task.serviceUUID
                && result.characteristicUUID == task.characteristicUUID) {
                return result.status == BluetoothGatt.GATT_SUCCESS
            }
        }
    }

    companion object {
        private const val TAG = "SendBleDataThread"
        private const val RETRY_COUNT = 3
        private const val WAIT_TIMEOUT_MS = 3000L
    }
}
