/*
 * Declares the asset keys the client loads and the operations an asset loading service must offer.
 * Every field is implicitly public static final, so its value is fixed when the interface is first
 * initialised. Most paths are built by prefixing ASSETS_BASE, while several data keys such as
 * CREW_DATA or MOUNTS are bare names rather than file paths. The declared methods take one of
 * these keys plus a Class to fetch or load an asset, with an overload that also accepts loader
 * parameters.
 */
package com.jalvera.game.client.assets.loader;

import com.badlogic.gdx.assets.AssetLoaderParameters;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.freetype.FreetypeFontLoader;
import com.jalvera.game.client.ui.screens.EventDataProvider;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public interface AssetLoader {
    /**
     * Root prefix shared by most paths below. ASSETS_UI_BASE and MOOD_PACK_DIR extend it, so
     * changing it moves every derived path.
     */
    String ASSETS_BASE = "assets/";
    String ASSETS_UI_BASE = ASSETS_BASE + "ui/";

    /**
     * Chosen once, when the interface is initialised. EventDataProvider.isHalloween() is read a
     * single time, so a later change in its result during the session does not switch the atlas.
     */
    String LOGIN_ASSETS = EventDataProvider.isHalloween() ? "assets/login/atlas/login_halloween.atlas" : "assets/login/atlas/login.atlas";
    String COMMON_V2 = "assets//ui/modules/commonv2.atlas";
    String POKEMON_ICON_PACK = "assets/ui/pokemon/icons.pack.atlas";
    String POKEMON_NORMAL_ICON_PACK = "assets/ui/pokemon/pokemon-front-icons.atlas";
    String POKEMON_SHINY_ICON_PACK = "assets/ui/pokemon/pokemon-front-shiny-icons.atlas";
    String PARTY_POKE_FONT = ASSETS_BASE + "ui/font/Vegur-Bold.ttf";
    /**
     * PARTY_POKE_FONT_BLUE and VEGUR_BOLD_12 hold the same string as PARTY_POKE_FONT, so all three
     * keys name one file and change together.
     */
    String PARTY_POKE_FONT_BLUE = PARTY_POKE_FONT;
    String VEGUR_BOLD_12 = PARTY_POKE_FONT;
    String OPEN_SANS_BOLD_SMALL = ASSETS_BASE + "ui/font/open_sans_bold.ttf";
    /**
     * Alias of OPEN_SANS_BOLD_SMALL; both keys resolve to the same font file.
     */
    String OPEN_SANS_BOLD = OPEN_SANS_BOLD_SMALL;
    String DOSIS_PRICE_FIELD = ASSETS_BASE + "ui/font/price_field.ttf";
    String UI = "assets/ui/ui.atlas";
    String SHUFFLE_ICON_NORMAL_BASE = "assets/ui/shuffle_icons/shuffle-icons.atlas";
    String EXPEDITIONS_ATLAS = "assets//ui/modules/expeditions/expeditions.atlas";
    String BATTLE_ATLAS = "assets//ui/modules/battle/battle.atlas";
    String PLAYER_PARTY_ATLAS = "assets//ui/modules/playerparty/playerparty.atlas";
    String POKEDEX_ATLAS = "assets//ui/modules/pokedex/pokedex.atlas";
    String POKEDEX_ATLAS_V2 = "assets//ui/modules/pokedex/pokedexV2.atlas";
    String MOOD_PACK_DIR = ASSETS_UI_BASE + "mood/";
    String MOOD_BASE = MOOD_PACK_DIR + "mood_base.png";
    String TAHOMA_FONT = ASSETS_BASE + "ui/font/Tahoma.ttf";
    String BATTLE_LOGS_FONT_LARGE = ASSETS_BASE + "ui/font/open_sans.ttf";
    String DOSIS_BOLD_FONT_CHAT = ASSETS_BASE + "ui/font/Dosis-Bold.ttf";
    String FREDOKA_SPEECH_FONT = ASSETS_BASE + "ui/font/fredoka_speech.fnt";
    String AUDIOWIDE_FONT = ASSETS_BASE + "ui/font/audiowide_outline.fnt";
    String SHADOW = ASSETS_BASE + "ui/sprite/shadow.png";
    String MAP_CHANGE = ASSETS_BASE + "ui/map_change.png";
    String ITEM_PACK = ASSETS_BASE + "ui/item/item_pack.atlas";
    String DONATOR_PACK = ASSETS_BASE + "ui/item/donator_pack.atlas";
    String ACHIEVEMENTS_ICON_PACK = ASSETS_BASE + "ui/achievements/achievements.atlas";
    String ACHIEVEMENT_DATA = ASSETS_BASE + "achievement/achievement_data";
    String MOOD_CONFIG_DATA = ASSETS_BASE + "ui/mood/mood_data.csv";
    String CREW_LOGOS_DATA = "item/crew_logo_mapping.csv";
    String TRAINER_CARD_TITLE_FONT_LARGE = ASSETS_BASE + "ui/font/tc_fonts/tc_default_large.ttf";
    String TRAINER_CARD_TITLE_FONT_LARGE_MULTI_COLOR = ASSETS_BASE + "ui/font/tc_fonts/tc_default_large_mc.ttf";
    String TRAINER_CARD_TITLE_FONT_MEDIUM = ASSETS_BASE + "ui/font/tc_fonts/tc_default_medium.ttf";
    String TRAINER_CARD_TITLE_FONT_SMALL = ASSETS_BASE + "ui/font/tc_fonts/tc_default_small.ttf";
    String TRAINER_CARD_TITLE_FONT_12 = ASSETS_BASE + "ui/font/tc_fonts/tc_default_12.ttf";
    String SHINY_POKEMON_PARTICLE = ASSETS_BASE + "particles/788_32.p";
    String SHINY_PARTICLE = ASSETS_BASE + "particles/explosion.p";
    String CUT_PARTICLE = ASSETS_BASE + "particles/cut.p";
    String ROCK_SMASH_PARTICLE = ASSETS_BASE + "particles/rock_smash.p";
    String GRASS_PARTICLE = ASSETS_BASE + "particles/grass.p";
    String CAVE_GRASS_PARTICLE = ASSETS_BASE + "particles/cave.p";
    String HALLOWEEN_PARTICLE = ASSETS_BASE + "particles/halloween_pokemon.p";
    String ITEMS = ASSETS_BASE + "data/items.csv";
    /**
     * These data keys are plain names without the ASSETS_BASE prefix, unlike the CSV and JSON
     * entries around them.
     */
    String CREW_DATA = "crew_data";
    String FLAVOR_DATA = "flavor_text";
    String POKEMON_DATA = "pokemonstats";
    String ABILITY_LIST = ASSETS_BASE + "data/abilities";
    String MOVE_LIST = ASSETS_BASE + "data/moves.json";
    String TRACKABLE_QUEST_DATA = "trackable_quest_data";
    String OBJECTIVE_DATA = "objectives_data";
    String CHEST_DATA = "chest_data";
    String EXPEDITION_MODIFIER_DATA = "expedition_modifiers_data";
    String MOUNTS = "mount";
    String GOTHIC_18 = ASSETS_BASE + "login/fonts/franklin_gothic_regular.ttf";
    String GOTHIC_28 = ASSETS_BASE + "login/fonts/franklin_gothic_regular_28.ttf";
    String GOTHIC_42 = ASSETS_BASE + "login/fonts/franklin_gothic_regular_42.ttf";
    String GOTHIC_58 = ASSETS_BASE + "login/fonts/franklin_gothic_regular_58.ttf";
    String GAME_PASS_PACK = ASSETS_BASE + "ui/game-pass/game-pass-icons.atlas";
    String FISHING_MILESTONES_DATA = ASSETS_BASE + "fishing_milestones";
    String SNOW_EFFECT = ASSETS_BASE + "particles/Snowfall.p";
    String DESERT_EFFECT = ASSETS_BASE + "particles/Desert.p";
    String LAVA_EFFECT = ASSETS_BASE + "particles/volcanoash.p";
    String RAIN_EFFECT = ASSETS_BASE + "particles/Rain.p";
    String AUTUMN_EFFECT = ASSETS_BASE + "particles/AutumnEffect.p";

    String AUDIOWIDE_12_OUTLINE_FONT = ASSETS_BASE + "ui/font/audiowide_12_outline.fnt";
    String AUDIOWIDE_26_FONT = ASSETS_BASE + "ui/font/audio_wide_26.fnt";
    String AUDIOWIDE_30_FONT = ASSETS_BASE + "ui/font/audio_wide_30.fnt";
    String DOSIS_BOLD_FONT_LEVEL = ASSETS_BASE + "ui/font/battle_level.ttf";
    String DOSIS_BOLD_FONT_TRADE_HOUSE = ASSETS_BASE + "ui/font/dosis_trade_house.ttf";
    /**
     * Same path as DOSIS_BOLD_FONT_CHAT, but built separately. DOSIS_BOLD_FONT_15 and
     * DOSIS_BOLD_FONT below are aliases of it.
     */
    String DOSIS_BOLD_SMALL_FONT = ASSETS_BASE + "ui/font/Dosis-Bold.ttf";
    String DOSIS_BOLD_FONT_15 = DOSIS_BOLD_SMALL_FONT;
    String DOSIS_BOLD_FONT = DOSIS_BOLD_SMALL_FONT;
    String MONOSPACE_LARGE_FONT = ASSETS_BASE + "ui/font/monospace.ttf";
    String MONOSPACE_LARGE_FONT_12 = ASSETS_BASE + "ui/font/monospace_12.ttf";
    /**
     * Filled once at interface initialisation by createMoodFiles with the 27 integers 1 through
     * 27.
     */
    Set<Integer> MOOD_FILES = createMoodFiles();
    String BATTLE_SOUND_BASE = ASSETS_BASE + "sound/battle/battle";
    String MAP_METADATA = "maps_metadata";
    String SOUND_AMBIENT_BASE = ASSETS_BASE + "sound/ambient/";
    String SOUND_CRY_BASE = ASSETS_BASE + "sound/pokemoncries/";
    String HEAL_SOUND = ASSETS_BASE + "sound/sfx/others/heal.mp3";
    String LEVEL_UP_SOUND = ASSETS_BASE + "sound/sfx/others/levelup.mp3";
    String PICKAXE_SKIN = "pickaxe_skin";

    /**
     * Static interface methods are not inherited by implementing classes, so callers must reach
     * this as AssetLoader.createMoodFiles(). Each call builds a fresh HashSet, which keeps no
     * order among the values.
     */
    static Set<Integer> createMoodFiles() {
        return new HashSet<>(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27));
    }

    /**
     * Builds FreeType loader parameters from a font key, a pixel size and a border colour. How
     * size and colour are applied is left to the implementing class.
     */
    FreetypeFontLoader.FreeTypeFontLoaderParameter getFontParams(String fontName, int fontSize, Color borderColor);

    BitmapFont getFontIgnoringLanguage(String fontName);

    void loadAssets();

    void finishLoading();

    <T> T get(String fileName, Class<T> type);

    void dispose();

    boolean update();

    float getProgress();

    <T> T loadAsset(String fileName, Class<T> type);

    <T> T loadAsset(String fileName, Class<T> type, AssetLoaderParameters<T> parameters);
}
