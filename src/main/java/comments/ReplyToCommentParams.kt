package comments

import organizer.LandscapeViewItem

/** The comment a landscape card was opened from, so the organizer can reply to it. */
class ReplyToCommentParams(val comment: String?, val landscape: LandscapeViewItem, val domain: String?) {
    fun toMap(): Map<String, Any?> = hashMapOf(
        "comment" to comment,
        "domain" to domain,
        "landscapeId" to landscape.landscapeId,
        "shortId" to landscape.shortId,
        "thumbnailUrl" to landscape.thumbnailUrl,
    )
}
