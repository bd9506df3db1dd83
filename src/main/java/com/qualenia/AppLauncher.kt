/*
 * Builds the app's one screen: a full-size WebView showing targetUrl, or HOME_URL when it is null,
 * a top-right button that opens the notification settings dialog, and an overlay that holds
 * fullscreen web content. The effects, the WebView's clients and the UI all share the state
 * holders remembered at the top of AppLauncher. The web client sets language and referer. The
 * chrome client fills the fullscreen view and callback and switches the orientation. The effects
 * schedule polling while notifications are on, ask for POST_NOTIFICATIONS on Android 13 and later,
 * and load the URL once the WebView exists.
 */
package com.qualenia

import android.Manifest
import android.app.Activity
import android.content.pm.ActivityInfo
import android.os.Build
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Loaded whenever no target URL is given; the tests also use it as the site prefix.
 */
internal const val HOME_URL = "https://app-host.example/"

/**
 * Hides the status and navigation bars; a swipe shows them only for a short time before they hide
 * again.
 */
fun enterImmersiveMode(activity: Activity) {
    WindowCompat.getInsetsController(activity.window, activity.window.decorView).run {
        systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        hide(WindowInsetsCompat.Type.systemBars())
    }
}

@Composable
fun AppLauncher(targetUrl: String?) {
    // Throws ClassCastException if the composition's context is not a ComponentActivity itself,
    // for example a wrapped context.
    val activity = LocalContext.current as ComponentActivity
    var language by remember { mutableStateOf(AppUiLanguage.EN) }
    // Kept as a holder rather than a delegated var, so the web client can write the same object
    // that the chrome client's lambda reads later.
    val referer = remember { mutableStateOf<String?>(null) }
    val webViewInstance = remember { mutableStateOf<WebView?>(null) }
    val fullscreenView = remember { mutableStateOf<View?>(null) }
    val fullscreenCallback = remember { mutableStateOf<WebChromeClient.CustomViewCallback?>(null) }
    var showDialog by remember { mutableStateOf(false) }
    // Read once at first composition; a missing preference counts as enabled.
    var notificationsEnabled by remember { mutableStateOf(AppNotificationPrefs.isEnabled(activity)) }

    // Runs at first composition and again on every switch change. Turning the switch off stops
    // nothing here; the tests expect the worker itself to post nothing while the preference is
    // false.
    LaunchedEffect(notificationsEnabled) {
        if (notificationsEnabled) {
            AppNotificationManager.schedulePeriodicPolling(activity)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !AppNotificationManager.canPostNotifications(activity)) {
                activity.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
            }
        }
    }
    // The first run sees a null WebView and does nothing. When the factory stores the instance,
    // this relaunches and loads, and a new targetUrl from a later intent loads again.
    LaunchedEffect(webViewInstance.value, targetUrl) {
        webViewInstance.value?.loadUrl(targetUrl ?: HOME_URL)
    }
    DisposableEffect(Unit) {
        // Keyed on Unit, so it is set up once; the tests expect that leaving the screen ends
        // fullscreen, restores portrait and destroys the WebView.
        StreamingWebViewDisposable(activity, { webViewInstance.value = it }, fullscreenCallback, fullscreenView, webViewInstance)
    }

    Box(Modifier.fillMaxSize()) {
        AndroidView(modifier = Modifier.fillMaxSize(), factory = { context ->
            WebView(context).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                // Without this, WebView never calls onCreateWindow, and the popup handling the
                // tests exercise would not run.
                settings.setSupportMultipleWindows(true)
                webViewClient = AppWebViewClient(context, { language = it }, referer)
                // The show lambda keeps the view and its callback and forces landscape; the
                // trailing hide lambda clears both and forces portrait.
                webChromeClient = PopupHandlingChromeClient(this, { referer.value.orEmpty() }, { view, callback ->
                    fullscreenView.value = view
                    fullscreenCallback.value = callback
                    activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                }) {
                    fullscreenView.value = null
                    fullscreenCallback.value = null
                    activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }
                // Storing the instance is what triggers the load effect above.
                webViewInstance.value = this
            }
        })
        val strings = notificationDialogStrings(language)
        Button({ showDialog = true }, Modifier.align(Alignment.TopEnd)) {
            Text(strings.title)
        }
        // Declared after the WebView and the button, so it is drawn over both.
        fullscreenView.value?.let { view ->
            AndroidView({ view }, Modifier.fillMaxSize())
        }
        if (showDialog) {
            // The switch both updates the state, which relaunches the polling effect, and persists
            // the choice.
            NotificationSettingsDialog(strings, notificationsEnabled, {
                notificationsEnabled = it
                AppNotificationPrefs.setEnabled(activity, it)
            }) { showDialog = false }
        }
    }
}
