/*
 * Owns the game's heads-up display. It builds each panel, keys it by id in one shared map, adds it
 * to the scene2d stage, and passes game and network events on to every panel.
 * initialiseWithKnownPanels creates the panels and needs setTutorialManager to have been called
 * first. reInit takes the panels off the stage and builds them again, reusing the existing chat
 * dialog. The map keeps insertion order, so the order panels are added sets both their draw order
 * and which panel gets the first chance at a key press. On mobile it also shows a touchpad, and it
 * fades the other panels while the player moves or touches a control, driven by stored preferences
 * and the mobile control listener callbacks.
 */
package com.jalvera.game.client.ui.hud

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Preferences
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.utils.Disposable
import com.jalvera.common.network.message.NetworkProtocol
import com.jalvera.common.network.message.NetworkProtocolV2
import com.jalvera.game.client.entity.player.OurPlayer
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.map.MapManager
import com.jalvera.game.client.map.MapMetadataProvider
import com.jalvera.game.client.sound.SoundManager
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.TutorialManager
import com.jalvera.game.client.ui.dialogs.achievements.AchievementService
import com.jalvera.game.client.ui.dialogs.bag.BagDialogService
import com.jalvera.game.client.ui.dialogs.blazepass.GamePassDialogService
import com.jalvera.game.client.ui.dialogs.chat.ChatDialog
import com.jalvera.game.client.ui.dialogs.crew.CrewDialogService
import com.jalvera.game.client.ui.dialogs.friend.FriendUIManager
import com.jalvera.game.client.ui.dialogs.map.WorldMapService
import com.jalvera.game.client.ui.dialogs.party.PartyPokemonService
import com.jalvera.game.client.ui.dialogs.pokedex.PokedexService
import com.jalvera.game.client.ui.dialogs.ranked.RankedBattleService
import com.jalvera.game.client.ui.dialogs.settings.GraphicsSettingsIO
import com.jalvera.game.client.ui.dialogs.settings.KeyBindingService
import com.jalvera.game.client.ui.dialogs.settings.MobileControlChangeListener
import com.jalvera.game.client.ui.dialogs.tradehouse.TradeHouseService

/**
 * The constructor only stores its collaborators and builds the touchpad panel. No panel reaches
 * the stage until initialiseWithKnownPanels runs. Two lambdas are passed straight to the touchpad:
 * canMove is the movement gate and moveTask receives the chosen direction.
 */
class HUDManager(val stage: Stage,
                 private val ourPlayer: OurPlayer,
                 private val mapManager: MapManager,
                 private val bagDialogService: BagDialogService,
                 private val keyBindingService : KeyBindingService,
                 private val crewDialogService: CrewDialogService,
                 private val achievementService: AchievementService,
                 private val gameCamera: OrthographicCamera,
                 private val syncFunction : Runnable,
                 private val worldMapService: WorldMapService,
                 private val soundManager: SoundManager,
                 private val partyPokemonService: PartyPokemonService,
                 private val userChatInitMessage: NetworkProtocol.NetworkMessage.UserChatInitMessage,
                 private val tradeHouseService: TradeHouseService,
                 private val rankedBattleService: RankedBattleService,
                 private val friendUIManager: FriendUIManager,
                 private val gamePassDialogService: GamePassDialogService,
                 private val mapsMetadataProvider: MapMetadataProvider,
                 private val pokedexService: PokedexService,
                 private val canMove: () -> Boolean,
                 private val moveTask: (NetworkProtocol.NetworkMessage.Direction) -> Unit
                 ) : Disposable, MobileControlChangeListener {


    /**
     * mutableMapOf gives a LinkedHashMap, so every loop over values runs in the order panels were
     * added. Because of that, the forwarding methods notify panels in add order, and
     * handleKeyPressed asks them in add order too.
     */
    private val panels = mutableMapOf<String, ModableHUDPanel>()
    /**
     * These lateinit panels are assigned only inside initialiseWithKnownPanels. Reading one before
     * that call throws UninitializedPropertyAccessException.
     */
    lateinit var topLeftMainUIControlPanel: TopLeftMainUIControlPanel
    lateinit var topRightPanel: TopRightPanel
    lateinit var bottomLeftPlayerPanel: BottomLeftPlayerPanel
    /**
     * This must be set through setTutorialManager before initialiseWithKnownPanels, because the
     * map and events panel is built with it.
     */
    private lateinit var tutorialManager: TutorialManager

    // Track states of panels and if they are hidden
    private var hudHidden = false
    /**
     * Set while panels are faded out because of a touch or joystick movement. It keeps repeated
     * continuous-touch calls from restarting the fade each frame, and screenUntouched clears it.
     */
    private var panelsTemporarilyHidden = false
    /**
     * Worked out once when the object is built, from the running backend. It is true only for iOS
     * and Android, and every touch-related branch below checks it.
     */
    private val mobile = Gdx.app.type == Application.ApplicationType.iOS || Gdx.app.type == Application.ApplicationType.Android

    // Track the chat and touchpad control panels and the panel keys
    private var chatDialogPanel: ChatDialog? = null
    /**
     * Built eagerly on every platform, but it is only added to panels and the stage on mobile. Its
     * identity is used to exclude it from the fades and the toggles.
     */
    private val touchpadControlPanel: TouchpadControlPanel = TouchpadControlPanel(stage, ourPlayer, mapManager, gameCamera, canMove, moveTask)
    private var partyHudPanelKey: String? = null
    private var chatPanelKey: String? = null
    private var currentTheme: HUDTheme? = null
    private val preferences: Preferences = Gdx.app.getPreferences("PokemonBlazeOnline")
    /**
     * Starts from the stored control-type preference. After that, only onMobileControlTypeChanged
     * updates it, so handleContinuousTouch skips joystick handling while it is false.
     */
    private var isTouchpadEnabled = shouldShowTouchpadControlPanel()
    /**
     * Defaults to true when the preference has never been written. onHideUIOnMovementChanged
     * replaces it at runtime.
     */
    private var hideUIOnMovement = preferences.getBoolean("hide_ui_on_movement", true)


    fun setTutorialManager(tutorialManager: TutorialManager) {
        this.tutorialManager = tutorialManager
    }

    /**
     * Builds the fixed set of panels in a fixed order. Later panels read values from earlier ones,
     * so the order matters beyond drawing: bottom-left needs the top-right height, and the party
     * panel needs both the top-left and bottom-left panels. Calling this again without reInit adds
     * the new panels alongside the old ones on the stage.
     */
    fun initialiseWithKnownPanels() {
        // We'll add panels in a specific order - the first added is the first to draw- so we add the map and event panel first, we want the map to be drawn in the back.
        addPanel(MapNameAndEventsPanel(stage, ourPlayer, mapManager, gameCamera, worldMapService, keyBindingService, tutorialManager))

        // Add the touchpad panel if on mobile, visible based on preferences
        if (mobile) {
            addPanel(touchpadControlPanel)
            // Registering lets the settings screen reach onMobileControlTypeChanged and
            // onHideUIOnMovementChanged.
            ClientModule.getMobileControlChangeListenerRegistrar().register(this)
            // The panel is added first and then its visibility is set from the preference, so a
            // player who chose a non-touchpad control type never sees it.
            touchpadControlPanel.isVisible = isTouchpadEnabled
        }
        // We only create a new Chat Dialog if one doesn't exist, otherwise we just reinitialize the existing one
        if (chatDialogPanel == null){
            val chatConfigService = ClientModule.getChatConfigService()
            val chatDialog = ChatDialog(chatConfigService, stage, ourPlayer, mapManager, gameCamera, userChatInitMessage)
            chatDialogPanel = chatDialog
            addPanel(chatDialog)
            chatPanelKey = chatDialog.id
        } else {
            Gdx.app.log("HUD", "Chat Dialog already exists, just reinitializing the content.")
            // On a rebuild the same chat instance goes back onto the stage. Its id is unchanged,
            // so chatPanelKey does not need to be reset.
            addPanel(chatDialogPanel!!)
        }

        topLeftMainUIControlPanel = TopLeftMainUIControlPanel(stage, ourPlayer, mapManager, gameCamera, crewDialogService, tradeHouseService, rankedBattleService, bagDialogService, worldMapService, friendUIManager, achievementService, keyBindingService, pokedexService)
        addPanel(topLeftMainUIControlPanel)

        // The metadata for the sticky events panel is looked up from ClientModule here rather than
        // taken from the constructor argument.
        val mapMeta = ClientModule.getInstance(MapMetadataProvider::class.java)
        val serverEventsStickyPanel = ServerEventsStickyPanel(stage, ourPlayer, mapManager, gameCamera, mapMeta)
        addPanel(serverEventsStickyPanel)

        topRightPanel = TopRightPanel(mapManager, gamePassDialogService, ourPlayer, stage, gameCamera)
        addPanel(topRightPanel)

        // The bottom-left panel is laid out using the top-right panel's minimum height
        val topRightPanelMinHeight = topRightPanel.minHeight
        // The trailing lambda lets the bottom-left panel's hide button call toggleAllHudPanels
        // without holding a reference to the private method.
        bottomLeftPlayerPanel = BottomLeftPlayerPanel(stage, ourPlayer, mapManager, gameCamera, topRightPanelMinHeight, syncFunction, keyBindingService, mapsMetadataProvider, this) { toggleAllHudPanels() } // We add the hide button callback to the BottomLeftPlayer Panel
        addPanel(bottomLeftPlayerPanel)

        // Created last because it takes the already-built top-left and bottom-left panels as
        // arguments. That puts it on top in draw order and last in key handling.
        val panel = PartyHudPanel(stage, ourPlayer, mapManager, gameCamera, bagDialogService, keyBindingService, soundManager, partyPokemonService, topLeftMainUIControlPanel, bottomLeftPlayerPanel)
        addPanel(panel)
        partyHudPanelKey = panel.id
    }

    /**
     * Each call flips hudHidden and either shows or hides every
     * panel except the touchpad, so movement input stays reachable.
     */
    private fun toggleAllHudPanels(){
        // The flag flips only after the loop finishes. Two calls in a row therefore show, then
        // hide, or the reverse.
        if (hudHidden) {
            panels.values.forEach { panel ->
                if (panel !is TouchpadControlPanel) panel.show()
            }
            hudHidden = false
        } else {
            panels.values.forEach { panel ->
                if (panel !is TouchpadControlPanel) panel.hide()
            }
            hudHidden = true
        }
    }

    fun reInit() {
        // Clean up existing panels and their actors.
        panels.values.forEach { it.remove() }
        panels.clear()

        // Re-initialize all known panels, which will add them to the correct internal structures.
        initialiseWithKnownPanels()
    }

    /**
     * Puts the panel in the map under its id, calls init, then places it on the stage on top of
     * earlier actors. A panel whose id is already present replaces the earlier map entry.
     */
    private fun addPanel(panel: ModableHUDPanel) {
        panels[panel.id] = panel
        panel.init()
        stage.addActor(panel)

        // Apply current theme and draggable state to new panel
        currentTheme?.let { panel.applyTheme(it) }
        // The graphics settings JSON is read again for every added panel, so each new panel
        // matches the current draggable setting.
        val settings = GraphicsSettingsIO.loadSettingsFromJson()
        panel.updateDraggableState(settings.draggablePanels)
    }

    /**
     * An unknown id makes remove return null, and then nothing happens. A found panel leaves both
     * the stage and the map and is disposed.
     */
    fun removePanel(panelId: String) {
        val panel = panels.remove(panelId)
        panel?.let {
            it.remove()
            it.dispose()
        }
    }

    fun getPanel(panelId: String): ModableHUDPanel? {
        return panels[panelId]
    }

    /**
     * Sets the current HUD theme and applies it to all managed panels.
     */
    fun setTheme(theme: HUDTheme) {
        currentTheme = theme
        panels.values.forEach { it.applyTheme(theme) }
    }

    /**
     *  Gets all panels that have been added to this manager.
     */
    fun getAllPanels(): Collection<ModableHUDPanel> {
        // Returns the live values view, so callers see panels added or removed later.
        return panels.values
    }

    /**
     *  Notifies all panels of a change in the player's PBO membership duration.
     */
    fun handlePBOMembershipChanged(message: NetworkProtocol.NetworkMessage.PBOMembershipActiveDurationMessage?){
        for (panel in panels.values){
            panel.pBOMembershipChanged(message)
        }
    }

    /**
     *  Call this if a player's sprite image has changed.
     */
    fun playerSpriteUpdated(){
        for (panel in panels.values){
            panel.playerSpriteUpdated()
        }
    }

    fun mapChanged(){
        panels.values.forEach {
            it.mapChanged()
        }
    }

    fun moneyUpdated(){
        runOnAllPanels { it.moneyUpdated() }
    }

    /**
     * Asks panels in add order and stops at the first one that returns true. For example, if the
     * map panel consumes the key, chat and the later panels never see it. It returns false only
     * when no panel handled it.
     */
    fun handleKeyPressed() : Boolean {
        for (panel in panels.values){
            if (panel.handleKeyPressed()){
                return true
            }
        }
        return false
    }

    /**
     * Called when the mobile control type has been changed in the settings.
     */
    override fun onMobileControlTypeChanged(controlType: String) {
        // The parameter is not read. The decision comes from the stored preference through
        // shouldShowTouchpadControlPanel, so that preference must already hold the new value when
        // this is called.
        if (mobile) {
            when {
                shouldShowTouchpadControlPanel() -> {
                    touchpadControlPanel.show()
                    isTouchpadEnabled = true
                }
                else -> {
                    touchpadControlPanel.hide()
                    isTouchpadEnabled = false
                }
            }
        }
    }

    /**
     * Updates the state to track continuous touch for hiding panels during movement
     */
    fun handleContinuousTouch(touchedOnOtherController: Boolean) {
        // There are two independent triggers for the temporary fade: a touch on another
        // controller, and joystick movement. Both need hideUIOnMovement, and
        // panelsTemporarilyHidden makes sure only the first trigger per gesture starts the fade.
        if (mobile) {
            // Handle tap-hide-ui behavior
            if (touchedOnOtherController && hideUIOnMovement && !panelsTemporarilyHidden) {
                panelsTemporarilyHidden = true
                fadePanelsOut()
            }
            
            // Handle joystick movement
            if (isTouchpadEnabled && touchpadControlPanel.handleContinuousMovement()) {
                if (hideUIOnMovement && !panelsTemporarilyHidden) {
                    panelsTemporarilyHidden = true
                    fadePanelsOut()
                }
            }
        }
    }
    
    /**
     * Updates the state when screen is untouched, bringing panels back immediately
     */
    fun screenUntouched() {
        // Restores panels only if this class faded them. Panels hidden by the toggle button or by
        // collapseAllPanelsIfFirstTime are left alone.
        if (mobile && hideUIOnMovement && panelsTemporarilyHidden) {
            panelsTemporarilyHidden = false
            fadePanelsIn()
        }
    }
    
    /**
     * Helper method to determine if touchpad control panel should be shown
     */
    private fun shouldShowTouchpadControlPanel(): Boolean {
        // A missing preference counts as "both". Any stored value other than "both" or "touchpad"
        // gives false, which hides the touchpad.
        val mobileControlType = preferences.getString("mobile_control_type", "both")
        return mobileControlType == "both" || mobileControlType == "touchpad"
    }

    /**
     * Updates the state of when panels are hidden
     */
    private fun fadePanelsOut() {
        // Compared against the touchpad instance, so the joystick stays fully opaque while
        // everything else fades.
        panels.values.forEach { panel ->
            if (panel != touchpadControlPanel) {
                // Clearing first cancels a fade-in that is still running, so the two alpha actions
                // do not fight over the panel's color.
                panel.clearActions()
                // fadeOut only animates alpha to zero over 0.3 seconds; the panels stay on the
                // stage.
                panel.addAction(Actions.sequence(Actions.fadeOut(0.3f)))
            }
        }
    }

    /**
     * Updates the state of when panels are showed
     */
    private fun fadePanelsIn() {
        panels.values.forEach { panel ->
            if (panel != touchpadControlPanel) {
                panel.clearActions()
                // Resetting alpha means the fade-in always covers the full range. For example, a
                // panel caught at alpha 0.5 mid-fade-out drops to 0 and then rises to 1 over 0.2
                // seconds, instead of jumping partway.
                panel.color.a = 0f  // Start from invisible to ensure smooth fade
                panel.addAction(Actions.fadeIn(0.2f))
            }
        }
    }

    fun handlePlayerPokedexDataChanged(){
        for (panel in panels.values){
            panel.handlePlayerPokedexDataChanged()
        }
    }

    fun handleLadderQueueEmptyNotificationMessage(message: NetworkProtocol.NetworkMessage.LadderQueueEmptyNotificationMessage){
        for (panel in panels.values){
            panel.handleLadderQueueEmptyNotificationMessage(message)
        }
    }

    fun handleSomeoneInLadderQueueNotificationMessage(message: NetworkProtocol.NetworkMessage.LadderSomeoneInQueueNotificationMessage) {
        for (panel in panels.values){
            panel.handleSomeoneInLadderQueueNotificationMessage(message)
        }
    }

    /**
     * Updates the draggable state for all panels and shows appropriate toast notification.
     */
    fun updateDraggablePanelsState(enabled: Boolean) {
        for (panel in panels.values) {
            panel.updateDraggableState(enabled)
        }
        
        // Show toast notification based on enabled state
        val message = if (enabled) {
            LocaleService.of("settings").get("draggable_panels_enabled")
        } else {
            LocaleService.of("settings").get("draggable_panels_disabled")
        }
        val clientNotificationService = ClientModule.getClientNotificationService()
        clientNotificationService.showToast(message)
    }

    /**
     * Resets all draggable panels to their default positions.
     */
    fun resetAllPanelPositions() {
        for (panel in panels.values) {
            panel.resetToDefaultPosition()
        }
    }

    /**
     * Validates and adjusts all panel positions to ensure they're within visible screen bounds.
     */
    fun validatePanelPositions() {
        for (panel in panels.values) {
            panel.validateAndAdjustPosition()
        }
    }

    override fun dispose() {
        panels.values.forEach { it.dispose() }
    }

    fun handleCrewWarsStatsResponseMessage(message: NetworkProtocol.NetworkMessage.CrewWarsStatsResponseMessage){
        for (panel in panels.values){
            panel.handleCrewWarsStatsResponseMessage(message)
        }
    }

    fun showCrewWarsIcon(endTimeMillis: Long) {
        for (panel in panels.values){
            panel.showCrewWarsIcon(endTimeMillis)
        }
    }

    fun removeCrewWarsIcon(){
        for (panel in panels.values){
            panel.removeCrewWarsIcon()
        }
    }

    fun showDynamaxLeaderboard(message: NetworkProtocol.NetworkMessage.DynamaxLeaderboardUpdateMessage) {
        for (panel in panels.values){
            panel.showDynamaxLeaderboard(message)
        }
    }

    fun addDynamaxInvasionIcon(mapId: Int, endDateTimeMillis: Long) {
        for (panel in panels.values){
            panel.addDynamaxInvasionIcon(mapId, endDateTimeMillis)
        }
    }

    fun removeDynamaxInvasionIcon() {
        for (panel in panels.values){
            panel.removeDynamaxInvasionIcon()
        }
    }

    fun updateFishingLeaderboard(message: NetworkProtocol.NetworkMessage.FishingCompetitionLeaderboardUpdateMessage) {
        for (panel in panels.values){
            panel.updateFishingLeaderboard(message)
        }
    }

    fun updateBugCompetitionLeaderboard(message: NetworkProtocol.NetworkMessage.BugCompetitionLeaderboardUpdateMessage) {
        for (panel in panels.values){
            panel.updateBugCompetitionLeaderboard(message)
        }
    }

    fun showFishingCompetition(message: NetworkProtocol.NetworkMessage.FishingCompetitionStartedMessage){
        for (panel in panels.values){
            panel.showFishingCompetition(message)
        }
    }

    fun showBugCompetition(message: NetworkProtocol.NetworkMessage.BugCompetitionStartedMessage){
        for (panel in panels.values){
            panel.showBugCompetition(message)
        }
    }

    fun removeFishingCompetitionIcon(){
        for (panel in panels.values){
            panel.removeFishingCompetitionIcon()
        }
    }

    fun removeBugCompetition(){
        for (panel in panels.values){
            panel.removeBugCompetition()
        }
    }

    fun handleShinyTrackerLoginData(message: NetworkProtocol.NetworkMessage.LoginSuccessMessage) {
        // Panels hear about the shiny tracker at login only when the message says a tracker is in
        // progress. Otherwise this call does nothing.
        if (message.shinyTrackerInProgress) {
            for (panel in panels.values) {
                panel.handleShinyTrackerLoginData(message)
            }
        }
    }

    fun handleShinyTrackerAppliedMessage() {
        runOnAllPanels { it.handleShinyTrackerAppliedMessage() }
    }

    fun handleShinyTrackerConsumedMessage() {
        runOnAllPanels { it.handleShinyTrackerConsumedMessage() }
    }

    fun handleShinyTrackerDataResponseMessage(message: NetworkProtocolV2.NetworkMessageV2.ShinyTrackerDataResponseMessage) {
        runOnAllPanels { it.handleShinyTrackerDataResponseMessage(message) }
    }

    fun handleShinyTrackerPokemonSetMessage(message: NetworkProtocol.NetworkMessage.ShinyTrackerPokemonSetMessage) {
        runOnAllPanels { it.handleShinyTrackerPokemonSetMessage(message) }
    }

    fun handleLureActiveMessage(message: NetworkProtocol.NetworkMessage.LureActiveMessage) {
        runOnAllPanels { it.handleLureActiveMessage(message) }
    }

    fun handleLureInactiveMessage(message: NetworkProtocol.NetworkMessage.LureInactiveMessage) {
        runOnAllPanels { it.handleLureInactiveMessage(message) }
    }

    fun handleSwarmActiveMessage(message: NetworkProtocol.NetworkMessage.SwarmActiveMessage) {
        runOnAllPanels { it.handleSwarmActiveMessage(message) }
    }

    fun handleSwarmResetMessage(message: NetworkProtocol.NetworkMessage.SwarmResetMessage) {
        runOnAllPanels { it.handleSwarmResetMessage(message) }
    }

    fun handleSwarmOverMessage(message: NetworkProtocol.NetworkMessage.SwarmOverMessage) {
        runOnAllPanels { it.handleSwarmOverMessage(message) }
    }

    fun addRepelIcon(){
        runOnAllPanels{ it.addRepelIcon() }
    }

    fun removeRepelIcon(){
        runOnAllPanels { it.removeRepelIcon() }
    }

    fun addBlazeRadarIcon(){
        runOnAllPanels { it.addBlazeRadarIcon() }
    }

    fun removeBlazeRadarIcon(){
        runOnAllPanels { it.removeBlazeRadarIcon() }
    }

    fun handleShinyCharmOverMessage() {
        runOnAllPanels { it.handleShinyCharmOverMessage() }
    }

    fun handleEventCharmInProgressMessage(message: NetworkProtocol.NetworkMessage.EventCharmInProgressMessage) {
        runOnAllPanels { it.handleEventCharmInProgressMessage(message) }
    }

    fun handleEventCharmAppliedMessage(message: NetworkProtocol.NetworkMessage.EventCharmApplyMessage) {
        runOnAllPanels { it.handleEventCharmAppliedMessage(message) }
    }

    fun handleEventCharmOverMessage() {
        runOnAllPanels { it.handleEventCharmOverMessage() }
    }

    fun handleShinyCharmInProgressMessage(message: NetworkProtocol.NetworkMessage.ShinyCharmInProgressMessage) {
        runOnAllPanels { it.handleShinyCharmInProgressMessage(message) }
    }

    fun handleShinyCharmAppliedMessage(message: NetworkProtocol.NetworkMessage.ShinyCharmApplyMessage) {
        runOnAllPanels { it.handleShinyCharmAppliedMessage(message) }
    }

    fun addBattleTowerLeaderboardButton(){
        runOnAllPanels{ it.addBattleTowerLeaderboardButton() }
    }

    fun removeBattleTowerLeaderboardButton(){
        runOnAllPanels{ it.removeBattleTowerLeaderboardButton() }
    }

    /**
     * An expression-bodied form of the same forwarding used by its neighbours.
     */
    fun showBattleTowerLeaderboard(message: NetworkProtocol.NetworkMessage.BattleTowerLeaderboardUIRequestResponseMessage) = runOnAllPanels { it.showBattleTowerLeaderboard(message) }

    fun handleTimedMapTimerOverMessage() {
        runOnAllPanels { it.handleTimedMapTimerOverMessage() }
    }

    fun handleTimedTimerInitMessage(message: NetworkProtocol.NetworkMessage.TimedMapTimerInitMessage) {
        runOnAllPanels { it.handleTimedTimerInitMessage(message) }
    }

    fun handleTimedTreasureInitMessage(message: NetworkProtocol.NetworkMessage.AbandonedTreasureHuntInitMessage) {
        runOnAllPanels { it.handleTimedTreasureInitMessage(message) }
    }

    fun handleTimedTreasureLootedMessage(message: NetworkProtocol.NetworkMessage.AbandonedTreasureHuntRewardAddedMessage) {
        runOnAllPanels { it.handleTimedTreasureLootedMessage(message) }
    }

    fun handleTimedTreasureOverMessage() {
        runOnAllPanels { it.handleTimedTreasureOverMessage() }
    }

    fun handleAbandonedTreasureMapTimerBoostMessage(message: NetworkProtocol.NetworkMessage.AbandonedTreasureMapTimerBoostMessage) {
        runOnAllPanels { it.handleAbandonedTreasureMapTimerBoostMessage(message) }
    }

    /**
     * Runs the action on each panel in add order. A panel that throws stops the loop, and later
     * panels are not reached.
     */
    private fun runOnAllPanels(action: (ModableHUDPanel) -> Unit) {
        panels.values.forEach(action)
    }

    fun tintSettingsUpdated() {
        runOnAllPanels { it.updatePanelTint() }
    }

    /**
     * Called through the listener registered in initialiseWithKnownPanels. This updates the flag
     * that handleContinuousTouch and screenUntouched read.
     */
    override fun onHideUIOnMovementChanged(hideUIOnMovement: Boolean) {
        this.hideUIOnMovement = hideUIOnMovement
        
        // If setting is disabled, make sure panels are shown
        if (!hideUIOnMovement && panelsTemporarilyHidden) {
            panelsTemporarilyHidden = false
            fadePanelsIn()
        }
    }

    /**
     * Public method to fade out all panels (for tap-hide-ui functionality)
     */
    fun fadeOutAllPanels() {
        // Unlike handleContinuousTouch, this does not set panelsTemporarilyHidden, so
        // screenUntouched will not undo a fade started here.
        fadePanelsOut()
    }

    /**
     * Public method to fade in all panels (for tap-hide-ui functionality)
     */
    fun fadeInAllPanels() {
        fadePanelsIn()
    }

    /**
     * Collapses all panels (except TouchpadControlPanel and MapNameAndEventsPanel) if first time loading the game.
     */
    fun collapseAllPanelsIfFirstTime() {
        // The flag is written as true on the first call. Later calls, and later launches after the
        // flush, never collapse the panels again.
        val tutorialKey = "tutorial.movement_and_interaction_completed"
        if (!preferences.getBoolean(tutorialKey, false)) {
            // The touchpad and the map and events panel stay visible, so a new player can still
            // move and see where they are.
            panels.values.forEach { panel ->
                if (panel !is TouchpadControlPanel && panel !is MapNameAndEventsPanel) {
                    panel.hide()
                }
            }
            preferences.putBoolean(tutorialKey, true)
            preferences.flush()
        }
    }
}
