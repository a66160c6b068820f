/*
 * Stand-in for the game server's bank (the server is not part of this project): talking to the
 * bank NPC shows the player's money and deposits with the amounts of economy/economy.csv; a
 * deposit moves money into the bank, a withdrawal moves it back.
 */
package com.jalvera.standin;

import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Type;

import java.util.HashMap;
import java.util.Map;

final class BankArea {
    private final World world;
    /** Money in the bank by player id. */
    private final Map<Integer, Integer> deposits = new HashMap<>();

    BankArea(World world) {
        this.world = world;
        world.onNpc(Npcs.BANK, this::open);
        world.on(Type.Bank_Act_Req_Mess, this::act);
    }

    private void open(Player player) {
        NetworkMessage.BankInitMessage.Builder init = NetworkMessage.BankInitMessage.newBuilder()
                .setBankDeposites(deposits.getOrDefault(player.id, 0)).setMoney(player.money);
        EconomyData.rows("bank").forEach(row -> init.addLimits(row[0]));
        world.send(player, World.message(Type.Bank_Init_Mess).setBankInitMessage(init));
    }

    private void act(Player player, NetworkMessage message) {
        NetworkMessage.BankActionRequestMessage request = message.getBankActionRequestMessage();
        int banked = deposits.getOrDefault(player.id, 0);
        boolean deposit = request.getBankActionType() == NetworkMessage.BankActionType.DEPOSIT;
        int available = deposit ? player.money : banked;
        if (request.getAmount() <= 0 || request.getAmount() > available) {
            world.send(player, World.message(Type.Bank_Session_Close_Mess).setBankSessionCloseMessage(
                    NetworkMessage.BankSessionCloseMessage.newBuilder().setMessage(deposit ? "Not enough money to deposit" : "Not enough money in the bank")));
            return;
        }
        int moved = deposit ? request.getAmount() : -request.getAmount();
        player.money -= moved;
        deposits.put(player.id, banked + moved);
        world.send(player, World.message(Type.Bank_Act_Com_Mess).setBankActionCompleteMessage(NetworkMessage.BankActionCompleteMessage.newBuilder()
                .setBankActionType(request.getBankActionType()).setBankDeposits(banked + moved).setMoney(player.money)));
    }
}
