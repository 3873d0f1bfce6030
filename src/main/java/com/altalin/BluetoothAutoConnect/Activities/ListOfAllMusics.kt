/*
 * Reads music entries from the device's MediaStore into a list of SoundListModel rows, shows them
 * in a vertical RecyclerView through SoundListAdapter, and opens MusicPlayer for the tapped row.
 * onCreate fills soundListModels from queryMusicList before it builds the adapter, so the adapter
 * and open() index the same list. getMyDuration turns each row's duration into minutes:seconds
 * text while the query runs.
 */
package com.altalin.BluetoothAutoConnect.Activities

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.provider.MediaStore
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.altalin.BluetoothAutoConnect.Adapters.SoundListAdapter
import com.altalin.BluetoothAutoConnect.Interfaces.interface_saved_announces
import com.altalin.BluetoothAutoConnect.Models.SoundListModel
import com.altalin.BluetoothAutoConnect.R
import java.util.concurrent.TimeUnit

/**
 * Lists the device's music and plays a chosen track in MusicPlayer. The adapter calls back into
 * open() through interface_saved_announces.
 */
class ListOfAllMusics : AppCompatActivity(), interface_saved_announces {
    var myMusicList: RecyclerView? = null
    var myMusicLibraryAdapter: SoundListAdapter? = null
    /**
     * Starts empty and is replaced in onCreate; open() depends on it matching what the adapter
     * shows.
     */
    var soundListModels: List<SoundListModel> = ArrayList()
    var spref: SharedPreferences? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list_of_all_musics)
        myMusicList = findViewById(R.id.rvSongList)
        soundListModels = queryMusicList
        myMusicLibraryAdapter = SoundListAdapter(this, soundListModels, this)
        myMusicList!!.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        myMusicList!!.itemAnimator = DefaultItemAnimator()
        myMusicList!!.isNestedScrollingEnabled = false
        myMusicList!!.adapter = myMusicLibraryAdapter
    }

    /**
     * Runs a fresh query on every read, with no sort order, and keeps only rows whose IS_MUSIC
     * flag is nonzero. The cursor comes from managedQuery, so the activity owns it and it is not
     * closed here.
     */
    val queryMusicList: List<SoundListModel>
        get() {
            val cursor = managedQuery(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                arrayOf(MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.DURATION),
                MediaStore.Audio.Media.IS_MUSIC + " != 0",
                null,
                null)
            val list: MutableList<SoundListModel> = ArrayList()
            while (cursor.moveToNext()) {
                try {
                    // Columns are read by their projection position, 0 to 5. A row whose duration
                    // is null, not a number or negative throws here and is left out of the list,
                    // so the rows after it move up one position.
                    list.add(SoundListModel(cursor.getString(0),
                        cursor.getString(1), cursor.getString(2),
                        cursor.getString(3), cursor.getString(4),
                            getMyDuration(cursor.getString(5).toLong())))
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
            return list
        }

    /**
     * Days and hours are split off and dropped, so only minutes and seconds appear, and seconds
     * are not zero-padded. For example, 185000 ms gives 3 minutes with 5000 ms left, so "3:5", and
     * 3725000 ms (1 h 2 min 5 s) also prints "2:5".
     */
    fun getMyDuration(duration: Long): String {
        if (duration < 0) {
            throw IllegalArgumentException("Duration must be greater than zero!")
        }

        var milliseconds = duration

        val days = TimeUnit.MILLISECONDS.toDays(milliseconds)
        milliseconds -= TimeUnit.DAYS.toMillis(days)

        val hours = TimeUnit.MILLISECONDS.toHours(milliseconds)
        milliseconds -= TimeUnit.HOURS.toMillis(hours)

        val minutes = TimeUnit.MILLISECONDS.toMinutes(milliseconds)
        milliseconds -= TimeUnit.MINUTES.toMillis(minutes)

        val seconds = TimeUnit.MILLISECONDS.toSeconds(milliseconds)

        val sb = StringBuilder(64)
        sb.append(minutes)
        sb.append(":")
        sb.append(seconds)

        return sb.toString()
    }

    /**
     * position indexes the same soundListModels list that was given to the adapter, which
     * MusicPlayer's own query (same projection, selection and order) rebuilds for SONG_INDEX.
     */
    override fun open(position: Int) {
        val model = soundListModels[position]
        val contentPath = model.data
        val intent = Intent(this, MusicPlayer::class.java)
        intent.putExtra("SONG_URI", contentPath)
        intent.putExtra("SONG_INDEX", position)
        startActivity(intent)
    }
}
