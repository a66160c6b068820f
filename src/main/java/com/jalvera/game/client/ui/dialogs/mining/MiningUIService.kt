/*
 * Drives the client side of mining: requestDialogOpen remembers an anchor actor and asks the
 * server for miner info, and the response handler either builds a MiningRadarDialog on the stage
 * or refreshes the open one. The dialog shows tier, level and experience, a scrollable table of
 * mining sites, and the current pickaxe and skin with buttons that open selection popups. Choices
 * in those popups lock the dialog and send change requests over TCP; the matching response
 * handlers redraw the pickaxe area and unlock it. Other handlers answer hammering, loot, level-up
 * and other players' hammer messages with sounds, pickaxe drawing and notifications.
 */
package com.jalvera.game.client.ui.dialogs.mining

import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.ui.Container
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.Array
import com.badlogic.gdx.utils.Pools
import com.kotcrab.vis.ui.layout.FlowGroup
import com.kotcrab.vis.ui.widget.VisImage
import com.kotcrab.vis.ui.widget.VisProgressBar
import com.kotcrab.vis.ui.widget.VisSelectBox
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.common.mining.PickaxeType
import com.jalvera.common.mining.PlayerMiningTier
import com.jalvera.common.network.message.NetworkProtocol
import com.jalvera.common.utils.DateTimeProvider
import com.jalvera.game.client.assets.data.PickaxeSkinDataWrapper
import com.jalvera.game.client.entity.player.OurPlayer
import com.jalvera.game.client.entity.player.npc.MiningOreNpc
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.map.MapManager
import com.jalvera.game.client.map.MapMetadataProvider
import com.jalvera.game.client.ui.dialogs.DialogColors
import com.jalvera.game.client.ui.dialogs.ItemUIUtils
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.PBOWindow
import com.jalvera.game.client.ui.dialogs.UIUtils
import com.jalvera.game.client.util.V2UI
import com.jalvera.game.client.util.applyStyleToNinePatchPopupWindowWithoutAddingCloseButton
import com.jalvera.game.client.util.positionBasedOnTarget
import com.jalvera.game.client.util.toPBOLabel

import ktx.actors.onChange

import org.joda.time.Duration

import javax.inject.Inject
import javax.inject.Singleton

/**
 * Value meaning no pickaxe skin, the same -1 the dialog stores for an unset skin and sends to
 * request the default skin.
 */
private const val NO_PICKAXE_SKIN_ID = -1

/**
 * Value meaning no pickaxe item, the same -1 the dialog's pickaxeItemId starts with.
 */
private const val NO_PICKAXE_ITEM_ID = -1

/**
 * A singleton, so the one dialog reference and the remembered anchor actor are shared by every
 * message handler below.
 */
@Singleton
class MiningUIService @Inject constructor(private val mapManager: MapManager) {
    /**
     * Set by requestDialogOpen and read when the info response creates the dialog; if it is still
     * null the dialog centers itself instead.
     */
    private var buttonToPositionBasedOn: Actor? = null
    /**
     * The open dialog or null; the dialog's closing action resets it, so the next info response
     * builds a fresh window.
     */
    private var miningRadarDialog: MiningRadarDialog? = null
    private val soundManager = ClientModule.getSoundManager()
    /**
     * Skin data loaded once; the keys of its skin map are the item ids that the skin popup treats
     * as pickaxe skins.
     */
    private val pickaxeSkinDataWrapper = UIUtils.getAsset("pickaxe_skin", PickaxeSkinDataWrapper::class.java)

    /**
     * Only sends the request; the dialog appears later, when handleMinerDataInfoResponseMessage
     * runs with the server's answer.
     */
    fun requestDialogOpen(buttonToPositionBasedOn: Actor) {
        this.buttonToPositionBasedOn = buttonToPositionBasedOn
        networkService.sendTcp(messageFactory.getMinerInfoRequestMessage())
    }

    /**
     * The first response creates the dialog and adds it to the stage; responses that arrive while
     * it is open rebuild its content in place rather than stacking a second window.
     */
    fun handleMinerDataInfoResponseMessage(message: NetworkProtocol.NetworkMessage.MiningDataInfoResponseMessage, stage: Stage, ourPlayer: OurPlayer) {
        if (miningRadarDialog == null) {
            miningRadarDialog = MiningRadarDialog(message = message, ourPlayer = ourPlayer, positionBasedOn = buttonToPositionBasedOn).also { radar ->
                radar.addClosingAction { miningRadarDialog = null }
                stage.addActor(radar)
            }
        } else {
            miningRadarDialog!!.updateContentRoot(message)
        }
    }

    /**
     * The ore's hammer state updates only if the npc is on the map and is a MiningOreNpc; our
     * pickaxe is drawn and the sound played in every case.
     */
    fun handleOreHammerSuccessMessage(oreHammeredSuccessMessage: NetworkProtocol.NetworkMessage.OreHammeredSuccessMessage, secondaryStage: Stage, gameCamera: OrthographicCamera) {
        mapManager.getNpcPlayer(oreHammeredSuccessMessage.npcId).ifPresent { npc ->
            if (npc is MiningOreNpc) {
                npc.handleHammered(oreHammeredSuccessMessage.totalTimesHammered, oreHammeredSuccessMessage.totalAttemptsRequiredToBreakTheRock)
            }
        }

        mapManager.addAndDrawOurPickaxe(oreHammeredSuccessMessage.pickaxeItemId, oreHammeredSuccessMessage.pickaxeSkinId, secondaryStage, gameCamera)
        soundManager.playPickAxeSound()
    }

    fun handleOreLootFailureMessage() {
        soundManager.playOreLootFailureSound()
        ClientModule.getClientNotificationService().showChatNotification("Debug: Could not loot anything from ore.") // FIXME - Localization
    }

    fun handleOreLootSuccessMessage() {
        soundManager.playOreLootSuccessSound()
    }

    /**
     * Success redraws the pickaxe area with the server-confirmed item id; both branches unlock the
     * dialog and post a chat notice, and the safe calls skip the dialog if it was closed
     * meanwhile.
     */
    fun handlePickaxeChangeResponseMessage(pickaxeChangeResponseMessage: NetworkProtocol.NetworkMessage.PickaxeChangeResponseMessage) {
        if (pickaxeChangeResponseMessage.success) {
            miningRadarDialog?.enableAfterPickaxeChangeAfterSuccess(pickaxeItemId = pickaxeChangeResponseMessage.pickaxeItemId)
            ClientModule.getClientNotificationService().showChatNotification(LocaleService.COMMON["pickaxe_change_success"])
        } else {
            miningRadarDialog?.enableAfterPickaxeChangeFailure()
            ClientModule.getClientNotificationService().showChatNotification(LocaleService.COMMON["pickaxe_change_failure"])
        }
    }

    /**
     * A successful reply without a skin id means the skin went back to default, so the no-argument
     * overload stores -1 instead of a skin id.
     */
    fun handlePickaxeSkinChangeResponseMessage(pickaxeSkinChangeResponseMessage: NetworkProtocol.NetworkMessage.PickaxeSkinChangeResponseMessage) {
        if (pickaxeSkinChangeResponseMessage.success) {
            if (pickaxeSkinChangeResponseMessage.hasPickaxeSkinId()) {
                miningRadarDialog?.enableAfterPickaxeSkinChangeAfterSuccess(pickaxeSkinChangeResponseMessage.pickaxeSkinId)
            } else {
                miningRadarDialog?.enableAfterPickaxeSkinChangeAfterSuccess()
            }
            ClientModule.getClientNotificationService().showChatNotification(LocaleService.COMMON["pickaxe_skin_change_success"])
        } else {
            miningRadarDialog?.enableAfterPickaxeSkinChangeFailure()
            ClientModule.getClientNotificationService().showChatNotification(LocaleService.COMMON["pickaxe_skin_change_failure"])
        }
    }

    fun handleUnassignedPickaxeMessage() {
        ClientModule.getClientNotificationService().showChatNotification(LocaleService.COMMON["unassigned_pickaxe"])
    }

    /**
     * The level from the message is passed as the argument of the miner_level_up locale string.
     */
    fun handleMinerLevelUpMessage(message: NetworkProtocol.NetworkMessage.MinerLevelUpMessage) {
        ClientModule.getClientNotificationService().showNotification(LocaleService.COMMON["miner_level_up", message.level])
    }

    /**
     * Draws another player's pickaxe, keyed by enemyId, with the item and skin ids from the
     * message.
     */
    fun handleEnemyOreHammerMessage(message: NetworkProtocol.NetworkMessage.EnemyOreHammerMessage, secondaryStage: Stage, gameCamera: OrthographicCamera) {
        mapManager.addOtherPlayerPickaxe(message.pickaxeItemId, message.pickaxeSkinId, message.enemyId, secondaryStage, gameCamera)
    }

    /**
     * Inner class so it can use the service's pickaxeSkinDataWrapper. pickaxeItemId and
     * pickaxeSkinId keep the current choices between redraws, with -1 meaning none, and the
     * enableAfter methods update them from server responses.
     */
    inner class MiningRadarDialog(positionBasedOn: Actor?, message: NetworkProtocol.NetworkMessage.MiningDataInfoResponseMessage, val ourPlayer: OurPlayer) : PBOWindow() {
        /**
         * Holds every section of the dialog; updateContentRoot clears and refills it for each info
         * message.
         */
        private val contentRoot = VisTable()
        /**
         * Reused for the pickaxe and skin area; updatePickaxeTable clears and refills it, so a
         * change response can redraw that area without rebuilding the whole dialog.
         */
        private val pickaxeRoot = VisTable()
        private var pickaxeItemId = -1
        private var pickaxeSkinId = -1

        /**
         * Content is built and packed before sizing, so the computation below sees real preferred
         * sizes.
         */
        init {
            background = V2UI.getBackgroundForDialogsWithTint()
            updateContentRoot(message)
            add(contentRoot).pad(12f)
            padTop(16f)
            val titleTable =
                    this.addCenteredTitleWithCloseButtonCommon(
                        LocaleService.COMMON["mining_toolkit"].toPBOLabel("assets/ui/font/toxigenesis.ttf", 18, DialogColors.TITLE),
                        -8, 20
                    )
            this.updateCloseButtonStyle(V2UI.closeButtonStyle())
            this.applyStyleToNinePatchPopupWindowWithoutAddingCloseButton()
            pack()
            // Width is the largest of the title width, the content width plus 20 of padding, and a
            // floor of 620; for example a 300 title and 840 content give 860.
            val computedWidth = titleTable.prefWidth.coerceAtLeast(contentRoot.prefWidth + 20f).coerceAtLeast(620f)
            // Height stacks the content, the title and the 16 of top padding.
            val computedHeight = contentRoot.prefHeight + titleTable.prefHeight + 16f
            setSize(computedWidth, computedHeight)
            // With an anchor the window is placed relative to that actor, otherwise it is
            // centered.
            if (positionBasedOn != null) {
                positionBasedOnTarget(positionBasedOn)
            } else {
                centerWindow()
            }
        }

        /**
         * Rebuilds all sections from the message in order: spacer, player info, separator, sites
         * table, separator, pickaxe bar. The pickaxe section is the shared pickaxeRoot, so each
         * rebuild moves it into a fresh bar table.
         */
        fun updateContentRoot(message: NetworkProtocol.NetworkMessage.MiningDataInfoResponseMessage) {
            contentRoot.clear()
            contentRoot.add().height(12f).row()
            contentRoot.add(createPlayerInfoTable(message)).row()
            V2UI.add2PixelSeparator(contentRoot, false).expandX().width(830f).row()
            contentRoot.add(createSitesDataTable(message)).width(840f).row()
            V2UI.add2PixelSeparator(contentRoot, false).expandX().width(830f).row()
            contentRoot.add(createScanAndPickaxeBar(message))
        }

        private fun createScanAndPickaxeBar(message: NetworkProtocol.NetworkMessage.MiningDataInfoResponseMessage): VisTable {
            val root = VisTable()
            val title = (LocaleService.COMMON["pickaxe"])
                .toPBOLabel(font = "assets/ui/font/toxigenesis.ttf", 16, DialogColors.SECONDARY_HEADER).also {
                    it.setAlignment(Align.center)
                }

            root.add(title).expandX().center().row()
            root.add().height(10f).row()
            // takeIf yields null when the message has no skin id; updatePickaxeTable then keeps
            // the stored skin id and shows the skin column as not assigned.
            val pickaxeTable = updatePickaxeTable(message.pickaxeItemId, message.pickaxeSkinId.takeIf { message.hasPickaxeSkinId() })
            root.add(pickaxeTable)
            val scanButtonTable = createScanButtonTable(message)
            root.add(scanButtonTable)
            return root
        }

        private fun createScanButtonTable(message: NetworkProtocol.NetworkMessage.MiningDataInfoResponseMessage): VisTable {
            return VisTable()
        }

        /**
         * Clears pickaxeRoot and fills it with two columns, pickaxe and skin, each holding a
         * header, icon, name and change button. The stored item id is always overwritten; the
         * stored skin id only when a non-null id is passed.
         */
        private fun updatePickaxeTable(pickaxeItemId: Int, pickaxeSkinId: Int?): VisTable {
            pickaxeRoot.clear()
            this.pickaxeItemId = pickaxeItemId
            if (pickaxeSkinId != null) {
                this.pickaxeSkinId = pickaxeSkinId
            }
            val pickaxeTable = VisTable()
            val pickaxeSkinTable = VisTable()
            val pickaxeLabel = LocaleService.COMMON["selected_pickaxe"].toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 14, DialogColors.WARNING)
            val pickaxeSkinLabel = LocaleService.COMMON["selected_pickaxe_skin"].toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 14, DialogColors.WARNING)

            pickaxeTable.add(pickaxeLabel).row()
            pickaxeTable.add().height(5f).row()
            pickaxeSkinTable.add(pickaxeSkinLabel).row()
            pickaxeSkinTable.add().height(5f).row()
            // An item id that maps to PickaxeType.UNKNOWN shows the missing_pickaxe icon and a red
            // not_assigned label instead of the item's own icon and name.
            val pickaxeType = PickaxeType.getPickaxeTypeByPickaxeItemId(pickaxeItemId)
            val (pickaxeIcon, pickaxeLabelName) = if (pickaxeType == PickaxeType.UNKNOWN) {
                ItemUIUtils.getItemIcon("missing_pickaxe") to LocaleService.COMMON["not_assigned"].toPBOLabel(font = "assets/ui/font/Tauri-Regular.ttf", 13, DialogColors.ERROR)
            } else {
                ItemUIUtils.getItemIcon(pickaxeItemId) to ItemUIUtils.getTranslatedName(pickaxeItemId).toPBOLabel(font = "assets/ui/font/Tauri-Regular.ttf", 13, DialogColors.SUCCESS)
            }
            // A skin counts as assigned only when it is non-null and not -1; an assigned skin
            // without its own icon falls back to the missing_pickaxe icon but still shows its
            // translated name.
            val (pickaxeSkinIcon, pickaxeSkinLabelName) = if (pickaxeSkinId != null && pickaxeSkinId != -1) {
                if (ItemUIUtils.hasIcon(pickaxeSkinId)) {
                    ItemUIUtils.getItemIcon(pickaxeSkinId) to ItemUIUtils.getTranslatedName(pickaxeSkinId).toPBOLabel(font = "assets/ui/font/Tauri-Regular.ttf", 13, DialogColors.SUCCESS)
                } else {
                    ItemUIUtils.getItemIcon("missing_pickaxe") to ItemUIUtils.getTranslatedName(pickaxeSkinId).toPBOLabel(font = "assets/ui/font/Tauri-Regular.ttf", 13, DialogColors.SUCCESS)
                }
            } else {
                ItemUIUtils.getItemIcon("missing_pickaxe") to LocaleService.COMMON["not_assigned"].toPBOLabel(font = "assets/ui/font/Tauri-Regular.ttf", 13, DialogColors.ERROR)
            }
            pickaxeTable.add(VisImage(pickaxeIcon)).height(30f).row()
            pickaxeTable.add().height(5f).row()
            pickaxeSkinTable.add(VisImage(pickaxeSkinIcon)).height(30f).row()
            pickaxeSkinTable.add().height(5f).row()
            pickaxeTable.add(pickaxeLabelName).row()
            pickaxeTable.add().height(5f).row()
            pickaxeSkinTable.add(pickaxeSkinLabelName).row()
            pickaxeSkinTable.add().height(5f).row()
            val selectButton = V2UI.SquareTextButtonBuilder().apply {
                text = LocaleService.COMMON["change_pickaxe"]
                fontSize = 14
                fontPath = "assets/ui/font/Tauri-Regular.ttf"
                tintColor = DialogColors.INFO
            }.build()
            // The listener checks the bag first and opens the selection popup only when a pickaxe
            // is owned.
            selectButton.addListener(MiningRadarPickaxeTableCheckListener(this))
            val selectButtonSize = V2UI.calculateOptimalButtonSize(selectButton)
            val changeSkinButton = V2UI.SquareTextButtonBuilder().apply {
                text = LocaleService.COMMON["change_pickaxe_skin"]
                fontSize = 14
                fontPath = "assets/ui/font/Tauri-Regular.ttf"
                fontColor = DialogColors.TEXT_PRIMARY
                tintColor = DialogColors.INFO
            }.build()
            // The lambda captures this call's argument, so a null skin id becomes -1 and the popup
            // treats it as no current skin.
            changeSkinButton.onChange { showSelectPickaxeSkinPopup(pickaxeSkinId ?: -1) }
            val changeSkinButtonSize = V2UI.calculateOptimalButtonSize(changeSkinButton)
            pickaxeTable.add(selectButton).size(selectButtonSize.x, selectButtonSize.y).row()
            pickaxeTable.add().height(5f).row()
            pickaxeSkinTable.add(changeSkinButton).size(changeSkinButtonSize.x, changeSkinButtonSize.y).row()
            pickaxeSkinTable.add().height(5f).row()
            // Two 100-wide columns separated by a 60-wide empty cell.
            pickaxeRoot.add(pickaxeTable).width(100f)
            pickaxeRoot.add().width(60f)
            pickaxeRoot.add(pickaxeSkinTable).width(100f)

            return pickaxeRoot
        }

        /**
         * Builds a popup on the dialog's stage with the pickaxe chooser. The closing action is
         * added to the radar dialog, not the popup, so closing the radar also fades this popup.
         */
        fun showSelectPickaxePopup() {
            val window = PBOWindow()
            stage.addActor(window.fadeIn())
            window.background = V2UI.getBackgroundForDialogsWithTint()
            val content = createSelectPickaxeContent(window)
            window.add(content).pad(12f)
            window.padTop(16f)
            val titleTable =
                    window.addCenteredTitleWithCloseButtonCommon(
                        LocaleService.COMMON["select_pickaxe"].toPBOLabel("assets/ui/font/toxigenesis.ttf", 16, DialogColors.TITLE),
                        -8, 20
                    )
            window.updateCloseButtonStyle(V2UI.closeButtonStyle())
            addClosingAction { window.fadeOut() }
            window.applyStyleToNinePatchPopupWindowWithoutAddingCloseButton()
            window.pack()
            window.closeDialogWhenClickedOutside()
            // Same sizing rule as the main dialog with a floor of 250: the widest of title,
            // content plus 20, and 250.
            val computedWidth = titleTable.prefWidth.coerceAtLeast(content.prefWidth + 20f).coerceAtLeast(250f)
            val computedHeight = content.prefHeight + titleTable.prefHeight + 16f
            window.setSize(computedWidth, computedHeight)
        }

        /**
         * Same window recipe as showSelectPickaxePopup; pickaxeSkinId is the current skin, -1 for
         * none, and decides whether the reset button is offered and enabled.
         */
        fun showSelectPickaxeSkinPopup(pickaxeSkinId: Int) {
            val window = PBOWindow()
            stage.addActor(window.fadeIn())
            window.background = V2UI.getBackgroundForDialogsWithTint()
            val content = createSelectPickaxeSkinContent(window, pickaxeSkinId)
            window.add(content).pad(12f)
            window.padTop(16f)
            val titleTable =
                    window.addCenteredTitleWithCloseButtonCommon(
                        LocaleService.COMMON["select_pickaxe_skin"].toPBOLabel("assets/ui/font/toxigenesis.ttf", 16, DialogColors.TITLE),
                        -8, 20
                    )
            window.updateCloseButtonStyle(V2UI.closeButtonStyle())
            addClosingAction { window.fadeOut() }
            window.applyStyleToNinePatchPopupWindowWithoutAddingCloseButton()
            window.pack()
            window.closeDialogWhenClickedOutside()
            val computedWidth = titleTable.prefWidth.coerceAtLeast(content.prefWidth + 20f).coerceAtLeast(250f)
            val computedHeight = content.prefHeight + titleTable.prefHeight + 16f
            window.setSize(computedWidth, computedHeight)
        }

        /**
         * Lists only bag items whose ids appear in some PickaxeType's itemIds, wrapped as
         * PickaxeTranslateData whose toString gives the select box its display text.
         */
        private fun createSelectPickaxeContent(window: PBOWindow): VisTable {
            val root = VisTable()
            val pickaxeArray: Array<PickaxeTranslateData> = Array()
            val items = ourPlayer.bag.items
            val matchedItems = items.filter { item ->
                PickaxeType.entries.flatMap { it.itemIds }.contains(item.id)
            }

            matchedItems.map { ItemUIUtils.getItemData(it.id) }
                    .map { PickaxeTranslateData(ItemUIUtils.getTranslatedName(it.itemId), it.itemId, ItemUIUtils.getTranslatedDescription(it.itemId)) }
                    .forEach { pickaxeArray.add(it) }

            val defaultSelectBoxStyle = UIUtils.getDefaultSelectBoxStyle(UIUtils.getFont("assets/ui/font/Dosis-Bold.ttf"))
            val pickaxeSelector = VisSelectBox<PickaxeTranslateData>(defaultSelectBoxStyle)
            pickaxeSelector.setItems(pickaxeArray)
            val descriptionLabel = "".toPBOLabel(font = "assets/ui/font/Tauri-Regular.ttf", 13, DialogColors.TEXT_PRIMARY)
            descriptionLabel.setWrap(true)
            // The safe call covers an empty select box, where selected is null and the label is
            // blanked.
            pickaxeSelector.onChange {
                descriptionLabel.setText(pickaxeSelector.selected?.translatedDescription ?: "")
            }
            val selectButton = V2UI.SquareTextButtonBuilder().apply {
                text = LocaleService.COMMON["select"]
                fontSize = 14
                fontPath = "assets/ui/font/Tauri-Regular.ttf"
                fontColor = DialogColors.TEXT_PRIMARY
                tintColor = DialogColors.SUCCESS
            }.build()
            // Does nothing without a selection; otherwise locks the radar dialog, sends the change
            // request and fades only the popup, leaving the dialog waiting for
            // handlePickaxeChangeResponseMessage.
            selectButton.onChange {
                val selected = pickaxeSelector.selected ?: return@onChange
                setCanClose(false)
                networkService.sendTcp(messageFactory.getPickaxeChangeRequestMessage(selected.itemId))
                window.fadeOut()
            }
            val selectButtonSize = V2UI.calculateOptimalButtonSize(selectButton)
            root.add().height(6f).row()
            root.add(pickaxeSelector).width(160f).row()
            root.add().height(2f).row()
            root.add(descriptionLabel).width(200f).row()
            root.add().height(4f).row()
            root.add(selectButton).size(selectButtonSize.x, selectButtonSize.y).row()
            // With no owned pickaxe nothing is selected, so the description stays empty and the
            // select button returns early.
            if (pickaxeArray.notEmpty()) {
                pickaxeSelector.selectedIndex = 0
                // Fire a change event so the description of the first entry is shown
                pickaxeSelector.fire(Pools.obtain<ChangeListener.ChangeEvent?>(ChangeListener.ChangeEvent::class.java))
            }
            return root
        }

        /**
         * Skins are bag items whose ids are keys of the skin data map. With none owned the popup
         * shows a no_pickaxe_skin message and adds the reset button only when a skin is currently
         * set.
         */
        private fun createSelectPickaxeSkinContent(window: PBOWindow, pickaxeSkinId: Int): VisTable {
            val root = VisTable()
            val allPickaxeSkinsInGame = pickaxeSkinDataWrapper.getPickaxeSkinDataMap().keys
            val items = ourPlayer.bag.items
            val matchedItems = items.filter { allPickaxeSkinsInGame.contains(it.id) }
                    .map { ItemUIUtils.getItemData(it.id) }
            val defaultSelectBoxStyle = UIUtils.getDefaultSelectBoxStyle(UIUtils.getFont("assets/ui/font/Dosis-Bold.ttf"))
            val pickaxeSkinSelector = VisSelectBox<PickaxeSkin>(defaultSelectBoxStyle)
            pickaxeSkinSelector.setItems(Array(matchedItems.map { PickaxeSkin(itemId = it.itemId, name = ItemUIUtils.getTranslatedName(it.itemId)) }.toTypedArray()))
            val setToDefaultButton = V2UI.SquareTextButtonBuilder().apply {
                text = LocaleService.COMMON["set_to_default_skin"]
                fontSize = 14
                fontPath = "assets/ui/font/Tauri-Regular.ttf"
                fontColor = DialogColors.TEXT_PRIMARY
                tintColor = DialogColors.WARNING
            }.build()
            // Sends -1 as the skin id, the same value the dialog stores for no skin, then locks
            // the dialog and fades the popup.
            setToDefaultButton.onChange {
                setCanClose(false)
                networkService.sendTcp(messageFactory.getPickaxeSkinChangeRequestMessage(-1))
                window.fadeOut()
            }
            val setToDefaultButtonSize = V2UI.calculateOptimalButtonSize(setToDefaultButton)

            // Early return, so everything below can assume at least one owned skin.
            if (matchedItems.isEmpty()) {
                root.add().height(4f).row()
                root.add(LocaleService.COMMON["no_pickaxe_skin"].toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 14, DialogColors.TEXT_PRIMARY).apply { setWrap(true) })
                        .pad(2f).width(200f).row()
                root.add().height(4f).row()
                if (pickaxeSkinId != -1) {
                    root.add(setToDefaultButton).size(setToDefaultButtonSize.x, setToDefaultButtonSize.y).row()
                }
                return root
            }
            val selectButton = V2UI.SquareTextButtonBuilder().apply {
                text = LocaleService.COMMON["select"]
                fontSize = 14
                fontPath = "assets/ui/font/Tauri-Regular.ttf"
                fontColor = DialogColors.TEXT_PRIMARY
                tintColor = DialogColors.SUCCESS
            }.build()
            // Ignored without a selection; otherwise locks the radar dialog until
            // handlePickaxeSkinChangeResponseMessage unlocks it.
            selectButton.onChange {
                val selected = pickaxeSkinSelector.selected ?: return@onChange
                setCanClose(false)
                networkService.sendTcp(messageFactory.getPickaxeSkinChangeRequestMessage(selected.itemId))
                window.fadeOut()
            }
            val selectButtonSize = V2UI.calculateOptimalButtonSize(selectButton)
            pickaxeSkinSelector.setDisabled(matchedItems.isEmpty())
            selectButton.setDisabled(matchedItems.isEmpty())
            // Reset is disabled when the current skin is -1, since there is no skin to clear.
            setToDefaultButton.setDisabled(pickaxeSkinId == -1)
            root.add().height(6f).row()
            // colspan(2) lets the selector span the select and reset buttons placed side by side
            // below it.
            root.add(pickaxeSkinSelector).width(160f).colspan(2).row()
            root.add().height(2f).row()
            root.add().height(4f).row()
            root.add(selectButton).size(selectButtonSize.x, selectButtonSize.y)
            root.add(setToDefaultButton).size(setToDefaultButtonSize.x, setToDefaultButtonSize.y).row()
            // Index 0 exists because of the early return; the pooled change event reaches any
            // change listeners attached to the box.
            pickaxeSkinSelector.selectedIndex = 0
            pickaxeSkinSelector.fire(Pools.obtain<ChangeListener.ChangeEvent?>(ChangeListener.ChangeEvent::class.java))
            return root
        }

        /**
         * The tier is looked up from its id and drives the logo, with level and experience below
         * it.
         */
        private fun createPlayerInfoTable(message: NetworkProtocol.NetworkMessage.MiningDataInfoResponseMessage): VisTable {
            val root = VisTable()
            val playerTier = PlayerMiningTier.get(message.playerMiningTierId)
            root.add(createLogoTable(playerTier)).row()
            root.add(createPlayerDataTable(message)).center().row()
            return root
        }

        /**
         * Builds a header row and one row per site in a vertical FlowGroup inside a scroll pane.
         * Column widths derive from width: 130 for name, cycle start, attempt and cooldown, 195
         * for state, 65 for ores, each followed by an 8 spacer.
         */
        private fun createSitesDataTable(message: NetworkProtocol.NetworkMessage.MiningDataInfoResponseMessage): VisTable {
            val root = VisTable()

            val npcDataTable = FlowGroup(true).apply { setSpacing(12f) }
            val headerRow = VisTable()
            val siteNameHeader = LocaleService.COMMON["site_name"].toPBOLabel(font = "assets/ui/font/Tauri-Regular.ttf", 14, DialogColors.SECONDARY_HEADER).apply {
                setAlignment(Align.center)
                setWrap(true)
            }
            val width = 130f
            val spaceBetween = 8f
            headerRow.add(siteNameHeader).width(width)
            headerRow.add().width(spaceBetween)
            val stateHeader = LocaleService.COMMON["state"].toPBOLabel(font = "assets/ui/font/Tauri-Regular.ttf", 14, DialogColors.SECONDARY_HEADER).apply {
                setAlignment(Align.center)
                setWrap(true)
            }
            headerRow.add(stateHeader).width(width * 1.5f)
            headerRow.add().width(spaceBetween)
            val cycleHeader = LocaleService.COMMON["cycle_start_date_time"].toPBOLabel(font = "assets/ui/font/Tauri-Regular.ttf", 14, DialogColors.SECONDARY_HEADER).apply {
                setAlignment(Align.center)
                setWrap(true)
            }
            headerRow.add(cycleHeader).width(width)
            headerRow.add().width(spaceBetween)
            val attemptInProgressHeader = LocaleService.COMMON["attemptInProgress"].toPBOLabel(font = "assets/ui/font/Tauri-Regular.ttf", 14, DialogColors.SECONDARY_HEADER).apply {
                setAlignment(Align.center)
                setWrap(true)
            }
            headerRow.add(attemptInProgressHeader).width(width)
            headerRow.add().width(spaceBetween)
            val oresMined = LocaleService.COMMON["ores_mined"].toPBOLabel(font = "assets/ui/font/Tauri-Regular.ttf", 14, DialogColors.SECONDARY_HEADER).apply {
                setAlignment(Align.center)
                setWrap(true)
            }
            headerRow.add(oresMined).width(width / 2f)
            headerRow.add().width(spaceBetween)
            val cooldownHeader = LocaleService.COMMON["cooldown_duration_left"].toPBOLabel(font = "assets/ui/font/Tauri-Regular.ttf", 14, DialogColors.SECONDARY_HEADER).apply {
                setAlignment(Align.center)
                setWrap(true)
            }
            headerRow.add(cooldownHeader).width(width)
            headerRow.add().width(spaceBetween)

            npcDataTable.addActor(headerRow)

            // One row per site in message order, using the same widths as the header so the
            // columns line up.
            for (siteData in message.miningSiteDataForPlayerList) {
                val row = VisTable()
                // The site name comes from map metadata, using miningSiteId as the lookup key.
                val mapNameLabel = ClientModule.getInstance(MapMetadataProvider::class.java)[siteData.miningSiteId].name
                        .toPBOLabel(font = "assets/ui/font/Tauri-Regular.ttf", 13, DialogColors.TEXT_PRIMARY)
                mapNameLabel.setAlignment(Align.center)
                mapNameLabel.setWrap(true)
                row.add(mapNameLabel).width(width)
                row.add().width(spaceBetween)
                // The state picks both text and colour; a state not listed falls back to the
                // in-progress text in the primary colour.
                val stateLabel = when (siteData.miningSiteState) {
                    NetworkProtocol.NetworkMessage.MiningSiteState.LOCKED -> {
                        LocaleService.COMMON["site_locked"].toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 13, DialogColors.ERROR)
                    }

                    NetworkProtocol.NetworkMessage.MiningSiteState.COOLDOWN -> {
                        LocaleService.COMMON["site_cooldown"].toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 13, DialogColors.WARNING)
                    }

                    NetworkProtocol.NetworkMessage.MiningSiteState.MINING_IN_PROGRESS -> {
                        LocaleService.COMMON["site_in_progress"].toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 13, DialogColors.INFO)
                    }

                    NetworkProtocol.NetworkMessage.MiningSiteState.AVAILABLE -> {
                        LocaleService.COMMON["site_available"].toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 13, DialogColors.SUCCESS)
                    }

                    else -> {
                        LocaleService.COMMON["site_in_progress"].toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 13, DialogColors.TEXT_PRIMARY)
                    }
                }.apply {
                    setAlignment(Align.center)
                    setWrap(true)
                }
                row.add(stateLabel).width(width * 1.5f)
                row.add().width(spaceBetween)
                // Locked sites show only name and state, so their rows end after the state column.
                if (siteData.miningSiteState != NetworkProtocol.NetworkMessage.MiningSiteState.LOCKED) {
                    val startDatetime = DateTimeProvider.formatToMediumClientDateTime(siteData.getFirstAttemptStartTimeEpoch()).toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 13, DialogColors.TEXT_PRIMARY)
                            .apply { setAlignment(Align.center) }
                    row.add(startDatetime).width(width)
                    row.add().width(spaceBetween)
                    val attemptNumber = siteData.attemptInProgress.toString().toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 13, DialogColors.TEXT_PRIMARY)
                            .apply { setAlignment(Align.center) }
                    row.add(attemptNumber).width(width)
                    row.add().width(spaceBetween)
                    // Shown as mined over total, for example 3 / 10.
                    val oreMinedLabel = "${siteData.minedOres} / ${siteData.totalOres}".toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 13, DialogColors.TEXT_PRIMARY)
                            .apply { setAlignment(Align.center) }
                    row.add(oreMinedLabel).width(width / 2f)
                    row.add().width(spaceBetween)
                    // The cooldown column is added only when the message carries a cooldown value.
                    if (siteData.hasCooldownMillis()) {
                        val cooldownMillisLeft = Duration.millis(siteData.getCooldownMillis())
                        // Under one hour shows whole minutes, otherwise whole hours, both
                        // truncated by Duration; 5,400,000 ms is 1 h 30 min and shows as 1 hour,
                        // while 2,700,000 ms shows as 45 minutes.
                        val left = if (cooldownMillisLeft.standardHours == 0L) {
                            LocaleService.COMMON["left_minutes", cooldownMillisLeft.standardMinutes]
                        } else {
                            LocaleService.COMMON["left_hours", cooldownMillisLeft.standardHours]
                        }
                        val cooldownDurationLeft = left.toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 13, DialogColors.TEXT_PRIMARY)
                                .apply { setAlignment(Align.center) }
                        row.add(cooldownDurationLeft).width(width)
                        row.add().width(spaceBetween)
                    }
                }
                npcDataTable.addActor(row)
            }
            val scrollPane = UIUtils.getBasicScrollPane(npcDataTable)
            // Scroll focus needs a stage, so it is set in an action tied to the dialog being added
            // to one, which lets the mouse wheel scroll the site list.
            addAddedInStageAction {
                stage.scrollFocus = scrollPane
            }

            root.add(scrollPane).height(240f).width(820f)
            return root
        }

        private fun createPlayerDataTable(message: NetworkProtocol.NetworkMessage.MiningDataInfoResponseMessage): VisTable {
            val root = VisTable()
            // The level number is substituted into the mining_level locale string.
            root.add(LocaleService.COMMON["mining_level", message.playerMiningLevel]
                    .toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 14, DialogColors.TEXT_PRIMARY)).row()
            root.add(createMiningPercentageBarRow(message))
            root.center()
            return root
        }

        private fun createLogoTable(playerTier: PlayerMiningTier): Container<VisImage> {
            // The region name is built from the tier id, so tier 2 gives mining_tier_2; the
            // tooltip shows the tier's localized name.
            val icon = UIUtils.getTextureRegion("mining_tier_" + playerTier.id)
            return Container(VisImage(icon)).apply {
                UIUtils.setInformationToolTip(LocaleService.COMMON[playerTier.localeKey], this)
            }
        }

        private fun createMiningPercentageBarRow(message: NetworkProtocol.NetworkMessage.MiningDataInfoResponseMessage): VisTable {
            // Experience over the next-level amount times 100, so 250 of 1000 gives 25.0, and the
            // label prints this double as is.
            val percent: Double = (message.playerMiningExperience.toDouble() / message.playerMiningExperienceForNextLevel.toDouble()) * 100
            // The bar runs from 0 to the next-level amount in steps of 1, and its tooltip shows
            // the raw pair, e.g. 250 / 1000.
            val experienceBar = VisProgressBar(
                    0f,
                    message.playerMiningExperienceForNextLevel.toFloat(), 1f, false, barStyle
            )
            experienceBar.value = message.playerMiningExperience.toFloat()
            UIUtils.setInformationToolTip("${message.playerMiningExperience} / ${message.playerMiningExperienceForNextLevel}", experienceBar)
            val expProgressBarTable = VisTable()
            expProgressBarTable.add(experienceBar)
            expProgressBarTable.add().width(10f)
            val label = "$percent %".toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 13, DialogColors.SECONDARY_HEADER)
            label.setAlignment(Align.center)
            expProgressBarTable.add(label)
            return expProgressBarTable
        }

        /**
         * Failure keeps the stored ids and only lifts the lock set when the request was sent.
         */
        fun enableAfterPickaxeChangeFailure() {
            setCanClose(true)
        }

        /**
         * Redraws the pickaxe area with the confirmed item id and the stored skin id before
         * unlocking.
         */
        fun enableAfterPickaxeChangeAfterSuccess(pickaxeItemId: Int) {
            this.pickaxeItemId = pickaxeItemId
            updatePickaxeTable(pickaxeItemId, pickaxeSkinId)
            setCanClose(true)
        }

        /**
         * Stores and shows the confirmed skin id, keeping the current pickaxe, then unlocks.
         */
        fun enableAfterPickaxeSkinChangeAfterSuccess(pickaxeSkinId: Int) {
            this.pickaxeSkinId = pickaxeSkinId
            updatePickaxeTable(pickaxeItemId, pickaxeSkinId)
            setCanClose(true)
        }

        /**
         * For a reply without a skin id: stores -1, which updatePickaxeTable shows as not
         * assigned, then unlocks.
         */
        fun enableAfterPickaxeSkinChangeAfterSuccess() {
            this.pickaxeSkinId = -1
            updatePickaxeTable(pickaxeItemId, pickaxeSkinId)
            setCanClose(true)
        }

        /**
         * Failure leaves the display unchanged and only unlocks the dialog.
         */
        fun enableAfterPickaxeSkinChangeFailure() {
            setCanClose(true)
        }
    }

    /**
     * Equality and hash use only itemId, so two entries for the same skin item are equal whatever
     * their names; toString gives the select box its label.
     */
    data class PickaxeSkin(val itemId: Int, val name: String) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is PickaxeSkin) return false
            return itemId == other.itemId
        }

        override fun hashCode(): Int {
            return itemId
        }

        override fun toString(): String {
            return name
        }
    }

    /**
     * toString returns the translated name so the select box lists names, while equality stays the
     * generated one over all three fields.
     */
    data class PickaxeTranslateData(val translatedName: String, val itemId: Int, val translatedDescription: String) {
        override fun toString(): String {
            return translatedName
        }
    }

    /**
     * Shared by the dialog and the listener classes, which send the messages built by
     * messageFactory through networkService.sendTcp.
     */
    companion object {
        val messageFactory = ClientModule.getMessageFactory()
        val networkService = ClientModule.getNetworkService()
        private val barStyle = V2UI.DEFAULT_SQUARE_PROGRESS_BAR_STYLE
    }
}
