/*
 * The application object owns one CommunityRepository and one PostStore for the process and
 * records itself in onCreate. Until Application.onCreate has run, getAppContext and
 * getPrimaryColor hit an uninitialized lateinit.
 */
package com.garlevio.android.voicestorm

import android.app.Application
import androidx.core.content.ContextCompat
import com.garlevio.dsapi.v1.CommunityRepository
import net.ingapps.shareit.R

/** The application; it holds the process's in-memory stores. */
class VoiceStormApp : Application() {
    val communityRepository = CommunityRepository()
    val postStore = PostStore()

    override fun onCreate() {
        super.onCreate()
        app = this
    }

    companion object {
        private lateinit var app: VoiceStormApp

        @JvmStatic
        fun getAppContext() = app

        @JvmStatic
        fun getPrimaryColor() = ContextCompat.getColor(app, R.color.primary)
    }
}
