/*
 * Checks app listing and per-app routing through the bridge. The test installs fake launcher apps
 * into Robolectric's package manager and reads back the installed-app list, the presets, the games
 * scan and addGame. It then connects and inspects which packages the VPN builder excludes. A link
 * saved in secrets.json gives the engine a local server to connect to. The last part shows that
 * turning off one preset app takes effect through a tunnel restart.
 */
package space.dark.vpn

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnServiceBuilder::class, RecordingWebView::class])
class AppsTest {
    /**
     * Each fake app gets a MAIN/LAUNCHER activity so it looks launchable; flags default to 0, a
     * user app.
     */
    private fun install(pkg: String, label: String, flags: Int = 0) {
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        val ai = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label; this.flags = flags }
        pm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = ai })
        val main = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    @Test fun appsPresetsGamesAndTheTunnel() {
        install("ru.sberbankmobile", "СберБанк Онлайн")
        install("com.supercell.clashofclans", "Clash of Clans")
        install("org.telegram.messenger", "Telegram")
        install("com.example.notes", "заметки")
        // A system-flagged app, which the listing below is expected to leave out.
        install("com.android.settings.extra", "Система", ApplicationInfo.FLAG_SYSTEM)
        val srv = Host.server()
        val files = kotlin.io.path.createTempDirectory().toFile()
        files.resolve("secrets.json").writeText(JSONObject().put("links", "vless://id@127.0.0.1:${srv.localPort}?security=none#A").toString())
        val a = Host.start(files).get()

        val apps = JSONArray(Host.call(a, "installedApps").second)
        val names = (0 until apps.length()).map { apps.getJSONObject(it).getString("name") }
        // Four user apps in an order that matches a case-insensitive sort by name; the system app
        // is absent.
        assertEquals(listOf("Clash of Clans", "Telegram", "заметки", "СберБанк Онлайн"), names)
        // The game package comes first and is flagged as a game.
        assertTrue(apps.getJSONObject(0).getBoolean("game"))

        val banks = JSONObject(Host.call(a, "presets").second).getJSONObject("banks")
        assertEquals("ru.sberbankmobile", banks.getJSONArray("apps").getJSONObject(0).getString("pkg"))

        // The first scan finds only the one game package.
        assertEquals(1, JSONObject(Host.call(a, "scanGames").second).getInt("found"))
        Host.call(a, "addGame", """["com.example.notes","Заметки"]""")
        // Adding the same package twice and scanning again still leaves two items: the scanned
        // game first, then the added one once.
        Host.call(a, "addGame", """["com.example.notes","Заметки"]""")
        Host.call(a, "scanGames")
        val items = Engine.store.obj("games").getJSONArray("items")
        assertEquals(listOf("com.supercell.clashofclans", "com.example.notes"),
            (0 until items.length()).map { items.getJSONObject(it).getJSONArray("processes").getString(0) })

        // Enables the bank preset and adds an exclusions entry for the messenger app before
        // connecting.
        Host.call(a, "setSettings", """[{"presets":{"banks":true},"exclusions":{"apps":[{"process":"org.telegram.messenger","on":true}]},"":{"enabled":true}}]""")
        Host.call(a, "toggle")
        assertTrue(Host.until { Engine.status == "connected" })
        // The expected set is the app's own package, both games and the bank preset app.
        assertEquals(setOf("space.dark.vpn", "com.supercell.clashofclans", "com.example.notes", "ru.sberbankmobile"),
            ShadowVpnServiceBuilder.disallowed.toSet())

        // a preset app turned off comes back into the tunnel on the restart that the change makes
        val before = ShadowVpnServiceBuilder.addresses.size
        Host.call(a, "setSettings", """[{"presetOff":{"ru.sberbankmobile":true}}]""")
        // A new address record on the builder shows the tunnel was rebuilt after the settings
        // change.
        assertTrue(Host.until { ShadowVpnServiceBuilder.addresses.size > before && Engine.status == "connected" })
        assertFalse("ru.sberbankmobile" in ShadowVpnServiceBuilder.disallowed)
    }
}
