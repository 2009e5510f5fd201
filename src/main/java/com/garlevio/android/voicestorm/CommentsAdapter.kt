package com.garlevio.android.voicestorm

import android.graphics.Color
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.garlevio.dsapi.v1.type.DsApiComments
import com.garlevio.dsapi.v1.type.DsApiDiscussionComment
import net.ingapps.shareit.R

/** The comments of a discussion, page by page; binding the last one asks the listener for more. */
class CommentsAdapter : RecyclerView.Adapter<CommentsAdapter.Holder>() {
    interface CommentsAdapterListener {
        fun fetchMoreComments()
        fun onCommentsLoaded()
        fun onCommentsLoading()
    }

    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    private var listener: CommentsAdapterListener? = null
    val comments = ArrayList<DsApiDiscussionComment>()
    private var hasMore = false

    /** The comment to highlight; a reply highlights the comment it answers too. */
    var highlight: DsApiDiscussionComment? = null

    fun setListener(listener: CommentsAdapterListener?) {
        this.listener = listener
    }

    /** With no comments yet the keyboard is offered for the first one. */
    fun shouldShowKeyboard() = comments.isEmpty()

    fun onLoading() = listener?.onCommentsLoading()

    /** A page at offset 0 replaces the list; a later one is added to it. A failed load (null) ends paging. */
    fun onPageLoaded(page: DsApiComments?, offset: Int) {
        // Clearing comes before adding, so a reload from offset 0 keeps none of the earlier pages.
        if (offset == 0) comments.clear()
        page?.let { comments.addAll(it.comments) }
        // A null page leaves hasMore false, so binding the last row asks for nothing more.
        hasMore = page?.hasMore == true
        notifyDataSetChanged()
        listener?.onCommentsLoaded()
    }

    override fun getItemCount() = comments.size

    /**
     * The padding is in pixels, not dp.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(TextView(parent.context).apply { setPadding(24, 24, 24, 24) })

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val comment = comments[position]
        holder.text.text = "${comment.author}: ${comment.text}"
        // Colours the highlighted comment itself and, when it is a reply, the comment it answers.
        // With no highlight nothing is coloured.
        val highlighted = highlight?.let { it.commentId == comment.commentId || it.parentCommentId == comment.commentId } == true
        holder.text.setBackgroundColor(if (highlighted) ContextCompat.getColor(holder.text.context, R.color.highlight) else Color.TRANSPARENT)
        // Every bind of the last row asks the listener again for as long as hasMore stays true.
        if (position == comments.size - 1 && hasMore) listener?.fetchMoreComments()
    }
}
