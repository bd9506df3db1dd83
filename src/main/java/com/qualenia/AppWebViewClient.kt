/*
 * Routes WebView navigation: URLs accepted by shouldOpenOutsideWebView go to openExternalDeepLink
 * instead of loading, and each finished page runs the cookie, prompt-hiding and language steps
 * before its URL is stored in refererState.
 */
package com.qualenia

import android.content.Context
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState

class AppWebViewClient(
    private val context: Context,
    private val onLanguageDetected: (AppUiLanguage) -> Unit,
    private val refererState: MutableState<String?>
) : WebViewClient() {
    /**
     * Uses the same check as the request overload; returning true stops the WebView loading the
     * URL itself, while false lets it proceed.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        if (shouldOpenOutsideWebView(url)) {
            openExternalDeepLink(context, url.orEmpty())
            return true
        }
        return false
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val url = request?.url?.toString()
        if (shouldOpenOutsideWebView(url)) {
            openExternalDeepLink(context, url.orEmpty())
            return true
        }
        return false
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        view?.let { applyInAppCookie(it, url) }
        view?.let { hideWebsiteDownloadPrompts(it) }
        onLanguageDetected(resolveAppLanguage(url, view))
        // Set after the other steps, so refererState holds the last finished page's URL, which may
        // be null.
        refererState.value = url
        super.onPageFinished(view, url)
    }
}
