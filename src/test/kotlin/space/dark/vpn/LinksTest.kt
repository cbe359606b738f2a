/*
 * Checks the link parsing in Links with plain JUnit and no Android runtime: subscription bodies,
 * userinfo headers, single vless and hysteria2 links, refused links, and the sorting of pasted or
 * deep-link input into a subscription or a link list. Each test feeds literal strings to a Links
 * function and compares the fields, labels or exceptions that come back, so the tests share no
 * state and can run in any order.
 */
package space.dark.vpn

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class LinksTest {
    @Test fun subscriptionBodyWrappedInBase64AndUserinfo() {
        val text = "vless://u1@a.example:443?security=tls&type=grpc&serviceName=s#one\nhy2://p@b.example:8443?sni=b.example#two\n"
        // The base64 text is cut into 20-character lines joined by CRLF, so parseSubscriptionBody
        // is expected to drop the line breaks before decoding; the body also mixes the "vless"
        // scheme with the short "hy2" scheme.
        val wrapped = B64.encode(text.toByteArray()).chunked(20).joinToString("\r\n")
        val parsed = Links.parseSubscriptionBody(wrapped)
        assertEquals(listOf("one", "two"), parsed.nodes.map { it.name })
        assertEquals("gRPC", Links.legLabel(parsed.nodes[0]))
        // Each "name=value" pair, split on ";" and trimmed, is expected to become a Long keyed by
        // its name.
        assertEquals(mapOf("upload" to 10L, "download" to 20L, "total" to 1000L, "expire" to 1700000000L),
            Links.parseUserinfo("upload=10; download=20; total=1000; expire=1700000000"))
    }

    @Test fun fieldsOfVlessAndHysteriaLinks() {
        // The IPv6 host comes in brackets and is expected back without them, and spx=%2F is
        // expected percent-decoded to "/".
        val v = Links.parseVless("vless://id@[2001:db8::1]:2053?security=reality&sni=s.example&fp=firefox&pbk=KEY&sid=ab&spx=%2F#x")
        assertEquals(listOf("2001:db8::1", "s.example", "firefox", "KEY", "ab", "/"), listOf(v.address, v.sni, v.fp, v.pbk, v.sid, v.spx))
        // The "+" in the user part must stay a plus and not turn into a space as in form decoding.
        val h = Links.parseHysteria2("hysteria2://pa+ss@h.example:443?obfs=salamander&obfs-password=o&pinSHA256=P#h")
        assertEquals(listOf("pa+ss", "salamander", "o", "P"), listOf(h.id, h.obfs, h.obfsPassword, h.pin))
    }

    @Test fun refusedLinks() {
        // Reality without pbk and an obfs other than salamander throw, while parseLinkList gathers
        // the same kind of failure into errors instead of throwing.
        assertThrows(IllegalArgumentException::class.java) { Links.parseVless("vless://id@h.example:443?security=reality&sni=s") }
        assertThrows(IllegalArgumentException::class.java) { Links.parseHysteria2("hy2://p@h.example:443?obfs=other") }
        assertTrue(Links.parseLinkList("vless://id@h.example:443?security=reality").errors.isNotEmpty())
    }

    @Test fun classifyInput() {
        val tg = "https://t.me/proxy?server=1.2.3.4&port=443&secret=ee00"
        assertTrue(Links.classifyInput(tg) is Links.Input.LinkList)
        // The url parameter is percent-decoded, sub is taken as it stands, link yields a LinkList,
        // and a darkspace link without a known parameter throws, as does plain text.
        assertEquals(Links.Input.Subscription("https://sub.example/s"), Links.classifyInput("darkspace://import?url=https%3A%2F%2Fsub.example%2Fs"))
        assertEquals(Links.Input.Subscription("http://sub.example/a"), Links.classifyInput("darkspace://sub/?sub=http://sub.example/a"))
        assertTrue(Links.classifyInput("darkspace://add?link=${java.net.URLEncoder.encode(tg, "UTF-8")}") is Links.Input.LinkList)
        assertThrows(IllegalArgumentException::class.java) { Links.classifyInput("darkspace://import?x=1") }
        assertThrows(IllegalArgumentException::class.java) { Links.classifyInput("hello") }
    }
}
