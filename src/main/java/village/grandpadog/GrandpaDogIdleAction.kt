package village.grandpadog

import actions.Action
import pets.PetScript
import view.ViewAnchors
import kotlin.random.Random

class GrandpaDogIdleAction( val script: GrandpaDogScript  ) : Action() {
    override fun execute() {
        // 70% waits, 30% leaves opposite to script.facing. It finishes in the same call either way.
        if (Random.nextFloat() < .7f) {
            script.run(PetScript.Wait())
        } else {
            script.start(script.Leave(ViewAnchors.opposite(script.facing)))
        }
        finish()
    }
}
