/*
 * Builds and drives a sound settings panel: five volume sliders and four checkboxes whose values
 * are read from and written to one named libGDX Preferences store. populate must run first. It
 * seeds missing volume keys, creates the widgets, loads saved values into them through
 * getSoundSettings, then lays them out and wires the restore-default, apply and cancel buttons.
 * Moving a slider changes that sound type's volume in the shared SoundManager at once, but stored
 * values change only when save runs. The widgets therefore hold a pending state, which isUpdated
 * compares against the stored one to show or hide apply and cancel. setToDefault reverts widgets
 * and live volumes to the stored values, and it also runs when the panel's root table is removed.
 */
package com.jalvera.game.client.ui.dialogs.settings;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisScrollPane;
import com.kotcrab.vis.ui.widget.VisSlider;
import com.kotcrab.vis.ui.widget.VisTable;
import com.jalvera.game.client.entity.player.OurPlayer;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.sound.SoundManager;
import com.jalvera.game.client.sound.SoundManager.SoundType;
import com.jalvera.game.client.ui.dialogs.DialogColors;
import com.jalvera.game.client.ui.dialogs.LocaleService;
import com.jalvera.game.client.ui.dialogs.UIUtils;
import com.jalvera.game.client.util.FontManager;
import com.jalvera.game.client.util.V2UI;

/**
 * Also serves as the SoundSettingsValueProvider it passes to SoundManager.mute and unMute; its
 * getVolume answers from the live slider values.
 */
public class SoundSettingsNew implements SettingsPanel, SoundSettingsValueProvider {

    /**
     * Default volumes on the 0 to 1 slider scale. They are the fallbacks for every preference
     * read, and also the values written by createNewSettingsIfMissing and setToDefaultSettings.
     */
    public static final float DEFAULT_BACKGROUND_MUSIC_VOLUME = 0.2f;
    public static final float DEFAULT_AMBIENT_MUSIC_VOLUME = 0.2f;
    public static final float DEFAULT_WEATHER_VOLUME = 0.2f;
    public static final float DEFAULT_SFX_VALUE = 1.0f;
    public static final float DEFAULT_BATTLE_MUSIC_VOLUME = 0.2f;
    public static final boolean DEFAULT_DISABLE_BATTLE_MUSIC = false;

    /**
     * Preference keys: the five float keys hold volumes and the four boolean keys hold checkbox
     * states, all in the same named store that each method opens.
     */
    public static final String BACKGROUND_KEY = "Music";
    public static final String SFX_KEY = "Sfx";
    public static final String BATTLE_KEY = "Battle";
    public static final String WEATHER_KEY = "Weather";
    public static final String AMBIENT_KEY = "Ambient";
    public static final String DISABLE_BATTLE_MUSIC_KEY = "DisableBattleMusic";
    public static final String DISABLE_OUR_POKEMON_CRIES = "DisableOurCries";
    public static final String DISABLE_OPPONENT_POKEMON_CRIES = "DisableOppCries";
    public static final String MUTE_KEY = "Mute";

    private static final String DEFAULT_SETTINGS_BUTTONS_FONT = "assets/ui/font/tc_fonts/tc_default_small.ttf";
    private static final boolean DEFAULT_MUTE_SELECTION = false;
    /**
     * Supplies every visible label text, looked up by key such as "apply" or "sfx_sound".
     */
    private static final LocaleService LOCALE_SERVICE = LocaleService.of("settings");
    /**
     * Resolved once, when the class is initialised, so ClientModule must already be able to
     * provide a SoundManager before this class is first used; every instance shares it.
     */
    private static final SoundManager SOUND_MANAGER = ClientModule.getInstance(SoundManager.class);

    /**
     * These widgets stay null until populate creates them, so save, isUpdated, setToDefault,
     * setToDefaultSettings and getVolume must not be called before populate.
     */
    private VisSlider musicSlider;
    private VisSlider weatherSlider;
    private VisSlider ambientSlider;
    private VisSlider sfxSlider;
    private VisSlider battleSlider;

    private TextButton applyButton;
    private TextButton cancelButton;
    private CheckBox muteCheckBox;
    private CheckBox disableBattleMusic;
    private CheckBox disableOurCries;
    private CheckBox disableOppCries;

    /**
     * Set at the start of populate and never cleared, so it stays true even after the root table
     * is removed.
     */
    private boolean isInitialised;

    @Override
    public void populate(final Table mainSettingsTable,
                         final OurPlayer ourPlayer,
                         final Runnable disableClosingTask,
                         final Runnable enableClosingTask,
                         final OrthographicCamera gameCamera,
                         final Stage stage,
                         final SettingsDialog dialog) {
        isInitialised = true;
        // Seeds missing volume keys first, so the sliders and isUpdated read stored values.
        // Boolean keys are not seeded and rely on their getBoolean fallbacks.
        createNewSettingsIfMissing();
        final TextButton setDefaultSettingsButton =
                UIUtils.createV2UIButton(LOCALE_SERVICE.get("restore_default"), DialogColors.INSTANCE.getWARNING());
        applyButton = UIUtils.createV2UIButton(LOCALE_SERVICE.get("apply"), DialogColors.INSTANCE.getSUCCESS());
        // Apply and cancel start hidden and appear only once setActionButtonVisibility finds the
        // widgets differ from the stored preferences.
        applyButton.setVisible(false);
        cancelButton = UIUtils.createV2UIButton(LOCALE_SERVICE.get("cancel"), DialogColors.INSTANCE.getERROR());
        cancelButton.setVisible(false);
        final Vector2 defaultButtonSize = V2UI.calculateOptimalButtonSize(setDefaultSettingsButton);
        final Vector2 applyButtonSize = V2UI.calculateOptimalButtonSize(applyButton);
        final Vector2 cancelButtonSize = V2UI.calculateOptimalButtonSize(cancelButton);

        muteCheckBox = new CheckBox("", V2UI.INSTANCE.checkBoxStyle());
        disableBattleMusic = new CheckBox("", V2UI.INSTANCE.checkBoxStyle());
        disableOurCries = new CheckBox("", V2UI.INSTANCE.checkBoxStyle());
        disableOppCries = new CheckBox("", V2UI.INSTANCE.checkBoxStyle());

        // Whenever this table is detached, setToDefault first puts the widgets and the
        // SoundManager volumes back to the stored values, so unapplied slider moves stop affecting
        // playback once the panel is removed.
        final VisTable soundRootTable = new VisTable() {
            @Override
            public boolean remove() {
                setToDefault();
                return super.remove();
            }
        };

        // Each slider spans 0 to 1 in steps of 0.1 and is horizontal; for example, a stored 0.2
        // shows as the second step.
        musicSlider = new VisSlider(0, 1, 0.1f, false);
        sfxSlider = new VisSlider(0, 1, 0.1f, false);
        weatherSlider = new VisSlider(0, 1, 0.1f, false);
        battleSlider = new VisSlider(0, 1, 0.1f, false);
        ambientSlider = new VisSlider(0, 1, 0.1f, false);
        // Must run after the sliders and checkboxes exist. It fills in the values before attaching
        // listeners, so loading neither pushes volumes nor reveals apply and cancel.
        getSoundSettings();

        final Slider.SliderStyle settingsSliderStyle = SettingsDialog.getSettingsSliderStyle();
        musicSlider.setStyle(settingsSliderStyle);
        sfxSlider.setStyle(settingsSliderStyle);
        weatherSlider.setStyle(settingsSliderStyle);
        battleSlider.setStyle(settingsSliderStyle);
        ambientSlider.setStyle(settingsSliderStyle);

        //*********************************** Sound Settings *****************************************************

        final int spaceBetween = 32;
        final int gapBetweenActors = 16;
        final float widthOfLabels = 160f;

        // Rows have three columns: label, empty spacer, control. The five slider rows come first,
        // then the four checkbox rows, and each is followed by a blank spacer row.
        final VisTable soundsSettingsTable = new VisTable();
        addSoundSlider(soundsSettingsTable, "sfx_sound", sfxSlider, spaceBetween, gapBetweenActors);
        addSoundSlider(soundsSettingsTable, "background_music", musicSlider, spaceBetween, gapBetweenActors);
        addSoundSlider(soundsSettingsTable, "weather_sound", weatherSlider, spaceBetween, gapBetweenActors);
        addSoundSlider(soundsSettingsTable, "battle_sound", battleSlider, spaceBetween, gapBetweenActors);
        addSoundSlider(soundsSettingsTable, "ambient_sound", ambientSlider, spaceBetween, gapBetweenActors);

        final VisLabel muteLabel = V2UI.getLabel(LOCALE_SERVICE.get("mute_sound"),
            14, "assets/ui/font/Tauri-Regular.ttf", Color.WHITE);
        // With wrapping and a fixed width, long localized texts break over several lines instead
        // of widening the column.
        muteLabel.setWrap(true);
        soundsSettingsTable.add(muteLabel).width(widthOfLabels).left();
        soundsSettingsTable.add().width(spaceBetween);
        soundsSettingsTable.add(muteCheckBox).right().padRight(5).row();
        soundsSettingsTable.add().height(gapBetweenActors).row();

        final VisLabel disableBattleMusicLabel = V2UI.getLabel(LOCALE_SERVICE.get("disable_battle_music"),
            14, "assets/ui/font/Tauri-Regular.ttf", Color.WHITE);
        disableBattleMusicLabel.setWrap(true);
        soundsSettingsTable.add(disableBattleMusicLabel).width(widthOfLabels).left();
        soundsSettingsTable.add().width(spaceBetween);
        soundsSettingsTable.add(disableBattleMusic).right().padRight(5).row();
        soundsSettingsTable.add().height(gapBetweenActors).row();

        final VisLabel disableCriesLabel = V2UI.getLabel(LOCALE_SERVICE.get("disable_our_cries"),
            14, "assets/ui/font/Tauri-Regular.ttf", Color.WHITE);
        disableCriesLabel.setWrap(true);
        soundsSettingsTable.add(disableCriesLabel).width(widthOfLabels).left();
        soundsSettingsTable.add().width(spaceBetween);
        soundsSettingsTable.add(disableOurCries).right().padRight(5).row();
        soundsSettingsTable.add().height(gapBetweenActors).row();

        final VisLabel disableOppCriesLabel = V2UI.getLabel(LOCALE_SERVICE.get("disable_opp_cries"),
            14, "assets/ui/font/Tauri-Regular.ttf", Color.WHITE);
        disableOppCriesLabel.setWrap(true);
        soundsSettingsTable.add(disableOppCriesLabel).width(widthOfLabels).left();
        soundsSettingsTable.add().width(spaceBetween);
        soundsSettingsTable.add(disableOppCries).right().padRight(5).row();
        soundsSettingsTable.add().height(gapBetweenActors).row();

        final VisTable titleTable = new VisTable();
        titleTable.add(UIUtils.getLabel(LOCALE_SERVICE.get("sound_settings"),
                FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 16), V2UI.INSTANCE.getCOLOR_HEADER()))
                .padTop(gapBetweenActors).row();
        titleTable.add().height(8);
        // The title fills the first cell of the root table's first row; the spacer added next sits
        // in the same row before row() closes it.
        soundRootTable.add(titleTable).expandX().center();
        soundRootTable.add().height(spaceBetween).row();

        // Button row: cancel and apply are left-aligned in expanding cells and restore-default is
        // on the right, with gap columns between them and a blank row below.
        final VisTable defaultButtonTable = new VisTable();
        defaultButtonTable.add(cancelButton).size(
            cancelButtonSize.x, cancelButtonSize.y
        ).expandX().left();
        defaultButtonTable.add().width(gapBetweenActors);
        defaultButtonTable.add(applyButton).size(
            applyButtonSize.x, applyButtonSize.y
        ).expandX().left();
        defaultButtonTable.add().width(gapBetweenActors);
        defaultButtonTable.add(setDefaultSettingsButton).size(
            defaultButtonSize.x, defaultButtonSize.y
        ).expandX().right();
        defaultButtonTable.add().width(gapBetweenActors).row();
        defaultButtonTable.add().height(gapBetweenActors);

        final VisScrollPane scrollPane = UIUtils.getBasicScrollPane(soundsSettingsTable);
        // Gives the scroll pane the stage's scroll focus, so mouse-wheel input scrolls the
        // settings list as soon as the panel is built.
        stage.setScrollFocus(scrollPane);
        // The settings list is held to 300 high by 340 wide; rows beyond that are reached by
        // scrolling.
        soundRootTable.add(scrollPane).height(300).width(340).row();
        soundRootTable.add(defaultButtonTable).height(80).expandY().bottom();

        //***************************** Default Settings button ******************************************

        setDefaultSettingsButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                setToDefaultSettings();
            }
        });

        applyButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // After save, the stored values equal the widget values, so isUpdated would now be
                // false; hiding both buttons matches that without recomputing it.
                save();
                cancelButton.setVisible(false);
                applyButton.setVisible(false);
            }
        });

        cancelButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // Acts only while the button is pressed, so a change event not raised by a click
                // does nothing. setToDefault then reverts the widgets and volumes to the stored
                // values.
                if (cancelButton.isPressed()) {
                    setToDefault();
                    cancelButton.setVisible(false);
                    applyButton.setVisible(false);
                }
            }
        });

        // The root table fills the available cell and is pinned to the top at a fixed height of
        // 380.
        mainSettingsTable.add(soundRootTable).grow().height(380).top();
    }

    @Override
    public boolean initialised() {
        return isInitialised;
    }

    /**
     * Called to initialize checkboxes and slider for the user's current settings.
     */
    private void getSoundSettings() {
        // The fallbacks here must match those in isUpdated and setToDefault, or an untouched panel
        // would count as changed.
        final Preferences preferences = Gdx.app.getPreferences("PokemonBlazeOnline");
        muteCheckBox.setChecked(preferences.getBoolean(MUTE_KEY, DEFAULT_MUTE_SELECTION));
        disableBattleMusic.setChecked(preferences.getBoolean(DISABLE_BATTLE_MUSIC_KEY, DEFAULT_DISABLE_BATTLE_MUSIC));
        disableOurCries.setChecked(
            preferences.getBoolean(DISABLE_OUR_POKEMON_CRIES, false));
        disableOppCries.setChecked(
            preferences.getBoolean(DISABLE_OPPONENT_POKEMON_CRIES, false));
        // No listener is attached yet, so setting these values neither calls SoundManager nor
        // changes button visibility.
        weatherSlider.setValue(preferences.getFloat(WEATHER_KEY, DEFAULT_WEATHER_VOLUME));
        sfxSlider.setValue(preferences.getFloat(SFX_KEY, DEFAULT_SFX_VALUE));
        musicSlider.setValue(preferences.getFloat(BACKGROUND_KEY, DEFAULT_BACKGROUND_MUSIC_VOLUME));
        battleSlider.setValue(preferences.getFloat(BATTLE_KEY, DEFAULT_BATTLE_MUSIC_VOLUME));
        ambientSlider.setValue(preferences.getFloat(AMBIENT_KEY, DEFAULT_AMBIENT_MUSIC_VOLUME));

        // Any checkbox change updates the visibility of the apply and cancel buttons.
        final ChangeListener listener = new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                setActionButtonVisibility();
            }
        };
        // This shared listener only updates button visibility; unlike the mute checkbox, these
        // three boxes change no playback here.
        disableBattleMusic.addListener(listener);
        disableOppCries.addListener(listener);
        disableOurCries.addListener(listener);

        // Mute acts on playback at once through SoundManager and toggles whether the other
        // controls can be edited. It then updates apply and cancel like every other control.
        muteCheckBox.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                if (muteCheckBox.isChecked()) {
                    muteSounds();
                } else {
                    restoreSounds();
                }
                setActionButtonVisibility();
            }
        });
        // A stored mute state is applied to the widgets only: the sliders and checkboxes are
        // disabled, but SoundManager.mute is not called from here.
        if (muteCheckBox.isChecked()) {
            editSliders(true);
        }
        // When the slider value changes we change that sound type's volume.
        weatherSlider.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // The volume changes live while dragging, before any save; setToDefault, via
                // cancel or removal of the root table, undoes it if it is never applied.
                SOUND_MANAGER.changeVolume(SoundType.WEATHER, weatherSlider.getValue());
                setActionButtonVisibility();
            }
        });
        sfxSlider.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                SOUND_MANAGER.changeVolume(SoundType.SFX, sfxSlider.getValue());
                setActionButtonVisibility();
            }
        });
        musicSlider.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                SOUND_MANAGER.changeVolume(SoundType.BACKGROUND, musicSlider.getValue());
                setActionButtonVisibility();
            }
        });
        battleSlider.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                SOUND_MANAGER.changeVolume(SoundType.BATTLE, battleSlider.getValue());
                setActionButtonVisibility();
            }
        });
        ambientSlider.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                SOUND_MANAGER.changeVolume(SoundType.AMBIENT, ambientSlider.getValue());
                setActionButtonVisibility();
            }
        });
    }

    /**
     * Recomputes from scratch each time by comparing every widget with the stored preferences, so
     * moving a slider away and back hides apply and cancel again.
     */
    private void setActionButtonVisibility() {
        if (isUpdated()) {
            applyButton.setVisible(true);
            cancelButton.setVisible(true);
        } else {
            applyButton.setVisible(false);
            cancelButton.setVisible(false);
        }
    }

    /**
     * Called when the mute check box is checked.
     */
    private void muteSounds() {
        // Passes this panel, the SoundSettingsValueProvider whose getVolume reports the live
        // slider values.
        SOUND_MANAGER.mute(this);
        editSliders(true);
    }

    /**
     * Called when the mute check box is unchecked.
     */
    private void restoreSounds() {
        SOUND_MANAGER.unMute(this);
        editSliders(false);
    }

    /**
     * Edits the sliders so they cannot be edited when the
     * sounds are muted.
     *
     * @param disabled set to true when we disable the sliders, false otherwise.
     */
    private void editSliders(boolean disabled) {
        // The mute checkbox itself stays enabled, which lets the user unmute. Disabled actors
        // ignore user input but still accept values set in code.
        weatherSlider.setDisabled(disabled);
        sfxSlider.setDisabled(disabled);
        musicSlider.setDisabled(disabled);
        battleSlider.setDisabled(disabled);
        ambientSlider.setDisabled(disabled);
        disableOppCries.setDisabled(disabled);
        disableOurCries.setDisabled(disabled);
        disableBattleMusic.setDisabled(disabled);
    }

    /**
     * Called when the user clicks on the apply settings button.
     */
    @Override
    public void save() {
        final Preferences preferences = Gdx.app.getPreferences("PokemonBlazeOnline");
        // Writes every widget value, changed or not. The put calls only stage the changes; flush
        // then persists them.
        preferences.putBoolean(MUTE_KEY, muteCheckBox.isChecked());
        preferences.putBoolean(DISABLE_BATTLE_MUSIC_KEY, disableBattleMusic.isChecked());
        preferences.putBoolean(DISABLE_OUR_POKEMON_CRIES, disableOurCries.isChecked());
        preferences.putBoolean(DISABLE_OPPONENT_POKEMON_CRIES, disableOppCries.isChecked());
        preferences.putFloat(WEATHER_KEY, weatherSlider.getValue());
        preferences.putFloat(SFX_KEY, sfxSlider.getValue());
        preferences.putFloat(BACKGROUND_KEY, musicSlider.getValue());
        preferences.putFloat(AMBIENT_KEY, ambientSlider.getValue());
        preferences.putFloat(BATTLE_KEY, battleSlider.getValue());

        preferences.flush();
    }

    @Override
    public void setToDefault() {
        // Reverts to the stored preferences, not to the built-in constants (that is
        // setToDefaultSettings). The explicit changeVolume calls push each value even when
        // setValue finds it unchanged and raises no change event.
        final Preferences preferences = Gdx.app.getPreferences("PokemonBlazeOnline");
        // If this flips the mute box, its listener runs muteSounds or restoreSounds, so playback
        // and slider editability follow the stored mute state.
        muteCheckBox.setChecked(preferences.getBoolean(MUTE_KEY, DEFAULT_MUTE_SELECTION));
        disableBattleMusic.setChecked(preferences.getBoolean(DISABLE_BATTLE_MUSIC_KEY, DEFAULT_DISABLE_BATTLE_MUSIC));
        disableOurCries.setChecked(
            preferences.getBoolean(DISABLE_OUR_POKEMON_CRIES, false));
        disableOppCries.setChecked(
            preferences.getBoolean(DISABLE_OPPONENT_POKEMON_CRIES, false));

        weatherSlider.setValue(preferences.getFloat(WEATHER_KEY, DEFAULT_WEATHER_VOLUME));
        SOUND_MANAGER.changeVolume(SoundType.WEATHER, preferences.getFloat(WEATHER_KEY, DEFAULT_WEATHER_VOLUME));
        sfxSlider.setValue(preferences.getFloat(SFX_KEY, DEFAULT_SFX_VALUE));
        SOUND_MANAGER.changeVolume(SoundType.SFX, preferences.getFloat(SFX_KEY, DEFAULT_SFX_VALUE));
        musicSlider.setValue(preferences.getFloat(BACKGROUND_KEY, DEFAULT_BACKGROUND_MUSIC_VOLUME));
        SOUND_MANAGER.changeVolume(SoundType.BACKGROUND, preferences.getFloat(BACKGROUND_KEY,
            DEFAULT_BACKGROUND_MUSIC_VOLUME));
        battleSlider.setValue(preferences.getFloat(BATTLE_KEY, DEFAULT_BATTLE_MUSIC_VOLUME));
        SOUND_MANAGER.changeVolume(SoundType.BATTLE, preferences.getFloat(BATTLE_KEY, DEFAULT_BATTLE_MUSIC_VOLUME));
        ambientSlider.setValue(preferences.getFloat(AMBIENT_KEY, DEFAULT_AMBIENT_MUSIC_VOLUME));
        SOUND_MANAGER.changeVolume(SoundType.AMBIENT, preferences.getFloat(AMBIENT_KEY, DEFAULT_AMBIENT_MUSIC_VOLUME));

    }

    /**
     * Resets the audio settings to the default values, only in settings, if these are
     * applied, that action must be done separately.
     */
    @Override
    public void setToDefaultSettings() {
        // Each setChecked and setValue here can raise the widgets' change listeners, so mute
        // toggling and apply or cancel visibility follow automatically. The explicit changeVolume
        // calls cover sliders already at the default, which raise no event.
        muteCheckBox.setChecked(DEFAULT_MUTE_SELECTION);
        disableBattleMusic.setChecked(DEFAULT_DISABLE_BATTLE_MUSIC);
        disableOurCries.setChecked(false);
        disableOppCries.setChecked(false);

        weatherSlider.setValue(DEFAULT_WEATHER_VOLUME);
        SOUND_MANAGER.changeVolume(SoundType.WEATHER, DEFAULT_WEATHER_VOLUME);
        sfxSlider.setValue(DEFAULT_SFX_VALUE);
        SOUND_MANAGER.changeVolume(SoundType.SFX, DEFAULT_SFX_VALUE);
        musicSlider.setValue(DEFAULT_BACKGROUND_MUSIC_VOLUME);
        SOUND_MANAGER.changeVolume(SoundType.BACKGROUND, DEFAULT_BACKGROUND_MUSIC_VOLUME);
        ambientSlider.setValue(DEFAULT_AMBIENT_MUSIC_VOLUME);
        SOUND_MANAGER.changeVolume(SoundType.AMBIENT, DEFAULT_AMBIENT_MUSIC_VOLUME);
        battleSlider.setValue(DEFAULT_BATTLE_MUSIC_VOLUME);
        SOUND_MANAGER.changeVolume(SoundType.BATTLE, DEFAULT_BATTLE_MUSIC_VOLUME);
    }

    /**
     * Compares the current widget values with the saved preferences.
     *
     * @return true if the user has edited the settings, false otherwise.
     */
    @Override
    public boolean isUpdated() {
        final Preferences preferences = Gdx.app.getPreferences("PokemonBlazeOnline");
        // Uses exact float and boolean comparisons and stops at the first difference; for example,
        // a weather slider at 0.5 against a stored 0.2 returns true without reading the rest.
        if (weatherSlider.getValue() != preferences.getFloat(WEATHER_KEY, DEFAULT_WEATHER_VOLUME)
            || sfxSlider.getValue() != preferences.getFloat(SFX_KEY, DEFAULT_SFX_VALUE)
            || musicSlider.getValue() != preferences.getFloat(BACKGROUND_KEY, DEFAULT_BACKGROUND_MUSIC_VOLUME)
            || battleSlider.getValue() != preferences.getFloat(BATTLE_KEY, DEFAULT_BATTLE_MUSIC_VOLUME)
            || ambientSlider.getValue() != preferences.getFloat(AMBIENT_KEY, DEFAULT_AMBIENT_MUSIC_VOLUME)
            || muteCheckBox.isChecked() != preferences.getBoolean(MUTE_KEY, DEFAULT_MUTE_SELECTION)
            || disableBattleMusic.isChecked() !=
            preferences.getBoolean(DISABLE_BATTLE_MUSIC_KEY, DEFAULT_DISABLE_BATTLE_MUSIC)
            || disableOurCries.isChecked() != preferences.getBoolean(DISABLE_OUR_POKEMON_CRIES, false)
            || disableOppCries.isChecked() != preferences.getBoolean(DISABLE_OPPONENT_POKEMON_CRIES, false)
        ) {
            return true;
        }
        return false;
    }

    private void addSoundSlider(VisTable soundsSettingsTable, String key,
                                VisSlider musicSlider, final int spaceBetween, final int gapBetweenActors) {
        // Slider labels get no fixed width, unlike the wrapped checkbox labels, so the first
        // column is as wide as the widest of these labels or 160, whichever is larger.
        soundsSettingsTable.add(V2UI.getLabel(LOCALE_SERVICE.get(key),
            14, "assets/ui/font/Tauri-Regular.ttf", Color.WHITE)).left();
        soundsSettingsTable.add().width(spaceBetween);
        soundsSettingsTable.add(musicSlider).right().padRight(5).row();
        soundsSettingsTable.add().height(gapBetweenActors).row();
    }

    @Override
    public float getVolume(final SoundType soundType) {
        // Reports the live slider value, which may not be saved yet. Any sound type other than the
        // five slider types throws IllegalStateException.
        switch (soundType) {
            case SFX: return sfxSlider.getValue();
            case WEATHER: return weatherSlider.getValue();
            case BACKGROUND: return musicSlider.getValue();
            case BATTLE: return battleSlider.getValue();
            case AMBIENT: return ambientSlider.getValue();
            default:
                throw new IllegalStateException(soundType.name() + " is not supported.");
        }
    }

    /**
     * Writes default values for any volume settings that are missing from the preferences.
     */
    private void createNewSettingsIfMissing() {
        final Preferences preferences = Gdx.app.getPreferences("PokemonBlazeOnline");
        // Only missing keys are written, so saved user volumes are kept; boolean keys are left
        // absent and fall back to their defaults when read.
        if (!preferences.contains(BACKGROUND_KEY)) {
            preferences.putFloat(BACKGROUND_KEY, DEFAULT_BACKGROUND_MUSIC_VOLUME);
        }
        if (!preferences.contains(SFX_KEY)) {
            preferences.putFloat(SFX_KEY, DEFAULT_SFX_VALUE);
        }
        if (!preferences.contains(BATTLE_KEY)) {
            preferences.putFloat(BATTLE_KEY, DEFAULT_BATTLE_MUSIC_VOLUME);
        }
        if (!preferences.contains(WEATHER_KEY)) {
            preferences.putFloat(WEATHER_KEY, DEFAULT_WEATHER_VOLUME);
        }
        if (!preferences.contains(AMBIENT_KEY)) {
            preferences.putFloat(AMBIENT_KEY, DEFAULT_AMBIENT_MUSIC_VOLUME);
        }
        // Flushes even when nothing was added.
        preferences.flush();
    }
}
