/*
 * Lists the phone's bonded Bluetooth devices in a RecyclerView and lets the user remove a bond
 * after confirming in a dialog. onViewCreated copies the bonded set into a mutable list and hands
 * it to PairedAdapter, with the fragment as its PairedInterface. whichDevice is the way back in:
 * it shows a Yes/No dialog, checks again that the device is bonded, and calls unpairDevice.
 * unpairDevice removes the bond, then takes the device out of the same list and refreshes the
 * adapter.
 */
package com.altalin.BluetoothAutoConnect.Fragments

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.altalin.BluetoothAutoConnect.Adapters.PairedAdapter
import com.altalin.BluetoothAutoConnect.Interfaces.PairedInterface
import com.altalin.BluetoothAutoConnect.R

import dev.shreyaspatil.MaterialDialog.MaterialDialog

import java.lang.reflect.Method
import java.util.ArrayList

class PairedFragment : Fragment(), PairedInterface {
    /**
     * Created only when at least one device is bonded, so it stays null while the empty-state view
     * is shown.
     */
    private var pairedAdapter: PairedAdapter? = null
    private var mBluetoothAdapter: BluetoothAdapter? = null
    /**
     * Mutable copy of the bonded set; it is the list given to PairedAdapter and the one
     * unpairDevice removes from.
     */
    private var bluetoothDevices: MutableList<BluetoothDevice>? = null
    /**
     * Made visible only when nothing is bonded; otherwise its visibility stays as the layout sets
     * it.
     */
    var lottieAnimationView: TextView? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_paired, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val pairedRecyclerView = view.findViewById<RecyclerView>(R.id.pairedRec)
        pairedRecyclerView.layoutManager = LinearLayoutManager(requireActivity())
        lottieAnimationView = view.findViewById(R.id.animationView)

        // Paired devices added in recycle viewer
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        // getDefaultAdapter returns null on hardware without Bluetooth, and the empty set then
        // leads to the empty-state branch.
        val pairedDevices = mBluetoothAdapter?.bondedDevices ?: emptySet()
        // bondedDevices is a Set, so it is copied into a list that the adapter can index and
        // unpairDevice can remove from.
        bluetoothDevices = ArrayList(pairedDevices)
        if (bluetoothDevices.isNullOrEmpty()) {
            // Zero bonded devices shows this view and sets no adapter, so the RecyclerView stays
            // empty.
            lottieAnimationView!!.visibility = View.VISIBLE

        } else {
            // Passing this lets the adapter report a chosen device back through whichDevice.
            pairedAdapter = PairedAdapter(requireActivity(), bluetoothDevices!!, this)
            pairedRecyclerView.adapter = pairedAdapter
            pairedAdapter!!.notifyDataSetChanged()
        }

    }

    override fun whichDevice(device: BluetoothDevice) {
        val dialog = MaterialDialog.Builder(requireActivity())
            .setTitle(getString(R.string.un_pair_device))
            .setCancelable(true)
            .setPositiveButton(getString(R.string.yes)) { dialogInterface, which ->

                dialogInterface.dismiss()

                // A SecurityException from reading bonds, possible without the Bluetooth connect
                // permission on newer Android, ends the action with nothing changed.
                try {
                    val pairedDevices: Set<BluetoothDevice> =
                        mBluetoothAdapter!!.getBondedDevices()
                    // Reads the bonds again, so a device unbonded after the list was built is
                    // skipped; BluetoothDevice equality compares addresses.
                    if (pairedDevices.contains(device)) {
                        unpairDevice(device)
                    }
                } catch (i: SecurityException) {

                }
            }
            .setNegativeButton(getString(R.string.no)) { dialogInterface, which ->

                dialogInterface.dismiss()

            }
            .build()

// Show Dialog
        dialog.show()

    }

    private fun unpairDevice(device: BluetoothDevice) {
        try {
            // removeBond is hidden from the public API, so it is called via reflection
            val m: Method = device.javaClass.getMethod("removeBond")
            // invoke returns Any?, so both false and null stop here with no toast and no list
            // change.
            if (m.invoke(device) != true) return
            Toast.makeText(requireActivity(), device.name + "unPaired successfully", Toast.LENGTH_SHORT).show()
            // The row is removed only after removeBond returns true, so a failed removeBond,
            // one that returns false or throws, leaves the list unchanged.
            if (bluetoothDevices!!.contains(device)) {
                bluetoothDevices!!.remove(device)
                // Without this the removed device would still show as a row.
                pairedAdapter!!.notifyDataSetChanged()

            }
        } catch (e: Exception) {
            // An exception thrown inside removeBond comes wrapped, with no message of its own.
            Log.d("", e.toString())
        }
    }
}
