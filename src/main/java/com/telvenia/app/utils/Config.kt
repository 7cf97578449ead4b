/*
 * The player's settings, kept in SharedPreferences: server URL, screen id, API key and screen
 * name. Unset values fall back to the resources server_url and default_screen_id.
 */
package com.telvenia.app.utils

import android.content.Context
import com.telvenia.app.R

class Config(private val context: Context) {

    private val prefs = context.getSharedPreferences("telvenia_config", Context.MODE_PRIVATE)

    fun getServerUrl(): String = prefs.getString(KEY_SERVER_URL, null) ?: context.getString(R.string.server_url)

    fun getScreenId(): Int = prefs.getInt(KEY_SCREEN_ID, context.resources.getInteger(R.integer.default_screen_id))

    fun getApiKey(): String = prefs.getString(KEY_API_KEY, null) ?: ""

    fun getScreenName(): String = prefs.getString(KEY_SCREEN_NAME, null) ?: ""

    fun setServerUrl(serverUrl: String) = prefs.edit().putString(KEY_SERVER_URL, serverUrl).apply()

    fun setScreenId(screenId: Int) = prefs.edit().putInt(KEY_SCREEN_ID, screenId).apply()

    fun setApiKey(apiKey: String) = prefs.edit().putString(KEY_API_KEY, apiKey).apply()

    companion object {
        private const val KEY_SERVER_URL = "server_url"
        private const val KEY_SCREEN_ID = "screen_id"
        private const val KEY_API_KEY = "api_key"
        private const val KEY_SCREEN_NAME = "screen_name"
    }
}
