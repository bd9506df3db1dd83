package com.qualenia

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebView

private val WEB_SCHEMES = setOf("http", "https", "about", "data", "blob", "javascript")

private const val HIDE_DOWNLOAD_PROMPTS_SCRIPT = """(function() {
  var style = document.createElement('style');
  style.textContent = '[class*="app-download"], [id*="app-download"], [class*="download-app"], [id*="download-app"] { display: none !important; }';
  document.head.appendChild(style);
})();"""

/**
 * Links that are not web pages (intent:, market:, tel:, mailto:, app schemes) leave the WebView.
 */
internal fun shouldOpenOutsideWebView(url: String?): Boolean {
    val scheme = url?.let { Uri.parse(it).scheme?.lowercase() } ?: return false
    return scheme !in WEB_SCHEMES
}

/**
 * Hands the link to the app that views it; a link that no installed app handles is only logged.
 */
internal fun openExternalDeepLink(context: Context, url: String) {
    try {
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

/**
 * Tells the site that the page is shown in the app.
 */
internal fun applyInAppCookie(view: WebView, url: String?) {
    val cookieManager = CookieManager.getInstance()
    cookieManager.setCookie(url ?: return, "in_app=1; path=/")
    cookieManager.flush()
}

internal fun hideWebsiteDownloadPrompts(view: WebView) {
    view.evaluateJavascript(HIDE_DOWNLOAD_PROMPTS_SCRIPT, null)
}

/**
 * Simplified Chinese pages give SC, Traditional Chinese pages TC, any other page EN.
 */
internal fun resolveAppLanguage(url: String?, view: WebView?): AppUiLanguage {
    val pageUrl = (url ?: view?.url).orEmpty().lowercase()
    return when {
        listOf("zh-cn", "zh-hans", "zh-sg").any { it in pageUrl } -> AppUiLanguage.SC
        listOf("zh-tw", "zh-hk", "zh-hant").any { it in pageUrl } -> AppUiLanguage.TC
        else -> AppUiLanguage.EN
    }
}
