/*
 * Shows an on-screen touchpad that turns the knob position into one of four movement directions,
 * and lets the player drag the panel to a new spot that is kept in preferences. init builds the
 * touchpad, attaches its listeners, packs, and then restores the saved position, which needs the
 * packed size to clamp against the stage. While the touchpad is pressed, its listener sets
 * isTouching, and each handleContinuousMovement call then runs move, which swaps the background
 * image to show the chosen direction and calls moveTask. Touches that land on the touchpad are
 * stopped before they reach the panel, so only touches elsewhere on the panel drag it.
 */
package com.jalvera.game.client.ui.hud

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Preferences
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Container
import com.badlogic.gdx.scenes.scene2d.ui.Touchpad
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Direction
import com.jalvera.game.client.entity.player.OurPlayer
import com.jalvera.game.client.map.MapManager
import com.jalvera.game.client.util.getRegion

class TouchpadControlPanel(
    uiStage: Stage,
    ourPlayer: OurPlayer,
    mapManager: MapManager,
    gameCamera: OrthographicCamera,
    private val canMove: () -> Boolean,
    private val moveTask: (direction: Direction) -> Unit
) : ModableHUDPanel(
    "cursor",
    uiStage,
    ourPlayer,
    mapManager,
    gameCamera
) {
    private lateinit var touchpad: Touchpad
    private lateinit var touchpadContainer: Container<Touchpad>
    /**
     * Set by the touchpad's touchDown and cleared by its touchUp; handleContinuousMovement moves
     * the player only while it is true.
     */
    private var isTouching = false

    /**
     * Panel position when a drag began; each drag step adds the pointer's total offset to this, so
     * rounding errors do not build up between steps.
     */
    private var panelStartX = 0f
    private var panelStartY = 0f

    private val preferences: Preferences = Gdx.app.getPreferences("PokemonBlazeOnline")
    private val TOUCHPAD_X_KEY = "touchpad_position_x"
    private val TOUCHPAD_Y_KEY = "touchpad_position_y"

    private val DEFAULT_X = 50f
    private val DEFAULT_Y = 50f

    override fun applyTheme(theme: HUDTheme) {

    }

    private val base = getTintedRegion("Cursor")
    private val up = getTintedRegion("CursorU")
    private val left = getTintedRegion("CursorL")
    private val right = getTintedRegion("CursorR")
    private val down = getTintedRegion("CursorD")
    /**
     * The knob has a minimum size of zero, and Touchpad draws the knob at that size, so no knob
     * shows; the direction is shown by swapping the background between base, up, left, right and
     * down.
     */
    private val touchpadStyle = Touchpad.TouchpadStyle().apply {
        background = base
        knob = TextureRegionDrawable(atlas.getRegion("Cursor")).apply {
            minWidth = 0f
            minHeight = 0f
        }
    }

    override fun init() {
        // Configuración básica de este panel
        setFillParent(false)
        // The order matters: the listeners need the lateinit touchpad, and loadTouchpadPosition
        // clamps with width and height, which are only set by pack.
        createTouchpad()
        setupTouchpadBehavior()
        setupDragBehavior()
        pack()
        loadTouchpadPosition()
        afterInitComplete()
    }

    private fun loadTouchpadPosition() {
        val savedX = preferences.getFloat(TOUCHPAD_X_KEY, DEFAULT_X)
        val savedY = preferences.getFloat(TOUCHPAD_Y_KEY, DEFAULT_Y)

        // Keeps the whole panel on the stage. With a stage width of 800 and a panel width of 200,
        // a saved x of 750 becomes 600.
        val constrainedX = savedX.coerceIn(0f, uiStage.width - width)
        val constrainedY = savedY.coerceIn(0f, uiStage.height - height)

        setPosition(constrainedX, constrainedY)
    }

    private fun saveTouchpadPosition() {
        preferences.putFloat(TOUCHPAD_X_KEY, x)
        preferences.putFloat(TOUCHPAD_Y_KEY, y)
        preferences.flush()
    }

    private fun createTouchpad() {
        // A deadzone of 0 makes the touchpad report any knob offset; move applies its own minimum
        // distance instead.
        touchpad = Touchpad(0f, touchpadStyle)

        touchpadContainer = Container(touchpad).apply {
            pad(20f)
        }

        add(touchpadContainer)
    }

    private fun setupTouchpadBehavior() {
        // El Touchpad ya maneja su propia lógica interna
        touchpad.addListener(object : InputListener() {
            // Returning true makes this listener receive the later drag and up events for this
            // pointer, and stop keeps them from bubbling to the panel's drag listener.
            override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                isTouching = true
                event?.stop() // Prevenir que se propague al panel
                return true
            }

            override fun touchDragged(event: InputEvent?, x: Float, y: Float, pointer: Int) {
                event?.stop() // Prevenir que se propague al panel
            }

            override fun touchUp(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int) {
                isTouching = false
                // Puts back the neutral image, because move leaves the last direction's image in
                // place.
                touchpadStyle.background = base
                event?.stop() // Prevenir que se propague al panel
            }
        })
    }

    private fun setupDragBehavior() {
        touchable = Touchable.enabled

        // Variables para calcular el offset del drag
        var dragStartX = 0f
        var dragStartY = 0f

        addListener(object : InputListener() {
            override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                isDragging = true

                // Guardar la posición de inicio del drag
                val stageCoords = localToStageCoordinates(Vector2(x, y))
                dragStartX = stageCoords.x
                dragStartY = stageCoords.y
                panelStartX = this@TouchpadControlPanel.x
                panelStartY = this@TouchpadControlPanel.y

                return true
            }

            override fun touchDragged(event: InputEvent?, x: Float, y: Float, pointer: Int) {
                if (isDragging) {
                    val stageCoords = localToStageCoordinates(Vector2(x, y))

                    // Calcular el delta del movimiento
                    val deltaX = stageCoords.x - dragStartX
                    val deltaY = stageCoords.y - dragStartY

                    // Aplicar el delta a la posición inicial del panel
                    var newX = panelStartX + deltaX
                    var newY = panelStartY + deltaY

                    // Aplicar límites de pantalla
                    newX = newX.coerceIn(0f, uiStage.width - this@TouchpadControlPanel.width)
                    newY = newY.coerceIn(0f, uiStage.height - this@TouchpadControlPanel.height)

                    setPosition(newX, newY)
                }
            }

            override fun touchUp(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int) {
                if (isDragging) {
                    isDragging = false
                    // The position is written to preferences only once, when the drag ends, not on
                    // every step.
                    saveTouchpadPosition()
                }
            }
        })
    }

    override fun initializeDragging() {
        // Ya implementado en setupDragBehavior()
    }

    override fun handleKeyPressed(): Boolean = false

    override fun resetToDefaultPosition() {
        // This position is not clamped to the stage, unlike a loaded or dragged one.
        setPosition(DEFAULT_X, DEFAULT_Y)
        saveTouchpadPosition()
    }

    override fun hide() {
        isVisible = false
    }

    override fun show() {
        isVisible = true
    }

    private fun move() {
        // When movement is not allowed this returns at once, and the background image is left as
        // it was.
        if (!canMove()) return
        val knobX = touchpad.knobPercentX
        val knobY = touchpad.knobPercentY

        // knobPercentX and knobPercentY range from -1 to 1, so 0.01 is a squared radius of 0.1.
        // Example: a knob at (0.05, 0.05) gives 0.005, which is inside the radius, so the neutral
        // image is shown and nothing moves.
        val minDistanceSquared = 0.01f
        val distance = knobX * knobX + knobY * knobY

        if (distance < minDistanceSquared) {
            touchpadStyle.background = base
            return
        }

        val absX = Math.abs(knobX)
        val absY = Math.abs(knobY)

        // The axis with the larger offset wins. (0.6, -0.3) gives RIGHT, and a tie such as (0.5,
        // 0.5) goes to the vertical branch and gives UP.
        if (absX > absY) {
            if (knobX > 0) {
                touchpadStyle.background = right
                moveTask(Direction.RIGHT)
            } else {
                touchpadStyle.background = left
                moveTask(Direction.LEFT)
            }
        } else {
            if (knobY > 0) {
                touchpadStyle.background = up
                moveTask(Direction.UP)
            } else {
                touchpadStyle.background = down
                moveTask(Direction.DOWN)
            }
        }
    }

    /**
     * Each call runs at most one move step, so continuous movement depends on calling this again
     * while the touchpad stays pressed.
     */
    fun handleContinuousMovement(): Boolean =
        if (isTouching) {
            move()
            true
        } else {
            false
        }
}
