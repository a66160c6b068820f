/*
 * Stand-in for the game server's training of party Pokémon beyond experience (the server is not
 * part of this project): a wild or NPC Pokémon beaten gives its species' EV yields
 * (pokedex/ev_yield.csv) as unassigned EVs, or assigned ones while the player's auto-assignment
 * setting is on; the skill tree (levels and costs from skills/skill_tree.csv, sent at login) is
 * upgraded with the skill points levels bring (EvolutionArea) and reset at level 100 for the points
 * of skills/skill_resets.csv; a move replaced by a learnt one, or an offered move ignored, goes into
 * the move bank as the client chose. The party goes back to the client when a battle screen closes.
 */
package com.jalvera.standin;

import com.google.protobuf.Descriptors;
import com.jalvera.common.data.EVYieldData;
import com.jalvera.common.data.EVYieldDataLoader;
import com.jalvera.common.data.Yield;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.OurPokemonMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.PokemonSkillData;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.PokemonSkillTreeType;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Type;
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2;
import com.jalvera.common.skills.PokemonSkillPointRequestErrors;
import com.jalvera.common.utils.CSVKt;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kotlin.Unit;

final class TrainingArea {
    private static final int RESET_LEVEL = 100;

    private final World world;
    private final EvolutionArea growth;
    private final Map<Integer, EVYieldData> yields;
    private final NetworkMessage.PokemonSkillTreeMetadata.Builder tree = NetworkMessage.PokemonSkillTreeMetadata.newBuilder();
    private final NetworkMessage.PokemonSkillPointsResetMetadata.Builder resets = NetworkMessage.PokemonSkillPointsResetMetadata.newBuilder();
    /** Players whose EVs won are assigned at once (the setting). */
    private final Set<Integer> autoAssign = new HashSet<>();

    TrainingArea(World world, EvolutionArea growth) {
        this.world = world;
        this.growth = growth;
        try {
            yields = new EVYieldDataLoader().get();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        CSVKt.loadCSVWithHeaders("skills/skill_tree.csv", row -> {
            tree.addRepeatedField(field(tree.getDescriptorForType(), PokemonSkillTreeType.valueOf(row.get("Skill")), "_metadata"),
                    NetworkMessage.BoostMetadata.newBuilder().setLevel(Integer.parseInt(row.get("Level")))
                            .setSkillPointsRequired(Integer.parseInt(row.get("Skill Points Required")))
                            .setCurrentLevelBoost(Double.parseDouble(row.get("Current Level Boost")))
                            .setTotalBoost(Double.parseDouble(row.get("Total Boost"))).build());
            return Unit.INSTANCE;
        });
        CSVKt.loadCSVWithHeaders("skills/skill_resets.csv", row -> {
            resets.addSkillPointPerResetList(NetworkMessage.PokemonSkillPointsResetMetadata.SkillPointPerReset.newBuilder()
                    .setResetTimes(Integer.parseInt(row.get("Reset"))).setSkillPointsAwarded(Integer.parseInt(row.get("Skill Points Awarded"))));
            return Unit.INSTANCE;
        });
        resets.setMaxAllowedResets(resets.getSkillPointPerResetListCount());
        world.onLoginMessage((player, login) -> login.setPokemonSkillTreeMetadata(tree).setPokemonSkillPointsResetMetadata(resets)
                .setAutoEvAssignment(autoAssign.contains(player.id)));
        world.on(NetworkMessageV2.Type.ToggleAutoEvAssignmentMess, (player, message) -> {
            if (message.getToggleAutoEvAssignmentMessage().getEnabled()) {
                autoAssign.add(player.id);
            } else {
                autoAssign.remove(player.id);
            }
        });
        world.on(Type.BattleDialogClosedOnClientMessage, (player, message) -> sendParty(player));
        world.on(Type.PokemonSkillUpgradeRequestMess, this::upgrade);
        world.on(Type.PokemonResetRequestMess, this::reset);
    }

    /** The field of the skill data or metadata named after the skill: SKILL_MOVE_BANK to move_bank_level or move_bank_metadata. */
    private static Descriptors.FieldDescriptor field(Descriptors.Descriptor type, PokemonSkillTreeType skill, String suffix) {
        return type.findFieldByName(skill.name().substring("SKILL_".length()).toLowerCase(Locale.ROOT) + suffix);
    }

    /** The beaten species' EV yields, unassigned, or assigned with the setting on. */
    void beaten(Player player, OurPokemonMessage.Builder ours, OurPokemonMessage.Builder beaten) {
        EVYieldData data = yields.get(beaten.getPokedexNum());
        if (data == null) {
            return;
        }
        NetworkMessage.PokemonStats.Builder stats = ours.getPokemonStatsBuilder();
        List<NetworkMessage.PokemonStatValue.Builder> evs = autoAssign.contains(player.id) ? stats.getEvsBuilderList() : stats.getUnassignedEvsBuilderList();
        for (Yield yield : data.getYields()) {
            evs.stream().filter(ev -> ev.getStatNum() == yield.getStatType().ordinal()).forEach(ev -> ev.setStat(ev.getStat() + yield.getEv()));
        }
    }

    /** What a battle changed (EVs, skill points, moves) reaches the client. */
    private void sendParty(Player player) {
        NetworkMessage.FullPartyUpdateMessage.Builder party = NetworkMessage.FullPartyUpdateMessage.newBuilder();
        player.party.forEach(pokemon -> party.addParty(pokemon.build()));
        world.send(player, World.message(Type.FullPartyUpdateMess).setFullPartyUpdateMessage(party));
    }

    private NetworkMessage.BoostMetadata level(PokemonSkillTreeType skill, int level) {
        for (Object row : (List<?>) tree.getField(field(tree.getDescriptorForType(), skill, "_metadata"))) {
            if (((NetworkMessage.BoostMetadata) row).getLevel() == level) {
                return (NetworkMessage.BoostMetadata) row;
            }
        }
        return null;
    }

    /** The next level of the skill, for its skill points. */
    private void upgrade(Player player, NetworkMessage message) {
        NetworkMessage.PokemonSkillUpgradeRequestMessage request = message.getPokemonSkillUpgradeRequestMessage();
        OurPokemonMessage.Builder pokemon = TradeArea.pokemon(player, request.getPokemonDatabaseId());
        if (pokemon == null) {
            return;
        }
        PokemonSkillData.Builder skills = pokemon.getPokemonSkillDataBuilder();
        Descriptors.FieldDescriptor levelField = field(skills.getDescriptorForType(), request.getType(), "_level");
        NetworkMessage.BoostMetadata next = level(request.getType(), (Integer) skills.getField(levelField) + 1);
        NetworkMessage.PokemonSkillUpgradeResponseMessage.Builder response = NetworkMessage.PokemonSkillUpgradeResponseMessage.newBuilder()
                .setPokemonDatabaseId(pokemon.getId());
        if (next == null) {
            response.setSuccess(false).setErrorCode(PokemonSkillPointRequestErrors.ABOVE_MAX_FOR_SKILL.getCode());
        } else if (skills.getSkillPoint() < next.getSkillPointsRequired()) {
            response.setSuccess(false).setErrorCode(PokemonSkillPointRequestErrors.NOT_ENOUGH_SKILL_POINTS.getCode());
        } else {
            skills.setField(levelField, next.getLevel()).setSkillPoint(skills.getSkillPoint() - next.getSkillPointsRequired());
            response.setSuccess(true).setSkillData(skills);
        }
        world.send(player, World.message(Type.PokemonSkillUpgradeResponseMess).setPokemonSkillUpgradeResponseMessage(response));
    }

    /** A level-100 Pokémon goes back to level 1 for the skill points of its next reset. */
    private void reset(Player player, NetworkMessage message) {
        OurPokemonMessage.Builder pokemon = TradeArea.pokemon(player, message.getPokemonResetRequestMessage().getPokemonDatabaseId());
        if (pokemon == null) {
            return;
        }
        PokemonSkillData.Builder skills = pokemon.getPokemonSkillDataBuilder();
        NetworkMessage.PokemonResetResponseMessage.Builder response = NetworkMessage.PokemonResetResponseMessage.newBuilder()
                .setPokemonDbId(pokemon.getId());
        if (pokemon.getLevel() < RESET_LEVEL) {
            response.setSuccess(false).setErrorCode(PokemonSkillPointRequestErrors.NOT_LEVEL_100.getCode());
        } else if (skills.getTotalResets() >= resets.getMaxAllowedResets()) {
            response.setSuccess(false).setErrorCode(PokemonSkillPointRequestErrors.MAX_RESETS.getCode());
        } else {
            int points = resets.getSkillPointPerResetList(skills.getTotalResets()).getSkillPointsAwarded();
            skills.setTotalResets(skills.getTotalResets() + 1).setSkillPoint(skills.getSkillPoint() + points);
            pokemon.setLevel(1).setExp(0).setExpForNextLevel(EvolutionArea.expForNextLevel(1));
            pokemon.setCurrentHp(growth.maxHp(pokemon));
            response.setSuccess(true).setCurrentHPAfterReset(pokemon.getCurrentHp()).setCurrentExp(0)
                    .setExpForNextLevel(pokemon.getExpForNextLevel()).setSkillPoints(skills.getSkillPoint()).setTotalResets(skills.getTotalResets());
        }
        world.send(player, World.message(Type.PokemonResetResponseMess).setPokemonResetResponseMessage(response));
    }

    /**
     * The move left (replaced or ignored) goes into the move bank when the client asked it to: into
     * a free slot (BANK_HAS_EMPTY_SLOTS) or in place of the bank move it named (BANK_MOVE_ADD). The
     * bank's slots are the total boost of its level.
     */
    void moveLeft(Player player, OurPokemonMessage.Builder pokemon, String move, NetworkMessage.MoveBankUpdateAction action, String bankMoveToReplace) {
        if (action != NetworkMessage.MoveBankUpdateAction.BANK_HAS_EMPTY_SLOTS && action != NetworkMessage.MoveBankUpdateAction.BANK_MOVE_ADD) {
            return;
        }
        PokemonSkillData.Builder skills = pokemon.getPokemonSkillDataBuilder();
        List<String> bank = new ArrayList<>(skills.getMovebankMovesList());
        NetworkMessage.BoostMetadata level = level(PokemonSkillTreeType.SKILL_MOVE_BANK, skills.getMoveBankLevel());
        PokemonSkillPointRequestErrors error = null;
        if (level == null) {
            error = PokemonSkillPointRequestErrors.MOVE_BANK_LEVEL_ZERO;
        } else if (bank.contains(move)) {
            error = PokemonSkillPointRequestErrors.MOVE_BANK_ALREADY_HAS_MOVE;
        } else if (action == NetworkMessage.MoveBankUpdateAction.BANK_MOVE_ADD ? !bank.remove(bankMoveToReplace) : bank.size() >= level.getTotalBoost()) {
            error = PokemonSkillPointRequestErrors.UNKNOWN_MOVE_TO_REPLACE;
        }
        NetworkMessage.MoveBankViaLearnUpdateActionResponseMessage.Builder response = NetworkMessage.MoveBankViaLearnUpdateActionResponseMessage
                .newBuilder().setPokemonId(pokemon.getId()).setSuccess(error == null);
        if (error == null) {
            bank.add(move);
            skills.clearMovebankMoves().addAllMovebankMoves(bank);
            response.setPokemonSkillData(skills);
        } else {
            response.setError(error.getCode());
        }
        world.send(player, World.message(Type.MoveBankViaLearnUpdateActionResponseMess).setMoveBankViaLearnUpdateActionResponseMessage(response));
    }
}
