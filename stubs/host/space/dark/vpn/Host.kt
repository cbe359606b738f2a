/*
 * The host's part under Robolectric, standing in for Android and the page around the app: a
 * VpnService.Builder shadow (Robolectric has none), a WebView shadow that records every script
 * the activity sends to its page, and the steps Android takes for the app: VPN consent, running
 * the services it starts, keeping the main looper going, and the page's bridge calls.
 */
package space.dark.vpn

import android.net.VpnService
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.shadows.ShadowWebView

/** VpnService.Builder: records what the app asks for and gives a descriptor on a temporary file. */
@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject lateinit var real: VpnService.Builder

    @Implementation fun addAddress(address: String, prefixLength: Int): VpnService.Builder { addresses += "$address/$prefixLength"; return real }
    @Implementation fun addRoute(address: String, prefixLength: Int): VpnService.Builder { routes += "$address/$prefixLength"; return real }
    @Implementation fun addDnsServer(address: String): VpnService.Builder { dns += address; return real }

    private val apps = ArrayList<String>()
    /** Throws NameNotFoundException for a package that is not installed, as Android does. */
    @Implementation fun addDisallowedApplication(pkg: String): VpnService.Builder {
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(pkg, 0)
        apps += pkg; return real
    }

    @Implementation fun establish(): ParcelFileDescriptor {
        disallowed = apps.toList()
        val f = File.createTempFile("tun", ".fd").apply { deleteOnExit() }
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_WRITE)
    }

    companion object {
        val addresses = CopyOnWriteArrayList<String>()
        val routes = CopyOnWriteArrayList<String>()
        val dns = CopyOnWriteArrayList<String>()
        /** The apps kept out of the last tunnel. */
        @Volatile var disallowed: List<String> = emptyList()
    }
}

/** WebView: every script the activity evaluates goes to [Host.scripts]. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        Host.scripts += script
    }
}

object Host {
    val scripts = CopyOnWriteArrayList<String>()
    val services = CopyOnWriteArrayList<DarkVpnService>()
    private val ids = AtomicInteger()
    private val RESOLVE = Regex("^window\\.__dsResolve\\((\\d+),(true|false),(.*)\\)$", RegexOption.DOT_MATCHES_ALL)

    /**
     * Copies stubs/files (the settings that point the app at this machine), then [files], into the
     * app's files folder, grants VPN consent and starts MainActivity.
     */
    fun start(files: File? = null): ActivityController<MainActivity> {
        val app = RuntimeEnvironment.getApplication()
        for (dir in listOfNotNull(File("stubs/files"), files)) dir.listFiles()?.forEach { it.copyTo(File(app.filesDir, it.name), overwrite = true) }
        ShadowVpnService.setPrepareResult(null)
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    fun web(a: MainActivity): WebView =
        ((a.findViewById<ViewGroup>(android.R.id.content)).getChildAt(0) as ViewGroup).getChildAt(0) as WebView

    /** One turn of the host: the main looper's tasks and the services the app started. */
    fun pump() {
        shadowOf(Looper.getMainLooper()).idle()
        val app = RuntimeEnvironment.getApplication()
        while (true) {
            val i = shadowOf(app).nextStartedService ?: break
            if (i.component?.className == DarkVpnService::class.java.name)
                services += Robolectric.buildService(DarkVpnService::class.java, i).create().startCommand(0, 1).get()
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Pumps until [done] holds or [ms] pass. */
    fun until(ms: Long = 10_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) { pump(); if (done()) return true; Thread.sleep(20) }
        return done()
    }

    /** A server on this machine that takes TCP connections until it is closed. */
    fun server(port: Int = 0): java.net.ServerSocket {
        val ss = java.net.ServerSocket().apply { reuseAddress = true; bind(java.net.InetSocketAddress("127.0.0.1", port)) }
        Thread { try { while (true) ss.accept().close() } catch (_: Exception) {} }.apply { isDaemon = true }.start()
        return ss
    }

    /** The page's events on [channel], as JSON texts. */
    fun events(channel: String): List<String> {
        val head = "window.__dsEmit&&window.__dsEmit(\"$channel\","
        return scripts.filter { it.startsWith(head) }.map { it.substring(head.length).removeSuffix(")") }
    }

    /** Calls [method] through the DSAndroid bridge as the page would; gives (ok, value as JS text). */
    fun call(a: MainActivity, method: String, args: String = "[]", ms: Long = 20_000): Pair<Boolean, String> {
        val id = ids.incrementAndGet()
        (shadowOf(web(a)).getJavascriptInterface("DSAndroid") as MainActivity.Bridge).call(id, method, args)
        var out: Pair<Boolean, String>? = null
        until(ms) {
            out = scripts.firstNotNullOfOrNull { s -> RESOLVE.find(s)?.takeIf { it.groupValues[1] == "$id" }?.let { m -> (m.groupValues[2] == "true") to m.groupValues[3] } }
            out != null
        }
        return out ?: throw AssertionError("no answer to $method")
    }
}
