/*
 * Turns a line typed into the chat field into either a local command, a server command or an
 * outgoing chat message. process collapses whitespace, and input starting with a slash is split
 * into a command word and the rest, then looked up first as a ClientCommand and then as a
 * ServerCommand. Any other input goes through rate, whisper or crew, cuss-word and length checks
 * in passText before ChatMessageSender sends it. Client commands run through the injected
 * callbacks or through ClientModule services, while server commands are handed to the command
 * consumer. The class holds no mutable state: every visible reaction, errors included, comes from
 * callbacks given to the constructor.
 */
package com.jalvera.game.client.ui.dialogs.chat;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.IntMap;
import com.google.code.regexp.Matcher;
import com.google.code.regexp.Pattern;
import com.jalvera.common.chat.ChatMessageLengthFilter;
import com.jalvera.common.data.ItemData;
import com.jalvera.common.data.ItemType;
import com.jalvera.common.data.MountData;
import com.jalvera.common.data.PickaxeSkinsData;
import com.jalvera.common.data.PokemonData;
import com.jalvera.common.data.PokemonType;
import com.jalvera.common.language.CussWordFilter;
import com.jalvera.common.moderation.ServerCommand;
import com.jalvera.common.network.message.NetworkProtocol;
import com.jalvera.game.client.assets.data.ItemDataWrapper;
import com.jalvera.game.client.assets.data.MountDataWrapper;
import com.jalvera.game.client.assets.data.PickaxeSkinDataWrapper;
import com.jalvera.game.client.assets.data.SpriteItemData;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.map.MapManager;
import com.jalvera.game.client.ui.IconExporter;
import com.jalvera.game.client.ui.dialogs.ItemUIUtils;
import com.jalvera.game.client.ui.dialogs.LocaleService;
import com.jalvera.game.client.ui.dialogs.PokemonUIUtils;
import com.jalvera.game.client.ui.dialogs.UIUtils;
import com.jalvera.game.client.ui.dialogs.editor.EditorUtils;
import com.jalvera.game.client.util.BiConsumer;
import com.jalvera.game.client.util.Function;
import com.jalvera.game.client.util.Optional;
import com.jalvera.game.client.util.Supplier;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

class ChatFieldTextProcessor {
    private static final String COMMAND_PREFIX = "/";
    /**
     * Group 1 is the run of word characters right after the slash and group 2 is the rest. process
     * uses matches(), so input such as "/ hi", with no word character after the slash, fails the
     * pattern and is reported through commandHasErrorRunnable.
     */
    private static final Pattern COMMAND_PATTERN = Pattern.compile("/(\\w+)(.*)");
    private final ChatMessageRateLimiter chatMessageRateLimiter;
    private final ChatMessageSender chatMessageSender;
    /**
     * Receives a recognised ServerCommand together with the whole cleaned line, slash and command
     * word included, not just the argument text.
     */
    private final BiConsumer<ServerCommand, String> commandConsumer;
    /**
     * Switches the chat target: a username with TagType.PRIVATE for WHISPER, or a channel name
     * with TagType.OTHER for CHANNEL.
     */
    private final BiConsumer<String, ChatDialog.TagType> tagChangeConsumer;
    /**
     * Decides whether a CHANNEL argument may become a tag; a false result makes the command do
     * nothing, with no error shown.
     */
    private final Function<String, Boolean> channelValidityFunction;
    private final Runnable commandFunction;
    private final Runnable removeCommandFunction;
    private final Runnable channelCleanFunction;
    private final Runnable showTeamRunnable;
    private final Runnable cussWordRunnable;
    private final Runnable fastTyperRunnable;
    private final Runnable helpCommandConsumer;
    /**
     * Read on every send, in passText, so the current whisper or crew state decides which filters
     * apply.
     */
    private final Supplier<Boolean> isWhispering;
    private final Supplier<Boolean> isCrewChat;
    private final Runnable commandHasErrorRunnable;
    private final Runnable syncFunction;
    private final Runnable changeToCrewFunction;
    private final Runnable chatCharacterLimitExceededError;

    /**
     * Only stores the callbacks; none of them runs until process, showCommands or
     * removeCommandDialog is called.
     */
    ChatFieldTextProcessor(ChatMessageRateLimiter chatMessageRateLimiter, ChatMessageSender chatMessageSender,
                           BiConsumer<ServerCommand, String> commandConsumer,
                           BiConsumer<String, ChatDialog.TagType> tagChangeConsumer,
                           Function<String, Boolean> channelValidityFunction, Runnable commandFunction,
                           Runnable removeCommandFunction, Runnable channelCleanFunction, Runnable showTeamRunnable,
                           Runnable cussWordRunnable, Runnable fastTyperRunnable,
                           Supplier<Boolean> isWhispering, Supplier<Boolean> isCrewChat,
                           Runnable helpCommandConsumer, Runnable commandHasErrorRunnable,
                           Runnable syncFunction, Runnable changeToCrewFunction,
                           Runnable chatCharacterLimitExceededError) {
        this.chatMessageRateLimiter = chatMessageRateLimiter;
        this.chatMessageSender = chatMessageSender;
        this.commandConsumer = commandConsumer;
        this.tagChangeConsumer = tagChangeConsumer;
        this.channelValidityFunction = channelValidityFunction;
        this.commandFunction = commandFunction;
        this.removeCommandFunction = removeCommandFunction;
        this.channelCleanFunction = channelCleanFunction;
        this.showTeamRunnable = showTeamRunnable;
        this.cussWordRunnable = cussWordRunnable;
        this.fastTyperRunnable = fastTyperRunnable;
        this.helpCommandConsumer = helpCommandConsumer;
        this.isWhispering = isWhispering;
        this.isCrewChat = isCrewChat;
        this.commandHasErrorRunnable = commandHasErrorRunnable;
        this.syncFunction = syncFunction;
        this.changeToCrewFunction = changeToCrewFunction;
        this.chatCharacterLimitExceededError = chatCharacterLimitExceededError;
    }

    void process(String text) {
        // The cleaned form is used only to detect and parse commands; ordinary messages are
        // checked and sent in the caller's raw form.
        String cleanedText = cleanText(text);
        if (cleanedText.startsWith(COMMAND_PREFIX)) {
            Matcher commandMatcher = COMMAND_PATTERN.matcher(cleanedText);
            if (commandMatcher.matches()) {
                String command = commandMatcher.group(1);
                // ClientCommand is looked up before ServerCommand, so a command word known to both
                // is always handled locally.
                Optional<ClientCommand> clientCommand = ClientCommand.find(command, cleanedText);
                if (clientCommand.isPresent()) {
                    handleCommand(clientCommand.get(), cleanedText);
                    return;
                }
                // A null result means the word is not a server command either, which falls through
                // to the error callback.
                ServerCommand serverCommand = ServerCommand.find(command, cleanedText);
                if (serverCommand != null) {
                    handleCommand(serverCommand, cleanedText);
                    return;
                }
            }
            // Reached when the pattern fails or when neither lookup knows the command word.
            commandHasErrorRunnable.run();
        } else if (passText(text)) {
            chatMessageSender.sendMessage(text);
        }
    }

    /**
     * Trims the ends, then collapses every inner run of whitespace into one space: "  /w   ann  "
     * becomes "/w ann".
     */
    private String cleanText(String text) {
        return StringUtils.normalizeSpace(StringUtils.trim(text));
    }

    private void handleCommand(ServerCommand command, String parameter) {
        commandConsumer.accept(command, parameter);
    }

    /**
     * When the command's own matcher rejects the arguments (null), the input is dropped silently,
     * and commandHasErrorRunnable does not run as it does for unknown words.
     */
    private void handleCommand(ClientCommand command, String commandWithParameter) {
        Matcher matchingMatcher = command.getMatchingMatcher(commandWithParameter);
        if (matchingMatcher != null) {
            handleCommand(command, matchingMatcher);
        }
    }

    /**
     * Reads named groups such as "username" or "channel", which the pattern supplied by the
     * matching ClientCommand has to define.
     */
    private void handleCommand(ClientCommand command, Matcher matcher) {
        switch (command) {
            case WHISPER -> {
                String username = matcher.group("username");
                tagChangeConsumer.accept(username, ChatDialog.TagType.PRIVATE);
            }
            case CHANNEL -> {
                String channel = matcher.group("channel");
                if (isValidChannel(channel)) {
                    tagChangeConsumer.accept(channel, ChatDialog.TagType.OTHER);
                }
            }
            case CLEAR -> channelCleanFunction.run();
            case TEAM -> showTeamRunnable.run();
            case SYNC -> syncFunction.run();
            case HELP -> helpCommandConsumer.run();
            case GUIDE -> {
                // Opens a fixed web page through libGDX's Net.openURI; RULE below does the same
                // with a different page.
                Gdx.net.openURI("https://forums.game.example/forums/general.40/");
            }
            case RULE -> {
                Gdx.net.openURI("https://forums.game.example/threads/rules.602/");
            }
            // Builds a ping message and sends it to the server over TCP.
            case PING -> ClientModule.getNetworkService().sendTcp(ClientModule.getMessageFactory().getPingMessage());
            case CREW -> changeToCrewFunction.run();
            case TRADE -> {
                String username = matcher.group("username");
                // Only players the map manager can find by name get a TCP trade request and a
                // "trade_request_sent" notice; any other name shows the "trade_same_map" notice
                // and sends nothing.
                ClientModule.getMapMapManager().getPlayerByName(username).ifPresentOrElse(it -> {
                            ClientModule.getNetworkService().
                                    sendTcp(ClientModule.getMessageFactory().getRequestMessage(it.getDatabaseId(),
                                            NetworkProtocol.NetworkMessage.RequestType.TRADE));
                            ClientModule.getClientNotificationService().showNotification(LocaleService.COMMON.get("trade_request_sent", username));
                        }
                        , () -> ClientModule.getClientNotificationService().showNotification(LocaleService.COMMON.get("trade_same_map")));
            }
            case ITEM_ID -> {
                String itemName = matcher.group("item_name");
                // Resolves the item id from the typed name and reports the result, or a not-found
                // message, as a system line in the chat.
                Optional<Integer> itemId = ItemUIUtils.getItemId(itemName);
                if (itemId.isPresent()) {
                    ClientModule.getChatDialog().addSystemMessage(String.format("Item id for %s is %s", itemName, itemId.get()));
                } else {
                    ClientModule.getChatDialog().addSystemMessage("No item found with name " + itemName);
                }
            }
            case ABILITY -> {
                String pokemon = matcher.group("pokemon");
                Optional<PokemonData> pokemonDataOrOptional;
                // isNumeric accepts digits only, so "25" is looked up as a dex number while "-25"
                // or "abc" go to the name lookup. A digit string beyond int range, such as
                // "99999999999", makes Integer.parseInt throw.
                if (StringUtils.isNumeric(pokemon)) {
                    pokemonDataOrOptional = PokemonUIUtils.getPokemonDataOrOptional(Integer.parseInt(pokemon));
                } else {
                    pokemonDataOrOptional = PokemonUIUtils.getPokemonDataOrOptional(pokemon);
                }
                if (pokemonDataOrOptional.isEmpty()) {
                    ClientModule.getChatDialog().addSystemMessage("No pokemon with name or dex id " + pokemon);
                    return;
                }
                ClientModule.getChatDialog().addSystemMessage(String.format("Abilities for %s are - Ability-1 [%s], Ability-2 [%s] and Hidden Ability [%s]",
                        pokemonDataOrOptional.get().getName(), pokemonDataOrOptional.get().getAbility1(),
                        pokemonDataOrOptional.get().getAbility2(), pokemonDataOrOptional.get().getHiddenAbility()));

            }

            // Uses the same number-or-name lookup as ABILITY, then sorts every attacking type by
            // how well it hits this creature's one or two types.
            case WEAK -> {
                String pokemon = matcher.group("pokemon");
                Optional<PokemonData> pokemonDataOrOptional;
                if (StringUtils.isNumeric(pokemon)) {
                    pokemonDataOrOptional = PokemonUIUtils.getPokemonDataOrOptional(Integer.parseInt(pokemon));
                } else {
                    pokemonDataOrOptional = PokemonUIUtils.getPokemonDataOrOptional(pokemon);
                }
                if (pokemonDataOrOptional.isEmpty()) {
                    ClientModule.getChatDialog().addSystemMessage("No pokemon with name or dex id " + pokemon);
                    return;
                }
                PokemonData pokemonData = pokemonDataOrOptional.get();
                PokemonType type1 = pokemonData.getType1();
                PokemonType type2 = pokemonData.getType2();
                List<PokemonType> resistances = new ArrayList<>();
                List<PokemonType> weakness = new ArrayList<>();
                List<PokemonType> immunity = new ArrayList<>();
                // Type None is skipped as an attacker. A multiplier of 0 counts as immunity, above
                // 1 as weakness and below 1 as resistance; exactly 1 is left out of all three
                // lists.
                for (PokemonType type : PokemonType.values()) {
                    if (type != PokemonType.None) {
                        float effectiveness = PokemonType.getEffectiveness(type, type1, type2);
                        // A multiplier of 2 or 4 lands in weakness, 0.5 or 0.25 in resistance;
                        // only an exact 0 is an immunity.
                        if (effectiveness == 0) {
                            immunity.add(type);

                        } else if (effectiveness > 1) {
                            weakness.add(type);
                        } else if (effectiveness < 1) {
                            resistances.add(type);
                        }
                    }
                }
                // Each list is printed through List.toString, so an empty category shows as "[]".
                ClientModule.getChatDialog().addSystemMessage(String.format("%s's Resists %s", pokemonData.getName(), resistances));
                ClientModule.getChatDialog().addSystemMessage(String.format("%s's Weakness %s", pokemonData.getName(), weakness));
                ClientModule.getChatDialog().addSystemMessage(String.format("%s's Immunity %s", pokemonData.getName(), immunity));

            }
            // The NPC number and item name are passed to the exporter as typed, without any lookup
            // or validation.
            case EXPORT_NPC_ICON -> {
                String npcNum = matcher.group("npcNum");
                String itemName = matcher.group("itemName");
                IconExporter exporter = new IconExporter();
                exporter.exportCostumeIconFromNpcSprite(npcNum, itemName);
            }

            // Exports icons once per key of the mount map, with the key given as a string.
            case EXPORT_MOUNT_ICONS -> {
                MountDataWrapper mountsData = UIUtils.getAsset("mount", MountDataWrapper.class);
                IconExporter exporter = new IconExporter();
                for (Map.Entry<Integer, MountData> itemIdToMountData : mountsData.getMountDataMap().entrySet()) {
                    exporter.exportMountIcons(String.valueOf(itemIdToMountData.getKey()));
                }
            }

            case EXPORT_PICKAXE_SKIN_ICONS -> {
                PickaxeSkinDataWrapper pickaxeSkinDataWrapper = UIUtils.getAsset("pickaxe_skin",
                        PickaxeSkinDataWrapper.class);
                IconExporter exporter = new IconExporter();

                for (Map.Entry<Integer, PickaxeSkinsData> integerPickaxeSkinsDataEntry : pickaxeSkinDataWrapper.getPickaxeSkinDataMap().entrySet()) {
                    exporter.exportPickaxeIcon(integerPickaxeSkinsDataEntry);
                }
            }

            // A fresh exporter is made for each mount, and the mount's readable item name is
            // passed along with its key.
            case EXPORT_MOUNT_IMAGE -> {
                MountDataWrapper mountsData = UIUtils.getAsset("mount", MountDataWrapper.class);
                for (Map.Entry<Integer, MountData> itemIdToMountData : mountsData.getMountDataMap().entrySet()) {
                    IconExporter exporter = new IconExporter();
                    exporter.combineMountTextures(String.valueOf(itemIdToMountData.getKey()), itemIdToMountData.getValue().getItemData().getReadableName());
                }
            }
            case EXPORT_PAPERDOLL_ICONS -> {
                // Only items in the CUSTOMISATION category that are also SpriteItemData get
                // costume icons; every other entry of the item table is skipped.
                ItemDataWrapper itemDataWrapper = UIUtils.getAsset("assets/data/items.csv", ItemDataWrapper.class);
                for (IntMap.Entry<ItemData> datum : itemDataWrapper.getData()) {
                    if (datum.value.getCategory() == ItemType.CUSTOMISATION && datum.value instanceof SpriteItemData) {
                        IconExporter exporter = new IconExporter();
                        exporter.exportCostumeIcons((SpriteItemData) datum.value);
                    }
                }
            }
            // Every seasonal command exports the event form icons first and then the chests for
            // its own season, on one exporter.
            case EXPORT_HALLOWEEN_ICONS -> {
                IconExporter exporter = new IconExporter();
                exporter.exportEventFormIcons();
                exporter.exportHalloweenChests();
            }
            case EXPORT_CHRISTMAS_ICONS -> {
                IconExporter exporter = new IconExporter();
                exporter.exportEventFormIcons();
                exporter.exportChristmasChests();

            }
            case EXPORT_SUMMER_ICONS -> {
                IconExporter exporter = new IconExporter();
                exporter.exportEventFormIcons();
                exporter.exportSummerChests();
            }
            // The standalone getMapId() call has no effect; the id used is read again inside the
            // format call below.
            case OPEN_CURRENT_TMX -> {
                MapManager mapManager = ClientModule.getMapMapManager();
                mapManager.getMapId();

                // The region is lower-cased with Locale.ENGLISH so the path does not depend on the
                // machine's default locale, where some locales would change letters like "I".
                openFile(Paths.get(String.format(EditorUtils.SERVER_MAPS_FILE_LOCATION_PATH_FORMAT, mapManager.getRegion().toString().toLowerCase(Locale.ENGLISH), mapManager.getMapId()))
                        .toFile().getAbsolutePath());
            }
            case EXPORT_POKEMON_CHEST_ICON -> {
                // The fixed list of dex numbers is exported first, then a summer chest icon for
                // every entry flagged isSummer, on the same exporter.
                List<Integer> iconsList = Arrays.asList(1280, 640, 1, 386, 1283, 772, 4, 133, 7, 647, 650, 138, 140, 653, 1165, 142, 910, 656, 1298, 147, 1299, 151, 408, 280, 1177, 1178, 410, 667, 1179, 1180, 554, 1196, 1197, 1198, 175, 946, 564, 566, 696, 698, 442, 1084, 1085, 1088, 1091, 1094, 1225, 720, 721, 1236, 597, 1237, 1238, 345, 347, 220, 607, 480, 481, 482, 610, 227, 1257, 1258, 1261, 238, 494, 377, 506, 378, 1146, 251, 379, 636, 1276, 638, 1279, 639, 1570);
                IconExporter exporter = new IconExporter();
                for (Integer i : iconsList) {
                    exporter.exportPokemonIcon(i);
                }
                for (PokemonData pokemonData : PokemonUIUtils.getAll()) {
                    if (pokemonData.isSummer()) {
                        exporter.exportSummerPokemonChestIcon(pokemonData.getPokedexNumber());

                    }
                }
            }
            // Removes only the animated sprite cache in external storage; any failure during
            // deletion is swallowed.
            case DELETE_SPRITE_CACHE -> {
                try {
                    FileHandle external = Gdx.files.external("assets/animated_sprites");
                    if (external.exists()) {
                        external.deleteDirectory();
                    }
                } catch (Exception ignored) {

                }
            }
            // Deletes the whole external assets directory, which also covers the animated sprite
            // cache.
            case CLEAR_ALL_CACHE -> {
                try {
                    FileHandle external = Gdx.files.external("assets");
                    if (external.exists()) {
                        external.deleteDirectory();
                    }
                } catch (Exception ignored) {

                }
            }
            // Any other ClientCommand value is accepted and does nothing here.
            default -> {
            }
        }
    }

    /**
     * On Windows the path is handed to "cmd /c", which opens it with the associated program; on
     * macOS "open" does the same. Any other OS throws UnsupportedOperationException, which the
     * IOException catch does not take, so it escapes out of process.
     */
    private static void openFile(String filePath) {
        String os = System.getProperty("os.name").toLowerCase();
        try {
            if (os.contains("win")) {
                new ProcessBuilder("cmd", "/c", filePath).start();
            } else if (os.contains("mac")) {
                new ProcessBuilder("open", filePath).start();
            } else {
                throw new UnsupportedOperationException("Unsupported operating system.");
            }
        } catch (IOException e) {
            // Failures to start the process are only printed, so the player sees no message.
            e.printStackTrace();
        }
    }

    private boolean passText(String text) {
        // The rate limiter is asked first, so a message sent too fast is always rejected with the
        // fast-typer callback, whatever its content.
        if (!chatMessageRateLimiter.shouldPass()) {
            fastTyperRunnable.run();
            return false;
        } else if (isWhispering()) {
            return true;
        } else if (isCrewChat.get()) {
            return true;
        } else if (CussWordFilter.shouldNotPass(text)) {
            cussWordRunnable.run();
            return false;
        } else if (!ChatMessageLengthFilter.shouldPass(text)) {
            chatCharacterLimitExceededError.run();
            // The rejected text goes to the clipboard so the player can paste it back and shorten
            // it instead of retyping it.
            Gdx.app.getClipboard().setContents(text);
            return false;
        }
        return true;
    }

    private boolean isWhispering() {
        return isWhispering.get();
    }

    private boolean isValidChannel(String channelName) {
        return channelValidityFunction.apply(channelName);
    }

    /**
     * Delegates to the caller's callback that shows the command list.
     */
    void showCommands() {
        commandFunction.run();
    }

    /**
     * Delegates to the caller's callback that removes the command dialog.
     */
    void removeCommandDialog() {
        removeCommandFunction.run();
    }
}
