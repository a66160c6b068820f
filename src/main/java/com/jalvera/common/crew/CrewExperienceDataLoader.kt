/*
 * Loads the crew level experience table from the bundled CSV resource, read as UTF-8, and hands
 * the parsing to loadExpData.
 */
package com.jalvera.common.crew

import com.jalvera.common.data.MappedDataLoader
import com.jalvera.common.data.getResourceAsStream
import com.jalvera.common.data.loadExpData

import java.io.InputStreamReader

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class CrewExperienceDataLoader @Inject constructor() : MappedDataLoader<Int, Int> {

    override fun get(): Map<Int, Int> {
        // use closes the reader even if loadExpData throws, and each call to get rereads the file
        // because nothing is cached.
        return InputStreamReader(getResourceAsStream("crew/crew_level_up_data.csv"), Charsets.UTF_8).use {
            loadExpData(it)
        }
    }
}
