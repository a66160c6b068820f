/*
 * Pairs each option an NPC can offer with a fixed numeric id and a locale key, so an option can
 * travel as a plain number and be turned back into the enum. The companion builds an id-to-entry
 * map once, the first time it is used. get then resolves numbers through that map and falls back
 * to UNKNOWN for any id with no entry, so callers never receive null.
 */
package com.jalvera.common.npc

/**
 * Options an NPC can offer a player to select, each identified by a numeric id and a locale key.
 */
enum class CommonSelectableOption(val localeKey: String, val id: Int) {
    /**
     * Ids run from 1 to 49 in declaration order, with no gaps or repeats. A new entry needs an
     * unused id: associateBy keeps the last entry for a repeated key, so reusing an id would make
     * get return only the later constant.
     */
    RECORD_POKEMON_DATA("select_option.record_data", 1),
    CHECK_LEADERBOARD("select_option.leaderboard", 2),
    EASY("select_option.easy", 3),
    MEDIUM("select_option.medium", 4),
    HARD("select_option.hard", 5),
    VIEW_POSSIBLE_SCORES("select_option.possible_scores", 6),
    RESET_SUBMISSIONS("select_option.reset_submissions", 7),
    DAYCARE_SHOW_POKEMON("select_option.daycare_show_pokemon", 8),
    DAYCARE_VIEW_POSSIBLE_TOKENS("select_option.daycare_possible_tokens", 9),
    LATIOS("select_option.latios", 10),
    LATIAS("select_option.latias", 11),
    CLAW_FOSSIL("select_option.fossil.claw", 12),
    ROOT_FOSSIL("select_option.fossil.root", 13),
    COVER_FOSSIL("select_option.fossil.cover", 14),
    ARMOR_FOSSIL("select_option.fossil.armor", 15),
    PLUME_FOSSIL("select_option.fossil.plume", 16),
    SAIL_FOSSIL("select_option.fossil.sail", 17),
    SKULL_FOSSIL("select_option.fossil.skull", 18),
    HELIX_FOSSIL("select_option.fossil.helix", 19),
    DOME_FOSSIL("select_option.fossil.dome", 20),
    OLD_AMBER("select_option.fossil.old_amber", 21),
    JAW_FOSSIL("select_option.fossil.jaw", 22),
    DRACOZOLT_FOSSIL("select_option.fossil.dracozolt", 23),
    DRACOVISH_FOSSIL("select_option.fossil.dracovish", 24),
    ARCTOZOLT_FOSSIL("select_option.fossil.arctozolt", 25),
    ARCTOVISH_FOSSIL("select_option.fossil.arctovish", 26),
    SPOOKY_HELIX_FOSSIL("select_option.fossil.spooky_helix", 27),
    SPOOKY_DOME_FOSSIL("select_option.fossil.spooky_dome", 28),
    SPOOKY_OLD_AMBER("select_option.fossil.spooky_old_amber", 29),
    SPOOKY_JAW_FOSSIL("select_option.fossil.spooky_jaw", 30),
    NORMAL("select_option.type.normal", 31),
    FIRE("select_option.type.fire", 32),
    WATER("select_option.type.water", 33),
    GRASS("select_option.type.grass", 34),
    ELECTRIC("select_option.type.electric", 35),
    ICE("select_option.type.ice", 36),
    FIGHTING("select_option.type.fighting", 37),
    POISON("select_option.type.poison", 38),
    GROUND("select_option.type.ground", 39),
    FLYING("select_option.type.flying", 40),
    PSYCHIC("select_option.type.psychic", 41),
    BUG("select_option.type.bug", 42),
    ROCK("select_option.type.rock", 43),
    GHOST("select_option.type.ghost", 44),
    DRAGON("select_option.type.dragon", 45),
    DARK("select_option.type.dark", 46),
    STEEL("select_option.type.steel", 47),
    FAIRY("select_option.type.fairy", 48),
    HARDCORE("select_option.hardcore", 49),
    /**
     * UNKNOWN is both a real entry with id -1 and the fallback, so get(-1) and get with any
     * unmapped id give the same result.
     */
    UNKNOWN("select_option.unknown", -1);
    companion object {
        /**
         * Built once from entries, so each lookup is a single map read rather than a scan over all
         * 50 constants.
         */
        private val byIds = CommonSelectableOption.entries.associateBy { it.id }
        /**
         * For example, get(12) returns CLAW_FOSSIL, while get(0) or get(50) finds no key and
         * returns UNKNOWN.
         */
        fun get(id: Int) = byIds[id] ?: UNKNOWN
    }
}
