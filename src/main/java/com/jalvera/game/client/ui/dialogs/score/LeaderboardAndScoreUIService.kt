/*
 * Builds and shows popup windows for two server messages: a generic leaderboard and a party score
 * list. Each handle method builds a PBOWindow and adds it to the stage through fadeIn. Both
 * builders stack a wrapped description between spacer rows, then a scroll pane over a vertical
 * FlowGroup of three-column rows, with the header row first and then one row per message entry.
 * Both finish in createPopupDialog, which wraps the content in a titled, packed and centred window
 * that closes when clicked outside. Text comes from LocaleService.COMMON, except that a generic
 * leaderboard may carry its own per-language title and description.
 */
package com.jalvera.game.client.ui.dialogs.score

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.ui.Container
import com.badlogic.gdx.utils.Align
import com.kotcrab.vis.ui.layout.FlowGroup
import com.kotcrab.vis.ui.widget.VisImage
import com.kotcrab.vis.ui.widget.VisLabel
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.GenericLeaderboardMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.PartyScoreMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.PartyScoreType
import com.jalvera.game.client.entity.player.manager.OurPlayerManager
import com.jalvera.game.client.ui.dialogs.ItemUIUtils.getTranslatedReadableName
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.PBOWindow
import com.jalvera.game.client.ui.dialogs.PokemonUIUtils.getPokemonIcon
import com.jalvera.game.client.ui.dialogs.UIUtils.getBasicScrollPane
import com.jalvera.game.client.ui.dialogs.UIUtils.getLabel
import com.jalvera.game.client.ui.dialogs.UIUtils.getNinePatch
import com.jalvera.game.client.util.applyStyleToNinePatchPopupWindow
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Holds no state, so the single instance can serve every message; each call builds a fresh window.
 */
@Singleton
class LeaderboardAndScoreUIService @Inject constructor(

) {
    fun handleGenericLeaderboardMessage(
        stage: Stage,
        message: GenericLeaderboardMessage,
        playerManager: OurPlayerManager
    ) {
        stage.addActor(createGenericLeaderboard(message).fadeIn())
    }

    fun handlePartyScoreMessage(
        stage: Stage,
        message: PartyScoreMessage,
        playerManager: OurPlayerManager
    ) {
        stage.addActor(createPokemonScoreWindow(message, playerManager).fadeIn())
    }

    /**
     * Score rows come from message.scoresList, and each entity is looked up by pokemonDbId in
     * playerManager to get its icon.
     */
    private fun createPokemonScoreWindow(
        message: PartyScoreMessage,
        playerManager: OurPlayerManager
    ) : PBOWindow {
        val content = VisTable()
        val metaInformation = VisTable()

        // GENERIC_SCORE uses a plain description; any other score type fills the item name for
        // message.itemId into the description text.
        val infoText = if (message.partyScoreType == PartyScoreType.GENERIC_SCORE) {
            getLabel(
                LocaleService.COMMON["possible_score_description"],
                "assets/ui/font/Dosis-Bold.ttf",
                Color.WHITE
            )
        } else {
            getLabel(
                LocaleService.COMMON[
                    "possible_item_score_description",
                    getTranslatedReadableName(message.itemId)

                ],
                "assets/ui/font/Dosis-Bold.ttf",
                Color.WHITE
            )
        }
        // Wrapping together with the fixed 400f cell width lets long descriptions break into lines
        // instead of widening the window.
        infoText.setWrap(true)

        metaInformation.add(infoText).width(400f)

        content.add().height(12f).row()
        content.add(metaInformation).row()
        content.add().height(12f).row()

        // Vertical flow with 2f spacing, so the header and entry rows stack as a single list
        // inside the scroll pane.
        val competitionLeaderboardContentWithTitle = FlowGroup(true, 2f)

        val eligibleLabel = getLabel(
            LocaleService.COMMON["eligibility"],
            "assets/ui/font/Dosis-Bold.ttf",
            Color.GOLD
        )
        eligibleLabel.setAlignment(Align.center)
        // The middle header column names either a score or tokens of the item, matching the branch
        // chosen for infoText.
        val scoreOrTokens = if (message.partyScoreType == PartyScoreType.GENERIC_SCORE) {
            LocaleService.COMMON["competition_score"]
        } else {
            LocaleService.COMMON["competition_tokens", getTranslatedReadableName(message.itemId)]
        }
        // The column width is the 400f scroll width split into three, 3 × 133.33333 ≈ 400, so the
        // header lines up with the entry rows below.
        val titleRow = createRow(
            "Pokémon",
            scoreOrTokens,
            eligibleLabel,
            emptyArray(),
            color = Color.GOLD,
            fontName = "assets/ui/font/Dosis-Bold.ttf",
            columnWidth = 133.33333f
        )
        competitionLeaderboardContentWithTitle.addActor(titleRow)

        // The list index is not used; rows appear in the order the message lists them.
        message.scoresList.forEachIndexed { i, partyScore ->
            val pokemonEntity = playerManager.getPokemonByDatabaseId(partyScore.pokemonDbId)
            val pokemonIcon = VisImage(getPokemonIcon(pokemonEntity.pokedexNum, pokemonEntity.isShiny, pokemonEntity.isAlpha))
            // Eligibility sets both the locale key for the status label and the colour of the
            // whole row, so an eligible entry shows its score and status in green and an
            // ineligible one in red.
            val color = if (partyScore.eligible) Color.GREEN else Color.RED
            val eligible = if (partyScore.eligible) "eligible" else "not_eligible"
            val eligibleLabel = getLabel(
                LocaleService.COMMON[eligible],
                "assets/ui/font/Dosis-Bold.ttf",
                color
            )


            eligibleLabel.setAlignment(Align.center)
            // Uses the Actor overload so the first column holds the icon, wrapped in a Container,
            // instead of text.
            val row = createRow(
                Container(pokemonIcon),
                "${partyScore.score}",
                eligibleLabel,
                emptyArray(),
                color = color,
                columnWidth = 133.33333f
            )
            competitionLeaderboardContentWithTitle.addActor(row)
        }

        val scrollContent = getBasicScrollPane(competitionLeaderboardContentWithTitle)
        // The list area is fixed at 400f by 240f; the scroll pane takes any rows that do not fit.
        content.add(scrollContent).width(400f).height(240f).row()
        content.add().height(4f).row()

        val title = getLabel(
            if (message.partyScoreType == PartyScoreType.GENERIC_SCORE) {
                LocaleService.COMMON["possible_scores"]
            } else {
                LocaleService.COMMON["possible_item_score",  getTranslatedReadableName(message.itemId)]
            },
            "assets/ui/font/fredoka_speech.fnt",
            Color.GOLD
        )

        return createPopupDialog(content, title)
    }

    /**
     * Rows come from message.dataListList; below the list a cyan line shows the player's own rank
     * and score against totalSubmissions.
     */
    private fun createGenericLeaderboard(
        message: GenericLeaderboardMessage
    ) : PBOWindow {
        val content = VisTable()
        // Show description up

        val infoText = getLabel(
            getDescription(message),
            "assets/ui/font/Dosis-Bold.ttf",
            Color.WHITE
        )
        val metaInformation = VisTable()
        infoText.setWrap(true)
        // Slightly narrower than the 400f list so the wrapped description sits inside the list
        // width.
        metaInformation.add(infoText).width(380f)

        content.add().height(12f).row()
        content.add(metaInformation).row()
        content.add().height(12f).row()
        val competitionLeaderboardContentWithTitle = FlowGroup(true, 2f)

        val scoreLabel = getLabel(
            LocaleService.COMMON["competition_score"],
            "assets/ui/font/Dosis-Bold.ttf",
            Color.GOLD
        )
        scoreLabel.setAlignment(Align.center)
        val titleRow = createRow(
            LocaleService.COMMON["competition_rank"],
            LocaleService.COMMON["competition_username"],
            scoreLabel,
            emptyArray(),
            color = Color.GOLD,
            fontName = "assets/ui/font/Dosis-Bold.ttf",
            columnWidth = 133.33333f
        )
        competitionLeaderboardContentWithTitle.addActor(titleRow)

        message.dataListList.forEachIndexed { i, genericData ->

            val color = getCompetitionColorBasedOnIndex("8BB6AA", i + 1)
            val score = getLabel(
                "${genericData.score}",
                "assets/ui/font/Dosis-Bold.ttf",
                color
            )
            score.setAlignment(Align.center)
            val row = createRow(
                "${genericData.rank}",
                genericData.name,
                score,
                emptyArray(),
                color = color,
                columnWidth = 133.33333f
            )
            competitionLeaderboardContentWithTitle.addActor(row)
        }
        val scrollContent = getBasicScrollPane(competitionLeaderboardContentWithTitle)
        // Taller than the score window's 240f list area; the player's rank line is added beneath
        // it.
        content.add(scrollContent).width(400f).height(340f).row()
        content.add().height(4f).row()

        // The rank text takes three arguments in this order: the player's rank, the player's score
        // and the total number of submissions.
        val label = getLabel(
            LocaleService.COMMON["player_generic_leaderboard_rank", message.playerRankData.rank, message.playerRankData.score, message.totalSubmissions],
            "assets/ui/font/Dosis-Bold.ttf",
            Color.CYAN
        )
        label.setAlignment(Align.center)
        content.add(label)

        val title = getLabel(
            getTitle(message),
            "assets/ui/font/fredoka_speech.fnt",
            Color.GOLD
        )

        return createPopupDialog(content, title)
    }

    /**
     * Packs the window to the preferred size of the content and title before centring it, so
     * centring uses the final size.
     */
    private fun createPopupDialog(
        content: VisTable,
        title: VisLabel,
    ) : PBOWindow {
        val popupDialog = PBOWindow()
        popupDialog.background = getNinePatch("tooltip_blue")
        popupDialog.add(content)
        popupDialog.pad(12f)
        popupDialog.addTitleInCenter(title, content)
        popupDialog.applyStyleToNinePatchPopupWindow()
        popupDialog.pack()
        popupDialog.center()
        popupDialog.closeDialogWhenClickedOutside()

        return popupDialog
    }

    /**
     * Prefers a locale key from the message; otherwise the bundled descriptions are searched for
     * the game's current language, then "en", and "Missing" is used if neither exists. Example:
     * with a game locale of "de" and only an "en" entry, the English text is shown.
     */
    private fun getDescription(
        message: GenericLeaderboardMessage
    ) : String {
        return if (message.hasDescriptionLocaleKey()) {
            LocaleService.COMMON[message.descriptionLocaleKey]
        } else {
            message.descriptionsList.firstOrNull {
                it.languageKey == LocaleService.getGameLocaleKey()
            }?.message ?: message.descriptionsList.firstOrNull {
                it.languageKey == "en"
            }?.message ?: "Missing"
        }
    }

    /**
     * Falls back like getDescription over titlesList, first the game language, then "en", then
     * "Missing"; the locale-key branch is chosen by hasDescriptionLocaleKey and reads
     * titleLocaleKey.
     */
    private fun getTitle(
        message: GenericLeaderboardMessage
    ) : String {
        return if (message.hasDescriptionLocaleKey()) {
            LocaleService.COMMON[message.titleLocaleKey]
        } else {
            message.titlesList.firstOrNull {
                it.languageKey == LocaleService.getGameLocaleKey()
            }?.message ?: message.titlesList.firstOrNull {
                it.languageKey == "en"
            }?.message ?: "Missing"
        }
    }

    /**
     * The index is 1-based, so callers pass list index + 1; any value other than 1–3, including 0
     * or negatives, yields red.
     */
    private fun getCompetitionColorBasedOnIndex(
        rank1Code: String,
        index: Int
    ) : Color {
        return when (index) {
            1 -> Color.valueOf(rank1Code)
            2 -> Color.YELLOW
            3 -> Color.ORANGE
            else -> Color.RED
        }
    }

    /**
     * Builds one row of fixed-width centred cells: a text first column, an ellipsized second
     * column, the given actor, then one extra text column per labels entry. Every caller here
     * passes an empty labels array and a width of 133.33333f, so rows have three columns and the
     * 74f default is not used.
     */
    private fun createRow(
        rank: String,
        username: String,
        firstLabel: Actor,
        labels: Array<String>,
        color: Color = Color.WHITE,
        fontName: String = "assets/ui/font/Dosis-Bold.ttf",
        columnWidth: Float = 74f
    ) : VisTable {
        val table = VisTable()

        val rankLabel = getLabel(rank, fontName, color)
        rankLabel.setAlignment(Align.center)
        table.add(rankLabel).width(columnWidth).align(Align.center)

        val usernameLabel = getLabel(username, fontName, color)
        usernameLabel.setAlignment(Align.center)
        // Ellipsis cuts long names to fit the fixed column width instead of letting them push the
        // row wider.
        usernameLabel.setEllipsis(true)
        table.add(usernameLabel).width(columnWidth).align(Align.center)

        table.add(firstLabel).width(columnWidth).align(Align.center)

        labels.forEach {
            val weightLabel = getLabel(it, fontName, color)
            weightLabel.setAlignment(Align.center)
            table.add(weightLabel).width(columnWidth)
        }

        return table
    }



    /**
     * Same layout as the String overload, except that the first column is an arbitrary actor added
     * as given, with no colour or font applied.
     */
    private fun createRow(
        firstActor: Actor,
        username: String,
        firstLabel: Actor,
        labels: Array<String>,
        color: Color = Color.WHITE,
        fontName: String = "assets/ui/font/Dosis-Bold.ttf",
        columnWidth: Float = 74f
    ) : VisTable {
        val table = VisTable()

        table.add(firstActor).width(columnWidth).align(Align.center)

        val usernameLabel = getLabel(username, fontName, color)
        usernameLabel.setAlignment(Align.center)
        usernameLabel.setEllipsis(true)
        table.add(usernameLabel).width(columnWidth).align(Align.center)

        table.add(firstLabel).width(columnWidth).align(Align.center)

        labels.forEach {
            val weightLabel = getLabel(it, fontName, color)
            weightLabel.setAlignment(Align.center)
            table.add(weightLabel).width(columnWidth)
        }

        return table
    }
}
