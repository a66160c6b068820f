/*
 * A modal window that shows a party's name, creation date, leader and members with each one's
 * online status. It offers kick, add-member and disband actions when the response grants admin
 * rights, and a leave action otherwise. The constructor builds the content through update, which
 * can be called again with a fresh ViewPartyDetailsResponse to rebuild the whole tree. Every
 * action calls showLoadingIndicator before sending its TCP party message, which blocks further
 * actions and closing; this class never calls hideLoadingIndicator itself. membersToStatusLabels
 * lets updatePlayerOnlineStatus recolor one member's status label without a rebuild.
 */
package com.jalvera.game.client.ui.dialogs.playerparty

import com.badlogic.gdx.Input
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.TextureAtlas
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Event
import com.badlogic.gdx.scenes.scene2d.EventListener
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.badlogic.gdx.utils.Align
import com.kotcrab.vis.ui.VisUI
import com.kotcrab.vis.ui.widget.BusyBar
import com.kotcrab.vis.ui.widget.VisImageButton
import com.kotcrab.vis.ui.widget.VisLabel
import com.kotcrab.vis.ui.widget.VisTable
import com.kotcrab.vis.ui.widget.VisTextField
import com.kotcrab.vis.ui.widget.VisValidatableTextField
import com.jalvera.common.network.message.NetworkProtocolV2
import com.jalvera.common.utils.DateTimeProvider
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.map.MapManager
import com.jalvera.game.client.network.NetworkService
import com.jalvera.game.client.network.message.MessageFactory
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.PBOWindow
import com.jalvera.game.client.ui.dialogs.speech.PBOYesNoDialog
import com.jalvera.game.client.util.FontManager
import com.jalvera.game.client.util.V2UI
import com.jalvera.game.client.util.applyStyleToNinePatchPopupWindowWithoutAddingCloseButton
import com.jalvera.game.client.util.getNinePatchRegion
import com.jalvera.game.client.util.positionBasedOnTarget
import com.jalvera.game.client.util.toPBOLabel

/**
 * The window adds itself to stage during construction. It is placed relative to partyButton, so
 * callers only construct it.
 */
class PlayerPartyDetailsDialog(
    partyDetailsResponseMessage: NetworkProtocolV2.NetworkMessageV2.ViewPartyDetailsResponse,
    stage: Stage,
    mapManager: MapManager,
    partyButton: VisImageButton
) : PBOWindow(mapManager) {

    /**
     * Assigned in createContent, which runs from init. It must be set before update reads it, or
     * accessing it throws UninitializedPropertyAccessException.
     */
    private lateinit var contentRoot: VisTable
    /**
     * Every action listener checks this flag at click time. It is false from the moment a request
     * is sent until hideLoadingIndicator runs.
     */
    internal var canTakeActions = true
    /**
     * This one container outlives every rebuild. update re-adds it at the bottom of each new
     * layout, so a busy bar shown before a rebuild is still visible after it.
     */
    private val busyBarContainer = VisTable()

    /**
     * Supplies the nine-patch regions for the invite text field in createTextFieldStyle.
     */
    private val partyAtlas = ClientModule.getInjector().mainAssetLoader["assets//ui/modules/playerparty/playerparty.atlas", TextureAtlas::class.java]
    /**
     * Keyed by member name, so two members with the same name leave only the later label here. It
     * is declared above init so it exists when the constructor's update call fills it.
     */
    private val membersToStatusLabels = mutableMapOf<String, VisLabel>()

    companion object {

        // Resolved once per class load and shared by all instances of this dialog.
        private val NETWORK_SERVICE: NetworkService = ClientModule.getInstance(NetworkService::class.java)
        private val MESSAGE_FACTORY: MessageFactory = ClientModule.getInstance(MessageFactory::class.java)
        private val COLOR_HEADER = Color.valueOf("#e6e6e6")
        private val COLOR_ONLINE = Color.valueOf("#4ade80")
        private val COLOR_OFFLINE = Color.valueOf("#f87171")
        private val COLOR_LEADER = Color.valueOf("#fbbf24")
        private val COLOR_ADD = Color.valueOf("#38bdf8")
        private val COLOR_DANGER = Color.valueOf("#ef4444")
        private val COLOR_SECONDARY = Color.valueOf("#94a3b8")

        // These widths are applied to both the header row and every member row so that the columns
        // line up vertically.
        private const val NAME_COLUMN_WIDTH = 150f
        private const val ROLE_COLUMN_WIDTH = 80f
        private const val STATUS_COLUMN_WIDTH = 80f
        private const val ACTION_COLUMN_WIDTH = 70f
    }

    init {
        // Order matters here: content is added before pack so the packed size includes it.
        // centerWindow runs before positionBasedOnTarget, so the target-based placement is the one
        // that remains.
        background = V2UI.getBackgroundForDialogsWithTint()

        val content = createContent(partyDetailsResponseMessage)
        // An empty 12px row that spaces the content below the title area.
        add().height(12f).row()
        add(content).minWidth(380f).minHeight(380f).grow().fill()

        pad(20f)

        addCenteredTitleWithCloseButtonCommon(LocaleService.COMMON.get("party").toPBOLabel("assets/ui/font/toxigenesis.ttf", size = 18, color = COLOR_HEADER), 12, 20)
        updateCloseButtonStyle(V2UI.closeButtonStyle())
        applyStyleToNinePatchPopupWindowWithoutAddingCloseButton(this)
        pack()

        // Added to the stage before centering, so centerWindow can use the stage's size.
        stage.addActor(this)
        isResizable = true
        isModal = true
        centerWindow()
        positionBasedOnTarget(this, partyButton)
    }

    /**
     * Creates the root table that every update call clears and refills, then fills it with the
     * initial response.
     */
    private fun createContent(partyDetailsResponseMessage: NetworkProtocolV2.NetworkMessageV2.ViewPartyDetailsResponse): VisTable {
        contentRoot = VisTable()
        contentRoot.defaults().pad(10f)
        update(partyDetailsResponseMessage)
        return contentRoot
    }

    /**
     * Locks the dialog while a request is in flight: actions are ignored, the window cannot be
     * closed, and a busy bar appears in busyBarContainer.
     */
    fun showLoadingIndicator() {
        canTakeActions = false
        setCanClose(false)
        busyBarContainer.clear()
        busyBarContainer.add(BusyBar()).growX()
    }

    /**
     * Reverses showLoadingIndicator. The busy bar is removed by clearing the container rather than
     * by hiding it.
     */
    fun hideLoadingIndicator() {
        canTakeActions = true
        setCanClose(true)
        busyBarContainer.clear()
    }

    /**
     * Discards the entire previous layout and status-label map, then rebuilds from the message.
     * Labels captured earlier by updatePlayerOnlineStatus are therefore replaced.
     */
    fun update(message: NetworkProtocolV2.NetworkMessageV2.ViewPartyDetailsResponse) {
        contentRoot.clear()
        membersToStatusLabels.clear()

        val mainContainer = VisTable()
        mainContainer.defaults().pad(8f)

        val infoSection = VisTable()
        infoSection.defaults().pad(4f)

        val partyNameTable = VisTable()
        val partyNameLabel = (LocaleService.COMMON.get("party_name") + ":").toPBOLabel("assets/ui/font/Tauri-Regular.ttf", size = 15, color = COLOR_SECONDARY)
        val partyName = message.partyName.toPBOLabel("assets/ui/font/Tauri-Regular.ttf", size = 15, color = Color.WHITE)
        partyNameTable.add(partyNameLabel).width(100f).left()
        partyNameTable.add(partyName).expandX().fillX().left()
        infoSection.add(partyNameTable).fillX().row()

        val creationDateTable = VisTable()
        val creationDateLabel = (LocaleService.COMMON.get("created_at") + ":").toPBOLabel("assets/ui/font/Tauri-Regular.ttf", size = 15, color = COLOR_SECONDARY)
        val creationDateValue = DateTimeProvider.formatToClientDate(message.createdAt).toPBOLabel("assets/ui/font/Tauri-Regular.ttf", size = 15, color = Color.WHITE)
        creationDateTable.add(creationDateLabel).width(100f).left()
        creationDateTable.add(creationDateValue).expandX().fillX().left()
        infoSection.add(creationDateTable).fillX().padBottom(5f).row()

        mainContainer.add(infoSection).fillX().padBottom(15f).row()
        V2UI.add2PixelSeparator(mainContainer, false).growX().height(2f)

        val membersHeaderLabel = LocaleService.COMMON.get("members").toPBOLabel("assets/ui/font/toxigenesis.ttf", size = 17, color = COLOR_HEADER).apply {
            setAlignment(Align.center)
        }
        mainContainer.add(membersHeaderLabel).fillX().padBottom(12f).row()

        val membersTable = VisTable()
        membersTable.defaults().pad(6f)
        // The header row holds only empty cells sized to the column widths. It fixes spacing but
        // shows no column titles.
        val headerRow = VisTable()
        headerRow.add().width(NAME_COLUMN_WIDTH)
        headerRow.add().width(ROLE_COLUMN_WIDTH)
        headerRow.add().expandX()
        headerRow.add().width(STATUS_COLUMN_WIDTH)

        // An action column appears only for admins. This keeps the header cell count equal to what
        // each member row adds below.
        if (message.canTakeAdminActions) {
            headerRow.add().width(ACTION_COLUMN_WIDTH)
        }

        membersTable.add(headerRow).fillX().row()

        // The leader is always rendered first, from message.leader, with no kick button.
        val leaderRow = VisTable()
        val leaderName = message.leader.name.toPBOLabel("assets/ui/font/Tauri-Regular.ttf", size = 15)
        val leaderTag = LocaleService.COMMON.get("leader").toPBOLabel("assets/ui/font/Tauri-Regular.ttf", size = 13, color = COLOR_LEADER).apply {
            setAlignment(Align.center)
        }

        leaderRow.add(leaderName).width(NAME_COLUMN_WIDTH).left()
        leaderRow.add(leaderTag).width(ROLE_COLUMN_WIDTH).center()
        leaderRow.add().expandX()

        // The chosen label is stored under the leader's name so its text and color can be changed
        // later in place.
        if (message.leader.online) {
            val onlineStatus = LocaleService.COMMON.get("online").toPBOLabel("assets/ui/font/Tauri-Regular.ttf", size = 14, color = COLOR_ONLINE)
            leaderRow.add(onlineStatus).width(STATUS_COLUMN_WIDTH).right()
            membersToStatusLabels[message.leader.name] = onlineStatus
        } else {
            val offlineStatus = LocaleService.COMMON.get("offline").toPBOLabel("assets/ui/font/Tauri-Regular.ttf", size = 14, color = COLOR_OFFLINE)
            leaderRow.add(offlineStatus).width(STATUS_COLUMN_WIDTH).right()
            membersToStatusLabels[message.leader.name] = offlineStatus
        }

        // A blank cell in place of a kick button keeps the leader row's column count in line with
        // member rows for admins.
        if (message.canTakeAdminActions) {
            leaderRow.add().width(ACTION_COLUMN_WIDTH)
        }

        membersTable.add(leaderRow).fillX().row()

        // The leader is skipped by id here, which prevents a second row for them if membersList
        // also contains the leader.
        message.membersList.forEach { member ->
            if (member.id != message.leader.id) {
                val memberRow = VisTable()
                val memberName = member.name.toPBOLabel("assets/ui/font/Tauri-Regular.ttf", size = 15)
                memberRow.add(memberName).width(NAME_COLUMN_WIDTH).left()

                val memberTag = LocaleService.COMMON.get("member").toPBOLabel("assets/ui/font/Tauri-Regular.ttf", size = 13, color = COLOR_SECONDARY).apply {
                    setAlignment(Align.center)
                }
                memberRow.add(memberTag).width(ROLE_COLUMN_WIDTH).center()
                memberRow.add().expandX()

                if (member.online) {
                    val onlineStatus = LocaleService.COMMON.get("online").toPBOLabel("assets/ui/font/Tauri-Regular.ttf", size = 14, color = COLOR_ONLINE)
                    memberRow.add(onlineStatus).width(STATUS_COLUMN_WIDTH).right()
                    membersToStatusLabels[member.name] = onlineStatus
                } else {
                    val offlineStatus = LocaleService.COMMON.get("offline").toPBOLabel("assets/ui/font/Tauri-Regular.ttf", size = 14, color = COLOR_OFFLINE)
                    memberRow.add(offlineStatus).width(STATUS_COLUMN_WIDTH).right()
                    membersToStatusLabels[member.name] = offlineStatus
                }

                // Each kick button captures its own member. Confirming the dialog sends REQ_KICK
                // with that member's id, not its name.
                if (message.canTakeAdminActions) {
                    val kickButton = V2UI.SquareTextButtonBuilder().apply {
                        text = LocaleService.COMMON.get("kick")
                        fontSize = 13
                        fontPath = "assets/ui/font/Tauri-Regular.ttf"
                        tintColor = COLOR_DANGER
                    }.build().apply {
                        addListener(object : ChangeListener() {
                            override fun changed(event: ChangeEvent, actor: Actor) {
                                // The check happens when clicked, so a kick is ignored while
                                // another request is pending. The confirmation's yes handler does
                                // not recheck the flag.
                                if (canTakeActions) {
                                    stage.addActor(
                                        PBOYesNoDialog(
                                            LocaleService.COMMON.get("kick_member_title"),
                                            LocaleService.COMMON.get("kick_member_confirmation", member.name),
                                            object : PBOYesNoDialog.OnlyYesTask {
                                                override fun yes() {
                                                    showLoadingIndicator()
                                                    NETWORK_SERVICE.sendTcp(
                                                        MESSAGE_FACTORY.getPartyActionMessage(
                                                            NetworkProtocolV2.NetworkMessageV2.PartyAction.REQ_KICK,
                                                            member.id
                                                        )
                                                    )
                                                }
                                            }
                                        ).fadeIn()
                                    )
                                }
                            }
                        })
                    }
                    memberRow.add(kickButton).width(ACTION_COLUMN_WIDTH).height(32f)
                }

                membersTable.add(memberRow).fillX().row()
            }
        }

        mainContainer.add(membersTable).grow().fill().expand().padBottom(10f).row()

        val actionsTable = VisTable()

        // The admin branch shows add-member and disband buttons; other users get only a leave
        // button. Add-member stays visible but disabled when canAddMoreMembers is false.
        if (message.canTakeAdminActions) {
            val addMemberButton = V2UI.SquareTextButtonBuilder().apply {
                text = LocaleService.COMMON.get("add_member")
                fontSize = 14
                fontPath = "assets/ui/font/Tauri-Regular.ttf"
                tintColor = COLOR_ADD
            }.build().apply {
                if (!message.canAddMoreMembers) {
                    isDisabled = true
                }
                addListener(object : ChangeListener() {
                    override fun changed(event: ChangeEvent, actor: Actor) {
                        if (canTakeActions) {
                            // A new invite window is built on each click and added to the stage. A
                            // closing action removes it when this dialog closes, so it does not
                            // outlive the party window.
                            val createInviteTable = createInviteTable()
                            stage.addActor(createInviteTable)
                            addClosingAction {
                                createInviteTable.remove()
                            }
                        }
                    }
                })
            }

            val disbandButton = V2UI.SquareTextButtonBuilder().apply {
                text = LocaleService.COMMON.get("disband_party")
                fontSize = 14
                fontPath = "assets/ui/font/Tauri-Regular.ttf"
                tintColor = COLOR_DANGER
            }.build().apply {
                addListener(object : ChangeListener() {
                    override fun changed(event: ChangeEvent, actor: Actor) {
                        if (canTakeActions) {
                            // Unlike kick and leave, disband sends REQ_DELETE directly on click,
                            // with no yes/no dialog in between.
                            showLoadingIndicator()
                            NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getPartyActionMessage(NetworkProtocolV2.NetworkMessageV2.PartyAction.REQ_DELETE))
                        }
                    }
                })
            }

            actionsTable.add(addMemberButton).width(140f).height(38f).padRight(20f)
            actionsTable.add(disbandButton).width(140f).height(38f)
        } else {
            val leaveButton = V2UI.SquareTextButtonBuilder().apply {
                text = LocaleService.COMMON.get("leave_party")
                fontSize = 14
                fontPath = "assets/ui/font/Tauri-Regular.ttf"
                tintColor = COLOR_DANGER
            }.build().apply {
                addListener(object : ChangeListener() {
                    override fun changed(event: ChangeEvent, actor: Actor) {
                        if (canTakeActions) {
                            // Leave sends REQ_LEAVE only after the confirmation dialog's yes, and
                            // it locks the dialog first.
                            val confirmDialog = PBOYesNoDialog(
                                LocaleService.COMMON.get("leave_party_title"),
                                LocaleService.COMMON.get("leave_party_confirmation"),
                                object : PBOYesNoDialog.OnlyYesTask {
                                    override fun yes() {
                                        showLoadingIndicator()
                                        NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getPartyActionMessage(NetworkProtocolV2.NetworkMessageV2.PartyAction.REQ_LEAVE))
                                    }
                                }
                            )

                            stage.addActor(confirmDialog.fadeIn())
                        }
                    }
                })
            }

            actionsTable.add(leaveButton).width(140f).height(38f)
        }

        mainContainer.add(actionsTable).center().padTop(5f).row()
        // busyBarContainer is re-added to each rebuilt layout here, in a 10px-high row below the
        // action buttons.
        mainContainer.add(busyBarContainer).height(10f).growX().padTop(12f).row()
        contentRoot.add(mainContainer).expand().row()
    }

    /**
     * Builds the invite popup with a fixed 300x200 size and a 160x80 content area, but does not
     * add it to a stage. The caller must do that.
     */
    internal fun createInviteTable(): PBOWindow {
        val inviteWindow = PBOWindow()
        inviteWindow.background = V2UI.getBackgroundForDialogsWithTint()
        val withdrawCashContent = createInvitePlayerContent(inviteWindow)
        inviteWindow.add(withdrawCashContent).width(160f).height(80f)
        applyStyleToNinePatchPopupWindowWithoutAddingCloseButton(inviteWindow)
        inviteWindow.addCenteredTitleWithCloseButton(
            LocaleService.COMMON.get("invite_player").toPBOLabel("assets/ui/font/toxigenesis.ttf", size = 14, color = COLOR_HEADER)
        )
        inviteWindow.updateCloseButtonStyle(V2UI.closeButtonStyle())
        inviteWindow.setSize(300f, 200f)
        return inviteWindow
    }

    /**
     * The text field's validator accepts any non-empty string. The text is trimmed only when the
     * invite message is built.
     */
    private fun createInvitePlayerContent(inviteWindow: PBOWindow): VisTable {
        val root = VisTable()

        val usernameOrPBOIdTable = VisTable()
        val usernameOrPboIdField = VisValidatableTextField("", createTextFieldStyle()).apply {
            messageText = LocaleService.COMMON.get("username_or_pbo_id")
            addValidator {
                it.isNotEmpty()
            }
        }
        usernameOrPBOIdTable.add(usernameOrPboIdField).width(140f)


        val inviteButton = V2UI.SquareTextButtonBuilder().apply {
            text = LocaleService.COMMON.get("invite")
            tintColor = COLOR_ADD
        }.build()
        inviteButton.pad(4f)

        // Shared by the button and the Enter key. It does nothing unless the field is valid and no
        // request is pending. On success it locks this dialog, sends the invite with the trimmed
        // text, and fades out the invite window.
        val inviteFunction = {
            if (usernameOrPboIdField.isInputValid && canTakeActions) {
                showLoadingIndicator()
                NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getPlayerPartyInviteMessage(usernameOrPboIdField.text.trim()))
                inviteWindow.fadeOut()
            }
        }

        // Attached to the invite window, so a keyDown from any focused child inside it reaches
        // this listener. Enter triggers the invite; other keys are ignored.
        inviteWindow.addListener(object : EventListener {
            val catchEvent = false

            override fun handle(event: Event?): Boolean {
                return if (event is InputEvent) {
                    if (event.type == InputEvent.Type.keyDown) {
                        when (event.keyCode) {
                            Input.Keys.ENTER -> {
                                inviteFunction()
                            }
                            else -> {

                            }
                        }
                    }
                    // catchEvent is always false, so the event is never marked handled and other
                    // listeners still receive Enter.
                    catchEvent
                } else false
            }

        })

        inviteButton.addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent, actor: Actor) {
                inviteFunction()
            }
        })

        root.add(usernameOrPBOIdTable).row()
        root.add().height(20f).row()
        root.add(inviteButton)
        return root
    }

    /**
     * Each of the four nine-patches gets a left inset of 5 so text does not touch the field's left
     * edge. Cursor and selection drawables come from the default VisUI text field style.
     */
    private fun createTextFieldStyle(): VisTextField.VisTextFieldStyle = VisTextField.VisTextFieldStyle().apply {
        background = partyAtlas.getNinePatchRegion("textinput")
        backgroundOver = partyAtlas.getNinePatchRegion("textinputhover")
        focusedBackground = partyAtlas.getNinePatchRegion("textinputfocused")
        errorBorder =  partyAtlas.getNinePatchRegion("textinputerror")
        background.leftWidth = 5f
        backgroundOver.leftWidth = 5f
        focusedBackground.leftWidth = 5f
        errorBorder.leftWidth = 5f
        font = FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 12)
        fontColor = Color.WHITE
        cursor = VisUI.getSkin().get(VisTextField.VisTextFieldStyle::class.java).cursor
        selection = VisUI.getSkin().get(VisTextField.VisTextFieldStyle::class.java).selection
    }

    /**
     * Changes an existing label's text and color in place. A name with no stored label, such as an
     * unknown player or one not in the last response, is silently ignored.
     */
    fun updatePlayerOnlineStatus(memberName: String, online: Boolean) {
        membersToStatusLabels[memberName]?.apply {
            if (online) {
                setText(LocaleService.COMMON.get("online"))
                style.fontColor = COLOR_ONLINE
            } else {
                setText(LocaleService.COMMON.get("offline"))
                style.fontColor = COLOR_OFFLINE
            }
        }
    }
}
