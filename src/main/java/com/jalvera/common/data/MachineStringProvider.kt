/*
 * Single-method function interface that turns a machine number into an item name.
 */
package com.jalvera.common.data

fun interface MachineStringProvider {
    fun toMachineString(machineNumber: Int): String
}
