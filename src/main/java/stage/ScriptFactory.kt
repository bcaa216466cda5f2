package stage

/**
 * Makes a scene's script and says where it is played: a node of the path network, or an exact x, z beside it
 * (a bench seat). FactoryScript takes the actor there.
 */
abstract class ScriptFactory {
    private var nodeId = 0
    private var x = Float.NaN
    private var y = Float.NaN
    private var exclusive = false

    fun setNodeId(id: Int) {
        nodeId = id
    }

    fun getNodeId() = nodeId

    fun setX(value: Float) {
        x = value
    }

    /** NaN when the node's own x is meant. */
    fun getX() = x

    fun setY(value: Float) {
        y = value
    }

    fun getY() = y

    /** An exclusive script holds its place alone. */
    fun setExclusive(b: Boolean) {
        exclusive = b
    }

    abstract fun createScript(): StageScript
}
