/*
 * Shows a post's discussion comments through a DiscussionCommentsViewController and, when
 * commenting is allowed, hosts a CommentBarFragment below the list. onCreate reads the post id and
 * an optional comment to highlight from the arguments. onCreateView wires up the controller,
 * starts the comment load and adds the bar, and onFragmentShown logs the view and may open the
 * keyboard. The adapter's loading callbacks toggle loadingMore, so fetchMoreComments does nothing
 * while a load is running. The comment observable registered in onCreateView is released in
 * onDestroyView.
 */
package com.garlevio.android.voicestorm.discussions;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.garlevio.android.voicestorm.CommentsAdapter;
import com.garlevio.android.voicestorm.PostFeatures;
import com.garlevio.android.voicestorm.PostStore;
import com.garlevio.android.voicestorm.activity.ActivityLauncher;
import com.garlevio.android.voicestorm.activity.ProgressFragment;
import com.garlevio.android.voicestorm.analytics.Analytics;
import com.garlevio.android.voicestorm.analytics.DiscussionViewed;
import com.garlevio.android.voicestorm.customviews.DiscussionCommentsViewController;
import com.garlevio.dsapi.v1.type.DsApiDiscussionComment;
import com.garlevio.dsapi.v1.type.DsApiEnums;
import com.garlevio.dsapi.v1.type.DsApiPost;

import net.ingapps.shareit.R;

public class ViewDiscussionsCommentFragment extends ProgressFragment implements PostStore.CommentChangeListener, CommentsAdapter.CommentsAdapterListener {
    private static final String FRAGMENT_TAG = ViewDiscussionsCommentFragment.class.getName() + ".FRAGMENT_TAG";

    CommentBarFragment commentBar;
    DiscussionCommentsViewController commentsController;
    RelativeLayout commentParent;
    /**
     * Set only when the arguments carry both the parent comment id and the notified comment id;
     * otherwise null is handed to the controller.
     */
    public DsApiDiscussionComment commentToHighlight;
    String postId;
    private View commentBarContainer;
    /**
     * Starts true in onCreate, so the first showing offers the keyboard once the comment bar
     * exists.
     */
    boolean highlightPending;
    private boolean loadingMore;

    private void onCommentParentClicked(View view) {
        if (this.commentBar != null) {
            // Tapping outside the comments resets the reply target to 0, the same parent id used
            // for the top-level discussion in onCreateView.
            this.commentBar.setReplyingTo(0);
        }
    }

    private void showCommentBarKeyboard() {
        this.commentBar.focusInput();
        if (getHelperActivity() != null) {
            getHelperActivity().showKeyboard(null);
        }
    }

    public static ViewDiscussionsCommentFragment newInstance(Bundle bundle) {
        ViewDiscussionsCommentFragment viewDiscussionsCommentFragment = new ViewDiscussionsCommentFragment();
        viewDiscussionsCommentFragment.setArguments(bundle);
        return viewDiscussionsCommentFragment;
    }

    /**
     * When the bar is visible, the list's bottom margin is set to the bar height plus the
     * container's vertical padding so the last comments are not covered; otherwise the margin is
     * 0. If the controller is not set yet, only the container visibility changes.
     */
    private void setCommentBarVisibility(int visibility) {
        this.commentBarContainer.setVisibility(visibility);
        if (this.commentsController == null) {
            return;
        }
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.commentsController.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        if (visibility != View.VISIBLE) {
            layoutParams.bottomMargin = 0;
        } else {
            layoutParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.bar_bottom_action_comment)
                    + this.commentBarContainer.getPaddingTop() + this.commentBarContainer.getPaddingBottom();
        }
        this.commentsController.setLayoutParams(layoutParams);
    }

    @Override
    public void fetchMoreComments() {
        // Skips the request while the adapter reports a load in progress, so repeated scroll
        // triggers don't stack fetches.
        if (this.loadingMore) {
            return;
        }
        this.commentsController.fetchMoreDiscussionComments();
    }

    @Override
    protected void onFragmentHidden() {
        super.onFragmentHidden();
        getHelperActivity().hideKeyboard(null);
    }

    @Override
    protected void onFragmentShown() {
        super.onFragmentShown();
        Analytics.INSTANCE.track(new DiscussionViewed(this.postId, DsApiEnums.UserActivityReasonEnum.Organic, null));
        // The flag is cleared once the keyboard is offered; the keyboard is shown after the
        // animation delay so it opens after the tab transition.
        this.highlightPending |= this.commentsController.getAdapter().shouldShowKeyboard();
        if (this.highlightPending && this.commentBar != null) {
            this.highlightPending = false;
            // getHelperActivity is checked inside showCommentBarKeyboard, because the delayed call
            // can run after the fragment is detached.
            commentBarContainer.postDelayed(() -> showCommentBarKeyboard(),
                    getResources().getInteger(R.integer.anim_time));
        }
    }

    @Override
    public void onCommentsLoaded() {
        this.loadingMore = false;
    }

    @Override
    public void onCommentsLoading() {
        this.loadingMore = true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Bundle args = getArgs();
        this.postId = args.getString("com.garlevio.android.voicestorm.PostId");
        this.highlightPending = true;
        // Both keys must be present for a highlight; a missing parent id falls back to 0.
        if (args.containsKey("com.garlevio.android.voicestorm.ParentCommentId")
                && args.containsKey("com.garlevio.android.voicestorm.NotificationForCommentId")) {
            this.commentToHighlight = new DsApiDiscussionComment();
            this.commentToHighlight.commentId = args.getLong("com.garlevio.android.voicestorm.NotificationForCommentId");
            this.commentToHighlight.parentCommentId = args.getLong("com.garlevio.android.voicestorm.ParentCommentId", 0);
        }
        ActivityLauncher.handleLaunchExtras(args);
        finishCreate();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        super.onCreateView(layoutInflater, viewGroup, bundle);
        setContentLayout(R.layout.fragment_view_discussion_comment);
        // Pull-to-refresh is turned off here; comment loading goes through the controller instead.
        this.swipeRefreshLayout.setEnabled(false);
        DsApiPost post = PostStore.getPost(this.postId);
        // Hides the progress view, since the controller manages its own loading state.
        showProgress(null, false);
        this.commentsController = (DiscussionCommentsViewController) findView(R.id.post_internal_discussion_comments);
        this.commentsController.setupChildViews(getHelperActivity());
        // Parent id 0 loads the post's top-level discussion.
        this.commentsController.setDiscussion(this.postId, 0L);
        this.commentsController.fetchDiscussionComments();
        this.commentsController.getAdapter().setListener(this);
        this.commentsController.setCommentToHighlight(this.commentToHighlight);
        this.commentBarContainer = findView(R.id.comment_bar_container);
        // The bar fragment is added only when commenting is allowed; otherwise the container is
        // hidden and the list margin drops to 0.
        if (PostFeatures.canComment(post)) {
            setCommentBarVisibility(View.VISIBLE);
            this.commentBar = CommentBarFragment.newInstance(this.postId, 0L);
            getFragmentManager().beginTransaction()
                    .add(R.id.comment_bar_container, this.commentBar, CommentBarFragment.FRAGMENT_TAG)
                    .commit();
        } else {
            setCommentBarVisibility(View.GONE);
        }
        this.commentParent = (RelativeLayout) findView(R.id.view_discussion_comment_parent);
        this.commentParent.setOnClickListener(this::onCommentParentClicked);
        PostStore.getCommentObservable(this.postId).registerObserver(this);
        return getContentView();
    }

    @Override
    public void onDestroyView() {
        // Uses the conditional unregister, so it doesn't depend on onCreateView having registered.
        PostStore.getCommentObservable(this.postId).unregisterIfRegistered(this);
        super.onDestroyView();
    }

    /**
     * Comment changes are not handled here; the list updates through its controller.
     */
    @Override
    public void onCommentAdded() { }

    @Override
    public void onCommentChanged() { }

    @Override
    public void onCommentRemoved() { }
}
