/*
 * Checks the paired-device list that LoadFragments shows, and the rows of ScanAdapter, under
 * Robolectric. Before each test BLUETOOTH_CONNECT is granted and two remote devices are made on
 * the shadow adapter, one named and one without a name. Each test then chooses which of them the
 * adapter reports as bonded. A tap on a paired row opens a MaterialDialog whose positive button
 * unpairs the device and whose negative button keeps it, and the list's item count shows which
 * happened.
 */
package com.altalin.BluetoothAutoConnect

import android.Manifest
import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.altalin.BluetoothAutoConnect.Activities.LoadFragments
import com.altalin.BluetoothAutoConnect.Adapters.ScanAdapter
import com.altalin.BluetoothAutoConnect.Interfaces.ScanInterface
import dev.shreyaspatil.MaterialDialog.R as DialogR
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PairedTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val adapter get() = BluetoothAdapter.getDefaultAdapter()
    private lateinit var headset: BluetoothDevice
    private lateinit var nameless: BluetoothDevice

    @Before
    fun devices() {
        // granted at the permission gate
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        // getRemoteDevice makes a device for the given address, and only this one is given a name.
        headset = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(headset).setName("Headset")
        nameless = adapter.getRemoteDevice("66:77:88:99:AA:BB")
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun texts(row: View) =
        listOf(R.id.deviceName, R.id.deviceMac, R.id.pairDevice).map { row.findViewById<TextView>(it).text.toString() }

    private fun pairedList(): Pair<LoadFragments, RecyclerView> {
        val screen = Robolectric.buildActivity(LoadFragments::class.java).setup().get()
        idle()
        val list = screen.findViewById<RecyclerView>(R.id.pairedRec)
        // Layout makes the RecyclerView create its rows so that their view holders can be found.
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        return screen to list
    }

    /** Taps the first row and returns the dialog that asks. */
    private fun ask(list: RecyclerView): Dialog {
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        idle()
        return ShadowDialog.getLatestDialog()
    }

    @Test
    fun theBondedDevicesAreListedOnceBluetoothIsOn() {
        // linkedSetOf keeps an order, but the rows are compared as a set, so the screen's order is
        // not checked.
        shadowOf(adapter).setBondedDevices(linkedSetOf(headset, nameless))
        val (_, list) = pairedList()
        assertTrue(adapter.isEnabled)
        assertEquals(2, list.adapter!!.itemCount)
        val rows = (0..1).map { texts(list.findViewHolderForAdapterPosition(it)!!.itemView) }.toSet()
        // A device with no name shows the null_value string, and every bonded row says paired.
        assertEquals(setOf(listOf("Headset", "00:11:22:33:44:55", "paired"),
            listOf(app.getString(R.string.null_value), "66:77:88:99:AA:BB", "paired")), rows)
    }

    @Test
    fun withNoBondedDeviceThePlaceholderShows() {
        val (screen, list) = pairedList()
        // With no bonded device, the placeholder animation shows and the list never gets an
        // adapter.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.animationView).visibility)
        assertNull(list.adapter)
    }

    @Test
    fun aTapAsksAndYesUnpairsWhileNoKeepsTheDevice() {
        shadowOf(adapter).setBondedDevices(linkedSetOf(headset))
        shadowOf(headset).setCreatedBond(true)
        val (_, list) = pairedList()
        val asked = ask(list)
        // The dialog's ids come from the MaterialDialog library's R, imported as DialogR.
        assertEquals(app.getString(R.string.un_pair_device),
            asked.findViewById<TextView>(DialogR.id.textView_title).text.toString())
        // The negative button closes the dialog and keeps the row.
        asked.findViewById<View>(DialogR.id.button_negative).performClick()
        idle()
        assertEquals(1, list.adapter!!.itemCount)

        ask(list).findViewById<View>(DialogR.id.button_positive).performClick()
        idle()
        assertEquals(0, list.adapter!!.itemCount)
        // The toast joins the device name and the message with no space: Headset followed by
        // unPaired successfully.
        assertEquals("HeadsetunPaired successfully", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun anUnpairThatThrowsKeepsTheRow() {
        shadowOf(adapter).setBondedDevices(linkedSetOf(headset))
        val (_, list) = pairedList()
        // the Nearby devices permission withdrawn: removeBond throws, wrapped by the reflective call
        shadowOf(headset).setShouldThrowSecurityExceptions(true)
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        ask(list).findViewById<View>(DialogR.id.button_positive).performClick()
        idle()
        // The failed unpair leaves the row in the list.
        assertEquals(1, list.adapter!!.itemCount)
    }

    @Test
    fun scanAdapterMarksOnlyBondedDevicesAndPassesTapsOn() {
        // Only headset is bonded, while nameless is listed in the scan without being bonded.
        shadowOf(adapter).setBondedDevices(setOf(headset))
        var tapped: BluetoothDevice? = null
        val scan = ScanAdapter(app, listOf(nameless, headset), object : ScanInterface {
            override fun whichDevice(device: BluetoothDevice) {
                tapped = device
            }
        })
        // The adapter is driven directly, with a FrameLayout as the parent and view type 0.
        val row = scan.createViewHolder(FrameLayout(app), 0)
        scan.bindViewHolder(row, 1)
        assertEquals(listOf("Headset", "00:11:22:33:44:55", "paired"), texts(row.itemView))
        row.itemView.performClick()
        // The callback receives the very device object of the tapped row.
        assertSame(headset, tapped)
        // the same row recycled for the device that is not bonded
        scan.bindViewHolder(row, 0)
        // A device that is not bonded gets an empty status instead of paired.
        assertEquals(listOf(app.getString(R.string.null_value), "66:77:88:99:AA:BB", ""), texts(row.itemView))
    }
}
