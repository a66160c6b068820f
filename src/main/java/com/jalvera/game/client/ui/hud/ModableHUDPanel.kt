/*
 * Provides the shared base for HUD panels: a scene2d Table that loads its own texture atlas, tints
 * its drawables with a per-panel colour from the graphics settings, stores its collapsed state and
 * screen position, and lets the player drag it after a long press. During construction the panel
 * reads its tint, picks a HUD size from the screen dimensions and platform, then loads the atlas
 * whose path is built from that size and the panel id. The style and drawable helpers apply the
 * current tint at once and register a callback, so updatePanelTint can later rewrite the shared
 * tint and replay every callback. A subclass builds and positions its widgets, then calls
 * afterInitComplete, which registers for language changes, attaches the drag listener and restores
 * any saved position. The many open hooks do nothing by default, so each panel overrides only the
 * events it displays.
 */
package com.jalvera.game.client.ui.hud

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Preferences
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.graphics.g2d.TextureAtlas
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.badlogic.gdx.scenes.scene2d.utils.Drawable
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable
import com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.utils.Disposable
import com.kotcrab.vis.ui.widget.VisImageButton
import com.kotcrab.vis.ui.widget.VisImageButton.VisImageButtonStyle
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.AbandonedTreasureHuntInitMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.AbandonedTreasureHuntRewardAddedMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.AbandonedTreasureMapTimerBoostMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.BattleTowerLeaderboardUIRequestResponseMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.BugCompetitionLeaderboardUpdateMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.BugCompetitionStartedMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.CrewWarsStatsResponseMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.DynamaxLeaderboardUpdateMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.EventCharmApplyMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.EventCharmInProgressMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.FishingCompetitionLeaderboardUpdateMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.FishingCompetitionStartedMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.LadderQueueEmptyNotificationMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.LadderSomeoneInQueueNotificationMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.LoginSuccessMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.LureActiveMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.LureInactiveMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.PBOMembershipActiveDurationMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.ShinyCharmApplyMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.ShinyCharmInProgressMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.ShinyTrackerPokemonSetMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.SwarmActiveMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.SwarmOverMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.SwarmResetMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.TimedMapTimerInitMessage
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2.PlayerDataResponseMessage
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2.ShinyTrackerDataResponseMessage
import com.jalvera.game.client.entity.player.OurPlayer
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.map.MapManager
import com.jalvera.game.client.network.NetworkService
import com.jalvera.game.client.network.message.MessageFactory
import com.jalvera.game.client.preferences.PreferencesManager
import com.jalvera.game.client.ui.dialogs.LanguageChangeListener
import com.jalvera.game.client.ui.dialogs.LanguageChangeListenerRegistrar
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.settings.GraphicsSettingsIO
import com.jalvera.game.client.ui.dialogs.settings.PanelPosition
import com.jalvera.game.client.ui.widget.SoundImageButton
import com.jalvera.game.client.ui.widget.TooltipManager
import com.jalvera.game.client.ui.widget.TooltipPosition
import com.jalvera.game.client.util.getNinePatchRegion
import com.jalvera.game.client.util.getRegion

/**
 * The id keys everything stored per panel: the tint entry, the collapsed preference, the saved
 * position, the atlas folder and file name, the tooltip locale keys and the tooltip id.
 */
abstract class ModableHUDPanel(
    val id: String,
    protected val uiStage: Stage,
    protected val ourPlayer: OurPlayer,
    protected val mapManager: MapManager,
    protected val gameCamera: OrthographicCamera,
) : Table(), LanguageChangeListener, Disposable {

    /**
     * Enum to represent the HUD size.
     *
     * @param zoom The zoom level of the HUD.
     */
    enum class HudSize(val zoom: String) {
        /**
         * The zoom string becomes a folder name in the atlas path, so each value used needs a
         * matching asset directory; initHudSize itself only returns HALF or ONE.
         */
        HALF("0_5x"),
        ONE("1x"),
        TWO("2x"),
    }

    /**
     * Being lateinit, reading this before a subclass assigns it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var informationToolTip: String

    /**
     * Mirrors the drag listener's private dragging flag for subclasses; it becomes true once the
     * hold time has passed and is cleared on release or when dragging is switched off.
     */
    protected var isDragging = false
    /**
     * Set from the draggablePanels setting in initializeDragging and changed by
     * updateDraggableState; while false, touchDown declines every touch, so no drag can start.
     */
    private var isDraggingEnabled = false
    /**
     * Holds wherever the subclass placed the panel before a saved position was applied; it stays
     * null until afterInitComplete runs.
     */
    private var originalPosition: PanelPosition? = null

    /**
     * Color.valueOf accepts hex with or without a leading '#', and the fallback FFFFFF gives
     * opaque white, which equals Color.WHITE, so getTintForLabel then uses headerColor instead.
     */
    protected val tint: Color = Color.valueOf(getPanelTint(id))
    protected val headerColor: Color = Color.valueOf("#fbecc3")

    private fun getPanelTint(panelId: String): String {
        // The settings JSON is read on every call, so the result reflects the latest saved
        // settings rather than a cached copy.
        val settings = GraphicsSettingsIO.loadSettingsFromJson()
        return settings.panelTints[panelId] ?: "FFFFFF"
    }

    fun updatePanelTint() {
        // set rewrites the existing tint object rather than replacing the field, and the callbacks
        // then receive that same object with the new value.
        tint.set(Color.valueOf(getPanelTint(id)))
        refreshTintedElements()
    }

    /**
     * Reads whether the panel was stored as collapsed. Defaults to collapsed.
     */
    fun getCollapsedState(): Boolean {
        val preferences: Preferences = PreferencesManager.getInstance().mainPreferences
        // The key has the form panel.<id>.collapsed, e.g. panel.bag.collapsed for the id bag.
        return preferences.getBoolean("panel.$id.collapsed", true)
    }

    /**
     * Stores whether the panel is collapsed.
     */
    fun saveCollapsedState(isCollapsed: Boolean) {
        val preferences: Preferences = PreferencesManager.getInstance().mainPreferences
        preferences.putBoolean("panel.$id.collapsed", isCollapsed)
        // flush writes the change to storage now instead of leaving it pending in memory.
        preferences.flush()
    }

    /**
     * Gets the size of the HUD.
     *
     * @return The HUD size.
     */
    private val hudSize: HudSize = initHudSize()

    /**
     * Loads the texture atlas for the HUD from the main asset loader.
     *
     * @return The loaded texture atlas.
     */
    protected val atlas: TextureAtlas = loadAtlas()

    /**
     * The network service used to communicate with the server.
     */
    protected val networkService: NetworkService = ClientModule.getNetworkService()

    /**
     * The message factory used to create network messages.
     */
    protected val messageFactory: MessageFactory = ClientModule.getMessageFactory()

    /**
     * Used to register functions that should be called when the tint changes.
     */
    protected val onTintChangeFunctions: MutableSet<(Color) -> Unit> = mutableSetOf()

    /**
     * Updates the UI to reflect a change in money.
     */
    open fun moneyUpdated() {}

    /**
     * Updates the UI to reflect a change in PBO membership status.
     */
    open fun pBOMembershipChanged(message: PBOMembershipActiveDurationMessage?) {}

    /**
     * Updates the UI to reflect a change in the player's sprite.
     */
    open fun playerSpriteUpdated() {}

    /**
     * Updates the UI after a map change in the HUD panel if necessary.
     *
     */
    open fun mapChanged() {}

    /**
     * Refreshes all RGB-tinted UI elements. Do not add A-tint here.
     */
    protected open fun refreshTintedElements() {
        // mutableSetOf gives a LinkedHashSet, so callbacks run in the order they were registered;
        // each lambda is a separate instance, so none are merged as duplicates.
        for (element in onTintChangeFunctions) {
            element.invoke(tint)
        }
    }

    /**
     * Checks for key press inputs when the HUD is displayed.
     *
     * @return true, if handled or not. This is used to prevent other key listeners from receiving the event.
     */
    open fun handleKeyPressed(): Boolean {
        // Returning false lets the key event continue to other listeners; a panel returns true to
        // consume it.
        return false
    }

    protected fun createImageButtonFromAtlas(name: String, withChecked: Boolean = false): VisImageButton {
        // The style here is untinted and is not registered, so later tint changes leave this
        // button as it is.
        return SoundImageButton(createImageButtonStyleFromAtlas(name, withChecked))
    }

    /**
     * Creates a tinted VisImageButton from the atlas.
     *
     * @param name The name of the button, e.g. "bag"
     * @param withChecked Whether the button should have a checked state.
     * @return The created button.
     */
    protected fun createImageButtonFromAtlasWithTintSettingsApplied(
        name: String,
        withChecked: Boolean = false
    ): VisImageButton {
        // The style's drawables follow the panel tint, including every later updatePanelTint call.
        return SoundImageButton(createImageButtonStyleFromAtlasWithTintApplied(name, withChecked))
    }

    protected fun createImageButtonStyleFromAtlas(name: String, withChecked: Boolean = false): VisImageButtonStyle {
        val buttonStyle = VisImageButtonStyle()
        // Region names follow the pattern <name>-Normal, -Hover and -Pressed, e.g. bag-Normal; the
        // disabled look reuses the Normal region tinted gray.
        buttonStyle.up = atlas.getRegion("$name-Normal")
        buttonStyle.over = atlas.getRegion("$name-Hover")
        buttonStyle.down = atlas.getRegion("$name-Pressed")
        buttonStyle.disabled = atlas.getRegion("$name-Normal").tint(Color.GRAY)
        if (withChecked) {
            // findRegion returns null instead of failing when there is no Checked region, and the
            // pressed drawable then stands in as the checked look.
            if (atlas.findRegion("$name-Checked") != null) {
                buttonStyle.checked = atlas.getRegion("$name-Checked")
            } else {
                buttonStyle.checked = buttonStyle.down
            }
        }
        return buttonStyle
    }

    /**
     * Unlike the atlas-based helpers, this tints only the image drawn on the button and derives
     * each state by scaling the base tint.
     */
    fun getTintedImageButtonStyleFromBaseImage(
        drawable: TextureRegionDrawable,
        withChecked: Boolean,
    ): VisImageButtonStyle {
        val buttonStyle = VisImageButtonStyle()
        // Color.mul scales all four components and clamps to 0..1: with tint (1, 0.5, 0.5, 1) the
        // down image gets (0.8, 0.4, 0.4, 0.8) and the over image (1, 0.6, 0.6, 1), so the darker
        // states also turn partly transparent.
        val func = { color: Color ->
            buttonStyle.imageUp = drawable.tint(color)
            buttonStyle.imageDown = drawable.tint(color.cpy().mul(.8f))
            buttonStyle.imageOver = drawable.tint(color.cpy().mul(1.2f))
            buttonStyle.imageDisabled = drawable.tint(color.cpy().mul(.5f))
            if (withChecked) {
                // Each state works on cpy(); calling mul on color itself would alter the shared
                // tint passed in by refreshTintedElements and compound on every state.
                buttonStyle.imageChecked = drawable.tint(color.cpy().mul(.7f))
            }
        }

        // Applying the tint now makes the style complete when returned; registering alone would
        // leave its images null until the next tint change.
        func(tint)
        // The callback keeps this style object, so later tint changes replace drawables on the
        // same style the button was built with.
        onTintChangeFunctions.add(func)

        return buttonStyle
    }

    protected fun createImageButtonStyleFromAtlasWithTintApplied(
        name: String,
        withChecked: Boolean = false
    ): VisImageButtonStyle {
        val buttonStyle = VisImageButtonStyle()
        // Regions are fetched from the atlas again on each call, so every recolouring starts from
        // the atlas art instead of building on the previous tint.
        val func = { color: Color ->
            buttonStyle.up = atlas.getRegion("$name-Normal").tint(color)
            buttonStyle.over = atlas.getRegion("$name-Hover").tint(color)
            buttonStyle.down = atlas.getRegion("$name-Pressed").tint(color)
            buttonStyle.disabled = atlas.getRegion("$name-Normal").tint(color.cpy().mul(Color.GRAY))
            if (withChecked) {
                if (atlas.findRegion("$name-Checked") != null) {
                    buttonStyle.checked = atlas.getRegion("$name-Checked").tint(color)
                } else {
                    // Reuses the drawable just assigned to down, so the fallback checked look
                    // carries the same tint.
                    buttonStyle.checked = buttonStyle.down
                }
            }
        }

        func(tint)
        onTintChangeFunctions.add(func)

        return buttonStyle
    }

    fun getRegion(regionName: String): TextureRegionDrawable {
        // Returns the untinted region; it is not registered for tint changes.
        return atlas.getRegion(regionName)
    }

    fun getTintedRegion(regionName: String): Drawable {
        // tint returns a new drawable already coloured with the current tint, so unlike the style
        // helpers no initial call of func is needed.
        val tintedRegion = atlas.getRegion(regionName).tint(tint)
        val func = { color: Color ->
            if (tintedRegion is SpriteDrawable) {
                // The type check guards the smart cast; the sprite's colour is changed in place,
                // so the drawable already handed out is updated rather than replaced.
                tintedRegion.sprite.color = color
            }
        }
        onTintChangeFunctions.add(func)
        return tintedRegion
    }

    /**
     * A subclass calls this once it has built and positioned its content, because
     * restoreSavedPosition takes the current x and y as the default position and the drag listener
     * is added to the panel itself.
     */
    protected fun afterInitComplete() {
        ClientModule.getInstance(LanguageChangeListenerRegistrar::class.java).register(this)
        initializeDragging()
        // Runs last so originalPosition records the layout position before any saved one replaces
        // it.
        restoreSavedPosition()
    }

    /**
     * Initializes the UI. Called by the child class.
     */
    abstract fun init()

    /**
     * Shows the UI. Called by the child class.
     */
    abstract fun show()

    /**
     * Hides the UI. Called by the child class.
     */
    abstract fun hide()

    /**
     * Changes the theme of the UI.
     */
    abstract fun applyTheme(theme: HUDTheme)

    /**
     * Disposes of the UI.
     */
    override fun dispose() {
        // Releases the atlas loaded during construction, along with the textures behind every
        // region taken from it.
        atlas.dispose()
    }

    /**
     * Goes through the overridable platform(), so a subclass override changes this result too.
     */
    protected fun isMobile() =
        "mobile" == platform()

    /**
     * Goes through getHudSize, so a subclass override of the size applies here as well.
     */
    protected fun isHalfSizeUI() =
        getHudSize() == HudSize.HALF


    /**
     * Called when the players pokedex data changes (eg seen, caught, registered)
     */
    open fun handlePlayerPokedexDataChanged() {}

    /**
     * Adds the ladder queue active notification to the UI.
     */
    open fun handleLadderQueueEmptyNotificationMessage(message: LadderQueueEmptyNotificationMessage) {}

    open fun handleSomeoneInLadderQueueNotificationMessage(message: LadderSomeoneInQueueNotificationMessage) {}

    /**
     * Handles the response from the server for the CrewWars stats.
     */
    open fun handleCrewWarsStatsResponseMessage(message: CrewWarsStatsResponseMessage) {}

    /**
     * Shows the CrewWars icon to Pokemon UI.
     */
    open fun showCrewWarsIcon(endTimeMillis: Long) {}

    /**
     * Removes the CrewWars icon from the Pokemon UI.
     */
    open fun removeCrewWarsIcon() {}

    /**
     * Show dynamax leaderboard in ui.
     */
    open fun showDynamaxLeaderboard(message: DynamaxLeaderboardUpdateMessage) {}

    /**
     * Adds a 'Dynamax Invasion is on' icon in the top right corner of UI.
     */
    open fun addDynamaxInvasionIcon(mapId: Int, endDateTimeMillis: Long) {}

    /**
     * Removes the 'Dynamax Invasion is on' icon from the UI.
     */
    open fun removeDynamaxInvasionIcon() {}

    /**
     * Updates the Fishing Competition leaderboard with news results
     */
    open fun updateFishingLeaderboard(message: FishingCompetitionLeaderboardUpdateMessage) {}

    /**
     * Updates the Bug Competition leaderboard with news results
     */
    open fun updateBugCompetitionLeaderboard(message: BugCompetitionLeaderboardUpdateMessage) {}

    /**
     * Adds the fishing competition icon to the UI. Also updates timer from server values if called when logging in.
     */
    open fun showFishingCompetition(message: FishingCompetitionStartedMessage) {}

    /**
     * Adds the bug competition icon to the UI. Also update timer from server values if called when logging in.
     */
    open fun showBugCompetition(message: BugCompetitionStartedMessage) {}

    /**
     * Shrink the two competition leaderboards when they can no longer be updated, and remove the corresponding icon from UI
     */
    open fun removeFishingCompetitionIcon() {}

    open fun removeBugCompetition() {}

    /**
     * Like the other open hooks in this class, these do nothing unless a panel overrides them, so
     * calling one on a panel that shows none of this has no effect.
     */
    open fun handleShinyTrackerLoginData(message: LoginSuccessMessage) {}
    open fun handleShinyTrackerAppliedMessage() {}
    open fun handleShinyTrackerConsumedMessage() {}
    open fun handleShinyTrackerDataResponseMessage(message: ShinyTrackerDataResponseMessage) {}
    open fun handlePlayerDataResponseMessage(message: PlayerDataResponseMessage) {}
    open fun handleShinyTrackerPokemonSetMessage(message: ShinyTrackerPokemonSetMessage) {}

    open fun handleLureActiveMessage(message: LureActiveMessage) {}
    open fun handleLureInactiveMessage(message: LureInactiveMessage) {}

    open fun handleSwarmOverMessage(message: SwarmOverMessage) {}
    open fun handleSwarmActiveMessage(message: SwarmActiveMessage) {}
    open fun handleSwarmResetMessage(resetMessage: SwarmResetMessage) {}


    open fun removeRepelIcon() {}
    open fun addRepelIcon() {}

    open fun addBlazeRadarIcon() {}
    open fun removeBlazeRadarIcon() {}

    open fun handleShinyCharmOverMessage() {}
    open fun handleEventCharmInProgressMessage(message: EventCharmInProgressMessage) {}
    open fun handleEventCharmAppliedMessage(message: EventCharmApplyMessage) {}
    open fun handleEventCharmOverMessage() {}
    open fun handleShinyCharmInProgressMessage(message: ShinyCharmInProgressMessage) {}
    open fun handleShinyCharmAppliedMessage(message: ShinyCharmApplyMessage) {}

    /**
     * Adds the Battle Tower Leaderboard button.
     */
    open fun addBattleTowerLeaderboardButton() {}
    open fun removeBattleTowerLeaderboardButton() {}

    open fun showBattleTowerLeaderboard(message: BattleTowerLeaderboardUIRequestResponseMessage) {}

    open fun handleTimedMapTimerOverMessage() {}
    open fun handleTimedTimerInitMessage(message: TimedMapTimerInitMessage) {}

    open fun handleTimedTreasureInitMessage(message: AbandonedTreasureHuntInitMessage) {}
    open fun handleTimedTreasureLootedMessage(message: AbandonedTreasureHuntRewardAddedMessage) {}
    open fun handleTimedTreasureOverMessage() {}

    open fun handleAbandonedTreasureMapTimerBoostMessage(message: AbandonedTreasureMapTimerBoostMessage) {}

    // ---------------------------------------------------- Initialising Code ----------------------------------------------------

    /**
     * Initialises the size of the HUD based on the screen size and platform.
     *
     * @return The initialised HUD size.
     */
    private fun initHudSize(): HudSize {
        // The window size is read once during construction; hudSize is a val, so later resizes
        // leave the chosen size unchanged.
        val screenHeight: Int = Gdx.graphics.height
        val screenWidth: Int = Gdx.graphics.width

        // Each pair holds the minimum height first and the minimum width second, and both must be
        // met for the full HUD.
        val minimumDimensionsForFullHUDBasedOnPlatform: Pair<Int, Int> = when (Gdx.app.type) {
            Application.ApplicationType.Android, Application.ApplicationType.iOS -> {
                Pair(1080, 1600) // Full HUD dimensions for mobile
            }

            else -> {
                Pair(1000, 1500) // Full HUD dimensions for desktop/other.
            }
        }

        // Examples: a 1920x1080 desktop window passes (1080 >= 1000, 1920 >= 1500) and gets ONE; a
        // 1080x2400 portrait phone fails on width (1080 < 1600) and gets HALF, while the same
        // phone in landscape at 2400x1080 gets ONE.
        val isEnoughForFullHUD: Boolean =
            screenHeight >= minimumDimensionsForFullHUDBasedOnPlatform.first && screenWidth >= minimumDimensionsForFullHUDBasedOnPlatform.second

        return if (isEnoughForFullHUD) HudSize.ONE else HudSize.HALF
    }

    /**
     * Loads the texture atlas for the HUD from the main asset loader.
     *
     * @return The loaded texture atlas.
     */
    private fun loadAtlas(): TextureAtlas {
        // HALF always loads from the mobile folder, even on desktop; other sizes use the platform
        // folder.
        val platformPart = when (getHudSize()) {
            HudSize.HALF -> "mobile"
            else -> platform()
        }
        // For the id bag on desktop at ONE this loads
        // assets/ui/modules/hud/desktop/1x/bag/bag.atlas; at HALF it loads
        // assets/ui/modules/hud/mobile/0_5x/bag/bag.atlas.
        val atlas = ClientModule.getInjector().mainAssetLoader.loadAsset(
            "assets/ui/modules/hud/$platformPart/${getHudSize().zoom}/$id/$id.atlas",
            TextureAtlas::class.java
        )
        return atlas
    }

    /**
     * Property initializers run in declaration order and loadAtlas reads the size through this
     * method, so hudSize must stay declared above atlas; an override here also runs during base
     * construction, before the subclass's own properties are set.
     */
    protected open fun getHudSize(): HudSize {
        return hudSize
    }

    // ---------------------------------------------------- Helper Functions          ----------------------------------------------------

    protected fun getTintForLabel() = if (tint == Color.WHITE) headerColor else tint

    protected open fun platform(): String {
        // Android and iOS count as mobile; every other application type counts as desktop.
        return if (Gdx.app.type == Application.ApplicationType.iOS || Gdx.app.type == Application.ApplicationType.Android) "mobile" else "desktop"
    }

    fun getTintedNinePatchRegion(regionName: String): NinePatchDrawable {
        // The nine-patch is tinted now, and the callback recolours its patch in place, so the
        // returned drawable follows later tint changes.
        val tintedRegion = atlas.getNinePatchRegion(regionName).tint(tint)
        val func = { color: Color ->
            tintedRegion.patch.color = color
        }
        onTintChangeFunctions.add(func)
        return tintedRegion
    }

    fun createVerticalOnlyNinePatchScrollPaneStyleWithTintApplied(name: String): ScrollPane.ScrollPaneStyle {
        val scrollPaneStyle: ScrollPane.ScrollPaneStyle = ScrollPane.ScrollPaneStyle()
        // Only the vertical scroll knob is set; the other ScrollPaneStyle drawables stay null, so
        // nothing is drawn for them.
        val func = { color: Color ->
            scrollPaneStyle.vScrollKnob = atlas.getNinePatchRegion(name).tint(color)
        }

        func(tint)
        onTintChangeFunctions.add(func)
        return scrollPaneStyle
    }

    /**
     * Adds a ChangeListener that passes the button to task and returns the same button, so a
     * button can be created and wired in one expression.
     */
    protected fun VisImageButton.withChangeListener(task: (VisImageButton) -> Unit): VisImageButton {
        addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent, actor: Actor) {
                // this@withChangeListener names the button; a plain this here would be the
                // ChangeListener object.
                task(this@withChangeListener)
            }
        })
        return this
    }

    protected open fun showInfoTooltipIfFirstTime(
        buttonToPositionWith: Actor,
        position: TooltipPosition = TooltipPosition.RIGHT
    ) {
        val title = getTooltipTitle()
        val description = getTooltipDescription()

        // If either text is empty, no tooltip is shown.
        if (title.isNotEmpty() && description.isNotEmpty()) {
            // The panel id doubles as the tooltip id.
            TooltipManager.showTooltip(
                stage = uiStage,
                targetActor = buttonToPositionWith,
                tooltipId = this.id,
                position = position,
                title = title,
                description = description
            )
        } else {
            println("[TOOLTIP DEBUG] Tooltip NOT shown - title or description empty")
        }
    }

    protected open fun getTooltipTitle(): String {
        // Hyphens in the id become underscores, e.g. the id shiny-tracker reads
        // shiny_tracker_tooltip_title and, below, shiny_tracker_tooltip_desc.
        return LocaleService.COMMON.get("${this.id.replace('-', '_')}_tooltip_title")
    }

    protected open fun getTooltipDescription(): String {
        return LocaleService.COMMON.get("${this.id.replace('-', '_')}_tooltip_desc")
    }

    // ---------------------------------------------------- Drag & Drop Functionality ----------------------------------------------------

    override fun notifyLanguageChanged(language: String) {
    }

    /**
     * Override this to customize the hold duration before dragging starts (in ms).
     * Default is 1000ms (1 second).
     */
    protected open fun getDragHoldDuration(): Long = 1000L

    /**
     * Override this to prevent dragging in certain contexts.
     */
    protected open fun shouldPreventDragging(): Boolean = false

    protected open fun initializeDragging() {
        // Load the persistent setting
        val settings = GraphicsSettingsIO.loadSettingsFromJson()
        // The saved setting is read once here; later changes reach the panel only through
        // updateDraggableState.
        isDraggingEnabled = settings.draggablePanels

        // The listener is attached to the panel itself, so x and y in its callbacks are
        // panel-local coordinates.
        addListener(object : InputListener() {
            // Per-touch state: potentialDrag lasts from an accepted touch down until touch up, and
            // dragging becomes true only once the hold time has passed.
            private var dragging = false
            private var lastX = 0f
            private var lastY = 0f
            private var touchDownTime = 0L
            private var potentialDrag = false

            override fun touchDown(event: InputEvent, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                // Button 0 is the primary mouse button and also what touch input reports;
                // returning false declines the touch, so this listener gets no drag or up events
                // for it.
                if (!isDraggingEnabled || button != 0 || shouldPreventDragging()) return false
                val hitActor = hit(x, y, true)
                if (hitActor != null && isInteractiveElement(hitActor)) {
                    return false
                }
                lastX = x
                lastY = y
                // The hold timer starts here, but dragging can only begin in touchDragged, so a
                // press held without moving never starts a drag.
                touchDownTime = System.currentTimeMillis()
                potentialDrag = true
                dragging = false
                isDragging = false
                // Returning true makes scene2d send this pointer's later drag and up events to
                // this listener.
                return true
            }

            private fun isInteractiveElement(actor: Actor): Boolean {
                return false
            }

            override fun touchDragged(event: InputEvent, x: Float, y: Float, pointer: Int) {
                if (!isDraggingEnabled || !potentialDrag || shouldPreventDragging()) return
                if (!dragging) {
                    // With the default 1000 ms, a move 400 ms after touch down does nothing, while
                    // a move at 1200 ms starts the drag.
                    val holdDuration = System.currentTimeMillis() - touchDownTime
                    if (holdDuration >= getDragHoldDuration()) {
                        dragging = true
                        isDragging = true
                        // Dims the whole panel to 80% opacity while it is being moved.
                        color.a = 0.8f
                        // Resetting the anchor to the current point keeps the panel from jumping
                        // by the distance already moved during the hold.
                        lastX = x
                        lastY = y
                    }
                } else {
                    // lastX and lastY are not updated because the coordinates are panel-local and
                    // shift back as the panel moves: grabbed at local x 10, a pointer move of 5 to
                    // the right reads 15, the panel moves 5, and the next event at that spot reads
                    // 10 again.
                    moveBy(x - lastX, y - lastY)
                }
            }

            override fun touchUp(event: InputEvent, x: Float, y: Float, pointer: Int, button: Int) {
                // Cleared for every release, short taps included, so a later drag event cannot
                // start from an old touch.
                potentialDrag = false
                // Opacity is restored and the position saved only after a real drag, so plain taps
                // write no settings.
                if (dragging) {
                    dragging = false
                    isDragging = false
                    color.a = 1.0f
                    keepPanelWithinBounds()
                    savePanelPosition()
                }
            }
        })
    }

    private fun keepPanelWithinBounds(): Boolean {
        return false
    }

    private fun constrainToScreenX(x: Float): Float {
        // Example: with stage width 800 and panel width 300, x 600 becomes 500 and x -20 becomes
        // 0; a panel wider than the stage is pinned at 0, and with no stage x is returned
        // unchanged.
        val stage = getStage() ?: return x
        val stageWidth = stage.width
        val panelWidth = width
        return when {
            x < 0 -> 0f
            x + panelWidth > stageWidth -> (stageWidth - panelWidth).coerceAtLeast(0f)
            else -> x
        }
    }

    private fun constrainToScreenY(y: Float): Float {
        // Clamps vertically in the same way, against the stage height.
        val stage = getStage() ?: return y
        val stageHeight = stage.height
        val panelHeight = height
        return when {
            y < 0 -> 0f
            y + panelHeight > stageHeight -> (stageHeight - panelHeight).coerceAtLeast(0f)
            else -> y
        }
    }

    private fun savePanelPosition() {
        // Settings are reloaded right before writing, so only this panel's entry changes and other
        // saved values are kept.
        val settings = GraphicsSettingsIO.loadSettingsFromJson()
        val updatedPositions = settings.panelPositions.toMutableMap()
        // true marks the entry as custom, which restoreSavedPosition requires before it applies a
        // saved position.
        updatedPositions[id] = PanelPosition(x, y, true)
        settings.panelPositions = updatedPositions
        GraphicsSettingsIO.saveSettings(settings)
    }

    private fun restoreSavedPosition() {
        // Taken before any saved position is applied, so it keeps the position the subclass chose.
        originalPosition = PanelPosition(x, y, false)
        val settings = GraphicsSettingsIO.loadSettingsFromJson()
        val savedPosition = settings.panelPositions[id]
        // Missing entries and entries without isCustomPosition leave the layout position in place.
        if (savedPosition != null && savedPosition.isCustomPosition) {
            setPosition(savedPosition.x, savedPosition.y)
            val oldX = x
            val oldY = y
            keepPanelWithinBounds()
            if (oldX != x || oldY != y) {
                savePanelPosition()
            }
        }
    }

    /**
     * Resets the panel position to its original default position
     */
    open fun resetToDefaultPosition() {
        // Does nothing while originalPosition is null, which is the case until afterInitComplete
        // has run.
        originalPosition?.let { pos ->
            setPosition(pos.x, pos.y)
            val settings = GraphicsSettingsIO.loadSettingsFromJson()
            val updatedPositions = settings.panelPositions.toMutableMap()
            // The entry is removed rather than stored as non-custom, so the next restore finds
            // nothing and keeps the layout position.
            updatedPositions.remove(id)
            settings.panelPositions = updatedPositions
            GraphicsSettingsIO.saveSettings(settings)
        }
    }

    /**
     * Updates the draggable state
     */
    open fun updateDraggableState(enabled: Boolean) {
        // Only the flag changes; the listener checks it on every touch event, so the new state
        // applies from the next event on.
        isDraggingEnabled = enabled
        // Turning dragging off during a drag restores full opacity at once instead of waiting for
        // the release.
        if (!enabled && isDragging) {
            isDragging = false
            color.a = 1.0f
        }
    }

    open fun validateAndAdjustPosition() {
        val oldX = x
        val oldY = y
        keepPanelWithinBounds()
        if (oldX != x || oldY != y) {
            savePanelPosition()
        }
    }
}
