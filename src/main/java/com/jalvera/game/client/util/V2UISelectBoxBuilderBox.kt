/*
 * SelectBox whose dropdown is the custom scroll pane, which receives this box's style and builder
 * for width settings.
 */
package com.jalvera.game.client.util

import com.badlogic.gdx.scenes.scene2d.ui.SelectBox

class V2UISelectBoxBuilderBox(
    private val style: SelectBox.SelectBoxStyle,
    private val builder: V2UI.SelectBoxBuilder<*>): SelectBox<Any>(style) {

    override fun newScrollPane() = V2UISelectBoxBuilderBoxNewScrollPane(this, style, builder)
}
