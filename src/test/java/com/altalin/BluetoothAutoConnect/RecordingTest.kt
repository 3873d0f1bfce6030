/*
 * Checks hold-to-record on the Recording screen and the list of saved recordings in
 * SaveAnnouncement under Robolectric. A press on the mic view starts a recording, and its release
 * or a cancel ends it, with the file going into the app's Recording folder under Music under a
 * time-based name. SaveAnnouncement lists that folder and opens a row through a content URI of the
 * app's provider. Time is driven by the shadow system clock and the main looper instead of by real
 * waiting.
 */
package com.altalin.BluetoothAutoConnect

import android.content.Intent
import android.media.MediaScannerConnection
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.altalin.BluetoothAutoConnect.Activities.Recording
import com.altalin.BluetoothAutoConnect.Activities.SaveAnnouncement
import com.altalin.BluetoothAutoConnect.stubs.WavFile
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RecordingTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Music/<app name>/Recording, the folder the recordings are expected in.
     */
    private val folder get() = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
        app.getString(R.string.app_name) + "/Recording")

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Holds the mic for [ms] of the device's clock. The timer reposts itself with no delay, so it
     * runs once just before the release instead of idling the main looper.
     */
    private fun hold(recording: Recording, ms: Long) {
        val press = recording.findViewById<View>(R.id.press)
        // Event times come from the shadow clock, which only moves when it is advanced.
        val now = SystemClock.uptimeMillis()
        press.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms))
        shadowOf(Looper.getMainLooper()).runOneTask()
        // The release is stamped ms after the press, matching the clock advanced above.
        press.dispatchTouchEvent(MotionEvent.obtain(now, now + ms, MotionEvent.ACTION_UP, 0f, 0f, 0))
        idle()
    }

    private fun recording(): Recording {
        val recording = Robolectric.buildActivity(Recording::class.java).setup().get()
        // the device has been up for a while: presses closer than 2 s to the boot are ignored
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        return recording
    }

    @Test
    fun aHeldMicRecordsIntoTheFolderWhichTheSavedListShowsAndOpens() {
        // The folder's grandparent is Music itself, so song.wav sits outside Recording, and the
        // saved list below still holds only one row.
        val music = File(folder.parentFile!!.parentFile, "song.wav")
        WavFile.write(music, 1000, "Song", "Artist")
        MediaScannerConnection.scanFile(app, arrayOf(music.path), null, null)

        val recording = recording()
        hold(recording, 1500)
        // A 1500 ms hold shows 00:01 on the timer.
        assertEquals("00:01", recording.findViewById<TextView>(R.id.timer).text)
        val file = File(recording.path1)
        assertEquals(folder.canonicalPath, file.parentFile!!.canonicalPath)
        // The name is RecordingAudio plus five two-digit time fields joined by underscores, ending
        // in .mp3.
        assertTrue(file.name.matches(Regex("RecordingAudio\\d\\d_\\d\\d_\\d\\d_\\d\\d_\\d\\d\\.mp3")))
        // The saved file lasts as long as the hold, within 100 ms.
        assertTrue(WavFile.read(file.path).durationMs in 1500..1600)
        assertEquals("Press Mic To Start Recording", recording.findViewById<TextView>(R.id.recording).text)

        recording.findViewById<View>(R.id.audioPlay).performClick()
        assertTrue(recording.mediaPlayer!!.isPlaying)

        val saved = Robolectric.buildActivity(SaveAnnouncement::class.java).setup().get()
        val list = saved.findViewById<RecyclerView>(R.id.rvSongList)
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        assertEquals(1, list.adapter!!.itemCount)
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals(file.name, row.findViewById<TextView>(R.id.tvSongName).text)
        // The list formats 1500 ms as 0:1, with no padding.
        assertEquals("0:1", row.findViewById<TextView>(R.id.tvSongDuration).text)

        row.performClick()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("content", intent.data!!.scheme)
        assertEquals(app.packageName + ".provider", intent.data!!.authority)
        assertEquals("audio/*", intent.type)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun aHoldThatTheSystemCancelsEndsTheRecordingAsARelease() {
        val recording = recording()
        val press = recording.findViewById<View>(R.id.press)
        val now = SystemClock.uptimeMillis()
        press.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500))
        // A cancel ends the recording the same way a release would, and the file is kept.
        press.dispatchTouchEvent(MotionEvent.obtain(now, now + 1500, MotionEvent.ACTION_CANCEL, 0f, 0f, 0))
        assertEquals("Press Mic To Start Recording", recording.findViewById<TextView>(R.id.recording).text)
        assertTrue(WavFile.read(recording.path1).durationMs in 1500..1600)
    }

    @Test
    fun beforeAnyRecordingThereIsNothingToPlayOrList() {
        val recording = recording()
        recording.findViewById<View>(R.id.audioPlay).performClick()
        // With no recording yet, audioPlay only shows a toast.
        assertEquals("Please Record the Audio", ShadowToast.getTextOfLatestToast())

        val saved = Robolectric.buildActivity(SaveAnnouncement::class.java).setup().get()
        assertEquals(View.VISIBLE, saved.findViewById<View>(R.id.animationView).visibility)
        assertNull(saved.findViewById<RecyclerView>(R.id.rvSongList).adapter)
    }

    @Test
    fun aPressWithinTwoSecondsOfTheLastIsIgnored() {
        val recording = recording()
        // The second press comes 500 ms after the first, at the moment the first is released, so
        // it falls within two seconds and is ignored.
        hold(recording, 500)
        val recorder = recording.mediaRecorder
        val first = recording.path1
        hold(recording, 500)
        // The same recorder and the same path, along with a single MediaStore row, show that the
        // second press started nothing.
        assertSame(recorder, recording.mediaRecorder)
        assertEquals(first, recording.path1)
        val rows = app.contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)!!
        assertEquals(1, rows.count)
    }
}
