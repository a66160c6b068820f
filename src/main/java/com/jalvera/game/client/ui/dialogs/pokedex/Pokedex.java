/*
 * Shows a Pokédex window with a searchable, filterable list of Pokémon on the left and a detail
 * panel for the checked entry on the right. The panel holds the image, stats and flavour text,
 * plus a tabbed area for moves, abilities, locations, evolutions and drops. The constructor
 * indexes every Pokémon by national number and into a name trie, then builds the list; checking a
 * list button calls buildPokemonDataStack, which rebuilds the panel and runs the default moves
 * tab. All tabs share the bottomTable Stack, which tab actions clear and refill; location,
 * evolution and drop results arrive through the public add...ToBottomTable methods. The last
 * filter choices live in a static PokemonFilterParameters.
 */
package com.jalvera.game.client.ui.dialogs.pokedex;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ProgressBar;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.kotcrab.vis.ui.VisUI;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisProgressBar;
import com.kotcrab.vis.ui.widget.VisScrollPane;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextField;
import com.kotcrab.vis.ui.widget.VisWindow;
import com.jalvera.common.data.MachineType;
import com.jalvera.common.data.MapsMetadataLoader;
import com.jalvera.common.data.PokemonData;
import com.jalvera.common.data.PokemonType;
import com.jalvera.common.data.Rarity;
import com.jalvera.common.data.StatType;
import com.jalvera.common.events.EventType;
import com.jalvera.common.region.PBORegion;
import com.jalvera.common.utils.TimeOfDay;
import com.jalvera.game.client.assets.data.MoveListDataWrapper;
import com.jalvera.game.client.assets.loader.AssetLoader;
import com.jalvera.game.client.entity.player.Gender;
import com.jalvera.game.client.entity.player.OurPlayer;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.map.MapManager;
import com.jalvera.game.client.map.MapMetadataProvider;
import com.jalvera.game.client.map.Weather;
import com.jalvera.game.client.ui.dialogs.DialogColors;
import com.jalvera.game.client.ui.dialogs.ItemUIUtils;
import com.jalvera.game.client.ui.dialogs.LoadingModal;
import com.jalvera.game.client.ui.dialogs.LocaleService;
import com.jalvera.game.client.ui.dialogs.MoveUIUtils;
import com.jalvera.game.client.ui.dialogs.PBOWindow;
import com.jalvera.game.client.ui.dialogs.PokemonUIUtils;
import com.jalvera.game.client.ui.dialogs.UIUtils;
import com.jalvera.game.client.ui.dialogs.map.WorldMapService;
import com.jalvera.game.client.ui.screens.MainGameScreen;
import com.jalvera.game.client.ui.widget.AutoScrollPane;
import com.jalvera.game.client.ui.widget.DownloadableAnimatedPokemonImage;
import com.jalvera.game.client.util.Consumer;
import com.jalvera.game.client.util.DialogUtilsKt;
import com.jalvera.game.client.util.FontManager;
import com.jalvera.game.client.util.Optional;
import com.jalvera.game.client.util.V2UI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.validator.routines.IntegerValidator;

public class Pokedex {
    /**
     * Shared by every instance. getRegionV2 and getNinePatch fetch the pokedexV2 atlas from it on
     * each call instead of keeping the atlas in a field.
     */
    private static final AssetLoader ASSET_LOADER = ClientModule.getInjector().getMainAssetLoader();
    private static final LocaleService LOCALE_SERVICE = LocaleService.of("pokedex");
    private static final LocaleService LOCALE_SERVICE_COMMON = LocaleService.of("common");
    /**
     * Fixes the display order of the six stat bars in getPokemonStatsTable and maps each stat to
     * the suffix of its icon region. For example, SP_ATK is drawn with the region "pokedex_spatk"
     * by getStatBar.
     */
    private static final Map<StatType, String> STAT_TO_IMAGE_NAME_MAP = new LinkedHashMap<>();
    /**
     * Localized text for "no restriction". It is the first entry of the region and location boxes,
     * and filterAndShowPokedex compares selections with it by equals. It is read once, when the
     * class is initialized.
     */
    private static final String ALL_CATEGORY = LOCALE_SERVICE.get("all");
    /**
     * The maps below are LinkedHashMaps, so insertion order becomes the order of the filter
     * window's select box items. The filter code compares selected items with map.get(...) by
     * identity, so the select boxes must be filled from these same instances, as
     * getPokemonFilterTable does.
     */
    private static final Map<SortOrder, OrderBy> ORDER_BY_MAP = new LinkedHashMap<>();
    private static final Map<Rarity, TranslatedRarity> RARITY_MAP = new LinkedHashMap<>();
    private static final Map<PokemonType, TranslatedPokemonType> POKEMON_TYPE_MAP = new LinkedHashMap<>();
    private static final Map<StatType, TranslatedStat> STAT_TYPE_MAP = new LinkedHashMap<>();
    private static final Map<SortById, TranslatedId> TRANSLATE_ID_MAP = new LinkedHashMap<>();
    /**
     * Ranks regions when sorting location and drop rows; the rank is the index here. indexOf uses
     * equals, so a region not listed gets -1 and sorts before Sinnoh, which has rank 0.
     */
    private static final Array<String> REGIONS_IN_ORDER = new Array<>();


    static {
        REGIONS_IN_ORDER.add("Sinnoh");
        REGIONS_IN_ORDER.add("Jvaloh");
        REGIONS_IN_ORDER.add("Hoenn");
        REGIONS_IN_ORDER.add("Kanto");
        STAT_TO_IMAGE_NAME_MAP.put(StatType.BASE_HP, "hp");
        STAT_TO_IMAGE_NAME_MAP.put(StatType.ATK, "atk");
        STAT_TO_IMAGE_NAME_MAP.put(StatType.DEF, "def");
        STAT_TO_IMAGE_NAME_MAP.put(StatType.SP_ATK, "spatk");
        STAT_TO_IMAGE_NAME_MAP.put(StatType.SP_DEF, "spdef");
        STAT_TO_IMAGE_NAME_MAP.put(StatType.SPEED, "speed");
        ORDER_BY_MAP.put(SortOrder.ASC, new OrderBy(SortOrder.ASC, "asc_text"));
        ORDER_BY_MAP.put(SortOrder.DESC, new OrderBy(SortOrder.DESC, "desc_text"));
        // UNKNOWN goes first with the "all" key and acts as "any rarity": filterAndShowPokedex
        // skips the rarity check when it is selected.
        RARITY_MAP.put(Rarity.UNKNOWN, new TranslatedRarity(Rarity.UNKNOWN, "all"));

        for (Rarity rarity : Rarity.values()) {
            if (rarity != Rarity.UNKNOWN) {
                // The key is toString lower-cased, with spaces turned into underscores and
                // "_rarity" appended. A rarity whose toString were "Very Rare" would look up
                // "very_rare_rarity" in the common locale file.
                RARITY_MAP.put(rarity, new TranslatedRarity(rarity,
                        rarity.toString().toLowerCase(Locale.ENGLISH).replace(" ", "_") + "_rarity"));
            }
        }

        // None is the first box entry. Choosing it for the second type keeps only Pokémon whose
        // getType2 is None, which getTypeTable shows with a single type icon.
        POKEMON_TYPE_MAP.put(PokemonType.None, new TranslatedPokemonType(PokemonType.None, "none"));

        for (PokemonType pokemonType : PokemonType.values()) {
            // Typeless is left out here and added last with the "all" key. That makes it the final
            // box entry and the wildcard that filterAndShowPokedex treats as no type restriction
            // for either slot.
            if (pokemonType != PokemonType.None && pokemonType != PokemonType.Typeless) {
                POKEMON_TYPE_MAP.put(pokemonType, new TranslatedPokemonType(pokemonType,
                        "select_option.type." + pokemonType.getLowerCaseTypeName()));
            }
        }
        POKEMON_TYPE_MAP.put(PokemonType.Typeless, new TranslatedPokemonType(PokemonType.Typeless, "all"));
        // Every stat except ACCURACCY and EVASION becomes a sort choice, including NONE, which is
        // the default meaning "no stat sort". The key is toString lower-cased with spaces replaced
        // by underscores.
        for (StatType statType : StatType.values()) {
            if (statType != StatType.ACCURACCY && statType != StatType.EVASION) {
                STAT_TYPE_MAP.put(statType, new TranslatedStat(statType, statType.toString().toLowerCase(Locale.ENGLISH).replace(" ", "_")));
            }
        }

        // The two ways to order results. filterAndShowPokedex tells them apart by comparing the
        // selected item with these instances by identity.
        TRANSLATE_ID_MAP.put(SortById.POKEDEX_NUMBER, new TranslatedId(SortById.POKEDEX_NUMBER, "poke_number"));
        TRANSLATE_ID_MAP.put(SortById.POKEDEX_NAME, new TranslatedId(SortById.POKEDEX_NAME, "poke_name"));
    }

    public static final int CATEGORY_BUTTON_SIZE = 18;
    private final PokedexService pokedexService;
    private final WorldMapService worldMapService;
    private final OurPlayer ourPlayer;
    /**
     * Forms grouped by getNintendoPokedexNumber, so a numeric search for 6 returns every form that
     * shares that number. Filled once in the constructor and only read afterwards, both for
     * numeric search and to populate the trie.
     */
    private final Map<Integer, Array<PokemonData>> pokemonByNumber;
    private final PBOWindow containerWindow;
    private final VisTable pokemonDataTable;
    private final VisImageButton.VisImageButtonStyle pokemonListButtonStyle;
    private final Label.LabelStyle pokemonListNameStyle;
    private final ProgressBar.ProgressBarStyle statBarStyle;
    private final VisTable pokemonListTable;
    /**
     * Replaced with a new pane on every list rebuild. The evolution click handler reads the field
     * at touch-up time, so it scrolls whichever list is current.
     */
    private AutoScrollPane pokemonScrollPane;
    private final CheckBox.CheckBoxStyle checkBoxStyle;
    /**
     * Static, so every Pokedex instance shares it. Each constructor resets it to the defaults,
     * Apply and Reset in the filter window overwrite it, and each new filter window reads it so
     * that it reopens with the last stored choices.
     */
    private static PokemonFilterParameters currentPokemonSearchFilterParameters;
    /**
     * Keeps one list row checked at a time. Its buttons are in the same order as the rows of
     * pokemonListVisTable, which the evolution handler relies on to turn a row index into a
     * button.
     */
    private final ButtonGroup<VisImageButton> pokemonButtonGroup = new ButtonGroup<>();
    private final Array<Button> buttons = new Array<>();
    /**
     * Name search index. It is populated from pokemonByNumber's values, so entries that
     * initPokemonByNumber skips can never be found by name or by number.
     */
    private final PokedexTrieNode pokemonTrieNodeRoot = new PokedexTrieNode();
    /**
     * Kept across selections, so the shiny view stays on when another Pokémon is chosen.
     * getImageAndNameTable forces it back to false for event forms.
     */
    private boolean isShiny = false;
    /**
     * The location, evolution and drop views each reuse one table that is cleared and refilled for
     * every new result, so only one of each exists at a time.
     */
    VisTable locationTable = new VisTable();
    VisTable evolutionTable = new VisTable();
    VisTable dropDataTable = new VisTable();
    /**
     * Holds whatever the active tab shows. The same Stack is re-parented into each newly built
     * detail panel, so tab actions and the public add methods always write into the visible one.
     */
    Stack bottomTable = new Stack();
    /**
     * A single loading actor. Adding an actor to a new parent removes it from its old one in
     * libGDX, so whichever table added it last is the one that shows it.
     */
    private final VisTable loadingBar = LoadingModal.getLoadingCircles();
    /**
     * Inner table inside the list scroll pane. Each row is a table whose first child is the row's
     * button; the evolution handler depends on this shape when it walks the rows.
     */
    private final VisTable pokemonListVisTable = new VisTable();
    /**
     * Label of the selected tab, so that the next tab click can grey it out before highlighting
     * its own label.
     */
    private VisLabel selectedLabel = null;
    /**
     * The name or number search box, created by getSearchTable. The evolution click handler
     * empties it before rebuilding the full list, so that the box and the list agree.
     */
    private VisTextField field = null;

    public Pokedex(
            final PokedexService pokedexService,
            final MapManager mapManager,
            final WorldMapService worldMapService,
            final OurPlayer ourPlayer
    ) {
        this.pokedexService = pokedexService;
        this.worldMapService = worldMapService;
        this.ourPlayer = ourPlayer;

        // Init pokemon stuff
        pokemonByNumber = initPokemonByNumber();
        // The trie gets the same filtered groups as the number index, so name search and number
        // search cover the same set of Pokémon.
        pokemonTrieNodeRoot.populate(pokemonByNumber.values());

        containerWindow = new PBOWindow(mapManager) {
            public void close() {
                super.close();
            }
        };

        pokemonDataTable = new VisTable();
        final Table container = new VisTable();
        pokemonListButtonStyle = buildPokemonListButtonStyle();
        pokemonListNameStyle = buildPokemonListNameStyle();
        statBarStyle = getStatBarStyle();

        pokemonListTable = new VisTable();
        checkBoxStyle = createCheckboxStyle();
        final VisLabel titleLabel = UIUtils.getLabel(LOCALE_SERVICE.get("pokedex"), FontManager.getFont("assets/ui/font/toxigenesis.ttf", 24), V2UI.INSTANCE.getCOLOR_HEADER());
        // The order matters. buildTable runs a first empty search, and that checks the first row
        // and builds its detail panel. So the number index, trie, list styles, stat bar style and
        // shiny checkbox style must already exist, and so must pokemonDataTable, which that build
        // fills.
        buildTable(container);

        // Gives the service the full Pokémon list before any tab or filter can ask it about
        // spawns, regions or rarities.
        pokedexService.setLocationDataForAllPokemons(PokemonUIUtils.getAll());
        // Defaults: Typeless in both type slots means any type, UNKNOWN means any rarity,
        // ALL_CATEGORY means any region, and location and the four moves are empty. Sorting is by
        // number, with StatType.NONE (no stat sort), caught-only off and ascending order. Because
        // the field is static, this discards whatever an earlier Pokedex instance stored.
        currentPokemonSearchFilterParameters = new PokemonFilterParameters(POKEMON_TYPE_MAP.get(PokemonType.Typeless),
                POKEMON_TYPE_MAP.get(PokemonType.Typeless), "",
                RARITY_MAP.get(Rarity.UNKNOWN), ALL_CATEGORY, "", "", "", "", "",
                TRANSLATE_ID_MAP.get(SortById.POKEDEX_NUMBER), STAT_TYPE_MAP.get(StatType.NONE), false, ORDER_BY_MAP.get(SortOrder.ASC));
        // Parks the loading circles in the location table until showLoadingAndDisable moves them
        // into the bottom stack.
        locationTable.add(loadingBar);
        container.bottom().left();
        containerWindow.add(container).expand().bottom().left();
        // The 45 pixels of top padding leave room for the centered title and close button added
        // below.
        containerWindow.padTop(45);
        containerWindow.setMovable(true);
        containerWindow.closeOnEscape();

        containerWindow.setBackground(getNinePatch("pokedex_back").tint(Color.valueOf(V2UI.INSTANCE.getDialogTint())));
        containerWindow.addCenteredTitleWithCloseButtonCommon(titleLabel, 0, 0);
        containerWindow.updateCloseButtonStyle(V2UI.INSTANCE.closeButtonStyle());
        // pack sizes the window to its content first, because keepWithinStage and centerWindow
        // both use that size.
        containerWindow.pack();
        containerWindow.keepWithinStage();
        containerWindow.centerWindow();
    }

    /**
     * Style for the shiny toggle only. The disabled images are the ones shown when
     * getImageAndNameTable disables the toggle for event forms.
     */
    private CheckBox.CheckBoxStyle createCheckboxStyle() {
        CheckBox.CheckBoxStyle checkBoxStyle = new CheckBox.CheckBoxStyle();
        checkBoxStyle.checkboxOn = getRegionV2("toggle_shiny_on");
        checkBoxStyle.checkboxOff = getRegionV2("toggle_shiny_off");
        checkBoxStyle.checkboxOnOver = getRegionV2("toggle_shiny_on_over");
        checkBoxStyle.checkboxOnDisabled = getRegionV2("toggle_shiny_on_disabled");
        checkBoxStyle.checkboxOffDisabled = getRegionV2("toggle_shiny_off_disabled");
        checkBoxStyle.font = FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 12);
        return checkBoxStyle;
    }

    private ScrollPane.ScrollPaneStyle scrollPaneStyle() {
        return V2UI.INSTANCE.getDEFAULT_SCROLL_PANE_STYLE();
    }

    /**
     * Builds the national-number index. Entries with getPokedexNumber 1734, 1735 or 1742 are left
     * out. For example, two forms that both report national number 3 end up in one Array of two
     * under key 3.
     */
    private Map<Integer, Array<PokemonData>> initPokemonByNumber() {
        final Map<Integer, Array<PokemonData>> map = new HashMap<>();
        for (final PokemonData pokemon : PokemonUIUtils.getAll()) {
            if (pokemon.getPokedexNumber() != 1734 && pokemon.getPokedexNumber() != 1735 && pokemon.getPokedexNumber() != 1742 &&
                    passesEventCriteria(pokemon)) {
                // Get-or-create for the group. Putting it back on every pass is harmless, since
                // the same Array instance is stored again.
                Array<PokemonData> pokemonData = map.get(pokemon.getNintendoPokedexNumber());
                if (pokemonData == null) {
                    pokemonData = new Array<>();
                }
                pokemonData.add(pokemon);
                map.put(pokemon.getNintendoPokedexNumber(), pokemonData);
            }
        }
        return map;
    }

    /**
     * Style shared by all six stat bars: a background track, a filled part before the knob, and
     * the knob itself.
     */
    private ProgressBar.ProgressBarStyle getStatBarStyle() {
        final ProgressBar.ProgressBarStyle style = new ProgressBar.ProgressBarStyle();
        style.background = Pokedex.this.getRegionV2("pokedex_bar_back");
        style.knobBefore = Pokedex.this.getRegionV2("pokedex_stats_bar");
        style.knob = Pokedex.this.getRegionV2("pokedex_stats_bar_knob");
        // getRegionV2 returns a new drawable on each call, so this minimum width applies only to
        // the knob of this style and to no other user of that region.
        style.knob.setMinWidth(4);
        return style;
    }

    private Label.LabelStyle buildPokemonListNameStyle() {
        final Label.LabelStyle pokemonLabelStyle = new Label.LabelStyle();
        pokemonLabelStyle.font = FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 14);
        pokemonLabelStyle.fontColor = DialogColors.INSTANCE.getTEXT_PRIMARY();
        return pokemonLabelStyle;
    }

    /**
     * down and checked use the same image, so a row looks pressed while held and stays highlighted
     * once it is selected.
     */
    private VisImageButton.VisImageButtonStyle buildPokemonListButtonStyle() {
        final VisImageButton.VisImageButtonStyle style = new VisImageButton.VisImageButtonStyle();
        style.up = getRegionV2("pokedex_dex");
        style.down = getRegionV2("pokedex_dex_checked");
        style.checked = getRegionV2("pokedex_dex_checked");
        return style;
    }

    /**
     * Lays out the window body: the list and search bar on the left in a 320-wide column, a
     * separator strip in the middle, and the detail table on the right taking the remaining space.
     */
    private void buildTable(final Table container) {
        final Stack baseStack = new Stack();
        final VisTable table = new VisTable();

        final VisTable leftTable = new VisTable();
        final VisTable middleTable = new VisTable();
        final VisTable rightTable = new VisTable();

        baseStack.add(table);
        // Runs the first, empty search. That fills the list and checks the first row, which builds
        // the initial detail panel before the search table even exists.
        updatePokemonListTable("", new Array<>(), false);
        final VisTable searchTable = getSearchTable();
        // The list takes a fixed 650-pixel height above the search bar. Inside it, the scroll pane
        // is 630 high with 10-pixel spacers.
        leftTable.add(pokemonListTable).expand().height(650).row();

        leftTable.add(searchTable).padBottom(10);

        middleTable.setBackground(getRegionV2("separator"));
        rightTable.add(pokemonDataTable);

        table.add(leftTable).expand().fill().width(320);
        table.add(middleTable).fillY().expandY();
        table.add(rightTable).expand().fill();
        container.setFillParent(true);
        container.add(baseStack);
    }

    /**
     * Rebuilds the whole list. When the caller passes an empty array and no filter, the rows come
     * from one of three searches: an empty term lists every non-mega, non-Gmax Pokémon; a term
     * that passes IntegerValidator looks up the national number in pokemonByNumber; anything else
     * is a trie substring search. Results are added into matchedPokemon itself, so callers pass a
     * new Array each time.
     */
    private void updatePokemonListTable(final String searchTerm, final Array<PokemonData> matchedPokemon, final boolean isFilterApplied) {
        // The old buttons are dropped from the group first, so they no longer count toward the
        // group's rule of one checked button once they are discarded.
        pokemonButtonGroup.clear();
        buttons.clear();
        pokemonListTable.clear();
        pokemonListVisTable.clear();
        pokemonListTable.bottom().left();
        // A filtered call with zero matches skips the default searches and shows an empty list,
        // instead of falling back to showing everything.
        if (matchedPokemon.isEmpty() && !isFilterApplied) {
            if (searchTerm.isEmpty()) {
                for (final PokemonData pokemonData : PokemonUIUtils.getAll()) {
                    if (!pokemonData.isMegaOrGmax() && passesEventCriteria(pokemonData)) {
                        matchedPokemon.add(pokemonData);
                    }
                }
            } else if (IntegerValidator.getInstance().isValid(searchTerm)) {
                // For example, "25" passes the validator, and every non-mega, non-Gmax form
                // grouped under 25 is added. A number with no group adds nothing.
                final int pokedexNum = Integer.parseInt(searchTerm);
                final Array<PokemonData> pokemonData = pokemonByNumber.get(pokedexNum);
                if (pokemonData != null) {
                    for (final PokemonData pokemonDatum : pokemonData) {
                        if (!pokemonDatum.isMegaOrGmax() && passesEventCriteria(pokemonDatum)) {
                            matchedPokemon.add(pokemonDatum);
                        }
                    }
                }
            } else {
                // Lower-casing with Locale.ENGLISH keeps the result independent of the device
                // locale's case rules, such as the Turkish dotless i.
                pokemonTrieNodeRoot.searchContainsInTrie(searchTerm.toLowerCase(Locale.ENGLISH), matchedPokemon);
            }

            // Default searches always end up in ascending national-number order. libGDX's
            // Array.sort is stable, so forms that share a number keep their previous relative
            // order.
            matchedPokemon.sort(new Comparator<PokemonData>() {
                @Override
                public int compare(final PokemonData p1, final PokemonData p2) {
                    return Integer.compare(p1.getNintendoPokedexNumber(), p2.getNintendoPokedexNumber());
                }
            });
        }
        for (final PokemonData pokemonData : matchedPokemon) {
            final VisImageButton pokemonDataButton = getPokemonDataButton(pokemonData);
            // The evolution click handler reads this user object back to find the row for a given
            // Pokémon.
            pokemonDataButton.setUserObject(pokemonData);
            pokemonButtonGroup.add(pokemonDataButton);

            buttons.add(pokemonDataButton);
            final VisTable pokemonDataTable = new VisTable();
            pokemonDataTable.add(pokemonDataButton).padLeft(5);

            // Caught Pokémon get a Poké Ball icon, added inside the button after its root table,
            // so it becomes the button's third child and leaves the indexes buildPokemonDataStack
            // reads unchanged.
            if (worldMapService.hasCaughtPokemon(pokemonData.getPokedexNumber())) {
                VisTable pokeBallTable = new VisTable();
                VisImage pokeBallImage = new VisImage(ItemUIUtils.getItemIcon("Poke Ball"));
                pokeBallTable.add(pokeBallImage);
                pokemonDataButton.add(pokeBallTable);
            }

            // A fixed 40-wide spacer to the right of each button.
            pokemonDataTable.add().expand().fill().width(40);

            pokemonListVisTable.add(pokemonDataTable).expandX().fillX().left().padBottom(10).row();
        }

        // A new pane wraps the refilled rows. Horizontal scrolling is disabled so the 310-wide
        // list only scrolls vertically.
        pokemonScrollPane = new AutoScrollPane(pokemonListVisTable.top(), scrollPaneStyle());
        pokemonScrollPane.setScrollbarsOnTop(false);
        pokemonScrollPane.setFadeScrollBars(true);
        pokemonScrollPane.setScrollingDisabled(true, false);
        pokemonListTable.add().width(10);
        pokemonListTable.add(pokemonScrollPane).height(630).width(310).row();
        pokemonListTable.add().height(10);
        // Makes sure the first row is checked. If that changes its state, its ChangeListener fires
        // and the detail panel is rebuilt for it; an empty result leaves the panel as it was.
        if (pokemonButtonGroup.getButtons().size > 0) {
            pokemonButtonGroup.getButtons().get(0).setChecked(true);
        }

    }

    private boolean passesEventCriteria(PokemonData pokemonData) {
        return true;
    }

    /**
     * Looks the region up in the pokedexV2 atlas and falls back to the general ui atlas, printing
     * the missing name to stderr. Each call creates a new drawable, so callers may change it
     * without affecting anyone else.
     */
    private TextureRegionDrawable getRegionV2(final String regionName) {
        final TextureAtlas textureAtlas = ASSET_LOADER.get("assets//ui/modules/pokedex/pokedexV2.atlas", TextureAtlas.class);
        if (textureAtlas.findRegion(regionName) == null) {
            System.err.println("Couldn't find region: " + regionName);
            return new TextureRegionDrawable(ASSET_LOADER.get("assets/ui/ui.atlas", TextureAtlas.class).findRegion(regionName));
        }
        return new TextureRegionDrawable(textureAtlas.findRegion(regionName));
    }

    /**
     * Builds one list row's button. Its root table holds the 40x40 icon, an empty 20-wide spacer
     * cell and the name label; the spacer holds no actor, so the label is child 1 of the root, as
     * buildPokemonDataStack expects.
     */
    private VisImageButton getPokemonDataButton(final PokemonData pokemonData) {
        final VisImageButton button = new VisImageButton(pokemonListButtonStyle);
        VisTable root = new VisTable();
        root.add(getPokemonIcon(pokemonData.getPokedexNumber())).width(40).height(40);
        VisLabel nameLabel = new VisLabel(PokemonUIUtils.getTranslatedName(pokemonData.getName()), pokemonListNameStyle);
        root.add().width(20);
        root.add(nameLabel).expandX().left().width(100);

        // A ChangeListener fires on every change of checked state. When the group unchecks the
        // previous row while a new one is checked, the previous row's panel is built first and the
        // new row's panel last, so the panel ends on the new selection.
        button.addListener(new ChangeListener() {
            @Override
            public void changed(final ChangeEvent changeEvent, final Actor actor) {
                buildPokemonDataStack(pokemonData);
                nameLabel.setStyle(pokemonListNameStyle);
            }
        });
        button.add(root).expandX().padLeft(5).left();
        return button;
    }

    /**
     * Rebuilds the right-hand panel for one Pokémon: name and image with types and the shiny
     * toggle, the stat bars, flavour text, the tab buttons, and the shared bottom stack below
     * them.
     */
    private void buildPokemonDataStack(final PokemonData pokemonData) {
        pokemonDataTable.clear();
        // Resets the name style of every unchecked row. It reaches the label as child 1 of the
        // button, then child 1 of that root table, so changing getPokemonDataButton's layout would
        // break these casts.
        for (VisImageButton pokemonButton : pokemonButtonGroup.getButtons()) {
            if (!pokemonButton.isChecked()) {
                VisTable pokemonTable = (VisTable) pokemonButton.getChild(1);
                VisLabel pokemonLabel = (VisLabel) pokemonTable.getChild(1);
                pokemonLabel.setStyle(pokemonListNameStyle);
            }
        }
        final VisTable abilityTable = getAbilityTable(pokemonData);
        final VisTable flavourTable = getFlavourTable(pokemonData);
        final VisTable statsTable = getPokemonStatsTable(pokemonData.getStats());
        final VisTable imageAndNameTable = getImageAndNameTable(pokemonData);
        final VisTable pokemonDataTopTable = new VisTable();
        pokemonDataTopTable.add(imageAndNameTable).expandX().left();
        pokemonDataTopTable.add().width(40);
        pokemonDataTopTable.add(statsTable).expandX().fillX().right();
        // Only machine moves of type GEN_9_TM reach the moves tab. Other machine types are not
        // shown.
        final Set<String> tmMoves = new HashSet<>();
        if (pokemonData.getTmMovesByMachineType().containsKey(MachineType.GEN_9_TM)) {
            tmMoves.addAll(pokemonData.getTmMovesByMachineType().get(MachineType.GEN_9_TM));
        }
        final VisTable movesTable = getMovesTable(pokemonData.getLevelUpMoves(), pokemonData.getEggMoves(), tmMoves, pokemonData.getTutorMoves(), pokemonData.getEvoMoves(), pokemonData.getIllegalMoves());

        final VisTable pokemonDataBottomTable = new VisTable();
        final VisTable categoryButtonTable = new VisTable();
        // The moves tab is the default, so createTabButtons runs its action at once. bottomTable
        // already holds the moves table before it is placed in this panel.
        createTabButtons(categoryButtonTable, movesTable, abilityTable, pokemonData);
        pokemonDataBottomTable.add(flavourTable).growX().padLeft(4f).padRight(4f).height(50).row();
        pokemonDataBottomTable.add(categoryButtonTable).padBottom(8).expand().fill().row();
        // Adding the shared bottomTable here moves it out of the previous panel. It is sized at
        // 710 by 350 for every tab.
        pokemonDataBottomTable.add(bottomTable).expand().width(710).height(350).fill().top();
        pokemonDataTable.add(pokemonDataTopTable).row();
        pokemonDataTable.add(pokemonDataBottomTable).padTop(10).expand().fill();
    }

    /**
     * A new LabelStyle is built on each call, so recolouring one tab label never changes another
     * label that would otherwise share the style.
     */
    private void updateLabelStyle(VisLabel label, Color color) {
        Label.LabelStyle style = new Label.LabelStyle();
        style.font = FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 18);
        style.fontColor = color;
        label.setStyle(style);
    }


    /**
     * Public entry point that replaces whatever the bottom stack shows, including the loading
     * circles, with the evolution view for the given details.
     */
    public void addEvolutionTableToBottomTable(int pokedexNumber, final Set<PokemonEvolutionDetails> allPokemonEvolutions) {
        bottomTable.clear();
        bottomTable.add(getPokemonEvolutionTable(pokedexNumber, allPokemonEvolutions));
    }

    /**
     * Fills the reused evolutionTable. It shows a centered message when there are no details;
     * otherwise it shows one row per target Pokémon inside a vertical scroll pane.
     */
    private VisTable getPokemonEvolutionTable(final int pokedexNumber, final Set<PokemonEvolutionDetails> allPokemonEvolutions) {
        evolutionTable.clear();
        if (allPokemonEvolutions.isEmpty()) {
            VisLabel noEvolutionData = UIUtils.getLabel(LOCALE_SERVICE.get("no_evolution_data"), FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 18), DialogColors.INSTANCE.getTEXT_PRIMARY());
            noEvolutionData.setWrap(true);
            noEvolutionData.setAlignment(Align.center);
            evolutionTable.add(noEvolutionData).expand().fill();
        } else {
            final VisTable superRoot = new VisTable();

            // Sorted by evolution number only. Details that share an evolution number are all
            // kept and grouped below.
            final Array<PokemonEvolutionDetails> sortedEvolutions = new Array<>();
            for (final PokemonEvolutionDetails evolutionDetails : allPokemonEvolutions) {
                sortedEvolutions.add(evolutionDetails);
            }
            sortedEvolutions.sort(new Comparator<PokemonEvolutionDetails>() {
                @Override
                public int compare(final PokemonEvolutionDetails o1, final PokemonEvolutionDetails o2) {
                    return Integer.compare(o1.getEvolutionPokedexNumber(), o2.getEvolutionPokedexNumber());
                }
            });

            // A HashMap, so groups are rendered in hash order rather than the sorted order of the
            // list.
            Map<Integer, Array<PokemonEvolutionDetails>> evolutionGroups = new HashMap<>();

            // Groups details by target number. Details for targets 2, 2 and 3 give {2: [first,
            // second], 3: [third]}, and each group becomes one row whose text joins its
            // alternatives.
            for (final PokemonEvolutionDetails evolutionDetail : sortedEvolutions) {
                final int evoPokedexNumber = evolutionDetail.getEvolutionPokedexNumber();
                if (!evolutionGroups.containsKey(evoPokedexNumber)) {
                    evolutionGroups.put(evoPokedexNumber, new Array<>());
                }
                evolutionGroups.get(evoPokedexNumber).add(evolutionDetail);
            }

            for (Map.Entry<Integer, Array<PokemonEvolutionDetails>> entry : evolutionGroups.entrySet()) {
                final int evolutionPokedexNumber = entry.getKey();
                final Array<PokemonEvolutionDetails> evolutionDetailsList = entry.getValue();

                final VisTable root = new VisTable();
                // The sprite goes in first and the button second, so the button lies over it. Its
                // empty style draws nothing, which leaves the sprite visible while the whole
                // 150-wide cell takes the clicks.
                final Stack leftStack = new Stack();

                final VisTable rightTable = new VisTable();
                rightTable.setBackground(getNinePatch("panel_borders"));

                // Evolution sprites are always the non-shiny front image, whatever isShiny is set
                // to.
                VisImage animatedElseStaticSprite = PokemonUIUtils.getAnimatedElseStaticSprite(evolutionPokedexNumber, false, false, PokemonUIUtils.PokemonImageType.FRONT);
                VisTable evolutionImageTable = getImageTable(animatedElseStaticSprite);
                evolutionImageTable.setWidth(20);
                evolutionImageTable.setHeight(20);

                final VisImageButton.VisImageButtonStyle visImageButtonStyle = new VisImageButton.VisImageButtonStyle();
                final VisImageButton pokemonButton = new VisImageButton(visImageButtonStyle);

                // Jumps to the target Pokémon in two phases. Touch-down resets the search and
                // shows the target's panel; touch-up finds its row in the rebuilt list, checks it
                // and scrolls to it.
                pokemonButton.addListener(new ClickListener() {
                    @Override
                    public boolean touchDown(final InputEvent event, final float x, final float y, final int pointer, final int button) {
                        // Emptying the box and rebuilding with an empty term shows the full list,
                        // so the target row exists even if a filter or search had hidden it. Any
                        // applied filter result is discarded.
                        field.setText("");
                        updatePokemonListTable("", new Array<>(), false);
                        buildPokemonDataStack(PokemonUIUtils.getPokemonData(evolutionPokedexNumber));
                        return super.touchDown(event, x, y, pointer, button);
                    }

                    @Override
                    public void touchUp(final InputEvent event, final float x, final float y, final int pointer, final int button) {
                        // Walks the rows in order. Each row's first child is the button whose user
                        // object is the row's Pokémon; a match checks the button at the same index
                        // in pokemonButtonGroup.
                        Actor actorToFind = null;
                        int pokemonPositionInList = 0;
                        for (Actor evoPokemon : pokemonListVisTable.getChildren()) {
                            VisImageButton evoPokemonButton = (VisImageButton) ((VisTable) evoPokemon).getChild(0);
                            PokemonData pokemonData = (PokemonData) evoPokemonButton.getUserObject();
                            if (pokemonData != null && pokemonData.getPokedexNumber() == evolutionPokedexNumber) {
                                actorToFind = evoPokemon;
                                // The position index is valid for the group because
                                // updatePokemonListTable adds each button to the group and its row
                                // to the list in the same loop.
                                pokemonButtonGroup.getButtons().get(pokemonPositionInList).setChecked(true);
                                break;
                            }
                            pokemonPositionInList++;
                        }
                        if (actorToFind != null) {
                            float actorX = actorToFind.getX();
                            float actorY = actorToFind.getY();
                            float width = actorToFind.getWidth();
                            float height = actorToFind.getHeight();
                            // The last two flags ask for no horizontal centering and vertical
                            // centering, so the found row scrolls to the middle of the list.
                            pokemonScrollPane.scrollTo(actorX, actorY, width, height, false, true);
                        }
                        super.touchUp(event, x, y, pointer, button);
                    }
                });

                leftStack.add(evolutionImageTable);
                leftStack.add(pokemonButton);

                // Builds "<name> <evolves_into> <target>" and then the conditions. For example,
                // one LEVEL_UP detail with minimum level 16 and TimeOfDay.ALL appends the at_level
                // text plus " 16", then ", " and the all_day text, and finally a period.
                StringBuilder description = new StringBuilder();
                description.append(PokemonUIUtils.getTranslatedName(pokedexNumber))
                        .append(" ")
                        .append(LOCALE_SERVICE.get("evolves_into"))
                        .append(" ")
                        .append(PokemonUIUtils.getTranslatedName(evolutionPokedexNumber));

                Array<String> allConditions = new Array<>();

                evolutionDetailsList.sort(new Comparator<PokemonEvolutionDetails>() {
                    @Override
                    public int compare(final PokemonEvolutionDetails o1, final PokemonEvolutionDetails o2) {
                        return Integer.compare(o1.getEvolutionPokedexNumber(), o2.getEvolutionPokedexNumber());
                    }
                });

                for (PokemonEvolutionDetails detail : evolutionDetailsList) {
                    List<String> conditions = new ArrayList<>();
                    switch (detail.getEvolutionType()) {
                        case STONE:
                            conditions.add(LOCALE_SERVICE.get("when_exposed_to", ItemUIUtils.getTranslatedName(detail.getStoneId())));
                            // A minimum level of 0 means no level requirement, so no level clause
                            // is added.
                            if (detail.getMininumLevel() != 0) {
                                conditions.add(LOCALE_SERVICE.get("at_level") + " " + detail.getMininumLevel());
                            }
                            // A gender clause appears only when a gender is set and it does not
                            // match Gender.ALL.
                            if (detail.getGender() != null && !detail.getGender().matches(Gender.ALL)) {
                                conditions.add(LOCALE_SERVICE.get("if_it_is") + " " + detail.getGender());
                            }
                            if (detail.getWeather() != Weather.NONE) {
                                // The weather clause uses the enum name lower-cased and
                                // capitalized, plus the English word " weather". A constant named
                                // RAIN would read "Rain weather".
                                conditions.add(LOCALE_SERVICE.get("during_the") + " " + StringUtils.capitalize(detail.getWeather().name().toLowerCase(Locale.ENGLISH)) + " weather");
                            }
                            if (detail.getEventType() != EventType.NONE) {
                                conditions.add(LOCALE_SERVICE.get("during_the") + " " + StringUtils.capitalize(detail.getEventType().name().toLowerCase(Locale.ENGLISH)) + " event");
                            }
                            break;
                        case LEVEL_UP:
                            if (detail.getMininumLevel() != 0) {
                                conditions.add(LOCALE_SERVICE.get("at_level") + " " + detail.getMininumLevel());
                            }
                            if (detail.getGender() != null && !detail.getGender().matches(Gender.ALL)) {
                                conditions.add(LOCALE_SERVICE.get("if_it_is") + " " + detail.getGender());
                            }
                            if (detail.getWeather() != Weather.NONE) {
                                conditions.add(LOCALE_SERVICE.get("during_the") + " " + StringUtils.capitalize(detail.getWeather().name().toLowerCase(Locale.ENGLISH)) + " weather");
                            }
                            break;
                        case HAPPINESS:
                            conditions.add(LOCALE_SERVICE.get("happiness_level"));
                            if (detail.getPokemonType() != PokemonType.None) {
                                conditions.add(LOCALE_SERVICE.get("if_of_type", detail.getPokemonType()));
                            }
                            break;
                        // Other evolution types add no type-specific clause; only the time-of-day
                        // part below applies to them.
                        default:
                            break;
                    }

                    // The time-of-day clause is always appended after the type-specific ones.
                    // TimeOfDay values other than ALL, DAY and NIGHT add nothing.
                    switch (detail.getTimeOfDay()) {
                        case ALL: {
                            conditions.add(LOCALE_SERVICE.get("all_day"));
                            break;
                        }
                        case DAY: {
                            conditions.add(LOCALE_SERVICE.get("day"));
                            break;
                        }
                        case NIGHT: {
                            conditions.add(LOCALE_SERVICE.get("night"));
                            break;
                        }
                        default:
                            break;
                    }
                    // Clauses within one detail are joined with ", ". A detail with no clauses
                    // contributes an empty string.
                    allConditions.add(StringUtils.join(conditions, ", "));
                }

                // Alternatives for the same target are joined with " OR ". For example, details A
                // and B give "... <target> A-clauses OR B-clauses."
                description.append(" ");
                for (int i = 0; i < allConditions.size; i++) {
                    if (i > 0) {
                        description.append(" OR ");
                    }
                    description.append(allConditions.get(i));
                }
                description.append(".");

                final VisLabel label = UIUtils.getLabel(description.toString(), FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 16), DialogColors.INSTANCE.getTEXT_PRIMARY());
                label.setWrap(true);
                label.setAlignment(Align.topLeft);
                // Turns on markup parsing for the label's font data, so colour tags in the
                // localized text are interpreted rather than drawn literally.
                label.getStyle().font.getData().markupEnabled = true;
                rightTable.add(label).expand().fill().left().top().padLeft(10).padTop(5).padRight(10);

                root.add(leftStack).expand().width(150f).fill();
                root.add(rightTable).width(520).expandX().fillX();

                superRoot.add(root).fill().top().row();
            }
            // The scroll pane only scrolls vertically, and its scrollbars stay visible instead of
            // fading.
            VisScrollPane scrollPane = new VisScrollPane(superRoot.top(), scrollPaneStyle());
            scrollPane.setScrollingDisabled(true, false);
            scrollPane.setFadeScrollBars(false);
            evolutionTable.add(scrollPane).expand().fill().top().padRight(10).row();
        }
        return evolutionTable;
    }

    /**
     * Public entry point that replaces the bottom stack's content, including any loading circles,
     * with the location view for the given spawns.
     */
    public void addLocationTableToBottomTable(Set<PokemonSpawnDetails> pokemonSpawnDetails) {
        bottomTable.clear();
        bottomTable.add(getLocationTable(pokemonSpawnDetails));
    }

    private void clearAndAddLoading(){
        showLoadingAndDisable();
    }

    /**
     * Wraps the loading circles in a new centered table and stacks it on top of what bottomTable
     * already holds. The tab actions clear the stack first, so the circles are alone until a
     * result replaces them.
     */
    private void showLoadingAndDisable(){
        VisTable root = new VisTable();
        root.add(loadingBar).center();
        bottomTable.add(root);
    }

    /**
     * Fills the reused locationTable. With no spawns it shows a message. Otherwise it shows a
     * header between two separators, then scrollable rows grouped by map, in region order.
     */
    public VisTable getLocationTable(Set<PokemonSpawnDetails> pokemonSpawnDetails) {
        locationTable.clear();
        if (pokemonSpawnDetails.isEmpty()) {
            VisLabel noLocationData = UIUtils.getLabel(LOCALE_SERVICE.get("no_location_data"), FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 18), DialogColors.INSTANCE.getTEXT_PRIMARY());
            noLocationData.setWrap(true);
            noLocationData.setAlignment(Align.center);
            locationTable.add(noLocationData).expand().fill();
        } else {
            Array<PokemonSpawnDetails> pokemonSpawnDetailsSorted = new Array<>();
            for (PokemonSpawnDetails pokemonSpawnDetail : pokemonSpawnDetails) {
                pokemonSpawnDetailsSorted.add(pokemonSpawnDetail);
            }
            // Orders spawns by the REGIONS_IN_ORDER rank of each map's region. For example, a
            // Hoenn map (rank 2) sorts after a Jvaloh map (rank 1). Metadata is looked up again on
            // every comparison.
            pokemonSpawnDetailsSorted.sort(new Comparator<PokemonSpawnDetails>() {
                @Override
                public int compare(final PokemonSpawnDetails d1, final PokemonSpawnDetails d2) {
                    String region1 = new MapMetadataProvider().get(d1.getMapId()).region.getName();
                    String region2 = new MapMetadataProvider().get(d2.getMapId()).region.getName();
                    int index1 = REGIONS_IN_ORDER.indexOf(region1, false);
                    int index2 = REGIONS_IN_ORDER.indexOf(region2, false);
                    return Integer.compare(index1, index2);
                }
            });
            final Stack superRoot = new Stack();
            final VisTable root = new VisTable();
            root.top();

            // The header columns are location 235, region 130, rarity 120, time 100 and type 100.
            // addLocation rows use matching widths, so change both together.
            final VisTable movesHeaderTable = new VisTable();
            final VisLabel locationNameLabel = UIUtils.getLabel(LOCALE_SERVICE.get("location"), FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 18), DialogColors.INSTANCE.getTEXT_PRIMARY());
            final VisLabel regionNameLabel = UIUtils.getLabel(LOCALE_SERVICE.get("region"), FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 18), DialogColors.INSTANCE.getTEXT_PRIMARY());
            final VisLabel rarityLabel = UIUtils.getLabel(LOCALE_SERVICE.get("rarity"), FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 18), DialogColors.INSTANCE.getTEXT_PRIMARY());
            final VisTable timeTable = new VisTable();
            final VisLabel timeLabel = UIUtils.getLabel(LOCALE_SERVICE.get("time"), FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 18), DialogColors.INSTANCE.getTEXT_PRIMARY());
            timeLabel.setAlignment(Align.center);
            timeTable.add(timeLabel);
            final VisTable typeTable = new VisTable();
            final VisLabel typeLabel = UIUtils.getLabel(LOCALE_SERVICE.get("type"), FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 18), DialogColors.INSTANCE.getTEXT_PRIMARY());
            typeLabel.setAlignment(Align.center);
            typeTable.add(typeLabel);

            movesHeaderTable.add(locationNameLabel).expand().fill().width(235).padLeft(5);
            movesHeaderTable.add(regionNameLabel).expand().fill().width(130);
            movesHeaderTable.add(rarityLabel).expand().fill().width(120);
            movesHeaderTable.add(timeLabel).expand().fill().width(100);
            movesHeaderTable.add(typeLabel).expand().fill().width(100);
            root.add(movesHeaderTable).padBottom(10).row();

            if (!pokemonSpawnDetailsSorted.isEmpty()) {
                // Groups spawns by map. The LinkedHashMap keeps the region order produced by the
                // sort above.
                Map<Integer, Array<PokemonSpawnDetails>> detailsByMap = new LinkedHashMap<>();

                for (PokemonSpawnDetails spawnDetails : pokemonSpawnDetailsSorted) {
                    int mapId = spawnDetails.getMapId();
                    if (!detailsByMap.containsKey(mapId)) {
                        detailsByMap.put(mapId, new Array<>());
                    }
                    detailsByMap.get(mapId).add(spawnDetails);
                }


                for (Map.Entry<Integer, Array<PokemonSpawnDetails>> entry : detailsByMap.entrySet()) {
                    int mapId = entry.getKey();
                    Array<PokemonSpawnDetails> value = entry.getValue();

                    // Decides which time rows a map gets. If it has both DAY and NIGHT spawns, one
                    // ALL row replaces them. Otherwise there is one row per distinct spawn time,
                    // in first-seen order: spawns [DAY, DAY, ALL] give rows DAY and ALL.
                    boolean hasDay = false;
                    boolean hasNight = false;

                    for (PokemonSpawnDetails spawn : value) {
                        TimeOfDay time = spawn.getSpawnTime();
                        if (time == TimeOfDay.DAY) {
                            hasDay = true;
                        }
                        if (time == TimeOfDay.NIGHT) {
                            hasNight = true;
                        }


                        if (hasDay && hasNight) {
                            break;
                        }
                    }

                    Array<TimeOfDay> timesToShow = new Array<>();
                    if (hasDay && hasNight) {
                        timesToShow.add(TimeOfDay.ALL);
                    } else {

                        Set<TimeOfDay> seenTimes = new LinkedHashSet<>();
                        for (PokemonSpawnDetails spawn : value) {
                            TimeOfDay time = spawn.getSpawnTime();
                            if (seenTimes.add(time)) {
                                timesToShow.add(time);
                            }
                        }
                    }

                    for (TimeOfDay timeToShow : timesToShow) {
                        // Each row takes rarity and spawn type from the map's first spawn, so rows
                        // for the same map always show the same rarity and type icon.
                        PokemonSpawnDetails base = value.get(0);
                        final VisTable locationData = new VisTable();
                        final MapsMetadataLoader.MapMetaData meta = new MapMetadataProvider().get(mapId);
                        final VisLabel locationNameDataLabel = UIUtils.getLabel(meta.name, FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 16), DialogColors.INSTANCE.getTEXT_PRIMARY());
                        locationNameDataLabel.setEllipsis(true);
                        UIUtils.setInformationToolTip(meta.name, locationNameDataLabel);
                        final VisLabel regionNameDataLabel = UIUtils.getLabel(meta.region.getName(), FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 16), DialogColors.INSTANCE.getTEXT_PRIMARY());
                        // Formats the rarity name for display. A name like VERY_RARE becomes
                        // "Very_rare", is split into "Very" and "rare", and is joined back as
                        // "Very rare".
                        String[] rarityWords = StringUtils.capitalize(StringUtils.lowerCase(base.getRarity().name(), Locale.ENGLISH)).split("_");
                        StringBuilder rarityFormatted = new StringBuilder();
                        for (String word : rarityWords) {
                            rarityFormatted.append(word).append(" ");
                        }
                        final VisLabel rarityDataLabel = UIUtils.getLabel(rarityFormatted.toString().trim(), FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 16), DialogColors.INSTANCE.getTEXT_PRIMARY());
                        final VisTable spawnTypeTable = new VisTable();
                        // The icon region is "icon_" plus the lower-cased enum name. The time icon
                        // below follows the same rule, so TimeOfDay.ALL uses "icon_all".
                        final VisImage spawnTypeImage = new VisImage(getRegionV2("icon_" + (base.getSpawnType().name().toLowerCase(Locale.ENGLISH))));
                        final VisTable spawnTypeHolder = new VisTable();
                        spawnTypeHolder.add(spawnTypeImage);
                        spawnTypeTable.add(spawnTypeHolder);
                        final VisTable spawnTimeTable = new VisTable();
                        final VisImage spawnTimeImage = new VisImage(getRegionV2("icon_" + (timeToShow.name().toLowerCase(Locale.ENGLISH))));
                        spawnTimeTable.add(spawnTimeImage);
                        locationData.add(locationNameDataLabel).expand().fill().width(230).padLeft(5).padRight(5);
                        locationData.add(regionNameDataLabel).expand().fill().width(130);
                        locationData.add(rarityDataLabel).expand().fill().width(120);
                        locationData.add(spawnTimeTable).expand().fill().width(100);
                        locationData.add(spawnTypeTable).expand().fill().width(100);
                        root.add(locationData).padBottom(5).row();
                    }

                }
            }
            superRoot.add(root);
            VisScrollPane scrollPane = new VisScrollPane(superRoot, scrollPaneStyle());
            scrollPane.setScrollingDisabled(true, false);
            final VisTable horizontalSeparator1 = new VisTable();
            horizontalSeparator1.setBackground(getRegionV2("horizontal_separator"));
            locationTable.add(horizontalSeparator1).padBottom(5).expandX().fill().left().width(704).height(2).row();
            // Adding the header here moves it out of root, where it was placed earlier. It
            // therefore sits above the scroll pane and stays in view while the rows scroll.
            locationTable.add(movesHeaderTable).padBottom(5).width(690).row();
            final VisTable horizontalSeparator2 = new VisTable();
            horizontalSeparator2.setBackground(getRegionV2("horizontal_separator"));
            locationTable.add(horizontalSeparator2).padBottom(5).expandX().fill().left().width(704).height(2).row();
            locationTable.add(scrollPane).expand().fill().top().width(704).row();
            // Forces an immediate layout so the table has its size before it is added to the
            // bottom stack.
            locationTable.layout();
        }
        return locationTable;
    }

    /**
     * Returns an empty table when there is no flavour text for the Pokémon's Showdown id, so the
     * 50-high slot stays blank.
     */
    private VisTable getFlavourTable(final PokemonData pokemonData) {
        final VisTable root = new VisTable();
        Optional<String> flavorTextData = PokemonUIUtils.getPokemonFlavorTextData(pokemonData.getShowdownId());
        if (flavorTextData.isPresent()) {
            final VisLabel aboutDescription = UIUtils.getLabel(flavorTextData.get(), FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 14), DialogColors.INSTANCE.getINFO());
            aboutDescription.setWrap(true);
            root.add(aboutDescription).grow();
        }
        return root;
    }

    /**
     * Style for the main search field. It has no background, because the search_bar image behind
     * it provides one, and it borrows the cursor and selection drawables from VisUI's default text
     * field style.
     */
    private VisTextField.VisTextFieldStyle textFieldStyle() {
        final VisTextField.VisTextFieldStyle style = new VisTextField.VisTextFieldStyle();
        style.background = null;
        style.font = FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 14);
        style.fontColor = Color.BLACK;
        style.messageFontColor = Color.BLACK;
        style.cursor = VisUI.getSkin().get(VisTextField.VisTextFieldStyle.class).cursor;
        style.selection = VisUI.getSkin().get(VisTextField.VisTextFieldStyle.class).selection;
        return style;
    }

    /**
     * Builds the search bar: a filter button that opens the filter window, and a text field that
     * refreshes the list as the user types.
     */
    private VisTable getSearchTable() {
        final VisTable root = new VisTable();
        root.left().bottom();
        final VisImageButton filterButton = UIUtils.getTintedImageButton(getRegionV2("icon_filter"));
        filterButton.addListener(new ChangeListener() {
            @Override
            public void changed(final ChangeEvent changeEvent, final Actor actor) {
                // A new filter window is built on each click, so it always reflects the stored
                // filter parameters. It is added to the stage that currently holds the Pokédex
                // window.
                final VisWindow filterWindow = getFilterWindow();
                containerWindow.getStage().addActor(filterWindow);
            }
        });

        final VisTable stack = new VisTable();
        stack.background(getRegionV2("search_bar"));
        final VisTable table2 = new VisTable();
        field = new VisTextField("", textFieldStyle());
        field.setMessageText(LocaleService.COMMON.get("search_by_name_or_pn"));
        field.setTextFieldListener(new VisTextField.TextFieldListener() {
            @Override
            public void keyTyped(final VisTextField textField, final char c) {
                // Runs on every key, backspace included, with the field's full current text, and
                // rebuilds the list from scratch each time.
                updatePokemonListTable(field.getText(), new Array<>(), false);
            }
        });
        // On platforms other than mobile, the field takes keyboard focus once the window is added
        // to a stage, so typing starts a search right away.
        if (!MainGameScreen.isMobile()) {
            containerWindow.addAddedInStageAction(new Consumer<Stage>() {
                @Override
                public void accept(final Stage stage) {
                    field.focusField();
                }
            });
        }
        table2.bottom();
        table2.add(filterButton).expand().height(22).width(22).right();
        table2.add(field).expand().left().padRight(30).padLeft(10).row();
        stack.add(table2).expand().fill();
        root.add(stack).expand();
        return root;
    }

    /**
     * Shows the first ability, the second ability and the hidden ability one under another, in a
     * vertically scrolling pane.
     */
    private VisTable getAbilityTable(final PokemonData pokemonData) {
        final VisTable root = new VisTable();
        final VisTable superRoot = new VisTable();
        final Label.LabelStyle labelStyle = new Label.LabelStyle();
        labelStyle.font = FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 20);
        superRoot.add(getAbilityTable(pokemonData.getAbility1())).expandX().fill().padBottom(15).row();
        superRoot.add(getAbilityTable(pokemonData.getAbility2())).expandX().fill().padBottom(15).row();
        superRoot.add(getAbilityTable(pokemonData.getHiddenAbility())).expandX().fill();
        final VisScrollPane scrollPane = new VisScrollPane(superRoot.top(), scrollPaneStyle());
        scrollPane.setScrollingDisabled(true, false);
        root.add(scrollPane).expand().fill();
        return root;
    }

    /**
     * One ability block: its translated name above a bordered, 690-wide panel with the wrapped
     * translated description.
     */
    private VisTable getAbilityTable(final String abilityName) {
        final VisTable nameTable = new VisTable();
        final VisLabel nameLabel = UIUtils.getLabel(PokemonUIUtils.getTranslatedAbilityName(abilityName), FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 20), Color.valueOf("#fbecc3"));
        final VisTable descriptionTable = new VisTable();
        descriptionTable.setBackground(getNinePatch("panel_borders"));
        final VisLabel descriptionLabel = UIUtils.getLabel(PokemonUIUtils.getTranslatedAbilityDescription(abilityName), FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 16), DialogColors.INSTANCE.getTEXT_PRIMARY());
        descriptionLabel.setWrap(true);
        descriptionTable.add(descriptionLabel).expand().fill().padLeft(10).padRight(10);
        nameTable.add(nameLabel).expand().fill().left().padBottom(5).padLeft(10).row();
        nameTable.add(descriptionTable).expandX().fillX().width(690);
        return nameTable;
    }

    /**
     * Unlike getRegionV2, it has no fallback atlas; each call creates a new nine-patch from the
     * pokedexV2 atlas.
     */
    private NinePatchDrawable getNinePatch(final String assetName) {
        return new NinePatchDrawable(ASSET_LOADER.get("assets//ui/modules/pokedex/pokedexV2.atlas", TextureAtlas.class).createPatch(assetName));
    }

    /**
     * Builds the top-left panel. A Stack overlays a 250x220 spacer that fixes its size, the
     * pedestal image, the sprite, the name at the top and the type icons at the bottom; height,
     * weight and the shiny toggle sit beside it.
     */
    private VisTable getImageAndNameTable(final PokemonData pokemonData) {
        final VisTable root = new VisTable();
        final VisTable baseTable = new VisTable();
        final VisTable sizeTable = new VisTable();
        sizeTable.add().width(250).height(220);

        final VisTable nameTable = getNameTable(pokemonData);
        final CheckBox shinyImageToggleCheckbox = new CheckBox("", checkBoxStyle);
        // The checkbox is synced to isShiny before its listener is attached, so this programmatic
        // change does not flip isShiny.
        shinyImageToggleCheckbox.setChecked(isShiny);

        // Event forms always show the normal sprite: isShiny is cleared and the toggle is
        // disabled, so it cannot be changed for them.
        if (pokemonData.isEventForm()) {
            isShiny = false;
            shinyImageToggleCheckbox.setDisabled(true);
        } else {
            shinyImageToggleCheckbox.setDisabled(false);
        }
        final VisImage animatedElseStaticSprite = PokemonUIUtils.getAnimatedElseStaticSprite(pokemonData.getPokedexNumber(), isShiny, false, PokemonUIUtils.PokemonImageType.FRONT);
        final VisTable mainImageTable = getImageTable(animatedElseStaticSprite);
        baseTable.add(new VisImage(getRegionV2("pokedex_pokemon_base"))).growY().center();
        final VisTable typeTable = getTypeTable(pokemonData.getType1(), pokemonData.getType2());
        nameTable.top();
        typeTable.bottom();
        final Stack rootStack = new Stack();
        rootStack.add(sizeTable);
        rootStack.add(new Container<>(baseTable));
        rootStack.add(mainImageTable);
        rootStack.add(nameTable);
        rootStack.add(typeTable);

        shinyImageToggleCheckbox.addListener(new ChangeListener() {
            @Override
            public void changed(final ChangeEvent changeEvent, final Actor actor) {
                // Flips the field rather than reading the checkbox. The sprite is then swapped
                // inside the existing image table, and the rest of the panel is left as it is.
                isShiny = !isShiny;
                final VisImage animatedElseStaticSprite = PokemonUIUtils.getAnimatedElseStaticSprite(pokemonData.getPokedexNumber(), isShiny, false, PokemonUIUtils.PokemonImageType.FRONT);
                updateImageTable(animatedElseStaticSprite, mainImageTable);
            }
        });
        final VisTable shinyToggleAndLabel = new VisTable();
        final VisLabel shinyLabel = UIUtils.getLabel(LOCALE_SERVICE.get("isShiny"), FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 16), DialogColors.INSTANCE.getTEXT_PRIMARY());
        shinyToggleAndLabel.add(shinyImageToggleCheckbox).padRight(10);
        shinyToggleAndLabel.add(shinyLabel);

        final VisTable heightAndWeightTable = getHeightAndWeightTable(pokemonData);

        final VisTable typeAndShinyTable = new VisTable();
        typeAndShinyTable.add(heightAndWeightTable).expandY().center().row();
        typeAndShinyTable.add(shinyToggleAndLabel).expandY().bottom().row();
        root.add(rootStack);
        root.add(typeAndShinyTable).growY();
        return root;
    }

    private VisTable getHeightAndWeightTable(final PokemonData pokemonData) {
        final VisTable root = new VisTable();
        final VisTable heightTable = new VisTable();
        final VisTable weightTable = new VisTable();

        final VisImage heightImage = new VisImage(getRegionV2("icon_height"));
        // The height is shown with a trailing double quote and the weight with " lbs", straight
        // from the values in PokemonData.
        final VisLabel heightLabel = UIUtils.getLabel(pokemonData.getHeight() + "\"", FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 16), DialogColors.INSTANCE.getTEXT_PRIMARY());
        heightTable.add(heightImage);
        heightTable.add(heightLabel).width(50);

        final VisImage weightImage = new VisImage(getRegionV2("icon_weight"));
        final VisLabel weightLabel = UIUtils.getLabel(pokemonData.getWeight() + " lbs", FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 16), DialogColors.INSTANCE.getTEXT_PRIMARY());
        weightTable.add(weightImage);
        weightTable.add(weightLabel).width(50);

        root.add(heightTable).row();
        root.add().height(12).row();
        root.add(weightTable);
        return root;
    }

    /**
     * Type icons use the lower-cased enum name as the region name, with a localized tooltip. A
     * second type of None draws no second icon.
     */
    private VisTable getTypeTable(final PokemonType type1, final PokemonType type2) {
        final VisTable container = new VisTable();

        final Image type1Image = new Image(getRegionV2(type1.name().toLowerCase(Locale.ENGLISH)));
        UIUtils.setInformationToolTip(LOCALE_SERVICE_COMMON.get("select_option.type." + type1.name().toLowerCase(Locale.ENGLISH)), type1Image);
        container.add(type1Image).padRight(10);
        if (type2 != PokemonType.None) {
            final Image type2Image = new Image(getRegionV2(type2.name().toLowerCase(Locale.ENGLISH)));
            UIUtils.setInformationToolTip(LOCALE_SERVICE_COMMON.get("select_option.type." + type2.name().toLowerCase(Locale.ENGLISH)), type2Image);
            container.add(type2Image);
        }
        return container;
    }

    private VisTable getImageTable(final VisImage animatedElseStaticSprite) {
        final VisTable root = new VisTable();
        root.center();
        updateImageTable(animatedElseStaticSprite, root);
        return root;
    }

    /**
     * Animated images keep their own size. A static sprite of exactly 96x96 is kept at 96; any
     * other static image is forced to 190x190.
     */
    private void updateImageTable(final VisImage animatedElseStaticSprite, final VisTable imageTable) {
        imageTable.clear();
        if (animatedElseStaticSprite instanceof DownloadableAnimatedPokemonImage) {
            imageTable.add(animatedElseStaticSprite).align(Align.center);
        } else {
            if (animatedElseStaticSprite.getWidth() == 96f && animatedElseStaticSprite.getHeight() == 96f) {
                imageTable.add(animatedElseStaticSprite).size(96, 96).pad(0).align(Align.center);
            } else {
                imageTable.add(animatedElseStaticSprite).size(190, 190).pad(0).align(Align.center);
            }
        }
    }

    private VisTable getNameTable(final PokemonData pokemonData) {
        final VisTable nameTable = new VisTable();
        final Label.LabelStyle pokemonNameLabelStyle = new Label.LabelStyle();
        pokemonNameLabelStyle.font = FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 22);
        pokemonNameLabelStyle.fontColor = DialogColors.INSTANCE.getTEXT_SECONDARY();
        // The locale string takes the national number and the translated name as arguments, and
        // markup is enabled so tags in it are interpreted.
        final VisLabel nameLabel = new VisLabel(LOCALE_SERVICE.get("pokemon_name", pokemonData.getNintendoPokedexNumber(), PokemonUIUtils.getTranslatedName(pokemonData.getPokedexNumber())), pokemonNameLabelStyle);
        nameLabel.getStyle().font.getData().markupEnabled = true;
        nameLabel.setAlignment(Align.center);
        nameTable.add(nameLabel).width(300).padLeft(20);
        nameTable.padTop(5);
        return nameTable;
    }

    /**
     * Builds the moves tab: a fixed header between two separators over a scrolling list. Each
     * row's first column names where the move comes from.
     */
    private VisTable getMovesTable(
            final Map<Integer, Set<String>> levelUpMoves,
            final Set<String> eggMoves,
            final Set<String> tmMoves,
            final Set<String> tutorMoves,
            final Set<String> evoMoves,
            final Set<String> illegalMoves

    ) {
        final VisTable moveTable = new VisTable();
        final VisTable movesHeaderTable = createHeaderTable();
        final Stack superRoot = new Stack();
        final VisTable root = new VisTable();
        root.top();

        // Sections appear in a fixed order: evolution moves, level-up moves by level, egg, tutor,
        // TM and illegal moves. Empty sections add no rows.
        addMovesToTable(root, evoMoves, "Evo.");
        addLevelUpMovesToTable(root, levelUpMoves);
        addMovesToTable(root, eggMoves, LOCALE_SERVICE.get("egg"));
        addMovesToTable(root, tutorMoves, LOCALE_SERVICE.get("tutor"));
        addMovesToTable(root, tmMoves, "TM");
        addMovesToTable(root, illegalMoves, LOCALE_SERVICE.get("illegal"));

        superRoot.add(root);
        final AutoScrollPane scrollPane = new AutoScrollPane(superRoot, scrollPaneStyle());
        scrollPane.setScrollingDisabled(true, false);

        addSeparator(moveTable);
        moveTable.add(movesHeaderTable).padBottom(5).width(690).row();
        addSeparator(moveTable);
        moveTable.add(scrollPane).expand().fill().top().width(704).row();

        return moveTable;
    }

    /**
     * Column widths here are 100, 170, 80, 80, 80, 100 and 70, the same as in addMoveRow; change
     * both together to keep the headers over their data.
     */
    private VisTable createHeaderTable() {
        final VisTable movesHeaderTable = new VisTable();
        final BitmapFont headerFont = FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 18);
        final Color headerColor = DialogColors.INSTANCE.getTEXT_PRIMARY();

        final VisLabel moveNumberLabel = UIUtils.getLabel(" #", headerFont, headerColor);
        final VisLabel moveNameLabel = UIUtils.getLabel(LOCALE_SERVICE.get("moves"), headerFont, headerColor);
        final VisTable moveTypeTable = new VisTable();
        final VisLabel moveTypeLabel = UIUtils.getLabel(LOCALE_SERVICE.get("type"), headerFont, headerColor);
        moveTypeTable.add(moveTypeLabel).expand().fill().padLeft(20);

        final VisTable moveCategoryTable = new VisTable();
        final VisLabel moveCategoryLabel = UIUtils.getLabel(LOCALE_SERVICE.get("category"), headerFont, headerColor);
        moveCategoryTable.add(moveCategoryLabel).expand().fill().padLeft(5);

        final VisLabel movePowerLabel = UIUtils.getLabel(LOCALE_SERVICE.get("power"), headerFont, headerColor);
        movePowerLabel.setAlignment(Align.right);

        final VisLabel moveAccuracyLabel = UIUtils.getLabel(LOCALE_SERVICE.get("accuracy"), headerFont, headerColor);
        moveAccuracyLabel.setAlignment(Align.right);

        final VisLabel movePPLabel = UIUtils.getLabel("PP", headerFont, headerColor);
        movePPLabel.setAlignment(Align.right);

        movesHeaderTable.add(moveNumberLabel).expand().fill().width(100);
        movesHeaderTable.add(moveNameLabel).expand().fill().width(170);
        movesHeaderTable.add(moveTypeTable).expand().fill().width(80);
        movesHeaderTable.add(moveCategoryTable).expand().fill().width(80);
        movesHeaderTable.add(movePowerLabel).expand().fill().width(80);
        movesHeaderTable.add(moveAccuracyLabel).expand().fill().width(100);
        movesHeaderTable.add(movePPLabel).expand().fill().width(70).padRight(5);

        return movesHeaderTable;
    }

    /**
     * Sorts levels in ascending order and labels each row with the lvl text plus the level. {1:
     * [Tackle, Growl], 7: [Ember]} gives two level-1 rows and then one level-7 row; moves within a
     * level keep the set's iteration order.
     */
    private void addLevelUpMovesToTable(VisTable root, final Map<Integer, Set<String>> levelUpMoves) {
        Array<Map.Entry<Integer, Set<String>>> sortedEntries = new Array<>();
        for (Map.Entry<Integer, Set<String>> entry : levelUpMoves.entrySet()) {
            sortedEntries.add(entry);
        }
        sortedEntries.sort(new Comparator<Map.Entry<Integer, Set<String>>>() {
            @Override
            public int compare(Map.Entry<Integer, Set<String>> o1, Map.Entry<Integer, Set<String>> o2) {
                return Integer.compare(o1.getKey(), o2.getKey());
            }
        });

        for (final Map.Entry<Integer, Set<String>> entry : sortedEntries) {
            final String levelLabel = LOCALE_SERVICE.get("lvl") + " " + entry.getKey();
            for (final String move : entry.getValue()) {
                addMoveRow(root, move, levelLabel);
            }
        }
    }

    /**
     * Null or empty sets add nothing. Moves are sorted with String.compareTo, which is
     * case-sensitive, so upper-case names come before lower-case ones.
     */
    private void addMovesToTable(final VisTable root, final Set<String> moves, final String categoryLabel) {
        if (moves == null || moves.isEmpty()) return;
        Array<String> sortedMoves = new Array<>();
        for (String move : moves) {
            sortedMoves.add(move);
        }
        sortedMoves.sort(new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return o1.compareTo(o2);
            }
        });
        for (final String move : sortedMoves) {
            addMoveRow(root, move, categoryLabel);
        }
    }

    /**
     * One move row. Type, category, power, accuracy and PP come from MoveUIUtils' data for the
     * move name. The icons use the regions "<type>_icon" and "category_<lower-cased secondary
     * type>".
     */
    private void addMoveRow(final VisTable root, final String move, final String categoryLabel) {
        final VisTable moveData = new VisTable();
        final BitmapFont dataFont = FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 16);
        final Color dataColor = DialogColors.INSTANCE.getTEXT_PRIMARY();
        final MoveListDataWrapper.MoveData moveDataObj = MoveUIUtils.getMoveData(move);

        final VisLabel moveNumberDataLabel = UIUtils.getLabel(categoryLabel, dataFont, dataColor);
        final VisLabel moveNameDataLabel = UIUtils.getLabel(MoveUIUtils.getTranslatedMoveName(move), dataFont, dataColor);

        final VisTable moveTypeDataTable = new VisTable();
        final VisImage moveTypeDataImage = new VisImage(getRegionV2(moveDataObj.type.getLowerCaseTypeName() + "_icon"));
        moveTypeDataTable.add(moveTypeDataImage).expand();

        final VisTable moveCategoryDataTable = new VisTable();
        final VisImage moveCategoryDataImage = new VisImage(getRegionV2("category_" + StringUtils.lowerCase(String.valueOf(moveDataObj.moveTypeSecondary), Locale.ENGLISH)));
        moveCategoryDataTable.add(moveCategoryDataImage).expand();

        // A power or accuracy of 0 is shown as "N/A" rather than 0.
        final String powerText = (moveDataObj.power == 0) ? "N/A" : String.valueOf(moveDataObj.power);
        final VisLabel movePowerDataLabel = UIUtils.getLabel(powerText, dataFont, dataColor);
        movePowerDataLabel.setAlignment(Align.right);

        final String accuracyText = (moveDataObj.accuracy == 0) ? "N/A" : String.valueOf(moveDataObj.accuracy);
        final VisLabel moveAccuracyDataLabel = UIUtils.getLabel(accuracyText, dataFont, dataColor);
        moveAccuracyDataLabel.setAlignment(Align.right);

        final VisLabel movePPDataLabel = UIUtils.getLabel(String.valueOf(moveDataObj.pp), dataFont, dataColor);
        movePPDataLabel.setAlignment(Align.right);

        moveData.add(moveNumberDataLabel).expand().fill().width(100);
        moveData.add(moveNameDataLabel).expand().fill().width(170);
        moveData.add(moveTypeDataTable).expand().fill().width(80);
        moveData.add(moveCategoryDataTable).expand().fill().width(80);
        moveData.add(movePowerDataLabel).expand().fill().width(80);
        moveData.add(moveAccuracyDataLabel).expand().fill().width(100);
        moveData.add(movePPDataLabel).expand().fill().width(70);
        root.add(moveData).padBottom(5).row();
    }

    private void addSeparator(VisTable table) {
        final VisTable horizontalSeparator = new VisTable();
        horizontalSeparator.setBackground(getRegionV2("horizontal_separator"));
        table.add(horizontalSeparator).padBottom(5).expandX().fill().left().width(704).height(2).row();
    }

    /**
     * Draws one bar per entry in STAT_TO_IMAGE_NAME_MAP, in that map's order, with a 1-pixel gap
     * between bars.
     */
    private VisTable getPokemonStatsTable(final Map<StatType, Integer> stats) {
        final VisTable visTable = new VisTable();
        final VisTable secondaryTable = new VisTable();
        for (final Map.Entry<StatType, String> entry : STAT_TO_IMAGE_NAME_MAP.entrySet()) {
            StatType stat = entry.getKey();
            String value = entry.getValue();
            secondaryTable.add(getStatBar(value, stats.get(stat))).row();
            secondaryTable.add().height(1).row();
        }
        visTable.add(secondaryTable);
        return visTable;
    }

    private VisTable getStatBar(final String statName, final int value) {
        final VisTable barTable = new VisTable();
        barTable.add(new VisImage(getRegionV2("pokedex_" + statName)));
        // The maximum is at least 100. A value of 80 fills 80 of 100, while 150 raises the maximum
        // to 150 and fills the bar completely.
        final VisProgressBar bar = new VisProgressBar(0, Math.max(100, value), 1, false);
        bar.setStyle(statBarStyle);
        bar.setValue(value);
        bar.setStepSize(1);
        Stack barStack = new Stack();
        barStack.add(bar);
        // The numeric value is laid over the bar, 20 pixels from its left edge.
        Container<VisLabel> actor = new Container<>(UIUtils.getLabel(String.valueOf(value), "assets/ui/font/audiowide_12_outline.fnt", DialogColors.INSTANCE.getTEXT_PRIMARY()));
        actor.align(Align.left).padLeft(20);
        barStack.add(actor);
        barTable.add(barStack);
        return barTable;
    }

    public PBOWindow getContainer() {
        return containerWindow;
    }

    private VisImage getPokemonIcon(final int pokedexNumber) {
        return new VisImage(PokemonUIUtils.getPokemonIcon(pokedexNumber, false, false));
    }

    /**
     * A new popup each time; clicking outside it closes it. Its content comes from
     * getPokemonFilterTable, which receives the window so that Apply can fade it out.
     */
    private PBOWindow getFilterWindow() {
        final PBOWindow filterWindow = new PBOWindow();
        filterWindow.padTop(20);

        filterWindow.setBackground(V2UI.getBackgroundForDialogsWithTint());
        filterWindow.addCenteredTitleWithCloseButtonCommon(UIUtils.getLabel(LOCALE_SERVICE.get("filter"), FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 20), DialogColors.INSTANCE.getTITLE()), -8, 20);
        filterWindow.updateCloseButtonStyle(V2UI.INSTANCE.closeButtonStyle());

        filterWindow.add(getPokemonFilterTable(filterWindow)).expand();
        DialogUtilsKt.applyStyleToNinePatchPopupWindowWithoutAddingCloseButton(filterWindow);
        filterWindow.closeDialogWhenClickedOutside();
        return filterWindow;
    }


    /**
     * Builds the filter form. Every control starts from currentPokemonSearchFilterParameters;
     * Apply runs the filter and stores the choices, and Reset only restores defaults in the
     * controls and in the stored parameters.
     */
    private VisTable getPokemonFilterTable(PBOWindow window) {
        final VisTable root = new VisTable();
        final VisTable subRoot = new VisTable();
        final VisTable filtersTable = new VisTable();
        final VisTable typeLabelTable = new VisTable();
        final VisTable type1type2Table = new VisTable();
        final VisTable abilityRarityTable = new VisTable();
        final VisTable regionLocationTable = new VisTable();
        final VisTable move1move2Table = new VisTable();
        final VisTable move3move4Table = new VisTable();
        final VisTable sortByTable = new VisTable();
        final VisTable applyResetTable = new VisTable();

        final VisLabel filterLabel = UIUtils.getLabel(LOCALE_SERVICE.get("filters"), FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 18), DialogColors.INSTANCE.getTEXT_PRIMARY());
        Integer slotNumber = 1;
        filterLabel.setAlignment(Align.center);
        typeLabelTable.add(filterLabel).expand().fill().padTop(20);

        final Array<String> type1 = new Array<>();
        type1.add(ALL_CATEGORY);
        final Array<String> type2 = new Array<>();
        type2.add(ALL_CATEGORY);

        for (PokemonType pokemonType : PokemonType.values()) {
            if (pokemonType != PokemonType.None && pokemonType != PokemonType.Typeless) {
                String type = pokemonType.toString();
                String convertedType = StringUtils.capitalize(type);
                type1.add(convertedType);
            }
        }
        for (PokemonType pokemonType : PokemonType.values()) {
            if (pokemonType != PokemonType.Typeless) {
                String type = pokemonType.toString();
                String convertedType = StringUtils.capitalize(type);
                type2.add(convertedType);
            }
        }

        final VisTable type1Table = new VisTable();
        final VisLabel type1Label = UIUtils.getLabel(LOCALE_SERVICE.get("pokemon_type", slotNumber), FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 16), DialogColors.INSTANCE.getTEXT_PRIMARY());
        final SelectBox<TranslatedPokemonType> pokemonType1Category = new V2UI.SelectBoxBuilder<TranslatedPokemonType>().build();
        List<TranslatedPokemonType> translatedPokemonTypeList = new ArrayList<>(POKEMON_TYPE_MAP.values());
        TranslatedPokemonType[] allTranslatedPokemontypes = translatedPokemonTypeList.toArray(new TranslatedPokemonType[0]);
        // Items come from the shared map's values, so selecting the stored instance works by
        // identity, and the chosen item can later be compared with POKEMON_TYPE_MAP entries.
        pokemonType1Category.setItems(allTranslatedPokemontypes);
        pokemonType1Category.setSelected(currentPokemonSearchFilterParameters.getType1());
        type1Table.add(type1Label).expandX().fillX().width(60).padRight(10);
        type1Table.add(pokemonType1Category).expandX().fillX().width(140);
        type1type2Table.add(type1Table).expand().fill();

        final VisTable type2Table = new VisTable();
        final VisLabel type2Label = UIUtils.getLabel(LOCALE_SERVICE.get("pokemon_type", 2), FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 16), DialogColors.INSTANCE.getTEXT_PRIMARY());
        final SelectBox<TranslatedPokemonType> pokemonType2Category = new V2UI.SelectBoxBuilder<TranslatedPokemonType>().build();
        List<TranslatedPokemonType> translatedPokemonType2List = new ArrayList<>(POKEMON_TYPE_MAP.values());
        TranslatedPokemonType[] allTranslatedPokemon2types = translatedPokemonType2List.toArray(new TranslatedPokemonType[0]);
        pokemonType2Category.setItems(allTranslatedPokemon2types);
        pokemonType2Category.setSelected(currentPokemonSearchFilterParameters.getType2());
        type2Table.add(type2Label).expandX().fillX().width(60).padRight(10);
        type2Table.add(pokemonType2Category).expandX().fillX().width(140);
        type1type2Table.add(type2Table).expand().fill();

        final VisTable abilityTable = new VisTable();
        final VisLabel abilityLabel = UIUtils.getLabel(LOCALE_SERVICE.get("ability"), FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 16), DialogColors.INSTANCE.getTEXT_PRIMARY());
        final VisTextField abilitySearchField = new VisTextField();
        // An empty stored ability shows placeholder text; otherwise the stored text is put back
        // into the field.
        if (currentPokemonSearchFilterParameters.getAbility().isEmpty())
            abilitySearchField.setMessageText(LOCALE_SERVICE.get("enter_ability"));
        else
            abilitySearchField.setText(currentPokemonSearchFilterParameters.getAbility());
        abilitySearchField.setStyle(filterSearchFieldStyle());
        abilityTable.add(abilityLabel).expandX().fillX().width(60).padRight(10);
        abilityTable.add(abilitySearchField).expand().fill().width(139).height(28);
        abilityRarityTable.add(abilityTable).expand().fill();

        final VisTable rarityTable = new VisTable();
        final VisLabel rarityLabel = UIUtils.getLabel(LOCALE_SERVICE.get("rarity"), FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 16), DialogColors.INSTANCE.getTEXT_PRIMARY());
        final SelectBox<TranslatedRarity> rarityCategory = new V2UI.SelectBoxBuilder<TranslatedRarity>().build();
        List<TranslatedRarity> translatedRarityList = new ArrayList<>(RARITY_MAP.values());
        TranslatedRarity[] translatedRarities = translatedRarityList.toArray(new TranslatedRarity[0]);
        rarityCategory.setItems(translatedRarities);
        rarityCategory.setSelected(currentPokemonSearchFilterParameters.getRarity());
        rarityTable.add(rarityLabel).expandX().fillX().width(60).padRight(10);
        rarityTable.add(rarityCategory).expandX().fillX().width(140);
        abilityRarityTable.add(rarityTable).expand().fill();

        // The region choices are ALL_CATEGORY followed by each region's capitalized name.
        // filterAndShowPokedex upper-cases the choice again to look it up with PBORegion.valueOf.
        final Array<String> regionsArray = new Array<>();
        regionsArray.add(ALL_CATEGORY);
        for (PBORegion pboRegion : PBORegion.values()) {
            regionsArray.add(StringUtils.capitalize(pboRegion.getName()));
        }

        final VisTable regionTable = new VisTable();
        final VisLabel regionLabel = UIUtils.getLabel(LOCALE_SERVICE.get("region"), FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 16), DialogColors.INSTANCE.getTEXT_PRIMARY());
        final SelectBox<String> regionSelectBox = new V2UI.SelectBoxBuilder<String>().build();
        regionSelectBox.setItems(regionsArray);
        regionSelectBox.setSelected(currentPokemonSearchFilterParameters.getPboRegion());
        regionTable.add(regionLabel).expandX().fillX().width(60).padRight(10);
        regionTable.add(regionSelectBox).expandX().fillX().width(140);
        regionLocationTable.add(regionTable).expand().fill();

        final VisTable locationTable = new VisTable();
        final VisLabel locationLabel = UIUtils.getLabel(LOCALE_SERVICE.get("location"), FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 16), DialogColors.INSTANCE.getTEXT_PRIMARY());
        final SelectBox<String> locationSelectBox = new V2UI.SelectBoxBuilder<String>().build();
        // Location choices are filled only once a specific region is chosen, and they are refilled
        // whenever the region box changes.
        if (!regionSelectBox.getSelected().equals(ALL_CATEGORY)) {
            showLocationSelectBoxData(regionSelectBox, locationSelectBox);
        }
        regionSelectBox.addListener(new ChangeListener() {
            @Override
            public void changed(final ChangeEvent changeEvent, final Actor actor) {
                showLocationSelectBoxData(regionSelectBox, locationSelectBox);
            }
        });
        locationTable.add(locationLabel).expandX().fillX().width(60).padRight(10);
        locationTable.add(locationSelectBox).expandX().fillX().width(140);
        regionLocationTable.add(locationTable).expand().fill();

        final VisTable move1Table = new VisTable();
        final VisLabel move1Label = UIUtils.getLabel(LOCALE_SERVICE.get("move", slotNumber), FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 16), DialogColors.INSTANCE.getTEXT_PRIMARY());
        final VisTextField move1SearchField = new VisTextField();
        if (currentPokemonSearchFilterParameters.getMove1().isEmpty()) {
            move1SearchField.setMessageText(LOCALE_SERVICE.get("enter_move"));
        } else {
            move1SearchField.setText(currentPokemonSearchFilterParameters.getMove1());
        }
        move1SearchField.setStyle(filterSearchFieldStyle());
        move1Table.add(move1Label).expandX().fillX().width(60).padRight(10);
        move1Table.add(move1SearchField).width(140).height(28).expand().fill();
        move1move2Table.add(move1Table).expand().fill();

        final VisTable move2Table = new VisTable();
        final VisLabel move2Label = UIUtils.getLabel(LOCALE_SERVICE.get("move", 2), FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 16), DialogColors.INSTANCE.getTEXT_PRIMARY());
        final VisTextField move2SearchField = new VisTextField();
        if (currentPokemonSearchFilterParameters.getMove2().isEmpty()) {
            move2SearchField.setMessageText(LOCALE_SERVICE.get("enter_move"));
        } else {
            move2SearchField.setText(currentPokemonSearchFilterParameters.getMove2());
        }
        move2SearchField.setStyle(filterSearchFieldStyle());
        move2Table.add(move2Label).expandX().fillX().width(60).padRight(10);
        move2Table.add(move2SearchField).width(140).height(28).expand().fill();
        move1move2Table.add(move2Table).expand().fill();

        final VisTable move3Table = new VisTable();
        final VisLabel move3Label = UIUtils.getLabel(LOCALE_SERVICE.get("move", 3), FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 16), DialogColors.INSTANCE.getTEXT_PRIMARY());
        final VisTextField move3SearchField = new VisTextField();
        if (currentPokemonSearchFilterParameters.getMove3().isEmpty()) {
            move3SearchField.setMessageText(LOCALE_SERVICE.get("enter_move"));
        } else {
            move3SearchField.setText(currentPokemonSearchFilterParameters.getMove3());
        }
        move3SearchField.setStyle(filterSearchFieldStyle());
        move3Table.add(move3Label).expandX().fillX().width(60).padRight(10);
        move3Table.add(move3SearchField).width(140).height(28).expand().fill();
        move3move4Table.add(move3Table).expand().fill();

        final VisTable move4Table = new VisTable();
        final VisLabel move4Label = UIUtils.getLabel(LOCALE_SERVICE.get("move", 4), FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 16), DialogColors.INSTANCE.getTEXT_PRIMARY());
        final VisTextField move4SearchField = new VisTextField();
        if (currentPokemonSearchFilterParameters.getMove4().isEmpty()) {
            move4SearchField.setMessageText(LOCALE_SERVICE.get("enter_move"));
        } else {
            move4SearchField.setText(currentPokemonSearchFilterParameters.getMove4());
        }
        move4SearchField.setStyle(filterSearchFieldStyle());
        move4Table.add(move4Label).expandX().fillX().width(60).padRight(10);
        move4Table.add(move4SearchField).width(140).height(28).expand().fill();
        move3move4Table.add(move4Table).expand().fill();

        filtersTable.add(typeLabelTable).expand().fill().padBottom(10).row();
        filtersTable.add(type1type2Table).expand().fill().padBottom(10).row();
        filtersTable.add(abilityRarityTable).expand().fill().padBottom(10).row();
        filtersTable.add(regionLocationTable).expand().fill().padBottom(10).row();
        filtersTable.add(move1move2Table).expand().fill().padBottom(10).row();
        filtersTable.add(move3move4Table).expand().fill().padBottom(10);

        final VisLabel sortByLabel = UIUtils.getLabel(LOCALE_SERVICE.get("sort_by"), FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 18), DialogColors.INSTANCE.getTEXT_PRIMARY());
        sortByLabel.setAlignment(Align.center);

        final Array<String> statType = new Array<>();
        statType.add(ALL_CATEGORY);

        final VisTable idTable = new VisTable();
        final VisLabel idLabel = UIUtils.getLabel(LOCALE_SERVICE.get("id"), FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 16), DialogColors.INSTANCE.getTEXT_PRIMARY());
        final SelectBox<TranslatedId> idSelectBox = new V2UI.SelectBoxBuilder<TranslatedId>().build();
        List<TranslatedId> translatedIdList = new ArrayList<>(TRANSLATE_ID_MAP.values());
        TranslatedId[] allTranslatedIdNames = translatedIdList.toArray(new TranslatedId[0]);
        idSelectBox.setItems(allTranslatedIdNames);
        idSelectBox.setSelected(currentPokemonSearchFilterParameters.getId());
        idTable.add(idLabel).width(60).expandX().fillX();
        idTable.add(idSelectBox).width(140).expandX().fillX();

        final VisTable caughtTable = new VisTable();
        final VisLabel caughtLabel = UIUtils.getLabel(LOCALE_SERVICE.get("show_caught_only"), FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 16), DialogColors.INSTANCE.getTEXT_PRIMARY());
        final CheckBox caughtToggleCheckbox = new CheckBox("", V2UI.INSTANCE.checkBoxStyle());
        caughtToggleCheckbox.setChecked(currentPokemonSearchFilterParameters.isCaught());
        caughtTable.add(caughtLabel).width(150).padRight(10).expandX().fillX();
        caughtTable.add(caughtToggleCheckbox).width(40).expandX().fillX();

        final VisTable statTable = new VisTable();
        final VisLabel statLabel = UIUtils.getLabel(LOCALE_SERVICE.get("stats"), FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 16), DialogColors.INSTANCE.getTEXT_PRIMARY());
        final SelectBox<TranslatedStat> statSelectBox = new V2UI.SelectBoxBuilder<TranslatedStat>().build();
        List<TranslatedStat> translatedStatList = new ArrayList<>(STAT_TYPE_MAP.values());
        TranslatedStat[] allTranslatedStat = translatedStatList.toArray(new TranslatedStat[0]);
        statSelectBox.setItems(allTranslatedStat);
        statSelectBox.setSelected(currentPokemonSearchFilterParameters.getStat());
        statTable.add(statLabel).width(60).expandX().fillX();
        statTable.add(statSelectBox).width(140).expandX().fillX();

        final VisTable orderByTable = new VisTable();
        final VisLabel orderByLabel = UIUtils.getLabel(LOCALE_SERVICE.get("order_by"), FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 16), DialogColors.INSTANCE.getTEXT_PRIMARY());
        final SelectBox<OrderBy> orderBySelectBox = new V2UI.SelectBoxBuilder<OrderBy>().build();
        List<OrderBy> orderByList = new ArrayList<>(ORDER_BY_MAP.values());
        OrderBy[] allOrders = orderByList.toArray(new OrderBy[0]);
        orderBySelectBox.setItems(allOrders);
        orderBySelectBox.setSelected(currentPokemonSearchFilterParameters.getOrder());
        orderByTable.add(orderByLabel).width(60).expandX().fillX();
        orderByTable.add(orderBySelectBox).width(140).expandX().fillX();

        sortByTable.add(sortByLabel).padBottom(10).colspan(2).expand().fill().row();
        sortByTable.add(idTable).expand().fill().left().padBottom(10);
        sortByTable.add(caughtTable).expand().fill().left().padBottom(10).row();
        sortByTable.add(statTable).expand().fill().left().padBottom(10);
        sortByTable.add(orderByTable).expand().fill().left().padBottom(10);

        final TextButton applyButton = V2UI.createV2UITextButton(LOCALE_SERVICE.get("apply"), Color.WHITE, 16, "assets/ui/font/Tauri-Regular.ttf");
        applyButton.addListener(new ChangeListener() {
            @Override
            public void changed(final ChangeEvent changeEvent, final Actor actor) {
                // The window fades out first. The list is then filtered and rebuilt, and the
                // choices are stored so the next filter window opens with them.
                window.fadeOut();
                filterAndShowPokedex(
                        pokemonType1Category.getSelected(),
                        pokemonType2Category.getSelected(),
                        abilitySearchField.getText(),
                        rarityCategory.getSelected(),
                        regionSelectBox.getSelected(),
                        locationSelectBox.getSelected(),
                        move1SearchField.getText().trim(),
                        move2SearchField.getText().trim(),
                        move3SearchField.getText().trim(),
                        move4SearchField.getText().trim(),
                        idSelectBox.getSelected(),
                        caughtToggleCheckbox.isChecked(),
                        statSelectBox.getSelected(),
                        orderBySelectBox.getSelected()
                );
                // The ability is stored as typed, while the four moves are stored trimmed,
                // matching the values just passed to filterAndShowPokedex.
                currentPokemonSearchFilterParameters.setType1(pokemonType1Category.getSelected());
                currentPokemonSearchFilterParameters.setType2(pokemonType2Category.getSelected());
                currentPokemonSearchFilterParameters.setAbility(abilitySearchField.getText());
                currentPokemonSearchFilterParameters.setRarity(rarityCategory.getSelected());
                currentPokemonSearchFilterParameters.setPboRegion(regionSelectBox.getSelected());
                currentPokemonSearchFilterParameters.setLocation(locationSelectBox.getSelected());
                currentPokemonSearchFilterParameters.setMove1(move1SearchField.getText().trim());
                currentPokemonSearchFilterParameters.setMove2(move2SearchField.getText().trim());
                currentPokemonSearchFilterParameters.setMove3(move3SearchField.getText().trim());
                currentPokemonSearchFilterParameters.setMove4(move4SearchField.getText().trim());
                currentPokemonSearchFilterParameters.setId(idSelectBox.getSelected());
                currentPokemonSearchFilterParameters.setCaught(caughtToggleCheckbox.isChecked());
                currentPokemonSearchFilterParameters.setStat(statSelectBox.getSelected());
                currentPokemonSearchFilterParameters.setOrder(orderBySelectBox.getSelected());
            }
        });

        // Resets the controls and the stored parameters to their defaults but does not rerun the
        // filter; the list keeps its current content until Apply is pressed.
        final TextButton resetButton = V2UI.createV2UITextButton(LOCALE_SERVICE.get("reset"), Color.WHITE, 16, "assets/ui/font/Tauri-Regular.ttf");
        resetButton.addListener(new ChangeListener() {
            @Override
            public void changed(final ChangeEvent changeEvent, final Actor actor) {
                pokemonType1Category.setSelected(POKEMON_TYPE_MAP.get(PokemonType.Typeless));
                pokemonType2Category.setSelected(POKEMON_TYPE_MAP.get(PokemonType.Typeless));
                abilitySearchField.setText("");
                rarityCategory.setSelected(RARITY_MAP.get(Rarity.UNKNOWN));
                regionSelectBox.setSelected("");
                locationSelectBox.setSelected("");
                move1SearchField.setText("");
                move2SearchField.setText("");
                move3SearchField.setText("");
                move4SearchField.setText("");
                idSelectBox.setSelected(TRANSLATE_ID_MAP.get(SortById.POKEDEX_NUMBER));
                caughtToggleCheckbox.setChecked(false);
                statSelectBox.setSelected(STAT_TYPE_MAP.get(StatType.NONE));
                orderBySelectBox.setSelected(ORDER_BY_MAP.get(SortOrder.ASC));
                currentPokemonSearchFilterParameters.setType1(pokemonType1Category.getSelected());
                currentPokemonSearchFilterParameters.setType2(pokemonType2Category.getSelected());
                currentPokemonSearchFilterParameters.setAbility(abilitySearchField.getText());
                currentPokemonSearchFilterParameters.setRarity(rarityCategory.getSelected());
                currentPokemonSearchFilterParameters.setPboRegion(regionSelectBox.getSelected());
                currentPokemonSearchFilterParameters.setLocation(locationSelectBox.getSelected());
                currentPokemonSearchFilterParameters.setMove1(move1SearchField.getText().trim());
                currentPokemonSearchFilterParameters.setMove2(move2SearchField.getText().trim());
                currentPokemonSearchFilterParameters.setMove3(move3SearchField.getText().trim());
                currentPokemonSearchFilterParameters.setMove4(move4SearchField.getText().trim());
                currentPokemonSearchFilterParameters.setId(idSelectBox.getSelected());
                currentPokemonSearchFilterParameters.setCaught(caughtToggleCheckbox.isChecked());
                currentPokemonSearchFilterParameters.setStat(statSelectBox.getSelected());
                currentPokemonSearchFilterParameters.setOrder(orderBySelectBox.getSelected());
            }
        });

        applyResetTable.add(applyButton).width(100).padRight(20);
        applyResetTable.add(resetButton).width(100);

        subRoot.add(filtersTable).padBottom(20).expand().fill().row();
        subRoot.add(sortByTable).padBottom(20).expand().fill().row();
        subRoot.add(applyResetTable).expandX().fillX().padBottom(40).row();
        root.add(subRoot).expand().fill().width(600).height(500);
        return root;
    }


    /**
     * Fills the location box with ALL_CATEGORY and the names of the chosen region's maps, then
     * selects the stored location.
     */
    public void showLocationSelectBoxData(SelectBox<String> regionSelectBox,
                                          SelectBox<String> locationSelectBox) {
        final Array<String> mapNames = new Array<>();
        mapNames.add(ALL_CATEGORY);

        final MapMetadataProvider mapMetadataProvider = new MapMetadataProvider();
        for (final MapsMetadataLoader.MapMetaData mapMetaData : mapMetadataProvider.getAllMapsOfRegion(PBORegion.fromName(regionSelectBox.getSelected()))) {
            // Only maps flagged showNameOnHover are offered, and a name shared by several maps is
            // listed once.
            if (mapMetaData.showNameOnHover && !mapNames.contains(mapMetaData.name, false)) {
                mapNames.add(mapMetaData.name);
            }
        }
        locationSelectBox.setItems(mapNames);
        locationSelectBox.setSelected(currentPokemonSearchFilterParameters.getLocation());
    }

    /**
     * Keeps each Pokémon that passes every active criterion, sorts the survivors, drops mega and
     * Gmax forms, and shows the result as a filtered list.
     */
    private void filterAndShowPokedex(
            final TranslatedPokemonType type1,
            final TranslatedPokemonType type2,
            final String ability,
            final TranslatedRarity rarity,
            final String region,
            final String mapName,
            final String move1,
            final String move2,
            final String move3,
            final String move4,
            final TranslatedId sortByIdName,
            final boolean isCaught,
            final TranslatedStat statType,
            final OrderBy order

    ) {
        java.util.Comparator<PokemonData> comparator;
        final Array<PokemonData> updatedPokemonList = new Array<>();
        for (final PokemonData pokemonData : PokemonUIUtils.getAll()) {
            // Typeless in a slot means no restriction on that slot; any other choice must equal
            // the Pokémon's type in that slot exactly.
            if (!(type1.pokemonType == PokemonType.Typeless || pokemonData.getType1() == type1.pokemonType)) {
                continue;
            }

            if (!(type2.pokemonType == PokemonType.Typeless || pokemonData.getType2() == type2.pokemonType)) {
                continue;
            }

            // An empty ability matches everything. Otherwise, any of the three abilities must
            // equal the text or start with it, ignoring case, so "lev" matches "Levitate".
            if (!(ability.isEmpty() || (pokemonData.getAbility1().equalsIgnoreCase(ability)
                    || pokemonData.getAbility1().toLowerCase(Locale.ENGLISH).startsWith(ability.toLowerCase(Locale.ENGLISH)) ||
                    pokemonData.getAbility2().equalsIgnoreCase(ability)
                    || pokemonData.getAbility2().toLowerCase(Locale.ENGLISH).startsWith(ability.toLowerCase(Locale.ENGLISH)) ||
                    pokemonData.getHiddenAbility().equalsIgnoreCase(ability)
                    || pokemonData.getHiddenAbility().toLowerCase(Locale.ENGLISH).startsWith(ability.toLowerCase(Locale.ENGLISH))))) {
                continue;
            }

            // The region name is upper-cased to find the PBORegion constant; ALL_CATEGORY skips
            // the check.
            if (!(region.equals(ALL_CATEGORY) || pokedexService.doesPokemonSpawnInThisRegion(pokemonData.getPokedexNumber(), PBORegion.valueOf(region.toUpperCase(Locale.ENGLISH))))) {
                continue;
            }

            // A null or ALL_CATEGORY map name skips the map check. The map name is also passed to
            // the rarity check below.
            if (!(mapName == null || mapName.equals(ALL_CATEGORY) || pokedexService.doesPokemonSpawnOnThisMap(pokemonData.getPokedexNumber(), mapName))) {
                continue;
            }

            if (!(rarity.rarity == Rarity.UNKNOWN || pokedexService.getPokemonRarity(pokemonData.getPokedexNumber(), rarity.rarity, mapName))) {
                continue;
            }

            // The four move filters combine with AND. An empty move always passes.
            if (!containsMatchingMove(move1, pokemonData)) {
                continue;
            }

            if (!containsMatchingMove(move2, pokemonData)) {
                continue;
            }

            if (!containsMatchingMove(move3, pokemonData)) {
                continue;
            }

            if (!containsMatchingMove(move4, pokemonData)) {
                continue;
            }

            // Only narrows the results. When unchecked, caught and uncaught Pokémon are both kept.
            if (isCaught) {
                boolean hasCaughtPokemon = worldMapService.hasCaughtPokemon(pokemonData.getPokedexNumber());

                if (hasCaughtPokemon != isCaught) {
                    continue;
                }
            }
            updatedPokemonList.add(pokemonData);
        }

        // With a stat chosen, the stat is the primary key and ties fall back to the name or
        // national-number order. Descending reverses only the stat part, so two Pokémon with 100
        // Speed stay ordered ascending by name.
        if (statType != null && statType.statType != StatType.NONE) {
            Comparator<PokemonData> baseStatComparator = (final PokemonData p1, final PokemonData p2) -> {
                int stat1 = p1.getStats().get(statType.statType);
                int stat2 = p2.getStats().get(statType.statType);
                return Integer.compare(stat1, stat2);
            };

            Comparator<PokemonData> statComparator;

            // order is compared by identity with the ORDER_BY_MAP entry, which works because the
            // select box holds those same instances.
            if (order != null && order == ORDER_BY_MAP.get(SortOrder.DESC)) {
                statComparator = new Comparator<PokemonData>() {
                    @Override
                    public int compare(final PokemonData p1, final PokemonData p2) {
                        return baseStatComparator.compare(p2, p1);
                    }
                };
            } else {
                statComparator = baseStatComparator;
            }

            if (sortByIdName == TRANSLATE_ID_MAP.get(SortById.POKEDEX_NAME)) {
                final Comparator<PokemonData> statsComparator = statComparator;
                comparator = new Comparator<PokemonData>() {
                    @Override
                    public int compare(final PokemonData p1, final PokemonData p2) {
                        int statCompare = statsComparator.compare(p1, p2);
                        if (statCompare != 0) return statCompare;
                        return p1.getName().compareToIgnoreCase(p2.getName());
                    }
                };
            } else {
                final Comparator<PokemonData> statsComparator = statComparator;
                comparator = new Comparator<PokemonData>() {
                    @Override
                    public int compare(final PokemonData p1, final PokemonData p2) {
                        int statCompare = statsComparator.compare(p1, p2);
                        if (statCompare != 0) return statCompare;
                        return Integer.compare(p1.getNintendoPokedexNumber(), p2.getNintendoPokedexNumber());
                    }
                };
            }
        } else {
            // Without a stat, the chosen name or number order is the only key, and descending
            // below reverses it completely.
            Comparator<PokemonData> baseComparator;

            if (sortByIdName == TRANSLATE_ID_MAP.get(SortById.POKEDEX_NAME)) {
                baseComparator = new Comparator<PokemonData>() {
                    @Override
                    public int compare(final PokemonData p1, final PokemonData p2) {
                        return p1.getName().compareToIgnoreCase(p2.getName());
                    }
                };
            } else {
                baseComparator = new Comparator<PokemonData>() {
                    @Override
                    public int compare(final PokemonData p1, final PokemonData p2) {
                        return Integer.compare(p1.getNintendoPokedexNumber(), p2.getNintendoPokedexNumber());
                    }
                };
            }

            if (order != null && order == ORDER_BY_MAP.get(SortOrder.DESC)) {
                Comparator<PokemonData> finalBaseComparator = baseComparator;
                comparator = new Comparator<PokemonData>() {
                    @Override
                    public int compare(final PokemonData p1, final PokemonData p2) {
                        return finalBaseComparator.compare(p2, p1);
                    }
                };
            } else {
                comparator = baseComparator;
            }
        }

        // Mega and Gmax forms are removed after sorting, and the remaining order is kept.
        // isFilterApplied is true, so an empty result shows an empty list.
        updatedPokemonList.sort(comparator);
        Array<PokemonData> updatedPokemonListWithoutGmaxAndMega = new Array<>();
        for (PokemonData pokemonData : updatedPokemonList) {
            if (!pokemonData.isMegaOrGmax() && passesEventCriteria(pokemonData)) {
                updatedPokemonListWithoutGmaxAndMega.add(pokemonData);
            }
        }
        updatePokemonListTable("", updatedPokemonListWithoutGmaxAndMega, true);
    }

    /**
     * An empty move name matches everything. Otherwise it needs an exact, case-insensitive name in
     * any learnset, level-up moves included.
     */
    private boolean containsMatchingMove(String moveToCheck, PokemonData pokemonData) {
        if (moveToCheck == null || moveToCheck.isEmpty()) {
            return true;
        }

        // The target is lower-cased once. containsCaseInsensitive lower-cases each candidate and
        // compares it with this value.
        String lowerMoveToCheck = moveToCheck.toLowerCase(Locale.ENGLISH);
        for (final Set<String> levelMoves : pokemonData.getLevelUpMoves().values()) {
            if (containsCaseInsensitive(levelMoves, lowerMoveToCheck)) {
                return true;
            }
        }
        // HM moves count here as well, even though the moves tab does not list them. If the
        // GEN_9_TM entry is absent, the map returns null, which containsCaseInsensitive treats as
        // no match.
        if (containsCaseInsensitive(pokemonData.getIllegalMoves(), lowerMoveToCheck) ||
                containsCaseInsensitive(pokemonData.getEvoMoves(), lowerMoveToCheck) ||
                containsCaseInsensitive(pokemonData.getEggMoves(), lowerMoveToCheck) ||
                containsCaseInsensitive(pokemonData.getHmMoves(), lowerMoveToCheck) ||
                containsCaseInsensitive(pokemonData.getTutorMoves(), lowerMoveToCheck) ||
                containsCaseInsensitive(pokemonData.getTmMovesByMachineType().get(MachineType.GEN_9_TM), lowerMoveToCheck)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Expects targetMove to be lower-case already. A null or empty collection returns false.
     */
    private boolean containsCaseInsensitive(Collection<String> moves, String targetMove) {
        if (moves == null || moves.isEmpty()) {
            return false;
        }
        for (String move : moves) {
            if (move.toLowerCase(Locale.ENGLISH).equals(targetMove)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Style for the filter window's text fields, with normal, hover, focused and error
     * nine-patches, and cursor and selection borrowed from VisUI's default skin.
     */
    private VisTextField.VisTextFieldStyle filterSearchFieldStyle() {
        final VisTextField.VisTextFieldStyle visTextFieldStyle = new VisTextField.VisTextFieldStyle();
        visTextFieldStyle.font = FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 12);
        visTextFieldStyle.fontColor = DialogColors.INSTANCE.getTEXT_PRIMARY();
        visTextFieldStyle.background = getNinePatch("textinput");
        visTextFieldStyle.backgroundOver = getNinePatch("textinputhover");
        visTextFieldStyle.focusedBackground = getNinePatch("textinputfocused");
        visTextFieldStyle.errorBorder = getNinePatch("textinputerror");
        // A 4-pixel left inset on every state keeps the text off the border. The nine-patches are
        // new per call, so this does not change other users of them.
        visTextFieldStyle.background.setLeftWidth(4);
        visTextFieldStyle.backgroundOver.setLeftWidth(4);
        visTextFieldStyle.focusedBackground.setLeftWidth(4);
        visTextFieldStyle.errorBorder.setLeftWidth(4);
        visTextFieldStyle.cursor = VisUI.getSkin().get(VisTextField.VisTextFieldStyle.class).cursor;
        visTextFieldStyle.selection = VisUI.getSkin().get(VisTextField.VisTextFieldStyle.class).selection;
        return visTextFieldStyle;
    }


    /**
     * Public entry point that replaces the bottom stack's content, including any loading circles,
     * with the drop view for the given details.
     */
    public void addDropDataToBottomTable(final Set<PokemonDropDataDetails> pokemonDropDataDetails) {
        bottomTable.clear();
        bottomTable.add(getDropDataTable(pokemonDropDataDetails));
    }

    /**
     * Fills the reused dropDataTable. With no details it shows a message. Otherwise it shows a
     * header between separators and scrollable rows of item, quantity, chance, trigger and a
     * button that shows the drop locations.
     */
    private VisTable getDropDataTable(final Set<PokemonDropDataDetails> pokemonDropDataDetails) {
        dropDataTable.clear();
        if (pokemonDropDataDetails.isEmpty()) {
            VisLabel noLocationData = UIUtils.getLabel(LOCALE_SERVICE.get("no_drop_data"), FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 18), DialogColors.INSTANCE.getTEXT_PRIMARY());
            noLocationData.setWrap(true);
            noLocationData.setAlignment(Align.center);
            dropDataTable.add(noLocationData).expand().fill();
        } else {
            final Stack superRoot = new Stack();
            final VisTable root = new VisTable();
            root.top();

            final VisTable headerTable = new VisTable();
            final VisLabel itemNameLabel = UIUtils.getLabel(LOCALE_SERVICE.get("item_name"), FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 18), DialogColors.INSTANCE.getTEXT_PRIMARY());
            itemNameLabel.setAlignment(Align.center);
            final VisLabel quantityLabel = UIUtils.getLabel(LOCALE_SERVICE.get("quantity"), FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 18), DialogColors.INSTANCE.getTEXT_PRIMARY());
            quantityLabel.setAlignment(Align.center);
            final VisLabel chanceLabel = UIUtils.getLabel(LOCALE_SERVICE.get("chance"), FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 18), DialogColors.INSTANCE.getTEXT_PRIMARY());
            chanceLabel.setAlignment(Align.center);
            final VisLabel droppedAfterLabel = UIUtils.getLabel(LOCALE_SERVICE.get("dropped_after"), FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 18), DialogColors.INSTANCE.getTEXT_PRIMARY());
            droppedAfterLabel.setAlignment(Align.center);
            final VisLabel locationNameLabel = UIUtils.getLabel(LOCALE_SERVICE.get("location"), FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 18), DialogColors.INSTANCE.getTEXT_PRIMARY());
            locationNameLabel.setAlignment(Align.center);

            // An empty 50-wide header cell sits above the item icons.
            headerTable.add().expand().fill().width(50);
            headerTable.add(itemNameLabel).expand().fill().width(130);
            headerTable.add(quantityLabel).expand().fill().width(120);
            headerTable.add(chanceLabel).expand().fill().width(150);
            headerTable.add(droppedAfterLabel).expand().fill().width(150);
            headerTable.add(locationNameLabel).expand().fill().width(80);

            Array<PokemonDropDataDetails> sortedPokemonDropDataDetailsList = new Array<>();
            for (PokemonDropDataDetails pokemonDropDataDetail : pokemonDropDataDetails) {
                sortedPokemonDropDataDetailsList.add(pokemonDropDataDetail);
            }

            // Sorted by getItemName, ignoring case, while the rows display getTranslatedName, so
            // the order may not look alphabetical in other languages.
            sortedPokemonDropDataDetailsList.sort(new Comparator<PokemonDropDataDetails>() {
                @Override
                public int compare(final PokemonDropDataDetails drop1, final PokemonDropDataDetails drop2) {
                    String name1 = ItemUIUtils.getItemName(drop1.getItemId());
                    String name2 = ItemUIUtils.getItemName(drop2.getItemId());
                    return String.CASE_INSENSITIVE_ORDER.compare(name1, name2);
                }
            });

            for (PokemonDropDataDetails dropDataDetails : sortedPokemonDropDataDetailsList) {
                final VisTable dropData = new VisTable();
                final VisTable itemNameAndImageTable = new VisTable();
                final VisLabel itemNameDataLabel = UIUtils.getLabel(ItemUIUtils.getTranslatedName(dropDataDetails.getItemId()), FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 16), DialogColors.INSTANCE.getTEXT_PRIMARY());
                itemNameDataLabel.setWrap(true);
                itemNameDataLabel.setAlignment(Align.center);
                final VisTable itemImageTable = new VisTable();
                final VisTable itemImageDataTable = new VisTable();
                final VisImage itemImageData = new VisImage(ItemUIUtils.getItemIcon(dropDataDetails.getItemId()));
                itemImageDataTable.add(itemImageData);
                itemImageTable.add(itemImageDataTable);
                itemNameAndImageTable.add(itemImageTable).expand().fill().width(30);
                itemNameAndImageTable.add(itemNameDataLabel).expand().fill().width(150);
                final VisLabel quantityDataLabel = UIUtils.getLabel(String.valueOf(dropDataDetails.getQuantity()), FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 16), DialogColors.INSTANCE.getTEXT_PRIMARY());
                quantityDataLabel.setAlignment(Align.center);
                final VisLabel chanceDataLabel = UIUtils.getLabel(formatDrop(dropDataDetails), FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 16), DialogColors.INSTANCE.getTEXT_PRIMARY());
                chanceDataLabel.setAlignment(Align.center);

                // The trigger type's lower-cased enum name is used directly as a locale key.
                final VisLabel droppedAfterDataLabel = UIUtils.getLabel(LOCALE_SERVICE.get(dropDataDetails.getTriggerType().name().toLowerCase(Locale.ENGLISH)), FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 16), DialogColors.INSTANCE.getTEXT_PRIMARY());
                droppedAfterDataLabel.setAlignment(Align.center);
                droppedAfterDataLabel.setWrap(true);

                final TextButton showLocationButton = V2UI.createV2UITextButton(LOCALE_SERVICE.get("show"), DialogColors.INSTANCE.getTEXT_PRIMARY(), 16, "assets/ui/font/Tauri-Regular.ttf");
                // The computed size is used only for the button's column width.
                Vector2 size = V2UI.calculateOptimalButtonSize(showLocationButton);
                showLocationButton.addListener(new ChangeListener() {
                    @Override
                    public void changed(final ChangeEvent changeEvent, final Actor actor) {
                        // Opens a popup listing the maps where this drop applies, faded in on the
                        // Pokédex window's stage.
                        final VisWindow filterWindow = getDropLocationWindow(dropDataDetails.getDropLocations());
                        containerWindow.getStage().addActor(filterWindow.fadeIn());

                    }
                });
                dropData.add(itemNameAndImageTable).expand().fill().width(180);
                dropData.add(quantityDataLabel).expand().fill().width(100);
                dropData.add(chanceDataLabel).expand().fill().width(150);
                dropData.add(droppedAfterDataLabel).expand().fill().width(150);
                dropData.add(showLocationButton).expand().fill().width(size.x).padLeft(15);
                root.add(dropData).padBottom(12).left().row();
            }

            superRoot.add(root);
            VisScrollPane scrollPane = new VisScrollPane(superRoot, scrollPaneStyle());
            scrollPane.setScrollingDisabled(true, false);
            final VisTable horizontalSeparator1 = new VisTable();
            horizontalSeparator1.setBackground(getRegionV2("horizontal_separator"));
            dropDataTable.add(horizontalSeparator1).padBottom(5).expandX().fill().left().width(704).height(2).row();
            dropDataTable.add(headerTable).padBottom(5).left().width(690).row();
            final VisTable horizontalSeparator2 = new VisTable();
            horizontalSeparator2.setBackground(getRegionV2("horizontal_separator"));
            dropDataTable.add(horizontalSeparator2).expandX().fill().left().padBottom(5).width(704).height(2).row();
            dropDataTable.add(scrollPane).expand().width(704).top().row();
        }
        return dropDataTable;
    }

    /**
     * Popup with a title and close button around the drop location table; clicking outside it
     * closes it.
     */
    private PBOWindow getDropLocationWindow(Set<Integer> dropLocations) {
        final PBOWindow locationInfoWindow = new PBOWindow();
        locationInfoWindow.setBackground(V2UI.getBackgroundForDialogsWithTint());
        locationInfoWindow.addCenteredTitleWithCloseButtonCommon(UIUtils.getLabel(LOCALE_SERVICE.get("location"), FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 20), DialogColors.INSTANCE.getTITLE()), -8, 20);
        locationInfoWindow.updateCloseButtonStyle(V2UI.INSTANCE.closeButtonStyle());
        locationInfoWindow.add(getDropLocationTable(dropLocations)).expand();
        DialogUtilsKt.applyStyleToNinePatchPopupWindowWithoutAddingCloseButton(locationInfoWindow);
        locationInfoWindow.closeDialogWhenClickedOutside();
        return locationInfoWindow;
    }

    /**
     * Lists region and map name for each drop location, sorted by REGIONS_IN_ORDER rank, in a 300
     * by 240 scrolling area under a fixed header.
     */
    private VisTable getDropLocationTable(Set<Integer> dropLocations) {
        final VisTable dropLocationTable = new VisTable();
        final VisTable root = new VisTable();
        final VisTable superRoot = new VisTable();
        final Array<Integer> dropLocationsSorted = new Array<>();
        for (Integer dropLocationId : dropLocations) {
            int dropLocation = dropLocationId;
            dropLocationsSorted.add(dropLocation);
        }

        dropLocationsSorted.sort(new Comparator<Integer>() {
            @Override
            public int compare(final Integer id1, final Integer id2) {
                String region1 = new MapMetadataProvider().get(id1).region.getName();
                String region2 = new MapMetadataProvider().get(id2).region.getName();
                int index1 = REGIONS_IN_ORDER.indexOf(region1, false);
                int index2 = REGIONS_IN_ORDER.indexOf(region2, false);
                return Integer.compare(index1, index2);
            }
        });

        final VisLabel regionLabel = UIUtils.getLabel(LOCALE_SERVICE.get("region"), FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 18), DialogColors.INSTANCE.getHIGHLIGHT());
        regionLabel.setAlignment(Align.left);

        final VisLabel mapNameLabel = UIUtils.getLabel(LOCALE_SERVICE.get("map_name"), FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 18), DialogColors.INSTANCE.getHIGHLIGHT());
        mapNameLabel.setAlignment(Align.center);

        final VisTable locationHeaderTable = new VisTable();
        locationHeaderTable.add(regionLabel).expand().fill().width(80);
        locationHeaderTable.add(mapNameLabel).expand().fill().width(200);

        for (final int mapId : dropLocationsSorted) {
            MapMetadataProvider mapMetadataProvider = new MapMetadataProvider();
            MapsMetadataLoader.MapMetaData mapMetaData = mapMetadataProvider.get(mapId);
            VisLabel regionNameDataLabel = UIUtils.getLabel(mapMetaData.region.getName(), FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 16), DialogColors.INSTANCE.getTEXT_PRIMARY());
            regionNameDataLabel.setAlignment(Align.left);
            VisLabel mapNameDataLabel = UIUtils.getLabel(mapMetaData.name, FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 16), DialogColors.INSTANCE.getTEXT_PRIMARY());
            mapNameDataLabel.setAlignment(Align.center);
            // Long map names are cut with an ellipsis; the tooltip shows the full name.
            mapNameDataLabel.setEllipsis(true);
            UIUtils.setInformationToolTip(mapMetaData.name, mapNameDataLabel);
            final VisTable regionMapTable = new VisTable();
            regionMapTable.add(regionNameDataLabel).expand().fill().width(80);
            regionMapTable.add(mapNameDataLabel).expand().fill().width(200);
            root.add(regionMapTable).expand().fill().row();
        }

        dropLocationTable.add(locationHeaderTable).padBottom(7).row();
        superRoot.add(root);
        final AutoScrollPane scrollPane = new AutoScrollPane(superRoot.top(), scrollPaneStyle());
        scrollPane.setScrollingDisabled(true, false);
        dropLocationTable.add(scrollPane).expand().fill().height(240).width(300).top().row();
        return dropLocationTable;
    }

    /**
     * Multiplies by 100 and keeps two decimals, so 0.125f becomes "12.50%". String.format uses the
     * default locale, so the decimal separator may be a comma.
     */
    public static String formatAsPercentage(float dropChance) {
        double percentage = dropChance * 100;
        return String.format("%.2f%%", percentage);
    }

    /**
     * Formats the chance both as a percentage and as one in X. For example, a chance of 0.004 with
     * oneInX 1500 passes "0.40" and "1,500" to the chance_values string; separators follow the
     * default locale.
     */
    public static String formatDrop(final PokemonDropDataDetails drop) {
        final double percentage = drop.getKey().getOriginalChance() * 100;
        final String percentString = String.format("%.2f", percentage);

        final String oneInXString = String.format("%,d", drop.getKey().getOneInX());

        return LOCALE_SERVICE.get("chance_values", percentString, oneInXString);
    }

    /**
     * Creates the five tabs for one Pokémon. Moves and abilities show tables already built.
     * Location clears the stack and asks the service. Evolutions and drops show the loading
     * circles and send a request; their views arrive through the public add methods.
     */
    private void createTabButtons(final VisTable categoryButtonTable, final VisTable movesTable, final VisTable abilityTable, final PokemonData pokemonData) {
        TabButtonData[] tabs = new TabButtonData[]{
                new TabButtonData("moves", new Runnable() {
                    @Override
                    public void run() {
                        bottomTable.clear();
                        bottomTable.add(movesTable);
                    }
                }, true),
                new TabButtonData("abilities", new Runnable() {
                    @Override
                    public void run() {
                        bottomTable.clear();
                        bottomTable.add(abilityTable);
                    }
                }, false),
                new TabButtonData("location", new Runnable() {
                    @Override
                    public void run() {
                        // Unlike the evolution and drop tabs, location shows no loading circles
                        // while the service works.
                        bottomTable.clear();
                        pokedexService.showPokedexLocationTab(pokemonData.getPokedexNumber());
                    }
                }, false),
                new TabButtonData("evolutions", new Runnable() {
                    @Override
                    public void run() {
                        bottomTable.clear();
                        clearAndAddLoading();
                        pokedexService.sendGetAllPokemonEvolutionsRequestMessage(pokemonData.getPokedexNumber());
                    }
                }, false),
                new TabButtonData("drop", new Runnable() {
                    @Override
                    public void run() {
                        bottomTable.clear();
                        clearAndAddLoading();
                        pokedexService.sendGetAllDropDataRequestMessage(pokemonData.getPokedexNumber());
                    }
                }, false)
        };

        ButtonGroup<VisImageButton> buttonGroup = new ButtonGroup<>();

        for (TabButtonData tabData : tabs) {
            Stack buttonStack = createTabButton(tabData, buttonGroup);
            categoryButtonTable.add(buttonStack).expand().width(130).bottom();
        }


        // Exactly one tab is checked at a time, and checking another unchecks the previous one.
        buttonGroup.setMinCheckCount(1);
        buttonGroup.setMaxCheckCount(1);
        buttonGroup.setUncheckLast(true);
    }

    /**
     * Builds one tab: a label under a button that has only checked and over images, stacked so the
     * button takes input over the whole cell. The default tab's action runs here, during
     * construction.
     */
    private Stack createTabButton(final TabButtonData tabData, final ButtonGroup<VisImageButton> buttonGroup) {
        Stack buttonStack = new Stack();
        // The default tab starts with the primary colour and the others start greyed out.
        final Color labelColor = tabData.isDefault ? DialogColors.INSTANCE.getTEXT_PRIMARY() : DialogColors.INSTANCE.getDISABLED();
        VisLabel buttonLabel = UIUtils.getLabel(LOCALE_SERVICE.get(tabData.labelKey), FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 18), labelColor);
        buttonLabel.setAlignment(Align.center);
        VisImageButton.VisImageButtonStyle buttonStyle = new VisImageButton.VisImageButtonStyle();

        buttonStyle.checked = getRegionV2("tab_checked");
        buttonStyle.over = getRegionV2("tab_checked");

        // The tinted button's style is replaced, so only the tab_checked image shows, and only
        // when the tab is checked or hovered.
        VisImageButton button = UIUtils.getTintedButton(getRegionV2("tab_checked"));
        button.setStyle(buttonStyle);

        button.addListener(new ClickListener() {
            @Override
            public void enter(InputEvent event, float x, float y, int pointer, Actor fromActor) {
                // Hover recolouring applies only to unchecked tabs, so the selected tab keeps the
                // primary colour.
                if (!button.isChecked()) {
                    updateLabelStyle(buttonLabel, DialogColors.INSTANCE.getHIGHLIGHT());
                }
            }

            @Override
            public void exit(InputEvent event, float x, float y, int pointer, Actor toActor) {
                if (!button.isChecked()) {
                    updateLabelStyle(buttonLabel, DialogColors.INSTANCE.getDISABLED());
                }
            }

            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Greys out the previously selected label, highlights this one, and only then runs
                // the tab's action.
                if (selectedLabel != null && selectedLabel != buttonLabel) {
                    updateLabelStyle(selectedLabel, DialogColors.INSTANCE.getDISABLED());
                }
                selectedLabel = buttonLabel;
                updateLabelStyle(buttonLabel, DialogColors.INSTANCE.getTEXT_PRIMARY());

                tabData.onClickAction.run();
            }
        });

        // Running the default action at once fills bottomTable before the panel is shown, and
        // makes this label the selected one.
        if (tabData.isDefault) {
            selectedLabel = buttonLabel;
            bottomTable.clear();
            tabData.onClickAction.run();
        }

        buttonStack.add(buttonLabel);
        buttonStack.add(button);
        buttonGroup.add(button);
        return buttonStack;

    }

    /**
     * Mutable record of the last applied or reset filter. The filter window reads it to restore
     * its controls. Its fields are package-private and are set through the setters below.
     */
    static class PokemonFilterParameters {
        TranslatedPokemonType type1;
        TranslatedPokemonType type2;
        String ability;
        TranslatedRarity rarity;
        String pboRegion;
        String location;
        String move1;
        String move2;
        String move3;
        String move4;
        TranslatedId id;
        TranslatedStat stat;
        boolean isCaught;
        OrderBy order;

        public PokemonFilterParameters(
                final TranslatedPokemonType type1,
                final TranslatedPokemonType type2,
                final String ability,
                final TranslatedRarity rarity,
                final String pboRegion,
                final String location,
                final String move1,
                final String move2,
                final String move3,
                final String move4,
                final TranslatedId id,
                final TranslatedStat stat,
                final boolean caught,
                final OrderBy order) {
            this.type1 = type1;
            this.type2 = type2;
            this.ability = ability;
            this.rarity = rarity;
            this.pboRegion = pboRegion;
            this.location = location;
            this.move1 = move1;
            this.move2 = move2;
            this.move3 = move3;
            this.move4 = move4;
            this.id = id;
            this.stat = stat;
            this.isCaught = caught;
            this.order = order;
        }


        public TranslatedPokemonType getType1() {
            return type1;
        }


        public TranslatedPokemonType getType2() {
            return type2;
        }


        public String getAbility() {
            return ability;
        }


        public TranslatedRarity getRarity() {
            return rarity;
        }


        public String getPboRegion() {
            return pboRegion;
        }


        public String getLocation() {
            return location;
        }


        public String getMove1() {
            return move1;
        }


        public String getMove2() {
            return move2;
        }


        public String getMove3() {
            return move3;
        }


        public String getMove4() {
            return move4;
        }


        public TranslatedId getId() {
            return id;
        }


        public TranslatedStat getStat() {
            return stat;
        }


        public boolean isCaught() {
            return isCaught;
        }


        public OrderBy getOrder() {
            return order;
        }


        public void setType1(final TranslatedPokemonType type1) {
            this.type1 = type1;
        }


        public void setType2(final TranslatedPokemonType type2) {
            this.type2 = type2;
        }


        public void setAbility(final String ability) {
            this.ability = ability;
        }


        public void setRarity(final TranslatedRarity rarity) {
            this.rarity = rarity;
        }


        public void setPboRegion(final String pboRegion) {
            this.pboRegion = pboRegion;
        }


        public void setLocation(final String location) {
            this.location = location;
        }


        public void setMove1(final String move1) {
            this.move1 = move1;
        }


        public void setMove2(final String move2) {
            this.move2 = move2;
        }


        public void setMove3(final String move3) {
            this.move3 = move3;
        }


        public void setMove4(final String move4) {
            this.move4 = move4;
        }


        public void setId(final TranslatedId id) {
            this.id = id;
        }


        public void setStat(final TranslatedStat stat) {
            this.stat = stat;
        }


        public void setCaught(final boolean caught) {
            isCaught = caught;
        }


        public void setOrder(final OrderBy order) {
            this.order = order;
        }
    }

    /**
     * Pairs a type with its locale key. SelectBox shows items through toString, so the box
     * displays the common-locale translation of the key.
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
     * Rarity counterpart of TranslatedPokemonType, translated from the common locale file for
     * display in the rarity box.
     */
    static class TranslatedRarity {
        Rarity rarity;
        String key;

        public TranslatedRarity(final Rarity rarity, final String key) {
            this.rarity = rarity;
            this.key = key;
        }

        @Override
        public String toString() {
            return LOCALE_SERVICE_COMMON.get(key);
        }
    }

    /**
     * Sort-key item for the ID box. Unlike the type, rarity and stat items, it is translated from
     * the pokedex locale file.
     */
    static class TranslatedId {
        SortById sortById;
        String key;

        public TranslatedId(final SortById sortById, final String key) {
            this.sortById = sortById;
            this.key = key;
        }

        @Override
        public String toString() {
            return LOCALE_SERVICE.get(key);
        }
    }

    /**
     * Stat item for the stats box, translated from the common locale file. A StatType of NONE
     * means no stat sort in filterAndShowPokedex.
     */
    static class TranslatedStat {
        StatType statType;
        String key;

        public TranslatedStat(final StatType statType, final String key) {
            this.statType = statType;
            this.key = key;
        }

        @Override
        public String toString() {
            return LOCALE_SERVICE_COMMON.get(key);
        }
    }

    /**
     * Order item for the order box, translated from the pokedex locale file. filterAndShowPokedex
     * compares it by identity with ORDER_BY_MAP's DESC entry.
     */
    private static class OrderBy {
        final SortOrder type;
        final String key;

        private OrderBy(final SortOrder type, final String key) {
            this.type = type;
            this.key = key;
        }

        @Override
        public String toString() {
            return LOCALE_SERVICE.get(key);
        }
    }

    public enum SortOrder {
        ASC, DESC;

        /**
         * Returns the comparator unchanged for ASC. For DESC it returns one that swaps its
         * arguments, so a comparator that would put 1 before 2 puts 2 before 1.
         */
        public <T extends Comparable<? super T>> Comparator<T> apply(final Comparator<T> comparator) {
            if (this == ASC) {
                return comparator;
            }
            return new Comparator<T>() {
                @Override
                public int compare(final T o1, final T o2) {
                    return comparator.compare(o2, o1);
                }
            };
        }
    }

    /**
     * Values behind the ID box: order by national number, or by name ignoring case.
     */
    public enum SortById {
        POKEDEX_NUMBER,
        POKEDEX_NAME
    }

    /**
     * Describes one tab: the locale key of its label, the action run on click (and at once for the
     * default), and whether it is the default.
     */
    private static class TabButtonData {
        final String labelKey;
        final Runnable onClickAction;
        final boolean isDefault;

        public TabButtonData(String labelKey, Runnable onClickAction, boolean isDefault) {
            this.labelKey = labelKey;
            this.onClickAction = onClickAction;
            this.isDefault = isDefault;
        }
    }

}
