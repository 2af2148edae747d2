/*
 * Checks the two values that the activity and the service hand to the native engine, read back
 * through AoxStandIn: the manager context, which loadLibrary sets and destroy clears, and the
 * formatted device id.
 */
package com.calnevia.purejiasu

import android.provider.Settings
import com.peltaren.bridge.AoxStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EngineTest {
    @Test
    fun loadLibraryStartsTheManagerAndOnDestroyStopsIt() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()

        assertEquals("Library loaded successfully", activity.call("loadLibrary").value)
        assertSame(activity, AoxStandIn.managerContext())
        // Destroying the activity must stop the manager, which releases its context.
        controller.destroy()
        assertNull(AoxStandIn.managerContext())
    }

    @Test
    fun deviceIdReachesTheEngineFromBothClasses() {
        val service = Robolectric.buildService(VpnService::class.java).create().get()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        // The id's text fills the last 16 digits after a fixed prefix, left-padded with zeros, so
        // abc becomes 0000-000000000abc.
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        activity.getDeviceIdCustom()
        assertEquals("d0300000-0000-0000-0123-456789abcdef", AoxStandIn.deviceId())

        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "abc")
        service.getDeviceIdCustom()
        assertEquals("d0300000-0000-0000-0000-000000000abc", AoxStandIn.deviceId())

        // With no ANDROID_ID, the text WRONG UUID is padded in the same way.
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, null)
        activity.getDeviceIdCustom()
        assertEquals("d0300000-0000-0000-0000-00WRONG UUID", AoxStandIn.deviceId())
    }
}
