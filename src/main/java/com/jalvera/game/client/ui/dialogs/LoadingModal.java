/*
 * Builds a loading indicator from three circle images stacked on one spot, each spinning forever
 * at a slightly random speed. getLoadingCircles returns the bare indicator for embedding
 * elsewhere. create wraps it in a packed, centered, modal window. The private overloads take the
 * image lookup as a function, and the public ones pass UIUtils::getTextureRegion.
 */
package com.jalvera.game.client.ui.dialogs;

import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisWindow;
import com.jalvera.game.client.util.Function;

public class LoadingModal {

    public static VisWindow create(final Drawable background) {
        return create(background, UIUtils::getTextureRegion);
    }

    private static VisWindow create(final Drawable background, Function<String, TextureRegionDrawable> regionDrawableFunction) {

        PBOWindow pboWindow = new PBOWindow();
        if (background != null) {
            pboWindow.setBackground(background);
            pboWindow.setBackground((Drawable) null);
        }

        final VisTable root = getLoadingCircles(regionDrawableFunction);
        pboWindow.add(root).expand().center();
        pboWindow.pack();
        pboWindow.centerWindow();
        pboWindow.setModal(true);
        return pboWindow;
    }

    public static VisTable getLoadingCircles() {
        return getLoadingCircles(UIUtils::getTextureRegion);
    }

    private static VisTable getLoadingCircles(Function<String, TextureRegionDrawable> regionDrawableFunction) {
        final VisTable root = new VisTable();
        // Every circle table fills the stack, and the stack fills its parent, so the three images
        // are centered over one another and later ones draw on top.
        final Stack stack = new Stack();
        stack.setFillParent(true);
        stack.add(getRotatingCircle("th_loading_white_mini", false, regionDrawableFunction));
        stack.add(getRotatingCircle("th_loading_blue_medium", true, regionDrawableFunction));
        stack.add(getRotatingCircle("th_loading_blue_large", true, regionDrawableFunction));
        root.add(stack);
        return root;
    }

    /**
     * The negative flag sets the spin direction: the mini circle turns clockwise-positive, while
     * the medium and large circles turn the other way.
     */
    private static VisTable getRotatingCircle(String imageName, boolean negative, Function<String, TextureRegionDrawable> regionDrawableFunction) {
        final VisTable root = new VisTable();
        root.setFillParent(true);
        final VisImage circle = new VisImage(regionDrawableFunction.apply(imageName));
        // The origin is placed at the image center, using the size the image takes from its
        // drawable, so it spins in place instead of around its corner.
        circle.setOrigin(circle.getWidth() / 2, circle.getHeight() / 2);
        root.add(circle);

        // A repeat count of -1 repeats forever. Each second the circle turns 140 to 150 degrees
        // when positive, or -140 to -130 when negative, with the random offset fixed once when the
        // action is created.
        circle.addAction(Actions.repeat(-1, Actions.rotateBy(((float) (Math.random() * 10 + (negative ? -140 : 140))), 1f)));
        return root;
    }
}
