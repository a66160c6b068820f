/*
 * Runs the loader with a plain Gson instance and prints the merged move map.
 */
package com.jalvera.common.data

import com.google.gson.Gson

fun main() {
    val movesData = ShowdownMoveDataProvider(Gson()).get()
    println(movesData)
}
