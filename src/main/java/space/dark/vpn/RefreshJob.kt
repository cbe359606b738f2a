/*
 * Runs a periodic JobScheduler job that refreshes the subscription through Engine on a background
 * thread. schedule registers the job with an interval of at least one hour and skips registering
 * again when the same interval is already pending.
 */
package space.dark.vpn

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import kotlin.math.max

/**
 * Фоновое автообновление подписки по интервалу: лёгкий сетевой JobService,
 * который обновляет конфиг через Engine.
 */
class RefreshJob : JobService() {
    override fun onStartJob(params: JobParameters): Boolean {
        Engine.init(this)
        Thread {
            try {
                Engine.maybeRefreshSubscription(false)
            } catch (_: Exception) {}
            // Passing false asks for no retry, and the periodic schedule still runs the job next
            // period.
            jobFinished(params, false)
        }.start()
        // Returning true keeps the job open until the thread calls jobFinished.
        return true
    }
    override fun onStopJob(params: JobParameters): Boolean = true

    companion object {
        private const val ID = 4201
        fun schedule(ctx: Context, hours: Double) {
            val js = ctx.getSystemService(JobScheduler::class.java) ?: return
            // Values below one hour are raised to one hour, so 0.5 becomes 3_600_000 ms and 6
            // becomes 21_600_000 ms.
            val ms = (max(1.0, hours) * 3_600_000L).toLong()
            val existing = js.getPendingJob(ID)
            if (existing != null && existing.intervalMillis == ms) return   // уже стоит нужный интервал
            val info = JobInfo.Builder(ID, ComponentName(ctx, RefreshJob::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(false)
                .setPeriodic(ms)
                .build()
            // Scheduling with the same ID replaces any pending job that has a different interval.
            js.schedule(info)
        }
    }
}
