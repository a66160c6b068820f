/*
 * Shows the starter choice window when the server asks for one, and sends the player's pick back.
 * The singleton service keeps the latest dialog so it can be force-closed later. The nested dialog
 * sorts the offered starter numbers and shows one image per number as a black silhouette. It wires
 * three buttons to positions 0, 1 and 2 of the sorted list. Picking a button lights that image,
 * shows its localized text and swaps in an enabled confirm button; confirming opens a yes/no
 * dialog whose task sends the response over TCP.
 */
package com.jalvera.game.client.ui.dialogs.account;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.utils.Align;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.kotcrab.vis.ui.widget.VisImageButton.VisImageButtonStyle;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTable;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.map.MapManager;
import com.jalvera.game.client.network.NetworkService;
import com.jalvera.game.client.network.message.MessageFactory;
import com.jalvera.game.client.ui.dialogs.LocaleService;
import com.jalvera.game.client.ui.dialogs.PBOWindow;
import com.jalvera.game.client.ui.dialogs.UIUtils;
import com.jalvera.game.client.ui.dialogs.speech.PBOYesNoDialog;
import com.jalvera.game.client.util.IntConsumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SelectStarterService {

  private SelectStarterDialog dialog;
  private final MapManager mapManager;

  @Inject
  public SelectStarterService(MapManager mapManager) {
    this.mapManager = mapManager;
  }

  /**
   * Each call builds a new dialog and overwrites the field, so closeDialog only reaches the most
   * recent one; the new dialog is added to the given stage with a fade-in.
   */
  public void handleStarterSelectionRequestMessage(
      Stage stage, NetworkMessage.StarterSelectionReqMessage message) {
    dialog = new SelectStarterDialog(mapManager, message);
    stage.addActor(dialog.fadeIn());
  }

  /**
   * Call only after a request has been handled; until then dialog is null.
   */
  public void closeDialog() {
    dialog.forceClose();
  }

  private static class SelectStarterDialog extends PBOWindow {

    /**
     * These statics are looked up once, when the nested class is first initialized, and every
     * dialog instance shares them.
     */
    private static final NetworkService NETWORK_SERVICE =
        ClientModule.getInstance(NetworkService.class);

    private static final MessageFactory MESSAGE_FACTORY =
        ClientModule.getInstance(MessageFactory.class);

    private static final LocaleService LOCALE_SERVICE = LocaleService.of("account");
    private static final LabelStyle LABEL_STYLE =
        UIUtils.getLabelStyle("assets/ui/font/tc_fonts/tc_default_large_mc.ttf", Color.WHITE);

    private static final VisImageButtonStyle CONFIRM_BUTTON_STYLE =
        UIUtils.getImageButtonStyleWithCheckedAsHoverButton("ss_confirm_button");
    /**
     * Maps each offered starter number to its image; getPokemonView fills it and updatePokemonView
     * recolors it. Duplicate numbers collapse into one entry.
     */
    private final Map<Integer, VisImage> starters = new HashMap<>(3);

    public SelectStarterDialog(
        MapManager mapManager, NetworkMessage.StarterSelectionReqMessage message) {
      super(mapManager);
      // Enables color markup on the shared font data, which affects every label that uses this
      // font, not only this dialog.
      LABEL_STYLE.font.getData().markupEnabled = true;
      styleWindow();
      addContents(message);
    }

    private void addContents(NetworkMessage.StarterSelectionReqMessage message) {
      VisTable root = new VisTable();

      root.add(getContentTable(message));
      add(root).expand().top().left();
    }

    private VisTable getContentTable(NetworkMessage.StarterSelectionReqMessage message) {
      VisTable root = new VisTable();
      VisTable detailsTable = getDetailsTable();

      VisTable confirmTable = new VisTable();
      VisImageButton button = new VisImageButton(CONFIRM_BUTTON_STYLE);
      confirmTable.add(button);
      // Placeholder confirm button that stays disabled until a starter is chosen;
      // updateConfirmationTable replaces it.
      button.setDisabled(true);

      // Copied so it can be sorted; ascending order fixes which number each button and image slot
      // gets. For example, offered [7, 1, 4] becomes [1, 4, 7], so the first button picks 1, the
      // second 4 and the third 7.
      List<Integer> starters = new ArrayList<>(message.getStartersList());
      Collections.sort(
          starters,
          new Comparator<Integer>() {
            @Override
            public int compare(Integer o1, Integer o2) {
              return o1.compareTo(o2);
            }
          });
      VisTable pokemonView = getPokemonView(detailsTable, starters);

      // A button press both highlights the chosen image and rebuilds the confirm row for that
      // number and the requesting NPC.
      VisTable buttonView =
          getButtonView(
              starters,
              starterDexNumber -> {
                updatePokemonView(detailsTable, starterDexNumber);
                updateConfirmationTable(confirmTable, starterDexNumber, message.getNpcId());
              });

      root.add(pokemonView).top().height(284).width(612).row();
      root.add(confirmTable).expandX().padBottom(66).row();
      root.add(buttonView).width(612).expandY().bottom();

      return root;
    }

    /**
     * Clears the row and builds a fresh enabled button each time, so listeners bound to earlier
     * choices go away with the old button.
     */
    private void updateConfirmationTable(VisTable root, int starterNumber, int npcId) {
      root.clear();
      VisImageButton button = new VisImageButton(CONFIRM_BUTTON_STYLE);
      button.add(
          new VisLabel(LOCALE_SERVICE.get("confirm_starter_title_" + starterNumber), LABEL_STYLE));
      root.add(button);
      button.addListener(
          new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
              String textToShow = LOCALE_SERVICE.get("confirm_starter_text_" + starterNumber);
              String titleToShow = LOCALE_SERVICE.get("confirm_starter_title_" + starterNumber);

              // Only the yes task is given; it sends the starter selection response carrying the
              // NPC id from the request and the chosen number.
              PBOYesNoDialog dialog =
                  new PBOYesNoDialog(
                      titleToShow,
                      textToShow,
                      (PBOYesNoDialog.OnlyYesTask)
                          () ->
                              NETWORK_SERVICE.sendTcp(
                                  MESSAGE_FACTORY.getStarterSelectionResponseMessage(
                                      npcId, starterNumber)));
              button.getStage().addActor(dialog.fadeIn());
            }
          });
    }

    private VisTable getDetailsTable() {
      VisTable root = new VisTable();
      VisLabel starterText = new VisLabel(LOCALE_SERVICE.get("select_starter_text"), LABEL_STYLE);
      starterText.setWrap(true);
      starterText.setAlignment(Align.center);
      root.add(starterText).width(400);
      return root;
    }

    /**
     * Requires at least three entries, because the slots read indices 0, 1 and 2; a shorter list
     * throws IndexOutOfBoundsException, and extra entries get images but no slot.
     */
    private VisTable getPokemonView(VisTable detailsTable, List<Integer> startersList) {
      VisTable root = new VisTable();

      for (int starterNumber : startersList) {
        starters.put(
            starterNumber, new VisImage(UIUtils.getTextureRegion(String.valueOf(starterNumber))));
      }

      // Every image starts black, so none stands out until one is picked.
      for (Entry<Integer, VisImage> entry : starters.entrySet()) {
        VisImage image = entry.getValue();
        image.setColor(Color.BLACK);
      }

      VisTable pokemons = new VisTable();
      pokemons.add(starters.get(startersList.get(0))).expandX().left().padLeft(50);
      pokemons.add(starters.get(startersList.get(1))).expandX().center();
      pokemons
          .add(starters.get(startersList.get(2)))
          .expandX()
          .right()
          .padRight(50)
          .padBottom(10);

      root.add(pokemons).expandX().fillX().row();
      root.add(new VisImage(UIUtils.getTextureRegion("ss_information_divider"))).row();
      root.add(detailsTable).height(60).top().padTop(12);

      return root;
    }

    /**
     * Resets all images to black, then whitens only the chosen one; starterNumber must be a key in
     * starters, or get returns null.
     */
    private void updatePokemonView(VisTable detailsTable, int starterNumber) {
      for (Entry<Integer, VisImage> entry : starters.entrySet()) {
        VisImage image = entry.getValue();
        image.setColor(Color.BLACK);
      }

      starters.get(starterNumber).setColor(Color.WHITE);
      // Replaces the prompt text from getDetailsTable with the chosen starter's localized
      // description.
      detailsTable.clear();

      VisLabel label = new VisLabel(LOCALE_SERVICE.get("starter_" + starterNumber), LABEL_STYLE);
      detailsTable.add(label);
    }

    /**
     * On screen the buttons run grass, fire, water, matching list indices 0, 1, 2.
     */
    private VisTable getButtonView(List<Integer> pokemons, IntConsumer starterChangeFunction) {
      VisTable root = new VisTable();

      final VisImageButtonStyle style = UIUtils.getImageButtonStyleWithChecked("ss_pokeball");

      VisImageButton grass = new VisImageButton(style);
      VisImageButton fire = new VisImageButton(style);
      VisImageButton water = new VisImageButton(style);

      grass.addListener(
          new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
              starterChangeFunction.accept(pokemons.get(0));
            }
          });
      fire.addListener(
          new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
              starterChangeFunction.accept(pokemons.get(1));
            }
          });
      water.addListener(
          new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
              starterChangeFunction.accept(pokemons.get(2));
            }
          });
      // The group is not stored; building it links the buttons to it, so at most one stays
      // checked.
      new ButtonGroup<>(grass, water, fire);
      VisTable buttonTable = new VisTable();
      buttonTable.add(grass);
      buttonTable.add().width(20);
      buttonTable.add(fire);
      buttonTable.add().width(20);
      buttonTable.add(water);
      root.add(buttonTable).padBottom(25);
      return root;
    }

    /**
     * Removes the title bar and the cancel button and turns off closing and dragging; the window
     * is not modal, so other widgets stay usable.
     */
    private void styleWindow() {
      setUpBasicStyle(UIUtils.getTextureRegion("ss_back"));
      getTitleTable().remove();
      setModal(false);
      setCanClose(false);
      setMovable(false);
      cancel.remove();
      padTop(10);
      pack();
    }
  }
}
