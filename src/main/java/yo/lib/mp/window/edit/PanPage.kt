/*
 * Lets the user pan and zoom the landscape as a GL page in the landscape's "manifest" mode.
 * Starting shows a hint label, turns off normal landscape input and enables the pan controller,
 * whose state and transforming events then toggle the hint and the screen controls. doGlFinish
 * undoes each of these steps and returns the landscape to "info" mode, and doFinish asks the host
 * to save.
 */
package yo.lib.mp.window.edit

import i18n.translate

class PanPage : GlPage(translate("Pan and Crop")) {

    override fun doGlStart() {
        super.doGlStart()
        val messageLabel = host.messageLabel
        messageLabel.setVisible(true)
        messageLabel.getTextField().setText(
            """
                ${translate("Arrange the landscape on the screen")}
                ${translate("Zoom with your fingers")}
                """.trimIndent()
        )
        screen.refresh()
        landscapeNest.setInputEnabled(false)
        landscapeNest.setMode("manifest")
        val panController = landscapeNest.getPanController()
        panController.setEnabled(true)
        // Handlers are added by method reference here and removed the same way in doGlFinish, so
        // the two sets must stay paired.
        panController.onStateChange.add(this::onPanStateChange)
        panController.onTransformingChange.add(this::onLandscapeTransformingChange)
        updateMessageLabelVisibility()
        updateControlsVisibility()
    }

    override fun doGlFinish() {
        val panController = landscapeNest.getPanController()
        panController.onStateChange.remove(this::onPanStateChange)
        panController.onTransformingChange.remove(this::onLandscapeTransformingChange)
        panController.setEnabled(false)
        host.messageLabel.setVisible(false)
        landscapeNest.setInputEnabled(true)
        landscapeNest.setMode("info")
    }

    override fun doLayout() {
        // no op
    }

    override fun doFinish() {
        super.doFinish()
        host.requestSave()
    }

    private fun onPanStateChange(e: Any?) {
        updateMessageLabelVisibility()
    }

    private fun onLandscapeTransformingChange(e: Any?) {
        updateControlsVisibility()
    }

    private fun updateMessageLabelVisibility() {
        // The hint stays visible until the pan controller reports the landscape as panned.
        host.messageLabel.setVisible(!landscapeNest.getPanController().isPanned())
    }

    private fun updateControlsVisibility() {
        // Both control bars are hidden for as long as a transform is in progress and shown again
        // when it ends.
        screen.getPrimaryControls().setVisible(!landscapeNest.getPanController().isTransforming())
        screen.getSecondaryControls().setVisible(!landscapeNest.getPanController().isTransforming())

    }
}
