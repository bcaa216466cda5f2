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

    /** The network without the given nodes: the road a scene may use. */
    fun excluding(ids: List<Int>) = PathNetwork().also { n -> nodes.filterIndexed { i, _ -> i !in ids }.forEach(n::add) }

    /** A scene's numbered point; numbers past the network's end stand at its last node. */
    fun getPoint(id: Int) = PathPoint(nodes[id.coerceIn(0, nodes.size - 1)].getPosition())
}

class PathPoint(private val position: FloatArray) {
    fun getPosition() = geom.Offset(position[0], position[1])
}
