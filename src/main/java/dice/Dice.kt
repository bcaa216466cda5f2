/*
 * Random picks: a fair coin, and a die roll from 1 to sides.
 */
package dice

import kotlin.random.Random

object Dice {
    fun coin(): Boolean = Random.nextBoolean()

    /** 1..sides. */
    fun roll(sides: Int): Int = Random.nextInt(sides) + 1
}
