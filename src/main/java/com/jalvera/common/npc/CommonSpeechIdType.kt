/*
 * Numbers each NPC speech line with a fixed id and resolves it back in two ways. get looks up the
 * numeric id, and fromString matches the exact constant name. Both return UNKNOWN instead of null
 * or an exception when nothing matches. The companion also exposes three string constants named
 * after token kinds.
 */
package com.jalvera.common.npc

enum class CommonSpeechIdType(val id: Int) {
    /**
     * Ids run from 1 to 102 with no gaps, and UNKNOWN uses -1. A new entry needs an unused id,
     * because the lookup map keeps only the last entry for a repeated id.
     */
    TELEPORT_QUESTION(1),
    TELEPORTER_NO_REPLY(2),
    BANK_QUESTION(3),
    BANK_NO_REPLY(4),
    BANK_NO_MEMBERSHIP(5),
    SEEKER_NOT_READY(6),
    SEEKER_NEED_CHARGE(7),
    NO_FISHING_ROD_IN_BAG(8),
    FISHING_INTRO_QUES(9),
    FISHING_PLAYER_SAYS_YES(10),
    FISHING_PLAYER_SAYS_NO(11),
    ROD_NEEDS_MAINTENANCE(12),
    MAINTENANCE_CRITERIA_FAILURE(13),
    SEEKER_BEFORE_BATTLE(14),
    SEEKER_LOSS(15),
    SEEKER_VICTORY(16),
    HEALER_NO_MEMBERSHIP(17),
    SEEKER_MISSING(18),
    CW_NOT_RUNNING(19),
    COME_TOMORROW_MAZE(20),
    MAZE_LEGENDARY_ALREADY_BATTLED(21),
    LEGENDARY_HEAL_QUESTION(22),
    LEGENDARY_HEAL_YES(23),
    LEGENDARY_HEAL_NO(24),
    LEGENDARY_PVP_BEFORE_BATTLE(25),
    LEGENDARY_PVP_VICTORY(26),
    LEGENDARY_PVP_LOSS(27),
    LEGENDARY_BOSS_WARP_PVP_NPC_PENDING(28),
    LEGENDARY_PVP_NOT_BATTLING(29),
    FRONTIER_COME_BACK_MONDAY(30),
    FRONTIER_LEVEL_NOT_CLEARED(31),
    FRONTIER_PARTY_INFO(32),
    FRONTIER_CHALLENGE_BOSS_LEVEL_BATTLES_OVER(33),
    FRONTIER_PREVIOUS_LEVELS_NOT_CLEARED(34),
    FRONTIER_BEFORE_BATTLE(35),
    FRONTIER_LOSS(36),
    FRONTIER_VICTORY(37),
    FRONTIER_CANNOT_CHALLENGE_BOSS(38),
    FRONTIER_USED_SPECIES_OR_TRADED_POKEMON(39),
    FRONTIER_LEVEL_CLEARED(40),
    BT_BEFORE_BATTLE(41),
    BT_NPC_LOSS(42),
    BT_NPC_VICTORY(43),
    WITH_GOODWILL_TOKEN_SPEECH(44),
    NO_GOODWILL_TOKEN_SPEECH(45),
    GOODWILL_TOKENS_CLAIM_YES(46),
    GOODWILL_TOKENS_CLAIM_NO(47),
    REGION_BANNED_POKEMON_IN_PARTY(48),
    DIVE_QUESTION(49),
    MINING_REGION_NOT_REGISTERED(50),
    START_FIRST_MINING_SESSION(51),
    CONTINUE_MINING_SESSIONS(52),
    WARP_NO_MINING_SESSION_REMAINING(53),
    START_NEW_MINING_SESSION(54),
    CANNOT_ACCESS_SITE(55),
    WITH_SPIRIT_TOKEN_SPEECH(56),
    NO_SPIRIT_TOKEN_SPEECH(57),
    SPIRIT_TOKENS_CLAIM_YES(58),
    SPIRIT_TOKENS_CLAIM_NO(59),
    GOODWILL_TOKENS_NON_FUNCTIONAL(60),
    MINING_SITE_NO_CRITERIA(61),
    GOODWILL_CURRENCY_TRADER_QUESTION(62),
    GOODWILL_CURRENCY_TRADER_NO(63),
    COME_TOMORROW_SHIP(64),
    ABANDONED_SHIP_TELEPORTER_QUESTION(65),
    ABANDONED_SHIP_COME_DURING_NIGHT(66),
    MOVE_RELEARNER_NOT_FOUND(67),
    MOVE_RELEARNER_QUESTION(68),
    MOVE_RELEARNER_NO(69),
    EGG_MOVE_NOT_FOUND(70),
    EGG_MOVE_QUESTION(71),
    EGG_MOVE_NO(72),
    TUTOR_MOVE_NOT_FOUND(73),
    TUTOR_MOVE_QUESTION(74),
    TUTOR_MOVE_NO(75),
    LOSS_IN_HARD_MODE(76),
    WITH_RADIANCE_TOKEN_SPEECH(77),
    NO_RADIANCE_TOKEN_SPEECH(78),
    RADIANCE_TOKENS_CLAIM_YES(79),
    RADIANCE_TOKENS_CLAIM_NO(80),
    ANOTHER_CREW_OWNS_CW_ISLAND(81),
    NOBODY_OWNS_CW_ISLAND(82),
    AROMA_LADY_QUESTION(83),
    AROMA_LADY_YES(84),
    AROMA_LADY_NO(85),
    CW_ISLAND_TELEPORT_QUESTION(86),
    CW_ISLAND_TELEPORT_NO_REPLY(87),
    NO_SPACE_IN_PARTY_FOR_STARTER(88),
    ELITE_4_REQUIRED_FOR_REPEATABLE_GYM(89),
    MEWTWO_STATUE_IN_ORDER(90),
    MEWTWO_STATUE_OUT_OF_ORDER(91),
    DOOR_UNLOCKED(92),
    NOT_ON_EXPEDITION(93),
    EXPEDITION_OVER(94),
    HIDDEN_POWER_SELECT_SHARD(95),
    HIDDEN_POWER_NO_SHARD(96),
    HIDDEN_POWER_NO_POKEMON(97),
    HIDDEN_POWER_TUTOR_SUCCESS(98),
    HIDDEN_POWER_TUTOR_FAILURE(99),
    ILLEGAL_MOVE_NO(100),
    ILLEGAL_MOVE_NOT_FOUND(101),
    ILLEGAL_MOVE_QUESTION(102),

    /**
     * Because UNKNOWN is also the fallback of both lookups, a result of UNKNOWN cannot tell a real
     * request for it apart from a failed match.
     */
    UNKNOWN(-1);

    companion object {
        /**
         * These are const vals, so Kotlin inlines their text wherever they are used. Changing one
         * takes effect only in code that is compiled again.
         */
        const val GOODWILL_TOKENS_PLACEHOLDER = "GOODWILL_TOKENS"
        const val SPIRIT_TOKENS_PLACEHOLDER = "SPIRIT_TOKENS"
        const val RADIANCE_TOKENS_PLACEHOLDER = "RADIANCE_TOKENS"
        /**
         * Built once when the companion initializes, mapping each id to its entry so get needs no
         * scan.
         */
        private val lookup = entries.associateBy { it.id }
        /**
         * For example, get(90) returns MEWTWO_STATUE_IN_ORDER, while get(103) or get(0) finds no
         * key and returns UNKNOWN.
         */
        fun get(id: Int) = lookup[id] ?: UNKNOWN
        /**
         * valueOf matches the constant name exactly and is case-sensitive.
         * fromString("DOOR_UNLOCKED") gives DOOR_UNLOCKED, but "door_unlocked" or "92" makes
         * valueOf throw, and the catch turns that into UNKNOWN.
         */
        fun fromString(id: String) = try { CommonSpeechIdType.valueOf(id)  } catch (e: Exception) { UNKNOWN}
    }
}
