package village.garden

import stage.ArenaPart

/** Grandma's garden beds. */
class Garden : ArenaPart()
