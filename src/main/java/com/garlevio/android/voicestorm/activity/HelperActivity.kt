package com.garlevio.android.voicestorm.activity

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.garlevio.android.voicestorm.login.LoginActivity
import com.garlevio.android.voicestorm.util.NavigationUtils
import com.garlevio.dsapi.v1.CommunityRepository
import com.garlevio.dsapi.v1.DsApiError
import com.google.android.material.tabs.TabLayout
import net.ingapps.shareit.R

/** Marks a method that a [Callback] calls by its name. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class CallbackKeep

/** Calls the [CallbackKeep] method of the given name on the target. */
class Callback(private val target: Any, private val name: String) {
    fun call(vararg args: Any?) {
        // Walks the class and its superclasses over declared methods of any visibility. The first
        // annotated method with the name wins, so overloads are not told apart. It throws
        // NoSuchElementException when nothing matches.
        val method = generateSequence<Class<*>>(target.javaClass) { it.superclass }
            .flatMap { it.declaredMethods.asSequence() }
            .first { it.name == name && it.isAnnotationPresent(CallbackKeep::class.java) }
        // This is what allows a private method to be called.
        method.isAccessible = true
        // The arguments must match the method's parameters, or invoke throws.
        method.invoke(target, *args)
    }
}

/**
 * Base of the app's screens: theme, toolbar, tab strip and content container, the keyboard, error
 * dialogs and callbacks by name. A screen recreated after its community was lost redirects to login.
 */
open class HelperActivity : AppCompatActivity() {
    class ViewHolder(@JvmField val contentContainer: ViewGroup)

    inner class StartupCheck {
        /** True while the screen is leaving, as after a redirect: onCreate then sets nothing up. */
        fun shouldAbort() = isFinishing
    }

    val startupCheck = StartupCheck()
    lateinit var viewHolder: ViewHolder
    lateinit var tabLayout: TabLayout
    private lateinit var toolbar: Toolbar
    /**
     * Starts at 1, and only renderWithPage2 changes it.
     */
    private var page = 1
    var currentDrawerItem = -1
        private set
    var navigationItem = -1
        private set

    protected open val usesHelperLayout = true

    val context: Context
        get() = this

    val activityContext: Context
        get() = this

    open fun applyThemeStyle() = applyStyle(NavigationUtils.getDefaultStyle())

    fun applyStyle(style: Int) = setTheme(style)

    protected open fun getHeaderLayoutId() = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so that the views created there use it.
        applyThemeStyle()
        super.onCreate(savedInstanceState)
        // Only a screen restored from saved state is checked. Screens without the helper layout,
        // such as login, are never redirected.
        if (savedInstanceState != null && usesHelperLayout && !CommunityRepository.getInstance().hasCommunity()) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            // Returns before any view is set up. Subclasses test startupCheck.shouldAbort before
            // touching their views.
            return
        }
        // For screens without the helper layout, toolbar, tabLayout and viewHolder stay
        // uninitialised and throw when read.
        if (!usesHelperLayout) return
        setContentView(R.layout.activity_helper)
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        tabLayout = findViewById(R.id.tab_layout)
        viewHolder = ViewHolder(findViewById(R.id.container))
        if (getHeaderLayoutId() != -1) {
            val root = findViewById<ViewGroup>(R.id.helper_root)
            // Index 1 places the header right after the root's first child.
            root.addView(layoutInflater.inflate(getHeaderLayoutId(), root, false), 1)
        }
    }

    /** true keeps the screen in portrait; false lets it turn. */
    fun setRequestedOrientation(portrait: Boolean) {
        requestedOrientation = if (portrait) ActivityInfo.SCREEN_ORIENTATION_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }

    /** The app has no drawer: this only records which of its items the screen stands for (-1: none). */
    fun setCurrentDrawerItem(item: Int) {
        currentDrawerItem = item
    }

    /** The app has no bottom bar: this only records which of its items the screen stands for (-1: none). */
    fun setNavigationItem(item: Int) {
        navigationItem = item
    }

    /** Page 2 is the community's content, which brings the community menu (Terms) into the toolbar. */
    fun renderWithPage2() {
        page = 2
        invalidateOptionsMenu()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // invalidateOptionsMenu calls this again, so the menu follows the current page.
        if (page == 2) menuInflater.inflate(R.menu.community, menu)
        return super.onCreateOptionsMenu(menu)
    }

    fun setNavigationIcon(icon: Int, description: Int) {
        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(icon)
            setHomeActionContentDescription(description)
        }
    }

    /** Mode 0 shows the toolbar; any other hides it. */
    fun setToolbarMode(mode: Int) {
        // Throws for screens without the helper layout, where toolbar is never set.
        toolbar.visibility = if (mode == 0) View.VISIBLE else View.GONE
    }

    /** Rebuilds the toolbar's menu once the screen has set its toolbar up. */
    fun finishToolbarSetup() = invalidateOptionsMenu()

    fun createCallback(name: String) = Callback(this, name)

    /**
     * A retryable error (the server could not be reached) is shown with the message and a retry
     * button when showRetry is true; it returns whether the error was handled so.
     */
    fun handleError(showRetry: Boolean, message: String, retry: Callback, error: DsApiError?): Boolean {
        // Shows nothing and returns false when retry is off or the error is null or not retryable.
        // The caller then reports the error itself.
        if (!showRetry || error?.isRetryable != true) return false
        // call() passes no arguments, so the named method must take none.
        AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.retry) { _, _ -> retry.call() }.show()
        return true
    }

    private val inputMethodManager
        get() = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

    fun showKeyboard(view: View?) {
        // Falls back to the focused view, then to the window's root view.
        inputMethodManager.showSoftInput(view ?: currentFocus ?: window.decorView, InputMethodManager.SHOW_IMPLICIT)
    }

    fun hideKeyboard(view: View?) {
        // Any view's window token closes the keyboard for the whole window.
        inputMethodManager.hideSoftInputFromWindow((view ?: window.decorView).windowToken, 0)
    }
}

/** A screen without the helper layout and its toolbar, such as login. */
open class AccentlessActivity : HelperActivity() {
    /**
     * This also skips the lost-community redirect in HelperActivity.onCreate.
     */
    override val usesHelperLayout = false

    /** Forgets which drawer and bottom bar items were current. */
    fun clearNavigation() {
        setCurrentDrawerItem(-1)
        setNavigationItem(-1)
    }

    /** Drops the intent that waited for this screen, so that it is not acted on again. */
    fun clearPendingState() = intent.removeExtra(ActivityLauncher.PENDING_INTENT)
}
