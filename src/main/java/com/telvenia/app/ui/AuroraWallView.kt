/*
 * Idle background: slow bands of colour that move with the clock it is given. On a video wall
 * every screen draws its own tile of one large picture, so the bands run on across the screens;
 * screens that share the server clock stay in step.
 */
package com.telvenia.app.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.telvenia.app.R
import kotlin.math.sin

class AuroraWallView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    private var clockProvider: () -> Long = { System.currentTimeMillis() }
    private var running = false
    private var wallRow = 0
    private var wallCol = 0
    private var wallRows = 1
    private var wallCols = 1
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val background = ContextCompat.getColor(context, R.color.brand_bg)
    private val bandColors = intArrayOf(
        ContextCompat.getColor(context, R.color.brand_accent),
        ContextCompat.getColor(context, R.color.purple_500),
        ContextCompat.getColor(context, R.color.teal_200)
    )
    private val frame = object : Runnable {
        override fun run() {
            if (!running) return
            invalidate()
            postOnAnimation(this)
        }
    }

    fun setClockProvider(provider: () -> Long) {
        clockProvider = provider
    }

    fun start() {
        if (running) return
        running = true
        postOnAnimation(frame)
    }

    fun stop() {
        running = false
        removeCallbacks(frame)
    }

    fun setWallPosition(row: Int, col: Int, rows: Int, cols: Int) {
        wallRows = maxOf(1, rows)
        wallCols = maxOf(1, cols)
        wallRow = row.coerceIn(0, wallRows - 1)
        wallCol = col.coerceIn(0, wallCols - 1)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(background)
        if (width == 0 || height == 0) return
        val wallWidth = width.toFloat() * wallCols
        val wallHeight = height.toFloat() * wallRows
        val phase = (clockProvider() % PERIOD_MS) / PERIOD_MS.toDouble() * 2 * Math.PI
        // Work in wall coordinates and move the canvas so this screen shows only its own tile.
        canvas.save()
        canvas.translate(-wallCol * width.toFloat(), -wallRow * height.toFloat())
        bandColors.forEachIndexed { i, color ->
            val centre = wallHeight * (0.3f + 0.2f * i) + (wallHeight * 0.15f * sin(phase + i * 2.1)).toFloat()
            val half = wallHeight * 0.18f
            paint.shader = LinearGradient(
                0f, centre - half, 0f, centre + half,
                intArrayOf(color and 0x00FFFFFF, (color and 0x00FFFFFF) or 0x66000000, color and 0x00FFFFFF),
                null, Shader.TileMode.CLAMP
            )
            canvas.drawRect(0f, centre - half, wallWidth, centre + half, paint)
        }
        canvas.restore()
    }

    companion object {
        private const val PERIOD_MS = 20_000L
    }
}
