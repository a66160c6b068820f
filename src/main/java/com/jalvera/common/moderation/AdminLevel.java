/*
 * Maps each rank to a display label, the server commands it may run and whether it may warp
 * itself. Command sets reuse or extend the arrays of earlier constants, so constants resolve in
 * declaration order. canWarpSelf is false unless a constant overrides it.
 */
package com.jalvera.common.moderation;

import org.apache.commons.lang3.ArrayUtils;

import static com.jalvera.common.moderation.ServerCommand.*;

public enum AdminLevel
{
    // these must stay at the top since later constants reuse their command arrays
    ALPHA_TESTER("Alpha Tester",
            new ServerCommand[]{SELF_TEAM_CLAUSE_CHECK, REMOVE_ACCESSORY, DONATE, SKILLS, MEMBERSHIP_INFO, LADDER, WALK, PRIEST_EXP, EVOLUTIONS, CHAMPIONS,
                    PRIEST_FISH, CLAIM_ALL_GAMEPASS, LINK_DISCORD, VIEW_DISCORD_COINS, REDEEM_DISCORD_COINS}),
    /**
     * Built from ALPHA_TESTER's 15 commands plus these 4, giving a new 19-entry array.
     */
    COMMUNITY_MANAGER("C.M.", getAddedCommands(ALPHA_TESTER, new ServerCommand[]{GOTO, WARP, ITEM, GIVE_ITEM})) {
        @Override
        public boolean canWarpSelf() {
            return true;
        }
    },
    /**
     * USER and DONATOR hold the very same array object as ALPHA_TESTER, as does every level below
     * that copies USER or DONATOR, so writing into any one changes all of them.
     */
    USER("User", ALPHA_TESTER.serverCommands),
    DONATOR("Donator", ALPHA_TESTER.serverCommands),
    CHAT_MODERATOR("Chat Mod", getAddedCommands(ALPHA_TESTER, new ServerCommand[]{TEAM_CLAUSE_CHECK, MUTE, UN_MUTE, MUTELOG, MUTE_FORCED,
            POSITION, QUEST_CHECK, TOME, GOTO, BATTLELOG })) {
        @Override
        public boolean canWarpSelf() {
            return true;
        }
    },
    MAPPER("Mapper", USER.serverCommands),
    /**
     * Duplicates are kept: TOME, POSITION, QUEST_CHECK and BATTLELOG already come from
     * CHAT_MODERATOR's 25 entries and appear again here.
     */
    MODERATOR("Moderator", getAddedCommands(CHAT_MODERATOR, new ServerCommand[]{ServerCommand.ONLINE, BAN, UN_BAN, CREW_LOGS, WARP, TRADELOG, TOME,
            BANLOG, POSITION, CAPTCHA_LOG, CAPTCHA_PLAYER, QUEST_CHECK, SOFT_IP_UNBAN, LAST_ONLINE, BATTLELOG, LADDER_BAN, ADMIN_LEVEL_CHANGE, LADDER_UN_BAN,
            TRADE_BAN, TRADE_UN_BAN, CW_BAN, CW_UN_BAN, PLAYER_PREVIOUS_CREWS, THLOG, DROPLOG, WARN, WARNLOG }))
    {
        @Override
        public boolean canWarpSelf() {
            return true;
        }
    },
    /**
     * values() returns a new copy on each call, so ADMIN, DEVELOPER and LEVEL_DESIGNER each own a
     * separate full array.
     */
    ADMIN("Admin", ServerCommand.values()) {
        @Override
        public boolean canWarpSelf() {
            // Resolves to true. DEVELOPER is declared later, which works here because the body
            // runs only after all constants exist.
            return DEVELOPER.canWarpSelf();
        }
    },
    DEVELOPER("Developer", ServerCommand.values()) {
        @Override
        public boolean canWarpSelf() {
            return true;
        }
    },
    /**
     * Empty array: this level may run no server command.
     */
    NPC("NPC", new ServerCommand[]{}),
    GM("G.M.", getAddedCommands(MODERATOR, new ServerCommand[]{ServerCommand.ONLINE, CREW_BANK_BAN, ADMIN_LEVEL_CHANGE, CREW_BANK_UNBAN, ITEM, GIVE_ITEM, IP_BAN, IP_UNBAN, HARDWARE_BAN, HARDWARE_UNBAN,
            CREW_LOGS, PLAYER_DATA  })) {
        @Override
        public boolean canWarpSelf() {
            return true;
        }
    },
    LEVEL_DESIGNER("L.D.", ServerCommand.values()) {
        @Override
        public boolean canWarpSelf() {
            return true;
        }
    },
    SCRIPTER("Scripter", getAddedCommands(ALPHA_TESTER, new ServerCommand[]{POSITION, QUEST_CHECK})) {
        @Override
        public boolean canWarpSelf() {
            return true;
        }
    },
    HELPER("Helper", USER.serverCommands),
    SENIOR_MAPPER("Sen. Mapper", USER.serverCommands),
    ARTIST("Artist", USER.serverCommands),
    GUIDE("Guide", USER.serverCommands),
    SPAWN_MANAGER("Spawn Manager", USER.serverCommands),
    DEV_TEAM("Dev. Team", USER.serverCommands),

    BENEFACTOR("Benefactor", DONATOR.serverCommands),
    PATRON("Patron", DONATOR.serverCommands),
    TYCOON("Tycoon", DONATOR.serverCommands),
    PVE_SPECIALIST("PvE Specialist", DONATOR.serverCommands),
    NONE("None", USER.serverCommands),
    CONTENT_CREATOR("Content Creator", getAddedCommands(USER, new ServerCommand[]{WARP, GOTO})) {
        @Override
        public boolean canWarpSelf() {
            return true;
        }
    },
    SYS("SYS", USER.serverCommands),
    ;

    public final String value;
    public final ServerCommand[] serverCommands;

    AdminLevel(String value, ServerCommand[] serverCommands)
    {
        this.value = value;
        this.serverCommands = serverCommands;
    }

    /**
     * Returns a new array with the base level's commands first, then the extra ones. The parameter
     * takes any level, not only ALPHA_TESTER.
     */
    private static ServerCommand[] getAddedCommands(AdminLevel alphaTester, ServerCommand[] serverCommands)
    {
        return ArrayUtils.addAll(alphaTester.serverCommands, serverCommands);
    }

    public boolean canWarpSelf() {
        return false;
    }

    /**
     * Prints 19, BENEFACTOR's position in declaration order; inserting or moving constants above
     * it changes that number.
     */
    public static void main(String[] args)
    {
        System.out.println(BENEFACTOR.ordinal());
    }
}
