/*
 * The contract for one settings panel: populate builds its widgets into a parent table, and the
 * dialog can then check for unsaved changes, save, revert, or restore defaults.
 */
package com.jalvera.game.client.ui.dialogs.settings;

import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.jalvera.game.client.entity.player.OurPlayer;

public interface SettingsPanel {
    boolean initialised();
    void populate(Table parent, OurPlayer ourPlayer, Runnable disableClosingTask, Runnable enableClosingTask, OrthographicCamera gameCamera, Stage stage, SettingsDialog dialog);
    void setToDefault();
    void setToDefaultSettings();
    void save();
    boolean isUpdated();
}
