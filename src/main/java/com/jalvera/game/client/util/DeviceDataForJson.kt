/*
 * Holds a fixed snapshot of the device values as plain constructor properties, so equality,
 * hashing and copy cover exactly these sixteen fields.
 */
package com.jalvera.game.client.util

import com.badlogic.gdx.Application

data class DeviceDataForJson(
    override val getUniqueDeviceId: String,
    override val platform: Application.ApplicationType,
    override val os: String,
    override val isExternalStorageAvailable: Boolean,
    override val isLocalStorageAvailable: Boolean,
    override val localStoragePath: String,
    override val externalStoragePath: String,
    override val cpuInfo: String,
    override val totalMemory: Long,
    override val freeMemory: Long,
    override val screenWidth: Int,
    override val screenHeight: Int,
    override val gpuInfo: String,
    override val javaVersion: String,
    override val locale: String,
    override val networkType: String,
) : DeviceDataProvider {

    /**
     * Reads every abstract property of the given provider once, so live getters such as freeMemory
     * are frozen at construction time. The interface's default GL properties are not overridden
     * here and still query the graphics context whenever they are read on the copy.
     */
    constructor(other: DeviceDataProvider) : this(
        getUniqueDeviceId = other.getUniqueDeviceId,
        platform = other.platform,
        os = other.os,
        isExternalStorageAvailable = other.isExternalStorageAvailable,
        isLocalStorageAvailable = other.isLocalStorageAvailable,
        localStoragePath = other.localStoragePath,
        externalStoragePath = other.externalStoragePath,
        cpuInfo = other.cpuInfo,
        totalMemory = other.totalMemory,
        freeMemory = other.freeMemory,
        screenWidth = other.screenWidth,
        screenHeight = other.screenHeight,
        gpuInfo = other.gpuInfo,
        javaVersion = other.javaVersion,
        locale = other.locale,
        networkType = other.networkType
    )

}
