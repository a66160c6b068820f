/*
 * Gives per-platform file access by filename: checking existence, reading and writing whole
 * strings, and creating directories.
 */
package com.jalvera.game.client.ui.dialogs.settings

/**
 * Interface for platform-specific file operations.
 */
interface PlatformFileHandler {
    fun fileExists(filename: String): Boolean
    fun readFile(filename: String): String
    fun writeFile(filename: String, content: String)
    fun createDirectory(path: String)
}
