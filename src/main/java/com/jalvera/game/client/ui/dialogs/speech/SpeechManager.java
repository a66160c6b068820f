/*
 * Loads NPC dialogue for the current map, plus shared common dialogue, from per-language XML asset
 * files and turns network speech messages into Speech objects. The loaders read each file as
 * UTF-8, pass it through PBOEncoderKt.decode, parse the XML, clean up each line, fill in player
 * and place macros, and store one Speech per language under its key. The public getSpeech
 * overloads pick by message type: use the server's own lines, look up a map speech, or look up a
 * common speech. A lookup picks the preferred language, falls back to English, then to a
 * placeholder line. Macros are filled in at load time, so the player's name, gender and the map
 * region must be known before loading.
 */
package com.jalvera.game.client.ui.dialogs.speech;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.XmlReader;
import com.jalvera.common.network.message.NetworkProtocol;
import com.jalvera.common.npc.CommonSpeechIdType;
import com.jalvera.game.client.entity.player.Gender;
import com.jalvera.game.client.entity.player.OurPlayer;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.util.PBOEncoderKt;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * A single injected instance holds the loaded maps, so speeches loaded once are seen by every
 * later getSpeech caller.
 */
@Singleton
public class SpeechManager {

    /**
     * Filled with the language and then the file name, for example "english" and 12 give
     * assets/maps/npc/english/12.npc, and the common file becomes
     * assets/maps/npc/english/common.speech.npc.
     */
    private static final String ASSET_LOCATION = "assets/maps/npc/%s/%s.npc";
    /**
     * These are regular expressions for String.replaceAll, so the dollar sign is escaped; a bare $
     * would match end of input instead of the literal macro prefix.
     */
    private static final String $_PLAYER = "\\$PLAYER";
    private static final String $_PLAYER_NAME = "\\$PLAYER_NAME";
    private static final String $_REGION_NAME = "\\$REGION_NAME";
    private static final String $_GYM_6_TOWN = "\\$GYM_6_TOWN";
    private static final String $_ISLAND_NAME = "\\$ISLAND_NAME";
    private static final String $_VOLCANO_NAME = "\\$VOLCANO_NAME";
    private static final String $_GYM_8_TOWN = "\\$GYM8_TOWN";
    private static final String $_GYM_8_LEADER = "\\$GYM8_LEADER";
    private static final String $_JVALOH_EVIL_TEAM = "\\$JVALOH_EVIL_TEAM";
    private static final String $_JVALOH_RIVAL_NAME = "\\$JVALOH_RIVAL_NAME";
    private static final String $_JVALOH_RIVAL = "\\$JVALOH_RIVAL";
    private static final String $_GENDER_HE_SHE = "\\$GENDER_HE_SHE";
    private static final String $_BROTHER_SISTER = "\\$BROTHER_SISTER";
    private static final String $_GENDER_SON_DAUGHT = "\\$GENDER_SON_DAUGHT";
    private static final String $_GENDER_MAN_LADY = "\\$GENDER_MAN_LADY";

    /**
     * Unescaped literal forms of four macros, used with startsWith, which does not take a regex.
     */
    private static final String $_GENDER_HE_SHE_VAL = "$GENDER_HE_SHE";
    private static final String $_BROTHER_SISTER_VAL = "$BROTHER_SISTER";
    private static final String $_GENDER_SON_DAUGHT_VAL = "$GENDER_SON_DAUGHT";
    private static final String $_GENDER_MAN_LADY_VALUE = "$GENDER_MAN_LADY";

    /**
     * Fixed replacement text for the place and character macros; only the player name, region and
     * gendered words change at runtime.
     */
    private static final String MOUNT_INFERNO = "Mount Inferno";
    private static final String ASHEN_ISLAND = "Ashen Island";
    private static final String SUNSHIRE_TOWN = "Sunshire Town";
    private static final String GOLDBURN_CITY = "Goldburn City";
    private static final String CHARIL = "Charil";
    private static final String TEAM_ASHES = "Team Ashes";
    private static final String NUSHKIE = "Nushkie";
    private static final String JVALOH = "Jvaloh";
    private static final String HE = "he";
    private static final String SHE = "she";
    private static final String BROTHER = "brother";
    private static final String SISTER = "sister";
    private static final String SON = "son";
    private static final String DAUGHTER = "daughter";
    private static final String MAN = "man";
    private static final String LADY = "lady";

    /**
     * Map speeches keyed by (npc id, speech id), then by language name; cleared on each map load
     * so only the current map's entries remain.
     */
    private final ObjectMap<SpeechKey, ObjectMap<String, Speech>> speeches = new ObjectMap<>();
    /**
     * Common speeches keyed by the CommonSpeechIdType id alone, then by language; never cleared,
     * so a reload overwrites each language entry in place.
     */
    private final ObjectMap<Integer, ObjectMap<String, Speech>> commonSpeeches = new ObjectMap<>();

    @Inject
    public SpeechManager() {
    }

    /**
     * Rebuilds the map speech table for one map from all four language files, in a fixed order.
     */
    public void loadSpeechesForMap(final int mapId, final OurPlayer ourPlayer) {
        // Cleared first so NPC ids reused across maps do not return the previous map's lines.
        speeches.clear();
        try {
            final XmlReader reader = new XmlReader();
            addSpeech(mapId, ourPlayer, reader, "english");
            addSpeech(mapId, ourPlayer, reader, "portuguese");
            addSpeech(mapId, ourPlayer, reader, "chinese");
            addSpeech(mapId, ourPlayer, reader, "spanish");

        } catch (final Exception e) {
            // Every exception is logged, not rethrown; because the catch wraps all four calls, a
            // failure in one language skips the later ones while languages already read stay
            // loaded.
            Gdx.app.log("ERROR", "Error when reading speech" + ExceptionUtils.getStackTrace(e));
        }
    }

    /**
     * Loads the common speeches for each language; a missing file only logs, but a read failure
     * throws.
     */
    public void loadCommonSpeeches(final OurPlayer ourPlayer) {
        final XmlReader reader = new XmlReader();
        addCommonSpeech(reader, "english", ourPlayer);
        addCommonSpeech(reader, "portuguese", ourPlayer);
        addCommonSpeech(reader, "chinese", ourPlayer);
        addCommonSpeech(reader, "spanish", ourPlayer);
    }

    /**
     * Each conversation gives one Speech per language under its common id; unlike map speeches, a
     * conversation with only blank lines is stored with an empty list and no placeholder.
     */
    private void addCommonSpeech(final XmlReader reader, final String language, final OurPlayer ourPlayer) {
        final String path = String.format(ASSET_LOCATION, language, "common.speech");
        if (!Gdx.files.internal(path).exists()) {
            Gdx.app.log("ERROR", "No common speech file for language " + language);
            return;
        }
        try {
            // The raw bytes are read as UTF-8 and decoded before XML parsing; parse errors are not
            // caught here and propagate to the caller.
            final String fileContents = PBOEncoderKt.decode(IOUtils.toString(Gdx.files.internal(path).read(), StandardCharsets.UTF_8));
            final XmlReader.Element file = reader.parse(fileContents);

            final Array<XmlReader.Element> conversations = file.getChildrenByName("conversation");
            for (final XmlReader.Element conversation : conversations) {
                // The trimmed id attribute is mapped through CommonSpeechIdType, and its numeric
                // id becomes the table key.
                final CommonSpeechIdType commonSpeechIdType = CommonSpeechIdType.Companion.fromString(StringUtils.trim(conversation.getAttribute("id")));
                final boolean canSkip;
                // canSkip defaults to true when the attribute is absent, so only an explicit
                // "false" makes a conversation unskippable.
                if (conversation.getAttributes().containsKey("canSkip")) {
                    canSkip = conversation.getBoolean("canSkip");
                } else {
                    canSkip = true;
                }
                final Array<XmlReader.Element> speeches = conversation.getChildrenByName("speech");
                final Array<String> speechList = new Array<>();
                for (final XmlReader.Element speech : speeches) {
                    if (StringUtils.isNotBlank(speech.getText())) {
                        // Blank elements are dropped; text is trimmed, line breaks become spaces
                        // and runs of whitespace collapse to one, so "  Hi\n    there " becomes
                        // "Hi there" before macros are replaced.
                        speechList.add(replaceMacros(StringUtils.trim(speech.getText()).replace(System.getProperty("line.separator"), " ").replaceAll("\\s+", " "), ourPlayer));
                    }
                }
                final ObjectMap<String, Speech> langToSpeech;
                // Reuses the language map created by an earlier language file, so all four
                // languages end up under one key.
                if (commonSpeeches.containsKey(commonSpeechIdType.getId())) {
                    langToSpeech = commonSpeeches.get(commonSpeechIdType.getId());
                } else {
                    langToSpeech = new ObjectMap<>();
                    commonSpeeches.put(commonSpeechIdType.getId(), langToSpeech);
                }
                langToSpeech.put(language, new Speech(speechList, canSkip));
            }
        } catch (final IOException e) {
            throw new GdxRuntimeException(e);
        }
    }

    /**
     * Reads one language file for a map; an absent file is skipped without logging, and any parse
     * error is thrown to loadSpeechesForMap.
     */
    private void addSpeech(final int mapId, final OurPlayer ourPlayer, final XmlReader reader, final String language) throws Exception {
        final String path = String.format(ASSET_LOCATION, language, mapId);
        if (Gdx.files.internal(path).exists()) {
            final String fileContents = PBOEncoderKt.decode(IOUtils.toString(Gdx.files.internal(path).read(), StandardCharsets.UTF_8));
            final XmlReader.Element file = reader.parse(fileContents);
            final Array<XmlReader.Element> conversations = file.getChildrenByName("conversation");
            for (final XmlReader.Element conversation : conversations) {
                // The conversation id is the NPC id; a non-numeric value throws
                // NumberFormatException and ends the whole map load.
                final int npcId = Integer.parseInt(StringUtils.trim(conversation.getAttribute("id")));
                final boolean canSkip;
                if (conversation.getAttributes().containsKey("canSkip")) {
                    canSkip = conversation.getBoolean("canSkip");
                } else {
                    canSkip = true;
                }
                // Each conversation holds "speeches" groups with their own numeric id, each group
                // holding "speech" line elements; canSkip applies to every group in the
                // conversation.
                final Array<XmlReader.Element> speeches = conversation.getChildrenByName("speeches");
                for (final XmlReader.Element speech : speeches) {
                    final int speechId = Integer.parseInt(speech.getAttribute("id"));
                    final Array<XmlReader.Element> dialogues = speech.getChildrenByName("speech");
                    final Array<String> npcDialogues = new Array<>();
                    for (final XmlReader.Element dialog : dialogues) {
                        if (StringUtils.isNotBlank(dialog.getText())) {
                            npcDialogues.add(replaceMacros(StringUtils.trim(dialog.getText()).replace(System.getProperty("line.separator"), " ").replaceAll("\\s+", " "), ourPlayer));
                        }
                    }
                    // A group with no non-blank lines gets a visible placeholder line, so the
                    // dialog never receives an empty list from this table.
                    if (npcDialogues.size == 0) {
                        npcDialogues.add("Missing speech for npc " + npcId + " with speech id " + speechId + ". Please report to admin.");
                    }
                    final SpeechKey speechKey = new SpeechKey(npcId, speechId);
                    final ObjectMap<String, Speech> langToSpeech;
                    // A repeated (npc, speech) key in the same language overwrites the earlier
                    // entry; other languages are kept.
                    if (this.speeches.containsKey(speechKey)) {
                        langToSpeech = this.speeches.get(speechKey);
                    } else {
                        langToSpeech = new ObjectMap<>();
                        this.speeches.put(speechKey, langToSpeech);
                    }
                    langToSpeech.put(language, new Speech(
                            npcDialogues, canSkip));
                }
            }
        }
    }

    /**
     * SERVER_SPEECH uses the lines carried in the message; CLIENT_SPEECH looks up the current map
     * table by npc and speech id; CLIENT_COMMON looks up the common table by speech id. The later
     * overloads repeat this same dispatch for their message types.
     */
    public Speech getSpeech(final NetworkProtocol.NetworkMessage.SelectOptionRequestMessage selectOptionRequestMessage, final OurPlayer ourPlayer) {
        switch (selectOptionRequestMessage.getType()) {
            case SERVER_SPEECH:
                final List<String> speeches = selectOptionRequestMessage.getMainSpeechesList();
                return getSpeech(speeches, ourPlayer);
            case CLIENT_SPEECH:
                return getSpeech(selectOptionRequestMessage.getNpcId(), selectOptionRequestMessage.getMainSpeechId(), selectOptionRequestMessage.getParametersList());
            case CLIENT_COMMON:
                return getCommonSpeech(selectOptionRequestMessage.getNpcId(), selectOptionRequestMessage.getMainSpeechId(), selectOptionRequestMessage.getParametersList());
            default:
                // Reached only for a type value outside the three handled cases.
                throw new IllegalStateException("Should not happen.");
        }
    }

    public Speech getSpeech(final NetworkProtocol.NetworkMessage.YesNoQuestionMessage yesNoQuestionMessage, final OurPlayer ourPlayer) {
        switch (yesNoQuestionMessage.getType()) {
            case SERVER_SPEECH:
                final List<String> speeches = yesNoQuestionMessage.getSpeechesList();
                return getSpeech(speeches, ourPlayer);
            case CLIENT_SPEECH:
                return getSpeech(yesNoQuestionMessage.getNpcId(), yesNoQuestionMessage.getSpeechId(), yesNoQuestionMessage.getParametersList());
            case CLIENT_COMMON:
                return getCommonSpeech(yesNoQuestionMessage.getNpcId(), yesNoQuestionMessage.getSpeechId(), yesNoQuestionMessage.getParametersList());
            default:
                throw new IllegalStateException("Should not happen.");
        }
    }

    public Speech getSpeech(final NetworkProtocol.NetworkMessage.NpcMovementAfterSpeechMessage npcMovementAfterSpeechMessage, final OurPlayer ourPlayer) {
        switch (npcMovementAfterSpeechMessage.getType()) {
            case SERVER_SPEECH:
                final List<String> speeches = npcMovementAfterSpeechMessage.getSpeechesList();
                return getSpeech(speeches, ourPlayer);
            case CLIENT_SPEECH:
                return getSpeech(npcMovementAfterSpeechMessage.getNpcId(), npcMovementAfterSpeechMessage.getSpeechId(), npcMovementAfterSpeechMessage.getParametersList());
            case CLIENT_COMMON:
                return getCommonSpeech(npcMovementAfterSpeechMessage.getNpcId(), npcMovementAfterSpeechMessage.getSpeechId(), npcMovementAfterSpeechMessage.getParametersList());
            default:
                throw new IllegalStateException("Should not happen.");
        }
    }

    public Speech getSpeech(final NetworkProtocol.NetworkMessage.NpcMovementTriggerMessage npcMovementTriggerMessage, final OurPlayer ourPlayer) {
        switch (npcMovementTriggerMessage.getType()) {
            case SERVER_SPEECH:
                final List<String> speeches = npcMovementTriggerMessage.getSpeechesList();
                return getSpeech(speeches, ourPlayer);
            case CLIENT_SPEECH:
                // This message's npc id is narrowed to int to match the lookup key type.
                return getSpeech((int) npcMovementTriggerMessage.getNpcId(), npcMovementTriggerMessage.getSpeechId(), npcMovementTriggerMessage.getParametersList());
            case CLIENT_COMMON:
                return getCommonSpeech((int) npcMovementTriggerMessage.getNpcId(), npcMovementTriggerMessage.getSpeechId(), npcMovementTriggerMessage.getParametersList());
            default:
                throw new IllegalStateException("Should not happen.");
        }
    }

    public Speech getSpeech(final NetworkProtocol.NetworkMessage.ExchangeQuestionInteractionEndMessage exchangeQuestionInteractionEndMessage, final OurPlayer ourPlayer) {
        switch (exchangeQuestionInteractionEndMessage.getSpeechType()) {
            case SERVER_SPEECH:
                final List<String> speeches = exchangeQuestionInteractionEndMessage.getSpeechesList();
                return getSpeech(speeches, ourPlayer);
            case CLIENT_SPEECH:
                return getSpeech(exchangeQuestionInteractionEndMessage.getNpcId(), exchangeQuestionInteractionEndMessage.getSpeechId(), exchangeQuestionInteractionEndMessage.getParametersList());
            case CLIENT_COMMON:
                return getCommonSpeech(exchangeQuestionInteractionEndMessage.getNpcId(), exchangeQuestionInteractionEndMessage.getSpeechId(), exchangeQuestionInteractionEndMessage.getParametersList());
            default:
                throw new IllegalStateException("Should not happen.");
        }
    }

    public Speech getSpeech(final NetworkProtocol.NetworkMessage.SpeechMessage speechMessage, final OurPlayer ourPlayer) {
        switch (speechMessage.getType()) {
            case SERVER_SPEECH:
                final List<String> speeches = speechMessage.getSpeechesList();
                return getSpeech(speeches, ourPlayer);
            case CLIENT_SPEECH:
                return getSpeech(speechMessage.getNpcId(), speechMessage.getSpeechId(), speechMessage.getParametersList());
            case CLIENT_COMMON:
                return getCommonSpeech(speechMessage.getNpcId(), speechMessage.getSpeechId(), speechMessage.getParametersList());
            default:
                throw new IllegalStateException("Should not happen.");
        }
    }

    public Speech getSpeech(final NetworkProtocol.NetworkMessage.TextQuestionMessage textQuestionMessage, final OurPlayer ourPlayer) {
        switch (textQuestionMessage.getType()) {
            case SERVER_SPEECH:
                final List<String> speeches = textQuestionMessage.getSpeechesList();
                return getSpeech(speeches, ourPlayer);
            case CLIENT_SPEECH:
                return getSpeech(textQuestionMessage.getNpcId(), textQuestionMessage.getSpeechId(), textQuestionMessage.getParametersList());
            case CLIENT_COMMON:
                return getCommonSpeech(textQuestionMessage.getNpcId(), textQuestionMessage.getSpeechId(), textQuestionMessage.getParametersList());
            default:
                throw new IllegalStateException("Should not happen.");
        }
    }

    /**
     * Common speeches are looked up by speech id only; the npc id is used just in the placeholder
     * text.
     */
    private Speech getCommonSpeech(final int npcId, final int speechId, final List<NetworkProtocol.NetworkMessage.SpeechParameters> parameters) {
        return getSpeech(npcId, speechId, commonSpeeches.get(speechId), parameters);
    }

    private Speech getSpeech(final int npcId, final int speechId, final List<NetworkProtocol.NetworkMessage.SpeechParameters> parameters) {
        return getSpeech(npcId, speechId, speeches.get(new SpeechKey(npcId, speechId)), parameters);
    }

    /**
     * Fallback order: the preferred language, then English, then a skippable placeholder naming
     * the npc and speech id. For example, with "spanish" preferred and only English loaded, the
     * English Speech is returned.
     */
    private Speech getSpeech(final int npcId, final int speechId, final ObjectMap<String, Speech> speechMap, final List<NetworkProtocol.NetworkMessage.SpeechParameters> parameters) {
        // Language comes from stored preferences and defaults to "english" when none is saved.
        final String language = Gdx.app.getPreferences("PokemonBlazeOnline").getString("language", "english");

        final Speech toReturn;
        if (speechMap != null) {
            if (speechMap.get(language) == null) {
                if (speechMap.get("english") == null) {
                    toReturn = new Speech(new Array<>(new String[]{"Missing speech for npc " + npcId + " with speech id " + speechId + ". Please report to admin."}), true);
                } else {
                    toReturn = speechMap.get("english");
                }
            } else {
                toReturn = speechMap.get(language);
            }
        } else {
            toReturn = new Speech(new Array<>(new String[]{"Missing speech for npc " + npcId + " with speech id " + speechId + ". Please report to admin."}), true);
        }
        // Parameters are applied only when the message carries some; otherwise the stored Speech
        // is returned as is.
        if (parameters.isEmpty()) {
            return toReturn;
        } else {
            return toReturn.parameterize(parameters);
        }
    }

    /**
     * Replacements run in this fixed order. $PLAYER_NAME must run before $PLAYER, and
     * $JVALOH_RIVAL_NAME before $JVALOH_RIVAL, because the shorter macro is a prefix of the longer
     * one: the reverse order would turn "$PLAYER_NAME" into the user name followed by "_NAME".
     */
    public static String replaceMacros(final String speech, final OurPlayer ourPlayer) {
        // Gendered words pick the male form only for Gender.MALE, the female form otherwise; each
        // is capitalised when the original speech starts with that macro, and the same form is
        // used for every occurrence.
        return speech.replaceAll($_PLAYER_NAME, ourPlayer.getUserName())
                .replaceAll($_PLAYER, ourPlayer.getUserName())
                .replaceAll($_REGION_NAME, ClientModule.getMapMapManager().getRegion().getName())
                .replaceAll($_GYM_6_TOWN, SUNSHIRE_TOWN)
                .replaceAll($_ISLAND_NAME, ASHEN_ISLAND)
                .replaceAll($_VOLCANO_NAME, MOUNT_INFERNO)
                .replaceAll($_GYM_8_TOWN, GOLDBURN_CITY)
                .replaceAll($_GYM_8_LEADER, CHARIL)
                .replaceAll($_JVALOH_EVIL_TEAM, TEAM_ASHES)
                .replaceAll($_JVALOH_RIVAL_NAME, NUSHKIE)
                .replaceAll($_JVALOH_RIVAL, NUSHKIE)
                .replaceAll($_GENDER_HE_SHE, getCapitalisedWordIfFirstMacro(speech, $_GENDER_HE_SHE_VAL, ourPlayer.getGender() == Gender.MALE ? HE : SHE))
                .replaceAll($_BROTHER_SISTER, getCapitalisedWordIfFirstMacro(speech, $_BROTHER_SISTER_VAL, ourPlayer.getGender() == Gender.MALE ? BROTHER : SISTER))
                .replaceAll($_GENDER_SON_DAUGHT, getCapitalisedWordIfFirstMacro(speech, $_GENDER_SON_DAUGHT_VAL, ourPlayer.getGender() == Gender.MALE ? SON : DAUGHTER))
                .replaceAll($_GENDER_MAN_LADY, getCapitalisedWordIfFirstMacro(speech, $_GENDER_MAN_LADY_VALUE, ourPlayer.getGender() == Gender.MALE ? MAN : LADY));
    }

    /**
     * Checks the original, unreplaced speech: for a female player, "$GENDER_HE_SHE left" gives
     * "She left", while "Then $GENDER_HE_SHE left" gives "Then she left".
     */
    private static String getCapitalisedWordIfFirstMacro(final String speech, final String macro, final String word) {
        if (speech.startsWith(macro)) {
            return StringUtils.capitalize(word);
        }
        return word;
    }

    /**
     * Server-sent lines only get macro replacement, with no trimming or whitespace collapsing, and
     * the result is always skippable.
     */
    private Speech getSpeech(final List<String> speeches, final OurPlayer ourPlayer) {
        final Array<String> speechToAdd = new Array<>();
        for (String speech : speeches) {
            speech = replaceMacros(speech, ourPlayer);
            speechToAdd.add(speech);
        }
        return new Speech(speechToAdd, true);
    }
}
