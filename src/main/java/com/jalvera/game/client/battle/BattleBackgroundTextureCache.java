/*
 * Loads battle background textures by numeric id into a small insertion-ordered cache, disposing
 * the eldest texture when the cache grows too large; ids with no image file fall back to
 * background 2.
 */
package com.jalvera.game.client.battle;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.jalvera.game.client.ui.screens.MainGameScreen;

import java.util.LinkedHashMap;
import java.util.Map;

public class BattleBackgroundTextureCache {

    private static final String BASE_PATH = "assets/ui/battle/backgroundsv2/%d.png";

    private final Map<String, Texture> backgroundTextureCache = new LinkedHashMap<String, Texture>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Texture> eldest) {
            // Checked after each put, so size() already counts the new entry: on mobile the second
            // insert evicts the first, leaving one texture cached, while elsewhere at most four
            // stay.
            if(size() >= (MainGameScreen.isMobile() ? 2 : 5)) {
                eldest.getValue().dispose();
                return true;
            }
            return super.removeEldestEntry(eldest);
        }
    };

    BattleBackgroundTextureCache() {

    }

    public Texture get(int backgroundId) {
        String path = String.format(BASE_PATH, backgroundId);
        // A hit does not reorder the map, so eviction follows insertion order rather than use.
        if(backgroundTextureCache.containsKey(path)) {
            return backgroundTextureCache.get(path);
        }

        // Fall back to background 2 when the requested one doesn't exist
        Texture toCacheAndReturn;
        if(!Gdx.files.internal(path).exists()) {
            toCacheAndReturn =  new Texture(String.format(BASE_PATH, 2));
        } else {
            toCacheAndReturn = new Texture(path);
        }
        // A fallback is cached under the requested path, so each missing id holds its own copy of
        // background 2.
        backgroundTextureCache.put(path, toCacheAndReturn);
        return toCacheAndReturn;
    }
}
