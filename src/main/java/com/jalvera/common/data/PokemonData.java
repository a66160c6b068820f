/*
 * Holds one pokedex entry: numbers, name, base stats, types, abilities, descriptive text, move
 * sets grouped by how they are learned, and flags for forms, mega-or-Gmax entries and event
 * variants. The pokedex loaders create these through Gson and key them by getPokedexNumber(),
 * while natural ordering goes by getNintendoPokedexNumber(). Move collections are stored as passed
 * in, not copied, and the add methods change them in place. Whoever builds the object must
 * therefore supply mutable sets that nothing else expects to stay unchanged.
 */
package com.jalvera.common.data;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PokemonData implements Comparable<PokemonData> {
    /**
     * The pokedex loaders use this as the map key, so two entries in one file must not share it;
     * compareTo uses nintendoPokedexNumber instead.
     */
    private final int pokedexNumber;
    private final int nintendoPokedexNumber;
    private final String showdownId;
    private final String name;
    /**
     * Not final: setStats can swap in a different map, which is stored without the unmodifiable
     * wrapper the constructor applies.
     */
    private Map<StatType, Integer> stats;
    private final PokemonType type1;
    private PokemonType type2;
    private double weight;
    /**
     * Keyed by level; getLevelUpMoves(int) reads one level's set.
     */
    private final Map<Integer, Set<String>> levelUpMoves;

    private final Set<String> evoMoves;
    private final Set<String> eggMoves;
    private final Set<String> tutorMoves;
    private String ability1;
    private String ability2;
    private String hiddenAbility;
    private String height;
    private String description;
    private final Set<String> otherFormes;
    private final Map<MachineType, Set<String>> tmMovesByMachineType;
    /**
     * Never null after the constructor; getIllegalMoves also replaces null with an empty set for
     * instances built without running this constructor.
     */
    private Set<String> illegalMoves;
    private final Set<String> hmMoves;
    private boolean isForm;
    private boolean isMegaOrGmax;
    private boolean isHalloween;
    private boolean isChristmas;
    private boolean isEaster;
    private boolean isSummer;

    public PokemonData(int pokedexNumber, int nintendoPokedexNumber, String showdownId, String name, Map<StatType, Integer> stats,
                       PokemonType type1, PokemonType type2, double weight,
                       Map<Integer, Set<String>> levelUpMoves, Set<String> evoMoves, Set<String> eggMoves, Set<String> tutorMoves,
                       Set<String> illegalMoves, String ability1, String ability2, String hiddenAbility, String height,
                       String description, Set<String> otherFormes, Map<MachineType, Set<String>> tmMovesByMachineType, Set<String> hmMoves,
                       boolean isMegaOrGmax, boolean isForm, boolean isHalloween, boolean isChristmas, boolean isEaster, boolean isSummer) {
        this.pokedexNumber = pokedexNumber;
        this.nintendoPokedexNumber = nintendoPokedexNumber;
        this.showdownId = showdownId;
        this.name = name;
        // The wrapper is a read-only view of the caller's map, so callers of getStats() cannot
        // change it, but later changes to the original map still show through.
        this.stats = Collections.unmodifiableMap(stats);
        this.type1 = type1;
        this.type2 = type2;
        this.weight = weight;
        this.levelUpMoves = levelUpMoves;
        this.evoMoves = evoMoves;
        this.eggMoves = eggMoves;
        this.tutorMoves = tutorMoves;
        this.ability1 = ability1;
        this.ability2 = ability2;
        this.hiddenAbility = hiddenAbility;
        this.height = height;
        this.description = description;
        this.otherFormes = otherFormes;
        this.tmMovesByMachineType = tmMovesByMachineType;
        this.illegalMoves = illegalMoves == null ? new HashSet<>() : illegalMoves;
        this.hmMoves = hmMoves;
        this.isForm = isForm;
        this.isMegaOrGmax = isMegaOrGmax;
        this.isHalloween = isHalloween;
        this.isChristmas = isChristmas;
        this.isEaster = isEaster;
        this.isSummer = isSummer;
    }

    public int getPokedexNumber() {
        return pokedexNumber;
    }

    public String getName() {
        return name;
    }

    public Map<StatType, Integer> getStats() {
        return stats;
    }

    public void setStats(Map<StatType, Integer> stats) {
        this.stats = stats;
    }

    public PokemonType getType1() {
        return type1;
    }

    public PokemonType getType2() {
        return type2;
    }

    public void setType2(PokemonType type2) {
        this.type2 = type2;
    }

    public Map<Integer, Set<String>> getLevelUpMoves() {
        return levelUpMoves;
    }

    public Set<String> getEvoMoves() {
        return evoMoves;
    }

    /**
     * Adds to the set given at construction. If that set is unmodifiable, this throws
     * UnsupportedOperationException; the same holds for the other add methods.
     */
    public void addEvoMove(String move) {
        evoMoves.add(move);
    }

    public void addHmMoves(String hm) {
        hmMoves.add(hm);
    }

    /**
     * For a level with an entry, returns the stored set itself, so changes to it change this
     * object. A level with no entry, e.g. 7 when only 1 and 5 are keyed, gets the shared immutable
     * empty set.
     */
    public Set<String> getLevelUpMoves(int level) {
        if (levelUpMoves.containsKey(level)) {
            return levelUpMoves.get(level);
        }
        return Collections.emptySet();
    }

    public void addEggMove(String moveName) {
        eggMoves.add(moveName);
    }

    public Set<String> getEggMoves() {
        return eggMoves;
    }

    public void addTutorMove(String moveName) {
        tutorMoves.add(moveName);
    }

    public Set<String> getTutorMoves() {
        return tutorMoves;
    }

    public Set<String> getHmMoves() {
        return hmMoves;
    }

    public double getWeight() {
        return weight;
    }

    public String getAbility1() {
        return ability1;
    }

    public String getAbility2() {
        return ability2;
    }

    public String getHiddenAbility() {
        return hiddenAbility;
    }

    public void setAbility1(String ability1) {
        this.ability1 = ability1;
    }

    public void setAbility2(String ability2) {
        this.ability2 = ability2;
    }

    public void setHiddenAbility(String hiddenAbility) {
        this.hiddenAbility = hiddenAbility;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getNintendoPokedexNumber() {
        return nintendoPokedexNumber;
    }

    public String getShowdownId() {
        return showdownId;
    }

    public Set<String> getOtherFormes() {
        return otherFormes;
    }

    public Map<MachineType, Set<String>> getTmMovesByMachineType() {
        return tmMovesByMachineType;
    }

    public boolean isForm() {
        return isForm;
    }

    public boolean isMegaOrGmax() {
        return isMegaOrGmax;
    }

    public void setForm(boolean form) {
        isForm = form;
    }

    public void setMegaOrGmax(boolean megaOrGmax) {
        isMegaOrGmax = megaOrGmax;
    }

    public void setHalloween(boolean halloween) {
        isHalloween = halloween;
    }

    public boolean isHalloween() {
        return isHalloween;
    }

    public boolean isChristmas() {
        return isChristmas;
    }

    public boolean isSummer() {
        return isSummer;
    }

    public void setChristmas(boolean christmas) {
        isChristmas = christmas;
    }

    public boolean isEaster() {
        return isEaster;
    }

    public void setEaster(boolean easter) {
        isEaster = easter;
    }

    /**
     * Creates the set lazily so callers can always add to the result; null is only possible here
     * when the object was created without this class's constructor.
     */
    public Set<String> getIllegalMoves() {
        if (illegalMoves == null) {
            illegalMoves = new HashSet<>();
        }
        return illegalMoves;
    }

    @Override
    public String toString() {
        return "PokemonData{" +
                "pokedexNumber=" + pokedexNumber +
                ", nintendoPokedexNumber=" + nintendoPokedexNumber +
                ", showdownId='" + showdownId + '\'' +
                ", name='" + name + '\'' +
                ", stats=" + stats +
                ", type1=" + type1 +
                ", type2=" + type2 +
                ", weight=" + weight +
                ", levelUpMoves=" + levelUpMoves +
                ", evoMoves=" + evoMoves +
                ", eggMoves=" + eggMoves +
                ", tutorMoves=" + tutorMoves +
                ", hmMoves=" + hmMoves +
                ", illegalMoves=" + illegalMoves +
                ", tmMovesByMachineType=" + tmMovesByMachineType +
                ", otherFormes=" + otherFormes +
                ", ability1='" + ability1 + '\'' +
                ", ability2='" + ability2 + '\'' +
                ", hiddenAbility='" + hiddenAbility + '\'' +
                ", height='" + height + '\'' +
                ", description='" + description + '\'' +
                ", isForm=" + isForm +
                ", isMegaOrGmax=" + isMegaOrGmax +
                ", isHalloween=" + isHalloween +
                ", isChristmas=" + isChristmas +
                ", isEaster=" + isEaster +
                ", isSummer=" + isSummer +
                '}';
    }

    /**
     * Note: this is not a proper comparator, it is inconsistent with equals.
     */
    @Override
    public int compareTo(PokemonData o) {
        // Subtracts the numbers, e.g. 25 against 26 gives -1. Forms that share a
        // nintendoPokedexNumber compare as 0, so a TreeSet or TreeMap keyed on PokemonData keeps
        // only one of them.
        return this.nintendoPokedexNumber - o.getNintendoPokedexNumber();
    }

    /**
     * True if any of the four event flags is set, e.g. for a Halloween-only entry. isSummer has no
     * setter and is otherwise set only at construction.
     */
    public boolean isEventForm() {
        return isChristmas || isHalloween || isEaster || isSummer;
    }
}
