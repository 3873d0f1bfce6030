/*
 * Turns Bluetooth on where the device has an adapter, then shows PairedFragment in the frag_frame
 * container.
 */
package com.altalin.BluetoothAutoConnect.Activities

import android.bluetooth.BluetoothAdapter
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.altalin.BluetoothAutoConnect.Fragments.PairedFragment
import com.altalin.BluetoothAutoConnect.R

class LoadFragments : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_load_fragments)

        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        // A device without Bluetooth has no adapter, and the list shows the placeholder.
        if (bluetoothAdapter != null && !bluetoothAdapter.enable()) {
            // The enable() call in the condition has already asked for the adapter to turn on;
            // this repeats the request only when that call returned false.
            bluetoothAdapter.enable()
        }

        supportFragmentManager.beginTransaction().replace(R.id.frag_frame, PairedFragment())
            .commit()
    }
}
