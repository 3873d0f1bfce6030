/*
 * Turns Bluetooth system broadcasts into calls on a HeadsetReceiverCallback. Each onReceive stores
 * the intent's device in device, then branches on the action. Only ACL connected and ACL
 * disconnected act, calling onHeadsetConnected and onHeadsetDisconnected. The disconnect branch
 * also shows a toast. The other actions that are matched do nothing.
 */
package com.altalin.BluetoothAutoConnect.Services

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.Toast

class BluetoothStateReceiver : BroadcastReceiver() {
     /**
      * Overwritten on every broadcast; null when the intent carries no EXTRA_DEVICE.
      */
     var device: BluetoothDevice? = null
    var headsetReceiverCallback: HeadsetReceiverCallback? = null

    /**
     * A null callback is accepted, but the next ACL connect or disconnect broadcast would then
     * throw.
     */
    fun setCallBack(callBack: HeadsetReceiverCallback?) {
        this.headsetReceiverCallback = callBack
    }

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action

        device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
        // Found, discovery-finished and disconnect-requested are matched but take no action.
        if (BluetoothDevice.ACTION_FOUND == action) {
        } else if (BluetoothDevice.ACTION_ACL_CONNECTED == action) {
            // setCallBack must have been given a non-null callback before any ACL broadcast
            // arrives.
            headsetReceiverCallback!!.onHeadsetConnected()

        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED == action) {
        } else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED == action) {
        } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED == action) {
            // The toast appears before the callback runs.
            Toast.makeText(context, "DisConnected", Toast.LENGTH_SHORT).show()
            headsetReceiverCallback!!.onHeadsetDisconnected()
        }
    }

    interface HeadsetReceiverCallback {

        fun onHeadsetDisconnected()
        fun onHeadsetConnected()

    }

}
