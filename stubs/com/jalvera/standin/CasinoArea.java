/*
 * Stand-in for the game server's casino slots (the server is not part of this project): talking
 * to the casino NPC shows the buttons and symbols of economy/economy.csv; a roll costs the
 * button's money, draws three symbols at random (the game itself) and pays casino tokens into the
 * bag, the button's tokens times the symbol's multiplier for three alike, the paired fraction of it
 * for two alike.
 */
package com.jalvera.standin;

import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Type;

import java.util.List;
import java.util.Random;

final class CasinoArea {
    /** The casino token item, as the client's slots dialog counts it. */
    private static final int TOKEN = 2031;

    private final World world;
    private final Random random = new Random();
    private final List<int[]> buttons = EconomyData.rows("casino_button");
    private final List<int[]> symbols = EconomyData.rows("casino_symbol");
    private final int[] pair = EconomyData.row("casino_pair");

    CasinoArea(World world) {
        this.world = world;
        world.onNpc(Npcs.CASINO, this::open);
        world.on(Type.CasinoRollRequestMess, this::roll);
    }

    private void open(Player player) {
        NetworkMessage.CasinoInitMessage.Builder init = NetworkMessage.CasinoInitMessage.newBuilder()
                .setNumeratorFor2SymbolMatching(pair[0]).setDenominatorFor2SymbolMatching(pair[1]);
        buttons.forEach(b -> init.addButtons(NetworkMessage.CasinoInitMessage.Button.newBuilder()
                .setButtonId(b[0]).setButtonValue(b[1]).setRewardTokenValue(b[2])));
        symbols.forEach(s -> init.addSymbols(NetworkMessage.CasinoInitMessage.Symbol.newBuilder()
                .setOrder(s[0]).setMultiplier(s[1]).setShuffleIconId(s[2])));
        world.send(player, World.message(Type.CasinoInitMess).setCasinoInitMessage(init));
    }

    private void roll(Player player, NetworkMessage message) {
        int[] button = buttons.stream().filter(b -> b[0] == message.getCasinoRollRequestMessage().getMultiplierButtonNumber())
                .findFirst().orElse(null);
        NetworkMessage.CasinoOutcomeMessage.Builder outcome = NetworkMessage.CasinoOutcomeMessage.newBuilder();
        if (button == null || button[1] > player.money) {
            // Nothing is spent; the reels stop on the first symbol.
            int first = symbols.get(0)[0];
            world.send(player, World.message(Type.CasinoOutcomeMess).setCasinoOutcomeMessage(outcome
                    .setMoneyLeftWithPlayer(player.money).setSlot1Result(first).setSlot2Result(first).setSlot3Result(first)));
            return;
        }
        player.money -= button[1];
        int[] slots = {draw(), draw(), draw()};
        int won = 0;
        if (slots[0] == slots[1] && slots[1] == slots[2]) {
            won = button[2] * multiplier(slots[0]);
        } else if (slots[0] == slots[1] || slots[0] == slots[2] || slots[1] == slots[2]) {
            int matched = slots[0] == slots[1] || slots[0] == slots[2] ? slots[0] : slots[1];
            won = (button[2] * multiplier(matched) * pair[0] + pair[1] - 1) / pair[1];
        }
        if (won > 0) {
            player.addItem(TOKEN, won);
            outcome.addWonItemsWithLatestQuantity(NetworkMessage.ItemMessage.newBuilder().setItemId(TOKEN).setQuantity(player.bag.get(TOKEN)));
        }
        world.send(player, World.message(Type.CasinoOutcomeMess).setCasinoOutcomeMessage(outcome.setCashToDeduct(button[1])
                .setMoneyLeftWithPlayer(player.money).setSlot1Result(slots[0]).setSlot2Result(slots[1]).setSlot3Result(slots[2])));
    }

    private int draw() {
        return symbols.get(random.nextInt(symbols.size()))[0];
    }

    private int multiplier(int order) {
        return symbols.stream().filter(s -> s[0] == order).findFirst().orElseThrow()[1];
    }
}
