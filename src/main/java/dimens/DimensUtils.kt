/*
 * Converts dp to pixels by the system display density, truncating toward zero.
 */
package dimens

import android.content.res.Resources

object DimensUtils {
    fun toPixels(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density).toInt()
}
