package village.grandpa

import app.fishing.Grandpa
import village.bench.BenchController
import village.moroz.Gift
import village.script.ScenePart
import village.script.SceneScript

// Grandpa's scenes: each goes to its place and plays its animations in order. The x places are on the
// village's ground (0 at the left fence end, 1700 at the right).

class SnowmanScript : SceneScript(900f, "snowman_roll", "snowman_build", "snowman_look")

class SunbatheScript : SceneScript(1150f, "sunbathe_lie", "sunbathe_sleep", "sunbathe_get_up")

/** 0 paints alone, 1 paints grandma's portrait. */
class ArtistScript(variant: Int) : SceneScript(if (variant == 1) 700f else 1000f, "easel_set", "paint_$variant", "easel_fold")

/** 0 sits, 1 plays the guitar, 2 the balalaika, 3 reads a book. */
class BenchScript(variant: Int) :
    SceneScript(BenchController.SEAT_X, "bench_sit", arrayOf("bench_idle", "bench_guitar", "bench_balalayka", "bench_book")[variant], "bench_stand_up") {
    init {
        setActivity(if (variant == 1 || variant == 2) "music_play" else "grandpa_bench")
    }
}

class ScytheScript : SceneScript(1300f, "scythe_swing", "scythe_swing", "scythe_sharpen")

class PullupsScript : SceneScript(1450f, "pullups_jump", "pullups_up", "pullups_down")

class DuckScript : SceneScript(1100f, "duck_feed", "duck_look")

class FishingScript : SceneScript(1100f, "fishing_cast", "fishing_wait", "fishing_pull") {
    init {
        setActivity("fishing")
    }
}

class KiteScript : SceneScript(1300f, "kite_run", "kite_fly")

class SwimScript : SceneScript(1100f, "swim_undress", "swim", "swim_dress")

class TreeScript : SceneScript(1500f, "tree_climb", "tree_pick", "tree_down") {
    init {
        setActivity("tree_shake")
    }
}

/** 1..3 are the workout sets; 2 is yoga. */
class ExerciseScript(variant: Int) : SceneScript(750f, "exercise_$variant", "exercise_breathe")

class SpadeScript : SceneScript(1350f, "spade_dig", "spade_dig", "spade_rest")

class TurnsScript : SceneScript(750f, "turn_left", "turn_right")

class MushroomScript : SceneScript(1650f, "mushroom_search", "mushroom_pick")

class PigChaseScript : SceneScript(1200f, "pig_chase_run", "pig_chase_catch")

class SkatingScript : SceneScript(1100f, "skates_on", "skating", "skates_off")

/** Plays grandpa's test animations where he stands. */
class GrandpaTestScript : SceneScript(null, "idle", "walk", "talk")

/** Grandpa's own script: its steps, or his cart ride or UFO scene when one is set. */
class GrandpaScript : village.script.ActorScript() {
    fun setCartRide() = setMode("cart_sit", "cart_ride", "cart_get_off")

    fun setUfoMode() = setOwn(ufo.UfoScript("ufoGrandpaAbduction"))
}

class GrandpaGiftScript {
    /** Walks to the gift and unwraps it; the gift then opens. */
    class Unwrap(grandpa: Grandpa, private val gift: Gift) : ScenePart("gift_unwrap", "gift_joy") {
        override fun getX(): Float = gift.worldX - 60f

        override fun onPlayed(actor: stage.StageActor) {
            gift.setState(Gift.State.UNWRAPPED)
            gift.playAnimation("open")
        }
    }
}
