/*
 * Entry point that loads the EV yield map and prints it.
 */
@file:JvmName("EVYieldDataLoaderKt")

package com.jalvera.common.data

import java.io.IOException

@Throws(IOException::class)
fun main() {
    val evIvData = EVYieldDataLoader().get()
    println(evIvData)
}
