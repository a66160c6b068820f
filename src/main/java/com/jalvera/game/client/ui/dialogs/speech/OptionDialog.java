/*
 * Builds a modal window with a centered message, a drop-down of OptionDialogOptionItem choices and
 * confirm and cancel buttons. Confirm passes the selected item's optionId to the
 * SelectOptionDialogListener, and cancel calls its cancel method. Both buttons then remove the
 * window and its label. Removing or fading out the window can also take the map out of dialog
 * mode, depending on the flag given at construction. Centering is deferred: centerWindow in the
 * constructor only sets a flag, and setStage does the move once the window joins a stage.
 */
package com.jalvera.game.client.ui.dialogs.speech;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.kotcrab.vis.ui.widget.VisSelectBox;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextButton;
import com.kotcrab.vis.ui.widget.VisWindow;
import com.jalvera.common.network.message.NetworkProtocol;
import com.jalvera.common.npc.CommonSelectableOption;
import com.jalvera.game.client.assets.loader.AssetLoader;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.ui.dialogs.LocaleService;
import com.jalvera.game.client.ui.dialogs.UIUtils;
import com.rafaskoberg.gdx.typinglabel.TypingLabel;

public class OptionDialog extends VisWindow {
    private static final AssetLoader ASSET_LOADER = ClientModule.getInjector().getMainAssetLoader();
    /**
     * Set when centering was requested before the window had a parent; setStage consumes and
     * clears it.
     */
    private boolean centerOnAdd;

    /**
     * When true, both remove and fadeOut call dialogShown(false) on the map manager.
     */
    private final boolean unlockPlayerAfterButtonClick;

    public OptionDialog(String title, String text, boolean unlockPlayerAfterButtonClick, Array<OptionDialogOptionItem> optionDialogOptionItems, SelectOptionDialogListener listener) {
        super(
                title,
                new Window.WindowStyle(
                        ASSET_LOADER.get("assets/ui/font/fredoka_speech.fnt", BitmapFont.class),
                        Color.GOLD,
                        PBOYesNoDialog.getYesNoDialogBackgroundDrawable()
                )
        );
        this.unlockPlayerAfterButtonClick = unlockPlayerAfterButtonClick;

        // Modal, so input outside the window is blocked while it is open.
        setModal(true);

        padTop(22);
        getTitleLabel().setAlignment(Align.center);
        getTitleTable().padTop(26);
        defaults().padLeft(12);

        TypingLabel label = new TypingLabel(text, UIUtils.getLabelStyle("assets/ui/font/fredoka_speech.fnt", Color.WHITE));
        label.getStyle().font.getData().markupEnabled = true;
        label.setAlignment(Align.center);
        label.setWrap(true);
        // The label shows its whole text at once instead of typing it out character by character.
        label.skipToTheEnd(true);
        add(label).width(500f).expand();

        row();
        label.skipToTheEnd(true);

        //vis buttons
        VisTable buttonBar = new VisTable();

        SelectBox.SelectBoxStyle miniSelectBoxStyle = UIUtils.getDefaultMiniSelectBoxStyle();
        miniSelectBoxStyle.font = UIUtils.getFont("assets/ui/font/Dosis-Bold.ttf");
        miniSelectBoxStyle.listStyle.font = UIUtils.getFont("assets/ui/font/Dosis-Bold.ttf");
        VisSelectBox<OptionDialogOptionItem> optionVisSelectBox = new VisSelectBox<>(miniSelectBoxStyle);
        optionVisSelectBox.setLayoutEnabled(true);
        // The select box draws each item with its toString, which returns the display text held by
        // OptionDialogOptionItem.
        optionVisSelectBox.setItems(optionDialogOptionItems);
        add(new Container<>(optionVisSelectBox)).bottom().width(500f).row();

        VisTextButton.VisTextButtonStyle yesButtonStyle = new VisTextButton.VisTextButtonStyle();
        yesButtonStyle.up = getRegion("button_yes_hover");
        yesButtonStyle.over = getRegion("button_yes");
        yesButtonStyle.down = getRegion("button_yes");
        yesButtonStyle.disabled = getRegion("button_yes");
        yesButtonStyle.font = UIUtils.getFont("assets/ui/font/Dosis-Bold.ttf");
        yesButtonStyle.fontColor = Color.WHITE;
        final VisTextButton yesButton = new VisTextButton(LocaleService.COMMON.get("confirm"), yesButtonStyle);

        VisTextButton.VisTextButtonStyle notButtonStyle = new VisTextButton.VisTextButtonStyle();
        notButtonStyle.up = getRegion("button_no_hover");
        notButtonStyle.over = getRegion("button_no");
        notButtonStyle.down = getRegion("button_no");
        notButtonStyle.disabled = getRegion("button_no");
        notButtonStyle.font = UIUtils.getFont("assets/ui/font/Dosis-Bold.ttf");
        notButtonStyle.fontColor = Color.WHITE;
        final VisTextButton noButton = new VisTextButton(LocaleService.COMMON.get("cancel"), notButtonStyle);

        yesButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent changeEvent, Actor actor) {
                // Only the numeric optionId goes back to the listener, not the text shown in the
                // drop-down.
                listener.selected(optionVisSelectBox.getSelected().optionId);
                // This call goes through the remove override below, so the map unlock runs for
                // either button.
                OptionDialog.this.remove();
                label.remove();
            }
        });

        noButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent changeEvent, Actor actor) {
                listener.cancel();
                OptionDialog.this.remove();
                label.remove();
            }
        });
        buttonBar.add(yesButton);
        buttonBar.add().width(24f);
        buttonBar.add(noButton);
        add(buttonBar).expandY().padBottom(10).row();
        add().height(4).row();

        // pack sizes the window to its content, never below the 550 by 170 minimum of the shared
        // background drawable, before centering reads that size.
        pack();
        centerWindow();
    }

    @Override
    public void fadeOut() {
        if (unlockPlayerAfterButtonClick) {
            ClientModule.getMapMapManager().dialogShown(false);
        }
        super.fadeOut();
    }

    @Override
    public boolean remove() {
        if (unlockPlayerAfterButtonClick) {
            ClientModule.getMapMapManager().dialogShown(false);
        }
        return super.remove();
    }

    private TextureRegionDrawable getRegion(String s) {
        return new TextureRegionDrawable(UIUtils.getAtlasRegion(s));
    }

    @Override
    public boolean centerWindow() {
        // Called from the constructor, this branch is always taken because the window has no
        // parent yet; it returns false and leaves the move to setStage.
        if (getParent() == null) {
            centerOnAdd = true; // centering before adding to group has no effect
            return false;
        }
        moveToCenter();
        return true;
    }

    @Override
    protected void setStage (Stage stage) {
        super.setStage(stage);
        if (stage != null) {
            stage.setKeyboardFocus(this);
            if (centerOnAdd) {
                centerOnAdd = false;
                moveToCenter();
            }
        }
    }

    private void moveToCenter() {
        Stage parent = getStage();
        if (parent != null) {
            // The y value subtracts the height, so the window sits in the middle. For a 720-high
            // stage and a 170-high window, y is 275.
            setPosition((parent.getWidth() - getWidth()) / 2, (parent.getHeight() - getHeight()) / 2);
        }
    }

    /**
     * Pairs an option id with its display text; the private constructor makes the two factories
     * the only way to build one.
     */
    public static class OptionDialogOptionItem {
        private final int optionId;
        private final String stringValue;

        private OptionDialogOptionItem(int optionId, String stringValue) {
            this.optionId = optionId;
            this.stringValue = stringValue;
        }

        /**
         * An id that CommonSelectableOption maps to UNKNOWN keeps the text sent in the message,
         * and any other id shows the localized text for that option's locale key. The id itself is
         * kept in both cases.
         */
        public static OptionDialogOptionItem forEnum(NetworkProtocol.NetworkMessage.SelectOptionItem selectOptionItem) {
            CommonSelectableOption item = CommonSelectableOption.Companion.get(selectOptionItem.getOptionId());
            String stringValue;
            int optionId = selectOptionItem.getOptionId();
            if (item == CommonSelectableOption.UNKNOWN) {
                stringValue = selectOptionItem.getValue();
            } else {
                stringValue = LocaleService.COMMON.get(item.getLocaleKey());
            }
            return new OptionDialogOptionItem(optionId, stringValue);
        }

        /**
         * Uses the given text as is, with no locale lookup.
         */
        public static OptionDialogOptionItem forServerValues(int optionId, String stringValue) {
            return new OptionDialogOptionItem(optionId, stringValue);
        }

        @Override
        public String toString() {
            return stringValue;
        }
    }
}
