package path

class PathNode(private val position: FloatArray) {
    /** x and z. */
    fun getPosition(): FloatArray = position
}

/** The walkable points of an arena. */
class PathNetwork {
    private val nodes = ArrayList<PathNode>()

    fun add(node: PathNode) {
        nodes.add(node)
    }

    fun clear() = nodes.clear()

    fun getNode(index: Int): PathNode = nodes[index]

    fun size() = nodes.size
}
