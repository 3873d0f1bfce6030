/*
 * Shows the splash layout, then a background thread sleeps 500 ms, opens permissionScreen and
 * finishes this activity so that Back does not return to it.
 */
package com.altalin.BluetoothAutoConnect.Activities

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.altalin.BluetoothAutoConnect.R

class SplashScreen : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_screen)

        val thread: Thread = object : Thread() {
            override fun run() {
                try {
                    sleep(500)

                    startActivity(Intent(this@SplashScreen, permissionScreen::class.java))
                    finish()
                } catch (e: Exception) {
                }
            }
        }

        thread.start()
    }


}
