/*
 * Contract for loaders that return a keyed map and may fail with I/O or URI errors.
 */
package com.jalvera.common.data

import java.io.IOException
import java.net.URISyntaxException

interface MappedDataLoader<T, D> {
    @Throws(IOException::class, URISyntaxException::class)
    fun get(): Map<T, D>
}
