/*
 * Immutable world boss sprite metrics (frame count, width and shadow offset), which
 * PokemonDataWrapper looks up by boss id.
 */
package com.jalvera.game.client.assets.data;

public class WorldBossFrameData {
    private final int totalFrames;
    private final int width;
    private final int shadowDelta;

    public WorldBossFrameData(int totalFrames, int width, int shadowDelta) {
        this.totalFrames = totalFrames;
        this.width = width;
        this.shadowDelta = shadowDelta;
    }

    public int getTotalFrames() {
        return totalFrames;
    }

    public int getWidth() {
        return width;
    }

    public int getShadowDelta() {
        return shadowDelta;
    }
}
