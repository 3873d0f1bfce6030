/*
 * Runs a hold-to-record voice recorder with playback of the latest take. Pressing the mic image
 * starts a MediaRecorder that writes a timestamped file into an app folder under the public Music
 * directory, and a self-reposting Runnable shows the elapsed minutes and seconds. Releasing or
 * cancelling the press stops the timer and the recorder and has the media scanner index the file.
 * The audioPlay view plays the file named by path1 on a fresh MediaPlayer, or stops it if it is
 * playing. The companion's path must be set in onCreate before any press, since MediaRecorderReady
 * builds file names from it.
 */
package com.altalin.BluetoothAutoConnect.Activities

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide
import com.altalin.BluetoothAutoConnect.R

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Random

class Recording : AppCompatActivity() {
    var press: ImageView? = null
    var audioPlay: TextView? = null
    var imageView: ImageView? = null
    var animimg: ImageView? = null
    var timerClock: ImageView? = null
    var mediaRecorder: MediaRecorder? = null
    var mediaPlayer: MediaPlayer? = null
    var handler: Handler? = null
    var recording: TextView? = null
    var timer: TextView? = null
    var n: Random? = null
    /**
     * Timer fields written by runnable; the down branch zeroes them all so every recording counts
     * from 00:00.
     */
    var Seconds = 0
    var Minutes = 0
    var MilliSeconds = 0

    var Hour: Long = 0

    /**
     * StartTime is the uptime at the press; TimeBuff gains the elapsed time on release but is
     * cleared again on the next press.
     */
    var StartTime = 0L
    var TimeBuff = 0L
    var UpdateTime = 0L
    var MillisecondTime = 0L
    var flag = 0
    var mContext: Context? = null


    /**
     * Recomputes the display from uptime on every run; for example, UpdateTime 125400 gives
     * Seconds 125, Minutes 2, then Seconds 5 after the modulo, shown as "02:05".
     */
    var runnable: Runnable = object : Runnable {
        override fun run() {
            MillisecondTime = SystemClock.uptimeMillis() - StartTime
            UpdateTime = TimeBuff + MillisecondTime
            Seconds = (UpdateTime / 1000).toInt()
            Minutes = Seconds / 60
            Hour = (Minutes / 60).toLong()


            Seconds %= 60
            MilliSeconds = (UpdateTime % 1000).toInt()
            timer!!.text = String.format("%02d:%02d", Minutes, Seconds)

            // Reposts itself with no delay, so it runs again on each pass of the main looper until
            // removeCallbacks in the release branch or in onDestroy.
            handler!!.postDelayed(this, 0)

        }
    }
    /**
     * Holds the literal text "null" until MediaRecorderReady sets a file path; the audioPlay
     * handler compares against that text.
     */
    var path1 = "null"

    companion object{
        /**
         * Minimum gap in milliseconds between accepted presses, measured with elapsedRealtime
         * against lastClickTime.
         */
        private const val MIN_CLICK_INTERVAL: Long = 2000
        /**
         * Folder path set in onCreate and read by MediaRecorderReady when it builds each output
         * file name.
         */
        var path: String?= null
        /**
         * Builds Music/<app name>/Recording under public external storage, creates any missing
         * folders with mkdirs and returns the absolute path.
         */
        fun creatsDirsforApp(context: Context) : String{
            val file = File(
                Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_MUSIC
                            + File.separator + context.getString(R.string.app_name) + File.separator + "Recording"
                ).toString()
            )
            if (!file.exists()) {
                file.mkdirs()
            }
            return file.absolutePath
        }


    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recording)

        findViewById<View>(R.id.backId).setOnClickListener { onBackPressed() }

        mContext = this
        // This must run before the mic can be pressed; otherwise MediaRecorderReady would build
        // file names under a null path.
        path = creatsDirsforApp(this)

        val audioManager: AudioManager =
            applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audioManager.setStreamVolume(
            AudioManager.STREAM_RING,
            18,
            0
        )

        imageView = findViewById(R.id.music_gif)
        animimg = imageView


        n = Random()

        press = findViewById(R.id.press)
        audioPlay = findViewById(R.id.audioPlay)
        timer = findViewById(R.id.timer)
        recording = findViewById(R.id.recording)
        timerClock = findViewById(R.id.timerClock)

        // An initial player is needed because the touch listener and onBackPressed call isPlaying
        // on it before any playback has happened.
        mediaPlayer= MediaPlayer()

        press!!.setOnClickListener(View.OnClickListener {
            Toast.makeText(mContext, "Hold Mic to Record Playback", Toast.LENGTH_SHORT).show()
            press!!.setImageResource(R.drawable.new_mic)
        })

        handler = Handler()


        // Any playback is stopped first so that recording and playback never overlap; returning
        // false leaves the event unconsumed, so the view's own handling still runs and a short tap
        // reaches the click listener above.
        press!!.setOnTouchListener { v, ev ->
            if(mediaPlayer!!.isPlaying){mediaPlayer!!.stop()}

            val clickTime = SystemClock.elapsedRealtime()

            when (ev.action) {
                MotionEvent.ACTION_DOWN -> {
                    // Ignore presses that come too soon after the previous one
                    if (clickTime - lastClickTime > MIN_CLICK_INTERVAL) {
                        lastClickTime = clickTime

                        checkPermissions()
                        MillisecondTime = 0L
                        StartTime = 0L
                        TimeBuff = 0L
                        UpdateTime = 0L
                        Seconds = 0
                        Minutes = 0
                        Hour = 0
                        MilliSeconds = 0
                        StartTime = SystemClock.uptimeMillis()
                        // The timer is posted before the recorder is prepared, so the display
                        // starts counting even if prepare or start then throws.
                        handler!!.postDelayed(runnable, 0)

                        // Releases the previous recorder, configures a new one and points path1 at
                        // the new file.
                        MediaRecorderReady()

                        try {
                            mediaRecorder!!.prepare()
                            mediaRecorder!!.start()
                            press!!.setImageResource(R.drawable.new_mic2)
                            recording!!.text = "Recording"
                            Glide.with(this@Recording).load(R.drawable.music_gif).into(imageView!!)
                            flag = 1
                        } catch (e: IllegalStateException) {
                            e.printStackTrace()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }

                    }
                }
                // A gesture that the system cancels ends the recording as a release does.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {

                    // MediaRecorder.stop throws when no recording started, for example after a
                    // press that the interval check dropped; the empty catch absorbs this, and the
                    // steps after stop are skipped.
                    try {
                        TimeBuff += MillisecondTime
                        handler!!.removeCallbacks(runnable)
                        mediaRecorder!!.stop()
                        // Indexing the file adds it to the MediaStore audio table, which
                        // SaveAnnouncement queries for its list.
                        scanFile(path1)
                        recording!!.text = "Press Mic To Start Recording"
                        press!!.setImageResource(R.drawable.new_mic)
                        imageView!!.setImageResource(R.drawable.music_gif)

                    } catch (ex: Exception) {

                    }

                }
            }

            return@setOnTouchListener false
        }


        audioPlay!!.setOnClickListener {
            if (mediaPlayer!!.isPlaying) {
                mediaPlayer!!.stop()
            } else {
                Glide.with(this@Recording).load(R.drawable.music_gif).into(imageView!!)

                // A fresh player each time, because a stopped player cannot start again without a
                // new prepare; the previous one is released.
                mediaPlayer!!.release()
                mediaPlayer= MediaPlayer()

                // Playback runs only after at least one press has set path1 to a file.
                if (path1 != "null") {

                    try {
                        mediaPlayer!!.setDataSource(path1)
                        mediaPlayer!!.prepare()
                        mediaPlayer!!.start()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }

                }else{
                    Toast.makeText(mContext, "Please Record the Audio", Toast.LENGTH_SHORT).show()
                }

            }
        }


    }

    private fun scanFile(filePath: String) {
        // Asks the scanner to index one file; the completion callback does nothing.
        MediaScannerConnection.scanFile(this, arrayOf(filePath), null) { path: String, uri: Uri? -> }
    }

    /**
     * The setters run in the order MediaRecorder requires: audio source, then output format, then
     * encoder and output file, all before prepare.
     */
    private fun MediaRecorderReady() {
        mediaRecorder?.release()
        mediaRecorder = MediaRecorder()
        mediaRecorder!!.setAudioSource(MediaRecorder.AudioSource.MIC)
        mediaRecorder!!.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP)
        mediaRecorder!!.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)
        // The name carries the day, month, 12-hour hour, minute and second, with no year or AM/PM
        // marker.
        val sdf = SimpleDateFormat("dd_MM_hh_mm_ss")
        val currentDateandTime = sdf.format(System.currentTimeMillis())
        mediaRecorder!!.setOutputFile(path + "/RecordingAudio" + currentDateandTime + ".mp3")
        path1 = path + "/RecordingAudio" + currentDateandTime + ".mp3"

    }
    /**
     * Elapsed-realtime time of the last accepted press; zero lets the first press through.
     */
    private var lastClickTime: Long = 0

    fun checkPermissions() {
        onSuccess()
    }
    fun onSuccess(){


    }

    override fun onBackPressed() {
        // Only playback is stopped here; the recorder and timer are released in onDestroy.
        if(mediaPlayer!!.isPlaying){ mediaPlayer!!.stop() }
        finish()
    }

    /**
     * Releases the player and the recorder and ends the timer, also when the screen goes while the
     * mic is held.
     */
    override fun onDestroy() {
        handler!!.removeCallbacks(runnable)
        mediaRecorder?.release()
        mediaPlayer!!.release()
        super.onDestroy()
    }


}
