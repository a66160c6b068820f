/*
 * Runs the loader once, with a lookup that returns the first loaded item whose name equals the
 * given string.
 */
@file:JvmName("MountBoxDataLoaderKt")

package com.jalvera.common.mount

import com.jalvera.common.data.ItemDataLoader

fun main() {
    MountBoxDataLoader(
        ItemDataLoader()
            .get()
            .values
            .let { list ->
                {
                    list.first { item -> item.name == it }
                }
            }
    ).get()
}
