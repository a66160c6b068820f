/*
 * Lists the reasons a trade house action is refused, each with a numeric code and a message key,
 * and resolves codes to constants via a map filled once at class load. An unmatched code resolves
 * to UNDEFINED rather than throwing.
 */
package com.jalvera.common.tradehouse;

import java.util.HashMap;
import java.util.Map;

public enum TradeHouseViolation {

    UNDEFINED(-1, "undefined_violation"),
    PARTY_SIZE_1(1, "party_size_1_violation"),
    TRADE_BANNED_POKEMON(2, "trade_banned_pokemon_violation"),
    PARTY_FULL(3, "party_full_violation"),
    LEVEL_CAP(4, "level_cap_violation"),
    TRADE_BANNED_ITEM(5, "trade_banned_item_violation"),
    NOT_ENOUGH_ITEMS(6, "not_enough_item_violation"),
    WEEKLY_LIMIT_REACHED(7, "weekly_limit_reached_violation"),
    SLOT_LIMIT_REACHED(8, "slot_limit_reached_violation"),
    NOT_ENOUGH_MONEY(9, "not_enough_money_violation"),
    ENTITY_SOLD(10, "entity_sold_violation"),
    POKEMON_WITH_ITEM(11,"pokemon_has_item"),
    NOT_ENOUGH_TAX_MONEY(12,"not_enough_tax_money"),
    REGION_CHECK_FAIL(13, "region_check_fail");

    /**
     * Package-visible map keyed by code, filled by the static block below.
     */
    final static Map<Integer, TradeHouseViolation> VIOLATION_MAP;

    static {
        // Fails class initialization with IllegalStateException if two constants share a code, so
        // a new entry needs a fresh number, e.g. 14.
        final Map<Integer, TradeHouseViolation> errorCache = new HashMap<>();
        TradeHouseViolation[] errors = TradeHouseViolation.values();
        for (TradeHouseViolation err : errors) {
            if (errorCache.put(err.getCode(), err) != null) {
                throw new IllegalStateException("Duplicate key");
            }
        }
        VIOLATION_MAP = errorCache;
    }

    private final int code;
    private final String messageKey;

    TradeHouseViolation(int code, String messageKey) {
        this.code = code;
        this.messageKey = messageKey;
    }

    public int getCode() {
        return code;
    }

    public String getMessageKey() {
        return messageKey;
    }

    /**
     * One map lookup; a miss, such as code 0, which no constant uses, returns UNDEFINED.
     */
    public static TradeHouseViolation byCode(int code) {
        TradeHouseViolation tradeHouseViolation = VIOLATION_MAP.get(code);
        if (tradeHouseViolation == null) {
            return UNDEFINED;
        }
        return tradeHouseViolation;
    }
}
