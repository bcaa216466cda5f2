package yo.lib.mp.model

/** The ads part of the model; no ad service runs in this build. */
class YoAdvertising
