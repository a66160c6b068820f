/*
 * Builds the HUD panel that shows the current map name, a clock row, a world-map button and one
 * events button whose icon, tooltip and click action follow whichever server event was last
 * announced. Construction sets up the styles and labels; init lays out the widgets and must run
 * before any event or map-change callback, because those callbacks detach and replace tooltips
 * that only exist after layout. The show* callbacks record the active event in
 * currentlyRunningEvent. A click on the events button then either opens the general events dialog
 * or sends a leaderboard or stats request for that event. The leaderboard and stats callbacks open
 * the matching dialog anchored under the button, and every remove* callback returns the button to
 * its neutral state.
 */
package com.jalvera.game.client.ui.hud

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.badlogic.gdx.utils.Align
import com.kotcrab.vis.ui.widget.VisImage
import com.kotcrab.vis.ui.widget.VisImageButton
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.BugCompetitionLeaderboardUpdateMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.BugCompetitionStartedMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.CrewWarsStatsResponseMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.DynamaxLeaderboardUpdateMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.FishingCompetitionLeaderboardUpdateMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.FishingCompetitionStartedMessage
import com.jalvera.common.utils.DateTimeProvider
import com.jalvera.game.client.entity.player.OurPlayer
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.map.MapManager
import com.jalvera.game.client.map.MapMetadataProvider
import com.jalvera.game.client.ui.dialogs.DialogColors
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.TutorialManager
import com.jalvera.game.client.ui.dialogs.UIUtils
import com.jalvera.game.client.ui.dialogs.map.WorldMapService
import com.jalvera.game.client.ui.dialogs.settings.KeyBindingService
import com.jalvera.game.client.ui.hud.dialogs.BugCompetitionLeaderboardDialog
import com.jalvera.game.client.ui.hud.dialogs.CrewWarsDialog
import com.jalvera.game.client.ui.hud.dialogs.DynamaxInvasionLeaderboardDialog
import com.jalvera.game.client.ui.hud.dialogs.EventsDialog
import com.jalvera.game.client.ui.hud.dialogs.FishingCompetitionLeaderboardDialog
import com.jalvera.game.client.ui.widget.PBOTooltip
import com.jalvera.game.client.ui.widget.TooltipManager
import com.jalvera.game.client.ui.widget.TooltipPosition
import com.jalvera.game.client.util.FontManager
import com.jalvera.game.client.util.V2UI
import com.jalvera.game.client.util.getRegion
import com.jalvera.game.client.util.positionBasedOnTarget
import com.jalvera.game.client.util.setTooltip
import com.jalvera.game.client.util.toPBOLabel
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter

class MapNameAndEventsPanel(
    uiStage: Stage,
    ourPlayer: OurPlayer,
    mapManager: MapManager,
    gameCamera: OrthographicCamera,
    private val worldMapService: WorldMapService,
    private val keyBindingService: KeyBindingService,
    private val tutorialManager: TutorialManager
) : ModableHUDPanel("map-panel", uiStage, ourPlayer, mapManager, gameCamera) {

    /**
     * The "hh" pattern gives a 12-hour clock with no AM/PM marker, so 14:05 is shown as "02:05".
     */
    private val format: DateTimeFormatter = DateTimeFormat.forPattern("hh:mm")
    /**
     * Only one event is tracked at a time. Each show* call overwrites the previous value, and any
     * remove* call resets it to NONE.
     */
    private var currentlyRunningEvent = CurrentlyRunningEvent.NONE
    /**
     * The five styles are built once here so that switching events only swaps which style the
     * single eventsButton points to. No new button is created.
     */
    private val eventButtonStyle = createImageButtonStyleFromAtlasWithTintApplied("BTNEvents")
    private val cwButtonStyle = createImageButtonStyleFromAtlasWithTintApplied("BTNCrewWars")
    private val fishCompButtonStyle =
        createImageButtonStyleFromAtlasWithTintApplied("BTNFishingCompetition")
    private val bugCompButtonStyle =
        createImageButtonStyleFromAtlasWithTintApplied("BTNBugCompetition")
    private val dynamaxEventButtonStyle =
        createImageButtonStyleFromAtlasWithTintApplied("BTNDynamaxInvasion")

    /**
     * This button is declared after eventButtonStyle because property initializers run in
     * declaration order. It starts with the neutral style.
     */
    private val eventsButton: VisImageButton = VisImageButton(eventButtonStyle)

    /**
     * These four lateinit properties are assigned outside construction: eventTooltip and
     * mapNameTooltip in createNameRow during init, and the competition fields in
     * showBugCompetition and showFishingCompetition. Reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var eventTooltip: PBOTooltip
    private lateinit var mapNameTooltip: PBOTooltip
    /**
     * This holds the untranslated map name. It is translated only when the tooltip is built, and
     * it is passed raw to the leaderboard dialog.
     */
    private lateinit var bugCompetitionMapName: String
    private lateinit var bugCompetitionStartedMessage: BugCompetitionStartedMessage
    private lateinit var fishingCompetitionMapName: String
    private lateinit var fishingCompStartMessage: FishingCompetitionStartedMessage

    /**
     * This must be declared above mapNameLabel, whose initializer calls
     * getMapLabelSizeBasedOnMapNameAndUI. Otherwise that call would read 0 here.
     */
    private val mapNameLabelSize = if (isMobile()) 32 else 24

    private val mapMetadataProvider: MapMetadataProvider =
        ClientModule.getInstance(MapMetadataProvider::class.java)

    /**
     * The initial text and font size come from the map loaded at construction time. mapChanged
     * later refreshes both.
     */
    private val mapNameLabel = mapMetadataProvider.getTranslatedName(mapManager.mapName).toPBOLabel(
        "assets/ui/font/toxigenesis.ttf",
        getMapLabelSizeBasedOnMapNameAndUI(),
        getTintForLabel()
    )

    /**
     * This holds the formatted time when the panel is built. Its size is 10 in half-size UI and 12
     * otherwise.
     */
    internal val timeLabel =
        DateTimeProvider.now(format).toPBOLabel(
            "assets/ui/font/toxigenesis.ttf",
            if (isHalfSizeUI()) {
                10
            } else {
                12
            },
            getTintForLabel()
        )

    /**
     * It is constructed with a reference to this panel while the panel is still initializing, so
     * only the properties declared above it have values at that point.
     */
    private val dateTimeTable = DateTimeTable(this, mapManager)

    /**
     * Layout comes first, then pack so the panel takes its preferred size, and only after that
     * afterInitComplete and the tint hook.
     */
    override fun init() {
        setFillParent(true)
        createContent()
        pack()
        afterInitComplete()
        // The tint hook keeps both labels in step with the HUD tint. A pure white tint is replaced
        // by headerColor, and any other tint is applied unchanged.
        onTintChangeFunctions.add {
            val colorToSet = if (it == Color.valueOf("FFFFFF")) {
                headerColor
            } else {
                it
            }
            mapNameLabel.setColor(colorToSet)
            timeLabel.setColor(colorToSet)
        }
    }

    /**
     * The layout branches on UI mode. Half-size stacks the name row, a 4-unit spacer and the time
     * row, all top-aligned. Mobile gives the name row a fixed 68-unit height and pushes the time
     * row to the bottom. Desktop top-aligns both rows.
     */
    private fun createContent() {
        val root = VisTable()
        root.background = atlas.getRegion("BKG")

        // A negative right pad in half-size and mobile lets the time row reach 20 units past its
        // cell's right edge. Desktop keeps 20 units of space instead.
        val padRightForTime = if (isHalfSizeUI() || isMobile()) {
            -20f
        } else {
            20f
        }

        val widthForTime = if (isHalfSizeUI()) {
            100f
        } else if (isMobile()) {
            140f
        } else {
            120f
        }

        if (isHalfSizeUI()) {
            root.add(createNameRow()).expandY().center().row()
            root.add().expandY().height(4f).center().row()
            root.add(createTimeDataRow()).expandY().top().width(widthForTime).padRight(padRightForTime)
                .row()
        } else if (isMobile()) {
            root.add(createNameRow()).expandY().height(68f).top().row()
            root.add(createTimeDataRow()).expandY().bottom().width(widthForTime).padRight(padRightForTime)
                .row()
        } else {
            root.add(createNameRow()).expandY().top().row()
            root.add(createTimeDataRow()).expandY().top().width(widthForTime).padRight(padRightForTime)
                .row()
        }

        add(root).expandY().top()
    }

    /**
     * The row holds a pin image, the map name label and a small table with the world-map and
     * events buttons. The label and button widths are fixed per UI mode: 150/88 for half-size,
     * 220/130 for mobile and 220/80 for desktop.
     */
    private fun createNameRow(): Actor {
        val root = VisTable()

        val buttonsTable = VisTable()

        val worldMapButton = createImageButtonFromAtlasWithTintSettingsApplied("BTNMap")
        worldMapButton.setTooltip(LocaleService.COMMON.get("world_map"))
        worldMapButton.addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent, actor: Actor) {
                openWorldMapIfPossible()
            }
        })

        buttonsTable.add(worldMapButton)
        buttonsTable.add().width(4f)
        // This first assignment of eventTooltip is what later detach calls rely on.
        eventTooltip = eventsButton.setTooltip(LocaleService.COMMON.get("events_title"))
        eventsButton.addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent, actor: Actor) {
                handleEventButtonPressed()
            }
        })

        buttonsTable.add(eventsButton)

        // Long names are cut with an ellipsis, so the tooltip repeats the full name.
        mapNameLabel.setEllipsis(true)
        mapNameLabel.setAlignment(Align.center)
        mapNameTooltip = mapNameLabel.setTooltip(mapNameLabel.text.toString())

        if (isHalfSizeUI()) {
            root.add(VisImage(atlas.getRegion("Pin")))
                .expandX()
                .left()
            root.add(mapNameLabel).expandX().left().width(150f)
            root.add().width(4f)
            root.add(buttonsTable)
                .width(88f)
                .expandY()
        } else if (isMobile()) {
            root.add(VisImage(atlas.getRegion("Pin")))
                .expandX()
                .left()
            root.add(mapNameLabel).expandX().left().width(220f)
            root.add().width(4f)
            root.add(buttonsTable)
                .width(130f)
                .expandY()
        } else {
            root.add(VisImage(atlas.getRegion("Pin")))
                .expandX()
                .left()
                .width(37f)
            root.add(mapNameLabel).expandX().left().width(220f)
            root.add().width(4f)
            root.add(buttonsTable)
                .width(80f)
                .expandY()
        }

        return root
    }

    /**
     * Only the NONE branch opens a dialog directly, and it is positioned against the clock row.
     * The other branches only send a TCP request. The dialogs for those events are built in the
     * handlers below, which anchor them to eventsButton.
     */
    internal fun handleEventButtonPressed() {
        when (currentlyRunningEvent) {
            CurrentlyRunningEvent.NONE -> {
                EventsDialog(stage).positionBasedOnTarget(dateTimeTable)
            }

            CurrentlyRunningEvent.CW -> {
                networkService.sendTcp(messageFactory.getInProgressCrewWarsStatsRequestMessage())
            }

            CurrentlyRunningEvent.BUG -> {
                networkService.sendTcp(messageFactory.getBugLeaderBoardUpdateRequestMessage())
            }

            CurrentlyRunningEvent.FISH -> {
                networkService.sendTcp(messageFactory.getFishingLeaderBoardUpdateRequestMessage())
            }

            CurrentlyRunningEvent.DYNA -> {
                networkService.sendTcp(messageFactory.getDynamaxInvasionRequestMessage())
            }
        }
    }

    private fun createTimeDataRow(): Actor {
        return dateTimeTable
    }

    /**
     * The font is recalculated because its size depends on the new map name's length. The old
     * tooltip is detached before the new one is attached, so the label never keeps a tooltip with
     * the previous name.
     */
    override fun mapChanged() {
        mapNameLabel.setText(mapMetadataProvider.getTranslatedName(mapManager.mapName))
        mapNameLabel.style.font = FontManager.getFont(
            "assets/ui/font/toxigenesis.ttf",
            getMapLabelSizeBasedOnMapNameAndUI()
        )
        mapNameTooltip.detach()
        mapNameTooltip = mapNameLabel.setTooltip(mapMetadataProvider.getTranslatedName(mapManager.mapName))
    }

    /**
     * The return value is true only when the world-map key was just pressed and the map actually
     * opened. A missing map item returns false, as does no key press.
     */
    override fun handleKeyPressed(): Boolean {
        return if (keyBindingService.isKeyJustPressed(KeyBindingService.CommandType.WORLD_MAP)) {
            openWorldMapIfPossible()
        } else {
            false
        }
    }

    /**
     * Opening depends on the player's bag holding the current region's map item. Without that item
     * the player only sees a notification that names the region, and false is returned.
     */
    internal fun openWorldMapIfPossible(): Boolean {
        val region = mapManager.region
        return if (ourPlayer.bag.hasItem(region.mapItemId)) {
            worldMapService.showWorldMap(region.mapItemId)
            true
        } else {
            ClientModule.getClientNotificationService()
                .showNotification(
                    LocaleService.COMMON.get(
                        "world_map_required",
                        region.name
                    )
                )
            false
        }
    }

    /**
     * These two handlers only display what they receive. They change neither the button style nor
     * currentlyRunningEvent.
     */
    override fun handleCrewWarsStatsResponseMessage(message: CrewWarsStatsResponseMessage) {
        CrewWarsDialog(uiStage, message, mapMetadataProvider).positionBasedOnTarget(eventsButton)
    }

    override fun showDynamaxLeaderboard(message: DynamaxLeaderboardUpdateMessage) {
        DynamaxInvasionLeaderboardDialog(uiStage, message).positionBasedOnTarget(eventsButton)
    }

    /**
     * Each show* method does the same three steps: it swaps the button style, replaces the tooltip
     * with one showing the end time in client time, and updates currentlyRunningEvent so the next
     * click sends the matching request.
     */
    override fun showCrewWarsIcon(endTimeMillis: Long) {
        eventsButton.style = cwButtonStyle
        eventTooltip.detach()
        eventTooltip = eventsButton.setTooltip(
            LocaleService.COMMON.get(
                "crew_wars",
                DateTimeProvider.formatToClientTime(endTimeMillis)
            )
        )
        currentlyRunningEvent = CurrentlyRunningEvent.CW
    }

    /**
     * Besides switching the button, this calls showTooltipWithTracking with a tracking key for the
     * Dynamax invasion. The trailing lambda, passed alongside the learn-more label, opens the
     * Dynamax tutorial.
     */
    override fun addDynamaxInvasionIcon(mapId: Int, endDateTimeMillis: Long) {
        eventsButton.style = dynamaxEventButtonStyle
        eventTooltip.detach()
        eventTooltip = eventsButton.setTooltip(
            LocaleService.COMMON.get(
                "dynamax_invasion_tooltip",
                mapMetadataProvider.getTranslatedName(mapId),
                DateTimeProvider.formatToClientTime(endDateTimeMillis)
            )
        )
        currentlyRunningEvent = CurrentlyRunningEvent.DYNA

        TooltipManager.showTooltipWithTracking(
            uiStage,
            eventsButton,
            "tutorial.dynamax_invasion_tooltip_shown",
            TooltipPosition.BOTTOM,
            LocaleService.COMMON.get("tooltip.dynamax_invasion.title"),
            LocaleService.COMMON.get("tooltip.dynamax_invasion.description"),
            10,
            LocaleService.COMMON.get("tooltip.learn_more")
        ) {
            tutorialManager.showDynamaxInvasionTutorial()
        }
    }

    /**
     * The map name and start message are stored here because updateBugCompetitionLeaderboard
     * passes both to its dialog. A leaderboard update that arrives before this call finds them
     * uninitialized.
     */
    override fun showBugCompetition(message: BugCompetitionStartedMessage) {
        bugCompetitionMapName = mapMetadataProvider.get(message.mapId).name
        bugCompetitionStartedMessage = message
        eventsButton.style = bugCompButtonStyle
        eventTooltip.detach()
        eventTooltip = eventsButton.setTooltip(
            LocaleService.COMMON.get(
                "bug_competition_leaderboard_title",
                mapMetadataProvider.getTranslatedName(bugCompetitionMapName),
                DateTimeProvider.formatToClientTime(message.endTimestamp)
            )
        )
        currentlyRunningEvent = CurrentlyRunningEvent.BUG

        TooltipManager.showTooltipWithTracking(
            uiStage,
            eventsButton,
            "tutorial.bug_competition_tooltip_shown",
            TooltipPosition.BOTTOM,
            LocaleService.COMMON.get("tooltip.bug_competition.title"),
            LocaleService.COMMON.get("tooltip.bug_competition.description"),
            10,
            LocaleService.COMMON.get("tooltip.learn_more")
        ) {
            tutorialManager.showBugCompetitionTutorial()
        }
    }

    /**
     * This combines the stored start data with the fresh leaderboard message. Each call builds a
     * new dialog.
     */
    override fun updateBugCompetitionLeaderboard(message: BugCompetitionLeaderboardUpdateMessage) {
        BugCompetitionLeaderboardDialog(
            uiStage,
            message,
            bugCompetitionMapName,
            bugCompetitionStartedMessage
        ).positionBasedOnTarget(eventsButton)
    }

    override fun removeBugCompetition() {
        noEventRunningAnymore()
    }

    /**
     * This follows the same pattern as showBugCompetition. The stored name and message feed
     * updateFishingLeaderboard, so this call must come first.
     */
    override fun showFishingCompetition(message: FishingCompetitionStartedMessage) {
        fishingCompetitionMapName = mapMetadataProvider.get(message.mapId).name
        fishingCompStartMessage = message
        eventsButton.style = fishCompButtonStyle
        eventTooltip.detach()
        eventTooltip = eventsButton.setTooltip(
            LocaleService.COMMON.get(
                "fishing_competition_started",
                mapMetadataProvider.getTranslatedName(fishingCompetitionMapName),
                DateTimeProvider.formatToClientTime(message.endTimestamp)
            )
        )
        currentlyRunningEvent = CurrentlyRunningEvent.FISH

        TooltipManager.showTooltipWithTracking(
            uiStage,
            eventsButton,
            "tutorial.fishing_competition_tooltip_shown",
            TooltipPosition.BOTTOM,
            LocaleService.COMMON.get("tooltip.fishing_competition.title"),
            LocaleService.COMMON.get("tooltip.fishing_competition.description"),
            10,
            LocaleService.COMMON.get("tooltip.learn_more")
        ) {
            tutorialManager.showFishingCompetitionTutorial()
        }
    }

    override fun updateFishingLeaderboard(message: FishingCompetitionLeaderboardUpdateMessage) {
        FishingCompetitionLeaderboardDialog(
            uiStage,
            message,
            fishingCompetitionMapName,
            fishingCompStartMessage
        ).positionBasedOnTarget(eventsButton)
    }

    override fun removeFishingCompetitionIcon() {
        noEventRunningAnymore()
    }

    override fun removeCrewWarsIcon() {
        noEventRunningAnymore()
    }

    override fun removeDynamaxInvasionIcon() {
        noEventRunningAnymore()
    }

    /**
     * Every remove* path lands here. It resets to NONE and the neutral tooltip whichever event is
     * current, so removing one event kind also clears another that is being shown.
     */
    private fun noEventRunningAnymore() {
        eventsButton.style = eventButtonStyle
        eventTooltip.detach()
        eventTooltip = eventsButton.setTooltip(LocaleService.COMMON.get("events_title"))
        currentlyRunningEvent = CurrentlyRunningEvent.NONE
    }

    override fun applyTheme(theme: HUDTheme) {
        TODO("Not yet implemented")
    }

    /**
     * Half-size always gets 18. On mobile a raw map name longer than 10 characters drops to 22,
     * otherwise it uses 32; desktop uses 24. For example, a 15-character name on mobile gives 22.
     * The length check uses the untranslated name, not the label text.
     */
    private fun getMapLabelSizeBasedOnMapNameAndUI(): Int {
        return if (isHalfSizeUI()) {
            18
        } else if (isMobile()) {
            if (mapManager.mapName.length > 10) {
                22
            } else {
                mapNameLabelSize
            }
        } else {
            mapNameLabelSize
        }
    }

    /**
     * A new table is built on every call. It contains a title and four rows that alternate day and
     * night icons with the time_period_1 to time_period_4 labels, in a body fixed at 280 units
     * wide.
     */
    internal fun getClockTooltip(): VisTable {
        val root = VisTable().apply {
            background = V2UI.getBackgroundForDialogsWithTint()
        }

        val title = LocaleService.COMMON.get("day_night_cycle").toPBOLabel(
            "assets/ui/font/toxigenesis.ttf",
            16,
            DialogColors.TITLE
        ).apply {
            setAlignment(Align.center)
        }
        root.add(title).expandY().top().padTop(10f).row()
        root.add().height(4f).row()

        val descriptionTable = VisTable()

        // All eight description labels share this single font instance at size 14.
        val font = FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 14)


        val dayIcon = VisImage(atlas.getRegion("IconDay"))
        dayIcon.setColor(tint)
        val nightIcon = VisImage(atlas.getRegion("IconNight"))
        nightIcon.setColor(tint)

        val timePeriodDay1 =
            UIUtils.getLabel(LocaleService.COMMON.get("time_period_1"), font, Color.WHITE)
        val timeDescriptionDay1 =
            UIUtils.getLabel(LocaleService.COMMON.get("day"), font, Color.WHITE)

        val timePeriodNight1 =
            UIUtils.getLabel(LocaleService.COMMON.get("time_period_2"), font, Color.WHITE)
        val timeDescriptionNight1 =
            UIUtils.getLabel(LocaleService.COMMON.get("night"), font, Color.WHITE)

        val timePeriodDay2 =
            UIUtils.getLabel(LocaleService.COMMON.get("time_period_3"), font, Color.WHITE)
        val timeDescriptionDay2 =
            UIUtils.getLabel(LocaleService.COMMON.get("day"), font, Color.WHITE)

        val timePeriodNight2 =
            UIUtils.getLabel(LocaleService.COMMON.get("time_period_4"), font, Color.WHITE)
        val timeDescriptionNight2 =
            UIUtils.getLabel(LocaleService.COMMON.get("night"), font, Color.WHITE)


        // Each row gets its own new VisImage, because an actor can only sit in one table cell at a
        // time.
        descriptionTable.add(VisImage(atlas.getRegion("IconDay"))).padRight(5f).padLeft(5f)
        descriptionTable.add(timePeriodDay1).pad(5f).left()
        descriptionTable.add(timeDescriptionDay1).pad(5f).left().row()


        descriptionTable.add(VisImage(atlas.getRegion("IconNight"))).padRight(5f).padLeft(5f)
        descriptionTable.add(timePeriodNight1).pad(5f).left()
        descriptionTable.add(timeDescriptionNight1).pad(5f).left().row()

        descriptionTable.add(VisImage(atlas.getRegion("IconDay"))).padRight(5f).padLeft(5f)
        descriptionTable.add(timePeriodDay2).pad(5f).left()
        descriptionTable.add(timeDescriptionDay2).pad(5f).left().row()

        descriptionTable.add(VisImage(atlas.getRegion("IconNight"))).padRight(5f).padLeft(5f)
        descriptionTable.add(timePeriodNight2).pad(5f).left()
        descriptionTable.add(timeDescriptionNight2).pad(5f).left().row()

        root.add(descriptionTable).width(280f).expandY().top().row()
        root.add().height(8f).expandY().top().row()

        root.pack()

        return root
    }

    /**
     * Each value except NONE matches one show* method and one request branch in
     * handleEventButtonPressed.
     */
    enum class CurrentlyRunningEvent {
        NONE, CW, BUG, FISH, DYNA
    }

    /**
     * hide and show only toggle visibility. The widgets, tooltips and event state stay as they
     * are.
     */
    override fun hide() {
        isVisible = false
    }

    override fun show() {
        isVisible = true
    }
}
