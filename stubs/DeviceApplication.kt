package com.altalin.BluetoothAutoConnect.stubs

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Environment
import com.altalin.BluetoothAutoConnect.Services.MediaPlaybackService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

/**
 * Stand-in for the device (Robolectric only, not part of the app): what Android does for the app
 * that Robolectric does not do by itself. It creates MediaPlaybackService for bindService, as
 * Android does for BIND_AUTO_CREATE, installs the media provider (MediaStoreProvider), and lays
 * the public folders (Music, ...) inside the shared storage, where a device has them.
 */
class DeviceApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        val intent = Intent(this, MediaPlaybackService::class.java)
        val service = Robolectric.buildService(MediaPlaybackService::class.java, intent).create().get()
        shadowOf(this).setComponentNameAndServiceForBindService(
            ComponentName(this, MediaPlaybackService::class.java), service.onBind(intent)
        )
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath())
    }
}
