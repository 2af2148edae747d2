// The start, not a test: Robolectric stands in for the phone. Android launches the manifest's
// launcher activity, then the Flutter UI's first calls are made on its channel, as the Dart side
// would, and each answer is printed. Run: mvn -B -q test -Dtest=AppStart
package com.calnevia.purejiasu

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        println("launching ${launch.component!!.className}")
        val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<MainActivity>, launch)
            .setup().get()
        for (method in listOf("getFlavor", "loadLibrary")) {
            activity.flutterEngine!!.dartExecutor.binaryMessenger.invokeMethod(
                "com.calnevia.purejiasu", MethodCall(method, null), object : MethodChannel.Result {
                    override fun success(result: Any?) = println("$method -> $result")
                    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                        println("$method -> error $errorCode: $errorMessage ($errorDetails)")
                    override fun notImplemented() = println("$method -> not implemented")
                })
        }
    }
}
