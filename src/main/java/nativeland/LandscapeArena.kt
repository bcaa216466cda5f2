package nativeland

import stage.Arena

/** The arena of a native landscape: one object is both the landscape part and the stage arena. */
open class LandscapeArena : Arena()
