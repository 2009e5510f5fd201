package com.garlevio.android.voicestorm.util

import android.app.Activity
import android.content.Context
import android.util.Log
import android.util.Patterns
import android.widget.TextView
import com.garlevio.android.voicestorm.activity.HelperActivity
import com.garlevio.dsapi.v1.CommunityRepository
import com.garlevio.dsapi.v1.DsApiError
import com.garlevio.dsapi.v1.store.CommunityLinkStore
import net.ingapps.shareit.R

object NavigationUtils {
    /** The drawer item that the community's feed stands for. */
    private const val FEED_ITEM = 0

    fun getDefaultStyle() = R.style.AppTheme

    /** Makes the repository's community, when it has one, the selected one, so that later starts open it. */
    fun openCommunity(activity: Activity, repository: CommunityRepository, host: String) {
        // Without a community nothing is stored, and the previous selection stays.
        if (!repository.hasCommunity()) return
        CommunityLinkStore.setCommunityId(repository.community.id)
        Log.i("NavigationUtils", "${activity.localClassName} opened community ${repository.community.id} on $host")
    }

    /** Marks the feed as the screen's drawer item. */
    fun setDrawerTabItem(context: Context) = (context as HelperActivity).setCurrentDrawerItem(FEED_ITEM)

    /** Leaves no bottom bar item selected. */
    fun dismissBottomNavigation(context: Context) = (context as HelperActivity).setNavigationItem(-1)
}

object Validation {
    /**
     * Null is never an e-mail, and the whole text must match, not just a part of it.
     */
    fun isEmail(text: CharSequence?) = text != null && Patterns.EMAIL_ADDRESS.matcher(text).matches()
}

object MessageUtils {
    /** The error's own message, or the given default when it has none. */
    @JvmStatic
    fun getErrorMessage(context: Context, defaultResId: Int, error: DsApiError?) =
        error?.message?.takeIf { it.isNotEmpty() } ?: context.getString(defaultResId)
}

object TextViewFactory {
    class Builder(private val context: Context) {
        private var text: CharSequence? = null
        /**
         * TextView reads this size in sp. It is 14 unless setTextSize is called.
         */
        private var textSize = 14f

        fun setText(text: CharSequence?) = apply { this.text = text }

        /**
         * Only whole sizes are taken; 16 becomes 16f.
         */
        fun setTextSize(size: Int) = apply { textSize = size.toFloat() }

        fun build() = TextView(context).also {
            it.text = text
            it.textSize = textSize
        }
    }
}
