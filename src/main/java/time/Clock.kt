/*
 * Lets time-package code name the util uptime clock directly.
 */
package time

typealias Clock = util.Clock
