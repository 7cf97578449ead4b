/*
 * Device commands from the server: window brightness, media volume, waking and sleeping the
 * screen and a reboot request. Levels run from 0 to 100.
 */
package com.telvenia.app.utils

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import android.os.PowerManager
import android.util.Log
import android.view.WindowManager
import android.widget.Toast

class DeviceControl(private val activity: Activity) {

    fun setBrightness(level: Int) {
        val params = activity.window.attributes
        params.screenBrightness = level.coerceIn(0, 100) / 100f
        activity.window.attributes = params
    }

    fun setVolume(level: Int) {
        val audio = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, level.coerceIn(0, 100) * max / 100, 0)
    }

    fun wakeScreen(target: Activity) {
        target.setTurnScreenOn(true)
        target.setShowWhenLocked(true)
        target.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Lets the system turn the display off on its own timeout.
     */
    fun sleepScreen() {
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Only a system app holds the REBOOT right; without it the refusal is reported and the player
     * goes on.
     */
    fun reboot() {
        try {
            (activity.getSystemService(Context.POWER_SERVICE) as PowerManager).reboot(null)
        } catch (e: SecurityException) {
            Log.w("DeviceControl", "Reboot refused: ${e.message}")
            Toast.makeText(activity, "Yeniden başlatma izni yok", Toast.LENGTH_SHORT).show()
        }
    }
}
