package space.dark.vpn

import android.content.ComponentName
import android.content.Context
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

/** Quick-settings tile: shows whether the tunnel is up. */
class StatusTile : TileService() {
    override fun onStartListening() {
        val t = qsTile ?: return
        t.state = if (Engine.status == "connected") Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        t.updateTile()
    }

    companion object {
        /** Asks the system to let the tile listen, so it shows the current state. */
        fun refresh(ctx: Context) {
            try { requestListeningState(ctx, ComponentName(ctx, StatusTile::class.java)) } catch (_: Exception) {}
        }
    }
}
