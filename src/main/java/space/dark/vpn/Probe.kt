/*
 * Measures tunnel quality by opening connections through the local SOCKS5 port, wrapping them in
 * TLS and sending hand-written HTTP/1.1 requests. socksConnect does the SOCKS5 handshake with
 * optional username and password, tls checks the certificate hostname, and readHead and skip parse
 * just enough of a response to reuse a keep-alive connection. realPing races keepAlivePing across
 * PING_URLS on a shared daemon pool and keeps the first success. probeTunnel adds the bulk
 * download check only after a successful ping, while tcpPing times a bare TCP connect outside the
 * tunnel.
 */
package space.dark.vpn

import java.io.IOException
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * Зонды качества канала: пинг и скорость.
 * Идут через ПОДНЯТЫЙ SOCKS-порт туннеля — это трафик ровно выбранного сервера.
 */
object Probe {

    /**
     * ms stays -1 when no latency was measured, and error is empty on success.
     */
    data class Result(val ok: Boolean, val ms: Long = -1, val bulk: Boolean = false, val error: String = "")

    // ---- SOCKS5 CONNECT через локальный mixed-порт ядра ----
    fun socksConnect(port: Int, user: String, pass: String,
                     host: String, dport: Int, timeoutMs: Int): Socket {
        /**
         * The socket is created before the try so the catch can close it on any failure and then
         * rethrow.
         */
        val s = Socket()
        try {
            // soTimeout bounds every later read, both in the handshake and in the HTTP exchange,
            // so a stalled proxy ends in a timeout instead of blocking forever.
            s.soTimeout = timeoutMs
            s.connect(InetSocketAddress("127.0.0.1", port), timeoutMs)
            val os = s.getOutputStream(); val inp = s.getInputStream()
            // приветствие: METHODS — с логином, если он задан
            if (user.isNotEmpty()) os.write(byteArrayOf(5, 2, 0, 2)) else os.write(byteArrayOf(5, 1, 0))
            os.flush()
            // The reply is the version byte plus the chosen method: 0 means no authentication and
            // 2 means username and password.
            val ident = readN(inp, 2)
            if (ident[0] != 5.toByte()) throw IOException("не SOCKS5-ответ")
            when (ident[1].toInt()) {
                0 -> { /* без авторизации */ }
                2 -> {   // логин/пароль (RFC 1929)
                    val u = user.toByteArray(); val p = pass.toByteArray()
                    // The subnegotiation is version 1, then a one-byte length and the user bytes,
                    // then a one-byte length and the password bytes.
                    os.write(byteArrayOf(1, u.size.toByte()) + u + byteArrayOf(p.size.toByte()) + p)
                    os.flush()
                    val st = readN(inp, 2)
                    // Only the status byte is checked, and any nonzero value is treated as
                    // rejected credentials.
                    if (st[1].toInt() != 0) throw IOException("SOCKS: неверный пароль")
                }
                else -> throw IOException("SOCKS метод не поддержан")
            }
            // CONNECT host:port (ATYP=3, доменное имя)
            val db = host.toByteArray()
            // The request is version 5, CONNECT, a reserved byte and address type 3, then the
            // length-prefixed host and a big-endian port, so 443 is sent as 0x01, 0xBB.
            val req = byteArrayOf(5, 1, 0, 3, db.size.toByte()) + db +
                      byteArrayOf(((dport shr 8) and 0xFF).toByte(), (dport and 0xFF).toByte())
            os.write(req); os.flush()
            val resp = readN(inp, 4)
            // The second byte is the reply code, and a nonzero code is put into the error message.
            if (resp[1].toInt() != 0) throw IOException("сервер не ответил (SOCKS ${resp[1].toInt()})")
            // дочитаем остаток адреса ответа (не важно, но выровняем поток)
            when (resp[3].toInt()) {
                // The bound address is drained so the next byte read belongs to the tunneled
                // stream; an IPv4 address is 4 bytes plus 2 port bytes.
                1 -> readN(inp, 4 + 2)                 // IPv4 + порт
                // A domain reply has a length byte, then that many bytes plus 2 port bytes.
                3 -> { val l = readN(inp, 1)[0].toInt() and 0xFF; readN(inp, l + 2) } // домен
                4 -> readN(inp, 16 + 2)                // IPv6
            }
            // The caller now owns the socket, which is positioned at the start of the proxied
            // stream.
            return s
        } catch (e: Exception) {
            runCatching { s.close() }
            throw e
        }
    }

    /**
     * Loops because read may return fewer bytes than asked; the end of the stream before n bytes
     * arrive throws.
     */
    private fun readN(i: InputStream, n: Int): ByteArray {
        val b = ByteArray(n); var got = 0
        while (got < n) {
            val r = i.read(b, got, n - got)
            if (r < 0) throw IOException("соединение закрыто")
            got += r
        }
        return b
    }

    // ---- TLS поверх уже установленного (через SOCKS) сокета ----
    private fun tls(raw: Socket, host: String, port: Int): SSLSocket {
        val f = SSLSocketFactory.getDefault() as SSLSocketFactory
        // With autoClose set to true, closing the SSLSocket also closes the SOCKS socket, so the
        // outer use blocks release both.
        val s = f.createSocket(raw, host, port, true) as SSLSocket   // autoClose
        s.startHandshake()
        // строгая проверка имени хоста по сертификату
        val verifier = HttpsURLConnection.getDefaultHostnameVerifier()
        // The hostname is checked after the handshake because an SSLSocket does not verify names
        // on its own.
        if (!verifier.verify(host, s.session)) { s.close(); throw IOException("сертификат не тот") }
        return s
    }

    // ---- минимальный HTTP/1.1 ----
    private class Resp(val status: Int, val len: Long, val close: Boolean, val chunked: Boolean)

    /**
     * Reads one byte at a time so that no body bytes are consumed; win keeps the last four bytes
     * as an int.
     */
    private fun readHead(i: InputStream): Resp {
        val sb = StringBuilder(); var win = 0
        while (true) {
            val c = i.read(); if (c < 0) throw IOException("соединение закрыто")
            sb.append(c.toChar()); win = (win shl 8) or c
            // After \r\n\r\n the window holds 0x0D0A0D0A, which marks the end of the header.
            if (win == 0x0D0A0D0A) break
            if (sb.length > 16384) throw IOException("слишком длинный ответ")
        }
        val head = sb.toString()
        /**
         * A missing status line gives 0, and a missing Content-Length gives a length of 0.
         */
        val status = Regex("""HTTP/\d\.\d (\d+)""").find(head)?.groupValues?.get(1)?.toInt() ?: 0
        val len = Regex("""(?im)^content-length:\s*(\d+)""").find(head)?.groupValues?.get(1)?.toLong() ?: 0L
        val close = Regex("""(?im)^connection:\s*close""").containsMatchIn(head)
        val chunked = Regex("""(?im)^transfer-encoding:\s*chunked""").containsMatchIn(head)
        return Resp(status, len, close, chunked)
    }

    /**
     * Discards up to n bytes in reads of at most 8192 and stops quietly at the end of the stream.
     */
    private fun skip(i: InputStream, n: Long) {
        var left = n
        val buf = ByteArray(8192)
        while (left > 0) {
            val r = i.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
            if (r < 0) break; left -= r
        }
    }

    // ---- пинг generate_204 по keep-alive ----

    /** Поднять ОДНО соединение и по keep-alive вернуть ЧИСТОЕ время второго GET (мс). */
    fun keepAlivePing(port: Int, user: String, pass: String, url: String, timeoutMs: Int): Long {
        val u = URL(url)
        // t0 is taken before the SOCKS connect, so the first time includes proxy setup, TLS and
        // the first request.
        val t0 = System.nanoTime()
        socksConnect(port, user, pass, u.host, if (u.port > 0) u.port else 443, timeoutMs).use { raw ->
            tls(raw, u.host, 443).use { s ->
                val os = s.getOutputStream(); val inp = s.getInputStream()
                val req = ("GET ${u.path} HTTP/1.1\r\nHost: ${u.host}\r\n" +
                           "User-Agent: DarkSpace-probe\r\nConnection: keep-alive\r\n\r\n").toByteArray()
                os.write(req); os.flush()
                val r = readHead(inp)
                // Any status from 200 to 499 counts as reachable; 5xx, and 0 from an unparsable
                // head, fail the probe.
                if (r.status !in 200..499) throw IOException("HTTP ${r.status}")
                // The body is drained so that the second response head starts at the current
                // stream position.
                skip(inp, r.len)
                val first = (System.nanoTime() - t0) / 1_000_000
                // When the server announces close, the full first time is the only measurement.
                if (r.close) return first
                // The second request reuses the connection, so it times one round trip without
                // connect or handshake costs.
                val t1 = System.nanoTime()
                try {
                    os.write(req); os.flush()
                    readHead(inp)
                    return (System.nanoTime() - t1) / 1_000_000
                } catch (_: Exception) { return first }
            }
        }
    }

    /**
     * Asks for 262144 bytes, and bulk counts the check as passed once 200_000 of them arrive.
     */
    const val BULK_URL = "https://speed.cloudflare.com/__down?bytes=262144"

    // Общий пул зондов: пинг серверов идёт ПАРАЛЛЕЛЬНО, но не плодит потоки на каждый вызов.
    private val pool = Executors.newCachedThreadPool {
        // The threads are daemons so pending probes do not keep the process alive, and the cached
        // pool reuses idle threads between calls.
        Thread(it, "ds-probe").apply { isDaemon = true }
    }

    /**
     * Пинг «живой ссылки» через ТУННЕЛЬ.
     * Опрашиваем все точки из PING_URLS параллельно и возвращаем первую успешно ответившую.
     */
    fun realPing(port: Int, user: String, pass: String, timeoutMs: Int = 6000): Result {
        // параллельно шлём ВСЕ адреса сразу и берём первый успешный ответ
        val comp = ExecutorCompletionService<Long>(pool)
        for (url in PING_URLS) comp.submit { keepAlivePing(port, user, pass, url, timeoutMs) }
        var lastErr: String? = null
        repeat(PING_URLS.size) {
            // Futures are taken in completion order; if none finishes within the timeout plus 1.5
            // s, the ping fails at once.
            val f = comp.poll(timeoutMs + 1500L, TimeUnit.MILLISECONDS) ?: return Result(false, -1, false, "нет ответа")
            // The first future that completes without an exception wins; a failure keeps its cause
            // message and the loop waits for the next one.
            try { return Result(true, f.get(), false, "") }
            catch (e: Exception) { lastErr = (e.cause ?: e).message ?: lastErr }
        }
        return Result(false, -1, false, lastErr ?: "нет ответа")
    }

    /**
     * Returns true only for a 200 status and at least 200_000 body bytes within timeoutMs; any
     * exception gives false.
     */
    fun bulk(port: Int, user: String, pass: String, timeoutMs: Int = 8000): Boolean = try {
        val u = URL(BULK_URL)
        socksConnect(port, user, pass, u.host, 443, timeoutMs).use { raw ->
            tls(raw, u.host, 443).use { s ->
                val os = s.getOutputStream()
                os.write(("GET ${u.path}?${u.query} HTTP/1.1\r\nHost: ${u.host}\r\n" +
                          "User-Agent: DarkSpace-probe\r\nConnection: close\r\n\r\n").toByteArray())
                os.flush()
                val inp = s.getInputStream()
                val r = readHead(inp)
                if (r.status != 200) return false
                val buf = ByteArray(16384); var got = 0L
                val deadline = System.currentTimeMillis() + timeoutMs
                // The deadline is only checked between reads, so a single read can still block for
                // up to soTimeout.
                while (got < 200_000 && System.currentTimeMillis() < deadline) {
                    val n = s.getInputStream().read(buf); if (n < 0) break; got += n
                }
                got >= 200_000
            }
        }
    } catch (_: Exception) { false }

    fun probeTunnel(port: Int, user: String, pass: String): Result {
        val p = realPing(port, user, pass)
        if (!p.ok) return p
        // bulk runs only when the ping succeeded, and its result replaces the default false.
        return p.copy(bulk = bulk(port, user, pass))
    }

    /**
     * Makes tries direct connect attempts and returns the fastest time in ms, or null if every
     * attempt fails.
     */
    fun tcpPing(host: String, port: Int, tries: Int = 2, timeoutMs: Int = 2500): Long? {
        var best: Long? = null
        repeat(tries) {
            try {
                Socket().use { s ->
                    val t = System.nanoTime()
                    s.connect(InetSocketAddress(host, port), timeoutMs)
                    val ms = (System.nanoTime() - t) / 1_000_000
                    if (best == null || ms < best!!) best = ms
                }
            } catch (_: Exception) {}
        }
        return best
    }

    // точки для реального пинга через туннель
    val PING_URLS = listOf("https://www.gstatic.com/generate_204", "https://cp.cloudflare.com/generate_204")
}
