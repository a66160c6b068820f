/*
 * Prints every loaded flavor-text entry, so the CSV load can be checked by hand.
 */
package com.jalvera.common.data

fun main() {
    val flavorTextData = FlavorTextDataLoader()
        .get()

    println(flavorTextData)
}
