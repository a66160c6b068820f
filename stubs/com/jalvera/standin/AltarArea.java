/*
 * Stand-in for the game server's altars (the server is not part of this project): the priest
 * buttons ("/priest_exp", "/priest_fish": "/priest_" and the altar's type) open its donation info,
 * a donation of cash (tokens: the donator shop's tokens are never granted, so none are held) adds to
 * the altar's total and is told to everyone; the donation that reaches the altar's goal starts its
 * blessing for everyone, told again to a player who logs in meanwhile, and its end is told too.
 * Each altar's goal, token rate, percent and minutes are the "altar" rows of economy/economy.csv.
 */
package com.jalvera.standin;

import com.jalvera.common.altar.AltarType;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.AltarDonationType;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.ExpBoostType;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Type;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

final class AltarArea {
    private final World world;
    private final Map<AltarType, Altar> altars = new EnumMap<>(AltarType.class);
    private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "altar-blessing");
        thread.setDaemon(true);
        return thread;
    });

    private static final class Altar {
        final AltarType type;
        final int goal;
        final int tokenRate;
        final int percent;
        final int minutes;
        int total;
        /** When the running blessing ends, 0 while none runs. */
        long end;

        Altar(int[] row) {
            type = AltarType.fromId(row[0]);
            goal = row[1];
            tokenRate = row[2];
            percent = row[3];
            minutes = row[4];
        }

        ExpBoostType boost() {
            return switch (type) {
                case EXP -> ExpBoostType.SERVER;
                case DROP -> ExpBoostType.SERVER_ITEM;
                case FISH_EXP -> ExpBoostType.SERVER_FISH;
            };
        }
    }

    AltarArea(World world) {
        this.world = world;
        for (int[] row : EconomyData.rows("altar")) {
            Altar altar = new Altar(row);
            altars.put(altar.type, altar);
            world.onCommand("priest_" + altar.type.type, (player, args) -> info(player, altar));
        }
        world.on(Type.Altar_Donation_Req_Mess, this::donate);
        world.onLogin(player -> altars.values().stream().filter(altar -> altar.end > System.currentTimeMillis())
                .forEach(altar -> world.send(player, blessing(Type.Altar_In_Progress_Mess, altar))));
    }

    private void info(Player player, Altar altar) {
        world.send(player, World.message(Type.Altar_Donation_Info_Mess).setAltarDonationInfoMessage(NetworkMessage.AltarDonationInfoMessage
                .newBuilder().setAltarType(altar.type.id).setConversionRate(altar.tokenRate).setCurrentAmount(altar.total)
                .setPlayerCash(player.money).setPlayerTokens(0).setTriggerAmount(altar.goal)));
    }

    private void donate(Player player, NetworkMessage message) {
        NetworkMessage.AltarDonationRequestMessage request = message.getAltarDonationRequestMessage();
        Altar altar = altars.get(AltarType.fromId(request.getAltarType()));
        int amount = request.getQuantity();
        String failure = altar == null ? "altar_not_found"
                : altar.end > System.currentTimeMillis() ? "altar_already_active"
                : request.getType() == AltarDonationType.ALTAR_DONATOR_TOKENS ? "not_enough_tokens"
                : amount <= 0 || amount > player.money ? "not_enough_cash" : null;
        NetworkMessage.AltarDonationRequestResponseMessage.Builder response = NetworkMessage.AltarDonationRequestResponseMessage.newBuilder()
                .setSuccess(failure == null);
        if (failure != null) {
            world.send(player, World.message(Type.Altar_Donation_Req_Res_Mess).setAltarDonationRequestResponseMessage(
                    response.setFailureReason(NetworkMessage.AltarDonationRequestResponseMessage.FailureReason.newBuilder().setName(failure))));
            return;
        }
        // What goes past the goal stays with the player.
        amount = Math.min(amount, altar.goal - altar.total);
        player.money -= amount;
        altar.total += amount;
        world.send(player, World.message(Type.Cash_Rem_Mess).setCashRemovalMessage(
                NetworkMessage.CashRemovalMessage.newBuilder().setCashToRemove(amount).setUpdatedCash(player.money)));
        world.send(player, World.message(Type.Altar_Donation_Req_Res_Mess).setAltarDonationRequestResponseMessage(response));
        world.sendToAll(World.message(Type.Altr_Got_Money_Mess).setAltarGotMoneyMessage(NetworkMessage.AltarGotMoneyMessage.newBuilder()
                .setAmount(amount).setAmountLeft(altar.goal - altar.total).setExpType(altar.boost()).setUsername(player.name)).build());
        if (altar.total >= altar.goal) {
            altar.total = 0;
            altar.end = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(altar.minutes);
            world.sendToAll(blessing(Type.Altar_Triggered_Mess, altar).build());
            clock.schedule(() -> {
                synchronized (world) {
                    altar.end = 0;
                    world.sendToAll(World.message(Type.Altar_Inactive_Mess).setAltarInactiveMessage(
                            NetworkMessage.AltarInactiveMessage.newBuilder().setAltrType(altar.boost())).build());
                }
            }, altar.minutes, TimeUnit.MINUTES);
        }
    }

    /** The running blessing; the client reads its duration as the end time. */
    private NetworkMessage.Builder blessing(Type type, Altar altar) {
        return World.message(type).setAltarTriggeredMessage(NetworkMessage.AltarTriggeredMessage.newBuilder()
                .setDuration(altar.end).setExpBoostType(altar.boost()).setPercent(altar.percent));
    }
}
