package view

/** The dog's scripts name the direction helpers so. */
typealias ViewAnchors = util.Direction
