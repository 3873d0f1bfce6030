/*
 * Shows Bluetooth devices as rows holding the name, hardware address and a fixed paired label, and
 * hands the tapped row's device back to the caller. RecyclerView calls onCreateViewHolder to
 * inflate a row and cache its TextViews in ViewHolder, then calls onBindViewHolder to fill them
 * from the list entry at that position. The list is only read, so the row count always matches the
 * size of the list the caller passed in.
 */
package com.altalin.BluetoothAutoConnect.Adapters

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.altalin.BluetoothAutoConnect.Interfaces.PairedInterface
import com.altalin.BluetoothAutoConnect.R

class PairedAdapter(
    private val context: Context,
    private val devices_models: List<BluetoothDevice>,
    private val paired_interface: PairedInterface
) : RecyclerView.Adapter<PairedAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View =
            LayoutInflater.from(context).inflate(R.layout.layout_devices_paried, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // BluetoothDevice.name is nullable, so a null name shows the null_value string instead of
        // leaving the row blank.
        if (devices_models[position].name != null) {
            holder.name.text = devices_models[position].name
        } else {
            holder.name.text = context.resources.getString(R.string.null_value)
        }

        holder.macAddress.text = devices_models[position].address
        // Every row gets the paired label, with no bond check against the adapter.
        holder.paired.text = context.resources.getString(R.string.paired)

        // The listener reads the device at this bind's position and passes it to
        // PairedInterface.whichDevice.
        holder.itemView.setOnClickListener {
            paired_interface.whichDevice(devices_models[position])
        }

    }

    override fun getItemCount(): Int {
        return devices_models.size
    }

    /**
     * Looks up the three TextViews once per inflated row, so later binds reuse them without
     * searching the layout again.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var name: TextView = itemView.findViewById(R.id.deviceName)
        var paired: TextView = itemView.findViewById(R.id.pairDevice)
        var macAddress: TextView = itemView.findViewById(R.id.deviceMac)
    }
}
