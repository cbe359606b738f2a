/*
 * Tests XrayConfig.build and its rule helpers with plain JUnit. Two fixed legs go through smart
 * and blocked routing, hold and Telegram modes, user domain and IP rules, and the checks for bad
 * input. Leg ordering by Engine.priority is tested too. The helpers read the routing rules in
 * order and return the outbound tag of the first rule that lists a value, the way Xray picks a
 * rule.
 */
package space.dark.vpn

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class XrayConfigTest {
    /**
     * A vless leg on IPv4 and a hysteria2 leg on IPv6 whose network is hysteria.
     */
    private val legs = listOf(Node("vless", "id", "10.1.1.1", 443), Node("hysteria2", "pw", "2001:470::2", 8443, network = "hysteria"))
    private fun rules(c: JSONObject) = c.getJSONObject("routing").getJSONArray("rules").let { r -> (0 until r.length()).map { r.getJSONObject(it) } }
    private fun tagOf(c: JSONObject, key: String, value: String) =
        rules(c).first { r -> r.optJSONArray(key)?.let { a -> (0 until a.length()).any { a.getString(it) == value } } == true }.getString("outboundTag")

    @Test fun smartAndBlockedRouting() {
        // Index 1 picks the hysteria2 leg as the first outbound.
        val smart = XrayConfig.build(legs, 1, XrayConfig.Opts())
        assertEquals("hysteria", smart.getJSONArray("outbounds").getJSONObject(0).getString("protocol"))
        assertEquals("direct", tagOf(smart, "domain", "geosite:category-ru"))
        // The active leg's own address is routed direct.
        assertEquals("direct", tagOf(smart, "ip", "2001:470::2"))
        // In smart mode the last catch-all rule goes to the active leg, while in blocked mode it
        // goes direct and only BLOCKED_DOMAINS use the leg.
        assertEquals("leg1", rules(smart).last().getString("outboundTag"))
        assertEquals("leg1", tagOf(XrayConfig.build(legs, 1, XrayConfig.Opts(tgMode = true)), "domain", "domain:t.me"))
        val blocked = XrayConfig.build(legs, 0, XrayConfig.Opts(routingMode = "blocked", googleVpn = false))
        assertEquals("leg0", tagOf(blocked, "domain", XrayConfig.BLOCKED_DOMAINS))
        // googleVpn false sends geoip:google to block.
        assertEquals("block", tagOf(blocked, "ip", "geoip:google"))
        assertEquals("direct", rules(blocked).last().getString("outboundTag"))
    }

    @Test fun holdTelegramAndUserRules() {
        // Hold blocks Telegram IPs and forceVpn domains; user domains are normalised, a URL to its
        // lowercase host and ".рф" to punycode, and they go direct like the preset and the CIDR.
        val o = XrayConfig.Opts(hold = true, tgMode = true, domains = listOf("https://Bank.example/x", ".рф"), ips = listOf("192.0.2.0/24"),
            presets = setOf("gosuslugi"), forceVpn = listOf("*.chat.example"))
        val c = XrayConfig.build(legs, 0, o)
        assertEquals("block", tagOf(c, "ip", Catalog.TELEGRAM_IPS[0]))
        assertEquals("block", tagOf(c, "domain", "domain:chat.example"))
        assertEquals("direct", tagOf(c, "domain", "domain:bank.example"))
        assertEquals("direct", tagOf(c, "domain", "domain:gosuslugi.ru"))
        assertEquals("direct", tagOf(c, "ip", "192.0.2.0/24"))
        assertEquals("direct", tagOf(c, "domain", "domain:xn--p1ai"))
    }

    @Test fun domainAndIpRules() {
        // The prefix is trimmed and lowercased, an IDN becomes punycode, and a blank entry gives
        // null.
        assertEquals("full:a.example", XrayConfig.domainRule(" FULL:a.example "))
        assertEquals("domain:xn--e1afmkfd.xn--p1ai", XrayConfig.domainRule("пример.рф"))
        assertNull(XrayConfig.domainRule("  "))
        assertEquals("geoip:ru", XrayConfig.ipRule("geoip:ru"))
        assertEquals("2001:db8::/32", XrayConfig.ipRule("2001:db8::/32"))
        assertEquals("10.0.0.0/8", XrayConfig.ipRule("10.0.0.0/8"))
        // Bare names, an octet above 255, three octets and a prefix above 32 are refused, and
        // build applies the same check to ips.
        for (bad in listOf("bank.example", "300.1.1.1", "10.0.0", "10.0.0.0/33"))
            assertThrows(IllegalArgumentException::class.java) { XrayConfig.ipRule(bad) }
        assertThrows(IllegalArgumentException::class.java) { XrayConfig.build(legs, 0, XrayConfig.Opts(ips = listOf("x"))) }
    }

    @Test fun legPriority() {
        val n = Node("vless", "id", "h", 443)
        // Expected order: non-reserve 2053 first, then 20443, then 443, and the reserve leg last;
        // sortedBy is stable, so equal priorities keep their input order.
        val order = listOf(n.copy(port = 20443), n.copy(port = 2053, reserve = true), n, n.copy(port = 2053)).sortedBy { Engine.priority(it) }
        assertEquals(listOf(2053, 20443, 443, 2053), order.map { it.port })
        assertTrue(order.last().reserve)
    }
}
