/*
 * Coffee scene that gives BaseAnimScene four weighted idle animations, with the sniff (0.1 of 1.6)
 * rarest.
 */
package app.fishing

class CoffeeScene : BaseAnimScene("grandpa_coffee") {

    override fun getIdleAnims(): Array<Pair<Float, String>> {
        return arrayOf(
            0.5f to "coffee/idle",
            0.5f to "coffee/idle2",
            0.1f to "coffee/idle_sniff",
            0.5f to "coffee/idle_eat_snack"
        )
    }

    companion object
}
