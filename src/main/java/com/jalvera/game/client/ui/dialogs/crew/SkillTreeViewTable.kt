/*
 * Builds the crew skill tree panel: four branch rows (management, PVE, PVP, special), each a
 * branch icon followed by one slot per skill, placed in a horizontally scrolling pane with a skill
 * point footer below. Each slot's state comes from comparing the skill's current level in the
 * CrewUnlocksData message against the unlock lists in the shared crew_data asset.
 * getDetailDataAndActor decides whether a slot is maxed, buyable or locked, and the two methods
 * after it fill the slot and attach a tooltip. A purchase asks for confirmation, raises the
 * owner's "update running" flag and sends a TCP buy message. refresh swaps in new data and
 * rebuilds only the content and footer.
 */
package com.jalvera.game.client.ui.dialogs.crew

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.utils.Align
import com.kotcrab.vis.ui.widget.VisImage
import com.kotcrab.vis.ui.widget.VisScrollPane
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.common.crew.CrewSkillTreeBranch
import com.jalvera.common.crew.ManagementUnlocks
import com.jalvera.common.crew.PVEUnlocks
import com.jalvera.common.crew.PVPUnlocks
import com.jalvera.common.crew.SpecialUnlocks
import com.jalvera.common.crew.Unlock
import com.jalvera.common.crew.getForLevel
import com.jalvera.common.crew.maxLevel
import com.jalvera.common.network.message.NetworkProtocol
import com.jalvera.game.client.assets.loader.CrewDataLoader
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.ScrollableVisTable
import com.jalvera.game.client.ui.dialogs.UIUtils
import com.jalvera.game.client.ui.dialogs.speech.PBOYesNoDialog

/**
 * crewLevel is checked against each next unlock's levelRequired. canExecuteUpdateActions and the
 * two lambdas belong to the owner and gate a purchase while one is in flight. unlocksData is a var
 * because refresh replaces it.
 */
class SkillTreeViewTable(private var unlocksData: NetworkProtocol.NetworkMessage.CrewUnlocksData,
                         private val crewLevel: Int,
                         private val canExecuteUpdateActions: Boolean,
                         private val isUpdateActionRunning: () -> Boolean,
                         private val setUpdateActionRunningToTrue: () -> Unit): ScrollableVisTable() {

    /**
     * Assigned inside createContentTable, which init calls, so it is set before focusScroll can
     * run. Each refresh points it at the newly built pane.
     */
    private lateinit var skillScrollPane: VisScrollPane
    /**
     * Holds the branch rows and the footer. They are kept as fields so refresh can empty and
     * refill them in place while the outer layout and its padding stay as they are.
     */
    private val contentTable = VisTable()
    private val footerTable = VisTable()

    init {
        contentTable.add(createContentTable())
        footerTable.add(createFooterTable())

        // Empty 8px spacer row above the content.
        add().height(8f).row()
        add(contentTable).padLeft(12f).row()
        add(footerTable).padLeft(12f)
    }

    /**
     * unlocksData must be replaced before the builders run, because every slot and the footer read
     * levels and skill points from it. The old slots, with their listeners, go away with the
     * cleared children.
     */
    fun refresh(crewUnlocksData: NetworkProtocol.NetworkMessage.CrewUnlocksData) {
        contentTable.clear()
        footerTable.clear()

        this.unlocksData = crewUnlocksData
        contentTable.add(createContentTable())
        footerTable.add(createFooterTable())
    }

    /**
     * Stacks the four branch rows with 8px gaps inside a 360 by 210 scroll pane. The PVP row holds
     * an icon plus eight slots and can be wider than 360.
     */
    private fun createContentTable(): VisTable {
        val root = VisTable()
        root.background = CrewDialog.getRegion("crew_skill_tree_back")
        root.add().height(4f).row()
        val group = VisTable()
        val managementBranchTree = createManagementBranchTable()
        group.add(managementBranchTree).expandX().left().row()
        group.add().height(8f).row()
        val pveBranchTree = createPVEBranchTable()
        group.add(pveBranchTree).expandX().left().row()
        group.add().height(8f).row()
        val pvpBranchTree = createPVPBranchTable()
        group.add(pvpBranchTree).expandX().left().row()
        group.add().height(8f).row()
        val specialBranchTree = createSpecialBranchTable()
        group.add(specialBranchTree).expandX().left().row()
        group.add().height(8f).row()

        // setScrollingDisabled(false, true) keeps horizontal scrolling and turns off vertical
        // scrolling, so wide rows scroll sideways.
        skillScrollPane = UIUtils.getBasicScrollPane(group).apply {
            setScrollingDisabled(false, true)
        }
        root.add(skillScrollPane).width(360f).height(210f)
        return root
    }

    private fun createManagementBranchTable(): VisTable {
        val root = VisTable()
        root.left()
        // The branch's entry in the crew data is cast to its concrete type. An entry of any other
        // type throws ClassCastException while the panel is being built. The same holds for each
        // branch builder.
        val managementSkillTree = skillTreeData[CrewSkillTreeBranch.MANAGEMENT] as ManagementUnlocks
        val managementImage = VisImage(CrewDialog.getRegion("crew_management_skill_icon"))
        root.add(managementImage)
        // Each slot pairs one unlock list with the matching level field from the message and a
        // locale key. The key is used for both the slot label and the tooltip title.
        root.add(createUnlockData(managementSkillTree.crewSkillTreeBranch, managementSkillTree.rosterUnlocks, unlocksData.rosterSkillLevel, "roster"))
        root.add(createUnlockData(managementSkillTree.crewSkillTreeBranch, managementSkillTree.commanderUnlocks, unlocksData.commanderSkillLevel, "commander"))
        return root
    }

    /**
     * The list's maxLevel caps the skill. getDetailDataAndActor returns the unlock to show and the
     * slot actor, and that same actor is decorated and returned.
     */
    private fun createUnlockData(crewSkillTreeBranch: CrewSkillTreeBranch, unlocks: List<Unlock>, currentLevel: Int, localeKey: String): Table {
        val (data, button) = getDetailDataAndActor(crewSkillTreeBranch, currentLevel, unlocks.maxLevel(), unlocks)
        addContentAndApplyTooltip(data, button, localeKey)
        return button
    }

    /**
     * Fills a slot with an icon, the localized name, "Lv. n" and a cost, all taken from the unlock
     * that getDetailDataAndActor chose. For a skill at level 2 of 5, the slot shows level 3 and
     * its cost. A maxed skill shows its current level. Every slot uses the same
     * crew_skill_test_icon image.
     */
    private fun addContentAndApplyTooltip(unlockData: Unlock, actor: Table, localeKey: String) {
        val root = VisTable()
        val icon = VisImage(CrewDialog.getRegion("crew_skill_test_icon"))
        val imageTable = VisTable()
        imageTable.add(icon)
        val textContentTable = VisTable()
        val nameAndLevelTable = VisTable()
        // Reduced label text keeps long localized names inside the 70px column. Wrapping and
        // centring cover names that still run longer.
        val nameOfSkill = UIUtils.getLabelWithReducedText(localeService.get(localeKey), 10, 7, "assets/ui/font/tc_fonts/tc_default_small.ttf", Color.WHITE)
        nameOfSkill.setWrap(true)
        nameOfSkill.setAlignment(Align.center)
        nameAndLevelTable.add(nameOfSkill).width(70f).expandX().right().row()
        nameAndLevelTable.add(UIUtils.getLabel("Lv. ${unlockData.unlockLevel}", "assets/ui/font/tc_fonts/tc_default_small.ttf", Color.WHITE))
        textContentTable.add(nameAndLevelTable).row()
        val costTable = VisTable()
        costTable.add(UIUtils.getLabel(unlockData.cost.toString(), "assets/ui/font/tc_fonts/tc_default_small.ttf", Color.WHITE))
        textContentTable.add(costTable).expandX().right()
        root.add(imageTable)
        root.add(textContentTable)
        actor.add(root)
        createAndAttachTooltip(unlockData, localeKey, actor)
    }

    /**
     * The tooltip has a gold title, the description for the current game locale, and red captions
     * for the required crew level and the skill point cost. Inner widths of 136 and 124 sit inside
     * the 140px rows, so wrapped text keeps a margin against the nine-patch.
     */
    private fun createAndAttachTooltip(unlockData: Unlock, nameOfSkillLocale: String, tableToAttachTo: Table) {
        val tooltipTable = VisTable()
        tooltipTable.background = UIUtils.getNinePatch("tooltip_blue")
        val title = UIUtils.getLabel(localeService.get(nameOfSkillLocale), "assets/ui/font/tc_fonts/tc_default_12.ttf", Color.GOLD)
        title.setWrap(true)
        title.setAlignment(Align.center)
        tooltipTable.add(title)
            .width(136f)
            .pad(4f)
            .row()
        val descriptionTable = VisTable()
        // The description is looked up by the game's locale key, not by the crew_manager locale
        // service used for the other labels.
        val label = UIUtils.getLabel(unlockData.description[LocaleService.getGameLocaleKey()], "assets/ui/font/tc_fonts/tc_default_small.ttf", Color.WHITE)
        label.setWrap(true)
        label.setAlignment(Align.center)
        descriptionTable.add(label)
            .width(124f)
            .row()
        val requiredCrewLevelTable = VisTable()
        requiredCrewLevelTable.add(UIUtils.getLabel(localeService.get("crew_level_required"), "assets/ui/font/tc_fonts/tc_default_small.ttf", Color.RED)).width(110f)
        requiredCrewLevelTable.add().width(10f)
        requiredCrewLevelTable.add(UIUtils.getLabel(unlockData.levelRequired.toString(), "assets/ui/font/tc_fonts/tc_default_small.ttf", Color.WHITE))
        val requiredSkillPointsTable = VisTable()
        requiredSkillPointsTable.add(UIUtils.getLabel(localeService.get("skill_points_required"), "assets/ui/font/tc_fonts/tc_default_small.ttf", Color.RED)).width(110f)
        requiredSkillPointsTable.add().width(10f)
        requiredSkillPointsTable.add(UIUtils.getLabel(unlockData.cost.toString(), "assets/ui/font/tc_fonts/tc_default_small.ttf", Color.WHITE))
        // Fixed spacer rows separate the title, description and requirement lines.
        tooltipTable.add().height(10f).row()
        tooltipTable.add(descriptionTable).width(140f).row()
        tooltipTable.add().height(10f).row()
        tooltipTable.add(requiredCrewLevelTable).width(140f).row()
        tooltipTable.add().height(2f).row()
        tooltipTable.add(requiredSkillPointsTable).width(140f).row()
        tooltipTable.add().height(12f).row()
        UIUtils.createTooltipAndAttachToActor(tooltipTable, tableToAttachTo)
    }

    private fun createPVEBranchTable(): VisTable {
        val root = VisTable()
        root.left()
        val pveSkillTreeBranchIcon = VisImage(CrewDialog.getRegion("crew_pve_skill_icon"))
        root.add(pveSkillTreeBranchIcon)
        val pveSkillTree = skillTreeData[CrewSkillTreeBranch.PVE] as PVEUnlocks
        // Each PVE skill has its own level field in the message, so the slots of one branch can
        // sit at different levels.
        root.add(createUnlockData(pveSkillTree.crewSkillTreeBranch, pveSkillTree.expUnlocks, unlocksData.wildExpSkillLevel, "wild_exp_boost"))
        root.add(createUnlockData(pveSkillTree.crewSkillTreeBranch, pveSkillTree.syncRateBoostUnlocks, unlocksData.syncSkillLevel, "sync_boost"))
        root.add(createUnlockData(pveSkillTree.crewSkillTreeBranch, pveSkillTree.dungeonItemDropUnlocks, unlocksData.dungeonItemDropSkillLevel, "dungeon_item_drop_boost"))
        return root
    }

    private fun createPVPBranchTable(): VisTable {
        val root = VisTable()
        root.left()
        val pvpSkillTree = skillTreeData[CrewSkillTreeBranch.PVP] as PVPUnlocks
        val pvpImage = VisImage(CrewDialog.getRegion("crew_pvp_skill_icon"))
        root.add(pvpImage)
        root.add(createUnlockData(pvpSkillTree.crewSkillTreeBranch, pvpSkillTree.cwBossEvUnlock, unlocksData.cwBossHpEVSkillLevel, "cw_boss_ev_unlock"))
        root.add(createUnlockData(pvpSkillTree.crewSkillTreeBranch, pvpSkillTree.configurableNpcSlotsUnlock, unlocksData.npcSlotSkillLevel, "npc_slots_unlock"))
        root.add(createUnlockData(pvpSkillTree.crewSkillTreeBranch, pvpSkillTree.configurableNpcAiUnlock, unlocksData.npcAiSkillLevel, "ai_unlock"))
        root.add(createUnlockData(pvpSkillTree.crewSkillTreeBranch, pvpSkillTree.configurableNpcAbilityUnlock, unlocksData.npcAbilitySkillLevel, "ability_unlock"))
        root.add(createUnlockData(pvpSkillTree.crewSkillTreeBranch, pvpSkillTree.configurableNpcEvUnlock, unlocksData.npcEvSkillLevel, "ev_unlock"))
        root.add(createUnlockData(pvpSkillTree.crewSkillTreeBranch, pvpSkillTree.configurableNpcIvUnlock, unlocksData.npcIvSkillLevel, "iv_unlock"))
        root.add(createUnlockData(pvpSkillTree.crewSkillTreeBranch, pvpSkillTree.configurableNpcNatureUnlock, unlocksData.npcNatureSkillLevel, "nature_unlock"))
        root.add(createUnlockData(pvpSkillTree.crewSkillTreeBranch, pvpSkillTree.configurableNpcPokemonUnlock, unlocksData.npcPokemonSkillLevel, "npc_pokemon_unlock"))
        root.add(createUnlockData(pvpSkillTree.crewSkillTreeBranch, pvpSkillTree.configurableNpcSpriteUnlock, unlocksData.npcSpriteSkillLevel, "npc_sprite_unlock"))
        return root
    }

    private fun createSpecialBranchTable(): VisTable {
        val root = VisTable()
        root.left()
        val specialSkillTreeBranch = skillTreeData[CrewSkillTreeBranch.SPECIAL] as SpecialUnlocks
        val specialImage = VisImage(CrewDialog.getRegion("crew_special_skill_icon"))
        root.add(specialImage)
        root.add(createUnlockData(specialSkillTreeBranch.crewSkillTreeBranch, specialSkillTreeBranch.pokemonStorageSlotsUnlocks, unlocksData.pokemonStorageSkill, "pokemon_storage"))
        root.add(createUnlockData(specialSkillTreeBranch.crewSkillTreeBranch, specialSkillTreeBranch.itemStorageSlotsUnlocks, unlocksData.itemStorageSkill, "item_storage"))
        root.add(createUnlockData(specialSkillTreeBranch.crewSkillTreeBranch, specialSkillTreeBranch.cashStorageSlotsUnlocks, unlocksData.cashStorageSkill, "cash_storage"))
        // These three skills have a single unlock. Wrapping it in a one-element list lets maxLevel
        // and getForLevel treat it like a multi-level skill.
        root.add(createUnlockData(specialSkillTreeBranch.crewSkillTreeBranch, listOf(specialSkillTreeBranch.crewLogoUnlocks), unlocksData.crewLogoSkill, "crew_logo_unlock"))
        root.add(createUnlockData(specialSkillTreeBranch.crewSkillTreeBranch, listOf(specialSkillTreeBranch.crewWarsHealerUnlocks), unlocksData.crewWarHealerSkill, "crew_wars_healer"))
        root.add(createUnlockData(specialSkillTreeBranch.crewSkillTreeBranch, listOf(specialSkillTreeBranch.crewWarsTeleportUnlocks), unlocksData.crewWarTeleportSkill, "crew_wars_teleport"))
        return root
    }

    /**
     * The footer reads skillPoints from unlocksData, so refresh updates it together with the
     * slots.
     */
    private fun createFooterTable(): VisTable {
        val root = VisTable()
        root.add(UIUtils.getLabel("${localeService.get("skill_points")} : ${unlocksData.skillPoints}", "assets/ui/font/fredoka_speech.fnt", Color.ORANGE))
        return root
    }

    /**
     * Sends mouse wheel input to the skill pane whenever the owner gives this table scroll focus.
     */
    override fun focusScroll(stage: Stage) {
        stage.scrollFocus = skillScrollPane
    }

    /**
     * Picks one of three slot states. At the maximum level, for example 5 of 5, it returns the
     * current unlock on a plain background with no interaction. Otherwise it uses the next level,
     * for example 3 when at 2. A met crew level and an enabled unlock give a button. Anything else
     * gives a locked table.
     */
    private fun getDetailDataAndActor(crewSkillTreeBranch: CrewSkillTreeBranch, currentSkillLevel: Int, maxSkillLevel: Int, unlocks: List<Unlock>): Pair<Unlock, Table> {
        return if (currentSkillLevel == maxSkillLevel) {
            val emptySkillTable = VisTable()
            emptySkillTable.background = CrewDialog.getRegion("crew_skill_button")
            unlocks.getForLevel(currentSkillLevel) to emptySkillTable
        } else {
            val nextUpgrade = unlocks.getForLevel(currentSkillLevel +1)
            // Both the crew level and the disabled flag are checked on the next unlock. They are
            // not checked on the current one.
            if (crewLevel >= nextUpgrade.levelRequired && !nextUpgrade.disabled) {
                val buySkillButton = UIUtils.getImageButtonWithoutChecked("crew_skill_button") { CrewDialog.getRegion(it) }
                // A button with too few points is disabled and gets no listener. With 40 points
                // and a cost of 50 it stays inert until a refresh brings more points.
                if (unlocksData.skillPoints < nextUpgrade.cost) {
                    buySkillButton.isDisabled = true
                } else {
                    buySkillButton.addListener(object: ClickListener() {
                        override fun clicked(event: InputEvent, x: Float, y: Float) {
                            // The non-short-circuit `and` calls isUpdateActionRunning() even when
                            // canExecuteUpdateActions is false. A click does nothing without
                            // update rights or while another purchase is pending.
                            if (canExecuteUpdateActions and !isUpdateActionRunning()) {
                                val pboYesNoDialog = PBOYesNoDialog(
                                    localeService.get("buy_crew_skill_title"),
                                    localeService.get("buy_crew_skill_text", nextUpgrade.cost),
                                    object : PBOYesNoDialog.OnlyYesTask {
                                        override fun yes() {
                                            // The flag is raised before sending, so further clicks
                                            // fail the check above while the server reply is
                                            // awaited. Clearing the flag is left to the owner.
                                            setUpdateActionRunningToTrue()
                                            // The message identifies the skill by branch id and
                                            // subtype id. It carries the level being bought, which
                                            // is one above the current level.
                                            networkService.sendTcp(messageFactoryFactory.getCrewSkillBuyMessage(crewSkillTreeBranch.id, nextUpgrade.crewSkillTreeBranchSubtype.id, nextUpgrade.unlockLevel))
                                        }
                                    }
                                )
                                pboYesNoDialog.centerWindow()
                                pboYesNoDialog.pack()
                                pboYesNoDialog.closeOnEscape()
                                // The dialog is added to the stage that holds the clicked button.
                                // That stage is present because the click was delivered through
                                // it.
                                buySkillButton.stage.addActor(pboYesNoDialog)
                            }
                        }
                    })
                }
                // The unlock is shown even when the button is disabled, so the slot and tooltip
                // still show the cost that could not be met.
                nextUpgrade to buySkillButton
            } else {
                val lockedTable = VisTable()
                lockedTable.background = CrewDialog.getRegion("crew_skill_locked_button")
                nextUpgrade to lockedTable
            }
        }
    }

    companion object {
        /**
         * Companion fields are created on first access and shared by every instance. Crew data,
         * locale and network services are therefore looked up once, not on each refresh.
         */
        private val skillTreeData = UIUtils.getAsset("crew_data", CrewDataLoader.CrewDataWrapper::class.java)
        private val localeService = LocaleService.of("crew_manager")
        private val networkService = ClientModule.getNetworkService()
        private val messageFactoryFactory = ClientModule.getMessageFactory()
    }

}
