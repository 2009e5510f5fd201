/*
 * Starts the app's screens chosen by enum value and clears launch extras. createIntent builds an
 * explicit intent for the screen's activity, with the given flags and any extras. launch passes no
 * flags from an activity but adds FLAG_ACTIVITY_NEW_TASK for any other context, which Android
 * requires when starting an activity outside one.
 */
package com.garlevio.android.voicestorm.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.garlevio.android.voicestorm.discussions.ViewDiscussionsActivity
import com.garlevio.android.voicestorm.publicfeed.PublicFeedActivity

object ActivityLauncher {
    const val PENDING_INTENT = "com.garlevio.android.voicestorm.PendingIntent"
    private const val HOME_UP = "com.garlevio.android.voicestorm.HomeUpActivity"
    /**
     * handleLaunchExtras removes each of these keys; a key that is absent is simply ignored.
     */
    private val NOTIFICATION_EXTRAS = listOf("com.garlevio.android.voicestorm.NotificationForCommentId", "com.garlevio.android.voicestorm.ParentCommentId")

    enum class Screen(val activity: Class<out Activity>) {
        Main(PublicFeedActivity::class.java),
        ViewDiscussions(ViewDiscussionsActivity::class.java)
    }

    @JvmStatic
    fun createIntent(context: Context, screen: Screen, extras: Bundle?, flags: Int): Intent =
        Intent(context, screen.activity).addFlags(flags).apply { extras?.let { putExtras(it) } }

    @JvmStatic
    fun launch(context: Context, screen: Screen, extras: Bundle?) =
        context.startActivity(createIntent(context, screen, extras, if (context is Activity) 0 else Intent.FLAG_ACTIVITY_NEW_TASK))

    /** True when the screen was opened from the home screen's up navigation. */
    @JvmStatic
    fun isLaunchedFromHome(activity: Activity, intent: Intent) = intent.hasExtra(HOME_UP)

    /** Consumes the extras that a notification launch carries, so they act only once. */
    @JvmStatic
    fun handleLaunchExtras(extras: Bundle) = NOTIFICATION_EXTRAS.forEach { extras.remove(it) }
}
