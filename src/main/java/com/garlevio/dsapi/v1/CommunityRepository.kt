package com.garlevio.dsapi.v1

import androidx.lifecycle.LiveData
import com.garlevio.android.voicestorm.LookupResult
import com.garlevio.android.voicestorm.VoiceStormApp
import com.garlevio.dsapi.v1.store.CommunityLinkStore
import com.garlevio.dsapi.v1.type.DsApiCommunity
import com.garlevio.dsapi.v1.type.DsApiCommunityLookup

/** The community the app works in, once a lookup has found it. */
class CommunityRepository {
    /**
     * Set only by a successful find. Reading it before then throws.
     */
    lateinit var community: DsApiCommunity

    fun hasCommunity() = this::community.isInitialized

    /** True when the community held here is the one stored as selected. */
    val isCommunityCached
        get() = hasCommunity() && community.id == CommunityLinkStore.getCommunityId()

    /**
     * Null when no community is held or the held one belongs to another sphere.
     */
    fun getCommunity(sphereId: Long) = if (hasCommunity() && community.sphereId == sphereId) community else null

    /** Looks a community up (query: "?sphereId=", "?login=" or "/id") and makes it the current one when found. */
    fun find(query: String): LiveData<LookupResult<*, *>> = DsApi.async {
        val response = DsApi.call("GET", "/communities$query", null, DsApiCommunityLookup::class.java)
        val found = response.result?.community
        if (found == null) {
            // An answer with no community and no error becomes an error with no message that is
            // not retryable.
            LookupResult.Failure(response.error ?: DsApiError(null, false))
        } else {
            // Replaces the current community. This runs on DsApi's executor thread.
            community = found
            // Set only on success, so a failed lookup leaves the previous value in place.
            ServerConfig.getInstance().isSsoSupported = response.result.ssoSupported
            LookupResult.success(found)
        }
    }

    companion object {
        @JvmStatic
        fun getInstance() = VoiceStormApp.getAppContext().communityRepository
    }
}

/** What the server said of itself in its last community lookup. */
object ServerConfig {
    var isSsoSupported = false

    @JvmStatic
    fun getInstance() = this
}
