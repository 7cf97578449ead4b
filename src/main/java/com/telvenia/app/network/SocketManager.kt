/*
 * Keeps one Socket.IO connection between this player screen and the server, turns incoming server
 * events into calls on a single SocketListener, and sends status, screenshot, drift and sync
 * reports back. connect() tears down any previous socket, builds a new one with reconnection
 * enabled and binds every event to a handler in the companion object; those handlers take the
 * manager explicitly and read or update its private state. On each connect the screen registers
 * itself and starts a 30 s clock-sync timer, whose responses refine serverTimeOffset for
 * getServerTime(). Every emit method checks isConnected first, so calls made while offline are
 * dropped rather than queued.
 */
package com.telvenia.app.network

import android.util.Base64
import android.util.Log
import io.socket.client.IO
import io.socket.client.Socket
import io.socket.emitter.Emitter
import java.util.Collections
import java.util.Timer
import java.util.TimerTask
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * serverUrl is handed to IO.socket unchanged; apiKey goes out both as the x-api-key header and in
 * the register_screen payload.
 */
class SocketManager(
    private val serverUrl: String,
    private val screenId: Int,
    private val apiKey: String
) {
    /**
     * Replaced on every connect() and set to null by disconnect(); reconnectIfStale treats null as
     * never having connected.
     */
    private var socket: Socket? = null
    /**
     * Set only by the connect and disconnect handlers (and cleared by connect()/disconnect());
     * every emit method checks it, so nothing is sent or queued while it is false.
     */
    private var isConnected = false
    /**
     * Milliseconds to add to the local clock to get server time; it stays 0 until the first
     * sync_time_response, so getServerTime() returns plain local time until then.
     */
    private var serverTimeOffset: Long = 0
    /**
     * False until the first clock sample is accepted; while false, the next sample is taken whole
     * instead of blended.
     */
    private var hasValidClockOffset: Boolean = false
    /**
     * Smallest round trip seen since the last offset reset; it sets the cut-off that decides
     * whether a later sample is blended or ignored.
     */
    private var bestClockRttMs: Long = Long.MAX_VALUE
    private var syncTimer: Timer? = null
    /**
     * Wall-clock time of the last disconnect, or 0 after a successful connect; reconnectIfStale
     * reads 0 as "no time recorded".
     */
    private var lastDisconnectedAt: Long = 0
    private var listener: SocketListener? = null

    /**
     * Callbacks run on whatever thread Socket.IO or the handlers use, so implementations must do
     * their own thread switching. Most events arrive through onCommandReceived with the event name
     * as the command.
     */
    interface SocketListener {
        fun onConnected()
        fun onDisconnected()
        fun onCommandReceived(command: String, params: JSONObject?)
        fun onMediaUpdate(url: String, type: String)
        fun onPlaylistUpdate(playlistId: Int)
        fun onPlaylistReceived(playlistId: Int, items: JSONArray)
        fun onMasterTimeSync(masterScreenId: Int, currentTime: Double, serverTime: Long)
        fun onSettingsUpdate(settings: JSONObject)
        fun onError(error: String)
    }

    /**
     * Only one listener is held; a second call replaces the first, and events arriving before any
     * call are logged but not delivered.
     */
    fun setListener(listener: SocketListener) {
        this.listener = listener
    }

    /**
     * Synchronized on the manager so two callers cannot build sockets at the same time;
     * disconnect() does not take this lock.
     */
    @Synchronized
    fun connect() {
        try {
            // Stopping the timer first prevents the old timer from emitting sync_time during the
            // swap.
            stopTimeSync()
            
            // Eski socket'i temizle
            socket?.let {
                try {
                    // off() removes every handler first, so the disconnect of the old socket does
                    // not fire handleDisconnect and stamp lastDisconnectedAt.
                    it.off()
                    it.disconnect()
                } catch (e: Exception) {
                    // Ignore
                }
            }
            
            socket = null
            isConnected = false
            
            Log.d(TAG, "Connecting to server: $serverUrl")
            Log.d(TAG, "Screen ID: $screenId")

            // forceNew gives each call its own connection, and the library keeps retrying
            // indefinitely with a delay growing from 1 s toward 5 s; timeout is 30 s per attempt.
            // WebSocket is tried before HTTP long polling.
            val options = IO.Options().apply {
                forceNew = true
                reconnection = true
                reconnectionAttempts = Int.MAX_VALUE
                reconnectionDelay = 1000
                reconnectionDelayMax = 5000
                timeout = 30000
                transports = arrayOf("websocket", "polling")
                // The library expects each header as a list of values, hence the singleton list
                // around the key.
                extraHeaders = Collections.singletonMap("x-api-key", Collections.singletonList(apiKey))
            }

            // Handlers are bound before connect() below so that the first EVENT_CONNECT cannot be
            // missed.
            socket = IO.socket(serverUrl, options).apply {
                on(Socket.EVENT_CONNECT, object : Emitter.Listener {
                    override fun call(vararg args: Any?) = handleConnect(this@SocketManager, args)
                })

                on(Socket.EVENT_DISCONNECT, object : Emitter.Listener {
                    override fun call(vararg args: Any?) = handleDisconnect(this@SocketManager, args)
                })

                on(Socket.EVENT_CONNECT_ERROR, object : Emitter.Listener {
                    override fun call(vararg args: Any?) = handleConnectError(this@SocketManager, args)
                })

                on("command", object : Emitter.Listener {
                    override fun call(vararg args: Any?) = handleCommand(this@SocketManager, args)
                })

                on("media_update", object : Emitter.Listener {
                    override fun call(vararg args: Any?) = handleMediaUpdate(this@SocketManager, args)
                })

                on("playlist_update", object : Emitter.Listener {
                    override fun call(vararg args: Any?) = handlePlaylistUpdate(this@SocketManager, args)
                })

                on("play_playlist", object : Emitter.Listener {
                    override fun call(vararg args: Any?) = handlePlayPlaylist(this@SocketManager, args)
                })

                on("settings_update", object : Emitter.Listener {
                    override fun call(vararg args: Any?) = handleSettingsUpdate(this@SocketManager, args)
                })

                on("play_media", object : Emitter.Listener {
                    override fun call(vararg args: Any?) = handlePlayMedia(this@SocketManager, args)
                })

                on("sync_time_response", object : Emitter.Listener {
                    override fun call(vararg args: Any?) = handleSyncTimeResponse(this@SocketManager, args)
                })

                on("play_videowall_native", object : Emitter.Listener {
                    override fun call(vararg args: Any?) = handlePlayVideowallNative(this@SocketManager, args)
                })

                on("prepare_videowall", object : Emitter.Listener {
                    override fun call(vararg args: Any?) = handlePrepareVideowall(this@SocketManager, args)
                })

                on("show_test_pattern", object : Emitter.Listener {
                    override fun call(vararg args: Any?) = handleShowTestPattern(this@SocketManager, args)
                })

                // Playback time broadcast by the master screen
                on("master_time_sync", object : Emitter.Listener {
                    override fun call(vararg args: Any?) = handleMasterTimeSync(this@SocketManager, args)
                })

                // Generic socket error
                on("error", object : Emitter.Listener {
                    override fun call(vararg args: Any?) = handleSocketError(this@SocketManager, args)
                })

                // Server acknowledgement of register_screen
                on("registration_confirmed", object : Emitter.Listener {
                    override fun call(vararg args: Any?) = handleRegistrationConfirmed(args)
                })

                // Stop playback
                on("stop", object : Emitter.Listener {
                    override fun call(vararg args: Any?) = handleStop(this@SocketManager, args)
                })

                // Start video wall playback
                on("play_videowall", object : Emitter.Listener {
                    override fun call(vararg args: Any?) = handlePlayVideowall(this@SocketManager, args)
                })

                on("sync_current_state", object : Emitter.Listener {
                    override fun call(vararg args: Any?) = handleSyncCurrentState(this@SocketManager, args)
                })
            }
            // Connection is asynchronous; success shows up later through handleConnect, not by
            // this call returning.
            socket?.connect()

        } catch (e: Exception) {
            Log.e(TAG, "Error connecting socket", e)
            // Only errors thrown while building the socket arrive here; failures during connection
            // arrive through EVENT_CONNECT_ERROR instead.
            this.listener?.onError("Connection failed: ${e.message}")
        }
    }

    /**
     * Sent from handleConnect on every successful connect, including automatic reconnects, so the
     * server re-learns this screen after each drop.
     */
    private fun registerScreen() {
        val registerData = JSONObject().apply {
            put("screenId", screenId)
            put("apiKey", apiKey)
            put("role", "player")
            // Tell the server which video wall modes are supported
            put("capabilities", JSONObject().apply {
                put("supportsNativeVideoWall", true)
                put("supportsCompatVideoWall", true)
            })
        }

        socket?.emit("register_screen", registerData)
        Log.d(TAG, "Screen registered: $screenId")
    }

    /**
     * Cancelling any earlier timer first keeps a single timer running when connects repeat. The
     * first sync_time goes out at once (delay 0), then every 30 s on the timer's own background
     * thread; each tick checks isConnected, so ticks during an outage send nothing.
     */
    private fun startTimeSync() {
        syncTimer?.cancel()
        syncTimer = Timer().apply {
            scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    if (isConnected) {
                        val syncData = JSONObject().apply {
                            put("clientTime", System.currentTimeMillis())
                        }
                        socket?.emit("sync_time", syncData)
                    }
                }
            }, 0, 30000) // Her 30 saniyede bir senkronize et
        }
    }

    /**
     * Called on connect(), disconnect() and socket disconnect; a cancelled Timer cannot be reused,
     * so startTimeSync always builds a new one.
     */
    private fun stopTimeSync() {
        syncTimer?.cancel()
        syncTimer = null
    }

    /**
     * A plain string status; sendStatusUpdate uses the same heartbeat event but with a JSON object
     * as status.
     */
    @Throws(JSONException::class)
    fun sendHeartbeat(status: String = "online") {
        if (isConnected) {
            val heartbeatData = JSONObject().apply {
                put("screenId", screenId)
                put("status", status)
            }
            socket?.emit("heartbeat", heartbeatData)
        }
    }

    /**
     * NO_WRAP keeps the Base64 text free of line breaks so it sits in one JSON string; the whole
     * image goes in a single message.
     */
    fun sendScreenshot(screenshotData: ByteArray) {
        if (isConnected) {
            val base64 = Base64.encodeToString(screenshotData, Base64.NO_WRAP)
            val screenshotJson = JSONObject().apply {
                put("screenId", screenId)
                put("screenshot", base64)
            }
            socket?.emit("screenshot", screenshotJson)
        }
    }

    /**
     * JSON errors are caught and logged here, unlike sendHeartbeat, which declares JSONException
     * to its caller.
     */
    fun sendStatusUpdate(status: JSONObject) {
        if (isConnected) {
            try {
                val data = JSONObject().apply {
                    put("screenId", screenId)
                    put("status", status)
                }
                socket?.emit("heartbeat", data)
            } catch (e: Exception) {
                Log.e(TAG, "Error sending status update", e)
            }
        }
    }

    /**
     * Only screenId and drift are always present; each optional field is left out when it is null,
     * or, for the strings, blank, so the server sees no key rather than an empty value.
     */
    fun emitDriftReport(
        drift: Double,
        correctionMode: String? = null,
        playbackPosition: Double? = null,
        expectedPosition: Double? = null,
        renderMode: String? = null,
        clockSource: String? = null,
    ) {
        if (isConnected) {
            val payload = JSONObject().apply {
                put("screenId", screenId)
                put("drift", drift)
                if (!correctionMode.isNullOrBlank()) put("correctionMode", correctionMode)
                if (playbackPosition != null) put("playbackPosition", playbackPosition)
                if (expectedPosition != null) put("expectedPosition", expectedPosition)
                if (!renderMode.isNullOrBlank()) put("renderMode", renderMode)
                if (!clockSource.isNullOrBlank()) put("clockSource", clockSource)
            }
            socket?.emit("drift_report", payload)
        }
    }

    /**
     * Sends this screen's playback position; the server's master_time_sync carries such positions
     * to the other screens, and the handler below drops the ones whose masterScreenId is our own.
     */
    fun emitMasterTimeUpdate(currentTime: Double) {
        if (isConnected) {
            val payload = JSONObject().apply {
                put("screenId", screenId)
                put("currentTime", currentTime)
            }
            socket?.emit("master_time_update", payload)
        }
    }

    /**
     * Emit media_ready for the given syncId.
     */
    fun emitMediaReady(syncId: String) {
        if (isConnected) {
            val payload = JSONObject().apply {
                put("screenId", screenId)
                put("syncId", syncId)
            }
            socket?.emit("media_ready", payload)
            Log.d(TAG, "Emitted media_ready for sync: $syncId")
        }
    }

    /**
     * Emit video_wall_playing for the given syncId, with optional render mode and clock source.
     */
    fun emitVideoWallPlaying(
        syncId: String,
        renderMode: String? = null,
        clockSource: String? = null,
    ) {
        if (isConnected) {
            val payload = JSONObject().apply {
                put("screenId", screenId)
                put("syncId", syncId)
                if (!renderMode.isNullOrBlank()) put("renderMode", renderMode)
                if (!clockSource.isNullOrBlank()) put("clockSource", clockSource)
            }
            socket?.emit("video_wall_playing", payload)
            Log.d(TAG, "Emitted video_wall_playing for sync: $syncId, renderMode=$renderMode, clockSource=$clockSource")
        }
    }

    /**
     * Rebuilds the socket when the library's own reconnection seems stuck. Example with staleMs
     * 25000: disconnected 10 s ago, nothing happens; 30 s ago, connect() builds a fresh socket. A
     * connected socket is never touched.
     */
    fun reconnectIfStale(staleMs: Long = 25000) {
        if (!isConnected) {
            if (socket == null) {
                connect()
                return
            }
            // With no recorded disconnect time (0), the gap is taken as exactly staleMs, which
            // passes the >= check below and forces a rebuild.
            val disconnectedFor = if (lastDisconnectedAt > 0) {
                System.currentTimeMillis() - lastDisconnectedAt
            } else {
                staleMs
            }
            if (disconnectedFor >= staleMs) {
                Log.w(TAG, "Socket disconnected for ${disconnectedFor}ms; rebuilding clean connection")
                connect()
            }
        }
    }

    /**
     * Request a server time sync NOW (used during prepare phase).
     */
    fun requestSyncTime() {
        if (isConnected) {
            val syncData = JSONObject().apply {
                put("clientTime", System.currentTimeMillis())
            }
            socket?.emit("sync_time", syncData)
            Log.d(TAG, "sync_time requested (prepare phase)")
        }
    }

    /**
     * Example: local time 1,000,000 with offset 3,900 gives 1,003,900.
     */
    fun getServerTime(): Long {
        return System.currentTimeMillis() + serverTimeOffset
    }

    fun isConnected(): Boolean = isConnected
    fun getClockOffsetMs(): Long = serverTimeOffset

    /**
     * Same teardown as the start of connect() but with no new socket; handlers are removed first,
     * so onDisconnected is not delivered for this close.
     */
    fun disconnect() {
        stopTimeSync()
        socket?.let {
            try {
                it.off()
                it.disconnect()
            } catch (e: Exception) {
                // Ignore
            }
        }
        socket = null
        isConnected = false
    }

    // ========================================================================
    // Socket.IO event handlers
    // ========================================================================
    companion object {
        private const val TAG = "SocketManager"

        /**
         * Runs on the initial connect and on every automatic reconnect; registration and a fresh
         * sync timer are set up each time.
         */
        private fun handleConnect(manager: SocketManager, args: Array<out Any?>) {
            Log.d(TAG, "Socket connected")
            manager.isConnected = true
            manager.lastDisconnectedAt = 0
            manager.registerScreen()
            manager.startTimeSync()
            manager.listener?.onConnected()
        }

        /**
         * The library keeps reconnecting on its own; lastDisconnectedAt lets reconnectIfStale
         * judge how long the gap has lasted.
         */
        private fun handleDisconnect(manager: SocketManager, args: Array<out Any?>) {
            Log.d(TAG, "Socket disconnected")
            manager.isConnected = false
            manager.lastDisconnectedAt = System.currentTimeMillis()
            manager.stopTimeSync()
            manager.listener?.onDisconnected()
        }

        /**
         * Checks run in order, so a message holding both "xhr poll error" and "timeout" gets the
         * first text; any other error is wrapped as-is.
         */
        private fun handleConnectError(manager: SocketManager, args: Array<out Any?>) {
            val error = args[0]
            Log.e(TAG, "Connection error: $error")
            Log.e(TAG, "Server URL: ${manager.serverUrl}")
            Log.e(TAG, "Error type: ${error?.javaClass?.simpleName}")
            
            val errorMessage = when {
                error.toString().contains("xhr poll error") -> 
                    "Sunucuya bağlanılamıyor. Lütfen:\n1. Sunucu adresini kontrol edin\n2. Sunucunun çalıştığından emin olun\n3. Ağ bağlantınızı kontrol edin"
                error.toString().contains("timeout") -> 
                    "Bağlantı zaman aşımına uğradı. Sunucu yanıt vermiyor."
                error.toString().contains("ECONNREFUSED") -> 
                    "Sunucuya bağlanılamıyor. Sunucu çalışmıyor olabilir."
                else -> "Bağlantı hatası: $error"
            }
            
            manager.listener?.onError(errorMessage)
        }

        /**
         * getString throws when "command" is missing; the exception is caught below and the
         * listener is not called. A non-object payload gives an empty command and null params.
         */
        private fun handleCommand(manager: SocketManager, args: Array<out Any?>) {
            try {
                val data = args[0] as? JSONObject
                val command = data?.getString("command") ?: ""
                val params = data?.optJSONObject("params")

                Log.d(TAG, "Command received: $command")
                manager.listener?.onCommandReceived(command, params)
            } catch (e: Exception) {
                Log.e(TAG, "Error handling command", e)
            }
        }

        /**
         * The "image" default only applies when the payload is not an object; an object without
         * "type" or "url" throws in getString and no update is delivered.
         */
        private fun handleMediaUpdate(manager: SocketManager, args: Array<out Any?>) {
            try {
                val data = args[0] as? JSONObject
                val url = data?.getString("url") ?: ""
                val type = data?.getString("type") ?: "image"

                Log.d(TAG, "Media update: $url")
                manager.listener?.onMediaUpdate(url, type)
            } catch (e: Exception) {
                Log.e(TAG, "Error handling media update", e)
            }
        }

        /**
         * The key here is playlist_id, while play_playlist uses playlistId; a missing or
         * non-numeric value becomes 0. Items sent along are loaded as they are, otherwise the
         * playlist is fetched by id.
         */
        private fun handlePlaylistUpdate(manager: SocketManager, args: Array<out Any?>) {
            try {
                val data = args[0] as? JSONObject
                val playlistId = data?.optInt("playlist_id", 0) ?: 0

                Log.d(TAG, "Playlist update: $playlistId")
                val items = data?.optJSONArray("playlistItems")
                if (items != null) manager.listener?.onPlaylistReceived(playlistId, items)
                else manager.listener?.onPlaylistUpdate(playlistId)
            } catch (e: Exception) {
                Log.e(TAG, "Error handling playlist update", e)
            }
        }

        /**
         * Turns play_playlist into a command, renaming playlistId to playlist_id in the params.
         * startAt defaults to 0, and playlistItems is copied only when present as an array.
         */
        private fun handlePlayPlaylist(manager: SocketManager, args: Array<out Any?>) {
            try {
                val data = args[0] as? JSONObject
                val playlistId = data?.optInt("playlistId", 0) ?: 0
                val playlistItems = data?.optJSONArray("playlistItems")
                val scheduledAt = data?.optLong("startAt", 0) ?: 0L

                Log.d(TAG, "Play playlist received: playlistId=$playlistId, startAt=$scheduledAt")
                val params = JSONObject().apply {
                    put("playlist_id", playlistId)
                    put("startAt", scheduledAt)
                    if (data?.has("loop") == true) put("loop", data.optBoolean("loop", true))
                    if (playlistItems != null) {
                        put("playlistItems", playlistItems)
                    }
                }
                manager.listener?.onCommandReceived("play_playlist", params)
            } catch (e: Exception) {
                Log.e(TAG, "Error handling play playlist", e)
            }
        }

        /**
         * A non-object payload is passed on as an empty JSONObject, so the listener never gets
         * null.
         */
        private fun handleSettingsUpdate(manager: SocketManager, args: Array<out Any?>) {
            try {
                val settings = args[0] as? JSONObject

                Log.d(TAG, "Settings update")
                manager.listener?.onSettingsUpdate(settings ?: JSONObject())
            } catch (e: Exception) {
                Log.e(TAG, "Error handling settings update", e)
            }
        }

        /**
         * optString returns an empty string for a missing mediaUrl, which drops the event with a
         * warning; every field of the event is handed on as the command params.
         */
        private fun handlePlayMedia(manager: SocketManager, args: Array<out Any?>) {
            try {
                val data = args[0] as? JSONObject
                val mediaUrl = data?.optString("mediaUrl") ?: ""
                val mediaType = data?.optString("mediaType", "video") ?: "video"
                val startAt = data?.optLong("startAt", 0) ?: 0L

                Log.d(TAG, "play_media event received: mediaUrl=$mediaUrl, startAt=$startAt")

                if (mediaUrl.isNotEmpty()) {
                    val commandParams = JSONObject(data.toString())
                    manager.listener?.onCommandReceived("play_media", commandParams)
                } else {
                    Log.w(TAG, "play_media event received but mediaUrl is empty")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error handling play_media event", e)
            }
        }

        /**
         * Example: clientTime 1000, reply at 1200 gives RTT 200; serverTime 5000 gives offset 5000
         * + 100 - 1200 = 3900. If the stored offset is 3800 and the sample is blended, the result
         * is 3900 * 0.25 + 3800 * 0.75 = 3825. A sample that differs from the stored offset by
         * more than 2000 ms replaces it and resets the best RTT.
         */
        private fun handleSyncTimeResponse(manager: SocketManager, args: Array<out Any?>) {
            try {
                val data = args[0] as? JSONObject
                val clientTime = data?.optLong("clientTime") ?: System.currentTimeMillis()
                val serverTime = data?.optLong("serverTime") ?: System.currentTimeMillis()
                val nowMs = System.currentTimeMillis()
                // Clamped at zero so a clientTime later than now cannot give a negative round
                // trip.
                val rttMs = (nowMs - clientTime).coerceAtLeast(0L)
                // One-way latency is estimated as half the round trip.
                val offsetSample = serverTime + (rttMs / 2L) - nowMs

                if (!manager.hasValidClockOffset || kotlin.math.abs(offsetSample - manager.serverTimeOffset) > 2000L) {
                    manager.serverTimeOffset = offsetSample
                    manager.hasValidClockOffset = true
                    manager.bestClockRttMs = rttMs
                } else if (rttMs <= maxOf(250L, manager.bestClockRttMs * 2L)) {
                    // Only low-RTT samples are blended in; spikes are discarded.
                    if (rttMs < manager.bestClockRttMs) manager.bestClockRttMs = rttMs
                    manager.serverTimeOffset = (offsetSample * 0.25 + manager.serverTimeOffset * 0.75).toLong()
                } else {
                    Log.d(
                        TAG,
                        "⏱️ Ignored high-RTT clock sample (RTT: ${rttMs}ms, best: ${manager.bestClockRttMs}ms)"
                    )
                    return
                }

                Log.d(TAG, "⏱️ Server Time Offset: ${manager.serverTimeOffset}ms (RTT: ${rttMs}ms)")
            } catch (e: Exception) {
                Log.e(TAG, "Error handling sync_time_response", e)
            }
        }

        /**
         * Like the other video wall handlers, the raw payload is passed on unchanged as the
         * command params, with an empty object when the payload is not JSON.
         */
        private fun handlePlayVideowallNative(manager: SocketManager, args: Array<out Any?>) {
            try {
                val data = args[0] as? JSONObject ?: JSONObject()
                Log.d(TAG, "play_videowall_native event received: $data")
                manager.listener?.onCommandReceived("play_videowall_native", data)
            } catch (e: Exception) {
                Log.e(TAG, "Error handling play_videowall_native event", e)
            }
        }

        private fun handlePrepareVideowall(manager: SocketManager, args: Array<out Any?>) {
            try {
                val data = args[0] as? JSONObject ?: JSONObject()
                Log.d(TAG, "prepare_videowall event received: $data")
                manager.listener?.onCommandReceived("prepare_videowall", data)
            } catch (e: Exception) {
                Log.e(TAG, "Error handling prepare_videowall event", e)
            }
        }

        private fun handleShowTestPattern(manager: SocketManager, args: Array<out Any?>) {
            try {
                val data = args[0] as? JSONObject ?: JSONObject()
                Log.d(TAG, "show_test_pattern event received: $data")
                manager.listener?.onCommandReceived("show_test_pattern", data)
            } catch (e: Exception) {
                Log.e(TAG, "Error handling show_test_pattern event", e)
            }
        }

        /**
         * Missing fields become 0, and a missing masterScreenId (0) still passes the own-screen
         * check below unless this screen's id is 0.
         */
        private fun handleMasterTimeSync(manager: SocketManager, args: Array<out Any?>) {
            try {
                val data = args[0] as? JSONObject
                val masterScreenId = data?.optInt("masterScreenId", 0) ?: 0
                val currentTime = data?.optDouble("currentTime", 0.0) ?: 0.0
                val serverTime = data?.optLong("serverTime", 0) ?: 0L

                // Skip events from ourselves (we ARE the master)
                if (masterScreenId != manager.screenId) {
                    manager.listener?.onMasterTimeSync(masterScreenId, currentTime, serverTime)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error handling master_time_sync event", e)
            }
        }

        /**
         * A non-string error payload is reported as "Unknown error" rather than its content.
         */
        private fun handleSocketError(manager: SocketManager, args: Array<out Any?>) {
            val error = args[0]
            val msg = error as? String ?: "Unknown error"
            Log.e(TAG, "Socket error: $msg")
            manager.listener?.onError(msg)
        }

        /**
         * Only logs the confirmation; no state changes and the listener is not told.
         */
        private fun handleRegistrationConfirmed(args: Array<out Any?>) {
            try {
                val data = args.getOrNull(0) as? JSONObject
                Log.d(TAG, "registration_confirmed: screenId=${data?.optInt("screenId", 0) ?: 0}")
            } catch (e: Exception) {
                Log.e(TAG, "Error handling registration_confirmed event", e)
            }
        }

        /**
         * Any payload is ignored; the command always goes out with null params.
         */
        private fun handleStop(manager: SocketManager, args: Array<out Any?>) {
            try {
                Log.d(TAG, "stop event received")
                manager.listener?.onCommandReceived("stop", null)
            } catch (e: Exception) {
                Log.e(TAG, "Error handling stop event", e)
            }
        }

        /**
         * getOrNull avoids an index error when the event carries no arguments; an empty JSONObject
         * is passed on in that case.
         */
        private fun handlePlayVideowall(manager: SocketManager, args: Array<out Any?>) {
            try {
                val data = (args.getOrNull(0) as? JSONObject) ?: JSONObject()
                Log.d(TAG, "play_videowall event received: $data")
                manager.listener?.onCommandReceived("play_videowall", data)
            } catch (e: Exception) {
                Log.e(TAG, "Error handling play_videowall event", e)
            }
        }

        /**
         * Passes the server's snapshot unchanged to the listener as a sync_current_state command.
         */
        private fun handleSyncCurrentState(manager: SocketManager, args: Array<out Any?>) {
            try {
                val data = (args.getOrNull(0) as? JSONObject) ?: JSONObject()
                Log.d(TAG, "sync_current_state event received: $data")
                manager.listener?.onCommandReceived("sync_current_state", data)
            } catch (e: Exception) {
                Log.e(TAG, "Error handling sync_current_state event", e)
            }
        }
    }
}
