/*
 * Forwards media player events to the activity. Errors are shown as a status message on the UI
 * thread, and a finished load reports readiness for any pending sync.
 */
package com.telvenia.app

import android.util.Log
import com.telvenia.app.media.MultiTypeMediaPlayer

internal class MainActivityMediaListener(private val activity: MainActivity) : MultiTypeMediaPlayer.MediaListener {
    override fun onMediaError(error: String) {
        activity.runOnUiThread { showMediaError(activity, error) }
    }

    override fun onMediaLoaded() {
        Log.d("MainActivity", "Media loaded in MultiTypeMediaPlayer")

        // The pending sync id is sent over the socket and then cleared, so a later load does not
        // report it again.
        activity.pendingSyncId?.let { syncId ->
            Log.d("MainActivity", "✅ [Phase 1] Media ready for sync: $syncId")
            activity.socketManager?.emitMediaReady(syncId)
            activity.pendingSyncId = null 
        }
    }

    companion object {
        fun showMediaError(activity: MainActivity, error: String) {
            activity.showStatus("Hata Oluştu", error)
        }
    }
}
