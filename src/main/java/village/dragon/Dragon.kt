package village.dragon

import character.Character
import stage.Arena
import village.script.SceneScript

/** The dragon; its skin picks the look (dragon or the three-headed zmey). */
class Dragon(arena: Arena) : Character(arena, "dragon") {
    private var skin = "dragon"

    fun setSkin(name: String) {
        skin = name
    }

    fun getSkin() = skin
}

class DragonScript : SceneScript(null, "fly_in", "fire", "fly_out")
