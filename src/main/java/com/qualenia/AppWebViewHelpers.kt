/*
 * Helpers for the WebView's clients. They decide whether a link leaves the WebView and launch it,
 * mark requests with an in_app cookie, inject CSS that hides the site's download prompts, and pick
 * the UI language from the page URL.
 */
package com.qualenia

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebView

/**
 * Appends a style rule that hides every element whose class attribute contains app-download.
 */
private const val HIDE_DOWNLOAD_PROMPTS_SCRIPT =
    "document.head.insertAdjacentHTML('beforeend', '<style>[class*=app-download] { display: none !important; }</style>')"

/** Links that are not web pages (intent:, market:, tel:, app schemes) leave the WebView. */
internal fun shouldOpenOutsideWebView(url: String?): Boolean {
    val scheme = url?.let { Uri.parse(it).scheme?.lowercase() } ?: return false
    return scheme !in setOf("http", "https", "about", "javascript")
}

internal fun openExternalDeepLink(context: Context, url: String) {
    try {
        // intent: URIs keep their package and extras; the test expects package com.example on the
        // started intent.
        val intent = if (url.startsWith("intent:")) {
            Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
        } else {
            Intent(Intent.ACTION_VIEW, Uri.parse(url))
        }
        context.startActivity(intent)
    } catch (error: Exception) {
        Log.w("AppWebViewClient", "No app opens $url", error)
    }
}

internal fun applyInAppCookie(view: WebView, url: String?) {
    // Falls back to the page's current URL and does nothing when both are null; the cookie covers
    // path / of that URL's host.
    CookieManager.getInstance().setCookie(url ?: view.url ?: return, "in_app=1; path=/")
}

internal fun hideWebsiteDownloadPrompts(view: WebView) {
    view.evaluateJavascript(HIDE_DOWNLOAD_PROMPTS_SCRIPT, null)
}

internal fun resolveAppLanguage(url: String?, view: WebView?): AppUiLanguage {
    // Matches substrings anywhere in the lowercased URL, query included, and simplified is checked
    // first. For example, .../zh-hk/ gives TC, and no URL at all gives "" and therefore EN.
    val pageUrl = (url ?: view?.url).orEmpty().lowercase()
    return when {
        listOf("zh-cn", "zh-hans").any { it in pageUrl } -> AppUiLanguage.SC
        listOf("zh-tw", "zh-hk", "zh-hant").any { it in pageUrl } -> AppUiLanguage.TC
        else -> AppUiLanguage.EN
    }
}
