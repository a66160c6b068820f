package com.jalvera.game.client.ui.dialogs.casino

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.utils.Align
import com.kotcrab.vis.ui.widget.VisImage
import com.kotcrab.vis.ui.widget.VisImageButton
import com.kotcrab.vis.ui.widget.VisLabel
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.CasinoButton
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.CasinoInitMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.CasinoOutcomeMessage
import com.jalvera.game.client.entity.player.OurPlayer
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.map.MapManager
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.PBOWindow
import com.jalvera.game.client.ui.dialogs.PokemonUIUtils
import com.jalvera.game.client.ui.dialogs.RectangularGridGroup
import com.jalvera.game.client.ui.dialogs.UIUtils
import com.jalvera.game.client.ui.dialogs.speech.PBOYesNoDialog
import com.jalvera.game.client.ui.hud.HUDManager
import com.jalvera.game.client.ui.widget.AutoScrollPane
import com.jalvera.game.client.util.applyStyleToNinePatchPopupWindow
import kotlin.math.ceil

class SlotsDialog(
    private val casinoInitMessage: CasinoInitMessage,
    internal val ourPlayer: OurPlayer,
    mapManager: MapManager,
    private val hudManager: HUDManager
) :
    PBOWindow(mapManager) {

    private lateinit var logsTable: VisTable

    private val slotIconsBySlotMap = createDrawableTable(this.casinoInitMessage)

    private val multiplierTable = createMultiplierTable(this.casinoInitMessage)

    private val baseRewardMap = createBaseRewardTable(this.casinoInitMessage)

    private val slot1Image = VisImage()

    private val slot2Image = VisImage()

    private val slot3Image = VisImage()

    private var slot1ImageId = 1

    private var slot2ImageId = 1

    private var slot3ImageId = 1

    private lateinit var scrollPane: AutoScrollPane

    private lateinit var buttonGroup: ButtonGroup<SpinButton>

    private lateinit var moneySpentInCurrentSessionHeaderLabel: VisLabel
    private lateinit var moneySpentInCurrentSessionValueLabel: VisLabel

    private lateinit var cashInHandHeaderLabel: VisLabel
    private lateinit var cashInHandValueLabel: VisLabel

    private lateinit var tokensMadeInCurrentSessionHeaderLabel: VisLabel
    private lateinit var tokensMadeInCurrentSessionValueLabel: VisLabel

    private var moneySpentInSession = 0
    private var tokensMadeInThisSession = 0

    internal var running = false

    init {
        background = UIUtils.getNinePatch("tooltip_green")
        val content = createContent()
        add(content)

        val title = UIUtils.getLabel(
            LocaleService.COMMON.get("casino_slots"),
            "assets/ui/font/tc_fonts/tc_default_medium.ttf",
            Color.GOLD
        )
        title.setAlignment(Align.center)
        val titleContainerTable = VisTable()
        // Right padding equal to the title's width offsets the help button added after it, keeping
        // the title visually centred over the content.
        titleContainerTable.add(title).padRight(title.width)
        titleTable.add(titleContainerTable).expandX().width(content.minWidth).center()

        val helpButton = UIUtils.getTintedButton(Color.YELLOW, false)

        helpButton.add(
            UIUtils.getLabel(
                LocaleService.COMMON.get("help"),
                "assets/ui/font/Dosis-Bold.ttf",
                Color.WHITE
            )
        )

        titleTable.add(helpButton)
        helpButton.addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent, actor: Actor) {
                helpButton.stage.addActor(buildHelpTable())
            }
        })
        applyStyleToNinePatchPopupWindow()
        isModal = false
        pack()
    }

    private fun createContent(): VisTable {
        val root = VisTable()

        val leftTable = VisTable()

        val slotsTable = buildSlotsTable()

        leftTable.add(slotsTable).row()
        leftTable.add().height(20f).row()

        val buttonsTable = buildButtonsAndDisclaimerTable()
        leftTable.add(buttonsTable).grow().row()
        leftTable.add().height(20f).row()
        root.add(leftTable)
        root.addSeparator(true).growY()
        val rightTable = VisTable()
        rightTable.add(createCurrentSessionTable()).width(260f).growY().top().row()
        rightTable.addSeparator().growX()
        rightTable.add(buildLogsTable()).width(260f).growY().top().row()
        root.add(rightTable).padRight(1f)
        return root
    }

    private fun buildLogsTable(): VisTable {
        val root = VisTable()
        root.add(
            UIUtils.getLabel(
                LocaleService.COMMON.get("casino_logs"),
                "assets/ui/font/tc_fonts/tc_default_12.ttf", Color.GOLD
            )
        ).row()
        root.add(createLogsContent())
        return root
    }

    private fun createLogsContent(): VisTable {
        logsTable = VisTable()

        scrollPane = UIUtils.getBasicScrollPane(logsTable)
        scrollPane.setScrollingDisabled(false, false)
        val contentRoot = VisTable()
        contentRoot.add(scrollPane).width(260f).height(140f).top()

        // Scroll focus can only be set once the window has a stage, so it is deferred until the
        // window is added.
        addAddedInStageAction {
            stage.scrollFocus = scrollPane
        }

        return contentRoot
    }

    private fun createCurrentSessionTable(): VisTable {
        val root = VisTable()

        moneySpentInCurrentSessionHeaderLabel =
            UIUtils.getLabel(
                LocaleService.COMMON.get("casino_spent"),
                "assets/ui/font/Dosis-Bold.ttf",
                Color.WHITE
            )
        cashInHandHeaderLabel =
            UIUtils.getLabel(
                LocaleService.COMMON.get("casino_wallet"),
                "assets/ui/font/Dosis-Bold.ttf",
                Color.WHITE
            )
        tokensMadeInCurrentSessionHeaderLabel =
            UIUtils.getLabel(
                LocaleService.COMMON.get("casino_tokens"),
                "assets/ui/font/Dosis-Bold.ttf",
                Color.WHITE
            )
        moneySpentInCurrentSessionValueLabel =
            UIUtils.getLabel(
                "",
                "assets/ui/font/Dosis-Bold.ttf",
                Color.WHITE
            )

        cashInHandValueLabel =
            UIUtils.getLabel(
                "",
                "assets/ui/font/Dosis-Bold.ttf",
                Color.WHITE
            )

        tokensMadeInCurrentSessionValueLabel =
            UIUtils.getLabel(
                "",
                "assets/ui/font/Dosis-Bold.ttf",
                Color.WHITE
            )


        root.add(
            UIUtils.getLabel(
                LocaleService.COMMON.get("current_casino_session_data"),
                "assets/ui/font/Dosis-Bold.ttf",
                Color.GOLD
            )
        ).row()
        root.add().height(20f).row()

        root.add(
            createLabelRow(cashInHandHeaderLabel, cashInHandValueLabel)
        ).center()
            .row()

        root.add(
            createLabelRow(moneySpentInCurrentSessionHeaderLabel, moneySpentInCurrentSessionValueLabel)
        ).center()
            .row()

        root.add(
            createLabelRow(tokensMadeInCurrentSessionHeaderLabel, tokensMadeInCurrentSessionValueLabel)
        ).center()
            .row()

        root.top()

        updateValuesOfCurrentSessionLabels()

        return root
    }

    private fun createLabelRow(headerLabel: VisLabel, valueLabel: VisLabel): VisTable {
        val root = VisTable()
        root.add(headerLabel).width(95f)
        root.add(valueLabel).width(40f)
        return root
    }

    /**
     * The wallet value is read from the player each time, while spent and tokens are this window's
     * own session counters, starting at zero.
     */
    private fun updateValuesOfCurrentSessionLabels() {
        moneySpentInCurrentSessionValueLabel.setText(moneySpentInSession)
        cashInHandValueLabel.setText(ourPlayer.money)
        tokensMadeInCurrentSessionValueLabel.setText(tokensMadeInThisSession)
    }

    internal fun buildHelpTable(): PBOWindow {
        val window = PBOWindow()
        window.background = UIUtils.getNinePatch("tooltip_blue")
        window.add(createHelpContent()).pad(10f)
        window.pack()
        window.isMovable = true
        window.isModal = true
        window.closeOnEscape()
        window.centerWindow()
        window.addCloseButton()
        window.updateToFancyCancelButton()
        window.padTop(16f)
        window.closeDialogWhenClickedOutside()

        // The help window is a separate stage actor, so it is removed along with this dialog when
        // the dialog closes.
        addClosingAction {
            window.remove()
        }
        return window
    }

    private fun createHelpContent(): VisTable {
        val root = VisTable()
        val headerTable = VisTable()

        val combinationsLabel = UIUtils.getLabel(
            LocaleService.COMMON.get("combinations"),
            "assets/ui/font/Dosis-Bold.ttf",
            Color.GOLD
        )
        combinationsLabel.setAlignment(Align.center)
        headerTable.add(

            combinationsLabel
        ).width(200f)
        headerTable.add().width(4f)

        for (casinoButton in casinoInitMessage.buttonsList) {
            val spinValueLabel =
                UIUtils.getLabel(
                    LocaleService.COMMON.get("spin_value", casinoButton.buttonValue),
                    "assets/ui/font/Dosis-Bold.ttf",
                    Color.GOLD
                )

            spinValueLabel.setAlignment(Align.center)
            headerTable.add(
                spinValueLabel
            ).width(120f)
            headerTable.add().width(4f)
        }

        root.add(headerTable).row()

        for (entry in multiplierTable.entries) {
            val contentRow = VisTable()
            val imageTable = VisTable()
            imageTable.add(VisImage(slotIconsBySlotMap[entry.key])).width(48f).height(48f)
            imageTable.add(VisImage(slotIconsBySlotMap[entry.key])).width(48f).height(48f)
            imageTable.add(VisImage(slotIconsBySlotMap[entry.key])).width(48f).height(48f)
            contentRow.add(imageTable).width(200f)
            contentRow.add().width(4f)
            for (casinoButton in casinoInitMessage.buttonsList) {
                val tokensLabel =
                    UIUtils.getLabel(
                        LocaleService.COMMON.get(
                            "casino_tokens_help", baseRewardMap[casinoButton.buttonId]!! * entry.value
                        ).toString(), "assets/ui/font/Dosis-Bold.ttf", Color.WHITE
                    )
                tokensLabel.setAlignment(Align.center)
                contentRow.add(
                    tokensLabel
                ).width(120f)
                contentRow.add().width(4f)
            }

            root.add(contentRow).row()
        }

        // Rows for two matching symbols, with the reward scaled by the server-given fraction
        for (entry in multiplierTable.entries) {
            val contentRow = VisTable()
            val imageTable = VisTable()
            imageTable.add(VisImage(slotIconsBySlotMap[entry.key])).width(48f).height(48f)
            imageTable.add(VisImage(slotIconsBySlotMap[entry.key])).width(48f).height(48f)
            // The third icon uses shuffle icon 0 to stand for any non-matching symbol.
            imageTable.add(VisImage(PokemonUIUtils.getShuffleIconDrawable(0))).width(48f).height(48f)
            contentRow.add(imageTable).width(200f)
            contentRow.add().width(4f)
            for (casinoButton in casinoInitMessage.buttonsList) {
                val tokensLabel =
                    UIUtils.getLabel(
                        LocaleService.COMMON.get(
                            "casino_tokens_help", ceil(
                                baseRewardMap[casinoButton.buttonId]!! * entry.value * (casinoInitMessage.numeratorFor2SymbolMatching.toDouble() / casinoInitMessage.denominatorFor2SymbolMatching)
                            ).toInt()
                        ).toString(), "assets/ui/font/Dosis-Bold.ttf", Color.WHITE
                    )
                tokensLabel.setAlignment(Align.center)
                contentRow.add(
                    tokensLabel
                ).width(120f)
                contentRow.add().width(4f)
            }

            root.add(contentRow).row()
        }


        return root
    }

    private fun buildButtonsAndDisclaimerTable(): VisTable {
        val root = VisTable()

        val group = RectangularGridGroup(100, 20, 4)
        buttonGroup = ButtonGroup()
        // Setting both check counts to zero means the group never keeps a button checked. It only
        // collects the buttons so they can all be disabled or re-enabled together.
        buttonGroup.setMaxCheckCount(0)
        buttonGroup.setMinCheckCount(0)
        for (casinoButtonMessage in casinoInitMessage.buttonsList) {

            val style = UIUtils.getTintedButton(if (casinoButtonMessage.buttonValue < 10000) Color.GREEN else Color.RED, false).style
            val spinButton = SpinButton(style, casinoButtonMessage)

            spinButton.addListener(object : ChangeListener() {
                override fun changed(event: ChangeEvent, actor: Actor) {
                    // A spin starts only when none is pending and the player can afford the
                    // button. This is checked again at click time because the disabled state is
                    // set only when the buttons are built and after each outcome.
                    if (!running && ourPlayer.money >= casinoButtonMessage.buttonValue) {
                        // Spins of 10000 or more need confirmation in a yes/no dialog. Cheaper
                        // spins run at once. The same threshold colours the button red instead of
                        // green.
                        if (casinoButtonMessage.buttonValue >= 10000) {
                            val pboYesNoDialog = PBOYesNoDialog(
                                LocaleService.COMMON.get("spin", casinoButtonMessage.buttonValue),
                                LocaleService.COMMON.get("spin_confirmation", casinoButtonMessage.buttonValue),
                                object : PBOYesNoDialog.OnlyYesTask {
                                    override fun yes() {
                                        executeSpin(spinButton, casinoButtonMessage)
                                    }

                                }
                            )



                            spinButton.stage.addActor(pboYesNoDialog.fadeIn())
                        } else {
                            executeSpin(spinButton, casinoButtonMessage)
                        }


                    }

                }
            })
            buttonGroup.add(spinButton)
            spinButton.add(
                UIUtils.getLabel(
                    LocaleService.COMMON.get("spin", casinoButtonMessage.buttonValue),
                    "assets/ui/font/Dosis-Bold.ttf",
                    Color.WHITE
                )
            )
            group.addActor(spinButton)

            // Buttons the player cannot afford when the window opens start disabled.
            if (ourPlayer.money < casinoButtonMessage.buttonValue) {
                spinButton.isDisabled = true
            }
        }


        root.add(group).width(216f).row()

        val disclaimerLabel =
            UIUtils.getLabel(
                LocaleService.COMMON.get("gamble_disclaimer"),
                "assets/ui/font/Dosis-Bold.ttf",
                Color.RED
            )
        disclaimerLabel.setWrap(true)

        root.add().height(16f).row()
        root.add(disclaimerLabel).width(400f)
        return root
    }

    /**
     * The spin request is sent first, then running is set so the reels start cycling. The window
     * cannot be closed and every spin button is disabled until handleCasinoOutcomeMessage runs,
     * which blocks a second roll while one is pending.
     */
    internal fun executeSpin(spinButton: SpinButton, casinoButtonMessage: CasinoButton) {
        networkService.sendTcp(messageFactory.getCasinoRollMessage(casinoButtonMessage.buttonId))
        running = true
        setCanClose(false)
        spinButton.buttonGroup.buttons.forEach { it.isDisabled = true }
    }

    private fun buildSlotsTable(): VisTable {
        val root = VisTable()

        // All three reels show the symbol of order 1 until the first outcome arrives, matching the
        // starting reel ids of 1.
        slot1Image.drawable = slotIconsBySlotMap[1]
        slot2Image.drawable = slotIconsBySlotMap[1]
        slot3Image.drawable = slotIconsBySlotMap[1]

        val slot1Table = object : VisTable() {
            private var delta = 0.0
            // While a spin is pending, each reel advances to the next symbol once the accumulated
            // time passes imageChangeDelta (0.4). Every frame also adds a random 0 to 0.1, so the
            // three reels drift apart instead of changing in step.
            override fun act(delta: Float) {
                if (running) {
                    slot1Image.drawable = slotIconsBySlotMap[slot1ImageId]
                    this.delta += delta + Math.random() / 10
                    if (this.delta > imageChangeDelta) {
                        this.delta = 0.0
                        // Symbol ids run from 1 to 7 and wrap back to 1, so the map built from
                        // symbolsList is expected to hold orders 1 through 7. A missing order
                        // gives a null drawable.
                        slot1ImageId++
                        if (slot1ImageId > 7) {
                            slot1ImageId = 1
                        }
                    }
                }
                super.act(delta)
            }
        }
        val slot2Table = object : VisTable() {
            private var delta = 0.0
            override fun act(delta: Float) {
                if (running) {
                    slot2Image.drawable = slotIconsBySlotMap[slot2ImageId]
                    this.delta += delta + Math.random() / 10
                    if (this.delta > imageChangeDelta) {
                        this.delta = 0.0
                        slot2ImageId++
                        if (slot2ImageId > 7) {
                            slot2ImageId = 1
                        }
                    }

                }
                super.act(delta)
            }
        }
        val slot3Table = object : VisTable() {
            private var delta = 0.0
            override fun act(delta: Float) {
                if (running) {
                    slot3Image.drawable = slotIconsBySlotMap[slot3ImageId]

                    this.delta += delta + Math.random() / 10
                    if (this.delta > imageChangeDelta) {
                        this.delta = 0.0
                        slot3ImageId++
                        if (slot3ImageId > 7) {
                            slot3ImageId = 1
                        }
                    }

                }
                super.act(delta)
            }
        }

        slot1Table.add(slot1Image)
        slot2Table.add(slot2Image)
        slot3Table.add(slot3Image)


        root.add().width(20f)
        root.add(slot1Table)
        root.add(slot2Table)
        root.add(slot3Table)
        root.add().width(20f)

        return root
    }

    fun handleCasinoOutcomeMessage(message: CasinoOutcomeMessage) {
        run {
            // The result is applied one second after it arrives, so the reels keep cycling for at
            // least that long before they stop on the server's symbols.
            addAction(Actions.delay(1f, Actions.run {
                val slot1Result = message.slot1Result
                val slot2Result = message.slot2Result
                val slot3Result = message.slot3Result
                val wonItems = message.wonItemsWithLatestQuantityList
                val playerManager = ClientModule.getPlayerManager()
                var totalTokensWonInThisSpin = 0
                if (wonItems.isNotEmpty()) {
                    for (wonItem in wonItems) {
                        // 2031 is the casino token item
                        if (wonItem.itemId == 2031) {
                            val currentQuantity = ourPlayer.bag.getItem(wonItem.itemId)
                                .map { it.quantity }.orElse(0)
                            // The server sends the bag's new total for each won item, not the
                            // amount won, so the tokens gained this spin are that total minus what
                            // the bag held before. Example: bag holds 40 tokens, message says 55,
                            // so 15 were won. This must run before handleItemReceivedMessage,
                            // which writes the new total into the bag; after it the difference
                            // would be zero.
                            val newQuantity = wonItem.quantity - currentQuantity
                            totalTokensWonInThisSpin += newQuantity
                            tokensMadeInThisSession += newQuantity
                        }

                        playerManager.handleItemReceivedMessage(wonItem)
                    }
                }
                // Clearing running stops the three reel tables from overwriting their images, so
                // the result drawables set just below stay in place.
                running = false
                setCanClose(true)
                slot1Image.drawable = slotIconsBySlotMap[slot1Result]
                slot2Image.drawable = slotIconsBySlotMap[slot2Result]
                slot3Image.drawable = slotIconsBySlotMap[slot3Result]
                // Each button is re-enabled only if the money left still covers its price, so
                // buttons the player can no longer afford stay disabled.
                buttonGroup.buttons.forEach { it.reinit() }
                // The player's money is taken from the server's reported balance rather than
                // computed here, so the wallet label and the HUD match the server.
                ourPlayer.money = message.moneyLeftWithPlayer
                // The session total adds what the server says it charged, not the face value of
                // the button that was pressed.
                moneySpentInSession += message.cashToDeduct
                updateValuesOfCurrentSessionLabels()
                updateLogsTable(message, totalTokensWonInThisSpin)
                hudManager.moneyUpdated()
            }))
        }
    }

    private fun updateLogsTable(
        message: CasinoOutcomeMessage,
        totalTokensWonInThisSpin: Int
    ) {
        val content = VisTable()
        // A spin counts as a win in the log whenever any item came back, not only casino tokens.
        val logsColor: Color = if (message.wonItemsWithLatestQuantityCount > 0) Color.GREEN else Color.RED
        content.add(
            UIUtils.getLabel(
                LocaleService.COMMON.get("spin_for", message.cashToDeduct),
                "assets/ui/font/Dosis-Bold.ttf",
                logsColor
            )
        )
        content.add().width(2f)
        val imageTable = VisTable()
        imageTable.add(VisImage(slotIconsBySlotMap[message.slot1Result])).height(48f)
            .width(48f)
        imageTable.add(VisImage(slotIconsBySlotMap[message.slot2Result])).height(48f)
            .width(48f)
        imageTable.add(VisImage(slotIconsBySlotMap[message.slot3Result])).height(48f)
            .width(48f)
        content.add(imageTable)
        content.add().width(2f)
        content.add(
            UIUtils.getLabel(
                LocaleService.COMMON.get("won_tokens", totalTokensWonInThisSpin),
                "assets/ui/font/Dosis-Bold.ttf",
                logsColor
            )
        )
        content.top()

        logsTable.add(content).expandY().top().row()

        // Scrolls to the bottom so the newest log entry is visible.
        scrollPane.setScrollPercentY(100f)
    }

    inner class SpinButton(style: VisImageButton.VisImageButtonStyle, val casinoButton: CasinoButton) :
        VisImageButton(style) {
        fun reinit() {
            // Called after each outcome, once the new balance has been stored, so affordability is
            // judged on the money left.
            isDisabled = ourPlayer.money < casinoButton.buttonValue
        }
    }

    /**
     * Maps each symbol's order, the same value used for reel positions and outcome results, to its
     * icon drawable. A later symbol with a duplicate order replaces the earlier one.
     */
    private fun createDrawableTable(casinoInitMessage: CasinoInitMessage): Map<Int, TextureRegionDrawable> {
        val toReturn: MutableMap<Int, TextureRegionDrawable> =
            mutableMapOf()

        for (casinoSymbolData in casinoInitMessage.symbolsList) {
            toReturn[casinoSymbolData.order] =
                PokemonUIUtils.getShuffleIconDrawable(casinoSymbolData.shuffleIconId)
        }

        return toReturn
    }

    private fun createMultiplierTable(casinoInitMessage: CasinoInitMessage): Map<Int, Int> {
        // Keyed by symbol order, like the drawable map, so both help sections can look up icons
        // with the same key. A duplicate order keeps the last multiplier.
        return casinoInitMessage.symbolsList.associate { it.order to it.multiplier }
    }

    private fun createBaseRewardTable(casinoInitMessage: CasinoInitMessage): Map<Int, Int> {
        // Keyed by button id, which is what the help rows look up. The roll message also sends the
        // button id.
        return casinoInitMessage.buttonsList.associate { it.buttonId to it.rewardTokenValue }
    }

    companion object {

        private val networkService = ClientModule.getNetworkService()
        private val messageFactory = ClientModule.getMessageFactory()

        private const val imageChangeDelta = 0.4
    }
}
