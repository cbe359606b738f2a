/*
 * Checks MainActivity start-up: the URL the WebView loads, how its client serves the bundled page
 * and answers other hosts, and the bridge's version and state answers. It also checks that the
 * splash cover goes away after splashReady, and that liteAnimation lowers the perf tier when a new
 * activity starts.
 */
package space.dark.vpn

import android.webkit.WebResourceRequest
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnServiceBuilder::class, RecordingWebView::class])
class StartTest {
    /**
     * A minimal main-frame GET with no headers, which is enough for shouldInterceptRequest to
     * choose its response by URL.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test fun startsOnItsPageAndAnswersTheBridge() {
        val a = Host.start().get()
        val web = Host.web(a)
        // The page is loaded from the appassets host with mode, platform, splash and perf in the
        // query, and perf is high by default.
        assertEquals("https://appassets.androidplatform.net/ui/index.html?mode=app&platform=android&splash=1&perf=high",
            shadowOf(web).lastLoadedUrl)
        val client = shadowOf(web).webViewClient
        val page = client.shouldInterceptRequest(web, request("https://appassets.androidplatform.net/ui/index.html"))!!
        assertEquals("text/html", page.mimeType)
        // The bundled page is expected to contain the string DSAndroid.
        assertTrue(page.data.readBytes().decodeToString().contains("DSAndroid"))
        // Other hosts get a 404 response rather than null, so the WebView uses that answer instead
        // of loading the URL itself.
        assertEquals(404, client.shouldInterceptRequest(web, request("https://example.com/x.js"))!!.statusCode)

        assertEquals(true to "\"1.1.8\"", Host.call(a, "version"))
        assertTrue(Host.call(a, "state").second.contains("\"status\":\"idle\""))
        // The splash cover is the second child of the WebView's parent, laid over the page.
        val cover = (web.parent as android.view.ViewGroup).getChildAt(1)
        Host.call(a, "splashReady")
        // The cover is removed asynchronously, so the test polls until it has no parent.
        Host.until { cover.parent == null }
        assertEquals(null, cover.parent)

        // liteAnimation gives the low tier on the next start
        Host.call(a, "setSettings", """[{"liteAnimation":true}]""")
        // A fresh activity reads the stored setting on start, so only it shows perf=low.
        val b = org.robolectric.Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(shadowOf(Host.web(b)).lastLoadedUrl.endsWith("perf=low"))
    }
}
