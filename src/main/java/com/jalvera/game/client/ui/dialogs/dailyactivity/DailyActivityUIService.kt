/*
 * Builds and shows a popup window that lists daily activities. It joins locale text, loaded once
 * from a bundled CSV, with per-activity progress sent by the server. A details response replaces
 * any open window with a new one whose rows come from createContent. A completed message shows a
 * notification with the localized title and closes the window. Text lookups use the game locale
 * key, fall back to the "en" column and then to "Missing". The window reference is the only
 * mutable state, and it is cleared by the window's closing action.
 */
package com.jalvera.game.client.ui.dialogs.dailyactivity

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox
import com.badlogic.gdx.utils.Align
import com.kotcrab.vis.ui.layout.FlowGroup
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.DailyActivity
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.DailyActivityCompletedMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.DailyActivityDetailsResponseMessage
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.ui.dialogs.DialogColors
import com.jalvera.game.client.ui.dialogs.ItemUIUtils
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.PBOWindow
import com.jalvera.game.client.ui.hud.HUDManager
import com.jalvera.game.client.util.applyStyleToNinePatchPopupWindowWithoutAddingCloseButton
import com.jalvera.game.client.util.getLabel
import com.jalvera.game.client.util.positionBasedOnTarget
import com.jalvera.game.client.util.toPBOLabel
import com.jalvera.game.client.util.V2UI
import org.apache.commons.csv.CSVFormat
import java.io.InputStreamReader

class DailyActivityUIService(
    private val stage: Stage,
    private val hudManager: HUDManager,
) {

    /**
     * Holds the window now on screen, so either handler can remove it; null when no window is
     * open.
     */
    private var activityWindow: PBOWindow? = null

    /**
     * Loaded in the constructor, so an unreadable CSV or bad ID makes construction throw. The map
     * is a LinkedHashMap filled in CSV order, which sets the row order of the window.
     */
    private val activityDetailsById: Map<Int, DailyActivityData> = loadActivityDetailsById()

    fun handle(message: DailyActivityCompletedMessage) {
        clientNotificationService.showNotification(
            LocaleService.COMMON.get("daily_activity_completed", getTitle(message.activityId))
        )
        // Only closes the window; showing the list again needs another details response.
        activityWindow?.remove()
    }

    private fun getTitle(activityId: Int): String {
        // The !! throws if the server names an activity id that has no CSV row.
        val data = activityDetailsById[activityId]!!
        return data.title[LocaleService.getGameLocaleKey()] ?: data.title["en"] ?: "Missing"
    }

    fun handle(message: DailyActivityDetailsResponseMessage) {
        // Removing first means repeated responses never leave two windows on the stage.
        activityWindow?.remove()

        activityWindow = PBOWindow().apply {
            background = V2UI.getBackgroundForDialogsWithTint()

            val content = createContent(message)
            add(content).pad(12f).width(650f).height(370f)
            padTop(16f)
            val title = LocaleService.COMMON.get("daily_objectives")
            addCenteredTitleWithCloseButtonCommon(
                title.toPBOLabel(
                    FONT_TOXIGENESIS,
                    16,
                    DialogColors.TITLE,
                ),
                -8,
                20,
            )

            updateCloseButtonStyle(V2UI.closeButtonStyle())

            applyStyleToNinePatchPopupWindowWithoutAddingCloseButton(this)

            pack()
            // The window's own stage is not set yet; use the service's stage.
            this@DailyActivityUIService.stage.addActor(this)
            // Called once the window is on the stage, and before positioning against the HUD's
            // trainer challenge button.
            closeDialogWhenClickedOutside()
            positionBasedOnTarget(this, hudManager.topRightPanel.trainerChallengeButton)

            setSize(700f, 800f)
            pack()

            // Clearing the reference on close stops the handlers from later removing a window that
            // is already gone.
            addClosingAction {
                activityWindow = null
            }
        }
    }

    private fun createContent(source: DailyActivityDetailsResponseMessage): VisTable {
        val grid = FlowGroup(true).apply {
            setSpacing(4f)
        }

        // Indexes the server entries by id for the per-row lookup; if an id repeats, its last
        // entry wins.
        val serverById: Map<Int, DailyActivity> = source.dailyActivityList.associateBy { it.activityId }
        val checkboxStyle = V2UI.checkBoxStyle()

        // Rows come from the CSV entries, not the server list. A server id missing from the CSV is
        // never shown, and a CSV id missing from the server list makes the !! below throw.
        for ((activityId, data) in activityDetailsById) {
            val rowTable = VisTable()
            val serverData = serverById[activityId]!!

            //Checkbox state + lock (display only, no input)
            val completed = serverData.counter >= serverData.required
            val checkbox = CheckBox("", checkboxStyle).apply {
                isChecked = completed
            }
            rowTable.add(checkbox)
            checkbox.isDisabled = true
            rowTable.add().width(6f)

            //Title
            val title = data.title[LocaleService.getGameLocaleKey()] ?: data.title["en"] ?: "Missing"
            rowTable.add(getLabel(title, FONT_TAURI_REGULAR, DialogColors.VALUE, 12)).width(100f)
            rowTable.add().width(6f)

            //Description
            val descriptionTemplate = data.descriptions[LocaleService.getGameLocaleKey()] ?: data.descriptions["en"] ?: "Missing"
            // The template is a format string that takes the required count, e.g. "Win %d battles"
            // with required 3 gives "Win 3 battles"; an unmatched specifier throws.
            val description = getLabel(
                descriptionTemplate.format(serverData.required),
                FONT_TAURI_REGULAR,
                DialogColors.TEXT_PRIMARY,
                12
            ).apply {
                setAlignment(Align.center)
            }
            rowTable.add(description).width(220f)
            rowTable.add().width(6f)

            //Counter (counter / required)
            val counter = "(${serverData.counter} / ${serverData.required})"
            val counterLabel = getLabel(counter, FONT_TAURI_REGULAR, DialogColors.INFO, 12).apply {
                setAlignment(Align.center)
            }
            rowTable.add(counterLabel).width(100f)
            rowTable.add().width(6f)

            //Reward
            val reward = data.reward[LocaleService.getGameLocaleKey()] ?: data.reward["en"] ?: "Missing"
            rowTable.add(getLabel(reward, FONT_TAURI_REGULAR, DialogColors.INFO_GREEN, 12)).width(150f)
            rowTable.add().width(6f)

            grid.addActor(rowTable)
        }

        return VisTable().apply {
            add(grid).row()
            add().height(4f).row()

            // Fills the localized text with the half-completion count, then the half reward name,
            // then the full reward name, in that argument order.
            val dailyActivityHalflyInfo: String = LocaleService.COMMON.get(
                "reward_on_all_activity_completed",
                source.halfDailyActivitiesSize,
                ItemUIUtils.getTranslatedReadableName(source.onHalfActivitiesCompletedReward),
                ItemUIUtils.getTranslatedReadableName(source.onAllActivityCompleteReward),
            )
            add(getLabel(dailyActivityHalflyInfo, FONT_TAURI_REGULAR, DialogColors.WARNING, 12).apply {
                // Wrapping with the fixed 620 width keeps long text inside the dialog instead of
                // widening it.
                setWrap(true)
                setAlignment(Align.center)
            }).expandX().center().width(620f)
        }
    }

    private fun loadActivityDetailsById(): Map<Int, DailyActivityData> {
        val filePath = "assets/dailyactivities/activities_text.csv"
        val parsed = mutableMapOf<Int, DailyActivityData>()

        // use closes the reader even if parsing or conversion throws.
        InputStreamReader(Gdx.files.internal(filePath).read(), Charsets.UTF_8).use { reader ->
            val csvParser = CSVFormat.EXCEL
                .withFirstRecordAsHeader()
                .withSkipHeaderRecord()
                .parse(reader)

            for (record in csvParser) {
                // A non-numeric ID throws NumberFormatException; a repeated ID overwrites the
                // earlier row.
                val id = record["ID"].toInt()
                parsed[id] = DailyActivityData(
                    title = mapOf(
                        "en" to record["Title"],
                        "pt" to record["Title (pt)"],
                        "zh" to record["Title (zh)"],
                        "es" to record["Title (es)"],
                        "de" to record["Title (de)"],
                    ),
                    descriptions = mapOf(
                        "en" to record["Description"],
                        "pt" to record["Description (pt)"],
                        "zh" to record["Description (zh)"],
                        "es" to record["Description (es)"],
                        "de" to record["Description (de)"],
                    ),
                    reward = mapOf(
                        "en" to record["Reward"],
                        "pt" to record["Reward (pt)"],
                        "zh" to record["Reward (zh)"],
                        "es" to record["Reward"],
                        "de" to record["Reward (de)"],
                    ),
                )
            }
        }

        return parsed
    }

    companion object {
        /**
         * Fetched once when the companion initializes and shared by every instance.
         */
        private val clientNotificationService = ClientModule.getClientNotificationService()

        private const val FONT_TOXIGENESIS = "assets/ui/font/toxigenesis.ttf"
        private const val FONT_TAURI_REGULAR = "assets/ui/font/Tauri-Regular.ttf"
    }

    /**
     * Each map is keyed by a locale code, and each value is that language's CSV cell.
     */
    private data class DailyActivityData(
        val title: Map<String, String>,
        val descriptions: Map<String, String>,
        val reward: Map<String, String>,
    )
}
