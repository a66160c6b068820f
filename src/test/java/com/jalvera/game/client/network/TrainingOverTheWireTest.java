/*
 * Trains Pokémon of newly registered accounts on one StandInServer that serves the whole class,
 * each test logging in under its own name. A test gets a won wild battle from wildBattle and win
 * in StandInTestSupport and takes its lead from the full party update that follows. It then sends
 * EV, skill tree or move bank requests and reads each answer with next. Answers are turned into
 * the client's own objects, such as createClientPokemonStats and PokemonSkillData, before they are
 * checked, so the checks also cover the client's decoding.
 */
package com.jalvera.game.client.network;

import static com.jalvera.game.client.network.StandInTestSupport.HOST;
import static com.jalvera.game.client.network.StandInTestSupport.next;
import static com.jalvera.game.client.network.StandInTestSupport.setUp;
import static com.jalvera.game.client.network.StandInTestSupport.wildBattle;
import static com.jalvera.game.client.network.StandInTestSupport.win;
import static com.jalvera.game.client.entity.pokemon.StatsFactoryKt.createClientPokemonStats;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvera.common.data.EVYieldDataLoader;
import com.jalvera.common.data.StatType;
import com.jalvera.common.data.Yield;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.OurPokemonMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Type;
import com.jalvera.common.skills.PokemonSkillPointRequestErrors;
import com.jalvera.common.stats.EVAllocationFailureReason;
import com.jalvera.common.stats.EVGainingPokemonStats;
import com.jalvera.game.client.entity.pokemon.PokemonSkillData;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.network.StandInTestSupport.Client;
import com.jalvera.game.client.network.message.MessageFactory;
import com.jalvera.standin.StandInServer;

import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Training party Pokémon against the stand-in server: the EVs a wild battle gives, the skill
 * points its level-up gives and the skill tree they buy, and the move bank a replaced move fills,
 * each answer read back through the client's own stats and skill data.
 */
class TrainingOverTheWireTest {
    /**
     * Kept so logIn can send the version from the settings the server was built with.
     */
    private static Properties settings;
    private static StandInServer server;
    private static int port;
    private static final MessageFactory MESSAGES = new MessageFactory();

    @BeforeAll
    static void startServer() throws Exception {
        settings = setUp();
        // Changed on the settings before the server is constructed with them.
        settings.setProperty("standin.battle.captcha", "false");
        server = new StandInServer(settings);
        // The server binds any free port, and logIn connects to this one.
        port = server.start(HOST, 0);
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    @Test
    void evsWonInBattleAreAssignedByHandOrAtOnceWithTheSetting() throws Exception {
        // logIn registers each name, so every test uses a name no other test uses.
        Client byHand = logIn("evhand");
        NetworkMessage.WildBattleInitMessage wild = wildBattle(byHand, MESSAGES);
        // The first EV yield listed for the wild Pokémon's Pokédex number; the assertions use its
        // stat and its amount.
        Yield yield = new EVYieldDataLoader().get().get(wild.getPokedexNum()).getYields().iterator().next();
        OurPokemonMessage lead = lead(win(byHand, MESSAGES, wild));
        // Without auto assignment the yield waits as unallocated EVs: a yield of 2 shows up as 2
        // unallocated in that stat.
        assertEquals(yield.getEv(), createClientPokemonStats(lead.getPokemonStats()).getUnallocatedEVs().get(yield.getStatType()));

        // Asking for one EV more than is unallocated is refused with NOT_ENOUGH_UNASSIGNED_EVS:
        // with a yield of 2, asking for 3 fails and asking for 2 succeeds.
        byHand.send(MESSAGES.getEvAssignRequestMessage(lead.getId(), Map.of(yield.getStatType(), yield.getEv() + 1)));
        NetworkMessage.UnAssignedEVAssignRequestResponseMessage refused = next(Type.UnAssignedEVAssignRequestResponseMess)
                .getUnAssignedEVAssignRequestResponseMessage();
        assertEquals(EVAllocationFailureReason.NOT_ENOUGH_UNASSIGNED_EVS, EVAllocationFailureReason.getFailureReason(refused.getErrorCode()));
        byHand.send(MESSAGES.getEvAssignRequestMessage(lead.getId(), Map.of(yield.getStatType(), yield.getEv())));
        // The accepted answer carries the new stats, with the EVs moved from unallocated to
        // assigned.
        EVGainingPokemonStats assigned = createClientPokemonStats(next(Type.UnAssignedEVAssignRequestResponseMess)
                .getUnAssignedEVAssignRequestResponseMessage().getNewStats());
        assertEquals(yield.getEv(), assigned.getEvs().get(yield.getStatType()));
        assertEquals(0, assigned.getUnallocatedEVs().get(yield.getStatType()));
        byHand.disconnect();

        // A second new account, whose lead has not yet had EVs assigned.
        Client atOnce = logIn("evauto");
        atOnce.send(MESSAGES.getToggleAutoEvAssignmentMessage(true));
        // With auto assignment on, the won EVs go straight to the stat. These checks reuse the
        // first battle's yield, so they hold only when this wild Pokémon yields the same stat and
        // amount.
        EVGainingPokemonStats auto = createClientPokemonStats(lead(win(atOnce, MESSAGES, wildBattle(atOnce, MESSAGES))).getPokemonStats());
        assertEquals(yield.getEv(), auto.getEvs().get(yield.getStatType()));
        assertEquals(0, auto.getUnallocatedEVs().get(yield.getStatType()));
        atOnce.disconnect();
    }

    @Test
    void levelsBringSkillPointsThatBuyTheSkillTreesLevels() throws Exception {
        Client client = logIn("skills");
        OurPokemonMessage lead = lead(win(client, MESSAGES, wildBattle(client, MESSAGES)));
        PokemonSkillData skills = PokemonSkillData.fromNetworkPokemonSkillData(lead.getPokemonSkillData());
        // One point for each level reached: the starter's own and the one the battle gave.
        assertEquals(lead.getLevel() - 1, skills.getSkillPoints());
        // Before the battle, the login snapshot follows the same rule: level 5 gives 4 points.
        assertEquals(client.login().getParty(0).getLevel() - 1, client.login().getParty(0).getPokemonSkillData().getSkillPoint());
        // The move bank has no level yet.
        assertFalse(skills.hasMoveBankLevelMoreThanZero(client.login().getPokemonSkillTreeMetadata()));

        // The points held before buying, kept to check the cost that is taken.
        int points = skills.getSkillPoints();
        client.send(MESSAGES.getPokemonSkillUpgradeRequestMessage(lead.getId(), NetworkMessage.PokemonSkillTreeType.SKILL_MOVE_BANK));
        skills.updateSkillTreeData(next(Type.PokemonSkillUpgradeResponseMess).getPokemonSkillUpgradeResponseMessage().getSkillData());
        assertEquals(1, skills.getMoveBankLevel());
        assertTrue(skills.hasEmptyMoveBankSlots(client.login().getPokemonSkillTreeMetadata()));
        // The cost is the points required by move bank metadata entry 0: with 6 points and a cost
        // of 2, 4 remain.
        assertEquals(points - client.login().getPokemonSkillTreeMetadata().getMoveBankMetadata(0).getSkillPointsRequired(), skills.getSkillPoints());

        // Past the skill's top level (skills/skill_tree.csv) the upgrade is refused.
        client.send(MESSAGES.getPokemonSkillUpgradeRequestMessage(lead.getId(), NetworkMessage.PokemonSkillTreeType.SKILL_MOVE_BANK));
        // The second upgrade's answer is taken without being checked, so the third request is the
        // one expected to hit the limit.
        next(Type.PokemonSkillUpgradeResponseMess);
        client.send(MESSAGES.getPokemonSkillUpgradeRequestMessage(lead.getId(), NetworkMessage.PokemonSkillTreeType.SKILL_MOVE_BANK));
        assertEquals(PokemonSkillPointRequestErrors.ABOVE_MAX_FOR_SKILL, PokemonSkillPointRequestErrors.get(
                next(Type.PokemonSkillUpgradeResponseMess).getPokemonSkillUpgradeResponseMessage().getErrorCode()));
        // A reset is refused for a Pokémon below level 100.
        client.send(MESSAGES.getPokemonSkillPointResetRequestMessage(lead.getId()));
        assertEquals(PokemonSkillPointRequestErrors.NOT_LEVEL_100, PokemonSkillPointRequestErrors.get(
                next(Type.PokemonResetResponseMess).getPokemonResetResponseMessage().getErrorCode()));
        client.disconnect();
    }

    @Test
    void aReplacedMoveGoesIntoTheMoveBankAndBackIntoASlot() throws Exception {
        Client client = logIn("bank");
        // Clears what the login left, so the level-up message taken below comes from this battle.
        ClientModule.HackInjector.NETWORK_MESSAGES.clear();
        OurPokemonMessage lead = lead(win(client, MESSAGES, wildBattle(client, MESSAGES)));
        // The first move the level-up offers; this needs a level-up from the battle that offers at
        // least one move.
        String offered = next(Type.Lev_Up_Mess).getLevelUpMessage().getLevelupMoves(0);
        // The move bank needs a level before it has a slot to take the replaced move.
        client.send(MESSAGES.getPokemonSkillUpgradeRequestMessage(lead.getId(), NetworkMessage.PokemonSkillTreeType.SKILL_MOVE_BANK));
        PokemonSkillData skills = PokemonSkillData.fromNetworkPokemonSkillData(
                next(Type.PokemonSkillUpgradeResponseMess).getPokemonSkillUpgradeResponseMessage().getSkillData());

        // lead is the party from before the learn, so moves(0) and moves(1) still name the
        // original moves throughout this test.
        String replaced = lead.getMoves(0).getName();
        // Learning the offered move over slot 0 with BANK_HAS_EMPTY_SLOTS sends the replaced move
        // to the bank; the acceptance arrives first, then the bank update.
        client.send(MESSAGES.getMoveLearnRequestMessage(offered, lead.getSlotNum(), lead.getMoves(0).getSlotNum(),
                NetworkMessage.MoveBankUpdateAction.BANK_HAS_EMPTY_SLOTS));
        next(Type.Move_Learn_Req_Acc_Mess);
        NetworkMessage.MoveBankViaLearnUpdateActionResponseMessage banked = next(Type.MoveBankViaLearnUpdateActionResponseMess)
                .getMoveBankViaLearnUpdateActionResponseMessage();
        assertTrue(banked.getSuccess());
        skills.updateSkillTreeData(banked.getPokemonSkillData());
        // The bank now holds exactly the replaced move.
        assertEquals(java.util.Set.of(replaced), skills.getMovebankMoves());

        // The offered move is not in the bank, so asking to learn it from the bank into slot 1 is
        // refused.
        client.send(MESSAGES.getMoveBankMoveLearnRequestMessage(lead.getId(), offered, lead.getMoves(1).getSlotNum()));
        assertFalse(next(Type.PokemonMoveUpdateViaMoveBankResponseMess).getPokemonMoveUpdateViaMoveBankResponseMessage().getSuccess());
        // Learning the banked move into slot 1 succeeds, and slot 1's old move goes into the bank
        // in its place.
        client.send(MESSAGES.getMoveBankMoveLearnRequestMessage(lead.getId(), replaced, lead.getMoves(1).getSlotNum()));
        NetworkMessage.PokemonMoveUpdateViaMoveBankResponseMessage back = next(Type.PokemonMoveUpdateViaMoveBankResponseMess)
                .getPokemonMoveUpdateViaMoveBankResponseMessage();
        assertEquals(replaced, back.getMove().getName());
        skills.updateSkillTreeData(back.getPokemonSkillData());
        assertEquals(java.util.Set.of(lead.getMoves(1).getName()), skills.getMovebankMoves());
        client.disconnect();
    }

    private static OurPokemonMessage lead(NetworkMessage.FullPartyUpdateMessage party) {
        // Slot 0 of the updated party; orElseThrow fails if that slot is empty.
        return party.getPartyList().stream().filter(p -> p.getSlotNum() == 0).findFirst().orElseThrow();
    }

    private static Client logIn(String name) {
        // Every account uses the same password and the version from the class's settings.
        return StandInTestSupport.logIn(port, MESSAGES, name, "secret", settings.getProperty("version"));
    }
}
