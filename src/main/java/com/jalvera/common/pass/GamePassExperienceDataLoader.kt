/*
 * Loads the game pass level experience table from a bundled CSV into an Int-to-Int map. The file
 * is read again on every get call, and loadExpData does the parsing.
 */
package com.jalvera.common.pass

import com.jalvera.common.data.MappedDataLoader
import com.jalvera.common.data.getResourceAsStream
import com.jalvera.common.data.loadExpData
import java.io.InputStreamReader
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.text.Charsets

@Singleton
class GamePassExperienceDataLoader @Inject constructor(): MappedDataLoader<Int, Int> {
    override fun get(): Map<Int, Int> {
        return InputStreamReader(getResourceAsStream("pass/pass_levels.csv"), Charsets.UTF_8)
            .use {
                loadExpData(it)
            }
    }
}
