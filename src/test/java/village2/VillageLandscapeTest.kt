package village2

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import rs.lib.mp.pixi.Stage
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class VillageLandscapeTest {
    private fun startVillage(): VillageLandscape {
        val landscape = VillageLandscape()
        landscape.start(Stage(), 1280f)
        landscape.setPlay(true)
        return landscape
    }

    private fun idle(seconds: Long) = ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS)

    @Test
    fun exploreAll() {
        val landscape = startVillage()
        val arena = landscape.villageArena
        idle(2)
        val cmds = "gorynych snowman sparrow sunbathe horse_run artist bucket dragon guitar test_cat test_cow test_dog ufo_alien tractor test_grandma test_grandpa pigeon scythe sleigh swings firefly grandma_cat_play tamburin ufo_cat ufo_cow ufo_dog patty_cake dragonfly pullups 1 2 axe bug cat cow cup dog ski butterfly bone book cart clew crow duck fish kite milk mona swim tree yoga cat_roof bench horse moroz mouse photo santa spade stork sugar turns witch baba_yaga grandma grandpa ufo_flight balalayka snowball mushroom dog_play stork_baby ufo_grandpa cat_boots cat_fight workout pig_chase sausage grandma_yoga test_horse skating".split(" ")
        val seen = HashMap<stage.StageActor, Int>()
        fun actors() = arena.getContent().children.filterIsInstance<stage.StageActor>()
        for (c in cmds) {
            for (a in actors()) seen[a] = a.skeleton.played.size
            val all = actors()
            assertTrue(c, landscape.handleCommand(c))
            idle(25)
            val out = (all + actors()).distinct().map { a -> a.name + "=" + a.skeleton.played.drop(seen[a] ?: 0).filter { it != "walk" && it != "run" }.take(6) }.filter { !it.endsWith("[]") }
            println("CMD " + c + ": " + out)
        }
    }

    @Test
    fun explore() {
        val landscape = startVillage()
        val arena = landscape.villageArena
        idle(2)
        for (c in listOf("snowman", "sausage", "patty_cake", "1", "2", "cat_fight", "tractor", "stork", "bone", "cart", "mona", "fish")) {
            assertTrue(c, landscape.handleCommand(c))
        }
        idle(60)
        println("grandpa " + arena.grandpa.skeleton.played)
        println("grandma " + arena.grandma.skeleton.played)
        println("dog " + arena.dog.skeleton.played)
        println("cat " + arena.cat.skeleton.played)
        println("horse " + arena.horse.skeleton.played)
        println("tractor " + arena.tractor.skeleton.played + " " + arena.tractor.worldX)
        println("stork " + arena.storks.getFirstStork().skeleton.played)
        assertFalse(landscape.handleCommand("nope"))
        assertFalse(landscape.handleCommand(null))
    }
}
