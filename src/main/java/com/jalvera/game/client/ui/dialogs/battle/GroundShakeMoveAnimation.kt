/*
 * Plays one quake for all four cases, our hit, enemy hit and both misses, and varies only which
 * image flashes, if any. The shake and flash are scene2d actions, so they play over the next
 * frames while these methods return at once.
 */
package com.jalvera.game.client.ui.dialogs.battle

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Action
import com.badlogic.gdx.scenes.scene2d.actions.Actions.color
import com.badlogic.gdx.scenes.scene2d.actions.Actions.delay
import com.badlogic.gdx.scenes.scene2d.actions.Actions.moveBy
import com.badlogic.gdx.scenes.scene2d.actions.Actions.sequence
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Table

/**
 * The Ground type's animation: the whole field quakes, both sides shaking sideways, and a hit
 * target flashes gray. It needs no sprite sheet.
 */
class GroundShakeMoveAnimation : MoveAnimation {

    override fun ourAttack(context: BattleScreenContext, effectiveness: MoveEffectiveness, totalHits: Int) {
        // When a substitute is up, the substitute image flashes in place of the Pokemon behind it.
        val image = if (context.enemySideSubstitute.isSubstituting()) context.enemySideSubstitute.substituteImage!! else context.enemyPokemonImage
        quake(context, image)
    }

    override fun enemyAttack(context: BattleScreenContext, effectiveness: MoveEffectiveness, totalHits: Int) {
        val image = if (context.ourSideSubstitute.isSubstituting()) context.ourSideSubstitute.substituteImage!! else context.ourPokemonImage
        quake(context, image)
    }

    override fun ourAttackMissed(context: BattleScreenContext) {
        quake(context, null)
    }

    override fun enemyAttackMissed(context: BattleScreenContext) {
        quake(context, null)
    }

    /**
     * Both tables shake for about half a second and end where they started; the battle waits on
     * their actions. A missed move shakes the field but leaves the target's colour alone.
     */
    private fun quake(context: BattleScreenContext, hitImage: Image?) {
        shake(context.ourTable)
        shake(context.enemyTable)
        // The flash takes 0.1 + 0.1 + 0.2 + 0.1 = 0.5 s and ends on WHITE, the untinted colour, so
        // the image looks as before.
        hitImage?.addAction(
            sequence(
                delay(0.1f),
                color(Color.GRAY, 0.1f),
                delay(0.2f),
                color(Color.WHITE, 0.1f)
            )
        )
        playSound(context, soundPrefix = "earth_4")
    }

    private fun shake(table: Table) {
        // Each table gets a new action, because one scene2d action instance can be attached to
        // only one actor.
        table.addAction(shakeAction())
    }

    /**
     * The offsets sum to 8 - 16 + 16 - 16 + 16 - 8 = 0 and the durations to 0.05 + 4 * 0.1 + 0.05
     * = 0.5 s; each swing reaches 8 pixels either side of the start.
     */
    private fun shakeAction(): Action = sequence(
        moveBy(8f, 0f, 0.05f),
        moveBy(-16f, 0f, 0.1f),
        moveBy(16f, 0f, 0.1f),
        moveBy(-16f, 0f, 0.1f),
        moveBy(16f, 0f, 0.1f),
        moveBy(-8f, 0f, 0.05f)
    )
}
