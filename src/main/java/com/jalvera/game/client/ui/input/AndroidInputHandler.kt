/*
 * Turns touch gestures into player movement and map interactions. A drag calls screenTouched once
 * per gesture. That opens a floating touchpad under the finger and sends it a touch-down so its
 * knob follows the drag. While the drag lasts, the caller polls screenContinuouslyTouched, which
 * maps the knob to one of four directions for moveTask. Taps count only while the pad is hidden.
 * The panned flag and the pad's visibility are the shared state, and screenUntouched must run on
 * release to reset both.
 */
package com.jalvera.game.client.ui.input

import com.badlogic.gdx.Application.ApplicationType
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Input
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.input.GestureDetector
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.ui.Touchpad
import com.badlogic.gdx.scenes.scene2d.ui.Touchpad.TouchpadStyle
import com.badlogic.gdx.scenes.scene2d.utils.Drawable
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Direction
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Direction.DOWN
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Direction.LEFT
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Direction.RIGHT
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Direction.UP
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.map.MapManager
import com.jalvera.game.client.ui.dialogs.UIUtils
import com.jalvera.game.client.ui.dialogs.settings.MobileControlChangeListener

/**
 * Touchpad and gesture based input handling for mobile devices.
 */
internal class AndroidInputHandler(
    private val stage: Stage,
    private val secondaryStage: Stage,
    private val mapManager: MapManager,
    private val gameCamera: OrthographicCamera,
    private val isNotOnAnyActor: () -> Boolean,
    private val drawRectangle: () -> Vector3,
    private val canMove: () -> Boolean,
    private val moveTask: (Direction) -> Unit,
    private val interactTask: Runnable
) : GestureDetector.GestureAdapter(), MobileControlChangeListener {

    /**
     * Set by the first pan of a gesture so later pan events skip screenTouched; cleared by panStop
     * and screenUntouched.
     */
    private var panned = false
    private val screenPos = Vector2()
    private var localPos = Vector2()

    private val touchdownEvent = InputEvent()

    private var isTouchpadEnabled = shouldShowPanel()

    /**
     * On Android or iOS this reads the stored control type, defaulting to "both"; only "both" or
     * "gesture" enable the pad, and any other value disables it. On every other platform the pad
     * stays enabled.
     */
    private fun shouldShowPanel(): Boolean {
        return if (Gdx.app.type == ApplicationType.Android || Gdx.app.type == ApplicationType.iOS) {
            val mobileControl = Gdx.app.getPreferences("PokemonBlazeOnline").getString("mobile_control_type", "both")
            mobileControl == "both" || mobileControl == "gesture"
        } else {
            true
        }
    }

    /**
     * Shared with the touchpad, so when move() swaps the background, the visible pad draws the new
     * one.
     */
    val style = TouchpadStyle(
        UIUtils.getTextureRegion("touchpad_background") as Drawable,
        UIUtils.getTextureRegion("touchpad_knob") as Drawable
    )
    private val touchpad: Touchpad = AndroidTouchpad(0f, style)

    /**
     * The pad starts hidden; registering lets preference changes reach onMobileControlTypeChanged.
     */
    init {
        stage.addActor(touchpad)
        touchpad.isVisible = false
        ClientModule.getMobileControlChangeListenerRegistrar().register(this)
    }

    /**
     * Knob percentages lie in -1..1 on each axis. Example: (0.2, 0.9) gives UP, while (0.8, 0.8)
     * passes no branch, so the plain background returns and no move is sent.
     */
    private fun move() {
        if (!canMove()) {
            return
        }
        val deltaX = touchpad.knobPercentX
        val deltaY = touchpad.knobPercentY
        // The knob has to be pushed clearly along one axis to pick a direction
        if (deltaY > .71 && deltaX > -.71 && deltaX < .71) {
            style.background = UIUtils.getTextureRegion("touchpad_background_up") as Drawable
            moveTask.invoke(UP)
        } else if (deltaX < -.71 && deltaY < .71 && deltaY > -.71) {
            style.background = UIUtils.getTextureRegion("touchpad_background_left") as Drawable
            moveTask.invoke(LEFT)
        } else if (deltaX > .71 && deltaY > -.71 && deltaY < .71) {
            style.background = UIUtils.getTextureRegion("touchpad_background_right") as Drawable
            moveTask.invoke(RIGHT)
        } else if (deltaY < -.71 && deltaX < .71 && deltaX > -.71) {
            style.background = UIUtils.getTextureRegion("touchpad_background_down") as Drawable
            moveTask.invoke(DOWN)
        } else {
            style.background = UIUtils.getTextureRegion("touchpad_background") as Drawable
        }
    }

    /**
     * Only the first pan of a gesture tries to open the pad; the event is always consumed.
     */
    override fun pan(x: Float, y: Float, deltaX: Float, deltaY: Float): Boolean {
        if (panned) {
            return true
        }
        panned = true
        screenTouched()
        return true
    }

    override fun panStop(x: Float, y: Float, pointer: Int, button: Int): Boolean {
        panned = false
        return super.panStop(x, y, pointer, button)
    }

    /**
     * A double tap only looks for an enemy and otherwise falls through to the base handler. A
     * single tap tries the own player, then an enemy player, then an NPC, falls back to
     * interactTask, and is always consumed. Neither case runs while the pad is shown, moving is
     * blocked or an actor lies under the touch.
     */
    override fun tap(x: Float, y: Float, count: Int, button: Int): Boolean {
        if (count == 2 && !isTouchpadDrawn && canMove() && isNotOnAnyActor()) {
            val mousePos = drawRectangle.invoke()
            val hasClickedOnEnemy = mapManager.checkForEnemyAndSendBattleRequest(mousePos.x, mousePos.y)
            if (hasClickedOnEnemy) return true
        }

        if (count == 1 && !isTouchpadDrawn && canMove() && isNotOnAnyActor()) {
            val mousePos = drawRectangle.invoke()

            // Tiles are 32 world units wide
            val hasClickedOnOwnPlayer = mapManager.hasClickedOnSelf((mousePos.x / 32).toInt(), (mousePos.y / 32).toInt(), stage, secondaryStage, gameCamera)
            if (hasClickedOnOwnPlayer) return true

            val hasClickedOnEnemyPlayer = mapManager.hasClickedOnEnemyPlayer(mousePos.x, mousePos.y, stage, gameCamera)
            if (hasClickedOnEnemyPlayer) return true

            // Same tile conversion: world (100, 70) becomes tile (3, 2).
            val npcTriggered = mapManager.tryTriggerNpc((mousePos.x / 32).toInt(), (mousePos.y / 32).toInt(), stage, gameCamera)
            if (npcTriggered) return true

            interactTask.run()
            return true
        }
        return super.tap(x, y, count, button)
    }

    /**
     * The pad must be enabled and hidden, the primary button or touch must be down, and movement
     * must be allowed. The pad is centred on the finger even when it then stays hidden because an
     * actor lies under the touch.
     */
    private fun screenTouched() {
        if (!isTouchpadEnabled || touchpad.isVisible || !Gdx.input.isButtonPressed(Input.Buttons.LEFT) || !canMove()) {
            return
        }
        screenPos[Gdx.input.x.toFloat()] = Gdx.input.y.toFloat()
        // Copied first, because both coordinate conversions below rewrite the vector they receive.
        localPos.set(screenPos)
        localPos = touchpad.parent.screenToLocalCoordinates(localPos)
        touchpad.setPosition(localPos.x - touchpad.width / 2, localPos.y - touchpad.height / 2)
        val stagePos = stage.screenToStageCoordinates(screenPos)
        val hit = stage.hit(stagePos.x, stagePos.y, true)
        if (hit != null) {
            return
        }
        touchpad.isVisible = true
        touchdownEvent.stageX = stagePos.x
        touchdownEvent.stageY = stagePos.y
        touchdownEvent.type = InputEvent.Type.touchDown
        // Lets the pad's own listener start tracking the knob from this point.
        touchpad.fire(touchdownEvent)
    }

    /**
     * Must be called when the finger lifts; clearing panned lets the next drag open the pad again.
     */
    fun screenUntouched() {
        if (!isTouchpadEnabled) {
            return
        }
        touchpad.isVisible = false
        panned = false
    }

    /**
     * Returns true only when a visible pad was read and move() ran. If a drag is under way but the
     * pad is hidden, it retries screenTouched, which opens the pad once moving is allowed, and
     * returns false.
     */
    fun screenContinuouslyTouched(): Boolean {
        if (!isTouchpadEnabled) {
            return false
        }
        if (!panned) {
            return false
        }
        if (touchpad.isVisible) {
            move()
        } else {
            screenTouched()
            return false
        }
        return true
    }

    /**
     * Ignores controlType and re-reads the stored preference; a pad already shown stays visible
     * until screenUntouched.
     */
    override fun onMobileControlTypeChanged(controlType: String) {
        isTouchpadEnabled = shouldShowPanel()
    }

    override fun onHideUIOnMovementChanged(hideUIOnMovement: Boolean) {}

    private val isTouchpadDrawn: Boolean get() = touchpad.isVisible
}
