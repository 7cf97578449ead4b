/*
 * Configures one WebView for the app's content: JavaScript, DOM storage and media that plays
 * without a user gesture, with every navigation kept inside the view. loadUrl and loadHtmlContent
 * record the origin of what they load in contentOrigin. The chrome client grants a permission
 * request only when the requesting origin matches that origin by scheme, host and effective port,
 * and denies it otherwise. initialize must run before any load, and destroy drops both the view
 * and the origin, after which loads only log.
 */
package com.telvenia.app.media

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.util.Log
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

class WebViewManager(private val context: Context) {

    companion object {
        private const val TAG = "WebViewManager"
    }

    private var webView: WebView? = null
    private var currentUrl: String? = null
    /**
     * Null before the first load and after destroy; while it is null, every permission request is
     * denied.
     */
    private var contentOrigin: Uri? = null

    private fun effectivePort(uri: Uri): Int = when {
        uri.port != -1 -> uri.port
        uri.scheme.equals("https", ignoreCase = true) -> 443
        uri.scheme.equals("http", ignoreCase = true) -> 80
        else -> -1
    }

    /**
     * Compares scheme and host ignoring case, plus the effective port; path and query are ignored.
     * Kotlin's nullable equals treats two null hosts as equal, so a file: origin matches a file:
     * base.
     */
    private fun isContentOrigin(origin: Uri?): Boolean {
        val expected = contentOrigin ?: return false
        if (origin == null) return false
        return origin.scheme.equals(expected.scheme, ignoreCase = true) &&
            origin.host.equals(expected.host, ignoreCase = true) &&
            effectivePort(origin) == effectivePort(expected)
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun initialize(webView: WebView) {
        this.webView = webView
        
        // Enable hardware acceleration on WebView
        webView.setLayerType(android.view.View.LAYER_TYPE_HARDWARE, null)
        
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
            builtInZoomControls = false
            displayZoomControls = false
            setSupportZoom(false)
            mediaPlaybackRequiresUserGesture = false
            allowFileAccess = true
            allowContentAccess = true
            cacheMode = android.webkit.WebSettings.LOAD_DEFAULT
            // An https page may not load any http subresource.
            mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW
            databaseEnabled = true
            @Suppress("DEPRECATION")
            setRenderPriority(android.webkit.WebSettings.RenderPriority.HIGH)
        }

        webView.webViewClient = object : WebViewClient() {
            // Each link is loaded again in this same WebView, and returning true tells the WebView
            // the app has handled it, so no other app is opened. These calls go to the WebView
            // directly, not to loadUrl, so contentOrigin does not change.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                url?.let {
                    Log.d(TAG, "Loading URL: $it")
                    view?.loadUrl(it)
                }
                return true
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: android.graphics.Bitmap?) {
                super.onPageStarted(view, url, favicon)
                Log.d(TAG, "Page started loading: $url")
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                Log.d(TAG, "Page finished loading: $url")
            }

            override fun onReceivedError(
                view: WebView?,
                errorCode: Int,
                description: String?,
                failingUrl: String?
            ) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                Log.e(TAG, "WebView error: $errorCode, $description, URL: $failingUrl")
            }
            
            override fun onReceivedSslError(
                view: WebView?,
                handler: android.webkit.SslErrorHandler?,
                error: android.net.http.SslError?
            ) {
                Log.w(TAG, "SSL Error, load cancelled: $error")
                // Every certificate error cancels the load; no error is ever allowed to proceed.
                handler?.cancel()
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                if (newProgress == 100) {
                    Log.d(TAG, "Page loaded completely")
                }
            }
            
            override fun onConsoleMessage(consoleMessage: android.webkit.ConsoleMessage?): Boolean {
                consoleMessage?.let {
                    Log.d(TAG, "Console: ${it.message()} -- From line ${it.lineNumber()} of ${it.sourceId()}")
                }
                // Returning true marks the message as handled, so the WebView's own console
                // logging is suppressed.
                return true
            }
            
            override fun onPermissionRequest(request: android.webkit.PermissionRequest?) {
                // Grant requested permissions to the origin of the content loaded by the app
                if (request == null) return
                if (isContentOrigin(request.origin)) {
                    request.grant(request.resources)
                    Log.d(TAG, "Permission granted: ${request.resources?.joinToString(", ")}")
                } else {
                    request.deny()
                    Log.w(TAG, "Permission denied for origin ${request.origin}: ${request.resources?.joinToString(", ")}")
                }
            }
        }
        
        Log.d(TAG, "WebView initialized with hardware acceleration")
    }

    fun loadUrl(url: String) {
        try {
            currentUrl = url
            webView?.let { wv ->
                Log.d(TAG, "Loading URL in WebView: $url")
                if (url.isBlank()) {
                    Log.e(TAG, "URL is blank")
                    // let is inline, so this returns from loadUrl itself. contentOrigin keeps the
                    // previous load's value, although currentUrl was already updated.
                    return
                }
                
                // Ensure URL has protocol
                val finalUrl = when {
                    url.startsWith("http://", ignoreCase = true) -> url
                    url.startsWith("https://", ignoreCase = true) -> url
                    url.startsWith("file://", ignoreCase = true) -> url
                    else -> "http://$url" // Default to http if no protocol
                }
                // Recorded before the load starts; later in-page navigation does not update it.
                contentOrigin = Uri.parse(finalUrl)
                
                wv.loadUrl(finalUrl)
            } ?: run {
                Log.e(TAG, "WebView is not initialized")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error loading URL: ${e.message}", e)
            e.printStackTrace()
        }
    }

    /**
     * Loads HTML content directly into WebView
     */
    fun loadHtmlContent(htmlContent: String, baseUrl: String? = null) {
        try {
            // A blank html string, or a WebView that is not initialized, returns without changing
            // contentOrigin.
            webView?.let { wv ->
                Log.d(TAG, "Loading HTML content: length=${htmlContent.length}, preview=${htmlContent.take(100)}...")
                if (htmlContent.isBlank()) {
                    Log.e(TAG, "HTML content is blank")
                    return
                }
                
                // Load HTML content with base URL (for relative resources)
                val finalBaseUrl = baseUrl ?: "file:///android_asset/" // Default base URL for assets
                Log.d(TAG, "Loading HTML with baseUrl: $finalBaseUrl")
                contentOrigin = Uri.parse(finalBaseUrl)
                wv.loadDataWithBaseURL(
                    finalBaseUrl,
                    htmlContent,
                    "text/html",
                    "UTF-8",
                    null
                )
                Log.d(TAG, "HTML content load command sent to WebView")
            } ?: run {
                Log.e(TAG, "WebView is not initialized, cannot load HTML content")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error loading HTML content: ${e.message}", e)
            e.printStackTrace()
        }
    }

    fun reload() {
        webView?.reload()
    }

    fun stopLoading() {
        webView?.stopLoading()
    }

    fun clearCache() {
        // true also deletes the cached files on disk, not only the in-memory cache.
        webView?.clearCache(true)
    }

    fun destroy() {
        // After this, the manager holds no view, loads only log an error until initialize runs
        // again, and every permission check fails.
        webView?.destroy()
        webView = null
        currentUrl = null
        contentOrigin = null
    }
}
