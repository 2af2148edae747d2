/*
 * Checks the calls the engine makes back into MainActivity and VpnService: installing a downloaded
 * APK, hashing, reading device facts and broadcasting UI events. Each check that both classes
 * share runs the same assertions over a bound reference from each, so the two must stay alike.
 */
package com.calnevia.purejiasu

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Looper
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The engine's calls back into MainActivity and VpnService. */
@RunWith(RobolectricTestRunner::class)
class CallbackTest {
    private val app = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val service = Robolectric.buildService(VpnService::class.java).create().get()

    @Test
    fun updateOpensTheInstallerOnTheProvidersUri() {
        // The installer is opened only for a file that exists, so one is written into filesDir
        // first.
        val apk = File(app.filesDir, "update.apk").apply { writeText("apk") }

        for (install in listOf(activity::update, service::installApk)) {
            assertTrue(install(apk.path))
            // Taking the next started activity means each loop pass sees only the intent its own
            // call started.
            val intent = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            // The file goes out as a content URI under the app's provider authority, not as a file
            // path; the read grant in the flags lets the installer open it.
            assertEquals("content://com.calnevia.purejiasu.provider/files/update.apk", intent.data.toString())
            assertEquals("application/vnd.android.package-archive", intent.type)
            // Flags are compared whole, so any extra flag fails the check.
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.flags)
            assertFalse(install(File(app.filesDir, "missing.apk").path))
        }
    }

    @Test
    fun hashesAreLowercaseHexOnBothClasses() {
        for ((sha1, md5) in listOf(activity::sha1 to activity::md5, service::sha1 to service::md5)) {
            // The expected values are the lowercase SHA-1 (40 hex digits) and MD5 (32) digests of
            // "abc", with no separators.
            assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", sha1("abc"))
            assertEquals("900150983cd24fb0d6963f7d28e17f72", md5("abc"))
        }
    }

    @Test
    fun deviceFactsComeFromSettingsPrefsAndThePackageManager() {
        val os = "M:${Build.MANUFACTURER},m:${Build.MODEL},v:${Build.VERSION.RELEASE},s:${Build.VERSION.SDK_INT}"
        assertEquals(os, activity.getOsVersion())
        assertEquals(os, service.getOsVersion())
        for (facts in listOf(activity::getDeviceName, activity::getOldUuid, activity::getInstaller,
                             service::getDeviceName, service::getOldUuid, service::getInstaller)) {
            // With no Bluetooth name, no saved UUID and no installer recorded, each fact is an
            // empty string rather than null.
            assertEquals("", facts())
        }

        Settings.Secure.putString(app.contentResolver, "bluetooth_name", "Pixel")
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
            .putString("flutter.uuid_v2", "uuid-2").commit()
        app.packageManager.setInstallerPackageName(app.packageName, "com.android.vending")
        assertEquals(listOf("Pixel", "uuid-2", "com.android.vending"),
            listOf(activity.getDeviceName(), activity.getOldUuid(), activity.getInstaller()))
        assertEquals(listOf("Pixel", "uuid-2", "com.android.vending"),
            listOf(service.getDeviceName(), service.getOldUuid(), service.getInstaller()))
    }

    @Test
    fun uiEventsReachTheAppsReceivers() {
        val heard = mutableListOf<String>()
        // Records each broadcast as its action plus its extras sorted by key, so a map's entries
        // compare in a fixed order: up=3, down=4 is heard as [down=4, up=3].
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                heard.add(intent.action + " " + intent.extras!!.keySet().sorted().map { it + "=" + intent.extras!!.get(it) })
            }
        }, IntentFilter().apply {
            addAction("com.calnevia.purejiasu.action.ui.event_active")
            addAction("com.calnevia.purejiasu.action.ui.event_states")
            addAction("com.calnevia.purejiasu.action.ui.event_stats")
        }, Context.RECEIVER_NOT_EXPORTED)

        // The short name is appended to the action prefix, so event_states becomes
        // com.calnevia.purejiasu.action.ui.event_states; a single int or string travels under the
        // extra key.
        VpnManager.sendIntMsg2UI(app, "event_states", 2)
        VpnManager.sendStringMsg2UI(app, "event_active", "on")
        VpnManager.sendMapIntMsg2UI(app, "event_stats", mutableMapOf("up" to 3, "down" to 4))
        // Broadcasts are delivered on the main looper, so nothing is heard before it idles; they
        // then arrive in the order sent.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(
            "com.calnevia.purejiasu.action.ui.event_states [key=2]",
            "com.calnevia.purejiasu.action.ui.event_active [key=on]",
            "com.calnevia.purejiasu.action.ui.event_stats [down=4, up=3]"), heard)
    }
}
