package com.altalin.BluetoothAutoConnect

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.altalin.BluetoothAutoConnect.Activities.LoadFragments
import com.altalin.BluetoothAutoConnect.Activities.MainMenu

/**
 * Home screen, opened by permissionScreen and by the playback notification: lin_mic opens
 * MainMenu and lin_pairDevice the paired-device screen.
 */
class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        findViewById<View>(R.id.lin_mic).setOnClickListener {
            startActivity(Intent(this, MainMenu::class.java))
        }
        findViewById<View>(R.id.lin_pairDevice).setOnClickListener {
            startActivity(Intent(this, LoadFragments::class.java))
        }
    }
}
