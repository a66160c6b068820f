/*
 * Exercises field actions on map 2 and NPC conversations on map 1 end to end. Each test starts its
 * own StandInServer with players placed on a chosen tile, logs in, sends MessageFactory requests
 * and reads the replies in the order they arrive. Expected texts and values come from the server's
 * NPC data through serverNpc, so the tests follow whatever that data holds. Some tests also feed a
 * reply into the client's speech handling on an off-screen Stage. They then press keys and buttons
 * to check which dialog appears, where it sits, and what it sends back.
 */
package com.jalvera.game.client.network;

import static com.jalvera.game.client.network.StandInTestSupport.HOST;
import static com.jalvera.game.client.network.StandInTestSupport.actors;
import static com.jalvera.game.client.network.StandInTestSupport.next;
import static com.jalvera.game.client.network.StandInTestSupport.serverNpc;
import static com.jalvera.game.client.network.StandInTestSupport.setUp;
import static com.jalvera.game.client.network.StandInTestSupport.startingAt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.utils.XmlReader;
import com.badlogic.gdx.utils.viewport.FitViewport;
import com.jalvera.common.data.ItemDataLoader;
import com.jalvera.common.data.SurfRequestFailureReason;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Direction;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Type;
import com.jalvera.common.region.PBORegion;
import com.jalvera.common.utils.HM;
import com.jalvera.game.client.entity.Npc;
import com.jalvera.game.client.entity.player.OurPlayer;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.map.MapManager;
import com.jalvera.game.client.map.Weather;
import com.jalvera.game.client.message.SpeechMessageRequestHandler;
import com.jalvera.game.client.network.StandInTestSupport.Client;
import com.jalvera.game.client.network.message.MessageFactory;
import com.jalvera.game.client.ui.dialogs.LocaleService;
import com.jalvera.game.client.ui.dialogs.settings.KeyBindingService;
import com.jalvera.game.client.ui.dialogs.speech.BasicStringCollectionDialog;
import com.jalvera.game.client.ui.dialogs.speech.NpcSpeechEventListener;
import com.jalvera.game.client.ui.dialogs.speech.OptionDialog;
import com.jalvera.game.client.ui.dialogs.speech.PBOYesNoDialog;
import com.jalvera.game.client.ui.dialogs.speech.Speech;
import com.jalvera.game.client.ui.dialogs.speech.SpeechEventListener;
import com.jalvera.game.client.ui.dialogs.speech.SpeechManager;
import com.jalvera.game.client.ui.dialogs.speech.TriggeringSpeechDialog;
import com.jalvera.game.client.util.Optional;
import com.jalvera.standin.StandInServer;
import java.util.List;
import java.util.Properties;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

/**
 * The stand-in's FieldArea (HMs and surfing on map 2) and NpcTalkArea (the NPCs of map 1 that ask
 * or offer something) answer the client's own requests, built by MessageFactory as OurPlayerManager,
 * DefaultMapManager and the speech, option, exchange, tutor, teleport and starter dialogs send them.
 */
class FieldAndNpcTalkOverTheWireTest {
    private static final MessageFactory MESSAGE_FACTORY = new MessageFactory();
    /**
     * These are NPC ids from the server's NPC data. CUT_TREE is looked up on map 2, and the others
     * on map 1.
     */
    private static final long CUT_TREE = 10;
    private static final long HM_GIVER = 13;
    private static final long WEATHER = 14;
    private static final long QUIZ = 15;
    private static final long TRADER = 16;
    private static final long TUTOR = 17;
    private static final long TELEPORTER = 18;
    private static final long PROFESSOR = 19;

    /**
     * Loaded once for the class; startAt derives each test's starting tile from it.
     */
    private static Properties settings;
    /**
     * Replaced by each test through startAt. stopServer needs every test to have started one.
     */
    private StandInServer server;
    private int port;

    @BeforeAll
    static void loadSettings() throws Exception {
        settings = setUp();
    }

    @AfterEach
    void stopServer() {
        server.stop();
    }

    @Test
    void cutTreeStaysCutAndCutOnNothingFails() throws Exception {
        XmlReader.Element tree = serverNpc(2, CUT_TREE);
        // Players start one tile below the tree, and the UP movement is sent toward it before the
        // HM is used from the bag.
        Client client = startAt(2, tree.getIntAttribute("x"), tree.getIntAttribute("y") + 1, "cutter");
        // Gets the HMs from the giver first; the returned id is the Cut HM's item id.
        int hm01 = takeHms(client, "Cut");
        client.send(MESSAGE_FACTORY.getMovementMessage(Direction.UP, false, 2));

        client.send(MESSAGE_FACTORY.getHMUsedFromBagRequestMessage(hm01));
        NetworkMessage.HMUseResponseMessage cut = next(Type.HMUseResponseMess).getHMUseResponseMessage();
        assertTrue(cut.getSuccess());
        assertEquals(NetworkMessage.HMUseResponseMessage.HMType.CUT, cut.getHm());
        // The response must name the tree's own NPC id.
        assertEquals(CUT_TREE, cut.getNpcId());

        client.send(MESSAGE_FACTORY.getHMUsedFromBagRequestMessage(hm01));
        // With the tree cut, the same HM use must fail.
        assertFalse(next(Type.HMUseResponseMess).getHMUseResponseMessage().getSuccess());
        Client other = StandInTestSupport.logIn(port, MESSAGE_FACTORY, "passer", "secret", "test");
        // A player who logs in afterwards still gets the tree's id among the login message's
        // enemies.
        assertTrue(other.login().getEnemiesList().stream().anyMatch(npc -> npc.getId() == CUT_TREE));
        other.disconnect();
        client.disconnect();
    }

    @Test
    void surfsOntoThePoolAndNotOffItOntoWater() throws Exception {
        // The pool of map 2 starts at (2, 6); the player stands above it.
        Client client = startAt(2, 2, 5, "surfer");
        // The watcher logs in before the surf, so the surfing update can be checked, and it
        // disconnects once that is read.
        Client watcher = StandInTestSupport.logIn(port, MESSAGE_FACTORY, "watcher", "secret", "test");
        takeHms(client, "Cut");

        // true asks to start surfing onto the tile below. The reply must be both accepted and
        // applying.
        client.send(MESSAGE_FACTORY.getSurfChangeRequestMessage(Direction.DOWN, true));
        NetworkMessage.SurfChangeRequestResponseMessage on = next(Type.SurfChangeRequestResponseMess).getSurfChangeRequestResponseMessage();
        assertTrue(on.getAccepted() && on.getIsApply());
        NetworkMessage.UpdateSurfingOnOpponentMessage seen = next(Type.UpdateSurfingOnOpponentMess).getUpdateSurfingOnOpponentMessage();
        // The update must name the surfer's id and report it as surfing.
        assertEquals(client.login().getId(), seen.getPlayerId());
        assertTrue(seen.getSurfDetailMessage().getIsSurfing());
        watcher.disconnect();
        // Moves down onto the pool.
        client.send(MESSAGE_FACTORY.getMovementMessage(Direction.DOWN, false, 2));

        // false asks to stop surfing toward the tile below. Since that is water as well, the
        // server must refuse with the SURF_TILE reason.
        client.send(MESSAGE_FACTORY.getSurfChangeRequestMessage(Direction.DOWN, false));
        NetworkMessage.SurfChangeRequestResponseMessage off = next(Type.SurfChangeRequestResponseMess).getSurfChangeRequestResponseMessage();
        assertFalse(off.getAccepted());
        assertEquals(SurfRequestFailureReason.SURF_TILE, SurfRequestFailureReason.getSurfRequestFailure(off.getSurfChangeFailureCode()));
        client.disconnect();
    }

    @Test
    void quizTakesTheMapsNameAndRefusesAWrongOne() throws Exception {
        Client client = talkTo(QUIZ, "quizzed");
        NetworkMessage.TextQuestionMessage question = next(Type.Test_Question_Mess).getTextQuestionMessage();

        // A wrong answer must get the NPC's "wrong" text. The map's name, "test town", must then
        // get its "right" text.
        client.send(MESSAGE_FACTORY.getTextQuestionResponseMessage("nowhere", question.getNpcId(), question.getNpcMapId()));
        assertEquals(serverNpc(1, QUIZ).getChildByName("wrong").getText(), next(Type.Speech_Mess).getSpeechMessage().getSpeeches(0));
        client.send(MESSAGE_FACTORY.getTextQuestionResponseMessage("test town", question.getNpcId(), question.getNpcMapId()));
        assertEquals(serverNpc(1, QUIZ).getChildByName("right").getText(), next(Type.Speech_Mess).getSpeechMessage().getSpeeches(0));
        client.disconnect();
    }

    @Test
    void weatherChosenComesToTheMap() throws Exception {
        Client client = talkTo(WEATHER, "watcher");
        NetworkMessage.SelectOptionRequestMessage options = next(Type.SelectOptionRequestMess).getSelectOptionRequestMessage();
        // Picks the option whose value is "SNOW"; orElseThrow fails the test if none is offered.
        NetworkMessage.SelectOptionItem snow = options.getItemsList().stream().filter(item -> item.getValue().equals("SNOW")).findFirst().orElseThrow();

        client.send(MESSAGE_FACTORY.getSelectOptionResponseMessage(snow.getOptionId(), options.getNpcMapId(), options.getNpcId()));

        // Choosing it must change the map's weather to snow.
        assertEquals(Weather.SNOW, Weather.getById(next(Type.Map_Weather_Cha_Mess).getMapWeatherChangeMessage().getWeatherId()));
        client.disconnect();
    }

    @Test
    void traderTakesAPartyPokemonAndGivesItsSpecies() throws Exception {
        Client client = talkTo(TRADER, "trader");
        NetworkMessage.NpcPokemonExchangeSelectRequestMessage ask = next(Type.NpcPokemonExchangeSelectRequestMess).getNpcPokemonExchangeSelectRequestMessage();
        // Gives the first party Pokémon from the login message.
        NetworkMessage.OurPokemonMessage given = client.login().getParty(0);

        client.send(MESSAGE_FACTORY.getNpcPokemonExchangeSelectResponseMessage(given.getId(), ask.getNpcId(), ask.getMapId()));

        // The given Pokémon is removed first. The received one must have the species from the
        // NPC's "species" attribute and keep the given one's level.
        assertEquals(given.getId(), next(Type.Trade_Poke_Rem_Mess).getTradePokemonRemoveMessage().getDatabaseId());
        NetworkMessage.OurPokemonMessage received = next(Type.Trade_Poke_Rec_Mess).getTradePokemonReceivedMessage().getOurPokemon();
        assertEquals(serverNpc(1, TRADER).getIntAttribute("species"), received.getPokedexNum());
        assertEquals(given.getLevel(), received.getLevel());
        client.disconnect();
    }

    @Test
    void tutorTeachesAMoveTheSpeciesLearnsThroughTheLearnMoveFlow() throws Exception {
        Client client = talkTo(TUTOR, "tutored");
        next(Type.Tutor_Move_Poke_Select_Req_Mess);
        NetworkMessage.OurPokemonMessage pokemon = client.login().getParty(0);
        // Picks the first party Pokémon for the tutor, passing the tutor's id as an int.
        client.send(MESSAGE_FACTORY.getMoveTutorPokeSelectRequestResponseMessage(pokemon.getId(), (int) TUTOR));
        String move = next(Type.Poss_Tutor_Move_Sel_Req_Mess).getPossibleTutorMovesSelectRequestMessage().getMoves(0);
        // The first move offered must be one the Pokémon does not know yet.
        assertTrue(pokemon.getMovesList().stream().noneMatch(known -> known.getName().equals(move)));

        client.send(MESSAGE_FACTORY.getTutorPossibleMoveSelectRequestResponseMessage(move, (int) TUTOR, pokemon.getId()));
        // Choosing the move must offer it to learn and report the tutor session as successful.
        assertEquals(move, next(Type.Poke_Move_Ava_To_Learn_Mess).getPokemonMoveAvailableToLearnMessage().getMove());
        assertTrue(next(Type.Move_Tutor_Session_Com_Mess).getMoveTutorSessionCompletionMessage().getSuccess());
        // Learns the move into the Pokémon's slot with BANK_HAS_EMPTY_SLOTS; the accept message
        // must name the move.
        client.send(MESSAGE_FACTORY.getMoveLearnRequestMessage(move, pokemon.getSlotNum(), 0, NetworkMessage.MoveBankUpdateAction.BANK_HAS_EMPTY_SLOTS));

        assertEquals(move, next(Type.Move_Learn_Req_Acc_Mess).getMoveLearnRequestAcceptMessage().getMove().getName());
        client.disconnect();
    }

    @Test
    void travelCostsItsPriceAndMovesThePlayerThere() throws Exception {
        Client client = talkTo(TELEPORTER, "traveller");
        NetworkMessage.TravelDetailsMessage details = next(Type.Travel_Detail_Mess).getTravelDetailsMessage();
        // Takes the first destination the teleporter offers.
        NetworkMessage.TravelDetailsMessage.PossibleTravel travel = details.getPossibleTravels(0);

        // Sends the teleporter's id, the destination map and the NPC's own map.
        client.send(MESSAGE_FACTORY.getTravelRequestMessage(details.getTeleporterId(), travel.getMapId(), details.getNpcMapId()));

        NetworkMessage.TravelRequestResponseMessage response = next(Type.Travel_Req_Res_Mess).getTravelRequestResponseMessage();
        assertTrue(response.getApproved());
        // The approval must deduct exactly the listed cost, and a map switch to the destination
        // must follow.
        assertEquals(travel.getCost(), response.getMoneyDeducted());
        assertEquals(travel.getMapId(), next(Type.Swit_Map_Mess).getSwitchMapMessage().getMapId());
        client.disconnect();
    }

    @Test
    void starterJoinsThePartyOnce() throws Exception {
        Client client = talkTo(PROFESSOR, "starter");
        NetworkMessage.StarterSelectionReqMessage offer = next(Type.StarterSelectionReqMess).getStarterSelectionReqMessage();
        // Index 1 picks the second starter offered.
        int chosen = offer.getStarters(1);

        client.send(MESSAGE_FACTORY.getStarterSelectionResponseMessage(offer.getNpcId(), chosen));
        assertEquals(chosen, next(Type.StarterReceivedMess).getStarterReceivedMessage().getMessage().getPokedexNum());
        // A second selection must get a StarterReceivedMess without a Pokémon. Talking to the NPC
        // again must then give its "given" text.
        client.send(MESSAGE_FACTORY.getStarterSelectionResponseMessage(offer.getNpcId(), chosen));
        assertFalse(next(Type.StarterReceivedMess).getStarterReceivedMessage().hasMessage());
        client.send(MESSAGE_FACTORY.getNpcCheckMessage(Direction.DOWN));
        assertEquals(serverNpc(1, PROFESSOR).getChildByName("given").getText(),
                next(Type.NpcMovementAfterSpeechMess).getNpcMovementAfterSpeechMessage().getSpeeches(0));
        client.disconnect();
    }

    @Test
    void triggerBringsTheProfessorOverThenItsStepsTakeItBack() throws Exception {
        XmlReader.Element professor = serverNpc(1, PROFESSOR);
        // Starts in the professor's column at y 7. The two UP steps must bring a trigger message
        // naming the professor, with its "trigger" text and a DOWN move.
        Client client = startAt(1, professor.getIntAttribute("x"), 7, "triggered");
        client.send(MESSAGE_FACTORY.getMovementMessage(Direction.UP, false, 1));
        client.send(MESSAGE_FACTORY.getMovementMessage(Direction.UP, false, 1));

        NetworkMessage.NpcMovementTriggerMessage trigger = next(Type.Npc_Trig_Mess).getNpcMovementTriggerMessage();
        assertEquals(PROFESSOR, trigger.getNpcId());
        assertEquals(professor.getChildByName("trigger").getText(), trigger.getSpeeches(0));
        assertTrue(trigger.getOpponentMovementMessage().getDirectionsList().contains(Direction.DOWN));
        // Completing the trigger starts the NPC's steps. Each step must be acknowledged with its
        // NPC and step ids before the next one is read: lock, then movement, then unlock.
        client.send(MESSAGE_FACTORY.getTriggerCompletionMessage(trigger.getNpcId(), trigger.getMapId(), -1));
        for (NetworkMessage.NpcStepMessage.NpcStepType type : List.of(NetworkMessage.NpcStepMessage.NpcStepType.MOVEMENT_LOCK,
                NetworkMessage.NpcStepMessage.NpcStepType.NPC_MOVEMENT, NetworkMessage.NpcStepMessage.NpcStepType.MOVEMENT_UNLOCK)) {
            NetworkMessage.NpcStepMessage step = next(Type.NpcStepMess).getNpcStepMessage();
            assertEquals(type, step.getNpcStepType());
            client.send(MESSAGE_FACTORY.getNpcStepCompletedMessage(step.getNpcId(), step.getStepId()));
        }
        client.disconnect();
    }

    @Test
    void hmGiversQuestionAfterAGreetingIsAskedOnceInACentredYesNoDialog() throws Exception {
        Client client = talkTo(HM_GIVER, "greeted");
        NetworkMessage.YesNoQuestionMessage question = next(Type.Yes_No_Ques_Mess).getYesNoQuestionMessage();
        Stage stage = speechStage();
        // Puts "Hello!" before the question's own lines, so lines [Q] become [Hello!, Q] and the
        // question follows a greeting.
        speechRequests(stage, client).handle(question.toBuilder().clearSpeeches().addSpeeches("Hello!").addAllSpeeches(question.getSpeechesList()).build());

        // One press after the greeting: the question is not shown again in the speech window first.
        readOn(stage);
        // After that one press, the yes/no dialog must be the stage's only actor and centred
        // vertically: y = (720 − height) / 2, within half a unit.
        PBOYesNoDialog dialog = assertInstanceOf(PBOYesNoDialog.class, stage.getActors().peek());
        assertEquals(1, stage.getActors().size);
        assertEquals((stage.getHeight() - dialog.getHeight()) / 2, dialog.getY(), 0.5f);
        // Pressing yes must bring the NPC's "yes" text.
        press(dialog, LocaleService.COMMON.get("yes"));
        assertEquals(serverNpc(1, HM_GIVER).getChildByName("yes").getText(), next(Type.Speech_Mess).getSpeechMessage().getSpeeches(0));
        client.disconnect();
    }

    @Test
    void weatherAskedAfterAGreetingIsOfferedOnceInACentredOptionDialog() throws Exception {
        Client client = talkTo(WEATHER, "greeted");
        NetworkMessage.SelectOptionRequestMessage options = next(Type.SelectOptionRequestMess).getSelectOptionRequestMessage();
        Stage stage = speechStage();
        // Puts "Hello!" before the option request's own lines in the same way.
        speechRequests(stage, client).handle(options.toBuilder().clearMainSpeeches().addMainSpeeches("Hello!").addAllMainSpeeches(options.getMainSpeechesList()).build());

        readOn(stage);
        OptionDialog dialog = assertInstanceOf(OptionDialog.class, stage.getActors().peek());
        assertEquals(1, stage.getActors().size);
        assertEquals((stage.getHeight() - dialog.getHeight()) / 2, dialog.getY(), 0.5f);
        SelectBox<?> weathers = actors(dialog, SelectBox.class).get(0);
        // Selects SNOW by its index in the message's item list, so the select box must list the
        // items in that same order.
        weathers.setSelectedIndex(options.getItemsList().indexOf(options.getItemsList().stream().filter(item -> item.getValue().equals("SNOW")).findFirst().orElseThrow()));
        // Confirming must change the map's weather to snow.
        press(dialog, LocaleService.COMMON.get("confirm"));
        assertEquals(Weather.SNOW, Weather.getById(next(Type.Map_Weather_Cha_Mess).getMapWeatherChangeMessage().getWeatherId()));
        client.disconnect();
    }

    @Test
    void anEmptySpeechShowsNoWindowAndLeavesTheMapFree() throws Exception {
        Client client = talkTo(HM_GIVER, "unanswered");
        next(Type.Yes_No_Ques_Mess);
        // Answering no brings a speech, which supplies the NPC id for the empty speech below.
        client.send(MESSAGE_FACTORY.getYesNoQuestionResponseMessage(false, (int) HM_GIVER, 1));
        NetworkMessage.SpeechMessage answer = next(Type.Speech_Mess).getSpeechMessage();
        // Clears every line of that speech, so the dialogs get nothing to show.
        Speech empty = new SpeechManager().getSpeech(answer.toBuilder().clearSpeeches().build(), mock(OurPlayer.class));
        Stage stage = speechStage();
        MapManager map = mock(MapManager.class);
        Runnable completed = mock(Runnable.class);

        new BasicStringCollectionDialog(empty, stage, map, true, 1000, answer.getNpcId(), "", true, mock(SpeechEventListener.class));
        // Neither dialog may add an actor. The triggering dialog must still run its completion,
        // and the last dialogShown call on the map must pass false.
        new TriggeringSpeechDialog(1000, "", empty, stage, map, true, completed, new NpcSpeechEventListener(mock(Npc.class)));

        assertEquals(0, stage.getActors().size);
        verify(completed).run();
        ArgumentCaptor<Boolean> shown = ArgumentCaptor.forClass(Boolean.class);
        verify(map, atLeastOnce()).dialogShown(shown.capture());
        assertFalse(shown.getValue());
        client.disconnect();
    }

    /** Says yes to the HM giver; returns the id of the HM item received for that move, as useHm finds it by name. */
    private static int takeHms(Client client, String move) {
        // Finds the HM item's id in the item data by the HM name for the move; orElseThrow fails
        // if no item has that name.
        int itemId = new ItemDataLoader().get().values().stream().filter(item -> item.getName().equals(HM.getHMName(move)))
                .findFirst().orElseThrow().getItemId();
        // Answers yes to the HM giver, sending its id as an int.
        client.send(MESSAGE_FACTORY.getYesNoQuestionResponseMessage(true, (int) HM_GIVER, 1));
        // A new account's bag may hold the HM already (one item of each kind): the giver's answer is what follows.
        next(Type.Speech_Mess);
        return itemId;
    }

    /** Starts the server with players on the tile above the NPC on map 1, logs one in and talks to it. */
    private Client talkTo(long npcId, String name) throws Exception {
        XmlReader.Element npc = serverNpc(1, npcId);
        // y − 1 is the tile above the NPC, so the DOWN check that follows reaches it.
        Client client = startAt(1, npc.getIntAttribute("x"), npc.getIntAttribute("y") - 1, name);
        client.send(MESSAGE_FACTORY.getNpcCheckMessage(Direction.DOWN));
        return client;
    }

    /** Starts the server with players on that tile (y counted from the top) and logs one in. */
    private Client startAt(int mapId, int tileX, int tileY, String name) throws Exception {
        // The queue is static, so it is emptied before each new server, leaving no earlier
        // messages to match.
        ClientModule.HackInjector.NETWORK_MESSAGES.clear();
        // A new server per call, with players placed on the given tile of the given map.
        server = new StandInServer(startingAt(settings, mapId, tileX, tileY));
        port = server.start(HOST, 0);
        return StandInTestSupport.logIn(port, MESSAGE_FACTORY, name, "secret", "test");
    }

    /** A stage of the game's size for the speech dialogs, with the game's assets loaded. */
    private static Stage speechStage() {
        StandInTestSupport.loadAssets();
        // A 1280 × 720 world with a mocked Batch, so the stage acts and lays out without drawing
        // anything.
        return new Stage(new FitViewport(1280, 720), mock(Batch.class));
    }

    /** The client's handler of the NPCs' questions, answering on the client's connection. */
    private static SpeechMessageRequestHandler speechRequests(Stage stage, Client client) {
        // The speech lines' macros read the region of the map manager in ClientModule's graph.
        when(ClientModule.getMapMapManager().getRegion()).thenReturn(PBORegion.values()[0]);
        MapManager map = mock(MapManager.class);
        // Any NPC lookup finds no NPC.
        when(map.getNpcPlayer(anyLong())).thenReturn(Optional.empty());
        // Answers go over the client's own network, so the server receives them.
        return new SpeechMessageRequestHandler(map, mock(OurPlayer.class), stage, new SpeechManager(), client.network(), MESSAGE_FACTORY);
    }

    /** Lets the speech window on top finish typing, then presses the interact key on it once. */
    private static void readOn(Stage stage) {
        // Ten acts of one second each give the speech window time to finish typing.
        for (int frame = 0; frame < 10; frame++) {
            stage.act(1f);
        }
        InputEvent key = new InputEvent();
        key.setType(InputEvent.Type.keyDown);
        // Uses the first key bound to NPC_INTERACT.
        key.setKeyCode(ClientModule.getInstance(KeyBindingService.class).getKeyBindings().get(KeyBindingService.CommandType.NPC_INTERACT)[0]);
        // The key goes to the topmost actor, which is the current speech window.
        stage.getActors().peek().fire(key);
    }

    private static void press(Actor dialog, String text) {
        // Checks the first TextButton with exactly that text. In libGDX, setChecked fires a
        // ChangeEvent, so the dialog reacts as if the button were clicked; a missing button fails
        // the test.
        actors(dialog, TextButton.class).stream().filter(button -> button.getText().toString().equals(text))
                .findFirst().orElseThrow().setChecked(true);
    }
}
