/*
 * Keeps the selected community id in private preferences, read fresh on each access;
 * setCommunityId(null) removes it, so getCommunityId then returns null.
 */
package com.garlevio.dsapi.v1.store

import android.content.Context
import com.garlevio.android.voicestorm.VoiceStormApp

/** Remembers the community that was opened last, across starts. */
object CommunityLinkStore {
    private val prefs get() = VoiceStormApp.getAppContext().getSharedPreferences("community_link", Context.MODE_PRIVATE)

    @JvmStatic
    fun getCommunityId(): String? = prefs.getString("communityId", null)

    fun setCommunityId(id: String?) = prefs.edit().putString("communityId", id).apply()
}
