/*
 * Defines the hooks a move animation implements: attack and miss callbacks for each side, which do
 * nothing by default. It also provides two shared helpers: a one-second fallback delay and a sound
 * lookup that tries several file extensions. Implementations override only the hooks they animate.
 */
package com.jalvera.game.client.ui.dialogs.battle

import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.jalvera.game.client.ui.dialogs.UIUtils

interface MoveAnimation {

    /**
     * Queues a one-second delay action on moveEffectTable; the other parameters do not affect the
     * result.
     */
    fun addArtificialDelayDueToMissingAssets(context: Table, effectiveness: Table, defenderImage: Image, moveEffectTable: Table) {
        // Just delay it so there is like a 1 secs of time
        moveEffectTable.addAction(
            Actions.sequence(
                Actions.delay(1f)
            )
        )
    }

    fun addArtificialDelayDueToMissingAssets(context: BattleScreenContext) {
        // While a substitute is active, the substitute image is used instead, and it must be
        // non-null at that point or the !! throws.
        val enemyPokemonImage: Image = if (context.enemySideSubstitute.isSubstituting()) {
            context.enemySideSubstitute.substituteImage!!
        } else {
            context.enemyPokemonImage
        }
        addArtificialDelayDueToMissingAssets(context.ourTable, context.enemyTable, enemyPokemonImage, context.moveEffectTable)
    }

    /**
     * Does nothing by default; totalHits defaults to a single hit.
     */
    fun ourAttack(context: BattleScreenContext, effectiveness: MoveEffectiveness, totalHits: Int = 1) {

    }

    fun enemyAttack(context: BattleScreenContext, effectiveness: MoveEffectiveness, totalHits: Int = 1) {

    }

    fun ourAttackMissed(context: BattleScreenContext) {

    }

    fun enemyAttackMissed(context: BattleScreenContext) {

    }

    /**
     * Plays the first file that exists, trying the requested extension, then mp3, then wav; if
     * none exists, no sound plays. For example, prefix "tackle" with the default tries tackle.ogg,
     * tackle.mp3, then tackle.wav. A null prefix yields the literal text "null" in the path.
     */
    fun playSound(context: BattleScreenContext, sfxExtension: String = "ogg", soundPrefix: String? = null) {
        // load sound from assets/move_animations/soundPrefix.sfxExtension, falling back to .mp3 and then .wav
        val sfxExtensionWithDot = "assets/move_animations/${soundPrefix}.${sfxExtension}"

        if (UIUtils.isInternalFilePresent(sfxExtensionWithDot)) {
            context.play(sfxExtensionWithDot)
        } else if (UIUtils.isInternalFilePresent("assets/move_animations/${soundPrefix}.mp3")) {
            context.play("assets/move_animations/${soundPrefix}.mp3")
        } else if (UIUtils.isInternalFilePresent("assets/move_animations/${soundPrefix}.wav")) {
            context.play("assets/move_animations/${soundPrefix}.wav")
        }
    }
}
