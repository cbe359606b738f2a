package space.dark.vpn

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnServiceBuilder::class, RecordingWebView::class])
class ImportTest {
    @Test fun importThroughTheBridge() {
        val a = Host.start().get()
        val text = listOf(
            "vless://0b6c4d5e@r.example:443?security=reality&sni=www.example.com&pbk=K1&sid=01#DarkSpace-NL",
            "hy2://secret@h.example:8443?obfs=salamander&obfs-password=pw#DarkSpace-DE",
            "vless://0b6c4d5e@[2001:db8::5]:2083?security=none#v6",
            "tg://proxy?server=tg.example&port=443&secret=ee11",
        ).joinToString("\n")
        // The count covers only the three server links, not the proxy line.
        assertEquals(true to """{"servers":3}""", Host.call(a, "import", org.json.JSONArray().put(text).toString()))
        val st = JSONObject(Host.call(a, "state").second)
        val keys = (0 until st.getJSONArray("servers").length()).map { st.getJSONArray("servers").getJSONObject(it).getString("key") }
        assertEquals(setOf("vless|r.example|443|tcp|www.example.com", "hysteria2|h.example|8443|hysteria|", "vless|2001:db8::5|2083|tcp|"), keys.toSet())
        assertTrue(st.getBoolean("hasTgUpstream"))
        assertEquals(false to "\"Не удалось распознать ссылку\"", Host.call(a, "import", """["just text"]"""))
    }
}
