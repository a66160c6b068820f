/*
 * Builds a popup window that lists the player's in-progress quests with a localized title and
 * description for each, or a single message when there are none. The constructor builds the
 * content table first, then adds the title bar and styling, packs the window, attaches it to the
 * stage, positions it against the target actor and sizes it, and finally shows an intro tooltip.
 * createQuestTrackerContent walks the quest set in its own iteration order and hands each entry to
 * createQuestRow. All rows sit in a scroll pane of fixed size.
 */
package com.jalvera.game.client.ui.hud.dialogs

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.utils.Align
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.common.quest.QuestTrackingDescriptionData
import com.jalvera.game.client.ui.dialogs.DialogColors
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.PBOWindow
import com.jalvera.game.client.ui.dialogs.UIUtils
import com.jalvera.game.client.ui.widget.TooltipManager
import com.jalvera.game.client.ui.widget.TooltipPosition
import com.jalvera.game.client.util.applyStyleToNinePatchPopupWindowWithoutAddingCloseButton
import com.jalvera.game.client.util.getLabel
import com.jalvera.game.client.util.positionBasedOnTarget
import com.jalvera.game.client.util.toPBOLabel
import com.jalvera.game.client.util.V2UI
import java.util.TreeSet
import kotlin.math.max

/**
 * Constructing an instance is enough to show it, because the init block adds the window to the
 * given stage.
 */
class QuestTrackerDialog(
    stage: Stage,
    private val playerInProgressQuests: TreeSet<ClientTrackableQuestData>,
    positionTarget: Actor
) : PBOWindow() {

    companion object {
        private val TITLE_COLOR = V2UI.COLOR_HEADER
        private val QUEST_TITLE_COLOR = Color(1.0f, 0.85f, 0.4f, 1f)  // Gold/Orange
        private val QUEST_DESCRIPTION_COLOR = Color(0.9f, 0.9f, 0.9f, 1f)  // Light gray
        private val EMPTY_STATE_COLOR = Color(0.4f, 0.9f, 0.6f, 1f)  // Green
        private val SECTION_HEADER_COLOR = Color(0.7f, 0.8f, 0.9f, 1f)  // Light blue
    }

    /**
     * The content must exist before the title is added, since its preferred size feeds the sizing
     * step at the end of this block.
     */
    init {
        background = V2UI.getBackgroundForDialogsWithTint()

        val content = createQuestTrackerContent()
        add(content).pad(12f)
        padTop(16f)

        // Add title
        val title = LocaleService.COMMON.get("quest_tracker_title")
        val titleTable = addCenteredTitleWithCloseButtonCommon(
            title.toPBOLabel("assets/ui/font/toxigenesis.ttf", 16, TITLE_COLOR),
            -8,
            20
        )
        updateCloseButtonStyle(V2UI.closeButtonStyle())
        applyStyleToNinePatchPopupWindowWithoutAddingCloseButton(this)
        pack()

        stage.addActor(this)
        closeDialogWhenClickedOutside()
        positionBasedOnTarget(this, positionTarget)

        // Adjust size and apply constraints
        val targetWidth = max(titleTable.prefWidth, content.prefWidth + 30f).coerceAtMost(400f).coerceAtLeast(320f)
        // The height is never below 500. For example, content 360 plus title 40 plus 30 gives 430,
        // which becomes 500.
        val targetHeight = max(content.prefHeight + titleTable.prefHeight + 30f, 500f)
        setSize(targetWidth, targetHeight)
        pack()
        // The tooltip is keyed "quest-tracker-intro", sits to the left of this window and
        // dismisses itself after 10 seconds. It reuses the dialog title as its heading.
        TooltipManager.showTooltip(stage, this, "quest-tracker-intro",
            TooltipPosition.LEFT,
            LocaleService.COMMON.get("quest_tracker_title"),
            LocaleService.COMMON.get("quest_tracker_description"),
            autoDismissSeconds = 10)
    }

    /**
     * Returns one of two layouts: a centered empty-state label, or a count header, a separator and
     * a scroll pane of quest rows.
     */
    private fun createQuestTrackerContent(): VisTable {
        val mainTable = VisTable()

        mainTable.defaults().pad(3f)

        // Check if there are any quests to track
        val hasQuests = playerInProgressQuests.isNotEmpty()

        // The spacer of height 8 above the message gives the empty state some top margin inside
        // the window.
        if (!hasQuests) {
            // Show empty state
            mainTable.add().height(8f).row()

            val emptyMessage = LocaleService.COMMON.get("nothing_to_track")
            val emptyLabel = getLabel(emptyMessage, "assets/ui/font/Tauri-Regular.ttf", EMPTY_STATE_COLOR, 14)
            emptyLabel.setAlignment(Align.center)
            mainTable.add(emptyLabel).center().padTop(15f).padBottom(15f)

        } else {
            // Compact section header
            val activeQuestsLabel = getLabel("Active Quests (${playerInProgressQuests.size})", "assets/ui/font/toxigenesis.ttf", DialogColors.SECONDARY_HEADER, 14)
            activeQuestsLabel.setAlignment(Align.center)
            mainTable.add(activeQuestsLabel).padTop(4f).padBottom(4f).row()

            // Separator below the header
            V2UI.add2PixelSeparator(mainTable, false).fillX().padBottom(8f).row()

            // Compact quest list with minimal padding
            val contentTable = VisTable()
            contentTable.defaults().pad(2f) // Very compact quest item padding

            // Spacing and separators go only between rows. With 3 quests, gaps follow index 0 and
            // 1 but not index 2, so the list has no trailing separator.
            playerInProgressQuests.forEachIndexed { index, trackableQuest ->
                val questRow = createQuestRow(trackableQuest)
                contentTable.add(questRow).fillX().expandY().top().row()

                // Very minimal spacing between quests
                if (index < playerInProgressQuests.size - 1) {
                    contentTable.add().height(6f).row() // Small spacing

                    // Minimal separator
                    val separator = V2UI.add2PixelSeparator(contentTable, false)
                    separator.fillX().padTop(1f).padBottom(1f).row()

                    contentTable.add().height(6f).row() // Small spacing after separator
                }
            }

            // The scroll pane keeps 310 by 350 even with a single quest, so short lists leave
            // empty space below.
            val scrollPane = UIUtils.getBasicScrollPane(contentTable)

            // Compact scroll pane sizing
            val scrollHeight = 310f
            val scrollWidth = 350f

            mainTable.add(scrollPane).width(scrollWidth).height(scrollHeight).padLeft(8f).padRight(8f).padBottom(20f).row()
        }

        return mainTable
    }

    /**
     * Builds one quest entry as a title above a wrapped description, both 320 wide so they fit
     * inside the 350-wide scroll pane.
     */
    private fun createQuestRow(trackableQuest: ClientTrackableQuestData): VisTable {
        val questTable = VisTable()

        // Get quest description data, falling back to English
        val descData = trackableQuest.descriptions[LocaleService.getGameLocaleKey()] as QuestTrackingDescriptionData? ?:
                      trackableQuest.descriptions["en"] as QuestTrackingDescriptionData

        val titleLabel = getLabel(descData.title, "assets/ui/font/Tauri-Regular.ttf", QUEST_TITLE_COLOR, 14)
        titleLabel.setWrap(true)
        titleLabel.setAlignment(Align.topLeft)

        val descriptionLabel = getLabel(descData.description, "assets/ui/font/Tauri-Regular.ttf", QUEST_DESCRIPTION_COLOR, 12)
        descriptionLabel.setWrap(true)
        descriptionLabel.setAlignment(Align.topLeft)
        // This enables color markup tags in the description text. The flag lives on the font data,
        // so it also applies to anything else that draws with the same font object.
        descriptionLabel.style.font.data.markupEnabled = true


        // Layout with minimal spacing
        val infoTable = VisTable()
        // A fixed width is what lets the wrapping labels break lines; without it they would lay
        // out on one line.
        infoTable.add(titleLabel).width(320f).fillX().left().row()
        infoTable.add().height(3f).row()
        infoTable.add(descriptionLabel).width(320f).fillX().left().row()

        questTable.add(infoTable).width(320f).left().pad(6f) // Minimal quest row padding

        return questTable
    }
}
