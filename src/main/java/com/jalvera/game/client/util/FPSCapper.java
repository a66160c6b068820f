/*
 * Sleeps the calling thread so that calls to capIfRequired are spaced at least one frame period
 * apart.
 */
package com.jalvera.game.client.util;

public class FPSCapper {

    private final int fps;
    private long startNanos;

    public FPSCapper(int fps) {
        this.fps = fps;
        startNanos = System.nanoTime();
    }

    public void capIfRequired() {
        final long diff = System.nanoTime() - startNanos;
        final long targetDelay = 1000000000 / fps;
        if (diff < targetDelay) {
            try {
                // Truncates to whole milliseconds; at 60 fps the target is 16666666 ns, so a 10 ms
                // frame sleeps 6 ms.
                final long sleepTime = (targetDelay - diff) / 1000000L;
                Thread.sleep(sleepTime);
            } catch (InterruptedException e) {
            }
        }
        startNanos = System.nanoTime();
    }
}
