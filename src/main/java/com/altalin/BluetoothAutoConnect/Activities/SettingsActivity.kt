/*
 * Lets the user toggle two shared MicPage flags, ech and qua, and choose a value for
 * MicPage.sampleRate. Each choice is saved to its own SharedPreferences file. Clicking an
 * ImageView flips its flag, mirrors the flag into the matching SwitchCompat and saves it. Moving
 * the seekbar sets the rate and saves the position. onResume runs after onCreate has bound every
 * view, so it can read the saved values back into the switches and the seekbar; every !! access
 * relies on that binding having happened first.
 */
package com.altalin.BluetoothAutoConnect.Activities

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import com.altalin.BluetoothAutoConnect.R

class SettingsActivity : AppCompatActivity() {
    var rateSeekbar : SeekBar? = null
    var swEchoNoise : ImageView? = null
    var swHighQuality : ImageView? = null
    var SwitchNC : SwitchCompat? = null
    var SwitchHQ : SwitchCompat? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        rateSeekbar = findViewById(R.id.seekbarRate)
        swEchoNoise = findViewById(R.id.swEchoNoise)
        swHighQuality = findViewById(R.id.swHighQuality)
        SwitchNC = findViewById(R.id.SwitchNC)
        SwitchHQ = findViewById(R.id.SwitchHQ)

        // MicPage.ech, not the switch, decides the new state. If the flag and SwitchNC differ, a
        // click follows the flag, then forces the switch and the saved value to match it.
        swEchoNoise!!.setOnClickListener {
            if (MicPage.ech) {
                MicPage.ech = false
                SwitchNC!!.isChecked=false
                saveEcoState(false)
            } else {
                MicPage.ech = true
                SwitchNC!!.isChecked=true
                saveEcoState(true)
            }
        }

        // The image stays shown in both states: SwitchHQ only mirrors the state, so this image is
        // what turns high quality off again.
        swHighQuality!!.setOnClickListener {
            if (MicPage.qua) {
                MicPage.qua = false
                swHighQuality!!.visibility = View.VISIBLE
                SwitchHQ!!.isChecked=false
                saveHDState(false)
            } else {
                MicPage.qua = true
                SwitchHQ!!.isChecked=true
                swHighQuality!!.visibility = View.VISIBLE

                saveHDState(true)
            }
        }

        // A max of 5 gives six positions, 0 to 5. The bar starts at 5 until onResume moves it to
        // the saved position.
        rateSeekbar!!.setMax(5)
        rateSeekbar!!.setProgress(5)

        // Each seekbar position selects a recording sample rate
        rateSeekbar!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Example: dragging to position 2 sets MicPage.sampleRate to 11025 and stores 2.
            // Position 5 matches no branch, so neither the rate nor the stored position changes.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                when (progress) {
                    0 -> {
                        MicPage.sampleRate = 44100
                        saveSeekbarState(progress)
                    }
                    1 -> {
                        MicPage.sampleRate = 8000
                        saveSeekbarState(progress)
                    }
                    2 -> {
                        MicPage.sampleRate = 11025
                        saveSeekbarState(progress)
                    }
                    3 -> {
                        MicPage.sampleRate = 16000
                        saveSeekbarState(progress)
                    }
                    4 -> {
                        MicPage.sampleRate = 22050
                        saveSeekbarState(progress)
                    }
                }
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }
            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })
    }

    override fun onResume() {
        super.onResume()

        // If nothing has been saved yet, getSeekbarState returns 0. A progress different from the
        // current one makes SeekBar call onProgressChanged with fromUser false, which rewrites
        // MicPage.sampleRate and saves the position again. For example, a stored 3 moves the bar
        // from 5 to 3 and sets the rate to 16000.
        when (getSeekbarState()) {
            0 -> rateSeekbar!!.setProgress(0)
            1 -> rateSeekbar!!.setProgress(1)
            2 -> rateSeekbar!!.setProgress(2)
            3 -> rateSeekbar!!.setProgress(3)
            4 -> rateSeekbar!!.setProgress(4)
            5 -> rateSeekbar!!.setProgress(5)
        }

        // Only the switches are restored from preferences here; MicPage.ech and MicPage.qua keep
        // whatever values they already hold.
        if (getEcoState() == true) {
            SwitchNC!!.isChecked=true

        }else SwitchNC!!.isChecked=false

        if (getHDState() == true) {
            SwitchHQ!!.isChecked=true

        }else SwitchHQ!!.isChecked=false
    }

    /**
     * Each setting lives in a private preferences file named after its own key. apply() updates
     * the in-memory value at once and writes to disk in the background, so the matching getter
     * called straight after already sees the new value.
     */
    private fun saveEcoState(b: Boolean) {
        val sharedPreferences = getSharedPreferences(
            "saveEcoState",
            MODE_PRIVATE
        )
        val editor = sharedPreferences.edit()
        editor.putBoolean("saveEcoState", b)
        editor.apply()
    }

    private fun getEcoState(): Boolean {
        val sharedPreferences = getSharedPreferences(
            "saveEcoState",
            MODE_PRIVATE
        )
        return sharedPreferences.getBoolean("saveEcoState", false)
    }

    private fun saveHDState(b: Boolean) {
        val sharedPreferences = getSharedPreferences(
            "saveHDState",
            MODE_PRIVATE
        )
        val editor = sharedPreferences.edit()
        editor.putBoolean("saveHDState", b)
        editor.apply()
    }

    private fun getHDState(): Boolean {
        val sharedPreferences = getSharedPreferences(
            "saveHDState",
            MODE_PRIVATE
        )
        return sharedPreferences.getBoolean("saveHDState", false)
    }

    private fun saveSeekbarState(progress: Int) {
        val sharedPreferences = getSharedPreferences(
            "saveSeekbarState",
            MODE_PRIVATE
        )
        val editor = sharedPreferences.edit()
        editor.putInt("saveSeekbarState", progress)
        editor.apply()
    }

    private fun getSeekbarState(): Int {
        val sharedPreferences = getSharedPreferences(
            "saveSeekbarState",
            MODE_PRIVATE
        )
        return sharedPreferences.getInt("saveSeekbarState", 0)
    }
}
