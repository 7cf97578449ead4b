/*
 * An Application subclass whose onCreate only calls the superclass.
 */
package com.telvenia.app

import android.app.Application

/**
 * Main application class for TelveNia
 */
class TelveNiaApplication : Application() {
    
    override fun onCreate() {
        super.onCreate()
    }
}
