package com.jalvera.game.client.util;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;

/*
 * Measures the time taken by each batch of frames on desktop and reports
 * batches that finished faster than the allowed time.
 */
public class FPSManager {
    private final int framesPerSecond;
    private final long sixtyFpsAllowedMillis;
    private final LongConsumer millisConsumer;
    private final boolean shouldDetect;

    private int frameCounter;
    private long millisCounter;
    private long previousFrameTimeInMillis;

    public FPSManager(int framesPerSecond, long sixtyFpsAllowedMillis, LongConsumer millisConsumer) {
        this.framesPerSecond = framesPerSecond;
        this.sixtyFpsAllowedMillis = sixtyFpsAllowedMillis;
        this.millisConsumer = millisConsumer;
        this.shouldDetect = Gdx.app.getType() == Application.ApplicationType.Desktop;
    }

    public void limitFPS() {
        // Only detect on desktop
        if (!shouldDetect) {
            return;
        }
        if (frameCounter == 0) {
            // The first frame of a batch only records a start; previousFrameTimeInMillis is not
            // updated here, so the next frame's delta counts from the last frame of the prior
            // batch.
            millisCounter = System.currentTimeMillis();
        } else {
            // Add the time elapsed since the previous frame
            final long time = System.currentTimeMillis();
            millisCounter += (time - previousFrameTimeInMillis);
            previousFrameTimeInMillis = time;
        }
        // Checked before the increment, so a batch ends on the call after framesPerSecond frames.
        if (frameCounter == framesPerSecond) {
            // A zero total is never reported; only batches faster than the allowed time reach the
            // consumer.
            if (millisCounter < sixtyFpsAllowedMillis && millisCounter > 0) {
                millisConsumer.accept(millisCounter);
            }
            frameCounter = 0;
            millisCounter = 0;
        }
        frameCounter++;
    }
}
