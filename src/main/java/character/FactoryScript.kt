package character

import stage.ScriptFactory
import village.motion.WalkToScript
import village.script.SceneScript

/**
 * Plays a factory's script where the factory puts it: the actor walks there, takes that place (its node) and
 * runs the script, with this one's flags.
 */
class FactoryScript(private val factory: ScriptFactory) : SceneScript(null) {
    override fun doStart() {
        val actor = getActor()
        val x = factory.getX().takeUnless { it.isNaN() } ?: actor.arena.getPathNetwork().getPoint(factory.getNodeId()).getPosition().getCoords()[0]
        addThen(WalkToScript(x)) {
            if (!factory.getY().isNaN()) actor.worldZ = factory.getY()
            (actor as? Character)?.setCurrentPlace(factory.getNodeId())
        }
        val flags = getFlags()
        add(factory.createScript().apply { setFlags(flags) })
        super.doStart()
    }
}
