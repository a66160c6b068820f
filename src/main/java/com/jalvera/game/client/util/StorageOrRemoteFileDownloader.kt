/*
 * Supplies asset files to the client by two routes. downloadFileFromHttp first looks for the file
 * in internal, external and then local storage. If none has it, the file is fetched over HTTP from
 * the resolver's base URL, written to external or else local storage, and the stored handle goes
 * to the callback. handle takes chunked asset messages pushed by the game server and, on one
 * worker thread, appends each chunk to a .tmp file that becomes the final .png when the last chunk
 * arrives. Failures on both routes are reported to the server as ClientSideException messages over
 * TCP.
 */
package com.jalvera.game.client.util

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Net
import com.badlogic.gdx.Net.HttpRequest
import com.badlogic.gdx.Net.HttpResponse
import com.badlogic.gdx.Net.HttpResponseListener
import com.jalvera.common.network.message.NetworkProtocol
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.AssetDownloadDescriptor
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.AssetDownloadResponseMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.ClientSideExceptionMessage
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.ui.dialogs.PokemonUIUtils
import java.net.HttpURLConnection
import java.util.concurrent.Executors
import javax.inject.Inject
import javax.inject.Singleton
import org.apache.commons.lang3.exception.ExceptionUtils

@Singleton
class StorageOrRemoteFileDownloader @Inject constructor(){

    /**
     * One worker runs submitted tasks one at a time in submission order, so chunks of the same
     * asset are appended to the .tmp file in the order handle received them; a larger pool could
     * interleave or reorder the appends.
     */
    private val executor = Executors.newFixedThreadPool(1)

    /**
     * tag is the log tag for the lookup and response handling, and is passed to analytics; the
     * failed and cancelled handlers log under a fixed tag instead.
     */
    fun downloadFileFromHttp(
        fileName: String,
        tag: String = "Asset",
        fileDownloadListener: FileDownloadCallback,
    ) {
        // Order matters: a file bundled with the app (internal) wins over a downloaded copy in
        // external or local storage, and the first match returns without any network call.
        try {
            if (Gdx.files.internal(fileName).exists()) {
                fileDownloadListener.success(Gdx.files.internal(fileName))
                return
            }
            if (Gdx.files.external(fileName).exists()) {
                fileDownloadListener.success(Gdx.files.external(fileName))
                return
            }
            if (Gdx.files.local(fileName).exists()) {
                fileDownloadListener.success(Gdx.files.local(fileName))
                return
            }
        } catch (t: Throwable) {
            // Any throwable from the storage checks is logged, reported with its stack trace and
            // passed to the callback's error.
            Gdx.app.error(tag, "Something went wrong while loading assets.", t)
            sendErrorLog(t)
            fileDownloadListener.error(t)
        }

        val workingBaseURL = ClientModule.getAssetsURLResolverService().getURL()

        // A null base URL gets error(null), so callback implementations must accept a null
        // throwable.
        if (workingBaseURL == null) {
            fileDownloadListener.error(null)
            return
        }

        val request: Net.HttpRequest = HttpRequest("GET")
        // Base URL and file name are joined as given with no separator inserted, so the resolver's
        // URL must end where fileName's path can follow directly.
        request.url = workingBaseURL + fileName
        // Taken before sending, so the logged and analytics duration covers the request, the
        // response transfer and the write to storage.
        val start = System.currentTimeMillis()
        Gdx.net.sendHttpRequest(request, object : HttpResponseListener {
            override fun handleHttpResponse(httpResponse: HttpResponse) {
                val status = httpResponse.status.statusCode
                // Any status other than 200 is reported to the server, and the listener gets
                // error() in that case.
                if (status == HttpURLConnection.HTTP_OK) {
                    try {
                        Gdx.app.log(tag, "Downloading $fileName from ${request.url}")
                        // External is preferred over local as the download target, which matches
                        // the lookup order above, so a later call finds this copy before any local
                        // one.
                        if (Gdx.files.isExternalStorageAvailable) {
                            val tmpFile = Gdx.files.external(fileName)
                            // false overwrites an existing file instead of appending to it.
                            tmpFile.write(httpResponse.resultAsStream, false)
                            val timeMs = (System.currentTimeMillis() - start)
                            Gdx.app.log(
                                tag,
                                "Downloaded $fileName to ${tmpFile.file().absolutePath}. Took $timeMs ms."
                            )
                            fileDownloadListener.success(Gdx.files.external(fileName))
                            // Analytics is sent only after success returns; if success throws, the
                            // catch below reports an error instead.
                            PokemonUIUtils.sendDownloadAssetDataForAnalytics(tag, timeMs)
                        } else if (Gdx.files.isLocalStorageAvailable) {
                            val tmpFile = Gdx.files.local(fileName)
                            tmpFile.write(httpResponse.resultAsStream, false)
                            val timeMs = (System.currentTimeMillis() - start)
                            Gdx.app.log(
                                tag,
                                "Downloaded $fileName to ${tmpFile.file().absolutePath}. Took $timeMs ms."
                            )
                            fileDownloadListener.success(Gdx.files.local(fileName))
                            PokemonUIUtils.sendDownloadAssetDataForAnalytics(tag, timeMs)
                        }
                    } catch (t: Throwable) {
                        Gdx.app.error(tag, "Something went wrong while downloading assets.", t)
                        sendErrorLog(t)
                        fileDownloadListener.error(t)
                    }
                } else {
                    sendErrorLog("Got $status from URL: ${request.url}")
                    fileDownloadListener.error(RuntimeException("Got $status from URL: ${request.url}"))
                }
            }

            // Called when no response is obtained; it is reported and passed to the callback like
            // a failure while writing.
            override fun failed(t: Throwable) {
                Gdx.app.error("AnimatedSprite", "Something went wrong while downloading assets.", t)
                sendErrorLog(t)
                fileDownloadListener.error(t)
            }

            // Cancellation is only logged; the callback receives neither success nor error.
            override fun cancelled() {
                Gdx.app.log("AnimatedSprite", "Download task was cancelled.")
            }
        })
    }

    /**
     * Sends the full stack trace of t after a fixed description, together with the device's
     * platform name.
     */
    private fun sendErrorLog(t: Throwable) {
        ClientModule.getNetworkService().sendTcp(
            NetworkProtocol.NetworkMessage.newBuilder()
                .setType(NetworkProtocol.NetworkMessage.Type.ClientSideException)
                .setClientSideExceptionMessage(
                    ClientSideExceptionMessage.newBuilder()
                        .setPlatform(ClientModule.getDeviceDataProvider().platform.name)
                        .setMessage("An error occurred while downloading asset from remote storage. Error - ${
                            ExceptionUtils.getStackTrace(t)
                        }")
                        .build()
                ).build()
        )
    }

    /**
     * Same message shape as the Throwable overload, but the text is sent as given; used where
     * there is no exception, such as a non-200 status or missing storage.
     */
    private fun sendErrorLog(message: String) {
        ClientModule.getNetworkService().sendTcp(
            NetworkProtocol.NetworkMessage.newBuilder()
                .setType(NetworkProtocol.NetworkMessage.Type.ClientSideException)
                .setClientSideExceptionMessage(
                    ClientSideExceptionMessage.newBuilder()
                        .setPlatform(ClientModule.getDeviceDataProvider().platform.name)
                        .setMessage(message)
                        .build()
                ).build()
        )
    }

    /**
     * Returns once the message is queued; a throwable from handling it is caught on the worker,
     * reported with its stack trace and counted as a failed download in analytics.
     */
    fun handle(message: AssetDownloadResponseMessage) {
            executor.submit {
                try {
                    handleAssetDownloadMessage(message)
                } catch (e: Throwable) {
                    sendGameServerAssetDownloadErrorLog("An error occurred while downloading from game server.", e)
                    ClientModule.getGameAnalyticsService().sendGameServerAssetDownloadedFailureMessage()
                }
            }
    }

    /**
     * Each asset type and descriptor pair maps to one fixed path, e.g. a paperdoll with
     * PAPERDOLL_STANDARD and assetId 12 goes to assets/ui/sprite/paperdolls/12.png; pairs not
     * listed here are dropped without any report.
     */
    private fun handleAssetDownloadMessage(message: AssetDownloadResponseMessage) {
        if (message.assetType == NetworkMessage.AssetType.ASSET_PAPERDOLL) {
            if (message.assetDownloadDescriptor == AssetDownloadDescriptor.PAPERDOLL_STANDARD) {
                val assetLocation = "assets/ui/sprite/paperdolls/%d.png".format(message.assetId)
                saveAssetFromGameServer(assetLocation, message)
            }
            if (message.assetDownloadDescriptor == AssetDownloadDescriptor.PAPERDOLL_MOUNT) {
                val assetLocation = "assets/ui/sprite/mounts/paperdoll/%d.png".format(message.assetId)
                saveAssetFromGameServer(assetLocation, message)
            }
        }
        if (message.assetType == NetworkMessage.AssetType.ASSET_MOUNT) {
            if (message.assetDownloadDescriptor == AssetDownloadDescriptor.MOUNT_FRONT) {
                val assetLocation = "assets/ui/sprite/mounts/mount_front/%d.png".format(message.assetId)
                saveAssetFromGameServer(assetLocation, message)
            }
            if (message.assetDownloadDescriptor == AssetDownloadDescriptor.MOUNT_BACK) {
                val assetLocation = "assets/ui/sprite/mounts/mount_back/%d.png".format(message.assetId)
                saveAssetFromGameServer(assetLocation, message)
            }
        }
        if (message.assetType == NetworkMessage.AssetType.ASSET_STATIC_POKEMON_SPRITE) {
            // Static sprites are named by an id from the data looked up for assetId, not by the
            // number itself; the lookup runs before the descriptor is checked.
            val pokemonData = PokemonUIUtils.getPokemonData(message.assetId)
            if (message.assetDownloadDescriptor == AssetDownloadDescriptor.POKEMON_SPRITE_FRONT) {
                val assetLocation = "assets/pokemon-sprites/front/%s.png".format(pokemonData.showdownId)
                saveAssetFromGameServer(assetLocation, message)
            }
            if (message.assetDownloadDescriptor == AssetDownloadDescriptor.POKEMON_SPRITE_BACK) {
                val assetLocation = "assets/pokemon-sprites/back/%s.png".format(pokemonData.showdownId)
                saveAssetFromGameServer(assetLocation, message)
            }
        }
    }

    /**
     * Called once per chunk: while the final .png is absent, each chunk is appended to a sibling
     * .tmp file, and the last chunk copies the .tmp to the .png and deletes it.
     */
    private fun saveAssetFromGameServer(
        assetLocation: String,
        message: AssetDownloadResponseMessage
    ) {
        // The final file's existence is the only sign of completion: once either storage holds it,
        // later chunks for that path are not written.
        if (!Gdx.files.external(assetLocation).exists() && !Gdx.files.local(assetLocation).exists()) {
            // E.g. assets/ui/sprite/mounts/mount_front/7.png becomes
            // assets/ui/sprite/mounts/mount_front/7.tmp; every ".png" in the path is replaced.
            val tmpAssetLocation = assetLocation.replace(".png", ".tmp")
            if (Gdx.files.isExternalStorageAvailable) {
                val externalTmpHandle = Gdx.files.external(tmpAssetLocation)
                // true appends, so the .tmp grows chunk by chunk.
                externalTmpHandle.writeBytes(message.dataChunk.toByteArray(), true)
                if (message.isLastChunk) {
                    // The .png appears only after all chunks are written, so the final path never
                    // holds a partial image.
                    externalTmpHandle.copyTo(Gdx.files.external(assetLocation))
                    externalTmpHandle.delete()
                    ClientModule.getGameAnalyticsService().sendGameServerAssetDownloadedSuccessMessage()
                }
            } else if (Gdx.files.isLocalStorageAvailable) {
                val localTmpHandle = Gdx.files.local(tmpAssetLocation)
                localTmpHandle.writeBytes(message.dataChunk.toByteArray(), true)
                if (message.isLastChunk) {
                    localTmpHandle.copyTo(Gdx.files.local(assetLocation))
                    localTmpHandle.delete()
                    ClientModule.getGameAnalyticsService().sendGameServerAssetDownloadedSuccessMessage()
                }
            } else {
                sendErrorLog("No storage present")
                ClientModule.getGameAnalyticsService().sendGameServerAssetDownloadedFailureMessage()
            }
        } else {
            // Only chunk 0 is reported, so an asset that is already present yields one log
            // message, not one per chunk.
            if (message.chunkNumber == 0) {
                sendErrorLog("Asset already present on system but download request was sent to server. $assetLocation. " +
                    "External ${Gdx.files.external(assetLocation).exists()}. Local ${Gdx.files.local(assetLocation).exists()}")
            }
        }
    }

    /**
     * Adds ". Error " and the stack trace of t to the given text before sending.
     */
    private fun sendGameServerAssetDownloadErrorLog(message: String, t: Throwable) {
        ClientModule.getNetworkService().sendTcp(
            NetworkProtocol.NetworkMessage.newBuilder()
                .setType(NetworkProtocol.NetworkMessage.Type.ClientSideException)
                .setClientSideExceptionMessage(
                    ClientSideExceptionMessage.newBuilder()
                        .setPlatform(ClientModule.getDeviceDataProvider().platform.name)
                        .setMessage("$message. Error ${
                            ExceptionUtils.getStackTrace(t)
                        }")
                        .build()
                ).build()
        )
    }

    /**
     * Interrupts the running task and discards queued chunks; handle must not be called
     * afterwards, since submit on a shut-down executor throws RejectedExecutionException.
     */
    fun dispose() {
        executor.shutdownNow()
    }
}
