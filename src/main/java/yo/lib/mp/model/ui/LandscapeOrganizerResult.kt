package yo.lib.mp.model.ui

/** The landscape a person picked in the organizer. */
class LandscapeOrganizerResult(val landscapeId: String)
