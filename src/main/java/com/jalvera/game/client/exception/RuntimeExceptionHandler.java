/*
 * Reports an uncaught exception before the client closes. It logs the error, makes sure a server
 * connection exists, and sends the full stack trace to the server as a ClientSideException
 * message. It then disconnects, reports the error to GameAnalytics, closes that session, runs the
 * registered shutdown tasks and exits the app. The shutdown tasks, added through addShutdownTask,
 * are the only state kept between calls.
 */
package com.jalvera.game.client.exception;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.jalvera.common.network.message.NetworkProtocol;
import com.jalvera.game.client.injector.ClientModule;

import de.golfgl.gdxgameanalytics.GameAnalytics;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RuntimeExceptionHandler implements Thread.UncaughtExceptionHandler
{
    private static final Logger LOGGER = LoggerFactory.getLogger(RuntimeExceptionHandler.class);
    /**
     * A HashSet, so a task registered twice runs once, and tasks run in no defined order.
     */
    private final Set<Runnable> shutdownTasks = new HashSet<>();
    private final Application.ApplicationType applicationType;

    private final GameAnalytics gameAnalytics;

    public RuntimeExceptionHandler (Application.ApplicationType applicationType, GameAnalytics gameAnalytics)
    {
        this.applicationType = applicationType;
        this.gameAnalytics = gameAnalytics;
    }

    @Override
    public void uncaughtException (Thread t, Throwable e)
    {
        e.printStackTrace();

        LOGGER.error("A runtime error has occurred. ", e);

        // Reconnecting lets the report below still reach the server. If the properties file cannot
        // be read, the IOException is dropped and sending goes ahead anyway.
        if (!ClientModule.getNetworkService().isConnected())
        {
            try (final InputStream input = Gdx.files.internal("assets/server.properties").read())
            {
                final Properties prop = new Properties();

                // load a properties file
                prop.load(input);

                // The host key follows the running platform: Android reads android-host, iOS reads
                // ios-host, and any other platform reads host.
                final String host = prop.getProperty(Gdx.app.getType() == Application.ApplicationType.Android ? "android-host" : (Gdx.app.getType() == Application.ApplicationType.iOS ? "ios-host" : "host"));
                final int port = Integer.parseInt(prop.getProperty("port"));

                ClientModule.getNetworkService().connect(host, port);
            }
            catch (IOException e1) {}
        }

        // The platform sent here comes from the type given to the constructor, while the host
        // choice above asks Gdx.app at crash time.
        ClientModule.getNetworkService().sendTcp(NetworkProtocol.NetworkMessage.newBuilder().setType(NetworkProtocol.NetworkMessage.Type.ClientSideException)
                .setClientSideExceptionMessage(NetworkProtocol.NetworkMessage.ClientSideExceptionMessage.newBuilder()
                        .setPlatform(applicationType.name())
                        .setMessage(ExceptionUtils.getStackTrace(e))
                .build()).build());

        ClientModule.getNetworkService().disconnect();

        gameAnalytics.submitErrorEvent(GameAnalytics.ErrorType.error, e.getMessage());
        gameAnalytics.flushQueueImmediately();
        gameAnalytics.closeSession();

        // Each task has its own catch, so one failing task does not stop the rest; Errors are not
        // caught here.
        for (final Runnable shutdownTask : shutdownTasks)
        {
            try
            {
                shutdownTask.run();
            }
            catch (Exception e1) {}
        }

        Gdx.app.exit();
    }

    public void addShutdownTask (Runnable runnable)
    {
        shutdownTasks.add(runnable);
    }
}
