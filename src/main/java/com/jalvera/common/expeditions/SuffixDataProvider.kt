/*
 * Reads expeditions/suffix_data.csv into a fresh SuffixData map keyed by suffix name each time
 * get() is called.
 */
package com.jalvera.common.expeditions

import com.jalvera.common.data.MappedDataLoader
import com.jalvera.common.utils.loadCSVWithHeaders

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class SuffixDataProvider @Inject constructor(): MappedDataLoader<String, SuffixData> {
    override fun get(): Map<String, SuffixData> = LinkedHashMap<String, SuffixData>().apply {
        loadCSVWithHeaders("expeditions/suffix_data.csv") { values ->
            val name = values["Suffix"]
            val description = values["Description"]
            // Throws if Suffix or Description is absent, and a later duplicate name overwrites the
            // earlier one.
            this[name!!] = SuffixData(name, description!!)
        }
    }
}
