/*
 * Lets the user into MainActivity only once a set of runtime permissions is held; the set depends
 * on whether the device runs API 33 (TIRAMISU) or higher. onCreate first checks the current
 * grants, and if every one is held it starts MainActivity and finishes. Otherwise the okAllow
 * button requests the same set through Dexter. Its listener opens MainActivity when all
 * permissions are granted and shows a toast when any is permanently denied.
 */
package com.altalin.BluetoothAutoConnect.Activities

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.altalin.BluetoothAutoConnect.MainActivity
import com.altalin.BluetoothAutoConnect.R

class permissionScreen : AppCompatActivity() {

    companion object {
        /**
         * This array is used only for the startup check in onCreate. The Dexter request below
         * lists the same permissions inline, so any change here must be mirrored there or the
         * check and the request will disagree.
         */
        private val android13Permissions = arrayOf(
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_MEDIA_VIDEO
        )

        /**
         * This list is checked below API 33. It holds the external-storage permissions and
         * includes neither BLUETOOTH_CONNECT nor POST_NOTIFICATIONS.
         */
        private val belowAndroid13Permissions = arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
    }

    /**
     * Recomputed in onCreate, it ends true only if no permission in the chosen list is denied.
     */
    var allPermissionsGranted = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_permission_screen)

        // The loop assumes every permission is granted, then clears the flag and stops at the
        // first one not reported as PERMISSION_GRANTED. Example: on API 33 with all but
        // POST_NOTIFICATIONS granted, the flag is cleared at that entry, so the screen stays and
        // waits for the button.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            allPermissionsGranted = true
            for (permission in android13Permissions) {
                if (ContextCompat.checkSelfPermission(
                        this,
                        permission
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    allPermissionsGranted = false
                    break
                }
            }
            if (allPermissionsGranted == true) {
                // finish() does not stop onCreate, so the rest of the method still runs and sets
                // up the button listener.
                startActivity(Intent(this, MainActivity::class.java))
                finish()
            }
        } else {
            allPermissionsGranted = true
            for (permission in belowAndroid13Permissions) {
                if (ContextCompat.checkSelfPermission(
                        this,
                        permission
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    allPermissionsGranted = false
                    break
                }

            }
            if (allPermissionsGranted == true) {
                startActivity(Intent(this, MainActivity::class.java))
                finish()
            }
        }
        // Inside the anonymous MultiplePermissionsListener, this refers to the listener, so the
        // activity is kept here for Dexter, Intent and Toast.
        val screen = this
        findViewById<Button>(R.id.okAllow).setOnClickListener {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // onSameThread makes Dexter call the listeners on the thread that ran check(),
                // which here is the main thread running the click handler, so startActivity,
                // finish and Toast run on the UI thread. Errors from Dexter itself go to the error
                // listener, which only shows a toast.
                Dexter.withContext(screen)
                    .withPermissions(
                        Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.READ_MEDIA_AUDIO,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.POST_NOTIFICATIONS,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.READ_MEDIA_VIDEO

                        )
                    .withListener(object : MultiplePermissionsListener {
                        // The two checks run independently. If some permission is denied but none
                        // permanently, neither branch fires, and the user stays here and can press
                        // the button again.
                        override fun onPermissionsChecked(report: MultiplePermissionsReport) {
                            if (report.areAllPermissionsGranted() == true) {
                                startActivity(Intent(screen, MainActivity::class.java))
                                finish()
                            }
                            if (report.isAnyPermissionPermanentlyDenied()) {
                                Toast.makeText(screen, "permission denied", Toast.LENGTH_SHORT)
                                    .show()
                            }
                        }

                        // Goes straight on to the system prompt without showing any explanation
                        // first.
                        override fun onPermissionRationaleShouldBeShown(
                            permissions: List<PermissionRequest>,
                            token: PermissionToken
                        ) {
                            token.continuePermissionRequest()
                        }

                    }).withErrorListener { error ->
                        Toast.makeText(
                            applicationContext,
                            "Error occurred! ",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    .onSameThread()
                    .check()

            } else {

                // Same flow as the branch above, using the pre-API 33 list. The two listeners are
                // identical, so a change to one has to be copied to the other.
                Dexter.withContext(screen)
                    .withPermissions(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                        )
                    .withListener(object : MultiplePermissionsListener {
                        override fun onPermissionsChecked(report: MultiplePermissionsReport) {
                            if (report.areAllPermissionsGranted() == true) {
                                startActivity(Intent(screen, MainActivity::class.java))
                                finish()
                            }
                            if (report.isAnyPermissionPermanentlyDenied()) {
                                Toast.makeText(screen, "permission denied", Toast.LENGTH_SHORT)
                                    .show()
                            }
                        }

                        override fun onPermissionRationaleShouldBeShown(
                            permissions: List<PermissionRequest>,
                            token: PermissionToken
                        ) {
                            token.continuePermissionRequest()
                        }

                    }).withErrorListener { error ->
                        Toast.makeText(
                            applicationContext,
                            "Error occurred! ",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    .onSameThread()
                    .check()

            }
        }

    }
}
