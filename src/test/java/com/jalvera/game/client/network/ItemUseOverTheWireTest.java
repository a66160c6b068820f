package com.jalvera.game.client.network;

import static com.jalvera.game.client.network.StandInTestSupport.HOST;
import static com.jalvera.game.client.network.StandInTestSupport.WAIT_MILLIS;
import static com.jalvera.game.client.network.StandInTestSupport.next;
import static com.jalvera.game.client.network.StandInTestSupport.nextV2;
import static com.jalvera.game.client.network.StandInTestSupport.poll;
import static com.jalvera.game.client.network.StandInTestSupport.setUp;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.contains;
import static org.mockito.Mockito.clearInvocations;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.badlogic.gdx.scenes.scene2d.Stage;
import com.jalvera.common.data.ItemData;
import com.jalvera.common.data.ItemDataLoader;
import com.jalvera.common.data.ItemType;
import com.jalvera.common.data.StatType;
import com.jalvera.common.item.ItemUseFailureReasons;
import com.jalvera.common.mount.MountBoxDataLoader;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.BagItemUseSource;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Direction;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Type;
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2;
import com.jalvera.game.client.entity.player.OurPlayer;
import com.jalvera.game.client.entity.player.manager.OurPlayerManager;
import com.jalvera.game.client.entity.pokemon.OurPokemon;
import com.jalvera.game.client.entity.pokemon.OurPokemonStats;
import com.jalvera.game.client.entity.pokemon.moves.PokemonMove;
import com.jalvera.game.client.entity.pokemon.StatsFactoryKt;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.map.MapManager;
import com.jalvera.game.client.network.StandInTestSupport.Client;
import com.jalvera.game.client.network.message.MessageFactory;
import com.jalvera.game.client.ui.ClientNotificationService;
import com.jalvera.game.client.ui.dialogs.bag.UIBagItemUseResponseHandler;
import com.jalvera.game.client.ui.dialogs.iv.IVResetUIService;
import com.jalvera.game.client.ui.dialogs.party.PartyPokemonService;
import com.jalvera.game.client.ui.hud.PartyHudPanel;
import com.jalvera.game.client.ui.dialogs.hud.Toaster;
import com.jalvera.standin.StandInServer;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Items used from the bag against the stand-in server, each kind the way the client's code asks:
 * the client's requests built by MessageFactory, the answers NetworkHandler queued handed to the
 * client's own handlers (the targets of ClientNetworkMessageHandler), over a party Pokémon whose
 * stats and moves are the client's own classes built from the login.
 */
class ItemUseOverTheWireTest {
    /**
     * One factory builds every request of every test.
     */
    private static final MessageFactory MESSAGES = new MessageFactory();
    private static Properties settings;
    private static StandInServer server;
    private static int port;
    /**
     * Item name to item id, filled once from ItemDataLoader; when a name appears twice, the last
     * id loaded is kept.
     */
    private static Map<String, Integer> itemIds;

    @BeforeAll
    static void startServer() throws Exception {
        settings = setUp();
        settings.setProperty("standin.battle.captcha", "false");
        server = new StandInServer(settings);
        port = server.start(HOST, 0);
        itemIds = new HashMap<>();
        for (ItemData item : new ItemDataLoader().get().values()) {
            itemIds.put(item.getName(), item.getItemId());
        }
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    /** What a test left untaken would be taken by the next test class. */
    @AfterEach
    void dropUntaken() {
        ClientModule.HackInjector.NETWORK_MESSAGES.clear();
    }

    /**
     * Unlike the other test classes, the queue is emptied after the login, so the messages the
     * server sends at login are dropped; the login itself is read back through client.login().
     */
    private static Client logIn(String name) {
        Client client = StandInTestSupport.logIn(port, MESSAGES, name, "secret", settings.getProperty("version"));
        ClientModule.HackInjector.NETWORK_MESSAGES.clear();
        return client;
    }

    /**
     * Uses the item from the bag UI with no target Pokémon; the server then answers with whatever
     * step that item kind asks for next.
     */
    private static void use(Client client, String item) {
        client.send(MESSAGES.getBagItemUseMessage(itemIds.get(item), BagItemUseSource.VIA_UI));
    }

    /** The party Pokémon the item is offered for (Med_Use_Poke_Req_Mess). */
    private static java.util.List<Long> offered(Client client, String item) {
        // An empty list is how these tests see that no party Pokémon qualifies for the item.
        use(client, item);
        return next(Type.Med_Use_Poke_Req_Mess).getMedicineUsePokeSelectRequestMessage().getPokemonsList();
    }

    /** The client's Pokémon of the login's lead: a mock whose stats are the client's class. */
    private static OurPokemon clientPokemon(NetworkMessage.OurPokemonMessage lead) {
        // The stats are real, so handlers that change IVs or EVs change values the test can read
        // back; the fourth map is empty, and getTranslatedName returns the lead's ability string.
        OurPokemon pokemon = mock(OurPokemon.class);
        OurPokemonStats stats = new OurPokemonStats(StatsFactoryKt.toStatMap(lead.getPokemonStats().getIvsList()),
                StatsFactoryKt.toStatMap(lead.getPokemonStats().getEvsList()),
                StatsFactoryKt.toStatMap(lead.getPokemonStats().getUnassignedEvsList()), Map.of());
        when(pokemon.getStats()).thenReturn(stats);
        when(pokemon.getTranslatedName()).thenReturn(lead.getAbility());
        return pokemon;
    }

    private static OurPlayer clientPlayer(NetworkMessage.OurPokemonMessage lead, OurPokemon pokemon) {
        OurPlayer player = mock(OurPlayer.class);
        // Only the lead's database id resolves; for any other id the mock returns Mockito's
        // default, null.
        when(player.getPokemonByDatabaseId(lead.getId())).thenReturn(pokemon);
        return player;
    }

    /** The client's player manager over that player, its notices to mocks. */
    private static OurPlayerManager playerManager(OurPlayer player, ClientNotificationService notices) {
        // Every collaborator the handlers touch is a mock except the player and the notification
        // service, which the caller supplies.
        OurPlayerManager manager = new OurPlayerManager(mock(MapManager.class));
        manager.setPlayer(player);
        manager.setToaster(mock(Toaster.class));
        manager.setPartyHud(mock(PartyHudPanel.class));
        manager.setClientNotificationService(notices);
        return manager;
    }

    private static PartyPokemonService partyService(OurPlayer player, OurPlayerManager manager, ClientNotificationService notices) {
        // Both metadata arguments are default instances.
        return new PartyPokemonService(player, mock(Stage.class), manager, notices,
                NetworkMessage.PokemonSkillPointsResetMetadata.getDefaultInstance(), NetworkMessage.PokemonSkillTreeMetadata.getDefaultInstance());
    }

    /** Into the grass until a wild battle starts, one attack with the lead's last move, then run: the lead has lost HP and PP. */
    private static void hurtTheLead(Client client) {
        // Five steps left and six down into the grass, then back and forth. Each loop sends one
        // movement and waits up to 300 ms for a wild battle, stopping at the first one; if none
        // starts within the 17 steps, the assertion fails.
        Direction[] walk = {Direction.LEFT, Direction.LEFT, Direction.LEFT, Direction.LEFT, Direction.LEFT,
                Direction.DOWN, Direction.DOWN, Direction.DOWN, Direction.DOWN, Direction.DOWN, Direction.DOWN,
                Direction.UP, Direction.UP, Direction.UP, Direction.DOWN, Direction.DOWN, Direction.DOWN};
        NetworkMessage init = null;
        for (int i = 0; i < walk.length && init == null; i++) {
            client.send(MESSAGES.getMovementMessage(walk[i], false, 0));
            init = poll(Type.Wild_Bat_Init_Mess, 300);
        }
        assertNotNull(init, "no wild battle in the grass");
        // The first move request opens the battle; the lead then attacks with its last move, whose
        // PP the Ether test later restores.
        next(Type.Mov_Req_Mess);
        NetworkMessage.OurPokemonMessage lead = client.login().getParty(0);
        client.send(MESSAGES.getBattleMoveMessage(lead.getMoves(lead.getMovesCount() - 1).getSlotNum(), NetworkMessage.MoveType.ATTACK, false));
        // An HP change on the defender and then a new move request must arrive before the run.
        next(Type.HP_Change_Def_Mes);
        next(Type.Mov_Req_Mess);
        run(client);
    }

    private static void run(Client client) {
        // A RUN action with slot 0; the not-battling message is read only after the battle screen
        // closed message has been sent.
        client.send(MESSAGES.getBattleMoveMessage(0, NetworkMessage.MoveType.RUN));
        next(Type.Flee_Suc_Mes);
        client.send(MESSAGES.getBattleScreenClosedMessage());
        next(Type.SetPlayerNotBattlingOnClientMessage);
    }

    /** Up and down in the grass until a wild battle starts, then run from it. */
    private static void fleeTheNextWildBattle(Client client) {
        // The index i % 4 cycles the pattern: for example, step 5 is UP and step 7 is DOWN, so the
        // player moves back and forth within two tiles for up to 40 steps.
        Direction[] walk = {Direction.UP, Direction.UP, Direction.DOWN, Direction.DOWN};
        NetworkMessage init = null;
        for (int i = 0; i < 40 && init == null; i++) {
            client.send(MESSAGES.getMovementMessage(walk[i % walk.length], false, 0));
            init = poll(Type.Wild_Bat_Init_Mess, 300);
        }
        assertNotNull(init, "no wild battle in the grass");
        next(Type.Mov_Req_Mess);
        run(client);
    }

    /**
     * A full-HP party gets an empty offer for a Potion. After hurtTheLead the lead is offered a
     * Super Potion, and the server reports the HP to restore and the bag quantity falling to 0.
     * The client's player manager then adds that HP to the mocked lead. A Potion is refused again
     * afterwards because the lead is back at full HP.
     */
    @Test
    void medicineHealsOnlyAHurtPokemon() {
        Client client = logIn("nurse");
        NetworkMessage.OurPokemonMessage lead = client.login().getParty(0);
        assertTrue(offered(client, "Potion").isEmpty(), "the full-HP party is refused");

        hurtTheLead(client);
        assertTrue(offered(client, "Super Potion").contains(lead.getId()));
        client.send(MESSAGES.getMedicineUsePokeSelectRequestResponseMessage(itemIds.get("Super Potion"), lead.getId()));
        NetworkMessage.BagItemUsageHpRestorMessage healed = next(Type.Bag_Item_Usa_Hp_Rest_Mess).getBagItemUsageHpRestorMessage();
        // A new quantity of 0 after one use means one Super Potion was held at login.
        assertEquals(0, next(Type.Item_Use_Res_Mess).getItemUseResponseMessage().getNewQuantity());

        OurPokemon pokemon = clientPokemon(lead);
        playerManager(clientPlayer(lead, pokemon), mock(ClientNotificationService.class)).handleBagItemUsageHpRestoreMessage(healed);
        assertTrue(healed.getHpToRestore() > 0);
        verify(pokemon).increaseHp(healed.getHpToRestore());
        assertTrue(offered(client, "Potion").isEmpty(), "healed back to full");
        client.disconnect();
    }

    /**
     * With no fainted or statused Pokémon in the party, neither Revive nor Full Heal is offered
     * for anyone.
     */
    @Test
    void reviveAndStatusCureAreForFaintedOrStatusedPokemonOnly() {
        Client client = logIn("medic");
        assertTrue(offered(client, "Revive").isEmpty());
        assertTrue(offered(client, "Full Heal").isEmpty());
        client.disconnect();
    }

    /**
     * Ether is offered only once the battle has spent PP of the lead's last move. Selecting the
     * lead makes the server ask for a move slot, and answering with that slot yields the restore
     * message. The client handler turns that message into setCurrPp with the move's max PP from
     * the login.
     */
    @Test
    void ppRestoreAsksForTheMoveAndRestoresIt() {
        Client client = logIn("ether");
        NetworkMessage.OurPokemonMessage lead = client.login().getParty(0);
        NetworkMessage.PokemonMoveMessage used = lead.getMoves(lead.getMovesCount() - 1);
        assertTrue(offered(client, "Ether").isEmpty(), "no move has lost PP");

        hurtTheLead(client);
        assertTrue(offered(client, "Ether").contains(lead.getId()));
        client.send(MESSAGES.getMedicineUsePokeSelectRequestResponseMessage(itemIds.get("Ether"), lead.getId()));
        assertEquals(lead.getId(), next(Type.Bag_Item_Out_Batt_Pp_Restore_Move_Slot_Req_Mess).getBagItemPpRestorePokeMoveSlotRequestMessage().getId());
        client.send(MESSAGES.getBagItemPpRestorePokeMoveSlotRequestResponseMessage(used.getSlotNum(), lead.getId(), itemIds.get("Ether")));
        NetworkMessage.BagItemOutsideBattlePpRestoreMessage restored = next(Type.Bag_Item_Out_Batt_Pp_Restore_Mess).getBagItemOutsideBattlePpRestoreMessage();

        OurPokemon pokemon = clientPokemon(lead);
        PokemonMove move = mock(PokemonMove.class);
        // Only the used slot resolves to a move mock, so the verify below sees only what the
        // handler did to that move.
        when(pokemon.getMoveBySlotNumber(used.getSlotNum())).thenReturn(move);
        OurPlayerManager manager = playerManager(clientPlayer(lead, pokemon), mock(ClientNotificationService.class));
        new UIBagItemUseResponseHandler(mock(PartyPokemonService.class), manager).handlePpRestoreResponseMessage(restored);
        verify(move).setCurrPp(used.getMaxpPp());
        client.disconnect();
    }

    /**
     * TM001 has no eligible Pokémon, HM01 is refused with HM_CANNOT_BE_TAUGHT, and TM002 lists the
     * lead and its learn request succeeds. The learn-move answer puts the move at index 0 with
     * BANK_HAS_EMPTY_SLOTS, and it is accepted with the move named Move One.
     */
    @Test
    void tmTeachesItsMoveToWhoLearnsItAndDoesNotKnowIt() {
        Client client = logIn("teacher");
        NetworkMessage.OurPokemonMessage lead = client.login().getParty(0);
        use(client, "Gen9 TM001");
        assertEquals(0, next(Type.Poss_TM_Poke).getPossibleTMPokemon().getPossiblePokemonIdsCount(), "the party knows Flamethrower");
        use(client, "HM01");
        assertEquals(ItemUseFailureReasons.HM_CANNOT_BE_TAUGHT.localeKey, next(Type.Item_Use_Res_Mess).getItemUseResponseMessage().getFailureReason());

        use(client, "Gen9 TM002");
        assertTrue(next(Type.Poss_TM_Poke).getPossibleTMPokemon().getPossiblePokemonIdsList().contains(lead.getId()));
        client.send(MESSAGES.getTmLearnRequestMessage(itemIds.get("Gen9 TM002"), lead.getId()));
        NetworkMessage.TmLearnRequestResponseMessage taught = next(Type.TM_Lea_Req_Res_Mess).getTmLearnRequestResponseMessage();
        assertTrue(taught.getSuccess());
        // What the learn-move dialog then asks: the move in place of the first one.
        client.send(MESSAGES.getMoveLearnRequestMessage(taught.getLearnableMoves(), lead.getSlotNum(), 0,
                NetworkMessage.MoveBankUpdateAction.BANK_HAS_EMPTY_SLOTS));
        assertEquals("Move One", next(Type.Move_Learn_Req_Acc_Mess).getMoveLearnRequestAcceptMessage().getMove().getName());
        client.disconnect();
    }

    /**
     * Only the party member with Pokédex number 1 is used. A Water Stone is refused for it, while
     * a Fire Stone lists exactly that member and evolves it to number 4, which the following
     * evolution request then confirms.
     */
    @Test
    void stoneEvolvesTheSpeciesItsDataNames() {
        Client client = logIn("stones");
        // orElseThrow fails the test when the login's party has no Pokédex number 1.
        NetworkMessage.OurPokemonMessage fire = client.login().getPartyList().stream().filter(p -> p.getPokedexNum() == 1).findFirst().orElseThrow();
        client.send(MESSAGES.getStoneEvolutionRequestMessage(itemIds.get("Water Stone"), fire.getId()));
        assertFalse(next(Type.Stone_Evo_Req_Res_Mess).getStoneUseReqResponseMessage().getSuccess());

        use(client, "Fire Stone");
        assertEquals(java.util.List.of(fire.getId()), next(Type.Poss_Stone_Evo_Poke).getPossibleStoneEvoPokemon().getPossiblePokemonIdList());
        client.send(MESSAGES.getStoneEvolutionRequestMessage(itemIds.get("Fire Stone"), fire.getId()));
        NetworkMessage.StoneUseReqResponseMessage evolution = next(Type.Stone_Evo_Req_Res_Mess).getStoneUseReqResponseMessage();
        assertTrue(evolution.getSuccess());
        assertEquals(4, evolution.getEvolutionMessage().getEvolutionPokedexNumber());
        // What the evolving dialog then asks.
        client.send(MESSAGES.getEvolutionRequestMessage(fire.getSlotNum()));
        assertEquals(4, next(Type.Poke_Evo_Succ_Mess).getPokemonEvolveSuccessMessage().getPokemon().getPokedexNum());
        client.disconnect();
    }

    @Test
    void heldItemIsHeldAndComesBackToTheBag() {
        Client client = logIn("holder");
        NetworkMessage.OurPokemonMessage lead = client.login().getParty(0);
        // The lowest item id in the HOLD_ITEMS category, so the same item is chosen on every run.
        int held = new ItemDataLoader().get().values().stream().filter(item -> item.getCategory() == ItemType.HOLD_ITEMS)
                .mapToInt(ItemData::getItemId).min().orElseThrow();
        // A Potion is not a held item, so assigning it is refused first.
        client.send(MESSAGES.getItemAssignRequestMessage(lead.getId(), itemIds.get("Potion")));
        assertFalse(next(Type.Hold_Item_Cha_Req_Res_Mess).getHoldItemChangeRequestResponseMessage().getApproved());
        client.send(MESSAGES.getItemAssignRequestMessage(lead.getId(), held));
        assertTrue(next(Type.Hold_Item_Cha_Req_Res_Mess).getHoldItemChangeRequestResponseMessage().getApproved());
        // Holding the item takes its bag quantity to 0, and removing it brings the quantity back
        // to 1.
        assertEquals(0, next(Type.Item_Qua_Chang_Mess).getItemQuantityChangeMessage().getItemMessage().getQuantity());

        client.send(MESSAGES.getItemRemoveMessage(lead.getId()));
        NetworkMessage.HoldItemRemovalRequestResponseMessage removed = next(Type.Hold_Item_Rem_Req_Res_Mess).getHoldItemRemovalRequestResponseMessage();
        assertEquals(1, next(Type.Item_Qua_Chang_Mess).getItemQuantityChangeMessage().getItemMessage().getQuantity());
        OurPlayerManager manager = mock(OurPlayerManager.class);
        // PartyPokemonService hands the removal answer to the player manager, which verify checks.
        partyService(mock(OurPlayer.class), manager, mock(ClientNotificationService.class)).handleHoldItemRemoveResponseMessage(removed);
        verify(manager).handleHoldItemRemoveRequestResponseMessage(removed);
        assertTrue(removed.getApproved());
        client.disconnect();
    }

    @Test
    void ivPotionRaisesAndToxinLowersTheIv() {
        Client client = logIn("potions");
        NetworkMessage.OurPokemonMessage lead = client.login().getParty(0);
        OurPokemon pokemon = clientPokemon(lead);
        OurPlayer player = clientPlayer(lead, pokemon);
        OurPlayerManager manager = mock(OurPlayerManager.class);
        PartyPokemonService party = partyService(player, manager, mock(ClientNotificationService.class));
        use(client, "IV Potion");
        // Used from the bag, an IV Potion is refused; it is then used through a direct request
        // that names the Pokémon and the stat by its StatType ordinal.
        assertEquals(ItemUseFailureReasons.IV_POTION_CANNOT_BE_USED_FROM_BAG.localeKey, next(Type.Item_Use_Res_Mess).getItemUseResponseMessage().getFailureReason());

        client.send(MESSAGES.getIVPotionUseRequestMessage(lead.getId(), StatType.ATK.ordinal(), itemIds.get("IV Potion")));
        // The handler writes into the real stats object, so ATK reads 1 after the potion and 0
        // after the toxin; a second toxin at 0 fails. The manager is told to take one potion from
        // the bag.
        party.handleIvUpdateMessage(next(Type.IVItemUseResponseMess).getIVItemUseResponseMessage());
        assertEquals(1, pokemon.getStats().getIvs().get(StatType.ATK));
        verify(pokemon).incrementIvPotionsUsed();
        verify(manager).decrementItemQuantity(itemIds.get("IV Potion"), 1);

        client.send(MESSAGES.getIVToxinUseRequestMessage(lead.getId(), StatType.ATK.ordinal(), itemIds.get("IV Toxin")));
        party.handleIvUpdateMessage(next(Type.IVItemUseResponseMess).getIVItemUseResponseMessage());
        assertEquals(0, pokemon.getStats().getIvs().get(StatType.ATK));
        client.send(MESSAGES.getIVToxinUseRequestMessage(lead.getId(), StatType.ATK.ordinal(), itemIds.get("IV Toxin")));
        assertFalse(next(Type.IVItemUseResponseMess).getIVItemUseResponseMessage().getSuccess(), "the IV is at 0");
        client.disconnect();
    }

    /**
     * IV Randomizer is offered for the lead. Choosing it returns a set of generated IVs, and
     * accepting them returns an ack that IVResetUIService applies: the lead's IVs then equal the
     * offered ones, its IV potion count is reset and a notice is shown.
     */
    @Test
    void ivRandomizerOffersNewIvsThatAcceptingApplies() throws Exception {
        Client client = logIn("randomizer");
        NetworkMessage.OurPokemonMessage lead = client.login().getParty(0);
        assertTrue(offered(client, "IV Randomizer").contains(lead.getId()));
        client.send(MESSAGES.getMedicineUsePokeSelectRequestResponseMessage(itemIds.get("IV Randomizer"), lead.getId()));
        NetworkMessage.IVResetRequestOptionsResponseMessage offer = next(Type.IVResetRequestOptionsResponseMess).getIVResetRequestOptionsResponseMessage();
        client.send(MESSAGES.getIVResetRequestOptionsDecisionMessage(true));
        NetworkMessage.IVResetRequestOptionsDecisionAckMessage ack = next(Type.IVResetRequestOptionsDecisionAckMess).getIVResetRequestOptionsDecisionAckMessage();

        OurPokemon pokemon = clientPokemon(lead);
        ClientNotificationService notices = StandInTestSupport.notifications();
        // The notification service comes from StandInTestSupport and can hold calls from earlier
        // steps, so its recorded calls are cleared before the one verified below.
        clearInvocations(notices);
        new IVResetUIService(clientPlayer(lead, pokemon), mock(MapManager.class), mock(Stage.class)).handleIVResetRequestOptionsDecisionAckMess(ack);
        assertEquals(StatsFactoryKt.toStatMap(offer.getGeneratedIvsList()), pokemon.getStats().getIvs());
        verify(pokemon).resetIvPotionsUsed();
        verify(notices).showNotification(anyString());
        client.disconnect();
    }

    /**
     * EV Reset Potion is refused while no EVs are unassigned. Protein used from the party EV
     * screen on the lead adds unassigned ATK EVs, and a notice shows that number. The reset is
     * then offered and clears them.
     */
    @Test
    void evItemsAddUnassignedEvsAndTheResetClearsThem() {
        Client client = logIn("vitamins");
        NetworkMessage.OurPokemonMessage lead = client.login().getParty(0);
        OurPokemon pokemon = clientPokemon(lead);
        OurPlayer player = clientPlayer(lead, pokemon);
        ClientNotificationService notices = mock(ClientNotificationService.class);
        assertTrue(offered(client, "EV Reset Potion").isEmpty(), "no EVs to reset");

        client.send(MESSAGES.getBagItemUseMessage(itemIds.get("Protein"), lead.getId(), BagItemUseSource.VIA_UI, NetworkMessage.ItemUseUISource.PARTY_UI_EV));
        partyService(player, mock(OurPlayerManager.class), notices).handleProteinEvUpdateMessage(next(Type.ProteinUseEVUpdateMess).getProteinUseEVUpdateMessage());
        int protein = pokemon.getStats().getUnallocatedEVs().get(StatType.ATK);
        assertTrue(protein > 0);
        verify(notices).showNotification(contains(String.valueOf(protein)));

        assertTrue(offered(client, "EV Reset Potion").contains(lead.getId()));
        client.send(MESSAGES.getMedicineUsePokeSelectRequestResponseMessage(itemIds.get("EV Reset Potion"), lead.getId()));
        playerManager(player, notices).handleEVResetMessage(next(Type.EVResetMess).getEVResetMessage());
        // getOrDefault also covers a reset that removes the ATK entry instead of setting it to 0.
        assertEquals(0, pokemon.getStats().getUnallocatedEVs().getOrDefault(StatType.ATK, 0));
        client.disconnect();
    }

    /**
     * The Blaze Radar sets a number of spawns. hurtTheLead is the first battle, and the loop flees
     * spawnsLeft minus one more; for example, 3 spawns take hurtTheLead plus loop battles 1 and 2.
     * The radar is then used up, its two notices are counted, and the offer to apply it again is
     * read. A Repel then blocks a Super Repel, keeps wild battles away over 48 steps and reports
     * fewer steps left than it started with.
     */
    @Test
    void repelCountsStepsAndTheBlazeRadarWildBattles() {
        Client client = logIn("repel");
        use(client, "Blaze Radar");
        NetworkMessage.ReverseRepelAppliedMessage radar = next(Type.ReverseRepelAlliedMess).getReverseRepelAppliedMessage();
        next(Type.Item_Use_Res_Mess);
        ClientNotificationService radarNotices = mock(ClientNotificationService.class);
        OurPlayerManager radarManager = playerManager(mock(OurPlayer.class), radarNotices);
        radarManager.handleReverseRepelAppliedMessage(radar);
        verify(radarNotices).showNotification(contains(String.valueOf(radar.getSpawnsLeft())));
        hurtTheLead(client);
        for (int battle = 1; battle < radar.getSpawnsLeft(); battle++) {
            fleeTheNextWildBattle(client);
        }
        next(Type.ReverseRepelConsumedMess);
        radarManager.handleReverseRepelConsumedMessage();
        // Two notices in all on this mock: one for the applied radar and one for its end.
        verify(radarNotices, times(2)).showNotification(anyString());
        nextV2(NetworkMessageV2.Type.BlazeRadarConsumedApplyAgainMess);

        ClientNotificationService notices = mock(ClientNotificationService.class);
        use(client, "Repel");
        NetworkMessage.RepelEffectAppliedMessage applied = next(Type.RepelEffectAppliedMess).getRepelEffectAppliedMessage();
        playerManager(mock(OurPlayer.class), notices).handleRepelEffectAppliedMessage(applied);
        verify(notices).showNotification(contains(String.valueOf(applied.getStepCounter())));
        next(Type.Item_Use_Res_Mess);
        use(client, "Super Repel");
        assertEquals(ItemUseFailureReasons.ANOTHER_REPEL_IN_PROCESS.localeKey, next(Type.Item_Use_Res_Mess).getItemUseResponseMessage().getFailureReason());
        // Twelve rounds of four steps, 48 in all, each round ending where it started.
        for (int i = 0; i < 12; i++) {
            StandInTestSupport.walk(client, MESSAGES, Direction.UP, Direction.UP, Direction.DOWN, Direction.DOWN);
        }
        assertNull(poll(Type.Wild_Bat_Init_Mess, 1000), "a wild battle while the repel lasts");
        client.send(MESSAGES.getRepelStepsLeftRequestMessage());
        assertTrue(nextV2(NetworkMessageV2.Type.RepelStepsLeftResponseMess).getRepelStepsLeftResponseMessage().getSteps() < applied.getStepCounter());
        client.disconnect();
    }

    /**
     * Honey is approved, and its use drops the bag count to 0, which BagDialogService passes to
     * the player manager. The flash light is approved once, and a second use is rejected.
     */
    @Test
    void honeyIsUsedUpAndTheFlashLightLightsOnce() {
        Client client = logIn("honey");
        use(client, "Honey");
        next(Type.Honey_App_Succ_Mess);
        NetworkMessage.ItemUseResponseMessage used = next(Type.Item_Use_Res_Mess).getItemUseResponseMessage();
        OurPlayerManager manager = mock(OurPlayerManager.class);
        new com.jalvera.game.client.ui.dialogs.bag.BagDialogService(mock(OurPlayer.class), mock(Stage.class), mock(MapManager.class), manager)
                .handleItemUseResponseMessage(used);
        verify(manager).handleItemUseSuccessMessageQuantityUpdate(used);
        assertEquals(0, used.getNewQuantity());

        use(client, "Flash Light");
        next(Type.Flash_Light_Approved_Mess);
        use(client, "Flash Light");
        next(Type.Flash_Light_Rejected_Mess);
        client.disconnect();
    }

    /**
     * Two users log in, and the queue is cleared after each login, so the watcher's login drops
     * what the rider's login produced. The first mount box is opened, leaving none and giving a
     * mount as its first reward. Using the mount attaches it and brings the Enemy_Mount_Add_Mess
     * that lets another player see it; using it again removes it.
     */
    @Test
    void lootBoxGivesItsMountAndTheMountIsRiddenWhereOthersSeeIt() {
        Client rider = logIn("rider");
        Client watcher = logIn("watcher");
        // MountBoxDataLoader is given a lookup from item name to ItemData through itemIds, and the
        // first key it holds is used as the box's item id.
        int box = new MountBoxDataLoader(name -> new ItemDataLoader().get().get(itemIds.get(name))).get().keySet().iterator().next();
        rider.send(MESSAGES.getBagItemUseMessage(box, BagItemUseSource.VIA_UI));
        NetworkMessage.LootBoxOpenedRewardMessage opened = next(Type.LootBoxOpenedRewardMess).getLootBoxOpenedRewardMessage();
        assertEquals(0, opened.getBoxWhichWasOpenedLatestQuantity().getQuantity());
        int mount = opened.getRewards(0).getItemId();

        rider.send(MESSAGES.getBagItemUseMessage(mount, BagItemUseSource.VIA_UI));
        assertEquals(mount, next(Type.PlayerMountAttachedMess).getPlayerMountAssignedMessage().getItemId());
        assertEquals(mount, next(Type.Enemy_Mount_Add_Mess).getEnemyMountAddMessage().getItemId());
        rider.send(MESSAGES.getBagItemUseMessage(mount, BagItemUseSource.VIA_UI));
        assertEquals(mount, next(Type.PlayerMountRemovedMess).getPlayerMountRemovedMessage().getItemId());
        rider.disconnect();
        watcher.disconnect();
    }
}
