/*
 * Prints every loaded trackable quest to standard output for a quick manual check.
 */
package com.jalvera.common.quest

fun main() {
    println(QuestTrackingDataLoader().get())
}
