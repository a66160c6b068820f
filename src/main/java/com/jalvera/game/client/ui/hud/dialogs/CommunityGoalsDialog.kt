/*
 * Builds a popup that lists community goals from a server response, each shown as a title, a
 * progress bar, a status text and a description. Init adds the content, then the title and close
 * button, styles and packs the window, and adds it to the stage. It then positions the window next
 * to the target actor and finally clamps its size. The content is an info line followed either by
 * an empty-state label or by a separator and a vertically scrolling table of goal blocks. Each
 * goal's text is chosen by locale, and its status shows the remaining time when activated, or the
 * counter and percentage otherwise.
 */
package com.jalvera.game.client.ui.hud.dialogs

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.utils.Align
import com.kotcrab.vis.ui.widget.VisProgressBar
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.CommunityGoalData
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.CommunityGoalDataResponseMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.CommunityGoalLocalizationData
import com.jalvera.common.utils.DateTimeProvider
import com.jalvera.game.client.ui.dialogs.DialogColors
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.PBOWindow
import com.jalvera.game.client.ui.dialogs.UIUtils
import com.jalvera.game.client.util.DurationParser
import com.jalvera.game.client.util.V2UI
import com.jalvera.game.client.util.applyStyleToNinePatchPopupWindowWithoutAddingCloseButton
import com.jalvera.game.client.util.getLabel
import com.jalvera.game.client.util.positionBasedOnTarget
import com.jalvera.game.client.util.toPBOLabel
import kotlin.math.floor

/**
 * The response message is kept as a field because createCommunityGoalsContent reads it. The target
 * actor is used only for positioning during init.
 */
class CommunityGoalsDialog(
    stage: Stage,
    private val message: CommunityGoalDataResponseMessage,
    positionTarget: Actor
) : PBOWindow() {

    companion object {
        /**
         * One shared bar style for every progress bar this dialog creates.
         */
        private val barStyle = V2UI.DEFAULT_SQUARE_PROGRESS_BAR_STYLE
    }

    init {
        background = V2UI.getBackgroundForDialogsWithTint()
        val content = createCommunityGoalsContent()

        add(content)
            .pad(12f)
            .height(440f)
            .expandY()
            .top()
        
        padTop(16f)

        val title = addCenteredTitleWithCloseButtonCommon(
            LocaleService.COMMON.get("community_goals").toPBOLabel(
                "assets/ui/font/toxigenesis.ttf",
                16,
                DialogColors.TITLE
            ),
            -8,
            20
        )
        updateCloseButtonStyle(V2UI.closeButtonStyle())
        
        applyStyleToNinePatchPopupWindowWithoutAddingCloseButton()
        // The first pack gives the window a size before it is positioned against the target.
        pack()

        // Add to stage
        stage.addActor(this)
        closeDialogWhenClickedOutside()
        
        // Position dialog based on the target actor
        this.positionBasedOnTarget(positionTarget)
        
        // Width is the larger of the title width and the content width plus 30, held within 600 to
        // 750. For a title of 300 and content of 420 that gives 450, which is raised to 600.
        // Height is content plus title plus 30, held within 440 to 540, so 440 plus 24 plus 30
        // gives 494.
        val prefWidth = title.prefWidth.coerceAtLeast(content.prefWidth + 30f).coerceAtMost(750f).coerceAtLeast(600f)
        val prefHeight = (content.prefHeight + title.prefHeight + 30f).coerceAtMost(540f).coerceAtLeast(440f)
        setSize(prefWidth, prefHeight)
        pack()
    }

    private fun createCommunityGoalsContent(): VisTable {
        return VisTable().apply {
            // These padding defaults apply to every cell added to this table after this call.
            defaults().pad(4f)
            padTop(12f)

            add(
                LocaleService.COMMON.get("community_goals_info")
                    .getLabel(
                        "assets/ui/font/Tauri-Regular.ttf",
                        DialogColors.INFO,
                        14
                    ).apply {
                        setAlignment(Align.center)
                        setWrap(true)
                    }
            ).padBottom(8f).width(380f).row()

            // With no goals, a fixed English label is shown and return@apply leaves the lambda
            // early, so no separator or scroll pane is added. The table is still returned.
            if (message.communityGoalsList.isEmpty()) {
                add(
                    "No community goals active".getLabel(
                        "assets/ui/font/Tauri-Regular.ttf",
                        DialogColors.EMPTY_STATE,
                        12
                    ).apply {
                        setAlignment(Align.center)
                    }
                ).center().padTop(8f).padBottom(8f)
                return@apply
            }

            V2UI.add2PixelSeparator(this, false).fillX().padBottom(8f).row()

            val goalsContentTable = VisTable().apply {
                defaults().pad(4f)
                
                message.communityGoalsList.forEachIndexed { index, goalData ->
                    val localizedCommunityGoalInfo = getCurrentLocalesCommunityGoalLocalizationData(
                        goalData.localizedTitleDescriptionList
                    )
                    val goalBar = getCommunityGoalBar(
                        value = goalData.currentCounter,
                        max = goalData.requirementCounter,
                        title = localizedCommunityGoalInfo.title,
                        description = localizedCommunityGoalInfo.description,
                        communityGoalData = goalData
                    )
                    add(goalBar).fillX().row()
                    
                    // Spacers and a separator go only between goals. With three goals they follow
                    // index 0 and index 1, but not the last goal.
                    if (index < message.communityGoalsList.size - 1) {
                        add().height(8f).row()
                        V2UI.add2PixelSeparator(this, false).fillX().padTop(2f).padBottom(2f).row()
                        add().height(8f).row()
                    }
                }
            }

            // Horizontal scrolling is turned off and the scroll bars stay visible, so the goal
            // list scrolls only vertically within its fixed 400 by 300 cell.
            val scrollPane = UIUtils.getBasicScrollPane(goalsContentTable).apply {
                setOverscroll(false, false)
                setFadeScrollBars(false)
                setScrollingDisabled(true, false)
            }

            val maxHeight = 400f
            val contentHeight = goalsContentTable.prefHeight.coerceAtMost(maxHeight)

            add(scrollPane)
                .width(400f)
                .height(300f)
                .padLeft(8f)
                .padRight(8f)
                .row()
        }
    }

    /**
     * Lays out one goal as a row holding a 140 wide ellipsized title, a 104 wide bar and a 120
     * wide status label, with the wrapped description on a row below.
     */
    private fun getCommunityGoalBar(
        value: Long,
        max: Long,
        title: String,
        description: String,
        communityGoalData: CommunityGoalData
    ): VisTable {
        return VisTable().apply {
            defaults().pad(2f)

            // The bar spans 0 to max in steps of 1, so its fill is value relative to max after
            // both are converted to floats.
            val bar = VisProgressBar(
                /* min = */ 0f,
                /* max = */ max.toFloat(),
                /* stepSize = */ 1f,
                /* vertical = */ false,
                /* style = */ barStyle
            ) .apply {
                setValue(value.toFloat())
            }

            val progressBarTable = VisTable().apply {
                add(
                    title.getLabel(
                        "assets/ui/font/Tauri-Regular.ttf",
                        DialogColors.SECONDARY_HEADER,
                        12
                    ).apply {
                        setAlignment(Align.center)
                        setEllipsis(true)
                    }
                ).width(140f).left()

                add(bar)
                    .width(104f)
                    .center()
                    .padLeft(8f)
                    .padRight(8f)

                // Activated goals replace the counter text with the time left until
                // endDateTimeMillis, formatted by DurationParser into the activated_ends_at
                // string.
                if (communityGoalData.activated) {
                    add(
                        LocaleService.COMMON.get("activated_ends_at", DurationParser.from(
                            DateTimeProvider.getDurationLeftFromNow(
                                communityGoalData.endDateTimeMillis
                            )
                        )).getLabel(
                            "assets/ui/font/Tauri-Regular.ttf",
                            DialogColors.PROGRESS_PERCENTAGE,
                            12
                        ).apply {
                            setAlignment(Align.center)
                            setWrap(true)
                        }
                    ).width(120f).center()
                }
                else {
                    // The percentage is rounded down: a value of 37 against a max of 120 gives
                    // 30.83, shown as 30%.
                    val percentage = floor(value.toFloat() / max * 100.0).toInt()
                    add(
                        "$value / $max\n($percentage%)".getLabel(
                            "assets/ui/font/Tauri-Regular.ttf",
                            DialogColors.PROGRESS_PERCENTAGE,
                            12
                        ).apply {
                            setAlignment(Align.center)
                        }
                    ).width(120f).center()
                }
            }

            add(progressBarTable).fillX().row()
            add().height(4f).row()

            val descLabel = description.getLabel(
                "assets/ui/font/Tauri-Regular.ttf",
                DialogColors.TEXT_SECONDARY,
                12
            ).apply {
                setAlignment(Align.center)
                setWrap(true)
            }

            // The 380 width gives the wrapped description a line length and matches the width of
            // the info label above the list.
            add(descLabel)
                .width(380f)
                .center()
        }
    }

    /**
     * Picks the entry matching the game locale, else the one for en, else the first entry. first()
     * throws NoSuchElementException when the list is empty.
     */
    private fun getCurrentLocalesCommunityGoalLocalizationData(
        dataList: List<CommunityGoalLocalizationData>
    ): CommunityGoalLocalizationData {
        val locale = LocaleService.getGameLocaleKey()
        return dataList.firstOrNull { it.locale == locale }
            ?: dataList.firstOrNull { it.locale == "en" }
            ?: dataList.first()
    }
}
