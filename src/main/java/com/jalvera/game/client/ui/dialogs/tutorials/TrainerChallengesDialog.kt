/*
 * A modal window that lists trainer challenge categories as a column of toggle buttons on the left
 * and shows the selected challenge on the right. Challenge data is loaded once, when the dialog is
 * built. Checking a category button calls displayChallenge, which tears down the previous content
 * provider, renders the challenge's static sections into a scroll pane, and builds a new provider
 * chosen by the challenge category. Network responses come in through the handle methods, which
 * forward only to a provider of the matching type. Closing disposes the current provider and
 * notifies the service.
 */
package com.jalvera.game.client.ui.dialogs.tutorials

import com.badlogic.gdx.Input
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.common.network.message.NetworkProtocol
import com.jalvera.common.network.message.NetworkProtocolV2
import com.jalvera.game.client.entity.player.OurPlayer
import com.jalvera.game.client.map.MapManager
import com.jalvera.game.client.ui.dialogs.DialogColors
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.PBOWindow
import com.jalvera.game.client.ui.dialogs.UIUtils
import com.jalvera.game.client.util.V2UI
import com.jalvera.game.client.util.toPBOLabel

class TrainerChallengesDialog(
    mapManager: MapManager,
    private val uiStage: Stage,
    private val service: TrainerChallengesDialogService,
    private val ourPlayer: OurPlayer
) : PBOWindow(mapManager) {

    private val localeService = LocaleService.COMMON

    private var contentContainer: VisTable? = null
    private var currentContentProvider: ChallengeContentProvider? = null
    /**
     * Null when loading fails; in that case the category panel shows an error label, no buttons
     * exist, and the init block displays nothing.
     */
    private val challengesData: TrainerChallengesData? = TrainerChallengeLoader.load()

    init {
        setupWindow()
        val content = createContent()
        add(content).pad(CONTENT_PADDING)
        padTop(16f)

        addCenteredTitleWithCloseButtonCommon(
            localeService["trainer_challenges"].toPBOLabel("assets/ui/font/toxigenesis.ttf", 16, V2UI.COLOR_HEADER),
            -8,
            20
        )

        updateCloseButtonStyle(V2UI.closeButtonStyle())
        closeDialogWhenClickedOutside()
        pack()

        // Runs after pack(), so the fixed size replaces the packed size. Width check: 180 for
        // categories, plus 10 gap, plus 570 for content, plus 12 padding on each side gives 784,
        // which fits inside 800.
        setSize(DIALOG_WIDTH, DIALOG_HEIGHT)
        centerWindow()

        uiStage.addActor(fadeIn())

        // Shows the first challenge in the order the loader returned, not sorted by order.
        // displayChallenge clears anything already shown, so this replaces whatever the checked
        // category button displayed while the panel was being built.
        challengesData?.challenges?.firstOrNull()?.let { firstChallenge ->
            displayChallenge(firstChallenge)
        }
    }

    private fun setupWindow() {
        setBackground(V2UI.getBackgroundForDialogsWithTint())
        isModal = true
        isMovable = true
        closeOnEscape()
    }

    private fun createContent(): VisTable {
        val root = VisTable().apply { top() }

        val mainLayout = VisTable().apply {
            top()

            // The content panel must exist before the category buttons can select a challenge
            val contentPanel = createContentPanel()
            val categoryPanel = createCategoryPanel()

            // The category panel is created second but added first, so it still sits in the left
            // cell.
            add(categoryPanel).width(CATEGORY_PANEL_WIDTH).fillY().top().padRight(10f)

            add(contentPanel).width(CONTENT_WIDTH).height(CONTENT_HEIGHT).top()
        }

        root.add(mainLayout).expand().fill()
        return root
    }

    private fun createCategoryPanel(): VisTable {
        return VisTable().apply {
            top()

            val buttonGroup = ButtonGroup<Button>()
            // With at most one and at least one checked, the group behaves like radio buttons, and
            // one category always stays selected. Checking another button unchecks the previous
            // one.
            buttonGroup.setMaxCheckCount(1)
            buttonGroup.setMinCheckCount(1)

            val data = challengesData
            if (data != null) {
                // Buttons are stacked top to bottom by ascending order, regardless of their order
                // in the loaded list.
                data.challenges.sortedBy { it.order }.forEach { challenge ->
                    val button = createCategoryButton(challenge)
                    buttonGroup.add(button)
                    add(button).width(CATEGORY_PANEL_WIDTH).height(CATEGORY_BUTTON_HEIGHT).padBottom(CATEGORY_BUTTON_SPACING).row()

                    // Setting isChecked from code fires the button's ChangeListener (libGDX
                    // default), so displayChallenge runs during panel construction. That is why
                    // contentContainer must already be set. If no challenge has order 0, this
                    // branch never runs.
                    if (challenge.order == 0) {
                        button.isChecked = true
                    }
                }

                // Passes an always-true condition and a key filter that matches only TAB, together
                // with the same button group the categories use.
                UIUtils.applyKeyPressListenerOnButtonBar(
                    this@TrainerChallengesDialog,
                    { true },
                    { it == Input.Keys.TAB },
                    buttonGroup
                )
            } else {
                add("Failed to load data".toPBOLabel(
                    "assets/ui/font/Tauri-Regular.ttf",
                    12,
                    DialogColors.ERROR
                )).center().expand()
            }
        }
    }

    private fun createCategoryButton(challenge: ChallengeInfo): TextButton {
        // The title is resolved once, when the button is created, so a later language change does
        // not relabel existing buttons.
        val title = challenge.title.get(currentLanguage)

        return V2UI.SquareTextButtonBuilder().apply {
            text = title
            fontSize = 12
            canBeChecked = true
            tintColor = DialogColors.INFO
        }.build().apply {
            addListener(object : ChangeListener() {
                override fun changed(event: ChangeEvent, actor: Actor) {
                    // ChangeListener fires on both check and uncheck. The guard ensures that only
                    // the newly checked button redraws the content, while the button the group
                    // unchecks does nothing.
                    if (this@apply.isChecked) {
                        displayChallenge(challenge)
                    }
                }
            })
        }
    }

    private fun createContentPanel(): VisTable {
        return VisTable().apply {
            top()

            val container = VisTable().apply {
                top()
                pad(10f)
            }
            // Kept so displayChallenge can find the panel. Until this runs, or after close()
            // clears it, displayChallenge does nothing.
            contentContainer = container

            add(container).width(CONTENT_WIDTH).height(CONTENT_HEIGHT).top()
        }
    }

    /**
     * Callable from outside the class as well as from the category buttons. The old provider gets
     * onHide() before the container is cleared, then a fresh provider is built for every call,
     * even when the same challenge is shown again.
     */
    internal fun displayChallenge(challenge: ChallengeInfo) {
        contentContainer?.let { container ->
            currentContentProvider?.onHide()

            container.clear()
            currentContentProvider = null

            // Upper area holds the static description, lower area the provider-driven content
            val staticContentHeight = 140f
            // The fixed heights add up to the panel height: 140 static + 10 spacing + 430 dynamic
            // = 580, which equals CONTENT_HEIGHT.
            val dynamicContentHeight = 430f
            val spacing = 10f

            val staticContentTable = VisTable().apply {
                top()

                if (challenge.sections.isNotEmpty()) {
                    displayStaticContent(this, challenge)
                } else {
                    add("Content coming soon!".toPBOLabel(
                        "assets/ui/font/Tauri-Regular.ttf",
                        14,
                        Color.GRAY
                    )).center().expand().padTop(20f)
                }
            }

            val staticScrollPane = V2UI.getScrollPane(staticContentTable).apply {
                setOverscroll(false, false)
                setFadeScrollBars(false)
                // Horizontal scrolling is off and vertical is on, so a long description scrolls
                // inside its 140-pixel area instead of pushing the provider content down.
                setScrollingDisabled(true, false)
            }
            container.add(staticScrollPane).width(CONTENT_WIDTH).height(staticContentHeight).top().row()
            container.add().height(spacing).row()

            val dynamicContentTable = VisTable().apply {
                top()
            }

            // The when has no else branch, so it must list every ChallengeCategory. A new category
            // will not compile until it gets a provider here. Only the VS Seeker provider receives
            // the player.
            currentContentProvider = when (challenge.category) {
                ChallengeCategory.DAILY_CHALLENGES -> DailyActivityContentProvider(uiStage, CONTENT_WIDTH, dynamicContentHeight)

                ChallengeCategory.VS_SEEKERS -> VSSeekerContentProvider(uiStage, CONTENT_WIDTH, dynamicContentHeight, ourPlayer)

                ChallengeCategory.GYM_REBATTLES -> GymLeaderContentProvider(uiStage, CONTENT_WIDTH, dynamicContentHeight)

                ChallengeCategory.WORLD_BOSS -> WorldBossContentProvider(uiStage, CONTENT_WIDTH, dynamicContentHeight)

                ChallengeCategory.REGIS_CAVES -> RegisContentProvider(uiStage, CONTENT_WIDTH, dynamicContentHeight)

                ChallengeCategory.MONKS -> MonkContentProvider(uiStage, CONTENT_WIDTH, dynamicContentHeight)

                ChallengeCategory.LAKE_TRIO_CAVES -> LakeTrioContentProvider(uiStage, CONTENT_WIDTH, dynamicContentHeight)

                ChallengeCategory.BATTLE_FRONTIER -> BattleFrontierContentProvider(uiStage, CONTENT_WIDTH, dynamicContentHeight)

                ChallengeCategory.BATTLE_TOWER -> BattleTowerContentProvider(uiStage, CONTENT_WIDTH, dynamicContentHeight)

                ChallengeCategory.OTHER_NPCS -> OtherContentProvider(uiStage, CONTENT_WIDTH, dynamicContentHeight)

                ChallengeCategory.HEX_MANIACS -> HexManiacContentProvider(uiStage, CONTENT_WIDTH, dynamicContentHeight)

                ChallengeCategory.CHAMPIONS -> ChampionContentProvider(uiStage, CONTENT_WIDTH, dynamicContentHeight)
            }

            // The provider fills its table before onShow() is called, and the table is added to
            // the container last.
            currentContentProvider?.createContent(dynamicContentTable, challenge)
            currentContentProvider?.onShow()

            container.add(dynamicContentTable).width(CONTENT_WIDTH).height(dynamicContentHeight).top()
        }
    }

    /**
     * Appends a header label, then one row per section in list order. Every row is left-aligned
     * and followed by .row(), so the sections stack vertically.
     */
    private fun displayStaticContent(container: VisTable, challenge: ChallengeInfo) {
        container.apply {
            val title = challenge.title.get(currentLanguage)
            add(title.toPBOLabel(
                "assets/ui/font/toxigenesis.ttf",
                18,
                V2UI.COLOR_HEADER
            )).left().padBottom(10f).row()

            challenge.sections.forEach { section ->
                when (section.type) {
                    SectionType.TEXT -> {
                        // A TEXT or HEADING section whose text is null adds nothing, and no error
                        // is raised.
                        section.text?.let {
                            val text = it.get(currentLanguage)
                            val textLabel = text.toPBOLabel(
                                "assets/ui/font/Tauri-Regular.ttf",
                                14,
                                DialogColors.TEXT_PRIMARY
                            )
                            textLabel.setWrap(true)
                            // Wrapping needs an explicit cell width. 550 keeps the label inside
                            // the 570-wide content column.
                            add(textLabel).width(550f).left().padBottom(10f).row()
                        }
                    }

                    SectionType.HEADING -> {
                        section.text?.let {
                            val heading = it.get(currentLanguage)
                            add(heading.toPBOLabel(
                                "assets/ui/font/toxigenesis.ttf",
                                16,
                                DialogColors.HEADER
                            )).left().padTop(10f).padBottom(8f).row()
                        }
                    }

                    SectionType.LIST -> {
                        section.items?.let { items ->
                            val listContainer = VisTable().apply {
                                left()
                                items.forEach { item ->
                                    val bullet = "•".toPBOLabel(
                                        "assets/ui/font/Tauri-Regular.ttf",
                                        14,
                                        DialogColors.INFO
                                    )
                                    val itemText = item.text.get(currentLanguage)
                                    val textLabel = itemText.toPBOLabel(
                                        "assets/ui/font/Tauri-Regular.ttf",
                                        14,
                                        DialogColors.TEXT_PRIMARY
                                    )
                                    textLabel.setWrap(true)
                                    // 520 for the text plus 8 padding and the bullet keeps each
                                    // list row near the 550 used for plain paragraphs.
                                    val textWidth = 520f
                                    val itemRow = VisTable()
                                    // The bullet is top-aligned so it stays beside the first line
                                    // when the item text wraps.
                                    itemRow.add(bullet).padRight(8f).top()
                                    itemRow.add(textLabel).width(textWidth).left().expandX()
                                    add(itemRow).left().padBottom(6f).row()
                                }
                            }
                            add(listContainer).left().padBottom(10f).row()
                        }
                    }

                    // IMAGE sections only get a placeholder label; no field of the section is
                    // read.
                    SectionType.IMAGE -> {
                        add("[Image]".toPBOLabel(
                            "assets/ui/font/Tauri-Regular.ttf",
                            12,
                            Color.GRAY
                        )).left().padBottom(10f).row()
                    }
                }
            }
        }
    }

    /**
     * Each handler below casts the current provider to one type and does nothing on a mismatch. A
     * response that arrives after the user switched categories, or after close(), is silently
     * dropped.
     */
    fun handleVSSeekerResponse(message: NetworkProtocol.NetworkMessage.AvailableVSSeekerResponseMessage) {
        (currentContentProvider as? VSSeekerContentProvider)?.handleVSSeekerResponse(message)
    }

    /**
     * Several handlers take the same RechallengeableNpcView message type. Which provider receives
     * it depends on which handler the caller invokes and on the provider currently shown, not on
     * the message contents.
     */
    fun handleChampionResponse(message: NetworkProtocolV2.NetworkMessageV2.RechallengeableNpcViewResponseMessage) {
        (currentContentProvider as? ChampionContentProvider)?.handleChampionResponse(message)
    }

    fun handleGymLeaderResponse(message: NetworkProtocolV2.NetworkMessageV2.RechallengeableNpcViewResponseMessage) {
        (currentContentProvider as? GymLeaderContentProvider)?.handleGymLeaderResponse(message)
    }

    fun handleHexManiacResponse(message: NetworkProtocolV2.NetworkMessageV2.RechallengeableNpcViewResponseMessage) {
        (currentContentProvider as? HexManiacContentProvider)?.handleHexManiacResponse(message)
    }

    fun handleWorldBossResponse(message: NetworkProtocolV2.NetworkMessageV2.RechallengeableNpcViewResponseMessage) {
        (currentContentProvider as? WorldBossContentProvider)?.handleWorldBossResponse(message)
    }

    fun handleRegisResponse(message: NetworkProtocolV2.NetworkMessageV2.RechallengeableNpcViewResponseMessage) {
        (currentContentProvider as? RegisContentProvider)?.handleRegisResponse(message)
    }

    fun handleMonkResponse(message: NetworkProtocolV2.NetworkMessageV2.RechallengeableNpcViewResponseMessage) {
        (currentContentProvider as? MonkContentProvider)?.handleMonkResponse(message)
    }

    fun handleLakeTrioResponse(message: NetworkProtocolV2.NetworkMessageV2.RechallengeableNpcViewResponseMessage) {
        (currentContentProvider as? LakeTrioContentProvider)?.handleLakeTrioResponse(message)
    }

    /**
     * Battle Frontier and Battle Tower use their own message types, unlike the NPC-based
     * categories above.
     */
    fun handleBattleFrontierResponse(message: NetworkProtocolV2.NetworkMessageV2.BattleFrontierViewResponseMessage) {
        (currentContentProvider as? BattleFrontierContentProvider)?.handleBattleFrontierResponse(message)
    }

    fun handleBattleTowerResponse(message: NetworkProtocolV2.NetworkMessageV2.BattleTowerViewResponseMessage) {
        (currentContentProvider as? BattleTowerContentProvider)?.handleBattleTowerResponse(message)
    }

    fun handleOtherResponse(message: NetworkProtocolV2.NetworkMessageV2.RechallengeableNpcViewResponseMessage) {
        (currentContentProvider as? OtherContentProvider)?.handleOtherResponse(message)
    }

    /**
     * Daily activity details use the older NetworkProtocol message family, as the VS Seeker
     * response does.
     */
    fun handleDailyActivityResponse(message: NetworkProtocol.NetworkMessage.DailyActivityDetailsResponseMessage) {
        (currentContentProvider as? DailyActivityContentProvider)?.handleDailyActivityResponse(message)
    }

    /**
     * Only the current provider is disposed. Clearing both references afterwards makes any later
     * displayChallenge call or response handler do nothing.
     */
    override fun close() {
        currentContentProvider?.dispose()
        currentContentProvider = null
        contentContainer = null

        // The service is notified before the window's own close logic runs.
        service.onDialogClosed()
        super.close()
    }

    /**
     * Read on every access, so each label uses the locale in effect at the moment it is built.
     */
    private val currentLanguage: String
        get() = LocaleService.getGameLocaleKey()

    companion object {
        private const val DIALOG_WIDTH = 800f
        private const val DIALOG_HEIGHT = 660f
        private const val MIN_WIDTH = 700f
        private const val MIN_HEIGHT = 600f

        private const val CATEGORY_PANEL_WIDTH = 180f
        private const val CONTENT_WIDTH = 570f
        // Must equal the 140 + 10 + 430 split used in displayChallenge; changing one without the
        // other makes the two areas overflow or leave a gap.
        private val CONTENT_HEIGHT = 580f

        private const val CATEGORY_BUTTON_HEIGHT = 40f
        private const val CATEGORY_BUTTON_SPACING = 6f
        private const val CONTENT_PADDING = 12f
    }
}
