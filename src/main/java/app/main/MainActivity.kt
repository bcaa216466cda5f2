package app.main

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import access.ActivityAccess
import base.SingleFragmentActivity
import rs.core.p
import yo.activity.YoActivityInputException
import yo.app.R

/** The launcher: it reads what the launch intent asks for and shows the main screen. */
class MainActivity : SingleFragmentActivity(ActivityAccess.defaultAccess, R.id.fragment_container) {
    lateinit var input: YoActivityInput
        private set

    override fun doCreate(savedInstanceState: Bundle?) {
        input = try {
            YoActivityInput().apply { parseIntent(intent) }
        } catch (e: YoActivityInputException) {
            refuse(e)
        } catch (e: IllegalStateException) {
            refuse(e)
        }
        setContentView(R.layout.main_activity)
    }

    /** A launch the app can not read is told, and the main screen opens as for a plain launch. */
    private fun refuse(e: Exception): YoActivityInput {
        p("MainActivity", "launch refused: ${e.message}")
        Toast.makeText(this, e.message, Toast.LENGTH_LONG).show()
        return YoActivityInput().apply { parseIntent(Intent(Intent.ACTION_MAIN)) }
    }

    override fun createFragment(savedInstanceState: Bundle?) = MainFragment()

    @Deprecated("Back goes through the window's back stack first")
    override fun onBackPressed() {
        val fragment = supportFragmentManager.findFragmentById(R.id.fragment_container) as MainFragment?
        if (fragment != null && fragment.win.onBackPressed()) return
        @Suppress("DEPRECATION")
        super.onBackPressed()
    }
}
