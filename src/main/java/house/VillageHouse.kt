package house

import parts.StaticObjectPart

/** The grandparents' house. */
class VillageHouse(width: Float) : StaticObjectPart("house", width)
