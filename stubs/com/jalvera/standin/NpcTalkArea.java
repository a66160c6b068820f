/*
 * Stand-in for the game server's talking NPCs that ask or offer something (the server is not part
 * of this project), each an NPC of the server npc file whose id plays the part: a yes/no question
 * (the HM giver: yes puts the HM items of the project's data and the Surf HM in the bag), a choice
 * of options (the weather of the map, one of the client's weathers), a typed answer (the map's name
 * is right), a Pokémon exchange (the Pokémon given leaves the party, one of the species the npc
 * file names joins it at its level), a move tutor (a move the species learns that the Pokémon does
 * not know, learnt through the learn-move flow of EvolutionArea), travel to the other shipped maps
 * (each costs the economy's travel price) and the starter choice (one of the starters' species
 * joins the party, once per account; asked again, he says so and looks aside and back).
 */
package com.jalvera.standin;

import com.badlogic.gdx.utils.XmlReader;
import com.jalvera.common.data.ItemDataLoader;
import com.jalvera.common.data.MapsMetadataLoader;
import com.jalvera.common.data.NatureService;
import com.jalvera.common.data.PokemonData;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Type;
import com.jalvera.common.npc.CommonSelectableOption;
import com.jalvera.common.utils.HM;
import com.jalvera.game.client.map.Weather;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class NpcTalkArea {
    /** Option ids of the weathers start after the client's own common options. */
    private static final int WEATHER_OPTIONS = 1 + Arrays.stream(CommonSelectableOption.values()).mapToInt(CommonSelectableOption::getId).max().orElse(0);

    private final World world;
    private final SessionArea session;
    private final EvolutionArea growth;
    private final Map<Integer, MapsMetadataLoader.MapMetaData> maps;
    /** The players who have had their starter from the professor. */
    private final Set<Integer> starterGiven = new HashSet<>();
    /** The moves the tutor offered, by Pokémon id. */
    private final Map<Long, List<String>> tutorOffers = new HashMap<>();

    NpcTalkArea(World world, SessionArea session, EvolutionArea growth) {
        this.world = world;
        this.session = session;
        this.growth = growth;
        try {
            maps = new MapsMetadataLoader().get();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        world.onNpc(Npcs.HM_GIVER, player -> world.send(player, World.message(Type.Yes_No_Ques_Mess).setYesNoQuestionMessage(
                NetworkMessage.YesNoQuestionMessage.newBuilder().setNpcId((int) Npcs.HM_GIVER).setNpcMapId(player.mapId)
                        .setType(NetworkMessage.SpeechMessageType.SERVER_SPEECH).addAllSpeeches(lines(player, Npcs.HM_GIVER, "speech")))));
        world.on(Type.Yes_No_Ques_Resp_Mess, this::hmGiverAnswered);
        world.onNpc(Npcs.WEATHER, this::askWeather);
        world.on(Type.SelectOptionResponseMess, this::weatherChosen);
        world.onNpc(Npcs.QUIZ, player -> world.send(player, World.message(Type.Test_Question_Mess).setTextQuestionMessage(
                NetworkMessage.TextQuestionMessage.newBuilder().setNpcId((int) Npcs.QUIZ).setNpcMapId(player.mapId)
                        .setType(NetworkMessage.SpeechMessageType.SERVER_SPEECH).addAllSpeeches(lines(player, Npcs.QUIZ, "speech")))));
        world.on(Type.Text_Question_Res_Mess, this::quizAnswered);
        world.onNpc(Npcs.TRADER, player -> world.send(player, World.message(Type.NpcPokemonExchangeSelectRequestMess)
                .setNpcPokemonExchangeSelectRequestMessage(NetworkMessage.NpcPokemonExchangeSelectRequestMessage.newBuilder()
                        .setNpcId((int) Npcs.TRADER).setMapId(player.mapId)
                        // The party keeps at least one Pokémon, so a lone Pokémon is not offered.
                        .addAllSelectablePokemon(player.party.size() > 1
                                ? player.party.stream().map(NetworkMessage.OurPokemonMessage.Builder::getId).toList() : List.of()))));
        world.on(Type.NpcPokemonExchangeSelectResponseMess, this::exchange);
        world.onNpc(Npcs.TUTOR, player -> world.send(player, World.message(Type.Tutor_Move_Poke_Select_Req_Mess)
                .setTutorMovePokemonSelectionRequestMessage(NetworkMessage.TutorMovePokemonSelectionRequestMessage.newBuilder()
                        .setNpcId((int) Npcs.TUTOR))));
        world.on(Type.Tutor_Move_Poke_Select_Res_Mess, this::tutorMoves);
        world.on(Type.Poss_Tutor_Move_Sel_Req_Res_Mess, this::tutor);
        world.onNpc(Npcs.TELEPORTER, this::travels);
        world.on(Type.Travel_Req_Mess, this::travel);
        world.onNpc(Npcs.PROFESSOR, player -> {
            if (starterGiven.contains(player.id)) {
                world.send(player, World.message(Type.NpcMovementAfterSpeechMess).setNpcMovementAfterSpeechMessage(
                        NetworkMessage.NpcMovementAfterSpeechMessage.newBuilder().setNpcId((int) Npcs.PROFESSOR)
                                .setType(NetworkMessage.SpeechMessageType.SERVER_SPEECH).addAllSpeeches(lines(player, Npcs.PROFESSOR, "given"))
                                .addAllDirections(lookAround(player))));
                return;
            }
            world.send(player, World.message(Type.StarterSelectionReqMess).setStarterSelectionReqMessage(
                    NetworkMessage.StarterSelectionReqMessage.newBuilder().setNpcId((int) Npcs.PROFESSOR).addAllStarters(session.starterSpecies())));
        });
        world.on(Type.StarterSelectionResMess, this::starterChosen);
    }

    /**
     * Once he has said it, the Professor looks aside and back the way the npc file faces him: a
     * queued direction other than the NPC's facing only turns it, and he faces either the player or
     * his own way by then, so neither look moves him off his tile.
     */
    private static List<NetworkMessage.Direction> lookAround(Player player) {
        NetworkMessage.Direction own = NetworkMessage.Direction.valueOf(Npcs.of(player.mapId).get(Npcs.PROFESSOR).getAttribute("direction", "DOWN"));
        NetworkMessage.Direction towardPlayer = NetworkMessage.Direction.values()[player.facing.ordinal() ^ 1];
        NetworkMessage.Direction aside = Arrays.stream(NetworkMessage.Direction.values()).limit(4)
                .filter(direction -> direction != own && direction != towardPlayer).findFirst().orElseThrow();
        return List.of(aside, own);
    }

    /** The texts of the npc file's child elements of that name for the NPC on the player's map. */
    private static List<String> lines(Player player, long npcId, String name) {
        List<String> lines = new ArrayList<>();
        XmlReader.Element npc = Npcs.of(player.mapId).get(npcId);
        if (npc != null) {
            npc.getChildrenByName(name).forEach(line -> lines.add(line.getText()));
        }
        return lines;
    }

    private void say(Player player, long npcId, String name) {
        world.send(player, World.message(Type.Speech_Mess).setSpeechMessage(NetworkMessage.SpeechMessage.newBuilder()
                .setNpcId((int) npcId).setType(NetworkMessage.SpeechMessageType.SERVER_SPEECH).addAllSpeeches(lines(player, npcId, name))));
    }

    /** Yes: every HM item of the data and the Surf HM the player lacks, one each. */
    private void hmGiverAnswered(Player player, NetworkMessage message) {
        NetworkMessage.YesNoQuestionResponseMessage answer = message.getYesNoQuestionResponseMessage();
        if (answer.getNpcId() != Npcs.HM_GIVER) {
            return;
        }
        if (!answer.getReply()) {
            say(player, Npcs.HM_GIVER, "no");
            return;
        }
        Set<Integer> hms = new LinkedHashSet<>();
        new ItemDataLoader().get().values().stream().filter(item -> HM.getMoveNameFromHMName(item.getName()) != null)
                .forEach(item -> hms.add(item.getItemId()));
        hms.add(FieldArea.SURF_HM);
        for (int itemId : hms) {
            if (!player.bag.containsKey(itemId)) {
                player.addItem(itemId, 1);
                world.send(player, World.message(Type.Item_Rec_Mess).setItemRecievedMessage(NetworkMessage.ItemRecievedMessage.newBuilder()
                        .setItemMessage(NetworkMessage.ItemMessage.newBuilder().setItemId(itemId).setQuantity(1))));
            }
        }
        say(player, Npcs.HM_GIVER, "yes");
    }

    private void askWeather(Player player) {
        NetworkMessage.SelectOptionRequestMessage.Builder ask = NetworkMessage.SelectOptionRequestMessage.newBuilder()
                .setNpcId((int) Npcs.WEATHER).setNpcMapId(player.mapId).setType(NetworkMessage.SpeechMessageType.SERVER_SPEECH)
                .addAllMainSpeeches(lines(player, Npcs.WEATHER, "speech"));
        for (Weather weather : Weather.values()) {
            ask.addItems(NetworkMessage.SelectOptionItem.newBuilder().setOptionId(WEATHER_OPTIONS + weather.getId()).setValue(weather.name()));
        }
        world.send(player, World.message(Type.SelectOptionRequestMess).setSelectOptionRequestMessage(ask));
    }

    /** The chosen weather is the map's (told to who arrives later) and comes to everyone on it; a cancel (no option) changes nothing. */
    private void weatherChosen(Player player, NetworkMessage message) {
        NetworkMessage.SelectOptionResponseMessage chosen = message.getSelectOptionResponseMessage();
        Weather weather = Arrays.stream(Weather.values()).filter(each -> WEATHER_OPTIONS + each.getId() == chosen.getSelectedOptionId())
                .findFirst().orElse(null);
        if (chosen.getNpcId() != Npcs.WEATHER || weather == null) {
            return;
        }
        session.weathers.put(chosen.getNpcMapId(), weather.getId());
        world.sendToMap(chosen.getNpcMapId(), World.message(Type.Map_Weather_Cha_Mess).setMapWeatherChangeMessage(
                NetworkMessage.MapWeatherChangeMessage.newBuilder().setWeatherId(weather.getId())).build(), null);
    }

    private void quizAnswered(Player player, NetworkMessage message) {
        NetworkMessage.TextQuestionResponseMessage answer = message.getTextQuestionResponseMessage();
        if (answer.getNpcId() == Npcs.QUIZ) {
            say(player, Npcs.QUIZ, maps.get(answer.getNpcMapId()).name.equalsIgnoreCase(answer.getReply().trim()) ? "right" : "wrong");
        }
    }

    /** The Pokémon given leaves the party; one of the npc file's species joins it at that level. */
    private void exchange(Player player, NetworkMessage message) {
        NetworkMessage.NpcPokemonExchangeSelectResponseMessage response = message.getNpcPokemonExchangeSelectResponseMessage();
        NetworkMessage.OurPokemonMessage.Builder given = player.party.stream()
                .filter(pokemon -> pokemon.getId() == response.getSelectedPokemon()).findFirst().orElse(null);
        if (response.getNpcId() != Npcs.TRADER || !response.getSelected() || given == null || player.party.size() < 2) {
            return;
        }
        PokemonData species = growth.species.get(Npcs.of(player.mapId).get(Npcs.TRADER).getIntAttribute("species"));
        world.send(player, World.message(Type.Trade_Poke_Rem_Mess).setTradePokemonRemoveMessage(
                NetworkMessage.TradePokemonRemoveMessage.newBuilder().setDatabaseId(given.getId())
                        .addAllPartySlotUpdateMessage(TradeArea.takeFromParty(player, given.getId()))));
        NetworkMessage.OurPokemonMessage.Builder received = session.pokemon(species, given.getLevel(), 0, player, given.getNature());
        TradeArea.giveToParty(player, received);
        world.send(player, World.message(Type.Trade_Poke_Rec_Mess).setTradePokemonReceivedMessage(
                NetworkMessage.TradePokemonReceivedMessage.newBuilder().setOurPokemon(received)));
        world.partyChanged(player);
        say(player, Npcs.TRADER, "done");
    }

    /** The moves the species learns (level-up, machines, tutor) that the Pokémon does not know. */
    private void tutorMoves(Player player, NetworkMessage message) {
        NetworkMessage.TutorMoveSelectionPokemonResponseMessage chosen = message.getTutorMoveSelectionPokemonResponseMessage();
        NetworkMessage.OurPokemonMessage.Builder pokemon = player.party.stream()
                .filter(each -> each.getId() == chosen.getPokemonId()).findFirst().orElse(null);
        if (chosen.getNpcId() != Npcs.TUTOR || pokemon == null) {
            return;
        }
        PokemonData species = growth.species.get(pokemon.getPokedexNum());
        Set<String> moves = new LinkedHashSet<>();
        species.getLevelUpMoves().values().forEach(moves::addAll);
        species.getTmMovesByMachineType().values().forEach(moves::addAll);
        moves.addAll(species.getHmMoves());
        moves.addAll(species.getTutorMoves());
        pokemon.getMovesList().forEach(known -> moves.remove(known.getName()));
        tutorOffers.put(pokemon.getId(), new ArrayList<>(moves));
        world.send(player, World.message(Type.Poss_Tutor_Move_Sel_Req_Mess).setPossibleTutorMovesSelectRequestMessage(
                NetworkMessage.PossibleTutorMovesSelectRequestMessage.newBuilder().setNpcId((int) Npcs.TUTOR)
                        .setPokemonId((int) pokemon.getId()).addAllMoves(moves)));
    }

    /** An offered move goes to the learn-move flow (the player picks the slot there). */
    private void tutor(Player player, NetworkMessage message) {
        NetworkMessage.PossibleTutorMovesSelectRequestResponseMessage chosen = message.getPossibleTutorMovesSelectRequestResponseMessage();
        boolean offered = chosen.getNpcId() == Npcs.TUTOR
                && tutorOffers.getOrDefault(chosen.getPokemonId(), List.of()).contains(chosen.getMove());
        if (offered) {
            tutorOffers.remove(chosen.getPokemonId());
            growth.offer(chosen.getPokemonId(), chosen.getMove());
            world.send(player, World.message(Type.Poke_Move_Ava_To_Learn_Mess).setPokemonMoveAvailableToLearnMessage(
                    NetworkMessage.PokemonMoveAvailableToLearnMessage.newBuilder().setPokemonId(chosen.getPokemonId()).setMove(chosen.getMove())));
        }
        world.send(player, World.message(Type.Move_Tutor_Session_Com_Mess).setMoveTutorSessionCompletionMessage(
                NetworkMessage.MoveTutorSessionCompletionMessage.newBuilder().setSuccess(offered)));
    }

    /** Every other shipped map (a map file in assets/maps), at the economy's travel price. */
    private void travels(Player player) {
        NetworkMessage.TravelDetailsMessage.Builder details = NetworkMessage.TravelDetailsMessage.newBuilder()
                .setNpcMapId(player.mapId).setTeleporterId((int) Npcs.TELEPORTER);
        maps.values().stream().filter(map -> map.mapId != player.mapId && Files.exists(Path.of("assets/maps/" + map.mapId + ".blaze")))
                .forEach(map -> details.addPossibleTravels(NetworkMessage.TravelDetailsMessage.PossibleTravel.newBuilder()
                        .setMapId(map.mapId).setMapName(map.name).setCost(EconomyData.row("travel")[0])));
        world.send(player, World.message(Type.Travel_Detail_Mess).setTravelDetailsMessage(details));
    }

    /** Approved with the money for an offered map, then the player arrives where the warps into it lead. */
    private void travel(Player player, NetworkMessage message) {
        NetworkMessage.TravelRequestMessage request = message.getTravelRequestMessage();
        int cost = EconomyData.row("travel")[0];
        int[] arrival = request.getMapId() == player.mapId ? null : session.arrival(request.getMapId());
        boolean approved = request.getTeleporterId() == Npcs.TELEPORTER && arrival != null && player.money >= cost;
        if (approved) {
            player.money -= cost;
        }
        world.send(player, World.message(Type.Travel_Req_Res_Mess).setTravelRequestResponseMessage(
                NetworkMessage.TravelRequestResponseMessage.newBuilder().setApproved(approved).setMoneyDeducted(approved ? cost : 0)));
        if (approved) {
            session.switchMap(player, request.getMapId(), arrival[0], arrival[1]);
        }
    }

    /** One of the offered species joins the party at the starters' level, once per account. */
    private void starterChosen(Player player, NetworkMessage message) {
        NetworkMessage.StarterSelectionResMessage chosen = message.getStarterSelectionResMessage();
        NetworkMessage.StarterReceivedMessage.Builder received = NetworkMessage.StarterReceivedMessage.newBuilder();
        if (chosen.getNpcId() == Npcs.PROFESSOR && !starterGiven.contains(player.id) && player.party.size() < 6
                && session.starterSpecies().contains(chosen.getSelectedStarter())) {
            NetworkMessage.OurPokemonMessage.Builder starter = session.pokemon(growth.species.get(chosen.getSelectedStarter()),
                    SessionArea.STARTER_LEVEL, 0, player, NatureService.getStarterNature());
            TradeArea.giveToParty(player, starter);
            starterGiven.add(player.id);
            received.setMessage(starter);
        }
        world.send(player, World.message(Type.StarterReceivedMess).setStarterReceivedMessage(received));
    }
}
