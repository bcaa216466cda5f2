// Stand-in for the maker's rs.lib.mp.pixi texture loading: registers the texture with the renderer, reads no file.
package rs.lib.mp.pixi

import rs.core.task.Task

/** Loads the texture at path; scale picks the resolution. */
class TextureLoadTask(val renderer: PixiRenderer, val path: String, val scale: Int) : Task() {
    override fun doInit() {
        renderer.getTextureManager().get(path).isValid = true
    }
}
