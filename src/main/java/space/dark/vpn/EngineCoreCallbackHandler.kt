/*
 * Implements the core's callback interface: startup and shutdown do nothing, each status message
 * is logged, and every callback returns zero.
 */
package space.dark.vpn

import android.util.Log
import libv2ray.CoreCallbackHandler

internal class EngineCoreCallbackHandler : CoreCallbackHandler {

    override fun startup(): Long {
        return 0L
    }

    override fun shutdown(): Long {
        return 0L
    }

    override fun onEmitStatus(status: Long, message: String?): Long {
        Log.i(Engine.TAG, "core: $message")
        return 0L
    }
}
