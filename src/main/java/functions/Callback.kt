/*
 * A callback that takes no arguments and returns nothing.
 */
package functions

typealias Callback = () -> Unit
