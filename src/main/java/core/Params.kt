package core

/** A screen's arguments, as they travel in intent extras. */
class Params(private val map: Map<String, Any?>) {
    fun toMap(): Map<String, Any?> = map

    operator fun get(key: String): Any? = map[key]
}
