package naming

object NameSequence {
    /** prefix + start, prefix + (start + 1), ...: count names. */
    fun build(prefix: String, count: Int, start: Int) = Array(count) { "$prefix${start + it}" }
}
