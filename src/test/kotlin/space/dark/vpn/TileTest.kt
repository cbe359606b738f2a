/*
 * Checks that StatusTile mirrors Engine: inactive before a connect and active after it. The test
 * calls onStartListening again after connecting, because the asserted state is the one read at
 * that call.
 */
package space.dark.vpn

import android.service.quicksettings.Tile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnServiceBuilder::class, RecordingWebView::class])
class TileTest {
    @Test fun tileShowsTheTunnel() {
        val srv = Host.server()
        val a = Host.start().get()
        Host.call(a, "import", """["vless://u@127.0.0.1:${srv.localPort}?security=none#t"]""")
        val tile = Robolectric.buildService(StatusTile::class.java).create().get()
        tile.onStartListening()
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
        Host.call(a, "toggle")
        assertTrue(Host.until { Engine.status == "connected" })
        tile.onStartListening()
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
    }
}
