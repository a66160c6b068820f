/*
 * Maps each given file name to a path under the app's internal files directory and reads, writes,
 * checks or creates there, implementing PlatformFileHandler for Android. Read and write failures
 * are rethrown as RuntimeException with the file name in the message.
 */
package com.jalvera.game.client.android

import android.content.Context
import com.jalvera.game.client.ui.dialogs.settings.PlatformFileHandler
import java.io.BufferedReader
import java.io.File
import java.io.FileReader

class AndroidFileHandler(private val context: Context) : PlatformFileHandler {
    private val filesDirPath = context.filesDir.absolutePath + "/"

    override fun readFile(filename: String): String {
        return try {
            val file = File(filesDirPath + filename)
            // Small files are read in one go, larger ones through a buffered reader
            if (file.length() < 10240L) {
                file.readText()
            } else {
                BufferedReader(FileReader(file), 8192).use { br -> br.readText() }
            }
        } catch (e: Exception) {
            throw RuntimeException("Failed to read file: $filename", e)
        }
    }

    override fun writeFile(filename: String, content: String) {
        try {
            // A name like "saves/a.json" needs its parent created through createDirectory first,
            // or writeText throws and is wrapped below.
            val file = File(filesDirPath + filename)
            file.writeText(content)
        } catch (e: Exception) {
            throw RuntimeException("Failed to write file: $filename", e)
        }
    }

    override fun fileExists(filename: String): Boolean {
        return File(filesDirPath + filename).exists()
    }

    override fun createDirectory(path: String) {
        val dir = File(filesDirPath + path)
        // mkdirs also creates missing parents; its boolean result is ignored, so an already
        // existing directory returns without error.
        dir.mkdirs()
    }
}
