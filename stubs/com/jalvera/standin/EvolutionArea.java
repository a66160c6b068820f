/*
 * Stand-in for the game server's experience, level-ups, move learning and evolution (the server is
 * not part of this project). Experience a battle gives is added to the party Pokémon; each level it
 * reaches offers the moves the project's learnset gives at that level (Lev_Up_Mess), and a level in
 * the range of the project's level-up evolution data offers the evolution (EvolutionPossibleMess).
 * Learning, ignoring, evolving and forgetting are answered for what was offered; the Pokédex
 * Evolutions tab gets the same level-up evolution data.
 */
package com.jalvera.standin;

import com.google.gson.Gson;
import com.jalvera.common.data.LevelupEvolutionData;
import com.jalvera.common.data.PBOPokemonDataLoader;
import com.jalvera.common.data.PokemonData;
import com.jalvera.common.data.ShowdownMoveData;
import com.jalvera.common.data.ShowdownMoveDataProvider;
import com.jalvera.common.data.StatType;
import com.jalvera.common.events.EventType;
import com.jalvera.common.moves.MoveLearnViolation;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.OurPokemonMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Type;
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2;
import com.jalvera.common.utils.CSVKt;
import com.jalvera.common.utils.Weather;
import com.jalvera.game.client.entity.player.Gender;
import com.jalvera.game.client.ui.dialogs.clock.TimeOfDay;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Unit;

final class EvolutionArea {
    private final World world;
    final Map<Integer, PokemonData> species;
    final Map<Integer, ShowdownMoveData> moves;
    private final Map<String, ShowdownMoveData> movesByName = new HashMap<>();
    private final Map<Integer, List<LevelupEvolutionData>> evolutions = new HashMap<>();
    /** Per Pokémon id, the moves offered by a level-up or evolution and not yet learnt or ignored. */
    private final Map<Long, Set<String>> offeredMoves = new HashMap<>();
    /** Per Pokémon id, the species an offered evolution leads to. */
    private final Map<Long, Integer> offeredEvolutions = new HashMap<>();
    /** Per Pokémon id and offered move, or Pokémon id alone for its evolution: what taking the offer spends (the TM, the stone). */
    private final Map<String, Runnable> spentWhenTaken = new HashMap<>();
    /** Told a move a Pokémon lost to a learnt one, or an offered move it ignored, with the client's move-bank choice. */
    MoveLeft onMoveLeft = (player, pokemon, move, action, bankMoveToReplace) -> { };

    interface MoveLeft {
        void accept(Player player, OurPokemonMessage.Builder pokemon, String move, NetworkMessage.MoveBankUpdateAction action, String bankMoveToReplace);
    }

    EvolutionArea(World world) {
        this.world = world;
        try {
            species = new PBOPokemonDataLoader(new Gson()).get();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        moves = new ShowdownMoveDataProvider(new Gson()).get();
        moves.values().forEach(move -> movesByName.put(move.getName(), move));
        CSVKt.loadCSVWithHeaders("pokedex/levelup_evolutions.csv", row -> {
            evolutions.computeIfAbsent(Integer.parseInt(row.get("Pokedex Number")), n -> new ArrayList<>())
                    .add(new LevelupEvolutionData(Integer.parseInt(row.get("Evolution")), Integer.parseInt(row.get("Min Level")),
                            Integer.parseInt(row.get("Max Level")), null, null, null));
            return Unit.INSTANCE;
        });
        world.on(Type.Move_Learn_Req_Mess, this::learn);
        world.on(Type.IgnoreLearnableMoveMess, this::ignore);
        world.on(Type.Poke_Evo_Req_Mess, this::evolve);
        world.on(Type.Forget_Evolution_Req_Mess, this::forget);
        world.on(NetworkMessageV2.Type.PokemonEvolutionsRequestMess, this::pokedexEvolutions);
    }

    /** The Pokédex Evolutions tab: the species' level-up evolutions of the same data, at any time, weather or gender. */
    private void pokedexEvolutions(Player player, NetworkMessageV2 message) {
        int pokedexNumber = message.getPokemonEvolutionsRequestMessage().getPokedexNumber();
        NetworkMessageV2.PokemonEvolutionsResponseMessage.Builder response =
                NetworkMessageV2.PokemonEvolutionsResponseMessage.newBuilder().setPokedexNumber(pokedexNumber);
        for (LevelupEvolutionData evolution : evolutions.getOrDefault(pokedexNumber, List.of())) {
            response.addPokemonEvolutionDetails(NetworkMessageV2.PokemonEvolutionDetails.newBuilder()
                    .setEvolutionPokedexNum(evolution.getPokedexNumberOfEvo()).setEvolutionType(NetworkMessageV2.EvolutionType.LEVEL_UP)
                    .setMinimumLevel(evolution.getMinLevel()).setEventId(EventType.NONE.ordinal())
                    .setTimeOfTheDay(TimeOfDay.ALL.ordinal()).setWeatherId(Weather.NONE.getId()).setGenderId(Gender.ALL.ordinal()));
        }
        world.send(player, World.message(NetworkMessageV2.Type.PokemonEvolutionsResponseMess).setPokemonEvolutionsResponseMessage(response));
    }

    /** Max HP as the client works it out: the species' base HP, the Pokémon's IVs, EVs and level. */
    int maxHp(OurPokemonMessage.Builder pokemon) {
        int hp = StatType.BASE_HP.ordinal();
        int iv = pokemon.getPokemonStats().getIvsList().stream().filter(v -> v.getStatNum() == hp).mapToInt(NetworkMessage.PokemonStatValue::getStat).sum();
        int ev = pokemon.getPokemonStats().getEvsList().stream().filter(v -> v.getStatNum() == hp).mapToInt(NetworkMessage.PokemonStatValue::getStat).sum();
        return StatType.BASE_HP.getBattleStat(species.get(pokemon.getPokedexNum()).getStats().get(StatType.BASE_HP), ev, iv,
                pokemon.getLevel(), pokemon.getNature());
    }

    ShowdownMoveData move(String name) {
        return movesByName.get(name);
    }

    NetworkMessage.PokemonMoveMessage moveMessage(ShowdownMoveData move, int slot) {
        return NetworkMessage.PokemonMoveMessage.newBuilder().setMoveId(move.getAutoId()).setName(move.getName())
                .setPp(move.getPp()).setMaxpPp(move.getPp()).setSlotNum(slot).build();
    }

    /**
     * Adds the experience (Exp_Gain_Mess); each time it reaches expForNextLevel the Pokémon goes
     * up a level (Lev_Up_Mess with the learnset's moves of that level it does not know), and a level an
     * evolution of the project's data allows is offered (EvolutionPossibleMess). The next level
     * needs the experience of the session's plain cubic curve, (level + 1)^3 - level^3.
     */
    void gainExp(Player player, OurPokemonMessage.Builder pokemon, int exp) {
        world.send(player, World.message(Type.Exp_Gain_Mess).setExpGainedMessage(NetworkMessage.ExpGainedMessage.newBuilder()
                .setExp(exp).setPartyNum(pokemon.getSlotNum())));
        pokemon.setExp(pokemon.getExp() + exp);
        while (pokemon.getExpForNextLevel() > 0 && pokemon.getExp() >= pokemon.getExpForNextLevel() && pokemon.getLevel() < 100) {
            int before = maxHp(pokemon);
            pokemon.setExp(pokemon.getExp() - pokemon.getExpForNextLevel()).setLevel(pokemon.getLevel() + 1)
                    .setExpForNextLevel(expForNextLevel(pokemon.getLevel() + 1));
            pokemon.setCurrentHp(pokemon.getCurrentHp() + maxHp(pokemon) - before);
            // Each level brings a skill point for the skill tree.
            pokemon.getPokemonSkillDataBuilder().setSkillPoint(pokemon.getPokemonSkillData().getSkillPoint() + 1);
            Set<String> known = known(pokemon);
            List<String> learnable = new ArrayList<>();
            for (String move : species.get(pokemon.getPokedexNum()).getLevelUpMoves(pokemon.getLevel())) {
                if (!known.contains(move) && movesByName.containsKey(move)) {
                    learnable.add(move);
                }
            }
            offeredMoves.computeIfAbsent(pokemon.getId(), id -> new HashSet<>()).addAll(learnable);
            world.send(player, World.message(Type.Lev_Up_Mess).setLevelUpMessage(NetworkMessage.LevelUpMessage.newBuilder()
                    .setPokemonId(pokemon.getId()).setLevel(pokemon.getLevel()).setCurrExp(pokemon.getExp())
                    .setExpForNextLevel(pokemon.getExpForNextLevel()).addAllLevelupMoves(learnable)));
            for (LevelupEvolutionData evolution : evolutions.getOrDefault(pokemon.getPokedexNum(), List.of())) {
                if (pokemon.getLevel() >= evolution.getMinLevel() && pokemon.getLevel() <= evolution.getMaxLevel()
                        && !offeredEvolutions.containsKey(pokemon.getId())) {
                    offeredEvolutions.put(pokemon.getId(), evolution.getPokedexNumberOfEvo());
                    world.send(player, World.message(Type.EvolutionPossibleMess).setEvolutionPossibleMessage(
                            NetworkMessage.EvolutionPossibleMessage.newBuilder().setDatabaseId(pokemon.getId())
                                    .setEvolutionPokedexNumber(evolution.getPokedexNumberOfEvo())));
                }
            }
        }
    }

    /** A move offered to learn by other means (a TM), learnt or ignored as a level-up's; learning it spends what offered it. */
    void offerMove(long pokemonId, String move, Runnable spend) {
        offeredMoves.computeIfAbsent(pokemonId, id -> new HashSet<>()).add(move);
        spentWhenTaken.put(pokemonId + move, spend);
    }

    /** An evolution offered by other means (a stone), evolved or forgotten as a level-up's; evolving spends what offered it. */
    void offerEvolution(long pokemonId, int into, Runnable spend) {
        offeredEvolutions.put(pokemonId, into);
        spentWhenTaken.put(String.valueOf(pokemonId), spend);
    }

    static int expForNextLevel(int level) {
        return (level + 1) * (level + 1) * (level + 1) - level * level * level;
    }

    private static Set<String> known(OurPokemonMessage.Builder pokemon) {
        Set<String> known = new HashSet<>();
        pokemon.getMovesList().forEach(move -> known.add(move.getName()));
        return known;
    }

    private static OurPokemonMessage.Builder bySlot(Player player, int slot) {
        return player.party.stream().filter(p -> p.getSlotNum() == slot).findFirst().orElse(null);
    }

    private static OurPokemonMessage.Builder byId(Player player, long id) {
        return player.party.stream().filter(p -> p.getId() == id).findFirst().orElse(null);
    }

    private void learn(Player player, NetworkMessage message) {
        NetworkMessage.MoveLearnRequestMessage request = message.getMoveLearnRequestMessage();
        OurPokemonMessage.Builder pokemon = bySlot(player, request.getPartyNum());
        MoveLearnViolation violation = null;
        if (pokemon == null || request.getSlotNum() < 0 || request.getSlotNum() > 3) {
            violation = MoveLearnViolation.INVALID_POKEMON_SLOT;
        } else if (known(pokemon).contains(request.getMoveName())) {
            violation = MoveLearnViolation.MOVE_EXISTS;
        } else if (!offeredMoves.getOrDefault(pokemon.getId(), Set.of()).contains(request.getMoveName())) {
            violation = MoveLearnViolation.INVALID_MOVE_INPUT;
        }
        if (violation != null) {
            world.send(player, World.message(Type.Move_Learn_Req_Rej_Mess).setMoveLearnRequestRejectMessage(
                    NetworkMessage.MoveLearnRequestRejectMessage.newBuilder().setErrorCode(violation.getErrorCode())
                            .setPokemonId(pokemon == null ? 0 : pokemon.getId())));
            return;
        }
        offeredMoves.get(pokemon.getId()).remove(request.getMoveName());
        spentWhenTaken.computeIfPresent(pokemon.getId() + request.getMoveName(), (offer, spend) -> { spend.run(); return null; });
        NetworkMessage.PokemonMoveMessage learnt = moveMessage(move(request.getMoveName()), request.getSlotNum());
        int index = -1;
        for (int i = 0; i < pokemon.getMovesCount(); i++) {
            if (pokemon.getMoves(i).getSlotNum() == request.getSlotNum()) {
                index = i;
            }
        }
        String replaced = index >= 0 ? pokemon.getMoves(index).getName() : null;
        if (index >= 0) {
            pokemon.setMoves(index, learnt);
        } else {
            pokemon.addMoves(learnt);
        }
        world.send(player, World.message(Type.Move_Learn_Req_Acc_Mess).setMoveLearnRequestAcceptMessage(
                NetworkMessage.MoveLearnRequestAcceptMessage.newBuilder().setMove(learnt).setPartyNum(pokemon.getSlotNum())));
        if (replaced != null) {
            onMoveLeft.accept(player, pokemon, replaced, request.getMoveBankUpdateAction(), request.getMoveBankMoveToReplace());
        }
    }

    /** A move offered outside a level-up (the move tutor's), which Move_Learn_Req_Mess may then learn. */
    void offer(long pokemonId, String move) {
        offeredMoves.computeIfAbsent(pokemonId, id -> new HashSet<>()).add(move);
    }

    private void ignore(Player player, NetworkMessage message) {
        NetworkMessage.IgnoreLearnableMoveMessage request = message.getIgnoreLearnableMoveMessage();
        boolean offered = offeredMoves.getOrDefault(request.getPokemonId(), new HashSet<>()).remove(request.getMoveName());
        spentWhenTaken.remove(request.getPokemonId() + request.getMoveName());
        world.send(player, World.message(Type.IgnoreLearnableMoveRequestResponseMess).setIgnoreLearnableMoveRequestResponseMessage(
                NetworkMessage.IgnoreLearnableMoveRequestResponseMessage.newBuilder().setPokemonId(request.getPokemonId())));
        if (offered && byId(player, request.getPokemonId()) != null) {
            onMoveLeft.accept(player, byId(player, request.getPokemonId()), request.getMoveName(), request.getMoveBankUpdateAction(),
                    request.getMoveBankMoveToReplace());
        }
    }

    /** The offered evolution: the Pokémon becomes the new species, keeping the HP it had lost. */
    private void evolve(Player player, NetworkMessage message) {
        OurPokemonMessage.Builder pokemon = bySlot(player, message.getPokemonEvolveRequestMessage().getPartyNum());
        Integer into = pokemon == null ? null : offeredEvolutions.remove(pokemon.getId());
        if (into == null) {
            world.send(player, World.message(Type.EvolutionRequestFailureMess).setEvolutionRequestFailureMessage(
                    NetworkMessage.EvolutionRequestFailureMessage.newBuilder().setPokemonId(pokemon == null ? 0 : pokemon.getId())));
            return;
        }
        spentWhenTaken.computeIfPresent(String.valueOf(pokemon.getId()), (offer, spend) -> { spend.run(); return null; });
        int lost = maxHp(pokemon) - pokemon.getCurrentHp();
        pokemon.setPokedexNum(into);
        pokemon.setCurrentHp(Math.max(0, maxHp(pokemon) - lost));
        Set<String> known = known(pokemon);
        List<String> learnable = new ArrayList<>();
        for (String move : species.get(into).getEvoMoves()) {
            if (!known.contains(move) && movesByName.containsKey(move)) {
                learnable.add(move);
            }
        }
        offeredMoves.computeIfAbsent(pokemon.getId(), id -> new HashSet<>()).addAll(learnable);
        world.send(player, World.message(Type.Poke_Evo_Succ_Mess).setPokemonEvolveSuccessMessage(
                NetworkMessage.PokemonEvolveSuccessMessage.newBuilder().setPokemon(pokemon).addAllLearnableMovesOnEvolution(learnable)));
        world.partyChanged(player);
    }

    private void forget(Player player, NetworkMessage message) {
        long id = message.getForgetEvolutionMessage().getPokemonId();
        boolean forgotten = byId(player, id) != null && offeredEvolutions.remove(id) != null;
        spentWhenTaken.remove(String.valueOf(id));
        world.send(player, World.message(Type.Forget_Evolution_Res_Mess).setForgetEvolutionResultMessage(
                NetworkMessage.ForgetEvolutionResultMessage.newBuilder().setPokemonId(id).setResult(forgotten)));
    }
}
