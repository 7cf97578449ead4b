/*
 * Draws a view into a bitmap and turns it into a small JPEG for the server.
 */
package com.telvenia.app.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import java.io.ByteArrayOutputStream

object ScreenshotHelper {
    private const val MAX_WIDTH = 640
    private const val JPEG_QUALITY = 60

    /**
     * Null while the view has not been laid out yet.
     */
    fun captureToBitmap(view: View): Bitmap? {
        if (view.width <= 0 || view.height <= 0) return null
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap
    }

    /**
     * Scales down to at most 640 px wide, keeping the aspect ratio.
     */
    fun processBitmapToBytes(bitmap: Bitmap): ByteArray {
        val scaled = if (bitmap.width > MAX_WIDTH) {
            Bitmap.createScaledBitmap(bitmap, MAX_WIDTH, maxOf(1, bitmap.height * MAX_WIDTH / bitmap.width), true)
        } else {
            bitmap
        }
        val out = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)
        return out.toByteArray()
    }
}
