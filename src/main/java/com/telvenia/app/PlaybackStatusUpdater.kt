/*
 * Self-rescheduling runnable that shows how long the current playback has run, measured from
 * lastStartAt. It uses server time when a socket manager exists and device time otherwise. Each
 * run posts the text update to the UI thread and re-posts itself after one second. When
 * lastStartAt is zero or less, it hides the text and stops rescheduling.
 */
package com.telvenia.app

import android.graphics.Color
import android.view.View
import kotlin.math.abs

internal class PlaybackStatusUpdater(private val activity: MainActivity) : Runnable {
    override fun run() {
        if (activity.lastStartAt <= 0) {
            activity.runOnUiThread { hidePlaybackStatus(activity) }
            return
        }

        val now = activity.socketManager?.getServerTime() ?: System.currentTimeMillis()
        val elapsed = now - activity.lastStartAt

        activity.runOnUiThread { updatePlaybackStatus(activity, elapsed) }

        activity.handler.postDelayed(this, 1000)
    }

    companion object {
        fun hidePlaybackStatus(activity: MainActivity) {
            activity.playbackStatusText?.visibility = View.GONE
        }

        fun updatePlaybackStatus(activity: MainActivity, elapsed: Long) {
            activity.playbackStatusText?.let { text ->
                // A negative elapsed time means playback has not started yet.
                if (elapsed < 0) {
                    // The countdown rounds up, so an elapsed value of -1500 ms shows 2s.
                    val sec = kotlin.math.ceil(abs(elapsed) / 1000.0).toInt()
                    text.text = "İçerik yakın zamanda görüntülenecek... (${sec}s)"
                    text.setTextColor(Color.YELLOW)
                } else {
                    // Hours are not wrapped, so 90061000 ms shows 25:01:01.
                    val hours = (elapsed / (1000 * 60 * 60))
                    val mins = (elapsed / (1000 * 60)) % 60
                    val secs = (elapsed / 1000) % 60
                    text.text = String.format("OYNATMA: %02d:%02d:%02d", hours, mins, secs)
                    text.setTextColor(Color.CYAN)
                }

                // The text is updated every second but shown only while the debug flag is on.
                if (activity.showScreenDebug) {
                    text.visibility = View.VISIBLE
                } else {
                    text.visibility = View.GONE
                }
            }
        }
    }
}
