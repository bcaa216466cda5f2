/*
 * Holds a parsed radar time list: an update stamp, the available time strings, and an index into
 * that list for the current one. parseJson returns null when "updated" or "available" is missing,
 * and "current" defaults to -1.
 */
package yo.lib.mp.model.radar

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonPrimitive
import rs.core.json.JsonHelper

class TimesData {
	lateinit var updated: String
	@JvmField
	var current: Int = -1
	lateinit var available: List<String>

	fun getCurrent(): String? {
		val size = available.size
		// An out-of-range index, including the default -1, yields null; for example, current 3
		// with three items gives null.
		return if (current !in 0 until size) null else available[current]
	}

	companion object {
		fun parseJson(json: JsonElement): TimesData? {
			val updated = JsonHelper.getString(json, "updated") ?: return null
			val currentIndex = JsonHelper.getInt(json, "current", -1)
			val list = JsonHelper.getArray(json, "available") ?: return null
			val available = ArrayList<String>()
			for (item in list) {
				// jsonPrimitive throws for items that are not JSON primitives, such as nested
				// objects or arrays.
				available.add(item.jsonPrimitive.content)
			}
			return TimesData().also {
				it.updated = updated
				it.current = currentIndex
				it.available = available
			}
		}
	}
}
