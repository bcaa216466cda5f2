/*
 * Each Bug is a stage actor in the arena of its Bugs part, named "bug".
 */
package village.bug

import stage.ArenaPart
import stage.StageActor
import village.script.VisitScript

class Bugs : ArenaPart()

class Bug(bugs: Bugs) : StageActor(bugs.getArena(), "bug")

class BugScript : VisitScript("crawl", 5000f)
