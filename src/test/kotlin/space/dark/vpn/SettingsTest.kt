/*
 * Runs one scenario through the bridge against two local listeners named in a pre-written
 * secrets.json. It covers nested settings merge, connecting, reconnecting on a pinned server, one
 * leg only without autoFailover, an error that names the unreachable port, and an error for an IP
 * exclusion that is no address. The steps build on each other, since Engine.status and activeKey
 * carry over from one toggle to the next.
 */
package space.dark.vpn

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnServiceBuilder::class, RecordingWebView::class])
class SettingsTest {
    @Test fun settingsMergeRestartAndPin() {
        // The two listeners' ports go into the vless links, so connects reach local sockets.
        val first = Host.server(); val second = Host.server()
        val files = kotlin.io.path.createTempDirectory().toFile()
        files.resolve("secrets.json").writeText(JSONObject().put("links",
            "vless://id@127.0.0.1:${first.localPort}?security=none#A\nvless://id@127.0.0.1:${second.localPort}?security=none#B").toString())
        val a = Host.start(files).get()
        // Only auto is sent, yet feedUrl comes back too, so a partial update is merged into the
        // existing updates object.
        val answer = JSONObject(Host.call(a, "setSettings", """[{"updates":{"auto":true}}]""").second)
        assertEquals("""{"auto":true,"feedUrl":"http:\/\/127.0.0.1:8099\/update.json"}""", answer.getJSONObject("settings").getJSONObject("updates").toString())

        Host.call(a, "toggle")
        assertTrue(Host.until { Engine.status == "connected" })
        val keys = JSONObject(Host.call(a, "state").second).getJSONArray("servers").let { s -> (0 until s.length()).map { s.getJSONObject(it).getString("key") } }
        // After a plain connect the first server in state order is expected to be active.
        assertEquals(keys[0], Engine.publicState().getString("activeKey"))
        // a pinned server is a restart, and it is tried first
        Host.call(a, "setSettings", JSONArray().put(JSONObject().put("server", keys[1])).toString())
        assertTrue(Host.until { Engine.publicState().optString("activeKey") == keys[1] })

        // with autoFailover off only the first leg is tried
        Host.call(a, "setSettings", """[{"server":"auto","autoFailover":false}]""")
        assertTrue(Host.until { Engine.publicState().optString("activeKey") == keys[0] })
        Host.call(a, "toggle")
        assertTrue(Host.until { Engine.status == "idle" })
        // With failover off only the first leg is tried, so closing it must end the next connect
        // in an error that names its port.
        first.close()
        Host.call(a, "toggle")
        assertTrue(Host.until { Engine.status == "error" })
        assertTrue(Engine.publicState().getString("error").contains(":${first.localPort}"))
        // an IP exclusion that is no address ends a connect in an error that names it
        Host.call(a, "setSettings", """[{"exclusions":{"ips":[{"value":"bank.example"}]}}]""")
        Host.call(a, "toggle")
        assertTrue(Host.until { Engine.publicState().getString("error").contains("bank.example") })
    }
}
