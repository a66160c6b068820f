package com.jalvera.game.client.ui.dialogs.battle

import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.actions.Actions

class TouchAndShakeAnimation : MoveAnimation {
    override fun ourAttack(context: BattleScreenContext, effectiveness: MoveEffectiveness, totalHits: Int) {
        val ourInitialPosition = Vector2(context.ourTable.x, context.ourTable.y)
        // The enemy table's origin converted into the coordinate space of ourTable's parent, used as
        // the lunge target.
        val positionOfEnemyImageInStage = context.enemyTable.localToActorCoordinates(context.ourTable.parent, Vector2(0F, 0F))
        // Moves to the enemy and back over 0.1 s each; effectiveness and totalHits do not change
        // the motion.
        context.ourTable.addAction(
            Actions.sequence(
                Actions.moveTo(positionOfEnemyImageInStage.x, positionOfEnemyImageInStage.y, 0.1f),
                Actions.moveTo(ourInitialPosition.x, ourInitialPosition.y, 0.1f)
            )
        )
    }
}
