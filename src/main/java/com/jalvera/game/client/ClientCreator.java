/*
 * Runs the game's top-level lifecycle: create hands one shared GameAnalytics object to the crash
 * handler, the analytics service and the loading screen before the first screen appears. A
 * separate stage laid over the current screen exists only after a lost connection, and render and
 * resize drive it alongside that screen.
 */
package com.jalvera.game.client;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.kotcrab.vis.ui.widget.VisDialog;
import com.jalvera.game.client.exception.RuntimeExceptionHandler;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.ui.dialogs.LocaleService;
import com.jalvera.game.client.ui.dialogs.settings.GraphicsSettingsIO;
import com.jalvera.game.client.ui.screens.LoadingScreen;
import com.jalvera.game.client.util.DesktopDeviceDataProvider;
import com.jalvera.game.client.util.DesktopFileHandler;
import com.jalvera.game.client.util.DeviceDataProvider;

import de.golfgl.gdxgameanalytics.GameAnalytics;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The desktop game: sets up crash handling, analytics and the settings files, then shows the
 * loading screen, which moves on to the login screen by itself.
 */
@Singleton
public class ClientCreator extends Game {
    private final DeviceDataProvider deviceDataProvider = new DesktopDeviceDataProvider();
    /**
     * Holds the connection-lost dialog above the current screen; null until the connection is lost.
     */
    private Stage notificationStage;

    @Inject
    public ClientCreator() {
    }

    @Override
    public void create() {
        final GameAnalytics gameAnalytics = new GameAnalytics();
        // Set first so that exceptions thrown during the rest of create, on threads without their
        // own handler, already reach this handler.
        Thread.setDefaultUncaughtExceptionHandler(new RuntimeExceptionHandler(Gdx.app.getType(), gameAnalytics));
        ClientModule.getGameAnalyticsService().setGameAnalytics(gameAnalytics);
        GraphicsSettingsIO.INSTANCE.init(new DesktopFileHandler());
        // The callback ignores the state the loading screen passes it.
        setScreen(new LoadingScreen(gameAnalytics, state -> { }));
    }

    public DeviceDataProvider getDeviceDataProvider() {
        return deviceDataProvider;
    }

    /**
     * Called from Netty's thread when the connection is gone: tells the player on the render thread,
     * and closes the game once the dialog is confirmed.
     */
    public void shutDownAfterNotification() {
        Gdx.app.postRunnable(() -> {
            // Runnables run one at a time on the render thread, so this check turns a second loss
            // report into a no-op instead of a second dialog.
            if (notificationStage != null) {
                return;
            }
            notificationStage = new Stage(new ScreenViewport());
            final VisDialog dialog = new VisDialog("") {
                @Override
                protected void result(Object object) {
                    // Every button of the dialog ends the application, whatever result object it
                    // carries.
                    Gdx.app.exit();
                }
            };
            dialog.text(LocaleService.COMMON.get("connection_lost"));
            dialog.button(LocaleService.COMMON.get("ok"));
            dialog.show(notificationStage);
            // Input now goes only to this stage, so the screen beneath can no longer be clicked
            // while the dialog waits.
            Gdx.input.setInputProcessor(notificationStage);
        });
    }

    @Override
    public void render() {
        super.render();
        // Drawn after super.render so that the dialog appears over the current screen.
        if (notificationStage != null) {
            notificationStage.act();
            notificationStage.draw();
        }
    }

    @Override
    public void resize(int width, int height) {
        super.resize(width, height);
        if (notificationStage != null) {
            // Passing true centers the camera, so the dialog stays placed correctly after the
            // window changes size.
            notificationStage.getViewport().update(width, height, true);
        }
    }
}
