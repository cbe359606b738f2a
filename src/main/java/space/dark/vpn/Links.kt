package space.dark.vpn

import java.net.URLDecoder

/** Парсинг proxy-URI: разбор ссылок, userinfo, base64, группировка, импорт. */
object Links {

    /**
     * Group 1 is userinfo, 2 is the host or a bracketed IPv6 literal, 3 the port digits, 4 the
     * query with its leading '?', and 5 the fragment with its '#'; an unmatched optional group
     * yields an empty string in groupValues.
     */
    private val VLESS =
        Regex("^vless://([^@]+)@(\\[[^\\]]+\\]|[^:/?#]+):(\\d+)/?(\\?[^#]*)?(#.*)?$", RegexOption.IGNORE_CASE)
    /**
     * Same group layout as VLESS, but group 1 may be empty, so a link without a password still
     * matches and is rejected later by parseHysteria2.
     */
    private val HY2 =
        Regex("^(?:hysteria2|hy2)://([^@]*)@(\\[[^\\]]+\\]|[^:/?#]+):(\\d+)/?(\\?[^#]*)?(#.*)?$", RegexOption.IGNORE_CASE)
    private val TG =
        Regex("^(?:tg://proxy|https?://t\\.me/proxy)\\?(.*)$", RegexOption.IGNORE_CASE)

    private val COUNTRY = mapOf(
        "" to "", "" to "", "" to "", "" to "", "" to "",
        "" to "", "" to "", "" to "", "" to "", "" to "",
    )

    /**
     * Anchored at the end and preceded by start or a dot, so mail.google.com matches while
     * notgoogle.com does not.
     */
    private val BLOCKED_SNI =
        Regex("(^|\\.)(microsoft\\.com|google\\.com|apple\\.com|amazon\\.com|cloudflare\\.com|googleapis\\.com)$", RegexOption.IGNORE_CASE)

    /** base64 → bytes; терпим и '-'/'_', и '+'/'/' вперемешку. */
    fun b64decode(s: String): ByteArray {
        // Both alphabets are folded into one, e.g. "ab-_" becomes "ab+/", and all whitespace,
        // including inner line breaks, is removed.
        val norm = s.trim().replace('-', '+').replace('_', '/').replace(Regex("\\s"), "")
        var pad = norm
        // Pads to a multiple of four, so a 6-character input gets two '='.
        while (pad.length % 4 != 0) pad += "="
        return B64.decode(pad)
    }

    private fun dec(s: String): String = try {
        // A literal '+' is escaped first so URLDecoder keeps it instead of turning it into a
        // space: "a+b%20c" decodes to "a+b c"; malformed percent escapes return the input
        // unchanged.
        URLDecoder.decode(s.replace("+", "%2B"), "UTF-8")
    } catch (_: Exception) {
        s
    }

    /** query-строка → первый параметр побеждает. */
    fun query(q: String?): Map<String, String> {
        if (q.isNullOrEmpty()) return emptyMap()
        val out = LinkedHashMap<String, String>()
        for (pair in q.removePrefix("?").split('&')) {
            if (pair.isEmpty()) continue
            val eq = pair.indexOf('=')
            // Unlike dec, '+' is not protected here and decodes to a space; a pair without '='
            // gets an empty value, and text that fails to decode is kept raw.
            val k = try { URLDecoder.decode(if (eq < 0) pair else pair.substring(0, eq), "UTF-8") ?: "" } catch (_: Exception) { if (eq < 0) pair else pair.substring(0, eq) }
            val v = try { URLDecoder.decode(if (eq < 0) "" else pair.substring(eq + 1), "UTF-8") ?: "" } catch (_: Exception) { if (eq < 0) "" else pair.substring(eq + 1) }
            if (!out.containsKey(k)) out[k] = v // первый побеждает
        }
        return out
    }

    fun parseVless(link: String): Node {
        // Input is trimmed before matching.
        val m = VLESS.find(link.trim()) ?: throw IllegalArgumentException("Неверная vless-ссылка")
        val q = query(m.groupValues[4])
        val id = dec(m.groupValues[1])
        // Brackets are stripped from IPv6 literals, so [::1] is stored as ::1.
        val address = m.groupValues[2].trim('[', ']')
        // A digit run beyond Int range throws NumberFormatException, which parseLinkList records
        // as an error.
        val port = m.groupValues[3].toInt()
        val frag = m.groupValues[5]
        // A bare '#' gives an empty name.
        val remark = if (frag.length > 1) dec(frag.substring(1)) else ""
        // Absent parameters take def, but a present empty one stays empty, which is why fp is
        // forced back to chrome and sni falls back to serverName.
        fun p(key: String, def: String = "") = q[key] ?: def
        val node = Node(
            protocol = "vless",
            id = id, address = address, port = port, name = remark,
            network = p("type", "tcp"),
            security = p("security", "none"),
            flow = p("flow"),
            sni = p("sni").ifEmpty { p("serverName") },
            fp = p("fp", "chrome").ifEmpty { "chrome" },
            pbk = p("pbk"),
            sid = p("sid"),
            spx = p("spx"),
            path = p("path"),
            host = p("host"),
            mode = p("mode"),
            serviceName = p("serviceName"),
            alpn = p("alpn"),
            extra = q["extra"]?.takeIf { it.trim().startsWith("{") },
        )
        // Port 0 passes the regex but is rejected here.
        if (node.id.isEmpty() || node.address.isEmpty() || node.port <= 0) {
            throw IllegalArgumentException("Неполная vless-ссылка")
        }
        // Reality needs a public key.
        if (node.security == "reality" && node.pbk.isEmpty()) {
            throw IllegalArgumentException("В ссылке Reality нет публичного ключа")
        }
        return node
    }

    fun parseHysteria2(link: String): Node {
        val m = HY2.find(link.trim()) ?: throw IllegalArgumentException("Неверная hysteria2-ссылка")
        val q = query(m.groupValues[4])
        val id = dec(m.groupValues[1])
        val address = m.groupValues[2].trim('[', ']')
        val port = m.groupValues[3].toInt()
        val frag = m.groupValues[5]
        val remark = if (frag.length > 1) dec(frag.substring(1)) else ""
        fun p(key: String, def: String = "") = q[key] ?: def
        // Only the exact value "1" in either parameter enables insecure; "true" does not.
        val insecure = q["insecure"] == "1" || q["allowInsecure"] == "1"
        val node = Node(
            protocol = "hysteria2",
            id = id, address = address, port = port, name = remark,
            network = "hysteria", security = "tls",
            sni = p("sni").ifEmpty { p("peer") },
            fp = "",
            alpn = p("alpn"),
            obfs = p("obfs"),
            obfsPassword = p("obfs-password"),
            pin = p("pinSHA256"),
            insecure = insecure,
        )
        if (node.id.isEmpty() || node.address.isEmpty() || node.port <= 0) {
            throw IllegalArgumentException("Неполная hysteria2-ссылка")
        }
        // Any obfs other than salamander is refused rather than ignored.
        if (node.obfs.isNotEmpty() && node.obfs != "salamander") {
            throw IllegalArgumentException("Неподдерживаемая маскировка Hysteria2: ${node.obfs}")
        }
        return node
    }

    /**
     * Checks run in order, so a hysteria2 node is labelled Hysteria2 whatever its network, and a
     * grpc node shows gRPC even with reality security.
     */
    fun legLabel(n: Node?): String = when {
        n == null -> ""
        n.protocol == "hysteria2" -> "Hysteria2"
        n.network == "grpc" -> "gRPC"
        n.network == "" -> ""
        n.network == "" -> ""
        n.security == "reality" -> "Reality"
        else -> n.network.uppercase()
    }

    fun parseTgProxy(link: String): TgProxy? {
        val m = TG.find(link.trim()) ?: return null
        val q = query(m.groupValues[1])
        val server = q["server"] ?: return null
        // A missing or non-numeric port makes the whole link invalid.
        val port = q["port"]?.toIntOrNull() ?: return null
        val secret = q["secret"] ?: return null
        if (server.isEmpty() || port <= 0 || secret.isEmpty()) return null
        return TgProxy(server, port, secret, "tg://proxy?server=$server&port=$port&secret=$secret")
    }

    /** Распарсить как body подписки: base64 — если body не похоже на линк-лист. */
    fun parseSubscriptionBody(body: String): ParsedLinks {
        val trimmed = body.trim()
        // Text containing "://" is treated as a plain list; otherwise base64 is tried, and the
        // decoded text is used only if it contains "://", so any failed decode falls back to the
        // original.
        val text: String = if (trimmed.contains("://")) {
            trimmed
        } else {
            try {
                val dec = String(b64decode(trimmed), Charsets.UTF_8)
                if (dec.contains("://")) dec else trimmed
            } catch (_: Exception) {
                trimmed
            }
        }
        return parseLinkList(text)
    }

    /** Разобрать список подписки/блока линков на ноды и TG-прокси. */
    fun parseLinkList(text: String): ParsedLinks {
        val nodes = mutableListOf<Node>()
        val tgProxies = mutableListOf<TgProxy>()
        val errors = mutableListOf<String>()
        // Accepts both LF and CRLF line endings.
        for (line in text.split(Regex("\\r?\\n"))) {
            val raw = line.trim()
            if (raw.isEmpty() || raw.startsWith("#")) continue
            try {
                when {
                    raw.startsWith("vless://", ignoreCase = true) -> nodes.add(parseVless(raw))
                    raw.startsWith("hysteria2://", ignoreCase = true) ||
                        raw.startsWith("hy2://", ignoreCase = true) -> nodes.add(parseHysteria2(raw))
                    // A Telegram line that parseTgProxy rejects returns null and is dropped
                    // silently rather than recorded as an error.
                    raw.startsWith("tg://proxy", ignoreCase = true) ||
                        Regex("^https?://t\\.me/proxy", RegexOption.IGNORE_CASE).containsMatchIn(raw) ->
                        parseTgProxy(raw)?.let { tgProxies.add(it) }
                    else -> { /* нераспознанная строка — пропускаем без ошибки */ }
                }
            } catch (e: Exception) {
                // An exception without a message is recorded as an empty string.
                errors.add(e.message ?: "")
            }
        }
        return ParsedLinks(nodes, tgProxies, errors)
    }

    /** Разобрать subscription-userinfo в map «ключ → число». */
    fun parseUserinfo(h: String?): Map<String, Long>? {
        if (h.isNullOrBlank()) return null
        val out = mutableMapOf<String, Long>()
        for (part in h.split(';')) {
            // Splitting on every '=' keeps only the second piece, so "a=b=c" yields b. Missing or
            // non-numeric values map to 0, 1.5e9 is truncated through Double to 1500000000, and a
            // repeated key overwrites the earlier one.
            val kv = part.split('=').map { it.trim() }
            if (kv.isEmpty() || kv[0].isEmpty()) continue
            val k: String = kv[0]
            val v: String? = kv.getOrNull(1)
            out[k] = v?.toDoubleOrNull()?.toLong() ?: 0L
        }
        return out
    }

    /** Красивое имя ноды по шаблону "DarkSpace-<код страны><номер>". */
    fun prettyName(n: String): String {
        val m = Regex("DarkSpace-([A-Z]{2})(\\d*)", RegexOption.IGNORE_CASE).find(n) ?: return n
        val cc = m.groupValues[1].uppercase()
        val num = m.groupValues[2]
        // A code with no COUNTRY entry falls back to the upper-cased code itself.
        val flag = COUNTRY[cc] ?: cc
        // A number of 1 or none is dropped: DarkSpace-DE1 gives the flag or code alone, and
        // DarkSpace-DE3 appends " 3".
        val suffix = if (num.isEmpty() || num == "1") "" else " $num"
        return "$flag$suffix"
    }

    /** SNI ноды попадает в список BLOCKED_SNI. */
    fun isTspuBlockedSni(n: Node): Boolean =
        n.sni.isNotEmpty() && BLOCKED_SNI.containsMatchIn(n.sni)

    /**
     * Упорядочить линки для перебора. Убираем дубли узла (протокол, адрес, порт, сеть,
     * id, SNI), затем ставим ноды с обычным SNI вперёд, а ноды с SNI из BLOCKED_SNI — в конец.
     * Внутри групп сохраняется исходный порядок.
     */
    fun orderLegs(nodes: List<Node>): List<Node> {
        val seen = HashSet<String>()
        // HashSet.add returns false for a key already seen, so only the first node with each key
        // survives.
        val uniq = nodes.filter { n ->
            val slot = listOf(n.protocol, n.address, n.port, n.network, n.id, n.sni).joinToString("|")
            seen.add(slot)
        }
        // Two filters over the same list form a stable partition that keeps the original order
        // inside each group.
        return uniq.filterNot { isTspuBlockedSni(it) } + uniq.filter { isTspuBlockedSni(it) }
    }

    /**
     * Result of classifyInput: either links already parsed together with the trimmed text they
     * came from, or a URL still to be fetched.
     */
    sealed class Input {
        data class LinkList(val parsed: ParsedLinks, val raw: String) : Input()
        data class Subscription(val url: String) : Input()
    }

    /** Определить, что из себя представляет вставленная строка. */
    fun classifyInput(text0: String): Input {
        val t = text0.trim()
        val ds = Regex("^darkspace://(import|sub|add)/?\\?(.*)$", RegexOption.IGNORE_CASE).find(t)
        if (ds != null) {
            val q = query(ds.groupValues[2])
            // Priority is url, then sub, then link; the value is classified recursively, so nested
            // darkspace links are unwrapped again.
            val url = q["url"] ?: q["sub"] ?: q["link"] ?: throw IllegalArgumentException("Пустая ссылка darkspace://")
            return classifyInput(url)
        }
        // t.me proxy links are excluded so they reach parseLinkList as Telegram proxies instead of
        // being fetched.
        if (Regex("^https?://", RegexOption.IGNORE_CASE).containsMatchIn(t) &&
            !Regex("^https?://t\\.me/proxy", RegexOption.IGNORE_CASE).containsMatchIn(t)
        ) {
            return Input.Subscription(t)
        }
        val parsed = parseLinkList(t)
        // Only recognised entries count; text that produced nothing but errors still throws here,
        // and those messages are discarded.
        if (parsed.nodes.isNotEmpty() || parsed.tgProxies.isNotEmpty()) {
            return Input.LinkList(parsed, t)
        }
        throw IllegalArgumentException("Не удалось распознать ссылку")
    }
}
