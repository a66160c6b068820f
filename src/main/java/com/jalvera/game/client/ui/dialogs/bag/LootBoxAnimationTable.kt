package com.jalvera.game.client.ui.dialogs.bag

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.math.Interpolation
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction
import com.badlogic.gdx.scenes.scene2d.ui.Container
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.utils.Align
import com.kotcrab.vis.ui.widget.VisImage
import com.kotcrab.vis.ui.widget.VisLabel
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.ItemMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.LootBoxItem
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.LootBoxOpenedRewardMessage
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2.RewardStack
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2.RewardType
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.ui.dialogs.ItemUIUtils
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.UIUtils
import com.jalvera.game.client.util.getNinePatchRegion
import com.jalvera.game.client.util.getRegion
import com.jalvera.game.client.util.toPBOLabel
import com.jalvera.game.client.util.V2UI
import kotlin.math.cos
import kotlin.math.sin

/**
 * The secondary constructors are the only entry points. The chest id comes from the opened box's
 * item for loot-box messages, and is always TREASURE_CHEST_ID for V2 treasure rewards. It drives
 * colors, particles and sprites throughout.
 */
class LootBoxAnimationTable private constructor(
    private val message: LootBoxOpenedRewardMessage,
    private val closingAction: Runnable,
    private val chestItemId: Int
) : VisTable() {

    /** Track if animation has finished (for tap-to-close) */
    private var animationFinished = false

    /** Track if chest has been opened (prevents duplicate texture swap from state recovery) */
    private var chestOpened = false

    /**
     * Track if a click is currently being processed to absorb concurrent interactions.
     */
    internal var isProcessingClick = false

    /** Track particle effect actors for cleanup and state recovery */
    internal val effectActors = mutableListOf<VisImage>()

    /** Track reward item tables for state recovery */
    private val rewardItems = mutableListOf<VisTable>()

    /** Cached drawables for performance */
    private val closedChestDrawable: TextureRegionDrawable = loadClosedChestDrawable(chestItemId)
    private val openChestDrawable: TextureRegionDrawable = loadOpenChestDrawable(chestItemId)

    /** References for state manipulation */
    internal lateinit var closedChest: VisImage
    private lateinit var tapToCloseHint: VisLabel

    /**
     * Constructor for loot box reward messages.
     *
     * Creates a loot box opening animation with chest opening, item burst effects,
     * and tap-to-close interaction.
     *
     * @param message The reward message containing items to display
     * @param closingAction Callback to execute when the table closes
     */
    constructor(message: LootBoxOpenedRewardMessage, closingAction: Runnable) : this(
        message,
        closingAction,
        message.boxWhichWasOpenedLatestQuantity.itemId,
    )

    /**
     * Constructor for V2 NetworkProtocol treasure rewards (supports cash and items).
     *
     * Internally converts V2 RewardStack messages into V1 LootBoxOpenedRewardMessage.
     * CASH rewards are represented as itemId=-2 (CASH_REWARD_ID).
     * ITEM rewards are represented as their actual itemId.
     *
     * @param treasureRewards List of V2 reward stacks (REWARD_CASH or REWARD_ITEM)
     * @param closingAction Callback to execute when the table closes
     */
    constructor(treasureRewards: List<RewardStack>, closingAction: Runnable) : this(
        createSyntheticTreasureMessage(treasureRewards),
        closingAction,
        -1
    )

    companion object {
        /**
         * Synthetic chest ID for treasure chest system (V2 NetworkProtocol).
         * Uses the platinum chest sprite.
         */
        const val TREASURE_CHEST_ID = -1

        /**
         * Synthetic item ID for cash rewards.
         * When this ID appears in LootBoxItem, display "$X" instead of item icon.
         */
        const val CASH_REWARD_ID = -2

        /**
         * Factory method to convert V2 treasure rewards into V1 LootBoxOpenedRewardMessage protobuf.
         *
         * CASH rewards are represented as LootBoxItem with itemId=-2 and the reward quantity.
         * All other rewards are represented as LootBoxItem with their actual itemId.
         *
         * @param treasureRewards List of V2 reward stacks
         * @return LootBoxOpenedRewardMessage compatible with V1 rendering system
         */
        private fun createSyntheticTreasureMessage(treasureRewards: List<RewardStack>): LootBoxOpenedRewardMessage {
            // This check only catches an empty input list. If every entry is a REWARD_ITEM without
            // an itemId, the built message still has no rewards, and the init block then throws
            // IllegalArgumentException instead.
            require(treasureRewards.isNotEmpty()) { "Cannot create treasure animation with empty rewards list" }

            // Treasure chest itemMessage (uses synthetic chest ID)
            val syntheticChestItem = ItemMessage.newBuilder()
                .setItemId(TREASURE_CHEST_ID)
                .setQuantity(1)
                .build()

            // Convert each V2 reward to LootBoxItem
            val lootBoxItems = treasureRewards.mapNotNull { reward: RewardStack ->
                if (reward.type == RewardType.REWARD_CASH) {
                    // Cash rewards use synthetic item ID -2
                    LootBoxItem.newBuilder()
                        .setItemId(CASH_REWARD_ID)
                        .setQuantityAdded(reward.quantity)
                        .build()
                } else {
                    // Item rewards use their actual itemId
                    if (!reward.hasItemId()) {
                        // Returning null here drops the reward through mapNotNull. Because of
                        // this, the displayed card count can be lower than treasureRewards.size.
                        Gdx.app.error("LootBoxAnimationTable", "REWARD_ITEM type missing itemId (protobuf validation failed). Skipping reward.")
                        null
                    } else {
                        LootBoxItem.newBuilder()
                            .setItemId(reward.itemId)
                            .setQuantityAdded(reward.quantity)
                            .build()
                    }
                }
            }

            // The chest item (id -1, quantity 1) goes into the same field the primary
            // constructor's callers read. The -1 passed as chestItemId therefore matches it.
            return LootBoxOpenedRewardMessage.newBuilder()
                .setBoxWhichWasOpenedLatestQuantity(syntheticChestItem)
                .addAllRewards(lootBoxItems)
                .build()
        }

        // These caches live in the companion, so they are shared by every instance for the life of
        // the process. An id that is not mapped still gets its own entry, pointing at the default
        // sprite.
        private val cachedClosedDrawables: MutableMap<Int, TextureRegionDrawable> = mutableMapOf()
        private val cachedOpenDrawables: MutableMap<Int, TextureRegionDrawable> = mutableMapOf()

        /**
         * Maps chest itemId to its rarity or visual color for lightning effects.
         * Purely UI color mapping - do not use for business logic.
         */
        fun getChestRarityColor(itemId: Int): Color = when (itemId) {
            -1 -> Color(0.2f, 0.6f, 0.9f, 1f) // Treasure chest (cool ocean blue)
            // Each call builds a new Color. The WHITE fallback is the shared constant, so callers
            // that change the result must cpy() it first, as createItemCard and createScreenFlash
            // do.
            854 -> Color(0.2f, 0.6f, 0.8f, 1f) // EruspionEgg (ocean blue)
            824 -> Color(1.0f, 0.55f, 0.0f, 1f) // PaintedChest (orange)
            825 -> Color(0.54f, 0.17f, 0.89f, 1f) // PaintedChestToxic (purple)
            826 -> Color(0.20f, 0.12f, 0.39f, 1f) // PaintedChestLavaChest (dark)
            880 -> Color(1.0f, 1.0f, 0.6f, 1f) // (light yellow)
            881 -> Color(1.0f, 0.75f, 0.8f, 1f) // (pink)
            882 -> Color(0.68f, 0.85f, 0.9f, 1f) // (light blue)
            1166 -> Color(1.0f, 0.6f, 0.0f, 1f) // BronzeChest (orange)
            1167 -> Color(1.0f, 0.27f, 0.0f, 1f) // SilverChest (dark orange)
            1168 -> Color(1.0f, 0.84f, 0.0f, 1f) // GoldChest (gold)
            1170 -> Color(0.0f, 0.75f, 1.0f, 1f) // CashChest (sky blue)
            1171 -> Color(0.0f, 0.81f, 0.82f, 1f) // CrystalChest (turquoise)
            1174 -> Color(0.5f, 0.0f, 1.0f, 1f) // AbyssalChest (purple)
            1822 -> Color(1.0f, 0.55f, 0.0f, 1f) // BattleChest (orange)
            1830 -> Color(1.0f, 0.65f, 0f, 1f) // BattleChestPreUI (orange)
            2191 -> Color(0.29f, 0.0f, 0.51f, 1f) // EternalGuardianChest (indigo/purple)
            2662 -> Color(0.41f, 0.41f, 0.41f, 1f) // AbyssalGraveChest (dim gray)
            2695 -> Color(0.73f, 0.33f, 0.83f, 1f) // SummerWorldboss (medium orchid purple)
            2762 -> Color(0.13f, 0.55f, 0.13f, 1f) // ForgottenChestOfSwordacus (forest green)
            2764 -> Color(1.0f, 0.84f, 0.0f, 1f) // ForgottenChestOfSwordacusOpen (gold)
            2763 -> Color(0.75f, 0.75f, 0.75f, 1f) // ForgottenChestOfSwordacusOpen2 (silver)
            2812 -> Color(0.86f, 0.08f, 0.24f, 1f) // PainOfTheOldSleeper (crimson)
            3393 -> Color(0.0f, 1.0f, 1.0f, 1f) // SnowChest (bright cyan/ice blue)
            3636 -> Color(0.86f, 0.86f, 0.86f, 1f) // LanternofBiome (light gray)
            3394 -> Color(0.12f, 0.57f, 1.0f, 1f) // FrostfallBlade (dodger blue)
            4081 -> Color(0.4f, 0.26f, 0.13f, 1f) // EvilBunnyChest (brown)
            3264 -> Color(1.0f, 0.5f, 0.31f, 1f) // HalloweenBlade (coral)
            3424 -> Color(0.25f, 0.88f, 0.82f, 1f) // HalloweenShadows (turquoise)
            3997 -> Color(0.88f, 0.15f, 0.15f, 1f) // ChestBody (crimson)
            4084 -> Color(0.90f, 0.90f, 0.98f, 1f) // FestiveResearchChest (icy white-blue)
            3443 -> Color(0.82f, 0.82f, 0.82f, 1f) // FestiveChest (silver)
            3265 -> Color(0.94f, 0.5f, 0.5f, 1f) // SakuraBlade (light coral)
            3266 -> Color(1.0f, 0.73f, 0.06f, 1f) // SakuraIceCandy (golden)
            4090 -> Color(0.86f, 0.08f, 0.24f, 1f) // CherryChest (crimson)
            else -> Color.WHITE // Default (unmapped chests)
        }

        /**
         * Multi-colored chests use random colors from a palette for their particles
         * instead of a single rarity color.
         */
        private fun isMultiColoredChest(chestItemId: Int): Boolean = when (chestItemId) {
            -1 -> true // Treasure chest (gradient: ocean blue, cyan, turquoise, sky blue, light cyan)
            // This set must stay in step with the ids listed in getColorPalette. An id listed here
            // but not there falls through to a single-color palette.
            824 -> true // Painted Chest
            825 -> true // Painted Chest Toxic
            826 -> true // Painted Chest Lava Chest
            1822 -> true // Battle Chest
            1830 -> true // Battle Chest with UI At Death
            2191 -> true // Eternal Guardian Chest
            2695 -> true // Summer Worldboss
            3636 -> true // LanternofBiome
            else -> false
        }

        /**
         * Returns true if this is a Halloween-themed chest (its translated name contains "Halloween")
         * that should use skull particles.
         */
        private fun isHalloweenChest(chestItemId: Int): Boolean {
            // The treasure chest has no item entry, so the name lookup is skipped for it.
            if (chestItemId == TREASURE_CHEST_ID) {
                return false
            }
            // The !! throws a NullPointerException for any chest id whose translated name is null.
            // It runs during particle creation, inside the chest-open action.
            val itemName = ItemUIUtils.getTranslatedReadableName(chestItemId)!!
            return itemName.contains("Halloween", ignoreCase = true)
        }

        /**
         * Returns the base color palette for multi-colored particle effects.
         */
        private fun getColorPalette(chestItemId: Int): List<Color> = when (chestItemId) {
            -1 -> listOf(
                Color(0.2f, 0.6f, 0.9f, 1f), // Ocean blue
                Color(0f, 1f, 1f, 1f), // Cyan
                Color(0.25f, 0.88f, 0.82f, 1f), // Turquoise
                Color(0.53f, 0.81f, 0.98f, 1f), // Sky blue
                Color(0.49f, 0.98f, 1f, 1f) // Light cyan
            )

            // These are the same ids as in isMultiColoredChest. Adding a chest there without
            // adding it here makes it pick randomly from a one-element list.
            824, 825, 826, 1822, 1830,
            2191, 2695, 3636 -> listOf( // Other multi-colored chests
                Color(1f, 0.27f, 0f, 1f), // Orange-red
                Color(0.5f, 1f, 0f, 1f), // Spooky green
                Color(0.8f, 0f, 1f, 1f), // Purple
                Color(0.6f, 0f, 0f, 1f), // Dark red
                Color(0.8f, 1f, 0f, 1f), // Sickly yellow-green
                Color(1f, 0f, 0.8f, 1f) // Pink/magenta accent
            )

            else -> listOf(getChestRarityColor(chestItemId))
        }

        /**
         * Creates burst particle effects for loot box opening animation.
         *
         * Creates 16 particles in a circular burst pattern with randomized paths,
         * scales, and rotations. Particles fly outward from center and fade out.
         *
         * Multi-colored chests pick a random palette color per particle; Halloween chests
         * use skull particles that live 0.5s longer.
         *
         * @param chestItemId The chest item ID to determine particle appearance
         * @param centerX Center X position for burst
         * @param centerY Center Y position for burst
         * @return List of particle actors to be added to the stage
         */
        fun createBurstParticles(chestItemId: Int, centerX: Float, centerY: Float): List<VisImage> {
            val particles = mutableListOf<VisImage>()
            val particleCount = 16

            // Check if this is a multi-colored chest
            val isMultiColored = isMultiColoredChest(chestItemId)

            // Get color palette: multi-palette for special chests, single rarity color for others
            val colorPalette = if (isMultiColored) {
                getColorPalette(chestItemId)
            } else {
                // Non-multi chests never reach getColorPalette. Index 0 is always the rarity color
                // (WHITE for unmapped ids).
                listOf(getChestRarityColor(chestItemId))
            }

            // Halloween chests use skull particles
            val particleDrawable = if (isHalloweenChest(chestItemId)) {
                // The Halloween check compares translated text, so which chests get skulls can
                // depend on the active locale.
                V2UI.COMMON_ATLAS.getRegion("Skull")
            } else {
                V2UI.COMMON_ATLAS.getRegion("StarFilledIconWhite")
            }

            for (i in 0 until particleCount) {
                val particle = VisImage(particleDrawable)
                particle.setOrigin(Align.center)

                // Varied size
                val particleSize = (if (i % 3 == 0) 20f else if (i % 2 == 0) 15f else 12f) + (Math.random() * 4).toFloat()
                particle.setSize(particleSize, particleSize)

                if (isMultiColored) {
                    // Multi-colored chests: random color from palette
                    val randomColor = colorPalette[(Math.random() * colorPalette.size).toInt()].cpy()
                    particle.color = randomColor
                } else {
                    // Single-rarity chests: slight alpha variation (0.9–1.0)
                    val baseColor = colorPalette[0].cpy()
                    // This alpha is only the start value. The fadeOut later in the action takes it
                    // to 0.
                    baseColor.a = (Math.random() * 0.1).toFloat() + 0.9f
                    particle.color = baseColor
                }

                // Start at center
                particle.setPosition(centerX - particleSize / 2f, centerY - particleSize / 2f)

                // Randomized burst pattern (added slight angle variation)
                val baseAngle = (i.toFloat() / particleCount) * 360f
                // The base angles are 22.5° apart (360/16), so ±10° jitter never lets neighbors
                // swap order. For example, i=4 has base 90° and lands between 80° and 100°.
                val angleVariation = (Math.random() * 20 - 10).toFloat() // ±10 degrees
                val angle = Math.toRadians((baseAngle + angleVariation).toDouble())
                // The targets are relative offsets for moveBy, not absolute positions. At 90° and
                // distance 100 the particle moves (0, 100).
                val distance = 60f + (Math.random() * 50).toFloat() // Varied distance: 60-110
                val targetX = (Math.cos(angle) * distance).toFloat()
                val targetY = (Math.sin(angle) * distance).toFloat()

                // Varied death time: 0.6-0.9 seconds (+0.5s for Halloween chests)
                val baseDuration = (0.6f + (Math.random() * 0.3).toFloat())
                // This repeats the translated-name lookup for every particle. The result is the
                // same on every pass of the loop.
                val duration = if (isHalloweenChest(chestItemId)) {
                    baseDuration + 0.5f
                } else {
                    baseDuration
                }

                // The full turn matches the move duration, so each particle makes exactly one
                // rotation in a random direction.
                val rotationDirection = if (Math.random() > 0.5) 360f else -360f

                // The two scale steps add up to exactly duration (0.1 + duration − 0.1). Since
                // duration is at least 0.6, the shrink step is never zero or negative. The fade
                // takes the second half of the lifetime.
                val action = Actions.parallel(
                    Actions.moveBy(targetX, targetY, duration, Interpolation.pow3Out),
                    Actions.sequence(
                        Actions.scaleTo(1.3f, 1.3f, 0.1f, Interpolation.pow2Out),
                        Actions.scaleTo(0f, 0f, duration - 0.1f, Interpolation.pow2In)
                    ),
                    Actions.rotateBy(rotationDirection, duration),
                    Actions.sequence(
                        Actions.delay(duration * 0.5f),
                        Actions.fadeOut(duration * 0.5f)
                    )
                )
                // removeActor detaches the particle when its animation ends. The instance's
                // effectActors list still holds the reference until it is cleared.
                particle.addAction(
                    Actions.sequence(
                        action,
                        Actions.removeActor()
                    )
                )

                // These particles are not yet on any stage. The caller must add them, and their
                // positions are in the coordinates of the parent they are added to.
                particles.add(particle)
            }
            return particles
        }

        /**
         * Overload for V2 treasure particles (uses solid color instead of chest-based rarity).
         *
         * Always uses star particles (not Halloween skulls) and creates 16 particles
         * with slight transparency variation and randomized burst patterns.
         *
         * @param color The solid color for all particles
         * @param centerX Center X position for burst
         * @param centerY Center Y position for burst
         * @return List of particle actors to be added to the stage
         */
        fun createBurstParticles(color: Color, centerX: Float, centerY: Float): List<VisImage> {
            val particles = mutableListOf<VisImage>()
            val particleCount = 16

            // Always use star particles
            val particleDrawable = V2UI.COMMON_ATLAS.getRegion("StarFilledIconWhite")

            for (i in 0 until particleCount) {
                val particle = VisImage(particleDrawable)
                particle.setOrigin(Align.center)

                // Varied size
                val particleSize = (if (i % 3 == 0) 20f else if (i % 2 == 0) 15f else 12f) + (Math.random() * 4).toFloat()
                particle.setSize(particleSize, particleSize)

                // Transparency: 90-100% alpha (high base + slight variation)
                val baseAlpha = 0.9f + (Math.random() * 0.1).toFloat() // 0.9–1.0 (slight variation within narrow range)
                // No extra change is applied, so the alpha stays in 0.9–1.0.
                val finalAlpha = baseAlpha
                val tintedColor = color.cpy()
                tintedColor.a = finalAlpha
                particle.color = tintedColor

                // Start at center
                particle.setPosition(centerX - particleSize / 2f, centerY - particleSize / 2f)

                // Randomized burst pattern
                val baseAngle = (i.toFloat() / particleCount.toFloat()) * 360f
                val angleVariation = (Math.random() * 20 - 10).toFloat() // ±10 degrees
                val angle = Math.toRadians((baseAngle + angleVariation).toDouble())
                val distance = 60f + (Math.random() * 50).toFloat() // Varied distance: 60-110
                val targetX = (Math.cos(angle) * distance).toFloat()
                val targetY = (Math.sin(angle) * distance).toFloat()

                // Varied death time: 0.6-0.9 seconds
                val duration = 0.6f + (Math.random() * 0.3).toFloat()

                // Standard rotation
                val rotationDirection = if (Math.random() > 0.5) 360f else -360f

                // Smooth movement
                val action = Actions.parallel(
                    Actions.moveBy(targetX, targetY, duration, Interpolation.pow3Out),
                    Actions.sequence(
                        Actions.scaleTo(1.3f, 1.3f, 0.1f, Interpolation.pow2Out),
                        Actions.scaleTo(0f, 0f, duration - 0.1f, Interpolation.pow2In)
                    ),
                    Actions.rotateBy(rotationDirection, duration),
                    Actions.sequence(
                        Actions.delay(duration * 0.4f),
                        Actions.fadeOut(duration * 0.6f)
                    )
                )
                particle.addAction(
                    Actions.sequence(
                        action,
                        Actions.removeActor()
                    )
                )

                particles.add(particle)
            }
            return particles
        }

        /**
         * Creates screen flash effect for loot box opening animation.
         *
         * Creates a semi-transparent white flash that fades out quickly.
         * Tinted with the chest's rarity color for visual feedback.
         *
         * @param width Screen width
         * @param height Screen height
         * @param rarityColor Color to tint the flash
         * @return VisImage flash actor to be added to the stage
         */
        fun createScreenFlash(width: Float, height: Float, rarityColor: Color): VisImage {
            val flash = VisImage(TextureRegionDrawable(V2UI.WHITE_PIXEL))
            flash.setSize(width, height)
            val flashColor = rarityColor.cpy()
            // Halfway to white softens the tint. For example, (0.2, 0.6, 0.9) becomes (0.6, 0.8,
            // 0.95) before alpha is forced to 0.25.
            flashColor.lerp(Color.WHITE, 0.5f)
            flashColor.a = 0.25f
            flash.color = flashColor

            // fadeOut goes from the current 0.25 alpha to 0. After 0.3s the flash removes itself.
            flash.addAction(
                Actions.sequence(
                    Actions.fadeOut(0.3f, Interpolation.pow2Out),
                    Actions.removeActor()
                )
            )
            return flash
        }

        /**
         * Loads closed chest sprite for specific chest type.
         * Direct PNGs preserve native appearance (e.g., gold chest stays gold).
         *
         * Cached by chestItemId to avoid redundant texture loads.
         */
        private fun loadClosedChestDrawable(chestItemId: Int): TextureRegionDrawable =
            cachedClosedDrawables.getOrPut(chestItemId) {
                when (chestItemId) {
                    // The treasure chest and id 1169 share the platinum textures, so both map to
                    // the same file but get separate cache entries.
                    TREASURE_CHEST_ID -> TextureRegionDrawable(UIUtils.loadAndCacheDirectInternalTexture("assets/chest/platinum_chest_closed.png"))
                    1166 -> TextureRegionDrawable(UIUtils.loadAndCacheDirectInternalTexture("assets/chest/bronze_chest_closed.png"))
                    1167 -> TextureRegionDrawable(UIUtils.loadAndCacheDirectInternalTexture("assets/chest/silver_chest_closed.png"))
                    1168 -> TextureRegionDrawable(UIUtils.loadAndCacheDirectInternalTexture("assets/chest/gold_chest_closed.png"))
                    1169 -> TextureRegionDrawable(UIUtils.loadAndCacheDirectInternalTexture("assets/chest/platinum_chest_closed.png"))
                    else -> {
                        // This logs only on the first miss for an id. Later calls are served from
                        // the cache without logging.
                        Gdx.app.log("LootBoxAnimationTable", "Unmapped chest ID $chestItemId, using default chest sprite")
                        TextureRegionDrawable(UIUtils.loadAndCacheDirectInternalTexture("assets/chest/default_chest_closed.png"))
                    }
                }
            }

        /**
         * Loads open chest sprite for specific chest type.
         * Direct PNGs preserve native appearance (e.g., gold chest stays gold).
         *
         * Cached by chestItemId to avoid redundant texture loads.
         */
        private fun loadOpenChestDrawable(chestItemId: Int): TextureRegionDrawable =
            cachedOpenDrawables.getOrPut(chestItemId) {
                when (chestItemId) {
                    TREASURE_CHEST_ID -> TextureRegionDrawable(UIUtils.loadAndCacheDirectInternalTexture("assets/chest/platinum_chest_open.png"))
                    1166 -> TextureRegionDrawable(UIUtils.loadAndCacheDirectInternalTexture("assets/chest/bronze_chest_open.png"))
                    1167 -> TextureRegionDrawable(UIUtils.loadAndCacheDirectInternalTexture("assets/chest/silver_chest_open.png"))
                    1168 -> TextureRegionDrawable(UIUtils.loadAndCacheDirectInternalTexture("assets/chest/gold_chest_open.png"))
                    1169 -> TextureRegionDrawable(UIUtils.loadAndCacheDirectInternalTexture("assets/chest/platinum_chest_open.png"))
                    else -> {
                        Gdx.app.log("LootBoxAnimationTable", "Unmapped chest ID $chestItemId, using default chest sprite")
                        TextureRegionDrawable(UIUtils.loadAndCacheDirectInternalTexture("assets/chest/default_chest_open.png"))
                    }
                }
            }
    }

    /**
     * Creates item card with proper sizing and styling.
     * Handles both regular items and CASH_REWARD_ID (displays "$X" for cash).
     *
     * Visual design:
     * - Semi-transparent outer glow + border + dark content background
     * - Accent color bar matching chest rarity/color
     * - Item tooltip
     */
    private fun createItemCard(itemId: Int, quantity: Int): VisTable {
        // Handle cash rewards separately
        if (itemId == CASH_REWARD_ID) {
            // Cash cards skip the item icon, name and tooltip lookups, which need a real item id.
            return createCashCard(quantity)
        }

        val itemCard = VisTable()
        itemCard.setOrigin(Align.center)

        // Get chest color for rarity/glow effects
        val cardBaseColor = getChestRarityColor(chestItemId).cpy()

        // Outer glow effect
        val outerGlowColor = cardBaseColor.cpy()
        outerGlowColor.a = 0.15f // Subtle outer glow
        // The outer glow is the card's own background, and pad(3f) leaves that 3px band visible
        // around the border.
        itemCard.setBackground(TextureRegionDrawable(V2UI.WHITE_PIXEL).tint(outerGlowColor))
        itemCard.pad(3f)

        // Border container
        val borderContainer = VisTable()
        borderContainer.setBackground(V2UI.COMMON_ATLAS.getNinePatchRegion("textinput"))
        borderContainer.pad(2f)

        // Main content with dark background for strong contrast
        val content = VisTable()
        content.setBackground(
            TextureRegionDrawable(V2UI.WHITE_PIXEL).tint(
                Color(0f, 0f, 0f, 0.75f) // 75% dark background
            )
        )
        content.pad(8f)

        // Add colored accent bar at top
        val accentColor = cardBaseColor.cpy()
        accentColor.a = 0.8f // 80% opacity for vibrant accent
        val accentBar = VisImage(
            TextureRegionDrawable(V2UI.WHITE_PIXEL)
                .tint(accentColor)
        )
        // fillX stretches the bar to the content width, which the fixed 100px name cell sets.
        content.add(accentBar).height(3f).fillX().center().row()

        // Item icon
        val icon = VisImage(ItemUIUtils.getItemIcon(itemId))
        val iconContainer = Container<Actor>(icon)
        content.add(iconContainer).size(40f, 40f).center().padTop(4f).row()

        // Item name - centered and constrained
        val name = ItemUIUtils.getTranslatedReadableName(itemId)
        val nameLabel = name.toPBOLabel(
            "assets/ui/font/Tauri-Regular.ttf",
            (12f).toInt(), Color.WHITE
        )
        nameLabel.setWrap(true)
        nameLabel.setAlignment(Align.center)
        // The fixed 100×36 cell keeps every card the same size regardless of name length. This
        // matters because row layout adds up the packed widths.
        content.add(nameLabel).width(100f).height(36f).padTop(4f).center().row()

        // Quantity badge - semi-transparent dark background for visibility
        val qtyBadge = VisTable()
        qtyBadge.setBackground(
            TextureRegionDrawable(V2UI.WHITE_PIXEL).tint(
                Color(0f, 0f, 0f, 0.5f) // 50% black background
            )
        )
        qtyBadge.pad(2f, 8f, 2f, 8f)

        // For example, quantity 3 shows "x3".
        val qtyLabel = "x$quantity".toPBOLabel(
            "assets/ui/font/Tauri-Regular.ttf",
            (14f).toInt(), Color.WHITE
        )
        qtyBadge.add(qtyLabel)
        content.add(qtyBadge).padTop(4f).center()

        borderContainer.add(content).expand().fill()
        itemCard.add(borderContainer).expand().fill()
        ItemUIUtils.addItemTooltip(itemId, itemCard)
        // pack() gives the card its preferred size here. The burst and row layouts read width and
        // height before the card is ever on a stage.
        itemCard.pack()
        return itemCard
    }

    /**
     * Creates cash reward display card matching item card style.
     * Shows "Cash" name and "$X" as quantity.
     */
    private fun createCashCard(quantity: Int): VisTable {
        val itemCard = VisTable()
        itemCard.setOrigin(Align.center)

        // Ocean blue color for cash rewards
        val cashBaseColor = Color(0.2f, 0.6f, 0.9f, 1f) // Ocean blue

        // Outer glow effect (matches item card style)
        val outerGlowColor = cashBaseColor.cpy()
        outerGlowColor.a = 0.15f
        itemCard.setBackground(TextureRegionDrawable(V2UI.WHITE_PIXEL).tint(outerGlowColor))
        itemCard.pad(3f)

        // Border container
        val borderContainer = VisTable()
        borderContainer.setBackground(V2UI.COMMON_ATLAS.getNinePatchRegion("textinput"))
        borderContainer.pad(2f)

        // Main content with dark background
        val content = VisTable()
        content.setBackground(
            TextureRegionDrawable(V2UI.WHITE_PIXEL).tint(
                Color(0f, 0f, 0f, 0.75f)
            )
        )
        content.pad(8f)

        // Accent bar
        val accentColor = cashBaseColor.cpy()
        accentColor.a = 0.8f
        val accentBar = VisImage(TextureRegionDrawable(V2UI.WHITE_PIXEL).tint(accentColor))
        content.add(accentBar).height(3f).fillX().center().row()

        // Coin icon from COMMON_ATLAS
        val coinIcon = VisImage(V2UI.COMMON_ATLAS.getRegion("Coins"))
        val iconContainer = Container<Actor>(coinIcon)
        content.add(iconContainer).size(40f, 40f).center().padTop(4f).row()

        // "Cash" label
        val nameLabel = LocaleService.COMMON.get("treasure.reward.cash").toPBOLabel(
            "assets/ui/font/Tauri-Regular.ttf", 12, Color.WHITE
        )
        nameLabel.setWrap(true)
        nameLabel.setAlignment(Align.center)
        content.add(nameLabel).width(100f).height(36f).padTop(4f).center().row()

        // Quantity with $ prefix
        val qtyBadge = VisTable()
        qtyBadge.setBackground(TextureRegionDrawable(V2UI.WHITE_PIXEL).tint(Color(0f, 0f, 0f, 0.5f)))
        qtyBadge.pad(2f, 8f, 2f, 8f)
        // "$$quantity" is a literal '$' followed by the value, so 250 shows "$250".
        val qtyLabel = "$$quantity".toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 14, Color(1f, 0.84f, 0f, 1f)) // Gold color
        qtyBadge.add(qtyLabel)
        content.add(qtyBadge).padTop(4f).center()

        borderContainer.add(content).expand().fill()
        itemCard.add(borderContainer).expand().fill()
        itemCard.pack()
        return itemCard
    }

    /**
     * The init block runs after the property initializers. The drawable caches are therefore
     * already filled when the chest image is built.
     */
    init {
        // Validate early so the animation is never built without rewards
        if (message.rewardsList.isEmpty()) {
            throw IllegalArgumentException("Cannot create LootBoxAnimationTable with empty rewards list (chest ID: $chestItemId)")
        }

        // Create closed chest sprite at half scale
        closedChest = VisImage(closedChestDrawable)
        // scaleBy(-0.5f) from the default 1 leaves scale 0.5. The pulse in layer 2 returns to
        // exactly this value.
        closedChest.scaleBy(-0.5f) // Shrink by 50% using scaleBy()
        closedChest.setOrigin(Align.center)

        // Pre-create reward item actors
        message.rewardsList.forEach { itemMessage: LootBoxItem ->
            val itemCard = createItemCard(itemMessage.itemId, itemMessage.quantityAdded)
            // The cards start transparent and at half scale. burstItemsToCircle fades them in and
            // scales them to 1.
            itemCard.color.a = 0f // Start invisible
            itemCard.setScale(0.5f)
            itemCard.setOrigin(Align.center)
            rewardItems.add(itemCard)
        }

        // Pre-create tap-to-close hint label (Fredoka font for playful feel)
        tapToCloseHint = UIUtils.getLabel(
            LocaleService.COMMON.get("tap_to_close"),
            "assets/ui/font/fredoka_speech.fnt",
            Color.WHITE
        )
        tapToCloseHint.color.a = 0f // Start invisible
        tapToCloseHint.setAlignment(Align.center)

        // Build multilayered animation action
        val rarityColor = getChestRarityColor(chestItemId)
        // The color is copied before any action runs, so layer 2 can restore the chest's untinted
        // color.
        val originalColor = closedChest.color.cpy()
        // Each shake cycle has net zero movement (+10 −10 −10 +10) and net zero rotation (+30 −15
        // −30 +15), so the chest ends where it started. The three cycles take 0.6s and the pulse
        // takes 0.5s, so the open step runs about 1.1s after attach.
        val shakeAction = SequenceAction(
            // Layer 1: Wobble attention-grab (3 quick shakes)
            Actions.repeat(
                3,
                SequenceAction(
                    Actions.parallel(Actions.moveBy(10f, 0f, 0.05f, Interpolation.smooth), Actions.rotateBy(30f, 0.05f, Interpolation.smooth)),
                    Actions.parallel(Actions.moveBy(-10f, 0f, 0.05f, Interpolation.smooth), Actions.rotateBy(-15f, 0.05f, Interpolation.smooth)),
                    Actions.parallel(Actions.moveBy(-10f, 0f, 0.05f, Interpolation.smooth), Actions.rotateBy(-30f, 0.05f, Interpolation.smooth)),
                    Actions.parallel(Actions.moveBy(10f, 0f, 0.05f, Interpolation.smooth), Actions.rotateBy(15f, 0.05f, Interpolation.smooth))
                )
            ),
            // Layer 2: Lightning effect with rarity color (0.25s pulse to 0.55 scale)
            Actions.parallel(
                Actions.sequence(
                    Actions.scaleTo(0.55f, 0.55f, 0.25f, Interpolation.smooth), // Pulse out
                    Actions.scaleTo(0.5f, 0.5f, 0.25f, Interpolation.smooth) // Pulse back
                ),
                Actions.sequence(
                    Actions.color(rarityColor, 0.25f, Interpolation.smooth), // Rarity color
                    Actions.color(originalColor, 0.25f, Interpolation.smooth) // Return to original
                )
            ),
            // Layer 3: Swap texture, play sound, trigger effects
            Actions.run {
                // This block runs only once the shake finishes. chestOpened tells skipToFinalState
                // whether the sprite swap still has to happen.
                ClientModule.getSoundManager().playChestOpenedSound()
                closedChest.setDrawable(openChestDrawable)
                chestOpened = true

                // Get chest center for particle burst
                val chestX = closedChest.x + closedChest.width / 2
                val chestY = closedChest.y + closedChest.height / 2

                // Create and add particle effects
                val particles = createBurstParticles(chestItemId, chestX, chestY)
                particles.forEach {
                    addActor(it)
                    effectActors.add(it)
                }

                // Screen flash effect (tinted with rarity color)
                val flash = createScreenFlash(width, height, rarityColor)
                addActor(flash)
                effectActors.add(flash)

                // Add pre-created reward items to stage (will animate out)
                rewardItems.forEach { addActor(it) }

                // Add tap-to-close hint to stage (positioned at bottom, fade in later)
                addActor(tapToCloseHint)

                // Position hint at bottom center
                tapToCloseHint.setPosition((width - tapToCloseHint.width) / 2, 20f)

                // Calculate final line position
                val finalLineY = chestY + 150f // 150px above chest center

                // Animate burst → settle to line → show hint
                addAction(
                    Actions.sequence(
                        Actions.delay(0.4f), // Pause after chest opening before bursting

                        // Phase 2: Burst items from center to burst positions (staggered)
                        Actions.run { burstItemsToCircle(chestX, chestY) },

                        // Hold burst animation (let player see items)
                        Actions.delay(1.5f), // 1500ms at burst position

                        // Phase 3: Settle from burst to final line position
                        Actions.run { settleItemsToFinalPosition(chestX, finalLineY) },

                        // Phase 4: Show tap-to-close hint after settle completes
                        Actions.delay(1f), // Wait for settle animation (0.6s + stagger)
                        Actions.run {
                            showTapToCloseHint()
                            // Only after this line does a click close the table. Earlier clicks
                            // take the fast-forward branch.
                            animationFinished = true // Enable tap-to-close
                        }
                    )
                )
            }
        )

        // Apply shake action to chest and center it in table
        closedChest.addAction(shakeAction)
        // The chest is the only laid-out cell. Particles, flash, cards and hint are added with
        // addActor and positioned by hand.
        add(closedChest).expand().center()

        // Add click listener for tap-to-close functionality
        touchable = Touchable.enabled
        // One listener covers the whole table, so a tap anywhere on it closes or fast-forwards the
        // animation.
        addListener(object : ClickListener() {
            override fun clicked(event: InputEvent, x: Float, y: Float) {
                // Guard against concurrent clicks (rapid clicking protection)
                if (isProcessingClick) return
                // In the closing branch this flag is never reset. After the table is removed, any
                // further clicks are ignored.
                isProcessingClick = true

                if (animationFinished) {
                    // Animation done - close immediately
                    this@LootBoxAnimationTable.remove()
                    closingAction.run()
                } else {
                    // Animation in progress - fast-forward to final state
                    // Clear only the chest's shake animation
                    closedChest.clearActions()
                    // Clear all table actions (including delayed burst/settle) to prevent orphaned animations
                    this@LootBoxAnimationTable.clearActions()

                    // Remove all effect actors immediately (don't wait for their lifecycle)
                    effectActors.forEach { actor ->
                        actor.clearActions()
                        actor.remove()
                    }
                    effectActors.clear()

                    // Calculate final positions
                    val chestX = closedChest.x + closedChest.width / 2
                    val chestY = closedChest.y + closedChest.height / 2
                    // This 150px offset must match the one used in the open action. If they
                    // differ, a skipped animation ends in a different place than a played one.
                    val finalLineY = chestY + 150f

                    // Skip to final state synchronously
                    skipToFinalState(chestX, finalLineY)

                    // Enable tap-to-close
                    animationFinished = true

                    // Reset processing flag after fast-forward completes
                    isProcessingClick = false
                }
            }
        })

        pack()
    }

    /**
     * Burst items OUTWARD in a vertical arc pattern above chest.
     * Phase 2 of animation: items fan out from center to burst positions.
     *
     * Animation sequence per item:
     * 1. Start at chest center (invisible, scaled 0.5)
     * 2. Fade in + scale to 1.2
     * 3. Burst to arc position above chest
     * 4. Settle to normal scale (1.0)
     *
     * Arc layout: items positioned in vertical arc (like fireworks)
     * - Items fan upward from chest center
     * - 120px radius above chest
     * - Evenly distributed across 180° arc
     * - Staggered by 0.12s for explosion effect
     */
    private fun burstItemsToCircle(centerX: Float, centerY: Float) {
        // Vertical arc pattern: items fly outward from chest (like firework explosion)
        val burstRadius = 120f

        // Distribute items evenly in 180° arc above chest (from left to right)
        val arcStartAngle = Math.PI // Start at 180° (left)
        val arcEndAngle = 0.0 // End at 0° (right)
        val totalAngle = arcStartAngle - arcEndAngle // 180° arc
        // Dividing by size+1 keeps items off the arc's two ends. For example, 3 items give a 45°
        // step and land at 135°, 90° and 45°. A single item sits at 90°, straight above the chest.
        val angleStep = totalAngle / (rewardItems.size + 1) // +1 for padding

        rewardItems.forEachIndexed { index, itemActor ->
            // Calculate target position on circle (evenly distributed)
            val angle = arcStartAngle - (index + 1) * angleStep
            // The targets are absolute coordinates in the table. They are converted to the card's
            // lower-left corner in moveTo below.
            val targetX = centerX + (burstRadius * cos(angle)).toFloat()
            val targetY = centerY + (burstRadius * sin(angle)).toFloat()

            // Start position: center of chest, invisible, scaled down
            itemActor.setPosition(centerX - itemActor.width / 2f, centerY - itemActor.height / 2f)

            // Staggered burst animation
            itemActor.addAction(
                Actions.sequence(
                    Actions.delay(index * 0.12f), // Stagger
                    Actions.run { ClientModule.getSoundManager().playItemPopoutSound() }, // Play popout sound for burst effect
                    Actions.parallel(
                        // Burst to arc position
                        Actions.moveTo(
                            targetX - itemActor.width / 2f,
                            targetY - itemActor.height / 2f,
                            0.6f,
                            Interpolation.swingOut // Fine, elegant curve for bursts (not Elastic)
                        ),
                        // Scale up → settle
                        Actions.sequence(
                            Actions.scaleTo(1.2f, 1.2f, 0.3f, Interpolation.swingOut), // Fine settle with swingOut
                            Actions.scaleTo(1.0f, 1.0f, 0.3f, Interpolation.smooth) // Back to normal smooth
                        ),
                        // Half spin (180°)
                        Actions.rotateBy(180f, 0.6f),
                        // Fade in
                        Actions.fadeIn(0.3f)
                    )
                )
            )
        }
    }

    /**
     * Animate items from burst positions to settle in FINAL line position.
     * Phase 3 of animation: smooth transition from burst to resting line.
     *
     * Items animate with bounceOut easing and rotate back to 0°.
     *
     * Animation per item:
     * 1. Move from burst position to calculated row position
     * 2. Bounce settle (0.6s)
     * 3. Rotation back to 0° for polished look
     *
     * @param centerX X coordinate of chest center
     * @param finalY Y coordinate where all items settle (150px above chest center)
     */
    private fun settleItemsToFinalPosition(centerX: Float, finalY: Float) {
        // Calculate row position: items line up horizontally at finalY
        val spacing = 10f
        var rowWidth = 0f
        // Spacing is added after every item, including the last. The row's midpoint therefore sits
        // spacing/2 left of centerX. For example, two 100px cards give rowWidth 220 and span
        // centerX−110 to centerX+100.
        rewardItems.forEach { rowWidth += it.width + spacing }
        var currentX = centerX - rowWidth / 2

        rewardItems.forEachIndexed { i, itemActor ->
            // Move to line + rotation settle
            itemActor.addAction(
                Actions.sequence(
                    Actions.delay(i * 0.08f), // Stagger
                    Actions.parallel(
                        Actions.moveTo(
                            currentX,
                            finalY,
                            0.6f,
                            Interpolation.bounceOut
                        ),
                        Actions.rotateTo(
                            0f,
                            0.3f,
                            Interpolation.smooth
                        )
                    )
                )
            )

            // Move to next position in line
            currentX += itemActor.width + spacing
        }
    }

    /**
     * Show "Tap to close!" hint text with pulse effect.
     * Fades in and starts continuous alpha pulse loop to draw player attention.
     */
    private fun showTapToCloseHint() {
        // Fade in hint quickly
        tapToCloseHint.addAction(
            Actions.sequence(
                Actions.fadeIn(0.3f),
                // Start continuous pulse effect (wave)
                Actions.forever(
                    Actions.sequence(
                        Actions.alpha(0.7f, 1.0f, Interpolation.smooth), // Pulse down
                        Actions.alpha(1.0f, 1.0f, Interpolation.smooth) // Pulse up
                    )
                )
            )
        )
    }

    /**
     * Skip animation to final state (fast-forward click handler).
     * Shows all items at final positions, completes hierarchy validation synchronously,
     * and enables close.
     *
     * Hierarchy validation runs before positions are calculated so measured widths are used.
     *
     * @param centerX Final center X position of chest
     * @param finalY Final Y position for the item row
     */
    internal fun skipToFinalState(centerX: Float, finalY: Float) {
        // Clear all in-flight animations
        clearActions()
        // Clearing the chest's actions also drops the pending open step. From here on, only this
        // method sets up the sprite and the cards.
        closedChest.clearActions()
        // Clear rotation from shake animation
        closedChest.rotation = 0f

        // Force synchronous hierarchy validation BEFORE position calculation
        invalidateHierarchy()
        // Validation must come before the widths below are read. Otherwise the row may be laid out
        // with sizes that are out of date.
        validate()

        // Swap to open chest if not already done
        if (!chestOpened) {
            closedChest.setDrawable(openChestDrawable)
            chestOpened = true
        }

        // Clear and remove effect actors (prevents orphaned animations)
        effectActors.forEach { actor ->
            actor.clearActions()
            actor.remove()
        }
        effectActors.clear() // Clear list to prevent stale references

        // Ensure all reward actors are in the hierarchy
        rewardItems.forEach { item ->
            if (item.parent == null) {
                addActor(item)
            }
        }

        // Re-add hint if missing
        if (tapToCloseHint.parent == null) {
            // The hint is positioned here only when it was missing. If the open step already added
            // it, it keeps the position set there.
            addActor(tapToCloseHint)
            // Position at bottom center with table width
            tapToCloseHint.setPosition((this.width - tapToCloseHint.width) / 2, 20f)
        }

        // Reset reward items to final visible state
        rewardItems.forEach { actor: VisTable ->
            actor.clearActions()
            // Clearing each card's actions stops the staggered burst and settle moves, so nothing
            // moves a card after it is placed below.
            actor.color.a = 1f
            actor.setScale(1f)
            // Explicitly clear rotation left over from burst animations
            actor.rotation = 0f
        }

        // Position items the same way as settleItemsToFinalPosition()
        val spacing = 10f
        var totalWidth = 0f
        rewardItems.forEach { item ->
            totalWidth += item.width + spacing
        }

        // Center items around centerX
        var startX = centerX - totalWidth / 2
        // This must use the same formula as settleItemsToFinalPosition, trailing spacing included,
        // so that skipped and played animations end in the same layout.
        rewardItems.forEach { item ->
            item.setPosition(startX, finalY)
            startX += item.width + spacing
        }

        // Reset hint to final visible state
        tapToCloseHint.clearActions()
        // Clearing the hint's actions removes the pulse as well. A skipped animation shows a
        // steady, fully opaque hint.
        tapToCloseHint.color.a = 1f
    }

    override fun setStage(stage: Stage?) {
        super.setStage(stage)
        if (stage != null) {
            // This centers the table using the size set by pack() in init. It runs each time the
            // table is attached to a stage, and does nothing on detach (null).
            setPosition((stage.width - width) / 2, (stage.height - height) / 2)
        }
    }
}
