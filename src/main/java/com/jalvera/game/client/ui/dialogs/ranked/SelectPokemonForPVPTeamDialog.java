/*
 * Builds a window for assembling a PvP team from the player's box Pokémon: a team name field, a
 * tier dropdown and a box dropdown sit above a scrollable grid of box buttons, and clicking a grid
 * button copies it into the selected row below, up to six. Changing the box sends a request over
 * TCP, and updateView rebuilds the grid from a new response while keeping the scroll position.
 * Buttons in the selected row open a popup that removes them or swaps them to the front. Confirm
 * checks the name and the selection, then sends a save or an edit request built from the selected
 * row's order and closes the window.
 */
package com.jalvera.game.client.ui.dialogs.ranked;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.kotcrab.vis.ui.layout.DragPane;
import com.kotcrab.vis.ui.util.form.FormInputValidator;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisScrollPane;
import com.kotcrab.vis.ui.widget.VisSelectBox;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisValidatableTextField;
import com.jalvera.common.battle.BattleTier;
import com.jalvera.common.data.Rarity;
import com.jalvera.common.network.message.NetworkProtocol;
import com.jalvera.game.client.entity.player.Gender;
import com.jalvera.game.client.entity.pokemon.StatsFactoryKt;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.network.NetworkService;
import com.jalvera.game.client.network.message.MessageFactory;
import com.jalvera.game.client.ui.dialogs.ItemUIUtils;
import com.jalvera.game.client.ui.dialogs.LocaleService;
import com.jalvera.game.client.ui.dialogs.PBOWindow;
import com.jalvera.game.client.ui.dialogs.PokemonUIUtils;
import com.jalvera.game.client.ui.dialogs.RectangularGridGroup;
import com.jalvera.game.client.ui.dialogs.UIUtils;
import com.jalvera.game.client.ui.dialogs.trade.PokemonHoverDialogBuilder;
import com.jalvera.game.client.util.DialogUtilsKt;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectPokemonForPVPTeamDialog extends PBOWindow {
  /**
   * Maps a nature name to a hex colour string for the nature label on each button; it is filled by
   * the static block at the end of the class, and a nature with no entry is drawn in white.
   */
  private static final Map<String, String> NATURE_COLOR_MAP = new HashMap<>();
  private static final LocaleService LOCALE_SERVICE = LocaleService.of("ranked");
  private static final NetworkService NETWORK_SERVICE = ClientModule.getInstance(NetworkService.class);
  private static final MessageFactory MESSAGE_FACTORY = ClientModule.getInstance(MessageFactory.class);
  /**
   * Enforced in three places: the text field's max length, the confirm check (rejects more than 25
   * characters) and the field validator (accepts 1 to 24 characters).
   */
  private static final int MAX_TEAM_NAME_LENGTH = 25;
  /**
   * Left padding given to every cell of the selected row; each code path that re-adds buttons to
   * that row uses it, so the spacing stays the same after a remove or a reorder.
   */
  private static final float PADDING_FOR_POKE_BUTTON_IN_SELECTED_AREA = 9;
  private final Array<PlayerBoxMetaData> playerBoxMetaDataList = new Array<>();
  /**
   * The selected team row; it must hold only PVPBoxPokemonButton children, because confirm, the
   * duplicate check and the popup all cast its children to that type, and the child order is the
   * order of the IDs sent on confirm.
   */
  private final VisTable selectedPokemonTable = new VisTable();
  /**
   * Tier values offered by the caller; the tier dropdown is built from them, skipping RANDOM.
   */
  private final Array<LadderDialog.BattleTierSelectBoxValue> tiersEnabled;
  /**
   * Holder for the grid area; updateBoxAreaTable clears it and puts a freshly built scroll pane
   * into it on every box load.
   */
  private final Stack boxAreaTable;
  /**
   * True when the response mode is the edit mode; it picks the title, the pre-filling of name,
   * tier and team, and whether confirm sends an edit or a new-team save request.
   */
  private final boolean isEditingTeam;
  private final VisSelectBox<LadderDialog.BattleTierSelectBoxValue> battleTierSelectBox;
  private final VisValidatableTextField teamNameTextField;
  /**
   * Not final because each grid rebuild replaces it; updateView reads the previous instance to
   * carry its scroll offsets over to the new one.
   */
  private VisScrollPane scrollPane;

  public SelectPokemonForPVPTeamDialog(
          NetworkProtocol.NetworkMessage.GetAllBoxPokemonsForPVPTeamResponseMessage message,
          Array<LadderDialog.BattleTierSelectBoxValue> tiersEnabled
  ) {
    // Assigned before createTierDropdown runs, because that method iterates tiersEnabled; the two
    // widgets are likewise built before createDialog, which places them in the header row.
    this.tiersEnabled = tiersEnabled;
    boxAreaTable = new Stack();
    isEditingTeam = message.getMode() == NetworkProtocol.NetworkMessage.GetAllBoxPokemonForPVPTeamMode.GetAllBoxPokemonForPVPTeamEdit;

    battleTierSelectBox = createTierDropdown();
    teamNameTextField = createTeamNameField();

    createDialog(message);
  }

  /**
   * Adds all content first and then applies the popup window style to the finished window.
   */
  public void createDialog(NetworkProtocol.NetworkMessage.GetAllBoxPokemonsForPVPTeamResponseMessage message) {
    addContent(message);
    DialogUtilsKt.applyStyleToNinePatchPopupWindow(this);
  }

  /**
   * Builds the header row and the box grid from the response's box data, the selected row with
   * confirm and clear buttons below it, and the title; in edit mode it then pre-fills the name,
   * the tier and the existing team members.
   */
  public void addContent(NetworkProtocol.NetworkMessage.GetAllBoxPokemonsForPVPTeamResponseMessage message) {
    VisTable root = new VisTable();

    VisTable topTable = new VisTable();
    NetworkProtocol.NetworkMessage.BoxInitMessage boxInitMessage = message.getBoxInitMessage();

    updateBoxAreaTable(boxInitMessage);

    topTable.add(createNextPreviousTable(boxInitMessage)).row();
    topTable.add(boxAreaTable);

    VisTable bottomTable = new VisTable();
    bottomTable.setBackground(UIUtils.getNinePatch("sidebar_background"));

    VisLabel confirmLabel = UIUtils.getLabel(LOCALE_SERVICE.get("confirm"), "assets/ui/font/Dosis-Bold.ttf", Color.WHITE);
    VisImageButton confirmButton = new VisImageButton(UIUtils.getImageButtonStyleWithCheckedAsHoverButton("fancy_button_green"));
    confirmButton.add(confirmLabel);
    confirmButton.addListener(new ChangeListener() {
      @Override
      public void changed(ChangeEvent changeEvent, Actor actor) {
        // Checks run in order: empty name, name too long, then empty selection; each failure shows
        // a notification and leaves the window open.
        if (teamNameTextField.isEmpty()) {
          ClientModule.getClientNotificationService().showNotification(LOCALE_SERVICE.get("empty_pvp_team_name"));
          return;
        }
        if (teamNameTextField.getText().length() > MAX_TEAM_NAME_LENGTH) {
          ClientModule.getClientNotificationService().showNotification(LOCALE_SERVICE.get("too_long_pvp_team_name"));
          return;
        }

        Array<NetworkProtocol.NetworkMessage.PVPTeamPokemonWithBoxNumber> pokemonIDs = new Array<>();

        // Collects one ID per selected button in row order, so the first child, the one placed
        // there by make leader, is the first ID sent.
        for (Actor actor1 : selectedPokemonTable.getChildren()) {
          PVPBoxPokemonButton pokeDetails = (PVPBoxPokemonButton) actor1;
          pokemonIDs.add(NetworkProtocol.NetworkMessage.PVPTeamPokemonWithBoxNumber.newBuilder()
                  .setPokemonId(pokeDetails.pokeDetails.getId()).build());
        }

        if (pokemonIDs.isEmpty()) {
          ClientModule.getClientNotificationService().showNotification(LOCALE_SERVICE.get("no_pokemon_selected"));
          return;
        }


        if (!isEditingTeam) {
          NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getSavePVPTeamRequestMessage(
                  teamNameTextField.getText(),
                  pokemonIDs,
                  battleTierSelectBox.getSelected().getBattleTier()
          ));
          close();
        } else {
          NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getEditPVPTeamSaveRequestMessage(
                          teamNameTextField.getText(),
                          pokemonIDs,
                          battleTierSelectBox.getSelected().getBattleTier(),
                          message.getPvpTeamToBeChangedData().getId()
                  )
          );
          close();
        }


      }
    });

    VisLabel clearLabel = UIUtils.getLabel(LOCALE_SERVICE.get("clear"), "assets/ui/font/Dosis-Bold.ttf", Color.WHITE);
    VisImageButton clearButton = new VisImageButton(UIUtils.getImageButtonStyleWithCheckedAsHoverButton("fancy_button_red"));
    clearButton.stack(clearLabel);
    clearButton.addListener(new ChangeListener() {
      @Override
      public void changed(ChangeEvent changeEvent, Actor actor) {
        // Removes every selected button along with its cells, so the next pick starts again at the
        // left of the row.
        selectedPokemonTable.clear();
      }
    });

    VisTable confirmAndClearTable = new VisTable();

    confirmAndClearTable.add(confirmButton).width(60);
    confirmAndClearTable.add().width(8);
    confirmAndClearTable.add(clearButton).width(60);

    selectedPokemonTable.left();
    bottomTable.add(selectedPokemonTable).width(450).expandY().left();
    bottomTable.row();

    root.add().height(6).row();
    root.add(topTable).height(450).width(490).row();
    root.add(bottomTable).height(70).width(462).padRight(8).row();
    root.add().height(4).row();
    root.add(confirmAndClearTable);
    root.add().height(4).row();
    add(root).expand().fill();

    addTitleInCenter(UIUtils.getLabel(isEditingTeam ? LOCALE_SERVICE.get("edit_pvp_team") : LOCALE_SERVICE.get("create_pvp_team"), "assets/ui/font/audiowide_12_outline.fnt", Color.GOLD), root);

    if (isEditingTeam) {
      NetworkProtocol.NetworkMessage.PVPTeamData pvpTeamToBeChangedData = message.getPvpTeamToBeChangedData();
      // Builds a fresh select box value for the team's stored tier; libGDX SelectBox only selects
      // an item found among its items by equality and otherwise falls back to the first item.
      LadderDialog.BattleTierSelectBoxValue selectBoxValueToSet = new LadderDialog.BattleTierSelectBoxValue(BattleTier.Companion.get(pvpTeamToBeChangedData.getTierId()));
      teamNameTextField.setText(pvpTeamToBeChangedData.getName());
      battleTierSelectBox.setSelected(selectBoxValueToSet);

      // Each existing member gets a selected-row button with the remove and make-leader popup,
      // added in the order the server sent them.
      for (NetworkProtocol.NetworkMessage.BoxPokemonDetailMessage pvpTeamPokemonData : pvpTeamToBeChangedData.getPokemonsList()) {
        PVPBoxPokemonButton pvpBoxPokemonButton = getPvpBoxPokemonButton(pvpTeamPokemonData);
        selectedPokemonTable.add(pvpBoxPokemonButton).left().padLeft(PADDING_FOR_POKE_BUTTON_IN_SELECTED_AREA);
      }
    }
  }

  /**
   * Wraps the detail message in a button whose click opens the quick action popup; the popup is
   * added to the stage and then positioned relative to this button.
   */
  private PVPBoxPokemonButton getPvpBoxPokemonButton(NetworkProtocol.NetworkMessage.BoxPokemonDetailMessage pvpTeamPokemonData) {
    PVPBoxPokemonButton pvpBoxPokemonButton = new PVPBoxPokemonButton(pvpTeamPokemonData);
    pvpBoxPokemonButton.addListener(new ChangeListener() {
      @Override
      public void changed(ChangeEvent event, Actor actor) {
        SelectedPVPPokemonQuickActionPopup selectedPVPPokemonQuickActionPopup = new SelectedPVPPokemonQuickActionPopup(pvpBoxPokemonButton);
        getStage().addActor(selectedPVPPokemonQuickActionPopup);
        DialogUtilsKt.positionBasedOnTarget(selectedPVPPokemonQuickActionPopup, pvpBoxPokemonButton);
      }
    });

    return pvpBoxPokemonButton;
  }

  private boolean isBattleTierPresent(BattleTier selected) {
    for (BattleTier battleTier : BattleTier.getEntries()) {
      if (selected.getId() == battleTier.getId()) {
        return true;
      }
    }

    return false;
  }

  /**
   * Rebuilds playerBoxMetaDataList from the box metadata and lays out the header: name field, tier
   * dropdown, spacer, then the box dropdown.
   */
  private VisTable createNextPreviousTable(NetworkProtocol.NetworkMessage.BoxInitMessage boxInitMessage) {
    playerBoxMetaDataList.clear();

    VisTable root = new VisTable();
    VisTable container = new VisTable();

    // Clearing the list first keeps a second call from duplicating box entries in the dropdown.
    for (int i = 0; i < boxInitMessage.getPlayerBoxMetaDataListList().size(); i++) {
      NetworkProtocol.NetworkMessage.PlayerBoxMetaData playerBoxMetaData = boxInitMessage.getPlayerBoxMetaDataListList().get(i);
      playerBoxMetaDataList.add(new PlayerBoxMetaData(playerBoxMetaData.getBoxIndex(), playerBoxMetaData.getBoxName()));
    }

    VisSelectBox<PlayerBoxMetaData> boxDropdown = new VisSelectBox<>(UIUtils.getDefaultMiniSelectBoxStyle());
    boxDropdown.setItems(playerBoxMetaDataList);
    boxDropdown.setMaxListCount(50);
    boxDropdown.addListener(new ChangeListener() {
      @Override
      public void changed(ChangeEvent event, Actor actor) {
        var selected = boxDropdown.getSelected();
        // Selecting a box asks the server for that box's Pokémon by box number; the grid itself
        // changes only when updateView is given a response.
        NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getBoxPokemonForPVPTeamMessage(selected.boxNum));
      }
    });

    teamNameTextField.setMaxLength(MAX_TEAM_NAME_LENGTH);
    teamNameTextField.setMessageText(LOCALE_SERVICE.get("team_name"));

    container.add(teamNameTextField).height(25).width(100).padRight(12);
    container.add(battleTierSelectBox).width(100);
    container.add().width(20);
    container.add(boxDropdown).width(100).padRight(20);

    root.add(container);

    return root;
  }

  /**
   * Must be called after the constructor, since it reads the previous scrollPane. The new pane is
   * laid out before the offsets are set so that its scroll limits are known; without the layout
   * the restored offsets would be limited by a pane that has not yet been sized.
   */
  public void updateView(NetworkProtocol.NetworkMessage.GetAllBoxPokemonsForPVPTeamResponseMessage message) {
    VisScrollPane oldScrollPane = scrollPane;
    updateBoxAreaTable(message.getBoxInitMessage());

    scrollPane.layout();
    scrollPane.setScrollX(oldScrollPane.getScrollX());
    scrollPane.setScrollY(oldScrollPane.getScrollY());
    scrollPane.updateVisualScroll();
  }

  /**
   * Discards the old grid and builds one button per box Pokémon inside a new scroll pane, which
   * replaces the scrollPane field.
   */
  private void updateBoxAreaTable(NetworkProtocol.NetworkMessage.BoxInitMessage boxInitMessage) {
    boxAreaTable.clear();

    RectangularGridGroup widgetGroup = new RectangularGridGroup(70, 70, 6);
    DragPane tabsPane = new DragPane(widgetGroup);

    List<NetworkProtocol.NetworkMessage.BoxPokemonDetailMessage> boxPokemonList
            = boxInitMessage.getBoxPokemonsList();

    // The loop counts from 1 and reads element i - 1, so i only serves as the insertion index and
    // the buttons follow the list order.
    for (int i = 1; i <= boxPokemonList.size(); i++) {
      NetworkProtocol.NetworkMessage.BoxPokemonDetailMessage boxPokemonDetailMessage = boxPokemonList.get(i - 1);
      PVPBoxPokemonButton actorPokemon = buildPokemonActor(boxPokemonDetailMessage);
      actorPokemon.addListener(new ChangeListener() {
        @Override
        public void changed(ChangeEvent changeEvent, Actor actor) {
          // Clicking a grid button builds a separate selected-row button for the same Pokémon, so
          // the grid keeps its own button and only the copy gets the quick action popup.
          PVPBoxPokemonButton pvpTeamPokemonButton = getPvpBoxPokemonButton(boxPokemonDetailMessage);

          // The size check allows at most six: with five children 5 <= 5 passes and the sixth is
          // added, with six it fails. A Pokémon already in the row, matched by ID, is ignored.
          if (selectedPokemonTable.getChildren().size <= 5 && !isPokemonPresentInSelected(pvpTeamPokemonButton)) {
            selectedPokemonTable.add(pvpTeamPokemonButton).left().padLeft(PADDING_FOR_POKE_BUTTON_IN_SELECTED_AREA);
          }
        }
      });
      tabsPane.addActorAt(i, actorPokemon);
    }

    scrollPane = new VisScrollPane(widgetGroup);
    UIUtils.applyScrollPaneStyle(scrollPane);

    VisTable container = new VisTable();
    container.add().height(10).row();
    container.add(scrollPane)
            .height(400)
            .width(485)
            .padLeft(12)
            .padRight(12);

    boxAreaTable.add(container);
  }

  /**
   * Compares Pokémon IDs rather than button instances, because every click builds a new button for
   * the same Pokémon.
   */
  private boolean isPokemonPresentInSelected(PVPBoxPokemonButton actorPokemon2) {
    for (Actor actor : selectedPokemonTable.getChildren()) {
      PVPBoxPokemonButton actor1 = (PVPBoxPokemonButton) actor;
      if (actor1.pokeDetails.getId() == actorPokemon2.pokeDetails.getId()) {
        return true;
      }
    }

    return false;
  }

  private PVPBoxPokemonButton buildPokemonActor(NetworkProtocol.NetworkMessage.BoxPokemonDetailMessage box) {
    return new PVPBoxPokemonButton(box);
  }

  /**
   * Lists every enabled tier except RANDOM and preselects OU. If no item equals the new OU value,
   * the select box keeps its first item instead.
   */
  private VisSelectBox<LadderDialog.BattleTierSelectBoxValue> createTierDropdown() {
    SelectBox.SelectBoxStyle dropdownStyle = UIUtils.getDefaultSelectBoxStyle(UIUtils.getFont("assets/ui/font/Dosis-Bold.ttf"));

    VisSelectBox<LadderDialog.BattleTierSelectBoxValue> tierDropDown = new VisSelectBox<>(dropdownStyle);
    Array<LadderDialog.BattleTierSelectBoxValue> battleTierArray = new Array<>();
    for (LadderDialog.BattleTierSelectBoxValue battleTier : tiersEnabled) {
      if (battleTier.getBattleTier() == BattleTier.RANDOM) {
        continue;
      }

      battleTierArray.add(battleTier);
    }
    tierDropDown.setItems(battleTierArray);
    tierDropDown.setSelected(new LadderDialog.BattleTierSelectBoxValue(BattleTier.OU));

    return tierDropDown;
  }

  private VisValidatableTextField createTeamNameField() {
    VisValidatableTextField teamNameTextField = new VisValidatableTextField("", UIUtils.getTextFieldStyleWithoutBackground("assets/ui/font/tc_fonts/tc_default_small.ttf"));
    teamNameTextField.getStyle().background = UIUtils.getNinePatch("tooltip_blue");
    teamNameTextField.getStyle().background.setLeftWidth(5);
    teamNameTextField.setMessageText(LOCALE_SERVICE.get("team_name"));
    // The validator marks the field invalid unless the text is non-empty and shorter than
    // MAX_TEAM_NAME_LENGTH, so 1 to 24 characters pass; confirm does its own checks and does not
    // consult it.
    teamNameTextField.addValidator(new FormInputValidator(LOCALE_SERVICE.get("id_not_valid")) {
      @Override

      protected boolean validate(String input) {
        return !input.isEmpty() && input.length() < MAX_TEAM_NAME_LENGTH;
      }
    });

    return teamNameTextField;
  }

  /**
   * Dropdown entry that pairs a box number with its display name; the box number is what gets sent
   * when the entry is chosen.
   */
  private static class PlayerBoxMetaData {
    private final int boxNum;
    private final String boxName;

    private PlayerBoxMetaData(int boxNum, String boxName) {
      this.boxNum = boxNum;
      this.boxName = boxName;
    }

    @Override
    public String toString() {
      // libGDX SelectBox draws an item using its toString, so the dropdown shows the box name.
      return boxName;
    }
  }

  /**
   * Small popup beside a selected-row button offering make leader and remove; it is sized with
   * pack and set to close when a click lands outside it.
   */
  private static class SelectedPVPPokemonQuickActionPopup extends PBOWindow {
    private final Actor pokemonActor;

    public SelectedPVPPokemonQuickActionPopup(
            Actor pokemonActor
    ) {
      this.pokemonActor = pokemonActor;
      setBackground(UIUtils.getNinePatch("tooltip_green"));
      VisTable contentTable = createContentTable();

      add().height(6).row();
      add(contentTable);
      pad(12);

      DialogUtilsKt.applyStyleToNinePatchPopupWindow(this);

      pack();
      closeDialogWhenClickedOutside();
    }

    private VisTable createContentTable() {
      VisTable root = new VisTable();

      VisImageButton removeButton = UIUtils.getTintedButton(Color.GREEN, false);
      removeButton.add(UIUtils.getLabel(LOCALE_SERVICE.get("remove"),
              "assets/ui/font/Dosis-Bold.ttf", Color.WHITE));
      removeButton.addListener(new ChangeListener() {
                                 @Override
                                 public void changed(ChangeEvent event, Actor actor) {
                                   // The parent is the selected row while the button sits in it;
                                   // removing the actor leaves its cell behind, so the remaining
                                   // children are re-added to fresh padded cells to close the gap
                                   // before the popup closes.
                                   VisTable parent = (VisTable) pokemonActor.getParent();

                                   pokemonActor.remove();
                                   if (parent != null) {
                                     Array<Actor> children = new Array<>(parent.getChildren());
                                     parent.clearChildren();
                                     for (Actor child : children) {
                                       parent.add(child).left().padLeft(PADDING_FOR_POKE_BUTTON_IN_SELECTED_AREA);
                                     }
                                     parent.layout();
                                     remove();
                                   }

                                   remove();
                                 }
                               }
      );

      VisImageButton makeLeader = UIUtils.getTintedButton(Color.GREEN, false);
      makeLeader.add(UIUtils.getLabel(LOCALE_SERVICE.get("make_leader"),
              "assets/ui/font/Dosis-Bold.ttf", Color.WHITE));

      makeLeader.addListener(new ChangeListener() {
                               @Override
                               public void changed(ChangeEvent event, Actor actor) {
                                 // Copies the row's children, swaps the chosen one with index 0
                                 // and re-adds them all, so the row keeps its order apart from
                                 // those two. Example: A, B, C with C as the choice becomes C, B,
                                 // A.
                                 VisTable parent = (VisTable) pokemonActor.getParent();

                                 if (parent != null) {
                                   Array<Actor> children = new Array<>(parent.getChildren());

                                   int indexFirstActor = 0;
                                   int indexPokemonActor = children.indexOf(pokemonActor, true);
                                   children.swap(indexFirstActor, indexPokemonActor);
                                   parent.clearChildren();

                                   for (Actor child : children) {
                                     parent.add(child).left().padLeft(PADDING_FOR_POKE_BUTTON_IN_SELECTED_AREA);
                                   }
                                   parent.layout();
                                   remove();
                                 }
                               }
                             }
      );

      root.add(makeLeader).width(80).row();
      root.add().height(4).row();
      root.add(removeButton).width(80).row();
      return root;
    }
  }

  /**
   * Square button for one box Pokémon built as a Stack of layers: a fixed 64 by 64 spacer, the
   * icon with a held item marker, and the gender, name, nature and level labels, plus a hover
   * tooltip with full details.
   */
  public static class PVPBoxPokemonButton extends VisImageButton {
    private final NetworkProtocol.NetworkMessage.BoxPokemonDetailMessage pokeDetails;

    public PVPBoxPokemonButton(
            NetworkProtocol.NetworkMessage.BoxPokemonDetailMessage pokeDetails
    ) {
      super(UIUtils.getTintedButtonStyle(UIUtils.PBO_BLUE, false));

      this.pokeDetails = pokeDetails;

      // Clears the checked drawable so the button's checked state shows no drawable of its own.
      getStyle().checked = null;

      VisTable container = new VisTable();
      Stack stackOfAll = new Stack();

      VisTable sizing = new VisTable();
      sizing.add().width(64).height(64);

      // An empty 64 by 64 cell sets the stack's minimum size so the overlaid layers share the same
      // square.
      stackOfAll.add(sizing); // sizing padding

      addPokemonImage(stackOfAll); // 2nd level stack
      addPokemonInformation(stackOfAll);// 2nd level stack
      addTooltip();
      container.add(stackOfAll);
      add(container);
    }

    private void addPokemonInformation(Stack container) {
      row();
      Stack root = new Stack();

      VisTable genderTable = new VisTable();
      genderTable.add(new VisImage(
              UIUtils.getTextureRegion(Gender.values()[pokeDetails.getGender()] == Gender.MALE ? "male_icon" : "female_icon")));
      genderTable.bottom().left();
      root.add(genderTable);

      VisTable nameTable = new VisTable();
      Label nameLabel = UIUtils.getLabel(PokemonUIUtils.getName(pokeDetails.getPokedexNum()), "assets/ui/font/Dosis-Bold.ttf", Color.WHITE);
      nameLabel.setEllipsis(true);
      nameLabel.setAlignment(Align.center);
      nameTable.add(nameLabel).width(60).row();
      nameTable.bottom().padBottom(12);
      root.add(nameTable);

      // Looks up the nature's colour and parses it with Color.valueOf; a nature not found in the
      // map falls back to white.
      String colorCode = NATURE_COLOR_MAP.get(pokeDetails.getNature());
      VisTable natureTable = new VisTable();
      VisLabel natureLabel = UIUtils.getLabel(pokeDetails.getNature(), "assets/ui/font/Dosis-Bold.ttf", colorCode == null ? Color.WHITE : Color.valueOf(colorCode));
      natureLabel.setAlignment(Align.center);
      natureTable.add(natureLabel).width(60);
      natureTable.bottom();
      root.add(natureTable);

      VisTable levelTable = new VisTable();
      levelTable.add(UIUtils.getLabel("Lv. " + pokeDetails.getLevel(), "assets/ui/font/Dosis-Bold.ttf", Color.GOLD));
      levelTable.top().right();
      root.add(levelTable);

      VisTable contentRoot = new VisTable();
      contentRoot.add(root).width(64).height(64);
      container.add(contentRoot);
    }

    private void addPokemonImage(Stack container) {
      TextureRegionDrawable textureRegionDrawable = PokemonUIUtils.getPokemonIcon(pokeDetails.getPokedexNum(), pokeDetails.getShiny(), pokeDetails.getAlpha());
      Stack root = new Stack();

      VisImage pokemonImageActor = new VisImage(textureRegionDrawable);
      Container<VisImage> pokemonImage = new Container<>(pokemonImageActor);
      pokemonImage.top().padTop(6);
      root.add(pokemonImage);

      VisTable heldItemTable = new VisTable();
      // Shows the held item marker, with a tooltip of the item's translated name, only when the
      // message has an item ID; otherwise the layer is an empty table.
      if (pokeDetails.hasItemId()) {
        int itemId = pokeDetails.getItemId();
        String itemName = ItemUIUtils.getTranslatedReadableName(itemId);
        VisImage heldItemImage = new VisImage(UIUtils.getTextureRegion("held_item_icon"));
        heldItemTable.add(heldItemImage).expand().top().left();
        UIUtils.getInformationToolTip(itemName).setTarget(heldItemImage);
      }

      heldItemTable.top().left();
      root.add(heldItemTable);

      VisTable contentRoot = new VisTable();
      contentRoot.add(root).width(64).height(64);
      container.add(contentRoot);
    }

    private void addTooltip() {
      // Copies the message fields into the hover dialog's data object and pairs it with stats
      // converted to the client stats form, then attaches the built dialog to this button as a
      // tooltip.
      PokemonHoverDialogBuilder.TradePokemon tradePokemon = new PokemonHoverDialogBuilder.TradePokemon(
              pokeDetails.getShiny(),
              pokeDetails.getAlpha(),
              pokeDetails.getNature(),
              pokeDetails.getPokedexNum(),
              pokeDetails.getGender(),
              pokeDetails.getAbility(),
              pokeDetails.getLevel(),
              PokemonHoverDialogBuilder.getMovesArrayFromMessage(pokeDetails.getMovesList()),
              Rarity.fromId(pokeDetails.getRarityId()),
              pokeDetails.getIvPotionsUsed(),
              pokeDetails.getIvRandomizersUsed(),
              pokeDetails.getCaughtRegionId(),
              pokeDetails.getPokemonSkillData()
      );
      UIUtils.createTooltipAndAttachToActor(
              new PokemonHoverDialogBuilder().forBox(tradePokemon, StatsFactoryKt.createClientPokemonStats(pokeDetails.getPokemonStats())),
              this
      );
    }
  }

  static {
    // Runs once when the class is initialised, before any button can read the map: the first
    // twenty natures share one colour and the last five another.
    NATURE_COLOR_MAP.put("Adamant", "#8BC34A");
    NATURE_COLOR_MAP.put("Brave", "#8BC34A");
    NATURE_COLOR_MAP.put("Lonely", "#8BC34A");
    NATURE_COLOR_MAP.put("Naughty", "#8BC34A");
    NATURE_COLOR_MAP.put("Bold", "#8BC34A");
    NATURE_COLOR_MAP.put("Relaxed", "#8BC34A");
    NATURE_COLOR_MAP.put("Impish", "#8BC34A");
    NATURE_COLOR_MAP.put("Lax", "#8BC34A");
    NATURE_COLOR_MAP.put("Timid", "#8BC34A");
    NATURE_COLOR_MAP.put("Hasty", "#8BC34A");
    NATURE_COLOR_MAP.put("Jolly", "#8BC34A");
    NATURE_COLOR_MAP.put("Naive", "#8BC34A");
    NATURE_COLOR_MAP.put("Modest", "#8BC34A");
    NATURE_COLOR_MAP.put("Mild", "#8BC34A");
    NATURE_COLOR_MAP.put("Quiet", "#8BC34A");
    NATURE_COLOR_MAP.put("Rash", "#8BC34A");
    NATURE_COLOR_MAP.put("Calm", "#8BC34A");
    NATURE_COLOR_MAP.put("Gentle", "#8BC34A");
    NATURE_COLOR_MAP.put("Sassy", "#8BC34A");
    NATURE_COLOR_MAP.put("Careful", "#8BC34A");

    NATURE_COLOR_MAP.put("Bashful", "#BDBDBD");
    NATURE_COLOR_MAP.put("Docile", "#BDBDBD");
    NATURE_COLOR_MAP.put("Hardy", "#BDBDBD");
    NATURE_COLOR_MAP.put("Quirky", "#BDBDBD");
    NATURE_COLOR_MAP.put("Serious", "#BDBDBD");
  }
}
