package com.garlevio.android.voicestorm

import com.garlevio.dsapi.v1.type.DsApiPost

/** What a post allows; a missing post allows nothing. */
object PostFeatures {
    /**
     * The null check comes first, so a flag is only ever read on a real post.
     */
    @JvmStatic
    fun canShowLikes(post: DsApiPost?) = post != null && post.likesEnabled

    @JvmStatic
    fun canComment(post: DsApiPost?) = post != null && post.commentsEnabled

    @JvmStatic
    fun canShowShares(post: DsApiPost?) = post != null && post.sharesEnabled
}
