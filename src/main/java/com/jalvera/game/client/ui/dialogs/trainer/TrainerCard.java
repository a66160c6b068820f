/*
 * Builds and runs a non-modal trainer card window from a server trainer-card response and the
 * viewed player's info. build() sets up the window, its title bar and a side column of tab
 * buttons; each tab clears one shared content table and fills it with the main stats, party,
 * badges, journal, or either a customisation view (own card) or an achievement list (other
 * players). The journal tab lets the card's own player edit text, which is checked as it is typed
 * and sent over TCP. The new text becomes the shown journal only when updateJournal() is later
 * called.
 */
package com.jalvera.game.client.ui.dialogs.trainer;

import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox.SelectBoxStyle;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.IntArray;
import com.kotcrab.vis.ui.layout.DragPane;
import com.kotcrab.vis.ui.layout.DragPane.DefaultDragListener;
import com.kotcrab.vis.ui.widget.Draggable;
import com.kotcrab.vis.ui.widget.Tooltip;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisScrollPane;
import com.kotcrab.vis.ui.widget.VisSelectBox;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextArea;
import com.jalvera.common.achievements.AchievementData;
import com.jalvera.common.journal.JournalValidator;
import com.jalvera.common.language.CussWordFilter;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.TrainerCardAdventureStats;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.TrainerCardBadgeStats;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.TrainerCardPlayerStats;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.TrainerCardPokemon;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.TrainerCardRequestResponseMessageV2;
import com.jalvera.common.region.PBORegion;
import com.jalvera.common.utils.DateTimeProvider;
import com.jalvera.game.client.assets.data.PlayerStatisticsAndAchievementsDataWrapper;
import com.jalvera.game.client.entity.player.OurPlayer;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.map.MapManager;
import com.jalvera.game.client.network.NetworkService;
import com.jalvera.game.client.network.message.MessageFactory;
import com.jalvera.game.client.ui.dialogs.LocaleService;
import com.jalvera.game.client.ui.dialogs.PBOWindow;
import com.jalvera.game.client.ui.dialogs.PokemonUIUtils;
import com.jalvera.game.client.ui.dialogs.PokemonUIUtils.PokemonImage;
import com.jalvera.game.client.ui.dialogs.RectangularGridGroup;
import com.jalvera.game.client.ui.dialogs.UIUtils;
import com.jalvera.game.client.ui.dialogs.achievements.AchievementDataTable;
import com.jalvera.game.client.ui.widget.RadialSprite;
import com.jalvera.game.client.util.Consumer;
import com.jalvera.game.client.util.V2UI;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Holds the window plus the state that must survive tab switches: the committed journal text, the
 * text waiting to be confirmed, and the sprite and customisation views, which are torn down when
 * the window closes.
 */
class TrainerCard {
  private static final int PARTY_MAX_SIZE = 6;
  /**
   * Prefixed to every region name in the badge drop-down so the text sits inset from the box edge.
   */
  private static final String SELECT_BOX_INDENT = "  ";
  private static final NetworkService NETWORK_SERVICE = ClientModule.getInstance(NetworkService.class);
  private static final MessageFactory MESSAGE_FACTORY = ClientModule.getInstance(MessageFactory.class);
  private static final LabelStyle BUTTON_TEXT_STYLE = UIUtils.getLabelStyle("assets/ui/font/dosis_trade_house.ttf", Color.WHITE);
  private static final LabelStyle HEADER_STYLE_SMALL = UIUtils.getLabelStyle("assets/ui/font/tc_fonts/tc_default_small.ttf", Color.WHITE);
  private static final LabelStyle HEADER_STYLE_MEDIUM = UIUtils.getLabelStyle("assets/ui/font/tc_fonts/tc_default_medium.ttf", Color.WHITE);
  private static final LocaleService LOCALE_SERVICE = LocaleService.of("trainer_card");
  private static final DateTimeFormatter FORMAT = DateTimeFormat.forPattern("dd-MM-yyyy");
  /**
   * Owned by this card; build() attaches every child to it and the closing action clears them
   * again.
   */
  final PBOWindow window;
  private final PlayerStatisticsAndAchievementsDataWrapper achievementsData;
  private VisTable contentTable;
  private CustomisationTrainerCardView customisationTrainerCardView;
  /**
   * True only while the journal tab is shown; updateJournal() reads it to decide whether the
   * visible label and editor need refreshing.
   */
  private boolean isJournalViewVisible;
  /**
   * Journal text currently shown and used as the baseline for edits; the editor resets to it, and
   * the Update button stays disabled while the typed text equals it.
   */
  private String journal;
  private VisTable journalEditTable;
  private VisLabel journalLabel;
  private VisTextArea journalTextArea;
  private VisTable journalTextTable;
  /**
   * Text sent by the last Update press; it becomes the journal only when updateJournal() copies it
   * over.
   */
  private String newJournal;
  /**
   * At most one sprite stack is kept, so a rebuilt view can remove the previous one before adding
   * a new one.
   */
  private OptimizedPlayerSpriteStack spriteStack;

  TrainerCard(MapManager mapManager) {
    window = new PBOWindow(mapManager);
    // The achievement catalogue is loaded once per card and later maps achievement ids to display
    // data in the trophy view.
    achievementsData = UIUtils.getAsset("assets/achievement/achievement_data", PlayerStatisticsAndAchievementsDataWrapper.class);
  }

  /**
   * Call once per card. The cleanup action is added after the caller's closing action. It disposes
   * the customisation view and sprite stack only if they were ever created, then empties the
   * window.
   */
  void build(TrainerCardRequestResponseMessageV2 message, TrainerCardService.TrainerCardPlayerInfo trainerCardPlayerInfo, Runnable closingAction) {
    window.addClosingAction(closingAction);
    window.addClosingAction(new Runnable() {
      @Override
      public void run() {
        if (customisationTrainerCardView != null) {
          customisationTrainerCardView.dispose();
        }
        if (spriteStack != null) {
          spriteStack.remove();
        }
        window.clearChildren();
      }
    });
    // Styling and the title bar come before addContent so the tab column and content are added to
    // a window whose layout is already set up.
    styleWindow(message);
    populateTitleTable();
    addContent(trainerCardPlayerInfo, message);
    // A click anywhere in the window gives it keyboard focus, so the key handling on the window
    // works after a click. Cancelled clicks are skipped, which lets the journal text area keep
    // focus when it cancels its own click.
    window.addListener(new ClickListener() {
      @Override
      public void clicked(final InputEvent event, final float x, final float y) {
        if (!event.isCancelled()) {
          final Stage stage = window.getStage();
          stage.setKeyboardFocus(window);
          event.stop();
        }
      }
    });
  }

  /**
   * Commits newJournal as the shown journal. If the journal tab is open, it updates the label and
   * switches back from the editor to the read-only box, which also resets the editor text to the
   * new journal.
   */
  void updateJournal() {
    journal = newJournal;
    if (isJournalViewVisible) {
      journalLabel.setText(journal);
      updateJournalTableContents(true, false);
    }
  }

  /**
   * The journal is resolved before the tabs are built, because building the tab group already
   * renders the first tab. The content table takes the remaining space on the left, and a 48-pixel
   * tab column sits on the right after a 4-pixel gap.
   */
  private void addContent(final TrainerCardService.TrainerCardPlayerInfo trainerCardPlayerInfo, final TrainerCardRequestResponseMessageV2 message) {
    journal = getJournal(trainerCardPlayerInfo, message);
    contentTable = new VisTable();
    final VisTable tabsTable = buildTabsTableAndAddContentListener(contentTable, trainerCardPlayerInfo, message);
    window.add(contentTable).expand().top().left().padLeft(20F);
    window.add().width(4F);
    window.add(tabsTable).expandY().top().padTop(5F).width(48F).padRight(3F);
  }

  /**
   * The server's journal wins when present. Otherwise the own player sees a prompt to click and
   * edit, and anyone else sees the empty-journal text.
   */
  private String getJournal(TrainerCardService.TrainerCardPlayerInfo trainerCardPlayerInfo, TrainerCardRequestResponseMessageV2 message) {
    return message.hasJournal()
        ? message.getJournal()
        : trainerCardPlayerInfo.isSelf()
            ? LOCALE_SERVICE.get("click_to_edit")
            : LOCALE_SERVICE.get("empty_journal");
  }

  /**
   * Rebuilds the customisation view for the given player only if one is already open; the old view
   * is disposed before the new one is attached to the content table.
   */
  public void updateCustomisationView(final OurPlayer ourPlayer) {
    if (customisationTrainerCardView != null) {
      customisationTrainerCardView.dispose();
      customisationTrainerCardView = new CustomisationTrainerCardView(ourPlayer, contentTable);
    }
  }

  /**
   * Listeners are attached before the buttons join the group, and that order matters. A
   * ButtonGroup by default allows exactly one checked button, so adding the first button checks
   * it. That check fires its change listener, which renders the main view as the starting content.
   * The group also makes checking any tab uncheck the one before.
   */
  private VisTable buildTabsTableAndAddContentListener(final VisTable contentRoot, final TrainerCardService.TrainerCardPlayerInfo trainerCardPlayerInfo,
      final TrainerCardRequestResponseMessageV2 message) {
    final VisTable tabsTable = new VisTable();
    final VisTable root = new VisTable();
    final ButtonGroup<VisImageButton> tabButtonGroup = new ButtonGroup<>();
    final VisImageButton mainCardViewButton = UIUtils.getImageButtonWithStandardChecked("settings_tab");
    final VisImageButton partyViewButton = UIUtils.getImageButtonWithStandardChecked("settings_tab");
    final VisImageButton gymViewButton = UIUtils.getImageButtonWithStandardChecked("settings_tab");
    final VisImageButton journalViewButton = UIUtils.getImageButtonWithStandardChecked("settings_tab");
    addViewListener(mainCardViewButton, () -> {
      isJournalViewVisible = false;
      showMainView(contentRoot, trainerCardPlayerInfo, message);
    });
    addViewListener(partyViewButton, () -> {
      isJournalViewVisible = false;
      showPokemonView(contentRoot, message.getTrainerPokesList());
    });
    addViewListener(gymViewButton, () -> {
      isJournalViewVisible = false;
      showBadgeView(contentRoot, message.getTrainerCardPlayerStats().getTrainerCardBadgeStatsList());
    });
    addViewListener(journalViewButton, () -> {
      isJournalViewVisible = true;
      showJournalView(contentRoot, trainerCardPlayerInfo);
    });
    tabButtonGroup.add(mainCardViewButton);
    tabButtonGroup.add(partyViewButton);
    tabButtonGroup.add(gymViewButton);
    tabButtonGroup.add(journalViewButton);
    final VisImage mainIcon = new VisImage(UIUtils.getTextureRegion("trainer"));
    final VisImage pokemonTeamIcon = new VisImage(UIUtils.getTextureRegion("pokemons"));
    final VisImage gymIcon = new VisImage(UIUtils.getTextureRegion("gymbadges"));
    final VisImage journalIcon = new VisImage(UIUtils.getTextureRegion("journal"));
    root.add(getIconTableWithBackground(mainCardViewButton, mainIcon)).expandY().top().row();
    root.add(getIconTableWithBackground(partyViewButton, pokemonTeamIcon)).expandY().top().row();
    root.add(getIconTableWithBackground(gymViewButton, gymIcon)).expandY().top().row();
    root.add(getIconTableWithBackground(journalViewButton, journalIcon)).expandY().top().row();
    // The fifth tab depends on whose card it is, and it joins the same group so it is exclusive
    // with the other four.
    final VisImageButton customisationOrTrophyButton = getCustomisationOrAchievementButton(contentRoot, trainerCardPlayerInfo, root);
    tabButtonGroup.add(customisationOrTrophyButton);
    // Hands the window and all five tabs to the shared button-bar key handler, with a condition
    // that is always true and a key test that matches only keycode 61.
    UIUtils.applyKeyPressListenerOnButtonBar(window, () -> true, keycode -> 61 == keycode, tabButtonGroup);
    tabsTable.add(root).expandY().top().padLeft(5F).padTop(8F);
    return tabsTable;
  }

  /**
   * For the own player, this returns a tab that recreates the customisation view on every
   * selection, disposing any earlier one first. For others, it returns a tab that lists their
   * achievements. Both tabs use the same icon and are appended as the last row of the tab column.
   */
  private VisImageButton getCustomisationOrAchievementButton(VisTable contentRoot, TrainerCardService.TrainerCardPlayerInfo trainerCardPlayerInfo, VisTable root) {
    if (trainerCardPlayerInfo.isSelf()) {
      final VisImageButton customisationButton = UIUtils.getImageButtonWithStandardChecked("settings_tab");
      addViewListener(customisationButton, () -> {
        isJournalViewVisible = false;
        if (customisationTrainerCardView != null) {
          customisationTrainerCardView.dispose();
        }
        customisationTrainerCardView = new CustomisationTrainerCardView(trainerCardPlayerInfo.ourPlayer, contentRoot);
      });
      root.add(getIconTableWithBackground(customisationButton, new VisImage(UIUtils.getTextureRegion("customisation")))).expandY().top().row();
      return customisationButton;
    }
    final VisImageButton trophyButton = UIUtils.getImageButtonWithStandardChecked("settings_tab");
    addViewListener(trophyButton, () -> {
      isJournalViewVisible = false;
      showTrophyView(contentRoot, trainerCardPlayerInfo.achievements);
    });
    root.add(getIconTableWithBackground(trophyButton, new VisImage(UIUtils.getTextureRegion("customisation")))).expandY().top().row();
    return trophyButton;
  }

  /**
   * Replaces the window's standard cancel button with a custom close button in the title bar,
   * placed right of the gold title. Both close through window.close(), so the closing actions
   * registered in build() still run.
   */
  private void populateTitleTable() {
    final VisTable root = new VisTable();
    root.right();
    final VisTable dataContainer = new VisTable();
    dataContainer.add(UIUtils.getLabel(LOCALE_SERVICE.get("trainer_card_title"), "assets/ui/font/audiowide_outline.fnt", Color.GOLD)).center();
    final VisTable closeButtonAndIdContainer = new VisTable();
    final VisImageButton closeButton = UIUtils.getImageButtonWithoutChecked("party_close_button");
    closeButton.addListener(new ChangeListener() {
      @Override
      public void changed(final ChangeEvent event, final Actor actor) {
        window.close();
      }
    });
    closeButtonAndIdContainer.add().width(4F);
    closeButtonAndIdContainer.add(closeButton).expandX().right();
    root.add().height(10F).row();
    root.add(dataContainer).expandX().right();
    root.add(closeButtonAndIdContainer).expandX().right().padRight(12F);
    window.getCancelButton().remove();
    window.getTitleTable().add(root).expandX().fillX().left().expandY().center();
    // The extra top padding keeps the content clear of the custom title row.
    window.padTop(24F);
  }

  /**
   * The icon is placed inside the button itself so the whole icon area reacts to clicks and shows
   * the checked state.
   */
  private VisTable getIconTableWithBackground(final VisImageButton imageButton, final VisImage icon) {
    final VisTable root = new VisTable();
    imageButton.add(icon);
    root.add(imageButton);
    return root;
  }

  /**
   * A ChangeEvent fires both when a tab is checked and when the group unchecks it. The isChecked
   * test makes the task run only for the tab that became selected.
   */
  private void addViewListener(final VisImageButton button, final Runnable task) {
    button.addListener(new ChangeListener() {
      @Override
      public void changed(final ChangeEvent event, final Actor actor) {
        if (button.isChecked()) {
          task.run();
        }
      }
    });
  }

  /**
   * Builds the identity row (sprite, name, id, crew) above the adventure and battle stat boxes,
   * separated by an 8-pixel gap.
   */
  private void showMainView(final VisTable contentRoot, TrainerCardService.TrainerCardPlayerInfo trainerCardPlayerInfo, final TrainerCardRequestResponseMessageV2 message) {
    contentRoot.clear();
    VisTable contentTable = new VisTable();
    final VisTable topTable = buildMainViewTopTable(trainerCardPlayerInfo, message.getCrewName());
    final VisTable bottomTable = buildMainViewBottomTable(message);
    contentTable.add(topTable).row();
    contentTable.add().height(8F).row();
    contentTable.add(bottomTable).row();
    contentRoot.add(contentTable);
  }

  /**
   * Lists the given achievement ids in order, one row each with 4-pixel spacers. Ids with no entry
   * in the loaded catalogue are skipped. Scroll focus is set on the stage, so contentRoot must
   * already be on a stage when this runs.
   */
  private void showTrophyView(final VisTable contentRoot, IntArray achievements) {
    contentRoot.clear();
    final VisTable contentTable = new VisTable();
    final VisTable gridGroup = new VisTable();
    for (int i = 0; i < achievements.size; i++) {
      int achievementId = achievements.get(i);
      AchievementData achievementData = achievementsData.getAchievementData().get(achievementId);
      if (achievementData == null) {
        continue;
      }
      AchievementDataTable achievementDataTable = new AchievementDataTable(achievementData, true, false);
      gridGroup.add(achievementDataTable).row();
      gridGroup.add().height(4F).row();
    }
    final VisScrollPane scrollPane = UIUtils.getBasicScrollPane(gridGroup);
    contentTable.add(scrollPane).expandY().top();
    // Moves mouse-wheel scrolling to the list without needing a click first.
    contentRoot.getStage().setScrollFocus(scrollPane);
    contentRoot.add().height(20F).row();
    // A fixed 360x240 box keeps long lists inside the card and makes the scroll pane do the
    // scrolling.
    contentRoot.add(contentTable).width(360F).height(240F);
  }

  /**
   * Only a card whose type is SELF gets the editable journal. Everyone else gets the read-only
   * box. The stage is passed in because the journal table sets scroll focus on it.
   */
  private void showJournalView(final VisTable contentRoot, final TrainerCardService.TrainerCardPlayerInfo trainerCardPlayerInfo) {
    contentRoot.clear();
    final VisTable contentTable = new VisTable();
    final VisTable trainerImagesTable = buildTrainerImagesTable(trainerCardPlayerInfo);
    contentTable.add(trainerImagesTable).expandX().left().row();
    contentTable.add().height(12F).row();
    final VisTable journalTable = buildJournalTable(trainerCardPlayerInfo.trainerCardType == TrainerCardService.TrainerCardType.SELF, contentRoot.getStage());
    contentTable.add(journalTable).grow();
    contentRoot.add(contentTable);
  }

  /**
   * Stacks a read-only box and, for an editable card, a hidden editor on the same spot. Only one
   * of the two is meant to be visible at a time. Clicking the read box swaps in the editor. Escape
   * or Close swaps back and resets the text. Update sends the text and waits for updateJournal()
   * to commit it.
   */
  private VisTable buildJournalTable(final boolean canUpdate, final Stage stage) {
    final Stack rootStack = new Stack();
    journalTextTable = new VisTable();
    journalTextTable.setBackground(UIUtils.getTextureRegion("tc_journal_background_box"));
    final VisTable journalHolder = new VisTable();
    final LabelStyle labelStyle = UIUtils.getLabelStyle("assets/ui/font/tc_fonts/tc_default_12.ttf", Color.WHITE);
    // Enables libGDX colour markup on this style's font so tags in the journal text are drawn as
    // colours rather than shown as text.
    labelStyle.font.getData().markupEnabled = true;
    journalLabel = new VisLabel(journal, labelStyle);
    journalLabel.setWrap(true);
    // A fixed 300-pixel width lets the wrapped label grow in height inside the 330x100 scroll pane
    // instead of widening it.
    journalHolder.add(journalLabel).width(300F).expand().top().left();
    final VisScrollPane basicScrollPane = UIUtils.getBasicScrollPane(journalHolder);
    journalTextTable.add(basicScrollPane).width(330F).height(100F);
    rootStack.add(journalTextTable);
    if (canUpdate) {
      journalEditTable = new VisTable();
      journalEditTable.setBackground(UIUtils.getTextureRegion("tc_journal_background_box"));
      journalTextArea = new VisTextArea("", UIUtils.getTextFieldStyleWithoutBackground(
          UIUtils.<BitmapFont>getAsset("assets/ui/font/tc_fonts/tc_default_medium.ttf", BitmapFont.class)));
      // Cancelling the click keeps the window's own click listener from moving keyboard focus off
      // the text area.
      journalTextArea.addListener(new ClickListener() {
        @Override
        public void clicked(final InputEvent event, final float x, final float y) {
          journalTextArea.getStage().setKeyboardFocus(journalTextArea);
          event.cancel();
        }
      });
      journalEditTable.add(journalTextArea).width(330F).height(80F).row();
      final Button saveButton = new Button(UIUtils.getImageButtonStyleWithCheckedAsHoverButton("green_button", UIUtils::getTextureRegion));
      // The up drawable is set to the hover drawable so the button looks raised at rest. Removing
      // the checked drawable stops a click from leaving it looking pressed.
      saveButton.getStyle().up = saveButton.getStyle().over;
      saveButton.getStyle().checked = null;
      final VisImageButton closeButton = UIUtils.getImageButtonWithoutChecked("red_button", UIUtils::getTextureRegion);
      closeButton.getStyle().up = closeButton.getStyle().over;
      saveButton.add(new VisLabel(LOCALE_SERVICE.get("update"), BUTTON_TEXT_STYLE));
      closeButton.add(new VisLabel("Close", BUTTON_TEXT_STYLE));
      final VisTable buttonTable = new VisTable();
      buttonTable.add(saveButton, closeButton);
      journalEditTable.add(buttonTable);
      rootStack.add(journalEditTable);
      journalEditTable.setVisible(false);
      // Opening the editor first resets the text area to the committed journal through
      // updateJournalTableContents, then focuses it with the cursor at the end.
      journalTextTable.addListener(new ClickListener() {
        @Override
        public void clicked(final InputEvent event, final float x, final float y) {
          updateJournalTableContents(false, true);
          journalTextArea.focusField();
          journalTextArea.setCursorAtTextEnd();
        }
      });
      // Starts disabled because the editor opens with the unchanged journal text, which validation
      // also rejects.
      saveButton.setDisabled(true);
      // Escape leaves the editor and drops unsaved changes. Any other key revalidates the current
      // text, alongside the per-character text field listener below.
      journalTextArea.addListener(new InputListener() {
        @Override
        public boolean keyUp(final InputEvent event, final int keycode) {
          if (keycode == Keys.ESCAPE) {
            updateJournalTableContents(true, false);
          } else {
            final String text = journalTextArea.getText();
            validateAndUpdateButton(saveButton, text);
          }
          return super.keyUp(event, keycode);
        }
      });
      closeButton.addListener(new ChangeListener() {
        @Override
        public void changed(final ChangeEvent event, final Actor actor) {
          updateJournalTableContents(true, false);
        }
      });
      journalTextArea.setTextFieldListener((textField, character) -> {
        final String text = textField.getText();
        validateAndUpdateButton(saveButton, text);
      });
      // Sends the current text as a journal update and disables the button until the text is
      // edited again. The shown journal does not change here; only newJournal is recorded.
      saveButton.addListener(new ChangeListener() {
        @Override
        public void changed(final ChangeEvent event, final Actor actor) {
          newJournal = journalTextArea.getText();
          NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getTrainerCardJournalUpdateRequestMessage(journalTextArea.getText()));
          saveButton.setDisabled(true);
        }
      });
    }
    // The read-only scroll pane gets wheel focus as soon as the journal tab opens.
    stage.setScrollFocus(basicScrollPane);
    final VisTable root = new VisTable();
    root.add(rootStack);
    return root;
  }

  /**
   * Also overwrites the editor text with the committed journal, so reopening the editor never
   * shows abandoned edits. journalEditTable and journalTextArea are created only for an editable
   * journal view, so this must run only after such a view was built.
   */
  private void updateJournalTableContents(final boolean showJournalTextTable, final boolean showJournalEditTable) {
    journalTextTable.setVisible(showJournalTextTable);
    journalEditTable.setVisible(showJournalEditTable);
    journalTextArea.setText(journal);
  }

  /**
   * Checks run in order, and the first failure decides the result. Blank text and text equal to
   * the current journal just disable the button. Filtered words or an invalid length disable it
   * and swap in an explanatory tooltip. Only text that passes all four checks enables it and
   * clears the tooltip. For example, "   " is stopped at the blank check, before the word filter
   * ever runs.
   */
  private void validateAndUpdateButton(final Button saveButton, final String text) {
    if (StringUtils.isBlank(text)) {
      saveButton.setDisabled(true);
    } else if (text.equals(journal)) {
      saveButton.setDisabled(true);
    } else if (CussWordFilter.shouldNotPass(text)) {
      saveButton.setDisabled(true);
      Tooltip.removeTooltip(saveButton);
      UIUtils.setInformationToolTip(LOCALE_SERVICE.get("cuss_words"), saveButton);
    } else if (!JournalValidator.isValidLength(text)) {
      saveButton.setDisabled(true);
      Tooltip.removeTooltip(saveButton);
      // The length message is formatted with 200; the actual limit is whatever
      // JournalValidator.isValidLength applies.
      UIUtils.setInformationToolTip(LOCALE_SERVICE.get("journal_max_length", 200), saveButton);
    } else {
      saveButton.setDisabled(false);
      Tooltip.removeTooltip(saveButton);
    }
  }

  /**
   * Always draws six slots in two rows of three; the row break comes before index 3. With four
   * Pokémon, the first row is full, the second row has one filled slot and two empty ones, and any
   * entries past the sixth are not shown.
   */
  private void showPokemonView(final VisTable contentRoot, final List<TrainerCardPokemon> trainerCardPokemons) {
    contentRoot.clear();
    final VisTable contentTable = new VisTable();
    for (int i = 0; i < PARTY_MAX_SIZE; i++) {
      if (i == 3) {
        contentTable.row();
      }
      if (i < trainerCardPokemons.size()) {
        final TrainerCardPokemon trainerCardPokemon = trainerCardPokemons.get(i);
        contentTable.add(getPokemonCell(trainerCardPokemon)).pad(2F);
      } else {
        contentTable.add(getEmptyPokemonCell()).pad(2F);
      }
    }
    contentRoot.add(contentTable).padTop(20F);
  }

  private void showBadgeView(final VisTable contentRoot, final List<TrainerCardBadgeStats> badgeStats) {
    contentRoot.clear();
    final VisTable contentTable = buildBadgeTable(badgeStats);
    contentRoot.add(contentTable).expand().fill().top();
  }

  /**
   * Indexes the badge stats by region before any drawing. A region id that PBORegion.fromId cannot
   * resolve throws IllegalArgumentException. Two entries for the same region throw
   * IllegalStateException. The drop-down then rebuilds the badge area on each selection.
   */
  private VisTable buildBadgeTable(final List<TrainerCardBadgeStats> badgeStats) {
    final VisTable root = new VisTable();
    root.setBackground(UIUtils.getTextureRegion("tc_bc_back"));
    final Map<PBORegion, TrainerCardBadgeStats> badgesById = new HashMap<>();
    for (final TrainerCardBadgeStats stats : badgeStats) {
      final PBORegion pboRegion = PBORegion.fromId(stats.getRegion());
      if (pboRegion == null) {
        throw new IllegalArgumentException();
      }
      if (badgesById.put(pboRegion, stats) != null) {
        throw new IllegalStateException("Duplicate key");
      }
    }
    final VisTable badgeContentTable = new VisTable();
    final VisTable selectBoxTable = buildBadgeSelectBoxTable(region -> buildBadgeContentTable(region, badgeContentTable, badgesById));
    root.add().height(40F).row();
    root.add(selectBoxTable).expand().top().right().padRight(14F).row();
    root.add(badgeContentTable).expand().fill().top();
    return root;
  }

  /**
   * Clears the badge area and draws one image per earned badge, using textures named after the
   * lower-cased region name plus a 1-based index. A count of 3 loads "<region>_1" to "<region>_3",
   * and a region with no stats gives an empty grid.
   */
  private void buildBadgeContentTable(final PBORegion region, final VisTable root, final Map<PBORegion, TrainerCardBadgeStats> badges) {
    root.clear();
    final TrainerCardBadgeStats trainerCardBadgeStats = badges.get(region);
    final RectangularGridGroup rectangularGridGroup = new RectangularGridGroup(80, 80, 0);
    if (trainerCardBadgeStats != null) {
      for (int i = 1; i <= trainerCardBadgeStats.getBadges(); i++) {
        // Locale.ENGLISH keeps lower-casing the same on every system locale, so texture names do
        // not change with language settings.
        final VisImage image = new VisImage(UIUtils.getTextureRegion(region.getName().toLowerCase(Locale.ENGLISH) + "_" + i));
        rectangularGridGroup.addActor(new Container<>(image));
      }
    }
    final VisTable container = new VisTable();
    container.add(rectangularGridGroup).width(320F).height(170F).expand().top();
    root.add(container).expand().top();
  }

  /**
   * Offers four regions in a fixed order and starts on the region of the current map. SelectBox
   * falls back to its first item, SINNOH, when that region is not in the list. The explicit accept
   * after setSelected makes sure the badge grid is drawn even if the selection did not change and
   * so fired no change event, as when the current region is already the first item.
   */
  private VisTable buildBadgeSelectBoxTable(final Consumer<PBORegion> regionConsumer) {
    final VisTable root = new VisTable();
    final SelectBoxStyle selectBoxStyle = UIUtils.getSelectBoxStyle(
        HEADER_STYLE_MEDIUM.font, "tc_bc_dropdown",
        "tc_bc_dropdown_scroll", "tc_bc_dropdown_list");
    final VisSelectBox<PBORegion> regionVisSelectBox = new VisSelectBox<PBORegion>(selectBoxStyle) {
      @Override
      protected String toString(final PBORegion item) {
        return SELECT_BOX_INDENT + super.toString(item);
      }
    };
    // setItems already selects the first item, so the list must be filled before the selection is
    // set below.
    regionVisSelectBox.setItems(PBORegion.SINNOH, PBORegion.JVALOH, PBORegion.HOENN, PBORegion.KANTO);
    regionVisSelectBox.addListener(new ChangeListener() {
      @Override
      public void changed(final ChangeEvent event, final Actor actor) {
        final PBORegion selected = regionVisSelectBox.getSelected();
        regionConsumer.accept(selected);
      }
    });
    regionVisSelectBox.addListener(new ClickListener() {
      @Override
      public void clicked(final InputEvent event, final float x, final float y) {
        super.clicked(event, x, y);
      }
    });
    regionVisSelectBox.setSelected(ClientModule.getMapMapManager().getRegion());
    regionConsumer.accept(regionVisSelectBox.getSelected());
    root.add(regionVisSelectBox).expandX().width(111F).right();
    return root;
  }

  /**
   * Empty party slots keep the same background as filled ones so the grid holds its shape.
   */
  private Actor getEmptyPokemonCell() {
    final VisTable root = new VisTable();
    root.setBackground(UIUtils.getTextureRegion("tc_party_box_back"));
    return root;
  }

  /**
   * Overlays a level tag, anchored at the bottom with 2-pixel padding, on the front sprite for the
   * species, shiny and alpha flags. The whole cell is fixed at 114x114.
   */
  private Actor getPokemonCell(final TrainerCardPokemon trainerCardPokemon) {
    final VisTable root = new VisTable();
    root.setBackground(UIUtils.getTextureRegion("tc_party_box_back"));
    final Stack contentStack = new Stack();
    final PokemonImage pokemonImage = PokemonUIUtils.getPokemonImage(trainerCardPokemon.getPokedexNum(), trainerCardPokemon.getShiny(), trainerCardPokemon.getAlpha());
    final VisTable pokemonImageTable = new VisTable();
    pokemonImageTable.add(pokemonImage.getFront());
    contentStack.add(pokemonImageTable);
    final VisTable levelTableContent = new VisTable();
    levelTableContent.setBackground(UIUtils.getTextureRegion("tc_party_box_level_label"));
    levelTableContent.add(new VisLabel("Lv. " + trainerCardPokemon.getLevel(), HEADER_STYLE_SMALL));
    final VisTable levelTable = new VisTable();
    levelTable.bottom().padBottom(2F);
    levelTable.add(levelTableContent);
    contentStack.add(levelTable);
    root.add(contentStack).height(114F).width(114F).grow();
    return root;
  }

  /**
   * Places the adventure box left of the battle box with a 4-pixel gap.
   */
  private VisTable buildMainViewBottomTable(final TrainerCardRequestResponseMessageV2 message) {
    final VisTable root = new VisTable();
    final VisTable adventureStatsTable = buildAdventureStatsTable(message.getTrainerCardAdventureStats());
    final VisTable pvpStatsTable = buildBattleStatsTable(message.getTrainerCardPlayerStats());
    root.add(adventureStatsTable);
    root.add().width(4F);
    root.add(pvpStatsTable);
    return root;
  }

  /**
   * Victories, losses and disconnects are shown as plain numbers. Money goes through the shared
   * money formatter and is drawn in green rather than cyan.
   */
  private VisTable buildBattleStatsTable(final TrainerCardPlayerStats playerStats) {
    final VisTable root = new VisTable();
    root.setBackground(UIUtils.getTextureRegion("tc_pvp_stats_box"));
    final VisLabel battleStatsLabel = new VisLabel(LOCALE_SERVICE.get("battle_stats"), HEADER_STYLE_MEDIUM);
    battleStatsLabel.setColor(UIUtils.PBO_BLUE);
    battleStatsLabel.setWrap(true);
    root.add(battleStatsLabel).width(150F).expand().center().top().row();
    final VisTable content = new VisTable();
    addRowContent(content, HEADER_STYLE_SMALL, "total_victories", String.valueOf(playerStats.getTotalWins()), Color.CYAN);
    addRowContent(content, HEADER_STYLE_SMALL, "total_loss", String.valueOf(playerStats.getTotalLoss()), Color.CYAN);
    addRowContent(content, HEADER_STYLE_SMALL, "total_dc", String.valueOf(playerStats.getTotalDcs()), Color.CYAN);
    addRowContent(content, HEADER_STYLE_SMALL, "total_money", V2UI.getMoneyFormatter().format(playerStats.getMoney()), Color.GREEN);
    root.add(content).expand().center().fill();
    return root;
  }

  /**
   * The joined time is read from epoch milliseconds and printed as day-month-year. Playtime is
   * read in minutes and shown as whole days and hours.
   */
  private VisTable buildAdventureStatsTable(final TrainerCardAdventureStats adventureStats) {
    final VisTable root = new VisTable();
    root.setBackground(UIUtils.getTextureRegion("tc_adventure_stats_box"));
    final VisLabel adventureStatsLabel = new VisLabel(LOCALE_SERVICE.get("adventure_stats"), HEADER_STYLE_MEDIUM);
    adventureStatsLabel.setColor(UIUtils.PBO_BLUE);
    adventureStatsLabel.setWrap(true);
    root.add(adventureStatsLabel).width(150F).expand().center().top().row();
    final VisTable content = new VisTable();
    final LabelStyle headerStyleSmall = UIUtils.getLabelStyle("assets/ui/font/tc_fonts/tc_default_small.ttf", Color.WHITE);
    addRowContent(content, headerStyleSmall, "joined_date", FORMAT.print(DateTimeProvider.fromMillis(adventureStats.getJoinedEpochUtc())), Color.CYAN);
    addRowContent(content, headerStyleSmall, "playtime", convertToDaysHoursMinuteFormat(adventureStats.getTotalPlayMinutes()), Color.CYAN);
    addRowContent(content, headerStyleSmall, "unique_caught", String.valueOf(adventureStats.getUniqueCaughtPokemonCount()), Color.CYAN);
    addRowContent(content, headerStyleSmall, "unique_seen", String.valueOf(adventureStats.getUniqueSeenPokemonCount()), Color.CYAN);
    addRowContent(content, headerStyleSmall, "total_items_found", String.valueOf(0), Color.CYAN);
    root.add(content).expand().center().fill();
    return root;
  }

  /**
   * Looks up the title as a locale key, so callers pass keys, not display text.
   */
  private void addRowContent(VisTable content, LabelStyle headerStyleSmall, String title, String data, Color color) {
    content.add(getRowData(headerStyleSmall, LOCALE_SERVICE.get(title), String.valueOf(data), color)).expandX().fill().row();
  }

  /**
   * Puts the sprite panel beside the bio box, which is pushed down 12 pixels to line up with the
   * platform.
   */
  private VisTable buildMainViewTopTable(final TrainerCardService.TrainerCardPlayerInfo trainerCardPlayerInfo, final String guildName) {
    final VisTable root = new VisTable();
    final VisTable trainerImagesTable = buildTrainerImagesTable(trainerCardPlayerInfo);
    final VisTable trainerBioTable = buildBioTable(trainerCardPlayerInfo, guildName);
    root.add(trainerImagesTable);
    root.add().width(4F);
    root.add(trainerBioTable).padTop(12F);
    return root;
  }

  /**
   * Builds name, id and crew rows with 2-pixel spacers. The crew value comes straight from the
   * response.
   */
  private VisTable buildBioTable(final TrainerCardService.TrainerCardPlayerInfo trainerCardPlayerInfo, final String guildName) {
    final VisTable root = new VisTable();
    root.setBackground(UIUtils.getTextureRegion("tc_bio_background_box"));
    final VisTable nameRow = getRowData(HEADER_STYLE_MEDIUM, LOCALE_SERVICE.get("name"), trainerCardPlayerInfo.username, Color.CYAN);
    root.add(nameRow).expandX().fill().row();
    root.add().height(2F).row();
    final VisTable idRow = getRowData(HEADER_STYLE_MEDIUM, LOCALE_SERVICE.get("id"), String.valueOf(trainerCardPlayerInfo.id), Color.CYAN);
    root.add(idRow).expandX().fill().row();
    root.add().height(2F).row();
    final VisTable guildRow = getRowData(HEADER_STYLE_MEDIUM, LOCALE_SERVICE.get("guild"), guildName, Color.CYAN);
    root.add(guildRow).expandX().fill();
    return root;
  }

  /**
   * Puts the heading with a colon on the left and the right-aligned value in a 75-pixel slot. Long
   * values are cut with an ellipsis, and the tooltip still shows the full value.
   */
  private VisTable getRowData(final LabelStyle headingStyle, final String heading, final String data, final Color color) {
    final VisTable root = new VisTable();
    root.add().width(10F).left();
    root.add(new VisLabel(heading + ":", headingStyle)).expandX().left();
    final VisLabel dataLabel = new VisLabel(data, headingStyle);
    UIUtils.setInformationToolTip(data, dataLabel);
    dataLabel.setEllipsis(true);
    dataLabel.setColor(color);
    dataLabel.setAlignment(Align.right);
    root.add(dataLabel).expandX().width(75F).right().padRight(2F);
    root.add().width(12F).right();
    return root;
  }

  /**
   * Layers, bottom to top, the platform background, a radial experience ring set to angle 0, and
   * the player's static sprite. The sprite is offset 2 pixels from the top and right.
   */
  private VisTable buildTrainerImagesTable(final TrainerCardService.TrainerCardPlayerInfo trainerCardPlayerInfo) {
    final VisTable root = new VisTable();
    final Stack trainerVisualDataStack = new Stack();
    final VisTable emptyTable = new VisTable();
    emptyTable.setBackground(UIUtils.getTextureRegion("blank_background_playerplatform"));
    trainerVisualDataStack.add(emptyTable);
    final RadialSprite radialSprite = new RadialSprite(UIUtils.getTextureRegion("exp_bar_background").getRegion());
    radialSprite.setAngle(0);
    final VisImage expTable = new VisImage(radialSprite);
    trainerVisualDataStack.add(expTable);
    final VisTable spriteTable = getSpriteTable(trainerCardPlayerInfo);
    final VisTable spriteTableHolder = new VisTable();
    spriteTableHolder.add(spriteTable).padTop(2F).padRight(2F);
    trainerVisualDataStack.add(spriteTableHolder);
    root.add(trainerVisualDataStack);
    return root;
  }

  /**
   * Builds a level tag anchored to the bottom-right corner with the fixed text "Lv. 99".
   */
  private VisTable getTrainerLevelTable() {
    final VisTable typeIconTableHolder = new VisTable();
    typeIconTableHolder.bottom().right();
    final VisTable typeIconTable = new VisTable();
    typeIconTable.setBackground(UIUtils.getTextureRegion("tc_playerPlatform_level_background"));
    final VisLabel levelLabel = new VisLabel("Lv. 99", HEADER_STYLE_SMALL);
    levelLabel.setColor(UIUtils.PBO_BLUE);
    typeIconTable.add(levelLabel);
    typeIconTableHolder.add(typeIconTable);
    return typeIconTableHolder;
  }

  /**
   * Builds a type badge anchored to the bottom-left corner, always with the dragon type icon.
   */
  private VisTable getTypeIconTable() {
    final VisTable typeIconTableHolder = new VisTable();
    typeIconTableHolder.bottom().left();
    final VisTable typeIconTable = new VisTable();
    typeIconTable.setBackground(UIUtils.getTextureRegion("tc_playerPlatform_type_icon_background"));
    typeIconTable.add(new VisImage(UIUtils.getTextureRegion("tc_type_icon_dragon")));
    typeIconTableHolder.add(typeIconTable);
    return typeIconTableHolder;
  }

  /**
   * Each call replaces spriteStack. Any earlier stack is removed from its parent first, so
   * rebuilding the main or journal view never leaves the old one on screen.
   */
  private VisTable getSpriteTable(TrainerCardService.TrainerCardPlayerInfo trainerCardPlayerInfo) {
    final VisTable spriteTable = new VisTable();
    spriteTable.setBackground(UIUtils.getTextureRegion("tc_sprite_back_default"));
    if (spriteStack != null) {
      spriteStack.remove();
    }
    spriteStack = new OptimizedPlayerSpriteStack(trainerCardPlayerInfo.animation.getStaticSprite(), 1F);
    spriteTable.add(spriteStack);
    return spriteTable;
  }

  /**
   * The window is non-modal, so the rest of the game UI stays usable, and Escape closes it. It is
   * packed before content is added.
   */
  private void styleWindow(final TrainerCardRequestResponseMessageV2 message) {
    window.setUpBasicStyle(new TextureRegionDrawable(UIUtils.getTextureRegion("tc_back_self")));
    window.setModal(false);
    window.getTitleTable().padRight(4F).padTop(4F);
    window.pack();
    window.closeOnEscape();
  }

  private static String getStyle(final TrainerCardRequestResponseMessageV2 message) {
    return "default";
  }

  private static String convertToDaysHoursMinuteFormat(int original) {
    // Input is in minutes. Days are minutes / 24 / 60, which is the same as minutes / 1440, and
    // hours are minutes / 60 mod 24. For 3000 minutes, 3000 / 24 = 125 and 125 / 60 = 2 days; 3000
    // / 60 = 50 and 50 mod 24 = 2 hours, giving "2 Days, 2 Hours". Leftover minutes are dropped.
    return (original / 24) / 60 + " Days, " + (original / 60 % 24) + " Hours";
  }

  /**
   * Fades the window out through PBOWindow.fadeOut().
   */
  public void close() {
    window.fadeOut();
  }

  /**
   * Wraps a DragPane over an 80x80 grid with 2-pixel spacing, with a draggable set on the pane.
   */
  static class DragAndDrop {
    private final DragPane tabsPane = new DragPane(new RectangularGridGroup(80, 80, 2));

    DragAndDrop() {
      // childrenOnly lets the tiles receive touches while the pane's own background ignores them.
      // The pane's listener answers false for every actor.
      tabsPane.setTouchable(Touchable.childrenOnly);
      tabsPane.setListener((dragPane, actor) -> false);
      final Draggable draggable = new Draggable();
      // While an item is dragged, the original is hidden, the drag may leave the pane, input is
      // blocked, and nothing fades because the fading time is zero.
      draggable.setInvisibleWhenDragged(true);
      draggable.setKeepWithinParent(false);
      draggable.setBlockInput(true);
      draggable.setFadingTime(0);
      draggable.setListener(new DefaultDragListener());
      tabsPane.setDraggable(draggable);
    }

    DragPane getTabsPane() {
      return tabsPane;
    }
  }
}
