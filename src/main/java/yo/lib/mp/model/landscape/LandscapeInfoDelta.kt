package yo.lib.mp.model.landscape

/** A change of a landscape's description. */
class LandscapeInfoDelta
