package base

import android.os.Bundle
import androidx.fragment.app.Fragment
import rs.core.task.AsyncTaskAccess

/**
 * A screen of one fragment: once doCreate has set the layout, the fragment from createFragment is
 * added to the container, unless the container holds one restored with the activity.
 */
abstract class SingleFragmentActivity(private val access: AsyncTaskAccess, private val containerId: Int) : BaseActivity(access) {
    abstract fun createFragment(savedInstanceState: Bundle?): Fragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // BaseActivity's own listener runs doCreate first when the access is late.
        if (isReady()) addFragment(savedInstanceState) else access.task.onFinishSignal.once { if (isReady()) addFragment(savedInstanceState) }
    }

    private fun addFragment(savedInstanceState: Bundle?) {
        if (supportFragmentManager.findFragmentById(containerId) != null) return
        supportFragmentManager.beginTransaction().add(containerId, createFragment(savedInstanceState)).commitNow()
    }
}
