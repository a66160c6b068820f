/*
 * Maps each refusal the server sends to the message shown to the player, read through getText.
 */
package com.jalvera.common.violation;

/**
 * Why a login or a registration was refused. The server sends the ordinal, so the order must not
 * change. A text is a format: a login failure fills its %s with the ban reason or an appeal hint,
 * and String.format ignores that argument for texts without %s.
 */
public enum AccessConstants {
    WRONG_CREDENTIALS("Wrong username or password."),
    ALREADY_LOGGED_IN("This account is already logged in."),
    /**
     * The only text here with a %s, e.g. formatting it with "Cheating" gives "This account is
     * banned. Cheating".
     */
    BANNED("This account is banned. %s"),
    USERNAME_TAKEN("This username is already taken."),
    EMAIL_TAKEN("This email address is already in use."),
    INVALID_USERNAME("This username is not allowed."),
    INVALID_EMAIL("This email address is not valid.");

    private final String text;

    AccessConstants(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
