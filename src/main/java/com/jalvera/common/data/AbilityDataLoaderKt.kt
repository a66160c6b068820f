/*
 * Entry point that loads all ability text and prints it.
 */
@file:JvmName("AbilityDataLoaderKt")

package com.jalvera.common.data

import com.google.gson.Gson

fun main() {
    val get = AbilityDataLoader(Gson()).get()
    println(get)
}
