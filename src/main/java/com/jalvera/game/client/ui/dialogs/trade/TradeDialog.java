/*
 * Runs a two-sided trade window: the opponent's offered items, cash and Pokémon fill the left
 * panel and ours fill the right. Our add buttons open small modal picker dialogs that send a
 * selection to the server over TCP and show a loading modal. Our tile is drawn only when the
 * server's response approves that request, through handleOurActionResponseMessage and
 * handleApproval. Opponent actions arrive through handleOpponentActionMessage and are drawn at
 * once. The two TradeDataContainer maps of tiles, the counter of Pokémon slots left and the set of
 * buttons disabled together on lock, commit or close are shared by all of these paths. Lock
 * becomes available once our side holds anything, and trade is enabled only by a server message.
 */
package com.jalvera.game.client.ui.dialogs.trade;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.List;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Array;
import com.kotcrab.vis.ui.VisUI;
import com.kotcrab.vis.ui.building.OneRowTableBuilder;
import com.kotcrab.vis.ui.building.TableBuilder;
import com.kotcrab.vis.ui.util.Validators;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisScrollPane;
import com.kotcrab.vis.ui.widget.VisSelectBox;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextField;
import com.kotcrab.vis.ui.widget.VisValidatableTextField;
import com.kotcrab.vis.ui.widget.VisWindow;
import com.jalvera.common.data.ItemData;
import com.jalvera.common.data.Rarity;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage;
import com.jalvera.common.tradehouse.TradeHouseViolation;
import com.jalvera.game.client.assets.data.ItemDataWrapper;
import com.jalvera.game.client.assets.loader.AssetLoader;
import com.jalvera.game.client.entity.player.OurPlayer;
import com.jalvera.game.client.entity.player.bag.Item;
import com.jalvera.game.client.entity.pokemon.OurPokemon;
import com.jalvera.game.client.entity.pokemon.moves.PokemonMove;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.map.MapManager;
import com.jalvera.game.client.network.NetworkService;
import com.jalvera.game.client.network.message.MessageFactory;
import com.jalvera.game.client.ui.dialogs.ItemUIUtils;
import com.jalvera.game.client.ui.dialogs.LoadingModal;
import com.jalvera.game.client.ui.dialogs.LocaleService;
import com.jalvera.game.client.ui.dialogs.PBOWindow;
import com.jalvera.game.client.ui.dialogs.PokemonUIUtils;
import com.jalvera.game.client.ui.dialogs.RectangularGridGroup;
import com.jalvera.game.client.ui.dialogs.UIUtils;
import com.jalvera.game.client.ui.dialogs.hud.Toaster;
import com.jalvera.game.client.ui.dialogs.pokemon.PokemonSummaryViewDialog;
import com.jalvera.game.client.ui.widget.AutoScrollPane;
import com.jalvera.game.client.ui.widget.PBOTooltip;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;

import static com.jalvera.game.client.entity.pokemon.StatsFactoryKt.createClientPokemonStats;
import static com.jalvera.game.client.ui.dialogs.UIUtils.createTooltipAndAttachToActor;
import static com.jalvera.game.client.ui.dialogs.UIUtils.getAsset;
import static com.jalvera.game.client.ui.dialogs.UIUtils.getImageButton;
import static com.jalvera.game.client.ui.dialogs.UIUtils.getImageButtonWithoutChecked;
import static com.jalvera.game.client.ui.dialogs.UIUtils.getInformationToolTip;
import static com.jalvera.game.client.ui.dialogs.UIUtils.getLabel;
import static com.jalvera.game.client.ui.dialogs.UIUtils.getTextureRegion;
import static com.jalvera.game.client.ui.dialogs.UIUtils.getTintedButton;

class TradeDialog {

  private static final NetworkService NETWORK_SERVICE = ClientModule.getInstance(NetworkService.class);
  private static final MessageFactory MESSAGE_FACTORY = ClientModule.getInstance(MessageFactory.class);
  /**
   * Item metadata read from the items CSV asset; addItem resolves each traded item id through it
   * to get the name and icon.
   */
  private static final ItemDataWrapper ITEM_DATA_WRAPPER = ClientModule.getInjector().getMainAssetLoader().get("assets/data/items.csv", ItemDataWrapper.class);
  private static final AssetLoader ASSET_LOADER = ClientModule.getInjector().getMainAssetLoader();
  /**
   * Shared by the quantity validator in the item picker, which rejects anything that is not a
   * whole number before it is parsed.
   */
  private static final Validators.IntegerValidator INTEGER_VALIDATOR = new Validators.IntegerValidator();
  /**
   * Supplies the text for trade-house violation keys shown when a Pokémon is banned from trading,
   * while LOCALE_SERVICE below supplies this window's own strings.
   */
  private static final LocaleService VIOLATION_LOCALE_SERVICE = LocaleService.of("tradehouse");
  private static final LocaleService LOCALE_SERVICE = LocaleService.of("trade");
  /**
   * Side panels: opponentTable gets its scroll pane at build time, while ourTable shows a
   * placeholder label until our first approved selection swaps it for a scroll pane.
   */
  private final VisTable opponentTable = new VisTable();
  private final VisTable ourTable = new VisTable();
  /**
   * Grids that hold the tile actors for each side; both are wrapped in scroll panes by
   * getVisScrollPane.
   */
  private final RectangularGridGroup opponentContentTable = new RectangularGridGroup(126, 46, 4);
  private final RectangularGridGroup ourContentTable = new RectangularGridGroup(126, 46, 4);
  /**
   * Per-side maps from id to tile, so an undo can find and remove the right tile and a lock can
   * repaint every tile.
   */
  private final TradeDataContainer opponentTradeDataContainer = new TradeDataContainer();
  private final TradeDataContainer ourTradeDataContainer = new TradeDataContainer();
  /**
   * Holds the three add buttons plus the remove button of every tile on our side;
   * disableAllDisableableButtons disables them all at once on lock, commit and close, and nothing
   * re-enables them as a group.
   */
  private final Set<Button> disableAbleButtons = new HashSet<>();
  private final Stage stage;
  /**
   * Pokémon slots still free for us: starts from the init message, is decremented on each approved
   * Pokémon select and incremented on each approved Pokémon undo.
   */
  private final AtomicInteger maxPokemonAllowedToSelect;
  private final OurPlayer player;
  private final PBOWindow containerWindows;
  private final ScrollPane.ScrollPaneStyle scrollPaneStyle;
  private final SelectBox.SelectBoxStyle categoryStyle;
  private final Label.LabelStyle selectItemLabelStyle;
  private final Label.LabelStyle tradeItemLabelStyle;
  private final VisTextField.VisTextFieldStyle itemSelectionTextBoxStyle;
  private final VisTextField.VisTextFieldStyle cashSelectionTextBoxStyle;
  private final Toaster toaster;
  /**
   * Set only while a cash tile is on our side; it explains why the money button is disabled and is
   * removed on cash undo.
   */
  private PBOTooltip cashToolTip;
  /**
   * Most recently shown loading modal; the reference is kept after fade-out.
   */
  private VisWindow loadingModal;
  private VisImageButton lockButton;
  /**
   * Tooltip on the disabled Pokémon button, present only while the slot counter is at zero after
   * selections.
   */
  private PBOTooltip pokemonButtonDisabledToolTip;
  private VisImageButton tradeAddMoneyButton;
  private VisImageButton tradeAddPokemonButton;
  /**
   * Enabled only by handleTradeEnableButtonMessage and disabled again after a commit is sent.
   */
  private VisImageButton tradeButton;

  /**
   * The order of steps matters: styles are built first because addContents and the pickers read
   * them, and pack runs after addContents so the window is sized to its contents.
   */
  TradeDialog(final Stage stage, final NetworkMessage.TradeInitMessage message, final OurPlayer player, final MapManager mapManager) {
    this.stage = stage;
    this.maxPokemonAllowedToSelect = new AtomicInteger(message.getMaxPokemonAllowedToSelect());
    this.player = player;
    // The overridden close sends CANCEL to the server only once, guarded by the closed flag, and
    // only when isCanClose allows it. It also runs the closing actions registered by the picker
    // listeners, so any picker still open is closed along with the trade.
    containerWindows = new PBOWindow(mapManager) {

      private boolean closed;

      @Override public void close() {
        if (!closed && isCanClose()) {
          closed = true;
          disableAllDisableableButtons();
          runAllClosingActions();
          NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getSimpleTradeActionMessage(NetworkMessage.TradeActionType.CANCEL));
          mapManager.dialogShown(false);
        }
      }
    };

    // Must come before createCategoryStyle, which reads this.scrollPaneStyle for the select box;
    // reversing these two lines would pass a null style.
    this.scrollPaneStyle = buildScrollPaneStyle();
    this.categoryStyle = createCategoryStyle();
    this.selectItemLabelStyle = createSelectItemLabelStyle();
    this.tradeItemLabelStyle = createTradeItemContainerLabelStyle();
    this.itemSelectionTextBoxStyle = createTextFieldStyle(getTextureRegion("th_search_bar_back"));
    this.cashSelectionTextBoxStyle = createTextFieldStyle(getTextureRegion("trade_add_money_txt_back"));
    this.toaster = Toaster.getInstance(stage);
    this.styleWindow();
    this.addContents(message);

    containerWindows.pack();
    containerWindows.setMovable(false);
  }

  /**
   * Applies what the opponent did: SELECT draws an opponent tile without a remove button, UNDO
   * removes the tile by item id, database id or cash, and LOCK repaints the opponent tiles with
   * locked backgrounds. Any other type is ignored.
   */
  void handleOpponentActionMessage(final NetworkMessage.OpponentTradeActionMessage message) {
    switch (message.getType()) {
      case SELECT:
        switch (message.getTradeItemType()) {
          case TR_ITEM:
            addOpponentItem(message.getItem());
            break;
          case TR_CASH:
            addOpponentCash(message.getCash());
            break;
          case TR_POKEMON:
            addOpponentPokemon(message.getPokemon());
            break;
          default:
            break;
        }
        break;
      case UNDO:
        // Removing an id that has no tile does nothing, but removeCash expects an opponent cash
        // tile to exist.
        final NetworkMessage.TradeItemContainer itemToRemove = message.getItemToRemove();
        switch (itemToRemove.getItemType()) {
          case TR_ITEM:
            this.opponentTradeDataContainer.removeItem(itemToRemove.getTradeItemMessage().getItemId());
            break;
          case TR_CASH:
            this.opponentTradeDataContainer.removeCash();
            break;
          case TR_POKEMON:
            this.opponentTradeDataContainer.removePokemon(itemToRemove.getDatabaseId());
            break;
          default:
            break;
        }
        break;
      case LOCK:
        lockEntities(opponentTradeDataContainer);
        break;
      default:
        break;
    }
  }

  /**
   * Only swaps backgrounds to the locked variants; the tiles stay in place and keep their
   * listeners, and cash is repainted only if a cash tile exists.
   */
  private void lockEntities(final TradeDataContainer tradeDataContainer) {
    tradeDataContainer.lockItemActors(getTextureRegion("trade_item_back_label_locked"));
    tradeDataContainer.lockAllPokemonActors(getTextureRegion("trade_pokemon_back_label_locked"));
    tradeDataContainer.lockCash(getTextureRegion("trade_cash_back_label_locked"));
  }

  /**
   * Called with the server's answer to a request we sent. APPROVED replays the original request
   * onto our side, CANCELLED only shows a toast, and the loading modal shown when the request was
   * sent is faded out in every case.
   */
  void handleOurActionResponseMessage(final NetworkMessage.TradeActionResponseMessage message) {
    switch (message.getTradeActionResultType()) {
      case APPROVED:
        final NetworkMessage.TradeActionMessage tradeActionMessage = message.getOriginalRequest();
        handleApproval(tradeActionMessage);
        break;
      case CANCELLED:
        this.toaster.showMessageToast(LOCALE_SERVICE.get("server_rejected_action"));
        break;
      default:
        break;
    }

    removeLoadingModal();
  }

  /**
   * buildOurTable must run before the tile is added on SELECT, because it replaces the placeholder
   * with the scroll pane only while ourContentTable is still empty. After UNDO, addWarningLabel
   * puts the placeholder back if the last tile was just removed.
   */
  private void handleApproval(final NetworkMessage.TradeActionMessage tradeActionMessage) {
    switch (tradeActionMessage.getAction()) {
      case SELECT:
        buildOurTable(ourTable);
        handleSuccessfulSelect(tradeActionMessage.getTradeItemContainer());
        break;
      case UNDO:
        handleUndoAction(tradeActionMessage.getTradeItemContainer());
        addWarningLabel();
        break;
      case LOCK:
        handleOurLock();
        break;
      default:
        break;
    }
  }

  /**
   * Once our lock is approved, the add and remove buttons and the lock button are disabled and our
   * tiles get locked backgrounds; the trade button is left as it is.
   */
  private void handleOurLock() {
    removeLoadingModal();
    disableAllDisableableButtons();
    lockEntities(ourTradeDataContainer);
    lockButton.setDisabled(true);
  }

  /**
   * Cash undo is handled by the no-argument overload of handleUndoPokemon. The lock button is
   * disabled whenever our side is left empty, which matches the hasAnyEntity check in its
   * listener.
   */
  private void handleUndoAction(final NetworkMessage.TradeItemContainer tradeItemContainer) {
    switch (tradeItemContainer.getItemType()) {
      case TR_ITEM:
        this.ourTradeDataContainer.removeItem(tradeItemContainer.getTradeItemMessage().getItemId());
        break;
      case TR_CASH:
        handleUndoPokemon();
        break;
      case TR_POKEMON:
        handleUndoPokemon(tradeItemContainer);
        break;
      default:
        break;
    }

    if (!this.ourTradeDataContainer.hasAnyEntity()) {
      lockButton.setDisabled(true);
    }
  }

  /**
   * Reverses addOurCash: drops the cash tile, re-enables the money button and removes the tooltip
   * addOurCash attached, which it expects to be set.
   */
  private void handleUndoPokemon() {
    this.ourTradeDataContainer.removeCash();
    this.tradeAddMoneyButton.setDisabled(false);
    this.cashToolTip.remove();
    this.cashToolTip = null;
  }

  /**
   * Frees a slot before removing the tile. A new count of exactly 1 means the counter was at 0, so
   * addPokemon had disabled the button and attached a tooltip; that state is undone here. Example:
   * with 2 slots, two selects bring the count to 0 and disable the button, and one undo brings it
   * to 1 and re-enables it.
   */
  private void handleUndoPokemon(NetworkMessage.TradeItemContainer tradeItemContainer) {
    final int maxAllowedPokemonToSelect = this.maxPokemonAllowedToSelect.incrementAndGet();
    this.ourTradeDataContainer.removePokemon(tradeItemContainer.getDatabaseId());

    if (maxAllowedPokemonToSelect == 1) {
      this.tradeAddPokemonButton.setDisabled(false);
      this.pokemonButtonDisabledToolTip.detach();
      this.pokemonButtonDisabledToolTip.remove();
      this.pokemonButtonDisabledToolTip = null;
    }
  }

  /**
   * Draws the approved selection on our side, then enables the lock button, since our side now
   * holds something.
   */
  private void handleSuccessfulSelect(final NetworkMessage.TradeItemContainer tradeItemContainer) {
    switch (tradeItemContainer.getItemType()) {
      case TR_ITEM:
        addOurItem(tradeItemContainer.getTradeItemMessage());
        break;
      case TR_CASH:
        addOurCash(tradeItemContainer);
        break;
      case TR_POKEMON:
        addPokemon(tradeItemContainer);
        break;
      default:
        break;
    }

    if (this.ourTradeDataContainer.hasAnyEntity()) {
      this.lockButton.setDisabled(false);
    }
  }

  /**
   * Only one cash entry is allowed, so the money button stays disabled with an explanatory tooltip
   * until the cash is undone.
   */
  private void addOurCash(final NetworkMessage.TradeItemContainer tradeItemContainer) {
    this.tradeAddMoneyButton.setDisabled(true);

    addOurCash(tradeItemContainer.getCash());

    cashToolTip = buildToolTipWithLocaleKey("selected_max_cash");
    cashToolTip.setTarget(tradeAddMoneyButton);
  }

  /**
   * Uses one slot, then looks up our own Pokémon by database id and converts it with
   * getOurPokemonMessage, so the same tile builder serves both sides. When no slots remain, the
   * add button is disabled and any earlier tooltip is detached before a new one is attached.
   */
  private void addPokemon(final NetworkMessage.TradeItemContainer tradeItemContainer) {
    final int pokemonLeftToSelect = maxPokemonAllowedToSelect.decrementAndGet();
    addOurPokemon(getOurPokemonMessage(player.getPokemonByDatabaseId(tradeItemContainer.getDatabaseId())));
    if (pokemonLeftToSelect == 0) {
      this.tradeAddPokemonButton.setDisabled(true);
      if (pokemonButtonDisabledToolTip != null) {
        pokemonButtonDisabledToolTip.detach();
      }
      pokemonButtonDisabledToolTip = buildToolTipWithLocaleKey("selected_max_pokemon");
      pokemonButtonDisabledToolTip.setTarget(tradeAddPokemonButton);
    }
  }

  /**
   * Only disables; re-enabling is done per button in the undo handlers.
   */
  private void disableAllDisableableButtons() {
    for (final Button button : disableAbleButtons) {
      button.setDisabled(true);
    }
  }

  /**
   * Builds a cash tile. The two empty leading cells keep the label in the same column where item
   * and Pokémon tiles show their icon. The remove button, present only on our side, asks the
   * server to remove the cash and does not remove the tile itself.
   */
  private void addCash(final int cash, final RectangularGridGroup dataGrid, final TradeDataContainer dataContainer,
      final boolean addCloseButton) {
    final VisTable root = new VisTable();
    root.setBackground(getTextureRegion("trade_cash_back_label"));
    final VisLabel moneyLabel = new VisLabel(String.valueOf(cash), this.tradeItemLabelStyle);
    moneyLabel.setWrap(true);

    final Stack dataStack = createTableWithLabelAndGetContainerStack(addCloseButton, moneyLabel,
        () -> {
          NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getTradeCashRemoveMessage());
        });

    // Empty placeholder cells; only dataStack holds content.
    root.add().expandX().left().width(32).padLeft(4);
    root.add().width(8).expandX().left();
    root.add(dataStack).expand().top();

    // Storing the tile as the side's cashActor is what makes hasAnyEntity and lockCash see it.
    dataContainer.addCash(root);
    dataGrid.addActor(root);
  }

  /**
   * Builds a Pokémon tile from a message, so opponent data and our converted Pokémon render
   * identically. Hovering the tile shows a summary tooltip without fade, and clicking the icon
   * opens a separate, movable, closable summary window on the stage. A fresh summary dialog is
   * built for each click.
   */
  private void addPokemon(final NetworkMessage.OurPokemonMessage pokemon, final RectangularGridGroup dataGrid,
      final TradeDataContainer dataContainer, final boolean addCloseButton) {
    final VisTable root = new VisTable();
    // scene2d tables default to passing touches only to children; enabling touch on the tile lets
    // the hover tooltip attached to root receive pointer events over its whole area.
    root.setTouchable(Touchable.enabled);
    root.setBackground(getTextureRegion("trade_pokemon_back_label"));
    final VisLabel nameLabel = new VisLabel(PokemonUIUtils.getTranslatedName(pokemon.getPokedexNum()),
        this.tradeItemLabelStyle);
    nameLabel.setWrap(true);

    final Stack dataStack = createTableWithLabelAndGetContainerStack(addCloseButton, nameLabel,
        () -> NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getTradePokemonRemoveMessage(pokemon.getId())));

    final VisTable imageTable = new VisTable();
    final VisImageButton pokemonButton = getTintedButton(
        PokemonUIUtils.getPokemonIcon(pokemon.getPokedexNum(), pokemon.getIsShiny(), pokemon.getIsAlpha()));
    imageTable.add(pokemonButton);

    root.add(imageTable).expandX().left().padLeft(4);
    root.add().width(4).expandX().left();
    root.add(dataStack).expand().top().left();

    // Keyed by the Pokémon database id that removal messages also carry.
    dataContainer.addPokemon(pokemon.getId(), root);
    dataGrid.addActor(root);

    final PokemonSummaryViewDialog hoverDialog = getPokemonHoverDialog(pokemon);
    createTooltipAndAttachToActor(hoverDialog, root).setFadeTime(0f);

    // The button's change event bubbles up to imageTable, so this listener fires when the icon
    // button is clicked.
    imageTable.addListener(new ChangeListener() {

      @Override public void changed(final ChangeEvent event, final Actor actor) {
        final PokemonSummaryViewDialog pokemonHoverDialog = getPokemonHoverDialog(pokemon);
        stage.addActor(pokemonHoverDialog.fadeIn());
        pokemonHoverDialog.centerWindow();
        pokemonHoverDialog.closeOnEscape();
        pokemonHoverDialog.enableCloseButton();
        pokemonHoverDialog.setMovable(true);
      }
    });
  }

  /**
   * Builds an item tile: the item is resolved from the CSV data by id, its icon sits in a stack
   * with the quantity overlaid at the bottom right, and a description tooltip is attached to the
   * icon. The tile is keyed by item id, so each item id has at most one tile per side.
   */
  private void addItem(final NetworkMessage.TradeItemMessage itemMessage, final RectangularGridGroup dataGrid,
      final TradeDataContainer dataContainer, final boolean addCloseButton) {
    final ItemData item = ITEM_DATA_WRAPPER.getItem(itemMessage.getItemId());
    final int itemQuantity = itemMessage.getQuantity();
    final VisTable root = new VisTable();
    root.setBackground(getTextureRegion("trade_item_back_label"));
    final VisLabel nameLabel = new VisLabel(item.getReadableName(), this.tradeItemLabelStyle);
    nameLabel.setWrap(true);
    // For a quantity of 5 this reads "x 5".
    final VisLabel quantityLabel = new VisLabel("x " + itemQuantity, this.tradeItemLabelStyle);

    final VisTable dataTable = new VisTable();

    final VisTable dataContentTable = new VisTable();
    dataContentTable.center();
    dataContentTable.add().height(6).row();
    dataContentTable.add(nameLabel).width(70).expandX().left().row();

    dataTable.add(dataContentTable).padTop(8).expand().center();

    final Stack dataStack = new Stack();
    dataStack.add(dataTable);
    addCloseButtonIfNeeded(addCloseButton, dataStack,
        () -> NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getTradeItemRemoveMessage(itemMessage.getItemId())));

    final Stack stack = new Stack();
    final VisTable imageTable = new VisTable();

    final VisTable imageHolder = new VisTable();
    imageHolder.add(new VisImage(ItemUIUtils.getItemIcon(item.getItemId())));
    imageTable.add(imageHolder).height(42).width(44);

    final VisTable quantityTable = new VisTable();
    quantityTable.setFillParent(true);
    quantityTable.bottom().right().padBottom(2).padRight(8);
    quantityTable.add().height(16).row();
    quantityTable.add(quantityLabel);

    stack.add(imageTable);
    stack.add(quantityTable);
    root.add(stack).expandX().left();
    root.add().width(4).expandX().left();
    root.add(dataStack).expand().left().top();

    // Uses the id from the resolved ItemData, while removal uses the id carried by the messages.
    dataContainer.addItem(item.getItemId(), root);
    dataGrid.addActor(root);

    final PBOTooltip tooltip = getInformationToolTip(ItemUIUtils.getTranslatedDescription(item.getItemId()));
    tooltip.setTarget(imageTable);
  }

  /**
   * The only place the trade button is enabled; the message's fields are not read.
   */
  void handleTradeEnableButtonMessage(final NetworkMessage.TradeEnableCommitMessage message) {
    this.tradeButton.setDisabled(false);
  }

  private void addOpponentCash(final int cash) {
    addCash(cash, opponentContentTable, opponentTradeDataContainer, false);
  }

  private void addOurCash(final int cash) {
    addCash(cash, ourContentTable, ourTradeDataContainer, true);
  }

  private void addOpponentPokemon(final NetworkMessage.OurPokemonMessage pokemon) {
    addPokemon(pokemon, opponentContentTable, opponentTradeDataContainer, false);
  }

  private void addOurPokemon(final NetworkMessage.OurPokemonMessage pokemon) {
    addPokemon(pokemon, ourContentTable, ourTradeDataContainer, true);
  }

  /**
   * Places the name or amount label 70 wide below a 16 pad, inside a stack so an optional remove
   * button can overlay its top-right corner.
   */
  private Stack createTableWithLabelAndGetContainerStack(final boolean addCloseButton, final VisLabel label,
      final Runnable removeAction) {
    final VisTable dataTable = new VisTable();
    dataTable.add(label).width(70).padTop(16).row();

    final Stack dataStack = new Stack();
    dataStack.add(dataTable);
    addCloseButtonIfNeeded(addCloseButton, dataStack, removeAction);
    return dataStack;
  }

  /**
   * On our side, adds a top-right remove button. Clicking it sends the removal request and shows
   * the loading modal, and the tile is removed only when the server approves the UNDO. The button
   * joins disableAbleButtons so that locking or committing also disables it.
   */
  private void addCloseButtonIfNeeded(final boolean addCloseButton, final Stack dataStack,
      final Runnable removeAction) {
    if (addCloseButton) {
      final VisImageButton removeButton = getImageButton("trade_x_button", UIUtils::getTextureRegion);
      final VisTable removeTable = new VisTable();
      removeTable.setFillParent(true);
      removeTable.top().right();
      removeTable.add(removeButton).padTop(4).padRight(2);

      removeButton.addListener(new ChangeListener() {
        @Override public void changed(final ChangeEvent event, final Actor actor) {
          removeAction.run();
          loadingModal();
        }
      });

      disableAbleButtons.add(removeButton);

      dataStack.add(removeTable);
    }
  }

  /**
   * Builds the summary from message fields only; the gender stays an int, the rarity is looked up
   * by id, and the stats are computed by createClientPokemonStats.
   */
  private PokemonSummaryViewDialog getPokemonHoverDialog(final NetworkMessage.OurPokemonMessage pokemon) {
    return new PokemonHoverDialogBuilder().forChat(new PokemonHoverDialogBuilder.TradePokemon(
            pokemon.getIsShiny(),
            pokemon.getIsAlpha(),
            pokemon.getNature(),
            pokemon.getPokedexNum(),
            pokemon.getGender(),
            pokemon.getAbility(),
            pokemon.getLevel(),
            PokemonHoverDialogBuilder.getMovesArrayFromPokemonMoveMessage(pokemon.getMovesList()),
            Rarity.fromId(pokemon.getRarityId()),
            pokemon.getIvPotionsUsed(),
            pokemon.getIvRandomizersUsed(),
            pokemon.getCaughtRegionId(),
        pokemon.getPokemonSkillData()),
        createClientPokemonStats(pokemon));
  }

  private void addOurItem(final NetworkMessage.TradeItemMessage tradeItemMessage) {
    addItem(tradeItemMessage, ourContentTable, ourTradeDataContainer, true);
  }

  private void addOpponentItem(final NetworkMessage.TradeItemMessage tradeItemMessage) {
    addItem(tradeItemMessage, opponentContentTable, opponentTradeDataContainer, false);
  }

  /**
   * Lays out a header row with the opponent's name, our name and then the add buttons, above a
   * stack in which the lock and trade buttons overlay the two panels at the bottom right.
   */
  private void addContents(final NetworkMessage.TradeInitMessage message) {
    final VisTable nameAndButtonTable = new VisTable();
    final VisTable buttonTable = buildAddMainButtonsTable(message);
    final VisLabel opponent = new VisLabel(message.getUsername(), this.selectItemLabelStyle);
    final VisLabel us = new VisLabel(player.getUserName(), this.selectItemLabelStyle);
    opponent.setColor(Color.GOLD);
    us.setColor(Color.GOLD);

    final VisTable opponentNameTable = new VisTable();
    opponentNameTable.setBackground(getTextureRegion("trade_trainer_label_back"));
    opponentNameTable.add(opponent);

    final VisTable ourNameTable = new VisTable();
    ourNameTable.setBackground(getTextureRegion("trade_trainer_label_back"));
    ourNameTable.add(us);

    nameAndButtonTable.add(opponentNameTable).padLeft(160);
    nameAndButtonTable.add(ourNameTable).padLeft(50);
    nameAndButtonTable.add(buttonTable).padLeft(50);

    final VisTable contentTable = buildContainerTable();
    final VisTable lockAndTradeTable = buildLockAndTradeTable();

    final Stack contentStack = new Stack();
    contentStack.add(contentTable);
    contentStack.add(lockAndTradeTable);

    containerWindows.add(nameAndButtonTable).top().left().padRight(12).padBottom(4).row();
    containerWindows.add(contentStack).expand().top().left().fill();
  }

  /**
   * Both buttons start disabled. Lock acts only when our side holds something; it disables every
   * disableable button, shows the loading modal and sends LOCK, and handleOurLock applies the
   * result once approved. Trade sends COMMIT and disables itself, so a second click cannot send it
   * again.
   */
  private VisTable buildLockAndTradeTable() {
    final VisTable lockAndTradeButtonTable = new VisTable();
    lockAndTradeButtonTable.setFillParent(true);

    final VisTable content = new VisTable();
    lockButton = getImageButtonWithoutChecked("red_button", UIUtils::getTextureRegion);
    tradeButton = getImageButtonWithoutChecked("green_button", UIUtils::getTextureRegion);

    lockButton.add(new VisLabel(LOCALE_SERVICE.get("lock_text"), this.selectItemLabelStyle));
    lockAndTradeButtonTable.add().width(8);
    tradeButton.add(new VisLabel(LOCALE_SERVICE.get("trade_text"), this.selectItemLabelStyle));

    content.add(lockButton);
    content.add(tradeButton);
    lockAndTradeButtonTable.bottom().right();
    lockAndTradeButtonTable.add(content).padBottom(20).padRight(20);

    lockButton.addListener(new ChangeListener() {
      @Override public void changed(final ChangeEvent event, final Actor actor) {
        if (ourTradeDataContainer.hasAnyEntity()) {
          disableAllDisableableButtons();
          loadingModal();
          NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getSimpleTradeActionMessage(NetworkMessage.TradeActionType.LOCK));
        }
      }
    });

    tradeButton.addListener(new ChangeListener() {
      @Override public void changed(final ChangeEvent event, final Actor actor) {
        if (ourTradeDataContainer.hasAnyEntity()) {
          loadingModal();
          NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getSimpleTradeActionMessage(NetworkMessage.TradeActionType.COMMIT));
          disableAllDisableableButtons();
          tradeButton.setDisabled(true);
        }
      }
    });

    lockButton.setDisabled(true);
    tradeButton.setDisabled(true);

    return lockAndTradeButtonTable;
  }

  /**
   * Puts two fixed 278 by 364 panels side by side with an 18 wide gap. Our panel starts with the
   * placeholder because ourContentTable is empty at this point, while the opponent panel gets its
   * scroll pane right away.
   */
  private VisTable buildContainerTable() {
    final VisTable root = new VisTable();
    final VisTable areaTable = new VisTable();
    final int tableWidth = 278;
    final int tableHeight = 364;

    areaTable.add(opponentTable).expandY().fill().width(tableWidth).height(tableHeight).top().right().padRight(4);
    areaTable.add().width(18).expandY().fill();
    areaTable.add(ourTable).expandY().fill().width(tableWidth).height(tableHeight).top().padLeft(4);

    addWarningLabel();
    buildOpponentTable(opponentTable);

    root.add(areaTable).row();
    return root;
  }

  /**
   * Acts only when our grid is empty. Clearing ourTable drops the scroll pane wrapper, and
   * buildOurTable wraps the same grid again on the next approved select.
   */
  private void addWarningLabel() {
    if (!ourContentTable.hasChildren()) {
      this.ourTable.clear();

      final VisLabel label = getLabel(LOCALE_SERVICE.get("please_add_something"),
          "assets/ui/font/tc_fonts/tc_default_medium.ttf", Color.GRAY);
      label.setWrap(true);
      this.ourTable.add(label).expand().top().width(260);
    }
  }

  private void buildOpponentTable(final VisTable root) {
    final VisScrollPane scrollPane = getVisScrollPane(this.opponentContentTable);

    root.add(scrollPane).height(316).width(278).expandY().top();
  }

  /**
   * The emptiness check keeps an existing scroll pane from being rebuilt on every select; it holds
   * only while the call comes before the new tile is added.
   */
  private void buildOurTable(final VisTable root) {
    if (!ourContentTable.hasChildren()) {
      root.clear();

      final VisScrollPane scrollPane = getVisScrollPane(this.ourContentTable);

      root.add(scrollPane).height(316).width(278).expandY().top();
    }
  }

  /**
   * Horizontal scrolling is off and vertical scrolling stays on, matching the fixed 278 panel
   * width.
   */
  private VisScrollPane getVisScrollPane(final RectangularGridGroup contentTable) {
    final VisScrollPane scrollPane = new AutoScrollPane(contentTable, this.scrollPaneStyle);
    scrollPane.setScrollingDisabled(true, false);
    scrollPane.setFlickScroll(true);
    return scrollPane;
  }

  /**
   * The Pokémon and money buttons are kept in fields because the select and undo handlers toggle
   * them; the item button is reached only through disableAbleButtons.
   */
  private VisTable buildAddMainButtonsTable(final NetworkMessage.TradeInitMessage message) {
    final VisTable buttonTable = new VisTable();
    this.tradeAddPokemonButton = getImageButtonWithoutChecked("trade_add_pokemon_button",
        UIUtils::getTextureRegion);
    final VisImageButton tradeAddItemButton = getImageButtonWithoutChecked("trade_add_item_button",
        UIUtils::getTextureRegion);
    this.tradeAddMoneyButton = getImageButtonWithoutChecked("trade_add_money_button", UIUtils::getTextureRegion);
    this.disableAbleButtons.add(tradeAddPokemonButton);
    this.disableAbleButtons.add(tradeAddItemButton);
    this.disableAbleButtons.add(tradeAddMoneyButton);

    addListenerToAddPokemonButton(tradeAddPokemonButton, message);
    addListenerToAddItemButton(tradeAddItemButton);
    addListenerToAddCashButton(tradeAddMoneyButton);

    buttonTable.add(tradeAddPokemonButton);
    buttonTable.add(tradeAddItemButton);
    buttonTable.add(tradeAddMoneyButton);

    return buttonTable;
  }

  /**
   * Each click opens a new cash picker and registers its close with the main window. Closing the
   * trade therefore also closes any picker that is still open, and the registered actions build up
   * with each click.
   */
  private void addListenerToAddCashButton(final VisImageButton tradeAddMoneyButton) {
    tradeAddMoneyButton.addListener(new ChangeListener() {

      @Override public void changed(final ChangeEvent event, final Actor actor) {
        final TradeCashSelectDialog tradeCashSelectDialog = new TradeCashSelectDialog(tradeAddMoneyButton.getStage(),
            player);
        containerWindows.addClosingAction(tradeCashSelectDialog.window::close);
      }
    });
  }

  private void addListenerToAddItemButton(final VisImageButton tradeAddItemButton) {
    tradeAddItemButton.addListener(new ChangeListener() {
      @Override public void changed(final ChangeEvent event, final Actor actor) {
        final TradeItemSelectDialog tradeItemSelectDialog = new TradeItemSelectDialog(tradeAddItemButton.getStage(),
            player.getBag().getItems());
        containerWindows.addClosingAction(tradeItemSelectDialog.window::close);
      }
    });
  }

  /**
   * The listener is attached only if slots were free when the window was built. Otherwise the
   * button stays disabled for good, with a tooltip whose locale key is the server's reason enum
   * rendered by toString.
   */
  private void addListenerToAddPokemonButton(final VisImageButton pokemonButton,
      final NetworkMessage.TradeInitMessage message) {
    if (maxPokemonAllowedToSelect.get() > 0) {
      pokemonButton.addListener(new ChangeListener() {

        @Override public void changed(final ChangeEvent event, final Actor actor) {
          final TradePokemonSelectDialog tradePokemonSelectDialog = new TradePokemonSelectDialog(
              pokemonButton.getStage(), message.getTradeInitPokemonDataMessageList());
          containerWindows.addClosingAction(tradePokemonSelectDialog.window::close);
        }
      });
    } else {
      disableButtonWithReason(message.getPokemonButtonDisabledReason().toString(), pokemonButton);
    }
  }

  /**
   * Not specific to the Pokémon button despite the parameter name: it disables any image button
   * and attaches a localized tooltip for the key.
   */
  private void disableButtonWithReason(final String messageKey, final VisImageButton pokemonButton) {
    pokemonButton.setDisabled(true);
    final PBOTooltip tooltip = buildToolTipWithLocaleKey(messageKey);
    tooltip.setTarget(pokemonButton);
  }

  /**
   * The trade window itself is non-modal; the pickers opened from it are modal.
   */
  private void styleWindow() {
    this.containerWindows.setUpBasicStyle(getTextureRegion("trade_back"));

    this.containerWindows.getTitleTable().padBottom(4);
    this.containerWindows.setMovable(false);
    this.containerWindows.setModal(false);
  }

  public PBOWindow getContainerWindows() {
    return containerWindows;
  }

  private PBOTooltip buildToolTipWithLocaleKey(final String key) {
    return buildToolTip(LOCALE_SERVICE.get(key));
  }

  private PBOTooltip buildToolTip(final String message) {
    return getInformationToolTip(message);
  }

  /**
   * The two label styles differ only in font: this one is for buttons and names, the next one for
   * tile text.
   */
  private Label.LabelStyle createSelectItemLabelStyle() {
    final Label.LabelStyle selectItemLabelStyle = new Label.LabelStyle();
    selectItemLabelStyle.font = getAsset("assets/ui/font/dosis_trade_house.ttf", BitmapFont.class);
    selectItemLabelStyle.fontColor = Color.WHITE;
    return selectItemLabelStyle;
  }

  private Label.LabelStyle createTradeItemContainerLabelStyle() {
    final Label.LabelStyle selectItemLabelStyle = new Label.LabelStyle();
    selectItemLabelStyle.font = getAsset("assets/ui/font/Vegur-Bold.ttf", BitmapFont.class);
    selectItemLabelStyle.fontColor = Color.WHITE;
    return selectItemLabelStyle;
  }

  /**
   * Builds the item picker's dropdown style. It takes the VisUI skin's selection drawable as a
   * constructor argument, then overrides the list's background and selection with trade-house
   * textures, and reuses scrollPaneStyle for the dropdown list.
   */
  private SelectBox.SelectBoxStyle createCategoryStyle() {
    final BitmapFont font = ASSET_LOADER.get("assets/ui/font/dosis_trade_house.ttf", BitmapFont.class);
    final List.ListStyle skinListStyle = VisUI.getSkin().get(List.ListStyle.class);
    final List.ListStyle listStyle = new List.ListStyle(font, Color.WHITE, Color.WHITE, skinListStyle.selection);
    listStyle.background = getTextureRegion("th_dropdown_list_back");
    listStyle.selection = getTextureRegion("th_dropdown_list_hover");

    return new SelectBox.SelectBoxStyle(font, Color.WHITE, getTextureRegion("th_dropdown_back"), this.scrollPaneStyle,
        listStyle);
  }

  /**
   * Cursor and selection drawables come from the default VisUI text field style, so only the
   * background and font differ between the search, quantity and cash fields.
   */
  private VisTextField.VisTextFieldStyle createTextFieldStyle(final Drawable background) {
    final VisTextField.VisTextFieldStyle searchFieldStyle = new VisTextField.VisTextFieldStyle();
    searchFieldStyle.background = background;
    searchFieldStyle.font = getAsset("assets/ui/font/price_field.ttf", BitmapFont.class);
    searchFieldStyle.fontColor = Color.WHITE;
    searchFieldStyle.cursor = VisUI.getSkin().get(VisTextField.VisTextFieldStyle.class).cursor;
    searchFieldStyle.selection = VisUI.getSkin().get(VisTextField.VisTextFieldStyle.class).selection;
    return searchFieldStyle;
  }

  /**
   * Fades out any previous modal before showing a new one, so only the newest modal is tracked.
   * Every request sender calls this right after sending, and the response handler fades it out.
   */
  void loadingModal() {
    removeLoadingModal();
    this.loadingModal = LoadingModal.create(getTextureRegion("trade_back_loading_back"));
    this.stage.addActor(loadingModal);
  }

  /**
   * Does nothing before the first modal exists; afterwards it fades the last modal, even if that
   * modal was already faded.
   */
  void removeLoadingModal() {
    if (loadingModal != null) {
      this.loadingModal.fadeOut();
    }
  }

  /**
   * Sets only the vertical knob and the horizontal track background; other scroll parts are left
   * unset.
   */
  private ScrollPane.ScrollPaneStyle buildScrollPaneStyle() {
    final ScrollPane.ScrollPaneStyle scrollPaneStyle = new ScrollPane.ScrollPaneStyle();

    scrollPaneStyle.vScrollKnob = getTextureRegion("scroll_bar");
    scrollPaneStyle.hScroll = getTextureRegion("scroll_back");

    return scrollPaneStyle;
  }

  /**
   * Converts one of our Pokémon into the same message type the opponent's Pokémon arrive in, so
   * addPokemon and the hover dialog can render both sides. Gender is sent as its enum ordinal, a
   * missing held item is sent as -1, and the evolution Pokédex number and exp-for-next-level
   * fields are filled with the constant 1.
   */
  static NetworkMessage.OurPokemonMessage getOurPokemonMessage(final OurPokemon pokemon) {
    final java.util.List<NetworkMessage.PokemonMoveMessage> moveList = new ArrayList<>();
    for (final PokemonMove move : pokemon.getMoves()) {
      final NetworkMessage.PokemonMoveMessage build = NetworkMessage.PokemonMoveMessage.newBuilder()
          .setMoveId(move.getMoveId()).setMaxpPp(move.getMaxPp()).setPp(move.getCurrPp()).setName(move.getEnglishName())
          .setSlotNum(move.getSlotNum()).setMaxPpUseCounter(move.getMaxPpUpCounter()).build();
      moveList.add(build);
    }
    return NetworkMessage.OurPokemonMessage.newBuilder().setId(pokemon.getDatabaseId())
        .setSlotNum(pokemon.getPartyNumber()).setPokedexNum(pokemon.getPokedexNum()).addAllMoves(moveList)
        .setPokemonStats(MESSAGE_FACTORY.getPokemonStats(pokemon)).setExp(pokemon.getExp()).setEvolutionPokedexNum(1)
        .setExpForNextLevel(1).setIsShiny(pokemon.isShiny()).setNature(pokemon.getNature())
        .setGender(pokemon.getGender().ordinal())
        .setHoldItemId(pokemon.getHeldItem() == null ? -1 : pokemon.getHeldItem().getId())
        .setAbility(pokemon.getAbility()).setNature(pokemon.getNature()).setCaughtPlace(pokemon.getCaughtLocation())
        .setStatus(pokemon.getNonVolatileStatusEffect().status).setLevel(pokemon.getLevel())
        .setCurrentHp(pokemon.getCurrentHp()).setHappiness(pokemon.getHappiness())
        .setRarityId(pokemon.getRarity().getId()).setIvPotionsUsed(pokemon.getIvPotionsUsed())
        .setIvRandomizersUsed(pokemon.getIvRandomizersUsed())
        .setCaughtRegionId((pokemon.getCaughtRegion().getId()))
            .setPokemonSkillData(pokemon.getPokemonSkillData().toNetworkMessage())
        .setIsAlpha(pokemon.isAlpha())
        .build();
  }

  /**
   * Tracks one side's tile actors: Pokémon by database id, items by item id, and at most one cash
   * tile. Removing an entry also detaches its actor from the grid, which is how undo makes a tile
   * disappear.
   */
  private class TradeDataContainer {

    private final Map<Long, VisTable> pokemons;
    private final Map<Integer, VisTable> items;
    private VisTable cashActor;

    TradeDataContainer() {
      this.pokemons = new HashMap<>();
      this.items = new HashMap<>();
    }

    void addItem(final int itemId, final VisTable actor) {
      this.items.put(itemId, actor);
    }

    void addPokemon(final long id, final VisTable actor) {
      this.pokemons.put(id, actor);
    }

    void addCash(final VisTable actor) {
      this.cashActor = actor;
    }

    /**
     * An id with no tile is ignored, so a repeated or unknown undo has no effect.
     */
    void removeItem(final int itemId) {
      final Actor actor = this.items.remove(itemId);
      if (actor != null) {
        actor.remove();
      }
    }

    void removePokemon(final long id) {
      final Actor actor = this.pokemons.remove(id);
      if (actor != null) {
        actor.remove();
      }
    }

    /**
     * Needs a cash tile to be present; it does not check for null before removing.
     */
    void removeCash() {
      this.cashActor.remove();
      this.cashActor = null;
    }

    /**
     * The pickers use these checks to hide entries that are already on our side.
     */
    boolean hasPokemonAlreadyBeenAdded(final long databaseId) {
      return pokemons.containsKey(databaseId);
    }

    boolean hasItemAlreadyBeenAdded(final int id) {
      return items.containsKey(id);
    }

    /**
     * Drives whether lock and trade do anything and whether the lock button is enabled.
     */
    boolean hasAnyEntity() {
      return this.pokemons.size() > 0 || this.items.size() > 0 || this.cashActor != null;
    }

    void lockItemActors(final TextureRegionDrawable texture) {
      for (final VisTable x : this.items.values()) {
        x.setBackground(texture);
      }
    }

    void lockAllPokemonActors(final TextureRegionDrawable texture) {
      for (final VisTable x : this.pokemons.values()) {
        x.setBackground(texture);
      }
    }

    void lockCash(final TextureRegionDrawable texture) {
      if (this.cashActor != null) {
        this.cashActor.setBackground(texture);
      }
    }
  }

  /**
   * Modal picker for the cash amount, prefilled with all of the player's money. The add button
   * sends the amount, shows the loading modal and fades the picker, and the field's key listener
   * enables the button only while the input is valid.
   */
  private class TradeCashSelectDialog {

    private final PBOWindow window;

    private TradeCashSelectDialog(final Stage stage, final OurPlayer ourPlayer) {
      this.window = new PBOWindow();
      this.window.setUpBasicStyle(getTextureRegion("trade_add_money_back"));
      buildContainerTable(ourPlayer);
      configure();
      stage.addActor(window.fadeIn());
    }

    private void configure() {
      this.window.setModal(true);
      this.window.setMovable(true);
      this.window.padTop(30f);
      this.window.pack();
    }

    private void buildContainerTable(final OurPlayer ourPlayer) {
      final VisImageButton addCashButton = getImageButtonWithoutChecked("green_button", UIUtils::getTextureRegion);
      // Reusing the hover drawable as the resting drawable gives the button its hover look even
      // when the pointer is elsewhere.
      addCashButton.getStyle().up = addCashButton.getStyle().over;
      addCashButton.add(new VisLabel(LOCALE_SERVICE.get("select_cash_text"), selectItemLabelStyle));

      final VisTable root = new VisTable();
      final VisValidatableTextField cashAddField = new VisValidatableTextField(String.valueOf(ourPlayer.getMoney()),
          cashSelectionTextBoxStyle);
      // The && short-circuits, so parseInt runs only after the integer check passes. Example: with
      // 500 money, "600" and "0" are rejected and "250" is accepted.
      cashAddField.addValidator(input -> {
        return Validators.INTEGERS.validateInput(input) && ourPlayer.getMoney() >= Integer.parseInt(input) && Integer
            .parseInt(input) > 0;
      });
      root.add(cashAddField).width(130);
      root.add(addCashButton).padLeft(4);

      addCashButton.addListener(new ChangeListener() {
        @Override public void changed(final ChangeEvent event, final Actor actor) {
          if (cashAddField.isInputValid()) {
            // Parsing cannot fail here because isInputValid has already run the integer validator.
            final int cash = Integer.parseInt(cashAddField.getText());
            NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getTradeActionCashSelectMessage(cash));
            loadingModal();
            window.fadeOut();
          }
        }
      });

      cashAddField.addListener(new InputListener() {
        @Override public boolean keyUp(final InputEvent event, final int keycode) {
          if (cashAddField.isInputValid()) {
            addCashButton.setDisabled(false);
          } else {
            addCashButton.setDisabled(true);
          }
          return super.keyUp(event, keycode);
        }
      });

      window.add(root).padBottom(4);
    }
  }

  /**
   * Modal picker showing one button per Pokémon from the init message that is not already on our
   * side. Banned ones get a ban icon overlay, a disabled button and a tooltip with the localized
   * violation. Selectable ones show a hover summary and, when clicked, send the select by database
   * id.
   */
  private class TradePokemonSelectDialog {

    private final PBOWindow window;

    private TradePokemonSelectDialog(final Stage stage,
        final java.util.List<NetworkMessage.TradeInitPokemonDataMessage> pokemonByDatabaseIdList) {
      this.window = new PBOWindow();
      this.window.setUpBasicStyle(getTextureRegion("pokemon_select_box"));
      buildContainerTable(pokemonByDatabaseIdList);
      configure();
      stage.addActor(window.fadeIn());
    }

    /**
     * Every state but hover uses the same box texture, so a disabled entry looks like a normal one
     * apart from its ban icon.
     */
    private void buildContainerTable(final java.util.List<NetworkMessage.TradeInitPokemonDataMessage> messages) {
      final VisImageButton.VisImageButtonStyle style = new VisImageButton.VisImageButtonStyle();
      style.up = new TextureRegionDrawable(getTextureRegion("party_box"));
      style.down = new TextureRegionDrawable(getTextureRegion("party_box"));
      style.over = new TextureRegionDrawable(getTextureRegion("party_box_hover"));
      style.disabled = new TextureRegionDrawable(getTextureRegion("party_box"));

      final TableBuilder builder = new OneRowTableBuilder();

      // The list is the one sent with the init message, filtered again on each opening against the
      // tiles already on our side.
      for (final NetworkMessage.TradeInitPokemonDataMessage message : messages) {
        if (!ourTradeDataContainer.hasPokemonAlreadyBeenAdded(message.getDatabaseId())) {
          final VisTable imageTable = new VisTable();
          final Stack pokemonImageStack = new Stack();
          // Icon data comes from our local Pokémon with the same database id, so the player must
          // still have it.
          final OurPokemon pokemon = player.getPokemonByDatabaseId(message.getDatabaseId());
          final VisImage pokemonImage = new VisImage(
              PokemonUIUtils.getPokemonIcon(pokemon.getPokedexNum(), pokemon.isShiny(), pokemon.isAlpha()));

          pokemonImageStack.add(pokemonImage);
          final PBOTooltip toolTip;
          if (!message.getSelectable()) {
            final VisImage bannedFromTradeImage = new VisImage(getTextureRegion("banned_from_trade_icon"));
            pokemonImageStack.add(bannedFromTradeImage);

            // Maps the server's disable code to a violation, then fills the violation text into
            // the trade ban message.
            final TradeHouseViolation tradeHouseViolation = TradeHouseViolation.byCode(message.getDisableReason());
            final String violation = VIOLATION_LOCALE_SERVICE.get(tradeHouseViolation.getMessageKey());

            final String pokemonBanReason = LOCALE_SERVICE.get("pokemon_banned_reason", violation);
            toolTip = getInformationToolTip(pokemonBanReason);
          } else {
            toolTip = UIUtils.createTooltip(getPokemonHoverWindow(message.getDatabaseId()));
          }

          imageTable.add(pokemonImageStack);

          final VisImageButton imageButton = new VisImageButton(style);
          imageButton.add(imageTable).center();

          imageButton.addListener(new ChangeListener() {
            @Override public void changed(final ChangeEvent event, final Actor actor) {
              window.fadeOut();
              NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getTradeActionPokemonSelectMessage(message.getDatabaseId()));
              loadingModal();
            }
          });

          if (!message.getSelectable()) {
            imageButton.setDisabled(true);
          }

          toolTip.setTarget(imageButton);

          builder.append(imageButton);
        }
      }

      this.window.add(builder.build()).row();
    }

    /**
     * Builds the hover summary from the local Pokémon rather than from a message, using its own
     * stats object instead of createClientPokemonStats.
     */
    private PBOWindow getPokemonHoverWindow(final long databaseId) {
      final OurPokemon message = player.getPokemonByDatabaseId(databaseId);
      return new PokemonHoverDialogBuilder().forChat(new PokemonHoverDialogBuilder.TradePokemon(
          message.isShiny(),
          message.isAlpha(),
          message.getNature(),
          message.getPokedexNum(),
          message.getGender().ordinal(),
          message.getAbility(),
          message.getLevel(),
          PokemonHoverDialogBuilder.getMovesArrayFromPokemonMove(message.getMoves()),
          message.getRarity(),
          message.getIvPotionsUsed(),
          message.getIvRandomizersUsed(),
          message.getCaughtRegion().getId(),
          message.getPokemonSkillData().toNetworkMessage()),
          message.getStats());
    }

    private void configure() {
      this.window.setModal(true);
      this.window.setMovable(true);
      this.window.padTop(30f);
      this.window.pack();
    }
  }

  /**
   * Modal picker for an item and quantity. It has a search box that filters the dropdown, the
   * dropdown of bag items not yet on our side, a quantity field prefilled with the full held
   * amount, and a select button that sends the request.
   */
  private class TradeItemSelectDialog {

    private final PBOWindow window;

    private TradeItemSelectDialog(final Stage stage, final java.util.List<Item> itemList) {
      this.window = new PBOWindow();
      this.window.getTitleTable().padTop(4f);
      this.window.setUpBasicStyle(getTextureRegion("th_filter_box"));

      final VisTable root = new VisTable();
      root.top();
      buildRootForItemRegistration(root, itemList);

      this.window.add(root).expandY().top();
      configure();
      stage.addActor(window.fadeIn());
    }

    private void configure() {
      this.window.setModal(true);
      this.window.setMovable(true);
      this.window.pack();
    }

    private void buildRootForItemRegistration(final VisTable root, final java.util.List<Item> itemList) {
      final VisSelectBox<Item> selectBox = new VisSelectBox<>(categoryStyle);
      final Array<Item> itemArray = new Array<>();

      // Sorts the given list in place by Item's natural order; searches later re-sort their
      // filtered copies by readable name instead.
      Collections.sort(itemList);
      for (final Item item : itemList) {
        if (!ourTradeDataContainer.hasItemAlreadyBeenAdded(item.getId())) {
          itemArray.add(item);
        }
      }

      selectBox.setItems(itemArray);

      final VisImageButton select = getImageButtonWithoutChecked("green_button", UIUtils::getTextureRegion);
      select.getStyle().up = select.getStyle().over;
      select.add(new VisLabel(LOCALE_SERVICE.get("select_item_text"), selectItemLabelStyle));

      final VisTextField searchField = new VisTextField("", itemSelectionTextBoxStyle);
      final VisTable searchTable = new VisTable();
      searchTable.add(new VisLabel(LOCALE_SERVICE.get("search_field_text"), selectItemLabelStyle)).width(40);
      searchTable.add().width(20);
      searchTable.add(searchField).width(100).height(22).padLeft(4);

      final VisTable quantityTableContainer = new VisTable();
      final VisValidatableTextField quantityField = new VisValidatableTextField("", itemSelectionTextBoxStyle);
      // Accepts a positive whole number no greater than the selected item's held quantity, and
      // nothing while no item is selected. Example: holding 12, "12" passes and "13" or "0" fails.
      quantityField.addValidator(input -> {
        return INTEGER_VALIDATOR.validateInput(input) && Integer.parseInt(input) > 0 && selectBox.getSelected() != null
            && Integer.parseInt(input) <= selectBox.getSelected().getQuantity();
      });

      quantityTableContainer.add(new VisLabel(LOCALE_SERVICE.get("quantity_text"), selectItemLabelStyle)).width(40);
      quantityTableContainer.add().width(20);
      quantityTableContainer.add(quantityField).width(100).height(22).padLeft(4);

      final VisTable selectTable = new VisTable();
      selectTable.right();
      selectTable.add(selectBox).width(164);

      // Selecting the first entry lets the updateQuantity call at the end prefill the quantity;
      // with an empty list nothing is selected and the field stays blank.
      if (itemArray.size > 0) {
        selectBox.setSelectedIndex(0);
      }
      // Caps the open dropdown at 10 visible rows; longer lists scroll.
      selectBox.setMaxListCount(10);

      root.add(searchTable).expandX().right().row();
      root.add().height(20).row();
      root.add(selectTable).expandX().right().row();
      root.add().height(20).row();
      root.add(quantityTableContainer).expandX().right().row();
      root.add().height(40).row();
      root.add(select).expandY().bottom().row();

      // Changing the item resets the quantity to the full held amount of the new item.
      selectBox.addListener(new ChangeListener() {
        @Override public void changed(final ChangeEvent event, final Actor actor) {
          updateQuantity(selectBox, quantityField);
        }
      });

      final InputListener searchFieldListener;
      // On every key release the dropdown is rebuilt from the full item list, keeping items whose
      // readable name contains the search text in any case and that are not already on our side,
      // sorted by readable name. An empty result disables select and clears the quantity.
      searchField.addListener(searchFieldListener = new InputListener() {

        @Override public boolean keyUp(final InputEvent event, final int keycode) {
          selectBox.clearItems();

          final Array<Item> newItems = new Array<>();
          final java.util.List<Item> toSort = new ArrayList<>();

          for (final Item item : itemList) {
            if (StringUtils.containsIgnoreCase(item.getReadableName(), searchField.getText()) && !ourTradeDataContainer
                .hasItemAlreadyBeenAdded(item.getId())) {
              toSort.add(item);
            }
          }

          Collections.sort(toSort, new Comparator<Item>() {
            @Override public int compare(final Item o1, final Item o2) {
              return o1.getReadableName().compareTo(o2.getReadableName());
            }
          });

          for (final Item item : toSort) {
            newItems.add(item);
          }

          selectBox.setItems(newItems);

          if (newItems.size == 0) {
            select.setDisabled(true);
            quantityField.setText("");
          } else {
            select.setDisabled(false);
          }

          return super.keyUp(event, keycode);
        }
      });

      // The picker fades out even when the quantity is invalid, so an invalid entry closes it
      // without sending anything or showing the loading modal.
      select.addListener(new ChangeListener() {
        @Override public void changed(final ChangeEvent event, final Actor actor) {
          if (quantityField.isInputValid()) {
            final Item selected = selectBox.getSelected();
            final int quantity = Integer.parseInt(quantityField.getText().trim());
            NETWORK_SERVICE
                .sendTcp(MESSAGE_FACTORY.getTradeActionItemSelectMessage(selected.getId(), quantity));
            loadingModal();
          }
          window.fadeOut();
        }
      });

      // Prefills the quantity for the initially selected item.
      updateQuantity(selectBox, quantityField);
    }

    /**
     * Overwrites the field with the selected item's full quantity and leaves it untouched when
     * nothing is selected.
     */
    private void updateQuantity(final VisSelectBox<Item> selectBox, final VisValidatableTextField quantityField) {
      final Item selected = selectBox.getSelected();

      if (selected != null) {
        quantityField.setText(String.valueOf(selected.getQuantity()));
      }
    }
  }
}
