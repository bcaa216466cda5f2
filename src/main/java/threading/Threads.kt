package threading

import android.os.Handler
import android.os.Looper

object Threads {
    fun mainThread(): Handler = Handler(Looper.getMainLooper())
}
