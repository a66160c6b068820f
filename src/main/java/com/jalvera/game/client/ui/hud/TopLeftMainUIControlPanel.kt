/*
 * Builds the top-left HUD bar: seven image buttons (bag, friends, crew, trade house, achievements,
 * ranked, pokedex) inside a horizontally collapsible widget with an arrow toggle beside it. Clicks
 * and bound keys both go through the same open-if-possible methods, which check player and map
 * state before asking a dialog service to open something. The collapse toggle, hide, show and the
 * crew-unlock tooltip each keep three things in step: the widget's collapsed flag, the arrow style
 * and the saved collapsed state. Ladder-queue notifications fill a sorted set of tiers that starts
 * and stops a looping glow on the ranked button and rebuilds its tooltip text.
 */
package com.jalvera.game.client.ui.hud

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.math.Interpolation
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.actions.RepeatAction
import com.badlogic.gdx.scenes.scene2d.ui.Container
import com.badlogic.gdx.scenes.scene2d.ui.Stack
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.badlogic.gdx.scenes.scene2d.utils.Drawable
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.kotcrab.vis.ui.widget.HorizontalCollapsibleWidget
import com.kotcrab.vis.ui.widget.VisImage
import com.kotcrab.vis.ui.widget.VisImageButton
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.common.battle.BattleTier
import com.jalvera.common.network.message.NetworkProtocol
import com.jalvera.game.client.entity.player.OurPlayer
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.map.MapManager
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.TutorialManager
import com.jalvera.game.client.ui.dialogs.UIUtils
import com.jalvera.game.client.ui.dialogs.achievements.AchievementService
import com.jalvera.game.client.ui.dialogs.bag.BagDialogService
import com.jalvera.game.client.ui.dialogs.crew.CrewDialogService
import com.jalvera.game.client.ui.dialogs.friend.FriendUIManager
import com.jalvera.game.client.ui.dialogs.map.WorldMapService
import com.jalvera.game.client.ui.dialogs.pokedex.PokedexService
import com.jalvera.game.client.ui.dialogs.ranked.RankedBattleService
import com.jalvera.game.client.ui.dialogs.settings.KeyBindingService
import com.jalvera.game.client.ui.dialogs.tradehouse.TradeHouseService
import com.jalvera.game.client.ui.widget.PBOTooltip
import com.jalvera.game.client.ui.widget.TooltipManager
import com.jalvera.game.client.ui.widget.TooltipPosition
import com.jalvera.game.client.util.getNinePatchRegion
import com.jalvera.game.client.util.getRegion

import java.util.Comparator
import java.util.SortedSet
import java.util.TreeSet

import org.apache.commons.lang3.StringUtils

/**
 * The first five constructor values go to ModableHUDPanel under the panel id "top-left-panel". The
 * injected services are only called from button listeners and the key handler.
 */
class TopLeftMainUIControlPanel(
    uiStage: Stage,
    ourPlayer: OurPlayer,
    mapManager: MapManager,
    gameCamera: OrthographicCamera,
    private val crewDialogService: CrewDialogService,
    private val tradeHouseService: TradeHouseService,
    private val rankedBattleService: RankedBattleService,
    private val bagDialogService: BagDialogService,
    private val worldMapService: WorldMapService,
    private val friendUIManager: FriendUIManager,
    private val achievementService: AchievementService,
    private val keyBindingService: KeyBindingService,
    private val pokedexService: PokedexService
) :
    ModableHUDPanel("top-left-panel", uiStage, ourPlayer, mapManager, gameCamera) {
    /**
     * Assigned in createContent, so hide, show, restoreCollapsedState and showCrewUnlockTooltip
     * may only run after init has built the content.
     */
    private lateinit var collapsibleWidget: HorizontalCollapsibleWidget
    private lateinit var closeOpenButton: VisImageButton
    private lateinit var rankedButton: VisImageButton
    private lateinit var crewButton: VisImageButton
    private lateinit var pokedexButton: VisImageButton

    /**
     * Replaced, not edited, each time the queued tiers change; updateTooltipForRanked detaches the
     * old instance first.
     */
    private lateinit var rankedTooltip: PBOTooltip
    /**
     * Ordered by enum ordinal, so the tooltip lists tiers in declaration order whatever order
     * notifications arrive in (ordinals 3 then 1 iterate as 1, 3). A tier that is already present
     * compares equal, so adding it again leaves the set unchanged.
     */
    private val tiersCurrentlyQueuedForLadderButton: SortedSet<BattleTier> =
        TreeSet<BattleTier>(object : Comparator<BattleTier> {
            override fun compare(o1: BattleTier, o2: BattleTier): Int {
                return o1.ordinal - o2.ordinal
            }
        })

    /**
     * closeStyle is the arrow button's initial style and is shown while expanded; openStyle is
     * shown while collapsed.
     */
    private lateinit var closeStyle: VisImageButton.VisImageButtonStyle
    private lateinit var openStyle: VisImageButton.VisImageButtonStyle
    override fun init() {
        // Anchoring top-left inside a fill-parent table pins the bar to the stage's top-left
        // corner at any screen size.
        top().left()
        setFillParent(true)
        createContent()
        // pack sizes the table to the content just built, before afterInitComplete runs.
        pack()
        afterInitComplete()
        // On mobile the panel is shifted right by the display's left safe inset so the buttons
        // stay inside the usable screen area.
        if (isMobile()) {
            this.padLeft(Gdx.graphics.safeInsetLeft.toFloat())
            System.out.print("Padding by: " + Gdx.graphics.safeInsetLeft.toFloat())
        }
    }

    private fun createContent() {
        val root = VisTable()
        // Half-size UI uses a stretchable nine-patch with a 40-unit minimum height; other modes
        // use the fixed BKG region as is.
        val reg: Drawable? = if (isHalfSizeUI()) {
            val spriteNinePatch: NinePatchDrawable = atlas.getNinePatchRegion("BKG-NinePatch")
            val ninePatchDrawable = NinePatchDrawable(spriteNinePatch)
            ninePatchDrawable.minHeight = 40f
            ninePatchDrawable
        } else {
            atlas.getRegion("BKG")
        }
        root.setBackground(reg)

        val buttonsTable = VisTable()
        // Half-size wins over mobile: a half-size mobile layout gets 1, full-size mobile 4, and
        // desktop 2.
        val pad = if (isHalfSizeUI()) 1f else if (isMobile()) 4f else 2f
        buttonsTable.defaults().pad(pad)

        // The order of these calls is the left-to-right order of the buttons. The crew, ranked and
        // pokedex builders also store their button in a field for later use.
        buttonsTable.add(createInventoryButton())
        buttonsTable.add(createFriendsButton())
        buttonsTable.add(createCrewButton())
        buttonsTable.add(createTradeHouseButton())
        buttonsTable.add(createAchievementButton())
        buttonsTable.add(createLadderButton())
        buttonsTable.add(createPokedexButton())

        // expandX lets the button row take the full width of the background table.
        root.add(buttonsTable).expandX()

        val collapsibleWidgetRoot = VisTable()
        collapsibleWidgetRoot.add(root)

        // The collapsible widget animates the width of collapsibleWidgetRoot, which holds the
        // background table and its buttons.
        collapsibleWidget = HorizontalCollapsibleWidget(collapsibleWidgetRoot)
        val collapsibleButtonTable = Stack()

        // Mobile and desktop start from opposite arrow images, and openStyle below picks the other
        // image, so the two platforms show their arrows the other way round.
        closeOpenButton = if (isMobile()) {
            createImageButtonFromAtlasWithTintSettingsApplied("BTNArrowOpen")
        } else {
            createImageButtonFromAtlasWithTintSettingsApplied("BTNArrowClose")
        }

        val region = atlas.findRegion("CollapsibleBKG")
        val regionDrawable = TextureRegionDrawable(region)
        // The Stack layers the arrow button's container over the CollapsibleBKG image.
        collapsibleButtonTable.add(VisImage(regionDrawable))
        val container = Container<VisImageButton>(closeOpenButton)

        // Only full-size mobile pins the arrow to the top of the stack and pushes it down 5 units.
        if (isMobile() && !isHalfSizeUI()) {
            container.top().padTop(5f)
        }
        collapsibleButtonTable.add(container)

        closeStyle = closeOpenButton.style
        openStyle = if (isMobile()) {
            createImageButtonStyleFromAtlasWithTintApplied("BTNArrowClose")
        } else {
            createImageButtonStyleFromAtlasWithTintApplied("BTNArrowOpen")
        }

        // The order matters: flip the flag, swap the arrow style to match, persist the new state,
        // then show the first-time tooltip only when the panel has just been expanded.
        closeOpenButton.addListener(object : ChangeListener() {
            override fun changed(event: ChangeListener.ChangeEvent, actor: Actor) {
                collapsibleWidget.isCollapsed = !collapsibleWidget.isCollapsed
                updateCloseOpenButtonStyle()
                saveCollapsedState(collapsibleWidget.isCollapsed)
                
                // Show the first-time info tooltip only if the panel is expanded (not collapsed)
                if (!collapsibleWidget.isCollapsed) {
                    showInfoTooltipIfFirstTime(closeOpenButton, TooltipPosition.RIGHT)
                }
            }
        })

        add(collapsibleWidget)
        add(collapsibleButtonTable)
        
        // Restore the saved collapsed state after all widgets are created
        restoreCollapsedState()
    }
    
    /**
     * Restores the saved collapsed state.
     */
    private fun restoreCollapsedState() {
        // updateCloseOpenButtonStyle reads closeOpenButton and both styles, so this must run after
        // they are assigned, as it does at the end of createContent.
        collapsibleWidget.isCollapsed = getCollapsedState()
        updateCloseOpenButtonStyle()
    }

    private fun createPokedexButton(): VisImageButton? {
        pokedexButton = createImageButtonFromAtlasWithTintSettingsApplied("BTNPokedex")
        pokedexButton.addListener(object : ChangeListener() {
            override fun changed(event: ChangeListener.ChangeEvent, actor: Actor) {
                openPokedexIfPossible()
            }
        })
        // The initial disabled state comes from canNotUsePokedex; handlePlayerPokedexDataChanged
        // re-checks it when the pokedex data changes.
        pokedexButton.setDisabled(ourPlayer.canNotUsePokedex())
        createTooltip("pokedex_tooltip", pokedexButton)
        return pokedexButton
    }

    /**
     * The same check guards the key path, because a disabled button does not stop
     * handleKeyPressed. It returns false without opening anything when the player cannot use the
     * pokedex.
     */
    fun openPokedexIfPossible(): Boolean {
        if (ourPlayer.canNotUsePokedex()) {
            return false
        }
        stage.addActor(pokedexService.getPokedexWindow())
        return true
    }

    private fun createLadderButton(): VisImageButton? {
        rankedButton = createImageButtonFromAtlasWithTintSettingsApplied("BTNPvp")

        rankedButton.addListener(object : ChangeListener() {
            override fun changed(event: ChangeListener.ChangeEvent, actor: Actor) {
                openRankedIfPossible()
            }
        })
        // The tooltip is kept so updateTooltipForRanked can detach it when the queued tiers
        // change.
        rankedTooltip = createTooltip("ranked_tooltip", rankedButton)
        return rankedButton
    }

    /**
     * An empty party is checked first and is the only refusal that shows a chat notice. A disabled
     * button, an active battle or an open map dialog returns false silently.
     */
    private fun openRankedIfPossible(): Boolean {
        if (ourPlayer.party.isEmpty()) {
            ClientModule.getClientNotificationService()
                .showChatNotification(localeService.get("party_needed_for_accessing_ranked_battles"))
            return false
        }
        if (!rankedButton.isDisabled && !ourPlayer.isBattling() && !mapManager.isDialogShown) {
            rankedBattleService.showRankedDialogIfNotShown(stage, ourPlayer)
            return true
        }
        return false
    }

    private fun createInventoryButton(): VisImageButton? {
        val inventoryButton = createImageButtonFromAtlasWithTintSettingsApplied("BTNInventory")
        inventoryButton.addListener(object : ChangeListener() {
            override fun changed(event: ChangeListener.ChangeEvent, actor: Actor) {
                openBagIfPossible()
            }
        })
        createTooltip("bag_tooltip", inventoryButton)
        return inventoryButton
    }

    /**
     * Builds the friends button; its local name is reused from the bag builder but it holds the
     * friends button.
     */
    private fun createFriendsButton(): VisImageButton? {
        val inventoryButton = createImageButtonFromAtlasWithTintSettingsApplied("BTNFriends")
        inventoryButton.addListener(object : ChangeListener() {
            override fun changed(event: ChangeListener.ChangeEvent, actor: Actor) {
                openFriendsDialogIfPossible()
            }
        })
        createTooltip("friends_tooltip", inventoryButton)
        return inventoryButton
    }

    /**
     * Returns true in every case, so the friends key is always treated as handled.
     */
    private fun openFriendsDialogIfPossible(): Boolean {
        this.friendUIManager.handleFriendClick()
        return true
    }

    private fun createCrewButton(): VisImageButton? {
        crewButton = createImageButtonFromAtlasWithTintSettingsApplied("BTNCrew")
        crewButton.addListener(object : ChangeListener() {
            override fun changed(event: ChangeListener.ChangeEvent, actor: Actor) {
                openCrewDialogIfPossible()
            }
        })
        createTooltip("guild_tooltip", crewButton)
        return crewButton
    }

    /**
     * Blocked while battling or while the map shows a dialog; otherwise the crew service toggles
     * its dialog open or closed.
     */
    private fun openCrewDialogIfPossible(): Boolean {
        if (!ourPlayer.isBattling() && !mapManager.isDialogShown) {
            crewDialogService.showOrCloseCrewDialog()
            return true
        }
        return false
    }

    private fun createTradeHouseButton(): VisImageButton? {
        val tradeButton = createImageButtonFromAtlasWithTintSettingsApplied("BTNTradeHouse")
        tradeButton.addListener(object : ChangeListener() {
            override fun changed(event: ChangeListener.ChangeEvent, actor: Actor) {
                openTradeHouseIfPossible()
            }
        })
        createTooltip("trade_house_tooltip", tradeButton)
        return tradeButton
    }

    /**
     * Needs no battle, no open map dialog and a non-empty party. Unlike the ranked check, an empty
     * party gives no notice and just returns false.
     */
    private fun openTradeHouseIfPossible(): Boolean {
        if (!ourPlayer.isBattling() && !mapManager.isDialogShown) {
            val party = ourPlayer.party
            if (!party.isEmpty()) {
                tradeHouseService.showDialog(mapManager, ourPlayer)
                return true
            }
        }
        return false
    }

    /**
     * Looks up the text for key in the shared_messages bundle, attaches it to the actor and sets
     * how long the tooltip takes to fade (0.15 s by default).
     */
    private fun createTooltip(key: String, actorToAttachTo: Actor, padding: Float = 8f, fadeTime: Float = 0.15f): PBOTooltip {
        val tip = UIUtils.setInformationToolTip(localeService.get(key), actorToAttachTo)
        tip.setFadeTime(fadeTime)
        return tip
    }

    private fun createAchievementButton(): VisImageButton? {
        val achievementButton = createImageButtonFromAtlasWithTintSettingsApplied("BTNAchievements")
        achievementButton.addListener(object : ChangeListener() {
            override fun changed(event: ChangeListener.ChangeEvent, actor: Actor) {
                openAchievementsIfPossible()
            }
        })
        createTooltip("achievement_tooltip", achievementButton)
        return achievementButton
    }

    /**
     * Returns true in every case, so the achievements key is always treated as handled.
     */
    private fun openAchievementsIfPossible(): Boolean {
        achievementService.showOrCloseAchievementsAndLeaderboardDialog(
            stage,
            ourPlayer
        )
        return true
    }

    /**
     * Bindings are checked in a fixed order and only the first just-pressed one acts. Its open
     * result is returned, so a refused open also reports the key as unhandled.
     */
    override fun handleKeyPressed(): Boolean {
        if (keyBindingService.isKeyJustPressed(KeyBindingService.CommandType.FRIENDS)) {
            return openFriendsDialogIfPossible()
        }

        if (keyBindingService.isKeyJustPressed(KeyBindingService.CommandType.GUILD)) {
            return openCrewDialogIfPossible()
        }

        if (keyBindingService.isKeyJustPressed(KeyBindingService.CommandType.POKEDEX)) {
            return openPokedexIfPossible()
        }

        if(keyBindingService.isKeyJustPressed(KeyBindingService.CommandType.RANKED)) {
            return openRankedIfPossible()
        }

        if (keyBindingService.isKeyJustPressed(KeyBindingService.CommandType.BAG)) {
            return openBagIfPossible()
        }
        if (keyBindingService.isKeyJustPressed(KeyBindingService.CommandType.ACHIEVEMENTS)) {
            return openAchievementsIfPossible()
        }
        if (keyBindingService.isKeyJustPressed(KeyBindingService.CommandType.TRADING_HOUSE)) {
            return openTradeHouseIfPossible()
        }

        // Not handled here, so the key can be dispatched to other panels
        return false
    }

    /**
     * Returns true in every case; the bag service decides whether to open or close.
     */
    private fun openBagIfPossible(): Boolean {
        bagDialogService.showOrCloseBagDialog()
        return true
    }

    /**
     * Called when the player's pokedex is updated on the client.
     */
    override fun handlePlayerPokedexDataChanged() {
        // Re-checks the same condition used when the button was created, so the button enables as
        // soon as the player can use the pokedex.
        pokedexButton.setDisabled(ourPlayer.canNotUsePokedex())
    }

    /**
     * Starts from a gold tint. Each 1.5 s cycle spends 0.75 s brightening to pale yellow at full
     * alpha and 1.1 scale, then 0.75 s fading to orange at 0.3 alpha and back to scale 1. The
     * cycle ends with a +5/-10/+5 degree wobble of net zero over 0.4 s, added as its own action so
     * it runs during the next cycle.
     */
    fun addGlowActionOnButton() {
        rankedButton.setColor(1.0f, 0.85f, 0.0f, 1.0f)
        val glowAction: RepeatAction? = Actions.forever(
            Actions.sequence(
                Actions.parallel(
                    Actions.color(Color(1.0f, 1.0f, 0.5f, 1.0f), 0.75f),
                    Actions.alpha(1.0f, 0.75f),
                    Actions.scaleTo(1.1f, 1.1f, 0.75f, Interpolation.sineOut)
                ),
                Actions.parallel(
                    Actions.color(Color(1.0f, 0.6f, 0.0f, 1.0f), 0.75f),
                    Actions.alpha(0.3f, 0.75f),
                    Actions.scaleTo(1.0f, 1.0f, 0.75f, Interpolation.sineIn)
                ),
                Actions.run {
                    // Wobble the button at the end of each glow cycle
                    rankedButton.addAction(
                        Actions.sequence(
                            Actions.rotateBy(5f, 0.1f),
                            Actions.rotateBy(-10f, 0.2f),
                            Actions.rotateBy(5f, 0.1f)
                        )
                    )
                }
            )
        )
        rankedButton.addAction(glowAction)
    }

    override fun handleLadderQueueEmptyNotificationMessage(message: NetworkProtocol.NetworkMessage.LadderQueueEmptyNotificationMessage) {
        // Removing a tier that is not in the set changes nothing, but the tooltip is still
        // rebuilt.
        val removedTier = BattleTier.get(message.tierId)
        tiersCurrentlyQueuedForLadderButton.remove(removedTier)
        // Once no tier is queued, the looping glow and any wobble in progress are removed, and
        // tint, scale and rotation return to their defaults so no mid-cycle state stays visible.
        if (tiersCurrentlyQueuedForLadderButton.isEmpty()) {
            rankedButton.clearActions()
            rankedButton.clearActions()
            rankedButton.setColor(1f, 1f, 1f, 1f)
            rankedButton.setScale(1f)
            rankedButton.setRotation(0f)
            rankedButton.color.a = 1f
        }
        updateTooltipForRanked()
    }

    override fun handleSomeoneInLadderQueueNotificationMessage(message: NetworkProtocol.NetworkMessage.LadderSomeoneInQueueNotificationMessage) {
        // The glow starts only when the set goes from empty to non-empty, so later tiers do not
        // add more looping actions on top of it.
        if (tiersCurrentlyQueuedForLadderButton.isEmpty()) {
            tiersCurrentlyQueuedForLadderButton.add(BattleTier.get(message.getTierId()))
            addGlowActionOnButton()
        } else {
            tiersCurrentlyQueuedForLadderButton.add(BattleTier.get(message.getTierId()))
        }
        updateTooltipForRanked()
    }

    /**
     * Detaching first keeps a single tooltip on the button. With tiers queued, the base ranked
     * text is followed by the queued tiers in ordinal order.
     */
    private fun updateTooltipForRanked() {
        if (tiersCurrentlyQueuedForLadderButton.isEmpty()) {
            rankedTooltip.detach()
            rankedTooltip = UIUtils.setInformationToolTip(localeService.get("ranked_tooltip"), rankedButton)
        } else {
            rankedTooltip.detach()
            val tooltipText = localeService.get("ranked_tooltip") + StringUtils.join(tiersCurrentlyQueuedForLadderButton)
            rankedTooltip = UIUtils.setInformationToolTip(tooltipText, rankedButton)
        }
    }

    override fun applyTheme(theme: HUDTheme) {
    }

    /**
     * Acts only when the panel is expanded; it collapses the widget, flips the arrow and saves the
     * collapsed state. show below does the reverse.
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

    private fun updateCloseOpenButtonStyle() {
        // A collapsed panel shows openStyle, the arrow that expands it; an expanded panel shows
        // closeStyle.
        if (collapsibleWidget.isCollapsed) {
            closeOpenButton.setStyle(openStyle)
        } else {
            closeOpenButton.setStyle(closeStyle)
        }
    }

    /**
     * Force the panel to expand/open (if needed) and show the crew unlock tooltip.
     */
    fun showCrewUnlockTooltip(tutorialManager: TutorialManager) {
        // Expand the panel if collapsed
        if (collapsibleWidget.isCollapsed) {
            // These are the same three steps as show(), so the crew button is visible before the
            // tooltip is anchored to it.
            collapsibleWidget.isCollapsed = false
            updateCloseOpenButtonStyle()
            saveCollapsedState(false)
        }

        // These strings come from the COMMON bundle, not from this panel's shared_messages bundle.
        val title = LocaleService.COMMON.get("tooltip.crew_unlocked.title")
        val description = LocaleService.COMMON.get("tooltip.crew_unlocked.description")
        val learnMore = LocaleService.COMMON.get("tooltip.crew_unlocked.learn_more")

        // Anchored below the crew button and dismissed after 10 seconds. Its action button opens
        // the crew tutorial through the tutorialManager passed in.
        TooltipManager.showTooltipWithoutTracking(
            stage = stage,
            targetActor = crewButton,
            position = TooltipPosition.BOTTOM,
            title = title,
            description = description,
            autoDismissSeconds = 10,
            actionButtonText = learnMore,
            onActionButtonClick = {
                tutorialManager.showCrewTutorial()
            }
        )
    }

    companion object {
        /**
         * One bundle shared by every instance, used for the button tooltips, the ranked tooltip
         * and the empty-party notice.
         */
        private val localeService: LocaleService = LocaleService.of("shared_messages")
    }
}
