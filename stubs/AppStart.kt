// Host stand-in: starts the app in Robolectric as Android would (launcher intent, WorkManager from the manifest,
// POST_NOTIFICATIONS allowed), with the endpoint stand-in serving campaigns.json, and prints the page the WebView
// loaded and each notification posted. Run: mvn -q test -Dtest=AppStart [-Durl=<notification target URL>]
package com.qualenia

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

fun findWebView(view: View): WebView? = view as? WebView
    ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findWebView(group.getChildAt(it)) } }

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val stub = AppNotificationEndpointStub(File("stubs/campaigns.json").readText())
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.qualenia.androidx-startup")
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        System.getProperty("url")?.let { intent.putExtra(MainActivity.EXTRA_NOTIFICATION_TARGET_URL, it) }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (notifications.allNotifications.isNotEmpty()) break
            Thread.sleep(50)
        }
        println("WebView loaded: " + shadowOf(findWebView(activity.window.decorView)).lastLoadedUrl)
        notifications.allNotifications.forEach {
            println("Notification: " + it.extras.getString(Notification.EXTRA_TITLE) + " - " + it.extras.getString(Notification.EXTRA_TEXT))
        }
        stub.stop()
    }
}
