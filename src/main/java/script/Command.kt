package script

import stage.Result

/** What a script answers when the village asks it for an activity. */
interface Command {
    companion object {
        val ACCEPT: Command = Result.ACCEPT
        val REJECT: Command = Result.REJECT
        val PASS: Command = Result.PASS
    }
}
