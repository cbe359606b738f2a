/*
 * Stand-in for the vendor's servers (host list, update feed, API, rules mirror, subscriptions),
 * which are not rebuilt: an HTTP server on 127.0.0.1 that answers the paths it is given and keeps
 * each request it gets.
 */
package space.dark.vpn

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class LocalServer : AutoCloseable {
    class Hit(val path: String, val headers: Map<String, String>, val body: ByteArray)
    class Reply(val code: Int, val headers: Map<String, String>, val body: ByteArray)

    val hits = CopyOnWriteArrayList<Hit>()
    private val routes = ConcurrentHashMap<String, Reply>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val base: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { ex ->
            val hit = Hit(ex.requestURI.path, ex.requestHeaders.mapValues { it.value.first() }.mapKeys { it.key.lowercase() },
                ex.requestBody.readBytes())
            hits += hit
            val r = routes[hit.path] ?: Reply(404, emptyMap(), ByteArray(0))
            r.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
            ex.sendResponseHeaders(r.code, if (r.body.isEmpty()) -1 else r.body.size.toLong())
            if (r.body.isNotEmpty()) ex.responseBody.use { it.write(r.body) }
            ex.close()
        }
        server.start()
    }

    fun on(path: String, body: ByteArray, code: Int = 200, headers: Map<String, String> = emptyMap()) { routes[path] = Reply(code, headers, body) }
    fun on(path: String, body: String, code: Int = 200, headers: Map<String, String> = emptyMap()) = on(path, body.toByteArray(), code, headers)

    override fun close() = server.stop(0)
}
