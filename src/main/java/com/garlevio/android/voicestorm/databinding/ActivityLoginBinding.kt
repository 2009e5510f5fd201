/*
 * Wraps the inflated login layout. The constructor looks up each named child of the root once, so
 * every field holds a fixed view reference. inflate passes no parent, so the layout params of the
 * layout's root are not applied until the root is attached somewhere.
 */
package com.garlevio.android.voicestorm.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.core.widget.ContentLoadingProgressBar
import net.ingapps.shareit.R

/** The view binding of activity_login.xml, written by hand since this build generates none. */
class ActivityLoginBinding private constructor(val root: View) {
    val loginForm: View = root.findViewById(R.id.login_form)
    val progressContainer: View = root.findViewById(R.id.progress_container)
    val progressIndicator: ContentLoadingProgressBar = root.findViewById(R.id.progress_indicator)
    val progressMessage: TextView = root.findViewById(R.id.progress_message)
    /**
     * The included footer gets its own binding around the included view.
     */
    val includeLoginFooter = LoginFooterBinding(root.findViewById(R.id.include_login_footer))

    companion object {
        fun inflate(inflater: LayoutInflater) = ActivityLoginBinding(inflater.inflate(R.layout.activity_login, null, false))
    }
}

class LoginFooterBinding(val root: View)
