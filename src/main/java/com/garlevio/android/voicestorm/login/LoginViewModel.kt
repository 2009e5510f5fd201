/*
 * Runs the login flow's state and sign-in. LoginNavigation must be given the launch params before
 * its factory builds a LoginViewModel. loadLoginState copies the launch extras into the view
 * model's fields, and page changes and progress reach observers as one-shot Events. LoginSession
 * signs in off the main thread through DsApi.async, and a returned token is saved to
 * SessionContext along with the login name, which loadLoginState reads back later. Community
 * lookups go through CommunityRepository, whose find sets the current community that prefersSso
 * reads.
 */
package com.garlevio.android.voicestorm.login

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavController
import com.garlevio.android.voicestorm.VoiceStormApp
import com.garlevio.dsapi.v1.CommunityRepository
import com.garlevio.dsapi.v1.DsApi
import com.garlevio.dsapi.v1.DsApiResponse
import com.garlevio.dsapi.v1.auth.SessionContext
import com.garlevio.dsapi.v1.store.CommunityLinkStore
import com.garlevio.dsapi.v1.type.DsApiSignIn
import net.ingapps.shareit.R
import org.json.JSONObject
import java.net.URLEncoder

/**
 * Launch extra keys are this prefix plus a name, e.g. "com.garlevio.android.voicestorm.SphereId",
 * the key AppStart puts the sphere id under.
 */
private const val EXTRA = "com.garlevio.android.voicestorm."

class Logger(private val tag: String) {
    fun info(message: () -> String) = Log.i(tag, message())

    fun debug(message: () -> String) = Log.d(tag, message())
}

val loginLogger = Logger("Login")

/** Content that is handed out once. */
class Event<T>(private val content: T) {
    private var handled = false

    // The first call returns the content and marks it handled, and later calls return null; with a
    // nullable T holding null, the first call also returns null.
    fun getContentIfNotHandled(): T? = if (handled) null else content.also { handled = true }
}

class ShowProgressArgs(val show: Boolean, val message: String?)

class LoginOptions {
    enum class LoginMethod { Sso, EmailOrUserName }
}

enum class WebRegFlowMode { SsoSignIn, Registration, CompleteRegistration }

class LoginParams(val app: VoiceStormApp, val bundle: Bundle)

/** The signed-in user's session. */
object LoginSession {
    private val prefs get() = VoiceStormApp.getAppContext().getSharedPreferences("login", 0)

    /** The e-mail or user name that signed in last. */
    val loginName: String?
        get() = prefs.getString("loginName", null)

    /**
     * Runs on DsApi's background executor, so the LiveData gets the response only after the call
     * ends; the body carries whichever community id CommunityLinkStore holds at that moment.
     */
    fun signIn(login: String, password: String): LiveData<DsApiResponse<DsApiSignIn>> = DsApi.async {
        val body = JSONObject().put("login", login).put("password", password).put("communityId", CommunityLinkStore.getCommunityId())
        DsApi.call("POST", "/signin", body, DsApiSignIn::class.java).also { response ->
            response.result?.token?.let {
                SessionContext.from(VoiceStormApp.getAppContext()).token = it
                prefs.edit().putString("loginName", login).apply()
            }
        }
    }
}

object LoginNavigation {
    /**
     * Read only inside the factory's create, so initialize must run before the first view model is
     * created.
     */
    private lateinit var params: LoginParams

    fun initialize(params: LoginParams) {
        this.params = params
    }

    fun createViewModelFactory() = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>) = LoginViewModel(params) as T
    }

    fun isLoginGraph(navController: NavController) = navController.graph.id == R.id.login_nav_graph
}

/** The login flow's state, read from the launch extras, and the pages it asks the activity to show. */
class LoginViewModel(private val params: LoginParams) : ViewModel() {
    sealed class LoginPage {
        object SsoSignIn : LoginPage()
        object ChooseMethod : LoginPage()
        object SignIn : LoginPage()
        data class CompleteRegistration(val value: CharSequence) : LoginPage()
        object OpenMain : LoginPage()
        object FindByCode : LoginPage()
        object RecoverSent : LoginPage()
        object Loading : LoginPage()
        object Idle : LoginPage()
        object Other : LoginPage()
    }

    val loginPageEvents = MutableLiveData<Event<LoginPage>>()
    val progressEvents = MutableLiveData<Event<ShowProgressArgs>>()
    val startDestinationId = R.id.loginFindByCode
    var sphereId = 0L
    /**
     * Null when the extra is absent, which keeps that case apart from code 0
     * (LoginResultCodes.Ok).
     */
    var loginResultCode: Int? = null
    var loginMethod: LoginOptions.LoginMethod? = null
    var loginName: String? = null
    var loginInput: String? = null
    var email: String? = null
    var verificationCode: String? = null
    var needsWebRegistration = false
    var webRegFlowMode = WebRegFlowMode.Registration
    var pendingIntent: Intent? = null
    var postId: String? = null

    val isInviteFlow
        get() = !verificationCode.isNullOrBlank()

    val isSsoPreferred
        get() = prefersSso()

    /**
     * Each call overwrites the fields from the extras; an unknown LoginMethod or WebRegFlowMode
     * name makes valueOf throw IllegalArgumentException.
     */
    fun loadLoginState() {
        val extras = params.bundle
        sphereId = extras.getLong(EXTRA + "SphereId")
        loginResultCode = if (extras.containsKey(EXTRA + "LoginResultCode")) extras.getInt(EXTRA + "LoginResultCode") else null
        loginMethod = extras.getString(EXTRA + "LoginMethod")?.let { LoginOptions.LoginMethod.valueOf(it) }
        email = extras.getString(EXTRA + "Email")
        verificationCode = extras.getString(EXTRA + "verificationCode")
        needsWebRegistration = extras.getBoolean(EXTRA + "NeedsWebRegistration")
        // An absent extra keeps the current mode, Registration by default, instead of resetting
        // it.
        extras.getString(EXTRA + "WebRegFlowMode")?.let { webRegFlowMode = WebRegFlowMode.valueOf(it) }
        pendingIntent = extras.getParcelable(EXTRA + "PendingIntent")
        postId = extras.getString(EXTRA + "PostId")
        loginName = LoginSession.loginName
        // A launch email wins over the remembered login name; with neither, the input is null.
        loginInput = email ?: loginName
    }

    fun hasSelectedCommunity() = !CommunityLinkStore.getCommunityId().isNullOrEmpty()

    /**
     * False until a find has set the repository's community, and then it reflects whichever lookup
     * found one last.
     */
    fun prefersSso() = CommunityRepository.getInstance().run { hasCommunity() && community.ssoEnabled }

    fun findCommunityByCode(sphereId: Long) = CommunityRepository.getInstance().find("?sphereId=$sphereId")

    fun findCommunityByLogin(login: String?) = CommunityRepository.getInstance().find("?login=" + URLEncoder.encode(login ?: "", "UTF-8"))

    fun setLoginPage(page: LoginPage) {
        loginPageEvents.value = Event(page)
    }

    fun showProgress(show: Boolean, message: String? = null) {
        progressEvents.value = Event(ShowProgressArgs(show, message))
    }

    /** Forgets the selected community and starts over at finding one. */
    fun resetLogin() {
        CommunityLinkStore.setCommunityId(null)
        loginInput = null
        setLoginPage(LoginPage.FindByCode)
    }
}
