/*
 * Shows a post's likes, comments and shares as tabs over a ViewPager, with one fragment per tab.
 * onCreate builds the pager and reads the post id from the intent. If PostStore already holds the
 * post, the tabs are built at once; otherwise fetchPost shows a progress fragment and onLoadPost
 * stores the result before building them. setupTabs adds one TabItem per allowed feature to the
 * shared tabs list, which the pager adapter and the TabLayout both index by position, then picks a
 * starting tab and subscribes to the post's statistics so tab labels follow count changes. Tab
 * selection and page selection drive each other through the listener callbacks, and onDestroy
 * releases the subscription.
 */
package com.garlevio.android.voicestorm.discussions;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.PluralsRes;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.garlevio.android.voicestorm.PostFeatures;
import com.garlevio.android.voicestorm.PostStore;
import com.garlevio.android.voicestorm.BundleBuilder;
import com.garlevio.android.voicestorm.VoiceStormApp;
import com.garlevio.android.voicestorm.activity.ActivityLauncher;
import com.garlevio.android.voicestorm.activity.CallbackKeep;
import com.garlevio.android.voicestorm.activity.HelperActivity;
import com.garlevio.android.voicestorm.activity.PostTaskFragment;
import com.garlevio.android.voicestorm.activity.ProgressBarFragment;
import com.garlevio.android.voicestorm.util.MessageUtils;
import com.garlevio.android.voicestorm.util.TextViewFactory;
import com.garlevio.dsapi.v1.ApiResponses;
import com.garlevio.dsapi.v1.DsApiResponse;
import com.garlevio.dsapi.v1.type.DsApiEnums;
import com.garlevio.dsapi.v1.type.DsApiPost;
import com.garlevio.dsapi.v1.type.DsApiPosts;
import com.garlevio.dsapi.v1.type.DsApiSurveyResults;
import com.google.android.material.tabs.TabLayout;

import net.ingapps.shareit.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Host for the Likes, Comment, Share tabs for a post (in the Discussions Module).
 * <p/>
 * The activity will store/maintain the tabs and pages, the fragment will display the contents.
 */
public class ViewDiscussionsActivity extends HelperActivity implements TabLayout.OnTabSelectedListener, ViewPager.OnPageChangeListener, PostStore.PostChangeListener {
    /**
     * Index of the tab last selected through onTabSelected; it always matches a position in tabs and in the
     * pager.
     */
    int currentTabIndex;
    /**
     * The adapter reads tabs live, so it must be told of changes once setupTabs has filled the
     * list.
     */
    DiscussionsPagerAdapter pagerAdapter;
    /**
     * Null until PostStore holds the post or onLoadPost has loaded it; replaced by each handled
     * statistics change.
     */
    DsApiPost post;
    String postId;
    /**
     * Each of these stays null when its feature is not allowed; when set, its position equals its
     * index in tabs.
     */
    TabItem commentsTab;
    TabItem likesTab;
    TabItem sharesTab;
    TabLayout tabLayout;
    /**
     * Filled in the order likes, comments, shares, skipping disallowed ones, so an index here is
     * also a TabLayout and pager position.
     */
    List<TabItem> tabs;
    ViewPager viewPager;

    /**
     * A non-empty message or loading adds a progress fragment, dismissable only when not loading; a
     * null or empty message while not loading removes any progress fragment already shown.
     */
    private void showProgress(String message, boolean loading) {
        if (!TextUtils.isEmpty(message) || loading) {
            // The fragment is added under a fixed tag so the removal branch below can find it
            // again.
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, ProgressBarFragment.newInstance(message, !loading), ProgressBarFragment.FRAGMENT_TAG)
                    .commit();
        } else {
            ProgressBarFragment progressBarFragment = (ProgressBarFragment) getSupportFragmentManager().findFragmentByTag(ProgressBarFragment.FRAGMENT_TAG);
            if (progressBarFragment != null) {
                getSupportFragmentManager().beginTransaction()
                        .remove(progressBarFragment)
                        .commit();
            }
        }
    }

    /**
     * Matches the extra against each tab fragment's class name, selects that tab and returns its
     * index. It returns -1 when the extra is empty or names a fragment with no tab, for example
     * the likes fragment when likes are hidden.
     */
    private int selectTabFromIntent(Intent intent) {
        String navigateTo = intent.getStringExtra("BUNDLE_NAVIGATE_TO_FRAG");
        if (!TextUtils.isEmpty(navigateTo)) {
            for (int i = 0; i < this.tabs.size(); i++) {
                if (this.tabs.get(i).fragment.getClass().getName().equals(navigateTo)) {
                    selectTab(i);
                    return i;
                }
            }
        }
        return -1;
    }

    @CallbackKeep
    private void fetchPost() {
        showProgress(getString(R.string.view_post_detail_loading_post), true);
        PostTaskFragment.getInstance(getSupportFragmentManager()).loadPost(this.postId, createCallback("onLoadPost"));
    }

    /**
     * Gets a charsequence given a resource and the number of items.
     *
     * @param resId The plural resource to use
     * @param num the number of items in the plural
     *
     * @return the formatted plural, with the count left empty for no items
     */
    private CharSequence getCountText(@PluralsRes int resId, int num) {
        // The quantity form is chosen from num, but the format argument is an empty string for
        // zero or negative counts: num 0 selects the zero-count form with no digit, while num 5
        // passes 5. Callers cast long counts to int before calling.
        return getResources().getQuantityString(resId, num, num < 1 ? "" : num);
    }

    public static void start(Context context, String discussionId, @Nullable String fragmentToLaunch) {
        // Delegates with doLikePost left null.
        startWithOptions(context, discussionId, fragmentToLaunch, null);
    }

    /**
     * Packs the extras that onCreate, selectTabFromIntent and the tab fragments read back; null
     * navigateTo and doLikePost values are handed to BundleBuilder unchanged.
     */
    public static void startWithOptions(Context context, String postId, @Nullable String navigateTo,
                                        @Nullable Boolean doLikePost) {
        BundleBuilder bundleBuilder = BundleBuilder.create();
        bundleBuilder.putString("com.garlevio.android.voicestorm.PostId", postId);
        bundleBuilder.putString("BUNDLE_NAVIGATE_TO_FRAG", navigateTo);
        bundleBuilder.putBoolean("com.garlevio.android.voicestorm.DoLikePost", doLikePost);
        ActivityLauncher.launch(context, ActivityLauncher.Screen.ViewDiscussions, bundleBuilder.build());
    }

    private void handleIntentExtras() {
        Intent intent = getIntent();
        // The flag is removed before launching. A later pass over the same intent then won't open
        // the comment-likes screen again, and the tab fragments built next in setupTabs don't
        // receive the flag.
        if (intent.getBooleanExtra("com.garlevio.android.voicestorm.OpenDiscussionCommentLike", false)) {
            intent.removeExtra("com.garlevio.android.voicestorm.OpenDiscussionCommentLike");
            ViewDiscussionCommentLikesActivity.startFromIntent(this, intent);
        }
        setupTabs();
    }

    private void selectTab(int pos) {
        // Out-of-range positions, including the -1 that selectTabFromIntent returns, are ignored.
        if (this.tabLayout.getTabCount() > pos && pos > -1) {
            this.tabLayout.getTabAt(pos).select();
        }
    }

    private void setupTabs() {
        // Each TabItem takes tabs.size() as its position before being added, so positions are
        // consecutive in insertion order; with likes hidden, comments get 0 and shares get 1.
        if (PostFeatures.canShowLikes(this.post)) {
            TabItem tabItem = new TabItem(
                    ViewDiscussionsLikeFragment.newInstance(getIntent().getExtras()),
                    getCountText(R.plurals.internal_discussions_likes_count, (int) this.post.statistics.likeCount),
                    this.tabs.size()
            );
            this.likesTab = tabItem;
            this.tabs.add(tabItem);
        }
        // The comments tab needs both discussions enabled on the post and comment permission.
        if (this.post.internalDiscussionsEnabled && PostFeatures.canComment(this.post)) {
            TabItem tabItem2 = new TabItem(
                    ViewDiscussionsCommentFragment.newInstance(getIntent().getExtras()),
                    getCountText(R.plurals.internal_discussions_comments_count, (int) this.post.statistics.commentCount),
                    this.tabs.size()
            );
            this.commentsTab = tabItem2;
            this.tabs.add(tabItem2);
        }
        if (PostFeatures.canShowShares(this.post)) {
            TabItem tabItem3 = new TabItem(
                    DiscussionsShareFragment.newInstance(getIntent().getExtras()),
                    getCountText(R.plurals.post_view_shares_count, (int) this.post.statistics.shareCount),
                    this.tabs.size()
            );
            this.sharesTab = tabItem3;
            this.tabs.add(tabItem3);
        }
        // Adds one TabLayout tab per TabItem in the same order. The background is applied to the
        // i-th child of the tab strip, which relies on the tab just added sitting at index i.
        for (int i = 0; i < this.tabs.size(); i++) {
            TabLayout.Tab tab = this.tabLayout.newTab();
            tab.setCustomView(this.tabs.get(i).label);
            this.tabLayout.addTab(tab);
            ((ViewGroup) ((ViewGroup) this.tabLayout.getChildAt(0)).getChildAt(i)).setBackground(
                    ContextCompat.getDrawable(getActivityContext(), R.drawable.bg_tab_discussion));
        }
        this.pagerAdapter.notifyDataSetChanged();
        this.tabLayout.setVisibility(View.VISIBLE);
        // The listener is attached after the tabs are added, so the automatic selection of the
        // first added tab doesn't reach onTabSelected; the explicit selection below does.
        this.tabLayout.addOnTabSelectedListener(this);
        this.tabLayout.setSelectedTabIndicatorColor(VoiceStormApp.getPrimaryColor());
        this.tabLayout.setBackgroundColor(ContextCompat.getColor(getActivityContext(), R.color.white));
        // The starting tab is the one named in the intent if any. Otherwise comments are chosen
        // when there is at least one comment or likes are hidden, falling back to shares;
        // otherwise likes. For example, commentCount 0 with a likes tab selects likes, while
        // commentCount 3 selects comments.
        int tabFromIntent = selectTabFromIntent(getIntent());
        if (tabFromIntent > -1) {
            selectTab(tabFromIntent);
        } else if (this.post.statistics.commentCount > 0 || this.likesTab == null) {
            if (this.commentsTab != null) {
                selectTab(this.commentsTab.position);
            } else if (this.sharesTab != null) {
                selectTab(this.sharesTab.position);
            }
        } else {
            selectTab(this.likesTab.position);
        }
        // onDestroy unregisters this observer by the same post id.
        PostStore.getPostObservable(this.post.postId).registerObserver(this);
    }

    @CallbackKeep
    private void onLoadPost(DsApiResponse<DsApiPosts> dsApiResponse, List<String> list) {
        showProgress(null, false);
        if (ApiResponses.isSuccess(dsApiResponse)) {
            PostStore.putPosts(dsApiResponse.result.posts);
            this.post = PostStore.getPost(this.postId);
            handleIntentExtras();
        } else if (!handleError(true, getString(R.string.post_load_error_default), createCallback("fetchPost"), dsApiResponse.error)) {
            showProgress(MessageUtils.getErrorMessage(getActivityContext(), R.string.post_load_error_default, dsApiResponse.error), false);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // The tab's own listener then sets the pager to the same position, which is already
        // current.
        this.tabLayout.getTabAt(position).select();
    }

    @Override
    public void onPostDeleted(@NonNull DsApiPost dsApiPost) {
    }

    @Override
    public void onPostListChanged() {
    }

    @Override
    public void onPostStatisticsChanged(@NonNull DsApiPost dsApiPost, int statusType, Object... objArr) {
        // Status 0 updates the likes label, 1 the shares label and 2 the comments label; any other
        // value leaves both the post and the labels unchanged.
        if (statusType == 0) {
            this.post = dsApiPost;
            if (this.likesTab != null) {
                this.likesTab.label.setText(getCountText(R.plurals.internal_discussions_likes_count, (int) dsApiPost.statistics.likeCount));
                return;
            }
            return;
        }
        if (statusType == 1) {
            this.post = dsApiPost;
            if (this.sharesTab != null) {
                this.sharesTab.label.setText(getCountText(R.plurals.post_view_shares_count, (int) dsApiPost.statistics.shareCount));
                return;
            }
            return;
        }
        if (statusType != 2) {
            return;
        }
        this.post = dsApiPost;
        if (this.commentsTab != null) {
            this.commentsTab.label.setText(getCountText(R.plurals.internal_discussions_comments_count, (int) dsApiPost.statistics.commentCount));
        }
    }

    @Override
    public void onPostUpdated(@NonNull DsApiPost dsApiPost) {
    }

    @Override
    public void onRequestFailed(DsApiResponse dsApiResponse, int requestType, Object data) {
    }

    @Override
    public void onLiveStreamStateChanged(@NonNull DsApiPost post, @NonNull DsApiEnums.LiveStreamStateEnum liveStreamState) {
    }

    @Override
    public void onSurveyResultsChanged(@NonNull DsApiPost post, @NonNull DsApiSurveyResults results) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        // Selecting a tab that is already selected comes here, for example when the starting
        // selection in setupTabs hits the first tab that was selected automatically, so the pager
        // and bold style are still applied.
        onTabSelected(tab);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        // Clears the bold style that onTabSelected set on this tab's label.
        this.tabs.get(tab.getPosition()).setSelectedStyle(false);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        int position = tab.getPosition();
        // Tab position, pager item and tabs index all share the same numbering.
        this.currentTabIndex = position;
        this.viewPager.setCurrentItem(position);
        this.tabs.get(this.currentTabIndex).setSelectedStyle(true);
    }

    @Override
    protected int getHeaderLayoutId() {
        return -1;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Returns before any field is set, which is why onDestroy checks post for null.
        if (getStartupCheck().shouldAbort()) {
            return;
        }
        overridePendingTransition(R.anim.slide_up_enter, R.anim.still_exit);
        // The initial capacity is only a hint; up to three tabs can be added.
        this.tabs = new ArrayList<>(2);
        setNavigationIcon(R.drawable.ic_cross, R.string.close_image_description);
        setToolbarMode(0);
        this.tabLayout = getTabLayout();
        this.viewPager = new ViewPager(getActivityContext());
        // FragmentPagerAdapter includes the pager's view id in its fragment tags, so the pager
        // needs a fixed id.
        this.viewPager.setId(R.id.view_discussion_viewpager);

        viewHolder.contentContainer.addView(this.viewPager);
        this.pagerAdapter = new DiscussionsPagerAdapter(getSupportFragmentManager());
        this.viewPager.addOnPageChangeListener(this);
        this.viewPager.setAdapter(this.pagerAdapter);
        finishToolbarSetup();
        this.postId = getIntent().getStringExtra("com.garlevio.android.voicestorm.PostId");
        // A cached post lets the tabs be built without a network load.
        this.post = PostStore.getPost(this.postId);
        if (this.post != null) {
            handleIntentExtras();
        } else {
            fetchPost();
        }
    }

    @Override
    protected void onDestroy() {
        // Registration happens only in setupTabs, so it is checked before unregistering.
        if (this.post != null && PostStore.getPostObservable(this.post.postId).isRegistered(this)) {
            PostStore.getPostObservable(this.post.postId).unregisterObserver(this);
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The toolbar navigation button.
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Returns the fragment instances created in setupTabs instead of creating new ones.
     */
    private class DiscussionsPagerAdapter extends FragmentPagerAdapter {
        DiscussionsPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            return ViewDiscussionsActivity.this.tabs.size();
        }

        @Override
        public Fragment getItem(int position) {
            return ViewDiscussionsActivity.this.tabs.get(position).fragment;
        }
    }

    private class TabItem {
        Fragment fragment;
        int position;
        TextView label;

        /**
         * Builds the label as a centred, black, size-14 TextView; it becomes the tab's custom view
         * and is rewritten in onPostStatisticsChanged.
         */
        TabItem(Fragment fragment, CharSequence text, int position) {
            this.fragment = fragment;
            this.position = position;
            TextViewFactory.Builder builder = new TextViewFactory.Builder(getActivityContext());
            builder.setText(text);
            builder.setTextSize(14);
            this.label = builder.build();
            this.label.setGravity(Gravity.CENTER);
            this.label.setTextColor(Color.BLACK);
        }

        void setSelectedStyle(boolean selected) {
            // The selected tab is shown by fake-bold text on the label's paint.
            this.label.getPaint().setFakeBoldText(selected);
        }
    }
}
