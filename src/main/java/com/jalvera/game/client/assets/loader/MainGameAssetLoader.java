/*
 * Registers the game's custom data loaders with one libGDX AssetManager, queues the startup assets
 * (atlases, textures, particle effects, data wrappers, fonts, audio), and then serves loaded
 * assets back to callers. loadAssets only enqueues work; the caller drives it by polling update
 * and getProgress each frame, or blocks with finishLoading. get returns assets once they are
 * loaded, but in the "zh" locale it swaps bitmap fonts for FontManager fonts, while
 * getFontIgnoringLanguage always reads the manager directly. Most parameter objects built here
 * share one no-op loaded callback. dispose tears down sound, the UI helpers and the manager
 * together.
 */
package com.jalvera.game.client.assets.loader;

import com.badlogic.gdx.assets.AssetLoaderParameters;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.BitmapFontLoader;
import com.badlogic.gdx.assets.loaders.ParticleEffectLoader;
import com.badlogic.gdx.assets.loaders.TextureAtlasLoader;
import com.badlogic.gdx.assets.loaders.TextureLoader;
import com.badlogic.gdx.assets.loaders.resolvers.InternalFileHandleResolver;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGeneratorLoader;
import com.badlogic.gdx.graphics.g2d.freetype.FreetypeFontLoader;
import com.jalvera.game.client.assets.ExpeditionModifierDataLoader;
import com.jalvera.game.client.assets.ExpeditionModifierDataWrapper;
import com.jalvera.game.client.assets.MapObjectiveDataLoader;
import com.jalvera.game.client.assets.MapObjectiveDataWrapper;
import com.jalvera.game.client.assets.data.AbilityTextDataWrapper;
import com.jalvera.game.client.assets.data.ChestDataWrapper;
import com.jalvera.game.client.assets.data.CrewLogoDataWrapper;
import com.jalvera.game.client.assets.data.FishingMilestonesDataWrapper;
import com.jalvera.game.client.assets.data.FlavorTextDataWrapper;
import com.jalvera.game.client.assets.data.ItemDataWrapper;
import com.jalvera.game.client.assets.data.MapMetadataDataWrapper;
import com.jalvera.game.client.assets.data.MountDataWrapper;
import com.jalvera.game.client.assets.data.MoveListDataWrapper;
import com.jalvera.game.client.assets.data.PickaxeSkinDataWrapper;
import com.jalvera.game.client.assets.data.PlayerStatisticsAndAchievementsDataWrapper;
import com.jalvera.game.client.assets.data.PokemonDataWrapper;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.ui.dialogs.LocaleService;
import com.jalvera.game.client.ui.dialogs.PokemonUIUtils;
import com.jalvera.game.client.ui.dialogs.UIUtils;
import com.jalvera.game.client.ui.dialogs.mood.MoodDataLoader;
import com.jalvera.game.client.ui.dialogs.mood.MoodDataWrapper;
import com.jalvera.game.client.util.FontManager;

/**
 * Utility class that holds the reference to the game's {@link AssetManager} and helps load assets (ie. textures, fonts, etc.)
 */
public class MainGameAssetLoader implements AssetLoader {

    /**
     * Shared by the atlas, texture, particle and FreeType font parameters below, so every one of
     * those loads reports to the same empty callback.
     */
    private static final PBOAssetLoadingCallback CALLBACK = new PBOAssetLoadingCallback();

    /**
     * Created with libGDX's default constructor, which resolves names as internal files; every
     * asset queued or fetched here lives in this one manager, and dispose releases them all
     * through it.
     */
    protected final AssetManager assetManager = new AssetManager();

    @Override
    public void loadAssets() {
        // One internal-file resolver, handed to every custom loader registered below.
        InternalFileHandleResolver fileResolver = new InternalFileHandleResolver();

        // Custom loaders are registered before any load call, because AssetManager.load fails for
        // a type that has no loader; this one also takes the stat description loader from
        // ClientModule.
        assetManager.setLoader(PlayerStatisticsAndAchievementsDataWrapper.class, new PlayerStatsDataLoader(fileResolver,
                ClientModule.getPlayerStatDescriptionDataLoader()));
        assetManager.setLoader(PokemonDataWrapper.class, new PokemonDataLoader(fileResolver));
        assetManager.setLoader(ItemDataWrapper.class, new ItemDataLoader(fileResolver));
        assetManager.setLoader(MoveListDataWrapper.class, new MoveDataLoader(fileResolver));
        assetManager.setLoader(AbilityTextDataWrapper.class, new AbilityTextDataLoader(fileResolver));
        assetManager.setLoader(MapMetadataDataWrapper.class, new MapsMetadataDataLoader(fileResolver));
        assetManager.setLoader(MountDataWrapper.class, new MountDataLoader(fileResolver));
        assetManager.setLoader(PickaxeSkinDataWrapper.class, new PickaxeSkinDataLoader(fileResolver));
        // Needed by the FreeType font loader, which requests a FreeTypeFontGenerator for the TTF
        // file as a dependency before it builds the font.
        assetManager.setLoader(FreeTypeFontGenerator.class, new FreeTypeFontGeneratorLoader(fileResolver));
        // Bound only to names ending in .ttf, so the .fnt fonts further down still go through
        // libGDX's default BitmapFontLoader.
        assetManager.setLoader(BitmapFont.class, ".ttf", new FreetypeFontLoader(fileResolver));
        // Crew data needs the skill tree and crew experience loaders from ClientModule in addition
        // to the resolver.
        assetManager.setLoader(CrewDataLoader.CrewDataWrapper.class, new CrewDataLoader(
                fileResolver,
                ClientModule.getSkillTreeDataLoader(),
                ClientModule.getCrewExperienceDataLoader()));
        assetManager.setLoader(CrewLogoDataWrapper.class, new CrewLogoDataLoader(fileResolver));
        assetManager.setLoader(MoodDataWrapper.class, new MoodDataLoader(fileResolver));
        // Chest data is parsed with the shared Gson instance from ClientModule.
        assetManager.setLoader(ChestDataWrapper.class, new ChestDataLoader(fileResolver, ClientModule.getGson()));
        assetManager.setLoader(TrackableQuestDataLoader.TrackableQuestDataWrapper.class, new TrackableQuestDataLoader(fileResolver));
        assetManager.setLoader(FlavorTextDataWrapper.class, new FlavorTextDataLoader(fileResolver));
        assetManager.setLoader(FishingMilestonesDataWrapper.class, new FishingMilestonesDataLoader(fileResolver));
        assetManager.setLoader(MapObjectiveDataWrapper.class, new MapObjectiveDataLoader(fileResolver));
        assetManager.setLoader(ExpeditionModifierDataWrapper.class, new ExpeditionModifierDataLoader(fileResolver));


        // Atlas: use with TextureAtlasLoader.TextureAtlasParameter parameter
        TextureAtlasLoader.TextureAtlasParameter atlasParameter = new TextureAtlasLoader.TextureAtlasParameter();
        // The same parameter object is passed to every atlas load below, so all the atlases share
        // its settings and callback.
        atlasParameter.loadedCallback = CALLBACK;
        // load only queues the asset; nothing is read until update or finishLoading runs.
        assetManager.load("assets//ui/modules/expeditions/expeditions.atlas", TextureAtlas.class, atlasParameter);
        assetManager.load("assets//ui/modules/playerparty/playerparty.atlas", TextureAtlas.class, atlasParameter);
        assetManager.load("assets//ui/modules/battle/battle.atlas", TextureAtlas.class, atlasParameter);
        assetManager.load("assets//ui/modules/commonv2.atlas", TextureAtlas.class, atlasParameter);
        assetManager.load("assets//ui/modules/pokedex/pokedex.atlas", TextureAtlas.class, atlasParameter);
        assetManager.load("assets/ui/ui.atlas", TextureAtlas.class, atlasParameter);
        assetManager.load("assets/ui/item/item_pack.atlas", TextureAtlas.class, atlasParameter);
        assetManager.load("assets/ui/item/donator_pack.atlas", TextureAtlas.class, atlasParameter);
        assetManager.load("assets/ui/game-pass/game-pass-icons.atlas", TextureAtlas.class, atlasParameter);
        assetManager.load("assets/ui/pokemon/pokemon-front-icons.atlas", TextureAtlas.class, atlasParameter);
        assetManager.load("assets/ui/pokemon/pokemon-front-shiny-icons.atlas", TextureAtlas.class, atlasParameter);
        assetManager.load("assets/ui/pokemon/icons.pack.atlas", TextureAtlas.class, atlasParameter);
        assetManager.load("assets/ui/shuffle_icons/shuffle-icons.atlas", TextureAtlas.class, atlasParameter);
        assetManager.load("assets/ui/achievements/achievements.atlas", TextureAtlas.class, atlasParameter);
        assetManager.load("assets//ui/modules/pokedex/pokedexV2.atlas", TextureAtlas.class, atlasParameter);
        // Queues one atlas per id in MOOD_FILES, named by that id; for example, an id of 3 gives
        // assets/ui/mood/3.atlas.
        for (Integer moodId : MOOD_FILES) {
            assetManager.load("assets/ui/mood/" + moodId + ".atlas", TextureAtlas.class, atlasParameter);
        }


        // Textures
        TextureLoader.TextureParameter textureParameter = new TextureLoader.TextureParameter();
        // Same pattern as the atlases: one shared parameter object for the three textures.
        textureParameter.loadedCallback = CALLBACK;
        assetManager.load("assets/ui/sprite/shadow.png", Texture.class, textureParameter);
        assetManager.load("assets/ui/map_change.png", Texture.class, textureParameter);
        assetManager.load("assets/ui/mood/mood_base.png", Texture.class, textureParameter);


        // Particles
        ParticleEffectLoader.ParticleEffectParameter particleParameters = createParticleParameters();
        // All particle effects share the parameter from createParticleParameters, so each one
        // resolves its images from the particles atlas.
        loadParticle(particleParameters, "assets/particles/Snowfall.p");
        loadParticle(particleParameters, "assets/particles/Rain.p");
        loadParticle(particleParameters, "assets/particles/Desert.p");
        loadParticle(particleParameters, "assets/particles/AutumnEffect.p");
        loadParticle(particleParameters, "assets/particles/volcanoash.p");
        loadParticle(particleParameters, "assets/particles/explosion.p");
        loadParticle(particleParameters, "assets/particles/halloween_pokemon.p");
        loadParticle(particleParameters, "assets/particles/grass.p");
        loadParticle(particleParameters, "assets/particles/cave.p");
        loadParticle(particleParameters, "assets/particles/rock_smash.p");
        loadParticle(particleParameters, "assets/particles/cut.p");

        loadParticle(particleParameters, "assets/particles/788_32.p");


        // Other
        assetManager.load("pokemonstats", PokemonDataWrapper.class);
        assetManager.load("assets/data/items.csv", ItemDataWrapper.class);
        // The mount loader declares items.csv as a dependency, so the manager loads the item data
        // before the mount data regardless of queue order.
        assetManager.load("mount", MountDataWrapper.class);
        assetManager.load("pickaxe_skin", PickaxeSkinDataWrapper.class);
        assetManager.load("assets/data/moves.json", MoveListDataWrapper.class);
        assetManager.load("assets/data/abilities", AbilityTextDataWrapper.class);
        assetManager.load("assets/achievement/achievement_data", PlayerStatisticsAndAchievementsDataWrapper.class);
        assetManager.load("maps_metadata", MapMetadataDataWrapper.class);
        assetManager.load("crew_data", CrewDataLoader.CrewDataWrapper.class);
        assetManager.load("trackable_quest_data", TrackableQuestDataLoader.TrackableQuestDataWrapper.class);
        assetManager.load("item/crew_logo_mapping.csv", CrewLogoDataWrapper.class);
        assetManager.load("assets/ui/mood/mood_data.csv", MoodDataWrapper.class);
        assetManager.load("chest_data", ChestDataWrapper.class);
        assetManager.load("flavor_text", FlavorTextDataWrapper.class);
        assetManager.load("assets/fishing_milestones", FishingMilestonesDataWrapper.class);
        assetManager.load("objectives_data", MapObjectiveDataWrapper.class);
        assetManager.load("expedition_modifiers_data", ExpeditionModifierDataWrapper.class);

        // Fonts
        assetManager.load("assets/ui/font/Vegur-Bold.ttf", BitmapFont.class, getFontParams("assets/ui/font/Vegur-Bold.ttf", 9, Color.WHITE));
        assetManager.load("assets/ui/font/Vegur-Bold_12.ttf", BitmapFont.class, getFontParams("assets/ui/font/Vegur-Bold.ttf", 12, Color.WHITE));
        assetManager.load("assets/ui/font/Vegur-Bold_blue.ttf", BitmapFont.class, getFontParams("assets/ui/font/Vegur-Bold.ttf", 9, Color.valueOf("#008aff")));
        assetManager.load("assets/ui/font/open_sans.ttf", BitmapFont.class, getFontParams("assets/ui/font/open_sans.ttf", 14, Color.WHITE));
        assetManager.load("assets/ui/font/Tahoma.ttf", BitmapFont.class, getFontParams("assets/ui/font/Tahoma.ttf", 10, Color.WHITE));
        assetManager.load("assets/ui/font/price_field.ttf", BitmapFont.class, getFontParams("assets/ui/font/price_field.ttf", 12, Color.WHITE));
        assetManager.load("assets/ui/font/dosis_trade_house.ttf", BitmapFont.class, getFontParams("assets/ui/font/dosis_trade_house.ttf", 12, Color.WHITE));
        assetManager.load("assets/ui/font/battle_level.ttf", BitmapFont.class, getFontParams("assets/ui/font/battle_level.ttf", 10, Color.WHITE));
        // Registered at 6 px, but outside the zh locale get returns a 12 px Dosis-Bold from
        // FontManager for this key instead.
        assetManager.load("assets/ui/font/Dosis-Bold.ttf", BitmapFont.class, getFontParams("assets/ui/font/Dosis-Bold.ttf", 6, Color.WHITE));
        assetManager.load("assets/ui/font/monospace.ttf", BitmapFont.class, getFontParams("assets/ui/font/monospace.ttf", 9, Color.WHITE));
        assetManager.load("assets/ui/font/monospace_12.ttf", BitmapFont.class, getFontParams("assets/ui/font/monospace_12.ttf", 14, Color.WHITE));
        assetManager.load("assets/ui/font/tc_fonts/tc_default_small.ttf", BitmapFont.class, getFontParams("assets/ui/font/tc_fonts/tc_default_small.ttf", 9, Color.WHITE));
        assetManager.load("assets/ui/font/tc_fonts/tc_default_12.ttf", BitmapFont.class, getFontParams("assets/ui/font/tc_fonts/tc_default_12.ttf", 12, Color.WHITE));
        assetManager.load("assets/ui/font/tc_fonts/tc_default_medium.ttf", BitmapFont.class, getFontParams("assets/ui/font/tc_fonts/tc_default_medium.ttf", 16, Color.WHITE));
        assetManager.load("assets/ui/font/tc_fonts/tc_default_large.ttf", BitmapFont.class, getFontParams("assets/ui/font/tc_fonts/tc_default_large.ttf", 20, Color.WHITE));
        assetManager.load("assets/ui/font/tc_fonts/tc_default_large_mc.ttf", BitmapFont.class, getFontParams("assets/ui/font/tc_fonts/tc_default_large_mc.ttf", 20, Color.WHITE));

        // Bitmap Font
        assetManager.load("assets/ui/font/audiowide_12_outline.fnt", BitmapFont.class);
        assetManager.load("assets/ui/font/fredoka_speech.fnt", BitmapFont.class);
        assetManager.load("assets/ui/font/audiowide_outline.fnt", BitmapFont.class);
        assetManager.load("assets/ui/font/audio_wide_26.fnt", BitmapFont.class);
        assetManager.load("assets/ui/font/audio_wide_30.fnt", BitmapFont.class);

        BitmapFontLoader.BitmapFontParameter fontParameter = new BitmapFontLoader.BitmapFontParameter();
        fontParameter.genMipMaps = true;
        fontParameter.magFilter = Texture.TextureFilter.Nearest;
        fontParameter.minFilter = Texture.TextureFilter.MipMap;


        // Music and Sounds
        assetManager.load("assets/sound/sfx/others/levelup.mp3", Music.class);
        assetManager.load("assets/sound/sfx/others/heal.mp3", Music.class);

        // Queues battle1.mp3 through battle8.mp3; both bounds are inclusive, so eight tracks.
        for (int i = 1; i <= 8; i++) {
            assetManager.load("assets/sound/battle/battle" + i + ".mp3", Music.class);
        }

    }

    /**
     * Thin wrapper so that each particle load reuses the caller's parameter object.
     */
    private void loadParticle(ParticleEffectLoader.ParticleEffectParameter particleParameters, String filePath) {
        assetManager.load(filePath, ParticleEffect.class, particleParameters);
    }

    @Override
    public <T> T loadAsset(String fileName, Class<T> type) {
        // Fast path: an asset that is already loaded is returned without touching the queue.
        if (assetManager.isLoaded(fileName)) {
            return assetManager.get(fileName, type);
        } else {
            // Otherwise the asset is queued and the call blocks. finishLoading waits for the whole
            // queue, so any startup assets still pending are loaded in the same call.
            assetManager.load(fileName, type);
            assetManager.finishLoading();
            return assetManager.get(fileName, type);
        }
    }

    @Override
    public <T> T loadAsset(String fileName, Class<T> type, AssetLoaderParameters<T> assetLoaderParameters) {
        // If the asset is already loaded, assetLoaderParameters is ignored and the existing
        // instance comes back unchanged.
        if (assetManager.isLoaded(fileName)) {
            return assetManager.get(fileName, type);
        } else {
            assetManager.load(fileName, type, assetLoaderParameters);
            assetManager.finishLoading();
            return assetManager.get(fileName, type);
        }
    }

    @Override
    public void dispose() {
        // Sound and the UI helpers are disposed before the manager. The manager's own dispose
        // releases every asset it loaded and stops its loading.
        ClientModule.getSoundManager().dispose();
        PokemonUIUtils.dispose();
        UIUtils.dispose();
        assetManager.dispose();
    }

    @Override
    public <T> T get(String fileName, Class<T> type) {
        // In the Chinese locale every bitmap font is replaced by Noto Sans SC
        if (type == BitmapFont.class) {
            // Every BitmapFont request in zh returns a FontManager font. tc_default_12 and any
            // unlisted name map to size 12, audio_wide_26 maps to 26, and the speech and outline
            // fonts map to 16; for example, a request for Tahoma.ttf yields the 12 px font.
            if (LocaleService.getGameLocaleKey().equals("zh")) {
                FontManager fontManager = FontManager.getInstance();
                switch (fileName) {
                    case "assets/ui/font/tc_fonts/tc_default_12.ttf":
                        return (T) fontManager.getFont("assets/ui/font/NotoSansSC-Regular.otf", 12);
                    case "assets/ui/font/audio_wide_26.fnt":
                        return (T) fontManager.getFont("assets/ui/font/NotoSansSC-Regular.otf", 26);
                    case "assets/ui/font/fredoka_speech.fnt":
                    case "assets/ui/font/audiowide_outline.fnt":
                        return (T) fontManager.getFont("assets/ui/font/NotoSansSC-Regular.otf", 16);
                    default:
                        return (T) fontManager.getFont("assets/ui/font/NotoSansSC-Regular.otf", 12);
                }
            }
            // Outside zh, only this key is redirected to FontManager, at 12 px instead of the 6 px
            // queued in loadAssets; all other fonts fall through to the manager.
            if (fileName.equals("assets/ui/font/Dosis-Bold.ttf")) {
                return (T) FontManager.getInstance().getFont("assets/ui/font/Dosis-Bold.ttf", 12);
            }
        }

        // Other types and fonts come straight from the manager, which throws if the name has not
        // finished loading.
        return assetManager.get(fileName, type);
    }

    /**
     * gets the font from the asset manager ignoring language overrides
     * @param fileName the file path of the font
     * @return the bitmap font independent of the current game language
     */
    @Override
    public BitmapFont getFontIgnoringLanguage(String fileName) {
        // Skips both the zh substitution and the Dosis-Bold redirect that get applies.
        return assetManager.get(fileName, BitmapFont.class);
    }

    @Override
    public boolean update() {
        // Advances loading by one step and returns true once every queued asset is loaded, so
        // callers poll it each frame.
        return assetManager.update();
    }

    @Override
    public float getProgress() {
        // Fraction of queued assets loaded so far, from 0 to 1.
        return assetManager.getProgress();
    }

    @Override
    public void finishLoading() {
        // Blocks until the queue is empty.
        assetManager.finishLoading();
    }

    @Override
    public FreetypeFontLoader.FreeTypeFontLoaderParameter getFontParams(String fileName, int fontHeight, Color fontColor) {
        // fileName goes into fontFileName, the TTF the generator reads, while the key given to
        // load names the resulting font. size is in pixels, and color tints the generated glyphs.
        FreetypeFontLoader.FreeTypeFontLoaderParameter params = new FreetypeFontLoader.FreeTypeFontLoaderParameter();
        params.fontFileName = fileName;
        params.fontParameters.size = fontHeight;
        params.fontParameters.color = fontColor;
        params.loadedCallback = CALLBACK;
        // AutoSlight hinting is applied to every font built from these parameters.
        params.fontParameters.hinting = FreeTypeFontGenerator.Hinting.AutoSlight;
        return params;
    }

    public BitmapFontLoader.BitmapFontParameter getFontWithPackedUIParams() {
        BitmapFontLoader.BitmapFontParameter fontParameter = new BitmapFontLoader.BitmapFontParameter();
        // Tells the BitmapFontLoader to take the font's page images from regions of ui.atlas
        // instead of separate image files.
        fontParameter.atlasName = "assets/ui/ui.atlas";
        fontParameter.loadedCallback = CALLBACK;
        return fontParameter;
    }

    /**
     * Creates particle parameters that use the shared particle atlas and the shared loaded callback.
     *
     * @return A {@link ParticleEffectLoader.ParticleEffectParameter} instance with the shared loaded callback
     */
    public static ParticleEffectLoader.ParticleEffectParameter createParticleParameters() {
        ParticleEffectLoader.ParticleEffectParameter parameter = new ParticleEffectLoader.ParticleEffectParameter();
        // Each effect's image names are looked up in this atlas.
        parameter.atlasFile = "assets/particles/particles.atlas";
        parameter.loadedCallback = CALLBACK;
        return parameter;
    }

    /**
     * A no-op {@link AssetLoaderParameters.LoadedCallback} shared by all asset parameters.
     */
    private static class PBOAssetLoadingCallback implements AssetLoaderParameters.LoadedCallback {
        /**
         * Runs after each load that carries this callback; the empty body leaves loading
         * unchanged.
         */
        @Override
        public void finishedLoading(AssetManager assetManager, String fileName, Class type) {
        }
    }
}
