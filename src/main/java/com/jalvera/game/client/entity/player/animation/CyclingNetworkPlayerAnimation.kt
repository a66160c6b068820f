/*
 * Draws a remote player riding a cycle mount, choosing walk, eye, mount and paperdoll frames from
 * four-by-four sprite sheets as network direction updates arrive. update picks a row from the
 * direction and a column from getColumnNumber, and updateFrame pushes that cell to every layer;
 * render then draws shadow, rider and mount in that order and moves an optional cone headlight.
 * With texture consolidation on, the body, eyes and allowed paperdolls are baked into one front
 * and one back texture, the PaperDoll objects are disposed, and only paperDollItemIds remain to
 * rebuild them on add or remove. dispose releases the sheets, the baked textures and the
 * headlight.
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
import com.jalvera.common.data.MountType
import com.jalvera.common.data.PaperDollType
import com.jalvera.common.mining.PickaxeType
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage
import com.jalvera.game.client.assets.data.SpriteItemData
import com.jalvera.game.client.assets.loader.AssetLoader
import com.jalvera.game.client.entity.player.animation.consolidation.ConsolidationMetricsTracker
import com.jalvera.game.client.entity.player.animation.consolidation.TextureConsolidator
import com.jalvera.game.client.entity.player.animation.consolidation.TextureConsolidatorFactory
import com.jalvera.game.client.entity.player.sprite.ConsolidatedStaticSprite
import com.jalvera.game.client.entity.player.sprite.StaticSprite
import com.jalvera.game.client.entity.player.sprite.StaticSpriteInfo
import com.jalvera.game.client.entity.player.sprite.StaticSpritePaperDollLightweight
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.ui.dialogs.ItemUIUtils
import com.jalvera.game.client.ui.dialogs.UIUtils

class CyclingNetworkPlayerAnimation(
    clothItemIds: List<Int>,
    private val eyesId: Int,
    private val skinColorId: Int,
    private var currentDirection: NetworkMessage.Direction,
    private val cycleSpriteId: Int,
    private val useTextureConsolidation: Boolean = false,
) : PlayerAnimation {
    private val assetLoader: AssetLoader = ClientModule.getInjector().mainAssetLoader
    /**
     * The three sheet paths are both the load keys here and the keys handed back to the reference
     * counter in dispose, so each load is paired with a release by the same string.
     */
    private val eyeFilename = "assets/ui/sprite/paperdolls/$eyesId.png"
    private val walkSheetFilename = "assets/ui/sprite/mounts/base/1.png"
    private val bikeSpriteFilename = "assets/ui/sprite/mounts/$cycleSpriteId.png"
    private val eyeSheet: Texture = UIUtils.loadAndCacheDirectInternalTexture(eyeFilename)
    private val walkSheet: Texture = UIUtils.loadAndCacheDirectInternalTexture(walkSheetFilename)
    private var mountSheet: Texture = UIUtils.loadAndCacheDirectInternalTexture(bikeSpriteFilename)
    private val shadow: Texture = assetLoader.get("assets/ui/sprite/shadow.png", Texture::class.java)
    /**
     * Each sheet is cut into a 4x4 grid; for example a 256x256 sheet gives 64x64 cells. Rows are
     * directions (update uses 0 down, 1 left, 2 right, 3 up) and columns are walk steps, so every
     * sheet needs that layout for one row and column to line up across layers.
     */
    private val walkFrames: Array<Array<TextureRegion>> =
        TextureRegion.split(
            walkSheet,
            walkSheet.width / 4,
            walkSheet.height / 4,
        )
    private val eyeFrames: Array<Array<TextureRegion>> =
        TextureRegion.split(
            eyeSheet,
            eyeSheet.width / 4,
            eyeSheet.height / 4,
        )
    private var mountFrames: Array<Array<TextureRegion>> =
        TextureRegion.split(
            mountSheet,
            mountSheet.width / 4,
            mountSheet.height / 4,
        )
    /**
     * Live PaperDoll objects used for drawing; with consolidation on this list is empty except
     * briefly during a rebuild, since every consolidation is followed by disposePaperDolls.
     */
    private val paperDolls: com.badlogic.gdx.utils.Array<PaperDoll> = com.badlogic.gdx.utils.Array()
    /**
     * Record of equipped item ids in both modes, duplicates included; consolidation rebuilds and
     * getStaticSpriteInfo read from it.
     */
    private val paperDollItemIds: MutableList<Int> = ArrayList()

    /**
     * Assigned by setIdleFrame in init before any read, so getHeight and getWidth never see them
     * uninitialised.
     */
    private lateinit var currentFrame: TextureRegion
    private lateinit var currentEyeFrame: TextureRegion
    private lateinit var currentMountFrame: TextureRegion
    /**
     * Extra upward draw offset: 8 after jumpLedge, cleared only when update is called with an
     * empty step buffer.
     */
    private var ledgeJumpYOffset = 0
    private var isLeft = false
    /**
     * Walk-cycle counter driven only by getColumnNumber, moving between 0 and 14.
     */
    private var changeToLeftCounter = 0
    /**
     * Short bump set by usePickaxe; render lowers both by one per call down to zero.
     */
    private var pickaxeOffsetX = 0
    private var pickaxeOffsetY = 0
    /**
     * Null until turnOnHeadlight; every use is a null-checked call, so the animation runs without
     * a light.
     */
    private var headLight: HeadLight? = null

    // Consolidated rendering fields
    private var consolidatedTextureFront: com.badlogic.gdx.graphics.Texture? = null
    private var consolidatedTextureBack: com.badlogic.gdx.graphics.Texture? = null
    /**
     * Cell drawn in consolidated mode; it stays null when consolidation is off, has not run yet or
     * has failed.
     */
    private var currentConsolidatedFrame: TextureRegion? = null
    private var consolidatedFramesFront: Array<Array<TextureRegion>>? = null
    private var consolidatedFramesBack: Array<Array<TextureRegion>>? = null

    init {
        // Runs before any paperdolls exist, so it only sets the base frames, and the dolls below
        // are created already facing currentDirection. The baked frames are still null here, so
        // currentConsolidatedFrame starts null.
        setIdleFrame(currentDirection)

        for (itemId in clothItemIds) {
            paperDolls.add(PaperDoll.forWalkingOrRunning(itemId, currentDirection))
        }
        // Sorting fixes paperdoll draw order by PaperDoll's own ordering; the consolidator later
        // receives the same sorted list.
        paperDolls.sort()

        paperDollItemIds.addAll(clothItemIds)

        // Generate consolidated textures if enabled and get optimized rendering data
        if (useTextureConsolidation) {
            // Needs paperDolls filled, so it must follow the loop; disposing right after leaves
            // paperDollItemIds as the only record of the clothes.
            performConsolidation()

            // Dispose PaperDolls immediately after consolidation
            disposePaperDolls()
        }
    }

    override fun render(
        batch: Batch,
        positionX: Float,
        positionY: Float,
    ) {
        // The shadow goes first so it sits under the rider, and it ignores pickaxe and ledge
        // offsets, staying on the ground while the rider bumps.
        renderShadow(batch, positionX, positionY)
        drawPlayer(batch, positionX + pickaxeOffsetX, positionY + pickaxeOffsetY)
        // The mount is drawn over the rider and is never part of the baked texture, so it is a
        // separate draw in both modes.
        batch.draw(currentMountFrame, positionX + pickaxeOffsetX, positionY + pickaxeOffsetY)

        // The light follows the unshifted position, so it does not bump with the pickaxe offset.
        updateHeadLights(positionX, positionY)

        // Example: after usePickaxe facing left the offsets are (2, 6); successive renders draw at
        // (2, 6), (1, 5), (0, 4), (0, 3), (0, 2), (0, 1) and then (0, 0), with the clamps holding
        // X at zero once it runs out.
        pickaxeOffsetX--
        pickaxeOffsetY--
        if (pickaxeOffsetX < 0) {
            pickaxeOffsetX = 0
        }
        if (pickaxeOffsetY < 0) {
            pickaxeOffsetY = 0
        }
    }

    override fun isLargeFrame(): Boolean = true

    private fun updateHeadLights(
        x: Float,
        y: Float,
    ) {
        val posXToAdd: Int
        val posYToAdd: Int

        // The offsets place the light per direction: 16 or 48 on X for left or right, 32 on X for
        // up and down, and a lower Y of 10 when facing down.
        when (currentDirection) {
            NetworkMessage.Direction.LEFT -> {
                posXToAdd = 16
                posYToAdd = 16
            }

            NetworkMessage.Direction.RIGHT -> {
                posXToAdd = 48
                posYToAdd = 16
            }

            NetworkMessage.Direction.UP -> {
                posXToAdd = 32
                posYToAdd = 32
            }

            NetworkMessage.Direction.DOWN -> {
                posXToAdd = 32
                posYToAdd = 10
            }
        }

        headLight?.setPosition(x + posXToAdd, y + posYToAdd)
    }

    private fun drawPlayer(
        batch: Batch,
        x: Float,
        y: Float,
    ) {
        // The mode is fixed at construction, so an instance always takes the same branch; when
        // currentConsolidatedFrame is null, as after a failed consolidation, the rider body is not
        // drawn.
        if (useTextureConsolidation) {
            // Use consolidated texture - single draw call instead of 2 + N paperdolls
            currentConsolidatedFrame?.let { textureRegion ->
                batch.draw(textureRegion, x, y + ledgeJumpYOffset)
            }
        } else {
            // Original rendering: use component textures
            batch.draw(currentFrame, x, y + ledgeJumpYOffset)
            // Eyes and paperdolls are shifted by PAPERDOLL_OFFSET_Y, that is 11 pixels below the
            // body frame.
            batch.draw(currentEyeFrame, x, y + ledgeJumpYOffset + PAPERDOLL_OFFSET_Y)
            // Dolls of types outside allowedPaperDollCustomisation stay in the list but are
            // skipped here, the same filter the consolidator receives.
            for (paperDoll in paperDolls.filter { allowedPaperDollCustomisation.contains(it.paperDollType) }) {
                // A doll without colour keeps the current batch tint, which is white after a
                // previous doll; afterwards the batch is set to white, not to whatever colour it
                // had before.
                batch.color = paperDoll.colour ?: batch.color
                paperDoll.draw(batch, x, y + ledgeJumpYOffset + PAPERDOLL_OFFSET_Y)
                batch.color = Color.WHITE
            }
        }
    }

    override fun getSpeed(): Int = 4

    override fun update(
        nextDirection: NetworkMessage.Direction,
        remainingStepsInBuffer: Int,
    ) {
        // Called on every update, even on a turn where the column is unused, so a turn with steps
        // queued still advances the leg counter.
        val col = getColumnNumber(remainingStepsInBuffer)
        if (remainingStepsInBuffer == 0) {
            ledgeJumpYOffset = 0
        }
        // A turn only shows the new direction's idle frame; walking frames start with the next
        // update in the same direction.
        if (currentDirection != nextDirection) {
            setIdleFrame(nextDirection)
        } else {
            when (nextDirection) {
                // The walk row comes from the direction: DOWN 0, LEFT 1, RIGHT 2, UP 3.
                NetworkMessage.Direction.LEFT -> updateFrame(1, col)

                NetworkMessage.Direction.RIGHT -> updateFrame(2, col)

                NetworkMessage.Direction.UP -> updateFrame(3, col)

                NetworkMessage.Direction.DOWN -> updateFrame(0, col)
            }
        }
        // On a turn setIdleFrame has already stored the direction; in the walking branch the value
        // is unchanged, so both paths end with currentDirection equal to nextDirection.
        currentDirection = nextDirection
    }

    override fun animateOnStatic(
        nextDirection: NetworkMessage.Direction,
        remainingStepsInBuffer: Int,
    ) {
    }

    private fun updateFrame(
        row: Int,
        col: Int,
    ) {
        // The same row and column index every layer, so all sheets must share the 4x4 layout.
        currentFrame = walkFrames[row][col]
        currentEyeFrame = eyeFrames[row][col]
        currentMountFrame = mountFrames[row][col]
        // In consolidated mode the list is empty, so this does nothing and the baked frame set
        // below is what gets drawn.
        paperDolls.forEach { it.setCurrentFrame(row, col) }

        // Update consolidated frame if using consolidation
        updateConsolidatedFrame(row, col)
    }

    override fun getStaticSprite(): StaticSprite {
        // If using consolidated rendering, get static sprite from consolidated textures and paperdoll IDs
        if (useTextureConsolidation) {
            val frontConsolidatedTexture = consolidatedTextureFront
            val backConsolidatedTexture = consolidatedTextureBack

            // Both baked textures must exist; when consolidation is on but has failed, both are
            // null and the code falls through to the plain StaticSprite below. The frame arrays
            // are set alongside the textures in performConsolidation, so the !! reads hold
            // whenever the textures are non-null.
            if (frontConsolidatedTexture != null && backConsolidatedTexture != null) {
                // Every layer uses its down-facing idle frame, whatever direction the rider
                // currently faces.
                val consolidatedSprite =
                    ConsolidatedStaticSprite(
                        AnimationUtils.getIdleFrame(walkFrames, NetworkMessage.Direction.DOWN),
                        AnimationUtils.getIdleFrame(eyeFrames, NetworkMessage.Direction.DOWN),
                        // Consolidated front and back sprites
                        AnimationUtils.getIdleFrame(consolidatedFramesFront!!, NetworkMessage.Direction.DOWN),
                        AnimationUtils.getIdleFrame(consolidatedFramesBack!!, NetworkMessage.Direction.DOWN),
                        AnimationUtils.getIdleFrame(mountFrames, NetworkMessage.Direction.DOWN),
                        null,
                        0,
                        0,
                        MountType.BIKE,
                    )

                // Add paperdoll IDs as lightweight references
                paperDollItemIds.forEach { itemId ->
                    val itemData = ItemUIUtils.getItemData(itemId) as SpriteItemData
                    // Item data is looked up per stored id, and the as cast throws
                    // ClassCastException if that data is not SpriteItemData. A missing colour
                    // becomes white, and ids of types outside the allowed set are left out of the
                    // sprite.
                    if (allowedPaperDollCustomisation.contains(itemData.paperDollType)) {
                        consolidatedSprite.paperDolls.add(
                            StaticSpritePaperDollLightweight(
                                itemId,
                                itemData.color.orElse(Color.WHITE),
                                itemData.paperDollType,
                            ),
                        )
                    }
                }

                return consolidatedSprite
            }
        }

        // Original implementation (fallback)
        val staticSprite =
            StaticSprite(
                AnimationUtils.getIdleFrame(walkFrames, NetworkMessage.Direction.DOWN),
                AnimationUtils.getIdleFrame(eyeFrames, NetworkMessage.Direction.DOWN),
                AnimationUtils.getIdleFrame(mountFrames, NetworkMessage.Direction.DOWN),
                null,
                0,
                0,
                MountType.BIKE,
            )

        // Copy paperdolls from the components, or from the stored IDs if consolidation is enabled
        if (!useTextureConsolidation) {
            // Original paperdoll handling for non-consolidated rendering
            paperDolls
                .filter { allowedPaperDollCustomisation.contains(it.paperDollType) }
                .forEach {
                    // In plain mode the live dolls exist, so each is converted by its own
                    // toSpritePaperDoll instead of a lookup by id.
                    staticSprite.paperDolls.add(it.toSpritePaperDoll())
                }
        } else {
            // Fallback: if texture consolidation failed but was enabled, add paperdolls as lightweight references
            paperDollItemIds.forEach { itemId ->
                val itemData = ItemUIUtils.getItemData(itemId) as SpriteItemData
                if (allowedPaperDollCustomisation.contains(itemData.paperDollType)) {
                    staticSprite.paperDolls.add(
                        StaticSpritePaperDollLightweight(
                            itemId,
                            itemData.color.orElse(Color.WHITE),
                            itemData.paperDollType,
                        ),
                    )
                }
            }
        }

        return staticSprite
    }

    /**
     * Paperdoll IDs come from the stored ID list, which stays filled with consolidation on.
     */
    override fun getStaticSpriteInfo(): StaticSpriteInfo {
        val staticSpriteInfo =
            StaticSpriteInfo(skinColorId, eyesId, cycleSpriteId, 0, 0, MountType.BIKE)
        // Every stored id is added without the allowed-type filter used by getStaticSprite, so ids
        // of skipped types and duplicates still appear here.
        paperDollItemIds.forEach {
            staticSpriteInfo.paperDolls.add(it)
        }
        return staticSpriteInfo
    }

    override fun dispose() {
        // First, dispose of all the paper dolls (these can be created fresh if needed again)
        for (paperDoll in paperDolls) {
            // In consolidated mode the list is already empty; here the dolls are disposed but not
            // removed, so the list still holds them afterwards.
            paperDoll.dispose()
        }

        // Clean up single consolidated textures
        consolidatedTextureFront?.dispose()
        consolidatedTextureFront = null
        consolidatedFramesFront = null
        consolidatedTextureBack?.dispose()
        consolidatedTextureBack = null
        consolidatedFramesBack = null

        // Release cached textures through the reference counter
        UIUtils.disposeCachedTextureUsingReferenceCounter(eyeFilename)
        // These release the three sheets loaded by filename in the field initialisers; the shadow
        // came from assetLoader and is not released here.
        UIUtils.disposeCachedTextureUsingReferenceCounter(walkSheetFilename)
        UIUtils.disposeCachedTextureUsingReferenceCounter(bikeSpriteFilename)

        // Disposing the HeadLight also detaches it from its RayHandler, so no light remains after
        // the animation is gone.
        turnOffHeadlight()
    }

    // Note: Both removePaperDoll() and addPaperDoll() dispose original
    // PaperDolls after consolidation. This preserves data for future recreation while
    // maintaining memory efficiency, enabling both paperdoll addition and removal.

    override fun removePaperDoll(itemId: Int) {
        // remove drops only the first matching id, so when an item was added twice one copy stays.
        paperDollItemIds.remove(itemId) // Always remove from stored IDs

        if (!useTextureConsolidation) {
            // Simple case: remove from component arrays
            val paperDollToRemove = paperDolls.find { it.itemId == itemId }
            // find returns the first doll with the id and removeValue removes by identity, so one
            // doll goes; if the id is not worn nothing happens.
            paperDollToRemove?.let {
                it.dispose()
                paperDolls.removeValue(it, true)
                paperDolls.sort()
            }
        } else {
            // Recreate paperdolls and regenerate consolidated textures
            recreatePaperDollsFromIds()
            // The whole set is rebuilt from the ids and baked again, even when the removed id was
            // not in the list.
            performConsolidation()

            // Dispose recreated PaperDolls
            disposePaperDolls()
        }
    }

    override fun addPaperDoll(paperDollId: Int) {
        // Ids may repeat; adding the same id twice yields two dolls.
        paperDollItemIds.add(paperDollId) // Always add to stored IDs

        if (useTextureConsolidation) {
            // Recreate paperdolls and regenerate consolidated textures
            recreatePaperDollsFromIds()
            performConsolidation()

            // Dispose newly created PaperDolls
            disposePaperDolls()
        } else {
            // Simple case: add to component array
            paperDolls.add(PaperDoll.forWalkingOrRunning(paperDollId, currentDirection))
            // The new doll starts facing currentDirection, and sorting keeps its draw order the
            // same as a fresh build would give.
            paperDolls.sort()
        }
    }

    /**
     * Size comes from the body frame, one cell of the walk sheet (64 for a 256-pixel sheet); mount
     * and shadow are not measured.
     */
    override fun getHeight(): Float = currentFrame.regionHeight.toFloat()

    override fun getWidth(): Float = currentFrame.regionWidth.toFloat()

    override fun setIdleFrame(direction: NetworkMessage.Direction) {
        currentFrame = AnimationUtils.getIdleFrame(walkFrames, direction)
        currentEyeFrame = AnimationUtils.getIdleFrame(eyeFrames, direction)
        // Empty in consolidated mode, so only the baked frame is updated there.
        paperDolls.forEach { it.setIdleFrame(direction) }
        currentMountFrame = AnimationUtils.getIdleFrame(mountFrames, direction)
        // Must be stored before updateConsolidatedFrame, which picks the front or back texture
        // from currentDirection.
        currentDirection = direction

        updateHeadlightDirection(direction)
        updateConsolidatedFrame()
    }

    private fun updateHeadlightDirection(direction: NetworkMessage.Direction) {
        // Angles are degrees counterclockwise from the positive X axis, as box2dLights uses, so
        // down is 270.
        headLight?.setDirection(
            when (direction) {
                NetworkMessage.Direction.LEFT -> 180f
                NetworkMessage.Direction.RIGHT -> 0f
                NetworkMessage.Direction.UP -> 90f
                NetworkMessage.Direction.DOWN -> 270f
            },
        )
    }

    /**
     * The shadow sits 17 pixels right of the draw origin; x = 100 draws it at 117.
     */
    private fun getAdjustedShadowPosition(x: Float): Float = 17 + x

    private fun renderShadow(
        batch: Batch,
        x: Float,
        y: Float,
    ) {
        batch.draw(shadow, getAdjustedShadowPosition(x), y)
    }

    /**
     * Walk column from the remaining-step count, alternating legs. Each call with steps queued
     * moves changeToLeftCounter by one: up while !isLeft, down while isLeft. Going up, columns are
     * 2 for counter 1..7 and 3 above 7; coming down, 0 while counter is above 7, then 1. A call
     * with an empty queue always returns column 1; isLeft flips whenever the counter reaches 14
     * (going up) or 0 (coming down), whether or not steps are queued.
     */
    private fun getColumnNumber(queueSize: Int): Int {
        // Traced with steps always queued from counter 0: seven calls return 2, seven return 3
        // (the last reaching 14 and setting isLeft), then six return 0 and eight return 1 (the
        // last reaching 0 and clearing isLeft), a 28-call cycle.
        if (isLeft) {
            if (queueSize != 0) {
                changeToLeftCounter--
            }
            if (changeToLeftCounter <= 0) {
                isLeft = false
            }
            if (queueSize == 0) {
                return 1
            } else if (changeToLeftCounter > 7) {
                return 0
            }
            return 1
        } else {
            if (queueSize != 0) {
                changeToLeftCounter++
            }
            if (changeToLeftCounter >= 7 * 2) {
                isLeft = true
            }
            if (queueSize == 0) {
                return 1
            } else if (changeToLeftCounter <= (7)) {
                return 2
            } else {
                return 3
            }
        }
    }

    override fun jumpLedge() {
        // Lifts the rider 8 pixels until an update with an empty buffer clears it; the shadow and
        // headlight stay in place.
        ledgeJumpYOffset = 8
    }

    override fun usePickaxe(type: PickaxeType) {
        // Each direction gives a 6-pixel Y bump, left, right and up add 2 on X, down leaves X as
        // it is, and the pickaxe type is not read.
        when (currentDirection) {
            NetworkMessage.Direction.LEFT -> {
                pickaxeOffsetY = 6
                pickaxeOffsetX = 2
            }

            NetworkMessage.Direction.RIGHT -> {
                pickaxeOffsetY = 6
                pickaxeOffsetX = 2
            }

            NetworkMessage.Direction.UP -> {
                pickaxeOffsetY = 6
                pickaxeOffsetX = 2
            }

            NetworkMessage.Direction.DOWN -> {
                pickaxeOffsetY = 6
            }
        }
    }

    fun turnOnHeadlight(
        rayHandler: RayHandler,
        position: Vector2,
        color: Color,
    ) {
        // Turning off first means a repeated call replaces the light instead of leaving the old
        // one attached to rayHandler.
        turnOffHeadlight()

        // 5 rays, a reach of 25 * 4 = 100 and a 45 degree cone; position and direction start at
        // zero and are set right below.
        headLight =
            HeadLight(
                rayHandler,
                5,
                color,
                25f * 4f,
                0f,
                0f,
                0f,
                45f,
            )

        updateHeadlightDirection(currentDirection)
        updateHeadLights(position.x, position.y)
    }

    fun turnOffHeadlight() {
        // HeadLight.dispose ignores repeat calls, and nulling the field keeps render and
        // setIdleFrame from touching the disposed light.
        headLight?.dispose()
        headLight = null
    }

    override fun getAllowedCustomisationTypes(): ObjectSet<PaperDollType> = allowedPaperDollCustomisation

    // Consolidated rendering methods
    private fun updateConsolidatedFrame(
        row: Int = -1,
        col: Int = -1,
    ) {
        // Select back or front texture based on direction
        val isBackDirection = currentDirection == NetworkMessage.Direction.UP
        // Only facing up uses the back texture; left, right and down all use the front one.
        val targetFrames = if (isBackDirection) consolidatedFramesBack else consolidatedFramesFront

        currentConsolidatedFrame =
            when {
                // Null when consolidation is off, has not run yet or failed, which leaves
                // drawPlayer with nothing to draw in consolidated mode.
                targetFrames == null -> null

                // Called without arguments the -1 defaults take the idle branch; updateFrame
                // passes real indices.
                row >= 0 && col >= 0 -> {
                    // Direct array access for specific frame
                    targetFrames[row][col]
                }

                else -> {
                    // Use idle frame based on current direction
                    AnimationUtils.getIdleFrame(targetFrames, currentDirection)
                }
            }
    }

    private fun performConsolidation() {
        try {
            // Baked textures take the walk sheet's size and are split into the same quarter cells,
            // so their indices match walkFrames. Old baked textures are disposed before new ones
            // are made, and updateConsolidatedFrame is then run so the current frame comes from
            // the new arrays rather than the disposed ones.
            val textureWidth = walkSheet.width
            val textureHeight = walkSheet.height

            // Use shared factory for consolidation
            val consolidator = TextureConsolidatorFactory.create()

            Gdx.app.log(
                "CyclingNetworkPlayerAnimation",
                "Starting consolidation with ${paperDolls.size} paperdolls using ${consolidator.getMethod()}",
            )

            // Dispose existing textures
            consolidatedTextureFront?.dispose()
            consolidatedTextureBack?.dispose()

            // Create consolidated textures for front and back directions using shared consolidation
            consolidatedTextureFront = createCyclingConsolidatedTexture(consolidator, textureWidth, textureHeight, false)
            consolidatedFramesFront = TextureRegion.split(consolidatedTextureFront, textureWidth / 4, textureHeight / 4)

            consolidatedTextureBack = createCyclingConsolidatedTexture(consolidator, textureWidth, textureHeight, true)
            consolidatedFramesBack = TextureRegion.split(consolidatedTextureBack, textureWidth / 4, textureHeight / 4)

            // Update current frame to use consolidated version
            updateConsolidatedFrame()

            val consolidationTime = consolidator.lastConsolidationTime
            val method = consolidator.getMethod()

            // Record metrics
            ConsolidationMetricsTracker.record(method, consolidationTime)

            Gdx.app.log(
                "CyclingNetworkPlayerAnimation",
                "Consolidation successful using $method, time: ${consolidationTime}ms, " +
                    "textures: ${textureWidth}x${textureHeight}, front texture: ${consolidatedTextureFront != null}, back texture: ${consolidatedTextureBack != null}",
            )
        } catch (e: Exception) {
            // Any failure leaves every baked field and the current frame null, so drawPlayer skips
            // the body and getStaticSprite takes its fallback, while the callers still dispose the
            // dolls afterwards.
            Gdx.app.error("CyclingNetworkPlayerAnimation", "Failed to consolidate textures", e)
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
     * Passes -PAPERDOLL_OFFSET_Y, which is 11, the same shift the plain path applies to eyes and
     * dolls, and only the allowed types, so baked output matches plain drawing; the mount is not
     * included.
     */
    private fun createCyclingConsolidatedTexture(
        consolidator: TextureConsolidator,
        textureWidth: Int,
        textureHeight: Int,
        isBackDirection: Boolean,
    ): Texture =
        consolidator.consolidate(
            walkSheet,
            eyeSheet,
            paperDolls.filter { allowedPaperDollCustomisation.contains(it.paperDollType) }.toList(),
            textureWidth,
            textureHeight,
            isBackDirection,
            -PAPERDOLL_OFFSET_Y,
        )

    // Helper method to dispose and clear the current PaperDolls
    private fun disposePaperDolls() {
        // Clearing after dispose keeps later loops such as updateFrame or setIdleFrame from
        // touching disposed dolls.
        for (paperDoll in paperDolls) {
            paperDoll.dispose()
        }
        paperDolls.clear()
    }

    /**
     * Builds from paperDollItemIds facing currentDirection, so the rebuilt dolls match the ids,
     * duplicates included.
     */
    private fun recreatePaperDollsFromIds() {
        // Dispose current paperdolls before recreating them
        disposePaperDolls()

        // Recreate paperdolls from stored IDs
        for (itemId in paperDollItemIds) {
            paperDolls.add(PaperDoll.forWalkingOrRunning(itemId, currentDirection))
        }
        paperDolls.sort()
    }

    class HeadLight(
        rayHandler: RayHandler,
        rays: Int,
        color: Color,
        distance: Float,
        x: Float,
        y: Float,
        directionDegree: Float,
        coneDegree: Float,
    ) : ConeLight(rayHandler, rays, color, distance, x, y, directionDegree, coneDegree) {
        /**
         * Makes dispose run its work once; turnOffHeadlight and dispose can both reach the same
         * light.
         */
        private var disposed = false

        override fun dispose() {
            if (disposed) {
                // Se já foi descartado, não faça nada
                return
            }
            disposed = true
            // remove(false) detaches the light from its RayHandler without having the handler
            // dispose it, and super.dispose then frees it once.
            remove(false)
            super.dispose()
        }
    }

    companion object {
        /**
         * Negative, so in plain drawing the eye and doll layers sit 11 pixels below the body
         * origin; the consolidator receives the positive 11.
         */
        const val PAPERDOLL_OFFSET_Y = -11

        /**
         * Only these five types are drawn, baked or put into static sprites; other equipped items
         * are tracked by id but never shown.
         */
        private val allowedPaperDollCustomisation =
            ObjectSet<PaperDollType>().apply {
                add(PaperDollType.HAIR)
                add(PaperDollType.CAP)
                add(PaperDollType.BEAK)
                add(PaperDollType.BEARD)
                add(PaperDollType.GLASSES)
            }
    }
}
