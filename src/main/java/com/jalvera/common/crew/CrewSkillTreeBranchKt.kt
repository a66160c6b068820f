/*
 * Finds unlocks by unlockLevel: with repeated levels the first match wins, a missing level throws
 * NoSuchElementException, and maxLevel throws IllegalStateException on an empty list.
 */
@file:JvmName("CrewSkillTreeBranchKt")

package com.jalvera.common.crew

fun List<Unlock>.getForLevel(requestedSkillLevel: Int): Unlock {
    return first { it.unlockLevel == requestedSkillLevel }
}

fun List<Unlock>.maxLevel(): Int {
    return this.maxByOrNull { it.unlockLevel }?.unlockLevel ?: error("Max unlock level could not be found.")
}
