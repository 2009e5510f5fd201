/*
 * Fragments shared by screens, with their views built in code. ProgressFragment decides whether it
 * is visible from three signals: its created flag, its resumed state and the pager's visibility
 * hint. It calls onFragmentShown or onFragmentHidden only when that result changes.
 * PostTaskFragment has no view; it is found or added by tag, and it passes request results to a
 * named Callback. TermsDialogFragment reads the terms of the repository's current community.
 */
package com.garlevio.android.voicestorm.activity

import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.garlevio.dsapi.v1.CommunityRepository
import com.garlevio.dsapi.v1.DsApi
import com.garlevio.dsapi.v1.type.DsApiPosts
import net.ingapps.shareit.R

/** A progress spinner with a message over the screen's content; a dismissable one is a message that a tap removes. */
class ProgressBarFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Read from the arguments, so it survives recreation; newInstance stores a null
        // dismissable as false.
        val dismissable = requireArguments().getBoolean(DISMISSABLE)
        return LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(Color.WHITE)
            if (!dismissable) addView(ProgressBar(context))
            addView(TextView(context).apply { text = requireArguments().getString(MESSAGE) })
            // The listener is set in both modes, but only a dismissable fragment removes itself on
            // a tap.
            setOnClickListener { if (dismissable) parentFragmentManager.beginTransaction().remove(this@ProgressBarFragment).commit() }
        }
    }

    companion object {
        const val FRAGMENT_TAG = "ProgressBarFragment"
        private const val MESSAGE = "message"
        private const val DISMISSABLE = "dismissable"

        @JvmStatic
        fun newInstance(message: String?, dismissable: Boolean?) = ProgressBarFragment().apply {
            arguments = Bundle().apply {
                putString(MESSAGE, message)
                putBoolean(DISMISSABLE, dismissable == true)
            }
        }
    }
}

/**
 * A page with pull-to-refresh, a progress overlay and a content layout. It is told when it is shown
 * to the user (resumed and the pager's current page) and when it is hidden again.
 */
open class ProgressFragment : Fragment() {
    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var content: FrameLayout
    private lateinit var progress: TextView
    private var created = false
    /**
     * The last state reported to subclasses. updateShown compares against it so that shown and
     * hidden alternate and neither repeats.
     */
    private var shown = false

    fun getHelperActivity() = activity as HelperActivity?

    fun getArgs() = arguments ?: Bundle().also { arguments = it }

    /** Called at the end of a subclass's onCreate: from then on the page may be shown. */
    protected fun finishCreate() {
        created = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        content = FrameLayout(requireContext())
        progress = TextView(requireContext()).apply { gravity = Gravity.CENTER }
        content.addView(progress)
        swipeRefreshLayout = SwipeRefreshLayout(requireContext()).apply { addView(content) }
        return swipeRefreshLayout
    }

    fun setContentLayout(layoutId: Int) {
        // Index 0 places the layout below the progress text in the FrameLayout, so the progress
        // text draws on top. This needs onCreateView to have run first.
        content.addView(layoutInflater.inflate(layoutId, content, false), 0)
    }

    fun showProgress(message: String?, show: Boolean) {
        progress.visibility = if (show) View.VISIBLE else View.GONE
        progress.text = message
    }

    /**
     * A missing id fails with an exception, because the result is declared non-null.
     */
    fun findView(id: Int): View = swipeRefreshLayout.findViewById(id)

    fun getContentView(): View = swipeRefreshLayout

    /**
     * An override must call super. Otherwise shown stays false, and onFragmentShown is called
     * again on every later check.
     */
    protected open fun onFragmentShown() {
        shown = true
    }

    protected open fun onFragmentHidden() {
        shown = false
    }

    private fun updateShown() {
        // Example: a resumed page whose hint turns true becomes visible. onPause then makes it not
        // visible, so onFragmentHidden runs even though the hint is still true.
        val visible = created && isResumed && userVisibleHint
        if (visible && !shown) onFragmentShown() else if (!visible && shown) onFragmentHidden()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        updateShown()
    }

    override fun onResume() {
        super.onResume()
        updateShown()
    }

    override fun onPause() {
        super.onPause()
        updateShown()
    }
}

/** Loads posts for its activity and hands the answer to a callback while the activity is started. */
class PostTaskFragment : Fragment() {
    fun loadPost(postId: String?, callback: Callback) {
        // Observed with this fragment as owner, so the callback runs only while the fragment is
        // started. It receives the response and a one-item list holding the id.
        DsApi.request("GET", "/posts/$postId", null, DsApiPosts::class.java).observe(this) { callback.call(it, listOf(postId)) }
    }

    companion object {
        private const val TAG = "PostTaskFragment"

        @JvmStatic
        fun getInstance(fragmentManager: FragmentManager) = fragmentManager.findFragmentByTag(TAG) as PostTaskFragment?
            ?: PostTaskFragment().also { fragmentManager.beginTransaction().add(it, TAG).commitNow() }
    }
}

/** The current community's terms. */
class TermsDialogFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = AlertDialog.Builder(requireContext())
        .setTitle(R.string.terms)
        .setMessage(CommunityRepository.getInstance().community.terms)
        .setPositiveButton(R.string.ok, null)
        .create()

    companion object {
        const val TAG = "TermsDialogFragment"
    }
}
