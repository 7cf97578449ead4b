package com.telvenia.app

import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Runs stubs/server.js on a free port of this machine. ApiClient keeps the first base URL for the
 * whole process, so the tests share one server and read only what arrived since [since].
 */
class StubServer : AutoCloseable {
    val port = ServerSocket(0).use { it.localPort }
    val url = "http://localhost:$port"
    private val process = ProcessBuilder("node", "server.js")
        .directory(File("stubs")).redirectErrorStream(true)
        .apply { environment()["PORT"] = port.toString(); environment()["API_KEY"] = API_KEY }
        .start()

    var since = 0L

    init {
        process.inputStream.bufferedReader().readLine()
    }

    fun post(path: String, body: JSONObject): String {
        val conn = URL("$url$path").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.outputStream.use { it.write(body.toString().toByteArray()) }
        return conn.inputStream.bufferedReader().readText()
    }

    fun received(event: String): List<JSONObject> {
        val all = JSONArray(URL("$url/control/received").readText())
        return (0 until all.length()).map { all.getJSONObject(it) }
            .filter { it.getString("event") == event && it.getLong("at") >= since }
    }

    override fun close() {
        process.destroy()
    }

    companion object {
        const val API_KEY = "stub-key"
    }
}
