/*
 * Lists the selectable resolutions, each with a display label and its width and height values, all
 * set once by the constructor.
 */
package com.jalvera.game.client.ui.dialogs.settings;

public enum Resolution {
    SIZE1("800 x 640", 800, 640),
    SIZE_2("1280 x 720", 1280, 720),
    SIZE_3("1280 x 1024", 1280, 1024),
    SIZE_5("1920 x 1080", 1920, 1080);

    private final String size;
    private final int width;
    private final int height;

    Resolution(String size, int width, int height) {
        this.size = size;
        this.width = width;
        this.height = height;
    }

}
