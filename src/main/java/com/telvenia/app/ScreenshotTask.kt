/*
 * Converts a captured bitmap to bytes with ScreenshotHelper and returns them to the calling
 * coroutine.
 */
package com.telvenia.app

import android.graphics.Bitmap
import com.telvenia.app.utils.ScreenshotHelper

internal class ScreenshotTask(private val bmp: Bitmap) {
    suspend fun run(): ByteArray {
        return ScreenshotHelper.processBitmapToBytes(bmp)
    }
}
