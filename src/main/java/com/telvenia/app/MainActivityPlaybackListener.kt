/*
 * Routes video player callbacks into the activity. When playback ends, the playlist advances. When
 * playback starts, the launch splash is dismissed on the UI thread and wall playback is confirmed.
 * Errors are handled on the UI thread by onPlaybackErrorUi.
 */
package com.telvenia.app

import android.util.Log
import android.view.View
import com.telvenia.app.media.VideoPlayer

internal class MainActivityPlaybackListener(private val activity: MainActivity) : VideoPlayer.PlaybackListener {
    override fun onPlaybackEnded() {
        Log.d("MainActivity", "Video playback ended, moving to next playlist item")
        // If playlistManager is null, nothing advances.
        activity.playlistManager?.next()
    }

    override fun onPlaybackError(error: String) {
        Log.e("MainActivity", "Video playback error: $error")
        activity.runOnUiThread { onPlaybackErrorUi(activity, error) }
    }

    override fun onPlaybackStarted() {
        activity.runOnUiThread { onPlaybackStartedUi(activity) }
        activity.confirmVideoWallPlaybackNow("native_player_started")
    }

    companion object {
        fun onPlaybackStartedUi(activity: MainActivity) {
            activity.dismissLaunchSplashImmediately()
        }

        fun onPlaybackErrorUi(activity: MainActivity, error: String) {
            val hasVisibleVideoPlayer = activity.videoPlayerView?.visibility == View.VISIBLE
            val isVideoCurrentlyPlaying = activity.videoPlayer.isPlaying
            // The error is shown only when the player view is visible and actually playing. In
            // that case a status message appears and the playlist moves on after 2000 ms.
            if (hasVisibleVideoPlayer && isVideoCurrentlyPlaying) {
                activity.showStatus("Oynatma Hatası", error)
                activity.handler.postDelayed({ activity.playlistManager?.next() }, 2000)
            } else {
                Log.d(
                    "MainActivity",
                    "VideoPlayer error ignored (not visible or not playing): $error, visible=$hasVisibleVideoPlayer, playing=$isVideoCurrentlyPlaying"
                )
                // Otherwise the error is only logged and the player is cleared. A failure while
                // clearing is logged and swallowed.
                try {
                    activity.videoPlayer.clear()
                } catch (e: Exception) {
                    Log.w("MainActivity", "Error clearing VideoPlayer after ignored error", e)
                }
            }
        }
    }
}
