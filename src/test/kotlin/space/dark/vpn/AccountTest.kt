/*
 * Exercises the account bridge of MainActivity against a local HTTP server. It covers accHttp
 * requests before and after login, the link poll that captures a token, multipart file upload,
 * refused paths and methods, an unreachable API and the WebView file chooser for receipts. Host
 * starts the activity and routes named bridge calls, each answering an (ok, json) pair. The steps
 * depend on their order: the poll must log in before the bearer check, and accForget must run
 * before the logged-out check.
 */
package space.dark.vpn

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnServiceBuilder::class, RecordingWebView::class])
class AccountTest {
    @Test fun requestsLoginAndLogout() = LocalServer().use { srv ->
        srv.on("/api/me", """{"me":1}""")
        srv.on("/api/app/link/poll", """{"token":"SECRET"}""")
        srv.on("/api/pay", "{}", code = 201)
        val a = Host.start().get()
        // Points the account API at the local server, naming it localhost instead of 127.0.0.1.
        Host.call(a, "setSettings", """[{"account":{"api":"${srv.base.replace("127.0.0.1", "localhost")}"}}]""")
        // Arguments become one JSON array: method, path, an optional body and an optional file
        // list.
        fun acc(vararg args: Any?) = Host.call(a, "accHttp", JSONArray(args.toList()).toString())
        fun info() = JSONObject(Host.call(a, "accInfo").second)

        // Before any login the request carries no authorization header.
        assertEquals(true to """{"status":200,"body":"{\"me\":1}"}""", acc("GET", "/api/me"))
        assertNull(srv.hits.last().headers["authorization"])
        // The page is expected to see the token replaced by "stored", while the request body
        // reaches the server unchanged.
        assertEquals(true to """{"status":200,"body":"{\"token\":\"stored\"}"}""", acc("POST", "/api/app/link/poll", """{"code":"42"}"""))
        assertEquals("""{"code":"42"}""", srv.hits.last().body.decodeToString())
        assertTrue(info().getBoolean("loggedIn"))
        acc("GET", "/api/me")
        // The token captured from the poll now goes out as a bearer header.
        assertEquals("Bearer SECRET", srv.hits.last().headers["authorization"])
        // A file entry names the form field, the filename, the MIME type and the content in
        // base64.
        val file = JSONObject().put("name", "receipt").put("filename", "r.png").put("type", "image/png").put("b64", B64.encode("PNG!".toByteArray()))
        // The fourth argument carries the files. The test expects them sent as
        // multipart/form-data, with the decoded bytes inside the part.
        assertEquals("201", JSONObject(acc("POST", "/api/pay", null, JSONArray().put(file)).second).get("status").toString())
        assertTrue(srv.hits.last().headers["content-type"]!!.startsWith("multipart/form-data; boundary="))
        assertTrue(srv.hits.last().body.decodeToString().contains("filename=\"r.png\"\r\nContent-Type: image/png\r\n\r\nPNG!\r\n"))
        // accForget drops the stored login, so loggedIn turns false.
        Host.call(a, "accForget")
        assertEquals(false, info().getBoolean("loggedIn"))
        // A path such as /x and the PUT method are refused with ok=false and a message string.
        assertEquals(false to "\"bad path\"", acc("GET", "/x"))
        assertEquals(false to "\"bad method\"", acc("PUT", "/api/me"))
        Host.call(a, "setSettings", """[{"account":{"api":"http://localhost:1"}}]""")
        // An unreachable API still answers ok=true, with status 0 and an empty body.
        assertEquals(true to """{"status":0,"body":""}""", acc("GET", "/api/me"))

        // the receipt picker hands the file back, and a cancelled pick answers null
        val web = Host.web(a)
        // Minimal chooser parameters: one image file, with no capture and no title.
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent()
        }
        val picked = ArrayList<Array<Uri>?>()
        val cb = ValueCallback<Array<Uri>> { picked += it }
        // Each pass opens the chooser and answers the started activity-for-result request, first
        // with RESULT_OK and a URI, then with RESULT_CANCELED.
        for (result in listOf(Activity.RESULT_OK, Activity.RESULT_CANCELED)) {
            assertTrue(shadowOf(web).webChromeClient.onShowFileChooser(web, cb, params))
            val req = shadowOf(a).nextStartedActivityForResult
            // onActivityResult is protected on Activity, so it is reached by reflection.
            MainActivity::class.java.getDeclaredMethod("onActivityResult", Int::class.java, Int::class.java, Intent::class.java)
                .invoke(a, req.requestCode, result, Intent().setData(Uri.parse("content://files/r.png")))
        }
        // picked[0] comes from the OK pass and picked[1] from the cancelled one.
        assertEquals(listOf("content://files/r.png"), picked[0]!!.map { it.toString() })
        assertNull(picked[1])
    }
}
