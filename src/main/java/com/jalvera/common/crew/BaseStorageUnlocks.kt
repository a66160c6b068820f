/*
 * Defines a closed family of storage-slot unlocks for cash, items and Pokemon that share one set
 * of level, cost, description and slot-cap fields. Each subclass passes its constructor arguments
 * straight up to the base, fixes its own branch subtype, reports itself as never disabled, and
 * prefixes the shared toString with its own name. Because the base is sealed, a when over it can
 * list the three subclasses without an else branch.
 */
package com.jalvera.common.crew

/**
 * This is not a data class, so equals and hashCode come from Any: two instances with the same
 * field values are still different objects.
 */
sealed class BaseStorageUnlocks(
    override val levelRequired: Int,
    override val unlockLevel: Int,
    override val dependsOnPrevious: Boolean,
    override val cost: Int,
    override val description: Description,
    override val maxSlots: Int
) : StorageUnlocks {

    /**
     * Subclasses prepend their own label, giving for example "CashStorageSlotsUnlocks()
     * BaseStorageUnlocks(levelRequired=1, ...)"; the description part is whatever
     * Description.toString returns.
     */
    override fun toString(): String =
        "BaseStorageUnlocks(levelRequired=$levelRequired, unlockLevel=$unlockLevel, " +
            "dependsOnPrevious=$dependsOnPrevious, cost=$cost, description=$description, maxSlots=$maxSlots)"

    class CashStorageSlotsUnlocks(
        levelRequired: Int,
        unlockLevel: Int,
        dependsOnPrevious: Boolean,
        cost: Int,
        description: Description,
        maxSlots: Int
    ) : BaseStorageUnlocks(
        levelRequired = levelRequired,
        unlockLevel = unlockLevel,
        dependsOnPrevious = dependsOnPrevious,
        cost = cost,
        description = description,
        maxSlots = maxSlots
    ) {
        /**
         * The subtype is fixed per subclass, so it follows the concrete class rather than any
         * constructor argument.
         */
        override val crewSkillTreeBranchSubtype: CrewSkillTreeBranchSubtype
            get() = CrewSkillTreeBranchSubtype.CASH_STORAGE_SLOTS
        override val disabled: Boolean
            get() = false

        override fun toString(): String = "CashStorageSlotsUnlocks() " + super.toString()
    }

    class ItemStorageSlotsUnlocks(
        levelRequired: Int,
        unlockLevel: Int,
        dependsOnPrevious: Boolean,
        cost: Int,
        description: Description,
        maxSlots: Int
    ) : BaseStorageUnlocks(
        levelRequired = levelRequired,
        unlockLevel = unlockLevel,
        dependsOnPrevious = dependsOnPrevious,
        cost = cost,
        description = description,
        maxSlots = maxSlots
    ) {
        override val crewSkillTreeBranchSubtype: CrewSkillTreeBranchSubtype
            get() = CrewSkillTreeBranchSubtype.ITEM_STORAGE_SLOTS
        override val disabled: Boolean
            get() = false

        override fun toString(): String = "ItemStorageSlotsUnlocks() " + super.toString()
    }

    class PokemonStorageSlotsUnlocks(
        levelRequired: Int,
        unlockLevel: Int,
        dependsOnPrevious: Boolean,
        cost: Int,
        description: Description,
        maxSlots: Int
    ) : BaseStorageUnlocks(
        levelRequired = levelRequired,
        unlockLevel = unlockLevel,
        dependsOnPrevious = dependsOnPrevious,
        cost = cost,
        description = description,
        maxSlots = maxSlots
    ) {
        override val crewSkillTreeBranchSubtype: CrewSkillTreeBranchSubtype
            get() = CrewSkillTreeBranchSubtype.POKEMON_STORAGE_SLOTS
        override val disabled: Boolean
            get() = false

        override fun toString(): String = "PokemonStorageSlotsUnlocks() " + super.toString()
    }
}
