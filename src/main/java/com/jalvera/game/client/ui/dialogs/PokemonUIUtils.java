/*
 * Static helpers that turn Pokédex numbers, names and showdown ids into sprites, icons and
 * translated text. They read from data wrappers and the asset loader, which are fetched from the
 * injector when the class loads, so those assets must already be loaded before any method here is
 * first called. Static sprite textures go through a size-capped cache keyed by file path. When a
 * sprite file is missing from internal, external and local storage, a shared placeholder is
 * returned and a download request is sent once per Pokédex number. Animated sprites share texture
 * providers through a second cache with time-based eviction, and dispose() releases the textures
 * held by both caches.
 */
package com.jalvera.game.client.ui.dialogs;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisTable;
import com.jalvera.common.data.NatureService;
import com.jalvera.common.data.PokemonData;
import com.jalvera.common.data.PokemonType;
import com.jalvera.game.client.assets.data.AbilityTextDataWrapper;
import com.jalvera.game.client.assets.data.FlavorTextDataWrapper;
import com.jalvera.game.client.assets.data.PokemonDataWrapper;
import com.jalvera.game.client.assets.data.PokemonFrameData;
import com.jalvera.game.client.assets.data.PokemonSpriteCacheKey;
import com.jalvera.game.client.assets.data.WorldBossFrameData;
import com.jalvera.game.client.assets.loader.AssetLoader;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.ui.screens.MainGameScreen;
import com.jalvera.game.client.ui.widget.AnimatedPokemonTextureProvider;
import com.jalvera.game.client.ui.widget.DownloadableAnimatedPokemonImage;
import com.jalvera.game.client.ui.widget.PokemonIconTextureRegionDrawable;
import com.jalvera.game.client.ui.widget.PokemonVisImage;
import com.jalvera.game.client.util.Optional;

import de.golfgl.gdxgameanalytics.GameAnalytics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class PokemonUIUtils {

    /**
     * Sprite path templates; each %s is filled with a showdown id, so the file name matches the id
     * exactly.
     */
    public static final String FRONT_PACK = "assets/pokemon-sprites/front/%s.png";
    public static final String BACK_PACK = "assets/pokemon-sprites/back/%s.png";
    private static final String FRONT_PACK_SHINY = "assets/pokemon-sprites/front-shiny/%s.png";
    private static final String BACK_PACK_SHINY = "assets/pokemon-sprites/back-shiny/%s.png";
    /**
     * This doubles as the static cache key for the placeholder sprite, so every failed load shares
     * one texture.
     */
    private static final String FALLBACK_SPRITE_KEY = "assets/pokemon-sprites/front/0.png";
    /**
     * These wrappers and the loader are resolved once, during class initialisation, and are never
     * looked up again.
     */
    private static final PokemonDataWrapper POKEMON_DATA_WRAPPER = ClientModule.getInjector().getMainAssetLoader().get("pokemonstats", PokemonDataWrapper.class);
    private static final AbilityTextDataWrapper ABILITY_TEXT_DATA_WRAPPER = ClientModule.getInjector().getMainAssetLoader().get("assets/data/abilities", AbilityTextDataWrapper.class);
    private static final FlavorTextDataWrapper FLAVOR_TEXT_DATA_WRAPPER = ClientModule.getInjector().getMainAssetLoader().get("flavor_text", FlavorTextDataWrapper.class);
    private static final AssetLoader ASSET_LOADER = ClientModule.getInjector().getMainAssetLoader();
    // Cache limits, lower on mobile
    private static final int MAX_ANIMATED_SIZE = MainGameScreen.isMobile() ? 20 : 35;
    /**
     * Both caps are read when the class loads, so changing the platform later has no effect on
     * them.
     */
    private static final int MAX_BASIC_SPRITE_SIZE = MainGameScreen.isMobile() ? 30 : 60;

    /**
     * Cache for animated Pokemon texture providers.
     * Uses pokémon-specific keys (based on showdown_id, front/back, shiny, alpha).
     * Once it reaches MAX_ANIMATED_SIZE, a stale entry is evicted before adding a new one;
     * see evictStaleOrOldestEntry.
     */
    private static final Map<PokemonSpriteCacheKey, AnimatedPokemonTextureProvider> ANIMATED_SPRITE_CACHE =
            new HashMap<>();
    /**
     * Textures dropped by the basic cache are not disposed at eviction time; they collect here and
     * are only disposed in dispose(), so this list grows with every eviction until then.
     */
    private static final List<Texture> EVICTED_SPRITE_TEXTURES = new ArrayList<>();
    /**
     * The default LinkedHashMap order is insertion order, not access order, so the entry evicted
     * is the one loaded earliest, even if it is still being read. The initial capacity of
     * MAX_BASIC_SPRITE_SIZE + 1 leaves room for the one extra entry that briefly exists before the
     * eldest is removed.
     */
    private static final Map<String, TextureRegion> POKEMON_SPRITE_CACHE = new LinkedHashMap<String, TextureRegion>(MAX_BASIC_SPRITE_SIZE + 1) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, TextureRegion> eldest) {
            // Trace on desktop with a cap of 60: the 61st put makes the size 61, so the
            // first-inserted path is removed and its texture is queued in EVICTED_SPRITE_TEXTURES.
            if (size() > MAX_BASIC_SPRITE_SIZE) {
                EVICTED_SPRITE_TEXTURES.add(eldest.getValue().getTexture());
                return true;
            }
            return super.removeEldestEntry(eldest);
        }
    };
    /**
     * getAssetDownloadUrl returns this list itself rather than a copy, so every caller shares and
     * can modify the same instance.
     */
    private static final List<String> ASSET_DOWNLOAD_BASE_URLS = new ArrayList<>();
    /**
     * Shared frame data for every Gen 5 animation request, used instead of per-species frame data.
     */
    public static final PokemonFrameData.FramesData GEN_5_EMPTY_FRAME_DATA =
            new PokemonFrameData.FramesData(0.1f, 1);
    /**
     * Stays null until setGameAnalytics is called; until then analytics events are dropped.
     */
    private static GameAnalytics gameAnalytics;
    /**
     * Pokédex numbers that already have a download request sent. Entries are only added, never
     * removed, so each number is requested at most once while the process runs.
     */
    private static final Set<Integer> FILES_ATTEMPTED = new HashSet<>();

    /**
     * Both the front and back sheets are resolved immediately, so a missing file costs one
     * fallback per side, but only one download request for the number.
     */
    public static PokemonImage getPokemonImage(int pokedexNumber, boolean isShiny, boolean alpha) {
        String showdownId = POKEMON_DATA_WRAPPER.getShowdownId(pokedexNumber);
        String frontFileName;
        String backFileName;
        if (isShiny) {
            frontFileName = String.format(FRONT_PACK_SHINY, showdownId);
            backFileName = String.format(BACK_PACK_SHINY, showdownId);
        } else {
            frontFileName = String.format(FRONT_PACK, showdownId);
            backFileName = String.format(BACK_PACK, showdownId);
        }

        PokemonVisImage frontImage = new PokemonVisImage(alpha, loadPokemonSpriteImage(frontFileName, pokedexNumber));
        PokemonVisImage backImage = new PokemonVisImage(alpha, loadPokemonSpriteImage(backFileName, pokedexNumber));
        return new PokemonImage(frontImage, backImage);
    }

    public static TextureRegion getPokemonTextureRegion(PokemonSpriteCacheKey key) {
        PokemonData dataByShowdownId = POKEMON_DATA_WRAPPER.getDataByShowdownId(key.getShowdownId());
        // A showdown id with no data gives -1 here. That value only affects the download request
        // key when the sprite file is missing.
        int pokedexNumber = dataByShowdownId == null ? -1 : dataByShowdownId.getPokedexNumber();
        if (key.isShiny()) {
            if (key.isBack()) {
                return loadPokemonSpriteImage(String.format(BACK_PACK_SHINY, key.getShowdownId()), pokedexNumber);
            }
            return loadPokemonSpriteImage(String.format(FRONT_PACK_SHINY, key.getShowdownId()), pokedexNumber);
        } else {
            if (key.isBack()) {
                return loadPokemonSpriteImage(String.format(BACK_PACK, key.getShowdownId()), pokedexNumber);
            }
            return loadPokemonSpriteImage(String.format(FRONT_PACK, key.getShowdownId()), pokedexNumber);
        }
    }

    /**
     * Storage is probed in the order internal, external, local, and the first one holding the file
     * wins. The cache is keyed by path alone, so once a path is cached from one storage it is
     * reused whatever storage holds it later.
     */
    private static TextureRegion loadPokemonSpriteImage(String fileName, int pokedexNumber) {
        if (UIUtils.isInternalFilePresent(fileName)) {
            if (!POKEMON_SPRITE_CACHE.containsKey(fileName)) {
                // The put can push out the eldest entry through removeEldestEntry. The new entry
                // cannot be the one removed, because the cap is at least 30.
                POKEMON_SPRITE_CACHE.put(fileName, new TextureRegion(new Texture(Gdx.files.internal(fileName))));
            }
            return POKEMON_SPRITE_CACHE.get(fileName);
        } else if (UIUtils.isExternalFilePresent(fileName)) {
            if (!POKEMON_SPRITE_CACHE.containsKey(fileName)) {
                POKEMON_SPRITE_CACHE.put(fileName, new TextureRegion(new Texture(Gdx.files.external(fileName))));
            }
            return POKEMON_SPRITE_CACHE.get(fileName);
        } else if (UIUtils.isLocalFilePresent(fileName)) {
            if (!POKEMON_SPRITE_CACHE.containsKey(fileName)) {
                POKEMON_SPRITE_CACHE.put(fileName, new TextureRegion(new Texture(Gdx.files.local(fileName))));
            }
            return POKEMON_SPRITE_CACHE.get(fileName);
        } else {
            // Nothing was found in any storage, so the shared placeholder is returned instead. It
            // is re-created if it was evicted earlier.
            if (!POKEMON_SPRITE_CACHE.containsKey(PokemonUIUtils.FALLBACK_SPRITE_KEY)) {
                POKEMON_SPRITE_CACHE.put(PokemonUIUtils.FALLBACK_SPRITE_KEY, new TextureRegion(new Texture(Gdx.files.internal(PokemonUIUtils.FALLBACK_SPRITE_KEY))));
            }
            if (!FILES_ATTEMPTED.contains(pokedexNumber)) {
                // The request is sent over TCP. Presumably a later call picks the sprite up from
                // external or local storage once it has been written there.
                ClientModule.getNetworkService().sendTcp(ClientModule.getMessageFactory().getPokemonStaticSpriteDownloadRequestMessage(pokedexNumber));
                FILES_ATTEMPTED.add(pokedexNumber);
            }
            return POKEMON_SPRITE_CACHE.get(PokemonUIUtils.FALLBACK_SPRITE_KEY);
        }
    }

    public static String getName(int pokedexNumber) {
        return POKEMON_DATA_WRAPPER.getName(pokedexNumber);
    }

    public static String getTranslatedName(int pokedexNumber) {
        return getTranslatedName(getName(pokedexNumber));
    }

    /**
     * The name is resolved to a Pokédex number first. Unknown names throw IllegalArgumentException
     * instead of yielding a placeholder.
     */
    public static PokemonImage getPokemonImage(String name, boolean isShiny, boolean alpha) {
        return POKEMON_DATA_WRAPPER.getData(name)
                .map(PokemonData::getPokedexNumber)
                .map(d -> getPokemonImage(d, isShiny, alpha))
                .orElseThrow(IllegalArgumentException::new);
    }

    /**
     * Which kind of image is returned depends on the current sprite style. STATIC always loads the
     * file. ANIMATION_GEN5 always animates, using the shared Gen 5 frame data. ANIMATION_3D
     * animates only when the data wrapper has frame data for the key, and otherwise falls back to
     * the static sprite. Any other style is static.
     */
    public static VisImage getAnimatedElseStaticSprite(int pokedexNumber, boolean isShiny, boolean alpha, PokemonImageType type) {
        String showdownId = getPokemonDataOrOptional(pokedexNumber).get().getShowdownId();

        SpriteStyle currentStyle = SpriteStyle.getCurrent();

        // For this branch, any type other than FRONT is treated as the back sheet.
        if (currentStyle == SpriteStyle.STATIC) {
            if (type == PokemonImageType.FRONT) {
                String fileName = isShiny ? String.format(FRONT_PACK_SHINY, showdownId) : String.format(FRONT_PACK, showdownId);
                return new PokemonVisImage(alpha, loadPokemonSpriteImage(fileName, pokedexNumber));
            } else {
                String fileName = isShiny ? String.format(BACK_PACK_SHINY, showdownId) : String.format(BACK_PACK, showdownId);
                return new PokemonVisImage(alpha, loadPokemonSpriteImage(fileName, pokedexNumber));
            }
        }

        if (currentStyle == SpriteStyle.ANIMATION_GEN5) {
            // The key includes back, shiny and alpha, so each combination for the same species
            // gets its own cached provider.
            PokemonSpriteCacheKey key = new PokemonSpriteCacheKey(showdownId, type == PokemonImageType.BACK, isShiny, alpha);
            return getAnimatedImage(key, GEN_5_EMPTY_FRAME_DATA);
        }

        if (currentStyle == SpriteStyle.ANIMATION_3D) {
            PokemonSpriteCacheKey key = new PokemonSpriteCacheKey(showdownId, type == PokemonImageType.BACK, isShiny, alpha);
            PokemonFrameData.FramesData frameData = POKEMON_DATA_WRAPPER.getFrameData(key);
            if (frameData != null) {
                return getAnimatedImage(key, frameData);
            }
            // Fall back to static sprite if no frame data exists
            return getStaticImage(pokedexNumber, isShiny, alpha, type, showdownId);
        }

        // Fallback to static sprites for any unhandled case
        return getStaticImage(pokedexNumber, isShiny, alpha, type, showdownId);
    }

    /**
     * Creates a static image for the Pokemon.
     */
    private static VisImage getStaticImage(int pokedexNumber, boolean isShiny, boolean alpha, PokemonImageType type, String showdownId) {
        String fileName;
        if (isShiny) {
            // Only FRONT selects the front sheet; every other type loads the back sheet.
            fileName = (type == PokemonImageType.FRONT) ? String.format(FRONT_PACK_SHINY, showdownId) : String.format(BACK_PACK_SHINY, showdownId);
        } else {
            fileName = (type == PokemonImageType.FRONT) ? String.format(FRONT_PACK, showdownId) : String.format(BACK_PACK, showdownId);
        }
        return new PokemonVisImage(alpha, loadPokemonSpriteImage(fileName, pokedexNumber));
    }

    /**
     * This delegates to the same check as useAnimatedSprites, so the two always return the same
     * value, including for the Gen 5 style.
     */
    public static boolean use3dSprites() {
        return SpriteStyle.isAnimated();
    }

    public static SpriteStyle getSpriteStyle() {
        return SpriteStyle.getCurrent();
    }

    public static boolean useAnimatedSprites() {
        return SpriteStyle.isAnimated();
    }

    /**
     * Atlas regions are named by the decimal id. An id without a region falls back to the region
     * named "250".
     */
    public static VisImage getShuffleIconImage(int pokemonId) {
        TextureAtlas.AtlasRegion region = ASSET_LOADER.get("assets/ui/shuffle_icons/shuffle-icons.atlas", TextureAtlas.class).findRegion(String.valueOf(pokemonId));
        if (region != null) {
            return new VisImage(region);
        } else {
            return new VisImage(ASSET_LOADER.get("assets/ui/shuffle_icons/shuffle-icons.atlas", TextureAtlas.class).findRegion(String.valueOf(250)));
        }
    }

    public static TextureRegionDrawable getShuffleIconDrawable(int pokemonId) {
        TextureAtlas.AtlasRegion region = ASSET_LOADER.get("assets/ui/shuffle_icons/shuffle-icons.atlas", TextureAtlas.class).findRegion(String.valueOf(pokemonId));
        if (region != null) {
            return new TextureRegionDrawable(region);
        } else {
            return new TextureRegionDrawable(ASSET_LOADER.get("assets/ui/shuffle_icons/shuffle-icons.atlas", TextureAtlas.class).findRegion(String.valueOf(250)));
        }
    }

    /**
     * Unlike the two methods above, this has no fallback region, so a missing id passes null into
     * the drawable.
     */
    public static TextureRegionDrawable getShuffleIconRegion(int logoId) {
        TextureAtlas.AtlasRegion region = ASSET_LOADER.get("assets/ui/shuffle_icons/shuffle-icons.atlas", TextureAtlas.class).findRegion(String.valueOf(logoId));
        return new TextureRegionDrawable(region);
    }

    /**
     * A provider is shared by every image created for the same key; each call still wraps it in a
     * new image widget. The eviction attempt runs before the put and may remove nothing, so the
     * cache can go above MAX_ANIMATED_SIZE.
     */
    private static VisImage getAnimatedImage(PokemonSpriteCacheKey key, PokemonFrameData.FramesData frameData) {
        AnimatedPokemonTextureProvider provider = ANIMATED_SPRITE_CACHE.get(key);
        if (provider == null) {
            Gdx.app.log("PokemonUIUtils", "Creating new AnimatedPokemonTextureProvider for: " + key.getShowdownId() + " (Cache size: " + ANIMATED_SPRITE_CACHE.size() + ")");
            if (ANIMATED_SPRITE_CACHE.size() >= MAX_ANIMATED_SIZE) {
                evictStaleOrOldestEntry();
            }
            provider = new AnimatedPokemonTextureProvider(key);
            ANIMATED_SPRITE_CACHE.put(key, provider);
        } else {
            Gdx.app.log("PokemonUIUtils", "Reusing cached AnimatedPokemonTextureProvider for: " + key.getShowdownId());
        }
        return new DownloadableAnimatedPokemonImage(key, frameData, provider);
    }

    /**
     * Evicts the first stale entry (>30s without access) found in the pokemon animation cache.
     * If none is stale, allows temporary cache growth to prevent evicting active textures,
     * unless the cache has grown beyond twice its limit, in which case the least recently
     * accessed entry is evicted.
     */
    private static void evictStaleOrOldestEntry() {
        // Desktop trace, cap 35, with nothing stale: at size 70 nothing is removed and the put
        // makes 71. At size 71 the oldest entry is removed and the put makes 71 again. The cache
        // therefore settles at 2 * MAX + 1 entries.
        PokemonSpriteCacheKey keyToRemove = null;
        PokemonSpriteCacheKey oldestKey = null;
        long oldestAccessTime = Long.MAX_VALUE;
        boolean foundStaleEntry = false;
        // HashMap iteration order is unspecified, so which stale entry is removed is arbitrary.
        // oldestKey covers only the entries scanned before a break, but it is only used when no
        // break happened, which means every entry was scanned.
        for (Map.Entry<PokemonSpriteCacheKey, AnimatedPokemonTextureProvider> entry : ANIMATED_SPRITE_CACHE.entrySet()) {
            AnimatedPokemonTextureProvider provider = entry.getValue();
            if (provider.isStale(30000)) {
                keyToRemove = entry.getKey();
                foundStaleEntry = true;
                break;
            }
            if (provider.getLastAccessTime() < oldestAccessTime) {
                oldestAccessTime = provider.getLastAccessTime();
                oldestKey = entry.getKey();
            }
        }
        // keyToRemove is non-null whenever foundStaleEntry is true. The removed provider is
        // disposed even though earlier images may still hold it.
        if (foundStaleEntry && keyToRemove != null) {
            AnimatedPokemonTextureProvider removed = ANIMATED_SPRITE_CACHE.remove(keyToRemove);
            if (removed != null) {
                Gdx.app.log("PokemonUIUtils", "Evicting stale texture provider for: " + keyToRemove.getShowdownId());
                removed.dispose();
            }
        } else {
            Gdx.app.log("PokemonUIUtils", "All cached textures are active (< 30s old), allowing temporary cache growth. Size: " + ANIMATED_SPRITE_CACHE.size());
            if (ANIMATED_SPRITE_CACHE.size() > MAX_ANIMATED_SIZE * 2 && oldestKey != null) {
                AnimatedPokemonTextureProvider removed = ANIMATED_SPRITE_CACHE.remove(oldestKey);
                if (removed != null) {
                    Gdx.app.log("PokemonUIUtils", "Force evicting oldest texture (cache too large): " + oldestKey.getShowdownId());
                    removed.dispose();
                }
            }
        }
    }

    public static PokemonData getData(int pokedexNumber) {
        return POKEMON_DATA_WRAPPER.getPokemonData(pokedexNumber);
    }

    public static Collection<PokemonData> getAll() {
        return POKEMON_DATA_WRAPPER.getAll();
    }

    /**
     * The shiny flag is passed along, but the lookup chain below selects regions only by showdown
     * id or name.
     */
    public static TextureRegionDrawable getPokemonIcon(int pokedexNum, boolean shiny, boolean alpha) {
        return getPokemonNewIcons(pokedexNum, shiny, alpha);
    }

    public static Optional<String> getPokemonFlavorTextData(String showdownId) {
        return FLAVOR_TEXT_DATA_WRAPPER.getDataTranslatedData(showdownId);
    }

    private static TextureRegionDrawable getPokemonIconsOldStyle(int pokedexNum, boolean shiny, boolean alpha) {
        TextureAtlas textureAtlas = ASSET_LOADER.get("assets/ui/pokemon/icons.pack.atlas", TextureAtlas.class);
        // The old atlas is searched by showdown id. If that misses, the region named "0" is used,
        // so this never returns a region-less drawable when "0" exists.
        TextureAtlas.AtlasRegion region = textureAtlas.findRegion(getShowdownId(pokedexNum));
        return new PokemonIconTextureRegionDrawable(alpha, new TextureRegion(region == null ? textureAtlas.findRegion("0") : region));
    }

    /**
     * The lookups run in order, and the first match wins: showdown id, lowercase name, lowercase
     * name without hyphens, then the old atlas. A name like "Ho-Oh" tries "ho-oh" and then "hooh".
     */
    public static TextureRegionDrawable getPokemonNewIcons(int pokedexNum, boolean shiny, boolean alpha) {
        TextureAtlas normalPokemonIconPack = ASSET_LOADER.get("assets/ui/pokemon/pokemon-front-icons.atlas", TextureAtlas.class);
        TextureRegion region = normalPokemonIconPack.findRegion(getShowdownId(pokedexNum));
        if (region != null) {
            return new PokemonIconTextureRegionDrawable(alpha, new TextureRegion(region));
        }
        // Locale.ENGLISH keeps lowercasing independent of the device locale, which matters for
        // letters such as 'I' in some locales.
        String name = getPokemonData(pokedexNum).getName().toLowerCase(Locale.ENGLISH);
        region = normalPokemonIconPack.findRegion(name); //try name
        if (region != null) {
            return new PokemonIconTextureRegionDrawable(alpha, new TextureRegion(region));
        }
        name = name.replaceAll("-", "");
        region = normalPokemonIconPack.findRegion(name); //try name with hyphens removed
        if (region != null) {
            return new PokemonIconTextureRegionDrawable(alpha, new TextureRegion(region));
        }
        return getPokemonIconsOldStyle(pokedexNum, false, alpha);
    }

    public static VisImage getTypeImage(PokemonType type) {
        // The region name comes from the enum constant: a constant named FIRE looks up
        // "fireTypeIcon".
        return new VisImage(UIUtils.getTextureRegion(type.name().toLowerCase(Locale.ENGLISH) + "TypeIcon"));
    }

    public static boolean isValidName(String name) {
        return POKEMON_DATA_WRAPPER.getData(name).isPresent();
    }

    public static TextureRegionDrawable getPokemonIcon(String name, boolean shiny, boolean alpha) {
        // Unknown names throw IllegalArgumentException through getPokemonData(String) before any
        // icon lookup.
        return getPokemonIcon(getPokemonData(name).getPokedexNumber(), shiny, alpha);
    }

    /**
     * The String lookup throws on a miss. The int variants return the wrapper's value directly or
     * wrap it with ofNullable, which allows for a null result.
     */
    public static PokemonData getPokemonData(String pokemonName) {
        return POKEMON_DATA_WRAPPER.getData(pokemonName).orElseThrow(IllegalArgumentException::new);
    }

    public static Optional<PokemonData> getPokemonDataOrOptional(String pokemonName) {
        return POKEMON_DATA_WRAPPER.getData(pokemonName);
    }

    public static Optional<PokemonData> getPokemonDataOrOptional(int pokedexNumber) {
        return Optional.ofNullable(POKEMON_DATA_WRAPPER.getPokemonData(pokedexNumber));
    }

    public static PokemonData getPokemonData(int pokedexNumber) {
        return POKEMON_DATA_WRAPPER.getPokemonData(pokedexNumber);
    }

    public static Texture getOverWorldWalkSheet(int pokdexNumber, boolean shiny) {
        // The number is zero-padded to three digits: 7 becomes "007", 42 becomes "042", and 1000
        // stays "1000".
        String number = (pokdexNumber < 10 ? "00" : (pokdexNumber < 100 ? "0" : "")) + pokdexNumber;
        try {
            // A new Texture is created on every call and kept in neither cache, so the caller owns
            // it and must dispose it; dispose() here will not release it.
            Texture texture = new Texture("assets/ui/sprite/overworld/" + (shiny ? "shiny/" : "normal/") + number + ".png");
            texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Nearest);
            return texture;
        } catch (Exception e) {
            return new Texture("assets/ui/sprite/overworld/empty.png");
        }
    }

    public static String getShowdownId(int pokedexNum) {
        // orElseThrow fails for numbers with no data, so callers must pass a known Pokédex number.
        return getPokemonDataOrOptional(pokedexNum).orElseThrow().getShowdownId();
    }

    public static WorldBossFrameData getWorldBossFrameDataMap(int worldBossId) {
        return POKEMON_DATA_WRAPPER.getWorldBossFrameDataMap(worldBossId);
    }

    public static List<String> getAssetDownloadUrl() {
        return ASSET_DOWNLOAD_BASE_URLS;
    }

    public static void sendDownloadAssetDataForAnalytics(String type, long timeTakenMs) {
        // Events are silently dropped until an analytics instance is set and reports itself
        // initialised.
        if (gameAnalytics == null || !gameAnalytics.isInitialized()) {
            return;
        }
        gameAnalytics.submitDesignEvent(type, timeTakenMs);
    }

    public static String getTranslatedName(String name) {
        return POKEMON_DATA_WRAPPER.getTranslatedName(name);
    }

    public static String getTranslatedAbilityName(String ability) {
        return POKEMON_DATA_WRAPPER.getTranslatedAbility(ability);
    }

    public static String getTranslatedNature(String nature) {
        // English skips the lookup entirely. In other locales, a missing nature or a missing
        // translation for the game locale key returns the input unchanged.
        if (LocaleService.isEnglish()) {
            return nature;
        }
        NatureService.Nature natureData = NatureService.getNature(nature);
        if (natureData != null) {
            Map<String, String> translatedNaturesMap = natureData.getTranslatedNaturesMap();
            String translatedNature = translatedNaturesMap.get(LocaleService.getGameLocaleKey());
            if (translatedNature != null) {
                return translatedNature;
            }
        }
        return nature;
    }

    /**
     * Shares the same cached fallback texture as failed sprite loads, so it can be evicted by
     * basic cache eviction like any other entry.
     */
    public static VisImage getMissingPokemonImage() {
        if (!POKEMON_SPRITE_CACHE.containsKey(PokemonUIUtils.FALLBACK_SPRITE_KEY)) {
            POKEMON_SPRITE_CACHE.put(PokemonUIUtils.FALLBACK_SPRITE_KEY, new TextureRegion(new Texture(Gdx.files.internal(PokemonUIUtils.FALLBACK_SPRITE_KEY))));
        }
        // The returned image shares the cached placeholder region, so its texture is disposed only
        // through eviction plus dispose(), never by the image itself.
        return new VisImage(POKEMON_SPRITE_CACHE.get(PokemonUIUtils.FALLBACK_SPRITE_KEY));
    }

    public static boolean hasDataForPokemonName(String pokemonName) {
        return POKEMON_DATA_WRAPPER.pokemonExistsWithName(pokemonName);
    }

    public static boolean hasDataForPokemonNameCaseInsensitive(String pokemonName) {
        return POKEMON_DATA_WRAPPER.pokemonExistsWithNameCaseInsensitive(pokemonName);
    }

    public static boolean hasDynamaxSprite(int worldBossId) {
        // This is true exactly when the data wrapper has world boss frame data for the id.
        return POKEMON_DATA_WRAPPER.getWorldBossFrameDataMap(worldBossId) != null;
    }

    public static String getTranslatedAbilityDescription(String ability) {
        return ABILITY_TEXT_DATA_WRAPPER.getTranslatedAbilityDescriptionOrElseShortDescription(ability);
    }

    public static VisTable createAbilityDescriptionTooltip(String ability) {
        return UIUtils.getInformationToolTip(getTranslatedAbilityDescription(ability));
    }

    /**
     * Providers, cached textures and deferred evicted textures are all disposed, but the two cache
     * maps keep their entries. Sprite requests after this call would return disposed textures, so
     * it belongs at shutdown.
     */
    public static void dispose() {
        // Dispose all cached animated Pokemon textures
        for (AnimatedPokemonTextureProvider provider : ANIMATED_SPRITE_CACHE.values()) {
            provider.dispose();
        }
        for (TextureRegion pokemonSpriteRegion : POKEMON_SPRITE_CACHE.values()) {
            pokemonSpriteRegion.getTexture().dispose();
        }
        for (Texture evictedTexture : EVICTED_SPRITE_TEXTURES) {
            evictedTexture.dispose();
        }
        EVICTED_SPRITE_TEXTURES.clear();
    }

    public static void setGameAnalytics(GameAnalytics gameAnalytics) {
        PokemonUIUtils.gameAnalytics = gameAnalytics;
    }

    /**
     * Holds the front and back images made in one getPokemonImage call. The package-private
     * constructor limits creation to this package.
     */
    public static class PokemonImage {

        private final PokemonVisImage front;
        private final PokemonVisImage back;

        PokemonImage(PokemonVisImage front, PokemonVisImage back) {
            this.front = front;
            this.back = back;
        }

        public PokemonVisImage getBack() {
            return back;
        }

        public PokemonVisImage getFront() {
            return front;
        }

    }

    /**
     * Other methods test for FRONT or for BACK explicitly, so adding a constant changes which
     * sheet those branches pick.
     */
    public enum PokemonImageType {
        BACK,
        FRONT
    }
}
