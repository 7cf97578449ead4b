/*
 * Clears the video cache through VideoCacheHelper and logs the returned count of removed files.
 */
package com.telvenia.app

import android.util.Log
import com.telvenia.app.media.VideoCacheHelper

internal class ClearVideoCacheTask(private val activity: MainActivity) {
    suspend fun run() {
        val removed = VideoCacheHelper.clearAll(activity.applicationContext)
        Log.i("MainActivity", "🧹 Remote clear_video_cache executed: $removed files removed")
    }
}
