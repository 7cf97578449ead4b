/*
 * Prepares a synced video muted and paused on the shared player, then reports readiness over the
 * socket once the player is ready.
 */
package com.telvenia.app

import android.util.Log

internal class CommandPrepareTask(
    private val activity: MainActivity,
    private val syncId: String,
    private val localOrRemoteUri: String
) {
    suspend fun run() {
        // Returns early if the pending sync was replaced or cleared while the URI was being
        // resolved, so a stale command never loads.
        if (activity.pendingSyncId != syncId) return 

        if (activity.videoPlayerView != null) {
            activity.videoPlayerView?.setPlayer(activity.videoPlayer.getPlayer())
        }

        activity.videoPlayer.setVolume(0.0f)

        // Prepare muted and paused; report readiness once the player is ready.
        activity.videoPlayer.prepareVideoPaused(localOrRemoteUri, 0L, true) {
            activity.runOnUiThread { emitReadyIfPending(activity, syncId) }
        }
    }

    companion object {
        fun emitReadyIfPending(activity: MainActivity, syncId: String) {
            // This is checked again because readiness arrives later. Whichever path reports first
            // clears pendingSyncId, so each id is emitted once.
            if (activity.pendingSyncId == syncId) {
                Log.d("MainActivity", "✅ [Phase 1] Local cached ExoPlayer STATE_READY for sync: $syncId")
                activity.socketManager?.emitMediaReady(syncId)
                activity.pendingSyncId = null
            }
        }
    }
}
