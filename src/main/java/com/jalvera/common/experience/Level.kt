/*
 * Tracks a fixed level number and a running experience total kept in a mutable counter.
 */
package com.jalvera.common.experience

import org.apache.commons.lang3.mutable.MutableInt

class Level(
    val currentLevel: Int = 0,
    private var experienceForNextLevel: Int = 0,
    private val experience: MutableInt = MutableInt()
) {
    /**
     * Mutates the shared MutableInt in place and returns the new total, so adding 40 and then 25
     * returns 65.
     */
    fun addExperience(experienceToAdd: Int): Int {
        experience.add(experienceToAdd)
        return experience.value
    }

    fun getExperience(): Int = experience.value
}
