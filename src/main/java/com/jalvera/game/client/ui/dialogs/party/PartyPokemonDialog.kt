/*
 * Builds the detail window for one party member and keeps it in step with later updates. The
 * layout has a title bar, a left column and a right data area. The left column holds the sprite,
 * happiness, types, held item, level, HP and experience bars. The right data area is filled by one
 * of four views (summary, EVs, IVs, moves), chosen by viewType through a one-of-four tab group.
 * The window is assembled once in init. After that, the data area is cleared and rebuilt whenever
 * a tab changes or one of the public handle* methods reports a result. setNotActionable marks an
 * update as running, which disables the tabs, blocks closing and makes populateDataViewTable do
 * nothing. Each result handler ends, directly or after a fade animation, with setActionable, which
 * undoes all three.
 */
package com.jalvera.game.client.ui.dialogs.party

import com.badlogic.gdx.Input
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.Action
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup
import com.badlogic.gdx.scenes.scene2d.ui.Container
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.ProgressBar
import com.badlogic.gdx.scenes.scene2d.ui.Slider
import com.badlogic.gdx.scenes.scene2d.ui.Stack
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.scenes.scene2d.utils.Drawable
import com.badlogic.gdx.scenes.scene2d.utils.TiledDrawable
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.Array
import com.badlogic.gdx.utils.OrderedSet
import com.badlogic.gdx.utils.Pools
import com.kotcrab.vis.ui.widget.VisImage
import com.kotcrab.vis.ui.widget.VisImageButton
import com.kotcrab.vis.ui.widget.VisLabel
import com.kotcrab.vis.ui.widget.VisProgressBar
import com.kotcrab.vis.ui.widget.VisSlider
import com.kotcrab.vis.ui.widget.VisTable
import com.kotcrab.vis.ui.widget.VisWindow
import com.jalvera.common.data.ItemData
import com.jalvera.common.data.NatureService
import com.jalvera.common.data.PokemonData
import com.jalvera.common.data.PokemonType
import com.jalvera.common.data.StatType
import com.jalvera.game.client.assets.data.MoveListDataWrapper
import com.jalvera.game.client.entity.player.OurPlayer
import com.jalvera.game.client.entity.pokemon.HeldItem
import com.jalvera.game.client.entity.pokemon.OurPokemon
import com.jalvera.game.client.entity.pokemon.moves.PokemonMove
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.map.MapMetadataProvider
import com.jalvera.game.client.ui.dialogs.DialogColors
import com.jalvera.game.client.ui.dialogs.ItemUIUtils
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.MoveUIUtils
import com.jalvera.game.client.ui.dialogs.PBOWindow
import com.jalvera.game.client.ui.dialogs.PokemonUIUtils
import com.jalvera.game.client.ui.dialogs.RectangularGridGroup
import com.jalvera.game.client.ui.dialogs.UIUtils
import com.jalvera.game.client.ui.dialogs.pokemon.PokemonSummaryViewDialog
import com.jalvera.game.client.ui.screens.MainGameScreen
import com.jalvera.game.client.ui.widget.DownloadableAnimatedPokemonImage
import com.jalvera.game.client.ui.widget.RadialSprite
import com.jalvera.game.client.util.Supplier
import com.jalvera.game.client.util.V2UI
import com.jalvera.game.client.util.applyStyleToNinePatchPopupWindowWithoutAddingCloseButton
import com.jalvera.game.client.util.positionBasedOnTarget
import com.jalvera.game.client.util.setTooltip
import com.jalvera.game.client.util.toPBOLabel
import java.util.EnumMap
import java.util.Locale

/**
 * Holds the creature being shown, the owning player whose bag supplies item counts, two metadata
 * objects passed through for other party code, and a callback registered as a closing action in
 * populateTitleTable.
 */
class PartyPokemonDialog(
    val ourPokemon: OurPokemon,
    val ourPlayer: OurPlayer,
    val skillPointsResetMetadata: PartyPokemonService.SkillPointsResetMetadata,
    val skillTreeMetadata: PartyPokemonService.SkillTreeMetadata,
    private val onClose: () -> Unit,
) : PBOWindow() {

    /**
     * Created in getTabsTable during init; setActionable and setNotActionable iterate its buttons,
     * so neither may run before construction finishes.
     */
    private lateinit var buttonGroup: ButtonGroup<VisImageButton>

    internal lateinit var currentLevelLabel: VisLabel

    /**
     * Replaced on each showMoveBankWindow call; the move-bank replace handlers remove whichever
     * window was created last.
     */
    private var moveBankWindow: MoveBankWindow? = null

    /**
     * Kept as a field rather than a local so the held-item box can be cleared and rebuilt in place
     * by populateItemIconTableWithEmptyBack after a removal, without rebuilding the whole left
     * column.
     */
    private val itemIconTable = VisTable()

    /**
     * Recreated every time the EV view is built; the EV result handlers reach it through the
     * safe-call operator, so they do nothing visible if the EV view was never opened.
     */
    internal var evActionButtonsTable: EVAssignButtonAndMessageTable? = null

    private val root = VisTable()

    private val pokemonViewTable = VisTable()
    private val dataTable = VisTable()

    /**
     * A single popup window reused for both the IV potion and IV toxin questions; each open call
     * clears it before adding new content.
     */
    internal val ivUseSelectTable = VisWindow("")

    /**
     * Set by createMovesDataTable and replaced on each moves-view rebuild, so it stays null until
     * the moves tab has been shown once; every writer checks for null first.
     */
    private var moveDataMedicineUseSummaryLabel: VisTable? = null

    /**
     * While non-null, Escape or Back closes this window first, and the reset and upgrade handlers
     * refresh it and give it keyboard and scroll focus.
     */
    internal var skillWindow: PokemonSkillWindow? = null

    /**
     * Selects which populate method fills the data area; it starts at SUMMARY, which is why the
     * summary view is built during init.
     */
    @JvmField
    internal var viewType: PartyPokemonDialog.ViewType = PartyPokemonDialog.ViewType.SUMMARY

    /**
     * One flag per stat, true when that stat's slider has a pending change and the combined total
     * still fits the limit; the apply and cancel buttons are shown when orAll() over these values
     * holds and hidden otherwise.
     */
    private val applyEvButtonStatusMap = StatType.entries.associateWith { false }.toMutableMap()

    /**
     * Maps item id to its medicine button so handleVitaminUseSuccess can find where to start the
     * flying "+ 1" animation; cleared each time the EV medicine table is rebuilt.
     */
    private val evMedicineButtonMap = HashMap<Int, VisImageButton>(6)

    private val moveMedicineButtonMap = HashMap<Int, VisImageButton>(10)

    internal var confirmTable: VisWindow? = null

    /**
     * Refilled by createEvTable on every EV-view build, so after a rebuild it points only at the
     * newest sliders.
     */
    internal val slidersByStatType = EnumMap<StatType, EVSlider>(StatType::class.java)

    /**
     * Always holds exactly four buttons after createMovesTable, with real moves first and "Empty"
     * placeholders after them.
     */
    internal val moveButtons = OrderedSet<VisImageButton>(4)

    /**
     * True between setNotActionable and setActionable; while it is set, populateDataViewTable
     * returns early, the tab key bar is gated off and isCanClose reports false.
     */
    internal var updateActionRunning = false

    /**
     * Cleared when the vitamin animation or the failure message finishes; while it is true,
     * rebuildEVMedicineViewIfDisplayed leaves the EV view untouched so the running animation is
     * not destroyed.
     */
    internal var vitaminUseRequestRunning = false

    /**
     * Cleared only after the success or failure label on the moves view has finished fading.
     */
    internal var moveMedicineRequestRunning = false

    /**
     * Content must be added before styleWindow, because styleWindow calls pack(), which sizes the
     * window from its children; the focus listener comes last so clicks anywhere on the finished
     * window claim keyboard focus.
     */
    init {
        addContent()
        styleWindow()
        addFocusListener()
    }

    private fun addContent() {
        populateTitleTable()
        // A 6-pixel spacer row that separates the title table from the contents.
        root.add().height(6f).expand().top().row()
        root.add(getContentsTable()).expand().top().left()
        add(root).expand().top().left()
    }

    /**
     * Clicking the window gives it keyboard focus, so the key listener installed by closeOnEscape
     * receives Escape, Back and popup-dismissing key presses.
     */
    private fun addFocusListener() {
        addListener(object : ClickListener() {
            override fun clicked(event: InputEvent, x: Float, y: Float) {
                stage.setKeyboardFocus(this@PartyPokemonDialog)
            }
        })
    }

    /**
     * The left group shows the national dex number, translated name and gender icon; the right
     * group shows an optional alpha icon, the rarity icon with a tooltip, the database id and the
     * close button.
     */
    private fun populateTitleTable() {
        val root: VisTable = VisTable()
        root.right()
        val dataContainer: VisTable = VisTable()
        dataContainer.add().width(30f)
        dataContainer.add(UIUtils.getLabel(
            "#" + PokemonUIUtils.getData(ourPokemon.getPokedexNum()).nintendoPokedexNumber,
            "assets/ui/font/fredoka_speech.fnt", Color.WHITE))!!.left()
        dataContainer.add().width(20f).left()
        dataContainer.add(UIUtils.getLabel(ourPokemon.translatedName!!,
            "assets/ui/font/fredoka_speech.fnt", Color.GOLD))!!.left()
        dataContainer.add().width(5f).left()
        dataContainer.add(VisImage(UIUtils.getGenderIcon(ourPokemon.gender)))!!.left()
        val closeButtonAndIdContainer = VisTable()
        //closebutton and id table
        val closeButton = VisImageButton(V2UI.closeButtonStyle())
        closeButton.addListener(TitleCloseListener(closeButton, this))
        // Registers onClose to run when the window closes, in addition to the close-button
        // listener.
        addClosingAction(Runnable { this.onClose() })
        val idLabel = UIUtils.getLabel("ID: " + ourPokemon.getDatabaseId(),
            "assets/ui/font/Vegur-Bold.ttf", Color.WHITE)
        idLabel!!.setAlignment(Align.bottom)
        val rarityImage =
            VisImage(UIUtils.getTextureRegion(ourPokemon.getRarity().rarityIconName))
        UIUtils.setInformationToolTip(ourPokemon.getRarity().toString(), rarityImage)
        // The alpha icon is added first, so when it is present it sits left of the rarity icon.
        if (ourPokemon.isAlpha()) {
            val alphaIcon: VisImage = VisImage(UIUtils.getAtlasRegion("alpha_icon_24"))
            val s = LocaleService.of("storage").get("alpha_text")
            alphaIcon.setTooltip(s)
            closeButtonAndIdContainer.add(alphaIcon)
        }
        closeButtonAndIdContainer.add(rarityImage).width(16f).height(16f).expandY().center()
        closeButtonAndIdContainer.add().width(4f)
        closeButtonAndIdContainer.add(idLabel).expandY().center()
        closeButtonAndIdContainer.add().width(4f)
        closeButtonAndIdContainer.add(closeButton).expandX().right()
        root.add(dataContainer).expandX().left()
        root.add(closeButtonAndIdContainer).expandX().right().padRight(2f)
        root.padTop(14f)
        // The inherited title table is cleared before the custom layout is added, so the default
        // title content is not shown.
        this.titleTable.clear()
        this.titleTable.add(root).padTop(1f).expandX().fillX().left().center()
    }

    /**
     * Returns a three-column layout: the creature view and data area on the left, a spacer, and
     * the vertical tab bar pinned top-right.
     */
    private fun getContentsTable(): VisTable {
        val root = VisTable()

        //pokemonView and data subcontainer
        val pokemonAndDataViewRoot = VisTable()
        populatePokemonViewTable()
        populateDataViewTable()
        pokemonAndDataViewRoot.add().width(20f)
        pokemonAndDataViewRoot.add(pokemonViewTable).expandY().top()
        pokemonAndDataViewRoot.add().width(3f)
        // 124 + 83 = 207 pixels, the same width the summary view gives its details table.
        pokemonAndDataViewRoot.add(dataTable).width(124f + 83f).expand().left().top()

        //tabs table
        val tabsTableRoot = VisTable()
        tabsTableRoot.add(getTabsTable())

        //adding both data views and tabs
        root.add(pokemonAndDataViewRoot)
        root.add().width(11f)
        root.add(tabsTableRoot).expand().right().top()
        return root
    }

    /**
     * Refreshes whichever view viewType selects, after tab changes and move-bank replies.
     */
    internal fun populateDataViewTable() {
        // Skipping the rebuild while an update runs keeps the widgets that the running request
        // reports to from being swapped out underneath it.
        if (updateActionRunning) {
            return
        }
        // Each populate method only adds to dataTable, so the previous view has to be removed here
        // first.
        dataTable.clear()
        when (viewType) {
            PartyPokemonDialog.ViewType.SUMMARY -> populateDataTableWithSummaryView()
            PartyPokemonDialog.ViewType.EV -> populateDataTableWithEvView()
            PartyPokemonDialog.ViewType.IV -> populateDataTableWithIvView()
            PartyPokemonDialog.ViewType.MOVES -> populateDataTableWithMovesView()
        }
    }

    /**
     * Lays out a titled box with one animated ring per stat in a grid, followed by a footer row of
     * counters: IV potions used against the rarity's limit, randomizers used, and bag counts for
     * the two IV items.
     */
    private fun populateDataTableWithIvView() {
        val root = VisTable()
        root.background = UIUtils.getTextureRegion("party_ivs_box_default")

        //iv reset
        val ivResetTable = VisTable()

        //iv title
        root.add().height(1f).row()
        val ivTitleTable = VisTable()
        ivTitleTable.add(
            UIUtils.getLabel(
                "Individual Values",
                "assets/ui/font/tc_fonts/tc_default_medium.ttf", Color.WHITE
            )
        )
        root.add(ivTitleTable).top().row()
        val gridGroup = RectangularGridGroup(48, 58, 6)
        val ivs = ourPokemon.stats.ivs
        // Walks stats in the fixed ORDERED_STAT_TYPES order; a stat missing from the IV map is
        // treated as impossible and throws IllegalStateException instead of drawing a gap.
        StatType.ORDERED_STAT_TYPES.forEach { statType: StatType ->
            val iv = ivs[statType]
                ?: throw IllegalStateException("Should never happen for $statType")
            val ivStack = createIvTable(statType, iv)
            gridGroup.addActor(ivStack)
        }
        // The used/limit counter appears only when a rarity is set, since the limit is looked up
        // by rarity.
        if (ourPokemon.getRarity() != null) {
            ivResetTable.add(
                VisImage(PokemonSummaryViewDialog.getRegion("iv_reset_icon")),
                UIUtils.getLabel(
                    ourPokemon.getIvPotionsUsed().toString() + "/"
                        + MainGameScreen.MAX_IV_POTION_LIMIT_BY_RARITY.get(ourPokemon.getRarity()),
                    "assets/ui/font/tc_fonts/tc_default_small.ttf", Color.GOLD
                )
            )
        }
        // Unlike the rarity counter, the randomizer count is shown unconditionally.
        ivResetTable.add(
            UIUtils.getLabel(
                localeService!!.get(
                    "iv_randomizer_used",
                    ourPokemon.getIvRandomizersUsed()
                ),
                "assets/ui/font/tc_fonts/tc_default_small.ttf", Color.GOLD
            )
        )
        ivResetTable.add(ivQuantityTable())!!.padRight(8f).right()
        ivResetTable.add(ivToxicQuantityTable())!!.right()
        root.add(gridGroup).width(174f).expandX().fillX().expandY().top().row()
        root.add(ivResetTable).expandX().left().padLeft(10f).padBottom(5f)
        dataTable.add(root).expandY().top()
    }

    /**
     * Shows the IV potion icon and how many the bag holds, using the fixed id ivPotionId.
     */
    private fun ivQuantityTable(): VisTable {
        val mainTable = VisTable()
        mainTable.add(VisImage(ItemUIUtils.getItemIcon(ivPotionId)))
        mainTable.add(
            UIUtils.getLabel(
                "x" + ourPlayer.getBag().getItemQuantity(ivPotionId),
                "assets/ui/font/tc_fonts/tc_default_small.ttf", Color.GOLD
            )
        )
        return mainTable
    }

    /**
     * Same as ivQuantityTable but for ivToxinId, with the icon forced to 24 by 24 pixels.
     */
    private fun ivToxicQuantityTable(): VisTable {
        val mainTable = VisTable()
        mainTable.add(VisImage(ItemUIUtils.getItemIcon(ivToxinId))).width(24f).height(24f)
        mainTable.add(
            UIUtils.getLabel(
                "x" + ourPlayer.getBag().getItemQuantity(ivToxinId),
                "assets/ui/font/tc_fonts/tc_default_small.ttf", Color.GOLD
            )
        )
        return mainTable
    }

    /**
     * Builds one stat's IV gauge as a Stack whose later children draw on top: a background, three
     * counter-rotating rings, the numeric value, a radial ribbon that fills with the IV, and
     * finally an invisible button on top that catches clicks. The stat's label image sits below
     * the stack.
     */
    private fun createIvTable(statType: StatType, iv: Int): VisTable {
        val root = VisTable()
        val containerStack: Stack =
            Stack()
        val backImageTable: VisTable = VisTable()
        backImageTable.setFillParent(true)
        val backImage: VisImage =
            VisImage(UIUtils.getTextureRegion("party_ivs_eclipse_back_default"))
        // The origin is set to the centre, although only the ring images below are rotated.
        backImage.setOrigin(backImage.getWidth() / 2, backImage.getHeight() / 2)
        backImageTable.add(backImage)
        val ivButton: VisImageButton = VisImageButton(
            UIUtils.getImageButtonStyleWithoutChecked("party_iv_button")
        )
        // The three rings use different directions and durations (2, 1 and 3 seconds per step) so
        // they visibly drift against each other.
        containerStack.add(backImageTable)
        containerStack.add(
            getRotatingCircle(
                "party_ivs_eclipse_void_left_slow_default",
                true, 2f
            )
        )
        containerStack.add(
            getRotatingCircle(
                "party_ivs_eclipse_void_right_medium_default", false,
                1f
            )
        )
        containerStack.add(
            getRotatingCircle(
                "party_ivs_eclipse_void_right_slower_default", false,
                3f
            )
        )
        val valueTable: VisTable = VisTable()
        valueTable.add(
            UIUtils.getLabel(
                iv.toString(),
                "assets/ui/font/tc_fonts/tc_default_12.ttf", Color.WHITE
            )
        )
        containerStack.add(valueTable)
        val lowerCasedStatType =
            statType.name.lowercase(Locale.ENGLISH)
        val radialSprite: RadialSprite = RadialSprite(
            UIUtils.getTextureRegion(
                "party_ivs_eclipse_ribbon_" +
                    lowerCasedStatType + "_default"
            ).region
        )
        val evValueTable: VisImage = VisImage(radialSprite)
        // Fill is iv/31 of a full turn; for iv 15 the angle is 360 - 15/31*360 ≈ 185.8, for iv 31
        // it is 0, and for iv 0 the raw 360 is clamped to 359.
        radialSprite.setAngle(359f.coerceAtMost(360 - iv / 31f * 360f)) // clamp the angle to 359
        containerStack.add(evValueTable)
        // Added last so it lies above every other layer and receives the click.
        containerStack.add(ivButton)
        val labelTable: VisTable = VisTable()
        labelTable.add(
            VisImage(
                UIUtils.getTextureRegion("party_ivs_$lowerCasedStatType" + "_label")
            )
        )
        root.add(containerStack).row()
        root.add(labelTable)
        // The listener gets the stat and current value; it can open either confirmation popup
        // below, anchored to this button.
        ivButton.addListener(IvTableOpenUseSelectListener(ivButton, this, statType, ivButton, iv))
        return root
    }

    /**
     * Rebuilds the shared confirmation popup with a wrapped question and Ok/Cancel buttons, wires
     * them to the potion listeners for this stat, and shows it under the clicked IV button.
     */
    internal fun openUseIVPotionDialog(statType: StatType, ivButton: VisImageButton) {
        // The popup is reused, so old question text and buttons are removed before the new ones
        // are added.
        ivUseSelectTable.clear()
        ivUseSelectTable.setBackground(UIUtils.getNinePatch("tooltip_blue"))
        val contentRoot: VisTable = VisTable()
        val question: VisLabel = UIUtils.getLabel(
            localeService!!.get("use_iv_potion_question", statType),
            "assets/ui/font/tc_fonts/tc_default_12.ttf", Color.WHITE
        )
        question.setWrap(true)
        contentRoot.add(question).width(120f).row()
        val (applyButton, cancelButton) = getOkCancelPair()
        val buttonTable: VisTable = VisTable()
        buttonTable.add(applyButton)
        buttonTable.add().width(4f)
        buttonTable.add(cancelButton)
        contentRoot.add<VisTable>(buttonTable).pad(4f)
        ivUseSelectTable.add(contentRoot)
        applyButton.addListener(IvPotionConfirmListener(this, statType))
        cancelButton.addListener(IvPotionDismissListener(this))
        // This call also records the popup in confirmTable, which lets any key press dismiss it.
        addActorToStageAndPositionBasedOnTarget(ivUseSelectTable, ivButton)
    }

    /**
     * Same flow as openUseIVPotionDialog, but with the toxin question and the toxin confirm and
     * dismiss listeners.
     */
    internal fun openUseIVToxinDialog(statType: StatType, ivButton: VisImageButton) {
        ivUseSelectTable.clear()
        val contentRoot: VisTable = VisTable()
        val question: VisLabel = UIUtils.getLabel(
            localeService!!.get("use_iv_toxin_question", statType),
            "assets/ui/font/tc_fonts/tc_default_12.ttf", Color.WHITE
        )
        question.setWrap(true)
        contentRoot.add(question).width(120f).row()
        val (applyButton, cancelButton) = getOkCancelPair()
        val buttonTable: VisTable = VisTable()
        buttonTable.add(applyButton)
        buttonTable.add().width(4f)
        buttonTable.add(cancelButton)
        contentRoot.add<VisTable>(buttonTable).pad(4f)
        ivUseSelectTable.add(contentRoot)
        applyButton.addListener(IvToxinConfirmListener(this, statType))
        cancelButton.addListener(IvToxinDismissListener(this))
        addActorToStageAndPositionBasedOnTarget(ivUseSelectTable, ivButton)
    }

    /**
     * Returns a fill-parent table holding one image that spins forever around its centre.
     */
    private fun getRotatingCircle(imageName: String, negative: Boolean, duration: Float): VisTable {
        val root: VisTable = VisTable()
        root.setFillParent(true)
        val rotatingImage: VisImage =
            VisImage(UIUtils.getTextureRegion(imageName))
        // Image(Drawable) sizes itself to the region, so width/2 and height/2 here are the true
        // centre and rotation does not wobble.
        rotatingImage.setOrigin(rotatingImage.getWidth() / 2, rotatingImage.getHeight() / 2)
        root.add(rotatingImage)
        // A repeat count of -1 repeats forever; each step turns 140 to 150 degrees (negated when
        // negative is true), with the random extra chosen once per ring, so rings with the same
        // duration still spin at slightly different speeds.
        rotatingImage.addAction(
            Actions.repeat(
                -1,
                Actions.rotateBy(
                    ((if (negative) -140 else 140) + Math.random() * 10).toFloat(),
                    duration
                )
            )
        )
        return root
    }

    /**
     * Places the EV grid and sliders on the left and the vitamin buttons on the right; both
     * builders reset their own registries (slidersByStatType, evMedicineButtonMap) before filling
     * them.
     */
    private fun populateDataTableWithEvView() {
        val root = VisTable()
        //medicine table
        val medicineRoot = createEVMedicineTable()
        val evRoot = createEvTable()
        root.add().width(2f)
        root.add(evRoot).expandY().top()
        root.add().width(2f).top()
        root.add<VisTable?>(medicineRoot).expandY().top().padTop(2f)
        dataTable.add(root).expand().left().top()
    }

    /**
     * Places the four move buttons, with the medicine status label under them, beside the column
     * of PP-restoring items; createMovesDataTable replaces moveDataMedicineUseSummaryLabel, so
     * each rebuild gives the handlers a new label table.
     */
    private fun populateDataTableWithMovesView() {
        val root = VisTable()
        val movesRoot = createMovesDataTable() //move details
        val medicineRoot = createMovesItemTable() //ethers etc
        root.add<VisTable>(movesRoot).expand().fillY().width(154f + 18f).center().top()
        root.add(medicineRoot).expand().right().top()
        dataTable.add(root).expandY().top()
    }

    /**
     * Builds a six-cell grid of current EV values with a slider per stat underneath. Each slider's
     * range is the stat's unallocated EVs, and moving it previews the result in the grid, updates
     * the remaining count and decides whether the apply and cancel buttons appear.
     */
    private fun createEvTable(): VisTable {
        // Old sliders belong to the discarded view; clearing them first keeps the 510 sum and the
        // vitamin handler from reading stale sliders.
        slidersByStatType.clear()
        val root = VisTable()
        val tablesRoot = VisTable()
        val sliderRoot: VisTable = VisTable()
        val evLabelsRoot: VisTable = VisTable()
        // A fresh table is built per view; addCancelAndApply must come before hideButtons because
        // the buttons container is lateinit and only created there.
        evActionButtonsTable = EVAssignButtonAndMessageTable()
        evActionButtonsTable!!.addCancelAndApply()
        evActionButtonsTable!!.hideButtons()
        val unAssignedEvs = ourPokemon.stats.unallocatedEVs
        val assignedEvs = ourPokemon.stats.evs
        val evDataGridGroup: RectangularGridGroup =
            RectangularGridGroup(49, 28, 6)

        // All per-stat state starts from false, so a rebuilt view never inherits an enabled apply
        // button.
        StatType.ORDERED_STAT_TYPES.forEach { statType ->
            applyEvButtonStatusMap[statType] = false
            // Both EV maps are expected to contain every ordered stat; a missing entry throws
            // instead of showing a partial grid.
            val intValue: Int =
                assignedEvs[statType] ?: throw IllegalStateException("Should never happen for $statType")
            val evLabel: PartyPokemonDialog.EVLabel =
                EVLabel(statType, intValue)
            val unAssignedEvOnStat = unAssignedEvs[statType]
                ?: throw IllegalStateException("Should never happen $statType")
            val blinkingUnAssignedValue: PartyPokemonDialog.BlinkingEVLabel =
                BlinkingEVLabel(unAssignedEvOnStat)
            evDataGridGroup.addActor(evLabel)
            // Runs on every slider change with the slider's integer value. Example: 10
            // unallocated, slider at 4, current EV 100: the grid label reads "100 -> 120"-style
            // with the new value in green, and the blinking label shows "+ 6". The stat is
            // applicable only if its slider is off zero and the overall sum passes the check
            // below.
            val function: (Int) -> Unit =
                { given: Int ->
                    evLabel.onValueChange(given)
                    val unAssignedEvsLeft = unAssignedEvOnStat - given
                    blinkingUnAssignedValue.updateCurrent(unAssignedEvsLeft)
                    // apply is allowed only while the combined EVs stay within 510
                    applyEvButtonStatusMap.put(
                        statType,
                        unAssignedEvsLeft != unAssignedEvOnStat &&
                            slidersByStatType.values.sumOf({
                                // When the listener fires, the map already holds all six sliders,
                                // so the sum covers every stat: with 500 EVs already assigned,
                                // sliders totalling 8 give 508 and pass, while 12 give 512 and
                                // fail.
                                val sliderValue: Int = it.get()
                                // Uses the slider's own statType to fetch the matching assigned
                                // value, not the stat this closure belongs to.
                                sliderValue + assignedEvs[it.statType]!!
                            }) <= 510
                    )
                    if (applyEvButtonStatusMap.values.orAll()) {
                        // Shown as soon as any single stat is applicable, even if others are not.
                        evActionButtonsTable!!.showButtons()
                    } else {
                        // Hidden again when every slider is back at zero or the total passes 510.
                        evActionButtonsTable!!.hideButtons()
                    }
                }
            // The slider receives the blinking label so handleVitaminUseSuccess can locate it on
            // stage and increment it.
            val evSlider: PartyPokemonDialog.EVSlider =
                EVSlider(unAssignedEvOnStat, statType, blinkingUnAssignedValue, function)
            slidersByStatType.put(statType, evSlider)
            sliderRoot.add(evSlider).expandX().left()
            sliderRoot.add(blinkingUnAssignedValue).width(10f)
            sliderRoot.row()
        }
        // The grid is given an explicit 175 by 79 cell, and the surrounding evDataRoot cell is
        // given the same size.
        val EV_GRID_BASE_WIDTH = 175
        val EV_GRID_BASE_HEIGHT = 79
        //top table visible stats
        val evDataRoot = VisTable()
        evDataRoot.setBackground(UIUtils.getTextureRegion("party_evs_value_label_back_default"))
        evDataRoot.add().height(1f).row()
        evDataRoot.add(
            UIUtils.getLabel(
                "Effort Values", "assets/ui/font/tc_fonts/tc_default_small.ttf",
                Color.WHITE
            )
        ).row()
        evLabelsRoot.add().width(1f)
        evLabelsRoot.add(evDataGridGroup).width(EV_GRID_BASE_WIDTH.toFloat())
            .height(EV_GRID_BASE_HEIGHT.toFloat())
        evDataRoot.add<VisTable?>(evLabelsRoot).width(EV_GRID_BASE_WIDTH.toFloat())
            .height(
                EV_GRID_BASE_HEIGHT.toFloat()
            ).expand().bottom()
        tablesRoot.add(evDataRoot).row()
        tablesRoot.add().height(1f).row()
        tablesRoot.add(sliderRoot).expand().top().row()
        root.add(tablesRoot).row()
        root.add(evActionButtonsTable!!)
        return root
    }

    /**
     * Resolves a stat icon by the lower-cased enum name, using Locale.ENGLISH so lower-casing does
     * not change under locales with different casing rules.
     */
    private fun getStatTypeLabelImage(statType: StatType): VisImage {
        val textureRegion: Drawable =
            UIUtils.getTextureRegion(
                "party_" + statType.name.lowercase(Locale.ENGLISH) +
                    "_icon_default"
            )
        return VisImage(textureRegion)
    }

    /**
     * Builds a column of seven 24-pixel PP item buttons; the three single-move restorers use the
     * defaults, the two elixirs skip move selection, and PP Up and PP Max offer every move and are
     * never disabled by PP state.
     */
    private fun createMovesItemTable(): VisTable {
        // Clears the registry before the buttons are rebuilt.
        moveMedicineButtonMap.clear() //clearing previous entries
        val root = VisTable()
        root.setBackground(UIUtils.getTextureRegion("party_move_med_box_default"))

        //adding buttons
        val medicinesTable = VisTable()

        // Each button cell is 24 by 24 pixels.
        val NUM = 24f
        medicinesTable.add(getMoveMedicine("Ether")).width(NUM).height(NUM).row()
        medicinesTable.add(getMoveMedicine("Max Ether")).width(NUM).height(NUM).row()
        medicinesTable.add(getMoveMedicine("Leppa Berry")).width(NUM).height(NUM).row()
        // The elixir variants set requiresMoveSelection to false.
        medicinesTable.add(getMoveMedicine("Elixir", requiresMoveSelection = false))
            .width(NUM).height(NUM).row()
        medicinesTable.add(getMoveMedicine("Max Elixir", requiresMoveSelection = false))
            .width(NUM).height(NUM).row()
        // PP Up and PP Max list every move regardless of PP and stay enabled even when all moves
        // are full.
        medicinesTable.add(
            getMoveMedicine("PP Up", showMoveForSelectionCriteria = { true },
                disablingCriteria = { false })
        ).width(NUM).height(NUM).row()
        medicinesTable.add(
            getMoveMedicine("PP Max", showMoveForSelectionCriteria = { true },
                disablingCriteria = { false })
        ).width(NUM).height(NUM).row()

        root.add().height(4f).row()
        root.add(medicinesTable).expandY().top()
        return root
    }

    /**
     * Builds a column of six vitamin buttons in a fixed order, each 24 pixels square, on the EV
     * medicine background.
     */
    private fun createEVMedicineTable(): VisTable {
        evMedicineButtonMap.clear() //clearing previous entries
        val root = VisTable()
        root.setBackground(
            UIUtils
                .getTextureRegion("party_evs_med_box_back_default")
        )
        val medicinesTable = VisTable()
        // 24 pixels, the same cell size the moves column uses.
        val dimension = 24f
        //adding buttons
        medicinesTable.add(getEVMedicineButton("HP Up")).width(dimension).height(dimension).row()
        medicinesTable.add(getEVMedicineButton("Protein")).width(dimension).height(dimension).row()
        medicinesTable.add(getEVMedicineButton("Iron")).width(dimension).height(dimension).row()
        medicinesTable.add(getEVMedicineButton("Calcium")).width(dimension).height(dimension).row()
        medicinesTable.add(getEVMedicineButton("Zinc")).width(dimension).height(dimension).row()
        medicinesTable.add(getEVMedicineButton("Carbos")).width(dimension).height(dimension).row()
        root.add().height(4f).row()
        root.add(medicinesTable).expandY().top()
        return root
    }

    /**
     * Creates one PP item button. showMoveForSelectionCriteria filters which moves are offered (by
     * default only moves below full PP), and disablingCriteria decides whether an owned item is
     * still unusable (by default when every move is at max PP).
     */
    private fun getMoveMedicine(
        itemName: String,
        requiresMoveSelection: Boolean = true,
        showMoveForSelectionCriteria: (PokemonMove) -> Boolean = { !it.isAtFullPp },
        disablingCriteria: () -> Boolean = { ourPokemon.hasAllMovesAtMaxPp() },
    ): VisImageButton {
        val moveItemButton: VisImageButton = ItemUIUtils.getItemIconButton(itemName)
        // Starts disabled so that an item absent from the bag can never be clicked.
        moveItemButton.setDisabled(true)
        val itemOptional = ourPlayer.getBag().getItem(itemName)
        if (itemOptional.isPresent) {
            val item = itemOptional.get()
            // Only owned items can become enabled, and only when disablingCriteria returns false.
            moveItemButton.setDisabled(disablingCriteria())
            moveItemButton.addListener(
                MoveMedicineChangeListener(
                    moveItemButton,
                    this, requiresMoveSelection, itemName,
                    showMoveForSelectionCriteria, moveItemButton, item
                )
            )
            // Owned items get a tooltip with the actual bag quantity and a click listener; unowned
            // ones only get a tooltip showing quantity 0.
            ItemUIUtils.addItemTooltip(item.getId(), item.getQuantity(), moveItemButton)
        } else {
            // Looks the id up by name, because there is no bag entry to read it from.
            ItemUIUtils.addItemTooltip(
                ItemUIUtils.getItemData(itemName)
                    .getItemId(), 0, moveItemButton
            )
        }
        evMedicineButtonMap.put(ItemUIUtils.getItemData(itemName).getItemId(), moveItemButton)
        return moveItemButton
    }

    /**
     * Replaces the moves view's status line with an "applying" message for the named item; it does
     * nothing until the moves view has built that label.
     */
    internal fun addBusyBarOnMedicineTable(itemName: String) {
        if (moveDataMedicineUseSummaryLabel != null) {
            moveDataMedicineUseSummaryLabel!!.clear()
        }
        if (moveDataMedicineUseSummaryLabel != null) {
            moveDataMedicineUseSummaryLabel!!.add(
                UIUtils.getLabel(
                    localeService!!.get("applying_medicine", itemName),
                    "assets/ui/font/tc_fonts/tc_default_small.ttf", Color.WHITE
                )
            )
        }
    }

    /**
     * Unlike move items, a vitamin in the bag is always enabled, because no PP-style condition
     * applies.
     */
    private fun getEVMedicineButton(itemName: String): VisImageButton {
        val medicineButton: VisImageButton = ItemUIUtils.getItemIconButton(itemName)
        medicineButton.setDisabled(true)
        val itemOptional = ourPlayer.getBag().getItem(itemName)
        if (itemOptional.isPresent) {
            val item = itemOptional.get()
            // Only owned vitamins become enabled and get the use listener; missing ones stay
            // disabled with a zero-quantity tooltip.
            medicineButton.setDisabled(false)
            medicineButton.addListener(
                EVMedicineButtonUseListener(
                    medicineButton, this,
                    itemName, medicineButton, item
                )
            )
            ItemUIUtils.addItemTooltip(item.getId(), item.getQuantity(), medicineButton)
        } else {
            ItemUIUtils.addItemTooltip(
                ItemUIUtils.getItemData(itemName)
                    .getItemId(), 0, medicineButton
            )
        }
        // Registering under the item id is what lets handleVitaminUseSuccess find this button from
        // the id in the response; an id not registered here makes that lookup throw.
        evMedicineButtonMap.put(ItemUIUtils.getItemData(itemName).getItemId(), medicineButton)
        return medicineButton
    }

    /**
     * Shows a popup as a modal, immovable window directly below an anchor actor, horizontally
     * centred on it, with Escape and outside-click dismissal, and records it as the open
     * confirmation.
     */
    internal fun addActorToStageAndPositionBasedOnTarget(
        toPosition: VisWindow,
        positionAccordingTo: Actor
    ) {
        // Packing first gives the popup its real width and height, which the centring arithmetic
        // below needs.
        toPosition.pack()
        toPosition.setModal(true)
        toPosition.setMovable(false)
        toPosition.closeOnEscape()
        toPosition.addListener(
            RemoveWindowOnOutsideClickListener(toPosition)
        )
        // Example: an anchor at stage (100, 200) that is 48 wide and a popup 120 by 60 give x =
        // 100 + (48 - 120) / 2 = 64 and y = 200 - 60 = 140, so the popup hangs under the anchor.
        val itemCoords = positionAccordingTo.localToStageCoordinates(Vector2(.0f, .0f))
        toPosition.setPosition(
            itemCoords.x + (positionAccordingTo.width - toPosition.width) / 2,
            itemCoords.y - toPosition.height
        )
        stage.addActor(toPosition)
        // The key listeners from closeOnEscape check this field and fade the popup out on the next
        // key press.
        confirmTable = toPosition
    }

    /**
     * Stacks the identity details above the six battle-stat bars; both are 207 or 208 pixels wide
     * to fill the data area.
     */
    private fun populateDataTableWithSummaryView() {
        val root = VisTable()
        val pokemonDetailsRoot = createPokemonDetailsTable()
        val battleStatsRoot = createBattleStatsRoot()
        root.add(pokemonDetailsRoot).expand().width(124f + 83f).left().top().padRight(3f).row()
        root.add(battleStatsRoot).expand().width(125f + 83f).left().padLeft(3f).top()
        dataTable.add(root).expandY().top()
    }

    /**
     * Builds one bar per stat at the creature's current level; the data and nature used to scale
     * and colour every bar are looked up once, before the loop.
     */
    private fun createBattleStatsRoot(): VisTable {
        val root = VisTable()
        val statsRoot: VisTable = VisTable()
        statsRoot.setBackground(UIUtils.getTextureRegion("party_move_label_default"))
        statsRoot.add(
            UIUtils.getLabel(
                "Stats", "assets/ui/font/Dosis-Bold.ttf",
                Color.WHITE
            )
        )

        //stats table
        val pokemonData: PokemonData = PokemonUIUtils.getData(ourPokemon.getPokedexNum())
        val statsBarRoot: VisTable = VisTable()
        val nature: NatureService.Nature =
            NatureService.getNature(ourPokemon.getNature())
        // The two !! assertions mean a null stat map, or a stat missing from it, throws here.
        StatType.ORDERED_STAT_TYPES.forEach { stat ->
            val value: Int = ourPokemon.getBattleStats(ourPokemon.level)!!.get(stat)!!.toInt()
            val battleStatBar: VisTable =
                getBattleStatBar(stat, value, nature, pokemonData)
            statsBarRoot.add(battleStatBar).row()
        }

        //stats summary
        root.add(statsBarRoot)
        return root
    }

    /**
     * Builds one stat row as a three-layer stack (background, progress bar, stat icon) followed by
     * the numeric value, which is coloured by the nature's effect on that stat.
     */
    private fun getBattleStatBar(
        statType: StatType,
        value: Int,
        nature: NatureService.Nature,
        pokemonData: PokemonData
    ): VisTable {
        val root = VisTable()
        val statStack: Stack =
            Stack()
        run {
            //back table
            val backTable: VisTable = VisTable()
            backTable.add(VisImage(UIUtils.getTextureRegion("party_evs_stat_back")))
            statStack.add(backTable)
        }

        //slider
        run {
            val sliderTable: VisTable = VisTable()
            // bar maximum is the stat with 252 EVs and 31 IVs at level 100
            val maxStatValue: Int = statType.getBattleStat(
                pokemonData.getStats().get(statType)!!.toInt(),
                252, 31, 100, nature.name
            )
            val bar: VisProgressBar =
                VisProgressBar(0f, maxStatValue.toFloat(), 1f, false, battleStatsProgressBarStyle)
            // Values above the computed maximum are capped by ProgressBar itself, so the bar shows
            // full instead of overflowing.
            bar.setValue(value.toFloat())
            sliderTable.add(bar).width(105f).expandX().right().padBottom(1f)
            statStack.add(sliderTable)
        }

        //labels
        run {
            val labelTable: VisTable = VisTable()
            labelTable.add().width(4f)
            labelTable.add(getStatTypeLabelImage(statType)).expandX().left()
            statStack.add(labelTable)
        }
        root.add(statStack) //stat bar

        // value label
        val valueTable = VisTable()
        valueTable.setBackground(UIUtils.getTextureRegion("party_stat_label_default"))
        // Green marks the stat the nature raises, red the one it lowers, and white every other
        // stat; the checks compare by identity, which is sound for enum constants.
        val colorForLabel = if (nature.getIncreasingStat() === statType) Color.GREEN
        else if (nature.getDecreasingStat() === statType) Color.RED
        else Color.WHITE
        valueTable.add(
            UIUtils.getLabel(
                value.toString(),
                "assets/ui/font/tc_fonts/tc_default_small.ttf", colorForLabel
            )
        )
        root.add(valueTable)
        return root
    }

    /**
     * Stacks labelled rows for ability (with a wrapped description tooltip), nature, original
     * trainer, catch location and catch region.
     */
    private fun createPokemonDetailsTable(): VisTable {
        val root = VisTable()

        //headers table
        val headersTable: VisTable = VisTable()

        //ability
        val abilityTable: VisTable = getDataHeaderTable(
            localeService!!.get("ability"),
            ourPokemon.getTranslatedAbility()!!
        )
        UIUtils.setInformationToolTipWithMaxTextWrap(
            PokemonUIUtils.getTranslatedAbilityDescription(
                ourPokemon.getAbility()
            ),
            abilityTable
        )
        headersTable.add(abilityTable).left().row()

        //nature
        headersTable.add(
            getDataHeaderTable(
                localeService!!.get("nature"),
                ourPokemon.getTranslatedNature()
            )
        ).left().row()

        //original trainer
        headersTable.add(getDataHeaderTable("O.T.", ourPokemon.getOriginalOwner()))
            .left()
            .row()

        //where caught
        val mapMetadataProvider: MapMetadataProvider =
            ClientModule.getInstance(MapMetadataProvider::class.java)
        // The provider is fetched from the injector on each build rather than stored.
        val translatedCaughtLocation = mapMetadataProvider.getTranslatedName(
            ourPokemon.getCaughtLocation()
        )
        val caughtAt: VisTable = getDataHeaderTable(
            localeService!!.get("caught_at"),
            translatedCaughtLocation
        )
        headersTable.add(caughtAt).left().row()
        // Values are ellipsized by getDataHeaderTable, so names longer than 22 characters also get
        // a tooltip with the full text.
        if (translatedCaughtLocation.length > 22) {
            UIUtils.setInformationToolTip(translatedCaughtLocation, caughtAt)
        }

        //region caught at
        val regionTable = getDataHeaderTable(
            localeService!!.get("region"),
            ourPokemon.getCaughtRegion()!!.name
        )
        headersTable.add(regionTable).left().row()

        root.add(headersTable).expandX().left()
        return root
    }

    /**
     * Returns a row holding a fixed 59-pixel title column and a growing value label that
     * ellipsizes when it runs out of room.
     */
    private fun getDataHeaderTable(title: String, value: String): VisTable {
        val root = VisTable()
        root.background = UIUtils.getTextureRegion("party_label_default")
        val headerLabel = UIUtils.getLabel(
            title, "assets/ui/font/Dosis-Bold.ttf",
            Color.WHITE
        )
        headerLabel!!.setAlignment(Align.left)
        val valueLabel =
            UIUtils.getLabel(value, "assets/ui/font/Dosis-Bold.ttf", Color.WHITE)
        valueLabel!!.setAlignment(Align.left)
        valueLabel.setEllipsis(true)
        root.add().width(5f)
        root.add(headerLabel).width(59f).left()
        // Spanish gets an 8-pixel spacer instead of 4, so together with the next fixed 4-pixel
        // spacer the gap is 12 pixels rather than 8.
        if (LocaleService.getGameLocaleKey().equals("es", true)) {
            root.add().width(8f)
        } else {
            root.add().width(4f)
        }
        root.add().width(4f)
        root.add(valueLabel).growX().expandX().left()
        return root
    }

    /**
     * Lays out the four move buttons and, under them, an empty status table that the medicine
     * handlers fill with progress, success or error text.
     */
    private fun createMovesDataTable(): VisTable {
        val root = VisTable()
        val moveNameRootTable = VisTable()
        moveNameRootTable.add(
            UIUtils.getLabel(
                localeService!!.get("moves"), "assets/ui/font/Dosis-Bold.ttf",
                Color.WHITE
            )
        )
        val movesTable = createMovesTable()
        root.add().height(4f).row()
        root.add(movesTable).expand().top().row()

        // A new status table on every build; handlers that rebuild the moves view must add their
        // message only after the rebuild, or it would land on the discarded table.
        moveDataMedicineUseSummaryLabel = VisTable()
        root.add(moveDataMedicineUseSummaryLabel).expandY().bottom()
        return root
    }

    /**
     * Always produces four slots: indices 0 to 3 take real moves while the move list is long
     * enough, moves past the fourth are not shown, and the remaining slots become grey "Empty"
     * buttons.
     */
    private fun createMovesTable(): VisTable {
        val root = VisTable()
        moveButtons.clear()

        //moves
        for (i in 0..3) {
            // A move list shorter than four switches to empty buttons at the first missing index.
            if (ourPokemon.getMoves().size > i) {
                val moveButton: VisImageButton = getMoveButton(ourPokemon.getMoves()[i]!!)
                moveButtons.add(moveButton)
                root.add<VisImageButton>(moveButton).row()
                root.add().height(6f).row()
            } else {
                // now adding the rest of the moves with empty
                val moveButton: VisImageButton = getEmptyMoveButton()
                moveButtons.add(moveButton)
                root.add<VisImageButton>(moveButton).row()
                root.add().height(6f).row()
            }
        }
        return root
    }

    /**
     * Grey, non-checkable placeholder button whose listener receives this dialog, presumably to
     * act on the free slot.
     */
    private fun getEmptyMoveButton(): VisImageButton {
        val button: VisImageButton =
            UIUtils.getImageButtonWithoutChecked("party_move_label_special") { s ->
                UIUtils.getTextureRegion(
                    s
                )
            }
        // Tinting the whole button grey dims its background as well as its contents.
        button.color = Color.GRAY
        button.add().width(42f)
        val moveAndPpTable: VisTable = VisTable()
        moveAndPpTable.add(
            UIUtils.getLabel(
                "Empty", "assets/ui/font/Dosis-Bold.ttf",
                Color.GRAY
            )
        ).expandX().left().row()
        button.add().width(8f)
        button.add<VisTable>(moveAndPpTable).expand().left()
        button.addListener(EmptyMoveButtonListener(button, this, button))
        return button
    }

    /**
     * Builds a move button showing its type icon, translated name coloured by the move category,
     * and current/max PP, with a description tooltip looked up by English name.
     */
    private fun getMoveButton(move: PokemonMove): VisImageButton {
        // SPECIAL and STATUS moves share the "special" background texture; everything else uses
        // "physical".
        val moveType: String =
            if (move.getMoveTypeSecondary() === MoveListDataWrapper.MoveType.SPECIAL
                || move.getMoveTypeSecondary() === MoveListDataWrapper.MoveType.STATUS
            ) "special" else "physical"
        val button: VisImageButton =
            UIUtils.getImageButtonWithoutChecked("party_move_label_$moveType") { s ->
                UIUtils.getTextureRegion(
                    s
                )
            }
        button.add().width(8f)

        //move type icon and label
        val type = move.getType()
        button.add(getTypeImage(type)).left()
        button.add().width(4f)

        //move and pp details
        val moveAndPpTable: VisTable = VisTable()
        moveAndPpTable.add(
            UIUtils.getLabel(
                move.getTranslatedName(), "assets/ui/font/Dosis-Bold.ttf",
                move.getMoveTypeSecondary().getColor()
            )!!
        ).expandX().left().row()
        moveAndPpTable.add(
            UIUtils.getLabel(
                move.currPp.toString() + "/" + move.maxPp,
                "assets/ui/font/Dosis-Bold.ttf", Color.MAROON
            )
        )
            .expandX().left().row()
        button.add().width(8f)
        button.add<VisTable>(moveAndPpTable).expand().left()
        button.addListener(MoveButtonListener(button, this, button, move))
        MoveUIUtils.attachMoveDescriptionToolTip(button, move.getEnglishName())
        return button
    }

    /**
     * Each call creates a new move-bank window; the window's init adds itself to the stage,
     * centres itself and becomes modal, and then it is positioned against the button.
     */
    internal fun showMoveBankWindow(button: VisImageButton, move: PokemonMove?) {
        moveBankWindow = MoveBankWindow(move)
        moveBankWindow?.positionBasedOnTarget(button)
    }

    /**
     * Builds the vertical tab column; the checkable buttons switch viewType through their
     * listeners, and only one can be checked at a time.
     */
    private fun getTabsTable(): VisTable {
        val root = VisTable()
        buttonGroup = ButtonGroup()
        // A maximum check count of 1 makes the tabs mutually exclusive.
        buttonGroup.setMaxCheckCount(1)

        //summary
        val summary: VisImageButton =
            UIUtils
                .getImageButtonWithStandardChecked("party_tab") { s -> UIUtils.getTextureRegion(s) }
        summary.add<VisImage>(VisImage(UIUtils.getTextureRegion("party_summary_icon_default")))
        summary.addListener(SummaryTabListener(summary, this))

        //evs
        val evs: VisImageButton =
            UIUtils
                .getImageButtonWithStandardChecked("party_tab") { s -> UIUtils.getTextureRegion(s) }
        evs.add<VisImage>(VisImage(UIUtils.getTextureRegion("party_evs_icon_default")))
        evs.addListener(EvTabListener(evs, this))

        //ivs
        val ivs: VisImageButton =
            UIUtils
                .getImageButtonWithStandardChecked("party_tab") { s -> UIUtils.getTextureRegion(s) }
        ivs.add<VisImage>(VisImage(UIUtils.getTextureRegion("party_ivs_icon_default")))
        ivs.addListener(IvTabListener(ivs, this))

        //moves
        val moves: VisImageButton =
            UIUtils
                .getImageButtonWithStandardChecked("party_tab") { s -> UIUtils.getTextureRegion(s) }
        moves.add<VisImage>(VisImage(UIUtils.getTextureRegion("party_moves_icon_default")))
        moves.addListener(MovesTabListener(moves, this))

        //adding all to root
        root.add(summary).row()
        root.add(ivs).row()
        root.add(evs).row()
        root.add(moves).row()

        //adding to the button group
        buttonGroup.add(summary, ivs, evs, moves)
        val actor: PartyPokemonDialog = this
        // Passes a guard that is false while an update runs and a key filter matching TAB, so tab
        // key navigation is suspended during requests.
        UIUtils.applyKeyPressListenerOnButtonBar(
            actor,
            { -> !updateActionRunning },
            { keycode -> Input.Keys.TAB == keycode },
            buttonGroup
        )
        return root
    }

    /**
     * Stacks the left-column layers in draw order: size placeholder, sprite, happiness bar, type
     * icons, held item box and level badge; the HP and experience bars go below the stack.
     */
    private fun populatePokemonViewTable() {
        //rootStack
        val rootStack: Stack = Stack()
        // An empty 165 by 140 cell gives the stack a fixed minimum size, whatever the sizes of the
        // layers above it.
        val sizeDefineTable = VisTable()
        sizeDefineTable.add<VisTable>(VisTable()).width(165f).height(140f)
        rootStack.add(sizeDefineTable)
        rootStack.add(getImageTable())
        rootStack.add(getHappinessTable())
        rootStack.add(getTypeTable())
        // The item table is filled before it is stacked, and is later rebuilt in place by the
        // held-item handlers.
        populateItemIconTable()
        itemIconTable.left().bottom()
        rootStack.add(itemIconTable)
        rootStack.add(getLevelTable())
        val hpAndExpBarTable = getHpAndExpBarTable()
        pokemonViewTable.add(rootStack).row()
        pokemonViewTable.add().height(2f).row()
        pokemonViewTable.add(hpAndExpBarTable)
    }

    /**
     * Creates the green level badge in the bottom-right corner; the level number label is stored
     * so level updates can change its text without rebuilding the view.
     */
    private fun getLevelTable(): VisTable {
        val root = VisTable()
        root.right().bottom()
        val levelButton = UIUtils.getTintedButton(
            Color.GREEN,
            false
        )
        val levelLabel = UIUtils.getLabel(
            "Lv", "assets/ui/font/tc_fonts/tc_default_12.ttf",
            Color.WHITE
        )
        levelButton.add(levelLabel)
        levelButton.add().width(6f)
        // The lateinit level label is assigned here; handleLevelUpdateMessage and the reset
        // handler would throw if they ran before this.
        currentLevelLabel = UIUtils.getLabel(
            ourPokemon.level.toString(),
            "assets/ui/font/tc_fonts/tc_default_12.ttf", Color.WHITE
        )
        levelButton.add(currentLevelLabel)
        levelButton.addListener(LevelTableChangeListener(levelButton, this))
        root.add(levelButton)
        root.add().height(2f)
        return root
    }

    /**
     * Adds HP and experience bars, each with a "current / max" tooltip.
     */
    private fun getHpAndExpBarTable(): VisTable {
        val root = VisTable()

        //hp table
        val hpBar: VisTable =
            getSummaryViewBar(
                "party_hp", ourPokemon.currentHp,
                ourPokemon.battleMaxHp
            )
        UIUtils.setInformationToolTip(
            ourPokemon.currentHp.toString() + " / " + ourPokemon.battleMaxHp,
            hpBar
        )
        root.add(hpBar).row()
        root.add().height(2f).row()
        val partyExpBar: VisTable =
            getSummaryViewBar("party_exp", ourPokemon.getExp(), ourPokemon.getExpForNextLevel())
        UIUtils.setInformationToolTip(
            ourPokemon.getExp()
                .toString() + " / " + ourPokemon.getExpForNextLevel(), partyExpBar
        )
        root.add(partyExpBar)
        return root
    }

    /**
     * Builds a 104-pixel horizontal bar from three textures named by the type prefix; for example
     * "party_hp" resolves "party_hp_bar_tag_default", "party_hp_bar_back_default" and
     * "party_hp_bar_ribbon_default".
     */
    private fun getSummaryViewBar(type: String, current: Int, max: Int): VisTable {
        val root = VisTable()
        root.add(VisImage(UIUtils.getTextureRegion(type + "_bar_tag_default")))
        val style: ProgressBar.ProgressBarStyle =
            ProgressBar.ProgressBarStyle()
        style.background = UIUtils.getTextureRegion(type + "_bar_back_default")
        style.knobBefore = TiledDrawable(UIUtils.getTextureRegion(type + "_bar_ribbon_default"))
        // Zeroing the tiled fill's minimum width lets it shrink with the value instead of keeping
        // the width of one tile.
        style.knobBefore.setMinWidth(0f)
        // With max 0 (for example no experience needed), the range is empty, so the bar shows no
        // meaningful fill.
        val progressBar: ProgressBar = ProgressBar(0f, max.toFloat(), 1f, false, style)
        progressBar.setAnimateDuration(.5f)
        progressBar.setValue(current.toFloat())
        val barTable: VisTable = VisTable()
        barTable.add(progressBar).width(104f)
        root.add(barTable)
        return root
    }

    /**
     * Draws a vertical happiness bar on a 0 to 270 scale and overlays an emoji that rises as
     * happiness grows.
     */
    private fun getHappinessTable(): Actor {
        val root = VisTable()
        root.left().top()
        val happinessEmojiAndBarStack = Stack()
        val style: ProgressBar.ProgressBarStyle =
            ProgressBar.ProgressBarStyle()
        style.background = UIUtils.getTextureRegion("party_happiness_bar_back")
        style.knobBefore = TiledDrawable(UIUtils.getTextureRegion("party_happiness_bar_ribbon_default"))
        style.knobBefore.setMinHeight(0f)
        // The range is fixed at 0 to 270; values outside it are clamped by ProgressBar.
        val progressBar: ProgressBar = ProgressBar(0f, 270f, 1f, true, style)
        progressBar.setValue(ourPokemon.getHappiness().toFloat())
        val barTable = VisTable()
        barTable.add(progressBar).height(112f)

        //now add the emoji
        val emojiLocation =
            (270 - ourPokemon.getHappiness()) / 270f //element goes up as value increases
        val emojiTable = VisTable()
        emojiTable.setFillParent(true)
        emojiTable.top()
        val emojiImage: VisImage =
            VisImage(UIUtils.getTextureRegion("party_happiness_emoji"))
        val table2 = VisTable()
        table2.add(emojiImage).expandY().top()
        // The emoji's top offset is (270 - happiness) / 270 of the 112-pixel bar height: happiness
        // 0 gives 112 (bottom), 135 gives 56, and 270 gives 0 (top).
        emojiTable.add<VisTable>(table2).expandY().top().padTop(112f * emojiLocation)

        //adding all
        happinessEmojiAndBarStack.add(barTable)
        happinessEmojiAndBarStack.add(emojiTable)
        root.add().height(5f).row()
        root.add().width(10f)
        root.add(happinessEmojiAndBarStack)
        return root
    }

    /**
     * Stacks the primary type icon and, below it, a second icon only when the creature has a
     * second type.
     */
    private fun getTypeTable(): VisTable {
        val root = VisTable()
        root.right().top()

        //primary type
        val type1Table: VisTable = VisTable()
        type1Table.setBackground(UIUtils.getTextureRegion("party_type_icon_base_default"))
        val type1 = ourPokemon.getType1()
        type1Table.add(getTypeImage(type1))
        root.add(type1Table).row()
        // PokemonType.None marks a single-typed creature, so no second icon is added.
        if (ourPokemon.type2 !== PokemonType.None) {
            val type2Table: VisTable = VisTable()
            type2Table.setBackground(UIUtils.getTextureRegion("party_type_icon_base_default"))
            val type2 = ourPokemon.type2
            type2Table.add(getTypeImage(type2))
            root.add(type2Table)
        }
        return root
    }

    /**
     * Texture names follow the pattern lower-cased type plus "TypeIcon", for example FIRE becomes
     * "fireTypeIcon".
     */
    private fun getTypeImage(type: PokemonType): VisImage {
        val typeString = type.name.lowercase(Locale.ENGLISH)
        val textureRegion: Drawable = UIUtils.getTextureRegion("$typeString" + "TypeIcon")
        return VisImage(textureRegion)
    }

    /**
     * Always resets the box to its empty background, then overlays a clickable icon with tooltip
     * only when an item is held.
     */
    private fun populateItemIconTable() {
        val backAndImageStack: Stack = populateItemIconTableWithEmptyBack()
        // The getter is called a second time and asserted non-null below.
        if (ourPokemon.getHeldItem() != null) {
            //image table
            val heldItem: HeldItem? = ourPokemon.getHeldItem()
            val id: Int = heldItem!!.getId()
            val itemImageTable = VisTable()
            val itemData: ItemData = ItemUIUtils.getItemData(id)
            val itemIconButton: VisImageButton = ItemUIUtils.getItemIconButton(itemData.name)
            itemImageTable.add(itemIconButton)
            itemIconButton.addListener(
                ItemIconClickListener(
                    itemIconButton,
                    this, itemData, itemIconButton
                )
            )
            ItemUIUtils.addItemTooltip(itemData.getItemId(), itemImageTable)
            backAndImageStack.add(itemImageTable)
        }
    }

    /**
     * Builds a new green Ok and red Cancel button on every call; callers attach their own
     * listeners.
     */
    internal fun getOkCancelPair(): Pair<VisImageButton, VisImageButton> {
        val applyButton: VisImageButton =
            UIUtils.getImageButton("fancy_button_green") { s -> UIUtils.getTextureRegion(s) }
        val cancelButton: VisImageButton =
            UIUtils.getImageButton("fancy_button_red") { s -> UIUtils.getTextureRegion(s) }
        applyButton.add(UIUtils.getLabel("Ok", "assets/ui/font/tc_fonts/tc_default_small.ttf", Color.WHITE))
        cancelButton.add(UIUtils.getLabel("Cancel", "assets/ui/font/tc_fonts/tc_default_small.ttf", Color.WHITE))
        return Pair(applyButton, cancelButton)
    }

    /**
     * Clearing itemIconTable removes any previously shown held item, so after this call the box is
     * empty until populateItemIconTable adds an icon.
     */
    private fun populateItemIconTableWithEmptyBack(): Stack {
        itemIconTable.clear()
        val backAndImageStack: Stack = Stack()
        val backgroundTable: VisTable = VisTable()
        backgroundTable.add(VisImage(UIUtils.getTextureRegion("party_item_box_default")))
        backAndImageStack.add(backgroundTable)
        itemIconTable.add(backAndImageStack)
        return backAndImageStack
    }

    /**
     * Shows the front sprite on its platform; downloadable animated images keep their own size,
     * while static sprites are wrapped in a 192 by 192 container.
     */
    private fun getImageTable(): VisTable {
        val backgroundTable: VisTable = VisTable()
        val platformAndImageStack: Stack = Stack()
        platformAndImageStack.add(
            VisImage(
                UIUtils.getTextureRegion("party_pokemon_box_default")
            )
        )
        val platformTable: VisTable = VisTable()

        //image table
        val imageTable: VisTable = VisTable()
        val actor: Actor =
            PokemonUIUtils.getAnimatedElseStaticSprite(
                ourPokemon.getPokedexNum(),
                ourPokemon.isShiny(), ourPokemon.isAlpha(), PokemonUIUtils.PokemonImageType.FRONT
            )
        // Only the animated kind is left at its natural size; any other actor is forced into the
        // fixed container.
        if (actor is DownloadableAnimatedPokemonImage) {
            imageTable.add(actor).expand().center()
        } else {
            imageTable.add(Container<Actor>(actor)).expand().grow().center().width(192f)
                .height(192f)
        }
        platformAndImageStack.add(platformTable)
        platformAndImageStack.add(imageTable)
        backgroundTable.add(platformAndImageStack).width(149f).height(153f)
        return backgroundTable
    }

    /**
     * Applies the window background, keeps the title visible, and makes the window non-modal and
     * draggable.
     */
    private fun styleWindow() {
        setBackground(UIUtils.getTextureRegion("party_background_default"))
        this.titleTable.setVisible(true)
        // The 38-pixel top padding leaves room for the custom title row.
        padTop(38f)
        setModal(false)
        setMovable(true)
        // pack() sizes the window from the content added earlier in init.
        pack()
        closeOnEscape()
    }

    /**
     * Replaces the inherited Escape handling with one listener covering both key presses and
     * releases, applied in priority order: open confirmation popup, then the skill window, then
     * the dialog itself.
     */
    override fun closeOnEscape() {
        addListener(object : InputListener() {
            override fun keyDown(event: InputEvent, keycode: Int): Boolean {
                // Any key press at all dismisses an open popup and is consumed. With Escape, the
                // press closes the popup, and the release finds confirmTable null and a keycode
                // other than BACK, so it is not consumed.
                if (confirmTable != null) {
                    if (confirmTable != null) {
                        confirmTable?.fadeOut()
                    }
                    confirmTable = null
                    return true
                }
                // Without a popup, Escape closes only the skill window when one is open, and the
                // dialog itself otherwise.
                if (keycode == Input.Keys.ESCAPE) { //close the table
                    if (skillWindow != null) {
                        if (skillWindow != null) {
                            skillWindow!!.fadeOut()
                        }
                        skillWindow = null
                        return true
                    }
                    close()
                    return true
                }
                return false
            }

            // Mirrors keyDown on key release, with Back in place of Escape.
            override fun keyUp(event: InputEvent, keycode: Int): Boolean {
                if (confirmTable != null) {
                    if (confirmTable != null) {
                        confirmTable?.fadeOut()
                    }
                    confirmTable = null
                    return true
                }
                if (keycode == Input.Keys.BACK) {
                    if (skillWindow != null) {
                        if (skillWindow != null) {
                            skillWindow!!.fadeOut()
                        }
                        skillWindow = null
                        return true
                    }
                    close()
                    return true
                }
                return false
            }
        })
    }

    /**
     * Clears the popup and children only when closing is allowed; super.close is reached in either
     * case.
     */
    override fun close() {
        // Uses the override below, so this is false while an update runs.
        if (isCanClose()) {
            if (confirmTable != null) {
                confirmTable?.fadeOut()
            }
            clearChildren()
        }
        super.close()
    }

    /**
     * Rebuilds the EV view from the updated model, freezes the new sliders while a green message
     * fades, and afterwards re-enables them and restores hidden apply and cancel buttons.
     */
    fun handleEvUpdateSuccess(message: String) {
        dataTable.clear()
        populateDataTableWithEvView()
        // slidersByStatType now holds the sliders just built, so these are the visible ones being
        // frozen.
        slidersByStatType.forEach { it.value.disable() }
        // The message replaces the buttons row; the completion callback rebuilds that row with
        // addCancelAndApply because showFadeAwayMessage cleared it.
        evActionButtonsTable?.showFadeAwayMessage(message, false) {
            setActionable()
            slidersByStatType.forEach { it.value.enable() }
            evActionButtonsTable?.addCancelAndApply()
            evActionButtonsTable?.hideButtons()
        }
    }

    /**
     * Refreshes the EV view only while the EV tab is shown and no update or vitamin request is
     * running, so an in-progress animation or message is not wiped.
     */
    fun rebuildEVMedicineViewIfDisplayed() {
        if (viewType === PartyPokemonDialog.ViewType.EV) {
            if (!updateActionRunning && !vitaminUseRequestRunning) {
                dataTable.clear()
                populateDataTableWithEvView()
            }
        }
    }

    /**
     * Always re-enables the dialog, but rebuilds only when the IV tab is showing; this rebuild
     * bypasses populateDataViewTable's busy check.
     */
    fun rebuildIVViewIfDisplayed() {
        setActionable()
        if (viewType === PartyPokemonDialog.ViewType.IV) {
            dataTable.clear()
            populateDataTableWithIvView()
        }
    }

    /**
     * Reports vitaminUseRequestRunning unchanged; the flag is cleared only after the success
     * animation or failure message ends.
     */
    fun hasVitaminUseRequest(): Boolean {
        return vitaminUseRequestRunning
    }

    fun hasMoveMedicineUseRequest(): Boolean {
        return moveMedicineRequestRunning
    }

    /**
     * Clears the old status line, rebuilds the moves view with fresh PP values, then adds a green
     * success message to the new status table; the dialog becomes usable again only when the
     * 2-second fade ends.
     */
    fun handleMoveMedicineUseSuccess(itemId: Int) {
        if (moveDataMedicineUseSummaryLabel != null) {
            moveDataMedicineUseSummaryLabel!!.clear()
        }
        val successLabel: Label = UIUtils.getLabel(
            localeService!!
                .get("medicine_apply_success", ItemUIUtils.getTranslatedReadableName(itemId)),
            "assets/ui/font/tc_fonts/tc_default_small.ttf", Color.GREEN
        )
        // The rebuild replaces moveDataMedicineUseSummaryLabel, which is why the success label is
        // added after this call.
        dataTable.clear()
        populateDataTableWithMovesView()
        if (moveDataMedicineUseSummaryLabel != null) {
            moveDataMedicineUseSummaryLabel!!.add(successLabel)
        }
        // The fade keeps the dialog busy until the message has faded; setActionable and the flag
        // reset run only at the end.
        successLabel.addAction(
            Actions.sequence(
                Actions.fadeOut(2f),
                Actions.run({ ->
                    setActionable()
                    moveMedicineRequestRunning = false
                }))
        )
    }

    /**
     * Same sequence as the success handler, but the message is red and given by the caller.
     */
    fun handleMoveMedicineUseFailure(errorMessage: String) {
        if (moveDataMedicineUseSummaryLabel != null) {
            moveDataMedicineUseSummaryLabel!!.clear()
        }
        val errorLabel: Label = UIUtils.getLabel(
            errorMessage, "assets/ui/font/tc_fonts/tc_default_small.ttf", Color.RED
        )
        dataTable.clear()
        populateDataTableWithMovesView()
        if (moveDataMedicineUseSummaryLabel != null) {
            moveDataMedicineUseSummaryLabel!!.add(errorLabel)
        }
        errorLabel.addAction(
            Actions.sequence(
                Actions.fadeOut(2f),
                Actions.run({ ->
                    setActionable()
                    moveMedicineRequestRunning = false
                }))
        )
    }

    /**
     * Animates a "+ 1" label flying from the vitamin button to the stat's remaining-EV label once
     * per gained EV, raising that label each time, then removes it, clears the busy state and
     * rebuilds the EV view.
     */
    fun handleVitaminUseSuccess(statType: StatType, itemId: Int, evsGained: Int) {
        // The !! requires the item id to have been registered by getEVMedicineButton; an unknown
        // id throws.
        val evMedicineButton: VisImageButton = evMedicineButtonMap.get(itemId)!!
        val medicineCoords: Vector2 = evMedicineButton.localToStageCoordinates(Vector2(.0f, .0f))
        val evSlider: PartyPokemonDialog.EVSlider = slidersByStatType.get(statType)!!
        // Both positions are taken once at the start, so moving the window during the animation
        // leaves the flight path unchanged.
        val evLabelCoords: Vector2 = evSlider.getEvLabelCoordinatedOnStage()
        val label: Label = UIUtils.getLabel(
            "+ 1", "assets/ui/font/tc_fonts/tc_default_small.ttf",
            Color.GREEN
        )
        val container: VisTable = VisTable()
        container.add(label)
        container.setPosition(medicineCoords.x, medicineCoords.y)
        stage.addActor(container)
        // Each hop takes 0.2 seconds, so fading the message over evsGained * 0.2 seconds matches
        // the animation; 10 EVs give ten hops and a 2-second fade.
        evActionButtonsTable?.showItemAppliedSuccessMessage(
            ItemUIUtils.getItemName(itemId),
            evsGained * 0.2f
        )
        // A repeat count of evsGained gives one flight per EV gained.
        val repeatedMoveFromMedicineToLabelAction: Action = Actions.repeat(
            evsGained,
            Actions.sequence(
                Actions.run(Runnable {
                    // Every hop starts back at the button, because the previous hop ended at the
                    // target label.
                    container.setPosition(medicineCoords.x, medicineCoords.y) //re-adjust position
                    container.setVisible(true)
                }),
                Actions.moveTo(
                    evLabelCoords.x, evLabelCoords.y, .2f
                ),
                Actions
                    .run({ ->
                        container.setVisible(false)
                        // Adds one to the blinking label after each arrival, so the displayed
                        // count rises in step with the animation.
                        evSlider.incrementUnassignedLabelValue()
                    })
            )
        )
        // The cleanup runs only after every repeat has finished, so the EV view is not rebuilt
        // under the moving label.
        container.addAction(
            Actions.sequence(
                repeatedMoveFromMedicineToLabelAction,
                Actions.run({ ->
                    container.remove()
                    // The rebuild comes after the flag reset, and populateDataTableWithEvView is
                    // called directly because populateDataViewTable would be skipped while
                    // updating.
                    setActionable()
                    vitaminUseRequestRunning = false
                    dataTable.clear()
                    populateDataTableWithEvView()
                })
            )
        )
    }

    /**
     * Shows a red message without rebuilding the view; once it fades, the dialog and sliders are
     * re-enabled and the apply and cancel row is restored but hidden.
     */
    fun handleVitaminUseFailure(message: String) {
        evActionButtonsTable?.showFadeAwayMessage(message, true) {
            setActionable()
            vitaminUseRequestRunning = false
            slidersByStatType.forEach { it.value.enable() }
            evActionButtonsTable?.addCancelAndApply()
            evActionButtonsTable?.hideButtons()
        }
    }

    /**
     * Rebuilds the EV view so the sliders drop their pending values, then shows a red message; the
     * dialog becomes usable again only after it fades.
     */
    fun handleEvUpdateFailure(message: String) {
        dataTable.clear()
        populateDataTableWithEvView()
        evActionButtonsTable?.showFadeAwayMessage(message, true) {
            setActionable()
            evActionButtonsTable?.addCancelAndApply()
            evActionButtonsTable?.hideButtons()
        }
    }

    /**
     * Undoes setNotActionable: clears the busy flag, re-enables every tab and allows the window to
     * close.
     */
    internal fun setActionable() {
        updateActionRunning = false
        for (b in buttonGroup.buttons) {
            b.isDisabled = false
        }
        // Goes through the base flag; the isCanClose override additionally requires that no update
        // is running.
        setCanClose(true)
    }

    /**
     * Marks an update as running: rebuilds through populateDataViewTable are skipped, tabs are
     * disabled and closing is refused until setActionable runs.
     */
    internal fun setNotActionable() {
        updateActionRunning = true
        for (b in buttonGroup.buttons) {
            b.isDisabled = true
        }
        setCanClose(false)
    }

    /**
     * Throws if the creature has no party number.
     */
    fun getPartySlot(): Int {
        return ourPokemon.getPartyNumber()!!
    }

    fun isNotUpdating(): Boolean {
        return !updateActionRunning
    }

    /**
     * Both conditions must hold, so clearing the base flag alone does not allow closing during an
     * update.
     */
    override fun isCanClose(): Boolean {
        return super.isCanClose() && !updateActionRunning
    }

    /**
     * Empties the held-item box in place, without touching the rest of the left column.
     */
    fun handleHoldItemRemovalSuccess() {
        populateItemIconTableWithEmptyBack()
        setActionable()
    }

    fun handleHoldItemRemovalFailure() {
        setActionable()
    }

    /**
     * Rebuilds the held-item box from the current model, showing the icon again if an item is
     * held.
     */
    fun rebuildItemButton() {
        populateItemIconTable()
    }

    /**
     * After a reset, refreshes the level label and the skill window, and returns keyboard and
     * scroll focus to that window so it keeps handling keys.
     */
    fun handlePokemonResetResponseSuccess() {
        setActionable()
        if (skillWindow != null) {
            //update everything on the skill window
            currentLevelLabel.setText(ourPokemon.level.toString())
            skillWindow!!.updateAfterResetSuccess()
            stage.setKeyboardFocus(skillWindow)
            stage.setScrollFocus(skillWindow)
        }
    }

    /**
     * On failure, removes the skill window from the stage; the skillWindow field itself keeps its
     * reference.
     */
    fun handlePokemonResetResponseFailure() {
        setActionable()
        if (skillWindow != null) {
            if (skillWindow != null) {
                skillWindow!!.remove()
            }
        }
    }

    /**
     * Refreshes the open skill window after an upgrade and gives it keyboard and scroll focus.
     */
    fun handlePokemonSkillUpgradeResponseSuccess() {
        setActionable()
        if (skillWindow != null) {
            skillWindow!!.updateAfterUpgradeSuccess()
            stage.setKeyboardFocus(skillWindow)
            stage.setScrollFocus(skillWindow)
        }
    }

    fun handlePokemonSkillPointUpgradeResponseFailure() {
        setActionable()
        if (skillWindow != null) {
            if (skillWindow != null) {
                skillWindow!!.remove()
            }
        }
    }

    /**
     * Removes the move-bank window and refreshes the current view so the replaced move shows up.
     */
    fun handlePokemonMoveBankMoveReplaceSuccess() {
        setActionable()
        if (moveBankWindow != null) {
            moveBankWindow?.remove()
        }
        // Called after setActionable on purpose, because populateDataViewTable does nothing while
        // updateActionRunning is true.
        populateDataViewTable()
    }

    /**
     * Same as the success handler; the current view is rebuilt from the unchanged model.
     */
    fun handlePokemonMoveBankMoveReplaceFailure() {
        setActionable()
        if (moveBankWindow != null) {
            moveBankWindow?.remove()
        }
        populateDataViewTable()
    }

    /**
     * Refreshes only the level label; the bars and stat values stay as they were last built.
     */
    fun handleLevelUpdateMessage() {
        currentLevelLabel.setText(ourPokemon.level.toString())
    }

    /**
     * Selects which view populateDataViewTable builds into the data area.
     */
    internal enum class ViewType {
        SUMMARY, EV, IV, MOVES
    }

    /**
     * One cell of the EV grid: the stat icon over the committed EV value, which changes to a
     * before-and-after preview while its slider is moved.
     */
    private inner class EVLabel(statType: StatType, private val initialValue: Int) :
        VisTable() {
        private var labelStyle: Label.LabelStyle
        private val statValueLabel: VisLabel

        init {
            labelStyle =
                UIUtils.getLabelStyle("assets/ui/font/Vegur-Bold.ttf", Color.WHITE)
            // Markup is enabled so the "[GREEN]" tag in onValueChange colours the new value
            // instead of appearing as text.
            labelStyle.font.getData().markupEnabled = true
            statValueLabel = VisLabel(initialValue.toString(), labelStyle)
            setBackground(UIUtils.getTextureRegion("party_evs_value_label_default"))
            add().height(1f).expandY().top().row()
            add(getStatTypeLabelImage(statType)).expandY().top().row()
            add(statValueLabel).expandY().top()
        }

        /**
         * A slider back at zero shows the plain committed value again.
         */
        fun onValueChange(evAssigned: Int) {
            if (evAssigned == 0) {
                statValueLabel.setText(initialValue.toString())
            } else {
                // Example: 100 committed and 20 assigned gives "100 -> [GREEN]120", with the 120
                // drawn in green.
                statValueLabel.setText(initialValue.toString() + " -> [GREEN]" + (initialValue + evAssigned))
            }
        }
    }

    /**
     * Shows the EVs still unallocated for one stat as "+ n", or nothing when n is 0, and pulses
     * while it has any at construction.
     */
    internal inner class BlinkingEVLabel(var unAssignedEvsOnStat: Int) :
        VisLabel("", UIUtils.getLabelStyle("assets/ui/font/Vegur-Bold.ttf", Color.WHITE)) {
        init {
            updateCurrent(unAssignedEvsOnStat)
            // The pulse is attached only when EVs are waiting at build time; a count that later
            // rises from zero does not start it.
            if (unAssignedEvsOnStat > 0) {
                // Fades to 20% opacity over 2 seconds and back over 1 second, forever.
                val blinkAction: Action = Actions.forever(
                    Actions.sequence(
                        Actions.alpha(.2f, 2f),
                        Actions.fadeIn(1f)
                    )
                )
                addAction(blinkAction)
            }
        }
        /**
         * Stores the count so incrementUnassigned can build on the latest value, whether that came
         * from the slider or a vitamin hop.
         */
        fun updateCurrent(unAssignedEvsLeft: Int) {
            unAssignedEvsOnStat = unAssignedEvsLeft
            setText(if (unAssignedEvsLeft == 0) "" else ("+ $unAssignedEvsLeft"))
        }
        /**
         * Used once per vitamin animation hop.
         */
        fun incrementUnassigned() {
            updateCurrent(unAssignedEvsOnStat + 1)
        }
    }

    /**
     * One stat's slider drawn over the stat background with its icon, ranging from 0 to the stat's
     * unallocated EVs in steps of 1; it exposes its value through Supplier so the total can be
     * summed in createEvTable.
     */
    internal inner class EVSlider(
        unAssignedEvsOnStat: Int,
        val statType: StatType,
        private val blinkingEVLabel: BlinkingEVLabel,
        onChangeListener: Function1<Int, Unit>
    ) : Stack(), Supplier<Int> {
        internal lateinit var slider: VisSlider

        init {
            val backTable: VisTable = VisTable()
            backTable.add(VisImage(UIUtils.getTextureRegion("party_evs_stat_back")))
            this.add(backTable)

            //slider table
            val sliderTable: VisTable = VisTable()
            // With 0 unallocated EVs the range is empty, so the slider cannot move.
            slider = VisSlider(
                0.0f, unAssignedEvsOnStat.toFloat(), 1f, false,
                evSliderStyle
            )
            slider.setAnimateDuration(.1f)
            // Value changes go through this listener to the callback built in createEvTable.
            slider.addListener(EvSliderValueChangeListener(slider, onChangeListener, this))
            sliderTable.add(slider).width(105f).expandX().right()
            this.add(sliderTable)
            val labelTable: VisTable = VisTable()
            labelTable.add().width(4f)
            labelTable.add(getStatTypeLabelImage(this.statType)).expandX().left()
            this.add(labelTable)
        }

        fun reset() {
            slider.setValue(0f)
        }

        /**
         * Truncates the slider's float value to the integer EV count used in the totals.
         */
        override fun get(): Int {
            return slider.getValue().toInt()
        }

        fun disable() {
            slider.setDisabled(true)
        }

        fun enable() {
            slider.setDisabled(false)
        }

        /**
         * Returns the remaining-EV label's lower-left corner in stage coordinates; the vitamin
         * animation flies there.
         */
        fun getEvLabelCoordinatedOnStage(): Vector2 {
            val vector = blinkingEVLabel.localToStageCoordinates(Vector2(.0f, .0f))
            return vector
        }

        fun incrementUnassignedLabelValue() {
            blinkingEVLabel.incrementUnassigned()
        }
    }

    /**
     * The row under the EV sliders that swaps between the apply and cancel buttons and a status
     * message; every show method clears the row first, so only one of them is visible at a time.
     */
    internal inner class EVAssignButtonAndMessageTable : VisTable() {
        /**
         * Created only by addCancelAndApply; hideButtons and showButtons throw if called before
         * it.
         */
        private lateinit var buttonsContainer: VisTable

        private var messageContainer: VisTable? = null

        /**
         * Rebuilds the buttons row; the message methods remove it with clear(), so it must be
         * added again after every message.
         */
        fun addCancelAndApply() {
            this.clear()
            val cancelButton: VisImageButton =
                UIUtils.getImageButtonWithoutChecked("party_evs_cancel_default") { s ->
                    UIUtils.getTextureRegion(
                        s
                    )
                }
            val applyButton: VisImageButton =
                UIUtils.getImageButtonWithoutChecked("party_evs_confirm_default") { s ->
                    UIUtils.getTextureRegion(
                        s
                    )
                }
            // Cancel resets the sliders and Apply submits them; the apply listener also gets this
            // table so it can show status messages.
            cancelButton.addListener(EvAssignResetSlidersListener(cancelButton, this@PartyPokemonDialog))
            applyButton.addListener(EvAssignApplyListener(applyButton, this@PartyPokemonDialog, this))
            buttonsContainer = VisTable()
            buttonsContainer.add(
                UIUtils.getLabel(
                    localeService!!.get("apply_changes"),
                    "assets/ui/font/tc_fonts/tc_default_small.ttf", Color.WHITE
                )
            )
            buttonsContainer.add().width(8f)
            buttonsContainer.add(applyButton)
            buttonsContainer.add(cancelButton)
            add<VisTable?>(buttonsContainer)
        }

        /**
         * Hides the buttons container while the row keeps its place in the layout.
         */
        fun hideButtons() {
            buttonsContainer.setVisible(false)
        }

        fun showButtons() {
            buttonsContainer.setVisible(true)
        }

        /**
         * Replaces the row with a red or green message that fades over 2 seconds and then runs the
         * callback, which is where callers restore the buttons.
         */
        fun showFadeAwayMessage(message: String, isError: Boolean, onAnimationComplete: () -> Unit) {
            this.clear()
            messageContainer = VisTable()
            if (messageContainer != null) {
                messageContainer!!.add(
                    UIUtils.getLabel(
                        message,
                        "assets/ui/font/tc_fonts/tc_default_small.ttf",
                        if (isError) Color.RED else Color.GREEN
                    )
                )
            }
            // The message container is not removed after fading, so it stays invisible in the row
            // until the next clear().
            if (messageContainer != null) {
                messageContainer!!.addAction(
                    Actions.sequence(
                        Actions.fadeOut(2.0f),
                        Actions.run({ onAnimationComplete() })
                    )
                )
            }
            add(messageContainer)
        }

        /**
         * Replaces the row with a white "updating" message; it does not fade and stays until
         * another method clears the row.
         */
        fun showUpdatingEVOnMessageContainer() {
            this.clear()
            if (messageContainer != null) {
                messageContainer!!.clear()
            }
            if (messageContainer != null) {
                messageContainer!!.remove()
            }
            messageContainer = VisTable()
            if (messageContainer != null) {
                messageContainer!!.add(
                    UIUtils.getLabel(
                        localeService!!.get("updating_evs"),
                        "assets/ui/font/tc_fonts/tc_default_small.ttf", Color.WHITE
                    )
                )
            }
            add(messageContainer)
        }

        /**
         * Replaces the row with a white "applying item" message that stays until another method
         * clears the row.
         */
        fun showApplyingItemMessage(itemName: String) {
            this.clear()
            messageContainer = VisTable()
            if (messageContainer != null) {
                messageContainer!!.clear()
            }
            if (messageContainer != null) {
                messageContainer!!.remove()
            }
            if (messageContainer != null) {
                messageContainer!!.add(
                    UIUtils.getLabel(
                        localeService!!.get("applying_medicine", itemName),
                        "assets/ui/font/tc_fonts/tc_default_small.ttf", Color.WHITE
                    )
                )
            }
            add(messageContainer)
        }

        /**
         * Shows a green success message that fades over the given time; no callback runs, so the
         * row stays empty until the EV view is rebuilt.
         */
        fun showItemAppliedSuccessMessage(itemName: String, fadeOutTime: Float) {
            this.clear()
            if (messageContainer != null) {
                messageContainer!!.clear()
            }
            if (messageContainer != null) {
                messageContainer!!.remove()
            }
            messageContainer = VisTable()
            if (messageContainer != null) {
                messageContainer!!.add(
                    UIUtils.getLabel(
                        localeService!!.get("medicine_apply_success", itemName),
                        "assets/ui/font/tc_fonts/tc_default_small.ttf", Color.GREEN
                    )
                )
            }
            add(messageContainer)
            if (messageContainer != null) {
                // handleVitaminUseSuccess passes evsGained * 0.2 seconds here.
                messageContainer!!.addAction(Actions.sequence(Actions.fadeOut(fadeOutTime)))
            }
        }
    }

    /**
     * Modal popup for swapping the given move (null from an empty slot) with one from the move
     * bank; it builds, sizes, attaches to the dialog's stage and centres itself during
     * construction.
     */
    internal inner class MoveBankWindow(move: PokemonMove?) :
        PBOWindow() {
        init {
            background = V2UI.getBackgroundForDialogsWithTint()

            val contentRoot: VisTable = VisTable()

            // Title
            val heading: Label = localeService!!.get("move_bank").toPBOLabel(
                "assets/ui/font/toxigenesis.ttf",
                16,
                DialogColors.HEADER
            )
            // The content is built before the window is sized, because the size is computed from
            // its preferred size.
            addDataTable(contentRoot, move)
            add(contentRoot).pad(12f)
            padTop(16f)

            // Adds the centered title with a close button
            val titleTable: Table = addCenteredTitleWithCloseButtonCommon(heading, -8, 20)

            applyStyleToNinePatchPopupWindowWithoutAddingCloseButton(this)

            // Update close button style
            updateCloseButtonStyle(V2UI.closeButtonStyle())

            closeDialogWhenClickedOutside()
            
            // Packing first makes sure the preferred sizes read below are current.
            pack()
            // Width based on title and content
            val computedWidth: Float = titleTable.prefWidth.coerceAtLeast(contentRoot.prefWidth + 30f)
                .coerceAtMost(450f)
                .coerceAtLeast(320f)
            // Calculate height based on actual content
            val computedHeight: Float = (contentRoot.prefHeight + titleTable.prefHeight + 30f)
            // Width is the larger of the title width and the content width plus 30, then clamped
            // to 320..450; for example a title of 180 and content of 200 give 230, raised to 320,
            // while content of 500 gives 530, cut to 450. Height is content plus title plus 30
            // pixels.
            setSize(computedWidth, computedHeight)
            // Attaches to the parent dialog's stage, so the parent must already be on a stage.
            this@PartyPokemonDialog.stage.addActor(this)
            centerWindow()
            setModal(true)
        }

        /**
         * Fills the select box with move-bank entries and shows the bank level and slot count.
         * When the bank is empty, the box is disabled and hidden and only the info text remains;
         * otherwise a Replace button is added.
         */
        private fun addDataTable(contentRoot: VisTable, move: PokemonMove?) {
            val selectBox =
                V2UI.SelectBoxBuilder<String>().build()
            // The names are copied one by one into a libGDX Array, which is the type
            // SelectBox.setItems takes.
            val moveArray = Array<String>()
            for (moveBankMove in ourPokemon.getPokemonSkillData()
                .getMovebankMoves()!!) {
                moveArray!!.add(moveBankMove)
            }
            selectBox!!.setItems(moveArray)
            val infoTable = VisTable()

            val infoLabel = localeService!!.get("no_move_bank_move_info").toPBOLabel(
                "assets/ui/font/Tauri-Regular.ttf",
                12,
                DialogColors.TEXT_SECONDARY
            )
            infoLabel.setWrap(true)
            infoLabel.getStyle().font.getData().markupEnabled = true
            // An empty bank leaves nothing to choose, so the box is disabled here and hidden
            // further down.
            if (moveArray!!.isEmpty) {
                selectBox.setDisabled(true)
            }
            infoTable.add(infoLabel).width(180f).expandY().top().row()
            selectBox!!.addListener(
                MoveBankInfoUpdateListener(
                    selectBox, moveArray, move, infoLabel,
                    selectBox, this@PartyPokemonDialog
                )
            )
            // The Replace button exists only when at least one bank move is available.
            if (!moveArray!!.isEmpty) {
                val okButton =
                    V2UI.SquareTextButtonBuilder().apply {
                        text = localeService!!.get("replace")
                        fontSize = 14
                        fontPath = "assets/ui/font/Tauri-Regular.ttf"
                        fontColor = DialogColors.TEXT_PRIMARY
                        tintColor = DialogColors.SUCCESS
                    }.build()
                okButton!!.setSize(
                    V2UI.calculateOptimalButtonSize(okButton)!!.x
                        .coerceAtLeast(88f), 48f
                )
                infoTable.add().height(8f).row()
                infoTable.add(okButton)
                okButton!!.addListener(
                    MoveBankLearnListener(
                        okButton,
                        this@PartyPokemonDialog, this, selectBox, move
                    )
                )
                // Firing a change event at once lets the info listener describe the first entry
                // without waiting for user input.
                selectBox.fire(Pools.obtain(ChangeListener.ChangeEvent::class.java))
            }
            val moveBankInfo = VisTable()
            moveBankInfo.add(
                getDataHeaderTable(
                    localeService!!.get("level"),
                    ourPokemon.getPokemonSkillData().getMoveBankLevel()
                        .toString()
                )
            )
                .row()
            // The slot count depends on the skill tree metadata from the player manager and is
            // shown as a whole number.
            moveBankInfo.add(
                getDataHeaderTable(
                    localeService!!.get("slots_word"),
                    ourPokemon.getPokemonSkillData().getMoveBankSlots(
                        ClientModule.getPlayerManager().getPokemonSkillTreeMetadata()
                    )
                        .toInt().toString()
                )
            )
            contentRoot.add(moveBankInfo).row()
            contentRoot.add().height(10f).row()
            contentRoot.add(Container(selectBox)).height(48f).row()
            // Hidden, but its 48-pixel cell is still added, so the layout keeps the same height.
            if (moveArray.isEmpty) {
                selectBox.setVisible(false)
            }
            contentRoot.add().height(10f).row()
            contentRoot.add(infoTable).height(100f).expandY().top()
        }

        /**
         * Dismisses the window on clicks outside it, and requires the window to be modal.
         */
        override fun closeDialogWhenClickedOutside() {
            require(isModal()) { "Can only be invoked on modals." }
            addListener(
                MoveBankCloseOnOutsideClickListener(
                    this
                )
            )
        }

        /**
         * Escape handling is installed only when the window can close at the moment this runs.
         */
        override fun closeOnEscape() {
            if (isCanClose()) {
                super.closeOnEscape()
            }
        }
    }

    /**
     * Shared by every dialog instance: two fixed item ids for the IV counters, injector services,
     * the party locale bundle and the slider and bar styles.
     */
    companion object {
        /**
         * Compared directly with bag item ids; only ivQuantityTable and ivToxicQuantityTable read
         * these.
         */
        private const val ivPotionId = 1373
        private const val ivToxinId = 3791
        /**
         * Resolved once when the companion is initialised, not per dialog.
         */
        internal val networkService =
            ClientModule.getNetworkService()
        internal val messageFactory =
            ClientModule.getMessageFactory()
        internal val localeService =
            LocaleService.of("party")

        /**
         * One style object shared by every EV slider.
         */
        private val evSliderStyle: Slider.SliderStyle = Slider.SliderStyle().apply {
            background = UIUtils.getTextureRegion("party_evs_slider_back_default")
            knobBefore = TiledDrawable(UIUtils.getTextureRegion("party_evs_slider_ribbon_default"))
            // Zero minimum width lets the tiled ribbon shrink with the value instead of keeping
            // one tile's width.
            knobBefore.setMinWidth(0f)
            knobOver = UIUtils.getTextureRegion("party_evs_knob_hover_default")
            knobDown = UIUtils.getTextureRegion("party_evs_knob_clicked")
            knob = UIUtils.getTextureRegion("party_evs_knob_default")
        }

        // same look as the EV sliders, without a knob
        private val battleStatsProgressBarStyle = ProgressBar.ProgressBarStyle(evSliderStyle).apply {
            knob = null
        }
    }
}
