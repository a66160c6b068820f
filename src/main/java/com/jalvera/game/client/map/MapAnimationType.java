/*
 * Defines the door and building animations drawn on the map, one constant per sprite strip, each
 * with its closed-frame index, texture file name, X/Y draw offsets, frame duration and a sound
 * flag. createNewAnimation loads the strip once through the UIUtils texture cache, cuts it into
 * frames with splitTextures and wraps them in a libGDX Animation. dispose hands the texture back
 * to the cache's reference counter and clears the field, so the next createNewAnimation loads it
 * again. Some constants override splitTextures to cut a fixed number of frames and reverse their
 * order.
 */
package com.jalvera.game.client.map;

import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.jalvera.game.client.ui.dialogs.UIUtils;

import org.apache.commons.lang3.ArrayUtils;

enum MapAnimationType {
    MART(18, "mart_door", 32, -5,0.02f),
    PC(7, "pc_door", 32, 3, 0.04f),
    TWINLEAF(7, "twinleaf_town_door", 32, 0, 0.04f),
    SANDGEM_HOUSE(7, "sandgem_town_door", 32, 0, 0.04f),
    SANDGEM_LAB(9, "sandgem_lab_door", 32, 0, 0.03f),
    JUBILIFE_TV(8, "jubilife_tv_door", 32, 0, 0.03f),
    GYM(8, "gym_door", 32, 3, 0.03f),
    OREBURGH_HOUSE(10, "oreburgh_house_door", 32, 0, 0.03f),
    OREBURGH_HOUSE_2(8, "oreburgh_house_door_2", 32, 0, 0.03f),
    /**
     * The only constant that uses the six-argument constructor: it turns sound off and uses a
     * wider X offset of 96 (32*3).
     */
    PBO_TV(4, "pbo_tv", 32*3, -32, 0.1f, false),

    /**
     * Cuts exactly 13 frames, which matches closeFrameIndex 12 as the last index, then reverses
     * them so the rightmost slice of the strip plays first.
     */
    JUBILIFE_BUILDING(12, "jubilife_building_door", 30, -16, 0.03f) {
        @Override
        protected TextureRegion[] splitTextures(TextureRegion textureRegion) {
            // For example, a 390 px wide strip gives 13 frames of 30 px; split returns rows by
            // columns, and [0] keeps the single row because the slice height is the full region
            // height.
            final TextureRegion[] textureRegions = textureRegion.split(textureRegion.getRegionWidth() / 13, textureRegion.getRegionHeight())[0];
            ArrayUtils.reverse(textureRegions);
            return textureRegions;
        }
    },
    /**
     * Same 13-frame reversed split as JUBILIFE_BUILDING, with different offsets and its own
     * texture file.
     */
    JUBILIFE_BUILDING_2(12, "jubilife_building_door_2", 33, -32, 0.03f) {
        @Override
        protected TextureRegion[] splitTextures(TextureRegion textureRegion) {
            final TextureRegion[] textureRegions = textureRegion.split(textureRegion.getRegionWidth() / 13, textureRegion.getRegionHeight())[0];
            ArrayUtils.reverse(textureRegions);
            return textureRegions;
        }
    },
    JUBILIFE_FLAG_BUILDING_GATE_1(16, "jublife_flag_building_gate_2", 32, 0, 0.03f),
    JUBILIFE_FLAG_BUILDING_GATE_2(16, "jublife_flag_building_gate_1", 32, 0, 0.03f),
    JUBILIFE_FLAG_BUILDING_GATE_3(12, "jubilifebuildinggate", 32, 0, 0.03f),
    ETERNA_HOUSE(8, "eterna_house", 32, 0, 0.03f),
    ETERNA_CONDOS(7, "eterna_condos", 32, 0, 0.03f),
    ETERNA_GALACTIC(16, "gelectic_building_eternal", 32, 0, 0.03f),
    ETERNA_FOREST_MANSION(9, "eterna_forest_mantion", 32, 0, 0.03f),
    ETERNA_RICKSHAW(13, "bicycle_shop", 0, 4, 0.03f),
    COMMON_HOUSE_RED(8, "common_house_1", 32, 0, 0.03f),
    COMMON_HOUSE_BLUE(9, "common_house_2", 32, 0, 0.03f),
    CONTEST_HALL(7, "contest_hall", 32, 6, 0.03f),
    CELESTIA_WOODEN_HOUSE(8, "celestia_wooden_house", 2, 10, 0.03f),
    SNOW_POINT_HOUSE(9, "snow_point_house", 32, 0, 0.03f),
    GENERAL_STORE_VEILSTONE(10, "general_store_veilstone", 32, 2, 0.03f),
    HEART_HOME_PFC(8, "hearthome_pokemon_fanclub", 0, 0, 0.03f),
    HEART_HOME_TALL_BUILDING(9, "hearthome_tall_building", 0, 0, 0.03f),
    MANSION(9, "mantion", 0, 4, 0.03f),
    PASTORIA_CITY(8, "pastoria_city", 33, 0, 0.03f),
    RED_HOUSE(11, "red_house", 34, 6, 0.03f),
    ROUTE_213(15, "route213_house", 34, -1, 0.03f),
    /**
     * Shares the texture file and frame count of ROUTE_213 and differs only in its X offset.
     */
    ROUTE_213_2(15, "route213_house", 32, -1, 0.03f),
    ROUTE_213_BLUE(11, "route213_house_blue", 32, 0, 0.03f),
    ROUTE_213_DARK_BLUE(13, "route213_house_dark_blue", 32, 0, 0.03f),
    /**
     * Reuses the pc_door strip of PC with different offsets.
     */
    PC_2(7, "pc_door", 33, 6, 0.04f),
    WOODEN_HOUSE(11, "wooden_house", 32, -4, 0.03f),
    DAYCARE_HOUSE(13, "daycare_house", 32, 0, 0.03f),
    RED_HOUSE_2(11, "red_house", 34, 6, 0.03f),
    COMMON_HOUSE_BLUE_2(9, "common_house_2", 32, 12, 0.03f),
    COMMON_HOUSE_CYAN(9, "common_house_cyan", 32, 0, 0.03f),
    /**
     * Nine frames is what the default split would give for closeFrameIndex 8, so this override
     * only adds the reversal.
     */
    HOENN_MART(8, "hoenn_mart", 8, 0, 0.04f) {
        @Override
        protected TextureRegion[] splitTextures(TextureRegion textureRegion) {
            final TextureRegion[] textureRegions = textureRegion.split(textureRegion.getRegionWidth() / 9, textureRegion.getRegionHeight())[0];
            ArrayUtils.reverse(textureRegions);
            return textureRegions;
        }
    },
    HOENN_PC(8, "hoenn_pc", 10, 3, 0.04f) {
        @Override
        protected TextureRegion[] splitTextures(TextureRegion textureRegion) {
            // Delegates to HOENN_MART, so the strip is cut into 9 reversed frames whatever this
            // constant's own closeFrameIndex is.
            return HOENN_MART.splitTextures(textureRegion);
        }
    },
    HOENN_GYM(8, "hoenn_gym", 8, 0, 0.04f) {
        @Override
        protected TextureRegion[] splitTextures(TextureRegion textureRegion) {
            return HOENN_MART.splitTextures(textureRegion);
        }
    };

    /**
     * {@link MapAnimationType#splitTextures(TextureRegion)} will use these indexes to get the opened frame and closed frame.
     * If you need more customization like reverse the textures(check the jubilife building) or using the {@link TextureRegion} to further split it
     * into variables in {@link MapAnimationType#splitTextures(TextureRegion)} you should extend/override this also, you probably need it for more frames also.
     * Use the {@link #closeFrameIndex} as the index of the closed frames.
     * Check {@link #JUBILIFE_BUILDING} as an example
     */
    public final int closeFrameIndex;
    /**
     * The base name of the PNG under assets/ui/doors/; it is also used to build the cache key on
     * release.
     */
    private final String fileName;
    private final float offsetX;
    private final float offsetY;
    private final float frameDuration;
    /**
     * Exposed through isPlaySound; it is true for every constant except PBO_TV.
     */
    private final boolean playSound;

    /**
     * Mutable state held on the enum constant itself, so every caller of one constant shares it;
     * it stays null until the first createNewAnimation and after dispose.
     */
    private TextureRegion textureRegion;

    /**
     * Defaults playSound to true.
     */
    MapAnimationType(final int closeFrameIndex, final String fileName, final float offsetX, final float offsetY, final float frameDuration) {
        this(closeFrameIndex, fileName, offsetX, offsetY, frameDuration, true);
    }

    MapAnimationType(final int closeFrameIndex, final String fileName, final float offsetX, final float offsetY, final float frameDuration, final boolean playSound) {
        this.closeFrameIndex = closeFrameIndex;
        this.fileName = fileName;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.frameDuration = frameDuration;
        this.playSound = playSound;
    }


    public float getOffsetX() {
        return offsetX;
    }

    public float getOffsetY() {
        return offsetY;
    }

    public boolean isPlaySound() {
        return playSound;
    }

    /**
     * These animations use a single image so we assume the frame on the left is opened and when reaches the right is closed
     */
    public Animation<TextureRegion> createNewAnimation() {
        // Loads the texture only while none is held, so repeated calls reuse the same region until
        // dispose.
        if (textureRegion == null) {
            textureRegion = new TextureRegion(UIUtils.loadAndCacheDirectInternalTexture("assets/ui/doors/" + fileName + ".png"));
        }
        // Each call returns a new Animation and re-splits the cached region, so callers never
        // share Animation state.
        return new Animation<>(frameDuration, splitTextures(textureRegion));
    }

    protected TextureRegion[] splitTextures(final TextureRegion textureRegion) {
        // The default split makes closeFrameIndex + 1 equal-width frames; for example, MART (18)
        // on a 608 px strip gives 19 frames of 32 px. Integer division drops any leftover pixels
        // on the right.
        return textureRegion.split(textureRegion.getRegionWidth() / (closeFrameIndex + 1), textureRegion.getRegionHeight())[0];
    }

    public void dispose() {
        if (textureRegion != null) {
            // The path string must match the one built in createNewAnimation, or the reference
            // counter releases a different entry.
            UIUtils.disposeCachedTextureUsingReferenceCounter("assets/ui/doors/" + fileName + ".png");
            // Clearing the field makes a second dispose do nothing and lets createNewAnimation
            // reload the texture later.
            textureRegion = null;
        }
    }

}
