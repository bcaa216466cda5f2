/*
 * Runs the sky cutout step of the landscape wizard: it hands the landscape id, photo and current
 * mask to the window's sky cutout controller and reacts to the action and mask it reports back.
 * BACK returns to the host, a null mask saves without a new mask, and a mask equal to the host's
 * ends the page at once. A new mask marks the manifest as auto-masked, is stored on the host and
 * is queued for saving. After each save, afterSave reopens the landscape and only then calls
 * done().
 */
package yo.lib.mp.window.edit

import cutout.SkyCutout

import imaging.EncodedImage

import rs.core.log
import rs.core.logTagged
import rs.core.RsError

import yo.lib.mp.model.landscape.LandscapeInfoCollection

class NativeSkyCutoutPage : NativePage () {

    override fun doStart() {
        log("NativeSkyCutoutPage.doStart()")
       val landscapeId = host.requireLandscapeId()
        val photoJpg = checkNotNull(host.photoJpg)
        host.win.getSkyCutoutController().show(landscapeId, photoJpg, host.maskPng) { action: SkyCutout.Action, mask: EncodedImage? ->
            logTagged("AuthorLandscape.Wizard", "skyCutout maskByteArray.ok: ${mask != null}, action=${action}")

            if (action == SkyCutout.Action.BACK) {
                host.onBackAction()
                return@show
            }

            if (mask == null) {
                // an error occurred or skip was selected
                host.requestPendingSaveTask().onFinishSignal.once {
                    this.afterSave()
                }
                host.checkNextDiskOperation()
                return@show
            }
            // An equal mask needs no manifest change and no save, so the page ends without any
            // disk work.
            if (host.maskPng == mask) {
                log("mask matched, call done()")
                done()
                return@show
            }

            val info = LandscapeInfoCollection.get(landscapeId)
            val manifest = info.manifest
            manifest.modifySealed {
                manifest.defaultView.wasSkyAutoMasked = true
            }

            // update delta
            info.requestDelta().setManifest(true)
            // apply delta
            info.apply()

            checkNotNull(host.photoJpg)
            host.maskPng = mask

            val saveLandscape = host.requestPendingSaveTask()
            saveLandscape.maskPng = mask.getBytes()
            saveLandscape.onFinishSignal.once {
                // save finished
                this.afterSave()
            }
            host.checkNextDiskOperation()
        }
    }

    override fun doFinish() {
    }


    private fun afterSave() {
        logTagged("AuthorLandscape.Wizard", "skyCutout.onLandscapeSaved")
        // The save finishes later, so the page may have stopped by then; in that case nothing is
        // reopened.
        if (!isRunning()) return

        val info = LandscapeInfoCollection.getOrNull(host.requireLandscapeId())
        // If the landscape is not in the collection, nothing is flagged and the landscape is still
        // reopened.
        if (info != null) {
            info.reloadPending = true
        }
        host.openLandscape { e: RsError? ->
            if (e != null) {
                finish(e)
                return@openLandscape
            }
            if (!isRunning()) return@openLandscape

            // The manual wait screen task is closed and cleared only after the landscape opened
            // without error.
            host.waitScreenManualTask?.done()
            host.waitScreenManualTask = null

            log("NativeSkyCutoutPage.openLandscape(), after toCheckStuck=true")

            done()
        }
    }
}
