/*
 * Pairs each ranked violation kind with a lowercase code string that getCode returns.
 */
package com.jalvera.common.ladder;

public enum RankedViolationCode {

    SPECIES_CLAUSE("species_clause"),
    OTHER("other");

    private String code;

    RankedViolationCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

}
