/*
 * Stand-in for the game server's moderation (the server is not part of this project): the
 * accounts named by standin.moderators in server.properties log in as G.M., the level whose
 * commands hold all the viewers below, and the viewer commands (/tradelog, /thlog, /droplog,
 * /prevcrews, /crewlogs, /battlelog, /playerdata) answer from what the run recorded: TradeArea's
 * completed trades, TradeHouseArea's sales and World.records. A moderator also views a Pokémon of
 * the crew storage log (a party's or a crew storage's), asks a player online for a system check
 * ("/debug_client <username> systemcheck"; the programs the player's client reports come back to
 * the moderator as a System chat line) and warns a player ("/warn online|offline <username> <text>":
 * online reaches a player online now, offline one who is not, at the next login).
 */
package com.jalvera.standin;

import com.google.gson.Gson;
import com.jalvera.common.data.ItemDataLoader;
import com.jalvera.common.data.PBOPokemonDataLoader;
import com.jalvera.common.data.StatType;
import com.jalvera.common.moderation.AdminLevel;
import com.jalvera.common.moderation.ServerCommand;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Type;
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.ArrayUtils;

final class ModeratorArea {
    private final World world;
    private final Records records;

    /** Warnings not yet acknowledged, by player name; each warning's text by its id. */
    private final Map<String, Map<Long, String>> warnings = new HashMap<>();
    private long nextWarningId = 1;
    /** Who asked for each player's system check, by the checked player's id. */
    private final Map<Integer, Player> systemChecks = new HashMap<>();

    ModeratorArea(World world, TradeArea trades, TradeHouseArea tradeHouse, CrewArea crewArea) {
        this.world = world;
        this.records = world.records;
        Map<Integer, String> items = new HashMap<>();
        Map<Integer, String> species = new HashMap<>();
        try {
            new ItemDataLoader().get().forEach((id, item) -> items.put(id, item.getName()));
            new PBOPokemonDataLoader(new Gson()).get().forEach((number, data) -> species.put(number, data.getName()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Set<String> moderators = Arrays.stream(world.settings.getProperty("standin.moderators", "").split(","))
                .map(String::trim).filter(name -> !name.isEmpty()).collect(Collectors.toSet());
        world.onLoginMessage((player, login) -> {
            if (moderators.contains(player.name)) {
                player.adminLevel = AdminLevel.GM.ordinal();
            }
            login.setAdminLevel(player.adminLevel);
        });
        world.onCreate(player -> records.created.put(player.name, System.currentTimeMillis()));
        world.on(Type.ModeratorPokemonViewRequestMess, (player, message) -> {
            long id = message.getModeratorPokemonViewRequestMessage().getPokemonId();
            NetworkMessage.OurPokemonMessage.Builder pokemon = crewArea.storedPokemon(id);
            for (Player owner : world.players()) {
                pokemon = pokemon != null ? pokemon : TradeArea.pokemon(owner, id);
            }
            if (player.adminLevel > 0 && pokemon != null) {
                world.send(player, World.message(Type.ModeratorPokemonViewResponseMess).setModeratorPokemonViewResponseMessage(
                        NetworkMessage.ModeratorPokemonViewResponseMessage.newBuilder().setPokemonName(species.get(pokemon.getPokedexNum()))
                                .setIsShiny(pokemon.getIsShiny()).setIsAlpha(pokemon.getIsAlpha()).setNature(pokemon.getNature())
                                .setIvValues(ivList(pokemon))));
            }
        });
        world.onCommand("debug_client", (player, args) -> {
            String[] words = args.trim().split("\\s+");
            Player checked = world.player(words[0]);
            if (player.adminLevel > 0 && checked != null && words.length == 2 && words[1].equalsIgnoreCase("systemcheck")) {
                systemChecks.put(checked.id, player);
                world.send(checked, World.message(Type.User_System_Check_Req_Mess).setUserSystemCheckRequestMessage(
                        NetworkMessage.UserSystemCheckRequestMessage.newBuilder().setRequestorId(player.id)));
            }
        });
        world.on(Type.User_System_Check_Res_Mess, (player, message) -> {
            Player moderator = systemChecks.remove(player.id);
            if (moderator != null && moderator.id == message.getUserSystemCheckResponseMessage().getRequestorId()) {
                world.send(moderator, World.message(Type.BasicChatBroadcastMess).setBasicChatBroadcastMessage(
                        NetworkMessage.BasicChatBroadcastMessage.newBuilder().setChannelId((int) ChatArea.SYSTEM).setSender(player.name)
                                .setMessage(String.join(", ", message.getUserSystemCheckResponseMessage().getOutcomesList()))));
            }
        });
        world.onLogin(player -> warnings.getOrDefault(player.name, Map.of()).forEach((id, text) -> warn(player, id, text)));
        world.on(NetworkMessageV2.Type.PlayerWarningAcknowledgedMess, (player, message) -> warnings.getOrDefault(player.name, new HashMap<>())
                .remove(message.getPlayerWarningAcknowledgedMessage().getWarningId()));
        world.onLogout(player -> records.lastOnline.put(player.name, System.currentTimeMillis()));

        command(ServerCommand.TRADELOG, (player, name) -> {
            NetworkMessage.PlayerTradeLogMessage.Builder log = NetworkMessage.PlayerTradeLogMessage.newBuilder().setPlayerName(name);
            for (TradeArea.Moved moved : trades.tradesOf(name)) {
                // The client shows an ITEM's or POKEMON's icon by its name.
                NetworkMessage.TradeLogData.Builder entry = log.addTradeLogDataListBuilder().setDate(Records.date(moved.epochMillis()))
                        .setSender(moved.sender()).setReceiver(moved.receiver()).setQuantity(moved.quantity())
                        .setTradeItemType(moved.type().name().substring(3));
                switch (moved.type()) {
                    case TR_ITEM -> entry.setObjectName(items.getOrDefault(moved.itemId(), String.valueOf(moved.itemId())));
                    case TR_POKEMON -> entry.setObjectName(species.get(moved.pokemon().getPokedexNum()))
                            .setIsPokemonShiny(moved.pokemon().getIsShiny()).setIsPokemonAlpha(moved.pokemon().getIsAlpha())
                            .setNature(moved.pokemon().getNature()).setPokemonIVs(ivs(moved.pokemon()));
                    default -> entry.setObjectName(moved.type().name().substring(3));
                }
            }
            world.send(player, World.message(Type.PlayerTradeLogMess).setPlayerTradeLogMessage(log));
        });
        command(ServerCommand.THLOG, (player, name) -> world.send(player, World.message(Type.PlayerTradeHouseLogHistoryMess)
                .setTradeHouseHistoryReponseMessage(tradeHouse.history(name))));
        command(ServerCommand.DROPLOG, (player, name) -> world.send(player, World.message(Type.PlayerDropLogMess)
                .setPlayerDroppedItemPickupLog(NetworkMessage.PlayerDroppedItemPickupLogMessage.newBuilder().setPlayerName(name)
                        .addAllDroppedItemPickupLogDataList(records.drops.stream()
                                .filter(drop -> drop.getDroppedByUsername().equalsIgnoreCase(name) || drop.getPickedByUsername().equalsIgnoreCase(name)).toList()))));
        command(ServerCommand.PLAYER_PREVIOUS_CREWS, (player, name) -> {
            NetworkMessage.PreviousPlayerCrewsResponseMessage.Builder crews = NetworkMessage.PreviousPlayerCrewsResponseMessage.newBuilder()
                    .setPlayerName(name).addAllPlayerPreviousCrews(records.previousCrews.getOrDefault(name, List.of()));
            if (records.crews.containsKey(name)) {
                crews.setCurrentCrewName(records.crews.get(name).getCrewName());
            }
            world.send(player, World.message(Type.PreviousPlayerCrewMess).setPreviousPlayerCrewsResponseMessage(crews));
        });
        // /crewlogs crew [username]: the crew's storage log, or only that member's part of it.
        command(ServerCommand.CREW_LOGS, (player, args) -> {
            String[] words = args.split("\\s+");
            List<NetworkMessage.CrewStorageLog> logs = new ArrayList<>(records.crewStorage.getOrDefault(words[0], List.of()));
            if (words.length > 1) {
                logs.removeIf(log -> !log.getPerformedBy().equalsIgnoreCase(words[1]));
            }
            NetworkMessage.CrewStorageLogsForModeratorMessage.Builder message = NetworkMessage.CrewStorageLogsForModeratorMessage.newBuilder()
                    .setCrewName(words[0]).addAllCrewStorageLog(logs);
            if (words.length > 1) {
                message.setUserName(words[1]);
            }
            world.send(player, World.message(Type.CrewStorageLogsForModeratorMess).setCrewStorageLogsForModeratorMessage(message));
        });
        // /battlelog username type tier: the stand-in keeps no type or tier, so all of the player's battles.
        command(ServerCommand.BATTLELOG, (player, args) -> world.send(player, World.message(Type.PlayerBattleResultLogMess)
                .setPlayerBattleResultLogMessage(NetworkMessage.PlayerBattleResultLogMessage.newBuilder()
                        .addAllBattleHistories(records.battles.getOrDefault(args.split("\\s+")[0], List.of())))));
        // /warn online|offline username text: "online" needs the player online, "offline" one who is not.
        command(ServerCommand.WARN, (player, args) -> {
            String[] words = args.split("\\s+", 3);
            Player warned = words.length == 3 ? world.player(words[1]) : null;
            if (words.length == 3 && records.created.containsKey(words[1]) && (warned != null) == words[0].equalsIgnoreCase("online")) {
                long id = nextWarningId++;
                warnings.computeIfAbsent(words[1], name -> new HashMap<>()).put(id, words[2]);
                if (warned != null) {
                    warn(warned, id, words[2]);
                }
            }
        });
        command(ServerCommand.PLAYER_DATA, (player, name) -> {
            NetworkMessageV2.PlayerInfo.Builder info = NetworkMessageV2.PlayerInfo.newBuilder().setIsOnline(world.player(name) != null);
            if (records.created.containsKey(name)) {
                info.setAccountCreated(Records.date(records.created.get(name)));
            }
            if (records.lastOnline.containsKey(name)) {
                info.setLastOnline(Records.date(records.lastOnline.get(name)));
            }
            world.send(player, World.message(NetworkMessageV2.Type.PlayerDataResponseMess).setPlayerDataResponseMessage(
                    NetworkMessageV2.PlayerDataResponseMessage.newBuilder().setUsername(name).setPlayerInfo(info)));
        });
    }

    private void warn(Player player, long id, String text) {
        world.send(player, World.message(NetworkMessageV2.Type.PlayerWarningMess).setPlayerWarningMessage(
                NetworkMessageV2.PlayerWarningMessage.newBuilder().setWarningId(id).setWarningText(text)));
    }

    /** The IVs as the moderator's Pokémon view reads them: comma-separated, HP, DEF, ATK, SPEED, SP_ATK, SP_DEF. */
    private static String ivList(NetworkMessage.OurPokemonMessage.Builder pokemon) {
        Map<StatType, Integer> ivs = new HashMap<>();
        pokemon.getPokemonStats().getIvsList().forEach(iv -> ivs.put(StatType.values()[iv.getStatNum()], iv.getStat()));
        return Stream.of(StatType.BASE_HP, StatType.DEF, StatType.ATK, StatType.SPEED, StatType.SP_ATK, StatType.SP_DEF)
                .map(stat -> String.valueOf(ivs.getOrDefault(stat, 0))).collect(Collectors.joining(","));
    }

    /** The IVs as the client's trade log reads them: JSON of stat name to value. */
    private static String ivs(NetworkMessage.OurPokemonMessage pokemon) {
        return pokemon.getPokemonStats().getIvsList().stream()
                .map(iv -> "\"" + StatType.values()[iv.getStatNum()] + "\":" + iv.getStat())
                .collect(Collectors.joining(",", "{", "}"));
    }

    /** Answers the command for a player whose admin level holds it; the handler gets the words after it. */
    private void command(ServerCommand command, BiConsumer<Player, String> viewer) {
        world.onCommand(command.getHelper().substring(1).split(" ")[0], (player, args) -> {
            if (ArrayUtils.contains(AdminLevel.values()[player.adminLevel].serverCommands, command)) {
                viewer.accept(player, args.trim());
            }
        });
    }
}
