/*
 * Builds the Daily Objectives tutorial page: static titles, descriptions and rewards come from a
 * bundled CSV read once at construction, and live progress comes from a server response.
 * createContent puts a loading label into the shared contentContainer, onShow sends the details
 * request over TCP, and handleDailyActivityResponse later rebuilds that same container with a
 * scrollable table. The table has one row per CSV activity, each joined by ID with the server
 * entry that supplies its counter and required values. Text for each row is taken in the game
 * locale, then English, then a fixed placeholder.
 */
package com.jalvera.game.client.ui.dialogs.tutorials

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox
import com.badlogic.gdx.utils.Align
import com.kotcrab.vis.ui.layout.FlowGroup
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.DailyActivityDetailsResponseMessage
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.network.NetworkService
import com.jalvera.game.client.network.message.MessageFactory
import com.jalvera.game.client.ui.dialogs.DialogColors
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.util.V2UI
import com.jalvera.game.client.util.getLabel
import com.jalvera.game.client.util.toPBOLabel
import org.apache.commons.csv.CSVFormat
import java.io.InputStreamReader
import kotlin.text.Charsets

/**
 * Content provider for Daily Objectives tutorial
 * 
 * This provider shows a list of daily activities with their progress status.
 * It uses the DailyActivityDetailsResponseMessage from the server to get the progress data.
 */
class DailyActivityContentProvider(
    stage: Stage,
    contentWidth: Float,
    contentHeight: Float
) : ChallengeContentProvider(stage, contentWidth, contentHeight) {
    
    /**
     * Both services come from ClientModule when the provider is built, so the module must already
     * be set up by then.
     */
    private val networkService = ClientModule.getInstance(NetworkService::class.java)
    private val messageFactory = ClientModule.getInstance(MessageFactory::class.java)
    /**
     * Holds the page content: createContent adds it to the page, and handleDailyActivityResponse
     * clears and refills it in place, so the server data shows up where the loading label was.
     */
    private var contentContainer = VisTable()
    
    // Static activity details from CSV
    private val activityDetailsById: Map<Int, DailyActivityData> = loadActivityDetailsById()
    
    /**
     * One CSV row, with each field mapped by language key ("en", "pt", "zh", "es", "de").
     */
    private data class DailyActivityData(
        val title: Map<String, String>,
        val descriptions: Map<String, String>,  // Localized format strings, filled with the required count
        val reward: Map<String, String>
    )
    
    /**
     * Clearing first lets this run more than once without stacking widgets; only a loading
     * placeholder is shown until the server replies.
     */
    override fun createContent(container: VisTable, challengeInfo: ChallengeInfo?) {
        //-----------------------------------
        // Loading state with 2-pixel separator
        //-----------------------------------
        container.clear()
        
        // The separator goes into the outer container, above contentContainer, so later rebuilds
        // of contentContainer leave it in place.
        V2UI.add2PixelSeparator(container, false).row()
        
        //-----------------------------------
        // Initial loading label
        //-----------------------------------
        this.contentContainer.clear()
        // This label stays until handleDailyActivityResponse clears contentContainer.
        this.contentContainer.add(
            toPBOLabel(
                LocaleService.COMMON.get("loading"),
                "assets/ui/font/Tauri-Regular.ttf",
                14,
                DialogColors.TEXT_PRIMARY
            )
        ).center().pad(20f)
        // Fixes contentContainer to the full content area and aligns it to the top, so rebuilding
        // it later keeps the same size.
        container.add(this.contentContainer).width(contentWidth).height(contentHeight).top()
    }
    
    /**
     * Only sends the request; the reply is shown through handleDailyActivityResponse.
     */
    override fun onShow() {
        //-----------------------------------
        // Request daily objective details from server
        //-----------------------------------
        networkService.sendTcp(messageFactory.dailyObjectiveDetailsRequestMessage)
    }
    
    /**
     * Removes the widgets from the container; the request sent in onShow is not affected.
     */
    override fun dispose() {
        //-----------------------------------
        // Clean up resources
        //-----------------------------------
        contentContainer.clear()
    }
    
    /**
     * Handle daily activity details response from server
     * This method processes the server response and displays the daily objectives
     */
    fun handleDailyActivityResponse(message: DailyActivityDetailsResponseMessage) {
        //-----------------------------------
        // Clear previous content
        //-----------------------------------
        contentContainer.clear()
        // Together with the 10px padding on every side, this is why the scroll pane below is 20px
        // narrower than contentWidth.
        contentContainer.top()
        contentContainer.pad(10f)
        
        //-----------------------------------
        // Header with title and 2-pixel separator
        //-----------------------------------
        contentContainer.add(
            toPBOLabel(
                LocaleService.COMMON.get("daily_objectives"),
                "assets/ui/font/toxigenesis.ttf",
                16,
                DialogColors.TITLE
            )
        ).left().padBottom(10f).row()
        
        // The header label and separator take up the top part of the page, which the scroll pane
        // leaves free by being contentHeight minus 60 tall.
        V2UI.add2PixelSeparator(contentContainer, false).padBottom(8f).row()
        
        //-----------------------------------
        // Create list of activities using FlowGroup
        //-----------------------------------
        val activitiesContainer = createActivitiesTable(message)
        
        //-----------------------------------
        // Configure scroll pane
        //-----------------------------------
        val scrollPane = V2UI.getScrollPane(activitiesContainer).apply {
            // Horizontal scrolling is turned off and vertical scrolling stays on, so wrapped
            // description and reward labels grow the list downward and never sideways.
            setOverscroll(false, false)
            setFadeScrollBars(false)
            setScrollingDisabled(true, false)
        }
        
        // Example: with contentWidth 600 and contentHeight 400, the list is 580 by 340, with 8px
        // of extra horizontal padding.
        contentContainer.add(scrollPane)
            .width(contentWidth - 20f)
            .height(contentHeight - 60f)
            .padLeft(8f)
            .padRight(8f)
            .row()
    }
    
    /**
     * Create table with all daily activities using FlowGroup for proper layout
     */
    private fun createActivitiesTable(message: DailyActivityDetailsResponseMessage): FlowGroup {
        // true makes the group stack its children vertically, and the 4px spacing sits between the
        // header and each row.
        val flowGroup = FlowGroup(true)
        flowGroup.setSpacing(4f)
        
        //-----------------------------------
        // Extract server data
        //-----------------------------------
        val serverDataMap = message.dailyActivityList.associateBy { it.activityId }
        
        //-----------------------------------
        // Get checkbox style
        //-----------------------------------
        val style = V2UI.checkBoxStyle()
        
        //-----------------------------------
        // Header row with column titles
        //-----------------------------------
        val headerTable = VisTable()
        // Empty cells with fixed widths make the header line up with the rows: 30px for the
        // checkbox column and 6px gaps between columns.
        headerTable.add().width(30f)
        headerTable.add().width(6f)
        
        // Column widths 120, 200, 80 and 140 match the row cells below, so header and row columns
        // line up.
        headerTable.add(
            toPBOLabel(
                LocaleService.COMMON.get("title"),
                "assets/ui/font/Tauri-Regular.ttf",
                16,
                DialogColors.HIGHLIGHT
            ).apply {
                setAlignment(Align.left)
            }
        ).width(120f).left()
        headerTable.add().width(6f)
        
        headerTable.add(
            toPBOLabel(
                LocaleService.COMMON.get("task"),
                "assets/ui/font/Tauri-Regular.ttf",
                16,
                DialogColors.HIGHLIGHT
            ).apply {
                setAlignment(Align.left)
            }
        ).width(200f).left()
        headerTable.add().width(6f)
        
        headerTable.add(
            toPBOLabel(
                LocaleService.COMMON.get("progress"),
                "assets/ui/font/Tauri-Regular.ttf",
                16,
                DialogColors.HIGHLIGHT
            ).apply {
                setAlignment(Align.center)
            }
        ).width(80f).center()
        headerTable.add().width(6f)
        
        headerTable.add(
            toPBOLabel(
                LocaleService.COMMON.get("reward"),
                "assets/ui/font/Tauri-Regular.ttf",
                16,
                DialogColors.HIGHLIGHT
            ).apply {
                setAlignment(Align.left)
            }
        ).width(140f).left()
        
        // The header goes in before the loop, so it is always the first child of the group.
        flowGroup.addActor(headerTable)
        
        //-----------------------------------
        // Add each static activity entry as a row
        //-----------------------------------
        for ((activityId, staticActivity) in activityDetailsById) {
            // Rows come in CSV order, because mutableMapOf keeps insertion order.
            val row = VisTable()
            
            //-----------------------------------
            // Get server data for this activity
            //-----------------------------------
            val serverEntry = serverDataMap[activityId]!!
            
            //-----------------------------------
            // Checkbox (read-only display of completion status)
            //-----------------------------------
            val checkBox = CheckBox("", style).apply {
                // Counts as done when the counter reaches the required value: 3 of 3 or 5 of 3 is
                // checked, 2 of 3 is not.
                isChecked = serverEntry.counter >= serverEntry.required
                // Disabled so the player can see the status but not toggle it.
                isDisabled = true
            }
            row.add(checkBox)
            row.add().width(6f)
            
            //-----------------------------------
            // Activity Title
            //-----------------------------------
            val activityName = staticActivity.title[LocaleService.getGameLocaleKey()]
                ?: staticActivity.title["en"]
                ?: "Missing"
            // Titles are not wrapped, unlike the description and reward.
            row.add(
                getLabel(
                    activityName,
                    "assets/ui/font/Tauri-Regular.ttf",
                    DialogColors.VALUE,
                    14
                )
            ).width(120f)
            row.add().width(6f)
            
            //-----------------------------------
            // Description
            //-----------------------------------
            val descriptionTemplate = staticActivity.descriptions[LocaleService.getGameLocaleKey()]
                ?: staticActivity.descriptions["en"]
                ?: "Missing"
            // The localized text is a format string filled with the required count, for example
            // "Win %d matches" with required 3 becomes "Win 3 matches".
            val description = descriptionTemplate.format(serverEntry.required)
            row.add(
                getLabel(
                    description,
                    "assets/ui/font/Tauri-Regular.ttf",
                    DialogColors.TEXT_PRIMARY,
                    12
                ).apply {
                    setWrap(true)
                    setAlignment(Align.left)
                }
            ).width(200f).left()
            row.add().width(6f)
            
            //-----------------------------------
            // Progress
            //-----------------------------------
            val progressText = "(${serverEntry.counter} / ${serverEntry.required})"
            // Displays raw values such as "(2 / 3)", even when the counter is above the required
            // value.
            row.add(
                getLabel(
                    progressText,
                    "assets/ui/font/Tauri-Regular.ttf",
                    DialogColors.INFO,
                    14
                ).apply {
                    setAlignment(Align.center)
                }
            ).width(80f)
            row.add().width(6f)
            
            //-----------------------------------
            // Reward
            //-----------------------------------
            val rewardText = staticActivity.reward[LocaleService.getGameLocaleKey()]
                ?: staticActivity.reward["en"]
                ?: "Missing"
            // The reward is wrapped inside its 140px cell; a 6px spacer follows, so a row is 6px
            // wider than the header.
            row.add(
                getLabel(
                    rewardText,
                    "assets/ui/font/Tauri-Regular.ttf",
                    DialogColors.INFO_GREEN,
                    11
                ).apply {
                    setWrap(true)
                    setAlignment(Align.left)
                }
            ).width(140f).left()
            row.add().width(6f)
            
            flowGroup.addActor(row)
        }
        
        return flowGroup
    }
    
    /**
     * Load activity titles, descriptions and rewards from CSV file
     * @return Map of activity ID to DailyActivityData
     */
    private fun loadActivityDetailsById(): Map<Int, DailyActivityData> {
        // mutableMapOf keeps insertion order, which sets the row order; a repeated ID replaces the
        // earlier data but keeps the earlier position.
        val rawMap = mutableMapOf<Int, DailyActivityData>()
        
        //-----------------------------------
        // Load CSV file from assets
        //-----------------------------------
        val csvPath = "assets/dailyactivities/activities_text.csv"
        // UTF-8 is set explicitly because the file holds non-Latin text such as the "zh" columns,
        // and use closes the stream even if parsing fails.
        InputStreamReader(Gdx.files.internal(csvPath).read(), Charsets.UTF_8).use { reader ->
            val csvFormat = CSVFormat.EXCEL
                .withFirstRecordAsHeader()
                .withSkipHeaderRecord()
            
            // The first record names the columns, so each record is read by header name; an ID
            // that is not a number makes toInt throw.
            val records = csvFormat.parse(reader)
            
            //-----------------------------------
            // Parse each record and extract activity data
            //-----------------------------------
            records.forEach { record ->
                val id = record["ID"].toInt()
                // Each language is read from its own named column, and the plain column without a
                // suffix gives the "en" value.
                val activityData = DailyActivityData(
                    title = mapOf(
                        "en" to record["Title"],
                        "pt" to record["Title (pt)"],
                        "zh" to record["Title (zh)"],
                        "es" to record["Title (es)"],
                        "de" to record["Title (de)"]
                    ),
                    descriptions = mapOf(
                        "en" to record["Description"],
                        "pt" to record["Description (pt)"],
                        "zh" to record["Description (zh)"],
                        "es" to record["Description (es)"],
                        "de" to record["Description (de)"]
                    ),
                    reward = mapOf(
                        "en" to record["Reward"],
                        "pt" to record["Reward (pt)"],
                        "zh" to record["Reward (zh)"],
                        "es" to record["Reward"],
                        "de" to record["Reward (de)"]
                    )
                )
                // The map is loaded once and held in activityDetailsById, so the CSV is not read
                // again when responses arrive.
                rawMap[id] = activityData
            }
        }
        
        return rawMap
    }
}
