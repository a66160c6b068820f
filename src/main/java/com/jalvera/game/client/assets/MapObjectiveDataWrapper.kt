/*
 * Gives read-only lookups by objective name over the map that MapObjectiveDataLoader produces.
 * Unknown names give null or false, and getAllObjectiveNames returns a new list built from the
 * keys.
 */
package com.jalvera.game.client.assets

import com.jalvera.common.expeditions.MapObjectiveData

class MapObjectiveDataWrapper(private val data: Map<String, MapObjectiveData>) {
    
    fun getObjectiveData(objectiveName: String): MapObjectiveData? = data[objectiveName]
    
    fun getAllObjectiveData(): Map<String, MapObjectiveData> = data
    
    fun getAllObjectiveNames(): List<String> = data.keys.toList()
    
    fun hasObjective(objectiveName: String): Boolean = data.containsKey(objectiveName)
}
