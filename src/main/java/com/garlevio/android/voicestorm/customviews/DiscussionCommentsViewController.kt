/*
 * A RecyclerView that shows one discussion's comments through a CommentsAdapter and also listens
 * for comment changes on its post. setupChildViews must be called before any fetch, because
 * request results are observed with the lifecycle owner it stores. Each fetch reports loading to
 * the adapter and then hands the page, with its offset, to onPageLoaded. Any added, changed or
 * removed comment triggers a reload from offset 0, which replaces the list.
 */
package com.garlevio.android.voicestorm.customviews

import android.content.Context
import android.util.AttributeSet
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garlevio.android.voicestorm.CommentsAdapter
import com.garlevio.android.voicestorm.PostStore
import com.garlevio.android.voicestorm.activity.HelperActivity
import com.garlevio.dsapi.v1.DsApi
import com.garlevio.dsapi.v1.type.DsApiComments
import com.garlevio.dsapi.v1.type.DsApiDiscussionComment

/** The list of a discussion's comments, loaded from the server a page at a time and reloaded when one is added. */
class DiscussionCommentsViewController(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs), PostStore.CommentChangeListener {
    private val commentsAdapter = CommentsAdapter()
    private lateinit var owner: LifecycleOwner
    private var postId: String? = null
    private var parentId = 0L

    fun setupChildViews(activity: HelperActivity?) {
        owner = activity!!
        layoutManager = LinearLayoutManager(context)
        adapter = commentsAdapter
    }

    override fun getAdapter() = commentsAdapter

    fun setDiscussion(postId: String?, parentId: Long) {
        this.postId = postId
        this.parentId = parentId
    }

    fun fetchDiscussionComments() = fetch(0)

    /**
     * The offset is the number of comments already loaded. Example: with 10 loaded, the next
     * request asks for offset 10 with limit 5.
     */
    fun fetchMoreDiscussionComments() = fetch(commentsAdapter.comments.size)

    private fun fetch(offset: Int) {
        commentsAdapter.onLoading()
        DsApi.request("GET", "/posts/$postId/comments?parent=$parentId&offset=$offset&limit=$PAGE_SIZE", null, DsApiComments::class.java)
            .observe(owner) { commentsAdapter.onPageLoaded(it.result, offset) }
    }

    fun setCommentToHighlight(comment: DsApiDiscussionComment?) {
        commentsAdapter.highlight = comment
        commentsAdapter.notifyDataSetChanged()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Registers under the postId current at attach time, and detach looks it up by the same
        // id, so setDiscussion belongs before attaching. Attaching twice without a detach makes
        // the inherited registerObserver throw.
        PostStore.getCommentObservable(postId).registerObserver(this)
    }

    override fun onDetachedFromWindow() {
        PostStore.getCommentObservable(postId).unregisterIfRegistered(this)
        super.onDetachedFromWindow()
    }

    override fun onCommentAdded() = fetchDiscussionComments()

    override fun onCommentChanged() = fetchDiscussionComments()

    override fun onCommentRemoved() = fetchDiscussionComments()

    companion object {
        const val PAGE_SIZE = 5
    }
}
