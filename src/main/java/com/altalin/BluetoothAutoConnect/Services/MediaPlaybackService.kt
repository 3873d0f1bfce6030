/*
 * Plays one audio Uri with MediaPlayer inside a bound service and reports progress through local
 * broadcasts. A client binds, gets the service from IDBinder, and calls init. init releases any
 * old player and prepares a new one asynchronously. When it is ready, onPrepared starts playback
 * and a position thread, then sends PREPARE_COMPLETED. The thread sends RESULT every 500 ms with
 * the position under MESSAGE, and COMPLETED is sent when the track ends. onStartCommand makes the
 * service foreground with a notification, and unbinding or destroying the service releases the
 * player.
 */
package com.altalin.BluetoothAutoConnect.Services

import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Binder
import android.os.IBinder

import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.altalin.BluetoothAutoConnect.MainActivity
import com.altalin.BluetoothAutoConnect.R

import java.io.IOException

class MediaPlaybackService : Service(), MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    /**
     * Null while no track is loaded; init sets it and stop clears it.
     */
    var mMediaPlayer: MediaPlayer? = null
    var file: Uri? = null
    var broadcastManager: LocalBroadcastManager? = null
    /**
     * One binder instance, returned to every client that binds.
     */
    var idBinder = IDBinder()
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        val input = intent.getStringExtra("inputExtra")
        val notificationIntent = Intent(this, MainActivity::class.java)
        // Tapping the notification opens MainActivity.
        val pendingIntent =
            PendingIntent.getActivity(this, 0, notificationIntent, 0)
        // From Android 8 on, a notification needs its channel to exist.
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder("BluetoothMicChannels", NotificationManagerCompat.IMPORTANCE_HIGH)
                .setName("BluetoothMicChannels").build()
        )
        val notification = NotificationCompat.Builder(this, "BluetoothMicChannels")
            .setContentTitle("Earphone Mode Off")
            .setContentText(input)
            .setSmallIcon(R.drawable.musiclist)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .build()
        // The fixed id 1 means later start commands replace the same notification.
        // START_NOT_STICKY stops the system from recreating the service after it is killed.
        startForeground(1, notification)
        return START_NOT_STICKY
    }


    override fun onCreate() {
        // Set before anything can broadcast; the !! calls in onPrepared, onCompletion and
        // sendElapsedTime depend on onCreate having run.
        broadcastManager = LocalBroadcastManager.getInstance(this)
        super.onCreate()
    }

    override fun onDestroy() {
        // Releasing and clearing the player also ends the position thread's loop.
        stop()
        super.onDestroy()
    }

    // Broadcasts the playback position every 500 ms while the player it started with is current
    private val sendUpdates = Runnable {
        // Ends when stop() clears the player or init replaces it, whose onPrepared starts a
        // thread of its own; pausing does not end it, so updates keep arriving while paused.
        val player = mMediaPlayer
        while (player != null && player === mMediaPlayer) {
            sendElapsedTime()
            try {
                Thread.sleep(500)
            } catch (e: InterruptedException) {
                // An interrupt is only logged; the loop goes on.
                e.printStackTrace()
            }
        }
    }

    override fun onBind(intent: Intent): IBinder {
        return idBinder
    }

    override fun onUnbind(intent: Intent): Boolean {
        // onUnbind runs once every client has unbound, so playback stops when the last client
        // leaves.
        stop()
        return super.onUnbind(intent)
    }

    fun init(uri: Uri?) {
        file = uri
        // Releases the previous player, so only one player exists at a time.
        stop()
        try {
            mMediaPlayer = MediaPlayer()
            mMediaPlayer!!.setAudioStreamType(AudioManager.STREAM_MUSIC)
            mMediaPlayer!!.setDataSource(applicationContext, uri!!)
            mMediaPlayer!!.setOnPreparedListener(this)
            mMediaPlayer!!.setOnCompletionListener(this)
            // Returns at once; playback begins later in onPrepared.
            mMediaPlayer!!.prepareAsync()
        } catch (e: IOException) {
            e.printStackTrace()
            // Releases the half-built player, so mMediaPlayer is null again after a failed
            // setDataSource.
            stop()
        }
    }

    override fun onPrepared(mp: MediaPlayer) {
        mp.start()
        // One update thread is started per prepared player.
        Thread(sendUpdates).start()
        broadcastManager!!.sendBroadcast(Intent(MPS_PREPARE_COMPLETED))
    }

    fun pause() {
        // With no track loaded, pause and play do nothing.
        if (mMediaPlayer != null) {
            mMediaPlayer!!.pause()
        }
    }

    fun play() {
        if (mMediaPlayer != null) {
            mMediaPlayer!!.start()
        }
    }

    fun stop() {
        if (mMediaPlayer != null) {
            mMediaPlayer!!.release()
            mMediaPlayer = null
            file = null
        }
    }

    /**
     * A player must be loaded first; with a null player this throws.
     */
    fun seekTo(milli: Int) {
        mMediaPlayer!!.seekTo(milli)
    }

    /**
     * False when no player exists, and also while one is paused or finished.
     */
    val isPlaying: Boolean
        get() = mMediaPlayer != null && mMediaPlayer!!.isPlaying

    /**
     * The player is not released here, so play() can start it again and the position thread keeps
     * sending updates.
     */
    override fun onCompletion(mp: MediaPlayer) {
        broadcastManager!!.sendBroadcast(Intent(MPS_COMPLETED))
    }

    private fun sendElapsedTime() {
        // currentPosition can throw if the player is released between the check and the call; any
        // exception only skips this one update.
        try {
            val intent = Intent(MPS_RESULT)
            if (mMediaPlayer != null) {
                intent.putExtra(MPS_MESSAGE, mMediaPlayer!!.currentPosition)
            }
            // Sent even when no player exists, in which case the intent has no MESSAGE extra and
            // readers get their default value.
            broadcastManager!!.sendBroadcast(intent)
        } catch (e: Exception) {
        }
    }

    /**
     * A client casts the returned binder to IDBinder and uses service to call init, play, pause
     * and seekTo directly; this works only within the same process.
     */
    inner class IDBinder : Binder() {
        val service: MediaPlaybackService
            get() = this@MediaPlaybackService
    }

    /**
     * Action names for the local broadcasts; MPS_MESSAGE is the key of the Int position in
     * milliseconds inside RESULT intents.
     */
    companion object {
        const val MPS_PREPARE_COMPLETED =
            "com.altalin.BluetoothAutoConnect.Services.MediaPlaybackService.PREPARE_COMPLETED"
        const val MPS_RESULT = "com.altalin.BluetoothAutoConnect.Services.MediaPlaybackService.RESULT"
        const val MPS_MESSAGE = "com.altalin.BluetoothAutoConnect.Services.MediaPlaybackService.MESSAGE"
        const val MPS_COMPLETED =
            "com.altalin.BluetoothAutoConnect.Services.MediaPlaybackService.COMPLETED"
    }
}
