/*
 * Sends messages between parts of the app as broadcasts, keyed by an action string. Service-bound
 * messages carry an int key and value and use the service action, while UI-bound int, string or
 * int-map payloads go through EventManager with the UI action.
 */
package com.calnevia.purejiasu

import android.content.Context
import android.content.Intent

object VpnManager {
    fun sendMsg2Service(ctx: Context, key: Int, value: Int){
        sendMsg("com.calnevia.purejiasu.action.service", ctx, key, value)
    }
    fun sendIntMsg2UI(ctx: Context, name: String, i: Int){
        EventManager.SendInt(ctx, "com.calnevia.purejiasu.action.ui", name, i)
    }
    fun sendStringMsg2UI(ctx: Context, name: String, event: String){
        EventManager.SendString(ctx, "com.calnevia.purejiasu.action.ui", name, event)
    }

    fun sendMapIntMsg2UI(ctx: Context, name: String, event: MutableMap<String, Int>){
        EventManager.SendMapInt(ctx, "com.calnevia.purejiasu.action.ui", name, event)
    }
    fun sendMsg(action: String?, context: Context, key: Int, value: Int) {
        try {
            val intent = Intent(action)
            // Limiting the intent to this app's package keeps other apps from receiving the
            // broadcast.
            intent.setPackage(context.packageName)
            intent.putExtra("key", key)
            intent.putExtra("value", value)
            context.sendBroadcast(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
