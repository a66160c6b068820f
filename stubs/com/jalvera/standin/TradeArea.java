/*
 * Stand-in for the game server's player-to-player trade (the server is not part of this project):
 * the trade request from the pie menu on another player (the other accepts by asking back), the
 * trade window's offers of Pokémon, items and cash, lock and commit, and the exchange of the two
 * players' party, bag and money. Completed trades are kept in a log for the run (tradesOf).
 */
package com.jalvera.standin;

import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.TradeActionResponseMessage.TradeActionResultType;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.TradeActionType;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.TradeItemType;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.TradeResultMessage.TradeResultType;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Type;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class TradeArea {
    /** The most Pokémon a party holds, as the client's trade house dialog counts them (MAX_PARTY_SIZE). */
    static final int PARTY_SIZE = 6;

    /**
     * One thing that changed hands in a completed trade: quantity is the cash for TR_CASH, the
     * count for TR_ITEM (itemId) and 1 for TR_POKEMON (pokemon, as it was when it moved).
     */
    public record Moved(long epochMillis, String sender, String receiver, TradeItemType type, int quantity,
                        int itemId, NetworkMessage.OurPokemonMessage pokemon) {
    }

    private final World world;
    /** Open requests: who asked to whom, by id. */
    private final Map<Integer, Integer> asked = new HashMap<>();
    private final Map<Integer, Side> trading = new HashMap<>();
    private final List<Moved> log = new ArrayList<>();

    public TradeArea(World world) {
        this.world = world;
        world.on(Type.Req_Mess, this::request);
        world.on(Type.Trade_Action_Mess, this::action);
        world.onLogout(player -> {
            asked.remove(player.id);
            Side side = trading.get(player.id);
            if (side != null) {
                end(side, TradeResultType.TR_CANCEL);
            }
        });
    }

    /** Every thing the named player sent or received in completed trades, oldest first. */
    public List<Moved> tradesOf(String playerName) {
        return log.stream().filter(m -> m.sender().equalsIgnoreCase(playerName) || m.receiver().equalsIgnoreCase(playerName))
                .toList();
    }

    /** One player's half of an open trade. */
    private static final class Side {
        final Player player;
        Side other;
        int cash;
        final Map<Integer, Integer> items = new LinkedHashMap<>();
        final List<Long> pokemon = new ArrayList<>();
        boolean locked;
        boolean committed;

        Side(Player player) {
            this.player = player;
        }
    }

    private void request(Player player, NetworkMessage message) {
        NetworkMessage.RequestMessage request = message.getRequestMessage();
        if (request.getRequestType() != NetworkMessage.RequestType.TRADE) {
            return;
        }
        Player other = world.player((int) request.getDatabaseId());
        if (other == null || other == player || trading.containsKey(player.id) || trading.containsKey(other.id)) {
            return;
        }
        if (Integer.valueOf(player.id).equals(asked.get(other.id))) {
            asked.remove(other.id);
            asked.remove(player.id);
            start(other, player);
        } else {
            asked.put(player.id, other.id);
            world.send(other, World.message(Type.Req_Mess).setRequestMessage(NetworkMessage.RequestMessage.newBuilder()
                    .setDatabaseId(player.id).setRequestType(NetworkMessage.RequestType.TRADE)));
        }
    }

    private void start(Player first, Player second) {
        Side a = new Side(first);
        Side b = new Side(second);
        a.other = b;
        b.other = a;
        trading.put(first.id, a);
        trading.put(second.id, b);
        init(a);
        init(b);
    }

    private void init(Side side) {
        NetworkMessage.TradeInitMessage.Builder init = NetworkMessage.TradeInitMessage.newBuilder()
                .setUsername(side.other.player.name)
                .setMaxPokemonAllowedToSelect(side.player.party.size())
                .setPokemonButtonDisabledReason("selected_max_pokemon");
        for (NetworkMessage.OurPokemonMessage.Builder pokemon : side.player.party) {
            init.addTradeInitPokemonDataMessage(NetworkMessage.TradeInitPokemonDataMessage.newBuilder()
                    .setDatabaseId(pokemon.getId()).setSelectable(true));
        }
        world.send(side.player, World.message(Type.Trade_Init_Mess).setTradeInitMessage(init));
    }

    private void action(Player player, NetworkMessage message) {
        Side side = trading.get(player.id);
        if (side == null) {
            return;
        }
        NetworkMessage.TradeActionMessage action = message.getTradeActionMessage();
        switch (action.getAction()) {
            case CANCEL -> end(side, TradeResultType.TR_CANCEL);
            case SELECT, UNDO -> {
                NetworkMessage.OpponentTradeActionMessage.Builder seen = change(side, action);
                answer(side, action, seen != null);
                if (seen != null) {
                    world.send(side.other.player, World.message(Type.Opp_Trade_Action_Mess).setOpponentTradeActionMessage(seen));
                }
            }
            case LOCK -> {
                boolean approved = !side.locked && (side.cash > 0 || !side.items.isEmpty() || !side.pokemon.isEmpty());
                side.locked |= approved;
                answer(side, action, approved);
                if (approved) {
                    world.send(side.other.player, World.message(Type.Opp_Trade_Action_Mess).setOpponentTradeActionMessage(
                            NetworkMessage.OpponentTradeActionMessage.newBuilder().setType(TradeActionType.LOCK)));
                    if (side.other.locked) {
                        world.send(player, World.message(Type.Trade_Ena_Commit_Mess));
                        world.send(side.other.player, World.message(Type.Trade_Ena_Commit_Mess));
                    }
                }
            }
            case COMMIT -> {
                if (side.locked && side.other.locked) {
                    side.committed = true;
                    if (side.other.committed) {
                        end(side, exchange(side, side.other) ? TradeResultType.TR_SUCCESS : TradeResultType.TR_FAILURE);
                    }
                }
            }
            default -> answer(side, action, false);
        }
    }

    private void answer(Side side, NetworkMessage.TradeActionMessage action, boolean approved) {
        world.send(side.player, World.message(Type.Trade_Action_Resp_Mess).setTradeActionResponseMessage(
                NetworkMessage.TradeActionResponseMessage.newBuilder().setOriginalRequest(action)
                        .setTradeActionResultType(approved ? TradeActionResultType.APPROVED : TradeActionResultType.CANCELLED)));
    }

    /** Applies a select or undo to the side's offer; what the other side sees, or null if refused. */
    private NetworkMessage.OpponentTradeActionMessage.Builder change(Side side, NetworkMessage.TradeActionMessage action) {
        if (side.locked) {
            return null;
        }
        NetworkMessage.TradeItemContainer container = action.getTradeItemContainer();
        boolean select = action.getAction() == TradeActionType.SELECT;
        NetworkMessage.OpponentTradeActionMessage.Builder seen = NetworkMessage.OpponentTradeActionMessage.newBuilder()
                .setType(action.getAction()).setTradeItemType(container.getItemType());
        Player player = side.player;
        switch (container.getItemType()) {
            case TR_CASH -> {
                if (select && (side.cash > 0 || container.getCash() <= 0 || container.getCash() > player.money)) {
                    return null;
                }
                side.cash = select ? container.getCash() : 0;
                seen.setCash(side.cash);
            }
            case TR_ITEM -> {
                int itemId = container.getTradeItemMessage().getItemId();
                int quantity = container.getTradeItemMessage().getQuantity();
                if (select) {
                    if (side.items.containsKey(itemId) || quantity <= 0 || quantity > player.bag.getOrDefault(itemId, 0)) {
                        return null;
                    }
                    side.items.put(itemId, quantity);
                    seen.setItem(container.getTradeItemMessage());
                } else if (side.items.remove(itemId) == null) {
                    return null;
                }
            }
            case TR_POKEMON -> {
                long id = container.getDatabaseId();
                NetworkMessage.OurPokemonMessage.Builder pokemon = pokemon(player, id);
                if (select) {
                    if (pokemon == null || side.pokemon.contains(id) || side.pokemon.size() >= player.party.size()) {
                        return null;
                    }
                    side.pokemon.add(id);
                    seen.setPokemon(pokemon);
                } else if (!side.pokemon.remove(id)) {
                    return null;
                }
            }
            default -> {
                return null;
            }
        }
        if (!select) {
            seen.setItemToRemove(container);
        }
        return seen;
    }

    /**
     * Moves both offers if both players still hold them and each party ends with one to six
     * Pokémon. Each player hears first what came in, then what went out, as the client's party
     * must not run empty in between.
     */
    private boolean exchange(Side a, Side b) {
        for (Side side : List.of(a, b)) {
            Player player = side.player;
            int partyAfter = player.party.size() - side.pokemon.size() + side.other.pokemon.size();
            if (side.cash > player.money
                    || side.items.entrySet().stream().anyMatch(e -> e.getValue() > player.bag.getOrDefault(e.getKey(), 0))
                    || side.pokemon.stream().anyMatch(id -> pokemon(player, id) == null)
                    || partyAfter < 1 || partyAfter > PARTY_SIZE) {
                return false;
            }
        }
        long now = System.currentTimeMillis();
        Map<Side, List<NetworkMessage.OurPokemonMessage.Builder>> given = new HashMap<>();
        for (Side side : List.of(a, b)) {
            given.put(side, side.pokemon.stream().map(id -> pokemon(side.player, id)).toList());
            side.items.forEach((itemId, quantity) ->
                    log.add(new Moved(now, side.player.name, side.other.player.name, TradeItemType.TR_ITEM, quantity, itemId, null)));
            given.get(side).forEach(pokemon ->
                    log.add(new Moved(now, side.player.name, side.other.player.name, TradeItemType.TR_POKEMON, 1, 0, pokemon.build())));
            if (side.cash > 0) {
                log.add(new Moved(now, side.player.name, side.other.player.name, TradeItemType.TR_CASH, side.cash, 0, null));
            }
        }
        for (Side side : List.of(a, b)) {
            receive(side, side.other, given.get(side.other));
            give(side);
        }
        return true;
    }

    /** Gives the other side's offer to the side's player and tells that player. */
    private void receive(Side side, Side from, List<NetworkMessage.OurPokemonMessage.Builder> pokemon) {
        Player player = side.player;
        for (NetworkMessage.OurPokemonMessage.Builder each : pokemon) {
            NetworkMessage.OurPokemonMessage.Builder received = each.clone();
            giveToParty(player, received);
            world.send(player, World.message(Type.Trade_Poke_Rec_Mess).setTradePokemonReceivedMessage(
                    NetworkMessage.TradePokemonReceivedMessage.newBuilder().setOurPokemon(received)));
        }
        from.items.forEach((itemId, quantity) -> {
            player.addItem(itemId, quantity);
            world.send(player, World.message(Type.Trade_Item_Rec_Mess).setTradeItemReceieveMessage(
                    NetworkMessage.TradeItemRecieveMessage.newBuilder().setItemId(itemId).setNewQuantity(player.bag.get(itemId))));
        });
        if (from.cash > 0) {
            player.money += from.cash;
            world.send(player, World.message(Type.Trade_Cash_Rec_Mess).setTradeCashReceiveMessage(
                    NetworkMessage.TradeCashReceiveMessage.newBuilder().setCash(player.money)));
        }
    }

    /** Takes the side's offer away from its player and tells that player. */
    private void give(Side side) {
        Player player = side.player;
        for (long id : side.pokemon) {
            world.send(player, World.message(Type.Trade_Poke_Rem_Mess).setTradePokemonRemoveMessage(
                    NetworkMessage.TradePokemonRemoveMessage.newBuilder().setDatabaseId(id)
                            .addAllPartySlotUpdateMessage(takeFromParty(player, id))));
        }
        world.partyChanged(player);
        side.items.forEach((itemId, quantity) -> {
            player.addItem(itemId, -quantity);
            world.send(player, World.message(Type.Trade_Item_Rem_Mess).setTradeItemRemoveMessage(
                    NetworkMessage.TradeItemRemoveMessage.newBuilder().setItemId(itemId)
                            .setNewQuantity(player.bag.getOrDefault(itemId, 0))));
        });
        if (side.cash > 0) {
            player.money -= side.cash;
            world.send(player, World.message(Type.Trade_Cash_Rem_Mess).setTradeCashRemoveMessage(
                    NetworkMessage.TradeCashRemoveMessage.newBuilder().setCash(player.money)));
        }
    }

    private void end(Side side, TradeResultType result) {
        trading.remove(side.player.id);
        trading.remove(side.other.player.id);
        // Both hear it, the player who cancelled too: the trade window waits for it to fade out.
        for (Side each : List.of(side, side.other)) {
            world.send(each.player, World.message(Type.Trade_Result_Mess).setTradeResultMessage(
                    NetworkMessage.TradeResultMessage.newBuilder().setType(result)));
        }
    }

    static NetworkMessage.OurPokemonMessage.Builder pokemon(Player player, long id) {
        return player.party.stream().filter(p -> p.getId() == id).findFirst().orElse(null);
    }

    /**
     * Removes the Pokémon from the party; those after it move up one slot each, and the slots
     * that changed are returned as the client's party slot updates.
     */
    static List<NetworkMessage.PartySlotUpdateMessage> takeFromParty(Player player, long id) {
        List<NetworkMessage.PartySlotUpdateMessage> updates = new ArrayList<>();
        int index = player.party.indexOf(pokemon(player, id));
        for (int i = player.party.size() - 1; i > index; i--) {
            NetworkMessage.OurPokemonMessage.Builder later = player.party.get(i);
            later.setSlotNum(player.party.get(i - 1).getSlotNum());
            updates.add(0, NetworkMessage.PartySlotUpdateMessage.newBuilder().setPokemonId(later.getId())
                    .setNewSlotNum(later.getSlotNum()).build());
        }
        player.party.remove(index);
        return updates;
    }

    /** Puts the Pokémon in the slot after the party's last. */
    static void giveToParty(Player player, NetworkMessage.OurPokemonMessage.Builder pokemon) {
        pokemon.setSlotNum(player.party.get(player.party.size() - 1).getSlotNum() + 1);
        player.party.add(pokemon);
    }
}
