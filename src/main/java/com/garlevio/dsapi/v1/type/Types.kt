/*
 * Plain shapes of the server's JSON, filled by DsApi.read. It builds each with its no-argument
 * constructor and sets only the fields whose names match JSON members. So every field needs a
 * default for members the server leaves out, and names must match the server's keys.
 */
package com.garlevio.dsapi.v1.type

class DsApiCommunity {
    var id: String? = null
    var sphereId = 0L
    var translatedName: String? = null
    var ssoEnabled = false
    var terms: String? = null
}

class DsApiCommunityLookup {
    var community: DsApiCommunity? = null
    var ssoSupported = false
}

class DsApiPost {
    @JvmField var postId: String? = null
    var title: String? = null
    @JvmField var internalDiscussionsEnabled = false
    var likesEnabled = false
    var commentsEnabled = false
    var sharesEnabled = false
    /**
     * Starts as zero counts, so a post without statistics still has a usable object.
     */
    @JvmField var statistics = DsApiPostStatistics()
}

class DsApiPostStatistics {
    @JvmField var likeCount = 0L
    @JvmField var commentCount = 0L
    @JvmField var shareCount = 0L
}

class DsApiPosts {
    @JvmField var posts: List<DsApiPost> = emptyList()
}

class DsApiDiscussionComment {
    @JvmField var commentId = 0L
    @JvmField var parentCommentId = 0L
    var author: String? = null
    var text: String? = null
}

class DsApiComments {
    var comments: List<DsApiDiscussionComment> = emptyList()
    var hasMore = false
}

/** A new comment with its post, whose comment count it changed. */
class DsApiCommentAdded {
    var comment: DsApiDiscussionComment? = null
    var post: DsApiPost? = null
}

class DsApiUsers {
    var users: List<String> = emptyList()
}

class DsApiSignIn {
    var token: String? = null
    /**
     * Stays true when the server's answer has no such member.
     */
    var registrationComplete = true
}

class DsApiEnums {
    enum class LiveStreamStateEnum { Live, Ended }
    enum class UserActivityReasonEnum { Organic }
}

class DsApiSurveyResults

class DsApiTargetInfo {
    var id = 0L
    var childTargets: List<DsApiTargetInfo>? = null
}

class DsApiTargetDefinitionInfo {
    var id = 0L
    var childTargets: List<DsApiTargetInfo>? = null
}
