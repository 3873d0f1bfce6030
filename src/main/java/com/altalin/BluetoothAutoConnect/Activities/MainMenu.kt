package com.altalin.BluetoothAutoConnect.Activities

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.altalin.BluetoothAutoConnect.R
import com.altalin.BluetoothAutoConnect.Services.MediaPlaybackService

/**
 * The home menu: each tile starts one screen. FLAG_ACTIVITY_CLEAR_TOP reuses an instance already
 * in the back stack and finishes the screens above it.
 */
class MainMenu : AppCompatActivity() {
    var llRealTimeMic: LinearLayout? = null
    var isBinded: Boolean = false
    var rlAnnounce: LinearLayout? = null
    var rlMusicList: LinearLayout? = null
    var cvMyCreation: LinearLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_menu)

        llRealTimeMic = findViewById(R.id.llRealTimeMic)
        rlAnnounce = findViewById(R.id.rlAnnounce)
        rlMusicList = findViewById(R.id.llrlMusicList)
        cvMyCreation = findViewById(R.id.rlcvMyCreation)

        llRealTimeMic!!.setOnClickListener {
            val intent = Intent(applicationContext, MicPage::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
        }

        rlAnnounce!!.setOnClickListener {
            val intent = Intent(applicationContext, Recording::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
        }

        rlMusicList!!.setOnClickListener {
            val intent = Intent(applicationContext, ListOfAllMusics::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
        }

        cvMyCreation!!.setOnClickListener {
            val intent = Intent(applicationContext, SaveAnnouncement::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
        }

    }


    override fun onStart() {
        super.onStart()

        // Binding through the application context keeps the binding from being tied to this
        // activity's lifetime. BIND_AUTO_CREATE creates the service if it is not running. A later
        // onStart binds again only once the connection is lost.
        if (!isBinded) applicationContext.bindService(Intent(applicationContext, MediaPlaybackService::class.java), connection, Context.BIND_AUTO_CREATE)
    }


    var connection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName, iBinder: IBinder) {

            // The cast holds only when the service returns an IDBinder in this process. The service
            // is stored in the companion so other screens can reach it through
            // MainMenu.mediaPlaybackService.
            mediaPlaybackService = (iBinder as MediaPlaybackService.IDBinder).service
            isBinded = true
        }

        // This is called when the service's process is lost, not on unbind. Only the flag is
        // cleared; mediaPlaybackService keeps the last instance.
        override fun onServiceDisconnected(componentName: ComponentName) {

            isBinded = false
        }
    }

    /**
     * Process-wide state: mediaPlaybackService stays null until the first bind completes.
     */
    companion object {
        var mediaPlaybackService: MediaPlaybackService? = null
        var currentPlayTrack: Uri? = null
    }
}
