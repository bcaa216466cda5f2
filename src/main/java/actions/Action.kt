package actions

import stage.StageScript

/** The last step of a route: what the actor does there. execute does it and calls finish. */
open class Action : StageScript() {
    open fun execute() = finish()

    override fun doStart() = execute()
}
