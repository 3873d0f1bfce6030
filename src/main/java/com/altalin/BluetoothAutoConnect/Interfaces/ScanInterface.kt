package com.altalin.BluetoothAutoConnect.Interfaces

import android.bluetooth.BluetoothDevice

/**
 * Receives the device of a tapped row of ScanAdapter.
 */
interface ScanInterface {
    fun whichDevice(device: BluetoothDevice)
}
