/*
 * Loads species data together with sprite animation timings, world boss animation data and
 * non-English name and ability translations, and bundles them into a PokemonDataWrapper for the
 * AssetManager. loadAsync gathers everything into instance fields, and loadSync copies the plain
 * maps into the wrapper. Animation data is optional: if any of the four sprite folders or their
 * frames.csv files is missing, the frame map is simply empty. The world boss file, by contrast,
 * must exist, because reading a missing internal file throws.
 */
package com.jalvera.game.client.assets.loader;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetDescriptor;
import com.badlogic.gdx.assets.AssetLoaderParameters;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.AsynchronousAssetLoader;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.ObjectMap;
import com.jalvera.common.data.PBOPokemonDataLoader;
import com.jalvera.common.data.PokemonData;
import com.jalvera.common.utils.LanguageKeys;
import com.jalvera.game.client.assets.data.PokemonDataWrapper;
import com.jalvera.game.client.assets.data.PokemonFrameData;
import com.jalvera.game.client.assets.data.PokemonFrameData.FramesData;
import com.jalvera.game.client.assets.data.WorldBossFrameData;
import com.jalvera.game.client.injector.ClientModule;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class PokemonDataLoader extends AsynchronousAssetLoader<PokemonDataWrapper, PokemonDataLoader.Parameter> {
    private static final String SPRITE_ANIMATION_FOLDER = "assets/animated_sprites";
    public static final String NORMAL_FRONT_ANIMATIONS_LOCATION = SPRITE_ANIMATION_FOLDER + "/front";
    public static final String NORMAL_BACK_ANIMATIONS_LOCATION = SPRITE_ANIMATION_FOLDER + "/back";
    public static final String SHINY_FRONT_ANIMATIONS_LOCATION = SPRITE_ANIMATION_FOLDER + "/front-shiny";
    public static final String SHINY_BACK_ANIMATIONS_LOCATION = SPRITE_ANIMATION_FOLDER + "/back-shiny";
    private static final PBOPokemonDataLoader POKEMON_DATA_LOADER = ClientModule.getInstance(PBOPokemonDataLoader.class);
    public static final boolean NORMAL_FRONT_ANIMATIONS_FOLDER_PRESENT;
    public static final boolean NORMAL_BACK_ANIMATIONS_FOLDER_PRESENT;
    public static final boolean SHINY_FRONT_ANIMATIONS_FOLDER_PRESENT;
    public static final boolean SHINY_BACK_ANIMATIONS_FOLDER_PRESENT;

    static {
        // The four folders are checked once, at class initialisation. Gdx.files must therefore be
        // set up before this class is first touched, and folders that appear later are not seen.
        NORMAL_FRONT_ANIMATIONS_FOLDER_PRESENT = Gdx.files.internal(NORMAL_FRONT_ANIMATIONS_LOCATION).exists();
        NORMAL_BACK_ANIMATIONS_FOLDER_PRESENT = Gdx.files.internal(NORMAL_BACK_ANIMATIONS_LOCATION).exists();
        SHINY_FRONT_ANIMATIONS_FOLDER_PRESENT = Gdx.files.internal(SHINY_FRONT_ANIMATIONS_LOCATION).exists();
        SHINY_BACK_ANIMATIONS_FOLDER_PRESENT = Gdx.files.internal(SHINY_BACK_ANIMATIONS_LOCATION).exists();
    }

    public PokemonDataLoader(FileHandleResolver resolver) {
        super(resolver);
    }

    private Map<Integer, PokemonData> pokemonData;
    private Map<String, PokemonFrameData> framesData;
    private Map<Integer, WorldBossFrameData> worldBossFrameDataMap;

    private ObjectMap<String, ObjectMap<String, String>> namesTranslationData;
    private ObjectMap<String, ObjectMap<String, String>> abilityTranslationData;

    @Override
    public void loadAsync(AssetManager manager, String fileName, FileHandle file, Parameter parameter) {
        try {
            // Must run first, because getFramesData reads this field.
            pokemonData = POKEMON_DATA_LOADER.get();
            framesData = getFramesData();
            worldBossFrameDataMap = getWorldBossFrameDataMap();
            namesTranslationData = createNamesTranslationData();
            abilityTranslationData = createAbilityTranslationData();
        } catch (IOException e) {
            throw new GdxRuntimeException(e);
        }
    }

    @Override
    public PokemonDataWrapper loadSync(AssetManager manager, String fileName, FileHandle file, Parameter parameter) {
        // The three plain maps are copied into new HashMaps so the wrapper does not share them
        // with this loader's fields. The translation maps are passed as they are.
        return new PokemonDataWrapper(new HashMap<>(pokemonData), new HashMap<>(framesData), new HashMap<>(worldBossFrameDataMap), abilityTranslationData, namesTranslationData);
    }

    @Override
    public Array<AssetDescriptor> getDependencies(String fileName, FileHandle file, Parameter parameter) {
        return null;
    }

    /**
     * Returns one PokemonFrameData per showdown id, where the outer key means shiny and the inner
     * key means back; for example, get(true).get(false) is the shiny front timing. A species gets
     * all four entries only if every CSV has its id. An event form without shiny rows still gets
     * the non-shiny pair when both normal CSVs list it. Other species are logged and left out, and
     * event forms lacking the normal pair are dropped without a log line.
     */
    private Map<String, PokemonFrameData> getFramesData() {
        if (animationsPresent()) {
            FileHandle normalBack = Gdx.files.internal(NORMAL_BACK_ANIMATIONS_LOCATION + "/frames.csv");
            FileHandle normalFront = Gdx.files.internal(NORMAL_FRONT_ANIMATIONS_LOCATION + "/frames.csv");
            FileHandle shinyBack = Gdx.files.internal(SHINY_BACK_ANIMATIONS_LOCATION + "/frames.csv");
            FileHandle shinyFront = Gdx.files.internal(SHINY_FRONT_ANIMATIONS_LOCATION + "/frames.csv");
            // The folder flags say nothing about the CSV files themselves, so each file is checked
            // too. If any one is missing, the method returns the empty map below.
            if (normalBack.exists() && shinyBack.exists() && normalFront.exists() && shinyFront.exists()) {
                Map<String, FramesData> normalBackData = loadData(normalBack);
                Map<String, FramesData> normalFrontData = loadData(normalFront);
                Map<String, FramesData> shinyBackData = loadData(shinyBack);
                Map<String, FramesData> shinyFrontData = loadData(shinyFront);
                Map<String, PokemonFrameData> dataToReturn = new HashMap<>();

                // The loop variable shadows the field of the same name, but values() is still
                // evaluated on the field.
                for (PokemonData pokemonData : pokemonData.values()) {
                    if(normalBackData.containsKey(pokemonData.getShowdownId()) && normalFrontData.containsKey(pokemonData.getShowdownId()) && shinyBackData.containsKey(pokemonData.getShowdownId()) && shinyFrontData.containsKey(pokemonData.getShowdownId())) {
                        Map<Boolean, Map<Boolean, FramesData>> frameDataMap = new HashMap<>(2);
                        Map<Boolean, FramesData> shinyData = new HashMap<>(2);
                        Map<Boolean, FramesData> nonShinyData = new HashMap<>(2);
                        shinyData.put(false, shinyFrontData.get(pokemonData.getShowdownId()));
                        nonShinyData.put(false, normalFrontData.get(pokemonData.getShowdownId()));
                        shinyData.put(true, shinyBackData.get(pokemonData.getShowdownId()));
                        nonShinyData.put(true, normalBackData.get(pokemonData.getShowdownId()));
                        frameDataMap.put(true, shinyData);
                        frameDataMap.put(false, nonShinyData);
                        PokemonFrameData frameData = new PokemonFrameData(frameDataMap);
                        dataToReturn.put(pokemonData.getShowdownId(), frameData);
                    } else if (pokemonData.isEventForm()) {
                        if(normalBackData.containsKey(pokemonData.getShowdownId()) && normalFrontData.containsKey(pokemonData.getShowdownId())) {
                            Map<Boolean, Map<Boolean, FramesData>> frameDataMap = new HashMap<>(2);
                            Map<Boolean, FramesData> nonShinyData = new HashMap<>(2);
                            nonShinyData.put(false, normalFrontData.get(pokemonData.getShowdownId()));
                            nonShinyData.put(true, normalBackData.get(pokemonData.getShowdownId()));
                            // Only the non-shiny outer key is filled, so the map given to
                            // PokemonFrameData has no entry under true.
                            frameDataMap.put(false, nonShinyData);
                            PokemonFrameData frameData = new PokemonFrameData(frameDataMap);
                            dataToReturn.put(pokemonData.getShowdownId(), frameData);
                        }
                    } else {
                      Gdx.app.log("INFO", "No animation data present for " + pokemonData.getName());
                    }
                }

                return dataToReturn;
            }
        }

        // Reached when animations are absent or any frames.csv is missing. The returned map is
        // immutable, but loadSync copies it.
        return Collections.emptyMap();
    }

    /**
     * True only if all four folders were found at class initialisation, so a single missing folder
     * turns off animation data entirely.
     */
    public static boolean animationsPresent() {
        return NORMAL_FRONT_ANIMATIONS_FOLDER_PRESENT
                && NORMAL_BACK_ANIMATIONS_FOLDER_PRESENT
                && SHINY_FRONT_ANIMATIONS_FOLDER_PRESENT
                && SHINY_BACK_ANIMATIONS_FOLDER_PRESENT;
    }

    /**
     * Reads a comma-separated file whose first line is skipped as a header. Each later line holds
     * fileId, frames, regionWidth and shadowDelta as integers; for example, '3, 8, 128, 10'
     * becomes key 3 mapped to WorldBossFrameData(8, 128, 10). A repeated fileId keeps its last
     * line. A blank line or a line with fewer than four fields throws an unchecked exception,
     * which is not wrapped.
     */
    private Map<Integer, WorldBossFrameData> getWorldBossFrameDataMap() {
        Map<Integer, WorldBossFrameData> toReturn = new HashMap<>();
        FileHandle fileHandle = Gdx.files.internal("assets/worldboss/world_boss_animation_data.txt");
        try {
            boolean isHeaderRow = true;
            List<String> worldBossDataStrings = IOUtils.readLines(fileHandle.read(), StandardCharsets.UTF_8);
            for(String worldBossDataString: worldBossDataStrings) {
                if(isHeaderRow) {
                    isHeaderRow = false;
                    continue;
                }
                String[] worldBossData = worldBossDataString.split(",");
                int fileId = Integer.parseInt(worldBossData[0].trim());
                int frames = Integer.parseInt(worldBossData[1].trim());
                int regionWidth = Integer.parseInt(worldBossData[2].trim());
                int shadowDelta = Integer.parseInt(worldBossData[3].trim());
                toReturn.put(fileId, new WorldBossFrameData(frames, regionWidth, shadowDelta));
            }
        } catch (IOException e) {
            throw new GdxRuntimeException(e);
        }
        return toReturn;
    }

    /**
     * Parses a frames.csv with no header row. Column 0 is the id, column 1 the frame count and
     * column 2 a divisor; frameDuration is the frame count divided by the divisor, so 30 and 15
     * give 2.0. A divisor of 0 gives Infinity rather than an exception, because the division is
     * done in float. A non-numeric cell throws a NumberFormatException, which is not wrapped.
     */
    private Map<String, FramesData> loadData(FileHandle mappings) {
        Map<String, FramesData> toReturn = new HashMap<>();
        try (Reader reader = mappings.reader(); CSVParser records = CSVFormat.EXCEL.parse(reader)) {
            for (CSVRecord record : records) {
                // Surrounding whitespace and every hyphen are removed, so 'ab-cd' becomes 'abcd',
                // the form compared against getShowdownId. Two rows that match after stripping
                // leave only the later one.
                String showdownId = StringUtils.trim(record.get(0)).replaceAll("-", "");
                int totalFrames = Integer.parseInt(StringUtils.trim(record.get(1)));
                float frameDuration = totalFrames / (float) Integer.parseInt(StringUtils.trim(record.get(2)));
                toReturn.put(showdownId, new FramesData(frameDuration, totalFrames));
            }
        }  catch (IOException e) {
            throw new GdxRuntimeException(e);
        }
        return toReturn;
    }

    /**
     * Builds one inner map per non-English language that has an abilities_<language>.csv file. A
     * language without a file gets no entry at all.
     */
    private ObjectMap<String, ObjectMap<String, String>> createAbilityTranslationData() {
        ObjectMap<String, ObjectMap<String, String>> translations = new ObjectMap<>();

        for (String language: LanguageKeys.INSTANCE.getNON_ENGLISH()) {
            String path = "assets/i18n/abilities_" + language + ".csv";
            loadTranslationData(translations, language, path);
        }

        return translations;
    }

    /**
     * Same scheme as the ability data, but reads name_<language>.csv, with a singular prefix.
     */
    private ObjectMap<String, ObjectMap<String, String>> createNamesTranslationData() {
        ObjectMap<String, ObjectMap<String, String>> translations = new ObjectMap<>();

        for (String language: LanguageKeys.INSTANCE.getNON_ENGLISH()) {
            String path = "assets/i18n/name_" + language + ".csv";
            loadTranslationData(translations, language, path);
        }

        return translations;
    }

    /**
     * Reads a CSV with a header row from the internal files and maps each 'English Name' cell to
     * its 'Translated Name' cell, stored under the given language key. A missing file is skipped
     * without error, and a repeated English name keeps the last row's translation.
     */
    static void loadTranslationData(ObjectMap<String, ObjectMap<String, String>> translations, String language, String path) {
        if(Gdx.files.internal(path).exists()) {
            try (Reader in = Gdx.files.internal(path).reader("UTF-8")) {
                CSVParser records = CSVFormat.EXCEL.withHeader().parse(in);

                ObjectMap<String, String> translationMap = new ObjectMap<>();
                // The inner map is registered before it is filled, so if a row throws partway,
                // translations already holds a partially filled map for this language.
                translations.put(language, translationMap);

                for (CSVRecord record : records) {
                    // Looking a column up by name throws if the header row lacks that column.
                    translationMap.put(record.get("English Name"), record.get("Translated Name"));
                }
            } catch (IOException e) {
                throw new GdxRuntimeException(e);
            }
        }
    }

    public static class Parameter extends AssetLoaderParameters<PokemonDataWrapper> {
    }
}
