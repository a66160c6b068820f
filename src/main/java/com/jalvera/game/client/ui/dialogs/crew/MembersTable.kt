/*
 * Builds the crew manager's scrollable member list and the per-member action window that lets a
 * crew leader or commander change a member's role, toggle the cash, item and Pokemon permissions,
 * or kick the member. The list is built from a CrewDetailMessage, and refresh rebuilds it from a
 * newer one. Each row is a MemberButton with a stats tooltip; clicking a row produces a modal
 * PBOWindow and hands it to additionalPopupReceiver. Every request sent from that window goes over
 * TCP as a crew action request. The isUpdateActionRunning and updateActionRunning callbacks form a
 * shared guard that keeps a second request from being started while one is marked as running.
 */
package com.jalvera.game.client.ui.dialogs.crew

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.badlogic.gdx.utils.Array
import com.badlogic.gdx.utils.LongMap
import com.kotcrab.vis.ui.widget.VisImage
import com.kotcrab.vis.ui.widget.VisImageButton
import com.kotcrab.vis.ui.widget.VisImageButton.VisImageButtonStyle
import com.kotcrab.vis.ui.widget.VisScrollPane
import com.kotcrab.vis.ui.widget.VisSelectBox
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.common.crew.Permission
import com.jalvera.common.crew.Role
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.CrewActionType
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.CrewDetailMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.CrewMemberDetailMessage
import com.jalvera.common.utils.DateTimeProvider.formatToClientDate
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.network.NetworkService
import com.jalvera.game.client.network.message.MessageFactory
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.PBOWindow
import com.jalvera.game.client.ui.dialogs.RectangularGridGroup
import com.jalvera.game.client.ui.dialogs.UIUtils
import com.jalvera.game.client.ui.dialogs.UIUtils.createTooltipAndAttachToActor
import com.jalvera.game.client.ui.dialogs.UIUtils.getCheckBoxStyle
import com.jalvera.game.client.ui.dialogs.UIUtils.getDefaultMiniSelectBoxStyle
import com.jalvera.game.client.ui.dialogs.UIUtils.getImageButtonStyleWithoutChecked
import com.jalvera.game.client.ui.dialogs.UIUtils.getLabel
import com.jalvera.game.client.ui.dialogs.UIUtils.getNinePatch
import com.jalvera.game.client.ui.dialogs.UIUtils.getTintedButton
import com.jalvera.game.client.ui.dialogs.speech.PBOYesNoDialog
import java.util.HashSet

/**
 * The three callbacks are supplied by the owner. isUpdateActionRunning is read before any request
 * is sent, and updateActionRunning is invoked just before sending. additionalPopupReceiver
 * receives each member action window to display.
 */
class MembersTable(
    crewDetailMessage: CrewDetailMessage,
    private val ourPlayerDatabaseId: Long,
    private val updateActionRunning: () -> Unit,
    val additionalPopupReceiver: (PBOWindow) -> Unit,
    private val isUpdateActionRunning: () -> Boolean
) : VisTable() {

    /**
     * These are shared by every MembersTable instance and are fetched from ClientModule once, when
     * the class is first used.
     */
    companion object {
        private val localeService: LocaleService = LocaleService.of("crew_manager")
        private val messageFactory: MessageFactory = ClientModule.getMessageFactory()
        private val networkService: NetworkService = ClientModule.getNetworkService()
    }

    /**
     * Maps each member's databaseId to its row button, sized initially from the member count. A
     * refresh puts new buttons under the same ids, so a returning member's entry is replaced
     * rather than duplicated.
     */
    private val allMemberButton =
        LongMap<MemberButton>(crewDetailMessage.crewMembersCount)
    /**
     * This is the stable child of this table. Only its contents are swapped on refresh, so this
     * table keeps its background and layout cell.
     */
    private val membersTableContainer: VisTable
    /**
     * Reassigned on every build of the member list, so it always points at the scroll pane
     * currently on screen.
     */
    private lateinit var currentScrollPane: VisScrollPane

    /**
     * The container must exist before the first list is built into it, and the finished container
     * is pinned to the top of this table.
     */
    init {
        membersTableContainer = VisTable()
        background = CrewDialog.getRegion("crew_member_box")
        membersTableContainer.add(
            createMemberContentTable(
                crewDetailMessage.crewMembersList,
                crewDetailMessage.isLeader,
                crewDetailMessage.isCommanderOrLeader
            )
        )
        add(membersTableContainer).top()
    }


    /**
     * Clears the old list and builds a new one from the given message. The crew-level isLeader and
     * isCommanderOrLeader flags are re-read from the message, so a change in those flags takes
     * effect on every new row.
     */
    fun refresh(crewDetailMessage: CrewDetailMessage) {
        membersTableContainer.clear()
        membersTableContainer.add(
            createMemberContentTable(
                crewDetailMessage.crewMembersList,
                crewDetailMessage.isLeader,
                crewDetailMessage.isCommanderOrLeader
            )
        )
    }

    /**
     * Wraps a grid of MemberButtons, one per entry and in list order, inside a basic scroll pane.
     * Building the list also updates currentScrollPane and allMemberButton as side effects. An
     * empty list yields an empty scroll pane of the same fixed size.
     */
    private fun createMemberContentTable(
        crewMembersList: List<CrewMemberDetailMessage>,
        isLeader: Boolean,
        isCommanderOrLeader: Boolean
    ): VisTable {
        val root = VisTable()
        val memberTable = RectangularGridGroup(145, 27, 1)
        currentScrollPane = UIUtils.getBasicScrollPane(memberTable)
        for (memberDetailMessage in crewMembersList) {
            val memberButton = MemberButton(
                memberDetailMessage,
                isLeader,
                isCommanderOrLeader
            )
            memberTable.addActor(memberButton)
            allMemberButton.put(memberDetailMessage.databaseId, memberButton)
        }
        // The scroll pane has a fixed 170 by 210 area, so a long member list scrolls instead of
        // growing the dialog.
        root.add(currentScrollPane).width(170f).height(210f)
        return root
    }

    /**
     * Reads stage, so it must only be called once this table has been added to a stage. Giving the
     * pane scroll focus lets mouse-wheel input scroll the member list.
     */
    fun focusScroll() {
        stage.scrollFocus = currentScrollPane
    }

    /**
     * One clickable row per crew member. The style key picks the online or offline background from
     * the member's online flag. isLeader and isCommanderOrLeader come from the crew detail message
     * and are identical for every row built from the same message, while the member's own role
     * comes from roleId.
     */
    inner class MemberButton(
        val memberDetailMessage: CrewMemberDetailMessage,
        val isLeader: Boolean,
        val isCommanderOrLeader: Boolean
    ) : VisImageButton(
        getImageButtonStyleWithoutChecked(
            if (memberDetailMessage.online) "crew_member_online" else "crew_member_offline"
        ) { key: String? ->
            CrewDialog.getRegion(
                key!!
            )
        }
    ) {
        val memberPboId: Long
        private val isCommander: Boolean

        init {
            memberPboId = this.memberDetailMessage.databaseId
            // True when the commander-or-leader flag is set without the leader flag. This limits
            // what the kick button allows later.
            isCommander = !this.isLeader && this.isCommanderOrLeader
            initName()
            val getMemberDetailsToolTip = getMemberToolTip()
            createTooltipAndAttachToActor(getMemberDetailsToolTip, this)
            // A click opens the action window only for a leader or commander, and only when no
            // update is marked running. Otherwise the click does nothing.
            addListener(object : ChangeListener() {
                override fun changed(event: ChangeEvent, actor: Actor) {
                    if (isCommanderOrLeader) {
                        if (!isUpdateActionRunning.invoke()) {
                            additionalPopupReceiver.invoke(memberActionDialog())
                        }
                    }
                }
            })
        }

        // Each call builds a fresh window with new widgets and new permission sets, so state from
        // an earlier dialog never carries over.
        fun memberActionDialog(): PBOWindow {
            val window = PBOWindow()
            val mainTable = initMemberActionTable(window)
            window.add(mainTable)
            // Packing first gives the window its final size, which centering needs in order to
            // place it correctly.
            window.pack()
            window.isMovable = true
            window.setModal(true)
            window.closeOnEscape()
            window.centerWindow()
            return window
        }

        // Creates every widget, seeds the checkboxes and clientPermissionSet from the member's
        // role and server permissions, then attaches listeners. The listeners are attached only
        // after the initial checks are set, so seeding does not run the listener logic.
        private fun initMemberActionTable(window: PBOWindow): VisTable {
            val roleSelectBox = VisSelectBox<Role>(getDefaultMiniSelectBoxStyle())
            val kickButton = VisImageButton(getKickButtonStyle(Color.RED, false))
            // Mirrors the current checkbox states and is the set sent on a permission update.
            // serverPermissionSet stays fixed as the baseline for comparison.
            val clientPermissionSet = HashSet<Permission>(3)
            val serverPermissionSet: Set<Permission> =
                Permission.toPermissionsList(memberDetailMessage.permissionsIdListList)
            val moneyPermissionCheckBox = CheckBox("", getCheckBoxStyle())
            val pokemonPermissionCheckBox = CheckBox("", getCheckBoxStyle())
            val itemPermissionCheckBox = CheckBox("", getCheckBoxStyle())
            val roleUpdateButton = initRoleUpdateButton(roleSelectBox, window)
            val permissionUpdateButton =
                initUpdatePermissionButton(clientPermissionSet, window)
            val clickedMemberRole =
                Role.fromId(memberDetailMessage.roleId)
            initKickButton(kickButton, window)
            // A commander-level viewer cannot kick a leader or commander row.
            if (isCommander && (clickedMemberRole == Role.LEADER
                || clickedMemberRole == Role.COMMANDER)
            ) {
                kickButton.isDisabled = true
            }
            // Only grunt-level rows read permissions from the server. For example, if the server
            // lists only CASH, the money box starts checked and the set starts as {CASH}.
            if (clickedMemberRole != Role.LEADER && clickedMemberRole != Role.COMMANDER) {
                if (serverPermissionSet.contains(Permission.CASH)) {
                    moneyPermissionCheckBox.isChecked = true
                    clientPermissionSet.add(Permission.CASH)
                }
                if (serverPermissionSet.contains(Permission.ITEM)) {
                    itemPermissionCheckBox.isChecked = true
                    clientPermissionSet.add(Permission.ITEM)
                }
                if (serverPermissionSet.contains(Permission.POKEMON)) {
                    pokemonPermissionCheckBox.isChecked = true
                    clientPermissionSet.add(Permission.POKEMON)
                }
            } else {
                //this member is leader or commander and thus can do all the activity
                //no need to consider the server permission as they won't be present on server
                moneyPermissionCheckBox.isChecked = true
                pokemonPermissionCheckBox.isChecked = true
                itemPermissionCheckBox.isChecked = true
                moneyPermissionCheckBox.isDisabled = true
                pokemonPermissionCheckBox.isDisabled = true
                itemPermissionCheckBox.isDisabled = true
                clientPermissionSet.add(Permission.CASH)
                clientPermissionSet.add(Permission.ITEM)
                clientPermissionSet.add(Permission.POKEMON)
            }
            initRoleSelectBox(roleSelectBox, roleUpdateButton)
            initPermissionListeners(
                moneyPermissionCheckBox,
                permissionUpdateButton,
                serverPermissionSet,
                itemPermissionCheckBox,
                pokemonPermissionCheckBox,
                clientPermissionSet
            )
            window.background = getNinePatch("tooltip_blue")
            return getMainActionTable(
                roleSelectBox,
                itemPermissionCheckBox,
                pokemonPermissionCheckBox,
                moneyPermissionCheckBox,
                roleUpdateButton,
                kickButton,
                permissionUpdateButton
            )
        }

        // All three checkbox listeners do the same two things. They recompute whether the update
        // button is enabled, then add or remove that checkbox's permission in clientPermissionSet.
        private fun initPermissionListeners(
            moneyPermissionCheckBox: CheckBox,
            permissionUpdateButton: VisImageButton,
            serverPermissionSet: Set<Permission>,
            itemPermissionCheckBox: CheckBox,
            pokemonPermissionCheckBox: CheckBox,
            clientPermissionSet: HashSet<Permission>
        ) {
            moneyPermissionCheckBox.addListener(object : ChangeListener() {
                override fun changed(event: ChangeEvent, actor: Actor) {
                    // Enablement is computed from the checkbox states against the server baseline,
                    // not from clientPermissionSet. Because of that, it does not matter that the
                    // set is updated afterward.
                    setPermissionButtonDisability(
                        permissionUpdateButton,
                        moneyPermissionCheckBox,
                        serverPermissionSet,
                        itemPermissionCheckBox,
                        pokemonPermissionCheckBox
                    )
                    if (moneyPermissionCheckBox.isChecked) {
                        clientPermissionSet.add(Permission.CASH)
                    } else {
                        clientPermissionSet.remove(Permission.CASH)
                    }
                }
            })
            pokemonPermissionCheckBox.addListener(object : ChangeListener() {
                override fun changed(event: ChangeEvent, actor: Actor) {
                    setPermissionButtonDisability(
                        permissionUpdateButton,
                        moneyPermissionCheckBox,
                        serverPermissionSet,
                        itemPermissionCheckBox,
                        pokemonPermissionCheckBox
                    )
                    if (pokemonPermissionCheckBox.isChecked) {
                        clientPermissionSet.add(Permission.POKEMON)
                    } else {
                        clientPermissionSet.remove(Permission.POKEMON)
                    }
                }
            })
            itemPermissionCheckBox.addListener(object : ChangeListener() {
                override fun changed(event: ChangeEvent, actor: Actor) {
                    setPermissionButtonDisability(
                        permissionUpdateButton,
                        moneyPermissionCheckBox,
                        serverPermissionSet,
                        itemPermissionCheckBox,
                        pokemonPermissionCheckBox
                    )
                    if (itemPermissionCheckBox.isChecked) {
                        clientPermissionSet.add(Permission.ITEM)
                    } else {
                        clientPermissionSet.remove(Permission.ITEM)
                    }
                }
            })
        }

        // Lays out the title, one row each for role, item, Pokemon and money, and a button row.
        // The label and control columns are split by a 5-pixel spacer cell.
        private fun getMainActionTable(
            roleSelectBox: VisSelectBox<Role>,
            itemPermissionCheckBox: CheckBox,
            pokemonPermissionCheckBox: CheckBox,
            moneyPermissionCheckBox: CheckBox,
            roleUpdateButton: VisImageButton,
            kickButton: VisImageButton,
            permissionUpdateButton: VisImageButton
        ): VisTable {
            val mainTable = VisTable()
            val titleTable = VisTable()
            val buttonTable = VisTable()
            val contentTable = VisTable()
            val memberName = memberDetailMessage.username
            titleTable.add(
                getLabel(
                    memberName,
                    "assets/ui/font/tc_fonts/tc_default_medium.ttf", Color.WHITE
                )
            ).padTop(4f)
            contentTable.add(
                getLabel(
                    localeService["role"],
                    "assets/ui/font/tc_fonts/tc_default_small.ttf", Color.WHITE
                )
            ).left().padLeft(4f)
            // Empty cells of width 5 act as gaps between columns. The same pattern is used in the
            // button row.
            contentTable.add().width(5f)
            contentTable.add(roleSelectBox).right().padRight(4f).padBottom(2f).row()
            contentTable.add(
                getLabel(
                    localeService["item_permission"],
                    "assets/ui/font/tc_fonts/tc_default_small.ttf", Color.WHITE
                )
            ).left().padLeft(4f)
            contentTable.add().width(5f)
            contentTable.add(itemPermissionCheckBox).right().padRight(4f).padBottom(2f).row()
            contentTable.add(
                getLabel(
                    localeService["pokemon_permission"],
                    "assets/ui/font/tc_fonts/tc_default_small.ttf", Color.WHITE
                )
            ).left().padLeft(4f)
            contentTable.add().width(5f)
            contentTable.add(pokemonPermissionCheckBox).right().padRight(4f).padBottom(2f).row()
            contentTable.add(
                getLabel(
                    localeService["money_permission"],
                    "assets/ui/font/tc_fonts/tc_default_small.ttf", Color.WHITE
                )
            ).left().padLeft(4f)
            contentTable.add().width(5f)
            contentTable.add(moneyPermissionCheckBox).right().padRight(4f).row()
            buttonTable.add(roleUpdateButton).expandX().left()
            buttonTable.add().width(5f)
            buttonTable.add(permissionUpdateButton).expandX().left()
            buttonTable.add().width(5f)
            buttonTable.add(kickButton).expandX().right()
            mainTable.add(titleTable).padBottom(10f).row()
            mainTable.add(contentTable).padBottom(6f).row()
            mainTable.add(buttonTable).fill().expandX().padLeft(6f).padRight(6f).padBottom(4f)
                .row()
            mainTable.pack()
            return mainTable
        }

        // The button starts disabled and is enabled only by setPermissionButtonDisability once the
        // checkboxes differ from the server baseline. Pressing it sends the whole
        // clientPermissionSet as an id list.
        private fun initUpdatePermissionButton(
            clientPermissionSet: HashSet<Permission>,
            window: PBOWindow
        ): VisImageButton {
            val updatePermissionsButton = getTintedButton(Color.GREEN, false)
            updatePermissionsButton.isDisabled = true
            updatePermissionsButton.add(
                getLabel(
                    " ${localeService["update_permission"]} ",
                    "assets/ui/font/tc_fonts/tc_default_small.ttf", Color.WHITE
                )
            )
            updatePermissionsButton.addListener(object : ChangeListener() {
                override fun changed(event: ChangeEvent, actor: Actor) {
                    // If an update is already running the click is ignored. Otherwise the running
                    // flag is set before the request is sent, and the window fades out.
                    if (!isUpdateActionRunning.invoke()) {
                        updateActionRunning.invoke()
                        val message = messageFactory.getCrewActionRequestMessage(
                            CrewActionType.PERMISSIONS_UPDATE,
                            memberPboId, Permission.toIdList(clientPermissionSet).toList()
                        )
                        networkService.sendTcp(message)
                        window.fadeOut()
                    }
                }
            })
            return updatePermissionsButton
        }

        // This adds a commander-versus-commander disable, which repeats one of the cases already
        // handled in initMemberActionTable. It then attaches the label and a confirmation step.
        private fun initKickButton(kickButton: VisImageButton, window: PBOWindow) {
            val memberToBeActedUponCurrentRole =
                Role.fromId(memberDetailMessage.roleId)
            if (isCommander && memberToBeActedUponCurrentRole == Role.COMMANDER) {
                kickButton.isDisabled = true
            }
            kickButton.add(
                getLabel(
                    localeService["kick"], "assets/ui/font/tc_fonts/tc_default_small.ttf",
                    Color.WHITE
                )
            )
            kickButton.addListener(object : ChangeListener() {
                override fun changed(event: ChangeEvent, actor: Actor) {
                    // The running check happens when the button is clicked. The running flag is
                    // set and the kick is sent only from the confirmation dialog's yes action.
                    if (!isUpdateActionRunning.invoke()) {
                        val kickOutOfCrewQuestion = PBOYesNoDialog(
                            localeService["kick_member"],
                            localeService["kick_member_ques", memberDetailMessage.username],
                            object : PBOYesNoDialog.OnlyYesTask {
                                override fun yes() {
                                    updateActionRunning.invoke()
                                    val message =
                                        messageFactory.getCrewActionRequestMessage(
                                            CrewActionType.MEMBER_KICK,
                                            memberPboId
                                        )
                                    networkService.sendTcp(message)
                                    window.fadeOut()
                                }
                            })

                        // The confirmation dialog is added to the kick button's stage, so the
                        // button must be on a stage when it is clicked.
                        kickButton.stage.addActor(kickOutOfCrewQuestion)
                    }
                }
            })
        }

        // Offers every Role value, preselects the member's current role, and lets only a leader
        // change it. Each change decides whether the role update button is enabled.
        private fun initRoleSelectBox(
            roleSelectBox: VisSelectBox<Role>,
            roleUpdateButton: VisImageButton
        ) {
            roleSelectBox.setItems(Array(Role.values()))
            roleSelectBox.setSelected(Role.fromId(memberDetailMessage.roleId))
            if (!isLeader) {
                roleSelectBox.isDisabled = true
            }
            roleSelectBox.addListener(object : ChangeListener() {
                override fun changed(event: ChangeEvent, actor: Actor) {
                    setRoleButtonDisability(roleUpdateButton, roleSelectBox)
                }
            })
        }

        // The button is disabled exactly when the selection equals the member's current role. For
        // example, with current role GRUNT, choosing COMMANDER enables it and choosing GRUNT again
        // disables it.
        fun setRoleButtonDisability(
            roleUpdateButton: VisImageButton,
            roleSelectBox: VisSelectBox<Role>
        ) {
            roleUpdateButton.isDisabled =
                roleSelectBox.selected == Role.fromId(memberDetailMessage.roleId)
        }

        // The button is disabled only when all three checkboxes match the baseline. For example,
        // with baseline {CASH}, checking the item box makes true differ from false, so the button
        // is enabled; unchecking it again disables the button.
        fun setPermissionButtonDisability(
            permissionUpdateButton: VisImageButton,
            moneyPermissionCheckBox: CheckBox,
            permissionSet: Set<Permission>,
            itemPermissionCheckBox: CheckBox,
            pokemonPermissionCheckBox: CheckBox
        ) {
            permissionUpdateButton.isDisabled =
                moneyPermissionCheckBox.isChecked == permissionSet.contains(Permission.CASH) && itemPermissionCheckBox.isChecked == permissionSet.contains(
                    Permission.ITEM
                ) && pokemonPermissionCheckBox.isChecked == permissionSet.contains(
                    Permission.POKEMON
                )
        }

        // Turns a role change into one crew action, chosen from the member's current role (read
        // once when the button is built) and the selected role.
        private fun initRoleUpdateButton(
            roleSelectBox: VisSelectBox<Role>,
            parent: PBOWindow
        ): VisImageButton {
            val updateRoleButton = getTintedButton(Color.GREEN, false)
            updateRoleButton.isDisabled = true
            updateRoleButton.add(
                getLabel(
                    " ${localeService["update_role"]} ",
                    "assets/ui/font/tc_fonts/tc_default_small.ttf", Color.WHITE
                )
            )
            val memberToBeActedUponCurrentRole =
                Role.fromId(memberDetailMessage.roleId)
            updateRoleButton.addListener(object : ChangeListener() {
                override fun changed(event: ChangeEvent, actor: Actor) {
                    // The running flag is set here, before the selection is compared with the
                    // current role.
                    if (!isUpdateActionRunning.invoke()) {
                        updateActionRunning.invoke()
                        if (roleSelectBox.selected != memberToBeActedUponCurrentRole) {
                            val message: NetworkMessage
                            // The chosen action depends on the current and selected roles.
                            // Choosing LEADER for a COMMANDER or GRUNT sends CHANGE_LEADER;
                            // choosing GRUNT for a COMMANDER sends GENERAL_REMOVE; choosing
                            // COMMANDER for a GRUNT sends GENERAL_ADD.
                            message = if (updatingToLeaderAndMemberIsNotALeader(
                                    roleSelectBox,
                                    memberToBeActedUponCurrentRole
                                )
                            ) {
                                messageFactory.getCrewActionRequestMessage(
                                    CrewActionType.CHANGE_LEADER,
                                    memberPboId
                                )
                            } else if (makingGruntFromCommander(
                                    roleSelectBox,
                                    memberToBeActedUponCurrentRole
                                )
                            ) {
                                messageFactory.getCrewActionRequestMessage(
                                    CrewActionType.GENERAL_REMOVE,
                                    memberPboId
                                )
                            } else if (makingCommanderFromGrunt(
                                    roleSelectBox,
                                    memberToBeActedUponCurrentRole
                                )
                            ) {
                                messageFactory.getCrewActionRequestMessage(
                                    CrewActionType.GENERAL_ADD,
                                    memberPboId
                                )
                            } else {
                                // Any other differing pair reaches this branch, for example
                                // selecting GRUNT or COMMANDER for a LEADER.
                                throw IllegalStateException("Invalid case")
                            }
                            parent.fadeOut()
                            networkService.sendTcp(message)
                        }
                    }
                }
            })
            return updateRoleButton
        }

        // Disables the row for the player's own entry and for viewers without commander or leader
        // rights. It then adds the name and, for a LEADER or COMMANDER member, a 15-by-15 rank
        // icon on the right.
        private fun initName() {
            if (ourPlayerDatabaseId == memberDetailMessage.databaseId || !isCommanderOrLeader) {
                isDisabled = true
            }
            val role = Role.fromId(memberDetailMessage.roleId)
            add(
                getLabel(
                    memberDetailMessage.username,
                    "assets/ui/font/tc_fonts/tc_default_small.ttf", Color.WHITE
                )
            ).expandX().left().padLeft(
                16f
            )
            if (role == Role.LEADER) {
                add(VisImage(CrewDialog.getRegion("crew_member_rank_leader_icon"))).width(15f)
                    .height(15f).expandX().right().padRight(
                        7f
                    )
            } else if (role == Role.COMMANDER) {
                add(VisImage(CrewDialog.getRegion("crew_member_rank_co_leader_icon"))).width(
                    15f
                ).height(15f).expandX().right().padRight(7f)
            }
        }

        // Builds a gold username header above two parallel columns, titles on the left and values
        // on the right. Each stat adds one aligned row to both columns.
        private fun getMemberToolTip(): VisTable {
            val root = VisTable()
            root.background = getNinePatch("tooltip_green")
            val userNameTable = VisTable()
            userNameTable.add(
                getLabel(
                    memberDetailMessage.username,
                    "assets/ui/font/tc_fonts/tc_default_medium.ttf", Color.GOLD
                )
            )
            val titleTable = VisTable()
            val dataTable = VisTable()
            /* Join date */initDataLabelToTable(
                localeService["join_date"],
                formatToClientDate(memberDetailMessage.joinTimeStampMillis),
                titleTable,
                dataTable
            )
            if (!memberDetailMessage.online) {
                //Last online data . Must be added only if the player is offline, otherwise this is redundant
                initDataLabelToTable(
                    localeService["last_online"],
                    formatToClientDate(memberDetailMessage.lastOnlineMillis),
                    titleTable,
                    dataTable
                )
            }
            /* Exp contribution */initDataLabelToTable(
                localeService["exp_contribution"], memberDetailMessage.experienceContribution.toString(),
                titleTable, dataTable
            )
            /* Crew Wars Wins */initDataLabelToTable(
                localeService["cw_wins"], memberDetailMessage.crewWarsWins.toString(),
                titleTable, dataTable
            )
            /* crew wars entries */initDataLabelToTable(
                localeService["cw_entries"], memberDetailMessage.crewWarsAttended.toString(),
                titleTable, dataTable
            )
            /* Pokemon donated */initDataLabelToTable(
                localeService["pokemon_donated"], memberDetailMessage.pokemonDonated.toString(),
                titleTable, dataTable
            )
            /* Items donated */initDataLabelToTable(
                localeService["items_donated"], memberDetailMessage.itemsDonated.toString(),
                titleTable, dataTable
            )
            /* Cash donated */initDataLabelToTable(
                localeService["cash_donated"], memberDetailMessage.cashDonated.toString(),
                titleTable, dataTable
            )

            //Actual alignment
            root.add(userNameTable).expandX().center().row()
            // This spacer and the one at the bottom of content add 7 pixels of vertical padding
            // around the stats block.
            root.add().height(7f).row()
            val content = VisTable()
            content.add(titleTable).left().padLeft(
                10f
            )
            content.add().width(5f)
            content.add(dataTable).expandX().right().padRight(10f).row()
            content.add().height(7f)
            root.add(content)
            return root
        }

        // Both columns must always receive the same number of rows, or titles and values drift out
        // of line. That is why each call adds a label row and a 3-pixel spacer row to both tables.
        private fun initDataLabelToTable(
            xLabel: String,
            yLabel: String,
            titleTable: VisTable,
            dataTable: VisTable
        ) {
            titleTable.add(
                getLabel(
                    xLabel,
                    "assets/ui/font/Dosis-Bold.ttf", Color.WHITE
                )
            ).expandX().left().row()
            dataTable.add(
                getLabel(
                    yLabel,
                    "assets/ui/font/Dosis-Bold.ttf", Color.WHITE
                )
            ).expandX().right().row()
            titleTable.add().height(3f).row()
            dataTable.add().height(3f).row()
        }

        // The up, over and down states are tinted with the given color. The disabled state always
        // uses a dark gray tint, and a checked state is set only when withChecked is true.
        fun getKickButtonStyle(
            color: Color,
            withChecked: Boolean
        ): VisImageButtonStyle {
            val buttonStyle = VisImageButtonStyle()
            buttonStyle.up = getNinePatch("tinted_button_patch").tint(color)
            buttonStyle.over = getNinePatch("tinted_button_patch_hover").tint(color)
            buttonStyle.down = getNinePatch("tinted_button_patch_clicked").tint(color)
            buttonStyle.disabled = getNinePatch("tinted_button_patch").tint(Color.DARK_GRAY)
            if (withChecked) buttonStyle.checked =
                getNinePatch("tinted_button_patch_checked").tint(color)
            return buttonStyle
        }
    }

    /**
     * True for choosing LEADER while the member is COMMANDER or GRUNT. A member who is already
     * LEADER does not match.
     */
    private fun updatingToLeaderAndMemberIsNotALeader(
        roleSelectBox: VisSelectBox<Role>,
        memberToBeActedUponCurrentRole: Role
    ): Boolean {
        return roleSelectBox.selected == Role.LEADER && (memberToBeActedUponCurrentRole == Role.COMMANDER || memberToBeActedUponCurrentRole == Role.GRUNT)
    }

    /**
     * True only when demoting a COMMANDER to GRUNT.
     */
    private fun makingGruntFromCommander(
        roleSelectBox: VisSelectBox<Role>,
        memberToBeActedUponCurrentRole: Role
    ): Boolean {
        return roleSelectBox.selected == Role.GRUNT && memberToBeActedUponCurrentRole == Role.COMMANDER
    }

    /**
     * True only when promoting a GRUNT to COMMANDER.
     */
    private fun makingCommanderFromGrunt(
        roleSelectBox: VisSelectBox<Role>,
        memberToBeActedUponCurrentRole: Role
    ): Boolean {
        return roleSelectBox.selected == Role.COMMANDER && memberToBeActedUponCurrentRole == Role.GRUNT
    }
}
