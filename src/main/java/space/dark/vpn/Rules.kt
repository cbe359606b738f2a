/*
 * Builds and keeps up to date a local pair of rule files. Vendor DAT files are scanned as protobuf
 * fields, cut down to the wanted categories, checked against minimum sizes and written to disk.
 * Manager owns the on-disk files and the JSON metadata, which it reaches only through the meta and
 * save callbacks. check first tries signed manifests from the mirror URLs, then GitHub release
 * downloads, and both paths end in prepare followed by install. Metadata keys such as version,
 * checkedAt, mirror and ghTags carry state from one call to the next, and busy keeps a new check
 * from starting while one is running.
 */
package space.dark.vpn

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONObject

/*
 * Логика обновления списков российских правил.
 *
 * Приложение хранит два файла — ds-geosite.dat и ds-geoip.dat. Из файлов поставщика
 * оставляются только нужные категории; обновление идёт с зеркала по манифесту с Ed25519-подписью,
 * а при неудаче — напрямую с GitHub Releases со сверкой sha256.
 */
object Rules {

    /**
     * Placed in front of the payload text before verification, so the signature has to cover these
     * bytes plus the payload, not the bare payload.
     */
    const val SIG_PREFIX = "darkspace-rules\n"
    const val GEOSITE = "ds-geosite.dat"
    const val GEOIP = "ds-geoip.dat"
    const val BUNDLED_META = "ds-rules.json"

    /**
     * prepare looks up both counts by these exact uppercase codes, so renaming or adding a tag
     * here needs a matching change there.
     */
    val GEOSITE_TAGS = listOf("RU-BLOCKED", "RU-AVAILABLE-ONLY-INSIDE")
    val GEOIP_TAGS = listOf("RU-BLOCKED")

    /**
     * Byte caps passed as max to Http.get; the geosite and geoip caps also bound the size a
     * manifest may declare for each file.
     */
    const val MAX_MANIFEST = 16 * 1024
    const val MAX_GEOSITE = 25_000_000
    const val MAX_GEOIP = 12_000_000
    /** Нижний предел здравого смысла, ниже которого список считается подозрительным. */
    const val MIN_DOMAINS = 10_000
    /** Нижний предел числа CIDR, ниже которого список считается подозрительным. */
    const val MIN_CIDRS = 10_000

    /**
     * Default base64 key handed to Ed25519.rawPublicKey in parseManifest; Manager can replace it
     * through its publicKey parameter.
     */
    const val PUBLIC_KEY = "MCowBQYDK2VwAyEAHI7cF6hAfO/1b2YTozbYSO4nj3smBb6khzd25FnWew4="

    // --- DAT: индекс файла ----------------------------------------------------------------
    //
    // DAT — protobuf-список: каждая категория — поле 1 с длиной, внутри код (поле 1) и правила (поле 2).
    // Проходим по файлу как по последовательности полей и пересобираем только блоки,
    // которые нужны нам. Остальное отбрасывается целиком — без разбора внутренностей.

    private class Reader(
        private val b: ByteArray,
        private var pos: Int = 0,
        private val end: Int = b.size,
    ) {
        /**
         * Reads a base-128 varint at pos, low bits first: each byte adds its low seven bits at
         * shift s, and a byte below 0x80 ends it. Example: 0xAC 0x02 gives 0x2C | (2 shl 7) = 300.
         * Reading past end throws, and so does a tenth byte that still has the continuation bit
         * set.
         */
        fun varint(): Long {
            var r = 0L
            var s = 0
            while (true) {
                if (pos >= end) throw IllegalArgumentException("обрезанный файл")
                val c = b[pos++].toInt() and 0xff
                r = r or ((c and 0x7f).toLong() shl s)
                if (c < 0x80) return r
                s += 7
                if (s > 63) throw IllegalArgumentException("bad varint")
            }
        }

        /** f(fieldNum, wireType, valueStart, valueLen) — для поля с длиной valueLen — его длина. */
        fun each(f: (Int, Int, Int, Long) -> Unit) {
            // Walks the fields between pos and end in order and calls f for each one. f receives
            // the field number, the wire type, the offset and either the varint value (type 0),
            // the length (type 2) or the fixed width 8 or 4. pos is moved past each value only
            // after f returns.
            while (pos < end) {
                val key = varint()
                // The key holds the field number shifted left by three and the wire type in the
                // low three bits; for example, 0x0A is field 1, wire 2.
                val field = (key ushr 3).toInt()
                when (val wire = (key and 7).toInt()) {
                    0 -> {
                        val v = varint()
                        f(field, wire, pos, v)
                    }
                    2 -> {
                        val len = varint()
                        // The length-delimited value must fit inside this reader's window before f
                        // sees it, so nested Readers built from off and len stay in bounds.
                        if (len < 0 || pos + len > end) throw IllegalArgumentException("обрезанный файл")
                        f(field, wire, pos, len)
                        pos += len.toInt()
                    }
                    1 -> {
                        f(field, wire, pos, 8L)
                        pos += 8
                    }
                    5 -> {
                        f(field, wire, pos, 4L)
                        pos += 4
                    }
                    else -> throw IllegalArgumentException("неверный формат списка")
                }
            }
        }
    }

    /**
     * One top-level category: its uppercased code, the number of field-2 rules inside it, and a
     * copy of its inner bytes so it can be written out again.
     */
    class Entry(val code: String, val count: Int, val raw: ByteArray)

    /** Все категории DAT, свёрнутые до кода и числа правил; сырой блок — для пересборки. */
    fun entries(b: ByteArray): List<Entry> {
        val out = mutableListOf<Entry>()
        /**
         * Only top-level field 1, wire 2 entries are categories; every other field is skipped
         * whole.
         */
        Reader(b).each { field, wire, off, len ->
            if (field != 1 || wire != 2) return@each
            var code: String? = null
            var count = 0
            // A second Reader limited to this category's bytes counts every field-2 entry as one
            // rule, whatever its wire type. It takes the code from field 1, and a later field 1
            // replaces an earlier one.
            Reader(b, off, off + len.toInt()).each { f, w, o, l ->
                if (f == 1 && w == 2) code = String(b, o, l.toInt(), Charsets.UTF_8)
                else if (f == 2) count++
            }
            // A category without a code rejects the whole file instead of being dropped.
            out.add(
                Entry(
                    code = code?.uppercase() ?: throw IllegalArgumentException("неверный формат списка"),
                    count = count,
                    raw = b.copyOfRange(off, off + len.toInt()),
                ),
            )
        }
        return out
    }

    /**
     * Writes a length low seven bits first, setting 0x80 on every byte but the last; 300 becomes
     * 0xAC 0x02. ushr shifts in zeros, so the loop always reaches v == 0.
     */
    private fun encVarint(value: Int): ByteArray {
        val out = ByteArrayOutputStream()
        var v = value
        while (true) {
            val b = v and 0x7f
            v = v ushr 7
            if (v == 0) {
                out.write(b)
                break
            }
            out.write(b or 0x80)
        }
        return out.toByteArray()
    }

    /**
     * Compact DAT bytes together with the rule count of each kept category code.
     */
    class Slim(val bytes: ByteArray, val counts: Map<String, Int>)

    /**
     * Полный файл поставщика → компактный: только [tags], в том порядке, в каком они
     * идут в DAT, сырые тела сохранены побайтно.
     */
    fun slim(b: ByteArray, tags: List<String>): Slim {
        val counts = mutableMapOf<String, Int>()
        val out = ByteArrayOutputStream()
        for (e in entries(b)) {
            // Codes are uppercased by entries, so tags must be uppercase to match. Only the first
            // occurrence of each code is kept; a duplicate later in the file is skipped because
            // counts already holds that code.
            if (e.code in tags && e.code !in counts) {
                counts[e.code] = e.count
                // 0x0A is the key for field 1, wire 2, so each kept block is written back as a
                // top-level category with a new length prefix, and entries can read the result
                // again.
                out.write(0x0A)
                out.write(encVarint(e.raw.size))
                out.write(e.raw)
            }
        }
        val missing = tags.filter { it !in counts }
        /**
         * Every requested tag must be present; the message lists all the missing ones at once.
         */
        require(missing.isEmpty()) { "в списке нет категорий: " + missing.joinToString(", ") }
        return Slim(out.toByteArray(), counts)
    }

    /**
     * Rule counts per category. install stores them under counts, and state returns them
     * unchanged.
     */
    data class Counts(val domains: Int, val inside: Int, val cidrs: Int) {
        fun toJson() = JSONObject().put("domains", domains).put("inside", inside).put("cidrs", cidrs)
    }

    class Prepared(val geosite: ByteArray, val geoip: ByteArray, val counts: Counts)

    /** Два файла поставщика → готовая пара; при любой подозрительности — бросает. */
    fun prepare(gs: ByteArray, gi: ByteArray): Prepared {
        /**
         * The two files are slimmed separately, so a missing category in either one throws before
         * any count is checked.
         */
        val nGs = slim(gs, GEOSITE_TAGS)
        val nGi = slim(gi, GEOIP_TAGS)
        val c = Counts(
            domains = nGs.counts.getValue("RU-BLOCKED"),
            inside = nGs.counts.getValue("RU-AVAILABLE-ONLY-INSIDE"),
            cidrs = nGi.counts.getValue("RU-BLOCKED"),
        )
        /**
         * The inside category has no lower bound. Example: 9,999 blocked domains reject the pair
         * even when the CIDR count is fine.
         */
        require(c.domains >= MIN_DOMAINS) { "список доменов подозрительно мал (${c.domains})" }
        require(c.cidrs >= MIN_CIDRS) { "список сетей подозрительно мал (${c.cidrs})" }
        return Prepared(nGs.bytes, nGi.bytes, c)
    }

    // --- Манифест -------------------------------------------------------------------------

    class FileRef(val name: String, val sha256: String, val size: Long)
    class Manifest(val version: Long, val updated: String, val geosite: FileRef, val geoip: FileRef)

    /**
     * opt getters turn absent fields into an empty string or 0, which then fail the checks below.
     * The name allows only letters, digits, dot, underscore and hyphen, with no slash, so it can
     * be appended to the manifest's URL stem. The size must lie between 1 and max.
     */
    private fun parseManifestRef(obj: JSONObject, key: String, max: Int): FileRef {
        val f = obj.optJSONObject(key) ?: throw IllegalArgumentException("manifest.json: нет $key")
        val ref = FileRef(f.optString("name"), f.optString("sha256").lowercase(), f.optLong("size"))
        require(ref.name.matches(Regex("^[A-Za-z0-9._-]{1,80}$")) &&
            ref.sha256.matches(Regex("^[0-9a-f]{64}$")) &&
            ref.size in 1L..max.toLong()) { "manifest.json: неверное описание файла $key" }
        return ref
    }

    /** Разбор сырого manifest.json с обязательной проверкой подписи; читает только формат v1. */
    fun parseManifest(json: String, publicKeyB64: String = PUBLIC_KEY): Manifest {
        // The outer JSON carries payload as a string plus sig. The payload is parsed as JSON only
        // after the signature check passes, so unsigned content never reaches the field checks.
        val root = JSONObject(json)
        val payload = root.optString("payload", "")
        val sig = root.optString("sig", "")
        require(payload.isNotEmpty() && sig.isNotEmpty()) { "manifest.json повреждён" }
        // любая ошибка разбора ключа или подписи считается непрошедшей проверкой
        val valid = try {
            // The key, the message bytes (prefix plus the payload text exactly as received) and
            // the decoded signature all go to Ed25519; any exception along the way counts as a
            // failed check.
            Ed25519.verify(Ed25519.rawPublicKey(publicKeyB64), (SIG_PREFIX + payload).toByteArray(), B64.decode(sig))
        } catch (e: Exception) {
            false
        }
        require(valid) { "manifest.json: подпись не прошла проверку" }
        val m = JSONObject(payload)
        // format must be exactly 1 and version at least 1; a missing version reads as 0 and fails.
        require(m.optInt("format") == 1 && m.optLong("version", 0) >= 1L) {
            "manifest.json: неизвестный формат"
        }
        val f = m.optJSONObject("files") ?: throw IllegalArgumentException("manifest.json: нет файлов")
        return Manifest(
            version = m.optLong("version", 0),
            updated = m.optString("updated"),
            geosite = parseManifestRef(f, "geosite", MAX_GEOSITE),
            geoip = parseManifestRef(f, "geoip", MAX_GEOIP),
        )
    }

    // --- Дата выпуска ---------------------------------------------------------------------
    // version — YYYYMMDDHHMM; в читаемом виде (UTC):

    fun versionDate(v: Long): String? =
        Regex("^(\\d{4})(\\d{2})(\\d{2})(\\d{2})(\\d{2})$").find(v.toString())?.groupValues
            ?.let { "${it[1]}-${it[2]}-${it[3]}T${it[4]}:${it[5]}:00Z" }

    /**
     * Lowercase hex with two digits per byte, the same form that parseManifestRef and fromGitHub
     * compare against.
     */
    fun sha256(b: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    // --- Диспетчер ------------------------------------------------------------------------

    /** Ответ HTTP: код, заголовки (имена в нижнем регистре) и тело. */
    class Resp(val code: Int, val headers: Map<String, String>, val body: ByteArray)

    /**
     * Every request Manager makes goes through this interface; max caps the body and follow says
     * whether redirects are chased.
     */
    fun interface Http {
        fun get(url: String, headers: Map<String, String>, max: Int, follow: Boolean): Resp
    }

    val defaultHttp: Http = object : Http {
        override fun get(url: String, headers: Map<String, String>, max: Int, follow: Boolean): Resp {
            var loc = url
            var hops = 0
            // Each pass of the loop is one request; a followed redirect goes round again with the
            // new URL.
            while (true) {
                val conn = URL(loc).openConnection() as HttpURLConnection
                conn.connectTimeout = 15000
                conn.readTimeout = 60000
                conn.instanceFollowRedirects = false // редиректы ведём сами — чтобы проверить HTTPS
                conn.useCaches = false
                conn.setRequestProperty("User-Agent", "DarkSpace-Rules/${BuildConfig.VERSION_NAME}")
                for ((k, v) in headers) conn.setRequestProperty(k, v)
                try {
                    val code = conn.responseCode
                    val next = conn.getHeaderField("Location")
                    // With follow false, a 3xx comes back to the caller with its headers, which
                    // latestTag relies on to read Location. A 3xx without Location is also
                    // returned as it is.
                    if (follow && next != null && code in intArrayOf(301, 302, 303, 307, 308)) {
                        // Up to five redirects are followed; the sixth throws.
                        if (++hops > 5) throw RuntimeException("слишком много перенаправлений")
                        // Location is resolved against the current URL, so relative redirects
                        // work.
                        val nxt = URL(URL(loc), next).toString()
                        // An https URL may redirect only to another https URL; plain http to http
                        // is allowed.
                        if (loc.startsWith("https:") && !nxt.startsWith("https:")) throw RuntimeException("небезопасное перенаправление")
                        loc = nxt
                        continue
                    }
                    val hs = HashMap<String, String>()
                    // Header names are lowercased and only the first value is kept; the null key,
                    // which holds the status line, is skipped.
                    for ((k, v) in conn.headerFields) if (k != null && v.isNotEmpty()) hs[k.lowercase()] = v[0]
                    // A declared Content-Length over max fails before any reading; an unknown
                    // length of -1 passes, and the running total below still applies.
                    if (conn.contentLengthLong > max) throw RuntimeException("файл слишком большой")
                    // Only a 200 body is read; every other code returns an empty body.
                    val body = if (code != 200) ByteArray(0) else conn.inputStream.use { input ->
                        val out = ByteArrayOutputStream()
                        val buf = ByteArray(65536)
                        var total = 0
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            total += n
                            // The read stops as soon as the total goes over max, so at most max
                            // plus one buffer is held.
                            if (total > max) throw RuntimeException("файл слишком большой")
                            out.write(buf, 0, n)
                        }
                        out.toByteArray()
                    }
                    return Resp(code, hs, body)
                } finally {
                    // continue passes through finally, so every redirect hop is disconnected too.
                    conn.disconnect()
                }
            }
        }
    }

    /**
     * One day in milliseconds, the minimum gap between unforced checks.
     */
    const val DAY = 24L * 3600 * 1000
    const val MANIFEST = "rules/manifest.json"
    /**
     * Repositories whose latest releases fromGitHub resolves and downloads.
     */
    const val GH_GEOSITE = "runetfreedom/russia-blocked-geosite"
    const val GH_GEOIP = "runetfreedom/russia-blocked-geoip"

    /**
     * Владелец состояния. [dir] — куда писать списки.
     * [meta] — текущие метаданные, [save] — сохранить изменённую копию.
     */
    class Manager(
        val dir: File,
        private val meta: () -> JSONObject,
        private val save: (JSONObject) -> Unit,
        private val manifestUrls: () -> List<String>,
        private val http: Http = defaultHttp,
        private val now: () -> Long = { System.currentTimeMillis() },
        private val publicKey: String = PUBLIC_KEY,
    ) {
        // Set by check for the length of one run and reported by state; outside code can only read
        // it.
        @Volatile
        var busy: Boolean = false
            private set

        // Both files must exist with non-zero length; File.length returns 0 for a missing file.
        fun available(): Boolean = File(dir, GEOSITE).length() > 0 && File(dir, GEOIP).length() > 0

        // Works on a deep copy made by reparsing meta's JSON text, so block never changes the
        // object that meta returned; save receives the whole edited copy.
        private fun patch(block: (JSONObject) -> Unit) {
            val copy = JSONObject(meta().toString())
            block(copy)
            save(copy)
        }

        fun state(): JSONObject {
            val m = meta()
            val version = m.optLong("version", 0)
            // updated falls back to the date derived from version and becomes JSON null when both
            // are empty; counts stays JSON null until an install writes it.
            return JSONObject()
                .put("available", available())
                .put("version", version)
                .put("updated", m.optString("updated").ifEmpty { versionDate(version) ?: "" }.ifEmpty { null } ?: JSONObject.NULL)
                .put("checkedAt", m.optLong("checkedAt", 0))
                .put("source", m.optString("source", ""))
                .put("counts", m.optJSONObject("counts") ?: JSONObject.NULL)
                .put("error", m.optString("lastError", ""))
                .put("busy", busy)
        }

        // With no checkedAt, which reads as 0, this is true at any time later than one day after
        // time 0. Example: checkedAt 1,000 and now 86,401,000 differ by exactly DAY, so a check is
        // due.
        fun due(): Boolean = now() - meta().optLong("checkedAt", 0) >= DAY

        // Writes to name.tmp and then renames it onto the target, so the target is only ever
        // replaced by a fully written file. If the rename fails, the temp file is deleted and an
        // IOException is thrown.
        private fun write(name: String, b: ByteArray) {
            val tmp = File(dir, "$name.tmp")
            tmp.writeBytes(b)
            if (!tmp.renameTo(File(dir, name))) {
                tmp.delete()
                throw IOException("rename $name")
            }
        }

        // Synchronized on the Manager, so two installs never interleave their file writes and
        // metadata updates.
        @Synchronized
        fun install(p: Prepared, version: Long, updated: String, source: String, extra: (JSONObject) -> Unit = {}) {
            dir.mkdirs()
            // файлы переезжают раньше метаданных: запись без файлов невозможна
            write(GEOSITE, p.geosite)
            write(GEOIP, p.geoip)
            // Metadata changes only after both renames succeed, because a throw from write skips
            // this step. extra runs last in the same patch and can override any key set here.
            patch {
                it.put("version", version)
                    .put("updated", updated)
                    .put("source", source)
                    .put("counts", p.counts.toJson())
                    .put("lastError", "")
                extra(it)
            }
        }

        // gs and gi are lambdas, so the bundled files are loaded only when an install is needed.
        // Failures are saved as lastError, not thrown.
        fun ensureBundled(gs: () -> ByteArray, gi: () -> ByteArray, bundledMeta: JSONObject?) {
            if (bundledMeta == null) return
            val version = bundledMeta.optLong("version", 0)
            // Nothing is done when files exist and the bundled version is not newer. Example: with
            // version 5 recorded, bundled version 5 returns here, while bundled 6 installs.
            if (available() && version <= meta().optLong("version", 0)) return
            try {
                val p = prepare(gs(), gi())
                install(p, version, bundledMeta.optString("updated").ifEmpty { versionDate(version) ?: "" }, "bundled")
            } catch (e: Exception) {
                patch { it.put("lastError", "встроенные списки: " + (e.message ?: e.toString())) }
            }
        }

        // --- Проверка обновления -------------------------------------------------------

        /**
         * Одна проверка списков: зеркало (подпись Ed25519, свежесть — поле version манифеста),
         * затем GitHub Releases напрямую — со сверкой sha256.
         * Возвращает true, если списки обновились.
         */
        fun check(force: Boolean = false): Boolean {
            // Returns false at once while another check runs or, unless forced, when no check is
            // due.
            synchronized(this) { if (busy || !(force || due())) return false; busy = true }
            try {
                val mirrorErrors = mutableListOf<String>()
                // null means no source answered. fromMirror returns null when it has no URLs, and
                // a mirror exception also leaves null, so GitHub is tried in both cases. GitHub is
                // not tried once the mirror has answered true or false.
                var installed: Boolean? = null
                try {
                    installed = fromMirror(force)
                } catch (e: Exception) {
                    mirrorErrors.add("сервер Dark Space: " + (e.message ?: e.toString()))
                }
                if (installed == null) {
                    try {
                        installed = fromGitHub(force)
                    } catch (e: Exception) {
                        mirrorErrors.add("GitHub: " + (e.message ?: e.toString()))
                    }
                }
                if (installed != null) {
                    // checkedAt moves forward only when a source answered, so after a failure the
                    // next unforced check runs again at once.
                    patch { it.put("checkedAt", now()).put("lastError", "") }
                } else {
                    patch { it.put("lastError", mirrorErrors.joinToString("; ").ifEmpty { "нет связи" }) }
                    // A forced check reports failure by throwing after the error has been saved;
                    // an unforced one returns false.
                    if (force) throw RuntimeException("Списки не обновились: " + mirrorErrors.joinToString("; ").ifEmpty { "нет связи" })
                }
                return installed == true
            } finally {
                busy = false
            }
        }

        /** null — адресов зеркала нет, false — состояние уже свежее, true — списки поставлены. */
        fun fromMirror(force: Boolean): Boolean? {
            val cur = meta()
            val curVer = cur.optLong("version", 0)
            var lastErr: Exception? = null
            // URLs are tried in order; the first one that gives a result ends the loop, and errors
            // from earlier URLs are discarded.
            for (base in manifestUrls()) {
                try {
                    val m = cur.optJSONObject("mirror")
                    // The stored ETag and Last-Modified are reused only for the same URL and only
                    // on unforced checks, so a forced check always gets a full response.
                    val reuse = if (m != null && m.optString("url") == base && !force) m else null
                    val hs = HashMap<String, String>()
                    reuse?.optString("etag")?.takeIf { it.isNotEmpty() }?.let { hs["If-None-Match"] = it }
                    reuse?.optString("lastModified")?.takeIf { it.isNotEmpty() }?.let { hs["If-Modified-Since"] = it }
                    val r = http.get(base, hs, MAX_MANIFEST, false)
                    // 304 means the manifest has not changed since the stored validators, so
                    // nothing is downloaded and the caller records a completed check.
                    if (r.code == 304) return false
                    if (r.code != 200) throw RuntimeException("HTTP ${r.code}")
                    val mf = parseManifest(String(r.body, Charsets.UTF_8), publicKey) // сперва подпись
                    val mirror = JSONObject().put("url", base)
                        .put("etag", r.headers["etag"] ?: "")
                        .put("lastModified", r.headers["last-modified"] ?: "")
                    // Only a strictly newer signed version is downloaded while files exist.
                    // Example: recorded version 7 with manifest version 7 stops here; with the
                    // files missing, it installs.
                    if (mf.version <= curVer && available()) {
                        // сохраняем ETag/Last-Modified для следующего условного запроса
                        patch { it.put("mirror", mirror) }
                        return false
                    }
                    // stem is the manifest URL up to and including its last slash, and the file
                    // names from the manifest are appended to it.
                    val stem = base.substring(0, base.lastIndexOf('/') + 1)
                    val p = prepare(download(stem, mf.geosite), download(stem, mf.geoip))
                    // The shown date comes from the version when it has twelve digits; otherwise
                    // it is the manifest's updated text.
                    install(p, mf.version, versionDate(mf.version) ?: mf.updated, "mirror") { it.put("mirror", mirror) }
                    return true
                } catch (e: Exception) {
                    lastErr = e
                }
            }
            // Only the last URL's error is rethrown, and only when no URL gave a result.
            if (lastErr != null) throw lastErr
            return null
        }

        /** Скачивает файл с зеркала и сверяет с ожидаемыми size/sha256. */
        private fun download(stem: String, ref: FileRef): ByteArray {
            // The declared size caps the download and must also match exactly, together with the
            // hash, before the bytes reach prepare.
            val r = http.get(stem + ref.name, emptyMap(), ref.size.toInt(), false)
            if (r.code != 200) throw RuntimeException("${ref.name}: HTTP ${r.code}")
            if (r.body.size.toLong() != ref.size || sha256(r.body) != ref.sha256) {
                throw RuntimeException("${ref.name}: контрольная сумма не совпала")
            }
            return r.body
        }

        /** Последний тег репозитория — из редиректа «latest». */
        fun latestTag(repo: String): String {
            // follow is false so the redirect itself comes back and its Location can be read; the
            // tag has to be exactly twelve digits at the end of that path.
            val r = http.get("https://github.com/$repo/releases/latest", emptyMap(), 64 * 1024, false)
            val loc = r.headers["location"] ?: ""
            return Regex("/releases/tag/(\\d{12})/?$").find(loc)?.groupValues?.get(1)
                ?: throw RuntimeException("не удалось узнать последнюю версию $repo")
        }

        // Never returns null: either it throws or it gives true or false, which check counts as an
        // answer.
        fun fromGitHub(force: Boolean): Boolean {
            val cur = meta()
            val gsTag = latestTag(GH_GEOSITE)
            val giTag = latestTag(GH_GEOIP)
            // The newer of the two tags becomes the installed version, in the same twelve-digit
            // form that versionDate reads.
            val newest = maxOf(gsTag.toLong(), giTag.toLong())
            val ghTags = JSONObject().put("geosite", gsTag).put("geoip", giTag)
            val sameTags = (cur.optJSONObject("ghTags")?.let {
                it.optString("geosite") == gsTag && it.optString("geoip") == giTag
            } ?: false)
            // Nothing is downloaded when both tags match the saved ghTags (unless forced), or when
            // the newest tag is not above the installed version and files exist. ghTags is saved
            // in both cases.
            if ((sameTags && !force) || (newest <= cur.optLong("version", 0) && available())) {
                patch { it.put("ghTags", ghTags) }
                return false
            }
            val gsUrl = "https://github.com/" + GH_GEOSITE + "/releases/download/$gsTag/"
            val giUrl = "https://github.com/" + GH_GEOIP + "/releases/download/$giTag/"
            // follow is true here, so defaultHttp chases redirects from the download URLs under
            // its https-only rule.
            val rGs = http.get(gsUrl + "geosite-ru-only.dat", emptyMap(), MAX_GEOSITE, true)
            if (rGs.code != 200) throw RuntimeException("geosite-ru-only.dat: HTTP ${rGs.code}")
            val gs = rGs.body
            val rGi = http.get(giUrl + "ru-blocked.dat", emptyMap(), MAX_GEOIP, true)
            if (rGi.code != 200) throw RuntimeException("ru-blocked.dat: HTTP ${rGi.code}")
            val gi = rGi.body
            // без файла контрольной суммы geoip не принимается
            val rHash = http.get(giUrl + "ru-blocked.dat.sha256sum", emptyMap(), 4096, true)
            val want = if (rHash.code == 200) {
                // Takes the first whitespace-separated token, as in sha256sum output of the form
                // "hash  filename".
                String(rHash.body, Charsets.UTF_8).trim().split(Regex("\\s+"))[0].lowercase()
            } else ""
            // A missing or malformed checksum leaves want empty or invalid, and the check fails.
            // The geosite file has no checksum step and is guarded only by prepare's category and
            // size checks.
            require(want.matches(Regex("^[0-9a-f]{64}$")) && want == sha256(gi)) {
                "ru-blocked.dat: контрольная сумма не совпала"
            }
            val p = prepare(gs, gi)
            // The version date may be an empty string when the tag does not have the twelve-digit
            // form.
            install(p, newest, versionDate(newest) ?: "", "github") { it.put("ghTags", ghTags) }
            return true
        }
    }
}
