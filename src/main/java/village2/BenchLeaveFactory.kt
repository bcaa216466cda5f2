package village2

import app.fishing.BaseScene
import stage.StageScript
import stage.WalkTarget
import village.script.PersonPartScript
import village.script.ScenePart

/** The sitter gets away from the bench to the house door; what it had going on the bench ends there. */
class BenchLeaveFactory : WalkTarget() {
    init {
        setNodeId(BaseScene.DOOR_POINT)
        // The path network's nodes stand STEP apart from the village's left end (PathBuilder).
        setLocationX(BaseScene.DOOR_POINT * PathBuilder.STEP)
    }

    override fun createScript(): StageScript = PersonPartScript(ScenePart()).apply { setExitOnFinish(true) }
}
