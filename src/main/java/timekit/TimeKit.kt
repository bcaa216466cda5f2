package timekit

object TimeKit {
    /** The time value of "never". */
    const val UNDEFINED = -1L

    fun isUndefined(time: Long) = time == UNDEFINED
}
