package geom

/** A point or a shift in the world: x and z (y on screen). */
class Offset(x: Float, y: Float) {
    private val coords = floatArrayOf(x, y)

    constructor(x: Int, y: Int) : this(x.toFloat(), y.toFloat())
    constructor(v: Float) : this(v, v)
    constructor(o: Offset) : this(o.coords[0], o.coords[1])

    fun getCoords(): FloatArray = coords

    fun getValues(): FloatArray = coords

    fun components(): FloatArray = coords

    fun scale(f: Float) = Offset(coords[0] * f, coords[1] * f)

    fun add(o: Offset) = Offset(coords[0] + o.coords[0], coords[1] + o.coords[1])
}
