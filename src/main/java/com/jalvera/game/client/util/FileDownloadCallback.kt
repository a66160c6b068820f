/*
 * Receives a download's outcome: the file handle, or a possibly null error.
 */
package com.jalvera.game.client.util

import com.badlogic.gdx.files.FileHandle

interface FileDownloadCallback {
    fun success(fileHandle: FileHandle)
    fun error(t: Throwable?)
}
