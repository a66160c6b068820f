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

class LadderDialog(
    mapManager: MapManager,
    ladderInitData: LadderInitMessage,
    ourPlayer: OurPlayer,
) : PBOWindow(mapManager) {
  enum class LadderDialogView(val localeKey: String) {
    SEARCH("search"),
    RATINGS("ratings"),
    USAGE_DATA("usage_data"),
    REWARDS("rewards"),
    BATTLE_HISTORY("battle_history"),
    PVP_TEAM("pvp_team"),
    BANS("bans"),
  }

  private var pvpTeamPokemonsSelectDialog: SelectPokemonForPVPTeamDialog? = null
  lateinit var selectedCategory: LadderDialogView

  private val mapManager: MapManager = mapManager
  private val ladderInitData: LadderInitMessage = ladderInitData
  private val ourPlayer: OurPlayer = ourPlayer
  private val pvpTeamForSelectBoxes: Array<PVPTeamForSelectBox> = Array()
  private var selectedDateRangeForRewardSummary: LadderDateRange = LadderDateRange.DAILY
  val ignoreItemAbilityNature =
    CheckBox(" " + LocaleService.COMMON.get("ignore_usage_filters"), V2UI.checkBoxStyle())
  val usePVPTeamCheckBox =
    CheckBox(" " + localeService.get("use_pvp_team"), V2UI.checkBoxStyle())
  private val rankedFeatures: RankedFeatures = ladderInitData.rankedFeatures
  val searchTextBox = V2UI.TextFieldBuilder().build()
  private val gamePassAssetAtlas =
    UIUtils.getAsset("assets/ui/game-pass/game-pass-icons.atlas", TextureAtlas::class.java)
  /**
   * Only tiers listed in rankedFeatures.enabledTiersList are offered, in the server's order; an
   * empty list gives an empty select box.
   */
  private val battleTierSelectBoxValues: Array<BattleTierSelectBoxValue> =
    Array<BattleTierSelectBoxValue>().apply {
      rankedFeatures.enabledTiersList.forEach {
        add(BattleTierSelectBoxValue(BattleTier.get(it)))
      }
    }
  /**
   * Keyed by item id; if two tooltips share an itemId, associate keeps the last one.
   */
  private val customIconAndTooltipsForPokemon: Map<Int, Int> =
    ladderInitData.customTooltipsList.associate { it.itemId to it.pokemonId }
  /**
   * Keyed by tier; a duplicate tierId keeps the last summary list.
   */
  private val rewardByTierMap: Map<BattleTier, List<RankedDateRangeBasedRewardSummaryMessage>> =
    ladderInitData.rankedDateRangeBasedRewardSummaryByTierMessageList
      .associate {
        BattleTier.get(it.tierId) to it.rankedDateRangeBasedRewardSummaryMessageList
      }
  val teamSelectBox = V2UI.SelectBoxBuilder<PVPTeamForSelectBox>().build()
  val tableToShowSelectPokemonsOfPVPTeam = VisTable()
  /**
   * Stays true until the PVP tier select box has been set up once, letting the first setup be told
   * apart from later user changes.
   */
  private var settingUpSelectPVPTierFirstTime = true
  var selectedBattleTierForSearch = BattleTier.OU
  var selectBattleTierForLeaderboard = BattleTier.OU
  var selectedDateRangeForLadder = LadderDateRange.DAILY
  var selectedPvpBattleTypeForUsageData = PvpBattleType.All
  var selectedTierTypeForUsageData = BattleTier.OU
  var selectedBattleTypeForBattleHistory = PvpBattleType.All
  var selectedTierForBattleHistory = BattleTier.OU
  /**
   * At most one category tab can be checked at a time.
   */
  private val categoryButtonGroup = ButtonGroup<TextButton?>().apply { setMaxCheckCount(1) }
  private val contentTable = VisTable()
  private val ourPlayerDataTable = VisTable()
  private val playerPVPTeamForSelectionRoot = VisTable()
  val searchInformationAndErrorLabel =
    UIUtils.getLabel(
        "",
        FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 12),
        DialogColors.WARNING,
      )
      .apply { setAlignment(Align.center) }

  var canPerformAction = true

  private val casualButton = V2UI.SquareTextButtonBuilder()
    .apply { setText(localeService.get("casual")); setFontSize(12) }
    .build()
    .apply {
      // Casual and ranked buttons share one helper and differ only in locale key and
      // RankedBattleType.
      addContentAndListenerForRankedButton(this, "casual", RankedBattleType.CASUAL)
      isDisabled = !rankedFeatures.casualsEnabled
      // A disabled casual button is drawn with its pressed look instead of a separate disabled
      // look.
      style.disabled = style.down
    }

  private val rankedButton = V2UI.SquareTextButtonBuilder()
    .apply { setText(localeService.get("ranked")); setFontSize(12) }
    .build()
    .apply { addContentAndListenerForRankedButton(this, "ranked", RankedBattleType.RANKED) }

  val cancelLookingForRankedButton =
    V2UI.SquareTextButtonBuilder()
      .apply {
        setText(localeService.get("cancel_ranked_queue"))
        setFontSize(12)
        setTintColor(DialogColors.ERROR)
      }
      .build()
      .apply { addListener(CancelLookingForRankedButtonChangeListener(this, this@LadderDialog)) }

  val lookingForBattleBusyBar = BusyBar().apply { isVisible = false }
  private val loadingBar: VisTable = LoadingModal.getLoadingCircles()
  /**
   * A PVP team has six Pokémon slots.
   */
  private val selectedPokemonSpaces = 6
  private var bannedItemsTable: VisTable = VisTable()
  private val filterTableRoot: VisTable

  init {
    // Turns on color markup for the font behind the search label so colored warning text is parsed
    // rather than shown raw; the font data may be shared with other labels using the same font and
    // size.
    searchInformationAndErrorLabel.style.font.data.markupEnabled = true

    addCloseButtonAndTitleOnTintedStyleDialog(
      localeService.get("ladder").toPBOLabel("assets/ui/font/toxigenesis.ttf", 16, DialogColors.TITLE)
    )

    applyStyleToNinePatchPopupWindowWithoutAddingCloseButton()
    // Both listeners are wired before addComponents() so the select box and check box are live
    // when first laid out.
    setupPVPTeamSelectBoxListener()
    setupIsPVPTeamEnabledCheckBox()

    // Non-modal, so the map behind the dialog still receives input.
    this.isModal = false

    addComponents()
    pack()

    // filterTableRoot is assigned only after addComponents() and pack(), so nothing called during
    // layout may read it; a val must be set exactly once, so this is its only assignment.
    filterTableRoot = createFilterTableRoot()
  }

  /**
   * The window stays open while an action is running; close() only takes effect once
   * canPerformAction is true again.
   */
  override fun close() {
    if (canPerformAction) {
      super.close()
    }
  }

  private fun addComponents() {
    VisTable()
      .apply {
        val tabTable = createTabTable()
        // Content area is 640x400; together with the 100-wide side column and separator it fits
        // the 800x480 outer cell.
        add(contentTable).width(640.0f).height(400.0f)
        // The separator is 440 tall, taller than the 400 content, and padded 14 from the top.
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
        // A 4 pixel spacer row sits above the whole body.
        add().height(4.0f).row()
        add(it).width(800.0f).height(480.0f)
      }
  }

  private fun createTabTable(): VisTable {
    return VisTable().apply {
      val buttonsTable =
        VisTable().apply {
          // One button per LadderDialogView in declaration order, so the enum order is the tab
          // order.
          LadderDialogView.entries.forEach { ladderView ->
            if (ladderView == LadderDialogView.PVP_TEAM && !rankedFeatures.pvpTeamEnabled) {
              return@forEach
            }
            val categoryButton =
              V2UI.SquareTextButtonBuilder()
                .apply {
                  setText(localeService.get(ladderView.localeKey))
                  setCanBeChecked(true)
                  setUseUnderLineForChecked(false)
                  setFontSize(12)
                }
                .build()
                .apply {
                  addListener(CategoryButtonChangeListener(this, this@LadderDialog, this, ladderView))
                }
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

  companion object {
    val networkService: NetworkService = ClientModule.getNetworkService()
    val messageFactory: MessageFactory = ClientModule.getMessageFactory()
    val localeService: LocaleService = LocaleService.of("ranked")
    private val playerManagerBundle = LocaleService.of("player_manager_bundle")

    private val dateRangeSelectBoxValues = Array<DateRangeSelectBoxValue>()
    /**
     * Same values as dateRangeSelectBoxValues minus ALL_TIME, for views where an all-time range
     * isn't offered.
     */
    private val dateRangeSelectBoxValuesWithoutAllTime = Array<DateRangeSelectBoxValue>()
    private val battleTypesSelectBoxValues = Array<BattleTypeSelectBoxValue>()

    /**
     * Built once per class load and shared by every LadderDialog, so these arrays must not be
     * changed per dialog.
     */
    init {
      LadderDateRange.entries.forEach { dateRangeSelectBoxValues.add(DateRangeSelectBoxValue(it)) }
      LadderDateRange.entries
        .filter { it != LadderDateRange.ALL_TIME }
        .forEach { dateRangeSelectBoxValuesWithoutAllTime.add(DateRangeSelectBoxValue(it)) }

      PvpBattleType.entries.forEach { battleTypesSelectBoxValues.add(BattleTypeSelectBoxValue(it)) }
    }
  }
}
