package space.dark.vpn

import android.content.Intent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnServiceBuilder::class, RecordingWebView::class])
class TelegramTest {
    @Test fun proxyLinkStateAndOpening() {
        val a = Host.start().get()
        assertEquals(false to "\"Прокси Telegram не задан\"", Host.call(a, "openTelegram"))
        // The answer is JSON, and org.json escapes "/" as "\/", hence the escaped slashes.
        assertEquals(false to "\"Неверная ссылка tg:\\/\\/proxy\"", Host.call(a, "setTgProxyLink", """["tg://proxy?server=x"]"""))
        // The https t.me form is accepted, and state marks it as custom with an upstream present.
        Host.call(a, "setTgProxyLink", """["https://t.me/proxy?server=tg.example&port=443&secret=ee11"]""")
        val st = JSONObject(Host.call(a, "state").second)
        assertEquals(listOf(true, true), listOf(st.getBoolean("hasTgUpstream"), st.getBoolean("tgLinkCustom")))
        Host.call(a, "openTelegram")
        val open = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "tg://proxy?server=tg.example&port=443&secret=ee11", open.action to open.dataString)
        // Settings under the empty key are expected to produce a state object under the same key
        // that has an active field.
        Host.call(a, "setSettings", """[{"":{"enabled":true}}]""")
        assertEquals(true, JSONObject(Host.call(a, "state").second).getJSONObject("").has("active"))
    }
}
