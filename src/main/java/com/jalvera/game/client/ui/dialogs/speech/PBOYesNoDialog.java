/*
 * Builds a modal yes/no window with a message label, Yes and No buttons and an Enter shortcut that
 * acts as Yes, all reporting to a VisUI OptionDialogListener. Each answer calls the listener and
 * then removes the window. An optional NPC sprite number picks the label font. The class also
 * holds three listener interfaces with empty defaults, so callers implement only the answers they
 * need, and the layered background drawable that OptionDialog also uses. As in OptionDialog,
 * centering waits until the window is added to a stage.
 */
package com.jalvera.game.client.ui.dialogs.speech;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.BaseDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.kotcrab.vis.ui.util.dialog.OptionDialogListener;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextButton;
import com.kotcrab.vis.ui.widget.VisWindow;
import com.jalvera.game.client.assets.loader.AssetLoader;
import com.jalvera.game.client.entity.player.npc.NetworkNpcPlayerKt;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.ui.dialogs.LocaleService;
import com.jalvera.game.client.ui.dialogs.UIUtils;
import com.jalvera.game.client.util.FontManager;
import com.jalvera.game.client.util.TypingLabelUtils;
import com.rafaskoberg.gdx.typinglabel.TypingLabel;

public class PBOYesNoDialog extends VisWindow {
    /**
     * Sprite number used when no NPC sprite is given; it goes through the same font check in
     * getFontBasedOnSpriteNumber as a real sprite number.
     */
    public static final int UNKNOWN = -1;

    private static final AssetLoader ASSET_LOADER = ClientModule.getInjector().getMainAssetLoader();
    private boolean centerOnAdd;
    /**
     * Assigned before the button styles are built, because getRegion looks the button images up in
     * this atlas.
     */
    private final TextureAtlas atlas;

    public PBOYesNoDialog(String title, String text, OptionDialogListener listener) {
        this(title, text, listener, UNKNOWN);
    }

    public PBOYesNoDialog(String title, String text, OnlyYesTask listener) {
        // The cast selects the OptionDialogListener overload; without it, overload resolution
        // would pick this same constructor again, since OnlyYesTask is the more specific type.
        this(title, text, (OptionDialogListener) listener);
    }

    public PBOYesNoDialog(String title, String text, OptionDialogListener listener, int npcSpriteNumber) {
        super(
                title,
                new Window.WindowStyle(
                        ASSET_LOADER.get("assets/ui/font/fredoka_speech.fnt", BitmapFont.class),
                        Color.GOLD,
                        getYesNoDialogBackgroundDrawable()
                )
        );
        this.atlas = ASSET_LOADER.get("assets/ui/ui.atlas", TextureAtlas.class);

        setModal(true);

        padTop(22);
        getTitleLabel().setAlignment(Align.center);
        getTitleTable().padTop(26);
        defaults().padLeft(12);

        TypingLabel label = new TypingLabel(TypingLabelUtils.escapeBracketsForTypingLabel(text), getFontBasedOnSpriteNumber(npcSpriteNumber));
        label.getStyle().font.getData().markupEnabled = true;
        label.setAlignment(Align.center);
        label.setWrap(true);
        label.skipToTheEnd(true);
        add(label).width(500f).expand();

        row();
        label.skipToTheEnd(true);

        //vis buttons
        VisTable buttonBar = new VisTable();

        VisTextButton.VisTextButtonStyle yesButtonStyle = new VisTextButton.VisTextButtonStyle();
        yesButtonStyle.up = getRegion("button_yes_hover");
        yesButtonStyle.over = getRegion("button_yes");
        yesButtonStyle.down = getRegion("button_yes");
        yesButtonStyle.disabled = getRegion("button_yes");
        yesButtonStyle.font = UIUtils.getFont("assets/ui/font/fredoka_speech.fnt");
        yesButtonStyle.fontColor = Color.WHITE;
        final VisTextButton yesButton = new VisTextButton(LocaleService.COMMON.get("yes"), yesButtonStyle);

        VisTextButton.VisTextButtonStyle notButtonStyle = new VisTextButton.VisTextButtonStyle();
        notButtonStyle.up = getRegion("button_no_hover");
        notButtonStyle.over = getRegion("button_no");
        notButtonStyle.down = getRegion("button_no");
        notButtonStyle.disabled = getRegion("button_no");
        notButtonStyle.font = UIUtils.getFont("assets/ui/font/fredoka_speech.fnt");
        notButtonStyle.fontColor = Color.WHITE;
        final VisTextButton noButton = new VisTextButton(LocaleService.COMMON.get("no"), notButtonStyle);

        yesButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent changeEvent, Actor actor) {
                listener.yes();
                // After the listener has run, the window and then its label are removed, so the
                // dialog closes on either answer.
                PBOYesNoDialog.this.remove();
                label.remove();
            }
        });

        noButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent changeEvent, Actor actor) {
                listener.no();
                PBOYesNoDialog.this.remove();
                label.remove();
            }
        });
        buttonBar.add(yesButton);
        buttonBar.add().width(24f);
        buttonBar.add(noButton);
        add(buttonBar).expandY().padBottom(12).row();
        add().height(4).row();

        pack();
        centerWindow();

        // Enter only reaches this listener while the window holds keyboard focus, which setStage
        // grants when the window is added to a stage.
        addListener(new InputListener() {
            @Override
            public boolean keyDown(InputEvent event, int keycode) {
                if (keycode == Input.Keys.ENTER) {
                    listener.yes();
                    PBOYesNoDialog.this.remove();
                }
                // Delegates to the base InputListener, so the key is not reported as handled even
                // after Enter has answered yes.
                return super.keyDown(event, keycode);
            }
        });
    }

    /**
     * A sprite number in the set from getUNOWN_SPRITES gets Unown.ttf at size 24; every other
     * number gets the fredoka speech font.
     */
    private static Label.LabelStyle getFontBasedOnSpriteNumber(int npcSpriteNumber) {
        if (NetworkNpcPlayerKt.getUNOWN_SPRITES().contains(npcSpriteNumber)) {
            return UIUtils.getLabelStyle(FontManager.getFont("assets/ui/font/Unown.ttf", 24), Color.WHITE);
        }
        return UIUtils.getLabelStyle("assets/ui/font/fredoka_speech.fnt", Color.WHITE);
    }

    @Override
    public boolean centerWindow() {
        // Without a parent, as in the constructor, the call only sets centerOnAdd and returns
        // false; setStage then does the move.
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
            // Subtracting the height centers the window: on a 720-high stage a 170-high window
            // gets y 275.
            setPosition((parent.getWidth() - getWidth()) / 2, (parent.getHeight() - getHeight()) / 2);
        }
    }

    private TextureRegionDrawable getRegion(String s) {
        return new TextureRegionDrawable(atlas.findRegion(s));
    }

    /**
     * Leaves only yes abstract, so a lambda can implement it; a No press then just closes the
     * dialog, because no does nothing.
     */
    public interface OnlyYesTask extends OptionDialogListener {

        @Override
        default void no() {
            // do nothing and dialog is closed
        }

        @Override
        default void cancel() {
            // do nothing and dialog is closed
        }
    }

    /**
     * Callers implement yes and no; cancel does nothing, and the buttons in this class never call
     * it.
     */
    public interface OnlyYesNoListener extends OptionDialogListener {

        @Override
        default void cancel() {
            // do nothing and dialog is closed
        }
    }

    /**
     * Every answer is a no-op, for dialogs whose buttons only need to close the window.
     */
    public interface NOOPListener extends OptionDialogListener {
        @Override
        default void yes() {
            // do nothing and dialog is closed
        }

        @Override
        default void no() {
            // do nothing and dialog is closed
        }

        @Override
        default void cancel() {
            // do nothing and dialog is closed
        }
    }

    /**
     * Draws several drawables over the same bounds in array order, so later layers cover earlier
     * ones; the minimum size it reports is the fixed width and height given, not taken from the
     * layers.
     */
    public static class LayeredDrawable extends BaseDrawable {
        private final Drawable[] layers;
        private final float minWidth;
        private final float minHeight;

        public LayeredDrawable(float width, float height, Drawable... layers) {
            this.layers = layers;
            this.minWidth = width;
            this.minHeight = height;
        }

        @Override
        public void draw(Batch batch, float x, float y, float width, float height) {
            for (Drawable layer : layers) {
                layer.draw(batch, x, y, width, height);
            }
        }

        @Override
        public float getMinWidth() {
            return minWidth;
        }

        @Override
        public float getMinHeight() {
            return minHeight;
        }
    }

    /**
     * Builds the shared dialog background from three nine-patches: a shadow at the bottom, a
     * tinted window fill in the middle and a stroke on top, with a minimum size of 550 by 170.
     */
    public static Drawable getYesNoDialogBackgroundDrawable() {
        // Each patch keeps 40 pixels on every side unstretched, so the corners keep their shape
        // while the middle scales with the window.
        final int patchGap = 40;
        NinePatch windowPatch = new NinePatch(UIUtils.getAtlasRegion("WindowMinimal"), patchGap, patchGap, patchGap, patchGap);
        windowPatch.setColor(Color.valueOf("1f1f1f"));
        // Lowering alpha after setColor leaves the fill at 90 percent opacity, while the shadow
        // and the stroke stay fully opaque.
        windowPatch.getColor().a = 0.9f;
        NinePatchDrawable windowDrawable = new NinePatchDrawable(windowPatch);

        NinePatch shadowPatch = new NinePatch(UIUtils.getAtlasRegion("WindowShadowMinimal"), patchGap, patchGap, patchGap, patchGap);
        shadowPatch.setColor(Color.valueOf("#343434"));
        NinePatchDrawable shadowDrawable = new NinePatchDrawable(shadowPatch);

        NinePatch strokePatch = new NinePatch(UIUtils.getAtlasRegion("WindowStrokeMinimal"), patchGap, patchGap, patchGap, patchGap);
        strokePatch.setColor(new com.badlogic.gdx.graphics.Color(0.2f, 0.2f, 0.2f, 1f));
        NinePatchDrawable strokeDrawable = new NinePatchDrawable(strokePatch);

        // The argument order is the drawing order, so the shadow is drawn first and the stroke
        // last.
        return new LayeredDrawable(550, 170, shadowDrawable, windowDrawable, strokeDrawable);
    }
}
