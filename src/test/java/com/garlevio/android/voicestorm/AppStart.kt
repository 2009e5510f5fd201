package com.garlevio.android.voicestorm

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.navigation.fragment.FragmentNavigator
import androidx.navigation.fragment.NavHostFragment
import com.garlevio.android.voicestorm.login.LoginActivity
import net.ingapps.shareit.R
import org.junit.Test
import org.robolectric.Robolectric

/**
 * The README's start, not part of the tests: the stand-in server on this machine, then LoginActivity
 * as Android starts it (with the optional sphere id -Dsphere=N), printing what its screen shows.
 */
class AppStart : ServerTest() {
    @Test
    fun start() {
        val intent = Intent(VoiceStormApp.getAppContext(), LoginActivity::class.java)
        // A value that is not a whole number makes toLong throw NumberFormatException.
        System.getProperty("sphere")?.let { intent.putExtra("com.garlevio.android.voicestorm.SphereId", it.toLong()) }
        val activity = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
        val host = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as NavHostFragment
        await {
            val page = host.childFragmentManager.primaryNavigationFragment
            // Waits for progress to be hidden and the shown fragment to have a view whose class
            // matches the current destination, so the printed page is the one actually displayed.
            activity.findViewById<View>(R.id.progress_container).visibility == View.GONE && page?.view != null &&
                page.javaClass.name == (host.navController.currentDestination as FragmentNavigator.Destination).className
        }
        println("Login page: " + activity.resources.getResourceEntryName(host.navController.currentDestination!!.id))
        show(activity.window.decorView)
    }

    private fun show(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && (view.text.isNotEmpty() || !view.hint.isNullOrEmpty())) {
            // An empty text shows the hint in parentheses instead, e.g. "EditText: (Email)".
            println("  ${view.javaClass.simpleName}: " + view.text.ifEmpty { "(${view.hint})" })
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i))
    }
}
