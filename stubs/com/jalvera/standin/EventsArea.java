/*
 * Stand-in for the game server's events and trackers (the server is not part of this project): the
 * events list pushed at login (the events the stand-in has running), community goals, luck
 * protection and roaming Pokémon (the stand-in has none of them, so they answer empty), the shiny
 * tracker, the Dynamax leaderboard (no damage dealt: the stand-in runs no Dynamax battles), and
 * the chat command "/debug_client <username> <what...>" that pushes to that player, once each:
 * quest (the tracker's quests from quests/trackable_quests.csv), swarm and lure (on the player's
 * map, of the lead's species), boost (an experience boost of the percent given after it; the total
 * sums the player's boosts still running), dynamax (an invasion of the player's map, listed as a
 * running event to everyone), tracker (a shiny tracker on the lead's species), daily (the next
 * daily activity done), or all of them. What it starts lasts events.minutes (server.properties, 30
 * if unset). The player a swarm was pushed to may cancel it (it ends) or reset it (it runs again from
 * now) from the swarm dialog, by the region of its map.
 */
package com.jalvera.standin;

import com.jalvera.common.data.MapsMetadataLoader;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Type;
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2;
import com.jalvera.common.quest.QuestTrackingDataLoader;
import com.jalvera.common.quest.TrackableStoryQuest;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class EventsArea {
    private static final List<String> PUSHES = List.of("quest", "swarm", "lure", "boost", "dynamax", "tracker", "daily");

    private final World world;
    private final ChallengesArea challenges;
    private final Map<NetworkMessage.TrackableEvent, Long> running = new EnumMap<>(NetworkMessage.TrackableEvent.class);
    /** Shiny tracker per player id: species, rarity and start time. */
    private final Map<Integer, long[]> trackers = new HashMap<>();
    /** Experience boosts per player id: percent and end time of each. */
    private final Map<Integer, List<long[]>> boosts = new HashMap<>();
    private long nextBoostId = 1;
    /** The swarm pushed to each player id, while it runs. */
    private final Map<Integer, NetworkMessage.SwarmActiveMessage> swarms = new HashMap<>();
    private final Map<Integer, MapsMetadataLoader.MapMetaData> maps;

    EventsArea(World world, ChallengesArea challenges) {
        this.world = world;
        this.challenges = challenges;
        try {
            maps = new MapsMetadataLoader().get();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        world.on(Type.SwarmCancelRequestMess, (player, m) -> swarmAction(player, m.getSwarmCancelRequestMessage().getRegionId(), false));
        world.on(Type.SwarmResetRequestMess, (player, m) -> swarmAction(player, m.getSwarmResetRequestMessage().getRegionId(), true));
        world.onLogin(player -> world.send(player, eventList()));
        world.on(Type.CommunityGoalDataRequestMess, (player, m) -> world.send(player, World.message(Type.CommunityGoalDataResponseMess)
                .setCommunityGoalDataResponseMessage(NetworkMessage.CommunityGoalDataResponseMessage.newBuilder())));
        world.on(Type.CurrentLuckProtectionDataRequestMess, (player, m) -> world.send(player, World.message(Type.CurrentLuckProtectionDataResponseMess)
                .setCurrentLuckProtectionDataResponseMessage(NetworkMessage.CurrentLuckProtectionDataResponseMessage.newBuilder()
                        .setLegendaryProtectionCounter(0).setUltraRareProtectionCounter(0))));
        world.on(Type.RoamingPokemonViewRequestMess, (player, m) -> world.send(player, World.message(Type.RoamingPokemonViewResponseMess)
                .setRoamingPokemonViewResponseMessage(NetworkMessage.RoamingPokemonViewResponseMessage.newBuilder())));
        world.on(NetworkMessageV2.Type.ShinyTrackerDataRequestMess, (player, m) -> world.send(player,
                World.message(NetworkMessageV2.Type.ShinyTrackerDataResponseMess).setShinyTrackerDataResponseMessage(shinyTracker(player))));
        world.on(Type.DynamaxLeaderboardUpdateRequestMess, (player, m) -> world.send(player, running.containsKey(NetworkMessage.TrackableEvent.DYNAMAX)
                ? World.message(Type.DynamaxLeaderboardUpdateMess).setDynamaxLeaderboardUpdateMessage(
                        NetworkMessage.DynamaxLeaderboardUpdateMessage.newBuilder().setPlayerDamage(0))
                : World.message(Type.DynamaxInvasionNotRunningMess)));
        world.onCommand("debug_client", this::push);
    }

    private NetworkMessage eventList() {
        NetworkMessage.AllEventTrackingDataMessage.Builder list = NetworkMessage.AllEventTrackingDataMessage.newBuilder();
        running.forEach((event, since) -> list.addEventTimeTrackingUpdateDataMessage(NetworkMessage.EventTimeTrackingUpdateDataMessage.newBuilder()
                .setTrackableEvent(event).setTrackableEventState(NetworkMessage.TrackableEventState.RUNNING).setStateDateTime(since)));
        return World.message(Type.AllEventTrackingDataMess).setAllEventTrackingDataMessage(list).build();
    }

    NetworkMessageV2.ShinyTrackerDataResponseMessage shinyTracker(Player player) {
        NetworkMessageV2.ShinyTrackerDataResponseMessage.Builder response = NetworkMessageV2.ShinyTrackerDataResponseMessage.newBuilder();
        long[] tracker = trackers.get(player.id);
        if (tracker != null) {
            response.setCurrentTrackerData(NetworkMessageV2.ShinyTrackerDataResponseMessage.CurrentTrackerData.newBuilder()
                    .setTrackedPokemonId((int) tracker[0]).setTrackedPokemonRarity((int) tracker[1]).setTrackerStartDate(tracker[2]));
        }
        return response.build();
    }

    /** Cancels (it is over) or resets (it runs again from now) the player's running swarm in that region. */
    private void swarmAction(Player player, int regionId, boolean reset) {
        NetworkMessage.SwarmActiveMessage swarm = swarms.get(player.id);
        if (swarm == null || swarm.getRegionId() != regionId || swarm.getEndTimeMillis() <= System.currentTimeMillis()) {
            return;
        }
        if (reset) {
            swarm = swarm.toBuilder().setEndTimeMillis(endFrom(System.currentTimeMillis())).build();
            swarms.put(player.id, swarm);
            world.send(player, World.message(Type.SwarmResetMess).setSwarmResetMessage(NetworkMessage.SwarmResetMessage.newBuilder().setUnderlying(swarm)));
        } else {
            swarms.remove(player.id);
            world.send(player, World.message(Type.SwarmOverMess).setSwarmOverMessage(NetworkMessage.SwarmOverMessage.newBuilder().setMapId(swarm.getMapId())));
        }
    }

    /** When what starts now ends: events.minutes later. */
    private long endFrom(long now) {
        return now + 60_000L * Long.parseLong(world.settings.getProperty("events.minutes", "30"));
    }

    /** "/debug_client <username> <what...>": see the top of the file. */
    private void push(Player sender, String args) {
        String[] words = args.trim().split("\\s+");
        Player player = world.player(words[0]);
        if (player == null || words.length < 2) {
            return;
        }
        List<String> what = words[1].equals("all") ? PUSHES : List.of(words[1]);
        long now = System.currentTimeMillis();
        long end = endFrom(now);
        NetworkMessage.OurPokemonMessage.Builder lead = player.party.isEmpty() ? null : player.party.get(0);
        for (String push : what) {
            switch (push) {
                case "quest" -> {
                    NetworkMessage.PlayerTrackableQuestInitMessage.Builder quests = NetworkMessage.PlayerTrackableQuestInitMessage.newBuilder();
                    for (TrackableStoryQuest quest : new QuestTrackingDataLoader().get()) {
                        quests.addTrackableQuests(NetworkMessage.TrackableQuest.newBuilder().setQuestId(quest.getTrackableStoryQuestKey()));
                    }
                    world.send(player, World.message(Type.PlayerTrackableQuestInitMess).setPlayerTrackableQuestInitMessage(quests));
                }
                case "swarm" -> {
                    if (lead != null) {
                        NetworkMessage.SwarmActiveMessage swarm = NetworkMessage.SwarmActiveMessage.newBuilder().setMapId(player.mapId)
                                .setRegionId(maps.get(player.mapId).region.getId()).setCanCancel(true).setCanReset(true)
                                .setEndTimeMillis(end).addPokemons(NetworkMessage.SwarmActiveMessage.Pokemon.newBuilder()
                                        .setPokedexNum(lead.getPokedexNum()).setRarityId(lead.getRarityId())).build();
                        swarms.put(player.id, swarm);
                        world.send(player, World.message(Type.SwarmActiveMess).setSwarmActiveMessage(swarm));
                    }
                }
                case "lure" -> world.send(player, World.message(Type.LureActiveMess).setLureActiveMessage(NetworkMessage.LureActiveMessage.newBuilder()
                        .addLureDetailList(NetworkMessage.LureDetails.newBuilder().setMapId(player.mapId).setUsedBy(sender.id).setEndTimeMillis(end))));
                case "boost" -> {
                    int percent = words.length > 2 && words[2].matches("\\d+") ? Integer.parseInt(words[2]) : 0;
                    if (percent > 0) {
                        List<long[]> own = boosts.computeIfAbsent(player.id, id -> new ArrayList<>());
                        own.removeIf(boost -> boost[1] <= now);
                        own.add(new long[]{percent, end});
                        world.send(player, World.message(Type.ExperienceBoostUpdateMess).setExperienceBoostUpdateMessage(NetworkMessage.ExperienceBoostUpdateMessage.newBuilder()
                                .setTotalBoost((int) own.stream().mapToLong(boost -> boost[0]).sum()).setAddedBoost(NetworkMessage.ServerGlobalExpBoostData.newBuilder()
                                        .setId(nextBoostId++).setBoost(percent).setEndTimeMillis(end).setUsername(sender.name))));
                    }
                }
                case "dynamax" -> {
                    running.put(NetworkMessage.TrackableEvent.DYNAMAX, now);
                    world.send(player, World.message(Type.DynamaxInvasionStartAnnounceMess).setDynamaxInvasionStartAnnounceMessage(
                            NetworkMessage.DynamaxInvasionStartAnnounceMessage.newBuilder().setMapId(player.mapId).setEndDateTimeMillis(end)));
                    world.sendToAll(eventList());
                }
                case "tracker" -> {
                    if (lead != null) {
                        trackers.put(player.id, new long[]{lead.getPokedexNum(), lead.getRarityId(), now});
                        world.send(player, World.message(Type.ShinyTrackerApplyMess));
                        world.send(player, World.message(Type.ShinyTrackerPokemonSetMess).setShinyTrackerPokemonSetMessage(
                                NetworkMessage.ShinyTrackerPokemonSetMessage.newBuilder().setPokemonId(lead.getPokedexNum()).setRarity(lead.getRarityId())));
                    }
                }
                case "daily" -> challenges.dailyActivityDone(player, challenges.nextDailyActivity(player));
                default -> { }
            }
        }
    }
}
