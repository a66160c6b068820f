/*
 * Builds a scene2d text label drawn on a nine-patch background, nested as label inside centre
 * inside container inside root. Callers add the table returned by getContainer, which is root, to
 * their layout. setPosition, remove and getWidth act on the middle container rather than on root.
 * Empty text leaves root cleared, so nothing is drawn.
 */
package com.jalvera.game.client.ui.dialogs.trainer;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTable;
import com.jalvera.game.client.assets.loader.AssetLoader;
import com.jalvera.game.client.entity.player.manager.AdminLevel;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.ui.dialogs.UIUtils;

import org.apache.commons.lang3.StringUtils;

public class InformationLabel {
    /**
     * Built once, when the class is first used, and shared by every instance made through the
     * AdminLevel constructor; loading the font through Gdx.files needs the libGDX backend to be
     * running by then.
     */
    private static final Label.LabelStyle LABEL_STYLE = new Label.LabelStyle(new BitmapFont(Gdx.files.internal("assets/ui/font/tauri.fnt")), Color.valueOf("FFD700"));
    protected static final AssetLoader ASSET_LOADER = ClientModule.getInjector().getMainAssetLoader();

    protected final VisTable container = new VisTable();
    protected final VisTable centre = new VisTable();
    protected final VisLabel nameLabel;
    private final VisTable root;

    /**
     * Uses the shared default style whatever level is passed.
     */
    public InformationLabel(String text, AdminLevel adminLevel) {
        this(text, LABEL_STYLE);
    }

    public InformationLabel(String text, Label.LabelStyle labelStyle) {
        // One space on each side keeps the text off the background's edges; setText adds the same
        // padding so updates keep it.
        nameLabel = new VisLabel(" " + text + " ", labelStyle);
        centre.setBackground(UIUtils.getNinePatch("ng"));
        centre.add(nameLabel).expand().fill();
        centre.pack();
        container.add(centre);
        root = new VisTable();
        root.add(container);
        root.pack();
        // Null or "" text still builds the tables, but root is emptied afterwards, so getContainer
        // returns a table with no children.
        if (StringUtils.isEmpty(text)) {
            root.clear();
        }
    }

    public InformationLabel(String text, Label.LabelStyle labelStyle, boolean wrap) {
        // In wrap mode the label cell is fixed at 200 and the centre cell at 210 so long text
        // breaks onto several lines; this branch adds no space padding and never packs centre.
        if (wrap) {
            nameLabel = new VisLabel(text, labelStyle);
            centre.setBackground(UIUtils.getNinePatch("ng"));
            centre.add(nameLabel).width(200f);
            nameLabel.setWrap(true);
            container.add(centre).width(210f);
        } else {
            nameLabel = new VisLabel(" " + text + " ", labelStyle);
            centre.setBackground(UIUtils.getNinePatch("ng"));
            centre.add(nameLabel).expand().fill();
            centre.pack();
            container.add(centre);
        }
        root = new VisTable();
        root.add(container);
        root.pack();
        if (StringUtils.isEmpty(text)) {
            root.clear();
        }
    }

    public VisTable getContainer() {
        return root;
    }

    /**
     * Moves container within root, not root itself on the stage.
     */
    public void setPosition(float x, float y) {
        container.setPosition(x, y);
    }

    public void remove() {
        container.remove();
    }

    public float getWidth() {
        return container.getWidth();
    }

    public void setText(String text) {
        nameLabel.setText(" " + text + " ");
    }
}
