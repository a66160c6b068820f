package com.jalvera.game.client.ui.dialogs.settings;

import com.jalvera.game.client.sound.SoundManager;

/**
 * Supplies the current volume for each sound type.
 */
public interface SoundSettingsValueProvider {

    /**
     * @return the volume assigned to the given sound type.
     */
    float getVolume(final SoundManager.SoundType soundType);

}
