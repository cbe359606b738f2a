package space.dark.vpn

import android.app.Notification
import android.app.NotificationManager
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
class FailoverTest {
    private fun link(port: Int, name: String, sni: String = "") = "vless://id@127.0.0.1:$port?security=none&sni=$sni#$name"

    @Test fun failoverHoldAndRecovery() {
        var main = Host.server(); val backup = Host.server()
        val files = kotlin.io.path.createTempDirectory().toFile()
        files.resolve("secrets.json").writeText(JSONObject().put("links", link(main.localPort, "A") + "\n" + link(backup.localPort, "B", "www.microsoft.com")).toString())
        val a = Host.start(files).get()
        Host.call(a, "toggle")
        assertTrue(Host.until { Engine.status == "connected" })
        val mainKey = JSONObject(Host.call(a, "state").second).getString("activeKey")

        // the live leg's server goes away: three failed health checks move to the other leg
        val port = main.localPort; main.close()
        assertTrue(Host.until(30_000) { Host.events("toast").any { it.contains("Переключено на резерв") } })
        assertTrue(Host.until { Engine.status == "connected" })
        assertTrue(JSONObject(Host.call(a, "state").second).getString("route").endsWith("(резерв)"))
        // a server imported now goes before the live one (its SNI sorts last), which stays the active one
        val live = JSONObject(Host.call(a, "state").second).getString("activeKey")
        Host.call(a, "import", """["${link(Host.server().apply { close() }.localPort, "C")}"]""")
        assertEquals(live, JSONObject(Host.call(a, "state").second).getString("activeKey"))

        // both gone while a session was up: the kill switch holds the tunnel
        backup.close()
        assertTrue(Host.until(40_000) { Engine.holding })
        val st = JSONObject(Host.call(a, "state").second)
        assertEquals(listOf(true, "reconnecting"), listOf(st.getBoolean("hold"), st.getString("status")))
        val nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        assertTrue(shadowOf(nm).allNotifications.last().extras.getCharSequence(Notification.EXTRA_TEXT)!!.contains("интернет перекрыт"))
        main = Host.server(port)
        assertTrue(Host.until(30_000) { Engine.status == "connected" })
        assertTrue(Host.events("toast").any { it.contains("Связь восстановлена") })
        assertEquals(mainKey, JSONObject(Host.call(a, "state").second).getString("activeKey"))

        // with autoFailover and killSwitch off, the other leg is not tried and a lost session ends in error
        Host.call(a, "setSettings", """[{"autoFailover":false,"killSwitch":false}]""")
        assertTrue(Host.until { Engine.status == "connected" })
        main.close()
        assertTrue(Host.until(30_000) { Engine.status == "error" })
        assertEquals(false, Engine.holding)
        // a fresh connect after it, with the kill switch on and no server up, is an error too
        Host.call(a, "setSettings", """[{"killSwitch":true}]""")
        val since = Engine.publicState().getLong("since")
        Host.call(a, "toggle")
        assertTrue(Host.until { Engine.holding || Engine.status == "error" && Engine.publicState().getLong("since") > since })
        assertEquals(false, Engine.holding)
    }
}
