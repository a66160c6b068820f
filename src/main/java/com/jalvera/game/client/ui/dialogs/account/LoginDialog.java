/*
 * Builds the login form inside a VisTable that the caller places on screen through getContainer:
 * username and password fields, a remember-me checkbox, a forgot-password button, and login and
 * register buttons. The constructor styles the widgets from the login atlas and font, then
 * addActors lays them out and addListeners wires the buttons. login() sends a login message over
 * TCP and disables the login button until enableLoginButton or enableAllButtons is called. The
 * remember-me flag and the credentials it keeps live in the "account" Preferences; they are read
 * while the form is built and written each time login sends.
 */
package com.jalvera.game.client.ui.dialogs.account;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.kotcrab.vis.ui.VisUI;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextField;
import com.jalvera.common.network.message.NetworkProtocol;
import com.jalvera.game.client.assets.loader.AssetLoader;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.network.NetworkService;
import com.jalvera.game.client.network.message.MessageFactory;
import com.jalvera.game.client.ui.dialogs.ItemUIUtils;
import com.jalvera.game.client.ui.dialogs.LocaleService;
import com.jalvera.game.client.ui.dialogs.UIUtils;
import com.jalvera.game.client.ui.screens.LoginScreen;
import com.jalvera.game.client.ui.widget.SoundImageButton;
import com.jalvera.game.client.util.DeviceDataProvider;

import org.apache.commons.lang3.StringUtils;

public class LoginDialog {

    /**
     * Static, so these are resolved once when the class is initialised; ClientModule must be able
     * to supply both services before LoginDialog is first used.
     */
    private static final LocaleService LOCALE_SERVICE = LocaleService.of("account");
    private static final NetworkService NETWORK_SERVICE = ClientModule.getInstance(NetworkService.class);
    private static final MessageFactory MESSAGE_FACTORY = ClientModule.getInstance(MessageFactory.class);

    /**
     * Sent with every login message. It stays null until setVersion is called, so the screen needs
     * to set it before the user can submit.
     */
    private String version;
    private final LoginScreen loginScreen;
    private final AssetLoader loader;
    private final VisTable container;
    private final BitmapFont gothic42;
    private final VisTextField userName;
    private final VisTextField password;
    private final SoundImageButton loginButton;

    private final SoundImageButton registerButton;

    public LoginDialog(LoginScreen loginScreen, AssetLoader loader) {
        this.loginScreen = loginScreen;
        this.loader = loader;
        this.container = new VisTable();
        VisTextField.VisTextFieldStyle style = new VisTextField.VisTextFieldStyle();
        // The 30, 30, 10, 10 split keeps 30px left and right borders and 10px top and bottom
        // borders unscaled while the field stretches to its 500px layout width.
        NinePatch textFieldBack = new NinePatch(getNewRegion("login_textfield").getRegion(), 30, 30, 10, 10);
        this.gothic42 = loader.get("assets/login/fonts/franklin_gothic_regular_42.ttf", BitmapFont.class);
        style.background = new NinePatchDrawable(textFieldBack);
        style.font = gothic42;
        style.fontColor = Color.WHITE;

        style.messageFontColor = Color.GRAY;
        style.cursor = getNewRegion("login_cursor");
        // Borrows the selection highlight from the VisUI skin, so VisUI must already be loaded
        // when this dialog is constructed.
        style.selection = VisUI.getSkin().get(VisTextField.VisTextFieldStyle.class).selection;
        VisImageButton.VisImageButtonStyle buttonStyle = new VisImageButton.VisImageButtonStyle();
        // tint returns a new drawable, so loginRegion itself stays untinted for the up state,
        // while disabled and down share the tinted copy.
        TextureRegionDrawable loginRegion = getNewRegion("login_button");
        buttonStyle.disabled = loginRegion.tint(Color.valueOf("ad0000"));
        buttonStyle.down = loginRegion.tint(Color.valueOf("ad0000"));
        buttonStyle.up = loginRegion;
        buttonStyle.over = getNewRegion("login_button_hover");
        userName = new VisTextField("", style);
        password = new VisTextField("", style);
        userName.setMessageText(LOCALE_SERVICE.get("username"));
        password.setMessageText(LOCALE_SERVICE.get("password"));
        loginButton = new SoundImageButton(buttonStyle);
        // Both buttons share one style object; only the label added below tells them apart.
        registerButton = new SoundImageButton(buttonStyle);
        loginButton.add(new VisLabel(LocaleService.COMMON.get("login"),
                new Label.LabelStyle(gothic42, Color.valueOf("c93b3b"))));
        registerButton.add(new VisLabel(LocaleService.COMMON.get("register"),
                new Label.LabelStyle(gothic42, Color.valueOf("c93b3b"))));
        password.setPasswordMode(true);
        password.setPasswordCharacter('*');
        // The stored password is restored only when remember-me is on. The username is filled in
        // separately, in addActors.
        password.setText(isRememberMe() ? Gdx.app.getPreferences("account").getString("password", "") : "");
        addActors();
        addListeners();
        // Scene2d sends key events to the focused actor and bubbles them up to its parents, so
        // Enter typed in either text field reaches this listener. The visibility check keeps a
        // hidden form from submitting.
        container.addListener(new InputListener() {
            @Override
            public boolean keyDown(InputEvent event, int keycode) {
                if (keycode == Input.Keys.ENTER) {
                    if (container.isVisible()) {
                        login();
                    }
                }
                return super.keyDown(event, keycode);
            }
        });
    }

    private void addListeners() {
        registerButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                loginScreen.showRegisterDialog();
            }
        });
        loginButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                login();
            }
        });
    }

    private void login() {
        // Does nothing unless both fields hold non-whitespace text. For example, a password of
        // three spaces sends nothing and leaves the button enabled.
        if (StringUtils.isNotBlank(userName.getText()) && StringUtils.isNotBlank(password.getText())) {
            DeviceDataProvider deviceDataProvider = ClientModule.getDeviceDataProvider();
            NetworkProtocol.NetworkMessage message = MESSAGE_FACTORY.getLoginMessage(userName.getText(),
                    password.getText(), version, deviceDataProvider.getGetUniqueDeviceId(), deviceDataProvider.getOs(),
                    deviceDataProvider.getPlatform(), ItemUIUtils.getMaxItemId(), deviceDataProvider);
            NETWORK_SERVICE.sendTcp(message);
            // Disabled to stop repeat submissions. Only enableLoginButton or enableAllButtons turn
            // it back on, as LoginOkDialog does when it is dismissed.
            loginButton.setDisabled(true);
            // Credentials are saved after the message is sent and only while remember-me is on, so
            // the stored values are exactly the ones just submitted.
            if (isRememberMe()) {
                Preferences account = Gdx.app.getPreferences("account");
                account.putString("username", userName.getText());
                account.putString("password", password.getText());
                account.flush();
            }
        }
    }

    public void enableLoginButton() {
        loginButton.setDisabled(false);
    }

    private void addActors() {
        VisTable table = new VisTable();
        container.setBackground(getNewRegion("login_form_background"));
        VisTable usernameTable = new VisTable();
        usernameTable.add(userName).width(500);
        VisTable passwordTable = new VisTable();
        passwordTable.add(password).width(500);
        table.add(usernameTable).row();
        // The empty 20px rows act as vertical spacers between the form rows.
        table.add().height(20).row();
        table.add(passwordTable).row();
        table.add().height(20).row();
        VisTable rememberMeTable = new VisTable();
        CheckBox rememberMe = getCheckBox("", gothic42);
        rememberMe.setChecked(isRememberMe());
        // Saves the new checkbox state at once. Unchecking also erases any stored username and
        // password, so nothing is restored on the next launch.
        rememberMe.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                boolean checked = rememberMe.isChecked();
                Preferences preferences = Gdx.app.getPreferences("account");
                preferences.putBoolean("checked", checked);
                preferences.flush();
                if (!checked) {
                    preferences.remove("username");
                    preferences.remove("password");
                    preferences.flush();
                }
            }
        });
        // Within this class the username is written only by login() while remember-me is on, and
        // removed when it is turned off. Otherwise this normally loads an empty string.
        userName.setText(getUsernameFromPreferences());
        Label.LabelStyle style = new Label.LabelStyle(gothic42, Color.valueOf("343434"));
        VisLabel rememberMeLabel = new VisLabel(LOCALE_SERVICE.get("remember_me"), style);
        rememberMeLabel.setWrap(true);
        rememberMeTable.add(rememberMeLabel).width(300);
        rememberMeTable.add(rememberMe).padLeft(40);
        // The button opens an external page in the system browser through Gdx.net.openURI and
        // leaves the form as it is.
        VisImageButton forgotPasswordButton = UIUtils.getTintedImageButton(getNewRegion("forgot_password"));
        UIUtils.setInformationToolTip(LOCALE_SERVICE.get("forgot_password"), forgotPasswordButton);
        forgotPasswordButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                Gdx.net.openURI("https://accounts.example/forgotPassword");
            }
        });
        rememberMeTable.add(forgotPasswordButton).width(64).height(64);
        table.add(rememberMeTable).row();
        table.add().height(20).row();
        VisTable buttonTable = new VisTable();
        buttonTable.add(loginButton);
        buttonTable.add().width(16);
        buttonTable.add(registerButton);
        table.add(buttonTable).row();
        // The vertical padding keeps the form content clear of the container background's edges.
        container.add(table).padTop(20).padBottom(20);
    }

    private String getUsernameFromPreferences() {
        return Gdx.app.getPreferences("account").getString("username", "");
    }

    private boolean isRememberMe() {
        return Gdx.app.getPreferences("account").getBoolean("checked", false);
    }

    /**
     * disableButtons and enableAllButtons toggle both buttons together, whereas login() and
     * enableLoginButton touch only the login button.
     */
    public void disableButtons() {
        loginButton.setDisabled(true);
        registerButton.setDisabled(true);
    }

    public void enableAllButtons() {
        loginButton.setDisabled(false);
        registerButton.setDisabled(false);
    }

    public VisTable getContainer() {
        return container;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Focuses the username field when it is empty. Otherwise it focuses the password field with
     * the cursor after its last character, so typing appends.
     */
    public void focusNeededField() {
        if (userName.isEmpty()) {
            userName.focusField();
        } else {
            password.focusField();
            password.setCursorAtTextEnd();
        }
    }

    /**
     * focusNeededField checks the username first, so if that field is empty, focus lands there
     * instead of on the cleared password.
     */
    public void clearAndFocusPasswordField() {
        password.clearText();
        focusNeededField();
    }

    /**
     * Creates a fresh drawable on each call from the login atlas, which must already be loaded in
     * loader. findRegion returns null for an unknown region name.
     */
    private TextureRegionDrawable getNewRegion(String region) {
        return new TextureRegionDrawable(loader.get(AssetLoader.LOGIN_ASSETS, TextureAtlas.class).findRegion(region));
    }

    /**
     * Package-private. All four checkbox states come from the login atlas; the font only styles
     * the label text, which the caller here passes as empty.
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
}
