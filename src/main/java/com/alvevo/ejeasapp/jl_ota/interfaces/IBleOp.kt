package com.alvevo.ejeasapp.jl_ota.interfaces

import android.bluetooth.BluetoothGatt
import java.util.UUID

/** BLE 写操作：发送线程按 bleMtu 分包，每包调用一次 writeDataByBle */
interface IBleOp {
    val bleMtu: Int

    fun writeDataByBle(gatt: BluetoothGatt?, serviceUUID: UUID?, characteristicUUID: UUID?, data: ByteArray?): Boolean
}
