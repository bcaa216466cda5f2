package egl

import android.opengl.EGLContext

/** The EGL context the renderer's GL resources belong to. */
class EglContextHolder(val context: EGLContext)
