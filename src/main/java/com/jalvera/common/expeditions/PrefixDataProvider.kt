/*
 * Builds a PrefixData map keyed by prefix name from expeditions/prefix_data.csv, and rebuilds it
 * on every get() call.
 */
package com.jalvera.common.expeditions

import com.jalvera.common.data.MappedDataLoader
import com.jalvera.common.utils.loadCSVWithHeaders

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class PrefixDataProvider @Inject constructor(): MappedDataLoader<String, PrefixData> {
    override fun get(): Map<String, PrefixData> = LinkedHashMap<String, PrefixData>().apply {
        loadCSVWithHeaders("expeditions/prefix_data.csv") { values ->
            val name = values["Prefix"]
            val description = values["Description"]
            // A missing Prefix or Description value throws here, and a repeated name replaces the
            // earlier entry.
            this[name!!] = PrefixData(name, description!!)
        }
    }
}
