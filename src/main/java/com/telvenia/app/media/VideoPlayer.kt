/*
 * Wraps one ExoPlayer bound to a PlayerView and reports start, end and errors to a single
 * PlaybackListener. initialize must run first. Until then, and after release, the player calls are
 * skipped or return defaults, and playVideo reports an error. A source can be loaded in two ways.
 * playVideo replaces the item and plays at once. prepareVideoPaused loads it paused and stores a
 * one-shot callback that the listener fires on the next READY state; startPrepared later starts
 * that paused source. currentMediaUrl and onPreparedReadyCallback are shared by these methods and
 * the listener, so each load path resets or replaces the callback before it loads.
 */
package com.telvenia.app.media

import android.content.Context
import android.net.Uri
import android.util.Log
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import kotlin.math.abs

class VideoPlayer(private val context: Context) {

    companion object {
        private const val TAG = "VideoPlayer"
    }

    /**
     * Null before initialize and after release. Every public method reaches it through safe calls,
     * so each one does nothing or returns a default in that state.
     */
    private var player: ExoPlayer? = null
    private var playerView: PlayerView? = null
    private var playbackListener: PlaybackListener? = null
    /**
     * URL of the last requested load. stop, clear and release do not reset it, so the callers that
     * compare against it also check the playback state.
     */
    private var currentMediaUrl: String? = null
    /**
     * Set only by prepareVideoPaused. It is cleared before it is invoked on READY, on a player
     * error, and by playVideo and startPrepared, so it runs at most once per prepare.
     */
    private var onPreparedReadyCallback: (() -> Unit)? = null

    fun getPlayer(): ExoPlayer? = player

    /**
     * Builds the player with repeat off and auto-play, registers the listener, and only then
     * publishes the player to the field and the view.
     */
    fun initialize(playerView: PlayerView) {
        this.playerView = playerView
        
        val exoPlayer = ExoPlayer.Builder(context).build()
        
        exoPlayer.apply {
            repeatMode = Player.REPEAT_MODE_OFF
            // With playWhenReady true, a plain prepare starts playing on its own;
            // prepareVideoPaused turns it off for paused loads.
            playWhenReady = true // Auto-play when ready
            
            addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    when (playbackState) {
                        Player.STATE_BUFFERING -> {
                            Log.d(TAG, "Player state: BUFFERING")
                        }
                        Player.STATE_READY -> {
                            Log.d(TAG, "Player state: READY, isPlaying: $isPlaying, playWhenReady: $playWhenReady")
                            // The callback is copied and the field cleared before the call. A
                            // later READY (for example after a seek) cannot run it again, and a
                            // callback that starts a new prepare keeps its own new callback.
                            val preparedReadyCallback = onPreparedReadyCallback
                            if (preparedReadyCallback != null) {
                                onPreparedReadyCallback = null
                                preparedReadyCallback.invoke()
                            }
                            // Playback starts only when playWhenReady asks for it, so a paused
                            // prepare stays paused at READY.
                            if (!isPlaying && playWhenReady) {
                                Log.d(TAG, "Auto-playing video")
                                exoPlayer.play()
                            }
                        }
                        Player.STATE_ENDED -> {
                            Log.d(TAG, "Playback ended - notifying listener")
                            // With REPEAT_MODE_ONE the player restarts the item instead of
                            // reaching ENDED, so looping videos never report an end here.
                            playbackListener?.onPlaybackEnded()
                        }
                        Player.STATE_IDLE -> {
                            Log.d(TAG, "Player state: IDLE")
                        }
                    }
                }

                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    Log.d(TAG, "Is playing changed: $isPlaying")
                    if (isPlaying) {
                        // Only the switch to playing is reported; pausing or stopping makes no
                        // listener call.
                        playbackListener?.onPlaybackStarted()
                    }
                }

                override fun onPlayerError(error: PlaybackException) {
                    Log.e(TAG, "Player error: ${error.message}", error)
                    Log.e(TAG, "Error type: ${error.errorCodeName}")
                    Log.e(TAG, "Error cause: ${error.cause?.message}")
                    
                    // Sadece playback başladıktan sonra veya oynatma sırasında hata geldiğinde göster
                    try {
                        val hasMediaItems = player?.mediaItemCount?.let { it > 0 } ?: false
                        val isPlaying = player?.isPlaying ?: false
                        val playWhenReady = player?.playWhenReady ?: false
                        
                        // Eğer media item yoksa veya henüz playing ve playWhenReady false ise ignore et;
                        // a paused prepare that waits for READY fails here and drops its callback
                        val preparing = onPreparedReadyCallback != null
                        // Clearing the pending callback means a failed paused prepare never calls
                        // its onReady.
                        onPreparedReadyCallback = null
                        // The error is passed on only when an item is loaded and playback is
                        // running, requested or awaited by a paused prepare. For example,
                        // hasMediaItems=true, isPlaying=false, playWhenReady=false and
                        // preparing=true reports it, while the same state with preparing=false is
                        // only logged.
                        if (hasMediaItems && (isPlaying || playWhenReady || preparing)) {
                            Log.e(TAG, "Real playback error detected")
                            playbackListener?.onPlaybackError(error.message ?: "Source error")
                        } else {
                            Log.d(TAG, "Player error ignored (no media items or not playing): hasItems=$hasMediaItems, isPlaying=$isPlaying, playWhenReady=$playWhenReady")
                        }
                    } catch (e: Exception) {
                        // If reading the player state throws, the error is still reported rather
                        // than dropped.
                        Log.w(TAG, "Error checking player state, showing error to be safe", e)
                        playbackListener?.onPlaybackError(error.message ?: "Source error")
                    }
                }
            })
        }

        player = exoPlayer
        playerView.player = player
    }

    /**
     * Replaces whatever is loaded and plays url from startPositionMs. A blank URL, an empty Uri or
     * a missing player is reported through onPlaybackError instead of throwing, and any pending
     * paused-prepare callback is dropped first.
     */
    fun playVideo(url: String, startPositionMs: Long = 0L, loop: Boolean = false) {
        try {
            Log.d(TAG, "playVideo called with URL: $url, startPositionMs=$startPositionMs, loop=$loop")
            
            // Recorded before validation, so a rejected URL still becomes the current one.
            currentMediaUrl = url
            onPreparedReadyCallback = null
            
            if (url.isBlank()) {
                Log.e(TAG, "Video URL is blank")
                playbackListener?.onPlaybackError("Video URL boş")
                return
            }
            
            val uri = Uri.parse(url)
            if (uri == null || uri == Uri.EMPTY) {
                Log.e(TAG, "Invalid video URL: $url")
                playbackListener?.onPlaybackError("Geçersiz video URL: $url")
                return
            }
            
            if (player == null) {
                Log.e(TAG, "Player is null, cannot play video")
                playbackListener?.onPlaybackError("Video oynatıcı hazır değil")
                return
            }
            
            val mediaItem = MediaItem.fromUri(uri)
            player?.apply {
                try {
                    // REPEAT_MODE_ONE restarts the same item when it finishes, so loop=true means
                    // onPlaybackEnded is never called.
                    repeatMode = if (loop) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
                    playWhenReady = true
                    // stop returns the player to IDLE before the new item is set, so the previous
                    // source's state does not carry over.
                    stop()
                    setMediaItem(mediaItem)
                    prepare()
                    // Seeks only for a positive position; 0 or a negative value keeps the item's
                    // default start.
                    if (startPositionMs > 0L) {
                        seekTo(startPositionMs)
                    }
                    play()
                    
                    Log.d(TAG, "Video playback initiated: $url")
                } catch (e: Exception) {
                    Log.e(TAG, "Error setting up video playback", e)
                    e.printStackTrace()
                    playbackListener?.onPlaybackError("Video oynatma hatası: ${e.message}")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error playing video: ${e.message}", e)
            e.printStackTrace()
            playbackListener?.onPlaybackError("Video oynatma hatası: ${e.message}")
        }
    }

    /**
     * Loads url without playing, looping by default, and calls onReady once the source is READY. A
     * blank URL or a missing player returns at once without calling onReady or reporting anything.
     */
    fun prepareVideoPaused(url: String, startPositionMs: Long = 0L, loop: Boolean = true, onReady: (() -> Unit)? = null) {
        try {
            Log.d(TAG, "prepareVideoPaused called with URL: $url, startPositionMs=$startPositionMs, loop=$loop")

            if (url.isBlank() || player == null) {
                onPreparedReadyCallback = null
                return
            }

            // If already prepared with same URL and READY, ensure it is paused at the requested position.
            if (currentMediaUrl == url && player?.playbackState == Player.STATE_READY) {
                player?.apply {
                    playWhenReady = false
                    repeatMode = if (loop) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
                    // Seeks only when the position is more than 50 ms off target. With start 1000,
                    // a position of 1030 stays put, while 1100 seeks back to 1000.
                    if (abs(currentPosition - startPositionMs) > 50L) {
                        seekTo(startPositionMs)
                    }
                }
                onPreparedReadyCallback = null
                // The same URL is already READY, so onReady runs synchronously here instead of
                // waiting for the listener.
                onReady?.invoke()
                return
            }

            currentMediaUrl = url
            // Stored before prepare so that the READY state of this load finds it. It replaces any
            // earlier pending callback without calling that one.
            onPreparedReadyCallback = onReady
            val mediaItem = MediaItem.fromUri(Uri.parse(url))

            player?.apply {
                repeatMode = if (loop) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
                playWhenReady = false
                stop()
                setMediaItem(mediaItem)
                // The seek happens before prepare here, so loading starts at the requested
                // position rather than at 0.
                if (startPositionMs > 0L) {
                    seekTo(startPositionMs)
                }
                prepare()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error in prepareVideoPaused: ${e.message}", e)
            // On failure the callback is dropped, onReady is not called, and nothing reaches the
            // listener.
            onPreparedReadyCallback = null
        }
    }

    /**
     * True only while the player holds url and is READY or BUFFERING. The same URL in IDLE or
     * ENDED returns false, so the caller has to load it again.
     */
    fun isPreloadedUrl(url: String): Boolean {
        val state = player?.playbackState ?: Player.STATE_IDLE
        return currentMediaUrl == url && (state == Player.STATE_READY || state == Player.STATE_BUFFERING)
    }

    val isReady: Boolean get() = player?.playbackState == Player.STATE_READY

    /**
     * Scales speed while pitch stays at 1.0; startPrepared resets the speed to 1.0.
     */
    fun setPlaybackRate(rate: Float) {
        val p = player ?: return
        p.setPlaybackParameters(PlaybackParameters(rate, 1.0f))
    }

    /**
     * Starts the already loaded source at startAtMs at normal speed. A negative start is clamped
     * to 0, and any pending onReady is dropped without being called.
     */
    fun startPrepared(startAtMs: Long = 0L) {
        try {
            onPreparedReadyCallback = null
            player?.apply {
                playbackParameters = PlaybackParameters(1.0f)
                val safeStart = if (startAtMs >= 0L) startAtMs else 0L
                // Always seeks to a positive start. For a start of 0 it seeks only when more than
                // 50 ms away: a position of 30 is left alone, while 200 seeks to 0.
                if (safeStart > 0L || abs(currentPosition - safeStart) > 50L) {
                    seekTo(safeStart)
                }
                playWhenReady = true
                play()
                // A source that failed while paused leaves nothing to play: report it now
                playerError?.let { playbackListener?.onPlaybackError(it.message ?: "Source error") }
                Log.d(TAG, "startPrepared triggered at ${safeStart}ms (state=${playbackState})")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error in startPrepared: ${e.message}", e)
        }
    }

    fun pause() {
        player?.pause()
    }

    fun resume() {
        player?.play()
    }

    /**
     * Halts playback and empties the playlist but keeps the player for later loads. Unlike clear,
     * it leaves playWhenReady unchanged.
     */
    fun stop() {
        try {
            player?.apply {
                pause()
                stop()
                // Burada try-catch ile güvenli bir şekilde deniyoruz
                try {
                    // Eğer hata verirse, alternatif bir yol kullanıyoruz
                    clearMediaItems()
                } catch (e: NoSuchMethodError) {
                    // Reached only when the runtime lacks clearMediaItems. NoSuchMethodError is an
                    // Error, not an Exception, so the outer handler would not catch it.
                    Log.w(TAG, "clearMediaItems() not available, using alternative method")
                    // Alternatif: boş bir playlist set ederek temizliyoruz
                    setMediaItems(emptyList())
                }
                Log.d(TAG, "VideoPlayer stopped and cleared")
            }
        } catch (e: Exception) {
            Log.w(TAG, "Error stopping VideoPlayer", e)
        }
    }

    /**
     * Same teardown as stop, then playWhenReady is set to false, so the player does not start on
     * its own until a load or play sets it again.
     */
    fun clear() {
        try {
            player?.apply {
                pause()
                stop()
                try {
                    // Eğer hata verirse, alternatif bir yol kullanıyoruz
                    clearMediaItems()
                } catch (e: NoSuchMethodError) {
                    Log.w(TAG, "clearMediaItems() not available, using alternative method")
                    // Alternatif: boş bir playlist set ederek temizliyoruz
                    setMediaItems(emptyList())
                }
                playWhenReady = false
                Log.d(TAG, "VideoPlayer cleared completely")
            }
        } catch (e: Exception) {
            Log.w(TAG, "Error clearing VideoPlayer", e)
        }
    }

    /**
     * After this, every method falls back to a no-op or a default until initialize runs again. The
     * listener and currentMediaUrl are kept.
     */
    fun release() {
        player?.release()
        player = null
        playerView = null
    }

    fun seekTo(positionMs: Long) {
        player?.seekTo(positionMs)
    }

    fun getCurrentPosition(): Long {
        return player?.currentPosition ?: 0L
    }

    fun getDuration(): Long {
        // Returns 0 only when there is no player; while the duration is unknown, the player's own
        // C.TIME_UNSET value is passed through.
        return player?.duration ?: 0L
    }

    val isPlaying: Boolean get() = player?.isPlaying ?: false

    fun setVolume(volume: Float) {
        // Passed straight to the player, where 0 is silent and 1 is full volume.
        player?.volume = volume
    }

    fun setPlaybackListener(listener: PlaybackListener?) {
        this.playbackListener = listener
    }

    /**
     * onPlaybackError receives either the player's exception message or one of this class's own
     * fixed texts.
     */
    interface PlaybackListener {
        fun onPlaybackStarted()
        fun onPlaybackEnded()
        fun onPlaybackError(message: String)
    }
}
