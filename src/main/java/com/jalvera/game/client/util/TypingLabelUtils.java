/*
 * Prepares text for a TypingLabel. Square-bracketed tokens keep their brackets only when they name
 * one of a fixed set of effect macros, and all other bracketed text loses its brackets. Macro
 * names are checked against a static set in any letter case, and main prints sample conversions.
 */
package com.jalvera.game.client.util;

import java.util.HashSet;
import java.util.Set;

/**
 * Provides utility for dealing with {@code TypingLabel} params/macros
 */
public class TypingLabelUtils {

    /**
     * Entries must be uppercase, because lookups uppercase the bracket contents before checking.
     */
    private static final Set<String> VALID_MACROS = new HashSet<>();

    static {
        VALID_MACROS.add("WAVE");
        VALID_MACROS.add("SHAKE");
        VALID_MACROS.add("JUMP");
        VALID_MACROS.add("SQUASH");
        VALID_MACROS.add("FADE");
        VALID_MACROS.add("COLOR");
        VALID_MACROS.add("SPEED");
        VALID_MACROS.add("RESET");
    }

    public static String escapeBracketsForTypingLabel(String text) {
        StringBuilder result = new StringBuilder();
        boolean inBracket = false;
        StringBuilder bracketContent = new StringBuilder();

        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);

            if (c == '[') {
                inBracket = true;
                // A second '[' before any ']' drops the text gathered so far along with the
                // earlier '['; for example, "a[b[WAVE]" becomes "a[WAVE]".
                bracketContent = new StringBuilder();
            } else if (c == ']' && inBracket) {
                inBracket = false;
                String content = bracketContent.toString();
                // Only the bare macro name matches. "[wave]" stays as it is, "[Electrike]" becomes
                // "Electrike", and "[COLOR=red]" becomes "COLOR=red".
                if (isValidMacro(content)) {
                    // It's a valid macro, keep it as is
                    result.append('[').append(content).append(']');
                } else {
                    // It's just random text in brackets, drop the brackets
                    result.append(content);
                }
            } else if (inBracket) {
                bracketContent.append(c);
            } else {
                // Handles ordinary characters, and also a ']' with no open bracket, which is kept
                // as it is.
                result.append(c);
            }
        }

        // Handle the case where text ends with an unclosed bracket
        if (inBracket) {
            // The opening '[' is not restored, so "see [note" becomes "see note".
            result.append(bracketContent);
        }

        return result.toString();
    }

    private static boolean isValidMacro(String textInsideBrackets) {
        // Macros are matched case-insensitively
        String upperCaseText = textInsideBrackets.toUpperCase();
        return VALID_MACROS.contains(upperCaseText);
    }

    public static void main(String[] args) {
        String text1 = "Do you want to select [Electrike]?";
        String text2 = "Use the [WAVE] effect!";
        String text3 = "[SHAKE] Watch out for danger! [Bulbasaur] appeared!";
        String text4 = "You have been invited to join the party [MyAmazingParty] by [SomePlayer]. Do you want to join?";
        // The empty content is not a macro, so "[]" disappears completely.
        String text5 = "An empty bracket here [] should not break anything.";

        System.out.println(escapeBracketsForTypingLabel(text1));
        System.out.println(escapeBracketsForTypingLabel(text2));
        System.out.println(escapeBracketsForTypingLabel(text3));
        System.out.println(escapeBracketsForTypingLabel(text4));
        System.out.println(escapeBracketsForTypingLabel(text5));
    }
}
