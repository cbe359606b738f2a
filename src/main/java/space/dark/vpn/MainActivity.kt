/*
 * Hosts the app's whole interface as a local web page in a WebView and links it to the native
 * Engine, Updater, Bubble and AppApi objects. Page files come from the app's assets under a fixed
 * https origin. The page calls native code through the DSAndroid bridge with a numeric id; each
 * call runs on a thread pool, goes through dispatch, and its result or error returns to the page
 * through window.__dsResolve on the UI thread. Engine events flow the other way, through listener
 * into window.__dsEmit. A native splash image covers the WebView until the page reports
 * splashReady or a six-second fallback fires, and activity results finish the VPN consent and file
 * picking that toggle and onShowFileChooser start.
 */
package space.dark.vpn

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors

class MainActivity : Activity() {

    companion object {
        /**
         * Every page URL is built on this origin. shouldInterceptRequest answers for its host, and
         * any other host gets a 404, or is handed to an external app when the page navigates to
         * it.
         */
        const val ORIGIN = "https://appassets.androidplatform.net"
        private const val REQ_VPN = 1
        private const val REQ_FILE = 3

        /**
         * The lookup key is the text after the last dot of the asset path. An extension not listed
         * here, such as "ttf", falls back to application/octet-stream.
         */
        private val MIME = mapOf(
            "html" to "text/html", "js" to "application/javascript", "css" to "text/css",
            "png" to "image/png", "jpg" to "image/jpeg", "woff2" to "font/woff2",
            "svg" to "image/svg+xml", "json" to "application/json"
        )
    }

    private lateinit var web: WebView
    private val pool = Executors.newCachedThreadPool()
    /**
     * Callback of the one file chooser in progress. Each callback must be answered once, so a new
     * chooser first answers the old one with null, and onActivityResult clears the field before
     * answering.
     */
    private var fileCb: ValueCallback<Array<Uri>>? = null
    /**
     * Splash view over the WebView. It becomes null as soon as hideCover starts removing it, so
     * later calls do nothing.
     */
    private var cover: View? = null
    /**
     * Bubble size chosen just before the overlay-permission screen was opened. onResume consumes
     * it once when the user returns.
     */
    private var bubblePending: String? = null

    /** Плавно убирает нативную заставку, которая накрывает WebView при запуске. */
    private fun hideCover() = runOnUiThread {
        // Clearing cover before the fade means the six-second timer and the page's splashReady
        // call cannot both start the animation. Both run on the UI thread, so they never overlap.
        val c = cover ?: return@runOnUiThread
        cover = null
        c.animate().alpha(0f).setDuration(220).withEndAction {
            (c.parent as? ViewGroup)?.removeView(c)
        }.start()
    }

    /**
     * The channel name is quoted as a JS string literal, but json is inserted as is, so it must
     * already be valid JSON text. Events that arrive before the page defines __dsEmit are dropped
     * by the && guard. The same lambda instance is added in onCreate and removed in onDestroy.
     */
    private val listener: (String, String) -> Unit = { ch, json ->
        js("window.__dsEmit&&window.__dsEmit(${JSONObject.quote(ch)},$json)")
    }

    /**
     * liteAnimation set to true gives perf=low in the page URL. Otherwise, including when the key
     * is missing, it gives high.
     */
    private fun perfTier() = if (Engine.store.data.optBoolean("liteAnimation", false)) "low" else "high"

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Engine must be initialised first, because its store is read below for the animation
        // flags and the update setting.
        Engine.init(this)
        window.statusBarColor = Color.BLACK
        window.navigationBarColor = Color.BLACK
        web = WebView(this).apply {
            setBackgroundColor(Color.parseColor("#040309"))
            overScrollMode = WebView.OVER_SCROLL_NEVER
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                // The page gets its files only through shouldInterceptRequest, because file and
                // content URL access are turned off.
                allowFileAccess = false
                allowContentAccess = false
                mediaPlaybackRequiresUserGesture = true
                setSupportZoom(false)
                textZoom = 100                          // системный масштаб шрифта не применяем
            }
            // The page reaches native code as window.DSAndroid. Only the @JavascriptInterface
            // method of Bridge, call, is exposed to it.
            addJavascriptInterface(Bridge(), "DSAndroid")
            webViewClient = object : WebViewClient() {
                override fun shouldInterceptRequest(view: WebView, req: WebResourceRequest): WebResourceResponse? {
                    val url = req.url
                    // Requests to any other host, such as remote scripts or images, are answered
                    // with an empty 404 and are not fetched.
                    if (url.host != "appassets.androidplatform.net") {
                        return WebResourceResponse("text/plain", "utf-8", 404, "Not found", null, null)
                    }
                    val path = url.path?.trimStart('/') ?: return null
                    // Only names under ui/ that contain no ".." are opened from assets. For any
                    // other path, null is returned and the WebView handles the request itself.
                    if (!path.startsWith("ui/") || path.contains("..")) return null
                    return try {
                        // A missing asset throws here and is turned into a 404 below.
                        val stream = assets.open(path)
                        val mime = MIME[path.substringAfterLast('.')] ?: "application/octet-stream"
                        WebResourceResponse(mime, "utf-8", stream)
                    } catch (_: Exception) {
                        WebResourceResponse("text/plain", "utf-8", 404, "Not found", null, null)
                    }
                }

                override fun shouldOverrideUrlLoading(view: WebView, req: WebResourceRequest): Boolean {
                    // When a link leads to another host, the URL is opened in an external app and
                    // the WebView load is cancelled. Returning false keeps navigation within the
                    // origin inside the WebView.
                    if (req.url.host != "appassets.androidplatform.net") {
                        openExternal(req.url.toString())
                        return true
                    }
                    return false
                }
            }
            webChromeClient = object : WebChromeClient() {
                // Page console output goes to logcat with its source and line. Returning true
                // marks the message as handled.
                override fun onConsoleMessage(m: ConsoleMessage): Boolean {
                    Log.d("DarkSpaceUI", "${m.message()} @${m.sourceId()}:${m.lineNumber()}")
                    return true
                }

                // <input type="file"> на странице: системный выбор изображения или PDF.
                override fun onShowFileChooser(
                    view: WebView, cb: ValueCallback<Array<Uri>>, params: FileChooserParams
                ): Boolean {
                    // If an earlier chooser is still pending, its callback is answered with null
                    // first, so each callback receives exactly one value.
                    fileCb?.onReceiveValue(null)
                    fileCb = cb
                    val intent = Intent(Intent.ACTION_GET_CONTENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("*/*")
                        .putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "application/pdf"))
                    return try {
                        startActivityForResult(Intent.createChooser(intent, "Чек об оплате"), REQ_FILE)
                        true
                    } catch (_: Exception) {
                        // If no app can show the picker, fileCb is dropped and false is returned,
                        // and the callback is left unanswered by this code.
                        fileCb = null
                        Engine.toast("Не удалось открыть галерею", false)
                        false
                    }
                }
            }
        }
        // Анимацию запуска показываем только на свежем старте (savedInstanceState == null)
        // и только если она включена в настройках.
        val showLaunch = Engine.store.data.optBoolean("launchAnimation", true) && savedInstanceState == null
        // web is added before the cover, so the splash image draws on top of the page until it is
        // removed.
        val root = FrameLayout(this).apply {
            setBackgroundColor(Color.parseColor("#040309"))
            addView(web)
        }
        // Нативная заставка поверх WebView, пока страница не готова.
        cover = ImageView(this).apply {
            setImageResource(R.drawable.splash_logo)
            scaleType = ImageView.ScaleType.CENTER
            setBackgroundColor(Color.parseColor("#040309"))
        }.also { root.addView(it) }
        setContentView(root)
        // Страховка: убираем заставку, даже если страница так и не сообщила о готовности.
        web.postDelayed({ hideCover() }, 6000)
        // The listener is registered before the page loads, so Engine events during loading
        // already reach js.
        Engine.listeners.add(listener)
        // For example, a fresh start with launchAnimation on and liteAnimation off loads
        // ui/index.html?mode=app&platform=android&splash=1&perf=high. A recreated activity with
        // saved state gets splash=0.
        web.loadUrl("$ORIGIN/ui/index.html?mode=app&platform=android&splash=${if (showLaunch) 1 else 0}&perf=${perfTier()}")

        // На Android 13+ запрашиваем разрешение на уведомления.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 2)
        }
        handleIntent(intent)

        // Автопроверка обновлений при запуске, если она включена.
        if (Engine.store.obj("updates").optBoolean("auto", true)) Updater.check(this, false)
    }

    /** Ссылка darkspace:// может прийти в уже запущенное окно. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(i: Intent?) {
        // Intents without data, such as the launcher intent, or with another scheme are ignored
        // without any message.
        val u = i?.data ?: return
        if (u.scheme != "darkspace") return
        val text = u.toString()
        // Импорт из ссылки выполняется только после подтверждения пользователем.
        AlertDialog.Builder(this,
            android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle("Импорт серверов")
            .setMessage("Добавить серверы из открытой ссылки?")
            .setPositiveButton("Импортировать") { _, _ -> i.data = null   // a recreated activity asks no more
                pool.execute {
                    try {
                        // importText runs on the pool, off the UI thread. Its server count or
                        // error message is shown as a toast.
                        val n = Engine.importText(text)
                        Engine.toast("Готово. Серверов: $n")
                    } catch (e: Exception) { Engine.toast(e.message ?: "ошибка", false) }
                }
            }
            .setNegativeButton("Отмена", null)
            .show()
    }

    /**
     * The WebView is paused and resumed together with the activity.
     */
    override fun onPause() { super.onPause(); web.onPause() }
    override fun onResume() {
        super.onResume(); web.onResume()
        val pending = bubblePending
        // bubblePending is cleared before the check, so the attempt after returning from settings
        // happens only once, whatever the outcome.
        bubblePending = null
        // Вернулись из настроек разрешения — если кружок теперь можно показать, уходим в фон.
        if (pending != null && Bubble.canShow(this) && Engine.status !in listOf("idle", "error")) {
            // The bubble is shown only when the permission is now granted and the status is
            // neither idle nor error. The page then leaves focus mode, and the task goes to the
            // background 150 ms later.
            if (Bubble.show(this, pending)) {
                js("window.DSFocus&&DSFocus.exit()")
                web.postDelayed({ moveTaskToBack(true) }, 150)
                return
            }
        }
        // Every other resume, including one where show failed, removes the bubble, because the app
        // is in the foreground again.
        Bubble.hide()
    }

    /** Сворачивает приложение в кружок поверх экрана; без разрешения один раз предлагает его выдать. */
    private fun focusBubble(size: String): String {
        // With permission, a shown bubble returns "bubble" and sends the task to the background.
        // If show fails, it returns "inapp".
        if (Bubble.canShow(this)) {
            if (Bubble.show(this, size)) {
                moveTaskToBack(true)
                return "bubble"
            }
            return "inapp"
        }
        // Разрешение спрашиваем только один раз, дальше остаёмся в приложении.
        val prefs = getSharedPreferences("bubble", MODE_PRIVATE)
        if (prefs.getBoolean("asked", false)) return "inapp"
        // The flag is written before the dialog appears, so even dismissing the dialog counts as
        // the one request.
        prefs.edit().putBoolean("asked", true).apply()
        AlertDialog.Builder(this,
            android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle("Кружок поверх экрана")
            .setMessage(
                "В режиме фокуса Dark Space сворачивается, и на экране остаётся только небольшой " +
                "кружок с чёрной дырой поверх других приложений. Касание открывает приложение, " +
                "долгое нажатие — «Открыть» или «Отключить», кружок можно перетащить.\n\n" +
                "Для этого Android просит разрешение «Поверх других приложений». На следующем " +
                "экране включите его для Dark Space и вернитесь назад.")
            .setPositiveButton("Разрешить") { _, _ ->
                bubblePending = size
                try {
                    startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:$packageName")))
                } catch (_: Exception) {
                    bubblePending = null
                    Engine.toast("Не удалось открыть настройки разрешения", false)
                }
            }
            .setNegativeButton("Не сейчас", null)
            .show()
        // This value is returned as soon as the dialog is shown, before the user answers. The
        // outcome is picked up later in onResume.
        return "asking"
    }
    override fun onDestroy() {
        // Removing the listener stops Engine from sending events into the WebView that is
        // destroyed next.
        Engine.listeners.remove(listener)
        web.destroy()
        super.onDestroy()
    }

    /**
     * Back is offered to the page first. evaluateJavascript passes the result as JSON text, so
     * only the string "true" counts as handled. false, a missing __dsBack or any other value sends
     * the task to the background instead of finishing the activity.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() = web.evaluateJavascript("window.__dsBack?window.__dsBack():false") { r ->
        if (r != "true") moveTaskToBack(true)    // если страница не обработала «назад» — уводим приложение в фон
    }

    // Мост для страницы: каждый вызов выполняется в пуле,
    // результат возвращается через window.__dsResolve.
    inner class Bridge {
        /**
         * Work is moved to the pool, so a slow dispatch does not block the thread that calls the
         * bridge. If argsJson cannot be parsed, it becomes an empty array, and every opt read in
         * dispatch returns its default.
         */
        @JavascriptInterface
        fun call(id: Int, method: String, argsJson: String) {
            pool.execute {
                val args = try { JSONArray(argsJson) } catch (_: Exception) { JSONArray() }
                try {
                    val result = dispatch(method, args)
                    // The result is turned into a JS literal. null and Unit become null, JSON
                    // objects and arrays are inserted as text, and strings are quoted, so
                    // "started" becomes "\"started\"". Numbers and booleans use toString.
                    val lit = when (result) {
                        null, is Unit -> "null"
                        is JSONObject, is JSONArray -> result.toString()
                        is String -> JSONObject.quote(result)
                        else -> result.toString()
                    }
                    // The page matches the id to its pending call. true marks success, and false
                    // with a quoted message marks failure.
                    js("window.__dsResolve($id,true,$lit)")
                } catch (e: Throwable) {
                    Log.w(Engine.TAG, "bridge $method", e)
                    js("window.__dsResolve($id,false,${JSONObject.quote(e.message ?: e.toString())})")
                }
            }
        }
    }

    /**
     * dispatch runs on a pool thread, so every step that touches views or starts activities goes
     * through onUi, which blocks until the UI thread has run it. Any exception, including the one
     * for an unknown name, reaches Bridge.call and becomes a failed call carrying its message.
     */
    private fun dispatch(m: String, a: JSONArray): Any? = when (m) {

        // ── жизненный цикл ──
        "version"     -> BuildConfig.VERSION_NAME
        "splashReady" -> { hideCover(); null }
        "splashDone"  -> null
        "splashShowMain" -> null
        "coreVersion" -> Engine.coreVersion()
        "state"       -> Engine.publicState()
        "toggle"      -> { onUi { toggle() }; null }
        // «Свернуть» и «закрыть» на телефоне просто уводят приложение в фон.
        "win"         -> { if (a.optString(0) == "min" || a.optString(0) == "close") onUi { moveTaskToBack(true) }; null }
        "setSettings" -> { Engine.setSettings(a.optJSONObject(0) ?: JSONObject()); Engine.publicState() }

        // ── серверы ──
        "rulesUpdate"   -> { Engine.checkRules(true); Engine.publicState() }
        "checkUpdates"  -> { Updater.check(this, true); null }
        // ── обновления приложения ──
        "installUpdate" -> {
            // Если нужно разрешение на установку, открываем его экран.
            val settings = Updater.install(this)
            // A non-null intent means install permission is needed: its screen is opened and
            // "permission" is returned. null means installation has started.
            if (settings != null) {
                onUi { startActivity(settings) }
                "permission"
            }
            else "started"
        }
        "refreshSub"  -> { Engine.refreshSubscription(true); null }
        "import"      -> JSONObject().put("servers", Engine.importText(a.optString(0)))
        "importClipboard" -> {
            // Буфер читаем в UI-потоке, импорт выполняем здесь, в пуле.
            var text = ""
            // onUi waits until the UI thread has set text, so the blank check below sees the
            // value. An empty clip, or an item that gives no text, yields "" and the error below.
            onUi {
                val cm = getSystemService(ClipboardManager::class.java)
                val item = cm?.primaryClip
                text = if (item != null && item.itemCount > 0) item.getItemAt(0)?.coerceToText(this)?.toString() ?: "" else ""
            }
            if (text.isBlank()) throw RuntimeException("Буфер обмена пуст")
            JSONObject().put("servers", Engine.importText(text))
        }

        // ── игры и приложения ──
        "scanGames"      -> Engine.scanGames()
        "installedApps"  -> JSONArray().also { out ->
            // Системные приложения пропускаем, кроме игр.
            Engine.installedApps().filter { !it.system || it.isGame }.forEach { app ->
                out.put(JSONObject()
                    .put("name", app.label)
                    .put("process", app.pkg)       // пакет служит именем процесса
                    .put("path", app.pkg)
                    .put("game", app.isGame))
            }
        }
        "addGame" -> {
            val games = Engine.store.obj("games")
            val items = games.optJSONArray("items") ?: JSONArray()
            val proc = a.optString(0)
            // Without a second argument, the name defaults to the process value.
            val name = a.optString(1, proc)
            // A game counts as present when the first entry of any item's processes equals proc. A
            // duplicate leaves items unchanged, but they are still saved below.
            val exists = (0 until items.length()).any { items.getJSONObject(it).optJSONArray("processes")?.optString(0) == proc }
            if (!exists) {
                items.put(JSONObject().put("name", name)
                    .put("processes", JSONArray().put(proc))
                    .put("source", "other").put("on", true).put("manual", true))
            }
            // The whole items array, new or unchanged, is saved back through setSettings under
            // games.
            Engine.setSettings(JSONObject().put("games", JSONObject().put("items", items)))
            null
        }
        "presets"  -> JSONObject().also { root ->
            Catalog.PRESETS.forEach { (cat, p) ->
                root.put(cat, JSONObject().put("title", p.title).put("apps", Engine.presetApps(cat)))
            }
        }
        "pickExe"  -> Unit      // на Android выбора exe нет

        // ── внешнее ──
        "openVpnSettings" -> {
            // If the VPN settings action cannot be started, wireless settings open instead. A
            // failure there propagates through onUi to the page.
            onUi {
                val vpnSettings = Intent("android.settings.VPN_SETTINGS")
                try {
                    startActivity(vpnSettings)
                } catch (_: Exception) {
                    // Экрана VPN нет — открываем настройки беспроводных сетей.
                    startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS))
                }
            }
            null
        }
        "openExternal" -> {
            val url = a.optString(0)
            if (url.startsWith("https://") || url.startsWith("tg://")) onUi { openExternal(url) }
            null
        }
        "openTelegram" -> {
            // Without a configured link, the call fails with a message for the page.
            val link = Engine.tgLink() ?: throw RuntimeException("Прокси Telegram не задан")
            onUi { openExternal(link) }
            null
        }

        // ── вкладка «Аккаунт» ──
        "accHttp" -> AppApi.request(
            Engine.store,
            a.optString(0), a.optString(1),
            if (a.isNull(2)) null else a.optString(2),
            a.optJSONArray(3), a.optBoolean(4, true), a.optInt(5, 20000)
        )
        "accInfo"   -> AppApi.info(Engine.store)
        "accForget" -> { AppApi.forget(Engine.store); null }
        "setTgProxyLink" -> {
            val link = a.optString(0).trim()
            // An empty link is accepted and stored as empty. A non-empty link must parse with
            // Links.parseTgProxy. Cached servers are reloaded after saving.
            if (link.isNotEmpty() && Links.parseTgProxy(link) == null) {
                throw RuntimeException("Неверная ссылка tg://proxy")
            }
            Engine.store.setSecrets(JSONObject().put("tgProxyLink", link))
            Engine.loadCachedServers()
            null
        }
        "focusBubble" -> {
            var result = "inapp"
            // The dialog must be built on the UI thread. onUi waits for focusBubble, so its
            // "bubble", "inapp" or "asking" answer is what gets returned. The size defaults to
            // "m".
            onUi { result = focusBubble(a.optString(0, "m")) }
            result
        }
        else -> throw RuntimeException("Неизвестный метод $m")
    }

    /**
     * Every call into the page is posted to the UI thread here. Once the activity is destroyed,
     * evaluation is skipped, so late pool results and Engine events do not touch the destroyed
     * WebView.
     */
    private fun js(code: String) = runOnUiThread { if (!isDestroyed) web.evaluateJavascript(code, null) }

    /** Открывает ссылку во внешнем приложении. */
    private fun openExternal(url: String) {
        try {
            // FLAG_ACTIVITY_NEW_TASK starts the target in its own task. If no app handles the URL,
            // a toast is shown instead.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            Engine.toast("Не удалось открыть ссылку", false)
        }
    }

    private fun toggle() {
        if (Engine.status in listOf("idle", "error")) {
            // prepare returns a consent intent while the user has not yet approved this app, and
            // the service is then started from onActivityResult. null means consent exists, so the
            // service starts at once. Any status other than idle or error disconnects with the
            // reason "button".
            val perm = VpnService.prepare(this)
            if (perm != null) startActivityForResult(perm, REQ_VPN) else DarkVpnService.start(this)
        } else {
            Engine.disconnect("button")
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQ_FILE) {
            val cb = fileCb
            // fileCb is cleared before answering, so the same callback is never answered twice. A
            // cancelled picker or missing data answers null, and a picked file answers a
            // one-element array.
            fileCb = null
            val uri = if (resultCode == RESULT_OK) data?.data else null
            cb?.onReceiveValue(if (uri != null) arrayOf(uri) else null)
        } else if (requestCode == REQ_VPN) {
            // When consent is granted the service starts. Otherwise a toast says that VPN
            // permission is needed.
            if (resultCode == RESULT_OK) DarkVpnService.start(this)
            else Engine.toast("Нужно разрешить VPN-подключение", false)
        }
    }

    /** Выполняет block в UI-потоке и ждёт его завершения; исключение пробрасывается вызывающему. */
    private fun onUi(block: () -> Unit) {
        // The latch makes the calling pool thread wait until block has run. error is written on
        // the UI thread and read after await, and the latch orders the two. On the UI thread
        // itself, runOnUiThread runs block at once, so await returns immediately.
        val latch = CountDownLatch(1)
        var error: Throwable? = null
        runOnUiThread { try { block() } catch (e: Throwable) { error = e } finally { latch.countDown() } }
        latch.await()
        error?.let { throw it }
    }
}
