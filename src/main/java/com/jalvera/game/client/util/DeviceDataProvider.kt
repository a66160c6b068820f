/*
 * Declares the device values a client platform reports: implementations supply the basic fields,
 * while the GL-related defaults below query Gdx directly on each read. Every default catches
 * exceptions and returns a fallback, so reading one without a usable graphics context yields 0,
 * false or a placeholder string rather than throwing.
 */
package com.jalvera.game.client.util

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.utils.BufferUtils

interface DeviceDataProvider {

    val getUniqueDeviceId: String

    val platform: Application.ApplicationType
    val os: String


    val isExternalStorageAvailable: Boolean
    val isLocalStorageAvailable: Boolean
    val localStoragePath: String
    val externalStoragePath: String


    val cpuInfo: String
    val totalMemory: Long
    val freeMemory: Long
    val screenWidth: Int
    val screenHeight: Int

    val gpuInfo: String
    val javaVersion: String
    val locale: String
    val networkType: String


    val maxTextureSize: Int
        get() = try {
            // glGetIntegerv writes its single result into index 0, and the absolute get(0) reads
            // it regardless of the buffer's position.
            val buffer = BufferUtils.newIntBuffer(1)
            Gdx.gl.glGetIntegerv(GL20.GL_MAX_TEXTURE_SIZE, buffer)
            buffer.get(0)
        } catch (e: Exception) {
            0
        }

    val glVendor: String
        get() = try {
            // The !! turns a null string into an exception, so both a null result and a failed
            // query give "Unknown".
            Gdx.graphics.glVersion.vendorString!!
        } catch (e: Exception) {
            "Unknown"
        }

    val glRenderer: String
        get() = try {
            Gdx.graphics.glVersion.rendererString!!
        } catch (e: Exception) {
            "Unknown"
        }

    val glVersion: String
        get() = try {
            Gdx.graphics.glVersion.debugVersionString!!
        } catch (e: Exception) {
            "Unknown"
        }

    val graphicsExtensions: String
        get() = try {
            // A null result gives "None", while a thrown error gives a different text, "Unable to
            // retrieve".
            Gdx.gl.glGetString(GL20.GL_EXTENSIONS) ?: "None"
        } catch (e: Exception) {
            "Unable to retrieve"
        }

    val supportsNPOT: Boolean
        get() = try {
            Gdx.graphics.supportsExtension("GL_OES_texture_npot") ||
                    Gdx.graphics.supportsExtension("GL_ARB_texture_non_power_of_two")
        } catch (e: Exception) {
            false
        }

    val supportsFBO: Boolean
        get() = try {
            // Requires a GL20 instance; Android and iOS then count as supported without any
            // extension check, while other platforms need either framebuffer extension.
            Gdx.gl20 != null && (Gdx.app.type == Application.ApplicationType.Android || Gdx.app.type == Application.ApplicationType.iOS ||
                    Gdx.graphics.supportsExtension("GL_EXT_framebuffer_object") ||
                    Gdx.graphics.supportsExtension("GL_ARB_framebuffer_object"))
        } catch (e: Exception) {
            false
        }

}
