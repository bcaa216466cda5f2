package app.main

/** Gives a landscape card the main screen, whose window opens the organizer. */
class LandscapeOrganizerController(val mainFragment: MainFragment)
