/*
 * Opens a landscape card in the landscape organizer, either from a link that LandscapeUrlParser
 * splits into id, comment and domain, or from an id given directly. openLandscapeCard stores the
 * id, comment and domain in fields, and openLandscapeCardInApp then reads them back to build the
 * card item, the reply parameters and the scroll extras. It logs an analytics event and asks the
 * window to open the organizer. The fields must be set before openLandscapeCardInApp runs, and
 * openLandscapeCard keeps that order.
 */
package app.main

import telemetry.Analytics as AnalyticsLogger
import android.net.Uri
import comments.ReplyToCommentParams
import landscapes.NativeLandscapeRepository
import organizer.LandscapeViewItem
import rs.core.p
import server.ServerConfig
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeServer

class LandscapeCardController {
    var controller: LandscapeOrganizerController
    private var comment: String? = null
    /**
     * Starting id, built from the configured server domain; each openLandscapeCard call replaces
     * it.
     */
    private var landscapeId: String = "http://landscape." + ServerConfig.getDomain() + "/l/634"
    private var domain: String? = null
    constructor(controller: LandscapeOrganizerController) {
        this.controller = controller
    }

    private fun openLandscapeCardInApp() {
        // The card is a transient item whose thumbnail source depends on whether the id is remote
        // or native.
        val landscape = LandscapeCardController.createCard(landscapeId)
        val extra = HashMap<String, Any?>()
        // Comment and domain stay null when the card is opened by id alone.
        val params = ReplyToCommentParams(comment, landscape, domain)
        extra.put("extra_scroll_to_landscape", landscapeId)
        extra.put("extra_scroll_to_middle", true)
        extra.put("reply_to_comment_params", params.toMap())
        val eventParams = HashMap<String, Any>()
        eventParams.put("name", "view_landscape_card_open_landscape")
        AnalyticsLogger.logEvent("action", eventParams)
        // The organizer is reached through controller.mainFragment.win, so that chain must exist
        // when a card opens.
        controller.mainFragment.win.openLandscapeOrganizer(landscapeId, extra)
    }

    fun openFromUrl(url: String) {
        val linkInfo = LandscapeUrlParser.parse(url)
        openLandscapeCard(linkInfo.url, linkInfo.comment, linkInfo.domain)
    }

    fun openLandscapeCard(landscapeId: String, comment: String? = null, domain: String? = null) {
        p("LandscapeCardController", "openLandscapeCard: " + landscapeId + ", comment=" + comment + ", domain=" + domain)
        this.landscapeId = landscapeId
        this.comment = comment
        this.domain = domain
        openLandscapeCardInApp()
    }

    companion object {
        fun createCard(landscapeId: String): LandscapeViewItem {
            val landscape = LandscapeViewItem("some other category", landscapeId).apply {
                setTransient(true)
                // shortId is the id's last path segment, so an id ending in /l/634 gives 634; an
                // id with no segment is used whole.
                shortId = Uri.parse(landscapeId).lastPathSegment ?: landscapeId
                // Remote ids resolve the thumbnail by shortId on the landscape server, native ids
                // resolve it by full id in the repository, and any other id gets no thumbnail.
                thumbnailUrl = if (LandscapeInfo.isRemote(landscapeId)) LandscapeServer.resolvePhotoThumbnailUrl(shortId) else if (LandscapeInfo.isNative(landscapeId)) NativeLandscapeRepository.getThumbnailUrl(landscapeId) else null
            }
            return landscape
        }
    }
}
