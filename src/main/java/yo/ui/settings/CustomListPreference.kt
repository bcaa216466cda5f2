package yo.ui.settings

import android.content.Context
import android.util.AttributeSet
import androidx.preference.ListPreference

class CustomListPreference : ListPreference {
    /**
     * getSummary always returns null.
     */
    override fun getSummary(): CharSequence? {
        return null
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context) : super(context) {
        // Only the context-only constructor passes null to setSummary.
        setSummary(null)
    }
}
