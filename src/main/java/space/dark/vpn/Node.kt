/*
 * Holds one server's connection settings as an immutable value; only protocol, id, address and
 * port must be given, and the rest have defaults.
 */
package space.dark.vpn

data class Node(
    val protocol: String,
    val id: String,
    val address: String,
    val port: Int,
    val name: String = "",
    val network: String = "tcp",
    val security: String = "none",
    val flow: String = "",
    val sni: String = "",
    val fp: String = "chrome",
    val pbk: String = "",
    val sid: String = "",
    val spx: String = "",
    val path: String = "",
    val host: String = "",
    val mode: String = "",
    val serviceName: String = "",
    val alpn: String = "",
    val extra: String? = null,
    val obfs: String = "",
    val obfsPassword: String = "",
    val pin: String = "",
    val insecure: Boolean = false,
    val reserve: Boolean = false,
) {
    /**
     * Joins five fields with "|", so nodes that differ only in id, name or other settings share a
     * key.
     */
    val key: String get() = listOf(protocol, address, port, network, sni).joinToString("|")
}
