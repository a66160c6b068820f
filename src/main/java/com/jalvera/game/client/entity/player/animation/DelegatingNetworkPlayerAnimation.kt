/*
 * Presents one player animation to callers while swapping the concrete animation underneath as the
 * player walks, runs, rides a bike, or mounts a land or surf mount. Most calls go straight to the
 * held animation. attachMount and setOnFoot dispose the held animation and build a replacement
 * through AnimationFactory when the kind changes. The animationType field records which kind is
 * held, and the casts in the lights, running and mount methods rely on it matching. The clothing
 * list, eyes, skin colour and last facing direction are kept so that each rebuilt animation looks
 * the same and faces the same way.
 */
package com.jalvera.game.client.entity.player.animation

import box2dLight.RayHandler
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.utils.ObjectSet
import com.jalvera.common.data.MountType
import com.jalvera.common.data.PaperDollType
import com.jalvera.common.mining.PickaxeType
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Direction
import com.jalvera.game.client.assets.data.MountDataWrapper
import com.jalvera.game.client.entity.player.sprite.StaticSprite
import com.jalvera.game.client.entity.player.sprite.StaticSpriteInfo
import com.jalvera.game.client.ui.dialogs.UIUtils

/**
 * clothItemIdList is the list passed in, and addPaperDoll and removePaperDoll edit it in place, so
 * each animation rebuilt later is created with the current clothing.
 */
class DelegatingNetworkPlayerAnimation(private val clothItemIdList: MutableList<Int>, private val eyesId: Int, private val skinColorId: Int, private var facing: Direction) : MountablePlayerAnimation {

    /**
     * Mount definitions keyed by mount sprite id, loaded when the instance is built; attachMount
     * throws when an id has no entry.
     */
    private val mountsData: MountDataWrapper = UIUtils.getAsset("mount", MountDataWrapper::class.java)

    private var playerAnimation: PlayerAnimation = AnimationFactory.onFootPlayerAnimation(clothItemIdList, eyesId, skinColorId, facing)
    /**
     * Must match the object held in playerAnimation: ON_FOOT means an OnFootNetworkPlayerAnimation
     * and CYCLE means a CyclingNetworkPlayerAnimation, or the casts below throw
     * ClassCastException.
     */
    private var animationType: AnimationType

    init {
        // Matches the on-foot animation created for playerAnimation above.
        animationType = AnimationType.ON_FOOT
    }

    override fun getHeight(): Float {
        return playerAnimation.getHeight()
    }

    override fun getWidth(): Float {
        return playerAnimation.getWidth()
    }

    /**
     * Stores the direction so that an animation rebuilt later starts out facing the same way.
     */
    override fun update(nextDirection: Direction, remainingStepsInBuffer: Int) {
        facing = nextDirection
        playerAnimation.update(nextDirection, remainingStepsInBuffer)
    }

    /**
     * Also updates facing, for the same reason as update.
     */
    override fun setIdleFrame(direction: Direction) {
        facing = direction
        playerAnimation.setIdleFrame(direction)
    }

    override fun getStaticSprite(): StaticSprite {
        return playerAnimation.getStaticSprite()
    }

    override fun jumpLedge() {
        playerAnimation.jumpLedge()
    }

    override fun usePickaxe(type: PickaxeType) {
        playerAnimation.usePickaxe(type)
    }

    override fun getAllowedCustomisationTypes(): ObjectSet<PaperDollType> {
        return playerAnimation.getAllowedCustomisationTypes()
    }

    /**
     * Only bike and mounted animations have a headlight, so on foot nothing happens. For MOUNT and
     * SURF, the type check skips the call if the held object is not a mounted animation.
     */
    override fun turnOnLights(rayHandler: RayHandler, position: Vector2, color: Color) {
        when (animationType) {
            AnimationType.CYCLE -> (playerAnimation as CyclingNetworkPlayerAnimation).turnOnHeadlight(rayHandler, position, color)
            AnimationType.MOUNT, AnimationType.SURF -> if (playerAnimation is MountedNetworkPlayerAnimation) {
                (playerAnimation as MountedNetworkPlayerAnimation).turnOnHeadlight(rayHandler, position, color)
            }
            else -> { }
        }
    }

    override fun turnOffLights() {
        when (animationType) {
            AnimationType.CYCLE -> (playerAnimation as CyclingNetworkPlayerAnimation).turnOffHeadlight()
            AnimationType.MOUNT, AnimationType.SURF -> if (playerAnimation is MountedNetworkPlayerAnimation) {
                (playerAnimation as MountedNetworkPlayerAnimation).turnOffHeadlight()
            }
            else -> { }
        }

    }

    override fun isOnBicycleMount(): Boolean {
        return animationType == AnimationType.CYCLE
    }

    override fun getSpeed(): Int {
        return playerAnimation.getSpeed()
    }

    override fun attachMount(mountSpriteId: Int) {
        // An unknown sprite id is treated as an error rather than ignored.
        val mountData = mountsData.mountDataMap[mountSpriteId] ?: throw IllegalStateException("No mount data for $mountSpriteId")
        // Shoes do not get their own animation; they make the on-foot animation run. From a bike
        // or mount, the player is first rebuilt on foot and then set running.
        if (mountData.mountType === MountType.SHOES) {
            if (animationType == AnimationType.ON_FOOT) {
                (playerAnimation as OnFootNetworkPlayerAnimation).setRunning()
            } else {
                playerAnimation.dispose()
                playerAnimation = AnimationFactory.onFootPlayerAnimation(clothItemIdList, eyesId, skinColorId, facing)
                (playerAnimation as OnFootNetworkPlayerAnimation).setRunning()
                animationType = AnimationType.ON_FOOT
            }
        } else if (playerAnimation is MountedNetworkPlayerAnimation && canReuseMountAnimation(mountData.mountType)) {
            (playerAnimation as MountedNetworkPlayerAnimation).changeMountSprites(mountData, mountData.mountType)
            // Example: while riding a land mount (MOUNT), attaching a surf mount keeps the same
            // object, swaps its sprites and sets SURF.
            animationType = when (mountData.mountType) {
                MountType.SURF_POKEMON -> AnimationType.SURF
                MountType.LAND_POKEMON -> AnimationType.MOUNT
                else -> animationType
            }
        } else {
            // Every other switch, such as bike to land mount or on foot to surf mount, disposes
            // the old animation before replacing it. dispose() only ever releases the animation
            // currently held.
            playerAnimation.dispose()
            when (mountData.mountType) {
                MountType.SURF_POKEMON -> {
                    animationType = AnimationType.SURF
                    playerAnimation = AnimationFactory.mountingNetworkPlayerAnimation(clothItemIdList, eyesId, skinColorId, facing, mountData, MountType.SURF_POKEMON)
                }
                MountType.LAND_POKEMON -> {
                    animationType = AnimationType.MOUNT
                    playerAnimation = AnimationFactory.mountingNetworkPlayerAnimation(clothItemIdList, eyesId, skinColorId, facing, mountData, MountType.LAND_POKEMON)
                }
                MountType.BIKE -> {
                    animationType = AnimationType.CYCLE
                    playerAnimation = AnimationFactory.cyclingNetworkPlayerAnimation(clothItemIdList, eyesId, skinColorId, facing, 1)
                }
                else -> throw IllegalStateException("No mount with type " + mountData.mountType)
            }
        }
    }

    // Switching between Pokémon mounts only swaps the mount sprites of the current animation
    private fun canReuseMountAnimation(newMountType: MountType?): Boolean {
        // True only when both the current animation and the new mount are of the land or surf
        // kind; a switch from the bike or from on foot always rebuilds.
        return (animationType == AnimationType.MOUNT && (newMountType == MountType.LAND_POKEMON || newMountType == MountType.SURF_POKEMON)
                || animationType == AnimationType.SURF && (newMountType == MountType.LAND_POKEMON || newMountType == MountType.SURF_POKEMON))
    }

    override fun setOnFoot() {
        // When already on foot, walk is called on the existing animation instead of building a new
        // one, which also undoes setRunning from shoes.
        if (animationType == AnimationType.ON_FOOT) {
            (playerAnimation as OnFootNetworkPlayerAnimation).walk()
        } else {
            playerAnimation.dispose()
            animationType = AnimationType.ON_FOOT
            playerAnimation = AnimationFactory.onFootPlayerAnimation(clothItemIdList, eyesId, skinColorId, facing)
        }
    }

    /**
     * Only the on-foot animation can run, so bike and mount animations always report false.
     */
    override fun isRunning(): Boolean {
        return if (animationType == AnimationType.ON_FOOT) {
            (playerAnimation as OnFootNetworkPlayerAnimation).isRunning
        } else false
    }

    override fun removePaperDoll(paperDollId: Int) {
        // Removes the first matching id from the shared list, so a later rebuild leaves it out,
        // and then removes it from the live animation too.
        clothItemIdList.remove(paperDollId)
        playerAnimation.removePaperDoll(paperDollId)
    }

    override fun addPaperDoll(paperDollId: Int) {
        // The id is added to the list as well, so a rebuilt animation keeps the new paper doll.
        clothItemIdList.add(paperDollId)
        playerAnimation.addPaperDoll(paperDollId)
    }

    override fun render(batch: Batch, positionX: Float, positionY: Float) {
        playerAnimation.render(batch, positionX, positionY)
    }

    override fun isLargeFrame(): Boolean {
        return playerAnimation.isLargeFrame
    }

    override fun getStaticSpriteInfo(): StaticSpriteInfo {
        return playerAnimation.getStaticSpriteInfo()
    }

    /**
     * Earlier animations were disposed when they were replaced, so only the current one is left to
     * release.
     */
    override fun dispose() {
        playerAnimation.dispose()
    }

    override fun animateOnStatic(nextDirection: Direction, remainingStepsInBuffer: Int) {
        playerAnimation.animateOnStatic(nextDirection, remainingStepsInBuffer)
    }
}
