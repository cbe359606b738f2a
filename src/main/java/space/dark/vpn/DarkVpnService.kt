/*
 * Runs the VPN as a foreground service and passes lifecycle and system events on to Engine, which
 * holds the connection logic. onStartCommand either disconnects for ACTION_DISCONNECT, or goes
 * foreground, registers the network and screen-on listeners and then calls Engine.connect.
 * establish, updateNotification and stopVpn are the public entry points for building the TUN
 * interface, refreshing status and tearing down. netCb and screenRx are the shared listener state.
 * watchNetwork fills them only when they are empty and stopVpn clears them, so a later start
 * registers the listeners again.
 */
package space.dark.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log

/**
 * Тонкая обёртка над системным VpnService: поднимает интерфейс, следит за
 * сетью и показывает уведомление; логика подключения — в [Engine].
 */
class DarkVpnService : VpnService() {

    /**
     * A non-null value means the callback is registered. watchNetwork uses this to avoid
     * registering twice when onStartCommand runs again.
     */
    private var netCb: ConnectivityManager.NetworkCallback? = null
    private var screenRx: BroadcastReceiver? = null

    /**
     * Android calls onCreate before any onStartCommand, so Engine is initialised before connect or
     * disconnect can reach it.
     */
    override fun onCreate() {
        super.onCreate()
        Engine.init(this)
    }

    /**
     * After a sticky restart the intent can be null. Then intent?.action != ACTION_CONNECT is
     * true, which is the same result as any action other than ACTION_CONNECT. Only start() sends
     * ACTION_CONNECT, and it passes false.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_DISCONNECT) {
            Engine.disconnect("notification")
            return START_NOT_STICKY
        }
        // On Android O and later, a service started with startForegroundService must call
        // startForeground soon afterwards, so this runs before the connect work.
        goForeground("Подключение…", false)
        watchNetwork()
        Engine.connect(this, intent?.action != ACTION_CONNECT)
        // START_STICKY asks the system to recreate the service after it is killed. The recreated
        // service receives a null intent, which takes the branch with the true flag.
        return START_STICKY
    }

    /** Поднимает TUN-интерфейс, исключая само приложение и [excluded]; null при ошибке. */
    fun establish(excluded: Set<String>): ParcelFileDescriptor? {
        val b = Builder()
            .setSession("Dark Space")
            .setMtu(1500)
            .addAddress(XrayConfig.TUN_ADDR, 30)
            .addRoute("0.0.0.0", 0)
            .addDnsServer(XrayConfig.TUN_DNS)
        // An IPv6 address and the ::/0 route are added when the device allows them. Any failure is
        // swallowed so that an IPv4-only interface can still be built.
        try {
            b.addAddress("fdfe:dcba:9876::1", 126)
            b.addRoute("::", 0)
        } catch (_: Exception) {
            // устройство без IPv6 на TUN
        }
        // The app's own package is always left out of the tunnel. A package name that is not
        // installed throws NameNotFoundException and is skipped, so one stale entry in excluded
        // does not stop the build.
        try { b.addDisallowedApplication(packageName) } catch (_: PackageManager.NameNotFoundException) {}
        for (pkg in excluded) {
            try { b.addDisallowedApplication(pkg) } catch (_: PackageManager.NameNotFoundException) {}
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) b.setMetered(false)
        b.setConfigureIntent(
            PendingIntent.getActivity(
                this, 0, Intent(this, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE
            )
        )
        // Builder.establish can also return null, for example when the app is not prepared as the
        // VPN. Any thrown exception is logged and also becomes null, so callers must handle null.
        return try {
            b.establish()
        } catch (e: Exception) {
            Log.e(Engine.TAG, "establish", e)
            null
        }
    }

    /**
     * If the ConnectivityManager is unavailable, the method returns without registering either
     * listener.
     */
    private fun watchNetwork() {
        if (netCb != null) return
        val cm = getSystemService(ConnectivityManager::class.java) ?: return
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // setUnderlyingNetworks tells the system which physical network carries the VPN.
                // Passing null on loss clears that.
                setUnderlyingNetworks(arrayOf(network))
                Engine.onNetwork(true)
            }
            override fun onLost(network: Network) {
                setUnderlyingNetworks(null)
                Engine.onNetwork(false)
            }
        }
        // The screen-on receiver is registered separately, so if it fails, the network callback is
        // still attempted.
        if (screenRx == null) {
            try {
                val rx = object : BroadcastReceiver() {
                    override fun onReceive(c: Context?, i: Intent?) {
                        Engine.onWake()
                    }
                }
                registerReceiver(rx, IntentFilter(Intent.ACTION_SCREEN_ON))
                screenRx = rx
            } catch (e: Exception) {
                Log.w(Engine.TAG, "screen rx", e)
            }
        }
        try {
            // registerDefaultNetworkCallback immediately calls onAvailable for the current default
            // network, so Engine.onNetwork(true) can run during registration.
            cm.registerDefaultNetworkCallback(cb)
            netCb = cb
        } catch (e: Exception) {
            Log.w(Engine.TAG, "netcb", e)
        }
    }

    /** Снимает слушатели сети и экрана и останавливает сервис. */
    fun stopVpn() {
        // Each step checks for null and ignores errors, so calling stopVpn twice is harmless.
        val n = netCb
        if (n != null) {
            try {
                getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(n)
            } catch (_: Exception) {
            }
        }
        netCb = null
        screenRx?.let { rx -> try { unregisterReceiver(rx) } catch (_: Exception) {} }
        screenRx = null
        // STOP_FOREGROUND_REMOVE also removes the ongoing notification before the service stops
        // itself.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onRevoke() {
        Engine.disconnect("revoked")
    }

    override fun onDestroy() {
        // Engine.disconnect runs only when Engine.service is this exact instance, checked by
        // reference equality.
        if (Engine.service === this) Engine.disconnect("service destroyed")
        super.onDestroy()
    }

    private fun notification(text: String, on: Boolean): Notification {
        val nm = getSystemService(NotificationManager::class.java)
        // The channel is created only when it does not exist yet. Channels are needed from Android
        // O onwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(CH) == null) {
            val ch = NotificationChannel(CH, "VPN", NotificationManager.IMPORTANCE_LOW)
            ch.setShowBadge(false)
            nm.createNotificationChannel(ch)
        }
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        // Request codes 0 and 1 keep this PendingIntent separate from the open intent. It sends
        // ACTION_DISCONNECT back into onStartCommand.
        val stop = PendingIntent.getService(
            this, 1,
            Intent(this, DarkVpnService::class.java).setAction(ACTION_DISCONNECT),
            PendingIntent.FLAG_IMMUTABLE
        )
        val b = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(this, CH)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(this)
        }
        // The on flag chooses between two accent colors. setOngoing keeps the notification in
        // place while the service runs.
        return b.setSmallIcon(R.drawable.ic_stat)
            .setContentTitle("Dark Space")
            .setContentText(text)
            .setContentIntent(open)
            .setOngoing(true)
            .setColor(if (on) 0xFFF5C35C.toInt() else 0xFF9B6BFF.toInt())
            .addAction(Notification.Action.Builder(null, "Отключить", stop).build())
            .build()
    }

    /**
     * On API 34 and later, the foreground start must declare a service type, and the special-use
     * type is passed here.
     */
    private fun goForeground(text: String, on: Boolean) {
        val n = notification(text, on)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(NID, n)
        }
    }

    /**
     * notify with the same NID replaces the foreground notification in place. Any failure is
     * ignored.
     */
    fun updateNotification(text: String, on: Boolean) {
        try {
            getSystemService(NotificationManager::class.java).notify(NID, notification(text, on))
        } catch (_: Exception) {
        }
    }

    companion object {
        const val ACTION_CONNECT = "space.dark.vpn.CONNECT"
        const val ACTION_DISCONNECT = "space.dark.vpn.DISCONNECT"
        private const val CH = "vpn"
        private const val NID = 1

        fun start(ctx: Context) {
            val i = Intent(ctx, DarkVpnService::class.java).setAction(ACTION_CONNECT)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i) else ctx.startService(i)
        }

        /**
         * ctx is not used; this only calls Engine.disconnect with its default reason.
         */
        fun stop(ctx: Context) {
            Engine.disconnect()
        }
    }
}
