/*
 * Animates and draws a player riding a mount, stacking the mount's back sheet, the rider's body,
 * eyes and clothing paper dolls, and the mount's front sheet, with an optional box2dLight
 * headlight cone. Sheets are split into 4 direction rows; update advances frame columns only when
 * the step buffer is empty, and render reads the frames that update or setIdleFrame last chose.
 * With texture consolidation on, the clothing is baked into front and back textures and the paper
 * doll objects are disposed, so only their item ids stay to rebuild them. Mount sheets, eyes and
 * base sheet come from a reference-counted texture cache and are released by file name in dispose
 * and changeMountSprites.
 */
package com.jalvera.game.client.entity.player.animation

import box2dLight.ConeLight
import box2dLight.RayHandler
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.utils.ObjectSet
import com.jalvera.common.data.MountData
import com.jalvera.common.data.MountType
import com.jalvera.common.data.PaperDollType
import com.jalvera.common.mining.PickaxeType
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Direction
import com.jalvera.game.client.assets.data.SpriteItemData
import com.jalvera.game.client.entity.player.animation.consolidation.ConsolidationMetricsTracker
import com.jalvera.game.client.entity.player.animation.consolidation.TextureConsolidatorFactory
import com.jalvera.game.client.entity.player.sprite.ConsolidatedStaticSprite
import com.jalvera.game.client.entity.player.sprite.StaticSprite
import com.jalvera.game.client.entity.player.sprite.StaticSpriteInfo
import com.jalvera.game.client.entity.player.sprite.StaticSpritePaperDollLightweight
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.ui.dialogs.ItemUIUtils
import com.jalvera.game.client.ui.dialogs.UIUtils

/**
 * Row order in every split sheet is 0 down, 1 left, 2 right, 3 up, matching the rows chosen in
 * update.
 */
class MountedNetworkPlayerAnimation(
    clothItemIdList: ArrayList<Int>,
    private val eyesId: Int,
    private val skinColorId: Int,
    private var currentDirection: Direction,
    private var mountData: MountData,
    private var mountType: MountType,
    private val useTextureConsolidation: Boolean = false
) : PlayerAnimation {
    /**
     * Shared mount lookups and sheet loading, used by this class and callable without an instance.
     */
    companion object {
        /**
         * Filled with the mount sprite id through format, so id 433 gives the path ending in
         * mount_back/433.png.
         */
        const val MOUNT_BACK_LOCATION = "assets/ui/sprite/mounts/mount_back/%d.png"
        const val MOUNT_FRONT_LOCATION = "assets/ui/sprite/mounts/mount_front/%d.png"
        /**
         * Holds every PaperDollType entry, so as built it accepts all clothing types.
         */
        val allowedPaperDollCustomisation = ObjectSet<PaperDollType>().apply {
            for (type in PaperDollType.entries) {
                add(type)
            }
        }
        /**
         * Every type except hair, cap, beak, beard and glasses; a doll of one of these listed
         * types with no mount-specific image is dropped, while the five removed types fall back to
         * their walking image.
         */
        val paperDollTypesToSkipWhenNotPresentInMountsFolder = ObjectSet<PaperDollType>().apply { addAll(
            allowedPaperDollCustomisation
        );
            remove(PaperDollType.HAIR);
            remove(PaperDollType.CAP);
            remove(PaperDollType.BEAK);
            remove(PaperDollType.BEARD);
            remove(PaperDollType.GLASSES);
        }

        // Mount sprite id -> headlight colour
        private val mountHeadlightColors = mapOf(
            433 to Color.ORANGE,
            434 to Color.GREEN,
            435 to Color.BLUE,
            449 to Color.PINK,
            450 to Color.YELLOW,
            451 to Color.VIOLET,
            452 to Color(0.9f, 0.7f, 1.0f, 1.0f),
            453 to Color.CYAN,
            454 to Color.MAGENTA,
            455 to Color.RED,
            456 to Color.WHITE
        )
        /**
         * Used for both the front and the back sheet when a mount file cannot be found anywhere.
         */
        private val emptyMountLocation = "assets/ui/sprite/mounts/mount_front/0.png"
        /**
         * True only for sprite ids that have an entry in the headlight colour map.
         */
        fun hasMountHeadlight(mountSpriteId: Int): Boolean {
            return mountHeadlightColors.containsKey(mountSpriteId)
        }

        fun getMountHeadlightColor(mountSpriteId: Int): Color? {
            return mountHeadlightColors[mountSpriteId]
        }

        /**
         * Checks internal, then external, then local storage and loads from the first that has the
         * file through the shared cache; the returned fileName is the key later passed to the
         * reference-counted release, so the fallback records the empty mount path rather than the
         * requested one.
         */
        @JvmStatic
        fun loadMountSheet(mountFileLocation: String): MountSheet {
            return if (UIUtils.isInternalFilePresent(mountFileLocation)) {
                val tex = UIUtils.loadAndCacheDirectInternalTexture(mountFileLocation)
                MountSheet(mountFileLocation, tex)
            } else if (UIUtils.isExternalFilePresent(mountFileLocation)) {
                val tex = UIUtils.loadAndCacheDirectExternalTexture(mountFileLocation)
                MountSheet(mountFileLocation, tex)
            } else if(UIUtils.isLocalFilePresent(mountFileLocation)) {
                val tex = UIUtils.loadAndCacheDirectLocalTexture(mountFileLocation)
                MountSheet(mountFileLocation, tex)
            }
            else {
                Gdx.app.log("Mount Loading", "Falling back to empty mount")
                return MountSheet(emptyMountLocation, UIUtils.loadAndCacheDirectInternalTexture(emptyMountLocation))
            }
        }

        /**
         * Same lookup order as loadMountSheet but builds a new Texture outside the cache, so the
         * caller owns it and must dispose it itself rather than releasing it by file name.
         */
        @JvmStatic
        fun loadMountSheetWithoutCache(mountFileLocation: String): MountSheet {
            return if (UIUtils.isInternalFilePresent(mountFileLocation)) {
                val tex = Texture(Gdx.files.internal(mountFileLocation))
                MountSheet(mountFileLocation, tex)
            } else if (UIUtils.isExternalFilePresent(mountFileLocation)) {
                val tex = Texture(Gdx.files.external(mountFileLocation))
                MountSheet(mountFileLocation, tex)
            } else if(UIUtils.isLocalFilePresent(mountFileLocation)) {
                val tex = Texture(Gdx.files.local(mountFileLocation))
                MountSheet(mountFileLocation, tex)
            }
            else {
                Gdx.app.log("Mount Loading", "Falling back to empty mount")
                return MountSheet(emptyMountLocation, Texture(emptyMountLocation))
            }
        }

        /**
         * Pairs a texture with the path it was cached under, so it can be released by that path
         * later.
         */
        class MountSheet(val fileName: String, val texture: Texture)
    }

    /**
     * Used only for the shadow texture, which dispose does not release.
     */
    private val assetLoader = ClientModule.getInjector().mainAssetLoader
    private val baseSheetFilename = "assets/ui/sprite/mounts/base/2.png"
    private val eyeSheetFileName = "assets/ui/sprite/paperdolls/$eyesId.png"
    /**
     * Eye and base sheets go through the same cache as the mount sheets and are released in
     * dispose by these file names.
     */
    private val eyeSheet: Texture = UIUtils.loadAndCacheDirectInternalTexture(eyeSheetFileName)
    private val walkSheet: Texture = UIUtils.loadAndCacheDirectInternalTexture(baseSheetFilename)
    private var mountSheetFront = loadMountSheet(
        MOUNT_FRONT_LOCATION.format(
            mountData.mountSpriteId
        )
    )
    private var mountSheetBack = loadMountSheet(
        MOUNT_BACK_LOCATION.format(
            mountData.mountSpriteId
        )
    )
    private val shadow: Texture = assetLoader.get("assets/ui/sprite/shadow.png", Texture::class.java)

    /**
     * Both player sheets are cut into a 4 by 4 grid, so a 256 px square sheet gives 64 px frames.
     */
    private val walkFrames: Array<Array<TextureRegion>> = TextureRegion.split(walkSheet, walkSheet.width / 4, walkSheet.height / 4)

    private val eyeFrames: Array<Array<TextureRegion>> = TextureRegion.split(eyeSheet, eyeSheet.width / 4, eyeSheet.height / 4)

    /**
     * Mount sheets have totalHorizontalFrames columns rather than 4; a 384 px wide sheet with 6
     * frames gives 64 px columns, and height / 4 gives one row per direction.
     */
    private var mountFrontFrames: Array<Array<TextureRegion>> = TextureRegion.split(
        mountSheetFront.texture, mountSheetFront.texture.width / mountData.totalHorizontalFrames,
        mountSheetFront.texture.height / 4
    )

    private var mountBackFrames: Array<Array<TextureRegion>> = TextureRegion.split(
        mountSheetBack.texture, mountSheetBack.texture.width / mountData.totalHorizontalFrames,
        mountSheetBack.texture.height / 4
    )

    /**
     * Assigned by setIdleFrame at the start of init, before anything reads it.
     */
    private lateinit var currentFrame: TextureRegion
    /**
     * The consolidated fields stay null until performConsolidation succeeds and are cleared again
     * if it fails or on dispose.
     */
    private var consolidatedTextureFront: Texture? = null
    private var consolidatedTextureBack: Texture? = null
    private var consolidatedFramesFront: Array<Array<TextureRegion>>? = null
    private var consolidatedFramesBack: Array<Array<TextureRegion>>? = null
    private var currentConsolidatedFrame: TextureRegion? = null
    /**
     * Column counters start at 1 and are advanced before use in update, so the first animated
     * frame is column 2 for the rider.
     */
    private var currentFrameColumn = 1
    private var mountFrameColumn = 1
    /**
     * Mounts with sprite id 445 or 446 step their animation two columns per frame instead of one.
     */
    private var shouldDoubleSpeedMount = mountData.mountSpriteId == 445 || mountData.mountSpriteId == 446
    /**
     * For sprite ids 440 to 442 the rider is shifted 4 px sideways when facing left or right.
     */
    private var isMewMount =
        mountData.mountSpriteId == 440 || mountData.mountSpriteId == 441 || mountData.mountSpriteId == 442
    private val paperDolls = com.badlogic.gdx.utils.Array<PaperDoll>()
    /**
     * Sheets at least 384 px wide are drawn 16 px further left and down so the wider art stays
     * centred on the rider.
     */
    private var isLargeFrame: Boolean = mountSheetFront.texture.width >= 384
    private var mountXOffset = if (isLargeFrame) 16 else 0
    private var mountYOffset = if (isLargeFrame) 16 else 0

    private lateinit var currentMountFrontFrame: TextureRegion
    private lateinit var currentMountBackFrame: TextureRegion
    private lateinit var currentEyeFrame: TextureRegion
    /**
     * Set to 8 by jumpLedge and reset to 0 by update once the step buffer is empty; the shadow
     * uses half of it.
     */
    private var ledgeJumpYOffset = 0
    private var mewXOffset = 0
    private var headLight: HeadLight? = null
    /**
     * Keeps every added id, even ones filtered out of paperDolls, since it is the source for
     * rebuilding the dolls after consolidation disposes them.
     */
    private val paperDollItemIds: MutableList<Int> = mutableListOf()

    /**
     * Set by usePickaxe and reduced by 1 on every render until they reach 0, giving a short
     * recoil.
     */
    private var pickaxeOffsetX = 0
    private var pickaxeOffsetY = 0

    /**
     * setIdleFrame runs first so the lateinit frames exist before any doll or consolidation code
     * touches them.
     */
    init {
        setIdleFrame(currentDirection)

        // Load the paper dolls
        for (clothItemId in clothItemIdList) {
            // The cast throws if an item's data is not SpriteItemData.
            val spriteData = ItemUIUtils.getItemData(clothItemId) as SpriteItemData
            if (allowedCustomisationTypes.contains(spriteData.paperDollType)) {
                // Prefer the mount-specific image when one exists
                if (PaperDoll.isPresentForMount(clothItemId)) {
                    paperDolls.add(PaperDoll.forMount(clothItemId, currentDirection))
                } else {
                    if (!paperDollTypesToSkipWhenNotPresentInMountsFolder.contains(spriteData.paperDollType)) {
                        // Otherwise fall back to the walking image, unless this type is skipped
                        paperDolls.add(PaperDoll.forWalkingOrRunning(clothItemId, currentDirection))
                    }
                }
            }
        }
        // Sorting uses PaperDoll's own ordering, which is the order drawPlayer layers them.
        paperDolls.sort()
        // All ids are stored, including those not turned into dolls above.
        paperDollItemIds.addAll(clothItemIdList)
        // After consolidation the dolls are disposed and the list is empty, so drawing relies on
        // the consolidated frames alone.
        if (useTextureConsolidation) {
            performConsolidation()
            // Dispose paperdoll textures after consolidation since consolidated texture now holds the data
            disposePaperDolls()
        }
    }

    override fun getSpeed(): Int {
        return 4
    }

    /**
     * This is the height not just of the base image but of the entire mount including the sprite on the mount.
     */
    override fun getHeight(): Float {
        // Adds the mount's vertical rider offset to the body frame height, so a 64 px frame with
        // yPosition 20 gives 84.
        return currentFrame.regionHeight.toFloat() + mountData.yPosition
    }

    override fun getWidth(): Float {
        return currentFrame.regionWidth.toFloat() + mountData.xPosition
    }

    /**
     * With consolidation the doll list is empty, so the stored ids are reported instead, including
     * ids that were filtered out of the dolls.
     */
    override fun getStaticSpriteInfo(): StaticSpriteInfo {
        val staticSpriteInfo =
            StaticSpriteInfo(2, eyesId, mountData.mountSpriteId, mountXOffset, mountYOffset, mountType)
        if (useTextureConsolidation) {
            paperDollItemIds.forEach { staticSpriteInfo.paperDolls.add(it) }
        } else {
            paperDolls.forEach { staticSpriteInfo.paperDolls.add(it.itemId) }
        }
        return staticSpriteInfo
    }

    override fun getStaticSprite(): StaticSprite {
        // Only taken when both consolidated textures exist; a failed consolidation falls through
        // to the plain StaticSprite below.
        if (useTextureConsolidation && consolidatedTextureFront != null && consolidatedTextureBack != null) {
            // Use the consolidated mounted sprite (respecting direction for back/front)
            val frontFrame = AnimationUtils.getIdleFrame(consolidatedFramesFront!!, Direction.DOWN)
            val backFrame = AnimationUtils.getIdleFrame(consolidatedFramesBack!!, Direction.DOWN)

            val consolidatedSprite = ConsolidatedStaticSprite(
                AnimationUtils.getIdleFrame(walkFrames, Direction.DOWN),
                AnimationUtils.getIdleFrame(eyeFrames, Direction.DOWN),
                frontFrame,
                backFrame,
                AnimationUtils.getIdleFrame(mountFrontFrames, Direction.DOWN),
                AnimationUtils.getIdleFrame(mountBackFrames, Direction.DOWN),
                mountData.xPosition,
                mountData.yPosition,
                mountType
            )
            // Still add paperdoll metadata
            for (itemId in paperDollItemIds) {
                val spriteData = ItemUIUtils.getItemData(itemId) as SpriteItemData
                // Doll metadata is rebuilt from item data, since the PaperDoll objects themselves
                // were disposed; untinted items default to white.
                if (allowedPaperDollCustomisation.contains(spriteData.paperDollType)) {
                    consolidatedSprite.paperDolls.add(
                        StaticSpritePaperDollLightweight(
                            itemId, spriteData.color.orElse(
                                Color.WHITE
                            ), spriteData.paperDollType
                        )
                    )
                }
            }
            return consolidatedSprite
        }
        // Fall back to regular StaticSprite
            val staticSprite = StaticSprite(
                AnimationUtils.getIdleFrame(walkFrames, Direction.DOWN),
                AnimationUtils.getIdleFrame(eyeFrames, Direction.DOWN),
                AnimationUtils.getIdleFrame(mountFrontFrames, Direction.DOWN),
                AnimationUtils.getIdleFrame(mountBackFrames, Direction.DOWN),
                mountData.xPosition,
                mountData.yPosition,
                mountType
            )
        // Consolidation is on but its textures are missing here, so the doll objects are gone and
        // metadata again comes from the stored ids.
        if (useTextureConsolidation) {
                for (itemId in paperDollItemIds) {
                    val spriteData = ItemUIUtils.getItemData(itemId) as SpriteItemData
                    if (allowedPaperDollCustomisation.contains(spriteData.paperDollType)) {
                        staticSprite.paperDolls.add(
                            StaticSpritePaperDollLightweight(
                                itemId, spriteData.color.orElse(
                                    Color.WHITE
                                ), spriteData.paperDollType
                            )
                        )
                    }
                }
            } else {
                // Without consolidation the live doll objects supply their own sprite data.
                paperDolls.filter {
                    allowedPaperDollCustomisation.contains(it.paperDollType)
                }.forEach {
                    staticSprite.paperDolls.add(it.toSpritePaperDoll())
                }
            }
        return staticSprite
    }

    /**
     * Mounts flagged to animate while standing run the normal update; others keep their current
     * frame.
     */
    override fun animateOnStatic(nextDirection: Direction, remainingStepsInBuffer: Int) {
        if (mountData.animateOnStanding) {
            update(nextDirection, remainingStepsInBuffer)
        }
    }

    /**
     * Column counters advance before the direction check, so a turn still uses up a frame step
     * even though it only shows the idle frame for the new direction.
     */
    override fun update(nextDirection: Direction, remainingStepsInBuffer: Int) {
        val playerFrameNum = getPlayerColumnNumber(remainingStepsInBuffer)
        val mountFrameNum = getMountColumnNumber(remainingStepsInBuffer)
        // An empty buffer means the move has finished, which also ends any ledge jump lift.
        if (remainingStepsInBuffer == 0) {
            ledgeJumpYOffset = 0
        }
        if (currentDirection != nextDirection) {
            setIdleFrame(nextDirection)
        } else {

            when (nextDirection) {
                Direction.DOWN -> {
                    updateFrame(0, playerFrameNum, mountFrameNum)
                    if (isMewMount) {
                        mewXOffset = 0
                    }
                }

                Direction.LEFT -> {
                    updateFrame(1, playerFrameNum, mountFrameNum)
                    if (isMewMount) {
                        mewXOffset = -4
                    }
                }

                Direction.RIGHT -> {
                    updateFrame(2, playerFrameNum, mountFrameNum)
                    if (isMewMount) {
                        mewXOffset = 4
                    }
                }

                Direction.UP -> {
                    updateFrame(3, playerFrameNum, mountFrameNum)
                    if (isMewMount) {
                        mewXOffset = 0
                    }
                }
            }
        }
        currentDirection = nextDirection
    }

    /**
     * Advances only when the buffer is empty and wraps past 3 to 0, so from the start value 1 the
     * columns run 2, 3, 0, 1 and repeat.
     */
    private fun getPlayerColumnNumber(queueSize: Int): Int {
        if (queueSize == 0) {
            currentFrameColumn++
        }

        if (currentFrameColumn > 3) {
            currentFrameColumn = 0
        }

        return currentFrameColumn
    }

    /**
     * Wraps to 0 once the column reaches totalHorizontalFrames; with 6 frames and double speed, 1
     * becomes 3, 5, then 7 wraps to 0, after which it cycles 2, 4, 0.
     */
    private fun getMountColumnNumber(queueSize: Int): Int {
        if (queueSize == 0) {
            if (shouldDoubleSpeedMount) {
                mountFrameColumn += 2
            } else {
                mountFrameColumn += 1
            }
        }

        if (mountFrameColumn >= mountData.totalHorizontalFrames) {
            mountFrameColumn = 0
        }

        return mountFrameColumn
    }

    /**
     * Rider, eyes and dolls use the 4-column player column while the mount uses its own column,
     * since the sheets can have different frame counts.
     */
    private fun updateFrame(row: Int, column: Int, mountColumn: Int) {
        currentFrame = walkFrames[row][column]
        currentEyeFrame = eyeFrames[row][column]
        currentMountFrontFrame = mountFrontFrames[row][mountColumn]
        currentMountBackFrame = mountBackFrames[row][mountColumn]
        paperDolls.forEach { it.setCurrentFrame(row, column) }
        updateConsolidatedFrame(row, column)
    }

    /**
     * currentDirection is set before updateConsolidatedFrame because that method reads it to
     * choose the front or back texture.
     */
    override fun setIdleFrame(direction: Direction) {
        currentFrame = AnimationUtils.getIdleFrame(walkFrames, direction)
        currentEyeFrame = AnimationUtils.getIdleFrame(eyeFrames, direction)
        paperDolls.forEach { it.setIdleFrame(direction) }
        currentMountBackFrame = AnimationUtils.getIdleFrame(mountBackFrames, direction)
        currentMountFrontFrame = AnimationUtils.getIdleFrame(mountFrontFrames, direction)
        currentDirection = direction
        updateHeadlightDirection(direction)
        updateConsolidatedFrame()
    }

    /**
     * Layering is shadow, mount back, rider, mount front, so the front of the mount covers the
     * rider's lower half.
     */
    override fun render(batch: Batch, positionX: Float, positionY: Float) {
        // First we draw the background of the mount with the shadow
        renderShadow(batch, positionX, ledgeJumpYOffset / 2 + positionY)
        // Large-frame offsets move the mount left and down; the pickaxe offsets shift the mount
        // and rider together.
        batch.draw(currentMountBackFrame, positionX - mountXOffset + pickaxeOffsetX, ledgeJumpYOffset + positionY - mountYOffset + pickaxeOffsetY)

        // Then we draw the player
        drawPlayer(
            batch,
            positionX + mountData.xPosition + pickaxeOffsetX + mewXOffset,
            positionY + mountData.yPosition + pickaxeOffsetY
        )

        // Finally the front of the mount is drawn
        batch.draw(currentMountFrontFrame, positionX - mountXOffset + pickaxeOffsetX, ledgeJumpYOffset + positionY - mountYOffset + pickaxeOffsetY)

        // The headlight is moved after drawing using the same position, so it follows the mount
        // each frame.
        updateHeadLights(positionX, positionY)
        // Decay happens after drawing, so an offset of 6 is drawn as 6, 5, 4, 3, 2, 1 and then
        // stays at 0.
        pickaxeOffsetX--
        pickaxeOffsetY--

        if (pickaxeOffsetX < 0) {
            pickaxeOffsetX = 0
        }

        if (pickaxeOffsetY < 0) {
            pickaxeOffsetY = 0
        }
    }

    /**
     * Three cases: the baked consolidated frame, separate layers with tinted dolls, or with
     * consolidation on but no consolidated frame, just body and eyes, since the dolls were
     * disposed.
     */
    private fun drawPlayer(batch: Batch, x: Float, y: Float) {
        val consolidatedFrame = currentConsolidatedFrame
        if (useTextureConsolidation && consolidatedFrame != null) {
            batch.draw(consolidatedFrame, x, y + ledgeJumpYOffset)
        } else if(!useTextureConsolidation) {
            batch.draw(currentFrame, x, y + ledgeJumpYOffset)
            batch.draw(currentEyeFrame, x, y + ledgeJumpYOffset)

            paperDolls.forEach {
                val colour = it.colour ?: Color.WHITE
                // Each doll's tint is applied only for its own draw and reset to white so it does
                // not tint the next layer.
                batch.setColor(colour) // Set the color for the paperdoll before rendering
                it.draw(batch, x, y + ledgeJumpYOffset) // Render the paperdoll
                batch.setColor(Color.WHITE) // Reset the color to white after rendering
            }
        } else {
            batch.draw(currentFrame, x, y + ledgeJumpYOffset)
            batch.draw(currentEyeFrame, x, y + ledgeJumpYOffset)
        }
    }

    private fun renderShadow(batch: Batch, x: Float, y: Float) {
        // The shadow follows the rider's horizontal offset plus a fixed 17 px shift.
        batch.draw(shadow, 17 + x + mountData.xPosition, y)
    }

    override fun isLargeFrame(): Boolean = isLargeFrame

    override fun getAllowedCustomisationTypes(): ObjectSet<PaperDollType> {
        return allowedPaperDollCustomisation
    }

    /**
     * Removes only the first stored copy of the id; without consolidation the matching doll is
     * disposed and removed by identity, otherwise all dolls are rebuilt, baked again and disposed.
     */
    override fun removePaperDoll(itemId: Int) {
        paperDollItemIds.remove(itemId)
        if (!useTextureConsolidation) {
            var found: PaperDoll? = null
            for (paperDoll in paperDolls) {
                if (paperDoll.itemId == itemId) {
                    paperDoll.dispose()
                    found = paperDoll
                    break
                }
            }
            if (found != null) {
                paperDolls.removeValue(found, true)
                paperDolls.sort()
            }
        } else {
            recreatePaperDollsFromIds()
            performConsolidation()
            disposePaperDolls()
        }
    }

    /**
     * Takes effect on the next render and lasts until update sees an empty step buffer.
     */
    override fun jumpLedge() {
        ledgeJumpYOffset = 8
    }

    /**
     * Facing down only the vertical offset is set; the other directions also get a 2 px horizontal
     * shift, and render decays both back to 0.
     */
    override fun usePickaxe(type: PickaxeType) {
        when (currentDirection) {
            Direction.DOWN -> {
                pickaxeOffsetY = 6
            }
            Direction.LEFT -> {
                pickaxeOffsetY = 6
                pickaxeOffsetX = 2
            }
            Direction.RIGHT -> {
                pickaxeOffsetY = 6
                pickaxeOffsetX = 2
            }
            Direction.UP -> {
                pickaxeOffsetY = 6
                pickaxeOffsetX = 2
            }
        }
    }

    /**
     * Consolidated textures are owned here and disposed directly, while shared sheets are released
     * through the cache by file name.
     */
    override fun dispose() {
        for(paperDoll in paperDolls) {
            paperDoll.dispose()
        }
        consolidatedTextureFront?.dispose()
        consolidatedTextureFront = null
        consolidatedFramesFront = null
        consolidatedTextureBack?.dispose()
        consolidatedTextureBack = null
        consolidatedFramesBack = null
        UIUtils.disposeCachedTextureUsingReferenceCounter(mountSheetFront.fileName)
        UIUtils.disposeCachedTextureUsingReferenceCounter(mountSheetBack.fileName)
        UIUtils.disposeCachedTextureUsingReferenceCounter(eyeSheetFileName)
        UIUtils.disposeCachedTextureUsingReferenceCounter(baseSheetFilename)
        turnOffHeadlight()
    }

    /**
     * The id is stored even when its type is filtered out; with consolidation the whole set of
     * dolls is rebuilt and baked again, otherwise one doll is added with the same rules as init.
     */
    override fun addPaperDoll(paperDollId: Int) {
        val spriteData = ItemUIUtils.getItemData(paperDollId) as SpriteItemData
        paperDollItemIds.add(paperDollId)
        if (useTextureConsolidation) {
            recreatePaperDollsFromIds()
            performConsolidation()
            disposePaperDolls()
        } else {
            if (allowedCustomisationTypes.contains(spriteData.paperDollType)) {
                // Prefer the mount-specific image when one exists
                if (PaperDoll.isPresentForMount(paperDollId)) {
                    paperDolls.add(PaperDoll.forMount(paperDollId, currentDirection))
                } else {
                    if (!paperDollTypesToSkipWhenNotPresentInMountsFolder.contains(spriteData.paperDollType)) {
                        // Otherwise fall back to the walking image, unless this type is skipped
                        paperDolls.add(PaperDoll.forWalkingOrRunning(paperDollId, currentDirection))
                    }
                }
            }
            paperDolls.sort()
        }
    }

    /**
     * The default -1 arguments select the idle frame for the current direction; facing up uses the
     * back texture and every other direction the front one.
     */
    private fun updateConsolidatedFrame(row: Int = -1, column: Int = -1) {
        val isBackFacing = currentDirection == Direction.UP
        val frames = if (isBackFacing) consolidatedFramesBack else consolidatedFramesFront
        currentConsolidatedFrame = when {
            frames == null -> null
            row >= 0 && column >= 0 -> frames[row][column]
            else -> AnimationUtils.getIdleFrame(frames, currentDirection)
        }
    }

    /**
     * Bakes body, eyes and the current dolls into two textures the size of the base sheet, then
     * splits them into the same 4 by 4 grid; the last consolidate argument is false for the front
     * texture and true for the back.
     */
    private fun performConsolidation() {
        try {
            val frameWidth = walkSheet.width
            val frameHeight = walkSheet.height

            // Use factory to create the consolidator
            val consolidator = TextureConsolidatorFactory.create()

            Gdx.app.log("MountedNetworkPlayerAnimation", "Starting consolidation with ${paperDolls.size} paperdolls using ${consolidator.getMethod()}")
            // Old baked textures are disposed before being replaced so repeated consolidation does
            // not keep them alive.
            consolidatedTextureFront?.dispose()
            consolidatedTextureBack?.dispose()
            consolidatedTextureFront = consolidator.consolidate(
                walkSheet, eyeSheet, paperDolls.toList(),
                frameWidth, frameHeight, false
            )
            consolidatedFramesFront = TextureRegion.split(consolidatedTextureFront, frameWidth / 4, frameHeight / 4)

            consolidatedTextureBack = consolidator.consolidate(
                walkSheet, eyeSheet, paperDolls.toList(),
                frameWidth, frameHeight, true
            )
            consolidatedFramesBack = TextureRegion.split(consolidatedTextureBack, frameWidth / 4, frameHeight / 4)
            // Refreshes the shown frame at once, since the previous one pointed into a disposed
            // texture.
            updateConsolidatedFrame()
            val method = consolidator.getMethod()
            val timeMs = consolidator.lastConsolidationTime
            ConsolidationMetricsTracker.record(method, timeMs)
            Gdx.app.log(
                "MountedNetworkPlayerAnimation",
                "Consolidation successful using $method, time: ${timeMs}ms, textures: ${frameWidth}x${frameHeight}, " +
                    "front texture: ${consolidatedTextureFront != null}, back texture: ${consolidatedTextureBack != null}"
            )

        } catch (e: Exception) {
            // On failure all consolidated state is cleared, so drawPlayer and getStaticSprite
            // switch to their fallback paths.
            Gdx.app.error("MountedNetworkPlayerAnimation", "Failed to consolidate textures", e)
            consolidatedTextureFront?.dispose()
            consolidatedTextureFront = null
            consolidatedFramesFront = null
            consolidatedTextureBack?.dispose()
            consolidatedTextureBack = null
            consolidatedFramesBack = null
            currentConsolidatedFrame = null
        }
    }

    /**
     * Leaves paperDolls empty; the ids in paperDollItemIds are kept.
     */
    private fun disposePaperDolls() {
        paperDolls.forEach { it.dispose() }
        paperDolls.clear()
    }

    /**
     * Applies the same filtering as init so a rebuild yields the same dolls as the first load.
     */
    private fun recreatePaperDollsFromIds() {
        disposePaperDolls()
        paperDollItemIds.forEach { itemId ->
            val spriteData = ItemUIUtils.getItemData(itemId) as SpriteItemData
            if (allowedCustomisationTypes.contains(spriteData.paperDollType)) {
                if (PaperDoll.isPresentForMount(itemId)) {
                    paperDolls.add(PaperDoll.forMount(itemId, currentDirection))
                } else if (!paperDollTypesToSkipWhenNotPresentInMountsFolder.contains(spriteData.paperDollType)) {
                    paperDolls.add(PaperDoll.forWalkingOrRunning(itemId, currentDirection))
                }
            }
        }
        paperDolls.sort()
    }

    /**
     * Does nothing if both sprite id and mount type are unchanged.
     */
    fun changeMountSprites(newMountData: MountData, newMountType: MountType) {
        if (mountData.mountSpriteId == newMountData.mountSpriteId && mountType == newMountType) {
            return;
        }

        val oldSpriteId = mountData.mountSpriteId
        // The old sheets are released before mountData is replaced, while their file names are
        // still known.
        UIUtils.disposeCachedTextureUsingReferenceCounter(mountSheetFront.fileName)
        UIUtils.disposeCachedTextureUsingReferenceCounter(mountSheetBack.fileName)
        mountData = newMountData
        mountType = newMountType

        // If the old mount had a headlight but the new one doesn't, turn off the headlight
        if (hasMountHeadlight(oldSpriteId) && !hasMountHeadlight(newMountData.mountSpriteId)) {
            turnOffHeadlight()
        }

        mountSheetFront = loadMountSheet(
            MOUNT_FRONT_LOCATION.format(
                newMountData.mountSpriteId
            )
        )
        mountSheetBack = loadMountSheet(
            MOUNT_BACK_LOCATION.format(
                newMountData.mountSpriteId
            )
        )

        mountFrontFrames = TextureRegion.split(
            mountSheetFront.texture, mountSheetFront.texture.width / newMountData.totalHorizontalFrames,
            mountSheetFront.texture.height / 4
        )
        mountBackFrames = TextureRegion.split(
            mountSheetBack.texture, mountSheetBack.texture.width / newMountData.totalHorizontalFrames,
            mountSheetBack.texture.height / 4
        )

        // Large-frame offsets are worked out again because the new sheet may have a different
        // width.
        isLargeFrame = mountSheetFront.texture.width >= 384
        mountXOffset = if(isLargeFrame) 16 else 0
        mountYOffset = if(isLargeFrame) 16 else 0

        // Columns restart at 1 so they cannot point past the new mount's frame count.
        currentFrameColumn = 1
        mountFrameColumn = 1
        // Needs to happen after all data is swapped
        setIdleFrame(currentDirection)
        // These flags are not read by setIdleFrame, so updating them after it does not change the
        // frame just chosen.
        shouldDoubleSpeedMount = mountData.mountSpriteId == 445 || mountData.mountSpriteId == 446
        isMewMount =
            mountData.mountSpriteId == 440 || mountData.mountSpriteId == 441 || mountData.mountSpriteId == 442

    }

    /**
     * Turns on a headlight effect for the mount using the provided RayHandler.
     * @param rayHandler The Box2D RayHandler to use for the headlight
     * @param position The world position of the mount (player position)
     * @param color Not used; the headlight colour is taken from the mount
     */
    fun turnOnHeadlight(rayHandler: RayHandler, position: Vector2, color: Color) {
        // Mounts without a colour entry get no light, and any existing light is left as it is.
        if (!hasMountHeadlight(mountData.mountSpriteId)) {
            return;
        }
        turnOffHeadlight() // Turn off any existing headlight first

        // Get the colour configured for this mount
        val headlightColor = getMountHeadlightColor(mountData.mountSpriteId)!!

        // Rainbow headlights cycle through colours on each render
        val isRainbow = mountData.mountSpriteId == 454
        // A cone with 5 rays, reach 100 and a 45 degree cone, created at the origin and then aimed
        // and moved by the two calls below.
        headLight = HeadLight(
            rayHandler, 5, headlightColor, 100f,
            0f, 0f, 0f, 45f, isRainbow
        )
        updateHeadlightDirection(currentDirection)
        updateHeadLights(position.x, position.y)
    }

    /**
     * Turns off the headlight effect for the mount.
     */
    fun turnOffHeadlight() {
        // Disposing also detaches the light from its RayHandler, see HeadLight.dispose.
        headLight?.dispose()
        headLight = null
    }

    /**
     * Places the light ahead of the rider per direction; facing down with x 100, xPosition 0 and
     * yPosition 20 it goes to (132, y + 30).
     */
    private fun updateHeadLights(x: Float, y: Float) {
        val posXToAdd: Int
        val posYToAdd: Int
        when (currentDirection) {
            Direction.DOWN -> {posXToAdd = 32; posYToAdd = mountData.yPosition + 10}
            Direction.LEFT -> {posXToAdd = 16; posYToAdd = mountData.yPosition + 16}
            Direction.RIGHT -> {posXToAdd = 48; posYToAdd = mountData.yPosition + 16}
            Direction.UP -> {posXToAdd = 32; posYToAdd = mountData.yPosition + 32}
        }
        headLight?.setPosition(posXToAdd + x + mountData.xPosition, posYToAdd + y)
        // Called from render, so the rainbow advances once per rendered frame.
        headLight?.updateRainbow()
    }

    /**
     * Angles follow box2dLight degrees, with 0 pointing right and 90 up.
     */
    private fun updateHeadlightDirection(direction: Direction) {
        val dir = when (direction){
            Direction.DOWN -> 270f
            Direction.LEFT -> 180f
            Direction.RIGHT -> 0f
            Direction.UP -> 90f
        }
        headLight?.setDirection(dir)
    }

    /**
     * Custom ConeLight that can cycle through hard-coded rainbow colours on each update.
     */
    class HeadLight(
        rayHandler: RayHandler,
        rays: Int,
        color: Color,
        distance: Float,
        x: Float,
        y: Float,
        directionDegree: Float,
        coneDegree: Float,
        private val isRainbow: Boolean = false
    ) : ConeLight(rayHandler, rays, color, distance, x, y, directionDegree, coneDegree) {

        companion object {
            // Hard-coded rainbow colours
            private val RAINBOW_COLORS = arrayOf(
                Color(1.0f, 0.25f, 0.25f, 1f),  // Red
                Color(1.0f, 1.0f, 0.25f, 1f),    // Yellow
                Color(0.25f, 1.0f, 0.25f, 1f),   // Green
                Color(0.25f, 1.0f, 1.0f, 1f),    // Cyan
                Color(0.25f, 0.25f, 1.0f, 1f),   // Blue
                Color(1.0f, 0.25f, 1.0f, 1f)     // Magenta
            )
        }

        /**
         * Guards against disposing twice and stops the rainbow from touching a removed light.
         */
        private var disposed = false
        /**
         * Fraction from 0 to 1 of the way from currentColor to targetColor.
         */
        private var lerpProgress = 0f
        /**
         * Starts blending from the first colour towards the second, so colorIndex starts at 1 to
         * match targetColor.
         */
        private val currentColor = Color(RAINBOW_COLORS[0])
        private val targetColor = Color(RAINBOW_COLORS[1])
        private var colorIndex = 1

        /**
         * Each call adds 0.008333, so one transition takes about 120 calls and the six colours
         * take about 720 calls to come round again.
         */
        fun updateRainbow() {
            if (!isRainbow || disposed) return

            // Smoothly interpolate between hard-coded colours
            lerpProgress += 0.008333f // ~120 updates per colour transition

            // On reaching the target the next colour becomes the target and wraps to index 0 after
            // the last.
            if (lerpProgress >= 1f) {
                // Move to next color pair
                currentColor.set(targetColor)
                colorIndex++
                if (colorIndex >= RAINBOW_COLORS.size) colorIndex = 0
                targetColor.set(RAINBOW_COLORS[colorIndex])
                lerpProgress = 0f
            }

            // Linear blend per channel; at progress 0.5 between red and yellow the green channel
            // is 0.25 + 0.75 * 0.5 = 0.625.
            val r = currentColor.r + (targetColor.r - currentColor.r) * lerpProgress
            val g = currentColor.g + (targetColor.g - currentColor.g) * lerpProgress
            val b = currentColor.b + (targetColor.b - currentColor.b) * lerpProgress
            setColor(r, g, b, 1f)
        }

        /**
         * Removes the light from its RayHandler without the handler disposing it, then lets the
         * base class dispose it; later calls return early.
         */
        override fun dispose() {
            if (disposed) return
            disposed = true
            remove(false)
            super.dispose()
        }
    }
}
