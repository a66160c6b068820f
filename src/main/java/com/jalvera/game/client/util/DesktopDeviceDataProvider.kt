/*
 * Gathers desktop device details from Gdx, the JVM runtime and system properties, reading most
 * values fresh on each access. Only the device id is computed once and cached. Storage and
 * graphics lookups turn failures into fixed fallback strings or false.
 */
package com.jalvera.game.client.util

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import java.net.NetworkInterface
import java.util.Locale
import org.apache.commons.lang3.SystemUtils

class DesktopDeviceDataProvider : DeviceDataProvider {

    /**
     * Built from the hardware address of the interface bound to the local host address, as
     * uppercase hex byte pairs joined by dashes: for example, bytes 0x0A and 0xFF give "0A-FF". A
     * missing interface or address throws inside the try and yields an empty string, and lazy
     * means the lookup runs only on first read.
     */
    override val getUniqueDeviceId: String by lazy {
        try {
            // Try MAC address
            val mac = NetworkInterface.getByInetAddress(java.net.InetAddress.getLocalHost()).hardwareAddress
            mac.indices.joinToString("") { "%02X%s".format(mac[it], if (it < mac.size - 1) "-" else "") }
        } catch (e: Exception) {
            // MAC address unavailable
            ""
        }
    }

    override val platform: Application.ApplicationType get() = Application.ApplicationType.Desktop
    override val isExternalStorageAvailable: Boolean get() = try { Gdx.files.isExternalStorageAvailable } catch (e: Exception) { false }
    override val isLocalStorageAvailable: Boolean get() = try { Gdx.files.isLocalStorageAvailable } catch (e: Exception) { false }
    /**
     * The !! turns a null path into an exception, so it lands on the "Unavailable" fallback.
     */
    override val localStoragePath: String get() = try { Gdx.files.localStoragePath!! } catch (e: Exception) { "Unavailable" }
    override val externalStoragePath: String get() = try { Gdx.files.externalStoragePath!! } catch (e: Exception) { "Unavailable" }

    override val os: String get() = SystemUtils.OS_NAME

    override val cpuInfo: String get() = "${Runtime.getRuntime().availableProcessors()} cores"

    /**
     * This is the JVM heap currently reserved, in bytes, not physical RAM; freeMemory is the
     * unused part of that same heap.
     */
    override val totalMemory: Long get() = Runtime.getRuntime().totalMemory()

    override val freeMemory: Long get() = Runtime.getRuntime().freeMemory()

    override val screenWidth: Int get() = Gdx.graphics.width

    override val screenHeight: Int get() = Gdx.graphics.height

    override val gpuInfo: String get() = try {
        "Renderer: ${Gdx.graphics.glVersion.rendererString}, " +
                "Vendor: ${Gdx.graphics.glVersion.vendorString}, " +
                "Version: ${Gdx.graphics.glVersion.debugVersionString}"
    } catch (e: Exception) { "Unknown" }

    override val javaVersion: String get() = System.getProperty("java.version")

    override val locale: String get() = Locale.getDefault().toString()

    override val networkType: String get() = try {
        val network = NetworkInterface.getByInetAddress(java.net.InetAddress.getLocalHost())
        // Reports "Ethernet" for any interface that is up, whatever its kind.
        if (network.isUp) "Ethernet" else "Unknown"
    } catch (e: Exception) { "Unknown" }


}
