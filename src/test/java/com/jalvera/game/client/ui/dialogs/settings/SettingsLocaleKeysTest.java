/*
 * Loads the English settings bundle and checks that every enabled keyboard command and every
 * dialog style has its own entry in it.
 */
package com.jalvera.game.client.ui.dialogs.settings;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.I18NBundle;

import java.io.File;
import java.util.Locale;

import org.junit.jupiter.api.Test;

/**
 * The keyboard tab names each shown command by its lower-case name and the graphics tab each
 * dialog style by its locale key, both from the settings bundle: none of them reads ???key???.
 */
class SettingsLocaleKeysTest {

    @Test
    void everyShownCommandAndDialogStyleHasAName() {
        // The path is relative to the working directory, so the test must run from the folder
        // holding assets. createBundle looks for settings_en.properties before falling back to
        // settings.properties.
        I18NBundle bundle = I18NBundle.createBundle(new FileHandle(new File("assets/i18n/settings")), Locale.ENGLISH, "UTF-8");
        for (KeyBindingService.CommandType commandType : KeyBindingService.CommandType.values()) {
            // Disabled commands are skipped, since only enabled ones are shown.
            if (commandType.enabled) {
                String key = commandType.toString().toLowerCase(Locale.ENGLISH);
                // The key is the failure message, so a failing run names the missing entry.
                assertFalse(bundle.get(key).startsWith("???"), key);
            }
        }
        for (DialogStyle style : DialogStyle.values()) {
            assertFalse(bundle.get(style.getLocaleKey()).startsWith("???"), style.getLocaleKey());
        }
    }
}
