package glthread

import android.opengl.GLSurfaceView
import rs.lib.mp.pixi.ThreadController

/** Runs posted blocks on the view's GL thread before its next frame; posting asks for that frame. */
class GlThreadController(private val view: GLSurfaceView) : ThreadController() {
    override fun post(block: () -> Unit) {
        super.post(block)
        view.requestRender()
    }
}
