/*
 * Stand-in for the game server's trainer challenges (the server is not part of this project): the
 * daily activities (the project's assets/dailyactivities/activities_text.csv, each done once, by
 * dailyActivityDone), the rechallengeable NPC views (the trainer NPCs of the maps, in the
 * OTHER category; the stand-in has no champions, gym leaders and the like), the battle frontier
 * and tower views (a player who has not started them), and the VS seeker: its trainers are the
 * same trainer NPCs, defeated ones (told through trainerDefeated) make it ready, and using it makes
 * them battleable again. The battle tower's leaderboard button is given at login; its streaks are
 * nothing yet, as the stand-in plays no tower battles.
 */
package com.jalvera.standin;

import com.badlogic.gdx.utils.XmlReader;
import com.jalvera.common.data.MapsMetadataLoader;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Type;
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public final class ChallengesArea {
    private final World world;
    private final List<Integer> activityIds = new ArrayList<>();
    /** Per player id: the daily activities done, and the trainer NPCs (map id, npc id) defeated. */
    private final Map<Integer, Set<Integer>> activitiesDone = new HashMap<>();
    private final Map<Integer, Set<List<Long>>> defeated = new HashMap<>();

    ChallengesArea(World world) {
        this.world = world;
        try (Reader reader = Files.newBufferedReader(Path.of("assets/dailyactivities/activities_text.csv"), StandardCharsets.UTF_8)) {
            for (CSVRecord record : CSVFormat.EXCEL.withFirstRecordAsHeader().parse(reader)) {
                activityIds.add(Integer.parseInt(record.get("ID")));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        world.on(Type.DailyActivityDetailsRequestMess, (player, m) -> world.send(player,
                World.message(Type.DailyActivityDetailsResponseMess).setDailyActivityDetailsResponseMessage(dailyActivities(player))));
        world.on(NetworkMessageV2.Type.RechallengeableNpcViewRequestMess, this::rechallengeable);
        world.on(NetworkMessageV2.Type.BattleFrontierViewRequestMess, (player, m) -> world.send(player,
                World.message(NetworkMessageV2.Type.BattleFrontierViewResponseMess).setBattleFrontierViewResponseMessage(
                        NetworkMessageV2.BattleFrontierViewResponseMessage.newBuilder().setAvailable(true).setCurrentLevel(1))));
        world.on(NetworkMessageV2.Type.BattleTowerViewRequestMess, (player, m) -> world.send(player,
                World.message(NetworkMessageV2.Type.BattleTowerViewResponseMess).setBattleTowerViewResponseMessage(
                        NetworkMessageV2.BattleTowerViewResponseMessage.newBuilder().setCurrentNpcLevel(1))));
        world.onLogin(player -> world.send(player, World.message(Type.BattleTowerLeaderboardUiAddMess)));
        world.on(Type.BattleTowerLeaderboardUIRequestMess, (player, m) -> world.send(player,
                World.message(Type.BattleTowerLeaderboardUIRequestResponseMess).setBattleTowerLeaderboardUIRequestResponseMessage(
                        NetworkMessage.BattleTowerLeaderboardUIRequestResponseMessage.newBuilder().setAllTimeHighestStreak(0)
                                .setTodayHighestStreak(0).setCurrentStreak(0).setPlayersTodayHighestStreak(0).setPlayersAllTimeStreak(0))));
        world.on(Type.VSSeekerViewRequestMess, (player, m) -> world.send(player,
                World.message(Type.VSSeekerViewResponseMess).setAvailableVSSeekerResponseMessage(vsSeeker(player))));
        world.on(Type.VSSeekerActivateRequestMess, (player, m) -> {
            Set<List<Long>> beaten = defeated.getOrDefault(player.id, Set.of());
            if (beaten.isEmpty()) {
                world.send(player, World.message(Type.VsSeekerNotReadyMess));
            } else {
                defeated.remove(player.id);
                world.send(player, World.message(Type.VsSeekerActivateSuccessMess));
            }
        });
    }

    /** Marks a daily activity done and tells the player, once. */
    public void dailyActivityDone(Player player, int activityId) {
        if (activityIds.contains(activityId) && activitiesDone.computeIfAbsent(player.id, id -> new HashSet<>()).add(activityId)) {
            world.send(player, World.message(Type.DailyActivityCompletedMess).setDailyActivityCompletedMessage(
                    NetworkMessage.DailyActivityCompletedMessage.newBuilder().setActivityId(activityId)));
        }
    }

    /** The first daily activity the player has not done yet, or 0. */
    int nextDailyActivity(Player player) {
        Set<Integer> done = activitiesDone.getOrDefault(player.id, Set.of());
        return activityIds.stream().filter(id -> !done.contains(id)).findFirst().orElse(0);
    }

    /** The player has beaten this trainer NPC (from the battles area): the VS seeker can call it again. */
    public void trainerDefeated(Player player, int mapId, long npcId) {
        defeated.computeIfAbsent(player.id, id -> new HashSet<>()).add(List.of((long) mapId, npcId));
    }

    private NetworkMessage.DailyActivityDetailsResponseMessage dailyActivities(Player player) {
        Set<Integer> done = activitiesDone.getOrDefault(player.id, Set.of());
        NetworkMessage.DailyActivityDetailsResponseMessage.Builder response = NetworkMessage.DailyActivityDetailsResponseMessage.newBuilder()
                .setHalfDailyActivitiesSize(activityIds.size() / 2);
        for (int id : activityIds) {
            response.addDailyActivity(NetworkMessage.DailyActivity.newBuilder().setActivityId(id).setRequired(1).setCounter(done.contains(id) ? 1 : 0));
        }
        return response.build();
    }

    /** Each trainer NPC of the project's maps, as (map id, its npc element). */
    private static List<Map.Entry<Integer, XmlReader.Element>> trainers() {
        List<Map.Entry<Integer, XmlReader.Element>> trainers = new ArrayList<>();
        try {
            for (int mapId : new TreeSet<>(new MapsMetadataLoader().get().keySet())) {
                XmlReader.Element trainer = Npcs.of(mapId).get(Npcs.TRAINER);
                if (trainer != null) {
                    trainers.add(Map.entry(mapId, trainer));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return trainers;
    }

    private void rechallengeable(Player player, NetworkMessageV2 message) {
        NetworkMessageV2.NpcCategory category = message.getRechallengeableNpcViewRequestMessage().getCategory();
        NetworkMessageV2.RechallengeableNpcViewResponseMessage.Builder response = NetworkMessageV2.RechallengeableNpcViewResponseMessage.newBuilder()
                .setCategory(category);
        if (category == NetworkMessageV2.NpcCategory.OTHER) {
            for (Map.Entry<Integer, XmlReader.Element> trainer : trainers()) {
                response.addNpcsList(NetworkMessageV2.ChampionData.newBuilder().setMapId(trainer.getKey())
                        .setChampionName(trainer.getValue().getAttribute("name", ""))
                        .setSpriteNum(trainer.getValue().getIntAttribute("spriteNum", 0))
                        .setStatus(NetworkMessageV2.ChampionStatus.AVAILABLE));
            }
        }
        world.send(player, World.message(NetworkMessageV2.Type.RechallengeableNpcViewResponseMess).setRechallengeableNpcViewResponseMessage(response));
    }

    private NetworkMessage.AvailableVSSeekerResponseMessage vsSeeker(Player player) {
        Set<List<Long>> beaten = defeated.getOrDefault(player.id, Set.of());
        NetworkMessage.AvailableVSSeekerResponseMessage.Builder response = NetworkMessage.AvailableVSSeekerResponseMessage.newBuilder()
                .setPlayerLevel(1);
        for (Map.Entry<Integer, XmlReader.Element> trainer : trainers()) {
            response.addVsSeekerNpc(NetworkMessage.AvailableVSSeekerResponseMessage.VsSeekerNpc.newBuilder()
                    .setMapId(trainer.getKey()).setSeekerName(trainer.getValue().getAttribute("name", ""))
                    .setSpriteNum(trainer.getValue().getIntAttribute("spriteNum", 0)).setSeekerLevel(1)
                    .setDefeated(beaten.contains(List.of((long) trainer.getKey(), Npcs.TRAINER))));
        }
        return response.build();
    }
}
