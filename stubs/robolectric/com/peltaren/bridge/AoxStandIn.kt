// Reads back what the stand-in for the native engine (stubs/aox/aox.c) was handed; the real engine
// has no such calls. The library must already be loaded, as the app's own classes do.
package com.peltaren.bridge

object AoxStandIn {
    /** The context startManager keeps, or null once stopManager has released it. */
    external fun managerContext(): Any?

    /** The last id handed to passDeviceId, or "" before any. */
    external fun deviceId(): String
}
