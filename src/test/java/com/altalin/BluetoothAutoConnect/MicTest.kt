/*
 * Checks the live microphone relay under Robolectric. MicPage starts and stops AudioLive,
 * SettingsActivity stores its switches and rate in MicPage's static fields and in shared
 * preferences, and headset broadcasts reach MicPage. Before each test the shadow AudioRecord is
 * given a source that fills every read with a fixed byte pattern and notes which AudioRecord was
 * read. An AudioTrack listener counts down heard when a write begins with that pattern, so a test
 * can wait for samples to pass from microphone to speaker. The relay runs on its own thread, so
 * waits use a latch with a timeout.
 */
package com.altalin.BluetoothAutoConnect

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.media.AudioRecord
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.altalin.BluetoothAutoConnect.Activities.MicPage
import com.altalin.BluetoothAutoConnect.Activities.SettingsActivity
import com.altalin.BluetoothAutoConnect.utils.AudioLive
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MicTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** Each AudioRecord read from, and a latch for the sample heard. */
    private val records = CopyOnWriteArrayList<AudioRecord>()
    private val sources get() = records.map { it.audioSource to it.sampleRate }
    /**
     * A var, so a test can swap in a fresh latch that only counts samples written after the swap.
     */
    private var heard = CountDownLatch(1)

    @Before
    fun microphoneAndSpeaker() {
        ShadowAudioRecord.setSourceProvider { record ->
            records.addIfAbsent(record)
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                    // Every byte at an even index gets 0x34 and every odd one 0x12; AudioLive
                    // reads from offset 0, so each buffer starts 0x34, 0x12.
                    for (i in offset until offset + size) data[i] = if (i % 2 == 0) 0x34 else 0x12
                    Thread.sleep(2)
                    return size
                }
            }
        }
        // Counts down only for a write that begins with the microphone pattern, so other data
        // written to a track is not taken as heard.
        ShadowAudioTrack.addAudioDataListener { _, data, _ ->
            if (data.size >= 2 && data[0] == 0x34.toByte() && data[1] == 0x12.toByte()) heard.countDown()
        }
    }

    /** A relay left running by a failed test would feed the next one. */
    @After
    fun stopTheRelay() {
        AudioLive.isrecord = false
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun text(page: MicPage) = page.findViewById<TextView>(R.id.textOnOff).text.toString()

    @Test
    fun micButtonRelaysTheMicrophoneToTheSpeakerUntilTurnedOff() {
        val page = Robolectric.buildActivity(MicPage::class.java).setup().get()
        page.findViewById<View>(R.id.micButton).performClick()
        assertEquals("Microphone Speaker is Turned On", text(page))
        assertTrue("samples reach the speaker", heard.await(5, TimeUnit.SECONDS))
        // Exactly one AudioRecord was read, opened with source 1 at MicPage.sampleRate, while no
        // eco mode is saved.
        assertEquals(listOf(1 to MicPage.sampleRate), sources)
        assertEquals(2, MicPage.quality)

        page.findViewById<View>(R.id.micButton).performClick()
        assertEquals("Microphone Speaker is Turned Off", text(page))
        // Both checks run straight after the click, so turning off must clear the flag and wait
        // for the relay thread to end before returning.
        assertFalse(AudioLive.isrecord)
        assertFalse(page.audioLive!!.isAlive)
    }

    @Test
    fun onResumeRestartsWithTheSavedEcoModeAndBackStops() {
        val controller = Robolectric.buildActivity(MicPage::class.java).setup()
        val page = controller.get()
        page.findViewById<View>(R.id.micButton).performClick()
        val first = page.audioLive!!
        assertTrue(heard.await(5, TimeUnit.SECONDS))
        // commit() writes synchronously, so the saved eco mode is in place before onResume reads
        // it.
        page.getSharedPreferences("saveEcoState", Context.MODE_PRIVATE).edit()
            .putBoolean("saveEcoState", true).commit()
        // Pausing stops the first relay, and resuming starts a new AudioLive with the saved
        // setting.
        controller.pause().resume()
        // The latch is replaced after the resume, but the new relay keeps writing, so a sample it
        // wrote before the swap is not needed.
        heard = CountDownLatch(1)
        assertFalse(first.isAlive)
        assertTrue(page.audioLive!!.isAlive)
        assertTrue(heard.await(5, TimeUnit.SECONDS))
        // The first relay used source 1, and the one started after eco mode was saved used 7.
        assertEquals(listOf(1, 7), sources.map { it.first })

        page.onBackPressed()
        assertFalse(page.audioLive!!.isAlive)
        assertTrue(page.isFinishing)
    }

    @Test
    fun settingsSaveTheSwitchesAndTheRateAndRestoreThem() {
        MicPage.ech = false
        MicPage.qua = false
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.findViewById<View>(R.id.swEchoNoise).performClick()
        settings.findViewById<View>(R.id.swHighQuality).performClick()
        assertTrue(MicPage.ech && MicPage.qua)
        // it stays there to turn high quality off again
        assertEquals(View.VISIBLE, settings.findViewById<View>(R.id.swHighQuality).visibility)
        val bar = settings.findViewById<SeekBar>(R.id.seekbarRate)
        // Each bar position picks a fixed rate, for example position 2 gives 11025 Hz. That rate
        // lands in MicPage.sampleRate, and the position itself is saved under saveSeekbarState.
        for ((position, rate) in listOf(0 to 44100, 1 to 8000, 2 to 11025, 3 to 16000, 4 to 22050)) {
            bar.progress = position
            assertEquals(rate, MicPage.sampleRate)
            assertEquals(position, settings.getSharedPreferences("saveSeekbarState", 0).getInt("saveSeekbarState", -1))
        }

        // A second settings screen restores both switches and the last bar position, 4, from the
        // preferences written above.
        val again = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertTrue(again.findViewById<SwitchCompat>(R.id.SwitchNC).isChecked)
        assertTrue(again.findViewById<SwitchCompat>(R.id.SwitchHQ).isChecked)
        assertEquals(4, again.findViewById<SeekBar>(R.id.seekbarRate).progress)

        again.findViewById<View>(R.id.swEchoNoise).performClick()
        assertFalse(MicPage.ech)
        // The default of true means a missing key would fail, so this proves false was really
        // written.
        assertFalse(again.getSharedPreferences("saveEcoState", 0).getBoolean("saveEcoState", true))
    }

    @Test
    fun headsetBroadcastsReachMicPageAndConnectOpensBluetoothSettings() {
        val page = Robolectric.buildActivity(MicPage::class.java).setup().get()
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_ACL_CONNECTED))
        idle()
        assertTrue(page.bluestate)
        assertEquals("Device Connected", ShadowToast.getTextOfLatestToast())
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED))
        idle()
        assertFalse(page.bluestate)
        assertEquals("DisConnected Device", ShadowToast.getTextOfLatestToast())

        page.findViewById<View>(R.id.connectdevicess).performClick()
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }
}
