/*
 * Builds a scene2d window that shows one shiny tracker response from the server in two tabs: the
 * current hunt and a journal of past hunts. The constructor assembles the frame, title and tab
 * buttons, renders the first tab and adds the window to the stage. The tab buttons sit in a
 * ButtonGroup; their listeners set currentTab and call showCurrentTab, which empties
 * mainContentTable and rebuilds it from the same immutable message. Both tabs draw cards with a
 * sprite, rarity-colored name and encounter statistics, and share buttons pass a request to the
 * ChatDialog instance held by ClientModule. createTabsTable must run before anything reads the two
 * lateinit tab buttons.
 */
package com.jalvera.game.client.ui.hud.dialogs

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup
import com.badlogic.gdx.scenes.scene2d.ui.Container
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.kotcrab.vis.ui.widget.VisProgressBar
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.common.data.Rarity
import com.jalvera.common.network.message.NetworkProtocol
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2.ShinyTrackerDataResponseMessage
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2.ShinyTrackerDataResponseMessage.ShinyJournalEntry
import com.jalvera.common.utils.DateTimeProvider
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.ui.dialogs.DialogColors
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.PBOWindow
import com.jalvera.game.client.ui.dialogs.PokemonUIUtils
import com.jalvera.game.client.ui.dialogs.chat.ChatDialog
import com.jalvera.game.client.ui.widget.AutoScrollPane
import com.jalvera.game.client.ui.widget.DownloadableAnimatedPokemonImage
import com.jalvera.game.client.util.applyStyleToNinePatchPopupWindowWithoutAddingCloseButton
import com.jalvera.game.client.util.getNinePatchRegion
import com.jalvera.game.client.util.getLabel
import com.jalvera.game.client.util.toPBOLabel
import com.jalvera.game.client.util.V2UI

import java.util.Locale
import kotlin.math.abs

/**
 * Every tab is rebuilt from the message passed in here, so the content never changes while the
 * window is open. Constructing the dialog is enough to show it, because init adds it to the given
 * stage.
 */
class ShinyTrackerDialog(
  stage: Stage,
  private val message: ShinyTrackerDataResponseMessage,
) : PBOWindow() {

  /**
   * Singleton holder for one nullable ShinyTrackerData. Because it is an object, its value is
   * shared by every dialog instance rather than belonging to one window.
   */
  object Data {
    data class ShinyTrackerData(val pokemonId: Int, val rarity: Rarity)

    /**
     * Starts as null. Readers must handle the case where no data has been assigned.
     */
    var shinyTrackerData: ShinyTrackerData? = null
  }

  companion object {
    // Shared progress bar style
    private val barStyle = V2UI.DEFAULT_SQUARE_PROGRESS_BAR_STYLE
  }

  /**
   * Assigned only inside createTabsTable. Reading it earlier throws
   * UninitializedPropertyAccessException, which is why init builds the tabs before it touches this
   * button.
   */
  private lateinit var currentHuntButton: TextButton
  /**
   * Assigned with currentHuntButton in createTabsTable and subject to the same lateinit rule.
   */
  private lateinit var journalButton: TextButton
  /**
   * This is the only part of the window that changes after construction. showCurrentTab clears it
   * and refills it with the selected tab's widgets.
   */
  private val mainContentTable = VisTable()

  // Tab management
  enum class TabType {
    // The initial value of currentTab, matching the button that init checks.
    CURRENT_HUNT,
    JOURNAL,
  }

  /**
   * Written by a tab listener just before it calls showCurrentTab, which reads it to choose what
   * to build.
   */
  private var currentTab: TabType = TabType.CURRENT_HUNT
  /**
   * Groups the two tab buttons so that checking one unchecks the other.
   */
  private val tabsButtonGroup = ButtonGroup<TextButton>()

  /**
   * Colors the Pokemon name label and the caught badge. Any Rarity without an entry falls back
   * through the elvis operator to a DialogColors value at each use site.
   */
  private val rarityToColor =
    mapOf(
      Rarity.COMMON to Color.GRAY,
      Rarity.RARE to Color.BLUE,
      Rarity.ULTRA_RARE to Color.PINK,
      Rarity.LEGENDARY to Color.PURPLE,
      Rarity.UNCOMMON to Color.GREEN,
      Rarity.VERY_RARE to Color.GOLD,
    )

  /**
   * The steps depend on order. createTabsTable assigns the lateinit buttons that are checked
   * further down, and pack and setSize run only after all content and the title exist.
   */
  init {
    // Set up main window styling
    background = V2UI.getBackgroundForDialogsWithTint()

    // This call must stay before the isChecked assignment below, because it initialises
    // currentHuntButton.
    val tabsTable = createTabsTable()

    // Create the content table that will hold everything with proper spacing
    val contentTable = VisTable()

    // Add padding at the top, then tabs, then content
    contentTable.add().height(12f).row() // Top padding

    // expandY with top keeps the tab row pinned at the top of its cell when the content table has
    // spare height.
    contentTable.add(tabsTable).expandY().top().row()

    contentTable.add().height(12f).row() // Middle padding

    // Configure main content table
    mainContentTable.top() // Align content to top
    // mainContentTable gets a fixed 540 by 400 cell. Because setSize runs only once in init, the
    // window keeps the same size whatever each tab puts inside.
    contentTable.add(mainContentTable).width(540f).height(400f).expand().top().center()

    // Adds the whole body to the window with 12 pixels of padding on every side.
    add(contentTable).pad(12f)

    // Add spacing at the top for the title
    this.padTop(12f)

    // Localized title text, rendered below with the header font and color.
    val trackerTitle = LocaleService.COMMON.get("shiny_tracker")
    addCenteredTitleWithCloseButtonCommon(
      trackerTitle.toPBOLabel("assets/ui/font/toxigenesis.ttf", 16, V2UI.COLOR_HEADER),
      -8,
      22,
    )
    // Replaces the close button style after the title helper has created the button.
    updateCloseButtonStyle(V2UI.closeButtonStyle())

    // Add styled NinePatch background using utility function (without default close button)
    applyStyleToNinePatchPopupWindowWithoutAddingCloseButton(this)

    // Registers the PBOWindow behavior that closes the window on a click outside it.
    closeDialogWhenClickedOutside()

    // Set initial tab state
    currentHuntButton.isChecked = true
    // Calling this directly renders the first tab whether or not the isChecked assignment above
    // fires the listener. If the listener does fire, the table is cleared and rebuilt with
    // identical content, which does no harm.
    showCurrentTab()

    // Pack the window after all components are added
    this.pack()

    // Set the final window size
    val minWidth = 640f
    // The height is the content's preferred height plus the title's, plus the 12-pixel top pad set
    // earlier. The width is fixed at 640, which overrides whatever pack computed.
    val minHeight = contentTable.prefHeight + titleTable.prefHeight + 12f
    // Sets the final size after pack, so the packed size is replaced.
    setSize(minWidth, minHeight)

    // Making the window visible is a side effect of construction.
    stage.addActor(this)
  }

  /**
   * Creates both tab buttons, puts them in the exclusive group and wires listeners that switch
   * currentTab. Each button gets a 250-pixel column with 5 pixels of inner spacing.
   */
  private fun createTabsTable(): VisTable {
    val tabsTable = VisTable()

    // Create tab buttons using V2UI square button builder
    currentHuntButton = createTabButton(LocaleService.COMMON.get("current_hunt"))
    // Both buttons come from createTabButton, so they share font, tint and checkable behavior.
    journalButton = createTabButton(LocaleService.COMMON.get("journal"))

    // Add buttons to the button group for mutual exclusion
    tabsButtonGroup.setMaxCheckCount(1)
    tabsButtonGroup.add(currentHuntButton)
    tabsButtonGroup.add(journalButton)

    // Add listeners for tab switching
    currentHuntButton.addListener(
      object : ChangeListener() {
        override fun changed(event: ChangeEvent, actor: Actor) {
          // This guard makes only the newly checked button rebuild the content. Without it, the
          // button being unchecked would also switch currentTab and redraw.
          if (currentHuntButton.isChecked) {
            currentTab = TabType.CURRENT_HUNT
            showCurrentTab()
          }
        }
      }
    )

    journalButton.addListener(
      object : ChangeListener() {
        override fun changed(event: ChangeEvent, actor: Actor) {
          // The same guard as on the current hunt button. The JOURNAL switch happens only when
          // this button ends up checked.
          if (journalButton.isChecked) {
            currentTab = TabType.JOURNAL
            showCurrentTab()
          }
        }
      }
    )

    // Add buttons to table with consistent sizing
    tabsTable.add(currentHuntButton).width(250f).padRight(5f)
    tabsTable.add(journalButton).width(250f).padLeft(5f)

    return tabsTable
  }

  /**
   * Builds a checkable square button. canBeChecked is needed for the ButtonGroup to hold a checked
   * state at all.
   */
  private fun createTabButton(text: String): TextButton {
    return V2UI.SquareTextButtonBuilder()
      .apply {
        this.text = text
        fontSize = 14
        fontPath = "assets/ui/font/Tauri-Regular.ttf"
        fontColor = DialogColors.TEXT_PRIMARY
        tintColor = DialogColors.INFO
        canBeChecked = true
        // A checked tab is not shown with an underline.
        useUnderLineForChecked = false
      }
      .build()
  }

  /**
   * Each switch discards every widget in the content area and recreates it. For example, going to
   * the journal and back reloads the hunt sprite and recomputes the live hunt duration.
   */
  private fun showCurrentTab() {
    mainContentTable.clear()

    // The when over TabType is exhaustive, so adding a tab type forces a new branch here.
    when (currentTab) {
      TabType.CURRENT_HUNT -> showCurrentHuntContent()
      TabType.JOURNAL -> showJournalContent()
    }
  }

  /**
   * Stacks six localized help labels, then a card for the active hunt with a share button, or an
   * empty-state card when there is no hunt. Everything goes into a scroll pane that moves only
   * vertically.
   */
  private fun showCurrentHuntContent() {
    // Create a container table for all content
    val root = VisTable()

    // Add top padding
    root.add().height(10f).row()

    // Info label
    val shinyTrackerInfoLabel =
      getLabel(
        LocaleService.COMMON.get("shiny_tracker_new_info"),
        "assets/ui/font/Tauri-Regular.ttf",
        DialogColors.HIGHLIGHT,
        14,
      )
    shinyTrackerInfoLabel.setWrap(true)
    // markupEnabled is stored on the font's data, so it applies to every label drawn with this
    // BitmapFont, not only this one. libGDX color tags in the localized text are parsed only while
    // it is on.
    shinyTrackerInfoLabel.style.font.data.markupEnabled = true

    val shinyTrackerHowItWorks =
      getLabel(
        LocaleService.COMMON.get("shiny_tracker_how_it_works"),
        "assets/ui/font/Tauri-Regular.ttf",
        DialogColors.TEXT_PRIMARY,
        14,
      )
    // Wrapping is enabled on each label so that long localized text breaks into lines inside its
    // container.
    shinyTrackerHowItWorks.setWrap(true)
    shinyTrackerHowItWorks.style.font.data.markupEnabled = true

    val shinyTrackerHelpOne =
      getLabel(
        LocaleService.COMMON.get("shiny_tracker_help_1"),
        "assets/ui/font/Tauri-Regular.ttf",
        DialogColors.TEXT_PRIMARY,
        12,
      )
    shinyTrackerHelpOne.setWrap(true)
    shinyTrackerHelpOne.style.font.data.markupEnabled = true

    val shinyTrackerHelpTwo =
      getLabel(
        LocaleService.COMMON.get("shiny_tracker_help_2"),
        "assets/ui/font/Tauri-Regular.ttf",
        DialogColors.TEXT_PRIMARY,
        12,
      )
    shinyTrackerHelpTwo.setWrap(true)
    shinyTrackerHelpTwo.style.font.data.markupEnabled = true

    val shinyTrackerHelpThree =
      getLabel(
        LocaleService.COMMON.get("shiny_tracker_help_3"),
        "assets/ui/font/Tauri-Regular.ttf",
        DialogColors.TEXT_PRIMARY,
        12,
      )
    shinyTrackerHelpThree.setWrap(true)
    shinyTrackerHelpThree.style.font.data.markupEnabled = true

    val shinyTrackerTip =
      getLabel(
        LocaleService.COMMON.get("shiny_tracker_tip"),
        "assets/ui/font/Tauri-Regular.ttf",
        DialogColors.INFO,
        12,
      )
    shinyTrackerTip.setWrap(true)
    shinyTrackerTip.style.font.data.markupEnabled = true

    // A wrapped Label needs a width to break its lines. The Container supplies 520 pixels, which
    // sits inside the 540-pixel root cell.
    val shinyTrackerInfoLabelContainer =
      Container<Actor>().apply {
        this.actor = shinyTrackerInfoLabel
        width(520f)
      }

    val shinyTrackerHowItWorksContainer =
      Container<Actor>().apply {
        this.actor = shinyTrackerHowItWorks
        width(520f)
      }

    val shinyTrackerHelpOneContainer =
      Container<Actor>().apply {
        this.actor = shinyTrackerHelpOne
        width(520f)
      }

    val shinyTrackerHelpTwoContainer =
      Container<Actor>().apply {
        this.actor = shinyTrackerHelpTwo
        width(520f)
      }

    val shinyTrackerHelpThreeContainer =
      Container<Actor>().apply {
        this.actor = shinyTrackerHelpThree
        width(520f)
      }

    val shinyTrackerTipContainer =
      Container<Actor>().apply {
        this.actor = shinyTrackerTip
        width(520f)
      }

    // The info label gets 20 pixels below it to separate it from the how-it-works text.
    root.add(shinyTrackerInfoLabelContainer).width(540f).padBottom(20f).colspan(2).row()
    root
      .add(shinyTrackerHowItWorksContainer)
      .width(540f)
      .padBottom(10f)
      .row()
    root.add(shinyTrackerHelpOneContainer).width(540f).row()
    root.add(shinyTrackerHelpTwoContainer).width(540f).row()
    // The third help line ends the help block with 10 pixels of extra space before the tip.
    root.add(shinyTrackerHelpThreeContainer).width(540f).padBottom(10f).row()
    root.add(shinyTrackerTip).width(540f).padLeft(20f).row()

    // Adds a 12-pixel empty spacer row between the help text and the tracker card.
    root.add().height(12f).row()

    val shinyTrackerDataTable = VisTable()
    // This is a protobuf presence check. The share button exists only when a current hunt is
    // present, so shareCurrentHunt is never reachable from the empty state.
    if (message.hasCurrentTrackerData()) {
      val trackerData = message.currentTrackerData
      shinyTrackerDataTable
        .add(createCurrentHuntCard(trackerData))
        .width(580f)
        .padBottom(12f)
        .row()

      // The share button is created only in this branch, next to the card of the hunt it shares.
      val shareButton =
        V2UI.createV2UITextButton(
          LocaleService.COMMON.get("share_with_chat"),
          DialogColors.INFO,
          14,
          "assets/ui/font/Tauri-Regular.ttf",
        )
      shareButton.addListener(
        object : ChangeListener() {
          override fun changed(event: ChangeEvent, actor: Actor) {
            shareCurrentHunt()
          }
        }
      )
      // The share button gets a fixed 200 by 32 cell with 8 pixels of space above.
      shinyTrackerDataTable.add(shareButton).width(200f).height(32f).padTop(8f)
    } else {
      // When there is no active hunt, the card explains that nothing is tracked.
      shinyTrackerDataTable.add(createEmptyTrackerCard()).width(580f).padBottom(12f)
    }

    root.add(shinyTrackerDataTable).width(600f)

    // The root is aligned to the top so that short content starts at the top of the scroll area
    // rather than centering.
    val scrollPane = AutoScrollPane(root.top())
    // The first argument disables horizontal scrolling and the second keeps vertical scrolling
    // enabled.
    scrollPane.setScrollingDisabled(true, false)

    mainContentTable.add(scrollPane)
  }

  /**
   * Shows a centered message for an empty journal. Otherwise it shows one card per entry, in the
   * order of message.journalEntriesList, inside a scroll pane 600 by 380 pixels.
   */
  private fun showJournalContent() {
    val root = VisTable()

    val journalEntries = message.journalEntriesList

    // An empty list produces only the message label, with no scroll pane.
    if (journalEntries.isEmpty()) {
      val noEntriesLabel =
        getLabel(
          LocaleService.COMMON.get("no_journal_entries"),
          "assets/ui/font/Tauri-Regular.ttf",
          DialogColors.TEXT_SECONDARY,
          14,
        )
      noEntriesLabel.setWrap(true)
      noEntriesLabel.setAlignment(com.badlogic.gdx.utils.Align.center)
      root.add(noEntriesLabel).center().width(400f).pad(40f)
    } else {
      // Create scrollable journal entries list
      val entriesTable = VisTable()
      entriesTable.top()

      // idx is the zero-based position in journalEntriesList, and it is what the card's share
      // button sends. Reordering or filtering entries here would change which entry a share refers
      // to.
      journalEntries.forEachIndexed { idx, entry ->
        val entryCard = createJournalEntryCard(entry, idx)
        entriesTable.add(entryCard).width(580f).padBottom(12f).row()
      }

      // Add scroll pane for journal entries - let it expand to fill available space
      val scrollPane = V2UI.getScrollPane(entriesTable)
      scrollPane.setScrollingDisabled(true, false)
      // Turning off fading keeps the scrollbar visible, which signals that the list scrolls.
      scrollPane.setFadeScrollBars(false)

      root.add(scrollPane).expandY().top().width(600f).height(380f)
    }

    // The root has a fixed 620 by 390 cell regardless of how many entries there are.
    mainContentTable.add(root).width(620f).height(390f)
  }

  /**
   * Lays out one past hunt. On the left are the sprite, rarity-colored name, caught or broken
   * badge, date and optional duration; on the right are species, overall and shiny statistics,
   * with a share button below. The background nine-patch also distinguishes a caught entry from a
   * broken one.
   */
  private fun createJournalEntryCard(
    entry: ShinyJournalEntry,
    idx: Int,
  ): VisTable {
    val card = VisTable()
    card.background =
      if (entry.caught) {
        // Caught entries get the normal textinput frame and broken trackers get the error frame.
        V2UI.COMMON_ATLAS.getNinePatchRegion("textinput")
      } else {
        V2UI.COMMON_ATLAS.getNinePatchRegion("textinputerror")
      }
    card.pad(16f)

    // Main layout: horizontal with Pokemon info on left, stats on right
    val mainLayout = VisTable()

    // Left side: Pokemon image and basic info
    val leftSide = VisTable()

    // Pokemon image (96x96)
    val pokemonImage =
      PokemonUIUtils.getAnimatedElseStaticSprite(
        entry.pokedexNumber,
        true,
        false,
        PokemonUIUtils.PokemonImageType.FRONT,
      )
    // The sprite is wrapped in a Container that fixes its cell at 96 by 96, whatever its own size.
    leftSide.add(Container<Actor>(pokemonImage)).width(96f).height(96f).row()
    // Only the downloadable animated image has a particle flag. A static sprite returned by the
    // same call is left as it is.
    if (pokemonImage is DownloadableAnimatedPokemonImage) {
      pokemonImage.showParticles = false
    }

    // Pokemon name and details
    val infoSection = VisTable()

    // Pokemon name
    val pokemonName = PokemonUIUtils.getTranslatedName(entry.pokedexNumber)
    // The rarity id from the message selects the name color here and the rarity text key below.
    val rarity = Rarity.fromId(entry.rarity)
    val pokemonNameLabel =
      getLabel(
        pokemonName,
        "assets/ui/font/toxigenesis.ttf",
        rarityToColor[rarity] ?: DialogColors.TEXT_PRIMARY,
        18,
      )
    infoSection.add(pokemonNameLabel).row()

    // Rarity indicator
    val rarityLabel =
      getLabel(
        LocaleService.COMMON.get("${rarity.name.lowercase(Locale.ENGLISH)}_rarity"),
        "assets/ui/font/Tauri-Regular.ttf",
        DialogColors.TEXT_SECONDARY,
        14,
      )
    infoSection.add(rarityLabel).padBottom(8f).row()

    if (entry.caught) {
      val caughtBadge =
        V2UI.createV2UITextButton(
          LocaleService.COMMON.get("shiny_caught"),
          rarityToColor[rarity] ?: DialogColors.SUCCESS,
          16,
          "assets/ui/font/toxigenesis.ttf",
        )
      // Disabling the button turns it into a styled badge that ignores clicks.
      caughtBadge.isDisabled = true
      infoSection.add(caughtBadge).width(160f).height(32f).center().padBottom(8f).row()
    } else {
      // Broken trackers show a warning-colored badge in the same slot and at the same size as the
      // caught badge.
      val caughtBadge =
        V2UI.createV2UITextButton(
          LocaleService.COMMON.get("tracker_broken"),
          DialogColors.WARNING,
          16,
          "assets/ui/font/toxigenesis.ttf",
        )
      caughtBadge.isDisabled = true
      infoSection.add(caughtBadge).width(160f).height(32f).center().padBottom(8f).row()
    }

    // Entry date
    val endDateLabel =
      getLabel(
        DateTimeProvider.formatToMediumClientDateTime(entry.dateCreated),
        "assets/ui/font/Tauri-Regular.ttf",
        DialogColors.TEXT_SECONDARY,
        12,
      )
    infoSection.add(endDateLabel).center().row()

    // Calculate and show hunt duration
    if (entry.hasHuntStartDate()) {
      // Both timestamps are treated as milliseconds by formatDuration. For example, a difference
      // of 90,061,000 ms is shown as "1d 1h".
      val huntDuration = entry.dateCreated - entry.huntStartDate
      val durationLabel =
        getLabel(
          "${LocaleService.COMMON.get("hunt_duration")}: ${formatDuration(huntDuration)}",
          "assets/ui/font/Tauri-Regular.ttf",
          DialogColors.INFO,
          12,
        )
      infoSection.add(durationLabel).center().row()
    }

    leftSide.add(infoSection).width(180f)

    // Add left side to main layout
    mainLayout.add(leftSide).center()

    // Right side: Encounter statistics
    val statsSection = VisTable()

    // These fixed column widths are shared by every addStatRow call in this card, so label and
    // value columns line up across the species and overall tables.
    val labelWidth = 100f
    val valueWidth = 50f

    // Species statistics header
    statsSection
      .add(
        getLabel(
          LocaleService.COMMON.get("species_statistics"),
          "assets/ui/font/Tauri-Regular.ttf",
          DialogColors.SECONDARY_HEADER,
          16,
        )
      )
      .center()
      .colspan(2)
      .padBottom(4f)
      .row()

    // Species stats table for better alignment
    val speciesStatsTable = VisTable()
    addStatRow(
      speciesStatsTable,
      "${LocaleService.COMMON.get("encounters")}:",
      "${entry.totalEncountersSpecies}",
      DialogColors.TEXT_SECONDARY,
      DialogColors.TEXT_PRIMARY,
      labelWidth,
      valueWidth,
    )
    addStatRow(
      speciesStatsTable,
      "${LocaleService.COMMON.get("caught")}:",
      "${entry.totalCaughtSpecies}",
      DialogColors.TEXT_SECONDARY,
      DialogColors.TEXT_PRIMARY,
      labelWidth,
      valueWidth,
    )
    addStatRow(
      speciesStatsTable,
      "${LocaleService.COMMON.get("fainted")}:",
      "${entry.totalFaintedSpecies}",
      DialogColors.TEXT_SECONDARY,
      DialogColors.TEXT_PRIMARY,
      labelWidth,
      valueWidth,
    )
    addStatRow(
      speciesStatsTable,
      "${LocaleService.COMMON.get("ran")}:",
      "${entry.totalRanSpecies}",
      DialogColors.TEXT_SECONDARY,
      DialogColors.TEXT_PRIMARY,
      labelWidth,
      valueWidth,
    )
    addStatRow(
      speciesStatsTable,
      "${LocaleService.COMMON.get("losses")}:",
      "${entry.totalLossesSpecies}",
      DialogColors.TEXT_SECONDARY,
      DialogColors.TEXT_PRIMARY,
      labelWidth,
      valueWidth,
    )

    // growX lets the species table take the full width of the statistics column.
    statsSection.add(speciesStatsTable).growX().row()

    // Add separator line
    V2UI.add2PixelSeparator(statsSection, false)

    // Global statistics header
    statsSection
      .add(
        getLabel(
          LocaleService.COMMON.get("overall_statistics"),
          "assets/ui/font/Tauri-Regular.ttf",
          DialogColors.SECONDARY_HEADER,
          16,
        )
      )
      .center()
      .colspan(2)
      .padBottom(4f)
      .row()

    // Overall stats table for better alignment
    val overallStatsTable = VisTable()
    addStatRow(
      overallStatsTable,
      "${LocaleService.COMMON.get("total_encounters")}:",
      "${entry.totalEncountersAll}",
      DialogColors.TEXT_SECONDARY,
      DialogColors.TEXT_PRIMARY,
      labelWidth,
      valueWidth,
    )
    addStatRow(
      overallStatsTable,
      "${LocaleService.COMMON.get("total_caught")}:",
      "${entry.totalCaughtAll}",
      DialogColors.TEXT_SECONDARY,
      DialogColors.TEXT_PRIMARY,
      labelWidth,
      valueWidth,
    )
    addStatRow(
      overallStatsTable,
      "${LocaleService.COMMON.get("total_fainted")}:",
      "${entry.totalFaintedAll}",
      DialogColors.TEXT_SECONDARY,
      DialogColors.TEXT_PRIMARY,
      labelWidth,
      valueWidth,
    )
    addStatRow(
      overallStatsTable,
      "${LocaleService.COMMON.get("total_ran")}:",
      "${entry.totalRanAll}",
      DialogColors.TEXT_SECONDARY,
      DialogColors.TEXT_PRIMARY,
      labelWidth,
      valueWidth,
    )
    addStatRow(
      overallStatsTable,
      "${LocaleService.COMMON.get("total_losses")}:",
      "${entry.totalLossesAll}",
      DialogColors.TEXT_SECONDARY,
      DialogColors.TEXT_PRIMARY,
      labelWidth,
      valueWidth,
    )

    // Add separator line
    val separator2 = V2UI.add2PixelSeparator(overallStatsTable, false)
    // The separator is added inside the two-column overall table, so it needs colspan 2 to cross
    // both the label and value columns.
    separator2.colspan(2)

    // Shiny statistics header
    overallStatsTable
      .add(
        getLabel(
          LocaleService.COMMON.get("shiny_statistics"),
          "assets/ui/font/Tauri-Regular.ttf",
          DialogColors.SECONDARY_HEADER,
          16,
        )
      )
      .center()
      .colspan(2)
      .padBottom(4f)
      .row()

    addStatRow(
      overallStatsTable,
      "${LocaleService.COMMON.get("shinies_encountered")}:",
      "${entry.totalShiniesEncountered}",
      DialogColors.TEXT_SECONDARY,
      DialogColors.TEXT_PRIMARY,
      labelWidth,
      valueWidth,
    )
    addStatRow(
      overallStatsTable,
      "${LocaleService.COMMON.get("shinies_fainted")}:",
      "${entry.totalShiniesFainted}",
      DialogColors.TEXT_SECONDARY,
      DialogColors.TEXT_PRIMARY,
      labelWidth,
      valueWidth,
    )

    statsSection.add(overallStatsTable).growX().row()

    // Add right side to main layout with stretching
    mainLayout.add(statsSection).expandX().fillX().top()

    // Add main layout to card - let it expand to fill available space
    card.add(mainLayout).expand().fill().center()

    // Add share button to each journal entry
    val shareButton =
      V2UI.createV2UITextButton(
        LocaleService.COMMON.get("share_with_chat"),
        DialogColors.INFO,
        12,
        "assets/ui/font/Tauri-Regular.ttf",
      )
    shareButton.addListener(
      object : ChangeListener() {
        override fun changed(event: ChangeEvent, actor: Actor) {
          // Sends this entry's list index, captured when the card was built, rather than the entry
          // itself.
          shareJournalEntry(idx)
        }
      }
    )

    card.row()
    // card.row moves the share button to its own line below the layout, and growX stretches it to
    // the card's width.
    card.add(shareButton).growX().padTop(8f).center()

    return card
  }

  // Helper function for consistent stat rows
  fun addStatRow(
    table: VisTable,
    label: String,
    value: String,
    labelColor: Color,
    valueColor: Color,
    labelWidth: Float,
    valueWidth: Float,
  ) {
    table
      .add(
        getLabel(
          label,
          "assets/ui/font/Tauri-Regular.ttf",
          labelColor,
          14,
        )
      )
      .width(labelWidth)
      .expandX()
      .center()
    table
      .add(
        getLabel(
          value,
          "assets/ui/font/Tauri-Regular.ttf",
          valueColor,
          14,
        )
      )
      .width(valueWidth)
      .expandX()
      .center()
      .row()
  }

  /**
   * Follows the same layout as a journal card, but draws from CurrentTrackerData. It always uses
   * the normal background and adds a boost progress bar, a warning and the start date with a live
   * duration. This card has no share button of its own; the caller adds one below it.
   */
  private fun createCurrentHuntCard(
    trackerData: ShinyTrackerDataResponseMessage.CurrentTrackerData
  ): VisTable {
    val card = VisTable()
    card.background = V2UI.COMMON_ATLAS.getNinePatchRegion("textinput")
    card.pad(16f)

    // Main layout: horizontal with Pokemon info on left, stats on right
    val mainLayout = VisTable()

    // Left side: Pokemon image and basic info
    val leftSide = VisTable()

    // Pokemon image (96x96)
    val pokemonImage =
      PokemonUIUtils.getAnimatedElseStaticSprite(
        trackerData.trackedPokemonId,
        true,
        false,
        PokemonUIUtils.PokemonImageType.FRONT,
      )
    // The 96 by 96 cell fixes the sprite size, as in the journal card.
    leftSide.add(Container<Actor>(pokemonImage)).width(96f).height(96f).row()
    if (pokemonImage is DownloadableAnimatedPokemonImage) {
      pokemonImage.showParticles = false
    }

    // Pokemon name and details
    val infoSection = VisTable()

    // Pokemon name
    val pokemonName = PokemonUIUtils.getTranslatedName(trackerData.trackedPokemonId)
    // The rarity both colors the name and chooses the rarity text key, in the same way as journal
    // cards.
    val rarity = Rarity.fromId(trackerData.trackedPokemonRarity)
    val pokemonNameLabel =
      getLabel(
        pokemonName,
        "assets/ui/font/toxigenesis.ttf",
        rarityToColor[rarity] ?: DialogColors.TEXT_PRIMARY,
        18,
      )
    infoSection.add(pokemonNameLabel).row()

    // Rarity indicator
    val rarityLabel =
      getLabel(
        LocaleService.COMMON.get("${rarity.name.lowercase(Locale.ENGLISH)}_rarity"),
        "assets/ui/font/Tauri-Regular.ttf",
        DialogColors.TEXT_SECONDARY,
        14,
      )
    infoSection.add(rarityLabel).padBottom(8f).row()

    // The range is 0 to 100 with a step of 1. ProgressBar.setValue clamps and snaps the value, so
    // 150 is stored as 100.
    val progressBar =
      VisProgressBar(0f, 100f, 1f, false, barStyle).apply { value = trackerData.trackerPercentage.toFloat() }

    // Boost progress indicator
    val otherProgressTable = VisTable()

    val otherProgressLabel =
      getLabel(
        LocaleService.COMMON.get("boosted_by"),
        "assets/ui/font/Tauri-Regular.ttf",
        DialogColors.INFO,
        12,
      )
    otherProgressTable.add(otherProgressLabel).center().row()
    otherProgressTable.add(progressBar).width(140f).padRight(8f)
    // The percentage text reads the bar's stored value rather than the raw message field, so the
    // number always matches the drawn bar.
    otherProgressTable.add(
      getLabel(
        "${progressBar.value.toInt()}%",
        "assets/ui/font/Tauri-Regular.ttf",
        DialogColors.INFO,
        14,
      )
    )
    infoSection.add(otherProgressTable).padBottom(8f).row()

    // Warning message
    val trackerWarningMessage =
      getLabel(
          LocaleService.COMMON.get("shiny_tracker_warning"),
          "assets/ui/font/Tauri-Regular.ttf",
          DialogColors.WARNING,
          10,
        )
        .apply { setWrap(true) }

    // The warning label wraps, so the Container gives it a 170-pixel width to break lines inside
    // the 180-pixel info column.
    val warningContainer =
      Container<Actor>().apply {
        actor = trackerWarningMessage
        width(170f)
      }

    infoSection.add(warningContainer).padBottom(8f).row()

    // Start date and hunt duration
    if (trackerData.hasTrackerStartDate()) {
      val trackerStartDateLabel =
        getLabel(
          "${LocaleService.COMMON.get("hunt_started")}: ${DateTimeProvider.formatToMediumClientDateTime(trackerData.trackerStartDate)}",
          "assets/ui/font/Tauri-Regular.ttf",
          DialogColors.TEXT_SECONDARY,
          12,
        )
      infoSection.add(trackerStartDateLabel).center().row()

      // This is measured against the client clock at the moment the card is built. It does not
      // tick while the window is open; it updates only when the tab is rebuilt.
      val huntDuration = System.currentTimeMillis() - trackerData.trackerStartDate
      val durationLabel =
        getLabel(
          "${LocaleService.COMMON.get("duration")}: ${formatDuration(huntDuration)}",
          "assets/ui/font/Tauri-Regular.ttf",
          DialogColors.INFO,
          12,
        )
      infoSection.add(durationLabel).center().row()
    }

    leftSide.add(infoSection).width(180f)

    // Add left side to main layout with stretching
    mainLayout.add(leftSide).expand().fill().center()

    // Right side: Encounter statistics
    val statsSection = VisTable()

    val labelWidth = 100f
    val valueWidth = 50f

    // Species statistics header
    statsSection
      .add(
        getLabel(
          LocaleService.COMMON.get("species_statistics"),
          "assets/ui/font/Tauri-Regular.ttf",
          DialogColors.SECONDARY_HEADER,
          16,
        )
      )
      .center()
      .colspan(2)
      .padBottom(4f)
      .row()

    // Species stats table for better alignment
    val speciesStatsTable = VisTable()
    addStatRow(
      speciesStatsTable,
      "${LocaleService.COMMON.get("encounters")}:",
      "${trackerData.totalEncountersSpecies}",
      DialogColors.TEXT_SECONDARY,
      DialogColors.TEXT_PRIMARY,
      labelWidth,
      valueWidth,
    )
    addStatRow(
      speciesStatsTable,
      "${LocaleService.COMMON.get("caught")}:",
      "${trackerData.totalCaughtSpecies}",
      DialogColors.TEXT_SECONDARY,
      DialogColors.TEXT_PRIMARY,
      labelWidth,
      valueWidth,
    )
    addStatRow(
      speciesStatsTable,
      "${LocaleService.COMMON.get("fainted")}:",
      "${trackerData.totalFaintedSpecies}",
      DialogColors.TEXT_SECONDARY,
      DialogColors.TEXT_PRIMARY,
      labelWidth,
      valueWidth,
    )
    addStatRow(
      speciesStatsTable,
      "${LocaleService.COMMON.get("ran")}:",
      "${trackerData.totalRanSpecies}",
      DialogColors.TEXT_SECONDARY,
      DialogColors.TEXT_PRIMARY,
      labelWidth,
      valueWidth,
    )
    addStatRow(
      speciesStatsTable,
      "${LocaleService.COMMON.get("losses")}:",
      "${trackerData.totalLossesSpecies}",
      DialogColors.TEXT_SECONDARY,
      DialogColors.TEXT_PRIMARY,
      labelWidth,
      valueWidth,
    )

    // The species table grows across the statistics column as in the journal card.
    statsSection.add(speciesStatsTable).growX().row()

    // Add separator line
    V2UI.add2PixelSeparator(statsSection, false)

    // Global statistics header
    statsSection
      .add(
        getLabel(
          LocaleService.COMMON.get("overall_statistics"),
          "assets/ui/font/Tauri-Regular.ttf",
          DialogColors.SECONDARY_HEADER,
          16,
        )
      )
      .center()
      .colspan(2)
      .padBottom(4f)
      .row()

    // Overall stats table for better alignment
    val overallStatsTable = VisTable()
    addStatRow(
      overallStatsTable,
      "${LocaleService.COMMON.get("total_encounters")}:",
      "${trackerData.totalEncountersAll}",
      DialogColors.TEXT_SECONDARY,
      DialogColors.TEXT_PRIMARY,
      labelWidth,
      valueWidth,
    )
    addStatRow(
      overallStatsTable,
      "${LocaleService.COMMON.get("total_caught")}:",
      "${trackerData.totalCaughtAll}",
      DialogColors.TEXT_SECONDARY,
      DialogColors.TEXT_PRIMARY,
      labelWidth,
      valueWidth,
    )
    addStatRow(
      overallStatsTable,
      "${LocaleService.COMMON.get("total_fainted")}:",
      "${trackerData.totalFaintedAll}",
      DialogColors.TEXT_SECONDARY,
      DialogColors.TEXT_PRIMARY,
      labelWidth,
      valueWidth,
    )
    addStatRow(
      overallStatsTable,
      "${LocaleService.COMMON.get("total_ran")}:",
      "${trackerData.totalRanAll}",
      DialogColors.TEXT_SECONDARY,
      DialogColors.TEXT_PRIMARY,
      labelWidth,
      valueWidth,
    )
    addStatRow(
      overallStatsTable,
      "${LocaleService.COMMON.get("total_losses")}:",
      "${trackerData.totalLossesAll}",
      DialogColors.TEXT_SECONDARY,
      DialogColors.TEXT_PRIMARY,
      labelWidth,
      valueWidth,
    )

    // Add separator line
    val separator2 = V2UI.add2PixelSeparator(overallStatsTable, false)
    // colspan 2 stretches the separator across both columns of the overall table.
    separator2.colspan(2)

    // Shiny statistics header
    overallStatsTable
      .add(
        getLabel(
          LocaleService.COMMON.get("shiny_statistics"),
          "assets/ui/font/Tauri-Regular.ttf",
          DialogColors.SECONDARY_HEADER,
          16,
        )
      )
      .center()
      .colspan(2)
      .padBottom(4f)
      .row()

    addStatRow(
      overallStatsTable,
      "${LocaleService.COMMON.get("shinies_encountered")}:",
      "${trackerData.totalShiniesEncountered}",
      DialogColors.TEXT_SECONDARY,
      DialogColors.TEXT_PRIMARY,
      labelWidth,
      valueWidth,
    )
    addStatRow(
      overallStatsTable,
      "${LocaleService.COMMON.get("shinies_fainted")}:",
      "${trackerData.totalShiniesFainted}",
      DialogColors.TEXT_SECONDARY,
      DialogColors.TEXT_PRIMARY,
      labelWidth,
      valueWidth,
    )

    // Adding overallStatsTable completes the statistics column, whose rows are species stats, a
    // separator, overall stats, and shiny stats nested inside.
    statsSection.add(overallStatsTable).growX().row()

    // Add right side to main layout with stretching
    mainLayout.add(statsSection).expandX().fillX().top()

    // Add main layout to card - let it expand to fill available space
    card.add(mainLayout).expand().fill()
    return card
  }

  /**
   * The empty-state card reuses the error frame and holds only a centered, wrapped message.
   */
  private fun createEmptyTrackerCard(): VisTable {
    val card = VisTable()
    card.background = V2UI.COMMON_ATLAS.getNinePatchRegion("textinputerror")
    card.pad(16f)

    // No content here, only the empty state

    val emptyLabel =
      getLabel(
        LocaleService.COMMON.get("currently_tracking_none"),
        "assets/ui/font/Tauri-Regular.ttf",
        DialogColors.TEXT_SECONDARY,
        14,
      )
    emptyLabel.setWrap(true)
    emptyLabel.setAlignment(com.badlogic.gdx.utils.Align.center)
    // The 400-pixel width gives the wrapped label something to break against, and the 40-pixel
    // padding on every side centers it in the card.
    card.add(emptyLabel).center().width(400f).pad(40f)
    return card
  }

  /**
   * Reduces milliseconds by integer division. Days and hours show two units, while minutes and
   * seconds show one; for example, 3,725,000 ms gives 3725 s, 62 min and 1 h, which is "1h 2m".
   * abs means a negative difference prints the same as a positive one.
   */
  private fun formatDuration(durationMillis: Long): String {
    val absDuration = abs(durationMillis)
    val seconds = absDuration / 1000
    val minutes = seconds / 60
    val hours = minutes / 60
    val days = hours / 24

    // The branches are checked from the largest unit down. Any value under 60 seconds, including
    // zero, ends as plain seconds such as "0s".
    return when {
      days > 0 -> "${days}d ${hours % 24}h"
      hours > 0 -> "${hours}h ${minutes % 60}m"
      minutes > 0 -> "${minutes}m"
      else -> "${seconds}s"
    }
  }

  // Share functionality
  private fun shareCurrentHunt() {
    // The chat dialog is fetched from ClientModule on each click rather than stored in the window.
    val chatDialog = ClientModule.getInstance(ChatDialog::class.java)
    // The current hunt needs no index, so null is passed.
    chatDialog.sendShinyTrackerShareRequest(NetworkProtocol.NetworkMessage.ShareType.CURRENT_HUNT, null)
  }

  private fun shareJournalEntry(idx: Int) {
    val chatDialog = ClientModule.getInstance(ChatDialog::class.java)
    // The index is the position of the entry in the message's journal list, captured when its card
    // was built.
    chatDialog.sendShinyTrackerShareRequest(NetworkProtocol.NetworkMessage.ShareType.JOURNAL_ENTRY, idx)
  }
}
