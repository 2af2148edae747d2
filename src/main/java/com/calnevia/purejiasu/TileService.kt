/*
 * Backs a Quick Settings tile that shows and toggles the tunnel. When the tile starts listening,
 * its state is set from the native tunnelIsRunning check. After that, a receiver for the
 * event_states broadcast keeps the state current. The receiver is registered in onStartListening
 * and removed in onStopListening, so those two calls must stay paired. Tapping an inactive tile
 * opens MainActivity, and tapping an active one sends the stop command to the service.
 */
package com.calnevia.purejiasu

import android.annotation.TargetApi
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.Icon
import android.os.Build
import android.service.quicksettings.Tile
import android.util.Log
import com.peltaren.bridge.NativeBridge

@TargetApi(Build.VERSION_CODES.N)//VERSION_CODES.N=24.
class TileService: android.service.quicksettings.TileService() {
    var receiver: Receiver? = null

    class Receiver(val service: TileService): BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            Log.d("com.calnevia.purejiasu", "TileService.Receiver.onReceive")
            if (intent != null) {
                // Any other int, including the -1 default when "key" is absent, leaves the tile
                // unchanged.
                when(intent.getIntExtra("key", -1)){
                    Constants.STATE_STOPPED -> {
                        Log.d("com.calnevia.purejiasu", "TileService.Receiver.onReceive STOPPED")
                        service.setState(Tile.STATE_INACTIVE)
                    }
                    Constants.STATE_STARTED -> {
                        Log.d("com.calnevia.purejiasu", "TileService.Receiver.onReceive STARTED")
                        service.setState(Tile.STATE_ACTIVE)
                    }
                }
            }
        }
    }

    /**
     * qsTile can be null, so every access is null-safe. The label and icon are reset on each
     * update before updateTile pushes the change.
     */
    fun setState(s: Int){
        this.qsTile?.state = s
        qsTile?.setLabel(resources.getString(R.string.title))
        qsTile?.setIcon(Icon.createWithResource(this.applicationContext, R.drawable.ic_notify))
        qsTile?.updateTile()
        Log.d("com.calnevia.purejiasu", "TileService.setState = $s")
    }

    override fun onStartListening() {
        Log.d("com.calnevia.purejiasu", "TileService.onStartListening")
        // The tile can show in a process where nothing else has loaded the engine yet.
        System.loadLibrary("aox")
        if (!NativeBridge.tunnelIsRunning()) {
            Log.i("com.calnevia.purejiasu", "TileService.onStartListening, vpn not running and set state to inactive")
            setState(Tile.STATE_INACTIVE)
        } else {
            Log.i("com.calnevia.purejiasu", "TileService.onStartListening, vpn is running and set state to active")
            setState(Tile.STATE_ACTIVE)
        }
        super.onStartListening()
        // A new receiver is created on each listening start and overwrites the field, which
        // onStopListening then unregisters and clears.
        receiver = Receiver(this)
        registerReceiver(receiver, IntentFilter("com.calnevia.purejiasu.action.ui.event_states"))
    }

    override fun onStopListening() {
        Log.d("com.calnevia.purejiasu", "TileService.onStopListening")
        unregisterReceiver(receiver)
        receiver = null
        super.onStopListening()
    }

    override fun onClick() {
        Log.d("com.calnevia.purejiasu", "TileService.onClick")
        super.onClick()
        // Any other state, such as STATE_UNAVAILABLE or a null tile, ignores the tap.
        when (this.qsTile?.state) {
            Tile.STATE_INACTIVE -> {
                Log.i("com.calnevia.purejiasu", "TileService.onClick, ready to start ui for enable vpn")
                val intent = Intent(applicationContext, MainActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivityAndCollapse(intent)
            }
            Tile.STATE_ACTIVE -> {
                Log.i("com.calnevia.purejiasu", "TileService.onClick, stop vpn")
                VpnManager.sendMsg2Service(this, Constants.MSG_COMMAND, Constants.COMMAND_STOP)
            }
        }
    }

}
