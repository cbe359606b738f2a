/*
 * The start: runs the app in Robolectric (the host here) and reads typed bridge calls from
 * standard input, one a line: `method` then its arguments as a JSON array, e.g. `import ["vless://…"]`.
 * Host commands stand for the user's part: `:link darkspace://…` hands the activity a link,
 * `:press Текст` presses that button of the dialog on screen, `:clip текст` puts text on the
 * clipboard, `:allow overlay` / `:allow install` grant that permission and return to the app,
 * `:notify Текст` presses that action of the app's last notification, `:wait N` keeps the host
 * running N seconds, `:quit` ends. Each answer, each script the activity sends to its page and
 * what Android would show (dialogs, screens, notifications, the bubble, the tile) are printed.
 */
package space.dark.vpn

import android.app.AlertDialog
import android.app.ApplicationPackageManager
import android.app.Notification
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import android.view.View
import android.view.WindowManager
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowPackageInstaller
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowTileService
import org.robolectric.shadows.ShadowWindowManagerImpl

fun main(args: Array<String>) {
    // The sandbox loads its own copy of each class, so the folder goes through a property.
    System.setProperty("ds.files", args.getOrElse(0) { "stubs/files" })
    val r = JUnitCore().run(ConsoleSession::class.java)
    r.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (r.wasSuccessful()) 0 else 1)
}

/** TileService: when the app asks the tile to listen, the host binds it as the system does and prints its state. */
@Implements(TileService::class)
class HostTileService : ShadowTileService() {
    companion object {
        private var tile: StatusTile? = null
        @JvmStatic @Implementation
        fun requestListeningState(ctx: Context, component: ComponentName) {
            Handler(Looper.getMainLooper()).post {
                val t = tile ?: Robolectric.buildService(StatusTile::class.java).create().get().also { tile = it }
                t.onStartListening()
                println("tile> " + if (t.qsTile.state == Tile.STATE_ACTIVE) "active" else "inactive")
            }
        }
    }
}

/** Package manager: reads an archive without its signatures where the app's flags give nothing (Robolectric can't collect them). */
@Implements(ApplicationPackageManager::class, isInAndroidSdk = false)
class HostPackageManager : ShadowApplicationPackageManager() {
    @Implementation
    override fun getPackageArchiveInfo(path: String, flags: Int): PackageInfo? =
        super.getPackageArchiveInfo(path, flags) ?: super.getPackageArchiveInfo(path, 0)
}

/** An install session's commit asks the user to confirm, as Android does for an app that is not the system's installer. */
@Implements(PackageInstaller.Session::class)
class HostInstallSession : ShadowPackageInstaller.ShadowSession() {
    @Implementation
    override fun commit(statusReceiver: IntentSender) {
        statusReceiver.sendIntent(RuntimeEnvironment.getApplication(), 0, Intent()
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, Intent("android.content.pm.action.CONFIRM_INSTALL")), null, null)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnServiceBuilder::class, RecordingWebView::class, HostTileService::class, HostPackageManager::class, HostInstallSession::class])
class ConsoleSession {
    @Test fun run() {
        val lines = LinkedBlockingQueue<String>()
        Thread { System.`in`.bufferedReader().forEachLine { lines.put(it) }; lines.put(":quit") }.apply { isDaemon = true }.start()
        val c = Host.start(File(System.getProperty("ds.files"))); val a = c.get()
        val app = RuntimeEnvironment.getApplication()
        val notes = shadowOf(app.getSystemService(NotificationManager::class.java))
        val windows = shadowOf(app.getSystemService(WindowManager::class.java)) as ShadowWindowManagerImpl
        var shown = 0; var dialog: AlertDialog? = null; var note = ""; var overlays = emptyList<View>()
        fun buttons(d: AlertDialog) = listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL)
            .mapNotNull { d.getButton(it) }.filter { it.visibility == View.VISIBLE && it.text.isNotEmpty() }
        fun labels(d: AlertDialog) = buttons(d).joinToString(" ") { "[${it.text}]" }
        fun actions(n: Notification) = n.actions.orEmpty().joinToString(" ") { "[${it.title}]" }
        /** Prints what the page and the phone's screen would show since the last turn. */
        fun flush() {
            while (shown < Host.scripts.size) Host.scripts[shown++].takeUnless { it.startsWith("window.__dsResolve(") }?.let { println("page> $it") }
            ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it !== dialog && it.isShowing }?.let { d ->
                dialog = d; val s = shadowOf(d)
                println("dialog> ${s.title} — ${s.message.toString().replace('\n', ' ')} ${labels(d)}")
            }
            while (true) { val i = shadowOf(app).nextStartedActivity ?: break; println("screen> ${i.action ?: i.component?.className} ${i.dataString ?: ""}".trimEnd()) }
            val n = notes.allNotifications.lastOrNull()
            val text = n?.let { "${it.extras.getCharSequence(Notification.EXTRA_TEXT) ?: ""} ${actions(it)}" } ?: ""
            if (text != note) { println(if (n == null) "notification> removed" else "notification> $text"); note = text }
            val now = windows.views.filter { (it.layoutParams as? WindowManager.LayoutParams)?.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }
            (now - overlays.toSet()).forEach { println("window> bubble added ${it.layoutParams.width}×${it.layoutParams.height} px") }
            (overlays - now.toSet()).forEach { println("window> bubble removed ${it.layoutParams.width}×${it.layoutParams.height} px") }
            overlays = now
        }
        /** The user comes back from a settings screen: the activity pauses and resumes. */
        fun back() { c.pause().resume() }
        println("Dark Space ${BuildConfig.VERSION_NAME} is running; type `method [args]`, :link, :press, :clip, :allow, :notify, :wait N or :quit")
        while (true) {
            Host.pump(); flush()
            val line = lines.poll(50, TimeUnit.MILLISECONDS)?.trim() ?: continue
            if (line.isEmpty()) continue
            val word = line.substringBefore(' '); val rest = line.substringAfter(' ', "").trim()
            when (word) {
                ":quit" -> return
                ":wait" -> Host.until((rest.toDoubleOrNull() ?: 1.0).times(1000).toLong()) { flush(); false }
                ":link" -> c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(rest)))
                ":press" -> ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.let { d ->
                    buttons(d).firstOrNull { it.text.toString() == rest }?.performClick()
                        ?: println("no button $rest; the dialog has ${labels(d)}")
                } ?: println("no dialog")
                ":clip" -> app.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("", rest))
                ":allow" -> when (rest) {
                    "overlay" -> { ShadowSettings.setCanDrawOverlays(true); back() }
                    "install" -> { shadowOf(app.packageManager).setCanRequestPackageInstalls(true); back() }
                    else -> println("allow overlay or install")
                }
                ":notify" -> notes.allNotifications.lastOrNull()?.let { n ->
                    n.actions.orEmpty().firstOrNull { it.title.toString() == rest }?.actionIntent?.send()
                        ?: println("no action $rest; the notification has ${actions(n)}")
                } ?: println("no notification")
                else -> try {
                    val (ok, value) = Host.call(a, word, rest.ifEmpty { "[]" })
                    flush(); println(if (ok) "ok $value" else "error $value")
                } catch (e: Throwable) { println("error ${e.message}") }
            }
        }
    }
}
