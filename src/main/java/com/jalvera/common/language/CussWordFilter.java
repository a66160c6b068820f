/*
 * Decides whether user text contains a prohibited word, matching without regard to case and as
 * plain substrings. When the class loads, a static initializer lower-cases the fixed word array
 * into a set. shouldNotPass then lower-cases its input and scans that set, stopping at the first
 * entry found inside the text.
 */
package com.jalvera.common.language;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class CussWordFilter {

    /**
     * Entries mix letter cases and repeat some words, which does no harm because they are
     * lower-cased and deduplicated into WORDS. Entries that contain spaces match only text with
     * exactly the same spacing.
     */
    private static final String[] PROHIBITED_WORDS = {
            "milf", "anus", "ballsack", "bastard", "bitch", "biatch", "blowjob", "bollok", "boner", "buttplug",
            "clitoris", "cock",
            "cunt", "dick", "dildo", "dyke", "fag", "feck", "fellate", "fellatio", "felching", "fuck", "f u c k",
            "fudgepacker", "fudge packer",
            "homo", "jizz", "knobend", "knob end", "labia", "nigger", "nigga", "penis", "piss", "prick", "pube",
            "pussy", "queer", "scrotum", "shit", "sh1t",
            "slut", "smegma", "spunk", "twat", "vagina", "wank", "whore", "Orin is sexy",
            "f*ck", "Fuck", "Fuk", "Pussy", "Puzzy", "Cunt", "Niggar", "Nigga", "Nigger", "Bitch", "Btch",
            "Faggot", "MotherFucker", "Twat",
            "nazi",
            "boquete", "prostituta", "prostitute",
            "Arsehole", "Bastard", "Basterd", "Bellend", "Bollocks", "Cock", "Dick", "Dickhead", "Dik", "Feck",
            "maconha", "baseado",
            "Wanker", "Paedophile", "Whore", "Bullshit", "Dildo", "Slag", "Slut", "sexo", "bolas", "menage",
            "suruba", "cunt",
            "motherfucker", "d!ck", "S3X", "wh0r3", "wh0re", "N1gga", "sex", "Ahole", "Cunt", "pisshead",
            "p155", "Blowjob",
            "Bl0wj0b", "bitch", "b1tch", "shag", "marijuana", "pussay", "pu55", "Ctm", "Puto", "Cabron",
            "Pendejo", "fibra",
            "cock", "docker", "fapper", "fapp", "Bastard", "fanny", "retard", "braindead", "testicles",
            "testies", "pedophile",
            "asshole", "fucck", "fukk", "fck3r", "porn", "va ta faire foutre", "fils da pute", "Scheisse",
            "merde", "Fotze",
            "Arschloch", "Ficker", "Blodsinn", "Fick dich", "chatte", "Branleur", "Salope", "Enculer", "joder",
            "mierda", "carajo",
            "bimbominkia", "burino", "cacografia", "cafone", "coglione", "cretinismo", "crucco", "culturame",
            "farabutto", "merda",
            "mignotta", "mortacci tua", "negro", "pirla", "pisquano", "polentone", "tamarro", "terrone",
            "vaffanculo", "vucumpra",
            "puta", "cona", "caralho", "filho da puta", "porra", "foda", "holocast", "hitler", "buceta",
            "foder", "cabrao", "paneleio",
            "panucas", "broche", "fufa", "pila", "xoxa", "punheta", "puta que pariu", "xoxota boiola fodido",
            "escroto", "madarchod",
            "randi", "kanker", "kankerzooi", "tyfesleijer", "hoerenzoon", "kankerneger", "hentai", "downie",
            "xvideos",

    };
    /**
     * The capacity hint comes from the array length; duplicates leave the set with fewer entries
     * than that.
     */
    private static final Set<String> WORDS = new HashSet<>(PROHIBITED_WORDS.length);

    static {
        // Runs once during class initialization, so WORDS is fully filled before any call to
        // shouldNotPass can read it.
        for (String word : PROHIBITED_WORDS) {
            WORDS.add(word.toLowerCase());
        }
    }

    private CussWordFilter() {
    }

    /**
     * Returns true once any entry occurs anywhere in the text, so entries also match inside longer
     * words; for example manuscript contains anus. Empty text returns false because no entry is
     * empty, and null text throws NullPointerException. Every call scans the whole set when
     * nothing matches.
     */
    public static boolean shouldNotPass(String text) {
        // Locale.ENGLISH keeps the input's lower-casing independent of the default locale.
        String textLowerCase = text.toLowerCase(Locale.ENGLISH);
        for (String word : WORDS) {
            // Set iteration order is unspecified, but the result depends only on whether some
            // entry matches, not on which one is found first.
            if (textLowerCase.contains(word)) {
                return true;
            }
        }
        return false;
    }

}
