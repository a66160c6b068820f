/*
 * Builds and runs the gameplay page of the settings dialog. populate creates every widget, fills
 * the option lists, loads stored values into the widgets and lays them out in a scrolling grid of
 * captions and controls. Stored values come from the shared libGDX Preferences file, the chat
 * config service, OurPlayer and SpriteStyle. A shared change listener reruns isUpdated so that
 * Apply and Cancel show only while some widget differs from what is stored. Apply calls save,
 * which writes and flushes preferences, then pushes the new values to client listeners and sends
 * player toggles to the server; Cancel and detaching the panel reload stored values through
 * setToDefault. populate must run before any other instance method, because it creates the widgets
 * they all touch.
 */
package com.jalvera.game.client.ui.dialogs.settings;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.utils.Array;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisScrollPane;
import com.kotcrab.vis.ui.widget.VisTable;
import com.jalvera.game.client.entity.player.OurPlayer;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.map.MapManager;
import com.jalvera.game.client.network.NetworkService;
import com.jalvera.game.client.network.message.MessageFactory;
import com.jalvera.game.client.ui.dialogs.DialogColors;
import com.jalvera.game.client.ui.dialogs.DrawEnemyNameSettingChangeListener;
import com.jalvera.game.client.ui.dialogs.DrawNpcNameSettingChangeListener;
import com.jalvera.game.client.ui.dialogs.DrawOurNameSettingChangeListener;
import com.jalvera.game.client.ui.dialogs.LanguageChangeListenerRegistrar;
import com.jalvera.game.client.ui.dialogs.LocaleService;
import com.jalvera.game.client.ui.dialogs.SpriteStyle;
import com.jalvera.game.client.ui.dialogs.UIUtils;
import com.jalvera.game.client.ui.dialogs.chat.ChatConfigService;
import com.jalvera.game.client.ui.dialogs.chat.ChatSettingsChangeListener;
import com.jalvera.game.client.ui.hud.dialogs.ChatColorSettingsDialog;
import com.jalvera.game.client.ui.screens.MainGameScreen;
import com.jalvera.game.client.util.FontManager;
import com.jalvera.game.client.util.V2UI;

import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * The gameplay SettingsPanel. Every widget field stays null until populate runs, and
 * mobileControlSelectBox is only created when IS_MOBILE is true.
 */
public class GameplaySettings implements SettingsPanel {

    /**
     * Preference key for the mobile-only hide-UI-on-movement box. This class reads and writes it
     * only when IS_MOBILE is true.
     */
    public static final String HIDE_UI_ON_MOVEMENT_KEY = "hide_ui_on_movement";
    public static final String CHAT_FONT_KEY = "chat_font";
    public static final String CHAT_FONT_SIZE_KEY = "chat_font_size";
    /**
     * Kept as a string because the chat size box holds strings. save converts the selection with
     * Integer.parseInt, and setToDefaultSettings selects this value, so it stays one of the
     * numeric box items.
     */
    public static final String DEFAULT_CHAT_FONT_SIZE_VALUE = "16";
    private static final boolean DEFAULT_HIDE_UI_ON_MOVEMENT = true;
    private static final boolean DEFAULT_CHAT_SCROLL_VALUE = true;
    /**
     * Capitalised display form of the language. save stores the selection lowercased and loading
     * capitalises it again, so "English" round-trips through the stored value "english".
     */
    private static final String DEFAULT_LANGUAGE_SELECTION_VALUE = "English";
    private static final boolean DEFAULT_SKIP_DIALOG_VALUE = false;
    /**
     * Font file used for every caption on this page. It is also the chat font selected when none
     * is stored, on Restore Default, and when refreshFontList finds the previous choice gone.
     */
    private static final String V2_FONT_PATH = "assets/ui/font/Tauri-Regular.ttf";
    /**
     * Resolves keys from the "settings" bundle for captions, sprite style names and mobile control
     * names. Those localized strings are what the select boxes hold, so stored codes are mapped to
     * and from them.
     */
    private static final LocaleService LOCALE_SERVICE =
            LocaleService.of("settings");
    /**
     * Resolved once when the class initialises. save uses it to send the player toggles over TCP.
     */
    private static final NetworkService NETWORK_SERVICE =
            ClientModule.getInstance(NetworkService.class);
    private static final MessageFactory MESSAGE_FACTORY =
            ClientModule.getInstance(MessageFactory.class);
    /**
     * Fixed when the class initialises, from the libGDX application type, so Gdx.app must already
     * exist at that point. Only Android and iOS count as mobile.
     */
    private static final boolean IS_MOBILE = Gdx.app.getType() == Application.ApplicationType.Android ||
                                             Gdx.app.getType() == Application.ApplicationType.iOS;
    private static final boolean DEFAULT_SHOW_FOLLOW_POKEMON_VALUE = true;
    private static final boolean DEFAULT_SHOW_TRAINER_CARD_VALUE = true;
    public static final boolean DEFAULT_USE_BASIC_COLOR_PALETTE = false;
    public static final String USE_BASIC_COLOR_PALETTE = "use_basic_palette";

    /**
     * Holds a locale-independent code rather than the label shown in the box; save writes one of
     * both, gesture or touchpad.
     */
    public static final String MOBILE_CONTROL_TYPE_KEY = "mobile_control_type";
    private static final String DEFAULT_MOBILE_CONTROL_TYPE = "both";

    /**
     * Puts built-in defaults into the widgets without saving them.
     */
    TextButton setDefaultSettingsButton;
    /**
     * Apply and Cancel start hidden. setActionButtonsVisibility shows or hides them as the widgets
     * move away from, or back to, the stored values.
     */
    TextButton applyButton;
    TextButton cancelButton;
    CheckBox autoScrollCheckBox;
    CheckBox showPrivateMessagesInAllTabsCheckBox;
    CheckBox showMoneyMadeNotification;
    CheckBox showExpMadeNotification;
    CheckBox skipDialogsCheckBox;
    CheckBox showOtherPlayerNameCheckBox;
    CheckBox showOurPlayerNameCheckbox;
    CheckBox useBasicColorPalette;
    CheckBox showPokemonCatchAnimation;
    CheckBox showNpcNamesCheckBox;
    CheckBox showTrainerCardCheckBox;
    CheckBox showFollowPokemonSpriteCheckBox;
    /**
     * Checked means other trainers are hidden. It mirrors OurPlayer.isHideOtherTrainers rather
     * than a preference key.
     */
    CheckBox drawOtherPlayers;
    CheckBox use3dSprites;
    CheckBox hideUIOnMovementCheckBox;
    CheckBox autoEvAssignmentCheckBox;
    SelectBox<String> languageSelectBox;
    SelectBox<String> chatSizeSelectBox;
    SelectBox<String> chatFontSelectBox;
    SelectBox<String> spriteStyleSelectBox;
    /**
     * Only created when IS_MOBILE is true, and every use of it in this class sits behind that
     * flag.
     */
    SelectBox<String> mobileControlSelectBox;
    private Table mainSettingsTable;
    private OurPlayer ourPlayer;
    private Stage stage;
    /**
     * Set at the start of populate and reported by initialised. Nothing here sets it back to
     * false.
     */
    private boolean isInitialised;
    /**
     * Hidden while the custom font dialog is open, and shown again from that dialog's close
     * callback.
     */
    private SettingsDialog parentDialog;
    /**
     * Optional listener that save tells about the chosen control type. When it is null, only the
     * ClientModule registrar is notified.
     */
    private MobileControlChangeListener mobileControlChangeListener;

    public static final boolean SHOW_NOTIFICATIONS = true;
    public static final boolean DEFAULT_SHOW_OUR_PLAYER_NAMES = false;
    private static final boolean DEFAULT_USE_3D_SPRITES = true;
    public static final String USE_3D_SPRITES_KEY = "use_3d_sprites";
    public static final String SHOW_MONEY_MADE_NOTIFICATION = "show_money_made_notification";
    public static final String SHOW_EXP_MADE_NOTIFICATION = "show_exp_made_notification";
    public static final String SHOW_CATCH_ANIMATION = "show_catch_animation";
    private static final boolean DEFAULT_SHOW_OTHER_PLAYER_NAMES = true;
    private static final String DRAW_NPC_NAME = "draw_npc_name";
    public static final String DRAW_PLAYER_NAME = "draw_player_name";
    public static final String DRAW_OUR_NAME = "draw_our_name";
    private static final boolean DEFAULT_SHOW_PRIVATE_MESSAGES_IN_ALL_TABS = true;
    /**
     * Default for the show-NPC-names box and its DRAW_NPC_NAME key, so when nothing is stored the
     * box starts checked.
     */
    private static final boolean DEFAULT_NPC_NAME_HIDDEN_VALUE = true;
    public static final String DISABLE_OTHER_PLAYERS = "disable_other_players";
    private static final boolean DEFAULT_USE_LARGE_CHAT_FONTS_VALUE = false;
    private static final boolean DEFAULT_SHOW_CATCH_ANIMATION = true;
    private static final boolean DEFAULT_DISABLE_OTHER_PLAYERS = false;

    /**
     * Stores the references that the other methods rely on. It then creates every widget, fills
     * the option lists, loads stored values, lays out the grid and wires the three buttons.
     * Loading comes after the lists are filled because setSelected can only pick an item the box
     * already holds.
     */
    @Override
    public void populate(Table mainSettingsTable, OurPlayer ourPlayer, Runnable disableClosingTask, Runnable enableClosingTask,
                         OrthographicCamera gameCamera, Stage stage, SettingsDialog parentDialog) {
        this.mainSettingsTable = mainSettingsTable;
        this.ourPlayer = ourPlayer;
        this.stage = stage;
        this.parentDialog = parentDialog;
        // The flag is set before any widget exists, so initialised reports that populate was
        // entered, not that the layout finished.
        isInitialised = true;

        // Every check box shares one style and has empty text. Its caption is a separate wrapped
        // label in the first column of the grid.
        CheckBox.CheckBoxStyle checkBoxStyle = V2UI.INSTANCE.checkBoxStyle();
        this.showMoneyMadeNotification = new CheckBox("", checkBoxStyle);
        this.showExpMadeNotification = new CheckBox("", checkBoxStyle);
        this.useBasicColorPalette = new CheckBox("", checkBoxStyle);
        this.autoScrollCheckBox = new CheckBox("", checkBoxStyle);
        this.showPrivateMessagesInAllTabsCheckBox = new CheckBox("", checkBoxStyle);
        this.showTrainerCardCheckBox = new CheckBox("", checkBoxStyle);
        this.showFollowPokemonSpriteCheckBox = new CheckBox("", checkBoxStyle);
        this.skipDialogsCheckBox = new CheckBox("", checkBoxStyle);
        this.showNpcNamesCheckBox = new CheckBox("", checkBoxStyle);
        this.showOtherPlayerNameCheckBox = new CheckBox("", checkBoxStyle);
        this.showOurPlayerNameCheckbox = new CheckBox("", checkBoxStyle);
        this.showPokemonCatchAnimation = new CheckBox("", checkBoxStyle);
        this.drawOtherPlayers = new CheckBox("", checkBoxStyle);
        this.use3dSprites = new CheckBox("", checkBoxStyle);
        this.hideUIOnMovementCheckBox = new CheckBox("", checkBoxStyle);
        this.autoEvAssignmentCheckBox = new CheckBox("", checkBoxStyle);
        this.setDefaultSettingsButton = UIUtils.createV2UIButton(LOCALE_SERVICE.get("restore_default"), DialogColors.INSTANCE.getWARNING());
        // Apply and Cancel stay hidden until the shared change listener first finds a difference
        // through isUpdated.
        this.applyButton = UIUtils.createV2UIButton("Apply", DialogColors.INSTANCE.getSUCCESS());
        applyButton.setVisible(false);
        this.cancelButton = UIUtils.createV2UIButton(LOCALE_SERVICE.get("cancel"), DialogColors.INSTANCE.getERROR());
        cancelButton.setVisible(false);

        // Applies to every row caption; the page title uses size 16 instead.
        int fontSize = 14;
        // default/apply button sizing
        Vector2 defaultButtonSize = V2UI.calculateOptimalButtonSize(setDefaultSettingsButton);
        Vector2 applyButtonSize = V2UI.calculateOptimalButtonSize(applyButton);
        Vector2 cancelButtonSize = V2UI.calculateOptimalButtonSize(cancelButton);
        // When the root table is detached from its parent, setToDefault reloads stored values
        // before the removal, so edits that were never applied are dropped from the widgets.
        Table gameplayRootTable = new VisTable() {
            @Override
            public boolean remove() {
                setToDefault();
                return super.remove();
            }
        };
        VisTable gameplaySettingsTable;
        Array<String> languageArray = getLanguages();
        this.languageSelectBox = new V2UI.SelectBoxBuilder<String>().build();
        this.chatSizeSelectBox = new V2UI.SelectBoxBuilder<String>().build();
        this.chatFontSelectBox = new V2UI.SelectBoxBuilder<String>().build();
        this.spriteStyleSelectBox = new V2UI.SelectBoxBuilder<String>().build();
        languageSelectBox.setItems(languageArray);
        // Fixed size choices. save parses the selection with Integer.parseInt, and every entry
        // here parses.
        chatSizeSelectBox.setItems("12", "13", "14", "15", "16", "18");

        // Sprite style dropdown
        Array<String> spriteStyleOptions = new Array<>();
        // The items are localized names. save and isUpdated turn the selected text back into a
        // SpriteStyle with fromLocalizedString, so these strings have to match what
        // getLocalizedName returns.
        spriteStyleOptions.add(LOCALE_SERVICE.get("sprite_style_static"));
        spriteStyleOptions.add(LOCALE_SERVICE.get("sprite_style_3d_animation"));
        spriteStyleOptions.add(LOCALE_SERVICE.get("sprite_style_gen5_animated"));
        spriteStyleSelectBox.setItems(spriteStyleOptions);

        Array<String> fontNames = new Array<>();

        // first add baked fonts, followed by custom fonts
        for (Map.Entry<String, String> fontNameToValue : FontManager.Fonts.INSTANCE.getFONTS_FOR_CHAT().entrySet()) {
            // The options are the keys of the chat font map, not its values.
            fontNames.add(fontNameToValue.getKey());
        }
        // add additional custom fonts saved at runtime
        Map<String, String> customFonts = CustomFontLoaderDialog.getCustomFonts();
        for (String customFontName : customFonts.keySet()) {
            // contains with identity set to false compares by equals. A custom font that shares a
            // baked font's name is therefore listed once, in the baked position.
            if (!fontNames.contains(customFontName, false)) {
                fontNames.add(customFontName);
            }
        }
        chatFontSelectBox.setItems(fontNames);
        // Localized labels in the order both, gesture, touchpad. save and the loading switch map
        // each one to the code with the same name.
        if (IS_MOBILE) {
            this.mobileControlSelectBox = new V2UI.SelectBoxBuilder<String>().build();
            Array<String> mobileControlOptions = new Array<>();
            mobileControlOptions.add(LOCALE_SERVICE.get("mobile_control_both"));
            mobileControlOptions.add(LOCALE_SERVICE.get("mobile_control_gesture"));
            mobileControlOptions.add(LOCALE_SERVICE.get("mobile_control_touchpad"));
            mobileControlSelectBox.setItems(mobileControlOptions);
        }

        // retrieve the current configured gameplay settings and set them all up
        getGameplaySettings();

        // Each setting row has three cells: a caption, a spacer 12 wide and the control, followed
        // by an empty row 16 high as a vertical gap. A new setting needs all four add calls to
        // keep the columns aligned.
        int spaceBetween = 12;
        gameplaySettingsTable = new VisTable();
        gameplaySettingsTable.add(V2UI.getLabel(LOCALE_SERVICE.get("select_language"), fontSize, V2_FONT_PATH,
                Color.WHITE)).left();
        gameplaySettingsTable.add().width(spaceBetween);
        // The select boxes and the custom font button share this width, so the right-hand column
        // lines up.
        float selectBoxWidth = 124;
        gameplaySettingsTable.add(languageSelectBox).width(selectBoxWidth).right().padRight(5).row();
        int gapBetweenActors = 16;
        gameplaySettingsTable.add().height(gapBetweenActors).row();
        gameplaySettingsTable.add(V2UI.getLabel(LOCALE_SERVICE.get("chat_font_size"), fontSize, V2_FONT_PATH,
                Color.WHITE)).left();
        gameplaySettingsTable.add().width(spaceBetween);
        gameplaySettingsTable.add(chatSizeSelectBox).width(selectBoxWidth).right().padRight(5).row();
        gameplaySettingsTable.add().height(gapBetweenActors).row();
        gameplaySettingsTable.add(V2UI.getLabel(LOCALE_SERVICE.get("chat_font"), fontSize, V2_FONT_PATH,
                Color.WHITE)).left();
        gameplaySettingsTable.add().width(spaceBetween);
        gameplaySettingsTable.add(chatFontSelectBox).width(selectBoxWidth).right().padRight(5).row();
        gameplaySettingsTable.add().height(gapBetweenActors).row();
        // This row is skipped when MainGameScreen.isMobile reports a mobile device, a check
        // separate from IS_MOBILE.
        if (!MainGameScreen.isMobile()) {
        TextButton customFontButton = UIUtils.createV2UIButton(LOCALE_SERVICE.get("manage_custom_fonts"), Color.WHITE);
        customFontButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                openCustomFontDialog();
            }
        });
        gameplaySettingsTable.add(V2UI.getLabel(LOCALE_SERVICE.get("custom_fonts"), fontSize, V2_FONT_PATH,
                Color.WHITE)).left();
        gameplaySettingsTable.add().width(spaceBetween);
        gameplaySettingsTable.add(customFontButton).width(selectBoxWidth).right().padRight(5).row();
        gameplaySettingsTable.add().height(gapBetweenActors).row();
        }
        // Wrapped captions need a fixed cell width so the label knows where to break lines.
        float widthOfLabels = 200;

        // Mobile only settings
        if (IS_MOBILE) {
            // Mobile Control Type
            VisLabel mobileControlTypeLabel = V2UI.getLabel(LOCALE_SERVICE.get("mobile_control_type"), fontSize, V2_FONT_PATH,
                    Color.WHITE);
            // The mobile rows follow the same caption, spacer, control and gap pattern.
            // hideUIOnMovementCheckBox is created on every platform but is only laid out here.
            mobileControlTypeLabel.setWrap(true);
            gameplaySettingsTable.add(mobileControlTypeLabel).left().width(widthOfLabels).left();
            gameplaySettingsTable.add().width(spaceBetween);
            gameplaySettingsTable.add(mobileControlSelectBox).width(selectBoxWidth).right().padRight(5).row();
            gameplaySettingsTable.add().height(gapBetweenActors).row();

            VisLabel hideUIOnMovementLabel = V2UI.getLabel(LOCALE_SERVICE.get("hide_ui_on_movement"), fontSize, V2_FONT_PATH,
                    Color.WHITE);
            hideUIOnMovementLabel.setWrap(true);
            gameplaySettingsTable.add(hideUIOnMovementLabel).width(widthOfLabels).left();
            gameplaySettingsTable.add().width(spaceBetween);
            gameplaySettingsTable.add(hideUIOnMovementCheckBox).right().padRight(5).row();
            gameplaySettingsTable.add().height(gapBetweenActors).row();
        }
        // auto scroll chat
        VisLabel autoscrollLabel = V2UI.getLabel(LOCALE_SERVICE.get("auto_scroll_chat"), fontSize, V2_FONT_PATH,
                Color.WHITE);
        autoscrollLabel.setWrap(true);
        gameplaySettingsTable.add(autoscrollLabel).width(widthOfLabels).left();
        gameplaySettingsTable.add().width(spaceBetween);
        gameplaySettingsTable.add(autoScrollCheckBox).right().padRight(5).row();
        gameplaySettingsTable.add().height(gapBetweenActors).row();

        // show private messages in all chat tabs
        VisLabel showPrivateMessagesInAllTabsLabel = V2UI.getLabel(LOCALE_SERVICE.get("show_private_messages_in_all_tabs"),
                fontSize, V2_FONT_PATH, Color.WHITE);
        showPrivateMessagesInAllTabsLabel.setWrap(true);
        gameplaySettingsTable.add(showPrivateMessagesInAllTabsLabel).width(widthOfLabels).left();
        gameplaySettingsTable.add().width(spaceBetween);
        gameplaySettingsTable.add(showPrivateMessagesInAllTabsCheckBox).right().padRight(5).row();
        gameplaySettingsTable.add().height(gapBetweenActors).row();

        // chat color settings
        VisLabel chatColorSettingsLabel = V2UI.getLabel(LOCALE_SERVICE.get("chat_color_settings"),
                fontSize, V2_FONT_PATH, Color.WHITE);
        chatColorSettingsLabel.setWrap(true);
        TextButton chatColorSettingsButton = UIUtils.createV2UIButton(LOCALE_SERVICE.get("configure"), Color.WHITE);
        chatColorSettingsButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                openChatColorSettingsDialog();
            }
        });
        gameplaySettingsTable.add(chatColorSettingsLabel).width(widthOfLabels).left();
        gameplaySettingsTable.add().width(spaceBetween);
        // This cell is sized to the button's own text rather than to selectBoxWidth.
        gameplaySettingsTable.add(chatColorSettingsButton).width(V2UI.calculateOptimalButtonSize(chatColorSettingsButton).x).right().padRight(5).row();
        gameplaySettingsTable.add().height(gapBetweenActors).row();

        // Show money made notification
        VisLabel showWildMoneyLabel = V2UI.getLabel(LOCALE_SERVICE.get("show_wild_money_made_notification"),
                fontSize, V2_FONT_PATH, Color.WHITE);
        showWildMoneyLabel.setWrap(true);
        gameplaySettingsTable.add(showWildMoneyLabel).width(widthOfLabels).left();
        gameplaySettingsTable.add().width(spaceBetween);
        gameplaySettingsTable.add(showMoneyMadeNotification).right().padRight(5).row();
        gameplaySettingsTable.add().height(gapBetweenActors).row();
        // Show experience made notification
        VisLabel showExpLabel = V2UI.getLabel(LOCALE_SERVICE.get("show_exp_gained_notification"), fontSize,
                V2_FONT_PATH, Color.WHITE);
        showExpLabel.setWrap(true);
        gameplaySettingsTable.add(showExpLabel).width(widthOfLabels).left();
        gameplaySettingsTable.add().width(spaceBetween);
        gameplaySettingsTable.add(showExpMadeNotification).right().padRight(5).row();
        gameplaySettingsTable.add().height(gapBetweenActors).row();

        // Show following sprite
        VisLabel showFollowingSprite = V2UI.getLabel(LOCALE_SERVICE.get("show_following_sprite"),
                fontSize, V2_FONT_PATH, Color.WHITE);
        showFollowingSprite.setWrap(true);
        gameplaySettingsTable.add(showFollowingSprite).width(widthOfLabels).left();
        gameplaySettingsTable.add().width(spaceBetween);
        gameplaySettingsTable.add(showFollowPokemonSpriteCheckBox).right().padRight(5).row();
        gameplaySettingsTable.add().height(gapBetweenActors).row();
        // Show trainer card
        VisLabel showTrainerCard = V2UI.getLabel(LOCALE_SERVICE.get("show_trainer_card"),
                fontSize, V2_FONT_PATH, Color.WHITE);
        showTrainerCard.setWrap(true);
        gameplaySettingsTable.add(showTrainerCard).width(widthOfLabels).left();
        gameplaySettingsTable.add().width(spaceBetween);
        gameplaySettingsTable.add(showTrainerCardCheckBox).right().padRight(5).row();
        gameplaySettingsTable.add().height(gapBetweenActors).row();
        // Skip dialog
        VisLabel skipDialog = V2UI.getLabel(LOCALE_SERVICE.get("skip_dialog"), fontSize, V2_FONT_PATH,
                Color.WHITE);
        skipDialog.setWrap(true);
        gameplaySettingsTable.add(skipDialog).width(widthOfLabels).left();
        gameplaySettingsTable.add().width(spaceBetween);
        gameplaySettingsTable.add(skipDialogsCheckBox).right().padRight(5).row();
        gameplaySettingsTable.add().height(gapBetweenActors).row();
        //draw NPC labels on top of their heads
        VisLabel showNpcNames = V2UI.getLabel(LOCALE_SERVICE.get("show_npc_names"), fontSize,
                V2_FONT_PATH, Color.WHITE);
        showNpcNames.setWrap(true);
        gameplaySettingsTable.add(showNpcNames).width(widthOfLabels).left();
        gameplaySettingsTable.add().width(spaceBetween);
        gameplaySettingsTable.add(showNpcNamesCheckBox).right().padRight(5).row();
        gameplaySettingsTable.add().height(gapBetweenActors).row();
        //draw other player names
        VisLabel showPlayerNamesLabel = V2UI.getLabel(LOCALE_SERVICE.get("show_player_names"),
                fontSize, V2_FONT_PATH, Color.WHITE);
        showPlayerNamesLabel.setWrap(true);
        gameplaySettingsTable.add(showPlayerNamesLabel).width(widthOfLabels).left();
        gameplaySettingsTable.add().width(spaceBetween);
        gameplaySettingsTable.add(showOtherPlayerNameCheckBox).right().padRight(5).row();
        gameplaySettingsTable.add().height(gapBetweenActors).row();

        //draw name labels under our player transform
        VisLabel showOurPlayerNameLabel = V2UI.getLabel(LOCALE_SERVICE.get("show_our_player_name"), fontSize,
                V2_FONT_PATH, Color.WHITE);
        showOurPlayerNameLabel.setWrap(true);
        gameplaySettingsTable.add(showOurPlayerNameLabel).width(widthOfLabels).left();
        gameplaySettingsTable.add().width(spaceBetween);
        gameplaySettingsTable.add(showOurPlayerNameCheckbox).right().padRight(5).row();
        gameplaySettingsTable.add().height(gapBetweenActors).row();

        //setting name for catch animation
        VisLabel showCatchAnimation = V2UI.getLabel(LOCALE_SERVICE.get("show_catch_animation"), fontSize,
                V2_FONT_PATH, Color.WHITE);
        showCatchAnimation.setWrap(true);
        gameplaySettingsTable.add(showCatchAnimation).width(widthOfLabels).left();
        gameplaySettingsTable.add().width(spaceBetween);
        gameplaySettingsTable.add(showPokemonCatchAnimation).right().padRight(5).row();
        gameplaySettingsTable.add().height(gapBetweenActors).row();

        //setting name for disabling other players
        gameplaySettingsTable.add(V2UI.getLabel(LOCALE_SERVICE.get("disable_other_players"), fontSize,
                V2_FONT_PATH, Color.WHITE)).left();
        gameplaySettingsTable.add().width(spaceBetween);
        // drawOtherPlayers sits under the disable-other-players caption, so checked means other
        // players are hidden.
        gameplaySettingsTable.add(drawOtherPlayers).right().padRight(5).row();
        gameplaySettingsTable.add().height(gapBetweenActors).row();

        // Sprite style
        gameplaySettingsTable.add(V2UI.getLabel(LOCALE_SERVICE.get("sprite_style"), fontSize,
                V2_FONT_PATH, Color.WHITE)).left();
        gameplaySettingsTable.add().width(spaceBetween);
        gameplaySettingsTable.add(spriteStyleSelectBox).width(selectBoxWidth).right().padRight(5).row();
        gameplaySettingsTable.add().height(gapBetweenActors).row();

        // Setting name for basic color palette
        VisLabel useBasicColorPaletteLabel = V2UI.getLabel(LOCALE_SERVICE.get("useBasicColorPalette"), fontSize,
                V2_FONT_PATH, Color.WHITE);
        useBasicColorPaletteLabel.setWrap(true);
        gameplaySettingsTable.add(useBasicColorPaletteLabel).width(widthOfLabels).left();
        gameplaySettingsTable.add().width(spaceBetween);
        gameplaySettingsTable.add(useBasicColorPalette).right().padRight(5).row();
        gameplaySettingsTable.add().height(gapBetweenActors).row();

        // Setting name for auto EV assignment
        VisLabel autoEvAssignmentLabel = V2UI.getLabel(LOCALE_SERVICE.get("auto_ev_assignment"), fontSize,
                V2_FONT_PATH, Color.WHITE);
        autoEvAssignmentLabel.setWrap(true);
        gameplaySettingsTable.add(autoEvAssignmentLabel).width(widthOfLabels).left();
        gameplaySettingsTable.add().width(spaceBetween);
        gameplaySettingsTable.add(autoEvAssignmentCheckBox).right().padRight(5).row();
        gameplaySettingsTable.add().height(gapBetweenActors).row();

        VisTable titleTable = new VisTable();
        titleTable.add(UIUtils.getLabel(LOCALE_SERVICE.get("gameplay_settings"), FontManager.getFont(V2_FONT_PATH,
                        16),
                V2UI.INSTANCE.getCOLOR_HEADER())).padTop(gapBetweenActors).row();
        titleTable.add().height(8);

        gameplayRootTable.add(titleTable).expandX().center();
        gameplayRootTable.add().height(spaceBetween).row();

        VisTable defaultButtonTable = new VisTable();
        // The bottom row runs Cancel, Apply, Restore Default, and each button is sized to its own
        // text by calculateOptimalButtonSize.
        defaultButtonTable.add(cancelButton).size(cancelButtonSize.x, cancelButtonSize.y).expandX().left();
        defaultButtonTable.add().width(gapBetweenActors);
        defaultButtonTable.add(applyButton).size(applyButtonSize.x, applyButtonSize.y).expandX().left();
        defaultButtonTable.add().width(gapBetweenActors);
        defaultButtonTable.add(setDefaultSettingsButton).size(defaultButtonSize.x,
                defaultButtonSize.y).expandX().right();
        defaultButtonTable.add().width(gapBetweenActors).row();
        defaultButtonTable.add().height(gapBetweenActors);

        // The scroll pane takes scroll focus on the stage, so wheel input scrolls the settings
        // list without a click on it first.
        VisScrollPane scrollPane = UIUtils.getBasicScrollPane(gameplaySettingsTable);
        stage.setScrollFocus(scrollPane);
        // A fixed 340 by 300 viewport; rows below that height are reached by scrolling.
        gameplayRootTable.add(scrollPane).height(300).width(340).row(); // Fixed width for table area
        gameplayRootTable.add(defaultButtonTable).height(80).expandY().bottom();

        // Button listeners
        setDefaultSettingsButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                setToDefaultSettings();
            }
        });

        // Once save has written everything, the widgets match what is stored, so both buttons are
        // hidden without calling isUpdated.
        applyButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // Persist the current values
                save();
                cancelButton.setVisible(false);
                applyButton.setVisible(false);
            }
        });

        cancelButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                if (cancelButton.isPressed()) {
                    // Reverts the widgets to the stored values, not to the built-in defaults, and
                    // then hides both buttons.
                    setToDefault();
                    cancelButton.setVisible(false);
                    applyButton.setVisible(false);
                }
            }
        });
        mainSettingsTable.add(gameplayRootTable)
                .grow()           // Make table fill available space
                .height(380)      // Provide a large enough height
                .top();           // Align to top
    }

    /**
     * Loads stored values into the widgets and only then attaches the shared change listener, so
     * these first setChecked and setSelected calls do not run isUpdated. It runs once from
     * populate, after every select box has its items. A stored value that is not among a box's
     * items makes setSelected pick the first item instead.
     */
    private void getGameplaySettings() {
        // Values come from three places: this preferences file, the chat config service, and
        // OurPlayer for the toggles that save sends to the server.
        Preferences settings = Gdx.app.getPreferences("PokemonBlazeOnline");
        this.showPrivateMessagesInAllTabsCheckBox.setChecked(ClientModule.getChatConfigService().isShowPrivateMessagesInAllTabs());
        this.autoScrollCheckBox.setChecked(settings.getBoolean("chat_scroll", DEFAULT_CHAT_SCROLL_VALUE));
        this.showMoneyMadeNotification.setChecked(settings.getBoolean(SHOW_MONEY_MADE_NOTIFICATION, SHOW_NOTIFICATIONS));
        this.showExpMadeNotification.setChecked(settings.getBoolean(SHOW_EXP_MADE_NOTIFICATION, SHOW_NOTIFICATIONS));
        this.useBasicColorPalette.setChecked(settings.getBoolean(USE_BASIC_COLOR_PALETTE, DEFAULT_USE_BASIC_COLOR_PALETTE));
        this.skipDialogsCheckBox.setChecked(settings.getBoolean("skip_dialog", DEFAULT_SKIP_DIALOG_VALUE));
        this.showNpcNamesCheckBox.setChecked(settings.getBoolean(DRAW_NPC_NAME, DEFAULT_NPC_NAME_HIDDEN_VALUE));
        this.showOtherPlayerNameCheckBox.setChecked(settings.getBoolean(DRAW_PLAYER_NAME, DEFAULT_SHOW_OTHER_PLAYER_NAMES));
        this.showOurPlayerNameCheckbox.setChecked(settings.getBoolean(DRAW_OUR_NAME, DEFAULT_SHOW_OUR_PLAYER_NAMES));
        this.showPokemonCatchAnimation.setChecked(settings.getBoolean(SHOW_CATCH_ANIMATION, DEFAULT_SHOW_CATCH_ANIMATION));
        // These four come from OurPlayer rather than from preferences, and save pushes them back
        // to both OurPlayer and the server.
        this.showTrainerCardCheckBox.setChecked(ourPlayer.isShowTrainerCard());
        this.showFollowPokemonSpriteCheckBox.setChecked(ourPlayer.isShowFollowPokemon());
        this.autoEvAssignmentCheckBox.setChecked(ourPlayer.isAutoEvAssignment());
        this.drawOtherPlayers.setChecked(ourPlayer.isHideOtherTrainers());
        this.use3dSprites.setChecked(settings.getBoolean(USE_3D_SPRITES_KEY, DEFAULT_USE_3D_SPRITES));
        SpriteStyle spriteStyle = SpriteStyle.getCurrent();
        this.spriteStyleSelectBox.setSelected(spriteStyle.getLocalizedName(LOCALE_SERVICE));
        // The language is stored lowercase, so capitalize restores the display form: "spanish"
        // becomes "Spanish", matching the getLanguages entry.
        this.languageSelectBox.setSelected(StringUtils.capitalize(settings.getString("language", DEFAULT_LANGUAGE_SELECTION_VALUE)));
        this.chatSizeSelectBox.setSelected(settings.getString(CHAT_FONT_SIZE_KEY, DEFAULT_CHAT_FONT_SIZE_VALUE));
        this.chatFontSelectBox.setSelected(settings.getString(CHAT_FONT_KEY, V2_FONT_PATH));
        if (IS_MOBILE) {
            this.hideUIOnMovementCheckBox.setChecked(settings.getBoolean(HIDE_UI_ON_MOVEMENT_KEY, DEFAULT_HIDE_UI_ON_MOVEMENT));
            // The stored code is mapped to its localized label. An unknown code falls back to the
            // both label, the same label used when nothing is stored.
            String mobileControlType = settings.getString(MOBILE_CONTROL_TYPE_KEY, DEFAULT_MOBILE_CONTROL_TYPE);
            switch (mobileControlType) {
                case "both":
                    this.mobileControlSelectBox.setSelected(LOCALE_SERVICE.get("mobile_control_both"));
                    break;
                case "gesture":
                    this.mobileControlSelectBox.setSelected(LOCALE_SERVICE.get("mobile_control_gesture"));
                    break;
                case "touchpad":
                    this.mobileControlSelectBox.setSelected(LOCALE_SERVICE.get("mobile_control_touchpad"));
                    break;
                default:
                    this.mobileControlSelectBox.setSelected(LOCALE_SERVICE.get("mobile_control_both"));
                    break;
            }
        }
        // One listener, shared by every widget, recomputes Apply and Cancel visibility after each
        // change.
        ChangeListener changeListener = new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                setActionButtonsVisibility();
            }
        };
        this.languageSelectBox.addListener(changeListener);
        this.chatSizeSelectBox.addListener(changeListener);
        this.chatFontSelectBox.addListener(changeListener);
        this.spriteStyleSelectBox.addListener(changeListener);
        this.autoScrollCheckBox.addListener(changeListener);
        this.showPrivateMessagesInAllTabsCheckBox.addListener(changeListener);
        this.showExpMadeNotification.addListener(changeListener);
        this.useBasicColorPalette.addListener(changeListener);
        this.showMoneyMadeNotification.addListener(changeListener);
        this.skipDialogsCheckBox.addListener(changeListener);
        this.showNpcNamesCheckBox.addListener(changeListener);
        this.showOtherPlayerNameCheckBox.addListener(changeListener);
        this.showOurPlayerNameCheckbox.addListener(changeListener);
        this.showPokemonCatchAnimation.addListener(changeListener);
        this.showTrainerCardCheckBox.addListener(changeListener);
        this.showFollowPokemonSpriteCheckBox.addListener(changeListener);
        this.autoEvAssignmentCheckBox.addListener(changeListener);
        this.use3dSprites.addListener(changeListener);
        this.drawOtherPlayers.addListener(changeListener);
        if (IS_MOBILE) {
            this.mobileControlSelectBox.addListener(changeListener);
            this.hideUIOnMovementCheckBox.addListener(changeListener);
        }
    }

    /**
     * Runs the full isUpdated comparison on every change. Toggling a box away and back to its
     * stored value therefore hides the buttons again.
     */
    private void setActionButtonsVisibility() {
        if (isUpdated()) {
            this.applyButton.setVisible(true);
            this.cancelButton.setVisible(true);
        } else {
            this.applyButton.setVisible(false);
            this.cancelButton.setVisible(false);
        }
    }

    /**
     * Display names in the order the language box shows them. save stores the selection
     * lowercased, for example "Chinese" as "chinese".
     */
    public static Array<String> getLanguages() {
        Array<String> languageArray = new Array<>();
        languageArray.add("English");
        languageArray.add("Portuguese");
        languageArray.add("Chinese");
        languageArray.add("Spanish");
        languageArray.add("German");

        return languageArray;
    }

    @Override
    public void setToDefaultSettings() {
        this.autoScrollCheckBox.setChecked(true);
        this.showPrivateMessagesInAllTabsCheckBox.setChecked(DEFAULT_SHOW_PRIVATE_MESSAGES_IN_ALL_TABS);
        this.showMoneyMadeNotification.setChecked(true);
        this.showExpMadeNotification.setChecked(true);
        this.useBasicColorPalette.setChecked(false);
        this.skipDialogsCheckBox.setChecked(false);
        this.showNpcNamesCheckBox.setChecked(DEFAULT_NPC_NAME_HIDDEN_VALUE);
        this.showOtherPlayerNameCheckBox.setChecked(DEFAULT_SHOW_OTHER_PLAYER_NAMES);
        this.showOurPlayerNameCheckbox.setChecked(DEFAULT_SHOW_OUR_PLAYER_NAMES);
        this.showTrainerCardCheckBox.setChecked(DEFAULT_SHOW_TRAINER_CARD_VALUE);
        this.showPokemonCatchAnimation.setChecked(DEFAULT_SHOW_CATCH_ANIMATION);
        this.showFollowPokemonSpriteCheckBox.setChecked(DEFAULT_SHOW_FOLLOW_POKEMON_VALUE);
        this.use3dSprites.setChecked(DEFAULT_USE_3D_SPRITES);
        this.drawOtherPlayers.setChecked(DEFAULT_DISABLE_OTHER_PLAYERS);
        this.spriteStyleSelectBox.setSelected(SpriteStyle.DEFAULT.getLocalizedName(LOCALE_SERVICE));
        this.chatSizeSelectBox.setSelected(DEFAULT_CHAT_FONT_SIZE_VALUE);
        // Selects V2_FONT_PATH. If that string is not among the font names, setSelected picks the
        // first item instead.
        this.chatFontSelectBox.setSelected(V2_FONT_PATH);
        if (IS_MOBILE) {
            this.mobileControlSelectBox.setSelected(LOCALE_SERVICE.get("mobile_control_both"));
            this.hideUIOnMovementCheckBox.setChecked(DEFAULT_HIDE_UI_ON_MOVEMENT);
        }
    }

    @Override
    public boolean initialised() {
        return isInitialised;
    }

    @Override
    public void save() {
        Preferences settings = Gdx.app.getPreferences("PokemonBlazeOnline");
        settings.putBoolean(DRAW_NPC_NAME, showNpcNamesCheckBox.isChecked());
        settings.putBoolean(DRAW_PLAYER_NAME, showOtherPlayerNameCheckBox.isChecked());
        settings.putBoolean(DRAW_OUR_NAME, showOurPlayerNameCheckbox.isChecked());
        settings.putBoolean("skip_dialog", skipDialogsCheckBox.isChecked());
        settings.putBoolean("chat_scroll", this.autoScrollCheckBox.isChecked());
        // This setting lives in the chat config service rather than in preferences, and isUpdated
        // and the loaders read it from there as well.
        ClientModule.getChatConfigService().setShowPrivateMessagesInAllTabs(this.showPrivateMessagesInAllTabsCheckBox.isChecked());
        settings.putBoolean(SHOW_EXP_MADE_NOTIFICATION, this.showExpMadeNotification.isChecked());
        settings.putBoolean(USE_BASIC_COLOR_PALETTE, this.useBasicColorPalette.isChecked());
        settings.putBoolean(SHOW_MONEY_MADE_NOTIFICATION, this.showMoneyMadeNotification.isChecked());
        settings.putBoolean(SHOW_CATCH_ANIMATION, this.showPokemonCatchAnimation.isChecked());
        settings.putBoolean(USE_3D_SPRITES_KEY, this.use3dSprites.isChecked());
        // The selected localized label is mapped back to a SpriteStyle, which is saved through its
        // own save call, separately from the preferences flush below.
        String selectedSpriteStyle = this.spriteStyleSelectBox.getSelected();
        SpriteStyle spriteStyle = SpriteStyle.fromLocalizedString(selectedSpriteStyle, LOCALE_SERVICE);
        spriteStyle.save();
        // Lowercased with a fixed English locale, so the stored code does not depend on the
        // device's default locale; "German" is stored as "german".
        settings.putString("language", this.languageSelectBox.getSelected().toLowerCase(Locale.ENGLISH));
        settings.putString(CHAT_FONT_SIZE_KEY, this.chatSizeSelectBox.getSelected());
        settings.putString(CHAT_FONT_KEY, this.chatFontSelectBox.getSelected());
        if (IS_MOBILE) {
            settings.putBoolean(HIDE_UI_ON_MOVEMENT_KEY, this.hideUIOnMovementCheckBox.isChecked());
            String selectedMobileControl = this.mobileControlSelectBox.getSelected();
            String mobileControlType;
            // Maps the localized label back to its code by comparing with the same LOCALE_SERVICE
            // strings populate put in the box. A label that matches none of them is stored as
            // both.
            if (selectedMobileControl.equals(LOCALE_SERVICE.get("mobile_control_both"))) {
                mobileControlType = "both";
            } else if (selectedMobileControl.equals(LOCALE_SERVICE.get("mobile_control_gesture"))) {
                mobileControlType = "gesture";
            } else if (selectedMobileControl.equals(LOCALE_SERVICE.get("mobile_control_touchpad"))) {
                mobileControlType = "touchpad";
            } else {
                mobileControlType = DEFAULT_MOBILE_CONTROL_TYPE;
            }
            settings.putString(MOBILE_CONTROL_TYPE_KEY, mobileControlType);
            // The optional direct listener hears about the change before the flush, while the
            // ClientModule registrar is only notified after it.
            notifyMobileControlChanged(mobileControlType);
        }
        settings.flush();
        // Read back after the flush, so language listeners receive the lowercase code, such as
        // "portuguese", not the display name.
        String newLang = settings.getString("language", "English");
        ClientModule.getInstance(LanguageChangeListenerRegistrar.class).notifyLanguageChanged(newLang);
        ClientModule.getInstance(DrawNpcNameSettingChangeListener.class).changed(settings.getBoolean(GameplaySettings.DRAW_NPC_NAME, true));
        ClientModule.getInstance(DrawEnemyNameSettingChangeListener.class).toggleEnemyNameHUD(settings.getBoolean(GameplaySettings.DRAW_PLAYER_NAME, true));
        ClientModule.getInstance(DrawOurNameSettingChangeListener.class).toggleOutNameHUD(settings.getBoolean(GameplaySettings.DRAW_OUR_NAME, false));
        if (IS_MOBILE) {
            ClientModule.getMobileControlChangeListenerRegistrar().onMobileControlTypeChanged(settings.getString(GameplaySettings.MOBILE_CONTROL_TYPE_KEY, "both"));
            ClientModule.getMobileControlChangeListenerRegistrar().onHideUIOnMovementChanged(settings.getBoolean(GameplaySettings.HIDE_UI_ON_MOVEMENT_KEY, true));
        }
        // The chat listener updates below use the widget values directly instead of reading
        // preferences back.
        ChatSettingsChangeListener chatSettingsChangeListener = ClientModule.getChatSettingsChangeListener();
        // setup chat scroll
        chatSettingsChangeListener.updateAutoScroll(this.autoScrollCheckBox.isChecked());

        // These three player toggles update OurPlayer and are sent to the server on every save,
        // whether or not they changed.
        boolean showTrainerCard = this.showTrainerCardCheckBox.isChecked();
        this.ourPlayer.setShowTrainerCard(showTrainerCard);
        NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getToggleTrainerCardMessage(showTrainerCard));
        boolean showFollowSprite = this.showFollowPokemonSpriteCheckBox.isChecked();
        this.ourPlayer.setShowFollowPokemon(showFollowSprite);
        NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getToggleFollowSpriteMessage(showFollowSprite));
        boolean autoEvAssignment = this.autoEvAssignmentCheckBox.isChecked();
        this.ourPlayer.setAutoEvAssignment(autoEvAssignment);
        NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getToggleAutoEvAssignmentMessage(autoEvAssignment));

        // only notify the server when the hide-other-players setting actually changed
        if (this.ourPlayer.isHideOtherTrainers() != this.drawOtherPlayers.isChecked()) {
            // The hide-others message is built with no value, so the box's state reaches the
            // server only through this difference check against OurPlayer.
            NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getToggleHideOtherPlayersOnMap());
            this.ourPlayer.setHideServerSideTrainers(this.drawOtherPlayers.isChecked());
        }

        // setup chat font size
        ClientModule.getChatSettingsChangeListener().updateChatFontSize(Integer.parseInt(this.chatSizeSelectBox.getSelected()));

        // setup chat custom font saved at runtime
        ClientModule.getChatSettingsChangeListener().updateChatFont(this.chatFontSelectBox.getSelected());
    }

    /**
     * Does nothing when no listener has been set through setMobileControlChangeListener.
     */
    private void notifyMobileControlChanged(String mobileControlType) {
        if (mobileControlChangeListener != null) {
            mobileControlChangeListener.onMobileControlTypeChanged(mobileControlType);
        }
    }

    /**
     * Replaces any earlier listener; passing null turns this notification off.
     */
    public void setMobileControlChangeListener(MobileControlChangeListener listener) {
        this.mobileControlChangeListener = listener;
    }

    /**
     * Maps the stored code to its localized label with the same switch and both fallback used when
     * loading, then compares it with the box; a stored "gesture" while the box shows the touchpad
     * label returns true. Off mobile it always returns false, since the box does not exist there.
     */
    private boolean isMobileControlUpdated(Preferences settings) {
        if (!IS_MOBILE) {
            return false;
        }

        String currentMobileControlType = settings.getString(MOBILE_CONTROL_TYPE_KEY, DEFAULT_MOBILE_CONTROL_TYPE);
        String selectedMobileControl = this.mobileControlSelectBox.getSelected();

        String currentSelection;
        switch (currentMobileControlType) {
            case "both":
                currentSelection = LOCALE_SERVICE.get("mobile_control_both");
                break;
            case "gesture":
                currentSelection = LOCALE_SERVICE.get("mobile_control_gesture");
                break;
            case "touchpad":
                currentSelection = LOCALE_SERVICE.get("mobile_control_touchpad");
                break;
            default:
                currentSelection = LOCALE_SERVICE.get("mobile_control_both");
                break;
        }

        return !selectedMobileControl.equals(currentSelection);
    }

    /**
     * Opens the chat colour dialog on the same stage with a close callback that does nothing.
     * Unlike openCustomFontDialog, this method leaves the settings dialog visible.
     */
    private void openChatColorSettingsDialog() {
        ChatConfigService chatConfigService = ClientModule.getChatConfigService();
        MapManager mapManager = ClientModule.getInstance(MapManager.class);
        new ChatColorSettingsDialog(
                stage,
                ourPlayer,
                mapManager,
                chatConfigService,
                () -> {
                    // callback when dialog closes
                }
        );
    }

    /**
     * Hides the settings dialog while the font loader is open and passes this panel to that
     * dialog. The close callback rebuilds the font list so newly added fonts appear, then shows
     * the settings dialog again.
     */
    private void openCustomFontDialog() {
        this.parentDialog.setVisible(false);
        new CustomFontLoaderDialog(
                stage,
                this,
                () -> {
                    refreshFontList();
                    this.parentDialog.setVisible(true);
                }
        );
    }

    /**
     * Rebuilds the chat font items in the same order as populate, baked names first and then
     * custom names not already listed.
     */
    public void refreshFontList() {
        Array<String> fontNames = new Array<>();
        // first add baked fonts
        for (Map.Entry<String, String> fontNameToValue : FontManager.Fonts.INSTANCE.getFONTS_FOR_CHAT().entrySet()) {
            fontNames.add(fontNameToValue.getKey());
        }
        // then add custom fonts
        Map<String, String> customFonts = CustomFontLoaderDialog.getCustomFonts();
        for (String customFontName : customFonts.keySet()) {
            if (!fontNames.contains(customFontName, false)) {
                fontNames.add(customFontName);
            }
        }

        // The selection is read before setItems replaces the list, then restored if it is still
        // present; if the selected custom font was removed, the box falls back to V2_FONT_PATH.
        String currentSelection = this.chatFontSelectBox.getSelected();
        this.chatFontSelectBox.setItems(fontNames);
        if (fontNames.contains(currentSelection, false)) {
            this.chatFontSelectBox.setSelected(currentSelection);
        } else {
            this.chatFontSelectBox.setSelected(V2_FONT_PATH);
        }
    }

    @Override
    public void setToDefault() {
        Preferences settings = Gdx.app.getPreferences("PokemonBlazeOnline");
        this.showPrivateMessagesInAllTabsCheckBox.setChecked(ClientModule.getChatConfigService().isShowPrivateMessagesInAllTabs());
        this.autoScrollCheckBox.setChecked(settings.getBoolean("chat_scroll", DEFAULT_CHAT_SCROLL_VALUE));
        this.showMoneyMadeNotification.setChecked(settings.getBoolean(SHOW_MONEY_MADE_NOTIFICATION, SHOW_NOTIFICATIONS));
        this.showExpMadeNotification.setChecked(settings.getBoolean(SHOW_EXP_MADE_NOTIFICATION, SHOW_NOTIFICATIONS));
        this.useBasicColorPalette.setChecked(settings.getBoolean(USE_BASIC_COLOR_PALETTE, DEFAULT_USE_BASIC_COLOR_PALETTE));
        this.skipDialogsCheckBox.setChecked(settings.getBoolean("skip_dialog", DEFAULT_SKIP_DIALOG_VALUE));
        this.showNpcNamesCheckBox.setChecked(settings.getBoolean(DRAW_NPC_NAME, GameplaySettings.DEFAULT_NPC_NAME_HIDDEN_VALUE));
        this.showOtherPlayerNameCheckBox.setChecked(settings.getBoolean(DRAW_PLAYER_NAME, GameplaySettings.DEFAULT_SHOW_OTHER_PLAYER_NAMES));
        this.showOurPlayerNameCheckbox.setChecked(settings.getBoolean(DRAW_OUR_NAME, GameplaySettings.DEFAULT_SHOW_OUR_PLAYER_NAMES));
        this.showPokemonCatchAnimation.setChecked(settings.getBoolean(SHOW_CATCH_ANIMATION, DEFAULT_SHOW_CATCH_ANIMATION));
        this.showTrainerCardCheckBox.setChecked(ourPlayer.isShowTrainerCard());
        this.showFollowPokemonSpriteCheckBox.setChecked(ourPlayer.isShowFollowPokemon());
        this.autoEvAssignmentCheckBox.setChecked(ourPlayer.isAutoEvAssignment());
        this.languageSelectBox.setSelected(StringUtils.capitalize(settings.getString("language", DEFAULT_LANGUAGE_SELECTION_VALUE)));
        this.chatSizeSelectBox.setSelected(settings.getString(CHAT_FONT_SIZE_KEY, DEFAULT_CHAT_FONT_SIZE_VALUE));
        this.chatFontSelectBox.setSelected(settings.getString(CHAT_FONT_KEY, V2_FONT_PATH));
        this.drawOtherPlayers.setChecked(ourPlayer.isHideOtherTrainers());
        this.use3dSprites.setChecked(settings.getBoolean(USE_3D_SPRITES_KEY, DEFAULT_USE_3D_SPRITES));
        SpriteStyle spriteStyle = SpriteStyle.getCurrent();
        this.spriteStyleSelectBox.setSelected(spriteStyle.getLocalizedName(LOCALE_SERVICE));

        if (IS_MOBILE) {
            this.hideUIOnMovementCheckBox.setChecked(settings.getBoolean(HIDE_UI_ON_MOVEMENT_KEY, DEFAULT_HIDE_UI_ON_MOVEMENT));
            String mobileControlType = settings.getString(MOBILE_CONTROL_TYPE_KEY, DEFAULT_MOBILE_CONTROL_TYPE);
            switch (mobileControlType) {
                case "both":
                    this.mobileControlSelectBox.setSelected(LOCALE_SERVICE.get("mobile_control_both"));
                    break;
                case "gesture":
                    this.mobileControlSelectBox.setSelected(LOCALE_SERVICE.get("mobile_control_gesture"));
                    break;
                case "touchpad":
                    this.mobileControlSelectBox.setSelected(LOCALE_SERVICE.get("mobile_control_touchpad"));
                    break;
                default:
                    this.mobileControlSelectBox.setSelected(LOCALE_SERVICE.get("mobile_control_both"));
                    break;
            }
        }

    }

    @Override
    public boolean isUpdated() {
        Preferences settings = Gdx.app.getPreferences("PokemonBlazeOnline");

        // The selected label is mapped back to a SpriteStyle and compared with the current style
        // by reference.
        boolean spriteStyleChanged = false;
        SpriteStyle currentSpriteStyle = SpriteStyle.getCurrent();
        String selectedSpriteStyle = this.spriteStyleSelectBox.getSelected();
        SpriteStyle selectedStyle = SpriteStyle.fromLocalizedString(selectedSpriteStyle, LOCALE_SERVICE);
        if (currentSpriteStyle != selectedStyle) {
            spriteStyleChanged = true;
        }

        // The language term lowercases the selection before comparing it with the stored code, so
        // "English" against a stored "english" counts as unchanged.
        return spriteStyleChanged ||
                this.autoScrollCheckBox.isChecked() != settings.getBoolean("chat_scroll", GameplaySettings.DEFAULT_CHAT_SCROLL_VALUE) ||
                this.showPrivateMessagesInAllTabsCheckBox.isChecked() != ClientModule.getChatConfigService().isShowPrivateMessagesInAllTabs() ||
                this.showMoneyMadeNotification.isChecked() != settings.getBoolean(SHOW_MONEY_MADE_NOTIFICATION, SHOW_NOTIFICATIONS) ||
                this.showExpMadeNotification.isChecked() != settings.getBoolean(SHOW_EXP_MADE_NOTIFICATION, SHOW_NOTIFICATIONS) ||
                this.useBasicColorPalette.isChecked() != settings.getBoolean(USE_BASIC_COLOR_PALETTE, DEFAULT_USE_BASIC_COLOR_PALETTE) ||
                this.drawOtherPlayers.isChecked() != this.ourPlayer.isHideOtherTrainers() ||
                this.use3dSprites.isChecked() != settings.getBoolean(USE_3D_SPRITES_KEY, DEFAULT_USE_3D_SPRITES) ||
                this.skipDialogsCheckBox.isChecked() != settings.getBoolean("skip_dialog", DEFAULT_SKIP_DIALOG_VALUE) ||
                this.showNpcNamesCheckBox.isChecked() != settings.getBoolean(DRAW_NPC_NAME, GameplaySettings.DEFAULT_NPC_NAME_HIDDEN_VALUE) ||
                this.showOtherPlayerNameCheckBox.isChecked() != settings.getBoolean(DRAW_PLAYER_NAME, GameplaySettings.DEFAULT_SHOW_OTHER_PLAYER_NAMES) ||
                this.showOurPlayerNameCheckbox.isChecked() != settings.getBoolean(DRAW_OUR_NAME, GameplaySettings.DEFAULT_SHOW_OUR_PLAYER_NAMES) ||
                this.showPokemonCatchAnimation.isChecked() != settings.getBoolean(SHOW_CATCH_ANIMATION, DEFAULT_SHOW_CATCH_ANIMATION) ||
                this.showTrainerCardCheckBox.isChecked() != this.ourPlayer.isShowTrainerCard() ||
                this.showFollowPokemonSpriteCheckBox.isChecked() != this.ourPlayer.isShowFollowPokemon() ||
                this.autoEvAssignmentCheckBox.isChecked() != this.ourPlayer.isAutoEvAssignment() ||
                !this.chatSizeSelectBox.getSelected().equals(settings.getString(CHAT_FONT_SIZE_KEY)) ||
                !this.chatFontSelectBox.getSelected().equals(settings.getString(CHAT_FONT_KEY)) ||
                !this.languageSelectBox.getSelected().toLowerCase(Locale.ENGLISH).equals(settings.getString("language")) ||
                (IS_MOBILE && isMobileControlUpdated(settings)) ||
                (IS_MOBILE && this.hideUIOnMovementCheckBox.isChecked() != settings.getBoolean(HIDE_UI_ON_MOVEMENT_KEY, DEFAULT_HIDE_UI_ON_MOVEMENT));
    }
}
