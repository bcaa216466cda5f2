// Stand-in for the maker's rs.core logging: prints to standard output.
package rs.core

fun p(tag: String, message: String) = println("$tag: $message")

fun p(message: String) = println(message)

fun log(tag: String, message: String) = println("$tag: $message")

fun log(message: String) = println(message)

fun logTagged(tag: String, message: String) = println("$tag: $message")

fun severe(message: String) = System.err.println("SEVERE: $message")

fun severe(e: Throwable) = System.err.println("SEVERE: $e")

object MpLogger {
    /** The debug switch: debug checks and hooks run only when it is set. */
    @JvmField
    var rd = false
}

open class RsError(message: String, cause: Throwable? = null) : Exception(message, cause)
