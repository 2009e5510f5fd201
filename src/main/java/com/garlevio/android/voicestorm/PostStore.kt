/*
 * Keeps one in-memory map of posts by id, plus two listener registries for each post id: one for
 * post listeners and one for comment listeners. All access goes through the companion, which
 * reaches the single PostStore held by the application object, so the store works only after the
 * application has been created. A registry is made on first request, so a listener that registers
 * and a notifier that later asks for the same id share one object. statisticsChanged stores the
 * post and notifies its post listeners. commentAdded does the same with type 2 and then notifies
 * the comment listeners.
 */
package com.garlevio.android.voicestorm

import android.database.Observable
import com.garlevio.dsapi.v1.DsApiResponse
import com.garlevio.dsapi.v1.type.DsApiEnums
import com.garlevio.dsapi.v1.type.DsApiPost
import com.garlevio.dsapi.v1.type.DsApiSurveyResults

/** The posts the app has loaded, by id, and who is told when one of them or its comments change. */
class PostStore {
    private val posts = HashMap<String?, DsApiPost>()
    private val postObservables = HashMap<String?, Observers<PostChangeListener>>()
    private val commentObservables = HashMap<String?, Observers<CommentChangeListener>>()

    interface PostChangeListener {
        fun onPostDeleted(post: DsApiPost)
        fun onPostListChanged()

        /** statusType: 0 likes, 1 shares, 2 comments. */
        fun onPostStatisticsChanged(post: DsApiPost, statusType: Int, vararg args: Any?)
        fun onPostUpdated(post: DsApiPost)
        fun onRequestFailed(response: DsApiResponse<*>?, requestType: Int, data: Any?)
        fun onLiveStreamStateChanged(post: DsApiPost, liveStreamState: DsApiEnums.LiveStreamStateEnum)
        fun onSurveyResultsChanged(post: DsApiPost, results: DsApiSurveyResults)
    }

    interface CommentChangeListener {
        fun onCommentAdded()
        fun onCommentChanged()
        fun onCommentRemoved()
    }

    class Observers<T> : Observable<T>() {
        fun isRegistered(observer: T) = synchronized(mObservers) { observer in mObservers }

        /**
         * Unlike the inherited unregisterObserver, which throws for an observer that is not
         * registered, this just returns false.
         */
        fun unregisterIfRegistered(observer: T) = synchronized(mObservers) { mObservers.remove(observer) }

        /**
         * Takes a snapshot under the lock and calls the listeners outside it. A listener can
         * therefore register or unregister during its callback without disturbing the loop.
         */
        fun forEach(action: (T) -> Unit) = synchronized(mObservers) { mObservers.toList() }.forEach(action)
    }

    companion object {
        private val store get() = VoiceStormApp.getAppContext().postStore

        @JvmStatic
        fun getPost(postId: String?) = store.posts[postId]

        /**
         * A post whose id is already stored replaces the earlier entry; a null id is a valid key
         * too.
         */
        @JvmStatic
        fun putPosts(posts: List<DsApiPost>) = posts.forEach { store.posts[it.postId] = it }

        @JvmStatic
        fun getPostObservable(postId: String?) = store.postObservables.getOrPut(postId) { Observers() }

        @JvmStatic
        fun getCommentObservable(postId: String?) = store.commentObservables.getOrPut(postId) { Observers() }

        /** Keeps a post whose count of the given type (0 likes, 1 shares, 2 comments) changed and tells its observers. */
        fun statisticsChanged(post: DsApiPost, statusType: Int) {
            putPosts(listOf(post))
            getPostObservable(post.postId).forEach { it.onPostStatisticsChanged(post, statusType) }
        }

        fun commentAdded(post: DsApiPost) {
            statisticsChanged(post, 2)
            getCommentObservable(post.postId).forEach { it.onCommentAdded() }
        }
    }
}
