/*
 * Runs AndroidFileHandler under Robolectric with no manifest, against the application's real
 * private files directory. The tests write through the handler and check the result with
 * java.io.File on context.getFilesDir(), so every relative path must land under that directory.
 * They cover nested directories, a text file larger than 10,240 bytes that holds multibyte
 * characters, and a missing file whose error names the path.
 */
package com.jalvera.game.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(manifest = Config.NONE)
public class AndroidFileHandlerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The handler is built on Robolectric's application context, so its paths resolve under that
     * context's getFilesDir().
     */
    private final AndroidFileHandler handler = new AndroidFileHandler(context);

    @Test
    public void writesAndReadsFilesInTheAppsPrivateFilesDirectory() {
        // One call creates both levels, "settings" and "graphics".
        handler.createDirectory("settings/graphics");
        assertTrue(new File(context.getFilesDir(), "settings/graphics").isDirectory());

        String small = "{\"fps\":60}";
        assertFalse(handler.fileExists("settings/graphics/small.json"));
        handler.writeFile("settings/graphics/small.json", small);
        assertTrue(handler.fileExists("settings/graphics/small.json"));
        assertTrue(new File(context.getFilesDir(), "settings/graphics/small.json").isFile());
        assertEquals(small, handler.readFile("settings/graphics/small.json"));
    }

    @Test
    public void readsAFileLargerThanTheSmallFileLimit() {
        StringBuilder large = new StringBuilder();
        // The loop stops once the text passes 20,480 characters. Each "é" takes two bytes in
        // UTF-8, so the read has to decode multibyte characters correctly wherever a read chunk
        // ends.
        while (large.length() <= 10_240 * 2) {
            large.append("line ").append(large.length()).append(" é\n");
        }
        handler.createDirectory("big");
        handler.writeFile("big/large.txt", large.toString());

        // The file's on-disk byte length exceeds 10,240, so the read cannot be served as one small
        // file.
        assertTrue(new File(context.getFilesDir(), "big/large.txt").length() > 10_240);
        assertEquals(large.toString(), handler.readFile("big/large.txt"));
    }

    @Test
    public void readingAMissingFileNamesIt() {
        // readFile reports a missing file as a RuntimeException, and the message must contain the
        // relative path that was asked for.
        RuntimeException error = assertThrows(RuntimeException.class, () -> handler.readFile("missing/none.json"));
        assertTrue(error.getMessage().contains("missing/none.json"));
    }
}
