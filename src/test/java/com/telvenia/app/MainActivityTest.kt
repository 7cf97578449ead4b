package com.telvenia.app

import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.webkit.PermissionRequest
import android.webkit.WebSettings
import android.webkit.WebView
import com.telvenia.app.service.MediaService
import com.telvenia.app.ui.ConfigActivity
import com.telvenia.app.utils.Config
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : PlayerHarness() {

    private val LOBBY = """{
        "media":{"1":{"id":1,"name":"Poster","type":"image","file_path":"/files/image.png"}},
        "playlists":{"3":{"id":3,"name":"Lobby loop","items":[{"media_id":1,"order":0,"duration":5}]}}}"""

    private fun waitForStatus(check: (JSONObject) -> Boolean) = waitFor { statuses().any(check) }

    private fun startedConfig(activity: MainActivity) =
        generateSequence { shadowOf(activity).nextStartedActivity }.toList()
            .any { it.component?.className == ConfigActivity::class.java.name }

    private fun MainActivity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /** Starts a wall as its master and waits until the master asks the page for its video time. */
    private fun startAsWallMaster(): Pair<MainActivity, ShadowWebView> {
        val activity = startPlayer()
        val web = shadowOf(activity.findViewById<WebView>(R.id.webView))
        emit("play_videowall", JSONObject().put("mediaUrl", "/files/wall.html").put("mediaType", "url").put("isMaster", true))
        waitFor { web.lastEvaluatedJavascript?.contains("getVideoCurrentTime") == true }
        return activity to web
    }

    @Test
    fun startScreenShowsSplashAuroraAndStatus() {
        val activity = startPlayer()
        assertTrue(activity.visible(R.id.splashRevealView))
        assertTrue(activity.visible(R.id.auroraWallView))
        waitFor { activity.findViewById<android.widget.TextView>(R.id.statusText).text == "Sunucuya Bağlandı" }
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    }

    @Test
    fun incompleteConfigOrLongPressOpensSettings() {
        Config(RuntimeEnvironment.getApplication()).setApiKey("")
        val incomplete = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(startedConfig(incomplete))
        assertTrue(incomplete.isFinishing)

        Config(RuntimeEnvironment.getApplication()).setApiKey(StubServer.API_KEY)
        val activity = startPlayer()
        startedConfig(activity)
        val root = activity.findViewById<View>(android.R.id.content)
        root.performLongClick()
        assertTrue(startedConfig(activity))
        repeat(4) { root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0)) }
        assertTrue(!startedConfig(activity))
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        assertTrue(startedConfig(activity))
    }

    @Test
    fun registersAndSendsHeartbeatsWithTheLocalAddress() {
        val activity = startPlayer()
        assertEquals(7, server.received("register_screen")[0].getJSONObject("payload").getInt("screenId"))
        waitForStatus { !it.getBoolean("isPlaying") }
        assertTrue(activity.findViewById<android.widget.TextView>(R.id.ipAddressText).text.isNotEmpty())
    }

    @Test
    fun disconnectShowsStatus() {
        server = StubServer()
        Config(RuntimeEnvironment.getApplication()).setServerUrl(server.url)
        val activity = startPlayer()
        server.close()
        waitFor { activity.findViewById<android.widget.TextView>(R.id.statusText).text.startsWith("Bağlantı") }
    }

    @Test
    fun requestScreenshotSendsAnImage() {
        startPlayer()
        command("request_screenshot")
        waitFor { server.received("screenshot").isNotEmpty() }
        val data = server.received("screenshot")[0].getJSONObject("payload").getString("screenshot")
        val jpeg = android.util.Base64.decode(data, 0)
        assertEquals(0xFF.toByte(), jpeg[0])
        assertEquals(0xD8.toByte(), jpeg[1])
    }

    @Test
    fun newerVersionOnTheServerShowsTheUpdateDialog() {
        server.post("/control/data", JSONObject("""{"version":{"versionCode":99,"versionName":"9.9","url":"/files/app.apk"}}"""))
        startPlayer()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        server.post("/control/data", JSONObject("""{"version":{"versionCode":0}}"""))
    }

    @Test
    fun deviceCommandsSetBrightnessVolumeAndSleep() {
        server.post("/control/data", JSONObject(LOBBY))
        val activity = startPlayer()
        command("brightness", JSONObject().put("level", 40))
        waitFor { activity.window.attributes.screenBrightness == 0.4f }
        command("volume", JSONObject().put("level", 100))
        val audio = activity.getSystemService(AudioManager::class.java)
        waitFor { audio.getStreamVolume(AudioManager.STREAM_MUSIC) == audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) }
        emit("play_playlist", JSONObject().put("playlistId", 3))
        waitForStatus { it.optInt("playlistId") == 3 }
        command("screenOff")
        waitFor { activity.window.attributes.screenBrightness == 0f }
        assertTrue(!activity.visible(R.id.mainTitleContainer))
        assertEquals("about:blank", shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        assertTrue(activity.playlistManager?.isPlaylistPlaying == false)
    }

    @Test
    fun playPlaylistFetchesThePlaylistAndReportsIt() {
        server.post("/control/data", JSONObject(LOBBY))
        val activity = startPlayer()
        emit("play_playlist", JSONObject().put("playlistId", 3))
        waitForStatus { it.optInt("playlistId") == 3 && it.optString("playlistName") == "Lobby loop" }
        waitFor { activity.visible(R.id.webView) }
        idle(2000)
        server.post("/control/data", JSONObject("""{"playlists":{"4":{"id":4,"name":"Updated","items":[
            {"media_id":1,"order":0,"duration":5},{"media_id":1,"order":1,"duration":5}]}}}"""))
        emit("playlist_update", JSONObject().put("playlist_id", 4))
        waitForStatus { it.optInt("playlistId") == 4 }
        // the first playlist's image timer falls due here; it must not skip the new first item
        idle(3500)
        assertEquals(0, activity.playlistManager?.getCurrentIndex())
    }

    @Test
    fun playMediaHandsOnEveryField() {
        val activity = startPlayer()
        emit("play_media", JSONObject().put("mediaUrl", "/files/image.png").put("mediaType", "image")
            .put("mediaName", "Poster").put("syncId", "s1"))
        waitForStatus { it.optString("playlistName") == "Poster" && it.optString("mediaType") == "image" && it.optString("syncId") == "s1" }
        waitFor { activity.visible(R.id.webView) }
    }

    @Test
    fun mediaUpdateShowsTheImageFromTheServer() {
        val activity = startPlayer()
        emit("media_update", JSONObject().put("url", "banner.png").put("type", "image"))
        val web = shadowOf(activity.findViewById<WebView>(R.id.webView))
        waitFor { web.lastLoadDataWithBaseURL?.data?.contains("${server.url}/uploads/banner.png") == true }
        emit("media_update", JSONObject().put("url", "<h1>Welcome</h1>").put("type", "web"))
        waitFor { web.lastLoadDataWithBaseURL?.data == "<h1>Welcome</h1>" }
    }

    @Test
    fun masterReportsItsTimeAndFollowerReportsDrift() {
        val (_, web) = startAsWallMaster()
        web.lastEvaluatedJavascriptCallback.onReceiveValue("\"4.5\"")
        waitFor { server.received("master_time_update").any { it.getJSONObject("payload").getDouble("currentTime") == 4.5 } }

        emit("play_videowall", JSONObject().put("mediaUrl", "/files/wall.html").put("mediaType", "url"))
        idle(500)
        emit("master_time_sync", JSONObject().put("masterScreenId", 2).put("currentTime", 10.0).put("serverTime", System.currentTimeMillis()))
        waitFor { web.lastEvaluatedJavascript?.contains("else -1") == true }
        web.lastEvaluatedJavascriptCallback.onReceiveValue("9.0")
        waitFor { server.received("drift_report").isNotEmpty() }
        assertTrue(server.received("drift_report")[0].getJSONObject("payload").getDouble("drift") >= 1.0)
    }

    @Test
    fun masterLoopEndsWithTheActivity() {
        val (activity, web) = startAsWallMaster()
        player!!.pause().stop().destroy()
        player = null
        activity.findViewById<WebView>(R.id.webView).evaluateJavascript("destroyed", null)
        idle(1000)
        assertEquals("destroyed", web.lastEvaluatedJavascript)
    }

    @Test
    fun playVideowallShowsTheWallPage() {
        val activity = startPlayer()
        emit("play_videowall", JSONObject().put("mediaUrl", "/files/wall.html").put("mediaType", "url"))
        waitFor { activity.visible(R.id.webView) }
        val web = activity.findViewById<WebView>(R.id.webView)
        assertTrue(!web.settings.allowFileAccessFromFileURLs && !web.settings.allowUniversalAccessFromFileURLs)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.settings.mixedContentMode)
        var answer = ""
        shadowOf(web).webChromeClient.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(server.url)
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
            override fun grant(resources: Array<out String>?) { answer = "granted" }
            override fun deny() { answer = "denied" }
        })
        assertEquals("denied", answer)
    }

    @Test
    fun nativeVideowallConfirmsPlaying() {
        startPlayer()
        emit("play_videowall_native", JSONObject().put("mediaUrl", "/files/clip.mp4").put("syncId", "wall-1")
            .put("startAt", System.currentTimeMillis()))
        waitFor { server.received("video_wall_playing").isNotEmpty() }
        assertEquals("wall-1", server.received("video_wall_playing")[0].getJSONObject("payload").getString("syncId"))
    }

    @Test
    fun prepareVideowallReportsMediaReady() {
        startPlayer()
        emit("prepare_videowall", JSONObject().put("syncId", "prep-1").put("mediaUrl", "/files/page.html").put("mediaType", "url"))
        waitFor { server.received("media_ready").isNotEmpty() }
        assertEquals("prep-1", server.received("media_ready")[0].getJSONObject("payload").getString("syncId"))
    }

    @Test
    fun syncTimeAndCurrentStateReplay() {
        startPlayer()
        waitFor { server.received("sync_time").isNotEmpty() }
        emit("sync_current_state", JSONObject().put("command", "play_media")
            .put("params", JSONObject().put("mediaUrl", "/files/image.png").put("mediaType", "image").put("mediaName", "Shared")))
        waitForStatus { it.optString("playlistName") == "Shared" && it.has("clockOffsetMs") }
    }

    @Test
    fun testPatternThenStopReturnsToIdle() {
        val activity = startPlayer()
        emit("show_test_pattern", JSONObject().put("gridRows", 2).put("gridCols", 2))
        waitFor { activity.visible(R.id.webView) && !activity.visible(R.id.mainTitleContainer) }
        emit("play_media", JSONObject().put("mediaUrl", "/files/image.png").put("mediaType", "image"))
        waitForStatus { it.getBoolean("isPlaying") }
        emit("stop", JSONObject())
        waitFor { activity.findViewById<android.widget.TextView>(R.id.statusText).text == "Durduruldu" }
        val sent = statuses().size
        waitFor { statuses().size > sent && !statuses().last().getBoolean("isPlaying") }
    }

    @Test
    fun clearVideoCacheDeletesOnlyCacheFiles() {
        val activity = startPlayer()
        val dir = File(activity.cacheDir, "video_cache").apply { mkdirs() }
        val cached = File(dir, "video_abc.cache").apply { writeText("x") }
        val other = File(dir, "notes.txt").apply { writeText("x") }
        command("clear_video_cache")
        waitFor { !cached.exists() }
        assertTrue(other.exists())
    }

    @Test
    fun settingsUpdateWatermarkAndDebugOverlay() {
        val activity = startPlayer()
        emit("settings_update", JSONObject().put("watermark_override", 0).put("show_screen_debug", true))
        waitFor { !activity.visible(R.id.trialWatermarkOverlay) && activity.visible(R.id.serverClockText) }
        waitFor { activity.findViewById<android.widget.TextView>(R.id.serverClockText).text.startsWith("SUNUCU SAATİ: ") }
        assertTrue(activity.visible(R.id.playbackStatusText))
        emit("settings_update", JSONObject().put("watermark_override", 1))
        waitFor { activity.visible(R.id.trialWatermarkOverlay) }
    }

    @Test
    fun screenInfoNamesTheScreenAndKeepsTheTrialWatermark() {
        server.post("/control/data", JSONObject("""{"screens":{"7":{"id":7,"name":"Hall","subscription_status":"trial","grid_row":0,"grid_col":1}}}"""))
        val activity = startPlayer()
        waitFor { activity.findViewById<android.widget.TextView>(R.id.versionText).text.startsWith("Hall - v") }
        assertTrue(activity.visible(R.id.trialWatermarkOverlay))
    }

    @Test
    fun startsMediaServiceAndDisconnectsOnDestroy() {
        startPlayer()
        val service: Intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(MediaService::class.java.name, service.component?.className)
        player!!.pause().stop().destroy()
        player = null
        waitFor { JSONObject(server.post("/control/emit", JSONObject().put("event", "ping"))).getInt("clients") == 0 }
    }
}
