/*
 * Unit-tests Hosts' handling of the signed host list, using a fresh P-256 key pair for each test
 * instance. file() builds a hosts document signed over Hosts.signedMessage and, when ext is given,
 * adds a second signature over Hosts.extMessage. The tests check that refreshState accepts only a
 * newer, correctly signed file. They also cover URL variants, node expansion onto the listed
 * hosts, markGood ordering and reserve links.
 */
package space.dark.vpn

import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class HostsTest {
    private val key = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    private val pub = Base64.getEncoder().encodeToString(key.public.encoded)
    /**
     * SHA256withECDSA over the exact bytes the Hosts helpers build, base64 encoded.
     */
    private fun sign(b: ByteArray) = Base64.getEncoder().encodeToString(Signature.getInstance("SHA256withECDSA").run { initSign(key.private); update(b); sign() })
    private fun file(version: Long, hosts: List<String>, revoked: List<String>, ext: String? = null) = JSONObject()
        .put("version", version).put("hosts", JSONArray(hosts)).put("revoked", JSONArray(revoked))
        .put("sig", sign(Hosts.signedMessage(version, hosts, revoked)))
        .apply { if (ext != null) put("ext", ext).put("sig2", sign(Hosts.extMessage(version, ext))) }.toString()

    @Test fun refreshTakesOnlyANewerSignedFile() {
        val s = Hosts.State(list = listOf("h1.example"), version = 3)
        val ext = """{"mirrors":["https://m.example/hosts.json","ftp://x"],"nodes":["vless://{uuid}@h2.example:2096?security=none#R","bad"]}"""
        val newer = file(4, listOf("h2.example", "h3.example"), listOf("h3.example"), ext)
        // Version 4 beats 3, so the list minus the revoked host is taken, the ftp mirror and the
        // "bad" node are dropped, and checkedAt becomes 77.
        val next = Hosts.refreshState(s, { newer }, pub, now = 77)
        assertEquals(Hosts.State(listOf("h2.example"), listOf("h3.example"), 4, "", listOf("https://m.example/hosts.json"),
            listOf("vless://{uuid}@h2.example:2096?security=none#R"), 77), next)
        // Raising the version after signing breaks the signature.
        val forged = JSONObject(newer).put("version", 9).toString()
        for (body in listOf(file(2, listOf("h9.example"), emptyList()), forged))
            // An older file and a forged one both leave the state unchanged except for checkedAt.
            assertEquals(s.copy(checkedAt = 5), Hosts.refreshState(s, { body }, pub, now = 5))
        // {uuid} in reserve links is replaced by the given id.
        assertEquals(listOf("vless://U@h2.example:2096?security=none#R"), next.reserveLinks("U"))
    }

    @Test fun variantsNodesAndTheLastGoodHost() {
        val s = Hosts.State(list = listOf("h1.example", "h2.example"), revoked = listOf("h0.example") + Hosts.DEFAULT_HOSTS)
        // A URL on a revoked host is rewritten onto each listed host, keeping port, path and
        // query; a URL on any other host passes through alone.
        assertEquals(listOf("http://h1.example:8099/s?x=1", "http://h2.example:8099/s?x=1"), s.urlVariants("http://h0.example:8099/s?x=1"))
        assertEquals(listOf("https://other.example/s"), s.urlVariants("https://other.example/s"))
        val own = Node("vless", "U", "h1.example", 443); val foreign = Node("vless", "U", "f.example", 443)
        // A node on a listed host is expanded over every listed host and placed first; a foreign
        // node follows unchanged.
        assertEquals(listOf("h1.example", "h2.example", "f.example"), s.expandNodes(listOf(foreign, own)).map { it.address })
        val good = Hosts.markGood(s, "h2.example")
        // markGood moves the good host to the front.
        assertEquals(listOf("h2.example", "h1.example"), good.hosts())
        // A revoked host is not promoted, so the state stays equal.
        assertEquals(s, Hosts.markGood(s, "h0.example"))
        val reserve = Engine.reserveNodes(good.copy(nodes = listOf("vless://{uuid}@h2.example:2096?security=none#R")), listOf(own))
        // The reserve node takes the uuid "U" from the own node, keeps its link's port and name,
        // and is marked reserve.
        assertEquals(listOf(Node("vless", "U", "h2.example", 2096, name = "R", reserve = true)), reserve)
    }
}
