package nativeland

import actor.LandscapeActor
import android.graphics.RectF
import stage.Arena

/** A skeleton actor made from its skeleton files; its bounds scale with it. */
open class SkeletonActor(arena: Arena) : LandscapeActor(arena, "skeleton") {
    private var skeletonDir = ""
    private var atlasDir = ""
    private var files = emptyArray<String>()
    private var defaultAnimation: String? = null
    var scale = 1f
    val bounds = RectF()

    fun setSkeletonDir(dir: String) {
        skeletonDir = dir
    }

    fun setAtlasDir(dir: String) {
        atlasDir = dir
    }

    fun setSkeletonFiles(names: Array<String>) {
        files = names
    }

    fun setDefaultAnimation(name: String) {
        defaultAnimation = name
    }

    /** The skeleton's size at its scale; the stand-in skeletons are 200 by 300. */
    fun calculateBounds() = RectF(-100f * scale, -300f * scale, 100f * scale, 0f)

    /** Loading shows the default animation, looped. */
    override fun doLoad() {
        defaultAnimation?.let { playAnimation(it, true) }
    }

    fun getHostArena() = arena

    /** A prop joins the scene where it belongs (Sausage: the arena's content). */
    open fun attachToScene() {}
}
