/*
 * Exercises subscriptions end to end against a LocalServer: a refresh with none set, import of a
 * base64 body with userinfo and interval headers, scheduling of the refresh job, a manual refresh,
 * and the background job fetching a stale subscription. The hit count for "/sub" is shared across
 * all steps, so each assertion expects the fetches before it, ending with an empty body being
 * refused.
 */
package space.dark.vpn

import android.app.job.JobParameters
import android.app.job.JobScheduler
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnServiceBuilder::class, RecordingWebView::class])
class SubscriptionTest {
    @Test fun importRefreshAndTheBackgroundJob() = LocalServer().use { srv ->
        val body = B64.encode("vless://u@s1.example:443?security=tls&sni=s1.example#DarkSpace-FI\nhy2://p@s2.example:8443#DarkSpace-SE".toByteArray())
        // The interval header is in hours: 6 becomes a job interval of 6 × 3_600_000 ms, as
        // asserted below.
        srv.on("/sub", body, headers = mapOf("subscription-userinfo" to "upload=1; download=2; total=30; expire=99", "profile-update-interval" to "6"))
        srv.on("/empty", "# nothing here")
        val a = Host.start().get()
        // With no subscription stored, refreshSub fails.
        assertEquals(false to "\"Подписка не добавлена\"", Host.call(a, "refreshSub"))
        assertEquals(true to """{"servers":2}""", Host.call(a, "import", """["${srv.base}/sub"]"""))
        val st = JSONObject(Host.call(a, "state").second)
        assertEquals(2, st.getJSONArray("servers").length())
        assertEquals("""{"upload":1,"download":2,"total":30,"expire":99}""", st.getJSONObject("userinfo").toString())
        assertTrue(st.getBoolean("hasSubscription"))
        val js = RuntimeEnvironment.getApplication().getSystemService(JobScheduler::class.java)
        assertEquals(6 * 3_600_000L, js.allPendingJobs.single().intervalMillis)
        // The manual refresh is the second fetch of "/sub".
        Host.call(a, "refreshSub")
        assertEquals(2, srv.hits.count { it.path == "/sub" })

        // a fresh subscription waits for its interval; a stale one is fetched by the job the system starts
        Host.call(a, "setSettings", """[{"subscription":{"autoRefresh":true}}]""")
        // Turning autoRefresh on with a fresh fetchedAt must not fetch, so the count stays at 2.
        assertEquals(2, srv.hits.count { it.path == "/sub" })
        // Backdating fetchedAt by exactly one interval makes the subscription stale for the job.
        Engine.store.secrets = JSONObject().put("fetchedAt", System.currentTimeMillis() - 6 * 3_600_000L)
        val job = Robolectric.buildService(RefreshJob::class.java).create().get()
        // The JobParameters carry job id 4201; the job fetches asynchronously, hence the wait for
        // a third hit.
        job.onStartJob(JobParameters(null, null, 4201, null, null, null, 0, false, false, false, null, null, null))
        assertTrue(Host.until { srv.hits.count { it.path == "/sub" } == 3 })

        // A body that holds only a comment line yields no supported servers and fails the import.
        assertEquals(false to "\"В подписке нет поддерживаемых серверов\"", Host.call(a, "import", """["${srv.base}/empty"]"""))
    }
}
