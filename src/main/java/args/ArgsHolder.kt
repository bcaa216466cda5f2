/*
 * Wraps a map of named arguments whose values may be null.
 */
package args

class ArgsHolder(val args: Map<String, Any?>)
