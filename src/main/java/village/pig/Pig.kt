package village.pig

import character.Character
import stage.Arena

/** The pig; it moves only in the scenes that use it. */
class Pig(arena: Arena) : Character(arena, "pig") {
    /** A scene has it. */
    fun isOccupied() = script != null
}
