/*
 * Backs the Pokédex window with data fetched from the server over TCP and cached per Pokédex
 * number in three static maps that every instance shares. Evolutions and drop data follow a round
 * trip: the send method renders from the cache when an entry exists and otherwise sends a request.
 * The response handler fills the cache and calls the send method again, which then renders. Spawn
 * locations are requested in one batch for all Pokémon, then read by the spawn queries and the
 * location tab. Rendering goes through the Pokedex built by getPokedexWindow, so that method must
 * run before any render call.
 */
package com.jalvera.game.client.ui.dialogs.pokedex;

import com.kotcrab.vis.ui.widget.VisWindow;
import com.jalvera.common.data.DropEventTriggerType;
import com.jalvera.common.data.PokemonData;
import com.jalvera.common.data.Rarity;
import com.jalvera.common.data.SpawnType;
import com.jalvera.common.events.EventType;
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2;
import com.jalvera.common.region.PBORegion;
import com.jalvera.common.utils.TimeOfDay;
import com.jalvera.game.client.entity.player.OurPlayer;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.map.MapManager;
import com.jalvera.game.client.map.MapMetadataProvider;
import com.jalvera.game.client.map.Weather;
import com.jalvera.game.client.network.NetworkService;
import com.jalvera.game.client.network.message.MessageFactory;
import com.jalvera.game.client.ui.dialogs.map.WorldMapService;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PokedexService {
    /**
     * Drops with this item id are skipped when drop data is grouped, so they never reach the cache
     * or the window.
     */
    public static final int BLAZE_COIN_ID = 1374;
    private static final NetworkService NETWORK_SERVICE = ClientModule.getInstance(NetworkService.class);
    private static final MessageFactory MESSAGE_FACTORY = ClientModule.getInstance(MessageFactory.class);
    /**
     * Keyed by Pokédex number and filled only by handlePokemonLocationsResponseMessage; each
     * response replaces the set for the numbers it carries.
     */
    private static final Map<Integer, Set<PokemonSpawnDetails>> POKEMON_SPAWN_LOCATIONS_CACHE = new HashMap<>();
    /**
     * Filled by the evolutions response handler; once a number is present here, no further
     * evolution request is sent for it.
     */
    private static final Map<Integer, Set<PokemonEvolutionDetails>> POKEMON_EVOLUTIONS_CACHE = new HashMap<>();
    /**
     * Filled by the drop data response handler; once a number is present here, no further drop
     * request is sent for it.
     */
    private static final Map<Integer, Set<PokemonDropDataDetails>> POKEMON_DROP_DATA_CACHE = new HashMap<>();
    /**
     * Null until getPokedexWindow runs, and replaced on every call, so later renders go to the
     * newest window.
     */
    private Pokedex pokedex;
    private final WorldMapService worldMapService;
    private final MapManager mapManager;
    private final OurPlayer ourPlayer;

    public PokedexService(MapManager mapManager, WorldMapService worldMapService, OurPlayer ourPlayer) {
        this.worldMapService = worldMapService;
        this.mapManager = mapManager;
        this.ourPlayer = ourPlayer;
    }

    /**
     * Builds a fresh Pokedex on each call instead of reusing the previous one, and returns its
     * container after starting the fade-in.
     */
    public VisWindow getPokedexWindow() {
        pokedex = new Pokedex(this, mapManager, worldMapService, ourPlayer);
        return pokedex.getContainer().fadeIn();
    }

    /**
     * Renders only from the cache: when no locations have arrived for this number, nothing is
     * shown and no request is sent.
     */
    public void showPokedexLocationTab(int pokedexNumber) {
        if (POKEMON_SPAWN_LOCATIONS_CACHE.containsKey(pokedexNumber)) {
            pokedex.addLocationTableToBottomTable(POKEMON_SPAWN_LOCATIONS_CACHE.get(pokedexNumber));
        }
    }

    /**
     * Resolves each cached spawn's map id to its metadata and returns true on the first whose
     * region is the one asked for; returns false when nothing is cached or nothing matches.
     */
    public boolean doesPokemonSpawnInThisRegion(int pokedexNumber, PBORegion regionToSearch) {
        final Set<PokemonSpawnDetails> spawnDetailsSet = POKEMON_SPAWN_LOCATIONS_CACHE.get(pokedexNumber);
        if (spawnDetailsSet == null) {
            return false;
        }
        final MapMetadataProvider mapMetadataProvider = new MapMetadataProvider();
        for (PokemonSpawnDetails pokemonSpawnDetails : spawnDetailsSet) {
            final PBORegion region = mapMetadataProvider.get(pokemonSpawnDetails.getMapId()).region;
            if (region == regionToSearch) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same scan as the region check but compares map names with equals, so a null mapName never
     * matches.
     */
    public boolean doesPokemonSpawnOnThisMap(int pokedexNumber, String mapName) {
        final Set<PokemonSpawnDetails> spawnDetailsSet = POKEMON_SPAWN_LOCATIONS_CACHE.get(pokedexNumber);
        if (spawnDetailsSet == null) {
            return false;
        }
        final MapMetadataProvider mapMetadataProvider = new MapMetadataProvider();
        for (PokemonSpawnDetails pokemonSpawnDetails : spawnDetailsSet) {
            final String currentMapName = mapMetadataProvider.get(pokemonSpawnDetails.getMapId()).name;
            if (currentMapName.equals(mapName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns whether any cached spawn has exactly this rarity; a null or empty mapName searches
     * every map, otherwise only spawns whose map name equals it count. For example, with spawns
     * {A: rare, B: common}, (rare, "B") gives false and (rare, "") gives true.
     */
    public boolean getPokemonRarity(int pokedexNumber, Rarity rarity, String mapName) {
        final Set<PokemonSpawnDetails> spawnDetailsSet = POKEMON_SPAWN_LOCATIONS_CACHE.get(pokedexNumber);
        if (spawnDetailsSet == null) {
            return false;
        }
        MapMetadataProvider mapMetadataProvider = new MapMetadataProvider();
        if (mapName != null && !mapName.isEmpty()) {
            for (PokemonSpawnDetails spawnDetails : spawnDetailsSet) {
                String currentMapName = mapMetadataProvider.get(spawnDetails.getMapId()).name;
                if (currentMapName.equals(mapName) && spawnDetails.getRarity() == rarity) {
                    return true;
                }
            }
        } else {
            for (PokemonSpawnDetails spawnDetails : spawnDetailsSet) {
                if (spawnDetails.getRarity() == rarity) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds a new spawn set for each Pokédex number in the message and replaces that number's
     * entry; numbers absent from the message keep their old entries.
     */
    public void handlePokemonLocationsResponseMessage(NetworkMessageV2.PokemonLocationResponseMessage message) {
        for (NetworkMessageV2.AllPokemonLocationDetails allPokemonLocationDetails : message.getAllPokemonLocationDetailsList()) {
            int pokedexNumber = allPokemonLocationDetails.getPokedexNumber();
            final Set<PokemonSpawnDetails> pokemonSpawnDetails = new HashSet<>();
            for (NetworkMessageV2.PokemonLocationDetail pokemonLocationDetail : allPokemonLocationDetails.getPokemonLocationDetailsList()) {
                // PokemonSpawnDetails has identity equality, so repeated rows with the same values
                // stay as separate entries in the set.
                pokemonSpawnDetails.add(toPokemonSpawnDetails(pokemonLocationDetail.getMapId(), Rarity.fromId(pokemonLocationDetail.getRarity()),
                        SpawnType.valueOf(pokemonLocationDetail.getSpawnType()), TimeOfDay.valueOf(pokemonLocationDetail.getSpawnTime())));
            }
            POKEMON_SPAWN_LOCATIONS_CACHE.put(pokedexNumber, pokemonSpawnDetails);
        }
    }

    private PokemonSpawnDetails toPokemonSpawnDetails(int mapId, Rarity rarity, SpawnType spawnType, TimeOfDay spawnTime) {
        return new PokemonSpawnDetails(mapId, rarity, spawnType, spawnTime);
    }

    /**
     * First half of the evolution round trip: a cache hit renders into the window, and a miss
     * sends a TCP request whose reply arrives in handlePokemonEvolutionsResponseMessage.
     */
    public void sendGetAllPokemonEvolutionsRequestMessage(int pokedexNumber) {
        if (POKEMON_EVOLUTIONS_CACHE.containsKey(pokedexNumber)) {
            pokedex.addEvolutionTableToBottomTable(pokedexNumber, POKEMON_EVOLUTIONS_CACHE.get(pokedexNumber));
        } else {
            NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getPokemonEvolutionsRequestMessage(pokedexNumber));
        }
    }

    public void handlePokemonEvolutionsResponseMessage(NetworkMessageV2.PokemonEvolutionsResponseMessage message) {
        final int pokedexNumber = message.getPokedexNumber();
        final Set<PokemonEvolutionDetails> allEvolutionsPokedexNumbers = new HashSet<>();
        for (NetworkMessageV2.PokemonEvolutionDetails pokemonEvolutionDetails : message.getPokemonEvolutionDetailsList()) {
            // Stays null when no EventType ordinal equals the received event id.
            EventType eventType = null;
            for (EventType entry : EventType.getEntries()) {
                if (entry.ordinal() == pokemonEvolutionDetails.getEventId()) {
                    eventType = entry;
                    break;
                }
            }
            // Falls back to ALL when no TimeOfDay ordinal equals the received value.
            TimeOfDay timeOfDay = TimeOfDay.ALL;
            for (TimeOfDay timeOfDayData : TimeOfDay.values()) {
                if (timeOfDayData.ordinal() == pokemonEvolutionDetails.getTimeOfTheDay()) {
                    timeOfDay = timeOfDayData;
                    break;
                }
            }

            allEvolutionsPokedexNumbers.add(new PokemonEvolutionDetails(
                    pokemonEvolutionDetails.getEvolutionPokedexNum(),
                    eventType,
                    timeOfDay,
                    Weather.getById(pokemonEvolutionDetails.getWeatherId()),
                    pokemonEvolutionDetails.getGenderId(),
                    pokemonEvolutionDetails.getPokemonType(),
                    pokemonEvolutionDetails.getEvolutionType(),
                    pokemonEvolutionDetails.getMinimumLevel(),
                    pokemonEvolutionDetails.getStoneId()
            ));
        }
        // Caching before the call below turns that call into a cache hit, so the evolutions are
        // drawn without another request.
        POKEMON_EVOLUTIONS_CACHE.put(pokedexNumber, allEvolutionsPokedexNumbers);
        sendGetAllPokemonEvolutionsRequestMessage(pokedexNumber);
    }

    /**
     * Gathers the Pokédex numbers into a set, so each is sent once, and asks for all their spawn
     * locations in a single request.
     */
    public void setLocationDataForAllPokemons(Collection<PokemonData> allPokemons) {
        Set<Integer> allPokemonPokedexNumber = new HashSet<>();
        for (PokemonData pokemonData : allPokemons) {
            allPokemonPokedexNumber.add(pokemonData.getPokedexNumber());
        }
        NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getPokemonLocationRequestMessage(allPokemonPokedexNumber));
    }

    /**
     * Same cache-or-request pattern as evolutions; the reply is handled by
     * handlePokemonDropDataReponseMessage.
     */
    public void sendGetAllDropDataRequestMessage(int pokedexNumber) {
        if (POKEMON_DROP_DATA_CACHE.containsKey(pokedexNumber)) {
            pokedex.addDropDataToBottomTable(POKEMON_DROP_DATA_CACHE.get(pokedexNumber));
        } else {
            NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getPokemonDropDataRequestMessage(pokedexNumber));
        }
    }

    public void handlePokemonDropDataReponseMessage(NetworkMessageV2.PokemonDropDataResponseMessage message) {
        final int pokedexNumber = message.getPokedexNumber();
        // Groups drop rows so that each distinct key collects every location where that drop
        // occurs.
        final Map<PokemonDropKey, PokemonDropDataDetails> groupedDataMap = new HashMap<>();
        for (NetworkMessageV2.PokemonDropData dropData : message.getPokemonDropDataList()) {
            // One trigger type applies to every detail listed under this drop entry.
            final DropEventTriggerType triggerType = DropEventTriggerType.fromOrdinal(dropData.getTriggerType());
            for (NetworkMessageV2.PokemonDropDataDetails detail : dropData.getDropsList()) {
                if (detail.getItemId() == PokedexService.BLAZE_COIN_ID) {
                    continue;
                }
                int locationId = detail.getDropLocation();
                int itemId = detail.getItemId();
                float originalChance = detail.getOriginalChance();
                long oneInX = detail.getOneInX();
                int quantity = detail.getQuantity();
                float chancesAfterTrigger = detail.getChances();

                // Key equality covers only item id, original chance, quantity and trigger, so rows
                // that differ just in oneInX or chance after trigger join one group, which keeps
                // the first row's values. For example, item 5 with chance 0.1, quantity 1 and the
                // same trigger at locations 3 and 7 becomes one entry with locations {3, 7}.
                final PokemonDropKey key = new PokemonDropKey(itemId, originalChance, quantity, triggerType, oneInX, chancesAfterTrigger);
                PokemonDropDataDetails dataDetails = groupedDataMap.get(key);
                if (dataDetails == null) {
                    dataDetails = new PokemonDropDataDetails(key);
                    groupedDataMap.put(key, dataDetails);
                }
                dataDetails.addLocation(locationId);
            }
        }
        // Every group is a separate object, so copying the values into the set loses none of them.
        final Set<PokemonDropDataDetails> pokemonDropDataDetailsSet = new HashSet<>(groupedDataMap.values());
        POKEMON_DROP_DATA_CACHE.put(pokedexNumber, pokemonDropDataDetailsSet);
        // The cache was just filled, so this call renders the drops instead of sending a new
        // request.
        sendGetAllDropDataRequestMessage(pokedexNumber);
    }
}
