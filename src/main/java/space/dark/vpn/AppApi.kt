package space.dark.vpn

import android.os.Build
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.UUID

// Клиент API приложения: пути фиксированные, метод из белого списка, тело не проверяется — всё решает сервер.
object AppApi {
    const val DEFAULT_API = "https://203.0.113.10:8445"
    private const val MAX_BODY = 4 * 1024 * 1024      // ответы маленькие; лимит от кривого сервера
    private const val MAX_UPLOAD = 11 * 1024 * 1024   // 10 МБ + запас

    // Пользовательский адрес (http/https) используем, только если его хост не из наших;
    // иначе — список наших API-хостов по порядку.
    fun base(store: Store): String = bases(store).first()
    fun bases(store: Store): List<String> {
        val saved = store.obj("account").optString("api", "")
        return bases(saved, Hosts.current(store))
    }
    fun bases(custom: String, hosts: Hosts.State): List<String> {
        val trimmed = custom.trim().trimEnd('/')
        if (trimmed.startsWith("https://") || trimmed.startsWith("http://")) {
            val host = try {
                URI(trimmed).host
            } catch (_: Exception) {
                null
            }
            if (!hosts.isOurs(host)) return listOf(trimmed)
        }
        return hosts.apiBases()
    }

    // Повторяем на следующем хосте только GET или запрос, который не успел уйти.
    // Запись (POST) после отправки повторять нельзя — возможен дубль.
    fun shouldTryNext(method: String, sent: Boolean): Boolean = method == "GET" || !sent

    // Защита от выхода за префикс: путь обязан начинаться с /api/, без `..`, без `://`
    // и без перевода строки.
    fun checkPath(path: String) {
        // ".." is rejected anywhere, even inside a segment like "a..b".
        val ok = path.startsWith("/api/") && !path.contains("..") &&
            !path.contains("://") && !path.contains('\n')
        require(ok) { "bad path" }
    }

    // Сборка multipart/form-data; содержимое файлов приходит в base64.
    @Throws(IOException::class)
    fun multipart(parts: JSONArray, boundary: String): ByteArray {
        val out = ByteArrayOutputStream()
        fun w(s: String) = out.write(s.toByteArray(Charsets.UTF_8))
        for (i in 0 until parts.length()) {
            val p = parts.optJSONObject(i) ?: continue
            // Quotes and CR/LF become "_" so a name cannot close the quoted header or start a new
            // header line.
            val name = p.optString("name").replace(Regex("[\"\r\n]"), "_")
            if (p.has("b64")) {
                val filename = p.optString("filename", "receipt").replace(Regex("[\"\r\n]"), "_")
                val type = p.optString("type", "").ifBlank { "application/octet-stream" }
                    .replace("\r", "").replace("\n", "")
                w("--$boundary\r\nContent-Disposition: form-data; name=\"$name\"; filename=\"$filename\"\r\nContent-Type: $type\r\n\r\n")
                // Invalid base64 throws IllegalArgumentException from B64.decode.
                out.write(B64.decode(p.optString("b64")))
                w("\r\n")
            } else if (p.has("value") && !p.isNull("value")) {
                w("--$boundary\r\nContent-Disposition: form-data; name=\"$name\"\r\n\r\n${p.optString("value")}\r\n")
            }
        }
        // With no usable parts, the body is only this closing delimiter.
        w("--$boundary--\r\n")
        return out.toByteArray()
    }

    // Токен не должен дойти до страницы: в успешном ответе /api/app/link/poll он заменяется
    // на "stored" и возвращается отдельно, чтобы его сохранили в секретах.
    fun stripToken(path: String, status: Int, body: String): Pair<String, String?> {
        // startsWith also matches the path when it carries a query string.
        val take = path.startsWith("/api/app/link/poll") && status in 200..299
        if (!take) return body to null
        return try {
            val o = JSONObject(body)
            val token = o.optString("token", "")
            // An empty or missing token leaves the body as it is and saves nothing.
            if (token.isEmpty()) return body to null
            o.put("token", "stored")
            o.toString() to token
        } catch (_: Exception) {
            body to null
        }
    }

    // Перебор хостов по очереди; на следующий уходим только если это разрешает shouldTryNext.
    // Ответивший хост отмечается как рабочий.
    @Throws(IOException::class)
    fun request(
        store: Store,
        method: String,
        path: String,
        json: String?,
        parts: JSONArray?,
        auth: Boolean,
        timeoutMs: Int
    ): JSONObject {
        checkPath(path)
        val m = method.uppercase()
        require(m == "GET" || m == "POST") { "bad method" }
        for (base in bases(store)) {
            val sent = BooleanArray(1)
            val res = requestOnce(store, base, m, path, json, parts, auth, timeoutMs, sent)
            if (res.optInt("status") != 0) {
                try {
                    Hosts.markGood(store, URI(base).host)
                } catch (_: Exception) {
                }
                return res
            }
            // Any HTTP status, including 4xx and 5xx, counts as an answer and ends the loop. Only
            // status 0 (no connection) moves on.
            if (!shouldTryNext(m, sent[0])) return res
        }
        // Reached when the host list is empty or every host failed before answering.
        return JSONObject().put("status", 0).put("body", "")
    }

    // Один запрос к API. Тело возвращается строкой вместе с HTTP-статусом: JSON разбирает страница.
    @Throws(IOException::class)
    private fun requestOnce(
        store: Store,
        base: String,
        m: String,
        path: String,
        json: String?,
        parts: JSONArray?,
        auth: Boolean,
        timeoutMs: Int,
        sent: BooleanArray
    ): JSONObject {
        val url = URL(base + path)
        val c = url.openConnection() as HttpURLConnection
        try {
            c.requestMethod = m
            c.connectTimeout = 15000
            // Clamped to 5–120 s. For example, 0 becomes 5000 and 300000 becomes 120000.
            c.readTimeout = timeoutMs.coerceIn(5000, 120_000)
            // A 3xx reaches the page with its own status instead of being followed to another
            // host.
            c.instanceFollowRedirects = false
            c.useCaches = false
            c.setRequestProperty("Accept", "application/json")
            c.setRequestProperty("User-Agent", "DarkSpace-Android/${BuildConfig.VERSION_NAME}")
            val token = store.secret("appToken")
            if (auth && token.isNotEmpty()) c.setRequestProperty("Authorization", "Bearer $token")
            // Тело: multipart, если есть части, иначе JSON сырой строкой.
            val body: ByteArray? = when {
                parts != null -> {
                    val boundary = "----ds" + UUID.randomUUID().toString().replace("-", "")
                    c.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                    multipart(parts, boundary)
                }
                json != null -> {
                    c.setRequestProperty("Content-Type", "application/json")
                    json.toByteArray(Charsets.UTF_8)
                }
                else -> null
            }
            if (body != null) {
                // IllegalArgumentException is not an IOException. It escapes the catch below and
                // the host loop and goes to the caller. The finally block still disconnects.
                require(body.size <= MAX_UPLOAD) { "Файл больше 10 МБ" }
                c.doOutput = true
                // Фиксированная длина: без неё HttpURLConnection буферизует всё тело.
                c.setFixedLengthStreamingMode(body.size)
            }
            c.connect()
            // Set after connect() but before the body is written. If connect() throws, sent stays
            // false, so even a POST moves to the next host.
            sent[0] = true // с этого момента запрос мог уйти — повторять запись нельзя
            if (body != null) {
                c.outputStream.use { out -> out.write(body) }
            }
            val status = c.responseCode
            val out = ByteArrayOutputStream()
            // errorStream may be null, and then the body is an empty string.
            val stream = if (status >= 400) c.errorStream else c.inputStream
            stream?.use {
                val buf = ByteArray(16 * 1024)
                var n: Int
                while (it.read(buf).also { r -> n = r } >= 0) {
                    out.write(buf, 0, n)
                    // Same as the upload limit: this escapes as an exception instead of status 0.
                    if (out.size() > MAX_BODY) throw RuntimeException("too big")
                }
            }
            val text = out.toString("UTF-8")
            // Токен странице не отдаём, а сохраняем в секреты (см. stripToken).
            val (safe, appToken) = stripToken(path, status, text)
            if (appToken != null) store.setSecrets(JSONObject().put("appToken", appToken))
            return JSONObject().put("status", status).put("body", safe)
        } catch (e: IOException) {
            // Нет связи: status 0 = "сервер недоступен".
            return JSONObject().put("status", 0).put("body", "")
        } finally {
            c.disconnect()
        }
    }

    // Состояние экрана «Устройство»: вход, ссылка подписки, имя устройства
    // («Android · модель») и дата привязки (seen).
    fun info(store: Store): JSONObject {
        return JSONObject()
            .put("loggedIn", store.secret("appToken").isNotEmpty())
            .put("sub", store.secret("subscriptionUrl"))
            .put("device", "Android · " + (Build.MODEL ?: "телефон"))
            .put("seen", store.obj("account").optLong("seen", 0))
    }

    fun forget(store: Store) {
        // With an empty token, info() reports loggedIn false and requests send no Authorization
        // header.
        store.setSecrets(JSONObject().put("appToken", ""))
    }
}
