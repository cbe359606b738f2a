/*
 * Walks the self-update flow against a LocalServer feed: a version that is not newer, a checksum
 * mismatch, a good download with notes, and install permission handling. It ends with the
 * PackageInstaller session and InstallReceiver results. Feed, events and package manager shadows
 * are shared, so each check reads the "update" events piled up by the steps before it.
 */
package space.dark.vpn

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.provider.Settings
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnServiceBuilder::class, RecordingWebView::class])
class UpdateTest {
    @Test fun checkDownloadVerifyAndInstall() = LocalServer().use { srv ->
        val app = RuntimeEnvironment.getApplication()
        // Repeating byte values with a checksum from Rules.sha256, so the feed's sha256 matches
        // unless overridden.
        val apk = ByteArray(300_000) { it.toByte() }
        srv.on("/apk/new.apk", apk)
        fun feed(code: Int, sha: String = Rules.sha256(apk), notes: String = "") =
            srv.on("/update.json", """{"versionCode":$code,"versionName":"1.2.0","url":"apk/new.apk","sha256":"$sha","notes":"$notes"}""")
        val a = Host.start().get()
        Host.call(a, "setSettings", """[{"updates":{"feedUrl":"${srv.base}/update.json"}}]""")
        // The shadow package manager answers only for this exact cache path, so the download is
        // expected at cache/update/DarkSpace-1.2.0.apk with versionCode 14.
        shadowOf(app.packageManager).setPackageArchiveInfo(File(app.cacheDir, "update/DarkSpace-1.2.0.apk").path,
            PackageInfo().apply { packageName = "space.dark.vpn"; longVersionCode = 14 })
        fun updates(state: String) = Host.events("update").map { JSONObject(it) }.filter { it.getString("state") == state }

        // A feed with versionCode 13 is expected to end in state "none".
        feed(13); Host.call(a, "checkUpdates")
        assertTrue(Host.until { updates("none").isNotEmpty() })
        // A zeroed checksum ends in an error, and installUpdate then refuses because nothing is
        // downloaded.
        feed(14, sha = "0".repeat(64)); Host.call(a, "checkUpdates")
        assertTrue(Host.until { updates("error").any { it.getString("error") == "контрольная сумма не совпала" } })
        assertEquals(false to "\"обновление ещё не загружено\"", Host.call(a, "installUpdate"))
        feed(14, notes = "правки"); Host.call(a, "checkUpdates")
        assertTrue(Host.until { updates("ready").isNotEmpty() })
        assertEquals("правки", updates("ready")[0].getString("notes"))
        // The good run must have passed through "available" and "downloading" at 100 percent
        // before "ready".
        assertTrue(updates("downloading").any { it.getInt("percent") == 100 } && updates("available").isNotEmpty())

        // Without install permission the bridge answers "permission" and opens the unknown-sources
        // settings; once it is granted, one installer session is started.
        assertEquals(true to "\"permission\"", Host.call(a, "installUpdate"))
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(a).nextStartedActivity.action)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        assertEquals(true to "\"started\"", Host.call(a, "installUpdate"))
        assertEquals(1, app.packageManager.packageInstaller.allSessions.size)

        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // A pending-user-action status must start the confirmation intent it carries.
        InstallReceiver().onReceive(app, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm))
        assertEquals(confirm.action, shadowOf(app).nextStartedActivity.action)
        // A failure status is expected to emit the error "установка отменена" once the main looper
        // is pumped.
        InstallReceiver().onReceive(app, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE))
        Host.pump()
        assertTrue(updates("error").any { it.getString("error") == "установка отменена" })
    }
}
