/*
 * Reports the platform as Android, with its SDK version read from Build.
 */
package C4

import android.os.Build

object Platform {
    fun isAndroid() = true

    fun sdkVersion() = Build.VERSION.SDK_INT
}
