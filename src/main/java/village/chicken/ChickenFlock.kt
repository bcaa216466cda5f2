package village.chicken

import rs.core.task.ParallelTask
import rs.core.task.Task
import stage.Arena
import stage.StageActor
import village.script.RoutineScript

/** The chickens of the yard; in winter they stay in the coop. */
class ChickenFlock(private val arena: Arena) {
    private val chickens = ArrayList<StageActor>()
    private var isWinter = false

    private fun ensureChickens() {
        if (chickens.isNotEmpty()) return
        for (i in 0 until COUNT) {
            val chicken = StageActor(arena, "chicken$i")
            chicken.worldX = 500f + i * 80f
            chickens.add(chicken)
            arena.getContent().addChild(chicken)
        }
    }

    fun loadTask(): Task? {
        ensureChickens()
        val task = ParallelTask()
        for (c in chickens) task.addOrNot(c.requestLoad())
        return task
    }

    fun start() {
        ensureChickens()
        for (c in chickens) {
            c.isVisible = !isWinter
            if (!isWinter) c.launchScript(RoutineScript(400f, 900f, "peck", "scratch", "cluck"))
        }
    }

    /** Grain thrown at the path point: the flock runs there and pecks. */
    fun feed(point: Int) {
        val x = arena.getPathNetwork().getPoint(point).getPosition().getCoords()[0]
        for (c in chickens) if (c.isVisible) c.launchScript(RoutineScript(x - 40f, x + 40f, "peck", "peck", "cluck"))
    }

    fun reset() {
        for (c in chickens) c.reset()
    }

    /** Winter puts the flock in the coop; another season lets it out again. */
    fun updateSeason() {
        isWinter = arena.getLandscape().context.getDay().getSeasonId() == "winter"
        if (chickens.any { it.script != null } || isWinter) {
            reset()
            start()
        }
    }

    fun dispose() {
        for (c in chickens) c.dispose()
        chickens.clear()
    }

    companion object {
        private const val COUNT = 3
    }
}
