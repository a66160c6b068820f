/*
 * Loads and serves the login screen's assets through its own AssetManager: the item table,
 * FreeType fonts at several sizes, Chinese bitmap fonts and the login atlas. loadAssets queues
 * everything, and callers then either poll update and getProgress or block in finishLoading before
 * asking for assets. get redirects font requests to a Chinese bitmap font when the game locale is
 * "zh", while getFontIgnoringLanguage returns the named font in every locale. Loading further
 * assets on demand is refused with UnsupportedOperationException.
 */
package com.jalvera.game.client.assets.loader;

import com.badlogic.gdx.assets.AssetLoaderParameters;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.BitmapFontLoader;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.assets.loaders.resolvers.InternalFileHandleResolver;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGeneratorLoader;
import com.badlogic.gdx.graphics.g2d.freetype.FreetypeFontLoader;
import com.jalvera.game.client.assets.data.ItemDataWrapper;
import com.jalvera.game.client.ui.dialogs.LocaleService;

import java.util.Arrays;

public class LoginScreenAssetLoader implements AssetLoader {

    /**
     * Only a prefix; a size and ".fnt" are appended, giving for example
     * "assets/login/fonts/pbo-chinese-18.fnt".
     */
    private static final String PBO_CHINESE_FONT_FILE_FORMAT = "assets/login/fonts/pbo-chinese";

    private final AssetManager assetManager = new AssetManager();

    @Override
    public void loadAssets() {
        FileHandleResolver resolver = new InternalFileHandleResolver();

        assetManager.setLoader(FreeTypeFontGenerator.class, new FreeTypeFontGeneratorLoader(resolver));
        // Registered for .ttf only, so the .ttf font loads below are generated by FreeType while
        // the Chinese .fnt files use the default bitmap font loader.
        assetManager.setLoader(BitmapFont.class, ".ttf", new FreetypeFontLoader(resolver));
        // Lets this manager build an ItemDataWrapper from items.csv through the item data loader.
        assetManager.setLoader(ItemDataWrapper.class, new ItemDataLoader(new InternalFileHandleResolver()));

        assetManager.load("assets/data/items.csv", ItemDataWrapper.class);

        assetManager.load(
            "assets/ui/font/open_sans_bold.ttf",
            BitmapFont.class,
            getFontParams("assets/ui/font/open_sans_bold.ttf", 12, Color.WHITE)
        );
        assetManager.load(
            "assets/ui/font/open_sans_bold.ttf",
            BitmapFont.class,
            getFontParams("assets/ui/font/open_sans_bold.ttf", 9, Color.WHITE)
        );
        assetManager.load(
            "assets/ui/font/open_sans_bold.ttf",
            BitmapFont.class,
            getFontParams("assets/ui/font/open_sans_bold.ttf", 9, Color.WHITE)
        );
        assetManager.load(
            "assets/login/fonts/franklin_gothic_regular.ttf",
            BitmapFont.class,
            getFontParamsWithFilter("assets/login/fonts/franklin_gothic_regular.ttf", 18, Color.WHITE)
        );
        assetManager.load(
            "assets/login/fonts/franklin_gothic_regular_28.ttf",
            BitmapFont.class,
            getFontParamsWithFilter("assets/login/fonts/franklin_gothic_regular_28.ttf", 28, Color.WHITE)
        );
        assetManager.load(
            "assets/login/fonts/franklin_gothic_regular_42.ttf",
            BitmapFont.class,
            getFontParamsWithFilter("assets/login/fonts/franklin_gothic_regular_42.ttf", 42, Color.WHITE)
        );
        assetManager.load(
            "assets/login/fonts/franklin_gothic_regular_58.ttf",
            BitmapFont.class,
            getFontParamsWithFilter("assets/login/fonts/franklin_gothic_regular_58.ttf", 58, Color.WHITE)
        );

        // The Chinese bitmap fonts share these mipmap settings, matching the filtering that
        // getFontParamsWithFilter gives the Franklin Gothic fonts.
        BitmapFontLoader.BitmapFontParameter param = new BitmapFontLoader.BitmapFontParameter();
        param.genMipMaps = true;
        param.magFilter = Texture.TextureFilter.Nearest;
        param.minFilter = Texture.TextureFilter.MipMap;
        // Queues the three Chinese sizes, 18, 28 and 58, that get maps font requests onto.
        for (Integer size : Arrays.asList(18, 28, 58)) {
            assetManager.load(getChineseFontFilenameForSize(size), BitmapFont.class, param);
        }

        assetManager.load(LOGIN_ASSETS, TextureAtlas.class);
    }

    private String getChineseFontFilenameForSize(Integer size) {
        return PBO_CHINESE_FONT_FILE_FORMAT + "-" + size + ".fnt";
    }

    @Override
    public void dispose() {
        assetManager.dispose();
    }

    @Override
    public <T> T get(String fileName, Class<T> type) {
        // Under "zh" a font request is answered by size: the 28 and 42 names map to the 28 font,
        // the 58 name to the 58 font, and any other name, such as the open_sans_bold fonts, to the
        // 18 font.
        if (type == BitmapFont.class && LocaleService.getGameLocaleKey().equals("zh")) {
            switch (fileName) {
                case "assets/login/fonts/franklin_gothic_regular_28.ttf":
                    return assetManager.get(getChineseFontFilenameForSize(28), type);
                case "assets/login/fonts/franklin_gothic_regular_42.ttf":
                    // no 42 size Chinese font is loaded, use the 28 one
                    return assetManager.get(getChineseFontFilenameForSize(28), type);
                case "assets/login/fonts/franklin_gothic_regular_58.ttf":
                    return assetManager.get(getChineseFontFilenameForSize(58), type);
                default:
                    return assetManager.get(getChineseFontFilenameForSize(18), type);
            }
        } else {
            // Other locales, "es" too, get the font asked for, at its own size.
            return assetManager.get(fileName, type);
        }
    }

    @Override
    public BitmapFont getFontIgnoringLanguage(String fileName) {
        // Skips the locale check and returns the named font even under "zh".
        return assetManager.get(fileName, BitmapFont.class);
    }

    @Override
    public boolean update() {
        // Advances loading for up to 100 ms per call and returns true only once every queued asset
        // is loaded, so it can be called once per frame.
        return assetManager.update(100);
    }

    @Override
    public float getProgress() {
        // Fraction of the queued assets loaded so far, from 0 to 1.
        return assetManager.getProgress();
    }

    @Override
    public <T> T loadAsset(String assetName, Class<T> clazz) {
        throw new UnsupportedOperationException("Load asset is not supported in login screen asset manager.");
    }

    @Override
    public <T> T loadAsset(String soundName, Class<T> clazz, AssetLoaderParameters<T> parameters) {
        throw new UnsupportedOperationException("Load asset is not supported in login screen asset manager.");
    }

    @Override
    public void finishLoading() {
        assetManager.finishLoading();
    }

    @Override
    public FreetypeFontLoader.FreeTypeFontLoaderParameter getFontParams(String fileName, int size, Color color) {
        FreetypeFontLoader.FreeTypeFontLoaderParameter param = new FreetypeFontLoader.FreeTypeFontLoaderParameter();
        param.fontFileName = fileName;
        param.fontParameters.size = size;
        param.fontParameters.color = color;
        // Sets only full auto-hinting; no filtering or mipmaps are set, so these fonts use the
        // libGDX defaults.
        param.fontParameters.hinting = FreeTypeFontGenerator.Hinting.AutoFull;
        return param;
    }

    public FreetypeFontLoader.FreeTypeFontLoaderParameter getFontParamsWithFilter(String fileName, int size, Color color) {
        FreetypeFontLoader.FreeTypeFontLoaderParameter param = new FreetypeFontLoader.FreeTypeFontLoaderParameter();
        param.fontFileName = fileName;
        param.fontParameters.size = size;
        param.fontParameters.color = color;
        // Mipmaps with the MipMap min filter let the font shrink smoothly, while the Nearest mag
        // filter keeps pixels hard when it is magnified.
        param.fontParameters.genMipMaps = true;
        param.fontParameters.magFilter = Texture.TextureFilter.Nearest;
        param.fontParameters.minFilter = Texture.TextureFilter.MipMap;
        param.fontParameters.hinting = FreeTypeFontGenerator.Hinting.AutoFull;
        return param;
    }

}
