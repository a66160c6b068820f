/*
 * Stand-in for the game server's item use (the server is not part of this project): an item used
 * from the bag does what its kind does. The kind comes from the project's data: machines
 * (ItemType MACHINES and the machine lists), held items (ItemType HOLD_ITEMS), mounts
 * (the items of shop type Mount), mount boxes (item/mount_box.csv) and the kinds of item/item_use.csv
 * (medicine, revive, status cure, PP, EV and IV items, stones, repels, honey, flash light); stones
 * evolve the species of pokedex/stone_evolutions.csv. Medicine asks for the Pokémon first
 * (Med_Use_Poke_Req_Mess), TMs and stones offer the party Pokémon they apply to, and the learnt
 * move or the evolution goes on through EvolutionArea; a held item is given by dragging it onto a
 * party Pokémon, so using it is refused. Any other item only loses one from its stack. A repel
 * counts the steps down to its end, keeping wild battles away meanwhile (BattleArea.repelled), the
 * blaze radar the wild battles (BattleArea.onWildBattle).
 * A new account gets one of each item of these kinds.
 */
package com.jalvera.standin;

import com.google.gson.Gson;
import com.jalvera.common.data.DonatorShopItemType;
import com.jalvera.common.data.ItemData;
import com.jalvera.common.data.ItemDataLoader;
import com.jalvera.common.data.ItemType;
import com.jalvera.common.data.Machine;
import com.jalvera.common.data.MachineDataLoader;
import com.jalvera.common.data.MachineType;
import com.jalvera.common.data.PokemonData;
import com.jalvera.common.data.Rarity;
import com.jalvera.common.data.StatType;
import com.jalvera.common.item.ItemUseFailureReasons;
import com.jalvera.common.mount.MountBoxData;
import com.jalvera.common.mount.MountBoxDataLoader;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.OurPokemonMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Type;
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2;
import com.jalvera.common.stats.EVKt;
import com.jalvera.common.utils.CSVKt;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kotlin.Unit;

final class ItemUseArea {
    /** The kinds of item/item_use.csv. */
    enum Kind { HP, REVIVE, STATUS, PP, PP_ALL, EV, EV_RESET, IV_POTION, IV_TOXIN, IV_RESET, STONE, REPEL, REVERSE_REPEL, HONEY, FLASH_LIGHT }

    /** A row of item/item_use.csv; amount is null where the row leaves it empty (all the way). */
    private record Use(Kind kind, Integer amount, StatType stat) {
    }

    /** The highest IV, as the party dialog's IV buttons take it. */
    private static final int MAX_IV = 31;

    private final World world;
    private final EvolutionArea growth;
    private final Map<Integer, ItemData> items;
    private final Map<Integer, Use> uses = new LinkedHashMap<>();
    private final Map<Integer, Machine> machines;
    private final Set<Integer> mounts;
    private final Map<Integer, MountBoxData> boxes;
    /** Per species, per stone item id, the species it evolves into. */
    private final Map<Integer, Map<Integer, Integer>> stoneEvolutions = new HashMap<>();
    /** Per player id: repel steps left, blaze radar spawns left, the mount ridden, the flash light on, the IVs offered and the randomizer that offered them. */
    private final Map<Integer, Integer> repelSteps = new HashMap<>();
    private final Map<Integer, Integer> radarSpawns = new HashMap<>();
    private final Map<Integer, Integer> riding = new HashMap<>();
    private final Map<Integer, Boolean> flashLights = new HashMap<>();
    private final Map<Integer, OurPokemonMessage.Builder> ivResetOffered = new HashMap<>();
    private final Map<Integer, List<NetworkMessage.PokemonStatValue>> ivResetValues = new HashMap<>();
    private final Map<Integer, Integer> ivResetItem = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    ItemUseArea(World world, EvolutionArea growth) {
        this.world = world;
        this.growth = growth;
        ItemDataLoader loader = new ItemDataLoader();
        items = loader.get();
        Map<String, ItemData> byName = items.values().stream().collect(Collectors.toMap(ItemData::getName, item -> item, (a, b) -> a));
        // A row naming an item that the item data does not hold is left out.
        CSVKt.loadCSVWithHeaders("item/item_use.csv", row -> {
            String amount = row.get("Amount");
            String stat = row.get("Stat");
            if (byName.containsKey(row.get("Item"))) {
                uses.put(byName.get(row.get("Item")).getItemId(), new Use(Kind.valueOf(row.get("Kind")),
                        amount.isEmpty() ? null : Integer.valueOf(amount), stat.isEmpty() ? null : StatType.valueOf(stat)));
            }
            return Unit.INSTANCE;
        });
        CSVKt.loadCSVWithHeaders("pokedex/stone_evolutions.csv", row -> {
            if (byName.containsKey(row.get("Stone"))) {
                stoneEvolutions.computeIfAbsent(Integer.parseInt(row.get("Pokedex Number")), n -> new HashMap<>())
                        .put(byName.get(row.get("Stone")).getItemId(), Integer.parseInt(row.get("Evolution")));
            }
            return Unit.INSTANCE;
        });
        machines = new MachineDataLoader(type -> items.entrySet().stream().filter(entry -> entry.getValue().getCategory() == type)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue))).get();
        mounts = items.values().stream().filter(item -> item.getDonatorShopItemType() == DonatorShopItemType.MOUNT)
                .map(ItemData::getItemId).collect(Collectors.toSet());
        boxes = new MountBoxDataLoader(byName::get).get();

        world.onCreate(this::starterItems);
        world.onLoginMessage((player, login) -> {
            uses.entrySet().stream().filter(entry -> entry.getValue().kind() == Kind.IV_POTION).findFirst().ifPresent(potion -> {
                for (Rarity rarity : Rarity.values()) {
                    login.addRarityToMaxIvPotionsLimit(NetworkMessage.RarityToMaxIVPotion.newBuilder()
                            .setRarityId(rarity.getId()).setLimit(potion.getValue().amount()));
                }
            });
            login.setRepelActive(repelSteps.containsKey(player.id)).setReverseRepelActive(radarSpawns.containsKey(player.id));
        });
        world.onLogout(player -> {
            riding.remove(player.id);
            flashLights.remove(player.id);
        });
        world.onStep(this::stepped);

        world.on(Type.Bag_Item_Use_mess, this::useItem);
        world.on(Type.Med_Use_Poke_Req_Res_Mess, this::medicine);
        world.on(Type.Bag_Item_Out_Batt_Pp_Restore_Move_Slot_Req_Res_Mess, this::ppMoveChosen);
        world.on(Type.Item_Use_Select_Poke_Res, this::teach);
        world.on(Type.Stone_Select_Poke, this::stone);
        world.on(Type.Hold_Item_Cha_Req_Mess, this::hold);
        world.on(Type.Hold_Item_Rem_Req_Mess, this::unhold);
        world.on(Type.IVItemUseRequestMess, this::ivItem);
        world.on(Type.IVResetRequestOptionsDecisionMess, this::ivResetDecision);
        world.on(NetworkMessageV2.Type.RepelStepsLeftRequestMess, (player, message) -> world.send(player,
                World.message(NetworkMessageV2.Type.RepelStepsLeftResponseMess).setRepelStepsLeftResponseMessage(
                        NetworkMessageV2.RepelStepsLeftResponseMessage.newBuilder().setSteps(repelSteps.getOrDefault(player.id, 0)))));
        world.on(Type.ReverseRepelInfoRequestMess, (player, message) -> world.send(player, World.message(Type.ReverseRepelSpawnsLeftInfoMess)
                .setReverseRepelSpawnsLeftInfoMessage(NetworkMessage.ReverseRepelSpawnsLeftInfoMessage.newBuilder()
                        .setSpawnsLeft(radarSpawns.getOrDefault(player.id, 0)))));
    }

    /** One of each item of the kinds above: item_use.csv, the machines, the first two held items, the mounts and the mount boxes. */
    private void starterItems(Player player) {
        uses.keySet().forEach(id -> player.addItem(id, 1));
        machines.keySet().forEach(id -> player.addItem(id, 1));
        items.values().stream().filter(item -> item.getCategory() == ItemType.HOLD_ITEMS).map(ItemData::getItemId).sorted().limit(2)
                .forEach(id -> player.addItem(id, 1));
        mounts.forEach(id -> player.addItem(id, 1));
        boxes.keySet().forEach(id -> player.addItem(id, 1));
    }

    // From the bag

    private void useItem(Player player, NetworkMessage message) {
        NetworkMessage.BagItemUseReqMessage request = message.getBagItemUseReqMessage();
        int itemId = request.getItemId();
        if (player.bag.getOrDefault(itemId, 0) <= 0) {
            refuse(player, request, ItemUseFailureReasons.DOES_NOT_EXIST);
            return;
        }
        if (request.getItemUseSource() == NetworkMessage.BagItemUseSource.VIA_UI && request.hasItemUseUISource()) {
            fromPartyDialog(player, request);
            return;
        }
        Use use = uses.get(itemId);
        if (machines.containsKey(itemId)) {
            offerMachine(player, machines.get(itemId));
        } else if (mounts.contains(itemId)) {
            mount(player, itemId);
        } else if (boxes.containsKey(itemId)) {
            openBox(player, boxes.get(itemId));
        } else if (items.containsKey(itemId) && items.get(itemId).getCategory() == ItemType.HOLD_ITEMS) {
            // A held item is given by dragging it onto a party Pokémon (hold).
            refuse(player, request, ItemUseFailureReasons.INVALID_USE);
        } else if (use == null) {
            consume(player, itemId);
        } else {
            switch (use.kind()) {
                case IV_POTION -> refuse(player, request, ItemUseFailureReasons.IV_POTION_CANNOT_BE_USED_FROM_BAG);
                case IV_TOXIN -> refuse(player, request, ItemUseFailureReasons.IV_TOXIN_CANNOT_BE_USED_FROM_BAG);
                case STONE -> world.send(player, World.message(Type.Poss_Stone_Evo_Poke).setPossibleStoneEvoPokemon(
                        NetworkMessage.PossibleStoneEvoPokemon.newBuilder().setItemId(itemId).addAllPossiblePokemonId(
                                ids(player, pokemon -> evolvesBy(pokemon, itemId) != null))));
                case REPEL -> {
                    if (repelSteps.containsKey(player.id)) {
                        refuse(player, request, ItemUseFailureReasons.ANOTHER_REPEL_IN_PROCESS);
                        return;
                    }
                    repelSteps.put(player.id, use.amount());
                    consume(player, itemId);
                    world.send(player, World.message(Type.RepelEffectAppliedMess).setRepelEffectAppliedMessage(
                            NetworkMessage.RepelEffectAppliedMessage.newBuilder().setStepCounter(use.amount())));
                }
                case REVERSE_REPEL -> {
                    if (radarSpawns.containsKey(player.id)) {
                        refuse(player, request, ItemUseFailureReasons.ANTI_REPEL_IN_PROGRESS);
                        return;
                    }
                    radarSpawns.put(player.id, use.amount());
                    consume(player, itemId);
                    world.send(player, World.message(Type.ReverseRepelAlliedMess).setReverseRepelAppliedMessage(
                            NetworkMessage.ReverseRepelAppliedMessage.newBuilder().setSpawnsLeft(use.amount())));
                }
                case HONEY -> {
                    consume(player, itemId);
                    world.send(player, World.message(Type.Honey_App_Succ_Mess));
                }
                case FLASH_LIGHT -> world.send(player, World.message(
                        flashLights.put(player.id, true) == null ? Type.Flash_Light_Approved_Mess : Type.Flash_Light_Rejected_Mess));
                default -> world.send(player, World.message(Type.Med_Use_Poke_Req_Mess).setMedicineUsePokeSelectRequestMessage(
                        NetworkMessage.MedicineUsePokeSelectRequestMessage.newBuilder().setItemId(itemId)
                                .addAllPokemons(ids(player, pokemon -> applies(use, pokemon)))));
            }
        }
    }

    private static List<Long> ids(Player player, Predicate<OurPokemonMessage.Builder> applies) {
        return player.party.stream().filter(applies).map(OurPokemonMessage.Builder::getId).toList();
    }

    /** Whether the medicine does anything to the Pokémon. */
    private boolean applies(Use use, OurPokemonMessage.Builder pokemon) {
        boolean fainted = pokemon.getCurrentHp() <= 0;
        return switch (use.kind()) {
            case HP -> !fainted && pokemon.getCurrentHp() < growth.maxHp(pokemon);
            case REVIVE -> fainted;
            case STATUS -> !fainted && pokemon.getStatus() != NetworkMessage.MiscStatusType.No_Status;
            case PP, PP_ALL -> pokemon.getMovesList().stream().anyMatch(move -> move.getPp() < move.getMaxpPp());
            case EV -> stat(pokemon.getPokemonStats().getUnassignedEvsList(), use.stat()) < EVKt.MAX_EV_PER_STAT;
            case EV_RESET -> pokemon.getPokemonStats().getEvsList().stream().anyMatch(ev -> ev.getStat() > 0)
                    || pokemon.getPokemonStats().getUnassignedEvsList().stream().anyMatch(ev -> ev.getStat() > 0);
            default -> true;
        };
    }

    private static int stat(List<NetworkMessage.PokemonStatValue> values, StatType stat) {
        return values.stream().filter(value -> value.getStatNum() == stat.ordinal()).mapToInt(NetworkMessage.PokemonStatValue::getStat).sum();
    }

    /** The Pokémon chosen for the medicine (Med_Use_Poke_Req_Res_Mess). */
    private void medicine(Player player, NetworkMessage message) {
        NetworkMessage.MedicineUsePokeSelectRequestResponseMessage request = message.getMedicineUsePokeSelectRequestResponseMessage();
        int itemId = request.getItemId();
        Use use = uses.get(itemId);
        OurPokemonMessage.Builder pokemon = TradeArea.pokemon(player, request.getPokemonId());
        if (use == null || pokemon == null || player.bag.getOrDefault(itemId, 0) <= 0 || !applies(use, pokemon)) {
            refuse(player, NetworkMessage.BagItemUseReqMessage.newBuilder().setItemId(itemId).build(), ItemUseFailureReasons.INVALID_USE);
            return;
        }
        int maxHp = growth.maxHp(pokemon);
        switch (use.kind()) {
            case HP -> {
                int healed = Math.min(use.amount() == null ? maxHp : use.amount(), maxHp - pokemon.getCurrentHp());
                pokemon.setCurrentHp(pokemon.getCurrentHp() + healed);
                world.send(player, World.message(Type.Bag_Item_Usa_Hp_Rest_Mess).setBagItemUsageHpRestorMessage(
                        NetworkMessage.BagItemUsageHpRestorMessage.newBuilder().setPokemonId(pokemon.getId()).setHpToRestore(healed)));
            }
            case REVIVE -> {
                int healed = Math.max(1, maxHp * (use.amount() == null ? 100 : use.amount()) / 100);
                pokemon.setCurrentHp(healed);
                world.send(player, World.message(Type.Bag_Item_Out_Batt_Revive_Mess).setBagItemOutsideBattleReviveMessage(
                        NetworkMessage.BagItemOutsideBattleReviveMessage.newBuilder().setPokemonId(pokemon.getId()).setHpToHeal(healed)));
            }
            case STATUS -> {
                int status = pokemon.getStatus().getNumber();
                pokemon.setStatus(NetworkMessage.MiscStatusType.No_Status);
                world.send(player, World.message(Type.Bag_Item_Out_Batt_Status_Rem_Mess).setBagItemUseOutsideBattleStatusRemoveMessage(
                        NetworkMessage.BagItemUseOutsideBattleStatusRemoveMessage.newBuilder().setPokemonId(pokemon.getId()).setStatus(status)));
            }
            case PP -> {
                // The move is asked for; the item is used once it is chosen.
                world.send(player, World.message(Type.Bag_Item_Out_Batt_Pp_Restore_Move_Slot_Req_Mess).setBagItemPpRestorePokeMoveSlotRequestMessage(
                        NetworkMessage.BagItemPpRestorePokeMoveSlotRequestMessage.newBuilder().setId(pokemon.getId()).setItemId(itemId)));
                return;
            }
            case PP_ALL -> restorePp(player, pokemon, itemId, use, -1, NetworkMessage.BagItemUseSource.VIA_BAG);
            case EV -> addEvs(player, pokemon, itemId, use);
            case EV_RESET -> {
                NetworkMessage.PokemonStats.Builder stats = pokemon.getPokemonStatsBuilder();
                stats.getEvsBuilderList().forEach(ev -> ev.setStat(0));
                stats.getUnassignedEvsBuilderList().forEach(ev -> ev.setStat(0));
                world.send(player, World.message(Type.EVResetMess).setEVResetMessage(NetworkMessage.EVResetMessage.newBuilder()
                        .setPokemonId(pokemon.getId()).setResetType(NetworkMessage.EVResetMessage.EVResetType.ALL)
                        .addAllEvs(stats.getEvsList()).addAllUnassignedEvs(stats.getUnassignedEvsList())));
            }
            case IV_RESET -> {
                List<NetworkMessage.PokemonStatValue> generated = new ArrayList<>();
                for (StatType stat : StatType.Companion.getPERMANENT_STATS()) {
                    generated.add(NetworkMessage.PokemonStatValue.newBuilder().setStatNum(stat.ordinal()).setStat(random.nextInt(MAX_IV + 1)).build());
                }
                ivResetOffered.put(player.id, pokemon);
                ivResetValues.put(player.id, generated);
                ivResetItem.put(player.id, itemId);
                pokemon.setIvRandomizersUsed(pokemon.getIvRandomizersUsed() + 1);
                world.send(player, World.message(Type.IVResetRequestOptionsResponseMess).setIVResetRequestOptionsResponseMessage(
                        NetworkMessage.IVResetRequestOptionsResponseMessage.newBuilder().setPokemonId(pokemon.getId())
                                .addAllCurrentIvs(pokemon.getPokemonStats().getIvsList()).addAllGeneratedIvs(generated)));
                world.send(player, World.message(Type.IVRandomizerIncrementedMess).setIVRandomizerIncrementedMessage(
                        NetworkMessage.IVRandomizerIncrementedMessage.newBuilder().setPokemonDatabaseId(pokemon.getId())));
                // The randomizer is spent when its IVs are applied (ivResetDecision).
                return;
            }
            default -> {
                return;
            }
        }
        consume(player, itemId);
    }

    /** The move chosen for a PP item (Bag_Item_Out_Batt_Pp_Restore_Move_Slot_Req_Res_Mess). */
    private void ppMoveChosen(Player player, NetworkMessage message) {
        NetworkMessage.BagItemPpRestorePokeMoveSlotRequestResponseMessage request = message.getBagItemPpRestorePokeMoveSlotRequestResponseMessage();
        OurPokemonMessage.Builder pokemon = TradeArea.pokemon(player, request.getId());
        Use use = uses.get(request.getItemId());
        if (pokemon == null || use == null || use.kind() != Kind.PP || player.bag.getOrDefault(request.getItemId(), 0) <= 0) {
            refuse(player, NetworkMessage.BagItemUseReqMessage.newBuilder().setItemId(request.getItemId()).build(), ItemUseFailureReasons.INVALID_USE);
            return;
        }
        restorePp(player, pokemon, request.getItemId(), use, request.getSlotNum(), NetworkMessage.BagItemUseSource.VIA_BAG);
        consume(player, request.getItemId());
    }

    /** Restores the PP of the move in that slot (every move for -1) by the amount, up to its maximum. */
    private void restorePp(Player player, OurPokemonMessage.Builder pokemon, int itemId, Use use, int slot, NetworkMessage.BagItemUseSource source) {
        NetworkMessage.BagItemOutsideBattlePpRestoreMessage.Builder restored = NetworkMessage.BagItemOutsideBattlePpRestoreMessage.newBuilder()
                .setBagItemSource(source).setId(pokemon.getId()).setItemId(itemId);
        for (NetworkMessage.PokemonMoveMessage.Builder move : pokemon.getMovesBuilderList()) {
            if (slot < 0 || move.getSlotNum() == slot) {
                move.setPp(Math.min(move.getMaxpPp(), use.amount() == null ? move.getMaxpPp() : move.getPp() + use.amount()));
                restored.addPpRestoreMessage(NetworkMessage.PpRestoreMessage.newBuilder().setSlotNum(move.getSlotNum()).setCurrPp(move.getPp()));
            }
        }
        world.send(player, World.message(Type.Bag_Item_Out_Batt_Pp_Restore_Mess).setBagItemOutsideBattlePpRestoreMessage(restored));
    }

    private void addEvs(Player player, OurPokemonMessage.Builder pokemon, int itemId, Use use) {
        int evs = 0;
        for (NetworkMessage.PokemonStatValue.Builder unassigned : pokemon.getPokemonStatsBuilder().getUnassignedEvsBuilderList()) {
            if (unassigned.getStatNum() == use.stat().ordinal()) {
                unassigned.setStat(Math.min(EVKt.MAX_EV_PER_STAT, unassigned.getStat() + use.amount()));
                evs = unassigned.getStat();
            }
        }
        world.send(player, World.message(Type.ProteinUseEVUpdateMess).setProteinUseEVUpdateMessage(NetworkMessage.ProteinUseEVUpdateMessage.newBuilder()
                .setPokemonId(pokemon.getId()).setProteinItemId(itemId).setStatNum(use.stat().ordinal()).setUpdatedUnAllocatedEvs(evs)));
    }

    /** EV and PP items used in a party Pokémon's dialog, on that Pokémon (and the move, for PP). */
    private void fromPartyDialog(Player player, NetworkMessage.BagItemUseReqMessage request) {
        Use use = uses.get(request.getItemId());
        OurPokemonMessage.Builder pokemon = TradeArea.pokemon(player, request.getAppliedOnPokemonId());
        if (pokemon == null) {
            refuse(player, request, ItemUseFailureReasons.POKEMON_NOT_SELECTED_FOR_ITEM);
        } else if (use != null && use.kind() == Kind.EV) {
            if (!applies(use, pokemon)) {
                refuse(player, request, ItemUseFailureReasons.POKEMON_HAS_MAX_EV_ALLOCATED_ON_STAT);
                return;
            }
            addEvs(player, pokemon, request.getItemId(), use);
            consume(player, request.getItemId());
        } else if (use != null && (use.kind() == Kind.PP || use.kind() == Kind.PP_ALL)) {
            int slot = use.kind() == Kind.PP ? request.getMoveSlotNumber() : -1;
            if (pokemon.getMovesList().stream().noneMatch(move -> (slot < 0 || move.getSlotNum() == slot) && move.getPp() < move.getMaxpPp())) {
                refuse(player, request, ItemUseFailureReasons.PP_ALREADY_MAX);
                return;
            }
            restorePp(player, pokemon, request.getItemId(), use, slot, NetworkMessage.BagItemUseSource.VIA_UI);
            consume(player, request.getItemId());
        } else {
            refuse(player, request, ItemUseFailureReasons.INVALID_USE);
        }
    }

    // IV items (the party dialog's IV buttons, and the IV randomizer's offer)

    private void ivItem(Player player, NetworkMessage message) {
        NetworkMessage.IVItemUseRequestMessage request = message.getIVItemUseRequestMessage();
        OurPokemonMessage.Builder pokemon = TradeArea.pokemon(player, request.getPokemonDatabaseId());
        Use use = uses.get(request.getItemId());
        NetworkMessage.IVItemUseResponseMessage.Builder response = NetworkMessage.IVItemUseResponseMessage.newBuilder()
                .setItemId(request.getItemId()).setPokemonDatabaseId(request.getPokemonDatabaseId());
        boolean raise = use != null && use.kind() == Kind.IV_POTION;
        if (pokemon != null && (raise || use != null && use.kind() == Kind.IV_TOXIN) && player.bag.getOrDefault(request.getItemId(), 0) > 0
                && (!raise || pokemon.getIvPotionsUsed() < use.amount())) {
            for (NetworkMessage.PokemonStatValue.Builder iv : pokemon.getPokemonStatsBuilder().getIvsBuilderList()) {
                if (iv.getStatNum() == request.getStatType() && iv.getStat() < MAX_IV && raise) {
                    iv.setStat(iv.getStat() + 1);
                    response.setSuccess(true);
                } else if (iv.getStatNum() == request.getStatType() && iv.getStat() > 0 && !raise) {
                    iv.setStat(iv.getStat() - 1);
                    response.setSuccess(true);
                }
            }
        }
        if (response.getSuccess()) {
            player.addItem(request.getItemId(), -1);
            if (raise) {
                pokemon.setIvPotionsUsed(pokemon.getIvPotionsUsed() + 1);
            }
            response.addAllNewIVs(pokemon.getPokemonStats().getIvsList());
        } else {
            response.setFailureMessage(NetworkMessage.IVItemUseResponseMessage.FailureMessage.getDefaultInstance());
        }
        world.send(player, World.message(Type.IVItemUseResponseMess).setIVItemUseResponseMessage(response));
    }

    private void ivResetDecision(Player player, NetworkMessage message) {
        OurPokemonMessage.Builder pokemon = ivResetOffered.remove(player.id);
        List<NetworkMessage.PokemonStatValue> generated = ivResetValues.remove(player.id);
        Integer itemId = ivResetItem.remove(player.id);
        NetworkMessage.IVResetRequestOptionsDecisionAckMessage.Builder ack = NetworkMessage.IVResetRequestOptionsDecisionAckMessage.newBuilder()
                .setSucceeded(pokemon != null);
        if (pokemon != null && message.getIVResetRequestOptionsDecisionMessage().getAccepted()) {
            pokemon.getPokemonStatsBuilder().clearIvs().addAllIvs(generated);
            pokemon.setIvPotionsUsed(0);
            ack.setPokemonId(pokemon.getId()).setUpdatesStats(true).addAllGeneratedIvs(generated);
            consume(player, itemId);
        }
        world.send(player, World.message(Type.IVResetRequestOptionsDecisionAckMess).setIVResetRequestOptionsDecisionAckMessage(ack));
    }

    // Machines and stones

    private void offerMachine(Player player, Machine machine) {
        if (machine.getMachineType() == MachineType.GEN_7_TM || machine.getMachineType() == MachineType.HM) {
            refuse(player, NetworkMessage.BagItemUseReqMessage.newBuilder().setItemId(machine.getItemId()).build(),
                    machine.getMachineType() == MachineType.HM ? ItemUseFailureReasons.HM_CANNOT_BE_TAUGHT : ItemUseFailureReasons.GEN_7_TM_CANNOT_BE_TAUGHT);
            return;
        }
        world.send(player, World.message(Type.Poss_TM_Poke).setPossibleTMPokemon(NetworkMessage.PossibleTMPokemon.newBuilder()
                .setItemId(machine.getItemId()).addAllPossiblePokemonIds(ids(player, pokemon -> learns(pokemon, machine)))));
    }

    /** Whether the species learns the machine's move (its data's machine moves) and the Pokémon does not know it yet. */
    private boolean learns(OurPokemonMessage.Builder pokemon, Machine machine) {
        PokemonData species = growth.species.get(pokemon.getPokedexNum());
        return species.getTmMovesByMachineType().getOrDefault(machine.getMachineType(), Set.of()).contains(machine.getMoveName())
                && pokemon.getMovesList().stream().noneMatch(move -> move.getName().equals(machine.getMoveName()));
    }

    /** The Pokémon chosen for a TM (Item_Use_Select_Poke_Res): the move is offered to learn, and learnt through EvolutionArea. */
    private void teach(Player player, NetworkMessage message) {
        NetworkMessage.ItemUsageSelectionPokemon request = message.getItemUsageSelectionPokemon();
        OurPokemonMessage.Builder pokemon = TradeArea.pokemon(player, request.getPokemonId());
        Machine machine = machines.get(request.getItemId());
        boolean learns = pokemon != null && machine != null && player.bag.getOrDefault(request.getItemId(), 0) > 0 && learns(pokemon, machine);
        NetworkMessage.TmLearnRequestResponseMessage.Builder response = NetworkMessage.TmLearnRequestResponseMessage.newBuilder()
                .setPokemonId(request.getPokemonId()).setSuccess(learns);
        if (learns) {
            growth.offerMove(pokemon.getId(), machine.getMoveName(), () -> consume(player, request.getItemId()));
            response.setLearnableMoves(machine.getMoveName());
        }
        world.send(player, World.message(Type.TM_Lea_Req_Res_Mess).setTmLearnRequestResponseMessage(response));
    }

    private Integer evolvesBy(OurPokemonMessage.Builder pokemon, int stoneId) {
        return stoneEvolutions.getOrDefault(pokemon.getPokedexNum(), Map.of()).get(stoneId);
    }

    /** The Pokémon chosen for a stone (Stone_Select_Poke): its evolution is offered, and evolved through EvolutionArea. */
    private void stone(Player player, NetworkMessage message) {
        NetworkMessage.ItemUsageSelectionPokemon request = message.getItemUsageSelectionPokemon();
        OurPokemonMessage.Builder pokemon = TradeArea.pokemon(player, request.getPokemonId());
        Integer into = pokemon == null || player.bag.getOrDefault(request.getItemId(), 0) <= 0 ? null : evolvesBy(pokemon, request.getItemId());
        NetworkMessage.StoneUseReqResponseMessage.Builder response = NetworkMessage.StoneUseReqResponseMessage.newBuilder().setSuccess(into != null);
        if (into != null) {
            growth.offerEvolution(pokemon.getId(), into, () -> consume(player, request.getItemId()));
            response.setEvolutionMessage(NetworkMessage.EvolutionPossibleMessage.newBuilder().setDatabaseId(pokemon.getId())
                    .setEvolutionPokedexNumber(into));
        }
        world.send(player, World.message(Type.Stone_Evo_Req_Res_Mess).setStoneUseReqResponseMessage(response));
    }

    // Held items

    /** A held item from the bag onto the Pokémon; one it held before goes back to the bag. */
    private void hold(Player player, NetworkMessage message) {
        NetworkMessage.HoldItemChangeRequestMessage request = message.getHoldItemChangeRequestMessage();
        OurPokemonMessage.Builder pokemon = TradeArea.pokemon(player, request.getPokemonId());
        ItemData item = items.get(request.getItemId());
        boolean approved = pokemon != null && item != null && item.getCategory() == ItemType.HOLD_ITEMS
                && player.bag.getOrDefault(request.getItemId(), 0) > 0;
        if (approved) {
            if (pokemon.getHoldItemId() > 0) {
                changeQuantity(player, pokemon.getHoldItemId(), 1);
            }
            pokemon.setHoldItemId(request.getItemId());
            changeQuantity(player, request.getItemId(), -1);
        }
        world.send(player, World.message(Type.Hold_Item_Cha_Req_Res_Mess).setHoldItemChangeRequestResponseMessage(
                NetworkMessage.HoldItemChangeRequestResponseMessage.newBuilder().setApproved(approved)
                        .setItemId(request.getItemId()).setPokemonId(request.getPokemonId())));
    }

    private void unhold(Player player, NetworkMessage message) {
        long pokemonId = message.getHoldItemRemovalRequestMessage().getPokemonId();
        OurPokemonMessage.Builder pokemon = TradeArea.pokemon(player, pokemonId);
        boolean approved = pokemon != null && pokemon.getHoldItemId() > 0;
        if (approved) {
            changeQuantity(player, pokemon.getHoldItemId(), 1);
            // The client reads a negative id as no held item.
            pokemon.setHoldItemId(-1);
        }
        world.send(player, World.message(Type.Hold_Item_Rem_Req_Res_Mess).setHoldItemRemovalRequestResponseMessage(
                NetworkMessage.HoldItemRemovalRequestResponseMessage.newBuilder().setApproved(approved).setPokemonId(pokemonId)));
    }

    // Mounts, mount boxes, repels

    /** Gets on the mount, or off it when already riding it; the others on the map see it. */
    private void mount(Player player, int itemId) {
        Integer ridden = riding.remove(player.id);
        if (ridden != null) {
            world.send(player, World.message(Type.PlayerMountRemovedMess).setPlayerMountRemovedMessage(
                    NetworkMessage.PlayerMountRemovedMessage.newBuilder().setItemId(ridden)));
            world.sendToMap(player.mapId, World.message(Type.Enemy_Mound_Removed_Mess).setEnemyMountRemovedMessage(
                    NetworkMessage.EnemyMountRemovedMessage.newBuilder().setItemId(ridden).setPlayerId(player.id)).build(), player);
            if (ridden == itemId) {
                return;
            }
        }
        riding.put(player.id, itemId);
        world.send(player, World.message(Type.PlayerMountAttachedMess).setPlayerMountAssignedMessage(
                NetworkMessage.PlayerMountAssignedMessage.newBuilder().setItemId(itemId)));
        world.sendToMap(player.mapId, World.message(Type.Enemy_Mount_Add_Mess).setEnemyMountAddMessage(
                NetworkMessage.EnemyMountAddMessage.newBuilder().setItemId(itemId).setPlayerId(player.id)).build(), player);
    }

    /** The box's basic mount (item/mount_box.csv) goes into the bag. */
    private void openBox(Player player, MountBoxData box) {
        player.addItem(box.getItemId(), -1);
        player.addItem(box.getNonShinyMountId(), 1);
        world.send(player, World.message(Type.LootBoxOpenedRewardMess).setLootBoxOpenedRewardMessage(NetworkMessage.LootBoxOpenedRewardMessage.newBuilder()
                .setBoxWhichWasOpenedLatestQuantity(NetworkMessage.ItemMessage.newBuilder().setItemId(box.getItemId())
                        .setQuantity(player.bag.getOrDefault(box.getItemId(), 0)))
                .addRewards(NetworkMessage.LootBoxItem.newBuilder().setItemId(box.getNonShinyMountId()).setQuantityAdded(1))));
    }

    /** Each step takes one from the repel's steps; the last one ends it. */
    private void stepped(Player player) {
        if (countedDown(repelSteps, player)) {
            world.send(player, World.message(Type.RepelEffectWoreOffMess));
        }
    }

    /** Whether a repel still lasts for the player (no wild battles then). */
    boolean repelled(Player player) {
        return repelSteps.containsKey(player.id);
    }

    /** A wild battle takes one from the blaze radar's spawns; the last one ends it and offers to use another. */
    void wildBattle(Player player) {
        if (countedDown(radarSpawns, player)) {
            world.send(player, World.message(Type.ReverseRepelConsumedMess));
            world.send(player, World.message(NetworkMessageV2.Type.BlazeRadarConsumedApplyAgainMess));
        }
    }

    /** Takes one from what the player has left; whether that was the last one (then it is gone). */
    private static boolean countedDown(Map<Integer, Integer> left, Player player) {
        Integer count = left.get(player.id);
        if (count == null || count > 1) {
            left.computeIfPresent(player.id, (id, n) -> n - 1);
            return false;
        }
        left.remove(player.id);
        return true;
    }

    // Answers on the bag

    /** One of the item is used: the bag's new quantity (Item_Use_Res_Mess). */
    private void consume(Player player, int itemId) {
        player.addItem(itemId, -1);
        world.send(player, World.message(Type.Item_Use_Res_Mess).setItemUseResponseMessage(NetworkMessage.ItemUseResponseMessage.newBuilder()
                .setItemId(itemId).setApproved(true).setNewQuantity(player.bag.getOrDefault(itemId, 0))));
    }

    private void changeQuantity(Player player, int itemId, int change) {
        player.addItem(itemId, change);
        world.send(player, World.message(Type.Item_Qua_Chang_Mess).setItemQuantityChangeMessage(NetworkMessage.ItemQuantityChangeMessage.newBuilder()
                .setItemMessage(NetworkMessage.ItemMessage.newBuilder().setItemId(itemId).setQuantity(player.bag.getOrDefault(itemId, 0)))));
    }

    /** A use refused: to the party dialog that asked (ItemUseViaUIFailureResponseMess), else to the bag (Item_Use_Res_Mess). */
    private void refuse(Player player, NetworkMessage.BagItemUseReqMessage request, ItemUseFailureReasons reason) {
        if (request.hasItemUseUISource()) {
            world.send(player, World.message(Type.ItemUseViaUIFailureResponseMess).setItemUseViaUIFailureResponseMessage(
                    NetworkMessage.ItemUseViaUIFailureResponseMessage.newBuilder().setItemId(request.getItemId())
                            .setPokemonId(request.getAppliedOnPokemonId()).setSource(request.getItemUseUISource())
                            .setItemUseFailureReasonCode(reason.ordinal())));
        } else {
            world.send(player, World.message(Type.Item_Use_Res_Mess).setItemUseResponseMessage(NetworkMessage.ItemUseResponseMessage.newBuilder()
                    .setItemId(request.getItemId()).setApproved(false).setFailureReason(reason.localeKey)));
        }
    }
}
