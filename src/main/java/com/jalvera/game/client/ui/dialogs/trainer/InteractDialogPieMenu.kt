package com.jalvera.game.client.ui.dialogs.trainer

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Input
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.ui.Container
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.utils.Align
import com.kotcrab.vis.ui.util.ActorUtils
import com.kotcrab.vis.ui.widget.VisImage
import com.kotcrab.vis.ui.widget.VisTable
import com.payne.games.piemenu.AnimatedPieMenu
import com.payne.games.piemenu.PieMenu
import com.jalvera.common.network.message.NetworkProtocol
import com.jalvera.game.client.entity.player.OurPlayer
import com.jalvera.game.client.entity.player.manager.DefaultPartyLeaderPokemon
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.network.message.MessageFactory
import com.jalvera.game.client.sound.SoundManager
import com.jalvera.game.client.ui.dialogs.ItemUIUtils
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.UIUtils
import com.jalvera.game.client.ui.dialogs.bag.QuickAccessService
import com.jalvera.game.client.ui.dialogs.hud.TimedLabelManager
import com.jalvera.game.client.ui.dialogs.mood.MoodSelectorDialog
import com.jalvera.game.client.ui.widget.SoundImageButton
import java.util.Locale

fun showPieMenuForOurPlayer(stage: Stage, secondaryStage: Stage, camera: OrthographicCamera, ourPlayer: OurPlayer) {
    // Input coordinates are screen pixels with y pointing down. Unprojecting through the stage
    // camera converts them into stage coordinates, which the menu position needs.
    val screenPos = Vector3(Gdx.input.getX().toFloat(), Gdx.input.getY().toFloat(), 0f)
    stage.getCamera().unproject(screenPos)

    val style = PieMenu.PieMenuStyle()
    // The own-player menu is built larger than the opponent menu, whose value is 120, because it
    // can hold many more buttons.
    val menu = AnimatedPieMenu(UIUtils.getAtlasRegion("wp"), style, 208f, 0f)

    val listOfActors: MutableList<SoundImageButton> = ArrayList()
    // The order in which buttons are added decides their order around the pie: mute first, then
    // quick-access items, mood, and alpha rage when it is available.
    listOfActors.add(getMuteUnMuteAllButton(menu))
    listOfActors.addAll(getAllQuickAccessButtons(menu, ourPlayer, secondaryStage, camera))
    listOfActors.addAll(getMoodQuickAccessButton(menu, ourPlayer))
    listOfActors.addAll(getAlphaRageButton(menu, ourPlayer))

    for (button in listOfActors) {
        menu.addActor(button)
    }

    addCommonMenuActions(menu, listOfActors, stage, screenPos)
}

fun showPieMenuForOpponentPlayer(stage: Stage, opponentDatabaseId: Long, opponentUsername: String) {
    val screenPos = Vector3(Gdx.input.getX().toFloat(), Gdx.input.getY().toFloat(), 0f)
    stage.getCamera().unproject(screenPos)

    val style = PieMenu.PieMenuStyle()
    val menu = AnimatedPieMenu(UIUtils.getAtlasRegion("wp"), style, 120f, 0f)

    val listOfActors: MutableList<SoundImageButton> = ArrayList()
    listOfActors.addAll(getOpponentQuickAccessActionButtons(opponentDatabaseId, opponentUsername, menu))

    for (button in listOfActors) {
        menu.addActor(button)
    }

    addCommonMenuActions(menu, listOfActors, stage, screenPos)
}

fun getOpponentQuickAccessActionButtons(
    opponentDatabaseId: Long,
    opponentUsername: String,
    menu: AnimatedPieMenu
): List<SoundImageButton> {
    val challengeButton: SoundImageButton = getEmptyPieButton()
    UIUtils.setInformationToolTip(
        LocaleService.COMMON.get("challenge_quick_access", opponentUsername),
        challengeButton
    )
    challengeButton.addListener(object : ChangeListener() {
        override fun changed(event: ChangeEvent, actor: Actor) {
            ClientModule.getNetworkService().sendTcp(
                ClientModule.getMessageFactory().getRequestMessage(
                    opponentDatabaseId,
                    NetworkProtocol.NetworkMessage.RequestType.PVP
                )
            )

            menu.animateClosing(1f)
        }
    })
    challengeButton.add(getImageWithHit(challengeButton, getRegion("pie_menu_challenge_icon")))

    val trainerCardButton: SoundImageButton = getEmptyPieButton()
    UIUtils.setInformationToolTip(
        LocaleService.COMMON.get("trainer_card_quick_access", opponentUsername),
        trainerCardButton
    )
    trainerCardButton.addListener(object : ChangeListener() {
        override fun changed(event: ChangeEvent, actor: Actor) {
            ClientModule.getNetworkService().sendTcp(ClientModule.getMessageFactory().getTrainerCardRequestMessage(opponentDatabaseId))
            menu.animateClosing(1f)
        }
    })
    trainerCardButton.add(getImageWithHit(trainerCardButton, getTexture("pie_menu_trainer_card_icon")))

    val tradeButton: SoundImageButton = getEmptyPieButton()
    UIUtils.setInformationToolTip(
        LocaleService.COMMON.get("trade_quick_access", opponentUsername),
        tradeButton
    )
    tradeButton.addListener(object : ChangeListener() {
        override fun changed(event: ChangeEvent, actor: Actor) {
            ClientModule.getNetworkService().sendTcp(
                ClientModule.getMessageFactory().getRequestMessage(
                    opponentDatabaseId,
                    NetworkProtocol.NetworkMessage.RequestType.TRADE
                )
            )

            menu.animateClosing(1f)
        }
    })
    tradeButton.add(getImageWithHit(tradeButton, getRegion("pie_menu_trade_button")))

    val randomBattleChallenge: SoundImageButton = getEmptyPieButton()
    UIUtils.setInformationToolTip(
        LocaleService.COMMON.get("random_challenge_quick_access", opponentUsername),
        randomBattleChallenge
    )
    randomBattleChallenge.addListener(object : ChangeListener() {
        override fun changed(event: ChangeEvent, actor: Actor) {
            ClientModule.getNetworkService().sendTcp(
                ClientModule.getMessageFactory().getRequestMessage(
                    opponentDatabaseId,
                    NetworkProtocol.NetworkMessage.RequestType.RANDOM_PVP
                )
            )

            menu.animateClosing(1f)
        }
    })
    randomBattleChallenge.add(getImageWithHit(randomBattleChallenge, getRegion("pie_menu_random_battle_icon")))

    val pmButton: SoundImageButton = getEmptyPieButton()
    UIUtils.setInformationToolTip(
        LocaleService.COMMON.get("pm_quick_access", opponentUsername),
        pmButton
    )
    pmButton.addListener(object : ChangeListener() {
        override fun changed(event: ChangeEvent, actor: Actor) {
            ClientModule.getChatDialog().setWhisperOption(opponentUsername)

            menu.animateClosing(1f)
        }
    })
    pmButton.add(getImageWithHit(pmButton, getTexture("pie_menu_whisper_icon")))

    val friendButton = getEmptyPieButton()
    UIUtils.setInformationToolTip(
        LocaleService.COMMON.get("add_friend_quick_access", opponentUsername),
        friendButton
    )
    friendButton.addListener(object : ChangeListener() {
        override fun changed(event: ChangeEvent, actor: Actor) {
            ClientModule.getNetworkService().sendTcp(
                ClientModule.getMessageFactory().getFriendActionRequestMessage(
                    NetworkProtocol.NetworkMessage.FriendActionType.P_ADD,
                    opponentDatabaseId
                )
            )

            menu.animateClosing(1f)
        }
    })
    friendButton.add(getImageWithHit(friendButton, getTexture("add_friend_quick_access")))

    // This return order, not the order the buttons were created in, decides their placement around
    // the pie.
    return listOf(
        randomBattleChallenge,
        trainerCardButton,
        challengeButton,
        tradeButton,
        pmButton,
        friendButton
    )
}

private fun getRegion(filename: String): TextureRegionDrawable {
    return UIUtils.getTextureRegion(filename)
}

private fun addCommonMenuActions(
    menu: AnimatedPieMenu,
    listOfActors: List<SoundImageButton>,
    stage: Stage,
    screenPos: Vector3
) {
    menu.addListener(object : InputListener() {
        override fun touchDown(event: InputEvent, x: Float, y: Float, pointer: Int, button: Int): Boolean {
            // x and y here are in the menu's own coordinates. A touch inside the menu's bounds
            // that does not land on a button, such as the background between slices, still closes
            // the menu. Returning false lets the pie menu keep its own touch handling.
            val hit = menu.hit(x, y, true)

            if (!listOfActors.contains(hit)) {
                menu.animateClosing(1f)
            }

            return false
        }
    })

    // The menu must be on the stage before it is positioned. setPosition then overrides
    // centerOnMouse with the unprojected pointer position, and keepWithinStage runs last so it
    // clamps the final position rather than an intermediate one.
    menu.animateOpening(1f)
    stage.addActor(menu)
    menu.centerOnMouse()
    menu.setPosition(screenPos.x, screenPos.y, Align.center)
    ActorUtils.keepWithinStage(menu)

    stage.addListener(object : InputListener() {
        override fun touchDown(event: InputEvent, x: Float, y: Float, pointer: Int, button: Int): Boolean {
            val hit = stage.hit(x, y, true)

            // This closes on any stage touch that lands on neither the pie menu nor one of its
            // buttons. Because button icons report their owning button from hit(), a touch on an
            // icon also counts as a button hit and keeps the menu open here.
            if (hit != menu && !listOfActors.contains(hit)) {
                menu.animateClosing(1f)
                // The listener removes itself so that one listener is not left on the stage for
                // every menu ever opened. Returning false leaves the touch unhandled, so the actor
                // underneath still receives it.
                stage.removeListener(this)
            }

            return false
        }

        // Any key closes the menu, not only ESCAPE. ESCAPE also records the closing time on the
        // map manager. Whichever of keyDown or keyUp arrives first closes the menu and detaches
        // the listener, and returning true consumes that key event.
        override fun keyDown(event: InputEvent?, keycode: Int): Boolean {
            if (keycode == Input.Keys.ESCAPE) {
                ClientModule.getMapMapManager().setUIWindowClosingTimeToNow()
            }
            menu.animateClosing(1f)
            stage.removeListener(this)

            return true
        }

        override fun keyUp(event: InputEvent?, keycode: Int): Boolean {
            if (keycode == Input.Keys.ESCAPE) {
                ClientModule.getMapMapManager().setUIWindowClosingTimeToNow()
            }
            menu.animateClosing(1f)
            stage.removeListener(this)

            return true
        }
    })
}

fun getMoodQuickAccessButton(menu: AnimatedPieMenu, ourPlayer: OurPlayer): List<SoundImageButton> {
    val moodButton: SoundImageButton = getEmptyPieButton()
    UIUtils.setInformationToolTip(
        "Mood",
        moodButton
    )
    moodButton.addListener(object : ChangeListener() {
        override fun changed(event: ChangeEvent, actor: Actor) {
            // The dialog is given the button's stage before the menu closes, while the button is
            // still attached to it.
            MoodSelectorDialog(ourPlayer.unlockedMoodPacks, moodButton.stage, moodButton)
            menu.animateClosing(1f)
        }
    })

    moodButton.add(getImageWithHit(moodButton, getRegion("pie_menu_mood")))

    return listOf(moodButton)
}

fun getHmButton(hmName: String, menu: AnimatedPieMenu): SoundImageButton {
    val button: SoundImageButton = getEmptyPieButton()
    UIUtils.setInformationToolTip(hmName, button)

    // The icon name comes from the HM name. For example, "Rock Smash" becomes
    // "pie_menu_rock_smash", so an atlas region with that exact name must exist.
    val lowerHmName = hmName.replace(" ", "_").lowercase(Locale.getDefault())
    button.add(getImageWithHit(button, getRegion("pie_menu_" + lowerHmName)))

    button.addListener(object : ChangeListener() {
        override fun changed(event: ChangeEvent, actor: Actor) {
            ClientModule.getPlayerManager().useHm(hmName)
            menu.animateClosing(1f)
        }
    })

    return button
}

fun getAllQuickAccessButtons(
    menu: AnimatedPieMenu,
    ourPlayer: OurPlayer,
    secondaryStage: Stage,
    camera: OrthographicCamera
): List<SoundImageButton> {
    val quickAccessService: QuickAccessService = ClientModule.getQuickAccessService()
    // Quick-access keys count down from the list size because the list is reversed before buttons
    // are built. With 3 items, index 0, 1 and 2 get keys 3, 2 and 1. With 10 items, the first
    // button would get 10, which is shown as "ctrl + 0" instead.
    val listOfQuickAccessItemsByItemId = quickAccessService.getAllQuickAccessItems()

    // Slot 10 is bound to the 0 key
    return listOfQuickAccessItemsByItemId.reversed().mapIndexed { index, itemId ->
        getItemButton(
            itemId,
            menu,
            ourPlayer,
            secondaryStage,
            camera,
            if (listOfQuickAccessItemsByItemId.size - index == 10) 0 else listOfQuickAccessItemsByItemId.size - index
        )
    }
}

fun getItemButton(
    itemId: Int,
    menu: AnimatedPieMenu,
    ourPlayer: OurPlayer,
    secondaryStage: Stage,
    camera: OrthographicCamera,
    quickAccessKeyNumber: Int?
): SoundImageButton {
    val button: SoundImageButton = getEmptyPieButton()

    // With no key number, the item gets a plain icon and no "ctrl + n" label.
    if (quickAccessKeyNumber != null) {
        val labelTop: Label = UIUtils.getLabel("ctrl + $quickAccessKeyNumber", "assets/ui/font/Dosis-Bold.ttf", Color.WHITE)
        labelTop.setAlignment(Align.bottom)

        val topContainer = Container(labelTop)
        topContainer.bottom()

        val topPadding = VisTable()
        // This empty 40x40 cell gives the stack a minimum size. The icon and the bottom-aligned
        // key label are layered over it.
        topPadding.add().width(40f).height(40f)

        button.stack(
            topPadding,
            Container(getImageWithHit(button, TextureRegionDrawable(ItemUIUtils.getItemIcon(itemId)))),
            topContainer
        ).expand()
    } else {
        button.add(getImageWithHit(button, TextureRegionDrawable(ItemUIUtils.getItemIcon(itemId))))
    }

    button.addListener(object : ChangeListener() {
        override fun changed(event: ChangeEvent, actor: Actor) {
            // Bag contents, the player's ability to proceed and battle state are checked when the
            // button is clicked, not when the menu is built. If the item cannot be used, a timed
            // notice is shown instead of sending a message.
            if (ourPlayer.getBag().hasItem(itemId) && ourPlayer.canProceed() && !ourPlayer.isBattling()) {
                val messageFactory: MessageFactory = ClientModule.getMessageFactory()
                ClientModule.getNetworkService().sendTcp(
                    messageFactory.getBagItemUseMessage(
                        itemId,
                        NetworkProtocol.NetworkMessage.BagItemUseSource.VIA_BAG
                    )
                )
            } else {
                TimedLabelManager.getInstance(secondaryStage, camera).createAndAddTimedLabel(
                    LocaleService.COMMON.get(
                        "item_not_in_bag",
                        ItemUIUtils.getTranslatedReadableName(itemId)
                    ), ourPlayer
                )
            }
            // The menu closes whether or not the item was used.
            menu.animateClosing(1f)
        }
    })

    ItemUIUtils.addItemTooltip(itemId, button)
    return button
}

private fun getMuteUnMuteAllButton(menu: AnimatedPieMenu): SoundImageButton {
    val button: SoundImageButton = getEmptyPieButton()

    val soundManager: SoundManager = ClientModule.getSoundManager()
    val informationLabel = InformationLabel("", Label.LabelStyle(UIUtils.getLabelStyle("assets/ui/font/monospace_12.ttf", Color.WHITE)))
    UIUtils.createTooltipAndAttachToActor(informationLabel.container, button)

    val soundButtonImage: VisImage
    // The icon shows the action a click will perform, not the current state, so a muted manager
    // shows the unmute icon.
    if (soundManager.isMuted) {
        soundButtonImage = getImageWithHit(button, getTexture("pie_menu_unmute"))
        button.add(soundButtonImage)
        informationLabel.setText(LocaleService.COMMON.get("unmute-all"))
    } else {
        soundButtonImage = getImageWithHit(button, getTexture("pie_menu_mute"))
        button.add(soundButtonImage)
        informationLabel.setText(LocaleService.COMMON.get("mute-all"))
    }

    button.addListener(object : ChangeListener() {
        override fun changed(event: ChangeEvent, actor: Actor) {
            // Mute state is read again when the button is clicked, so the toggle stays correct
            // even if sound was muted elsewhere after the menu was built.
            if (soundManager.isMuted) {
                soundManager.isMuted = false
                soundButtonImage.drawable = getTexture("pie_menu_mute")
                informationLabel.setText(LocaleService.COMMON.get("mute-all"))
            } else {
                soundManager.isMuted = true
                soundButtonImage.drawable = getTexture("pie_menu_unmute")
                informationLabel.setText(LocaleService.COMMON.get("unmute-all"))
            }
            menu.animateClosing(1f)
        }
    })

    return button
}

fun getImageWithHit(button: SoundImageButton, textureRegion: TextureRegionDrawable): VisImage {
    return object : VisImage(textureRegion) {
        // Hits on the icon count as hits on the owning button
        override fun hit(x: Float, y: Float, touchable: Boolean): Actor? {
            return if (super.hit(x, y, touchable) != null) button else null
        }
    }
}

private fun getEmptyPieButton(): SoundImageButton {
    // The button loads its textures through getTexture, the same source used for the pie icons.
    return UIUtils.getSoundImageButtonWithoutChecked("pie_button") { filename: String -> getTexture(filename) }
}

internal fun getTexture(name: String): TextureRegionDrawable {
    return UIUtils.getTextureRegion(name)
}

fun getAlphaRageButton(menu: AnimatedPieMenu, ourPlayer: OurPlayer): List<SoundImageButton> {
    // Only offered when the party leader pokemon is an alpha
    val partyLeader = ourPlayer.partyLeaderPokemon
    // Only an alpha DefaultPartyLeaderPokemon gets this button. The type check also smart-casts
    // partyLeader for the rage calls below.
    if (partyLeader == null || partyLeader !is DefaultPartyLeaderPokemon || !partyLeader.isAlpha) {
        return emptyList()
    }

    val rageButton: SoundImageButton = getEmptyPieButton()

    // Get tooltip text based on rage state and cooldown
    val cooldownRemaining =
        partyLeader.rageCooldownRemaining
    val tooltipText: String?
    if (cooldownRemaining > 0) {
        // The remaining cooldown is truncated, not rounded, for display; for example, 12.7 is
        // shown as 12.
        tooltipText = LocaleService.COMMON.get("alpha_rage_cooldown", cooldownRemaining.toInt())
    } else if (!partyLeader.canActivateRage()) {
        tooltipText = LocaleService.COMMON.get("alpha_rage_active")
    } else {
        tooltipText = LocaleService.COMMON.get("alpha_rage_mode")
    }

    UIUtils.setInformationToolTip(tooltipText, rageButton)

    // Add rage icon
    rageButton.add(getImageWithHit(rageButton, TextureRegionDrawable(UIUtils.getAtlasRegion("alpha_icon_24"))))

    // Add listener for rage activation
    rageButton.addListener(object : ChangeListener() {
        override fun changed(event: ChangeEvent, actor: Actor) {
            // Rage eligibility is checked again at click time because the cooldown or active state
            // may have changed since the tooltip was built. The menu closes in either case.
            if (partyLeader.canActivateRage()) {
                partyLeader.activateRageModeWithNetwork(ourPlayer.databaseId)
            }
            menu.animateClosing(1f)
        }
    })

    return listOf(rageButton)
}
