/*
 * Implements settings-file access on desktop with java.io, mapping each name to a libGDX local
 * file and wrapping any read or write failure in a RuntimeException that names the file.
 */
package com.jalvera.game.client.util

import com.badlogic.gdx.Gdx
import com.jalvera.game.client.ui.dialogs.settings.PlatformFileHandler
import java.io.File

/**
 * Desktop file access for settings files: names are relative to libGDX's local storage, the
 * working directory the game runs from.
 */
class DesktopFileHandler : PlatformFileHandler {
    private fun file(filename: String): File = Gdx.files.local(filename).file()

    override fun readFile(filename: String): String {
        return try {
            // readText decodes the file as UTF-8; a missing file fails here and reaches the caller
            // as the wrapped RuntimeException.
            file(filename).readText()
        } catch (e: Exception) {
            throw RuntimeException("Failed to read file: $filename", e)
        }
    }

    override fun writeFile(filename: String, content: String) {
        try {
            file(filename).writeText(content)
        } catch (e: Exception) {
            throw RuntimeException("Failed to write file: $filename", e)
        }
    }

    override fun fileExists(filename: String): Boolean = file(filename).exists()

    override fun createDirectory(path: String) {
        // mkdirs also creates missing parent folders, and its result, false when the folder
        // already exists, is ignored.
        file(path).mkdirs()
    }
}
