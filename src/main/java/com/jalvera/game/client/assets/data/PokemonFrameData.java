/*
 * Holds one species' animation metadata in a nested map: shiny flag first, then back-facing flag,
 * giving up to four FramesData entries, each a frame duration and frame count.
 */
package com.jalvera.game.client.assets.data;

import java.util.Map;

public class PokemonFrameData {

    private final Map<Boolean, Map<Boolean,FramesData>> framesDataShinyToIsBack;

    public PokemonFrameData(Map<Boolean, Map<Boolean,FramesData>> framesDataShinyToIsBack) {
        this.framesDataShinyToIsBack = framesDataShinyToIsBack;
    }

    /**
     * A missing shiny entry makes the inner get run on null; a missing back entry just returns
     * null.
     */
    public FramesData getFramesData(boolean isShiny, boolean isBack) {
        return framesDataShinyToIsBack.get(isShiny).get(isBack);
    }


    public static class FramesData {
        private final float frameDuration;
        private final int totalFrames;

        public FramesData(float frameDuration, int totalFrames) {

            this.frameDuration = frameDuration;
            this.totalFrames = totalFrames;
        }

        public float getFrameDuration() {
            return frameDuration;
        }

        public int getTotalFrames() {
            return totalFrames;
        }

    }
}
