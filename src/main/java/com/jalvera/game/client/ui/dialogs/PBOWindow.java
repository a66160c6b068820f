/*
 * Base window for game dialogs that adds a close button, closing hooks and stage hooks on top of
 * VisWindow. Every constructor creates the close button, widens it on mobile, and queues a shared
 * action that records the closing time; the MapManager variants also mark a dialog as shown until
 * the window closes. close respects setCanClose, while forceClose and fadeOut ignore it, and all
 * three run the closing actions in insertion order before fading out. The title helpers place the
 * close button in the title table and wire it to close.
 */
package com.jalvera.game.client.ui.dialogs;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.Layout;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisWindow;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.map.MapManager;
import com.jalvera.game.client.ui.screens.MainGameScreen;
import com.jalvera.game.client.util.Consumer;
import com.jalvera.game.client.util.V2UI;

import java.util.ArrayList;
import java.util.List;

public class PBOWindow extends VisWindow {

    /**
     * Looks up the map manager through ClientModule at run time, so it also works for windows
     * built without a MapManager.
     */
    private static final Runnable SET_DIALOG_CLOSING_INSTANT = new Runnable() {
        @Override
        public void run() {
            ClientModule.getMapMapManager().setUIWindowClosingTimeToNow();
        }
    };
    /**
     * Null unless a MapManager constructor was used; it is checked before each dialogShown(false).
     */
    private MapManager mapManager;
    private boolean canClose = true;
    /**
     * Run in insertion order on each close, so the shared closing-time action always runs first.
     */
    private final List<Runnable> closingActions = new ArrayList<>();
    private final List<Consumer<Stage>> addedInStageActions = new ArrayList<>();
    protected VisImageButton cancel;

    public PBOWindow() {
        super("");
        this.cancel = UIUtils.getImageButton("close");
        wrapCancelButtonForMobile();
        closingActions.add(SET_DIALOG_CLOSING_INSTANT);
    }

    public PBOWindow(final MapManager mapManager) {
        super("");
        this.mapManager = mapManager;
        // Marks a dialog as shown at construction, not when the window reaches a stage.
        this.mapManager.dialogShown(true);
        this.cancel = UIUtils.getImageButton("close");
        wrapCancelButtonForMobile();
        closingActions.add(SET_DIALOG_CLOSING_INSTANT);
    }

    public PBOWindow(final String title) {
        super(title);
        this.cancel = UIUtils.getImageButton("close");
        wrapCancelButtonForMobile();
        closingActions.add(SET_DIALOG_CLOSING_INSTANT);
    }

    public PBOWindow(final String title, MapManager mapManager) {
        super(title);
        this.mapManager = mapManager;
        this.mapManager.dialogShown(true);
        this.cancel = UIUtils.getImageButton("close");
        wrapCancelButtonForMobile();
        closingActions.add(SET_DIALOG_CLOSING_INSTANT);
    }

    @Override
    public void close() {
        if (canClose) {
            forceClose();
        }
    }

    /**
     * Closes the window even when closing is disabled.
     */
    public void forceClose() {
        runAllClosingActions();
        if (mapManager != null) {
            mapManager.dialogShown(false);
        }
        // Calls the parent fadeOut directly, because this.fadeOut would run the closing actions
        // and dialogShown(false) a second time.
        super.fadeOut();
    }

    @Override
    public void fadeOut() {
        // The click-outside listener calls this directly, so that path closes the window even
        // after setCanClose(false).
        runAllClosingActions();
        if (mapManager != null) {
            mapManager.dialogShown(false);
        }
        super.fadeOut();
    }

    protected void runAllClosingActions() {
        for (final Runnable closingAction : closingActions) {
            closingAction.run();
        }
    }

    @Override
    public void addCloseButton() {
        final Label titleLabel = getTitleLabel();
        final Table titleTable = getTitleTable();
        // negative padding pushes the button into the window's right padding
        titleTable.add(cancel).padRight(-getPadRight() + 3);
        // The listener goes through close(), so setCanClose(false) keeps this button inert.
        cancel.addListener(new ChangeListener() {
            @Override
            public void changed(final ChangeEvent event, Actor actor) {
                close();
            }
        });

        // When the title is centered and the table holds only the label and the button, padding
        // the label by twice the button width shifts it right to counter the button.
        if ((titleLabel.getLabelAlign() == Align.center) && (titleTable.getChildren().size == 2)) {
            titleTable.getCell(titleLabel).padLeft(cancel.getWidth() * 2);
        }
    }

    public void setCanClose(boolean canClose) {
        this.canClose = canClose;
    }

    public void addClosingAction(final Runnable runnable) {
        closingActions.add(runnable);
    }

    public void addAddedInStageAction(final Consumer<Stage> action) {
        addedInStageActions.add(action);
    }

    public void setUpBasicStyle(final TextureRegionDrawable background) {
        getTitleLabel().setVisible(false);
        padTop(40);
        setBackground(background);
        centerWindow();
        addCloseButton();
        setModal(true);
    }

    public VisImageButton getCancelButton() {
        return cancel;
    }

    public boolean isCanClose() {
        return canClose;
    }

    public void updateToFancyCancelButton() {
        if (cancel != null) {
            cancel.setStyle(UIUtils.getImageButtonStyleWithCheckedAsHoverButton("settings_close_button"));
        }
    }

    public void updateCloseButtonStyle(final Button.ButtonStyle style) {
        if (cancel != null) {
            cancel.setStyle(style);
        }
    }

    @Override
    protected void setStage(final Stage stage) {
        super.setStage(stage);
        // scene2d passes null on removal, so queued actions run only when the window is added, and
        // again on each later add. Actions queued after the window is added wait for the next add.
        if (stage != null) {
            for (final Consumer<Stage> c : addedInStageActions) {
                c.accept(stage);
            }
        }
    }

    public void closeDialogWhenClickedOutside() {
        // Modal windows receive touches outside their own bounds, which the listener below relies
        // on, so call setModal(true) first.
        if (!isModal()) {
            throw new IllegalArgumentException("Can only be invoked on modals.");
        }
        addListener(new InputListener() {
            @Override
            public boolean touchDown(final InputEvent event, final float x, final float y, final int pointer, final int button) {
                // Coordinates are local to the window: with width 300, a touch at x = -5 or x =
                // 310 counts as outside and closes the window, and the event is cancelled so
                // nothing beneath reacts.
                if (x < 0 || x > getWidth() || y < 0 || y > getHeight()) {
                    fadeOut();
                    event.cancel();
                    return true;
                }
                return false;
            }
        });
    }

    public void addTitleInCenter(final VisLabel title, final Layout contentForSizing) {
        title.setAlignment(Align.center);
        // The title width follows the content's minimum width, so the label centers over the
        // content.
        getTitleTable().add(title).expandX().width(contentForSizing.getMinWidth()).center();
    }

    public Table addCenteredTitleWithCloseButton(final VisLabel title) {
        final Table titleTable = getTitleTable();
        // Clearing removes the default title label from the table. The empty leading cell, as wide
        // as the close button, balances the button so the title sits centered between them.
        titleTable.clear();
        title.setAlignment(Align.center);
        titleTable.add().width(cancel.getWidth());
        titleTable.add(title).expandX().center();
        titleTable.add(cancel).padRight(-8);
        getTitleLabel().setVisible(false);
        titleTable.padTop(12);
        cancel.addListener(new ChangeListener() {
            @Override
            public void changed(final ChangeEvent event, Actor actor) {
                close();
            }
        });
        return titleTable;
    }

    public Table addCenteredTitleWithCloseButtonCommon(final Label title, final int paddingRight, final int paddingTop) {
        final Table titleTable = getTitleTable();
        titleTable.clear();
        title.setAlignment(Align.center);
        titleTable.add().width(cancel.getWidth());
        titleTable.add(title).expandX().center();
        // padRight takes the negated argument: the tinted-dialog helper passes -8 and gets
        // padRight(8), whereas addCenteredTitleWithCloseButton uses padRight(-8).
        titleTable.add(cancel).padRight(-paddingRight);
        getTitleLabel().setVisible(false);
        titleTable.padTop(paddingTop);
        cancel.addListener(new ChangeListener() {
            @Override
            public void changed(final ChangeEvent event, Actor actor) {
                close();
            }
        });
        return titleTable;
    }

    public void addCloseButtonAndTitleOnTintedStyleDialog(final Label title) {
        setBackground(V2UI.getBackgroundForDialogsWithTint());
        addCenteredTitleWithCloseButtonCommon(title, -8, 20);
        updateCloseButtonStyle(V2UI.INSTANCE.closeButtonStyle());
    }

    public void setOptimalSizeAfterPackingBasedOnContent(final Table content) {
        // Height is the sum of the content's and the title's preferred heights; width adds 20 to
        // the content's preferred width, so 280 becomes 300.
        setHeight(content.getPrefHeight() + getTitleTable().getPrefHeight());
        setWidth(content.getPrefWidth() + 20);
    }

    private void wrapCancelButtonForMobile() {
        // Must run before cancel is placed in a table or given listeners, because it replaces the
        // object; the constructors call it right after creating the button.
        if (MainGameScreen.isMobile() && cancel != null) {
            final VisImageButton extendedCancel = new VisImageButton(cancel.getStyle()) {
                @Override
                public Actor hit(float x, float y, boolean touchable) {
                    // The touch area extends 20 pixels past every edge: a 30 by 30 button accepts
                    // hits from -20 up to 50 on each axis.
                    if (touchable && x >= -20 && x < getWidth() + 20 && y >= -20 && y < getHeight() + 20) {
                        return this;
                    }
                    return null;
                }
            };
            extendedCancel.setSize(cancel.getWidth(), cancel.getHeight());
            cancel = extendedCancel;
        }
    }

}
