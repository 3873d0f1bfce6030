/*
 * Checks the music library, the player screen and the playback service under Robolectric. Tracks
 * are written as WAV files into the public Music folder and handed to the media scanner so they
 * appear in MediaStore, and rows can also be inserted straight into MediaStore. Player tests first
 * build MainMenu, whose binding publishes the service in MainMenu.mediaPlaybackService. They then
 * start MusicPlayer with SONG_URI and SONG_INDEX extras and read back the service's MediaPlayer,
 * the screen's texts and icon resource ids, the saved play index and the service's update threads.
 */
package com.altalin.BluetoothAutoConnect

import android.app.Notification
import android.app.NotificationManager
import android.content.ContentValues
import android.content.Intent
import android.media.MediaScannerConnection
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.altalin.BluetoothAutoConnect.Activities.ListOfAllMusics
import com.altalin.BluetoothAutoConnect.Activities.MainMenu
import com.altalin.BluetoothAutoConnect.Activities.MusicPlayer
import com.altalin.BluetoothAutoConnect.Services.MediaPlaybackService
import com.altalin.BluetoothAutoConnect.stubs.WavFile
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MusicTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Writes a track into Music/ and scans it, as the device's media scanner would find it. */
    private fun track(name: String, ms: Int, title: String, artist: String): String {
        val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), name)
        WavFile.write(file, ms, title, artist)
        // Scanning adds the file to MediaStore, which is where the library finds it.
        MediaScannerConnection.scanFile(app, arrayOf(file.path), null, null)
        return file.path
    }

    private fun row(values: Map<String, Any>) = app.contentResolver.insert(
        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
        ContentValues().apply { values.forEach { (k, v) -> put(k, v.toString()) } }
    )

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun libraryListsTheMusicWithDurationsAndATapStartsThePlayer() {
        track("a.wav", 65000, "Song A", "Artist A")
        val b = track("b.wav", 3000, "Song B", "Artist B")
        // Neither inserted row reaches the list, which holds only the two scanned tracks: c has no
        // duration and d is not marked as music.
        row(mapOf("_data" to "/c.wav", "_display_name" to "c.wav", "title" to "C", "artist" to "C", "is_music" to 1))
        row(mapOf("_data" to "/d.ogg", "_display_name" to "d.ogg", "title" to "D", "artist" to "D",
            "duration" to 1000, "is_music" to 0))

        val library = Robolectric.buildActivity(ListOfAllMusics::class.java).setup().get()
        val list = library.findViewById<RecyclerView>(R.id.rvSongList)
        // Measuring and laying out makes the RecyclerView create its rows; before that,
        // findViewHolderForAdapterPosition returns null.
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        assertEquals(2, list.adapter!!.itemCount)
        val first = list.findViewHolderForAdapterPosition(0)!!.itemView
        // Durations are minutes and seconds with no padding: 65000 ms is 65 s, shown as 1:5, and
        // 3000 ms below is shown as 0:3.
        assertEquals(listOf("a.wav", "Artist A", "1:5"),
            listOf(first.text(R.id.tvSongName), first.text(R.id.tvSongArtist), first.text(R.id.tvSongDuration)))
        assertEquals("0:3", list.findViewHolderForAdapterPosition(1)!!.itemView.text(R.id.tvSongDuration))

        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(MusicPlayer::class.java.name, intent.component!!.className)
        assertEquals(b, intent.getStringExtra("SONG_URI"))
        assertEquals(1, intent.getIntExtra("SONG_INDEX", -1))
    }

    /** Two tracks, MainMenu binding the service, and the player started on the first track. */
    private fun player(): MusicPlayer {
        val a = track("a.wav", 3000, "Song A", "Artist A")
        track("b.wav", 2000, "Song B", "Artist B")
        return open(a)
    }

    /** MainMenu binding the service, and the player started on [song], the list's first entry. */
    private fun open(song: String): MusicPlayer {
        // Building MainMenu binds MediaPlaybackService, and idling runs the connection callback
        // that sets MainMenu.mediaPlaybackService.
        Robolectric.buildActivity(MainMenu::class.java).setup()
        idle()
        val intent = Intent(app, MusicPlayer::class.java).putExtra("SONG_URI", song).putExtra("SONG_INDEX", 0)
        val player = Robolectric.buildActivity(MusicPlayer::class.java, intent).setup().get()
        idle()
        return player
    }

    private val service get() = MainMenu.mediaPlaybackService!!

    private fun icon(player: MusicPlayer, id: Int) =
        shadowOf(player.findViewById<ImageView>(id).drawable).createdFromResId

    /** The threads that broadcast a player's elapsed time. */
    private fun updateThreads() = Thread.getAllStackTraces().keys.filter { thread ->
        thread.stackTrace.any { it.className.startsWith(MediaPlaybackService::class.java.name) }
    }.toSet()

    private fun lastIndex() = app.getSharedPreferences("playIndex", 0).getInt("lastIndex", -1)

    @Test
    fun playerShowsTheFilePlaysPausesSeeksAndFollowsTheElapsedTime() {
        val player = player()
        val screen = player.window.decorView
        // The player formats the 3000 ms duration as " 0:03", with a leading space and two-digit
        // seconds, unlike the library's 0:3.
        assertEquals(listOf("Song A", "Artist A", " 0:03"), listOf(screen.text(R.id.textViewTitle),
            screen.text(R.id.textViewArtist), screen.text(R.id.textViewDuration)))
        assertEquals(R.drawable.ic_baseline_music_note_24, icon(player, R.id.albumArt))
        assertTrue(service.isPlaying)
        assertEquals(0, lastIndex())

        player.findViewById<View>(R.id.imageButtonPlayPause).performClick()
        assertFalse(service.isPlaying)
        assertEquals(R.drawable.ic_play_circle_outline_black_48dp, icon(player, R.id.imageButtonPlayPause))
        player.findViewById<View>(R.id.imageButtonPlayPause).performClick()
        assertTrue(service.isPlaying)
        assertEquals(R.drawable.ic_pause_circle_outline_black_48dp, icon(player, R.id.imageButtonPlayPause))

        val bar = player.findViewById<SeekBar>(R.id.seekBar)
        assertEquals(3000, bar.max)
        // Setting progress alone does not seek. The seek happens in onStopTrackingTouch, which is
        // called here by hand because no touch is dispatched.
        bar.progress = 1500
        shadowOf(bar).onSeekBarChangeListener.onStopTrackingTouch(bar)
        idle()
        assertEquals(1500, service.mMediaPlayer!!.currentPosition)
        // Zeroing the bar lets the loop see the service's update thread write the position back.
        // It polls real time for up to 3 s, idling the looper so that posted updates run.
        bar.progress = 0
        val until = System.currentTimeMillis() + 3000
        while (bar.progress != 1500 && System.currentTimeMillis() < until) {
            Thread.sleep(50); idle()
        }
        assertEquals(1500, bar.progress)
        // 1500 ms shows as " 0:01", because partial seconds are dropped.
        assertEquals(" 0:01", screen.text(R.id.textViewElapsedTime))
    }

    @Test
    fun nextAndPreviousMoveThroughTheListAndStopAtItsEnds() {
        // Threads already running are noted first, so only the new player's update thread is
        // counted.
        val others = updateThreads()
        val player = player()
        var updates = updateThreads() - others
        val until = System.currentTimeMillis() + 3000
        while (updates.isEmpty() && System.currentTimeMillis() < until) {
            Thread.sleep(20); updates = updateThreads() - others
        }
        player.findViewById<View>(R.id.imageButtonNext).performClick()
        // the first track's updates end with its player
        updates.single().join(3000)
        assertFalse(updates.single().isAlive)
        assertEquals("Song B", player.window.decorView.text(R.id.textViewTitle))
        // The service's player now holds the 2000 ms second track.
        assertEquals(2000, service.mMediaPlayer!!.duration)
        assertEquals(1, lastIndex())
        player.findViewById<View>(R.id.imageButtonNext).performClick()
        // On the last entry, Next shows a toast and leaves the index at 1.
        assertEquals("No more song", ShadowToast.getTextOfLatestToast())
        assertEquals(1, player.index)

        player.findViewById<View>(R.id.imageButtonPre).performClick()
        assertEquals("Song A", player.window.decorView.text(R.id.textViewTitle))
        player.findViewById<View>(R.id.imageButtonPre).performClick()
        assertEquals(0, player.index)
        assertEquals(0, lastIndex())
    }

    @Test
    fun completionAdvancesToTheNextTrackAndEndsAfterTheLast() {
        val player = player()
        // Advancing the looper clock 3100 ms passes the end of the 3000 ms first track, so its
        // completion starts the second; another 2100 ms then passes the end of the 2000 ms second
        // track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100))
        assertEquals("Song B", player.window.decorView.text(R.id.textViewTitle))
        assertTrue(service.isPlaying)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100))
        // After the last completion, the title shows "-", a toast says there is no more song, and
        // the play/pause button is disabled.
        assertEquals("-", player.window.decorView.text(R.id.textViewTitle))
        assertEquals("No more song", ShadowToast.getTextOfLatestToast())
        assertFalse(player.findViewById<View>(R.id.imageButtonPlayPause).isEnabled)
    }

    @Test
    fun aFileThatCannotBeReadShowsNoDurationAndDoesNotPlay() {
        val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "c.wav")
        file.parentFile!!.mkdirs()
        // A file of plain text under a .wav name, passed by its path without a scan.
        file.writeText("not audio")
        val player = open(file.path)
        assertEquals(" 0:00", player.window.decorView.text(R.id.textViewDuration))
        assertEquals(R.drawable.ic_baseline_music_note_24, icon(player, R.id.albumArt))
        assertFalse(service.isPlaying)
    }

    @Test
    fun theStartedServiceRunsInTheForegroundWithItsNotification() {
        val service = Robolectric.buildService(
            MediaPlaybackService::class.java, Intent().putExtra("inputExtra", "Music playing")
        ).create().startCommand(0, 1).get()
        // The notification last passed to startForeground, as recorded by the shadow service.
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Earphone Mode Off", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Music playing", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("BluetoothMicChannels", notification.channelId)
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel("BluetoothMicChannels"))
        assertEquals(MainActivity::class.java.name,
            shadowOf(notification.contentIntent).savedIntent.component!!.className)
    }
}
