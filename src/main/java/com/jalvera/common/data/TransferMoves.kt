/*
 * Groups transferable move names by source, with level-up moves keyed by an Int.
 */
package com.jalvera.common.data

data class TransferMoves(
    val tutorMoves: Set<String>,
    val tmMoves: Set<String>,
    val levelUpMoves: Map<Int, Set<String>>,
    val otherTransferMoves: Set<String>,
    val eventMoves: Set<String>
)
