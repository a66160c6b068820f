/*
 * Editor window for placing a new fighting NPC on a map tile, or for changing an existing one of
 * type speechPvp. Speech templates grouped by trainer class and a list of rejected move names are
 * loaded once per class; prepared party sets are reloaded from an XML file each time the window is
 * built. The constructor picks create or edit mode from the server NPC file at the tile, then lays
 * out a form column beside a sprite and party column. PokemonAddEditTable dialogs add, change,
 * duplicate or remove entries in the shared pokemonTables list and its pokemonArea display. Save
 * writes the client speech XML first and the server NPC XML second, then closes the window and
 * either reloads the map locally or asks the server to reload it.
 */
package com.jalvera.game.client.ui.dialogs.editor;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.XmlReader;
import com.kotcrab.vis.ui.util.InputValidator;
import com.kotcrab.vis.ui.util.Validators;
import com.kotcrab.vis.ui.util.dialog.Dialogs;
import com.kotcrab.vis.ui.widget.VisCheckBox;
import com.kotcrab.vis.ui.widget.VisDialog;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisSelectBox;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextArea;
import com.kotcrab.vis.ui.widget.VisTextButton;
import com.kotcrab.vis.ui.widget.VisTextField;
import com.kotcrab.vis.ui.widget.VisValidatableTextField;
import com.kotcrab.vis.ui.widget.spinner.IntSpinnerModel;
import com.kotcrab.vis.ui.widget.spinner.Spinner;
import com.jalvera.common.data.PokemonData;
import com.jalvera.common.moderation.ServerCommand;
import com.jalvera.common.network.message.NetworkProtocol;
import com.jalvera.game.client.assets.data.MoveListDataWrapper;
import com.jalvera.game.client.entity.player.OurPlayer;
import com.jalvera.game.client.entity.player.animation.AnimationFactory;
import com.jalvera.game.client.entity.player.animation.ClientNpcAnimation;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.map.MapManager;
import com.jalvera.game.client.ui.dialogs.ItemUIUtils;
import com.jalvera.game.client.ui.dialogs.MoveUIUtils;
import com.jalvera.game.client.ui.dialogs.PBOWindow;
import com.jalvera.game.client.ui.dialogs.PokemonUIUtils;
import com.jalvera.game.client.ui.dialogs.clock.TimeOfDay;
import com.jalvera.game.client.util.FontManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Every form widget is a field so that both layouts (create and edit) can feed the same save and
 * update code; the MapManager goes to the PBOWindow constructor and is also kept for map ids and
 * reloading.
 */
class FightNPCEditingDialog extends PBOWindow {
    /**
     * Written into the ai attribute when a party element in either XML file has no ai attribute;
     * it is also the first entry offered in the AI select box.
     */
    private static final String DEFAULT_AI = "MostEffectiveMoveGenerator";
    /**
     * Used in place of a missing build attribute on load; it is also the first entry of BUILDS, so
     * it is what the build box shows before a choice is made.
     */
    private static final String DEFAULT_BUILD = "Bal";

    /**
     * Only a choice in the create-mode fighter type box; it is never written to a file, since the
     * server type written is speechPvp, or grunt when TEAM_ROCKET_GRUNT is chosen.
     */
    private static final String PVP = "Simple";
    /**
     * Server NPC type that marks an NPC as editable here; the constructor compares it ignoring
     * case, and create mode writes it as the type attribute.
     */
    private static final String SPEECH_PVP = "speechPvp";
    /**
     * Choosing this fighter type shows the boss id, boss map and criteria speech rows, and makes
     * save add bossId, bossMapId, criteria and a fifth speech, with type overwritten to grunt.
     */
    private static final String TEAM_ROCKET_GRUNT = "Rocket Grunt";
    /**
     * Trainer class to its speech rows, in CSV order; filled only by the static block, and its
     * sorted keys are the items of the class selector.
     */
    private static final Map<String, List<NpcSpeechData>> NPC_SPEECHES = new HashMap<>();
    /**
     * Strings offered in the AI select box and copied unchanged into the ai attribute of each
     * party entry; the array order is the box order.
     */
    private static final String[] AIs = new String[]{
            DEFAULT_AI, "AttackingMoveGenerator", "LeastEffectiveMoveGenerator", "TauntMostEffectiveMoveGenerator",
            "MostEffectiveMoveGenerator", "StatChangingMoveGenerator", "NonVolatileAndStatChangingMoveGenerator",
            "NonVolatileStatusWrapperAIGenerator", "SetupSweeperMoveGenerator",
            "FirstTurnScreenThenNonVolatileStatusAIGenerator", "FirstTurnStatusInducingAttackingMoveWrapperAIGenerator",
            "ConfusionStatusEffectInducingAiGenerator", "FirstTurnScreenThenSetupMoveAiGenerator",
            "FirstTurnScreenThenMostEffectiveAIGenerator", "FirstTurnFieldWrapperAIGenerator", "TrickRoomAIGenerator",
            "TrickRoomHealingAIGenerator", "HealingAiGenerator", "NonVolatileStatusEffectInducingAiGenerator",
            "WeatherSetupThenHealWhenLowHpAiGenerator", "FirstTurnFieldSetupMoveGenerator", "StatResetGenerator",
            "StatResetDelegatingAIGenerator", "StatResetAndRecoveryGenerator", "NonVolatileStatusAndHealAiGenerator",
            "HazardClearingGenerator", "HazardClearingThenHealingGenerator", "HazardClearingThenNonVolatileStatusGenerator",
            "HazardClearingThenNonVolatileStatusHealingGenerator", "SetupAndHealGenerator", "NonVolatileSetupSweepGenerator",
            "FirstTurnFieldThenWeatherSetupMoveGenerator", "FirstTurnFieldThenScreenMoveAiGenerator",
            "FirstTurnHazardThenAllScreensMoveAiGenerator", "PriorityWhenLowHPMoveGenerator", "ExplosionAIGenerator",
            "PriorityWhenLowHPHealingMoveGenerator", "SetupSweeperAndPriorityWhenLowHPMoveGenerator",
            "FirstTurnWeatherThenFieldMoveAiGenerator", "FirstTurnFieldThenNonVolatileStatusAIGenerator",
            "HazardsRecoveryAttackingAIGenerator", "EntryHazardMaxThenPriorityWhenLowHPAIGenerator",
            "EntryHazardMaxThenNonVolatileAIGenerator", "TauntBurnHexMostEffectiveAiGenerator",
            "TauntBurnHexHealingAiGenerator", "TauntNonVolatileHealingMoveEffectiveAIGenerator",
            "EntryHazardWrapper", "ProtectionWrapper",
            "EntryHazardThenSetupHealingAIGenerator", "EntryHazardThenAttackingMoveAIGenerator",
            "EntryHazardThenNonVolatileMoveAIGenerator", "HazeWrapperAIGenerator",
            "FakeOutThenMostEffectiveMoveAIGenerator", "ScreenThenTauntMostEffectiveAIGenerator",
            "TauntWrapperAIGenerator", "RapidSpinWrapperAIGenerator"
    };
    /**
     * Strings offered in the build select box and written unchanged into the build attribute; the
     * first entry matches DEFAULT_BUILD.
     */
    private static final String[] BUILDS = new String[]{
            "Bal", "Atkdef", "Atkspd", "Atkspe", "Atkspehp", "Spadef", "Spaspd", "Spaspe", "Spaspehp", "Hpatk",
            "Hpdef", "Hpspa", "Hpspd", "Hpspe", "Defspd", "Hpdefspd", "Op", "Os", "Tdp", "Tds", "Tsp", "Tss",
            "Bp", "Bs", "Physical_sp_def_no_speed", "Wild"
    };
    /**
     * Lower-cased name to prepared sets sorted by PokemonTable.compareTo; the add dialog looks
     * sets up here by the lower-cased name field text, so the key case must match.
     */
    private static final Map<String, List<PokemonTable>> POKEMON_MOVE_SET = new HashMap<>();
    /**
     * Exact move names read one per line; a move field holding one of these fails validation, and
     * auto generation skips them.
     */
    private static final Set<String> NOT_WORKING_MOVES = new HashSet<>();
    /**
     * Static, yet reassigned by each getPokemonTable call, so add and duplicate place new buttons
     * in the area built most recently by any instance.
     */
    private static VisTable pokemonArea;

    static {
        // Runs once when the class loads; an IOException here is rethrown as GdxRuntimeException,
        // which makes class initialization fail.
        try (Reader in = Gdx.files.internal("assets/editor/npc_speeches.csv").reader(StandardCharsets.UTF_8.toString())) {
            // EXCEL format with no header setting, so every record, the first one included, is
            // read as a speech row.
            CSVParser records = CSVFormat.EXCEL.parse(in);
            for (CSVRecord record : records) {
                try {
                    // Each of the five columns has the right single quotation mark U+2019 replaced
                    // by a plain apostrophe before the row is stored.
                    NpcSpeechData npcSpeechData = new NpcSpeechData(
                            record.get(0).replaceAll("\u2019", "'"),
                            record.get(1).replaceAll("\u2019", "'"),
                            record.get(2).replaceAll("\u2019", "'"),
                            record.get(3).replaceAll("\u2019", "'"),
                            record.get(4).replaceAll("\u2019", "'")
                    );
                    // Groups rows by trainer class, creating the list on first sight of a class so
                    // later rows of the same class append to it.
                    if (!NPC_SPEECHES.containsKey(npcSpeechData.trainerClass)) {
                        NPC_SPEECHES.put(npcSpeechData.trainerClass, new ArrayList<>());
                    }
                    NPC_SPEECHES.get(npcSpeechData.trainerClass).add(npcSpeechData);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Read through java.nio relative to the working directory, unlike the CSV, which goes
            // through Gdx internal files; a missing file throws and, like CSV errors, fails class
            // loading.
            NOT_WORKING_MOVES.addAll(Files.readAllLines(Paths.get("assets/editor/moves_not_working.txt"), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new GdxRuntimeException(e);
        }
    }

    /**
     * Parses fight_pokemon_data.xml into prepared sets keyed by lower-cased name, using a HashSet
     * per key so identical sets collapse into one, then stores each key as a sorted list. When the
     * file is absent the local map stays empty and POKEMON_MOVE_SET keeps what an earlier call put
     * there. Each set becomes a PokemonTable, so building it also creates its icon button.
     */
    public void initializePokemonMoveSets() {
        FileHandle fightPokemonData = Gdx.files.internal("assets/editor/fight_pokemon_data.xml");
        Map<String, Set<PokemonTable>> moveSet = new HashMap<>();
        if (fightPokemonData.exists()) {
            XmlReader reader = new XmlReader();
            XmlReader.Element root = reader.parse(fightPokemonData);
            for (XmlReader.Element pokemonElement : root.getChildrenByName("pokemon")) {
                String name;
                // The name attribute is used only when the name lookup accepts it; otherwise
                // pokedexNum is required, and XmlReader.getAttribute throws when an attribute is
                // absent, so an element with neither fails the whole load.
                if (pokemonElement.hasAttribute("name") && isPokemonNameValid(pokemonElement.getAttribute("name"))) {
                    name = pokemonElement.getAttribute("name");
                } else {
                    int pokedexNum = Integer.parseInt(pokemonElement.getAttribute("pokedexNum"));
                    name = PokemonUIUtils.getName(pokedexNum);
                }
                List<String> moves = new ArrayList<>();
                // Takes the first moves child; Array.get(0) throws when the element has no moves
                // child.
                for (XmlReader.Element moveElement : pokemonElement.getChildrenByName("moves").get(0).getChildrenByName("move")) {
                    moves.add(moveElement.getAttribute("name"));
                }
                // Missing build or ai falls back to the defaults, so the stored set always has
                // both values.
                String build = pokemonElement.hasAttribute("build") ? pokemonElement.getAttribute("build") : DEFAULT_BUILD;
                String ai = pokemonElement.hasAttribute("ai") ? pokemonElement.getAttribute("ai") : DEFAULT_AI;
                // Ability and item stay null when absent, which compareTo and equals treat as a
                // distinct value.
                String ability;
                if (pokemonElement.hasAttribute("ability")) {
                    ability = pokemonElement.getAttribute("ability");
                } else {
                    ability = null;
                }
                String item;
                if (pokemonElement.hasAttribute("item")) {
                    item = pokemonElement.getAttribute("item");
                } else {
                    item = null;
                }
                // The level comes from the first stats child; a non-numeric level throws
                // NumberFormatException.
                int level = Integer.parseInt(pokemonElement.getChildrenByName("stats").first().getAttribute("level"));
                PokemonTable pokemonTable = new PokemonTable(
                        name, level, moves, build, ai, ability, item
                );
                // Lower-casing the key lets a lookup by typed text match regardless of how the
                // name is cased in the XML; the set drops duplicates through PokemonTable.equals
                // and hashCode.
                if (moveSet.containsKey(name.toLowerCase())) {
                    moveSet.get(name.toLowerCase()).add(pokemonTable);
                } else {
                    Set<PokemonTable> pokemonTables = new HashSet<>();
                    pokemonTables.add(pokemonTable);
                    moveSet.put(name.toLowerCase(), pokemonTables);
                }
            }
        }
        // Sorting orders by name, then level, then moves, build, ai, ability and item; for example
        // two sets of one species at levels 50 and 30 end up with the level 30 set first. put
        // replaces any earlier list for the key.
        for (Map.Entry<String, Set<PokemonTable>> entry : moveSet.entrySet()) {
            ArrayList<PokemonTable> tables = new ArrayList<>(entry.getValue());
            Collections.sort(tables);
            POKEMON_MOVE_SET.put(entry.getKey(), tables);
        }
    }

    /**
     * A name counts as valid when PokemonUIUtils finds data for it.
     */
    public static boolean isPokemonNameValid(String pokemonName) {
        return PokemonUIUtils.getPokemonDataOrOptional(pokemonName).isPresent();
    }

    /**
     * Sprite number model behind the spinner; recreated by each getSpriteRoot call, and its value
     * is written as spriteNum on save.
     */
    private IntSpinnerModel model;
    /**
     * Set by addUneditableFields in both modes; its text is the id and questId written on save and
     * the key used to find the client conversation, so it must exist before any save runs.
     */
    private VisTextField npcIdField;
    /**
     * Replaced by each getSpriteRoot call; randomiseAndSet and the spinner listener redraw it.
     */
    private SpriteTable spriteTable;
    private final VisTextField npcNameField = new VisTextField();
    private final VisTextArea beforeBattleSpeech = new VisTextArea();
    private final VisSelectBox<NetworkProtocol.NetworkMessage.Direction> direction = new VisSelectBox<>();
    private final VisTextArea reward = new VisTextArea();
    private final VisTextArea npcVictorySpeech = new VisTextArea();
    private final VisTextArea npcLossSpeech = new VisTextArea();
    private final VisTextField bossIdField = new VisTextField();
    private final VisTextField bossMapField = new VisTextField();
    private final VisTextArea beforeCriteriaSpeech = new VisTextArea();
    /**
     * Create mode offers PVP and TEAM_ROCKET_GRUNT; edit mode offers only speechPvp.
     */
    private final VisSelectBox<String> fighterType = new VisSelectBox<>();
    private final Stage stage;
    private final OurPlayer ourPlayer;
    private final OrthographicCamera gameCamera;
    private final Stage secondaryStage;
    /**
     * Party entries in display order; on save the list index becomes the slot attribute, and the
     * add and duplicate actions keep the list at six or fewer entries.
     */
    private final List<PokemonTable> pokemonTables = new ArrayList<>();
    /**
     * Tile of the NPC from getNonInvertedTiledCoordinates; it locates the NPC in the server file
     * and is written back truncated to int x and y.
     */
    private final Vector2 cell;
    /**
     * Server NPC file for the current map, formatted from the map id; read when the window opens
     * and rewritten on save.
     */
    private final Path serverNpcFilePath;
    private final MapManager mapManager;
    /**
     * Left unset when the tile holds an NPC that is not editable, since that branch closes the
     * window without choosing a mode.
     */
    private Mode mode;

    /**
     * Sets cell, file path and map manager before any content is built, because both addContent
     * variants read them; prepared sets are reloaded before the party UI can look them up.
     */
    public FightNPCEditingDialog(final Stage stage, final MapManager mapManager, final int clientTileX, final int clientTileY,
                                 final OurPlayer ourPlayer, final OrthographicCamera gameCamera, final Stage secondaryStage) {
        super(mapManager);
        this.stage = stage;
        this.ourPlayer = ourPlayer;
        this.gameCamera = gameCamera;
        this.secondaryStage = secondaryStage;
        this.cell = mapManager.getNonInvertedTiledCoordinates(clientTileX, clientTileY);
        this.serverNpcFilePath = Paths.get(String.format(EditorUtils.SERVER_NPC_FILE_LOCATION_PATH_FORMAT, mapManager.getMapId()));
        this.mapManager = mapManager;
        initializePokemonMoveSets();
        // Every speech area and the reward area get the same 14 point font from FontManager.
        this.beforeBattleSpeech.getStyle().font = FontManager.getFont("assets/ui/font/NotoSansSC-Regular.otf", 14);
        this.npcVictorySpeech.getStyle().font = FontManager.getFont("assets/ui/font/NotoSansSC-Regular.otf", 14);
        this.reward.getStyle().font = FontManager.getFont("assets/ui/font/NotoSansSC-Regular.otf", 14);
        this.npcVictorySpeech.getStyle().font = FontManager.getFont("assets/ui/font/NotoSansSC-Regular.otf", 14);
        this.npcLossSpeech.getStyle().font = FontManager.getFont("assets/ui/font/NotoSansSC-Regular.otf", 14);
        this.beforeCriteriaSpeech.getStyle().font = FontManager.getFont("assets/ui/font/NotoSansSC-Regular.otf", 14);
        try {
            // An NPC already on the tile opens edit mode only when its type equals speechPvp
            // ignoring case; an empty tile opens create mode.
            if (!EditorUtils.hasNoServerNpcOnPositions(serverNpcFilePath, cell)) {
                final String npcTypeOnPosition = EditorUtils.getServerNpcTypeOnPosition(serverNpcFilePath, cell);
                if (npcTypeOnPosition.equalsIgnoreCase(SPEECH_PVP)) {
                    this.mode = Mode.EDIT;
                    final XmlReader.Element serverNpcDataOnPosition = EditorUtils.getServerNpcDataOnPosition(this.serverNpcFilePath, cell);
                    this.addContent(serverNpcDataOnPosition, SPEECH_PVP);
                } else {
                    // Shows the error on the passed stage and closes this window; no content is
                    // added to it.
                    Dialogs.showOKDialog(stage, "Error", "NPC exist on position or is not editable.");
                    this.close();
                }
            } else {
                this.mode = Mode.CREATE;
                this.addContent();
            }
        } catch (final FileNotFoundException e) {
            throw new GdxRuntimeException(e);
        }
    }

    /**
     * Edit-mode layout: finds the client conversation whose id matches the server NPC id in the
     * English client file only, then adds the form and the sprite and party column side by side in
     * one row.
     */
    private void addContent(XmlReader.Element serverNpcXml, String figherType) throws FileNotFoundException {
        Path clientNpcFilePath = Paths.get(String.format(EditorUtils.CLIENT_NPC_ENGLISH_FILE_LOCATION_FORMAT, mapManager.getMapId()));
        final XmlReader.Element clientNpcConversationForId = EditorUtils.getClientNpcConversationForId(clientNpcFilePath, Integer.parseInt(serverNpcXml.getAttribute("id")));
        add(createEditingTable(serverNpcXml, figherType, clientNpcConversationForId)).expandY().top();
        add(createSpriteAndPokemonTable(serverNpcXml)).expandY().top();
        centerWindow();
        closeOnEscape();
        addCloseButton();
        pack();
    }

    /**
     * Create-mode form: the class selector lists trainer classes in natural String order, the
     * direction starts at DOWN, and boss id and boss map start with fixed texts that are written
     * only when the grunt type is chosen.
     */
    private VisTable createEditingTable() throws FileNotFoundException {
        final VisTable root = new VisTable();
        this.direction.setItems(NetworkProtocol.NetworkMessage.Direction.values());
        direction.setSelected(NetworkProtocol.NetworkMessage.Direction.DOWN);
        Array<String> npcClassArray = new Array<>();
        List<String> toSort = new ArrayList<>(NPC_SPEECHES.keySet());
        java.util.Collections.sort(toSort);
        for (String s : toSort) {
            npcClassArray.add(s);
        }
        final VisSelectBox<String> classSelector = new VisSelectBox<>();
        classSelector.setItems(npcClassArray);
        // Reserves the next free server NPC id; this is what assigns npcIdField in create mode.
        addUneditableFields(root);
        root.add(createRow("NPC Name                       ", npcNameField)).pad(1).row();
        root.add(createRow("NPC Class                      ", classSelector)).pad(1).row();
        root.add(createRow("Fighter Type                   ", fighterType)).pad(1).row();
        final VisTable bossIdTable = createRow("Boss ID                        ", bossIdField);
        root.add(bossIdTable).pad(1).row();
        bossIdField.setText("1");
        final VisTable bossMapTable = createRow("Boss Map                       ", bossMapField);
        bossMapField.setText("2100013");
        root.add(bossMapTable).pad(1).row();
        root.add(createRowForSpeechBoxes("NPC Speech Before Battle      ", beforeBattleSpeech)).pad(1).row();
        root.add(createRowForSpeechBoxes("NPC Speech After Losing Battle", npcLossSpeech)).pad(1).row();
        root.add(createRowForSpeechBoxes("NPC Speech After Victory      ", npcVictorySpeech)).pad(1).row();
        final Actor beforeCriteriaSpeechRow = createRowForSpeechBoxes("NPC Speech Before Criteria    ", beforeCriteriaSpeech);
        root.add(beforeCriteriaSpeechRow).pad(1).row();
        root.add(createRow("Direction                     ", direction)).pad(1).row();
        root.add(createRow("Reward Cash                   ", reward)).pad(1).row();
        final VisTextButton randomiseAll = new VisTextButton("Randomise Speech (All Classes)");
        final VisTextButton randomiseSelectedClass = new VisTextButton("Randomise Speech (Selected class)");
        final VisTextButton saveButton = new VisTextButton("Save");

        final VisTable buttonRoot = new VisTable();
        buttonRoot.add(randomiseSelectedClass);
        buttonRoot.add().width(60);
        buttonRoot.add(randomiseAll);
        buttonRoot.add().width(60);
        buttonRoot.add(saveButton);
        // Picks a random speech row from the class currently shown in the selector only.
        randomiseSelectedClass.addListener(new ChangeListener() {
            @Override
            public void changed(final ChangeEvent event, final Actor actor) {
                final String selected = classSelector.getSelected();
                final List<NpcSpeechData> npcData = NPC_SPEECHES.get(selected);
                FightNPCEditingDialog.this.randomiseAndSet(npcData);
            }
        });
        // Joins every class's rows into one list, so each row is equally likely and a class's
        // chance grows with its row count; with 10 rows in one class and 2 in another, the first
        // class is picked 10 times in 12.
        randomiseAll.addListener(new ChangeListener() {
            @Override
            public void changed(final ChangeEvent event, final Actor actor) {
                final List<NpcSpeechData> npcData = new ArrayList<>();
                for (final List<NpcSpeechData> npcSpeechData : NPC_SPEECHES.values()) {
                    npcData.addAll(npcSpeechData);
                }
                FightNPCEditingDialog.this.randomiseAndSet(npcData);
            }
        });
        // Shows the boss id, boss map and criteria speech rows only while TEAM_ROCKET_GRUNT is
        // selected, and hides them for any other type.
        fighterType.addListener(new ChangeListener() {
            @Override
            public void changed(final ChangeEvent event, final Actor actor) {
                if (fighterType.getSelected().equalsIgnoreCase(TEAM_ROCKET_GRUNT)) {
                    beforeCriteriaSpeechRow.setVisible(true);
                    bossIdTable.setVisible(true);
                    bossMapTable.setVisible(true);
                } else {
                    beforeCriteriaSpeechRow.setVisible(false);
                    bossIdTable.setVisible(false);
                    bossMapTable.setVisible(false);
                }
            }
        });
        // The listener is attached before the items are filled, so any change event raised while
        // filling or selecting reaches it and hides the grunt-only rows for PVP.
        fighterType.setItems(PVP, TEAM_ROCKET_GRUNT);
        fighterType.setSelected(PVP);
        // Client speeches are written before the server NPC, then the window closes; a test client
        // rebuilds the map locally, any other client sends the reload command to the server.
        saveButton.addListener(new ChangeListener() {
            @Override
            public void changed(final ChangeEvent event, final Actor actor) {
                if (canSave()) {
                    FightNPCEditingDialog.this.saveClientSpeeches();
                    FightNPCEditingDialog.this.saveServerNpc();
                    FightNPCEditingDialog.this.close();
                    if (EditorUtils.isTestClient()) {
                        // Rebuilds the current map from a new SwitchMapMessage that uses the
                        // player's current position and facing, so the player stays in place while
                        // the new NPC loads.
                        mapManager.setupNewMap(
                                NetworkProtocol.NetworkMessage.SwitchMapMessage.newBuilder().setDrawNameLabels(true).
                                        setFacing(ourPlayer.getFacing()).setMapBoost(0f).setMapId(mapManager.getMapId()).
                                        setPosX((int) ourPlayer.getPosition().x).setPosY((int) ourPlayer.getPosition().y).
                                        setMapWeatherId(7).
                                        build(), stage, secondaryStage, gameCamera);
                        // After the local rebuild, player movement is allowed again, the loading
                        // flag is cleared and the time-of-day lighting is applied to the new map.
                        ourPlayer.canProceed(true);
                        mapManager.setMapLoading(false);
                        TimeOfDay.getCurrentTimeOfDay().getEnvironmentAndSetMapLights(mapManager);
                    } else {
                        // Sends the RELOAD_MAP command with its chat text on the global channel so
                        // the server reloads the map file that was just written.
                        ClientModule.getNetworkService().sendTcp(ClientModule.getMessageFactory()
                                .getServerCommandMessage(ServerCommand.RELOAD_MAP.getId(), "/rmap",
                                        ClientModule.getChatDialog().getGlobalChannelId()));
                    }
                }
            }

            // Save needs the three battle speeches, a reward text and at least one party entry;
            // the name and the criteria speech are not checked, even for grunts.
            private boolean canSave() {
                return !beforeBattleSpeech.isEmpty() && !reward.isEmpty() &&
                        !npcVictorySpeech.isEmpty() && !npcLossSpeech.isEmpty() && !pokemonTables.isEmpty();
            }
        });
        root.add(buttonRoot);
        return root;
    }

    /**
     * Edit-mode read-only fields: the id comes from the server XML, while quest id, x and y are
     * shown from their attributes. Save writes the id text as both id and questId and takes x and
     * y from cell, not from these fields.
     */
    private void addUneditableFields(VisTable root, XmlReader.Element serverNpcXml) {
        final int npcId = Integer.parseInt(serverNpcXml.getAttribute("id"));
        final VisTextField questIdField = new VisTextField(String.valueOf(npcId));
        npcIdField = new VisTextField(String.valueOf(npcId));
        npcIdField.setDisabled(true);
        questIdField.setDisabled(true);
        final VisTextField tileXField = new VisTextField(String.valueOf(cell.x));
        final VisTextField tileYField = new VisTextField(String.valueOf(cell.y));
        tileXField.setDisabled(true);
        tileYField.setDisabled(true);
        root.add(createRow("NPC ID                        ", npcIdField)).pad(1).row();
        root.add(createRow("Quest ID                      ", questIdField)).pad(1).row();
        questIdField.setText(serverNpcXml.getAttribute("questId"));
        root.add(createRow("Tile X                        ", tileXField)).pad(1).row();
        tileXField.setText(serverNpcXml.getAttribute("x"));
        root.add(createRow("Tile Y                        ", tileYField)).pad(1).row();
        tileYField.setText(serverNpcXml.getAttribute("y"));
    }

    /**
     * Edit-mode form filled from the server NPC element and its client conversation; the speech
     * ids read here are captured by the save listener so the update writes text back into the same
     * speeches blocks.
     */
    private VisTable createEditingTable(XmlReader.Element serverNpcXml, String figherType, XmlReader.Element clientNpcConversationForId) {
        final VisTable root = new VisTable();
        Array<String> npcClassArray = new Array<>();
        List<String> toSort = new ArrayList<>(NPC_SPEECHES.keySet());
        java.util.Collections.sort(toSort);
        for (String s : toSort) {
            npcClassArray.add(s);
        }
        final VisSelectBox<String> classSelector = new VisSelectBox<>();
        classSelector.setItems(npcClassArray);
        // Always starts on the first class in sorted order, since the class is not stored in
        // either file.
        classSelector.setSelectedIndex(0);
        addUneditableFields(root, serverNpcXml);
        root.add(createRow("NPC Name                       ", npcNameField)).pad(1).row();
        npcNameField.setText(serverNpcXml.getAttribute("name"));
        root.add(createRow("NPC Class                      ", classSelector)).pad(1).row();
        root.add(createRow("Fighter Type                   ", fighterType)).pad(1).row();
        fighterType.setSelected(SPEECH_PVP);
        final VisTable bossIdTable = createRow("Boss ID                        ", bossIdField);
        root.add(bossIdTable).pad(1).row();
        final VisTable bossMapTable = createRow("Boss Map                       ", bossMapField);
        root.add(bossMapTable).pad(1).row();
        root.add(createRowForSpeechBoxes("NPC Speech Before Battle      ", beforeBattleSpeech)).pad(1).row();
        root.add(createRowForSpeechBoxes("NPC Speech After Losing Battle", npcLossSpeech)).pad(1).row();
        root.add(createRowForSpeechBoxes("NPC Speech After Victory      ", npcVictorySpeech)).pad(1).row();
        final Actor beforeCriteriaSpeechRow = createRowForSpeechBoxes("NPC Speech Before Criteria    ", beforeCriteriaSpeech);
        root.add(beforeCriteriaSpeechRow).pad(1).row();
        // Each of the four speech children must exist; Array.first throws on an empty array, so an
        // NPC missing any of them cannot be opened.
        final int beforeBattleSpeechId = Integer.parseInt(serverNpcXml.getChildrenByName("beforeBattleSpeech").first().getAttribute("id"));
        final int lossSpeechId = Integer.parseInt(serverNpcXml.getChildrenByName("lossSpeech").first().getAttribute("id"));
        final int victorySpeechId = Integer.parseInt(serverNpcXml.getChildrenByName("victorySpeech").first().getAttribute("id"));
        final int notBattlingSpeechId = Integer.parseInt(serverNpcXml.getChildrenByName("notBattlingSpeech").first().getAttribute("id"));
        this.direction.setItems(NetworkProtocol.NetworkMessage.Direction.values());
        // Upper-casing with Locale.ENGLISH keeps the mapping from attribute to enum constant
        // independent of the default locale; an unknown value makes valueOf throw
        // IllegalArgumentException.
        this.direction.setSelected(NetworkProtocol.NetworkMessage.Direction.valueOf(serverNpcXml.getAttribute("direction").toUpperCase(Locale.ENGLISH)));
        // Each speeches block is routed to a text area by id, and blocks with other ids, such as
        // the not-battling one, are skipped. Every speech line is appended followed by a newline,
        // so the area holds one line per speech element and the cursor is moved back to the start.
        for (XmlReader.Element speech : clientNpcConversationForId.getChildrenByName("speeches")) {
            final int speechesId = Integer.parseInt(speech.getAttribute("id"));
            final VisTextArea toEdit;
            if (speechesId == beforeBattleSpeechId) {
                toEdit = beforeBattleSpeech;
            } else if (speechesId == lossSpeechId) {
                toEdit = npcLossSpeech;
            } else if (speechesId == victorySpeechId) {
                toEdit = npcVictorySpeech;
            } else {
                continue;
            }
            for (XmlReader.Element element : speech.getChildrenByName("speech")) {
                toEdit.appendText(element.getText() + "\n");
            }
            toEdit.setCursorPosition(0);
        }
        root.add(createRow("Direction                     ", direction)).pad(1).row();
        root.add(createRow("Reward Cash                   ", reward)).pad(1).row();
        // Shows rewardCash; getAttribute throws if the NPC has none.
        reward.setText(serverNpcXml.getAttribute("rewardCash"));
        final VisTextButton randomiseAll = new VisTextButton("Randomise Speech (All Classes)");
        final VisTextButton randomiseSelectedClass = new VisTextButton("Randomise Speech (Selected class)");
        final VisTextButton saveButton = new VisTextButton("Save");

        final VisTable buttonRoot = new VisTable();
        buttonRoot.add(randomiseSelectedClass);
        buttonRoot.add().width(60);
        buttonRoot.add(randomiseAll);
        buttonRoot.add().width(60);
        buttonRoot.add(saveButton);
        randomiseSelectedClass.addListener(new ChangeListener() {
            @Override
            public void changed(final ChangeEvent event, final Actor actor) {
                final String selected = classSelector.getSelected();
                final List<NpcSpeechData> npcData = NPC_SPEECHES.get(selected);
                FightNPCEditingDialog.this.randomiseAndSet(npcData);
            }
        });
        randomiseAll.addListener(new ChangeListener() {
            @Override
            public void changed(final ChangeEvent event, final Actor actor) {
                final List<NpcSpeechData> npcData = new ArrayList<>();
                for (final List<NpcSpeechData> npcSpeechData : NPC_SPEECHES.values()) {
                    npcData.addAll(npcSpeechData);
                }
                FightNPCEditingDialog.this.randomiseAndSet(npcData);
            }
        });
        fighterType.addListener(new ChangeListener() {
            @Override
            public void changed(final ChangeEvent event, final Actor actor) {
                if (fighterType.getSelected().equalsIgnoreCase(TEAM_ROCKET_GRUNT)) {
                    beforeCriteriaSpeechRow.setVisible(true);
                    bossIdTable.setVisible(true);
                    bossMapTable.setVisible(true);
                } else {
                    beforeCriteriaSpeechRow.setVisible(false);
                    bossIdTable.setVisible(false);
                    bossMapTable.setVisible(false);
                }
            }
        });
        // Edit mode offers only speechPvp, and the constructor passes that value, so the
        // grunt-only rows are hidden.
        fighterType.setItems(SPEECH_PVP);
        fighterType.setSelected(figherType);
        // Edit save updates the client file before the server file; unlike create mode it neither
        // reloads the map nor sends a command.
        saveButton.addListener(new ChangeListener() {
            @Override
            public void changed(final ChangeEvent event, final Actor actor) {
                if (canSave()) {
                    FightNPCEditingDialog.this.updateClientSpeeches(beforeBattleSpeechId, lossSpeechId, victorySpeechId, notBattlingSpeechId);
                    FightNPCEditingDialog.this.updateServerNpc();
                    FightNPCEditingDialog.this.close();
                }
            }

            // Same rule as create mode: three speeches, a reward and at least one party entry.
            private boolean canSave() {
                return !beforeBattleSpeech.isEmpty() && !reward.isEmpty() &&
                        !npcVictorySpeech.isEmpty() && !npcLossSpeech.isEmpty() && !pokemonTables.isEmpty();
            }
        });
        root.add(buttonRoot);
        return root;
    }

    /**
     * Create-mode layout: form on the left, sprite and party column on the right, then the window
     * is centred, closable by Escape and a close button, and packed.
     */
    private void addContent() throws FileNotFoundException {
        add(createEditingTable()).expandY().top();
        add(createSpriteAndPokemonTable()).expandY().top();
        centerWindow();
        closeOnEscape();
        addCloseButton();
        pack();
    }

    /**
     * Sprite picker stacked above the party area, with nothing preset.
     */
    private Actor createSpriteAndPokemonTable() {
        final VisTable root = new VisTable();
        root.add(getSpriteRoot()).row();
        root.add(getPokemonTable());
        return root;
    }

    /**
     * Sprite picker and party area preset from the server NPC element.
     */
    private Actor createSpriteAndPokemonTable(XmlReader.Element serverNpcXml) {
        final VisTable root = new VisTable();
        root.add(getSpriteRoot(serverNpcXml)).row();
        root.add(getPokemonTable(serverNpcXml));
        return root;
    }

    /**
     * Spinner from 1 to 2000 in steps of 1; every change clears the sprite table and draws the
     * chosen number. The stored spriteNum is set last, after the listener and sprite table exist.
     */
    private Actor getSpriteRoot(XmlReader.Element serverNpcXml) {
        final VisTable root = new VisTable();
        this.model = new IntSpinnerModel(1, 1, 2000, 1);
        final Spinner spriteSpinner = new Spinner("", model);
        final VisTable textRoot = new VisTable();
        textRoot.add("Sprite Number").width(200);
        textRoot.add().width(20);
        textRoot.add(spriteSpinner).width(100);
        this.spriteTable = new SpriteTable();
        spriteSpinner.addListener(new ChangeListener() {
            @Override
            public void changed(final ChangeEvent event, final Actor actor) {
                FightNPCEditingDialog.this.spriteTable.clear();
                FightNPCEditingDialog.this.spriteTable.addSprite(String.valueOf(FightNPCEditingDialog.this.model.getValue()));
            }
        });
        root.add(textRoot).row();
        root.add(spriteTable);
        model.setValue(Integer.parseInt(serverNpcXml.getAttribute("spriteNum")));
        return root;
    }

    /**
     * The party area starts empty; Add Pokemon opens a fading add dialog only while the list holds
     * fewer than six entries.
     */
    private Actor getPokemonTable() {
        final VisTable root = new VisTable();
        this.pokemonArea = new VisTable();
        final VisTextButton addPokemonButton = new VisTextButton("Add Pokemon");
        addPokemonButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                if (pokemonTables.size() < 6) {
                    PokemonAddEditTable pokemonAddEditTable = new PokemonAddEditTable();
                    getStage().addActor(pokemonAddEditTable.fadeIn());
                }
            }
        });
        root.add(pokemonArea).row();
        root.add(addPokemonButton);
        return root;
    }

    /**
     * Rebuilds one PokemonTable per pokemon element of the first pokemons child and puts each in
     * both the list and the area, keeping file order so slots come back in the same order on save.
     */
    private Actor getPokemonTable(XmlReader.Element serverNpcXml) {
        final VisTable root = new VisTable();
        this.pokemonArea = new VisTable();
        final VisTextButton addPokemonButton = new VisTextButton("Add Pokemon");
        addPokemonButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                if (pokemonTables.size() < 6) {
                    PokemonAddEditTable pokemonAddEditTable = new PokemonAddEditTable();
                    getStage().addActor(pokemonAddEditTable.fadeIn());
                }
            }
        });
        /**
         * <pokemon slot="0" name="Arceus" build="Atkspe">
         *     <stats level="60"/>
         *     <moves>
         *       <move name="Recover"/>
         * 				<move name="Shadow Sneak"/>
         * 				<move name="Dragon Pulse"/>
         * 				<move name="Swords Dance"/>
         *     </moves>
         * </pokemon>
         */
        for (XmlReader.Element pokemonElement : serverNpcXml.getChildrenByName("pokemons").get(0).getChildrenByName("pokemon")) {
            String name;
            // Unlike initializePokemonMoveSets, the name attribute is taken without checking it
            // against known names; only a missing name falls back to pokedexNum.
            if (pokemonElement.hasAttribute("name")) {
                name = pokemonElement.getAttribute("name");
            } else {
                name = PokemonUIUtils.getName(Integer.parseInt(pokemonElement.getAttribute("pokedexNum")));
            }
            final List<String> moves = new ArrayList<>();
            for (XmlReader.Element moveElement : pokemonElement.getChildrenByName("moves").get(0).getChildrenByName("move")) {
                moves.add(moveElement.getAttribute("name"));
            }
            String build;
            if (pokemonElement.hasAttribute("build")) {
                build = pokemonElement.getAttribute("build");
            } else {
                build = DEFAULT_BUILD;
            }
            String ai;
            if (pokemonElement.hasAttribute("ai")) {
                ai = pokemonElement.getAttribute("ai");
            } else {
                ai = DEFAULT_AI;
            }
            PokemonTable pokemonTable;
            // Level comes from the first stats child, and ability and item become null when
            // absent, matching what save omits for blank values.
            pokemonTable = new PokemonTable(name,
                    Integer.parseInt(pokemonElement.getChildrenByName("stats").get(0).getAttribute("level")), moves, build, ai,
                    pokemonElement.hasAttribute("ability") ? pokemonElement.getAttribute("ability") : null,
                    pokemonElement.hasAttribute("item") ? pokemonElement.getAttribute("item") : null);
            pokemonTables.add(pokemonTable);
            pokemonArea.add(pokemonTable);
        }
        root.add(pokemonArea).row();
        root.add(addPokemonButton);
        return root;
    }

    /**
     * Create-mode sprite picker; the table stays empty until the spinner changes or a speech is
     * randomised.
     */
    private Actor getSpriteRoot() {
        final VisTable root = new VisTable();
        this.model = new IntSpinnerModel(1, 1, 2000, 1);
        final Spinner spriteSpinner = new Spinner("", model);
        final VisTable textRoot = new VisTable();
        textRoot.add("Sprite Number").width(200);
        textRoot.add().width(20);
        textRoot.add(spriteSpinner).width(100);
        this.spriteTable = new SpriteTable();
        spriteSpinner.addListener(new ChangeListener() {
            @Override
            public void changed(final ChangeEvent event, final Actor actor) {
                FightNPCEditingDialog.this.spriteTable.clear();
                FightNPCEditingDialog.this.spriteTable.addSprite(String.valueOf(FightNPCEditingDialog.this.model.getValue()));
            }
        });
        root.add(textRoot).row();
        root.add(spriteTable);
        return root;
    }

    /**
     * Walks to a random element: toSkip is floor(random times size), from 0 to size minus 1. With
     * 5 rows and a random value of 0.73, toSkip is 3 and the fourth row is chosen. An empty list
     * leaves the choice null and throws IllegalStateException.
     */
    private void randomiseAndSet(final List<NpcSpeechData> npcData) {
        NpcSpeechData npcSpeechData = null;
        long toSkip = (long) (Math.random() * npcData.size());
        for (NpcSpeechData data : npcData) {
            if (toSkip <= 0) {
                npcSpeechData = data;
                break;
            }
            toSkip -= 1L;
        }
        if (npcSpeechData == null) {
            throw new IllegalStateException("Could not randomise speeches");
        }
        beforeBattleSpeech.setText(npcSpeechData.beforeBattle);
        npcLossSpeech.setText(npcSpeechData.afterNpcLoss);
        npcVictorySpeech.setText(npcSpeechData.afterNpcVictory);
        // The NPC name is built as the trainer class, a space and the trainer name from the chosen
        // row.
        this.npcNameField.setText(npcSpeechData.trainerClass + " " + npcSpeechData.trainerName);
        // When the class maps to an NpcTrainerClass, a random sprite of that class is set on the
        // spinner model and drawn; unknown classes keep the current sprite.
        NpcTrainerClass.fromName(npcSpeechData.trainerClass).ifPresent(npcTrainerClass -> {
            final int spriteNumber = npcTrainerClass.getRandomSpriteNumber();
            FightNPCEditingDialog.this.model.setValue(spriteNumber);
            FightNPCEditingDialog.this.spriteTable.clear();
            FightNPCEditingDialog.this.spriteTable.addSprite(String.valueOf(spriteNumber));
        });
        this.reward.setText("320");
    }

    /**
     * Create-mode save: does nothing in EDIT mode, creates the file with an empty NPC root when
     * missing, appends one new npc element under the document's first node and rewrites the whole
     * file. The speech elements carry only ids 1 to 5, which must match the speeches blocks
     * saveClientSpeech writes to the client file.
     */
    private void saveServerNpc() {
        if (mode == Mode.EDIT) {
            return;
        }
        try {
            if (!Files.exists(serverNpcFilePath)) {
                EditorUtils.createFileWithEmptyNpc(this.serverNpcFilePath);
            }
            final DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            // Turns off external general and parameter entities, so parsing does not pull entity
            // content from outside the file.
            docFactory.setIgnoringElementContentWhitespace(true);
            docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            final DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            final Document npcDocument = docBuilder.parse(serverNpcFilePath.toFile());
            final Node rootNpcNode = npcDocument.getFirstChild();
            final Element npc = npcDocument.createElement("npc");
            npc.setAttribute("id", npcIdField.getText());
            // The quest id is always written equal to the NPC id.
            npc.setAttribute("questId", npcIdField.getText());
            npc.setAttribute("name", npcNameField.getText());
            // Set first as speechPvp; the grunt branch overwrites it afterwards.
            npc.setAttribute("type", SPEECH_PVP);
            npc.setAttribute("spriteNum", String.valueOf(model.getValue()));
            // Tile coordinates are floats in cell and are truncated to int here.
            npc.setAttribute("x", String.valueOf((int) cell.x));
            npc.setAttribute("y", String.valueOf((int) cell.y));
            npc.setAttribute("reward", "cash");
            npc.setAttribute("rewardCash", reward.getText());
            // The enum name is upper case, which the edit path reads back by upper-casing the
            // attribute, so the value round-trips.
            npc.setAttribute("direction", direction.getSelected().name());
            // Ids 1 to 4 map to before battle, loss, not battling and victory; saveClientSpeech
            // uses the same ids for the matching text.
            addSpeech(npcDocument, npc, "beforeBattleSpeech", 1);
            addSpeech(npcDocument, npc, "lossSpeech", 2);
            addSpeech(npcDocument, npc, "notBattlingSpeech", 3);
            addSpeech(npcDocument, npc, "victorySpeech", 4);
            // Grunts get boss fields, a fifth speech id and criteria set to none, and their type
            // becomes grunt.
            if (fighterType.getSelected().equalsIgnoreCase(TEAM_ROCKET_GRUNT)) {
                npc.setAttribute("bossId", bossIdField.getText());
                npc.setAttribute("bossMapId", bossMapField.getText());
                addSpeech(npcDocument, npc, "beforeCriteriaSpeech", 5);
                npc.setAttribute("criteria", "none");
                npc.setAttribute("type", "grunt");
            }
            final Element pokemons = npcDocument.createElement("pokemons");
            // Slots are list positions; three entries are written as slots 0, 1 and 2.
            for (int i = 0; i < pokemonTables.size(); i++) {
                final PokemonTable pokemonTable = pokemonTables.get(i);
                final Element pokemon = npcDocument.createElement("pokemon");
                pokemon.setAttribute("slot", String.valueOf(i));
                pokemon.setAttribute("name", pokemonTable.name);
                pokemon.setAttribute("ai", pokemonTable.ai);
                pokemon.setAttribute("build", pokemonTable.build);
                // Blank ability or item is left out, and loading treats a missing attribute as
                // null.
                if (StringUtils.isNotBlank(pokemonTable.ability)) {
                    pokemon.setAttribute("ability", pokemonTable.ability);
                }
                if (StringUtils.isNotBlank(pokemonTable.item)) {
                    pokemon.setAttribute("item", pokemonTable.item);
                }
                final Element stats = npcDocument.createElement("stats");
                stats.setAttribute("level", String.valueOf(pokemonTable.level));
                pokemon.appendChild(stats);
                final Element moves = npcDocument.createElement("moves");
                for (final String moveName : pokemonTable.moves) {
                    final Element move = npcDocument.createElement("move");
                    move.setAttribute("name", moveName);
                    moves.appendChild(move);
                }
                pokemon.appendChild(moves);
                pokemons.appendChild(pokemon);
            }
            npc.appendChild(pokemons);
            rootNpcNode.appendChild(npc);
            final String formattedXML = EditorUtils.getFormattedXML(npcDocument);
            try {
                // CREATE with TRUNCATE_EXISTING replaces the whole file with the newly formatted
                // document.
                Files.write(serverNpcFilePath, formattedXML.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            } catch (final IOException e) {
                throw new GdxRuntimeException(e);
            }
        } catch (final IOException | ParserConfigurationException | SAXException | TransformerException | XPathExpressionException e) {
            throw new GdxRuntimeException(e);
        }
    }

    /**
     * Edit-mode save: rewrites the attributes of every npc element whose numeric id equals the id
     * field and rebuilds its pokemons list. Existing speech elements are left as they are. Without
     * CREATE the file must already exist, otherwise the write fails and the IOException is
     * rethrown.
     */
    private void updateServerNpc() {
        try {
            final DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            docFactory.setIgnoringElementContentWhitespace(true);
            docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            final DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            final Document npcDocument = docBuilder.parse(serverNpcFilePath.toFile());
            final Node rootNpcNode = npcDocument.getFirstChild();
            final NodeList allNpcs = ((Element) rootNpcNode).getElementsByTagName("npc");
            for (int i = 0; i < allNpcs.getLength(); i++) {
                final Element npc = (Element) allNpcs.item(i);
                // Both sides go through Integer.parseInt, so a non-numeric id on any npc element
                // aborts the update with NumberFormatException.
                if (Integer.parseInt(npc.getAttribute("id")) == Integer.parseInt(npcIdField.getText())) {
                    npc.setAttribute("id", npcIdField.getText());
                    npc.setAttribute("questId", npcIdField.getText());
                    npc.setAttribute("name", npcNameField.getText());
                    npc.setAttribute("type", SPEECH_PVP);
                    npc.setAttribute("spriteNum", String.valueOf(model.getValue()));
                    npc.setAttribute("x", String.valueOf((int) cell.x));
                    npc.setAttribute("y", String.valueOf((int) cell.y));
                    npc.setAttribute("reward", "cash");
                    npc.setAttribute("rewardCash", reward.getText());
                    npc.setAttribute("direction", direction.getSelected().name());
                    if (fighterType.getSelected().equalsIgnoreCase(TEAM_ROCKET_GRUNT)) {
                        npc.setAttribute("bossId", bossIdField.getText());
                        npc.setAttribute("bossMapId", bossMapField.getText());
                        addSpeech(npcDocument, npc, "beforeCriteriaSpeech", 5);
                        npc.setAttribute("criteria", "none");
                        npc.setAttribute("type", "grunt");
                    }
                    // All child nodes of the first pokemons element, text nodes included, are
                    // removed before the current list is appended, so no old slots remain.
                    final Element pokemonsNode = (Element) npc.getElementsByTagName("pokemons").item(0);
                    while (pokemonsNode.hasChildNodes()) {
                        pokemonsNode.removeChild(pokemonsNode.getFirstChild());
                    }
                    for (int j = 0; j < pokemonTables.size(); j++) {
                        final PokemonTable pokemonTable = pokemonTables.get(j);
                        final Element pokemon = npcDocument.createElement("pokemon");
                        pokemon.setAttribute("slot", String.valueOf(j));
                        pokemon.setAttribute("name", pokemonTable.name);
                        pokemon.setAttribute("ai", pokemonTable.ai);
                        pokemon.setAttribute("build", pokemonTable.build);
                        if (StringUtils.isNotBlank(pokemonTable.ability)) {
                            pokemon.setAttribute("ability", pokemonTable.ability);
                        }
                        if (StringUtils.isNotBlank(pokemonTable.item)) {
                            pokemon.setAttribute("item", pokemonTable.item);
                        } else {
                            pokemon.removeAttribute("item");
                        }
                        final Element stats = npcDocument.createElement("stats");
                        stats.setAttribute("level", String.valueOf(pokemonTable.level));
                        pokemon.appendChild(stats);
                        final Element moves = npcDocument.createElement("moves");
                        for (final String moveName : pokemonTable.moves) {
                            final Element move = npcDocument.createElement("move");
                            move.setAttribute("name", moveName);
                            moves.appendChild(move);
                        }
                        pokemon.appendChild(moves);
                        pokemonsNode.appendChild(pokemon);
                    }
                }
            }
            final String formattedXML = EditorUtils.getFormattedXML(npcDocument);
            try {
                Files.write(serverNpcFilePath, formattedXML.getBytes(StandardCharsets.UTF_8), StandardOpenOption.TRUNCATE_EXISTING);
            } catch (final IOException e) {
                throw new GdxRuntimeException(e);
            }
        } catch (final IOException | ParserConfigurationException | SAXException | TransformerException | XPathExpressionException e) {
            throw new GdxRuntimeException(e);
        }
    }

    /**
     * Adds an empty speech element named by the second argument with only an id; the text lives in
     * the client file's speeches block with the same id.
     */
    private void addSpeech(final Document npcDocument, final Element npc, final String beforeBattleSpeech, final int i) {
        final Element speech = npcDocument.createElement(beforeBattleSpeech);
        speech.setAttribute("id", String.valueOf(i));
        npc.appendChild(speech);
    }

    /**
     * Create-mode client save: needs the three speech texts, makes sure the English file exists,
     * adds the conversation there, then updates the Portuguese file if it exists, or else creates
     * it as a copy of the English XML just produced, so new Portuguese conversations start with
     * English text.
     */
    private void saveClientSpeeches() {
        if (beforeBattleSpeech.isEmpty()
                || npcVictorySpeech.isEmpty()
                || npcLossSpeech.isEmpty()) {
            return;
        }
        final String englishFilePath = String.format(EditorUtils.CLIENT_NPC_ENGLISH_FILE_LOCATION_FORMAT, mapManager.getMapId());
        if (!Files.exists(Paths.get(englishFilePath))) {
            EditorUtils.createFileWithEmptyNpc(Paths.get(englishFilePath));
        }
        final String englishXml = saveClientSpeech(englishFilePath);
        final String ptFilePath = String.format(EditorUtils.CLIENT_NPC_PORTUGUESE_FILE_LOCATION_FORMAT, mapManager.getMapId());
        final Path ptFile = Paths.get(ptFilePath);
        if (Files.exists(ptFile)) {
            saveClientSpeech(ptFilePath);
        } else {
            try {
                Files.write(ptFile, englishXml.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            } catch (final IOException e) {
                throw new GdxRuntimeException(e);
            }
        }
    }

    /**
     * Edit-mode client save touches only the English file and throws if it has gone missing since
     * the window opened.
     */
    private void updateClientSpeeches(final int beforeBattleSpeechId, final int lossSpeechId,
                                      final int victorySpeechId, final int notBattlingSpeechId) {
        if (beforeBattleSpeech.isEmpty()
                || npcVictorySpeech.isEmpty()
                || npcLossSpeech.isEmpty()) {
            return;
        }
        final String englishFilePath = String.format(EditorUtils.CLIENT_NPC_ENGLISH_FILE_LOCATION_FORMAT, mapManager.getMapId());
        if (!Files.exists(Paths.get(englishFilePath))) {
            throw new IllegalStateException("File should not disappear.");
        }
        updateClientSpeech(englishFilePath, beforeBattleSpeechId, lossSpeechId, victorySpeechId, notBattlingSpeechId);
    }

    /**
     * Replaces the text of every speeches block in conversations whose id matches the id field
     * ignoring case. The not-battling block receives the loss text. A block with any other id
     * throws IllegalStateException before the write, leaving the file as it was.
     */
    private void updateClientSpeech(final String filePath,
                                    final int beforeBattleSpeechId, final int lossSpeechId,
                                    final int victorySpeechId, final int notBattlingSpeechId) {
        try {
            final DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            docFactory.setIgnoringElementContentWhitespace(true);
            docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            final DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            final Document npcDocument = docBuilder.parse(filePath);
            // Merges adjacent text nodes so each speeches block's children come out in a single
            // regular form before being replaced.
            npcDocument.getDocumentElement().normalize();
            final Node rootNpcNode = npcDocument.getFirstChild();
            final NodeList allConversations = ((Element) rootNpcNode).getElementsByTagName("conversation");
            for (int i = 0; i < allConversations.getLength(); i++) {
                final Element conversation = (Element) allConversations.item(i);
                if (conversation.getAttribute("id").equalsIgnoreCase(npcIdField.getText())) {
                    final NodeList allSpeeches = conversation.getElementsByTagName("speeches");
                    for (int j = 0; j < allSpeeches.getLength(); j++) {
                        final Node speeches = allSpeeches.item(j);
                        int speechesId = Integer.parseInt(((Element) speeches).getAttribute("id"));
                        if (speechesId == beforeBattleSpeechId) {
                            updateClientSpeech(npcDocument, (Element) speeches, beforeBattleSpeech.getText());
                        } else if (speechesId == lossSpeechId) {
                            updateClientSpeech(npcDocument, (Element) speeches, npcLossSpeech.getText());
                        } else if (speechesId == victorySpeechId) {
                            updateClientSpeech(npcDocument, (Element) speeches, npcVictorySpeech.getText());
                        } else if (speechesId == notBattlingSpeechId) {
                            updateClientSpeech(npcDocument, (Element) speeches, npcLossSpeech.getText());
                        } else {
                            throw new IllegalStateException("Illegal Speech with id " + speechesId);
                        }
                    }
                }
            }
            final String formattedXml = EditorUtils.getFormattedXML(npcDocument);
            final Path path = Paths.get(filePath);
            Files.write(path, formattedXml.getBytes(StandardCharsets.UTF_8), StandardOpenOption.TRUNCATE_EXISTING);
        } catch (final IOException | ParserConfigurationException | SAXException | TransformerException | XPathExpressionException e) {
            throw new GdxRuntimeException(e);
        }
    }

    /**
     * Clears the block and writes one speech element per non-empty line; for example the text "Hi"
     * newline newline "Ready?" becomes two speech elements, "Hi" and "Ready?". This mirrors the
     * load, which appends each speech followed by a newline.
     */
    private void updateClientSpeech(final Document npcDocument, final Element speechesNode, final String text) {
        while (speechesNode.hasChildNodes()) {
            speechesNode.removeChild(speechesNode.getFirstChild());
        }
        for (final String splitText : text.split("\n")) {
            if (!splitText.isEmpty()) {
                final Element speechElement = npcDocument.createElement("speech");
                speechElement.setTextContent(splitText);
                speechesNode.appendChild(speechElement);
            }
        }
    }

    /**
     * Returns the formatted document without writing anything when a conversation with this id
     * already exists, so existing text is kept. Otherwise it appends a conversation with blocks 1
     * to 4, plus block 5 for grunts, and writes the file. Each block holds the whole text area as
     * one speech element, newlines included, unlike updateClientSpeech, which splits lines.
     */
    private String saveClientSpeech(final String filePath) {
        try {
            final DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            docFactory.setIgnoringElementContentWhitespace(true);
            docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            final DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            final Document npcDocument = docBuilder.parse(filePath);
            npcDocument.getDocumentElement().normalize();
            final Node rootNpcNode = npcDocument.getFirstChild();
            final NodeList allConversations = ((Element) rootNpcNode).getElementsByTagName("conversation");
            for (int i = 0; i < allConversations.getLength(); i++) {
                final Element conversation = (Element) allConversations.item(i);
                if (conversation.getAttribute("id").equalsIgnoreCase(npcIdField.getText())) {
                    return EditorUtils.getFormattedXML(npcDocument);
                }
            }
            final Element conversation = npcDocument.createElement("conversation");
            conversation.setAttribute("id", npcIdField.getText());
            final String beforeBattleSpeechText = beforeBattleSpeech.getText();
            final String npcVictorySpeechText = npcVictorySpeech.getText();
            final String npcLossSpeechText = npcLossSpeech.getText();
            conversation.appendChild(addSpeeches(npcDocument, 1, beforeBattleSpeechText));
            conversation.appendChild(addSpeeches(npcDocument, 2, npcLossSpeechText));
            // Block 3, the not-battling speech, is filled with the loss text.
            conversation.appendChild(addSpeeches(npcDocument, 3, npcLossSpeechText));
            conversation.appendChild(addSpeeches(npcDocument, 4, npcVictorySpeechText));
            if (fighterType.getSelected().equalsIgnoreCase(TEAM_ROCKET_GRUNT)) {
                final String beforeCriteriaSpeechText = beforeCriteriaSpeech.getText();
                conversation.appendChild(addSpeeches(npcDocument, 5, beforeCriteriaSpeechText));
            }
            rootNpcNode.appendChild(conversation);
            final String formattedXml = EditorUtils.getFormattedXML(npcDocument);
            final Path path = Paths.get(filePath);
            Files.write(path, formattedXml.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            return formattedXml;
        } catch (final IOException | ParserConfigurationException | SAXException | TransformerException | XPathExpressionException e) {
            throw new GdxRuntimeException(e);
        }
    }

    /**
     * Builds one speeches block with the given id holding one speech element whose text is the
     * full argument.
     */
    private Element addSpeeches(final Document conversation, final int id, final String speechText) {
        final Element speeches = conversation.createElement("speeches");
        speeches.setAttribute("id", String.valueOf(id));
        final Element speechElement = conversation.createElement("speech");
        speechElement.setTextContent(speechText);
        speeches.appendChild(speechElement);
        return speeches;
    }

    /**
     * Label 200 wide, a 20 wide spacer, then a text area 200 wide and 80 high.
     */
    private Actor createRowForSpeechBoxes(final String label, final VisTextArea speech) {
        final VisTable root = new VisTable();
        root.add(new VisLabel(label)).width(200);
        root.add().width(20);
        root.add(speech).height(80).width(200);
        return root;
    }

    /**
     * Create-mode read-only fields: NPC id and quest id both show the next free server id, and
     * tile x and y show the cell values as floats.
     */
    private void addUneditableFields(final VisTable root) throws FileNotFoundException {
        final int npcId = EditorUtils.getNextAvailableServerNpcId(this.serverNpcFilePath);
        final VisTextField questIdField = new VisTextField(String.valueOf(npcId));
        npcIdField = new VisTextField(String.valueOf(npcId));
        npcIdField.setDisabled(true);
        questIdField.setDisabled(true);
        final VisTextField tileXField = new VisTextField(String.valueOf(cell.x));
        final VisTextField tileYField = new VisTextField(String.valueOf(cell.y));
        tileXField.setDisabled(true);
        tileYField.setDisabled(true);
        root.add(createRow("NPC ID                        ", npcIdField)).pad(1).row();
        root.add(createRow("Quest ID                      ", questIdField)).pad(1).row();
        root.add(createRow("Tile X                        ", tileXField)).pad(1).row();
        root.add(createRow("Tile Y                        ", tileYField)).pad(1).row();
    }

    /**
     * Label and field each 200 wide with a 20 wide spacer, so the form rows line up.
     */
    private VisTable createRow(final String label, final Actor field) {
        final VisTable root = new VisTable();
        root.add(new VisLabel(label)).width(200);
        root.add().width(20);
        root.add(field).width(200);
        return root;
    }

    /**
     * Shows an NPC's idle frame above its mugshot and owns the animation and texture it creates,
     * disposing them in clear.
     */
    static class SpriteTable extends VisTable {
        private ClientNpcAnimation animation;
        private Texture mugshot;

        /**
         * The id is parsed as an int for the animation and used as text for the mugshot file name,
         * falling back to a fixed mugshot when that file is missing. It appends rows, so callers
         * clear first to keep one sprite shown.
         */
        void addSprite(final String id) {
            this.animation = AnimationFactory.forClientNpc(Integer.parseInt(id), NetworkProtocol.NetworkMessage.Direction.DOWN);
            final FileHandle internal = Gdx.files.internal("assets/mugshots/" + id + ".png");
            if (internal.exists()) {
                this.mugshot = new Texture(internal);
            } else {
                this.mugshot = new Texture("assets/mugshots/1000.png");
            }
            final VisImage mugshotImage = new VisImage(new TextureRegionDrawable(new TextureRegion(mugshot)));
            final VisImage visImage = new VisImage(this.animation.getIdleFrame(NetworkProtocol.NetworkMessage.Direction.DOWN));
            this.add(visImage).row();
            this.add(mugshotImage).row();
        }

        /**
         * After the table's children are removed, the animation and mugshot from the last
         * addSprite are disposed; the fields keep pointing at them until the next addSprite
         * replaces them.
         */
        @Override
        public void clear() {
            super.clear();
            if (animation != null) {
                this.animation.dispose();
            }
            if (mugshot != null) {
                this.mugshot.dispose();
            }
        }
    }

    /**
     * One party entry shown as an icon button; clicking it opens an edit dialog for this entry.
     * The name and the moves list reference are fixed, while the update action changes level,
     * build, ai, ability, item and the moves list contents in place.
     */
    class PokemonTable extends VisImageButton implements Comparable<PokemonTable> {
        final String name;
        final List<String> moves;
        int level;
        String build;
        String ai;
        @Nullable
        String ability, item;

        public PokemonTable(String name, int level, List<String> moves, String build, String ai,
                            @Nullable String ability, @Nullable String item) {
            // The same icon, looked up three times, serves as the up, down and checked images.
            super(PokemonUIUtils.getPokemonIcon(name, false, false), PokemonUIUtils.getPokemonIcon(name, false, false),
                    PokemonUIUtils.getPokemonIcon(name, false, false));
            this.name = name;
            this.level = level;
            this.moves = moves;
            this.build = build;
            this.ai = ai;
            this.ability = ability;
            this.item = item;
            this.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    // The edit dialog is added to the stage holding the clicked button, without
                    // the fade the add dialog uses.
                    actor.getStage().addActor(new PokemonAddEditTable(PokemonTable.this));
                }
            });
        }

        /**
         * Orders by name, level, move count, moves in order, build, ai, ability and item, with
         * null before non-null at each field. For example, with equal name and level, three moves
         * sort before four, and moves A, B sort before A, C.
         */
        @Override
        public int compareTo(final FightNPCEditingDialog.PokemonTable o) {
            int comparison = 0;
            if (this.name != null && o.name != null) {
                comparison = this.name.compareTo(o.name);
            } else if (this.name != null) {
                return 1;
            } else if (o.name != null) {
                return -1;
            }
            if (comparison != 0) {
                return comparison;
            }
            comparison = Integer.compare(this.level, o.level);
            if (comparison != 0) {
                return comparison;
            }
            if (this.moves != null && o.moves != null) {
                comparison = Integer.compare(this.moves.size(), o.moves.size());
                if (comparison != 0) {
                    return comparison;
                }
                for (int i = 0; i < this.moves.size(); i++) {
                    final Object thisMove = this.moves.get(i);
                    final Object otherMove = o.moves.get(i);
                    if (thisMove != null && otherMove != null && thisMove instanceof Comparable) {
                        comparison = ((Comparable) thisMove).compareTo(otherMove);
                        if (comparison != 0) {
                            return comparison;
                        }
                    }
                }
            } else if (this.moves != null) {
                return 1;
            } else if (o.moves != null) {
                return -1;
            }

            if (this.build != null && o.build != null) {
                comparison = this.build.compareTo(o.build);
            } else if (this.build != null) {
                return 1;
            } else if (o.build != null) {
                return -1;
            }
            if (comparison != 0) {
                return comparison;
            }
            if (this.ai != null && o.ai != null) {
                comparison = this.ai.compareTo(o.ai);
            } else if (this.ai != null) {
                return 1;
            } else if (o.ai != null) {
                return -1;
            }
            if (comparison != 0) {
                return comparison;
            }
            if (this.ability != null && o.ability != null) {
                comparison = this.ability.compareTo(o.ability);
            } else if (this.ability != null) {
                return 1;
            } else if (o.ability != null) {
                return -1;
            }
            if (comparison != 0) {
                return comparison;
            }
            if (this.item != null && o.item != null) {
                comparison = this.item.compareTo(o.item);
            } else if (this.item != null) {
                return 1;
            } else if (o.item != null) {
                return -1;
            }
            return comparison;
        }

        /**
         * All seven fields take part, matching hashCode, so HashSet duplicates collapse only when
         * every field is equal; changing level or moves after insertion changes the hash.
         */
        @Override
        public boolean equals(Object o) {
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            PokemonTable that = (PokemonTable) o;
            return level == that.level && Objects.equals(name, that.name) && Objects.equals(moves, that.moves)
                    && Objects.equals(build, that.build) && Objects.equals(ai, that.ai)
                    && Objects.equals(ability, that.ability) && Objects.equals(item, that.item);
        }

        /**
         * Combines the same fields as equals with the usual multiply-by-31 chain, so equal entries
         * always hash alike.
         */
        @Override
        public int hashCode() {
            int result = Objects.hashCode(name);
            result = 31 * result + level;
            result = 31 * result + Objects.hashCode(moves);
            result = 31 * result + Objects.hashCode(build);
            result = 31 * result + Objects.hashCode(ai);
            result = 31 * result + Objects.hashCode(ability);
            result = 31 * result + Objects.hashCode(item);
            return result;
        }
    }

    /**
     * EDIT suppresses saveServerNpc; CREATE lets it append a new NPC.
     */
    private enum Mode {
        EDIT, CREATE
    }

    /**
     * Dialog for one party entry, either adding a new one or editing an existing PokemonTable;
     * both forms share the same fields and layout.
     */
    class PokemonAddEditTable extends VisDialog {
        /**
         * Fixed number of move fields; entries built here hold one to four moves.
         */
        private static final int MAX_MOVES = 4;
        /**
         * A name must be non-empty and accepted by PokemonUIUtils.isValidName before save or any
         * lookup runs.
         */
        private final VisValidatableTextField nameField = new VisValidatableTextField(input -> !input.isEmpty() && PokemonUIUtils.isValidName(input));
        private final VisValidatableTextField levelField = new VisValidatableTextField(new Validators.IntegerValidator());
        /**
         * Slots stay null until intializeMoveTextFields runs from addContent, which both
         * constructors call first.
         */
        private final VisValidatableTextField[] moveArray = new VisValidatableTextField[MAX_MOVES];
        /**
         * Empty text is valid and means no item; any other text needs item data.
         */
        private final VisValidatableTextField itemName = new VisValidatableTextField(new InputValidator() {
            @Override
            public boolean validateInput(final String input) {
                if (input.isEmpty()) {
                    return true;
                }
                return ItemUIUtils.hasDataForItemName(input);
            }
        });
        private final VisSelectBox<String> ai = new VisSelectBox<>();
        private final VisSelectBox<String> build = new VisSelectBox<>();
        private final VisSelectBox<String> ability = new VisSelectBox<>();
        /**
         * When checked, typing fills moves from level-up data; when unchecked, prepared sets are
         * used and the next and previous buttons work.
         */
        private final VisCheckBox shouldBeAutomaticallyGenerated = new VisCheckBox("");
        /**
         * Position in the filtered, level-sorted list of prepared sets; reset to 0 when the name
         * changes or the typing listener refreshes.
         */
        private int currentSelectedPokemonElementIndex = 0;

        /**
         * Add dialog: builds the shared fields, then Save, Previous Set and Next Set, and hooks
         * typing in the name or level field to refresh the suggestions.
         */
        public PokemonAddEditTable() {
            super("Add Pokemon");
            addContent();
            final VisTextButton addPokemonButton = new VisTextButton("Save");
            addPokemonButton.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    // Requires a valid name, level, first move and item; the name stored is the
                    // canonical one from PokemonData, and the item may be an empty string, which
                    // save omits.
                    if (nameField.isInputValid() && levelField.isInputValid() && moveArray[0].isInputValid()
                            && itemName.isInputValid()) {
                        final PokemonData pokemonData = PokemonUIUtils.getPokemonData(nameField.getText().trim());
                        final PokemonTable pokemonTable = new PokemonTable(pokemonData.getName(),
                                Integer.parseInt(levelField.getText()),
                                new ArrayList<>(Collections.singletonList(moveArray[0].getText().trim())), build.getSelected(), ai.getSelected(),
                                ability.getSelected(),
                                itemName.getText().trim());
                        // Moves 2 to 4 are added only when valid, so empty or rejected fields are
                        // skipped instead of saved.
                        for (int moveIndex = 1; moveIndex < MAX_MOVES; moveIndex++) {
                            if (moveArray[moveIndex].isInputValid()) {
                                pokemonTable.moves.add(moveArray[moveIndex].getText().trim());
                            }
                        }
                        // No size check here; the Add Pokemon button only opens this dialog while
                        // fewer than six entries exist.
                        FightNPCEditingDialog.this.pokemonTables.add(pokemonTable);
                        pokemonArea.add(pokemonTable);
                        close();
                    }
                }
            });
            this.add(addPokemonButton);
            final VisTextButton nextDataButton = new VisTextButton("Next Set");
            nextDataButton.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent changeEvent, Actor actor) {
                    // Keeps prepared sets at or below the typed level, sorts them highest level
                    // first and steps forward with wrap-around. With sets at 20, 35 and 50 and
                    // level 40 the list is 35, 20; from index 0 one press shows 20 and the next
                    // shows 35 again.
                    if (nameField.isInputValid() && levelField.isInputValid() && !shouldBeAutomaticallyGenerated.isChecked()) {
                        final String pokemonName = nameField.getText().toLowerCase();
                        final List<PokemonTable> pokemonTableList = POKEMON_MOVE_SET.get(pokemonName);
                        if (pokemonTableList == null) {
                            return;
                        }
                        final List<PokemonTable> pokemonsWeCanSet = new ArrayList<>();
                        for (final PokemonTable it : pokemonTableList) {
                            if (it.level <= Integer.parseInt(levelField.getText())) {
                                pokemonsWeCanSet.add(it);
                            }
                        }
                        pokemonsWeCanSet.sort(new Comparator<PokemonTable>() {
                            @Override
                            public int compare(PokemonTable o1, PokemonTable o2) {
                                // Level subtraction orders descending; List.sort is stable, so
                                // sets of equal level keep their compareTo order.
                                return o2.level - o1.level;
                            }
                        });
                        if (!pokemonsWeCanSet.isEmpty()) {
                            currentSelectedPokemonElementIndex = (currentSelectedPokemonElementIndex + 1) % pokemonsWeCanSet.size();
                            final PokemonTable pokemonTable = pokemonsWeCanSet.get(currentSelectedPokemonElementIndex);
                            nextPreviousPokemonData(pokemonTable, Integer.parseInt(levelField.getText()));
                        }
                    }
                }
            });
            final VisTextButton prevDataButton = new VisTextButton("Previous Set");
            prevDataButton.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent changeEvent, Actor actor) {
                    if (nameField.isInputValid() && levelField.isInputValid() && !shouldBeAutomaticallyGenerated.isChecked()) {
                        final String pokemonName = nameField.getText().toLowerCase();
                        final List<PokemonTable> pokemonTableList = POKEMON_MOVE_SET.get(pokemonName);
                        if (pokemonTableList == null) {
                            return;
                        }
                        final List<PokemonTable> pokemonsWeCanSet = new ArrayList<>();
                        for (final PokemonTable it : pokemonTableList) {
                            if (it.level <= Integer.parseInt(levelField.getText())) {
                                pokemonsWeCanSet.add(it);
                            }
                        }
                        pokemonsWeCanSet.sort(new Comparator<PokemonTable>() {
                            @Override
                            public int compare(PokemonTable o1, PokemonTable o2) {
                                return o2.level - o1.level;
                            }
                        });
                        if (!pokemonsWeCanSet.isEmpty()) {
                            // Adding the size before the modulo keeps the index non-negative; from
                            // index 0 with 3 sets it becomes (0 - 1 + 3) % 3 = 2, the last set.
                            currentSelectedPokemonElementIndex = (currentSelectedPokemonElementIndex - 1 + pokemonsWeCanSet.size())
                                    % pokemonsWeCanSet.size();
                            final PokemonTable pokemonTable = pokemonsWeCanSet.get(currentSelectedPokemonElementIndex);
                            nextPreviousPokemonData(pokemonTable, Integer.parseInt(levelField.getText()));
                        }
                    }
                }
            });
            this.add(prevDataButton);
            this.add(nextDataButton);
            this.pack();
            // Runs on every key typed in the name or level field once both are valid. Auto mode
            // always generates from level-up moves; otherwise the highest-level prepared set at or
            // below the level is shown, and generation is the fallback when no set qualifies.
            VisTextField.TextFieldListener listener = (textField, c) -> {
                if (levelField.isInputValid() && nameField.isInputValid() && shouldBeAutomaticallyGenerated.isChecked()) {
                    autoGenerateDataFromPokemonDataJSONFile();
                } else if (levelField.isInputValid() && nameField.isInputValid() && !shouldBeAutomaticallyGenerated.isChecked()) {
                    final String pokemonName = nameField.getText().toLowerCase();
                    final List<PokemonTable> pokemonTableList = POKEMON_MOVE_SET.get(pokemonName);
                    if (pokemonTableList != null && !pokemonTableList.isEmpty()) {
                        final List<PokemonTable> pokemonsWeCanSet = new ArrayList<>();
                        for (final PokemonTable it : pokemonTableList) {
                            if (it.level <= Integer.parseInt(levelField.getText())) {
                                pokemonsWeCanSet.add(it);
                            }
                        }
                        if (!pokemonsWeCanSet.isEmpty()) {
                            pokemonsWeCanSet.sort(new Comparator<PokemonTable>() {
                                @Override
                                public int compare(PokemonTable o1, PokemonTable o2) {
                                    return o2.level - o1.level;
                                }
                            });
                            currentSelectedPokemonElementIndex = 0;
                            final PokemonTable pokemonTable = pokemonsWeCanSet.get(currentSelectedPokemonElementIndex);
                            nextPreviousPokemonData(pokemonTable, Integer.parseInt(levelField.getText()));
                        } else {
                            autoGenerateDataFromPokemonDataJSONFile();
                        }
                    } else {
                        autoGenerateDataFromPokemonDataJSONFile();
                    }
                }
            };
            levelField.setTextFieldListener(listener);
            nameField.setTextFieldListener(listener);
            // A change to the name restarts set cycling at the first set.
            nameField.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent changeEvent, Actor actor) {
                    currentSelectedPokemonElementIndex = 0;
                }
            });
        }

        /**
         * Edit dialog: fills the fields from the entry, offers the species' two abilities and
         * hidden ability, and disables the name field because the entry's name cannot change. At
         * most four moves are loaded.
         */
        public PokemonAddEditTable(PokemonTable pokemonTable) {
            super("Edit Pokemon");
            addContent();
            ability.setItems(PokemonUIUtils.getPokemonData(pokemonTable.name).getAbility1(),
                    PokemonUIUtils.getPokemonData(pokemonTable.name).getAbility2(), PokemonUIUtils.getPokemonData(pokemonTable.name).getHiddenAbility());
            if (pokemonTable.ability != null) {
                ability.setSelected(pokemonTable.ability);
            }
            if (StringUtils.isNotBlank(pokemonTable.item)) {
                itemName.setText(pokemonTable.item);
            }
            build.setSelected(pokemonTable.build);
            ai.setSelected(pokemonTable.ai);
            nameField.setText(pokemonTable.name);
            nameField.setDisabled(true);
            levelField.setText(String.valueOf(pokemonTable.level));
            for (int moveIndex = 0; moveIndex < pokemonTable.moves.size() && moveIndex < MAX_MOVES; moveIndex++) {
                moveArray[moveIndex].setText(pokemonTable.moves.get(moveIndex));
                moveArray[moveIndex].layout();
            }
            final VisTextButton updateButton = new VisTextButton("Update");
            final VisTextButton duplicate = new VisTextButton("Duplicate");
            updateButton.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    // Update applies only while the fields are valid. Otherwise the click does
                    // nothing.
                    if (nameField.isInputValid() && levelField.isInputValid() && moveArray[0].isInputValid()
                            && itemName.isInputValid()) {
                        // Changes the existing entry in place, so the list and the button on
                        // screen stay the same objects; the moves list is cleared and refilled
                        // rather than replaced.
                        pokemonTable.level = Integer.parseInt(levelField.getText());
                        pokemonTable.moves.clear();
                        pokemonTable.moves.add(moveArray[0].getText().trim());
                        for (int moveIndex = 1; moveIndex < MAX_MOVES; moveIndex++) {
                            if (moveArray[moveIndex].isInputValid()) {
                                pokemonTable.moves.add(moveArray[moveIndex].getText().trim());
                            }
                        }
                        pokemonTable.build = build.getSelected();
                        pokemonTable.ai = ai.getSelected();
                        pokemonTable.ability = ability.getSelected();
                        // The item is stored trimmed and may be empty; save leaves out blank
                        // items.
                        pokemonTable.item = itemName.getText().trim();
                        close();
                    }
                }
            });
            duplicate.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    // Allows a copy while five or fewer entries exist, so the list never goes past
                    // six; the copy takes moves from the original entry but level, build, ai,
                    // ability and item from the fields, with a blank item stored as null.
                    if (pokemonTables.size() <= 5) {
                        final PokemonTable duplicated = new PokemonTable(pokemonTable.name,
                                Integer.parseInt(levelField.getText()),
                                new ArrayList<>(pokemonTable.moves),
                                build.getSelected(), ai.getSelected(), ability.getSelected(),
                                StringUtils.isBlank(itemName.getText()) ? null : itemName.getText().trim());
                        FightNPCEditingDialog.this.pokemonTables.add(duplicated);
                        pokemonArea.add(duplicated);
                        remove();
                    }
                }
            });
            this.add(updateButton);
            this.add(duplicate);
            final VisTextButton remove = new VisTextButton("Remove");
            remove.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    // Removes the button from the area and the entry from the list; List.remove
                    // matches by equals, so with identical entries it removes the first equal one.
                    pokemonTable.remove();
                    FightNPCEditingDialog.this.pokemonTables.remove(pokemonTable);
                    remove();
                }
            });
            this.add(remove);
            this.pack();
        }

        /**
         * Each move field is valid only when non-empty and not an exact entry in
         * NOT_WORKING_MOVES.
         */
        public void intializeMoveTextFields() {
            for (int moveIndex = 0; moveIndex < moveArray.length; moveIndex++) {
                moveArray[moveIndex] = new VisValidatableTextField(input -> !input.isEmpty() && !NOT_WORKING_MOVES.contains(input));
            }
        }

        /**
         * Collects level-up moves learned at or below the typed level, skipping rejected moves,
         * sorts them by power highest first and fills up to four fields after clearing all of
         * them. At level 20, moves listed at levels 1 and 10 qualify and one at 25 does not. The
         * ability choices are reset to the species' abilities.
         */
        private void autoGenerateDataFromPokemonDataJSONFile() {
            final PokemonData pokemonData = PokemonUIUtils.getPokemonData(nameField.getText());
            final int level = Integer.parseInt(levelField.getText());
            final List<MoveListDataWrapper.MoveData> moves = new ArrayList<>();
            for (final Map.Entry<Integer, Set<String>> entry : pokemonData.getLevelUpMoves().entrySet()) {
                if (entry.getKey() <= level) {
                    for (final String moveName : entry.getValue()) {
                        if (NOT_WORKING_MOVES.contains(moveName)) continue;
                        moves.add(MoveUIUtils.getMoveData(moveName));
                    }
                }
            }
            moves.sort(new Comparator<MoveListDataWrapper.MoveData>() {
                @Override
                public int compare(MoveListDataWrapper.MoveData o1, MoveListDataWrapper.MoveData o2) {
                    return o2.power - o1.power;
                }
            });
            for (int moveIndex = 0; moveIndex < MAX_MOVES; moveIndex++) {
                moveArray[moveIndex].clearText();
            }
            for (int moveIndex = 0; moveIndex < moves.size() && moveIndex < MAX_MOVES; moveIndex++) {
                moveArray[moveIndex].setText(moves.get(moveIndex).getEnglishName());
            }
            ability.setItems(pokemonData.getAbility1(),
                    pokemonData.getAbility2(), pokemonData.getHiddenAbility());
        }

        /**
         * Shows a prepared set: its moves sorted by power highest first go into the cleared move
         * fields, and its item, ability, ai and build are selected; the ability list comes from
         * the typed name's data.
         */
        public void nextPreviousPokemonData(PokemonTable pokemonTable, int levelToSet) {
            final PokemonData pokemonData = PokemonUIUtils.getPokemonData(nameField.getText());
            final List<MoveListDataWrapper.MoveData> movesList = new ArrayList<>();
            for (final String moveName : pokemonTable.moves) {
                movesList.add(MoveUIUtils.getMoveData(moveName));
            }
            movesList.sort(new Comparator<MoveListDataWrapper.MoveData>() {
                @Override
                public int compare(MoveListDataWrapper.MoveData o1, MoveListDataWrapper.MoveData o2) {
                    return o2.power - o1.power;
                }
            });
            for (int moveIndex = 0; moveIndex < MAX_MOVES; moveIndex++) {
                moveArray[moveIndex].clearText();
            }
            for (int moveIndex = 0; moveIndex < movesList.size(); moveIndex++) {
                moveArray[moveIndex].setText(movesList.get(moveIndex).getEnglishName());
            }
            itemName.setText(pokemonTable.item);
            ability.setItems(pokemonData.getAbility1(),
                    pokemonData.getAbility2(), pokemonData.getHiddenAbility());
            ability.setSelected(pokemonTable.ability);
            ai.setSelected(pokemonTable.ai);
            build.setSelected(pokemonTable.build);
        }

        /**
         * Fills the AI and build boxes, creates the move fields before the rows that use them, and
         * lays out one labelled row per field.
         */
        private void addContent() {
            ai.setItems(AIs);
            build.setItems(BUILDS);
            intializeMoveTextFields();
            final VisTable root = new VisTable();
            root.add(createRow("Name", nameField)).pad(2).row();
            root.add(createRow("Level", levelField)).pad(2).row();
            root.add(createRow("Auto Generate?", shouldBeAutomaticallyGenerated)).pad(2).row();
            for (int i = 0; i < MAX_MOVES; i++) {
                root.add(createRow("Move " + (i + 1), moveArray[i])).pad(2).row();
            }

            root.add(createRow("Ability", ability)).pad(2).row();
            root.add(createRow("Build", build)).pad(2).row();
            root.add(createRow("AI", ai)).pad(2).row();
            root.add(createRow("Item", itemName)).pad(2).row();
            add(root).row();
            centerWindow();
            addCloseButton();
            pack();
        }

        /**
         * Narrower row than the outer window's: title and field each 100 wide with an unsized
         * spacer between.
         */
        private VisTable createRow(final String title, Actor field) {
            final VisTable root = new VisTable();
            root.add(title).width(100);
            root.add();
            root.add(field).width(100);
            return root;
        }

    }


}
