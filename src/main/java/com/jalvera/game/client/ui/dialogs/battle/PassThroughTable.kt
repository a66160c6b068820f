/*
 * Makes a table that does not swallow input over its empty areas. When a hit test lands on nothing
 * or on the table itself, the same stage point is tested again so that an actor underneath can
 * receive the touch.
 */
package com.jalvera.game.client.ui.dialogs.battle

import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.Actor
import com.kotcrab.vis.ui.widget.VisTable

open class PassThroughTable : VisTable() {

    /**
     * Set only while the stage-level search runs. When the search reaches this table again, it
     * gets a plain hit result instead of recursing forever.
     */
    private var isSearching: Boolean = false
    /**
     * Reused for every conversion, so hit tests allocate no vectors.
     */
    private val tempCoords: Vector2 = Vector2()

    override fun hit(x: Float, y: Float, touchable: Boolean): Actor? {
        if (isSearching) {
            return super.hit(x, y, touchable)
        }

        val hit = super.hit(x, y, touchable)

        // Nothing or only this table itself was hit, so check if there's something else behind us.
        if ((hit == null || hit == this) && stage != null) {
            val stageCoords = localToStageCoordinates(tempCoords.set(x, y))
            isSearching = true
            val behindActor = stage.hit(stageCoords.x, stageCoords.y, touchable)
            isSearching = false
            // Discards the search result when it landed back on this table.
            if (behindActor != null && behindActor != this) {
                return behindActor
            }
        }
        return hit
    }
}
