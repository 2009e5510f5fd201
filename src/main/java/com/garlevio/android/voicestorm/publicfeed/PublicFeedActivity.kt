/*
 * Shows the public feed for a community. On first creation it shows the feed at once if a
 * community is already loaded; otherwise it asks the view model to look one up by sphere id or by
 * the stored community id and waits for the result. showFeed adds PublicFeedFragment only for a
 * successful lookup and passes the launch extras on as the fragment's arguments. The same extras
 * go to the terms dialog opened from the menu.
 */
package com.garlevio.android.voicestorm.publicfeed

import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

import com.garlevio.android.voicestorm.VoiceStormApp
import com.garlevio.android.voicestorm.activity.HelperActivity
import com.garlevio.android.voicestorm.activity.TermsDialogFragment
import com.garlevio.android.voicestorm.login.LoginSession
import com.garlevio.android.voicestorm.LookupResult
import com.garlevio.android.voicestorm.navigation.NavigationUtils
import com.garlevio.dsapi.v1.CommunityRepository
import com.garlevio.dsapi.v1.store.CommunityLinkStore

import net.ingapps.shareit.R

class PublicFeedActivity : HelperActivity() {

    companion object {
        private lateinit var publicFeedViewModelFactory: PublicFeedViewModel.Factory
    }

    private var sphereId: Long = 0
    private var extrasBundle: Bundle? = null
    private lateinit var viewModel: PublicFeedViewModel
    private lateinit var findCommunityLiveData: LiveData<LookupResult<*, *>>

    fun showFeed(result: LookupResult<*, *>) {
        // Any other result adds no fragment, so the screen stays without a feed.
        if (result is LookupResult.Success) {
            title = CommunityRepository.getInstance().community.translatedName
            NavigationUtils.setDrawerTabItem(context)
            NavigationUtils.dismissBottomNavigation(context)
            val publicFeedFragment = PublicFeedFragment()
            publicFeedFragment.arguments = extrasBundle
            supportFragmentManager.beginTransaction()
                .add(R.id.container, publicFeedFragment, PublicFeedFragment.TAG)
                .commitAllowingStateLoss()
            renderWithPage2()
        }
    }

    fun setSphereId(sphereId: Long) {
        this.sphereId = sphereId
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An abort returns before the extras, the view model or the drawer items are set up.
        if (startupCheck.shouldAbort()) {
            return
        }
        setRequestedOrientation(true)
        extrasBundle = intent.extras
        val extras = extrasBundle
        if (extras != null) {
            // getLong returns 0 when the key is absent, and a 0 id skips the sphere branch below.
            setSphereId(extras.getLong("com.garlevio.android.voicestorm.SphereId"))
        }

        publicFeedViewModelFactory = PublicFeedViewModel.Factory(VoiceStormApp.getAppContext(), LoginSession)
        viewModel = publicFeedViewModelFactory.create(PublicFeedViewModel::class.java)
        // This runs only on first creation. After recreation the fragment manager restores the
        // fragment that was already added, so adding it again would duplicate it.
        if (savedInstanceState == null) {
            if (CommunityRepository.getInstance().hasCommunity()) {
                // A null payload is enough here because showFeed only checks the result type and
                // reads the community from the repository.
                showFeed(LookupResult.success(null))
            }
            // Otherwise look the community up, by sphere if one was passed in, else by the stored community id.
            else if (sphereId > 0) {
                val liveData = viewModel.findCommunityForSphere(sphereId)
                findCommunityLiveData = liveData
                liveData.observe(this, Observer { result: LookupResult<*, *> -> onSphereFound(result) })
            }
            else if (!TextUtils.isEmpty(CommunityLinkStore.getCommunityId())) {
                val liveData = viewModel.findCommunity(CommunityLinkStore.getCommunityId())
                findCommunityLiveData = liveData
                liveData.observe(this, Observer { result: LookupResult<*, *> -> onCommunityFound(result) })
            }
        }
        setCurrentDrawerItem(-1)
        setNavigationItem(-1)
    }

    private fun onSphereFound(result: LookupResult<*, *>) {
        // The observers are removed before the feed is shown so that a later emission from the
        // same LiveData cannot add a second feed fragment.
        findCommunityLiveData.removeObservers(this)
        showFeed(result)
    }

    private fun onCommunityFound(result: LookupResult<*, *>) {
        findCommunityLiveData.removeObservers(this)
        showFeed(result)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_terms) {
            val fragment = TermsDialogFragment()
            fragment.arguments = extrasBundle
            val fragmentManager = (context as FragmentActivity).supportFragmentManager
            fragment.show(fragmentManager, TermsDialogFragment.TAG)
        }
        // The return value comes from super in every case, including when the terms dialog was
        // shown.
        return super.onOptionsItemSelected(item)
    }
}
