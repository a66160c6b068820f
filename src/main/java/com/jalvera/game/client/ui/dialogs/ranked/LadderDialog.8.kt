package com.jalvera.game.client.ui.dialogs.ranked

import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.utils.Array
import com.kotcrab.vis.ui.VisUI
import com.kotcrab.vis.ui.widget.BusyBar
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.common.battle.BattleTier
import com.jalvera.common.ladder.LadderDateRange
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.PlayerPVPTeamPokemonBasicData
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.PvpBattleType
import com.jalvera.game.client.ui.dialogs.DialogColors
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.PBOWindow
import com.jalvera.game.client.ui.dialogs.UIUtils
import java.util.Locale
import ktx.actors.onChange

class LadderDialog(private val battleEngine: BattleEngine) : PBOWindow() {
    private val pvpTeamForSelectBoxes = Array<PVPTeamForSelectBox>()
    internal val usePVPTeamCheckBox = UIUtils.getCheckbox(DialogColors.PRIMARY_TEXT, 0.8f)
    internal val teamSelectBox = UIUtils.getSelectBox(this.teamSelectBoxValues, this.selectableTeamSort).apply {
        style = LadderApp.selectBoxTauriWhiteFont13Style
    }
    internal val tableToShowSelectPokemonsOfPVPTeam = VisTable()

    private var settingUpSelectPVPTierFirstTime = true

    internal lateinit var selectedBattleTierForSearch: BattleTier
    private val playerPVPTeamForSelectionRoot = VisTable()

    internal val searchInformationAndErrorLabel = UIUtils.getLabel("", this.getTauriFont14(), DialogColors.PRIMARY_TEXT)
    internal val cancelLookingForRankedButton = TextButton(localeService.get("cancel"), LadderApp.tauriTextButtonHalfStyle).apply {
        isVisible = false
    }
    internal val lookingForBattleBusyBar = UIUtils.getBusyBar().apply {
        setStyle(VisUI.getSkin().get("pboBusyBarStyle", BusyBar.BusyBarStyle::class.java))
        isVisible = false
    }
    private val loadingBar = VisTable()

    private fun hideCancelQueueButtonAndBusyBar() {
        cancelLookingForRankedButton.isVisible = false
        cancelLookingForRankedButton.isDisabled = false
        lookingForBattleBusyBar.isVisible = false
    }

    fun handleCancelRankedQueueResponseMessage(message: NetworkMessage.CancelRankedQueueResponseMessage) {
        // The cancel button and busy bar are hidden whatever the outcome; controls are re-enabled
        // only when the cancel succeeded, because on failure the player may still be queued.
        hideCancelQueueButtonAndBusyBar()
        val labelText = if (message.success) {
            enableEverything()
            localeService.get("queue_request_cancel_success")
        } else {
            localeService.get("queue_request_cancel_failure")
        }
        searchInformationAndErrorLabel.setText(labelText)
    }

    fun handleBattleFound() {
        hideCancelQueueButtonAndBusyBar()
    }

    fun handleLadderDialogGetPVPTeamForSelectResponseMessage(message: NetworkMessage.LadderDialogGetPVPTeamForSelectResponseMessage) {
        // The loading bar is removed and controls re-enabled before the teams are filled in, so
        // the dialog becomes usable again once the team list arrives.
        loadingBar.remove()
        enableEverything()
        populateSelectablePVPTeams(message)
    }

    private fun populateSelectablePVPTeams(message: NetworkMessage.LadderDialogGetPVPTeamForSelectResponseMessage) {
        // The root and the team list are cleared before refilling, so a repeated response replaces
        // the previous teams instead of appending to them.
        playerPVPTeamForSelectionRoot.clear()
        val tableContents = VisTable()
        tableContents.add(UIUtils.getLabel(localeService.get("pvp_team"), this.getTauriFont14(), DialogColors.SECONDARY_HEADER)).row()
        pvpTeamForSelectBoxes.clear()
        message.pvpTeamListList.forEach { team ->
            pvpTeamForSelectBoxes.add(PVPTeamForSelectBox(team))
        }
        // Runs after the full list is rebuilt, since the select box shows a tier-filtered subset
        // of it.
        populateTeamSelectBoxItems()

        val selectTeamTable = VisTable()
        selectTeamTable.add(usePVPTeamCheckBox)
        selectTeamTable.add().width(4f)
        selectTeamTable.add(teamSelectBox).width(120f)
        tableContents.add(selectTeamTable).row()
        tableContents.add().height(2f).row()
        tableContents.add(tableToShowSelectPokemonsOfPVPTeam).width(400f).row()
        playerPVPTeamForSelectionRoot.add(tableContents).expand().top()
    }

    private fun setupIsPVPTeamEnabledCheckBox() {
        usePVPTeamCheckBox.onChange {
            // The team can only be picked while the checkbox is ticked
            teamSelectBox.isDisabled = !usePVPTeamCheckBox.isChecked
            tableToShowSelectPokemonsOfPVPTeam.isVisible = usePVPTeamCheckBox.isChecked
        }
    }

    private fun setupPVPTeamSelectBoxListener() {
        teamSelectBox.onChange {
            // The Pokémon table is shown only when a team is actually selected and the checkbox is
            // ticked.
            tableToShowSelectPokemonsOfPVPTeam.isVisible = usePVPTeamCheckBox.isChecked && teamSelectBox.selected != null
        }
    }

    /**
     * Requires selectedBattleTierForSearch to be assigned first; reading the lateinit property
     * before that throws.
     */
    internal fun populateTeamSelectBoxItems() {
        val pvpTeamsItemToSetForCurrentTier = Array<PVPTeamForSelectBox>()
        // For RANDOM the filtered list stays empty, so the select box is cleared rather than
        // showing teams of another tier.
        if (selectedBattleTierForSearch != BattleTier.RANDOM) {
            for (playerPVPTeamForSelectBox in this.pvpTeamForSelectBoxes) {
                // Here we filter based on the selected tier.
                if (playerPVPTeamForSelectBox.tier == selectedBattleTierForSearch) {
                    pvpTeamsItemToSetForCurrentTier.add(playerPVPTeamForSelectBox)
                }
            }
        }
        teamSelectBox.setItems(pvpTeamsItemToSetForCurrentTier)
        // The RANDOM tier never offers a team, and a tier with no matching teams cannot enable the
        // checkbox either.
        usePVPTeamCheckBox.isDisabled = selectedBattleTierForSearch == BattleTier.RANDOM || pvpTeamsItemToSetForCurrentTier.isEmpty
        // The select box must stay locked unless the tier allows teams, at least one team matches
        // and the checkbox is ticked; dropping any condition lets a team be picked that the
        // checkbox listener would not expect.
        teamSelectBox.isDisabled = selectedBattleTierForSearch == BattleTier.RANDOM
                || pvpTeamsItemToSetForCurrentTier.isEmpty
                || !usePVPTeamCheckBox.isChecked
        // An empty list leaves the selection unset, so the change listener keeps the Pokémon table
        // hidden.
        if (!pvpTeamsItemToSetForCurrentTier.isEmpty) {
            teamSelectBox.selectedIndex = 0
        }
        // Only on the first population does this force the checkbox off, lock the select box and
        // hide the Pokémon table; later tier changes keep the user's checkbox state.
        if (settingUpSelectPVPTierFirstTime) {
            settingUpSelectPVPTierFirstTime = false
            usePVPTeamCheckBox.isChecked = false
            teamSelectBox.isDisabled = true
            tableToShowSelectPokemonsOfPVPTeam.isVisible = false
        }
    }

    internal enum class LadderDialogView(val localeKey: String) {
        SEARCH("search"),
        RATINGS("ratings"),
        USAGE_DATA("usage_data"),
        REWARDS("rewards"),
        BATTLE_HISTORY("battle_history"),
        PVP_TEAM("pvp_team"),
        BANS("bans");
    }

    internal data class PVPTeamForSelectBox(
            val name: String,
            val id: Long,
            val tier: BattleTier,
            val valid: Boolean,
            val pokemons: List<PlayerPVPTeamPokemonBasicData>
    ) {
        constructor(team: NetworkMessage.PlayerPVPTeamForSelectBox) : this(
                team.name,
                team.teamId,
                BattleTier[team.tierId],
                team.valid,
                team.teamDataList
        )

        /**
         * The select box displays each item through toString, so only the team name is shown.
         */
        override fun toString(): String = name

        // Identity is name, id and tier only
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is PVPTeamForSelectBox) return false
            if (name != other.name) return false
            if (id != other.id) return false
            return tier == other.tier
        }

        override fun hashCode(): Int {
            var result = name.hashCode()
            result = result * 31 + id.hashCode()
            result = result * 31 + tier.hashCode()
            return result
        }
    }

    internal data class BattleTierSelectBoxValue(val battleTier: BattleTier) {
        /**
         * The description key is the lowercased tier name with a "_desc" suffix; lowercasing uses
         * Locale.ENGLISH so the key does not change with the device locale.
         */
        val localeKeyForDesc = LocaleService.COMMON.get("${battleTier.name.lowercase(Locale.ENGLISH)}_desc")

        override fun toString(): String = LocaleService.COMMON.get(battleTier.name.lowercase(Locale.ENGLISH))
    }

    internal data class BattleTypeSelectBoxValue(val battleType: PvpBattleType) {
        override fun toString(): String {
            return battleType.name
        }
    }

    internal data class DateRangeSelectBoxValue(val ladderDateRange: LadderDateRange) {
        override fun toString(): String {
            return LocaleService.COMMON.get(ladderDateRange.name.lowercase(Locale.ENGLISH))
        }
    }

    companion object {
        internal val localeService = LocaleService.of("ranked")
    }
}
