/*
 * Holds one parsed Showdown move: its generated numeric id, stats, Z-move and Dynamax flags, and
 * translated name and description for each language key.
 */
package com.jalvera.common.data

data class ShowdownMoveData(val autoId: Int, val showdownId: String, val name: String, val desc: String, val category: MoveCategory, val basePower: Int, val pp: Int, val type: PokemonType, val accuracy: Int,
                            val longDesc: String, val isZMoves: Boolean, val isDynamaxMove: Boolean, val translatedMoveNames: Map<String, TranslatedMoveData>, val gen: Int)
