/*
 * Builds a modal crew window with a fixed details panel and a swappable content area on the left,
 * and a column of category tabs on the right. Checking a tab calls refreshCurrentView, which puts
 * the summary, skill tree or storage table into the content area. The storage table is only built
 * once a server reply arrives through handleCrewStorageDetailMessage. A single updateActionRunning
 * flag marks a pending server request. Child tables read and set it through the function
 * references they receive, and while it is true the dialog will not close or dismiss popups. Most
 * public handle methods run on server replies and clear the flag again.
 */
package com.jalvera.game.client.ui.dialogs.crew

import com.badlogic.gdx.Input
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup
import com.badlogic.gdx.scenes.scene2d.ui.Stack
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.kotcrab.vis.ui.widget.VisImage
import com.kotcrab.vis.ui.widget.VisImageButton
import com.kotcrab.vis.ui.widget.VisLabel
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.CrewActionLogsMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.CrewActionType
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.CrewDetailMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.CrewStorageDetailsResponseMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.CrewStorageLogsMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.CrewStorageType
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.CrewUnlocksData
import com.jalvera.game.client.entity.player.OurPlayer
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.map.MapManager
import com.jalvera.game.client.ui.dialogs.DialogColors
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.PBOWindow
import com.jalvera.game.client.ui.dialogs.ScrollableVisTable
import com.jalvera.game.client.ui.dialogs.UIUtils
import com.jalvera.game.client.util.V2UI
import com.jalvera.game.client.util.toPBOLabel
import java.util.EnumMap

class CrewDialog(
        private val ourPlayer: OurPlayer,
        crewDetailMessage: CrewDetailMessage,
        mapManager: MapManager,
        stage: Stage,
        onClose: () -> Unit
) : PBOWindow(mapManager) {
    private val root = VisTable()
    /**
     * Receives the same busy-flag reader, busy-flag setter and popup opener as the other child
     * tables, so an action it starts blocks the whole dialog until a reply clears the flag.
     */
    private val staticCrewDetailsTable: StaticDetailsCrewAreaTable = StaticDetailsCrewAreaTable(
            crewDetailMessage,
            this::isUpdateActionRunning,
            this::setUpdateActionRunningToTrue,
            this::addAdditionalPopup
    )
    private val dynamicContentTable = VisTable()
    private val loadingTable = VisLabel("LOADING...")
    private var updateActionRunning = false
    /**
     * Replaced on every skill purchase, so the lazily built skill tree starts from the newest
     * unlock data if it is first built after a purchase.
     */
    private var crewUnlocksData = crewDetailMessage.crewUnlocksData
    /**
     * Holds the button for every category, including the disabled ones that are kept out of
     * buttonGroup.
     */
    private val buttonsByCategory = EnumMap<CrewCategory, VisImageButton>(CrewCategory::class.java)
    private lateinit var buttonGroup: ButtonGroup<VisImageButton>
    /**
     * First assigned when createCategoryTable checks the first grouped button. Only then does the
     * listener record the category.
     */
    private lateinit var selectedCategory: CrewCategory
    /**
     * At most one popup is tracked; opening another removes the previous one first.
     */
    private var additionalPopup: PBOWindow? = null

    /**
     * Null until the first storage reply while STORAGE is selected, and reset to null after a
     * skill purchase so the next STORAGE visit asks the server again.
     */
    private var crewStorageViewTable: CrewStorageTable? = null

    private var summaryViewTable: SummaryViewTable = SummaryViewTable(
            crewDetailMessage,
            crewDetailMessage.isCommanderOrLeader,
            ourPlayer.databaseId,
            stage,
            this::isUpdateActionRunning,
            this::setUpdateActionRunningToTrue,
            this::addAdditionalPopup
    )

    /**
     * Built on first use, either when SKILLS is selected or when handleSkillBuySuccess refreshes
     * it.
     */
    private val skillTreeViewTable: SkillTreeViewTable by lazy {
        SkillTreeViewTable(crewUnlocksData, crewDetailMessage.level, true, this::isUpdateActionRunning, this::setUpdateActionRunningToTrue)
    }

    /**
     * Set only by updateView. Code that calls focusScroll on it relies on createCategoryTable
     * having already shown the summary.
     */
    private lateinit var currentView: ScrollableVisTable

    // Initializer Stuff
    init {
        // Field initializers above run before this block, so summaryViewTable exists when
        // addContent checks the first tab and shows it.
        addContent(crewDetailMessage)
        styleWindow()
        addClosingAction { onClose.invoke() }
        // Closing the dialog also removes any popup it opened.
        addClosingAction { additionalPopup?.remove()}
        // Works on first display because the initial tab selection in addContent has already set
        // currentView.
        addAddedInStageAction { currentView.focusScroll(it) }
    }

    private fun addContent(crewDetailMessage: CrewDetailMessage) {
        populateTitleTable(crewDetailMessage)

        val leftTable = createLeftTable()
        val rightTable = createRightTable()

        root.add(leftTable).expandY().top()
        root.add().width(6F)
        // The 6-unit empty cell keeps the details column apart from the tab column.
        root.add(rightTable).expand().top().right()

        add(root).expand().top().left()
    }

    private fun createRightTable(): VisTable {
        return createCategoryTable()
    }

    private fun createLeftTable(): VisTable {
        val root = VisTable()
        root.add(staticCrewDetailsTable).expandY().top().row()
        root.add(dynamicContentTable).expandY().top()
        return root
    }

    private fun createCategoryTable(): VisTable {
        val root = VisTable()
        root.add().height(12F).row()

        buttonGroup = ButtonGroup()
        // With a limit of one, checking a tab unchecks the previous one, so only one category is
        // selected at a time.
        buttonGroup.setMaxCheckCount(1)
        // category buttons
        for (crewCategory: CrewCategory in CrewCategory.values()) {
            val categoryButton = UIUtils.getImageButtonWithStandardChecked("settings_tab")
            categoryButton.add(VisImage(getRegion("category_" + crewCategory.localeKey)))
            buttonsByCategory[crewCategory] = categoryButton
            categoryButton.addListener(object : ChangeListener() {
                override fun changed(event: ChangeEvent, actor: Actor) {
                    // The group also fires this listener when it unchecks a button; only the newly
                    // checked button switches the view.
                    if (categoryButton.isChecked) {
                        selectedCategory = crewCategory
                        refreshCurrentView()
                    }
                }
            })
            root.add(categoryButton).expandY().top().row()
            root.add().height(3F).row()
            // Disabled tabs stay visible with their tooltip but are left out of the group, so the
            // group's selection and the key-press bar skip them.
            if (crewCategory == CrewCategory.APPLICATION || crewCategory == CrewCategory.PVE) {
                categoryButton.isDisabled = true
            } else {
                buttonGroup.add(categoryButton)
            }
            UIUtils.setInformationToolTip(localeService.get(crewCategory.localeKey), categoryButton)
                    .apply { setAppearDelayTime(0.5F) }
        }

        // The bar receives a condition that is false while a request is pending, and a key filter
        // that accepts only TAB.
        UIUtils.applyKeyPressListenerOnButtonBar(
                this,
                { !updateActionRunning },
                { it != null && Input.Keys.TAB == it },
                buttonGroup
        )

        // Checking programmatically fires the ChangeListener. The first grouped button is SUMMARY,
        // so this sets selectedCategory and shows the summary table before the window is packed.
        buttonGroup.buttons[0].isChecked = true
        root.add().height(8F).row()
        return root
    }

    private fun refreshCurrentView() {
        val tableToShow: ScrollableVisTable
        when (selectedCategory) {
            CrewCategory.SKILLS -> {
                tableToShow = skillTreeViewTable
            }
            CrewCategory.STORAGE -> {
                // With no cached table, the flag is set and a CREW_POKEMON storage request is
                // sent. The method returns early, so the previous view stays until the reply
                // builds the table.
                tableToShow = crewStorageViewTable ?: run {
                    updateActionRunning = true
                    networkService.sendTcp(
                            messageFactory.getCrewStorageDetailsRequestMessage(CrewStorageType.CREW_POKEMON)
                    )
                    return
                }
            }
            else -> {
                tableToShow = summaryViewTable
            }
        }
        updateView(tableToShow)
    }

    fun handleCrewStorageDetailMessage(message: CrewStorageDetailsResponseMessage) {
        // A response that arrives after the user switched away from STORAGE is dropped, so no
        // table is built and the next visit to STORAGE sends a new request; the busy flag its
        // request set is still cleared.
        if (selectedCategory == CrewCategory.STORAGE) {
            // The first reply builds the table. Later replies, such as one after another request,
            // refresh the existing table in place.
            if (crewStorageViewTable == null) {
                crewStorageViewTable = CrewStorageTable(
                        message,
                        ourPlayer,
                        this::updateActionRunning,
                        this::setUpdateActionRunningToTrue,
                        this::addAdditionalPopup
                )
            } else {
                crewStorageViewTable?.refreshView(message)
            }

            updateView(crewStorageViewTable!!)
        }
        enableDialogForUpdatesAndRemoveLoadingAndSetScrollable()
    }

    private fun updateView(tableToShow: ScrollableVisTable) {
        // The content area holds one stack at a time: the view with the shared loading label on
        // top of it, hidden until something shows it.
        dynamicContentTable.clear()
        val contentStack = Stack()
        currentView = tableToShow
        contentStack.add(currentView)
        contentStack.add(loadingTable)
        loadingTable.isVisible = false
        dynamicContentTable.add(contentStack).expandY().top()
    }

    private fun populateTitleTable(crewDetailMessage: CrewDetailMessage) {
        val root = VisTable().also { it.right() }
        val dataContainer = VisTable()
        dataContainer.add().width(20F).left()
        // The spacer cells of 20 and 5 units frame the crew name in the title font at size 16.
        dataContainer.add(crewDetailMessage.name.toPBOLabel("assets/ui/font/toxigenesis.ttf", 16, DialogColors.TITLE)).center()
        dataContainer.add().width(5F).left()

        val closeButtonAndIdContainer = VisTable()

        val closeButton = UIUtils.getImageButtonWithoutChecked("settings_close_button").apply {
            addListener(object : ChangeListener() {
                override fun changed(event: ChangeEvent, actor: Actor) {
                    // Uses the same condition as canCloseDialog, so clicking does nothing while a
                    // request is pending.
                    if (isCanClose && !updateActionRunning) {
                        close()
                    }
                }
            })
            style = V2UI.closeButtonStyle()
        }
        closeButtonAndIdContainer.add(closeButton).expandX().right()

        root.add(dataContainer).expandX().center()
        root.add(closeButtonAndIdContainer).expandX().right()

        // Replaces the window's default title contents with the name and close button.
        titleTable.clear()
        titleTable.add(root).padTop(1f).expandX().fillX().left().center().height(10.0f)
    }

    private fun styleWindow() {
        background = getRegion("crew_back")
        titleTable.isVisible = true
        padTop(30F)
        isModal = true
        isMovable = true
        centerWindow()
        // Packs after addContent and the initial tab selection, so the size fits the summary view.
        pack()
        closeOnEscape()
    }


    private fun addAdditionalPopup(additionalPopup: PBOWindow) {
        this.additionalPopup?.remove()
        this.additionalPopup = additionalPopup
        // The popup is added directly to the stage, not inside this window, so it is positioned
        // and removed on its own.
        stage.addActor(additionalPopup.fadeIn())
        additionalPopup.addClosingAction {
            this.additionalPopup = null
            currentView.focusScroll(stage)
        }
        additionalPopup.addListener(object : InputListener() {
            override fun touchDown(event: InputEvent, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                // Coordinates are local to the popup, so any touch left of 0, right of its width,
                // below 0 or above its height is outside. For example, with width 200, a touch at
                // x = 210 counts as outside.
                if (x < 0 || x > additionalPopup.width
                        || y < 0 || y > additionalPopup.height
                ) {
                    if (!updateActionRunning) {
                        additionalPopup.remove()
                        event.cancel()
                        currentView.focusScroll(stage)
                    }
                    // An outside touch is consumed even while a request is pending, though the
                    // popup then stays open.
                    return true
                }
                return false
            }

        })
    }

    private fun isUpdateActionRunning(): Boolean {
        return updateActionRunning
    }

    private fun setUpdateActionRunningToTrue() {
        updateActionRunning = true
    }

    fun handleAnnouncementUpdateSuccess() {
        summaryViewTable.handleAnnouncementsUpdateSuccess()
        enableDialogForUpdatesAndRemoveLoadingAndSetScrollable()
    }

    /**
     * Shared by most server-reply handlers: hides the loading label, clears the busy flag and
     * gives scroll focus back to the visible table.
     */
    private fun enableDialogForUpdatesAndRemoveLoadingAndSetScrollable() {
        loadingTable.isVisible = false
        updateActionRunning = false
        currentView.focusScroll(stage)
    }

    fun handleSkillBuySuccess(crewUnlocksData: CrewUnlocksData) {
        // Clears the busy state without refocusing the scroll, unlike the shared helper.
        loadingTable.isVisible = false
        updateActionRunning = false
        this.crewUnlocksData = crewUnlocksData
        skillTreeViewTable.refresh(crewUnlocksData)
        summaryViewTable.updateMaxMembers(crewUnlocksData.maxMembers)
        // Dropping the cached storage table forces a fresh request on the next STORAGE visit,
        // because storage depends on the unlocks just bought.
        crewStorageViewTable = null
        staticCrewDetailsTable.refreshUnlockDataAndUpdate(crewUnlocksData)
    }

    fun handleLeaveCrewSuccess() {
        enableDialogForUpdatesAndRemoveLoadingAndSetScrollable()
    }

    fun showLogs(crewActionLogsMessage: CrewActionLogsMessage) {
        enableDialogForUpdatesAndRemoveLoadingAndSetScrollable()
        summaryViewTable.showLogs(crewActionLogsMessage)
    }

    fun showStorageLogs(crewStorageLogsMessage: CrewStorageLogsMessage) {
        enableDialogForUpdatesAndRemoveLoadingAndSetScrollable()
        crewStorageViewTable?.showLogs(crewStorageLogsMessage)
    }

    fun enableUiActions() {
        enableDialogForUpdatesAndRemoveLoadingAndSetScrollable()
    }

    fun refreshSummaryView(
            actionType: CrewActionType,
            message: CrewDetailMessage
    ) {
        // A leader change may alter isCommanderOrLeader, so the summary table is rebuilt from the
        // new message. It is then shown at once, whatever tab is checked.
        if (actionType == CrewActionType.CHANGE_LEADER) {
            summaryViewTable.remove()
            summaryViewTable = SummaryViewTable(
                    message,
                    message.isCommanderOrLeader,
                    ourPlayer.databaseId,
                    stage,
                    this::isUpdateActionRunning,
                    this::setUpdateActionRunningToTrue,
                    this::addAdditionalPopup
            )

            updateView(summaryViewTable)
        } else {
            // Other actions keep the table and only update its member list.
            summaryViewTable.refreshMembers(message)
        }
        enableUiActions()
    }

    fun updateLevel(level: Int) {
        // Only updates the display. The busy flag is left unchanged.
        staticCrewDetailsTable.updateLevel(level)
    }

    fun handleLogoChangeSuccess(logoId: Int) {
        staticCrewDetailsTable.handleLogoChangeSuccess(logoId)
        enableUiActions()
    }

    override fun close() {
        // Ignored while a request is pending, so escape and the close button both wait for the
        // reply.
        if (!updateActionRunning) {
            super.close()
        }
    }

    fun canCloseDialog(): Boolean {
        return isCanClose && !updateActionRunning
    }

    companion object {
        /**
         * These services are looked up once and shared by every dialog instance.
         */
        private val localeService = LocaleService.of("crew_manager")
        private val networkService = ClientModule.getNetworkService()
        private val messageFactory = ClientModule.getMessageFactory()

        fun getRegion(name: String): TextureRegionDrawable {
            return UIUtils.getTextureRegion(name)
        }
    }

    /**
     * Declaration order sets the tab order from top to bottom. The key is used both for the icon
     * region name, such as "category_skills", and for the tooltip text.
     */
    enum class CrewCategory(val localeKey: String) {
        SUMMARY("summary"),
        SKILLS("skills"),
        STORAGE("storage"),
        PVE("pve"),
        APPLICATION("application");
    }
}
