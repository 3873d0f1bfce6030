/*
 * Plays a track from the device's music list through the playback service held on MainMenu, and
 * shows its title, artist, duration, elapsed time and embedded art. onCreate loads the list from
 * MediaStore, wires the play/pause, next, previous and seek controls, then starts the track given
 * by the SONG_URI and SONG_INDEX extras. Every track change follows the same steps: set
 * MainMenu.currentPlayTrack, call init on the service, refresh the views through initInfos, and
 * store the index in preferences. Two local broadcast receivers, active only between onResume and
 * onPause, feed elapsed time to the seek bar and move to the next song when playback completes.
 */
package com.altalin.BluetoothAutoConnect.Activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.altalin.BluetoothAutoConnect.Models.SoundListModel
import com.altalin.BluetoothAutoConnect.R
import com.altalin.BluetoothAutoConnect.Services.MediaPlaybackService

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.util.ArrayList
import java.util.concurrent.TimeUnit

class MusicPlayer : AppCompatActivity() {
    /**
     * Position of the current track in songListModelList. Next, previous and completion handling
     * all treat it as an index into that list, so the SONG_INDEX extra must use the same order as
     * getMusicList.
     */
    var index = 0
    /**
     * Replaced in onCreate by getMusicList. That query passes no sort order, so the list keeps the
     * order MediaStore returns.
     */
    var songListModelList: List<SoundListModel> = ArrayList()
    var elapsedTimeSeekBar: AppCompatSeekBar? = null
    var elapsedTimeTextView: TextView? = null
    var durationTextView: TextView? = null
    var albumArt: ImageView? = null
    var titleTextView: TextView? = null
    var artistTextView: TextView? = null
    var buttonPlayPause: ImageView? = null
    var buttonNext: ImageView? = null
    var buttonPre: ImageView? = null
    var fab:RelativeLayout? = null
    /**
     * Holds a file path rather than a Uri string, because onCreate wraps it in a File before
     * building the Uri.
     */
    var stringExtra: String? = null

    /**
     * Private preferences file named "playIndex". Its editor is created once in onCreate and
     * reused by saveLastIndexPlay.
     */
    var settingPrefrences: SharedPreferences? = null
    var editor: SharedPreferences.Editor? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_music_player)
        // Created here but registered only in onResume. The service reports elapsed time in
        // milliseconds under MPS_MESSAGE, and a missing extra reads as 0.
        receiverElapsedTime = object : BroadcastReceiver() {
            override fun onReceive(
                context: Context,
                intent: Intent
            ) {
                elapsedTime = intent.getIntExtra(MediaPlaybackService.MPS_MESSAGE, 0)
                updateElapsedTime(elapsedTime)
            }
        }
        // Advances to the next song when the current one finishes
        receiverCompleted = object : BroadcastReceiver() {
            override fun onReceive(
                context: Context,
                intent: Intent
            ) {
                // Playback stops at the end of the list and does not wrap. With 3 songs,
                // completion at index 2 clears the views and shows a toast instead of advancing.
                if (index != songListModelList.size - 1) {
                    index++
                    val m = songListModelList[index]
                    val i = Uri.fromFile(File(m.data))
                    MainMenu.currentPlayTrack = i
                    // Expects the service to exist; the !! throws if MainMenu holds none.
                    MainMenu.mediaPlaybackService!!.init(i)
                    initInfos(i)
                    saveLastIndexPlay(index)
                }
                else
                {
                    clearInfos()
                    Toast.makeText(applicationContext, "No more song", Toast.LENGTH_SHORT).show()
                }
            }
        }
        settingPrefrences = applicationContext.getSharedPreferences("playIndex", MODE_PRIVATE)
        editor = settingPrefrences!!.edit()

        songListModelList=getMusicList()
        buttonPlayPause = findViewById(R.id.imageButtonPlayPause)
        buttonNext = findViewById(R.id.imageButtonNext)
        buttonPre = findViewById(R.id.imageButtonPre)
        albumArt = findViewById(R.id.albumArt)
        titleTextView = findViewById(R.id.textViewTitle)
        artistTextView = findViewById(R.id.textViewArtist)
        elapsedTimeTextView = findViewById(R.id.textViewElapsedTime)
        durationTextView = findViewById(R.id.textViewDuration)
        elapsedTimeSeekBar = findViewById(R.id.seekBar)

        // Checks isPlaying before toggling, so the icon shows the next available action: the play
        // icon after pausing, the pause icon after resuming.
        buttonPlayPause!!.setOnClickListener {
            val r: Int
            if (MainMenu.mediaPlaybackService!!.isPlaying) {
                r = R.drawable.ic_play_circle_outline_black_48dp
                MainMenu.mediaPlaybackService!!.pause()
            } else {
                r = R.drawable.ic_pause_circle_outline_black_48dp
                MainMenu.mediaPlaybackService!!.play()
            }
            buttonPlayPause!!.setImageResource(r)
        }
        buttonPlayPause!!.isEnabled = true

        buttonNext!!.setOnClickListener {
            // Matches the completion receiver, except that on the last song it only shows a toast
            // and keeps the current track's details on screen.
            if (index != songListModelList.size - 1) {
                index++
                val m = songListModelList[index]
                val i = Uri.fromFile(File(m.data))
                MainMenu.currentPlayTrack = i
                MainMenu.mediaPlaybackService!!.init(i)
                initInfos(i)
                saveLastIndexPlay(index)
            }
            else
            {
                Toast.makeText(applicationContext, "No more song", Toast.LENGTH_SHORT).show()
            }
        }
        buttonPre!!.setOnClickListener {
            // At index 0 this does nothing, not even a toast.
            if (index != 0) {
                index--
                val m = songListModelList[index]
                val i = Uri.fromFile(File(m.data))
                MainMenu.currentPlayTrack = i
                MainMenu.mediaPlaybackService!!.init(i)
                initInfos(i)
                saveLastIndexPlay(index)
            }
        }
        // Stays disabled until initInfos sets a maximum from the track duration.
        elapsedTimeSeekBar!!.isEnabled = false
        elapsedTimeSeekBar!!.progress = 0
        elapsedTimeSeekBar!!.setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(
                seekBar: SeekBar,
                progress: Int,
                fromUser: Boolean
            ) {
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            // Seeks only when the user releases the thumb. onProgressChanged is empty, so the
            // progress updates that updateElapsedTime pushes never cause a seek.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                MainMenu.mediaPlaybackService!!.seekTo(seekBar.progress)
            }
        })
        fab = findViewById(R.id.fab)
        fab!!.setOnClickListener(View.OnClickListener {

            finish()
        })

        stringExtra = intent.getStringExtra("SONG_URI")
        index = intent.getIntExtra("SONG_INDEX",0)

        val uri =Uri.fromFile(File(stringExtra))
        // If the service does not exist yet, only currentPlayTrack and the displayed details
        // change. The button handlers, in contrast, use !! and expect a service.
        if(MainMenu.mediaPlaybackService != null)
            MainMenu.mediaPlaybackService!!.init(uri)
        MainMenu.currentPlayTrack = uri
        initInfos(uri)
        saveLastIndexPlay(index)
    }

     /**
      * Registered here and removed in onPause, so service broadcasts reach this activity only
      * while it is in the foreground.
      */
     override fun onResume() {
        LocalBroadcastManager.getInstance(this).registerReceiver(receiverElapsedTime!!,
            IntentFilter(MediaPlaybackService.MPS_RESULT)
        )
        LocalBroadcastManager.getInstance(this).registerReceiver(receiverCompleted!!,
            IntentFilter(MediaPlaybackService.MPS_COMPLETED)
        )
        super.onResume()
    }

    override fun onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
            receiverElapsedTime!!
        )
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverCompleted!!)
        super.onPause()
    }

    var receiverElapsedTime: BroadcastReceiver? = null
    var receiverCompleted: BroadcastReceiver? = null

    var elapsedTime = 0

    /**
     * Turns milliseconds into minutes and seconds without wrapping at the hour. For example,
     * 185000 gives 185 seconds, shown as " 3:05" (%2d pads single-digit minutes with a space), and
     * 3725000 gives "62:05".
     */
    private fun secondsToString(pTime: Int): String {
        return String.format("%2d:%02d", pTime / 1000 / 60, pTime / 1000 % 60)
    }

    /**
     * Opens the file at uri.path and reads its metadata through the file descriptor. A null Uri
     * returns at once. A missing file is caught and logged, leaving the previous track's details
     * on screen.
     */
    private fun initInfos(uri: Uri?) {
        if (uri == null) return
        try {
            val fileInputStream = FileInputStream(uri.path)
            val mediaMetadataRetriever = MediaMetadataRetriever()
            try {
                mediaMetadataRetriever.setDataSource(fileInputStream.fd)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // The duration is in milliseconds and becomes the seek bar maximum, so the elapsed
            // time from the service and seekTo use the same unit. A file that the retriever cannot
            // read, or one without a duration, shows 0.
            val duration =
                Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION) ?: "0")
            titleTextView!!.text = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)
            artistTextView!!.text = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
            durationTextView!!.text = secondsToString(duration)
            elapsedTimeSeekBar!!.max = duration
            elapsedTimeSeekBar!!.isEnabled = true
            try {
                // A track without embedded art returns null here, so the !! throws. The catch then
                // shows the music-note icon instead.
                val art = mediaMetadataRetriever.embeddedPicture
                albumArt!!.setImageBitmap(
                    BitmapFactory.decodeByteArray(
                        art!!,
                        0,
                        art.size
                    )
                )
            } catch (e: Exception) {
                e.printStackTrace()
                albumArt!!.setImageResource(R.drawable.ic_baseline_music_note_24)
            }
            // Releases the retriever and closes the stream once the views are filled. A close
            // failure is only logged.
            try {
                mediaMetadataRetriever.release()
                fileInputStream.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }
    }

    /**
     * Switches the button to the pause icon and enables it whenever the service reports playing,
     * which re-enables it after clearInfos disabled it. It never switches the icon back to play.
     */
    private fun updateElapsedTime(pTime: Int) {
        elapsedTimeSeekBar!!.progress = pTime
        elapsedTimeTextView!!.text = secondsToString(pTime)
        if (MainMenu.mediaPlaybackService!!.isPlaying) {
            buttonPlayPause!!.isEnabled = true
            buttonPlayPause!!.setImageResource(R.drawable.ic_pause_circle_outline_black_48dp)
        }
    }

    /**
     * Resets the screen to an empty state once the list is exhausted. The play/pause button stays
     * disabled until updateElapsedTime sees playback again.
     */
    private fun clearInfos() {
        durationTextView!!.text= ""
        elapsedTimeTextView!!.text = ""
        titleTextView!!.text = "-"
        artistTextView!!.text = "-"
        elapsedTime = 0

        elapsedTimeSeekBar!!.isEnabled = false
        elapsedTimeSeekBar!!.progress = 0

        albumArt!!.setImageResource(R.drawable.musiclist)

        buttonPlayPause!!.isEnabled = false
        buttonPlayPause!!.setImageResource(R.drawable.ic_play_circle_outline_black_48dp)
    }

    /**
     * Queries external audio limited to rows where IS_MUSIC is not zero. The cursor comes from
     * managedQuery, which ties it to the activity lifecycle.
     */
    fun getMusicList(): List<SoundListModel> {
        val rootUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI

        var columns = arrayOf(MediaStore.MediaColumns._ID,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.DURATION
        )

        var selection :String ? = MediaStore.Audio.Media.IS_MUSIC + " != 0"
        var selectionArgs:Array<String> ? = null
        var order:String ? = null

        val cursor = managedQuery(rootUri,columns,selection,selectionArgs,order)

        var songListSetting:ArrayList<SoundListModel> = ArrayList()
        while (cursor.moveToNext()) {
            try {
                // Columns are read by position 0 to 5, so the columns array must keep this order.
                // A null value fails when assigned to the non-null String, and that row is skipped
                // by the catch below.
                val SONG_ID_COLUMN: String = cursor.getString(0)
                val SONG_ARTIST_COLUMN: String = cursor.getString(1)
                val SONG_TITLE_COLUMN: String = cursor.getString(2)
                val SONG_DATA_COLUMN: String = cursor.getString(3)
                val SONG_DISPLAY_COLUMN: String = cursor.getString(4)
                val SONG_DURATION_COLUMN: String = cursor.getString(5)

                // A negative duration makes getDurationBreakdown throw, so that row is also
                // skipped.
                val duration = getDurationBreakdown(SONG_DURATION_COLUMN.toLong())

                val songListModel= SoundListModel(
                    SONG_ID_COLUMN,
                    SONG_ARTIST_COLUMN,
                    SONG_TITLE_COLUMN,
                    SONG_DATA_COLUMN,
                    SONG_DISPLAY_COLUMN,
                    duration
                )
                songListSetting.add(songListModel)
            }
            catch (ex:Exception)
            {
                ex.printStackTrace()
            }
        }
        return songListSetting
    }

    /**
     * Removes days, then hours, then minutes from the total, but prints only minutes and seconds
     * without zero padding. For example, 3725000 ms is 0 days and 1 hour, leaving 125000 ms, which
     * is 2 minutes and 5 seconds, giving "2:5". The hour is dropped from the output. Zero is
     * accepted and gives "0:0".
     */
    fun getDurationBreakdown(millis: Long): String {
        var millis = millis
        if (millis < 0) {
            throw IllegalArgumentException("Duration must be greater than zero!")
        }
        val days: Long = TimeUnit.MILLISECONDS.toDays(millis)
        millis -= TimeUnit.DAYS.toMillis(days)
        val hours: Long = TimeUnit.MILLISECONDS.toHours(millis)
        millis -= TimeUnit.HOURS.toMillis(hours)
        val minutes: Long = TimeUnit.MILLISECONDS.toMinutes(millis)
        millis -= TimeUnit.MINUTES.toMillis(minutes)
        val seconds: Long = TimeUnit.MILLISECONDS.toSeconds(millis)
        val sb = StringBuilder(64)
        sb.append(minutes)
        sb.append(":")
        sb.append(seconds)
        return sb.toString()
    }
    /**
     * commit writes the preferences synchronously on the calling thread, here the main thread, and
     * its boolean result is ignored.
     */
    fun saveLastIndexPlay(indexParam:Int) {
        editor!!.putInt("lastIndex", indexParam)
        editor!!.commit() // commit changes
    }
}
