/*
 * Tests for the public feed. launch adds a SphereId extra only when one is given, and posts
 * returns the PublicFeedFragment's ListView once it has an adapter. The tests check the community
 * title and post list for sphere 5, that a row opens its discussion, the terms dialog from the
 * menu, the fallback to the stored community id when no sphere is given, and that an unknown
 * sphere adds no feed fragment.
 */
package com.garlevio.android.voicestorm.publicfeed

import android.content.Intent
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.garlevio.android.voicestorm.ServerTest
import com.garlevio.android.voicestorm.VoiceStormApp
import com.garlevio.android.voicestorm.activity.TermsDialogFragment
import com.garlevio.android.voicestorm.await
import com.garlevio.android.voicestorm.discussions.ViewDiscussionsActivity
import com.garlevio.dsapi.v1.store.CommunityLinkStore
import net.ingapps.shareit.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

private fun launch(sphereId: Long? = null): PublicFeedActivity {
    val intent = Intent(VoiceStormApp.getAppContext(), PublicFeedActivity::class.java)
    // With null no extra is added at all, unlike the login test, whose launch always sends 0.
    sphereId?.let { intent.putExtra("com.garlevio.android.voicestorm.SphereId", it) }
    return Robolectric.buildActivity(PublicFeedActivity::class.java, intent).setup().get()
}

private fun PublicFeedActivity.posts(): ListView {
    // The fragment's view is the list itself. Its adapter stays null until the posts are in.
    await { (supportFragmentManager.findFragmentByTag(PublicFeedFragment.TAG)?.view as ListView?)?.adapter != null }
    return supportFragmentManager.findFragmentByTag(PublicFeedFragment.TAG)!!.view as ListView
}

class PublicFeedActivityTest : ServerTest() {
    @Test
    fun showsTheSpheresCommunityAndItsPostsAndOpensOne() {
        val activity = launch(5)
        val posts = activity.posts()
        assertEquals("Garden Friends", activity.title)
        // Posts are listed in the order the server gives them.
        assertEquals(listOf("First tomatoes", "Seed swap on Sunday"), List(posts.adapter.count) { posts.adapter.getItem(it) })

        shadowOf(posts).performItemClick(0)
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(ViewDiscussionsActivity::class.java.name, opened.component?.className)
        // Row 0 opens the discussion for post p1.
        assertEquals("p1", opened.getStringExtra("com.garlevio.android.voicestorm.PostId"))

        shadowOf(activity).clickMenuItem(R.id.menu_terms)
        await { activity.supportFragmentManager.findFragmentByTag(TermsDialogFragment.TAG) != null }
        val terms = (activity.supportFragmentManager.findFragmentByTag(TermsDialogFragment.TAG) as DialogFragment).requireDialog()
        // The terms text appears in the dialog's standard message view.
        assertEquals("Be kind to other gardeners.", terms.findViewById<TextView>(android.R.id.message).text)
    }

    @Test
    fun findsTheStoredCommunityWithoutASphere() {
        // With no sphere, the stored id c2 picks the community.
        CommunityLinkStore.setCommunityId("c2")
        val activity = launch()
        assertEquals(listOf("Meteor shower tonight"), activity.posts().let { List(it.adapter.count) { i -> it.adapter.getItem(i) } })
        assertEquals("Night Owls", activity.title)
    }

    @Test
    fun anUnknownSphereAddsNoFeed() {
        val activity = launch(99)
        // An absence cannot be waited for, so the test sleeps 300 ms and runs a trivial await
        // before checking that no feed fragment was added.
        Thread.sleep(300)
        await { true }
        assertNull(activity.supportFragmentManager.findFragmentByTag(PublicFeedFragment.TAG))
    }
}
