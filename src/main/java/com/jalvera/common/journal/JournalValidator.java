/*
 * Checks that a journal text is strictly shorter than JOURNAL_MAX_CHARS: 199 characters pass and
 * 200 fail.
 */
package com.jalvera.common.journal;

public class JournalValidator {

    public static final int JOURNAL_MAX_CHARS = 200;

    private JournalValidator() {
    }

    public static boolean isValidLength(String journal) {
        return journal.length() < JOURNAL_MAX_CHARS;
    }

}
