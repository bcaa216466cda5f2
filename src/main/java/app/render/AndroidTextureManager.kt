/*
 * Texture manager for the Android renderer that adds periodic bitmap statistics logging in debug
 * builds, running the logging on the main thread controller.
 */
package app.render

import bitmap.BitmapManager

import rs.core.log
import rs.lib.mp.pixi.MpTextureManager
import rs.lib.mp.pixi.PixiRenderer

import platform.DebugFlags
import platform.Threads

class AndroidTextureManager(renderer: PixiRenderer): MpTextureManager(renderer){
    // Logs bitmap statistics on every 200th call while stats are enabled
    override fun update() {
        if (DebugFlags.isDebug){
            if (BitmapManager.isStatsEnabled()) {
                // frameCount starts at 0 and is shared by every instance, so the first call logs,
                // then calls 200, 400 and so on.
                if (frameCount % 200 == 0) {
                    Threads.getMainController().post { logStats() }
                }
                frameCount++
            }
        }
    }

    companion object {
        private fun logStats() {
            log("""
    BitmapManager...
    ${BitmapManager.getStatsText()}
    """.trimIndent()
            )
        }

        private var frameCount = 0
    }
}
