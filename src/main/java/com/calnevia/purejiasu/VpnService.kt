/*
 * Runs a device-wide VPN: onStartCommand reads a login flag from a file, builds a TUN interface
 * that routes all IPv4 traffic, and passes its detached descriptor to NativeBridge.startTunnel.
 * NativeBridge.tunnelIsRunning is the shared state that makes start and stop idempotent, so a
 * repeated start or stop returns early. onCreate runs before any command and loads the native
 * library, creates the bridge, opens the preferences store, watches the default network on API 28+
 * and registers a non-exported receiver whose stop command calls stopVpn; onDestroy undoes these
 * and stops the tunnel. The other methods report device and app details, hash strings and open an
 * APK installer.
 */
package com.calnevia.purejiasu

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.ServiceInfo
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log

import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.peltaren.bridge.NativeBridge

import java.io.File
import java.security.MessageDigest

class VpnService : android.net.VpnService() {
    /**
     * Receives the service's own "com.calnevia.purejiasu.action.service" commands and screen broadcasts.
     * Both `when` blocks run for every intent, so a single intent can match one branch in each.
     */
    class Receiver(var service: VpnService) : BroadcastReceiver() {
        override fun onReceive(
            context: Context?,
            intent: Intent?,
        ) {
            Log.d("com.calnevia.purejiasu", "VpnService.Receiver.onReceive")
            // A missing "key" extra reads as 0, and a null intent makes the subject null, so
            // neither matches MSG_COMMAND and nothing happens.
            when (intent?.getIntExtra("key", 0)) {
                // control event
                Constants.MSG_COMMAND -> {
                    // The !! cannot throw here, because a null intent never reaches this branch.
                    when (intent!!.getIntExtra("value", 0)) {
                        // Reload is only logged and changes no state.
                        Constants.COMMAND_RELOAD ->
                            Log.i(
                                "com.calnevia.purejiasu",
                                "VpnService.Receiver.onReceive, unexpected reload command",
                            )
                        Constants.COMMAND_STOP -> {
                            Log.i(
                                "com.calnevia.purejiasu",
                                "VpnService.Receiver.onReceive, recv stop vpn command",
                            )
                            // stopVpn ends in stopSelf, which leads to onDestroy calling stopVpn
                            // again; that second call returns early once tunnelIsRunning reports
                            // false.
                            service.stopVpn()
                        }
                    }
                }
            }

            // ACTION_USER_PRESENT is registered in onCreate but matches neither when block, and
            // the screen events are only logged.
            when (intent?.action) {
                Intent.ACTION_SCREEN_ON -> {
                    Log.d("com.calnevia.purejiasu", "SCREEN_ON, start querying stats")
                }
                Intent.ACTION_SCREEN_OFF -> {
                    Log.d("com.calnevia.purejiasu", "SCREEN_OFF, stop querying stats")
                }
            }
        }
    }

    /**
     * The three lateinit fields are set in onCreate; reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var bridge: NativeBridge
    private lateinit var receiver: Receiver
    private lateinit var prefs: SharedPreferences

    private val connectivity by lazy {
        getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    /**
     * The getter is marked API 28+ because it is only read inside SDK_INT >= P checks in onCreate
     * and onDestroy.
     */
    @get:RequiresApi(Build.VERSION_CODES.P)
    private val defaultNetworkRequest by lazy {
        NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
            .build()
    }

    @get:RequiresApi(Build.VERSION_CODES.P)
    private val defaultNetworkCallback by lazy {
        // Every callback only logs, so network changes do not restart or reconfigure the tunnel.
        object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                Log.d("com.calnevia.purejiasu", "NetworkCallback.onAvailable $network")
            }

            override fun onLost(network: Network) {
                Log.d("com.calnevia.purejiasu", "NetworkCallback.onLost")
            }

            override fun onLinkPropertiesChanged(
                network: Network,
                linkProperties: LinkProperties,
            ) {
                Log.d("com.calnevia.purejiasu", "NetworkCallback.onLinkPropertiesChanged $network }")
            }
        }
    }

    /**
     * fd is the descriptor already detached from the TUN interface, so after this call the native
     * side holds it.
     */
    private fun startVpn(fd: Int) {
        Log.i("com.calnevia.purejiasu", "VpnService.startVpn, enter")
        // check vpn service status
        if (NativeBridge.tunnelIsRunning()) {
            Log.i(
                "com.calnevia.purejiasu",
                "VpnService.startVpn,  vpn repeat start"
            )
            return
        }

        // start vpn service
        val ret = bridge.startTunnel(this, assets, fd)
        if (ret != 0) {
            Log.e(
                "com.calnevia.purejiasu",
                "VpnService.startVpn, vpn start failed"
            )
            return
        }
        // Foreground status and the ongoing notification are set only after startTunnel returned
        // 0.
        showNotification()

        // notify ui status
        Log.i("com.calnevia.purejiasu", "VpnService.startVpn, send start state to tile service")
        VpnManager.sendIntMsg2UI(
            this,
            "event_states",
            Constants.STATE_STARTED,
        )
    }

    fun stopVpn() {
        Log.i("com.calnevia.purejiasu", "VpnService.stopVpn, called")
        // check vpn state
        if (!NativeBridge.tunnelIsRunning()) {
            Log.i("com.calnevia.purejiasu", "VpnService.stopVpn, vpn repeat stop")
            return
        }
        // stop vpn
        try {
            bridge.stopTunnel()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // notify ui
        Log.i("com.calnevia.purejiasu", "VpnService.stopVpn, send stopped state to tile service")
        VpnManager.sendIntMsg2UI(
            this,
            "event_states",
            Constants.STATE_STOPPED,
        )

        // stop service
        stopSelf()
    }

    override fun onCreate() {
        Log.i("com.calnevia.purejiasu", "VpnService.onCreate, called")
        // The native library is loaded before the bridge is created and before any NativeBridge
        // call in this class.
        System.loadLibrary("aox")
        super.onCreate()
        bridge = NativeBridge()

        // register default network callback
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                // If requestNetwork throws, the callback is never registered and the unregister in
                // onDestroy throws and is silently ignored.
                connectivity.requestNetwork(
                    defaultNetworkRequest,
                    defaultNetworkCallback
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // This store is read only by getOldUuid, whose key carries the "flutter." prefix.
        prefs = getApplicationContext().getSharedPreferences(
            "FlutterSharedPreferences",
            Context.MODE_PRIVATE
        )

        // init receiver
        Log.i("com.calnevia.purejiasu", "VpnService.onCreate, register receiver")
        receiver = Receiver(this)
        val filter = IntentFilter()
        filter.addAction("com.calnevia.purejiasu.action.service")
        filter.addAction(Intent.ACTION_SCREEN_ON)
        filter.addAction(Intent.ACTION_SCREEN_OFF)
        filter.addAction(Intent.ACTION_USER_PRESENT)
        // RECEIVER_NOT_EXPORTED keeps other apps from sending the custom action, while system
        // screen broadcasts are still delivered.
        ContextCompat.registerReceiver(
            this,
            receiver,
            filter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    override fun onDestroy() {
        Log.i("com.calnevia.purejiasu", "VpnService.onDestory")
        // Unregistering a receiver that was never registered throws; the exception is only logged
        // so shutdown continues.
        try {
            unregisterReceiver(receiver)
        } catch (e: Exception) {
            Log.d("com.calnevia.purejiasu", e.toString())
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                connectivity.unregisterNetworkCallback(defaultNetworkCallback)
            } catch (e: Exception) {
            }
        }
        stopVpn()
        super.onDestroy()
    }

    /**
     * Only logs; the base implementation handles the revoke, and the tunnel is stopped through
     * onDestroy if the service is then destroyed.
     */
    override fun onRevoke() {
        Log.d("com.calnevia.purejiasu", "VpnService.onRevoke")
        super.onRevoke()
    }

    override fun onLowMemory() {
        Log.d("com.calnevia.purejiasu", "VpnService.onLowMemory")
        super.onLowMemory()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.i("com.calnevia.purejiasu", "VpnService.onStartCommand")

        // Only content that trims to exactly "true" counts as logged in: "true\n" passes, "True"
        // or a missing file blocks the VPN.
        val file = File(filesDir, "login_status.txt")
        val isLoggedIn = if (file.exists()) {
            val content = file.readText()
            println("File content: $content")
            content.trim() == "true"
        } else {
            println("File does not exist.")
            false
        }

        // The logged value comes from the file, not from prefs.
        Log.i("vpnservice", "isLoggedIn saved in SharedPreferences: $isLoggedIn")

        // Block vpn if user is not logged in
        if (!isLoggedIn) {
            Log.w("VPN", "Blocked: User not logged in")
            // stopVpn stops any running tunnel, and START_NOT_STICKY keeps the system from
            // restarting the blocked service.
            stopVpn()
            stopSelf() // Stop the service if not logged in
            return START_NOT_STICKY
        }

        if (!NativeBridge.tunnelIsRunning()) {
            // create tun device
            val builder = Builder()
                .setSession("purejsq")
                .setMtu(1500)
                .addAddress("10.255.0.1", 30)
                .addDnsServer("1.1.1.1")
                .addRoute("0.0.0.0", 0)

            // establish returns null when the app is not prepared as the VPN or permission was
            // revoked.
            val tun = builder.establish()
            if (tun != null) {
                Log.i("com.calnevia.purejiasu", "aox create tun device success and call startTunnel")
                // detachFd hands descriptor ownership to startVpn, so the ParcelFileDescriptor no
                // longer closes it.
                startVpn(tun.detachFd())
            } else {
                Log.i("com.calnevia.purejiasu", "aox create tun device failed")
            }
        } else {
            // tun device has already been created
            Log.i("com.calnevia.purejiasu", "VpnService.onStartCommand, tun device has already been created")
        }

        // START_STICKY lets the system recreate the service with a null intent; that is handled
        // because the intent is never read.
        return START_STICKY
    }

    /**
     * protect makes a socket bypass this VPN's own routes, which keeps tunnel traffic from looping
     * back into the TUN interface; the Boolean reports whether that worked.
     */
    fun protectFd(fd: Int): Boolean {
        if (!protect(fd) ) {
            Log.i("com.calnevia.purejiasu", "VpnService.protectFd, protect fd failed")
            return false
        }
        return true
    }

    private fun showNotification() {
        // FLAG_IMMUTABLE is added from API 23 because API 31+ rejects PendingIntents without a
        // mutability flag.
        val pendingIntent = PendingIntent.getActivity(
            this,
            1,
            Intent(this, MainActivity::class.java),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
        )

        // Below API 26 the channel id stays empty, which NotificationCompat ignores there.
        var channelId = ""
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = createNotificationChannel()
        }
        val notify = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle(
                resources.getString(R.string.title) + ": " + resources.getString(
                    R.string.notify
                )
            )
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setOngoing(true)
            .setShowWhen(false)
            .setOnlyAlertOnce(true)
            .setContentIntent(pendingIntent)
        // API 34+ requires an explicit foreground service type; the fixed id 1 means repeated
        // starts replace the same notification.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(1, notify.build())
        } else {
            startForeground(1, notify.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel(): String {
        // The channel is built with IMPORTANCE_HIGH, but IMPORTANCE_NONE is set before it is
        // registered, so that is the importance used.
        val channel = NotificationChannel(
            "AOX_CHANNEL",
            "Aox Background Service",
            NotificationManager.IMPORTANCE_HIGH
        )
        channel.lightColor = Color.DKGRAY
        channel.importance = NotificationManager.IMPORTANCE_NONE
        channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        val service = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        service.createNotificationChannel(channel)
        return "AOX_CHANNEL"
    }

    /**
     * The id is left-padded with zeros to 29 characters and prefixed with "d03", giving 32: "abcd"
     * becomes "d03" plus 25 zeros plus "abcd". Ids longer than 29 characters are not cut.
     */
    fun getDeviceIdCustom() {
        getDeviceIdCustomV2 { id ->
            NativeBridge.passDeviceId(hyphenateUUID("d03" + id.padStart(29, '0')))
        }
    }

    private fun getDeviceIdCustomV2(callback: (String) -> Unit) {
        try {
            // A null ANDROID_ID makes !! throw, so the catch passes the fixed fallback string
            // instead; an exception thrown by the callback also lands there and runs the callback
            // a second time.
            val id = Settings.Secure.getString(this.contentResolver, Settings.Secure.ANDROID_ID)
            Log.d("com.calnevia.purejiasu", "MainActivity.getDeviceIdV2: type=android, id=${id}")
            callback(id!!)
        } catch (ex: Exception) {
            val id: String = "WRONG UUID"
            Log.d("com.calnevia.purejiasu", "MainActivity.getDeviceIdV2: type=random, id=${id}")
            callback(id)
        }
    }

    fun sha1(input: String): String {
        return hashString("SHA-1", input)
    }

    fun md5(input: String): String {
        return hashString("MD5", input)
    }

    /**
     * The string is hashed as UTF-8, and "%02x" prints each signed byte as two lowercase hex
     * digits (-1 becomes "ff"), giving 40 characters for SHA-1 and 32 for MD5.
     */
    private fun hashString(algorithm: String, str: String): String {
        return MessageDigest
            .getInstance(algorithm)
            .digest(str.toByteArray())
            .fold("") { hex, byte -> hex + "%02x".format(byte) }
    }

    private fun update(path: String): Boolean  {
        return installApk(path)
    }

    /**
     * Returns true only if the file exists and an activity accepted the view intent; NEW_TASK is
     * needed because the intent starts from the application context, and the read grant lets the
     * installer open the content URI.
     */
    fun installApk(path: String): Boolean {
        val apkfile = File(path)
        if (apkfile.exists()) {
            val promptInstall = Intent(Intent.ACTION_VIEW)
                .setDataAndType(
                    uriFromFile(applicationContext, File(path)),
                    "application/vnd.android.package-archive"
                )
            promptInstall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            promptInstall.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            try {
                applicationContext.startActivity(promptInstall)
                return true
            } catch (ex: ActivityNotFoundException) {
                ex.printStackTrace()
                Log.e("TAG", "Error in opening the file!")
            }
        }
        return false
    }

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

    fun getAppVersion(): String {
        return "2.0.2"
    }

    fun getVersion(): String {
        return android.os.Build.VERSION.RELEASE
    }

    /**
     * VERSION.SDK is the API level as a string, the same number getSdkInt returns as an Int.
     */
    fun getSdk(): String {
        return android.os.Build.VERSION.SDK
    }

    fun getSdkInt(): Int {
        return Build.VERSION.SDK_INT
    }

    fun getManufacturer(): String {
        return android.os.Build.MANUFACTURER
    }

    fun getModel(): String {
        return android.os.Build.MODEL
    }

    /**
     * Returns an empty string when the "bluetooth_name" setting is null, empty or cannot be read.
     */
    fun getDeviceName(): String {
        var name = ""
        try {
            val devName: String? = Settings.Secure.getString(this.contentResolver, "bluetooth_name")
            if (devName != null && devName != "") {
                name = devName
            }
        } catch (ex: Exception) {
            name = ""
        }
        return name
    }

    /**
     * Builds "M:<manufacturer>,m:<model>,v:<release>,s:<api level>", with fixed prefixes and no
     * escaping of commas inside the values.
     */
    fun getOsVersion(): String {
        return "M:" + Build.MANUFACTURER + ",m:" + Build.MODEL + ",v:" + android.os.Build.VERSION.RELEASE + ",s:" + android.os.Build.VERSION.SDK_INT
    }

    /**
     * Returns the installing package's name, or an empty string when none is recorded or the
     * lookup throws.
     */
    fun getInstaller(): String {
        var installer = ""
        try {
            val installerName: String? = packageManager.getInstallerPackageName(packageName)
            if (installerName != null) {
                installer = installerName
                Log.i("com.calnevia.purejiasu", "MainActivity.getInstaller, installer package name " + installer)
                return installer
            }
        } catch (ex: Exception) {}
        Log.i("com.calnevia.purejiasu", "MainActivity.getInstaller, installer package name is empty")
        return installer
    }

    fun getViewVersion(): String {
        return "1.0.0"
    }

    fun getAppId(): String {
        return "com.calnevia.purejiasu"
    }

    /**
     * The empty default and the catch both give "", which also covers calls before onCreate has
     * set prefs.
     */
    fun getOldUuid(): String {
        var ret: String = ""
        try {
            val oldUuid: String? = this.prefs.getString("flutter.uuid_v2", "")
            if (oldUuid != null && oldUuid != "") {
                ret = oldUuid
            }
        } catch (ex: Exception) {
            ret = ""
        }
        return ret
    }

    /**
     * Sends the MSG_COMMAND/COMMAND_STOP pair that Receiver maps to stopVpn, and returns true
     * without checking whether a tunnel was running or was stopped.
     */
    fun stopTunnnel(): Boolean {
        Log.i("com.calnevia.purejiasu", "MainActivity.stopTunnel, send stop command to vpn service")
        VpnManager.sendMsg2Service(
            this,
            Constants.MSG_COMMAND,
            Constants.COMMAND_STOP
        )
        Log.i("com.calnevia.purejiasu", "MainActivity.stopTunnel, send stop command to vpn service ok")
        return true
    }

    fun getDebugMode(): Boolean {
        return false
    }
}
