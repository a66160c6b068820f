/*
 * Runs EditorUtils against trigger_map.tmx. Lookups take a cell, which is the object's pixel
 * position divided by the 32 px tile size. Writes go to a copy in a temporary directory, and the
 * file is read again afterwards to check the new object and nextobjectid.
 */
package com.jalvera.game.client.ui.dialogs.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.math.Vector2;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mapeditor.core.Map;

/**
 * trigger_map.tmx: an 8x8 map of 32 px tiles with a tile layer and a TriggerLayer holding an
 * object at (96, 160), cell (3, 5), and one at (32.5, 64), cell (1, 2); nextobjectid is 5.
 */
class EditorUtilsTest {

    private static Path triggerMap() throws Exception {
        // This resolves only while the resource is a plain file; a resource inside a jar would
        // give a URI that Paths.get cannot open.
        return Paths.get(EditorUtilsTest.class.getResource("trigger_map.tmx").toURI());
    }

    @Test
    void findsTheTriggerObjectsOfTheMap() throws Exception {
        assertTrue(EditorUtils.hasTriggerOnLocation(triggerMap(), new Vector2(3, 5)));
        assertFalse(EditorUtils.hasTriggerOnLocation(triggerMap(), new Vector2(4, 5)));
        // (5, 3) is (3, 5) swapped, so a match here would mean x and y were mixed up.
        assertFalse(EditorUtils.hasTriggerOnLocation(triggerMap(), new Vector2(5, 3)));
    }

    @Test
    void objectPositionsAreTruncatedToWholePixels() throws Exception {
        // 32.5 px is cut to 32 and divided by 32, giving cell 1; the y of 64 px gives cell 2.
        assertTrue(EditorUtils.hasTriggerOnLocation(triggerMap(), new Vector2(1, 2)));
    }

    @Test
    void addedTriggerTileIsFoundAndTakesTheNextObjectId(@TempDir Path dir) throws Exception {
        // The copy keeps the classpath resource unchanged for the other tests.
        Path map = Files.copy(triggerMap(), dir.resolve("map.tmx"));
        Map read = EditorUtils.getTMXMap(map);

        // Pixel (160, 32) divided by 32 is the cell (5, 1) checked below.
        EditorUtils.addTriggerTile(map, 12, read, 160, 32);

        assertTrue(EditorUtils.hasTriggerOnLocation(map, new Vector2(5, 1)));
        // nextobjectid starts at 5, so the new object takes id 5 and the next id becomes 6.
        assertEquals(6, EditorUtils.getTMXMap(map).getNextobjectid());
    }

    @Test
    void triggerTilesAddedFromOneReadOfTheMapTakeConsecutiveObjectIds(@TempDir Path dir) throws Exception {
        Path map = Files.copy(triggerMap(), dir.resolve("map.tmx"));
        Map read = EditorUtils.getTMXMap(map);

        EditorUtils.addTriggerTile(map, 12, read, 64, 160);
        // Both calls pass the same earlier read of the map. The next id still ends at 7, so the
        // second add does not reuse id 5 from that stale read.
        EditorUtils.addTriggerTile(map, 12, read, 128, 160);

        // (64, 160) / 32 = (2, 5) and (128, 160) / 32 = (4, 5).
        assertTrue(EditorUtils.hasTriggerOnLocation(map, new Vector2(2, 5)));
        assertTrue(EditorUtils.hasTriggerOnLocation(map, new Vector2(4, 5)));
        assertEquals(7, EditorUtils.getTMXMap(map).getNextobjectid());
    }
}
