package com.telvenia.app

import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's start command: runs the player against the stub server for a minute of its clock,
 * plays a one-image playlist and prints the player's log and what the server received.
 */
@RunWith(RobolectricTestRunner::class)
class PlayerStart : PlayerHarness() {
    @Test
    fun run() {
        org.robolectric.shadows.ShadowLog.stream = System.out
        server.post("/control/data", JSONObject("""{
            "screens":{"7":{"id":7,"name":"Lobby","subscription_status":"trial","grid_row":0,"grid_col":0}},
            "media":{"1":{"id":1,"name":"Poster","type":"image","file_path":"/files/image.png"}},
            "playlists":{"1":{"id":1,"name":"Welcome","items":[{"media_id":1,"order":0,"duration":10}]}}}"""))
        startPlayer()
        emit("play_playlist", JSONObject().put("playlistId", 1))
        idle(60000)
        println("heartbeats playing playlist 1: ${statuses().count { it.optInt("playlistId") == 1 }}")
        for (event in listOf("register_screen", "sync_time", "heartbeat", "screenshot")) {
            val received = server.received(event)
            println("$event: ${received.size} received, last ${received.lastOrNull()?.opt("payload")}".take(300))
        }
    }
}
