/*
 * Lists the recordings that the recorder screen saved and opens them in another app. recordingList
 * queries MediaStore audio for rows whose file path lies under Music/<app name>/Recording/ and
 * maps each row to a SoundListModel with a formatted duration. onCreate reads that list once, then
 * either fills a vertical RecyclerView through SoundListAdapter or shows the placeholder view when
 * it is empty. The adapter gets this activity as its interface_saved_announces callback, and
 * open(i) indexes the same list to share the chosen file through a FileProvider content URI. Only
 * files that the media scanner has indexed appear.
 */
package com.altalin.BluetoothAutoConnect.Activities

import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.altalin.BluetoothAutoConnect.Adapters.SoundListAdapter
import com.altalin.BluetoothAutoConnect.Interfaces.interface_saved_announces
import com.altalin.BluetoothAutoConnect.Models.SoundListModel
import com.altalin.BluetoothAutoConnect.R

import java.io.File
import java.util.concurrent.TimeUnit

class SaveAnnouncement : AppCompatActivity(), interface_saved_announces {

    var rvSongList: RecyclerView? = null

    /**
     * The list passed to the adapter; open indexes into it, so positions in the adapter and in
     * this list must match.
     */
    var soundListModelList: List<SoundListModel> = ArrayList()

    var lottieAnimationView: TextView? = null

    var soundListAdapter: SoundListAdapter? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_save_announcement)

        lottieAnimationView = findViewById(R.id.animationView)

        rvSongList = findViewById(R.id.rvSongList)


        // The getter runs a new query on every access, so it is read once here and shared by the
        // adapter and open.
        soundListModelList = recordingList

        if (soundListModelList.isEmpty()) {
            lottieAnimationView!!.visibility = View.VISIBLE
        } else {
            soundListAdapter = SoundListAdapter(this, soundListModelList, this)
            rvSongList!!.layoutManager =
                LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
            rvSongList!!.itemAnimator = DefaultItemAnimator()
            rvSongList!!.isNestedScrollingEnabled = false
            rvSongList!!.adapter = soundListAdapter
        }
    }

    val recordingList: List<SoundListModel>
        get() {
            // The pattern ends in %, so LIKE matches every file path that begins with the
            // recording folder, including files in subfolders.
            val selection = "_data LIKE ?"
            val cursor: Cursor = managedQuery(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, arrayOf(
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media.DISPLAY_NAME,
                    MediaStore.Audio.Media.DURATION
                ), selection, arrayOf(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).toString() + "/" + applicationContext.getString(
                        R.string.app_name
                    ) + "/Recording/%"
                ), null
            )
            val audioList = ArrayList<SoundListModel>()
            while (cursor.moveToNext()) {
                // A row with a NULL column fails its assignment to a non-null String, and a
                // non-numeric duration fails toLong; the catch drops only that row.
                try {
                    val id: String = cursor.getString(0)
                    val artist: String = cursor.getString(1)
                    val title: String = cursor.getString(2)
                    val data: String = cursor.getString(3)
                    val displayName: String = cursor.getString(4)
                    val duration: String = cursor.getString(5)
                    audioList.add(
                        SoundListModel(
                            id,
                            artist,
                            title,
                            data,
                            displayName,
                            getDurationBreakdown(duration.toLong())
                        )
                    )
                } catch (e: Exception) {
                }
            }
            return audioList
        }


    /**
     * Removes whole days and whole hours, leaving minutes and seconds within the hour; for
     * example, 3725000 ms gives millisOfHour 125000, minutes 2 and seconds 5, returned as "2:5"
     * without zero padding and without the hour.
     */
    fun getDurationBreakdown(duration: Long): String {
        if (duration < 0) {
            // Negative durations throw; in recordingList this exception is caught and the row is
            // skipped.
            throw IllegalArgumentException("Duration must be greater than zero!")
        }
        val millis = duration - TimeUnit.DAYS.toMillis(
            TimeUnit.MILLISECONDS.toDays(duration)
        )
        val millisOfHour = millis - TimeUnit.HOURS.toMillis(TimeUnit.MILLISECONDS.toHours(millis))
        val minutes = TimeUnit.MILLISECONDS.toMinutes(millisOfHour)
        val seconds = TimeUnit.MILLISECONDS.toSeconds(
            millisOfHour - TimeUnit.MINUTES.toMillis(
                minutes
            )
        )
        val sb = StringBuilder(64)
        sb.append(minutes)
        sb.append(":")
        sb.append(seconds)
        return sb.toString()
    }

    override fun open(i: Int) {
        val musicData: SoundListModel = soundListModelList[i]
        val data = musicData.data

        val file = File(data)
        // The authority must match a FileProvider declared for the app, and the file must lie
        // under one of its configured paths, otherwise getUriForFile throws
        // IllegalArgumentException.
        val uriForFile: Uri = FileProvider.getUriForFile(this, packageName + ".provider", file)

        val intent = Intent(Intent.ACTION_VIEW, uriForFile)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.setDataAndType(uriForFile, "audio/*")
        startActivity(intent)

    }
}
