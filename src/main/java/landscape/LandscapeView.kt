/*
 * Keeps a native landscape's view state: the container of its content parts, its width and pixel
 * scale, and camera settings that each setter overwrites in place.
 */
package landscape

import camera.Camera3d
import nativeland.NativeLandscape
import parts.ContainerPart

/** The landscape's camera view: its content parts, seen through a 3d camera. */
class LandscapeView(val landscape: NativeLandscape) {
    val content = ContainerPart()
    var width = 0f
    var pixelsPerMeter = 1f
    private var cameraOffset = floatArrayOf(0f, 0f)
    private var aspectRatio = 1f
    private var depthScale = 1f
    private var focalDistance = 1000f
    /**
     * Null until setCamera3d passes one in, and only that setter changes it, so callers must
     * handle null.
     */
    var camera: Camera3d? = null
        private set

    fun getContext() = landscape.context

    fun setCameraOffset(x: Float, y: Float) {
        cameraOffset = floatArrayOf(x, y)
    }

    fun setAspectRatio(r: Float) {
        aspectRatio = r
    }

    fun setDepthScale(s: Float) {
        depthScale = s
    }

    fun setFocalDistance(d: Float) {
        focalDistance = d
    }

    fun setCamera3d(c: Camera3d) {
        camera = c
    }

}
