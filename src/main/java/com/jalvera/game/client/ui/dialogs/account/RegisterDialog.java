/*
 * Builds the account-registration form shown on the login screen. The form has username, password,
 * repeated password and email fields, a two-way gender choice, a terms checkbox and register and
 * cancel buttons, all styled from the login texture atlas and fonts. The constructor creates the
 * widgets, attaches validators and listeners, then lays them out through buildTable beside a
 * sprite area that each gender change refills with a fresh sprite picker. A FormValidator ties
 * field validity and the terms checkbox to the register button and error label. A register press
 * sends one registration message over TCP and disables the button until enableRegisterButton is
 * called.
 */
package com.jalvera.game.client.ui.dialogs.account;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.kotcrab.vis.ui.VisUI;
import com.kotcrab.vis.ui.util.InputValidator;
import com.kotcrab.vis.ui.util.form.FormInputValidator;
import com.kotcrab.vis.ui.util.form.FormValidator;
import com.kotcrab.vis.ui.widget.LinkLabel;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextField;
import com.kotcrab.vis.ui.widget.VisValidatableTextField;
import com.jalvera.common.language.CussWordFilter;
import com.jalvera.game.client.assets.loader.AssetLoader;
import com.jalvera.game.client.assets.loader.LoginScreenAssetLoader;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.network.NetworkService;
import com.jalvera.game.client.network.message.MessageFactory;
import com.jalvera.game.client.ui.dialogs.LocaleService;
import com.jalvera.game.client.ui.screens.LoginScreen;
import com.jalvera.game.client.ui.widget.SoundImageButton;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.validator.routines.EmailValidator;

public class RegisterDialog {

    /**
     * Shared by every instance; each visible string in the form is looked up through it by key.
     */
    private static final LocaleService LOCALE_SERVICE = LocaleService.of("account");

    /**
     * Because matches() must cover the whole input, it needs a letter followed by at least two
     * letters or digits: "ab1" passes, while "1ab" and "ab" fail.
     */
    private static final Pattern USERNAME_PATTERN = Pattern.compile("\\b[a-zA-Z][a-zA-Z0-9]{2,}\\b");

    private static final AssetLoader ASSET_LOADER = ClientModule.getInjector().getMainAssetLoader();
    /**
     * Null until a gender change first fires. Each later change disposes the current picker and
     * replaces it, and the register listener reads the sprite message from whichever picker is
     * current.
     */
    private SpriteSelectionDialog spriteSelectionDialog;

    // Root container.
    private final VisTable container = new VisTable();
    /**
     * Holds only the current sprite picker's table; the gender listeners clear it before adding a
     * new one.
     */
    private final VisTable spriteTable = new VisTable();
    private final LoginScreen loginScreen;
    /**
     * Supplies the atlas and fonts. The gender listeners cast it to LoginScreenAssetLoader, so any
     * other AssetLoader type throws ClassCastException once a gender changes.
     */
    private final AssetLoader loginScreenAssetLoader;

    private final NetworkService networkService;
    private final MessageFactory messageFactory;

    private final VisLabel errorLabel;

    private final VisTable usernameTable;
    private final VisTable passwordTable;
    private final VisTable repeatePasswordTable;
    private final VisTable emailTable;

    private final VisValidatableTextField userNameField;
    private final VisTextField passwordField;
    private final VisValidatableTextField emailField;
    private final VisValidatableTextField repeatPasswordField;

    private final CheckBox male;
    private final CheckBox female;
    /**
     * Keeps at most one of the two checkboxes checked. The register listener maps the checked one
     * to 0 for male and 1 otherwise.
     */
    private final ButtonGroup<CheckBox> genderButton;

    private final VisImageButton registerButton;
    private final VisImageButton cancelButton;

    private final CheckBox agreeWithTerms;

    public RegisterDialog(
            LoginScreen loginScreen,
            AssetLoader loginScreenAssetLoader
    ) {
        this.loginScreen = loginScreen;
        this.loginScreenAssetLoader = loginScreenAssetLoader;
        // Both services are resolved from the injector during construction, so the injector must
        // be ready before this dialog is built.
        this.networkService = ClientModule.HackInjector.getInstance(NetworkService.class);
        this.messageFactory = ClientModule.getInstance(MessageFactory.class);

        // The nine-patch keeps 30 px at the left and right and 10 px at the top and bottom
        // unscaled, so field backgrounds stretch only in the middle.
        NinePatch textFieldBack = new NinePatch(getNewRegion("login_textfield").getRegion(), 30, 30, 10, 10);
        VisTextField.VisTextFieldStyle textFieldStyle = new VisTextField.VisTextFieldStyle();
        textFieldStyle.background = new NinePatchDrawable(textFieldBack);
        BitmapFont gothicFont = loginScreenAssetLoader.get("assets/login/fonts/franklin_gothic_regular_42.ttf", BitmapFont.class);
        BitmapFont gothic28 = loginScreenAssetLoader.get("assets/login/fonts/franklin_gothic_regular_28.ttf", BitmapFont.class);
        textFieldStyle.font = gothicFont;
        textFieldStyle.fontColor = Color.WHITE;
        textFieldStyle.messageFontColor = Color.GRAY;
        textFieldStyle.cursor = getNewRegion("login_cursor");
        // Only the selection highlight is borrowed from the VisUI default skin; everything else in
        // this style comes from the login assets.
        textFieldStyle.selection = VisUI.getSkin().get(VisTextField.VisTextFieldStyle.class).selection;

        // Starts empty; the FormValidator writes the message of the first failing check into it.
        errorLabel = new VisLabel("", new Label.LabelStyle(gothic28, Color.BLACK));
        VisImageButton.VisImageButtonStyle buttonStyle = new VisImageButton.VisImageButtonStyle();
        TextureRegionDrawable loginRegion = getNewRegion("login_button");
        // tint returns a new drawable, so loginRegion itself stays untinted for the up state while
        // disabled and down share the red tint.
        buttonStyle.disabled = loginRegion.tint(Color.valueOf("ad0000"));
        buttonStyle.down = loginRegion.tint(Color.valueOf("ad0000"));
        buttonStyle.up = loginRegion;
        buttonStyle.over = getNewRegion("login_button_hover");

        usernameTable = new VisTable();
        passwordTable = new VisTable();
        repeatePasswordTable = new VisTable();
        emailTable = new VisTable();

        this.userNameField = new VisValidatableTextField("", textFieldStyle);
        userNameField.addValidator(getUserNameValidator());
        usernameTable.add(userNameField).width(500).padLeft(6);

        this.passwordField = new VisTextField("", textFieldStyle);
        passwordTable.add(passwordField).width(500).padLeft(6);

        this.emailField = new VisValidatableTextField("", textFieldStyle);
        emailField.addValidator(getEmailValidator());
        emailTable.add(emailField).width(500).padLeft(6);

        this.repeatPasswordField = new VisValidatableTextField("", textFieldStyle);
        repeatPasswordField.addValidator(getRepeatPasswordValidator());
        repeatePasswordTable.add(repeatPasswordField).width(500).padLeft(6);

        CheckBox.CheckBoxStyle style = createCheckboxStyle(gothicFont);
        this.male = new CheckBox(LOCALE_SERVICE.get("male"), style);
        male.getLabelCell().padLeft(10);
        this.female = new CheckBox(LOCALE_SERVICE.get("female"), style);
        female.getLabelCell().padLeft(10);
        this.genderButton = new ButtonGroup<>(male, female);
        genderButton.setMaxCheckCount(1);

        // Both buttons share one style and differ only in the label added to each.
        this.registerButton = new SoundImageButton(buttonStyle);
        this.cancelButton = new SoundImageButton(buttonStyle);
        cancelButton.add(
                new VisLabel(
                        LOCALE_SERVICE.get("cancel"),
                        new Label.LabelStyle(
                                gothicFont,
                                Color.valueOf("c93b3b")
                        )
                )
        );
        registerButton.add(
                new VisLabel(
                        LOCALE_SERVICE.get("register"),
                        new Label.LabelStyle(
                                gothicFont,
                                Color.valueOf("c93b3b")
                        )
                )
        );

        // Both password fields show '*' for each typed character.
        passwordField.setPasswordMode(true);
        repeatPasswordField.setPasswordMode(true);
        passwordField.setPasswordCharacter('*');
        repeatPasswordField.setPasswordCharacter('*');

        // The checkbox has no text of its own; buildTable places a link label beside it for the
        // wording.
        this.agreeWithTerms = getCheckBox("", gothic28);
        agreeWithTerms.setChecked(false);
        // Listeners are added only after every widget they reference has been created.
        addActionListeners();

        Table registerDialogTable = new VisTable();
        registerDialogTable.setBackground(getNewRegion("login_registration_back"));
        registerDialogTable.top();
        registerDialogTable.add(buildTable())
                .padTop(45)
        ;

        // The validator watches the three validatable fields and the terms checkbox. It disables
        // registerButton and shows the failing message in errorLabel while any check fails.
        FormValidator formValidator = new FormValidator(registerButton, errorLabel);
        formValidator.add(userNameField);
        formValidator.add(repeatPasswordField);
        formValidator.add(emailField);
        formValidator.checked(agreeWithTerms, LOCALE_SERVICE.get("agree_with_terms_required"));

        container.add(registerDialogTable);
        // The container has two cells: the form on the left and the sprite picker area, pinned to
        // the top, on the right.
        container.add(spriteTable).expandY().top();

        // Hint text appears in gray (messageFontColor) while a field is empty.
        userNameField.setMessageText(LOCALE_SERVICE.get("username"));
        passwordField.setMessageText(LOCALE_SERVICE.get("password"));
        repeatPasswordField.setMessageText(LOCALE_SERVICE.get("confirm_password"));
        emailField.setMessageText(LOCALE_SERVICE.get("email"));
    }

    /**
     * The gender choices use radio-style images with dark text, unlike getCheckBox, which uses
     * checkbox images with white text.
     */
    private CheckBox.CheckBoxStyle createCheckboxStyle(BitmapFont font) {
        CheckBox.CheckBoxStyle checkBoxStyle = new CheckBox.CheckBoxStyle();
        checkBoxStyle.checkboxOff = getNewRegion("login_radio_off");
        checkBoxStyle.checkboxOn = getNewRegion("login_radio_on");
        checkBoxStyle.checkboxOver = getNewRegion("login_radio_off_hover");
        checkBoxStyle.checkboxOnOver = getNewRegion("login_radio_on_hover");
        checkBoxStyle.font = font;
        checkBoxStyle.fontColor = Color.valueOf("343434");
        return checkBoxStyle;
    }

    private void addActionListeners() {
        // toggle back to login.
        cancelButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                loginScreen.showLoginDialog();
            }
        });

        // A ChangeListener is used here because libGDX buttons fire no change event while
        // disabled, so presses after a send are ignored until the button is re-enabled.
        registerButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // Sending needs every check true at once; the password field has no validator of
                // its own, so non-blank is checked here, and the match is compared again here as
                // repeatPasswordField's cached validity may predate an edit of the first field.
                if (StringUtils.isNotBlank(passwordField.getText()) &&
                    passwordField.getText().equals(repeatPasswordField.getText()) &&
                    repeatPasswordField.isInputValid() &&
                    emailField.isInputValid() &&
                    StringUtils.isNotBlank(userNameField.getText()) &&
                    genderButton.getChecked() != null &&
                    userNameField.isInputValid() &&
                    agreeWithTerms.isChecked()
                ) {
                    // Gender is sent as an integer: 0 when the male box is checked and 1
                    // otherwise. The sprite choice comes from the picker built by the last gender
                    // change.
                    networkService.sendTcp(
                        messageFactory.getRegistrationMessage(
                            userNameField.getText(),
                            passwordField.getText(),
                            emailField.getText(),
                            genderButton.getChecked() == male ? 0 : 1,
                            spriteSelectionDialog.getSpriteMessage()
                        )
                    );
                    // Disabling the button prevents a second press from sending a duplicate
                    // registration. Only enableRegisterButton turns it back on.
                    registerButton.setDisabled(true);
                }
            }
        });

        male.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // Change events fire on both check and uncheck. When switching from female to
                // male, the group unchecks female first, so its listener runs, and then this one
                // runs; the picker left in place is therefore the one for the box now checked.
                spriteTable.clear();
                if (spriteSelectionDialog != null) {
                    // The old picker is disposed before its reference is overwritten, so its
                    // resources are released rather than dropped.
                    spriteSelectionDialog.dispose();
                }
                spriteSelectionDialog = new SpriteSelectionDialog(
                    (LoginScreenAssetLoader) loginScreenAssetLoader
                );
                // The boy variant of the table is built from the picker just created, so the table
                // and the sprite message read later come from the same instance.
                VisTable table = SpriteSelectionDialog.forBoy(
                    spriteSelectionDialog
                );
                spriteTable.add(table);
            }
        });

        female.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                spriteTable.clear();
                if (spriteSelectionDialog != null) {
                    spriteSelectionDialog.dispose();
                }
                spriteSelectionDialog = new SpriteSelectionDialog(
                    (LoginScreenAssetLoader) loginScreenAssetLoader
                );
                VisTable table = SpriteSelectionDialog.forGirl(spriteSelectionDialog);
                spriteTable.add(table);
            }
        });
    }

    /**
     * An empty repeat entry fails even when the first password is also empty, so two blank fields
     * never count as a match.
     */
    private InputValidator getRepeatPasswordValidator() {
        return new FormInputValidator(LOCALE_SERVICE.get("password_match_error")) {
            @Override protected boolean validate (String input) {
                // Compared against the live password text, so changing the first field alone does
                // not re-run this check; the register listener compares both fields again before it
                // sends.
                return input != null && input.length() > 0 && input.equals(RegisterDialog.this.passwordField.getText());
            }
        };
    }

    private InputValidator getEmailValidator() {
        return new FormInputValidator(LOCALE_SERVICE.get("invalid_email")) {
            @Override protected boolean validate (String input) {
                // Commons Validator returns false for null or malformed addresses, so a blank
                // field reports the invalid_email message.
                return EmailValidator.getInstance().isValid(input);
            }
        };
    }

    /**
     * Disposes only the current sprite picker. It does nothing if no gender change has fired yet,
     * since the field is still null.
     */
    public void disposeTextures() {
        if (spriteSelectionDialog != null) {
            spriteSelectionDialog.dispose();
        }
    }

    /**
     * Rows run top to bottom: username, password, repeat password and email, each followed by a 20
     * px spacer. Next come the gender row, another spacer, the error label, the terms row, a 10 px
     * spacer and the buttons, which are pushed to the bottom.
     */
    private VisTable buildTable() {
        VisTable root = new VisTable();
        float height = 20;
        root.add(usernameTable).row();

        root.add().height(height).row();
        root.add(passwordTable).row();
        root.add().height(height).row();

        root.add(repeatePasswordTable).row();
        root.add().height(height).row();

        root.add(emailTable).row();
        root.add().height(height).row();

        VisTable genderTable = new VisTable();
        genderTable.add(male).expandX().fillX();
        genderTable.add(female).expandX().fillX();

        root.add(genderTable)
                .expandX()
                .fillX()
                .row()
        ;

        // Add buttons.
        VisTable buttonsTable = new VisTable();
        buttonsTable.add(registerButton);
        // An empty 10 px cell separates the register and cancel buttons.
        buttonsTable.add().width(10);
        buttonsTable.add(cancelButton);

        root.add().height(height).row();

        // A fixed 500 by 160 cell with wrapping, aligned to the top, keeps the layout from
        // shifting as messages of different lengths appear.
        errorLabel.setWrap(true);
        errorLabel.setAlignment(Align.top);
        root.add(errorLabel).width(500).height(160)
        .row()
        ;

        VisTable termsTable = new VisTable();
        termsTable.add(this.agreeWithTerms);
        LinkLabel.LinkLabelStyle linkLabelStyle = VisUI.getSkin().get(LinkLabel.LinkLabelStyle.class);
        // The skin's style is copied so that replacing the font affects only this link and not
        // every LinkLabel that uses the shared skin style.
        LinkLabel.LinkLabelStyle newStyle = new LinkLabel.LinkLabelStyle(linkLabelStyle);
        newStyle.font = loginScreenAssetLoader.get("assets/login/fonts/franklin_gothic_regular_28.ttf", BitmapFont.class);

        // This local variable shadows the field of the same name. The checkbox added to termsTable
        // above is the field, and this link only opens the terms page.
        LinkLabel agreeWithTerms = new LinkLabel(LOCALE_SERVICE.get("agree_with_terms"), "https://game-portal.example/terms-of-service/",
                newStyle
        );

        termsTable.add(agreeWithTerms);

        root.add(termsTable).row();

        root.add().height(10).row();
        root.add(buttonsTable).expandY().fillY().bottom();

        return root;
    }

    /**
     * Builds a checkbox with the square checkbox images and white text, used for the terms box;
     * the radio images are reserved for gender.
     */
    CheckBox getCheckBox(String text, BitmapFont font) {
        CheckBox.CheckBoxStyle checkBoxStyle = new CheckBox.CheckBoxStyle();
        checkBoxStyle.checkboxOff = getNewRegion("login_checkbox_off");
        checkBoxStyle.checkboxOn = getNewRegion("login_checkbox_on");
        checkBoxStyle.checkboxOver = getNewRegion("login_checkbox_off_hover");
        checkBoxStyle.checkboxOnOver = getNewRegion("login_checkbox_on_hover");
        checkBoxStyle.font = font;
        checkBoxStyle.fontColor = Color.WHITE;
        return new CheckBox(text, checkBoxStyle);
    }

    public Table getContainer() {
        return container;
    }

    /**
     * This is the only code path that re-enables the button after the register listener disables
     * it on send.
     */
    public void enableRegisterButton() {
        registerButton.setDisabled(false);
    }

    /**
     * Each call looks the region up by name in the login atlas and wraps it in a new drawable, so
     * tinting one result never changes another.
     */
    private TextureRegionDrawable getNewRegion(String region) {
        return new TextureRegionDrawable(loginScreenAssetLoader.get(AssetLoader.LOGIN_ASSETS, TextureAtlas.class).findRegion(region));
    }

    private FormInputValidator getUserNameValidator() {
        return new FormInputValidator(LOCALE_SERVICE.get("invalid_username")) {
            @Override
            protected boolean validate(String input) {
                // The pattern's minimum and the length check together allow 3 to 13 characters:
                // "abc" passes, while a 14-letter name fails. A name in the right shape is still
                // rejected if the cuss word filter flags it.
                return USERNAME_PATTERN.matcher(input).matches()
                    && input.length() < 14
                    && !CussWordFilter.shouldNotPass(input);
            }
        };
    }
}
