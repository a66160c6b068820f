package com.jalvera.game.client.ui.dialogs.ranked

import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox
import com.kotcrab.vis.ui.widget.VisLabel
import com.kotcrab.vis.ui.widget.VisTable
import com.kotcrab.vis.ui.widget.VisTextField
import com.jalvera.common.battle.BattleTier
import com.jalvera.common.battle.PartyClauseType
import com.jalvera.common.ladder.LadderDateRange
import com.jalvera.common.network.message.NetworkProtocol
import com.jalvera.common.network.message.NetworkProtocolV2
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.network.NetworkService
import com.jalvera.game.client.network.message.MessageFactory
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.PBOWindow
import com.jalvera.game.client.ui.dialogs.PokemonUIUtils
import com.jalvera.game.client.ui.dialogs.UIUtils
import com.jalvera.game.client.util.V2UI
import ktx.actors.onChange

class LadderDialog : PBOWindow() {
  companion object {
    val networkService: NetworkService = ClientModule.getNetworkService()
    val messageFactory: MessageFactory = ClientModule.getMessageFactory()
    private val localeService = LocaleService.of("ranked")
  }

  lateinit var selectedCategory: LadderDialogView
  private val ignoreItemAbilityNature: CheckBox
  private val searchTextBox: VisTextField
  private var selectBattleTierForLeaderboard: BattleTier
  private var selectedDateRangeForLadder: LadderDateRange
  private var selectedPvpBattleTypeForUsageData: NetworkProtocol.NetworkMessage.PvpBattleType
  private var selectedTierTypeForUsageData: BattleTier
  private var selectedBattleTypeForBattleHistory: NetworkProtocol.NetworkMessage.PvpBattleType
  private var selectedTierForBattleHistory: BattleTier
  private val contentTable: VisTable
  private val ourPlayerDataTable: VisTable
  private var bannedItemsTable: VisTable

  enum class LadderDialogView(val localeKey: String) {
    SEARCH("search"),
    RATINGS("ratings"),
    USAGE_DATA("usage_data"),
    REWARDS("rewards"),
    BATTLE_HISTORY("battle_history"),
    PVP_TEAM("pvp_team"),
    BANS("bans");
  }

  fun refreshCurrentView() {
    when (selectedCategory) {
      LadderDialogView.SEARCH -> {
        contentTable.clear()
        ourPlayerDataTable.clear()
        addSearchContent()
      }
      LadderDialogView.RATINGS -> {
        clearAndAddLoading()
        networkService.sendTcp(
          messageFactory.getLadderLeaderboardRequestMessage(
            selectBattleTierForLeaderboard,
            selectedDateRangeForLadder
          )
        )
      }
      LadderDialogView.USAGE_DATA -> {
        clearAndAddLoading()
        networkService.sendTcp(
          messageFactory.getCompetitivePokemonUsageDataRequestMessage(
            selectedPvpBattleTypeForUsageData,
            ignoreItemAbilityNature.isChecked,
            if (searchTextBox.text == null) "" else searchTextBox.text.trim(),
            selectedTierTypeForUsageData.id
          )
        )
      }
      LadderDialogView.REWARDS -> {
        clearAndAddLoading()
        networkService.sendTcp(messageFactory.getLadderPlayerRewardDataRequestMessage())
      }
      LadderDialogView.BATTLE_HISTORY -> {
        clearAndAddLoading()
        networkService.sendTcp(
          messageFactory.getBattleHistoryRequestMessage(
            selectedBattleTypeForBattleHistory, selectedTierForBattleHistory
          )
        )
      }
      LadderDialogView.PVP_TEAM -> {
        clearAndAddLoading()
        networkService.sendTcp(messageFactory.getGetAllPVPTeamDataRequestMessage())
      }
      LadderDialogView.BANS -> {
        clearAndAddLoading()
        networkService.sendTcp(messageFactory.getBannedDataForTierRequestMessage(BattleTier.OU))
      }
    }
  }

  /**
   * Handles the server's banned-data reply; it clears the loading state first, so a reply arriving
   * after the user switched views still unblocks the dialog before being ignored.
   */
  fun showBanDataDialog(message: NetworkProtocolV2.NetworkMessageV2.BannedDataForTierResponseMessage) {
    removeLoadingAndAllowActions()

    // Drops the reply when the view is no longer BANS, so a late response never draws ban data
    // over another category's content.
    if (selectedCategory != LadderDialogView.BANS) return

    // how this works
    // on left there are some options for "Pokemon", "Items", "Moves", "Abilities", "Other Bans"
    // each option has a set of items that are banned
    // on right side there will be a list of the items that are banned

    val gameSectionTable = VisTable()
    gameSectionTable.top()

    val leftSideTable = VisTable()
    val rightSideTable = VisTable()
    val outerTopTable = VisTable()

    val bannedTierDropdown = createTierDropdown()
    // Pre-selects the tier the server answered for, not the one requested, so the dropdown always
    // matches the data shown below it.
    bannedTierDropdown.selected = BattleTierSelectBoxValue(BattleTier.get(message.tierId))
    // request the bans of the newly chosen tier
    bannedTierDropdown.onChange {
      // Choosing a tier only sends a request; the table is rebuilt when the matching response
      // comes back through this method.
      networkService.sendTcp(messageFactory.getBannedDataForTierRequestMessage(bannedTierDropdown.selected.battleTier))
    }
    outerTopTable.add(bannedTierDropdown).expand().padBottom(10f)

    gameSectionTable.add(outerTopTable).row()

    // Sets collapse duplicates when several ban entries list the same name, and the order of first
    // insertion is the order the labels are shown.
    val allPokemonItems = mutableSetOf<String>()
    val allMoves = mutableSetOf<String>()
    val allAbilities = mutableSetOf<String>()
    val allItems = mutableSetOf<String>()

    val otherBans = mutableSetOf<PartyClauseType>()

    message.bansForTierList.forEach { pvpBanData ->

      val partyClauseType = PartyClauseType.get(pvpBanData.partyClauseTypeId)
      when (partyClauseType) {
        // UNKNOWN, PARTY_SIZE_6 and SPECIES carry no name lists, so only the clause itself is
        // recorded and shown by its enum name under "other bans".
        PartyClauseType.UNKNOWN -> otherBans.add(PartyClauseType.UNKNOWN)
        PartyClauseType.PARTY_SIZE_6 -> otherBans.add(PartyClauseType.PARTY_SIZE_6)
        PartyClauseType.SPECIES -> otherBans.add(PartyClauseType.SPECIES)
        PartyClauseType.BANNED_ITEM -> {
          if (pvpBanData.itemNamesList.isNotEmpty()) {
            allItems.addAll(pvpBanData.itemNamesList)
          }
        }
        PartyClauseType.BANNED_MOVE -> {
          if (pvpBanData.moveNamesList.isNotEmpty()) {
            allMoves.addAll(pvpBanData.moveNamesList)
          }
        }
        PartyClauseType.BANNED_POKEMON -> {
          // Bans may arrive as numbers, names or both; either list being non-empty is enough to
          // collect from both.
          if (pvpBanData.pokemonNumberList.isEmpty().not() || pvpBanData.pokemonNamesList.isEmpty().not()) {
            allPokemonItems.addAll(pvpBanData.pokemonNumberList.map { PokemonUIUtils.getName(it) })
            allPokemonItems.addAll(
              pvpBanData.pokemonNamesList.filter { PokemonUIUtils.hasDataForPokemonNameCaseInsensitive(it) }
                .map { PokemonUIUtils.getPokemonData(it).name }
            )
          }
        }
        // SHADOW_TAG and MOODY both contribute to the abilities list; ONE_HKO and EVASION likewise
        // fall under moves.
        PartyClauseType.SHADOW_TAG -> {
          if (pvpBanData.abilitiesList.isNotEmpty()) {
            allAbilities.addAll(pvpBanData.abilitiesList)
          }
        }
        PartyClauseType.MOODY -> {
          if (pvpBanData.abilitiesList.isNotEmpty()) {
            allAbilities.addAll(pvpBanData.abilitiesList)
          }
        }
        PartyClauseType.ONE_HKO -> {
          if (pvpBanData.moveNamesList.isNotEmpty()) {
            allMoves.addAll(pvpBanData.moveNamesList)
          }
        }
        PartyClauseType.EVASION -> {
          if (pvpBanData.moveNamesList.isNotEmpty()) {
            allMoves.addAll(pvpBanData.moveNamesList)
          }
        }
      }
    }

    // make a button group
    val buttonGroup = ButtonGroup<Button>()
    // At most one category button can be checked at a time, so the right-hand list always shows a
    // single category.
    buttonGroup.setMaxCheckCount(1)

    val targetButtonWidth = 80f

    // A category button is created only when it has at least one entry, so an empty category never
    // appears on the left.
    if (allPokemonItems.isNotEmpty()) {
      val pokemonButton = V2UI.SquareTextButtonBuilder().apply {
        text = localeService["pokemon"]
        fontSize = 12
      }.build()
      pokemonButton.onChange {
        // The pokemon handler rebuilds only when its button becomes checked; the other handlers
        // rebuild on any change, including being unchecked.
        if (pokemonButton.isChecked) {
          bannedItemsTable.clear()
          allPokemonItems.forEach { bannedItemsTable.add(VisLabel(it)).left().row() }
        }
      }
      buttonGroup.add(pokemonButton)
      // Each button gets a 4-unit spacer row above it, giving even gaps including above the first
      // button.
      leftSideTable.add().height(4f).row()
      leftSideTable.add(pokemonButton).width(targetButtonWidth).row()
    }

    if (allItems.isNotEmpty()) {
      val itemButton = V2UI.SquareTextButtonBuilder().apply {
        text = localeService["items"]
        fontSize = 12
      }.build()
      itemButton.onChange {
        bannedItemsTable.clear()
        allItems.forEach { bannedItemsTable.add(VisLabel(it)).left().row() }
      }
      buttonGroup.add(itemButton)
      leftSideTable.add().height(4f).row()
      leftSideTable.add(itemButton).width(targetButtonWidth).row()
    }

    if (allMoves.isNotEmpty()) {
      val movesButton = V2UI.SquareTextButtonBuilder().apply {
        text = localeService["moves"]
        fontSize = 12
      }.build()
      movesButton.onChange {
        bannedItemsTable.clear()
        allMoves.forEach { bannedItemsTable.add(VisLabel(it)).left().row() }
      }
      buttonGroup.add(movesButton)
      leftSideTable.add().height(4f).row()
      leftSideTable.add(movesButton).width(targetButtonWidth).row()
    }

    if (allAbilities.isNotEmpty()) {
      val abilityButton = V2UI.SquareTextButtonBuilder().apply {
        text = localeService["abilities"]
        fontSize = 12
      }.build()
      abilityButton.onChange {
        bannedItemsTable.clear()
        allAbilities.forEach { bannedItemsTable.add(VisLabel(it)).left().row() }
      }
      buttonGroup.add(abilityButton)
      leftSideTable.add().height(4f).row()
      leftSideTable.add(abilityButton).width(targetButtonWidth).row()
    }

    if (otherBans.isNotEmpty()) {
      val othersButton = V2UI.SquareTextButtonBuilder().apply {
        text = localeService["other_bans"]
        fontSize = 12
      }.build()
      othersButton.onChange {
        bannedItemsTable.clear()
        otherBans.forEach { bannedItemsTable.add(VisLabel(it.name)).left().row() }
      }
      buttonGroup.add(othersButton)
      leftSideTable.add().height(4f).row()
      leftSideTable.add(othersButton).width(targetButtonWidth).row()
    }

    // bannedItemsTable is a field shared across calls; its content stays whatever was last drawn
    // until a category button changes it.
    val scrollPane = UIUtils.getBasicScrollPane(bannedItemsTable)

    rightSideTable.background = UIUtils.getNinePatch("sidebar_background")
    rightSideTable.add(scrollPane).expand().fill().height(300f)

    val bottomTable = VisTable()
    bottomTable.top()

    bottomTable.add(leftSideTable).width(100f).top()
    bottomTable.add().width(10f)
    bottomTable.add(rightSideTable).expand().width(500f).height(350f)

    gameSectionTable.add(bottomTable).expand().top()

    // Nothing is cleared here; contentTable is expected to have been emptied by clearAndAddLoading
    // before the request was sent.
    contentTable.add(gameSectionTable).expandY().height(400f).top()
  }

  /**
   * Wraps a tier so the dropdown displays its displayName while the selection still carries the
   * BattleTier itself.
   */
  class BattleTierSelectBoxValue(val battleTier: BattleTier) {
    override fun toString(): String {
      return battleTier.displayName
    }
  }
}
