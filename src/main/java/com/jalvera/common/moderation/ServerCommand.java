/*
 * Declares every slash command the server recognizes, each with a lookup identifier, usage text,
 * one or more regular expressions over the full command line and a permission tier. When the enum
 * is loaded, each constant's patterns are compiled once, and a static block then indexes the
 * constants by identifier and groups their usage texts by tier. A caller resolves a command with
 * find, passing the word after the slash and the whole line, then calls getMatchingMatcher on the
 * result to read named groups such as username or reason. getHelpCommandList picks the usage texts
 * for an admin level, and getId and fromId convert between a constant and its ordinal.
 */
package com.jalvera.common.moderation;

import com.google.code.regexp.Matcher;
import com.google.code.regexp.Pattern;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

/**
 * Command Format
 * [Command], [commandUsage], [List of regex], [what type of command, dev/user/mod etc.]
 */
@SuppressWarnings("Convert2MethodRef")
public enum ServerCommand implements Command {
    /**
     * Both patterns need a username of at least three characters that starts with a letter, and a
     * duration from 1 to 48. For example, with "23" the alternative [1-9] takes only "2" and then
     * fails on the following space, so the engine backtracks to [1-3][0-9]; "49" fails because
     * [4][0-8] rejects the 9. The first pattern is tried first, so "/mute tester channel 1 x" only
     * matches the second one, because "channel" is not a duration.
     */
    MUTE("mute", "/mute [username] [channel_name (optional)] [number_of_hours (required)] [reason (required)]",
            Arrays.asList("/(mute) (?<username>\\b[a-zA-Z][a-zA-Z0-9\\-._]{2,}\\b) (?<duration>[1-9]|[1-3][0-9]|[4][0-8]) (?<reason>.*)",
                    "/(mute) (?<username>\\b[a-zA-Z][a-zA-Z0-9\\-._]{2,}\\b) (?<channel>\\b[a-zA-Z][a-zA-Z0-9\\-._]{2,}\\b) (?<duration>[1-9]|[1-3][0-9]|[4][0-8]) (?<reason>.*)"), ServerCommandType.MODERATOR),
    /**
     * The bare form comes first; the second form takes everything after the username as the
     * channel, spaces included.
     */
    UN_MUTE("unmute", "/unmute [username]",
            Arrays.asList("/(unmute) (?<username>\\b[a-zA-Z][a-zA-Z0-9\\-._]{2,}\\b)",
                    "/(unmute) (?<username>\\b[a-zA-Z][a-zA-Z0-9\\-._]{2,}\\b) (?<channel>.*)"), ServerCommandType.MODERATOR),
    BAN("ban", "/ban [username] [reason]",
            Collections.singletonList("/(ban) (?<username>\\b[a-zA-Z][a-zA-Z0-9\\-._]{2,}\\b) (?<reason>.*)"), ServerCommandType.MODERATOR),
    UN_BAN("unban", "/unban [username]",
            Collections.singletonList("/(unban) (?<username>.*)"), ServerCommandType.MODERATOR),
    IP_BAN("ipban", "/ipban [username] [reason]",
            Collections.singletonList("/(ipban) (?<username>\\b[a-zA-Z][a-zA-Z0-9\\-._]{2,}\\b) (?<reason>.*)"), ServerCommandType.MODERATOR),
    P_LIST("plist", "/plist [username]",
            Collections.singletonList("/(plist) (?<username>.*)"), ServerCommandType.MODERATOR),
    DEVICE_DATA("device_data", "/device_data [username]",
            Collections.singletonList("/(device_data) (?<username>.*)"), ServerCommandType.MODERATOR),

    KICK("kick", "/kick [username]",
            Collections.singletonList("/(kick) (?<username>.*)"), ServerCommandType.MODERATOR),
    GOTO("goto", "/goto [username]",
            Collections.singletonList("/(goto) (?<username>.*)"), ServerCommandType.MODERATOR),
    /**
     * The second pattern accepts a bare "/position" with no groups, so callers must handle a
     * matcher in which username is absent.
     */
    POSITION("position", "/position [username]",
            Arrays.asList("/(position) (?<username>.*)", "/position"), ServerCommandType.MODERATOR),
    /**
     * All four arguments are required, and the last three must be digits only, so a negative or
     * signed coordinate does not match.
     */
    WARP("warp", "/warp [username] [map_id] [tile_x] [tile_y]",
            Collections.singletonList("/(warp) (?<username>\\w+) (?<mapId>\\d+) (?<tileX>\\d+) (?<tileY>\\d+)"), ServerCommandType.MODERATOR),
    DUPLICATE_IP("dupip", "/dupip",
            Collections.singletonList("/(dupip)"), ServerCommandType.MODERATOR),

    ANNOUNCE("announce", "/announce [message]",
            Collections.singletonList("/(announce) (?<message>.*)"), ServerCommandType.MODERATOR),
    TRADELOG("tradelog", "/tradelog [username]",
            Collections.singletonList("/(tradelog) (?<username>.*)"), ServerCommandType.MODERATOR),
    /**
     * The username allows dots and hyphens, but type and tier are single word tokens, so a tier
     * containing a space fails to match.
     */
    BATTLELOG("battlelog", "/battlelog username type tier",
            Collections.singletonList("/(battlelog) (?<username>[\\w.-]+) (?<type>\\w+) (?<tier>\\w+)"), ServerCommandType.MODERATOR),
    MUTELOG("mutelog", "/mutelog username", Collections.singletonList("/(mutelog) (?<username>.*)"), ServerCommandType.MODERATOR),
    BANLOG("banlog", "/banlog username", Collections.singletonList("/(banlog) (?<username>.*)"), ServerCommandType.MODERATOR),
    THLOG("thlog", "/thlog [username]", Collections.singletonList("/(thlog) (?<username>.*)"), ServerCommandType.MODERATOR),
    DROPLOG("droplog", "/droplog [username]", Collections.singletonList("/(droplog) (?<username>.*)"), ServerCommandType.MODERATOR),
    /**
     * The first argument must be exactly "online" or "offline", and the username follows the same
     * three-character, letter-first rule as mute and ban.
     */
    WARN("warn", "/warn [online/offline] [username] [warning_text]", Collections.singletonList("/(warn) (?<timing>online|offline) (?<username>\\b[a-zA-Z][a-zA-Z0-9._-]{2,}\\b) (?<warning>.*)"), ServerCommandType.MODERATOR),
    WARNLOG("warnlog", "/warnlog [username]", Collections.singletonList("/(warnlog) (?<username>.*)"), ServerCommandType.MODERATOR),


    ONLINE("online", "/online",
            Collections.singletonList("/(online)"), ServerCommandType.USER),
    DONATE("donate", "/donate",
            Collections.singletonList("/(donate)"), ServerCommandType.USER),
    SKILLS("skills", "/skills",
            Collections.singletonList("/(skills)"), ServerCommandType.USER),
    MEMBERSHIP_INFO("meminfo", "/meminfo",
            Collections.singletonList("/(meminfo)"), ServerCommandType.USER),
    /**
     * This pattern has no capture group, unlike most user commands, so no group 1 is available
     * after a match.
     */
    LADDER("ladder", "/ladder",
            Collections.singletonList("/ladder"), ServerCommandType.USER),
    REMOVE_ACCESSORY("remove", "/remove [accessory_type]",
            Collections.singletonList("/remove (?<accessoryType>\\w+)"), ServerCommandType.USER),
    WALK("walk", "/walk",
            Collections.singletonList("/walk"), ServerCommandType.USER),
    PRIEST_DROP("priest_drop", "/priest_drop",
            Collections.singletonList("/priest_drop"), ServerCommandType.USER),
    PRIEST_EXP("priest_exp", "/priest_exp",
            Collections.singletonList("/priest_exp"), ServerCommandType.USER),
    PRIEST_FISH("priest_fish", "/priest_fish",
            Collections.singletonList("/priest_fish"), ServerCommandType.USER),
    CHAMPIONS("champions", "/champions",
            Collections.singletonList("/(champions)"), ServerCommandType.USER),


    RARITY("rarity", "/rarity",
            Collections.singletonList("/rarity"), ServerCommandType.DEV),
    /**
     * Either a map id or nothing may follow the identifier; the bare form yields a matcher with no
     * mapId group.
     */
    RELOAD_MAP("rmap", "/rmap mapId",
            Arrays.asList("/(rmap) (?<mapId>\\d+)", "/rmap"), ServerCommandType.DEV),
    ONLINE_INFO("onlineinfo", "/onlineinfo",
            Collections.singletonList("/(onlineinfo)"), ServerCommandType.MODERATOR),
    /**
     * The empty usage text is removed by getHelpCommandList, so this command never appears in any
     * help listing.
     */
    WEATHER("weather", "",
            Collections.singletonList("/(weather) (?<mapId>\\d+) (?<weather>\\w+)"), ServerCommandType.DEV),
    PRO_LIST("prolist", "/prolist [username]",
            Collections.singletonList("/(prolist) (?<username>.*)"), ServerCommandType.DEV),
    ITEM("item", "/item itemname or itemid",
            Collections.singletonList("/(item) (?<item>.*)"), ServerCommandType.DEV),

    HIDE_ITEM("hideitem", "/hideitem totalToHide itemname",
            Collections.singletonList("/(hideitem) (?<totalToHide>\\d+) (?<item>.*)"), ServerCommandType.DEV),

    /**
     * The usage text is empty, so this command is left out of help listings, the same as weather.
     */
    RICH("rich", "", Collections.singletonList("/(rich) (?<cash>\\d+)"), ServerCommandType.DEV),
    LOAN("loan", "/loan [username] [amount]",
            Collections.singletonList("/(loan) (?<username>\\w+) (?<cash>\\d+)"), ServerCommandType.DEV),
    GIVE_ITEM("giveitem", "/giveitem [username] [item_name] [quantity] OR /giveitem [username] [item_id] [quantity]",
            Collections.singletonList("/(giveitem) (?<username>\\w+) (?<item>\\w+) (?<quantity>\\d+)"), ServerCommandType.DEV),
    /**
     * Shiny accepts only 0 or 1 and the ability must be a number; moves takes the rest of the
     * line, and any splitting on commas is left to the caller.
     */
    POKEMON("pokemon", "/pokemon [name] [shiny(0 or 1)] [level] [nature] [ability] [moves-separated-by-comma]",
            Collections.singletonList("/(pokemon) (?<name>([\\w-]+)) (?<isShiny>[0-1]) (?<level>\\d+) (?<nature>\\w+) (?<ability>\\d+) (?<moves>.*)"), ServerCommandType.DEV),
    LEARN("learn", "/learn [party_number (1-6)] [move_name]",
            Collections.singletonList("/(learn) (?<partyNumber>[1-6]) (?<move>.*)"), ServerCommandType.DEV),
    /**
     * Each stat only has to be a run of digits; the 510 total in the usage text is not enforced by
     * the pattern.
     */
    EV("ev", "/ev [party_number (1-6)] [hp] [atk] [def] [spatk] [spdef] [speed] (Sum should not exceed 510 on the pokemon)",
            Collections.singletonList("/(ev) (?<partyNumber>[1-6]) (?<hp>\\d+) (?<atk>\\d+) (?<def>\\d+) (?<spatk>\\d+) (?<spdef>\\d+) (?<speed>\\d+)"), ServerCommandType.DEV),

    TOME("tome", "/tome [username]",
            Collections.singletonList("/(tome) (?<username>.*)"), ServerCommandType.MODERATOR),
    PLATFORMS("platforms", "/platforms",
            Collections.singletonList("/(platforms)"), ServerCommandType.DEV),
    HARDWARE_BAN("hwban", "/hwban [username] [reason]",
            Collections.singletonList("/(hwban) (?<username>\\b[a-zA-Z][a-zA-Z0-9\\-._]{2,}\\b) (?<reason>.*)"), ServerCommandType.MODERATOR),


    HARDWARE_UNBAN("hwunban", "/hwunban [username]",
            Collections.singletonList("/(hwunban) (?<username>.*)"), ServerCommandType.MODERATOR),
    IP_UNBAN("ipunban", "/ipunban [username]",
            Collections.singletonList("/(ipunban) (?<username>.*)"), ServerCommandType.MODERATOR),
    MUTE_FORCED("mutef", "/mutef [username]",
            Collections.singletonList("/(mutef) (?<username>.*)"), ServerCommandType.MODERATOR),
    CAPTCHA_LOG("captcha_log", "/captcha_log",
            Collections.singletonList("/(captcha_log) (?<username>.*)"), ServerCommandType.MODERATOR),
    CAPTCHA_PLAYER("captcha", "/captcha [username]",
            Collections.singletonList("/(captcha) (?<username>.*)"), ServerCommandType.MODERATOR),

    ABILITY_CHANGE("ability_change", "/ability_change [party_number (1-6)] [ability_name]",
            Collections.singletonList("/(ability_change) (?<partyNumber>[1-6]) (?<ability>.*)"), ServerCommandType.DEV),
    FISHING_LEVEL("fishlevel", "/fishlevel [level (1-150)]",
            Collections.singletonList("/(fishlevel) (?<level>\\d+)"), ServerCommandType.DEV),

    RELOAD_ALL_SPAWNS("rspawns", "/rspawns",
            Collections.singletonList("/rspawns"), ServerCommandType.DEV),
    RELOAD_SPAWNS_ON_MAP("rspawn", "/rspawn mapId",
            Arrays.asList("/(rspawn) (?<mapId>\\d+)", "/rspawn"), ServerCommandType.DEV),

    TRADE_BAN("tradeban", "/tradeban [username] [reason]",
            Collections.singletonList("/(tradeban) (?<username>\\b[a-zA-Z][a-zA-Z0-9\\-._]{2,}\\b) (?<reason>.*)"), ServerCommandType.MODERATOR),
    TRADE_UN_BAN("tradeunban", "/tradeunban [username]",
            Collections.singletonList("/(tradeunban) (?<username>.*)"), ServerCommandType.MODERATOR),
    CW_BAN("cwban", "/cwban [username] [reason]",
            Collections.singletonList("/(cwban) (?<username>\\b[a-zA-Z][a-zA-Z0-9\\-._]{2,}\\b) (?<reason>.*)"), ServerCommandType.MODERATOR),
    CW_UN_BAN("cwunban", "/cwunban [username]",
            Collections.singletonList("/(cwunban) (?<username>.*)"), ServerCommandType.MODERATOR),
    LADDER_BAN("ladderban", "/ladderban [username] [tier] [reason]",
            Collections.singletonList("/(ladderban) (?<username>\\b[a-zA-Z][a-zA-Z0-9\\-._]{2,}\\b) (?<tier>\\w+) (?<reason>.*)"), ServerCommandType.MODERATOR),
    /**
     * Because username is greedy .*, it takes everything up to the last space. For example,
     * "/ladderunban a b ou" gives username "a b" and tier "ou".
     */
    LADDER_UN_BAN("ladderunban", "/ladderunban [username] [tier]",
            Collections.singletonList("/(ladderunban) (?<username>.*) (?<tier>\\w+)"), ServerCommandType.MODERATOR),

    DONATOR_SHOP_RELOAD("rdonator", "/rdonator",
            Collections.singletonList("/rdonator"), ServerCommandType.DEV),

    IP_PATTERN_BAN("ip_pattern_ban", "/ip_pattern_ban [ip]",
            Collections.singletonList("/(ip_pattern_ban) (?<ip>.*)"), ServerCommandType.DEV),


    IP_PATTERN_UNBAN("ip_pattern_unban", "/ip_pattern_unban [ip]",
            Collections.singletonList("/(ip_pattern_unban) (?<ip>.*)"), ServerCommandType.DEV),
    EVOLUTIONS("evolutions", "/evolutions [pokemon]",
            Collections.singletonList("/evolutions (?<pokemon>[\\w-]+)"), ServerCommandType.USER),
    QUEST_TRACKER_RELOAD("rquest", "/rquest",
            Collections.singletonList("/rquest"), ServerCommandType.DEV),
    DEBUG_CLIENT("debug_client", "/debug_client [username] [params]",
            Collections.singletonList("/(debug_client) (?<username>\\w+) (?<parameters>.*)"), ServerCommandType.MODERATOR),
    QUEST_CHECK("quests", "/quests [username]",
            Collections.singletonList("/(quests) (?<username>\\w+)"), ServerCommandType.MODERATOR),
    DELETE_QUEST("del_quests", "/del_quests [username] mapId npcId",
            Collections.singletonList("/(del_quests) (?<username>\\w+) (?<mapId>\\d+) (?<npcId>\\d+)"), ServerCommandType.DEV),


    SOFT_IP_UNBAN("soft_unban", "/soft_unban [ip]",
            Collections.singletonList("/(soft_unban) (?<ip>.*)"), ServerCommandType.MODERATOR),
    MISC_COMMAND("misc", "/misc [command_with_params]",
            Collections.singletonList("/(misc) (?<command_with_params>.*)"), ServerCommandType.DEV),
    CREW_BANK_BAN("crew_bank_ban", "crew_bank_ban [crew_name]",
            Collections.singletonList("/(crew_bank_ban) (?<crewName>.*)"), ServerCommandType.DEV),
    CREW_BANK_UNBAN("crew_bank_unban", "crew_bank_unban [crew_name]",
            Collections.singletonList("/(crew_bank_unban) (?<crewName>\\w+)"), ServerCommandType.DEV),

    LAST_ONLINE("lastonline", "/lastonline [username]",
            Collections.singletonList("/(lastonline) (?<username>\\w+)"), ServerCommandType.MODERATOR),
    /**
     * The username and the whitespace before it sit in an optional unnamed group, so "/crewlogs
     * 12" matches and leaves username null.
     */
    CREW_LOGS("crewlogs", "/crewlogs [crewname/id] [username?]",
            Collections.singletonList("/(crewlogs)\\s+(?<crewname_or_id>\\w+)(\\s+(?<username>\\w+))?"), ServerCommandType.MODERATOR),
    PLAYER_PREVIOUS_CREWS("prevcrews", "/prevcrews [username]", Collections.singletonList("/(prevcrews)\\s+(?<username>\\w+)"), ServerCommandType.MODERATOR),

    CLAIM_ALL_GAMEPASS("claim_all_gp", "/claim_all_gp", Collections.singletonList("/(claim_all_gp)"), ServerCommandType.USER),

    TEAM_CLAUSE_CHECK("clause_check", "/clause_check [username] [tier]",
            Collections.singletonList("/(clause_check) (?<username>\\w+) (?<tier>\\w+)"), ServerCommandType.MODERATOR),
    SELF_TEAM_CLAUSE_CHECK("self_clause_check", "/self_clause_check [tier]",
            Collections.singletonList("/(self_clause_check) (?<tier>\\w+)"), ServerCommandType.USER),

    /**
     * Unlike crewlogs, the admin level group is not optional, so both tokens are required.
     */
    ADMIN_LEVEL_CHANGE("admin_level_change", "/admin_level_change [username] [admin_level]", Collections.singletonList("/(admin_level_change)\\s+(?<username>\\w+)(\\s+(?<admin_level>\\w+))"), ServerCommandType.MODERATOR),

    LINK_DISCORD("link_discord", "/link_discord", Collections.singletonList("/(link_discord)"), ServerCommandType.USER),
    VIEW_DISCORD_COINS("view_discord_coins", "/(view_discord_coins)", Collections.singletonList("/(view_discord_coins)"), ServerCommandType.USER),
    REDEEM_DISCORD_COINS("redeem_discord_coins", "/redeem_discord_coins", Collections.singletonList("/(redeem_discord_coins)"), ServerCommandType.USER),

    /**
     * Objective is greedy and may contain spaces, so it backtracks until the remaining text reads
     * "of word". For "Spectral Elven Forest of Curses" this gives prefix "Spectral", objective
     * "Elven Forest" and suffix "of Curses".
     */
    ASSIGN_MAP_EXPEDITION("assign_expedition", "/assign_expedition [prefix] [objective] [suffix]",
            Collections.singletonList("/(assign_expedition)\\s+(?<prefix>\\w+)\\s+(?<objective>[\\w ]+)\\s+(?<suffix>of [\\w]+)"), ServerCommandType.DEV),
    PLAYER_DATA("playerdata", "/playerdata [username]", Collections.singletonList("/(playerdata) (?<username>.*)"), ServerCommandType.MODERATOR),
    ;
    /**
     * Maps the identifier without its slash to its constant; this map is filled only by the static
     * block below.
     */
    private static final Map<String, ServerCommand> LOOKUP = new HashMap<>();
    /**
     * Holds, for each tier, the usage texts of that tier's constants in declaration order,
     * including empty ones.
     */
    private static final Map<ServerCommandType, List<String>> HELPER_TEXT = new HashMap<>();

    static {
        // Collectors.toMap throws on a duplicate key, so two constants with the same identifier
        // would make enum initialization fail.
        final Map<String, ServerCommand> map = Stream
                .of(ServerCommand.values())
                .collect(Collectors.toMap(i -> i.commandIdentifier, i -> i));
        LOOKUP.putAll(map);

        // The grouping is built in a local map and copied in afterwards, so HELPER_TEXT is only
        // filled once every constant has been visited.
        Map<ServerCommandType, List<String>> result = new HashMap<>();

        // Each tier has at least one constant, so every tier gets a list, and later lookups in
        // getHelpCommandList never return null.
        for (ServerCommand k : ServerCommand.values()) {
            if (result.containsKey(k.serverCommandType)) {
                result.get(k.serverCommandType).add(k.helper);
            } else {
                ArrayList<String> list = new ArrayList<>();
                list.add(k.helper);
                result.put(k.serverCommandType, list);
            }
        }
        HELPER_TEXT.putAll(result);
    }

    /**
     * This is the word typed after the slash, used as the key in the lookup map; it is separate
     * from the regexes that validate the full line.
     */
    private final String commandIdentifier;
    /**
     * This usage text is shown to players; an empty string hides the command from help.
     */
    private final String helper;
    /**
     * The patterns are tried in list order, and the first one that matches the whole input wins.
     */
    private final List<Pattern> commandRegex;
    /**
     * This tier decides which admin levels see the usage text in help; it says nothing about who
     * may run the command.
     */
    private final ServerCommandType serverCommandType;

    /**
     * Each regex string is compiled here, once per constant, so a malformed pattern fails when the
     * enum class initializes rather than when a command is used.
     */
    ServerCommand(String commandIdentifier, String helper, List<String> commandRegex, ServerCommandType serverCommandType) {
        this.commandIdentifier = commandIdentifier;
        this.helper = helper;

        List<Pattern> list = new ArrayList<>();

        for (String s : commandRegex) {
            list.add(Pattern.compile(s));
        }

        this.commandRegex = list;
        this.serverCommandType = serverCommandType;
    }

    @Override
    public int getId() {
        // The id is the declaration position, so inserting or reordering constants changes the ids
        // of all later constants, and fromId follows that change.
        return ordinal();
    }

    @Override
    public String getHelper() {
        return helper;
    }

    /**
     * Returns a new list each time, so callers can change it without affecting the shared
     * HELPER_TEXT lists. Blank usage texts are dropped.
     */
    public static List<String> getHelpCommandList(AdminLevel adminLevel) {
        // Staff levels get moderator commands and then user commands. The higher levels get dev,
        // then moderator, then user commands. Any other level falls to default and gets only user
        // commands.
        switch (adminLevel) {

            case GM:
            case CHAT_MODERATOR:
            case MODERATOR:
                List<String> staffHelpers = new ArrayList<>();
                staffHelpers.addAll(HELPER_TEXT.get(ServerCommandType.MODERATOR));
                staffHelpers.addAll(HELPER_TEXT.get(ServerCommandType.USER));
                List<String> shownStaffHelpers = new ArrayList<>();
                for (String s : staffHelpers) {
                    if (StringUtils.isNotBlank(s)) {
                        shownStaffHelpers.add(s);
                    }
                }
                return shownStaffHelpers;

            // These levels see all three tiers, so no command with a non-blank usage text is
            // missing from their listing.
            case COMMUNITY_MANAGER:
            case SCRIPTER:
            case MAPPER:
            case ADMIN:
            case DEVELOPER:
                List<String> devHelpers = new ArrayList<>();
                devHelpers.addAll(HELPER_TEXT.get(ServerCommandType.DEV));
                devHelpers.addAll(HELPER_TEXT.get(ServerCommandType.MODERATOR));
                devHelpers.addAll(HELPER_TEXT.get(ServerCommandType.USER));
                List<String> shownDevHelpers = new ArrayList<>();
                for (String s : devHelpers) {
                    if (StringUtils.isNotBlank(s)) {
                        shownDevHelpers.add(s);
                    }
                }
                return shownDevHelpers;

            // This branch covers every admin level not named above.
            default:
                List<String> shownUserHelpers = new ArrayList<>();
                for (String s : HELPER_TEXT.get(ServerCommandType.USER)) {
                    if (StringUtils.isNotBlank(s)) {
                        shownUserHelpers.add(s);
                    }
                }
                return shownUserHelpers;
        }
    }

    /**
     * matches() needs the whole input to fit a pattern, so extra trailing text fails; for example,
     * "/online now" does not match ONLINE. Returns null when no pattern fits, and otherwise
     * returns the matcher already positioned so its groups can be read.
     */
    @Override
    public Matcher getMatchingMatcher(String commandWithParameters) {
        for (Pattern pattern : commandRegex) {
            Matcher matcher = pattern.matcher(commandWithParameters);
            if (matcher.matches()) {
                return matcher;
            }
        }
        return null;
    }

    /**
     * Two steps are needed: the identifier selects at most one constant, and then its patterns
     * must accept the full line. Null is returned for an unknown identifier and also for a known
     * identifier whose arguments are malformed.
     */
    public static ServerCommand find(String commandIdentifier, String command) {
        // containsKey is checked first, so an unknown identifier leads straight to null without
        // calling matches.
        if (LOOKUP.containsKey(commandIdentifier)) {
            ServerCommand serverCommand = LOOKUP.get(commandIdentifier);
            if (serverCommand.matches(command)) {
                return serverCommand;
            }
        }
        return null;
    }

    /**
     * This reverses getId. Any index outside 0 to values().length - 1, negative ones included,
     * gives null instead of an exception.
     */
    public static ServerCommand fromId(int id) {
        try {
            // values() returns a fresh array on each call, so each lookup copies all the
            // constants.
            return values()[id];
        } catch (ArrayIndexOutOfBoundsException e) {
            return null;
        }
    }

    /**
     * Gives the same accept or reject answer as getMatchingMatcher, but returns only a boolean;
     * find uses it.
     */
    private boolean matches(String command) {
        for (Pattern pattern : commandRegex) {
            Matcher compile = pattern.matcher(command);
            if (compile.matches()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Callers use the tier to group or filter commands; help listings use it through HELPER_TEXT.
     */
    public ServerCommandType getServerCommandType() {
        return serverCommandType;
    }

    /**
     * A manual harness that runs sample lines through MUTE, BAN, UN_MUTE and ASSIGN_MAP_EXPEDITION
     * and prints the named groups each one captured.
     */
    public static void main(String[] args) {
        List<String> commandsForMute = Arrays.asList("/mute tester.saslasa 23 test this shit",
                "/mute tester_with_underscores 1 just mute in system is the reason",
                "/mute tester channel 1 reason is muting in channel test");
        for (String command : commandsForMute) {
            System.out.println("Testing command " + command);
            Matcher matcher = MUTE.getMatchingMatcher(command);
            if (matcher.matches()) {
                System.out.println("username " + matcher.group("username"));
                System.out.println("duration " + matcher.group("duration"));
                System.out.println("reason " + matcher.group("reason"));
                // The group count tells which pattern matched: the first mute pattern has four
                // groups, while the channel variant adds a fifth.
                if (matcher.groupCount() == 5) {
                    System.out.println("channel " + matcher.group("channel"));
                }
                System.out.println("-------");
            } else {
                System.out.println("did not match");
            }
        }
        List<String> commandsForBan = Collections.singletonList("/ban tester._weird_name botting");
        for (String command : commandsForBan) {
            System.out.println("Testing command " + command);
            Matcher matcher = BAN.getMatchingMatcher(command);
            if (matcher.matches()) {
                System.out.println("username " + matcher.group("username"));
                System.out.println("reason " + matcher.group("reason"));
                System.out.println("-------");
            } else {
                System.out.println("did not match");
            }
        }
        List<String> commandsForUnmute = Arrays.asList("/unmute tester._weird_name",
                "/unmute tester.s channelsa s");
        for (String command : commandsForUnmute) {
            System.out.println("Testing command " + command);
            Matcher matcher = UN_MUTE.getMatchingMatcher(command);
            if (matcher.matches()) {
                System.out.println("username " + matcher.group("username"));
                // The bare unmute pattern has two groups and the channel form has three, so a
                // count of 3 means a channel was captured.
                if (matcher.groupCount() == 3) {
                    System.out.println("channel " + matcher.group("channel"));
                }
                System.out.println("-------");
            } else {
                System.out.println("did not match");
            }
        }

        // All three samples end in "of" plus one word, which the suffix group requires; the middle
        // words go to the objective group.
        List<String> commandsForMapExpeditions = Arrays.asList("/assign_expedition Spectral Elven Forest of Curses",
                "/assign_expedition Fortified Volcano of Terrors", "/assign_expedition Resilient Dungeon of Blight");
        for (String command : commandsForMapExpeditions) {
            Matcher matcher = ASSIGN_MAP_EXPEDITION.getMatchingMatcher(command);
            if (matcher.matches()) {
                System.out.println("Success " + command);

            } else {
                System.err.println("Error");
            }
        }
    }

    /**
     * These are the three tiers used to bucket usage texts, and each one has at least one constant
     * above.
     */
    public enum ServerCommandType {
        MODERATOR, USER, DEV,
    }
}
