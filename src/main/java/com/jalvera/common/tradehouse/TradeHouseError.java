/*
 * Lists trade house error outcomes with a numeric code and message key, and turns incoming codes
 * back into constants through a map built once at class load.
 */
package com.jalvera.common.tradehouse;

import java.util.HashMap;
import java.util.Map;

public enum TradeHouseError {

    UNDEFINED(-1, "undefined"),
    SERVER_DB_ERROR(0, "server_error"),
    ITEM_SOLD(1, "item_sold"),
    SERVER_UNKNOWN_ERROR(2, "unknown"),
    CANNOT_REMOVE_IN_THIS_REGION(3,"remove_illegal_region"),
    TRADE_BANNED(4, "trade_banned");

    final static Map<Integer, TradeHouseError> ERROR_MAP;

    static {
        // A repeated code makes put return the earlier constant, which aborts class
        // initialization, so every code must stay unique.
        final Map<Integer, TradeHouseError> errorCache = new HashMap<>();
        TradeHouseError[] errors = TradeHouseError.values();
        for (TradeHouseError err : errors) {
            if (errorCache.put(err.getCode(), err) != null) {
                throw new IllegalStateException("Duplicate key");
            }
        }
        ERROR_MAP = errorCache;
    }

    private final int code;
    private final String messageKey;

    TradeHouseError(int code, String messageKey) {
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
     * Unknown codes such as 5 fall back to UNDEFINED instead of null; code -1 also yields
     * UNDEFINED, through the map.
     */
    public static TradeHouseError byCode(int code) {
        if (ERROR_MAP.containsKey(code)) {
            return ERROR_MAP.get(code);
        }
        return UNDEFINED;
    }
}
