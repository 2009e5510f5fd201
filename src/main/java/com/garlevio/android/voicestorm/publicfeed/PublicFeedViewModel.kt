/*
 * Shows the current community's public posts. PublicFeedFragment fetches the posts of the
 * community that the repository holds, saves them in PostStore, lists their titles, and opens a
 * post's discussion on tap. PublicFeedViewModel wraps community lookups, and its Factory builds it
 * with the application and session.
 */
package com.garlevio.android.voicestorm.publicfeed

import android.app.Application
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.Fragment
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.garlevio.android.voicestorm.PostStore
import com.garlevio.android.voicestorm.discussions.ViewDiscussionsActivity
import com.garlevio.android.voicestorm.login.LoginSession
import com.garlevio.dsapi.v1.CommunityRepository
import com.garlevio.dsapi.v1.DsApi
import com.garlevio.dsapi.v1.type.DsApiPosts

class PublicFeedViewModel(app: Application, val session: LoginSession) : AndroidViewModel(app) {
    fun findCommunityForSphere(sphereId: Long) = CommunityRepository.getInstance().find("?sphereId=$sphereId")

    /**
     * A null communityId ends up in the path as "/null".
     */
    fun findCommunity(communityId: String?) = CommunityRepository.getInstance().find("/$communityId")

    class Factory(private val app: Application, private val session: LoginSession) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>) = PublicFeedViewModel(app, session) as T
    }
}

/** The current community's public posts; a tap opens a post's discussion. */
class PublicFeedFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val list = ListView(requireContext())
        // community is lateinit, so this throws UninitializedPropertyAccessException until a
        // lookup has found one.
        val communityId = CommunityRepository.getInstance().community.id
        DsApi.request("GET", "/communities/$communityId/posts", null, DsApiPosts::class.java).observe(viewLifecycleOwner) { response ->
            val posts = response.result?.posts ?: return@observe
            PostStore.putPosts(posts)
            list.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, posts.map { it.title })
            // Indexes this response's posts, so positions match the titles shown.
            list.setOnItemClickListener { _, _, position, _ -> ViewDiscussionsActivity.start(requireContext(), posts[position].postId, null) }
        }
        return list
    }

    companion object {
        const val TAG = "PublicFeedFragment"
    }
}
