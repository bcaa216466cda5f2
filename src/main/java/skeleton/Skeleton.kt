package skeleton

/** What a track plays: the animation, looped or not, and (last flag) played backwards. */
class TrackRequest(val name: String, val loop: Boolean, val mix: Boolean, val reverse: Boolean)
