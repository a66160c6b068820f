/*
 * Stand-in for the game server's logs (the server is not part of this project): what happened in
 * the stand-in's run that its moderator viewers and the player's own dialogs show again, kept by
 * player name (player trades are TradeArea's own log). Any area records here through World.records;
 * ModeratorArea and PlayerDialogsArea read it.
 */
package com.jalvera.standin;

import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public final class Records {
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    final Map<String, Long> created = new HashMap<>();
    final Map<String, Long> lastOnline = new HashMap<>();
    final List<NetworkMessage.DroppedItemPickupLogData> drops = new ArrayList<>();
    final Map<String, List<NetworkMessage.BattleHistory>> battles = new HashMap<>();
    /** Current crew per player; a crew left moves into previousCrews. */
    final Map<String, NetworkMessage.PreviousPlayerCrewsResponseMessage.PlayerPreviousCrew> crews = new HashMap<>();
    final Map<String, List<NetworkMessage.PreviousPlayerCrewsResponseMessage.PlayerPreviousCrew>> previousCrews = new HashMap<>();
    final Map<String, List<NetworkMessage.CrewStorageLog>> crewStorage = new HashMap<>();
    /** Player stat type id (PlayerStatType.getId()) to each player's counter, for the leaderboard. */
    final Map<Integer, Map<String, Integer>> counters = new HashMap<>();
    /** Titles each player was given (the giver also sends TitleRewardMess); the login lists them. */
    final Map<String, Set<Integer>> titles = new HashMap<>();
    /** Told the player, the stat and its new counter after each count (AchievementsArea unlocks by it). */
    CounterListener counted = (player, playerStatTypeId, counter) -> { };

    interface CounterListener {
        void counted(Player player, int playerStatTypeId, int counter);
    }

    static String date(long millis) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault()).format(DATE);
    }

    /** Items a player dropped on the map. */
    public void dropped(Player player, String itemName, int quantity) {
        drops.add(NetworkMessage.DroppedItemPickupLogData.newBuilder().setDate(date(System.currentTimeMillis()))
                .setDroppedByUsername(player.name).setItemName(itemName).setQuantity(quantity).build());
    }

    /** A finished player battle: each side's party as text, the loser's name, when it began. */
    public void battle(Player first, String firstParty, Player second, String secondParty, Player loser, long startMillis) {
        long now = System.currentTimeMillis();
        for (Player[] side : new Player[][]{{first, second}, {second, first}}) {
            battles.computeIfAbsent(side[0].name, name -> new ArrayList<>()).add(NetworkMessage.BattleHistory.newBuilder()
                    .setDate(startMillis).setDurationMillis(now - startMillis).setLoserName(loser.name)
                    .setOpponentName(side[1].name)
                    .setOurParty(side[0] == first ? firstParty : secondParty)
                    .setOpponentParty(side[0] == first ? secondParty : firstParty).build());
        }
    }

    /** The player's crew changed (crewName null for none); the crew left becomes a previous crew. */
    public void crewChanged(Player player, long crewId, String crewName) {
        NetworkMessage.PreviousPlayerCrewsResponseMessage.PlayerPreviousCrew old = crewName == null ? crews.remove(player.name)
                : crews.put(player.name, NetworkMessage.PreviousPlayerCrewsResponseMessage.PlayerPreviousCrew.newBuilder()
                        .setCrewId(crewId).setCrewName(crewName).build());
        if (old != null) {
            previousCrews.computeIfAbsent(player.name, name -> new ArrayList<>()).add(old);
        }
    }

    /** A deposit or withdrawal in a crew's storage. */
    public void crewStorage(String crewName, NetworkMessage.CrewStorageLog log) {
        crewStorage.computeIfAbsent(crewName, name -> new ArrayList<>()).add(log);
    }

    /** One more of a player stat (e.g. a wild Pokémon fainted, one caught). */
    public void count(Player player, int playerStatTypeId) {
        int counter = counters.computeIfAbsent(playerStatTypeId, id -> new HashMap<>()).merge(player.name, 1, Integer::sum);
        counted.counted(player, playerStatTypeId, counter);
    }

    public void titleGiven(Player player, int titleId) {
        titles.computeIfAbsent(player.name, name -> new TreeSet<>()).add(titleId);
    }
}
