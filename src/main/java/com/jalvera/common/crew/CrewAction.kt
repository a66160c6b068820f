package com.jalvera.common.crew

/**
 * Represents different actions that can be taken related to a [Crew]
 *
 * @param localeKey The key that will be used to look up the action's
 * string representation from its locale
 */

enum class CrewAction(val localeKey: String) {
    /**
     * Each localeKey must match an entry in the locale files, or the log line has no text to show.
     */
    MEMBER_INVITE("crew_member_invite_log"),
    LEADER_CHANGE("crew_leader_change_log"),
    CREATE("crew_create_log"),
    ANNOUNCEMENT_CHANGE("crew_announcement_change_log"),
    LEAVE("crew_leave_log"),
    /**
     * Key says "kicked" rather than "kick", so the key cannot be derived from the constant name.
     */
    MEMBER_KICK("crew_member_kicked_log"),
    COMMANDER_ADD("crew_commander_add_log"),
    COMMANDER_REMOVE("crew_commander_remove_log"),
    /**
     * Keys use singular "permission" while the constants are plural; keep keys as they are in the
     * locale files.
     */
    PERMISSIONS_GIVE("crew_permission_give_log"),
    PERMISSIONS_TAKE("crew_permission_take_log"),
    DESCRIPTION_CHANGE("crew_description_change_log"),
    CREW_DISCOVERY_CHANGE("crew_discovery_change_log"),
    LOGO_CHANGE("crew_logo_change_log"),
    SKILL_PURCHASE("crew_skill_purchase_log");
}
