/*
 * Lists the reasons an item use can be refused, and each reason carries a locale key for its
 * message. Reasons can also be passed around as plain integers and turned back into constants with
 * fromOrdinal, so a constant's position in this list is its number and both ends must share the
 * same ordering.
 */
package com.jalvera.common.item;

public enum ItemUseFailureReasons {

    /**
     * Position matters: fromOrdinal maps 0 to this constant, 1 to DOES_NOT_EXIST, 2 to
     * NOT_USABLE_YET and so on. Adding constants anywhere but the end, or reordering them, changes
     * which reason an existing number resolves to.
     */
    CANNOT_USE_WHILE_BATTLING("item_use_failure.cannot_use_while_battling"),
    DOES_NOT_EXIST("item_use_failure.does_not_exist"),
    NOT_USABLE_YET("item_use_failure.not_usable_yet"),
    INVALID_USE("item_use_failure.invalid_use"),
    EXP_BOOST_ALREADY_EXIST("item_use_failure.exp_boost_already_exist"),
    ANOTHER_SERVER_BOOST_IN_PROGRESS("item_use_failure.another_server_boost_in_progress"),
    SERVER_ERROR("item_use_failure.server_error"),
    MEMBERSHIP_ALREADY_EXIST("item_use_failure.membership_already_exist"),
    ANOTHER_SERVER_ITEM_BOOST_IN_PROGRESS("item_use_failure.another_server_item_boost_in_progress"),
    ANOTHER_TICKER_IN_PROGRESS("item_use_failure.another_ticker_in_progress"),
    CANNOT_USE_TICKET_ON_THE_MAP("item_use_failure.cannot_use_ticket_on_the_map"),
    E4_NOT_DEFEATED("item_use_failure.e4_not_defeated"),
    POKEMON_NOT_SELECTED_FOR_ITEM("item_use_failure.pokemon_not_selected_for_item"),
    POKEMON_HAS_MAX_EV_ALLOCATED("item_use_failure.pokemon_has_max_ev_allocated"),
    POKEMON_HAS_MAX_EV_ALLOCATED_ON_STAT("item_use_failure.pokemon_has_max_ev_allocated_on_stat"),
    POKEMON_HAS_MAX_VITAMIN_USED_ON_STAT("item_use_failure.pokemon_has_max_vitamin_used_on_stat"),
    PP_ALREADY_MAX("item_use_failure.pp_already_max"),
    PP_MAX_LIMIT_REACHED("item_use_failure.pp_max_limit_reached"),
    MOVE_NOT_SELECTED("item_use_failure.move_not_selected"),
    INVALID_MOVE_SELECTED("item_use_failure.invalid_move_selected"),
    ALREADY_ON_SAME_MOUNT("item_use_failure.already_on_same_mount"),
    BIKE_CANNOT_BE_REMOVED_ON_MAP("item_use_failure.bike_cannot_be_removed_on_map"),
    NOT_ENOUGH_PLAYERS_TO_OPEN_ITEM_BOMB("item_use_failure.not_enough_players_to_open_item_bomb"),
    BOMB_CANNOT_BE_OPENED_ON_THIS_MAP("item_use_failure.bomb_cannot_be_opened_on_this_map"),
    PASS_ALREADY_ACTIVE("item_use_failure.pass_already_active"),
    PREVIOUS_SEASON_PASS("item_use_failure.previous_season_pass"),
    MAP_HAS_NO_SPAWNS("item_use_failure.map_has_no_spawns"),
    MAX_LURES_ALREADY_USED_ON_MAP("item_use_failure.max_lures_already_used_on_map"),
    MOOD_PACK_ALREADY_OWNED("item_use_failure.mood_pack_already_owned"),
    ANOTHER_REPEL_IN_PROCESS("item_use_failure.another_repel_in_process"),
    GEN_7_TM_CANNOT_BE_TAUGHT("item_use_failure.gen_7_tm_cannot_be_taught"),
    HM_CANNOT_BE_TAUGHT("item_use_failure.hm_cannot_be_taught"),
    SWARM_IN_PROGRESS("item_use_failure.swarm_in_progress"),
    MAP_CANNOT_BE_SWARMED("item_use_failure.map_cannot_be_swarmed"),
    SHUTDOWN_IN_PROGRESS("item_use_failure.shutdown_in_progress"),
    ANTI_REPEL_IN_PROGRESS("item_use_failure.anti_repel_in_progress"),
    MAX_IV_VALUE_REACHED("item_use_failure.max_iv_value_reached"),
    MAX_IV_POTIONS_USED("item_use_failure.max_iv_potions_used"),
    NOT_ENOUGH_IV_POTION_IN_BAG("item_use_failure.not_enough_iv_potion_in_bag"),
    IV_POTION_CANNOT_BE_USED_FROM_BAG("item_use_failure.iv_potion_cannot_be_used_from_bag"),
    NOT_ENOUGH_UNIQUE_CREW_PLAYERS_TO_OPEN_ITEM_BOMB_ON_MAP("item_use_failure.not_enough_unique_crew_players_to_open_item_bomb_on_map"),
    CANNOT_USE_IN_THIS_REGION("item_use_failure.cannot_use_in_this_region"),
    SHINY_TRACKER_IN_PROGRESS("item_use_failure.shiny_tracker_in_progress"),
    SHINY_CHARM_IN_PROGRESS("item_use_failure.shiny_charm_in_progress"),
    TREASURE_TIMER_OVER("item_use_failure.treasure_timer_over"),
    NO_ALIVE_POKEMON("item_use_failure.no_alive_pokemon"),
    CANNOT_OPEN_BOX_ON_CW_MAP("item_use_failure.cannot_open_box_on_cw_map"),
    CANNOT_MINE_YET("item_use_failure.cannot_mine_yet"),
    BATTERY_ALREADY_FULL("item_use_failure.battery_already_full"),
    ESCAPE_ROPE_COOLDOWN_REQUIRED("item_use_failure.escape_rope_cooldown_required"),
    EVENT_CHARM_IN_PROGRESS("item_use_failure.event_charm_in_progress"),
    IV_TOXIN_CANNOT_BE_USED_FROM_BAG("item_use_failure.iv_toxin_cannot_be_used_from_bag"),
    NOT_ENOUGH_IV_TOXIN_IN_BAG("item_use_failure.not_enough_iv_toxin_in_bag"),
    MIN_IV_VALUE_REACHED("item_use_failure.min_iv_value_reached"),
    ESCAPE_ROPE_CANNOT_BE_USED_HERE("item_use_failure.escape_rope_cannot_be_used_here"),
    LURE_CANNOT_BE_USED_ON_EXPEDITION_MAPS("item_use_failure.lure_cannot_be_used_on_expedition_maps"),
    CANNOT_OPEN_CHESTS_IN_KANTO_WITHOUT_ELITE_4("item_use_failure.cannot_open_chests_in_kanto_without_elite_4"),
    RARE_CANDY_IN_KANTO_WITHOUT_ELITE_4("item_use_failure.rare_candy_in_kanto_without_elite_4"),
    /**
     * This is the last of 59 constants, at ordinal 58, so fromOrdinal(58) returns it and
     * fromOrdinal(59) is out of range; new reasons belong after it to keep earlier numbers stable.
     */
    GLOBAL_EXP_BOOSTS_AT_MAX("item_use_failure.global_exp_boosts_at_max");

    /**
     * The message lookup key is the prefix item_use_failure. plus the lower-cased constant name,
     * for example PP_ALREADY_MAX maps to item_use_failure.pp_already_max.
     */
    public final String localeKey;
    /**
     * Always holds the same string as localeKey, because the constructor assigns both fields from
     * its one argument.
     */
    @Deprecated
    public final String reason;

    ItemUseFailureReasons(String localeKey) {
        this.localeKey = localeKey;
        reason = localeKey;
    }

    /**
     * Indexes into the array from values(), which is a new copy on each call. A negative number,
     * or one of 59 or more, throws ArrayIndexOutOfBoundsException instead of returning null, so
     * callers should only pass numbers taken from ordinal().
     */
    public static ItemUseFailureReasons fromOrdinal(int ordinal) {
        return ItemUseFailureReasons.values()[ordinal];
    }

}
