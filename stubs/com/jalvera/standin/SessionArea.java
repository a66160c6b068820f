/*
 * Stand-in for the game server's session and map handling (the server is not part of this
 * project): a new account's starter party, bag and money; the position sync and the map-loaded
 * acknowledgement; turns and steps on the map as the client makes them, relayed to the other players
 * there; players and NPCs appearing and leaving; warps between maps; talking to NPCs; emotes; and
 * chat commands, each handed to the area that registered it.
 */
package com.jalvera.standin;

import com.badlogic.gdx.utils.XmlReader;
import com.google.gson.Gson;
import com.google.protobuf.MessageLite;
import com.jalvera.common.data.ItemData;
import com.jalvera.common.data.ItemDataLoader;
import com.jalvera.common.data.ItemType;
import com.jalvera.common.data.MapsMetadataLoader;
import com.jalvera.common.data.NatureService;
import com.jalvera.common.data.PBOPokemonDataLoader;
import com.jalvera.common.data.PokemonData;
import com.jalvera.common.data.ShowdownMoveData;
import com.jalvera.common.data.ShowdownMoveDataProvider;
import com.jalvera.common.data.StatType;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Type;
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2;
import com.jalvera.game.client.map.Weather;
import com.jalvera.game.client.util.PBOEncoderKt;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.ToIntFunction;

final class SessionArea {
    static final int TILE = 32;
    /** Starter party: the first species of the shipped data after the placeholder 0, at this level. */
    private static final int STARTERS = 3;
    static final int STARTER_LEVEL = 10;
    /** Starter bag: this many of the first items of each of these categories, and the money. */
    private static final ItemType[] STARTER_ITEM_TYPES = {ItemType.POKEBALLS, ItemType.MEDICINE, ItemType.BERRIES};
    private static final int STARTER_ITEMS_PER_TYPE = 3;
    private static final int STARTER_ITEM_QUANTITY = 10;
    private static final int STARTER_MONEY = 5000;
    private static final int MINING_RADAR = 2968;

    private final World world;
    private final Map<Integer, PokemonData> species;
    private final Map<String, ShowdownMoveData> movesByName = new HashMap<>();
    private final Map<Integer, MapsMetadataLoader.MapMetaData> maps;
    private final Map<Integer, XmlReader.Element> tmx = new HashMap<>();
    /** The paper doll each player logged in with (eyes and skin), shown to the others with the clothes worn now. */
    private final Map<Integer, NetworkMessage.PaperDollMessage> looks = new HashMap<>();
    /** The lead (slot 0) the others last saw following each player, by player id. */
    private final Map<Integer, NetworkMessage.FollowingPokemon> leads = new HashMap<>();
    /** Players whose following Pokémon shows, and players who hide the other players (the settings). */
    private final Set<Integer> followers = new HashSet<>();
    private final Set<Integer> hidingOthers = new HashSet<>();
    /** The weather chosen for a map (NpcTalkArea's Weather Watcher), by map id; told to a player arriving there. */
    final Map<Integer, Integer> weathers = new HashMap<>();
    /** The logo of the player's crew (CrewArea's), 0 for none; the others see it over the player. */
    ToIntFunction<Player> crewLogo = player -> 0;

    SessionArea(World world) {
        this.world = world;
        try {
            NatureService.load();
            species = new PBOPokemonDataLoader(new Gson()).get();
            new ShowdownMoveDataProvider(new Gson()).get().values().forEach(move -> movesByName.put(move.getName(), move));
            maps = new MapsMetadataLoader().get();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        world.onCreate(this::starter);
        world.onLoginMessage(this::fillLogin);
        world.onLogin(player -> toSeers(player.mapId, enemyInit(player), player));
        world.onLogin(player -> leads.put(player.id, enemy(player).getFollowingPokemon()));
        world.onPartyChange(this::lead);
        world.onLogout(player -> world.sendToMap(player.mapId, enemyRemove(player), player));
        world.on(Type.Movement_Mess, this::move);
        world.on(Type.Map_Load_Comp_Mess, (player, message) -> world.send(player, World.message(Type.Ack_Map_Loading_Mess)
                .setAckMapLoadingMessage(NetworkMessage.AckMapLoadingMessage.newBuilder()
                        .setPosX(player.posX).setPosY(player.posY))));
        world.on(Type.EmotePlayerRequestMess, (player, message) -> world.sendToMap(player.mapId, World.message(Type.AddEmoteOverPlayerMess)
                .setAddEmoteOverPlayerMessage(NetworkMessage.AddEmoteOverPlayerMessage.newBuilder().setPlayerId(player.id)
                        .setEmoteId(message.getEmoteRequestMessage().getEmoteId())
                        .setPackId(message.getEmoteRequestMessage().getPackId())).build(), null));
        world.on(Type.ServerChatCommandMess, this::command);
        world.on(Type.ShowFollowPokemonOn, (player, message) -> follower(player, true));
        world.on(Type.ShowFollowPokemonOff, (player, message) -> follower(player, false));
        world.on(Type.EnableDisablePlayerRequestMess, (player, message) -> hideOthers(player));
        world.on(NetworkMessageV2.Type.AlphaRageActivationMess, (player, message) -> toSeers(player.mapId, World.message(
                NetworkMessageV2.Type.AlphaRageActivationMess).setAlphaRageActivationMessage(
                NetworkMessageV2.AlphaRageActivationMessage.newBuilder().setPlayerDatabaseId(player.id)).build(), player));
    }

    /** A new account's party, bag and money, from the project's species, moves, items and regions. */
    private void starter(Player player) {
        for (int number : starterSpecies()) {
            player.party.add(pokemon(species.get(number), STARTER_LEVEL, player.party.size(), player, NatureService.getStarterNature()));
        }
        Map<Integer, ItemData> items = new ItemDataLoader().get();
        for (ItemType type : STARTER_ITEM_TYPES) {
            items.values().stream().filter(item -> item.getCategory() == type).map(ItemData::getItemId).sorted()
                    .limit(STARTER_ITEMS_PER_TYPE).forEach(itemId -> player.addItem(itemId, STARTER_ITEM_QUANTITY));
        }
        player.addItem(maps.get(player.mapId).region.getMapItemId(), 1);
        player.addItem(MINING_RADAR, 1);
        player.money = STARTER_MONEY;
    }

    /** The starters' species: the first of the shipped data after the placeholder 0. */
    List<Integer> starterSpecies() {
        List<Integer> numbers = new ArrayList<>(species.keySet());
        numbers.sort(null);
        return numbers.subList(1, 1 + STARTERS);
    }

    /**
     * A Pokémon of the species at the level, with the last four moves it learns by then, no IVs or
     * EVs (each stat listed, as the client reads them), its first ability, the nature, full HP as
     * the project's stat formula gives it, and the skill points of its level. Party and move slots
     * count from 0, as the client's do.
     */
    NetworkMessage.OurPokemonMessage.Builder pokemon(PokemonData data, int level, int slot, Player owner, String nature) {
        List<ShowdownMoveData> learnt = new ArrayList<>();
        for (Map.Entry<Integer, Set<String>> learnset : new TreeMap<>(data.getLevelUpMoves()).entrySet()) {
            if (learnset.getKey() <= level) {
                learnset.getValue().stream().map(movesByName::get).filter(Objects::nonNull).forEach(learnt::add);
            }
        }
        NetworkMessage.OurPokemonMessage.Builder pokemon = NetworkMessage.OurPokemonMessage.newBuilder()
                .setId(world.newPokemonId())
                .setPokedexNum(data.getPokedexNumber())
                .setLevel(level)
                .setSlotNum(slot)
                .setNature(nature)
                .setAbility(data.getAbility1())
                // The client reads a negative id as no held item.
                .setHoldItemId(-1)
                .setOriginalOwner(owner.name)
                .setCaughtPlace(maps.get(owner.mapId).name)
                .setCaughtRegionId(maps.get(owner.mapId).region.getId())
                .setExp(0)
                // A plain cubic curve: the experience between this level and the next.
                .setExpForNextLevel((level + 1) * (level + 1) * (level + 1) - level * level * level)
                .setCurrentHp(StatType.BASE_HP.getBattleStat(data.getStats().get(StatType.BASE_HP), 0, 0, level, nature))
                .setPokemonStats(noStats())
                // A skill point for each level it has reached, as each later level brings one (EvolutionArea).
                .setPokemonSkillData(NetworkMessage.PokemonSkillData.newBuilder().setSkillPoint(level - 1));
        List<ShowdownMoveData> moves = learnt.subList(Math.max(0, learnt.size() - 4), learnt.size());
        for (int i = 0; i < moves.size(); i++) {
            ShowdownMoveData move = moves.get(i);
            pokemon.addMoves(NetworkMessage.PokemonMoveMessage.newBuilder().setMoveId(move.getAutoId())
                    .setName(move.getName()).setPp(move.getPp()).setMaxpPp(move.getPp()).setSlotNum(i));
        }
        return pokemon;
    }

    /** No IVs or EVs, each stat listed as the client reads them. */
    static NetworkMessage.PokemonStats.Builder noStats() {
        NetworkMessage.PokemonStats.Builder stats = NetworkMessage.PokemonStats.newBuilder();
        for (StatType stat : StatType.Companion.getPERMANENT_STATS()) {
            stats.addIvs(NetworkMessage.PokemonStatValue.newBuilder().setStatNum(stat.ordinal()).setStat(0));
            stats.addEvs(NetworkMessage.PokemonStatValue.newBuilder().setStatNum(stat.ordinal()).setStat(0));
            stats.addUnassignedEvs(NetworkMessage.PokemonStatValue.newBuilder().setStatNum(stat.ordinal()).setStat(0));
        }
        return stats;
    }

    private void fillLogin(Player player, NetworkMessage.LoginSuccessMessage.Builder login) {
        looks.put(player.id, login.getPaperDollMessage());
        player.party.forEach(pokemon -> login.addParty(pokemon.build()));
        player.bag.forEach((itemId, quantity) -> login.addItems(NetworkMessage.ItemMessage.newBuilder()
                .setItemId(itemId).setQuantity(quantity)));
        login.setMoney(player.money)
                .setCanUsePokedex(true)
                .setDrawNameLabels(true)
                .setShowFollowPokemon(followers.contains(player.id))
                .setHideOtherTrainers(hidingOthers.contains(player.id))
                .setPboRegionId(maps.get(player.mapId).region.getId())
                .setMapWeatherId(weathers.getOrDefault(player.mapId, Weather.NONE.getId()))
                .addAllWarpObjects(warps(player.mapId))
                .addAllEnemies(others(player));
    }

    private void move(Player player, NetworkMessage message) {
        NetworkMessage.MovementMessage movement = message.getMovementMessage();
        if (movement.getSync()) {
            world.send(player, World.message(Type.Sync_Upd_Mess).setSyncUpdateMessage(
                    NetworkMessage.SyncUpdateMessage.newBuilder().setPosX(player.posX).setPosY(player.posY)));
        } else if (movement.getIsNpcReq()) {
            player.facing = movement.getDirection();
            talk(player);
        } else {
            // As the client does: a direction other than the facing one only turns; the facing one
            // steps a tile (the client sends no step that its map blocks).
            boolean step = movement.getDirection() == player.facing;
            player.facing = movement.getDirection();
            if (step) {
                player.posX += TILE * dx(movement.getDirection());
                player.posY += TILE * dy(movement.getDirection());
            }
            toSeers(player.mapId, World.message(Type.Opp_Movement_Mess).setOpponentMovementMessage(
                    NetworkMessage.OpponentMovementMessage.newBuilder().setId(player.id).addDirections(movement.getDirection()))
                    .build(), player);
            if (step) {
                world.stepped(player);
                warp(player);
            }
        }
    }

    /** Stepping onto a cell of the map's Warp layer moves the player to the map and tile it names. */
    private void warp(Player player) {
        int height = map(player.mapId).getIntAttribute("height");
        for (XmlReader.Element warp : warpObjects(player.mapId)) {
            if (warp.getIntAttribute("x") / TILE == player.posX / TILE
                    && warp.getIntAttribute("y") / TILE == height - 1 - player.posY / TILE) {
                Map<String, String> properties = properties(warp);
                switchMap(player, Integer.parseInt(properties.get("mapId")),
                        Integer.parseInt(properties.get("newMapX")), Integer.parseInt(properties.get("newMapY")));
                return;
            }
        }
    }

    /** Where the first warp into the map leads (x and y in tiles, y from the top), or null. */
    int[] arrival(int mapId) {
        for (int from : maps.keySet()) {
            if (Files.exists(Path.of("assets/maps/" + from + ".blaze"))) {
                for (XmlReader.Element warp : warpObjects(from)) {
                    Map<String, String> properties = properties(warp);
                    if (Integer.parseInt(properties.get("mapId")) == mapId) {
                        return new int[]{Integer.parseInt(properties.get("newMapX")), Integer.parseInt(properties.get("newMapY"))};
                    }
                }
            }
        }
        return null;
    }

    /** Moves the player to the map and tile (y counted from the top), as a warp does. */
    void switchMap(Player player, int mapId, int tileX, int tileY) {
        world.sendToMap(player.mapId, enemyRemove(player), player);
        player.mapId = mapId;
        player.posX = tileX * TILE;
        player.posY = (map(mapId).getIntAttribute("height") - 1 - tileY) * TILE;
        world.send(player, World.message(Type.Swit_Map_Mess).setSwitchMapMessage(NetworkMessage.SwitchMapMessage.newBuilder()
                .setMapId(mapId).setPosX(player.posX).setPosY(player.posY).setFacing(player.facing).setDrawNameLabels(true)
                .setMapWeatherId(weathers.getOrDefault(mapId, Weather.NONE.getId()))
                .addAllWarpObjects(warps(mapId))));
        others(player).forEach(enemy -> world.send(player, World.message(Type.Enemy_Init_Mess).setEnemyInitMessage(enemy)));
        toSeers(mapId, enemyInit(player), player);
    }

    /** The NPC on the tile the player faces answers through the area that registered it. */
    private void talk(Player player) {
        long npcId = Npcs.at(player.mapId, player.posX / TILE + dx(player.facing),
                map(player.mapId).getIntAttribute("height") - 1 - (player.posY / TILE + dy(player.facing)));
        if (npcId == 0 || world.npcHidden(player, npcId)) {
            return;
        }
        Consumer<Player> npc = world.npc(npcId);
        if (npc != null) {
            npc.accept(player);
        } else {
            speech(player, npcId);
        }
    }

    /** An NPC no area answers for says the speech its npc file gives it, or its name. */
    private void speech(Player player, long npcId) {
        XmlReader.Element npc = Npcs.of(player.mapId).get(npcId);
        NetworkMessage.SpeechMessage.Builder speech = NetworkMessage.SpeechMessage.newBuilder()
                .setNpcId((int) npcId).setType(NetworkMessage.SpeechMessageType.SERVER_SPEECH);
        for (XmlReader.Element line : npc.getChildrenByName("speech")) {
            speech.addSpeeches(line.getText());
        }
        if (speech.getSpeechesCount() == 0) {
            speech.addSpeeches(npc.getAttribute("name"));
        }
        world.send(player, World.message(Type.Speech_Mess).setSpeechMessage(speech));
    }

    private void command(Player player, NetworkMessage message) {
        String text = message.getServerChatCommandMessage().getCommandWithParameters().trim();
        String[] words = text.replaceFirst("^/", "").split("\\s+", 2);
        BiConsumer<Player, String> command = world.command(words[0].toLowerCase());
        if (command != null) {
            command.accept(player, words.length > 1 ? words[1] : "");
        }
    }

    /** The other players on the player's map, then the map's NPCs, as the client adds them. */
    private List<NetworkMessage.EnemyInitMessage> others(Player player) {
        List<NetworkMessage.EnemyInitMessage> others = new ArrayList<>();
        for (Player other : world.players()) {
            if (other != player && other.mapId == player.mapId && !hidingOthers.contains(player.id)) {
                others.add(enemy(other));
            }
        }
        int height = map(player.mapId).getIntAttribute("height");
        Npcs.of(player.mapId).forEach((id, npc) -> {
            if (!world.npcHidden(player, id)) {
                others.add(NetworkMessage.EnemyInitMessage.newBuilder()
                        .setEnemyType(NetworkMessage.EnemyType.Npc).setId(id).setUserName(npc.getAttribute("name"))
                        .setPosX(npc.getIntAttribute("x") * TILE).setPoxY((height - 1 - npc.getIntAttribute("y")) * TILE)
                        .setFacing(NetworkMessage.Direction.valueOf(npc.getAttribute("direction", "DOWN")))
                        .setSpriteNum(npc.getIntAttribute("spriteNum")).build());
            }
        });
        return others;
    }

    private NetworkMessage.EnemyInitMessage enemy(Player player) {
        NetworkMessage.EnemyInitMessage.Builder enemy = NetworkMessage.EnemyInitMessage.newBuilder().setEnemyType(NetworkMessage.EnemyType.Network)
                .setId(player.id).setUserName(player.name).setPosX(player.posX).setPoxY(player.posY)
                .setFacing(player.facing).setAdminLevel(player.adminLevel)
                .setPaperDollMessage(looks.get(player.id).toBuilder().clearPaperDolls().addAllPaperDolls(player.clothes))
                .setShowFollowPokemon(followers.contains(player.id));
        player.party.stream().filter(pokemon -> pokemon.getSlotNum() == 0).findFirst().ifPresent(lead -> enemy.setFollowingPokemon(
                NetworkMessage.FollowingPokemon.newBuilder().setPokedexNumber(lead.getPokedexNum()).setShiny(lead.getIsShiny()).setAlpha(lead.getIsAlpha())));
        int logo = crewLogo.applyAsInt(player);
        if (logo != 0) {
            enemy.setCrewLogoId(logo);
        }
        return enemy.build();
    }

    /** The following Pokémon setting: the others on the map see it shown or hidden. */
    private void follower(Player player, boolean show) {
        if (show) {
            followers.add(player.id);
        } else {
            followers.remove(player.id);
        }
        world.sendToMap(player.mapId, World.message(Type.OthersFollowingPokemonUpdateMess).setOthersFollowingPokemonUpdateMessage(
                NetworkMessage.OthersFollowingPokemonUpdateMessage.newBuilder().setPlayerId(player.id).setShow(show)).build(), player);
    }

    /** Another Pokémon in slot 0, or the lead evolved: the others on the map see the new lead (shown or hidden as set). */
    private void lead(Player player) {
        NetworkMessage.FollowingPokemon lead = enemy(player).getFollowingPokemon();
        if (!lead.equals(leads.put(player.id, lead))) {
            toSeers(player.mapId, World.message(Type.Following_Poke_Update_Mess).setFollowingPokeChangeMessage(
                    NetworkMessage.FollowingPokeChangeMessage.newBuilder().setPlayerId(player.id).setFollowingPokemon(lead)).build(), player);
        }
    }

    /** The hide-other-players setting flips: the others on the map leave the player's view, or come back. */
    private void hideOthers(Player player) {
        boolean hide = hidingOthers.add(player.id);
        if (!hide) {
            hidingOthers.remove(player.id);
        }
        for (Player other : world.players()) {
            if (other != player && other.mapId == player.mapId) {
                world.send(player, hide ? enemyRemove(other) : enemyInit(other));
            }
        }
    }

    /** Sends to the players on the map who do not hide the others, but the one left out. */
    private void toSeers(int mapId, MessageLite message, Player except) {
        for (Player other : world.players()) {
            if (other.mapId == mapId && other != except && !hidingOthers.contains(other.id)) {
                world.send(other, message);
            }
        }
    }

    private NetworkMessage enemyInit(Player player) {
        return World.message(Type.Enemy_Init_Mess).setEnemyInitMessage(enemy(player)).build();
    }

    private static NetworkMessage enemyRemove(Player player) {
        return World.message(Type.Enemy_Rem_Mess).setEnemyRemoveMessage(NetworkMessage.EnemyRemoveMessage.newBuilder()
                .setEnemyType(NetworkMessage.EnemyType.Network).setPlayerId(player.id)).build();
    }

    /** The shipped map file (assets/maps/<id>.blaze, a base64 TMX) as XML. */
    XmlReader.Element map(int mapId) {
        return tmx.computeIfAbsent(mapId, id -> {
            try {
                return new XmlReader().parse(PBOEncoderKt.decode(Files.readString(Path.of("assets/maps/" + id + ".blaze"), StandardCharsets.UTF_8)));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    private List<XmlReader.Element> warpObjects(int mapId) {
        List<XmlReader.Element> warps = new ArrayList<>();
        for (XmlReader.Element group : map(mapId).getChildrenByName("objectgroup")) {
            if ("Warp".equals(group.getAttribute("name"))) {
                group.getChildrenByName("object").forEach(warps::add);
            }
        }
        return warps;
    }

    /** The warp cells as the client reads them: x and y in tiles, y counted from the top. */
    private List<NetworkMessage.WarpObjectMessage> warps(int mapId) {
        List<NetworkMessage.WarpObjectMessage> warps = new ArrayList<>();
        for (XmlReader.Element warp : warpObjects(mapId)) {
            warps.add(NetworkMessage.WarpObjectMessage.newBuilder().setCellX(warp.getIntAttribute("x") / TILE)
                    .setCellY(warp.getIntAttribute("y") / TILE).setShowParticle(true).build());
        }
        return warps;
    }

    private static Map<String, String> properties(XmlReader.Element object) {
        Map<String, String> properties = new HashMap<>();
        for (XmlReader.Element property : object.getChildByName("properties").getChildrenByName("property")) {
            properties.put(property.getAttribute("name"), property.getAttribute("value"));
        }
        return properties;
    }

    static int dx(NetworkMessage.Direction direction) {
        return direction == NetworkMessage.Direction.RIGHT ? 1 : direction == NetworkMessage.Direction.LEFT ? -1 : 0;
    }

    static int dy(NetworkMessage.Direction direction) {
        return direction == NetworkMessage.Direction.UP ? 1 : direction == NetworkMessage.Direction.DOWN ? -1 : 0;
    }
}
