package motion

/** An actor's movement: its velocity, x y z in units per second. */
class Motion {
    private val velocity = Velocity()

    fun getVelocity() = velocity

    class Velocity {
        private val components = FloatArray(3)

        fun getComponents() = components
    }
}
