/*
 * Cleanup run when the streaming WebView's effect leaves composition. It ends any fullscreen
 * session, sets the activity back to portrait, destroys the WebView and tells the owner it is gone
 * through onWebViewReady(null).
 */
package com.qualenia

import android.content.pm.ActivityInfo
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class StreamingWebViewDisposable(
    private val activity: ComponentActivity,
    private val onWebViewReady: (WebView?) -> Unit,
    private val fullscreenCallback: MutableState<WebChromeClient.CustomViewCallback?>,
    private val fullscreenView: MutableState<View?>,
    private val webViewInstance: MutableState<WebView?>
) : DisposableEffectResult {
    override fun dispose() {
        // The callback is notified before the state is cleared, because clearing it first would
        // lose the reference.
        fullscreenCallback.value?.onCustomViewHidden()
        fullscreenView.value = null
        fullscreenCallback.value = null
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        webViewInstance.value?.destroy()
        onWebViewReady(null)
        webViewInstance.value = null
    }
}
