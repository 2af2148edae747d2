/*
 * Drives MainActivity's method channel as the Dart side would, checking the flavor answer, the
 * fallback for an unknown method and the title string. Answer and call are also used by
 * EngineTest.
 */
package com.calnevia.purejiasu

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** What the Dart side gets back from one method call. */
class Answer : MethodChannel.Result {
    /**
     * Each field records one way a call can end; fields that are not reached keep their defaults.
     */
    var value: Any? = null
    var errorCode: String? = null
    var notImplemented = false

    override fun success(result: Any?) {
        value = result
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        this.errorCode = errorCode
    }

    override fun notImplemented() {
        notImplemented = true
    }
}

/** Makes a call on the app's channel as the Flutter UI would. */
fun MainActivity.call(method: String): Answer {
    val answer = Answer()
    // invokeMethod reaches the handler directly, so the answer is filled in by the time call
    // returns; flutterEngine is null before onCreate.
    flutterEngine!!.dartExecutor.binaryMessenger.invokeMethod("com.calnevia.purejiasu", MethodCall(method, null), answer)
    return answer
}

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun launchAnswersTheChannel() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        assertEquals("rambutan", activity.call("getFlavor").value)
        assertTrue(activity.call("noSuchMethod").notImplemented)
        assertEquals("VPN", activity.resources.getString(R.string.title))
    }
}
