/*
 * Joins the strings with the separator between them, adding nothing at either end.
 */
package util

object ListUtils {
    fun join(list: List<String>, separator: String): String = list.joinToString(separator)
}
