package com.garlevio.android.voicestorm.analytics

import android.util.Log
import com.garlevio.dsapi.v1.type.DsApiEnums

/** Stands in for the analytics service, which is not part of this app: each event is logged. */
object Analytics {
    fun track(event: Any) {
        Log.i("Analytics", event.toString())
    }
}

/**
 * track logs toString, so toString names the event.
 */
class PerformanceLoginDialogShown {
    override fun toString() = "PerformanceLoginDialogShown"
}

/**
 * Being a data class, its logged text lists every field.
 */
data class DiscussionViewed(val postId: String?, val reason: DsApiEnums.UserActivityReasonEnum, val source: String?)
