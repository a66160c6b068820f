/*
 * Holds one spawn row from the CSV, with every field kept as raw text.
 */
package com.jalvera.common.scripts

data class SpawnData (val name: String, val type: String, val levelRange: String, val time:String, val rarity:String)
