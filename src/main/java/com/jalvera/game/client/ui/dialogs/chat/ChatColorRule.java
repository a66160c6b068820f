package com.jalvera.game.client.ui.dialogs.chat;

import com.badlogic.gdx.graphics.Color;

/**
 * Represents a single chat highlighting rule with customizable color matching.
 * Allows users to define their own color patterns beyond the default rules.
 */
public class ChatColorRule {

    /**
     * Types of pattern matching supported
     */
    public enum MatchType {
        STARTS_WITH("Starts with"),
        CONTAINS("Contains"),
        ENDS_WITH("Ends with"),
        EXACT("Exact match"),
        REGEX("Regex pattern");

        private final String displayName;

        MatchType(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    private String pattern;           // The pattern to match
    private String colorHex;          // Hex color code (e.g., "#FF0000")
    private MatchType matchType;      // How to match the pattern
    private boolean enabled = true;   // Whether this rule is active
    private boolean caseSensitive = false; // Case sensitivity
    private int priority = 0;         // Higher priority rules are checked first

    public ChatColorRule() {
        this.matchType = MatchType.STARTS_WITH;
    }

    public ChatColorRule(String pattern, String colorHex, MatchType matchType) {
        this();
        this.pattern = pattern;
        this.colorHex = colorHex;
        this.matchType = matchType;
    }

    /**
     * Priority only orders rules; equal priorities keep their list order when sorted, because the
     * sort used for matching is stable.
     */
    public ChatColorRule(String pattern, String colorHex, MatchType matchType, boolean caseSensitive, int priority) {
        this(pattern, colorHex, matchType);
        this.caseSensitive = caseSensitive;
        this.priority = priority;
    }

    /**
     * Checks if the given text matches this rule's pattern
     */
    public boolean matches(String text) {
        // A disabled rule, or a null pattern or text, never matches, so callers need no null
        // checks before matching.
        if (!enabled || pattern == null || text == null) {
            return false;
        }

        // Case folding applies to the four plain match types only; an empty pattern matches every
        // text under STARTS_WITH, CONTAINS and ENDS_WITH.
        String textToMatch = caseSensitive ? text : text.toLowerCase();
        String patternToMatch = caseSensitive ? pattern : pattern.toLowerCase();

        switch (matchType) {
            case STARTS_WITH:
                return textToMatch.startsWith(patternToMatch);
            case CONTAINS:
                return textToMatch.contains(patternToMatch);
            case ENDS_WITH:
                return textToMatch.endsWith(patternToMatch);
            case EXACT:
                return textToMatch.equals(patternToMatch);
            // REGEX ignores caseSensitive and uses the raw text and pattern, and the whole text
            // must match, so "Hi" matches a pattern of "H.*" but not "H".
            case REGEX:
                try {
                    return text.matches(pattern); // Regex handles case sensitivity in the pattern
                } catch (Exception e) {
                    // Invalid regex pattern
                    return false;
                }
            // Reached when matchType is set to null through the setter; such a rule never matches.
            default:
                return false;
        }
    }

    /**
     * Gets the libGDX Color object from the hex string
     */
    public Color getColor() {
        // A null or malformed hex falls back to white, so a bad rule still draws instead of
        // failing.
        try {
            return Color.valueOf(colorHex);
        } catch (Exception e) {
            // Return white as fallback if color parsing fails
            return Color.WHITE;
        }
    }

    /**
     * Gets the pattern to match
     */
    public String getPattern() {
        return pattern;
    }

    /**
     * Sets the pattern to match
     */
    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    /**
     * Gets the hex color code
     */
    public String getColorHex() {
        return colorHex;
    }

    /**
     * Sets the hex color code
     */
    public void setColorHex(String colorHex) {
        this.colorHex = colorHex;
    }

    /**
     * Gets the match type
     */
    public MatchType getMatchType() {
        return matchType;
    }

    /**
     * Sets the match type
     */
    public void setMatchType(MatchType matchType) {
        this.matchType = matchType;
    }

    /**
     * Whether this rule is enabled
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Sets whether this rule is enabled
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Whether pattern matching is case sensitive
     */
    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    /**
     * Sets case sensitivity for pattern matching
     */
    public void setCaseSensitive(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
    }

    /**
     * Gets the priority (higher = checked first)
     */
    public int getPriority() {
        return priority;
    }

    /**
     * Sets the priority
     */
    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * Equality compares every field, including enabled and priority, so removeRule only removes a
     * rule identical in all of them.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ChatColorRule that = (ChatColorRule) o;

        if (enabled != that.enabled) return false;
        if (caseSensitive != that.caseSensitive) return false;
        if (priority != that.priority) return false;
        if (pattern != null ? !pattern.equals(that.pattern) : that.pattern != null) return false;
        if (colorHex != null ? !colorHex.equals(that.colorHex) : that.colorHex != null) return false;
        return matchType == that.matchType;
    }

    @Override
    public int hashCode() {
        int result = pattern != null ? pattern.hashCode() : 0;
        result = 31 * result + (colorHex != null ? colorHex.hashCode() : 0);
        result = 31 * result + (matchType != null ? matchType.hashCode() : 0);
        result = 31 * result + (enabled ? 1 : 0);
        result = 31 * result + (caseSensitive ? 1 : 0);
        result = 31 * result + priority;
        return result;
    }
}
