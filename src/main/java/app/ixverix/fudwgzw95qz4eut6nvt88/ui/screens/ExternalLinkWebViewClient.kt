/*
 * Sends every link tapped inside a WebView to another app through an ACTION_VIEW intent, instead
 * of loading it in place.
 */
package app.ixverix.fudwgzw95qz4eut6nvt88.ui.screens

import android.content.Context
import android.content.Intent
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

private class ExternalLinkWebViewClient(private val ctx: Context) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // NEW_TASK is added because ctx need not be an activity; if no app can open the URL, the
        // exception is dropped.
        try { ctx.startActivity(Intent(Intent.ACTION_VIEW, request.url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (_: Exception) { }
        // Returning true always keeps the WebView from navigating, even when the launch failed.
        return true
    }
}
