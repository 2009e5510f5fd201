/*
 * Runs the login flow: a navigation host fragment shows the login screens, and this activity turns
 * LoginViewModel events into navigation. Page events from loginPageEvents rebuild the nav graph or
 * push screens, and progressEvents swap the form for a progress view. On a first creation,
 * onCreate picks a path from the stored sphere ID and the selected community, looks the community
 * up if needed, and passes the result to handleLoginResult, which chooses the next page and hands
 * it to the view model. The OpenMain page ends in openMainActivity, which starts the main screen
 * in a fresh task and finishes this activity.
 */
package com.garlevio.android.voicestorm.login

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import androidx.activity.viewModels
import androidx.annotation.IdRes
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.fragment.NavHostFragment

import com.garlevio.android.voicestorm.VoiceStormApp
import com.garlevio.android.voicestorm.activity.AccentlessActivity
import com.garlevio.android.voicestorm.activity.CallbackKeep
import com.garlevio.android.voicestorm.activity.ActivityLauncher
import com.garlevio.android.voicestorm.analytics.Analytics
import com.garlevio.android.voicestorm.analytics.PerformanceLoginDialogShown
import com.garlevio.android.voicestorm.BundleBuilder
import com.garlevio.android.voicestorm.LookupResult
import com.garlevio.android.voicestorm.databinding.ActivityLoginBinding
import com.garlevio.android.voicestorm.login.LoginOptions.LoginMethod
import com.garlevio.android.voicestorm.login.LoginViewModel.LoginPage
import com.garlevio.android.voicestorm.util.NavigationUtils
import com.garlevio.android.voicestorm.util.Validation
import com.garlevio.dsapi.v1.CommunityRepository
import com.garlevio.dsapi.v1.ServerConfig
import com.garlevio.dsapi.v1.auth.LoginResultCodes
import com.garlevio.dsapi.v1.auth.SessionContext

import g.c.a.h.e

import net.ingapps.shareit.R

class LoginActivity : AccentlessActivity() {
    /**
     * Assigned in onCreate after the observers are registered; LiveData only delivers once the
     * activity is started, so observer callbacks can rely on it being set.
     */
    lateinit var activityLoginBinding: ActivityLoginBinding

    /**
     * Scoped to this activity, so it survives configuration changes; the lazy delegate first
     * creates it in onCreate, after LoginNavigation.initialize has run.
     */
    val loginViewModel by viewModels<LoginViewModel> { LoginNavigation.createViewModelFactory() }

    override fun applyThemeStyle() {
        applyStyle(NavigationUtils.getDefaultStyle())
    }

    fun restartLogin() {
        // Only asks the view model to reset; any screen change that follows comes back through the
        // observed page events.
        loginViewModel.resetLogin()
    }

    /**
     * With an ID, pops back to that destination, and removes it too when inclusive is true;
     * without one, pops only the top entry. Returns the NavController result, which is false when
     * nothing was popped.
     */
    fun popBackStackTo(@IdRes destinationId: Int? = null, inclusive: Boolean = false): Boolean {
        return if (destinationId != null) {
            navController.popBackStack(destinationId, inclusive)
        } else {
            navController.popBackStack()
        }
    }


    fun navigateTo(@IdRes resId: Int, args: Bundle? = null) {
        navController.navigate(resId, args)
    }

    fun setSecureWindow(secure: Boolean) {
        loginLogger.info { "setSecureWindow: $secure" }
        // The mask limits the change to FLAG_SECURE: true sets the bit, false clears it, and other
        // window flags stay as they were.
        window.setFlags(if (secure) WindowManager.LayoutParams.FLAG_SECURE else 0, WindowManager.LayoutParams.FLAG_SECURE)
    }

    fun resetNavGraph(startDestinationId: Int) {
        // Inflates a fresh login graph each time and sets its start destination before assigning
        // it, so the given destination becomes the new root and the old back stack is dropped.
        navController.graph = navController.navInflater.inflate(R.navigation.login_nav_graph).apply { setStartDestination(startDestinationId) }
    }

    /**
     * Looked up on every access; it needs the content view with fragment_container to exist, so it
     * cannot be used before setContentView in onCreate.
     */
    private val navController
        get() = (supportFragmentManager.findFragmentById(R.id.fragment_container) as NavHostFragment).navController

    /**
     * With the defaults, showProgress() shows the progress view with no message and
     * showProgress(false) brings the form back.
     */
    fun showProgress(visible: Boolean = true, text: String? = null) {
        loginLogger.debug { "showProgress: visible: $visible, text: $text" }
        if (visible) {
            activityLoginBinding.loginForm.visibility = View.GONE
            activityLoginBinding.progressContainer.visibility = View.VISIBLE
            activityLoginBinding.progressIndicator.show()
            activityLoginBinding.progressMessage.text = text
        } else {
            activityLoginBinding.loginForm.visibility = View.VISIBLE
            activityLoginBinding.progressContainer.visibility = View.GONE
            activityLoginBinding.progressIndicator.hide()
            activityLoginBinding.progressMessage.text = null
        }
        // Runs on both branches, so the footer is visible only while no community is selected.
        activityLoginBinding.includeLoginFooter.root.visibility = if (loginViewModel.hasSelectedCommunity()) View.GONE else View.VISIBLE
    }

    private val isAtStartDestination: Boolean
        get() {
            // Always false outside the login graph; a null current destination never equals the
            // start destination.
            return if (LoginNavigation.isLoginGraph(navController)) navController.graph.startDestination == navController.currentDestination?.id else false
        }

    override fun onBackPressed() {
        if (!LoginNavigation.isLoginGraph(navController)) {
            super.onBackPressed()

        } else {
            // At the root of the login graph the default back handling runs, unless the activity
            // was launched from home; in that case it falls through to reopening the community
            // below.
            if (isAtStartDestination) {
                clearNavigation()
                if (!ActivityLauncher.isLaunchedFromHome(this, intent)) {
                    super.onBackPressed()
                    return
                }
            }
            val currentCommunity = CommunityRepository.getInstance()
            clearNavigation()
            // Reopens the current community for the session host and then steps up one level in
            // the graph.
            NavigationUtils.openCommunity(this, currentCommunity, SessionContext.from(this).host)
            navController.navigateUp()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returning here leaves the binding, observers and view model untouched.
        if (startupCheck.shouldAbort()) {
            return
        }

        // The light status bar flag gives dark status bar icons.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

        // An empty bundle is used when the intent has no extras, so LoginParams always receives a
        // bundle.
        val workingBundle = intent.extras ?: Bundle()
        LoginNavigation.initialize(LoginParams(application as VoiceStormApp, workingBundle))

        // getContentIfNotHandled yields each event once, so a redelivered value after recreation
        // does not navigate again.
        loginViewModel.loginPageEvents.observe(this) { pageEvent ->
            pageEvent.getContentIfNotHandled()?.let { loginPage ->
                loginLogger.debug { "liveShowPage: loginPage: $loginPage" }
                when (loginPage) {
                    LoginPage.SsoSignIn -> {
                        resetNavGraph(R.id.loginChooseMethod)
                        openWebRegistration(
                            WebRegFlowMode.SsoSignIn,
                            email = if (Validation.isEmail(loginViewModel.loginInput)) loginViewModel.loginInput else null,
                            userName = if (!Validation.isEmail(loginViewModel.loginInput)) loginViewModel.loginInput else null,
                        )
                    }

                    LoginPage.ChooseMethod -> {
                        // From a find screen, choose-method is pushed on top so back returns
                        // there. Otherwise the graph is rebuilt with choose-method as root when a
                        // community is selected, else with find-by-code as root and choose-method
                        // above it.
                        if (isOnFindDestination()) {
                            navigateTo(R.id.loginChooseMethod)
                        } else {
                            if (loginViewModel.hasSelectedCommunity()) {
                                resetNavGraph(R.id.loginChooseMethod)
                            } else {
                                resetNavGraph(R.id.loginFindByCode)
                                navigateTo(R.id.loginChooseMethod)
                            }

                            // The two checks are independent, so when both flags are true two web
                            // registration navigations happen in sequence.
                            if (loginViewModel.needsWebRegistration) {
                                openWebRegistration(loginViewModel.webRegFlowMode)
                            }
                            if (loginViewModel.isInviteFlow) {
                                openWebRegistration(
                                    loginViewModel.webRegFlowMode,
                                    email = loginViewModel.email,
                                    verificationCode = loginViewModel.verificationCode,
                                    fromInvite = true
                                )
                            }
                        }
                    }

                    // Same graph rebuild as ChooseMethod, but sign-in is always pushed on top of
                    // choose-method.
                    LoginPage.SignIn -> {
                        if (isOnFindDestination()) {
                            navigateTo(R.id.loginSignIn)
                        } else {
                            if (loginViewModel.hasSelectedCommunity()) {
                                resetNavGraph(R.id.loginChooseMethod)
                            } else {
                                resetNavGraph(R.id.loginFindByCode)
                                navigateTo(R.id.loginChooseMethod)
                            }
                            navigateTo(R.id.loginSignIn)

                            if (loginViewModel.isInviteFlow) {
                                openWebRegistration(
                                    loginViewModel.webRegFlowMode,
                                    email = loginViewModel.email,
                                    verificationCode = loginViewModel.verificationCode,
                                    fromInvite = true
                                )
                            }
                        }
                    }

                    is LoginPage.CompleteRegistration -> {
                        // The page carries the login name, which navigateToCompleteRegistration
                        // passes as an email or a user name.
                        navigateToCompleteRegistration(loginPage.value)
                    }

                    LoginPage.OpenMain -> {
                        // Pending state is cleared before leaving, because openMainActivity
                        // finishes this activity.
                        clearPendingState()
                        openMainActivity()
                    }

                    LoginPage.FindByCode -> {
                        resetNavGraph(R.id.loginFindByCode)
                    }

                    LoginPage.RecoverSent -> {
                        navigateTo(R.id.loginRecoverSent)
                    }

                    // Loading, Idle and Other change nothing here; they are listed so the when
                    // covers every page.
                    LoginPage.Loading -> {

                    }

                    LoginPage.Idle -> {

                    }

                    LoginPage.Other -> {

                    }
                }
            }
        }


        loginViewModel.progressEvents.observe(this) { progressLiveEvent ->
            val showProgressArgs = progressLiveEvent.getContentIfNotHandled()
            if (showProgressArgs != null) {
                // Observers already run on the main thread, so runOnUiThread runs this straight
                // away rather than posting it.
                runOnUiThread {
                    showProgress(showProgressArgs.show, showProgressArgs.message)
                }
            }
        }

        activityLoginBinding = ActivityLoginBinding.inflate(layoutInflater).also { setContentView(it.root) }
        // The listener only logs destination changes and has no effect on navigation.
        navController.addOnDestinationChangedListener { navController: NavController, navDestination: NavDestination, bundle: Bundle? ->
            loginLogger.debug { "onDestinationChanged: navController: $navController, navDestination: $navDestination, bundle: $bundle" }
        }

        // Loads the stored state before sphereId, loginResultCode and the community selection are
        // read below.
        loginViewModel.loadLoginState()
        // Only on a first creation; after recreation the nav controller restores its own back
        // stack.
        if (savedInstanceState == null) {
            // Any positive sphere ID counts as given; zero or a negative value falls through to
            // the other branches.
            if (0L < loginViewModel.sphereId) {
                loginLogger.debug { "sphere ID: ${loginViewModel.sphereId}, loginResult: ${e.a(loginViewModel.loginResultCode?.let { LoginResultCodes.fromCode(it) })}" }
                // A stored community alone is not enough to skip ahead: the LookupRequired result code
                // forces a fresh lookup even when the sphere is already known.
                if (hasCommunity(loginViewModel.sphereId) && (loginViewModel.loginResultCode != LoginResultCodes.LookupRequired.code)) {
                    loginLogger.debug { "user is already logged into the sphere. skipping ahead" }
                    loginViewModel.loginPageEvents.postValue(Event(LoginPage.ChooseMethod))
                } else {
                    loginLogger.debug { "sphere code specified. looking up community" }
                    showProgress(text = getString(R.string.login_finding_community))

                    val findCommunityLiveData = loginViewModel.findCommunityByCode(loginViewModel.sphereId)
                    findCommunityLiveData.observe(this) { result ->
                        findCommunityLiveData.removeObservers(this)
                        showProgress(false)
                        handleLoginResult(result)
                    }
                }
            } else if (loginViewModel.hasSelectedCommunity()) {
                // A cached community skips the network: a Success with a null value goes straight
                // to handleLoginResult.
                if (CommunityRepository.getInstance().isCommunityCached) {
                    handleLoginResult(LookupResult.success(null))
                } else {
                    showProgress(text = getString(R.string.login_finding_community))
                    val findCommunityLiveData = loginViewModel.findCommunityByLogin(loginViewModel.loginName)
                    findCommunityLiveData.observe(this) { result ->
                        findCommunityLiveData.removeObservers(this)
                        showProgress(false)
                        handleLoginResult(result)
                    }
                }
            } else {
                // Neither a sphere ID nor a selected community: the graph starts at the view
                // model's default destination.
                resetNavGraph(loginViewModel.startDestinationId)
            }
        }
    }

    /**
     * Success reopens the current community and picks the next page. Failure goes to ChooseMethod
     * when retryable and to FindByCode otherwise. Any other result type is ignored.
     */
    private fun handleLoginResult(result: LookupResult<*, *>) {
        if (result is LookupResult.Success) {
            val currentCommunity = CommunityRepository.getInstance()
            clearNavigation()
            NavigationUtils.openCommunity(this, currentCommunity, SessionContext.from(this).host)

            // A stored login method wins; otherwise the view model's SSO preference decides. For
            // example, a null loginMethod with prefersSso() true gives Sso.
            val loginMethod = loginViewModel.loginMethod ?: if (loginViewModel.prefersSso()) LoginMethod.Sso else LoginMethod.EmailOrUserName
            // The first two branches both land on ChooseMethod, and both are skipped when the
            // result code is LookupRequired, so that code always falls through to the page picked by the login
            // method.
            val opened = if (loginViewModel.isSsoPreferred && loginMethod == LoginMethod.Sso && ServerConfig.getInstance().isSsoSupported && loginViewModel.loginResultCode != LoginResultCodes.LookupRequired.code) {
                LoginPage.ChooseMethod
            } else if (loginViewModel.hasSelectedCommunity() && (loginViewModel.loginResultCode != LoginResultCodes.LookupRequired.code)) {
                LoginPage.ChooseMethod
            } else {
                run {
                    when (loginMethod) {
                        LoginMethod.Sso -> {
                            LoginPage.SsoSignIn
                        }

                        LoginMethod.EmailOrUserName -> {
                            LoginPage.SignIn
                        }
                    }
                }
            }
            // The chosen page goes through setLoginPage, while the Failure branches post events to
            // loginPageEvents directly.
            loginViewModel.setLoginPage(opened)
        } else if (result is LookupResult.Failure) {
            if (result.value.isRetryable) {
                loginViewModel.loginPageEvents.postValue(Event(LoginPage.ChooseMethod))
            } else {
                loginViewModel.loginPageEvents.postValue(Event(LoginPage.FindByCode))
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Returning false leaves the home/up item unhandled by this activity.
            android.R.id.home -> {
                false
            }

            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    @CallbackKeep
    private fun onKeyboardWarning(branchId: Int) {
        // Only branch 1 opens the input method settings; any other branch ID does nothing.
        if (branchId == 1) {
            openInputMethodSettings()
        }
    }

    private fun hasCommunity(sphereId: Long): Boolean {
        // True only when the repository returns a community for this ID.
        return CommunityRepository.getInstance().getCommunity(sphereId) != null
    }

    private fun openInputMethodSettings() {
        // Falls back to the general settings screen when no activity handles the input method
        // settings action.
        try {
            startActivity(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS))
        } catch (e: ActivityNotFoundException) {
            startActivity(Intent(Settings.ACTION_SETTINGS))
        }
    }

    private fun isOnFindDestination(): Boolean {
        // Both find screens count, whether lookup is by code or by email.
        return (navController.currentDestination?.id == R.id.loginFindByCode) || (navController.currentDestination?.id == R.id.loginFindByEmail)
    }

    private fun navigateToCompleteRegistration(loginName: CharSequence) {
        // The bundle key is chosen by whether the name passes Validation.isEmail, so exactly one
        // key is set.
        navigateTo(R.id.loginCompleteRegistration, BundleBuilder.create().apply {
            if (Validation.isEmail(loginName)) {
                putCharSequence("com.garlevio.android.voicestorm.Email", loginName)
            } else {
                putCharSequence("com.garlevio.android.voicestorm.UserName", loginName)
            }
        }.build())
    }

    fun openWebRegistration(
        webRegFlowMode: WebRegFlowMode,
        email: String? = null,
        userName: String? = null,
        verificationCode: String? = null,
        fromInvite: Boolean = !verificationCode.isNullOrBlank()
    ) {
        // From sign-in and choose-method the matching action IDs are used, so those actions'
        // definitions apply; from anywhere else the web destination is navigated to by its own ID.
        val navDestinationId = when (navController.currentDestination?.id) {
            R.id.loginSignIn -> {
                R.id.action_loginSignIn_to_loginWeb
            }

            R.id.loginChooseMethod -> {
                R.id.action_loginChooseMethod_to_loginWeb
            }

            else -> {
                R.id.loginWeb
            }
        }
        val builder = BundleBuilder
            .create("com.garlevio.android.voicestorm.WebRegFlowMode", webRegFlowMode.name)
            .apply {
                // Null arguments are still put, so the web screen sees each key, possibly with a
                // null value.
                putString("com.garlevio.android.voicestorm.verificationCode", verificationCode)
                putBoolean("com.garlevio.android.voicestorm.FromInvite", fromInvite)
                putString("com.garlevio.android.voicestorm.UserName", userName)
                putString("com.garlevio.android.voicestorm.Email", email)
            }
        navigateTo(navDestinationId, builder.build())
    }

    override fun onResume() {
        super.onResume()
        // Tracked on every resume, including a return from the settings screens opened here.
        Analytics.track(PerformanceLoginDialogShown())
    }

    fun openMainActivity() {
        // start main in a fresh task so the login flow is not kept behind it
        val intent = ActivityLauncher.createIntent(this, ActivityLauncher.Screen.Main, null,
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        loginViewModel.pendingIntent?.let { pendingIntent ->
            pendingIntent.removeExtra("com.garlevio.android.voicestorm.HomeUpActivity")
            intent.fillIn(pendingIntent, Intent.FILL_IN_ACTION or Intent.FILL_IN_DATA)
        }
        loginViewModel.postId?.let {
            // The post ID is added after fillIn, so it replaces any post ID extra copied from the
            // pending intent.
            intent.putExtra("com.garlevio.android.voicestorm.PostId", it)
        }
        startActivity(intent)
        finish()
        // Called right after finish: no enter animation for the main screen, and this activity
        // fades out.
        overridePendingTransition(0, android.R.anim.fade_out)
    }


}
