/*
 * Declares JNI entry points into the native library, which MainActivity and TileService load as
 * "aox". Calling them before that load throws UnsatisfiedLinkError.
 */
package com.peltaren.bridge

import android.content.Context
import android.content.res.AssetManager

class NativeBridge {
    external fun startManager(context: Context, assetManager: AssetManager)
    external fun stopManager(): Int
    external fun startTunnel(context: Context, assets: AssetManager, fd: Int): Int
    external fun stopTunnel():Int
    companion object {
        external fun tunnelIsRunning(): Boolean
        external fun passDeviceId(deviceId: String)
    }
}
