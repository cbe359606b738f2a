package space.dark.vpn

import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Locale

// Список адресов серверов: подписанный hosts.json, кэш в хранилище
// и встроенные адреса по умолчанию.
object Hosts {

    const val DL_DIR = "/99b889c0cd9f4ee0/"
    const val DL_PORT = 8099
    const val API_PORT = 8445

    // Открытый ключ подписи hosts.json.
    const val PUBLIC_KEY = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE+1JjX3EnFjNBmYh64pwQfyPvAEa0JbjOetaUfbG+Cl/OQaOClrsQPFh0BEh5ObumYBfZJBYJYhnpP0S+yuczGw=="

    val DEFAULT_HOSTS = listOf("203.0.113.10")
    val LEGACY_HOSTS = listOf("203.0.113.20", "203.0.113.30")

    // Запасные адреса hosts.json (зеркала). Формат как у основного; ключ тот же. Пока пусто.
    val BUILTIN_MIRRORS: List<String> = emptyList()

    const val HOSTS_FILE = "hosts.json"
    /**
     * 6 × 3600 × 1000 = 21,600,000 ms.
     */
    const val REFRESH_EVERY_MS = 6L * 3600 * 1000

    private const val MAX_HOSTS = 10
    private const val MAX_MIRRORS = 10
    private const val MAX_NODES = 20

    // IPv4 или доменное имя.
    private val HOST_RE = Regex(
        """^(?:(?:25[0-5]|2[0-4]\d|1?\d?\d)(?:\.(?:25[0-5]|2[0-4]\d|1?\d?\d)){3}|(?=.{1,253}$)(?:[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\.)+[a-z]{2,63})$""",
        RegexOption.IGNORE_CASE
    )
    fun validHost(h: String?) = h != null && HOST_RE.matches(h)

    // Зеркало — полный http(s)-URL с хостом.
    fun validMirror(u: String?) = u != null && u.length < 400 &&
        (u.startsWith("https://") || u.startsWith("http://")) &&
        try { URI(u).host != null } catch (_: Exception) { false }

    // Шаблон ноды: ссылка vless/hysteria2/hy2.
    fun validTemplate(l: String?) = l != null && l.length < 2000 &&
        Regex("^(vless|hysteria2|hy2)://", RegexOption.IGNORE_CASE).containsMatchIn(l)

    data class State(
        val list: List<String> = emptyList(),    // адреса из hosts.json
        val revoked: List<String> = emptyList(),  // отозванные адреса — выкидываем из набора
        val version: Long = 0,
        val good: String = "",                    // последний рабочий адрес
        val mirrors: List<String> = emptyList(),  // зеркала из подписанного расширения
        val nodes: List<String> = emptyList(),    // шаблоны нод ({uuid} подставляется)
        val checkedAt: Long = 0                  // мс последней проверки; 0 = ни разу
    ) {
        fun toJson(): JSONObject = JSONObject()
            .put("list", JSONArray(list))
            .put("revoked", JSONArray(revoked))
            .put("version", version)
            .put("good", good)
            .put("mirrors", JSONArray(mirrors))
            .put("nodes", JSONArray(nodes))
            .put("checkedAt", checkedAt)

        // Мёртвые адреса: legacy и отозванные.
        val dead: List<String> get() = LEGACY_HOSTS + revoked

        // Кандидаты в порядке приоритета: good > свой список > встроенный.
        // Мёртвые и адреса не из списка и не встроенные выкидываются.
        fun hosts(): List<String> {
            val known = dead
            // The good address is dropped unless it is in the list or the defaults, and dead
            // addresses are excluded even when they are defaults.
            return (listOf(good) + list + DEFAULT_HOSTS).distinct()
                .filter { it.isNotEmpty() && it !in known && (it in list || it in DEFAULT_HOSTS) }
        }
        // Throws NoSuchElementException when nothing survives, for example when every default is
        // revoked and the list is empty.
        fun primary(): String = hosts().first()   // бросает, если живых адресов нет
        fun apiBases() = hosts().map { "https://$it:$API_PORT" }
        fun dlUrls(file: String) = hosts().map { "http://$it:$DL_PORT$DL_DIR$file" }

        // Резервные ссылки: шаблоны нод с подставленным {uuid}.
        fun reserveLinks(uuid: String): List<String> = nodes.map { it.replace("{uuid}", uuid) }

        // Все зеркала, в порядке опроса: из состояния, затем встроенные.
        // Дедуплицируем сохраняя порядок.
        fun allMirrors(): List<String> = (mirrors + BUILTIN_MIRRORS).distinct()

        // Наш адрес — мёртвый, встроенный или из списка.
        fun isOurs(host: String?): Boolean {
            // A null host becomes "", which matches none of the lists.
            val h = (host ?: "").lowercase()
            return h in dead || h in DEFAULT_HOSTS || h in list
        }
        // Мёртвый: legacy или отозванный.
        fun isDead(host: String?) = (host ?: "").lowercase() in dead

        // Для ссылки на наш хост — варианты с каждым живым адресом; иначе ссылка как есть.
        fun urlVariants(url: String): List<String> {
            val u = try { URI(url) } catch (_: Exception) { return listOf(url) }
            // Unparseable URLs, URLs without a host, and foreign hosts are returned unchanged.
            if (u.host == null || !isOurs(u.host)) return listOf(url)
            return hosts().map { w -> URI(u.scheme, u.userInfo, w, u.port, u.path, u.query, u.fragment).toString() }
        }

        // Ноды на наших адресах дают варианты по живым адресам (сгруппированы по адресу);
        // чужие идут как есть в конце.
        fun expandNodes(nodes: List<Node>): List<Node> {
            val hs = hosts()
            val mine = hs.associateWith { mutableListOf<Node>() }
            val foreign = mutableListOf<Node>()
            for (n in nodes) {
                if (!isOurs(n.address)) { foreign.add(n); continue }
                // getValue cannot fail because the keys are exactly the live hosts. Two own nodes
                // and three live hosts give six nodes.
                for (v in hs) mine.getValue(v).add(if (n.address == v) n else n.copy(address = v))
            }
            // associateWith keeps insertion order, so the groups follow the host priority order.
            return mine.values.flatten() + foreign
        }
    }

    // Результат разбора проверенного hosts.json.
    data class Parsed(
        val version: Long,
        val hosts: List<String>,
        val revoked: List<String>,
        val mirrors: List<String> = emptyList(),
        val nodes: List<String> = emptyList()
    )

    // Подписанное тело: версия, адреса и отозванные через запятую.
    fun signedMessage(version: Long, hosts: List<String>, revoked: List<String>): ByteArray =
        "darkspace-hosts\n$version\n${hosts.joinToString(",")}\n${revoked.joinToString(",")}"
            .toByteArray(Charsets.UTF_8)

    // Расширение подписано ОТДЕЛЬНО: ext — JSON (как строка), sig2 — подпись
    // "darkspace-hosts-ext\n<version>\n<ext>". Клиент верит mirrors/nodes только после проверки sig2.
    fun extMessage(version: Long, ext: String): ByteArray =
        "darkspace-hosts-ext\n$version\n$ext".toByteArray(Charsets.UTF_8)

    /**
     * Any decoding or verification exception counts as a failed check.
     */
    private fun verify(publicKeyB64: String, msg: ByteArray, sigB64: String): Boolean = try {
        val pub = KeyFactory.getInstance("EC")
            .generatePublic(X509EncodedKeySpec(B64.decode(publicKeyB64)))
        Signature.getInstance("SHA256withECDSA").run { initVerify(pub); update(msg); verify(B64.decode(sigB64)) }
    } catch (_: Exception) { false }

    // Разбор расширения ext = mirrors + nodes. Возвращает пустое, если
    // подпись sig2 не сошлась — хост-набор от этого не страдает.
    fun parseExt(o: JSONObject, version: Long, publicKeyB64: String): Pair<List<String>, List<String>> {
        val ext = o.optString("ext", "")
        // Oversized or empty ext is rejected before any signature work.
        if (ext.isEmpty() || ext.length > 32768) return Pair(emptyList(), emptyList())
        if (!verify(publicKeyB64, extMessage(version, ext), o.optString("sig2", ""))) {
            return Pair(emptyList(), emptyList())
        }
        val x = try { JSONObject(ext) } catch (_: Exception) { return Pair(emptyList(), emptyList()) }
        val ma = x.optJSONArray("mirrors"); val na = x.optJSONArray("nodes")
        val mirrors = if (ma == null) emptyList()
            else (0 until ma.length()).map { ma.optString(it) }.filter { validMirror(it) }.take(MAX_MIRRORS)
        val nodes = if (na == null) emptyList() else (0 until na.length()).map {
            // An entry may be an object with a "link" field or a plain string. An object without
            // "link" yields "" and is filtered out.
            na.optJSONObject(it)?.optString("link") ?: na.optString(it)
        }.filter { validTemplate(it) }.take(MAX_NODES)
        return Pair(mirrors, nodes)
    }

    // Разбирает и проверяет файл. Возвращает версию, набор и зеркала/ноды.
    // Бросает IllegalArgumentException на нарушении формата или подписи.
    fun parseFile(json: String, publicKeyB64: String = PUBLIC_KEY): Parsed {
        val o = JSONObject(json)
        val version = o.optLong("version", 0)
        // A valid file always has version 1 or more, so it beats a fresh state at version 0.
        require(version >= 1) { "hosts.json: неверная версия" }
        val ha = o.optJSONArray("hosts") ?: throw IllegalArgumentException("hosts.json: нет списка")
        val hosts = (0 until ha.length()).map { ha.optString(it) }
        // Between 1 and MAX_HOSTS entries, and all of them must be valid.
        require(hosts.isNotEmpty() && hosts.size <= MAX_HOSTS && hosts.all { validHost(it) }) {
            "hosts.json: неверный список адресов"
        }
        val ra = o.optJSONArray("revoked")
        val revoked = if (ra == null) emptyList() else (0 until ra.length()).map { ra.optString(it) }
        require(revoked.size <= 50 && revoked.all { validHost(it) }) {
            "hosts.json: неверный список отозванных"
        }
        val h2 = hosts.map { it.lowercase() }
        val r2 = revoked.map { it.lowercase() }
        val msg = signedMessage(version, h2, r2)
        // The signature covers the lowercased hosts and revoked lists, joined by commas in file
        // order, so the signer must lowercase and keep the same order. Case changes alone do not
        // break the check.
        require(verify(publicKeyB64, msg, o.optString("sig", ""))) { "hosts.json: подпись не прошла проверку" }
        // parseExt сам проверяет sig2.
        val (mirrors, nodes) = parseExt(o, version, publicKeyB64)
        // живой набор — за вычетом отозванных, чтобы в hosts[] не попал мёртвый адрес
        return Parsed(version, h2.filter { it !in r2 }, r2, mirrors, nodes)
    }

    // Освежает состояние: опрашивает свои хосты, затем зеркала. Запоминает самую
    // новую версию и останавливается на первом файле не старее текущей.
    // Состояние меняется, только если нашлась версия новее текущей.
    fun refreshState(
        s: State,
        fetch: (String) -> String = ::httpText,
        publicKeyB64: String = PUBLIC_KEY,
        now: Long = System.currentTimeMillis()
    ): State {
        var best: Parsed? = null
        // Own hosts are tried first in priority order, then the mirrors.
        for (url in s.hosts().map { "http://$it:$DL_PORT$DL_DIR$HOSTS_FILE" } + s.allMirrors()) {
            try {
                val p = parseFile(fetch(url), publicKeyB64)
                // Keep the highest version seen, so a newer file found before the break still wins
                // over later stale ones.
                if (best == null || p.version > best.version) best = p
                // Stop at the first file at least as new as the current state. A version-5 state
                // stops on a version-5 file without changing anything, and older files only move
                // the loop on to the next URL.
                if (p.version >= s.version) break
            } catch (_: Exception) {}
        }
        val next = when {
            best != null && best.version > s.version -> s.copy(
                list = best.hosts, revoked = best.revoked, version = best.version,
                mirrors = best.mirrors, nodes = best.nodes)
            else -> s
        }
        // The check time advances even when every fetch failed, so due() waits a full interval
        // before the next try.
        return next.copy(checkedAt = now)
    }

    // Пора ли проверять: с прошлой проверки прошло не меньше REFRESH_EVERY_MS.
    fun due(s: State, now: Long = System.currentTimeMillis()): Boolean =
        now - s.checkedAt >= REFRESH_EVERY_MS

    // Отметить хост рабочим — только если он среди живых и ещё не отмечен.
    fun markGood(s: State, host: String): State = if (host in s.hosts() && s.good != host) s.copy(good = host) else s

    // ─── обёртки вокруг хранилища и сети ──────────────────────────────────────

    fun current(store: Store): State = state(store.obj("hosts"))

    /**
     * Data-class equality skips the write when nothing changed.
     */
    fun save(store: Store, s: State) { if (s != current(store)) store.replace("hosts", s.toJson()) }

    fun markGood(store: Store, host: String) { save(store, markGood(current(store), host)) }

    // Обновить кэш из живой сети. true — изменились адреса или ноды.
    fun refresh(store: Store): Boolean {
        val before = current(store)
        val s = refreshState(before)
        save(store, s)
        // Comparing hosts() instead of list means changes to good and revoked also count.
        return s.hosts() != before.hosts() || s.nodes != before.nodes
    }

    // GET без кэша; ответ не больше 64 КиБ, редиректы только для https.
    private fun httpText(url: String): String {
        // A timestamp parameter defeats caching. It uses & when the URL already has a query.
        val u = URL("$url${if ('?' in url) "&" else "?"}t=${System.currentTimeMillis()}")
        val c = u.openConnection() as HttpURLConnection
        c.connectTimeout = 8000; c.readTimeout = 8000
        c.instanceFollowRedirects = url.startsWith("https://")
        c.useCaches = false
        c.setRequestProperty("User-Agent", "DarkSpace-Hosts")
        return try {
            // A non-200 response throws, and refreshState catches it and moves to the next URL.
            if (c.responseCode != 200) throw RuntimeException("HTTP ${c.responseCode}")
            val b = c.inputStream.use { it.readBytes() }
            // Bodies over 64 KiB are rejected after reading.
            if (b.size > 65536) throw RuntimeException("too big")
            String(b)
        } finally { c.disconnect() }
    }

    // Разбор сохранённого состояния. Всё фильтруем ТЕМИ ЖЕ валидаторами,
    // что и свежий ответ: сырому значению из кэша верить нельзя.
    // Адрес, зеркало или ссылка, не прошедшие валидатор, в состояние не попадают.
    fun state(o: JSONObject?): State {
        if (o == null) return State()
        fun arr(key: String) = o.optJSONArray(key)?.let { a ->
            (0 until a.length()).map { a.optString(it) }.filter { validHost(it) }
        } ?: emptyList<String>()
        fun raw(key: String) = o.optJSONArray(key)?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: emptyList<String>()
        return State(
            arr("list"), arr("revoked"), o.optLong("version", 0), o.optString("good", "")
                .takeIf { validHost(it) } ?: "",
            raw("mirrors").filter { validMirror(it) }, raw("nodes").filter { validTemplate(it) },
            o.optLong("checkedAt", 0)
        )
    }
}
