/*
 * Stand-in for the game server's bug-catching contest (the server is not part of this project):
 * "/misc bugcompetition [minutes]" starts one (1 minute by default) on the player's map, told to
 * everyone online, and "/misc bugcompetition end" ends it early; a Pokémon caught there meanwhile
 * (told by BattleArea and FishingArea; the shipped species hold no Bug type, so every catch counts
 * as a bug) scores one point, one ball used each; the events button asks for the leaderboard, and
 * the end tells everyone the top three.
 */
package com.jalvera.standin;

import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Type;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

final class BugContestArea {
    /** The client's rank sets: first place, then places two and three. */
    private static final int FIRST_PLACES = 0;
    private static final int TOP_PLACES = 2;

    private final World world;
    private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "bug-contest");
        thread.setDaemon(true);
        return thread;
    });
    /** The running contest's map and end, and each player's bugs caught and points, by player id; null while none runs. */
    private int mapId;
    private long endMillis;
    private ScheduledFuture<?> end;
    private Map<Integer, int[]> scores;
    private final Map<Integer, String> names = new LinkedHashMap<>();

    BugContestArea(World world) {
        this.world = world;
        world.onCommand("misc", this::command);
        world.on(Type.BugLeaderboardRequestMess, (player, m) -> leaderboard(player));
        world.onLogin(player -> {
            if (scores != null) {
                world.send(player, started());
            }
        });
    }

    /** A Pokémon (its species) the player caught: one on the contest's map scores a point. */
    void caught(Player player, int species) {
        if (scores == null || player.mapId != mapId) {
            return;
        }
        int rankBefore = rank(player.id);
        names.put(player.id, player.name);
        int[] score = scores.computeIfAbsent(player.id, id -> new int[2]);
        score[0]++;
        score[1]++;
        world.send(player, World.message(Type.BugCompetitionCaughtBugScoreMess).setBugCompetitionCaughtBugPointsMessage(
                NetworkMessage.BugCompetitionCaughtBugPointsMessage.newBuilder().setPointsScored(1).setPokedexNum(species)));
        if (rank(player.id) != rankBefore) {
            world.send(player, World.message(Type.BugCompetitionRankUpdateMess).setBugCompetitionRankUpdateMessage(
                    NetworkMessage.BugCompetitionRankUpdateMessage.newBuilder().setRank(rank(player.id))));
        }
    }

    private void command(Player player, String command) {
        String[] words = command.trim().split("\\s+", 2);
        if (!words[0].equalsIgnoreCase("bugcompetition")) {
            return;
        }
        String args = words.length > 1 ? words[1].trim() : "";
        if (args.equalsIgnoreCase("end")) {
            if (scores != null) {
                end.cancel(false);
                over();
            }
            return;
        }
        if (scores != null || !args.matches("\\d{0,6}")) {
            return;
        }
        int minutes = args.isEmpty() ? 1 : Integer.parseInt(args);
        scores = new LinkedHashMap<>();
        mapId = player.mapId;
        endMillis = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(minutes);
        end = clock.schedule(() -> {
            synchronized (world) {
                over();
            }
        }, minutes, TimeUnit.MINUTES);
        world.sendToAll(started());
    }

    private NetworkMessage started() {
        return World.message(Type.BugCompetitionStartedMess).setBugCompetitionStartedMessage(NetworkMessage.BugCompetitionStartedMessage
                .newBuilder().setMapId(mapId).setEndTimestamp(endMillis).setRank1SetMaxIndex(FIRST_PLACES).setRank2SetMaxIndex(TOP_PLACES)).build();
    }

    /** Player ids by points, most first; on equal points the one who scored first stays ahead. */
    private List<Integer> standings() {
        List<Integer> standings = new ArrayList<>(scores.keySet());
        standings.sort(Comparator.comparingInt((Integer id) -> scores.get(id)[1]).reversed());
        return standings;
    }

    /** 1 for the first place, 0 for a player with no bug yet. */
    private int rank(int playerId) {
        return standings().indexOf(playerId) + 1;
    }

    private void leaderboard(Player player) {
        if (scores == null) {
            return;
        }
        int[] own = scores.getOrDefault(player.id, new int[2]);
        NetworkMessage.BugCompetitionLeaderboardUpdateMessage.Builder board = NetworkMessage.BugCompetitionLeaderboardUpdateMessage.newBuilder()
                .setPlayerRank(rank(player.id)).setPlayerPoints(own[1]).setTotalBugsCaught(own[0]);
        List<Integer> standings = standings();
        for (int i = 0; i < standings.size(); i++) {
            int[] score = scores.get(standings.get(i));
            board.addLeaderboard(NetworkMessage.BugCompetitionLeaderboardUpdateMessage.Leaderboard.newBuilder().setRank(i + 1)
                    .setUsername(names.get(standings.get(i))).setTotalBugsCaught(score[0]).setTotalPokeballsUsed(score[0]).setTotalScore(score[1]));
        }
        world.send(player, World.message(Type.BugCompetitionLeaderboardUpdateMess).setBugCompetitionLeaderboardUpdateMessage(board));
    }

    private void over() {
        if (scores == null) {
            return;
        }
        NetworkMessage.BugCompetitionOverMessage.Builder over = NetworkMessage.BugCompetitionOverMessage.newBuilder();
        List<Integer> standings = standings();
        for (int i = 0; i < standings.size() && i <= TOP_PLACES; i++) {
            int[] score = scores.get(standings.get(i));
            over.addTopThree(NetworkMessage.BugCompetitionOverMessage.TopThree.newBuilder().setRank(i + 1).setUsername(names.get(standings.get(i)))
                    .setTotalBugsCaught(score[0]).setTotalPokeballsUsed(score[0]).setTotalScore(score[1]));
        }
        scores = null;
        world.sendToAll(World.message(Type.BugCompetitionOverMess).setBugCompetitionOverMessage(over).build());
    }
}
