/*
 * Chooses between the normal client, built by the injector, and the offline test client, then runs
 * the window until it closes and ends the process. Offline mode sets its system properties before
 * the application starts and reads its start point from a properties file.
 */
package com.jalvera.game.client;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.ui.dialogs.editor.EditorUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Starts the game on the desktop; run from the folder that holds assets/. With the argument
 * "offline" it starts the test client on the map and position kept in assets/server.properties,
 * without a server.
 */
public class DesktopLauncher {
    /** Mount item id of the shoes in item/mounts.csv: the offline player starts on foot. */
    private static final int SHOES_MOUNT_ID = 482;

    public static void main(String[] args) throws IOException {
        // A window that ends on an exception ends the game too, whatever threads are still running.
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> {
            e.printStackTrace();
            System.exit(1);
        });
        final Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setWindowedMode(1280, 720);
        // Only the first argument counts, and it must be exactly "offline" in lower case; any
        // other argument starts the normal client.
        if (args.length > 0 && args[0].equals("offline")) {
            // Set before the application is created, so every reader of this property during the
            // run sees it.
            System.setProperty(EditorUtils.IS_TEST_CLIENT, "true");
            // The test client shows the server's npcs and its editor writes the npc and map sources; unless
            // -D names them elsewhere, they are kept under editor/ and read only where present.
            System.getProperties().putIfAbsent(EditorUtils.SERVER_NPC_FILE_LOCATION_PATH_FORMAT_KEY, "editor/server/npc/%d.xml");
            System.getProperties().putIfAbsent(EditorUtils.SERVER_MAPS_FILE_LOCATION_PATH_FORMAT_KEY, "editor/server/maps/%s/%d.tmx");
            System.getProperties().putIfAbsent(EditorUtils.CLIENT_NPC_FILE_LOCATION_PATH_FORMAT_KEY, "editor/client/npc/%s/%d.xml");
            System.getProperties().putIfAbsent(EditorUtils.CLIENT_NPC_ENGLISH_FILE_LOCATION_FORMAT_KEY, "editor/client/npc/english/%d.xml");
            System.getProperties().putIfAbsent(EditorUtils.CLIENT_NPC_PORTUGUESE_FILE_LOCATION_FORMAT_KEY, "editor/client/npc/portuguese/%d.xml");
            // test.client.map, test.client.posX and test.client.posY must all be present, or
            // parseInt or parseFloat fails and main ends; the int cast drops the fraction of a
            // position, so 320.9 becomes 320.
            final Properties prop = new Properties();
            // A missing assets/server.properties throws FileNotFoundException out of main before
            // any window opens.
            try (InputStream input = new FileInputStream("assets/server.properties")) {
                prop.load(input);
            }
            // DefaultMapManager writes the position back as a float, e.g. 320.0.
            new Lwjgl3Application(new NoServerClientCreator(Integer.parseInt(prop.getProperty("test.client.map")),
                    (int) Float.parseFloat(prop.getProperty("test.client.posX")),
                    (int) Float.parseFloat(prop.getProperty("test.client.posY")), SHOES_MOUNT_ID), config);
        } else {
            // The injector supplies the singleton ClientCreator; the constructor returns only once
            // the window has closed.
            new Lwjgl3Application(ClientModule.getInstance(ClientCreator.class), config);
        }
        // The window is closed; the network and worker threads still running don't keep the game open.
        System.exit(0);
    }
}
