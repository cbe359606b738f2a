/*
 * Stand-in for the Xray core library (libv2ray, a gomobile build that no registry serves). It
 * relays no traffic: it reads the config it is given, finds the active leg's server and answers
 * delay probes by timing a TCP connection to that server.
 */
package libv2ray

object Libv2ray {
    fun initCoreEnv(path: String, key: String) {}

    fun newCoreController(handler: CoreCallbackHandler): CoreController = CoreController(handler)

    fun checkVersionX(): String = "stand-in core (no Xray)"
}
