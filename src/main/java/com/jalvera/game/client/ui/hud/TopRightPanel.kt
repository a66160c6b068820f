/*
 * Builds the collapsible top-right HUD strip of icon buttons and turns many server messages into
 * dialogs, notifications and button states it owns. Most button clicks only send a request over
 * TCP. The matching handle method later gets the reply and opens a dialog anchored to the button
 * that asked. Experience boosts, tracked quests and priest states live in panel fields that the
 * handlers change and the dialogs read. init must run before anything that touches the collapsible
 * widget, because createContent assigns it and the saved collapsed state is applied only after
 * that.
 */
package com.jalvera.game.client.ui.hud

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.ui.Container
import com.badlogic.gdx.scenes.scene2d.ui.HorizontalGroup
import com.badlogic.gdx.scenes.scene2d.ui.Stack
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener.ChangeEvent
import com.badlogic.gdx.scenes.scene2d.utils.Drawable
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.Pools
import com.kotcrab.vis.ui.widget.HorizontalCollapsibleWidget
import com.kotcrab.vis.ui.widget.VisImage
import com.kotcrab.vis.ui.widget.VisImageButton
import com.kotcrab.vis.ui.widget.VisLabel
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.common.altar.AltarType
import com.jalvera.common.battle.BattleTier
import com.jalvera.common.crew.CrewWarsFormat
import com.jalvera.common.moderation.ServerCommand
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.AltarDonationInfoMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.AltarDonationRequestResponseMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.AvailableVSSeekerResponseMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.CWWillStartInInformationMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.CommunityGoalDataResponseMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.CommunityGoalLocalizationData
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.CommunityGoalStatusUpdateMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.CurrentLuckProtectionDataResponseMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.DailyActivityDetailsResponseMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.ExperienceBoostInitMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.ExperienceBoostRemoveMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.ExperienceBoostUpdateMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.ManualSwarmTriggerMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.PlayerTrackableQuestAddMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.PlayerTrackableQuestInitMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.PlayerTrackableQuestRemoveMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.RoamingPokemonViewResponseMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.ServerGlobalExpBoostData
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.TrackableQuest
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.VsSeekerLevelUpMessage
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2.BattleFrontierViewResponseMessage
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2.BattleTowerViewResponseMessage
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2.MapExpeditionInitMessage
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2.MapExpeditionProgressResponseMessage
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2.RechallengeableNpcViewResponseMessage
import com.jalvera.common.quest.QuestTrackingDescriptionData
import com.jalvera.common.utils.DateTimeProvider
import com.jalvera.game.client.assets.loader.TrackableQuestDataLoader
import com.jalvera.game.client.entity.player.OurPlayer
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.map.MapManager
import com.jalvera.game.client.map.MapMetadataProvider
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.PBOWindow
import com.jalvera.game.client.ui.dialogs.UIUtils
import com.jalvera.game.client.ui.dialogs.blazepass.GamePassDialogService
import com.jalvera.game.client.ui.dialogs.editor.EditorUtils
import com.jalvera.game.client.ui.dialogs.expeditions.MapExpeditionDialog
import com.jalvera.game.client.ui.dialogs.tutorials.TrainerChallengesDialogService
import com.jalvera.game.client.ui.hud.dialogs.AltarDialog
import com.jalvera.game.client.ui.hud.dialogs.ClientTrackableQuestData
import com.jalvera.game.client.ui.hud.dialogs.CommunityGoalsDialog
import com.jalvera.game.client.ui.hud.dialogs.ExperienceBoostDialog
import com.jalvera.game.client.ui.hud.dialogs.LuckProtectionDialog
import com.jalvera.game.client.ui.hud.dialogs.QuestTrackerDialog
import com.jalvera.game.client.ui.hud.dialogs.RoamingPokemonDialog
import com.jalvera.game.client.ui.hud.dialogs.VSSeekerDialog
import com.jalvera.game.client.ui.widget.PBOTooltip
import com.jalvera.game.client.ui.widget.TooltipPosition
import com.jalvera.game.client.util.getNinePatchRegion
import com.jalvera.game.client.util.positionBasedOnTarget
import com.jalvera.game.client.util.setTooltip
import com.jalvera.game.client.util.toPBOLabel

import java.util.Locale
import java.util.TreeMap
import java.util.TreeSet

import org.apache.commons.lang3.mutable.MutableDouble

/**
 * HUD panel that sits at the top right of the stage and fills its parent. The constructor
 * arguments go straight to ModableHUDPanel under the id top-right-panel, and every button below is
 * created while the properties initialize, before init lays them out.
 */
class TopRightPanel(
    mapManager: MapManager,
    internal val gamePassDialogService: GamePassDialogService,
    ourPlayer: OurPlayer,
    stage: Stage,
    camera: OrthographicCamera,
) : ModableHUDPanel("top-right-panel", stage, ourPlayer, mapManager, camera) {

    /**
     * lateinit fields assigned only in createContent. Reading any of them before init has run
     * throws UninitializedPropertyAccessException, and hide, show and openDialogByFiringButton all
     * read collapsibleWidget.
     */
    private lateinit var collapsibleWidget: HorizontalCollapsibleWidget
    private lateinit var closeOpenButton: VisImageButton
    /**
     * openStyle is shown while the strip is collapsed and closeStyle while it is expanded.
     * updateCloseOpenButtonStyle is the only place that switches between them.
     */
    private lateinit var openStyle: VisImageButton.VisImageButtonStyle
    private lateinit var closeStyle: VisImageButton.VisImageButtonStyle

    /**
     * The same MutableDouble and TreeMap instances are handed to ExperienceBoostDialog. The boost
     * handlers therefore change them in place and never replace them. The map is keyed by boost
     * id, so iterating it gives boosts in ascending id order.
     */
    private val totalBoost = MutableDouble(0)
    private val allExpBoosts = TreeMap<Long, ServerGlobalExpBoostData>()
    private var seekerDialog: PBOWindow? = null
    /**
     * Drives the pulsing glow on the quest tracker button. It is set by quest add and later init
     * messages, and cleared when the tracker dialog is opened.
     */
    private var hasUnviewedQuests = false
    private var mapExpeditionInitMessage: MapExpeditionInitMessage? = null
    /**
     * Lookup from story quest key to its static tracking data, read from the trackable_quest_data
     * asset once when the panel is built. associateBy keeps the last entry when two entries share
     * a key.
     */
    private val questTrackingData = UIUtils.getAsset("trackable_quest_data", TrackableQuestDataLoader.TrackableQuestDataWrapper::class.java).trackableStoryQuests.associateBy { it.trackableStoryQuestKey }
    private var communityGoalDialog: PBOWindow? = null
    /**
     * Quests currently shown by the tracker, ordered by the Comparable of
     * ClientTrackableQuestData. addTrackableQuest does its duplicate check by key, not through set
     * equality.
     */
    private val playerInProgressQuests = TreeSet<ClientTrackableQuestData>()
    private var questTrackerDialog: QuestTrackerDialog? = null
    /**
     * True until the first PlayerTrackableQuestInitMessage has been handled, so that the very
     * first quest load does not mark anything as unviewed.
     */
    private var trackerUpdatedForTheFirstTime = true

    private val trainerChallengesService: TrainerChallengesDialogService = TrainerChallengesDialogService(stage)
    /**
     * Opens or closes the game pass dialog on each click. enableGamePassButton is the only method
     * here that changes its disabled flag.
     */
    private val gamePassButton = createImageButtonFromAtlasWithTintSettingsApplied("BTNGamePass").apply {
        setTooltip(LocaleService.COMMON.get("game_pass"))
        addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent, actor: Actor) {
                gamePassDialogService.showOrCloseBlazePassDialog()
            }
        })
    }

    private var expPriestTooltip: PBOTooltip? = null
    /**
     * Gray while no experience priest boost is active. A click sends the PRIEST_EXP server command
     * together with its slash command text. showExpPriestIcon and removeExpPriestIcon switch the
     * button between the gray, clickable state and the white, disabled state.
     */
    private val expPriestButton = createImageButtonFromAtlasWithTintSettingsApplied("BTNExpPriest").apply {
        color = Color.GRAY
        expPriestTooltip = setTooltip(LocaleService.COMMON.get("exp_priest_info"))
        addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent, actor: Actor) {
                ClientModule.getNetworkService().sendTcp(messageFactory.getServerCommandMessage(ServerCommand.PRIEST_EXP.id, "/priest_exp"))
            }
        })
        // While the boost is active the button is disabled but keeps its hover look
        style.disabled = style.over
    }
    private var fishPriestTooltip: PBOTooltip? = null
    /**
     * Same pattern as expPriestButton, for the fishing priest, using the PRIEST_FISH command. The
     * state changes come from showFishPriestIcon and handleFishingPriestBoostOver.
     */
    private val fishPriestButton = createImageButtonFromAtlasWithTintSettingsApplied("BTNFishPriest").apply {
        color = Color.GRAY
        fishPriestTooltip = setTooltip(LocaleService.COMMON.get("fish_priest_info"))
        addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent, actor: Actor) {
                ClientModule.getNetworkService().sendTcp(messageFactory.getServerCommandMessage(ServerCommand.PRIEST_FISH.id, "/priest_fish"))
            }
        })
        style.disabled = style.over
    }
    /**
     * 64 by 64 table holding the drop priest image. It is never added to the icon rows here, so
     * removeItemPriestIcon removes an actor that has no parent.
     */
    private val dropPriestIcon = tableOf64(VisImage(UIUtils.getTextureRegion("drop_priest")))
    /**
     * Opens a fresh ExperienceBoostDialog on every click, built from the shared boost total and
     * map.
     */
    private val globalExpBoostButton = createImageButtonFromAtlasWithTintSettingsApplied("BTNXPBoost")
        .apply { UIUtils.setInformationToolTip(LocaleService.COMMON.get("in_progress_exp_boost"), this) }
        .withChangeListener { showGlobalExpBoostTable() }

    private var altarInfoWindow: PBOWindow? = null
    private val countdownLabelContainer = Container<Actor>()

    /**
     * Opens the trainer challenges dialog directly, with no request. While that dialog is open,
     * several server responses handled below are routed to it instead of opening their own
     * dialogs.
     */
    val trainerChallengeButton = createImageButtonFromAtlasWithTintSettingsApplied("BTNChallenges")
        .withChangeListener {  trainerChallengesService.showDialog(mapManager, ourPlayer) }

    private val luckProtectionButton = createImageButtonFromAtlasWithTintSettingsApplied("BTNLuckProtection")
        .withChangeListener { networkService.sendTcp(messageFactory.getLuckProtectionDataRequestMessage()) }

    private val roamingPokemonTrackerButton = createImageButtonFromAtlasWithTintSettingsApplied("BTNRoamingTracker")
        .withChangeListener { networkService.sendTcp(messageFactory.getRoamingPokemonViewRequestMessage()) }

    private val communityGoalButton = createImageButtonFromAtlasWithTintSettingsApplied("BTNCommunityGoals")
        .withChangeListener { networkService.sendTcp(messageFactory.getCommunityGoalDataRequestMessage()) }

    /**
     * Starts disabled. Nothing in this file enables it again, so its state is set from outside the
     * panel.
     */
    val partyButton = createImageButtonFromAtlasWithTintSettingsApplied("BTNParty")
        .withChangeListener { networkService.sendTcp(messageFactory.getPartyDialogueOpenRequestMessage()) }
        .apply { setDisabled(true) }

    /**
     * Starts disabled like partyButton. The server reply to a press comes back through
     * handleMapExpeditionProgressResponseMessage.
     */
    private val mapExpeditionButton = createImageButtonFromAtlasWithTintSettingsApplied("BTNMapExpedition")
        .withChangeListener { networkService.sendTcp(messageFactory.getMapExpeditionButtonPressedMessage())}
        .apply { setDisabled(true) }

    /**
     * These three are VisTable wrappers made by withChangeListenerTable, not the buttons
     * themselves. That is why getTopIconTable adds the tables and getVSSeekerButton has to dig the
     * button out.
     */
    private val skillButton =getVSSeekerButton()
    private val questTrackingButton = createImageButtonFromAtlasWithTintSettingsApplied("BTNQuestTracker")
        .withChangeListener { showQuestTrackerDialog() }

    val fishingSkillButton = getFishingSkillRequestButton()
    val miningButton = getMiningSkillRequestButton()

    private val mapsMetadataProvider = ClientModule.getInstance(MapMetadataProvider::class.java)

    /**
     * Shows the map id and name only in the test client. It starts empty and is filled by
     * createContent and mapChanged.
     */
    private val mapNameLabel = "".toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 22, Color.WHITE)

    /**
     * Aligns the panel to the top right and builds the widgets. It then applies the saved
     * collapsed state, which needs collapsibleWidget from createContent, and finally calls the
     * base class completion hook. On mobile, the right safe inset in pixels is added as padding so
     * the strip stays clear of screen cutouts.
     */
    override fun init() {
        top().right()
        setFillParent(true)

        createContent()
        restoreCollapsedState()
        afterInitComplete()

        if (isMobile()) {
            padRight(Gdx.graphics.safeInsetRight.toFloat())
        }
    }

    /**
     * Wraps the two icon rows in a nine-patch background and puts the whole block inside a
     * HorizontalCollapsibleWidget. A toggle arrow is stacked over its own background image to the
     * left of it. Mobile padding is 6 and desktop padding is 2.
     */
    private fun createContent() {
        val root = VisTable()
        root.background = atlas.getNinePatchRegion("BKG-NinePatch")
        root.pad(if (isMobile()) 6f else 2f)

        val topIconTable = getTopIconTable()
        root.add(topIconTable).expandX().right()

        collapsibleWidget = HorizontalCollapsibleWidget(root)

        // closeStyle is taken from the button as created, so the arrow starts in the expanded
        // look. openStyle is built separately for the collapsed look.
        closeOpenButton = createImageButtonFromAtlasWithTintSettingsApplied("BTNArrowClose", false)
        closeStyle = closeOpenButton.style
        openStyle = createImageButtonStyleFromAtlasWithTintApplied("BTNArrowOpen", false)
        // Each click flips the collapsed state, swaps the arrow style and saves the new state.
        // When the click expands the strip, it also asks the base class to show its first-time
        // info tooltip to the left of the arrow.
        closeOpenButton.addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent, actor: Actor) {
                collapsibleWidget.isCollapsed = !collapsibleWidget.isCollapsed
                updateCloseOpenButtonStyle()
                saveCollapsedState(collapsibleWidget.isCollapsed)

                if (!collapsibleWidget.isCollapsed) {
                    showInfoTooltipIfFirstTime(closeOpenButton, TooltipPosition.LEFT)
                }
            }
        })

        val collapsibleButtonTable = Stack()
        val region: TextureRegion = atlas.findRegion("CollapsibleBKG")
        val drawable: Drawable = TextureRegionDrawable(region)
        collapsibleButtonTable.add(VisImage(drawable))
        val closeButtonContainer = Container<Actor>(closeOpenButton)
        collapsibleButtonTable.add(closeButtonContainer)
        // On full-size mobile UI the arrow block is pinned to the top with 4 px of padding.
        // Half-size mobile and desktop use the default cell alignment.
        if (isMobile() && !isHalfSizeUI()) {
            closeButtonContainer.top().padTop(4f).padLeft(2f)
            add(collapsibleButtonTable).top().padTop(4f)
        } else {
            add(collapsibleButtonTable)
        }
        add(collapsibleWidget).bottom().left()

        // In the test client a second row under the icons shows the current map id and name, taken
        // from ClientModule's map manager.
        if (EditorUtils.isTestClient()) {
            mapNameLabel.setText("Map ID: ${ClientModule.getMapMapManager().mapId}, Map Name: ${ClientModule.getMapMapManager().mapName}")
            mapNameLabel.setAlignment(Align.right)
            topIconTable.row()
            topIconTable.add(mapNameLabel).expandX().right()
        }

        addTooltipsToIcons()
    }

    private fun addTooltipsToIcons() {
        UIUtils.setInformationToolTip(LocaleService.COMMON.get("trainer_challenges"), trainerChallengeButton)
        UIUtils.setInformationToolTip(LocaleService.COMMON.get("luck_protection"), luckProtectionButton)
        UIUtils.setInformationToolTip(LocaleService.COMMON.get("roaming_pokemon_tracker"), roamingPokemonTrackerButton)
        UIUtils.setInformationToolTip(LocaleService.COMMON.get("quest_tracker_title"), questTrackingButton)
        UIUtils.setInformationToolTip(LocaleService.COMMON.get("community_goals"), communityGoalButton)
        UIUtils.setInformationToolTip(LocaleService.COMMON.get("party"), partyButton)
        UIUtils.setInformationToolTip(LocaleService.COMMON.get("expeditions"), mapExpeditionButton)
    }

    /**
     * Refreshes the debug map label on map change in the test client. In other clients there is
     * nothing to update.
     */
    override fun mapChanged() {
        if (EditorUtils.isTestClient()) {
            mapNameLabel.setText("Map ID: ${ClientModule.getMapMapManager().mapId}, Map Name: ${ClientModule.getMapMapManager().mapName}")
        }

    }

    /**
     * Builds a new QuestTrackerDialog over the live playerInProgressQuests set, then clears the
     * unviewed flag. That stops the glow and restores plain white.
     */
    private fun showQuestTrackerDialog() {
        questTrackerDialog = QuestTrackerDialog(stage, playerInProgressQuests, questTrackingButton)
        hasUnviewedQuests = false
        updateQuestButtonVisualState()
    }

    fun openQuestTrackerForFirstQuest() {
        openDialogByFiringButton(questTrackingButton)
    }

    fun openFishingSkillDialogAfterTutorial() {
        openDialogByFiringButton(fishingSkillButton)
    }

    /**
     * Expands the strip without saving that state, unlike show and the arrow listener. After 0.3
     * seconds it fires a ChangeEvent from the libGDX pool at the given actor, so any
     * ChangeListener on that actor runs as if it had been clicked.
     */
    private fun openDialogByFiringButton(button: Actor) {
        if (collapsibleWidget.isCollapsed) {
            collapsibleWidget.isCollapsed = false
            updateCloseOpenButtonStyle()
        }

        addAction(Actions.sequence(
            Actions.delay(0.3f),
            Actions.run { button.fire(Pools.obtain(ChangeEvent::class.java)) }
        ))
    }

    /**
     * clearActions removes any earlier pulse first so pulses never stack. The color is then reset
     * to opaque white, because stopping a pulse partway can leave the button tinted.
     */
    private fun updateQuestButtonVisualState() {
        questTrackingButton.clearActions()

        if (hasUnviewedQuests) {
            startQuestButtonGlowEffect()
        } else {
            questTrackingButton.color = Color(1f, 1f, 1f, 1f)
        }
    }

    /**
     * Loops forever: 0.8 s toward a gold tint (1, 0.8, 0.2), then 0.8 s back to white, so one full
     * pulse takes 1.6 s. It runs until updateQuestButtonVisualState clears the actions.
     */
    private fun startQuestButtonGlowEffect() {
        val pulseAction = Actions.forever(Actions.sequence(
            Actions.color(Color(1f, 0.8f, 0.2f, 1f), 0.8f),
            Actions.color(Color(1f, 1f, 1f, 1f), 0.8f)
        ))
        questTrackingButton.addAction(pulseAction)
    }

    private fun showGlobalExpBoostTable(): PBOWindow {
        return ExperienceBoostDialog(stage, totalBoost, allExpBoosts, globalExpBoostButton)
    }

    /**
     * Wraps the skills button in a table whose click does nothing, then disables the inner button,
     * which is reached as the table's first child. The info tooltip goes on the wrapper table.
     */
    private fun getVSSeekerButton(): VisTable {
        val skillButton = createImageButtonFromAtlasWithTintSettingsApplied("BTNSkills").withChangeListenerTable(
        ) {
        }
        val button = skillButton.children.first()
        if (button is VisImageButton) {
            button.setDisabled(true)
        }
        UIUtils.setInformationToolTip(
            LocaleService.COMMON.get("skills_coming_soon"), skillButton
        )
        return skillButton
    }

    /**
     * Two right-aligned HorizontalGroups with 2 px between icons and an empty 2 px high row
     * between them. Actors appear in the order they are added here.
     */
    private fun getTopIconTable(): VisTable {
        val iconTable = VisTable()
        val row1 = HorizontalGroup()
        row1.space(2f)
        row1.addActor(globalExpBoostButton)
        row1.addActor(expPriestButton)
        row1.addActor(fishPriestButton)
        row1.addActor(communityGoalButton)
        row1.addActor(mapExpeditionButton)
        row1.addActor(skillButton)
        row1.addActor(partyButton)

        val row2 = HorizontalGroup()
        row2.space(2f)
        row2.addActor(gamePassButton)
        row2.addActor(questTrackingButton)
        row2.addActor(luckProtectionButton)
        row2.addActor(roamingPokemonTrackerButton)
        row2.addActor(trainerChallengeButton)
        row2.addActor(fishingSkillButton)
        row2.addActor(miningButton)

        iconTable.add(row1).right().row()
        iconTable.add().height(2f).row()
        iconTable.add(row2).right()
        return iconTable
    }

    private fun getFishingSkillRequestButton(): VisTable {
        val fishingButton = createImageButtonFromAtlasWithTintSettingsApplied("BTNFishingRod")
            .withChangeListenerTable { networkService.sendTcp(messageFactory.getFishingSkillRequestMessage()) }
            .apply { UIUtils.setInformationToolTip(LocaleService.COMMON.get("fish_exp"), this) }

        return fishingButton
    }

    /**
     * A click opens the mining dialog only when the player's bag holds the item with id
     * miningRadarId. Otherwise it shows the no_mining_radar notification and opens nothing.
     */
    private fun getMiningSkillRequestButton(): VisTable {
        val miningButton = createImageButtonFromAtlasWithTintSettingsApplied("BTNMining")
            .withChangeListenerTable {
                if (ourPlayer.bag.hasItem(miningRadarId)) {
                    ClientModule.getMiningUIService().requestDialogOpen(this)
                } else {
                    ClientModule.getClientNotificationService().showNotification(LocaleService.COMMON.get("no_mining_radar"))
                }
            }
            .apply { UIUtils.setInformationToolTip(LocaleService.COMMON.get("mining_radar"), this) }

        return miningButton
    }

    fun showItemPriestIcon(formattedEndDateTime: String) {
    }

    /**
     * Marks the fishing priest boost as active until the given formatted time. The old tooltip is
     * detached before the new one is attached so the button keeps a single tooltip, and the button
     * turns white and disabled, which shows its hover style.
     */
    fun showFishPriestIcon(formattedEndDateTime: String) {
        fishPriestTooltip?.detach()
        fishPriestButton.color = Color.WHITE
        fishPriestButton.setDisabled(true)
        fishPriestTooltip = UIUtils.setInformationToolTip(
            LocaleService.COMMON.get("fish_priest", formattedEndDateTime),
            fishPriestButton
        )
    }

    /**
     * Experience priest version of showFishPriestIcon. The end time text is passed into the
     * exp_priest locale string.
     */
    fun showExpPriestIcon(formattedEndDateTime: String) {
        expPriestTooltip?.detach()
        expPriestButton.color = Color.WHITE
        expPriestButton.setDisabled(true)
        expPriestTooltip =
            UIUtils.setInformationToolTip(LocaleService.COMMON.get("exp_priest", formattedEndDateTime), expPriestButton)
    }

    private fun tableOf64(actor: Actor) = VisTable().apply { add(actor).height(64f).width(64f) }

    fun removeItemPriestIcon() {
        dropPriestIcon.remove()
    }

    /**
     * Returns the experience priest button to gray and clickable, and swaps in the generic info
     * tooltip. A later click can then send PRIEST_EXP again.
     */
    fun removeExpPriestIcon() {
        expPriestButton.color = Color.GRAY
        expPriestTooltip?.detach()
        expPriestButton.setDisabled(false)
        expPriestTooltip =
            UIUtils.setInformationToolTip(LocaleService.COMMON.get("exp_priest_info"), expPriestButton)
    }

    /**
     * Fishing priest version of removeExpPriestIcon, putting fish_priest_info back as the tooltip.
     */
    fun handleFishingPriestBoostOver() {
        fishPriestButton.color = Color.GRAY
        fishPriestTooltip?.detach()
        fishPriestButton.setDisabled(false)
        fishPriestTooltip =
            UIUtils.setInformationToolTip(LocaleService.COMMON.get("fish_priest_info"), fishPriestButton)
    }

    fun handleCurrentLuckProtectionDataResponseMessage(message: CurrentLuckProtectionDataResponseMessage) {
        LuckProtectionDialog(stage, message, luckProtectionButton)
    }

    /**
     * An empty roaming list produces only a notification and no dialog. Otherwise the dialog is
     * anchored to the tracker button.
     */
    fun handleRoamingPokemonViewResponseMessage(message: RoamingPokemonViewResponseMessage) {
        if (message.roamingPokemonsList.isEmpty()) {
            ClientModule.getClientNotificationService().showNotification(LocaleService.COMMON.get("no_pokemon_roaming"))
            return
        }

        RoamingPokemonDialog(stage, message, roamingPokemonTrackerButton)
    }

    /**
     * If the trainer challenges dialog is open, it takes the VS seeker data. Otherwise a
     * standalone VSSeekerDialog opens, and its first callback sends the seeker use request.
     */
    fun handleVSSeekerViewResponseMessage(vsSeekerViewResponseMessage: AvailableVSSeekerResponseMessage) {
        if (trainerChallengesService.isDialogOpen()) {
            trainerChallengesService.handleVSSeekerResponse(vsSeekerViewResponseMessage)
        } else {
            seekerDialog = VSSeekerDialog(stage, vsSeekerViewResponseMessage, skillButton, {
                networkService.sendTcp(messageFactory.getVsSeekerUseRequestMessage())
            }, {

            })
        }
    }

    /**
     * The rechallengeable NPC, battle frontier and battle tower responses are used only while the
     * trainer challenges dialog is open. They are dropped otherwise, unlike the daily activity
     * response below, which is always forwarded.
     */
    fun handleRechallengeableNpcViewResponseMessage(responseMessage: RechallengeableNpcViewResponseMessage) {
        if (trainerChallengesService.isDialogOpen()) {
            trainerChallengesService.handleRechallengeableNpcResponse(responseMessage)
        }
    }

    fun handleBattleFrontierViewResponseMessage(responseMessage: BattleFrontierViewResponseMessage) {
        if (trainerChallengesService.isDialogOpen()) {
            trainerChallengesService.handleBattleFrontierResponse(responseMessage)
        }
    }

    fun handleBattleTowerViewResponseMessage(responseMessage: BattleTowerViewResponseMessage) {
        if (trainerChallengesService.isDialogOpen()) {
            trainerChallengesService.handleBattleTowerResponse(responseMessage)
        }
    }

    fun handleDailyActivityDetailsResponseMessage(responseMessage: DailyActivityDetailsResponseMessage) {
        trainerChallengesService.handleDailyActivityResponse(responseMessage)
    }

    fun isTrainerChallengesDialogOpen(): Boolean = trainerChallengesService.isDialogOpen()

    fun handleVsSeekerActivatedSuccessMessage() {
        ClientModule.getClientNotificationService()
            .showNotification(LocaleService.COMMON.get("vs_seeker_activate_success"))
    }

    fun handleVsSeekerNotReadyMessage() {
        ClientModule.getClientNotificationService()
            .showNotification(LocaleService.COMMON.get("vs_seeker_activate_failure"))
    }

    fun handleVsSeekerLevelUpMessage(message: VsSeekerLevelUpMessage) {
        ClientModule.getClientNotificationService()
            .showNotification(LocaleService.COMMON.get("vs_seeker_level_up", message.level))
    }

    fun handleManualSwarmTriggerMessage(message: ManualSwarmTriggerMessage) {
        ClientModule.getClientNotificationService()
            .showNotification(LocaleService.COMMON.get("swarm_manual_trigger", message.username))
    }

    /**
     * The server sends the recomputed total with each message, so the total is overwritten, never
     * added to or subtracted from locally.
     */
    fun handleServerSidedExpBoostRemoveMessage(message: ExperienceBoostRemoveMessage) {
        allExpBoosts.remove(message.key)
        totalBoost.value = message.totalBoost
    }

    /**
     * Replaces the total and upserts each boost by id. Boosts that are already in the map but not
     * in this message are kept.
     */
    fun handleServerSidedExperienceBoostInitMessage(message: ExperienceBoostInitMessage) {
        totalBoost.value = message.totalBoost
        for (serverGlobalExpBoostData in message.boostDataList) {
            allExpBoosts[serverGlobalExpBoostData.id] = serverGlobalExpBoostData
        }
    }

    /**
     * Records the new boost and then shows a centered announcement: the title, the boost percent
     * and who applied it. It ignores touch, starts at alpha 0, fades in for 1 s and fades out for
     * 1 s.
     */
    fun handleServerSidedExpBoostUpdateMessage(message: ExperienceBoostUpdateMessage) {
        totalBoost.value = message.totalBoost
        allExpBoosts[message.addedBoost.id] = message.addedBoost

        val root = VisTable()
        root.setFillParent(true)
        root.center()
        root.touchable = Touchable.disabled
        root.add(UIUtils.getLabel(LocaleService.COMMON.get("exp_boost"), "assets/ui/font/audio_wide_26.fnt", Color.GOLD)).row()
        root.add(
            UIUtils.getLabel(
                LocaleService.COMMON.get("exp_boost_ui_percent", message.addedBoost.boost),
                "assets/ui/font/audio_wide_26.fnt",
                Color.WHITE
            )
        ).row()
        root.add(
            UIUtils.getLabel(
                LocaleService.COMMON.get("applied_by", message.addedBoost.username),
                "assets/ui/font/audio_wide_26.fnt", Color.WHITE
            )
        )
        stage.addActor(root)
        root.color.a = 0f
        root.addAction(Actions.sequence(Actions.fadeIn(1f), Actions.fadeOut(1f)))
    }

    fun enableGamePassButton() {
        gamePassButton.setDisabled(false)
    }

    /**
     * Adds every listed quest, skipping keys that are already present. Only the first init leaves
     * the button unflagged. Every later init marks quests as unviewed, so the glow starts and the
     * chat notice appears either way.
     */
    fun handlePlayerTrackableQuestInitMessage(message: PlayerTrackableQuestInitMessage) {
        for (trackableQuest in message.trackableQuestsList) {
            addTrackableQuest(trackableQuest)
        }

        if (trackerUpdatedForTheFirstTime) {
            trackerUpdatedForTheFirstTime = false
            hasUnviewedQuests = false
        } else {
            hasUnviewedQuests = true
        }

        updateQuestButtonVisualState()
        ClientModule.getClientNotificationService().showChatNotification(LocaleService.COMMON.get("quests_updated"))
    }

    fun handlePlayerTrackableQuestAddMessage(message: PlayerTrackableQuestAddMessage) {
        val quest = message.quest
        addTrackableQuest(quest)
        hasUnviewedQuests = true
        updateQuestButtonVisualState()
        ClientModule.getClientNotificationService().showChatNotification(LocaleService.COMMON.get("quests_updated"))
    }

    /**
     * Removes every tracked entry whose key equals questId. The iterator's remove keeps the
     * TreeSet valid during the loop. The unviewed flag is left as it is.
     */
    fun handlePlayerTrackableQuestRemoveMessage(message: PlayerTrackableQuestRemoveMessage) {
        val iterator = playerInProgressQuests.iterator()
        while (iterator.hasNext()) {
            val clientTrackableQuestData = iterator.next()
            if (clientTrackableQuestData.key == message.questId) {
                iterator.remove()
            }
        }
        updateQuestButtonVisualState()
    }

    /**
     * Adds a quest only when no entry already has its key. A non-forced quest takes its
     * translations from questTrackingData, and its id must be present there or the !! throws. A
     * forced quest instead carries its own title and description, stored under the en locale only.
     */
    private fun addTrackableQuest(trackableQuest: TrackableQuest) {
        val alreadyHasQuest = playerInProgressQuests.firstOrNull { it.key == trackableQuest.questId }
        if (alreadyHasQuest == null) {
            if (!trackableQuest.forced) {
                val trackableStoryQuest = questTrackingData[trackableQuest.questId]!!
                playerInProgressQuests.add(
                    ClientTrackableQuestData(
                        trackableStoryQuest.trackableStoryQuestKey,
                        trackableStoryQuest.translatedData
                    )
                )
            } else {
                playerInProgressQuests.add(
                    ClientTrackableQuestData(
                        trackableQuest.questId,
                        mapOf(
                            "en" to QuestTrackingDescriptionData(
                                trackableQuest.title,
                                trackableQuest.description
                            )
                        )
                    )
                )
            }
        }
    }

    /**
     * Shows, in chat, how many whole minutes remain until the crew wars start, together with the
     * localized format name and the battle tier looked up from the message ids.
     */
    fun showCWWillStartInWithFormatMessage(message: CWWillStartInInformationMessage) {
        val startTime = DateTimeProvider.fromMillis(message.startTimeMillis)
        val durationLeftFromNow = DateTimeProvider.getDurationLeftFromNow(startTime)
        ClientModule.getClientNotificationService()
            .showChatNotification(
                LocaleService.COMMON.get(
                    "cw_will_start_in_with_format_tier",
                    durationLeftFromNow.standardMinutes,
                    LocaleService.COMMON.get(CrewWarsFormat.getById(message.formatId).toString()),
                    BattleTier.get(message.tier)
                )
            )
    }

    /**
     * Fades out any previous goals dialog before storing the new one, so only one is tracked at a
     * time.
     */
    fun handleCommunityGoalDataResponseMessage(message: CommunityGoalDataResponseMessage) {
        communityGoalDialog?.fadeOut()
        communityGoalDialog = CommunityGoalsDialog(stage, message, communityGoalButton)
    }

    /**
     * Closes any open goals dialog, then shows an activated or deactivated notification using the
     * goal title in the best available locale.
     */
    fun handleCommunityGoalStatusUpdateMessage(message: CommunityGoalStatusUpdateMessage) {
        communityGoalDialog?.fadeOut()
        val localizedTitleDescriptionList = message.data.localizedTitleDescriptionList
        val currentLocalesCommunityGoalLocalizationData =
            getCurrentLocalesCommunityGoalLocalizationData(localizedTitleDescriptionList)

        if (message.activated) {
            ClientModule.getClientNotificationService().showNotification(
                LocaleService.COMMON.get(
                    "community_goal_activated",
                    currentLocalesCommunityGoalLocalizationData.title
                )
            )
        } else {
            ClientModule.getClientNotificationService().showNotification(
                LocaleService.COMMON.get(
                    "community_goal_deactivated",
                    currentLocalesCommunityGoalLocalizationData.title
                )
            )
        }
    }

    /**
     * Picks the entry for the game's locale, then falls back to en, then to the first entry. For
     * example, with entries fr and en and game locale de, en is returned. An empty list makes
     * first() throw NoSuchElementException.
     */
    private fun getCurrentLocalesCommunityGoalLocalizationData(
        dataList: MutableList<CommunityGoalLocalizationData>
    ): CommunityGoalLocalizationData {
        val currentLocaleKey = LocaleService.getGameLocaleKey()

        var data = dataList.firstOrNull { it.locale == currentLocaleKey }
        if (data == null) {
            data = dataList.firstOrNull { it.locale == "en" }
            if (data == null) {
                data = dataList.first()
            }
        }

        return data
    }

    /**
     * Creates the altar dialog, fades it onto the stage and places it next to the matching priest
     * button for EXP and FISH_EXP altars. Other altar types keep the dialog's default position.
     * The !! call needs getAltarRequestDialog to return a window.
     */
    fun handleAltarDonationInfoMessage(altarDonationInfoMessage: AltarDonationInfoMessage) {
        altarInfoWindow = AltarDialog.getAltarRequestDialog(altarDonationInfoMessage, mapManager)
        val altarType = AltarType.fromId(altarDonationInfoMessage.altarType)

        stage.addActor(altarInfoWindow?.fadeIn())

        when (altarType) {
            AltarType.EXP -> altarInfoWindow?.positionBasedOnTarget(expPriestButton)
            AltarType.FISH_EXP -> altarInfoWindow?.positionBasedOnTarget(fishPriestButton)
            else -> {}
        }

        altarInfoWindow!!.closeDialogWhenClickedOutside()
    }

    /**
     * Tells the map manager that the dialog is gone and drops the altar window reference. On
     * failure, the enum name of the reason, lowercased with the default locale, is used as the key
     * in the altar locale bundle, so a reason named A_B looks up a_b.
     */
    fun handleAltarDonationRequestResponseMessage(message: AltarDonationRequestResponseMessage) {
        mapManager.dialogShown(false)
        altarInfoWindow?.fadeOut()
        altarInfoWindow = null
        if (message.success) {
            ClientModule.getClientNotificationService()
                .showNotification(LocaleService.of("altar").get("altar_donation_success"))
        } else {
            ClientModule.getClientNotificationService().showNotification(
                LocaleService.of("altar").get(message.failureReason.name.lowercase(Locale.getDefault()))
            )
        }
    }

    /**
     * Keeps the init message for later progress dialogs and places a live countdown next to the
     * expedition button. Stage.addActor re-parents the same container, so repeated inits never add
     * it twice.
     */
    fun handleMapExpeditionInitMessage(message: MapExpeditionInitMessage) {
        mapExpeditionInitMessage = message
        countdownLabelContainer.actor = createCountdownActor(message.endDateTime)
        stage.addActor(countdownLabelContainer)
        countdownLabelContainer.positionBasedOnTarget(mapExpeditionButton)
    }

    /**
     * Needs handleMapExpeditionInitMessage to have run first, because the stored init message is
     * read with !!.
     */
    fun handleMapExpeditionProgressResponseMessage(message: MapExpeditionProgressResponseMessage) {
        ClientModule.getClientNotificationService()
            .showChatNotification(message.toString())
        val mapExpeditionDialog = MapExpeditionDialog(stage, message, mapExpeditionInitMessage!!)
        mapExpeditionDialog.positionBasedOnTarget(mapExpeditionButton)
    }

    fun handleMapExpeditionFailureMessage() {
        countdownLabelContainer.remove()

    }

    /**
     * The label runs an action every frame that recomputes the remaining time from the wall clock.
     * For example, 90,061,000 ms left shows "1 days 01:01:01". Once the time runs out it shows the
     * end text and removes itself, and from then on its action no longer runs.
     */
    private fun createCountdownActor(endDateTime: Long): Actor {
        val countdownLabel = VisLabel()
        countdownLabel.addAction(Actions.forever(Actions.run {
            val remainingTime = endDateTime - System.currentTimeMillis()
            if (remainingTime > 0) {
                val seconds = (remainingTime / 1000) % 60
                val minutes = (remainingTime / (1000 * 60)) % 60
                val hours = (remainingTime / (1000 * 60 * 60)) % 24
                val days = remainingTime / (1000 * 60 * 60 * 24)
                countdownLabel.setText("%d days %02d:%02d:%02d".format(days, hours, minutes, seconds))
            } else {
                countdownLabel.setText("Time's up!")
                countdownLabel.remove()
            }
        }))

        return countdownLabel
    }

    override fun applyTheme(theme: HUDTheme) {
        TODO("Not yet implemented")
    }

    /**
     * Wraps the button in a new VisTable and attaches the listener to the button itself, passing
     * the button to task. Callers get back only the table.
     */
    private fun VisImageButton.withChangeListenerTable(task: (VisImageButton) -> Unit): VisTable {
        val root = VisTable()
        root.add(this)
        addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent, actor: Actor) = task(this@withChangeListenerTable)
        })
        return root
    }

    /**
     * Collapses the strip and saves that state, but only when it is currently expanded, so calling
     * it repeatedly does nothing extra. show is the mirror case.
     */
    override fun hide() {
        if (!collapsibleWidget.isCollapsed) {
            collapsibleWidget.isCollapsed = true
            updateCloseOpenButtonStyle()
            saveCollapsedState(true)
        }
    }

    override fun show() {
        if (collapsibleWidget.isCollapsed) {
            collapsibleWidget.isCollapsed = false
            updateCloseOpenButtonStyle()
            saveCollapsedState(false)
        }
    }

    /**
     * Applies the collapsed flag stored by the base class and updates the arrow to match. It must
     * run after createContent.
     */
    private fun restoreCollapsedState() {
        collapsibleWidget.isCollapsed = getCollapsedState()
        updateCloseOpenButtonStyle()
    }

    private fun updateCloseOpenButtonStyle() {
        if (collapsibleWidget.isCollapsed) {
            closeOpenButton.setStyle(openStyle)
        } else {
            closeOpenButton.setStyle(closeStyle)
        }
    }

    companion object {
        /**
         * Item id that the mining button checks in the player's bag before it opens the mining
         * dialog.
         */
        private const val miningRadarId: Int = 2968
    }
}
