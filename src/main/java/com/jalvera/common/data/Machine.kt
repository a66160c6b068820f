/*
 * Describes one machine item: its number, the move it teaches, its item id and its machine type.
 */
package com.jalvera.common.data

data class Machine(
    val machineNumber: Int,
    val moveName: String,
    val itemId: Int,
    val machineType: MachineType
)
