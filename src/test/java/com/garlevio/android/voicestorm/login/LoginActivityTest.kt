/*
 * Tests for the login flow, whose pages are navigation destinations inside LoginActivity's
 * NavHostFragment. launch builds the activity with a SphereId extra. page waits for a destination
 * and returns the view of its fragment, and text, type and click act on views by id within that
 * page. The tests cover finding a community by code or sphere, choosing a method, signing in,
 * password recovery, completing registration, SSO in a WebView, and where each outcome leads.
 */
package com.garlevio.android.voicestorm.login

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.navigation.fragment.NavHostFragment
import com.garlevio.android.voicestorm.ServerTest
import com.garlevio.android.voicestorm.VoiceStormApp
import com.garlevio.android.voicestorm.await
import com.garlevio.android.voicestorm.publicfeed.PublicFeedActivity
import com.garlevio.dsapi.v1.store.CommunityLinkStore
import net.ingapps.shareit.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

/**
 * Same value as the public EXTRA in the discussions package, kept private to this file.
 */
private const val EXTRA = "com.garlevio.android.voicestorm."

/**
 * Intent(extras) copies the given intent and setClass points the copy at LoginActivity. SphereId
 * is always added and defaults to 0.
 */
private fun launch(sphereId: Long = 0, extras: Intent = Intent()) = Robolectric.buildActivity(LoginActivity::class.java,
    Intent(extras).setClass(VoiceStormApp.getAppContext(), LoginActivity::class.java).putExtra(EXTRA + "SphereId", sphereId)).setup().get()

private val LoginActivity.nav
    get() = supportFragmentManager.findFragmentById(R.id.fragment_container) as NavHostFragment

/** Waits for the destination and its page, then gives the page's view. */
private fun LoginActivity.page(destination: Int): View {
    // Both conditions are needed, because the destination can change before its fragment becomes
    // primary and has a view.
    await { nav.navController.currentDestination?.id == destination && nav.childFragmentManager.primaryNavigationFragment?.view != null }
    return nav.childFragmentManager.primaryNavigationFragment!!.requireView()
}

private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

private fun View.type(id: Int, text: String) = findViewById<TextView>(id).setText(text)

private fun View.click(id: Int) = findViewById<View>(id).performClick()

class LoginActivityTest : ServerTest() {
    @Test
    fun findByCodeAndSignInOpenTheFeedWithThePendingIntent() {
        // The pending intent carries an action, data and its own extra, and the opened feed is
        // checked against these below.
        val pending = Intent(Intent.ACTION_VIEW, Uri.parse("app://posts/p1")).putExtra(EXTRA + "HomeUpActivity", true)
        val activity = launch(extras = Intent().putExtra(EXTRA + "PendingIntent", pending).putExtra(EXTRA + "PostId", "p1"))
        // Starting the activity logs "PerformanceLoginDialogShown" under the Analytics tag.
        assertTrue(ShadowLog.getLogsForTag("Analytics").any { it.msg == "PerformanceLoginDialogShown" })
        val find = activity.page(R.id.loginFindByCode)
        find.type(R.id.page_input, "5")
        find.click(R.id.page_primary)
        // The progress message is checked right after the click, with no waiting.
        assertEquals(activity.getString(R.string.login_finding_community), activity.findViewById<TextView>(R.id.progress_message).text)
        // The secondary button on the choose-method page leads to sign-in.
        activity.page(R.id.loginChooseMethod).click(R.id.page_secondary)
        val signIn = activity.page(R.id.loginSignIn)
        signIn.type(R.id.page_input, "anna@example.org")
        signIn.type(R.id.page_password, "rose")
        signIn.click(R.id.page_primary)
        // A successful sign-in finishes the login activity.
        await { activity.isFinishing }
        val main = shadowOf(activity).nextStartedActivity
        assertEquals(PublicFeedActivity::class.java.name, main.component?.className)
        // The feed opens in a new, cleared task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, main.flags)
        // The pending intent's action and data are carried over to the feed's intent.
        assertEquals(Intent.ACTION_VIEW to "app://posts/p1", main.action to main.dataString)
        assertEquals("p1", main.getStringExtra(EXTRA + "PostId"))
    }

    @Test
    fun sphereLookupRoutesByItsOutcome() {
        // Sphere 7 inside the unreachable block and sphere 5 both lead to the choose-method page,
        // and unknown sphere 99 falls back to the code search.
        unreachable { launch(7).page(R.id.loginChooseMethod) }
        launch(5).page(R.id.loginChooseMethod)
        launch(99).page(R.id.loginFindByCode)
        // A LoginResultCode of -5 sends sphere 5 straight to sign-in.
        launch(5, Intent().putExtra(EXTRA + "LoginResultCode", -5)).page(R.id.loginSignIn)
    }

    @Test
    fun findByCodeGoesBackFromEmailRefusesAnEmptyCodeAndReportsAnUnknownOne() {
        val activity = launch()
        activity.page(R.id.loginFindByCode).click(R.id.page_secondary)
        activity.page(R.id.loginFindByEmail)
        // Back from the e-mail search returns to the code search.
        activity.onBackPressed()
        val find = activity.page(R.id.loginFindByCode)
        find.click(R.id.page_primary)
        // An empty code is refused locally, so the message is read without waiting.
        assertEquals("Enter a community code.", find.text(R.id.page_message))
        find.type(R.id.page_input, "42")
        find.click(R.id.page_primary)
        // Code 42 gives the server's "no match" message, which arrives later.
        await { find.text(R.id.page_message) == "No community matches that code." }
    }

    @Test
    fun storedCommunityIsLookedUpByLoginNameUnlessCached() {
        // The stored community id and a finished sign-in as anna run before both launches below.
        CommunityLinkStore.setCommunityId("c1")
        val signedIn = LoginSession.signIn("anna", "rose")
        await { signedIn.value != null }
        launch().page(R.id.loginChooseMethod)
        // The second launch runs inside the unreachable block and must still reach the
        // choose-method page.
        unreachable { launch().page(R.id.loginChooseMethod) }
    }

    @Test
    fun signInPageHandlesEachAnswer() {
        val activity = launch(5)
        activity.page(R.id.loginChooseMethod).click(R.id.page_secondary)
        val signIn = activity.page(R.id.loginSignIn)
        // The infix and binds tighter than !=, so this checks that the FLAG_SECURE bit is set on
        // the window.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        signIn.click(R.id.page_primary)
        assertEquals("Enter your e-mail or user name and password.", signIn.text(R.id.page_message))
        signIn.type(R.id.page_input, "anna")
        signIn.type(R.id.page_password, "wrong")
        signIn.click(R.id.page_primary)
        await { signIn.text(R.id.page_message) == "Wrong e-mail, user name or password." }

        // After the password field takes focus, the latest dialog's positive button must start the
        // input-method settings screen. peek leaves that intent in place.
        signIn.findViewById<View>(R.id.page_password).requestFocus()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        await { shadowOf(activity).peekNextStartedActivity()?.action == Settings.ACTION_INPUT_METHOD_SETTINGS }

        signIn.click(R.id.page_secondary)
        // The secondary button leads to the recovery-sent page, and its primary button returns to
        // sign-in.
        activity.page(R.id.loginRecoverSent).click(R.id.page_primary)
        val again = activity.page(R.id.loginSignIn)
        again.type(R.id.page_input, "ben")
        again.type(R.id.page_password, "tulip")
        again.click(R.id.page_primary)
        activity.page(R.id.loginCompleteRegistration)
        // The ben/tulip account leads to registration, and its back-stack entry carries UserName
        // "ben".
        assertEquals("ben", activity.nav.navController.backStack.last.arguments?.getCharSequence(EXTRA + "UserName"))
    }

    @Test
    fun ssoOpensTheServersWebPage() {
        val activity = launch(7)
        activity.page(R.id.loginChooseMethod).click(R.id.page_primary)
        val web = activity.page(R.id.loginWeb) as WebView
        // The web page's arguments hold exactly five keys with the EXTRA prefix.
        assertEquals(5, activity.nav.navController.currentBackStackEntry?.arguments?.keySet()?.count { it.startsWith(EXTRA) })
        assertTrue(shadowOf(web).lastLoadedUrl.contains("/web/SsoSignIn"))
    }
}
