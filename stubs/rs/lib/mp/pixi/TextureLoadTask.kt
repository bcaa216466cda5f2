// Stand-in for the maker's rs.lib.mp.pixi texture loading: registers the texture with the renderer, reads no file.
package rs.lib.mp.pixi

import rs.core.task.Task

/** Loads the texture at path; scale picks the resolution. */
class TextureLoadTask(val renderer: PixiRenderer, val path: String, val scale: Int) : Task() {
    var texture: Texture? = null
        private set

    override fun doInit() {
        texture = renderer.getTextureManager().get(path).also { it.isValid = true }
    }
}
