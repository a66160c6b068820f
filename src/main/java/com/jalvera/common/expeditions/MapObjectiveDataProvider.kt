/*
 * Builds a map from objective name to MapObjectiveData by reading the objective CSV one row at a
 * time.
 */
package com.jalvera.common.expeditions

import com.jalvera.common.data.MappedDataLoader
import com.jalvera.common.utils.loadCSVWithHeaders
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class MapObjectiveDataProvider @Inject constructor() : MappedDataLoader<String, MapObjectiveData> {
    override fun get(): Map<String, MapObjectiveData> {
        val toReturn = LinkedHashMap<String, MapObjectiveData>()
        loadCSVWithHeaders("expeditions/objective_data.csv") { line ->
            val name = line["Objective"]
            val description = line["Description"]
            
            // Both columns must have a value. A null value throws NullPointerException and stops
            // the loading.
            name!!
            description!!
            
            // A repeated objective name overwrites the data from the earlier row.
            toReturn[name] = MapObjectiveData(name, description)
        }
        return toReturn
    }
}
