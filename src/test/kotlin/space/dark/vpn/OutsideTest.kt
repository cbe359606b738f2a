/*
 * Drives MainActivity under Robolectric through Host.call, the same bridge the web page calls, to
 * check input that comes from outside the app and intents that leave it. Clipboard import, the
 * deep-link confirmation dialog, external links, VPN settings and window calls all run in one test
 * on one activity. Later steps therefore see earlier results: the clipboard adds the first server,
 * and the dialog loop counts Engine.legs on top of it.
 */
package space.dark.vpn

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnServiceBuilder::class, RecordingWebView::class])
class OutsideTest {
    @Test fun clipboardLinksFromOutsideAndLinksOut() {
        val c = Host.start(); val a = c.get()
        // Host.call returns the ok flag paired with the answer as JSON, which is why the message
        // sits inside quotes.
        assertEquals(false to "\"Буфер обмена пуст\"", Host.call(a, "importClipboard"))
        a.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("", "vless://u@c.example:443?security=none#c"))
        assertEquals(true to """{"servers":1}""", Host.call(a, "importClipboard"))

        val link = "darkspace://import?url=" + Uri.encode("hy2://p@d.example:443#d")
        // An intent with a scheme other than darkspace must open no dialog at all.
        c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("other://import?url=x")))
        assertNull(ShadowDialog.getLatestDialog())
        // Negative comes first, so the count stays at the one clipboard server, then positive
        // imports the hy2 link for two; swapping the order would break both counts.
        for ((button, servers) in listOf(DialogInterface.BUTTON_NEGATIVE to 1, DialogInterface.BUTTON_POSITIVE to 2)) {
            c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
            val d = ShadowDialog.getLatestDialog() as AlertDialog
            assertEquals("Импорт серверов", shadowOf(d).title)
            d.getButton(button).performClick()
            // The import finishes off the calling path, so the test polls for up to 2000 ms before
            // it asserts.
            Host.until(2000) { Engine.legs.size == servers }
            assertEquals(servers, Engine.legs.size)
        }
        assertTrue(Host.until { Host.events("toast").any { it.contains("Готово. Серверов: 2") } })

        // Of these four only the https and tg links are expected to start an activity, as the set
        // on the next line shows; plain http and file are dropped.
        for (url in listOf("https://dark.example/help", "tg://resolve?domain=x", "http://plain.example", "file:///x")) Host.call(a, "openExternal", """["$url"]""")
        assertEquals(setOf("https://dark.example/help", "tg://resolve?domain=x"), generateSequence { shadowOf(a).nextStartedActivity }.mapNotNull { it.dataString }.toSet())
        Host.call(a, "openVpnSettings")
        assertEquals("android.settings.VPN_SETTINGS", shadowOf(a).nextStartedActivity.action)
        // "max" must leave the task in front, and only "min" moves it to the back.
        Host.call(a, "win", """["max"]""")
        assertEquals(false, shadowOf(a).isTaskMovedToBack)
        Host.call(a, "win", """["min"]""")
        assertEquals(true, shadowOf(a).isTaskMovedToBack)
    }
}
