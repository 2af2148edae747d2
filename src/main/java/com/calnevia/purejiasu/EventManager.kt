/*
 * Broadcasts values to receivers inside this app. Each of the three companion helpers builds an
 * Intent scoped to this package and names its action by joining action and name with a dot. It
 * attaches the payload as extras and sends it. No helper returns a status, so callers cannot tell
 * whether a receiver got the value.
 */
package com.calnevia.purejiasu

import android.content.Context
import android.content.Intent
import io.flutter.embedding.engine.FlutterEngine

class EventManager(val context: Context, val flutterEngine: FlutterEngine) {
    companion object {
        /**
         * setPackage limits delivery to receivers in this app. The action is "$action.$name", so
         * "com.calnevia.purejiasu.action.ui" with "event_states" matches the filter TileService
         * registers. The receiver reads the int under "key". Failures are only logged.
         */
        fun SendInt(context: Context, action: String, name: String, value: Int) {
            try {
                val intent = Intent()
                intent.setPackage("com.calnevia.purejiasu")
                intent.setAction("$action.$name")
                intent.putExtra("key", value)
                context.sendBroadcast(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Works like SendInt but stores a String under "key". A receiver reading that extra with
         * getIntExtra, as TileService does, gets its default value instead.
         */
        fun SendString(context: Context, action: String, name: String, event: String) {
            try {
                val intent = Intent()
                intent.setPackage("com.calnevia.purejiasu")
                intent.setAction("$action.$name")
                intent.putExtra("key", event)
                context.sendBroadcast(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Each map entry becomes its own int extra, named by its map key, so receivers look up
         * those names rather than "key". An empty map sends a broadcast with only the action.
         */
        fun SendMapInt(context: Context, action: String, name: String, event: Map<String, Int>) {
            try {
                val intent = Intent()
                intent.setPackage("com.calnevia.purejiasu")
                intent.setAction("$action.$name")
                event.forEach { (key, value) ->
                    intent.putExtra(key, value)
                }
                context.sendBroadcast(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
