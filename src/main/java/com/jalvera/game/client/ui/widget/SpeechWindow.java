/*
 * Builds a modal dialogue window without a title bar that types out an NPC's speech, with an
 * optional mugshot, a name tag and a two-frame animated arrow layered in a Stack. Centering asked
 * for before the window has a parent is put off until setStage, which also takes keyboard focus.
 * Callers drive the text through setTypingListener, skipLabelToEnd and updateText. When a mugshot
 * is shown, its texture is disposed as the window is removed.
 */
package com.jalvera.game.client.ui.widget;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisWindow;
import com.jalvera.game.client.entity.player.npc.NetworkNpcPlayerKt;
import com.jalvera.game.client.ui.dialogs.UIUtils;
import com.jalvera.game.client.ui.dialogs.speech.PBOTypingListener;
import com.jalvera.game.client.util.FontManager;
import com.rafaskoberg.gdx.typinglabel.TypingLabel;
import com.rafaskoberg.gdx.typinglabel.TypingListener;

import org.apache.commons.lang3.StringUtils;

public class SpeechWindow extends VisWindow {
    /**
     * Sentinel for no mugshot; it skips the mugshot image and leaves disposeTask null.
     */
    private static final int NO_MUGSHOT_ID = -1;
    private final TypingLabel label;
    private boolean centerOnAdd;
    private Runnable disposeTask;

    public static SpeechWindow withJustText(String text, String npcName) {
        return new SpeechWindow(text, npcName);
    }

    public static SpeechWindow withTextAndMugshot(String text, String npcName, int npcId) {
        return new SpeechWindow(text, npcName, npcId);
    }

    private SpeechWindow(String text, String npcName) {
        this(text, npcName, NO_MUGSHOT_ID);
    }

    public SpeechWindow(String text, String npcName, int mugshotId) {
        super("", new Window.WindowStyle(UIUtils.getFont("assets/ui/font/tc_fonts/tc_default_small.ttf"), Color.WHITE, null));
        getTitleTable().remove();
        // The label must exist before addContent, which places it in the layout, and its font
        // depends on the mugshot id.
        label = new TypingLabel(text, new Label.LabelStyle(getFont(npcName, mugshotId), Color.WHITE));
        // styleWindow runs while the window has no parent, so its centerWindow call only sets
        // centerOnAdd and the real centering happens in setStage.
        styleWindow();
        addContent(npcName, mugshotId);
    }

    private BitmapFont getFont(String npcName, int mugshotId) {
        // Ids found in the Unown sprite set switch the speech to the Unown font at size 24; all
        // others use the regular speech font.
        if (NetworkNpcPlayerKt.getUNOWN_SPRITES().contains(mugshotId)) {
            return FontManager.getFont("assets/ui/font/Unown.ttf", 24);
        } else {
            return UIUtils.getFont("assets/ui/font/fredoka_speech.fnt");
        }
    }

    @Override
    public boolean centerWindow() {
        // Returns false while unparented to tell the caller that centering was put off rather than
        // done.
        if (getParent() == null) {
            centerOnAdd = true;
            return false;
        } else {
            moveToCenter();
            return true;
        }
    }

    @Override
    protected void setStage(Stage stage) {
        super.setStage(stage);
        if (stage != null) {
            // Focus is taken on every add to a stage, not only the first, so key input goes to
            // this window while it is shown.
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
            // The vertical term subtracts the window height, so the window sits in the middle.
            setPosition((parent.getWidth() - getWidth()) / 2, (parent.getHeight() - getHeight()) / 2);
        }
    }

    @Override
    public boolean remove() {
        // The dispose task, set only when a mugshot was loaded, runs before the window is
        // detached.
        if (disposeTask != null) {
            disposeTask.run();
        }
        return super.remove();
    }

    private void addContent(String npcName, int mugshotId) {
        // Stack children draw in the order added, so the borders cover the background, mugshot,
        // text and arrow, and the name tag is drawn on top of all.
        Stack root = new Stack();
        root.add(backgroundTable());
        root.add(getMugshotTable(mugshotId));
        root.add(getLabelTable());
        root.add(getAnimatedImageTable());
        root.add(getEmptyBackgroundTable());
        root.add(getNameTable(npcName));
        add(root);
        // pack sizes the window to the preferred size of the stacked content.
        pack();
    }

    private Actor getAnimatedImageTable() {
        VisTable root = new VisTable();
        // Splits the arrow region into two side-by-side frames shown 0.6 seconds each, looping by
        // default.
        AnimatedImage image = new AnimatedImage(getRegion("speech_animation_arrow"), 1, 2, 0.6f);
        root.add(image);
        root.bottom().right();
        root.padBottom(12).padRight(150);
        return root;
    }

    private Actor getNameTable(String npcName) {
        VisTable root = new VisTable();
        // A null, empty or whitespace-only name leaves this layer as an empty table, so no name
        // tag shows.
        if (StringUtils.isNotBlank(npcName)) {
            VisTable labelTable = new VisTable();
            labelTable.setBackground(new TextureRegionDrawable(getRegion("speech_name_label")));
            VisLabel label = UIUtils.getLabel(
                    npcName,
                    "assets/ui/font/tc_fonts/tc_default_12.ttf",
                    Color.GOLD
            );
            label.setAlignment(Align.center);
            labelTable.add(label);
            root.add(labelTable);
            root.right().bottom();
        }
        return root;
    }

    private Actor backgroundTable() {
        VisTable root = new VisTable();
        root.add(new VisImage(getRegion("speech_background")));
        root.top().left();
        return root;
    }

    private Actor getEmptyBackgroundTable() {
        VisTable root = new VisTable();
        root.add(new VisImage(getRegion("speech_borders")));
        root.top().left();
        return root;
    }

    private Actor getMugshotTable(int mugshotId) {
        VisTable root = new VisTable();
        root.right();
        if (mugshotId != NO_MUGSHOT_ID) {
            Texture mugShot = UIUtils.getMugShot(mugshotId);
            mugShot.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            VisImage mugshotImage = new VisImage(mugShot);
            mugshotImage.setOrigin(Align.center);
            // Each side is the image size minus half of it, that is half size: a 96x96 mugshot
            // gets a 48x48 cell.
            root.add(mugshotImage).width(mugshotImage.getWidth() - mugshotImage.getWidth() / 2f).height(mugshotImage.getHeight() - mugshotImage.getHeight() / 2f);
            root.padRight(5);
            // The mugshot texture is owned by this window and released on remove()
            disposeTask = new Runnable() {
                @Override
                public void run() {
                    mugShot.dispose();
                }
            };
        }
        return root;
    }

    private Actor getLabelTable() {
        VisTable root = new VisTable();
        root.left().top();
        label.setWrap(true);
        // An empty 20-pixel row and a 13-pixel empty cell push the text down and right, and the
        // label wraps within a fixed 312-pixel width.
        root.add().height(20).row();
        root.add().width(13);
        root.add(label).width(312);
        return root;
    }

    private void styleWindow() {
        centerWindow();
        setModal(true);
    }

    public void setTypingListener(final TypingListener typingListener) {
        label.setTypingListener(typingListener);
    }

    public void skipLabelToEnd() {
        label.skipToTheEnd();
    }

    private static TextureAtlas.AtlasRegion getRegion(String name) {
        return UIUtils.getAtlasRegion(name);
    }

    public void updateText(String newSpeech) {
        // Restarts typing with the new text, then resets the listener, which must be a
        // PBOTypingListener set through setTypingListener, or the cast or the reset call fails.
        label.restart(newSpeech);
        ((PBOTypingListener) label.getTypingListener()).reset();
    }
}
