/*
 * Top-level helpers that let loaders fetch bundled resources by path as a stream or URL,
 * delegating to ResourceUtils.
 */
@file:JvmName("DataLoaderKt")

package com.jalvera.common.data

import com.jalvera.common.utils.ResourceUtils
import java.io.InputStream
import java.net.URL

fun getResourceAsStream(path: String): InputStream {
    return ResourceUtils.getResourceAsStream(path)
}

fun getResource(path: String): URL {
    return ResourceUtils.getResourceAsURL(path)
}
