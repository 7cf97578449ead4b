package com.telvenia.app

import android.os.Looper
import com.telvenia.app.utils.Config
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var server: StubServer

    @Before
    fun startServer() {
        // the splash and logo animations repeat forever: frames run only as the test moves the clock
        ShadowChoreographer.setPaused(true)
        server = StubServer()
        val config = Config(RuntimeEnvironment.getApplication())
        config.setServerUrl(server.url)
        config.setScreenId(7)
        config.setApiKey(StubServer.API_KEY)
    }

    @After
    fun stopServer() = server.close()

    private fun waitFor(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!check() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200))
            Thread.sleep(100)
        }
        assertTrue(check())
    }

    @Test
    fun registersAndSendsHeartbeats() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use {
            waitFor { server.received("register_screen").isNotEmpty() }
            waitFor { server.received("heartbeat").isNotEmpty() }
            assertTrue(server.received("register_screen")[0].getJSONObject("payload").getInt("screenId") == 7)
        }
    }
}
