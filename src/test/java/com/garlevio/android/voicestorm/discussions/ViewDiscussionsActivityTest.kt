/*
 * Tests for the discussion screen as started through ViewDiscussionsActivity.startWithOptions.
 * launchDiscussion takes the intent that call started on the application context, adds the test's
 * extras and builds the activity with Robolectric. labels then reads each tab's caption. The tests
 * check tab captions and selection, forwarding to the comment-likes screen, the error text and
 * retry dialog when loading fails, and the likes caption after the post is liked.
 */
package com.garlevio.android.voicestorm.discussions

import android.content.Intent
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.garlevio.android.voicestorm.ServerTest
import com.garlevio.android.voicestorm.VoiceStormApp
import com.garlevio.android.voicestorm.activity.ProgressBarFragment
import com.garlevio.android.voicestorm.await
import com.garlevio.dsapi.v1.auth.SessionContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Prefix of the intent extra keys used in these tests. It is public, so the comment-fragment test
 * in this package uses the same value.
 */
const val EXTRA = "com.garlevio.android.voicestorm."

/** Starts the screen the way ViewDiscussionsActivity.startWithOptions does, with any further extras. */
fun launchDiscussion(postId: String, doLikePost: Boolean? = null, extras: Intent = Intent()): ViewDiscussionsActivity {
    val app = VoiceStormApp.getAppContext()
    // startWithOptions returns nothing and starts the screen on the application context, so the
    // intent is read back from the shadow of that context.
    ViewDiscussionsActivity.startWithOptions(app, postId, null, doLikePost)
    // putExtras runs after startWithOptions has filled the intent, so a key in extras replaces a
    // value that call already set.
    val intent = shadowOf(app).nextStartedActivity.putExtras(extras)
    return Robolectric.buildActivity(ViewDiscussionsActivity::class.java, intent).setup().get()
}

fun ViewDiscussionsActivity.labels(): List<String> {
    // The tab count can still be zero when this is called, so the captions are read only once the
    // await condition holds.
    await { tabLayout.tabCount > 0 }
    // Each tab's custom view is cast to TextView, so a tab without one fails the test here.
    return List(tabLayout.tabCount) { (tabLayout.getTabAt(it)!!.customView as TextView).text.toString() }
}

class ViewDiscussionsActivityTest : ServerTest() {
    @Test
    fun loadsThePostAndShowsItsTabs() {
        val activity = launchDiscussion("p1", extras = Intent().putExtra(EXTRA + "OpenDiscussionCommentLike", true).putExtra(EXTRA + "CommentId", 1L))
        // For post p1 a count of 1 gives "1 Like" and the other counts give plural captions.
        assertEquals(listOf("1 Like", "7 Comments", "2 Shares"), activity.labels())
        // These extras open the screen on tab 1, the comments tab.
        assertEquals(1, activity.tabLayout.selectedTabPosition)
        // Changing the pager page moves the tab selection with it.
        activity.viewPager.currentItem = 2
        assertEquals(2, activity.tabLayout.selectedTabPosition)

        val likes = shadowOf(activity).nextStartedActivity
        assertEquals(ViewDiscussionCommentLikesActivity::class.java.name, likes.component?.className)
        // The screen opens the comment-likes screen and then drops this extra from its own intent.
        assertFalse(activity.intent.hasExtra(EXTRA + "OpenDiscussionCommentLike"))
        val commentLikes = Robolectric.buildActivity(ViewDiscussionCommentLikesActivity::class.java, likes).setup().get()
        // The likes list comes from the first fragment's ListView, and its first row must be
        // "ben".
        await { (commentLikes.supportFragmentManager.fragments.firstOrNull()?.view as ListView?)?.adapter?.getItem(0) == "ben" }
    }

    @Test
    fun anUnknownPostShowsTheServersMessageAndAnUnreachableOneOffersRetry() {
        val activity = launchDiscussion("nope")
        await {
            // The error text is read from the last child of the progress fragment's view.
            val progress = activity.supportFragmentManager.findFragmentByTag(ProgressBarFragment.FRAGMENT_TAG)?.view as ViewGroup?
            (progress?.getChildAt(progress.childCount - 1) as TextView?)?.text == "This post does not exist."
        }

        // lateinit because the activity is assigned inside the lambda and used after it.
        lateinit var retried: ViewDiscussionsActivity
        unreachable {
            retried = launchDiscussion("p1")
            await { ShadowDialog.getLatestDialog()?.isShowing == true }
        }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(3, retried.labels().size)
    }

    @Test
    fun likingThePostUpdatesTheLikesLabel() {
        // The session token is set before launch, so the like request runs with it.
        SessionContext.from(VoiceStormApp.getAppContext()).token = "token-1"
        val activity = launchDiscussion("p1", doLikePost = true)
        // Liking changes the first caption from "1 Like" to "2 Likes".
        await { activity.labels()[0] == "2 Likes" }
    }
}
