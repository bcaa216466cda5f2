/*
 * Flying insects are stage actors in their part's arena, each named after its kind in lowercase,
 * such as "moth".
 */
package village.butterfly

import stage.ArenaPart
import stage.StageActor
import village.script.VisitScript
import java.util.Calendar
import kotlin.random.Random

/** Butterflies by day, moths by night. */
class Butterflies : ArenaPart() {
    /**
     * Uses the device's local hour: 21:00 through 04:59 is night, and 05:00 is not.
     */
    fun isNight(): Boolean {
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        return hour >= 21 || hour < 5
    }
}

class Butterfly(butterflies: Butterflies, val kind: Kind) : StageActor(butterflies.getArena(), kind.name.lowercase()) {
    enum class Kind { BUTTERFLY, FIREFLY, MOTH }

    /**
     * Places the insect at x 0 to 1700 and y 100 to 300.
     */
    fun randomizeStart() {
        worldX = Random.nextFloat() * 1700f
        worldY = 100f + Random.nextFloat() * 200f
    }
}

class ButterflyScript : VisitScript("fly", 6000f)
