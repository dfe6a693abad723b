package com.alvevo.ejeasapp.jl_ota.interfaces

import android.bluetooth.BluetoothDevice
import java.util.UUID

interface OnWriteDataCallback {
    fun onBleResult(device: BluetoothDevice?, serviceUUID: UUID?, characteristicUUID: UUID?, result: Boolean, data: ByteArray?)
}
