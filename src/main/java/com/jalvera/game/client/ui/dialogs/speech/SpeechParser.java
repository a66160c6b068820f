/*
 * parse returns the given speech unchanged and does not read the player argument.
 */
package com.jalvera.game.client.ui.dialogs.speech;

import com.jalvera.game.client.entity.player.OurPlayer;

public class SpeechParser {
    private static final String REGION_NAME = "";
    public static String parse(final String speech, final OurPlayer ourPlayer) {
        return speech;
    }
}
