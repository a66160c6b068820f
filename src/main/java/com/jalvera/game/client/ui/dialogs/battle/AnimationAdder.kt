/*
 * Maps battle move names to animation objects and plays them on a battle screen. Hard-coded
 * entries in moveByName are loaded first, and init() then adds or replaces one entry per row from
 * four CSV files under assets/move_animations. Each play method first scans moveByName for a key
 * set that contains the move name. If none matches, it falls back to the animation registered for
 * the move's type in animationsByType. init() also records whether the animation folder looks
 * tampered with, which logToServerIfTampered() later reports, so init() must run first.
 */
package com.jalvera.game.client.ui.dialogs.battle

import com.badlogic.gdx.Gdx
import com.jalvera.common.data.PokemonType
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.ClientSideExceptionMessage
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.MiscStatusType
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Type
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.newBuilder
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.ui.dialogs.MoveUIUtils
import org.apache.commons.csv.CSVFormat
import org.apache.commons.csv.CSVRecord

object AnimationAdder {

    /**
     * Set only by init(), so it stays false until init() runs and logToServerIfTampered() reports
     * nothing before then.
     */
    private var animationsTamperedWith = false

    /**
     * Scale used when a CSV row's scale is blank, missing or unparsable; the type fallbacks in
     * animationsByType also pass their scales in this same argument position.
     */
    val DEFAULT_IMAGE_SCALE = 1f
    private val statusEffectAnimationService = StatusEffectAnimationService()

    /**
     * Names of the files found in the animation folder, kept only for the tamper report. A set
     * ignores repeated names, so calling init() again adds nothing new, and it stays empty when
     * the folder can't be listed.
     */
    private var filesInFolder = mutableSetOf<String>()

    /**
     * Loads the four CSV files in a fixed order, each keyed by its header row. A row stores its
     * animation under setOf(moveName). A move named again in a later file replaces the earlier
     * value, and one matching a hard-coded single-name key replaces that value too. A non-numeric
     * row or column, or a missing column other than scale, throws out of init() and leaves the
     * files after it unread.
     */
    fun init() {
        animationsTamperedWith = isFolderTampered()

        Gdx.files.internal("assets/move_animations/move_animations.csv").read().reader().use { reader ->
            val records: Iterable<CSVRecord> = CSVFormat.EXCEL.withFirstRecordAsHeader().withSkipHeaderRecord().parse(reader)

            for (record: CSVRecord in records) {
                // The same row, column and sound columns are read in all four files; only the
                // animation class built from them differs.
                val moveName = record.get("moveName")
                val assetName = record.get("assetPrefix")
                val row = record.get("row").toInt()
                val column = record.get("column").toInt()
                val sound = record.get("sound")
                val scale = getScaleBy(record)
                // In a LinkedHashMap, replacing an existing key keeps that key's first position,
                // so lookup order is unchanged. A name that also sits inside a multi-name
                // hard-coded set, such as "Agility", is never reached by lookups, because that
                // earlier set matches first.
                moveByName[setOf(moveName)] = DrawEffectOverEnemyAnimation(assetName, row, column, scale, sound = sound)
            }
        }

        Gdx.files.internal("assets/move_animations/pokemon_traverse_animation.csv").read().reader().use { reader ->
            val records: Iterable<CSVRecord> = CSVFormat.EXCEL.withFirstRecordAsHeader().withSkipHeaderRecord().parse(reader)

            for (record: CSVRecord in records) {
                val moveName = record.get("moveName")
                val assetName = record.get("assetPrefix")
                val row = record.get("row").toInt()
                val column = record.get("column").toInt()
                val sound = record.get("sound")
                // This file has no scale column, so these animations are built without a scale
                // argument.
                moveByName[setOf(moveName)] = MovePlayerToEnemyAttackAnimation(assetName, row, column, sound = sound)
            }
        }

        Gdx.files.internal("assets/move_animations/traverse_move_animations.csv").read().reader().use { reader ->
            val records: Iterable<CSVRecord> = CSVFormat.EXCEL.withFirstRecordAsHeader().withSkipHeaderRecord().parse(reader)

            for (record: CSVRecord in records) {
                val moveName = record.get("moveName")
                val assetName = record.get("assetPrefix")
                val row = record.get("row").toInt()
                val column = record.get("column").toInt()
                val sound = record.get("sound")
                moveByName[setOf(moveName)] = TraversalAttackAnimation(assetName, row, column, sound = sound)
            }
        }

        Gdx.files.internal("assets/move_animations/move_animations_with_background.csv").read().reader().use { reader ->
            val records: Iterable<CSVRecord> = CSVFormat.EXCEL.withFirstRecordAsHeader().withSkipHeaderRecord().parse(reader)

            for (record: CSVRecord in records) {
                val moveName = record.get("moveName")
                val assetName = record.get("assetPrefix")
                val row = record.get("row").toInt()
                val column = record.get("column").toInt()
                val sound = record.get("sound")

                val playerBackground = record.get("playerBackgroundImage")
                val enemyBackground = record.get("enemyBackgroundImage")
                val scale = getScaleBy(record)

                // valueOf throws IllegalArgumentException for any text that isn't an exact
                // constant name, including a blank cell. STATIC draws the effect over the enemy
                // with backgrounds, and every other constant uses the traversal variant.
                val animationType = BackgroundAnimationType.valueOf(record.get("animationType"))
                if (animationType == BackgroundAnimationType.STATIC) {
                    moveByName[setOf(moveName)] = DrawEffectOverEnemyWithBackgroundAnimation(assetName, playerBackground,
                        enemyBackground, row, column, scale, sound = sound)
                }
                else {
                    moveByName[setOf(moveName)] = TraversalAttackWithBackgroundAnimation(assetName, playerBackground,
                        enemyBackground, row, column, scale, sound = sound)
                }
            }
        }
    }

    /**
     * Reads the optional scale column without failing. A blank cell gives 1f, "1.5" gives 1.5f,
     * and "abc" throws NumberFormatException, so the catch also returns 1f. A file without a scale
     * header makes get throw IllegalArgumentException, which is caught the same way.
     */
    private fun getScaleBy(record: CSVRecord): Float {
        return try {
            if (record.get("scale").isNullOrBlank()) {
                DEFAULT_IMAGE_SCALE
            }
            else {
                record.get("scale").toFloat()
            }
        }
        catch (e: Exception) {
            DEFAULT_IMAGE_SCALE
        }
    }

    // Fewer than 200 files, or a folder that can't be listed, counts as tampered
    private fun isFolderTampered(): Boolean {
        val animationFolder = Gdx.files.internal("assets/move_animations/")
        return if (animationFolder.exists() && animationFolder.isDirectory) {
            // Listing happens before the size check, so the report still shows the contents of a
            // folder that has too few files.
            val files = animationFolder.list()
            filesInFolder.addAll(files.map { it.name() })
            files.size < 200
        } else true
    }

    /**
     * Uses the same two-step lookup as the other move methods: it takes the first key set in
     * insertion order that holds the exact, case-sensitive name, and otherwise uses the move's
     * type. If the type has no entry in animationsByType, the safe call plays nothing.
     */
    fun showEnemyAttackMissedAnimation(moveName: String, context: BattleScreenContext) {
        val moveAnimation = moveByName.entries.firstOrNull { it.key.contains(moveName) }?.value
        if (moveAnimation != null) {
            moveAnimation.enemyAttackMissed(context)
        }
        else {
            val type: PokemonType = MoveUIUtils.getMoveData(moveName).type
            animationsByType[type]?.enemyAttackMissed(context)
        }
    }

    /**
     * Status effects skip the move lookup entirely and go straight to the shared service.
     */
    fun showOurPokemonStatusEffectDamageAnimation(status: MiscStatusType, context: BattleScreenContext) {
        statusEffectAnimationService.drawStatusOnUs(status, context)
    }

    fun showEnemyPokemonStatusEffectDamageAnimation(status: MiscStatusType, context: BattleScreenContext) {
        statusEffectAnimationService.drawStatusOnEnemy(status, context)
    }

    fun showOurAttackMissedAnimation(moveName: String, context: BattleScreenContext) {
        val moveAnimation = moveByName.entries.firstOrNull { it.key.contains(moveName) }?.value
        if (moveAnimation != null) {
            moveAnimation.ourAttackMissed(context)
        }
        else {
            val type: PokemonType = MoveUIUtils.getMoveData(moveName).type
            animationsByType[type]?.ourAttackMissed(context)
        }
    }

    /**
     * totalHits reaches only the type fallback; a move found in moveByName is animated without it.
     * For example, with totalHits 3 an unmapped Fire move passes 3, but "Blaze Kick" does not.
     */
    fun animateOurAttack(moveName: String, effectiveness: MoveEffectiveness, context: BattleScreenContext, totalHits: Int = 1) {
        val moveAnimation = moveByName.entries.firstOrNull { it.key.contains(moveName) }?.value
        if (moveAnimation != null) {
            moveAnimation.ourAttack(context, effectiveness)
        }
        else {
            val type = MoveUIUtils.getMoveData(moveName).type
            animationsByType[type]?.ourAttack(context, effectiveness, totalHits)
        }
    }

    /**
     * Mirror of animateOurAttack for the enemy side, with the same lookup order and the same
     * handling of totalHits.
     */
    fun showEnemyAttack(moveName: String, effectiveness: MoveEffectiveness, context: BattleScreenContext, totalHits: Int = 1) {
        val moveAnimation = moveByName.entries.firstOrNull { it.key.contains(moveName) }?.value
        if (moveAnimation != null) {
            moveAnimation.enemyAttack(context, effectiveness)
        }
        else {
            val type: PokemonType = MoveUIUtils.getMoveData(moveName).type
            animationsByType[type]?.enemyAttack(context, effectiveness, totalHits)
        }
    }

    /**
     * Builds a new CatchAnimation per call and aims it at the substitute image while the enemy
     * side is substituting, otherwise at the enemy Pokémon image. The !! throws a
     * NullPointerException if substituting is reported while substituteImage is null.
     * afterAnimationCompletionTask is passed on unchanged.
     */
    fun showCatchSuccess(
        pokeballId: Int,
        afterAnimationCompletionTask: Runnable,
        context: ModernPokemonTable
    ) {
        val catchAnimation = CatchAnimation()
        val ourTable = context.ourTable
        val substituteImage = if (context.enemySideSubstitute.isSubstituting()) {
            context.enemySideSubstitute.substituteImage!!
        } else {
            context.enemyPokemonImage
        }
        catchAnimation.animateCatchSuccess(
            pokeballId, ourTable, substituteImage, context.moveEffectTable, afterAnimationCompletionTask
        )
    }

    /**
     * Same target selection as showCatchSuccess; only the CatchAnimation method called differs.
     */
    fun showCatchFailure(
        pokeballId: Int,
        afterAnimationCompletionTask: Runnable,
        context: ModernPokemonTable
    ) {
        val catchAnimation = CatchAnimation()
        val ourTable = context.ourTable
        val substituteImage = if (context.enemySideSubstitute.isSubstituting()) {
            context.enemySideSubstitute.substituteImage!!
        } else {
            context.enemyPokemonImage
        }
        catchAnimation.animateCatchFailure(
            pokeballId, ourTable, substituteImage, context.moveEffectTable, afterAnimationCompletionTask
        )
    }

    /**
     * Sends a ClientSideException message over TCP through the client network service. The message
     * names the app platform type and lists the folder contents joined by ", ", and the list is
     * empty when the folder couldn't be listed.
     */
    fun logToServerIfTampered() {
        if (animationsTamperedWith) {
            ClientModule.getNetworkService().sendTcp(
                newBuilder()
                    .setType(Type.ClientSideException)
                    .setClientSideExceptionMessage(
                        ClientSideExceptionMessage.newBuilder().setPlatform(Gdx.app.type.name).setMessage(
                            "Move animations have been tampered with! The folder looks like this: ${filesInFolder.joinToString(", ")}"
                        ).build()
                    ).build()
            )
        }
    }

    /**
     * Delegates to MoveAnimationImage.
     */
    fun disposeLargeTextures() {
        MoveAnimationImage.disposeAllBattleTextures()
    }

    /**
     * Fallback per move type, used only when no moveByName key contains the move name. Positional
     * arguments follow the assetName, row, column, scale order used by init(). Ground alone uses a
     * different animation class.
     */
    private val animationsByType: MutableMap<PokemonType, MoveAnimation> = mutableMapOf(
        PokemonType.Normal to DrawEffectOverEnemyAnimation("slash", 2, 5),
        PokemonType.Fire to DrawEffectOverEnemyAnimation("fire", 3, 5),
        PokemonType.Water to DrawEffectOverEnemyAnimation("water", 3, 5),
        PokemonType.Electric to DrawEffectOverEnemyAnimation("electric", 3, 5),
        PokemonType.Rock to DrawEffectOverEnemyAnimation("rock", 2, 5),
        PokemonType.Grass to DrawEffectOverEnemyAnimation("grass", 3, 5, -0.25f),
        PokemonType.Poison to DrawEffectOverEnemyAnimation("poison", 3, 5),
        PokemonType.Flying to DrawEffectOverEnemyAnimation("flying", 3, 5),
        PokemonType.Dragon to DrawEffectOverEnemyAnimation("dragon", 6, 5, 1f),
        PokemonType.Ice to DrawEffectOverEnemyAnimation("ice", 2, 5),
        PokemonType.Dark to DrawEffectOverEnemyAnimation("dark", 3, 5),
        PokemonType.Ghost to DrawEffectOverEnemyAnimation("ghost", 4, 5, sfxExtension = "wav"),
        PokemonType.Fairy to DrawEffectOverEnemyAnimation("fairy", 3, 5),
        PokemonType.Psychic to DrawEffectOverEnemyAnimation("psychic", 5, 5, sfxExtension = "wav"),
        PokemonType.Bug to DrawEffectOverEnemyAnimation("bug", 1, 5, sfxExtension = "wav"),
        PokemonType.Steel to DrawEffectOverEnemyAnimation("steel", 4, 5, sfxExtension = "mp3"),
        PokemonType.Fighting to DrawEffectOverEnemyAnimation("fight", 5, 5),
        PokemonType.Ground to GroundShakeMoveAnimation()
    )

    /**
     * Hard-coded animations, inserted before init() adds CSV rows, so they come first in lookup
     * order. The first two sets share one StatChangingAnimation each, built with true and false.
     * The set literal collapses the repeated "Work Up". "Work up" stays a separate entry because
     * contains compares exactly.
     */
    private val moveByName: MutableMap<Set<String>, MoveAnimation> = mutableMapOf(
        setOf("Barrier", "Swords Dance", "Bulk Up", "Coil", "Work Up",
            "Acid Armor", "Agility", "Nasty Plot", "Autotomize", "Quiver Dance", "Sharpen", "Amnesia", "Defense Curl",
            "Iron Defense", "Harden", "Dragon Dance", "Howl", "Defend Order", "Withdraw", "Cosmic Power", "Minimize",
            "Charge", "Meditate", "Cotton Guard", "Rock Polish", "Calm Mind", "Work up", "Tail Glow", "Hone Claws",
            "Double Team", "Work Up", "Shell Smash"
        ) to StatChangingAnimation(true, 6, 5, 0f),
        setOf("Leer", "Tail Whip", "Sweet Scent", "Fake Tears",
            "Sand Attack", "Growl", "Eerie Impulse", "Play Nice", "Smokescreen", "Screech", "Confide", "Metal Sound",
            "Noble Roar", "Cotton Spore", "String Shot", "Kinesis", "Charm", "Scary Face", "Tickle", "Feather Dance",
            "Flash"
        ) to StatChangingAnimation(false, 6, 5, 0f),
        setOf("Blaze Kick") to DrawEffectOverEnemyAnimation("blaze_kick", 1, 3, 1f, sound = "fire"),
        setOf("Aqua Jet") to DrawEffectOverEnemyAnimation("aqua_jet", 2, 5, 1f, sound = "water"),
        setOf("Air Slash") to DrawEffectOverEnemyAnimation("air_slash", 2, 5, sound = "flying"),
        setOf("Air Cutter") to DrawEffectOverEnemyAnimation("air_cutter", 1, 4, sound = "flying"),
        setOf("Bite") to DrawEffectOverEnemyAnimation("bite", 3, 5, sound = "dark"),
        setOf("Brutal Swing") to DrawEffectOverEnemyAnimation("brutal_swing", 3, 5, sound = "dark"),
        setOf("Drain Punch") to DrawEffectOverEnemyAnimation("drain_punch", 2, 5, sound = "fighting"),
        setOf("Thunder") to DrawEffectOverEnemyAnimation("thunder", 2, 5, sound = "thunder"),
        setOf("Ultra Burst") to DrawEffectOverEnemyAnimation("ultra_burst", 1, 5, sound = "ultra_burst_2"),
        setOf("Surging Strikes") to DrawEffectOverEnemyAnimation("surging_strikes", 4, 5, sound = "collapse"),
        setOf("Sunsteel Strike") to DrawEffectOverEnemyAnimation("sunsteel_strike", 5, 5, sound = "explosion_6"),
        setOf("Precipice Blades") to DrawEffectOverEnemyAnimation("precipice_blades", 2, 5, sound = "earth_4"),
        setOf("Fusion Bolt") to DrawEffectOverEnemyAnimation("fusion_bolt", 3, 5, sound = "bow_1"),
        setOf("Solar Blade") to DrawEffectOverEnemyAnimation("solar_blade", 1, 5, sound = "slash"),
        setOf("Hold Hands") to DrawEffectOverEnemyAnimation("hold_hands", 2, 5, sound = "lovely_kiss"),
        setOf("Land's Wrath") to DrawEffectOverEnemyAnimation("lands_wrath", 2, 5, sound = "fire"),
        setOf("Moongeist Beam") to DrawEffectOverEnemyAnimation("moongeist_beam", 1, 5, sound = "slash"),
        setOf("Dragon Darts") to DrawEffectOverEnemyAnimation("dragon_darts", 1, 3, sound = "slash"),
        setOf("Meteor Beam") to DrawEffectOverEnemyAnimation("meteor_beam", 3, 5, sound = "metronome"),
        setOf("Core Enforcer") to DrawEffectOverEnemyAnimation("core_enforcer", 2, 4, sound = "bow_1"),
        setOf("Tar Shot") to DrawEffectOverEnemyAnimation("tar_shot", 6, 5, sound = "throw"),
        setOf("Steel Roller") to DrawEffectOverEnemyAnimation("steel_roller", 1, 1,sound = "slash"),
        setOf("Scale Shot") to DrawEffectOverEnemyAnimation("scale_shot", 1, 5, sound = "throw"),
        setOf("Double Iron Bash") to DrawEffectOverEnemyAnimation("double_iron_bash", 1, 2, sound = "fight"),
        setOf("First Impression") to DrawEffectOverEnemyAnimation("first_impression", 1, 3, sound = "bug"),
        setOf("Fleur Cannon") to DrawEffectOverEnemyAnimation("fleur_cannon", 1, 5, sound = "explosion_6"),
        setOf("Doom Desire") to DrawEffectOverEnemyAnimation("doom_desire", 1, 3, sound = "slash"),
        setOf("Eerie Spell") to DrawEffectOverEnemyAnimation("eerie_spell", 6, 5, sound = "psychic"),
        setOf("Aura Wheel") to DrawEffectOverEnemyAnimation("aura_wheel", 3, 5, sound = "psychic"),
        setOf("Strange Beam") to DrawEffectOverEnemyAnimation("strange_beam", 1, 4, sound = "metronome"),
        setOf("Thunder Cage") to DrawEffectOverEnemyAnimation("thundercage", 2, 5, sound = "thunder"),
        setOf("Misty Explosion") to DrawEffectOverEnemyAnimation("misty_explosion", 3, 4, sound = "explosion_6"),
        setOf("U-turn") to UTurnAnimation("u_turn", 2, 5, sound = "bug")
    )
}
