/*
 * Stand-in for the game server's answers to the player's own dialogs (the server is not part of
 * this project): the party Pokémon detail (EVs, move bank, party order), the trainer card with its
 * journal and clothes, the account settings, the world map and the Pokédex tabs (spawns from
 * pbo_spawns.csv on the classpath), item drop from the bag (ItemUseArea answers item use), and the
 * achievements leaderboard and titles. It answers from the player's state for the run.
 */
package com.jalvera.standin;

import com.google.gson.Gson;
import com.jalvera.common.account.AccountUpdateError;
import com.jalvera.common.data.DataLoaderKt;
import com.jalvera.common.data.ItemDataLoader;
import com.jalvera.common.data.MapsMetadataLoader;
import com.jalvera.common.data.PBOPokemonDataLoader;
import com.jalvera.common.data.PokemonData;
import com.jalvera.common.data.Rarity;
import com.jalvera.common.data.ShowdownMoveData;
import com.jalvera.common.data.ShowdownMoveDataProvider;
import com.jalvera.common.data.SpawnType;
import com.jalvera.common.journal.JournalValidator;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Type;
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2;
import com.jalvera.common.skills.PokemonSkillPointRequestErrors;
import com.jalvera.common.stats.EVAllocationFailureReason;
import com.jalvera.common.trainercard.TrainerCardPaperdollFailures;
import com.jalvera.common.utils.TimeOfDay;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class PlayerDialogsArea {
    private static final Logger LOGGER = LoggerFactory.getLogger(PlayerDialogsArea.class);

    private final World world;
    private final PokedexArea pokedex;
    private final List<NetworkMessage.MapSpawn.Builder> spawns = new ArrayList<>();
    private final List<Integer> spawnMaps = new ArrayList<>();
    private final Map<String, ShowdownMoveData> moves;
    private final Map<Integer, String> itemNames = new HashMap<>();
    private final Map<Integer, String> journals = new HashMap<>();
    /** Players who hide their trainer card from the others (the setting). */
    private final Set<Integer> hiddenCards = new java.util.HashSet<>();
    private final Map<Integer, String[]> pendingEmails = new HashMap<>();
    private final Map<Integer, Integer> titles = new HashMap<>();
    private final SecureRandom codes = new SecureRandom();

    PlayerDialogsArea(World world, PokedexArea pokedex) {
        this.world = world;
        this.pokedex = pokedex;
        try {
            readSpawns();
            new ItemDataLoader().get().forEach((id, item) -> itemNames.put(id, item.getName()));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        moves = new ShowdownMoveDataProvider(new Gson()).get().values().stream()
                .collect(Collectors.toMap(ShowdownMoveData::getName, Function.identity(), (a, b) -> a));

        world.on(Type.UnAssignedEvRefreshRequestMess, (player, message) -> refreshEvs(player, message.getUnAssignedEvRefreshRequestMessage().getPokemonId()));
        world.on(Type.UnAssignedEVAssignRequestMess, this::assignEvs);
        world.on(Type.PokemonMoveUpdateViaMoveBankRequestMess, this::moveBank);
        world.on(Type.PartyPokeSwapRequestMess, this::swap);

        world.on(Type.Trainer_Card_Req_Mess, this::trainerCard);
        world.on(Type.JournalUpdateRequestMess, this::journal);
        world.onLoginMessage(this::clothesAtLogin);
        world.on(Type.PaperdollUpdateRequestMess, this::clothes);
        world.on(Type.Show_Train_Card_Mess, (player, message) -> hiddenCards.remove(player.id));
        world.on(Type.Hide_Train_Card_Mess, (player, message) -> hiddenCards.add(player.id));

        world.on(NetworkMessageV2.Type.AccountDetailsRequestMess, (player, message) -> account(player));
        world.on(NetworkMessageV2.Type.AccountUpdateRequestMess, this::updateAccount);
        world.on(NetworkMessageV2.Type.EmailVerificationRequestMess, this::sendCode);
        world.on(NetworkMessageV2.Type.EmailVerificationConfirmMess, this::confirmEmail);
        world.on(NetworkMessageV2.Type.EmailVerificationStatusRequestMess, this::emailStatus);

        world.on(Type.Map_Spawn_Info_Request_Mess, (player, message) -> worldMap(player));
        world.on(NetworkMessageV2.Type.PokemonLocationRequestMess, this::locations);
        world.on(NetworkMessageV2.Type.PokemonDropDataRequestMess, (player, message) -> world.send(player,
                World.message(NetworkMessageV2.Type.PokemonDropDataResponseMess).setPokemonDropDataResponseMessage(
                        NetworkMessageV2.PokemonDropDataResponseMessage.newBuilder()
                                .setPokedexNumber(message.getPokemonDropDataRequestMessage().getPokedexNumber()))));

        world.on(Type.ItemDropOnMapRequestMess, this::dropItem);

        world.on(Type.LeaderBoardDataRequestMess, this::leaderBoard);
        world.on(Type.TitleIdApplyRequestMess, this::applyTitle);
        world.onLoginMessage((player, login) -> {
            login.addAllAvailableTitles(world.records.titles.getOrDefault(player.name, Set.of()));
            login.setShowTrainerCard(!hiddenCards.contains(player.id));
            if (titles.containsKey(player.id)) {
                login.setTitleId(titles.get(player.id));
            }
        });
    }

    // Party detail

    private static NetworkMessage.OurPokemonMessage.Builder pokemon(Player player, long id) {
        return player.party.stream().filter(p -> p.getId() == id).findFirst().orElse(null);
    }

    private void refreshEvs(Player player, long pokemonId) {
        NetworkMessage.OurPokemonMessage.Builder pokemon = pokemon(player, pokemonId);
        if (pokemon == null) {
            return;
        }
        world.send(player, World.message(Type.UnAssignedEvRefreshResponseMess).setUnassignedEVAndHappinessRefreshResponseMessage(
                NetworkMessage.UnassignedEVAndHappinessRefreshResponseMessage.newBuilder().setPokemonId(pokemonId)
                        .addAllStatValue(pokemon.getPokemonStats().getUnassignedEvsList())
                        .addAllAssignedEvs(pokemon.getPokemonStats().getEvsList())
                        .setHappiness(pokemon.getHappiness()).setCaughtRegionId(pokemon.getCaughtRegionId())));
    }

    /** Moves the asked EVs of each stat from the unassigned ones to the assigned ones. */
    private void assignEvs(Player player, NetworkMessage message) {
        NetworkMessage.UnAssignedEVAssignRequestMessage request = message.getUnAssignedEVAssignRequestMessage();
        NetworkMessage.OurPokemonMessage.Builder pokemon = pokemon(player, request.getPokemonId());
        if (pokemon == null) {
            return;
        }
        NetworkMessage.PokemonStats.Builder stats = pokemon.getPokemonStatsBuilder();
        Map<Integer, Integer> unassigned = toMap(stats.getUnassignedEvsList());
        Map<Integer, Integer> assigned = toMap(stats.getEvsList());
        EVAllocationFailureReason failure = request.getStatMessageCount() == 0 ? EVAllocationFailureReason.EMPTY_INPUT : null;
        for (NetworkMessage.PokemonStatValue asked : request.getStatMessageList()) {
            if (asked.getStat() < 0) {
                failure = EVAllocationFailureReason.NEGATIVE_ASSIGNED_EVS;
            } else if (asked.getStat() > unassigned.getOrDefault(asked.getStatNum(), 0)) {
                failure = EVAllocationFailureReason.NOT_ENOUGH_UNASSIGNED_EVS;
            }
        }
        NetworkMessage.UnAssignedEVAssignRequestResponseMessage.Builder response = NetworkMessage.UnAssignedEVAssignRequestResponseMessage
                .newBuilder().setPokemonId(request.getPokemonId());
        if (failure != null) {
            response.setSuccess(false).setErrorCode(failure.getCode());
        } else {
            for (NetworkMessage.PokemonStatValue asked : request.getStatMessageList()) {
                unassigned.merge(asked.getStatNum(), -asked.getStat(), Integer::sum);
                assigned.merge(asked.getStatNum(), asked.getStat(), Integer::sum);
            }
            stats.clearUnassignedEvs().addAllUnassignedEvs(toList(unassigned)).clearEvs().addAllEvs(toList(assigned));
            response.setSuccess(true).setNewStats(stats);
        }
        world.send(player, World.message(Type.UnAssignedEVAssignRequestResponseMess).setUnAssignedEVAssignRequestResponseMessage(response));
    }

    /** Stat (statNum, the StatType ordinal) to value (stat), as the client's messages pair them. */
    private static Map<Integer, Integer> toMap(List<NetworkMessage.PokemonStatValue> values) {
        Map<Integer, Integer> map = new java.util.TreeMap<>();
        values.forEach(value -> map.merge(value.getStatNum(), value.getStat(), Integer::sum));
        return map;
    }

    private static List<NetworkMessage.PokemonStatValue> toList(Map<Integer, Integer> map) {
        List<NetworkMessage.PokemonStatValue> list = new ArrayList<>();
        map.forEach((stat, value) -> list.add(NetworkMessage.PokemonStatValue.newBuilder().setStatNum(stat).setStat(value).build()));
        return list;
    }

    /** A move of the move bank takes the slot; the move it replaces goes into the bank. */
    private void moveBank(Player player, NetworkMessage message) {
        NetworkMessage.PokemonMoveUpdateViaMoveBankRequestMessage request = message.getPokemonMoveUpdateViaMoveBankRequestMessage();
        NetworkMessage.OurPokemonMessage.Builder pokemon = pokemon(player, request.getPokemonDatabaseId());
        if (pokemon == null) {
            return;
        }
        NetworkMessage.PokemonSkillData.Builder skills = pokemon.getPokemonSkillDataBuilder();
        List<String> bank = new ArrayList<>(skills.getMovebankMovesList());
        ShowdownMoveData data = moves.get(request.getMovebankMoveName());
        NetworkMessage.PokemonMoveUpdateViaMoveBankResponseMessage.Builder response = NetworkMessage.PokemonMoveUpdateViaMoveBankResponseMessage
                .newBuilder().setPokemonId(pokemon.getId());
        boolean inBank = bank.remove(request.getMovebankMoveName());
        if (!inBank || data == null) {
            world.send(player, World.message(Type.PokemonMoveUpdateViaMoveBankResponseMess).setPokemonMoveUpdateViaMoveBankResponseMessage(response
                    .setSuccess(false).setError((inBank ? PokemonSkillPointRequestErrors.MOVE_BUGGED : PokemonSkillPointRequestErrors.MOVE_NOT_IN_BANK).getCode())));
            return;
        }
        int slot = request.getMoveSlotNumber() >= 0 ? request.getMoveSlotNumber() : pokemon.getMovesCount();
        NetworkMessage.PokemonMoveMessage move = NetworkMessage.PokemonMoveMessage.newBuilder().setMoveId(data.getAutoId())
                .setName(data.getName()).setPp(data.getPp()).setMaxpPp(data.getPp()).setSlotNum(slot).build();
        int index = -1;
        for (int i = 0; i < pokemon.getMovesCount(); i++) {
            if (pokemon.getMoves(i).getSlotNum() == slot) {
                index = i;
            }
        }
        if (index >= 0) {
            bank.add(pokemon.getMoves(index).getName());
            pokemon.setMoves(index, move);
        } else {
            pokemon.addMoves(move);
        }
        skills.clearMovebankMoves().addAllMovebankMoves(bank);
        world.send(player, World.message(Type.PokemonMoveUpdateViaMoveBankResponseMess).setPokemonMoveUpdateViaMoveBankResponseMessage(
                response.setSuccess(true).setMove(move).setPokemonSkillData(skills)));
    }

    /** Dragging one party member onto another swaps their places. */
    private void swap(Player player, NetworkMessage message) {
        NetworkMessage.OurPokemonMessage.Builder first = pokemon(player, message.getPartyPokeSwapRequestMessage().getPoke1Id());
        NetworkMessage.OurPokemonMessage.Builder second = pokemon(player, message.getPartyPokeSwapRequestMessage().getPoke2Id());
        NetworkMessage.PartyPokemonSwapResponseMessage.Builder response = NetworkMessage.PartyPokemonSwapResponseMessage.newBuilder()
                .setSuccess(first != null && second != null);
        if (first != null && second != null) {
            java.util.Collections.swap(player.party, player.party.indexOf(first), player.party.indexOf(second));
            for (int i = 0; i < player.party.size(); i++) {
                player.party.get(i).setSlotNum(i);
                response.addNewParty(NetworkMessage.PartySlotUpdateMessage.newBuilder().setPokemonId(player.party.get(i).getId()).setNewSlotNum(i));
            }
        }
        world.send(player, World.message(Type.PartyPokemonSwapResponseMess).setPartyPokemonSwapResponseMessage(response));
        world.partyChanged(player);
    }

    // Trainer card

    private void trainerCard(Player player, NetworkMessage message) {
        Player owner = world.player((int) message.getTrainerCardRequestMessage().getUserId());
        if (owner == null) {
            return;
        }
        if (owner != player && hiddenCards.contains(owner.id)) {
            world.send(player, World.message(Type.SystemChatMess).setSystemChatMessage(NetworkMessage.SystemChatMessage.newBuilder()
                    .setMessage(owner.name + " keeps the trainer card hidden.")));
            return;
        }
        NetworkMessage.TrainerCardRequestResponseMessageV2.Builder card = NetworkMessage.TrainerCardRequestResponseMessageV2.newBuilder()
                .setId(owner.id)
                .setTrainerCardPlayerStats(NetworkMessage.TrainerCardPlayerStats.newBuilder().setMoney(owner.money))
                .setTrainerCardAdventureStats(NetworkMessage.TrainerCardAdventureStats.newBuilder()
                        .setJoinedEpochUtc(world.records.created.getOrDefault(owner.name, 0L))
                        .setUniqueCaughtPokemonCount(PokedexArea.of(pokedex.caught, owner).size())
                        .setUniqueSeenPokemonCount(PokedexArea.of(pokedex.seen, owner).size()));
        if (journals.containsKey(owner.id)) {
            card.setJournal(journals.get(owner.id));
        }
        for (NetworkMessage.OurPokemonMessage.Builder pokemon : owner.party) {
            card.addTrainerPokes(NetworkMessage.TrainerCardPokemon.newBuilder().setPokedexNum(pokemon.getPokedexNum())
                    .setLevel(pokemon.getLevel()).setShiny(pokemon.getIsShiny()).setAlpha(pokemon.getIsAlpha()));
        }
        world.send(player, World.message(Type.TrainerCardRequestResponseV2Mess).setTrainerCardRequestResponseMessageV2(card));
    }

    private void journal(Player player, NetworkMessage message) {
        String journal = message.getJournalUpdateRequestMessage().getNewJournal();
        boolean valid = JournalValidator.isValidLength(journal);
        if (valid) {
            journals.put(player.id, journal);
        }
        world.send(player, World.message(Type.JournalUpdateRequestResponseMess).setJournalUpdateRequestResponseMessage(
                NetworkMessage.JournalUpdateRequestResponseMessage.newBuilder().setSuccess(valid)));
    }

    /** The clothes worn: the login's first ones for a new account, then what the card applied. */
    private void clothesAtLogin(Player player, NetworkMessage.LoginSuccessMessage.Builder login) {
        if (player.clothes == null) {
            player.clothes = new LinkedHashSet<>(login.getPaperDollMessage().getPaperDollsList());
        }
        login.getPaperDollMessageBuilder().clearPaperDolls().addAllPaperDolls(player.clothes);
    }

    /**
     * A piece put on is one worn or in the bag (else the change is refused), and leaves the bag; a
     * piece taken off that is not in the bag goes into it. The others on the map see the change.
     */
    private void clothes(Player player, NetworkMessage message) {
        Set<Integer> worn = player.clothes;
        List<Integer> wanted = message.getPaperdollUpdateRequestMessage().getPaperdollIdsList();
        NetworkMessage.PaperdollUpdateResponseMessage.Builder response = NetworkMessage.PaperdollUpdateResponseMessage.newBuilder().setSuccess(true);
        NetworkMessage.BulkPaperDollUpdateMessageOpp.Builder seen = NetworkMessage.BulkPaperDollUpdateMessageOpp.newBuilder().setPlayerId(player.id);
        NetworkMessage.BulkPaperDollUpdateMessageOur.Builder bag = NetworkMessage.BulkPaperDollUpdateMessageOur.newBuilder();
        for (Integer id : wanted) {
            if (!worn.contains(id) && !player.bag.containsKey(id)) {
                world.send(player, World.message(Type.PaperdollUpdateResponseMess).setPaperdollUpdateResponseMessage(
                        NetworkMessage.PaperdollUpdateResponseMessage.newBuilder().setSuccess(false)
                                .setErrorCode(TrainerCardPaperdollFailures.ITEM_DOESNT_EXISTS.getErrorCode())));
                return;
            }
        }
        for (Integer id : worn) {
            if (!wanted.contains(id)) {
                response.addUpdates(NetworkMessage.OurPaperDollActionMessage.newBuilder().setPaperDollId(id)
                        .setPaperDollUpdateType(NetworkMessage.PaperDollUpdateType.REMOVE));
                seen.addPaperdollsRemoved(id);
                if (!player.bag.containsKey(id)) {
                    player.addItem(id, 1);
                    bag.addUpdatedItems(NetworkMessage.ItemMessage.newBuilder().setItemId(id).setQuantity(1));
                }
            }
        }
        for (Integer id : wanted) {
            if (!worn.contains(id)) {
                response.addUpdates(NetworkMessage.OurPaperDollActionMessage.newBuilder().setPaperDollId(id)
                        .setPaperDollUpdateType(NetworkMessage.PaperDollUpdateType.APPLY));
                seen.addPaperdollsAdded(id);
                player.addItem(id, -1);
                bag.addUpdatedItems(NetworkMessage.ItemMessage.newBuilder().setItemId(id).setQuantity(player.bag.getOrDefault(id, 0)));
            }
        }
        worn.clear();
        worn.addAll(wanted);
        world.send(player, World.message(Type.PaperdollUpdateResponseMess).setPaperdollUpdateResponseMessage(response));
        if (bag.getUpdatedItemsCount() > 0) {
            world.send(player, World.message(Type.BulkPaperDollUpdateMessOur).setBulkPaperDollUpdateMessageOur(bag));
        }
        world.sendToMap(player.mapId, World.message(Type.BulkPaperDollUpdateMessOpp).setBulkPaperDollUpdateMessageOpp(seen).build(), player);
    }

    // Account settings

    private void account(Player player) {
        world.send(player, World.message(NetworkMessageV2.Type.AccountDetailsResponseMess).setAccountDetailsResponseMessage(
                NetworkMessageV2.AccountDetailsResponseMessage.newBuilder().setSuccess(true).setUsername(player.name)
                        .setEmail(player.email).setJoinDateTimestamp(world.records.created.getOrDefault(player.name, 0L))));
    }

    private void updateAccount(Player player, NetworkMessageV2 message) {
        NetworkMessageV2.AccountUpdateRequestMessage request = message.getAccountUpdateRequestMessage();
        AccountUpdateError error = null;
        if (!player.password.equals(request.getCurrentPassword())) {
            error = AccountUpdateError.WRONG_PASSWORD;
        } else if (request.getNewPassword().isEmpty() && request.getNewEmail().isEmpty()) {
            error = AccountUpdateError.NO_CHANGES;
        } else {
            if (!request.getNewPassword().isEmpty()) {
                player.password = request.getNewPassword();
            }
            if (!request.getNewEmail().isEmpty()) {
                player.email = request.getNewEmail();
            }
        }
        accountUpdated(player, error);
    }

    private void accountUpdated(Player player, AccountUpdateError error) {
        NetworkMessageV2.AccountUpdateResponseMessage.Builder response = NetworkMessageV2.AccountUpdateResponseMessage.newBuilder()
                .setSuccess(error == null);
        if (error != null) {
            response.setErrorCode(error.getCode());
        }
        world.send(player, World.message(NetworkMessageV2.Type.AccountUpdateResponseMess).setAccountUpdateResponseMessage(response));
    }

    /** The stand-in mails nothing: the code it would send shows in its own log. */
    private void sendCode(Player player, NetworkMessageV2 message) {
        NetworkMessageV2.EmailVerificationRequestMessage request = message.getEmailVerificationRequestMessage();
        NetworkMessageV2.EmailVerificationResponseMessage.Builder response = NetworkMessageV2.EmailVerificationResponseMessage.newBuilder();
        if (!player.password.equals(request.getCurrentPassword())) {
            response.setSuccess(false).setErrorCode(AccountUpdateError.WRONG_PASSWORD.getCode());
        } else {
            String code = String.format("%06d", codes.nextInt(1_000_000));
            pendingEmails.put(player.id, new String[]{request.getNewEmail(), code});
            LOGGER.info("Verification code for {} to confirm {}: {}", player.name, request.getNewEmail(), code);
            response.setSuccess(true);
        }
        world.send(player, World.message(NetworkMessageV2.Type.EmailVerificationResponseMess).setEmailVerificationResponseMessage(response));
    }

    private void confirmEmail(Player player, NetworkMessageV2 message) {
        NetworkMessageV2.EmailVerificationConfirmMessage request = message.getEmailVerificationConfirmMessage();
        String[] pending = pendingEmails.get(player.id);
        if (pending == null || !pending[0].equals(request.getNewEmail())) {
            accountUpdated(player, AccountUpdateError.CODE_NOT_FOUND);
        } else if (!pending[1].equals(request.getVerificationCode())) {
            accountUpdated(player, AccountUpdateError.INVALID_CODE);
        } else {
            pendingEmails.remove(player.id);
            player.email = pending[0];
            accountUpdated(player, null);
        }
    }

    private void emailStatus(Player player, NetworkMessageV2 message) {
        String[] pending = pendingEmails.get(player.id);
        NetworkMessageV2.EmailVerificationStatusResponseMessage.Builder response = NetworkMessageV2.EmailVerificationStatusResponseMessage
                .newBuilder().setHasPendingVerification(pending != null);
        if (pending != null) {
            response.setPendingEmail(pending[0]);
        }
        world.send(player, World.message(NetworkMessageV2.Type.EmailVerificationStatusResponseMess).setEmailVerificationStatusResponseMessage(response));
    }

    // World map and Pokédex

    /** pbo_spawns.csv: Map_Name (as in maps/maps.csv), Pokemon (species name), Type, Rarity, Level (low-high or one), Time. */
    private void readSpawns() throws IOException {
        Map<String, Integer> mapIds = new HashMap<>();
        new MapsMetadataLoader().get().forEach((id, map) -> mapIds.put(map.name, id));
        Map<String, Integer> species = new HashMap<>();
        for (PokemonData data : new PBOPokemonDataLoader(new Gson()).get().values()) {
            species.put(data.getName(), data.getPokedexNumber());
        }
        try (Reader reader = new InputStreamReader(DataLoaderKt.getResourceAsStream("pbo_spawns.csv"), StandardCharsets.UTF_8)) {
            for (CSVRecord row : CSVFormat.EXCEL.withFirstRecordAsHeader().parse(reader)) {
                String[] levels = row.get("Level").split("-");
                spawns.add(NetworkMessage.MapSpawn.newBuilder().setPokedexNum(species.get(row.get("Pokemon")))
                        .setSpawnType(spawnType(row.get("Type")).ordinal())
                        .setRarity(Rarity.fromName(row.get("Rarity")).getId())
                        .setLevelLower(Integer.parseInt(levels[0].trim()))
                        .setLevelUpper(Integer.parseInt(levels[levels.length - 1].trim()))
                        .setTimeOfDay(timeOfDay(row.get("Time")).ordinal()));
                spawnMaps.add(mapIds.get(row.get("Map_Name")));
            }
        }
    }

    /** The map's Grass layer is where LAND spawns are met; the other types go by their names. */
    private static SpawnType spawnType(String type) {
        return type.equalsIgnoreCase("Grass") ? SpawnType.LAND : SpawnType.valueOf(type.toUpperCase(Locale.ENGLISH));
    }

    /** Day or Night as the file writes them (TimeOfDay's names), or TimeOfDay's own labels; empty for all day. */
    private static TimeOfDay timeOfDay(String time) {
        for (TimeOfDay each : TimeOfDay.values()) {
            if (each.name().equalsIgnoreCase(time)) {
                return each;
            }
        }
        return TimeOfDay.getValueFromString(time);
    }

    private void worldMap(Player player) {
        NetworkMessage.MapSpawnInfoMessage.Builder info = NetworkMessage.MapSpawnInfoMessage.newBuilder().setMapId(player.mapId);
        for (int i = 0; i < spawns.size(); i++) {
            if (spawnMaps.get(i) == player.mapId) {
                info.addMapSpawns(spawns.get(i));
            }
        }
        world.send(player, World.message(Type.Map_Spawn_Info_Response_Mess).setMapSpawnInfoMessage(info));
    }

    private void locations(Player player, NetworkMessageV2 message) {
        NetworkMessageV2.PokemonLocationResponseMessage.Builder response = NetworkMessageV2.PokemonLocationResponseMessage.newBuilder();
        for (int pokedexNumber : message.getPokemonLocationRequestMessage().getPokedexNumberList()) {
            NetworkMessageV2.AllPokemonLocationDetails.Builder details = NetworkMessageV2.AllPokemonLocationDetails.newBuilder()
                    .setPokedexNumber(pokedexNumber);
            for (int i = 0; i < spawns.size(); i++) {
                NetworkMessage.MapSpawn.Builder spawn = spawns.get(i);
                if (spawn.getPokedexNum() == pokedexNumber) {
                    details.addPokemonLocationDetails(NetworkMessageV2.PokemonLocationDetail.newBuilder().setMapId(spawnMaps.get(i))
                            .setRarity(spawn.getRarity()).setSpawnType(SpawnType.values()[spawn.getSpawnType()].name())
                            .setSpawnTime(TimeOfDay.values()[spawn.getTimeOfDay()].name()));
                }
            }
            response.addAllPokemonLocationDetails(details);
        }
        world.send(player, World.message(NetworkMessageV2.Type.PokemonLocationResponseMess).setPokemonLocationResponseMessage(response));
    }

    // Bag

    /** Using an item from the bag spends one; a use on a Pokémon through the party dialog has no effect here and fails. */
    private void dropItem(Player player, NetworkMessage message) {
        NetworkMessage.ItemDropOnMapRequestMessage request = message.getItemDropOnMapRequestMessage();
        boolean approved = request.getQuantity() > 0 && player.bag.getOrDefault(request.getItemId(), 0) >= request.getQuantity();
        NetworkMessage.ItemDropOnMapResponseMessage.Builder response = NetworkMessage.ItemDropOnMapResponseMessage.newBuilder().setApproved(approved);
        if (approved) {
            player.addItem(request.getItemId(), -request.getQuantity());
            world.records.dropped(player, itemNames.getOrDefault(request.getItemId(), String.valueOf(request.getItemId())), request.getQuantity());
            response.setChangedItemData(NetworkMessage.ItemDropOnMapResponseMessage.ChangedItemData.newBuilder()
                    .setItemId(request.getItemId()).setQuantity(player.bag.getOrDefault(request.getItemId(), 0)));
        }
        world.send(player, World.message(Type.ItemDropOnMapResponseMess).setItemDropOnMapResponseMessage(response));
    }

    // Achievements

    /** Every account's counter of that stat as the stand-in recorded it (0 if none), ranked; the asker's own row as userData. */
    private void leaderBoard(Player player, NetworkMessage message) {
        int stat = message.getLeaderBoardDataRequestMessage().getPlayerStatTypeId();
        Map<String, Integer> counters = new HashMap<>(world.records.counters.getOrDefault(stat, Map.of()));
        world.records.created.keySet().forEach(name -> counters.putIfAbsent(name, 0));
        counters.putIfAbsent(player.name, 0);
        List<Map.Entry<String, Integer>> ranked = new ArrayList<>(counters.entrySet());
        ranked.sort(Map.Entry.<String, Integer>comparingByValue().reversed());
        NetworkMessage.LeaderBoardRequestResponseMessage.Builder response = NetworkMessage.LeaderBoardRequestResponseMessage.newBuilder();
        for (int i = 0; i < ranked.size(); i++) {
            response.addLeaderBoardData(NetworkMessage.LeaderBoardData.newBuilder().setRank(i + 1)
                    .setUsername(ranked.get(i).getKey()).setCurrentCounter(ranked.get(i).getValue()));
        }
        response.setUserData(NetworkMessage.LeaderBoardData.newBuilder().setUsername(player.name)
                .setCurrentCounter(counters.get(player.name)).setRank(ranked.indexOf(Map.entry(player.name, counters.get(player.name))) + 1));
        world.send(player, World.message(Type.LeaderBoardDataRequestResponseMess).setLeaderBoardRequestResponseMessage(response));
    }

    /** A title the player was given may be worn; none given means none applies. Without an id the worn one comes off. */
    private void applyTitle(Player player, NetworkMessage message) {
        NetworkMessage.TitleIdApplyRequestMessage request = message.getTitleIdApplyRequestMessage();
        NetworkMessage.TitleIdApplyResponseMessage.Builder response = NetworkMessage.TitleIdApplyResponseMessage.newBuilder();
        if (!request.hasTitleId()) {
            titles.remove(player.id);
            response.setSuccess(true);
        } else {
            boolean owned = world.records.titles.getOrDefault(player.name, Set.of()).contains(request.getTitleId());
            if (owned) {
                titles.put(player.id, request.getTitleId());
            }
            response.setSuccess(owned).setTitleId(request.getTitleId());
        }
        world.send(player, World.message(Type.TitleIdApplyResponseMes).setTitleIdApplyResponseMessage(response));
    }
}
