/*
 * Walks the quick settings tile through its states: it shows a running tunnel as active, a click
 * while active stops the tunnel, a click while inactive opens MainActivity, and state broadcasts
 * update the tile only while it is listening.
 */
package com.calnevia.purejiasu

import android.os.Looper
import android.service.quicksettings.Tile
import com.peltaren.bridge.NativeBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TileTest {
    @Test
    fun tileShowsAndStopsTheTunnelThenOpensTheApp() {
        val app = RuntimeEnvironment.getApplication()
        // The tunnel is started first, so the tile's first look must read it as running.
        startVpnService("true")
        val service = Robolectric.buildService(TileService::class.java).create().get()
        val idle = { shadowOf(Looper.getMainLooper()).idle() }

        service.onStartListening()
        assertEquals(Tile.STATE_ACTIVE, service.qsTile.state)
        assertEquals("VPN", service.qsTile.label)
        assertEquals(R.drawable.ic_notify, service.qsTile.icon.resId)

        service.onClick()
        idle()
        assertFalse(NativeBridge.tunnelIsRunning())
        assertEquals(Tile.STATE_INACTIVE, service.qsTile.state)

        service.onClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        // A broadcast of 2 while listening turns the tile active again.
        VpnManager.sendIntMsg2UI(app, "event_states", 2)
        idle()
        assertEquals(Tile.STATE_ACTIVE, service.qsTile.state)
        // Once listening has stopped, a 0 broadcast leaves the tile active.
        service.onStopListening()
        VpnManager.sendIntMsg2UI(app, "event_states", 0)
        idle()
        assertEquals(Tile.STATE_ACTIVE, service.qsTile.state)
    }
}
