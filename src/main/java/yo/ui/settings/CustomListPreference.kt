package yo.ui.settings

import android.content.Context
import android.util.AttributeSet
import androidx.preference.ListPreference

class CustomListPreference : ListPreference {
    /**
     * Q0 always returns null.
     */
    override fun Q0(): CharSequence? {
        return null
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context) : super(context) {
        // Only the context-only constructor passes null to T0.
        T0(null)
    }
}
