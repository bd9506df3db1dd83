/*
 * Robolectric tests that drive MainActivity and the composed screen, plus one start run that only
 * prints results. AppNotificationEndpointStub serves the given campaign JSON on loopback, and the
 * worker's requests to app-host.example reach it. Shadows expose the last loaded URL, evaluated
 * script, posted notifications, started activities and enqueued work. The test WorkManager runs
 * enqueued work at once, so polling results can be checked right after a click.
 */
package com.qualenia

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.*
import android.content.Intent
import android.content.pm.ActivityInfo.*
import android.os.*
import android.view.*
import android.webkit.*
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.*
import androidx.work.testing.*
import kotlinx.coroutines.runBlocking
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Depth-first search of the view tree that returns the first WebView found, or null if there is
 * none.
 */
fun findWebView(view: View): WebView? = view as? WebView ?: (view as? ViewGroup)?.let { group ->
    (0 until group.childCount).firstNotNullOfOrNull { findWebView(group.getChildAt(it)) }
}

/** The start (README.md), outside `mvn test`. */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test fun start() {
        // The path is relative to the working directory, and the url system property may be unset,
        // which leaves the home page.
        AppNotificationEndpointStub(File("stubs/campaigns.json").readText())
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        // Runs the androidx-startup provider as a real app start would, so WorkManager is
        // initialized with its normal configuration.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.qualenia.androidx-startup")
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        intent.putExtra(MainActivity.EXTRA_NOTIFICATION_TARGET_URL, System.getProperty("url"))
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // About three seconds of idling and sleeping, so the worker's network call and its
        // notifications can finish before printing.
        repeat(60) { shadowOf(Looper.getMainLooper()).idle().also { Thread.sleep(50) } }
        println("WebView loaded: " + shadowOf(findWebView(activity.window.decorView)).lastLoadedUrl)
        for (n in shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications) {
            println("Notification: " + n.extras.getString(Notification.EXTRA_TITLE) + " - " + n.extras.getString(Notification.EXTRA_TEXT))
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * The empty rule creates no activity of its own; it attaches to the ones Robolectric launches.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val site = HOME_URL
    private val extra = MainActivity.EXTRA_NOTIFICATION_TARGET_URL
    /**
     * Maps each notification's title to the intent its tap would send; notifications with the same
     * title collapse into one entry.
     */
    private val posted get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .associate { it.extras.getString(Notification.EXTRA_TITLE) to shadowOf(it.contentIntent).savedIntent }

    @Before fun setUp() = WorkManagerTestInitHelper.initializeTestWorkManager(app)

    private fun launch(url: String? = null) = Robolectric.buildActivity(MainActivity::class.java,
        Intent(app, MainActivity::class.java).putExtra(extra, url)).setup().also { compose.waitForIdle() }

    private fun web(activity: Activity = launch().get()) = findWebView(activity.window.decorView)!!

    /**
     * Joins the campaign strings into a JSON array, calls doWork directly outside WorkManager,
     * then stops the server.
     */
    private fun work(vararg campaigns: String) = AppNotificationEndpointStub(campaigns.joinToString(",", "[", "]")).run {
        runBlocking { TestListenableWorkerBuilder<AppNotificationWorker>(app).build().doWork() }.also { stop() }
    }

    private fun campaign(id: String, hours: Int = 1) =
        """{"campaignId":"$id","mode":"production","title":"$id","body":"","targetUrl":"$site$id","repeatEveryHours":$hours}"""

    @Test fun startShowsHomePageImmersiveAgainOnFocus() {
        val activity = launch().get()
        assertEquals(site, shadowOf(web(activity)).lastLoadedUrl)
        val insets = activity.window.insetsController as InsetsController
        insets.show(WindowInsets.Type.systemBars())
        // After the bars are shown by hand, regaining focus must hide them again.
        activity.onWindowFocusChanged(true)
        assertEquals(0, insets.requestedVisibleTypes and WindowInsets.Type.systemBars())
    }

    @Test fun notificationUrlLoadsAtStartAndOnNewIntent() {
        val controller = launch(site + "a")
        assertEquals(site + "a", shadowOf(web(controller.get())).lastLoadedUrl)
        controller.newIntent(Intent().putExtra(extra, site + "b"))
        compose.waitForIdle()
        assertEquals(site + "b", shadowOf(web(controller.get())).lastLoadedUrl)
    }

    @Test fun nonWebLinksLeaveTheWebView() {
        val web = web()
        val client = shadowOf(web).webViewClient
        assertFalse(client.shouldOverrideUrlLoading(web, site))
        client.shouldOverrideUrlLoading(web, "intent://a#Intent;scheme=app;package=com.example;end")
        assertEquals("com.example", shadowOf(app).nextStartedActivity.`package`)
        // From here on, starting an unresolvable intent fails, so the market: link takes the
        // failure path but is still reported as handled.
        shadowOf(app).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(web, "market://details?id=a"))
    }

    @Test fun finishedPageSetsCookieScriptLanguageAndPopupReferer() {
        val web = web()
        // A zh-tw page should set the cookie, inject the script and switch the UI to the TC
        // strings that the next lines look for.
        shadowOf(web).webViewClient.onPageFinished(web, site + "zh-tw/")
        assertTrue(CookieManager.getInstance().getCookie(site).contains("in_app=1"))
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("app-download"))
        compose.onNodeWithText("通知設定").performClick()
        compose.onNodeWithText("關閉").assertExists()
        val transport = web.WebViewTransport()
        // Opens a popup. Its first finished page is expected to load in the main WebView, with the
        // last main page as Referer.
        shadowOf(web).webChromeClient.onCreateWindow(web, false, true, Message.obtain(Handler(Looper.getMainLooper()), 0, transport))
        shadowOf(transport.webView).webViewClient.onPageFinished(null, site + "p")
        assertEquals(site + "p", shadowOf(web).lastLoadedUrl)
        assertEquals(site + "zh-tw/", shadowOf(web).lastAdditionalHttpHeaders["Referer"])
        web.loadUrl(site + "zh-hk/")
        // An explicit URL wins over the view's URL, which after the zh-hk load only decides the
        // null case.
        assertEquals(AppUiLanguage.SC, resolveAppLanguage(site + "zh-cn/", web))
        assertEquals(AppUiLanguage.EN, resolveAppLanguage(site, web))
        assertEquals(AppUiLanguage.TC, resolveAppLanguage(null, web))
    }

    @Test fun fullscreenTakesOneViewInLandscapeAndLeavingScreenClosesIt() {
        val controller = launch()
        val activity = controller.get()
        val web = web(activity)
        val chrome = shadowOf(web).webChromeClient
        val video = View(app)
        var hidden = 0
        chrome.onShowCustomView(video) { hidden++ }
        // A second show while one is active should release the new view at once (+10) and keep the
        // first.
        chrome.onShowCustomView(View(app)) { hidden += 10 }
        compose.waitForIdle()
        assertTrue(video.isAttachedToWindow && hidden == 10 && activity.requestedOrientation == SCREEN_ORIENTATION_LANDSCAPE)
        // Hiding calls the first callback (+1) and restores portrait; destroying the activity
        // later does the same for the third show.
        chrome.onHideCustomView()
        compose.waitForIdle()
        assertTrue(!video.isAttachedToWindow && hidden == 11 && activity.requestedOrientation == SCREEN_ORIENTATION_PORTRAIT)
        chrome.onShowCustomView(video) { hidden++ }
        controller.pause().stop().destroy()
        assertTrue(shadowOf(web).wasDestroyCalled() && hidden == 12 && activity.requestedOrientation == SCREEN_ORIENTATION_PORTRAIT)
    }

    @Test fun dialogControlsAndPolling() {
        val activity = launch().get()
        // Permission was never granted here, so the first launch must ask for it.
        assertEquals(POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        compose.onNodeWithText("Notifications").performClick()
        compose.onNodeWithText("Test").performClick()
        assertTrue("Test notification" in posted)
        compose.onNodeWithText("Poll now").performClick()
        val polls = WorkManager.getInstance(app).getWorkInfosByTag(AppNotificationWorker::class.java.name).get()
        // Two runs, the periodic one from the launch effect and the Poll now one, each attempted
        // once.
        assertEquals(listOf(1, 1), polls.map { it.runAttemptCount })
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("Disabled").assertExists()
        assertFalse(AppNotificationPrefs.isEnabled(app))
        compose.onNodeWithText("Close").performClick()
        compose.onNodeWithText("Close").assertDoesNotExist()
    }

    @Test fun workerPostsTwoDueCampaignsAndSchedulesBacklog() {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        val now = System.currentTimeMillis()
        // b was last notified two hours ago and d thirty minutes ago; a and c have no stored time.
        AppNotificationPrefs.setCampaignNotificationTimestamps(app, mapOf("b" to now - 7_200_000, "d" to now - 1_800_000))
        assertEquals(ListenableWorker.Result.success(), work(campaign("a"), campaign("b"), campaign("c"), campaign("d", 0)))
        // c is not posted in this run and gets no stored time, while d, repeating every 0 hours,
        // is also not posted.
        assertEquals(setOf("a", "b"), posted.keys)
        assertEquals(site + "a", posted["a"]!!.getStringExtra(extra))
        assertEquals(MainActivity::class.java.name, posted["a"]!!.component!!.className)
        assertEquals(setOf("a", "b", "d"), AppNotificationPrefs.getCampaignNotificationTimestamps(app).keys)
        val backlog = WorkManager.getInstance(app).getWorkInfosForUniqueWork("app_notification_backlog").get()
        assertEquals(1_800_000, backlog.single().initialDelayMillis)
    }

    @Test fun workerPostsNothingWhenNotAllowedOrDisabledAndRetriesOnBadJson() {
        // Runs before permission is granted, so nothing may post; the next run is blocked by the
        // disabled switch instead.
        work(campaign("a"))
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        AppNotificationPrefs.setEnabled(app, false)
        work(campaign("a"))
        assertTrue(posted.isEmpty())
        AppNotificationPrefs.setEnabled(app, true)
        // A campaign missing its required fields must make the worker ask for a retry.
        assertEquals(ListenableWorker.Result.retry(), work("""{"campaignId":"a","mode":"production"}"""))
    }
}
