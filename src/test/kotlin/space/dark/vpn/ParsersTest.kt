/*
 * Plain JUnit tests of pure helpers: Updater feed parsing and the APK mirror fallback, AppApi
 * multipart bodies, token stripping and API path checks. Every case passes literals in and
 * compares the result, so no state is shared between the tests.
 */
package space.dark.vpn

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ParsersTest {
    @Test fun feedAndApkAddresses() {
        // The relative apk path is resolved against the feed URL's directory, sha256 is lowercased
        // and missing notes become an empty string, while "{}" with no fields is refused.
        val f = Updater.parseFeed("""{"versionCode":14,"version":"1.2.0","apk":"files/a.apk","sha256":"AB"}""", "http://h1.example:8099/feed/update.json")
        assertEquals(Updater.Feed(14, "1.2.0", "http://h1.example:8099/feed/files/a.apk", "ab", ""), f)
        assertThrows(IllegalArgumentException::class.java) { Updater.parseFeed("{}", "http://h1.example/") }
        val hosts = Hosts.State(list = listOf("h1.example", "h2.example"), revoked = Hosts.DEFAULT_HOSTS)
        // An http APK on a known host is expected to be tried on the feed's host h2 first and then
        // on its own host; an https URL on another host stays the only entry.
        assertEquals(listOf("http://h2.example/a.apk", "http://h1.example/a.apk"), Updater.apkUrls("http://h1.example/a.apk", "http://h2.example/u.json", hosts))
        assertEquals(listOf("https://cdn.example/a.apk"), Updater.apkUrls("https://cdn.example/a.apk", "http://h2.example/u.json", hosts))
    }

    @Test fun apiBodiesTokensAndPaths() {
        val parts = JSONArray().put(JSONObject().put("name", "a\"b").put("value", "1"))
            .put(JSONObject().put("name", "file").put("filename", "r.png").put("b64", B64.encode("PNG".toByteArray())))
        // The quote in the field name is expected as an underscore, and the b64 value is decoded
        // and written into the body as raw bytes.
        assertEquals("--B\r\nContent-Disposition: form-data; name=\"a_b\"\r\n\r\n1\r\n" +
            "--B\r\nContent-Disposition: form-data; name=\"file\"; filename=\"r.png\"\r\nContent-Type: application/octet-stream\r\n\r\nPNG\r\n--B--\r\n",
            AppApi.multipart(parts, "B").decodeToString())
        // On status 200 the token is replaced by "stored" in the body and handed back on its own;
        // on 404 the body is left whole and no token is returned.
        assertEquals("""{"token":"stored","ok":1}""" to "T", AppApi.stripToken("/api/app/link/poll?x", 200, """{"token":"T","ok":1}"""))
        assertEquals("""{"token":"T"}""" to null, AppApi.stripToken("/api/app/link/poll", 404, """{"token":"T"}"""))
        AppApi.checkPath("/api/me")
        // Paths must begin with the "/api/" segment, and dot segments, an embedded scheme or a
        // line break are each refused.
        for (bad in listOf("/apix", "/api/../x", "/api/http://x", "/api/a\nb"))
            assertThrows(IllegalArgumentException::class.java) { AppApi.checkPath(bad) }
    }
}
