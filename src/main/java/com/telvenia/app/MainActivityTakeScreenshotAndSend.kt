/*
 * Extends MainActivity with a suspend routine that captures a view into a bitmap, converts it with
 * ScreenshotTask on the Default dispatcher, and sends the bytes through socketManager.
 */
package com.telvenia.app

import android.util.Log
import android.view.View

import com.telvenia.app.utils.ScreenshotHelper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Takes a screenshot of the given view and sends it through the socket manager
 */
suspend fun MainActivity.takeScreenshotAndSend(view: View) {
    // Capture screenshot
    val bitmap = ScreenshotHelper.captureToBitmap(view)
    if (bitmap != null) {
        // Encode the bitmap off the calling thread
        val bytes = withContext(Dispatchers.Default) { ScreenshotTask(bitmap).run() }
        // A null bitmap or null byte result ends the call without sending or logging.
        if (bytes != null) {
            socketManager?.sendScreenshot(bytes)
            Log.d("MainActivity", "Screenshot sent")
        }
    }
}
