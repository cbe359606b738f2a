/*
 * Engine is a process-wide singleton that runs the VPN session. It turns stored subscription and
 * link text into an ordered list of server legs, starts the Xray core controller on a TUN
 * descriptor, and publishes its state as JSON to registered listeners. connect and disconnect bump
 * the `seq` generation counter and queue work on the single "ds-conn" executor. connectInternal
 * opens the tunnel, builds the try order and calls tryLegs, which starts and probes the core on
 * each leg until markConnected. Scheduled health probes then drive failover and failback, and
 * failures end either in the error state or, under the kill switch, in a hold with retries. init
 * must run first because `app` and `store` are lateinit.
 */
package space.dark.vpn

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.PowerManager
import android.util.Log

import go.Seq

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.security.SecureRandom
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

import libv2ray.CoreController
import libv2ray.Libv2ray

import org.json.JSONArray
import org.json.JSONObject

object Engine {
    const val TAG = "DarkSpace"
    /**
     * Period in seconds of the health probe that markConnected schedules.
     */
    private const val HEALTH_EVERY_S = 5L
    /**
     * Consecutive failed health probes that trigger a failover; with a 5 s period, failures at 0,
     * 5 and 10 s switch legs on the third.
     */
    private const val HEALTH_MAX_FAILS = 3
    /**
     * While the screen is off and no failure is pending, health probes are spaced at least this
     * far apart.
     */
    private const val HEALTH_SCREEN_OFF_MS = 30_000L
    /**
     * Window after a network change or wake during which failed health probes reset the counter
     * instead of counting toward failover.
     */
    private const val NET_GRACE_MS = 12_000L

    lateinit var app: Context
        private set
    lateinit var store: Store
        private set
    /**
     * Lazy, so the first access must come after init has set `app` and `store`; the lambdas read
     * and replace the "rules" object in the store and take download URLs from the current hosts
     * state.
     */
    val rules: Rules.Manager by lazy {
        Rules.Manager(File(app.filesDir, "assets"), { store.obj("rules") }, { store.replace("rules", it) },
            { Hosts.current(store).dlUrls("rules/manifest.json") })
    }

    /**
     * One thread runs connect, disconnect, reconnect, failover, failback and hold retries in
     * submission order, so these steps never overlap each other.
     */
    private val exec: ExecutorService = Executors.newSingleThreadExecutor { r -> Thread(r, "ds-conn") }
    /**
     * Daemon pool for blocking network work: pings, host and subscription refreshes, presort's
     * parallel TCP checks.
     */
    private val io: ExecutorService = Executors.newCachedThreadPool { r -> Thread(r, "").apply { isDaemon = true } }
    /**
     * Timer threads; long jobs such as host refreshes and hold retries are handed on to `io` or
     * `exec` so the two timers stay free.
     */
    private val sched: ScheduledExecutorService = Executors.newScheduledThreadPool(2) { r -> Thread(r, "ds-timer").apply { isDaemon = true } }

    /**
     * Values used here: idle, connecting, reconnecting, connected, error.
     */
    @Volatile var status = "idle"; private set
    private var since = System.currentTimeMillis()
    /**
     * Generation counter: each command, failover and hold increments it, and queued work compares
     * the value it captured and returns once it is stale.
     */
    @Volatile private var seq = 0
    private var sessionStart = 0L              // epoch ms when the session came up; 0 when idle
    private var error = ""
    private var errorCode = ""
    private var route = ""

    /**
     * Replaced as a whole by loadCachedServers; other code indexes it through `order`.
     */
    @Volatile var legs: List<Node> = emptyList(); private set   // parsed servers
    /**
     * TCP ping in ms per Node.key; a failed ping removes the entry so the UI shows no stale value.
     */
    private val pings = ConcurrentHashMap<String, Long>()
    /**
     * Epoch ms of the last failure per leg key; tryOrder treats anything within the last 10
     * minutes as recent.
     */
    private val failedAt = ConcurrentHashMap<String, Long>()
    private var realPing: Long? = null
    private var userinfo: JSONObject? = null

    // connections
    @Volatile var service: DarkVpnService? = null
    private var core: CoreController? = null
    private var tun: ParcelFileDescriptor? = null
    private var tgUpstream: TgProxy? = null
    /**
     * Indices into `legs` in try order; `activeLeg`, tryLegs and failback work with positions in
     * this list, so position 0 is the main leg.
     */
    private var order: List<Int> = emptyList()

    private val PORT_PRIORITY = listOf(2053, 2083, 9443, 2096, 20443)

    /**
     * Progress of the current tryLegs pass (index, total, label) shown in the UI; null outside a
     * pass.
     */
    private var attempt: JSONObject? = null

    // port priority for ordering; reserve legs sort after every primary leg
    fun priority(n: Node): Int {
        // Examples: port 2053 gives 0, 2083 gives 1, any unlisted port gives 5, and a reserve leg
        // gives 6 whatever its port.
        if (n.reserve) return PORT_PRIORITY.size + 1
        val i = PORT_PRIORITY.indexOf(n.port)
        return if (i < 0) PORT_PRIORITY.size else i
    }

    // deliver to every listener; a failing listener is only logged
    fun emit(ch: String, json: String) {
        // The copy-on-write list lets listeners be added or removed while a delivery is running.
        for (l in listeners) try { l(ch, json) } catch (e: Exception) { Log.w(TAG, "listener", e) }
    }
    val listeners = CopyOnWriteArrayList<(ch: String, payload: String) -> Unit>()

    fun toast(text: String, ok: Boolean = true) {
        emit("toast", JSONObject().put("text", text).put("ok", ok).toString())
    }

    @Synchronized
    fun init(ctx: Context) {
        // Synchronized together with this guard, so a second call does nothing and the timers
        // below are scheduled once.
        if (inited) return
        app = ctx.applicationContext
        store = Store(app)
        val feedUrl = store.obj("updates").optString("feedUrl")
        // The feed URL is replaced when it is blank or when Hosts has marked its host dead; an
        // unparsable URL gives a null host.
        if (feedUrl.isBlank() || Hosts.current(store).isDead(try { URI(feedUrl.trim()).host } catch (_: Exception) { null }))
            store.set(JSONObject().put("updates", JSONObject().put("feedUrl", "http://203.0.113.10:8099/FEED_TOKEN/update.json")))
        Seq.setContext(app)
        val rnd = SecureRandom()
        // When no secret is stored yet, 32 bytes from SecureRandom are Base64-encoded with the
        // URL-safe '-' and '_' substitutions and saved; the same secret then goes to initCoreEnv.
        if (store.secret("").isEmpty()) {
            val b = ByteArray(32); rnd.nextBytes(b)
            store.secrets = JSONObject().put("", B64.encode(b).replace('+', '-').replace('/', '_').trimEnd(*charArrayOf()))
        }
        // The asset directory passed here is the one ensureAssets fills with geoip.dat and
        // geosite.dat.
        Libv2ray.initCoreEnv(app.filesDir.absolutePath + "/assets", store.secret(""))
        // The controller is created once per process; every later start and stop goes through this
        // one instance.
        core = Libv2ray.newCoreController(EngineCoreCallbackHandler())
        // Runs before `inited` is set; its emitState still publishes because `store` is already
        // initialized.
        loadCachedServers()
        inited = true

        // Assets and rules are prepared off the caller's thread, so init returns before the geo
        // files are copied.
        io.execute {
            try { ensureAssets() } catch (e: Exception) { Log.e(TAG, "assets", e) }
            checkRules(false)
        }
        // rules are checked hourly
        sched.scheduleWithFixedDelay({ checkRules(false) }, 1, 1, TimeUnit.HOURS)

        io.execute { pingAll() }
        // Background pings run only while not connected, since TCP pings would then travel through
        // the tunnel's routing.
        sched.scheduleWithFixedDelay({ if (status != "connected") pingAll() }, 30, 30, TimeUnit.SECONDS)

        // hosts manifest refresh every 30 minutes
        io.execute { refreshHosts(true) }
        // The timer tick only hands the refresh to `io`, so a slow network call never blocks a
        // timer thread.
        sched.scheduleWithFixedDelay({ io.execute { refreshHosts(false) } }, 30, 30, TimeUnit.MINUTES)
        // subscription auto-update, plus the background job when a subscription exists
        io.execute { maybeRefreshSubscription(false) }
        if (store.secret("subscriptionUrl").isNotEmpty())
            // Failures to schedule the background job are ignored so init still completes.
            try { RefreshJob.schedule(app, store.secrets.optDouble("updateHours", 12.0)) } catch (_: Exception) {}

        // silent games scan when enabled
        io.execute { try { if (store.bool("games.autoScan")) scanGames(silent = true) } catch (e: Exception) { Log.w(TAG, "scan", e) } }
    }

    // "blocked" only when it is selected and the rules are available; otherwise "smart"
    fun routingMode(): String =
        if (store.data.optString("routingMode", "blocked") == "blocked" && rules.available()) "blocked" else "smart"

    // checks for new rules; a change while connected in blocked mode restarts the tunnel
    fun checkRules(force: Boolean) {
        // A non-forced call does nothing unless the rules manager reports a check is due.
        if (!force && !rules.due()) return
        var changed = false
        try {
            if (force) try { Hosts.refresh(store) } catch (_: Exception) {}
            // emitStateSoon publishes the in-progress state after 50 ms; a non-forced failure is
            // logged and counts as no change, while a forced one is rethrown after the finally
            // block has published.
            changed = try { emitStateSoon(); rules.check(force) }
            catch (e: Exception) { Log.w(TAG, "rules", e); if (force) throw e; false }
        } finally {
            emitState()   // always publish the final state, even if the check throws
        }
        // New rules affect the tunnel only in blocked mode, so only then is the connected session
        // rebuilt, queued on `exec`.
        if (changed && status == "connected" && routingMode() == "blocked") exec.execute { reconnectInternal() }
    }

    private fun emitStateSoon() = sched.schedule({ emitState() }, 50, TimeUnit.MILLISECONDS)

    // Copy the bundled geo assets into filesDir when their bundled version changes.
    @Synchronized
    fun ensureAssets() {
        val dst = File(app.filesDir, "assets").apply { mkdirs() }
        // Null when the bundled rules file is missing or unparsable; the rules manager still
        // receives the call.
        val bundledRules = try { app.assets.open("ds-rules.json").use { JSONObject(it.readBytes().toString(Charsets.UTF_8)) } } catch (_: Exception) { null }
        // Errors here are only logged so the geo file copy below still runs.
        try { rules.ensureBundled({ app.assets.open("").use { it.readBytes() } },
            { app.assets.open("").use { it.readBytes() } }, bundledRules) }
        catch (e: Exception) { Log.w(TAG, "rules bundled", e) }
        val marker = File(dst, ".version")
        val files = listOf("geoip.dat", "geosite.dat")
        // skip when the installed copy is current and complete
        if (marker.exists() && marker.readText() == BuildConfig.VERSION_CODE.toString()
            && files.all { f -> File(dst, f).length() > 0 }) return
        for (f in files) {
            // Each file is written to a .tmp sibling and renamed, so a copy interrupted midway
            // never replaces a working file.
            val tmp = File(dst, "$f.tmp")
            // 1 shl 18 is a 262,144-byte copy buffer.
            app.assets.open(f).use { ins -> FileOutputStream(tmp).use { ins.copyTo(it, 1 shl 18) } }
            if (!tmp.renameTo(File(dst, f))) throw IOException("rename $f")
        }
        // The marker is written last, so an interrupted run copies again next time.
        marker.writeText(BuildConfig.VERSION_CODE.toString())
    }

    /**
     * Throwable is caught so a failure inside the native library also yields "?".
     */
    fun coreVersion(): String = try { Libv2ray.checkVersionX() } catch (_: Throwable) { "?" }

    // ── servers ───────────────────────────────────────────────────────────
    fun loadCachedServers() {
        val body = store.secret("subBody")
        val links = store.secret("links")
        // With no cached subscription body, an empty result stands in so the merge below still
        // works.
        val subParsed = if (body.isNotEmpty()) Links.parseSubscriptionBody(body) else ParsedLinks(emptyList(), emptyList(), emptyList())
        val linkParsed = Links.parseLinkList(links)
        val h = Hosts.current(store)
        val expanded = h.expandNodes(subParsed.nodes + linkParsed.nodes)
        // Snapshot of the legs the running session is using, taken before `legs` is replaced.
        val live = order.map { legs[it] }; val active = live.getOrNull(activeLeg)   // the session keeps its servers in the new list
        legs = Links.orderLegs(expanded + reserveNodes(h, expanded))
        // `order` and `activeLeg` are remapped by node equality: with old legs [B, X, A], order
        // [2, 0] and active position 0 (A), new legs [C, A, B] give order [1, 2] and activeLeg 0;
        // a dropped node disappears, and a dropped active node leaves activeLeg at -1.
        order = live.map { legs.indexOf(it) }.filter { it >= 0 }; activeLeg = order.indexOfFirst { legs[it] == active }
        reloadPending = false
        val userLink = store.secret("tgProxyLink")
        // Precedence: the user's own proxy link if it parses, else the first proxy from the
        // subscription, else the first from the link list.
        tgUpstream = (if (userLink.isNotEmpty()) Links.parseTgProxy(userLink) else null)
            ?: subParsed.tgProxies.firstOrNull() ?: linkParsed.tgProxies.firstOrNull()
        // a proxy on a dead host is moved to the current primary host
        tgUpstream = tgUpstream?.let { p -> if (h.isDead(p.server)) p.copy(server = h.primary()) else p }
        // Null when nothing is stored or the stored text is not valid JSON.
        userinfo = store.secret("userinfo").takeIf { it.isNotEmpty() }?.let { try { JSONObject(it) } catch (_: Exception) { null } }
        emitState()
    }

    // Reserve legs derived from the first of our own VLESS nodes; empty when there are no host nodes.
    fun reserveNodes(hosts: Hosts.State, nodes: List<Node>): List<Node> {
        // Without host nodes there are no reserve links to derive.
        if (hosts.nodes.isEmpty()) return emptyList()
        // Only a VLESS node with a non-empty id on one of the hosts' own addresses qualifies; its
        // id seeds the reserve links.
        val vless = nodes.firstOrNull { it.protocol == "vless" && it.id.isNotEmpty() && hosts.isOurs(it.address) } ?: return emptyList()
        // Flagged `reserve`, so priority sorts every one of them after the primary legs.
        return Links.parseLinkList(hosts.reserveLinks(vless.id).joinToString("\n")).nodes.map { it.copy(reserve = true) }
    }

    // set when hosts change during a session; the next connect reloads the servers
    @Volatile private var reloadPending = false
    /**
     * Returns whether the host list changed; a non-forced call is skipped unless Hosts says a
     * refresh is due.
     */
    fun refreshHosts(force: Boolean): Boolean {
        if (!force && !Hosts.due(Hosts.current(store))) return false
        val changed = try { Hosts.refresh(store) } catch (e: Exception) { Log.w(TAG, "hosts", e); false }
        if (changed) {
            // Idle or failed: reload at once. Otherwise the reload waits for the next
            // connectInternal or holdRetry, both of which check `reloadPending`.
            if (status == "idle" || status == "error") loadCachedServers() else reloadPending = true
        }
        return changed
    }

    // Network state gates health failures during a grace period after a network change.
    @Volatile private var netUp = true
    @Volatile private var graceUntil = 0L
    fun onNetwork(up: Boolean) {
        // Both up and down events reset the failure count and open the grace window, so failures
        // caused by the change itself are not counted.
        netUp = up
        healthFails = 0
        graceUntil = System.currentTimeMillis() + NET_GRACE_MS
        if (up) {
            // The 2.5 s delay gives the new network time to settle before the session is probed.
            if (status == "connected") sched.schedule({ healthNow() }, 2500, TimeUnit.MILLISECONDS)
            holdRetrySoon()
        }
    }

    // On wake, probe health right away and retry a held tunnel.
    fun onWake() {
        // Nothing to do unless a session is up or the kill switch is holding.
        if (status != "connected" && !holding) return
        graceUntil = System.currentTimeMillis() + NET_GRACE_MS
        healthFails = 0
        healthNow()
        holdRetrySoon()
    }

    /**
     * Returns the number of legs after the import.
     */
    fun importText(text: String): Int {
        when (val input = Links.classifyInput(text)) {
            is Links.Input.Subscription -> {
                store.secrets = JSONObject().put("subscriptionUrl", input.url)
                // Throws to the caller when the subscription cannot be fetched or has no usable
                // servers.
                refreshSubscription(true)
            }
            is Links.Input.LinkList -> {
                val all = input.raw.split(Regex("\\r?\\n")).map { it.trim() }
                val servers = all.filter { Regex("^(vless|hysteria2|hy2)://", RegexOption.IGNORE_CASE).containsMatchIn(it) }
                val tg = all.firstOrNull { Links.parseTgProxy(it) != null }
                val old = store.secret("links")
                store.secrets = JSONObject().apply {
                    if (servers.isNotEmpty()) put("links", (if (old.isNotEmpty()) old + "\n" else "") + servers.joinToString("\n"))
                    if (tg != null) put("tgProxyLink", tg)
                }
                loadCachedServers()
            }
        }
        return legs.size
    }

    // follows redirects by hand, at most four
    private fun httpGet(u0: String, timeoutMs: Int = 15000): Pair<String, Map<String, String>> {
        // Four requests in total: a chain of three redirects can still succeed, and a fourth 3xx
        // response ends the loop with the "too many redirects" error.
        var u = URL(u0)
        repeat(4) {
            val c = u.openConnection() as HttpURLConnection
            try {
                c.connectTimeout = timeoutMs; c.readTimeout = timeoutMs
                // Redirects are handled by hand so each Location is resolved against the current
                // URL and counted.
                c.instanceFollowRedirects = false
                c.setRequestProperty("User-Agent", "DarkSpace/${BuildConfig.VERSION_NAME} (Android; Xray)")
                c.setRequestProperty("Accept", "*/*")
                when (val code = c.responseCode) {
                    in 300..399 -> u = URL(u, c.getHeaderField("Location") ?: throw RuntimeException("Подписка вернула код $code"))
                    HttpURLConnection.HTTP_OK -> {
                        val bytes = c.inputStream.use { it.readBytes() }
                        // The body is read fully, then rejected when above 2,000,000 bytes.
                        if (bytes.size > 2_000_000) throw RuntimeException("Слишком большой ответ")
                        // Header names are lowercased with Locale.ROOT and only the first value of
                        // each is kept; the status-line entry with a null name is dropped.
                        return bytes.decodeToString() to c.headerFields.mapNotNull { (k, v) -> k?.lowercase(Locale.ROOT)?.let { it to (v?.firstOrNull() ?: return@mapNotNull null) } }.toMap()
                    }
                    else -> throw RuntimeException("Подписка вернула код $code")
                }
            } finally { c.disconnect() }
        }
        throw RuntimeException("Слишком много перенаправлений")
    }

    /**
     * Synchronized so refreshes from init, the timer, RefreshJob and importText never interleave
     * their store writes.
     */
    @Synchronized
    fun refreshSubscription(throwErr: Boolean = false) {
        val url = store.secret("subscriptionUrl")
        if (url.isEmpty()) { if (throwErr) throw RuntimeException("Подписка не добавлена"); return }
        try {
            // try each URL variant until one answers
            var text: String? = null; var headers: Map<String, String> = emptyMap(); var lastErr: Exception? = null
            // Variants are tried in Hosts order; the first body received wins, and a variant other
            // than the stored URL marks its host as good.
            for (candidate in Hosts.current(store).urlVariants(url)) {
                try { text = httpGet(candidate).also { headers = it.second }.first
                    if (candidate != url) Hosts.markGood(store, URI(candidate).host)
                    break
                } catch (e: Exception) { lastErr = e }
            }
            // When every variant failed, the last error is rethrown.
            val body = text ?: throw (lastErr ?: RuntimeException("Подписка недоступна"))
            val parsed = Links.parseSubscriptionBody(body)
            // Thrown before anything is stored, so a body without usable servers never replaces
            // the cached one.
            if (parsed.nodes.isEmpty()) throw RuntimeException("В подписке нет поддерживаемых серверов")
            val userinfo0 = Links.parseUserinfo(headers["subscription-userinfo"])
            // provider's update interval in hours, 12 by default
            val hours = headers["profile-update-interval"]?.toDoubleOrNull()?.takeIf { it > 0 } ?: 12.0
            // String forms of the current legs, compared after the reload to detect a changed
            // server list.
            val old = legs.map { it.toString() }
            store.secrets = JSONObject().put("subBody", body).put("userinfo", userinfo0?.let { JSONObject(it).toString() } ?: "")
                .put("fetchedAt", System.currentTimeMillis()).put("updateHours", hours)
            loadCachedServers()
            scheduleSubRefresh(hours)
            // also schedule the background refresh job
            RefreshJob.schedule(app, hours)
            // Only a changed server list restarts a connected session.
            if (old != legs.map { it.toString() } && status == "connected") exec.execute { reconnectInternal() }
            io.execute { pingAll() }
        } catch (e: Exception) {
            if (throwErr) throw e else Log.w(TAG, "sub refresh: ${e.message}")
        }
    }

    // refreshes a stale subscription now, otherwise schedules the next refresh
    fun maybeRefreshSubscription(force: Boolean) {
        if (!store.bool("subscription.autoRefresh") && !force) return
        val fetchedAt = store.secrets.optLong("fetchedAt", 0)
        val hours = store.secrets.optDouble("updateHours", 12.0)
        // Stale means older than 90% of the interval: with 12 hours, a fetch older than 10.8 h
        // refreshes now; one 4 h old schedules a refresh in 8 h. A missing fetchedAt of 0 is
        // always stale.
        if (force || System.currentTimeMillis() - fetchedAt > hours * 3.6e6 * 0.9) refreshSubscription()
        else scheduleSubRefresh(hours - (System.currentTimeMillis() - fetchedAt) / 3.6e6)
    }

    private fun scheduleSubRefresh(hours: Double) {
        // The earlier timer is cancelled first, so at most one refresh is pending.
        subTask?.cancel(false)
        if (!store.bool("subscription.autoRefresh")) return
        // Clamped to at least 0.25 h, so the shortest delay is 900,000 ms (15 minutes).
        val ms = (hours.coerceAtLeast(0.25) * 3.6e6).toLong()
        subTask = sched.schedule({ io.execute { refreshSubscription() } }, ms, TimeUnit.MILLISECONDS)
    }

    private var subTask: ScheduledFuture<*>? = null

    fun pingAll() {
        for (n in legs) {
            // Hysteria2 legs never get a ping entry.
            if (n.protocol == "hysteria2") continue  // no TCP ping for Hysteria2
            // A successful ping stores ms under the leg key; a failure removes the key.
            Probe.tcpPing(n.address, n.port)?.let { pings[n.key] = it } ?: pings.remove(n.key)
        }
        emitState()
    }

    // ── apps ──────────────────────────────────────────────────────────────
    data class AppInfo(val pkg: String, val label: String, val isGame: Boolean, val system: Boolean)

    fun installedApps(): List<AppInfo> {
        val pm = app.packageManager
        val installed = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            pm.getInstalledApplications(PackageManager.ApplicationInfoFlags.of(0))
        else @Suppress("DEPRECATION") pm.getInstalledApplications(0)
        /**
         * The app itself is excluded; an app is listed when it has a launch intent or is a catalog
         * game launcher.
         */
        return installed.filter { it.packageName != app.packageName &&
            (pm.getLaunchIntentForPackage(it.packageName) != null ||
                // known game launchers count even without a launch intent
                Catalog.GAME_LAUNCHERS.containsKey(it.packageName)) }
            .map { ai ->
                @Suppress("DEPRECATION")
                val flagged = (ai.flags and ApplicationInfo.FLAG_IS_GAME) != 0 ||
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && ai.category == ApplicationInfo.CATEGORY_GAME)
                // A game is an app carrying the platform game flag or game category (Android O and
                // later), or one the catalog knows.
                val game = flagged || Catalog.isKnownGamePackage(ai.packageName)
                AppInfo(ai.packageName, pm.getApplicationLabel(ai).toString(), game, (ai.flags and ApplicationInfo.FLAG_SYSTEM) != 0)
            }.sortedWith(EngineAppLabelComparator())
    }

    // ── games ─────────────────────────────────────────────────────────────
    fun scanGames(silent: Boolean = false): JSONObject {
        val apps = installedApps(); val found = apps.filter { it.isGame }
        val games = store.obj("games")
        val prevItems = games.optJSONArray("items")?.objects() ?: emptyList()
        // Earlier items are keyed by their first process name, so the user's "on" choice carries
        // over between scans.
        val prev = prevItems.associateBy { it.optJSONArray("processes")?.optString(0) ?: "" }
        val pkgSet = apps.map { it.pkg }.toSet()
        val items = JSONArray()
        for (a in found) {
            val existing = prev[a.pkg]
            // Each found game becomes an item; a game seen before keeps its "on" value, a new one
            // starts as on.
            items.put(JSONObject().put("name", a.label).put("processes", JSONArray().put(a.pkg))
                .put("source", Catalog.gameSource(a.pkg)).put("on", existing?.optBoolean("on", true) ?: true)
                // marks entries that are game launchers
                .put("launcher", Catalog.GAME_LAUNCHERS.containsKey(a.pkg)))
        }
        // keep remembered manual entries only while their process is still installed
        for (old in prevItems) {
            val proc = old.optJSONArray("processes")?.optString(0) ?: continue
            // A manual entry survives only while its package is installed and not already produced
            // by this scan.
            if (old.optBoolean("manual") && proc in pkgSet && found.none { it.pkg == proc }) items.put(old)
        }
        val launchers = JSONArray().apply { found.mapNotNull { Catalog.GAME_LAUNCHERS[it.pkg] }.distinct().forEach { put(it) } }
        // Compared by JSON text, so a change in order or any field counts as a change.
        val changed = items.toString() != JSONArray(prevItems).toString()
        games.put("items", items).put("launchers", launchers).put("scannedAt", System.currentTimeMillis())
        // The whole games object is replaced with the new items, launchers and scan time.
        store.replace("games", games)
        // only a non-silent scan restarts a connected tunnel on a change
        if (changed && !silent && status == "connected") exec.execute { reconnectInternal() }
        emitState()
        return JSONObject().put("found", found.size).put("launchers", launchers)
    }

    // ── excluded packages ─────────────────────────────────────────────────
    fun excludedPackages(): Set<String> {
        // The exclusion set is the union of enabled games, enabled app exclusions and enabled
        // presets, limited to installed packages.
        val data = store.data
        val out = linkedSetOf<String>()
        // If the app list cannot be read, `installed` is empty and the result is an empty set.
        val apps = try { installedApps() } catch (_: Exception) { emptyList() }
        val installed = apps.map { it.pkg }.toSet()

        (data.optJSONObject("games")?.takeIf { it.optBoolean("enabled", true) }?.optJSONArray("items"))
            ?.objects()?.filter { it.optBoolean("on", true) }
            ?.forEach { o -> o.optJSONArray("processes")?.let { arr -> for (i in 0 until arr.length()) out.add(arr.getString(i)) } }

        // Only entries switched on and with a non-empty process name are added.
        data.optJSONObject("exclusions")?.optJSONArray("apps")?.objects()
            ?.filter { it.optBoolean("on", true) }
            ?.mapNotNull { it.optString("process").ifEmpty { null } }
            ?.forEach { out.add(it) }

        val presets = data.optJSONObject("presets") ?: JSONObject()
        val presetOff = data.optJSONObject("presetOff") ?: JSONObject()
        for (key in Catalog.PRESETS.keys) {
            if (presets.optBoolean(key)) {
                // Apps matched by an enabled preset are added unless the user switched that
                // package off under presetOff.
                for (pkg in presetMatches(key, apps)) {
                    if (!presetOff.optBoolean(pkg.pkg)) out.add(pkg.pkg)
                }
            }
        }

        // When the same flag that opts passes as tgMode is set, the catalog's Telegram packages
        // are taken out of the exclusions.
        if (data.optJSONObject("")?.optBoolean("enabled") == true) out.removeAll(Catalog.TELEGRAM_PACKAGES.toSet())

        // The app's own package is never excluded from the tunnel.
        out.remove(app.packageName)
        return out.filter { it in installed }.toSet()
    }

    private fun presetMatches(k: String, apps: List<AppInfo>): List<AppInfo> {
        // An unknown preset key matches nothing.
        val def = Catalog.PRESETS[k] ?: return emptyList()
        val known = def.packages.toHashSet()
        return apps.filter { a ->
            when {
                // Listed packages always match, even system apps or games; other system apps and
                // games never match, and the rest match through the label regex.
                a.pkg in known -> true
                a.system || a.isGame -> false
                else -> def.labelHint?.containsMatchIn(a.label) == true
            }
        }
    }

    // preset-matched apps with their enabled flag
    fun presetApps(k: String): JSONArray {
        // A package listed under presetOff is reported as off, anything else as on.
        val off = store.data.optJSONObject("presetOff") ?: JSONObject()
        return JSONArray().apply {
            for (a in presetMatches(k, installedApps())) put(JSONObject().put("pkg", a.pkg).put("label", a.label).put("on", !off.optBoolean(a.pkg)))
        }
    }

    // ── settings / connect / state ────────────────────────────────────────
    fun setSettings(patch: JSONObject) {
        // Deep copy taken through a JSON round trip, so the comparison below sees the values from
        // before the patch.
        val before = JSONObject(store.data.toString())
        store.set(patch)
        // Changing any of these keys, compared by string form, rebuilds a connected session; other
        // settings apply without a restart.
        val needsRestart = listOf("server", "smartRouting", "routingMode", "googleVpn", "forceVpn", "exclusions", "presets",
            "presetOff", "games", "", "autoFailover")
            .any { before.opt(it)?.toString() != store.data.opt(it)?.toString() }
        // A patch touching subscription settings reschedules or starts the auto-refresh.
        if (patch.has("subscription")) maybeRefreshSubscription(false)
        if (needsRestart && status == "connected") exec.execute { reconnectInternal() }
        emitState()
    }

    // ── managed commands ──────────────────────────────────────────────────
    fun connect(svc: DarkVpnService, system: Boolean = false) {
        // `systemStart` later lets fail choose a hold instead of an error.
        service = svc; systemStart = system
        // Incrementing first makes any queued connect or retry stale before this one runs.
        val my = ++seq
        exec.execute { connectInternal(my) }
    }

    fun disconnect(reason: String = "user") {
        Log.i(TAG, "disconnect: $reason")
        // Incrementing makes any connect or retry still queued on `exec` stale.
        val my = ++seq
        exec.execute { disconnectInternal(my) }
    }

    private fun opts(hold: Boolean = false): XrayConfig.Opts {
        // Builds the core options from stored settings; only entries switched on are kept.
        val d = store.data
        val ex = d.optJSONObject("exclusions") ?: JSONObject()
        return XrayConfig.Opts(
            smartRouting = d.optBoolean("smartRouting", true),
            domains = ex.optJSONArray("domains")?.objects()?.filter { it.optBoolean("on", true) }?.map { it.optString("value") } ?: emptyList(),
            ips = ex.optJSONArray("ips")?.objects()?.filter { it.optBoolean("on", true) }?.map { it.optString("value") } ?: emptyList(),
            presets = (d.optJSONObject("presets") ?: JSONObject()).let { p -> Catalog.PRESETS.keys.filter { p.optBoolean(it) }.toSet() },
            tgMode = d.optJSONObject("")?.optBoolean("enabled") == true,
            socksPort = 0,
            hold = hold,
            routingMode = routingMode(),
            googleVpn = d.optBoolean("googleVpn", true),
            forceVpn = d.optJSONArray("forceVpn")?.let { arr -> (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.takeIf { o -> o.optBoolean("on", true) }?.optString("value") ?: arr.optString(it).takeIf { s -> s.isNotEmpty() && !s.startsWith("{") } } } ?: emptyList(),
        )
    }

    // Order of legs to try: a pinned server first, recently failed legs last.
    private fun tryOrder(): List<Int> {
        // Works on indices into `legs`, not on positions.
        val d = store.data
        val sel = d.optString("server", "auto")
        val now = System.currentTimeMillis()
        var base = legs.indices.sortedWith(EngineLegIndexComparator())
        // A pinned server that exists moves to the front; an unknown key leaves the sorted order
        // unchanged.
        if (sel != "auto") legs.indexOfFirst { it.key == sel }.takeIf { it >= 0 }?.let { base = listOf(it) + base.filterNot { i -> i == it } }
        // With failover off, only the first leg is ever tried.
        if (!d.optBoolean("autoFailover", true)) return base.take(1)
        val recentlyFailed = { i: Int -> (failedAt[legs[i].key] ?: 0L) > now - 600_000 }
        val head = if (sel != "auto") base.take(1) else emptyList()
        val body = base.drop(head.size)
        // Recently failed legs go last in their relative order while a pinned head stays first:
        // base [0, 1, 2, 3] with leg 1 failed 3 minutes ago gives [0, 2, 3, 1].
        return head + body.filterNot(recentlyFailed) + body.filter(recentlyFailed)
    }

    private fun connectInternal(my: Int) {
        // A newer command has arrived since this one was queued.
        if (my != seq) return
        val svc = service
        if (legs.isEmpty()) { fail("Нет серверов. Добавьте подписку или ссылку на вкладке «Серверы».", bare = true); return }
        if (svc == null) { fail("VPN-служба не запущена", bare = true); return }

        // during an active session show "reconnecting"; from idle show "connecting"
        val reconnecting = status == "connected" || status == "reconnecting"
        realPing = null; route = ""; attempt = null
        if (reconnecting) { status = "reconnecting"; emitState() } else setStatus("connecting")

        // A silent scan makes newly installed games part of the exclusions below.
        try { scanGames(silent = true) } catch (e: Exception) {}

        try { ensureAssets() } catch (e: Exception) { fail("Не удалось подготовить файлы маршрутизации: ${e.message}", bare = true); return }
        // Host changes deferred during the session are applied before the tunnel is rebuilt.
        if (reloadPending) loadCachedServers()   // reload servers if the hosts changed

        // active excluded packages
        val excluded = excludedPackages()
        // The exclusion set is fixed at establish time, so exclusion changes require this full
        // reconnect.
        val fd = svc.establish(excluded)
        if (fd == null) { fail("", bare = true); return }
        // The new descriptor is stored before the old one is closed, so `tun` is never left
        // pointing at a closed descriptor.
        val oldTun = tun; tun = fd
        oldTun?.let { try { it.close() } catch (_: Exception) {} }

        order = tryOrder()
        // The error is reported only if no newer command has taken over meanwhile.
        if (!tryLegs(my, 0) && my == seq) fail(lastErr)
    }

    // restarts the connection while a session is up
    private fun reconnectInternal() {
        // Only acts on a live or reconnecting session; bumps `seq` itself because it runs directly
        // on the `exec` thread.
        if (status != "connected" && status != "reconnecting") return
        val my = ++seq
        connectInternal(my)
    }

    /**
     * Last failure text from startCore or tryLegs, used by fail and failover in their messages.
     */
    private var lastErr = ""
    private fun startCore(leg: Int): Boolean {
        val c = core ?: return false
        // A running loop is stopped first, since one controller serves every leg.
        try { if (c.isRunning) c.stopLoop() } catch (_: Exception) {}
        val cfg = try { XrayConfig.build(legs, leg, opts()).toString() } catch (e: Exception) { lastErr = e.message ?: "ошибка настроек"; return false }
        // Requires `tun` to be set. Success means the core reports running after startLoop;
        // otherwise the reason goes into `lastErr`.
        return try { c.startLoop(cfg, tun!!.fd); val r = c.isRunning
            if (!r) lastErr = "ядро не запустилось"; r } catch (e: Exception) { lastErr = e.message ?: "ошибка ядра"; Log.e(TAG, "startLoop", e); false }
    }

    // Tries each leg in turn; the first one that passes the bulk probe wins.
    private fun tryLegs(my: Int, from: Int, visit0: List<Int>? = null): Boolean {
        val n = order.size; lastErr = ""; var candidate: Pair<Int, Long>? = null
        // The default visit order rotates from `from`: with 4 positions and from 2 it is [2, 3, 0,
        // 1].
        val visit = visit0 ?: List(n) { (it + from) % n }
        var k = 0
        for (pos in visit) {
            // 1-based attempt number shown in the UI as "k of total".
            k++
            if (my != seq) return false
            val leg = order[pos]
            val node = legs[leg]; val label = "${Links.legLabel(node)} :${node.port}"
            attempt = JSONObject().put("index", k).put("total", visit.size).put("label", label); emitState()
            if (!startCore(leg)) continue
            if (my != seq) return false
            val p = probeCore(bulk = true)
            if (my != seq) return false
            // Full success needs both the delay probe and the bulk download.
            if (p.ok && p.bulk) return markConnected(pos, p.ms)
            // The first leg that answers but fails the bulk test is remembered as a fallback; it
            // is still marked failed below.
            if (p.ok && candidate == null) candidate = pos to p.ms
            failedAt[node.key] = System.currentTimeMillis()
            lastErr = "$label: ${if (p.ok) "соединение обрывается на загрузке" else p.error.ifEmpty { "нет ответа" }}"
        }
        // No leg passed the bulk probe: fall back to the first one that answered the basic probe.
        candidate?.let { fb ->
            if (my != seq) return false
            // The core is restarted on the fallback leg because later attempts replaced its
            // configuration.
            if (!startCore(order[fb.first])) return false
            return markConnected(fb.first, fb.second)
        }
        return false
    }

    /**
     * Set by failover and failback so markConnected announces the switch with a toast.
     */
    @Volatile private var switching = false
    // the kill switch is holding the tunnel while no server is reachable
    @Volatile var holding = false; private set
    /**
     * Index into the hold backoff list; capped at 4 when read.
     */
    private var holdTry = 0
    private var activeLeg = -1   // position in `order` whose core is running; -1 = none
    private var healthFails = 0
    private var lastHealthAt = 0L
    /**
     * Epoch ms when the main leg should be retried; 0 means no failback is scheduled.
     */
    private var failbackAt = 0L
    /**
     * Index into the failback delay list; capped at 4 when read.
     */
    private var failbackTry = 0
    @Volatile private var healthBusy = false          // a health probe is in flight
    @Volatile private var failingBack = false   // a failback probe is in flight; health probes wait
    private var healthTask: ScheduledFuture<*>? = null
    private var speedTask: ScheduledFuture<*>? = null
    private var holdTask: ScheduledFuture<*>? = null
    @Volatile private var systemStart = false          // started by the system; lets a failure hold the kill switch

    private fun markConnected(pos: Int, ms: Long): Boolean {
        val leg = order[pos]; val node = legs[leg]
        // Reaching any leg ends a hold, cancels its retry timer and clears the error shown.
        if (holding) {  // a connected leg ends the hold
            holding = false; holdTask?.cancel(false); holdTry = 0; error = ""
            toast("Связь восстановлена, интернет снова через VPN")
        }
        // Resets the failure count and clears the leg's recent-failure mark so tryOrder no longer
        // demotes it.
        activeLeg = pos; healthFails = 0; realPing = ms; attempt = null; failedAt.remove(node.key)
        route = Links.legLabel(node) + if (pos > 0) " (резерв)" else ""
        if (switching) { switching = false
            toast(if (pos > 0) "Переключено на резерв · ${Links.legLabel(node)} :${node.port}"
                  else "Основной сервер снова работает — вернулись на него") }
        // on a backup leg, check the main leg again after 2, 5, 10, 20, then every 30 minutes
        if (pos > 0) failbackAt = System.currentTimeMillis() + listOf(2L, 5L, 10L, 20L, 30L)[failbackTry.coerceAtMost(4)] * 60_000
        else { failbackAt = 0; failbackTry = 0 }
        // only reset the session clock when not riding an up session
        if (status != "connected") {
            // A reconnect within an already running session keeps its start time, so uptime
            // continues across a leg switch.
            if (!(status == "reconnecting" && sessionStart > 0)) sessionStart = System.currentTimeMillis()
            setStatus("connected")
        } else emitState()
        // Health and speed timers restart for the new leg, so the first probe comes one full
        // period after connecting.
        healthTask?.cancel(false)
        lastHealthAt = System.currentTimeMillis()
        healthTask = sched.scheduleWithFixedDelay({ health() }, HEALTH_EVERY_S, HEALTH_EVERY_S, TimeUnit.SECONDS)
        speedTask?.cancel(false)
        speedTask = sched.scheduleWithFixedDelay({ speed() }, 1, 1, TimeUnit.SECONDS)
        val backupNote = if (pos > 0) " (резерв)" else ""
        service?.updateNotification("Подключено · ${Links.legLabel(node)}${backupNote}", true)
        return true
    }

    // emits uplink/downlink traffic totals once a second
    private fun speed() {
        // Ticks that still fire after the session ends send nothing.
        if (status != "connected") return
        val raw = try { core?.queryAllOutboundTrafficStats() } catch (_: Exception) { null } ?: ""
        var up = 0L; var down = 0L
        raw.split(*charArrayOf()).forEach { entry ->
            val p = entry.split(',')
            // Entries with three comma-separated fields are counted; the third is parsed as a
            // number and any second field other than "uplink" counts as downlink.
            if (p.size == 3 && p[0].startsWith("")) {
                val v = p[2].toLongOrNull() ?: 0
                if (p[1] == "uplink") up += v else down += v
            }
        }
        emit("speed", JSONObject().put("up", up).put("down", down).put("route", route).toString())
    }

    /**
     * Clearing lastHealthAt lets this probe pass the screen-off throttle in health.
     */
    fun healthNow() { lastHealthAt = 0; io.execute { health() } }

    /**
     * Any failure to read the power state counts as screen on, so throttling never applies in that
     * case.
     */
    private fun screenOn(): Boolean = try {
        (app.getSystemService(Context.POWER_SERVICE) as PowerManager).isInteractive
    } catch (_: Exception) { true }

    // Periodic probe through the core; repeated failures trigger a failover.
    private fun health() {
        // One probe at a time, and none while failback is testing the main leg through the same
        // core.
        if (status != "connected" || healthBusy || failingBack) return
        val now = System.currentTimeMillis()
        // screen off and no failure pending: probe at most every 30 s
        if (healthFails == 0 && now - lastHealthAt < HEALTH_SCREEN_OFF_MS && !screenOn()) return
        healthBusy = true; lastHealthAt = now
        try {
            val p = probeCore(bulk = false)
            // The status can change while the probe is in flight; the result is then discarded.
            if (status != "connected") return   // the state changed while the probe was in flight
            if (p.ok) {
                healthFails = 0; realPing = p.ms; emitState()
                // on a backup leg, try the main leg once its failback time has come
                if (activeLeg > 0) {
                    // `1..now` excludes 0, so failback runs only when a time was scheduled and has
                    // passed, and only with failover on.
                    if (failbackAt in 1..System.currentTimeMillis() && store.data.optBoolean("autoFailover", true)) maybeFailback()
                }
            }
            else if (!netUp || System.currentTimeMillis() < graceUntil) healthFails = 0   // network change: wait it out
            else if (++healthFails >= HEALTH_MAX_FAILS) { val id = ++seq; exec.execute { failover(id, "сервер перестал отвечать") } }
        } finally { healthBusy = false }
    }

    private fun maybeFailback() {
        // Only acts while a backup position is active.
        if (order.isEmpty() || activeLeg <= 0) return
        val node = legs.getOrNull(order[0]) ?: return
        // The counter and next time are advanced before the check, so a main leg that stays down
        // is retried after 5, then 10, 20 and 30 minutes.
        failbackTry++
        failbackAt = System.currentTimeMillis() + listOf(2L, 5L, 10L, 20L, 30L)[failbackTry.coerceAtMost(4)] * 60_000
        // A quick TCP check, skipped for Hysteria2, keeps an unreachable main leg from
        // interrupting the working backup.
        if (node.protocol != "hysteria2" && Probe.tcpPing(node.address, node.port, 1, 2500) == null) return
        // The current `seq` is captured without bumping, so any command issued meanwhile cancels
        // the failback.
        val my = seq; exec.execute { failback(my) }
    }

    // Try the main leg; if it fails the bulk probe, go back to the backup leg.
    private fun failback(my: Int) {
        // Stale or no longer on a backup leg: nothing to do.
        if (my != seq || status != "connected" || activeLeg <= 0) return
        val backup = activeLeg
        val main = order[0]
        Log.i(TAG, "failback: trying the main leg")
        // Blocks health probes while the core is switched to the main leg.
        failingBack = true
        try {
            if (startCore(main)) {
                val p = probeCore(bulk = true)
                if (my != seq) return
                if (p.ok && p.bulk) {
                    switching = true   // so markConnected announces the return to the main server
                    failbackTry = 0
                    markConnected(0, p.ms)
                    return
                }
            }
            if (my != seq) return
            // A failed main leg is marked so tryOrder demotes it for 10 minutes.
            failedAt[legs[main].key] = System.currentTimeMillis()
            // The core is switched back to the backup position recorded at the start.
            if (startCore(order[backup])) {
                val r = probeCore(bulk = false)
                if (my == seq && r.ok) { realPing = r.ms; emitState(); return }
            }
            // When the backup also stops answering, a full failover runs with a fresh generation,
            // on this same `exec` thread.
            if (my == seq) { val id = ++seq; failover(id, "резервный сервер перестал отвечать") }
        } finally { failingBack = false }
    }

    // Switch to the next legs, or fail when failover is off or there is no other leg.
    private fun failover(my: Int, why: String) {
        if (my != seq) return
        // Stops health probes for the old leg; markConnected schedules new ones on success.
        healthTask?.cancel(false)
        // Needs failover enabled and at least two positions; otherwise the session fails with the
        // given reason.
        if (store.data.optBoolean("autoFailover", true) && order.size >= 2) {
            toast("Связь пропала ($why), переключаюсь на резервный сервер…")
            // The active leg is marked failed so later orderings demote it.
            failedAt[legs[order[activeLeg]].key] = System.currentTimeMillis()
            switching = true
            status = "reconnecting"; emitState()
            service?.updateNotification("Переключение на резервный сервер…", false)
            // The rotation starts after the failed position and ends with it: 3 positions and
            // activeLeg 0 give [1, 2, 0] before presort.
            val from = (activeLeg + 1) % order.size
            if (!tryLegs(my, from, presort((0 until order.size).map { (it + from) % order.size })) && my == seq)
                fail(lastErr.ifEmpty { why })
        } else fail(why)
    }

    // Parallel precheck reorders candidates by reachable > UDP-unverifiable > unreachable while preserving config order.
    private fun presort(positions: List<Int>): List<Int> {
        // With fewer than three candidates the parallel check is skipped.
        if (positions.size < 3) return positions
        // Hysteria2 cannot be checked over TCP; it goes between the reachable and the unreachable legs.
        val futs = positions.associateWith { pos ->
            val n = legs[order[pos]]
            if (n.protocol == "hysteria2") null
            else io.submit(Callable { Probe.tcpPing(n.address, n.port, 1, 1500) })
        }
        // Each bucket keeps input order because associateWith builds an insertion-ordered map.
        val reachable = ArrayList<Int>(); val udp = ArrayList<Int>(); val dead = ArrayList<Int>()
        for ((pos, f) in futs) {
            when {
                f == null -> udp.add(pos)
                else -> try { if (f.get(2500, TimeUnit.MILLISECONDS) != null) reachable.add(pos) else dead.add(pos) }
                        catch (_: Exception) { dead.add(pos) }
            }
        }
        // Example: [1, 2, 0] with 1 unreachable, 2 Hysteria2 and 0 reachable gives [0, 2, 1]; when
        // nothing answers and there is no Hysteria2 leg, the input order is kept.
        return if (reachable.isNotEmpty() || udp.isNotEmpty()) reachable + udp + dead else positions
    }

    // measures delay through the running core; with bulk, also checks a 256 KiB download
    private fun probeCore(bulk: Boolean): Probe.Result {
        val c = core ?: return Probe.Result(false, error = "ядро не запущено")
        // multiple probe endpoints: one host degrading must not take out every leg
        var ms = -1L; var lastError = ""
        // The first non-negative delay is used; errors are kept to 120 characters for the message.
        for (url in Probe.PING_URLS) {
            try { ms = c.measureDelay(url); if (ms >= 0) break }
            catch (e: Exception) { lastError = (e.message ?: "нет ответа").take(120) }
        }
        if (ms < 0) return Probe.Result(false, error = lastError.ifEmpty { "нет ответа" })
        // Without bulk the result's bulk flag is left at its default.
        if (!bulk) return Probe.Result(true, ms)
        // A negative delay or an exception counts as a failed bulk test; the delay result stays
        // ok.
        val bulkOk = try { c.measureDelay(Probe.BULK_URL) >= 0 }
            catch (e: Exception) { Log.w(TAG, "bulk: ${e.message}"); false }
        return Probe.Result(true, ms, bulkOk)
    }

    private fun stopAll() {
        // Cancels every timer and clears hold and failback state before the core and tunnel go
        // down.
        healthTask?.cancel(false); speedTask?.cancel(false); holdTask?.cancel(false); holding = false; holdTry = 0; switching = false
        failbackAt = 0; failbackTry = 0
        try { val c = core; if (c != null && c.isRunning) c.stopLoop() } catch (_: Exception) {}
        try { tun?.close() } catch (_: Exception) {}
        tun = null
        service?.stopVpn()
        // Cleared so that a later connect must hand in a service again.
        service = null
    }

    // reports a failure, or holds the tunnel when the kill switch applies
    private fun fail(msg: String, bare: Boolean = false) {
        // Bare messages are shown as given; others are wrapped in the "could not connect to any
        // server" sentence, with the detail in parentheses when present.
        val human = if (bare) msg else "Не удалось подключиться ни к одному серверу" + (if (msg.isNotEmpty()) " ($msg)" else "") + "."
        // Only wrapped failures can turn into a hold; bare ones always end in the error state.
        if (!bare && shouldHold()) { hold(human); return }
        // Makes every queued attempt and retry stale before the session is torn down.
        seq++
        stopAll()
        attempt = null; realPing = null; route = ""; sessionStart = 0
        setStatus("error", if (bare) msg else human)
    }

    // hold only when the kill switch is on and a session was up, started by the system, or already held
    private fun shouldHold(): Boolean =
        store.data.optBoolean("killSwitch", true) && service != null && tun != null && legs.isNotEmpty() &&
            (sessionStart > 0 || systemStart || holding)

    // Kill switch: keep the tunnel, run the hold core and retry with a growing delay.
    private fun hold(msg: String) {
        // A new generation per hold makes the previous hold's retry stale.
        val my = ++seq
        healthTask?.cancel(false); speedTask?.cancel(false); holdTask?.cancel(false)
        if (!holding) Log.i(TAG, "kill switch: holding the tunnel ($msg)")
        switching = false; holding = true
        route = ""; realPing = null; attempt = null
        startHoldCore()
        // Set directly rather than through setStatus, so `since` keeps the time the session was
        // first lost.
        status = "reconnecting"; error = msg
        emitState()
        service?.updateNotification("Нет связи с сервером · интернет перекрыт (защита при обрыве)", false)
        // refresh the quick-settings tile
        StatusTile.refresh(app)
        // Backoff by holdTry: 0 gives 5 s, 1 gives 10, 2 gives 20, 3 gives 30, 4 or more gives 60
        // s.
        val waitSec = listOf(5L, 10L, 20L, 30L, 60L)[holdTry.coerceAtMost(4)]
        // Host refreshes run at holdTry 0, 3, 6 and so on; a changed list triggers a reload and a
        // retry one second later.
        if (holdTry % 3 == 0) io.execute {   // every third try, refresh the host list
            if (refreshHosts(true) && my == seq && holding) { reloadPending = true; holdRetrySoon() }
        }
        holdTry++
        holdTask = sched.schedule({ exec.execute { holdRetry(my) } }, waitSec, TimeUnit.SECONDS)
    }

    // starts the core with the hold configuration
    private fun startHoldCore() {
        val c = core ?: return
        try { if (c.isRunning) c.stopLoop() } catch (_: Exception) {}
        try {
            // Built from leg 0 with the hold options; errors are only logged and the hold
            // continues.
            val cfg = XrayConfig.build(legs, 0, opts(hold = true)).toString()
            c.startLoop(cfg, tun!!.fd)
        } catch (e: Exception) { Log.e(TAG, "hold core", e) }
    }

    private fun holdRetry(my: Int) {
        // A newer command or a hold that has ended cancels this retry.
        if (my != seq || !holding) return
        if (reloadPending) loadCachedServers()   // pick up a refreshed host list before rebuilding the tries
        // The order is rebuilt so legs that failed recently go last.
        order = tryOrder()
        // Every position is prechecked in parallel before the attempt pass.
        if (tryLegs(my, 0, presort(order.indices.toList()))) return
        // Another hold advances the backoff and schedules the next retry.
        if (my == seq && holding) hold(lastErr.ifEmpty { "сервер недоступен" })
    }

    // retries a held tunnel in a second instead of waiting out the backoff
    fun holdRetrySoon() {
        if (!holding) return
        // Uses the current generation without bumping it, so the retry stays valid for this hold.
        val my = seq
        // Replaces the pending backoff timer instead of adding a second retry.
        holdTask?.cancel(false)
        holdTask = sched.schedule({ exec.execute { holdRetry(my) } }, 1, TimeUnit.SECONDS)
    }

    private fun disconnectInternal(my: Int) {
        // Tears down the core, tunnel and service; queued work was already made stale by
        // disconnect.
        stopAll()
        route = ""; realPing = null; attempt = null; sessionStart = 0
        setStatus("idle")
    }

    private fun setStatus(s: String, err: String = "", code: String = "") {
        // Each status change resets `since` and clears or replaces the error fields.
        status = s; since = System.currentTimeMillis()
        error = err; errorCode = code
        emitState()
        if (s == "connecting") service?.updateNotification("", false)
        StatusTile.refresh(app)
    }

    /**
     * The guard keeps a call made before init from touching the lateinit store.
     */
    fun emitState() { if (inited || ::store.isInitialized) emit("state", publicState().toString()) }
    private var inited = false

    fun tgState(): JSONObject? {
        // Null unless the stored object it reads has "enabled" set.
        if (!store.obj("").optBoolean("enabled")) return null
        // The proxy counts as running through the VPN only while connected.
        val viaVpn = status == "connected"
        val health = JSONObject().put("", JSONObject().put("", viaVpn))
        if (tgUpstream != null) health.put("", JSONObject().put("", true))
        return JSONObject().put("active", if (viaVpn) "" else if (tgUpstream != null) "" else JSONObject.NULL)
            .put("title", if (viaVpn) "" else "прокси Dark Space")
            .put("health", health)
    }
    /**
     * Null when no upstream proxy is known.
     */
    fun tgLink(): String? = tgUpstream?.link

    // ── snapshot for the UI ───────────────────────────────────────────────
    fun publicState(): JSONObject {
        // Display name of the first leg, used when a leg's own name is too long.
        val primary = legs.firstOrNull()?.let { Links.prettyName(it.name.ifEmpty { it.address }) } ?: ""
        val serversArr = JSONArray().apply {
            for (n in legs) {
                val country = Links.prettyName(n.name.ifEmpty { n.address })
                // A country text over 20 characters is replaced by the first leg's name.
                put(JSONObject().put("key", n.key).put("name", (if (country.length <= 20) country else primary) + "" + Links.legLabel(n))
                    .put("country", country)
                    // Hysteria2 runs over UDP
                    .put("address", "${if (n.protocol == "hysteria2") "UDP" else "TCP"} :${n.port}").put("primary", Links.legLabel(n)).put("backups", JSONArray())
                    .put("blocked", Links.isTspuBlockedSni(n)))
            }
        }
        // Copied into a JSON object; entries changing during the copy may or may not appear.
        val pingsObj = JSONObject().apply { for ((k, v) in pings) put(k, v) }
        val data = store.data
        return JSONObject()
            .put("status", status)
            .put("hold", holding)
            .put("since", since)
            // epoch the current session came up; lets a freshly-opened UI compute uptime itself
            .put("sessionStart", sessionStart).put("error", error).put("errorCode", errorCode).put("route", route)
            .put("activeKey", if (status == "connected" && activeLeg in order.indices && order[activeLeg] < legs.size) legs[order[activeLeg]].key else JSONObject.NULL)
            .put("servers", serversArr)
            .put("userinfo", userinfo ?: JSONObject.NULL)
            .put("pings", pingsObj)
            .put("realPing", realPing ?: JSONObject.NULL)
            .put("attempt", attempt ?: JSONObject.NULL)
            .put("", tgState() ?: JSONObject.NULL)
            .put("settings", data)
            .put("rules", rules.state().put("active", routingMode()))
            .put("hasSubscription", store.secret("subscriptionUrl").isNotEmpty())
            .put("hasTgUpstream", tgUpstream != null)
            // whether the user set their own Telegram proxy link
            .put("tgLinkCustom", store.secret("tgProxyLink").isNotEmpty())
    }
}
