/*
 * Contract for a chat command: help text, numeric id, message matcher.
 */
package com.jalvera.common.moderation;

import com.google.code.regexp.Matcher;

public interface Command
{
    String getHelper();
    int getId();
    Matcher getMatchingMatcher(String msg);
}
