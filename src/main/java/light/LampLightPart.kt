package light

import landscape.LandscapePart
import math.Interval

/** The street lamp's light over the ground, in the given height and depth ranges. */
class LampLightPart : LandscapePart() {
    var yRange = Interval(0f, 0f)
    var zRange = Interval(0f, 0f)
}
