package com.jalvera.game.client.util

import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Stage
import com.kotcrab.vis.ui.widget.VisLabel
import com.kotcrab.vis.ui.widget.VisTable
import com.kotcrab.vis.ui.widget.VisWindow
import com.jalvera.game.client.ui.dialogs.PBOWindow
import com.jalvera.game.client.ui.dialogs.UIUtils

fun VisWindow.positionBasedOnTarget(positionAccordingTo: Actor) {
    val itemCoords =
        positionAccordingTo.localToStageCoordinates(Vector2(0f, 0f))
    // Reads the stage from the target, not from this window, so the window can be positioned
    // before it is added to a stage; with no stage nothing moves.
    val stage = positionAccordingTo.stage ?: return

    var dialogX =
        itemCoords.x + (positionAccordingTo.width - this.width) / 2  // Center horizontally
    var dialogY = itemCoords.y - this.height // Try placing the dialog below the item

    val stageWidth = stage.width
    val stageHeight = stage.height

    // Ensure the dialog doesn't go outside the horizontal bounds of the stage
    dialogX = dialogX.coerceIn(0f, (stageWidth - this.width).coerceAtLeast(0f))

    // If the dialog doesn't fit below, position it above the item
    if (dialogY < 0) { // If there is no space below
        // Flips above only when the bottom edge goes below 0; it does not check the top, so the
        // later clamp may push it back over the target. Example: target at y=20, height 30, window
        // height 100: below gives -80, above gives 50.
        dialogY = itemCoords.y + positionAccordingTo.height
    }

    // Make sure the dialog doesn't go outside the vertical bounds of the stage
    dialogY = dialogY.coerceIn(0f, (stageHeight - this.height).coerceAtLeast(0f))

    this.setPosition(dialogX, dialogY)
}

/**
 * Same placement rules as the VisWindow version, for any Actor; the actor should be sized before
 * this is called or the centring uses a zero width.
 */
fun Actor.positionBasedOnTarget(positionAccordingTo: Actor) {
    val itemCoords =
        positionAccordingTo.localToStageCoordinates(Vector2(0f, 0f))
    val stage = positionAccordingTo.stage ?: return

    var dialogX =
        itemCoords.x + (positionAccordingTo.width - this.width) / 2  // Center horizontally
    var dialogY = itemCoords.y - this.height // Try placing the dialog below the item

    val stageWidth = stage.width
    val stageHeight = stage.height

    // Ensure the dialog doesn't go outside the horizontal bounds of the stage
    dialogX = dialogX.coerceIn(0f, (stageWidth - this.width).coerceAtLeast(0f))

    // If the dialog doesn't fit below, position it above the item
    if (dialogY < 0) { // If there is no space below
        dialogY = itemCoords.y + positionAccordingTo.height
    }

    // Make sure the dialog doesn't go outside the vertical bounds of the stage
    dialogY = dialogY.coerceIn(0f, (stageHeight - this.height).coerceAtLeast(0f))

    this.setPosition(dialogX, dialogY)
}


@JvmName("positionBasedOnTargetOf")
fun positionBasedOnTarget(actor: Actor, positionAccordingTo: Actor) = actor.positionBasedOnTarget(positionAccordingTo)

fun applyStyleToNinePatchPopupWindow(window: PBOWindow) {
    window.padTop(20f)
    window.addCloseButton()
    window.updateToFancyCancelButton()
    window.setMovable(true)
    window.setModal(true)
    window.closeOnEscape()
    window.centerWindow()
    // Packing after centring means the centre was computed from the unpacked size.
    window.pack()
    window.keepWithinStage()

}

@JvmName("applyStyleToNinePatchPopupWindowOf")
fun PBOWindow.applyStyleToNinePatchPopupWindow() = applyStyleToNinePatchPopupWindow(this)

fun applyStyleToNinePatchPopupWindowWithoutAddingCloseButton(window: PBOWindow) {
    window.padTop(20f)
    window.setMovable(true)
    window.setModal(true)
    window.closeOnEscape()
    window.centerWindow()
    window.pack()
    window.keepWithinStage()

}

@JvmName("applyStyleToNinePatchPopupWindowWithoutAddingCloseButtonOf")
fun PBOWindow.applyStyleToNinePatchPopupWindowWithoutAddingCloseButton() = applyStyleToNinePatchPopupWindowWithoutAddingCloseButton(this)

fun createPopupDialog(
    content: VisTable,
    title: VisLabel,
    positionAccordingTo: Actor,
    stage: Stage
): PBOWindow {
    val popupDialog = PBOWindow()

    // Set the background of the popup dialog
    popupDialog.background = UIUtils.getNinePatch("tooltip_green")

    popupDialog.add(content)
    popupDialog.pad(12f)
    popupDialog.addTitleInCenter(title, content)

    applyStyleToNinePatchPopupWindow(popupDialog)

    // Ensure the table size is set before positioning the dialog
    popupDialog.pack()

    // Now add the popup dialog to the stage
    stage.addActor(popupDialog)

    // Runs after addActor and pack so the size is final and the window already has a stage.
    popupDialog.positionBasedOnTarget(positionAccordingTo)

    popupDialog.closeDialogWhenClickedOutside()
    return popupDialog
}
