package com.altalin.BluetoothAutoConnect.Interfaces

import android.bluetooth.BluetoothDevice

/**
 * Receives the device of a tapped row of PairedAdapter.
 */
interface PairedInterface {
    fun whichDevice(device: BluetoothDevice)
}
