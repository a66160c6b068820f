/*
 * Stand-in for the game server's battles (the server is not part of this project): wild battles in
 * the map's grass, the trainer NPC's battle, PvP between two players (from the pie menu, or started
 * by another area through startPvp), and the battle captcha. It is plain: the chosen move lowers the
 * target's HP by a figure from the move's power in the project's move data and the project's type
 * chart; a Pokémon at 0 HP faints; the party's HP, experience and levels are kept for the run
 * (experience and what follows it through EvolutionArea). Wild and NPC Pokémon are species of the
 * project's data at the level of the player's lead, knowing the last four moves of their learnset.
 */
package com.jalvera.standin;

import com.badlogic.gdx.utils.XmlReader;
import com.jalvera.common.data.ItemData;
import com.jalvera.common.data.ItemDataLoader;
import com.jalvera.common.data.ItemType;
import com.jalvera.common.data.PokemonData;
import com.jalvera.common.data.PokemonType;
import com.jalvera.common.data.ShowdownMoveData;
import com.jalvera.common.data.StatType;
import com.jalvera.common.moderation.AdminLevel;
import com.jalvera.common.moderation.ServerCommand;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.BattleMoveMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Effectiveness;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.OurPokemonMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Type;
import com.jalvera.common.statistics.PlayerStatType;
import com.jalvera.game.client.util.PBOEncoderKt;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;

public final class BattleArea {
    /** A wild battle starts on every third step the player takes in grass. */
    private static final int GRASS_STEPS_PER_WILD_BATTLE = 3;
    /** Seconds the client gives the battle captcha and the manual captcha before it closes the game. */
    private static final int BATTLE_CAPTCHA_SECONDS = 90;
    private static final int MANUAL_CAPTCHA_SECONDS = 45;
    private static final int NPC_TEAM_SIZE = 2;

    /** Told the winner and the loser when a PvP battle ends. */
    public BiConsumer<Player, Player> onPvpOver = (winner, loser) -> { };
    /** Given a Pokémon caught while the party is full. */
    public BiConsumer<Player, OurPokemonMessage.Builder> onCaughtToBox = (player, pokemon) -> { };
    /** Told the player who beat the trainer NPC. */
    public Consumer<Player> onTrainerDefeated = player -> { };
    /** Told the species a player meets in a wild or trainer battle, and the one caught. */
    public BiConsumer<Player, Integer> onSeen = (player, species) -> { };
    public BiConsumer<Player, Integer> onCaught = (player, species) -> { };
    /** Told the player who won a battle. */
    public Consumer<Player> onWon = player -> { };
    /** A wild battle started for the player (the blaze radar counts them). */
    public Consumer<Player> onWildBattle = player -> { };
    /** Whether a repel keeps wild battles from the player. */
    public Predicate<Player> repelled = player -> false;
    /** Told the player, its Pokémon and the wild or NPC Pokémon it beat. */
    public Beaten onBeaten = (player, ours, beaten) -> { };

    public interface Beaten {
        void accept(Player player, OurPokemonMessage.Builder ours, OurPokemonMessage.Builder beaten);
    }

    private enum Kind { WILD, NPC, PVP }

    /** One side of a battle: a player's party, or the wild or NPC Pokémon (player null). */
    private static final class Side {
        final Player player;
        final List<OurPokemonMessage.Builder> team;
        OurPokemonMessage.Builder active;
        /** PvP: the action chosen this turn, waiting for the other side's. */
        BattleMoveMessage choice;
        /** Asked to send a Pokémon in after its active one fainted. */
        boolean mustSwitch;

        Side(Player player, List<OurPokemonMessage.Builder> team) {
            this.player = player;
            this.team = team;
        }

        boolean hasAlive() {
            return team.stream().anyMatch(p -> p.getCurrentHp() > 0);
        }
    }

    private static final class Battle {
        final Kind kind;
        final Side us;
        final Side them;
        final long id;
        final long start = System.currentTimeMillis();
        int turn;
        boolean captchaPending;
        boolean over;

        Battle(Kind kind, Side us, Side them, long id) {
            this.kind = kind;
            this.us = us;
            this.them = them;
            this.id = id;
        }

        Side sideOf(Player player) {
            return us.player == player ? us : them;
        }

        Side other(Side side) {
            return side == us ? them : us;
        }
    }

    private final World world;
    final EvolutionArea growth;
    private final Map<Integer, ItemData> items;
    private final boolean battleCaptcha;
    /** Per map id, which tiles (x, y up) are grass, from the map's Grass layer. */
    private final Map<Integer, boolean[][]> grass = new HashMap<>();
    private final Map<Integer, Integer> grassSteps = new HashMap<>();
    private final Map<Integer, Integer> wildEncounters = new HashMap<>();
    private final Map<Integer, Battle> battles = new HashMap<>();
    /** Challenger id to the ids it challenged, with the request type. */
    private final Map<Integer, Map<Integer, NetworkMessage.RequestType>> challenges = new HashMap<>();
    /** Player id to the moderator whose captcha it must answer. */
    private final Map<Integer, Long> manualCaptchas = new HashMap<>();
    private long nextBattleId = 1;

    BattleArea(World world) {
        this.world = world;
        this.growth = new EvolutionArea(world);
        this.items = new ItemDataLoader().get();
        this.battleCaptcha = Boolean.parseBoolean(world.settings.getProperty("standin.battle.captcha", "false"));
        world.onStep(this::stepped);
        world.onNpc(Npcs.TRAINER, this::startNpc);
        world.onNpc(Npcs.HEALER, this::heal);
        world.on(Type.Bat_Mov_Mes, this::move);
        world.on(Type.BattleDialogClosedOnClientMessage, this::closed);
        world.on(Type.Req_Mess, this::challenge);
        world.on(Type.CaptchaTrialInfoMess, this::captchaAnswer);
        world.onCommand("captcha", this::captchaCommand);
        world.onLogout(this::left);
    }

    // ---- starting battles ----

    private void stepped(Player player) {
        if (battles.containsKey(player.id) || !onGrass(player) || lead(player.party) == null || repelled.test(player)) {
            return;
        }
        int steps = grassSteps.merge(player.id, 1, Integer::sum);
        if (steps % GRASS_STEPS_PER_WILD_BATTLE == 0) {
            startWild(player);
            onWildBattle.accept(player);
        }
    }

    private boolean onGrass(Player player) {
        boolean[][] tiles = grass.computeIfAbsent(player.mapId, BattleArea::readGrass);
        int x = player.posX / SessionArea.TILE;
        int y = player.posY / SessionArea.TILE;
        return x >= 0 && x < tiles.length && y >= 0 && y < tiles[x].length && tiles[x][y];
    }

    /** The Grass layer of assets/maps/<id>.blaze, the map file the client loads. */
    private static boolean[][] readGrass(int mapId) {
        Path file = Path.of("assets/maps/" + mapId + ".blaze");
        if (!Files.exists(file)) {
            return new boolean[0][0];
        }
        try {
            XmlReader.Element map = new XmlReader().parse(PBOEncoderKt.decode(Files.readString(file, StandardCharsets.UTF_8)));
            int width = map.getIntAttribute("width");
            int height = map.getIntAttribute("height");
            boolean[][] tiles = new boolean[width][height];
            for (XmlReader.Element layer : map.getChildrenByName("layer")) {
                if (layer.getAttribute("name").equals("Grass")) {
                    String[] cells = layer.getChildByName("data").getText().trim().split("\\s*,\\s*");
                    for (int i = 0; i < cells.length; i++) {
                        // Rows run from the top, while y grows up.
                        tiles[i % width][height - 1 - i / width] = !cells[i].equals("0");
                    }
                }
            }
            return tiles;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Wild Pokémon take the project's species in turn, at the lead's level. */
    private void startWild(Player player) {
        OurPokemonMessage.Builder lead = lead(player.party);
        List<Integer> dex = new ArrayList<>(new TreeMap<>(growth.species).keySet());
        int encounter = wildEncounters.merge(player.id, 1, Integer::sum) - 1;
        OurPokemonMessage.Builder wild = opponent(dex.get(encounter % dex.size()), lead.getLevel(), 0);
        Battle battle = new Battle(Kind.WILD, new Side(player, player.party), new Side(null, new ArrayList<>(List.of(wild))), nextBattleId++);
        battle.us.active = lead;
        battle.them.active = wild;
        battle.captchaPending = battleCaptcha;
        battles.put(player.id, battle);
        world.send(player, World.message(Type.Wild_Bat_Init_Mess).setWildBattleInitMessage(NetworkMessage.WildBattleInitMessage.newBuilder()
                .setPokedexNum(wild.getPokedexNum()).setPokeLevel(wild.getLevel()).setCurrHp(wild.getCurrentHp())
                .setMaxHp(growth.maxHp(wild)).setOurPokeIndex(lead.getSlotNum()).addAllHpSyncMessage(hpSync(player.party))
                .setPosX(player.posX).setPosY(player.posY).setFacing(player.facing)
                .setShouldConfirmBattleActions(battleCaptcha)));
        onSeen.accept(player, wild.getPokedexNum());
        nextTurn(battle);
    }

    /** The trainer's team: the first species of the project's data, at the lead's level. */
    private void startNpc(Player player) {
        OurPokemonMessage.Builder lead = lead(player.party);
        if (battles.containsKey(player.id) || lead == null) {
            return;
        }
        List<OurPokemonMessage.Builder> team = new ArrayList<>();
        for (int dex : new TreeMap<>(growth.species).keySet()) {
            if (team.size() < NPC_TEAM_SIZE) {
                team.add(opponent(dex, lead.getLevel(), team.size()));
            }
        }
        Battle battle = new Battle(Kind.NPC, new Side(player, player.party), new Side(null, team), nextBattleId++);
        battle.us.active = lead;
        battle.them.active = team.get(0);
        battles.put(player.id, battle);
        world.send(player, World.message(Type.Npc_Batt_Init_Mess).setNpcBattleInitMessage(NetworkMessage.NpcBattleInitMessage.newBuilder()
                .setPlayerId(Npcs.TRAINER).setNpcPokemonId((int) team.get(0).getId())
                .setCurrentPokemonNumber(team.get(0).getPokedexNum()).setCurrentPokemonLevel(team.get(0).getLevel())
                .setCurrentPokemonTotalHp(team.get(0).getCurrentHp()).setCurrentPokemonMaxHp(growth.maxHp(team.get(0)))
                .setTotalPokemon(team.size()).setTotalAlivePokemon(team.size()).setOurPokeIndex(lead.getSlotNum())
                .addAllHpSyncMessage(hpSync(player.party)).setPosX(player.posX).setPosY(player.posY).setFacing(player.facing)));
        onSeen.accept(player, team.get(0).getPokedexNum());
        nextTurn(battle);
    }

    /** The healer NPC brings the party back to full HP and PP, as the client's Heal_Team_Mess does. */
    private void heal(Player player) {
        for (OurPokemonMessage.Builder pokemon : player.party) {
            pokemon.setCurrentHp(growth.maxHp(pokemon));
            for (int i = 0; i < pokemon.getMovesCount(); i++) {
                pokemon.setMoves(i, pokemon.getMoves(i).toBuilder().setPp(pokemon.getMoves(i).getMaxpPp()));
            }
        }
        world.send(player, World.message(Type.Heal_Team_Mess));
    }

    /**
     * Starts a PvP battle between two players online, neither battling and each with a Pokémon
     * able to fight; returns whether it started. With lead picking both first pick their lead
     * (PvpInitWithLeadPickingMess, then PvpInitAfterLeadSelectionMess once both picked); without it
     * each party's first able Pokémon leads (Pvp_Init_Mess).
     */
    public boolean startPvp(Player first, Player second, boolean leadPicking) {
        if (first == second || first.channel == null || second.channel == null || battles.containsKey(first.id)
                || battles.containsKey(second.id) || lead(first.party) == null || lead(second.party) == null) {
            return false;
        }
        Battle battle = new Battle(Kind.PVP, new Side(first, first.party), new Side(second, second.party), nextBattleId++);
        battles.put(first.id, battle);
        battles.put(second.id, battle);
        challenges.remove(first.id);
        challenges.remove(second.id);
        for (Side side : List.of(battle.us, battle.them)) {
            Side other = battle.other(side);
            Player player = side.player;
            if (leadPicking) {
                NetworkMessage.PvpInitWithLeadPickingMessage.Builder init = NetworkMessage.PvpInitWithLeadPickingMessage.newBuilder()
                        .setBattleId((int) battle.id).setPlayerId(other.player.id).setTotalPokemon(other.team.size())
                        .setTotalAlivePokemon(alive(other)).addAllHpSyncMessage(hpSync(player.party))
                        .setPosX(player.posX).setPosY(player.posY).setFacing(player.facing);
                for (OurPokemonMessage.Builder pokemon : other.team) {
                    init.addOpponentTeamForPreview(NetworkMessage.OpponentTeamForPreviewWithTheirDatabaseIds.newBuilder()
                            .setDatabaseId(pokemon.getId()).setPokedexNum(pokemon.getPokedexNum())
                            .setIsShiny(pokemon.getIsShiny()).setIsAlpha(pokemon.getIsAlpha()));
                }
                world.send(player, World.message(Type.PvpInitWithLeadPickingMess).setPvpInitWithLeadPickingMessage(init));
            } else {
                side.active = lead(side.team);
                OurPokemonMessage.Builder opponent = lead(other.team);
                world.send(player, World.message(Type.Pvp_Init_Mess).setPvpInitMessage(NetworkMessage.PvpInitMessage.newBuilder()
                        .setBattleId(battle.id).setPlayerId(other.player.id).setOurPokeIndex(side.active.getSlotNum())
                        .setOpponentPokemonDatabaseId((int) opponent.getId()).setCurrentPokemonNumber(opponent.getPokedexNum())
                        .setCurrentPokemonlevel(opponent.getLevel()).setCurrentPokemonTotalHp(opponent.getCurrentHp())
                        .setCurrentPokemonMaxHp(growth.maxHp(opponent)).setIsShiny(opponent.getIsShiny()).setIsAlpha(opponent.getIsAlpha())
                        .setToalPokemon(other.team.size()).setTotalAlivePokemon(alive(other))
                        .addAllHpSyncMessage(hpSync(player.party)).setPosX(player.posX).setPosY(player.posY).setFacing(player.facing)));
            }
        }
        if (!leadPicking) {
            nextTurn(battle);
        }
        return true;
    }

    /**
     * The pie menu's challenge goes to the other player; when that player challenges back, the
     * battle starts: Challenge plain, Random challenge with lead picking.
     */
    private void challenge(Player player, NetworkMessage message) {
        NetworkMessage.RequestMessage request = message.getRequestMessage();
        if (request.getRequestType() == NetworkMessage.RequestType.TRADE) {
            return;
        }
        Player other = world.player((int) request.getDatabaseId());
        if (other == null || other == player) {
            return;
        }
        Map<Integer, NetworkMessage.RequestType> theirs = challenges.getOrDefault(other.id, Map.of());
        if (theirs.get(player.id) == request.getRequestType()) {
            startPvp(other, player, request.getRequestType() == NetworkMessage.RequestType.RANDOM_PVP);
            return;
        }
        challenges.computeIfAbsent(player.id, id -> new HashMap<>()).put(other.id, request.getRequestType());
        world.send(other, World.message(Type.Req_Mess).setRequestMessage(NetworkMessage.RequestMessage.newBuilder()
                .setDatabaseId(player.id).setRequestType(request.getRequestType())));
    }

    /** A wild or NPC Pokémon: the species' last four learnset moves up to its level, full HP. */
    private OurPokemonMessage.Builder opponent(int dex, int level, int slot) {
        PokemonData data = growth.species.get(dex);
        List<String> known = new ArrayList<>();
        new TreeMap<>(data.getLevelUpMoves()).forEach((at, moves) -> {
            if (at <= level) {
                moves.stream().filter(move -> growth.move(move) != null).forEach(known::add);
            }
        });
        OurPokemonMessage.Builder pokemon = OurPokemonMessage.newBuilder().setId(world.newPokemonId()).setPokedexNum(dex).setLevel(level)
                .setSlotNum(slot).setNature("Hardy");
        List<String> last = known.subList(Math.max(0, known.size() - 4), known.size());
        for (int i = 0; i < last.size(); i++) {
            pokemon.addMoves(growth.moveMessage(growth.move(last.get(i)), i));
        }
        return pokemon.setCurrentHp(growth.maxHp(pokemon));
    }

    // ---- turns ----

    private void move(Player player, NetworkMessage message) {
        Battle battle = battles.get(player.id);
        if (battle == null || battle.over) {
            return;
        }
        if (battle.captchaPending) {
            // An action before the captcha's answer arrived: the battle ends without a result.
            battles.remove(player.id);
            world.send(player, World.message(Type.ForceEndBattleMessage));
            world.send(player, hpSyncAfterBattle(player));
            return;
        }
        BattleMoveMessage choice = message.getBattleMoveMessage();
        Side side = battle.sideOf(player);
        if (battle.kind == Kind.PVP) {
            pvpMove(battle, side, choice);
            return;
        }
        switch (choice.getType()) {
            case ATTACK -> {
                attack(battle, side, choice.getId());
                if (battle.them.active.getCurrentHp() == 0) {
                    opponentFainted(battle);
                    return;
                }
                opponentAttacks(battle);
            }
            case SWITCH -> {
                switchIn(battle, side, choice.getId());
                opponentAttacks(battle);
            }
            case FAINT_SWITCH, ATTACK_SWITCH -> switchIn(battle, side, choice.getId());
            case ITEM -> {
                if (!useItem(battle, choice)) {
                    return;
                }
                opponentAttacks(battle);
            }
            case RUN -> {
                if (battle.kind == Kind.WILD) {
                    battle.over = true;
                    world.records.count(player, PlayerStatType.WILD_FLEE.getId());
                    world.send(player, World.message(Type.Flee_Suc_Mes).setFleeSuccessMessage(NetworkMessage.FleeSuccessMessage.newBuilder()));
                }
                return;
            }
            default -> {
                return;
            }
        }
        afterTurn(battle);
    }

    /** The wild or NPC Pokémon uses its moves in turn. */
    private void opponentAttacks(Battle battle) {
        OurPokemonMessage.Builder pokemon = battle.them.active;
        if (pokemon.getMovesCount() > 0 && battle.us.active.getCurrentHp() > 0) {
            attack(battle, battle.them, pokemon.getMoves(battle.turn % pokemon.getMovesCount()).getSlotNum());
        }
    }

    /** Our side's Pokémon fainted: another is asked for, or the battle is lost; else the next turn. */
    private void afterTurn(Battle battle) {
        if (battle.us.active.getCurrentHp() > 0) {
            nextTurn(battle);
        } else if (battle.us.hasAlive()) {
            battle.us.mustSwitch = true;
            world.send(battle.us.player, World.message(Type.Swi_Req_Mess).setSwitchRequestMessage(
                    NetworkMessage.SwitchRequestMessage.newBuilder().setType(NetworkMessage.SwitchType.Faint_Switch)));
        } else {
            end(battle, battle.them);
        }
    }

    /** The wild or NPC Pokémon fainted: experience for ours, then the NPC's next or the win. */
    private void opponentFainted(Battle battle) {
        growth.gainExp(battle.us.player, battle.us.active, experience(battle.them.active));
        onBeaten.accept(battle.us.player, battle.us.active, battle.them.active);
        if (battle.kind == Kind.WILD) {
            world.records.count(battle.us.player, PlayerStatType.BASIC_WILD_POKE_FAINTING.getId());
        }
        if (battle.them.hasAlive()) {
            battle.them.active = lead(battle.them.team);
            world.send(battle.us.player, opponentSwitch(battle.them.active));
            nextTurn(battle);
        } else {
            end(battle, battle.us);
        }
    }

    /** Each side's switch, then each side's move; then fainted Pokémon are replaced or the battle ends. */
    private void pvpMove(Battle battle, Side side, BattleMoveMessage choice) {
        Side other = battle.other(side);
        switch (choice.getType()) {
            case LEAD_SELECTION -> {
                if (side.active != null) {
                    return;
                }
                side.active = side.team.stream().filter(p -> p.getId() == choice.getLeadPokemonDatabaseId() && p.getCurrentHp() > 0)
                        .findFirst().orElse(lead(side.team));
                if (other.active != null) {
                    for (Side each : List.of(battle.us, battle.them)) {
                        OurPokemonMessage.Builder opponent = battle.other(each).active;
                        world.send(each.player, World.message(Type.PvpInitAfterLeadSelectionMess).setPvpInitAfterLeadSelectionMessage(
                                NetworkMessage.PvpInitAfterLeadSelectionMessage.newBuilder().setOurPokeIndex(each.active.getSlotNum())
                                        .setOpponentPokemonDatabaseId((int) opponent.getId()).setCurrentPokemonNumber(opponent.getPokedexNum())
                                        .setCurrentPokemonlevel(opponent.getLevel()).setCurrentPokemonTotalHp(opponent.getCurrentHp())
                                        .setCurrentPokemonMaxHp(growth.maxHp(opponent)).setIsShiny(opponent.getIsShiny())
                                        .setIsAlpha(opponent.getIsAlpha())));
                    }
                    nextTurn(battle);
                }
            }
            case FAINT_SWITCH -> {
                if (!side.mustSwitch) {
                    return;
                }
                side.mustSwitch = false;
                switchIn(battle, side, choice.getId());
                if (!other.mustSwitch) {
                    nextTurn(battle);
                }
            }
            case ATTACK, SWITCH -> {
                if (side.active == null || side.mustSwitch || other.mustSwitch || side.choice != null) {
                    return;
                }
                side.choice = choice;
                if (other.choice == null) {
                    return;
                }
                List<Side> order = List.of(battle.us, battle.them);
                for (Side each : order) {
                    if (each.choice.getType() == NetworkMessage.MoveType.SWITCH) {
                        switchIn(battle, each, each.choice.getId());
                    }
                }
                for (Side each : order) {
                    if (each.choice.getType() == NetworkMessage.MoveType.ATTACK && each.active.getCurrentHp() > 0
                            && battle.other(each).active.getCurrentHp() > 0) {
                        attack(battle, each, each.choice.getId());
                    }
                }
                battle.us.choice = null;
                battle.them.choice = null;
                for (Side each : order) {
                    if (each.active.getCurrentHp() == 0 && !each.hasAlive()) {
                        end(battle, battle.other(each));
                        return;
                    }
                }
                for (Side each : order) {
                    if (each.active.getCurrentHp() == 0) {
                        each.mustSwitch = true;
                        world.send(each.player, World.message(Type.Swi_Req_Mess).setSwitchRequestMessage(
                                NetworkMessage.SwitchRequestMessage.newBuilder().setType(NetworkMessage.SwitchType.Faint_Switch)));
                    }
                }
                if (!battle.us.mustSwitch && !battle.them.mustSwitch) {
                    nextTurn(battle);
                }
            }
            default -> {
            }
        }
    }

    /**
     * The attacker's move in that slot: damage from its power, the attacker's level and the type
     * chart, told to each player from its own side. Slot -1 (no PP left) hits with the first move's
     * figure.
     */
    private void attack(Battle battle, Side attacker, int slot) {
        Side target = battle.other(attacker);
        OurPokemonMessage.Builder user = attacker.active;
        int index = 0;
        for (int i = 0; i < user.getMovesCount(); i++) {
            if (user.getMoves(i).getSlotNum() == slot) {
                index = i;
            }
        }
        NetworkMessage.PokemonMoveMessage known = user.getMoves(index);
        ShowdownMoveData move = growth.moves.get(known.getMoveId());
        if (slot >= 0) {
            user.setMoves(index, known.toBuilder().setPp(Math.max(0, known.getPp() - 1)));
        }
        PokemonData defender = growth.species.get(target.active.getPokedexNum());
        float chart = PokemonType.getEffectiveness(move.getType(), defender.getType1(), defender.getType2());
        int damage = 0;
        if (move.getBasePower() > 0 && chart > 0) {
            damage = Math.max(1, Math.round(((2 * user.getLevel() / 5 + 2) * move.getBasePower() / 50 + 2) * chart));
        }
        damage = Math.min(damage, target.active.getCurrentHp());
        target.active.setCurrentHp(target.active.getCurrentHp() - damage);
        Effectiveness effectiveness = chart == 0 ? Effectiveness.No_Effect : chart < 1 ? Effectiveness.Not_Very_Effective
                : chart > 1 ? Effectiveness.Super_Effective : Effectiveness.None;
        boolean hits = move.getBasePower() > 0;
        if (attacker.player != null) {
            world.send(attacker.player, hits
                    ? World.message(Type.HP_Change_Atk_Mes).setHpChangeForAtkMessage(NetworkMessage.HpChangeForAtkMessage.newBuilder()
                            .setDamage(damage).setEffectiveNess(effectiveness).setMoveId(slot).setPp(slot >= 0 ? 1 : 0)
                            .setTarget(NetworkMessage.HPLostTarget.TARGET_POKEMON))
                    : World.message(Type.OurPokemonAttackedUsingMess).setOurPokemonAttackedUsingMessage(
                            NetworkMessage.OurPokemonAttackedUsingMessage.newBuilder().setMoveSlot(slot).setPpToDeduct(1)));
        }
        if (target.player != null) {
            world.send(target.player, hits
                    ? World.message(Type.HP_Change_Def_Mes).setHpChangeForDefMessage(NetworkMessage.HpChangeForDefMessage.newBuilder()
                            .setDamage(damage).setEffectiveNess(effectiveness).setMoveId(move.getAutoId())
                            .setTarget(NetworkMessage.HPLostTarget.TARGET_POKEMON))
                    : World.message(Type.OppPokemonAttackedUsingMess).setOppPokemonAttackedUsingMessage(
                            NetworkMessage.OppPokemonAttackedUsingMessage.newBuilder().setMoveId(move.getAutoId())));
        }
    }

    private void switchIn(Battle battle, Side side, int slot) {
        OurPokemonMessage.Builder pokemon = side.team.stream().filter(p -> p.getSlotNum() == slot && p.getCurrentHp() > 0)
                .findFirst().orElse(lead(side.team));
        side.active = pokemon;
        side.mustSwitch = false;
        world.send(side.player, World.message(Type.Swi_Acc_Mess).setSwitchAcceptedMessage(
                NetworkMessage.SwitchAcceptedMessage.newBuilder().setSlotNum(pokemon.getSlotNum())));
        Side other = battle.other(side);
        if (other.player != null) {
            world.send(other.player, opponentSwitch(pokemon));
        }
    }

    /**
     * Medicine brings the Pokémon back to full HP (the project's item data holds no amounts); a
     * ball catches the wild Pokémon. Returns whether the battle goes on to the opponent's move.
     */
    private boolean useItem(Battle battle, BattleMoveMessage choice) {
        Player player = battle.us.player;
        ItemData item = items.get(choice.getId());
        if (item == null || player.bag.getOrDefault(item.getItemId(), 0) <= 0) {
            nextTurn(battle);
            return false;
        }
        player.addItem(item.getItemId(), -1);
        world.send(player, World.message(Type.Ite_Use_Mess).setItemUsedMessage(NetworkMessage.ItemUsedMessage.newBuilder()
                .setItemId(item.getItemId()).setQuantity(player.bag.getOrDefault(item.getItemId(), 0))));
        if (item.getCategory() == ItemType.POKEBALLS && battle.kind == Kind.WILD) {
            catchWild(battle, item.getItemId());
            return false;
        }
        OurPokemonMessage.Builder pokemon = battle.us.active;
        pokemon.setCurrentHp(growth.maxHp(pokemon));
        world.send(player, World.message(Type.Bat_Bag_Item_Hp_Restore_Mess).setBattleBagItemHpRestoreMessage(
                NetworkMessage.BattleBagItemHpRestoreMessage.newBuilder().setSuccess(true).setPokemonId(pokemon.getId())
                        .setNewCurrHp(pokemon.getCurrentHp())));
        return true;
    }

    /** The caught Pokémon joins the party, made like the lead with the wild one's species, level, ability, HP and moves. */
    private void catchWild(Battle battle, int ballId) {
        Player player = battle.us.player;
        OurPokemonMessage.Builder wild = battle.them.active;
        battle.over = true;
        world.records.count(player, PlayerStatType.SIMPLE_POKEMON_CATCHING.getId());
        NetworkMessage.TransferType transfer = player.party.size() < TradeArea.PARTY_SIZE ? NetworkMessage.TransferType.PARTY : NetworkMessage.TransferType.BOX;
        OurPokemonMessage.Builder caught = lead(player.party).clone().setId(world.newPokemonId()).setPokedexNum(wild.getPokedexNum())
                .setLevel(wild.getLevel()).setCurrentHp(wild.getCurrentHp()).setExp(0).setExpForNextLevel(EvolutionArea.expForNextLevel(wild.getLevel()))
                .setAbility(growth.species.get(wild.getPokedexNum()).getAbility1()).setSlotNum(player.party.size())
                .setIsShiny(wild.getIsShiny()).setIsAlpha(wild.getIsAlpha()).setHoldItemId(-1).setOriginalOwner(player.name)
                .clearMoves().addAllMoves(wild.getMovesList()).setPokemonStats(SessionArea.noStats())
                .setPokemonSkillData(NetworkMessage.PokemonSkillData.newBuilder().setSkillPoint(wild.getLevel() - 1));
        if (transfer == NetworkMessage.TransferType.PARTY) {
            player.party.add(caught);
        } else {
            onCaughtToBox.accept(player, caught);
        }
        world.send(player, World.message(Type.Poke_Cat_Succ_Mess).setPokemonCatchSuccessMessage(NetworkMessage.PokemonCatchSuccessMessage.newBuilder()
                .setOurPokemonMessage(caught).setPokeballId(ballId).setTransferType(transfer)));
        onCaught.accept(player, caught.getPokedexNum());
    }

    private void nextTurn(Battle battle) {
        battle.turn++;
        for (Side side : List.of(battle.us, battle.them)) {
            if (side.player != null) {
                world.send(side.player, World.message(Type.Mov_Req_Mess));
            }
        }
    }

    /**
     * Victory (Batt_Vic_Mess, back on the map where the battle began) or loss (Batt_Loss_Mess) to
     * each player; the NPC battle then asks its dialog closed. A side that lost has its party
     * brought back to full HP, so its player can walk and battle again.
     */
    private void end(Battle battle, Side winner) {
        battle.over = true;
        for (Side side : List.of(battle.us, battle.them)) {
            if (side.player == null) {
                continue;
            }
            if (battle.kind != Kind.WILD) {
                world.records.count(side.player, (side == winner ? battle.kind == Kind.PVP ? PlayerStatType.PVP_VICTORY : PlayerStatType.NPC_VICTORY
                        : battle.kind == Kind.PVP ? PlayerStatType.PVP_LOSS : PlayerStatType.NPC_LOSS).getId());
            }
            if (side == winner) {
                world.send(side.player, World.message(Type.Batt_Vic_Mess).setBattleVictoryMessage(NetworkMessage.BattleVictoryMessage.newBuilder()
                        .setMapPosX(side.player.posX).setMapPosY(side.player.posY)));
                onWon.accept(side.player);
            } else {
                side.player.party.forEach(p -> p.setCurrentHp(growth.maxHp(p)));
                world.send(side.player, World.message(Type.Batt_Loss_Mess).setBattleLossMessage(NetworkMessage.BattleLossMessage.newBuilder()));
            }
            if (battle.kind == Kind.NPC) {
                world.send(side.player, World.message(Type.NpcBattleOverAckRequestMessage));
            }
        }
        if (battle.kind == Kind.PVP) {
            world.records.battle(battle.us.player, party(battle.us), battle.them.player, party(battle.them),
                    battle.other(winner).player, battle.start);
            onPvpOver.accept(winner.player, battle.other(winner).player);
        } else if (battle.kind == Kind.NPC && winner == battle.us) {
            onTrainerDefeated.accept(battle.us.player);
        }
    }

    /** A side's team as the battle log shows it: the species' names. */
    private String party(Side side) {
        return side.team.stream().map(p -> growth.species.get(p.getPokedexNum()).getName()).collect(Collectors.joining(", "));
    }

    /** The client closed the battle screen after the battle's end: the player walks again. */
    private void closed(Player player, NetworkMessage message) {
        Battle battle = battles.get(player.id);
        if (battle == null || !battle.over) {
            return;
        }
        battles.remove(player.id);
        world.send(player, World.message(Type.SetPlayerNotBattlingOnClientMessage));
        world.send(player, hpSyncAfterBattle(player));
    }

    /** A player who leaves mid-battle loses it; a PvP opponent wins. */
    private void left(Player player) {
        challenges.remove(player.id);
        manualCaptchas.remove(player.id);
        Battle battle = battles.remove(player.id);
        if (battle != null && battle.kind == Kind.PVP && !battle.over) {
            end(battle, battle.other(battle.sideOf(player)));
        }
    }

    // ---- captcha ----

    /** /captcha name, for a moderator: that player gets the manual captcha. */
    private void captchaCommand(Player moderator, String name) {
        Player target = world.player(name.trim());
        AdminLevel[] levels = AdminLevel.values();
        if (target == null || moderator.adminLevel < 0 || moderator.adminLevel >= levels.length
                || !ArrayUtils.contains(levels[moderator.adminLevel].serverCommands, ServerCommand.CAPTCHA_PLAYER)) {
            return;
        }
        manualCaptchas.put(target.id, (long) moderator.id);
        world.send(target, World.message(Type.ManualCaptchaTriggerMess).setManualCaptchaTriggerMessage(
                NetworkMessage.ManualCaptchaTriggerMessage.newBuilder().setModeratorId(moderator.id)));
    }

    /**
     * The client checks the typed code itself and reports the solve. A battle captcha answered in
     * time lets the battle's turns go on; a manual one is checked against the moderator who asked
     * and its time, and the moderator is told.
     */
    private void captchaAnswer(Player player, NetworkMessage message) {
        NetworkMessage.CaptchaResponseInfoMessage answer = message.getCaptchaResponseInfoMessage();
        if (answer.getCaptchaType() == NetworkMessage.CaptchaType.BATTLE) {
            Battle battle = battles.get(player.id);
            if (battle != null && battle.captchaPending && answer.getTrials() > 0
                    && answer.getTimeTakenInMillis() <= BATTLE_CAPTCHA_SECONDS * 1000L) {
                battle.captchaPending = false;
            }
            return;
        }
        Long moderatorId = manualCaptchas.remove(player.id);
        Player moderator = moderatorId == null ? null : world.player(moderatorId.intValue());
        if (moderator == null || moderatorId != answer.getModToTrigger()) {
            return;
        }
        boolean passed = answer.getTrials() > 0 && answer.getTimeTakenInMillis() <= MANUAL_CAPTCHA_SECONDS * 1000L;
        world.send(moderator, World.message(Type.SystemChatMess).setSystemChatMessage(NetworkMessage.SystemChatMessage.newBuilder()
                .setMessage(player.name + (passed ? " passed" : " failed") + " the captcha (" + answer.getTrials() + " tries, "
                        + answer.getTimeTakenInMillis() / 1000 + " s).")));
    }

    // ---- figures ----

    /** The defeated Pokémon's base-stat total times its level, over 7. */
    private int experience(OurPokemonMessage.Builder defeated) {
        int total = 0;
        for (StatType stat : StatType.Companion.getPERMANENT_STATS()) {
            total += growth.species.get(defeated.getPokedexNum()).getStats().get(stat);
        }
        return total * defeated.getLevel() / 7;
    }

    private static OurPokemonMessage.Builder lead(List<OurPokemonMessage.Builder> team) {
        return team.stream().filter(p -> p.getCurrentHp() > 0)
                .min((a, b) -> Integer.compare(a.getSlotNum(), b.getSlotNum())).orElse(null);
    }

    private static int alive(Side side) {
        return (int) side.team.stream().filter(p -> p.getCurrentHp() > 0).count();
    }

    private NetworkMessage opponentSwitch(OurPokemonMessage.Builder pokemon) {
        return World.message(Type.Opp_Poke_Swi_Mess).setOpponentPokeSwitchMessage(NetworkMessage.OpponentPokeSwitchMessage.newBuilder()
                .setPokemonDatabaseId((int) pokemon.getId()).setPokedexNum(pokemon.getPokedexNum()).setPokeLevel(pokemon.getLevel())
                .setCurrHp(pokemon.getCurrentHp()).setMaxHp(growth.maxHp(pokemon)).setIsShiny(pokemon.getIsShiny())
                .setIsAlpha(pokemon.getIsAlpha())).build();
    }

    private static List<NetworkMessage.HpSyncMessage> hpSync(List<OurPokemonMessage.Builder> party) {
        List<NetworkMessage.HpSyncMessage> sync = new ArrayList<>();
        party.forEach(p -> sync.add(NetworkMessage.HpSyncMessage.newBuilder().setId(p.getId()).setCurrHp(p.getCurrentHp()).build()));
        return sync;
    }

    private static NetworkMessage hpSyncAfterBattle(Player player) {
        return World.message(Type.HpSyncAfterBattleMess).setHpSyncAfterBattleMessage(NetworkMessage.HpSyncAfterBattleMessage.newBuilder()
                .addAllMessage(hpSync(player.party))).build();
    }
}
