package com.jalvera.common.data

import java.io.IOException

/*The static data classes of this application need a consistent way to read/marshall their static data.*/
interface ListDataLoader<T> {

    /**
     * Returns a mutable list; reading the backing data may throw IOException.
     */
    @Throws(IOException::class)
    fun get() : MutableList<T>

}
