/*
 * Fetches this screen's record from the server and applies it to the activity. run builds the API
 * service from the server URL and requests the screen by id and key, then posts applyScreenInfo to
 * the UI thread. applyScreenInfo sets the subscription status, version text and watermark, and
 * places the wall view. A failure while building the client or fetching is logged, and the
 * activity keeps its current state.
 */
package com.telvenia.app

import android.util.Log
import com.telvenia.app.model.Screen

internal class FetchScreenInfoTask(
    private val configServerUrl: String,
    private val configScreenId: Int,
    private val configApiKey: String,
    private val activity: MainActivity
) {
    suspend fun run() {
        try {
            val apiService = com.telvenia.app.network.ApiClient.getClient(configServerUrl).create(com.telvenia.app.network.ApiService::class.java)
            val screen = apiService.getScreen(configScreenId, configApiKey)
            activity.runOnUiThread { applyScreenInfo(activity, screen) }
        } catch (e: Exception) {
            Log.e("MainActivity", "Error fetching screen info", e)
        }
    }

    companion object {
        fun applyScreenInfo(activity: MainActivity, screen: Screen) {
            activity.currentSubscriptionStatus = screen.subscriptionStatus
            activity.updateVersionInfo(screen.name)
            activity.updateWatermark(screen.subscriptionStatus, screen.watermarkOverride)

            // Without an explicit wall layout, fall back to the grid position.
            val resolvedRow = screen.wallRow ?: screen.gridRow
            val resolvedCol = screen.wallCol ?: screen.gridCol
            // When no wall size is given, it is sized to just contain this screen. For example,
            // gridRow 2 with no wall values gives row 2 and 3 wall rows, and maxOf keeps the count
            // at 1 or more.
            val resolvedWallRows = screen.wallRows ?: maxOf(1, resolvedRow + 1)
            val resolvedWallCols = screen.wallCols ?: maxOf(1, resolvedCol + 1)
            activity.auroraWallView?.setWallPosition(
                resolvedRow,
                resolvedCol,
                resolvedWallRows,
                resolvedWallCols
            )
        }
    }
}
