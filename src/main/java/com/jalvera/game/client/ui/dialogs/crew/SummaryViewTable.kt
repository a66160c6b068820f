/*
 * Builds a crew summary panel with announcements and statistics on the left, the member list on
 * the right, and a footer holding leave, logs and invite buttons plus a member-capacity bar. Each
 * server request made here first checks isUpdateActionRunning and then calls
 * setUpdateActionRunningToTrue, so a pending request blocks the others while that flag stays set.
 * Popups such as the invite window and the logs list are passed to additionalPopupReceiver instead
 * of being placed here. The owner passes server replies back through showLogs, refreshMembers,
 * updateMaxMembers and handleAnnouncementsUpdateSuccess, which update widgets created during init.
 */
package com.jalvera.game.client.ui.dialogs.crew

import com.badlogic.gdx.Input.Keys
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.ui.Container
import com.badlogic.gdx.scenes.scene2d.ui.ProgressBar
import com.badlogic.gdx.scenes.scene2d.ui.Stack
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.badlogic.gdx.scenes.scene2d.utils.TiledDrawable
import com.kotcrab.vis.ui.widget.VisImage
import com.kotcrab.vis.ui.widget.VisImageButton
import com.kotcrab.vis.ui.widget.VisLabel
import com.kotcrab.vis.ui.widget.VisTable
import com.kotcrab.vis.ui.widget.VisValidatableTextField
import com.jalvera.common.crew.CrewAction
import com.jalvera.common.network.message.NetworkProtocol
import com.jalvera.common.utils.DateTimeProvider
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.PBOWindow
import com.jalvera.game.client.ui.dialogs.ScrollableVisTable
import com.jalvera.game.client.ui.dialogs.UIUtils
import com.jalvera.game.client.ui.dialogs.speech.PBOYesNoDialog
import com.jalvera.game.client.util.applyStyleToNinePatchPopupWindow

/**
 * The constructor's crewDetailMessage is stored in a var because refreshMembers replaces it, and
 * later label and bar updates read counts from the stored message.
 */
class SummaryViewTable(
    private var crewDetailMessage: NetworkProtocol.NetworkMessage.CrewDetailMessage,
    canTakeMemberAndNoticeActions: Boolean,
    ourPlayerDatabaseId: Long,
    stage: Stage,
    private val isUpdateActionRunning: () -> Boolean,
    private val setUpdateActionRunningToTrue: () -> Unit,
    private val additionalPopupReceiver: (PBOWindow) -> Unit
) : ScrollableVisTable() {

    /**
     * Both lateinit widgets are assigned during createFooterTable in init, so updateMaxMembers and
     * refreshMembers are safe to call once construction is finished.
     */
    private lateinit var membersBar: ProgressBar
    private lateinit var totalMembersLabels: VisLabel

    private val statisticsTable: StatisticsTable
    private val membersTable: MembersTable
    private val announcementsTable: AnnouncementsTable

    /**
     * Init sets this from maxCommanders, while updateMaxMembers later sets it from maxMembers; no
     * code shown here reads it.
     */
    private var maxMembers : Int

    /**
     * Shared by every instance, so the locale, network and factory lookups happen once per class
     * load, not once per panel.
     */
    companion object {
        private val localeService = LocaleService.of("crew_manager")
        private val networkService = ClientModule.getNetworkService()
        private val messageFactoryFactory = ClientModule.getMessageFactory()

        /**
         * A minWidth of 0 lets the tiled ribbon shrink to nothing, so a bar whose value is 0 draws
         * no ribbon.
         */
        private val memberTableStyle = ProgressBar.ProgressBarStyle().apply {
            background = CrewDialog.getRegion("crew_member_capacity_bar_back")
            knobBefore = TiledDrawable(CrewDialog.getRegion("crew_member_capacity_bar_ribbon")).apply {
                minWidth = 0f
            }
        }
    }

    /**
     * The three child tables must exist before createContentTable runs, because that method adds
     * them to the layout.
     */
    init {
        statisticsTable = StatisticsTable()
        membersTable = MembersTable(
            crewDetailMessage,
            ourPlayerDatabaseId,
            setUpdateActionRunningToTrue,
            additionalPopupReceiver,
            isUpdateActionRunning
        )
        // The announcements table receives only the journal and the action permission, not the
        // whole message, so refreshMembers does not update it.
        announcementsTable = AnnouncementsTable(
            crewDetailMessage.journal,
            canTakeMemberAndNoticeActions,
            isUpdateActionRunning,
            setUpdateActionRunningToTrue,
            additionalPopupReceiver,
            stage
        )
        maxMembers = crewDetailMessage.crewUnlocksData.maxCommanders
        val contentTable = createContentTable()
        val footer = createFooterTable()
        add(contentTable).row()
        add(footer).growX()
    }

    private fun createContentTable(): VisTable {
        val root = VisTable()
        val statisticsAndAnnouncements = createStatisticsAndAnnouncementsTable()
        val membersTableRoot = createMembersTableRoot()
        root.add(statisticsAndAnnouncements)
        root.add(membersTableRoot)
        return root
    }

    private fun createFooterTable(): VisTable {
        val root = VisTable()

        val leaveCrewButton = UIUtils.getImageButtonWithoutChecked("crew_leave_button") { CrewDialog.getRegion(it!!) }
        leaveCrewButton.add(UIUtils.getLabel(localeService.get("leave"), "assets/ui/font/tc_fonts/tc_default_small.ttf", Color.WHITE)).expandX().left().padLeft(8f)
        val leaveButtonTable = VisTable()
        leaveButtonTable.add(leaveCrewButton)
        // A leader cannot leave while other members remain. With crewMembersCount 3 the button is
        // disabled, and with 1 the leader may leave.
        if (crewDetailMessage.isLeader && crewDetailMessage.crewMembersCount > 1) {
            leaveCrewButton.isDisabled = true
        }
        leaveCrewButton.addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent, actor: Actor) {
                // The confirmation dialog only opens when no request is pending. The leave message
                // is sent, and the flag set, only after the player answers yes.
                if (!isUpdateActionRunning()) {
                    val leaveCrewQuestion = PBOYesNoDialog(localeService.get("leave_crew"), localeService.get("leave_crew_ques", crewDetailMessage.name), object: PBOYesNoDialog.OnlyYesTask {
                        override fun yes() {
                            networkService.sendTcp(messageFactoryFactory.crewLeaveMessage)
                            setUpdateActionRunningToTrue()
                        }

                    })
                    leaveCrewQuestion.centerWindow()
                    leaveCrewQuestion.pack()
                    // The dialog is added to the button's stage directly rather than through
                    // additionalPopupReceiver.
                    leaveCrewButton.stage.addActor(leaveCrewQuestion)
                }
            }
        })
        root.add(leaveButtonTable).expandX().left()

        val logsButton = UIUtils.getImageButtonWithoutChecked("crew_history_button") { CrewDialog.getRegion(it!!) }
        logsButton.add(UIUtils.getLabel(localeService.get("crew_logs"), "assets/ui/font/tc_fonts/tc_default_small.ttf", Color.WHITE)).expandX().left().padLeft(8f)
        val logsTable = VisTable()
        logsTable.add(logsButton)
        logsButton.addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent, actor: Actor) {
                if (!isUpdateActionRunning()) {
                    // The logs themselves are not built here. The reply is expected to come back
                    // through showLogs.
                    networkService.sendTcp(messageFactoryFactory.getCrewActionRequestMessage(NetworkProtocol.NetworkMessage.CrewActionType.CREW_LOGS_VIEW))
                    setUpdateActionRunningToTrue()
                }
            }
        })
        root.add(logsTable).expandX().left().padBottom(1f)

        root.add(createInviteButton()).expand().left()
        val progressBarTable = buildProgressBarTable()
        root.add(progressBarTable).expandX().right()
        // The text reads count/max, for example "3/10". updateMaxMembers later rewrites it in the
        // same format.
        totalMembersLabels = UIUtils.getLabel(crewDetailMessage.crewMembersCount.toString() + "/" + crewDetailMessage.crewUnlocksData.maxMembers, "assets/ui/font/tc_fonts/tc_default_small.ttf", Color.WHITE)
        val labelContainer = Container(totalMembersLabels)
        root.add(labelContainer).expandX().left()

        return root
    }

    private fun createInviteButton(): VisImageButton {
        val inviteButton = UIUtils.getImageButtonWithoutChecked("crew_invite_button") { CrewDialog.getRegion(it!!) }
        inviteButton.add(UIUtils.getLabel(localeService.get("crew_invite"), "assets/ui/font/tc_fonts/tc_default_small.ttf", Color.WHITE)).expandX().left().padLeft(8f).padBottom(1f)
        val logsTable = VisTable()
        logsTable.add(inviteButton)
        inviteButton.addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent, actor: Actor) {
                // Because the button is also disabled for non-commanders, this check repeats that
                // rule inside the handler.
                if (!isUpdateActionRunning() and crewDetailMessage.isCommanderOrLeader) {
                    additionalPopupReceiver(createInviteTable())
                }
            }
        })
        if (!crewDetailMessage.isCommanderOrLeader) {
            inviteButton.isDisabled = true
        }
        return inviteButton
    }

    private fun createInviteTable(): PBOWindow {
        val inviteWindow = PBOWindow()
        inviteWindow.setBackground(UIUtils.getNinePatch("tooltip_green"))
        val withdrawCashContent = createInvitePlayerContent(inviteWindow)
        // The window has a fixed 160 by 80 content area sized for one text field and one button.
        inviteWindow.add(withdrawCashContent).width(160f).height(80f)

        applyStyleToNinePatchPopupWindow(inviteWindow)

        return inviteWindow
    }

    private fun createInvitePlayerContent(inviteWindow: PBOWindow): VisTable {
        val root = VisTable()
        val usernameOrPBOIdTable = VisTable()
        val usernameOrPboIdField =
            VisValidatableTextField("", UIUtils.getTextFieldStyleWithoutBackground("assets/ui/font/tc_fonts/tc_default_12.ttf"))
        usernameOrPboIdField.style.background = CrewDialog.getRegion("default_text_field_back")
        usernameOrPboIdField.style.background.setLeftWidth(4f)
        usernameOrPboIdField.messageText = localeService.get("username_or_pbo_id")
        // The validator rejects only an empty string. The text is trimmed later, just before it is
        // sent.
        usernameOrPboIdField.addValidator { it!!.isNotEmpty() }
        usernameOrPBOIdTable.add(usernameOrPboIdField).width(140f)

        // Enter and the button both call this one lambda, so the pending-request check and the
        // validation run the same way on either path. The flag is set before sending, so a second
        // Enter pressed during the fade-out is ignored.
        val inviteFunction = {
            if (!isUpdateActionRunning() && usernameOrPboIdField.isInputValid) {
                setUpdateActionRunningToTrue()
                val text = usernameOrPboIdField.text
                networkService.sendTcp(messageFactoryFactory.getCrewInviteMessage(text.trim()))
                inviteWindow.fadeOut()
            }
        }
        // Returning false leaves the event unhandled, so an Enter key press anywhere in the window
        // still reaches other listeners as well.
        inviteWindow.addListener { event ->
            if (event is InputEvent && event.type == InputEvent.Type.keyDown && event.keyCode == Keys.ENTER) {
                inviteFunction()
            }
            false
        }

        val withdrawButton = UIUtils.getTintedButton(Color.GREEN, false)
        withdrawButton.add(UIUtils.getLabel(localeService.get("invite_string"), "assets/ui/font/tc_fonts/tc_default_small.ttf", Color.WHITE))
        withdrawButton.pad(4f)
        withdrawButton.addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent, actor: Actor) {
                inviteFunction()
            }
        })

        root.add(usernameOrPBOIdTable).row()
        root.add().height(20f).row()
        root.add(withdrawButton)

        return root
    }

    private fun buildProgressBarTable(): Container<Stack> {
        val root = Container<Stack>()
        val progressBarStack = Stack()
        val iconTable = VisTable()
        iconTable.left()
        iconTable.add(VisImage(CrewDialog.getRegion("crew_member_capacity_icon")))

        // A step of 1 keeps the bar on whole member counts. Its range runs from 0 to the crew's
        // maxMembers at build time.
        membersBar = ProgressBar(
            0f,
            crewDetailMessage.crewUnlocksData.maxMembers.toFloat(),
            1f,
            false,
            memberTableStyle
        )
        membersBar.value = crewDetailMessage.crewMembersCount.toFloat()
        val barTable = VisTable()
        barTable.add().width(8f)
        barTable.add(membersBar).width(115f)
        // In the stack the bar sits first and the icon is drawn over it. The 8-pixel spacer shifts
        // the bar right, and the left-aligned icon covers its start.
        progressBarStack.add(barTable)
        progressBarStack.add(iconTable)

        root.actor = progressBarStack
        return root
    }

    private fun createMembersTableRoot(): VisTable {
        val root = VisTable()
        root.add(membersTable)
        return root
    }

    private fun createStatisticsAndAnnouncementsTable(): VisTable {
        val root = VisTable()
        root.add(announcementsTable).row()
        root.add(statisticsTable)
        return root
    }

    /**
     * The stage argument is ignored, and only the members list receives scroll focus.
     */
    override fun focusScroll(stage: Stage) {
        membersTable.focusScroll()
    }

    fun handleAnnouncementsUpdateSuccess() {
        announcementsTable.handleAnnouncementsUpdateSuccess()
    }

    /**
     * The log window is built from the reply to the CREW_LOGS_VIEW request sent by the logs
     * button.
     */
    fun showLogs(crewActionLogsMessage: NetworkProtocol.NetworkMessage.CrewActionLogsMessage) {
        val logsTable = LogsTable(createLogsContent(crewActionLogsMessage))
        additionalPopupReceiver(logsTable)
    }

    private fun createLogsContent(crewActionLogsMessage: NetworkProtocol.NetworkMessage.CrewActionLogsMessage): VisTable {
        val root = VisTable()
        val scrollPane = UIUtils.getBasicScrollPane(root)
        for (log in crewActionLogsMessage.crewActionLogList) {
            // The wire value is used as an ordinal into CrewAction, so the server's numbering must
            // match the enum's declaration order. An index outside that range throws.
            val crewAction = CrewAction.values()[log.crewAction]
            // Each group passes its arguments in the order its locale string expects. For example,
            // LEADER_CHANGE passes the performer first and the target second, while MEMBER_KICK
            // passes the target first.
            val textToDisplay = when (crewAction) {
                CrewAction.MEMBER_INVITE,
                CrewAction.MEMBER_KICK,
                CrewAction.COMMANDER_ADD,
                CrewAction.COMMANDER_REMOVE -> localeService.get(
                    crewAction.localeKey,
                    log.actionPerformedOn,
                    log.performedBy
                )

                CrewAction.CREATE,
                CrewAction.ANNOUNCEMENT_CHANGE,
                CrewAction.LEAVE,
                CrewAction.DESCRIPTION_CHANGE,
                CrewAction.LOGO_CHANGE -> localeService.get(
                    crewAction.localeKey,
                    log.performedBy
                )

                CrewAction.LEADER_CHANGE -> localeService.get(
                    crewAction.localeKey,
                    log.performedBy,
                    log.actionPerformedOn
                )

                // PERMISSIONS_GIVE and PERMISSIONS_TAKE pass the same three values, but the
                // permission parameter comes second in one and first in the other.
                CrewAction.PERMISSIONS_GIVE -> localeService.get(
                    crewAction.localeKey,
                    log.actionPerformedOn,
                    log.additionalParameters,
                    log.performedBy
                )

                CrewAction.PERMISSIONS_TAKE -> localeService.get(
                    crewAction.localeKey,
                    log.additionalParameters,
                    log.actionPerformedOn,
                    log.performedBy
                )

                CrewAction.CREW_DISCOVERY_CHANGE -> localeService.get(
                    crewAction.localeKey,
                    log.additionalParameters,
                    log.performedBy
                )

                CrewAction.SKILL_PURCHASE -> localeService.get(
                    crewAction.localeKey,
                    log.performedBy,
                    log.additionalParameters
                )

                else -> "undefined"
            }
            val dateLabel =
                UIUtils.getLabel(DateTimeProvider.formatToMediumClientDateTime(log.epoch), "assets/ui/font/tc_fonts/tc_default_12.ttf", Color.GRAY)
            val label =
                UIUtils.getLabel("$textToDisplay ", "assets/ui/font/tc_fonts/tc_default_12.ttf", Color.WHITE)
            // This turns on color markup for the label's font, so tags in the localized text are
            // parsed instead of shown as text.
            label.style.font.data.markupEnabled = true
            label.setWrap(true)
            val contentTable = VisTable()
            contentTable.top()
            // The fixed widths of 180 for the date and 250 for the wrapped text fit inside the
            // 450-pixel scroll pane set below.
            contentTable.add(dateLabel).width(180f).top()
            contentTable.add(UIUtils.getLabel(":  ", "assets/ui/font/tc_fonts/tc_default_12.ttf", Color.GRAY)).top()
            contentTable.add(label).width(250f).top()
            root.top()
            root.add(contentTable).expandX().left().top().pad(2f).row()
        }
        val contentRoot = VisTable()
        contentRoot.add(scrollPane).width(450f).height(190f)
        // The scroll pane takes the scroll focus of this table's stage, so the mouse wheel scrolls
        // the log list while it is open.
        stage.scrollFocus = scrollPane

        return contentRoot
    }

    /**
     * The new message replaces the stored one before updateMaxMembers reads its member count, so
     * the label and bar show the new values.
     */
    fun refreshMembers(message: NetworkProtocol.NetworkMessage.CrewDetailMessage) {
        crewDetailMessage = message
        updateMaxMembers(crewDetailMessage.crewUnlocksData.maxMembers)
        membersTable.refresh(crewDetailMessage)
    }

    fun updateMaxMembers(maxMembers: Int) {
        this.maxMembers = maxMembers
        // For example, 4 members with a new maximum of 12 sets the text to "4/12".
        totalMembersLabels.setText("${crewDetailMessage.crewMembersCount}/$maxMembers")
        membersBar.value = crewDetailMessage.crewMembersCount.toFloat()
        // The value is set before the range changes. The bar's position therefore depends on the
        // value fitting within the old range as well as the new one.
        membersBar.setRange(0f, maxMembers.toFloat())
    }
}
