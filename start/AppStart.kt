package com.altalin.BluetoothAutoConnect

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.karumi.dexter.DexterActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app as Android would, with Robolectric as the host: the launcher activity first, then
 * each activity that the app starts, printing its class and the texts it shows. At the system's
 * permission prompt every permission is granted, as a user would; on the home screen the user
 * taps lin_mic. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun show(activity: Activity) =
        println("${activity.javaClass.name}: ${texts(activity.window.decorView).filter { it.isNotEmpty() }}")

    /** Waits, as the device's clock runs, until the app starts its next activity. */
    private fun nextStarted(): Intent {
        val until = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            val intent = shadowOf(app).nextStartedActivity
            if (intent != null && intent.component != null) return intent
            Thread.sleep(50)
        }
        throw AssertionError("the app started no activity")
    }

    private fun launch(intent: Intent): Activity {
        val activity = Robolectric.buildActivity(
            Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent
        ).setup().get()
        show(activity)
        return activity
    }

    @Test
    fun start() {
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        launch(launcher)
        val gate = launch(nextStarted())
        gate.findViewById<View>(R.id.okAllow).performClick()
        val prompt = launch(nextStarted()) as DexterActivity
        val request = shadowOf(prompt).lastRequestedPermission
        println("system prompt: ${request.requestedPermissions.toList()}, all granted")
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        prompt.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED }
        )
        val home = launch(nextStarted())
        home.findViewById<View>(R.id.lin_mic).performClick()
        launch(nextStarted())
    }
}
