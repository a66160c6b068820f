/*
 * Opens and closes the world map dialog and tracks which Pokédex numbers the player has seen or
 * caught. Spawn lists arrive from the server, are converted to MapSpawnData and, when the server
 * flags them, cached per map id so later opens skip the request. worldMap holds the open dialog.
 * It is cleared either when showWorldMap(int) closes it or by the dialog's close callback. The
 * seen and caught sets grow from a full list sent by the server and from single-number updates.
 */
package com.jalvera.game.client.ui.dialogs.map;

import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.IntSet;
import com.jalvera.common.data.MapSpawnData;
import com.jalvera.common.data.Rarity;
import com.jalvera.common.data.SpawnType;
import com.jalvera.common.network.message.NetworkProtocol;
import com.jalvera.common.utils.TimeOfDay;
import com.jalvera.game.client.entity.player.OurPlayer;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.network.NetworkService;
import com.jalvera.game.client.network.message.MessageFactory;
import com.jalvera.game.client.ui.ClientNotificationService;
import com.jalvera.game.client.ui.dialogs.LocaleService;
import com.jalvera.game.client.ui.dialogs.PokemonUIUtils;
import com.jalvera.game.client.ui.hud.dialogs.SwarmDialog;
import com.jalvera.game.client.ui.hud.dialogs.WorldMapDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public class WorldMapService {
	private static final LocaleService LOCALE_SERVICE = LocaleService.of("shared_messages");
	private static final NetworkService NETWORK_SERVICE = ClientModule.getInstance(NetworkService.class);
	private static final MessageFactory MESSAGE_FACTORY = ClientModule.getInstance(MessageFactory.class);

	private WorldMapDialog worldMap;
	/**
	 * Spawn lists keyed by map id. This class only ever adds entries and never removes them.
	 */
	private final Map<Integer, List<MapSpawnData>> mapSpawnDataMap = new HashMap<>();
	private final IntSet allSeenPokemon = new IntSet();
	private final IntSet allCaughtPokemon = new IntSet();
	private final OurPlayer ourPlayer;
	private final Stage stage;
	private final ClientNotificationService clientNotificationService;

	public WorldMapService(final OurPlayer ourPlayer, final Stage stage, final ClientNotificationService clientNotificationService) {
		this.ourPlayer = ourPlayer;
		this.stage = stage;
		this.clientNotificationService = clientNotificationService;
	}

	/**
	 * Acts as a toggle: if a map dialog is open, it is closed and nothing else happens. With
	 * cached spawns the dialog opens at once. Otherwise a request is sent, and the dialog opens
	 * when the reply reaches the message overload.
	 */
	public void showWorldMap(final int mapId) {
		if (worldMap != null) {
			worldMap.close();
			worldMap = null;
			return;
		}

		if (mapSpawnDataMap.containsKey(mapId)) {
			//Fast path -> Cached info
			worldMap = showWorldMap(mapSpawnDataMap.get(mapId), SwarmDialog.SwarmData.INSTANCE.getActiveSwarmMap());
		} else {
			//Request map info from server and return
			NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getMapSpawnDataRequestMessage());
		}
	}

	public void mapChanged() {
		if (worldMap != null) {
			worldMap.updatePlayerCoordinates();
		}
	}

	public void showWorldMap(final NetworkProtocol.NetworkMessage.MapSpawnInfoMessage mapSpawnInfoMessage, final Map<Integer, NetworkProtocol.NetworkMessage.SwarmActiveMessage> activeSwarms) {
		final List<MapSpawnData> mapSpawns = new ArrayList<>();
		for (final NetworkProtocol.NetworkMessage.MapSpawn mapSpawn : mapSpawnInfoMessage.getMapSpawnsList()) {
			final MapSpawnData mapSpawnData = toMapSpawnData(mapSpawn);
			mapSpawns.add(mapSpawnData);
		}

		//Cache if result should be cached
		if (mapSpawnInfoMessage.getCached()) {
			mapSpawnDataMap.put(mapSpawnInfoMessage.getMapId(), mapSpawns);
		}

		// If this reply is not cacheable but a list for the same map id was cached earlier, the
		// earlier list is shown instead of the new one.
		if (mapSpawnDataMap.containsKey(mapSpawnInfoMessage.getMapId())) {
			worldMap = showWorldMap(mapSpawnDataMap.get(mapSpawnInfoMessage.getMapId()), activeSwarms);
		} else {
			worldMap = showWorldMap(mapSpawns, activeSwarms);
		}
	}

	private WorldMapDialog showWorldMap(final List<MapSpawnData> mapSpawnData, final Map<Integer, NetworkProtocol.NetworkMessage.SwarmActiveMessage> activeSwarms) {
		// The Function0 callback resets worldMap and returns null for Kotlin's Unit, so the next
		// showWorldMap(int) opens a map rather than closing one.
		return new WorldMapDialog(stage, ourPlayer, mapSpawnData, allSeenPokemon, ClientModule.getMapMapManager(), activeSwarms, new Function0<Unit>() {
			@Override
			public Unit invoke() {
				worldMap = null;
				return null;
			}
		});
	}

	/**
	 * Time of day and spawn type are used as ordinals into their enum values, so an out-of-range
	 * index throws ArrayIndexOutOfBoundsException. The extra map is always empty and the flag
	 * always false.
	 */
	private MapSpawnData toMapSpawnData(final NetworkProtocol.NetworkMessage.MapSpawn mapSpawn) {
		return new MapSpawnData(
				TimeOfDay.values()[mapSpawn.getTimeOfDay()],
				SpawnType.values()[mapSpawn.getSpawnType()],
				mapSpawn.getPokedexNum(),
				mapSpawn.getLevelLower(),
				mapSpawn.getLevelUpper(),
				Rarity.fromId(mapSpawn.getRarity()),
				Collections.emptyMap(),
				false);
	}

	/**
	 * Adds to the existing sets rather than replacing them, so numbers already known stay. IntSet
	 * ignores duplicates.
	 */
	public void handleAllSeenPokemonMessage(final NetworkProtocol.NetworkMessage.AllSeenPokemonMessage message) {
		for (Integer seenNumber : message.getSeenPokedexNumbersList()) {
			allSeenPokemon.addAll(new int[]{seenNumber});
		}
		for (Integer caughtNumber : message.getCaughtPokedexNumbersList()) {
			allCaughtPokemon.addAll(new int[]{caughtNumber});
		}
	}

	public void handleNewSeenPokemonMessage(final NetworkProtocol.NetworkMessage.NewSeenPokemonMessage message) {
		// The notification appears for every such message, even when the number is already in the
		// set.
		clientNotificationService.showNotification(LOCALE_SERVICE.get("seen_pokemon", PokemonUIUtils.getTranslatedName(message.getPokedexNumber())));
		allSeenPokemon.add(message.getPokedexNumber());
	}

	public void handleNewCaughtPokemon(final NetworkProtocol.NetworkMessage.NewCaughtPokemonMessage message) {
		allCaughtPokemon.add(message.getPokedexNumber());
	}

	public boolean hasCaughtPokemon(final int pokedexNumber) {
		return allCaughtPokemon.contains(pokedexNumber);
	}

	public boolean hasSeenPokemon(final int pokedexNumber) {
		return allSeenPokemon.contains(pokedexNumber);
	}
}
