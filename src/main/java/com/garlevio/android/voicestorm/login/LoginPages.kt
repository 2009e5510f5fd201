/*
 * The pages of the login flow, each a fragment on one shared layout, where setUp fills in and
 * reveals the views that page uses. A page reaches its LoginActivity and that activity's view
 * model through properties, so it must be hosted by LoginActivity. Pages move on either by asking
 * the view model for a LoginPage or by navigating through the activity directly. Finding a
 * community by code or by e-mail goes through lookUp, and success leads to choosing a sign-in
 * method. SignInFragment then signs in or requests recovery, while CompleteRegistrationFragment
 * and WebFragment lead to the server's web pages.
 */
package com.garlevio.android.voicestorm.login

import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import com.garlevio.android.voicestorm.LookupResult
import com.garlevio.android.voicestorm.login.LoginViewModel.LoginPage
import com.garlevio.android.voicestorm.util.MessageUtils
import com.garlevio.android.voicestorm.util.NavigationUtils
import com.garlevio.android.voicestorm.util.Validation
import com.garlevio.dsapi.v1.CommunityRepository
import com.garlevio.dsapi.v1.DsApi
import com.garlevio.dsapi.v1.DsApiError
import com.garlevio.dsapi.v1.ServerConfig
import com.garlevio.dsapi.v1.auth.SessionContext
import com.garlevio.dsapi.v1.type.DsApiUsers
import net.ingapps.shareit.R
import org.json.JSONObject

/** A page of the login graph: a title, a message, up to two fields and three buttons, each shown when used. */
abstract class LoginPageFragment : Fragment(R.layout.fragment_login_page) {
    protected val login
        get() = requireActivity() as LoginActivity
    protected val viewModel
        get() = login.loginViewModel
    protected lateinit var title: TextView
    protected lateinit var input: EditText
    protected lateinit var password: EditText
    protected lateinit var primary: Button
    protected lateinit var secondary: Button
    protected lateinit var other: Button
    private lateinit var message: TextView

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        title = view.findViewById(R.id.page_title)
        input = view.findViewById(R.id.page_input)
        password = view.findViewById(R.id.page_password)
        primary = view.findViewById(R.id.page_primary)
        secondary = view.findViewById(R.id.page_secondary)
        other = view.findViewById(R.id.page_other)
        message = view.findViewById(R.id.page_message)
        // setUp runs only after every view is found, so subclasses may use all the fields in it.
        setUp()
    }

    protected abstract fun setUp()

    /**
     * Sets visibility, text and click action together, so every button a page shows has an action.
     */
    protected fun Button.show(text: Int, onClick: () -> Unit) {
        visibility = View.VISIBLE
        setText(text)
        setOnClickListener { onClick() }
    }

    protected fun showInput(hint: Int, text: String? = null) {
        input.visibility = View.VISIBLE
        input.setHint(hint)
        input.setText(text)
    }

    protected fun say(text: CharSequence) {
        message.visibility = View.VISIBLE
        message.text = text
    }

    protected fun sayError(error: DsApiError?, defaultResId: Int) = say(MessageUtils.getErrorMessage(requireContext(), defaultResId, error))

    /**
     * Trimmed, so input of only spaces counts as empty.
     */
    protected val inputText
        get() = input.text.toString().trim()

    /** Shows progress while the community is looked up; a found one is opened and its sign-in methods offered. */
    protected fun lookUp(lookup: LiveData<LookupResult<*, *>>) {
        viewModel.showProgress(true, getString(R.string.login_finding_community))
        // The observer is tied to the page's view, so a result that arrives after the view is
        // destroyed is not delivered.
        lookup.observe(viewLifecycleOwner) { result ->
            viewModel.showProgress(false)
            // Anything other than a Failure counts as found, including a Success with any value.
            if (result is LookupResult.Failure) {
                sayError(result.value, R.string.community_not_found)
            } else {
                NavigationUtils.openCommunity(login, CommunityRepository.getInstance(), SessionContext.from(login).host)
                viewModel.setLoginPage(LoginPage.ChooseMethod)
            }
        }
    }
}

class FindByCodeFragment : LoginPageFragment() {
    override fun setUp() {
        title.setText(R.string.find_by_code_title)
        showInput(R.string.find_by_code_hint)
        input.inputType = InputType.TYPE_CLASS_NUMBER
        primary.show(R.string.find) {
            if (inputText.isEmpty()) say(getString(R.string.enter_code))
            else lookUp(viewModel.findCommunityByCode(inputText.toLongOrNull() ?: 0))
        }
        secondary.show(R.string.find_by_email) { login.navigateTo(R.id.loginFindByEmail) }
    }
}

class FindByEmailFragment : LoginPageFragment() {
    override fun setUp() {
        title.setText(R.string.find_by_email_title)
        showInput(R.string.email_hint, viewModel.loginInput)
        primary.show(R.string.find) {
            if (!Validation.isEmail(inputText)) {
                say(getString(R.string.enter_email))
            } else {
                // Stored before the lookup so that the sign-in page can prefill it.
                viewModel.loginInput = inputText
                lookUp(viewModel.findCommunityByLogin(inputText))
            }
        }
    }
}

class ChooseMethodFragment : LoginPageFragment() {
    override fun setUp() {
        // After a lookup that could not reach the server there is no community yet.
        val community = CommunityRepository.getInstance().let { if (it.hasCommunity()) it.community else null }
        title.text = getString(R.string.choose_method_title, community?.translatedName ?: getString(R.string.app_name))
        // SSO is offered only when both the community and the server configuration allow it.
        // Otherwise the primary button is left as the layout has it.
        if (community?.ssoEnabled == true && ServerConfig.getInstance().isSsoSupported) {
            primary.show(R.string.sso_sign_in) { viewModel.setLoginPage(LoginPage.SsoSignIn) }
        }
        secondary.show(R.string.email_sign_in) { viewModel.setLoginPage(LoginPage.SignIn) }
        other.show(R.string.change_community) { login.restartLogin() }
    }
}

class SignInFragment : LoginPageFragment() {
    /**
     * Warns once per fragment instance; a new instance, such as one created after recreation,
     * warns again.
     */
    private var keyboardWarned = false

    override fun setUp() {
        title.setText(R.string.sign_in_title)
        showInput(R.string.login_hint, viewModel.loginInput)
        password.visibility = View.VISIBLE
        password.setOnFocusChangeListener { _, hasFocus -> if (hasFocus && !keyboardWarned) warnAboutKeyboard() }
        primary.show(R.string.sign_in) { signIn() }
        secondary.show(R.string.forgot_password) { recover() }
    }

    private fun signIn() {
        val loginName = inputText
        // Both fields must be non-empty. Unlike the login name, the password is not trimmed.
        if (loginName.isEmpty() || password.text.isEmpty()) return say(getString(R.string.enter_credentials))
        viewModel.loginInput = loginName
        LoginSession.signIn(loginName, password.text.toString()).observe(viewLifecycleOwner) { response ->
            when {
                response.error != null -> sayError(response.error, R.string.enter_credentials)
                // Only an explicit false leads to registration; a null result or a null flag opens
                // the main screen.
                response.result?.registrationComplete == false -> viewModel.setLoginPage(LoginPage.CompleteRegistration(loginName))
                else -> viewModel.setLoginPage(LoginPage.OpenMain)
            }
        }
    }

    private fun recover() {
        if (inputText.isEmpty()) return say(getString(R.string.enter_credentials))
        viewModel.loginInput = inputText
        // Recovery sends the trimmed login field and ignores the password field.
        DsApi.request("POST", "/recover", JSONObject().put("login", inputText), DsApiUsers::class.java).observe(viewLifecycleOwner) { response ->
            if (response.error != null) sayError(response.error, R.string.enter_credentials) else viewModel.setLoginPage(LoginPage.RecoverSent)
        }
    }

    /** Keyboards from other apps can read the password: the user may open the keyboard settings (branch 1) or go on (0). */
    private fun warnAboutKeyboard() {
        keyboardWarned = true
        // The activity needs a CallbackKeep method named onKeyboardWarning. Otherwise Callback
        // finds no method and fails when a button is tapped.
        val callback = login.createCallback("onKeyboardWarning")
        AlertDialog.Builder(requireContext()).setMessage(R.string.keyboard_warning)
            .setPositiveButton(R.string.keyboard_settings) { _, _ -> callback.call(1) }
            .setNegativeButton(R.string.ok) { _, _ -> callback.call(0) }
            .show()
    }

    override fun onResume() {
        super.onResume()
        // Secure mode is on for as long as this page is resumed and is switched off again in
        // onPause.
        login.setSecureWindow(true)
    }

    override fun onPause() {
        login.setSecureWindow(false)
        super.onPause()
    }
}

class RecoverSentFragment : LoginPageFragment() {
    override fun setUp() {
        title.setText(R.string.recover_sent_title)
        say(getString(R.string.recover_sent_message, viewModel.loginInput))
        // Pops back to the sign-in page, which prefills the login stored before recovery.
        primary.show(R.string.back_to_sign_in) { login.popBackStackTo(R.id.loginSignIn) }
    }
}

class CompleteRegistrationFragment : LoginPageFragment() {
    override fun setUp() {
        val email = arguments?.getCharSequence("com.garlevio.android.voicestorm.Email")?.toString()
        val userName = arguments?.getCharSequence("com.garlevio.android.voicestorm.UserName")?.toString()
        title.setText(R.string.complete_registration_title)
        // The message names the e-mail, or the user name when no e-mail was passed.
        say(getString(R.string.complete_registration_message, email ?: userName))
        primary.show(R.string.complete_registration) {
            login.openWebRegistration(WebRegFlowMode.CompleteRegistration, email = email, userName = userName)
        }
    }
}

/** The server's web page for the flow mode in the arguments, with the arguments as its query. */
class WebFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val args = requireArguments()
        // Example: an argument ending in WebRegFlowMode with value X, plus an Email argument e,
        // gives the host followed by /web/X?Email=e. Query names keep only the part after the last
        // dot, and the mode goes into the path whatever its order in keySet.
        val uri = Uri.parse(SessionContext.from(requireContext()).host).buildUpon().appendPath("web")
        for (key in args.keySet()) {
            // Null values are skipped; every other value is sent as its toString.
            val value = args.get(key) ?: continue
            if (key.endsWith("WebRegFlowMode")) uri.appendPath(value.toString()) else uri.appendQueryParameter(key.substringAfterLast('.'), value.toString())
        }
        return WebView(requireContext()).apply {
            // A plain WebViewClient keeps link taps inside this WebView instead of handing them to
            // another app.
            webViewClient = WebViewClient()
            loadUrl(uri.build().toString())
        }
    }
}
