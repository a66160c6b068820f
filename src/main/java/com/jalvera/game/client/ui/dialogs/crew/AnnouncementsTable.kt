/*
 * Shows a crew's announcement text in a wrapped, scrolling label under a localized heading, and
 * lets editors change it in a modal popup. When canEdit is true, a click on the box builds a
 * PBOWindow and hands it to additionalPopupReceiver, which decides how it is shown. Applying the
 * popup stores the typed text, sends a crew journal change message over TCP and raises the update
 * flag through the supplied callbacks. The label changes only when
 * handleAnnouncementsUpdateSuccess is called, which must follow an apply because the stored text
 * is a lateinit field.
 */
package com.jalvera.game.client.ui.dialogs.crew

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.utils.Align
import com.kotcrab.vis.ui.widget.ScrollableTextArea
import com.kotcrab.vis.ui.widget.VisImage
import com.kotcrab.vis.ui.widget.VisLabel
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.PBOWindow
import com.jalvera.game.client.ui.dialogs.UIUtils

class AnnouncementsTable(
        notice: String,
        var canEdit: Boolean,
        private val isUpdateActionRunning: () -> Boolean,
        private val setUpdateActionRunningToTrue: () -> Unit,
        private val additionalPopupReceiver: (PBOWindow) -> Unit,
        private val uiStage: Stage
) : VisTable() {
    /**
     * Holds the last committed text and seeds each edit popup; it is replaced only by
     * handleAnnouncementsUpdateSuccess, so an unanswered send keeps the old text.
     */
    private var announcements: String = notice;

    private val announcementsTextLabel: VisLabel = UIUtils
            .getLabel(notice, "assets/ui/font/tc_fonts/tc_default_12.ttf", Color.WHITE)

    /**
     * Set only by the apply click; reading it before any apply throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var announcementsToSetAfterUpdate: String

    init {
        background = CrewDialog.getRegion("crew_announcements_box")
        // Turns on libGDX color markup for the font, so tags such as [RED] in the notice render as
        // colors instead of literal text.
        announcementsTextLabel.style.font.data.markupEnabled = true
        val announcementLabelTable = createAnnouncementLabelTable()
        val editAnnouncementTable = createEditAnnouncementTable()
        // The heading row sits above the text box, and both rows expand vertically with their
        // content pinned to the top.
        this.add(announcementLabelTable).expandY().top().row()
        this.add(editAnnouncementTable).expandY().top()
    }

    private fun createAnnouncementLabelTable(): VisTable {
        val root = VisTable()
        val announcementLabel = UIUtils
                .getLabel(localeService.get("announcements"), "assets/ui/font/tc_fonts/tc_default_medium.ttf", UIUtils.PBO_BLUE)
        announcementLabel.setAlignment(Align.top)
        root.add(announcementLabel).expandY().top()
        return root
    }

    private fun createEditAnnouncementTable(): VisTable {
        val root = VisTable()
        root.top()
        val editRoot = VisTable()
        // The fixed 180 width together with wrapping breaks long notices into lines inside the 190
        // by 98 scroll pane instead of widening it.
        editRoot.add(announcementsTextLabel).expand().top().left().width(180F).row()
        announcementsTextLabel.setWrap(true)
        val editorScrollPane = UIUtils.getBasicScrollPane(editRoot)
        root.add(editorScrollPane).height(98F).width(190F).top().left().row()
        // Plain tables ignore touches by default; enabling them lets a click anywhere in the box
        // open the editor when canEdit is true.
        root.touchable = Touchable.enabled;
        root.addListener(object : ClickListener() {
            override fun clicked(event: InputEvent, x: Float, y: Float) {
                if (!canEdit) {
                    return
                }
                // Each click builds a new popup, so its text area starts from the committed
                // announcements rather than from earlier unsent edits.
                additionalPopupReceiver(createEditAnnouncementsPopup())
            }
        })
        return root
    }

    internal fun createEditAnnouncementsPopup(): PBOWindow {
        val editDialog = PBOWindow()
        editDialog.background = CrewDialog.getRegion("edit_popup")
        val editTableContent = createEditTableContent(editDialog)
        editDialog.add(editTableContent).grow()
        // Packing before centerWindow gives the window its final size, so it is centered
        // correctly.
        editDialog.pack()
        editDialog.isMovable = true
        editDialog.isModal = true
        editDialog.closeOnEscape()
        editDialog.centerWindow()
        return editDialog
    }

    private fun createEditTableContent(window: PBOWindow): VisTable {
        val root = VisTable()
        val editTable = VisTable()
        val buttonsTable = VisTable()
        val textAreaStyle = UIUtils.getTextFieldStyleWithoutBackground(
                UIUtils.getAsset("assets/ui/font/tc_fonts/tc_default_12.ttf", BitmapFont::class.java))
        // The area lives in the scroll pane it creates, so the view follows the caret; the pane is
        // 192 wide inside a 200 by 60 cell.
        val editTextArea = ScrollableTextArea(announcements, textAreaStyle)
        val scrollPane = editTextArea.createCompatibleScrollPane()
        scrollPane.actor.width = 192F
        scrollPane.style = UIUtils.getDefaultScrollPaneStyle()
        // Focus moves to the editor as soon as the content is built, so typing and wheel scrolling
        // reach it without a first click.
        uiStage.keyboardFocus = editTextArea
        uiStage.scrollFocus = scrollPane
        editTable.add(scrollPane).width(200F).height(60F)
        val apply = UIUtils.getImageButtonWithoutChecked("fancy_button_green")
        val cancel = UIUtils.getImageButtonWithoutChecked("fancy_button_red")
        apply.add(VisImage(UIUtils.getTextureRegion("fancy_tick")))
        cancel.add(VisImage(UIUtils.getTextureRegion("fancy_cross")))
        buttonsTable.add(apply)
        buttonsTable.add(cancel)
        apply.addListener(object : ClickListener() {
            override fun clicked(event: InputEvent, x: Float, y: Float) {
                // Ignore clicks while a previous update is still pending
                if (isUpdateActionRunning()) {
                    return
                }
                // Stored before sending, so the success handler shows exactly the submitted text.
                announcementsToSetAfterUpdate = editTextArea.text
                networkService.sendTcp(messageFactoryFactory
                        .getCrewJournalChangeMessage(editTextArea.text))
                // This class never clears the flag; while the supplied check returns true, further
                // apply clicks do nothing.
                setUpdateActionRunningToTrue()
                window.close()
            }
        })
        cancel.addListener(object : ClickListener() {
            override fun clicked(event: InputEvent, x: Float, y: Float) {
                // Nothing was stored or sent, so the label and announcements keep their values.
                window.close()
            }
        })
        root.add(editTable).width(212F).height(70F).row()
        root.add(buttonsTable)
        return root
    }

    /**
     * Copies the text stored by the last apply into both announcements and the label; it does not
     * reset the update flag.
     */
    fun handleAnnouncementsUpdateSuccess() {
        announcements = announcementsToSetAfterUpdate
        announcementsTextLabel.setText(announcements)
    }

    companion object {
        /**
         * Shared by all instances and initialized when the companion is first used.
         */
        private val localeService = LocaleService.of("crew_manager")
        private val networkService = ClientModule.getNetworkService()
        private val messageFactoryFactory = ClientModule.getMessageFactory()
    }
}
