/*
 * Registers item definitions received from the server with the UI item and mount registries, then
 * fetches missing paperdoll and mount sprite images over HTTP into external or local storage.
 * updateItemAssetsIfRequired builds the item records and collects what needs fetching. Once the
 * asset base URL resolves, it sets a CountDownLatch sized to the expected number of finished
 * downloads and posts three download loops to the render thread. Each skip or HTTP outcome counts
 * the latch down once, so isUpdating turns false when all of them are done. Failed mount fronts
 * and main paperdolls go into shared sets, which
 * startDownloadingPendingAssetsAfterStandardAssetResolutionFailure later asks the server for over
 * TCP.
 */
package com.jalvera.game.client.assets

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Net
import com.badlogic.gdx.graphics.Color
import com.jalvera.common.data.DonatorShopItemType
import com.jalvera.common.data.ItemData
import com.jalvera.common.data.ItemType
import com.jalvera.common.data.MountData
import com.jalvera.common.data.MountType
import com.jalvera.common.data.PaperDollType
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage
import com.jalvera.game.client.assets.data.MountDataWrapper
import com.jalvera.game.client.assets.data.SpriteItemData
import com.jalvera.game.client.entity.player.Gender
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.ui.dialogs.ItemUIUtils
import com.jalvera.game.client.ui.dialogs.UIUtils
import java.util.Collections
import java.util.concurrent.CountDownLatch
import org.apache.commons.lang3.exception.ExceptionUtils

class ItemsDataUpdater {

    /**
     * Null until a call to updateItemAssetsIfRequired assigns it. While it is null, isUpdating
     * reports true and countdownLatch does nothing.
     */
    private var countDownLatch: CountDownLatch? = null
    // Detecting what all mounts/paperdolls failed to download.
    private val mountsThatFailedToDownload: MutableSet<Int> = Collections.synchronizedSet(hashSetOf())
    /**
     * Both sets are synchronized wrappers because the HTTP listener callbacks add to them, and
     * those callbacks can run off the render thread.
     */
    private val paperdollsThatFailedToDownload: MutableSet<Int> = Collections.synchronizedSet(hashSetOf())

    /**
     * Entries are handled in list order. An empty list sets a zero latch at once, so isUpdating
     * returns false without any network work.
     */
    fun updateItemAssetsIfRequired(networkItemData: List<NetworkMessage.NetworkItemData>) {

        if (networkItemData.isEmpty()) {
            countDownLatch = CountDownLatch(0)
            return
        }

        val paperdollsToDownload = mutableListOf<Int>()
        val mountsToDownload = mutableListOf<NetworkMessage.NetworkItemData>()

        networkItemData.forEach {
            // The ordinal fields index straight into the enum entries, so an out-of-range ordinal
            // throws IndexOutOfBoundsException and stops the loop for all remaining entries.
            val donatorShopItemType = DonatorShopItemType.entries[it.donatorShopItemType]
            val itemData = ItemData(
                it.itemId,
                it.name,
                ItemType.entries[it.categoryOrdinal],
                it.description,
                donatorShopItemType
            )

            val data = when {
                // Only items with a sprite id get a SpriteItemData and a paperdoll download entry.
                // The colour code is parsed with Color.valueOf only when it is present; otherwise
                // the mask colour stays null.
                it.hasSpriteId() -> {
                    paperdollsToDownload.add(itemData.itemId)

                    val maskColor = if (it.hasColorCode()) Color.valueOf(it.colorCode) else null
                    val paperDollType = PaperDollType.get(it.paperdollTypeId)
                    val genderSupportedForItem = Gender.entries[it.genderOrdinal]

                    SpriteItemData(
                        itemData,
                        it.spriteId,
                        maskColor,
                        paperDollType,
                        genderSupportedForItem,
                    )
                }
                else -> {
                    itemData
                }
            }

            ItemUIUtils.addItemData(data)

            when {
                // A mount with a positive sprite id is registered as mount data in the shared
                // "mount" asset. A mount without one but with both normal and shiny ids is
                // registered as mount box data instead. Any other item gets neither.
                donatorShopItemType == DonatorShopItemType.MOUNT && it.hasMountSpriteId() && it.mountSpriteId > 0 -> {
                    val mountDataWrapper = UIUtils.getAsset("mount", MountDataWrapper::class.java)
                    mountDataWrapper.addMountData(
                        itemData.itemId,
                        MountData(
                            itemData = itemData,
                            mountType = MountType.entries[it.mountTypeOrdinal],
                            xPosition = it.mountXPosition,
                            yPosition = it.mountYPosition,
                            mountSpriteId = it.mountSpriteId,
                            animateOnStanding = it.animateOnStanding,
                            totalHorizontalFrames = it.horizontalMountFrames,
                        )
                    )

                    // return@forEach ends only this entry, so a mount already on disk also skips
                    // the "Added item" log below. A mount missing either image is queued.
                    if (isMountAlreadyDownloaded(it)) return@forEach
                    mountsToDownload.add(it)
                }
                donatorShopItemType == DonatorShopItemType.MOUNT && it.hasNormalMountId() && it.hasShinyMountId() -> {
                    val mountDataWrapper = UIUtils.getAsset("mount", MountDataWrapper::class.java)
                    mountDataWrapper.addMountBoxData(
                        itemData.itemId,
                        it.normalMountId,
                        it.shinyMountId
                    )
                }
            }

            Gdx.app.log("Item Data", "Added item $itemData")
        }

        // Downloads wait until the asset base URL resolves. On a null URL nothing is queued and
        // the latch is left as it was, so if it is still null, isUpdating keeps returning true.
        ClientModule.getAssetsURLResolverService().runNetworkTaskAfterResolution { assetDownloadURLPath ->

            if (assetDownloadURLPath == null) return@runNetworkTaskAfterResolution

            if (paperdollsToDownload.isEmpty() && mountsToDownload.isEmpty()) {
                countDownLatch = CountDownLatch(0)
                return@runNetworkTaskAfterResolution
            }

            // Each sprite id needs two downloads, the main paperdoll and the mount paperdoll, so
            // it counts twice; mounts also count twice, once for the front and once for the back.
            // Example: 3 paperdolls and 2 mounts give a count of 3 * 2 + 2 * 2 = 10.
            countDownLatch = CountDownLatch(paperdollsToDownload.size * 2 + mountsToDownload.size * 2)

            // Main Paperdolls, and mount paperdolls
            downloadPaperdolls(paperdollsToDownload, assetDownloadURLPath)
            // The latch is assigned above before any of these runnables are posted, so no
            // countdown from them can land on a null latch.
            downloadMountPaperdolls(paperdollsToDownload, assetDownloadURLPath)

            downloadMounts(mountsToDownload, assetDownloadURLPath)
        }
    }

    /**
     * A mount counts as present only when front and back both exist in external storage, or both
     * exist in local storage. Because && binds tighter than ||, a front in external with the back
     * only in local gives false.
     */
    private fun isMountAlreadyDownloaded(it: NetworkMessage.NetworkItemData): Boolean {
        val mountFrontLocation = "assets/ui/sprite/mounts/mount_front/${it.mountSpriteId}.png"
        val mountBackLocation = "assets/ui/sprite/mounts/mount_back/${it.mountSpriteId}.png"

        return UIUtils.isExternalFilePresent(mountFrontLocation) &&
            UIUtils.isExternalFilePresent(mountBackLocation) ||
            UIUtils.isLocalFilePresent(mountFrontLocation) &&
            UIUtils.isLocalFilePresent(mountBackLocation)
    }

    // Downloads the front and back sprites of the given mounts that are not present yet.
    private fun downloadMounts(mountsToDownload: List<NetworkMessage.NetworkItemData>, assetDownloadURLPath: String) {
        Gdx.app.log("Item Data (Mounts)", "Going to download mounts : $mountsToDownload")

        // The presence check runs again inside the posted runnable, at run time on the render
        // thread. A mount found present counts down twice to free both of its latch slots.
        Gdx.app.postRunnable {

            for (mount in mountsToDownload) {
                val mountFrontLocation = "assets/ui/sprite/mounts/mount_front/${mount.mountSpriteId}.png"
                val mountBackLocation = "assets/ui/sprite/mounts/mount_back/${mount.mountSpriteId}.png"

                if (UIUtils.isExternalFilePresent(mountFrontLocation) &&
                    UIUtils.isExternalFilePresent(mountBackLocation) ||
                    UIUtils.isLocalFilePresent(mountFrontLocation) &&
                    UIUtils.isLocalFilePresent(mountBackLocation)) {
                    Gdx.app.log("Item Data", "Skipping $mountFrontLocation and $mountBackLocation as its already present.")
                    countdownLatch()
                    countdownLatch()
                    continue
                }

                // Only a failed front adds the sprite id to mountsThatFailedToDownload. A failed
                // back is reported to the server but not recorded for retry.
                downloadFileFromHttp(assetDownloadURLPath, mountFrontLocation, "Item Data (Mount Front)") {
                    mountsThatFailedToDownload.add(mount.mountSpriteId)
                }
                // Both the front and the back request count down, and the latch reserves two slots
                // per mount, one for each.
                downloadFileFromHttp(assetDownloadURLPath, mountBackLocation, "Item Data (Mount Back)")
            }
        }
    }

    private fun downloadPaperdolls(paperdollsToDownload: List<Int>, assetDownloadURLPath: String) {
        Gdx.app.log("Item Data (Paperdoll)", "Going to download main paperdolls : $paperdollsToDownload")

        Gdx.app.postRunnable {
            // Each id gives exactly one countdown, either at the skip below or from its HTTP
            // callback. Ids that fail are kept in paperdollsThatFailedToDownload for the later
            // retry request.
            for (paperdollId in paperdollsToDownload) {
                val paperdollAssetLocation = "assets/ui/sprite/paperdolls/$paperdollId.png"

                // Skipping download if already present
                if (UIUtils.isExternalFilePresent(paperdollAssetLocation) ||
                    UIUtils.isLocalFilePresent(paperdollAssetLocation)) {
                    Gdx.app.log("Item Data", "Skipping $paperdollAssetLocation as its already present.")
                    countdownLatch()
                    continue
                }

                downloadFileFromHttp(assetDownloadURLPath, paperdollAssetLocation, "Item Data (Paperdoll)") {
                    paperdollsThatFailedToDownload.add(paperdollId)
                }
            }
        }
    }

    /**
     * Uses the same ids as the main paperdolls but a separate folder. No failure callback is
     * passed, so failures here are not added to any retry set.
     */
    private fun downloadMountPaperdolls(paperdollsToDownload: List<Int>, assetDownloadURLPath: String) {
        Gdx.app.log("Item Data (Mount Paperdoll)", "Going to download mount paperdoll : $paperdollsToDownload")

        Gdx.app.postRunnable {
            for (paperdollId in paperdollsToDownload) {
                val paperdollAssetLocation = "assets/ui/sprite/mounts/paperdoll/$paperdollId.png"

                // Skipping download if already present
                if (UIUtils.isExternalFilePresent(paperdollAssetLocation) ||
                    UIUtils.isLocalFilePresent(paperdollAssetLocation)) {
                    Gdx.app.log("Item Data (Mount Paperdoll)", "Skipping $paperdollAssetLocation as its already present.")
                    countdownLatch()
                    continue
                }

                downloadFileFromHttp(assetDownloadURLPath, paperdollAssetLocation, "Item Data (Mount Paperdoll)")
            }
        }
    }

    /**
     * Internal, so other code in the module can count down as well. With a null latch this is a
     * no-op.
     */
    internal fun countdownLatch() {
        countDownLatch?.countDown()
    }

    /**
     * Sends the full stack trace to the server as a ClientSideException message, tagged with the
     * device platform name.
     */
    private fun sendErrorLog(t: Throwable) {
        ClientModule
            .getNetworkService()
            .sendTcp(NetworkMessage
                .newBuilder()
                .setType(NetworkMessage.Type.ClientSideException)
                .setClientSideExceptionMessage(
                    NetworkMessage.ClientSideExceptionMessage
                    .newBuilder()
                    .setPlatform(ClientModule.getDeviceDataProvider().platform.name)
                    .setMessage(ExceptionUtils.getStackTrace(t))
                    .build()
            ).build())
    }

    /**
     * Uses the same message type as the Throwable overload but carries a plain text message
     * instead of a stack trace.
     */
    private fun sendErrorLog(message: String) {
        ClientModule
            .getNetworkService()
            .sendTcp(NetworkMessage
                .newBuilder()
                .setType(NetworkMessage.Type.ClientSideException)
                .setClientSideExceptionMessage(
                    NetworkMessage.ClientSideExceptionMessage
                        .newBuilder()
                        .setPlatform(ClientModule.getDeviceDataProvider().platform.name)
                        .setMessage(message)
                        .build()
                ).build())
    }

    /**
     * Every outcome (status 200, another status, failure or cancel) counts the latch down exactly
     * once, which keeps the latch sizes set above in step with the callbacks. The URL is a plain
     * concatenation of the base path and fileName, so the base must end with whatever separator is
     * needed before "assets/".
     */
    private fun downloadFileFromHttp(
        assetDownloadURLPath: String,
        fileName: String,
        logTag: String,
        downloadFailedFunction: () -> Unit = {}
    ) {
        val request = Net.HttpRequest("GET")
        request.url = "$assetDownloadURLPath$fileName"

        Gdx.net.sendHttpRequest(request, object : Net.HttpResponseListener {
            override fun handleHttpResponse(httpResponse: Net.HttpResponse) {
                if (httpResponse.status.statusCode == 200) {
                    // runCatching traps read and write errors, so the countdown after this block
                    // still runs.
                    kotlin.runCatching {
                        Gdx.app.log(logTag, "Downloading $fileName from ${request.url}")

                        // External storage is preferred and local storage is the fallback, and the
                        // write replaces any existing file. With neither available the file is
                        // only logged as skipped and is not treated as a failure.
                        if (Gdx.files.isExternalStorageAvailable) {
                            val tmpFile = Gdx.files.external(fileName)
                            tmpFile.write(httpResponse.resultAsStream, false)
                            Gdx.app.log(logTag, "Downloaded $fileName to ${tmpFile.file().absolutePath}")
                        } else if (Gdx.files.isLocalStorageAvailable) {
                            val tmpFile = Gdx.files.local(fileName)
                            tmpFile.write(httpResponse.resultAsStream, false)
                            Gdx.app.log(logTag, "Downloaded $fileName to ${tmpFile.file().absolutePath}")
                        } else {
                            Gdx.app.log(logTag, "No storage available. ")
                        }

                    }.onFailure {
                        Gdx.app.error(logTag, "Something went wrong while downloading assets.", it)
                        sendErrorLog(it)
                        downloadFailedFunction()
                    }
                } else {
                    // Any status other than 200 is reported to the server and handled as a
                    // failure.
                    sendErrorLog("Got ${httpResponse.status.statusCode} from URL: ${request.url}")
                    downloadFailedFunction()
                }
                countdownLatch()
            }

            override fun failed(t: Throwable) {
                Gdx.app.error(logTag, "Something went wrong while downloading assets.", t)

                sendErrorLog(t)
                downloadFailedFunction()
                countdownLatch()
            }

            // A cancel counts down but neither reports an error nor calls downloadFailedFunction.
            override fun cancelled() {
                Gdx.app.log(logTag, "Download task was cancelled.")
                countdownLatch()
            }
        })
    }

    /**
     * Returns true while the latch is null or still has count left. A latch built with count 0
     * returns false at once.
     */
    fun isUpdating(): Boolean {
        val latch = countDownLatch ?: return true
        return latch.count != 0L
    }

    /**
     * Asks the server over TCP for the ids that failed on HTTP, sending one message per non-empty
     * set. It returns early when nothing failed or no storage exists, and it does not clear the
     * sets.
     */
    fun startDownloadingPendingAssetsAfterStandardAssetResolutionFailure() {

        if (paperdollsThatFailedToDownload.isEmpty() && mountsThatFailedToDownload.isEmpty()) return

        if (!Gdx.files.isLocalStorageAvailable && !Gdx.files.isExternalStorageAvailable)  {
            Gdx.app.error("ItemsDataUpdater", "Nothing storage available to proceed with download.")
            return
        }

        val networkService = ClientModule.getNetworkService()
        val messageFactory = ClientModule.getMessageFactory()

        if (paperdollsThatFailedToDownload.isNotEmpty()) {
            networkService.sendTcp(messageFactory.getPaperdollDownloadRequestMessage(paperdollsThatFailedToDownload))
        }

        if (mountsThatFailedToDownload.isNotEmpty()) {
            networkService.sendTcp(messageFactory.getMountDownloadRequestMessage(mountsThatFailedToDownload))
        }
    }
}
