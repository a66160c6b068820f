/*
 * Stand-in for the game server's record of the species each player has seen and caught (the
 * server is not part of this project), which the world map and the Pokédex mark: all of them at
 * login (AllSeenAndCaughtPokemonMess), a species met in battle for the first time
 * (NewSeenPokemonMess) and one caught for the first time, with a ball or fishing
 * (NewCaughtPokemonMess). A new account has seen and caught its starters.
 */
package com.jalvera.standin;

import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Type;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

final class PokedexArea {
    private final World world;
    final Map<Integer, Set<Integer>> seen = new HashMap<>();
    final Map<Integer, Set<Integer>> caught = new HashMap<>();

    PokedexArea(World world) {
        this.world = world;
        world.onCreate(player -> player.party.forEach(pokemon -> {
            of(seen, player).add(pokemon.getPokedexNum());
            of(caught, player).add(pokemon.getPokedexNum());
        }));
        world.onLogin(player -> world.send(player, World.message(Type.AllSeenAndCaughtPokemonMess).setAllSeenPokemonMessage(
                NetworkMessage.AllSeenPokemonMessage.newBuilder().addAllSeenPokedexNumbers(of(seen, player))
                        .addAllCaughtPokedexNumbers(of(caught, player)))));
    }

    static Set<Integer> of(Map<Integer, Set<Integer>> species, Player player) {
        return species.computeIfAbsent(player.id, id -> new TreeSet<>());
    }

    void seen(Player player, int species) {
        if (of(seen, player).add(species)) {
            world.send(player, World.message(Type.NewSeenPokemonMess).setNewSeenPokemonMessage(
                    NetworkMessage.NewSeenPokemonMessage.newBuilder().setPokedexNumber(species)));
        }
    }

    void caught(Player player, int species) {
        seen(player, species);
        if (of(caught, player).add(species)) {
            world.send(player, World.message(Type.NewCaughtPokemonMess).setNewCaughtPokemonMessage(
                    NetworkMessage.NewCaughtPokemonMessage.newBuilder().setPokedexNumber(species)));
        }
    }
}
