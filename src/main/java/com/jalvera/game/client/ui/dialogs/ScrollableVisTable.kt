/*
 * Base table whose subclasses implement focusScroll for a given Stage.
 */
package com.jalvera.game.client.ui.dialogs

import com.badlogic.gdx.scenes.scene2d.Stage
import com.kotcrab.vis.ui.widget.VisTable

abstract class ScrollableVisTable : VisTable() {
    abstract fun focusScroll(stage: Stage)
}
