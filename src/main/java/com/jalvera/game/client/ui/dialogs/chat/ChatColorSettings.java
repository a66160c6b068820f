package com.jalvera.game.client.ui.dialogs.chat;

import com.badlogic.gdx.graphics.Color;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Manages custom chat color settings for the user.
 * Contains collections of custom rules and provides methods to manage them.
 */
public class ChatColorSettings {

    private List<ChatColorRule> customRules;
    private boolean useDefaultRules;
    private boolean customRulesEnabled;

    public ChatColorSettings() {
        this.customRules = new ArrayList<>();
        this.useDefaultRules = true; // Default to using the preset rules
        this.customRulesEnabled = false; // Custom rules disabled by default

        initializeDefaultCustomRules();
    }

    /**
     * Initialize custom rules with the preset rules
     */
    private void initializeDefaultCustomRules() {
        // The placeholder is replaced with the player's name at match time; priority 200 puts it
        // ahead of every tag rule, so a mention is coloured as a mention even when the line starts
        // with a tag.
        customRules.add(new ChatColorRule("@player.userName", "#FF69B4", ChatColorRule.MatchType.CONTAINS, false, 200)); // Check this first and contains instead of start with...
        // Tag rules use descending priorities so that if two prefixes could both apply, the higher
        // role wins.
        customRules.add(new ChatColorRule("[Admin]", "#FC5B5B", ChatColorRule.MatchType.STARTS_WITH, false, 150));
        customRules.add(new ChatColorRule("[Developer]", "#cf3054", ChatColorRule.MatchType.STARTS_WITH, false, 149));
        customRules.add(new ChatColorRule("[Moderator]", "#00BFFF", ChatColorRule.MatchType.STARTS_WITH, false, 148));
        customRules.add(new ChatColorRule("[Helper]", "#4B0082", ChatColorRule.MatchType.STARTS_WITH, false, 147));
        customRules.add(new ChatColorRule("[Donator]", "#e1bfff", ChatColorRule.MatchType.STARTS_WITH, false, 140));
        customRules.add(new ChatColorRule("[Benefactor]", "#D891EF", ChatColorRule.MatchType.STARTS_WITH, false, 139));
        customRules.add(new ChatColorRule("[Patron]", "#FFA07A", ChatColorRule.MatchType.STARTS_WITH, false, 138));
        customRules.add(new ChatColorRule("[Tycoon]", "#FF6B53", ChatColorRule.MatchType.STARTS_WITH, false, 137));
        customRules.add(new ChatColorRule("[To]", "#FF6BFF", ChatColorRule.MatchType.STARTS_WITH, false, 130));
        customRules.add(new ChatColorRule("[From]", "#FF6BFF", ChatColorRule.MatchType.STARTS_WITH, false, 129));
        customRules.add(new ChatColorRule("[Crew]", "#69FD69", ChatColorRule.MatchType.STARTS_WITH, false, 128));
        customRules.add(new ChatColorRule("[Trade]", "#838b83", ChatColorRule.MatchType.STARTS_WITH, false, 127));
        customRules.add(new ChatColorRule("[SYS]", "#E6E6E6", ChatColorRule.MatchType.STARTS_WITH, false, 120));
        customRules.add(new ChatColorRule("[MAP]", "#F5DADF", ChatColorRule.MatchType.STARTS_WITH, false, 119));
        customRules.add(new ChatColorRule("[Help]", "#D2B48C", ChatColorRule.MatchType.STARTS_WITH, false, 118));
    }

    /**
     * Gets the color for the given text based on the configured rules
     */
    public Color getColorForText(String text, String playerUserName) {
        // A null line gets the catch-all colour without checking any rules.
        if (text == null) {
            return ChatHighLightRule.ALL_COLOR;
        }

        // If custom rules are enabled and we have custom rules
        if (customRulesEnabled && customRules != null && !customRules.isEmpty()) {
            // Sort rules by priority (higher priority first)
            List<ChatColorRule> sortedRules = new ArrayList<>(customRules);
            // Sorting runs on a copy for each call, so the stored order the user edits is kept,
            // and matching depends on priority, not on list position.
            Collections.sort(sortedRules, new Comparator<ChatColorRule>() {
                @Override
                public int compare(ChatColorRule r1, ChatColorRule r2) {
                    return Integer.compare(r2.getPriority(), r1.getPriority());
                }
            });

            // Check each rule in priority order
            for (ChatColorRule rule : sortedRules) {
                if (rule.isEnabled()) {
                    // Handle special case for @player.userName
                    String pattern = rule.getPattern();
                    // With no player name, the placeholder stays literal and is matched as plain
                    // text.
                    if (pattern != null && pattern.contains("@player.userName") && playerUserName != null) {
                        pattern = pattern.replace("@player.userName", playerUserName);
                        // Uses a temporary rule so the stored pattern keeps its placeholder for
                        // later calls; the colour still comes from the original rule.
                        ChatColorRule tempRule = new ChatColorRule(pattern, rule.getColorHex(),
                                rule.getMatchType(), rule.isCaseSensitive(), rule.getPriority());
                        tempRule.setEnabled(true);
                        if (tempRule.matches(text)) {
                            return rule.getColor();
                        }
                    } else if (rule.matches(text)) {
                        return rule.getColor();
                    }
                }
            }
        }

        // Fall back to default rules if enabled
        if (useDefaultRules) {
            return ChatHighLightRule.getDefaultColor(text, false);
        }

        return ChatHighLightRule.ALL_COLOR;
    }

    /**
     * Adds a custom color rule
     */
    public void addRule(ChatColorRule rule) {
        if (rule != null) {
            customRules.add(rule);
        }
    }

    /**
     * Removes a custom color rule
     */
    public void removeRule(ChatColorRule rule) {
        if (rule != null) {
            customRules.remove(rule);
        }
    }

    /**
     * Removes a custom color rule at the specified index
     */
    public void removeRuleAt(int index) {
        if (index >= 0 && index < customRules.size()) {
            customRules.remove(index);
        }
    }

    /**
     * Updates a custom rule at the specified index
     */
    public void updateRule(int index, ChatColorRule newRule) {
        if (index >= 0 && index < customRules.size() && newRule != null) {
            customRules.set(index, newRule);
        }
    }

    /**
     * Moves a rule one position up in the list (swaps with the rule above)
     */
    public void moveRuleUp(int index) {
        // Reordering changes list position only; since matching sorts by priority, moving a rule
        // up or down does not change which colour wins.
        if (index > 0 && index < customRules.size()) {
            ChatColorRule rule = customRules.remove(index);
            customRules.add(index - 1, rule);
        }
    }

    /**
     * Moves a rule one position down in the list (swaps with the rule below)
     */
    public void moveRuleDown(int index) {
        if (index >= 0 && index < customRules.size() - 1) {
            ChatColorRule rule = customRules.remove(index);
            customRules.add(index + 1, rule);
        }
    }

    /**
     * Gets all custom color rules
     */
    public List<ChatColorRule> getCustomRules() {
        // Returns a copy, so edits to the returned list do not affect these settings; the rules
        // inside it are still the same objects.
        return new ArrayList<>(customRules); // Return a copy
    }

    /**
     * Sets the list of custom color rules
     */
    public void setCustomRules(List<ChatColorRule> customRules) {
        // Copies the list but not the rules; a null argument throws.
        this.customRules = new ArrayList<>(customRules);
    }

    /**
     * Whether to use the default preset rules
     */
    public boolean isUseDefaultRules() {
        return useDefaultRules;
    }

    /**
     * Sets whether to use the default preset rules
     */
    public void setUseDefaultRules(boolean useDefaultRules) {
        this.useDefaultRules = useDefaultRules;
    }

    /**
     * Whether custom rules are enabled
     */
    public boolean isCustomRulesEnabled() {
        return customRulesEnabled;
    }

    /**
     * Sets whether custom rules are enabled
     */
    public void setCustomRulesEnabled(boolean customRulesEnabled) {
        this.customRulesEnabled = customRulesEnabled;
    }

    /**
     * Clears all custom rules
     */
    public void clearAllRules() {
        customRules.clear();
    }

    /**
     * Resets to a default configuration
     */
    public void resetToDefaults() {
        // Restores the built-in rules instead of leaving the list empty.
        clearAllRules();
        initializeDefaultCustomRules();
        useDefaultRules = true;
        customRulesEnabled = false;
    }

    /**
     * Copies settings from another ChatColorSettings instance
     */
    public void copyFrom(ChatColorSettings other) {
        if (other == null) {
            return;
        }

        this.customRules.clear();
        // Makes a new copy of each rule so later edits to the other settings do not change this
        // one; enabled is set separately because the constructor leaves it true.
        for (ChatColorRule rule : other.customRules) {
            // Create a copy of each rule
            ChatColorRule newRule = new ChatColorRule(rule.getPattern(), rule.getColorHex(),
                    rule.getMatchType(), rule.isCaseSensitive(), rule.getPriority());
            newRule.setEnabled(rule.isEnabled());
            this.customRules.add(newRule);
        }

        this.useDefaultRules = other.useDefaultRules;
        this.customRulesEnabled = other.customRulesEnabled;
    }
}
