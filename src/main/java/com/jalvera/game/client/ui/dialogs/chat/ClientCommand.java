/*
 * Defines the slash commands that the client recognises in chat, each with a lookup key, a help
 * line and one or more regex patterns that use named groups. A static map from key to constant is
 * built when the class loads. Callers pass both the key and the full text to find, which returns
 * the constant only when the whole text fits one of its patterns. getMatchingMatcher then hands
 * back the matched matcher so a caller can read arguments such as username or channel by group
 * name.
 */
package com.jalvera.game.client.ui.dialogs.chat;

import com.google.code.regexp.Matcher;
import com.google.code.regexp.Pattern;
import com.jalvera.common.moderation.Command;
import com.jalvera.game.client.util.Optional;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public enum ClientCommand implements Command {

    /**
     * Patterns are tested with matches(), so they must cover the whole input. The trailing (.*)
     * also accepts an empty argument: "/w " matches with an empty username, but "/w" with no space
     * does not match at all.
     */
    WHISPER("w", "/w [username] (Whisper username)", Collections.singletonList(Pattern.compile("/([w]) (?<username>.*)"))),
    CHANNEL("c", "/c [channel_name] (Sets current channel to specified channel name)", Collections.singletonList(Pattern.compile("/([c]) (?<channel>.*)"))),
    /**
     * Argument-less patterns match only the exact text, so "/clear now" is rejected.
     */
    CLEAR("clear", "/clear (clears chat)", Collections.singletonList(Pattern.compile("/clear"))),
    TEAM("team", "/team (Sends entire team in chat channel)", Collections.singletonList(Pattern.compile("/team"))),
    SYNC("sync", "/sync (Sync position with server. Helpful when stuck at doors due to bad ping.)", Collections.singletonList(Pattern.compile("/sync"))),
    HELP("help", "/help", Collections.singletonList(Pattern.compile("/help"))),
    GUIDE("guide", "/guide (Opens up official PBO Guide on default web browser.)", Collections.singletonList(Pattern.compile("/guide"))),
    RULE("rules", "/rules (Opens up official PBO Rules on default web browser.)", Collections.singletonList(Pattern.compile("/rules"))),
    PING("ping", "/ping (Checks ping with server.)", Collections.singletonList(Pattern.compile("/ping"))),
    CREW("crew", "/crew (Switches to crew channel.)", Collections.singletonList(Pattern.compile("/crew"))),
    TRADE("trade", "/trade [username] (Trade username)", Collections.singletonList(Pattern.compile("/(trade) (?<username>.*)"))),
    ITEM_ID("itemid", "/itemid [item_name]", Collections.singletonList(Pattern.compile("/(itemid) (?<item_name>.*)"))),
    ABILITY("ability", "/ability [pokemon]", Collections.singletonList(Pattern.compile("/(ability) (?<pokemon>.*)"))),
    WEAK("weak", "/weak [pokemon]", Collections.singletonList(Pattern.compile("/(weak) (?<pokemon>.*)"))),
    /**
     * npcNum must be one or more digits followed by a space, and itemName takes the rest of the
     * line. For example, "/export_npc_icon 12 Potion" gives npcNum "12" and itemName "Potion".
     */
    EXPORT_NPC_ICON("export_npc_icon", "/export_npc_icon [npcNum] [itemName]", Collections.singletonList(Pattern.compile("/(export_npc_icon) (?<npcNum>\\d+) (?<itemName>.*)"))),
    EXPORT_PICKAXE_SKIN_ICONS("export_pickaxe_skin_icons", "/export_pickaxe_skin_icons", Collections.singletonList(Pattern.compile("/(export_pickaxe_skin_icons)"))),
    EXPORT_MOUNT_ICONS("export_mount_icons", "/export_mount_icons", Collections.singletonList(Pattern.compile("/(export_mount_icons)"))),
    EXPORT_MOUNT_IMAGE("export_mount_image", "/export_mount_image", Collections.singletonList(Pattern.compile("/(export_mount_image)"))),
    EXPORT_PAPERDOLL_ICONS("export_paperdoll_icons", "/export_paperdoll_icons", Collections.singletonList(Pattern.compile("/(export_paperdoll_icons)"))),
    EXPORT_HALLOWEEN_ICONS("export_halloween_icons", "/export_halloween_icons", Collections.singletonList(Pattern.compile("/(export_halloween_icons)"))),
    EXPORT_CHRISTMAS_ICONS("export_christmas_icons", "/export_christmas_icons", Collections.singletonList(Pattern.compile("/(export_christmas_icons)"))),
    EXPORT_SUMMER_ICONS("export_summer_icons", "/export_summer_icons", Collections.singletonList(Pattern.compile("/(export_summer_icons)"))),
    EXPORT_POKEMON_CHEST_ICON("export_pokemon_chest_icon", "/export_pokemon_chest_icon [num]", Collections.singletonList(Pattern.compile("/(export_pokemon_chest_icon) (?<num>\\d+)"))),
    OPEN_CURRENT_TMX("curtmx", "/curtmx", Collections.singletonList(Pattern.compile("/(curtmx)"))),
    DELETE_SPRITE_CACHE("delete_sprite_cache", "/delete_sprite_cache", Collections.singletonList(Pattern.compile("/(delete_sprite_cache)"))),
    CLEAR_ALL_CACHE("clear_all_cache", "/clear_all_cache", Collections.singletonList(Pattern.compile("/(clear_all_cache)")));

    /**
     * Keyed by commandIdentifier (the text after the slash, such as "w" or "itemid") and filled
     * once in the static block below.
     */
    private static final Map<String, ClientCommand> LOOKUP = new HashMap<>();

    private final String commandIdentifier;
    private final String helper;
    /**
     * Every constant currently holds a single pattern, but the matching methods try each entry in
     * order and stop at the first full match.
     */
    private final List<Pattern> commandRegex;

    static {
        // Collectors.toMap throws IllegalStateException on a duplicate key, so two constants
        // sharing an identifier would make the class fail to initialise.
        final Map<String, ClientCommand> map = Arrays.stream(ClientCommand.values())
                .collect(Collectors.toMap(command -> command.commandIdentifier, command -> command));
        LOOKUP.putAll(map);
    }

    ClientCommand(String commandIdentifier, String helper, List<Pattern> commandRegex) {
        this.commandIdentifier = commandIdentifier;
        this.helper = helper;
        this.commandRegex = commandRegex;
    }

    /**
     * Help lines come back in declaration order, one per constant, and a new list is built on each
     * call.
     */
    public static List<String> getHelpCommandList() {
        List<String> toReturn = new ArrayList<>();

        for (ClientCommand clientCommand : ClientCommand.values()) {
            toReturn.add(clientCommand.helper);
        }

        return toReturn;
    }

    @Override
    public int getId() {
        // The id is the declaration position, so reordering or inserting constants changes the id
        // of every constant after that point.
        return ordinal();
    }

    @Override
    public String getHelper() {
        return helper;
    }

    @Override
    public Matcher getMatchingMatcher(String commandWithParameters) {
        for (Pattern pattern : commandRegex) {
            final Matcher matcher = pattern.matcher(commandWithParameters);
            if (matcher.matches()) {
                return matcher;
            }
        }
        return null;
    }

    /**
     * Both checks must pass. For example, find("trade", "/trade Bob") gives TRADE, while
     * find("trade", "/trade") is empty because its pattern needs a space and a name, and an
     * unknown key is empty without any regex being run.
     */
    public static Optional<ClientCommand> find(String commandIdentifier, String command) {
        if (LOOKUP.containsKey(commandIdentifier)) {
            ClientCommand clientCommand = LOOKUP.get(commandIdentifier);
            if (clientCommand.matches(command)) {
                return Optional.of(clientCommand);
            }
        }
        return Optional.empty();
    }

    /**
     * Same loop as getMatchingMatcher, but it reports only a yes or no and keeps no matcher.
     */
    private boolean matches(String command) {
        for (Pattern pattern : commandRegex) {
            if (pattern.matcher(command).matches()) {
                return true;
            }
        }
        return false;
    }
}
