/*
 * Self-rescheduling runnable that formats server time, or device time when there is no socket
 * manager, as HH:mm:ss.SSS. It re-posts itself every 50 ms and has no stop condition of its own.
 * The UI update shows the clock only when showScreenDebug is set, and in that case also reveals
 * the status overlay.
 */
package com.telvenia.app

import android.view.View

internal class ServerClockUpdater(private val activity: MainActivity) : Runnable {
    override fun run() {
        val serverTimeMillis = activity.socketManager?.getServerTime() ?: System.currentTimeMillis()
        val date = java.util.Date(serverTimeMillis)
        val sdf = java.text.SimpleDateFormat("HH:mm:ss.SSS", java.util.Locale.getDefault())
        val formattedTime = sdf.format(date)

        activity.runOnUiThread { updateServerClock(activity, formattedTime) }

        activity.handler.postDelayed(this, 50)
    }

    companion object {
        fun updateServerClock(activity: MainActivity, formattedTime: String) {
            activity.serverClockText?.let { text ->
                text.text = "SUNUCU SAATİ: $formattedTime"

                if (activity.showScreenDebug) {
                    text.visibility = View.VISIBLE
                    activity.statusOverlay?.visibility = View.VISIBLE
                } else {
                    text.visibility = View.GONE
                }
            }
        }
    }
}
