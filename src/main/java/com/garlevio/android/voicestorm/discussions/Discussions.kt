/*
 * Screens around one post's discussion, with the post id carried in the arguments under POST_ID.
 * CommentBarFragment posts a comment; on success it passes the returned post to
 * PostStore.commentAdded, which updates the stored post and makes comment lists reload.
 * UserListFragment loads a users list from a subclass's path into a plain ListView, or shows a
 * single error line. Its subclasses list a post's likers, a post's sharers and a comment's likers.
 */
package com.garlevio.android.voicestorm.discussions

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import androidx.fragment.app.Fragment
import com.garlevio.android.voicestorm.PostStore
import com.garlevio.android.voicestorm.activity.HelperActivity
import com.garlevio.android.voicestorm.util.MessageUtils
import com.garlevio.dsapi.v1.DsApi
import com.garlevio.dsapi.v1.type.DsApiCommentAdded
import com.garlevio.dsapi.v1.type.DsApiPosts
import com.garlevio.dsapi.v1.type.DsApiUsers
import net.ingapps.shareit.R
import org.json.JSONObject

private const val POST_ID = "com.garlevio.android.voicestorm.PostId"

/** The bar that sends a comment on a post, as a reply to the comment set with setReplyingTo (0: top level). */
class CommentBarFragment : Fragment(R.layout.fragment_comment_bar) {
    private lateinit var input: EditText
    private var replyingTo = 0L

    fun setReplyingTo(commentId: Long) {
        replyingTo = commentId
    }

    fun focusInput() = input.requestFocus()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        input = view.findViewById(R.id.comment_input)
        // The argument overrides any setReplyingTo made before the view existed. getLong gives 0
        // when the argument is absent, which means a top-level comment.
        replyingTo = requireArguments().getLong(PARENT_ID)
        view.findViewById<Button>(R.id.comment_send).setOnClickListener { send() }
    }

    private fun send() {
        val text = input.text.toString().trim()
        // A blank or whitespace-only comment is dropped without any message.
        if (text.isEmpty()) return
        val body = JSONObject().put("text", text).put("parentCommentId", replyingTo)
        DsApi.request("POST", "/posts/${requireArguments().getString(POST_ID)}/comments", body, DsApiCommentAdded::class.java).observe(viewLifecycleOwner) { response ->
            val post = response.result?.post
            // An answer with no post counts as a failure: the typed text stays in the field and
            // the error is shown on it.
            if (post == null) {
                input.error = MessageUtils.getErrorMessage(requireContext(), R.string.comment_not_sent, response.error)
            } else {
                // The field is cleared only on success, and before the store and the comment lists
                // are told.
                input.text = null
                PostStore.commentAdded(post)
            }
        }
    }

    companion object {
        const val FRAGMENT_TAG = "CommentBarFragment"
        private const val PARENT_ID = "parentId"

        @JvmStatic
        fun newInstance(postId: String?, parentId: Long) = CommentBarFragment().apply {
            arguments = Bundle().apply {
                putString(POST_ID, postId)
                putLong(PARENT_ID, parentId)
            }
        }
    }
}

/** A list of the users that the server names at path. */
abstract class UserListFragment : Fragment() {
    protected val postId
        get() = requireArguments().getString(POST_ID)
    protected abstract val path: String
    private lateinit var list: ListView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        list = ListView(requireContext())
        // Loading starts here, so every view creation, such as a return from the back stack,
        // requests the list again.
        load()
        return list
    }

    protected fun load() = DsApi.request("GET", path, null, DsApiUsers::class.java).observe(viewLifecycleOwner) { response ->
        val users = response.result?.users
        list.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1,
            users ?: listOf(MessageUtils.getErrorMessage(requireContext(), R.string.post_load_error_default, response.error)))
        if (users != null) onUsersLoaded(users.size)
    }

    protected open fun onUsersLoaded(count: Int) = Unit
}

/** Who liked the post. Opened with DoLikePost true, it first likes the post, once. */
class ViewDiscussionsLikeFragment : UserListFragment() {
    override val path
        get() = "/posts/$postId/likes"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        if (!requireArguments().getBoolean(DO_LIKE_POST)) return super.onCreateView(inflater, container, savedInstanceState)
        // Removing the flag from the arguments, which stay with the fragment, keeps a recreated
        // view from liking the post again.
        requireArguments().remove(DO_LIKE_POST)
        val view = super.onCreateView(inflater, container, savedInstanceState)
        DsApi.request("POST", path, null, DsApiPosts::class.java).observe(viewLifecycleOwner) { response ->
            response.result?.posts?.forEach { PostStore.statisticsChanged(it, 0) }
            // Runs for any response, success or not; after an accepted like, the reloaded list
            // includes it.
            load()
        }
        return view
    }

    companion object {
        private const val DO_LIKE_POST = "com.garlevio.android.voicestorm.DoLikePost"

        @JvmStatic
        fun newInstance(bundle: Bundle?) = ViewDiscussionsLikeFragment().apply { arguments = bundle }
    }
}

/** Who shared the post; a share count that differs from the list is corrected and its observers told. */
class DiscussionsShareFragment : UserListFragment() {
    override val path
        get() = "/posts/$postId/shares"

    override fun onUsersLoaded(count: Int) {
        val post = PostStore.getPost(postId) ?: return
        // Example: a stored count of 3 and a list of 5 users set the count to 5 and notify
        // listeners with type 1. Equal counts notify no one, and a post missing from the store is
        // left alone.
        if (post.statistics.shareCount == count.toLong()) return
        post.statistics.shareCount = count.toLong()
        PostStore.statisticsChanged(post, 1)
    }

    companion object {
        @JvmStatic
        fun newInstance(bundle: Bundle?) = DiscussionsShareFragment().apply { arguments = bundle }
    }
}

class CommentLikesFragment : UserListFragment() {
    override val path
        get() = "/comments/${requireArguments().getLong("com.garlevio.android.voicestorm.CommentId")}/likes"
}

/** Who liked a comment (extra CommentId). */
class ViewDiscussionCommentLikesActivity : HelperActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation the fragment manager restores the fragment itself, so adding it again
        // would create a second one.
        if (startupCheck.shouldAbort() || savedInstanceState != null) return
        supportFragmentManager.beginTransaction()
            .add(R.id.container, CommentLikesFragment().apply { arguments = intent.extras })
            .commit()
    }

    companion object {
        @JvmStatic
        fun startFromIntent(context: Context, intent: Intent) =
            context.startActivity(Intent(context, ViewDiscussionCommentLikesActivity::class.java).putExtras(intent))
    }
}
