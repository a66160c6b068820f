/*
 * Builds and runs the ladder window: a 640 by 400 content area that is rebuilt for the chosen tab,
 * and a sidebar that holds the tab buttons above the player's own statistics. refreshCurrentView
 * draws the search tab at once; for every other tab it clears the content, shows a loading bar,
 * blocks input through disableEverything and sends one TCP request. The reply comes back through
 * the matching show or handle method, which re-enables input and draws the result only if
 * selectedCategory still names that tab. canPerformAction is the lock the dialog shares: while it
 * is false the tab and queue buttons stay disabled and close() does nothing. Tiers, clauses,
 * reward tables and minimum match counts come from the init message given to the constructor and
 * are read with no further requests. Queue progress shows through the busy bar, the cancel button
 * and one message label that the outcome methods rewrite.
 */
package com.jalvera.game.client.ui.dialogs.ranked

import com.badlogic.gdx.Input
import com.badlogic.gdx.graphics.g2d.TextureAtlas
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.Array
import com.kotcrab.vis.ui.widget.BusyBar
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.common.battle.BattleTier
import com.jalvera.common.ladder.LadderDateRange
import com.jalvera.common.ladder.RankedBattleType
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.LadderInitMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.PvpBattleType
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.RankedDateRangeBasedRewardSummaryMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.RankedFeatures
import com.jalvera.game.client.entity.player.OurPlayer
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.map.MapManager
import com.jalvera.game.client.network.NetworkService
import com.jalvera.game.client.network.message.MessageFactory
import com.jalvera.game.client.ui.dialogs.DialogColors
import com.jalvera.game.client.ui.dialogs.LoadingModal
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.PBOWindow
import com.jalvera.game.client.ui.dialogs.UIUtils
import com.jalvera.game.client.util.FontManager
import com.jalvera.game.client.util.V2UI
import com.jalvera.game.client.util.applyStyleToNinePatchPopupWindowWithoutAddingCloseButton
import com.jalvera.game.client.util.toPBOLabel
import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.kotcrab.vis.ui.widget.VisLabel
import com.kotcrab.vis.ui.widget.VisTextField
import com.jalvera.common.battle.PartyClauseType
import com.jalvera.common.network.message.NetworkProtocol
import com.jalvera.common.network.message.NetworkProtocolV2
import com.jalvera.game.client.ui.dialogs.PokemonUIUtils
import ktx.actors.onChange
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Actor
import com.kotcrab.vis.ui.widget.VisImage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage
import com.jalvera.game.client.ui.dialogs.ItemUIUtils
import com.jalvera.game.client.ui.dialogs.MoveUIUtils
import com.jalvera.game.client.ui.dialogs.RectangularGridGroup
import org.apache.commons.lang3.StringUtils
import com.badlogic.gdx.scenes.scene2d.ui.Container
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener.ChangeEvent
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.BattleHistoryResponseMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.CompetitivePokemonUsageDataResponseMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.LadderLeaderboardResponseMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.LadderRewardDataResponseMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.RankedRewardSummaryByRanks
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.RankedRewardSummaryData
import com.jalvera.game.client.util.reduceWithDots
import org.joda.time.Duration
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.jalvera.common.utils.DateTimeProvider
import com.jalvera.game.client.util.DurationParser
import org.apache.commons.lang3.time.DurationFormatUtils
import java.util.Locale
import com.kotcrab.vis.ui.VisUI
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.PlayerPVPTeamPokemonBasicData

/**
 * Takes the map manager for the window base, the init message with the ladder's fixed data, and
 * the local player, whose user name is matched against leaderboard rows to find their rank.
 */
class LadderDialog(
    mapManager: MapManager,
    ladderInitData: LadderInitMessage,
    ourPlayer: OurPlayer,
) : PBOWindow(mapManager) {
  /**
   * Sidebar tabs in display order; localeKey is looked up in the ranked bundle for the button
   * text. PVP_TEAM gets no button when the server turns PVP teams off.
   */
  enum class LadderDialogView(val localeKey: String) {
    SEARCH("search"),
    RATINGS("ratings"),
    USAGE_DATA("usage_data"),
    REWARDS("rewards"),
    BATTLE_HISTORY("battle_history"),
    PVP_TEAM("pvp_team"),
    BANS("bans"),
  }

  /**
   * The open child dialog for picking a PVP team's Pokemon, or null. showSelectPokemonDialog keeps
   * at most one open and the child's closing action sets this back to null.
   */
  private var pvpTeamPokemonsSelectDialog: SelectPokemonForPVPTeamDialog? = null
  /**
   * Tab whose content is wanted now. showLeaderboards, showPokemonUsageData, showBattleHistory,
   * the rewards and ban handlers and addPvPTeamSelectContent compare against it, so a late reply
   * for a tab the player has left is not drawn. It must be set before refreshCurrentView or those
   * handlers run, since reading an unset lateinit throws.
   */
  lateinit var selectedCategory: LadderDialogView

  private val mapManager: MapManager = mapManager
  private val ladderInitData: LadderInitMessage = ladderInitData
  private val ourPlayer: OurPlayer = ourPlayer
  /**
   * Every PVP team the server sent for the search tab, across all tiers;
   * populateTeamSelectBoxItems filters it down to the current search tier before filling
   * teamSelectBox.
   */
  private val pvpTeamForSelectBoxes: Array<PVPTeamForSelectBox> = Array()
  /**
   * Period last chosen in the rewards summary; updateRewards writes it and the minimum-match text
   * is built from it.
   */
  private var selectedDateRangeForRewardSummary: LadderDateRange = LadderDateRange.DAILY
  /**
   * Usage filter checkbox; refreshCurrentView sends its checked state with the usage request, so
   * ticking it changes the next reply.
   */
  val ignoreItemAbilityNature =
    CheckBox(" " + LocaleService.COMMON.get("ignore_usage_filters"), V2UI.checkBoxStyle())
  val usePVPTeamCheckBox =
    CheckBox(" " + localeService.get("use_pvp_team"), V2UI.checkBoxStyle())
  /**
   * Server switches read at construction and again whenever enableEverything restores the casual
   * button.
   */
  private val rankedFeatures: RankedFeatures = ladderInitData.rankedFeatures
  val searchTextBox = V2UI.TextFieldBuilder().build()
  /**
   * Atlas that supplies reward images: the cash and donator gem icons, item images by name, and
   * the mystery box fallback.
   */
  private val gamePassAssetAtlas =
    UIUtils.getAsset("assets/ui/game-pass/game-pass-icons.atlas", TextureAtlas::class.java)
  /**
   * One select value per tier the server enabled, in the server's order. Every tier dropdown here
   * and the PVP team child dialog use this list as their items.
   */
  private val battleTierSelectBoxValues: Array<BattleTierSelectBoxValue> =
    Array<BattleTierSelectBoxValue>().apply {
      rankedFeatures.enabledTiersList.forEach {
        add(BattleTierSelectBoxValue(BattleTier.get(it)))
      }
    }
  /**
   * Maps a reward item id to a Pokemon id; reward tiles for such items show that Pokemon's icon
   * and name instead of the plain item tooltip. If an item id appears twice, associate keeps the
   * last pair.
   */
  private val customIconAndTooltipsForPokemon: Map<Int, Int> =
    ladderInitData.customTooltipsList.associate { it.itemId to it.pokemonId }
  /**
   * Reward summaries per tier, each list holding one entry per date range; updateRewards reads it
   * with non-null assertions. A tier id sent twice keeps only its last list.
   */
  private val rewardByTierMap: Map<BattleTier, List<RankedDateRangeBasedRewardSummaryMessage>> =
    ladderInitData.rankedDateRangeBasedRewardSummaryByTierMessageList
      .associate {
        BattleTier.get(it.tierId) to it.rankedDateRangeBasedRewardSummaryMessageList
      }
  /**
   * Holds only the teams of the current search tier; usable only while usePVPTeamCheckBox is
   * ticked and such teams exist.
   */
  val teamSelectBox = V2UI.SelectBoxBuilder<PVPTeamForSelectBox>().build()
  /**
   * Preview of the chosen team's Pokemon; its visibility follows the checkbox.
   */
  val tableToShowSelectPokemonsOfPVPTeam = VisTable()
  /**
   * True until populateTeamSelectBoxItems first runs; that run forces the checkbox off and hides
   * the preview, later runs leave the player's choice alone.
   */
  private var settingUpSelectPVPTierFirstTime = true
  /**
   * Per-view filter state. Each view rebuilds its dropdowns from these fields and sends them with
   * its request, so a choice survives switching tabs and refreshing; all start at OU, DAILY or
   * All.
   */
  var selectedBattleTierForSearch = BattleTier.OU
  var selectBattleTierForLeaderboard = BattleTier.OU
  var selectedDateRangeForLadder = LadderDateRange.DAILY
  var selectedPvpBattleTypeForUsageData = PvpBattleType.All
  var selectedTierTypeForUsageData = BattleTier.OU
  var selectedBattleTypeForBattleHistory = PvpBattleType.All
  var selectedTierForBattleHistory = BattleTier.OU
  /**
   * Tab buttons, at most one checked; disableEverything and enableEverything walk its buttons to
   * block and unblock them together.
   */
  private val categoryButtonGroup = ButtonGroup<TextButton>().apply { setMaxCheckCount(1) }
  /**
   * Left area that every view clears and refills; addComponents gives it 640 by 400.
   */
  private val contentTable = VisTable()
  /**
   * Sidebar area for the player's own statistics; cleared along with the content and refilled only
   * by showLeaderboards.
   */
  private val ourPlayerDataTable = VisTable()
  /**
   * Search-tab area where the player picks a PVP team, filled by populateSelectablePVPTeams.
   */
  private val playerPVPTeamForSelectionRoot = VisTable()
  /**
   * One label for queue errors, invalid-team reasons, cancel results and battle outcomes. It is a
   * field re-added on each search rebuild, so its text stays when the player switches tabs and
   * comes back.
   */
  val searchInformationAndErrorLabel =
    UIUtils.getLabel(
        "",
        FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 12),
        DialogColors.WARNING,
      )
      .apply { setAlignment(Align.center) }

  /**
   * Lock shared by the whole dialog: false while a request or a queue is running. close() refuses
   * to act and the tab and queue buttons stay disabled until enableEverything sets it back to
   * true.
   */
  var canPerformAction = true

  /**
   * Queue button for casual battles. When the server disables casuals the button stays disabled,
   * and its disabled look is set to its pressed look so it appears held down.
   */
  private val casualButton = V2UI.SquareTextButtonBuilder()
    .apply { text = localeService.get("casual"); fontSize = 12 }
    .build()
    .apply {
      addContentAndListenerForRankedButton(this, "casual", RankedBattleType.CASUAL)
      isDisabled = !rankedFeatures.casualsEnabled
      style.disabled = style.down
    }

  /**
   * Queue button for ranked battles; it is always re-enabled by enableEverything, unlike the
   * casual button.
   */
  private val rankedButton = V2UI.SquareTextButtonBuilder()
    .apply { text = localeService.get("ranked"); fontSize = 12 }
    .build()
    .apply { addContentAndListenerForRankedButton(this, "ranked", RankedBattleType.RANKED) }

  /**
   * Shown only during queueing; hideCancelQueueButtonAndBusyBar hides it again and every rebuild
   * of the search view hides it as well.
   */
  val cancelLookingForRankedButton =
    V2UI.SquareTextButtonBuilder()
      .apply {
        text = localeService.get("cancel_ranked_queue")
        fontSize = 12
        tintColor = DialogColors.ERROR
      }
      .build()
      .apply { addListener(LadderDialogCancelLookingForRankedChangeListener(this, this@LadderDialog)) }

  /**
   * Thin bar under the search view that shows a queue is running; hidden by default and by
   * hideCancelQueueButtonAndBusyBar.
   */
  val lookingForBattleBusyBar = BusyBar().apply { isVisible = false }
  /**
   * One loading actor shared by every view. Adding it to a new parent moves it there, and
   * handleLadderDialogGetPVPTeamForSelectResponseMessage detaches it with remove().
   */
  private val loadingBar: VisTable = LoadingModal.getLoadingCircles()
  /**
   * Slots per PVP team row; rows with fewer Pokemon are padded with red placeholders up to this
   * count.
   */
  private val selectedPokemonSpaces = 6
  /**
   * Right pane of the bans view; the update methods clear and refill it. It is a field reused
   * across ban rebuilds, and showBanDataDialog itself does not clear it.
   */
  private var bannedItemsTable: VisTable = VisTable()
  /**
   * Usage filters built once in init and re-added to each usage view. Because scene2d moves an
   * actor when it joins a new parent, the dropdown choices, checkbox state and search text persist
   * across refreshes.
   */
  private val filterTableRoot: VisTable

  /**
   * Order matters here: the title, style and listeners are set before layout, pack sizes the
   * window from what addComponents added, and filterTableRoot is built last from fields declared
   * above it.
   */
  init {
    // Turns on libGDX color markup for this label's font, so text written into it can carry color
    // tags.
    searchInformationAndErrorLabel.style.font.data.markupEnabled = true

    addCloseButtonAndTitleOnTintedStyleDialog(
      localeService.get("ladder").toPBOLabel("assets/ui/font/toxigenesis.ttf", 16, DialogColors.TITLE)
    )

    applyStyleToNinePatchPopupWindowWithoutAddingCloseButton()
    // These listeners are attached once, because the select box and checkbox are fields that every
    // search rebuild re-adds rather than recreates.
    setupPVPTeamSelectBoxListener()
    setupIsPVPTeamEnabledCheckBox()

    // Non-modal, so input still reaches the game behind the window.
    this.isModal = false

    addComponents()
    pack()

    filterTableRoot = createFilterTableRoot()
  }

  /**
   * Closing is refused while canPerformAction is false, for example while loading or queued; the
   * call just returns.
   */
  override fun close() {
    if (canPerformAction) {
      super.close()
    }
  }

  /**
   * The content area, a 2-pixel vertical separator and a 100-wide sidebar of tabs above player
   * statistics go into one table; the window then gets a 4-pixel spacer row and that table at 800
   * by 480.
   */
  private fun addComponents() {
    VisTable()
      .apply {
        val tabTable = createTabTable()
        add(contentTable).width(640.0f).height(400.0f)
        V2UI.add2PixelSeparator(this, true).height(440.0f).expandY().top().padTop(14.0f)
        add(
            VisTable()
              .apply {
                add(tabTable).width(100.0f).top().row()
                add().height(10.0f).top().row()
                add(ourPlayerDataTable).height(100.0f).expandY().top().width(100.0f).row()
              }
          )
          .height(400.0f)
      }
      .also {
        add().height(4.0f).row()
        add(it).width(800.0f).height(480.0f)
      }
  }

  /**
   * Builds one checkable button per view, stacked in a column, and registers each in
   * categoryButtonGroup so checking one unchecks the others.
   */
  private fun createTabTable(): VisTable {
    return VisTable().apply {
      val buttonsTable =
        VisTable().apply {
          LadderDialogView.entries.forEach { ladderView ->
            if (ladderView == LadderDialogView.PVP_TEAM && !rankedFeatures.pvpTeamEnabled) {
              return@forEach
            }
            val categoryButton =
              V2UI.SquareTextButtonBuilder()
                .apply {
                  text = localeService.get(ladderView.localeKey)
                  canBeChecked = true
                  useUnderLineForChecked = false
                  fontSize = 12
                }
                .build()
                .apply {
                  // The listener is given the view this button stands for.
                  addListener(LadderDialogTabTableChangeListener(this, this@LadderDialog, this, ladderView))
                }
            // Buttons are 80 wide, each followed by a 3-pixel spacer row.
            add(categoryButton).width(80.0f).expandY().top().row()
            add().height(3.0f).row()
            categoryButtonGroup.add(categoryButton)
          }
        }
      add(buttonsTable).expandY().top().row()

      // Tab key cycles through the category buttons while no action is running
      UIUtils.applyKeyPressListenerOnButtonBar(
        this@LadderDialog,
        { canPerformAction },
        { key -> key != null && key == Input.Keys.TAB },
        categoryButtonGroup,
      )
    }
  }

  /**
   * Rebuilds the content for selectedCategory. Search is drawn locally at once; every other view
   * clears, shows loading, blocks input and sends one request whose reply arrives in the matching
   * show or handle method. Each request carries that view's own filter fields, so a refresh
   * repeats the player's last choice.
   */
  fun refreshCurrentView() {
    when (selectedCategory) {
      LadderDialogView.SEARCH -> {
        contentTable.clear()
        // The sidebar statistics belong to the ratings view, so the search view starts without
        // them.
        ourPlayerDataTable.clear()
        addSearchContent()
      }
      LadderDialogView.RATINGS -> {
        clearAndAddLoading()
        // Requests the leaderboard for the tier and period kept from the ratings dropdowns.
        networkService.sendTcp(
          messageFactory.getLadderLeaderboardRequestMessage(
            selectBattleTierForLeaderboard,
            selectedDateRangeForLadder
          )
        )
      }
      LadderDialogView.USAGE_DATA -> {
        clearAndAddLoading()
        // The search text is trimmed and a null text becomes empty; the tier is sent by its
        // numeric id while the battle type goes as the enum value.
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
        // Rewards need no filter; the reply carries the player's ladder points and completed
        // reward ids, which createRankedRewardLadderTable reads.
        networkService.sendTcp(messageFactory.getLadderPlayerRewardDataRequestMessage())
      }
      LadderDialogView.BATTLE_HISTORY -> {
        clearAndAddLoading()
        // History is filtered by the battle type and tier kept from the history dropdowns.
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
        // The bans view opens on OU each time; other tiers are requested from the dropdown inside
        // showBanDataDialog.
        networkService.sendTcp(messageFactory.getBannedDataForTierRequestMessage(BattleTier.OU))
      }
    }
  }

  /**
   * Builds the bans view from the server's clause list: each clause is sorted by type into a
   * bucket, one left button is made per non-empty bucket, and the right pane scrolls
   * bannedItemsTable. Unlike the other reply handlers it clears the content and re-enables input
   * before checking the tab.
   */
  fun showBanDataDialog(message: NetworkProtocolV2.NetworkMessageV2.BannedDataForTierResponseMessage) {
    removeLoadingAndAllowActions()

    // A late reply after the player left the bans tab stops here, but the content was already
    // cleared above.
    if (selectedCategory != LadderDialogView.BANS) return

    // how this works
    // on left there are some options for "Pokemon", "Items", "Moves", "Abilities", "Other Bans"
    // each option has a set of items that are banned
    // on right side there will be a list of the items that are banned

    val gameSectionTable = VisTable()
    // Keeps the whole bans section pinned to the top of its cell.
    gameSectionTable.top()

    val leftSideTable = VisTable()
    val rightSideTable = VisTable()
    val outerTopTable = VisTable()

    val bannedTierDropdown = createTierDropdown()
    // A new value selects the matching dropdown entry because BattleTierSelectBoxValue is a data
    // class compared by tier.
    bannedTierDropdown.selected = BattleTierSelectBoxValue(BattleTier.get(message.tierId))
    // request the bans of the newly chosen tier
    bannedTierDropdown.onChange {
      // No loading state is shown for this request; its reply rebuilds the whole bans view through
      // this same method.
      networkService.sendTcp(messageFactory.getBannedDataForTierRequestMessage(bannedTierDropdown.selected.battleTier))
    }
    // The tier dropdown sits alone on the first row, 10 pixels above the buttons and list.
    outerTopTable.add(bannedTierDropdown).expand().padBottom(10f)

    gameSectionTable.add(outerTopTable).row()

    // Sets drop duplicates when several clauses ban the same name.
    val allPokemonItems = mutableSetOf<String>()
    val allMoves = mutableSetOf<String>()
    val allAbilities = mutableSetOf<String>()
    val allItems = mutableSetOf<String>()

    // Clause types that carry no name list are kept as the types themselves.
    val otherBans = mutableSetOf<PartyClauseType>()

    message.bansForTierList.forEach { pvpBanData ->

      val partyClauseType = PartyClauseType.get(pvpBanData.partyClauseTypeId)
      // Clauses with no list of their own go to other bans; the rest add names to a bucket, e.g. a
      // SHADOW_TAG clause and a MOODY clause both feed allAbilities, while ONE_HKO and EVASION
      // both feed allMoves.
      when (partyClauseType) {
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
          // Banned Pokemon can arrive as numbers, turned into names, or as names, which are kept
          // only when Pokemon data exists for them ignoring case and are then replaced by the name
          // stored in that data.
          if (pvpBanData.pokemonNumberList.isEmpty().not() || pvpBanData.pokemonNamesList.isEmpty().not()) {
            allPokemonItems.addAll(pvpBanData.pokemonNumberList.map { PokemonUIUtils.getName(it) })
            allPokemonItems.addAll(
              pvpBanData.pokemonNamesList.filter { PokemonUIUtils.hasDataForPokemonNameCaseInsensitive(it) }
                .map { PokemonUIUtils.getPokemonData(it).name }
            )
          }
        }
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
    // Only one ban category can be checked at a time.
    buttonGroup.setMaxCheckCount(1)

    // Shared width for every category button on the left.
    val targetButtonWidth = 80f

    // Each category button appears only when its bucket is non-empty, in the fixed order Pokemon,
    // items, moves, abilities, others, each after a 4-pixel gap.
    if (allPokemonItems.isNotEmpty()) {
      val pokemonButton = V2UI.SquareTextButtonBuilder().apply {
        text = localeService["pokemon"]
        fontSize = 12
      }.build()
      // The Pokemon listener receives the Pokemon name set captured here; later rebuilds create
      // new sets and new listeners.
      pokemonButton.addListener(LadderDialogBanDataPokemonChangeListener(pokemonButton, pokemonButton, this@LadderDialog, allPokemonItems))
      buttonGroup.add(pokemonButton)
      leftSideTable.add().height(4f).row()
      leftSideTable.add(pokemonButton).width(targetButtonWidth).row()
    }

    if (allItems.isNotEmpty()) {
      val itemButton = V2UI.SquareTextButtonBuilder().apply {
        text = localeService["items"]
        fontSize = 12
      }.build()
      itemButton.addListener(LadderDialogBanDataItemChangeListener(itemButton, this@LadderDialog, allItems))
      buttonGroup.add(itemButton)
      leftSideTable.add().height(4f).row()
      leftSideTable.add(itemButton).width(targetButtonWidth).row()
    }

    if (allMoves.isNotEmpty()) {
      val movesButton = V2UI.SquareTextButtonBuilder().apply {
        text = localeService["moves"]
        fontSize = 12
      }.build()
      movesButton.addListener(LadderDialogBanDataMovesChangeListener(movesButton, this@LadderDialog, allMoves))
      buttonGroup.add(movesButton)
      leftSideTable.add().height(4f).row()
      leftSideTable.add(movesButton).width(targetButtonWidth).row()
    }

    if (allAbilities.isNotEmpty()) {
      val abilityButton = V2UI.SquareTextButtonBuilder().apply {
        text = localeService["abilities"]
        fontSize = 12
      }.build()
      abilityButton.addListener(AbilityBanChangeListener(abilityButton, this@LadderDialog, allAbilities))
      buttonGroup.add(abilityButton)
      leftSideTable.add().height(4f).row()
      leftSideTable.add(abilityButton).width(targetButtonWidth).row()
    }

    if (otherBans.isNotEmpty()) {
      val othersButton = V2UI.SquareTextButtonBuilder().apply {
        text = localeService["other_bans"]
        fontSize = 12
      }.build()
      othersButton.addListener(OtherBansChangeListener(othersButton, this@LadderDialog, otherBans))
      buttonGroup.add(othersButton)
      leftSideTable.add().height(4f).row()
      leftSideTable.add(othersButton).width(targetButtonWidth).row()
    }

    // bannedItemsTable scrolls inside the right pane; the update methods below fill it.
    val scrollPane = UIUtils.getBasicScrollPane(bannedItemsTable)

    rightSideTable.background = UIUtils.getNinePatch("sidebar_background")
    // The scroll pane fills the right pane at a fixed 300 height.
    rightSideTable.add(scrollPane).expand().fill().height(300f)

    val bottomTable = VisTable()
    bottomTable.top()

    bottomTable.add(leftSideTable).width(100f).top()
    bottomTable.add().width(10f)
    // Left buttons 100 wide, a 10-pixel gap, then the 500 by 350 list pane.
    bottomTable.add(rightSideTable).expand().width(500f).height(350f)

    gameSectionTable.add(bottomTable).expand().top()

    // Fills the 400-high content area under the top-aligned section.
    contentTable.add(gameSectionTable).expandY().height(400f).top()
  }

    //Updates

    fun updateItemBanContentTable(listOfData: Set<String>) {
        // Replaces the right pane with a grid of item icons, each 60 wide with its name
        // underneath.
        bannedItemsTable.clear()

        val rectGrid = RectangularGridGroup(60, 60, 10)
        listOfData.forEach {
            rectGrid.addActor(VisTable().apply {
                val imageRoot = VisTable()
                // capitalize changes only the first character, e.g. leftovers becomes Leftovers;
                // both the icon and the translated name are looked up with that form.
                val itemName = StringUtils.capitalize(it)
                imageRoot.add(VisImage(ItemUIUtils.getItemIcon(itemName)))
                val translatedName = ItemUIUtils.getTranslatedName(itemName)
                val itemNameLabel = UIUtils.getLabel(translatedName, getTauriFont12(), Color.WHITE)
                itemNameLabel.setAlignment(Align.center)
                // The full translated name goes into a tooltip on the image, since the 60-wide
                // label below cuts long names with an ellipsis.
                UIUtils.setInformationToolTip(translatedName, imageRoot)
                add(imageRoot).height(60f).width(60f).row()
                add(itemNameLabel.apply { setEllipsis(true) }).width(60f)
            })
        }
        bannedItemsTable.add(VisTable().apply {
            // The grid gets a 500-wide cell, matching the right pane's width.
            add(rectGrid).width(500f).expand()
        }).expand().left().top()
    }

    /**
     * Lists each banned move as a 140-wide name column beside a 350-wide wrapped description taken
     * from the move data.
     */
    fun updateMovesBanContentTable(listOfBannedMoves: Set<String>) {
        bannedItemsTable.clear()

        bannedItemsTable.add(VisTable().apply {
            listOfBannedMoves.forEach { move ->
                add(VisTable().apply {
                    val leftTable = VisTable()
                    val rightTable = VisTable()
                    val moveName = UIUtils.getLabel(move, getTauriFont14(), DialogColors.SECONDARY_HEADER)
                    val moveDescription = UIUtils.getLabel(MoveUIUtils.getMoveData(move).description, getTauriFont12(), Color.WHITE)
                    // Wrapping keeps long descriptions inside the 350-wide column instead of
                    // widening the row.
                    moveDescription.setWrap(true)
                    leftTable.add(moveName).expand().left()
                    rightTable.add(moveDescription).width(350f).expand().left()
                    add(leftTable).width(140f).expand().left()
                    add(rightTable).width(350f).expand().left()
                }).expand().fill().padBottom(5f).padLeft(10f).row()
            }
        }).expand().top()
    }

    /**
     * Lists each banned ability with its translated name and translated, wrapped description in
     * the same two-column layout as moves.
     */
    fun updateAbilityBanContentTable(listOfBannedAbilities: Set<String>) {
        bannedItemsTable.clear()

        bannedItemsTable.add(VisTable().apply {
            listOfBannedAbilities.forEach { ability ->
                add(VisTable().apply {
                    val leftTable = VisTable()
                    val rightTable = VisTable()
                    val abilityName = UIUtils.getLabel(PokemonUIUtils.getTranslatedAbilityName(ability), getTauriFont14(), DialogColors.SECONDARY_HEADER)
                    val abilityDescription = UIUtils.getLabel(PokemonUIUtils.getTranslatedAbilityDescription(ability), getTauriFont12(), DialogColors.TEXT_PRIMARY)
                    abilityDescription.setWrap(true)
                    leftTable.add(abilityName).expand().left()
                    rightTable.add(abilityDescription).width(350f).expand().left()
                    add(leftTable).width(140f).expand().left()
                    add(rightTable).width(350f).expand().left()
                }).expand().fill().padLeft(10f).padBottom(5f).row()
            }
        }).expand().top()
    }

    /**
     * Each other ban gets a title from its locale key and text from that key lower-cased plus
     * _desc, both from the player manager bundle.
     */
    fun updateOthersBanContentTable(listOfBannedData: Set<PartyClauseType>) {
        bannedItemsTable.clear()

        bannedItemsTable.add(VisTable().apply {
            listOfBannedData.forEach { other ->
                add(VisTable().apply {
                    val leftTable = VisTable()
                    val rightTable = VisTable()
                    val otherBanName = UIUtils.getLabel(playerManagerBundle[other.localeKey], getTauriFont14(), DialogColors.SECONDARY_HEADER)
                    println(other.localeKey)
                    val otherBanDescription = UIUtils.getLabel(playerManagerBundle[other.localeKey.lowercase() + "_desc"], getTauriFont12(), Color.WHITE)
                    otherBanDescription.setWrap(true)
                    leftTable.add(otherBanName).expand().left()
                    rightTable.add(otherBanDescription).width(350f).expand().left()
                    add(leftTable).width(140f).expand().left()
                    add(rightTable).width(350f).expand().left()
                }).expand().fill().padLeft(10f).padBottom(5f).row()
            }
        }).expand().top()
    }

    /**
     * Replaces the right pane with Pokemon icons looked up by the name as given; only the label
     * upper-cases the first character.
     */
    fun updatePokemonBanContentTable(listOfData: Set<String>) {
        bannedItemsTable.clear()

        val rectGrid = RectangularGridGroup(60, 60, 10)
        listOfData.forEach {
            rectGrid.addActor(VisTable().apply {
                add(VisTable().let { imageRoot ->
                    imageRoot.add(VisImage(PokemonUIUtils.getPokemonIcon(it, false, false)))
                    imageRoot
                }).height(60f).width(60f).row()
                add(UIUtils.getLabel(it.replaceFirstChar { c -> c.uppercase() }, getTauriFont12(), Color.WHITE).apply { setEllipsis(true) }.apply {
                    this.setAlignment(Align.center)
                }).width(60f)
            })
        }
        bannedItemsTable.add(VisTable().apply {
            add(rectGrid).width(500f).expand()
        }).expand().left().top()
    }

    /**
     * Reply handler for the PVP team tab: it clears the content and re-enables input, then draws
     * the team list and an add button only if that tab is still selected. The list sits in a
     * 340-high scroll pane above the button.
     */
    fun addPvPTeamSelectContent(pvpTeamsList: List<NetworkMessage.PVPTeamData>) {
        removeLoadingAndAllowActions()
        if (selectedCategory == LadderDialogView.PVP_TEAM) {
            val root = VisTable()
            root.clear()
            val containerForPVPTeams = VisTable().apply { top() }
            // Team rows take the full 630 width so they line up with the scroll pane.
            containerForPVPTeams.add(setSelectedPVPTeams(pvpTeamsList)).width(630f).growX()
            val scrollPane = UIUtils.getBasicScrollPane(containerForPVPTeams)
            val addNewTeamButton = V2UI.SquareTextButtonBuilder().apply {
                text = localeService["add_new_team"]
            }.build().apply {
                // The add button's listener is bound to this dialog.
                addListener(LadderDialogPvPTeamSelectChangeListener(this, this@LadderDialog))
            }
            root.add(scrollPane).height(340f).width(630f)
            root.row()
            root.add().height(12f)
            root.row()
            // The add button sits 12 pixels under the list, 100 wide and centred.
            root.add(addNewTeamButton).expandY().fillY().width(100f).center()
            contentTable.add(root).width(640f).top()
        }
    }

    /**
     * Re-enables input and redraws the team list from a new list; the clear is needed because
     * addPvPTeamSelectContent only adds.
     */
    fun updatePvPTeamSelectContent(pvpTeamsList: List<NetworkMessage.PVPTeamData>) {
        enableEverything()
        contentTable.clear()
        addPvPTeamSelectContent(pvpTeamsList)
    }


    /**
     * One row per team: name and tier badge, the team's Pokemon buttons, red placeholders for
     * empty slots, then edit and delete buttons, with 4-pixel spacer rows between teams.
     */
    private fun setSelectedPVPTeams(pvpTeamsList: List<NetworkMessage.PVPTeamData>): Actor {
        return VisTable().apply {
            pvpTeamsList.forEach { pvpTeam ->
                val subRootTable = VisTable().apply {
                    background = UIUtils.getNinePatch("sidebar_background")
                }
                subRootTable.add(VisTable().apply {
                    // The tier is printed in brackets through its string form.
                    val teamBattleTierLabel = UIUtils.getLabel("(" + BattleTier.get(pvpTeam.tierId) + ")", "assets/ui/font/monospace_12.ttf", Color.GOLD)
                    val teamNameLabel = UIUtils.getLabel(pvpTeam.name, "assets/ui/font/monospace_12.ttf", Color.GOLD).apply {
                        setEllipsis(true)
                        setAlignment(Align.center)
                    }
                    add(teamNameLabel).width(60f).padBottom(5f).row()
                    add(teamBattleTierLabel)
                }).width(64f).height(64f)
                subRootTable.add().width(12f) //Added horizontal padding for table
                subRootTable.add(VisTable().apply {
                    pvpTeam.pokemonsList.forEach { teamPokemon ->
                        add(SelectPokemonForPVPTeamDialog.PVPBoxPokemonButton(teamPokemon))
                        add().width(6f) //Added horizontal padding
                    }
                    //Generate empty images occupying the remaining spaces that might be left
                    var indexToFillEmptyPokemonImageSpacesWithAnEmptyTable = selectedPokemonSpaces - pvpTeam.pokemonsList.size
                    // e.g. a team of four Pokemon gets 6 - 4 = 2 placeholders, each followed by a
                    // 6-pixel gap like the real slots.
                    while (indexToFillEmptyPokemonImageSpacesWithAnEmptyTable != 0) {
                        add(VisTable().apply {
                            background = UIUtils.getNinePatch("tooltip_red")
                        }).width(64f).height(64f)
                        add().width(6f) //Added horizontal padding
                        indexToFillEmptyPokemonImageSpacesWithAnEmptyTable--
                    }
                })
                val editButton = V2UI.SquareTextButtonBuilder().apply {
                    text = localeService["edit"]
                    fontSize = 12
                }.build()
                val deleteButton = V2UI.SquareTextButtonBuilder().apply {
                    text = localeService["delete"]
                    fontSize = 12
                }.build()
                // Edit and delete listeners capture this row's team, so each pair of buttons acts
                // on its own team.
                editButton.addListener(LadderDialogSelectPvpTeamChangeListener(editButton, this@LadderDialog, pvpTeam))
                deleteButton.addListener(LadderDialogDeletePvpTeamChangeListener(deleteButton, this@LadderDialog, pvpTeam))
                subRootTable.add(VisTable().apply {
                    add(editButton).height(30f)
                    row()
                    add(deleteButton).height(30f)
                })
                subRootTable.add().width(4f)

                add(subRootTable).row()
                //Added vertical padding
                add().height(4f).row()
            }
        }
    }

    /**
     * Opens the Pokemon picker for a PVP team, or updates the open one with a new message. Closing
     * the child clears the field, and closing the ladder fades the child out; each newly created
     * child adds one more closing action here, and the ?. call does nothing once the field is
     * null.
     */
    fun showSelectPokemonDialog(message: NetworkMessage.GetAllBoxPokemonsForPVPTeamResponseMessage) {
        enableEverything()
        if (pvpTeamPokemonsSelectDialog == null) {
            pvpTeamPokemonsSelectDialog = SelectPokemonForPVPTeamDialog(message, battleTierSelectBoxValues)
            stage.addActor(pvpTeamPokemonsSelectDialog!!.fadeIn())
            // Clearing the field lets the next call create a new child instead of updating a
            // closed one.
            pvpTeamPokemonsSelectDialog!!.addClosingAction {
                pvpTeamPokemonsSelectDialog = null
            }
            addClosingAction {
                pvpTeamPokemonsSelectDialog?.fadeOut()
            }
        } else {
            // An open picker is reused and only its view is refreshed.
            pvpTeamPokemonsSelectDialog!!.updateView(message)
        }
    }

    /**
     * Draws the search tab: tier dropdown with its description, the tier's clauses, the PVP team
     * picker area, the ranked and casual buttons, and the shared message label and busy bar. With
     * PVP teams enabled it also requests the player's teams, stacks a loading overlay on the
     * content and blocks input until handleLadderDialogGetPVPTeamForSelectResponseMessage arrives.
     */
    private fun addSearchContent() {
        val buttonsTable = VisTable()
        val tierTable = VisTable()
        tierTable.add(UIUtils.getLabel(LocaleService.COMMON.get("tier"), getTauriFont14(), Color.WHITE))
        tierTable.add().width(20f)
        val tierDropDown = createTierDropdown()
        tierTable.add(tierDropDown)

        // Restores the tier chosen last time; the matching entry is found by value.
        tierDropDown.selected = BattleTierSelectBoxValue(selectedBattleTierForSearch)

        // localeKeyForDesc already holds the translated description text, not a key, so it is
        // shown as is.
        val informationLabel = UIUtils.getLabel(
            tierDropDown.selected.localeKeyForDesc,
            FontManager.getFont(
                "assets/ui/font/Tauri-Regular.ttf",
                12
            ), DialogColors.INFO
        )
        informationLabel.setWrap(true)
        informationLabel.setAlignment(Align.top)

        val clausesTable = VisTable()
        // Clauses follow selectedBattleTierForSearch, which the dropdown was just set from.
        rebuildClausesTable(clausesTable)

        val topCategoryTable = VisTable()
        topCategoryTable.add(rankedButton)
        topCategoryTable.add().width(10f)
        topCategoryTable.add(casualButton)

        buttonsTable.add(topCategoryTable)
        buttonsTable.row()
        buttonsTable.add().height(10f).row()
        buttonsTable.add(Container(cancelLookingForRankedButton)).expandX().center()
        // Hidden on every rebuild of this view; the queue listener shows it again.
        cancelLookingForRankedButton.isVisible = false

        searchInformationAndErrorLabel.setWrap(true)


        val rootTable = VisTable()
        rootTable.add(tierTable).expand().top().row()
        rootTable.add().height(20f).row()
        rootTable.add(informationLabel).width(560f).expand().top().row()

        rootTable.add().height(10f).row()
        V2UI.add2PixelSeparator(rootTable, false)
        rootTable.add(clausesTable).height(120f)

        rootTable.add().height(10f).row()
        V2UI.add2PixelSeparator(rootTable, false)
        // The PVP team area keeps what populateSelectablePVPTeams last put there until the team
        // reply refills it.
        rootTable.add(playerPVPTeamForSelectionRoot).height(80f)
        rootTable.add().height(10f).row()
        V2UI.add2PixelSeparator(rootTable, false)
        rootTable.add().height(10f).row()

        rootTable.add(buttonsTable).expand().top().row()
        rootTable.add().height(4f).row()
        rootTable.add(searchInformationAndErrorLabel).width(460f).expand().top().row()
        // The busy bar spans the bottom of the view at 4 pixels high.
        rootTable.add(lookingForBattleBusyBar).growX().height(4f)

        val searchTierChangeListener =
            LadderDialogSearchChangeListener(tierDropDown, this, tierDropDown, informationLabel, clausesTable)
        tierDropDown.addListener(searchTierChangeListener)

        contentTable.add(rootTable).expand().top()

        if (rankedFeatures.pvpTeamEnabled) {
            // Asks for the player's teams that can be chosen for the search.
            networkService.sendTcp(messageFactory.ladderPVPTeamsRequestMessage)
            val loadingTable = VisTable()
            loadingTable.add(loadingBar).grow()
            // stack lays the loading table over the search content instead of replacing it, so the
            // view stays visible but blocked.
            contentTable.stack(loadingTable)
            disableEverything()
        }
    }

    /**
     * Refills the clause list for selectedBattleTierForSearch: each clause id becomes a title and
     * a wrapped description from the player manager bundle, keyed by localeKey and localeKey plus
     * _desc. A tier with no clauses shows just the heading over an empty scroll pane.
     */
    internal fun rebuildClausesTable(clausesTable: VisTable) {
        clausesTable.clear()


        val clausesGridGroup = VisTable()
        val clausesForTier =
            ladderInitData.clausesByTierList.find { it.tierId == selectedBattleTierForSearch.id }
                ?.clausesList ?: listOf()
        for (clauseInt in clausesForTier) {
            val clause = PartyClauseType.get(clauseInt)
            val clauseTitleLabel =
                UIUtils.getLabel(
                    playerManagerBundle.get(clause.localeKey),
                    getTauriFont14(),
                    DialogColors.SECONDARY_HEADER
                )
            val clauseDescLabel = UIUtils.getLabel(
                playerManagerBundle.get("${clause.localeKey}_desc"),
                getTauriFont14(), Color.WHITE
            )
            clauseDescLabel.setWrap(true)

            val clauseTable = VisTable()
            clauseTable.add(clauseTitleLabel).width(180f)
            clauseTable.add().width(20f)
            clauseTable.add(clauseDescLabel).width(320f)

            clausesGridGroup.add(clauseTable).expandX().center()

            // A 2-pixel spacer row follows each clause.
            clausesGridGroup.add().height(2f).row()
        }

        val scrollPane = UIUtils.getBasicScrollPane(clausesGridGroup)

        clausesTable.add(UIUtils.getLabel(localeService.get("clauses"), getTauriFont14(), DialogColors.SECONDARY_HEADER)).row()
        // The scroll pane is 104 high inside the 120-high cell addSearchContent gives, leaving
        // room for the heading.
        clausesTable.add(scrollPane).height(104f).width(640f)
    }

    /**
     * Battle type dropdown over the shared companion list, starting at All.
     */
    private fun createSelectedBattleTypeDropdown(): SelectBox<BattleTypeSelectBoxValue> {
        val tierDropDownBuilder = V2UI.SelectBoxBuilder<BattleTypeSelectBoxValue>()
        tierDropDownBuilder.items = battleTypesSelectBoxValues
        val tierDropDown = tierDropDownBuilder.build()
        tierDropDown.selected = BattleTypeSelectBoxValue(PvpBattleType.All)
        return tierDropDown
    }

    /**
     * Every tier dropdown starts at OU; if OU is not among the enabled tiers, libGDX selects the
     * first item instead, or nothing when the list is empty.
     */
    private fun createTierDropdown(): SelectBox<BattleTierSelectBoxValue> {
        val tierDropDownBuilder = V2UI.SelectBoxBuilder<BattleTierSelectBoxValue>()
        tierDropDownBuilder.items = battleTierSelectBoxValues
        val tierDropDown = tierDropDownBuilder.build()
        tierDropDown.selected = BattleTierSelectBoxValue(BattleTier.OU)
        return tierDropDown
    }

    /**
     * Period dropdown starting at DAILY; withAllTime false uses the list without ALL_TIME.
     */
    private fun createDateRangeDropdown(
        withAllTime: Boolean = true
    ): SelectBox<DateRangeSelectBoxValue> {
        val dateRangeDropDownBuilder = V2UI.SelectBoxBuilder<DateRangeSelectBoxValue>()
        dateRangeDropDownBuilder.items = if (withAllTime) dateRangeSelectBoxValues else dateRangeSelectBoxValuesWithoutAllTime
        val dateRangeDropDown: SelectBox<DateRangeSelectBoxValue> = dateRangeDropDownBuilder.build()
        dateRangeDropDown.selected = DateRangeSelectBoxValue(LadderDateRange.DAILY)
        return dateRangeDropDown
    }

    /**
     * Clears content and sidebar statistics, then shows the loading bar and blocks input until a
     * reply calls removeLoadingAndAllowActions.
     */
    internal fun clearAndAddLoading() {
        contentTable.clear()
        ourPlayerDataTable.clear()
        showLoadingAndDisable()
    }

    /**
     * The shared loading bar is centred in the content area.
     */
    private fun showLoadingAndDisable() {
        contentTable.add(loadingBar).expand().center()
        disableEverything()
    }


    /**
     * Attaches the queue listener with the button's locale key and battle type; runs from the
     * button initialisers while the dialog is being constructed.
     */
    private fun addContentAndListenerForRankedButton(
        button: Button,
        localeKey: String,
        rankedBattleType: RankedBattleType,
    ) {
        val rankedButtonListener = LadderDialogRankedButtonChangeListener(button, this, localeKey, rankedBattleType)
        button.addListener(rankedButtonListener)
    }

    /**
     * This is the single switch that blocks user actions. canPerformAction is checked by the
     * tab and usage-filter listeners, so clearing it also blocks changes that come from code, not
     * only clicks.
     */
    internal fun disableEverything() {
        canPerformAction = false
        categoryButtonGroup.buttons.forEach { it.isDisabled = true }
        // The cancel button is not touched here, so it stays usable while everything else is off.
        casualButton.isDisabled = true
        rankedButton.isDisabled = true
    }

    /**
     * Undoes disableEverything. Casual returns to the server's switch rather than plain enabled,
     * and the cancel button is re-enabled as well.
     */
    private fun enableEverything() {
        canPerformAction = true
        categoryButtonGroup.buttons.forEach { it.isDisabled = false }
        casualButton.isDisabled = !rankedFeatures.casualsEnabled
        rankedButton.isDisabled = false
        cancelLookingForRankedButton.isDisabled = false
    }

    /**
     * Draws the ratings view if it is still selected and fills the sidebar with the player's own
     * numbers.
     */
    fun showLeaderboards(leaderboardResponseMessage: LadderLeaderboardResponseMessage) {
        if (selectedCategory == LadderDialogView.RATINGS) {
            removeLoadingAndAllowActions()
            val rootTable = VisTable()
            rootTable.add(createLeaderboardTable(leaderboardResponseMessage.rankedLadderPlayerInfosList))
                .width(640f).row()
            rootTable.add().height(10f).row()

            // The rank is the 1-based position of the row whose username equals the local
            // player's, e.g. the third row gives 3; a player not in the list shows a dash.
            val ourRank: String =
                leaderboardResponseMessage.rankedLadderPlayerInfosList.withIndex()
                    .find { it.value.username == ourPlayer.userName }?.let {
                        // +1 since 0 indexed
                        (it.index + 1).toString()
                    } ?: "-"

            // Fills the sidebar, which clearAndAddLoading emptied before the request.
            createOurPlayerInfoTable(leaderboardResponseMessage.ourPlayerInfo, ourRank)


            contentTable.add(rootTable)
        }
    }

    /**
     * Draws the usage view if it is still selected; rows keep the server's order.
     */
    fun showPokemonUsageData(message: CompetitivePokemonUsageDataResponseMessage) {
        if (selectedCategory == LadderDialogView.USAGE_DATA) {
            removeLoadingAndAllowActions()
            val rootTable = VisTable()

            rootTable.add(createPokemonUsageTable(message.statsList))
                .width(640f).row()


            contentTable.add(rootTable)
        }
    }

    /**
     * Draws the battle history view if it is still selected.
     */
    fun showBattleHistory(message: BattleHistoryResponseMessage) {
        if (selectedCategory == LadderDialogView.BATTLE_HISTORY) {
            removeLoadingAndAllowActions()
            val rootTable = VisTable()
            rootTable.add(createBattleHistoryTable(message.battleHistoriesList))
                .width(640f).row()
            contentTable.add(rootTable)
        }
    }

    /**
     * Draws the rewards view if it is still selected.
     */
    fun handleLadderRewardDataResponseMessage(message: LadderRewardDataResponseMessage) {
        if (selectedCategory == LadderDialogView.REWARDS) {
            removeLoadingAndAllowActions()
            val rootTable = VisTable()

            rootTable.add(createRewardTable(message))
                .width(640f).top().row()

            contentTable.add(rootTable)
        }
    }

    /**
     * Stacks a two-button bar over a separator and a sub-table; the buttons swap the sub-table
     * between the reward ladder and the period summary.
     */
    private fun createRewardTable(message: LadderRewardDataResponseMessage): VisTable {
        val rootTable = VisTable()

        val rewardTableSubTable = VisTable()

        // The button bar is 20 high and fills the width; the sub-table below is 280 high.
        rootTable.add(createRewardButtonsTable(rewardTableSubTable, message)).expand().fillX()
            .top().height(20f).row()
        V2UI.add2PixelSeparator(rootTable, false)
        rootTable.add().height(20f).top().row()

        rootTable.add(rewardTableSubTable).height(280f).expand().top()

        return rootTable
    }



    /**
     * Starts the queueing state when a queue button changes: nothing happens while input is
     * blocked, or for casual when casuals are off; otherwise it shows the busy bar and cancel
     * button, blocks input and clears the message label.
     */
    private class RankedButtonChangeListener(
        button: Button,
        private val dialog: LadderDialog,
        buttonLocaleKey: String,
        private val rankedBattleType: RankedBattleType,
    ) : ChangeListener() {
        override fun changed(event: ChangeEvent, actor: Actor) {
            if (!dialog.canPerformAction) {
                return
            }
            if (rankedBattleType == RankedBattleType.CASUAL &&
                !dialog.rankedFeatures.casualsEnabled
            ) {
                return
            }

            dialog.run {
                lookingForBattleBusyBar.isVisible = true
                cancelLookingForRankedButton.isVisible = true
                disableEverything()

                searchInformationAndErrorLabel.setText("")
            }
        }
    }

    /**
     * On a tier change stores the tier for the search, shows its description and rebuilds the
     * clause list.
     */
    private class SearchTierChangeListener(
        tierDropDown: SelectBox<BattleTierSelectBoxValue>,
        private val dialog: LadderDialog,
        private val ourDropDown: SelectBox<BattleTierSelectBoxValue>,
        private val informationLabel: VisLabel,
        private val clausesTable: VisTable,
    ) : ChangeListener() {
        override fun changed(event: ChangeEvent, actor: Actor) {
            dialog.selectedBattleTierForSearch = ourDropDown.selected.battleTier
            informationLabel.setText(ourDropDown.selected.localeKeyForDesc)
            dialog.rebuildClausesTable(clausesTable)
        }
    }

    /**
     * Two tinted buttons fill the row half each; each one clears the sub-table and adds its own
     * view.
     */
    private fun createRewardButtonsTable(rewardTableSubTable: VisTable, ladderTableData: LadderRewardDataResponseMessage): VisTable {
        val table = VisTable()
        val ladderButton = UIUtils.getTintedButton(Color.GREEN, true)
        ladderButton.add(UIUtils.getLabel(localeService.get("ranked_reward_ladder"), "assets/ui/font/Dosis-Bold.ttf", Color.WHITE))
        table.add(ladderButton).expandX().fillX().height(30f)
        ladderButton.onChange {
            rewardTableSubTable.clear()
            rewardTableSubTable.add(createRankedRewardLadderTable(ladderTableData))
        }
        val rewardButton = UIUtils.getTintedButton(Color.GREEN, true)
        rewardButton.add(UIUtils.getLabel(localeService.get("rewards_summary"), "assets/ui/font/Dosis-Bold.ttf", Color.WHITE))
        rewardButton.onChange {
            rewardTableSubTable.clear()
            rewardTableSubTable.add(createDateRangeBasedRewardSummaryTable())
        }
        table.add(rewardButton).expandX().fillX().height(30f)
        // With the group's default minimum of one and a maximum of one, exactly one of the two
        // buttons stays checked.
        val buttonGroup = ButtonGroup<Button>(ladderButton, rewardButton)
        buttonGroup.setMaxCheckCount(1)
        // Set after the listeners exist: checking the button fires a change event, which fills the
        // sub-table with the ladder view, so the tab opens on it.
        ladderButton.isChecked = true
        return table
    }

    /**
     * Builds the period summary. The label starts with the minimum_matches_required text and
     * updateRewards then rewrites it with the reward wording; the same label goes to the dropdown
     * table for updates and to the information table for display.
     */
    internal fun createDateRangeBasedRewardSummaryTable(): VisTable {
        val table = VisTable()

        val dateRangeText = UIUtils.getLabel(
            localeService.get(
                "minimum_matches_required",
                getMinimumMatchesRequired(selectedDateRangeForRewardSummary),
                selectedDateRangeForRewardSummary.toString(),
            ),
            "assets/ui/font/Dosis-Bold.ttf",
            Color.PINK,
        )
        // Dropdowns and reward list fill a 300-high cell; the text sits below.
        table.add(createDateRangeBasedRewardTable(dateRangeText)).expandY().top().height(300f).row()
        table.add(createOtherInformationTable(dateRangeText)).row()
        return table
    }

    private fun createOtherInformationTable(rewardTextInformation: VisLabel): VisTable {
        val table = VisTable()
        table.add(rewardTextInformation)
        table.row()
        return table
    }

    /**
     * Tier and period dropdowns above a reward list; a change to either rebuilds the list through
     * updateRewards.
     */
    private fun createDateRangeBasedRewardTable(dateRangeForDatabase: VisLabel): VisTable {
        val table = VisTable()
        
        val dateRangeDropdownTable = VisTable()
        dateRangeDropdownTable.add(UIUtils.getLabel(LocaleService.COMMON["period"], "assets/ui/font/Dosis-Bold.ttf", Color.WHITE))
        dateRangeDropdownTable.add().width(20f)
        val dateRangeDropDown = createDateRangeDropdown(withAllTime = false)
        dateRangeDropdownTable.add(dateRangeDropDown)
        dateRangeDropdownTable.top()

        val tierDropdownTable = VisTable()
        tierDropdownTable.add(UIUtils.getLabel(LocaleService.COMMON["tier"], "assets/ui/font/Dosis-Bold.ttf", Color.WHITE))
        tierDropdownTable.add().width(20f)
        val tierDropdown = createTierDropdown()
        tierDropdownTable.add(tierDropdown)

        // The tier starts from selectedTierForBattleHistory, the battle history tab's field.
        tierDropdown.selected = BattleTierSelectBoxValue(selectedTierForBattleHistory)

        val dropdownsTable = VisTable()
        dropdownsTable.add(tierDropdownTable)
        dropdownsTable.add().width(10f)
        dropdownsTable.add(dateRangeDropdownTable).top().row()
        table.add(dropdownsTable).top()

        table.row()
        table.add().height(10f)
        table.row()
        val tableWithRewards = VisTable()
        table.add(tableWithRewards).height(260f).width(640f).expandY().top()
        
        // Both listeners pass the same four arguments, so either change reads both current
        // selections.
        dateRangeDropDown.onChange { updateRewards(tableWithRewards, tierDropdown, dateRangeDropDown, dateRangeForDatabase) }
        tierDropdown.onChange { updateRewards(tableWithRewards, tierDropdown, dateRangeDropDown, dateRangeForDatabase) }

        // Assigning the selection after both listeners exist fires a change event, so the first
        // updateRewards fills the list when the view opens.
        dateRangeDropDown.selected = DateRangeSelectBoxValue(LadderDateRange.DAILY)

        return table.apply { top() }
    }

    /**
     * Needs rewardByTierMap to hold the chosen tier and that tier's list to hold a summary whose
     * dateRange equals the chosen range's id; otherwise a non-null assertion throws. The parameter
     * named contentTable hides the dialog's field, so only the reward list is cleared.
     */
    internal fun updateRewards(
        contentTable: VisTable,
        tierDropdown: SelectBox<BattleTierSelectBoxValue>,
        dateRangeDropdown: SelectBox<DateRangeSelectBoxValue>,
        rewardText: VisLabel,
    ) {
        contentTable.clear()
        val rewardPeriodSelected = rewardByTierMap[tierDropdown.selected.battleTier]!!
            .firstOrNull { reward -> reward.dateRange == dateRangeDropdown.selected.ladderDateRange.id }!!
        val testingTable = createRewardSummaryTable(rewardPeriodSelected)
        contentTable.add(testingTable).height(260f).width(640f)
        // Stored before the text is built, e.g. picking WEEKLY makes the text use
        // minimumBattlesForWeeklyRankings.
        selectedDateRangeForRewardSummary = dateRangeDropdown.selected.ladderDateRange
        rewardText.setText(localeService.get("minimum_matches_required_for_reward", getMinimumMatchesRequired(selectedDateRangeForRewardSummary), selectedDateRangeForRewardSummary.toString()))
    }

    /**
     * One row per rank bracket in the server's order, then a participation row, in a 260-high
     * scroll pane.
     */
    private fun createRewardSummaryTable(rankedRewardSummaryMessage: RankedDateRangeBasedRewardSummaryMessage): VisTable {
        val table = VisTable()
        val widgetGroup = VisTable()
        rankedRewardSummaryMessage.rankedRewardSummaryByRanksList.forEach { rankedRewardSummaryData ->
            val rewardRow = createRewardSummaryRow(rankedRewardSummaryData)
            rewardRow.left()
            widgetGroup.add(rewardRow).expandX().left().row()
            widgetGroup.add().height(2f).row()
        }

        val rewardRow = createParticipationRow(rankedRewardSummaryMessage.participationDataList)
        widgetGroup.add(rewardRow).expandX().left().row()
        widgetGroup.add().height(12f).row()

        val scrollPane = UIUtils.getBasicScrollPane(widgetGroup)
        // Scrolling is allowed on both axes, since wide rows of tiles can overflow sideways.
        scrollPane.setScrollingDisabled(false, false)
        
        table.add(scrollPane).height(260f).width(640f)
        return table
    }

    /**
     * The label shows one rank or a range after the translated ranks word: rankLower 1 and
     * rankUpper 1 give [1], rankLower 2 and rankUpper 5 give [2-5].
     */
    private fun createRewardSummaryRow(rankedRewardSummaryData: RankedRewardSummaryByRanks): VisTable {
        val rewardRow = VisTable()
        rewardRow.add(
            Container(
                UIUtils.getLabel(
                    "${localeService["ranks"]} [${rankedRewardSummaryData.rankLower}${if (rankedRewardSummaryData.rankLower == rankedRewardSummaryData.rankUpper) "]" else "-${rankedRewardSummaryData.rankUpper}]"}",
                    "assets/ui/font/fredoka_speech.fnt", Color.GOLD,
                ),
            ),
        ).width(160f).height(160f).expandX().left()
        rewardRow.add().width(10f).expandX().left()
        val itemContainerTable = buildItemContainerForRewardSummary(rankedRewardSummaryData.rankedRewardSummaryDataList)
        rewardRow.add(itemContainerTable).expandX().left()
        return rewardRow
    }

    /**
     * Same layout as a rank row, labelled participation, for rewards given for taking part.
     */
    private fun createParticipationRow(participationDataList: List<RankedRewardSummaryData>): VisTable {
        val rewardRow = VisTable()
        rewardRow.add(
            Container(
                UIUtils.getLabel(
                    localeService.get("participation"),
                    "assets/ui/font/fredoka_speech.fnt",
                    Color.GOLD,
                ),
            ),
        ).width(160f).height(160f).expandX().left()
        rewardRow.add().width(10f).expandX().left()
        val itemContainerTable = buildItemContainerForRewardSummary(participationDataList)
        rewardRow.add(itemContainerTable).expandX().left()
        return rewardRow
    }

    /**
     * Each entry can yield up to four 160 by 160 tiles, for cash, ranked tokens, donator gems and
     * an item, in that order and only for fields the entry has set; a 4-pixel gap follows every
     * entry even when it made no tile.
     */
    private fun buildItemContainerForRewardSummary(rankedRewardSummaryDataList: List<RankedRewardSummaryData>): VisTable {
        val itemContainer = VisTable()
        rankedRewardSummaryDataList.forEach { rankedRewardSummaryData ->
            if (rankedRewardSummaryData.hasCash()) {
                val currentVisTable = VisTable()
                val container =
                    Container(
                        UIUtils
                            .getLabel("Cash - x${rankedRewardSummaryData.cash} F", "assets/ui/font/fredoka_speech.fnt", Color.WHITE),
                    )
                // Bottom-aligns the caption over the stacked icon.
                container.bottom()
                val itemStack =
                    currentVisTable.stack(
                        Container(VisImage(gamePassAssetAtlas.findRegion("cash"))),
                        container,
                    )
                itemStack.width(160f).height(160f)
                currentVisTable.background = UIUtils.getNinePatch("tooltip_blue")
                itemContainer.add(currentVisTable).width(160f).height(160f)
            }
            if (rankedRewardSummaryData.hasRankedTokens()) {
                val currentVisTable = VisTable()
                // The fixed item id 891 supplies both the name and the atlas image of the token
                // tile.
                val itemName = ItemUIUtils.getTranslatedReadableName(891)
                val container =
                    Container(
                        UIUtils
                            .getLabel(
                                "${itemName.reduceWithDots(16, 14)} x${rankedRewardSummaryData.rankedTokens}",
                                "assets/ui/font/fredoka_speech.fnt",
                                Color.WHITE,
                            ),
                    )
                container.bottom()
                val itemStack =
                    currentVisTable.stack(
                        Container(getItemFromGamePassAtlas(891)),
                        container,
                    )
                itemStack.width(160f).height(160f)
                currentVisTable.background = UIUtils.getNinePatch("tooltip_blue")
                itemContainer.add(currentVisTable).width(160f).height(160f)
            }
            if (rankedRewardSummaryData.hasDonatorTokens()) {
                val currentVisTable = VisTable()
                val container =
                    Container(
                        UIUtils
                            .getLabel("Donator Gems x${rankedRewardSummaryData.donatorTokens}", "assets/ui/font/fredoka_speech.fnt", Color.WHITE),
                    )
                container.bottom()
                val itemStack =
                    currentVisTable.stack(
                        Container(
                            VisImage(
                                gamePassAssetAtlas.findRegion(
                                    "donator_gem_icon",
                                ),
                            ),
                        ),
                        container,
                    )
                itemStack.width(160f).height(160f)
                currentVisTable.background = UIUtils.getNinePatch("tooltip_blue")
                itemContainer.add(currentVisTable).width(160f).height(160f)
            }
            // Item tiles caption the shortened translated name with the quantity.
            if (rankedRewardSummaryData.hasItemId()) {
                val currentVisTable = VisTable()
                val itemName = ItemUIUtils.getTranslatedReadableName(rankedRewardSummaryData.itemId)
                val container =
                    Container(
                        UIUtils
                            .getLabel(
                                "${itemName.reduceWithDots(16, 14)} x${rankedRewardSummaryData.itemQuantity}",
                                "assets/ui/font/fredoka_speech.fnt",
                                Color.WHITE,
                            ),
                    )
                container.bottom()
                currentVisTable.background = UIUtils.getNinePatch("tooltip_blue")
                // Items mapped in customIconAndTooltipsForPokemon stack the Pokemon icon on top of
                // the item image and get a Pokemon-name tooltip instead of the item tooltip.
                if (customIconAndTooltipsForPokemon.containsKey(rankedRewardSummaryData.itemId)) {
                    val pokemonIconAndName = customIconAndTooltipsForPokemon[rankedRewardSummaryData.itemId]!!
                    val pokemonImage = VisImage(PokemonUIUtils.getPokemonIcon(pokemonIconAndName, false, false))
                    val container2 = Container(pokemonImage)
                    val itemStack =
                        currentVisTable.stack(
                            Container(
                                getItemFromGamePassAtlas(
                                    rankedRewardSummaryData.itemId,
                                ),
                            ),
                            container,
                            container2,
                        )
                    itemStack.width(160f).height(160f)
                    UIUtils.setInformationToolTip(PokemonUIUtils.getTranslatedName(customIconAndTooltipsForPokemon[rankedRewardSummaryData.itemId]!!), currentVisTable)
                } else {
                    val itemStack =
                        currentVisTable.stack(
                            Container(
                                getItemFromGamePassAtlas(
                                    rankedRewardSummaryData.itemId,
                                ),
                            ),
                            container,
                        )
                    itemStack.width(160f).height(160f)
                    // Unmapped items get the regular item tooltip for their id.
                    ItemUIUtils.addItemTooltip(rankedRewardSummaryData.itemId, currentVisTable)
                }
                itemContainer.add(currentVisTable).width(160f).height(160f)
            }
            itemContainer.add().width(4f)
        }

        return itemContainer
    }

    /**
     * Lays every ladder reward from the init data side by side, 12 pixels apart, marking those
     * whose ids the server lists as completed; a heading and help text sit above and the reset
     * countdown below. It takes the stage's scroll focus, so the dialog must already be on a
     * stage.
     */
    internal fun createRankedRewardLadderTable(rewardTableData: LadderRewardDataResponseMessage): VisTable {
        val table = VisTable()

        val widgetGroup = VisTable()
        // A set makes the completed check per reward a plain lookup.
        val lockedForClaimingRewardIdList = rewardTableData.completedMonthlyRewardIdsList.toSet()
        // The last reward is found by index + 1 equalling the list size, e.g. index 9 of 10.
        ladderInitData.rankedLadderRewardByIdList
            .forEachIndexed { index, rewardData ->
                val rewardRow =
                    createRewardDataRow(
                        rewardData,
                        lockedForClaimingRewardIdList.contains(rewardData.id),
                        ladderInitData.rankedLadderRewardByIdList.size == index + 1,
                    )
                rewardRow.left()
                // No row() between tiles, so the rewards form one horizontal line.
                widgetGroup.add(rewardRow).left()
                widgetGroup.add().width(12f).left()
            }

        val scrollPane = UIUtils.getBasicScrollPane(widgetGroup)
        scrollPane.setScrollingDisabled(false, false)

        val resetAndTimeLeftTable = VisTable()
        resetAndTimeLeftTable
            .add(
                UIUtils
                    .getLabel(
                        localeService.get("ranked_reward_ladder"),
                        "assets/ui/font/fredoka_speech.fnt",
                        Color.GOLD,
                    ),
            ).expandX()
            .center()
        resetAndTimeLeftTable.row()
        resetAndTimeLeftTable.add().height(2f)
        resetAndTimeLeftTable.row()

        // The help text and the points line both take the player's current ladder points as a
        // format argument.
        val rewardLadderHelp = UIUtils.getLabel(localeService.get("reward_ladder_help", rewardTableData.currentLadderPoints), "assets/ui/font/Dosis-Bold.ttf", Color.PINK)
        rewardLadderHelp.setWrap(true)
        rewardLadderHelp.setAlignment(Align.center)
        resetAndTimeLeftTable.add(rewardLadderHelp).bottom().width(560f).row()
        resetAndTimeLeftTable.add().height(16f)
        resetAndTimeLeftTable.row()
        resetAndTimeLeftTable.add(UIUtils.getLabel(localeService.get("current_reward_points", rewardTableData.currentLadderPoints), "assets/ui/font/fredoka_speech.fnt", Color.GREEN)).expandX().center()
        resetAndTimeLeftTable.row()

        table.add(resetAndTimeLeftTable).center().expandX().fillX()

        table.add().height(16f)
        table.row()

        table.add(scrollPane).height(200f).width(640f)
        table.row()
        table.add().height(4f)
        table.row()

        // Used as the time left until reset: its whole day count picks the color and its
        // milliseconds are formatted into words.
        val duration = Duration(rewardTableData.rewardLadderResetDate)
        // The color name is a format argument of the text; markup is enabled so color markup built
        // from it can take effect.
        val label = UIUtils.getLabel(localeService.get("reward_ladder_resets_in", getColorForDuration(duration), toResetRewardString(duration)), "assets/ui/font/fredoka_speech.fnt", Color.ORANGE)
        label.style.font.data.markupEnabled = true
        table.add(label).expandX().center()
        table.row()
        table.add().height(4f)
        table.row()

        // Gives the reward list mouse-wheel scrolling without a click.
        stage.scrollFocus = scrollPane
        return table.apply { bottom() }
    }

    /**
     * Seven or more whole days give GREEN, one to six give ORANGE, under one day RED; e.g. 3 days
     * and 5 hours is ORANGE.
     */
    private fun getColorForDuration(duration: Duration) =
        when {
            duration.standardDays >= 7L -> "GREEN"
            duration.standardDays >= 1L -> "ORANGE"
            else -> "RED"
        }

    private lateinit var rankBasedSummaryTable: VisTable

    /**
     * Builds one 160 by 160 reward tile: green background when claimed and blue otherwise, an
     * icon, a caption at the bottom, the required points at top right and, when claimed, a check
     * mark at top left. Stack draws later actors on top.
     */
    private fun createRewardDataRow(
        rewardData: NetworkProtocol.NetworkMessage.RankedLadderRewardById,
        claimed: Boolean,
        isLastItem: Boolean,
    ): VisTable {
        val table =
            VisTable().apply {
                if (claimed) {
                    background = UIUtils.getNinePatch("tooltip_green")
                } else {
                    background = UIUtils.getNinePatch("tooltip_blue")
                }
            }

        val requirementValue = rewardData.pointsRequired
        val requirementPointsLabel =
            Container(
                UIUtils.getLabel(
                    "R.P. $requirementValue",
                    "assets/ui/font/fredoka_speech.fnt",
                    Color.WHITE,
                ),
            ).apply {
                // Points sit in the top right corner, 4 pixels from the edge.
                top().right().padRight(4f)
            }

        // Reward types other than REWARD_ITEM and REWARD_DONATOR_TOKENS return the table with only its
        // background, with no icon, label or points; the early return skips the fixed 160 by 160
        // sizing.
        val actors =
            when (rewardData.rewardMessage.rewardType) {
                // Item rewards show the atlas image for the item and a caption with the shortened
                // translated name and quantity.
                NetworkProtocol.NetworkMessage.RewardType.REWARD_ITEM -> {
                    val itemIcon = Container(getItemFromGamePassAtlas(rewardData.rewardMessage.itemId))
                    itemIcon.center()
                    val informationTable =
                        Container(
                            UIUtils
                                .getLabel(
                                    "${ItemUIUtils.getTranslatedReadableName(
                                        rewardData.rewardMessage.itemId,
                                    ).reduceWithDots(19, 16)} x${rewardData.rewardMessage.quantity}",
                                    "assets/ui/font/fredoka_speech.fnt",
                                    Color.WHITE,
                                ).also { it.setEllipsis(true) },
                        )

                    informationTable.bottom()

                    // If claimed, put a check mark icon
                    val claimedActors =
                        if (claimed) {
                            arrayOf(
                                Container(
                                    VisImage(UIUtils.getTextureRegion("bp_completed_check_icon")),
                                ).apply { top().left() },
                            )
                        } else {
                            emptyArray()
                        }

                    mutableListOf<Actor>(
                        itemIcon,
                        informationTable,
                        requirementPointsLabel,
                        *claimedActors,
                    ).also {
                        // On the last reward, show the final reward Pokemon when the ladder has one
                        if (isLastItem) {
                            // The final Pokemon's name becomes the tooltip and its icon is stacked
                            // on top; without a name the last tile falls back to the item tooltip
                            // like the others.
                            if (ladderInitData.hasFinalRankedLadderRewardPokemonName()) {
                                UIUtils.setInformationToolTip(
                                    ladderInitData.finalRankedLadderRewardPokemonName,
                                    table,
                                )
                                it.add(
                                    Container(
                                        VisImage(
                                            PokemonUIUtils.getPokemonIcon(
                                                ladderInitData.finalRankedLadderRewardPokemonName,
                                                false,
                                                false,
                                            ),
                                        ),
                                    ),
                                )
                            } else {
                                ItemUIUtils.addItemTooltip(
                                    rewardData.rewardMessage.itemId,
                                    table,
                                )
                            }
                        } else {
                            ItemUIUtils.addItemTooltip(
                                rewardData.rewardMessage.itemId,
                                table,
                            )
                        }
                    }.toTypedArray()
                }
                // Donator gem rewards get no tooltip, and their check mark comes before the points
                // label, so the points are drawn over it.
                NetworkProtocol.NetworkMessage.RewardType.REWARD_DONATOR_TOKENS -> {
                    val donatorGemIcon =
                        Container(VisImage(gamePassAssetAtlas.findRegion("donator_gem_icon")))
                    donatorGemIcon.center()
                    val informationTable =
                        Container(
                            UIUtils
                                .getLabel(
                                    "Donator Gems x${rewardData.rewardMessage.quantity}",
                                    "assets/ui/font/fredoka_speech.fnt",
                                    Color.WHITE,
                                ).also { it.setEllipsis(true) },
                        )

                    informationTable.bottom()

                    val claimedActors =
                        if (claimed) {
                            arrayOf(
                                Container(
                                    VisImage(UIUtils.getTextureRegion("bp_completed_check_icon")),
                                ).apply { top().left() },
                            )
                        } else {
                            emptyArray()
                        }

                    arrayOf<Actor>(
                        donatorGemIcon,
                        informationTable,
                        *claimedActors,
                        requirementPointsLabel,
                    )
                }

                else -> return table
            }

        table.stack(*actors).width(160f).height(160f)

        return table
    }

    // Atlas regions are named after the item without underscores or spaces, in lower case;
    // items without a region show the mystery box
    private fun getItemFromGamePassAtlas(itemId: Int): VisImage {
        // e.g. an item named Big Nugget looks up the region bignugget.
        val itemRegion =
            gamePassAssetAtlas.findRegion(
                ItemUIUtils
                    .getItemName(itemId)
                    .replace("_", "")
                    .replace(" ", "")
                    .lowercase(Locale.ENGLISH),
            )
        // findRegion returns null for a missing region, which is where the mystery box is used.
        return if (itemRegion == null) {
            VisImage(gamePassAssetAtlas.findRegion("mysterybox"))
        } else {
            VisImage(itemRegion)
        }
    }

    private fun createRankBasedSummaryTable(): VisTable {
        return VisTable()
    }

    /**
     * Fills the sidebar with a title and six lines: the rank as given, then rating points,
     * victories, losses, loss streak and win streak from the server's record of the player.
     */
    private fun createOurPlayerInfoTable(
        playerInfoMessage: NetworkProtocol.NetworkMessage.RankedOurPlayerInfo,
        rank: String,
    ) {
        val yourOwnDataTable =
            VisTable().apply {
                val title =
                    UIUtils.getLabel(
                        localeService.get("your_statistics"),
                        FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 14),
                        DialogColors.SECONDARY_HEADER,
                    )
                add(Container(title))
                    .expand()
                    .top()
                    .center()
                    .row()

                val infoBody = VisTable()

                val font = FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 10)
                val color = DialogColors.TEXT_PRIMARY

                infoBody.add(
                    UIUtils.getLabel(
                        "${LocaleService.COMMON.get(
                            "rank",
                        )} : $rank",
                        font,
                        color,
                    ),
                ).row()

                infoBody.add(
                    UIUtils.getLabel(
                        "${LocaleService.COMMON.get("ratings")} : ${playerInfoMessage.points}",
                        font,
                        color,
                    ),
                ).row()

                infoBody.add(
                    UIUtils.getLabel(
                        "${LocaleService.COMMON.get("victories")} : ${playerInfoMessage.victories}",
                        font,
                        color,
                    ),
                ).row()

                infoBody.add(
                    UIUtils.getLabel(
                        "${LocaleService.COMMON.get("losses")} : ${playerInfoMessage.loss}",
                        font,
                        color,
                    ),
                ).row()

                infoBody.add(
                    UIUtils.getLabel(
                        "${LocaleService.COMMON.get("loss_streak")} : ${playerInfoMessage.lossStreak}",
                        font,
                        color,
                    ),
                ).row()

                infoBody.add(
                    UIUtils.getLabel(
                        "${LocaleService.COMMON.get("win_streak")} : ${playerInfoMessage.winStreak}",
                        font,
                        color,
                    ),
                ).row()

                add()
                    .height(4f)
                    .row()

                add(infoBody)
                    .expand()
                    .top()
                    .center()
            }

        ourPlayerDataTable.add(yourOwnDataTable).expand().top()
    }

    /**
     * Battle type and tier dropdowns over a separator, then a header row and one row per battle in
     * a 320-high scroll pane that takes the stage's scroll focus.
     */
    private fun createBattleHistoryTable(battleHistoriesList: List<NetworkProtocol.NetworkMessage.BattleHistory>): VisTable {
        return VisTable().also { root ->

            val scrollTable =
                VisTable().also { table ->
                    table
                        .add(createBattleHistoryHeaderRow())
                        .top()
                        .row()

                    table
                        .add()
                        .height(12f)
                        .row()

                    // Keeps rows packed at the top when there are few battles.
                    table.top()

                    battleHistoriesList.forEach { battleHistory ->
                        table
                            .add(
                                createHistoryDataRow(
                                    battleHistory,
                                ).apply { top() },
                            ).top()
                            .row()

                        table
                            .add()
                            .height(4f)
                            .top()
                            .row()
                    }
                }

            val scrollPane = UIUtils.getBasicScrollPane(scrollTable)
            scrollPane.setScrollingDisabled(false, false)

            with(root) {
                add(createBattleHistoryDropdownTable())
                    .top()
                    .row()

                add()
                    .height(24f)
                    .row()

                V2UI.add2PixelSeparator(
                    this,
                    false,
                )

                add()
                    .height(12f)
                    .row()

                add(scrollPane)
                    .height(320f)
                    .width(640f)

                // Needs the dialog to be on a stage, since the scroll focus is set on it.
                this@LadderDialog.stage.scrollFocus = scrollPane
            }
        }
    }

    /**
     * Shorthand for the Tauri font at size 14; getTauriFont12 is the same at size 12.
     */
    private fun getTauriFont14(): BitmapFont =
        FontManager.getFont(
            "assets/ui/font/Tauri-Regular.ttf",
            14,
        )

    private fun getTauriFont12(): BitmapFont =
        FontManager.getFont(
            "assets/ui/font/Tauri-Regular.ttf",
            12,
        )

    /**
     * A battle counts as won when the loser's name equals the opponent's; the whole row is then
     * green, otherwise red.
     */
    private fun createHistoryDataRow(history: NetworkProtocol.NetworkMessage.BattleHistory): VisTable =
        VisTable().also {
            val victory = (history.loserName == history.opponentName)
            val objectColorRef = if (victory) DialogColors.INFO_GREEN else DialogColors.ERROR

            val dateLabel =
                DateTimeProvider
                    .formatToClientDate(history.date)
                    .toPBOLabel(
                        "assets/ui/font/Tauri-Regular.ttf",
                        14,
                        objectColorRef,
                    ).also { container -> container.setAlignment(Align.center) }

            // Column widths 80, 100, 280, 280, 50 and 80 match the header row.
            it.add(dateLabel).width(80f)

            val opponentName =
                UIUtils.getLabel(
                    history.opponentName,
                    getTauriFont14(),
                    objectColorRef,
                )

            opponentName.setEllipsis(true)
            opponentName.setAlignment(Align.center)

            it.add(opponentName).width(100f)

            // Parties arrive as text like [A, B]: brackets are dropped, the rest split on commas
            // and trimmed, giving A and B, and each name becomes an icon.
            val ourPartyTable =
                VisTable()
                    .also { t ->
                        history.ourParty
                            .also { party ->
                                party
                                    .replace("[", "")
                                    .replace("]", "")
                                    .split(",")
                                    .map { pokemon -> pokemon.trim() }
                                    .map { pokemon ->
                                        PokemonUIUtils.getPokemonIcon(
                                            pokemon,
                                            false,
                                            false,
                                        )
                                    }.forEach { poke ->
                                        t.add(
                                            VisImage(poke),
                                        )
                                    }
                            }
                    }

            it.add(ourPartyTable).width(280f)

            val opponentPartyTable =
                VisTable()
                    .also { t ->
                        history.opponentParty
                            .also { party ->
                                party
                                    .replace("[", "")
                                    .replace("]", "")
                                    .split(",")
                                    .map { pokemon -> pokemon.trim() }
                                    .map { pokemon ->
                                        PokemonUIUtils.getPokemonIcon(
                                            pokemon,
                                            false,
                                            false,
                                        )
                                    }.forEach { poke ->
                                        t.add(
                                            VisImage(poke),
                                        )
                                    }
                            }
                    }
            it.add(opponentPartyTable).width(280f)

            val resultLabel =
                UIUtils
                    .getLabel(
                        if (victory) localeService.get("victory") else localeService.get("lost"),
                        getTauriFont14(),
                        objectColorRef,
                    ).also { container -> container.setAlignment(Align.center) }

            it.add(resultLabel).width(50f)

            // The length in milliseconds is wrapped in a Joda Duration and written out by
            // DurationParser.
            val durationLabel =
                UIUtils.getLabel(
                    DurationParser
                        .from(Duration(history.durationMillis))
                        .toString(),
                    getTauriFont14(),
                    objectColorRef,
                )

            durationLabel.setAlignment(Align.center)

            it.add(durationLabel).width(80f)
        }

    /**
     * Header labels in the same order and widths as createHistoryDataRow.
     */
    private fun createBattleHistoryHeaderRow(): VisTable =
        VisTable().also {
            val font = getTauriFont14()
            val color = DialogColors.SECONDARY_HEADER

            with(it) {
                add(
                    UIUtils.getLabel(
                        localeService.get("date"),
                        font,
                        color,
                    ).also { label -> label.setAlignment(Align.center) },
                ).width(80f)

                add(
                    UIUtils.getLabel(
                        localeService.get("opponent"),
                        font,
                        color,
                    ).also { label -> label.setAlignment(Align.center) },
                ).width(100f)
                add(
                    UIUtils
                        .getLabel(
                            localeService.get("our_party"),
                            font,
                            color,
                        ).also { label -> label.setAlignment(Align.center) },
                ).width(280f)
                add(
                    UIUtils
                        .getLabel(
                            localeService.get("opponent_party"),
                            font,
                            color,
                        ).also { label -> label.setAlignment(Align.center) },
                ).width(280f)
                add(
                    UIUtils
                        .getLabel(
                            localeService.get("result"),
                            font,
                            color,
                        ).also { label -> label.setAlignment(Align.center) },
                ).width(50f)
                add(
                    UIUtils
                        .getLabel(
                            localeService.get("duration"),
                            font,
                            color,
                        ).also { label -> label.setAlignment(Align.center) },
                ).width(80f)
                top()
            }
        }

    /**
     * Rows are numbered from 1 in the order the server sent them; filters and header stay above
     * the 280-high scroll pane.
     */
    private fun createPokemonUsageTable(statsList: List<NetworkProtocol.NetworkMessage.CompetitivePokemonUsageStat>): VisTable =
        VisTable().also { root ->
            val scrollTable =
                VisTable().also { scrollTable ->

                    statsList.forEachIndexed { index, pokemonUsageData ->
                        scrollTable
                            .add(createPokemonUsageDataRow(index + 1, pokemonUsageData))
                            .top()
                            .row()

                        scrollTable
                            .add()
                            .height(4f)
                            .top()
                            .row()
                    }
                }

            // Top alignment keeps short lists at the top of the scroll pane.
            scrollTable.top()

            val scrollPane = UIUtils.getBasicScrollPane(scrollTable)

            with(root) {
                add(createPokemonUsageDropDown()).row()
                add(createPokemonUsageHeaderRow()).row()

                add()
                    .height(6f)
                    .row()

                add(scrollPane)
                    .height(280f)
                    .width(640f)
                    .top()
            }
        }

    /**
     * One usage row: rank, icon with name, ability, nature, item, usage percent, win percent and
     * times used, in widths that match the header.
     */
    private fun createPokemonUsageDataRow(
        count: Int,
        pokemonUsageData: NetworkProtocol.NetworkMessage.CompetitivePokemonUsageStat,
    ): VisTable =
        VisTable().also { table ->
            val font = getTauriFont14()
            val colorForHeader = Color.WHITE

            table.add(
                UIUtils.getLabel(
                    count.toString(),
                    font,
                    colorForHeader,
                ).also { it.setAlignment(Align.center) },
            ).width(30f)

            with(table) {
                add(
                    VisTable().also {
                        val nameLabel =
                            UIUtils
                                .getLabel(
                                    pokemonUsageData.name,
                                    font,
                                    colorForHeader,
                                ).also { label -> label.setEllipsis(true) }

                        // The icon sits left of the 80-wide name label inside the 132-wide cell.
                        it.add(
                            VisImage(
                                PokemonUIUtils.getPokemonIcon(
                                    pokemonUsageData.name,
                                    false,
                                    false,
                                ),
                            ),
                        )

                        it.add(nameLabel).width(80f)
                    },
                ).width(132f)
                add(
                    UIUtils
                        .getLabel(
                            pokemonUsageData.ability,
                            font,
                            colorForHeader,
                        ).also { it.setAlignment(Align.center) },
                ).width(80f)
                add(
                    UIUtils
                        .getLabel(
                            pokemonUsageData.nature,
                            font,
                            colorForHeader,
                        ).also { it.setAlignment(Align.center) },
                ).width(80f)
                // Shows a dash when the stat has no item set.
                add(
                    UIUtils
                        .getLabel(
                            if (pokemonUsageData.hasItem()) {
                                pokemonUsageData.item
                            } else {
                                "-"
                            },
                            font,
                            colorForHeader,
                        ).also { it.setAlignment(Align.center) }
                        .also { it.setEllipsis(true) },
                ).width(80f)
                add(
                    UIUtils
                        .getLabel(
                            pokemonUsageData.usagePercent.toString(),
                            font,
                            colorForHeader,
                        ).also { it.setAlignment(Align.center) },
                ).width(80f)
                add(
                    UIUtils
                        .getLabel(
                            pokemonUsageData.winPercent.toString(),
                            font,
                            colorForHeader,
                        ).also {
                            it.setAlignment(Align.center)
                        },
                ).width(80f)
                add(
                    UIUtils
                        .getLabel(
                            pokemonUsageData.timesUsed.toString(),
                            font,
                            colorForHeader,
                        ).also { it.setAlignment(Align.center) },
                ).width(80f)
            }
        }

    /**
     * Formats with DurationFormatUtils as d:H:mm with zero padding, then splits on colons; e.g.
     * 90,000,000 ms is 1 day and 1 hour, giving 1:1:00 and then 1 days, 1 hours and 00 minutes.
     * Days are not capped, so 40 days stay 40.
     */
    private fun toResetRewardString(duration: Duration): String {
        return DurationFormatUtils
            .formatDuration(
                duration.millis,
                "d:H:mm",
                true,
            ).split(":")
            .run { "${this[0]} days, ${this[1]} hours and ${this[2]} minutes" }
    }

    /**
     * Column headings in the same order and widths as createPokemonUsageDataRow: 30, 132, then six
     * of 80.
     */
    private fun createPokemonUsageHeaderRow(): VisTable {
        val table = VisTable()

        val rankLabel = UIUtils.getLabel(localeService.get("rank"), getTauriFont14(), DialogColors.SECONDARY_HEADER)
        val pokemonNameLabel = UIUtils.getLabel(localeService.get("name"), getTauriFont14(), DialogColors.SECONDARY_HEADER)
        val abilityLabel = UIUtils.getLabel(localeService.get("ability"), getTauriFont14(), DialogColors.SECONDARY_HEADER)
        val natureLabel = UIUtils.getLabel(localeService.get("nature"), getTauriFont14(), DialogColors.SECONDARY_HEADER)
        val itemLabel = UIUtils.getLabel(localeService.get("item"), getTauriFont14(), DialogColors.SECONDARY_HEADER)
        val usagePercentLabel = UIUtils.getLabel(localeService.get("usage_percent"), getTauriFont14(), DialogColors.SECONDARY_HEADER)
        val winPercentLabel = UIUtils.getLabel(localeService.get("win_percent"), getTauriFont14(), DialogColors.SECONDARY_HEADER)
        val timesUsedLabel = UIUtils.getLabel(localeService.get("times_used"), getTauriFont14(), DialogColors.SECONDARY_HEADER)

        rankLabel.setAlignment(Align.center)
        pokemonNameLabel.setAlignment(Align.center)
        abilityLabel.setAlignment(Align.center)
        natureLabel.setAlignment(Align.center)
        itemLabel.setAlignment(Align.center)
        timesUsedLabel.setAlignment(Align.center)
        usagePercentLabel.setAlignment(Align.center)
        winPercentLabel.setAlignment(Align.center)

        table.add(rankLabel).width(30f)
        table.add(pokemonNameLabel).width(132f)
        table.add(abilityLabel).width(80f)
        table.add(natureLabel).width(80f)
        table.add(itemLabel).width(80f)
        table.add(usagePercentLabel).width(80f)
        table.add(winPercentLabel).width(80f)
        table.add(timesUsedLabel).width(80f)

        return table
    }

    /**
     * Battle type and tier dropdowns for the history view, restored from the history fields; their
     * listeners are bound to this dialog.
     */
    private fun createBattleHistoryDropdownTable(): VisTable {
        val userDropdownTable = VisTable()

        val battleTypeLabelAndDropdownTable = VisTable()
        battleTypeLabelAndDropdownTable.add(
            localeService.get("battle_type").toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 14, DialogColors.SECONDARY_HEADER)
        )
        battleTypeLabelAndDropdownTable.add().width(10f)
        val battleTypeDropDown = createSelectedBattleTypeDropdown()
        battleTypeLabelAndDropdownTable.add(battleTypeDropDown)
        battleTypeDropDown.setSelected(BattleTypeSelectBoxValue(selectedBattleTypeForBattleHistory))

        battleTypeDropDown.addListener(LadderDialogBattleHistoryTypeChangeListener(battleTypeDropDown, this, battleTypeDropDown))

        val tierTypeLabelAndDropdownTable = VisTable()
        tierTypeLabelAndDropdownTable.add(
            LocaleService.COMMON.get("tier").toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 14, DialogColors.SECONDARY_HEADER)
        )
        tierTypeLabelAndDropdownTable.add().width(10f)
        val tierDropdown = createTierDropdown()
        tierTypeLabelAndDropdownTable.add(tierDropdown)
        tierDropdown.setSelected(BattleTierSelectBoxValue(selectedTierForBattleHistory))

        tierDropdown.addListener(LadderDialogBattleHistoryTierChangeListener(tierDropdown, this, tierDropdown))

        userDropdownTable.add(battleTypeLabelAndDropdownTable).top()
        userDropdownTable.add().width(20f).top()
        userDropdownTable.add(tierTypeLabelAndDropdownTable).top()

        userDropdownTable.top()
        return userDropdownTable
    }

    /**
     * Builds the usage filters once: battle type and tier dropdowns with the ignore checkbox on
     * the first row, and the search box with its apply button below. The dropdowns start from the
     * usage fields, and all four listeners are bound to this dialog.
     */
    private fun createFilterTableRoot(): VisTable {
        val dropDownRoot = VisTable()
        val battleTypeLabelAndDropdownTable = VisTable()
        battleTypeLabelAndDropdownTable.add(
            UIUtils.getLabel(localeService.get("battle_type"), getTauriFont14(), DialogColors.SECONDARY_HEADER)
        )
        battleTypeLabelAndDropdownTable.add().width(4f)
        val battleTypeDropDown = createSelectedBattleTypeDropdown()
        battleTypeLabelAndDropdownTable.add(battleTypeDropDown)

        val tierTypeLabelAndDropdownTable = VisTable()
        tierTypeLabelAndDropdownTable.add(
            UIUtils.getLabel(localeService.get("tier"), getTauriFont14(), DialogColors.SECONDARY_HEADER)
        )
        tierTypeLabelAndDropdownTable.add().width(4f)
        val tierDropdown = createTierDropdown()
        tierTypeLabelAndDropdownTable.add(tierDropdown)

        dropDownRoot.add(battleTypeLabelAndDropdownTable)
        dropDownRoot.add().width(8f)
        dropDownRoot.add(tierTypeLabelAndDropdownTable)
        dropDownRoot.add().width(8f)

        val filterTableRoot = VisTable()
        filterTableRoot.add(dropDownRoot)
        filterTableRoot.add().height(2f).row()

        val filterTableSecondRow = VisTable()

        // The checkbox joins the dropdown row after the tier dropdown, then ends that row.
        dropDownRoot.add(ignoreItemAbilityNature).row()

        filterTableRoot.add().height(2f).row()

        filterTableSecondRow.add().width(2f)
        // Placeholder text and font are set on the shared search box, which stays the same across
        // refreshes.
        searchTextBox.messageText = localeService.get("search_by")
        searchTextBox.style.font = getTauriFont14()
        val applyButton = V2UI.SquareTextButtonBuilder().apply {
            text = LocaleService.COMMON.get("search")
            fontSize = 12
        }.build()
        // Search box 300 wide and 26 high, apply button 30 high.
        filterTableSecondRow.add(searchTextBox).height(26f).width(300f)
        filterTableSecondRow.add(applyButton).height(30f)

        filterTableRoot.add().height(4f).row()
        filterTableRoot.add(filterTableSecondRow)

        // Restores the usage choices so the filters match the request just sent.
        battleTypeDropDown.setSelected(BattleTypeSelectBoxValue(selectedPvpBattleTypeForUsageData))
        tierDropdown.setSelected(BattleTierSelectBoxValue(selectedTierTypeForUsageData))

        // A battle-type change sends the tier shown in the tier dropdown along with it.
        battleTypeDropDown.addListener(LadderDialogFilterBattleTypeChangeListener(battleTypeDropDown, this, battleTypeDropDown, tierDropdown))
        tierDropdown.addListener(LadderDialogFilterTierChangeListener(tierDropdown, this, tierDropdown))
        ignoreItemAbilityNature.addListener(LadderDialogFilterCheckBoxChangeListener(ignoreItemAbilityNature, this))
        applyButton.addListener(LadderDialogFilterTableRootChangeListener(applyButton, this))

        return filterTableRoot
    }

    private fun createPokemonUsageDropDown(): VisTable {
        val root = VisTable()
        root.top()

        // The same filter table is re-added each time, moving it into the new view.
        root.add(filterTableRoot).expand().top().row()

        V2UI.add2PixelSeparator(root, false).expandX().fillX()

        root.add().height(4f).row()

        return root
    }

    /**
     * Dropdowns, the minimum-match note for the current period, a header, and the player rows
     * numbered from 1.
     */
    private fun createLeaderboardTable(leaderboardList: List<NetworkMessage.RankedLadderPlayerInfo>): VisTable {
        val table = VisTable()

        // Only the player rows scroll; the dropdowns and the header stay above them.
        val selectionTable = VisTable()

        table.add(createLeaderboardDropdownRow()).row()

        table.add().height(5f).row()
        val minimumRatingsColor = Color.GRAY

        // e.g. MONTHLY passes minimumBattlesForMonthlyRankings and the range's string form as the
        // two format arguments.
        table.add(
            UIUtils.getLabel(
                localeService.get("minimum_matches_required", getMinimumMatchesRequired(selectedDateRangeForLadder), selectedDateRangeForLadder.toString()),
                FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 12),
                minimumRatingsColor
            )
        ).row()

        table.add().height(5f).row()
        table.add(createLeaderboardHeaderRow()).row()

        // Ranks are 1-based positions in the server's order.
        for ((i,leaderBoardData) in leaderboardList.withIndex()){
            val dataRow = createLeaderboardDataRow(i+1,leaderBoardData)
            dataRow.top()
            selectionTable.add(dataRow).top().row()
            selectionTable.add().height(4f).top().row()
            selectionTable.top()
        }

        val selectionScrollPane = UIUtils.getBasicScrollPane(selectionTable)

        table.add().height(6f).row()
        table.add(selectionScrollPane).height(320f).width(640f).expand().top()

        // Gives the player list mouse-wheel scrolling without a click.
        stage.scrollFocus = selectionScrollPane

        return table
    }

    /**
     * The when must cover every LadderDateRange since its value is returned, so a new range will
     * not compile until a field is picked for it here.
     */
    private fun getMinimumMatchesRequired(ladderDateRange: LadderDateRange): Int{
        return when(ladderDateRange){
            LadderDateRange.DAILY -> ladderInitData.minimumBattlesForDailyRankings
            LadderDateRange.WEEKLY -> ladderInitData.minimumBattlesForWeeklyRankings
            LadderDateRange.MONTHLY -> ladderInitData.minimumBattlesForMonthlyRankings
            LadderDateRange.ALL_TIME -> ladderInitData.minimumBattlesForAllTimeRankings
        }
    }

    /**
     * Tier and period dropdowns for the ratings view, restored from the leaderboard fields; their
     * listeners are bound to this dialog.
     */
    private fun createLeaderboardDropdownRow(): VisTable{
        val table = VisTable()


        val tierLabelAndDropdownTable = VisTable()
        tierLabelAndDropdownTable.add(UIUtils.getLabel(LocaleService.COMMON.get("tier"), getTauriFont14(), Color.WHITE))
        tierLabelAndDropdownTable.add().width(20f)
        val tierDropdown = createTierDropdown()
        tierLabelAndDropdownTable.add(tierDropdown)
        tierDropdown.setSelected(BattleTierSelectBoxValue(selectBattleTierForLeaderboard))

        tierDropdown.addListener(LadderDialogLeaderboardTierChangeListener(tierDropdown, this, tierDropdown))

        val dateRangeLabelAndDropdownTable = VisTable()
        dateRangeLabelAndDropdownTable.add(UIUtils.getLabel(LocaleService.COMMON.get("period"), getTauriFont14(), Color.WHITE))
        dateRangeLabelAndDropdownTable.add().width(20f)
        val dateRangeDropdown = createDateRangeDropdown()
        dateRangeLabelAndDropdownTable.add(dateRangeDropdown)
        dateRangeDropdown.setSelected(DateRangeSelectBoxValue(selectedDateRangeForLadder))

        dateRangeDropdown.addListener(LadderDialogLeaderboardDateRangeChangeListener(dateRangeDropdown, this, dateRangeDropdown))

        table.add(tierLabelAndDropdownTable)
        table.add().width(10f)
        table.add(dateRangeLabelAndDropdownTable)

        return table
    }

    /**
     * Seven column headings; the rows below use the same order.
     */
    private fun createLeaderboardHeaderRow() : VisTable {
        val table = VisTable()
        val rankLabel = UIUtils.getLabel(LocaleService.COMMON.get("rank"), getTauriFont14(), DialogColors.SECONDARY_HEADER)
        val usernameLabel = UIUtils.getLabel(LocaleService.COMMON.get("username"), getTauriFont14(), DialogColors.SECONDARY_HEADER)
        val pointsLabel = UIUtils.getLabel(LocaleService.COMMON.get("ratings"), getTauriFont14(), DialogColors.SECONDARY_HEADER)
        val victoriesLabel = UIUtils.getLabel(LocaleService.COMMON.get("victories"), getTauriFont14(), DialogColors.SECONDARY_HEADER)
        val lossLabel = UIUtils.getLabel(LocaleService.COMMON.get("losses"), getTauriFont14(), DialogColors.SECONDARY_HEADER)
        val winStreakLabel = UIUtils.getLabel(LocaleService.COMMON.get("win_streak"), getTauriFont14(), DialogColors.SECONDARY_HEADER)
        val tokensMadeLabel = UIUtils.getLabel(LocaleService.COMMON.get("tokens_made"), getTauriFont14(), DialogColors.SECONDARY_HEADER)


        rankLabel.setAlignment(Align.center)
        usernameLabel.setAlignment(Align.center)
        pointsLabel.setAlignment(Align.center)
        victoriesLabel.setAlignment(Align.center)
        lossLabel.setAlignment(Align.center)
        winStreakLabel.setAlignment(Align.center)
        tokensMadeLabel.setAlignment(Align.center)

        table.add(rankLabel).width(50f)
        table.add(usernameLabel).width(110f)
        table.add(pointsLabel).width(100f)
        table.add(victoriesLabel).width(100f)
        table.add(lossLabel).width(100f)
        table.add(winStreakLabel).width(100f)
        table.add(tokensMadeLabel).width(90f)


        return table
    }

    /**
     * One player row in the heading order: rank, name cut with an ellipsis, points, victories,
     * losses, win streak and tokens made.
     */
    private fun createLeaderboardDataRow(rank: Int, leaderBoardData: NetworkMessage.RankedLadderPlayerInfo): VisTable {
        val table = VisTable()

        val dataColor = DialogColors.TEXT_PRIMARY

        val rankLabel = UIUtils.getLabel(rank.toString(), getTauriFont14(), dataColor)

        rankLabel.setAlignment(Align.center)

        table.add(rankLabel).width(50f)

        val username = UIUtils.getLabel(leaderBoardData.username, getTauriFont14(), dataColor)
        username.setEllipsis(true)
        username.setAlignment(Align.center)

        table.add(username).width(110f)

        val points = UIUtils.getLabel(leaderBoardData.points.toString(), getTauriFont14(), dataColor)
        points.setAlignment(Align.center)

        table.add(points).width(100f)

        val victories = UIUtils.getLabel(leaderBoardData.victories.toString(), getTauriFont14(), dataColor)
        victories.setAlignment(Align.center)

        table.add(victories).width(100f)

        val losses = UIUtils.getLabel(leaderBoardData.loss.toString(), getTauriFont14(), dataColor)
        losses.setAlignment(Align.center)

        table.add(losses).width(100f)

        val winStreak = UIUtils.getLabel(leaderBoardData.winStreak.toString(), getTauriFont14(), dataColor)
        winStreak.setAlignment(Align.center)

        table.add(winStreak).width(100f)

        val tokensMade = UIUtils.getLabel(leaderBoardData.totalTokensMade.toString(), getTauriFont14(), dataColor)
        tokensMade.setAlignment(Align.center)

        table.add(tokensMade).width(100f)

        return table
    }

    /**
     * Clears the content, which also drops the loading bar, and re-enables input; reply handlers
     * call it before drawing.
     */
    private fun removeLoadingAndAllowActions() {
        contentTable.clear()
        enableEverything()
    }

    /**
     * The whole failedClauses array is passed as one format argument; the queue controls are
     * hidden and input is unblocked.
     */
    fun showInvalidTeamMessageAndEnableUI(failedClauses: Array<String>) {
        val invalidTeamText = LocaleService.COMMON.get("invalid_team",failedClauses)
        searchInformationAndErrorLabel.setText(invalidTeamText)
        enableEverything()
        hideCancelQueueButtonAndBusyBar()
    }

    /**
     * Shows the server's text as is, unblocks input and hides the queue controls.
     */
    fun showNoBattleFoundMessageAndEnableUI(noRankedFound: String) {
        searchInformationAndErrorLabel.setText(noRankedFound)
        enableEverything()
        hideCancelQueueButtonAndBusyBar()
    }

    /**
     * The outcome methods re-enable input but leave the cancel button and busy bar as they are;
     * handleBattleFound hides those.
     */
    fun showLossMessageAndEnableUI(pointsToDeduct: Int, totalPoints: Int) {
        val text = localeService.get("loss_message", pointsToDeduct,totalPoints)
        searchInformationAndErrorLabel.setText(text)
        enableEverything()
    }

    fun showVictoryMessageAndEnableUI(pointsGained: Int, totalPoints: Int) {
        val text = localeService.get("victory_message", pointsGained, totalPoints)
        searchInformationAndErrorLabel.setText(text)
        enableEverything()
    }

    fun showTieAndEnableUI() {
        val text = localeService.get("tie_message")
        searchInformationAndErrorLabel.setText(text)
        enableEverything()
    }

    private fun hideCancelQueueButtonAndBusyBar() {
        cancelLookingForRankedButton.isVisible = false
        // Re-enabled so the button works the next time a queue starts.
        cancelLookingForRankedButton.isDisabled = false
        lookingForBattleBusyBar.isVisible = false
    }

    /**
     * Hides the queue controls either way but re-enables input only on success, so after a failed
     * cancel the dialog keeps its blocked state.
     */
    fun handleCancelRankedQueueResponseMessage(message: NetworkMessage.CancelRankedQueueResponseMessage) {
        hideCancelQueueButtonAndBusyBar()
        val labelText = if (message.success) {
            enableEverything()
            localeService.get("queue_request_cancel_success")
        } else {
            localeService.get("queue_request_cancel_failure")
        }
        searchInformationAndErrorLabel.setText(labelText)
    }

    /**
     * Hides the queue controls once a match exists; input stays blocked until an outcome method
     * runs.
     */
    fun handleBattleFound() {
        hideCancelQueueButtonAndBusyBar()
    }

    /**
     * Removes the search tab's loading overlay, unblocks input and fills the PVP team picker.
     */
    fun handleLadderDialogGetPVPTeamForSelectResponseMessage(message: NetworkMessage.LadderDialogGetPVPTeamForSelectResponseMessage) {
        loadingBar.remove()
        enableEverything()
        populateSelectablePVPTeams(message)
    }

    /**
     * Rebuilds the picker: heading, checkbox, team select box and preview. The full team list is
     * replaced before filtering, so teams from an earlier reply never linger.
     */
    private fun populateSelectablePVPTeams(message: NetworkMessage.LadderDialogGetPVPTeamForSelectResponseMessage) {
        playerPVPTeamForSelectionRoot.clear()
        val tableContents = VisTable()
        tableContents.add(UIUtils.getLabel(localeService.get("pvp_team"), this.getTauriFont14(), DialogColors.SECONDARY_HEADER)).row()
        pvpTeamForSelectBoxes.clear()
        message.pvpTeamListList.forEach { team ->
            pvpTeamForSelectBoxes.add(PVPTeamForSelectBox(team))
        }
        // Filters by the tier chosen in the search view at the time of the reply.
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

    /**
     * Bound once from init; the same checkbox is reused across search rebuilds.
     */
    private fun setupIsPVPTeamEnabledCheckBox() {
        usePVPTeamCheckBox.onChange {
            // The team can only be picked while the checkbox is ticked
            teamSelectBox.isDisabled = !usePVPTeamCheckBox.isChecked
            tableToShowSelectPokemonsOfPVPTeam.isVisible = usePVPTeamCheckBox.isChecked
        }
    }

    private fun setupPVPTeamSelectBoxListener() {
        teamSelectBox.addListener(LadderDialogPvpTeamSelectBoxChangeListener(teamSelectBox, this))
    }

    /**
     * Fills teamSelectBox with the teams matching selectedBattleTierForSearch and sets what may be
     * used. e.g. teams in OU, UU and OU with OU chosen give two items and the first is selected;
     * with RANDOM the list is empty and both controls are disabled.
     */
    internal fun populateTeamSelectBoxItems() {
        val pvpTeamsItemToSetForCurrentTier = Array<PVPTeamForSelectBox>()
        if (selectedBattleTierForSearch != BattleTier.RANDOM) {
            for (playerPVPTeamForSelectBox in this.pvpTeamForSelectBoxes) {
                // Here we filter based on the selected tier.
                if (playerPVPTeamForSelectBox.tier == selectedBattleTierForSearch) {
                    pvpTeamsItemToSetForCurrentTier.add(playerPVPTeamForSelectBox)
                }
            }
        }
        teamSelectBox.setItems(pvpTeamsItemToSetForCurrentTier)
        // The checkbox is off-limits for RANDOM or when no team matches.
        usePVPTeamCheckBox.isDisabled = selectedBattleTierForSearch == BattleTier.RANDOM || pvpTeamsItemToSetForCurrentTier.isEmpty
        // The select box also needs the checkbox ticked.
        teamSelectBox.isDisabled = selectedBattleTierForSearch == BattleTier.RANDOM
                || pvpTeamsItemToSetForCurrentTier.isEmpty
                || !usePVPTeamCheckBox.isChecked
        if (!pvpTeamsItemToSetForCurrentTier.isEmpty) {
            teamSelectBox.selectedIndex = 0
        }
        // First run only: starts with no team chosen even when matching teams exist.
        if (settingUpSelectPVPTierFirstTime) {
            settingUpSelectPVPTierFirstTime = false
            usePVPTeamCheckBox.isChecked = false
            teamSelectBox.isDisabled = true
            tableToShowSelectPokemonsOfPVPTeam.isVisible = false
        }
    }

    /**
     * Select-box entry for a PVP team; toString gives the name the box shows.
     */
    data class PVPTeamForSelectBox(
            val name: String,
            val id: Long,
            val tier: BattleTier,
            val valid: Boolean,
            val pokemons: List<PlayerPVPTeamPokemonBasicData>
    ) {
        /**
         * Copies the network team's fields, turning its tier id into a BattleTier.
         */
        constructor(team: NetworkMessage.PlayerPVPTeamForSelectBox) : this(
                team.name,
                team.teamId,
                BattleTier[team.tierId],
                team.valid,
                team.teamDataList
        )

        override fun toString(): String = name

        // Identity is name, id and tier only
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is PVPTeamForSelectBox) return false
            if (name != other.name) return false
            if (id != other.id) return false
            return tier == other.tier
        }

        /**
         * Combines the same three fields as equals with the multiplier 31, so equal entries hash
         * alike; valid and pokemons stay out of both.
         */
        override fun hashCode(): Int {
            var result = name.hashCode()
            result = result * 31 + id.hashCode()
            result = result * 31 + tier.hashCode()
            return result
        }
    }

    /**
     * Compared by tier, so a fresh instance selects the matching dropdown entry. For OU,
     * localeKeyForDesc is the common bundle's text for ou_desc and the shown text is its text for
     * ou.
     */
    internal data class BattleTierSelectBoxValue(val battleTier: BattleTier) {
        val localeKeyForDesc = LocaleService.COMMON.get("${battleTier.name.lowercase(Locale.ENGLISH)}_desc")

        override fun toString(): String = LocaleService.COMMON.get(battleTier.name.lowercase(Locale.ENGLISH))
    }

    /**
     * Shows the raw enum name without translation, unlike the tier and period wrappers.
     */
    internal data class BattleTypeSelectBoxValue(val battleType: PvpBattleType) {
        override fun toString(): String {
            return battleType.name
        }
    }

    /**
     * Shows the common bundle's text for the lower-cased range name, e.g. daily for DAILY.
     */
    internal data class DateRangeSelectBoxValue(val ladderDateRange: LadderDateRange) {
        override fun toString(): String {
            return LocaleService.COMMON.get(ladderDateRange.name.lowercase(Locale.ENGLISH))
        }
    }

  /**
   * Shared by every ladder dialog: services from ClientModule, the ranked and player manager
   * bundles, and dropdown item lists built once when the class loads.
   */
  companion object {
    val networkService: NetworkService = ClientModule.getNetworkService()
    val messageFactory: MessageFactory = ClientModule.getMessageFactory()
    val localeService: LocaleService = LocaleService.of("ranked")
    private val playerManagerBundle = LocaleService.of("player_manager_bundle")

    private val dateRangeSelectBoxValues = Array<DateRangeSelectBoxValue>()
    private val dateRangeSelectBoxValuesWithoutAllTime = Array<DateRangeSelectBoxValue>()
    private val battleTypesSelectBoxValues = Array<BattleTypeSelectBoxValue>()

    init {
      // Every range in enum order; the second list drops ALL_TIME and backs the rewards period
      // dropdown.
      LadderDateRange.entries.forEach { dateRangeSelectBoxValues.add(DateRangeSelectBoxValue(it)) }
      LadderDateRange.entries
        .filter { it != LadderDateRange.ALL_TIME }
        .forEach { dateRangeSelectBoxValuesWithoutAllTime.add(DateRangeSelectBoxValue(it)) }

      // Every PvpBattleType in enum order, used as items by both battle type dropdowns.
      PvpBattleType.entries.forEach { battleTypesSelectBoxValues.add(BattleTypeSelectBoxValue(it)) }
    }
  }
}
