/*
 * A bottom-left HUD panel that shows the player's avatar, money and settings, help and donation
 * buttons, plus a collapsible row of status and event buttons. init() builds the layout once.
 * createBottomLeftContent layers several tables in a Stack, and on mobile or half-size UI a second
 * event table is placed top-right. Server-driven overrides then add or remove icons in the shared
 * buttonGroup, and they store timed-map, treasure-hunt and shiny-tracker data in holders on the
 * dialog classes, which those dialogs read. Open dialogs are tracked in nullable fields that
 * closing actions reset, so each button toggles its dialog. collapsibleWidget and closeOpenButton
 * are lateinit, so hide, show and restoreCollapsedState need init() to have run first.
 */
package com.jalvera.game.client.ui.hud

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.ui.Container
import com.badlogic.gdx.scenes.scene2d.ui.Stack
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.utils.Align
import com.kotcrab.vis.ui.layout.FlowGroup
import com.kotcrab.vis.ui.widget.HorizontalCollapsibleWidget
import com.kotcrab.vis.ui.widget.VisImage
import com.kotcrab.vis.ui.widget.VisImageButton
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.common.data.Rarity
import com.jalvera.common.moderation.ServerCommand
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.AbandonedTreasureMapTimerBoostMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.BattleTowerLeaderboardUIRequestResponseMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.LoginSuccessMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.ShinyTrackerPokemonSetMessage
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2.ShinyTrackerDataResponseMessage
import com.jalvera.common.utils.DateTimeProvider
import com.jalvera.game.client.entity.player.OurPlayer
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.map.MapManager
import com.jalvera.game.client.map.MapMetadataProvider
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.PBOWindow
import com.jalvera.game.client.ui.dialogs.PokemonUIUtils
import com.jalvera.game.client.ui.dialogs.UIUtils
import com.jalvera.game.client.ui.dialogs.settings.KeyBindingService
import com.jalvera.game.client.ui.dialogs.settings.SettingsDialog
import com.jalvera.game.client.ui.dialogs.trainer.SpriteCompositor
import com.jalvera.game.client.ui.dialogs.trainer.TrainerCardService
import com.jalvera.game.client.ui.hud.dialogs.BattleTowerLeaderboardDialog
import com.jalvera.game.client.ui.hud.dialogs.GenericTimedMapDialog
import com.jalvera.game.client.ui.hud.dialogs.GenericTimedMapDialog.TimedMapData
import com.jalvera.game.client.ui.hud.dialogs.HelpDialog
import com.jalvera.game.client.ui.hud.dialogs.ShinyTrackerDialog
import com.jalvera.game.client.ui.hud.dialogs.ShinyTrackerDialog.Data.ShinyTrackerData
import com.jalvera.game.client.ui.hud.dialogs.UnderwaterTreasureHuntTimedMapDialog
import com.jalvera.game.client.ui.hud.dialogs.UnderwaterTreasureHuntTimedMapDialog.TimedTreasureHuntData
import com.jalvera.game.client.ui.hud.dialogs.UnderwaterTreasureHuntTimedMapDialog.UnderwaterTimedMapDialogData
import com.jalvera.game.client.ui.widget.PBOTooltip
import com.jalvera.game.client.ui.widget.TooltipPosition
import com.jalvera.game.client.util.getNinePatchRegion
import com.jalvera.game.client.util.getRegion
import com.jalvera.game.client.util.positionBasedOnTarget
import com.jalvera.game.client.util.setTooltip
import com.jalvera.game.client.util.toPBOLabel
import java.text.DecimalFormat
import ktx.actors.contains
import org.apache.commons.lang3.mutable.MutableLong

/**
 * spacingFromTop only sets the top padding of the mobile or half-size event table. syncFunction is
 * handed to HelpDialog, and hideEntireHudFunction is called by the details button.
 */
class BottomLeftPlayerPanel(
    uiStage: Stage,
    ourPlayer: OurPlayer,
    mapManager: MapManager,
    gameCamera: OrthographicCamera,
    val spacingFromTop: Float,
    private val syncFunction: Runnable,
    private val keyBindingService: KeyBindingService,
    private val mapsMetadataProvider: MapMetadataProvider,
    private val hudManager: HUDManager,
    private val hideEntireHudFunction: () -> Unit
) : ModableHUDPanel("player-panel", uiStage, ourPlayer, mapManager, gameCamera) {

    /**
     * Its actor is replaced by a new avatar button each time playerSpriteUpdated runs.
     */
    private val playerSpriteStackContainer: Container<VisImageButton> = Container()
    /**
     * Assigned by whichever event-buttons builder runs in init(). Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var collapsibleWidget: HorizontalCollapsibleWidget
    private lateinit var closeOpenButton: VisImageButton
    /**
     * Used while the widget is expanded. It is the button's initial style, built from the
     * "BTNArrowOpen" region.
     */
    private lateinit var closeStyle: VisImageButton.VisImageButtonStyle
    /**
     * Used while the widget is collapsed. It is built from the "BTNArrowClose" region, as
     * updateCloseOpenButtonStyle maps it.
     */
    private lateinit var openStyle: VisImageButton.VisImageButtonStyle
    /**
     * Groups thousands with the default locale's separator, so 1234567 becomes "1,234,567" in an
     * English locale.
     */
    private val formatter = DecimalFormat("#,###")
    /**
     * The label starts with the money at construction time. moneyUpdated refreshes it later.
     */
    private val moneyLabel = getMoneyString().toPBOLabel(
        "assets/ui/font/Tauri-Regular.ttf",
        if (isHalfSizeUI()) 16 else 22, getTintForLabel()
    )
    /**
     * Replaced on every money update. The old one is detached first so tooltips do not pile up on
     * the label.
     */
    private var tooltip = UIUtils.setInformationToolTip(getMoneyString(), moneyLabel)
    /**
     * These status buttons only send a TCP request on click. Any reply is handled through the
     * panel's override callbacks.
     */
    private val repelIcon = createImageButtonFromAtlasWithTintSettingsApplied("BTNRepel").withChangeListener {
        networkService.sendTcp(messageFactory.repelStepsLeftRequestMessage)
    }
    private val battleTowerLeaderboardButton = createImageButtonFromAtlasWithTintSettingsApplied("BTNBattleTower")
        .withChangeListener {
            networkService.sendTcp(messageFactory.battleTowerLeaderboardRequestMessage)
        }
    private val blazeRadarIcon = createImageButtonFromAtlasWithTintSettingsApplied("BTNBlazeRadar")
        .withChangeListener {
            networkService.sendTcp(messageFactory.radarInfoRequestMessage)
        }
    private val shinyTrackerButton = createImageButtonFromAtlasWithTintSettingsApplied("BTNShinyTracker")
        .withChangeListener {
            networkService.sendTcp(messageFactory.shinyTrackerDataRequestMessage)
        }
    /**
     * Opens the treasure dialog when none is tracked and otherwise removes the tracked one. The
     * lambda reads a field declared further down, which works because it only runs on click, after
     * construction.
     */
    private val timedTreasureLootButton =
        createImageButtonFromAtlasWithTintSettingsApplied("BTNUnderwaterDens").withChangeListener {
            if (underwaterTreasureHuntTimedMapDialog == null) {
                underwaterTreasureHuntTimedMapDialog = this.showTimedTreasureLootDialog()
            } else {
                underwaterTreasureHuntTimedMapDialog?.remove()
            }
        }
    /**
     * Toggles the generic timed-map dialog. On close the field is cleared here right away, so the
     * next click opens a fresh dialog.
     */
    private val genericTimedMapButton = createImageButtonFromAtlasWithTintSettingsApplied("BTNDiving").withChangeListener {
        if (genericTimedMapDialog == null) {
            genericTimedMapDialog = this.showGenericTimedMapDialog()
        } else {
            genericTimedMapDialog?.remove()
            genericTimedMapDialog = null
        }
    }
    /**
     * The open treasure-hunt dialog, or null. showTimedTreasureLootDialog registers a closing
     * action that sets it back to null.
     */
    private var underwaterTreasureHuntTimedMapDialog: UnderwaterTreasureHuntTimedMapDialog? = null
    /**
     * Shown only while ourPlayer.isPboMembershipApplied, as set in pBOMembershipChanged.
     */
    private val membershipBorderContainer: Container<VisImageButton> = Container()
    private val membershipIcon = VisImage(atlas.getRegion("MembershipIcon"))
    private var membershipTooltip: PBOTooltip? = null
    /**
     * The horizontal icon row shared by both layouts. It is also the anchor that every dialog
     * opened from this panel positions against.
     */
    private val buttonGroup = FlowGroup(false)

    private var genericTimedMapDialog: PBOWindow? = null

    /**
     * Both tooltip fields are kept so a repeated init message can detach the old tooltip before
     * attaching a new one.
     */
    private var timedMapTooltip: PBOTooltip? = null
    private var timedTreasureLootTooltip: PBOTooltip? = null

    private var settingsDialog: SettingsDialog? = null

    /**
     * Kept only so playerSpriteUpdated can dispose the previous composite before building the next
     * one.
     */
    private var playerSpriteResult: SpriteCompositor.CompositeTextureResult? = null

    /**
     * Runs at construction, before the overridden init() builds the tables that use these
     * containers.
     */
    init {
        playerSpriteStackContainer.background = atlas.getRegion("BKG-Avatar")
        membershipBorderContainer.background = atlas.getRegion("BorderMembership")
    }

    /**
     * The steps run in order. The content builders create collapsibleWidget, and only then can
     * restoreCollapsedState apply the saved state. The desktop and mobile builders have
     * complementary conditions, so exactly one of them assigns the lateinit fields.
     */
    override fun init() {
        shinyTrackerButton.setTooltip(LocaleService.COMMON.get("shiny_tracker_active_tooltip"))
        repelIcon.setTooltip(LocaleService.COMMON.get("repel_active_tooltip"))
        blazeRadarIcon.setTooltip(LocaleService.COMMON.get("blaze_radar_active_tooltip"))
        battleTowerLeaderboardButton.setTooltip(LocaleService.COMMON.get("battle_tower_leaderboard"))
        setFillParent(true)
        createBottomLeftContent()
        createPlayerEventPanelTableIfMobile()
        this.restoreCollapsedState()
        pack()
        afterInitComplete()

        // A pure white tint is swapped for headerColor on the money label. Any other tint is
        // applied as given.
        onTintChangeFunctions.add {
            val colorToSet = if (it == Color.valueOf("FFFFFF")) {
                headerColor
            } else {
                it
            }
            moneyLabel.color = colorToSet
        }

        // Fix notches in modern phones
        if (isMobile()) {
            // safeInsetLeft is the display-cutout inset in pixels. It shifts the whole panel clear
            // of a left notch.
            padLeft(Gdx.graphics.safeInsetLeft.toFloat())
            print("Padding by: ${Gdx.graphics.safeInsetLeft.toFloat()}")
            // right notch (if exists) is handled in player event table
        }

    }

    /**
     * Only on mobile or half-size UI. The event buttons sit top-right, spacingFromTop below the
     * top, and are padded by the right safe inset.
     */
    private fun createPlayerEventPanelTableIfMobile() {
        if (isMobile() || isHalfSizeUI()) {
            val root = VisTable()
            root.add(createPlayerEventButtonsTableForMobile())
            this.add(root).expand().top().right().padTop(spacingFromTop)
            padRight(Gdx.graphics.safeInsetRight.toFloat())
        }
    }

    /**
     * A Stack draws all its children over the same area, in the order they were added, so the
     * membership border added last is drawn on top.
     */
    private fun createBottomLeftContent() {
        val root = VisTable()
        root.background = getTintedRegion("BKG")
        root.bottom().left()
        val rootStack = Stack()

        // An empty cell sized to the background's minimum size. It fixes the Stack's size, so each
        // overlay table positions itself only with padding.
        val sizeDefineTable = VisTable()
        sizeDefineTable.add(VisTable())
            .width(root.background.minWidth)
            .height(root.background.minHeight)
        rootStack.add(sizeDefineTable)

        if (!isMobile() && !isHalfSizeUI()) {
            rootStack.add(this.createPlayerEventButtonsTableForDesktop())
        }
        rootStack.add(this.createPlayerSpriteTable())
        rootStack.add(this.createTrainerCardButtonTable())
        rootStack.add(this.createMoneyTable())
        rootStack.add(this.createSettingsButtonsTable())
        rootStack.add(this.createMembershipBorderTable())

        // Sets the initial money text and tooltip, because the label was created before the layout
        // existed.
        moneyUpdated()

        root.add(rootStack)
        this.add(root).expand().bottom().left()
    }

    /**
     * The tooltip is detached and recreated because its text is fixed when it is made.
     */
    override fun moneyUpdated() {
        moneyLabel.setText(getMoneyString())
        tooltip.detach()
        tooltip = UIUtils.setInformationToolTip(getMoneyString(), moneyLabel)
    }

    /**
     * The old composite is released first, because a new one is built on every call.
     * staticSprite!! throws if the animation has no static sprite. Half-size UI scales the avatar
     * to 0.8.
     */
    override fun playerSpriteUpdated() {
        playerSpriteResult?.dispose()

        val button = UIUtils.getTintedButton(
            TextureRegionDrawable(
                SpriteCompositor.createCompositeRegion(
                    ourPlayer.animation.staticSprite!!,
                    if (isHalfSizeUI()) 0.8f else 1f
                ).let {
                    playerSpriteResult = it
                    it.textureRegion
                }
            )
        )
        // Clicking the avatar toggles the player's own trainer card through TrainerCardService.
        button.addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent?, actor: Actor?) {
                (ClientModule.getInstance(TrainerCardService::class.java)).showOurCardOrClose(ourPlayer)
            }
        })
        playerSpriteStackContainer.actor = button
    }

    /**
     * The old tooltip is always detached. A tooltip with the end date is added only when a message
     * is given, so the null call from createPlayerSpriteTable leaves the icon without one.
     */
    override fun pBOMembershipChanged(message: NetworkMessage.PBOMembershipActiveDurationMessage?) {
        membershipTooltip?.detach()
        if (ourPlayer.isPboMembershipApplied) {
            // Group.addActor first takes an actor off its current parent, so a repeated call does
            // not add the icon twice.
            buttonGroup.addActor(membershipIcon)
            message?.let {
                membershipTooltip = membershipIcon.setTooltip(
                    LocaleService.COMMON.get(
                        "membership_active_until",
                        DateTimeProvider.formatToClientDate(it.endDate)
                    )
                )
            }
            membershipBorderContainer.isVisible = true
        } else {
            buttonGroup.removeActor(membershipIcon)
            membershipBorderContainer.isVisible = false
        }
    }

    /**
     * The collapse button goes left of the widget. The widget itself holds buttonGroup behind a
     * 2px spacer.
     */
    private fun createPlayerEventButtonsTableForMobile(): VisTable {
        val root = VisTable()
        val groupContainer = VisTable()
        groupContainer.add().width(2f)
        groupContainer.add(buttonGroup).expandX().left()
        // Half-size UI uses a nine-patch whose minHeight is forced to 58 so the row keeps its
        // height. Otherwise the plain region is used.
        groupContainer.background = if (isHalfSizeUI()) {
            NinePatchDrawable(
                atlas.getNinePatchRegion("BKG-Center")
            ).also {
                it.minHeight = 58f
            }
        } else {
            atlas.getRegion("BKG-Center")
        }
        buttonGroup.setSpacing(2f)

        collapsibleWidget = HorizontalCollapsibleWidget(groupContainer)

        closeOpenButton = createImageButtonFromAtlasWithTintSettingsApplied("BTNArrowOpen", false)
        closeStyle = closeOpenButton.style
        openStyle = createImageButtonStyleFromAtlasWithTintApplied("BTNArrowClose", false)
        // Each click flips the collapsed state, swaps the arrow style and saves the new state.
        // When the row expands, a first-time info tooltip is shown on the left.
        closeOpenButton.addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent?, actor: Actor?) {
                collapsibleWidget.setCollapsed(!collapsibleWidget.isCollapsed)
                updateCloseOpenButtonStyle()
                saveCollapsedState(collapsibleWidget.isCollapsed)
                if (!collapsibleWidget.isCollapsed) {
                    showInfoTooltipIfFirstTime(closeOpenButton, TooltipPosition.LEFT)
                }
            }
        })

        val collapsibleButtonTable = Stack()
        collapsibleButtonTable.add(VisImage(atlas.findRegion("BKG-BTN")))
        collapsibleButtonTable.add(Container(closeOpenButton as Actor))

        root.add(collapsibleButtonTable)
        root.add(collapsibleWidget)

        return root
    }


    /**
     * The desktop row sits 136px to the right of the avatar, with the widget first and the toggle
     * button after it. The first-time tooltip therefore opens to the right.
     */
    private fun createPlayerEventButtonsTableForDesktop(): VisTable {
        val root = VisTable()
        root.top().left().padLeft(136f).padTop(5f)
        val groupContainer = VisTable()
        groupContainer.add(buttonGroup).expandX().left()
        groupContainer.background =  atlas.getNinePatchRegion("BKG-Center")

        // With no icons in buttonGroup, the table still takes at least 44px from its background's
        // minimum width.
        groupContainer.background.minWidth = 44f

        collapsibleWidget = HorizontalCollapsibleWidget(groupContainer)

        closeOpenButton = createImageButtonFromAtlasWithTintSettingsApplied("BTNArrowOpen", false)
        closeStyle = closeOpenButton.style
        openStyle = createImageButtonStyleFromAtlasWithTintApplied("BTNArrowClose", false)
        closeOpenButton.addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent?, actor: Actor?) {
                collapsibleWidget.setCollapsed(!collapsibleWidget.isCollapsed)
                updateCloseOpenButtonStyle()
                saveCollapsedState(collapsibleWidget.isCollapsed)

                if (!collapsibleWidget.isCollapsed) {
                    showInfoTooltipIfFirstTime(closeOpenButton, TooltipPosition.RIGHT)
                }
            }
        })

        val collapsibleButtonTable = Stack()
        collapsibleButtonTable.add(VisImage(atlas.findRegion("BKG-BTN")))
        collapsibleButtonTable.add(Container(closeOpenButton as Actor))

        root.add(collapsibleWidget)
        root.add(collapsibleButtonTable)

        return root
    }

    /**
     * The left offsets per mode are 77 for half-size, 98 for mobile and 128 for desktop. The
     * donation button is built without tint settings, unlike the other two.
     */
    private fun createSettingsButtonsTable(): VisTable {
        val root = VisTable()
        val padLeft: Float
        if (isHalfSizeUI()) {
            padLeft = 77f
        } else if (isMobile()) {
            padLeft = 98f
        } else {
            padLeft = 128f
        }
        root.bottom().left().padLeft(padLeft).padTop(26f)
        root.defaults().pad(if (isHalfSizeUI()) 0f else 4f)
        val settingsButton = createImageButtonFromAtlasWithTintSettingsApplied("BTNSettings")
        val helpButton = createImageButtonFromAtlasWithTintSettingsApplied("BTNHelp")
        val donatorShopButton = createImageButtonFromAtlas("BTNDonation")

        settingsButton.setTooltip(LocaleService.COMMON.get("settings"))
        helpButton.setTooltip(LocaleService.COMMON.get("help"))
        donatorShopButton.setTooltip(LocaleService.COMMON.get("donator_shop"))

        // Each click creates a new HelpDialog on the button's stage.
        helpButton?.addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent?, actor: Actor?) {
                HelpDialog(helpButton.stage, mapManager, syncFunction)
            }
        })

        // Show settings dialog
        settingsButton?.addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent?, actor: Actor?) {
                handleSettingsDialogOpenRequest()
            }
        })

        donatorShopButton?.addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent?, actor: Actor?) {
                // Sends the DONATE server command with its chat text. Any shop response comes from
                // the server.
                networkService.sendTcp(messageFactory.getServerCommandMessage(ServerCommand.DONATE.id, "/donate"))
            }
        })

        root.add(settingsButton)
        root.add(helpButton)
        root.add(donatorShopButton)
        return root
    }

    /**
     * Collapsed maps to openStyle and expanded maps to closeStyle.
     */
    private fun updateCloseOpenButtonStyle() {
        if (collapsibleWidget.isCollapsed) {
            closeOpenButton.style = openStyle
        } else {
            closeOpenButton.style = closeStyle
        }
    }

    private fun createMoneyTable(): VisTable {
        val root = VisTable()
        val padLeft: Float
        // The label's offsets are 80/10 for half-size, 102/26 for mobile and 138/60 for desktop
        // (left/top). They keep it inside the background art.
        if (isHalfSizeUI()) {
            padLeft = 80f
        } else if (isMobile()) {
            padLeft = 102f
        } else {
            padLeft = 138f
        }

        val padTop: Float
        if (isHalfSizeUI()) {
            padTop = 10f
        } else if (isMobile()) {
            padTop = 26f
        } else {
            padTop = 60f
        }
        root.top().left().padLeft(padLeft).padTop(padTop)
        moneyLabel.setEllipsis(true)
        moneyLabel.setAlignment(Align.left)
        // The fixed width plus ellipsis truncates long amounts instead of pushing the credit icon
        // out of place.
        root.add(moneyLabel)
            .width(if (isHalfSizeUI()) 86f else 110f)
            .padLeft(6f)
        root.add(VisImage(atlas.getRegion("IconCredit"))).expandX().right()
        return root
    }

    /**
     * The details button in the bottom-left corner calls hideEntireHudFunction from the
     * constructor. It opens nothing itself.
     */
    private fun createTrainerCardButtonTable(): Actor {
        val root = VisTable()
        root.bottom().left()
        val trainerCardOpenButton = createImageButtonFromAtlasWithTintSettingsApplied("BTNDetails")
        trainerCardOpenButton?.addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent?, actor: Actor?) {
                hideEntireHudFunction()
            }
        })
        root.add(trainerCardOpenButton)
        root.padBottom(2f)
        root.padLeft(2f)
        return root
    }

    /**
     * Centres the membership border vertically on the left edge. Its visibility is controlled by
     * pBOMembershipChanged.
     */
    private fun createMembershipBorderTable(): Actor {
        val root = VisTable()
        root.left()

        membershipBorderContainer.center()
        root.add(membershipBorderContainer).expandY().center()
        return root
    }

    private fun createPlayerSpriteTable(): VisTable {
        val root = VisTable()
        root.left().padLeft(if (isMobile()) 0f else 2f)

        // Sets the initial membership icon and border state with no message, before any server
        // update has arrived.
        this.pBOMembershipChanged(null)
        playerSpriteStackContainer.center()
        root.add(playerSpriteStackContainer)

        // Builds the first avatar button so the container is not empty when the stage first lays
        // out.
        this.playerSpriteUpdated()
        return root
    }

    /**
     * Returns true when the trainer-card key was just pressed, so the caller can treat the key as
     * consumed.
     */
    override fun handleKeyPressed(): Boolean {
        if (keyBindingService.isKeyJustPressed(KeyBindingService.CommandType.TRAINER_CARD)) {
            ClientModule.getInstance(TrainerCardService::class.java).showOurCardOrClose(ourPlayer)
            return true
        }
        return false
    }

    override fun applyTheme(theme: HUDTheme) {
    }

    /**
     * Formats the player's money with the shared grouping formatter.
     */
    private fun getMoneyString(): String {
        return formatter.format(ourPlayer.money)
    }

    /**
     * The shiny tracker button is added on every login. The tracked Pokémon is stored only when
     * the message carries a dex id.
     */
    override fun handleShinyTrackerLoginData(message: LoginSuccessMessage) {
        buttonGroup.addActor(shinyTrackerButton)
        if (message.hasShinyTrackedPokemonDexId()) {
            ShinyTrackerDialog.Data.shinyTrackerData =
                ShinyTrackerData(
                    message.shinyTrackedPokemonDexId,
                    Rarity.fromId(message.rarityOfTrackedShiny)
                )
        }
    }

    override fun handleShinyTrackerAppliedMessage() {
        buttonGroup.addActor(shinyTrackerButton)
        ClientModule.getClientNotificationService()
            .showChatNotification(LocaleService.COMMON.get("shiny_tracker_applied"))
    }

    /**
     * Removing the button and clearing the shared data means a dialog opened later has no tracked
     * Pokémon to show.
     */
    override fun handleShinyTrackerConsumedMessage() {
        shinyTrackerButton.remove()
        ClientModule.getClientNotificationService()
            .showChatNotification(LocaleService.COMMON.get("shiny_tracker_consumed"))
        ShinyTrackerDialog.Data.shinyTrackerData = null
    }

    override fun handleShinyTrackerDataResponseMessage(message: ShinyTrackerDataResponseMessage) {
        showShinyTrackerDialog(message)
    }

    /**
     * The data is stored before the notification, because the notification text reads the rarity
     * back from it.
     */
    override fun handleShinyTrackerPokemonSetMessage(message: ShinyTrackerPokemonSetMessage) {
        ShinyTrackerDialog.Data.shinyTrackerData =
            ShinyTrackerData(message.pokemonId, Rarity.fromId(message.rarity))
        ClientModule.getClientNotificationService().showChatNotification(
            LocaleService.COMMON.get(
                "shiny_tracker_pokemon_set",
                ShinyTrackerDialog.Data.shinyTrackerData!!.rarity.toString(),
                PokemonUIUtils.getTranslatedName(message.pokemonId)
            )
        )
    }

    /**
     * The add and remove pairs change only buttonGroup. FlowGroup reflows the remaining icons.
     */
    override fun addRepelIcon() {
        buttonGroup.addActor(repelIcon)
    }

    override fun removeRepelIcon() {
        buttonGroup.removeActor(repelIcon)
    }

    override fun addBlazeRadarIcon() {
        buttonGroup.addActor(blazeRadarIcon)
    }

    override fun removeBlazeRadarIcon() {
        buttonGroup.removeActor(blazeRadarIcon)
    }

    override fun addBattleTowerLeaderboardButton() {
        buttonGroup.addActor(battleTowerLeaderboardButton)
    }

    override fun removeBattleTowerLeaderboardButton() {
        battleTowerLeaderboardButton.remove()
    }

    /**
     * The leaderboard dialog is placed next to buttonGroup.
     */
    override fun showBattleTowerLeaderboard(message: BattleTowerLeaderboardUIRequestResponseMessage) {
        BattleTowerLeaderboardDialog(stage, message).positionBasedOnTarget(buttonGroup)
    }

    /**
     * The notification appears only while the button is still in the group. A second "over"
     * message after removal stays silent.
     */
    override fun handleTimedMapTimerOverMessage() {
        if (buttonGroup.contains(genericTimedMapButton)) {
            ClientModule.getClientNotificationService()
                .showNotification(LocaleService.COMMON.get("generic_timed_map_over"))
        }
        genericTimedMapDialog?.remove()
        genericTimedMapButton.remove()
    }

    /**
     * Stores the countdown in the shared holder that GenericTimedMapDialog reads. The button's
     * tooltip shows the map name and the end time, and the dialog opens at once.
     */
    override fun handleTimedTimerInitMessage(message: NetworkMessage.TimedMapTimerInitMessage) {
        GenericTimedMapDialog.GenericTimedMapDialogData.genericTimedMapData =
            TimedMapData(
                mapsMetadataProvider.getTranslatedName(message.mapId),
                MutableLong(message.totalMillisFromNowTillEnd),
                message.endTimeMillisOnServer, message.nameOfFeature
            )
        buttonGroup.addActor(genericTimedMapButton)
        // Detaching before re-setting keeps a single tooltip when init messages repeat.
        timedMapTooltip?.detach()
        timedMapTooltip = genericTimedMapButton.setTooltip(
            LocaleService.COMMON.get(
                "generic_timed_map_info",
                GenericTimedMapDialog.GenericTimedMapDialogData.genericTimedMapData!!.mapName,
                DateTimeProvider.formatToClientTime(GenericTimedMapDialog.GenericTimedMapDialogData.genericTimedMapData!!.endTimeMillisOnServer)
            )
        )

        // showGenericTimedMapDialog already assigns the field. Assigning it again here is
        // harmless.
        genericTimedMapDialog = showGenericTimedMapDialog()
    }

    /**
     * Same flow as the generic timed map. The treasure holder has no feature name, and its dialog
     * is UnderwaterTreasureHuntTimedMapDialog.
     */
    override fun handleTimedTreasureInitMessage(message: NetworkMessage.AbandonedTreasureHuntInitMessage) {
        UnderwaterTimedMapDialogData.timedTreasureLootData =
            TimedTreasureHuntData(
                mapsMetadataProvider.getTranslatedName(message.mapId),
                MutableLong(message.totalMillisFromNowTillEnd),
                message.endTimeMillisOnServer
            )
        buttonGroup.addActor(timedTreasureLootButton)
        timedTreasureLootTooltip?.detach()
        timedTreasureLootTooltip = timedTreasureLootButton.setTooltip(
            LocaleService.COMMON.get(
                "timed_treasure_info",
                UnderwaterTimedMapDialogData.timedTreasureLootData!!.mapName,
                DateTimeProvider.formatToClientTime(UnderwaterTimedMapDialogData.timedTreasureLootData!!.endTimeMillisOnServer)
            )
        )
        underwaterTreasureHuntTimedMapDialog = showTimedTreasureLootDialog()
    }

    /**
     * Items go into the shared data and any open dialog. Cash quantities are added to the
     * MutableLong counters, and the dialog refreshes. Other reward types are ignored, and with no
     * data the safe calls skip everything.
     */
    override fun handleTimedTreasureLootedMessage(message: NetworkMessage.AbandonedTreasureHuntRewardAddedMessage) {
        message.abandonedTreasureHuntRewardsList.forEach {
            when (it.type) {
                NetworkMessage.AbandonedTreasureHuntRewardType.ABD_TREASURE_ITEM -> {
                    UnderwaterTimedMapDialogData.timedTreasureLootData?.addItem(it)
                    underwaterTreasureHuntTimedMapDialog?.addNewItem(it)
                }

                NetworkMessage.AbandonedTreasureHuntRewardType.ABD_TREASURE_CASH -> {
                    UnderwaterTimedMapDialogData.timedTreasureLootData?.trasureCashLooted?.add(it.quantity)
                    underwaterTreasureHuntTimedMapDialog?.refresh()
                }

                NetworkMessage.AbandonedTreasureHuntRewardType.ABD_WILD_CASH -> {
                    UnderwaterTimedMapDialogData.timedTreasureLootData?.wildCashLooted?.add(it.quantity)
                    underwaterTreasureHuntTimedMapDialog?.refresh()
                }

                else -> {}
            }
        }
    }

    /**
     * Unlike the generic map, this notification is shown whether or not the button was present.
     */
    override fun handleTimedTreasureOverMessage() {
        underwaterTreasureHuntTimedMapDialog?.remove()
        timedTreasureLootButton.remove()
        ClientModule.getClientNotificationService()
            .showNotification(LocaleService.COMMON.get("timed_treasure_hunt_over"))
    }

    fun showShinyTrackerDialog(message: ShinyTrackerDataResponseMessage) {
        ShinyTrackerDialog(stage, message).positionBasedOnTarget(buttonGroup)
    }

    /**
     * Returns null without creating anything when no timed-map data is stored. The closing action
     * clears the field so the button can reopen the dialog.
     */
    private fun showGenericTimedMapDialog(): PBOWindow? {
        GenericTimedMapDialog.GenericTimedMapDialogData.genericTimedMapData ?: return null
        genericTimedMapDialog = GenericTimedMapDialog(stage)
        genericTimedMapDialog!!.addClosingAction { genericTimedMapDialog = null }
        genericTimedMapDialog!!.positionBasedOnTarget(buttonGroup)
        return genericTimedMapDialog
    }

    /**
     * Same pattern as showGenericTimedMapDialog, for the treasure-hunt data and dialog.
     */
    private fun showTimedTreasureLootDialog(): UnderwaterTreasureHuntTimedMapDialog? {
        UnderwaterTimedMapDialogData.timedTreasureLootData ?: return null
        underwaterTreasureHuntTimedMapDialog = UnderwaterTreasureHuntTimedMapDialog(stage)
        underwaterTreasureHuntTimedMapDialog!!.positionBasedOnTarget(buttonGroup)
        underwaterTreasureHuntTimedMapDialog!!.addClosingAction { underwaterTreasureHuntTimedMapDialog = null }
        return underwaterTreasureHuntTimedMapDialog
    }

    /**
     * The new end time applies only when treasure data exists, and the boost notification is shown
     * only in that case.
     */
    override fun handleAbandonedTreasureMapTimerBoostMessage(message: AbandonedTreasureMapTimerBoostMessage) {
        UnderwaterTimedMapDialogData.timedTreasureLootData?.endTimeMillisOnServer = message.endTimeMillisOnServer
        if (UnderwaterTimedMapDialogData.timedTreasureLootData != null) {
            ClientModule.getClientNotificationService().showNotification(
                LocaleService.COMMON.get(
                    "treasure_timer_boosted",
                    message.boostedBySeconds
                )
            )
        }
    }

    /**
     * Collapses the row and saves the state. It does nothing if the row is already collapsed.
     */
    override fun hide() {
        if (!collapsibleWidget.isCollapsed) {
            collapsibleWidget.setCollapsed(true)
            updateCloseOpenButtonStyle()
            saveCollapsedState(true)
        }
    }

    /**
     * Expands the row and saves the state. It does nothing if the row is already expanded.
     */
    override fun show() {
        if (collapsibleWidget.isCollapsed) {
            collapsibleWidget.setCollapsed(false)
            updateCloseOpenButtonStyle()
            saveCollapsedState(false)
        }
    }

    /**
     * Applies the saved state without saving it again, and syncs the arrow style to it.
     */
    private fun restoreCollapsedState() {
        collapsibleWidget.setCollapsed(getCollapsedState())
        updateCloseOpenButtonStyle()
    }

    /**
     * A second request while the dialog is open fades it out and clears the field. Otherwise a new
     * dialog is created, with a closing action that clears the field when it closes.
     */
    fun handleSettingsDialogOpenRequest() {

        if (settingsDialog != null) {
            settingsDialog?.fadeOut()
            settingsDialog = null
        } else {
            settingsDialog = SettingsDialog(
                this.mapManager,
                this.ourPlayer,
                this.gameCamera,
                this.stage,
                hudManager
            )
            settingsDialog?.addClosingAction {
                settingsDialog = null
            }
            super.uiStage.addActor(settingsDialog!!.fadeIn())
        }
    }

    /**
     * Dragging is set up only for full-size desktop HUDs. Mobile and half-size layouts stay fixed.
     */
    override fun initializeDragging() {
        if (isMobile() || getHudSize() == HudSize.HALF) {

        } else {
            super.initializeDragging()
        }

    }
}
