package com.altalin.BluetoothAutoConnect.Interfaces

/**
 * Receives the position of a tapped row of SoundListAdapter.
 */
interface interface_saved_announces {
    fun open(position: Int)
}
