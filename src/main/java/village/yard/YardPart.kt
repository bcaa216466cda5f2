package village.yard

import stage.ArenaPart

/** The yard between the house and the road. */
class YardPart : ArenaPart()
