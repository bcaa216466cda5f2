// Stand-in for the maker's rs.core logging: prints to standard output.
package rs.core

fun p(tag: String, message: String) = println("$tag: $message")

fun p(message: String) = println(message)
