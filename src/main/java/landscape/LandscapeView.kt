package landscape

import nativeland.NativeLandscape
import rs.lib.mp.pixi.Container

/** The landscape's camera view: its [content] parts draw into it. */
class LandscapeView(val landscape: NativeLandscape) : Container() {
    val content = LandscapePart()
}
