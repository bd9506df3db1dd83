/*
 * Runs as a background coroutine job that, when notifications are enabled in preferences, fetches
 * a notification envelope from a fixed endpoint, tagged with a development or production mode
 * taken from the app's debuggable flag. doWork owns the HTTP client and closes it on every path,
 * and any exception becomes a retry. processCampaigns filters campaigns by per-campaign last-sent
 * timestamps kept in preferences, posts at most two, records their send time and, if more were
 * eligible, asks for a backlog poll in thirty minutes.
 */
package com.qualenia

import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import io.ktor.client.HttpClient
import io.ktor.client.engine.android.Android
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.json.Json

class AppNotificationWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    companion object {
        private const val APP_NOTIFICATION_ENDPOINT = "https://app-host.example/wp-json/livestream/v1/app-notification"
        /**
         * Caps how many campaigns are posted per run; the eligible remainder waits for the backlog
         * poll.
         */
        private const val MAX_NOTIFICATIONS_PER_BATCH = 2
        private const val BACKLOG_DELAY_MINUTES = 30L

        private val json = Json {
            // Lets the response carry fields the envelope classes do not declare without failing
            // decoding.
            ignoreUnknownKeys = true
        }
    }

    override suspend fun doWork(): Result {
        val context = applicationContext

        // Disabled notifications count as success, so WorkManager does not retry the job.
        if (!AppNotificationPrefs.isEnabled(context)) {
            return Result.success()
        }

        val client = HttpClient(Android)

        return try {
            val mode = if (isDebugBuild(context)) "development" else "production"
            val response = client.get(APP_NOTIFICATION_ENDPOINT) {
                parameter("mode", mode)
            }
            // A body that fails to decode throws into the catch below and causes a retry.
            val envelope = json.decodeFromString<AppNotificationEnvelope>(response.bodyAsText())

            if (envelope.active && envelope.notifications.isNotEmpty()) {
                processCampaigns(context, envelope.notifications)
            }

            Result.success()
        } catch (error: Exception) {
            Log.e("AppNotificationWorker", "Failed to fetch app notification", error)
            Result.retry()
        } finally {
            // Runs on both the success and retry paths, so the client never outlives this call.
            client.close()
        }
    }

    private fun processCampaigns(
        context: Context,
        campaigns: List<AppNotificationPayload>
    ) {
        // Without permission to post, timestamps stay untouched, so the same campaigns remain
        // eligible next run.
        if (!AppNotificationManager.canPostNotifications(context)) {
            return
        }

        val now = System.currentTimeMillis()
        val timestamps = AppNotificationPrefs.getCampaignNotificationTimestamps(context).toMutableMap()

        val eligible = campaigns.filter { campaign ->
            val lastSent = timestamps[campaign.campaignId] ?: 0L
            // Repeat interval is at least one hour: repeatEveryHours 0 gives 3,600,000 ms, 6 gives
            // 21,600,000 ms.
            val repeatMs = campaign.repeatEveryHours.coerceAtLeast(1) * (60 * 60 * 1000L)
            // A campaign with no stored timestamp is eligible at once; one sent 5 h ago with a 6 h
            // repeat is skipped.
            lastSent == 0L || (now - lastSent) >= repeatMs
        }

        if (eligible.isEmpty()) {
            return
        }

        // Keeps the server's order, so earlier campaigns in the list take the two slots.
        val batch = eligible.take(MAX_NOTIFICATIONS_PER_BATCH)
        batch.forEach { campaign ->
            AppNotificationManager.showNotification(
                context = context,
                title = campaign.title,
                body = campaign.body,
                targetUrl = campaign.targetUrl,
                requestCode = campaign.campaignId.hashCode()
            )
            // Every campaign posted in this run gets the same timestamp.
            timestamps[campaign.campaignId] = now
        }

        // Written once after the loop; entries for campaigns absent from this response stay in the
        // map.
        AppNotificationPrefs.setCampaignNotificationTimestamps(context, timestamps)

        // With five eligible, two are posted now and three wait for the backlog poll.
        if (eligible.size > MAX_NOTIFICATIONS_PER_BATCH) {
            AppNotificationManager.scheduleBacklogPolling(context, BACKLOG_DELAY_MINUTES)
        }
    }
}

private fun isDebugBuild(context: Context): Boolean {
    return (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
}
