/*
 * Tests for the comments tab of the discussion screen. comments() returns the attached
 * ViewDiscussionsCommentFragment once its view exists, and texts() reads the comment texts from
 * its controller's adapter in display order. The tests cover listing and highlighting a comment,
 * the analytics log entry, sending a reply that raises the comments caption, a keyboard that opens
 * only on the first show, loading the next page at the end of the list, and the missing comment
 * bar on post p2.
 */
package com.garlevio.android.voicestorm.discussions

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import com.garlevio.android.voicestorm.ServerTest
import com.garlevio.android.voicestorm.VoiceStormApp
import com.garlevio.android.voicestorm.await
import com.garlevio.dsapi.v1.auth.SessionContext
import net.ingapps.shareit.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

private fun ViewDiscussionsActivity.comments(): ViewDiscussionsCommentFragment {
    // A fragment can be attached before it has a view, so only one with a view counts.
    await { supportFragmentManager.fragments.any { it is ViewDiscussionsCommentFragment && it.view != null } }
    return supportFragmentManager.fragments.filterIsInstance<ViewDiscussionsCommentFragment>().first()
}

private fun ViewDiscussionsCommentFragment.texts() = commentsController.adapter.comments.map { it.text }

class ViewDiscussionsCommentFragmentTest : ServerTest() {
    @Test
    fun listsHighlightsAndAddsComments() {
        SessionContext.from(VoiceStormApp.getAppContext()).token = "token-1"
        val extras = Intent().putExtra(EXTRA + "ParentCommentId", 2L).putExtra(EXTRA + "NotificationForCommentId", 3L)
        val activity = launchDiscussion("p1", extras = extras)
        val fragment = activity.comments()
        await { fragment.texts().size == 5 }
        assertEquals("Pictures soon.", fragment.texts()[0])
        // Opening the discussion logs an Analytics entry that starts with
        // "DiscussionViewed(postId=p1".
        assertTrue(ShadowLog.getLogsForTag("Analytics").any { it.msg.startsWith("DiscussionViewed(postId=p1") })
        val adapter = fragment.commentsController.adapter
        // A holder of view type 0 is created and bound to position 4 by hand, so that row can be
        // checked without scrolling.
        val row = adapter.createViewHolder(fragment.commentsController, 0).also { adapter.bindViewHolder(it, 4) }
        // With ParentCommentId 2 and NotificationForCommentId 3, the row at position 4 gets the
        // highlight colour as its background.
        assertEquals(activity.getColor(R.color.highlight), (row.itemView.background as ColorDrawable).color)

        val input = fragment.requireView().findViewById<EditText>(R.id.comment_input)
        // The first send happens while the input is still empty.
        fragment.requireView().findViewById<View>(R.id.comment_send).performClick()
        // The reply target is set to comment 2 before the parent view is clicked.
        fragment.commentBar.setReplyingTo(2)
        fragment.commentParent.performClick()
        input.setText("Lovely")
        fragment.requireView().findViewById<View>(R.id.comment_send).performClick()
        // A sent comment appears at the top of the list.
        await { fragment.texts().firstOrNull() == "Lovely" }
        // Sending raises the comments caption from 7 to 8.
        await { activity.labels()[1] == "8 Comments" }
        assertNull(input.error)
    }

    @Test
    fun theKeyboardOpensOnlyOnTheFirstShow() {
        val activity = launchDiscussion("p1")
        val fragment = activity.comments()
        await { fragment.texts().size == 5 }
        val ime = shadowOf(activity.getSystemService(InputMethodManager::class.java))
        // The soft keyboard shows once the comments first appear.
        await { ime.isSoftInputVisible }
        activity.tabLayout.getTabAt(0)!!.select()
        // Moving to tab 0 hides the keyboard.
        assertFalse(ime.isSoftInputVisible)
        activity.tabLayout.getTabAt(1)!!.select()
        // The main looper runs one second ahead, so a delayed request to show the keyboard would
        // have run before the check.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertFalse(ime.isSoftInputVisible)
    }

    @Test
    fun reachingTheEndLoadsTheNextPage() {
        val fragment = launchDiscussion("p1").comments()
        await { fragment.texts().size == 5 }
        // Position 4 is the last of the five loaded comments.
        fragment.commentsController.scrollToPosition(4)
        // Reaching it fetches a sixth comment, which is added at the end.
        await { fragment.texts().size == 6 }
        assertEquals("Mine are still green.", fragment.texts()[5])
    }

    @Test
    fun aPostWithoutCommentPermissionGetsNoCommentBar() {
        val activity = launchDiscussion("p2")
        // Post p2 has only a likes tab, and its caption starts with a space.
        assertEquals(listOf(" Likes"), activity.labels())
        // The arguments are built as intent extras so the key carries the EXTRA prefix.
        val args = Intent().putExtra(EXTRA + "PostId", "p2").extras
        // commitNow adds the fragment at once. p2 has no comments tab, so comments() returns this
        // fragment.
        activity.supportFragmentManager.beginTransaction().add(R.id.container, ViewDiscussionsCommentFragment.newInstance(args)).commitNow()
        val fragment = activity.comments()
        assertNull(fragment.commentBar)
        assertEquals(View.GONE, fragment.requireView().findViewById<View>(R.id.comment_bar_container).visibility)
        // Clicking the parent view must also complete when there is no comment bar.
        fragment.commentParent.performClick()
    }
}
