/* Stand-in for the Xray core's controller (see Libv2ray.kt). */
package libv2ray

import java.net.InetSocketAddress
import java.net.Socket
import org.json.JSONObject

class CoreController(private val handler: CoreCallbackHandler) {
    @Volatile private var server: InetSocketAddress? = null

    val isRunning: Boolean get() = server != null

    /** Reads the config's first outbound, the active leg: vless vnext[0] or hysteria settings. */
    fun startLoop(config: String, tunFd: Int) {
        val out = JSONObject(config).getJSONArray("outbounds").getJSONObject(0)
        val s = out.getJSONObject("settings")
        val at = if (out.getString("protocol") == "vless") s.getJSONArray("vnext").getJSONObject(0) else s
        server = InetSocketAddress.createUnresolved(at.getString("address"), at.getInt("port"))
        handler.startup()
        handler.onEmitStatus(0, "started, leg ${out.optString("tag")} at ${at.getString("address")}:${at.getInt("port")}")
    }

    fun stopLoop() {
        if (server == null) return
        server = null
        handler.shutdown()
    }

    /** Times a TCP connection to the leg's server; the url is not fetched. */
    fun measureDelay(url: String): Long {
        val at = server ?: throw IllegalStateException("core not running")
        val t = System.nanoTime()
        Socket().use { it.connect(InetSocketAddress(at.hostString, at.port), 3000) }
        return (System.nanoTime() - t) / 1_000_000
    }

    /** No traffic goes through the stand-in, so there are no counters. */
    fun queryAllOutboundTrafficStats(): String = ""
}
