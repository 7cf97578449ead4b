package com.telvenia.app

import com.google.android.exoplayer2.ui.PlayerView
import com.telvenia.app.media.PlaylistManager
import com.telvenia.app.media.VideoPlayer
import com.telvenia.app.model.Media
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The playlist and video player rules that the playlist and video wall jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class MediaPlayersTest : PlayerHarness() {
    private val delivered = mutableListOf<Pair<Int, Int>>()
    private val errors = mutableListOf<String>()

    private fun playlist(vararg mediaIds: Int) =
        PlaylistManager(RuntimeEnvironment.getApplication(), server.url, StubServer.API_KEY).apply {
            setListener(object : PlaylistManager.PlaylistListener {
                override fun onMediaChanged(media: Media, index: Int) { delivered += media.id to index }
                override fun onPlaylistEnded() {}
                override fun onError(message: String) { errors += message }
            })
            loadPlaylistFromItems(1, JSONArray(mediaIds.map { JSONObject().put("media_id", it) }))
        }

    @Before
    fun media() {
        server.post("/control/data", JSONObject("""{"media":{
            "1":{"id":1,"name":"One","type":"image","file_path":"/files/image.png"},
            "2":{"id":2,"name":"Two","type":"image","file_path":"/files/image.png"}}}"""))
    }

    @Test
    fun nextOrStopSupersedesPendingLoads() {
        playlist(1, 2).next()
        waitFor { delivered.isNotEmpty() }
        idle(1000)
        assertEquals(listOf(2 to 1), delivered)

        delivered.clear()
        playlist(1, 2).apply { waitFor { delivered.isNotEmpty() } }.apply { next(); stop() }
        idle(1000)
        assertEquals(listOf(1 to 0), delivered)
    }

    @Test
    fun failedFetchSkipsOnAfterAPause() {
        playlist(99)
        waitFor { errors.isNotEmpty() }
        idle(1000)
        assertEquals(1, errors.size)
        waitFor { errors.size > 1 }
    }

    @Test
    fun pausedPrepareThatFailsReportsTheError() {
        val failures = mutableListOf<String>()
        var ready = false
        val player = VideoPlayer(RuntimeEnvironment.getApplication())
        player.initialize(PlayerView(RuntimeEnvironment.getApplication()))
        player.setPlaybackListener(object : VideoPlayer.PlaybackListener {
            override fun onPlaybackStarted() {}
            override fun onPlaybackEnded() {}
            override fun onPlaybackError(message: String) { failures += message }
        })
        player.prepareVideoPaused("${server.url}/files/missing.mp4") { ready = true }
        waitFor { failures.isNotEmpty() }
        player.startPrepared()
        assertEquals(2, failures.size)
        assertTrue(!ready)
        player.release()
    }
}
