/*
 * Builds a read-only summary window for one creature from a PokemonHoverDialogBuilder.TradePokemon
 * and a separate EVGainingPokemonStats. The constructor first creates the close button and
 * resolves showdownId. It then converts the trade data into a PokemonSummary, translating the
 * name, ability and move names and copying the moves into a libGDX Array. From that summary it
 * fills the title bar, the image and data column, and the stats and moves column, then sets the
 * background and packs. The close button only appears, and the cry only plays, once
 * enableCloseButton is called after construction; the level button opens a nested modal skill
 * window.
 */
package com.jalvera.game.client.ui.dialogs.pokemon

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.math.Interpolation
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.ui.Stack
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.Array
import com.kotcrab.vis.ui.widget.VisImage
import com.kotcrab.vis.ui.widget.VisImageButton
import com.kotcrab.vis.ui.widget.VisTable
import com.badlogic.gdx.scenes.scene2d.ui.Container
import com.jalvera.common.data.NatureService
import com.jalvera.common.data.PokemonType
import com.jalvera.common.data.Rarity
import com.jalvera.common.data.StatType
import com.jalvera.common.network.message.NetworkProtocol
import com.jalvera.common.region.PBORegion
import com.jalvera.common.stats.EVGainingPokemonStats
import com.jalvera.game.client.entity.player.Gender
import com.jalvera.game.client.entity.pokemon.PokemonSkillData
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.MoveUIUtils
import com.jalvera.game.client.ui.dialogs.PBOWindow
import com.jalvera.game.client.ui.dialogs.PokemonUIUtils
import com.jalvera.game.client.ui.dialogs.UIUtils
import com.jalvera.game.client.ui.dialogs.trade.PokemonHoverDialogBuilder
import com.jalvera.game.client.ui.screens.MainGameScreen
import com.jalvera.game.client.ui.widget.DownloadableAnimatedPokemonImage
import com.jalvera.game.client.util.FontManager
import com.jalvera.game.client.util.getColorForIv
import com.jalvera.game.client.util.setTooltip
import java.util.Locale

/**
 * Window that lays out the summary once at construction; when centreOnStage is true, setStage
 * moves it to the middle of any non-null stage it is attached to.
 */
class PokemonSummaryViewDialog(
    tradePokemon: PokemonHoverDialogBuilder.TradePokemon,
    stats: EVGainingPokemonStats,
    private val centreOnStage: Boolean,
) : PBOWindow() {
    /**
     * Created in init, given its close listener in populateTitleTable, but placed into the layout
     * only by enableCloseButton.
     */
    private val closeButton: VisImageButton
    /**
     * Derived from the pokedex number and kept only so enableCloseButton can play the cry later.
     */
    private val showdownId: String
    /**
     * Assigned by populateTitleTable during init, so enableCloseButton can append the close button
     * to it after construction.
     */
    private lateinit var closeButtonAndIdContainer: VisTable

    /**
     * closeButton must exist before addContentAndStyleWindow runs, because populateTitleTable
     * attaches a listener to it.
     */
    init {
        closeButton = UIUtils.getImageButtonWithoutChecked("party_close_button") { name: String -> getRegion(name) }
        showdownId = PokemonUIUtils.getShowdownId(tradePokemon.pokedexNumber)
        val pokemonSummary = pokemonSummary(tradePokemon, stats)
        addContentAndStyleWindow(pokemonSummary)
    }

    /**
     * pack sizes the window to the preferred size of everything added by addContent, so it must
     * run after the content and background are set.
     */
    private fun addContentAndStyleWindow(pokemonSummary: PokemonSummary) {
        addContent(pokemonSummary)
        styleWindow()
        pack()
        // The lambda passed as the closing action empties the window's child list.
        addClosingAction { children.clear() }
    }

    /**
     * The title parts go into titleTable, while row() starts a new row of the window's own table
     * for the body.
     */
    private fun addContent(pokemonSummary: PokemonSummary) {
        populateTitleTable(pokemonSummary)
        row()
        populateAndAddPokemonArea(pokemonSummary)
    }

    /**
     * Body row from left to right: a 28px spacer, the image and data column, a 4px gap, then the
     * stats and moves column, which expands and aligns to the top.
     */
    private fun populateAndAddPokemonArea(pokemonSummary: PokemonSummary) {
        val root = VisTable()

        val spacerHorizontal = 28.0f
        root.add().width(spacerHorizontal)

        // Add pokemon image and data table
        root.add(getPokemonImageAndDataTable(pokemonSummary))

        // Add gap between regions
        root.add().width(4.0f)

        // Add stats and moves table
        root.add(getStatsAndMoveTable(pokemonSummary)).expand().top()

        add(root).expandX().top().left()
    }

    /**
     * Stacks the stats box above the moves box with a 4px spacer row between them.
     */
    private fun getStatsAndMoveTable(pokemonSummary: PokemonSummary): VisTable {
        val root = VisTable()
        root.add(getStatsTable(pokemonSummary)).expand().top().row()
        root.add().height(4.0f).row()
        root.add(getMovesTable(pokemonSummary)).expand().top()
        return root
    }

    /**
     * Lays out the moves as a grid with two per row. Index 0 adds a 6px spacer and then the move.
     * Index 1 adds the move and ends the row. Index 2 repeats the spacer. Index 3 sits beside it.
     * A fifth entry would continue on the second row without a spacer. With no moves, the header
     * sits above an empty fixed-size area.
     */
    private fun getMovesTable(pokemonSummary: PokemonSummary): VisTable {
        val root = VisTable()
        root.background = getRegion("hover_moves_box")

        // Header
        val headerTable = VisTable()

        headerTable.add(VisImage(getRegion("hover_moves_title")))

        root.add(headerTable).expand().top().center().row()

        val moveTable = VisTable()

        // A 1px spacer row above the move cells.
        moveTable.add().height(1.0f).row()

        for ((index, pokemonMove) in pokemonSummary.moves.withIndex()) {
            val move = VisTable()
            move.background = UIUtils.getNinePatch("tooltip_red")
            move.add(
                UIUtils.getLabel(
                    pokemonMove.moveName,
                    "assets/ui/font/tc_fonts/tc_default_small.ttf",
                    Color.WHITE
                )
            )
                .expandX().center().row()
            move.add(UIUtils.getLabel("PP : " + pokemonMove.maxPp, "assets/ui/font/tc_fonts/tc_default_small.ttf", Color.GOLD))
                .expandX().center().row()
            // Packing gives each move cell a preferred size, but the grid cell below still forces
            // it to 90x28.
            move.pack()

            when (index) {
                0, 2 -> {
                    moveTable.add().width(6.0f)
                }
            }

            moveTable.add(move).width(90f).height(28f).expand().top().left()

            if (index == 1) {
                moveTable.row()
            }

        }

        // The fixed 190x64 box fits the grid: a 6px spacer plus two 90px cells is 186 wide, and
        // 1+28+28 is 57 high.
        root.add(moveTable).expand().top().left().width(190f).height(64f)

        return root
    }

    /**
     * Builds six independent column tables: stat icons, base, IV, EV, unassigned EV and battle
     * stat. Each column gets a header image and a 5px gap. The loop then appends one row per stat
     * to every column. The columns only line up because every cell is forced to the same height.
     */
    private fun getStatsTable(pokemonSummary: PokemonSummary): VisTable {
        val root = VisTable()
        root.background = getRegion("hover_stats_box")

        val headerTable = VisTable()
        val baseStats = VisTable()
        val ivs = VisTable()
        val evs = VisTable()
        val unAssignedEvs = VisTable()
        val battleStats = VisTable()

        // Shared cell height. It keeps rows aligned across the six separate tables, which do not
        // share a grid.
        val heightOfLabel = 15.0f

        // Header for stat names
        headerTable.add(getTableWithImage(VisImage(getRegion("hover_stats_title"))))
            .height(heightOfLabel)
            .row()

        val gapAfterHeaders = 5.0f
        headerTable.add().height(gapAfterHeaders).row()

        // Header for base stats
        baseStats.add(getTableWithImage(VisImage(getRegion("hover_base_stats_title"))))
            .height(heightOfLabel)
            .row()

        baseStats.add().height(gapAfterHeaders).row()

        // Header for ivs
        ivs.add(getTableWithImage(VisImage(getRegion("hover_ivs_title")))).height(heightOfLabel).expandY().top()
            .row()

        ivs.add().height(gapAfterHeaders).row()

        // Header for evs
        evs.add(getTableWithImage(VisImage(getRegion("hover_evs_title")))).height(heightOfLabel).expandY().top()
            .row()

        evs.add().height(gapAfterHeaders).row()

        // Header for unassigned evs
        unAssignedEvs.add(getTableWithImage(VisImage(getRegion("hover_u_evs_title"))))
            .height(heightOfLabel).expandY().top().row()

        unAssignedEvs.add().height(gapAfterHeaders).row()

        // Header for battle stats
        battleStats.add(getTableWithImage(VisImage(getRegion("hover_battle_stats_title"))))
            .height(heightOfLabel).expandY().top().row()

        battleStats.add().height(gapAfterHeaders).row()

        val gapBetweenColumns = 8.0f

        // A 2px top padding row, followed by a row holding a 2px left spacer and the six columns
        // separated by 8px spacers.
        root.add().height(2.0f).row()
        root.add().width(2.0f)
        root.add(headerTable).expand().top().left()
        root.add().width(gapBetweenColumns)
        root.add(baseStats).expand().top().left()
        root.add().width(gapBetweenColumns)
        root.add(ivs).expand().top().left()
        root.add().width(gapBetweenColumns)
        root.add(evs).expand().top().left()
        root.add().width(gapBetweenColumns)
        root.add(unAssignedEvs).expand().top().left()
        root.add().width(gapBetweenColumns)
        root.add(battleStats).expand().top().left()

        // Base stats come from the static species data for the pokedex number, not from the trade
        // data.
        val pokemonData = PokemonUIUtils.getData(pokemonSummary.pokedexNumber)
        val stats = pokemonSummary.stats
        val nature = pokemonSummary.nature

        // Each iteration adds exactly one row to all six columns, so the row order follows
        // ORDERED_STAT_TYPES.
        StatType.ORDERED_STAT_TYPES.forEach {
            // This colour is used only for the battle stat. If the same stat were both increasing
            // and decreasing, the first branch wins and it shows green.
            val colorForLabel = if (nature.increasingStat == it) {
                Color.GREEN
            } else if (nature.decreasingStat == it) {
                Color.RED
            } else {
                Color.WHITE
            }

            // Stat name
            val imageTable = VisTable()
            // The icon is wrapped in its own table so it sits centred in the header column cell.
            imageTable.add(getStatTypeLabelImage(it))
            headerTable.add(imageTable).height(heightOfLabel).row()

            // A missing base stat throws a NullPointerException through the !!. Missing IVs or EVs
            // throw IllegalStateException naming the stat.
            val baseStatValue = pokemonData.stats[it]!!
            val ivValue = stats.ivs[it] ?: throw IllegalStateException("Should not happen for $it")
            val evValue = stats.evs[it] ?: throw IllegalStateException("Should not happen for $it")

            // Base stat
            baseStats.add(
                UIUtils.getLabel(
                    baseStatValue.toString(),
                    "assets/ui/font/tc_fonts/tc_default_small.ttf",
                    Color.WHITE
                )
            )
                .height(heightOfLabel).row()

            // IV stat
            ivs.add(
                UIUtils.getLabel(
                    ivValue.toString(),
                    "assets/ui/font/tc_fonts/tc_default_small.ttf",
                    getColorForIv(ivValue)
                )
            )
                .height(heightOfLabel).row()

            // EV stat
            evs.add(
                UIUtils.getLabel(
                    evValue.toString(),
                    "assets/ui/font/tc_fonts/tc_default_small.ttf",
                    Color.WHITE
                )
            )
                .height(heightOfLabel).row()

            // UA EV stat
            unAssignedEvs.add(
                UIUtils.getLabel(
                    "${stats.unallocatedEVs[it]}", "assets/ui/font/tc_fonts/tc_default_small.ttf", Color.WHITE
                )
            )
                .height(heightOfLabel).row()

            // Battle stat
            battleStats.add(
                UIUtils.getLabel(
                    it.getBattleStat(
                        baseStatValue,
                        evValue,
                        ivValue,
                        pokemonSummary.level,
                        pokemonSummary.nature.name
                    ).toString(), "assets/ui/font/tc_fonts/tc_default_small.ttf", colorForLabel
                )
            )
                .height(heightOfLabel).row()
        }

        return root
    }

    /**
     * Wraps a header image in a table so it takes the column's cell alignment like the label rows.
     */
    private fun getTableWithImage(visImage: VisImage): VisTable {
        val root = VisTable()
        root.add(visImage)
        return root
    }

    /**
     * The atlas name comes from the lowercase enum name. For a constant named SPEED this would
     * give "party_speed_icon_default". Locale.ENGLISH keeps the lowercasing independent of the
     * device locale.
     */
    private fun getStatTypeLabelImage(statType: StatType): VisImage {
        return VisImage(UIUtils.getTextureRegion("party_${statType.name.lowercase(Locale.ENGLISH)}_icon_default"))
    }

    /**
     * Fixes the image stack at 149x153, adds a 2px gap, then places the ability and nature rows
     * beneath it.
     */
    private fun getPokemonImageAndDataTable(pokemonSummary: PokemonSummary): VisTable {
        val root = VisTable()

        root.add(getPokemonImageStack(pokemonSummary)).expandX().left()
            .width(149f).height(153f).row()
        root.add().height(2.0f)
            .row()
        root.add(getPokemonDataTable(pokemonSummary)).expandX().left()
        return root
    }

    /**
     * Two stacked label rows, ability then translated nature, both filling the column width.
     */
    private fun getPokemonDataTable(pokemonSummary: PokemonSummary): VisTable {
        val root = VisTable()

        val headersTable = VisTable()
        headersTable.add(getDataHeaderTable(localeService.get("ability"), pokemonSummary.ability)).expandX().fillX().left()
            .row()

        headersTable.add(
            getDataHeaderTable(
                localeService.get("nature"),
                PokemonUIUtils.getTranslatedNature(pokemonSummary.nature.name)
            )
        ).expandX().fillX().left()
            .row()

        root.add(headersTable)

        return root
    }

    /**
     * Used for both ability and nature despite the parameter name. The title sits in a fixed 60px
     * column after a 5px indent, and the value takes the remaining width.
     */
    private fun getDataHeaderTable(title: String, ability: String): VisTable {
        val root = VisTable()
        root.background = getRegion("hover_bio_label")

        val headerLabel = UIUtils.getLabel(title, "assets/ui/font/Dosis-Bold.ttf", Color.WHITE)
        headerLabel.setAlignment(Align.left)

        val valueLabel = UIUtils.getLabel(ability, "assets/ui/font/Dosis-Bold.ttf", Color.WHITE)
        valueLabel.setAlignment(Align.left)

        root.add().width(5f)
        root.add(headerLabel).width(60f).left()
        root.add().width(4f)
        root.add(valueLabel).expandX().left()

        return root
    }

    /**
     * Stack layers are drawn in insertion order: sprite box, type icons, top-left potion and
     * randomizer counters, then the level button on top.
     */
    private fun getPokemonImageStack(pokemonSummary: PokemonSummary): Stack {
        // Root and pokemon table
        val rootStack = Stack()
        val sizeDefineTable = VisTable()
        val ivResetTable = VisTable()

        sizeDefineTable.add(VisTable()).width(165f).height(140f)

        // The potion counter only appears when the rarity is known. It shows used over the limit
        // looked up for that rarity in MAX_IV_POTION_LIMIT_BY_RARITY.
        if (pokemonSummary.rarity != null) {
            val resTab = VisTable()
            resTab.add(VisImage(getRegion("iv_reset_icon")))
            resTab.add(
                UIUtils.getLabel(
                    "${pokemonSummary.ivPotionsUsed}/${MainGameScreen.MAX_IV_POTION_LIMIT_BY_RARITY[pokemonSummary.rarity]}",
                    "assets/ui/font/tc_fonts/tc_default_12.ttf",
                    Color.GOLD
                )
            )

            // row() here moves the randomizer label onto the next line whenever the potion counter
            // is present.
            ivResetTable.add(resTab).left().row()
        }

        val ranTab = VisTable()

        // The randomizer text is always shown, formatted by the locale service with the use count
        // as its argument.
        ranTab.add(
            UIUtils.getLabel(
                localeService.get("iv_randomizer_used", pokemonSummary.ivRandomizersUsed),
                "assets/ui/font/tc_fonts/tc_default_small.ttf",
                Color.GOLD
            )
        )


        ivResetTable.add(ranTab)

        rootStack.add(getImageTable(pokemonSummary))

        rootStack.add(getTypeTable(pokemonSummary))

        // Padding and left/top alignment pin the counters into the top-left corner of the stack
        // layer.
        rootStack.add(ivResetTable.padLeft(5f).padTop(5f).left().top())

        rootStack.add(getLevelTable(pokemonSummary))

        return rootStack
    }

    /**
     * right() and bottom() on the table place the level button in the bottom-right corner of the
     * image stack.
     */
    private fun getLevelTable(pokemonSummary: PokemonSummary): VisTable {
        val root = VisTable()

        root.right()
        root.bottom()

        val levelButton = UIUtils.getTintedButton(Color.GREEN, false)

        val levelLabel = UIUtils.getLabel("Lv " + pokemonSummary.level, "assets/ui/font/tc_fonts/tc_default_12.ttf", Color.WHITE)

        levelButton.add(levelLabel)

        // A 6px spacer inside the button after the level text.
        levelButton.add().width(6f)

        // ChangeListener fires when the button is clicked and opens the skill window for this
        // summary.
        levelButton.addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent, actor: Actor) {
                showSkillWindow(pokemonSummary)
            }
        })

        // A disabled libGDX Button ignores clicks. That makes showSkillWindow run only when skill
        // data exists, which the !! in addData relies on.
        if (pokemonSummary.pokemonSkillData == null) {
            levelButton.isDisabled = true
        }

        root.add(levelButton).expandX().right()
        return root
    }

    /**
     * A modal popup built entirely in its init block. It adds itself to the outer dialog's stage,
     * centres itself and installs its close handling. It is an inner class so it can reach the
     * outer dialog's stage. The outer dialog must already be on a stage when the level button is
     * clicked, or addActor fails on a null stage.
     */
    private inner class PokemonSkillWindow(private val pokemonSummary: PokemonSummary) : PBOWindow("") {
        init {
            background = UIUtils.getNinePatch("tooltip_blue")

            add().width(8.0f)

            val contentRoot = VisTable()

            val labelCenter = UIUtils.getLabel(
                localeService.get("pokemon_skill_system"),
                "assets/ui/font/tc_fonts/tc_default_12.ttf",
                Color.GOLD
            )

            addData(contentRoot)

            addTitleInCenter(labelCenter, contentRoot)

            add(contentRoot).expand().center()

            add().width(12.0f)

            padTop(20f)

            pack()

            this@PokemonSummaryViewDialog.stage.addActor(this)

            centerWindow()

            // Must be set before closeDialogWhenClickedOutside, whose override throws unless the
            // window is modal.
            isModal = true

            closeDialogWhenClickedOutside()

            addCloseButton()

            updateToFancyCancelButton()
        }

        /**
         * Adds twelve label/value rows separated by 4px spacers and wraps them in 12px padding
         * above and below. Every value is turned into text by a string template.
         */
        private fun addData(contentRoot: VisTable) {
            val content = VisTable()
            val pokemonSkillDataMessage = pokemonSummary.pokemonSkillData!!

            PokemonSkillData.fromNetworkPokemonSkillData(pokemonSkillDataMessage)

            content.add(getHeaderAndDataTable(localeService.get("skill_points"), "${pokemonSkillDataMessage.skillPoint}")).row()
            content.add().height(4.0f).row()

            content.add(getHeaderAndDataTable(localeService.get("total_resets"), "${pokemonSkillDataMessage.totalResets}")).row()
            content.add().height(4.0f).row()

            content.add(getHeaderAndDataTable(localeService.get("hp_refresh_lv"), "${pokemonSkillDataMessage.hpRefreshLevel}")).row()
            content.add().height(4.0f).row()

            content.add(getHeaderAndDataTable(localeService.get("pp_refresh_lv"), "${pokemonSkillDataMessage.ppRefreshLevel}")).row()
            content.add().height(4.0f).row()

            content.add(getHeaderAndDataTable(localeService.get("common_uncommon_sync_lv"), "${pokemonSkillDataMessage.commonUncommonSyncLevel}")).row()
            content.add().height(4.0f).row()

            content.add(getHeaderAndDataTable(localeService.get("rare_sync_lv"), "${pokemonSkillDataMessage.rareSyncLevel}")).row()
            content.add().height(4.0f).row()

            content.add(getHeaderAndDataTable(localeService.get("vr_sync_lv"), "${pokemonSkillDataMessage.vrSyncLevel}")).row()
            content.add().height(4.0f).row()

            content.add(getHeaderAndDataTable(localeService.get("ur_sync_lv"), "${pokemonSkillDataMessage.urSyncLevel}")).row()
            content.add().height(4.0f).row()

            content.add(getHeaderAndDataTable(localeService.get("legendary_sync_lv"), "${pokemonSkillDataMessage.legendarySyncLevel}")).row()
            content.add().height(4.0f).row()

            content.add(getHeaderAndDataTable(localeService.get("item_gathering_lv"), "${pokemonSkillDataMessage.itemGatheringLevel}")).row()
            content.add().height(4.0f).row()
            content.add(getHeaderAndDataTable(localeService.get("move_bank_lv"), "${pokemonSkillDataMessage.moveBankLevel}")).row()
            content.add().height(4.0f).row()

            // The move list goes through the string template, so it appears as whatever its
            // toString yields.
            content.add(getHeaderAndDataTable(localeService.get("move_bank_moves"), "${pokemonSkillDataMessage.movebankMovesList}")).row()

            // ADD CONTENT TO ROOT
            contentRoot.add().height(12f).row()
            contentRoot.add(content).expand().center().row()
            contentRoot.add().height(12f).row()
        }

        /**
         * Fixed widths of 180 and 120 with wrapping make long translations or the move list break
         * onto new lines instead of widening the window.
         */
        private fun getHeaderAndDataTable(header: String, data: String): VisTable {
            val root = VisTable()

            val headerLabel = UIUtils.getLabel(header, "assets/ui/font/tc_fonts/tc_default_small.ttf", Color.GOLD)
            headerLabel.setWrap(true)

            root.add(headerLabel).width(180f)

            root.add().width(10f)

            val valueLabel = UIUtils.getLabel(data, "assets/ui/font/tc_fonts/tc_default_small.ttf", Color.WHITE)
            valueLabel.setWrap(true)

            root.add(valueLabel).width(120f)

            return root
        }

        /**
         * Puts the cancel button in the title bar with right padding of 12 minus the window's
         * padRight. For example, a padRight of 8 gives a cell pad of 4. When the title is centred
         * and the bar holds only the label and the button, the label is pushed right by twice the
         * button width. A 20px button gives 40px.
         */
        override fun addCloseButton() {
            val titleLabel = titleLabel
            val titleTable = titleTable
            titleTable.add(cancel).padRight(-padRight + 12)
            cancel.addListener(object : ChangeListener() {
                override fun changed(event: ChangeEvent, actor: Actor) {
                    close()
                }
            })
            if (titleLabel.labelAlign == Align.center && titleTable.children.size == 2) {
                titleTable.getCell(titleLabel).padLeft(cancel.width * 2)
            }
        }

        /**
         * A libGDX modal window receives touches outside its bounds as well, which is why modality
         * is required. Outside touches fade it out and are cancelled. Touches inside return false
         * and reach the children. Nothing happens while isCanClose is false.
         */
        override fun closeDialogWhenClickedOutside() {
            if (!isModal) throw IllegalArgumentException("Can only be invoked on modals.")
            addListener(object : InputListener() {
                public override fun touchDown(event: InputEvent, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                    if (!isCanClose) return false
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
         * Escape only closes the popup while isCanClose is true.
         */
        override fun closeOnEscape() {
            if (isCanClose) super.closeOnEscape()
        }
    }

    /**
     * Construction alone shows the window; the stage keeps the only reference to it.
     */
    private fun showSkillWindow(pokemonSummary: PokemonSummary) {
        PokemonSkillWindow(pokemonSummary)
    }

    /**
     * Type icons are aligned to the top-right. The second icon is added only when type2 is not
     * PokemonType.None.
     */
    private fun getTypeTable(pokemonSummary: PokemonSummary): VisTable {
        // TypeTable
        val root = VisTable()

        root.right()
        root.top()

        val type1Table = VisTable()
        type1Table.background = UIUtils.getTextureRegion("party_type_icon_base_default")
        val pokemonData = PokemonUIUtils.getData(pokemonSummary.pokedexNumber)
        type1Table.add(
            PokemonUIUtils.getTypeImage(pokemonData.type1)
        )

        root.add(type1Table).row()

        if (pokemonData.type2 != PokemonType.None) {
            val type2Table = VisTable()
            type2Table.background = UIUtils.getTextureRegion("party_type_icon_base_default")

            type2Table.add(
                PokemonUIUtils.getTypeImage(pokemonData.type2)
            )

            root.add(type2Table)
        }

        return root
    }

    /**
     * Layers the sprite box, an empty platform table, the sprite, and an optional rarity icon
     * drawn last. An animated sprite is added at its own size; any other sprite is wrapped in a
     * Container forced to 192x192.
     */
    private fun getImageTable(pokemonSummary: PokemonSummary): VisTable {
        val backgroundTable = VisTable()

        // Root and pokemon table
        val platformAndImageStack = Stack()


        val backgroundBox = Container(VisImage(getRegion("hover_pokemon_box")))
        platformAndImageStack.add(backgroundBox)

        val platformTable = VisTable()

        val imageTable = VisTable()

        val actor = PokemonUIUtils.getAnimatedElseStaticSprite(
            pokemonSummary.pokedexNumber,
            pokemonSummary.shiny,
            pokemonSummary.alpha, PokemonUIUtils.PokemonImageType.FRONT
        )

        if (actor is DownloadableAnimatedPokemonImage) {
            imageTable.add(actor).expand().center()
        } else {
            imageTable.add(Container(actor)).expand().grow().center()
                .width(192f).height(192f)
        }

        // Add order
        platformAndImageStack.add(platformTable)

        platformAndImageStack.add(imageTable)

        // The rarity layer is added only when rarity is non-null, which createRarityTable's !!
        // depends on.
        if (pokemonSummary.rarity != null) {
            platformAndImageStack.add(createRarityTable(pokemonSummary))
        }
        // Add pokemon image to background
        backgroundTable.add(platformAndImageStack)

        return backgroundTable
    }

    /**
     * Shows a 16x16 rarity icon in the bottom-left corner. Its tooltip text is rarity.toString().
     */
    private fun createRarityTable(pokemonSummary: PokemonSummary): Actor {
        val root = VisTable()

        root.bottom().left()

        val rarity = pokemonSummary.rarity!!

        val rarityImage = VisImage(
            UIUtils.getTextureRegion(rarity.rarityIconName)
        )

        root.add(rarityImage)
            .width(16f).height(16f)

        UIUtils.setInformationToolTip(rarity.toString(), root)

        return root
    }

    /**
     * Replaces the window's title bar. The left side holds the pokedex number, name and gender
     * icon; the right side holds the optional alpha icon and the bracketed caught-region name.
     * padTop(50) leaves room for this taller bar.
     */
    private fun populateTitleTable(pokemonSummary: PokemonSummary) {
        val root = VisTable()

        root.right()

        val dataContainer = VisTable()

        dataContainer.add().width(30.0f)

        dataContainer.add(
            UIUtils.getLabel("#" + PokemonUIUtils.getData(pokemonSummary.pokedexNumber).nintendoPokedexNumber, "assets/ui/font/tc_fonts/tc_default_medium.ttf", Color.WHITE)
        ).left()

        dataContainer.add().width(20.0f).left()

        dataContainer.add(
            UIUtils.getLabel(pokemonSummary.name, "assets/ui/font/tc_fonts/tc_default_medium.ttf", Color.GOLD)
        ).left()

        dataContainer.add().width(5.0f).left()

        dataContainer.add(VisImage(UIUtils.getGenderIcon(pokemonSummary.gender)))
            .left()

        // The listener is attached now even though the button is only placed in the layout by
        // enableCloseButton.
        closeButton.addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent, actor: Actor) {
                close()
            }
        })

        val regionLabel = UIUtils.getLabel(
            "[" + pokemonSummary.caughtRegion.name + "]",
            FontManager.getFont(
                "assets/ui/font/Tauri-Regular.ttf",
                size = 10
            ), Color.WHITE
        )
        regionLabel.setAlignment(Align.right or Align.top)

        closeButtonAndIdContainer = VisTable()

        if (pokemonSummary.alpha) {
            val alphaIcon = VisImage(UIUtils.getAtlasRegion("alpha_icon_24") as TextureRegion)
            // This tooltip text comes from the "storage" locale bundle, not the "party" bundle
            // used elsewhere.
            val alphaText = LocaleService.of("storage").get("alpha_text")
            alphaIcon.setTooltip(alphaText)
            closeButtonAndIdContainer.add(alphaIcon)
            closeButtonAndIdContainer.add().width(4f)
        }

        closeButtonAndIdContainer.add(regionLabel)

        // Trailing 4px gap; enableCloseButton appends the close button after it.
        closeButtonAndIdContainer.add().width(4f)

        root.add(dataContainer).expandX().left()
        root.add(closeButtonAndIdContainer).expandX().right().padRight(4f)

        root.padTop(22.0f)

        // Clearing the title table drops its default content so only the custom row remains.
        titleTable.clear()

        titleTable.add(root).expandX().fillX().left().center()

        padTop(50.0f)
    }

    /**
     * Clears the children before the base close runs. The closing action registered in
     * addContentAndStyleWindow also clears them.
     */
    override fun close() {
        clearChildren()
        super.close()
    }

    private fun styleWindow() {
        background = getRegion("hover_back")
    }

    /**
     * Centres only when centreOnStage is true and a stage is given, so detaching with null is
     * skipped. For example, an 800x600 stage and a 300x200 window give the position (250, 200).
     */
    override fun setStage(stage: Stage?) {
        super.setStage(stage)
        if (centreOnStage && stage != null) setPosition((stage.width - width) / 2, (stage.height - height) / 2)
    }

    /**
     * Turns the trade data into display-ready values: translated name and ability, gender from its
     * ordinal, and nature from NatureService. The stats passed to the constructor are used as
     * given.
     */
    private fun pokemonSummary(
        tradePokemon: PokemonHoverDialogBuilder.TradePokemon,
        stats: EVGainingPokemonStats,
    ): PokemonSummary {

        val translatedName: String = PokemonUIUtils.getTranslatedName(tradePokemon.pokedexNumber)
        val shiny: Boolean = tradePokemon.isShiny
        val alpha: Boolean = tradePokemon.isAlpha
        val nature: NatureService.Nature = NatureService.getNature(tradePokemon.nature)
        val pokedexNumber: Int = tradePokemon.pokedexNumber
        val gender: Gender = Gender.fromOrdinal(tradePokemon.gender)
        val translatedAbilityName: String = PokemonUIUtils.getTranslatedAbilityName(tradePokemon.ability)
        val level: Int = tradePokemon.level
        // Only the move names are translated; each move keeps its max PP.
        val moves: Collection<PokemonHoverDialogBuilder.MoveSummaryData> = tradePokemon.moves.map { moveSummaryData ->
            PokemonHoverDialogBuilder.MoveSummaryData(
                MoveUIUtils.getTranslatedMoveName(moveSummaryData.moveName),
                moveSummaryData.maxPp
            )
        }

        val libgdxMoves: Array<PokemonHoverDialogBuilder.MoveSummaryData> = moves.toLibgdxArray()

        val rarity: Rarity? = tradePokemon.rarity
        val ivPotionsUsed: Int = tradePokemon.ivPotionsUsed
        val ivRandomizersUsed: Int = tradePokemon.ivRandomizersUsed
        val caughtRegion: PBORegion = tradePokemon.caughtRegion
        val pokemonSkillData: NetworkProtocol.NetworkMessage.PokemonSkillData? = tradePokemon.pokemonSkillData

        return PokemonSummary(
            translatedName, shiny, alpha, nature, pokedexNumber, gender, translatedAbilityName,
            level, stats, libgdxMoves, rarity, ivPotionsUsed, ivRandomizersUsed, caughtRegion, pokemonSkillData
        )
    }

    /**
     * Immutable snapshot that every layout method reads. rarity and pokemonSkillData may be null,
     * and the layout hides the rarity icon, hides the potion counter and disables the level button
     * accordingly.
     */
    data class PokemonSummary(
        val name: String,
        val shiny: Boolean,
        val alpha: Boolean,
        val nature: NatureService.Nature,
        val pokedexNumber: Int,
        val gender: Gender,
        val ability: String,
        val level: Int,
        val stats: EVGainingPokemonStats,
        val moves: Array<PokemonHoverDialogBuilder.MoveSummaryData>,
        val rarity: Rarity?,
        val ivPotionsUsed: Int,
        val ivRandomizersUsed: Int,
        val caughtRegion: PBORegion,
        val pokemonSkillData: NetworkProtocol.NetworkMessage.PokemonSkillData?,
    )

    /**
     * Call only after construction. Each call appends the close button to the title row and plays
     * the cry for showdownId with both flags false.
     */
    fun enableCloseButton() {
        closeButtonAndIdContainer.add(closeButton).expandX().right()
        // Play the pokemon's cry
        soundManager.playPokemonCry(showdownId, false, false)
    }

    /**
     * Position changes become a one-second moveTo action with pow5Out easing, so the window glides
     * from (0,0) to (100,50) instead of jumping. MoveToAction updates through setPosition, which
     * does not route back here. Size is written to the fields directly, so sizeChanged must be
     * called by hand.
     */
    override fun setBounds(x: Float, y: Float, width: Float, height: Float) {
        if (this.x != x || this.y != y) addAction(Actions.moveTo(x, y, 1.0f, Interpolation.pow5Out))
        if (this.width != width || this.height != height) {
            this.width = width
            this.height = height
            sizeChanged()
        }
    }

    /**
     * Shared by all instances: the "party" locale bundle, the sound manager, and a public helper
     * that turns an atlas name into a drawable.
     */
    companion object {
        private val localeService = LocaleService.of("party")
        private val soundManager = ClientModule.getSoundManager()
        fun getRegion(fileName: String): TextureRegionDrawable {
            return UIUtils.getTextureRegion(fileName)
        }
    }
}

/**
 * Copies the collection into a libGDX Array preallocated to the collection's size, keeping
 * iteration order.
 */
private fun <E> Collection<E>.toLibgdxArray(): Array<E> {
    val array = Array<E>(this.size)
    for (e in this) {
        array.add(e)
    }
    return array
}
