/*
 * Stand-in for the game server's achievements (the server is not part of this project): each
 * counter the areas raise through World.records (battles won, catches, fish, releases, ...)
 * unlocks the achievements of achievements/achievements.csv whose player stat and counter it
 * reaches (Achievement_Unlocked_Mess), and the login lists the player's unlocked ones.
 */
package com.jalvera.standin;

import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Type;
import com.jalvera.common.statistics.PlayerStatType;
import com.jalvera.common.utils.CSVKt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kotlin.Unit;

final class AchievementsArea {
    private final World world;
    /** Per achievement of the data: its id, player stat type id and counter (a blank stat type matches no counter). */
    private final List<int[]> achievements = new ArrayList<>();
    /** Each player's unlocked achievement ids, by player id. */
    private final Map<Integer, Set<Integer>> unlocked = new HashMap<>();

    AchievementsArea(World world) {
        this.world = world;
        CSVKt.loadCSVWithHeaders("achievements/achievements.csv", row -> {
            if (!row.get("Player Stat Type").isBlank()) {
                achievements.add(new int[]{Integer.parseInt(row.get("ID")), PlayerStatType.valueOf(row.get("Player Stat Type")).getId(),
                        Integer.parseInt(row.get("Counter").replace(",", ""))});
            }
            return Unit.INSTANCE;
        });
        world.records.counted = this::counted;
        world.onLoginMessage((player, login) -> login.addAllUnlockedAchievements(unlocked.getOrDefault(player.id, Set.of())));
    }

    private void counted(Player player, int playerStatTypeId, int counter) {
        for (int[] achievement : achievements) {
            if (achievement[1] == playerStatTypeId && counter >= achievement[2]
                    && unlocked.computeIfAbsent(player.id, id -> new TreeSet<>()).add(achievement[0])) {
                world.send(player, World.message(Type.Achievement_Unlocked_Mess).setAchievementUnlockedMessage(
                        NetworkMessage.AchievementUnlockedMessage.newBuilder().setAchievementId(achievement[0])));
            }
        }
    }
}
