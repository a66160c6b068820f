/*
 * Builds a popup of player actions for a username, shown under that name in gold. It has five
 * green buttons: whisper, trade, add friend, block and crew invite. Each button removes itself
 * once clicked, so it can fire only once per popup. Whisper runs the Runnable passed in by the
 * caller. The other four send TCP requests through the network service and message factory held in
 * the companion object. Trade first checks that the named player is on the current map. The popup
 * closes when the user clicks outside it.
 */
package com.jalvera.game.client.ui.dialogs.chat

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.kotcrab.vis.ui.widget.VisImageButton
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.common.network.message.NetworkProtocol
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.PBOWindow
import com.jalvera.game.client.ui.dialogs.UIUtils
import com.jalvera.game.client.util.applyStyleToNinePatchPopupWindow

class ChatQuickActionPopup(
    username: String,
    private val privateMessageTask: Runnable,
) : PBOWindow() {

    /**
     * Stacks the buttons in one column, each 80 wide. Empty 4-high cells add gaps only after
     * whisper and trade. A closing 2-high spacer and a 100-wide empty cell end the table, and that
     * cell makes the column at least 100 wide.
     */
    private fun createContentTable(username: String): VisTable {
        val contentTable = VisTable()


        val pmButton = UIUtils.getTintedButton(Color.GREEN, false)
        pmButton.add(UIUtils.getLabel(LocaleService.COMMON.get("whisper"), "assets/ui/font/Dosis-Bold.ttf", Color.WHITE))
        pmButton.addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent, actor: Actor) {
                // Removing the button before running the task keeps a second click from opening
                // another whisper.
                pmButton.remove()
                privateMessageTask.run()
            }

        })
        contentTable.add(pmButton).width(80f).row()
        //DIVIDER
        contentTable.add().height(4f).row()

        val tradeButton = UIUtils.getTintedButton(Color.GREEN, false)
        tradeButton.add(UIUtils.getLabel(LocaleService.COMMON.get("trade"), "assets/ui/font/Dosis-Bold.ttf", Color.WHITE))
        tradeButton.addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent, actor: Actor) {
                tradeButton.remove()
                // The lookup returns an Optional. When the player is found, the request carries
                // their databaseId and a notification confirms it was sent. When they are not,
                // only the "trade_same_map" notification is shown.
                val mapPartyPlayer = ClientModule.getMapMapManager().getPlayerByName(username)
                mapPartyPlayer.ifPresentOrElse(
                    {
                        networkService.sendTcp(messageFactory.getRequestMessage(it.databaseId, NetworkProtocol.NetworkMessage.RequestType.TRADE))
                        ClientModule.getClientNotificationService().showNotification(LocaleService.COMMON.get("trade_request_sent", username))
                    },
                    {
                        ClientModule.getClientNotificationService().showNotification(LocaleService.COMMON.get("trade_same_map"))
                    })
            }
        })
        contentTable.add(tradeButton).width(80f).row()

        //DIVIDER
        contentTable.add().height(4f).row()

        val addFriendButton: VisImageButton =
            UIUtils.getTintedButton(Color.GREEN, false)
        addFriendButton.add(
            UIUtils.getLabel(
                LocaleService.COMMON.get("add_friend"), "assets/ui/font/Dosis-Bold.ttf",
                Color.WHITE
            )
        )
        addFriendButton.addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent, actor: Actor) {
                networkService.sendTcp(
                    messageFactory.getFriendActionRequestMessage(
                        NetworkProtocol.NetworkMessage.FriendActionType.P_ADD, username
                    )
                )
                // This is the only button removed after its request is sent rather than before.
                // Either way, it cannot be pressed again in this popup.
                addFriendButton.remove()
            }
        })
        contentTable.add(addFriendButton).width(80f).row()

        val blockButton: VisImageButton = UIUtils.getTintedButton(Color.GREEN, false)
        blockButton.add(
            UIUtils.getLabel(
                LocaleService.COMMON.get("block"), "assets/ui/font/Dosis-Bold.ttf",
                Color.WHITE
            )
        )
        blockButton.addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent, actor: Actor) {
                blockButton.remove()
                networkService.sendTcp(
                    messageFactory.getFriendActionRequestMessage(
                        NetworkProtocol.NetworkMessage.FriendActionType.P_BLOCK, username
                    )
                )
            }
        })
        contentTable.add(blockButton).width(80f).row()

        val crewInviteButton: VisImageButton = UIUtils.getTintedButton(Color.GREEN, false)
        crewInviteButton.add(
            UIUtils.getLabel(
                LocaleService.COMMON.get("crew_invite"),
                "assets/ui/font/Dosis-Bold.ttf", Color.WHITE
            )
        )
        crewInviteButton.addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent, actor: Actor) {
                crewInviteButton.remove()
                networkService.sendTcp(messageFactory.getCrewInviteMessage(username))
            }
        })
        contentTable.add(crewInviteButton).width(80f).row()

        contentTable.add().height(2f).row()
        contentTable.add().width(100f)
        return contentTable
    }

    /**
     * The background and content are set, and the window is styled, before pack. That way the
     * window is sized to its final layout, and outside-click closing is registered only after that
     * layout exists.
     */
    init {
        val bg = UIUtils.getNinePatch("tooltip_green")
        background = bg
        val contentTable = createContentTable(username)
        add().height(6f).row()
        add(contentTable)
        pad(12f)
        val playerLabel = UIUtils.getLabel(
            username, "assets/ui/font/tc_fonts/tc_default_medium.ttf",
            Color.GOLD
        )
        // With ellipsis on, a username wider than its label is cut off with "..." instead of
        // showing in full.
        playerLabel.setEllipsis(true)
        addTitleInCenter(playerLabel, contentTable)
        applyStyleToNinePatchPopupWindow(this)
        pack()
        closeDialogWhenClickedOutside()
    }

    companion object {
        /**
         * Companion values are fetched from ClientModule once, when the class is first used. Every
         * popup instance then shares them.
         */
        private val networkService = ClientModule.getNetworkService()
        private val messageFactory = ClientModule.getMessageFactory()
    }
}
