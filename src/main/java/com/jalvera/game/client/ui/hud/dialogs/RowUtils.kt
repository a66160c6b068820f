/*
 * Helpers for ranked table rows. createRow lays out a row of centered, equal-width cells and
 * highlights the last extra column, and getCompetitionColorBasedOnIndex picks a color for a
 * position from rank thresholds.
 */
package com.jalvera.game.client.ui.hud.dialogs

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.utils.Align
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.game.client.util.getLabel

private val TABLE_HEADER_COLOR = Color(0.9f, 0.8f, 0.3f, 1f)  // Gold
private val ROW_COLOR = Color(0.95f, 0.95f, 0.95f, 1f)  // Off white
private val SPECIAL_COLOR = Color(0.4f, 0.7f, 1f, 1f)  // Light blue

/**
 * The row has columns for rank, first, the given actor, then one per entry in otherLabels, each
 * `width` wide. With two other labels and the default 70, that is 5 columns and 350 in total.
 */
fun createRow(rank: String, first: String, second: Actor, otherLabels: Array<String> = emptyArray(), color: Color = ROW_COLOR, fontName: String = "assets/ui/font/Tauri-Regular.ttf", width: Float = 70f, size: Int = 12): VisTable {
    val row = VisTable()
    val rankLabel = getLabel(rank, fontName, color, size)
    rankLabel.setAlignment(Align.center)
    row.add(rankLabel).width(width).align(Align.center)

    val nameLabel = getLabel(first, fontName, color, size)
    nameLabel.setAlignment(Align.center)
    nameLabel.setEllipsis(true)
    row.add(nameLabel).width(width).align(Align.center)

    row.add(second).width(width).align(Align.center)

    // The last column is highlighted, except in the header row
    otherLabels.forEachIndexed { index, labelName ->
        val labelColor = if(index == otherLabels.size - 1 && color != TABLE_HEADER_COLOR) SPECIAL_COLOR else color
        val weightLabel = getLabel(labelName, fontName, labelColor, size)
        weightLabel.setAlignment(Align.center)
        row.add(weightLabel).width(width)
    }
    return row
}

/**
 * Index 0 takes the color parsed from rank1Code, and later positions fall into bands. For example,
 * with rank1Index 3 and rank2Index 10, indexes 1–2 are yellow, 3–9 orange and 10 or more red.
 */
fun getCompetitionColorBasedOnIndex(rank1Code: String, index: Int, rank1Index: Int, rank2Index: Int): Color {
    return if (index == 0) Color.valueOf(rank1Code) else if (index < rank1Index) Color.YELLOW else if (index < rank2Index) Color.ORANGE else Color.RED
}
