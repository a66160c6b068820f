/*
 * Immutable record of one paper doll entry: a numeric id, the slot type it occupies, its name and
 * its gender, all set in the constructor and only read afterward.
 */
package com.jalvera.common.data;

import com.jalvera.common.utils.Gender;

public class PaperDoll {
    private final int id;
    private final PaperDollType paperDollType;
    private final String name;
    private final Gender gender;

    public PaperDoll(int id, PaperDollType paperDollType, String name, Gender gender) {
        this.id = id;
        this.paperDollType = paperDollType;
        this.name = name;
        this.gender = gender;
    }

    public int getId() {
        return id;
    }

    public PaperDollType getPaperDollType() {
        return paperDollType;
    }

    public String getName() {
        return name;
    }

    public Gender getGender() {
        return gender;
    }
}
