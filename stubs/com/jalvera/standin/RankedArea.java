/*
 * Stand-in for the game server's ranked ladder (the server is not part of this project): the ladder
 * data pushed at login (with the rewards summary of each tier and date range, rows of
 * economy/economy.csv), every tab of the ladder dialog (leaderboard, usage, rewards, battle history,
 * bans) answered from the ranked battles played in this run, PvP teams saved, edited and deleted
 * (picked from the party, shown as the one box), and the ranked queue: two players queued for the
 * same tier and battle type are matched and handed to onRankedMatch; a player left alone for
 * ranked.queue.seconds (server.properties, 30 if unset) is told no battle was found.
 */
package com.jalvera.standin;

import com.google.gson.Gson;
import com.jalvera.common.battle.BattleTier;
import com.jalvera.common.data.ItemData;
import com.jalvera.common.data.ItemDataLoader;
import com.jalvera.common.data.PBOPokemonDataLoader;
import com.jalvera.common.data.PokemonData;
import com.jalvera.common.ladder.LadderDateRange;
import com.jalvera.common.ladder.PVPTeamDataError;
import com.jalvera.common.ladder.RankedBattleType;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.OurPokemonMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Type;
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2;

import org.joda.time.DateTime;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

public final class RankedArea {
    private static final int MAX_TEAM_NAME = 25;

    /**
     * Called with the two players just matched in the ranked queue (both already told
     * Ranked_Pvp_Found); the battles area starts their PvP battle here. When it ends, call
     * {@link #rankedBattleOver}.
     */
    public BiConsumer<Player, Player> onRankedMatch = (first, second) -> { };

    private record Team(long id, String name, int tierId, List<Integer> pokemonIds) { }

    private record Queued(Player player, int tierId, int battleType) { }

    private record Used(String name, String ability, String item, String nature) { }

    private record Battle(long date, long durationMillis, int tierId, boolean ranked, Player winner, Player loser,
                          List<Used> winnerTeam, List<Used> loserTeam) { }

    private final World world;
    private final Map<Integer, PokemonData> species;
    private final Map<Integer, ItemData> items = new ItemDataLoader().get();
    private final Map<Integer, Map<Long, Team>> teams = new HashMap<>();
    private final List<Queued> queue = new ArrayList<>();
    /** Player id to the match they are in: the tier and when it started. */
    private final Map<Integer, long[]> matches = new HashMap<>();
    private final List<Battle> battles = new ArrayList<>();
    private long nextTeamId = 1;

    RankedArea(World world) {
        this.world = world;
        try {
            species = new PBOPokemonDataLoader(new Gson()).get();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        world.onLogin(player -> world.send(player, World.message(Type.LadderInitMess).setLadderInitMessage(ladderInit())));
        world.onLogout(player -> {
            queue.removeIf(q -> q.player == player);
            // A match whose player left is over without a result.
            long[] match = matches.get(player.id);
            matches.values().removeIf(m -> m == match);
        });
        world.on(Type.LadderDialogGetPVPTeamForSelectRequestMess, (player, m) -> world.send(player,
                World.message(Type.LadderDialogGetPVPTeamForSelectResponseMess).setLadderDialogGetPVPTeamForSelectResponseMessage(teamsForSelect(player))));
        world.on(Type.LadderLeaderboardRequestMess, this::leaderboard);
        world.on(Type.CompetitivePokemonUsageDataRequestMess, this::usage);
        world.on(Type.LadderRewardDataRequestMess, (player, m) -> world.send(player, World.message(Type.LadderRewardDataResponseMess)
                .setLadderRewardDataResponseMessage(NetworkMessage.LadderRewardDataResponseMessage.newBuilder()
                        .setCurrentLadderPoints(points(player, null, 0))
                        // the time left until the monthly reset
                        .setRewardLadderResetDate(DateTime.now().withTimeAtStartOfDay().withDayOfMonth(1).plusMonths(1).getMillis() - System.currentTimeMillis()))));
        world.on(Type.BattleHistoryRequestMess, this::history);
        world.on(Type.GetAllPVPTeamDataRequestMess, (player, m) -> world.send(player, World.message(Type.GetAllPVPTeamDataResponseMess)
                .setGetAllPVPTeamDataResponseMessage(NetworkMessage.GetAllPVPTeamDataResponseMessage.newBuilder().addAllPvpTeams(teamData(player)))));
        world.on(Type.GetAllBoxPokemonsForPVPTeamRequestMess, this::box);
        world.on(Type.SavePVPTeamRequestMess, (player, m) -> {
            NetworkMessage.SavePVPTeamRequestMessage request = m.getSavePVPTeamRequestMessage();
            PVPTeamDataError error = saveTeam(player, null, request.getName(), request.getTierId(), request.getPokemonIdsList());
            world.send(player, World.message(Type.SavePVPTeamResponseMess).setSavePVPTeamResponseMessage(NetworkMessage.SavePVPTeamResponseMessage.newBuilder()
                    .setSuccess(error == null).setErrorCode(error == null ? 0 : error.getId()).addAllPvpTeams(teamData(player))));
        });
        world.on(Type.EditPVPTeamRequestMess, (player, m) -> {
            NetworkMessage.EditPVPTeamRequestMessage request = m.getEditPVPTeamRequestMessage();
            PVPTeamDataError error = teams(player).containsKey(request.getTeamId())
                    ? saveTeam(player, request.getTeamId(), request.getName(), request.getTierId(), request.getPokemonIdsList())
                    : PVPTeamDataError.EDIT_PVP_TEAM_FAIL;
            world.send(player, World.message(Type.EditPVPTeamResponseMess).setEditPVPTeamResponseMessage(NetworkMessage.EditPVPTeamResponseMessage.newBuilder()
                    .setSuccess(error == null).setErrorCode(error == null ? 0 : error.getId()).addAllPvpTeams(teamData(player))));
        });
        world.on(Type.DeletePVPTeamRequestMess, (player, m) -> {
            boolean deleted = teams(player).remove(m.getDeletePVPTeamRequestMessage().getTeamId()) != null;
            world.send(player, World.message(Type.DeletePVPTeamResponseMess).setDeletePVPTeamResponseMessage(NetworkMessage.DeletePVPTeamResponseMessage.newBuilder()
                    .setSuccess(deleted).setErrorCode(deleted ? 0 : PVPTeamDataError.DELETE_PVP_TEAM_FAIL.getId()).addAllPvpTeams(teamData(player))));
        });
        // The stand-in bans nothing, in any tier.
        world.on(NetworkMessageV2.Type.BannedDataForTierRequestMess, (player, m) -> world.send(player,
                World.message(NetworkMessageV2.Type.BannedDataForTierResponseMess).setBannedDataForTierResponseMessage(
                        NetworkMessageV2.BannedDataForTierResponseMessage.newBuilder().setTierId(m.getBannedDataForTierRequestMessage().getTierId()))));
        world.on(Type.Ranked_Pvp_Request, this::queue);
        world.on(Type.CancelRankedQueueRequestMess, (player, m) -> world.send(player, World.message(Type.CancelRankedQueueResponseMess)
                .setCancelRankedQueueResponseMessage(NetworkMessage.CancelRankedQueueResponseMessage.newBuilder()
                        .setSuccess(queue.removeIf(q -> q.player == player)))));
    }

    /**
     * Tiers and battle types from the project's enums, no clauses or bans; the rewards summary of
     * each tier and date range from the ladder_reward rows of economy.csv.
     */
    private NetworkMessage.LadderInitMessage ladderInit() {
        NetworkMessage.RankedFeatures.Builder features = NetworkMessage.RankedFeatures.newBuilder()
                .setCasualsEnabled(true).setPvpTeamEnabled(true);
        NetworkMessage.LadderInitMessage.Builder init = NetworkMessage.LadderInitMessage.newBuilder();
        for (BattleTier tier : BattleTier.values()) {
            features.addEnabledTiers(tier.getId());
            init.addClausesByTier(NetworkMessage.LadderInitMessage.ClausesByTier.newBuilder().setTierId(tier.getId()));
            NetworkMessage.LadderInitMessage.RankedDateRangeBasedRewardSummaryByTierMessage.Builder rewards =
                    NetworkMessage.LadderInitMessage.RankedDateRangeBasedRewardSummaryByTierMessage.newBuilder().setTierId(tier.getId());
            for (LadderDateRange range : LadderDateRange.values()) {
                rewards.addRankedDateRangeBasedRewardSummaryMessage(rewardSummary(tier, range));
            }
            init.addRankedDateRangeBasedRewardSummaryByTierMessage(rewards);
        }
        return init.setRankedFeatures(features).build();
    }

    /** The ladder_reward rows of that tier and date range: tier, range, best rank, worst rank (0: taking part), item, quantity. */
    private static NetworkMessage.RankedDateRangeBasedRewardSummaryMessage rewardSummary(BattleTier tier, LadderDateRange range) {
        NetworkMessage.RankedDateRangeBasedRewardSummaryMessage.Builder summary =
                NetworkMessage.RankedDateRangeBasedRewardSummaryMessage.newBuilder().setDateRange(range.getId());
        for (int[] row : EconomyData.rows("ladder_reward")) {
            if (row[0] != tier.getId() || row[1] != range.getId()) {
                continue;
            }
            NetworkMessage.RankedRewardSummaryData reward = NetworkMessage.RankedRewardSummaryData.newBuilder()
                    .setItemId(row[4]).setItemQuantity(row[5]).build();
            if (row[2] == 0) {
                summary.addParticipationData(reward);
            } else {
                summary.addRankedRewardSummaryByRanks(NetworkMessage.RankedRewardSummaryByRanks.newBuilder()
                        .setRankLower(row[2]).setRankUpper(row[3]).addRankedRewardSummaryData(reward));
            }
        }
        return summary.build();
    }

    private Map<Long, Team> teams(Player player) {
        return teams.computeIfAbsent(player.id, id -> new LinkedHashMap<>());
    }

    private OurPokemonMessage.Builder pokemon(Player player, long pokemonId) {
        return player.party.stream().filter(p -> p.getId() == pokemonId).findFirst().orElse(null);
    }

    private boolean valid(Player player, Team team) {
        return team.pokemonIds.stream().allMatch(id -> pokemon(player, id) != null);
    }

    private PVPTeamDataError saveTeam(Player player, Long teamId, String name, int tierId,
                                      List<NetworkMessage.PVPTeamPokemonWithBoxNumber> pokemon) {
        List<Integer> ids = pokemon.stream().map(NetworkMessage.PVPTeamPokemonWithBoxNumber::getPokemonId).collect(Collectors.toList());
        if (name.isBlank()) {
            return PVPTeamDataError.TEAM_NAME_EMPTY;
        } else if (name.length() > MAX_TEAM_NAME) {
            return PVPTeamDataError.TEAM_NAME_TOO_LONG;
        } else if (ids.isEmpty() || ids.size() > 6) {
            return PVPTeamDataError.INVALID_PVP_TEAM_SIZE;
        } else if (java.util.Arrays.stream(BattleTier.values()).noneMatch(t -> t.getId() == tierId)) {
            return PVPTeamDataError.INVALID_BATTLE_TIER;
        } else if (ids.stream().anyMatch(id -> pokemon(player, id) == null)) {
            return PVPTeamDataError.POKEMON_NOT_AVAILABLE;
        } else if (teams(player).values().stream().anyMatch(t -> !Objects.equals(t.id, teamId) && t.name.equals(name) && t.tierId == tierId)) {
            return PVPTeamDataError.REPEATING_TEAM_NAME_AND_BATTLE_TIER;
        }
        long id = teamId != null ? teamId : nextTeamId++;
        teams(player).put(id, new Team(id, name, tierId, ids));
        return null;
    }

    private NetworkMessage.BoxPokemonDetailMessage boxView(OurPokemonMessage.Builder p) {
        NetworkMessage.BoxPokemonDetailMessage.Builder box = NetworkMessage.BoxPokemonDetailMessage.newBuilder()
                .setId((int) p.getId()).setPokedexNum(p.getPokedexNum()).setLevel(p.getLevel()).setAbility(p.getAbility())
                .setNature(p.getNature()).setGender(p.getGender()).setShiny(p.getIsShiny()).setAlpha(p.getIsAlpha())
                .setRarityId(p.getRarityId()).setCaughtRegionId(p.getCaughtRegionId())
                .setIvPotionsUsed(p.getIvPotionsUsed()).setIvRandomizersUsed(p.getIvRandomizersUsed()).setCanWithdraw(false);
        if (p.getHoldItemId() >= 0) {
            box.setItemId(p.getHoldItemId()); // an item id is set only for a held item (-1: none), as BoxArea does
        }
        if (p.hasPokemonStats()) {
            box.setPokemonStats(p.getPokemonStats());
        }
        if (p.hasPokemonSkillData()) {
            box.setPokemonSkillData(p.getPokemonSkillData());
        }
        for (NetworkMessage.PokemonMoveMessage move : p.getMovesList()) {
            box.addMoves(NetworkMessage.PokemonSummaryMoveData.newBuilder().setMoveName(move.getName()).setPp(move.getPp()));
        }
        return box.build();
    }

    private NetworkMessage.PVPTeamData teamData(Player player, Team team) {
        NetworkMessage.PVPTeamData.Builder data = NetworkMessage.PVPTeamData.newBuilder()
                .setId(team.id).setName(team.name).setTierId(team.tierId);
        team.pokemonIds.stream().map(id -> pokemon(player, id)).filter(Objects::nonNull).forEach(p -> data.addPokemons(boxView(p)));
        return data.build();
    }

    private List<NetworkMessage.PVPTeamData> teamData(Player player) {
        return teams(player).values().stream().map(team -> teamData(player, team)).collect(Collectors.toList());
    }

    private NetworkMessage.LadderDialogGetPVPTeamForSelectResponseMessage teamsForSelect(Player player) {
        NetworkMessage.LadderDialogGetPVPTeamForSelectResponseMessage.Builder response = NetworkMessage.LadderDialogGetPVPTeamForSelectResponseMessage.newBuilder();
        for (Team team : teams(player).values()) {
            NetworkMessage.PlayerPVPTeamForSelectBox.Builder select = NetworkMessage.PlayerPVPTeamForSelectBox.newBuilder()
                    .setTeamId(team.id).setName(team.name).setTierId(team.tierId).setValid(valid(player, team));
            team.pokemonIds.stream().map(id -> pokemon(player, id)).filter(Objects::nonNull).forEach(p ->
                    select.addTeamData(NetworkMessage.PlayerPVPTeamPokemonBasicData.newBuilder().setPokedexNum(p.getPokedexNum())));
            response.addPvpTeamList(select);
        }
        return response.build();
    }

    /** The party is the one box the team picker shows. */
    private void box(Player player, NetworkMessage message) {
        NetworkMessage.GetAllBoxPokemonsForPVPTeamRequestMessage request = message.getGetAllBoxPokemonsForPVPTeamRequestMessage();
        NetworkMessage.BoxInitMessage.Builder box = NetworkMessage.BoxInitMessage.newBuilder().setBoxNumber(1).setName("Party")
                .setHasSpaceInBox(false)
                .addPlayerBoxMetaDataList(NetworkMessage.PlayerBoxMetaData.newBuilder().setBoxIndex(1).setBoxName("Party"));
        player.party.forEach(p -> box.addBoxPokemons(boxView(p)));
        NetworkMessage.GetAllBoxPokemonsForPVPTeamResponseMessage.Builder response = NetworkMessage.GetAllBoxPokemonsForPVPTeamResponseMessage.newBuilder()
                .setBoxInitMessage(box).setMode(request.getMode());
        Team team = teams(player).get(request.getTeamId());
        if (request.getMode() == NetworkMessage.GetAllBoxPokemonForPVPTeamMode.GetAllBoxPokemonForPVPTeamEdit && team != null) {
            response.setPvpTeamToBeChangedData(teamData(player, team));
        }
        world.send(player, World.message(Type.GetAllBoxPokemonsForPVPTeamResponseMess).setGetAllBoxPokemonsForPVPTeamResponseMessage(response));
    }

    private void queue(Player player, NetworkMessage message) {
        NetworkMessage.RankedPvpRequestMessage request = message.getRankedPvpRequestMessage();
        if (queue.stream().anyMatch(q -> q.player == player) || matches.containsKey(player.id)) {
            world.send(player, World.message(Type.Already_Looking_For_Ranked));
            return;
        }
        if (request.hasPvpTeamId()) {
            Team team = teams(player).get(request.getPvpTeamId());
            if (team == null || team.tierId != request.getTierId() || !valid(player, team)) {
                world.send(player, World.message(Type.Ranked_Invalid_Team).setInvalidRankedTeam(NetworkMessage.InvalidRankedTeam.newBuilder()));
                return;
            }
        }
        Queued opponent = queue.stream().filter(q -> q.tierId == request.getTierId() && q.battleType == request.getBattleType())
                .findFirst().orElse(null);
        if (opponent == null) {
            Queued queued = new Queued(player, request.getTierId(), request.getBattleType());
            queue.add(queued);
            long seconds = Long.parseLong(world.settings.getProperty("ranked.queue.seconds", "30"));
            player.channel.eventLoop().schedule(() -> {
                synchronized (world) {
                    if (queue.remove(queued)) {
                        world.send(player, World.message(Type.Ranked_Pvp_Not_Found));
                    }
                }
            }, seconds, TimeUnit.SECONDS);
            return;
        }
        queue.remove(opponent);
        long[] match = {request.getTierId(), System.currentTimeMillis(), request.getBattleType()};
        matches.put(player.id, match);
        matches.put(opponent.player.id, match);
        world.send(opponent.player, World.message(Type.Ranked_Pvp_Found));
        world.send(player, World.message(Type.Ranked_Pvp_Found));
        onRankedMatch.accept(opponent.player, player);
    }

    /**
     * Ends the ranked match of these two players (from the battles area, when their PvP battle
     * ends): kept in the battle history, and the winner told its victory, the loser its loss. A
     * ranked battle counts one ladder point won or lost; a casual one none.
     */
    public void rankedBattleOver(Player winner, Player loser) {
        long[] match = matches.get(winner.id);
        if (match == null || match != matches.get(loser.id)) {
            return;
        }
        matches.remove(winner.id);
        matches.remove(loser.id);
        int tierId = (int) match[0];
        boolean ranked = match[2] == RankedBattleType.RANKED.getId();
        long now = System.currentTimeMillis();
        battles.add(new Battle(now, now - match[1], tierId, ranked, winner, loser, used(winner), used(loser)));
        int step = ranked ? 1 : 0;
        world.send(winner, World.message(Type.Ranked_Victory_Mess).setRankedBattleVictoryMessage(NetworkMessage.RankedBattleVictoryMessage.newBuilder()
                .setPointsToAdd(step).setTotalPoints(points(winner, tierId, 0))));
        world.send(loser, World.message(Type.Ranked_Loss_Mess).setRankedBattleLossMessage(NetworkMessage.RankedBattleLossMessage.newBuilder()
                .setPointsToDeduct(step).setTotalPoints(points(loser, tierId, 0))));
    }

    private List<Used> used(Player player) {
        return player.party.stream().map(p -> new Used(speciesName(p.getPokedexNum()), p.getAbility(),
                p.getHoldItemId() == 0 || !items.containsKey(p.getHoldItemId()) ? "" : items.get(p.getHoldItemId()).getName(),
                p.getNature())).collect(Collectors.toList());
    }

    private String speciesName(int pokedexNum) {
        PokemonData data = species.get(pokedexNum);
        return data == null ? String.valueOf(pokedexNum) : data.getName();
    }

    private List<Battle> battles(Integer tierId, long since) {
        return battles.stream().filter(b -> (tierId == null || b.tierId == tierId) && b.date >= since).collect(Collectors.toList());
    }

    /** Ranked points: one per ranked win, minus one per ranked loss, in that tier (any if null). */
    private int points(Player player, Integer tierId, long since) {
        int points = 0;
        for (Battle battle : battles(tierId, since)) {
            points += !battle.ranked ? 0 : battle.winner == player ? 1 : battle.loser == player ? -1 : 0;
        }
        return points;
    }

    private static long since(LadderDateRange range) {
        DateTime today = DateTime.now().withTimeAtStartOfDay();
        return switch (range) {
            case DAILY -> today.getMillis();
            case WEEKLY -> today.withDayOfWeek(1).getMillis();
            case MONTHLY -> today.withDayOfMonth(1).getMillis();
            case ALL_TIME -> 0;
        };
    }

    private void leaderboard(Player player, NetworkMessage message) {
        NetworkMessage.LadderLeaderboardRequestMessage request = message.getLadderLeaderboardRequestMessage();
        List<Battle> inRange = battles(request.getTierId(), since(LadderDateRange.get(request.getDateRangeId())));
        Map<Player, int[]> records = new LinkedHashMap<>(); // victories, losses, win streak, loss streak
        for (Battle battle : inRange) {
            if (!battle.ranked) {
                continue;
            }
            int[] won = records.computeIfAbsent(battle.winner, p -> new int[4]);
            won[0]++;
            won[2]++;
            won[3] = 0;
            int[] lost = records.computeIfAbsent(battle.loser, p -> new int[4]);
            lost[1]++;
            lost[3]++;
            lost[2] = 0;
        }
        NetworkMessage.LadderLeaderboardResponseMessage.Builder response = NetworkMessage.LadderLeaderboardResponseMessage.newBuilder();
        records.entrySet().stream().sorted(Comparator.comparingInt((Map.Entry<Player, int[]> e) -> e.getValue()[1] - e.getValue()[0]))
                .forEach(e -> response.addRankedLadderPlayerInfos(NetworkMessage.RankedLadderPlayerInfo.newBuilder()
                        .setUsername(e.getKey().name).setVictories(e.getValue()[0]).setLoss(e.getValue()[1])
                        .setWinStreak(e.getValue()[2]).setPoints(e.getValue()[0] - e.getValue()[1])));
        int[] ours = records.getOrDefault(player, new int[4]);
        response.setOurPlayerInfo(NetworkMessage.RankedOurPlayerInfo.newBuilder().setVictories(ours[0]).setLoss(ours[1])
                .setWinStreak(ours[2]).setLossStreak(ours[3]).setPoints(ours[0] - ours[1]));
        world.send(player, World.message(Type.LadderLeaderboardResponseMess).setLadderLeaderboardResponseMessage(response));
    }

    private void usage(Player player, NetworkMessage message) {
        NetworkMessage.CompetitivePokemonUsageDataRequestMessage request = message.getCompetitivePokemonUsageDataRequestMessage();
        List<Battle> inTier = battles(request.getTierId(), 0);
        Map<Used, int[]> used = new LinkedHashMap<>(); // times used, wins
        for (Battle battle : inTier) {
            for (int side = 0; side < 2; side++) {
                for (Used u : side == 0 ? battle.winnerTeam : battle.loserTeam) {
                    Used key = request.getIgnoreItems() ? new Used(u.name, "", "", "") : u;
                    int[] count = used.computeIfAbsent(key, k -> new int[2]);
                    count[0]++;
                    count[1] += side == 0 ? 1 : 0;
                }
            }
        }
        int teamsUsed = inTier.size() * 2;
        NetworkMessage.CompetitivePokemonUsageDataResponseMessage.Builder response = NetworkMessage.CompetitivePokemonUsageDataResponseMessage.newBuilder();
        used.entrySet().stream()
                .filter(e -> e.getKey().name.toLowerCase().contains(request.getNameToSearch().toLowerCase()))
                .sorted(Comparator.comparingInt((Map.Entry<Used, int[]> e) -> -e.getValue()[0]))
                .forEach(e -> response.addStats(NetworkMessage.CompetitivePokemonUsageStat.newBuilder()
                        .setName(e.getKey().name).setAbility(e.getKey().ability).setItem(e.getKey().item).setNature(e.getKey().nature)
                        .setTimesUsed(e.getValue()[0]).setUsagePercent(e.getValue()[0] * 100 / teamsUsed)
                        .setWinPercent(e.getValue()[1] * 100 / e.getValue()[0])));
        world.send(player, World.message(Type.CompetitivePokemonUsageDataResponseMess).setCompetitivePokemonUsageDataResponseMessage(response));
    }

    private void history(Player player, NetworkMessage message) {
        NetworkMessage.BattleHistoryRequestMessage request = message.getBattleHistoryRequestMessage();
        NetworkMessage.BattleHistoryResponseMessage.Builder response = NetworkMessage.BattleHistoryResponseMessage.newBuilder();
        for (Battle battle : battles(request.getTierId(), 0)) {
            if (battle.winner != player && battle.loser != player) {
                continue;
            }
            boolean won = battle.winner == player;
            response.addBattleHistories(NetworkMessage.BattleHistory.newBuilder().setDate(battle.date).setDurationMillis(battle.durationMillis)
                    .setOpponentName((won ? battle.loser : battle.winner).name).setLoserName(battle.loser.name)
                    .setOurParty(names(won ? battle.winnerTeam : battle.loserTeam))
                    .setOpponentParty(names(won ? battle.loserTeam : battle.winnerTeam)));
        }
        world.send(player, World.message(Type.BattleHistoryResponseMess).setBattleHistoryResponseMessage(response));
    }

    private static String names(List<Used> team) {
        return team.stream().map(Used::name).collect(Collectors.joining(", ", "[", "]"));
    }
}
