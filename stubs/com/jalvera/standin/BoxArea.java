/*
 * Stand-in for the game server's PC storage boxes (the server is not part of this project):
 * talking to the PC NPC opens the first box; the player's boxes (count and size from
 * economy/economy.csv) hold Pokémon deposited from the party, which can be withdrawn back into it,
 * released, searched across all boxes by species name, and the boxes renamed.
 */
package com.jalvera.standin;

import com.google.gson.Gson;
import com.jalvera.common.data.PBOPokemonDataLoader;
import com.jalvera.common.data.PokemonData;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Type;
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2;
import com.jalvera.common.statistics.PlayerStatType;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class BoxArea {
    private final World world;
    private final int boxCount = EconomyData.row("boxes")[0];
    private final int boxSize = EconomyData.row("boxes")[1];
    private final Map<Integer, PokemonData> species;
    /** Each player's boxes, by player id. */
    private final Map<Integer, List<Box>> boxes = new HashMap<>();

    private static final class Box {
        String name;
        final List<NetworkMessage.OurPokemonMessage.Builder> pokemon = new ArrayList<>();

        Box(String name) {
            this.name = name;
        }
    }

    BoxArea(World world) {
        this.world = world;
        try {
            species = new PBOPokemonDataLoader(new Gson()).get();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        world.onNpc(Npcs.PC, player -> sendBox(player, 0));
        world.on(NetworkMessageV2.Type.BoxRequestMess, (player, message) -> sendBox(player, message.getBoxRequestMessage().getBoxNumber()));
        world.on(NetworkMessageV2.Type.PokemonDepositRequestMess, this::deposit);
        world.on(NetworkMessageV2.Type.PokemonWithdrawRequestMess, this::withdraw);
        world.on(NetworkMessageV2.Type.PokemonReleaseRequestMess, this::release);
        world.on(NetworkMessageV2.Type.AllBoxSearchRequestMess, (player, message) -> sendSearch(player,
                message.getAllBoxSearchRequestMessage().getPage(), message.getAllBoxSearchRequestMessage().getPokemonName()));
        world.on(Type.Box_Name_Update_Request_Mess, this::rename);
        world.on(Type.PokemonReleaseRequestDirectlyFromChatMess, this::releaseFromChat);
    }

    private List<Box> boxes(Player player) {
        return boxes.computeIfAbsent(player.id, id -> {
            List<Box> list = new ArrayList<>();
            for (int i = 0; i < boxCount; i++) {
                list.add(new Box("Box " + (i + 1)));
            }
            return list;
        });
    }

    private Box box(Player player, int number) {
        return number >= 0 && number < boxCount ? boxes(player).get(number) : null;
    }

    private void sendBox(Player player, int number) {
        Box box = box(player, number);
        if (box == null) {
            return;
        }
        NetworkMessage.BoxInitMessage.Builder init = NetworkMessage.BoxInitMessage.newBuilder()
                .setBoxNpcId((int) Npcs.PC).setBoxNumber(number).setName(box.name)
                .setHasSpaceInBox(box.pokemon.size() < boxSize);
        box.pokemon.forEach(pokemon -> init.addBoxPokemons(detail(pokemon)));
        List<Box> all = boxes(player);
        for (int i = 0; i < all.size(); i++) {
            init.addPlayerBoxMetaDataList(NetworkMessage.PlayerBoxMetaData.newBuilder().setBoxIndex(i).setBoxName(all.get(i).name));
        }
        world.send(player, World.message(Type.Box_Init_Mess).setBoxInitMessage(init));
    }

    /** One page of the Pokémon of all boxes whose species name holds the search text. */
    private void sendSearch(Player player, int page, String name) {
        List<NetworkMessage.AllBoxPokemonResult> found = new ArrayList<>();
        List<Box> all = boxes(player);
        for (int i = 0; i < all.size(); i++) {
            for (NetworkMessage.OurPokemonMessage.Builder pokemon : all.get(i).pokemon) {
                if (speciesName(pokemon.getPokedexNum()).toLowerCase(Locale.ROOT).contains(name.trim().toLowerCase(Locale.ROOT))) {
                    found.add(NetworkMessage.AllBoxPokemonResult.newBuilder().setBoxName(all.get(i).name).setBoxNumber(i)
                            .setPokemonDetail(detail(pokemon)).build());
                }
            }
        }
        NetworkMessage.AllBoxSearchResultMessage.Builder result = NetworkMessage.AllBoxSearchResultMessage.newBuilder()
                .setCurrentPage(page).setPageSize(boxSize).setTotalResults(found.size())
                .addAllResults(found.subList(Math.min(page * boxSize, found.size()), Math.min((page + 1) * boxSize, found.size())));
        int free = freeBox(player);
        result.setHasSpaceInAnyBox(free >= 0);
        if (free >= 0) {
            result.setNextAvailableBoxNumber(free).setNextAvailableBoxName(all.get(free).name);
        }
        world.send(player, World.message(Type.AllBoxSearchResultMess).setAllBoxSearchResultMessage(result));
    }

    private int freeBox(Player player) {
        List<Box> all = boxes(player);
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).pokemon.size() < boxSize) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A Pokémon caught with a full party goes to the first box with room (none: it is not kept);
     * the chat's catch line names the box, from which it can be released.
     */
    void store(Player player, NetworkMessage.OurPokemonMessage.Builder pokemon) {
        int number = freeBox(player);
        if (number >= 0) {
            boxes(player).get(number).pokemon.add(pokemon);
            world.send(player, World.message(Type.PokemonCaughtChatDetailsMess).setPokemonCaughtChatDetailsMessage(
                    NetworkMessage.PokemonCaughtChatDetailsMessage.newBuilder().setBoxNumber(number).setPokemonId(pokemon.getId())
                            .setTransferType(NetworkMessage.TransferType.BOX).setChatPokemon(chatPokemon(pokemon))));
        }
    }

    /** What a chat line shows of a Pokémon, and its summary when clicked. */
    static NetworkMessage.ChatPokemon.Builder chatPokemon(NetworkMessage.OurPokemonMessage.Builder pokemon) {
        NetworkMessage.ChatPokemon.Builder chat = NetworkMessage.ChatPokemon.newBuilder()
                .setPokedexNum(pokemon.getPokedexNum()).setLevel(pokemon.getLevel()).setAbility(pokemon.getAbility())
                .setNature(pokemon.getNature()).setIsShiny(pokemon.getIsShiny()).setIsAlpha(pokemon.getIsAlpha())
                .setCaughtRegionId(pokemon.getCaughtRegionId()).setPokemonStats(pokemon.getPokemonStats())
                .setGender(pokemon.getGender()).setRarityId(pokemon.getRarityId()).setPokemonSkillData(pokemon.getPokemonSkillData())
                .setIvPotionsUsed(pokemon.getIvPotionsUsed()).setIvRandomizersUsed(pokemon.getIvRandomizersUsed());
        pokemon.getMovesList().forEach(move -> chat.addMoveData(NetworkMessage.PokemonSummaryMoveData.newBuilder()
                .setMoveName(move.getName()).setPp(move.getPp())));
        return chat;
    }

    /** The Pokémon of that id in the player's box of that number, or null. */
    NetworkMessage.OurPokemonMessage.Builder boxed(Player player, int number, long id) {
        Box box = box(player, number);
        return box == null ? null : find(box.pokemon, id);
    }

    /** The quick release of the chat's catch line: the Pokémon leaves its box. */
    private void releaseFromChat(Player player, NetworkMessage message) {
        NetworkMessage.PokemonReleaseRequestDirectlyFromChatMessage request = message.getPokemonReleaseRequestDirectlyFromChatMessage();
        Box box = box(player, request.getBoxNumber());
        NetworkMessage.OurPokemonMessage.Builder pokemon = box == null ? null : find(box.pokemon, request.getPokemonId());
        NetworkMessage.PokemonReleaseResponseDirectlyFromChatMessage.Builder reply = NetworkMessage.PokemonReleaseResponseDirectlyFromChatMessage
                .newBuilder().setApproved(pokemon != null);
        if (pokemon != null) {
            box.pokemon.remove(pokemon);
            world.records.count(player, PlayerStatType.POKEMON_RELEASING.getId());
            reply.setNameOfReleasedPokemon(pokemon.getPokedexNum());
        }
        world.send(player, World.message(Type.PokemonReleaseResponseDirectlyFromChatMes).setPokemonReleaseResponseDirectlyFromChatMessage(reply));
    }

    /** After a change, the view the client had open: its box, or its page of the all-box search. */
    private void refresh(Player player, int number, boolean allBoxes, int page, String name) {
        if (allBoxes) {
            sendSearch(player, page, name);
        } else {
            sendBox(player, number);
        }
    }

    private void deposit(Player player, NetworkMessageV2 message) {
        NetworkMessageV2.PokemonDepositRequestMessage request = message.getPokemonDepositRequestMessage();
        Box box = box(player, request.getBoxNumber());
        NetworkMessage.OurPokemonMessage.Builder pokemon = partyPokemon(player, request.getPokemonID());
        NetworkMessage.PokemonDepositRequestReplyMessage.Builder reply = NetworkMessage.PokemonDepositRequestReplyMessage.newBuilder()
                .setPokemonId(request.getPokemonID());
        if (box == null || pokemon == null || player.party.size() <= 1 || box.pokemon.size() >= boxSize) {
            world.send(player, World.message(Type.Poke_Dep_Req_Rep_Mess).setPokemonDepositRequestReplyMessage(reply.setApproved(false)));
            return;
        }
        box.pokemon.add(pokemon);
        reply.addAllPartySlotUpdateMessage(leaveParty(player, pokemon));
        world.send(player, World.message(Type.Poke_Dep_Req_Rep_Mess).setPokemonDepositRequestReplyMessage(reply.setApproved(true)));
        world.partyChanged(player);
        refresh(player, request.getBoxNumber(), request.getAllBoxSearchMode(), request.getCurrentAllBoxSearchModePageNumber(), request.getPokemonName());
    }

    private void withdraw(Player player, NetworkMessageV2 message) {
        NetworkMessageV2.PokemonWithdrawRequestMessage request = message.getPokemonWithdrawRequestMessage();
        Box box = box(player, request.getBoxNumber());
        NetworkMessage.OurPokemonMessage.Builder pokemon = box == null ? null : find(box.pokemon, request.getPokemonID());
        NetworkMessage.PokemonWithdrawRequestReplyMessage.Builder reply = NetworkMessage.PokemonWithdrawRequestReplyMessage.newBuilder();
        if (pokemon == null || player.party.size() >= TradeArea.PARTY_SIZE) {
            world.send(player, World.message(Type.Poke_With_Req_Rep_Mess).setPokemonWithdrawRequestReplyMessage(reply.setApproved(false)));
            return;
        }
        box.pokemon.remove(pokemon);
        joinParty(player, pokemon);
        world.send(player, World.message(Type.Poke_With_Req_Rep_Mess).setPokemonWithdrawRequestReplyMessage(
                reply.setApproved(true).setPokemon(pokemon)));
        refresh(player, request.getBoxNumber(), request.getAllBoxSearchMode(), request.getCurrentAllBoxSearchModePageNumber(), request.getPokemonName());
    }

    private void release(Player player, NetworkMessageV2 message) {
        NetworkMessageV2.PokemonReleaseRequestMessage request = message.getPokemonReleaseRequestMessage();
        Box box = box(player, request.getBoxNumber());
        NetworkMessage.OurPokemonMessage.Builder pokemon = box == null ? null : find(box.pokemon, request.getPokemonID());
        NetworkMessage.PokemonReleaseRequestReplyMessage.Builder reply = NetworkMessage.PokemonReleaseRequestReplyMessage.newBuilder()
                .setApproved(pokemon != null);
        if (pokemon != null) {
            box.pokemon.remove(pokemon);
            world.records.count(player, PlayerStatType.POKEMON_RELEASING.getId());
            reply.setPboDexNumber(pokemon.getPokedexNum());
        }
        world.send(player, World.message(Type.Poke_Rel_Req_Rep_Mess).setPokemonReleaseRequestReplyMessage(reply));
        if (pokemon != null) {
            refresh(player, request.getBoxNumber(), request.getAllBoxSearchMode(), request.getCurrentAllBoxSearchModePageNumber(), request.getPokemonName());
        }
    }

    private void rename(Player player, NetworkMessage message) {
        NetworkMessage.BoxNameUpdateRequestMessage request = message.getBoxNameUpdateRequestMessage();
        Box box = box(player, request.getBoxNum());
        String name = request.getName().trim();
        boolean approved = box != null && !name.isEmpty();
        if (approved) {
            box.name = name;
        }
        world.send(player, World.message(Type.Box_Name_Update_Request_Response_Mess).setBoxNameUpdateRequestResponseMessage(
                NetworkMessage.BoxNameUpdateRequestResponseMessage.newBuilder().setApproved(approved).setBoxNum(request.getBoxNum()).setName(name)));
    }

    private String speciesName(int pokedexNum) {
        PokemonData data = species.get(pokedexNum);
        return data == null ? "" : data.getName();
    }

    static NetworkMessage.OurPokemonMessage.Builder find(List<NetworkMessage.OurPokemonMessage.Builder> pokemon, long id) {
        return pokemon.stream().filter(p -> p.getId() == id).findFirst().orElse(null);
    }

    static NetworkMessage.OurPokemonMessage.Builder partyPokemon(Player player, long id) {
        return find(player.party, id);
    }

    /** Takes the Pokémon out of the party and closes the gap; returns the slots that moved. */
    static List<NetworkMessage.PartySlotUpdateMessage> leaveParty(Player player, NetworkMessage.OurPokemonMessage.Builder pokemon) {
        int first = player.party.stream().mapToInt(NetworkMessage.OurPokemonMessage.Builder::getSlotNum).min().orElse(0);
        player.party.remove(pokemon);
        player.party.sort((a, b) -> Integer.compare(a.getSlotNum(), b.getSlotNum()));
        List<NetworkMessage.PartySlotUpdateMessage> moved = new ArrayList<>();
        for (int i = 0; i < player.party.size(); i++) {
            player.party.get(i).setSlotNum(first + i);
            moved.add(NetworkMessage.PartySlotUpdateMessage.newBuilder().setPokemonId(player.party.get(i).getId()).setNewSlotNum(first + i).build());
        }
        return moved;
    }

    /** Puts the Pokémon in the slot after the party's last one. */
    static void joinParty(Player player, NetworkMessage.OurPokemonMessage.Builder pokemon) {
        pokemon.setSlotNum(player.party.stream().mapToInt(p -> p.getSlotNum() + 1).max().orElse(0));
        player.party.add(pokemon);
    }

    /** What the box shows of a Pokémon. */
    static NetworkMessage.BoxPokemonDetailMessage.Builder detail(NetworkMessage.OurPokemonMessage.Builder pokemon) {
        NetworkMessage.BoxPokemonDetailMessage.Builder detail = NetworkMessage.BoxPokemonDetailMessage.newBuilder()
                .setAbility(pokemon.getAbility()).setAlpha(pokemon.getIsAlpha()).setCanWithdraw(true)
                .setCaughtRegionId(pokemon.getCaughtRegionId()).setGender(pokemon.getGender()).setId((int) pokemon.getId())
                .setIvPotionsUsed(pokemon.getIvPotionsUsed())
                .setIvRandomizersUsed(pokemon.getIvRandomizersUsed()).setLevel(pokemon.getLevel()).setNature(pokemon.getNature())
                .setPokedexNum(pokemon.getPokedexNum()).setPokemonSkillData(pokemon.getPokemonSkillData())
                .setPokemonStats(pokemon.getPokemonStats()).setRarityId(pokemon.getRarityId()).setShiny(pokemon.getIsShiny());
        if (pokemon.hasHoldItemId() && pokemon.getHoldItemId() >= 0) {
            detail.setItemId(pokemon.getHoldItemId());
        }
        pokemon.getMovesList().forEach(move -> detail.addMoves(NetworkMessage.PokemonSummaryMoveData.newBuilder()
                .setMoveName(move.getName()).setPp(move.getPp())));
        return detail;
    }
}
