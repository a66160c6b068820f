/*
 * Builds the keyboard rebinding panel of the settings dialog, with one row per enabled command
 * holding a label and two key buttons, primary and secondary. Checking a key button opens a modal
 * popup that waits for a key press. updateKeyLabel then assigns that key unless it is Escape on a
 * primary key or a key already bound anywhere. The buttons' keyCode fields are the working copy:
 * save() writes them to KeyBindingService, setToDefault() reloads them from its saved bindings,
 * and setToDefaultSettings() loads its factory defaults. Apply and Cancel are shown only while the
 * working copy differs from the saved bindings. populate must run first, because it fills
 * controllerMap and creates the Apply and Cancel buttons that the other methods use.
 */
package com.jalvera.game.client.ui.dialogs.settings;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisScrollPane;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisWindow;
import com.jalvera.game.client.entity.player.OurPlayer;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.ui.dialogs.DialogColors;
import com.jalvera.game.client.ui.dialogs.LocaleService;
import com.jalvera.game.client.ui.dialogs.PBOWindow;
import com.jalvera.game.client.ui.dialogs.UIUtils;
import com.jalvera.game.client.util.FontManager;
import com.jalvera.game.client.util.V2UI;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class KeyboardSettings implements SettingsPanel {
    /**
     * At most one key button is checked at any time, and the checked button is the one the capture
     * popup assigns to, read back through getChecked().
     */
    private final ButtonGroup<ControllerButton> controllerButtonGroup = new ButtonGroup<>();
    /**
     * A TreeMap keyed by the enum, so rows, duplicate checks and saved arrays all follow the
     * enum's declaration order; only enabled commands are put here.
     */
    private final Map<KeyBindingService.CommandType, CommandButtons> controllerMap = new TreeMap<>();

    private final KeyBindingService keyBindingService;
    /**
     * Factory default keys per command, read once when the panel is constructed and used only by
     * setToDefaultSettings.
     */
    private final Map<KeyBindingService.CommandType, Set<Integer>> defaultKeyMap;
    private final Stack settingsTableStack = new Stack();
    private static final int DEFAULT_EMPTY_KEY_CODE = 0;
    private static final LocaleService LOCALE_SERVICE = LocaleService.of("settings");
    public static final String DEFAULT_NULL_CONTROLLER_VALUE = Input.Keys.toString(DEFAULT_EMPTY_KEY_CODE);

    private TextButton applyButton;
    private TextButton cancelButton;

    /**
     * Recreated each time a key button becomes checked; the popup's key and touch listeners read
     * this field rather than a local.
     */
    private VisWindow pressKeyToSetPopup;
    private Stage stage;
    Table parent;
    /**
     * Set by populate and reported by initialised().
     */
    private boolean isInitialised;

    /**
     * Gets KeyBindingService from ClientModule, so the injector must be ready before this panel is
     * constructed.
     */
    public KeyboardSettings() {
        this.keyBindingService = ClientModule.getInstance(KeyBindingService.class);
        this.defaultKeyMap = keyBindingService.getDefaultKeyBindings().getKeySetMap();
    }

    /**
     * Lays out a title, a scrollable list of command rows, and then the Cancel, Apply and Restore
     * default buttons inside parent; the disable and enable closing tasks are passed on to the key
     * capture popup.
     */
    @Override
    public void populate(final Table parent, final OurPlayer ourPlayer, final Runnable disableClosingTask, final Runnable enableClosingTask, OrthographicCamera gameCamera, Stage stage, SettingsDialog dialog) {
        this.stage = stage;
        this.isInitialised = true;
        this.parent = parent;

        settingsTableStack.clear();

        final TextButton setDefaultSettingsButton = UIUtils.createV2UIButton(
                LOCALE_SERVICE.get("restore_default"),
                DialogColors.INSTANCE.getWARNING()
        );
        applyButton = UIUtils.createV2UIButton(LOCALE_SERVICE.get("apply"), DialogColors.INSTANCE.getSUCCESS());
        // Hidden until an edit makes the working copy differ from the saved bindings.
        applyButton.setVisible(false);

        cancelButton = UIUtils.createV2UIButton(LOCALE_SERVICE.get("cancel"), DialogColors.INSTANCE.getSUCCESS());
        cancelButton.setVisible(false);

        // Calculate optimal button sizes for all buttons in this section
        Vector2 defaultButtonSize = V2UI.calculateOptimalButtonSize(setDefaultSettingsButton);
        Vector2 applyButtonSize = V2UI.calculateOptimalButtonSize(applyButton);
        Vector2 cancelButtonSize = V2UI.calculateOptimalButtonSize(cancelButton);

        // Removing this table reverts every button to the saved bindings, so edits that were not
        // applied are dropped when the panel is closed or replaced.
        VisTable controllerRootTable = new VisTable() {
            @Override
            public boolean remove() {
                setToDefault();
                return super.remove();
            }
        };

        int spaceBetween = 16;
        int gapBetweenActors = 16;
        float widthOfLabels = 120.0f;
        float buttonWidth = 90.0f;
        float buttonHeight = 30.0f;
        // Must run before the loop below, which reads the rows that this call puts into
        // controllerMap.
        getControllerSettings(disableClosingTask, enableClosingTask);

        VisTable controllerSettingsTable = new VisTable();

        // A minimum of 0 lets uncheckAll clear every button after a key is set; a maximum of 1
        // means checking a second button unchecks the first.
        controllerButtonGroup.setMinCheckCount(0);
        controllerButtonGroup.setMaxCheckCount(1);

        for(Map.Entry<KeyBindingService.CommandType, CommandButtons> commandEntry : controllerMap.entrySet()) {
            // Both buttons of a row join the shared group, so only one key of one command can be
            // waiting for input.
            controllerButtonGroup.add(commandEntry.getValue().primaryKey, commandEntry.getValue().secondaryKey);

            VisLabel commandLabel = V2UI.getLabel(LOCALE_SERVICE.get(commandEntry.getValue().localeKey),
                    14,
                    "assets/ui/font/Tauri-Regular.ttf",
                    Color.WHITE);
            commandLabel.setWrap(true);
            // Each row is the label (120 wide), a 16-wide spacer, the primary button (90x30),
            // another 16-wide spacer, the secondary button, and then a 16-high spacer cell before
            // the row break.
            controllerSettingsTable.add(commandLabel).width(widthOfLabels).left();
            controllerSettingsTable.add().width(spaceBetween);
            controllerSettingsTable.add(commandEntry.getValue().primaryKey).size(buttonWidth, buttonHeight);
            controllerSettingsTable.add().width(gapBetweenActors);
            controllerSettingsTable.add(commandEntry.getValue().secondaryKey).size(buttonWidth, buttonHeight);
            controllerSettingsTable.add().height(gapBetweenActors).row();
        }

        VisTable titleTable = new VisTable();
        titleTable.add(UIUtils.getLabel(LOCALE_SERVICE.get("keyboard_settings"), FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 16), V2UI.INSTANCE.getCOLOR_HEADER()))
                .padTop(gapBetweenActors)
                .row();
        titleTable.add().height(8.0f);

        controllerRootTable.add(titleTable).expandX().center();
        controllerRootTable.add().height(spaceBetween).row();

        VisTable defaultButtonTable = new VisTable();
        defaultButtonTable.add(cancelButton).size(cancelButtonSize.x, cancelButtonSize.y).expandX().left();
        defaultButtonTable.add().width(gapBetweenActors);
        defaultButtonTable.add(applyButton).size(applyButtonSize.x, applyButtonSize.y).expandX().left();
        defaultButtonTable.add().width(gapBetweenActors);
        defaultButtonTable.add(setDefaultSettingsButton).size(defaultButtonSize.x, defaultButtonSize.y).expandX().right();
        defaultButtonTable.add().width(gapBetweenActors).row();
        defaultButtonTable.add().height(gapBetweenActors);

        final VisScrollPane controllersScrollPane = UIUtils.getBasicScrollPane(controllerSettingsTable);
        // Gives the list mouse-wheel scrolling; the button listeners below set it again after each
        // of their actions.
        stage.setScrollFocus(controllersScrollPane);

        controllerRootTable.add(controllersScrollPane).height(300).width(340).row();
        controllerRootTable.add(defaultButtonTable).height(80).expandY().bottom();

        // Loads the factory defaults into the buttons only; nothing is saved until Apply, which
        // becomes visible if the defaults differ from the saved bindings.
        setDefaultSettingsButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                setToDefaultSettings();
                setActionButtonsVisibility();
                parent.getStage().setScrollFocus(controllersScrollPane);
            }
        });

        // Saves the buttons' codes and hides Apply and Cancel, since the working copy now equals
        // the saved bindings.
        applyButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                save();
                cancelButton.setVisible(false);
                applyButton.setVisible(false);
                parent.getStage().setScrollFocus(controllersScrollPane);
            }
        });

        cancelButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // Acts only while the button is pressed, so change events that do not come from a
                // press are ignored.
                if(cancelButton.isPressed()) {
                    // Reverts to the saved bindings, not to the factory defaults.
                    setToDefault();
                    cancelButton.setVisible(false);
                    applyButton.setVisible(false);
                    parent.getStage().setScrollFocus(controllersScrollPane);
                }
            }
        });

        parent.add(controllerRootTable).grow().height(380).top();
        parent.getStage().setScrollFocus(controllersScrollPane);
    }

    /**
     * Creates a primary and a secondary ControllerButton for each enabled command, both starting
     * from the saved bindings, and stores the pair in controllerMap. One shared listener serves
     * every button; it acts only when a button becomes checked, and then opens a modal popup that
     * waits for a key.
     */
    private void getControllerSettings(final Runnable disableClosingTask, Runnable enableClosingTask) {
        final ChangeListener controllerListener = new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                final ControllerButton controllerButton = (ControllerButton) actor;
                // Unchecking a button also fires this listener, which must do nothing in that
                // case.
                if(controllerButton.isChecked()) {
                    // Blocks closing the dialog while a key is being captured; the listeners below
                    // call enableClosingTask to allow it again.
                    disableClosingTask.run();

                    pressKeyToSetPopup = new PBOWindow();
                    pressKeyToSetPopup.setBackground(UIUtils.getNinePatch("ng"));
                    pressKeyToSetPopup.setModal(true);
                    final VisLabel pressAnyKeyLabel = UIUtils.getLabel(
                            LOCALE_SERVICE.get("press_any_key"),
                            FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 24),
                            Color.WHITE
                    );

                    // Pulses the prompt for as long as it is shown: one second fading out, then
                    // one second fading in.
                    pressAnyKeyLabel.addAction(Actions.forever(Actions.sequence(Actions.fadeOut(1f), Actions.fadeIn(1f))));
                    final VisTable contentTable = new VisTable();
                    contentTable.add(pressAnyKeyLabel).center().expand();
                    pressKeyToSetPopup.add(contentTable).size(380,200);

                    pressKeyToSetPopup.addListener(new InputListener() {
                        @Override
                        public boolean keyDown(InputEvent event, int keyCode) {
                            // getChecked() is the button whose checking opened this popup.
                            boolean updateKeySuccessful = updateKeyLabel(keyCode,
                                    controllerButtonGroup.getChecked(),
                                    pressKeyToSetPopup,
                                    pressAnyKeyLabel);
                            if(updateKeySuccessful) {
                                pressKeyToSetPopup.remove();
                                // Must run before uncheckAll, because getChecked() returns null
                                // once nothing is checked.
                                setActionButtonsVisibility(controllerButtonGroup.getChecked().commandType);
                                controllerButtonGroup.uncheckAll();
                            }
                            // Stops the key event so no other listener acts on it; closing is
                            // allowed again after every key, whether or not the key was accepted.
                            event.stop();
                            enableClosingTask.run();
                            return true;
                        }

                        @Override
                        public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                            // x and y are relative to the popup, so a value below zero or past its
                            // width or height means the press landed outside it; this dismisses
                            // the popup without changing any key.
                            if(x < 0 || x > pressKeyToSetPopup.getWidth() || y < 0 || y > pressKeyToSetPopup.getHeight()) {
                                pressKeyToSetPopup.fadeOut();
                                event.cancel();
                                enableClosingTask.run();
                                controllerButtonGroup.uncheckAll();
                                return true;
                            }
                            // A press inside the popup gives it keyboard focus so that keyDown
                            // receives the next key; returning false leaves the touch unhandled.
                            pressKeyToSetPopup.getStage().setKeyboardFocus(pressKeyToSetPopup);
                            return false;
                        }
                    });

                    // Packs the window to its content first so that centering uses its final size.
                    pressKeyToSetPopup.pack();
                    pressKeyToSetPopup.centerWindow();
                    stage.addActor(pressKeyToSetPopup.fadeIn());
                }
            }
        };

        for(KeyBindingService.CommandType commandType : KeyBindingService.CommandType.values()) {
            if(commandType.enabled) {
                ControllerButton primaryKey = new ControllerButton(commandType,
                        new V2UI.SquareTextButtonBuilder().build().getStyle(),
                        getPreSavedKeyCodeByCommand(commandType, true), true);
                ControllerButton secondaryKey = new ControllerButton(commandType,
                        new V2UI.SquareTextButtonBuilder().build().getStyle(),
                        getPreSavedKeyCodeByCommand(commandType, false), false);
                // Commands without secondary support get a disabled secondary button, so it cannot
                // be checked and never opens the popup.
                secondaryKey.setDisabled(!commandType.supportsSecondary);

                primaryKey.addListener(controllerListener);
                secondaryKey.addListener(controllerListener);

                // The lowercase enum name is the locale key for the row label; Locale.ENGLISH
                // keeps the lowercasing the same whatever the default locale is.
                CommandButtons commandButtons = new CommandButtons(primaryKey, secondaryKey, commandType.toString().toLowerCase(Locale.ENGLISH));

                controllerMap.put(commandType, commandButtons);
            }
        }
    }

    /**
     * Tries to assign newKeyCode to the button waiting for input and returns true only if it did.
     * Escape clears a secondary key but is refused on a primary key. A key already held by any
     * button of any command, including the button being edited, is refused with a warning inside
     * the popup. Example: if command A's primary key is W, pressing W for A's secondary key or for
     * any other command is rejected.
     */
    private boolean updateKeyLabel(int newKeyCode, ControllerButton buttonPressedForUpdate, final VisWindow pressKeyToSetPopup, final VisLabel pressAnyKeyLabel) {
        if(newKeyCode == Input.Keys.ESCAPE && !buttonPressedForUpdate.isPrimary) {
            buttonPressedForUpdate.updateTextValue(DEFAULT_EMPTY_KEY_CODE);
            return true;
        } else if(newKeyCode == Input.Keys.ESCAPE) {
            final VisLabel primaryCannotRemoveLabel = UIUtils.getLabel(
                    LOCALE_SERVICE.get("primary_key_cannot_be_removed"),
                    "assets/ui/font/tc_fonts/tc_default_small.ttf",
                    Color.RED
            );
            primaryCannotRemoveLabel.setWrap(true);
            primaryCannotRemoveLabel.setAlignment(1);

            // reset() empties the window, which is then rebuilt as a 74-high spacer, the prompt,
            // and the error message below it.
            pressKeyToSetPopup.reset();
            pressKeyToSetPopup.add().height(74).row();
            pressKeyToSetPopup.add(pressAnyKeyLabel).center().row();
            pressKeyToSetPopup.add(primaryCannotRemoveLabel).width(360).expandY().bottom().row();
            // After the two-second fade the popup closes itself and unchecks the button; that is
            // why the caller leaves the popup open when this returns false.
            primaryCannotRemoveLabel.addAction(Actions.sequence(Actions.fadeOut(2), Actions.run(new Runnable() {
                @Override
                public void run() {
                    primaryCannotRemoveLabel.remove();
                    pressKeyToSetPopup.fadeOut();
                    controllerButtonGroup.uncheckAll();
                }
            })));
            return false;
        }
        for(Map.Entry<KeyBindingService.CommandType, CommandButtons> commandEntry : controllerMap.entrySet()) {
            CommandButtons commandButtons = commandEntry.getValue();

            if(commandButtons.hasAnyKeyWithCode(newKeyCode)) {
                final VisLabel keyAlreadyUsedErrorLabel = UIUtils.getLabel(
                        LOCALE_SERVICE.get("key_already_used_error", Input.Keys.toString(newKeyCode)),
                        FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 16),
                        DialogColors.INSTANCE.getWARNING()
                );
                keyAlreadyUsedErrorLabel.setWrap(true);
                keyAlreadyUsedErrorLabel.setAlignment(1);

                pressKeyToSetPopup.reset();
                pressKeyToSetPopup.add().height(74).row();
                pressKeyToSetPopup.add(pressAnyKeyLabel).center().row();
                pressKeyToSetPopup.add(keyAlreadyUsedErrorLabel).width(360).center().expandY().row();
                // This warning only fades out and removes itself; the popup stays open for another
                // key.
                keyAlreadyUsedErrorLabel.addAction(Actions.sequence(Actions.fadeOut(4), Actions.run(keyAlreadyUsedErrorLabel::remove)));
                return false;
            }
        }
        // Reached only when the key is not Escape and is not bound to any button.
        buttonPressedForUpdate.updateTextValue(newKeyCode);
        return true;
    }

    @Override
    public boolean initialised() {
        return isInitialised;
    }

    /**
     * Reverts every button to the bindings that KeyBindingService currently holds as saved,
     * discarding edits that were not applied.
     */
    @Override
    public void setToDefault() {
        for(Map.Entry<KeyBindingService.CommandType, CommandButtons> commandEntry : controllerMap.entrySet()) {
            CommandButtons commandButtons = commandEntry.getValue();

            commandButtons.primaryKey.updateTextValue(getPreSavedKeyCodeByCommand(commandEntry.getKey(), true));
            commandButtons.secondaryKey.updateTextValue(getPreSavedKeyCodeByCommand(commandEntry.getKey(), false));
        }
    }

    /**
     * Reads the saved code for a command, where index 0 is the primary key and index 1 the
     * secondary key. A saved array with a single entry has no secondary, so the unassigned code is
     * returned; the array must hold at least one code.
     */
    int getPreSavedKeyCodeByCommand(KeyBindingService.CommandType commandType, boolean wantPrimary) {
        int[] keyCodes = keyBindingService.getKeyBindings().get(commandType);
        if(wantPrimary) {
            return keyCodes[0];
        } else {
            //has secondary
            if(keyCodes.length > 1) {
                return keyCodes[1];
            } else {
                // Converts DEFAULT_NULL_CONTROLLER_VALUE back into a key code with
                // Input.Keys.valueOf.
                return Input.Keys.valueOf(DEFAULT_NULL_CONTROLLER_VALUE);
            }
        }
    }

    /**
     * Writes the buttons' current codes as the new bindings.
     */
    @Override
    public void save() {
        keyBindingService.saveNewBindings(getControllerMap());
    }

    /**
     * Builds the array form that KeyBindingService stores, with one entry per enabled command in
     * controllerMap order. Each array has two codes when the command supports a secondary key and
     * one otherwise. Example: a command without secondary support always yields [primary],
     * whatever its secondary button shows.
     */
    private Map<KeyBindingService.CommandType, int[]> getControllerMap() {
        Map<KeyBindingService.CommandType, int[]> keyToKeyCode = new LinkedHashMap<>();

        for(Map.Entry<KeyBindingService.CommandType, CommandButtons> commandEntry : controllerMap.entrySet()) {
            int[] entryKeyArray = new int[commandEntry.getKey().supportsSecondary ? 2 : 1];
            entryKeyArray[0] = commandEntry.getValue().primaryKey.keyCode;
            if(entryKeyArray.length == 2) {
                entryKeyArray[1] = commandEntry.getValue().secondaryKey.keyCode;
            }

            keyToKeyCode.put(commandEntry.getKey(), entryKeyArray);
        }
        return keyToKeyCode;
    }

    /**
     * Compares the working copy with the saved bindings as sets per command, so the order of
     * primary and secondary keys is ignored. Example: saved [W, UP] and buttons showing UP and W
     * give {W, UP} on both sides, so this returns false.
     */
    @Override
    public boolean isUpdated() {
        return !convertKeyMapIntToSet(getControllerMap()).equals(convertKeyMapIntToSet(keyBindingService.getKeyBindings()));
    }


    /**
     * An order-sensitive check for one command: a changed primary key, a new secondary where none
     * was saved, or a different secondary all count as changes. With saved [W, UP], swapping the
     * buttons to UP and W returns true here, unlike isUpdated().
     */
    private boolean isUpdated(final KeyBindingService.CommandType commandType) {
        final int[] existingKeyCodes = keyBindingService.getKeyBindings().get(commandType);
        final CommandButtons newKeyCodes = controllerMap.get(commandType);

        if(existingKeyCodes[0] != newKeyCodes.primaryKey.keyCode) {
            return true;
        }
        if(existingKeyCodes.length == 1 && !newKeyCodes.secondaryKey.isUnassigned()) {
            //Existing had no secondary. And newKeys has a secondary
            return true;
        }
        if(existingKeyCodes.length == 2) {
            //existing had a secondary key
            return existingKeyCodes[1] != newKeyCodes.secondaryKey.keyCode;
        }
        return false;
    }

    /**
     * Key code arrays may lack the secondary key, so both sides are compared as sets without unassigned keys.
     */
    private Map<KeyBindingService.CommandType, Set<Integer>> convertKeyMapIntToSet(Map<KeyBindingService.CommandType, int[]> integerMap) {
        Map<KeyBindingService.CommandType, Set<Integer>> commandToKeycodeMapToReturn = new TreeMap<>();
        for(Map.Entry<KeyBindingService.CommandType, int[]> commandToKeycode : integerMap.entrySet()) {
            // Disabled commands are skipped, so saved bindings for commands that have no buttons
            // never count as differences.
            if(!commandToKeycode.getKey().enabled) {
                continue;
            }
            Set<Integer> keysForCommandType = new HashSet<>(2);
            for(int keyCode : commandToKeycode.getValue()) {
                // Example: [W] and [W, unassigned] both become {W}.
                if(keyCode != Input.Keys.valueOf(DEFAULT_NULL_CONTROLLER_VALUE)) {
                    keysForCommandType.add(keyCode);
                }
            }
            commandToKeycodeMapToReturn.put(commandToKeycode.getKey(), keysForCommandType);
        }

        return commandToKeycodeMapToReturn;
    }

    /**
     * Loads the factory defaults into the buttons without saving them.
     */
    @Override
    public void setToDefaultSettings() {
        for(Map.Entry<KeyBindingService.CommandType, CommandButtons> commandEntry : controllerMap.entrySet()) {
            // The default keys come in a Set, so which one becomes primary depends on that Set's
            // iteration order. If the default has only one key, the secondary is set to the
            // unassigned code.
            List<Integer> currentCommandDefaultButtonSet = new ArrayList<>(defaultKeyMap.get(commandEntry.getKey()));
            CommandButtons value = commandEntry.getValue();
            value.primaryKey.updateTextValue(currentCommandDefaultButtonSet.get(0));
            if(currentCommandDefaultButtonSet.size() == 2) {
                value.secondaryKey.updateTextValue(currentCommandDefaultButtonSet.get(1));
            } else {
                value.secondaryKey.updateTextValue(DEFAULT_EMPTY_KEY_CODE);
            }
        }
    }

    /**
     * Called after a key is captured; it shows Apply and Cancel if this command changed in
     * order-sensitive terms or if any command changed as a set, and hides them otherwise.
     */
    private void setActionButtonsVisibility(KeyBindingService.CommandType commandType) {
        if(isUpdated(commandType) || isUpdated()) {
            applyButton.setVisible(true);
            cancelButton.setVisible(true);
        } else {
            applyButton.setVisible(false);
            cancelButton.setVisible(false);
        }
    }

    /**
     * The set-based version of the check, used after restoring the defaults.
     */
    private void setActionButtonsVisibility() {
        if(isUpdated()) {
            applyButton.setVisible(true);
            cancelButton.setVisible(true);
        } else {
            applyButton.setVisible(false);
            cancelButton.setVisible(false);
        }
    }

    /**
     * A key button whose keyCode field is the working value read by save and by the change checks;
     * updateTextValue keeps that field and the visible text in step.
     */
    private static class ControllerButton extends TextButton {
        private final KeyBindingService.CommandType commandType;
        private int keyCode;
        /**
         * Decides whether Escape may clear this button.
         */
        private final boolean isPrimary;

        public ControllerButton(final KeyBindingService.CommandType commandType, TextButtonStyle style, int keyCode, boolean isPrimary) {
            super(getKeyCodeString(keyCode), style);
            this.commandType = commandType;
            this.keyCode = keyCode;
            this.isPrimary = isPrimary;
        }

        public void updateTextValue(int keyCode) {
            this.keyCode = keyCode;
            setText(getKeyCodeString(keyCode));
        }

        /**
         * The empty key code shows the localized unassigned text instead of the library's key
         * name.
         */
        private static String getKeyCodeString(int keyCode) {
            if(keyCode == DEFAULT_EMPTY_KEY_CODE) {
                return LOCALE_SERVICE.get("unassigned");
            } else {
                return Input.Keys.toString(keyCode);
            }
        }

        private boolean isUnassigned() {
            return this.keyCode == DEFAULT_EMPTY_KEY_CODE;
        }
    }

    /**
     * Holds the two buttons of one command row together with the locale key of its label.
     */
    private static class CommandButtons {
        private final ControllerButton primaryKey;
        private final ControllerButton secondaryKey;
        private final String localeKey;

        public CommandButtons(ControllerButton primaryKey, ControllerButton secondaryKey, String localeKey) {
            this.primaryKey = primaryKey;
            this.secondaryKey = secondaryKey;
            this.localeKey = localeKey;
        }

        /**
         * Used by updateKeyLabel to reject a key that is already bound to either slot of a
         * command.
         */
        public boolean hasAnyKeyWithCode(int keyCode) {
            return primaryKey.keyCode == keyCode || secondaryKey.keyCode == keyCode;
        }
    }
}
