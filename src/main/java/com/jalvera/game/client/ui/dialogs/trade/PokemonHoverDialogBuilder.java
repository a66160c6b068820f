/*
 * Builds Pokémon summary dialogs from several sources: a chat message, a crew storage message, a
 * Pokémon the player owns, a trade house listing, a box entry and a battler. Each builder first
 * turns its source into one common TradePokemon value, with moves reduced to name and PP pairs by
 * the static helpers. It then passes that value, a stats object and a boolean flag to the
 * PokemonSummaryViewDialog constructor. The chat and trade house paths pass true for the flag, and
 * the other paths pass false.
 */
package com.jalvera.game.client.ui.dialogs.trade;

import com.badlogic.gdx.utils.Array;
import com.jalvera.common.data.Rarity;
import com.jalvera.common.network.message.NetworkProtocol;
import com.jalvera.common.region.PBORegion;
import com.jalvera.common.stats.EVGainingPokemonStats;
import com.jalvera.game.client.battle.PlayerUIBattler;
import com.jalvera.game.client.entity.pokemon.OurPokemon;
import com.jalvera.game.client.entity.pokemon.StatsFactoryKt;
import com.jalvera.game.client.entity.pokemon.moves.PokemonMove;
import com.jalvera.game.client.ui.dialogs.PBOWindow;
import com.jalvera.game.client.ui.dialogs.pokemon.PokemonSummaryViewDialog;

import java.util.List;

import javax.annotation.Nullable;

public class PokemonHoverDialogBuilder {

    /**
     * Display for chat
     */
    public PokemonSummaryViewDialog forChat(NetworkProtocol.NetworkMessage.ChatPokemon tradePokemonChatMessage, EVGainingPokemonStats stats) {
        // Copies each chat field into a TradePokemon and hands it to the TradePokemon overload of
        // forChat, so the stats come from the caller rather than the message. The rarity id
        // becomes a Rarity here, while the caught region stays an int until the TradePokemon
        // constructor converts it.
        return forChat(new TradePokemon(
                tradePokemonChatMessage.getIsShiny(),
                tradePokemonChatMessage.getIsAlpha(),
                tradePokemonChatMessage.getNature(),
                tradePokemonChatMessage.getPokedexNum(),
                tradePokemonChatMessage.getGender(),
                tradePokemonChatMessage.getAbility(),
                tradePokemonChatMessage.getLevel(),
                getMovesArrayFromMessage(tradePokemonChatMessage.getMoveDataList()),
                Rarity.fromId(tradePokemonChatMessage.getRarityId()),
                tradePokemonChatMessage.getIvPotionsUsed(),
                tradePokemonChatMessage.getIvRandomizersUsed(),
                tradePokemonChatMessage.getCaughtRegionId(),
                tradePokemonChatMessage.getPokemonSkillData()
        ), stats);
    }

    /**
     * Display for crew storage
     */
    public PokemonSummaryViewDialog forCrewStorage(NetworkProtocol.NetworkMessage.CrewStoragePokemon tradePokemonChatMessage) {
        // Stats are rebuilt from the message's own stats data by
        // StatsFactoryKt.createClientPokemonStats, not supplied by the caller.
        return new PokemonSummaryViewDialog(
                new TradePokemon(
                        tradePokemonChatMessage.getShiny(),
                        tradePokemonChatMessage.getAlpha(),
                        tradePokemonChatMessage.getNature(),
                        tradePokemonChatMessage.getPokedexNumber(),
                        tradePokemonChatMessage.getGender(),
                        tradePokemonChatMessage.getAbility(),
                        tradePokemonChatMessage.getLevel(),
                        getMovesArrayFromMessage(tradePokemonChatMessage.getMovesList()),
                        Rarity.fromId(tradePokemonChatMessage.getRarityId()),
                        tradePokemonChatMessage.getIvPotionsUsed(),
                        tradePokemonChatMessage.getIvRandomizersUsed(),
                        tradePokemonChatMessage.getCaughtRegionId(),
                        tradePokemonChatMessage.getPokemonSkillData()
                ),
                StatsFactoryKt.createClientPokemonStats(tradePokemonChatMessage.getPokemonStats()),
                false
        );
    }

    /**
     * Display for our pokemon
     */
    public PokemonSummaryViewDialog forOurPokemon(OurPokemon ourPokemon) {
        // Gender is passed as the enum ordinal and the region as its id, so that a local Pokémon
        // fits the same int-based fields as network messages. The region id is turned back into a
        // PBORegion inside TradePokemon. Skill data is converted to its network message form for
        // the same reason, and the stats object is used as is.
        return new PokemonSummaryViewDialog(
                new TradePokemon(
                        ourPokemon.isShiny(),
                        ourPokemon.isAlpha(),
                        ourPokemon.getNature(),
                        ourPokemon.getPokedexNum(),
                        ourPokemon.getGender().ordinal(),
                        ourPokemon.getAbility(),
                        ourPokemon.getLevel(),
                        getMovesArrayFromOurPokemonMoves(ourPokemon.getMoves()),
                        ourPokemon.getRarity(),
                        ourPokemon.getIvPotionsUsed(),
                        ourPokemon.getIvRandomizersUsed(),
                        ourPokemon.getCaughtRegion().getId(),
                        ourPokemon.getPokemonSkillData().toNetworkMessage()
                ),
                ourPokemon.getStats(),
                false
        );
    }

    /**
     * Display for trade house
     */
    public PokemonSummaryViewDialog forTradeHouse(NetworkProtocol.NetworkMessage.NetworkTradeHousePokemon pokemon) {
        // The listing exposes its rarity id through getRarity(), which still needs Rarity.fromId.
        // Like chat, this path passes true as the dialog flag.
        return new PokemonSummaryViewDialog(
                new TradePokemon(
                        pokemon.getShiny(),
                        pokemon.getAlpha(),
                        pokemon.getNature(),
                        pokemon.getPokedexNumber(),
                        pokemon.getGender(),
                        pokemon.getAbility(),
                        pokemon.getLevel(),
                        getMovesArrayFromMessage(pokemon.getMovesList()),
                        Rarity.fromId(pokemon.getRarity()),
                        pokemon.getIvPotionsUsed(),
                        pokemon.getIvRandomizersUsed(),
                        pokemon.getCaughtRegionId(),
                        pokemon.getPokemonSkillData()
                ),
                StatsFactoryKt.createClientPokemonStats(pokemon.getPokemonStats()),
                true);
    }

    /**
     * Display for box storage
     */
    public PBOWindow forBox(TradePokemon tradePokemon, EVGainingPokemonStats clientPokemonStats) {
        // The caller supplies both the TradePokemon and the stats. The result is declared as
        // PBOWindow, so callers see only the window type.
        return new PokemonSummaryViewDialog(tradePokemon, clientPokemonStats, false);
    }

    /**
     * Each helper allocates an Array sized to the input list and keeps the list order. An empty
     * list yields an empty Array. Here the message's getMaxpPp value becomes maxPp.
     */
    public static Array<MoveSummaryData> getMovesArrayFromPokemonMoveMessage(List<NetworkProtocol.NetworkMessage.PokemonMoveMessage> moveDataList) {
        Array<MoveSummaryData> moves = new Array<>(moveDataList.size());
        for (NetworkProtocol.NetworkMessage.PokemonMoveMessage pokemonMove : moveDataList) {
            moves.add(new MoveSummaryData(pokemonMove.getName(), pokemonMove.getMaxpPp()));
        }
        return moves;
    }

    /**
     * Uses each move's English name and max PP. This helper serves both the owned-Pokémon path and
     * the battle path.
     */
    public static Array<MoveSummaryData> getMovesArrayFromOurPokemonMoves(List<PokemonMove> moves) {
        Array<MoveSummaryData> moveSummaryDataList = new Array<>(moves.size());
        for (PokemonMove pokemonMove : moves) {
            moveSummaryDataList.add(new MoveSummaryData(
                    pokemonMove.getEnglishName(),
                    pokemonMove.getMaxPp()
            ));
        }
        return moveSummaryDataList;
    }

    /**
     * Maps a PokemonMove list the same way as getMovesArrayFromOurPokemonMoves, using the English
     * name and max PP.
     */
    public static Array<MoveSummaryData> getMovesArrayFromPokemonMove(List<PokemonMove> moveDataList) {
        Array<MoveSummaryData> moves = new Array<>(moveDataList.size());
        for (PokemonMove pokemonMove : moveDataList) {
            moves.add(new MoveSummaryData(pokemonMove.getEnglishName(), pokemonMove.getMaxPp()));
        }
        return moves;
    }

    /**
     * The message's pp value is stored as maxPp in the summary entry.
     */
    public static Array<MoveSummaryData> getMovesArrayFromMessage(List<NetworkProtocol.NetworkMessage.PokemonSummaryMoveData> moveDataList) {
        Array<MoveSummaryData> moves = new Array<>(moveDataList.size());
        for (NetworkProtocol.NetworkMessage.PokemonSummaryMoveData pokemonSummaryMoveData : moveDataList) {
            moves.add(new MoveSummaryData(pokemonSummaryMoveData.getMoveName(), pokemonSummaryMoveData.getPp()));
        }
        return moves;
    }

    /**
     * Also reached from the message-based forChat overload, so every chat dialog gets true as the
     * flag.
     */
    public PokemonSummaryViewDialog forChat(TradePokemon tradePokemon, EVGainingPokemonStats pokemonStats) {
        return new PokemonSummaryViewDialog(tradePokemon, pokemonStats, true);
    }

    /**
     * Level comes from getBattleLevel. Rarity and skill data are null, and both IV counters are 0,
     * because the battler supplies none of them. The stats are cast to EVGainingPokemonStats,
     * which throws ClassCastException if the battler holds another stats type.
     */
    public PokemonSummaryViewDialog forBattle(PlayerUIBattler pokemon) {
        return new PokemonSummaryViewDialog(
                new TradePokemon(
                        pokemon.isShiny(),
                        pokemon.isAlpha(),
                        pokemon.getNature(),
                        pokemon.getPokedexNum(),
                        pokemon.getGender().ordinal(),
                        pokemon.getAbility(),
                        pokemon.getBattleLevel(),
                        getMovesArrayFromOurPokemonMoves(pokemon.getMoves()),
                        null,
                        0,
                        0,
                        pokemon.getCaughtRegion().getId(),
                        null
                ), (EVGainingPokemonStats) pokemon.getStats(), false);
    }

    /**
     * Common value object that every builder produces for the summary dialog. The field references
     * are final, but the moves Array is stored as passed and not copied, so changes to it by the
     * caller stay visible.
     */
    public static class TradePokemon {
        private final boolean shiny;
        private final boolean alpha;
        private final String nature;
        private final int pokedexNumber;
        /**
         * Holds either a network gender value or a Gender enum ordinal, depending on which builder
         * created the object.
         */
        private final int gender;
        private final String ability;
        private final int level;
        private final Array<MoveSummaryData> moves;
        private final Rarity rarity;
        private final int ivPotionsUsed;
        private final int ivRandomizersUsed;
        /**
         * Kept as a PBORegion, although the constructor receives an int id.
         */
        private final PBORegion caughtRegion;
        private final NetworkProtocol.NetworkMessage.PokemonSkillData pokemonSkillData;

        public TradePokemon(boolean shiny, boolean alpha, String nature, int pokedexNumber, int gender, String ability, int level,
                            Array<MoveSummaryData> moves, Rarity rarity, int ivPotionsUsed, int ivRandomizersUsed, int caughtRegion,
                            NetworkProtocol.NetworkMessage.PokemonSkillData pokemonSkillData) {
            this.shiny = shiny;
            this.alpha = alpha;
            this.nature = nature;
            this.pokedexNumber = pokedexNumber;
            this.gender = gender;
            this.ability = ability;
            this.level = level;
            this.moves = moves;
            this.rarity = rarity;
            this.ivPotionsUsed = ivPotionsUsed;
            this.ivRandomizersUsed = ivRandomizersUsed;
            // Converts the region id once here, so callers holding an id or a PBORegion both pass
            // an int.
            this.caughtRegion = PBORegion.fromId(caughtRegion);
            this.pokemonSkillData = pokemonSkillData;
        }

        public boolean isShiny() {
            return shiny;
        }

        public boolean isAlpha() {
            return alpha;
        }

        public String getNature() {
            return nature;
        }

        public int getPokedexNumber() {
            return pokedexNumber;
        }

        public int getGender() {
            return gender;
        }

        public String getAbility() {
            return ability;
        }

        public int getLevel() {
            return level;
        }

        public Array<MoveSummaryData> getMoves() {
            return moves;
        }

        public int getIvPotionsUsed() {
            return ivPotionsUsed;
        }

        public int getIvRandomizersUsed() {
            return ivRandomizersUsed;
        }

        public PBORegion getCaughtRegion() {
            return caughtRegion;
        }

        /**
         * Null when built from a battler, and possibly null when Rarity.fromId returns null, so
         * callers must check it.
         */
        @Nullable
        public Rarity getRarity() {
            return rarity;
        }

        /**
         * Null when built from a battler, because forBattle passes no skill data.
         */
        @Nullable
        public NetworkProtocol.NetworkMessage.PokemonSkillData getPokemonSkillData() {
            return pokemonSkillData;
        }
    }

    /**
     * Pairs a move name with a PP value for display. For chat, crew storage and trade house data,
     * that value is the message's pp field rather than a separately known maximum.
     */
    public static class MoveSummaryData {
        private final String moveName;
        private final int maxPp;

        public MoveSummaryData(String moveName, int maxPp) {
            this.moveName = moveName;
            this.maxPp = maxPp;
        }

        public String getMoveName() {
            return moveName;
        }

        public int getMaxPp() {
            return maxPp;
        }
    }
}
