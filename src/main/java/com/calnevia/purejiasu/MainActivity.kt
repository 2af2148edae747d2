/*
 * Hosts the Flutter UI and connects it to the native tunnel library and the VPN service.
 * configureFlutterEngine registers plugins and installs a method-channel handler, whose
 * loadLibrary call loads the native library and creates the bridge that onDestroy later stops.
 * startTunnel asks for VPN consent first. start then runs either at once or from onActivityResult
 * once consent is granted. prefs is set in onCreate and read by getOldUuid, and the remaining
 * helpers report device, build and installer details or hand an APK to the system installer.
 */
package com.calnevia.purejiasu

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import androidx.annotation.RequiresApi
import androidx.core.content.FileProvider
import com.peltaren.bridge.NativeBridge
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import java.io.File
import java.security.MessageDigest

class MainActivity : FlutterFragmentActivity() {
    /**
     * Replaced with a fresh instance on every loadLibrary call, and startManager runs again each
     * time. Only the latest instance is stopped in onDestroy.
     */
    lateinit var bridge: NativeBridge
    lateinit var prefs: SharedPreferences
    /**
     * Returns true only when consent is already held and the service start was requested. False
     * means the consent screen was shown, and its outcome arrives in onActivityResult under
     * request code 0.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    fun startTunnel(): Boolean {
        Log.i("com.calnevia.purejiasu", "MainActivity.startTunnel, called")
        val vpnPrepareIntent: Intent? = android.net.VpnService.prepare(this)
        if (vpnPrepareIntent != null) {
            Log.d("com.calnevia.purejiasu", "MainActivity.startTunnel, vpn prepare")
            startActivityForResult(vpnPrepareIntent, 0)
            return false
        } else {
            Log.d("com.calnevia.purejiasu", "MainActivity.startTunnel, vpn start")
            this.start()
            return true
        }
    }
    /**
     * Always returns true whatever the service does with the stop command.
     */
    fun stopTunnnel(): Boolean {
        Log.i("com.calnevia.purejiasu", "MainActivity.stopTunnel, send stop command to vpn service")
        VpnManager.sendMsg2Service(this, Constants.MSG_COMMAND, Constants.COMMAND_STOP)
        Log.i("com.calnevia.purejiasu", "MainActivity.stopTunnel, send stop command to vpn service ok")
        return true
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        Log.i("com.calnevia.purejiasu","MainActivity.configureFlutterEngine, Called")
        GeneratedPluginRegistrant.registerWith(flutterEngine)
        super.configureFlutterEngine(flutterEngine)
        // callFlutterMethod reads the activity's flutterEngine property rather than this
        // parameter. If that property is null, the !! throws and the surrounding catch only prints
        // the stack trace.
        callFlutterMethod()
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d("com.calnevia.purejiasu","MainActivity.onCreate, Called")
        super.onCreate(savedInstanceState)
        prefs = applicationContext.getSharedPreferences(
            "FlutterSharedPreferences", Context.MODE_PRIVATE)
    }
    fun callFlutterMethod() {
        try {
            // Each call gets one reply: getFlavor returns the fixed flavor string, loadLibrary
            // returns success or LOAD_LIB_ERROR, and any other method name gets notImplemented.
            MethodChannel(flutterEngine!!.dartExecutor.binaryMessenger, "com.calnevia.purejiasu").setMethodCallHandler { call, result ->
                if (call.method == "getFlavor") {
                    result.success(getFlavor())
                }
                else if (call.method == "loadLibrary") {
                    try {
                        System.loadLibrary("aox")
                        bridge = NativeBridge()
                        bridge.startManager(this, assets)
                        result.success("Library loaded successfully")
                    } catch (e: UnsatisfiedLinkError) {
                        // Only a link failure maps to LOAD_LIB_ERROR, with the error's localized
                        // text as details.
                        result.error("LOAD_LIB_ERROR", "Failed to load native library", e.localizedMessage)
                    }

                }
                else {
                    result.notImplemented()
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
            println("Error" + Unit)
        }
    }
    @RequiresApi(Build.VERSION_CODES.O)
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 0 matches startTunnel's consent request; a declined consent starts nothing.
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                this.start()
            }
        }
    }

    override fun onDestroy() {
        Log.i("com.calnevia.purejiasu", "MainActivity::onDestroy, called")
        try {
            // Throws when loadLibrary never ran, because bridge is then uninitialized. The empty
            // catch lets super.onDestroy still run.
            bridge.stopManager()
        } catch (_: Exception) {}

        super.onDestroy()
    }

    private fun start() {
        // Targets the app's own VpnService class, since android.net.VpnService appears only fully
        // qualified. Above API 25 the service is started as a foreground service, and the returned
        // ComponentName is only logged.
        val intent = Intent(applicationContext, VpnService::class.java)
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            Log.d("com.calnevia.purejiasu", "MainActivity.start::startForegroundService = " + startForegroundService(intent))
        }else{
            Log.d("com.calnevia.purejiasu", "MainActivity.start::startForegroundService = " + startService(intent))
        }
    }

    // Builds a hyphenated UUID from the device id with a "d03" prefix and hands it to the native side.
    fun getDeviceIdCustom() {
        // Example: a 16-character id gets 13 leading zeros, giving 3 + 29 = 32 characters, which
        // hyphenateUUID splits 8-4-4-4-12. An id longer than 29 characters makes hyphenateUUID's
        // require throw.
        getDeviceIdCustomV2 { id ->
            NativeBridge.passDeviceId(hyphenateUUID("d03" + id.padStart(29, '0')))
        }
    }
    /**
     * Calls back synchronously with ANDROID_ID. A null id (through !!), a failed lookup or an
     * exception thrown by the callback itself lands in the catch, so the callback then runs,
     * possibly a second time, with "WRONG UUID".
     */
    fun getDeviceIdCustomV2(callback: (String) -> Unit) {
        try {
            val id = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
            Log.d("com.calnevia.purejiasu", "MainActivity.getDeviceIdV2: type=android, id=${id}")
            callback(id!!)
        } catch (e: Exception) {
            Log.d("com.calnevia.purejiasu", "MainActivity.getDeviceIdV2: type=random, id=WRONG UUID")
            callback("WRONG UUID")
        }
    }
    fun sha1(input: String) = hashString("SHA-1", input)

    fun md5(input:String) = hashString("MD5", input)

    fun hashString(type: String, input: String): String {
        // SHA-1 yields 40 characters, MD5 yields 32.
        val HEX_CHARS = "0123456789abcdef"
        // getInstance throws NoSuchAlgorithmException for an unknown type name, and toByteArray
        // encodes the input as UTF-8.
        val bytes = MessageDigest
            .getInstance(type)
            .digest(input.toByteArray())
        val result = StringBuilder(bytes.size * 2)

        bytes.forEach {
            val i = it.toInt()
            // The high nibble comes first. For byte 0xff, toInt gives -1, shr 4 keeps -1, and
            // masking with 0x0f gives 15, so the byte is written as "ff".
            result.append(HEX_CHARS[i shr 4 and 0x0f])
            result.append(HEX_CHARS[i and 0x0f])
        }

        return result.toString()
    }
    fun update(path: String): Boolean {
        return installApk(path)
    }
    /**
     * Returns false when the file is missing or no activity handles the view intent. True means
     * only that the installer was launched. NEW_TASK is needed because the activity starts from
     * the application context, and the read grant lets the installer open the content URI.
     */
    fun installApk(path: String): Boolean {
        if(File(path).exists()) {
            val intent = Intent(Intent.ACTION_VIEW)
            val file: Uri = uriFromFile(applicationContext, File(path))
            intent.setDataAndType(file, "application/vnd.android.package-archive")
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            try {
                applicationContext.startActivity(intent)
                return true
            } catch (e: ActivityNotFoundException) {
                e.printStackTrace()
                Log.e("TAG", "Error in opening the file!")
            }
        }
        return false
    }

    /**
     * From API 24 this yields a content URI whose authority must match a declared FileProvider,
     * otherwise getUriForFile throws. Earlier releases get a plain file URI.
     */
    fun uriFromFile(context: Context, file: File): Uri {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context, "com.calnevia.purejiasu.provider", file)
        } else {
            return Uri.fromFile(file)
        }
    }
    fun getFlavor(): String {
        return "rambutan"
    }

    fun getAppVersion() : String{
        return "2.0.2"
    }

    fun getVersion(): String {
        return Build.VERSION.RELEASE
    }
    fun getSdk(): String {
        return Build.VERSION.SDK
    }
    fun getManufacturer(): String {
        return Build.MANUFACTURER
    }
    fun getModel(): String {
        return Build.MODEL
    }
    /**
     * A null or empty "bluetooth_name" value and a failed lookup all give an empty string.
     */
    fun getDeviceName(): String {
        try{
            val devName = Settings.Secure.getString(contentResolver, "bluetooth_name")
            if(devName != null && devName != ""){
                return devName
            }
        }catch(e: Exception){
        }
        return ""
    }
    fun getOsVersion(): String {
        // Gives the form "M:<manufacturer>,m:<model>,v:<release>,s:<sdk int>".
        return ("M:" + Build.MANUFACTURER + ",m:" + Build.MODEL + ",v:" + Build.VERSION.RELEASE + ",s:" + Build.VERSION.SDK_INT)
    }
    val debugMode: Boolean
        get() = false
    val viewVersion: String
        get() = "1.0.0"
    val appId: String
        get() = "com.calnevia.purejiasu"
    fun getOldUuid(): String {
        try {
            // The "flutter." prefix matches how the Flutter shared_preferences plugin stores its
            // keys in this preferences file. A missing value, an empty value or an exception all
            // return an empty string.
            val oldUuid = prefs.getString("flutter.uuid_v2", "")
            if(oldUuid != null && oldUuid != ""){
                return oldUuid
            }
        } catch (e: Exception) { }
        return ""
    }

    /**
     * Returns an empty string when no installer is recorded or the lookup throws.
     */
    fun getInstaller(): String {
        try {
            val installer = packageManager.getInstallerPackageName(packageName)
            if (installer != null) {
                Log.i(
                    "com.calnevia.purejiasu",
                    "MainActivity.getInstaller, installer package name $installer"
                )
                return installer
            }
        } catch (_: Exception) {}
        Log.i("com.calnevia.purejiasu", "MainActivity.getInstaller, installer package name is empty")
        return ""
    }
}
