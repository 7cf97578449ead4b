/*
 * Plays a server-side playlist of media IDs one item at a time. A playlist is set either by
 * fetching it from the API or by parsing a JSON array. playCurrentMedia then picks the entry at
 * currentIndex, fetches its Media record on an IO coroutine and hands it to the listener on the
 * main thread. next and previous move currentIndex and call playCurrentMedia again, and failed
 * fetches also call next after a pause so playback skips forward. A fetch delivers only while the
 * playlist plays and no later playCurrentMedia has replaced it. currentPlaylist, currentIndex,
 * isLooping and isPlaying are the shared state, and the coroutine paths change them only inside
 * Main-dispatcher blocks.
 */
package com.telvenia.app.media

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.telvenia.app.model.Media
import com.telvenia.app.model.Playlist
import com.telvenia.app.model.PlaylistMediaItem
import com.telvenia.app.network.ApiClient
import com.telvenia.app.network.ApiService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

class PlaylistManager(
    private val context: Context,
    private val serverUrl: String,
    private val apiKey: String
) {
    
    companion object {
        private const val TAG = "PlaylistManager"
    }
    
    /**
     * Lazy, so the Retrofit service for serverUrl is built on the first API call rather than at
     * construction.
     */
    private val apiService: ApiService by lazy {
        ApiClient.getClient(serverUrl).create(ApiService::class.java)
    }
    
    /**
     * The coroutine paths call these on the main thread, while loadPlaylistFromItems calls them on
     * whatever thread invoked it.
     */
    interface PlaylistListener {
        fun onMediaChanged(media: Media, index: Int)
        fun onPlaylistEnded()
        fun onError(message: String)
    }
    
    private var listener: PlaylistListener? = null
    
    var currentPlaylist: Playlist? = null
        private set
    private var currentIndex: Int = 0
    /**
     * loadPlaylistFromItems sets this to true, while loadPlaylist leaves whatever value it already
     * had.
     */
    var isLooping = false
    private var isPlaying = false
    /** Counts playCurrentMedia calls, so a load started for an earlier call is dropped. */
    private var loadGeneration = 0

    /** True while the playlist plays and no later playCurrentMedia has replaced [generation]. */
    private fun isCurrentLoad(generation: Int) = isPlaying && generation == loadGeneration
    
    fun setListener(listener: PlaylistListener) {
        this.listener = listener
    }
    
    /**
     * Returns null when no playlist or item list is set, or when the index is outside 0 until
     * size.
     */
    fun getCurrentMediaItem(): PlaylistMediaItem? {
        val playlist = currentPlaylist ?: return null
        val items = playlist.mediaItems ?: return null
        return if (currentIndex >= 0 && currentIndex < items.size) {
            items[currentIndex]
        } else {
            null
        }
    }
    
    fun getCurrentIndex(): Int = currentIndex
    
    /**
     * The value is stored without a range check; an index at or past the end is handled by the
     * next playCurrentMedia, which wraps or ends.
     */
    fun setCurrentIndex(currentIndex: Int) {
        this.currentIndex = currentIndex
    }
    
    fun getTotalItems(): Int = currentPlaylist?.mediaItems?.size ?: 0
    
    val isPlaylistPlaying: Boolean get() = isPlaying
    
    fun loadPlaylist(playlistId: Int) {
        // Each call launches in a new scope that this class does not keep. The network fetch runs
        // on IO, and the playlist state is assigned on Main before playback starts.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val playlist = apiService.getPlaylist(playlistId, apiKey)
                
                withContext(Dispatchers.Main) {
                    currentPlaylist = playlist
                    setCurrentIndex(0)
                    isPlaying = true
                    
                    // Start playing first media
                    playCurrentMedia()
                    
                    Log.d(TAG, "Playlist loaded: $playlistId")
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    Log.e(TAG, "Error loading playlist", e)
                    // An HTTP error yields a message with its status code, and any other exception
                    // yields its message text.
                    val errorMessage = when (e) {
                        is retrofit2.HttpException -> {
                            "API Hatası: ${e.code()}"
                        }
                        else -> {
                            "Hata: ${e.message}"
                        }
                    }
                    listener?.onError(errorMessage)
                }
            }
        }
    }
    
    /**
     * Load playlist from playlist_items JSON
     */
    fun loadPlaylistFromItems(playlistId: Int, playlistItems: JSONArray) {
        // Unlike loadPlaylist, this parses synchronously on the calling thread and then starts the
        // first media fetch.
        try {
            Log.d(TAG, "Loading playlist from items: playlistId=$playlistId, items=${playlistItems.length()}")
            
            if (playlistItems.length() == 0) {
                Log.w(TAG, "Playlist is empty")
                listener?.onError("Playlist boş")
                return
            }
            
            val mediaItems = mutableListOf<PlaylistMediaItem>()
            for (i in 0 until playlistItems.length()) {
                try {
                    val item = playlistItems.getJSONObject(i)
                    // A missing or non-numeric media_id becomes 0, so that entry is rejected by
                    // the check below.
                    val mediaId = item.optInt("media_id", 0)
                    val duration = item.optInt("duration", 10) // Default 10 seconds
                    
                    // Log raw JSON for debugging
                    Log.d(TAG, "🔍 Parsing playlist item $i: raw JSON=$item")
                    Log.d(TAG, "🔍 Item values: media_id=$mediaId, duration=$duration (type: ${item.opt("duration")?.javaClass?.simpleName})")
                    
                    if (mediaId > 0) {
                        // The position stored is the JSON index i, not the list index. For
                        // example, [{media_id:5},{media_id:0},{media_id:7}] keeps two items with
                        // positions 0 and 2.
                        val playlistMediaItem = PlaylistMediaItem(mediaId, i, duration)
                        mediaItems.add(playlistMediaItem)
                        Log.d(TAG, "✅ Added playlist item: mediaId=$mediaId, duration=$duration seconds")
                    } else {
                        Log.w(TAG, "Invalid media_id in playlist item at index $i")
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error parsing playlist item at index $i", e)
                }
            }
            
            // Reached when every entry was skipped, for example when all media_id values were 0 or
            // negative.
            if (mediaItems.isEmpty()) {
                Log.e(TAG, "No valid media items found in playlist")
                listener?.onError("Playlist'te geçerli medya bulunamadı")
                return
            }
            
            // Create playlist object
            val playlist = Playlist(
                id = playlistId,
                name = "Playlist $playlistId",
                mediaItems = mediaItems
            )
            
            // Set playlist and start playback
            currentPlaylist = playlist
            isLooping = true // Default to looping for playlists
            currentIndex = 0
            isPlaying = true
            
            Log.d(TAG, "Playlist loaded from items: ${mediaItems.size} items, starting playback")
            playCurrentMedia()
            
        } catch (e: Exception) {
            Log.e(TAG, "Error loading playlist from items", e)
            e.printStackTrace()
            listener?.onError("Playlist yüklenemedi: ${e.message}")
        }
    }
    
    /**
     * On success the listener gets the media only if it has a non-blank file path. Otherwise an
     * error is reported and playback advances after 2000 ms.
     */
    private fun loadMedia(mediaId: Int) {
        val generation = loadGeneration
        val index = currentIndex
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val media = apiService.getMedia(mediaId, apiKey)
                
                withContext(Dispatchers.Main) {
                    if (!isCurrentLoad(generation)) return@withContext
                    Log.d(TAG, "Media loaded from API: ID=$mediaId, type=${media.type}, name=${media.effectiveName}")
                    Log.d(TAG, "Media filePath fields: filePath=${media.filePathValue}, filepath=${media.filepath}")
                    
                    val effectiveFilePath = media.effectiveFilePath
                    if (effectiveFilePath.isNullOrBlank()) {
                        Log.e(TAG, "Media filePath is null for media ID: $mediaId, name: ${media.effectiveName}, type: ${media.type}")
                        listener?.onError("Medya dosya yolu bulunamadı (ID: $mediaId)")
                        // Skip to the next media after a short pause
                        Handler(Looper.getMainLooper()).postDelayed({
                            if (isCurrentLoad(generation)) next()
                        }, 2000L)
                    } else {
                        Log.d(TAG, "Media loaded successfully: ID=$mediaId, filePath=$effectiveFilePath, type=${media.type}, name=${media.effectiveName}, filePathLength=${effectiveFilePath.length}")
                        
                        // The index is the one the request was sent for.
                        listener?.onMediaChanged(media, index)
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    if (!isCurrentLoad(generation)) return@withContext
                    Log.e(TAG, "Error loading media ID: $mediaId", e)
                    val errorMessage = when (e) {
                        is retrofit2.HttpException -> {
                            "API Hatası: ${e.code()}"
                        }
                        else -> {
                            "Hata: ${e.message}"
                        }
                    }
                    listener?.onError(errorMessage)
                    
                    // Try next media on error, after the same pause as a blank path
                    Handler(Looper.getMainLooper()).postDelayed({
                        if (isCurrentLoad(generation)) next()
                    }, 2000L)
                }
            }
        }
    }
    
    /**
     * No bounds check is needed here, because playCurrentMedia resolves an index past the end.
     */
    fun next() {
        currentIndex++
        playCurrentMedia()
    }
    
    fun playCurrentMedia() {
        val playlist = currentPlaylist
        if (playlist == null) {
            Log.w(TAG, "No current playlist")
            listener?.onError("Playlist bulunamadı")
            return
        }
        
        // Ensure mediaItems is not null
        val mediaItems = playlist.mediaItems
        if (mediaItems == null) {
            Log.e(TAG, "Playlist mediaItems is null for playlist id=${playlist.id}, name=${playlist.name}")
            listener?.onError("Playlist içeriği bulunamadı (mediaItems null)")
            return
        }
        
        if (mediaItems.isEmpty()) {
            Log.w(TAG, "Playlist has no items (size=0) for playlist id=${playlist.id}")
            listener?.onError("Playlist boş")
            return
        }
        
        // Only the upper bound is checked here. With isLooping the index resets to 0; without it,
        // onPlaylistEnded fires and currentIndex stays past the end.
        if (currentIndex >= mediaItems.size) {
            if (isLooping) {
                Log.d(TAG, "Playlist ended, looping back to start")
                currentIndex = 0
            } else {
                Log.d(TAG, "Playlist ended, no loop")
                listener?.onPlaylistEnded()
                return
            }
        }
        
        val item = mediaItems[currentIndex]
        val generation = ++loadGeneration
        Log.d(TAG, "Playing media item ${currentIndex + 1}/${mediaItems.size}: mediaId=${item.mediaId}")
        
        // Delay between media loads to avoid rate limiting; the first media loads at once
        val delayMs = if (currentIndex == 0) {
            0L
        } else {
            300L
        }
        
        if (delayMs > 0) {
            Log.d(TAG, "Adding ${delayMs}ms delay before loading media to prevent rate limiting")
            Handler(Looper.getMainLooper()).postDelayed({
                // The item is captured before the delay; a stop or a later playCurrentMedia
                // drops this posted load.
                if (isCurrentLoad(generation)) loadMedia(item.mediaId)
            }, delayMs)
        } else {
            // No delay needed for first media
            loadMedia(item.mediaId)
        }
    }
    
    /**
     * At index 0 without looping, the index stays 0 and the first item is fetched again. With
     * looping in a three-item list, the index goes from 0 to 2.
     */
    fun previous() {
        if (currentIndex > 0) {
            currentIndex--
        } else if (isLooping) {
            // With no playlist, the fallback size of 1 gives index 0, and playCurrentMedia then
            // reports the missing playlist.
            val totalItems = currentPlaylist?.mediaItems?.size ?: 1
            currentIndex = totalItems - 1
        }
        playCurrentMedia()
    }
    
    /**
     * This resets only the flag and the index, leaving the playlist and isLooping in place, so a
     * later playCurrentMedia restarts from the first item.
     */
    fun stop() {
        isPlaying = false
        currentIndex = 0
    }
}
