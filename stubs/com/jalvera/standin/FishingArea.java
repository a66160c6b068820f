/*
 * Stand-in for the game server's fishing (the server is not part of this project): the equipped rod
 * pushed at login; F facing water (the fish layers of the shipped map, as the client reads them)
 * answered with a bite, and a bite answered in time with a fish in the party (a fishing spawn of
 * the map in pbo_spawns.csv, or else a Water species of the Pokedex data) and a step of the
 * fishing level; the fishing skill dialog with its rod, bait, module and automation changes; the
 * treasure minigame that a level-up starts; and the fishing competition that the chat command
 * "/misc fishingcompetition [minutes|end]" starts and ends.
 */
package com.jalvera.standin;

import com.badlogic.gdx.utils.XmlReader;
import com.google.gson.Gson;
import com.jalvera.common.data.MapsMetadataLoader;
import com.jalvera.common.data.NatureService;
import com.jalvera.common.data.PBOPokemonDataLoader;
import com.jalvera.common.data.PokemonData;
import com.jalvera.common.data.PokemonType;
import com.jalvera.common.data.SpawnType;
import com.jalvera.common.fishing.FishingBaitChangeFailureCode;
import com.jalvera.common.fishing.FishingBaitType;
import com.jalvera.common.fishing.FishingMilestoneData;
import com.jalvera.common.fishing.FishingMilestonesDataLoader;
import com.jalvera.common.fishing.FishingModuleFailureCode;
import com.jalvera.common.fishing.FishingModuleType;
import com.jalvera.common.fishing.FishingRodChangeFailureCode;
import com.jalvera.common.fishing.FishingRodType;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Type;
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2;
import com.jalvera.common.region.PBORegion;
import com.jalvera.common.statistics.PlayerStatType;
import com.jalvera.common.utils.CSVKt;
import com.jalvera.common.utils.LocaleText;
import com.jalvera.game.client.util.PBOEncoderKt;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import kotlin.Unit;

final class FishingArea {
    /** The bite shows within this time and must be answered within the next (the client's timers). */
    private static final int BITE_WITHIN_MS = 2000;
    private static final int ANSWER_WITHIN_MS = 2000;
    /** The treasure bar: the target in its middle, a fifth of the bar wide, three seconds to stop. */
    private static final float TREASURE_TARGET = 0.5f;
    private static final float TREASURE_ZONE = 0.2f;
    private static final int TREASURE_REACTION_MS = 3000;
    /** The competition's highlighted places: the first row, then down to the third (the top three). */
    private static final int FIRST_PLACES = 0;
    private static final int TOP_PLACES = 2;

    private final World world;
    private final SessionArea session;
    /** Each map's fishing spawns (pbo_spawns.csv), by map name; the Water species where a map has none. */
    private final Map<String, List<Fish>> fishingSpawns = new HashMap<>();
    private final List<Fish> waterSpecies = new ArrayList<>();
    private final Map<Integer, List<FishingMilestoneData>> milestones;
    private final Map<Integer, MapsMetadataLoader.MapMetaData> maps;
    private final Map<Integer, Map<String, XmlReader.Element>> layersByMap = new HashMap<>();
    private final Map<Integer, Angler> anglers = new HashMap<>();
    private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "fishing-competition");
        thread.setDaemon(true);
        return thread;
    });
    private Competition competition;
    /** Told the species a player caught. */
    public BiConsumer<Player, Integer> onCaught = (player, species) -> { };

    /** A species a rod lands, and the levels it comes at. */
    private record Fish(PokemonData species, int lowest, int highest) {
    }

    /** One player's fishing state. */
    private static final class Angler {
        int rodItemId = -1;
        int baitItemId = -1;
        int baitUsesLeft;
        int level = 1;
        int exp;
        int catches;
        boolean biting;
        boolean automation;
        boolean treasureOpen;
    }

    /** A running competition on one map: each player's heaviest fish and count, by player id. */
    private static final class Competition {
        int mapId;
        long endMillis;
        ScheduledFuture<?> end;
        final Map<Integer, Entry> entries = new LinkedHashMap<>();
    }

    private static final class Entry {
        String username;
        int fishDexNumber;
        double weight;
        int caught;
    }

    FishingArea(World world, SessionArea session) {
        this.world = world;
        this.session = session;
        try {
            Map<Integer, PokemonData> species = new TreeMap<>(new PBOPokemonDataLoader(new Gson()).get());
            for (PokemonData data : species.values()) {
                if (data.getType1() == PokemonType.Water || data.getType2() == PokemonType.Water) {
                    waterSpecies.add(new Fish(data, 1, Integer.MAX_VALUE));
                }
            }
            CSVKt.loadCSVWithHeaders("pbo_spawns.csv", row -> {
                String[] levels = row.get("Level").split("-");
                species.values().stream().filter(data -> data.getName().equals(row.get("Pokemon"))
                        && row.get("Type").equalsIgnoreCase(SpawnType.FISHING.name())).findFirst().ifPresent(data ->
                        fishingSpawns.computeIfAbsent(row.get("Map_Name"), name -> new ArrayList<>()).add(new Fish(data,
                                Integer.parseInt(levels[0].trim()), Integer.parseInt(levels[levels.length - 1].trim()))));
                return Unit.INSTANCE;
            });
            milestones = new FishingMilestonesDataLoader().get();
            maps = new MapsMetadataLoader().get();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        world.onCreate(this::created);
        world.onLogin(this::loggedIn);
        world.on(Type.FishingRequestMess, (player, message) -> request(player));
        world.on(Type.FishingTestPassMess, (player, message) -> passed(player));
        world.on(NetworkMessageV2.Type.FishingCancelMess, (player, message) -> angler(player).biting = false);
        world.on(Type.FishingSkillRequestMess, (player, message) -> world.send(player,
                World.message(Type.FishingSkillResponseMess).setFishingSkillMessage(skill(angler(player)))));
        world.on(NetworkMessageV2.Type.FishingRodChangeRequestMess, (player, message) ->
                changeRod(player, message.getFishingRodChangeRequestMessage().getFishingRodItemId()));
        world.on(NetworkMessageV2.Type.FishingBaitChangeRequestMess, (player, message) ->
                changeBait(player, message.getFishingBaitChangeRequestMessage().getFishingBaitItemId()));
        world.on(NetworkMessageV2.Type.FishingModuleApplyRequestMess, (player, message) -> applyModule(player));
        world.on(NetworkMessageV2.Type.FishingAutomationToggleRequestMess, (player, message) -> {
            Angler angler = angler(player);
            angler.automation = message.getFishingAutomationToggleRequest().getEnableAutomation();
            world.send(player, World.message(NetworkMessageV2.Type.FishingAutomationToggleResponseMess)
                    .setFishingAutomationToggleResponse(NetworkMessageV2.FishingAutomationToggleResponse.newBuilder()
                            .setSuccess(true).setAutomationEnabled(angler.automation)));
        });
        world.on(NetworkMessageV2.Type.TreasureMinigameClientResultMess, this::treasureResult);
        world.on(Type.FishingLeaderboardRequestMess, (player, message) -> leaderboard(player));
        world.onCommand("misc", this::competitionCommand);
    }

    private Angler angler(Player player) {
        return anglers.computeIfAbsent(player.id, id -> new Angler());
    }

    /** A new account gets one of each rod and bait of the project's fishing data, the first rod equipped. */
    private void created(Player player) {
        for (FishingRodType rod : FishingRodType.values()) {
            if (rod != FishingRodType.UNKNOWN) {
                rod.getItemIds().forEach(itemId -> player.addItem(itemId, 1));
            }
        }
        for (FishingBaitType bait : FishingBaitType.values()) {
            if (bait != FishingBaitType.NONE) {
                player.addItem(bait.getItemId(), 1);
            }
        }
        angler(player).rodItemId = FishingRodType.OLD_ROD.getItemIds().iterator().next();
    }

    private void loggedIn(Player player) {
        world.send(player, World.message(NetworkMessageV2.Type.FishingRodEquippedStatusMess)
                .setFishingRodEquippedStatusMessage(NetworkMessageV2.FishingRodEquippedStatusMessage.newBuilder()
                        .setEquippedFishingRodId(angler(player).rodItemId)));
        if (competition != null) {
            world.send(player, started());
        }
    }

    private void request(Player player) {
        Angler angler = angler(player);
        if (angler.rodItemId == -1) {
            world.send(player, World.message(Type.NoRodAttached));
        } else if (!facingWater(player)) {
            world.send(player, World.message(Type.InvalidFishingSpot));
        } else {
            angler.biting = true;
            world.send(player, World.message(Type.FishingTestMess).setFishingTestMessage(NetworkMessage.FishingTestMessage.newBuilder()
                    .setIsAFK(angler.automation).setTimeToSpawnExclamationMs(BITE_WITHIN_MS).setTimeToRespondMs(ANSWER_WITHIN_MS)));
        }
    }

    /**
     * As the client decides where F fishes: on a Jvaloh map the tile the player stands on is in the
     * fish layer of the way they face; elsewhere the faced tile is in the surf layer.
     */
    private boolean facingWater(Player player) {
        int tileX = player.posX / SessionArea.TILE;
        int tileY = player.posY / SessionArea.TILE;
        MapsMetadataLoader.MapMetaData map = maps.get(player.mapId);
        if (map != null && map.region == PBORegion.JVALOH) {
            String layer = "Fish" + player.facing.name().charAt(0) + player.facing.name().substring(1).toLowerCase();
            return hasTile(player.mapId, layer, tileX, tileY);
        }
        return hasTile(player.mapId, "Surf", tileX + SessionArea.dx(player.facing), tileY + SessionArea.dy(player.facing));
    }

    /** Whether the named tile layer of the shipped map has a tile there (x right, y up, as the client counts). */
    private boolean hasTile(int mapId, String layerName, int tileX, int tileY) {
        XmlReader.Element layer = layersByMap.computeIfAbsent(mapId, this::layers).get(layerName);
        if (layer == null) {
            return false;
        }
        int width = layer.getIntAttribute("width");
        int height = layer.getIntAttribute("height");
        if (tileX < 0 || tileY < 0 || tileX >= width || tileY >= height) {
            return false;
        }
        String[] cells = layer.getChildByName("data").getText().trim().split("\\s*,\\s*");
        return !cells[(height - 1 - tileY) * width + tileX].equals("0");
    }

    private Map<String, XmlReader.Element> layers(int mapId) {
        Map<String, XmlReader.Element> layers = new HashMap<>();
        Path file = Path.of("assets/maps/" + mapId + ".blaze");
        if (Files.exists(file)) {
            try {
                XmlReader.Element root = new XmlReader().parse(PBOEncoderKt.decode(Files.readString(file, StandardCharsets.UTF_8)));
                for (XmlReader.Element layer : root.getChildrenByName("layer")) {
                    layers.put(layer.getAttribute("name"), layer);
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return layers;
    }

    /**
     * A bite answered in time lands the map's next fish in the party (while it has room), at the
     * fishing level within its levels, counts for a running competition on this map, and is one step
     * of experience: level n takes n catches.
     */
    private void passed(Player player) {
        Angler angler = angler(player);
        if (!angler.biting) {
            return;
        }
        angler.biting = false;
        world.send(player, World.message(Type.FishingTestAckMess));
        List<Fish> fish = fishingSpawns.getOrDefault(maps.get(player.mapId).name, waterSpecies);
        if (fish.isEmpty()) {
            return;
        }
        Fish landed = fish.get(angler.catches % fish.size());
        PokemonData caught = landed.species();
        angler.catches++;
        world.records.count(player, PlayerStatType.TOTAL_FISHES_CAUGHT.getId());
        if (player.party.size() < TradeArea.PARTY_SIZE) {
            player.party.add(session.pokemon(caught, Math.max(landed.lowest(), Math.min(landed.highest(), angler.level)),
                    player.party.size(), player, NatureService.DEFAULT_WILD_POKEMON_NATURE));
            NetworkMessage.FullPartyUpdateMessage.Builder party = NetworkMessage.FullPartyUpdateMessage.newBuilder();
            player.party.forEach(party::addParty);
            world.send(player, World.message(Type.FullPartyUpdateMess).setFullPartyUpdateMessage(party));
            onCaught.accept(player, caught.getPokedexNumber());
        }
        if (competition != null && competition.mapId == player.mapId) {
            weighIn(player, caught);
        }
        angler.exp++;
        if (angler.exp >= angler.level) {
            angler.exp = 0;
            angler.level++;
            world.send(player, World.message(Type.FishingLevelUpMess)
                    .setFishingLevelUpMessage(NetworkMessage.FishingLevelUpMessage.newBuilder().setNewLevel(angler.level)));
            angler.treasureOpen = true;
            world.send(player, World.message(NetworkMessageV2.Type.TreasureMinigameStartMess)
                    .setTreasureMinigameStartMessage(NetworkMessageV2.TreasureMinigameStartMessage.newBuilder()
                            .setTargetPosition(TREASURE_TARGET).setReactionTimeMs(TREASURE_REACTION_MS)
                            .setIsHorizontal(true).setSuccessThreshold(TREASURE_ZONE)));
        }
    }

    private NetworkMessage.FishingSkillMessage.Builder skill(Angler angler) {
        NetworkMessage.FishingSkillMessage.Builder skill = NetworkMessage.FishingSkillMessage.newBuilder()
                .setLevel(angler.level).setCurrentExp(angler.exp).setExpForNextLevel(angler.level)
                .setRodId(angler.rodItemId).setBaitId(angler.baitItemId).setBaitUsageLeft(angler.baitUsesLeft)
                .setMaxModuleSlots(moduleSlots(angler)).setAutomationEnabled(angler.automation)
                .setExpBoostPercentage(0).setEncounterSpeedPercentage(0);
        milestones.keySet().stream().filter(level -> level > angler.level).min(Integer::compare).ifPresent(next -> {
            skill.setNextMilestoneLevel(next);
            for (FishingMilestoneData milestone : milestones.get(next)) {
                for (LocaleText reward : milestone.getRewardNames().values()) {
                    skill.addNextMilestoneRewards(NetworkMessage.FishingSkillMessage.NextMilestoneReward.newBuilder()
                            .setLanguageKey(reward.getLang()).setRewardName(reward.getValue()));
                }
            }
        });
        return skill;
    }

    /** A rod holds one module of each module type; no rod, no slots. */
    private static int moduleSlots(Angler angler) {
        return angler.rodItemId == -1 ? 0 : FishingModuleType.values().length;
    }

    private void changeRod(Player player, int rodItemId) {
        Angler angler = angler(player);
        NetworkMessageV2.FishingRodChangeResponseMessage.Builder response = NetworkMessageV2.FishingRodChangeResponseMessage.newBuilder()
                .setFishingRodItemId(rodItemId);
        if (rodItemId != -1 && FishingRodType.Companion.getRodTypeByRodItemId(rodItemId) == FishingRodType.UNKNOWN) {
            response.setSuccess(false).setFailureCode(FishingRodChangeFailureCode.INVALID_ROD.getId());
        } else if (rodItemId != -1 && !player.bag.containsKey(rodItemId)) {
            response.setSuccess(false).setFailureCode(FishingRodChangeFailureCode.ROD_NOT_IN_BAG.getId());
        } else {
            angler.rodItemId = rodItemId;
            response.setSuccess(true).setModuleStatus(NetworkMessageV2.FishingModulesStatusMessage.newBuilder()
                    .setMaxSlots(moduleSlots(angler)));
        }
        world.send(player, World.message(NetworkMessageV2.Type.FishingRodChangeResponseMess).setFishingRodChangeResponseMessage(response));
    }

    private void changeBait(Player player, int baitItemId) {
        Angler angler = angler(player);
        NetworkMessageV2.FishingBaitChangeResponseMessage.Builder response = NetworkMessageV2.FishingBaitChangeResponseMessage.newBuilder()
                .setFishingBaitItemId(baitItemId);
        FishingBaitChangeFailureCode failure = null;
        if (angler.rodItemId == -1) {
            failure = FishingBaitChangeFailureCode.NO_ROD_EQUIPPED;
        } else if (!FishingBaitType.Companion.isBaitItem(baitItemId)) {
            failure = FishingBaitChangeFailureCode.INVALID_BAIT;
        } else if (!player.bag.containsKey(baitItemId)) {
            failure = FishingBaitChangeFailureCode.BAIT_NOT_IN_BAG;
        } else if (angler.baitItemId == baitItemId) {
            failure = FishingBaitChangeFailureCode.BAIT_ALREADY_ACTIVE;
        }
        if (failure == null) {
            angler.baitItemId = baitItemId;
            angler.baitUsesLeft = FishingBaitType.Companion.getUsageCountByItemId(baitItemId);
            response.setSuccess(true).setBaitUsageLeft(angler.baitUsesLeft);
        } else {
            response.setSuccess(false).setFailureCode(failure.getId());
        }
        world.send(player, World.message(NetworkMessageV2.Type.FishingBaitChangeResponseMess).setFishingBaitChangeResponseMessage(response));
    }

    /** The project's data names no module items, so no item is a module. */
    private void applyModule(Player player) {
        FishingModuleFailureCode failure = angler(player).rodItemId == -1
                ? FishingModuleFailureCode.NO_ROD_EQUIPPED : FishingModuleFailureCode.INVALID_MODULE;
        world.send(player, World.message(NetworkMessageV2.Type.FishingModuleApplyResponseMess)
                .setFishingModuleApplyResponseMessage(NetworkMessageV2.FishingModuleApplyResponseMessage.newBuilder()
                        .setSuccess(false).setFailureCode(failure.getId())));
    }

    /** The same test as the dialog's: the indicator stopped inside the zone around the target sent. Won: a basic bait. */
    private void treasureResult(Player player, NetworkMessageV2 message) {
        Angler angler = angler(player);
        if (!angler.treasureOpen) {
            return;
        }
        angler.treasureOpen = false;
        boolean won = Math.abs(TREASURE_TARGET - message.getTreasureMinigameClientResultMessage().getClaimedIndicatorPosition())
                < TREASURE_ZONE / 2f;
        NetworkMessageV2.TreasureMinigameServerResultMessage.Builder result = NetworkMessageV2.TreasureMinigameServerResultMessage.newBuilder()
                .setSuccess(won);
        if (won) {
            int bait = FishingBaitType.BASIC.getItemId();
            player.addItem(bait, 1);
            result.addRewards(NetworkMessageV2.RewardStack.newBuilder().setType(NetworkMessageV2.RewardType.REWARD_ITEM)
                    .setItemId(bait).setQuantity(1));
        }
        world.send(player, World.message(NetworkMessageV2.Type.TreasureMinigameServerResultMess).setTreasureMinigameServerResultMessage(result));
    }

    /**
     * "/misc fishingcompetition end" ends the running one; "/misc fishingcompetition [minutes]"
     * starts one (1 minute by default) on the player's map.
     */
    private void competitionCommand(Player player, String command) {
        String[] words = command.trim().split("\\s+", 2);
        if (!words[0].equalsIgnoreCase("fishingcompetition")) {
            return;
        }
        String args = words.length > 1 ? words[1] : "";
        if (args.equalsIgnoreCase("end")) {
            if (competition != null) {
                competition.end.cancel(false);
                endCompetition();
            }
            return;
        }
        if (competition != null || !args.matches("\\d*")) {
            return;
        }
        int minutes = args.isEmpty() ? 1 : Integer.parseInt(args);
        competition = new Competition();
        competition.mapId = player.mapId;
        competition.endMillis = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(minutes);
        competition.end = clock.schedule(() -> {
            synchronized (world) {
                endCompetition();
            }
        }, minutes, TimeUnit.MINUTES);
        world.sendToAll(started().build());
    }

    private NetworkMessage.Builder started() {
        return World.message(Type.FishingCompetitionStartedMess).setFishingCompetitionStartedMessage(
                NetworkMessage.FishingCompetitionStartedMessage.newBuilder().setMapId(competition.mapId)
                        .setEndTimestamp(competition.endMillis).setRank1SetMaxIndex(FIRST_PLACES).setRank2SetMaxIndex(TOP_PLACES));
    }

    /** The fish weighs what its species weighs in the Pokedex data; the heaviest fish of each player ranks. */
    private void weighIn(Player player, PokemonData caught) {
        int rankBefore = rank(player.id);
        Entry entry = competition.entries.computeIfAbsent(player.id, id -> new Entry());
        entry.username = player.name;
        entry.caught++;
        if (caught.getWeight() > entry.weight) {
            entry.weight = caught.getWeight();
            entry.fishDexNumber = caught.getPokedexNumber();
        }
        world.send(player, World.message(Type.FishingCompetitionCaughtFishWeightMess).setFishingCompetitionCaughtFishWeightMessage(
                NetworkMessage.FishingCompetitionCaughtFishWeightMessage.newBuilder()
                        .setPokedexNum(caught.getPokedexNumber()).setWeight((int) Math.round(caught.getWeight()))));
        int rankAfter = rank(player.id);
        if (rankAfter != rankBefore) {
            world.send(player, World.message(Type.FishingRankUpdateMess)
                    .setFishingRankUpdateMessage(NetworkMessage.FishingRankUpdateMessage.newBuilder().setRank(rankAfter)));
        }
    }

    /** Entries by weight, heaviest first; on equal weight the one who entered first stays ahead. */
    private List<Map.Entry<Integer, Entry>> standings() {
        List<Map.Entry<Integer, Entry>> standings = new ArrayList<>(competition.entries.entrySet());
        standings.sort(Comparator.comparingDouble((Map.Entry<Integer, Entry> e) -> e.getValue().weight).reversed());
        return standings;
    }

    /** 1 for the first place, 0 for a player with no fish yet. */
    private int rank(int playerId) {
        List<Map.Entry<Integer, Entry>> standings = standings();
        for (int i = 0; i < standings.size(); i++) {
            if (standings.get(i).getKey() == playerId) {
                return i + 1;
            }
        }
        return 0;
    }

    private void leaderboard(Player player) {
        if (competition == null) {
            return;
        }
        NetworkMessage.FishingCompetitionLeaderboardUpdateMessage.Builder board = NetworkMessage.FishingCompetitionLeaderboardUpdateMessage.newBuilder()
                .setPlayerRank(rank(player.id));
        List<Map.Entry<Integer, Entry>> standings = standings();
        for (int i = 0; i < standings.size(); i++) {
            Entry entry = standings.get(i).getValue();
            board.addData(NetworkMessage.FishingCompetitionLeaderboardUpdateMessage.Data.newBuilder()
                    .setRank(i + 1).setUsername(entry.username).setFishDexNumber(entry.fishDexNumber).setWeightOfFish(entry.weight));
        }
        Entry own = competition.entries.get(player.id);
        board.setMaxFishWeightForPlayer(own != null ? own.weight : 0).setTotalFishCaught(own != null ? own.caught : 0);
        world.send(player, World.message(Type.FishingCompetitionLeaderboardUpdateMess).setFishingCompetitionLeaderboardUpdateMessage(board));
    }

    private void endCompetition() {
        if (competition == null) {
            return;
        }
        NetworkMessage.FishingCompetitionOverMessage.Builder over = NetworkMessage.FishingCompetitionOverMessage.newBuilder();
        List<Map.Entry<Integer, Entry>> standings = standings();
        for (int i = 0; i < standings.size() && i <= TOP_PLACES; i++) {
            Entry entry = standings.get(i).getValue();
            over.addTopThree(NetworkMessage.FishingCompetitionOverMessage.TopThree.newBuilder().setRank(i + 1)
                    .setUsername(entry.username).setFishDexNumber(entry.fishDexNumber).setWeightOfFish((int) Math.round(entry.weight)));
        }
        competition = null;
        world.sendToAll(World.message(Type.FishingCompetitionOverMess).setFishingCompetitionOverMessage(over).build());
    }
}
