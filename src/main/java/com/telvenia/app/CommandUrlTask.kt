/*
 * Resolves a video URL through VideoCacheHelper, which may download it. It then switches to the
 * main dispatcher and prepares playback of the resulting URI for the given sync id.
 */
package com.telvenia.app

import com.telvenia.app.media.VideoCacheHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class CommandUrlTask(
    private val fullUrl: String,
    private val activity: MainActivity,
    private val syncId: String
) {
    suspend fun run() {
        val localOrRemoteUri = VideoCacheHelper.getOrDownloadVideo(activity.applicationContext, fullUrl)
        withContext(Dispatchers.Main) {
            CommandPrepareTask(activity, syncId, localOrRemoteUri).run()
        }
    }
}
