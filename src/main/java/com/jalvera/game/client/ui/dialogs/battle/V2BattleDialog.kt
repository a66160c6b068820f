/*
 * Builds and drives the client battle window: a borderless, non-modal VisWindow whose single row
 * holds an optional left log column, a middle stack (background, battler area, attack buttons,
 * logs, frame, name strip) and a right button panel. An initialize method must run first. It
 * builds the tables and assembles the frames, except for PvP with lead picking, which shows team
 * selection until continueAfterLeadSelection. Most interface overrides then forward events to the
 * battler table or the control table. Touches that miss the child widgets fall through to the map.
 * Dragging is clamped to the stage, and removeContainer caches the last unscaled position for
 * later dialogs.
 */
package com.jalvera.game.client.ui.dialogs.battle

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Container
import com.badlogic.gdx.scenes.scene2d.ui.Stack
import com.badlogic.gdx.scenes.scene2d.utils.Drawable
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.utils.Timer
import com.kotcrab.vis.ui.widget.VisImage
import com.kotcrab.vis.ui.widget.VisTable
import com.kotcrab.vis.ui.widget.VisWindow
import com.jalvera.common.network.message.NetworkProtocol
import com.jalvera.common.network.message.NetworkProtocolV2
import com.jalvera.game.client.battle.BattleLogRecorder
import com.jalvera.game.client.battle.FormChangingUIBattler
import com.jalvera.game.client.battle.PlayerUIBattler
import com.jalvera.game.client.battle.UIBattler
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.preferences.PreferencesManager
import com.jalvera.game.client.ui.dialogs.DialogScaleManager
import com.jalvera.game.client.ui.dialogs.UIUtils
import com.jalvera.game.client.util.V2UI
import java.util.concurrent.atomic.AtomicInteger
import org.apache.commons.lang3.StringUtils

/**
 * Serves both as the battle UI and as a BattleLogRecorder. The recorder role works by
 * addBattleMessage passing the plain text of each line on to an injected recorder.
 */
class V2BattleDialog :
    VisWindow(""),
    BattleLogRecorder,
    BattleDialogInterface {
    /**
     * Assigned only on the PvP lead-picking path. Other paths leave it uninitialized, so reading
     * it there throws.
     */
    lateinit var teamSelectionDialog: TeamSelectionDialog
    /**
     * Built at the start of every initialize method, before the frames that embed it are
     * assembled.
     */
    lateinit var nameAndCountdownTable: NameAndCountdownTable
    /**
     * During lead picking this stays unassigned until continueAfterLeadSelection, which is why its
     * uses that can run before then check teamLeadSelectionApprovedByServer first.
     */
    private lateinit var battleControlTable: BattleControlTable
    /**
     * Receives only the text segment of each log line, never the parts after a '#'.
     */
    private val battleLogRecorder: BattleLogRecorder = ClientModule.getInstance(BattleLogRecorder::class.java)
    /**
     * A single log widget that is moved between the bottom of the middle stack and the left
     * column, never duplicated.
     */
    private val logsTable: LogsTable = LogsTable()
    /**
     * Left cell of the window row. It stays empty until moveLogsToLeftSide puts the log widget in
     * it, and it is cleared again when the logs go back.
     */
    private val battleLogsTableOnTheLeftSideRoot: VisTable = VisTable()
    /**
     * Holds the log widget inside the middle stack. It is cleared and refilled when the logs
     * return from the left side.
     */
    private val logsContentStackContainer: VisTable = VisTable()
    /**
     * Handed to the control table, which fills it. It is placed as the rightmost cell of the
     * window row.
     */
    private val rightHandSideButtonPanelRoot: PassThroughTable = PassThroughTable()
    /**
     * Also handed to the control table. Its alignment inside the battle area is set in
     * getTableForAttackButtons.
     */
    private val tableForAttackButtons: VisTable = VisTable()
    /**
     * Holds the team selection view while a lead is being picked and the battler table root
     * afterwards. The 74 units of top padding keep its content below the name and countdown strip.
     */
    private val mainBattleAreaRoot =
        VisTable().apply {
            padTop(74f)
        }

    /**
     * Starts from the saved preference when frames are built and is flipped by the two log move
     * methods. getActualDialogWidth and the drag grab area both read it.
     */
    private var isLogsOnLeftSide = false
    /**
     * Set at once for wild, NPC and lead-free PvP battles, and only in continueAfterLeadSelection
     * after lead picking. While it is false, pokemonTable and battleControlTable may be
     * unassigned, so key handling, log toggling, isAnimationPlaying, removeContainer and the bag
     * save all check it before touching them.
     */
    var teamLeadSelectionApprovedByServer = false
    /**
     * Same lifecycle as battleControlTable: every initialize path assigns it, except lead picking,
     * which defers it to continueAfterLeadSelection.
     */
    private lateinit var pokemonTable: PokemonTableLayout
    /**
     * Countdown task for lead selection. It is cancelled by the team selection callback and again
     * in removeContainer; the null-safe call there covers battles that never scheduled it.
     */
    var leadSelectionSchedule: Timer.Task? = null
    /**
     * Both images are assigned inside createBackgroundTable, so they exist only once frames have
     * been assembled.
     */
    private lateinit var backgroundImage: VisImage
    private lateinit var backgroundDarkOverlay: VisImage

    companion object {
        /**
         * Preference key for the log side. Every initialize path reads it, and only
         * toggleLogsPosition writes it.
         */
        private const val BATTLE_LOGS_LEFT_SIDE_KEY = "battle_logs_left_side"

        /**
         * Resolves a bare name under assets/ui/battle. For example, "battleframe_shadowless" loads
         * assets/ui/battle/battleframe_shadowless.png through the shared texture cache.
         */
        fun getAssetForV2Battle(name: String): Drawable =
            TextureRegionDrawable(UIUtils.loadAndCacheDirectInternalTexture("assets/ui/battle/$name.png"))

        // Static position cache that persists across dialog instances
        private var cachedPosition: Pair<Float, Float>? = null
    }

    /**
     * Strips the window chrome: hidden title, no background and not modal, so input elsewhere on
     * the stage is not blocked while a battle runs.
     */
    init {
        titleLabel.isVisible = false
        background = null
        isModal = false

        // Built-in window dragging and stage keeping are off because setupCustomDragging supplies
        // both, with its own grab strip and bounds. Clipping is off so children can draw past the
        // window edges.
        isMovable = false // Use custom dragging instead
        setKeepWithinStage(false) // Disable default constraining - use custom bounds instead
        clip(false)

        // The drag listener is attached once here and stays for the dialog's lifetime, across
        // re-layouts and log moves.
        setupCustomDragging()
    }

    /**
     * Scratch vector reused by hit for each child's coordinate conversion, so a hit test creates
     * no new Vector2.
     */
    private val tmpPosition = Vector2()

    /*
     * Overridden this here since we need the touch events to pass through
     * everywhere (except the actual battle window) so that users can continue using the
     * map while the battle happens behind the entire black background.
     */
    override fun hit(
        x: Float,
        y: Float,
        touchable: Boolean,
    ): Actor? {
        // Rejects the point at once when only touchable actors are wanted and this window is
        // disabled.
        if (!touchable || this.touchable == Touchable.disabled) return null

        // x and y are in this window's local space. A point outside its rectangle is passed
        // through without testing any child, even a child that draws past the edge because
        // clipping is off.
        if (x < 0 || x >= width || y < 0 || y >= height) return null

        val childrenArray = this.children ?: return null

        if (childrenArray.size == 0) return null

        // Walks children from last to first, the reverse of draw order, so the topmost visible
        // child that reports a hit wins.
        for (i in childrenArray.size - 1 downTo 0) {
            val child: Actor = childrenArray[i] ?: continue

            if (!child.isVisible) continue

            // Converts the point into the child's space in place. The child's own hit then
            // decides, always with touchable set to true, so untouchable children such as the
            // frame image are skipped.
            child.parentToLocalCoordinates(tmpPosition.set(x, y))
            val hit = child.hit(tmpPosition.x, tmpPosition.y, true)
            if (hit != null) {
                return hit
            }
        }
        // When no child is hit, this returns null rather than the window itself, which lets the
        // actor underneath get the touch.
        return null
    }

    /**
     * Positions the dialog from the cached position or centers it in the viewport's world size. It
     * has to run after pack, because both branches read the final width and height.
     */
    private fun centerBattleWindow(uiStage: Stage) {
        // Try to restore saved position first

        if (restoreSavedPosition()) {
            // A restored cache wins over centering. restoreSavedPosition declines whenever a
            // battle dialog scale other than 1 is set.
            return
        }

        // Get the scale of the parent
        val parent = parent
        // A missing parent counts as unscaled. Only scaleX is read, and it is applied to both
        // axes.
        val parentCurrentScale = parent?.scaleX ?: 1f

        // Get the stage's world dimensions
        val stage = uiStage
        val stageWidth = stage.viewport.worldWidth
        val stageHeight = stage.viewport.worldHeight

        // if parent scale is 1, we don't need scaling
        if (parentCurrentScale == 1f) {
            // Center using actual widths since we're staying within wrapper bounds
            val centeredX = (stageWidth - width) / 2f
            // For a 1920x1080 world and a 996x635 dialog, this gives the position (462, 222.5).
            val centeredY = (stageHeight - height) / 2f
            setPosition(centeredX, centeredY)
        } else {
            // Wrapper scenario: Need to convert screen coordinates to actor coordinates

            // Calculate where the dialog should appear in screen coordinates (after scaling)
            val dialogScaledWidth = width * parentCurrentScale
            val dialogScaledHeight = height * parentCurrentScale

            // Calculate center position in screen coordinates
            val centeredScreenX = (stageWidth - dialogScaledWidth) / 2f
            val centeredScreenY = (stageHeight - dialogScaledHeight) / 2f

            // Convert screen coordinates to actor coordinates by dividing by scale
            val finalX = centeredScreenX / parentCurrentScale
            // With scale 0.5 the same dialog covers 498x317.5 on screen, so its centered corner is
            // (711, 381.25). Dividing by 0.5 gives the parent-space position (1422, 762.5).
            val finalY = centeredScreenY / parentCurrentScale

            setPosition(finalX, finalY)
        }
    }

    /**
     * Try to restore the saved position for the battle dialog
     * @return true if position was restored, false if should use centered position
     */
    private fun restoreSavedPosition(): Boolean {
        // Check if dialog scaling is enabled - if so, always center the dialog
        val currentScale = DialogScaleManager.getBattleDialogScale()
        // A null scale is treated like 1, so only an explicit non-1 scale forces centering.
        if (currentScale != null && currentScale != 1f) {
            return false
        }

        // Moves the dialog and returns true only when a cached pair exists. A null cache falls
        // through to false, and the caller then centers.
        return try {
            // Try to restore position from cache
            cachedPosition?.let { (cachedX, cachedY) ->
                setPosition(cachedX, cachedY)
                true
            } ?: run {
                false
            }
        } catch (e: Exception) {
            // If anything goes wrong, fall back to center positioning
            Gdx.app.error(
                "V2BattleDialog",
                "Failed to restore dialog position",
                e,
            )
            // Any exception while restoring is logged and treated as if no position had been
            // saved.
            false
        }
    }

    /**
     * Get the actual dialog width based on current configuration
     */
    private fun getActualDialogWidth(): Float {
        // Width used for the unscaled drag bounds and the cache bounds: 916 + 80 = 996 with the
        // logs in the stack, and 996 + 180 = 1176 with the logs on the left.
        val baseWidth = 916f
        val buttonPanelWidth = 80f // Fixed width for button panel
        val logsWidth = if (isLogsOnLeftSide) 180f else 0f

        return baseWidth + buttonPanelWidth + logsWidth
    }

    /**
     * Set up custom dragging with bounds that keep part of the world map visible
     */
    private fun setupCustomDragging() {
        // The listener's fields hold the drag state between touchDown, touchDragged and touchUp.
        // Only a touch that touchDown accepts produces the later two calls.
        this.addListener(
            object : InputListener() {
                private var dragOffsetX = 0f
                private var dragOffsetY = 0f
                private var dragging = false

                override fun touchDown(
                    event: InputEvent,
                    x: Float,
                    y: Float,
                    pointer: Int,
                    button: Int,
                ): Boolean {
                    // Only allow dragging from the exact title bar area (top 80 pixels)
                    // AND only within the dialog content area when logs are on the left side, or the main content area.
                    val dragEnabledWidth = if (isLogsOnLeftSide) 916f - 80f else 916f - 280f

                    // Scene2d y grows upward, so y >= height - 80 is the top 80-unit strip. The x
                    // limit is 836 with the logs on the left and 636 otherwise, which keeps the
                    // right end of that strip out of the grab area. Returning true claims the
                    // pointer.
                    if (y >= height - 80 && x <= dragEnabledWidth) {
                        dragging = true
                        // The grab point is kept in dialog-local coordinates. Because the dialog
                        // follows the pointer, each later local position minus this offset is the
                        // pointer's movement since the last event.
                        dragOffsetX = x
                        dragOffsetY = y
                        return true
                    }
                    return false
                }

                override fun touchDragged(
                    event: InputEvent,
                    x: Float,
                    y: Float,
                    pointer: Int,
                ) {
                    if (dragging) {
                        val deltaX = x - dragOffsetX
                        val deltaY = y - dragOffsetY

                        // The move is applied first and then clamped below, so an overshooting
                        // drag ends on the boundary instead of being ignored.
                        moveBy(deltaX, deltaY)

                        // Apply conservative world map boundary protection, accounting for scaling
                        val parent = this@V2BattleDialog.parent
                        val parentScale = parent?.scaleX ?: 1f

                        // Falls back to the screen size when the dialog is not on a stage.
                        val stageWidth = stage?.width ?: Gdx.graphics.width.toFloat()
                        val stageHeight = stage?.height ?: Gdx.graphics.height.toFloat()

                        if (parentScale == 1f) {
                            // Non-scaled scenario: use actual widths
                            val actualDialogWidth = getActualDialogWidth()
                            val minWorldMapVisible = 800f
                            val minWorldMapVisibleHeight = 635f

                            // Example: on a 1920x1080 stage with the logs in the stack and a
                            // packed height of 635, x is held in [-196, 1120] and y in [0, 445].
                            val worldMapLeft = -actualDialogWidth
                            val worldMapRight = stageWidth
                            val worldMapBottom = -height
                            val worldMapTop = stageHeight

                            // Calculate allowed movement bounds (conservative)
                            val allowedLeft = worldMapLeft + minWorldMapVisible
                            val allowedRight = worldMapRight - minWorldMapVisible
                            val allowedBottom = worldMapBottom + minWorldMapVisibleHeight
                            val allowedTop = worldMapTop - minWorldMapVisibleHeight

                            // Only apply boundaries if we have valid stage dimensions and bounds are feasible
                            if (allowedLeft < allowedRight && allowedBottom < allowedTop) {
                                val constrainedX = this@V2BattleDialog.x.coerceIn(allowedLeft, allowedRight)
                                val constrainedY = this@V2BattleDialog.y.coerceIn(allowedBottom, allowedTop)

                                setPosition(constrainedX, constrainedY)
                            }
                        } else {
                            // Scaled scenario: bounds in the parent's logical coordinates
                            val logicalWidth = stageWidth / parentScale
                            val logicalHeight = stageHeight / parentScale

                            // Use SCALED minimums to maintain consistent world map presence
                            val minWorldMapVisible = 100f / parentScale

                            val worldMapLeft = -this@V2BattleDialog.width
                            val worldMapRight = logicalWidth
                            val worldMapBottom = -this@V2BattleDialog.height
                            val worldMapTop = logicalHeight

                            // Calculate allowed movement bounds - Use SCALED minimums
                            val allowedLeft = worldMapLeft + minWorldMapVisible
                            val allowedRight = worldMapRight - minWorldMapVisible
                            val allowedBottom = worldMapBottom + minWorldMapVisible
                            val allowedTop = worldMapTop - minWorldMapVisible

                            // Apply constraints
                            if (allowedLeft < allowedRight && allowedBottom < allowedTop) {
                                val constrainedX =
                                    this@V2BattleDialog.x.coerceIn(
                                        allowedLeft,
                                        allowedRight,
                                    )
                                val constrainedY =
                                    this@V2BattleDialog.y.coerceIn(
                                        allowedBottom,
                                        allowedTop,
                                    )

                                setPosition(constrainedX, constrainedY)
                            }
                        }
                    }
                }

                override fun touchUp(
                    event: InputEvent,
                    x: Float,
                    y: Float,
                    pointer: Int,
                    button: Int,
                ) {
                    if (dragging) {
                        dragging = false

                        // Update position cache if not scaled
                        val parent = this@V2BattleDialog.parent
                        val parentScale = parent?.scaleX ?: 1f
                        // The cache is written only when the parent is unscaled, so a scaled
                        // layout never overwrites the position that unscaled dialogs restore.
                        if (parentScale == 1f) {
                            updatePositionCache()
                        }
                    }
                }
            },
        )
    }

    /**
     * Update the cached position, clamped so the world map stays visible
     */
    private fun updatePositionCache() {
        // Scale enters both the screen conversion and the dialog size. Both callers reach this
        // only with parent scale 1, so screenX and screenY equal x and y there.
        try {
            // Get the scale factor of the parent
            val parent = parent
            val parentScale = parent?.scaleX ?: 1f

            // Convert to screen coordinates
            val screenX = x * parentScale
            val screenY = y * parentScale

            // Apply same boundary protection as during dragging
            val stageWidth = stage?.width ?: Gdx.graphics.width.toFloat()
            val stageHeight = stage?.height ?: Gdx.graphics.height.toFloat()

            // Calculate safe bounds to ensure world map remains visible
            val minVisibleWorldMap = 800f

            val minVisibleHeight = 635f

            // Calculate allowed boundaries using ACTUAL DIALOG DIMENSIONS
            val actualDialogWidth = getActualDialogWidth()

            // For scaled dialogs, use scaled dialog dimensions
            val scaledDialogWidth = actualDialogWidth * parentScale
            val scaledDialogHeight = height * parentScale

            val minX = -scaledDialogWidth + minVisibleWorldMap
            val maxX = stageWidth - minVisibleWorldMap

            val minY = -scaledDialogHeight + minVisibleHeight
            val maxY = stageHeight - minVisibleHeight

            // Apply constraints only if the bounds are feasible
            val constrainedX = if (minX < maxX) screenX.coerceIn(minX, maxX) else screenX
            val constrainedY = if (minY < maxY) screenY.coerceIn(minY, maxY) else screenY

            // Stored in the companion, so the next dialog instance can open at this spot.
            cachedPosition = Pair(constrainedX, constrainedY)
        } catch (e: Exception) {
            // A failure is logged, and the earlier cached value is kept.
            Gdx.app.error("V2BattleDialog", "Failed to update position cache", e)
        }
    }

    /**
     * Init a wild battle
     */
    internal fun initializeWildBattle(params: WildBattleParams) {
        // Wild battles have no lead picking, so the guarded tables count as available from the
        // start. The enemy counts are fixed at 1 of 1, and the caught flag and shouldBlockActions
        // come from params. Both battlers must be non-null and the current one must be a
        // PlayerUIBattler, or the !! or the cast throws.
        teamLeadSelectionApprovedByServer = true
        val context = params.context
        nameAndCountdownTable = NameAndCountdownTable(context)
        val hasUserPickedLogsInLeftSide =
            PreferencesManager
                .getInstance()
                .mainPreferences
                .getBoolean(BATTLE_LOGS_LEFT_SIDE_KEY, false)

        pokemonTable =
            ModernPokemonTable(
                context.party,
                context.currentPokemon!! as PlayerUIBattler,
                context.enemyPokemon!!,
                1,
                1,
                params.hasCaughtThisPokemonBefore,
                hasUserPickedLogsInLeftSide,
            )

        battleControlTable =
            BattleControlTable(
                context.bag,
                context.party,
                context.currentPokemon,
                context.battleController,
                params.shouldBlockActions,
                logsTable,
                rightHandSideButtonPanelRoot,
                tableForAttackButtons,
                hasUserPickedLogsInLeftSide,
            )
        // Both tables must exist before this call, since assembleFrames adds the battler root and
        // its key listener calls the control table unguarded.
        this.assembleFrames(context)
    }

    /**
     * Same as the wild path, except that the alive and total enemy counts come from params, the
     * caught flag is false and actions are never blocked.
     */
    internal fun initializeNpcBattle(params: NpcBattleParams) {
        teamLeadSelectionApprovedByServer = true
        val context = params.context
        nameAndCountdownTable = NameAndCountdownTable(context)
        val hasUserPickedLogsInLeftSide =
            PreferencesManager
                .getInstance()
                .mainPreferences
                .getBoolean(BATTLE_LOGS_LEFT_SIDE_KEY, false)

        pokemonTable =
            ModernPokemonTable(
                context.party,
                context.currentPokemon!! as PlayerUIBattler,
                context.enemyPokemon!!,
                params.totalAlivePokemon,
                params.totalPokemon,
                false,
                hasUserPickedLogsInLeftSide,
            )

        battleControlTable =
            BattleControlTable(
                context.bag,
                context.party,
                context.currentPokemon,
                context.battleController,
                false,
                logsTable,
                rightHandSideButtonPanelRoot,
                tableForAttackButtons,
                hasUserPickedLogsInLeftSide,
            )
        this.assembleFrames(context)
    }

    internal fun initializePvpBattle(params: PvpBattleParams) {
        val context = params.context
        nameAndCountdownTable = NameAndCountdownTable(context)
        val hasUserPickedLogsInLeftSide =
            PreferencesManager
                .getInstance()
                .mainPreferences
                .getBoolean(BATTLE_LOGS_LEFT_SIDE_KEY, false)
        // With lead picking, only the name table has been built at this point. The battle tables
        // wait for continueAfterLeadSelection, and the approval flag stays false until then.
        if (params.requiresLeadPicking) {
            assembleFramesForTeamLead(params)
        } else {
            teamLeadSelectionApprovedByServer = true
            pokemonTable =
                ModernPokemonTable(
                    context.party,
                    context.currentPokemon!! as PlayerUIBattler,
                    context.enemyPokemon!!,
                    params.totalAlivePokemon,
                    params.totalPokemon,
                    false,
                    hasUserPickedLogsInLeftSide,
                )
            // addTeamPreview forwards to pokemonTable, so it must come after the table is
            // assigned. The opposition name argument is not used by it.
            addTeamPreview(params.context.oppositionName, params.opponentTeamForPreview)
            battleControlTable =
                BattleControlTable(
                    context.bag,
                    context.party,
                    context.currentPokemon,
                    context.battleController,
                    false,
                    logsTable,
                    rightHandSideButtonPanelRoot,
                    tableForAttackButtons,
                    hasUserPickedLogsInLeftSide,
                )
            assembleFrames(context)
        }
    }

    /**
     * Lays the window out as one row: left log column, middle stack, right button panel. In a
     * Stack, later children draw over earlier ones, so the add order below is the z-order, from
     * the background up to the name strip.
     */
    private fun assembleFrames(context: BattleContext) {
        this.isLogsOnLeftSide =
            PreferencesManager
                .getInstance()
                .mainPreferences
                .getBoolean(BATTLE_LOGS_LEFT_SIDE_KEY, false)
        val middlePanel =
            Stack().apply {
                add(
                    createBackgroundTable(context),
                )
                add(
                    getPokemonRootTable(),
                )
                add(
                    getTableForAttackButtons(),
                )
                add(getLogsStackContainer())
                // The frame image is drawn over the content but is untouchable, so hit skips it
                // and clicks reach the buttons and logs beneath.
                this.add(Container(VisImage(getAssetForV2Battle("battleframe_shadowless"))).apply {
                    touchable = Touchable.disabled
                })
                add(Container(nameAndCountdownTable).padTop(20f).top())

                // The key listener is attached to the dialog, not the stack. It forwards every
                // released key without a guard, since this path runs only after the control table
                // is assigned.
                this@V2BattleDialog.addListener(
                    object : InputListener() {
                        override fun keyUp(
                            event: InputEvent,
                            keycode: Int,
                        ): Boolean {
                            battleControlTable.keyPressed(keycode)
                            return super.keyUp(event, keycode)
                        }
                    },
                )
            }

        // The left column goes first, expanded and right-aligned, so it sits against the middle
        // panel. It stays empty unless the logs move there.
        battleLogsTableOnTheLeftSideRoot.also {
            battleLogsTableOnTheLeftSideRoot.right()
            this.add(it).expandX().right()
        }

        this.add(middlePanel)
        rightHandSideButtonPanelRoot.top().padTop(2f)
        this.add(rightHandSideButtonPanelRoot)
        // A toggle moves the log widget first and then passes the new side flag to the control
        // table's toggleAttackButtonPositions.
        this.logsTable.onTogglePosition = {
            toggleLogsPosition()
            this.battleControlTable.toggleAttackButtonPositions(this.isLogsOnLeftSide)
        }
        // Packing first gives the window its final size, which the centering math depends on.
        this.pack()
        // With the logs saved on the left, the widget is moved out of the stack
        // (moveLogsToLeftSide also recenters) and the control table is told the side. Otherwise
        // the dialog is just centered.
        if (this.isLogsOnLeftSide) {
            moveLogsToLeftSide(context.uiStage)
            battleControlTable.toggleAttackButtonPositions(true)
        } else {
            centerBattleWindow(context.uiStage)
        }
        // The battler root goes into the padded main area last, after layout and positioning.
        mainBattleAreaRoot.add(pokemonTable.getRoot())
    }

    /**
     * Builds the same window as assembleFrames, but with the team selection view in place of the
     * battler table, a darkened overlay, hidden logs and guarded handlers, because neither battle
     * table exists yet.
     */
    private fun assembleFramesForTeamLead(params: PvpBattleParams) {
        this.isLogsOnLeftSide =
            PreferencesManager
                .getInstance()
                .mainPreferences
                .getBoolean(BATTLE_LOGS_LEFT_SIDE_KEY, false)
        val middlePanel =
            Stack().apply {
                add(
                    createBackgroundTable(params.context),
                )
                add(
                    getPokemonRootTable(),
                )
                add(
                    getTableForAttackButtons(),
                )
                add(getLogsStackContainer())
                this.add(
                    Container(
                        VisImage(
                            getAssetForV2Battle("battleframe_shadowless"),
                        ),
                    ).apply {
                        touchable = Touchable.disabled
                    },
                )
                add(Container(nameAndCountdownTable).padTop(20f).top())
            }

        // The overlay is darkened to 0.8 black alpha. continueAfterLeadSelection sets it back to
        // fully transparent.
        backgroundDarkOverlay.setColor(0f, 0f, 0f, 0.8f)
        teamSelectionDialog =
            TeamSelectionDialog(params) {
                if (params.timerData != null) {
                    this.leadSelectionSchedule?.cancel()
                    this.nameAndCountdownTable.addWaitingForOpponentMessageForTeamLead()
                }
            }
        mainBattleAreaRoot.add(
            teamSelectionDialog,
        )

        this.addListener(
            object : InputListener() {
                override fun keyUp(
                    event: InputEvent,
                    keycode: Int,
                ): Boolean {
                    // The guard keeps key presses away from the control table until
                    // continueAfterLeadSelection creates it.
                    if (teamLeadSelectionApprovedByServer) {
                        battleControlTable.keyPressed(keycode)
                    }
                    return super.keyUp(event, keycode)
                }
            },
        )

        battleLogsTableOnTheLeftSideRoot.also {
            battleLogsTableOnTheLeftSideRoot.right()
            this.add(it).expandX().right()
        }

        this.add(middlePanel)
        rightHandSideButtonPanelRoot.top().padTop(2f)
        this.add(rightHandSideButtonPanelRoot)
        this.logsTable.onTogglePosition = {
            if (this.teamLeadSelectionApprovedByServer) {
                toggleLogsPosition()
                this.battleControlTable.toggleAttackButtonPositions(this.isLogsOnLeftSide)
            }
        }
        this.pack()
        // Unlike assembleFrames, the attack buttons are not repositioned here.
        // continueAfterLeadSelection later builds the control table with the saved side flag
        // instead.
        if (this.isLogsOnLeftSide) {
            moveLogsToLeftSide(params.context.uiStage)
        } else {
            centerBattleWindow(params.context.uiStage)
        }

        if (params.timerData != null) {
            // The label shows the full timeout at once, and the scheduled task then counts it
            // down.
            this.nameAndCountdownTable.showLeadSelectionTimerLabel(params.timerData.leadSelectionTimeOut)
            this.scheduleTimerForLeadSelect(params.timerData.leadSelectionTimeOut)
        }
        // The logs stay hidden during lead picking; continueAfterLeadSelection shows them again.
        logsTable.isVisible = false
    }

    private fun scheduleTimerForLeadSelect(leadSelectionTimeOut: Int) {
        // The remaining seconds live in an AtomicInteger that the task closes over. The task first
        // runs after one second and then once a second, repeating leadSelectionTimeOut more times.
        // Each run decrements the value and shows it, so a timeout of 30 shows 29, then 28.
        val updateTaskSeconds = AtomicInteger(leadSelectionTimeOut)
        val timerTask =
            object : Timer.Task() {
                override fun run() {
                    // Count down the remaining lead selection time
                    nameAndCountdownTable.showLeadSelectionTimerLabel(updateTaskSeconds.decrementAndGet())
                }
            }
        leadSelectionSchedule =
            Timer.schedule(
                timerTask,
                1f,
                1f,
                updateTaskSeconds.get(),
            )
    }

    /**
     * Runs after the server approves the lead. It clears the team selection view, removes the dark
     * overlay, sets the approval flag, builds both battle tables from the current context, shows
     * the opponent preview and the logs, starts the battle timer if the battle is timed, and then
     * repacks and recenters.
     */
    override fun continueAfterLeadSelection(params: PvpBattleParams) {
        mainBattleAreaRoot.clear()
        backgroundDarkOverlay.setColor(0f, 0f, 0f, 0f)
        teamLeadSelectionApprovedByServer = true
        val context = params.context
        val hasUserPickedLogsInLeftSide =
            PreferencesManager
                .getInstance()
                .mainPreferences
                .getBoolean(BATTLE_LOGS_LEFT_SIDE_KEY, false)
        pokemonTable =
            ModernPokemonTable(
                context.party,
                context.currentPokemon!! as PlayerUIBattler,
                context.enemyPokemon!!,
                params.totalAlivePokemon,
                params.totalPokemon,
                false,
                hasUserPickedLogsInLeftSide,
            )
        battleControlTable =
            BattleControlTable(
                context.bag,
                context.party,
                context.currentPokemon,
                context.battleController,
                false,
                logsTable,
                rightHandSideButtonPanelRoot,
                tableForAttackButtons,
                hasUserPickedLogsInLeftSide,
            )
        addTeamPreview(params.context.oppositionName, params.opponentTeamForPreview)
        mainBattleAreaRoot.add(pokemonTable.getRoot())
        logsTable.isVisible = true
        if (params.timerData != null) {
            // Starts the move and battle timers on the control table, which now exists.
            this.enableTimer(
                params.timerData.battleMoveTimeoutForFirstTurn,
                params.timerData.battleMoveTimeout,
                params.timerData.fullBattleTimeout,
                params.timerData.battleId,
                params.timerData.totalFailureSecondsAllowedBeforeReduction,
                params.timerData.totalStallFailuresAllowed,
                params.timerData.battleMoveTimeoutAfterPenalty,
            )
        }
        this.pack()
        // Recenters after the repack. When no dialog scale is set and a position is cached, that
        // position is restored instead.
        centerBattleWindow(context.uiStage)
    }

    private fun getLogsStackContainer(): Container<VisTable> {
        // The log widget gets a 590x186 cell in the stack, and its content area is set 20 by 26
        // smaller, to 570x160. The container pins it bottom-left with 8 units of padding.
        logsContentStackContainer.add(logsTable).size(590f, 186f)
        logsTable.updateSize(590f - 20f, 186f - 26f)
        return Container(logsContentStackContainer).apply {
            this.bottom().left().pad(8f)
        }
    }

    private fun getTableForAttackButtons() =
        Container(tableForAttackButtons).apply {
            // The container is fixed to the 916x635 battle area, so the attack buttons, aligned
            // bottom-right with 12 units of padding, sit in that area's corner.
            this.size(916f, 635f)
            tableForAttackButtons
                .bottom()
                .right()
                .padBottom(12f)
                .padRight(12f)
        }

    /**
     * Returns the same mainBattleAreaRoot instance every time. The lead path puts the team
     * selection view in it, and the other paths put the battler root.
     */
    private fun getPokemonRootTable() = mainBattleAreaRoot

    /**
     * Builds two layers: the battle background texture, bottom-aligned with 3 units of padding,
     * and a 916x635 overlay made from a white pixel tinted black at alpha 0. Both images are
     * stored on the dialog, so the overlay's alpha can be changed later by the lead-picking
     * methods.
     */
    private fun createBackgroundTable(context: BattleContext): Stack {
        val backgroundStack =
            Stack().apply {
                this.add(
                    VisTable().apply {
                        this.bottom()
                        this@V2BattleDialog.backgroundImage = VisImage(context.backgroundTexture)
                        add(
                            Container(
                                this@V2BattleDialog.backgroundImage,
                            ).padBottom(3f),
                        )
                    },
                )
                this@V2BattleDialog.backgroundDarkOverlay =
                    VisImage(
                        V2UI.WHITE_PIXEL,
                    ).apply {
                        this.setSize(916f, 635f)
                        setColor(0f, 0f, 0f, 0f)
                    }
                add(
                    VisTable().apply {
                        // The table cell size, which matches the setSize call above, is what the
                        // layout applies to the overlay.
                        this.add(this@V2BattleDialog.backgroundDarkOverlay).size(916f, 635f)
                    },
                )
            }
        return backgroundStack
    }

    override fun addBattleMessage(message: String) {
        // chomp drops one trailing line break. The text is then split at every '#': the whole
        // array goes to the log widget, and only the first segment is recorded. For example, "A#B"
        // becomes ["A", "B"] and only "A" is recorded. A message without '#' is one segment.
        val actualMessage = StringUtils.chomp(message)!!

        val theMessageAndTheirColour = actualMessage.split("#")

        logsTable.appendText(theMessageAndTheirColour.toTypedArray())
        battleLogRecorder.addBattleMessage(theMessageAndTheirColour[0])
    }

    /**
     * The button-state overrides from here pass straight to the control table, which handles all
     * enabling and disabling of the battle buttons.
     */
    override fun disableAllButtons() {
        battleControlTable.disableAllButtons()
    }

    override fun enableButtonsForNextMove() {
        battleControlTable.enableButtonsForNextMove()
    }

    override fun disableButtonsAfterOurPokeFaint(currentPokemon: PlayerUIBattler) {
        battleControlTable.disableButtonsAfterOurPokeFaint(currentPokemon)
    }

    override fun enableButtonsAfterOurPokeFaint() {
        // The name differs from the override: the faint case calls
        // enableButtonsForFaintPokeSwitch.
        battleControlTable.enableButtonsForFaintPokeSwitch()
    }

    override fun enableButtonsAfterOurPokeSwitchRequest() {
        battleControlTable.enableButtonsAfterOurPokeSwitchRequest()
    }

    override fun disableButtonsAfterOurForceSwitchRequest(currentPokemon: UIBattler) {
        battleControlTable.disableButtonsAfterOurForceSwitchRequest(currentPokemon)
    }

    override fun showAndUpdateControlAreaAfterFainting(ourPokemon: FormChangingUIBattler) {
        battleControlTable.updateButtonsAfterFaintSwitchAccept(ourPokemon)
    }

    override fun showAndUpdateControlAreaAfterMoveSwitch(
        oldPokemon: FormChangingUIBattler,
        currentPokemon: FormChangingUIBattler,
    ) {
        // The old battler is cast to PlayerUIBattler, so passing any other FormChangingUIBattler
        // throws a ClassCastException.
        battleControlTable.updateButtonsAfterSwitchAccept(oldPokemon as PlayerUIBattler, currentPokemon)
    }

    override fun updateOurPokemonHp() {
        // The HP, status, form and animation overrides go to the battler table. They read the
        // lateinit table unguarded, so calling them before it is assigned throws.
        pokemonTable.updateOurPokemonHP()
    }

    override fun updateOpponentPokemonHp() {
        pokemonTable.updateOpponentPokemonHp()
    }

    override fun showAndUpdateNewCurrentPokemon(currentPokemon: PlayerUIBattler) {
        pokemonTable.showAndUpdateNewCurrentPokemon(currentPokemon)
    }

    override fun showAndUpdateNewOpponentPokemon(enemyCurrentPokemon: UIBattler) {
        pokemonTable.showAndUpdateNewOpponentCurrentPokemon(enemyCurrentPokemon)
    }

    override fun updatePpLabels() {
        battleControlTable.updatePp()
    }

    override fun updateItemQuantities() {
        battleControlTable.updateItemQuantities()
    }

    override fun addRampageLock(
        attackLock: NetworkProtocol.NetworkMessage.AttackLock,
        slotNum: Int,
    ) {
        // Each move lock override in this group forwards to the matching add or remove call on the
        // control table, passing slot numbers unchanged.
        battleControlTable.addRampageLock(attackLock, slotNum)
    }

    override fun removeRampageLock(attackLock: NetworkProtocol.NetworkMessage.AttackLock) {
        battleControlTable.removeRampageLock(attackLock)
    }

    override fun addChargeLock(slotNum: Int) {
        battleControlTable.addChargeLock(slotNum)
    }

    override fun removeChargeLock() {
        battleControlTable.removeChargeLock()
    }

    override fun addTrapLock() {
        battleControlTable.addTrapLock()
    }

    override fun removeTrapLock() {
        battleControlTable.removeTrapLock()
    }

    override fun addThroatChopDisableLock(slotNumbersToDisable: List<Int>) {
        battleControlTable.addThroatChopDisableLock(slotNumbersToDisable)
    }

    override fun removeThroatChopLock() {
        battleControlTable.removeThroatChopLock()
    }

    override fun addTautDisableLock(slotNumbersToDisable: List<Int>) {
        // Forwards to addTauntLock on the control table.
        battleControlTable.addTauntLock(slotNumbersToDisable)
    }

    override fun removeTauntLock() {
        battleControlTable.removeTauntLock()
    }

    override fun addTormentLock(slotNum: Int) {
        battleControlTable.addTormentLock(slotNum)
    }

    override fun removeTormentLock() {
        battleControlTable.removeTormentLock()
    }

    override fun addChoiceLock(slotNum: Int) {
        battleControlTable.addChoiceLock(slotNum)
    }

    override fun removeChoiceLock() {
        battleControlTable.removeChoiceLock()
    }

    override fun addAssaultLock(slotsToLockList: List<Int>) {
        battleControlTable.addAssaultLock(slotsToLockList)
    }

    override fun addPsychicNoiseLock(slotsList: List<Int>) {
        battleControlTable.addPsychicNoiseLock(slotsList)
    }

    override fun removePsychicNoiseLock() {
        battleControlTable.removePsychicNoiseLock()
    }

    override fun addGigatonHammerLock(slot: Int) {
        battleControlTable.addGigatonHammerLock(slot)
    }

    override fun removeGigatonHammerLock() {
        battleControlTable.removeGigatonHammerLock()
    }

    override fun updateOurPokeStatus() {
        this.pokemonTable.updateOurPokeStatus()
    }

    override fun updateEnemyPokeStatus() {
        this.pokemonTable.updateEnemyPokeStatus()
    }

    override fun enableTimer(
        battleMoveTimeoutForFirstTurn: Int,
        battleMoveTimeout: Int,
        fullBattleTimeout: Int,
        battleId: Long,
        totalFailureSecondsAllowedBeforeReduction: Int,
        totalStallFailuresAllowed: Int,
        battleMoveTimeoutAfterPenalty: Int,
    ) {
        // The argument order differs from this method's parameters: the name table comes first,
        // then the move timeout, the full battle timeout and the battle id, and the first-turn
        // timeout moves to fifth place. Positional edits must follow the control table's order.
        battleControlTable.enableTimerForBattle(
            nameAndCountdownTable,
            battleMoveTimeout,
            fullBattleTimeout,
            battleId,
            battleMoveTimeoutForFirstTurn,
            totalFailureSecondsAllowedBeforeReduction,
            totalStallFailuresAllowed,
            battleMoveTimeoutAfterPenalty,
        )
    }

    override fun updateOurPokemonForm(megaEvolution: Boolean) {
        pokemonTable.updateOurPokemonForm(megaEvolution)
    }

    override fun updateEnemyPokemonForm(megaEvolution: Boolean) {
        pokemonTable.updateEnemyPokemonForm(megaEvolution)
    }

    override fun isAnimationPlaying(): Boolean =
        if (teamLeadSelectionApprovedByServer) {
            this.pokemonTable.isAnimationPlaying()
        } else {
            false
        }

    override fun addOpponentAttackedUsingAnimation(
        moveName: String,
        effectiveness: MoveEffectiveness,
    ) {
        pokemonTable.addOpponentAttackedUsingAnimation(moveName, effectiveness)
    }

    override fun addOurSideAttackedUsingAnimation(
        moveName: String,
        effectiveness: MoveEffectiveness,
    ) {
        pokemonTable.addOurSideAttackedUsingAnimation(moveName, effectiveness)
    }

    override fun addOurSideAttackMissedAnimation(moveName: String) {
        pokemonTable.addOurSideAttackMissedAnimation(moveName)
    }

    override fun addOpponentSideAttackMissedAnimation(moveName: String) {
        pokemonTable.addOpponentSideAttackMissedAnimation(moveName)
    }

    override fun addOppositeSideHpAbsorbedAnimation() {
    }

    override fun addOppositeSideHpAbsorbedAnimation(
        moveName: String,
        effectiveness: MoveEffectiveness,
    ) {
        pokemonTable.addOppositeSideHpAbsorbedAnimation(moveName, effectiveness)
    }

    override fun addOurSideHpAbsorbedAnimation() {
    }

    override fun addOurSideHpAbsorbedAnimation(
        moveName: String,
        effectiveness: MoveEffectiveness,
    ) {
        pokemonTable.addOurSideHpAbsorbedAnimation(moveName, effectiveness)
    }

    override fun addOurSideAttackedUsingMultiHitAnimation(
        moveName: String,
        effectiveness: MoveEffectiveness,
        totalHits: Int,
    ) {
        pokemonTable.addOurSideAttackedUsingMultiHitAnimation(moveName, effectiveness, totalHits)
    }

    override fun addOppSideAttackedUsingMultiHitAnimation(
        moveName: String,
        effectiveness: MoveEffectiveness,
        totalHits: Int,
    ) {
        pokemonTable.addOppSideAttackedUsingMultiHitAnimation(moveName, effectiveness, totalHits)
    }

    override fun handleEffectRemovalOnOurSide(effect: NetworkProtocol.NetworkMessage.BattleFieldEffect) {
        // The field effect, weather, trick room and terrain overrides in this group all forward to
        // the battler table. tickWeather maps to updateWeatherMessage.
        pokemonTable.handleEffectRemovalOnOurSide(effect)
    }

    override fun handleEffectRemovalOnOpponentSide(battleFieldEffect: NetworkProtocol.NetworkMessage.BattleFieldEffect) {
        pokemonTable.handleEffectRemovalOnOpponentSide(battleFieldEffect)
    }

    override fun handleFieldEffectInducedOnOurSide(battleFieldEffect: NetworkProtocol.NetworkMessage.BattleFieldEffect) {
        pokemonTable.handleFieldEffectInducedOnOurSide(battleFieldEffect)
    }

    override fun handleFieldEffectInducedOnOppSide(battleFieldEffect: NetworkProtocol.NetworkMessage.BattleFieldEffect) {
        pokemonTable.handleFieldEffectInducedOnOppSide(battleFieldEffect)
    }

    override fun updateFieldMessageOpponent(
        message: NetworkProtocol.NetworkMessage.BattleFieldTickMessageOpp,
        text: String,
    ) {
        pokemonTable.updateFieldMessageOpponent(message, text)
    }

    override fun updateFieldMessageOur(
        message: NetworkProtocol.NetworkMessage.BattleFieldTickMessageOur,
        text: String,
    ) {
        pokemonTable.updateFieldMessageOur(message, text)
    }

    override fun tickWeather(weatherTickMessage: NetworkProtocol.NetworkMessage.WeatherTickMessage) {
        pokemonTable.updateWeatherMessage(weatherTickMessage)
    }

    override fun handleWeatherRemovedMessage(message: NetworkProtocol.NetworkMessage.WeatherRemoveMessage) {
        pokemonTable.handleWeatherRemovedMessage(message)
    }

    override fun addWeatherEffect(message: NetworkProtocol.NetworkMessage.Weather) {
        pokemonTable.addWeatherEffect(message)
    }

    override fun addWeatherEffect(
        message: NetworkProtocol.NetworkMessage.Weather,
        totalTurns: Int,
    ) {
        pokemonTable.addWeatherEffect(message, totalTurns)
    }

    override fun handleTrickRoomInduced(totalTurns: Int) {
        pokemonTable.handleTrickRoomInduced(totalTurns)
    }

    override fun handleTrickRoomRemoved() {
        pokemonTable.handleTrickRoomRemoved()
    }

    override fun handleTrickRoomTickMessage(turnsLeft: Int) {
        pokemonTable.handleTrickRoomTickMessage(turnsLeft)
    }

    override fun handleTerrainAddMessage(
        terrain: NetworkProtocol.NetworkMessage.TerrainEffect,
        permanent: Boolean,
    ) {
        pokemonTable.handleTerrainAddMessage(terrain, permanent)
    }

    override fun handleTerrainRemoveMessage(terrain: NetworkProtocol.NetworkMessage.TerrainEffect) {
        pokemonTable.handleTerrainRemoveMessage(terrain)
    }

    override fun addTerrainTickMessage(
        terrain: NetworkProtocol.NetworkMessage.TerrainEffect,
        turnNumber: Int,
    ) {
        pokemonTable.addTerrainTickMessage(terrain, turnNumber)
    }

    override fun addTeamPreview(
        enemyName: String,
        opponentTeamForPreview: List<NetworkProtocol.NetworkMessage.OpponentTeamForPreviewWithTheirDatabaseIds>,
    ) {
        // Only the preview list reaches the battler table; enemyName is not used.
        pokemonTable.updateEnemyPartyIconTable(opponentTeamForPreview)
    }

    override fun removeOurPokemonSubstitute() {
        // The substitute overrides add or remove the substitute on one side through the battler
        // table.
        pokemonTable.removeSubstituteOnOurSide()
    }

    override fun removeOppPokemonSubstitute() {
        pokemonTable.removeSubstituteOnOppSide()
    }

    override fun addSubstituteOnOurPokemon() {
        pokemonTable.addSubstituteOnOurSide()
    }

    override fun addSubstituteOnOppPokemon() {
        pokemonTable.addSubstituteOnOppSide()
    }

    override fun addPokemonCatchSuccessAnimation(
        pokeballId: Int,
        afterAnimationCompletionTask: Runnable,
    ) {
        // The ball id and the completion task are handed over together, and the battler table
        // decides when the task runs.
        pokemonTable.addCatchSuccessAnimation(pokeballId, afterAnimationCompletionTask)
    }

    override fun addPokemonCatchFailureAnimation(
        pokeballId: Int,
        afterAnimationCompletionTask: Runnable,
    ) {
        pokemonTable.addCatchFailureAnimation(pokeballId, afterAnimationCompletionTask)
    }

    override fun addLogSpace() {
        // Forwards to the log widget's space call.
        this.logsTable.space()
    }

    private fun moveLogsToLeftSide(uiStage: Stage) {
        // Detaches the log widget from the stack, gives it a 180x635 content size and places it in
        // the left column in a 200x635 cell. Packing before centering makes the centering use the
        // wider window.
        logsTable.remove()
        // Update logs table size for left side placement
        logsTable.updateSize(180f, 635f)

        // Clear any existing content first
        battleLogsTableOnTheLeftSideRoot.clear()
        battleLogsTableOnTheLeftSideRoot.add(logsTable).expandX().right().width(200f).height(635f)
        isLogsOnLeftSide = true

        // Pack first, then recalculate position with new dimensions
        this.pack()
        centerBattleWindow(uiStage)
    }

    private fun moveLogsToContentStack(uiStage: Stage) {
        // The reverse move clears both holders and re-adds the widget to the stack at 590x196,
        // with a 560x180 content size.
        logsTable.remove()
        battleLogsTableOnTheLeftSideRoot.clear()
        logsContentStackContainer.clear()

        logsContentStackContainer.add(logsTable).size(590f, 196f)
        // Update logs table size for content stack placement
        logsTable.updateSize(590f - 30f, 196f - 16f)

        isLogsOnLeftSide = false

        this.pack()
        centerBattleWindow(uiStage)
    }

    private fun toggleLogsPosition() {
        // The stage is needed for recentering. Off stage, nothing moves and the preference is left
        // as it was.
        val uiStage = stage ?: return
        if (isLogsOnLeftSide) {
            moveLogsToContentStack(uiStage)
        } else {
            moveLogsToLeftSide(uiStage)
        }

        // Save the new logs position to preferences
        val mainPrefs = PreferencesManager.getInstance().mainPreferences
        // The new side is flushed right away, so the next battle's initialize methods read it.
        mainPrefs.putBoolean(BATTLE_LOGS_LEFT_SIDE_KEY, isLogsOnLeftSide)
        mainPrefs.flush()
    }

    override fun getContainer(): VisWindow {
        // Returns the window that fadeIn gives back, with its fade-in action already applied.
        return this.fadeIn()
    }

    override fun removeContainer() {
        // Cache position BEFORE removing dialog from stage (stage becomes null after removal)
        // Only update position cache if dialog scaling is not enabled
        if (teamLeadSelectionApprovedByServer) {
            val parent = parent
            val parentScale = parent?.scaleX ?: 1f
            if (parentScale == 1f) {
                updatePositionCache()
            }
        }

        V2UI.removeScaledActor(this)

        if (teamLeadSelectionApprovedByServer) {
            battleControlTable.cancelSchedules()
        }

        // Cancelled whether or not approval happened. The null-safe call covers battles that never
        // had a lead countdown.
        leadSelectionSchedule?.cancel()

        if (teamLeadSelectionApprovedByServer) {
            pokemonTable.disposeTexturesFromAnimations()
        }
        saveBagStateBeforeBattleEnd()
    }

    /**
     * Save bag state before battle ends
     */
    private fun saveBagStateBeforeBattleEnd() {
        // Without approval the control table was never built, so no bag state is saved.
        if (!teamLeadSelectionApprovedByServer) {
            return
        }

        val isBagOpen = battleControlTable.isBagCurrentlyOpen()
        val prefs = PreferencesManager.getInstance().mainPreferences
        // Stored under a fixed key and flushed at once.
        prefs.putBoolean("battle_bag_open_state", isBagOpen)
        prefs.flush()
    }

    override fun addEnemyPokemonStatusEffectDamageAnimation(status: NetworkProtocol.NetworkMessage.MiscStatusType) {
        // The status-damage animations go to the battler table, which handles the enemy and our
        // side separately.
        pokemonTable.addEnemyPokemonStatusEffectDamageAnimation(status)
    }

    override fun addOurPokemonStatusEffectDamageAnimation(status: NetworkProtocol.NetworkMessage.MiscStatusType) {
        pokemonTable.addOurPokemonStatusEffectDamageAnimation(status)
    }

    override fun handleBattleItemOrAbilityPopupAddedMessage(message: NetworkProtocolV2.NetworkMessageV2.BattleItemOrAbilityPopupAddedMessage) {
        // Item and ability popup messages from the V2 protocol are passed to the battler table
        // unchanged.
        pokemonTable.handleBattleItemOrAbilityPopupAddedMessage(message)
    }

    override fun handleBattleItemOrAbilityPopupRemovedMessage(message: NetworkProtocolV2.NetworkMessageV2.BattleItemOrAbilityPopupRemovedMessage) {
        pokemonTable.handleBattleItemOrAbilityPopupRemovedMessage(message)
    }
}
