/*
 * Throws NullPointerException with the given message when the value is null.
 */
package validation

object NullChecks {
    fun checkNotNull(value: Any?, message: String) {
        if (value == null) throw NullPointerException(message)
    }
}
