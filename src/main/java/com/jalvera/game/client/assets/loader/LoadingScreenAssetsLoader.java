/*
 * Loads the small set of textures and fonts shown on the loading screen into its own AssetManager
 * and serves them back by path. Callers run loadAssets, then finishLoading to block until
 * everything is in memory, then get. dispose releases every asset the manager holds. Under the
 * Chinese game locale every font request is answered with a single bitmap font.
 */
package com.jalvera.game.client.assets.loader;

import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.assets.loaders.TextureLoader;
import com.badlogic.gdx.assets.loaders.resolvers.InternalFileHandleResolver;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGeneratorLoader;
import com.badlogic.gdx.graphics.g2d.freetype.FreetypeFontLoader;
import com.jalvera.game.client.ui.dialogs.LocaleService;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public final class LoadingScreenAssetsLoader {

    public static final String LOADING_ASSETS = "assets/login/atlas/loading.atlas";
    private static final String PBO_CHINESE_18 = "assets/login/fonts/pbo-chinese-18.fnt";

    /**
     * A fresh manager owned by this object, so dispose here frees only the loading screen's
     * assets.
     */
    private final AssetManager assetManager = new AssetManager();

    @Inject
    public LoadingScreenAssetsLoader() {
    }

    public void loadAssets() {
        FileHandleResolver resolver = new InternalFileHandleResolver();

        assetManager.setLoader(FreeTypeFontGenerator.class, new FreeTypeFontGeneratorLoader(resolver));
        // The FreeType loader is registered only for the .ttf suffix, so .ttf fonts are generated
        // from parameters while .fnt files keep the default bitmap font loader.
        assetManager.setLoader(BitmapFont.class, ".ttf", new FreetypeFontLoader(resolver));

        TextureLoader.TextureParameter params = new TextureLoader.TextureParameter();
        // Linear filtering on both axes smooths the logo when it is drawn scaled.
        params.minFilter = Texture.TextureFilter.Linear;
        params.magFilter = Texture.TextureFilter.Linear;
        assetManager.load("assets/login/logo.png", Texture.class, params);
        assetManager.load(LOADING_ASSETS, TextureAtlas.class);

        assetManager.load("assets/ui/font/tauri.fnt", BitmapFont.class);
        assetManager.load(
            "assets/login/fonts/franklin_gothic_regular_28.ttf",
            BitmapFont.class,
            getFontParamsWithFilter("assets/login/fonts/franklin_gothic_regular_28.ttf", 28, Color.WHITE)
        );
        assetManager.load(
            "assets/login/fonts/franklin_gothic_regular.ttf",
            BitmapFont.class,
            getFontParamsWithFilter("assets/login/fonts/franklin_gothic_regular.ttf", 18, Color.WHITE)
        );
        assetManager.load(PBO_CHINESE_18, BitmapFont.class);
    }

    public <T> T get(String fileName, Class<T> type) {
        // Callers pass paths relative to "assets/", so "login/logo.png" resolves to the loaded
        // "assets/login/logo.png".
        String path = "assets/" + fileName;
        // Under "zh" any BitmapFont request, whatever name was passed, returns the pbo-chinese-18
        // font.
        if (type == BitmapFont.class && LocaleService.getGameLocaleKey().equals("zh")) {
            return assetManager.get(PBO_CHINESE_18, type);
        } else {
            return assetManager.get(path, type);
        }
    }

    public void finishLoading() {
        assetManager.finishLoading();
    }

    public void dispose() {
        assetManager.dispose();
    }

    /**
     * Builds FreeType parameters for a size and color; unlike the login loader's method of the
     * same name, it sets no filtering or mipmaps, leaving the libGDX defaults.
     */
    public FreetypeFontLoader.FreeTypeFontLoaderParameter getFontParamsWithFilter(String fileName, int size, Color color) {
        FreetypeFontLoader.FreeTypeFontLoaderParameter param = new FreetypeFontLoader.FreeTypeFontLoaderParameter();
        param.fontFileName = fileName;
        param.fontParameters.size = size;
        param.fontParameters.color = color;
        return param;
    }

}
