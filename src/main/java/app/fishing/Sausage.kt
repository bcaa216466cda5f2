/*
 * Defines a skeleton actor named "sosiska" that loads sosiska.skel from the grandpa skeleton and
 * atlas directories, plays "animation" by default at a fixed scale, and adds itself to its host
 * arena's content.
 */
package app.fishing

import stage.Arena
import nativeland.SkeletonActor

class Sausage(arena: Arena) : SkeletonActor(arena) {
    init {
        this.name = "sosiska"
        this.setSkeletonDir("grandpa")
        this.setAtlasDir("grandpa")
        this.setSkeletonFiles(arrayOf("sosiska.skel"))
        this.setDefaultAnimation("animation")
        this.scale = 0.78124994f
    }

    override fun attachToScene() {
        this.getHostArena().getContent().addChild(this)
    }

    companion object
}
