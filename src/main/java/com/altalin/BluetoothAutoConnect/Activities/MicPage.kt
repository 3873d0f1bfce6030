/*
 * Switches a live microphone relay on and off: each start creates and starts a new AudioLive, and
 * each stop clears AudioLive.isrecord and joins it. The recording source and quality come from the
 * eco and HD preferences and are written into companion fields just before AudioLive is built. A
 * BluetoothStateReceiver registered in onCreate and unregistered in onDestroy reports headset
 * connects and disconnects through a callback. Other buttons open the system Bluetooth settings or
 * SettingsActivity.
 */
package com.altalin.BluetoothAutoConnect.Activities

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.media.MediaRecorder
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.altalin.BluetoothAutoConnect.R
import com.altalin.BluetoothAutoConnect.Services.BluetoothStateReceiver
import com.altalin.BluetoothAutoConnect.utils.AudioLive

class MicPage : AppCompatActivity() {
    var imgPower: ImageView? = null
    var textOnOff: TextView? = null
    var micButton: LinearLayout? = null
    var img_mic: ImageView? = null
    var connectDevice: LinearLayout? = null
    var audioLive: AudioLive? = null
    var bluestate: Boolean = false
    var isrecording: Boolean = false
    /**
     * Holds 1 while the relay runs and 0 after a stop; onBackPressed reads it, while the toggle
     * and onResume read isrecording.
     */
    var num: Int = 0
    val receiver = BluetoothStateReceiver()



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mic_page)


        textOnOff = findViewById(R.id.textOnOff)
        imgPower = findViewById(R.id.id_imgPower)
        micButton = findViewById(R.id.micButton)
        img_mic = findViewById(R.id.id_img_mic)
        connectDevice = findViewById(R.id.connectdevicess)


        val callback = object : BluetoothStateReceiver.HeadsetReceiverCallback {
            override fun onHeadsetConnected() {
                bluestate = true
                Toast.makeText(this@MicPage, "Device Connected", Toast.LENGTH_SHORT).show()
            }

            override fun onHeadsetDisconnected() {
                bluestate = false
                Toast.makeText(this@MicPage, "DisConnected Device", Toast.LENGTH_SHORT).show()
            }
        }
        val filter = IntentFilter()
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED)
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        registerReceiver(receiver, filter)
        receiver.setCallBack(callback)
        val audioManager =applicationContext.getSystemService(AUDIO_SERVICE) as AudioManager
        // Sets the music stream to volume index 15 with no flags, so no volume UI appears; this
        // runs every time the screen is created.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 15, 0)


        findViewById<View>(R.id.backId).setOnClickListener { onBackPressed() }
        micButton!!.setOnClickListener { onrecord() }
        // Both branches open the system Bluetooth settings, so a tap opens them whether or not a
        // headset is connected.
        connectDevice!!.setOnClickListener {
            if (!isBluetoothHeadsetConnected()) {
                val intent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
            } else if (isBluetoothHeadsetConnected()) {
                val intent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
            }
        }


        findViewById<View>(R.id.micSettings).setOnClickListener {
            startActivity(Intent(this@MicPage, SettingsActivity::class.java))
        }
    }

    /**
     * True only when an adapter exists, it is enabled and the headset profile reports
     * STATE_CONNECTED; a device without Bluetooth gives false.
     */
    fun isBluetoothHeadsetConnected(): Boolean {
        val mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        return (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled
                && mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED)
    }

    /**
     * Clearing AudioLive.isrecord comes before join(), since join() waits for the AudioLive thread
     * to end. The NullPointerException catch covers audioLive never having been created.
     */
    private fun stopRecord() {
        try {
            num = 0

            isrecording = false
            AudioLive.isrecord = false
            imgPower!!.setImageResource(R.drawable.powerbutton)
            textOnOff!!.setText("Microphone Speaker is Turned Off")
            img_mic!!.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.m1_off))
            try {
                audioLive!!.join()
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }

        } catch (ignored: NullPointerException) {
        }

    }

    /**
     * Each mode lives in its own preferences file under a key of the same name, and reads false
     * until something saves it.
     */
    private val ecoState: Boolean
        get() {
            val pref = getSharedPreferences("saveEcoState", MODE_PRIVATE)
            return pref.getBoolean("saveEcoState", false)
        }

    private val HDstate: Boolean
        get() {
            val pref = getSharedPreferences("saveHDState", MODE_PRIVATE)
            return pref.getBoolean("saveHDState", false)
        }



    /**
     * When eco is on, quality is left as it was, so the first eco start in a process uses the
     * companion's initial 10, and later ones reuse the last non-eco value (3 for HD, 2 otherwise).
     */
    private fun startRecord() {
        try {
            num = 1
            isrecording = true
            textOnOff!!.setText("Microphone Speaker is Turned On")
            imgPower!!.setImageResource(R.drawable.powerbutton1)
            img_mic!!.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.m1_on))

            // Eco mode records from the voice-communication source; either way an AudioLive is
            // created and started with MicMode.
            if (ecoState) {
                MicMode = MediaRecorder.AudioSource.VOICE_COMMUNICATION
                ech = true
            } else {
                MicMode = MediaRecorder.AudioSource.MIC
                ech = false
                if (HDstate) {
                    quality = 3
                    qua = false
                } else {
                    quality = 2
                    qua = true
                }
            }
            // Uses the values just set, plus sampleRate, which this class never changes from
            // 44100.
            audioLive = AudioLive(MicMode, sampleRate, quality)
            audioLive!!.start()
        } catch (ignored: NullPointerException) {
        }

    }

    fun onrecord() {
        if (isrecording) {
            stopRecord();
        } else {
            startRecord();
        }
    }



    /**
     * Stopping first means join() waits for the relay thread to end before the activity finishes.
     */
    override fun onBackPressed() {
        if (num == 1) {
            stopRecord()
        }
        finish()
    }

    override fun onDestroy() {
        unregisterReceiver(receiver)
        super.onDestroy()
    }

    /**
     * A relay left running is stopped and started again, so the new AudioLive reads the eco and HD
     * preferences as they are saved now.
     */
    override fun onResume() {
        super.onResume()
        if (isrecording) {
            stopRecord()
            startRecord()
        }
    }


    /**
     * Companion fields are shared by every MicPage instance and keep their values for the life of
     * the process; startRecord overwrites them before each AudioLive is created.
     */
    companion object {
        var MicMode: Int = 0
        var sampleRate: Int = 44100
        var quality: Int = 10
        var qua: Boolean = false
        var ech: Boolean = false
    }
}
