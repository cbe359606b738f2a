/*
 * The start: runs the app in Robolectric (the host here) and reads typed bridge calls from
 * standard input, one a line: `method` then its JSON arguments, e.g. `import ["vless://…"]`.
 * Host commands: `:link darkspace://…` hands the activity a link, `:press Текст` presses that
 * button of the open dialog, `:wait N` keeps the host running N seconds, `:quit` ends.
 * Each result and each script the activity sends to its page is printed as it comes.
 */
package space.dark.vpn

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

fun main(args: Array<String>) {
    // The sandbox loads its own copy of each class, so the folder goes through a property.
    System.setProperty("ds.files", args.getOrElse(0) { "stubs/files" })
    val r = JUnitCore().run(ConsoleSession::class.java)
    r.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (r.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnServiceBuilder::class, RecordingWebView::class])
class ConsoleSession {
    @Test fun run() {
        val lines = LinkedBlockingQueue<String>()
        Thread { System.`in`.bufferedReader().forEachLine { lines.put(it) }; lines.put(":quit") }.apply { isDaemon = true }.start()
        val c = Host.start(File(System.getProperty("ds.files"))); val a = c.get()
        var shown = 0
        fun flush() { while (shown < Host.scripts.size) println("page> " + Host.scripts[shown++]) }
        println("Dark Space ${BuildConfig.VERSION_NAME} is running; type `method [args]`, :link, :press, :wait N or :quit")
        while (true) {
            Host.pump(); flush()
            val line = lines.poll(50, TimeUnit.MILLISECONDS)?.trim() ?: continue
            if (line.isEmpty()) continue
            val word = line.substringBefore(' '); val rest = line.substringAfter(' ', "").trim()
            when (word) {
                ":quit" -> return
                ":wait" -> Host.until((rest.toDoubleOrNull() ?: 1.0).times(1000).toLong()) { flush(); false }
                ":link" -> c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(rest)))
                ":press" -> (ShadowDialog.getLatestDialog() as? AlertDialog)?.let { d ->
                    listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE).map { d.getButton(it) }
                        .firstOrNull { it?.text?.toString() == rest }?.performClick() ?: println("no button $rest")
                } ?: println("no dialog")
                else -> try {
                    val (ok, value) = Host.call(a, word, rest.ifEmpty { "[]" })
                    flush(); println(if (ok) "ok $value" else "error $value")
                } catch (e: Throwable) { println("error ${e.message}") }
            }
        }
    }
}
