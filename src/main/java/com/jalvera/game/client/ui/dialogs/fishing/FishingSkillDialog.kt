/*
 * Builds the fishing skill window: a level and experience bar, two perk boxes, upcoming milestones
 * read from the client's milestone cache, bait, rod and module panels, an automation checkbox and
 * two action buttons. Equipment state starts from the FishingSkillMessage passed in and is then
 * held in mutable fields that the public update methods overwrite when server replies arrive. Each
 * update redraws the matching panel by clearing and refilling a content table that lives as long
 * as the dialog. Rod, bait and module choices open separate popup windows on the same stage; their
 * confirm listeners send TCP requests and call setCanClose(false), and an update method or
 * enableAfterRodChangeFailure lifts that block again.
 */
package com.jalvera.game.client.ui.dialogs.fishing

import com.jalvera.game.client.ui.dialogs.speech.PBOYesNoDialog
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox
import com.badlogic.gdx.scenes.scene2d.ui.Container
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton
import com.badlogic.gdx.scenes.scene2d.ui.ProgressBar
import com.badlogic.gdx.scenes.scene2d.ui.Stack
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.Array
import com.badlogic.gdx.utils.Pools
import com.kotcrab.vis.ui.widget.VisProgressBar
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.common.data.ItemData
import com.jalvera.common.fishing.FishingBaitType
import com.jalvera.common.fishing.FishingRodType
import com.jalvera.common.network.message.NetworkProtocol
import com.jalvera.common.network.message.NetworkProtocolV2
import com.jalvera.game.client.entity.player.OurPlayer
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.ui.dialogs.DialogColors
import com.jalvera.game.client.ui.dialogs.ItemUIUtils
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.PBOWindow
import com.jalvera.game.client.ui.screens.MainGameScreen
import com.jalvera.game.client.ui.widget.PBOTooltip
import com.jalvera.game.client.util.V2UI
import com.jalvera.game.client.util.applyStyleToNinePatchPopupWindowWithoutAddingCloseButton
import com.jalvera.game.client.util.getLabel
import com.jalvera.game.client.util.getNinePatchRegion
import com.jalvera.game.client.util.getRegion
import com.jalvera.game.client.util.positionBasedOnTarget
import com.jalvera.game.client.util.setTooltip
import com.jalvera.game.client.util.toPBOLabel

/**
 * Rod id meaning that no fishing rod is equipped
 */
private const val NO_FISHING_ROD_ID = -1

/**
 * Dialog for displaying the fishing skill level, experience, perks, upcoming milestones and equipment
 * (rod, bait, modules and the automation toggle).
 */
class FishingSkillDialog(
    private val fishingSkillMessage: NetworkProtocol.NetworkMessage.FishingSkillMessage,
    val ourPlayer: OurPlayer
) : PBOWindow() {

    /**
     * Shared by every dialog instance and by the listener classes in this package, which reach the
     * locale, message factory and network service through this companion.
     */
    companion object {
        /**
         * A single style object serves every experience bar this class creates.
         */
        private val barStyle: ProgressBar.ProgressBarStyle = V2UI.DEFAULT_SQUARE_PROGRESS_BAR_STYLE
        /**
         * Every translated string here comes from this service; placeholders such as {0} are
         * filled with String.replace at each call site.
         */
        val localeService: LocaleService = LocaleService.of("shared_messages")
        /**
         * Like the network service below, fetched once when the companion is first initialised and
         * reused afterwards.
         */
        val messageFactory = ClientModule.getMessageFactory()
        val networkService = ClientModule.getNetworkService()
    }

    // Equipment state and panel contents
    private var currentRodItemId: Int = fishingSkillMessage.rodId
    /**
     * Like the rod id above, any value <= 0 means nothing is equipped; the panels, slots and
     * buttons all test for > 0.
     */
    private var currentBaitItemId: Int = fishingSkillMessage.baitId
    /**
     * Shown only in the bait panel; nothing in this class decrements it, and it changes only
     * through updateEquippedBait.
     */
    private var currentBaitUsageLeft: Int = fishingSkillMessage.baitUsageLeft
    /**
     * These three content tables are created once and stay inside their panels; the update methods
     * clear and refill them, so panel backgrounds and layout cells are never rebuilt.
     */
    private val rodPanelContent = VisTable()   // Content table for Rod panel
    private val baitPanelContent = VisTable()  // Content table for Bait panel
    private val modulesPanelContent = VisTable()  // Content table for Modules panel

    // Manage Bait button reference for enabling/disabling
    var manageBaitButton: TextButton? = null

    // Automation checkbox reference for enabling/disabling
    private var automationCheckbox: CheckBox = CheckBox("", V2UI.checkBoxStyle())
    /**
     * Holds the tooltip attached while no rod is equipped, so updateAutomationCheckboxState can
     * detach it once a rod arrives; null means none is tracked.
     */
    private var automationCheckboxTooltip: PBOTooltip? = null

    // Module state
    private var maxModuleSlots: Int = 1
    /**
     * Keyed by module type, so a type appears at most once and a new module of the same type
     * replaces the old one. maxModuleSlots above stays 1 unless the message or updateModulesStatus
     * sets it; entries beyond that count are still drawn, dimmed.
     */
    private val equippedModules: MutableMap<Int, ModuleDisplayInfo> = mutableMapOf()
    /**
     * The module popup lists exactly this list; updateAvailableModules replaces it and
     * refreshAvailableModulesFromBag narrows it to what is in the bag.
     */
    private var availableModules: List<ModuleData> = emptyList()

    /**
     * One equipped module as the module panel stores it; slot drawing in this class uses its type,
     * item id and remaining uses, and updateModuleApplied relies on the default isActive of true.
     */
    data class ModuleDisplayInfo(
        val moduleType: Int,
        val moduleItemId: Int,
        val usesRemaining: Int,
        val effectValue: String,
        val isActive: Boolean = true
    )

    /**
     * One entry of the module select box, built from a network module with names and descriptions
     * resolved through ItemUIUtils by item id.
     */
    data class ModuleData(
        val translatedName: String,
        val itemId: Int,
        val translatedDescription: String,
        val moduleType: Int,
        val usesCount: Int,
        val effectValue: String
    ) {
        // The select box draws each item through its toString, so this is the text the player sees
        // in the dropdown.
        override fun toString(): String = translatedName
    }

    /**
     * Runs once at construction: module state is read from the message first, then the layout is
     * built, and the window is sized at the end.
     */
    init {
        background = V2UI.getBackgroundForDialogsWithTint()

        // Initialize module data from message
        if (fishingSkillMessage.hasMaxModuleSlots()) {
            // The field is optional in the message; when it is absent the default of 1 slot stays.
            maxModuleSlots = fishingSkillMessage.maxModuleSlots
        }
        // Always add equipped modules to the map, regardless of maxModuleSlots
        for (moduleInfo in fishingSkillMessage.equippedModulesList) {
            // If the list holds the same type twice, the later entry wins, because the map is
            // keyed by moduleType.
            equippedModules[moduleInfo.moduleType] = ModuleDisplayInfo(
                moduleType = moduleInfo.moduleType,
                moduleItemId = moduleInfo.moduleItemId,
                usesRemaining = moduleInfo.usesRemaining,
                effectValue = moduleInfo.effectValue,
                isActive = moduleInfo.isActive
            )
        }
        // Build available modules from message
        availableModules = fishingSkillMessage.availableModulesList.map { module ->
            ModuleData(
                translatedName = ItemUIUtils.getTranslatedName(module.moduleItemId),
                itemId = module.moduleItemId,
                translatedDescription = ItemUIUtils.getTranslatedDescription(module.moduleItemId),
                moduleType = module.moduleType,
                usesCount = module.usesBeforeExpiry,
                effectValue = module.effectValue
            )
        }

        // Must come after the module fields are filled, because createContent draws the module
        // panel from them straight away.
        val content = createContent()
        add(content).pad(8f).expandY().top()
        padTop(16f)
        // The title row and its close button are added after the content; the returned table's
        // prefHeight feeds the height calculation below.
        val titleTable = addCenteredTitleWithCloseButtonCommon(localeService.get("fishing_skill").toPBOLabel("assets/ui/font/toxigenesis.ttf", 16, DialogColors.TITLE), -8, 20).apply {
            updateCloseButtonStyle(V2UI.closeButtonStyle())
        }

        applyStyleToNinePatchPopupWindowWithoutAddingCloseButton()
        // pack lays out the window so the prefHeight values read below are up to date; the
        // explicit setSize then replaces the packed size.
        pack()
        closeDialogWhenClickedOutside()

        // Width is fixed at 550 while height follows the content plus 30: a content prefHeight of
        // 600 and a title of 40 give 670.
        val desiredWidth = 550f
        val desiredHeight = content.prefHeight + titleTable.prefHeight + 30f // header + padding
        setSize(desiredWidth, desiredHeight)
    }

    /**
     * Stacks the sections in a single column; the order of the add calls is the order on screen,
     * top to bottom.
     */
    private fun createContent(): VisTable {
        return VisTable().apply {
            defaults().pad(3f)
            padTop(6f)

            // Level and experience bar
            add(createLevelAndExperienceSection()).fillX().padBottom(6f).row()

            // Separator
            V2UI.add2PixelSeparator(this, false).fillX().padBottom(8f).row()

            // Permanent Perks section
            add(createPerksSection()).fillX().padBottom(6f).row()

            // Upcoming milestones (if applicable)
            add(createMilestoneSection()).fillX().padBottom(6f).row()

            // Equipment section (rod and bait panels side by side)
            add(createEquipmentSection()).fillX().padBottom(6f).row()

            // Action buttons
            add(createActionButtons()).padBottom(0f).row()
        }
    }

    /**
     * The table has three columns: the level label spans all of them on the first row, and the
     * second row holds the bar, an 8-pixel spacer and the optional numbers.
     */
    private fun createLevelAndExperienceSection(): VisTable {
        return VisTable().apply {
            // Centered large level text
            val levelCompactLabel = getLabel(
                "${localeService.get("level")} ${fishingSkillMessage.level}",
                "assets/ui/font/toxigenesis.ttf",
                DialogColors.SECONDARY_HEADER,
                18
            )
            levelCompactLabel.setAlignment(Align.center)
            // colspan(3) matches the three cells of the row below, which keeps the label centred
            // over the bar and the numbers together.
            add(levelCompactLabel).center().colspan(3).padBottom(8f).row()

            // The bar runs from 0 to expForNextLevel in steps of 1 and takes currentExp as its
            // value, so 30 of 120 fills a quarter.
            val expBar = VisProgressBar(0f, fishingSkillMessage.expForNextLevel.toFloat(), 1f, false, barStyle).apply {
                value = fishingSkillMessage.currentExp.toFloat()
            }
            add(expBar).width(200f).center()
            add().width(8f)
            // When expForNextLevel is 0 the numbers label is left out, and that row holds only the
            // bar and the spacer.
            if (fishingSkillMessage.expForNextLevel != 0) {
                val numbersText = "${fishingSkillMessage.currentExp} / ${fishingSkillMessage.expForNextLevel}"
                val numbersLabel = getLabel(numbersText, "assets/ui/font/Tauri-Regular.ttf", DialogColors.TEXT_PRIMARY, 12)
                add(numbersLabel).center()
            }
        }
    }

    /**
     * Creates the perks section showing the exp boost and encounter speed boost side by side.
     */
    private fun createPerksSection(): VisTable {
        // Both percentages are cut down with toInt, so 12.9 shows as +12% and values below 1 show
        // as +0%.
        return VisTable().apply {
            // Create a horizontal row with two boxes side by side
            val expBoostBox = createPerkBox(
                title = localeService.get("exp_boost"),
                value = "+${fishingSkillMessage.expBoostPercentage.toInt()}%"
            )
            val encounterSpeedBox = createPerkBox(
                title = localeService.get("encounter_speed"),
                value = "+${fishingSkillMessage.encounterSpeedPercentage.toInt()}%"
            )

            // Add boxes side by side in a horizontal layout with fixed heights
            add(expBoostBox).expandX().fillX().uniformX().height(65f).pad(4f)
            // uniformX gives the two boxes equal widths; they also share the fixed height of 65
            // and 4 pixels of padding.
            add(encounterSpeedBox).expandX().fillX().uniformX().height(65f).pad(4f)
        }
    }

    /**
     * Creates the milestone section showing upcoming milestone rewards.
     * Displays up to 3 upcoming milestones (desktop) or 1 milestone (mobile).
     */
    private fun createMilestoneSection(): VisTable {
        // Returns an empty table instead of null when there is nothing to show, so createContent
        // can always add the section.
        return VisTable().apply {
            // Skip milestone section if milestone cache is not available
            val cache = ClientModule.getFishingService().getFishingMilestonesCache()
            // Needs both the client's milestone cache and a next milestone level in the message;
            // if either is missing the section stays empty.
            if (cache == null || !fishingSkillMessage.hasNextMilestoneLevel()) {
                return@apply
            }

            // Determine how many milestones to show based on platform
            val maxToShow = if (MainGameScreen.isMobile()) 1 else 3

            // Collect upcoming milestones (levels above current level)
            val currentLevel = fishingSkillMessage.level
            // The game locale key selects which language entry of each reward is shown.
            val language = LocaleService.getGameLocaleKey()

            // Example: at level 10 with cache levels 5, 15, 12, 30 and 20 this yields 12, 15 and
            // 20 on desktop, and only 12 on mobile.
            val upcomingMilestones = cache.allMilestonesList
                .filter { it.level > currentLevel }
                .sortedBy { it.level }
                .take(maxToShow)

            // If every milestone is at or below the current level, the section gets neither rows
            // nor the view all button.
            if (upcomingMilestones.isEmpty()) {
                return@apply
            }

            // Create container for milestone rows
            val milestonesContainer = VisTable().apply {
                defaults().pad(4f)
            }

            // Add each upcoming milestone
            upcomingMilestones.forEachIndexed { index, milestone ->
                val isNext = index == 0
                // Always positive because of the filter above; level 12 seen from level 10 gives
                // 2.
                val levelsToGo = milestone.level - currentLevel

                // Resolve reward for current language, falling back to English
                val reward = milestone.rewardsList.firstOrNull { it.languageKey == language }
                    ?: milestone.rewardsList.firstOrNull { it.languageKey == "en" }
                // The reward is looked up in the game language first and in en after that; if
                // neither exists, the row shows Missing.
                val rewardName = reward?.rewardName ?: "Missing"

                // Create milestone row
                val milestoneRow = createCompactMilestoneRow(
                    level = milestone.level,
                    rewardName = rewardName,
                    levelsToGo = levelsToGo,
                    isNext = isNext
                )

                // A fixed width of 464 keeps the rows aligned whatever the length of the reward
                // names.
                milestonesContainer.add(milestoneRow).width(464f).fillX().row()
            }

            add(milestonesContainer).fillX().row()

            // Add "View All Milestones" button if the cache has any milestones
            val totalCount = cache.allMilestonesCount
            // The button is added only when the cache reports at least one milestone in total.
            if (totalCount > 0) {
                val viewAllButton = V2UI.SquareTextButtonBuilder().apply {
                    text = localeService.get("view_all_milestones")
                    fontSize = 11
                    fontPath = "assets/ui/font/Tauri-Regular.ttf"
                    fontColor = DialogColors.TEXT_PRIMARY
                    tintColor = DialogColors.INFO
                }.build()

                // The listener captures the button itself, so the full milestone popup opens
                // positioned next to it.
                viewAllButton.addListener(object : ChangeListener() {
                    override fun changed(event: ChangeEvent, actor: Actor) {
                        showAllMilestonesPopup(viewAllButton)
                    }
                })

                add(viewAllButton).width(140f).height(40f).padTop(8f)
            }
        }
    }

    /**
     * Creates a compact horizontal row for milestone display.
     * Used for showing multiple milestones in the milestone section.
     */
    private fun createCompactMilestoneRow(
        level: Int,
        rewardName: String,
        levelsToGo: Int,
        isNext: Boolean
    ): VisTable {
        // isNext picks the highlighted style: a star icon, the highlight colour and fonts one
        // point larger, for example a level label of 13 instead of 12.
        return VisTable().apply {
            background = V2UI.COMMON_ATLAS.getNinePatchRegion("textinput")
            pad(8f)

            // Star indicator (only for the "next" milestone)
            if (isNext) {
                val starIcon = Image(V2UI.COMMON_ATLAS.getRegion("StarFilledIconWhite")).apply {
                    color = DialogColors.HIGHLIGHT
                }
                add(starIcon).size(24f).padRight(8f)
            } else {
                // An empty 24-pixel cell with the same right padding keeps the text of the other
                // rows in line with the starred row.
                add().size(24f).padRight(8f)
            }

            // Milestone info text
            add(VisTable().apply {
                add(VisTable().apply {
                    val levelColor = if (isNext) DialogColors.HIGHLIGHT else DialogColors.TEXT_PRIMARY
                    val levelSize = if (isNext) 13 else 12
                    val levelLabel = getLabel(
                        "${localeService.get("level")} $level",
                        "assets/ui/font/toxigenesis.ttf",
                        levelColor,
                        levelSize
                    ).apply { setAlignment(Align.left) }

                    add(levelLabel).left().padRight(8f)

                    val rewardSize = if (isNext) 12 else 11
                    val rewardLabel = getLabel(rewardName, "assets/ui/font/Tauri-Regular.ttf", DialogColors.TEXT_PRIMARY, rewardSize).apply {
                        setAlignment(Align.left)
                    }
                    add(rewardLabel).expandX().left()
                }).fillX().expandX().row()

                // Second line: levels to go
                val subtitleSize = if (isNext) 11 else 10
                // {0} becomes levelsToGo, so a milestone two levels away shows 2.
                val subtitle = localeService.get("levels_to_go").replace("{0}", levelsToGo.toString())
                val subtitleLabel = getLabel(subtitle, "assets/ui/font/Tauri-Regular.ttf", DialogColors.TEXT_SECONDARY, subtitleSize).apply {
                    setAlignment(Align.left)
                }
                add(subtitleLabel).left().padTop(2f)
            }).expandX().fillX()

            // Dim milestones after the next one
            if (!isNext) {
                // Lowering the row's own alpha fades the whole row, because a scene2d group
                // multiplies its color alpha into the alpha it passes to its children.
                color.a = 0.75f
            }
        }
    }

    /**
     * Builds a single card for the next milestone from the message's own fields, joining every
     * reward name in the game language with commas, plus an optional description and view all
     * button.
     */
    private fun createMilestoneRewardCard(): VisTable {
        return VisTable().apply {
            background = V2UI.COMMON_ATLAS.getNinePatchRegion("textinput")
            pad(12f)

            // Calculate milestone info
            val nextMilestoneLevel = fishingSkillMessage.nextMilestoneLevel
            val currentLevel = fishingSkillMessage.level
            // With a next milestone at 15 and level 10 this gives 5.
            val levelsToGo = nextMilestoneLevel - currentLevel

            // Get reward name for current language
            val currentLanguage = LocaleService.getGameLocaleKey()
            // There is no en fallback here: with no reward in the game language the joined string
            // is empty and the level and reward line is skipped.
            val milestoneRewards = fishingSkillMessage.nextMilestoneRewardsList
                .filter { it.languageKey == currentLanguage }
                .joinToString(", ") { it.rewardName }

            // Star icon
            val starIcon = Image(V2UI.COMMON_ATLAS.getRegion("StarFilledIconWhite")).apply {
                color = DialogColors.HIGHLIGHT
            }
            add(starIcon).size(32f).padRight(12f)

            // Title and reward
            add(VisTable().apply {
                val titleLabel = getLabel(localeService.get("next_milestone"), "assets/ui/font/Tauri-Regular.ttf", DialogColors.TEXT_SECONDARY, 11).apply {
                    setAlignment(Align.left)
                }
                add(titleLabel).left().row()

                // When the reward text is empty, only the title and the levels-to-go line appear.
                if (milestoneRewards.isNotEmpty()) {
                    // Get reward name and description for display
                    val rewardName = "${localeService.get("level")} ${nextMilestoneLevel}: $milestoneRewards"
                    val rewardLabel = getLabel(rewardName, "assets/ui/font/toxigenesis.ttf", DialogColors.HIGHLIGHT, 14).apply {
                        setAlignment(Align.left)
                    }
                    add(rewardLabel).left().padTop(2f).row()

                    // Get description from cache if available
                    val milestonesCache = ClientModule.getFishingService().getFishingMilestonesCache()
                    if (milestonesCache != null) {
                        // Find the milestone in the cache that matches the next level
                        val cachedMilestone = milestonesCache.allMilestonesList.find { it.level == nextMilestoneLevel }
                        if (cachedMilestone != null) {
                            // Get reward description for current language
                            val rewardWithDescription = cachedMilestone.rewardsList
                                .find { it.languageKey == currentLanguage }
                            val rewardDescription = if (rewardWithDescription != null && rewardWithDescription.hasDescription()) rewardWithDescription.description else ""
                            if (rewardDescription.isNotEmpty()) {
                                val descriptionLabel = getLabel(rewardDescription, "assets/ui/font/Tauri-Regular.ttf", DialogColors.TEXT_SECONDARY, 11).apply {
                                    setAlignment(Align.left)
                                    wrap = true
                                }
                                // The label wraps within 200 pixels, so a long description adds
                                // height rather than width.
                                add(descriptionLabel).left().padTop(4f).width(200f).row()
                            }
                        }
                    }
                }
                val levelsToGoText = localeService.get("levels_to_go").replace("{0}", levelsToGo.toString())
                val levelsToGoLabel = getLabel(levelsToGoText, "assets/ui/font/Tauri-Regular.ttf", DialogColors.INFO, 12).apply {
                    setAlignment(Align.left)
                }
                add(levelsToGoLabel).left().padTop(4f)
            }).expandX().left().fillX()

            // "View All" button - only show if there are milestones cache available
            val cache = ClientModule.getFishingService().getFishingMilestonesCache()
            // The button needs a cache that holds at least one milestone.
            if (cache != null && cache.allMilestonesCount > 0) {
                val viewAllButton = V2UI.SquareTextButtonBuilder().apply {
                    text = localeService.get("view_all_milestones")
                    fontSize = 11
                    fontPath = "assets/ui/font/Tauri-Regular.ttf"
                    fontColor = DialogColors.TEXT_PRIMARY
                    tintColor = DialogColors.INFO
                }.build()

                viewAllButton.addListener(object : ChangeListener() {
                    override fun changed(event: ChangeEvent, actor: Actor) {
                        showAllMilestonesPopup(viewAllButton)
                    }
                })

                add(viewAllButton).width(140f).height(40f).padLeft(8f)
            }
        }
    }

    /**
     * Creates the equipment section with bait and rod panels, the modules panel and the automation checkbox.
     */
    private fun createEquipmentSection(): VisTable {
        // Two columns: bait and rod share the first row, and the header, modules panel and
        // automation row each span both columns.
        return VisTable().apply {
            // Header: EQUIPMENT
            val equipmentHeader = getLabel(localeService.get("equipment").uppercase(), "assets/ui/font/Tauri-Regular.ttf", DialogColors.HEADER, 13).apply {
                setAlignment(Align.left)
            }
            // Spans the two panel columns below so the header sits flush left above the bait
            // panel.
            add(equipmentHeader).left().colspan(2).padBottom(4f).row()

            // Row 1: Bait on the left, Rod on the right
            add(createBaitPanel()).expandX().fillX().uniformX().height(90f).pad(4f)
            add(createRodPanel()).expandX().fillX().uniformX().height(90f).pad(4f)
            // Ends the two-panel row so the modules panel starts a new one.
            row()

            // Row 2: Modules spanning full width
            add(createModulesPanel()).colspan(2).expandX().fillX().height(54f).pad(4f).row()

            // Row 3: Automation checkbox spanning full width
            // Initialize checkbox state from ourPlayer
            automationCheckbox.isChecked = ourPlayer.fishingAutomationEnabled
            // The initial isChecked value is assigned before this listener is added, so seeding
            // from ourPlayer sends no request. Later assignments go through Button.setChecked,
            // which fires a ChangeEvent whenever the value actually changes; that includes the
            // call to updateAutomationCheckboxState at the end of this method.
            automationCheckbox.addListener(object : ChangeListener() {
                override fun changed(event: ChangeEvent, actor: Actor) {
                    // The state read here is already the new one, so the request carries the value
                    // the box has just taken.
                    val isChecked = automationCheckbox.isChecked
                    // Send toggle request to server
                    networkService.sendTcp(messageFactory.getFishingAutomationToggleRequest(isChecked))
                }
            })
            // The label sits next to a 48-pixel container, so the checkbox cell keeps a fixed
            // minimum size whatever the label width.
            add(VisTable().apply {
                // Create a wrapper container to fix the height so CheckBox doesn't expand
                val checkboxContainer = Container(automationCheckbox).apply {
                    minWidth(48f)
                    minHeight(48f)
                    align(Align.center)
                }
                add(checkboxContainer).padRight(8f)
                add(getLabel(localeService.get("fishing.automation_mode"), "assets/ui/font/Tauri-Regular.ttf", DialogColors.TEXT_PRIMARY, 14).apply {
                    setAlignment(Align.left)
                }).left()
            }).colspan(2).left().padTop(6f)

            // Initial checkbox state update
            updateAutomationCheckboxState()
        }
    }

    /**
     * Creates the modules panel; its content is rebuilt by updateModulesPanelContent.
     */
    private fun createModulesPanel(): VisTable {
        // The panel keeps the shared modulesPanelContent table; only that table's children change
        // on later updates.
        return VisTable().apply {
            background = V2UI.COMMON_ATLAS.getNinePatchRegion("textinput")
            pad(8f)

            // Create a content table that gets refreshed
            val contentTable = modulesPanelContent
            add(contentTable).expand().fill()

            // Initial update
            updateModulesPanelContent()
        }
    }

    /**
     * Updates the modules panel content showing module slots.
     */
    private fun updateModulesPanelContent() {
        // Clearing first makes repeated calls replace the slots instead of appending a second set.
        modulesPanelContent.clear()

        // Sort modules by type (ascending) for consistent display
        val sortedModules = equippedModules.values.sortedBy { it.moduleType }

        // The header count is capped at the slot limit: 3 modules with 2 slots shows 2/2, and the
        // third module is drawn dimmed.
        val activeCount = minOf(sortedModules.size, maxModuleSlots)
        // The log records the inputs that decide the slot layout, the rod id included.
        Gdx.app.log("FishingSkillDialog", "updateModulesPanelContent: maxSlots=$maxModuleSlots, totalModules=${sortedModules.size}, activeCount=$activeCount, rodId=$currentRodItemId")

        // All modules in one horizontal line
        val mainContainer = VisTable()

        // Header with count
        val headerText = if (maxModuleSlots == 0) {
            "${localeService.get("modules")} (0/0)"
        } else {
            "${localeService.get("modules")} ($activeCount/$maxModuleSlots)"
        }
        // With maxModuleSlots 0 the header always reads (0/0), whatever modules the map holds.
        val modulesLabel = getLabel(headerText, "assets/ui/font/Tauri-Regular.ttf", DialogColors.TEXT_PRIMARY, 12).apply {
            setAlignment(Align.left)
        }
        mainContainer.add(modulesLabel).left().expandX()

        // Slots container - horizontal row with all slots
        val slotsContainer = VisTable().apply {
            defaults().pad(2f)
        }

        // Special case: no rod means no slots available
        if (sortedModules.isEmpty() && maxModuleSlots == 0) {
            // Reached only with no modules and no slots; with modules but 0 slots every module is
            // drawn as locked and no extra cells follow.
            slotsContainer.add(getLabel(localeService.get("no_rod_equipped"), "assets/ui/font/Tauri-Regular.ttf", DialogColors.DISABLED, 10))
        } else {
            // Modules beyond maxModuleSlots are shown dimmed
            sortedModules.forEachIndexed { index, moduleInfo ->
                val slotNumber = index + 1
                // Slots are numbered from 1 in type order, so with 2 slots the third module and
                // every one after it get isLocked.
                val isLocked = slotNumber > maxModuleSlots
                slotsContainer.add(createEquippedModuleSlot(moduleInfo, isLocked)).size(48f)
            }

            // Fill remaining slots: add buttons if a rod is equipped and not all module types are equipped, locked otherwise
            if (maxModuleSlots > 0) {
                // 3 slots and 1 module leave 2 extra cells; with as many modules as slots, or
                // more, no extra cells are added.
                val remainingSlots = maxModuleSlots - sortedModules.size
                if (remainingSlots > 0) {
                    // Since the map holds at most one module per type, 5 entries means types 1 to
                    // 5 are all present, and every extra cell shows a lock.
                    val hasModulesAvailable = equippedModules.size < 5 // Only show add button if not all module types are equipped
                    repeat(remainingSlots) {
                        // An add button needs both a rod (id > 0) and a type still free; otherwise
                        // each extra cell is a lock whose tooltip gives the reason.
                        if (currentRodItemId > 0 && hasModulesAvailable) {
                            slotsContainer.add(createEmptyModuleSlot()).size(48f)
                        } else {
                            slotsContainer.add(createLockedModuleSlot()).size(48f)
                        }
                    }
                }
            }
        }

        // Slots sit to the right of the header in the same row, and the row is held at 48 pixels,
        // the same size as each slot.
        mainContainer.add(slotsContainer).right()
        modulesPanelContent.add(mainContainer).expandX().fillX().height(48f)
    }

    /**
     * Creates an "Add Module" slot button that opens the module selection dialog.
     */
    private fun createEmptyModuleSlot(): Actor {
        // The up, down and over backgrounds are three different nine-patches, so the slot gives
        // visible feedback on hover and on press.
        val buttonStyle = ImageButton.ImageButtonStyle().apply {
            up = V2UI.COMMON_ATLAS.getNinePatchRegion("tintlesssquarebuttondefault")
            down = V2UI.COMMON_ATLAS.getNinePatchRegion("tintlesssquarebuttonclicked")
            over = V2UI.COMMON_ATLAS.getNinePatchRegion("tintlesssquarebuttonhover")
            val plusIcon = Image(V2UI.COMMON_ATLAS.getRegion("Plus")).apply { color = DialogColors.SUCCESS }
            // tint returns a new drawable, so the shared Plus region in the atlas keeps its own
            // colour.
            imageUp = TextureRegionDrawable(V2UI.COMMON_ATLAS.getRegion("Plus")).tint(DialogColors.SUCCESS)
        }

        return ImageButton(buttonStyle).apply {
            setSize(48f, 48f)
            setTooltip(localeService.get("add_module"))

            // Click to open module selection
            addListener(object : ChangeListener() {
                override fun changed(event: ChangeEvent, actor: Actor) {
                    // this@apply is the ImageButton itself, so the popup opens next to the clicked
                    // slot.
                    showSelectModulePopup(this@apply)
                }
            })
        }
    }

    /**
     * Creates a locked module slot separate from the equipped module creation.
     */
    private fun createLockedModuleSlot(): Actor {
        // A lock cell used for each extra slot that cannot take a module now.
        return VisTable().apply {
            background = V2UI.COMMON_ATLAS.getNinePatchRegion("textinput")
            // Table defaults to passing hits only to its children; enabled lets the cell itself
            // receive the pointer so its tooltip responds anywhere over it.
            touchable = Touchable.enabled
            val lockIcon = Image(V2UI.COMMON_ATLAS.getRegion("Lock")).apply {
                color = DialogColors.DISABLED
            }
            add(lockIcon).size(32f).center().expand()
            // Alpha 0.35 on the table fades both the background and the lock icon.
            color.a = 0.35f
            // One lock covers two cases: no rod at all (id <= 0), or a rod with no module type
            // left to add.
            setTooltip(if (currentRodItemId <= 0) localeService.get("no_rod_equipped") else localeService.get("locked_module_slot"))
        }
    }

    /**
     * Creates a module slot for an equipped module, showing its icon, remaining uses and a tooltip.
     */
    private fun createEquippedModuleSlot(moduleInfo: ModuleDisplayInfo, isLocked: Boolean = false): Actor {
        // Module types 1 to 5 follow the same numbering getModuleTypeName uses; any other type
        // falls back to gray.
        val icon = Image(V2UI.COMMON_ATLAS.getRegion("Bolt")).apply {
            color = when (moduleInfo.moduleType) {
                1 -> Color.PURPLE // status effect
                2 -> Color.GOLD // loot bonus
                3 -> Color.CYAN // experience bonus
                4 -> Color.GREEN // encounter rate
                5 -> Color.ORANGE // special
                else -> Color.GRAY
            }
        }

        // Uses count label (smaller text)
        val usesLabel = getLabel(moduleInfo.usesRemaining.toString(), "assets/ui/font/Tauri-Regular.ttf", DialogColors.TEXT_PRIMARY, 9).apply {
            setAlignment(Align.center)
        }

        // Container for icon and uses count
        val container = Stack().apply {
            // The Stack overlays the two containers: the icon is centred at 32 pixels and the uses
            // count is pinned to the bottom edge.
            add(Container(icon).apply { size(32f); align(Align.center) })
            add(Container(usesLabel).apply { align(Align.bottom); padBottom(2f) })
        }

        return VisTable().apply {
            background = V2UI.COMMON_ATLAS.getNinePatchRegion("textinput")
            touchable = Touchable.enabled
            add(container).size(48f, 48f).center()

            // Gray out if locked (exceeds max slots)
            if (isLocked) {
                // Both the icon and the whole slot are faded, so the icon ends at about 0.35 × 0.5
                // = 0.175 opacity.
                icon.color.a = 0.35f
                color.a = 0.5f
            }

            // The tooltip joins the module item's translated name and description; it does not
            // show the remaining uses, which the label already displays.
            setTooltip("${ItemUIUtils.getTranslatedName(moduleInfo.moduleItemId)}: ${ItemUIUtils.getTranslatedDescription(moduleInfo.moduleItemId)}")
        }
    }

    /**
     * Gets the display name for a module type.
     */
    fun getModuleTypeName(moduleType: Int): String {
        // Public so ModuleSelectionChangedListener can also name a module's type; any number
        // outside 1 to 5 maps to module.type.unknown.
        return when (moduleType) {
            1 -> localeService.get("module.type.status_effect")
            2 -> localeService.get("module.type.loot_bonus")
            3 -> localeService.get("module.type.experience_bonus")
            4 -> localeService.get("module.type.encounter_rate")
            5 -> localeService.get("module.type.special")
            else -> localeService.get("module.type.unknown")
        }
    }

    /**
     * Creates a perk box with title above and value below.
     */
    private fun createPerkBox(title: String, value: String): VisTable {
        // Used for both perk boxes; the caller fixes the box height at 65 while the padding here
        // is 12 on every side.
        return VisTable().apply {
            background = V2UI.COMMON_ATLAS.getNinePatchRegion("textinput")
            pad(12f)

            // Title label at the top
            val titleLabel = getLabel(title, "assets/ui/font/Tauri-Regular.ttf", DialogColors.SECONDARY_HEADER, 12).apply {
                setAlignment(Align.center)
            }
            add(titleLabel).center().top().row()

            // Empty cell to push value to center
            add().expandY().row()

            // Value label in the center
            val valueLabel = getLabel(value, "assets/ui/font/toxigenesis.ttf", DialogColors.SUCCESS, 20).apply {
                setAlignment(Align.center)
            }
            // The expanding empty row above and expandY here split the spare height, which places
            // the value in the lower middle of the box.
            add(valueLabel).center().expandY()
        }
    }

    /**
     * Creates the bait panel; its content is rebuilt by updateBaitPanelContent.
     */
    private fun createBaitPanel(): VisTable {
        // The panel keeps the shared baitPanelContent table; updateBaitPanelContent refills it and
        // is also called here once to draw the starting state.
        return VisTable().apply {
            background = V2UI.COMMON_ATLAS.getNinePatchRegion("textinput")
            pad(12f)

            // Include the content table
            val contentTable = baitPanelContent
            add(contentTable).expand().fill()

            // Initial update
            updateBaitPanelContent()
        }
    }

    /**
     * Updates the bait panel content based on current state.
     */
    private fun updateBaitPanelContent() {
        // Clearing first lets the method run again after every bait change without stacking old
        // content.
        baitPanelContent.clear()

        // Any id > 0 counts as equipped; 0 or a negative id shows the no bait text instead.
        if (currentBaitItemId > 0) {
            // Bait is equipped - show icon, name, and remaining uses
            baitPanelContent.add(VisTable().apply {
                val baitIcon = Image(ItemUIUtils.getItemIcon(currentBaitItemId))

                add(Container(baitIcon)).size(40f).padRight(8f).left().expandX()

                add(VisTable().apply {
                    val baitName = ItemUIUtils.getTranslatedName(currentBaitItemId)
                    // The name comes from ItemUIUtils by item id and is centred above the uses
                    // line.
                    val baitLabel = getLabel(baitName, "assets/ui/font/Tauri-Regular.ttf", DialogColors.TEXT_PRIMARY, 13)
                    add(baitLabel).center().row()

                    // Show remaining uses
                    val usesLeftText = localeService.get("bait_uses_left").replace("{0}", currentBaitUsageLeft.toString())
                    val usesLeftLabel = getLabel(usesLeftText, "assets/ui/font/Tauri-Regular.ttf", DialogColors.INFO, 12)
                    add(usesLeftLabel).left().padTop(4f)
                }).expandX().fillX().left()
            }).grow().left()
        } else {
            // No bait equipped
            val noBaitLabel = getLabel(localeService.get("no_bait_active"), "assets/ui/font/Tauri-Regular.ttf", DialogColors.TEXT_SECONDARY, 12).apply {
                setAlignment(Align.center)
            }

            // Below the unlock level a second line names that level, such as unlocks_at_lv with 10
            // in place of {0}; otherwise the no bait text fills the panel alone.
            if (fishingSkillMessage.level < fishingSkillMessage.baitUnlockLevel) {
                // Player level too low - show unlock level info below
                baitPanelContent.add(noBaitLabel).center().expandY().row()
                val unlocksAtText = localeService.get("unlocks_at_lv").replace("{0}", fishingSkillMessage.baitUnlockLevel.toString())
                val unlocksAtLabel = getLabel(unlocksAtText, "assets/ui/font/Tauri-Regular.ttf", DialogColors.INFO, 12).apply {
                    setAlignment(Align.center)
                }
                baitPanelContent.add(unlocksAtLabel).center().padTop(4f)
            } else {
                baitPanelContent.add(noBaitLabel).center().expand()
            }
        }
    }

    /**
     * Creates the rod panel; its content is rebuilt by updateRodPanelContent.
     */
    private fun createRodPanel(): VisTable {
        // The panel keeps the shared rodPanelContent table; updateRodPanelContent refills it and
        // is also called here once to draw the starting state.
        return VisTable().apply {
            background = V2UI.COMMON_ATLAS.getNinePatchRegion("textinput")
            pad(12f)

            // Rod section - include the content table
            val contentTable = rodPanelContent
            add(contentTable).expand().fill()

            // Initial update
            updateRodPanelContent()
        }
    }

    /**
     * Updates the rod panel content based on current state.
     */
    private fun updateRodPanelContent() {
        // Clearing first drops the previous rod's icon, name and unequip button before the new
        // state is drawn.
        rodPanelContent.clear()

        // Any id > 0 counts as an equipped rod; the unequip request below sends -1, which every
        // check in this class reads as no rod.
        if (currentRodItemId > 0) {
            // A rod is equipped - show icon, name, and unequip button
            rodPanelContent.add(VisTable().apply {
                val rodIcon = Image(ItemUIUtils.getItemIcon(currentRodItemId))

                add(Container(rodIcon)).size(40f).padRight(8f).left().expandX()

                add(VisTable().apply {
                    val rodName = ItemUIUtils.getTranslatedName(currentRodItemId)
                    val rodLabel = getLabel(rodName, "assets/ui/font/Tauri-Regular.ttf", DialogColors.TEXT_PRIMARY, 13)
                    add(rodLabel).center().row()

                    // Unequip rod button
                    val unequipButton = V2UI.SquareTextButtonBuilder().apply {
                        text = localeService.get("unequip_rod")
                        fontSize = 12
                        fontPath = "assets/ui/font/Tauri-Regular.ttf"
                        fontColor = DialogColors.TEXT_PRIMARY
                        tintColor = DialogColors.WARNING
                    }.build()

                    // With automation on, unequipping first asks for confirmation, and yes sends
                    // the automation-off request before the rod change, in that order. With
                    // automation off, the rod change goes out straight away.
                    unequipButton.addListener(object : ChangeListener() {
                        override fun changed(event: ChangeEvent, actor: Actor) {
                            // If automation is enabled, show popup asking whether to disable it
                            if (ourPlayer.fishingAutomationEnabled) {
                                // stage is this dialog's stage, reached from inside the anonymous
                                // listener through the enclosing class.
                                stage.addActor(PBOYesNoDialog(
                                    localeService.get("modules"),
                                    localeService.get("fishing.automation_disable_warning"),
                                    object : PBOYesNoDialog.OnlyYesTask {
                                        override fun yes() {
                                            // Disable automation first
                                            networkService.sendTcp(messageFactory.getFishingAutomationToggleRequest(false))
                                            // Then unequip rod
                                            networkService.sendTcp(messageFactory.getFishingRodChangeRequestMessage(-1))
                                        }
                                    }
                                ).fadeIn())
                            } else {
                                // Automation not enabled, just unequip rod
                                networkService.sendTcp(messageFactory.getFishingRodChangeRequestMessage(-1))
                            }
                        }
                    })
                    // The button width is fixed at 100, unlike the popup buttons, which size to
                    // their text.
                    add(unequipButton).width(100f).height(48f).padTop(4f).left()
                }).expandX().fillX().right()
            }).grow().left()
        } else {
            // No rod equipped
            val noRodLabel = getLabel(localeService.get("no_rod_equipped"), "assets/ui/font/Tauri-Regular.ttf", DialogColors.TEXT_SECONDARY, 12).apply {
                setAlignment(Align.center)
            }
            rodPanelContent.add(noRodLabel).center().expand()
        }
    }

    /**
     * Creates action buttons (Manage Bait, Equip Rod).
     */
    private fun createActionButtons(): VisTable {
        // Two buttons of 230 pixels side by side: manage bait on the left, equip rod on the right.
        return VisTable().apply {
            val manageBaitButton = V2UI.createV2UITextButton(localeService.get("manage_bait"), DialogColors.SUCCESS, 14, "assets/ui/font/Tauri-Regular.ttf").also {
                // The field must be set before updateManageBaitButtonState runs below, since that
                // method returns early while the field is still null.
                this@FishingSkillDialog.manageBaitButton = it
            }

            // Open the bait selection popup
            manageBaitButton.addListener(object : ChangeListener() {
                override fun changed(event: ChangeEvent, actor: Actor) {
                    showSelectBaitPopup(manageBaitButton)
                }
            })

            val equipRodButton = V2UI.createV2UITextButton(localeService.get("equip_rod"), DialogColors.SUCCESS, 14, "assets/ui/font/Tauri-Regular.ttf")
            // Called here so the manage bait button is enabled or disabled, with its tooltip, from
            // the moment it is shown.
            updateManageBaitButtonState()

            // Handle button click
            equipRodButton.addListener(EquipRodButtonListener(equipRodButton, this@FishingSkillDialog, equipRodButton))
            // The manage bait button opens its popup through the listener above even though a
            // ManageBaitButtonListener class also exists in this package.
            add(manageBaitButton).width(230f).height(36f).padRight(8f)
            add(equipRodButton).width(230f).height(36f)
        }
    }

    /**
     * One entry of the rod select box; toString returns the translated name because that is the
     * text the select box draws.
     */
    data class RodData(val translatedName: String, val itemId: Int, val translatedDescription: String) {
        override fun toString(): String {
            return translatedName
        }
    }

    /**
     * Each call builds a new popup, adds it to this dialog's stage, then fills, sizes and
     * positions it next to the target button.
     */
    fun showSelectRodPopup(targetButton: TextButton) {
        val popup = PBOWindow().apply {
            this@FishingSkillDialog.stage.addActor(fadeIn())
            background = V2UI.getBackgroundForDialogsWithTint()
            val content = createSelectRodContent(this)
            add(content).pad(12f)
            padTop(16f)
            val titleTable = addCenteredTitleWithCloseButtonCommon(localeService.get("select_fishing_rod").toPBOLabel("assets/ui/font/toxigenesis.ttf", 16, DialogColors.TITLE), -8, 20).apply {
                updateCloseButtonStyle(V2UI.closeButtonStyle())
            }
            // Fade out the popup when this dialog closes
            this@FishingSkillDialog.addClosingAction { fadeOut() }
            applyStyleToNinePatchPopupWindowWithoutAddingCloseButton()
            pack()
            closeDialogWhenClickedOutside()
            // Width is the largest of the title width, the content width plus 60, and 380: content
            // of 250 gives 380, and content of 400 gives 460.
            val computedWidth = titleTable.prefWidth.coerceAtLeast(content.prefWidth + 60f).coerceAtLeast(380f)
            // Height adds 16 for the top padding and 20 more on top of the content and title
            // heights.
            val computedHeight = content.prefHeight + titleTable.prefHeight + 16f + 20f
            setSize(computedWidth, computedHeight)
            // Positioned after setSize, so the final size is used when placing the popup by the
            // button.
            positionBasedOnTarget(targetButton)
        }
    }

    /**
     * Lists the rod items from the bag except the one whose id equals the equipped rod; two bag
     * items with the same rod id appear as two entries.
     */
    private fun createSelectRodContent(popup: PBOWindow): VisTable {
        return VisTable().apply {
            val rodsToSelect = Array<RodData>()
            for (bagItem in ourPlayer.bag.items) {
                // Check if this item is a fishing rod
                var isRod = false
                for (fishingRodType in FishingRodType.values()) {
                    if (fishingRodType.itemIds.contains(bagItem.id)) {
                        isRod = true
                        break
                    }
                }
                // Excluding the equipped id means a bag holding only that rod falls through to the
                // empty-bag message.
                if (isRod && bagItem.id != currentRodItemId) {
                    val itemData: ItemData = ItemUIUtils.getItemData(bagItem.id)
                    rodsToSelect.add(RodData(translatedName = ItemUIUtils.getTranslatedName(itemData.itemId), itemId = itemData.itemId, translatedDescription = ItemUIUtils.getTranslatedDescription(itemData.itemId)))
                }
            }

            // An empty list shows only a message and no select box or button, so nothing can be
            // confirmed.
            if (rodsToSelect.size == 0) {
                val noRodLabel = getLabel(localeService.get("no_fishing_rod_in_bag"), "assets/ui/font/Tauri-Regular.ttf", DialogColors.TEXT_SECONDARY, 14).apply {
                    setAlignment(Align.center)
                }
                add().height(6f).row()
                add(noRodLabel).center().pad(20f).row()
            } else {
                val rodsBox = V2UI.SelectBoxBuilder<RodData>().apply {
                    fontSize = 14
                    fontPath = "assets/ui/font/Tauri-Regular.ttf"
                    items = rodsToSelect
                    tintColor = DialogColors.INFO
                }.build()

                val descriptionLabel = "".toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 13, DialogColors.TEXT_PRIMARY).apply {
                    wrap = true
                }

                // Keeps the description label in step with whichever rod is selected.
                rodsBox.addListener(object : ChangeListener() {
                    override fun changed(event: ChangeEvent, actor: Actor) {
                        val selectedItem = rodsBox.selected
                        descriptionLabel.setText(selectedItem.translatedDescription)
                    }
                })

                val selectButton = V2UI.SquareTextButtonBuilder().apply {
                    text = localeService.get("select")
                    fontSize = 14
                    fontPath = "assets/ui/font/Tauri-Regular.ttf"
                    fontColor = DialogColors.TEXT_PRIMARY
                    tintColor = DialogColors.SUCCESS
                }.build()
                // The listener receives the popup so it can fade it out after sending the request.
                selectButton.addListener(ConfirmRodSelectionListener(selectButton, this@FishingSkillDialog, rodsBox, popup))
                // The button is at least 100 pixels wide, wider when its text needs more.
                val optimalButtonSize = V2UI.calculateOptimalButtonSize(selectButton)

                add().height(6f).row()
                add(rodsBox).width(200f).row()
                add().height(2f).row()
                // The description area is fixed at 330 × 70 and aligned to the top, so switching
                // rods does not resize the popup.
                add(descriptionLabel).width(330f).height(70f).top().row()
                add().height(4f).row()
                add(selectButton).width(optimalButtonSize.x.coerceAtLeast(100f)).height(48f).row()
                add().height(4f).row()

                // Trigger initial change event to populate the description label with the first item
                rodsBox.selectedIndex = 0
                // Fires a pooled ChangeEvent at the box so the listener above fills in the first
                // rod's description before the player touches the dropdown.
                rodsBox.fire(Pools.obtain(ChangeListener.ChangeEvent::class.java))
            }
        }
    }

    /**
     * One entry of the bait select box; usageCount is the bait type's usesBeforeMaintenance, not
     * the uses left on any equipped bait.
     */
    data class BaitData(val translatedName: String, val itemId: Int, val translatedDescription: String, val usageCount: Int) {
        override fun toString(): String = translatedName
    }

    /**
     * Shows the select bait popup with available bait from the player's bag.
     * Displays bait name in dropdown, description, and usage count.
     */
    fun showSelectBaitPopup(targetButton: TextButton) {
        // Built the same way as the rod popup, but with a narrower minimum width and no extra 20
        // in the height.
        val popup = PBOWindow().apply {
            this@FishingSkillDialog.stage.addActor(fadeIn())
            background = V2UI.getBackgroundForDialogsWithTint()
            val content = createSelectBaitContent(this)
            add(content).pad(12f)
            padTop(16f)
            val titleTable = addCenteredTitleWithCloseButtonCommon(localeService.get("select_bait").toPBOLabel("assets/ui/font/toxigenesis.ttf", 16, DialogColors.TITLE), -8, 20).apply {
                updateCloseButtonStyle(V2UI.closeButtonStyle())
            }
            // Fade out the popup when this dialog closes
            this@FishingSkillDialog.addClosingAction { fadeOut() }
            applyStyleToNinePatchPopupWindowWithoutAddingCloseButton()
            pack()
            closeDialogWhenClickedOutside()
            // Content of 300 gives 360, and content of 400 gives 420.
            val computedWidth = titleTable.prefWidth.coerceAtLeast(content.prefWidth + 20f).coerceAtLeast(360f)
            val computedHeight = content.prefHeight + titleTable.prefHeight + 16f
            setSize(computedWidth, computedHeight)
            positionBasedOnTarget(targetButton)
        }
    }

    /**
     * Lists each bag item whose id matches a bait type other than NONE; duplicate ids in the bag
     * appear as duplicate entries.
     */
    private fun createSelectBaitContent(popup: PBOWindow): VisTable {
        return VisTable().apply {
            // Collect available bait items from bag
            val baitsToSelect = Array<BaitData>()
            for (bagItem in ourPlayer.bag.items) {
                var isBait = false
                for (baitType in FishingBaitType.entries) {
                    // NONE is skipped even when its itemId matches a bag item.
                    if (baitType.itemId == bagItem.id && baitType != FishingBaitType.NONE) {
                        isBait = true
                        break
                    }
                }
                if (isBait) {
                    val itemData: ItemData = ItemUIUtils.getItemData(bagItem.id)
                    // The type is looked up by item id again; it is the same one the loop above
                    // just matched.
                    val uses = FishingBaitType.getBaitTypeByItemId(itemData.itemId).usesBeforeMaintenance
                    baitsToSelect.add(BaitData(ItemUIUtils.getTranslatedName(itemData.itemId), itemData.itemId, ItemUIUtils.getTranslatedDescription(itemData.itemId), uses))
                }
            }

            // An empty list shows only the no_bait_in_bag message, with no select box or button.
            if (baitsToSelect.size == 0) {
                val noBaitLabel = getLabel(localeService.get("no_bait_in_bag"), "assets/ui/font/Tauri-Regular.ttf", DialogColors.TEXT_SECONDARY, 14).apply {
                    setAlignment(Align.center)
                }
                add().height(6f).row()
                add(noBaitLabel).center().pad(20f).row()
            } else {
                val baitsBox = V2UI.SelectBoxBuilder<BaitData>().apply {
                    fontSize = 14
                    fontPath = "assets/ui/font/Tauri-Regular.ttf"
                    items = baitsToSelect
                    tintColor = DialogColors.INFO
                }.build()

                val descriptionLabel = "".toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 13, DialogColors.TEXT_PRIMARY).apply {
                    wrap = true
                }

                // Usage count label (separate from description)
                val usageCountLabel = "".toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 12, DialogColors.INFO).apply {
                    setAlignment(Align.center)
                }

                baitsBox.addListener(object : ChangeListener() {
                    override fun changed(event: ChangeEvent, actor: Actor) {
                        val selectedItem = baitsBox.selected
                        descriptionLabel.setText(selectedItem.translatedDescription)
                        // bait_uses_count gets the selected bait's usage count in place of {0}.
                        usageCountLabel.setText(localeService.get("bait_uses_count").replace("{0}", selectedItem.usageCount.toString()))
                    }
                })

                val selectButton = V2UI.SquareTextButtonBuilder().apply {
                    text = localeService.get("select")
                    fontSize = 14
                    fontPath = "assets/ui/font/Tauri-Regular.ttf"
                    fontColor = DialogColors.TEXT_PRIMARY
                    tintColor = DialogColors.SUCCESS
                }.build()
                // The listener receives the popup so it can fade it out after sending.
                selectButton.addListener(ConfirmBaitSelectionListener(selectButton, this@FishingSkillDialog, baitsBox, popup))

                val optimalButtonSize = V2UI.calculateOptimalButtonSize(selectButton)
                add().height(6f).row()
                add(baitsBox).width(200f).row()
                add().height(2f).row()
                add(descriptionLabel).width(280f).height(70f).top().row()
                add().height(4f).row()
                // The uses line has its own fixed 280 × 30 cell below the description, so the
                // layout stays the same whatever the text.
                add(usageCountLabel).width(280f).height(30f).top().row()
                add().height(4f).row()
                add(selectButton).width(optimalButtonSize.x.coerceAtLeast(100f)).height(48f).row()

                // Trigger initial change event
                baitsBox.selectedIndex = 0
                // Fires a pooled ChangeEvent so the description and uses labels show the first
                // bait straight away.
                baitsBox.fire(Pools.obtain(ChangeListener.ChangeEvent::class.java))
            }
        }
    }

    /**
     * Shows the select module popup with the available modules that are still in the player's bag.
     */
    fun showSelectModulePopup(targetButton: Actor) {
        // Refresh available modules from current bag items
        refreshAvailableModulesFromBag()

        // availableModules has already been narrowed to the bag's current contents by the call
        // above, so the list built here matches the items held right now.
        val popup = PBOWindow().apply {
            this@FishingSkillDialog.stage.addActor(fadeIn())
            background = V2UI.getBackgroundForDialogsWithTint()
            val content = createSelectModuleContent(this)
            add(content).pad(12f)
            padTop(16f)
            val titleTable = addCenteredTitleWithCloseButtonCommon(localeService.get("select_module").toPBOLabel("assets/ui/font/toxigenesis.ttf", 16, DialogColors.TITLE), -8, 20).apply {
                updateCloseButtonStyle(V2UI.closeButtonStyle())
            }
            // Fade out the popup when this dialog closes
            this@FishingSkillDialog.addClosingAction { fadeOut() }
            applyStyleToNinePatchPopupWindowWithoutAddingCloseButton()
            pack()
            closeDialogWhenClickedOutside()
            // Width is the largest of the title width, the content width plus 20, and 360.
            val computedWidth = titleTable.prefWidth.coerceAtLeast(content.prefWidth + 20f).coerceAtLeast(360f)
            val computedHeight = content.prefHeight + titleTable.prefHeight + 16f
            setSize(computedWidth, computedHeight)
            positionBasedOnTarget(targetButton)
        }
    }

    /**
     * Creates the module selection content, or a hint when no modules are available.
     */
    private fun createSelectModuleContent(popup: PBOWindow): VisTable {
        // With no available modules, shows the empty message and a buying hint instead of a select
        // box.
        return VisTable().apply {
            if (availableModules.isEmpty()) {
                val noModulesLabel = getLabel(localeService.get("no_modules_in_bag"), "assets/ui/font/Tauri-Regular.ttf", DialogColors.TEXT_SECONDARY, 14).apply {
                    setAlignment(Align.center)
                }
                add().height(6f).row()
                add(noModulesLabel).center().pad(20f).row()

                // Add hint about where to buy modules
                val hintLabel = getLabel(localeService.get("fishing.module_buy_hint"), "assets/ui/font/Tauri-Regular.ttf", DialogColors.INFO, 12).apply {
                    wrap = true
                    setAlignment(Align.center)
                }
                add(hintLabel).width(280f).center().pad(10f).row()
            } else {
                val modulesBox = V2UI.SelectBoxBuilder<ModuleData>().apply {
                    fontSize = 14
                    fontPath = "assets/ui/font/Tauri-Regular.ttf"
                    // The builder takes a libGDX Array, so the Kotlin list is copied into one
                    // entry by entry.
                    items = Array<ModuleData>().apply {
                        availableModules.forEach { add(it) }
                    }
                    tintColor = DialogColors.INFO
                }.build()

                val descriptionLabel = "".toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 13, DialogColors.TEXT_PRIMARY).apply {
                    wrap = true
                }

                // Uses count label
                val usesCountLabel = "".toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 12, DialogColors.INFO).apply {
                    setAlignment(Align.center)
                }

                // Module type label
                val moduleTypeLabel = "".toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 12, DialogColors.INFO).apply {
                    setAlignment(Align.center)
                }

                // Effect value label
                val effectLabel = "".toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 12, DialogColors.SUCCESS).apply {
                    setAlignment(Align.center)
                }

                // Refreshes all four labels from the selected module whenever the selection
                // changes.
                modulesBox.addListener(object : ChangeListener() {
                    override fun changed(event: ChangeEvent, actor: Actor) {
                        val selectedItem = modulesBox.selected
                        descriptionLabel.setText(selectedItem.translatedDescription)
                        usesCountLabel.setText(localeService.get("module_uses_count").replace("{0}", selectedItem.usesCount.toString()))

                        // Set module type display
                        moduleTypeLabel.setText(getModuleTypeName(selectedItem.moduleType))

                        // Set effect value with completion bonus text
                        if (selectedItem.effectValue.isNotEmpty()) {
                            // effectValue fills {0}; an empty value clears the label, so a
                            // previously selected module's bonus does not remain on screen.
                            effectLabel.setText(localeService.get("fishing.module_completion_bonus").replace("{0}", selectedItem.effectValue))
                        } else {
                            effectLabel.setText("")
                        }
                    }
                })

                val applyButton = V2UI.SquareTextButtonBuilder().apply {
                    text = localeService.get("apply")
                    fontSize = 14
                    fontPath = "assets/ui/font/Tauri-Regular.ttf"
                    fontColor = DialogColors.TEXT_PRIMARY
                    tintColor = DialogColors.WARNING
                }.build()
                // The listener receives the popup so it can fade it out after sending the apply
                // request.
                applyButton.addListener(ConfirmModuleSelectionListener(applyButton, this@FishingSkillDialog, modulesBox, popup))

                val optimalButtonSize = V2UI.calculateOptimalButtonSize(applyButton)

                // Permanent warning
                val permanentWarning = getLabel(localeService.get("fishing.module_permanent_warning"), "assets/ui/font/Tauri-Regular.ttf", DialogColors.WARNING, 11).apply {
                    wrap = true
                    setAlignment(Align.center)
                }

                add().height(6f).row()
                add(modulesBox).width(260f).row()
                add().height(8f).row()
                // A fixed 60-pixel top-aligned description cell keeps the popup height the same
                // for every module.
                add(descriptionLabel).width(280f).height(60f).top().padLeft(10f).padRight(10f).row()
                add().height(6f).row()
                add(moduleTypeLabel).width(280f).height(20f).top().row()
                add(effectLabel).width(280f).height(20f).top().row()
                add(usesCountLabel).width(280f).height(20f).top().row()
                add().height(8f).row()
                add(permanentWarning).width(280f).height(40f).top().padLeft(10f).padRight(10f).row()
                add().height(8f).row()
                // The apply button is at least 120 pixels wide, a minimum above the 100 used in
                // the rod and bait popups.
                add(applyButton).width(optimalButtonSize.x.coerceAtLeast(120f)).height(48f).row()

                // Trigger initial change event
                modulesBox.selectedIndex = 0
                modulesBox.fire(Pools.obtain(ChangeListener.ChangeEvent::class.java))
            }
        }
    }

    /**
     * Shows a centred window with the module application text, the permanent warning and an ok
     * button that closes it.
     */
    private fun showModuleApplicationInfo() {
        val popup = PBOWindow().apply {
            this@FishingSkillDialog.stage.addActor(fadeIn())
            background = V2UI.getBackgroundForDialogsWithTint()
            add(VisTable().apply {
                pad(16f)
                val infoLabel = getLabel(localeService.get("fishing.module_application_info"), "assets/ui/font/Tauri-Regular.ttf", DialogColors.TEXT_PRIMARY, 14).apply {
                    setAlignment(Align.center)
                    wrap = true
                }
                val warningLabel = getLabel(localeService.get("fishing.module_permanent_warning"), "assets/ui/font/Tauri-Regular.ttf", DialogColors.WARNING, 12).apply {
                    setAlignment(Align.center)
                    wrap = true
                }
                val closeButton = V2UI.SquareTextButtonBuilder().apply {
                    text = localeService.get("ok")
                    fontSize = 14
                    fontPath = "assets/ui/font/Tauri-Regular.ttf"
                    fontColor = DialogColors.TEXT_PRIMARY
                    tintColor = DialogColors.INFO
                }.build()
                closeButton.addListener(object : ChangeListener() {
                    override fun changed(event: ChangeEvent, actor: Actor) {
                        // fadeOut resolves to the popup window, the receiver of the outer apply,
                        // and not to this dialog.
                        fadeOut()
                    }
                })
                add(infoLabel).width(320f).pad(8f).row()
                add(warningLabel).width(320f).pad(8f).row()
                add(closeButton).width(120f).height(40f).padTop(8f)
            })
            addCenteredTitleWithCloseButtonCommon(localeService.get("modules").toPBOLabel("assets/ui/font/toxigenesis.ttf", 16, DialogColors.TITLE), -8, 20).apply {
                updateCloseButtonStyle(V2UI.closeButtonStyle())
            }
            // Fade out the popup when this dialog closes
            this@FishingSkillDialog.addClosingAction { fadeOut() }
            applyStyleToNinePatchPopupWindowWithoutAddingCloseButton()
            pack()
            closeDialogWhenClickedOutside()
            // Centred on screen instead of placed by a target button, unlike the other popups.
            centerWindow()
        }
    }

    /**
     * Shows a popup with all fishing milestones and their rewards.
     */
    fun showAllMilestonesPopup(targetButton: Actor) {
        // Shows every cached milestone in a scrolling list, anchored to the button that opened it.
        val popup = PBOWindow().apply {
            this@FishingSkillDialog.stage.addActor(fadeIn())
            background = V2UI.getBackgroundForDialogsWithTint()
            val content = createAllMilestonesContent()
            add(content).pad(12f).width(500f)
            padTop(16f)
            val titleTable = addCenteredTitleWithCloseButtonCommon(localeService.get("all_milestones").toPBOLabel("assets/ui/font/toxigenesis.ttf", 16, DialogColors.TITLE), -8, 20).apply {
                updateCloseButtonStyle(V2UI.closeButtonStyle())
            }
            // Fade out the popup when this dialog closes
            this@FishingSkillDialog.addClosingAction { fadeOut() }
            applyStyleToNinePatchPopupWindowWithoutAddingCloseButton()
            pack()
            closeDialogWhenClickedOutside()
            val computedWidth = 440f
            // Height is capped at 600: content of 400 with a 40-pixel title gives 456, and
            // anything larger stops at 600.
            val computedHeight = (content.prefHeight + titleTable.prefHeight + 16f).coerceAtMost(600f)
            setSize(computedWidth, computedHeight)
            positionBasedOnTarget(targetButton)
        }
    }

    /**
     * Creates the content for the "All Milestones" popup.
     * Shows all milestones sorted by level with completed/pending status.
     */
    private fun createAllMilestonesContent(): VisTable {
        // With no cache or an empty one, shows only the no_milestones_data message.
        return VisTable().apply {
            val cache = ClientModule.getFishingService().getFishingMilestonesCache()
            // Both a missing cache and a cache with zero milestones lead to the same message.
            if (cache == null || cache.allMilestonesCount == 0) {
                val noDataLabel = getLabel(localeService.get("no_milestones_data"), "assets/ui/font/Tauri-Regular.ttf", DialogColors.TEXT_SECONDARY, 14).apply {
                    setAlignment(Align.center)
                }
                add(noDataLabel).center().pad(20f)
                return@apply
            }

            // Create scrollable list of all milestones
            val milestonesTable = VisTable().apply {
                defaults().pad(4f)
            }

            val currentLevel = fishingSkillMessage.level
            val language = LocaleService.getGameLocaleKey()

            // Sort milestones by level and add each row
            val sortedMilestones = cache.allMilestonesList.sortedBy { it.level }
            // Rows appear in ascending level order, all at a fixed width of 390.
            sortedMilestones.forEach { milestone ->
                val milestoneRow = createMilestoneRow(milestone, currentLevel, language)
                milestonesTable.add(milestoneRow).width(390f).expandX().row()
            }

            // The list scrolls inside a pane 400 pixels high, so a long list does not stretch the
            // popup.
            val scrollPane = V2UI.getScrollPane(milestonesTable)
            add(scrollPane).height(400f)
        }
    }

    /**
     * Creates a single milestone row showing level, status, and reward.
     */
    private fun createMilestoneRow(
        milestone: NetworkProtocolV2.NetworkMessageV2.FishingMilestonesCacheMessage.MilestoneData,
        currentLevel: Int,
        language: String
    ): VisTable {
        // One framed row per milestone; its colour shows whether the milestone is completed, next
        // or still ahead.
        return VisTable().apply {
            background = V2UI.COMMON_ATLAS.getNinePatchRegion("textinput")
            pad(8f)

            // A milestone at or below the current level counts as completed; its green colour
            // takes precedence over the next-milestone highlight when both apply.
            val isCompleted = milestone.level <= currentLevel
            // Compared with the message's nextMilestoneLevel, so the highlight follows what the
            // message reports rather than position in the list.
            val isNext = milestone.level == fishingSkillMessage.nextMilestoneLevel

            // Get reward data for current language
            val reward = milestone.rewardsList.firstOrNull { it.languageKey == language }
                ?: milestone.rewardsList.firstOrNull { it.languageKey == "en" }
            val rewardName = reward?.rewardName ?: "Missing"
            // The description comes from the same reward entry as the name, so the en fallback
            // applies to both of them.
            val rewardDescription = if (reward != null && reward.hasDescription()) reward.description else ""

            // Text content with level, name, and description
            add(VisTable().apply {
                // Row 1: Level/Status and Reward Name (side by side)
                add(VisTable().apply {
                    // Level label
                    val levelColor = when {
                        isCompleted -> DialogColors.SUCCESS
                        isNext -> DialogColors.HIGHLIGHT
                        else -> DialogColors.TEXT_PRIMARY
                    }
                    val levelText = "${localeService.get("level")} ${milestone.level}"
                    val levelLabel = getLabel(levelText, "assets/ui/font/toxigenesis.ttf", levelColor, 13).apply {
                        setAlignment(Align.left)
                    }
                    add(levelLabel).left().padRight(8f)

                    // Reward name label
                    val rewardLabel = getLabel(rewardName, "assets/ui/font/Tauri-Regular.ttf", DialogColors.TEXT_PRIMARY, 12).apply {
                        setAlignment(Align.left)
                    }
                    add(rewardLabel).expandX().left()
                }).fillX().expandX().row()

                // Row 2: Description (below, spanning full width)
                if (rewardDescription.isNotEmpty()) {
                    val descriptionLabel = getLabel(rewardDescription, "assets/ui/font/Tauri-Regular.ttf", DialogColors.TEXT_SECONDARY, 11).apply {
                        setAlignment(Align.left)
                        wrap = true
                    }
                    add(descriptionLabel).fillX().expandX().padTop(4f)
                }
            }).expandX().fillX().pad(12f)
        }
    }

    /**
     * Updates the equipped rod display.
     * @param rodItemId The item ID of the newly equipped rod (or 0 if unequipped)
     */
    fun updateEquippedRod(rodItemId: Int) {
        // The log shows both the old and the new rod id.
        Gdx.app.log("FishingSkillDialog", "updateEquippedRod: newRodId=$rodItemId (was $currentRodItemId)")
        // The field must change before the redraws below, since all three of them read
        // currentRodItemId.
        currentRodItemId = rodItemId
        updateRodPanelContent()
        updateAutomationCheckboxState()
        // Module slots depend on the rod: with no rod every extra cell becomes a lock instead of
        // an add button.
        updateModulesPanelContent()
        // Lifts the close block set by the rod confirm and unequip listeners.
        setCanClose(true)
    }

    /**
     * Updates the equipped bait display.
     * @param baitItemId The item ID of the newly equipped bait (or 0 if unequipped)
     * @param baitUsageLeft Number of uses remaining for the bait
     */
    fun updateEquippedBait(baitItemId: Int, baitUsageLeft: Int) {
        // The id and the uses must both be set before the redraw, which reads them.
        currentBaitItemId = baitItemId
        currentBaitUsageLeft = baitUsageLeft
        updateBaitPanelContent()
        // Disables the manage bait button while a bait is equipped and enables it again once none
        // is.
        updateManageBaitButtonState()
        setCanClose(true)
    }

    /**
     * Updates the module slots display.
     * @param maxSlots Maximum number of module slots available
     * @param modulesList List of currently equipped modules
     */
    fun updateModulesStatus(
        maxSlots: Int,
        modulesList: List<NetworkProtocolV2.NetworkMessageV2.FishingModulesStatusMessage.EquippedModule>
    ) {
        // The log records the slot count and the module count before the state changes.
        Gdx.app.log("FishingSkillDialog", "updateModulesStatus: maxSlots=$maxSlots, moduleCount=${modulesList.size}")
        maxModuleSlots = maxSlots
        // The map is cleared before refilling, so types missing from the new list vanish; maxSlots
        // is taken as given, 0 included.
        equippedModules.clear()
        for (module in modulesList) {
            Gdx.app.log("FishingSkillDialog", "  Module type=${module.moduleType}, itemId=${module.moduleItemId}, uses=${module.usesRemaining}, isActive=${module.isActive}")
            equippedModules[module.moduleType] = ModuleDisplayInfo(
                moduleType = module.moduleType,
                moduleItemId = module.moduleItemId,
                usesRemaining = module.usesRemaining,
                effectValue = module.effectValue,
                isActive = module.isActive
            )
        }
        // Redraws once after all modules are in, not once per module.
        updateModulesPanelContent()
    }

    /**
     * Updates the available modules list.
     * @param availableModulesList Modules available to apply
     */
    fun updateAvailableModules(availableModulesList: List<NetworkProtocolV2.NetworkMessageV2.FishingModulesStatusMessage.AvailableModule>) {
        // Nothing is redrawn here; the new list is used the next time the module popup opens.
        availableModules = availableModulesList.map { module ->
            ModuleData(
                translatedName = ItemUIUtils.getTranslatedName(module.moduleItemId),
                itemId = module.moduleItemId,
                translatedDescription = ItemUIUtils.getTranslatedDescription(module.moduleItemId),
                moduleType = module.moduleType,
                usesCount = module.usesBeforeExpiry,
                effectValue = module.effectValue
            )
        }
    }

    /**
     * Refreshes available modules by filtering the known list against current bag items.
     */
    private fun refreshAvailableModulesFromBag() {
        // Build set of item IDs currently in bag
        val bagItemIds = mutableSetOf<Int>()
        // Collecting the bag ids into a set lets the filter below check membership without
        // rescanning the bag for each module.
        for (bagItem in ourPlayer.bag.items) {
            bagItemIds.add(bagItem.id)
        }

        // Filter availableModules to only include items in bag
        val filteredModules = availableModules.filter { it.itemId in bagItemIds }

        // Entries dropped here come back only when updateAvailableModules or updateModuleExpired
        // supplies a fresh list.
        availableModules = filteredModules

        Gdx.app.log("FishingSkillDialog", "Refreshed available modules: ${filteredModules.size} modules available")
    }

    /**
     * Updates module when a module application is confirmed.
     * @param moduleType Module type that was applied
     * @param moduleItemId Item ID of the applied module
     * @param usesRemaining Uses remaining for the module
     * @param effectValue Current effect value for the module
     */
    fun updateModuleApplied(moduleType: Int, moduleItemId: Int, usesRemaining: Int, effectValue: String) {
        // isActive takes its default of true, and any module already stored under the same type is
        // replaced.
        equippedModules[moduleType] = ModuleDisplayInfo(moduleType, moduleItemId, usesRemaining, effectValue)
        updateModulesPanelContent()
    }

    /**
     * Updates when a module has expired.
     * @param moduleType Module type that expired
     * @param availableModulesList Fresh list of available modules
     */
    fun updateModuleExpired(
        moduleType: Int,
        availableModulesList: List<NetworkProtocolV2.NetworkMessageV2.FishingModulesStatusMessage.AvailableModule>
    ) {
        // Removing the type frees its slot, which is drawn again as an add button or a lock
        // depending on the rod.
        equippedModules.remove(moduleType)
        // The fresh list replaces the available modules before the panel is redrawn.
        updateAvailableModules(availableModulesList)
        updateModulesPanelContent()
    }

    /**
     * Allows the dialog to be closed again after a failed rod change.
     */
    fun enableAfterRodChangeFailure() {
        // Only the close block is lifted here; the panels keep showing the last confirmed rod.
        setCanClose(true)
    }

    /**
     * Updates the automation checkbox state.
     * @param enabled Whether automation is enabled
     */
    fun updateAutomationCheckbox(enabled: Boolean) {
        // Assigning isChecked goes through Button.setChecked, which fires a ChangeEvent when the
        // value differs, so the listener set up in createEquipmentSection runs with the new value.
        automationCheckbox.isChecked = enabled
    }

    /**
     * Updates the automation checkbox disabled state based on whether a rod is equipped.
     */
    private fun updateAutomationCheckboxState() {
        // No rod disables the box, forces it off and attaches a tooltip explaining why.
        if (currentRodItemId <= 0) {
            automationCheckbox.isDisabled = true
            automationCheckbox.isChecked = false
            // Add tooltip explaining why it's disabled
            automationCheckboxTooltip = automationCheckbox.setTooltip(localeService.get("fishing.automation_failure.no_rod"))
        } else {
            // With a rod the box is enabled again but keeps its checked state.
            automationCheckbox.isDisabled = false
            // Remove tooltip when enabled
            automationCheckboxTooltip?.detach()
            // Clearing the reference means a later call with no rod attaches a new tooltip and
            // does not reuse the detached one.
            automationCheckboxTooltip = null
        }
    }

    /**
     * Updates the Manage Bait button enabled/disabled state based on:
     * 1. Player level >= baitUnlockLevel
     * 2. No bait currently equipped (currentBaitItemId <= 0)
     */
    private fun updateManageBaitButtonState() {
        // Returns early until createActionButtons has stored the button, so calls made before that
        // change nothing.
        val button = manageBaitButton ?: return

        val playerLevel = fishingSkillMessage.level
        val unlockLevel = fishingSkillMessage.baitUnlockLevel

        // The bait check comes first, so with a bait equipped and a level too low the tooltip
        // shows bait_active_warning.
        if (currentBaitItemId > 0) {
            // Bait is equipped - disable button
            button.isDisabled = true
            button.setTooltip(localeService.get("bait_active_warning"))
        } else if (playerLevel < unlockLevel) {
            // Player level too low - disable button and show unlock level
            button.isDisabled = true
            val unlocksAtText = localeService.get("unlocks_at_lv").replace("{0}", unlockLevel.toString())
            // unlocks_at_lv gets the unlock level in place of {0}, the same text the bait panel
            // shows below its no bait label.
            button.setTooltip(unlocksAtText)
        } else {
            // Player level high enough and no bait equipped - enable button
            button.isDisabled = false
        }
    }
}
