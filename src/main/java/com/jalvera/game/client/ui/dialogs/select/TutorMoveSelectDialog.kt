/*
 * Shows a modal window where the player picks one move from a list offered by an NPC tutor,
 * previews that move's details and sends the choice to the server over TCP. The outer class only
 * builds the inner window and adds it to the stage. The window creates its widgets, lays them out,
 * attaches listeners, then sizes and centers itself, in that order. The selected move lives in a
 * field: the select box listener writes it and the learn button reads it. Cancel only closes the
 * window and sends nothing.
 */
package com.jalvera.game.client.ui.dialogs.select

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.utils.Array
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.map.MapManager
import com.jalvera.game.client.network.NetworkService
import com.jalvera.game.client.network.message.MessageFactory
import com.jalvera.game.client.ui.dialogs.DialogColors
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.MoveUIUtils
import com.jalvera.game.client.ui.dialogs.MoveUIUtilsV2
import com.jalvera.game.client.ui.dialogs.PBOWindow
import com.jalvera.game.client.util.V2UI
import com.jalvera.game.client.util.toPBOLabel

/**
 * Building an instance is enough to open the dialog; the instance keeps no reference to the window
 * it adds to the stage.
 */
class TutorMoveSelectDialog(
    moves: List<String>,
    private val npcId: Int,
    private val pokemonId: Long,
    stage: Stage,
    mapManager: MapManager,
) {
    /**
     * Both are resolved once, when the outer class is built; the inner window reaches them through
     * its outer reference when the learn button is clicked.
     */
    private val networkService = ClientModule.getInstance(NetworkService::class.java)
    private val messageFactory = ClientModule.getInstance(MessageFactory::class.java)

    init {
        // The window is an inner class so its click listener can use the outer networkService and
        // messageFactory; the constructor values are passed through unchanged.
        val moveLearningDialog = MoveLearningDialog(moves, npcId, pokemonId, mapManager)
        // The value fadeIn returns is the actor added, so the window is attached and started in
        // one step.
        stage.addActor(moveLearningDialog.fadeIn())
    }

    inner class MoveLearningDialog(
        private val moves: List<String>,
        private val npcId: Int,
        private val pokemonId: Long,
        mapManager: MapManager,
    ) : PBOWindow(mapManager) {
        private val localeService = LocaleService.of("common")

        // UI Components
        private val moveSelectBox: SelectBox<String>
        private val learnButton: TextButton
        private val cancelButton: TextButton
        private val moveDescriptionTable: VisTable
        private val contentTable: VisTable

        /**
         * Stays null when the move list is empty; while it is null the learn button does nothing.
         */
        private var selectedMove: String? = null

        init {
            moveSelectBox =
                V2UI
                    .SelectBoxBuilder<String>()
                    .apply { fontSize = 18 }
                    .build()

            learnButton =
                V2UI
                    .SquareTextButtonBuilder()
                    .apply {
                        text = localeService.get("learn")
                        fontSize = 16
                        tintColor = DialogColors.SUCCESS
                    }.build()

            cancelButton =
                V2UI
                    .SquareTextButtonBuilder()
                    .apply {
                        text = localeService.get("cancel")
                        fontSize = 16
                        tintColor = DialogColors.ERROR
                    }.build()

            moveDescriptionTable = VisTable()
            contentTable = VisTable()

            // Every widget must exist before setupContent puts it into tables. The first selection
            // is made inside setupContent, before setupListeners attaches the change listener, so
            // the initial description is set by hand rather than through that listener.
            setupWindow()
            setupContent()
            setupListeners()

            // The first pack measures the content, the sizing call picks a window size from
            // contentTable, and the second pack lays out at that size so centerWindow uses the
            // final dimensions.
            pack()
            setOptimalSizeAfterPackingBasedOnContent(contentTable)
            pack()
            centerWindow()
        }

        private fun setupWindow() {
            setBackground(V2UI.getBackgroundForDialogsWithTint())
            setModal(true)
            setMovable(true)
            closeOnEscape()

            // Title with custom font
            val titleLabel =
                localeService
                    .get("learn_move_title")
                    .toPBOLabel("assets/ui/font/toxigenesis.ttf", 16, DialogColors.HEADER)
            addCenteredTitleWithCloseButtonCommon(titleLabel, -8, 22)

            updateCloseButtonStyle(V2UI.closeButtonStyle())
        }

        private fun setupContent() {
            padTop(12f)

            contentTable.apply {
                pad(16f)

                // Move selection section
                val selectionSection = VisTable()

                val selectLabel =
                    localeService
                        .get("select_move")
                        .toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 14, DialogColors.TEXT_PRIMARY)

                selectionSection.apply {
                    add(selectLabel).padBottom(8f).row()
                    add(moveSelectBox).width(250f).padBottom(12f).row()
                    // This cell is 280 wide while updateMoveDescription builds the details at 260,
                    // leaving 20 spare; the cell stays at least 150 tall whatever the move's
                    // details.
                    add(moveDescriptionTable).width(280f).minHeight(150f).center()
                }

                add(selectionSection).expandX().center().padBottom(16f).row()

                // Button section
                val buttonSection =
                    VisTable().apply {
                        add(learnButton).minSize(120f, 48f).padRight(8f)
                        add(cancelButton).minSize(100f, 48f)
                    }
                add(buttonSection).center()
            }

            // contentTable is attached only after it is fully filled, and it takes all the window
            // space left below the title padding.
            add(contentTable).expand().fill()

            // Initialize move list
            initializeMoveList()
        }

        /**
         * The list is copied into a libGDX Array because SelectBox items use that type. With moves
         * ["A", "B"] the box selects index 0, selectedMove becomes "A" and A's details are shown.
         * An empty list leaves the box with no items, selectedMove null and the description area
         * empty.
         */
        private fun initializeMoveList() {
            val moveArray = Array<String>()
            moves.forEach { moveArray.add(it) }

            moveSelectBox.items = moveArray

            if (moves.isNotEmpty()) {
                moveSelectBox.selectedIndex = 0
                selectedMove = moves[0]
                updateMoveDescription(moves[0])
            }
        }

        private fun setupListeners() {
            // Move selection change listener
            moveSelectBox.addListener(
                object : ChangeListener() {
                    override fun changed(
                        event: ChangeEvent,
                        actor: Actor,
                    ) {
                        // selected can be null when the box has no items; selectedMove then
                        // becomes null too and the description refresh is skipped.
                        selectedMove = moveSelectBox.selected
                        selectedMove?.let { updateMoveDescription(it) }
                    }
                },
            )

            // Learn button click listener
            learnButton.addListener(
                object : ClickListener() {
                    override fun clicked(
                        event: InputEvent,
                        x: Float,
                        y: Float,
                    ) {
                        // The message carries the move name, npcId and pokemonId, and the window
                        // closes right after sending, without waiting for a reply.
                        selectedMove?.let { move ->
                            networkService.sendTcp(
                                messageFactory.getTutorPossibleMoveSelectRequestResponseMessage(
                                    move,
                                    npcId,
                                    pokemonId,
                                ),
                            )
                            fadeOut()
                        }
                    }
                },
            )

            // Cancel button click listener
            cancelButton.addListener(
                object : ClickListener() {
                    override fun clicked(
                        event: InputEvent,
                        x: Float,
                        y: Float,
                    ) {
                        fadeOut()
                    }
                },
            )
        }

        private fun updateMoveDescription(moveName: String) {
            // Clearing first replaces the previous move's details instead of adding the new table
            // below them.
            moveDescriptionTable.clear()

            val moveData = MoveUIUtils.getMoveData(moveName)

            val moveDetailsTable = MoveUIUtilsV2.getMoveDataTableV2(moveData, 260f)

            moveDescriptionTable.add(moveDetailsTable).expand().fill()
        }
    }
}
