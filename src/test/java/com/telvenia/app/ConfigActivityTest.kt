package com.telvenia.app

import android.widget.EditText
import com.telvenia.app.ui.ConfigActivity
import com.telvenia.app.utils.Config
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ConfigActivityTest {
    private val activity = Robolectric.buildActivity(ConfigActivity::class.java).setup().get()

    private fun save(url: String, screenId: String, key: String) {
        activity.findViewById<EditText>(R.id.serverUrlEdit).setText(url)
        activity.findViewById<EditText>(R.id.screenIdEdit).setText(screenId)
        activity.findViewById<EditText>(R.id.apiKeyEdit).setText(key)
        activity.findViewById<android.view.View>(R.id.saveButton).performClick()
    }

    @Test
    fun saveStoresSettingsAndStartsThePlayer() {
        save("http://signage.example:3000", "12", "key-1")
        val config = Config(activity)
        assertEquals("http://signage.example:3000", config.getServerUrl())
        assertEquals(12, config.getScreenId())
        assertEquals("key-1", config.getApiKey())
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun refusesEmptyOrInvalidFields() {
        for ((fields, message) in listOf(
            Triple("", "1", "k") to "Server URL boş olamaz",
            Triple("http://localhost:3000", "1", "k") to "localhost kullanılamaz! Sunucunun IP adresini girin (örn: http://192.168.1.100:3000)",
            Triple("signage.example", "1", "k") to "URL http:// veya https:// ile başlamalı",
            Triple("http://signage.example/", "1", "k") to "URL sonunda / olmamalı",
            Triple("http://signage.example", "0", "k") to "Geçerli bir Screen ID girin",
            Triple("http://signage.example", "1", "") to "API Key boş olamaz",
        )) {
            save(fields.first, fields.second, fields.third)
            assertEquals(message, ShadowToast.getTextOfLatestToast())
        }
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
