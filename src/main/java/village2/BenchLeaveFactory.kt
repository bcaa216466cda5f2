package village2

import app.fishing.BaseScene
import stage.ScriptFactory
import stage.StageScript
import village.script.PersonPartScript
import village.script.ScenePart

/** The sitter gets away from the bench to the house door; what it had going on the bench ends there. */
class BenchLeaveFactory : ScriptFactory() {
    init {
        setNodeId(BaseScene.DOOR_POINT)
    }

    override fun createScript(): StageScript = PersonPartScript(ScenePart()).apply { setExitOnFinish(true) }
}
