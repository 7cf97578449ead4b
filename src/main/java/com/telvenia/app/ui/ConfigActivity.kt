/*
 * Android screen that shows the stored server URL, screen ID and API key in editable fields, then
 * checks the user's trimmed input and writes it back through Config. onCreate fills the fields
 * from Config and then wires the button. saveConfig stops at the first failed check with a toast,
 * so nothing is written unless every check passes.
 */
package com.telvenia.app.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.telvenia.app.MainActivity
import com.telvenia.app.R
import com.telvenia.app.utils.Config

class ConfigActivity : AppCompatActivity() {
    
    private lateinit var config: Config
    private lateinit var serverUrlEdit: EditText
    private lateinit var screenIdEdit: EditText
    private lateinit var apiKeyEdit: EditText
    private lateinit var saveButton: Button
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_config)
        
        config = Config(this)
        
        serverUrlEdit = findViewById(R.id.serverUrlEdit)
        screenIdEdit = findViewById(R.id.screenIdEdit)
        apiKeyEdit = findViewById(R.id.apiKeyEdit)
        saveButton = findViewById(R.id.saveButton)
        
        // Load current config
        loadCurrentConfig()
        
        saveButton.setOnClickListener {
            saveConfig()
        }
    }
    
    /**
     * Relies on onCreate having already assigned config and all three fields, since reading an
     * unassigned lateinit property throws.
     */
    private fun loadCurrentConfig() {
        serverUrlEdit.setText(config.getServerUrl())
        // The stored screen ID is an Int, so it is turned into text for the field.
        screenIdEdit.setText(config.getScreenId().toString())
        apiKeyEdit.setText(config.getApiKey())
    }
    
    private fun saveConfig() {
        val serverUrl = serverUrlEdit.text.toString().trim()
        val screenIdStr = screenIdEdit.text.toString().trim()
        val apiKey = apiKeyEdit.text.toString().trim()
        
        if (serverUrl.isEmpty()) {
            Toast.makeText(this, "Server URL boş olamaz", Toast.LENGTH_SHORT).show()
            return
        }
        
        val serverUrlLower = serverUrl.lowercase()
        if (serverUrlLower.contains("localhost") || serverUrlLower.contains("127.0.0.1")) {
            Toast.makeText(this, "localhost kullanılamaz! Sunucunun IP adresini girin (örn: http://192.168.1.100:3000)", Toast.LENGTH_LONG).show()
            return
        }
        
        if (!serverUrl.startsWith("http://") && !serverUrl.startsWith("https://")) {
            Toast.makeText(this, "URL http:// veya https:// ile başlamalı", Toast.LENGTH_SHORT).show()
            return
        }
        
        if (serverUrl.endsWith("/")) {
            Toast.makeText(this, "URL sonunda / olmamalı", Toast.LENGTH_SHORT).show()
            return
        }
        
        if (screenIdStr.isEmpty()) {
            Toast.makeText(this, "Screen ID boş olamaz", Toast.LENGTH_SHORT).show()
            return
        }
        
        // toIntOrNull gives null for non-digits or numbers beyond Int range; "0" and "-3" fail the
        // next check, while "12" passes.
        val screenId = screenIdStr.toIntOrNull()
        if (screenId == null || screenId <= 0) {
            Toast.makeText(this, "Geçerli bir Screen ID girin", Toast.LENGTH_SHORT).show()
            return
        }
        
        if (apiKey.isEmpty()) {
            Toast.makeText(this, "API Key boş olamaz", Toast.LENGTH_SHORT).show()
            return
        }
        
        // Save config
        config.setServerUrl(serverUrl)
        config.setScreenId(screenId)
        config.setApiKey(apiKey)
        
        // Reached only after all checks pass; the player starts again with the written values and
        // this screen closes.
        Toast.makeText(this, "Ayarlar kaydedildi", Toast.LENGTH_SHORT).show()
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
