/*
 * Loads the four crew skill tree branches from JSON resources, decoding each file with the
 * injected Gson into its own data class and returning the results keyed by branch. Nothing is
 * cached, so every get call reads and parses all four files again.
 */
package com.jalvera.common.crew

import com.google.gson.Gson
import com.jalvera.common.data.MappedDataLoader
import com.jalvera.common.data.getResourceAsStream
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton

@Singleton
class CrewSkillTreeDataLoader @Inject constructor(
    @param:Named("underScoreGson") private val gson: Gson
) : MappedDataLoader<CrewSkillTreeBranch, CrewSkillTreeTypeData> {
    override fun get(): Map<CrewSkillTreeBranch, CrewSkillTreeTypeData> {
        // Each decoded class must be a CrewSkillTreeTypeData for this map to match the declared
        // return type.
        return mapOf(
            CrewSkillTreeBranch.MANAGEMENT to gson.fromJson(
                getResourceAsStream("crew/management_tree.json").reader(),
                ManagementUnlocks::class.java
            ),
            CrewSkillTreeBranch.PVE to gson.fromJson(
                getResourceAsStream("crew/pve_tree.json").reader(),
                PVEUnlocks::class.java
            ),
            CrewSkillTreeBranch.PVP to gson.fromJson(
                getResourceAsStream("crew/pvp_tree.json").reader(),
                PVPUnlocks::class.java
            ),
            CrewSkillTreeBranch.SPECIAL to gson.fromJson(
                getResourceAsStream("crew/special_tree.json").reader(),
                SpecialUnlocks::class.java
            )
        )
    }
}
