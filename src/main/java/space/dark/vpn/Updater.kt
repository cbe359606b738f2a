/*
 * Checks an update feed on a background thread and, when it offers a higher versionCode, downloads
 * the APK, verifies it, and keeps it for a separate install call. The flow runs check, feedUrls,
 * get, parseFeed, then apkUrls, download and verify, and finally sets ready. The volatile fields
 * busy and ready are shared between the worker thread and callers. install can only succeed after
 * a check has set ready; otherwise it throws. Progress and outcomes go to Engine.emit as "update"
 * events.
 */
package space.dark.vpn

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.security.MessageDigest

/**
 * Проверяет ленту, при более свежей версии качает APK, сверяет контрольную
 * сумму и подпись; установка — отдельным вызовом [install].
 */
object Updater {

    /** Адрес ленты по умолчанию. */
    const val DEFAULT_FEED =
        "http://203.0.113.10:8099/FEED_PATH_TOKEN/update.json"

    /** versionCode установленной сборки. */
    private const val CURRENT_VERSION_CODE = BuildConfig.VERSION_CODE.toLong()

    data class Feed(
        val versionCode: Long,
        val versionName: String,
        val url: String,
        val sha256: String,
        val notes: String,
    )

    /**
     * Set on the calling thread before the worker starts and cleared in its finally block, so a
     * second check while one is running returns at once.
     */
    @Volatile private var busy = false
    /** Уже скачанный и проверенный APK, ждёт команды установить. */
    @Volatile private var ready: File? = null

    // ---- фоновая проверка + скачивание ------------------------------------

    fun check(ctx: Context, userInitiated: Boolean) {
        if (busy) return
        // Read before the thread starts. An empty value makes feedUrls fall back to update.json on
        // the download hosts.
        val saved = Engine.store.obj("updates").optString("feedUrl").trim()
        busy = true
        Thread {
            try {
                // обновляем кэш адресов; при изменении перечитываем серверы
                try { if (Hosts.refresh(Engine.store)) Engine.loadCachedServers() } catch (_: Exception) {}
                val hosts = Hosts.current(Engine.store)
                // лента: первый ответивший из вариантов адреса
                var feedText = ""; var feedUrl = ""; var lastErr: Exception? = null
                // Candidates are tried in order. The first one that answers wins, and lastErr
                // keeps only the most recent failure.
                for (u in feedUrls(saved, hosts)) {
                    try { feedText = get(u); feedUrl = u; break } catch (e: Exception) { lastErr = e }
                }
                // An empty feedUrl means every candidate failed, or the list was empty, which is
                // why there is a generic message.
                if (feedUrl.isEmpty()) throw lastErr ?: RuntimeException("нет связи с сервером обновлений")
                val feed = parseFeed(feedText, feedUrl)
                // An equal code counts as no update. For example, installed 42 and feed 42 emits
                // "none", but only when the user asked.
                if (feed.versionCode <= CURRENT_VERSION_CODE) {
                    if (userInitiated) emit("none")
                    return@Thread
                }
                emit("available") { put("version", feed.versionName) }

                // варианты ссылок на APK: сначала с хоста ленты, исходная — в конце
                var apk: File? = null; var err2: Exception? = null
                for (au in apkUrls(feed.url, feedUrl, hosts)) {
                    // download takes the URL from the Feed, hence the copy. Each attempt wipes the
                    // previous files and clears ready first.
                    try { apk = download(ctx, feed.copy(url = au)); break } catch (e: Exception) { err2 = e }
                }
                val apkFile = apk ?: throw (err2 ?: RuntimeException("APK не скачался"))
                // verify throws on any mismatch, so ready is set only for a file that passed every
                // check.
                verify(ctx, apkFile, feed)
                ready = apkFile
                // скачано и проверено
                emit("ready") { put("version", feed.versionName); put("notes", feed.notes) }
            } catch (e: Exception) {
                Log.w(Engine.TAG, "update", e)
                // A background check stays silent on failure unless an older verified APK is still
                // waiting. That can only happen when the failure came before download cleared
                // ready.
                if (userInitiated || ready != null) emit("error") { put("error", e.message ?: "ошибка") }
            } finally {
                // Runs on the early return for "none" as well, so busy never stays stuck.
                busy = false
            }
        }.start()
    }

    /**
     * Fetches a text body with 15-second timeouts. Any status other than 200 throws, so the caller
     * moves to the next candidate.
     */
    private fun get(url: String): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 15_000; conn.readTimeout = 15_000
        conn.setRequestProperty("User-Agent", "DarkSpace/${BuildConfig.VERSION_NAME} (Android)")
        try {
            if (conn.responseCode != 200) throw RuntimeException("лента вернула код ${conn.responseCode}")
            return conn.inputStream.use { it.readBytes() }.toString(Charsets.UTF_8)
        } finally { conn.disconnect() }
    }

    private fun download(ctx: Context, feed: Feed): File {
        val dir = File(ctx.cacheDir, "update").also { it.mkdirs() }
        // Clearing ready here means a failed or interrupted download leaves nothing installable.
        dir.listFiles()?.forEach { it.delete() }; ready = null   // убираем прошлые загрузки, и готовую тоже
        // For example, versionName "1.2" gives DarkSpace-1.2.apk, and an empty name with code 57
        // gives DarkSpace-57.apk.
        val out = File(dir, "DarkSpace-${feed.versionName.ifEmpty { feed.versionCode.toString() }}.apk")
        // Rejects names such as "../x" whose resolved path would leave the update directory.
        if (!out.canonicalPath.startsWith(dir.canonicalPath + File.separator))
            throw RuntimeException("недопустимое имя версии")
        val conn = URL(feed.url).openConnection() as HttpURLConnection
        conn.connectTimeout = 15_000; conn.readTimeout = 30_000
        try {
            if (conn.responseCode != 200) throw RuntimeException("APK: код ${conn.responseCode}")
            // This is -1 when the server sends no length, in which case no progress events are
            // sent.
            val total = conn.contentLengthLong
            conn.inputStream.use { inp ->
                FileOutputStream(out).use { fos ->
                    val buf = ByteArray(64 * 1024); var done = 0L; var lastPct = -1
                    while (true) {
                        val n = inp.read(buf); if (n < 0) break
                        fos.write(buf, 0, n); done += n
                        if (total > 0) {
                            // Only multiples of 5 are reported, once each. With total 1000, done
                            // 50 reports 5. A large chunk that jumps from 3 to 7 skips 5 entirely.
                            val pct = (done * 100 / total).toInt()
                            if (pct != lastPct && pct % 5 == 0) { lastPct = pct; emit("downloading") { put("percent", pct) } }
                        }
                    }
                }
            }
        } finally { conn.disconnect() }
        return out
    }

    /**
     * Streams the file in 64 KiB blocks and returns lowercase hex, which matches the lowercase
     * form stored by parseFeed.
     */
    fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { ins -> val buf = ByteArray(65536); while (true) { val n = ins.read(buf); if (n < 0) break; md.update(buf, 0, n) } }
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /** Сверка: контрольная сумма из ленты + тот же пакет + свежий ли код + тот же ли подписант. */
    private fun verify(ctx: Context, f: File, feed: Feed) {
        // The checksum is compared only when the feed supplies one.
        if (feed.sha256.isNotEmpty() && sha256(f) != feed.sha256)
            throw RuntimeException("контрольная сумма не совпала")
        val pm = ctx.packageManager
        val info = pm.getPackageArchiveInfo(f.path, PackageManager.GET_SIGNATURES)
            ?: throw RuntimeException("файл не является APK")
        if (info.packageName != ctx.packageName) throw RuntimeException("APK другого приложения")
        // longVersionCode exists from API 28, and older releases only have the int field.
        val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
        if (code <= CURRENT_VERSION_CODE) throw RuntimeException("версия не новее установленной")
        // подпись должна совпадать с установленной
        val cur = pm.getPackageInfo(ctx.packageName, PackageManager.GET_SIGNATURES)
        @Suppress("DEPRECATION")
        fun sig(p: PackageInfo) = p.signatures?.map { it.toCharsString() }?.toSet()
        // Signatures are compared as sets of char strings, so order does not matter.
        val newSigs = sig(info); val curSigs = sig(cur)
        // A rejection needs both sets to be readable and the new one to be non-empty.
        if (newSigs != null && curSigs != null && newSigs.isNotEmpty() && newSigs != curSigs)
            throw RuntimeException("APK подписан чужим ключом")
    }

    // ---- установка через PackageInstaller ---------------------------------

    /**
     * Ставит скачанный APK через PackageInstaller. Если установка из этого
     * приложения не разрешена, возвращает Intent на экран настроек, иначе null.
     */
    fun install(ctx: Context): Intent? {
        val apk = ready ?: throw RuntimeException("обновление ещё не загружено")
        // From API 26 this app needs the unknown-sources permission. The caller shows the returned
        // settings screen and calls install again afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !ctx.packageManager.canRequestPackageInstalls()) {
            // нужно разрешение на установку приложений из этого источника
            return Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${ctx.packageName}"))
        }
        val installer = ctx.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(ctx.packageName)
        val sessionId = installer.createSession(params)
        // Any failure while writing or committing abandons the session before rethrowing, so no
        // half-written session is left open.
        installer.openSession(sessionId).use { session -> try {
            session.openWrite("base.apk", 0, apk.length()).use { out ->
                FileInputStream(apk).use { it.copyTo(out) }
                // Forces the written bytes to storage before commit.
                session.fsync(out)
            }
            // From API 31 a PendingIntent must declare mutability, and it is mutable here so the
            // installer can add its status extras.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    PendingIntent.FLAG_MUTABLE else 0
            // Using sessionId as the request code gives each session its own PendingIntent instead
            // of updating an earlier one.
            val pi = PendingIntent.getBroadcast(ctx, sessionId,
                Intent(ctx, InstallReceiver::class.java), flags)
            session.commit(pi.intentSender)
        } catch (e: Exception) { session.abandon(); throw e } }
        // null means the session was committed, and the result arrives later at InstallReceiver.
        return null
    }

    // ---- адреса ленты и APK -----------------------------------------------

    /** Адреса ленты: варианты сохранённой ссылки либо update.json с хостов загрузки. */
    fun feedUrls(saved: String, hosts: Hosts.State): List<String> {
        val trimmed = saved.trim()
        return if (trimmed.isEmpty()) hosts.dlUrls("update.json")
        else hosts.urlVariants(trimmed)
    }

    /** Варианты ссылки на APK: сначала с того же хоста, что и лента; исходная ссылка всегда в списке. */
    fun apkUrls(apk: String, feedUrl: String, hosts: Hosts.State): List<String> {
        // Hosts.State supplies the host variants of the APK link, and duplicates are removed
        // before ordering.
        val viaFeed = hosts.urlVariants(apk).distinct()
        val feedHost = try { URI(feedUrl).host } catch (_: Exception) { null }
        // sortedBy is stable, so variants on the feed's host come first in their original order,
        // followed by the rest. A URI that fails to parse gets null and is grouped with the feed
        // only if the feed's host is also null.
        val ordered = viaFeed.sortedBy { if (try { URI(it).host } catch (_: Exception) { null } == feedHost) 0 else 1 }
        // The link exactly as given is appended last unless a variant already equals it.
        return if (apk in ordered) ordered else ordered + apk
    }

    fun parseFeed(json: String, base: String): Feed {
        val o = JSONObject(json)
        // Accepts either "url" or "apk" as the key.
        val urlRaw = o.optString("url").ifEmpty { o.optString("apk") }
        if (urlRaw.isEmpty()) throw IllegalArgumentException("в ленте нет ссылки на APK")
        // A relative link is resolved against the feed address. A base of …/x/update.json with
        // "app.apk" gives …/x/app.apk. Missing fields default to versionCode 0 and empty strings,
        // and "versionName" falls back to "version".
        return Feed(
            versionCode = o.optLong("versionCode", 0),
            versionName = o.optString("versionName", o.optString("version", "")),
            url = URL(URL(base), urlRaw).toString(),   // относительная ссылка -> от ленты
            sha256 = o.optString("sha256", "").lowercase(),
            notes = o.optString("notes", ""),
        )
    }

    private fun emit(state: String, extra: JSONObject.() -> Unit = {}) {
        // Produces a JSON object with "state" plus whatever fields the extra block adds, for
        // example {"state":"downloading","percent":25}.
        Engine.emit("update", JSONObject().put("state", state).apply(extra).toString())
    }

}
