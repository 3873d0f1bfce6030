/*
 * Checks the way into the app under Robolectric. SplashScreen hands over to permissionScreen,
 * which either moves straight on to MainActivity or asks through Dexter, and the MainActivity and
 * MainMenu tiles start their screens. Each test builds an activity, acts on it, drains the main
 * looper and then pops the next started intent from the shadow application, so a null intent means
 * nothing was launched. Permissions are granted on the shadow application before a gate is built
 * to model ones already held, or after Dexter's prompt to model the user's answer.
 */
package com.altalin.BluetoothAutoConnect

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import com.altalin.BluetoothAutoConnect.Activities.ListOfAllMusics
import com.altalin.BluetoothAutoConnect.Activities.LoadFragments
import com.altalin.BluetoothAutoConnect.Activities.MainMenu
import com.altalin.BluetoothAutoConnect.Activities.MicPage
import com.altalin.BluetoothAutoConnect.Activities.Recording
import com.altalin.BluetoothAutoConnect.Activities.SaveAnnouncement
import com.altalin.BluetoothAutoConnect.Activities.SplashScreen
import com.altalin.BluetoothAutoConnect.Activities.permissionScreen
import com.karumi.dexter.DexterActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** The permissions that permissionScreen checks on this SDK (35). */
    private val permissions = arrayOf(
        Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_AUDIO,
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO,
        Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS,
        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_MEDIA_VIDEO
    )

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Pops the oldest launch not yet read, so every call consumes one intent and a second call
     * returns the next launch or null.
     */
    private fun started(): Intent? = shadowOf(app).nextStartedActivity

    /**
     * The looper is idled after the click so that anything the screen posted while handling it has
     * run before the launch is read.
     */
    private fun click(activity: Activity, id: Int): Intent? {
        activity.findViewById<View>(id).performClick()
        idle()
        return started()
    }

    @Test
    fun splashOpensThePermissionScreenAfterItsWait() {
        val splash = Robolectric.buildActivity(SplashScreen::class.java).setup().get()
        // setup() has already run create, start and resume, and the splash has launched nothing
        // yet, because the hand-over only comes after a wait.
        assertNull(started())
        var next: Intent? = null
        // Polls the real clock every 50 ms for up to 5 s, idling the looper each round; if nothing
        // starts in that time, next stays null and the !! below fails the test.
        val until = System.currentTimeMillis() + 5000
        while (next == null && System.currentTimeMillis() < until) {
            Thread.sleep(50); idle(); next = started()
        }
        assertEquals(permissionScreen::class.java.name, next!!.component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun permissionGatePassesStraightOnWhenEverythingIsHeld() {
        // With all of them held before the gate is built, MainActivity is launched during setup
        // itself, without any click.
        shadowOf(app).grantPermissions(*permissions)
        val gate = Robolectric.buildActivity(permissionScreen::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, started()!!.component!!.className)
        assertTrue(gate.isFinishing)
    }

    /** Presses okAllow, answers Dexter's system prompt with [grant] and returns the gate. */
    private fun answerPrompt(grant: Boolean): Activity {
        val gate = Robolectric.buildActivity(permissionScreen::class.java).setup().get()
        assertNull(started())
        // Without the permissions the gate waits for okAllow, and its click launches Dexter's own
        // activity to make the request.
        val prompt = click(gate, R.id.okAllow)!!
        assertEquals(DexterActivity::class.java.name, prompt.component!!.className)
        // Building DexterActivity from that intent makes it issue the system request, which the
        // shadow keeps as lastRequestedPermission.
        val dexter = Robolectric.buildActivity(DexterActivity::class.java, prompt).setup().get()
        val request = shadowOf(dexter).lastRequestedPermission
        // Compared as sets, so the order Dexter asks in does not matter.
        assertEquals(permissions.toSet(), request.requestedPermissions.toSet())
        // The grant is applied before the result is delivered, so any later permission check
        // agrees with the answer.
        if (grant) shadowOf(app).grantPermissions(*permissions)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        dexter.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, IntArray(permissions.size) { result }
        )
        idle()
        return gate
    }

    @Test
    fun okAllowAsksThroughDexterAndOpensMainActivityOnceAllAreGranted() {
        val gate = answerPrompt(grant = true)
        assertEquals(MainActivity::class.java.name, started()!!.component!!.className)
        assertTrue(gate.isFinishing)
    }

    @Test
    fun aPermanentDenialShowsPermissionDenied() {
        val gate = answerPrompt(grant = false)
        assertEquals("permission denied", ShadowToast.getTextOfLatestToast())
        assertTrue(!gate.isFinishing)
    }

    @Test
    fun mainActivityTilesOpenTheMenuAndThePairedDevices() {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(MainMenu::class.java.name, click(home, R.id.lin_mic)!!.component!!.className)
        // The first intent was already popped, so this one is only the second tile's launch.
        assertEquals(LoadFragments::class.java.name, click(home, R.id.lin_pairDevice)!!.component!!.className)
    }

    @Test
    fun mainMenuTilesOpenTheirScreensAndTheServiceIsBound() {
        val menu = Robolectric.buildActivity(MainMenu::class.java).setup().get()
        // Idling lets the service connection's callback run, and only after that are the binding
        // flag and the static service reference checked.
        idle()
        assertTrue(menu.isBinded)
        assertNotNull(MainMenu.mediaPlaybackService)
        for ((tile, screen) in listOf(
            R.id.llRealTimeMic to MicPage::class.java, R.id.rlAnnounce to Recording::class.java,
            R.id.llrlMusicList to ListOfAllMusics::class.java, R.id.rlcvMyCreation to SaveAnnouncement::class.java
        )) {
            val intent = click(menu, tile)!!
            assertEquals(screen.name, intent.component!!.className)
            // Every menu tile launch has to carry FLAG_ACTIVITY_CLEAR_TOP.
            assertTrue(intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        }
    }
}
