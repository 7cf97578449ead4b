/*
 * Runs a full-screen signage display. It reads the stored server URL, screen id and API key,
 * connects a socket, and turns each server command into one of several actions: playlist playback,
 * direct media, a native or web-page video wall, device control, or a test pattern. Content
 * reaches the screen through playMedia, which shows a WebView surface and schedules playlist
 * advances, or through playNativeVideoWall, which starts the PlayerView at a shared server-clock
 * instant. Slave screens correct drift from master time ticks, while a master reports its own
 * position every 250 ms. A main-looper handler carries the heartbeat, connection monitor,
 * screenshot and update loops. The direct-media fields, the active sync id and the idle flag are
 * shared across these paths and read by the heartbeat and the debug overlay. initializeApp must
 * run before anything touches the late-initialized players.
 */
package com.telvenia.app

import android.graphics.Color
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import com.telvenia.app.media.ImageViewer
import com.telvenia.app.media.MultiTypeMediaPlayer
import com.telvenia.app.media.NativeWallRenderer
import com.telvenia.app.media.PlaylistManager
import com.telvenia.app.media.VideoCacheHelper
import com.telvenia.app.media.VideoPlayer
import com.telvenia.app.media.WebViewManager
import com.telvenia.app.model.Media
import com.telvenia.app.network.SocketManager
import com.telvenia.app.service.MediaService
import com.telvenia.app.ui.AuroraWallView
import com.telvenia.app.ui.ConfigActivity
import com.telvenia.app.ui.SplashRevealView
import com.telvenia.app.utils.Config
import com.telvenia.app.utils.DeviceControl
import com.telvenia.app.utils.NetworkHelper
import com.telvenia.app.utils.UpdateManager
import com.telvenia.app.utils.UrlHelper

import kotlin.math.abs
import kotlin.math.max

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

/**
 * Acts as both the socket listener and the playlist listener, so server commands, sync ticks and
 * playlist progress all arrive here. Almost every callback wraps its view work in runOnUiThread
 * before touching the surfaces.
 */
class MainActivity : AppCompatActivity(), SocketManager.SocketListener, PlaylistManager.PlaylistListener {

    companion object {
        private const val TAG = "MainActivity"
    }

    /**
     * config, videoPlayer, imageViewer, webViewManager and nativeWallRenderer are assigned in
     * initializeApp before its configuration check. They therefore exist even when the activity
     * bails out to the config screen, but anything touching them must run after initializeApp.
     */
    private lateinit var config: Config
    internal lateinit var videoPlayer: VideoPlayer
    internal var videoPlayerView: PlayerView? = null
    private var imageView: ImageView? = null
    private lateinit var imageViewer: ImageViewer
    private var webView: WebView? = null
    private lateinit var webViewManager: WebViewManager
    /**
     * Assigned only inside the webView block of initializeApp, so it stays uninitialized when the
     * layout yields no webView.
     */
    private lateinit var multiTypeMediaPlayer: MultiTypeMediaPlayer
    /**
     * Nullable, and every call goes through ?., so device commands do nothing until initializeApp
     * creates it.
     */
    private var deviceControl: DeviceControl? = null
    private lateinit var nativeWallRenderer: NativeWallRenderer

    internal var statusOverlay: View? = null
    private var statusText: TextView? = null
    private var connectionStatus: TextView? = null
    private var versionText: TextView? = null
    private var mainTitleContainer: View? = null
    private var copyrightText: TextView? = null
    private var ipAddressText: TextView? = null
    private var logoIcon: ImageView? = null
    private var signalDot: View? = null
    private var glowRing: View? = null
    private var signalPing: View? = null
    internal var serverClockText: TextView? = null
    internal var playbackStatusText: TextView? = null
    private var connectionStatusDot: View? = null
    private var trialWatermarkOverlay: View? = null
    private var splashRevealView: SplashRevealView? = null
    internal var auroraWallView: AuroraWallView? = null
    /**
     * One-way flag shared by the launch splash and its immediate dismissal. Once it is set, the
     * splash is hidden, and neither the timed end callback nor a second dismissal repeats the
     * work.
     */
    private var splashDismissed = false
    /**
     * Holds the chime that is currently playing so it can be released on replay, completion, error
     * or destroy. The completion and error listeners clear it only if it still points to their own
     * instance.
     */
    private var startupChimePlayer: android.media.MediaPlayer? = null

    internal var socketManager: SocketManager? = null
    internal var playlistManager: PlaylistManager? = null
    private var updateManager: UpdateManager? = null
    /**
     * Main-looper handler that runs every periodic loop (heartbeat, connection monitor,
     * screenshots, update check, master sync) and every delayed step. Each loop reposts itself
     * here, so removing its runnable from this handler is how a loop is stopped.
     */
    internal val handler = Handler(Looper.getMainLooper())
    private var heartbeatRunnable: Runnable? = null
    private var screenshotRunnable: Runnable? = null
    private var connectionMonitorRunnable: Runnable? = null
    private var clockUpdateRunnable: Runnable? = null
    private var playbackStatusRunnable: Runnable? = null

    /**
     * Written by showStatus and reset to 0 by hideStatus. applyShowDebugVisibility reads it to
     * decide whether a status indicator must be redrawn, and in which color, when the debug
     * setting flips.
     */
    private var lastConnectionDotState = 0 // 0 = gizli/default, 1 = yeşil, 2 = kırmızı, 3 = turuncu

    /**
     * These fields describe content started by play_media or a wall, not by the playlist. The stop
     * and play_playlist commands and the test pattern clear them. sendCurrentStatus reports them
     * when no playlist is playing, and applyShowDebugVisibility treats a true flag as visible
     * content.
     */
    private var isDirectMediaPlaying = false
    private var directMediaUrl: String? = null
    private var directMediaType: String? = null
    private var directMediaName: String? = null
    /**
     * True only while a native wall video was started with audioEnabled. It lets a later volume
     * setting reach the player instead of leaving a muted wall muted.
     */
    private var currentVideoAudioEnabled = false
    /**
     * Player volume in the 0..1 range, derived from the 0..100 volume setting; for example, 60
     * becomes 0.6. The 0.75 default matches the volume command's default level of 75.
     */
    private var masterVolumeFloat = 0.75f
    /**
     * Set true after socket connect and on the idle screen, and false once playMedia or a native
     * wall starts. onResume and applyShowDebugVisibility use it to decide whether the idle aurora
     * and title belong on screen.
     */
    private var isIdleState = false
    /**
     * Set when a native wall video or image starts, and cleared by clearNativeVideoWallState.
     * While it is true, play_media drops compat wall URLs and screenshots are skipped.
     */
    private var isNativeVideoWallActive = false
    private var lastNativeVideoWallStartMs = 0L
    /**
     * Pending barrier start for a native wall video that must begin at a future server time. It is
     * kept so a newer wall command, playMedia or stop can cancel it before it fires.
     */
    private var scheduledVideoWallStartRunnable: Runnable? = null
    /**
     * Sync id from the prepare phase that is still waiting for a ready signal. The timeout
     * fallbacks emit ready only while it still matches their own id. playMedia clears it, so a
     * late fallback after playback has begun does nothing.
     */
    internal var pendingSyncId: String? = null
    /**
     * Last clockOffset passed to playMedia. It is public, so it can be read outside this activity.
     */
    var lastStartAt: Long = 0L
    /**
     * Identify the wall currently playing. They go into status heartbeats, drift reports and the
     * debug text, and a non-null sync id also suppresses screenshots.
     */
    private var activeVideoWallSyncId: String? = null
    private var activeVideoWallRenderMode: String? = null
    /**
     * Confirmation waiting to be sent for a wall start. confirmVideoWallPlaybackNow consumes and
     * clears these three fields, and clearVideoWallSyncTracking discards them.
     */
    private var pendingPlayConfirmSyncId: String? = null
    private var pendingPlayConfirmRenderMode: String? = null
    private var pendingPlayConfirmStartAt: Long = 0L
    /**
     * When true, this screen is the sync master: it broadcasts its own position every 250 ms and
     * ignores incoming master time syncs.
     */
    private var isSyncMaster = false
    private var masterSyncRunnable: Runnable? = null
    /**
     * Latest drift and its correction mode, shown in status heartbeats and the playback debug
     * text. They are cleared with the rest of the wall tracking.
     */
    private var lastMeasuredDriftSec: Double? = null
    private var lastDriftCorrectionMode: String? = null
    private var playConfirmRunnable: Runnable? = null

    /**
     * Sliding window of at most five drift samples used for a median. It is cleared after every
     * native seek and at each native wall start, so drift measured before a jump cannot skew the
     * next correction.
     */
    private val recentMasterDriftSamples = ArrayDeque<Double>()

    // Varsayılan senkron parametreleri (admin ayarları bu değerleri override eder)
    private var syncToleranceSec = 0.05    // değer>threshold => small rate correction
    /**
     * The three thresholds form a ladder used by getDriftCorrectionMode and
     * applyNativeVideoDriftCorrection. With the defaults, a 0.03 s drift is ignored, 0.2 s is
     * corrected by playback rate, 0.5 s asks for a seek, and 1.5 s or more may seek even inside
     * the seek cooldown. Settings updates overwrite all three.
     */
    private var syncSeekThresholdSec = 0.35 // değer>threshold => seek
    private var syncSevereDriftSec = 1.5   // büyük drift göründüğünde tekrar seek için güvenli pencere
    /**
     * Time of the last native seek. It limits native seeks to one per 2 s unless the drift reaches
     * the severe threshold.
     */
    private var lastNativeSeekAtMs = 0L

    /**
     * Chooses between the full status overlay with debug texts and a small pulsing connection dot.
     * Settings can change it at runtime through applySettingsUpdate.
     */
    var showScreenDebug = true
    /**
     * Period of automatic screenshots. A value of 0 turns the automatic loop off, while
     * request_screenshot commands still capture on demand.
     */
    private var screenshotIntervalMs = 30000L

    /**
     * Any value other than "active" shows the trial watermark unless a watermark override says
     * otherwise.
     */
    var currentSubscriptionStatus = "trial" // 'trial' or 'active'

    /**
     * Fullscreen flags are set before the layout is inflated. Next, the config shortcuts are
     * installed on the content root, and only then does initializeApp wire views, managers and the
     * socket. The media service and the two permission prompts follow whether or not initializeApp
     * bailed out to the config screen.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Set fullscreen FIRST before setContentView
        setupFullscreen()

        setContentView(R.layout.activity_main)
        
        // Root view'a long click ekle (config ekranına erişim için)
        // Bu sayede dokunmatik ekranlarda kolayca erişilebilir
        val rootView = findViewById<View>(android.R.id.content)
        // A long press anywhere on the content opens the config screen, which also finishes this
        // activity.
        rootView.setOnLongClickListener {
            openConfig()
            true
        }
        // The corner tap listener returns false for every event, so it never consumes touches and
        // the long-click listener still fires.
        setupCornerTapSecret(rootView)

        initializeApp()

        // Start persistent media service
        startMediaService()

        // Request WRITE_SETTINGS permission if not granted
        requestWriteSettingsPermission()

        // Request battery optimization exemption
        requestBatteryOptimizationExemption()
    }

    /**
     * Asks the system on each onCreate to exempt the app from battery optimization until it is
     * granted. The settings intent needs the package URI, and a device that lacks that screen
     * throws, which is only logged.
     */
    private fun requestBatteryOptimizationExemption() {
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        if (!pm.isIgnoringBatteryOptimizations(packageName)) {
            try {
                val intent = Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                intent.data = Uri.parse("package:$packageName")
                startActivity(intent)
                Log.d(TAG, "Battery optimization exemption requested")
            } catch (e: Exception) {
                Log.w(TAG, "Could not request battery optimization exemption", e)
            }
        } else {
            Log.d(TAG, "Battery optimization already exempted")
        }
    }

    /**
     * Opens the per-app write-settings screen when the permission is missing, and the toast tells
     * the user it is needed for brightness control. canWrite is checked on every launch, so the
     * prompt repeats until the permission is granted.
     */
    private fun requestWriteSettingsPermission() {
        if (!android.provider.Settings.System.canWrite(this)) {
            Log.w(TAG, "WRITE_SETTINGS permission not granted, opening settings")
            try {
                val intent = Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS)
                intent.data = Uri.parse("package:$packageName")
                startActivity(intent)
                android.widget.Toast.makeText(this, "Parlaklık kontrolü için lütfen izni aktif edin", android.widget.Toast.LENGTH_LONG).show()
            } catch (e: Exception) {
                Log.e(TAG, "Error opening settings", e)
            }
        } else {
            Log.d(TAG, "WRITE_SETTINGS permission already granted")
        }
    }

    /**
     * Draws behind the system bars, keeps the screen awake, and hides the status and navigation
     * bars through the compat insets controller. A swipe reveals the bars only transiently.
     */
    private fun setupFullscreen() {
        // Tell the system to draw behind system bars
        WindowCompat.setDecorFitsSystemWindows(window, false)
        
        // Keep screen on
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Get insets controller
        val windowInsetsController =
            WindowCompat.getInsetsController(window, window.decorView)

        // Hide both the system bars
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())

        // A swipe shows the system bars only temporarily
        windowInsetsController.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    /**
     * Legacy immersive-sticky flags, reapplied on resume and whenever the window regains focus, so
     * bars revealed by a swipe or a dialog are hidden again.
     */
    @Suppress("DEPRECATION")
    private fun hideSystemUI() {
        // Immersive sticky fullscreen, navigation hidden
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            or View.SYSTEM_UI_FLAG_FULLSCREEN
            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
    }

    /**
     * Views are looked up first so showStatus and the idle visuals work even without
     * configuration, and the managers are created next. The configuration check then decides
     * whether the socket, playlist, update checks, heartbeat, screenshots and connection monitor
     * start at all.
     */
    private fun initializeApp() {
        config = Config(this)

        // Initialize views
        videoPlayerView = findViewById(R.id.videoPlayerView)
        imageView = findViewById(R.id.imageView)
        statusOverlay = findViewById(R.id.statusOverlay)
        statusText = findViewById(R.id.statusText)
        connectionStatus = findViewById(R.id.connectionStatus)
        versionText = findViewById(R.id.versionText)
        mainTitleContainer = findViewById(R.id.mainTitleContainer)
        copyrightText = findViewById(R.id.copyrightText)
        ipAddressText = findViewById(R.id.ipAddressText)
        logoIcon = findViewById(R.id.logoIcon)
        signalDot = findViewById(R.id.signalDot)
        glowRing = findViewById(R.id.glowRing)
        signalPing = findViewById(R.id.signalPing)
        serverClockText = findViewById(R.id.serverClockText)
        playbackStatusText = findViewById(R.id.playbackStatusText)
        connectionStatusDot = findViewById(R.id.connectionStatusDot)
        trialWatermarkOverlay = findViewById(R.id.trialWatermarkOverlay)
        splashRevealView = findViewById(R.id.splashRevealView)
        auroraWallView = findViewById(R.id.auroraWallView)
        // The lambda reads socketManager on each call, so the aurora uses the local clock until
        // the socket manager exists and the server clock afterwards.
        auroraWallView?.setClockProvider { socketManager?.getServerTime() ?: System.currentTimeMillis() }
        auroraWallView?.start()

        startServerClockUI()
        // Start logo animations
        startLogoAnimations()
        // Starts the splash and its chime. Any later playMedia, native wall or test pattern cuts
        // it short through dismissLaunchSplashImmediately.
        playLaunchSplashAnimation()

        // Set version info
        updateVersionInfo()
        updateIpAddress()
        fetchScreenInfo()
        // This status contains neither an error keyword nor a disconnect keyword, so showStatus
        // marks the connection dot green.
        showStatus("Yükleniyor...", "Bağlanıyor...")

        // Initialize managers
        videoPlayer = VideoPlayer(this)
        imageViewer = ImageViewer(this)
        webViewManager = WebViewManager(this)
        nativeWallRenderer = NativeWallRenderer()
        deviceControl = DeviceControl(this)

        // Initialize player
        videoPlayerView?.let {
            videoPlayer.initialize(it)

            // VideoPlayerView ayarları (kontrolleri gizle)
            it.useController = false
            // Kiosk playback: the transport controls are disabled and hidden so touches never
            // bring them up over the content.
            it.hideController()

            // VideoPlayer listener
            videoPlayer.setPlaybackListener(MainActivityPlaybackListener(this))
        }

        // Initialize WebView
        webView = findViewById(R.id.webView)
        webView?.let {
            webViewManager.initialize(it)
            
            // Initialize MultiTypeMediaPlayer
            val mediaPlayer = MultiTypeMediaPlayer(this)
            // MultiTypeMediaPlayer drives the same WebView that webViewManager initialized. Its
            // errors land in the status overlay, and because the title contains "Hata" they show
            // as the orange error state.
            mediaPlayer.initialize(it)
            mediaPlayer.setListener(MainActivityMediaListener(this))
            multiTypeMediaPlayer = mediaPlayer
        }

        // Load config
        val serverUrl = config.getServerUrl().ifEmpty { getString(R.string.server_url) }
        // An empty stored server URL falls back to the string resource, but screen id and API key
        // have no fallback. A screen id of zero or less counts as missing.
        val screenId = config.getScreenId()
        val apiKey = config.getApiKey()

        // If any value is missing, the activity opens the config screen and returns. socketManager
        // and playlistManager then stay null and none of the loops start, which is why every later
        // use of them goes through ?.
        if (serverUrl.isEmpty() || screenId <= 0 || apiKey.isEmpty()) {
            Log.e(TAG, "Configuration incomplete: serverUrl=$serverUrl, screenId=$screenId, apiKey=${apiKey.isNotEmpty()}")
            openConfig()
            return
        }

        // Initialize socket
        socketManager = SocketManager(serverUrl, screenId, apiKey).apply {
            setListener(this@MainActivity)
            connect()
        }

        // Initialize playlist manager
        playlistManager = PlaylistManager(this, serverUrl, apiKey).apply {
            setListener(this@MainActivity)
        }

        // Initialize update manager and check for updates on startup
        updateManager = UpdateManager(this)
        // The first update check runs 3 s after startup. The periodic loop makes its own first
        // check only 30 minutes later.
        handler.postDelayed({
            Log.d(TAG, "Checking for updates (startup)...")
            updateManager?.checkForUpdate(serverUrl)
        }, 3000) // 3 saniye sonra ilk güncelleme kontrolü

        // Start periodic update check (her 30 dakikada bir kontrol et)
        startPeriodicUpdateCheck(serverUrl)

        // Start heartbeat and screenshot
        startHeartbeat()
        // The heartbeat started above runs immediately and then every 5 s. Screenshots start after
        // the shorter of their interval and 10 s, and the connection monitor waits 5 s before its
        // first check.
        startScreenshot()

        // Start connection monitor
        startConnectionMonitor()
    }

    /**
     * Marks the screen idle and shows a green waiting status. A content command that follows
     * clears the idle flag again in playMedia or playNativeVideoWall.
     */
    override fun onConnected() {
        Log.d(TAG, "Socket connected")
        isIdleState = true
        showStatus("Sunucuya Bağlandı", "İçerik bekleniyor...")
    }

    /**
     * The "Kesildi" keyword in this title makes showStatus pick the red dot, and the connection
     * monitor later clears exactly this text once the socket is back.
     */
    override fun onDisconnected() {
        Log.d(TAG, "Socket disconnected")
        showStatus("Bağlantı Kesildi", "Tekrar deneniyor...")
    }

    /**
     * Messages over 100 characters are cut to 97 plus "...", exactly 100. Each error schedules its
     * own check 5 s later that reconnects only if the socket is still down. A burst of errors
     * therefore yields several checks, and any that run after a successful reconnect do nothing.
     */
    override fun onError(error: String) {
        Log.e(TAG, "Error: $error")
        // Connection hatalarını kullanıcıya daha anlaşılır göster
        runOnUiThread {
            val errorMessage = if (error.length > 100) {
                error.substring(0, 97) + "..."
            } else {
                error
            }
            showStatus("Hata Oluştu", errorMessage)
            
            // 5 saniye sonra tekrar dene
            handler.postDelayed({
                if (socketManager?.isConnected() != true) {
                    Log.d(TAG, "Retrying connection...")
                    socketManager?.connect()
                }
            }, 5000)
        }
    }

    /**
     * Slave-side sync tick. It adds the time the message spent in transit to the master's
     * position, then measures and corrects drift against the native player or, when the WebView is
     * showing, against the page's video.
     */
    override fun onMasterTimeSync(masterScreenId: Int, masterTime: Double, scheduledAtServerTime: Long) {
        if (isSyncMaster) return // Master kendi zamanını zaten raporluyor

        runOnUiThread {
            try {
                // LATENCY COMPENSATION (Istemci Gecikme Telafisi)
                var delayMs = (socketManager?.getServerTime() ?: System.currentTimeMillis()) - scheduledAtServerTime
                // Transit delay is server now minus the server time the tick was scheduled at,
                // clamped to 0..1000 ms. For example, sent at 10 000 and received at 10 300 gives
                // 0.3 s, so a master position of 42.0 s becomes 42.3 s.
                if (delayMs < 0) delayMs = 0
                if (delayMs > 1000) delayMs = 1000 // Aşırı büyük gecikmelerde telafiyi limitle
                
                val delaySec = delayMs / 1000.0
                val compensatedMasterTime = masterTime + delaySec

                // targetTime hesabı
                val isVideo = videoPlayer.isPlaying
                
                if (isVideo) {
                    val currentTime = videoPlayer.getCurrentPosition() / 1000.0
                    val rawDrift = compensatedMasterTime - currentTime
                    val videoDuration = videoPlayer.getDuration() / 1000.0
                    // Loop wrap is removed before smoothing, then the median of recent samples
                    // decides the mode. The same smoothed value is reported and applied, so the
                    // server sees the drift that was acted upon.
                    val normalizedRawDrift = normalizeLoopDrift(rawDrift, videoDuration)
                    val smoothedDrift = pushAndGetMedianDrift(normalizedRawDrift)
                    val correctionMode = getDriftCorrectionMode(smoothedDrift)
                    lastMeasuredDriftSec = smoothedDrift
                    lastDriftCorrectionMode = correctionMode
                    socketManager?.emitDriftReport(
                        smoothedDrift,
                        correctionMode,
                        currentTime,
                        compensatedMasterTime,
                        activeVideoWallRenderMode ?: if (isNativeVideoWallActive) "native" else "compat",
                        "socket-sync"
                    )
                    // The local target is the current position plus the smoothed drift. It differs
                    // from the compensated master time whenever the median or the loop wrap
                    // changed the raw value.
                    val correctedTargetTime = currentTime + smoothedDrift
                    
                    applyNativeVideoDriftCorrection(correctedTargetTime, smoothedDrift)
                    if (correctionMode != "none") {
                        Log.w(
                            TAG,
                            "⏱️ Master Sync correction: mode=$correctionMode medianDrift=${format(smoothedDrift, 3)}s " +
                                "raw=${format(normalizedRawDrift, 3)}s target=${format(correctedTargetTime, 3)}s"
                        )
                    }
                } else if (webView?.visibility == View.VISIBLE) {
                    // WebView API için evaluateJavascript ile şuanki time'ı al
                    webView?.evaluateJavascript("if(window.getVideoCurrentTime) window.getVideoCurrentTime(); else -1;") { result ->
                        val currentTimeStr = result?.replace("\"", "") ?: "-1"
                        // The page answers with a JSON-encoded value; quotes are stripped and
                        // anything unparsable becomes -1, which skips the drift report. Raw drift
                        // is used here without median smoothing, and videoSync receives the
                        // compensated master time whether or not a drift was measured.
                        val currentTime = currentTimeStr.toDoubleOrNull() ?: -1.0
                        
                        if (currentTime >= 0) {
                            val rawDrift = compensatedMasterTime - currentTime
                            val correctionMode = getDriftCorrectionMode(rawDrift)
                            lastMeasuredDriftSec = rawDrift
                            lastDriftCorrectionMode = correctionMode
                            socketManager?.emitDriftReport(
                                rawDrift,
                                correctionMode,
                                currentTime,
                                compensatedMasterTime,
                                activeVideoWallRenderMode ?: "compat",
                                "socket-sync"
                            )
                        }
                        
                        // Web tarafındaki senkron fonksiyonuna hedef zamanı ilet
                        webView?.evaluateJavascript("if(window.videoSync) window.videoSync($compensatedMasterTime);", null)
                    }
                }
            } catch(e: Exception) {
                Log.e(TAG, "Error processing Master Time Sync", e)
            }
        }
    }

    /**
     * Applies the correction for one smoothed drift: a seek for large drift, a small rate change
     * for moderate drift, and normal speed otherwise. The mode is recomputed with the same
     * thresholds, so it matches what the caller reported.
     */
    private fun applyNativeVideoDriftCorrection(localTargetSec: Double, driftSec: Double) {
        val correctionMode = getDriftCorrectionMode(driftSec)
        lastMeasuredDriftSec = driftSec
        lastDriftCorrectionMode = correctionMode
        when (correctionMode) {
            "seek" -> {
                val nowMs = System.currentTimeMillis()
                // A seek is allowed when drift reaches the severe threshold or 2 s have passed
                // since the last seek. Otherwise only the rate is nudged; at the default seek
                // threshold that nudge is the largest step, 6 percent.
                val severeDrift = abs(driftSec) >= syncSevereDriftSec
                val canSeek = severeDrift || nowMs - lastNativeSeekAtMs >= 2000L
                if (!canSeek) {
                    videoPlayer.setPlaybackRate(computeProportionalRate(driftSec))
                    return
                }
                lastNativeSeekAtMs = nowMs
                // Samples taken before the jump describe a position that no longer exists, so the
                // median window starts fresh.
                recentMasterDriftSamples.clear()
                val duration = videoPlayer.getDuration()
                // The target is clamped at zero and wrapped by the duration when the media is
                // longer than 1 s. For example, 65.2 s on a 60 000 ms video seeks to 5 200 ms.
                var targetMs = (localTargetSec * 1000.0).toLong()
                if (targetMs < 0L) targetMs = 0L
                if (duration > 1000L) {
                    targetMs %= duration
                }
                videoPlayer.seekTo(targetMs)
                videoPlayer.setPlaybackRate(1.0f)
            }
            "playback_rate" -> {
                videoPlayer.setPlaybackRate(computeProportionalRate(driftSec))
            }
            else -> {
                videoPlayer.setPlaybackRate(1.0f)
            }
        }
    }

    /**
     * Maps drift into the half-loop range so a looping video that just wrapped does not look a
     * whole loop behind. With a 60 s video, a raw drift of 58 s becomes -2 s and -59 s becomes +1
     * s. Durations of 2 s or less, including zero, return the drift unchanged.
     */
    private fun normalizeLoopDrift(driftSec: Double, durationSec: Double): Double {
        if (durationSec <= 2.0) return driftSec
        val half = durationSec / 2.0
        var normalized = driftSec
        if (normalized > half) {
            normalized -= durationSec
        } else if (normalized < -half) {
            normalized += durationSec
        }
        return normalized
    }

    /**
     * Appends a sample, keeps the newest five and returns the middle of the sorted window. For
     * example, 0.10, 0.90, 0.12, 0.11, 0.13 gives 0.12, so one spike is ignored. With an even
     * count the upper middle is taken, such as the third of four values.
     */
    private fun pushAndGetMedianDrift(driftSec: Double): Double {
        recentMasterDriftSamples.addLast(driftSec)
        while (recentMasterDriftSamples.size > 5) {
            recentMasterDriftSamples.removeFirst()
        }
        val sorted = recentMasterDriftSamples.toList().sorted()
        return sorted[sorted.size / 2]
    }

    /**
     * Comparisons are strict, so a drift exactly equal to a threshold falls into the lower mode.
     */
    private fun getDriftCorrectionMode(driftSec: Double): String {
        val absDrift = abs(driftSec)
        return when {
            absDrift > syncSeekThresholdSec -> "seek"
            absDrift > syncToleranceSec -> "playback_rate"
            else -> "none"
        }
    }

    /**
     * Positive drift means the master is ahead, so playback speeds up; the step grows with drift.
     * For example, 0.20 s gives 1.04 and -0.10 s gives 0.975. Drift under 0.09 s still gets a 1.5
     * percent change whenever the mode is playback_rate.
     */
    private fun computeProportionalRate(driftSec: Double): Float {
        val absDrift = abs(driftSec)
        val deltaRate = when {
            absDrift >= 0.25 -> 0.06f
            absDrift >= 0.15 -> 0.04f
            absDrift >= 0.09 -> 0.025f
            else -> 0.015f
        }
        return if (driftSec > 0.0) 1.0f + deltaRate else 1.0f - deltaRate
    }

    /**
     * Used only for log text. String.format without a locale uses the device's default locale for
     * the decimal separator.
     */
    private fun format(value: Double, digits: Int): String {
        return String.format("%.${digits}f", value)
    }

    /**
     * The whole command switch runs on the UI thread. Unknown command names match no branch and do
     * nothing.
     */
    override fun onCommandReceived(command: String, data: JSONObject?) {
        Log.d(TAG, "Command received: $command")

        runOnUiThread {
            when (command) {
                "screenOn" -> {
                    // Restores full brightness, wakes the screen and recreates the activity.
                    // Recreation runs onDestroy, which disconnects the socket and removes the
                    // loops, and then onCreate builds them again.
                    Log.d(TAG, "Executing Screen ON command")
                    // Wake up screen
                    deviceControl?.setBrightness(100)
                    deviceControl?.wakeScreen(this)
                    // Force reload to apply wake state immediately
                    recreate()
                }
                "screenOff" -> {
                    // Fake sleep: content is stopped and hidden, brightness drops to zero, and the
                    // window background turns black. This handler does not disconnect the socket,
                    // so a later screenOn command can still arrive.
                    Log.d(TAG, "Executing Screen OFF command (Fake Sleep)")
                    
                    // CLEAR CURRENT CONTENT (Siyah ekran)
                    videoPlayer.stop()
                    playlistManager?.stop()
                    webViewManager.stopLoading()
                    webView?.loadUrl("about:blank")
                    videoPlayerView?.visibility = View.GONE
                    webView?.visibility = View.GONE
                    imageView?.visibility = View.GONE
                    mainTitleContainer?.visibility = View.GONE

                    // Turn off actual screen and set brightness
                    deviceControl?.setBrightness(0)
                    deviceControl?.sleepScreen()
                    
                    statusOverlay?.visibility = View.GONE
                    window.decorView.setBackgroundColor(Color.BLACK)
                }
                "reboot" -> {
                    deviceControl?.reboot()
                }
                "request_screenshot" -> {
                    Log.d(TAG, "Manual screenshot requested")
                    takeScreenshotAndSend()
                }
                "brightness" -> {
                    // A missing level defaults to 100 for brightness and to 75 for volume.
                    val level = data?.optInt("level", 100) ?: 100
                    deviceControl?.setBrightness(level)
                }
                "volume" -> {
                    val level = data?.optInt("level", 75) ?: 75
                    deviceControl?.setVolume(level)
                }
                "reload" -> {
                    recreate()
                }
                "play_playlist" -> {
                    // Accepts either playlist_id or playlistId, and ignores an id of zero or a
                    // missing one. Direct media and any wall state are cleared first, so the
                    // heartbeat reports the playlist.
                    val playlistId = data?.optInt("playlist_id", data.optInt("playlistId", 0)) ?: 0
                    if (playlistId > 0) {
                        // Playlist güncellendiğinde direkt medya oynatmayı durdur
                        isDirectMediaPlaying = false
                        directMediaUrl = null
                        directMediaType = null
                        directMediaName = null
                        clearNativeVideoWallState()
                        clearVideoWallSyncTracking()
                        
                        val playlistItems = data?.optJSONArray("playlistItems")
                        val loop = data?.optBoolean("loop", true) ?: true
                        val startAt = data?.optLong("startAt", 0L) ?: 0L
                        
                        // Prefers items sent with the command and applies the loop flag to them.
                        // Otherwise the playlist is fetched by id and its looping flag is left as
                        // it was.
                        val startTask = Runnable {
                            if (playlistItems != null && playlistItems.length() > 0) {
                                Log.d(TAG, "Playlist: using socket playlistItems (${playlistItems.length()} items)")
                                playlistManager?.loadPlaylistFromItems(playlistId, playlistItems)
                                playlistManager?.isLooping = loop
                            } else {
                                Log.d(TAG, "Playlist: fetching from API (playlistId=$playlistId)")
                                playlistManager?.loadPlaylist(playlistId)
                            }
                        }

                        // startAt is compared with the server clock. For example, a startAt 5 000
                        // ms ahead delays loading by 5 000 ms, while a startAt in the past loads
                        // at once instead of being skipped.
                        if (startAt > 0) {
                            val now = socketManager?.getServerTime() ?: System.currentTimeMillis()
                            val delayMs = startAt - now
                            if (delayMs > 0) {
                                Log.d(TAG, "⏱️ Waiting ${delayMs}ms before loading playlist (startAt: $startAt, serverTime: $now)")
                                handler.postDelayed(startTask, delayMs)
                            } else {
                                Log.d(TAG, "⏳ startAt is in the past by ${abs(delayMs)}ms, loading playlist immediately.")
                                startTask.run()
                            }
                        } else {
                            startTask.run()
                        }
                    }
                }
                "play_media" -> {
                    // optString returns an empty string rather than null for a missing key, so the
                    // elvis only catches a null payload.
                    val mediaUrl = data?.optString("mediaUrl") ?: return@runOnUiThread
                    val mediaType = data.optString("mediaType", "video")
                    val mediaName = data.optString("mediaName", "")
                    val renderMode = data.optString("renderMode", "compat")
                    Log.d(TAG, "play_media event received: mediaUrl=$mediaUrl, mediaType=$mediaType, mediaName=$mediaName")

                    // A compat wall page arriving while a native wall is playing would replace the
                    // synchronized native playback, so it is dropped.
                    if (isNativeVideoWallActive && isCompatVideoWallUrl(mediaUrl)) {
                        Log.d(TAG, "Ignoring compat Video Wall URL because native wall is active")
                        return@runOnUiThread
                    }
                    // Playlist'i durdur - direkt medya oynatıldığında playlist arka planda çalışmaya devam etmesin
                    playlistManager?.stop()
                    // Direkt medya oynatıldığını işaretle ve media URL'i sakla
                    directMediaUrl = mediaUrl
                    directMediaType = mediaType
                    // Without a name in the payload, the file name is taken from the URL; for
                    // example, a path ending in "My%20Clip.mp4" shows as "My Clip".
                    directMediaName = mediaName.ifEmpty { extractMediaName(mediaUrl) }
                    isDirectMediaPlaying = true
                    // Master Sync durumunu oku
                    isSyncMaster = data.optBoolean("isMaster", false)
                    if (isSyncMaster) {
                        startMasterSyncReporting()
                    } else {
                        stopMasterSyncReporting()
                    }
                    // serverStartTime (mutlak UNIX ms) öncelikli; yoksa startTime kullanılır.
                    val playStartAt = data.optLong("startAt", data.optLong("startTime", 0L))
                    val syncId = data.optString("syncId").takeIf { it.isNotBlank() }
                    // Passes the start instant, where startAt wins over startTime, and a sync id
                    // that becomes null when blank.
                    playMedia(mediaUrl, mediaType, playStartAt, syncId, renderMode)
                }
                "play_videowall" -> {
                    // Same master handling as play_media, but it reads only startTime and defaults
                    // renderMode to "web". It leaves the playlist and the direct-media fields
                    // untouched.
                    val mediaUrl = data?.optString("mediaUrl") ?: return@runOnUiThread
                    val mediaType = data.optString("mediaType", "video")
                    val syncOffset = data.optLong("startTime", 0L)
                    // Master Sync durumunu oku
                    isSyncMaster = data.optBoolean("isMaster", false)
                    if (isSyncMaster) {
                        startMasterSyncReporting()
                    } else {
                        stopMasterSyncReporting()
                    }
                    val syncId = data.optString("syncId").takeIf { it.isNotBlank() }
                    val renderMode = data.optString("renderMode", "web")
                    playMedia(mediaUrl, mediaType, syncOffset, syncId, renderMode)
                }
                "play_videowall_native" -> {
                    val payload = data ?: return@runOnUiThread
                    playNativeVideoWall(payload)
                }
                "prepare_videowall" -> {
                    // Phase one of a two-phase wall start: the media is loaded ahead of time and
                    // the server is told when this screen is ready. Video and web content get
                    // timeout fallbacks that send ready anyway.
                    val syncId = data?.optString("syncId") ?: return@runOnUiThread
                    val mediaUrl = data.optString("mediaUrl").takeIf { it.isNotBlank() } ?: return@runOnUiThread
                    val mediaType = data.optString("mediaType", "video")
                    
                    // Zamanlamayı eşitlemek için güncel sunucu saatini iste
                    socketManager?.requestSyncTime()
                    
                    Log.d(TAG, "📦 [Phase 1] Preparing sync $syncId: $mediaUrl")
                    pendingSyncId = syncId

                    // Medya URL'sini tam haline getir
                    val fullUrl = try {
                        // Falls back to a plain base-plus-path join if UrlHelper throws.
                        UrlHelper.buildMediaUrl(config.getServerUrl(), mediaUrl)
                    } catch (e: Exception) {
                        // Fallback to simple concatenation
                        buildFullUrl(mediaUrl)
                    }

                    // Server clock minus local clock in ms, positive when the server is ahead, and
                    // 0 without a socket manager.
                    val offsetTime = socketManager?.let {
                        it.getServerTime() - System.currentTimeMillis()
                    } ?: 0L

                    if (mediaType == "video") {
                        // ExoPlayer ile pre-cache
                        CoroutineScope(Dispatchers.IO).launch {
                            // Video is pre-cached on an IO coroutine, so the UI thread is not
                            // blocked during the download.
                            CommandUrlTask(fullUrl, this@MainActivity, syncId).run()
                        }
                        
                        // Yedek: 35 saniye içinde hazır bildirimi gitmezse timeout'ta ready döndür ki sessiz ekran kalmasın
                        handler.postDelayed({
                            // The 35 s fallback emits ready only if pendingSyncId still holds this
                            // id. It stays silent once the field has been cleared or replaced by a
                            // newer prepare or a direct play.
                            if (pendingSyncId == syncId) {
                                Log.w(TAG, "⏰ [Phase 1] ExoPlayer pre-cache timeout fallback ready: $syncId")
                                socketManager?.emitMediaReady(syncId)
                                pendingSyncId = null
                            }
                        }, 35000)
                    } else if (mediaType == "image") {
                        multiTypeMediaPlayer.showImage(fullUrl, 0L, offsetTime)
                    } else {
                        // HTML/URL/WEB gibi tipler için MultiTypePlayer ile on-load
                        multiTypeMediaPlayer.loadUrl(fullUrl, 0L)
                    }
                    
                    // URL ve web içerik için 2.5s sonra hâlâ bekleniyorsa fallback emitMediaReady gönder
                    if (mediaType == "url" || mediaType == "web") {
                        // Web content gets a much shorter 2.5 s fallback. The image and html types
                        // have no fallback in this branch.
                        handler.postDelayed({
                            if (pendingSyncId == syncId) {
                                Log.d(TAG, "⏰ Triggering fallback ready for web content: $syncId")
                                socketManager?.emitMediaReady(syncId)
                                pendingSyncId = null
                            }
                        }, 2500)
                    }
                }
                "show_test_pattern" -> {
                    showTestPattern(data ?: JSONObject())
                }
                "stop" -> {
                    // Clears direct media, master reporting and all wall state before showing the
                    // idle screen, so applyShowDebugVisibility finds no content and brings back
                    // the idle title and aurora.
                    isDirectMediaPlaying = false
                    directMediaUrl = null
                    directMediaType = null
                    directMediaName = null
                    isSyncMaster = false
                    stopMasterSyncReporting()
                    clearNativeVideoWallState()
                    clearVideoWallSyncTracking()
                    showIdleVisualState("Durduruldu", "İçerik bekleniyor...")
                }
                "sync_current_state" -> {
                    // The snapshot names the command that is current on the other screens, in the
                    // same command/params form as the command event, and it is replayed here.
                    val current = data?.optString("command").orEmpty()
                    if (current.isNotEmpty() && current != "sync_current_state") {
                        onCommandReceived(current, data?.optJSONObject("params"))
                    }
                }
                "clear_video_cache" -> {
                    // Cache clearing runs on an IO coroutine, off the UI thread.
                    CoroutineScope(Dispatchers.IO).launch {
                        ClearVideoCacheTask(this@MainActivity).run()
                    }
                }
            }
        }
    }

    override fun onPlaylistEnded() {
        Log.d(TAG, "Playlist ended")
        runOnUiThread {
            // PlaylistManager'a erişim için
            val playlistMgr = playlistManager
            // Looping needs a current playlist. A restart resets the index to 0 and plays the
            // first item; otherwise the idle screen is shown, and it also stops the playlist.
            if (playlistMgr?.currentPlaylist != null && playlistMgr.isLooping) {
                Log.d(TAG, "Restarting playlist (loop enabled)")
                // Playlist'i ilk item'a döndür ve tekrar başlat
                playlistMgr.setCurrentIndex(0)
                playlistMgr.playCurrentMedia()
            } else {
                Log.d(TAG, "Playlist ended, no loop")
                showIdleVisualState("Playlist Bitti", "İçerik bekleniyor...")
            }
        }
    }

    override fun onMediaChanged(media: Media, index: Int) {
        Log.d(TAG, "Playlist media changed: name=${media.effectiveName}, index: $index, type: ${media.type}, id=${media.id}")
        Log.d(TAG, "Media filePath fields: filePath=${media.filePathValue}, filepath=${media.filepath}")

        // Durum bildirimini hemen gönder
        sendCurrentStatus()

        // Status goes out before URL resolution, so the server sees the new index at once instead
        // of after the next 5 s heartbeat.
        val filePath = media.effectiveFilePath
        Log.d(TAG, "Effective filePath: $filePath, isNullOrBlank: ${filePath.isNullOrBlank()}")

        if (!filePath.isNullOrBlank()) {
            try {
                // Medya URL'sini tam haline getir
                val fullUrl = when {
                    media.type.lowercase() == "url" && (filePath.startsWith("http://", ignoreCase = true) || 
                                                        filePath.startsWith("https://", ignoreCase = true) || 
                                                        filePath.startsWith("file://", ignoreCase = true)) -> {
                        Log.d(TAG, "URL type media with full URL: $filePath")
                        filePath
                    }
                    media.type.lowercase() == "url" -> {
                        // URL type ama tam URL değil, server URL ile birleştir
                        Log.w(TAG, "URL type media but not full URL, combining with server URL: $filePath")
                        val baseUrl = config.getServerUrl().trimEnd('/')
                        val mediaPath = if (filePath.startsWith("/")) filePath else "/$filePath"
                        val combined = baseUrl + mediaPath
                        Log.d(TAG, "Combined URL for URL type: $combined")
                        combined
                    }
                    media.type.lowercase() == "web" && (filePath.startsWith("<") || filePath.contains("<!DOCTYPE", ignoreCase = true) || filePath.contains("<html", ignoreCase = true)) -> {
                        // Web type media with HTML content
                        Log.d(TAG, "Web type media with HTML content (length: ${filePath.length})")
                        filePath
                    }
                    media.type.lowercase() == "image" -> {
                        // Image için özel işlem - URL helper kullan
                        when {
                            filePath.startsWith("http://", ignoreCase = true) || 
                            filePath.startsWith("https://", ignoreCase = true) || 
                            filePath.startsWith("file://", ignoreCase = true) -> {
                                Log.d(TAG, "Image filePath is already a full URL: $filePath")
                                filePath
                            }
                            else -> {
                                val combined = UrlHelper.buildMediaUrl(config.getServerUrl(), filePath)
                                Log.d(TAG, "Image URL combined: $combined")
                                combined
                            }
                        }
                    }
                    filePath.startsWith("http://", ignoreCase = true) || 
                    filePath.startsWith("https://", ignoreCase = true) || 
                    filePath.startsWith("file://", ignoreCase = true) -> {
                        Log.d(TAG, "Media filePath is already a full URL: $filePath")
                        filePath
                    }
                    else -> {
                        // Genel durum: UrlHelper kullan
                        val combined = UrlHelper.buildMediaUrl(config.getServerUrl(), filePath)
                        Log.d(TAG, "Media URL combined: $combined")
                        combined
                    }
                }

                Log.d(TAG, "Playing media URL: $fullUrl, type: ${media.type}")
                hideStatus() // Status saklanıyor
                // Playlist items always start with offset 0, meaning no synchronized start
                // instant.
                playMedia(fullUrl, media.type, 0L)
            } catch (e: Exception) {
                Log.e(TAG, "Error building media URL", e)
                e.printStackTrace()
                showStatus("Hata Oluştu", "Medya URL oluşturulamadı: ${e.message}")
                // Hata durumunda sonraki medyaya geç
                handler.postDelayed({
                    // On a bad item the error stays visible for 2 s, then the playlist skips
                    // ahead, so one broken entry does not halt the loop.
                    playlistManager?.next()
                }, 2000)
            }
        } else {
            Log.e(TAG, "Media filePath is null or blank for media: ${media.effectiveName} (ID: ${media.id})")
            showStatus("Hata Oluştu", "Medya dosya yolu bulunamadı: ${media.effectiveName}")
            // Hata durumunda sonraki medyaya geç
            handler.postDelayed({
                playlistManager?.next()
            }, 2000)
        }
    }

    /**
     * A playlist pushed over the socket is loaded without an API fetch. Exceptions become an error
     * status instead of escaping the callback.
     */
    override fun onPlaylistReceived(playlistId: Int, playlistItems: JSONArray) {
        Log.d(TAG, "Playlist received: playlistId=$playlistId, items=${playlistItems.length()}")
        
        runOnUiThread {
            try {
                // Socket'ten gelen playlist verisini PlaylistManager'a yükle
                playlistManager?.loadPlaylistFromItems(playlistId, playlistItems)
            } catch (e: Exception) {
                Log.e(TAG, "Error handling playlist received", e)
                showStatus("Hata Oluştu", e.message ?: "Playlist yüklenemedi")
            }
        }
    }

    override fun onPlaylistUpdate(playlistId: Int) {
        Log.d(TAG, "Playlist update: $playlistId")
        runOnUiThread {
            // The update notice carries only an id, so the playlist is fetched again through the
            // API.
            playlistManager?.loadPlaylist(playlistId)
        }
    }

    /**
     * Resolves the URL on the calling thread, then hands off to playMedia with no start time. The
     * HTML detection here is case-sensitive, unlike in onMediaChanged.
     */
    override fun onMediaUpdate(mediaUrl: String, mediaType: String) {
        Log.d(TAG, "Media update received: mediaUrl=$mediaUrl, type=$mediaType, urlLength=${mediaUrl.length}")
        
        // Medya URL'sini tam haline getir
        val fullUrl = when {
            mediaUrl.startsWith("http://", ignoreCase = true) || 
            mediaUrl.startsWith("https://", ignoreCase = true) || 
            mediaUrl.startsWith("file://", ignoreCase = true) -> {
                Log.d(TAG, "Media URL is already full URL")
                mediaUrl
            }
            mediaType.lowercase() == "web" && (mediaUrl.startsWith("<") || mediaUrl.contains("<!DOCTYPE") || mediaUrl.contains("<html")) -> {
                // Web type media with HTML content
                Log.d(TAG, "Web type media with HTML content (length: ${mediaUrl.length})")
                mediaUrl
            }
            else -> {
                try {
                    val combined = UrlHelper.buildMediaUrl(config.getServerUrl(), mediaUrl)
                    Log.d(TAG, "Media URL built with UrlHelper: $combined")
                    combined
                } catch (e: Exception) {
                    Log.e(TAG, "Error building media URL with UrlHelper", e)
                    // Fallback: manuel birleştirme
                    val baseUrl = config.getServerUrl().trimEnd('/')
                    val mediaPath = if (mediaUrl.startsWith("/")) mediaUrl else "/$mediaUrl"
                    baseUrl + mediaPath
                }
            }
        }

        Log.d(TAG, "Final media URL: $fullUrl, type: $mediaType")
        playMedia(fullUrl, mediaType, 0L)
    }

    override fun onSettingsUpdate(settings: JSONObject) {
        Log.d(TAG, "Settings update")
        runOnUiThread {
            applySettingsUpdate(settings)
        }
    }

    /**
     * Each key is optional and applied independently. The whole update sits in one try, so an
     * exception skips the remaining keys and is only logged.
     */
    private fun applySettingsUpdate(settings: JSONObject) {
        try {
            // Either key name is accepted, and values outside 0..100 are ignored rather than
            // clamped.
            optIntSetting(settings, "brightness", "default_brightness")?.let { brightness ->
                if (brightness in 0..100) {
                    deviceControl?.setBrightness(brightness)
                }
            }

            // Volume goes to the device, and to the native player only while the current wall
            // video has audio enabled; a muted wall stays muted.
            optIntSetting(settings, "volume", "master_volume")?.let { volume ->
                if (volume in 0..100) {
                    deviceControl?.setVolume(volume)
                    masterVolumeFloat = (volume / 100f).coerceAtLeast(0f)
                    if (currentVideoAudioEnabled) {
                        videoPlayer.setVolume(masterVolumeFloat)
                    }
                }
            }

            // Senkron ayarları (admin panelden runtime override için)
            optIntSetting(settings, "sync_tolerance_ms")?.let { ms ->
                syncToleranceSec = ms.coerceIn(30, 250) / 1000.0
            }
            // Millisecond sync settings are clamped, then converted to seconds: tolerance to
            // 30..250, seek threshold to 150..2000, severe drift to 500..5000. For example,
            // sync_tolerance_ms 10 becomes 0.03 s and sync_seek_threshold_ms 5000 becomes 2.0 s.
            optIntSetting(settings, "sync_seek_threshold_ms")?.let { ms ->
                syncSeekThresholdSec = ms.coerceIn(150, 2000) / 1000.0
            }
            optIntSetting(settings, "sync_severe_drift_ms")?.let { ms ->
                syncSevereDriftSec = ms.coerceIn(500, 5000) / 1000.0
            }
            optIntSetting(settings, "video_cache_max_mb")?.let { mb ->
                VideoCacheHelper.setMaxCacheMb(mb)
            }

            // Zero or negative values disable the loop, and other values are clamped to 5..600 s;
            // for example, 2 becomes 5 000 ms. The loop restarts only when the interval actually
            // changes, so repeating the same value does not reset its timer.
            optIntSetting(settings, "screenshot_interval_sec")?.let { sec ->
                val ms = if (sec <= 0) 0L else sec.coerceIn(5, 600) * 1000L
                if (ms != screenshotIntervalMs) {
                    screenshotIntervalMs = ms
                    startScreenshot()
                }
            }

            // Accepts a boolean, the number 1, or the strings "true" and "1". A missing key or any
            // other type keeps the current value, and visibility is reapplied either way.
            val showDebugRaw = settings.opt("show_screen_debug")
            showScreenDebug = when (showDebugRaw) {
                is Boolean -> showDebugRaw
                is Int -> showDebugRaw == 1
                is String -> showDebugRaw.lowercase() == "true" || showDebugRaw == "1"
                else -> showScreenDebug
            }
            applyShowDebugVisibility()

            // Watermark
            val wmOverride = settings.optInt("watermark_override", -999)
            // -999 marks an absent key, so the watermark is touched only when an override is sent.
            // -1 clears the override and lets the subscription status decide.
            if (wmOverride != -999) {
                val override = if (wmOverride == -1) null else wmOverride
                val status = settings.optString("subscription_status", currentSubscriptionStatus)
                if (status.isNotEmpty()) currentSubscriptionStatus = status
                updateWatermark(currentSubscriptionStatus, override)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error updating settings", e)
        }
    }

    /**
     * Returns the first key that holds a usable number. Number values are truncated (75.9 gives
     * 75) and strings are trimmed and parsed; an unparsable string or any other type moves on to
     * the next key. Null means no key matched.
     */
    private fun optIntSetting(settings: JSONObject, vararg keys: String): Int? {
        for (key in keys) {
            if (!settings.has(key) || settings.isNull(key)) continue
            when (val value = settings.opt(key)) {
                is Number -> return value.toInt()
                is String -> value.trim().toIntOrNull()?.let { return it }
            }
        }
        return null
    }

    /**
     * Runs immediately and then every 5 s, sending status and refreshing the IP label. It keeps
     * rescheduling itself until onDestroy removes it.
     */
    private fun startHeartbeat() {
        heartbeatRunnable = object : Runnable {
            override fun run() {
                // Send current status via socket
                sendCurrentStatus()
                updateIpAddress()
                handler.postDelayed(this, 5000) // Send status every 5 seconds
            }
        }
        handler.post(heartbeatRunnable!!)
    }

    private fun startConnectionMonitor() {
        connectionMonitorRunnable = object : Runnable {
            override fun run() {
                if (socketManager == null) {
                    handler.postDelayed(this, 15000)
                    return
                }

                // A disconnected socket shows the red "Kopuk" status and asks the socket manager
                // to reconnect if the socket has been stale for 25 s. Exceptions are logged, so
                // the loop still reposts itself.
                if (socketManager?.isConnected() != true) {
                    Log.w(TAG, "Connection Monitor: Socket disconnected. Checking stale reconnect...")
                    showStatus("Bağlantı Kopuk", "Yeniden bağlanılıyor...")
                    
                    try {
                        socketManager?.reconnectIfStale(25000L)
                    } catch (e: Exception) {
                        Log.e(TAG, "Connection Monitor: Error reconnecting", e)
                    }
                } else {
                    Log.d(TAG, "Connection Monitor: Connection stable")
                    // Eğer açık bir bağlantı kesildi mesajı varsa temizle
                    if (statusOverlay?.visibility == View.VISIBLE && statusText?.text == "Bağlantı Kesildi") {
                        // Only the exact disconnect text set by onDisconnected is cleared here;
                        // error statuses stay visible on a healthy connection.
                        hideStatus()
                    }
                }

                handler.postDelayed(this, 15000) // Check every 15 seconds
            }
        }
        handler.postDelayed(connectionMonitorRunnable!!, 5000) // Başlangıçtan 5 sn sonra başla
    }

    /**
     * Nothing is sent while the socket is disconnected. Playlist playback takes precedence over
     * direct media, and with neither only currentMedia and isPlaying false go out.
     */
    private fun sendCurrentStatus() {
        if (socketManager?.isConnected() == true) {
            try {
                val status = JSONObject().apply {
                    put("currentMedia", "app")
                }

                var statusAdded = false

                when {
                    playlistManager?.isPlaylistPlaying == true -> {
                        val playlist = playlistManager?.currentPlaylist
                        playlist?.let {
                            status.put("playlistId", it.id)
                            status.put("playlistName", it.name)
                        }
                        status.put("currentIndex", playlistManager?.getCurrentIndex() ?: 0)

                        playlistManager?.getCurrentMediaItem()?.let { item ->
                            status.put("currentMediaId", item.mediaId)
                            status.put("duration", item.duration)
                        }

                        status.put("totalItems", playlistManager?.getTotalItems() ?: 0)
                        status.put("isPlaying", true)
                        statusAdded = true
                    }

                    isDirectMediaPlaying -> {
                        status.put("playlistName", directMediaName ?: "Video Wall")
                        status.put("mediaType", directMediaType ?: "video")
                        status.put("isPlaying", true)
                        status.put("isVideoWall", true)
                        status.put("videoWallMode", if (isNativeVideoWallActive) "native" else "compat")
                        // The position comes from the native player only, so WebView-driven walls
                        // report 0.
                        status.put("playbackPosition", if (videoPlayer.isPlaying) videoPlayer.getCurrentPosition() / 1000.0 else 0)
                        activeVideoWallSyncId?.let { status.put("syncId", it) }
                        activeVideoWallRenderMode?.let { status.put("renderMode", it) }
                        status.put("clockSource", "socket-sync")
                        status.put("clockOffsetMs", socketManager?.getClockOffsetMs() ?: 0L)
                        lastMeasuredDriftSec?.let { status.put("lastDriftSec", it) }
                        lastDriftCorrectionMode?.let { status.put("driftCorrectionMode", it) }
                        statusAdded = true
                    }

                }

                if (!statusAdded) {
                    status.put("isPlaying", false)
                }

                socketManager?.sendStatusUpdate(status)
                Log.d(TAG, "Status update sent: $status")
            } catch (e: Exception) {
                Log.e(TAG, "Error generating status update", e)
            }
        }
    }

    /**
     * Finishing this activity runs onDestroy, which stops its loops and disconnects the socket.
     */
    private fun openConfig() {
        val intent = Intent(this, ConfigActivity::class.java)
        startActivity(intent)
        finish()
    }

    /**
     * Reapplies immersive mode and re-requests the media service on every resume. The aurora
     * restarts only when the screen is idle or the aurora is already visible, pairing with the
     * stop in onPause.
     */
    override fun onResume() {
        super.onResume()
        hideSystemUI()
        
        // Ensure service is still running
        startMediaService()

        if (isIdleState || auroraWallView?.visibility == View.VISIBLE) {
            auroraWallView?.start()
        }
    }

    override fun onPause() {
        super.onPause()
        auroraWallView?.stop()
    }

    /**
     * Hidden config shortcut: five taps in the top-left 15 % by 15 % of the view within 4 s of the
     * first tap. On a 1080 by 1920 screen that corner is 162 by 288 px. A tap elsewhere resets the
     * count, and a tap after the 4 s window restarts the count at 1.
     */
    private fun setupCornerTapSecret(root: View) {
        var tapCount = 0
        var firstTapAt = 0L

        root.setOnTouchListener { view, event ->
            if (event.action != MotionEvent.ACTION_DOWN) {
                return@setOnTouchListener false
            }

            val cornerSize = view.width * 0.15f
            val cornerHeight = view.height * 0.15f
            val isTopLeft = event.x <= cornerSize && event.y <= cornerHeight
            if (!isTopLeft) {
                tapCount = 0
                return@setOnTouchListener false
            }

            val now = System.currentTimeMillis()
            if (tapCount == 0 || now - firstTapAt > 4000L) {
                tapCount = 1
                firstTapAt = now
            } else {
                tapCount += 1
            }

            if (tapCount >= 5) {
                tapCount = 0
                openConfig()
            }

            // Not consuming the event keeps the long-click shortcut and normal touch handling
            // working.
            false
        }
    }

    /**
     * Builds the label "<name> - v<version> (<code>)", with the name defaulting to "Ekran <screen
     * id>". The code is 0 and the name "Unknown" when the lookup fails. A call with no argument
     * resolves to the parameterless private overload, so this one runs only when a caller passes
     * an argument.
     */
    fun updateVersionInfo(default: String? = null) {
        var versionCode = 0L
        val versionName: String = try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            val name: String = packageInfo.versionName
            try {
                versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    packageInfo.longVersionCode
                } else {
                    @Suppress("DEPRECATION")
                    packageInfo.versionCode.toLong()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                versionCode = 0L
            }
            name
        } catch (e: Exception) {
            e.printStackTrace()
            "Unknown"
        }

        val name = default ?: "Ekran ${config.getScreenId()}"

        versionText?.text =
            "$name - v$versionName ($versionCode)"
    }

    /**
     * An explicit override of 0 hides the watermark and 1 shows it. Otherwise only "active" hides
     * it; for example, "trial" with no override shows it.
     */
    fun updateWatermark(status: String, override: Int?) {
        val showWatermark = when {
            override == 0 -> false
            override == 1 -> true
            status != "active" -> true
            else -> false
        }

        trialWatermarkOverlay?.visibility = if (showWatermark) View.VISIBLE else View.GONE
    }

    /**
     * Uses the configured screen name when one is set, otherwise just the version string. Any
     * failure shows "v?".
     */
    private fun updateVersionInfo() {
        try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            val versionName = packageInfo.versionName
            val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode
            }

            // Get screen name from config
            val screenName = config.getScreenName()

            val versionInfo = "v$versionName ($versionCode)"

            versionText?.let {
                val displayText = if (screenName.isNotEmpty()) {
                    "$screenName - $versionInfo"
                } else {
                    versionInfo
                }
                it.text = displayText
            }
        } catch (e: Exception) {
            versionText?.text = "v?"
        }
    }

    /**
     * Runs only with a complete configuration, and uses the stored server URL without the resource
     * fallback that initializeApp applies.
     */
    private fun fetchScreenInfo() {
        val screenId = config.getScreenId()
        val apiKey = config.getApiKey()
        val serverUrl = config.getServerUrl()

        if (screenId > 0 && apiKey.isNotEmpty() && serverUrl.isNotEmpty()) {
            CoroutineScope(Dispatchers.IO).launch {
                FetchScreenInfoTask(serverUrl, screenId, apiKey, this@MainActivity).run()
            }
        }
    }

    /**
     * Keeps the last path segment, drops the extension and URL-decodes the rest. A name without a
     * dot stays whole, and a decode failure yields "Video Wall".
     */
    private fun extractMediaName(mediaUrl: String): String {
        return try {
            // URL'den dosya adını çıkar
            var fileName = mediaUrl
            // Son "/" öncesindeki yolu kaldır
            fileName = fileName.substringAfterLast("/")
            // Uzantıyı kaldır
            fileName = fileName.substringBeforeLast(".")
            // URL decode (örn. %20 -> boşluk)
            fileName = java.net.URLDecoder.decode(fileName, "UTF-8")
            fileName
        } catch (e: Exception) {
            "Video Wall"
        }
    }

    /**
     * Checks every 30 minutes. The first check also waits 30 minutes, since initializeApp already
     * runs one 3 s after startup.
     */
    private fun startPeriodicUpdateCheck(serverUrl: String) {
        // Her 30 dakikada bir güncelleme kontrolü yap
        val checkInterval = 30 * 60 * 1000L // 30 dakika (milliseconds)
        
        updateCheckRunnable = object : Runnable {
            override fun run() {
                Log.d(TAG, "Periodic update check...")
                updateManager?.checkForUpdate(serverUrl)
                handler.postDelayed(this, checkInterval)
            }
        }
        
        handler.postDelayed(updateCheckRunnable!!, checkInterval)
    }

    /**
     * Removing the old runnable first keeps a single loop alive across interval changes. The first
     * capture comes after the shorter of the interval and 10 s; for example, a 30 s interval gives
     * a capture at 10 s and then every 30 s. The runnable also re-checks the interval, so a
     * disabled loop stops itself.
     */
    private fun startScreenshot() {
        screenshotRunnable?.let { handler.removeCallbacks(it) }
        if (screenshotIntervalMs <= 0L) {
            Log.d(TAG, "Periodic screenshots disabled (manual mode)")
            return
        }
        screenshotRunnable = object : Runnable {
            override fun run() {
                if (screenshotIntervalMs <= 0L) return
                takeScreenshotAndSend()
                handler.postDelayed(this, screenshotIntervalMs)
            }
        }
        handler.postDelayed(screenshotRunnable!!, minOf(screenshotIntervalMs, 10_000L))
    }

    private fun takeScreenshotAndSend() {
        // Video wall aktifken ekran görüntüsü alınmaz
        if (isNativeVideoWallActive || activeVideoWallSyncId != null) {
            // Captures are skipped during any wall playback, whether native or tracked by a sync
            // id.
            return
        }
        val rootView = window.decorView.rootView
        // The capture runs in a main-thread coroutine because it reads the view hierarchy.
        CoroutineScope(Dispatchers.Main).launch {
            takeScreenshotAndSend(rootView)
        }
    }

    /**
     * Central player for every non-native path. It records the start time, clears the idle flag
     * and status, and replaces the active sync tracking. Then, on the UI thread, it clears native
     * wall state, builds an absolute URL, hides all surfaces and shows the one for the media type.
     * Playlist items also schedule their own advance.
     */
    private fun playMedia(url: String, type: String, clockOffset: Long = 0L, syncId: String? = null, renderMode: String? = null) {
        this.lastStartAt = clockOffset
        isIdleState = false
        hideStatus()
        
        // Failsafe: Direct play geldiğinde pendingSyncId'yi temizle
        pendingSyncId = null
        // Clearing pendingSyncId supersedes any pending prepare phase, so its timeouts find no
        // matching id. The new sync id and render mode replace the old ones.
        activeVideoWallSyncId = syncId
        activeVideoWallRenderMode = renderMode
        
        // Sunucu–istemci clock offset'ini WebView'e aktar (JS window.serverTimeOffset)
        val offset = socketManager?.let { it.getServerTime() - System.currentTimeMillis() } ?: 0L
        // Exposes the server-minus-local offset, in ms, to the page as window.serverTimeOffset.
        webView?.evaluateJavascript("window.serverTimeOffset = $offset;", null)

        // playbackStatusText güncellemesini başlat
        startPlaybackStatusUI()

        // Run UI updates on main thread
        runOnUiThread {
            dismissLaunchSplashImmediately()
            setIdleAuroraVisible(false)
            clearNativeVideoWallState()
            mainTitleContainer?.visibility = View.GONE
            copyrightText?.visibility = View.GONE
            val typeLower = type.lowercase()

            // URL kontrolü - eğer yoksa serverUrl ile birleştir
            val fullUrl = if (url.startsWith("http://", ignoreCase = true) || 
                              url.startsWith("https://", ignoreCase = true) || 
                              url.startsWith("file://", ignoreCase = true) ||
                              // Inline markup of web/html content is loaded as it is
                              ((typeLower == "web" || typeLower == "html") &&
                                  (url.startsWith("<") || url.contains("<!DOCTYPE", ignoreCase = true) || url.contains("<html", ignoreCase = true)))) {
                Log.d(TAG, "playMedia: URL is already full URL: $url")
                url
            } else {
                val baseUrl = config.getServerUrl().trimEnd('/')
                val mediaPath = if (url.startsWith("/")) url else "/$url"
                val combined = baseUrl + mediaPath
                Log.d(TAG, "playMedia: Built full URL: $combined (from: $url)")
                combined
            }
            
            Log.d(TAG, "playMedia called: originalUrl=$url, fullUrl=$fullUrl, type=$typeLower")

            // VideoPlayer'ı temizle - sadece video için gerekli, diğerlerinde WebView kullanılacak
            if (typeLower != "video") {
                try {
                    // Only video keeps the ExoPlayer attached to the view; for other types the
                    // player is cleared and detached from the PlayerView.
                    videoPlayer.clear()
                    videoPlayerView?.player = null  // PlayerView'dan da kaldır
                    Log.d(TAG, "VideoPlayer cleared for non-video media: $typeLower")
                } catch (e: Exception) {
                    Log.w(TAG, "Error clearing VideoPlayer", e)
                }
            } else {
                // Video için player view'ı tekrar VideoPlayer'dan al
                videoPlayerView?.let {
                    val player = videoPlayer.getPlayer()
                    if (player != null) {
                        it.player = player
                        Log.d(TAG, "VideoPlayer reattached to PlayerView")
                    }
                }
            }

            // Hide all views
            videoPlayerView?.visibility = View.GONE
            imageView?.visibility = View.GONE
            webView?.visibility = View.GONE

            // Each branch shows only the WebView, or the ImageView for unknown types. A blank URL
            // returns early, which also skips scheduling the next item.
            when (typeLower) {
                "image" -> {
                    // Image için WebView kullan (HTML ile göster)
                    webView?.visibility = View.VISIBLE
                    imageView?.visibility = View.GONE
                    
                    Log.d(TAG, "Showing image with MultiTypeMediaPlayer: url=$fullUrl, startAt: $clockOffset")
                    if (fullUrl.isBlank()) {
                        Log.e(TAG, "Image URL is blank")
                        showStatus("Hata Oluştu", "Resim URL'si boş")
                        return@runOnUiThread
                    }
                    
                    try {
                        // Sunucu saat farkını hesapla
                        val serverTimeOffset = socketManager?.let {
                            it.getServerTime() - System.currentTimeMillis()
                        } ?: 0L
                        
                        // Image'ı göster (display duration playlist item'dan alınacak)
                        multiTypeMediaPlayer.showImage(fullUrl, clockOffset, serverTimeOffset)
                        Log.d(TAG, "Image show command sent to MultiTypeMediaPlayer successfully")
                    } catch (e: Exception) {
                        Log.e(TAG, "Error showing image", e)
                        e.printStackTrace()
                        showStatus("Hata Oluştu", "Resim gösterilemedi: ${e.message}")
                    }
                    
                    // Bir sonraki medyaya geç (playlist item'dan duration al)
                    playlistManager?.let { playlist ->
                        val currentItem = playlist.getCurrentMediaItem()
                        // The image advance uses the playlist item's duration, defaulting to 10 s.
                        // The callback checks isPlaylistPlaying and that its item is still the
                        // current one when it fires, so a stopped or replaced playlist is not
                        // advanced (the same holds for the video, url and web timers below).
                        val duration = currentItem?.duration ?: 10 // Default 10 saniye
                        
                        Log.d(TAG, "🖼️ Image: playlist duration=$duration seconds (item.duration=${currentItem?.duration})")
                        
                        handler.postDelayed(
                            {
                                if (playlist.isPlaylistPlaying && playlist.getCurrentMediaItem() === currentItem) {
                                    Log.d(TAG, "✅ Image duration ended after ${duration}s, moving to next item")
                                    playlist.next()
                                }
                            },
                            duration * 1000L
                        )
                    }
                }
                "video" -> {
                    // Video için WebView kullan (HTML ile göster) - tarayıcı gibi videoyu oynat
                    webView?.visibility = View.VISIBLE
                    // Video plays through the WebView page rather than the PlayerView, with the
                    // start time and the clock offset passed along.
                    videoPlayerView?.visibility = View.GONE
                    
                    try {
                        // Sunucu saat farkını hesapla
                        val serverTimeOffset = socketManager?.let {
                            it.getServerTime() - System.currentTimeMillis()
                        } ?: 0L
                        
                        Log.d(TAG, "Playing video with MultiTypeMediaPlayer: $fullUrl, startAt: $clockOffset, offset: $serverTimeOffset")
                        // Videoyu oynat (startAt parametresi ile synchronized start)
                        multiTypeMediaPlayer.playVideo(fullUrl, clockOffset, serverTimeOffset)
                        
                        // Bir sonraki medyaya geç (playlist item'dan duration al)
                        playlistManager?.let { playlist ->
                            val currentItem = playlist.getCurrentMediaItem()
                            val duration = currentItem?.duration ?: 10 // Default 10 saniye
                            
                            Log.d(TAG, "🎬 Video: playlist duration=$duration seconds (item.duration=${currentItem?.duration})")
                            
                            handler.postDelayed(
                                {
                                    if (playlist.isPlaylistPlaying && playlist.getCurrentMediaItem() === currentItem) {
                                        Log.d(TAG, "✅ Video duration ended after ${duration}s, moving to next item")
                                        playlist.next()
                                    }
                                },
                                duration * 1000L
                            )
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Error playing video", e)
                        e.printStackTrace()
                        showStatus("Hata Oluştu", "Video oynatılamadı: ${e.message}")
                    }
                }
                "url" -> {
                    // URL content'i MultiTypeMediaPlayer ile göster (WebView'de yükle)
                    webView?.visibility = View.VISIBLE
                    Log.d(TAG, "Loading URL content with MultiTypeMediaPlayer: url=$fullUrl, length=${fullUrl.length}")

                    if (fullUrl.isBlank()) {
                        Log.e(TAG, "URL content is blank")
                        showStatus("Hata Oluştu", "URL boş")
                        return@runOnUiThread
                    }

                    try {
                        Log.d(TAG, "Calling MultiTypeMediaPlayer.loadUrl with URL: $fullUrl, startAt: $clockOffset")
                        multiTypeMediaPlayer.loadUrl(fullUrl, clockOffset)
                        Log.d(TAG, "URL load command sent to MultiTypeMediaPlayer successfully")
                    } catch (e: Exception) {
                        Log.e(TAG, "Error loading URL content", e)
                        e.printStackTrace()
                        showStatus("Hata Oluştu", "URL yüklenemedi: ${e.message}")
                    }

                    // URL content için duration kontrolü yap
                    playlistManager?.let { playlist ->
                        val currentItem = playlist.getCurrentMediaItem()
                        // Durations under 5 s are replaced by 30 s rather than 5. For example, an
                        // item duration of 3 shows for 30 s, and a missing item also gives 30 s.
                        val duration = currentItem?.duration ?: 30 // Default 30 saniye

                        // Minimum 5 saniye göster (çok kısa olmasın)
                        val actualDuration = if (duration < 5) 30 else duration

                        Log.d(TAG, "URL content will be displayed for $actualDuration seconds (item duration: ${currentItem?.duration})")

                        handler.postDelayed(
                            {
                                if (playlist.isPlaylistPlaying && playlist.getCurrentMediaItem() === currentItem) {
                                    Log.d(TAG, "URL content duration ended, moving to next item")
                                    playlist.next()
                                }
                            },
                            actualDuration * 1000L
                        )
                    }
                }
                "web", "html" -> {
                    // Web içeriği MultiTypeMediaPlayer ile göster (WebView'de yükle)
                    webView?.visibility = View.VISIBLE
                    Log.d(TAG, "Loading web content with MultiTypeMediaPlayer: url=$fullUrl, length=${fullUrl.length}")
                    
                    if (fullUrl.isBlank()) {
                        Log.e(TAG, "Web content URL is blank")
                        showStatus("Hata Oluştu", "Web içerik URL'si boş")
                        return@runOnUiThread
                    }
                    
                    // Markup starting with "<", or containing a doctype or html tag, is loaded as
                    // inline HTML; anything else is loaded as a URL. The same 30 s rule for short
                    // durations follows.
                    try {
                        // HTML içerik mi yoksa URL mi kontrol et
                        if (fullUrl.startsWith("<") || fullUrl.contains("<!DOCTYPE") || fullUrl.contains("<html")) {
                            // HTML içerik
                            Log.d(TAG, "Loading as HTML content (first 200 chars: ${fullUrl.take(200)})")
                            multiTypeMediaPlayer.loadHtmlContent(fullUrl)
                        } else {
                            // URL
                            Log.d(TAG, "Loading as URL: $fullUrl")
                            multiTypeMediaPlayer.loadUrl(fullUrl)
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Error loading web content", e)
                        e.printStackTrace()
                        showStatus("Hata Oluştu", "Web içerik yüklenemedi: ${e.message}")
                    }
                    
                    // Web content için duration kontrolü yap
                    playlistManager?.let { playlist ->
                        val currentItem = playlist.getCurrentMediaItem()
                        val duration = currentItem?.duration ?: 30 // Default 30 saniye
                        
                        // Minimum 5 saniye göster (çok kısa olmasın)
                        val actualDuration = if (duration < 5) 30 else duration
                        
                        Log.d(TAG, "Web content will be displayed for $actualDuration seconds (item duration: ${currentItem?.duration})")
                        
                        handler.postDelayed(
                            {
                                if (playlist.isPlaylistPlaying && playlist.getCurrentMediaItem() === currentItem) {
                                    Log.d(TAG, "Web content duration ended, moving to next item")
                                    playlist.next()
                                }
                            },
                            actualDuration * 1000L
                        )
                    }
                }
                else -> {
                    // Unknown types fall back to the native ImageView and get no automatic
                    // advance.
                    Log.w(TAG, "Unknown media type: $type, treating as image")
                    // Bilinmeyen tip ama display göstermeye çalış (diğer formatlar için)
                    imageView?.visibility = View.VISIBLE
                    imageView?.let { 
                        imageViewer.loadImage(it, fullUrl)
                    }
                }
            }
        }

        // Runs after the UI block has been started or posted. It does nothing without a sync id,
        // so playlist items never send a wall confirmation.
        scheduleVideoWallPlayingConfirmation(syncId, clockOffset, renderMode)
    }

    /**
     * Loads "html" content, or "web" content that looks like markup, as inline HTML; everything
     * else loads as a URL.
     */
    private fun loadWallWebContent(content: String, mediaType: String) {
        if (mediaType == "html" ||
            (mediaType == "web" && (content.startsWith("<") || content.contains("<!DOCTYPE") || content.contains("<html")))
        ) {
            multiTypeMediaPlayer.loadHtmlContent(content)
        } else {
            multiTypeMediaPlayer.loadUrl(content)
        }
    }

    /**
     * Restarts the one-second playback time text (PlaybackStatusUpdater), which stops itself once
     * lastStartAt is zero or less.
     */
    private fun startPlaybackStatusUI() {
        playbackStatusRunnable?.let { handler.removeCallbacks(it) }
        playbackStatusRunnable = PlaybackStatusUpdater(this)
        handler.post(playbackStatusRunnable!!)
    }

    private fun cancelScheduledVideoWallStart() {
        scheduledVideoWallStartRunnable?.let {
            handler.removeCallbacks(it)
            scheduledVideoWallStartRunnable = null
        }
    }

    /**
     * Cancels any pending barrier start, drops the native flag and undoes layout transforms on all
     * three surfaces. Playback itself is not stopped here.
     */
    private fun clearNativeVideoWallState() {
        cancelScheduledVideoWallStart()
        isNativeVideoWallActive = false
        lastNativeVideoWallStartMs = 0L
        resetNativeWallTransforms()
    }

    private fun resetNativeWallTransforms() {
        nativeWallRenderer.resetView(videoPlayerView)
        nativeWallRenderer.resetView(imageView)
        nativeWallRenderer.resetView(webView)
    }

    /**
     * Cancels the pending confirmation and forgets the active sync id, render mode and last drift,
     * so heartbeats stop reporting wall data.
     */
    private fun clearVideoWallSyncTracking() {
        playConfirmRunnable?.let {
            handler.removeCallbacks(it)
            playConfirmRunnable = null
        }
        activeVideoWallSyncId = null
        activeVideoWallRenderMode = null
        pendingPlayConfirmSyncId = null
        pendingPlayConfirmRenderMode = null
        pendingPlayConfirmStartAt = 0L
        lastMeasuredDriftSec = null
        lastDriftCorrectionMode = null
    }

    /**
     * Case-insensitive substring match on the compat wall page path.
     */
    private fun isCompatVideoWallUrl(url: String): Boolean {
        // Compat video wall sayfasının adresi mi?
        return url.contains("/videowall/index.html", ignoreCase = true)
    }

    /**
     * Plays the payload's compatUrl as web content with startTime and syncId. The direct-media
     * fields are set after playMedia, so they describe the wall media instead of the generic page
     * type.
     */
    private fun playCompatVideoWallFromPayload(data: JSONObject, mediaType: String) {
        val compatUrl = data.optString("compatUrl")
        if (compatUrl.isBlank()) {
            showStatus("Hata Oluştu", "Compat Video Wall URL'si bulunamadı")
            return
        }

        isNativeVideoWallActive = false

        playMedia(
            url = compatUrl,
            type = "web",
            clockOffset = data.optLong("startTime", 0L),
            syncId = data.optString("syncId").takeIf { it.isNotBlank() },
            renderMode = "compat"
        )
        directMediaType = mediaType
        directMediaName = data.optString("mediaName", "Video Wall")
        isDirectMediaPlaying = true
    }

    /**
     * Markup and absolute URLs pass through unchanged. Anything else is joined to the server URL
     * after trimming a trailing base slash and adding a leading path slash.
     */
    private fun resolveFullUrl(rawUrl: String): String {
        return if (rawUrl.startsWith("<") || rawUrl.contains("<!DOCTYPE") || rawUrl.contains("<html") ||
            rawUrl.startsWith("http://", ignoreCase = true) ||
            rawUrl.startsWith("https://", ignoreCase = true) ||
            rawUrl.startsWith("file://", ignoreCase = true)
        ) {
            rawUrl
        } else {
            val baseUrl = config.getServerUrl().trimEnd('/')
            val mediaPath = if (rawUrl.startsWith("/")) rawUrl else "/$rawUrl"
            baseUrl + mediaPath
        }
    }

    /**
     * Native wall start. It requests a fresh server clock, then on the UI thread resolves the
     * media and resets direct-media and sync state. Video starts at a shared server-clock instant;
     * an image is shown with the layout transform. Web-like types go to the compat path.
     */
    private fun playNativeVideoWall(data: JSONObject) {
        hideStatus()

        // Request latest server clock right before scheduling to reduce slave drift.
        socketManager?.requestSyncTime()

        runOnUiThread {
        try {
            val mediaType = data.optString("mediaType", "video").lowercase()
            val rawMediaUrl = data.optString("mediaUrl")
            if (rawMediaUrl.isBlank()) {
                showStatus("Hata Oluştu", "Video Wall medya URL'si boş")
                return@runOnUiThread
            }

            val layout = nativeWallRenderer.parseLayout(data)
            val mediaUrl = resolveFullUrl(rawMediaUrl)
            var playbackUri = mediaUrl
            if (mediaType == "video") {
                // A cached local copy of the video is preferred when one exists.
                playbackUri = VideoCacheHelper.getCachedUriIfExists(applicationContext, mediaUrl) ?: mediaUrl
            }
            // A preload from the prepare phase may be keyed by either the cached URI or the
            // original URL. When one is found, the prepared player is kept instead of being
            // cleared and prepared again.
            val hasPrepared = mediaType == "video" &&
                (videoPlayer.isPreloadedUrl(playbackUri) || videoPlayer.isPreloadedUrl(mediaUrl))

            cancelScheduledVideoWallStart()
            // A new wall starts with an empty drift window, so medians from the previous content
            // do not carry over.
            recentMasterDriftSamples.clear()
            playlistManager?.stop()
            directMediaUrl = rawMediaUrl
            directMediaType = mediaType
            directMediaName = data.optString("mediaName", "Video Wall")
            isDirectMediaPlaying = true
            activeVideoWallSyncId = data.optString("syncId").takeIf { it.isNotBlank() }
            activeVideoWallRenderMode = data.optString("renderMode", "native")
            isSyncMaster = data.optBoolean("isMaster", false)
            if (isSyncMaster) {
                startMasterSyncReporting()
            } else {
                stopMasterSyncReporting()
            }
            isIdleState = false

            dismissLaunchSplashImmediately()
            setIdleAuroraVisible(false)
            mainTitleContainer?.visibility = View.GONE
            copyrightText?.visibility = View.GONE

            if (!hasPrepared) {
                videoPlayer.clear()
            }
            videoPlayerView?.player = videoPlayer.getPlayer()
            webViewManager.stopLoading()
            resetNativeWallTransforms()

            videoPlayerView?.visibility = View.GONE
            imageView?.visibility = View.GONE
            webView?.visibility = View.GONE

            when (mediaType) {
                "video" -> {
                    val audioEnabled = data.optBoolean("audioEnabled", false)
                    // startTime is a server-clock instant and initialOffsetSeconds a position in
                    // the media. A negative offset is clamped to 0, and 1.5 s becomes 1 500 ms.
                    val localTargetTime = layout.startTime
                    var startOffsetMs = (layout.initialOffsetSeconds * 1000.0).toLong()
                    if (startOffsetMs < 0) startOffsetMs = 0L

                    val now = socketManager?.getServerTime() ?: System.currentTimeMillis()
                    var delayMs = 0L
                    // The delay stays 0 when no startTime is given, which starts playback at once.
                    if (localTargetTime > 0) {
                        delayMs = localTargetTime - now
                    }

                    videoPlayerView?.visibility = View.VISIBLE
                    videoPlayerView?.useController = false
                    videoPlayerView?.hideController()
                    // Tile mode fits the whole frame inside the view; otherwise the frame is
                    // zoomed to fill it. The layout transform is then applied by
                    // nativeWallRenderer.
                    videoPlayerView?.resizeMode = if (layout.tileMode) {
                        AspectRatioFrameLayout.RESIZE_MODE_FIT
                    } else {
                        AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                    }
                    currentVideoAudioEnabled = audioEnabled
                    // Muted unless the command enables audio; the current master volume is used
                    // otherwise.
                    videoPlayer.setVolume(if (audioEnabled) masterVolumeFloat else 0f)
                    nativeWallRenderer.applyToView(videoPlayerView, layout)

                    if (!hasPrepared) {
                        videoPlayer.prepareVideoPaused(playbackUri, startOffsetMs, true)
                    }
                    
                    // If the start is more than 20 ms ahead, it waits on the handler, and the
                    // runnable re-reads the server clock so a late wake-up is absorbed by seeking
                    // ahead. Otherwise playback starts now, skipping forward by how far the start
                    // time has passed. For example, 150 ms late with a 1 500 ms offset starts at 1
                    // 650 ms.
                    if (delayMs > 20) {
                        Log.d(TAG, "⏱️ Native video barrier scheduled in ${delayMs}ms (preloaded=$hasPrepared, ready=${videoPlayer.isReady})")
                        val runnable = Runnable {
                            scheduledVideoWallStartRunnable = null
                            val currentNow = socketManager?.getServerTime() ?: System.currentTimeMillis()
                            var latencyMs = 0L
                            if (localTargetTime > 0) {
                                latencyMs = currentNow - localTargetTime
                                if (latencyMs < 0) latencyMs = 0
                            }
                            val totalOffset = startOffsetMs + latencyMs
                            videoPlayer.startPrepared(totalOffset)
                        }
                        scheduledVideoWallStartRunnable = runnable
                        handler.postDelayed(runnable, delayMs)
                    } else {
                        // Hedef zaman geçtiyse gecikme kadar ileriden başla
                        var latencyMs = 0L
                        if (localTargetTime > 0) {
                            latencyMs = -delayMs
                            if (latencyMs < 0) latencyMs = 0
                        }
                        val totalOffset = startOffsetMs + latencyMs
                        Log.d(TAG, "⏱️ Native video starting immediately at ${totalOffset}ms (preloaded=$hasPrepared)")
                        videoPlayer.startPrepared(totalOffset)
                    }
                    // The confirmation is aimed 250 ms after the shared start instant.
                    scheduleVideoWallPlayingConfirmation(
                        syncId = activeVideoWallSyncId,
                        startAt = localTargetTime,
                        renderMode = "native"
                    )
                    isNativeVideoWallActive = true
                    lastNativeVideoWallStartMs = System.currentTimeMillis()
                }
                "image" -> {
                    imageView?.visibility = View.VISIBLE
                    imageView?.scaleType = if (layout.tileMode) ImageView.ScaleType.FIT_CENTER else ImageView.ScaleType.FIT_XY
                    // The image appears at once without a barrier. Its confirmation uses the
                    // payload's startTime.
                    imageView?.let { imageViewer.loadImageForWall(it, mediaUrl) }
                    nativeWallRenderer.applyToView(imageView, layout)
                    scheduleVideoWallPlayingConfirmation(
                        syncId = activeVideoWallSyncId,
                        startAt = data.optLong("startTime", 0L),
                        renderMode = "native"
                    )
                    isNativeVideoWallActive = true
                    lastNativeVideoWallStartMs = System.currentTimeMillis()
                }
                "url", "web", "html" -> {
                    // Web-like types, and unknown types labelled "web", run through the compat
                    // wall page.
                    playCompatVideoWallFromPayload(data, mediaType)
                }
                else -> {
                    playCompatVideoWallFromPayload(data, "web")
                }
            }
        } catch (e: Exception) {
            // On failure, native state is cleared so later compat commands are not blocked, and
            // the error shows as an orange status.
            Log.e(TAG, "Error playing native video wall", e)
            clearNativeVideoWallState()
            showStatus("Hata Oluştu", "Native Video Wall başlatılamadı: ${e.message}")
        }
        }
    }

    /**
     * Replaces any earlier pending confirmation and stores what confirmVideoWallPlaybackNow needs.
     * The delay is 250 ms past the start time but never under 250 ms: a start 1 200 ms ahead fires
     * after 1 450 ms, and a past start fires after 250 ms. Without a start time it fires after 350
     * ms.
     */
    private fun scheduleVideoWallPlayingConfirmation(syncId: String?, startAt: Long, renderMode: String?) {
        if (syncId.isNullOrBlank()) return

        playConfirmRunnable?.let { handler.removeCallbacks(it) }
        val effectiveRenderMode = renderMode
            ?: activeVideoWallRenderMode
            ?: if (isNativeVideoWallActive) "native" else "compat"
        pendingPlayConfirmSyncId = syncId
        pendingPlayConfirmRenderMode = effectiveRenderMode
        pendingPlayConfirmStartAt = startAt

        val now = socketManager?.getServerTime() ?: System.currentTimeMillis()
        val delayMs = if (startAt > 0L) {
            max(250L, startAt - now + 250L)
        } else {
            350L
        }

        val runnable = Runnable {
            confirmVideoWallPlaybackNow("scheduled_start_window")
        }
        playConfirmRunnable = runnable
        handler.postDelayed(runnable, delayMs)
    }

    /**
     * Public entry point, called by the scheduled runnable with "scheduled_start_window". It uses
     * the pending sync id, else the active one, and returns when neither exists.
     */
    fun confirmVideoWallPlaybackNow(reason: String) {
        val syncId = pendingPlayConfirmSyncId ?: activeVideoWallSyncId ?: return
        val renderMode = pendingPlayConfirmRenderMode
            ?: activeVideoWallRenderMode
            ?: if (isNativeVideoWallActive) "native" else "compat"
        val startAt = pendingPlayConfirmStartAt
        val now = socketManager?.getServerTime() ?: System.currentTimeMillis()

        // A "native_player_started" confirmation is refused when it comes more than 250 ms before
        // the start time, for example a start of 10 000 with now at 9 600. The scheduled window is
        // still pending then and confirms later.
        if (reason == "native_player_started" && startAt > 0L && now < startAt - 250L) {
            Log.d(TAG, "Skipping early video wall confirmation for sync=$syncId, startAt=$startAt, now=$now")
            return
        }

        // Clearing the runnable and pending fields stops the scheduled confirmation. A later call
        // can still emit again for the active sync id.
        playConfirmRunnable?.let {
            handler.removeCallbacks(it)
            playConfirmRunnable = null
        }
        pendingPlayConfirmSyncId = null
        pendingPlayConfirmRenderMode = null
        pendingPlayConfirmStartAt = 0L

        socketManager?.emitVideoWallPlaying(syncId, renderMode, "socket-sync")
        Log.d(TAG, "✅ Video wall playing confirmed for sync=$syncId, renderMode=$renderMode, reason=$reason")
    }

    /**
     * Plays the chime and a 2 650 ms reveal. Its end callback hides the splash only if nothing
     * dismissed it first.
     */
    private fun playLaunchSplashAnimation() {
        val splash = splashRevealView ?: return
        if (splashDismissed) {
            splash.visibility = View.GONE
            return
        }

        playStartupChime()

        splash.startAnimation(2650L) {
            if (!splashDismissed) {
                splashDismissed = true
                splash.visibility = View.GONE
            }
        }
    }

    /**
     * The flag is set before the fade, so the timed callback and repeated calls do nothing. After
     * the 220 ms fade the view is hidden and its alpha is restored to 1.
     */
    fun dismissLaunchSplashImmediately() {
        if (splashDismissed) return
        splashDismissed = true
        splashRevealView?.let { splash ->
            splash.cancelAnimation()
            splash.animate()
                .alpha(0f)
                .setDuration(220L)
                .withEndAction {
                    splash.visibility = View.GONE
                    splash.alpha = 1f
                }
                .start()
        }
    }

    /**
     * Releases any earlier chime first. MediaPlayer.create returns null when the resource cannot
     * be prepared, which just skips the chime. Otherwise it plays with media usage at 88 percent
     * volume and is released on completion or error.
     */
    private fun playStartupChime() {
        try {
            releaseStartupChime()
            val player = android.media.MediaPlayer.create(this, R.raw.startup_chime) ?: return
            player.setAudioAttributes(
                android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            player.setVolume(0.88f, 0.88f)
            player.setOnCompletionListener { mp ->
                try { mp.release() } catch (_: Exception) {}
                if (startupChimePlayer === mp) startupChimePlayer = null
            }
            player.setOnErrorListener { mp, _, _ ->
                try { mp.release() } catch (_: Exception) {}
                if (startupChimePlayer === mp) startupChimePlayer = null
                true
            }
            startupChimePlayer = player
            player.start()
        } catch (e: Exception) {
            Log.w(TAG, "Could not play startup chime", e)
        }
    }

    /**
     * Stop and release are guarded separately, so a player in a bad state is still released and
     * the field is cleared.
     */
    private fun releaseStartupChime() {
        startupChimePlayer?.let { player ->
            try {
                if (player.isPlaying) player.stop()
            } catch (_: Exception) {}
            try {
                player.release()
            } catch (_: Exception) {}
        }
        startupChimePlayer = null
    }

    /**
     * Animation failures are logged and do not stop startup.
     */
    private fun startLogoAnimations() {
        try {
            logoIcon?.startAnimation(AnimationUtils.loadAnimation(this, R.anim.logo_pulse))
            glowRing?.startAnimation(AnimationUtils.loadAnimation(this, R.anim.glow_rotate))
            signalDot?.startAnimation(AnimationUtils.loadAnimation(this, R.anim.signal_glow))
            signalPing?.startAnimation(AnimationUtils.loadAnimation(this, R.anim.signal_ping))
            Log.d(TAG, "Logo animations started")
        } catch (e: Exception) {
            Log.w(TAG, "Could not start logo animations", e)
        }
    }

    /**
     * Hiding also stops the aurora, and showing restarts it.
     */
    private fun setIdleAuroraVisible(visible: Boolean) {
        val aurora = auroraWallView ?: return
        if (visible) {
            aurora.visibility = View.VISIBLE
            aurora.start()
        } else {
            aurora.stop()
            aurora.visibility = View.GONE
        }
    }

    /**
     * Returns to the idle screen. It stops the native player and the playlist, blanks the WebView,
     * clears the image and transforms, and lets applyShowDebugVisibility decide on title and
     * aurora before the status is shown. The playback debug text is hidden last, because that
     * visibility step can make it visible.
     */
    private fun showIdleVisualState(title: String = "Sunucuya Bağlandı", subtitle: String = "İçerik bekleniyor...") {
        runOnUiThread {
            try {
                videoPlayer.stop()
                videoPlayer.clear()
            } catch (_: Exception) {}

            try {
                playlistManager?.stop()
            } catch (_: Exception) {}

            try {
                webViewManager.stopLoading()
                webView?.loadUrl("about:blank")
            } catch (_: Exception) {}

            imageView?.setImageDrawable(null)
            resetNativeWallTransforms()

            videoPlayerView?.visibility = View.GONE
            imageView?.visibility = View.GONE
            webView?.visibility = View.GONE

            isIdleState = true
            applyShowDebugVisibility()
            showStatus(title, subtitle)
            playbackStatusText?.visibility = View.GONE
        }
    }

    private fun applyShowDebugVisibility() {
        runOnUiThread {
            val contentVisible =
                (videoPlayerView?.visibility == View.VISIBLE) ||
                (imageView?.visibility == View.VISIBLE) ||
                (webView?.visibility == View.VISIBLE) ||
                isDirectMediaPlaying ||
                isNativeVideoWallActive ||
                !isIdleState

            val debugVisibility = if (showScreenDebug) View.VISIBLE else View.GONE
            ipAddressText?.visibility = debugVisibility
            versionText?.visibility = debugVisibility
            copyrightText?.visibility = if (!contentVisible && showScreenDebug) View.VISIBLE else View.GONE

            serverClockText?.visibility = debugVisibility
            playbackStatusText?.visibility = debugVisibility
            mainTitleContainer?.visibility = if (contentVisible) View.GONE else View.VISIBLE
            setIdleAuroraVisible(!contentVisible)

            if (showScreenDebug) {
                connectionStatusDot?.clearAnimation()
                connectionStatusDot?.visibility = View.GONE
                if (lastConnectionDotState != 0) {
                    statusOverlay?.visibility = View.VISIBLE
                }
            } else {
                if (lastConnectionDotState != 0) {
                    val colorRes = when (lastConnectionDotState) {
                        2 -> R.drawable.connection_dot_red
                        3 -> R.drawable.connection_dot_orange
                        else -> R.drawable.connection_dot_green
                    }
                    connectionStatusDot?.setBackgroundResource(colorRes)
                    connectionStatusDot?.visibility = View.VISIBLE
                    connectionStatusDot?.startAnimation(
                        AnimationUtils.loadAnimation(this, R.anim.connection_dot_pulse)
                    )
                    statusOverlay?.visibility = View.GONE
                } else {
                    connectionStatusDot?.clearAnimation()
                    connectionStatusDot?.visibility = View.GONE
                    statusOverlay?.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Keyword order decides the color: "Hata" (orange) is checked before "Kesildi" or "Kopuk"
     * (red), and any other text is green. For example, "Bağlantı Kesildi" is red and "Hata Oluştu"
     * is orange. The state is stored even when only the overlay text is shown.
     */
    fun showStatus(status: String, connection: String) {
        runOnUiThread {
            // Connection status dot renk belirleme
            val dotColor = when {
                status.contains("Hata", ignoreCase = true) || status.contains("Oynatma Hatası", ignoreCase = true) -> {
                    lastConnectionDotState = 3 // turuncu
                    R.drawable.connection_dot_orange
                }
                status.contains("Kesildi", ignoreCase = true) || status.contains("Kopuk", ignoreCase = true) -> {
                    lastConnectionDotState = 2 // kırmızı
                    R.drawable.connection_dot_red
                }
                else -> {
                    lastConnectionDotState = 1 // yeşil
                    R.drawable.connection_dot_green
                }
            }

            if (showScreenDebug) {
                statusOverlay?.visibility = View.VISIBLE
                statusText?.text = status
                connectionStatus?.text = connection
                connectionStatus?.visibility = View.VISIBLE
                connectionStatusDot?.visibility = View.GONE
            } else {
                statusOverlay?.visibility = View.GONE
                connectionStatusDot?.visibility = View.VISIBLE
                connectionStatusDot?.setBackgroundResource(dotColor)
                connectionStatusDot?.startAnimation(
                    AnimationUtils.loadAnimation(this, R.anim.connection_dot_pulse)
                )
            }
        }
    }

    /**
     * Resetting the state to 0 keeps applyShowDebugVisibility from bringing the indicator back.
     */
    private fun hideStatus() {
        runOnUiThread {
            statusOverlay?.visibility = View.GONE
            connectionStatusDot?.clearAnimation()
            connectionStatusDot?.visibility = View.GONE
            lastConnectionDotState = 0
        }
    }

    /**
     * Same join rule as resolveFullUrl but without the markup pass-through; the prepare phase uses
     * it when UrlHelper throws.
     */
    private fun buildFullUrl(url: String): String {
        return if (url.startsWith("http://", ignoreCase = true) || url.startsWith("https://", ignoreCase = true) || url.startsWith("file://", ignoreCase = true)) {
            url
        } else {
            val baseUrl = config.getServerUrl().trimEnd('/')
            val mediaPath = if (url.startsWith("/")) url else "/$url"
            baseUrl + mediaPath
        }
    }

    /**
     * Shows "IP: --" when no local address is found. Each heartbeat refreshes it.
     */
    private fun updateIpAddress() {
        runOnUiThread {
            val ip = NetworkHelper.getLocalIpAddress()
            ipAddressText?.text = if (ip != null) "IP: $ip" else "IP: --"
        }
    }

    /**
     * Called on create and on every resume. Android delivers repeated start requests to the
     * running service rather than creating a second instance.
     */
    private fun startMediaService() {
        val intent = Intent(this, MediaService::class.java)
        startForegroundService(intent)
        Log.d(TAG, "MediaService start requested")
    }


    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Reapply fullscreen when focus changes
            hideSystemUI()
        }
    }

    /**
     * Clears wall, master and direct-media state first so heartbeats stop reporting a wall. It
     * then stops the native player and shows the generated page in the WebView.
     */
    private fun showTestPattern(data: JSONObject) {
        hideStatus()
        clearNativeVideoWallState()
        clearVideoWallSyncTracking()
        stopMasterSyncReporting()
        isDirectMediaPlaying = false
        directMediaUrl = null
        directMediaType = null
        directMediaName = null

        val html = buildTestPatternHtml(data)

        runOnUiThread {
            dismissLaunchSplashImmediately()
            setIdleAuroraVisible(false)
            mainTitleContainer?.visibility = View.GONE
            copyrightText?.visibility = View.GONE
            videoPlayer.stop()
            videoPlayerView?.visibility = View.GONE
            imageView?.visibility = View.GONE
            webView?.visibility = View.VISIBLE
            multiTypeMediaPlayer.loadHtmlContent(html)
        }
    }

    private fun buildTestPatternHtml(data: JSONObject): String {
        val rows = data.optInt("gridRows", 1).coerceAtLeast(1)
        val cols = data.optInt("gridCols", 1).coerceAtLeast(1)
        val row = data.optInt("row", 0).coerceAtLeast(0)
        val col = data.optInt("col", 0).coerceAtLeast(0)
        val mode = data.optString("mode", "grid")
        val lineColor = data.optString("lineColor", "#00ff99")
        val accentColor = data.optString("accentColor", "#38bdf8")
        val textColor = data.optString("textColor", "#ffffff")
        val bezelH = data.optDouble("bezelH", 0.0)
        val bezelV = data.optDouble("bezelV", 0.0)

        // JS string literal içine güvenli gömme: ters bölü, tırnak ve '<' kaçışlanır
        val safeMode = mode.replace("\\", "\\\\").replace("\"", "\\\"").replace("<", "\\u003c")
        val safeLineColor = lineColor.replace("\\", "\\\\").replace("\"", "\\\"").replace("<", "\\u003c")
        val safeAccentColor = accentColor.replace("\\", "\\\\").replace("\"", "\\\"").replace("<", "\\u003c")
        val safeTextColor = textColor.replace("\\", "\\\\").replace("\"", "\\\"").replace("<", "\\u003c")

        return """
            <!DOCTYPE html>
            <html>
            <head>
              <meta name="viewport" content="width=device-width, initial-scale=1.0">
              <style>
                html, body, canvas { margin: 0; padding: 0; width: 100%; height: 100%; background: #050816; overflow: hidden; }
                canvas { display: block; }
              </style>
            </head>
            <body>
              <canvas id="pattern"></canvas>
              <script>
                const gridRows = $rows;
                const gridCols = $cols;
                const rowIndex = $row;
                const colIndex = $col;
                const mode = "$safeMode";
                const lineColor = "$safeLineColor";
                const accentColor = "$safeAccentColor";
                const textColor = "$safeTextColor";
                const bezelH = $bezelH;
                const bezelV = $bezelV;
                const canvas = document.getElementById('pattern');
                const ctx = canvas.getContext('2d');

                function resize() {
                  canvas.width = window.innerWidth;
                  canvas.height = window.innerHeight;
                }

                function draw(tick) {
                  resize();
                  const width = canvas.width;
                  const height = canvas.height;
                  const cellWidth = width / Math.max(gridCols, 1);
                  const cellHeight = height / Math.max(gridRows, 1);

                  ctx.fillStyle = '#050816';
                  ctx.fillRect(0, 0, width, height);

                  const grad = ctx.createLinearGradient(0, 0, width, height);
                  grad.addColorStop(0, 'rgba(56,189,248,0.18)');
                  grad.addColorStop(1, 'rgba(16,185,129,0.10)');
                  ctx.fillStyle = grad;
                  ctx.fillRect(0, 0, width, height);

                  for (let x = 0; x <= width; x += 40) {
                    ctx.strokeStyle = 'rgba(255,255,255,0.05)';
                    ctx.lineWidth = 1;
                    ctx.beginPath();
                    ctx.moveTo(x, 0);
                    ctx.lineTo(x, height);
                    ctx.stroke();
                  }

                  for (let y = 0; y <= height; y += 40) {
                    ctx.strokeStyle = 'rgba(255,255,255,0.05)';
                    ctx.lineWidth = 1;
                    ctx.beginPath();
                    ctx.moveTo(0, y);
                    ctx.lineTo(width, y);
                    ctx.stroke();
                  }

                  for (let c = 0; c <= gridCols; c++) {
                    const x = c * cellWidth;
                    ctx.strokeStyle = lineColor;
                    ctx.lineWidth = (c === colIndex || c === colIndex + 1) ? 5 : 2;
                    ctx.beginPath();
                    ctx.moveTo(x, 0);
                    ctx.lineTo(x, height);
                    ctx.stroke();
                  }

                  for (let r = 0; r <= gridRows; r++) {
                    const y = r * cellHeight;
                    ctx.strokeStyle = lineColor;
                    ctx.lineWidth = (r === rowIndex || r === rowIndex + 1) ? 5 : 2;
                    ctx.beginPath();
                    ctx.moveTo(0, y);
                    ctx.lineTo(width, y);
                    ctx.stroke();
                  }

                  ctx.strokeStyle = accentColor;
                  ctx.lineWidth = 2;
                  ctx.beginPath();
                  ctx.moveTo(width / 2, 0);
                  ctx.lineTo(width / 2, height);
                  ctx.moveTo(0, height / 2);
                  ctx.lineTo(width, height / 2);
                  ctx.stroke();

                  ctx.fillStyle = textColor;
                  ctx.font = 'bold 28px monospace';
                  ctx.fillText('CELL ' + rowIndex + ':' + colIndex, 24, 42);
                  ctx.font = '16px monospace';
                  ctx.fillText('grid=' + gridCols + 'x' + gridRows + ' mode=' + mode, 24, 68);
                  ctx.fillText('bezel=' + bezelH + '/' + bezelV, 24, 92);

                  ctx.font = 'bold 20px monospace';
                  for (let r = 0; r < gridRows; r++) {
                    for (let c = 0; c < gridCols; c++) {
                      ctx.fillStyle = (r === rowIndex && c === colIndex) ? '#f59e0b' : 'rgba(255,255,255,0.75)';
                      ctx.fillText(r + ':' + c, c * cellWidth + 18, r * cellHeight + 32);
                    }
                  }

                  if (mode === 'image-slice') {
                    ctx.strokeStyle = '#f59e0b';
                    ctx.lineWidth = 6;
                    ctx.strokeRect(8, 8, width - 16, height - 16);
                  }

                  if (mode === 'video-slice') {
                    const sweep = (tick / 12) % (width + 160);
                    ctx.fillStyle = 'rgba(239,68,68,0.32)';
                    ctx.fillRect(sweep - 160, 0, 160, height);
                    ctx.fillStyle = 'rgba(34,197,94,0.22)';
                    ctx.fillRect(0, (height * 0.5) - 40 + (Math.sin(tick / 18) * 60), width, 80);
                    ctx.fillStyle = '#ffffff';
                    ctx.font = 'bold 48px monospace';
                    ctx.fillText(String(Math.floor(tick / 10)).padStart(4, '0'), width - 170, height - 28);
                    requestAnimationFrame(() => draw(tick + 1));
                  }
                }

                draw(0);
                window.addEventListener('resize', () => draw(0));
              </script>
            </body>
            </html>
        """.trimIndent()
    }

    /**
     * Stops the visuals and releases the chime, players and WebView. It then removes the
     * heartbeat, screenshot, monitor, clock, update and master sync runnables from the handler and
     * disconnects the socket.
     */
    override fun onDestroy() {
        splashRevealView?.cancelAnimation()
        auroraWallView?.stop()
        releaseStartupChime()
        webViewManager.destroy()
        videoPlayer.release()
        super.onDestroy()
        heartbeatRunnable?.let { handler.removeCallbacks(it) }
        screenshotRunnable?.let { handler.removeCallbacks(it) }
        connectionMonitorRunnable?.let { handler.removeCallbacks(it) }
        clockUpdateRunnable?.let { handler.removeCallbacks(it) }
        playbackStatusRunnable?.let { handler.removeCallbacks(it) }
        updateCheckRunnable?.let { handler.removeCallbacks(it) }
        stopMasterSyncReporting()
        socketManager?.disconnect()
        videoPlayer.release()
        webViewManager.destroy()
        multiTypeMediaPlayer.destroy()
    }

    /**
     * Runnable of the 30-minute update loop, kept so onDestroy can remove it.
     */
    private var updateCheckRunnable: Runnable? = null

    /**
     * Starts the server clock label (ServerClockUpdater), which refreshes itself every 50 ms until
     * onDestroy removes it.
     */
    private fun startServerClockUI() {
        clockUpdateRunnable = ServerClockUpdater(this)
        handler.post(clockUpdateRunnable!!)
    }

    /**
     * Stops any earlier loop first, so only one reporter runs. Every 250 ms the master sends the
     * native player position or, while the WebView is showing, the page's video time. The loop
     * keeps rescheduling after isSyncMaster turns false and simply sends nothing then.
     */
    private fun startMasterSyncReporting() {
        stopMasterSyncReporting()
        Log.d(TAG, "👑 Starting Master Sync Reporting (I am Master)")
        masterSyncRunnable = object : Runnable {
            override fun run() {
                if (isSyncMaster) {
                    if (videoPlayer.isPlaying) {
                        val currentTime = videoPlayer.getCurrentPosition() / 1000.0
                        socketManager?.emitMasterTimeUpdate(currentTime)
                    } else if (webView?.visibility == View.VISIBLE) {
                        webView?.evaluateJavascript("if(window.getVideoCurrentTime) window.getVideoCurrentTime();") { result ->
                            try {
                                // A missing page function yields a null result, which maps to -1
                                // and is not sent.
                                val currentTime = result?.replace("\"", "")?.toDoubleOrNull() ?: -1.0
                                if (currentTime >= 0) {
                                    socketManager?.emitMasterTimeUpdate(currentTime)
                                }
                            } catch (_: Exception) {}
                        }
                    }
                }
                handler.postDelayed(this, 250) // Her 250ms'de bir güncelle (4 kez/saniye)
            }
        }
        handler.postDelayed(masterSyncRunnable!!, 250)
    }

    /**
     * Removing the runnable ends the loop, because each run only continues by reposting itself.
     */
    private fun stopMasterSyncReporting() {
        masterSyncRunnable?.let {
            handler.removeCallbacks(it)
            masterSyncRunnable = null
            Log.d(TAG, "Master Sync Reporting stopped")
        }
    }
}
