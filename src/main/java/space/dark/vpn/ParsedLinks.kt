/*
 * Bundles parsed nodes, TgProxy entries and error messages into one parsing result.
 */
package space.dark.vpn

data class ParsedLinks(val nodes: List<Node>, val tgProxies: List<TgProxy>, val errors: List<String>)
