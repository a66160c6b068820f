/*
 * Runs a modal dialog that walks one of the player's Pokémon through a queue of moves to learn,
 * one move per round. Each round builds a 2x2 grid of the four move slots, a typing label and
 * shared learn/cancel buttons. Picking a slot retypes the label, and only when typing finishes
 * does it record the slot and enable the buttons. Learn and cancel pick a MoveBankUpdateAction
 * from the slot and move-bank state and send a request, or first open MoveBankWindow to choose a
 * bank move to replace. The buttons stay locked until a handle method receives the server's
 * answer, which advances to the next queued move or fades the dialog out and runs the close
 * callback.
 */
package com.jalvera.game.client.ui.dialogs.evolution

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup
import com.badlogic.gdx.scenes.scene2d.ui.Container
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.Array
import com.badlogic.gdx.utils.Pools
import com.kotcrab.vis.ui.widget.VisImageButton
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.common.moves.MoveLearnViolation
import com.jalvera.common.network.message.NetworkProtocol
import com.jalvera.game.client.entity.pokemon.OurPokemon
import com.jalvera.game.client.entity.pokemon.moves.PokemonMove
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.map.MapManager
import com.jalvera.game.client.network.NetworkService
import com.jalvera.game.client.network.message.MessageFactory
import com.jalvera.game.client.ui.dialogs.DialogColors
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.MoveUIUtils
import com.jalvera.game.client.ui.dialogs.PBOWindow
import com.jalvera.game.client.ui.dialogs.UIUtils
import com.jalvera.game.client.util.FontManager
import com.jalvera.game.client.util.toPBOLabel
import com.jalvera.game.client.util.V2UI
import com.rafaskoberg.gdx.typinglabel.TypingAdapter
import com.rafaskoberg.gdx.typinglabel.TypingLabel
import ktx.actors.onChange
import ktx.actors.onClick

/**
 * movesToLearn must hold at least one entry, because index 0 is read while the object is built.
 * onDialogCloseTask runs once, after the response to the last queued move.
 */
class LearnMoveDialog(
    mapManager: MapManager,
    val movesToLearn: List<String>,
    val pokemonToTeachMoveTo: OurPokemon,
    private val onDialogCloseTask: () -> Unit
) : PBOWindow(mapManager) {

    /**
     * Index into movesToLearn of the move being decided. When it reaches movesToLearn.size, the
     * dialog ends.
     */
    private var currentMoveIndex = 0

    companion object {
        /**
         * Held in the companion, so these are resolved once for the class and shared by every
         * dialog and its nested MoveBankWindow.
         */
        internal val networkService: NetworkService = ClientModule.getNetworkService()
        internal val messageFactory: MessageFactory = ClientModule.getMessageFactory()
        internal val localeService: LocaleService = LocaleService.of("player_manager_bundle")

        private fun getRegion(fileName: String): TextureRegionDrawable {
            return UIUtils.getTextureRegion(fileName)
        }
    }

    /**
     * Reassigned each time dataTable is built. Slot clicks and the response handlers read it, so
     * they must not run before the first resetStateAndAddContent.
     */
    internal lateinit var typingLabel: TypingLabel
    private val root: VisTable = VisTable()
    /**
     * Set to true as soon as a request is sent and cleared only by the next round's reset. Both
     * button handlers and both slot-click handlers test it, so no second request goes out while a
     * reply is pending.
     */
    internal var updateActionRunning = false
    /**
     * Kotlin runs property initializers and init blocks in textual order, so these buttons and the
     * fields down to inProgressMoveToLearn must stay above init, which uses them. The same two
     * buttons are reused every round and re-added to each freshly built data table.
     */
    internal val learnMoveButton =
        V2UI.SquareTextButtonBuilder().apply {
            fontSize = 14
            tintColor = DialogColors.SUCCESS
            text = localeService["learn"]
        }.build()
    internal val cancelMoveLearnButton =
        V2UI.SquareTextButtonBuilder().apply {
            fontSize = 14
            tintColor = DialogColors.ERROR
            text = localeService["cancel"]
        }.build()

    /**
     * -1 means no slot has been confirmed yet. A slot number is stored only when the confirmation
     * text finishes typing, and every reset sets it back to -1.
     */
    internal var selectedMoveSlotNumber: Int = -1
    internal var inProgressMoveToLearn = movesToLearn[0]

    /**
     * Content and listeners are set up before packing. The window is packed, sized from root, then
     * packed again so the final layout reflects the adjusted size.
     */
    init {
        resetStateAndAddContent()
        addListenersToDataButtons()
        background = V2UI.getBackgroundForDialogsWithTint()
        isModal = true
        isMovable = true
        centerWindow()
        padTop(32f)
        add(root)
        pack()
        setOptimalSizeAfterPackingBasedOnContent(root)
        pack()
    }

    private fun addListenersToDataButtons() {
        // Decision table for learning. An empty target slot sends NO_MOVE_TO_REPLACE whatever the
        // bank holds. Otherwise, a bank level above zero with free bank slots sends
        // BANK_HAS_EMPTY_SLOTS, and a bank that already holds the new move sends
        // MOVE_BANK_ALREADY_HAS_MOVE. A full bank lacking the move opens the replace popup instead
        // of sending. A bank level of zero sends MOVE_BANK_LEVEL_ZERO_NO_SLOTS.
        this.learnMoveButton.onChange<TextButton> {
            if (!updateActionRunning) {
                // Nothing happens until a slot click has finished typing and stored its slot
                // number.
                if (selectedMoveSlotNumber != -1) {
                    if (pokemonToTeachMoveTo.getMoveBySlotNumberOptional(selectedMoveSlotNumber).isEmpty()) {
                        networkService.sendTcp(
                            messageFactory.getMoveLearnRequestMessage(
                                inProgressMoveToLearn,
                                pokemonToTeachMoveTo.getPartyNumber(),
                                selectedMoveSlotNumber,
                                NetworkProtocol.NetworkMessage.MoveBankUpdateAction.MOVE_BANK_NO_MOVE_TO_REPLACE
                            )
                        )
                        // Each send locks the dialog until one of the handle methods reacts to the
                        // server's reply.
                        setNotActionable()
                    } else if (pokemonToTeachMoveTo.getPokemonSkillData()
                            .hasMoveBankLevelMoreThanZero(ClientModule.getPlayerManager().pokemonSkillTreeMetadata)
                    ) {
                        // Only reached when the selected slot holds a move that would be
                        // displaced.
                        if (pokemonToTeachMoveTo.getPokemonSkillData()
                                .hasEmptyMoveBankSlots(ClientModule.getPlayerManager().pokemonSkillTreeMetadata)
                        ) {
                            networkService.sendTcp(
                                messageFactory.getMoveLearnRequestMessage(
                                    inProgressMoveToLearn,
                                    pokemonToTeachMoveTo.getPartyNumber(),
                                    selectedMoveSlotNumber,
                                    NetworkProtocol.NetworkMessage.MoveBankUpdateAction.BANK_HAS_EMPTY_SLOTS
                                )
                            )
                            setNotActionable()
                        } else if (pokemonToTeachMoveTo.getPokemonSkillData().getMovebankMoves()
                                .contains(inProgressMoveToLearn)
                        ) {
                            networkService.sendTcp(
                                messageFactory.getMoveLearnRequestMessage(
                                    inProgressMoveToLearn,
                                    pokemonToTeachMoveTo.getPartyNumber(),
                                    selectedMoveSlotNumber,
                                    NetworkProtocol.NetworkMessage.MoveBankUpdateAction.MOVE_BANK_ALREADY_HAS_MOVE
                                )
                            )
                            setNotActionable()
                        } else {
                            // No request is sent here; the popup's callbacks send it and lock the
                            // dialog.
                            showAddToMoveBankPopupWhenLearntAndNoEmptySlotsInBank()
                        }
                    } else {
                        // With a bank level of zero there is no bank choice to make, so the
                        // request goes out directly.
                        networkService.sendTcp(
                            messageFactory.getMoveLearnRequestMessage(
                                inProgressMoveToLearn,
                                pokemonToTeachMoveTo.getPartyNumber(),
                                selectedMoveSlotNumber,
                                NetworkProtocol.NetworkMessage.MoveBankUpdateAction.MOVE_BANK_LEVEL_ZERO_NO_SLOTS
                            )
                        )
                        setNotActionable()
                    }
                }
            }
        }

        // Mirrors the learn logic, but sends an ignore message keyed by database id instead of
        // party number and needs no slot. That lets it work as soon as the intro text has finished
        // typing.
        this.cancelMoveLearnButton.onChange<TextButton> {
            if (!updateActionRunning) {
                if (pokemonToTeachMoveTo.getPokemonSkillData()
                        .hasMoveBankLevelMoreThanZero(ClientModule.getPlayerManager().pokemonSkillTreeMetadata)
                ) {
                    if (pokemonToTeachMoveTo.getPokemonSkillData()
                            .hasEmptyMoveBankSlots(ClientModule.getPlayerManager().pokemonSkillTreeMetadata)
                    ) {
                        networkService.sendTcp(
                            messageFactory.getIgnoreLearnableMoveMessage(
                                inProgressMoveToLearn,
                                pokemonToTeachMoveTo.getDatabaseId(),
                                NetworkProtocol.NetworkMessage.MoveBankUpdateAction.BANK_HAS_EMPTY_SLOTS
                            )
                        )
                        setNotActionable()
                    } else if (pokemonToTeachMoveTo.getPokemonSkillData().getMovebankMoves()
                            .contains(inProgressMoveToLearn)
                    ) {
                        networkService.sendTcp(
                            messageFactory.getIgnoreLearnableMoveMessage(
                                inProgressMoveToLearn,
                                pokemonToTeachMoveTo.getDatabaseId(),
                                NetworkProtocol.NetworkMessage.MoveBankUpdateAction.MOVE_BANK_ALREADY_HAS_MOVE
                            )
                        )
                        setNotActionable()
                    } else {
                        // Lets the player choose whether the skipped move goes into the full bank
                        // in place of an existing bank move.
                        showAddToMoveBankPopupWhenIgnored()
                    }
                } else {
                    networkService.sendTcp(
                        messageFactory.getIgnoreLearnableMoveMessage(
                            inProgressMoveToLearn,
                            pokemonToTeachMoveTo.getDatabaseId(),
                            NetworkProtocol.NetworkMessage.MoveBankUpdateAction.MOVE_BANK_LEVEL_ZERO_NO_SLOTS
                        )
                    )
                    setNotActionable()
                }
            }
        }

    }

    /**
     * Popup for a full move bank. move is the move offered for the bank. yes receives the bank
     * move chosen for replacement, and no runs when the player skips.
     */
    inner class MoveBankWindow(move: String, private val yes: (itemToReplaceMoveBankMoveWith: String) -> Unit, private val no: Runnable) : PBOWindow() {
        init {
            background = V2UI.getBackgroundForDialogsWithTint()
            add().width(8f)
            val contentRoot = VisTable()
            val heading = localeService["move_bank_replace"].toPBOLabel("assets/ui/font/toxigenesis.ttf", 16, DialogColors.HEADER)
            addCenteredTitleWithCloseButtonCommon(heading, -8, 20)
            // A choice has to be made here, so the window offers no close button
            cancel.remove()
            addDataTable(contentRoot, move)
            add(contentRoot).width(200f).height(200f).top()
            padTop(20f)
            pack()
            setOptimalSizeAfterPackingBasedOnContent(contentRoot)
            pack()
            // Attaches itself to the parent dialog's stage, so the parent must already be on a
            // stage when the popup is constructed.
            this@LearnMoveDialog.getStage().addActor(this)
            centerWindow()
            isModal = true
            // Blocks the outside-click and escape overrides below, so only the replace or skip
            // buttons can dismiss the popup.
            setCanClose(false)
        }

        private fun addDataTable(contentRoot: VisTable, move: String) {
            val selectBox = V2UI.SelectBoxBuilder<String>().build()
            // Copies the bank moves into a libGDX Array because SelectBox.setItems takes that
            // type.
            val moveArray = Array<String>()
            for (moveBankMove in pokemonToTeachMoveTo.getPokemonSkillData().getMovebankMoves()) {
                moveArray.add(moveBankMove)
            }
            selectBox.setItems(moveArray)

            val infoTable = VisTable()
            val infoLabel =
                localeService["move_bank_replace", MoveUIUtils.getTranslatedMoveName(selectBox.selected), MoveUIUtils.getTranslatedMoveName(move)].toPBOLabel(
                    "assets/ui/font/Tauri-Regular.ttf",
                    14,
                    DialogColors.TEXT_PRIMARY
                )

            infoLabel.wrap = true
            infoLabel.getStyle().font.getData().markupEnabled = true

            // An empty bank leaves nothing to choose: the box is disabled and the block below adds
            // no buttons.
            if (moveArray.isEmpty) {
                selectBox.isDisabled = true
            }

            infoTable.add(infoLabel).width(180f).expandY().top().row()

            // Rewrites the explanation for each newly selected bank move, for example naming the
            // selected bank move against the incoming move.
            selectBox.onChange<SelectBox<String>> {
                infoLabel.setText(
                    localeService["move_bank_replace_text", MoveUIUtils.getTranslatedMoveName(selectBox.selected),
                        MoveUIUtils.getTranslatedMoveName(move)]
                )
                infoLabel.color = DialogColors.TEXT_PRIMARY
            }
            if (!moveArray.isEmpty) {
                val ok =
                    V2UI.SquareTextButtonBuilder().apply {
                        fontSize = 14
                        tintColor = DialogColors.SUCCESS
                        text = localeService["replace"]
                    }.build()
                val cancel =
                    V2UI.SquareTextButtonBuilder().apply {
                        fontSize = 14
                        tintColor = DialogColors.ERROR
                        text = localeService["skip"]
                    }.build()
                ok.setSize(100f, 48f)
                cancel.setSize(100f, 48f)

                infoTable.add().height(4f).row()
                val buttonTable = VisTable()
                buttonTable.add(ok).padRight(8f)
                buttonTable.add(cancel)
                infoTable.add(buttonTable)

                ok.onChange<TextButton> {
                    // Closing is re-enabled before close() so the popup may close. The callback
                    // runs after the popup is gone, and it sends the request and locks the parent
                    // dialog.
                    setCanClose(true)
                    close()
                    yes.invoke(selectBox.selected)
                }
                cancel.onChange<TextButton> {
                    setCanClose(true)
                    close()
                    no.run()
                }
                // Fills the info label for the initially selected move
                selectBox.fire(Pools.obtain(ChangeListener.ChangeEvent::class.java))
            }

            contentRoot.add().height(10f).row()
            val selectBoxContainer = Container(selectBox)
            selectBoxContainer.setSize(150f, 48f)
            contentRoot.add(selectBoxContainer).height(48f).row()
            contentRoot.add().height(10f).row()
            contentRoot.add<VisTable>(infoTable).width(200f).height(100f).expandY().top().top()
        }

        /**
         * Coordinates are local to the popup. A touch at x = -5 or at y above height counts as
         * outside and fades the popup out, but only once closing is allowed. Touches inside return
         * false, so they still reach the popup's widgets.
         */
        override fun closeDialogWhenClickedOutside() {
            require(isModal) { "Can only be invoked on modals." }
            this.addListener(object : InputListener() {
                override fun touchDown(event: InputEvent, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                    if (!isCanClose) {
                        return false
                    }
                    if (x < 0 || x > width || y < 0 || y > height) {
                        fadeOut()
                        event.cancel()
                        return true
                    }
                    return false
                }
            })
        }

        /**
         * Escape is ignored while the popup must stay open.
         */
        override fun closeOnEscape() {
            if (isCanClose) {
                super.closeOnEscape()
            }
        }
    }

    /**
     * Ignore path: replace sends BANK_MOVE_ADD with the chosen bank move as an extra argument, and
     * skip sends BANK_MOVE_IGNORE.
     */
    private fun showAddToMoveBankPopupWhenIgnored() {
        MoveBankWindow(
            inProgressMoveToLearn, {
                networkService.sendTcp(
                    messageFactory.getIgnoreLearnableMoveMessage(
                        inProgressMoveToLearn,
                        pokemonToTeachMoveTo.getDatabaseId(),
                        NetworkProtocol.NetworkMessage.MoveBankUpdateAction.BANK_MOVE_ADD,
                        it
                    )
                )
                setNotActionable()
            }, {
                networkService.sendTcp(
                    messageFactory.getIgnoreLearnableMoveMessage(
                        inProgressMoveToLearn,
                        pokemonToTeachMoveTo.getDatabaseId(),
                        NetworkProtocol.NetworkMessage.MoveBankUpdateAction.BANK_MOVE_IGNORE
                    )
                )
                setNotActionable()
            }
        )
    }

    private fun showAddToMoveBankPopupWhenLearntAndNoEmptySlotsInBank() {
        MoveBankWindow(
            pokemonToTeachMoveTo.getMoveBySlotNumber(selectedMoveSlotNumber).getEnglishName(), {
                networkService.sendTcp(
                    messageFactory.getMoveLearnRequestMessage(
                        inProgressMoveToLearn,
                        pokemonToTeachMoveTo.getPartyNumber(),
                        selectedMoveSlotNumber,
                        NetworkProtocol.NetworkMessage.MoveBankUpdateAction.BANK_MOVE_ADD,
                        it
                    )
                )
                setNotActionable()
            }, {
                networkService.sendTcp(
                    messageFactory.getMoveLearnRequestMessage(
                        inProgressMoveToLearn,
                        pokemonToTeachMoveTo.getPartyNumber(),
                        selectedMoveSlotNumber,
                        NetworkProtocol.NetworkMessage.MoveBankUpdateAction.BANK_MOVE_IGNORE
                    )
                )
                setNotActionable()
            }
        )
    }

    /**
     * Disables both buttons and raises the pending flag. Only resetStateAndAddContent clears the
     * flag again.
     */
    internal fun setNotActionable() {
        updateActionRunning = true
        learnMoveButton.setDisabled(true)
        cancelMoveLearnButton.setDisabled(true)
    }

    /**
     * Starts a round: clears the old widgets and selection, and keeps both buttons disabled until
     * the intro text enables cancel or a slot confirmation enables both.
     */
    private fun resetStateAndAddContent() {
        root.clear()
        updateActionRunning = false
        selectedMoveSlotNumber = -1
        learnMoveButton.setDisabled(true)
        cancelMoveLearnButton.setDisabled(true)

        // The slot grid is built before dataTable assigns typingLabel. This works because the slot
        // handlers read typingLabel only later, when clicked.
        root.add<VisTable>(movesView).width(300f).padBottom(12f).row()
        root.add<VisTable>(dataTable).width(300f).row()
    }

    /**
     * A getter, so every access builds new slot buttons. Slots 0 to 3 are laid out with a row
     * break after slot 1, giving 0 and 1 on top and 2 and 3 below. The ButtonGroup keeps the slot
     * selection exclusive.
     */
    private val movesView: VisTable
        get() {
            val root = VisTable()
            val buttonGroup = ButtonGroup<Button>()

            for (i in 0..3) {
                val moveBySlotNumberOptional = pokemonToTeachMoveTo.getMoveBySlotNumberOptional(i)
                val moveButton =
                    moveBySlotNumberOptional.map { move: PokemonMove? -> getMoveButton(move!!, i) }
                        .orElseGet { getEmptyMoveButton(i) }
                root.add<Actor>(moveButton).pad(8f)
                buttonGroup.add(moveButton)
                if (i == 1) {
                    root.row()
                }
            }

            return root
        }

    private fun getEmptyMoveButton(slotNumber: Int): VisImageButton {
        val button =
            UIUtils.getImageButtonWithStandardChecked("learn_move_button") { fileName: String? -> getRegion(fileName!!) }
        button.add(localeService["empty_slot"].toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 14, DialogColors.TEXT_PRIMARY))
        button.setSize(125f, 48f)
        button.onClick<VisImageButton> {
            // Reacts only when the click leaves the button checked and no request is pending. Both
            // buttons are disabled while the confirmation text types.
            if (button.isChecked() && !updateActionRunning) {
                learnMoveButton.setDisabled(true)
                cancelMoveLearnButton.setDisabled(true)
                typingLabel.restart(
                    localeService["learn_move_replace_empty_slot", "{COLOR=GOLD}${inProgressMoveToLearn}{CLEARCOLOR}", "{COLOR=GOLD}${pokemonToTeachMoveTo.translatedName}{CLEARCOLOR}"]
                )
                // Replaces the previous typing listener, so an earlier text's end no longer fires.
                // The slot counts as selected only once this text has fully typed.
                typingLabel.setTypingListener(object : TypingAdapter() {
                    override fun end() {
                        selectedMoveSlotNumber = slotNumber
                        learnMoveButton.setDisabled(false)
                        cancelMoveLearnButton.setDisabled(false)
                    }
                }
                )
            }
        }
        return button
    }

    /**
     * A getter that builds a new label table and a new TypingLabel on every access, so each round
     * reassigns typingLabel.
     */
    private val dataTable: VisTable
        get() {
            val root = VisTable()
            val labelTable = VisTable()
            labelTable.background = getRegion("learn_move_speech_back")
            val tryingToLearnMoveLabel =
                UIUtils.getLabelStyle(FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 14), DialogColors.TEXT_PRIMARY)
            // {SLOWER} and the {COLOR=GOLD}...{CLEARCOLOR} pairs are TypingLabel tokens that slow
            // the typing and tint the inserted names.
            typingLabel =
                TypingLabel(
                    "{SLOWER}" + localeService["pokemon_is_trying_to_learn_move", "{COLOR=GOLD}${pokemonToTeachMoveTo.translatedName}{CLEARCOLOR}", "{COLOR=GOLD}${inProgressMoveToLearn}{CLEARCOLOR}"],
                    tryingToLearnMoveLabel
                )
            typingLabel.wrap = true
            // At the end of the intro only cancel becomes usable; learn still waits for a
            // confirmed slot.
            typingLabel.setTypingListener(object : TypingAdapter() {
                override fun end() {
                    cancelMoveLearnButton.setDisabled(false)
                }
            })
            labelTable.add<TypingLabel>(typingLabel).width(280f).pad(8f)
            MoveUIUtils.attachMoveDescriptionToolTip(labelTable, inProgressMoveToLearn)
            root.add<VisTable>(labelTable).center().padBottom(8f).row()

            val buttonsTable = VisTable()
            buttonsTable.add<TextButton>(learnMoveButton).size(100f, 48f)
            buttonsTable.add<TextButton>(cancelMoveLearnButton).size(100f, 48f).padLeft(8f)
            root.add<VisTable>(buttonsTable).center()

            return root
        }

    /**
     * Button for an occupied slot. It shows the move name in its secondary type's color and PP as
     * current over maximum, for example "12/35".
     */
    private fun getMoveButton(move: PokemonMove, slotNumber: Int): VisImageButton {
        val button =
            UIUtils.getImageButtonWithStandardChecked("learn_move_button") { fileName: String? -> getRegion(fileName!!) }
        val buttonTextTable = VisTable()
        val moveLabel = move.getTranslatedName().toPBOLabel("assets/ui/font/Tauri-Regular.ttf",
            14, move.getMoveTypeSecondary().color)
        moveLabel.setEllipsis(true)
        moveLabel.setAlignment(Align.center)
        buttonTextTable.add(moveLabel).expandX().center().row()
        val ppLabel = "${move.getCurrPp()}/${move.getMaxPp()}"
            .toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 12, DialogColors.VALUE)
        ppLabel.setAlignment(Align.center)
        buttonTextTable.add(ppLabel).expandX().center().row()
        button.add(buttonTextTable)
        button.setSize(125f, 48f)
        MoveUIUtils.attachMoveDescriptionToolTip(button, move.getEnglishName())
        button.onClick<VisImageButton> {
            if (button.isChecked() && !updateActionRunning) {
                learnMoveButton.setDisabled(true)
                cancelMoveLearnButton.setDisabled(true)
                // Retypes a confirmation that names the move in this slot and the incoming move.
                // The selection is applied by the listener below once typing ends.
                typingLabel.restart(
                    localeService["learn_move_replace_confirm", "{COLOR=GOLD}${move.getTranslatedName()}{CLEARCOLOR}", "{COLOR=GOLD}${
                            MoveUIUtils.getTranslatedMoveName(
                                inProgressMoveToLearn
                            )
                        }{CLEARCOLOR}"]
                )
                typingLabel.setTypingListener(object : TypingAdapter() {
                    override fun end() {
                        selectedMoveSlotNumber = slotNumber
                        learnMoveButton.setDisabled(false)
                        cancelMoveLearnButton.setDisabled(false)
                    }
                })
            }
        }
        return button
    }

    /**
     * Throws IllegalStateException if the reply is for another Pokémon. Unlike the other handlers,
     * it advances at once, without typing a message first.
     */
    fun handleIgnoreMoveResponse(message: NetworkProtocol.NetworkMessage.IgnoreLearnableMoveRequestResponseMessage) {
        check(message.pokemonId == pokemonToTeachMoveTo.getDatabaseId()) { "Pokemon ${pokemonToTeachMoveTo.getDatabaseId()} does not match ${message.pokemonId} while trying to ignore move." }
        updateLabelsWithNewMovesIfAvailableElseCloseDialog()
    }

    /**
     * Example with two queued moves: the first reply raises the index to 1 and resets with
     * movesToLearn[1]. The second raises it to 2, equal to the size, so the dialog fades out and
     * the close callback runs.
     */
    private fun updateLabelsWithNewMovesIfAvailableElseCloseDialog() {
        this.currentMoveIndex++
        if (currentMoveIndex == movesToLearn.size) {
            fadeOut()
            onDialogCloseTask.invoke()
        } else {
            inProgressMoveToLearn = movesToLearn[currentMoveIndex]
            resetStateAndAddContent()
        }
    }

    /**
     * Types the violation's localized explanation, then advances to the next queued move through
     * refreshUIAdapter; the rejected move is not offered again.
     */
    fun handleMoveLearningFailedResponse(
        moveLearnViolation: MoveLearnViolation,
        message: NetworkProtocol.NetworkMessage.MoveLearnRequestRejectMessage
    ) {
        check(message.pokemonId == pokemonToTeachMoveTo.getDatabaseId()) { "Pokemon ${pokemonToTeachMoveTo.getDatabaseId()} does not match ${message.pokemonId} while trying to ignore move." }
        typingLabel.restart(
            "{SLOWER}" + localeService[moveLearnViolation.getLocaleKey(),
                "{COLOR=GOLD}${pokemonToTeachMoveTo.translatedName}{CLEARCOLOR}",
                "{COLOR=GOLD}${MoveUIUtils.getTranslatedMoveName(inProgressMoveToLearn)}{CLEARCOLOR}"]
        )
        // Replaces any slot listener, so the round ends only after the explanation has fully
        // typed.
        typingLabel.setTypingListener(refreshUIAdapter)
    }

    /**
     * One listener shared by the failure and success handlers. It is initialized after init, which
     * is fine because only those handlers install it, after construction.
     */
    private val refreshUIAdapter: TypingAdapter = object : TypingAdapter() {
        override fun end() {
            updateLabelsWithNewMovesIfAvailableElseCloseDialog()
        }
    }

    /**
     * Success is matched by party number rather than database id. The announced name comes from
     * the message's move, not from inProgressMoveToLearn.
     */
    fun handleMoveLearnSuccessMessage(message: NetworkProtocol.NetworkMessage.MoveLearnRequestAcceptMessage) {
        check(message.partyNum == pokemonToTeachMoveTo.getPartyNumber()) { "Pokemon ${pokemonToTeachMoveTo.getPartyNumber()} does not match ${message.partyNum} while trying to handle accept move." }
        typingLabel.restart(
            localeService["move_learn_success", "{COLOR=GOLD}${pokemonToTeachMoveTo.translatedName}{CLEARCOLOR}", "{COLOR=GOLD}${
                MoveUIUtils.getTranslatedMoveName(
                    message.move.name
                )
            }{CLEARCOLOR}"]
        )
        typingLabel.setTypingListener(refreshUIAdapter)
    }
}
