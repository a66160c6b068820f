/*
 * Builds the client's storage-box window with libGDX scene2d and VisUI. It holds a grid of stored
 * entries, the player's party, a release bin, name search, a region selector, a box picker, a
 * rename row and a filter/sort popup. Two modes share one grid: single-box mode filters
 * boxInitMessage locally by predicate, while the all-boxes region entry sends a paged search and
 * redraws only when displayAllBoxSearchResults is given a result. Dragging a tile onto the party
 * or bin, or a party button onto the grid, ends in withdraw, release or deposit requests carrying
 * the current filter parameters, sorters and filter-checkbox state. updateView, updateBoxName,
 * displayAllBoxSearchResults and shakeBin take later messages and rebuild widgets, and they rely
 * on fields that the constructor creates through styleWindow.
 */
package com.jalvera.game.client.ui.dialogs.box;

import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.RepeatAction;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.DragListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Timer;
import com.kotcrab.vis.ui.layout.DragPane;
import com.kotcrab.vis.ui.widget.Draggable;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextField;
import com.kotcrab.vis.ui.widget.VisWindow;
import com.kotcrab.vis.ui.widget.spinner.IntSpinnerModel;
import com.kotcrab.vis.ui.widget.spinner.Spinner;
import com.jalvera.common.data.NatureService;
import com.jalvera.common.data.PokemonType;
import com.jalvera.common.data.Rarity;
import com.jalvera.common.data.StatType;
import com.jalvera.common.network.message.NetworkProtocol;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.AllBoxPokemonResult;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.AllBoxSearchResultMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.BoxInitMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.BoxPokemonDetailMessage;
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2;
import com.jalvera.common.region.PBORegion;
import com.jalvera.game.client.entity.player.Gender;
import com.jalvera.game.client.entity.player.OurPlayer;
import com.jalvera.game.client.entity.pokemon.OurPokemon;
import com.jalvera.game.client.entity.pokemon.StatsFactoryKt;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.map.MapManager;
import com.jalvera.game.client.network.NetworkService;
import com.jalvera.game.client.network.message.MessageFactory;
import com.jalvera.game.client.ui.dialogs.DialogColors;
import com.jalvera.game.client.ui.dialogs.ItemUIUtils;
import com.jalvera.game.client.ui.dialogs.LocaleService;
import com.jalvera.game.client.ui.dialogs.PBOWindow;
import com.jalvera.game.client.ui.dialogs.PokemonUIUtils;
import com.jalvera.game.client.ui.dialogs.RectangularGridGroup;
import com.jalvera.game.client.ui.dialogs.UIUtils;
import com.jalvera.game.client.ui.dialogs.party.PartyHudActorDropListener;
import com.jalvera.game.client.ui.dialogs.pokemon.PokemonSummaryViewDialog;
import com.jalvera.game.client.ui.dialogs.speech.PBOYesNoDialog;
import com.jalvera.game.client.ui.dialogs.trade.PokemonHoverDialogBuilder;
import com.jalvera.game.client.util.DialogUtilsKt;
import com.jalvera.game.client.util.FontManager;
import com.jalvera.game.client.util.Predicate;
import com.jalvera.game.client.util.V2UI;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Package-private PBOWindow whose fields hold the state every listener reads at event time: the
 * latest BoxInitMessage, the search mode, the last all-box page and deposit target, the sorter
 * list and the applied filter parameters. The box grid, its scroll pane and the party table are
 * replaced rather than updated whenever their source data changes.
 */
class BoxDialog extends PBOWindow {

    /**
     * Minimum trimmed length before typed text triggers an all-boxes search; shorter non-empty
     * text only updates searchStatusLabel. Example: typing "ab" passes 3 - 2 = 1 to the
     * type_characters_for_search message, and no request is sent.
     */
    private static final int MIN_SEARCH_LENGTH = 3;

    /**
     * Debounce delay for all-boxes name search: each keystroke stops the previous searchTimer, so
     * a request goes out only 0.5 s after the last keystroke of a burst.
     */
    private static final float SEARCH_DELAY = 0.5f; // seconds

    /**
     * Font files loaded through FontManager at several sizes; the regular face is used for
     * controls and text fields, the second face for the window title, the bin label and the grid
     * tile text.
     */
    private static final String TAURI_REGULAR_FONT_PATH = "assets/ui/font/Tauri-Regular.ttf";
    private static final String TOXIGENESIS_FONT_PATH = "assets/ui/font/toxigenesis.ttf";

    /**
     * This bundle supplies the dialog's own strings and the sort and order labels;
     * LOCALE_SERVICE_COMMON supplies the type and rarity names returned by TranslatedPokemonType
     * and TranslatedRarity.
     */
    private static final LocaleService LOCALE_SERVICE = LocaleService.of("storage");
    private static final LocaleService LOCALE_SERVICE_COMMON = LocaleService.of("common");
    /**
     * Client-wide services looked up once when the class loads; every request this dialog makes is
     * built by MESSAGE_FACTORY and sent with NETWORK_SERVICE.sendTcp.
     */
    private static final NetworkService NETWORK_SERVICE = ClientModule.getInstance(NetworkService.class);
    private static final MessageFactory MESSAGE_FACTORY = ClientModule.getInstance(MessageFactory.class);
    /**
     * Entries of the region dropdown in display order. Entry 0 and ALL_BOXES_SEARCH both have a
     * null pboRegion, so the code must test identity with ALL_BOXES_SEARCH before testing
     * pboRegion for null.
     */
    private static final Array<StorageBoxRegion> STORAGE_BOX_REGIONS = new Array<>(5);
    /**
     * Nature name to color string, read when each grid tile is drawn; lookups use the exact name
     * from the message, and a name with no entry is drawn white.
     */
    private static final Map<String, String> NATURE_COLOR_MAP = new HashMap<>();
    /**
     * The lookup maps are LinkedHashMaps because their values() are copied into SelectBox items,
     * so the insertion order in the static blocks below is the order shown in the filter window's
     * dropdowns.
     */
    private static final Map<NetworkMessageV2.BoxFilterSortOrder, OrderBy> ORDER_BY_MAP = new LinkedHashMap<>();
    private static final Map<NetworkMessageV2.BoxFilterSortingType, Categories> CATEGORIES_MAP = new LinkedHashMap<>();
    private static final Map<PokemonType, TranslatedPokemonType> POKEMON_TYPE_MAP = new LinkedHashMap<>();
    private static final Map<Rarity, TranslatedRarity> RARITY_MAP = new LinkedHashMap<>();
    private static final Map<String, TranslatedNature> NATURE_MAP = new LinkedHashMap<>();

    /**
     * Sentinel region entry that switches the dialog to server-side paged search over every box;
     * it is only ever recognised by reference equality.
     */
    private static final StorageBoxRegion ALL_BOXES_SEARCH = new StorageBoxRegion(LOCALE_SERVICE.get("all_boxes_search"));
    static {
        // The plain "all" entry goes first so it is the initial selection; the four concrete
        // regions follow, and the all-boxes sentinel comes last.
        STORAGE_BOX_REGIONS.add(new StorageBoxRegion(LOCALE_SERVICE.get("all")));
        STORAGE_BOX_REGIONS.add(new StorageBoxRegion(PBORegion.SINNOH));
        STORAGE_BOX_REGIONS.add(new StorageBoxRegion(PBORegion.JVALOH));
        STORAGE_BOX_REGIONS.add(new StorageBoxRegion(PBORegion.HOENN));
        STORAGE_BOX_REGIONS.add(new StorageBoxRegion(PBORegion.KANTO));
        STORAGE_BOX_REGIONS.add(ALL_BOXES_SEARCH);
    }

    static {


        // The first twenty natures map to INFO_GREEN and the last five to ERROR; each color is
        // stored as a string that Color.valueOf parses back when a tile is drawn.
        NATURE_COLOR_MAP.put("Adamant", DialogColors.INSTANCE.getINFO_GREEN().toString());
        NATURE_COLOR_MAP.put("Brave", DialogColors.INSTANCE.getINFO_GREEN().toString());
        NATURE_COLOR_MAP.put("Lonely", DialogColors.INSTANCE.getINFO_GREEN().toString());
        NATURE_COLOR_MAP.put("Naughty", DialogColors.INSTANCE.getINFO_GREEN().toString());

        NATURE_COLOR_MAP.put("Bold", DialogColors.INSTANCE.getINFO_GREEN().toString());
        NATURE_COLOR_MAP.put("Relaxed", DialogColors.INSTANCE.getINFO_GREEN().toString());
        NATURE_COLOR_MAP.put("Impish", DialogColors.INSTANCE.getINFO_GREEN().toString());
        NATURE_COLOR_MAP.put("Lax", DialogColors.INSTANCE.getINFO_GREEN().toString());

        NATURE_COLOR_MAP.put("Timid", DialogColors.INSTANCE.getINFO_GREEN().toString());
        NATURE_COLOR_MAP.put("Hasty", DialogColors.INSTANCE.getINFO_GREEN().toString());
        NATURE_COLOR_MAP.put("Jolly", DialogColors.INSTANCE.getINFO_GREEN().toString());
        NATURE_COLOR_MAP.put("Naive", DialogColors.INSTANCE.getINFO_GREEN().toString());

        NATURE_COLOR_MAP.put("Modest", DialogColors.INSTANCE.getINFO_GREEN().toString());
        NATURE_COLOR_MAP.put("Mild", DialogColors.INSTANCE.getINFO_GREEN().toString());
        NATURE_COLOR_MAP.put("Quiet", DialogColors.INSTANCE.getINFO_GREEN().toString());
        NATURE_COLOR_MAP.put("Rash", DialogColors.INSTANCE.getINFO_GREEN().toString());

        NATURE_COLOR_MAP.put("Calm", DialogColors.INSTANCE.getINFO_GREEN().toString());
        NATURE_COLOR_MAP.put("Gentle", DialogColors.INSTANCE.getINFO_GREEN().toString());
        NATURE_COLOR_MAP.put("Sassy", DialogColors.INSTANCE.getINFO_GREEN().toString());
        NATURE_COLOR_MAP.put("Careful", DialogColors.INSTANCE.getINFO_GREEN().toString());

        NATURE_COLOR_MAP.put("Bashful", DialogColors.INSTANCE.getERROR().toString());
        NATURE_COLOR_MAP.put("Docile", DialogColors.INSTANCE.getERROR().toString());
        NATURE_COLOR_MAP.put("Hardy", DialogColors.INSTANCE.getERROR().toString());
        NATURE_COLOR_MAP.put("Quirky", DialogColors.INSTANCE.getERROR().toString());
        NATURE_COLOR_MAP.put("Serious", DialogColors.INSTANCE.getERROR().toString());

    }

    static {
        // Each sort order and sorting type is paired with a storage-bundle key; toString()
        // resolves the key when the SelectBox draws, so labels follow the locale loaded at that
        // moment.
        ORDER_BY_MAP.put(NetworkMessageV2.BoxFilterSortOrder.ASC, new OrderBy(NetworkMessageV2.BoxFilterSortOrder.ASC, "asc_text"));
        ORDER_BY_MAP.put(NetworkMessageV2.BoxFilterSortOrder.DESC, new OrderBy(NetworkMessageV2.BoxFilterSortOrder.DESC, "desc_text"));

        // NONE is inserted first and is the default selection; choosing it makes Apply leave the
        // sorters list empty and disables the order dropdown.
        CATEGORIES_MAP.put(NetworkMessageV2.BoxFilterSortingType.NONE, new Categories(NetworkMessageV2.BoxFilterSortingType.NONE, "none"));
        CATEGORIES_MAP.put(NetworkMessageV2.BoxFilterSortingType.LEVEL, new Categories(NetworkMessageV2.BoxFilterSortingType.LEVEL, "level"));
        CATEGORIES_MAP.put(NetworkMessageV2.BoxFilterSortingType.NAME, new Categories(NetworkMessageV2.BoxFilterSortingType.NAME, "name"));
        CATEGORIES_MAP.put(NetworkMessageV2.BoxFilterSortingType.IV, new Categories(NetworkMessageV2.BoxFilterSortingType.IV, "iv"));
        CATEGORIES_MAP.put(NetworkMessageV2.BoxFilterSortingType.RARITY, new Categories(NetworkMessageV2.BoxFilterSortingType.RARITY, "rarity"));
        CATEGORIES_MAP.put(NetworkMessageV2.BoxFilterSortingType.CAUGHT_DATE,
                new Categories(NetworkMessageV2.BoxFilterSortingType.CAUGHT_DATE, "caught_date"));
    }

    static {
        // Dropdown order for both type filters: None first, then every remaining type in enum
        // order, then Typeless last. Typeless is labelled "all" and is the value Apply treats as
        // no type filter, while None is a selectable value sent by ordinal like any other type.
        POKEMON_TYPE_MAP.put(PokemonType.None, new TranslatedPokemonType(PokemonType.None, "none"));
        for (PokemonType pokemonType : PokemonType.values()) {
            if (pokemonType != PokemonType.None && pokemonType != PokemonType.Typeless) {
                    // The key comes from the type's lower-case name; e.g. a lower-case name
                    // "water" yields "select_option.type.water", looked up in the common bundle.
                    POKEMON_TYPE_MAP.put(pokemonType, new TranslatedPokemonType(pokemonType, "select_option.type." + pokemonType.getLowerCaseTypeName()));
            }
        }

        POKEMON_TYPE_MAP.put(PokemonType.Typeless, new TranslatedPokemonType(PokemonType.Typeless, "all"));
    }

    static {
        // UNKNOWN is inserted first and labelled "all"; the loop skips it so it appears once, and
        // Apply sends no rarity id while it is selected.
        RARITY_MAP.put(Rarity.UNKNOWN, new TranslatedRarity(Rarity.UNKNOWN, "all"));

        for (Rarity rarity : Rarity.values()) {
            if (rarity != Rarity.UNKNOWN) {
                // The key is the rarity's toString() lower-cased in the English locale, with
                // spaces replaced by underscores and "_rarity" appended; e.g. "Very Rare" becomes
                // "very_rare_rarity". Locale.ENGLISH keeps the key independent of the player's
                // default locale.
                RARITY_MAP.put(rarity, new TranslatedRarity(rarity,
                        rarity.toString().toLowerCase(Locale.ENGLISH).replace(" ", "_") + "_rarity"));
            }
        }
    }

    static {
        // Natures are copied before sorting, so the collection returned by NatureService is left
        // in its own order. The "All" sentinel goes first, and keys stay untranslated so a stored
        // filter nature can be looked up directly.
        List<String> natures = new ArrayList<>(NatureService.getNatures());
        Collections.sort(natures);
        NATURE_MAP.put("All", new TranslatedNature("All"));
        for (String nature : natures) {
            NATURE_MAP.put(nature, new TranslatedNature(nature));
        }
    }


    /**
     * Sort category dropdown item: Apply copies type into the sorter, and key is used only for the
     * displayed label.
     */
    private final static class Categories {
        final NetworkMessageV2.BoxFilterSortingType type;
        final String key;
        private Categories(NetworkMessageV2.BoxFilterSortingType type, String key) {
            this.type = type;
            this.key = key;
        }

        @Override
        public String toString() {
            return LOCALE_SERVICE.get(key);
        }
    }

    /**
     * Sort order dropdown item, read by Apply through type.
     */
    private final static class OrderBy {
        final NetworkMessageV2.BoxFilterSortOrder type;
        final String key;
        private OrderBy(NetworkMessageV2.BoxFilterSortOrder type, String key) {
            this.type = type;
            this.key = key;
        }

        @Override
        public String toString() {
            return LOCALE_SERVICE.get(key);
        }

    }

    /**
     * Stage that receives the filter window, confirmation dialogs and summary windows, and whose
     * keyboard and scroll focus the dialog moves.
     */
    private final Stage stage;
    /**
     * Deposit handler built once in the constructor and shared by the grid pane, every box tile
     * and the deposit drag system, so all party drops follow the same rules.
     */
    private final PartyHudActorDropListener partyButtonAcceptor;
    /**
     * Latest box contents and metadata; updateView replaces it, and filtering, requests and labels
     * read it at event time.
     */
    private BoxInitMessage boxInitMessage;
    private final OurPlayer ourPlayer;

    /**
     * binTable is a BinTable, so any hit inside it resolves to the table itself; all four tables
     * are cleared and refilled in place when their content is rebuilt.
     */
    private final VisTable root, boxAreaTable, currentPartyTable, binTable;

    /**
     * Backing list of boxDropdown, rebuilt from the message in createNextPreviousTable and renamed
     * in place by updateBoxName.
     */
    private final Array<PlayerBoxMetaData> playerBoxMetaDataList = new Array<>();

    /**
     * Text field style used by the search, rename, ability, item and IV fields; the constructor
     * sets its font to size 14 before any of those fields are created.
     */
    private final VisTextField.VisTextFieldStyle textFieldStyle = V2UI.INSTANCE.getDEFAULT_TEXT_FIELD_STYLE();

    /**
     * Created by updateBinTable; the shake animation tints it, and the release tooltip is attached
     * to it.
     */
    private BinImage binImage;

    /**
     * Name last known for the current box; the update button stays disabled while the field equals
     * it, ignoring case.
     */
    private String boxName;
    private VisLabel boxNumberLabel;
    private SelectBox<PlayerBoxMetaData> boxDropdown;
    private VisTextField boxNameField;
    private TextButton saveNameButton;
    private SelectBox<StorageBoxRegion> regionSelectBox;
    private PartyPokemonButtonAcceptorScrollPane scrollPane;
    private VisTextField nameSearchField;
    private PBOWindow additionalWindow;


    /**
     * Sorters sent with every box request; Apply puts at most one entry in it, and Reset empties
     * it at once, before any Apply.
     */
    private final List<NetworkMessageV2.BoxFilterEntitySorter> sorters = new ArrayList<>(1);

    /**
     * Whether the stored filter is applied; its state is sent with every request. All-boxes mode
     * forces it on and disables it, and the remembered value is restored on leaving that mode.
     */
    private final CheckBox isFilterAppliedCheckbox = new CheckBox("", V2UI.INSTANCE.checkBoxStyle());

    /**
     * Filter last applied from the filter window, starting as an empty message; the window
     * prefills its controls from it, and every request carries it.
     */
    private NetworkMessageV2.BoxPokemonFilterParameters currentBoxPokemonFilterParameter;

    /**
     * Pending debounced all-boxes search; on each keystroke the previous one is stopped before a
     * new one is made.
     */
    private Timer searchTimer;

    /**
     * Hint line under the search bar, showing how many characters are still needed or that a
     * search is pending.
     */
    private final VisLabel searchStatusLabel = V2UI.getLabel("", 12,
            TAURI_REGULAR_FONT_PATH, DialogColors.INSTANCE.getINFO());

    private enum SearchMode {
        SINGLE_BOX,  // Normal search
        ALL_BOXES    // All boxes search
    }

    /**
     * currentAllBoxPage is echoed in withdraw, release and deposit requests made in all-boxes
     * mode; currentChecboxValue holds the checkbox state to restore in single-box mode.
     */
    private SearchMode currentSearchMode = SearchMode.SINGLE_BOX;
    private int currentAllBoxPage = 0;
    private boolean currentChecboxValue = false;
    /**
     * Deposit target and space flag from the last all-box result; only displayAllBoxSearchResults
     * sets them, and the deposit handler and pagination text read them.
     */
    private Integer nextAvailableBoxNumber = null;
    private String nextAvailableBoxName = null;
    private boolean hasSpaceInAnyBox = false;

    /**
     * Stores collaborators, builds the deposit handler and the four fixed tables, then styleWindow
     * builds every widget. The deposit handler must exist first because each scroll pane built
     * during styleWindow receives it.
     */
    BoxDialog(MapManager mapManager, Stage stage, BoxInitMessage message, OurPlayer ourPlayer) {
        super(mapManager);

        this.stage = stage;
        this.partyButtonAcceptor = getPartyButtonAcceptor();
        this.boxInitMessage = message;
        this.ourPlayer = ourPlayer;
        this.root = new VisTable();
        this.boxAreaTable = new VisTable();
        this.currentPartyTable = new VisTable();
        this.binTable = new BinTable();

        textFieldStyle.font = FontManager.getFont(TAURI_REGULAR_FONT_PATH, 14);

        // Seeds the remembered state from the checkbox's initial unchecked state.
        currentChecboxValue = isFilterAppliedCheckbox.isChecked();

        // This listener only records the preference; the listener added in createFilterTable sends
        // the request, and both run on every change.
        isFilterAppliedCheckbox.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // Only update currentCheckboxValue if NOT in All Boxes mode
                // This prevents the All Boxes mode from affecting the remembered preference for normal mode
                if (currentSearchMode != SearchMode.ALL_BOXES) {
                    currentChecboxValue = isFilterAppliedCheckbox.isChecked();
                }
            }
        });

        styleWindow();
    }

    /**
     * Applies a new box message. It clears the search text, refilters the grid for the selected
     * region (nothing is rebuilt while the all-boxes entry is selected), rebuilds the party
     * buttons and resets the name field. The old scroll pane is kept only to copy its offsets onto
     * the new one, so the grid stays where the user had scrolled.
     */
    void updateView(BoxInitMessage message) {
        boxInitMessage = message;
        PartyPokemonButtonAcceptorScrollPane oldScrollPane = scrollPane;
        nameSearchField.clearText();
        applyRegionFilterIfSelected(regionSelectBox.getSelected());
        updateCurrentPartyTable();
        updateBoxNameField();
        // Layout runs first so the new pane knows its scroll limits; setScrollX and setScrollY
        // clamp to those limits, and updateVisualScroll moves the visible position at once instead
        // of animating from the top.
        scrollPane.layout();
        scrollPane.setScrollX(oldScrollPane.getScrollX());
        scrollPane.setScrollY(oldScrollPane.getScrollY());
        scrollPane.updateVisualScroll();
        // Refreshes boxNumberLabel to the new one-based box number.
        updateNextAndPreviousButtons();
    }



    /**
     * Builds the right column first because it creates regionSelectBox, boxDropdown and the rename
     * widgets. The first grid uses an empty term, which containsIgnoreCase matches for every
     * entry. The empty filter parameters must be stored before any window or request reads them.
     */
    private VisTable getContentTable() {
        VisTable rightTable = buildBinAndOurPartyTable();
        updateBoxAreaTable(m -> nameMatches(m, ""));
        NetworkMessageV2.BoxPokemonFilterParameters boxPokemonFilterParameters = getBoxPokemonFilterParametersBuilder();
        setCurrentBoxPokemonFilterParameter(boxPokemonFilterParameters);

        VisTable searchAndButtonTable = buildNavigationBar();
        VisTable mainContentTable = new VisTable();

        VisTable leftTable = new VisTable();
        leftTable.add(searchAndButtonTable).row();
        leftTable.add(boxAreaTable);

        mainContentTable.add(leftTable);
        V2UI.INSTANCE.add2PixelSeparator(mainContentTable, true);
        mainContentTable.add().width(12);
        mainContentTable.add(rightTable).growY().top();

        root.add(mainContentTable);
        return root;
    }

    /**
     * Returns a parameter message with no field set, so every has*() check in the filter window is
     * false and the defaults are shown.
     */
    private NetworkMessageV2.BoxPokemonFilterParameters getBoxPokemonFilterParametersBuilder() {
        return NetworkMessageV2.BoxPokemonFilterParameters.newBuilder()
                .build();
    }

    /**
     * A new filter window is built on every click from the current parameters, so edits not
     * applied in a closed window are discarded; clicking outside closes it.
     */
    private PBOWindow getFilterWindow() {
        PBOWindow filterWindow = new PBOWindow();
        filterWindow.padTop(20);
        filterWindow.setBackground(V2UI.getBackgroundForDialogsWithTint());

        filterWindow.addCenteredTitleWithCloseButtonCommon(UIUtils.getLabel(
                LOCALE_SERVICE.get("filter"),
                FontManager.getFont(TAURI_REGULAR_FONT_PATH, 20),
                DialogColors.INSTANCE.getTITLE()
        ), -8, 20);

        filterWindow.updateCloseButtonStyle(V2UI.INSTANCE.closeButtonStyle());
        filterWindow.add(getPokemonFilterTable(filterWindow)).expand();
        DialogUtilsKt.applyStyleToNinePatchPopupWindowWithoutAddingCloseButton(filterWindow);

        filterWindow.closeDialogWhenClickedOutside();

        return filterWindow;


    }


    /**
     * Search field and button plus the filter controls on one row, with the status label on a row
     * below.
     */
    private VisTable buildNavigationBar() {
        VisTable root = new VisTable();

        VisTable searchTable = createSearchTable();
        VisTable filterTable = createFilterTable();

        VisTable firstRow = new VisTable();
        firstRow.add(searchTable).expandX().width(280).padLeft(2);
        firstRow.add().width(20);
        firstRow.add(filterTable).padLeft(5);

        root.add(firstRow).row();
        root.add().height(4).row();
        root.add(searchStatusLabel).width(200);

        return root;
    }





    /**
     * Fills the region dropdown with the shared entries; each selection change switches mode or
     * refilters through updateBoxAreaTableBasedOnRegion.
     */
    private VisTable createRegionTable() {
        VisTable root = new VisTable();
        regionSelectBox = new V2UI.SelectBoxBuilder<StorageBoxRegion>().build();
        regionSelectBox.setItems(STORAGE_BOX_REGIONS);

        regionSelectBox.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                StorageBoxRegion selected = regionSelectBox.getSelected();
                BoxDialog.this.updateBoxAreaTableBasedOnRegion(selected);
            }
        });

        // Starts on the plain all-regions entry.
        regionSelectBox.setSelectedIndex(0);
        root.add(regionSelectBox).width(140).right();
        return root;
    }

    /**
     * Handles the three region choices. For all-boxes, the mode is set first so both checkbox
     * listeners ignore the forced change; the checkbox state is then saved and forced on, and page
     * 0 is requested. The plain entry and a concrete region restore the saved checkbox state and
     * rebuild the grid locally from boxInitMessage; a concrete region also matches the caught
     * region.
     */
    private void updateBoxAreaTableBasedOnRegion(StorageBoxRegion selected) {
        if (ALL_BOXES_SEARCH == selected) {
            currentSearchMode = SearchMode.ALL_BOXES;
            currentChecboxValue = isFilterAppliedCheckbox.isChecked();
            isFilterAppliedCheckbox.setChecked(true);

            currentAllBoxPage = 0;
            performAllBoxSearch(0);
            enableDisableButtonsOnAllBoxSearchMode(true);
        } else if (selected.pboRegion == null) {
            isFilterAppliedCheckbox.setChecked(currentChecboxValue);
            currentSearchMode = SearchMode.SINGLE_BOX;
            updateBoxAreaTable(m -> BoxDialog.this.nameMatches(m, nameSearchField.getText()));
            enableDisableButtonsOnAllBoxSearchMode(false);

        } else {
            currentSearchMode = SearchMode.SINGLE_BOX;
            isFilterAppliedCheckbox.setChecked(currentChecboxValue);
            // Keeps an entry only if its caught region is the selected one and its name contains
            // the search text; an id with no PBORegion throws IllegalArgumentException out of the
            // rebuild.
            updateBoxAreaTable(m -> {
                if (PBORegion.fromId(m.getCaughtRegionId()) == null) {
                    throw new IllegalArgumentException("No region with id " + m.getCaughtRegionId());
                }
                return PBORegion.fromId(m.getCaughtRegionId()) == selected.pboRegion && BoxDialog.this.nameMatches(m, nameSearchField.getText());
            });
            enableDisableButtonsOnAllBoxSearchMode(false);
        }
    }

    /**
     * Same local filtering as updateBoxAreaTableBasedOnRegion, but it leaves all-boxes mode
     * untouched and sends no search; updateView and the single-box search paths call it to reapply
     * the current region.
     */
    private void applyRegionFilterIfSelected(StorageBoxRegion selected) {
        if (ALL_BOXES_SEARCH == selected) {
            return;
        } else if (selected.pboRegion == null) {
            isFilterAppliedCheckbox.setChecked(currentChecboxValue);
            currentSearchMode = SearchMode.SINGLE_BOX;
            updateBoxAreaTable(m -> BoxDialog.this.nameMatches(m, nameSearchField.getText()));
            enableDisableButtonsOnAllBoxSearchMode(false);
        } else {
            currentSearchMode = SearchMode.SINGLE_BOX;
            isFilterAppliedCheckbox.setChecked(currentChecboxValue);
            updateBoxAreaTable(m -> {
                if (PBORegion.fromId(m.getCaughtRegionId()) == null) {
                    throw new IllegalArgumentException("No region with id " + m.getCaughtRegionId());
                }
                return PBORegion.fromId(m.getCaughtRegionId()) == selected.pboRegion && BoxDialog.this.nameMatches(m, nameSearchField.getText());
            });
            enableDisableButtonsOnAllBoxSearchMode(false);
        }
    }

    /**
     * Locks or unlocks the single-box controls: the box dropdown, the rename field and button, and
     * the filter checkbox, which all-boxes mode keeps forced on.
     */
    private void enableDisableButtonsOnAllBoxSearchMode(boolean disabled) {
        boxDropdown.setDisabled(disabled);
        boxNameField.setDisabled(disabled);
        saveNameButton.setDisabled(disabled);
        isFilterAppliedCheckbox.setDisabled(disabled);
    }

    /**
     * Requests one page of 30 results over every box, with the current filter parameters, sorters,
     * checkbox state, box NPC id and trimmed search text; the grid changes only in
     * displayAllBoxSearchResults.
     */
    private void performAllBoxSearch(int page) {
        currentAllBoxPage = page;
        showLoadingOverlay();
        NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getAllBoxSearchMessage(
                page,
                30,
                currentBoxPokemonFilterParameter,
                sorters,
                isFilterAppliedCheckbox.isChecked(),
                boxInitMessage.getBoxNpcId(),
                nameSearchField.getText().trim()
        ));
    }

    /**
     * Renders one page of all-box results. A result given after the user left all-boxes mode is
     * dropped, so it cannot overwrite the single-box grid. Otherwise it stores the deposit target,
     * rebuilds the grid with a new scroll pane that takes scroll focus, adds pagination and
     * rebuilds the party buttons.
     */
    public void displayAllBoxSearchResults(AllBoxSearchResultMessage message) {
        if (currentSearchMode != SearchMode.ALL_BOXES) {
            return;
        }


        hasSpaceInAnyBox = message.getHasSpaceInAnyBox();

        // Absent optional fields reset to null, so a deposit never uses a target left over from an
        // earlier page.
        if (message.hasNextAvailableBoxNumber()) {
            nextAvailableBoxNumber = message.getNextAvailableBoxNumber();
        } else {
            nextAvailableBoxNumber = null;
        }

        if (message.hasNextAvailableBoxName()) {
            nextAvailableBoxName = message.getNextAvailableBoxName();
        } else {
            nextAvailableBoxName = null;
        }

        boxAreaTable.clear();
        // Tiles use the same withdraw drag system as the single-box grid; each tile keeps its
        // result's own box number, so withdraw and release target the box it came from.
        RectangularGridGroup widgetGroup = new RectangularGridGroup(94, 94, 1);
        WithdrawPokemonDragAndDropSystem dragAndDropSystem = new WithdrawPokemonDragAndDropSystem(widgetGroup, boxInitMessage);
        DragPane tabsPane = dragAndDropSystem.tabsPane;

        // Display Pokemon from all boxes
        for (AllBoxPokemonResult result : message.getResultsList()) {
            BoxPokemonButton actor = buildPokemonActorWithBoxInfo(result);
            tabsPane.addActor(actor);
        }

        scrollPane = new PartyPokemonButtonAcceptorScrollPane(widgetGroup, UIUtils.getDefaultScrollPaneStyle(), partyButtonAcceptor);
        UIUtils.applyScrollPaneStyle(scrollPane);
        // Gives the new pane scroll focus so wheel input scrolls the fresh grid rather than the
        // replaced one.
        stage.setScrollFocus(scrollPane);

        VisTable container = new VisTable();
        container.add().height(10).row();
        container.add(scrollPane).height(500).width(500).padLeft(12).padRight(12).row();

        // Create the pagination controls
        VisTable paginationTable = createAllBoxPaginationControls(message);
        container.add(paginationTable).fillX().height(30);

        boxAreaTable.add(container);

        updateCurrentPartyTable();
    }



    private BoxPokemonButton buildPokemonActorWithBoxInfo(AllBoxPokemonResult result) {
        BoxPokemonDetailMessage detailMessage = result.getPokemonDetail();
        BoxPokemonButton button = buildPokemonActor(detailMessage, result.getBoxNumber());
        addBoxInfoOverlay(button, result.getBoxNumber(), result.getBoxName());
        return button;
    }

    private void addBoxInfoOverlay(BoxPokemonButton button, int boxNumber, String boxName) {

    }

    /**
     * Builds the result count, deposit hint and previous/next buttons. totalPages =
     * ceil(totalResults / pageSize); e.g. 61 results at page size 30 give 3 pages, so on page
     * index 2 Next is disabled because 2 >= 3 - 1.
     */
    private VisTable createAllBoxPaginationControls(AllBoxSearchResultMessage message) {
        VisTable paginationTable = new VisTable();
        paginationTable.padTop(8);

        // Calculate pagination info
        int totalPages = (int) Math.ceil((double) message.getTotalResults() / message.getPageSize());

        // Previous button
        TextButton prevButton = V2UI.createV2UITextButton(LOCALE_SERVICE.get("previous"), Color.WHITE, 12, TAURI_REGULAR_FONT_PATH);
        prevButton.setDisabled(message.getCurrentPage() == 0);
        prevButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // The listeners capture this message, so they step from the page these buttons
                // were built for; the guard repeats the disabled check.
                if (message.getCurrentPage() > 0) {
                    currentAllBoxPage = message.getCurrentPage() - 1;
                    performAllBoxSearch(message.getCurrentPage() - 1);
                }
            }
        });

        // Next button
        TextButton nextButton = V2UI.createV2UITextButton(LOCALE_SERVICE.get("next"), Color.WHITE, 12, TAURI_REGULAR_FONT_PATH);
        nextButton.setDisabled(message.getCurrentPage() >= totalPages - 1);
        nextButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                if (message.getCurrentPage() < totalPages - 1) {
                    currentAllBoxPage = message.getCurrentPage() + 1;
                    performAllBoxSearch(message.getCurrentPage() + 1);
                }
            }
        });

        // The page is shown one-based: currentPage 0 with 3 pages is formatted with 1 and 3.
        VisLabel pageLabel = new VisLabel(String.format(LOCALE_SERVICE.get("page_info"),
                message.getCurrentPage() + 1, totalPages));
        pageLabel.setStyle(UIUtils.getLabelStyle(FontManager.getFont(TAURI_REGULAR_FONT_PATH, 10), Color.WHITE));

        VisLabel resultsLabel = new VisLabel(String.format(LOCALE_SERVICE.get("search_results_info"),
                message.getTotalResults()));
        resultsLabel.setStyle(UIUtils.getLabelStyle(FontManager.getFont(TAURI_REGULAR_FONT_PATH, 10), Color.GRAY));

        VisTable infoTable = new VisTable();
        infoTable.add(resultsLabel).left().row();

        // A green hint names the deposit target when some box has space and its name is known, and
        // a red warning shows when no box has space; nothing is added when there is space but no
        // name.
        if (hasSpaceInAnyBox && nextAvailableBoxName != null) {
            VisLabel depositInfoLabel = new VisLabel(LOCALE_SERVICE.get("deposit_target_box", nextAvailableBoxName));
            depositInfoLabel.setStyle(UIUtils.getLabelStyle(FontManager.getFont(TAURI_REGULAR_FONT_PATH, 10), DialogColors.INSTANCE.getINFO_GREEN()));
            infoTable.add(depositInfoLabel).left().padTop(2);
        } else if (!hasSpaceInAnyBox) {
            VisLabel noSpaceLabel = new VisLabel(LOCALE_SERVICE.get("all_boxes_full_warning"));
            noSpaceLabel.setStyle(UIUtils.getLabelStyle(FontManager.getFont(TAURI_REGULAR_FONT_PATH, 10), DialogColors.INSTANCE.getERROR()));
            infoTable.add(noSpaceLabel).left().padTop(2);
        }

        paginationTable.add(infoTable).expandX().left().pad(5).padLeft(20);

        paginationTable.add(prevButton).pad(5);
        paginationTable.add(pageLabel).center().pad(10);
        paginationTable.add(nextButton).pad(5);

        return paginationTable;
    }

    /**
     * Removes an open summary window first, since it was added to the stage separately and would
     * otherwise stay after this dialog closes.
     */
    @Override
    public void close() {
        if (additionalWindow != null) {
            additionalWindow.remove();
        }
        super.close();
    }

    /**
     * Rebuilds the box list from the message, creates the box dropdown and installs the
     * dialog-wide key listener; it is called only while the dialog is being built.
     */
    private VisTable createNextPreviousTable() {
        playerBoxMetaDataList.clear();
        VisTable root = new VisTable();
        VisTable container = new VisTable();
        for (int i = 0; i < boxInitMessage.getPlayerBoxMetaDataListList().size(); i++) {
            NetworkProtocol.NetworkMessage.PlayerBoxMetaData playerBoxMetaData = boxInitMessage.getPlayerBoxMetaDataListList().get(i);
            playerBoxMetaDataList.add(new PlayerBoxMetaData(playerBoxMetaData.getBoxIndex(), playerBoxMetaData.getBoxName()));
        }

        boxDropdown = new V2UI.SelectBoxBuilder<PlayerBoxMetaData>().build();
        boxDropdown.setItems(playerBoxMetaDataList);
        boxDropdown.setMaxListCount(30);
        boxNumberLabel = UIUtils.getLabel(String.valueOf(boxInitMessage.getBoxNumber()),
                FontManager.getFont(TAURI_REGULAR_FONT_PATH, 12), Color.WHITE);
        container.add(boxDropdown).width(140);

        // Choosing a box shows its name at once and requests that box's contents with the current
        // filter, sorters and checkbox state.
        boxDropdown.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                PlayerBoxMetaData selected = boxDropdown.getSelected();
                boxNameField.setText(selected.boxName);
                NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getIfFilterIsAppliedInBoxMessage(selected.boxNum, currentBoxPokemonFilterParameter,
                        sorters,
                        boxInitMessage.getBoxNpcId(), isFilterAppliedCheckbox.isChecked()));
            }
        });

        // While the search or rename field has focus, Escape only drops keyboard focus and gives
        // scroll focus back to the grid, so typing never closes the dialog. Otherwise Enter jumps
        // into the search field with the cursor at the end, and Escape closes the dialog.
        this.addListener(new InputListener() {
            @Override
            public boolean keyDown(InputEvent event, int keycode) {
                if (stage.getKeyboardFocus() == nameSearchField || stage.getKeyboardFocus() == boxNameField) {

                    if (keycode == Keys.ESCAPE) {
                        stage.setKeyboardFocus(null);
                        stage.setScrollFocus(scrollPane);
                    }

                    return super.keyDown(event, keycode);
                }

                if (keycode == Keys.ENTER) {
                    nameSearchField.focusField();
                    nameSearchField.setCursorAtTextEnd();
                } else if (keycode == Keys.ESCAPE) {
                    close();
                }
                return super.keyDown(event, keycode);
            }
        });

        updateNextAndPreviousButtons();
        root.add(container);
        return root;
    }

    /**
     * Box numbers are zero-based in the message and shown one-based: box 0 is labelled 1.
     */
    private void updateNextAndPreviousButtons() {
        boxNumberLabel.setText(boxInitMessage.getBoxNumber() + 1);
    }

    /**
     * Builds the search field and button. In single-box mode both filter the loaded box locally;
     * in all-boxes mode the button searches page 0 at once, and typing is debounced.
     */
    private VisTable createSearchTable() {
        VisTable root = new VisTable();

        nameSearchField = new VisTextField("", textFieldStyle);
        nameSearchField.setMessageText(LOCALE_SERVICE.get("search_by_name"));
        TextButton searchButton = V2UI.createV2UITextButton(com.jalvera.game.client.ui.dialogs.LocaleService.COMMON.get("search"), Color.WHITE, 14, TAURI_REGULAR_FONT_PATH);

        root.add(nameSearchField).width(200).height(27);
        root.add().width(4);
        root.add(searchButton).height(30);

        searchButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                if (currentSearchMode == SearchMode.SINGLE_BOX) {
                    applyRegionFilterIfSelected(regionSelectBox.getSelected());
                } else {
                    performAllBoxSearch(0);
                }
            }
        });

        nameSearchField.setTextFieldListener(new VisTextField.TextFieldListener() {
            @Override
            public void keyTyped(VisTextField textField, char c) {
                if (currentSearchMode == SearchMode.SINGLE_BOX) {
                    applyRegionFilterIfSelected(regionSelectBox.getSelected());
                } else {
                    // All-boxes path: an empty field reloads page 0 immediately, one or two
                    // characters only show a hint, and three or more schedule a search after
                    // SEARCH_DELAY.
                    String searchText = textField.getText().trim();

                    // Cancel any pending search
                    if (searchTimer != null) {
                        searchTimer.stop();
                    }

                    if (searchText.isEmpty()) {
                        searchStatusLabel.setText("");
                        performAllBoxSearch(0);
                    } else if (searchText.length() < MIN_SEARCH_LENGTH) {
                        // No request is sent here, and the pending timer has already been stopped,
                        // so the shown results stay as they were.
                        searchStatusLabel.setText(LOCALE_SERVICE.get("type_characters_for_search", MIN_SEARCH_LENGTH - searchText.length()));
                    } else {
                        searchStatusLabel.setText(LOCALE_SERVICE.get("searching"));

                        // Each keystroke gets a new Timer; the task clears the status label after
                        // sending, and it never runs if a later keystroke stops it first.
                        searchTimer = new Timer();
                        searchTimer.scheduleTask(new Timer.Task() {
                            @Override
                            public void run() {
                                performAllBoxSearch(0);
                                searchStatusLabel.setText("");
                            }
                        }, SEARCH_DELAY);
                    }
                }
            }
        });

        return root;
    }

    /**
     * Label, checkbox and filter button. The checkbox's second listener requests the current box
     * with the filter on or off, except in all-boxes mode, where the checkbox is forced on.
     */
    private VisTable createFilterTable() {
        VisTable root = new VisTable();

        root.add(V2UI.getLabel(LOCALE_SERVICE.get("use_filter"), 14, TAURI_REGULAR_FONT_PATH, Color.WHITE));
        root.add().width(2);
        root.add(isFilterAppliedCheckbox);
        isFilterAppliedCheckbox.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent changeEvent, Actor actor) {
                if (currentSearchMode != SearchMode.ALL_BOXES) {
                    NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getIfFilterIsAppliedInBoxMessage(boxInitMessage.getBoxNumber(), currentBoxPokemonFilterParameter,
                            sorters,
                            boxInitMessage.getBoxNpcId(), isFilterAppliedCheckbox.isChecked()));
                }
            }

        });

        TextButton filterButton = V2UI.createV2UITextButton(LOCALE_SERVICE.get("filter"), Color.WHITE, 14, TAURI_REGULAR_FONT_PATH);

        filterButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // A fresh window is added to this dialog's stage on each click.
                VisWindow filterWindow = getFilterWindow();

                BoxDialog.this.getStage().addActor(filterWindow);
            }
        });

        root.add(filterButton).height(V2UI.calculateOptimalButtonSize(filterButton).y + 6).fillX();
        return root;
    }



    /**
     * Builds the filter window body, with every control prefilled from
     * currentBoxPokemonFilterParameter. Controls change nothing until Apply, which builds a new
     * parameter message, stores it, fades the window and sends a request. Reset only returns the
     * controls to their defaults and clears sorters. The region row exists only in all-boxes mode.
     */
    private VisTable getPokemonFilterTable(PBOWindow window) {

        VisTable root = new VisTable();
        VisTable subRoot = new VisTable();

        VisTable filtersTable = new VisTable();
        VisTable typeLabelTable = new VisTable();
        VisTable type1type2Table = new VisTable();
        VisTable abilityRarityTable = new VisTable();
        VisTable natureItemTable = new VisTable();
        VisTable levelTable = new VisTable();
        VisTable ivsTable = new VisTable();
        VisTable regionFilterTable = new VisTable(); // Region filter (all boxes search only)
        VisTable sortByTable = new VisTable();
        VisTable applyResetTable = new VisTable();

        root.add().height(10).row();


        VisTable type1Table = new VisTable();
        VisLabel type1Label = UIUtils.getLabel(LOCALE_SERVICE.get("type_1_text"),
                FontManager.getFont(TAURI_REGULAR_FONT_PATH, 16), DialogColors.INSTANCE.getTEXT_PRIMARY());
        final SelectBox<TranslatedPokemonType> pokemonType1Category = new V2UI.SelectBoxBuilder<TranslatedPokemonType>().build();

        List<TranslatedPokemonType> translatedPokemonTypeList = new ArrayList<>(POKEMON_TYPE_MAP.values());
        TranslatedPokemonType[] allTranslatedPokemontypes = translatedPokemonTypeList.toArray(new TranslatedPokemonType[0]);
        pokemonType1Category.setItems(allTranslatedPokemontypes);
        // Types are stored as enum ordinals, so values()[ordinal] recovers the selection; e.g. a
        // stored 3 selects PokemonType.values()[3]. With no stored type, the Typeless "all" entry
        // is selected.
        if (currentBoxPokemonFilterParameter.hasType1()) {
            final PokemonType pokemonType = PokemonType.values()[currentBoxPokemonFilterParameter.getType1()];
            pokemonType1Category.setSelected(POKEMON_TYPE_MAP.get(pokemonType));
        } else {
            pokemonType1Category.setSelected(POKEMON_TYPE_MAP.get(PokemonType.Typeless));
        }
        type1Table.add(type1Label).expandX().fillX().width(60).padRight(10);
        type1Table.add(pokemonType1Category).expandX().fillX().width(140);
        type1type2Table.add(type1Table).expand().fill();
        VisTable type2Table = new VisTable();
        VisLabel type2Label = UIUtils.getLabel(LOCALE_SERVICE.get("type_2_text"),
                FontManager.getFont(TAURI_REGULAR_FONT_PATH, 16), DialogColors.INSTANCE.getTEXT_PRIMARY());

        final SelectBox<TranslatedPokemonType> pokemonType2Category = new V2UI.SelectBoxBuilder<TranslatedPokemonType>().build();
        List<TranslatedPokemonType> translatedPokemonType2List = new ArrayList<>(POKEMON_TYPE_MAP.values());
        TranslatedPokemonType[] allTranslatedPokemon2types = translatedPokemonType2List.toArray(new TranslatedPokemonType[0]);
        pokemonType2Category.setItems(allTranslatedPokemon2types);


        // The second type uses the same ordinal round trip as the first.
        if (currentBoxPokemonFilterParameter.hasType2()) {
            final PokemonType pokemonType = PokemonType.values()[currentBoxPokemonFilterParameter.getType2()];
            pokemonType2Category.setSelected(POKEMON_TYPE_MAP.get(pokemonType));
        } else {
            pokemonType2Category.setSelected(POKEMON_TYPE_MAP.get(PokemonType.Typeless));
        }
        type2Table.add(type2Label).expandX().fillX().width(60).padRight(10);
        type2Table.add(pokemonType2Category).expandX().fillX().width(140);
        type1type2Table.add(type2Table).expand().fill();

        VisTable abilityTable = new VisTable();
        VisLabel abilityLabel = UIUtils.getLabel(LOCALE_SERVICE.get("ability_text"),
                FontManager.getFont(TAURI_REGULAR_FONT_PATH, 16), DialogColors.INSTANCE.getTEXT_PRIMARY());

        final VisTextField abilitySearchField = new VisTextField();
        abilitySearchField.setStyle(textFieldStyle);
        // The ability field shows the stored text or starts empty.
        abilitySearchField.setText(currentBoxPokemonFilterParameter.hasAbility() ? currentBoxPokemonFilterParameter.getAbility() : "");
        abilitySearchField.setMessageText(LOCALE_SERVICE.get("enter_ability_text"));

        abilityTable.add(abilityLabel).expandX().fillX().width(60).padRight(10);
        abilityTable.add(abilitySearchField).expand().fill().width(139).height(28);
        abilityRarityTable.add(abilityTable).expand().fill();

        VisTable rarityTable = new VisTable();
        VisLabel rarityLabel = UIUtils.getLabel(LOCALE_SERVICE.get("rarity_text"),
                FontManager.getFont(TAURI_REGULAR_FONT_PATH, 16), DialogColors.INSTANCE.getTEXT_PRIMARY());
        final SelectBox<TranslatedRarity> rarityCategory = new V2UI.SelectBoxBuilder<TranslatedRarity>().build();
        final List<TranslatedRarity> translatedRarityList = new ArrayList<>(RARITY_MAP.values());
        final TranslatedRarity[] translatedRarities = translatedRarityList.toArray(new TranslatedRarity[0]);
        rarityCategory.setItems(translatedRarities);


        // Rarity is stored by id and mapped back with Rarity.fromId; with no id, the UNKNOWN "all"
        // entry is selected.
        if (currentBoxPokemonFilterParameter.hasRarityId()) {
            final Rarity rarity = Rarity.fromId(currentBoxPokemonFilterParameter.getRarityId());
            rarityCategory.setSelected(RARITY_MAP.get(rarity));
        } else {
            rarityCategory.setSelected(RARITY_MAP.get(Rarity.UNKNOWN));
        }
        rarityTable.add(rarityLabel).expandX().fillX().width(60).padRight(10);
        rarityTable.add(rarityCategory).expandX().fillX().width(140);
        abilityRarityTable.add(rarityTable).expand().fill();

        VisTable natureTable = new VisTable();
        VisLabel natureLabel = UIUtils.getLabel(LOCALE_SERVICE.get("nature_text"),
                FontManager.getFont(TAURI_REGULAR_FONT_PATH, 16), DialogColors.INSTANCE.getTEXT_PRIMARY());
        final SelectBox<TranslatedNature> natureCategory = new V2UI.SelectBoxBuilder<TranslatedNature>().build();
        natureCategory.setMaxListCount(10);

        List<TranslatedNature> translatedNatureList = new ArrayList<>(NATURE_MAP.values());
        final TranslatedNature[] translatedNatures = translatedNatureList.toArray(new TranslatedNature[0]);
        natureCategory.setItems(translatedNatures);

        // The stored nature is the untranslated name, which is exactly the NATURE_MAP key.
        if (currentBoxPokemonFilterParameter.hasNature()) {
            natureCategory.setSelected(NATURE_MAP.get(currentBoxPokemonFilterParameter.getNature()));
        } else {
            natureCategory.setSelected(NATURE_MAP.get("All"));
        }
        natureTable.add(natureLabel).expandX().fillX().width(60).padRight(6);
        natureTable.add(natureCategory).expandX().fillX().width(140);
        natureItemTable.add(natureTable).expand().fill();

        VisTable itemTable = new VisTable();
        VisLabel itemLabel = UIUtils.getLabel(LOCALE_SERVICE.get("held_item_text"),
                FontManager.getFont(TAURI_REGULAR_FONT_PATH, 16), DialogColors.INSTANCE.getTEXT_PRIMARY());
        final CheckBox itemBox = new CheckBox("", V2UI.INSTANCE.checkBoxStyle());
        // The item checkbox is ticked only when the flag is present and true. The name field is
        // prefilled only when the item flag is true and a name was stored, and it stays disabled
        // while the box is unticked.
        itemBox.setChecked(currentBoxPokemonFilterParameter.hasItem() && currentBoxPokemonFilterParameter.getItem());
        final VisTextField itemSearchField = new VisTextField();
        itemSearchField.setStyle(textFieldStyle);
        itemSearchField.setText(currentBoxPokemonFilterParameter.getItem()
                && currentBoxPokemonFilterParameter.hasItemName() ? currentBoxPokemonFilterParameter.getItemName() : "");
        itemSearchField.setMessageText(LOCALE_SERVICE.get("enter_item_text"));
        itemSearchField.setDisabled(!itemBox.isChecked());
        itemBox.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent changeEvent, Actor actor) {
                itemSearchField.setDisabled(!itemBox.isChecked());
            }
        });
        itemTable.add(itemLabel, itemBox).padRight(6);
        itemTable.add().width(18);
        itemTable.add(itemSearchField).width(140).height(28).expandX().right();
        natureItemTable.add(itemTable).expand().width(200);

        VisTable shinyTable = new VisTable();
        VisLabel shinyLabel = UIUtils.getLabel(LOCALE_SERVICE.get("only_shiny_text"),
                FontManager.getFont(TAURI_REGULAR_FONT_PATH, 16), DialogColors.INSTANCE.getTEXT_PRIMARY());
        final CheckBox shinyBox = new CheckBox("", V2UI.INSTANCE.checkBoxStyle());
        shinyBox.setChecked(currentBoxPokemonFilterParameter.hasShiny() && currentBoxPokemonFilterParameter.getShiny());
        shinyTable.add(shinyLabel).width(100).padRight(10);
        shinyTable.add(shinyBox).width(30);

        VisTable alphaTable = new VisTable();
        VisLabel alphaLabel = UIUtils.getLabel(LOCALE_SERVICE.get("alpha_text"),
                FontManager.getFont(TAURI_REGULAR_FONT_PATH, 16), DialogColors.INSTANCE.getTEXT_PRIMARY());
        final CheckBox alphaBox = new CheckBox("", V2UI.INSTANCE.checkBoxStyle());
        alphaBox.setChecked(currentBoxPokemonFilterParameter.hasAlpha() && currentBoxPokemonFilterParameter.getAlpha());
        alphaTable.add(alphaLabel).width(100).padRight(10);
        alphaTable.add(alphaBox).width(30);

        VisTable minMaxLevelTable = new VisTable();
        VisLabel minLevelLabel = UIUtils.getLabel(LOCALE_SERVICE.get("min_level_text"),
                FontManager.getFont(TAURI_REGULAR_FONT_PATH, 16), DialogColors.INSTANCE.getTEXT_PRIMARY());
        VisLabel maxLevelLabel = UIUtils.getLabel(LOCALE_SERVICE.get("max_level_text"),
                FontManager.getFont(TAURI_REGULAR_FONT_PATH, 16), DialogColors.INSTANCE.getTEXT_PRIMARY());
        // Level spinners accept 1 to 5000; unset limits default to 1 and 100.
        int initialMaxLevel = currentBoxPokemonFilterParameter.hasMaxLevel() ? currentBoxPokemonFilterParameter.getMaxLevel() : 100;
        final IntSpinnerModel maxLevelModel = new IntSpinnerModel(initialMaxLevel, 1, 5000);
        final IntSpinnerModel minLevelModel = new IntSpinnerModel(currentBoxPokemonFilterParameter.hasMinLevel() ? currentBoxPokemonFilterParameter.getMinLevel() : 1, 1, 5000);
        final Spinner maxLevelSpinner = new Spinner("", maxLevelModel);
        final Spinner minLevelSpinner = new Spinner("", minLevelModel);

        minMaxLevelTable.add(minLevelLabel).width(80).padRight(10);
        minMaxLevelTable.add(minLevelSpinner).width(60).padRight(20);
        minMaxLevelTable.add(maxLevelLabel).width(80).padRight(10);
        minMaxLevelTable.add(maxLevelSpinner).width(60);
        levelTable.add(minMaxLevelTable).expand().fill();



        VisTable shinyAlphaTable = new VisTable();
        shinyAlphaTable.add(shinyTable).expand().fill().padRight(20);
        shinyAlphaTable.add(alphaTable).expand().fill();

        // ivs
        IntSpinnerModel atkModel = new IntSpinnerModel(getInitialIVValue(StatType.ATK), 0, 31);
        IntSpinnerModel defModel = new IntSpinnerModel(getInitialIVValue(StatType.DEF), 0, 31);
        IntSpinnerModel spAtkModel = new IntSpinnerModel(getInitialIVValue(StatType.SP_ATK), 0, 31);
        IntSpinnerModel spDefModel = new IntSpinnerModel(getInitialIVValue(StatType.SP_DEF), 0, 31);
        IntSpinnerModel speedModel = new IntSpinnerModel(getInitialIVValue(StatType.SPEED), 0, 31);
        IntSpinnerModel hpModel = new IntSpinnerModel(getInitialIVValue(StatType.BASE_HP), 0, 31);
        Spinner hpSpinner = new Spinner("", hpModel);
        Spinner atkSpinner = new Spinner("", atkModel);
        Spinner defSpinner = new Spinner("", defModel);
        Spinner spAtkSpinner = new Spinner("", spAtkModel);
        Spinner spDefSpinner = new Spinner("", spDefModel);
        Spinner spdSpinner = new Spinner("", speedModel);
        hpSpinner.getTextField().setStyle(textFieldStyle);
        atkSpinner.getTextField().setStyle(textFieldStyle);
        defSpinner.getTextField().setStyle(textFieldStyle);
        spAtkSpinner.getTextField().setStyle(textFieldStyle);
        spDefSpinner.getTextField().setStyle(textFieldStyle);
        spdSpinner.getTextField().setStyle(textFieldStyle);

        // Stat names are shown as texture images rather than text labels.
        VisImage hpLabel = new VisImage(getRegion("party_ivs_base_hp_label"));
        VisImage atkLabel = new VisImage(getRegion("party_ivs_atk_label"));
        VisImage defLabel = new VisImage(getRegion("party_ivs_def_label"));
        VisImage spAtkLabel = new VisImage(getRegion("party_ivs_sp_atk_label"));
        VisImage spDefLabel = new VisImage(getRegion("party_ivs_sp_def_label"));
        VisImage spdLabel = new VisImage(getRegion("party_ivs_speed_label"));
        VisTable ivHeaderTable = new VisTable();
        ivHeaderTable.add(
                UIUtils.getLabel(LOCALE_SERVICE.get("search_by") + " ", FontManager.getFont(TAURI_REGULAR_FONT_PATH, 10), Color.WHITE));

        ivHeaderTable.add(new VisImage(getRegion("party_ivs_icon_default")));

        VisTable ivRowsTable = new VisTable();
        ivRowsTable.add(hpLabel).padRight(5);
        ivRowsTable.add(hpSpinner).padRight(15);
        ivRowsTable.add(atkLabel).padRight(5);
        ivRowsTable.add(atkSpinner).padRight(15);
        ivRowsTable.add(defLabel).padRight(5);
        ivRowsTable.add(defSpinner).padRight(15).row();

        ivRowsTable.add().height(10).row();
        ivRowsTable.add(spAtkLabel).padRight(5);
        ivRowsTable.add(spAtkSpinner).padRight(15);
        ivRowsTable.add(spDefLabel).padRight(5);
        ivRowsTable.add(spDefSpinner).padRight(15);
        ivRowsTable.add(spdLabel).padRight(5);
        ivRowsTable.add(spdSpinner).padRight(15);
        ivsTable.add(ivHeaderTable).expand().fill().row();
        ivsTable.add().height(10).row();
        ivsTable.add(ivRowsTable).expand().fill();

        // Add region filter table for all boxes search only
        SelectBox<StorageBoxRegion> regionFilterSelectBox = null;
        if (currentSearchMode == SearchMode.ALL_BOXES) {
            VisLabel regionFilterLabel = UIUtils.getLabel(LOCALE_SERVICE.get("caught_region_text"),
                    FontManager.getFont(TAURI_REGULAR_FONT_PATH, 16), DialogColors.INSTANCE.getTEXT_PRIMARY());
            regionFilterSelectBox = new V2UI.SelectBoxBuilder<StorageBoxRegion>().build();

            // Create region options
            List<StorageBoxRegion> regionOptions = new ArrayList<>();
            regionOptions.add(new StorageBoxRegion(LOCALE_SERVICE.get("all"))); // "All" option
            for (PBORegion region : PBORegion.values()) {
                regionOptions.add(new StorageBoxRegion(region));
            }

            StorageBoxRegion[] regionArray = regionOptions.toArray(new StorageBoxRegion[0]);
            regionFilterSelectBox.setItems(regionArray);

            // Set initial selection based on current filter
            if (currentBoxPokemonFilterParameter.hasCaughtRegionId()) {
                // The options are new objects, so the stored region is matched by pboRegion. An id
                // that fromId cannot map gives null, which matches the "All" option, whose
                // pboRegion is also null.
                PBORegion currentRegion = PBORegion.fromId(currentBoxPokemonFilterParameter.getCaughtRegionId());
                for (StorageBoxRegion option : regionOptions) {
                    if (option.pboRegion == currentRegion) {
                        regionFilterSelectBox.setSelected(option);
                        break;
                    }
                }
            } else {
                regionFilterSelectBox.setSelected(regionOptions.get(0)); // Default to "All"
            }

            regionFilterTable.add(regionFilterLabel);
            regionFilterTable.add().width(10);
            regionFilterTable.add(regionFilterSelectBox);
        }

        VisLabel sortByLabel = UIUtils.getLabel(LOCALE_SERVICE.get("sort_by_text"),
                FontManager.getFont(TAURI_REGULAR_FONT_PATH, 18), DialogColors.INSTANCE.getTEXT_PRIMARY());
        // 1 is the value of Align.center.
        sortByLabel.setAlignment(1);

        VisTable sortCategoryTable = new VisTable();
        VisLabel sortCategoryLabel = UIUtils.getLabel(LOCALE_SERVICE.get("sort_category"),
                FontManager.getFont(TAURI_REGULAR_FONT_PATH, 16), DialogColors.INSTANCE.getTEXT_PRIMARY());
        SelectBox<Categories> sortCategorySelectBox = new V2UI.SelectBoxBuilder<Categories>().build();

        List<Categories> categoriesList = new ArrayList<>(CATEGORIES_MAP.values());
        Categories[] allCategories = categoriesList.toArray(new Categories[0]);

        sortCategorySelectBox.setItems(allCategories);
        sortCategoryTable.add(sortCategoryLabel).width(60).expandX().fillX();
        sortCategoryTable.add(sortCategorySelectBox).width(140).expandX().fillX();



        VisTable orderByTable = new VisTable();
        VisLabel orderByLabel = UIUtils.getLabel(LOCALE_SERVICE.get("order_by"),
                FontManager.getFont(TAURI_REGULAR_FONT_PATH, 16), DialogColors.INSTANCE.getTEXT_PRIMARY());
        SelectBox<OrderBy> orderBySelectBox = new V2UI.SelectBoxBuilder<OrderBy>().build();
        List<OrderBy> orderByList = new ArrayList<>(ORDER_BY_MAP.values());
        OrderBy[] allOrders = orderByList.toArray(new OrderBy[0]);

        orderBySelectBox.setItems(allOrders);
        orderByTable.add(orderByLabel).width(60).expandX().fillX();
        orderByTable.add(orderBySelectBox).width(140).expandX().fillX();
        // Only the first sorter is shown. With none, the category shows NONE and the order box is
        // disabled; otherwise both come from the sorter, and the order box is enabled unless its
        // type is NONE.
        final NetworkMessageV2.BoxFilterEntitySorter sorter;
        if (sorters.isEmpty()) {
            sortCategorySelectBox.setSelected(CATEGORIES_MAP.get(NetworkMessageV2.BoxFilterSortingType.NONE));
            orderBySelectBox.setDisabled(true);
        } else {
            sorter = sorters.get(0);
            sortCategorySelectBox.setSelected(CATEGORIES_MAP.get(sorter.getType()));
            orderBySelectBox.setSelected(ORDER_BY_MAP.get(sorter.getBoxFilterSortOrder()));
            orderBySelectBox.setDisabled(sorter.getType() == NetworkMessageV2.BoxFilterSortingType.NONE);
        }

        // Keeps the order box disabled whenever NONE is chosen, including when Reset selects NONE.
        sortCategorySelectBox.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent changeEvent, Actor actor) {
                orderBySelectBox.setDisabled(sortCategorySelectBox.getSelected().type == NetworkMessageV2.BoxFilterSortingType.NONE);
            }
        });
        sortByTable.add(sortByLabel).padBottom(10).colspan(2).expand().fill().row();
        sortByTable.add(sortCategoryTable).expand().fill().left().padBottom(10);
        sortByTable.add(orderByTable).expand().fill().left().padBottom(10);

        TextButton applyButton = V2UI.createV2UITextButton(LOCALE_SERVICE.get("apply_text"), Color.WHITE, 16, TAURI_REGULAR_FONT_PATH);
        TextButton resetButton = V2UI.createV2UITextButton(LOCALE_SERVICE.get("reset_text"), Color.WHITE, 16, TAURI_REGULAR_FONT_PATH);

        applyResetTable.add(applyButton).width(100).padRight(20);
        applyResetTable.add(resetButton).width(100);

        // Effectively final copy for the listeners below; null when the region row was not built.
        final SelectBox<StorageBoxRegion> box = regionFilterSelectBox;
        // Resets controls to their defaults. sorters is shared dialog state and is cleared here at
        // once, while the filter parameters change only on Apply. The max level becomes the
        // model's upper bound 5000, not the 100 shown for an unset filter, and the min becomes 1.
        resetButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                sorters.clear();
                pokemonType1Category.setSelected(BoxDialog.POKEMON_TYPE_MAP.get(PokemonType.Typeless));
                pokemonType2Category.setSelected(BoxDialog.POKEMON_TYPE_MAP.get(PokemonType.Typeless));
                natureCategory.setSelected(BoxDialog.NATURE_MAP.get("All"));
                rarityCategory.setSelected(BoxDialog.RARITY_MAP.get(Rarity.UNKNOWN));
                abilitySearchField.clear();
                shinyBox.setChecked(false);
                alphaBox.setChecked(false);
                itemBox.setChecked(false);
                itemSearchField.clear();
                maxLevelModel.setValue(maxLevelModel.getMax());
                minLevelModel.setValue(minLevelModel.getMin());
                atkModel.setValue(0);
                defModel.setValue(0);
                spAtkModel.setValue(0);
                spDefModel.setValue(0);
                hpModel.setValue(0);
                speedModel.setValue(0);
                sortCategorySelectBox.setSelected(CATEGORIES_MAP.get(NetworkMessageV2.BoxFilterSortingType.NONE));

                // Reset region filter to "All"
                if (currentSearchMode == SearchMode.ALL_BOXES && box != null) {
                    box.setSelectedIndex(0);
                }
            }
        });

        // Builds new state from the controls. A dropdown adds a field only when it is not on its
        // "all" value, a text field only when non-blank, and an IV only when above 0. E.g. type 1
        // set to a type, rarity left at all and Atk at 25 give type1 = that type's ordinal plus
        // one ATK filter with minimum 25.
        applyButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {

                sorters.clear();

                Categories selected = sortCategorySelectBox.getSelected();
                NetworkMessageV2.BoxFilterSortOrder order = orderBySelectBox.getSelected().type;

                // A sorter is added only for a real category; the order is read even when it is
                // not used.
                if (selected.type != NetworkMessageV2.BoxFilterSortingType.NONE) {
                    sorters.add(NetworkMessageV2.BoxFilterEntitySorter.newBuilder()
                            .setType(selected.type)
                            .setBoxFilterSortOrder(order)
                            .build());
                }

                NetworkMessageV2.BoxPokemonFilterParameters.Builder boxPokemonFilterParameters = NetworkMessageV2.BoxPokemonFilterParameters.newBuilder();

                TranslatedPokemonType selectedType1 = pokemonType1Category.getSelected();
                if (selectedType1.pokemonType != PokemonType.Typeless) {
                    boxPokemonFilterParameters.setType1(selectedType1.pokemonType.ordinal());
                }

                TranslatedPokemonType selectedType2 = pokemonType2Category.getSelected();
                if (selectedType2.pokemonType != PokemonType.Typeless) {
                    boxPokemonFilterParameters.setType2(selectedType2.pokemonType.ordinal());
                }

                TranslatedNature selectedNature = natureCategory.getSelected();
                if (!"All".equals(selectedNature.nature)) {
                    boxPokemonFilterParameters.setNature(selectedNature.nature);
                }

                TranslatedRarity selectedRarity = rarityCategory.getSelected();
                if (selectedRarity.rarity != Rarity.UNKNOWN) {
                    boxPokemonFilterParameters.setRarityId(selectedRarity.rarity.getId());
                }

                String ability = abilitySearchField.getText().trim();
                if (!ability.isEmpty()) {
                    boxPokemonFilterParameters.setAbility(ability);

                }

                String itemName = itemSearchField.getText().trim();
                // The item name counts only while the item checkbox is ticked, which is what
                // enables the field.
                if (!itemSearchField.isDisabled() && !itemName.isEmpty()) {
                    boxPokemonFilterParameters.setItemName(itemName);

                }

                setIvFilerValues(boxPokemonFilterParameters, atkModel, StatType.ATK);
                setIvFilerValues(boxPokemonFilterParameters, defModel, StatType.DEF);
                setIvFilerValues(boxPokemonFilterParameters, spAtkModel, StatType.SP_ATK);
                setIvFilerValues(boxPokemonFilterParameters, spDefModel, StatType.SP_DEF);
                setIvFilerValues(boxPokemonFilterParameters, speedModel, StatType.SPEED);
                setIvFilerValues(boxPokemonFilterParameters, hpModel, StatType.BASE_HP);

                // These five fields are always set, even when false or at their defaults, so after
                // any Apply their has*() checks are true and the next window reads these values.
                boxPokemonFilterParameters.setShiny(shinyBox.isChecked());
                boxPokemonFilterParameters.setAlpha(alphaBox.isChecked());
                boxPokemonFilterParameters.setItem(itemBox.isChecked());
                boxPokemonFilterParameters.setMinLevel(minLevelModel.getValue());
                boxPokemonFilterParameters.setMaxLevel(maxLevelModel.getValue());

                // The caught region is sent only in all-boxes mode and only for a concrete region.
                if (currentSearchMode == SearchMode.ALL_BOXES && box != null) {
                    StorageBoxRegion selectedRegion = box.getSelected();
                    if (selectedRegion.pboRegion != null) {
                        boxPokemonFilterParameters.setCaughtRegionId(selectedRegion.pboRegion.getId());
                    }
                    // If "All" is selected (pboRegion == null), don't set caughtRegionId to show all regions
                }

                // The new parameters replace the old ones before the request, so this request and
                // later ones carry them; all-boxes mode restarts at page 0.
                currentBoxPokemonFilterParameter = boxPokemonFilterParameters.build();
                window.fadeOut();

                if (currentSearchMode == SearchMode.ALL_BOXES) {
                    performAllBoxSearch(0);
                } else {
                    NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getIfFilterIsAppliedInBoxMessage(boxInitMessage.getBoxNumber(), currentBoxPokemonFilterParameter,
                            sorters,
                            boxInitMessage.getBoxNpcId(), isFilterAppliedCheckbox.isChecked()));
                }
            }
        });


        filtersTable.add(typeLabelTable).expand().fill().padBottom(10).row();
        filtersTable.add(type1type2Table).expand().fill().padBottom(10).row();
        filtersTable.add(abilityRarityTable).expand().fill().padBottom(10).row();
        filtersTable.add(natureItemTable).expand().fill().padBottom(10).row();
        filtersTable.add(levelTable).expand().fill().padBottom(10).row();
        filtersTable.add(shinyAlphaTable).expand().fill().padBottom(10).row();
        filtersTable.add(ivsTable).expand().fill().padBottom(10).row();
        if (currentSearchMode == SearchMode.ALL_BOXES) {
            filtersTable.add(regionFilterTable).expand().fill().padBottom(10).row();
        }

        subRoot.add(filtersTable).padBottom(20).expand().fill().row();
        subRoot.add(sortByTable).padBottom(20).expand().fill().row();
        subRoot.add(applyResetTable).expandX().fillX().padBottom(40).row();
        // The body is taller in all-boxes mode to fit the extra region row.
        root.add(subRoot).expand().fill().width(600).height(currentSearchMode == SearchMode.ALL_BOXES ? 520 : 500);

        return root;
    }

    /**
     * Adds one IVFilters entry, with the stat's ordinal and the spinner value as its minimum, only
     * when the value is above 0; e.g. 25 for SPEED adds type = SPEED.ordinal() and minimumIVs =
     * 25.
     */
    private void setIvFilerValues(NetworkMessageV2.BoxPokemonFilterParameters.Builder boxPokemonFilterParameters, IntSpinnerModel hpModel, StatType statType) {
        if (hpModel.getValue() > 0) {
            boxPokemonFilterParameters.addIvFilters(NetworkMessageV2.IVFilters.newBuilder().setType(statType.ordinal())
                    .setMinimumIVs(hpModel.getValue()).build());
        }
    }

    /**
     * Returns the minimum from the first IV filter whose type equals the stat's ordinal, or 0 when
     * none matches.
     */
    private int getInitialIVValue(StatType statType) {
        for (NetworkMessageV2.IVFilters ivFilters : currentBoxPokemonFilterParameter.getIvFiltersList()) {
            if (ivFilters.getType() == statType.ordinal()) {
                return ivFilters.getMinimumIVs();
            }
        }
        return 0;
    }

    /**
     * Replaces the filter used by later windows and requests without sending anything.
     */
    public void setCurrentBoxPokemonFilterParameter(NetworkMessageV2.BoxPokemonFilterParameters currentBoxPokemonFilterParameter) {
        this.currentBoxPokemonFilterParameter = currentBoxPokemonFilterParameter;
    }

    private TextureRegionDrawable getRegion(String name) {
        return UIUtils.getTextureRegion(name);
    }

    /**
     * Matches against the translated species name, ignoring case; an empty term matches every
     * entry.
     */
    private boolean nameMatches(BoxPokemonDetailMessage message, String term) {
        return StringUtils.containsIgnoreCase(PokemonUIUtils.getTranslatedName(message.getPokedexNum()), term);
    }

    /**
     * Rebuilds the single-box grid from boxInitMessage, adding a withdraw-draggable tile for each
     * entry the predicate accepts. Each call replaces the scrollPane field with a new pane, which
     * is why updateView copies offsets from the old one.
     */
    private void updateBoxAreaTable(Predicate<BoxPokemonDetailMessage> predicate) {
        boxAreaTable.clear();
        RectangularGridGroup widgetGroup = new RectangularGridGroup(94, 94, 1);
        WithdrawPokemonDragAndDropSystem dragAndDropSystem = new WithdrawPokemonDragAndDropSystem(widgetGroup, boxInitMessage);
        DragPane tabsPane = dragAndDropSystem.tabsPane;

        List<BoxPokemonDetailMessage> boxPokemonList = boxInitMessage.getBoxPokemonsList();
        // The loop index is 1-based and is also the insertion position passed to addActorAt;
        // entries are read at i - 1.
        for (int i = 1; i <= boxPokemonList.size(); i++) {
            BoxPokemonDetailMessage boxPokemonDetailMessage = boxPokemonList.get(i - 1);
            if (predicate.test(boxPokemonDetailMessage)) {
                BoxPokemonButton actor = buildPokemonActor(boxPokemonDetailMessage, boxInitMessage.getBoxNumber());
                tabsPane.addActorAt(i, actor);
            }
        }
        scrollPane = new PartyPokemonButtonAcceptorScrollPane(widgetGroup, UIUtils.getDefaultScrollPaneStyle(), partyButtonAcceptor);
        UIUtils.applyScrollPaneStyle(scrollPane);
        VisTable container = new VisTable();
        container.add().height(10).row();
        container.add(scrollPane).height(500).width(500).padLeft(12).padRight(12);
        boxAreaTable.add(container);
    }







    /**
     * Right column, top to bottom: region dropdown, box dropdown, rename row, party buttons and
     * release bin. Building it creates regionSelectBox, boxDropdown, boxNameField and
     * saveNameButton, which later listeners and updateView use.
     */
    private VisTable buildBinAndOurPartyTable() {
        VisTable root = new VisTable();
        root.top();

        VisTable regionTable = createRegionTable();
        VisTable nextPreviousTable = createNextPreviousTable();

        // Region and boxes
        VisTable regionAndNextTable = new VisTable();
        regionAndNextTable.add(regionTable).row();
        regionAndNextTable.add().height(8f).row();
        regionAndNextTable.add(nextPreviousTable).row();

        root.add(regionAndNextTable).row();
        root.add().height(4).row();

        // Update name
        VisTable updateNameTable = createUpdateNameTable();
        root.add(updateNameTable).width(120).row();
        root.add().height(12).row();

        updateCurrentPartyTable();
        root.add(currentPartyTable).expandY().top().row();
        updateBinTable();

        root.add(binTable).expandY().center();

        return root;
    }

    /**
     * Rename row. The button is enabled only while the text is not blank and differs from boxName
     * ignoring case, so "Box 1" against a stored "box 1" keeps it disabled. The click handler also
     * requires fewer than 50 characters before sending.
     */
    private VisTable createUpdateNameTable() {
        VisTable root = new VisTable();
        boxName = boxInitMessage.getName();
        boxNameField = new VisTextField(boxName, textFieldStyle);
        VisTable boxNameTable = new VisTable();
        boxNameTable.add(boxNameField).width(78).center();
        saveNameButton = V2UI.createV2UITextButton(LocaleService.COMMON.get("update"), Color.WHITE, 14, TAURI_REGULAR_FONT_PATH);
        saveNameButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                if (StringUtils.isNotBlank(boxNameField.getText()) && !boxNameField.getText().equalsIgnoreCase(boxName) && boxNameField.getText().length() < 50) {
                    NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getBoxNameUpdateRequestMessage(boxInitMessage.getBoxNpcId(), boxInitMessage.getBoxNumber(), boxNameField.getText()));
                }
            }
        });
        saveNameButton.setDisabled(true); // option to save is disabled

        boxNameField.setTextFieldListener((textField, c) -> {
            saveNameButton.setDisabled(!StringUtils.isNotBlank(boxNameField.getText()) || boxNameField.getText().equalsIgnoreCase(boxName));
        });

        root.add(boxNameTable);
        root.add(saveNameButton).height(V2UI.calculateOptimalButtonSize(saveNameButton).y + 6);

        return root;
    }

    /**
     * Release handler shared by every part of the bin. A drop opens a yes/no dialog, and only the
     * yes action sends the release with the tile's box number and id, the current filters and, in
     * all-boxes mode, the page. It returns true at once, so the withdraw drag system treats the
     * drop as handled whatever the answer.
     */
    private final BoxPokemonActorDropListener BIN = new BoxPokemonActorDropListener() {
        @Override
        public boolean accept(BoxPokemonActor actor) {
            PBOYesNoDialog question = new PBOYesNoDialog(LOCALE_SERVICE.get("release", ((BoxPokemonButton) actor).pokemonName),
                    LOCALE_SERVICE.get("release_question", ((BoxPokemonButton) actor).pokemonName),
                    () -> NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getPokeReleaseMessage(actor.getBoxNumber(), boxInitMessage.getBoxNpcId(),
                            currentBoxPokemonFilterParameter,
                            sorters,
                            isFilterAppliedCheckbox.isChecked(),
                            ((BoxPokemonButton) actor).pokemonDetailMessage.getId(),
                            currentSearchMode == SearchMode.ALL_BOXES,
                            currentSearchMode == SearchMode.ALL_BOXES ? currentAllBoxPage : null,
                            nameSearchField.getText())));
            stage.addActor(question);
            return true;
        }
    };

    /**
     * Rebuilds the bin as an image with its label stacked on top; the origin is set at the bottom,
     * half the table's current width across, so the shake rotation pivots there.
     */
    private void updateBinTable() {
        binTable.clear();
        binImage = new BinImage(UIUtils.getTextureRegion("release_bin"));
        BinLabel binLabel = new BinLabel(LOCALE_SERVICE.get("release_text").toUpperCase(Locale.ENGLISH),
                UIUtils.getLabelStyle(FontManager.getFont(TOXIGENESIS_FONT_PATH, 14), DialogColors.INSTANCE.getERROR()));
        binLabel.setAlignment(Align.top);
        Container<BinLabel> labelContainer = new Container<>(binLabel);
        labelContainer.top();
        labelContainer.padTop(12);
        binTable.stack(binImage, labelContainer).row();
        binTable.setOrigin(binTable.getWidth() / 2f, 0);
    }

    /**
     * Shakes binTable and tints binImage. Each shake cycle moves +10, -10, -10, +10 and rotates
     * +30, -15, -30, +15, so both sums are 0 and the table ends where it started; 5 cycles of four
     * 0.1 s steps take 2 s. The color sequence is eight 0.1 s steps repeated 3 times, 2.4 s in
     * all, ending on white.
     */
    private void addShakeAction() {
        float shakeDistance = 10f;
        float shakeDuration = 0.1f;
        int shakeCount = 5;

        RepeatAction shake = Actions.repeat(shakeCount,
                Actions.sequence(
                        Actions.parallel(
                                Actions.moveBy(shakeDistance, 0, shakeDuration, Interpolation.smooth),
                                Actions.rotateBy(30, shakeDuration, Interpolation.smooth)
                        ),
                        Actions.parallel(
                                Actions.moveBy(-shakeDistance, 0, shakeDuration, Interpolation.smooth),
                                Actions.rotateBy(-15, shakeDuration, Interpolation.smooth)
                        ),
                        Actions.parallel(
                                Actions.moveBy(-shakeDistance, 0, shakeDuration, Interpolation.smooth),
                                Actions.rotateBy(-30, shakeDuration, Interpolation.smooth)
                        ),
                        Actions.parallel(
                                Actions.moveBy(shakeDistance, 0, shakeDuration, Interpolation.smooth),
                                Actions.rotateBy(15, shakeDuration, Interpolation.smooth)
                        )
                )
        );

        Action colorAnimation = Actions.sequence(
                Actions.color(new Color(1f, 0.4f, 0.4f, 1f), 0.1f), // red
                Actions.color(new Color(1f, 0.7f, 0.4f, 1f), 0.1f), // orange
                Actions.color(new Color(1f, 1f, 0.4f, 1f), 0.1f), // yellow
                Actions.color(new Color(0.4f, 1f, 0.4f, 1f), 0.1f), // green
                Actions.color(new Color(0.4f, 0.8f, 1f, 1f), 0.1f), // blue
                Actions.color(new Color(0.6f, 0.4f, 1f, 1f), 0.1f), // purple
                Actions.color(new Color(1f, 0.4f, 0.8f, 1f), 0.1f), // pink
                Actions.color(Color.WHITE, 0.1f)
        );
        binTable.addAction(shake);
        if (binImage != null) {
            binImage.addAction(Actions.repeat(3, colorAnimation));
        }
    }

    /**
     * Rebuilds the party column with one deposit-draggable button per party member. The local
     * container class refuses box tiles, so a tile dropped on it falls through to the withdraw
     * path.
     */
    private void updateCurrentPartyTable() {
        currentPartyTable.clear();
        class CurrentPartyDropTable extends VisTable implements BoxPokemonActorDropListener {
            @Override
            public boolean accept(BoxPokemonActor actor) {
                return false;
            }
        }

        CurrentPartyDropTable container = new CurrentPartyDropTable();
        RectangularGridGroup widgetGroup = new RectangularGridGroup(60, 60, 2);
        DepositPokemonDragAndDropSystem dragAndDropSystem = new DepositPokemonDragAndDropSystem(widgetGroup);
        DragPane tabsPane = dragAndDropSystem.tabsPane;
        for (OurPokemon ourPokemon : ourPlayer.getParty()) {
            tabsPane.addActor(new BoxPartyPokemonButton(ourPokemon));
        }
        container.add(tabsPane.top()).expand().left().top().width(130).fillY();
        currentPartyTable.add(container).height(192);
    }

    /**
     * Resets the rename field to the name in the current message and disables the button until the
     * text changes.
     */
    private void updateBoxNameField() {
        this.boxName = boxInitMessage.getName();
        boxNameField.setText(boxInitMessage.getName());
        saveNameButton.setDisabled(true);
    }

    /**
     * Renames the matching dropdown entry in place, stores the new name as current and disables
     * the button. The items are reset from a copy so the dropdown redraws the new label, then the
     * renamed entry is reselected; an unknown boxNum changes only boxName.
     */
    public void updateBoxName(String newBoxName, int boxNum) {
        PlayerBoxMetaData selected = null;
        for (PlayerBoxMetaData playerBoxMetaData : playerBoxMetaDataList) {
            if (playerBoxMetaData.boxNum == boxNum) {
                playerBoxMetaData.boxName = newBoxName;
                selected = playerBoxMetaData;
                break;
            }
        }
        this.boxName = newBoxName;
        saveNameButton.setDisabled(true);
        if (selected != null) {
            Array<PlayerBoxMetaData> currentItems = new Array<>(boxDropdown.getItems());
            boxDropdown.setItems(currentItems);
            boxDropdown.setSelected(selected);
        }
    }

    /**
     * Dropdown entry for one box; toString gives the label, and boxName is mutable so
     * updateBoxName can rename it.
     */
    private static class PlayerBoxMetaData {
        private final int boxNum;
        private String boxName;

        private PlayerBoxMetaData(int boxNum, String boxName) {
            this.boxNum = boxNum;
            this.boxName = boxName;
        }

        @Override
        public String toString() {
            return boxName;
        }
    }

    /**
     * Region dropdown entry; pboRegion stays null for label-only entries, which mean no region
     * filter.
     */
    private static class StorageBoxRegion {
        private PBORegion pboRegion;
        private final String name;

        private StorageBoxRegion(String name) {
            this.name = name;
        }

        private StorageBoxRegion(PBORegion pboRegion) {
            this.pboRegion = pboRegion;
            name = pboRegion.getName();
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Type dropdown entry whose label is looked up in the common bundle each time it is drawn.
     */
    static class TranslatedPokemonType {
        PokemonType pokemonType;
        String key;

        public TranslatedPokemonType(PokemonType pokemonType, String key) {
            this.pokemonType = pokemonType;
            this.key = key;
        }

        @Override
        public String toString() {
            return LOCALE_SERVICE_COMMON.get(key);
        }
    }

    /**
     * Rarity dropdown entry whose label is looked up in the common bundle each time it is drawn.
     */
    static class TranslatedRarity {
        Rarity rarity;
        String key;

        public TranslatedRarity(Rarity rarity, String key) {
            this.rarity = rarity;
            this.key = key;
        }

        @Override
        public String toString() {
            return LOCALE_SERVICE_COMMON.get(key);
        }
    }

    /**
     * Nature dropdown entry: nature keeps the untranslated name sent in the filter, and translated
     * is fixed at construction, with the "All" sentinel taking the storage bundle's label.
     */
    static class TranslatedNature {
        String nature;
        String translated;


        public TranslatedNature(String nature) {
            this.nature = nature;
            if ("All".equals(nature)) {
                translated = LOCALE_SERVICE.get("all");
            } else {
                translated = PokemonUIUtils.getTranslatedNature(nature);
            }
        }

        @Override
        public String toString() {
            return translated;
        }
    }

    /**
     * Styles the window, builds all content and sizes it. The release tooltip is attached after
     * getContentTable because binImage is created there. Width is the largest of the title width,
     * content width + 20 and 720; height is content + title + 76, e.g. content 540 and title 30
     * give 646.
     */
    private void styleWindow() {
        setBackground(V2UI.getBackgroundForDialogsWithTint());
        setMovable(true);
        padTop(20f);

        Table titleTable = addCenteredTitleWithCloseButtonCommon(UIUtils.getLabel(LOCALE_SERVICE.get("box"),
                FontManager.getFont(TOXIGENESIS_FONT_PATH, 20), DialogColors.INSTANCE.getTITLE()), -8, 20);
        updateCloseButtonStyle(V2UI.INSTANCE.closeButtonStyle());
        DialogUtilsKt.applyStyleToNinePatchPopupWindowWithoutAddingCloseButton(this);

        VisTable contentTable = getContentTable();
        add(contentTable).expand().top().padTop(40f);
        setModal(false);
        UIUtils.setInformationToolTip(LOCALE_SERVICE.get("tooltip_release"), binImage);
        pack();
        float computedWidth = Math.max(Math.max(titleTable.getPrefWidth(), contentTable.getPrefWidth() + 20F), 720);
        float computedHeight = contentTable.getPrefHeight() + titleTable.getPrefHeight() + 16f + 60;
        setSize(computedWidth, computedHeight);
    }

    private void showLoadingOverlay() {
    }

    void setLastRequestType(BoxRequestType requestType) {

    }

    enum BoxRequestType {
        WITHDRAW, DEPOSIT, RELEASE
    }

    /**
     * Flag from the entry's message; false draws the tile red and makes a withdraw drop show the
     * region-ban message.
     */
    private boolean canWithdraw(BoxPokemonDetailMessage boxPokemonDetailMessage) {
        return boxPokemonDetailMessage.getCanWithdraw();
    }




    /**
     * Plays the bin shake and color animation.
     */
    void shakeBin() {
        addShakeAction();
    }

    /**
     * Tile background: the normal state is tinted white or red by withdraw permission, pressed is
     * gray and disabled is dark gray.
     */
    private static VisImageButton.VisImageButtonStyle createStyle(boolean canWithdraw) {
        VisImageButton.VisImageButtonStyle style = new VisImageButton.VisImageButtonStyle();
        style.up = UIUtils.getTextureRegion("pokemon_box").tint(canWithdraw ? Color.WHITE : Color.RED);
        style.over = UIUtils.getTextureRegion("pokemon_box_hover");
        style.down = UIUtils.getTextureRegion("pokemon_box").tint(Color.GRAY);
        style.disabled = UIUtils.getTextureRegion("pokemon_box").tint(Color.DARK_GRAY);
        return style;
    }

    /**
     * Grid tile for one stored entry. It keeps the box it came from, which in all-boxes mode may
     * differ from the message's box number. As a party drop target, it forwards to the shared
     * deposit handler.
     */
    private class BoxPokemonButton extends VisImageButton implements PartyHudActorDropListener, BoxPokemonActorDropListener.BoxPokemonActor {
        private final BoxPokemonDetailMessage pokemonDetailMessage;
        private final String pokemonName;
        private final int boxNumber;

        private BoxPokemonButton(BoxPokemonDetailMessage boxPokemonDetailMessage, int boxNumber) {
            super(createStyle(canWithdraw(boxPokemonDetailMessage)));
            this.pokemonDetailMessage = boxPokemonDetailMessage;
            this.pokemonName = PokemonUIUtils.getTranslatedName(boxPokemonDetailMessage.getPokedexNum());
            this.boxNumber = boxNumber;
            VisTable container = new VisTable();
            Stack stackOfAll = new Stack();

            // An empty 94 by 94 cell sets the stack's size, and the image and text layers stack
            // over it.
            VisTable sizing = new VisTable();
            sizing.add().width(94).height(94);
            stackOfAll.add(sizing);
            addPokemonImage(stackOfAll);
            addPokemonInformation(stackOfAll);
            addDragListener();
            addTooltip();
            container.add(stackOfAll);
            add(container);


        }

        /**
         * Adds the overlay layer: gender icon top-right, name near the bottom, nature below it in
         * its mapped color, and level at the top. The gender index is looked up in
         * Gender.values(); only MALE gets the male icon, and every other value gets the female
         * one.
         */
        private void addPokemonInformation(Stack container) {
            row();
            Stack root = new Stack();
            VisTable genderTable = new VisTable();
            genderTable.add(new VisImage(UIUtils.getTextureRegion(Gender.values()[pokemonDetailMessage.getGender()] == Gender.MALE
                    ? "icon_male" : "icon_female")));
            genderTable.top().right();
            root.add(genderTable);

            VisTable nameTable = new VisTable();
            Label nameLabel = UIUtils.getLabel(
                    PokemonUIUtils.getTranslatedName(pokemonDetailMessage.getPokedexNum()),
                    FontManager.getFont(TOXIGENESIS_FONT_PATH, 12),
                    Color.WHITE
            );
            if (pokemonDetailMessage.getShiny()) {
                applyRainbowEffect(nameLabel);
            }
            boolean isAlpha = pokemonDetailMessage.getAlpha();
            // Long names are cut with an ellipsis to fit the 82-pixel cell.
            nameLabel.setEllipsis(true);
            nameLabel.setAlignment(Align.center);
            nameTable.add(nameLabel).width(82).row();
            nameTable.bottom().padBottom(20);
            root.add(nameTable);

            String colorCode = NATURE_COLOR_MAP.get(pokemonDetailMessage.getNature());
            VisTable natureTable = new VisTable();
            VisLabel natureLabel = UIUtils.getLabel(
                    pokemonDetailMessage.getNature(),
                    FontManager.getFont(TOXIGENESIS_FONT_PATH, 12),
                    colorCode == null ? Color.WHITE : Color.valueOf(colorCode)
            );
            natureLabel.setAlignment(Align.center);
            natureTable.add(natureLabel).width(90);
            natureTable.bottom().padBottom(8);
            root.add(natureTable);


            VisTable levelTable = new VisTable();
            VisLabel levelLabel = UIUtils.getLabel(
                    "Lv. " + pokemonDetailMessage.getLevel(),
                    FontManager.getFont(TOXIGENESIS_FONT_PATH, 12),
                    Color.WHITE
            );
            levelLabel.setAlignment(Align.topRight);
            levelTable.add(levelLabel);
            levelTable.top().padTop(4);
            root.add(levelTable);

            VisTable contentRoot = new VisTable();
            contentRoot.add(root).grow();
            container.add(contentRoot);
        }

        /**
         * Builds a forever-repeating sequence of seven 1 s color tweens, each toward the next
         * color in the array (index 1 first, wrapping to index 0 last), so one cycle takes 7 s; it
         * is attached with this tile's addAction.
         */
        private void applyRainbowEffect(Label nameLabel) {
            Color[] rainbowColors = {
                    Color.RED,
                    new Color(1f, 0.5f, 0f, 1f),
                    Color.YELLOW,
                    Color.GREEN,
                    Color.BLUE,
                    new Color(0.5f, 0f, 0.5f, 1f),
                    new Color(0.8f, 0f, 1f, 1f)
            };

            SequenceAction rainbowSequence = Actions.sequence();
            float duration = 1.0f;

            for (int i = 0; i < rainbowColors.length; i++) {
                int nextIndex = (i + 1) % rainbowColors.length;
                rainbowSequence.addAction(Actions.color(rainbowColors[nextIndex], duration));
            }

            addAction(Actions.forever(rainbowSequence));
        }

        /**
         * Adds the icon layer and, when the entry holds an item, a top-left item icon whose
         * tooltip shows the translated item name. The icon's hit override returns the tile itself,
         * so touches on the picture reach the tile's drag and click listeners.
         */
        private void addPokemonImage(Stack container) {
            TextureRegionDrawable textureRegionDrawable = PokemonUIUtils.getPokemonIcon(pokemonDetailMessage.getPokedexNum(), pokemonDetailMessage.getShiny(), pokemonDetailMessage.getAlpha());

            Stack root = new Stack();
            root.setFillParent(true);
            VisImage pokemonImageActor = new VisImage(textureRegionDrawable) {
                @Override
                public Actor hit(float x, float y, boolean touchable) {
                    if (super.hit(x, y, touchable) != null) {
                        return BoxPokemonButton.this;
                    } else {
                        return null;
                    }
                }
            };
            Container<VisImage> pokemonImage = new Container<>(pokemonImageActor);
            pokemonImage.center().padBottom(20);
            root.add(pokemonImage);

            VisTable heldItemTable = new VisTable();
            if (pokemonDetailMessage.hasItemId()) {
                int itemId = pokemonDetailMessage.getItemId();
                String itemName = ItemUIUtils.getTranslatedReadableName(itemId);
                VisImage heldItemImage = new VisImage(UIUtils.getTextureRegion("held_item_icon"));
                heldItemTable.add(heldItemImage).expand().top().left();
                UIUtils.getInformationToolTip(itemName).setTarget(heldItemImage);
            }

            heldItemTable.top().left();
            root.add(heldItemTable);

            container.add(root);
        }

        /**
         * Stops the touch-down event from propagating, so ancestors such as the scroll pane and
         * the window do not also handle a press on a tile.
         */
        private void addDragListener() {
            addListener(new DragListener() {
                @Override
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    event.stop();
                    return super.touchDown(event, x, y, pointer, button);
                }
            });
        }

        /**
         * Attaches a hover summary and a click action. A click builds a full summary dialog,
         * records it in additionalWindow so close() can remove it, clears that field when the
         * dialog closes, and gives it keyboard focus so Escape reaches it.
         */
        private void addTooltip() {
            PokemonHoverDialogBuilder.TradePokemon tradePokemon = new PokemonHoverDialogBuilder.TradePokemon(
                    pokemonDetailMessage.getShiny(),
                    pokemonDetailMessage.getAlpha(),
                    pokemonDetailMessage.getNature(),
                    pokemonDetailMessage.getPokedexNum(),
                    pokemonDetailMessage.getGender(),
                    pokemonDetailMessage.getAbility(),
                    pokemonDetailMessage.getLevel(),
                    PokemonHoverDialogBuilder.getMovesArrayFromMessage(pokemonDetailMessage.getMovesList()),
                    Rarity.fromId(pokemonDetailMessage.getRarityId()),
                    pokemonDetailMessage.getIvPotionsUsed(),
                    pokemonDetailMessage.getIvRandomizersUsed(),
                    pokemonDetailMessage.getCaughtRegionId(),
                    pokemonDetailMessage.getPokemonSkillData());

            PBOWindow container = new PokemonHoverDialogBuilder()
                    .forBox(tradePokemon, StatsFactoryKt.createClientPokemonStats(pokemonDetailMessage.getPokemonStats()));
            addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    PokemonSummaryViewDialog pokemonSummaryViewDialog = new PokemonHoverDialogBuilder()
                            .forChat(
                                    tradePokemon,
                                    StatsFactoryKt.createClientPokemonStats(pokemonDetailMessage.getPokemonStats())
                            );

                    pokemonSummaryViewDialog.addClosingAction(new Runnable() {
                        @Override
                        public void run() {
                            additionalWindow = null;
                        }
                    });

                    pokemonSummaryViewDialog.closeOnEscape();
                    additionalWindow = pokemonSummaryViewDialog;
                    pokemonSummaryViewDialog.enableCloseButton();
                    stage.addActor(pokemonSummaryViewDialog);
                    stage.setKeyboardFocus(pokemonSummaryViewDialog);
                }
            });
            UIUtils.createTooltipAndAttachToActor(container, this);
        }

        /**
         * Dropping a party member on a tile deposits exactly as dropping it on the grid.
         */
        @Override
        public boolean accept(PartyHudActorDropListener.PartyPokemonActor actor, Actor collidedActor) {
            return partyButtonAcceptor.accept(actor, collidedActor);
        }

        @Override
        public int getBoxNumber() {
            return boxNumber;
        }

        @Override
        public long getDatabaseId() {
            return pokemonDetailMessage.getId();
        }
    }


    private BoxPokemonButton buildPokemonActor(BoxPokemonDetailMessage message, int boxNumber) {
        return new BoxPokemonButton(message, boxNumber);
    }

    /**
     * Deposit rules for a party member dropped on the grid. The target needs space (any box in
     * all-boxes mode, the current box otherwise), and the player must be allowed to deposit more.
     * If both hold, a deposit request is sent; otherwise one chat message names the first failing
     * check. It returns true in every case, so the drop counts as handled.
     */
    private PartyHudActorDropListener getPartyButtonAcceptor() {
        return new PartyHudActorDropListener() {
            @Override
            public boolean accept(PartyPokemonActor actor, Actor collidedActor) {
                boolean canDeposit;

                if (currentSearchMode == SearchMode.ALL_BOXES) {
                    // For all boxes mode, check if there's space in ANY box
                    canDeposit = hasSpaceInAnyBox && ourPlayer.canDepositMorePokemon();
                } else {
                    // For single box mode, check the current box
                    canDeposit = boxInitMessage.getHasSpaceInBox() && ourPlayer.canDepositMorePokemon();
                }

                if (canDeposit) {

                    if (currentSearchMode == SearchMode.ALL_BOXES) {
                        // In all-boxes mode, the deposit goes to the target box from the last
                        // page, or box 0 when none was given, and carries the current page and
                        // trimmed search text.
                        NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getPokeDepositMessageForAllBoxSearch(actor.getPartyNumber(),
                                nextAvailableBoxNumber != null ? nextAvailableBoxNumber : 0,
                                boxInitMessage.getBoxNpcId(),
                                currentBoxPokemonFilterParameter,
                                sorters,
                                isFilterAppliedCheckbox.isChecked(),
                                actor.getDatabaseId(),
                                currentAllBoxPage,
                                nameSearchField.getText().trim()));
                    } else {
                        NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getPokeDepositMessage(actor.getPartyNumber(),
                                boxInitMessage.getBoxNumber(),
                                boxInitMessage.getBoxNpcId(),
                                currentBoxPokemonFilterParameter,
                                sorters,
                                isFilterAppliedCheckbox.isChecked(),
                                actor.getDatabaseId()));
                    }
                } else {
                    // canDeposit is false here, so one of the two checks failed; space is reported
                    // before the player's deposit allowance.
                    if (currentSearchMode == SearchMode.ALL_BOXES) {
                        if (!hasSpaceInAnyBox) {
                            ClientModule.getClientNotificationService().showChatNotification(LOCALE_SERVICE.get("deposit_failure_all_boxes_full"));
                        } else if (!ourPlayer.canDepositMorePokemon()) {
                            ClientModule.getClientNotificationService().showChatNotification(LOCALE_SERVICE.get("deposit_failure_last_poke"));
                        }
                    } else {
                        if (!boxInitMessage.getHasSpaceInBox()) {
                            ClientModule.getClientNotificationService().showChatNotification(LOCALE_SERVICE.get("deposit_failure_box_full"));
                        } else if (!ourPlayer.canDepositMorePokemon()) {
                            ClientModule.getClientNotificationService().showChatNotification(LOCALE_SERVICE.get("deposit_failure_last_poke"));
                        }
                    }
                }
                return true;
            }
        };
    }

    /**
     * Party member button: draggable for deposit, with a hover summary and a full summary on
     * click. Its checked drawable is removed, so the checked state a click toggles leaves no
     * highlight.
     */
    private class BoxPartyPokemonButton extends VisImageButton implements PartyHudActorDropListener.PartyPokemonActor, BoxPokemonActorDropListener {
        private final OurPokemon ourPokemon;

        private BoxPartyPokemonButton(OurPokemon ourPokemon) {
            super(UIUtils.getTintedButtonStyle(UIUtils.PBO_BLUE, false));
            getStyle().checked = null;
            this.ourPokemon = ourPokemon;
            TextureRegionDrawable pokemonIcon = PokemonUIUtils.getPokemonIcon(ourPokemon.getPokedexNum(), ourPokemon.isShiny(), ourPokemon.isAlpha());
            VisImage actor = new VisImage(pokemonIcon) {
                @Override
                public Actor hit(float x, float y, boolean touchable) {
                    if (super.hit(x, y, touchable) != null) {
                        return BoxPartyPokemonButton.this;
                    } else {
                        return null;
                    }
                }
            };
            add(actor);
            applyDetailsToolTipAndDetailsListener();
        }

        private void applyDetailsToolTipAndDetailsListener() {
            PokemonHoverDialogBuilder.TradePokemon tradePokemon = new PokemonHoverDialogBuilder.TradePokemon(
                    ourPokemon.isShiny(),
                    ourPokemon.isAlpha(),
                    ourPokemon.getNature(),
                    ourPokemon.getPokedexNum(),
                    ourPokemon.getGender().ordinal(),
                    ourPokemon.getAbility(),
                    ourPokemon.getLevel(),
                    PokemonHoverDialogBuilder.getMovesArrayFromOurPokemonMoves(ourPokemon.getMoves()),
                    ourPokemon.getRarity(),
                    ourPokemon.getIvPotionsUsed(),
                    ourPokemon.getIvRandomizersUsed(),
                    ourPokemon.getCaughtRegion().getId(),
                    ourPokemon.getPokemonSkillData().toNetworkMessage());

            PBOWindow container = new PokemonHoverDialogBuilder()
                    .forBox(tradePokemon, ourPokemon.getStats());


            addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    PokemonSummaryViewDialog pokemonSummaryViewDialog =
                            new PokemonHoverDialogBuilder().forChat(tradePokemon, ourPokemon.getStats());

                    pokemonSummaryViewDialog.addClosingAction(new Runnable() {
                        @Override
                        public void run() {
                            additionalWindow = null;
                        }
                    });

                    pokemonSummaryViewDialog.closeOnEscape();
                    additionalWindow = pokemonSummaryViewDialog;
                    pokemonSummaryViewDialog.enableCloseButton();
                    stage.addActor(pokemonSummaryViewDialog);
                    stage.setKeyboardFocus(pokemonSummaryViewDialog);
                }
            });
            UIUtils.createTooltipAndAttachToActor(container, this);
        }

        @Override
        public long getDatabaseId() {
            return ourPokemon.getDatabaseId();
        }

        @Override
        public int getPartyNumber() {
            return ourPokemon.getPartyNumber();
        }

        /**
         * Party buttons refuse box tiles, so a tile dropped on one falls through to the withdraw
         * path.
         */
        @Override
        public boolean accept(BoxPokemonActor actor) {
            return false;
        }
    }

    /**
     * Drag setup for the party column. The pane's listener refuses every actor, so buttons cannot
     * be reordered or dropped into it; the draggable hides the original while dragging, may leave
     * its parent and blocks other input.
     */
    private class DepositPokemonDragAndDropSystem {
        private final Vector2 positionVector = new Vector2();
        private final DragPane tabsPane;

        DepositPokemonDragAndDropSystem(WidgetGroup widgetGroup) {
            tabsPane = new BoxPokemonButtonAcceptorPane(widgetGroup);
            tabsPane.setListener((dragPane, actor) -> false);
            Draggable draggable = new Draggable();
            draggable.setInvisibleWhenDragged(true);
            draggable.setKeepWithinParent(false);
            draggable.setBlockInput(true);
            draggable.setListener(new DragPane.DefaultDragListener() {
                private boolean dragged;

                @Override
                public boolean onStart(Draggable draggable, Actor actor, float stageX, float stageY) {
                    dragged = false;
                    return super.onStart(draggable, actor, stageX, stageY);
                }

                @Override
                public void onDrag(Draggable draggable, Actor actor, float stageX, float stageY) {
                    super.onDrag(draggable, actor, stageX, stageY);
                    // A drop counts only after onDrag has seen a non-image actor; a press without
                    // dragging leaves the flag false, and onEnd returns false.
                    dragged = !(actor instanceof VisImage);
                }

                @Override
                public boolean onEnd(Draggable draggable, Actor actor, float stageX, float stageY) {
                    if (!dragged) {
                        return false;
                    }
                    // Hit-tests the stage at the drop point. A party drop target is asked first,
                    // and if it refuses, the shared deposit handler is called anyway; drops on
                    // anything else are also reported as handled.
                    tabsPane.stageToLocalCoordinates(positionVector.set(stageX, stageY));
                    Actor stageActor = getStage().hit(stageX, stageY, true);
                    if (stageActor instanceof PartyHudActorDropListener) {
                        PartyHudActorDropListener boxPokemonActorDropListener = (PartyHudActorDropListener) stageActor;
                        PartyHudActorDropListener.PartyPokemonActor partyPokemonActor = (PartyHudActorDropListener.PartyPokemonActor) actor;
                        if (boxPokemonActorDropListener.accept(partyPokemonActor, stageActor)) {
                            return true;
                        } else {
                            partyButtonAcceptor.accept(partyPokemonActor, stageActor);
                            return true;
                        }
                    } else {
                        return true;
                    }
                }
            });
            tabsPane.setDraggable(draggable);
        }

        private class BoxPokemonButtonAcceptorPane extends DragPane implements BoxPokemonActorDropListener {

            BoxPokemonButtonAcceptorPane(WidgetGroup widgetGroup) {
                super(widgetGroup);
            }

            @Override
            public boolean accept(BoxPokemonActor actor) {
                return false;
            }
        }

    }

    /**
     * Drag setup for the box grid; same pane and draggable settings as the deposit side, with
     * movement eased by smooth2 over 0.5 s.
     */
    private class WithdrawPokemonDragAndDropSystem {
        private final Vector2 positionVector = new Vector2();
        private final DragPane tabsPane;

        WithdrawPokemonDragAndDropSystem(WidgetGroup widgetGroup, BoxInitMessage message) {
            tabsPane = new PartyHudButtonAcceptorPane(widgetGroup);
            tabsPane.setListener((dragPane, actor) -> false);
            Draggable draggable = new Draggable();
            draggable.setInvisibleWhenDragged(true);
            draggable.setKeepWithinParent(false);
            draggable.setBlockInput(true);
            draggable.setMovingInterpolation(Interpolation.smooth2);
            draggable.setMovingTime(0.5f);
            draggable.setListener(new DragPane.DefaultDragListener() {
                private boolean dragged;

                @Override
                public boolean onStart(Draggable draggable, Actor actor, float stageX, float stageY) {
                    dragged = false;
                    return super.onStart(draggable, actor, stageX, stageY);
                }

                @Override
                public void onDrag(Draggable draggable, Actor actor, float stageX, float stageY) {
                    super.onDrag(draggable, actor, stageX, stageY);
                    dragged = !(actor instanceof VisImage);
                }

                @Override
                public boolean onEnd(Draggable draggable, Actor actor, float stageX, float stageY) {
                    // A drop on a box-tile drop target is first offered to it; the bin accepts and
                    // handles release. A target that refuses, such as the party column or a party
                    // button, turns the drop into a withdraw, which needs party space and
                    // canWithdraw. If either fails, a chat message explains and the drag is
                    // refused, and drops elsewhere are refused too.
                    if (dragged) {
                        tabsPane.stageToLocalCoordinates(positionVector.set(stageX, stageY));
                        Actor stageActor = getStage().hit(stageX, stageY, true);
                        if (stageActor instanceof BoxPokemonActorDropListener) {
                            BoxPokemonActorDropListener boxPokemonActorDropListener = (BoxPokemonActorDropListener) stageActor;
                            if (boxPokemonActorDropListener.accept((BoxPokemonActorDropListener.BoxPokemonActor) actor)) {
                                return true;
                            } else {
                                BoxPokemonButton pokemonToWithdraw = (BoxPokemonButton) actor;
                                if (ourPlayer.hasSpaceInParty()) {
                                    if (canWithdraw(pokemonToWithdraw.pokemonDetailMessage)) {
                                        showLoadingOverlay();
                                        // Uses the tile's own box number, so an all-boxes withdraw
                                        // reaches the box the entry came from.
                                        NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getWithdrawRequestMessage(pokemonToWithdraw.boxNumber,
                                                message.getBoxNpcId(),
                                                currentBoxPokemonFilterParameter,
                                                sorters,
                                                isFilterAppliedCheckbox.isChecked(),
                                                pokemonToWithdraw.pokemonDetailMessage.getId(),
                                                currentSearchMode == SearchMode.ALL_BOXES,
                                                currentSearchMode == SearchMode.ALL_BOXES ? currentAllBoxPage : null,
                                                nameSearchField.getText().trim()
                                        ));

                                        return true;
                                    } else {
                                        ClientModule.getClientNotificationService().showChatNotification(LOCALE_SERVICE.get("withdraw_failure_region_ban", pokemonToWithdraw.pokemonName));
                                        return false;
                                    }
                                } else {
                                    ClientModule.getClientNotificationService().showChatNotification(LOCALE_SERVICE.get("withdraw_failure_no_space_in_party", pokemonToWithdraw.pokemonName));
                                    return false;
                                }
                            }
                        } else {
                            return false;
                        }
                    } else {
                        return false;
                    }
                }


            });
            tabsPane.setDraggable(draggable);

        }

        /**
         * The grid pane itself accepts party drops through the shared deposit handler.
         */
        private class PartyHudButtonAcceptorPane extends DragPane implements PartyHudActorDropListener {

            PartyHudButtonAcceptorPane(WidgetGroup widgetGroup) {
                super(widgetGroup);
            }

            @Override
            public boolean accept(PartyPokemonActor actor, Actor collidedActor) {
                return partyButtonAcceptor.accept(actor, collidedActor);
            }
        }
    }

    /**
     * The bin image, label and table all route box drops to BIN, so the release prompt opens
     * wherever on the bin a tile is dropped.
     */
    private class BinImage extends VisImage implements BoxPokemonActorDropListener {

        private BinImage(TextureRegionDrawable image) {
            super(image);
        }

        @Override
        public boolean accept(BoxPokemonActor actor) {
            return BIN.accept(actor);
        }
    }

    private class BinLabel extends VisLabel implements BoxPokemonActorDropListener {

        BinLabel(String text, LabelStyle style) {
            super(text, style);
        }

        @Override
        public boolean accept(BoxPokemonActor actor) {
            return BIN.accept(actor);
        }
    }

    /**
     * Any hit inside the table reports the table itself, so the drop hit test lands on a release
     * target even over the stacked image or label.
     */
    private class BinTable extends VisTable implements BoxPokemonActorDropListener {

        @Override
        public boolean accept(BoxPokemonActor actor) {
            return BIN.accept(actor);
        }

        @Override
        public Actor hit(float x, float y, boolean touchable) {
            Actor hit = super.hit(x, y, touchable);
            if (hit != null) {
                return this;
            }
            return null;
        }
    }

}
