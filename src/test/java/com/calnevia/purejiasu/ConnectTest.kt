/*
 * Covers starting and stopping the tunnel: MainActivity asks for VPN consent before starting
 * VpnService, the service runs the engine only when login_status.txt reads true, and a state is
 * broadcast, 2 on start and 0 on stop. heardStates must be registered before startVpnService so
 * that the first 2 is caught. The engine's running flag is read through a static call, so every
 * test stops the engine afterwards.
 */
package com.calnevia.purejiasu

import android.app.Activity
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import com.peltaren.bridge.NativeBridge
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowVpnService
import java.io.File

/** The ints broadcast on the UI's state action, as the tile and the UI hear them. */
fun heardStates(): MutableList<Int> {
    val states = mutableListOf<Int>()
    RuntimeEnvironment.getApplication().registerReceiver(object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A broadcast without an int under key is recorded as -1.
            states.add(intent.getIntExtra("key", -1))
        }
    }, IntentFilter("com.calnevia.purejiasu.action.ui.event_states"), Context.RECEIVER_NOT_EXPORTED)
    return states
}

/** Starts VpnService as MainActivity does, signed in or not, and idles until its broadcasts are out. */
fun startVpnService(loggedIn: String?): Pair<VpnService, Int> {
    val app = RuntimeEnvironment.getApplication()
    // With null no file is written, so the service finds no sign-in at all; a trailing newline, as
    // in "true\n", still counts as signed in.
    if (loggedIn != null) File(app.filesDir, "login_status.txt").writeText(loggedIn)
    // Building with an intent gives controller.intent a value, and onStartCommand is then called
    // by hand with start id 1.
    val controller = Robolectric.buildService(VpnService::class.java, Intent(app, VpnService::class.java)).create()
    val result = controller.get().onStartCommand(controller.intent, 0, 1)
    shadowOf(Looper.getMainLooper()).idle()
    return controller.get() to result
}

@RunWith(RobolectricTestRunner::class)
class ConnectTest {
    @After
    fun stopEngine() {
        if (NativeBridge.tunnelIsRunning()) NativeBridge().stopTunnel()
    }

    @Test
    fun startTunnelAsksForConsentThenStartsTheService() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val app = shadowOf(RuntimeEnvironment.getApplication())

        // A non-null prepare result means consent is still needed: startTunnel answers false and
        // launches the consent with request code 0.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        assertFalse(activity.startTunnel())
        val consent = shadowOf(activity).nextStartedActivityForResult
        assertEquals(0, consent.requestCode)
        // Cancelling the consent starts nothing; only RESULT_OK starts the service.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null)
        assertNull(app.nextStartedService)
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        assertEquals(VpnService::class.java.name, app.nextStartedService.component!!.className)

        // Null means consent was already given, so the service starts at once and the call answers
        // true.
        ShadowVpnService.setPrepareResult(null)
        assertTrue(activity.startTunnel())
        assertEquals(VpnService::class.java.name, app.nextStartedService.component!!.className)
    }

    @Test
    fun signedInStartHandsTheTunToTheEngineInTheForeground() {
        val states = heardStates()
        val (service, result) = startVpnService("true\n")

        assertEquals(Service.START_STICKY, result)
        assertTrue(NativeBridge.tunnelIsRunning())
        assertEquals(listOf(2), states)
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(1, shadowOf(service).lastForegroundNotificationId)
        assertEquals("AOX_CHANNEL", notification.channelId)
        assertEquals("VPN: Connected", shadowOf(notification).contentTitle)

        // A second start with a null intent, as a sticky restart delivers, broadcasts no further
        // state.
        service.onStartCommand(null, 0, 2)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(2), states)
    }

    @Test
    fun startIsBlockedUnlessSignedIn() {
        // Both a missing file and "false" give START_NOT_STICKY; the service stops itself and the
        // engine never starts.
        for (loggedIn in listOf(null, "false")) {
            val (service, result) = startVpnService(loggedIn)
            assertEquals(Service.START_NOT_STICKY, result)
            assertTrue(shadowOf(service).isStoppedBySelf)
            assertFalse(NativeBridge.tunnelIsRunning())
        }
    }

    @Test
    fun stopCommandStopsTheEngineAndTheService() {
        val states = heardStates()
        val (service, _) = startVpnService("true")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        // The call answers true; the engine and the service are checked only after idling, when
        // the 0 broadcast has been delivered.
        assertTrue(activity.stopTunnnel())
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(NativeBridge.tunnelIsRunning())
        assertEquals(listOf(2, 0), states)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun destroyStopsTheEngine() {
        val states = heardStates()
        val (service, _) = startVpnService("true")

        // onDestroy alone, with no stop command, must stop the engine and broadcast 0.
        service.onDestroy()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(NativeBridge.tunnelIsRunning())
        assertEquals(listOf(2, 0), states)
    }

    @Test
    fun protectFdAnswersTheHostsProtect() {
        val (service, _) = startVpnService(null)

        // protectFd answers false here and logs the failure under the package's tag.
        assertFalse(service.protectFd(0))
        assertTrue(ShadowLog.getLogsForTag("com.calnevia.purejiasu").any { it.msg == "VpnService.protectFd, protect fd failed" })
    }
}
