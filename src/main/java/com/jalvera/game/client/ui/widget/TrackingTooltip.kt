package com.jalvera.game.client.ui.widget

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.badlogic.gdx.scenes.scene2d.utils.Drawable
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.Timer
import com.kotcrab.vis.ui.widget.VisImageButton
import com.kotcrab.vis.ui.widget.VisLabel
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.game.client.ui.dialogs.DialogColors
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.util.BorderDrawable
import com.jalvera.game.client.util.LayeredDrawable
import com.jalvera.game.client.util.toPBOLabel
import com.jalvera.game.client.util.V2UI

/**
 * Floating tooltip widget that follows a target actor on the stage.
 *
 * Design: Dark background with cyan border (2px), 200px width,
 * title with [HIGHLIGHT] color, description with primary text color,
 * optional action button, auto-dismiss countdown, close button in top-right.
 *
 * Position updates each frame based on target actor's stage coordinates.
 * Fade-in: alpha 0 -> 1 + x offset 20px -> 0, duration 0.3s.
 */
class TrackingTooltip(
    private val targetActor: Actor,
    private val position: TooltipPosition,
    private val title: String,
    private val description: String,
    private val autoDismissSeconds: Int,
    private val onClose: () -> Unit,
    private val actionButtonText: String? = null,
    private val onActionButtonClick: (() -> Unit)? = null,
) : VisTable() {

    companion object {
        private const val PADDING = 12f
        private const val BORDER_WIDTH = 2f
        private const val TOOLTIP_WIDTH = 200f
        private const val GAP = 8f
        private const val ANIMATION_DURATION = 0.3f
        private const val SLIDE_DISTANCE = 20f

        private val BACKGROUND_COLOR = Color(30f / 255f, 45f / 255f, 70f / 255f, 0.95f)
        private val BORDER_COLOR = Color.valueOf("#00d9ff")

        private val locale = LocaleService.of("common")
    }

    private val contentTable: VisTable = VisTable()
    private lateinit var closeButton: VisImageButton
    private lateinit var autoDismissLabel: VisLabel

    private var countdownTimer: Timer.Task? = null
    /**
     * The countdown starts at autoDismissSeconds; the label built in buildContent shows this
     * starting value.
     */
    private var remainingSeconds: Int = autoDismissSeconds

    init {
        setupBackground()
        contentTable.pad(PADDING)

        buildContent()

        // The content column is fixed at TOOLTIP_WIDTH, and PADDING is applied inside that width.
        add(contentTable).width(TOOLTIP_WIDTH).growY()

        // Start with alpha 0 and slide offset
        color.a = 0f
        // This offset is undone by the moveBy of SLIDE_DISTANCE in animateIn, which slides the
        // tooltip 20px to the right while it fades in.
        x -= SLIDE_DISTANCE

        // Packing after the content is built gives the tooltip its real height, which
        // updatePosition needs for centring.
        pack()
    }

    /**
     * Setup background using LayeredDrawable with BorderDrawable + TextureRegionDrawable.
     */
    private fun setupBackground() {
        val background = TextureRegionDrawable(V2UI.WHITE_PIXEL).tint(BACKGROUND_COLOR)
        val border = BorderDrawable(BORDER_COLOR, BORDER_WIDTH)

        // The tinted fill is drawn first and the border is painted over it.
        this.background = LayeredDrawable(arrayOf<Drawable?>(background, border))
    }

    /**
     * Build the tooltip content: layout with close button top-right, title, description, action button.
     */
    private fun buildContent() {
        // Title row with close button
        val titleLabel = title.toPBOLabel(
            font = "assets/ui/font/Tauri-Regular.ttf",
            size = 14,
            color = DialogColors.HIGHLIGHT
        )

        titleLabel.setWrap(true)
        titleLabel.setAlignment(Align.left or Align.top)

        // Description label
        val descriptionLabel = description.toPBOLabel(
            font = "assets/ui/font/Tauri-Regular.ttf",
            size = 12,
            color = DialogColors.TEXT_PRIMARY
        )
        descriptionLabel.setWrap(true)
        descriptionLabel.setAlignment(Align.left or Align.top)

        // Auto-dismiss countdown label
        val countText = locale.get("tooltip_auto_dismiss", remainingSeconds.toString())
        autoDismissLabel = countText.toPBOLabel(
            font = "assets/ui/font/Tauri-Regular.ttf",
            size = 10,
            color = Color.GRAY
        )

        // Close button - top-right
        closeButton = createCloseButton()

        // Title row: title text left, close button right
        val titleRow = VisTable()
        titleRow.add(titleLabel).expandX().fillX().left().padRight(4f)
        titleRow.add(closeButton).size(32f, 32f).right().top()

        // Build content layout
        contentTable.add(titleRow).fillX().expandX().row()
        contentTable.add(descriptionLabel).fillX().expandX().padTop(8f).row()

        // Action button (optional)
        if (actionButtonText != null && onActionButtonClick != null) {
            val actionButton = createActionButton(actionButtonText, onActionButtonClick)
            contentTable.add(actionButton).fillX().expandX().padTop(8f).row()
        }

        // Auto-dismiss countdown at bottom-left
        contentTable.add(autoDismissLabel).left().padTop(8f)
    }

    /**
     * Creates the close button, which dismisses the tooltip.
     */
    private fun createCloseButton(): VisImageButton {
        val btn = VisImageButton(V2UI.closeButtonStyle())
        btn.addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent, actor: Actor) {
                dismiss()
            }
        })
        return btn
    }

    /**
     * Creates the action button; clicking it runs [onClick] and dismisses the tooltip.
     */
    private fun createActionButton(text: String, onClick: () -> Unit): VisTable {
        val btnTable = VisTable()
        val btn = V2UI.createV2UITextButton(
            text = text,
            color = DialogColors.HIGHLIGHT,
            fontSize = 12,
            font = "assets/ui/font/Tauri-Regular.ttf"
        )
        btn.addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent, actor: Actor) {
                // The caller's callback runs before the fade-out starts, while the tooltip is
                // still attached.
                onClick()
                dismiss()
            }
        })
        btnTable.add(btn).height(32f).fillX().expandX()
        return btnTable
    }

    /**
     * Starts the fade-in animation and countdown timer.
     */
    fun animateIn() {
        addAction(Actions.parallel(
            Actions.fadeIn(ANIMATION_DURATION),
            Actions.moveBy(SLIDE_DISTANCE, 0f, ANIMATION_DURATION)
        ))
        // The countdown begins only when the tooltip is shown, not when it is constructed.
        startCountdown()
    }

    /**
     * Starts the auto-dismiss countdown timer.
     */
    private fun startCountdown() {
        // The first tick fires one second after scheduling and then repeats every second. The
        // label is only rewritten while the count is still above zero.
        countdownTimer = Timer.schedule(object : Timer.Task() {
            override fun run() {
                remainingSeconds--
                if (remainingSeconds > 0) {
                    autoDismissLabel.setText(
                        locale.get("tooltip_auto_dismiss", remainingSeconds.toString())
                    )
                }
            }
        }, 1f, 1f)
    }

    /**
     * Animates out and removes self.
     */
    fun dismiss() {
        // The timer is cleared before fading out so no countdown text changes during the exit
        // animation.
        countdownTimer?.cancel()
        countdownTimer = null

        // This stops a fade-in or slide still running, so the fade-out starts from the current
        // alpha instead of competing with it.
        clearActions()
        addAction(Actions.sequence(
            Actions.fadeOut(ANIMATION_DURATION),
            Actions.run { this@TrackingTooltip.remove() }
        ))
    }

    /**
     * Every removal path runs onClose, whether it comes from dismiss, the buttons or an outside
     * caller. Cancelling the timer here also stops a tick from touching the label after a direct
     * removal that skipped dismiss.
     */
    override fun remove(): Boolean {
        onClose()
        countdownTimer?.cancel()
        countdownTimer = null
        // Dropping the background and children detaches the drawables and rows once the tooltip
        // leaves the stage.
        background = null
        clear()
        contentTable.remove()
        return super.remove()
    }

    /**
     * Updates tooltip position based on target actor.
     * Called each frame when added to stage.
     */
    override fun act(delta: Float) {
        // Running the actions first means this frame's fade and slide are applied before the
        // position is recomputed from the target.
        super.act(delta)
        updatePosition()
    }

    /**
     * Calculates and updates position based on target actor location and position preference.
     */
    private fun updatePosition() {
        // Without a stage there are no bounds to clamp against, so the position is left unchanged.
        val stage = this.stage ?: return

        // Get target actor stage position
        val stageCoords = targetActor.localToStageCoordinates(Vector2(0f, 0f))

        val targetX: Float
        val targetY: Float

        // Each branch must assign both targetX and targetY. For example, with RIGHT, a target at
        // (100, 50) sized 40x30 and a tooltip 80 high gives x = 100 + 40 + 8 = 148 and y = 50 +
        // (30 - 80) / 2 = 25.
        when (position) {
            TooltipPosition.RIGHT -> {
                targetX = stageCoords.x + targetActor.width + GAP
                targetY = stageCoords.y + (targetActor.height - this.height) / 2f
            }
            TooltipPosition.LEFT -> {
                targetX = stageCoords.x - this.width - GAP
                targetY = stageCoords.y + (targetActor.height - this.height) / 2f
            }
            TooltipPosition.TOP -> {
                targetX = stageCoords.x + (targetActor.width - this.width) / 2f
                targetY = stageCoords.y + targetActor.height + GAP
            }
            TooltipPosition.BOTTOM -> {
                targetX = stageCoords.x + (targetActor.width - this.width) / 2f
                targetY = stageCoords.y - this.height - GAP
            }
        }

        // Clamp to stage bounds
        val clampedX = targetX.coerceIn(0f, (stage.width - this.width).coerceAtLeast(0f))
        val clampedY = targetY.coerceIn(0f, (stage.height - this.height).coerceAtLeast(0f))

        setPosition(clampedX, clampedY)
    }
}
