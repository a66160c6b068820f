package com.jalvera.game.client.util

import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox
import com.kotcrab.vis.ui.VisUI

class V2UISelectBoxBuilderBoxNewScrollPane(
    private val selectBox: V2UISelectBoxBuilderBox,
    private val style: SelectBox.SelectBoxStyle,
    private val builder: V2UI.SelectBoxBuilder<*>) : SelectBox.SelectBoxScrollPane<Any>(selectBox) {

    override fun newList() = EllipsisList<Any>(VisUI.getSkin()).apply {
        this.setStyle(style.listStyle)
    }

    // The dropdown may be wider than the box itself, but never narrower.
    override fun show(stage: Stage) {
        // Sizing is applied after super.show so it overrides the width set there.
        super.show(stage)
        // Without a builder limit the dropdown matches the box width.
        val dropdownWidth = builder.maxDropdownWidth ?: selectBox.width
        // Pane and list get the same width so the list fills the pane.
        width = dropdownWidth.coerceAtLeast(selectBox.width)
        list.width = dropdownWidth.coerceAtLeast(selectBox.width)
    }
}
