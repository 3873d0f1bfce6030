/*
 * Shows Bluetooth devices with name and hardware address, marks the ones already bonded to the
 * default adapter, and passes a tapped row's device to ScanInterface. RecyclerView inflates rows
 * through onCreateViewHolder, and onBindViewHolder fills them from the list entry at each
 * position. The bond check runs on every bind, so a row's label matches the bonded set at the
 * moment that row is bound or rebound.
 */
package com.altalin.BluetoothAutoConnect.Adapters

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.altalin.BluetoothAutoConnect.Interfaces.ScanInterface
import com.altalin.BluetoothAutoConnect.R

class ScanAdapter(
    private val context: Context,
    private val devices_models: List<BluetoothDevice>,
    private val scanInterface: ScanInterface
) : RecyclerView.Adapter<ScanAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View =
            LayoutInflater.from(context).inflate(R.layout.layout_devices, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The default adapter is fetched on each bind, and its bondedDevices set is read again for
        // each row.
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        // A null name falls back to the null_value string resource.
        if (devices_models[position].name != null) {
            holder.name.text = devices_models[position].name
        } else {
            holder.name.text = context.resources.getString(R.string.null_value)
        }
        // contains relies on BluetoothDevice equality, which compares hardware addresses.
        // For an unbonded device the label is cleared, as a recycled row may still carry it.
        if (bluetoothAdapter.bondedDevices.contains(devices_models[position]))
            holder.pairedOrNot.text = context.resources.getString(R.string.paired)
        else
            holder.pairedOrNot.text = ""

        holder.macAddress.text = devices_models[position].address

        // The click hands the device at this bind's position to ScanInterface.whichDevice.
        holder.itemView.setOnClickListener {
            scanInterface.whichDevice(devices_models[position])
        }

    }

    override fun getItemCount(): Int {
        return devices_models.size
    }

    /**
     * Caches the row's three TextViews when the row is inflated, so binding does not repeat
     * findViewById.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var name: TextView = itemView.findViewById(R.id.deviceName)
        var macAddress: TextView = itemView.findViewById(R.id.deviceMac)
        var pairedOrNot: TextView = itemView.findViewById(R.id.pairDevice)

    }
}
