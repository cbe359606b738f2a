/*
 * Tests Rules: signed manifest parsing, dat file checks and slimming, and installs by
 * Rules.Manager from a local mirror. Helpers build protobuf-encoded dat files by hand and sign
 * manifests with a fresh Ed25519 key whose base64 public key is handed to the code under test. The
 * manager test installs one good version, then serves four bad versions in turn. Each one must be
 * refused while the recorded version and the installed files stay as they were, so the cases
 * depend on the first install having happened.
 */
package space.dark.vpn

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    /**
     * JUnit makes a new instance for each test, so each test signs with its own key and only
     * verifies where pub is passed in.
     */
    private val key = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
    private val pub = Base64.getEncoder().encodeToString(key.public.encoded)

    /**
     * Encodes one length-delimited protobuf field: a tag byte of num shl 3 or wire type 2, the
     * length as a base-128 varint with the high bit meaning "more follows", then the bytes. For
     * example, 300 bytes writes 0xAC (0x2C or 0x80) and then 0x02, because 300 ushr 7 is 2; the
     * single tag byte suits field numbers up to 15.
     */
    private fun f(num: Int, b: ByteArray): ByteArray {
        val out = ByteArrayOutputStream(); out.write(num shl 3 or 2)
        var n = b.size
        while (n >= 0x80) { out.write(n and 0x7f or 0x80); n = n ushr 7 }
        out.write(n); out.write(b); return out.toByteArray()
    }
    /**
     * Each category becomes a field-1 entry holding its code as field 1 and n domains
     * "d0.example", "d1.example" and so on as field 2.
     */
    private fun dat(vararg cats: Pair<String, Int>): ByteArray {
        val out = ByteArrayOutputStream()
        for ((code, n) in cats) {
            val c = ByteArrayOutputStream(); c.write(f(1, code.toByteArray()))
            repeat(n) { c.write(f(2, "d$it.example".toByteArray())) }
            out.write(f(1, c.toByteArray()))
        }
        return out.toByteArray()
    }
    /**
     * The signature covers SIG_PREFIX plus the payload string; signer and gsSha can be overridden
     * to produce a bad signature or a bad checksum.
     */
    private fun manifest(version: Long, gs: ByteArray, gi: ByteArray, signer: KeyPair = key, gsSha: String = Rules.sha256(gs)): String {
        val payload = JSONObject().put("format", 1).put("version", version).put("files", JSONObject()
            .put("geosite", JSONObject().put("name", "gs.dat").put("sha256", gsSha).put("size", gs.size))
            .put("geoip", JSONObject().put("name", "gi.dat").put("sha256", Rules.sha256(gi)).put("size", gi.size))).toString()
        val sig = Signature.getInstance("Ed25519").run { initSign(signer.private); update((Rules.SIG_PREFIX + payload).toByteArray()); sign() }
        return JSONObject().put("payload", payload).put("sig", Base64.getEncoder().encodeToString(sig)).toString()
    }

    /**
     * OTHER is expected to be dropped on install, and RU-BLOCKED holds exactly MIN_DOMAINS
     * entries, the smallest count accepted.
     */
    private val goodGs = dat("OTHER" to 3, "RU-BLOCKED" to Rules.MIN_DOMAINS, "RU-AVAILABLE-ONLY-INSIDE" to 5)
    private val goodGi = dat("RU-BLOCKED" to Rules.MIN_CIDRS)

    @Test fun managerInstallsFromASignedMirrorAndKeepsOldFilesOnErrors() {
        LocalServer().use { mirror ->
            var meta = JSONObject()
            // Any URL outside the mirror fails with IOException, so only the local server can
            // answer.
            val offline = Rules.Http { url, h, max, follow -> if (url.startsWith(mirror.base)) Rules.defaultHttp.get(url, h, max, follow) else throw IOException("нет сети") }
            // The meta getter and setter over a local var stand in for persisted state across
            // check calls.
            val m = Rules.Manager(kotlin.io.path.createTempDirectory().toFile(), { meta }, { meta = it }, { listOf("${mirror.base}/rules/manifest.json") },
                offline, publicKey = pub)
            fun serve(mf: String, gs: ByteArray, gi: ByteArray) { mirror.on("/rules/manifest.json", mf); mirror.on("/rules/gs.dat", gs); mirror.on("/rules/gi.dat", gi) }
            serve(manifest(202501020304, goodGs, goodGi), goodGs, goodGi)
            // A first install makes check(false) return true; the later check(true) on the same
            // version returns false, with nothing new to install.
            assertTrue(m.check(false))
            assertEquals("""{"domains":10000,"inside":5,"cidrs":10000}""", m.state().getJSONObject("counts").toString())
            // Version 202501020304 is read as yyyyMMddHHmm in UTC, giving 2025-01-02T03:04:00Z.
            assertEquals("2025-01-02T03:04:00Z", m.state().getString("updated"))
            val installed = File(m.dir, Rules.GEOSITE).readBytes()
            // Only the two listed RU categories survive in the installed geosite file.
            assertEquals(listOf("RU-BLOCKED", "RU-AVAILABLE-ONLY-INSIDE"), Rules.entries(installed).map { it.code })
            assertFalse(m.check(true))

            val other = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
            val small = dat("RU-BLOCKED" to Rules.MIN_DOMAINS - 1, "RU-AVAILABLE-ONLY-INSIDE" to 1)
            val noCategory = dat("RU-OTHER" to Rules.MIN_CIDRS)
            // All four carry the newer version 202502010000, so each is refused for its content
            // and not for its age: wrong signer, zeroed checksum, one domain below the minimum,
            // and a geoip file without RU-BLOCKED.
            for ((files, error) in listOf(
                Triple(manifest(202502010000, goodGs, goodGi, signer = other), goodGs, goodGi) to "подпись не прошла проверку",
                Triple(manifest(202502010000, goodGs, goodGi, gsSha = "0".repeat(64)), goodGs, goodGi) to "контрольная сумма не совпала",
                Triple(manifest(202502010000, small, goodGi), small, goodGi) to "подозрительно мал (9999)",
                Triple(manifest(202502010000, goodGs, noCategory), goodGs, noCategory) to "в списке нет категорий: RU-BLOCKED",
            )) {
                serve(files.first, files.second, files.third)
                // A failing check(true) throws rather than returning false.
                val e = assertThrows(RuntimeException::class.java) { m.check(true) }
                assertTrue(e.message!!.startsWith("Списки не обновились"))
                assertTrue(m.state().getString("error"), m.state().getString("error").contains(error))
                // After each failure both the recorded version and the geosite bytes must match
                // the first install.
                assertEquals(202501020304, m.state().getLong("version"))
                assertTrue(File(m.dir, Rules.GEOSITE).readBytes().contentEquals(installed))
            }
        }
    }

    @Test fun manifestAndDatRules() {
        assertEquals(202501020304, Rules.parseManifest(manifest(202501020304, goodGs, goodGi), pub).version)
        // Without pub the built-in key is used, and this manifest was not signed by it, so it is
        // refused.
        assertThrows(IllegalArgumentException::class.java) { Rules.parseManifest(manifest(1, goodGs, goodGi)) }
        // Format 2 with a valid signature is still refused, with the format message.
        val p = JSONObject().put("format", 2).put("version", 5).toString()
        val sig = Signature.getInstance("Ed25519").run { initSign(key.private); update((Rules.SIG_PREFIX + p).toByteArray()); sign() }
        val e = assertThrows(IllegalArgumentException::class.java) {
            Rules.parseManifest(JSONObject().put("payload", p).put("sig", Base64.getEncoder().encodeToString(sig)).toString(), pub)
        }
        assertEquals("manifest.json: неизвестный формат", e.message)
        // Only code A is kept, and of the two A categories just the first, with one domain,
        // survives; the second A with 7 is dropped.
        val slim = Rules.slim(dat("A" to 1, "B" to 2, "A" to 7), listOf("A"))
        assertEquals(mapOf("A" to 1), slim.counts)
        assertEquals(1, Rules.entries(slim.bytes).size)
        // Cutting one byte off a valid file must make parsing throw.
        assertThrows(IllegalArgumentException::class.java) { Rules.entries(goodGi.copyOf(goodGi.size - 1)) }
    }
}
