/*
 * Checks through the activity bridge that a rules update with no reachable mirror fails with a
 * message built on the Dark Space server error and leaves that error in state.rules.error. It then
 * checks that the active routing mode moves from "smart" to "blocked" once both rule files exist
 * in Engine.rules.dir.
 */
package space.dark.vpn

import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnServiceBuilder::class, RecordingWebView::class])
class RulesAppTest {
    @Test fun updateFailsWithoutAMirrorAndBlockedModeNeedsRules() {
        val a = Host.start().get()
        val (ok, message) = Host.call(a, "rulesUpdate")
        assertEquals(false, ok)
        assertTrue(message, message.startsWith("\"Списки не обновились: сервер Dark Space:"))
        val rules = { JSONObject(Host.call(a, "state").second).getJSONObject("rules") }
        assertTrue(rules().getString("error").startsWith("сервер Dark Space:"))
        assertEquals("smart", rules().getString("active"))
        // The next assertion expects blocked mode as soon as both files are present, even with
        // this two-byte content.
        for (name in listOf(Rules.GEOSITE, Rules.GEOIP)) File(Engine.rules.dir, name).writeBytes(byteArrayOf(10, 0))
        assertEquals("blocked", rules().getString("active"))
    }
}
