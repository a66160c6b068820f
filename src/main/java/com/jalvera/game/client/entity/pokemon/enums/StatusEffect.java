/*
 * Maps each MiscStatusType to three battle-text fragments (on being inflicted, on being removed,
 * per-turn effect), a display label and a hex color. The static lookups scan values() in
 * declaration order and take the constant whose status equals the argument. Every status key
 * appears once, so at most one constant matches. The message getters join the chosen text and the
 * color code and fall back to a report string naming the status. getStatusEffect falls back to
 * NONE instead.
 */
package com.jalvera.game.client.entity.pokemon.enums;

import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.MiscStatusType;

public enum StatusEffect {
    /**
     * Arguments are status key, induced text, healed text, effect text, label and color. Effect
     * texts with {} carry a slot for a number that is left unfilled here.
     */
    BURN(MiscStatusType.Burn,  "is burnt.", "is healed!", "lost {} hp due to burn.", "Burn", "#ff7200"),
    FREEZE(MiscStatusType.Freeze, "is frozen solid.", "is thawed!", "was frozen and could not move.", "Freeze", "#2679ce"),
    PARALYZED(MiscStatusType.Paralyzed, "is paralyzed.", "is healed!", "is paralyzed and could not move.", "Paralysis", "#ffa24f"),
    POISON(MiscStatusType.Psn, "is poisoned.", "is healed!", "lost {} hp due to poison.", "Poison", "#b486f8"),
    TOXIC(MiscStatusType.Tox, "is badly poisoned.", "is healed!", "lost {} hp due to toxic.", "Toxic", "#b486f8"),
    SLEEP(MiscStatusType.Sleeping, "is put to sleep.", "woke up!", "is sleeping.", "Sleep", "#ffa24f"),
    /**
     * The label "NONE" marks constants without their own display name; getName returns that
     * literal for them.
     */
    CONFUSION(MiscStatusType.Confused, "is now confused.", "snapped out of confusion!", "hurt itself for {} hp due to confusion.", "NONE", "#ffa24f"),
    /**
     * Empty texts mean nothing to say at that stage, yet the getters still return the color alone,
     * e.g. PROTECT's induced message is just "#46c68e".
     */
    PROTECT(MiscStatusType.Protect, "", "", "protected itself.", "NONE", "#46c68e"),
    FLINCHED(MiscStatusType.Flinched, "Flinched.", "", "Flinched!", "NONE", "#dc4545"),
    THAWED(MiscStatusType.Thawed, "stockpiled", "", "", "NONE", "#e0dd00"),
    LEECH_SEED(MiscStatusType.Leech_Seed, "is now seeded.", "", "lost {} hp due to leech seed.", "NONE", "#dc4545"),

    TRAPPED_FIRE_SPIN(MiscStatusType.Fire_Spin, "is now trapped.", "is no more trapped.", "lost {} hp due to fire spin.", "NONE", "#ff7200"),
    TRAPPED(MiscStatusType.Trapped, "is now trapped.", "is no more trapped", "", "NONE", "#ff7200"),
    TRAPPED_WHIRLPOOL(MiscStatusType.Whirlpool, "is now trapped.", "is no more trapped", "lost {} hp due to whirlpool.", "NONE", "#ff7200"),
    TRAPPED_CLAMP(MiscStatusType.Clamp, "is now trapped.", "is no more trapped", "lost {} hp due to clamp.", "NONE", "#ff7200"),
    TRAPPED_SAND_TOMB(MiscStatusType.Sand_Tomb, "is now trapped.", "is no more trapped", "lost {} hp due to sand tomb.", "NONE", "#ff7200"),
    TRAPPED_MAGMA_STORM(MiscStatusType.Magma_Storm, "is now trapped.", "is no more trapped", "lost {} hp due to magma storm.", "NONE", "#ff7200"),
    TRAPPED_SALT_CURE(MiscStatusType.SaltCure, "is now trapped.", "is no more trapped", "lost {} hp due to salt cure.", "NONE", "#ff7200"),
    TRAPPED_INFESTATION(MiscStatusType.Infestation, "is now trapped.", "is no more trapped", "lost {} hp due to infestation.", "NONE", "#ff7200"),
    TRAPPED_BIND(MiscStatusType.Bind, "is now trapped.", "is no more trapped", "lost {} hp due to bind.", "NONE", "#ff7200"),
    TRAPPED_WRAP(MiscStatusType.Wrap, "is now trapped.", "is no more trapped", "lost {} hp due to wrap.", "NONE", "#ff7200"),

    TAUNT(MiscStatusType.Taunt, "was taunted.", "is no more taunted", "cannot attack with status move when taunted.", "NONE", "#ffa24f"),
    TORMENT(MiscStatusType.Torment, "was tormented.", "is no more tormented", "", "NONE", "#ffa24f"),
    ENCORE(MiscStatusType.Encore, "was encored.", "is no more encored", "", "NONE", "#ffa24f"),
    STOCKPILE(MiscStatusType.Stockpile, "stockpiled itself.", "is no more stockpiled.", "", "NONE", "#04ca78"),
    FOCUS_ENERGY(MiscStatusType.Focus_Energy, "is focusing its energy.", "", "", "Focus Energy", "#04ca78"),
    YAWN(MiscStatusType.Yawn, "became drowsy.", "", "", "Yawn", "#ffa24f"),
    THROAT_CHOP(MiscStatusType.ThroatChop, "will not be able to use sound based moves.", "", "cannot attack using sound based moves.", "Throat Chop", "#dc4545"),
    PSYCHIC_NOISE(MiscStatusType.PsychicNoise, "will not be able to use recovery/healing moves.", "", "cannot attack with recovery/healing moves.", "Psychic Noise", "#dc4545"),
    PERISH(MiscStatusType.Perish, "will perish in 3 turns.", "", "will perish in 3 turns.", "Perish Body", "#b12c03"),
    TRUANT(MiscStatusType.Truant, "will be prevented from executing next move.", "", "Could not move due to it's Truant", "Truant", "#ffa24f"),
    SEMI_INVULNERABLE(MiscStatusType.SemiInvulerable, "is now semi-invulnerable!", "is no longer semi-invulnerable!", "Could not attack because opposite pokemon is semi-invulnerable.", "Semi-Invulnerable", "#b486f8"),
    /**
     * Fallback of getStatusEffect; its three texts are null and its color is empty.
     */
    NONE(MiscStatusType.No_Status, null, null, null, "NONE", ""),


    ;

    /**
     * Public key matched by every lookup below.
     */
    public final MiscStatusType status;
    private final String inducedMessage;
    private final String healedMessage;
    private final String effectMessage;
    /**
     * Display label read by getName; separate from Enum.name(), which gives the constant's
     * identifier.
     */
    private final String name;
    private final String colorCode;

    StatusEffect(MiscStatusType status, String inducedMessage, String healedMessage, String effectMessage, String name,
            String colorCode) {
        this.status = status;
        this.inducedMessage = inducedMessage;
        this.healedMessage = healedMessage;
        this.effectMessage = effectMessage;
        this.name = name;
        this.colorCode = colorCode;
    }

    /**
     * Text and color are joined with no separator, e.g. BURN gives "is burnt.#ff7200".
     */
    public static String getInducedMessage(MiscStatusType status) {
        for (StatusEffect effect : values()) {
            if (effect.status == status)
                return effect.inducedMessage + effect.colorCode;
        }
        // An unmatched status yields the report text with the status's toString appended.
        return invalid(status);
    }

    public static String getHealMessage(MiscStatusType status){
        for (StatusEffect effect : values()) {
            if (effect.status == status)
                return effect.healedMessage + effect.colorCode;
        }
        return invalid(status);
    }

    /**
     * Returns the per-turn text, e.g. TOXIC gives "lost {} hp due to toxic.#b486f8" with the
     * placeholder still in place.
     */
    public static String getEffectMessage(MiscStatusType status) {
        for (StatusEffect effect : values()) {
            if (effect.status == status)
                return effect.effectMessage + effect.colorCode;
        }
        return invalid(status);
    }

    private static String invalid(MiscStatusType status) {
        return "Please report admin for invalid message " + status;
    }

    /**
     * Returns a constant instead of text, so an unknown status still yields a non-null value
     * (NONE).
     */
    public static StatusEffect getStatusEffect(MiscStatusType status) {
        for (StatusEffect effect : values()) {
            if (effect.status == status)
                return effect;
        }
        return NONE;
    }

    /**
     * Gives the label, e.g. "Paralysis" for PARALYZED, not the identifier "PARALYZED".
     */
    public String getName() {
        return name;
    }
}
