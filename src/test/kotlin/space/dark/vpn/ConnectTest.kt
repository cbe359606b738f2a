/*
 * Drives full connect and disconnect cycles through the bridge against a local server saved as a
 * link in secrets.json. It waits for that server's ping, connects, and checks the state, the
 * notification text and the builder's disallowed list before disconnecting. It then reconnects
 * twice, ending the session once through the notification action and once through a VPN revoke.
 * Finally it checks the error for an empty server list and the toast shown when VPN consent is
 * refused. Every toggle is followed by polling Engine.status before the next step.
 */
package space.dark.vpn

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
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
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnServiceBuilder::class, RecordingWebView::class])
class ConnectTest {
    /**
     * Text of the most recently posted notification.
     */
    private fun notice(): String {
        val nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        return shadowOf(nm).allNotifications.last().extras.getCharSequence(Notification.EXTRA_TEXT).toString()
    }

    @Test fun connectAndDisconnect() {
        // a saved server, as the app's files hold it after an earlier import
        val srv = Host.server()
        val files = kotlin.io.path.createTempDirectory().toFile()
        files.resolve("secrets.json").writeText(JSONObject().put("links", "vless://id@127.0.0.1:${srv.localPort}?security=none#DarkSpace-NL").toString())
        val a = Host.start(files).get()
        // Key for the saved link: protocol, host, port, a "tcp" field and an empty last field,
        // since the link has no sni.
        val key = "vless|127.0.0.1|${srv.localPort}|tcp|"
        // Pinging starts on its own after launch; the test waits until this key has a result.
        assertTrue(Host.until { JSONObject(Host.call(a, "state").second).getJSONObject("pings").has(key) })

        Host.call(a, "toggle")
        assertTrue(Host.until { Engine.status == "connected" })
        val st = JSONObject(Host.call(a, "state").second)
        // route names the transport and activeKey the chosen server.
        assertEquals(listOf("TCP", key), listOf(st.getString("route"), st.getString("activeKey")))
        assertTrue(st.getLong("realPing") >= 0)
        assertEquals("Подключено · TCP", notice())
        // With no presets or exclusions, only the app's own package is kept out of the tunnel.
        assertEquals(listOf("space.dark.vpn"), ShadowVpnServiceBuilder.disallowed)
        // At least two speed events show that the meter keeps reporting while connected.
        assertTrue(Host.until { Host.events("speed").size >= 2 })
        Host.call(a, "toggle")
        // Disconnecting must also make the service stop itself.
        assertTrue(Host.until { Engine.status == "idle" && shadowOf(Host.services.last()).isStoppedBySelf })

        // the notification's «Отключить», then a revoke
        Host.call(a, "toggle")
        assertTrue(Host.until { Engine.status == "connected" })
        val nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        val stop = shadowOf(nm).allNotifications.last().actions[0]
        assertEquals("Отключить", stop.title)
        // Delivers the action's saved intent to the service directly, as tapping the action would.
        a.startService(shadowOf(stop.actionIntent).savedIntent)
        assertTrue(Host.until { Engine.status == "idle" })
        Host.call(a, "toggle")
        assertTrue(Host.until { Engine.status == "connected" })
        // onRevoke is the callback the system uses when the VPN permission is taken away.
        Engine.service!!.onRevoke()
        assertTrue(Host.until { Engine.status == "idle" })

        // with no servers; without consent the app asks for it, and a refusal is said
        Engine.store.secrets = JSONObject().put("links", "")
        // Empty links plus a cache reload leave the engine with no servers.
        Engine.loadCachedServers()
        Host.call(a, "toggle")
        assertTrue(Host.until { Engine.status == "error" })
        assertTrue(JSONObject(Host.call(a, "state").second).getString("error").startsWith("Нет серверов"))
        // A non-null prepare result means consent is still missing, so toggle is expected to start
        // that intent for a result.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.CONSENT"))
        Host.call(a, "toggle")
        val ask = shadowOf(a).nextStartedActivityForResult
        assertEquals("android.net.vpn.CONSENT", ask.intent.action)
        // A cancelled consent must end in the toast and no connection.
        shadowOf(a).receiveResult(ask.intent, Activity.RESULT_CANCELED, null)
        assertTrue(Host.until { Host.events("toast").any { it.contains("Нужно разрешить VPN-подключение") } })
        assertFalse(Engine.status == "connected")
    }
}
