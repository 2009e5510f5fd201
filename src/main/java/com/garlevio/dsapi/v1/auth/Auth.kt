package com.garlevio.dsapi.v1.auth

import android.content.Context

enum class LoginResultCodes(val code: Int) {
    Ok(0),

    /** The login screen has to look its community up again, even one that is already known. */
    LookupRequired(-5);

    companion object {
        @JvmStatic
        fun fromCode(code: Int) = values().firstOrNull { it.code == code }
    }
}

/** The session's settings: the server's address and the signed-in user's token. */
class SessionContext private constructor(context: Context) {
    /**
     * from() makes a new object each time, but all of them share one preferences file, so a write
     * through one is seen by the others.
     */
    private val prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE)

    var host: String
        get() = prefs.getString("host", null) ?: "http://localhost:8478"
        set(value) = prefs.edit().putString("host", value).apply()

    var token: String?
        get() = prefs.getString("token", null)
        set(value) = prefs.edit().putString("token", value).apply()

    companion object {
        @JvmStatic
        fun from(context: Context) = SessionContext(context)
    }
}
