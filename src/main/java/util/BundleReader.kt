package util

import android.os.Bundle

object BundleReader {
    @Suppress("DEPRECATION")
    fun toMap(bundle: Bundle): Map<String, Any?> = bundle.keySet().associateWith { bundle.get(it) }
}

object BundleConverter {
    /** Strings, numbers and flags go into the bundle; null when a value has no bundle form. */
    fun toBundle(map: Map<String, Any?>): Bundle? {
        val bundle = Bundle()
        for ((key, value) in map) {
            when (value) {
                null -> bundle.putString(key, null)
                is String -> bundle.putString(key, value)
                is Int -> bundle.putInt(key, value)
                is Long -> bundle.putLong(key, value)
                is Double -> bundle.putDouble(key, value)
                is Boolean -> bundle.putBoolean(key, value)
                else -> return null
            }
        }
        return bundle
    }
}
