/*
 * Shows a given message in a fixed-size window built from the login atlas, with an OK button and,
 * when requested, a download button. Closing it with OK or with the Enter key runs the same three
 * steps: fadeOut, re-enable the LoginDialog's login button, then clear and refocus its password
 * field so the user can retry. The LoginDialog reference is kept only for that hand-back, and
 * every texture and font is looked up through the login-screen asset loader.
 */
package com.jalvera.game.client.ui.dialogs.account;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTable;
import com.jalvera.game.client.assets.loader.AssetLoader;
import com.jalvera.game.client.ui.dialogs.LocaleService;
import com.jalvera.game.client.ui.dialogs.PBOWindow;
import com.jalvera.game.client.ui.widget.SoundImageButton;

public class LoginOkDialog extends PBOWindow {

    /**
     * Must already hold the login atlas and both gothic fonts, since every drawable and font here
     * is fetched from it.
     */
    private final AssetLoader loginScreenAssetLoader;
    private final LoginDialog loginDialog;

    public LoginOkDialog(String message, AssetLoader loginScreenAssetLoader, LoginDialog loginDialog, boolean showDownloadLink) {
        this.loginScreenAssetLoader = loginScreenAssetLoader;
        this.loginDialog = loginDialog;
        setBackground(getNewRegion("login_ok_dialog"));
        centerWindow();
        // Fixed 602x218 size; the 584x104 message cell and the button row below it are sized to
        // fit inside.
        setSize(602, 218);
        padTop(0);
        addMessageTable(message);
        addButtons(showDownloadLink);
        // Returning true consumes Enter so it stops here; any other key returns false and keeps
        // propagating.
        addListener(new InputListener() {
            @Override
            public boolean keyDown(InputEvent event, int keycode) {
                if(keycode == Input.Keys.ENTER) {
                    fadeOut();
                    loginDialog.enableLoginButton();
                    loginDialog.clearAndFocusPasswordField();
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    private void addButtons(boolean showDownloadLink) {
        VisImageButton.VisImageButtonStyle buttonStyle = new VisImageButton.VisImageButtonStyle();
        TextureRegionDrawable loginRegion = getNewRegion("login_button");
        // Same setup as LoginDialog's buttons: tint yields new drawables, so the up state keeps
        // the plain region.
        buttonStyle.disabled = loginRegion.tint(Color.valueOf("ad0000"));
        buttonStyle.down = loginRegion.tint(Color.valueOf("ad0000"));
        buttonStyle.up = loginRegion;
        buttonStyle.over = getNewRegion("login_button_hover");
        VisTable root = new VisTable();
        VisImageButton okButton = new SoundImageButton(buttonStyle);

        BitmapFont gothicFont = loginScreenAssetLoader.get("assets/login/fonts/franklin_gothic_regular_42.ttf", BitmapFont.class);
        okButton.add(new VisLabel(LocaleService.COMMON.get("ok"),
                new Label.LabelStyle(gothicFont, Color.valueOf("c93b3b"))));

        root.add(okButton);

        // The download button only opens an external downloads page through Gdx.net.openURI and
        // does not close the dialog. A 2px empty cell separates it from OK.
        if (showDownloadLink) {
            VisImageButton downloadButton = new SoundImageButton(buttonStyle);
            downloadButton.add(new VisLabel(LocaleService.COMMON.get("download"),
                new Label.LabelStyle(gothicFont, Color.valueOf("c93b3b"))));

            downloadButton.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    Gdx.net.openURI("https://game-site.example/downloads/");
                }
            });

            root.add().width(2);
            root.add(downloadButton);
        }

        // Mirrors the Enter handler, so both ways of closing leave the login form ready for
        // another attempt.
        okButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                fadeOut();
                loginDialog.enableLoginButton();
                loginDialog.clearAndFocusPasswordField();
            }
        });
        // expandY().top() pins the button row to the top of the vertical space left under the
        // message row.
        add(root).expandY().top();
    }

    private void addMessageTable(String message) {
        VisTable root = new VisTable();
        BitmapFont gothicFont = loginScreenAssetLoader.get("assets/login/fonts/franklin_gothic_regular_28.ttf", BitmapFont.class);
        VisLabel messageLabel = new VisLabel(message, new Label.LabelStyle(gothicFont, Color.WHITE));
        messageLabel.setWrap(true);
        messageLabel.setAlignment(Align.center);
        // Wrapping relies on the fixed 540px width. The text is centred in a cell that stays 103px
        // tall however long the message is.
        root.add(messageLabel).height(103).width(540);
        add(root).width(584).height(104).expandX().expandY().top().center().row();
    }

    /**
     * Same lookup as LoginDialog.getNewRegion, but reading the atlas from loginScreenAssetLoader;
     * a fresh drawable is returned on each call.
     */
    private TextureRegionDrawable getNewRegion(String region) {
        return new TextureRegionDrawable(loginScreenAssetLoader.get(AssetLoader.LOGIN_ASSETS, TextureAtlas.class).findRegion(region));
    }

}
