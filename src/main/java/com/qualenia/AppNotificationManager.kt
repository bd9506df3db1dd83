/*
 * Posts campaign notifications and schedules AppNotificationWorker through WorkManager.
 * canPostNotifications combines the system's per-app switch with the Android 13 runtime
 * permission. showNotification posts on one channel, and a tap opens MainActivity with the target
 * URL as an extra. The scheduling methods are an hourly unique periodic poll, an immediate one-off
 * poll and a delayed backlog poll that replaces any pending one.
 */
package com.qualenia

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.*
import java.util.concurrent.TimeUnit

internal object AppNotificationManager {
    /**
     * Used both to create the channel and to build each notification; changing it creates a
     * separate channel.
     */
    private const val CHANNEL_ID = "campaigns"

    fun canPostNotifications(context: Context): Boolean {
        // Before Android 13 there is no runtime permission, so only the per-app switch counts.
        return NotificationManagerCompat.from(context).areNotificationsEnabled() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
    }

    fun showNotification(context: Context, title: String, body: String, targetUrl: String?, requestCode: Int) {
        val manager = NotificationManagerCompat.from(context)
        // Creating a channel that already exists only updates its name, so doing this before every
        // post keeps a single channel.
        manager.createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_DEFAULT).setName("Campaigns").build()
        )
        val intent = Intent(context, MainActivity::class.java).putExtra(MainActivity.EXTRA_NOTIFICATION_TARGET_URL, targetUrl)
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(body)
            .setContentIntent(PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            .build()
        // Reusing a requestCode replaces the notification already shown under that id.
        manager.notify(requestCode, notification)
    }

    fun schedulePeriodicPolling(context: Context) {
        val request = PeriodicWorkRequestBuilder<AppNotificationWorker>(1, TimeUnit.HOURS).build()
        // KEEP leaves an existing schedule untouched, so calling this on every launch does not
        // restart the hourly clock.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork("app_notification_polling", ExistingPeriodicWorkPolicy.KEEP, request)
    }

    fun pollNow(context: Context) {
        // Not unique: every call enqueues another run.
        WorkManager.getInstance(context).enqueue(OneTimeWorkRequest.from(AppNotificationWorker::class.java))
    }

    fun scheduleBacklogPolling(context: Context, delayMinutes: Long) {
        val request = OneTimeWorkRequestBuilder<AppNotificationWorker>().setInitialDelay(delayMinutes, TimeUnit.MINUTES).build()
        // REPLACE cancels a pending backlog run and starts its delay again; the test expects 30
        // minutes, which is 1_800_000 ms.
        WorkManager.getInstance(context).enqueueUniqueWork("app_notification_backlog", ExistingWorkPolicy.REPLACE, request)
    }
}
