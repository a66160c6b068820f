/*
 * Lists battle log message types, each pairing a key in the battle_messages locale bundle with a
 * color code. getFormattedString looks up the localized text, filling in any arguments, and
 * appends the color code to its end, the same text-then-color form used for the literal start
 * message in NPCBattleController.
 */
package com.jalvera.game.client.battle;

import com.jalvera.game.client.ui.dialogs.LocaleService;

public enum BattleMessages {

    END_OF_TURN("end_of_turn", "#e0dd00"),
    RECOIL_DAMAGE("recoil_damage", "#ff7200"),
    ATTACKED_USING("attacked_using", "#f3f3f3"),
    CRITICAL_HIT("critical_hit", "#b12c03"),
    HP_LOST("hp_lost", "#dc4545"),
    /**
     * Empty color code, so its formatted string is the localized text alone.
     */
    EXP_GAINED("exp_gained", ""),
    ABSORBED_HP("absorbed_hp", "#46c68e"),
    MOVE_FAILED("move_failed", "#b12c03"),
    MOVE_MISSED("move_missed", "#b12c03"),
    EFFECTIVENESS("effectiveness", "#c9f1fa"),
    ABILITY_STAT_LOWERED("ability_stat_lowered", "#dc4545"),
    STAT_LOWERED("stat_lowered", "#dc4545"),
    ABILITY_STAT_RAISED("ability_stat_raised", "#04ca78"),
    STAT_RAISED("stat_raised", "#04ca78"),
    STAT_RESET("stat_reset", "#04ca78"),
    STAT_COPY("stat_copy", "#04ca78"),
    FIELD_SCATTERED("field_scattered", "#2679ce"),
    SHIELD_ADDED("shield_added", "#b486f8"),
    RECOIL("recoil", "#ff7200"),
    FIELD_PROTECTION_REMOVED("field_protection_removed", "#2679ce"),
    ENTRY_HAZARD_REMOVED("entry_hazard_removed", "#2679ce"),
    FIELD_TICK("field_tick", "#2679ce"),
    PROTECTION("protection", "#f3f3f3"),
    LEECH_SEED("leech_seed", "#f3f3f3"),
    LEECHING_EFFECT("leeching_effect", "#ffa24f"),
    BURN("burn", "#ffa24f"),
    BURN_EFFECT("burn_effect", "#ffa24f"),
    POISON("poison", "#ffa24f"),
    BAD_POISON("bad_poison", "#ffa24f"),
    SLEEP_EFFECT("sleep_effect", "#ffa24f"),
    WAKE_UP_EFFECT("wake_up_effect", "#ffa24f"),
    CONFUSION_EFFECT("confusion_effect", "#ffa24f"),
    LOVE_EFFECT("love_effect", "#ffa24f"),
    PARALYSIS_EFFECT("paralysis_effect", "#ffa24f"),
    POISON_EFFECT("poison_effect", "#ffa24f"),
    SPITE_EFFECT("spite_effect", "#dc4545"),
    CALM_DOWN_EFFECT("calm_down_effect", "#dc4545"),
    MOVE_RECHARGE("move_recharge", "#ffa24f"),
    TEAM_STATUS_HEAL("team_status_heal", "#ffa24f"),
    PAIN_SPLIT("pain_split", "#dc4545"),
    MAGNITUDE_POWER("magnitude_power", "#f3f3f3"),
    ITEM_TICK_HP("item_tick_hp", "#f3f3f3"),
    /**
     * Its key differs from its constant name, so look for item_recoil_message when editing the
     * bundle.
     */
    LIFE_ORB_RECOIL("item_recoil_message", "#ff7200"),
    ITEM_CONSUMED("item_consumed", "#ff7200"),
    WISH_EFFECT("wish_effect", "#f3f3f3"),
    WISH_RECOVERY("wish_recovery", "#ffa24f"),
    STEALTH_ROCK_DAMAGE("stealth_rock_damage", "#dc4545"),
    SPIKES_DAMAGE("spikes_damage", "#dc4545"),
    SWITCH_OUR_POKE("switch_our_poke", "#b12c03"),
    FAINT_SWITCH("faint_switch", "#b12c03"),
    FAINT_SWITCH_OPP("faint_switch_opp", "#b12c03"),
    COME_BACK_POKE("come_back_poke", "#b12c03"),
    START_OF_TURN("start_of_turn", "#e0dd00"),

    KNOCKED_OFF("knocked_off", "#dc4545"),
    ITEM_USED("item_used", "#46c68e"),
    BAG_ITEM_HP_RESTORE("bag_item_hp_restore", "#f3f3f3"),
    ITEM_USE_ERROR("item_use_error", "#b12c03"),
    SWITCH_IN_WEATHER("switch_in_weather", "#FFDF00"),
    ABILITY_HP_HEAL_TICK("ability_hp_heal_tick", "#f3f3f3"),
    ABILITY_HP_LOSS("ability_hp_loss", "#ff7200"),
    SWITCH_IN_FIELD("switch_in_field", "#e0dd00"),
    TERRAIN_ADDED("terrain_added", "#FFDD00"),
    TERRAIN_REMOVED("terrain_removed", "#e0dd00"),
    TERRAIN_TICK("terrain_tick", "#ffa24f"),
    TERRAIN_HP_HEAL("terrain_hp_heal", "#46c68e"),
    ABILITY_STATUS_INDUCED("ability_status_induced", "#dc4545"),
    MUMMY_ABILITY("mummy_ability", "#e0dd00"),
    FLASH_FIRE("flash_fire", "#e0dd00"),
    WHITE_HERB_RESTORE("white_herb_restore", "#e0dd00"),
    TRACE("trace", "#e0dd00"),
    TAILWIND_REMOVED("tailwind_removed", "#2679ce"),
    TAILWIND_BOOST("tailwind_boost", "#46c68e"),
    TRICK_ROOM_REMOVED("trick_room_removed","#2679ce"),
    TRICK_ROOM_ADDED("trick_room_added", "#04ca78"),
    TRICK_ROOM_TICK("trick_room_tick", "#f3f3f3"),
    FORCED_SWITCH("forced_switch", "#b12c03"),
    /**
     * Shares the forced_switch key with FORCED_SWITCH, so both render the same text.
     */
    FORCED_SWITCH_OPP("forced_switch", "#b12c03"),
    COURT_SWAP("court_swap", "#2679ce"),
    /**
     * Key and constant name differ here, as they also do for FUTURE_SIGHT below.
     */
    BUFFETED_DUE_TO_WEATHER("weather_damage", "#ffa24f"),
    STATS_AT_MAX_MIN("stats_at_max_min", "#2679ce"),
    FAILED_TO_CATCH("failed_to_catch", "#ffa24f"),
    TRICK_ITEM_EXCHANGED("trick_item_exchanged", "#e0dd00"),
    TRICK_ITEM_RECEIVED("trick_item_received", "#ffa24f"),
    FUTURE_SIGHT("future_sight_took_damage", "#dc4545"),
    SUBSTITUTE_TOOK_DAMAGE("substitute_took_damage", "#b486f8"),
    SUBSTITUTE_FADED("substitute_faded", "#f3f3f3"),
    SUBSTITUTE_INIT("substitute_init", "#04ca78"),
    COME_BACK_POKE_OPP(  "come_back_opp_poke", "#b12c03"),
    OPP_MEGA_EVOLVED("mega_evolved_opp", "#f3f3f3"),
    US_MEGA_EVOLVED("mega_evolved_us", "#f3f3f3"),
    HP_LOST_MULTI_STRIKE("hp_lost_multi_strike", "#dc4545"),
    HP_LOST_MULTI_STRIKE_PER_STRIKE("hp_lost_multi_strike_per_strike", "#dc4545"),
    ;


    /**
     * One lookup service shared by all constants; as a static field it is set during class
     * initialization after the constants are built, and it is only read when a getFormattedString
     * method runs.
     */
    private static final LocaleService LOCALE_SERVICE = LocaleService.of("battle_messages");

    /**
     * Public and final, so callers may read the key and color code directly without formatting.
     */
    public final String messageKey;
    public final String colorCode;

    BattleMessages(String messageKey, String colorCode) {
        this.messageKey = messageKey;
        this.colorCode = colorCode;
    }

    /**
     * For example, END_OF_TURN yields its localized end_of_turn text followed immediately by
     * #e0dd00, with no separator.
     */
    public String getFormattedString() {
        return LOCALE_SERVICE.get(messageKey) + colorCode;
    }

    /**
     * Java picks the one- and two-argument overloads over the varargs form, so varargs runs only
     * for three or more arguments or an explicit array.
     */
    public String getFormattedString(Object arg) {
        return LOCALE_SERVICE.get(messageKey, arg) + colorCode;
    }

    public String getFormattedString(Object arg1, Object arg2) {
        return LOCALE_SERVICE.get(messageKey, arg1, arg2) + colorCode;
    }

    /**
     * An Object[] passed here is forwarded as the argument list itself, not as a single argument.
     */
    public String getFormattedString(Object... args) {
        return LOCALE_SERVICE.get(messageKey, args) + colorCode;
    }
}
