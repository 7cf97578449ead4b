/*
 * Reads a sync-status JSON into a WallLayout that places one screen in a grid of screens, then
 * shifts and scales a View so it shows only its own cell of the shared content. parseLayout builds
 * the layout, and applyToView and resetView post their transform changes to the view's queue.
 * calculateStartPositionMs turns the layout's start time and offset into a playback position.
 */
package com.telvenia.app.media

import android.util.Log
import android.view.View
import org.json.JSONObject
import kotlin.math.max

class NativeWallRenderer {

    companion object {
        private const val TAG = "NativeWallRenderer"

        private fun resetViewTransform(view: View) {
            view.pivotX = 0f
            view.pivotY = 0f
            view.scaleX = 1f
            view.scaleY = 1f
            view.translationX = 0f
            view.translationY = 0f
        }

        private fun applyLayout(view: View, layout: WallLayout) {
            // Uses the parent's size when it is positive, else the view's own size; if both are
            // zero, the display metrics below are used.
            val parentW = (view.parent as? View)?.width?.takeIf { it > 0 } ?: view.width
            val parentH = (view.parent as? View)?.height?.takeIf { it > 0 } ?: view.height
            val metrics = view.resources.displayMetrics

            val displayW = if (parentW > 0) parentW else metrics.widthPixels
            val displayH = if (parentH > 0) parentH else metrics.heightPixels

            // Bezel corrections are given as a percentage of the display size
            val correctionH = displayW / 100f * layout.bezelH
            // For example, a displayW of 1920 and a bezelH of 1.5 give a 28.8 px shift.
            val correctionV = displayH / 100f * layout.bezelV

            view.pivotX = 0f
            view.pivotY = 0f

            // Tile mode keeps the identity transform, so each screen shows the whole content.
            if (layout.tileMode) {
                view.scaleX = 1f
                view.scaleY = 1f
                view.translationX = 0f
                view.translationY = 0f
            } else {
                view.scaleX = layout.gridCols.toFloat()
                view.scaleY = layout.gridRows.toFloat()

                // The pivot is 0, so with 3 columns, col 1 and a width of 1920, the content is
                // scaled to 5760 and moved by -1920, which shows its middle third.
                view.translationX = (-layout.col * displayW) + correctionH
                view.translationY = (-layout.row * displayH) + correctionV
            }

            Log.d(
                TAG,
                "Native wall applied: row=${layout.row}, col=${layout.col}, " +
                    "grid=${layout.gridCols}x${layout.gridRows}, tileMode=${layout.tileMode}, " +
                    "translation=(${view.translationX}, ${view.translationY}), " +
                    "scale=(${view.scaleX}, ${view.scaleY})"
            )
        }
    }

    data class WallLayout(
        val row: Int,
        val col: Int,
        val gridRows: Int,
        val gridCols: Int,
        val tileMode: Boolean,
        val bezelH: Float,
        val bezelV: Float,
        val startTime: Long,
        val initialOffsetSeconds: Double,
    )

    fun parseLayout(syncStatus: JSONObject?): WallLayout {
        val screen = syncStatus?.optJSONObject("screen")
        val gridRows = maxOf(1, syncStatus?.optInt("gridRows", 1) ?: 1)
        val gridCols = maxOf(1, syncStatus?.optInt("gridCols", 1) ?: 1)
        var row = screen?.optInt("grid_row", 0) ?: 0
        var col = screen?.optInt("grid_col", 0) ?: 0
        /**
         * An index equal to the grid size, such as grid_row 2 in a 2-row grid, drops to 1. The
         * clamp below still bounds larger or negative values.
         */
        if (row >= gridRows) row = maxOf(0, row - 1)
        if (col >= gridCols) col = maxOf(0, col - 1)
        return WallLayout(
            row = minOf(maxOf(0, row), gridRows - 1),
            col = minOf(maxOf(0, col), gridCols - 1),
            gridRows = gridRows,
            gridCols = gridCols,
            tileMode = syncStatus?.optBoolean("tileMode", false) ?: false,
            bezelH = (screen?.optDouble("bezel_correction_h", 0.0) ?: 0.0).toFloat(),
            bezelV = (screen?.optDouble("bezel_correction_v", 0.0) ?: 0.0).toFloat(),
            startTime = syncStatus?.optLong("startTime", 0L) ?: 0L,
            initialOffsetSeconds = syncStatus?.optDouble("initialOffset", 0.0) ?: 0.0,
        )
    }

    fun applyToView(view: View?, layout: WallLayout) {
        if (view == null) return
        // Posting delays the work until the view has been laid out, so the width and height read
        // in applyLayout are set.
        view.post { applyLayout(view, layout) }
    }

    fun calculateStartPositionMs(layout: WallLayout): Long {
        val startOffsetSec = layout.initialOffsetSeconds
        // With no start time, the position is the offset alone, and a negative offset gives 0.
        if (layout.startTime <= 0L) {
            return max(0L, (startOffsetSec * 1000.0).toLong())
        }
        // Elapsed time is clamped at 0, so a start time in the future counts as no elapsed time.
        // For example, 5000 ms elapsed plus an offset of 2.5 s gives 7500.
        val elapsed = max(0L, System.currentTimeMillis() - layout.startTime)
        val offsetMs = (elapsed + (startOffsetSec * 1000.0).toLong())
        return max(0L, offsetMs)
    }

    fun resetView(view: View?) {
        if (view == null) return
        view.post {
            resetViewTransform(view)
        }
    }
}
