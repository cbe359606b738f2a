/*
 * Handles package installer status broadcasts: a pending user action opens the confirmation
 * screen, success is ignored, and any other status emits an "update" error.
 */
package space.dark.vpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import org.json.JSONObject

class InstallReceiver : BroadcastReceiver() {

    override fun onReceive(ctx: Context, intent: Intent) {
        // A missing status extra defaults to -999, which matches no branch and is therefore
        // reported as an error.
        when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                @Suppress("DEPRECATION")
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                // NEW_TASK is needed because the receiver's context is not an activity.
                if (confirm != null) ctx.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            PackageInstaller.STATUS_SUCCESS -> Unit
            else -> Engine.emit("update", JSONObject()
                .put("state", "error")
                .put("error", intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: "установка отменена")
                .toString())
        }
    }
}
