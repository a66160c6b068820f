/*
 * Gathers the tutorial key strings as public constants, all under a shared "tutorial." prefix, so
 * code can refer to a field instead of repeating the literal text.
 */
package com.jalvera.game.client.ui;

public class TutorialKeys {
    public static final String TUTORIAL_MOVEMENT_AND_INTERACTION = "tutorial.movement_and_interaction_completed";
    public static final String TUTORIAL_EVS = "tutorial.ev_tutorial_played";
    public static final String TUTORIAL_CREW = "tutorial.crew_completed";
    public static final String TUTORIAL_FISHING = "tutorial.fishing_completed";
    public static final String TUTORIAL_DAILY_OBJECTIVES = "tutorial.daily_objectives_completed";
    public static final String TUTORIAL_TRADE_HOUSE = "tutorial.trade_house_completed";
    public static final String TUTORIAL_RANKED_BATTLES = "tutorial.ranked_battles_completed";
    public static final String TUTORIAL_VS_SEEKER = "tutorial.vs_seeker_completed";
    /**
     * The tooltip keys end in "_tooltip_shown" rather than "_completed", so their text differs in
     * suffix from most of the other keys.
     */
    public static final String TUTORIAL_DYNAMAX_INVASION_TOOLTIP = "tutorial.dynamax_invasion_tooltip_shown";
    public static final String TUTORIAL_FISHING_COMPETITION_TOOLTIP = "tutorial.fishing_competition_tooltip_shown";
    public static final String TUTORIAL_BUG_COMPETITION_TOOLTIP = "tutorial.bug_competition_tooltip_shown";
    public static final String TUTORIAL_TREASURE_MINIGAME = "tutorial.treasure_minigame_completed";
}
