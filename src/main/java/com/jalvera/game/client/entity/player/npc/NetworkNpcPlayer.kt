/*
 * Represents a networked character or object on the client that walks tile by tile, draws itself
 * through a ClientNpcAnimation and shows a HUD. Directions from the server wait in
 * serverDirectionBuffer. When directionQueue is empty, one of them is expanded into pixel steps
 * there, and move() plays one step per call before checking position triggers. DefaultServerNpc
 * picks its animation and HUD from the sprite id, while DynamaxServerNpc turns movement off.
 * createServerNpc builds the right kind of NPC from an EnemyInitMessage by sprite id, and
 * createPickaxe builds the short-lived pickaxe effect.
 */
package com.jalvera.game.client.entity.player.npc

import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.utils.Array
import com.badlogic.gdx.utils.Queue
import com.jalvera.common.mining.PickaxeType
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Direction
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.EnemyInitMessage
import com.jalvera.game.client.entity.BasicPlayer
import com.jalvera.game.client.entity.MoodRequest
import com.jalvera.game.client.entity.Npc
import com.jalvera.game.client.entity.player.OurPlayer
import com.jalvera.game.client.entity.player.animation.AnimationFactory
import com.jalvera.game.client.entity.player.animation.ClientNpcAnimation
import com.jalvera.game.client.ui.widget.hud.HideableHUD
import com.jalvera.game.client.ui.widget.hud.WorldBossHUD
import com.jalvera.game.client.ui.widget.hud.createDynamaxHUD
import com.jalvera.game.client.ui.widget.hud.createNpcPlayerHUD


/**
 * An Npc representing a player on the network
 */
open class NetworkNpcPlayer(
    override val userName: String,
    override val databaseId: Long,
    override val position: Vector2,
    private val animateOnStatic: Boolean = false,
    override var facing: Direction,
    protected var animation: ClientNpcAnimation,
    internal val hud: HideableHUD,
    val spriteId: Int
) : Npc {
    private var moving = false
    private val triggerList = Array<NpcTrigger>()
    /**
     * Each entry is one step of animation.speed pixels. A step whose direction differs from facing
     * only turns the character and does not move it.
     */
    private val directionQueue = Queue<Direction>(4 * 4)
    /**
     * Raw server directions wait here until directionQueue is empty, so only one server move is
     * turned into steps at a time.
     */
    private val serverDirectionBuffer = Queue<Direction>(4 * 4)
    override fun getBaseSpriteId(): Int {
        return spriteId
    }


    /**
     * Called once per tick. A jump raises jumpOffsetY by 1 per tick until it reaches 16, spends
     * one tick clearing isJumping, then lowers it back to 0 by 1 per tick.
     */
    override fun move() {
       if( isJumping){
           if(jumpOffsetY < 16){
               jumpOffsetY++
           }else{
               isJumping = false
           }
       }else{
           if (jumpOffsetY > 0){
               jumpOffsetY--
           }
       }

        // Movement from the network
        if (directionQueue.size > 0) {
            moving = true

            val nextDir = directionQueue.removeFirst()
            // Position moves before facing is updated, so the first step in a new direction
            // changes facing without moving.
            incrementPositions(nextDir)
            // The number of steps still queued is passed along, so the animation knows whether
            // more movement follows.
            animation.update(nextDir, directionQueue.size)
            facing = nextDir
        } else {
            moving = false
            // No movement queued, do we have buffered movements from the server?
            if (serverDirectionBuffer.size > 0) {
                // Expands the next buffered server direction into steps, which start playing on
                // the following tick.
                queueMovement(serverDirectionBuffer.removeFirst())
            } else if (animateOnStatic) {
                // Cycles staticAnimationSize from 31 down to 0 and then restarts. For example, 32
                // becomes 31 on the first idle tick, and after a full cycle 0 is reset to 32 and
                // becomes 31 again.
                if ( staticAnimationSize == 0){
                    staticAnimationSize = 32
                }
                staticAnimationSize--
                animation.animateOnStatic(facing, staticAnimationSize)
            }
        }

        // Triggers are tested against the position after this tick's step. A trigger that returns
        // true fires once and is removed.
        val it = triggerList.iterator()
        while (it.hasNext()) {
            val item = it.next()
            if (item.trigger(position.x, position.y)) {
                it.remove()
            }
        }
    }

    override fun queueMovement(direction: Direction) {
        // Compares against the current facing, not the last queued direction. A turn adds a single
        // step that does not move.
        if (facing != direction) {
            directionQueue.addLast(direction)
        } else {
            // Adds enough steps to cover 32 pixels; for example, speed 4 gives 8 steps of 4 pixels
            // each.
            for (i in 0 until 32 / (animation.speed)) {
                directionQueue.addLast(direction)
            }
        }
    }

    fun addNpcTrigger(trigger: NpcTrigger) {
        triggerList.add(trigger)
    }

    fun updateSprite(spriteNum: Int) {
        // Rebuilds the animation for the new sprite while keeping the current facing.
        animation = AnimationFactory.forClientNpc(spriteNum, facing)
    }

    override fun positionHUDElements(gameCamera: OrthographicCamera) {
        hud.position(gameCamera, position, animation)
    }

    override fun queueServerMovement(direction: Direction) {
        // Movement from the server is buffered
        serverDirectionBuffer.addLast(direction)
    }

    override fun renderOnTop(batch: Batch, yPositionOfOurPlayer: Float) {
        // Every draw call adds the same jumpOffsetY, so the sprite, shadow and overlay rise
        // together during a jump.
        animation.renderOnTop(batch, position.x, position.y + jumpOffsetY, yPositionOfOurPlayer)
    }

    override fun showMood(moodRequest: MoodRequest) {
        hud.showMood(moodRequest)
    }

    private var isJumping = false
    private var jumpOffsetY = 0f

    override fun jump() {
        isJumping = true
    }

    // No actions required
    override fun npcInteracted(ourPlayer: OurPlayer) {}
    override fun npcInteractionOver() {}
    override fun renderShadow(batch: Batch) {
        animation.renderShadow(batch, position.x, position.y + jumpOffsetY)
    }
    override fun render(batch: Batch) = animation.render(batch, position.x, position.y + jumpOffsetY)

    override fun dispose() {
        animation.dispose()
        hud.dispose()
    }

    override fun zoomChanged(camera: OrthographicCamera) {
        hud.zoomChanged(camera)
    }

    private fun incrementPositions(nextDir: Direction) {
        when (nextDir) {
            Direction.DOWN -> if (facing == nextDir) {
                position.add(0f, -animation.speed.toFloat())
            }

            Direction.LEFT -> if (facing == nextDir) {
                position.add(-animation.speed.toFloat(), 0f)
            }

            Direction.RIGHT -> if (facing == nextDir) {
                position.add(animation.speed.toFloat(), 0f)
            }

            Direction.UP -> if (facing == nextDir) {
                position.add(0f, animation.speed.toFloat())
            }
        }
    }

    /**
     * Countdown for the idle animation. PickaxeNpc resets it and drives it from its own move().
     */
    protected var staticAnimationSize = 32

    /**
     * True while server directions are still waiting to be turned into steps.
     */
    fun hasServerMovement(): Boolean {
        return !serverDirectionBuffer.isEmpty
    }

    override fun toString(): String {
        return userName
    }

    override fun updateDrawName(enabled: Boolean) {
        hud.toggleHide(enabled)
    }

    /**
     * Animates while idle only when its sprite id is in SPRITES_TO_ANIMATE_ON_STATIC.
     */
    class DefaultServerNpc(
        userName: String,
        databaseId: Long,
        position: Vector2,
        facing: Direction,
        secondaryStage: Stage,
        baseSpriteId: Int,
        crewLogoId: Int?,
        camera: OrthographicCamera
    ) : NetworkNpcPlayer(
        userName, databaseId, position, SPRITES_TO_ANIMATE_ON_STATIC.contains(baseSpriteId), facing,
        AnimationFactory.forClientNpc(baseSpriteId, facing), createNpcPlayerHUD(userName, secondaryStage, crewLogoId, camera),
        baseSpriteId
    )

    class DynamaxServerNpc(
        userName: String,
        databaseId: Long,
        position: Vector2,
        facing: Direction,
        secondaryStage: Stage,
        baseSpriteId: Int,
        currentHp: Int,
        maxHp: Int,
        camera: OrthographicCamera
    ) : NetworkNpcPlayer(
        userName, databaseId, position, false, facing,
        AnimationFactory.forClientDynamaxNpc(baseSpriteId),  createDynamaxHUD(secondaryStage, currentHp, maxHp, camera),
        baseSpriteId
    ) {

        /**
         * Casts the HUD to WorldBossHUD, so this relies on the HUD given at construction being
         * one.
         */
        fun updateHp(changedHp: Int, hpAfterChange: Int) {
            (hud as WorldBossHUD).updateHpBar(changedHp, hpAfterChange)
        }

        /**
         * Because move() is replaced, this NPC never processes jumps, buffered server moves or
         * triggers.
         */
        override fun move() {
            // Dynamax Pokemon do not move
        }

        override fun queueMovement(direction: Direction) {
            // Dynamax Pokemon ignore movement commands
        }

    }
}


private val CHESTS = setOf(
        400, 401, 402
)

private const val TELEPORT_SPRITE_ID = 222
private const val BANK_SPRITE_ID = 164
private const val ONIX_SPRITE_ID = 232
private const val MISMAGIUS_SPRITE_ID = 122
private const val FROSLASS_SPRITE_ID = 478
private const val TENTACRUEL_SPRITE_ID = 233
private const val SHENRON_SPRITE_ID = 235
private const val LAPRAS_SPRITE_ID = 1546
private const val PELIPPER_SPRITE_ID = 262

private const val SUICUNE_SPRITE_ID = 263
private const val CHARIZARD_X_SPRITE_ID = 264
private const val ENTEI_SPRITE_ID = 265
private const val HOOH_SPRITE_ID = 269
private const val RAIKOU_SPRITE_ID = 271
private const val RAYQUAZA_SPRITE_ID = 273
private const val TENTACRUEL_SHINY_SPRITE_ID = 403
private const val POOCHEYANA_SPRITE_ID = 289
private const val DRAPION_SPRITE_ID = 278
private const val RADIOACTIVE_GYARADOS_ID = 404

private const val REAPER_SPRITE_ID = 407
private const val REAPER_LATIAS = 2699
private const val LATIOS = 381
private const val LATIAS = 380

private const val WINGULL = 441
private const val TYRANTRUM = 697
private const val WAILMER_SPRITE_ID = 296

/**
 * Sprite ids that createServerNpc turns into a MiningOreNpc instead of a DefaultServerNpc.
 */
private val ORE_SPRITES = setOf(500, 501, 502, 503, 504, 505, 467)
/**
 * All 26 ids from 837 to 862 inclusive. The set is public and is also merged into
 * SPRITES_TO_ANIMATE_ON_STATIC.
 */
val UNOWN_SPRITES = (837..862).toSet()

/**
 * Sprite ids that keep animating while standing still: the named ids, CHESTS, a further list of
 * ids and every UNOWN_SPRITES id.
 */
private val SPRITES_TO_ANIMATE_ON_STATIC = setOf(
            TELEPORT_SPRITE_ID, BANK_SPRITE_ID, ONIX_SPRITE_ID, MISMAGIUS_SPRITE_ID, FROSLASS_SPRITE_ID,
            TENTACRUEL_SPRITE_ID, SHENRON_SPRITE_ID, LAPRAS_SPRITE_ID, PELIPPER_SPRITE_ID,
            SUICUNE_SPRITE_ID, CHARIZARD_X_SPRITE_ID, ENTEI_SPRITE_ID, HOOH_SPRITE_ID, RAIKOU_SPRITE_ID,
            RAYQUAZA_SPRITE_ID, TENTACRUEL_SHINY_SPRITE_ID, POOCHEYANA_SPRITE_ID, DRAPION_SPRITE_ID,
            RADIOACTIVE_GYARADOS_ID, REAPER_SPRITE_ID, REAPER_LATIAS, LATIOS, LATIAS, WINGULL, TYRANTRUM
        ) + CHESTS + setOf(
            2476, 1293, 1333, 1334, 1335, 1336, 1485, 2422, 2519, 1257, 1254, 1260, 506, 1230, 1887, 2709, 1421,
            1263, 342, 346, 3374, 2533, 3444, 487, 3498, 4041, 698, 699, 363, 3181, 3180, 430, 1535, 1538, 1541,
            452, 461, 465, 489
        ) + UNOWN_SPRITES

fun createServerNpc(
    enemyInitMessage: EnemyInitMessage,
    secondaryStage: Stage,
    camera: OrthographicCamera,
): Npc {
    // Sprite ids below 1 are raised to 1, so 0 or -5 become 1. The ore check below still uses the
    // raw spriteNum.
    val baseSpriteId = enemyInitMessage.spriteNum.toDouble().coerceAtLeast(1.0).toInt()

    return if (ORE_SPRITES.contains(enemyInitMessage.spriteNum)) {
        MiningOreNpc(
            enemyInitMessage.userName, enemyInitMessage.id, Vector2(enemyInitMessage.posX.toFloat(), enemyInitMessage.poxY.toFloat()),
            enemyInitMessage.facing, secondaryStage, baseSpriteId, camera,
            AnimationFactory.forMiningOre(baseSpriteId, enemyInitMessage.facing)
        )
    } else {
        // crewLogoId is passed only when the message has that field set; otherwise the NPC gets
        // null.
        NetworkNpcPlayer.DefaultServerNpc(
            enemyInitMessage.userName, enemyInitMessage.id, Vector2(enemyInitMessage.posX.toFloat(), enemyInitMessage.poxY.toFloat()),
            enemyInitMessage.facing, secondaryStage, baseSpriteId, if (enemyInitMessage.hasCrewLogoId()) enemyInitMessage.crewLogoId else null, camera
        )
    }
}

@Suppress("MagicNumber")
fun createPickaxe(
    pickaxeItemId: Int, pickaxeSkinId: Int, owner: BasicPlayer, secondaryStage: Stage, camera: OrthographicCamera,
    removalTask: (PickaxeNpc) -> Unit
): PickaxeNpc {
    // A skin id of -1 means no skin, so the sprite comes from the pickaxe item type instead.
    val spriteToUse = if (pickaxeSkinId != -1) pickaxeSkinId else PickaxeType.getPickaxeSpriteByPickaxeItemId(pickaxeItemId)
    // The pickaxe gets an empty name and its owner's database id. Its position and facing are
    // taken from the owner.
    return PickaxeNpc(
        "", owner.databaseId, owner, secondaryStage, spriteToUse, camera,
        AnimationFactory.forPickaxe(spriteToUse, owner.facing), removalTask
    )
}
