/*
 * Drives one WebView as a display surface for web pages, raw HTML, MP4 video and images, and
 * reports outcomes to one optional MediaListener. initialize must run first: it stores the
 * WebView, configures its settings, and installs the WebViewClient and WebChromeClient. Those
 * clients turn finished pages and main-frame failures into listener calls. The load methods then
 * share that stored view. Video and images are wrapped in generated HTML pages whose scripts hold
 * the content behind a countdown until a clock-adjusted start time, while YouTube pages get a
 * desktop user agent on load and an injected stylesheet and script when they finish.
 */
package com.telvenia.app.media

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.text.TextUtils
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import java.util.regex.Pattern

/**
 * MultiTypeMediaPlayer - HTML dahil tüm dosya tiplerini yükleyip gösteren
 * çok formatlı medya oynatıcı
 */
class MultiTypeMediaPlayer(private val context: Context) {
    
    /**
     * Set only by initialize and cleared by destroy. Every other method reaches it through a safe
     * call, so before initialize or after destroy they skip their work instead of throwing;
     * loadHtmlContent alone reports the missing view to the listener.
     */
    private var webView: WebView? = null
    /**
     * May be null, in which case outcomes are only logged. It is read at the moment each callback
     * fires, so it can be set before or after initialize and takes effect for the next event.
     */
    private var listener: MediaListener? = null
    
    companion object {
        private const val TAG = "MultiTypeMediaPlayer"
    }
    
    /**
     * onMediaLoaded is driven by every onPageFinished, not by each load request, so redirects or
     * in-page navigations can produce several calls. onMediaError carries a human-readable message
     * built from WebView errors or from exceptions caught in the load methods.
     */
    interface MediaListener {
        fun onMediaLoaded()
        fun onMediaError(error: String)
    }
    
    /**
     * MultiTypeMediaPlayer'ı başlat
     */
    fun initialize(webView: WebView) {
        // Stored first so the clients installed below and later load calls use the same view.
        // Calling initialize again replaces the stored view and installs fresh clients on the new
        // one.
        this.webView = webView
        
        // WebView ayarlarını optimize et
        webView.settings.apply {
            // JavaScript is required by the generated video and image pages and by the YouTube
            // injection. Autoplay without a tap relies on mediaPlaybackRequiresUserGesture being
            // false together with the muted attribute on the generated video element.
            javaScriptEnabled = true
            domStorageEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
            builtInZoomControls = false
            displayZoomControls = false
            // Zoom is disabled entirely. With wide viewport and overview mode on, pages that
            // declare no viewport are scaled out to fit the view width.
            setSupportZoom(false)
            mediaPlaybackRequiresUserGesture = false
            
            // File and content URIs may be loaded directly, but pages loaded from file URLs get no
            // script access to other files or to other origins.
            allowFileAccess = true
            allowContentAccess = true
            setAllowFileAccessFromFileURLs(false)
            setAllowUniversalAccessFromFileURLs(false)
            
            // Önemli: Cache ayarları
            cacheMode = WebSettings.LOAD_DEFAULT
            
            // Önemli: Mixed content ayarları
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW

            javaScriptCanOpenWindowsAutomatically = true
            setGeolocationEnabled(false)
        }
        
        // WebViewClient'ı ayarla
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                Log.d(TAG, "Page started loading: $url")
            }
            
            // Runs for each finished page, including pages reached through
            // shouldOverrideUrlLoading. The YouTube injection is requested before the listener is
            // notified; it uses the same substring test as isYouTubeUrl.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                Log.d(TAG, "Page finished loading: $url")
                
                // YouTube ise CSS enjeksiyonu yap (Sadece video kalsin)
                if (url != null && (url.contains("youtube.com") || url.contains("youtu.be"))) {
                    view?.let { injectYouTubeCss(it) }
                }
                
                listener?.onMediaLoaded()
            }
            
            // This overload receives only an integer code and a text description. The message
            // passed to the listener joins code, description and failing URL into one string.
            override fun onReceivedError(
                view: WebView?,
                errorCode: Int,
                description: String?,
                failingUrl: String?
            ) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                val errorMsg = "WebView error: $errorCode, $description, URL: $failingUrl"
                Log.e(TAG, errorMsg)
                listener?.onMediaError(errorMsg)
            }
            
            // Only main-frame responses reach the listener. A failing image, script or stylesheet
            // inside a page is logged as a warning, so one broken asset does not surface as a
            // media error.
            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                super.onReceivedHttpError(view, request, errorResponse)
                
                // Sadece ANA sayfa hatalarını işle
                if (request?.isForMainFrame == true) {
                    // A missing response yields 0, which matches neither branch below, so the
                    // listener is not called. For example, 404 gives the message with HTTP 404,
                    // 429 gets its own rate-limit message, and any status below 400 is only
                    // logged.
                    val statusCode = errorResponse?.statusCode ?: 0
                    val url = request.url?.toString() ?: "unknown"
                    
                    Log.e(TAG, "HTTP Error: $statusCode for URL: $url")
                    
                    if (statusCode == 429) {
                        Log.e(TAG, "Rate limit exceeded (429) for URL: $url")
                        listener?.onMediaError("Medya Yüklenemedi: 429 (Çok fazla istek)")
                    } else if (statusCode >= 400) {
                        listener?.onMediaError("Medya Yüklenemedi: HTTP $statusCode")
                    }
                } else {
                    // Alt kaynak hatalarını sadece logla (UI bildirmeyelim)
                    val statusCode = errorResponse?.statusCode
                    val url = request?.url
                    Log.w(TAG, "Ignored sub-resource error: $statusCode for $url")
                }
            }
            
            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler?,
                error: SslError?
            ) {
                // Cancelling aborts the load for any certificate problem. No message is passed to
                // the listener here, so the caller sees the load stop without an error callback.
                Log.w(TAG, "SSL Error received, load cancelled: $error")
                // Geçersiz sertifikalı bağlantıyı reddet
                handler?.cancel()
            }
            
            // Each navigation is re-issued in this same view, and true is returned so the system
            // neither hands the URL to another app nor continues the original request. A null URL
            // is also swallowed by returning true.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // Yönlendirmeleri aynı WebView içinde yükle
                return url?.let {
                    Log.d(TAG, "Loading URL: $it")
                    view?.loadUrl(it)
                    true
                } ?: true
            }
        }
        
        // WebChromeClient ayarları
        webView.webChromeClient = object : WebChromeClient() {
            // Only the 100 percent mark is logged; listener notification is left to
            // onPageFinished.
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                if (newProgress == 100) {
                    Log.d(TAG, "Page loaded completely")
                }
            }
            
            // Page console output goes to logcat with its source and line. Returning true marks
            // the message as handled by this client.
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                consoleMessage?.let {
                    Log.d(TAG, "Console: ${it.message()} -- From line ${it.lineNumber()} of ${it.sourceId()}")
                }
                return true
            }

            // Only the protected-media resource is kept from the requested list. A request for
            // camera plus protected media is granted protected media alone, while a request
            // without it, or with a null list, is denied outright.
            override fun onPermissionRequest(request: PermissionRequest?) {
                // Only protected media (DRM playback) is granted; camera and microphone are denied
                val granted = request?.resources?.filter { it == PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID }
                if (granted.isNullOrEmpty()) request?.deny() else request?.grant(granted.toTypedArray())
            }
        }
        
        Log.d(TAG, "MultiTypeMediaPlayer initialized")
    }
    
    /**
     * Herhangi bir medya dosyasını yükle ve göster
     */
    fun loadUrl(url: String, startAt: Long = 0) {
        // Exceptions thrown while changing settings or loading are reported to the listener. With
        // no stored view, the block is skipped and nothing is reported.
        try {
            webView?.let { view ->
                Log.d(TAG, "Loading URL: $url, startAt: $startAt")
                
                var finalUrl = url

                // Protokol yoksa http:// ekle
                if (!finalUrl.startsWith("http://", true) && 
                    !finalUrl.startsWith("https://", true) && 
                    !finalUrl.startsWith("file://", true)) {
                    finalUrl = "http://$finalUrl"
                }
                
                // YouTube desktop izleme davranışını taklit et
                if (isYouTubeUrl(finalUrl)) {
                    // The desktop user agent is chosen by the substring test in isYouTubeUrl.
                    // Every other URL sets null, which restores the WebView default, so an earlier
                    // YouTube load does not leave the desktop agent in place.
                    view.settings.userAgentString = 
                        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"
                } else {
                    view.settings.userAgentString = null
                }
                
                view.loadUrl(finalUrl)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error loading URL", e)
            listener?.onMediaError("URL yükleme hatası: ${e.message}")
        }
    }
    
    /**
     * HTML içerik yükle
     */
    fun loadHtmlContent(htmlContent: String, baseUrl: String? = null) {
        // Unlike the other load methods, a missing view or blank HTML is reported to the listener
        // instead of being skipped silently. Whitespace-only content counts as blank.
        try {
            val view = webView
            if (view != null) {
                Log.d(TAG, "Loading HTML content: length=${htmlContent.length}")
                if (htmlContent.isNotBlank()) {
                    // Base URL'yi ayarla
                    val finalBaseUrl = baseUrl ?: "file:///android_asset/"
                    // Without a baseUrl, relative links, images and CSS in the HTML resolve
                    // against the app's asset folder.
                    Log.d(TAG, "Loading HTML with baseUrl: $finalBaseUrl")
                    
                    // Base URL ile HTML içeriğini yükle (resimler ve CSS için gerekli)
                    view.loadDataWithBaseURL(
                        finalBaseUrl,
                        htmlContent,
                        "text/html",
                        "UTF-8",
                        null
                    )
                    Log.d(TAG, "HTML content load command sent to WebView")
                } else {
                    Log.e(TAG, "HTML content is blank")
                    listener?.onMediaError("HTML içerik boş")
                }
            } else {
                Log.e(TAG, "WebView is not initialized")
                listener?.onMediaError("WebView hazır değil")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error loading HTML content", e)
            listener?.onMediaError("HTML yükleme hatası: ${e.message}")
        }
    }
    
    /**
     * Video oynat
     */
    fun playVideo(url: String, startAt: Long = 0, offset: Long = 0) {
        // startAt and offset are in milliseconds. The page compares startAt with Date.now() plus
        // offset, so startAt is an epoch time on the clock that offset corrects to. Both are
        // inserted as numeric literals, and url is HTML-escaped so quotes in it cannot close the
        // src attribute.
        try {
            webView?.let { view ->
                Log.d(TAG, "Playing video: $url, startAt: $startAt, offset: $offset")
                
                // When startAt is 0 or less, playback starts at once. Otherwise a 100 ms poll
                // shows the overlay and holds the video at 0 while the delay is positive, then
                // hides the overlay, seeks by the lateness and plays: 2300 ms remaining shows 3
                // seconds, and first seeing 1500 ms late seeks to 1.5 s. window.videoSync takes a
                // target in seconds. Drift over 0.5 s seeks, at most once per 3000 ms; drift over
                // 0.08 s sets the rate to 1.02 or 0.98; otherwise the rate returns to 1. For
                // example, drift 0.3 gives 1.02, and drift -0.6 one second after a seek gives
                // 0.98.
                val html = """
                    <!DOCTYPE html>
                    <html>
                    <head>
                        <meta name="viewport" content="width=device-width, initial-scale=1.0">
                        <style>
                            * { margin: 0; padding: 0; box-sizing: border-box; }
                            body, html { width: 100%; height: 100%; overflow: hidden; background: #000; }
                            video { width: 100%; height: 100%; object-fit: contain; }
                            #overlay {
                                position: fixed; top: 0; left: 0; width: 100%; height: 100%;
                                background: rgba(0,0,0,0.9); z-index: 1000;
                                color: white; display: flex; flex-direction: column;
                                align-items: center; justify-content: center; font-family: sans-serif;
                            }
                        </style>
                    </head>
                    <body>
                        <video id="videoPlayer" muted playsinline>
                            <source src="${TextUtils.htmlEncode(url)}" type="video/mp4">
                            Tarayıcınız video oynatmayı desteklemiyor.
                        </video>
                        <div id="overlay" style="display:none;">
                            <div style="font-size: 24px; margin-bottom: 10px;">İçerik yakın zamanda görüntülenecek...</div>
                            <div id="countdown" style="font-size: 18px; color: #a5b4fc;"></div>
                        </div>
                        <script>
                            var video = document.getElementById('videoPlayer');
                            var overlay = document.getElementById('overlay');
                            var countdown = document.getElementById('countdown');
                            var startAt = $startAt;
                            var serverTimeOffset = $offset;
                            // Yumuşak eşikler: seek>500ms (3sn cooldown), rate>80ms, 1.02/0.98
                            var rateTolerance = 0.08;
                            var lastSeekAt = 0;

                            function getSyncTime() {
                                return Date.now() + serverTimeOffset;
                            }

                            window.getVideoCurrentTime = function() {
                                return video ? video.currentTime : -1;
                            };

                            window.videoSync = function(targetTime) {
                                if (!video || typeof targetTime !== 'number' || !isFinite(targetTime)) return;
                                var drift = targetTime - video.currentTime;
                                var seekTolerance = 0.5;
                                var nowMs = Date.now();
                                if (Math.abs(drift) > seekTolerance && (nowMs - lastSeekAt) >= 3000) {
                                    lastSeekAt = nowMs;
                                    video.currentTime = Math.max(0, targetTime);
                                    video.playbackRate = 1;
                                } else if (Math.abs(drift) > rateTolerance) {
                                    video.playbackRate = drift > 0 ? 1.02 : 0.98;
                                } else if (video.playbackRate !== 1) {
                                    video.playbackRate = 1;
                                }
                            }

                            function start() {
                                if (startAt <= 0) {
                                    video.play();
                                    return;
                                }

                                 var checkInterval = setInterval(function() {
                                     var nowServer = getSyncTime();
                                     var delay = startAt - nowServer;

                                    if (delay > 0) {
                                        overlay.style.display = 'flex';
                                        countdown.textContent = Math.ceil(delay / 1000) + ' saniye sonra başlayacak';
                                        video.pause();
                                        video.currentTime = 0;
                                    } else {
                                        clearInterval(checkInterval);
                                        overlay.style.display = 'none';
                                        var seek = Math.abs(delay) / 1000;
                                        video.currentTime = seek;
                                        video.play();
                                    }
                                }, 100);
                            }
                            
                            start();
                        </script>
                    </body>
                    </html>
                """.trimIndent()
                
                val baseUrlForVideo = try {
                    val parsed = Uri.parse(url)
                    "${parsed.scheme}://${parsed.authority}/"
                } catch (_: Exception) {
                    "http://localhost/"
                }
                view.loadDataWithBaseURL(baseUrlForVideo, html, "text/html", "UTF-8", null)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error playing video", e)
            listener?.onMediaError("Video oynatma hatası: ${e.message}")
        }
    }
    
    /**
     * Resim göster
     */
    fun showImage(url: String, startAt: Long = 0, offset: Long = 0) {
        // Uses the same timing rule as playVideo but without drift correction. The image stays
        // hidden behind the overlay until the adjusted clock reaches startAt; for example, 4200 ms
        // remaining shows 5 seconds, because the countdown rounds up. With startAt at 0 or less,
        // the image is shown at once.
        try {
            webView?.let { view ->
                Log.d(TAG, "Showing image: $url, startAt: $startAt, offset: $offset")
                
                val html = """
                    <!DOCTYPE html>
                    <html>
                    <head>
                        <meta name="viewport" content="width=device-width, initial-scale=1.0">
                        <style>
                            * { margin: 0; padding: 0; box-sizing: border-box; }
                            body, html { width: 100%; height: 100%; overflow: hidden; background: #000; display: flex; align-items: center; justify-content: center; }
                            img { max-width: 100%; max-height: 100%; object-fit: contain; }
                            #overlay {
                                position: fixed; top: 0; left: 0; width: 100%; height: 100%;
                                background: rgba(0,0,0,0.95); z-index: 1000;
                                color: white; display: flex; flex-direction: column;
                                align-items: center; justify-content: center; font-family: sans-serif;
                            }
                        </style>
                    </head>
                    <body>
                        <img id="imageElement" src="${TextUtils.htmlEncode(url)}" alt="Image" style="display:none;">
                        <div id="overlay" style="display:none;">
                            <div style="font-size: 24px; margin-bottom: 10px;">İçerik yakın zamanda görüntülenecek...</div>
                            <div id="countdown" style="font-size: 18px; color: #a5b4fc;"></div>
                        </div>
                        <script>
                            var img = document.getElementById('imageElement');
                            var overlay = document.getElementById('overlay');
                            var countdown = document.getElementById('countdown');
                            var startAt = $startAt;
                            var serverTimeOffset = $offset; // Kotlin'den gelen offset

                            function start() {
                                if (startAt <= 0) {
                                    img.style.display = 'block';
                                    return;
                                }

                                 var checkInterval = setInterval(function() {
                                     var nowServer = Date.now() + serverTimeOffset;
                                     var delay = startAt - nowServer;

                                    if (delay > 0) {
                                        overlay.style.display = 'flex';
                                        countdown.textContent = Math.ceil(delay / 1000) + ' saniye sonra başlayacak';
                                        img.style.display = 'none';
                                    } else {
                                        clearInterval(checkInterval);
                                        overlay.style.display = 'none';
                                        img.style.display = 'block';
                                    }
                                }, 100);
                            }
                            
                            start();
                        </script>
                    </body>
                    </html>
                """.trimIndent()
                
                val baseUrlForImage = try {
                    val parsed = Uri.parse(url)
                    "${parsed.scheme}://${parsed.authority}/"
                } catch (_: Exception) {
                    "http://localhost/"
                }
                // Unlike playVideo, the derived base URL is also passed as the history URL.
                view.loadDataWithBaseURL(baseUrlForImage, html, "text/html", "UTF-8", baseUrlForImage)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error showing image", e)
            listener?.onMediaError("Görsel yükleme hatası: ${e.message}")
        }
    }
    
    /**
     * WebView önbelleğini temizle
     */
    fun clearCache() {
        // Passing true removes cached disk files as well as memory cache. The WebView cache is
        // shared by every WebView in the application, not just this one.
        webView?.clearCache(true)
    }
    
    /**
     * WebView'ı yeniden yükle
     */
    fun reload() {
        webView?.reload()
    }
    
    /**
     * Sayfa yüklemesini durdur
     */
    fun stop() {
        webView?.stopLoading()
    }
    
    /**
     * Listener ayarla
     */
    fun setListener(listener: MediaListener?) {
        // Replaces any previous listener; passing null turns notifications off.
        this.listener = listener
    }
    
    /**
     * Kaynakları temizle
     */
    fun destroy() {
        // The view is destroyed before the reference is dropped, so later calls see null. Nothing
        // here removes the view from a parent layout. initialize must be called with a new WebView
        // before loading again.
        webView?.destroy()
        webView = null
    }

    /**
     * Case-sensitive substring test on the whole string, so it also matches when these words
     * appear in a path or query, and a host written in capitals does not match.
     */
    private fun isYouTubeUrl(url: String): Boolean {
        return url.contains("youtube.com") || url.contains("youtu.be")
    }

    private fun extractYouTubeVideoId(url: String): String? {
        return try {
            val pattern = "(?<=watch\\?v=|/videos/|embed\\/|youtu.be\\/|\\/v\\/|\\/e\\/|watch\\?v%3D|watch\\?feature=player_embedded&v=|%2Fvideos%2F|embed%\u200C\u200B2F|youtu.be%2F|%2Fv%2F)[^#\\&\\?\\n]*"
            val compiledPattern = Pattern.compile(pattern)
            val matcher = compiledPattern.matcher(url)
            if (matcher.find()) {
                matcher.group()
            } else {
                null
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error extracting YouTube ID", e)
            null
        }
    }

    /**
     * Called from onPageFinished for YouTube pages. The script adds a style element that hides
     * page sections, clears player backgrounds and pins the video element full-screen above
     * everything else. It then starts a one-second interval that re-adds the style if the page
     * removed it, resumes a paused video, clicks a skip button when one is present, and hides
     * pause and end-screen overlay elements.
     */
    private fun injectYouTubeCss(webView: WebView) {
        // YouTube'da sadece videoyu gösteren CSS
        val js = """
            (function() {
                var css = `
                    /* Arka plandaki her seyi gizle ama siyah yapma (transparan birak video gorunsun) */
                    ytd-masthead, #masthead, #secondary, #chat, #comments, #related, #below, #guide, #merch-shelf { display: none !important; }
                    ytd-watch-next-secondary-results-renderer { display: none !important; }
                    
                    /* Player Containerlarin backgroundlarini transparan yap - Video arkasinda siyah blok kalmasin */
                    #player-container-outer, #player-container-inner, #player-container, #ytd-player, #movie_player, .html5-video-player {
                        background: transparent !important;
                    }

                    /* Video elementinin kendisini EN USTTE tut */
                    video { 
                        position: fixed !important; 
                        top: 0 !important; 
                        left: 0 !important; 
                        width: 100vw !important; 
                        height: 100vh !important; 
                        z-index: 2147483647 !important; 
                        object-fit: contain !important; 
                        background: #000 !important; /* Video letterbox icin siyah zemin */
                        opacity: 1 !important;
                        visibility: visible !important;
                    }
                    
                    /* Diger herseyi videonun altina it */
                    body, html, ytd-app { 
                        background: #000 !important; 
                        overflow: hidden !important; 
                        z-index: 0 !important;
                    }
                    
                    /* Kontrol butonlari vs gizle (Sadece video kalsin) */
                    .ytp-chrome-top, .ytp-show-cards-title, .title, #info, #meta { display: none !important; }
                `;
                
                var style = document.createElement('style');
                style.type = 'text/css';
                style.appendChild(document.createTextNode(css));
                document.head.appendChild(style);

                setInterval(function() {
                    if (!document.contains(style)) document.head.appendChild(style);
                    
                    var video = document.querySelector('video');
                    if (video) { 
                        if (video.paused) { video.play(); }
                        // Video elementini body'nin dogrudan cocugu yap (Opsiyonel - DOM yapisini bozabilir ama garantidir)
                        // document.body.appendChild(video); 
                    }
                    
                    var skipBtn = document.querySelector('.ytp-ad-skip-button');
                    if (skipBtn) skipBtn.click();
                    
                    document.querySelectorAll('.ytp-pause-overlay, .ytp-ce-element').forEach(el => el.style.display = 'none');
                }, 1000);
            })();
        """.trimIndent()
        
        // evaluateJavascript runs asynchronously with no result callback. Nothing clears the
        // interval, so each call adds another style element and another interval, which last until
        // the document is replaced.
        webView.evaluateJavascript(js, null)
    }
}
