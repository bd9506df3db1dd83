/*
 * Handles a WebView's chrome callbacks. A window-opening request gets a throwaway WebView: deep
 * links in it open externally, and the first URL it finishes is loaded into the host WebView with
 * a Referer header, after which the throwaway is destroyed. It also tracks one fullscreen custom
 * view at a time, passing enter and exit to the supplied callbacks.
 */
package com.qualenia

import android.os.Message
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

internal class PopupHandlingChromeClient(
    private val hostWebView: WebView,
    private val refererProvider: () -> String,
    private val onEnterFullscreen: (View, WebChromeClient.CustomViewCallback?) -> Unit,
    private val onExitFullscreen: () -> Unit
) : WebChromeClient() {
    /**
     * Non-null exactly while a custom view is shown; this blocks a second view and makes
     * onHideCustomView do nothing when none is active.
     */
    private var activeCustomView: View? = null
    private var activeCustomViewCallback: CustomViewCallback? = null

    override fun onCreateWindow(
        view: WebView?,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message?
    ): Boolean {
        // Without a WebViewTransport there is nowhere to hand a new WebView, so returning false
        // declines the window.
        val transport = resultMsg?.obj as? WebView.WebViewTransport ?: return false
        val popupWebView = WebView(hostWebView.context).apply {
            settings.javaScriptEnabled = true
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(popupView: WebView?, url: String?): Boolean {
                    if (shouldOpenOutsideWebView(url)) {
                        openExternalDeepLink(hostWebView.context, url.orEmpty())
                        return true
                    }
                    return false
                }

                override fun shouldOverrideUrlLoading(
                    popupView: WebView?,
                    request: WebResourceRequest?
                ): Boolean {
                    val url = request?.url?.toString()
                    if (shouldOpenOutsideWebView(url)) {
                        openExternalDeepLink(hostWebView.context, url.orEmpty())
                        return true
                    }
                    return false
                }

                // The popup's page is reopened in the host WebView and the popup is discarded.
                override fun onPageFinished(popupView: WebView?, url: String?) {
                    if (url != null) {
                        hostWebView.loadUrl(url, mapOf("Referer" to refererProvider()))
                    }
                    popupView?.destroy()
                }
            }
        }
        // The new WebView must be set on the transport before sendToTarget, so that the popup
        // loads into it.
        transport.webView = popupWebView
        resultMsg.sendToTarget()
        return true
    }

    override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
        if (view == null) {
            callback?.onCustomViewHidden()
            return
        }
        // Only one custom view at a time: a second one is reported hidden at once, and the first
        // stays shown.
        if (activeCustomView != null) {
            callback?.onCustomViewHidden()
            return
        }
        activeCustomView = view
        activeCustomViewCallback = callback
        onEnterFullscreen(view, callback)
    }

    override fun onHideCustomView() {
        if (activeCustomView == null) {
            return
        }
        activeCustomView = null
        // State is cleared before notifying, so a reentrant hide call returns early at the null
        // check.
        activeCustomViewCallback?.onCustomViewHidden()
        activeCustomViewCallback = null
        onExitFullscreen()
    }
}
