package com.telvenia.app

import android.os.Looper
import com.telvenia.app.utils.Config
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer

/** Starts the stub server, points Config at it, and runs MainActivity as the launcher does. */
abstract class PlayerHarness {
    lateinit var server: StubServer
    var player: ActivityController<MainActivity>? = null

    @Before
    fun startServer() {
        // the splash and logo animations repeat forever: frames run only as the test moves the clock
        ShadowChoreographer.setPaused(true)
        server = shared
        com.telvenia.app.network.ApiClient.getClient(shared.url)
        server.since = System.currentTimeMillis()
        val config = Config(RuntimeEnvironment.getApplication())
        config.setServerUrl(server.url)
        config.setScreenId(7)
        config.setApiKey(StubServer.API_KEY)
    }

    @After
    fun stopServer() {
        player?.pause()?.stop()?.destroy()
    }

    /** Starts the player and waits until the stub server has its registration. */
    fun startPlayer(): MainActivity {
        player = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor { server.received("register_screen").isNotEmpty() }
        return player!!.get()
    }

    /** Moves the clock on in small steps (the socket and HTTP answers come on real threads). */
    fun idle(millis: Long) {
        var left = millis
        while (left > 0) {
            step(minOf(left, 200), 20)
            left -= 200
        }
    }

    fun waitFor(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!check() && System.currentTimeMillis() < end) step(200, 100)
        assertTrue(check())
    }

    private fun step(clockMillis: Long, sleepMillis: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(clockMillis))
        Thread.sleep(sleepMillis)
    }

    /** The status objects of the heartbeats received so far. */
    fun statuses() = server.received("heartbeat").mapNotNull { it.getJSONObject("payload").optJSONObject("status") }

    fun emit(event: String, payload: JSONObject) {
        server.post("/control/emit", JSONObject().put("event", event).put("payload", payload))
    }

    companion object {
        val shared by lazy { StubServer().also { Runtime.getRuntime().addShutdownHook(Thread(it::close)) } }
    }

    fun command(name: String, params: JSONObject = JSONObject()) {
        emit("command", JSONObject().put("command", name).put("params", params))
    }
}
