/*
 * Lets the player import .ttf and .otf fonts for chat and remove them again, keeping a
 * name-to-path map both in this dialog and in the game preferences. The constructor reads the map
 * from preferences, builds the window and shows it. Adding a font goes through a file chooser made
 * on first use, then a duplicate-name check and validation, after which the map is saved, read
 * back and redrawn. Every change also rebuilds the chat font select box on the given settings
 * object, so custom names follow the standard chat fonts. getCustomFonts is the static parser for
 * the stored string, and saveCustomFonts writes the same name=path format joined by the separator.
 */
package com.jalvera.game.client.ui.dialogs.settings;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.utils.Array;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisScrollPane;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.file.FileChooser;
import com.kotcrab.vis.ui.widget.file.FileChooserAdapter;
import com.kotcrab.vis.ui.widget.file.FileTypeFilter;
import com.jalvera.game.client.ui.dialogs.DialogColors;
import com.jalvera.game.client.ui.dialogs.LocaleService;
import com.jalvera.game.client.ui.dialogs.PBOWindow;
import com.jalvera.game.client.ui.dialogs.UIUtils;
import com.jalvera.game.client.util.DialogUtilsKt;
import com.jalvera.game.client.util.FontManager;
import com.jalvera.game.client.util.V2UI;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Custom font loader dialog with file picker for importing .ttf and .otf fonts.
 */
public class CustomFontLoaderDialog extends PBOWindow {
    
    /**
     * Locale keys for this dialog come from the settings bundle.
     */
    private static final LocaleService LOCALE_SERVICE = LocaleService.of("settings");
    /**
     * Key in the game's preferences under which all custom fonts are stored as one string.
     */
    private static final String CUSTOM_FONTS_PREF_KEY = "custom_fonts";
    /**
     * Placed between name=path entries. It is split with Pattern.quote because a bare pipe is
     * regex alternation and would split between every character.
     */
    private static final String CUSTOM_FONTS_SEPARATOR = "|||";
    
    private final Stage stage;
    private final GameplaySettings gameplaySettings;
    /**
     * Passed to addClosingAction during setup, so it runs when this dialog closes.
     */
    private final Runnable closingAction;
    
    // UI Components
    private VisTable customFontsTable;
    /**
     * Created on the first add click and reused afterwards, keeping its filter and listener.
     */
    private FileChooser fileChooser;
    
    // Data
    private Map<String, String> customFonts; // fontName -> filePath
    
    public CustomFontLoaderDialog(final Stage stage, final GameplaySettings gameplaySettings, final Runnable closingAction) {
        this.stage = stage;
        this.gameplaySettings = gameplaySettings;
        this.closingAction = closingAction;
        // Loaded before initializeDialog, because the first call to updateCustomFontsList reads
        // this map.
        this.customFonts = loadCustomFonts();
        
        initializeDialog();
    }
    
    /**
     * Builds the header, description, scrolling font list and add/done buttons, then wires closing
     * on outside click and on Escape and adds the faded-in window to the stage. customFontsTable
     * must be assigned before updateCustomFontsList runs, which the order below keeps.
     */
    private void initializeDialog() {
        // Setup header with styled title
        Label.LabelStyle titleStyle = new Label.LabelStyle(
            FontManager.getFont("assets/ui/font/toxigenesis.ttf", 16), 
            V2UI.INSTANCE.getCOLOR_HEADER()
        );
        Label titleLabel = new Label(LOCALE_SERVICE.get("custom_font_manager"), titleStyle);
        addCloseButtonAndTitleOnTintedStyleDialog(titleLabel);
        
        // Create content table
        VisTable contentTable = new VisTable();
        contentTable.pad(20);
        
        // Description
        VisLabel descLabel = new VisLabel(LOCALE_SERVICE.get("custom_font_description"));
        descLabel.setWrap(true);
        descLabel.setColor(DialogColors.INSTANCE.getTEXT_SECONDARY());
        contentTable.add(descLabel).width(400).padBottom(15).row();
        
        // Custom fonts list
        customFontsTable = new VisTable();
        customFontsTable.top();
        updateCustomFontsList();
        
        VisScrollPane scrollPane = UIUtils.getBasicScrollPane(customFontsTable);
        contentTable.add(scrollPane).size(400, 200).padBottom(15).row();
        
        // Buttons
        VisTable buttonTable = new VisTable();
        
        TextButton addFontButton = UIUtils.createV2UIButton(LOCALE_SERVICE.get("add_custom_font"), 
                DialogColors.INSTANCE.getSUCCESS());
        addFontButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                showFileChooser();
            }
        });
        
        TextButton doneButton = UIUtils.createV2UIButton(LOCALE_SERVICE.get("done"), 
                V2UI.INSTANCE.getCOLOR_HEADER());
        doneButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                close();
            }
        });
        
        // Calculate optimal button sizes using V2UI utility methods
        Vector2 addButtonSize = V2UI.calculateOptimalButtonSize(addFontButton);
        Vector2 doneButtonSize = V2UI.calculateOptimalButtonSize(doneButton);
        
        // Each button gets the size computed from its own label instead of a shared width.
        buttonTable.add(addFontButton).size(addButtonSize.x, addButtonSize.y).padRight(10);
        buttonTable.add(doneButton).size(doneButtonSize.x, doneButtonSize.y);
        
        contentTable.add(buttonTable).row();
        
        add(contentTable).grow();
        
        // Apply dialog styling without adding a second close button
        DialogUtilsKt.applyStyleToNinePatchPopupWindowWithoutAddingCloseButton(this);
        closeDialogWhenClickedOutside();
        closeOnEscape();
        addClosingAction(closingAction);
        
        // Sizing runs last so it measures the finished content table.
        setOptimalSizeAfterPackingBasedOnContent(contentTable);
        stage.addActor(fadeIn());
    }
    
    private void showFileChooser() {
        // Built only once; later clicks just fade the same chooser in again.
        if (fileChooser == null) {
            fileChooser = new FileChooser(FileChooser.Mode.OPEN);
            fileChooser.setSelectionMode(FileChooser.SelectionMode.FILES);
            
            // Set file type filter to only show font files
            FileTypeFilter fontFilter = new FileTypeFilter(false);
            fontFilter.addRule("Font files (*.ttf, *.otf)", "ttf", "otf");
            fileChooser.setFileTypeFilter(fontFilter);
            
            fileChooser.setListener(new FileChooserAdapter() {
                @Override
                public void selected(Array<FileHandle> files) {
                    // Only the first selected file is used; an empty selection does nothing.
                    if (files.size > 0) {
                        FileHandle file = files.get(0);
                        loadCustomFont(file);
                    }
                }
            });
        }
        
        stage.addActor(fileChooser.fadeIn());
    }
    
    /**
     * Adds one font. A name already in the map is rejected, as is a file that fails validation;
     * otherwise the font is saved, the map is read back, the list and select box are redrawn and
     * the new name is selected. Any exception is logged and reported as a load error. Messages
     * only reach the application log.
     */
    private void loadCustomFont(FileHandle file) {
        try {
            String fontPath = file.path();
            // The key is the file name without its extension, so picking Foo.otf after Foo.ttf,
            // even from another folder, is rejected as a duplicate.
            String fontName = file.nameWithoutExtension();
            
            // Check if font already exists
            if (customFonts.containsKey(fontName)) {
                showErrorMessage(LOCALE_SERVICE.get("font_already_exists"));
                return;
            }
            
            // Validate font file
            if (!validateFont(fontPath)) {
                showErrorMessage(LOCALE_SERVICE.get("invalid_font_file"));
                return;
            }
            
            // Add to custom fonts
            customFonts.put(fontName, fontPath);
            // Saving must come before the reload below, which reads preferences; the new entry
            // survives only because it was flushed first.
            saveCustomFonts();
            
            // Reload the custom fonts from settings to ensure consistency
            customFonts = loadCustomFonts();
            
            // Update UI
            updateCustomFontsList();
            updateGameplaySettingsFontList();
            
            // Automatically select the newly added font
            if (gameplaySettings != null && gameplaySettings.chatFontSelectBox != null) {
                // Both the settings object and its select box may be null. The select box items
                // were rebuilt just above, so the new name is among them.
                gameplaySettings.chatFontSelectBox.setSelected(fontName);
            }
            
            showSuccessMessage(LOCALE_SERVICE.get("font_loaded_successfully"));
            
        } catch (Exception e) {
            Gdx.app.error("CustomFontLoader", "Failed to load font", e);
            showErrorMessage(LOCALE_SERVICE.get("font_load_error"));
        }
    }
    
    /**
     * Returns false if the path is not an existing absolute file or if validateCustomFont throws.
     * Success only means that call finished without an exception.
     */
    private boolean validateFont(String fontPath) {
        try {
            // Basic validation: check if file exists
            FileHandle file = Gdx.files.absolute(fontPath);
            if (!file.exists()) {
                return false;
            }
            
            // Try to validate using FontManager
            FontManager.getInstance().validateCustomFont(fontPath);
            return true;
            
        } catch (Exception e) {
            Gdx.app.error("CustomFontLoader", "Font validation failed", e);
            return false;
        }
    }
    
    /**
     * Clears the table and rebuilds one row per entry in map order. With no fonts it shows a
     * single greyed placeholder label.
     */
    private void updateCustomFontsList() {
        customFontsTable.clear();
        
        if (customFonts.isEmpty()) {
            VisLabel emptyLabel = new VisLabel(LOCALE_SERVICE.get("no_custom_fonts"));
            emptyLabel.setColor(DialogColors.INSTANCE.getDISABLED());
            customFontsTable.add(emptyLabel).center().pad(20);
        } else {
            for (Map.Entry<String, String> entry : customFonts.entrySet()) {
                String fontName = entry.getKey();
                String value = entry.getValue();
                
                VisTable fontRow = new VisTable();
                
                VisLabel nameLabel = new VisLabel(fontName);
                fontRow.add(nameLabel).width(250).left().padRight(10);
                
                TextButton removeButton = UIUtils.createV2UIButton(LOCALE_SERVICE.get("remove"), 
                        Color.WHITE);
                removeButton.addListener(new ChangeListener() {
                    @Override
                    public void changed(ChangeEvent event, Actor actor) {
                        // Each row's listener captures its own fontName, so removing one font
                        // leaves the other rows untouched.
                        removeCustomFont(fontName);
                    }
                });
                fontRow.add(removeButton).size(80, 28).right();
                
                customFontsTable.add(fontRow).fillX().padBottom(5).row();
            }
        }
    }
    
    /**
     * Removes the font from the map, saves, reads back and redraws. If the removed name equals the
     * stored chat_font preference, the select box is reset to the default font file; the select
     * box items are then rebuilt.
     */
    private void removeCustomFont(String fontName) {
        customFonts.remove(fontName);
        saveCustomFonts();
        
        // Reload custom fonts to ensure consistency
        customFonts = loadCustomFonts();
        
        updateCustomFontsList();
        
        // If this was the selected font, fall back to default
        String currentFont = Gdx.app.getPreferences("PokemonBlazeOnline").getString("chat_font", "");
        if (currentFont.equals(fontName)) {
            gameplaySettings.chatFontSelectBox.setSelected("assets/ui/font/Tauri-Regular.ttf");
        }
        
        updateGameplaySettingsFontList();
    }
    
    /**
     * Does nothing without a settings object or select box. Standard chat font keys come first,
     * then custom names not already present, so a custom font that shares a standard name appears
     * only once.
     */
    private void updateGameplaySettingsFontList() {
        if (gameplaySettings != null && gameplaySettings.chatFontSelectBox != null) {
            Array<String> fontNames = new Array<>();
            
            // Add standard chat fonts
            for (Map.Entry<String, String> fontEntry : FontManager.Fonts.INSTANCE.getFONTS_FOR_CHAT().entrySet()) {
                fontNames.add(fontEntry.getKey());
            }
            
            // Add custom fonts
            for (String customFontName : customFonts.keySet()) {
                // false makes contains compare with equals rather than identity.
                if (!fontNames.contains(customFontName, false)) {
                    fontNames.add(customFontName);
                }
            }
            
            gameplaySettings.chatFontSelectBox.setItems(fontNames);
        }
    }
    
    /**
     * Delegates to the static parser, so this dialog and other callers read preferences the same
     * way.
     */
    private Map<String, String> loadCustomFonts() {
        return getCustomFonts();
    }
    
    /**
     * Joins entries as name=path with the separator and flushes at once. For example, Alpha at
     * /f/a.ttf and Beta at /f/b.otf are stored as Alpha=/f/a.ttf|||Beta=/f/b.otf.
     */
    private void saveCustomFonts() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : customFonts.entrySet()) {
            if (sb.length() > 0) {
                sb.append(CUSTOM_FONTS_SEPARATOR);
            }
            sb.append(entry.getKey()).append("=").append(entry.getValue());
        }
        
        Preferences prefs = Gdx.app.getPreferences("PokemonBlazeOnline");
        prefs.putString(CUSTOM_FONTS_PREF_KEY, sb.toString());
        prefs.flush();
        
        Gdx.app.debug("CustomFontLoader", "Saved custom fonts: " + sb.toString());
    }
    
    /**
     * Success and error messages are only written to the application log; nothing is shown in the
     * dialog.
     */
    private void showSuccessMessage(String message) {
        Gdx.app.log("CustomFontLoader", message);
    }
    
    private void showErrorMessage(String message) {
        Gdx.app.error("CustomFontLoader", message);
    }
    
    /**
     * Get custom fonts from preferences - static method for global access
     */
    public static Map<String, String> getCustomFonts() {
        // LinkedHashMap keeps the stored order, which becomes the order of the list rows and of
        // the custom select box items.
        Map<String, String> fonts = new LinkedHashMap<>();
        String customFontsStr = Gdx.app.getPreferences("PokemonBlazeOnline")
                .getString(CUSTOM_FONTS_PREF_KEY, "");
        
        // Guard against corrupted or empty data
        if (!customFontsStr.isEmpty()) {
            // For example, Alpha=/f/a.ttf|||Beta=/f/b.otf splits into two entries.
            String[] fontEntries = customFontsStr.split(Pattern.quote(CUSTOM_FONTS_SEPARATOR));
            
            for (String entry : fontEntries) {
                // Add null safety checks
                if (entry != null && !entry.trim().isEmpty()) {
                    // A limit of 2 splits only at the first equals sign, so a path that contains =
                    // stays whole. An entry with no = gives one part and is skipped.
                    String[] parts = entry.split("=", 2);
                    if (parts.length == 2) {
                        // Spaces around a name or path are trimmed, and a later duplicate name
                        // overwrites the earlier one in the map.
                        String fontName = parts[0].trim();
                        String fontPath = parts[1].trim();
                        
                        // Validate that both name and path are not empty
                        if (!fontName.isEmpty() && !fontPath.isEmpty()) {
                            fonts.put(fontName, fontPath);
                        }
                    }
                }
            }
        }
        
        return fonts;
    }
}
