/*
 * Builds the protobuf requests the client sends to the server, each wrapped in either a
 * NetworkProtocol.NetworkMessage or a NetworkProtocolV2.NetworkMessageV2 envelope whose type field
 * names the payload it carries. Each public method starts from getBuilder or getBuilderV2, which
 * only stamp the envelope type, then attaches one nested payload built from its arguments and
 * returns the finished immutable message. Requests that never vary are built once into static
 * constants, and the same instance is returned on every call. The class holds no mutable state, so
 * its methods can be called in any order and from any caller. A few methods also read process-wide
 * values when they build: the game locale key, the device data provider, libGDX graphics state and
 * the wall clock. Nothing here sends a message; callers pass the result on.
 */
package com.jalvera.game.client.network.message;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonWriter;
import com.google.protobuf.MessageLite;
import com.jalvera.common.battle.BattleTier;
import com.jalvera.common.data.StatType;
import com.jalvera.common.ladder.LadderDateRange;
import com.jalvera.common.network.message.NetworkProtocol;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.BagItemUseReqMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.BagItemUseSource;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.ChannelJoinRequestMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.ClientSideExceptionMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Direction;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.ItemUseUISource;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.MoveType;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.PokemonSkillTreeType;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.PvpBattleType;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.SwitchType;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.TradeHouseEntityType;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.TradeHouseRequestType;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.TradeHouseSearchRequestMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Type;
import com.jalvera.common.network.message.NetworkProtocolV2;
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2.AccountDetailsRequestMessage;
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2.AccountUpdateRequestMessage;
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2.AllBoxSearchRequestMessage;
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2.AlphaRageActivationMessage;
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2.BattleFrontierViewRequestMessage;
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2.BattleTowerViewRequestMessage;
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2.BoxFilterEntitySorter;
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2.BoxPokemonFilterParameters;
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2.EmailVerificationConfirmMessage;
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2.EmailVerificationRequestMessage;
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2.EmailVerificationStatusRequestMessage;
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2.InvitedToPartyResponseMessage;
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2.MapExpeditionInitChoseOptionsResponseMessage;
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2.MapExpeditionLeaderboardDataRequestMessage;
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2.NpcCategory;
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2.PartyAction;
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2.PartyActionMessage;
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2.PartyCreateRequestMessage;
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2.PartyInviteRequestMessage;
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2.PokemonDropDataRequestMessage;
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2.PokemonEvolutionsRequestMessage;
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2.PokemonLocationRequestMessage;
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2.PokemonWithdrawRequestMessage;
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2.RechallengeableNpcViewRequestMessage;
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2.RegionDifficultyUpdateRequestMessage;
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2.ShinyTrackerDataRequestMessage;
import com.jalvera.common.statistics.PlayerStatType;
import com.jalvera.common.statistics.StatRange;
import com.jalvera.game.client.entity.player.animation.consolidation.TextureConsolidatorFactory;
import com.jalvera.game.client.entity.pokemon.CustomisableEVIVStats;
import com.jalvera.game.client.entity.pokemon.OurPokemon;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.ui.dialogs.LocaleService;
import com.jalvera.game.client.util.DeviceDataForJson;
import com.jalvera.game.client.util.DeviceDataProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.mutable.MutableInt;

/**
 * Injected as one shared instance. Every field is a static final, prebuilt message, so even a
 * second instance would hand out the very same objects and behave identically.
 */
@Singleton
public class MessageFactory {

	/**
	 * Payload-free request envelopes, built once when the class loads. A built protobuf message is
	 * immutable, so one instance can be returned to every caller and serialized any number of
	 * times. These initializers can call getBuilder before later fields are set because it is a
	 * static method that reads no field.
	 */
	private static final NetworkProtocol.NetworkMessage JOINED_CHANNEL_DATA_REQUEST_MESSAGE = getBuilder(Type.JoinedChannelDataRequestMess).build();
	/**
	 * Built with newBuilder().setType directly instead of getBuilder. The result is the same,
	 * since getBuilder does exactly that and nothing more.
	 */
	private static final NetworkProtocol.NetworkMessage NON_JOINED_CHANNEL_DATA_REQUEST_MESSAGE = NetworkProtocol.NetworkMessage.newBuilder().setType(Type.NonJoinedChannelDataRequestMess).build();
	private static final NetworkProtocol.NetworkMessage FISH_REQUEST_MESSAGE = getBuilder(Type.FishingRequestMess).build();
	private static final NetworkProtocol.NetworkMessage FISH_TEST_PASS_MESSAGE = getBuilder(Type.FishingTestPassMess).build();
	private static final NetworkProtocol.NetworkMessage CREW_WARS_STATS_REQUEST_MESSAGE = getBuilder(Type.CrewWarsStatsRequestMess).build();
	private static final NetworkProtocol.NetworkMessage VS_SEEKER_VIEW_REQUEST_MESSAGE = getBuilder(Type.VSSeekerViewRequestMess).build();
	private static final NetworkProtocol.NetworkMessage VS_SEEKER_ACTIVATE_REQUEST_MESSAGE = getBuilder(Type.VSSeekerActivateRequestMess).build();
	private static final NetworkProtocol.NetworkMessage DYNAMAX_LEADERBOARD_REQUEST_MESSAGE = getBuilder(Type.DynamaxLeaderboardUpdateRequestMess).build();
	private static final NetworkProtocol.NetworkMessage DAILY_OBJECTIVE_DETAILS_REQUEST_MESSAGE = getBuilder(Type.DailyActivityDetailsRequestMess).build();
	/**
	 * Returned by getRadarInfoRequestMessage. The field name and the envelope type it carries do
	 * not match, so search by the type constant when tracing it.
	 */
	private static final NetworkProtocol.NetworkMessage BLAZE_RADAR_INFO_REQUET_MESSAGE = getBuilder(NetworkProtocol.NetworkMessage.Type.ReverseRepelInfoRequestMess).build();
	private static final NetworkProtocol.NetworkMessage BATTLE_TOWER_LEADERBOARD_REQUEST_MESSAGE = getBuilder(NetworkProtocol.NetworkMessage.Type.BattleTowerLeaderboardUIRequestMess).build();
	private static final NetworkProtocol.NetworkMessage CW_FAST_TRAVEL_REQUEST_MESSAGE = getBuilder(NetworkProtocol.NetworkMessage.Type.CWFastTeleportRequestMess).build();
	private static final NetworkProtocol.NetworkMessage LUCK_PROTECTION_DATA_REQUEST_MESSAGE = getBuilder(Type.CurrentLuckProtectionDataRequestMess).build();
	private static final NetworkProtocol.NetworkMessage ROAMING_POKEMON_VIEW_REQUEST_MESSAGE = getBuilder(Type.RoamingPokemonViewRequestMess).build();
	/**
	 * Unlike the type-only constants, this one nests a crew action payload with only the action
	 * type set to CREW_DETAIL. It has the same shape getCrewActionRequestMessage would build for
	 * that action, but it is built once and reused.
	 */
	private static final NetworkProtocol.NetworkMessage CREW_DETAILS_MESSAGE = getBuilder(NetworkProtocol.NetworkMessage.Type.Crew_Action_Mess).setCrewActionMessage(NetworkProtocol.NetworkMessage.CrewActionMessage.newBuilder().setCrewActionType(NetworkProtocol.NetworkMessage.CrewActionType.CREW_DETAIL).build()).build();
	/**
	 * The nested FriendActionRequestMessage builder is passed without build(). The generated
	 * setter has an overload that takes a builder and builds it on the spot, so the stored message
	 * is still immutable.
	 */
	private static final NetworkProtocol.NetworkMessage FRIEND_DETAILS_REQUEST_MESSAGE = getBuilder(Type.Friend_Action_Request_Mess).setFriendActionRequestMessage(NetworkProtocol.NetworkMessage.FriendActionRequestMessage.newBuilder().setFriendActionType(NetworkProtocol.NetworkMessage.FriendActionType.P_DETAILS)).build();
	/**
	 * Returned by getGamePassDetailsRequestMessage. Like NON_JOINED_CHANNEL_DATA_REQUEST_MESSAGE,
	 * it skips getBuilder but ends up with the same type-only envelope.
	 */
	private static final NetworkProtocol.NetworkMessage BLAZE_PASS_INIT_REQUEST = NetworkProtocol.NetworkMessage.newBuilder().setType(Type.GamePassInitRequestMess).build();

	/**
	 * Unsynced single-step movement messages, one per direction, that getMovementMessage returns
	 * when sync is false. They set only the direction, so isRequest, sync and mapId stay at their
	 * protobuf defaults.
	 */
	private static final NetworkProtocol.NetworkMessage UP = getBuilder(Type.Movement_Mess).setMovementMessage(NetworkProtocol.NetworkMessage.MovementMessage.newBuilder().setDirection(Direction.UP).build()).build();
	private static final NetworkProtocol.NetworkMessage DOWN = getBuilder(Type.Movement_Mess).setMovementMessage(NetworkProtocol.NetworkMessage.MovementMessage.newBuilder().setDirection(Direction.DOWN).build()).build();
	private static final NetworkProtocol.NetworkMessage LEFT = getBuilder(Type.Movement_Mess).setMovementMessage(NetworkProtocol.NetworkMessage.MovementMessage.newBuilder().setDirection(Direction.LEFT).build()).build();
	private static final NetworkProtocol.NetworkMessage RIGHT = getBuilder(Type.Movement_Mess).setMovementMessage(NetworkProtocol.NetworkMessage.MovementMessage.newBuilder().setDirection(Direction.RIGHT).build()).build();

	/**
	 * Public, so other classes can read these two constants directly as well as through
	 * getFishingLeaderBoardUpdateRequestMessage and getBugLeaderBoardUpdateRequestMessage; either
	 * route yields the same instance.
	 */
	public static final NetworkProtocol.NetworkMessage FISHING_LEADER_BOARD_UPDATE_REQUEST_MESSAGE =
			getBuilder(Type.FishingLeaderboardRequestMess).build();
	public static final NetworkProtocol.NetworkMessage BUG_LEADER_BOARD_UPDATE_REQUEST_MESSAGE =
			getBuilder(Type.BugLeaderboardRequestMess).build();

	@Inject
	public MessageFactory() {
	}

	/**
	 * Copies every id from clotheIds into the repeated paperdoll field in list order. An empty
	 * list yields a request with no ids, while protobuf's addAll throws NullPointerException on a
	 * null list or a null element.
	 */
	public NetworkProtocol.NetworkMessage getPaperdollUpdateRequestMessage(List<Integer> clotheIds) {
		return NetworkProtocol.NetworkMessage.newBuilder().setType(Type.PaperdollUpdateRequestMess).setPaperdollUpdateRequestMessage(
				NetworkProtocol.NetworkMessage.PaperdollUpdateRequestMessage.newBuilder().addAllPaperdollIds(clotheIds).build()
		).build();
	}

	/**
	 * Returns a one-step movement request. With sync true it builds a fresh message each call that
	 * also marks isRequest and sync and carries mapId. With sync false it returns one of the
	 * shared constants, which hold only the direction. Any Direction value other than the four
	 * handled ones reaches default and yields null on either path, so callers must check before
	 * sending. A null direction throws NullPointerException at the switch.
	 */
	public NetworkProtocol.NetworkMessage getMovementMessage(Direction direction, boolean sync, int mapId) {
		// The synced form cannot be cached, because mapId differs from call to call. Each case
		// repeats the same builder chain with only the direction changed.
		if (sync) {
			switch (direction) {
				case DOWN:
					return getBuilder(Type.Movement_Mess).setMovementMessage(NetworkProtocol.NetworkMessage.MovementMessage.newBuilder().setDirection(Direction.DOWN).setIsRequest(true).setSync(true).setMapId(mapId).build()).build();
				case LEFT:
					return getBuilder(Type.Movement_Mess).setMovementMessage(NetworkProtocol.NetworkMessage.MovementMessage.newBuilder().setDirection(Direction.LEFT).setIsRequest(true).setSync(true).setMapId(mapId).build()).build();
				case RIGHT:
					return getBuilder(Type.Movement_Mess).setMovementMessage(NetworkProtocol.NetworkMessage.MovementMessage.newBuilder().setDirection(Direction.RIGHT).setIsRequest(true).setSync(true).setMapId(mapId).build()).build();
				case UP:
					return getBuilder(Type.Movement_Mess).setMovementMessage(NetworkProtocol.NetworkMessage.MovementMessage.newBuilder().setDirection(Direction.UP).setIsRequest(true).setSync(true).setMapId(mapId).build()).build();
				default:
					return null;
			}
		}
		// Unsynced path: mapId plays no part here, and the cached constant is returned directly.
		switch (direction) {
			case DOWN:
				return DOWN;
			case LEFT:
				return LEFT;
			case RIGHT:
				return RIGHT;
			case UP:
				return UP;
			default:
				return null;
		}
	}

	/**
	 * Builds the login request from credentials and client details. platform is sent as its enum
	 * name, for example "Desktop" for ApplicationType.Desktop. The language comes from
	 * LocaleService at call time, not from a parameter. Both client capability flags are always
	 * added, in this order, to the repeated capabilities field. Every string argument must be
	 * non-null, because protobuf string setters throw on null.
	 */
	public NetworkProtocol.NetworkMessage getLoginMessage(String username, String password, String version, String macAddress,
	                                                      String os, Application.ApplicationType platform, int totalItemInItemsCsv, DeviceDataProvider deviceDataProvider) {
		return NetworkProtocol.NetworkMessage.newBuilder().setType(Type.Login_Mes)
				.setLoginMessage(NetworkProtocol.NetworkMessage.LoginMessage.newBuilder()
						.setUsername(username)
						.setPassword(password)
						.setClientVersion(version)
						.setMacAddress(macAddress)
						.setPlatform(platform.name())
						.setOs(os)
						.setItemsCsvLastItemId(totalItemInItemsCsv)
						.setDeviceDataJson(getDeviceDataJSON(deviceDataProvider))
						.setLang(LocaleService.getGameLocaleKey())
						.addClientCapabilities(NetworkProtocol.NetworkMessage.ClientCapabilities.FILE_NAME_FIX)
						.addClientCapabilities(NetworkProtocol.NetworkMessage.ClientCapabilities.LADDER_NOTIFICATION)
						.build())
				.build();
	}

	/**
	 * Serializes a DeviceDataForJson snapshot of the provider with libGDX Json in standard JSON
	 * output mode, where keys are quoted. On any Exception it returns the exception's message, or
	 * the exception class name when the message is null, so the result is never null. The device
	 * field then holds error text instead of JSON.
	 */
	private String getDeviceDataJSON(DeviceDataProvider deviceDataProvider) {
		try {
			// A new Json instance is made on every call; nothing is cached between logins.
			Json json = new Json(JsonWriter.OutputType.json);
			return json.toJson(new DeviceDataForJson(deviceDataProvider));
		} catch (Exception e) {
			return e.getMessage() != null ? e.getMessage() : e.getClass().getName();
		}
	}

	/**
	 * Builds a registration request. gender is passed through as a raw int and spriteMessage is
	 * embedded exactly as the caller built it. Protobuf setters throw on a null string or null
	 * sub-message, so every argument must be non-null.
	 */
	public NetworkProtocol.NetworkMessage getRegistrationMessage(String username, String password, String email, int gender, NetworkProtocol.NetworkMessage.SpriteSelectionMessage spriteMessage) {
		return getBuilder(Type.Reg_Mes).setRegisterMessage(NetworkProtocol.NetworkMessage.RegisterMessage.newBuilder().setEmailAddress(email).setPassword(password).setGender(gender).setUserName(username).setSpriteSelectionMessage(spriteMessage).build()).build();
	}

	/**
	 * Generic battle action: moveId fills the id field, whose meaning depends on type. The
	 * overloads below build the same envelope and differ only in which extra fields of
	 * BattleMoveMessage they set.
	 */
	public NetworkProtocol.NetworkMessage getBattleMoveMessage(int moveId, MoveType type) {
		return getBuilder(Type.Bat_Mov_Mes).setBattleMoveMessage(NetworkProtocol.NetworkMessage.BattleMoveMessage.newBuilder().setType(type).setId(moveId).build()).build();
	}

	/**
	 * Lead selection sends -1 in the int id field and carries the chosen member's long database id
	 * in leadPokemonDatabaseId. For example, pokemonDatabaseId 9001 gives id -1,
	 * leadPokemonDatabaseId 9001 and type LEAD_SELECTION.
	 */
	public NetworkProtocol.NetworkMessage getLeadSelectionBattleMoveMessage(long pokemonDatabaseId) {
		return getBuilder(Type.Bat_Mov_Mes).setBattleMoveMessage(NetworkProtocol.NetworkMessage.BattleMoveMessage.newBuilder()
				.setType(MoveType.LEAD_SELECTION)
				.setId(-1)
				.setLeadPokemonDatabaseId(pokemonDatabaseId)
				.build())
				.build();
	}

	/**
	 * Item-or-slot variant: id holds itemId and itemPokeSlotNum holds partyNumber, so one request
	 * names both the item and the party slot. The caller chooses the MoveType that gives the pair
	 * its meaning.
	 */
	public NetworkProtocol.NetworkMessage getBattleMoveMessage(int itemId, int partyNumber, MoveType type) {
		return getBuilder(Type.Bat_Mov_Mes).setBattleMoveMessage(
				NetworkProtocol.NetworkMessage.BattleMoveMessage.newBuilder()
						.setType(type)
						.setId(itemId)
						.setItemPokeSlotNum(partyNumber)
						.build()).build();
	}

	/**
	 * Same as the two-argument form, plus the megaEvolvePokemon flag. Passing false still writes
	 * false explicitly into the message.
	 */
	public NetworkProtocol.NetworkMessage getBattleMoveMessage(int moveId, MoveType type, boolean wantsToMegaEvolve) {
		return getBuilder(Type.Bat_Mov_Mes).setBattleMoveMessage(NetworkProtocol.NetworkMessage.BattleMoveMessage.newBuilder().setType(type).setId(moveId).setMegaEvolvePokemon(wantsToMegaEvolve).build()).build();
	}

	/**
	 * Maps the client's SwitchType onto the battle MoveType and sends slotNum as the id. moveType
	 * starts as SWITCH, so any SwitchType not listed keeps SWITCH. For example, Faint_Switch with
	 * slotNum 2 gives type FAINT_SWITCH and id 2. A null currSwitchType throws
	 * NullPointerException at the switch.
	 */
	public NetworkProtocol.NetworkMessage getSwitchMessage(SwitchType currSwitchType, int slotNum) {
		MoveType moveType = MoveType.SWITCH;
		switch (currSwitchType) {
			case Faint_Switch:
				moveType = MoveType.FAINT_SWITCH;
				break;
			case Move_Switch:
				moveType = MoveType.SWITCH;
				break;
			case Attack_Switch:
				moveType = MoveType.ATTACK_SWITCH;
				break;
		}
		return getBuilder(Type.Bat_Mov_Mes).setBattleMoveMessage(NetworkProtocol.NetworkMessage.BattleMoveMessage.newBuilder().setType(moveType).setId(slotNum).build()).build();
	}

	/**
	 * Signals that a map finished loading. movementIdNum is always written as 0.
	 */
	public NetworkProtocol.NetworkMessage getMapLoadedMessage(int mapId) {
		return getBuilder(Type.Map_Load_Comp_Mess).setMapLoadingCompleteMessage(NetworkProtocol.NetworkMessage.MapLoadingCompleteMessage.newBuilder().setMovementIdNum(0).build()).build();
	}

	/**
	 * Generic request keyed by a database id; type selects what is being requested, and the same
	 * envelope type Req_Mess is used for every RequestType.
	 */
	public NetworkProtocol.NetworkMessage getRequestMessage(long databaseId, NetworkProtocol.NetworkMessage.RequestType type) {
		return getBuilder(Type.Req_Mess).setRequestMessage(NetworkProtocol.NetworkMessage.RequestMessage.newBuilder().setDatabaseId(databaseId).setRequestType(type).build()).build();
	}

	/**
	 * Asks for the party member at partyNum to evolve. Only the slot number travels; the server
	 * side decides the evolution target.
	 */
	public NetworkProtocol.NetworkMessage getEvolutionRequestMessage(int partyNum) {
		return getBuilder(Type.Poke_Evo_Req_Mess).setPokemonEvolveRequestMessage(NetworkProtocol.NetworkMessage.PokemonEvolveRequestMessage.newBuilder().setPartyNum(partyNum).build()).build();
	}

	/**
	 * The four-argument form leaves moveBankMoveToReplace unset. The five-argument overload below
	 * is identical except that it also sets that field, which must then be non-null.
	 */
	public NetworkProtocol.NetworkMessage getMoveLearnRequestMessage(String moveName, int pokemonId, int slotNum, NetworkProtocol.NetworkMessage.MoveBankUpdateAction moveBankUpdateAction) {
		return getBuilder(Type.Move_Learn_Req_Mess).setMoveLearnRequestMessage(NetworkProtocol.NetworkMessage.MoveLearnRequestMessage.newBuilder().setMoveName(moveName).setPartyNum(pokemonId).setSlotNum(slotNum).setMoveBankUpdateAction(moveBankUpdateAction).build()).build();
	}

	public NetworkProtocol.NetworkMessage getMoveLearnRequestMessage(String moveName, int pokemonId, int slotNum, NetworkProtocol.NetworkMessage.MoveBankUpdateAction moveBankUpdateAction, String moveBankMoveToReplace) {
		return getBuilder(Type.Move_Learn_Req_Mess).setMoveLearnRequestMessage(NetworkProtocol.NetworkMessage.MoveLearnRequestMessage.newBuilder().setMoveName(moveName).setPartyNum(pokemonId).setSlotNum(slotNum).setMoveBankUpdateAction(moveBankUpdateAction).setMoveBankMoveToReplace(moveBankMoveToReplace).build()).build();
	}

	/**
	 * Tells the server a learnable move was declined, naming the move and the member by database
	 * id. This overload leaves moveBankMoveToReplace unset; the next one adds it.
	 */
	public NetworkProtocol.NetworkMessage getIgnoreLearnableMoveMessage(String moveWhichWasAvailableToLearn, long databaseId, NetworkProtocol.NetworkMessage.MoveBankUpdateAction moveBankUpdateAction) {
		return getBuilder(Type.IgnoreLearnableMoveMess).setIgnoreLearnableMoveMessage(NetworkProtocol.NetworkMessage.IgnoreLearnableMoveMessage.newBuilder().setMoveName(moveWhichWasAvailableToLearn).setPokemonId(databaseId).setMoveBankUpdateAction(moveBankUpdateAction).build()).build();
	}

	public NetworkProtocol.NetworkMessage getIgnoreLearnableMoveMessage(String moveWhichWasAvailableToLearn, long databaseId, NetworkProtocol.NetworkMessage.MoveBankUpdateAction moveBankUpdateAction, String moveBankMoveToReplace) {
		return getBuilder(Type.IgnoreLearnableMoveMess).setIgnoreLearnableMoveMessage(NetworkProtocol.NetworkMessage.IgnoreLearnableMoveMessage.newBuilder().setMoveName(moveWhichWasAvailableToLearn).setPokemonId(databaseId).setMoveBankUpdateAction(moveBankUpdateAction).setMoveBankMoveToReplace(moveBankMoveToReplace).build()).build();
	}

	/**
	 * Builds a V2 withdraw request that carries the current box view state (box, npc, filter,
	 * sorters, filter flag, search name and mode) together with the chosen pokemonId.
	 * nameToSearchFor, boxPokemonFilterParameters and sorterList are set unconditionally, so none
	 * of them may be null.
	 */
	public NetworkProtocolV2.NetworkMessageV2 getWithdrawRequestMessage(int boxNumber, int npcId
			, NetworkProtocolV2.NetworkMessageV2.BoxPokemonFilterParameters boxPokemonFilterParameters
			, List<NetworkProtocolV2.NetworkMessageV2.BoxFilterEntitySorter> sorterList
			, boolean isFilterApplied, long pokemonId, boolean allBoxSearchMode, Integer currentAllBoxSearchModePageNumber
			, String nameToSearchFor) {
		PokemonWithdrawRequestMessage.Builder builder = NetworkProtocolV2.NetworkMessageV2.PokemonWithdrawRequestMessage.newBuilder()
				.setBoxNumber(boxNumber)
				.setBoxNpcId(npcId)
				.setBoxPokemonFilterParameters(boxPokemonFilterParameters)
				.addAllBoxFilterEntitySorter(sorterList)
				.setIsFilterApplied(isFilterApplied)
				.setPokemonID(pokemonId)
				.setPokemonName(nameToSearchFor)
				.setAllBoxSearchMode(allBoxSearchMode);
		// The page number is boxed so callers can pass null. Unboxing a null Integer would throw,
		// so when it is null the field is simply left unset.
		if (currentAllBoxSearchModePageNumber != null) {
			builder.setCurrentAllBoxSearchModePageNumber(currentAllBoxSearchModePageNumber);
		}
		// The payload goes into a NetworkMessageV2 envelope, which is a different Java type from
		// the NetworkMessage returned by most methods in this class.
		return getBuilderV2(NetworkProtocolV2.NetworkMessageV2.Type.PokemonWithdrawRequestMess).setPokemonWithdrawRequestMessage(builder.build()).build();
	}

	/**
	 * Deposits party slot partyNumber into boxNumber and repeats the current box view state:
	 * filter, sorters, filter flag and pokemonId. The all-box search fields stay unset here;
	 * getPokeDepositMessageForAllBoxSearch covers that mode.
	 */
	public NetworkProtocolV2.NetworkMessageV2 getPokeDepositMessage(int partyNumber, int boxNumber, int npcId
			, NetworkProtocolV2.NetworkMessageV2.BoxPokemonFilterParameters boxPokemonFilterParameters
			, List<NetworkProtocolV2.NetworkMessageV2.BoxFilterEntitySorter> sorterList, boolean isFilterApplied, long pokemonId) {
		return getBuilderV2(NetworkProtocolV2.NetworkMessageV2.Type.PokemonDepositRequestMess).setPokemonDepositRequestMessage(
				NetworkProtocolV2.NetworkMessageV2.PokemonDepositRequestMessage.newBuilder()
						.setBoxNumber(boxNumber)
						.setBoxNpcId(npcId)
						.setSlotNum(partyNumber)
						.setBoxPokemonFilterParameters(boxPokemonFilterParameters)
						.addAllBoxFilterEntitySorter(sorterList)
						.setIsFilterApplied(isFilterApplied)
						.setPokemonID(pokemonId)
						.build()).build();
	}

	/**
	 * Same payload as getPokeDepositMessage, but it always sets allBoxSearchMode to true and
	 * always writes currentAllBoxPage. For example, a deposit while viewing search page 3 sends
	 * allBoxSearchMode true and page 3.
	 */
	public NetworkProtocolV2.NetworkMessageV2 getPokeDepositMessageForAllBoxSearch(int partyNumber, int boxNumber, int npcId
			, NetworkProtocolV2.NetworkMessageV2.BoxPokemonFilterParameters boxPokemonFilterParameters
			, List<NetworkProtocolV2.NetworkMessageV2.BoxFilterEntitySorter> sorterList, boolean isFilterApplied, long pokemonId, int currentAllBoxPage, String pokemonName) {
		NetworkProtocolV2.NetworkMessageV2.PokemonDepositRequestMessage.Builder builder = NetworkProtocolV2.NetworkMessageV2.PokemonDepositRequestMessage.newBuilder()
				.setBoxNumber(boxNumber)
				.setBoxNpcId(npcId)
				.setSlotNum(partyNumber)
				.setBoxPokemonFilterParameters(boxPokemonFilterParameters)
				.addAllBoxFilterEntitySorter(sorterList)
				.setIsFilterApplied(isFilterApplied)
				.setPokemonID(pokemonId)
				.setAllBoxSearchMode(true)
				.setCurrentAllBoxSearchModePageNumber(currentAllBoxPage);
		// The name is set only when it is non-null and non-empty. A blank search therefore leaves
		// the field unset instead of sending an empty string or throwing on null.
		if (pokemonName != null && !pokemonName.isEmpty()) builder.setPokemonName(pokemonName);
		return getBuilderV2(NetworkProtocolV2.NetworkMessageV2.Type.PokemonDepositRequestMess).setPokemonDepositRequestMessage(
				builder.build()).build();
	}

	/**
	 * Mart purchase keyed by martId. The items are copied in list order into requestedItems.
	 */
	public NetworkProtocol.NetworkMessage getItemPurchaseRequestMessage(List<NetworkProtocol.NetworkMessage.ItemMessage> itemsToBuy, int martId) {
		return getBuilder(Type.Mart_Item_Pur_Req_mess).setItemPurchaseRequestMessage(NetworkProtocol.NetworkMessage.ItemPurchaseRequestMessage.newBuilder().setMartId(martId).addAllRequestedItems(itemsToBuy).build()).build();
	}

	/**
	 * Currency-shop purchase. It uses a different envelope type and payload from the mart form
	 * above and is keyed by npcId and mapId instead of a mart id.
	 */
	public NetworkProtocol.NetworkMessage getItemPurchaseRequestMessage(List<NetworkProtocol.NetworkMessage.ItemMessage> itemsToBuy, int npcId, int mapId) {
		return getBuilder(Type.Item_Curr_Shop_Item_Purch_Req_Mess).setItemCurrencyShopItemPurchaseRequesMessage(NetworkProtocol.NetworkMessage.ItemCurrencyShopItemPurchaseRequesMessage.newBuilder().addAllItemMessage(itemsToBuy).setNpcId(npcId).setMapId(mapId).build()).build();
	}

	/**
	 * Requests the trainer card of the user whose database id is given; the id is sent in the
	 * userId field.
	 */
	public NetworkProtocol.NetworkMessage getTrainerCardRequestMessage(long databaseId) {
		return getBuilder(Type.Trainer_Card_Req_Mess).setTrainerCardRequestMessage(NetworkProtocol.NetworkMessage.TrainerCardRequestMessage.newBuilder().setUserId(databaseId).build()).build();
	}

	/**
	 * Offers an item in an open trade: action SELECT with a TR_ITEM container holding the item id
	 * and the quantity offered.
	 */
	public NetworkProtocol.NetworkMessage getTradeActionItemSelectMessage(int itemId, int quantity) {
		return getBuilder(Type.Trade_Action_Mess).setTradeActionMessage(NetworkProtocol.NetworkMessage.TradeActionMessage.newBuilder()
				.setAction(NetworkProtocol.NetworkMessage.TradeActionType.SELECT)
				.setTradeItemContainer(NetworkProtocol.NetworkMessage.TradeItemContainer.newBuilder()
						.setItemType(NetworkProtocol.NetworkMessage.TradeItemType.TR_ITEM)
						.setTradeItemMessage(NetworkProtocol.NetworkMessage.TradeItemMessage.newBuilder()
								.setItemId(itemId)
								.setQuantity(quantity)
								.build())
						.build())
				.build()).build();
	}

	/**
	 * Offers cash in a trade: action SELECT with a TR_CASH container. Only the cash field is
	 * filled; the item and database id fields stay unset.
	 */
	public NetworkProtocol.NetworkMessage getTradeActionCashSelectMessage(int cash) {
		return getBuilder(Type.Trade_Action_Mess).setTradeActionMessage(NetworkProtocol.NetworkMessage.TradeActionMessage.newBuilder()
				.setAction(NetworkProtocol.NetworkMessage.TradeActionType.SELECT)
				.setTradeItemContainer(NetworkProtocol.NetworkMessage.TradeItemContainer.newBuilder()
						.setItemType(NetworkProtocol.NetworkMessage.TradeItemType.TR_CASH)
						.setCash(cash)

						.build()).build()).build();

	}

	/**
	 * Offers a party or box member in a trade by database id, using a TR_POKEMON container under
	 * SELECT.
	 */
	public NetworkProtocol.NetworkMessage getTradeActionPokemonSelectMessage(long databaseId) {
		return getBuilder(Type.Trade_Action_Mess).setTradeActionMessage(NetworkProtocol.NetworkMessage.TradeActionMessage.newBuilder()
				.setAction(NetworkProtocol.NetworkMessage.TradeActionType.SELECT)
				.setTradeItemContainer(NetworkProtocol.NetworkMessage.TradeItemContainer.newBuilder()
						.setItemType(NetworkProtocol.NetworkMessage.TradeItemType.TR_POKEMON)
						.setDatabaseId(databaseId)
						.build()).build()).build();
	}

	/**
	 * Withdraws a previously offered member: the same TR_POKEMON container as the select message,
	 * but with action UNDO.
	 */
	public NetworkProtocol.NetworkMessage getTradePokemonRemoveMessage(long databaseId) {
		return getBuilder(Type.Trade_Action_Mess).setTradeActionMessage(NetworkProtocol.NetworkMessage.TradeActionMessage.newBuilder()
				.setAction(NetworkProtocol.NetworkMessage.TradeActionType.UNDO)
				.setTradeItemContainer(NetworkProtocol.NetworkMessage.TradeItemContainer.newBuilder()
						.setItemType(NetworkProtocol.NetworkMessage.TradeItemType.TR_POKEMON)
						.setDatabaseId(databaseId)
						.build()).build()).build();
	}

	/**
	 * Withdraws an offered item with UNDO. The quantity is fixed at -1 instead of being supplied
	 * by the caller.
	 */
	public NetworkProtocol.NetworkMessage getTradeItemRemoveMessage(int itemId) {
		return getBuilder(Type.Trade_Action_Mess).setTradeActionMessage(NetworkProtocol.NetworkMessage.TradeActionMessage.newBuilder()
				.setAction(NetworkProtocol.NetworkMessage.TradeActionType.UNDO)
				.setTradeItemContainer(NetworkProtocol.NetworkMessage.TradeItemContainer.newBuilder()
						.setItemType(NetworkProtocol.NetworkMessage.TradeItemType.TR_ITEM)
						.setTradeItemMessage(NetworkProtocol.NetworkMessage.TradeItemMessage.newBuilder()
								.setItemId(itemId)
								.setQuantity(-1)
								.build())
						.build()).build()).build();
	}

	/**
	 * Withdraws offered cash with UNDO. The container carries only its type, with no amount.
	 */
	public NetworkProtocol.NetworkMessage getTradeCashRemoveMessage() {
		return getBuilder(Type.Trade_Action_Mess).setTradeActionMessage(NetworkProtocol.NetworkMessage.TradeActionMessage.newBuilder()
				.setAction(NetworkProtocol.NetworkMessage.TradeActionType.UNDO)
				.setTradeItemContainer(NetworkProtocol.NetworkMessage.TradeItemContainer.newBuilder()
						.setItemType(NetworkProtocol.NetworkMessage.TradeItemType.TR_CASH)
						.build()).build()).build();
	}

	/**
	 * Trade actions that need no container, such as the types the caller passes for confirming or
	 * cancelling. Only the action is set.
	 */
	public NetworkProtocol.NetworkMessage getSimpleTradeActionMessage(NetworkProtocol.NetworkMessage.TradeActionType actionType) {
		return getBuilder(Type.Trade_Action_Mess).setTradeActionMessage(NetworkProtocol.NetworkMessage.TradeActionMessage.newBuilder()
				.setAction(actionType).build()).build();
	}

	/**
	 * Asks about the tile the player faces. It reuses the movement envelope with isRequest and
	 * isNpcReq set, leaving sync and mapId at their defaults.
	 */
	public NetworkProtocol.NetworkMessage getNpcCheckMessage(NetworkProtocol.NetworkMessage.Direction facing) {
		return getBuilder(Type.Movement_Mess).setMovementMessage(NetworkProtocol.NetworkMessage.MovementMessage.newBuilder().setDirection(facing).setIsRequest(true).setIsNpcReq(true).build()).build();
	}

	/**
	 * Returns the shared prebuilt fishing request; no per-call data is needed.
	 */
	public NetworkProtocol.NetworkMessage getFishRequestMessage() {
		return FISH_REQUEST_MESSAGE;
	}

	/**
	 * Buys quantity units of itemId from the donator shop. The two values fill the id and quantity
	 * fields.
	 */
	public NetworkProtocol.NetworkMessage getDonatorShopItemPurchaseRequestMessage(int itemId, int quantity) {
		return getBuilder(Type.Don_Item_Pur_Req_Mess).setDonatorItemPurchaseRequestMessage(NetworkProtocol.NetworkMessage.DonatorItemPurchaseRequestMessage.newBuilder().setId(itemId).setQuantity(quantity).build()).build();
	}

	/**
	 * Replies to a move-tutor prompt with the chosen member's database id and the tutor's npcId.
	 */
	public NetworkProtocol.NetworkMessage getMoveTutorPokeSelectRequestResponseMessage(long id, int npcId) {
		return getBuilder(Type.Tutor_Move_Poke_Select_Res_Mess).setTutorMoveSelectionPokemonResponseMessage(NetworkProtocol.NetworkMessage.TutorMoveSelectionPokemonResponseMessage.newBuilder().setNpcId(npcId).setPokemonId(id).build()).build();
	}

	/**
	 * Replies with the move chosen from the tutor's list. It carries the move name, the tutor
	 * npcId and the member's id.
	 */
	public NetworkProtocol.NetworkMessage getTutorPossibleMoveSelectRequestResponseMessage(String moveToLearn, int npcId, long pokemonId) {
		return getBuilder(Type.Poss_Tutor_Move_Sel_Req_Res_Mess).setPossibleTutorMovesSelectRequestResponseMessage(NetworkProtocol.NetworkMessage.PossibleTutorMovesSelectRequestResponseMessage.newBuilder().setMove(moveToLearn).setNpcId(npcId).setPokemonId(pokemonId).build()).build();
	}

	/**
	 * Answers an npc yes/no prompt. npcMapId travels with npcId, so the reply identifies which npc
	 * on which map asked.
	 */
	public NetworkProtocol.NetworkMessage getYesNoQuestionResponseMessage(boolean answer, int npcId, int npcMapId) {
		return getBuilder(Type.Yes_No_Ques_Resp_Mess).setYesNoQuestionResponseMessage(NetworkProtocol.NetworkMessage.YesNoQuestionResponseMessage.newBuilder().setNpcId(npcId).setReply(answer).setNpcMapId(npcMapId).build()).build();
	}

	/**
	 * Mirrors getWithdrawRequestMessage for release, with the same view-state fields. The
	 * difference is that the page number is written whenever allBoxSearchMode is true, rather than
	 * whenever it is non-null.
	 */
	public NetworkProtocolV2.NetworkMessageV2 getPokeReleaseMessage(int boxNumber, int npcId
			, NetworkProtocolV2.NetworkMessageV2.BoxPokemonFilterParameters boxPokemonFilterParameters
			, List<NetworkProtocolV2.NetworkMessageV2.BoxFilterEntitySorter> sorterList
			, boolean isFilterApplied, long pokemonId, boolean allBoxSearchMode, Integer currentAllBoxSearchModePageNumber
			, String nameToSearchFor) {
		NetworkProtocolV2.NetworkMessageV2.PokemonReleaseRequestMessage.Builder builder = NetworkProtocolV2.NetworkMessageV2.PokemonReleaseRequestMessage.newBuilder()
				.setBoxNpcId(npcId)
				.setBoxNumber(boxNumber)
				.setBoxPokemonFilterParameters(boxPokemonFilterParameters)
				.addAllBoxFilterEntitySorter(sorterList)
				.setIsFilterApplied(isFilterApplied)
				.setAllBoxSearchMode(allBoxSearchMode)
				.setPokemonName(nameToSearchFor)
				.setPokemonID(pokemonId);
		if (allBoxSearchMode) builder.setCurrentAllBoxSearchModePageNumber(currentAllBoxSearchModePageNumber);
		return getBuilderV2(NetworkProtocolV2.NetworkMessageV2.Type.PokemonReleaseRequestMess).setPokemonReleaseRequestMessage(builder.build()).build();
	}

	/**
	 * Uses an item from the bag with no target member. The payload comes from
	 * getBagItemUseMessageBaseBuilder, which sets only the item id and source.
	 */
	public NetworkProtocol.NetworkMessage getBagItemUseMessage(int itemId, NetworkProtocol.NetworkMessage.BagItemUseSource source) {
		return getBuilder(Type.Bag_Item_Use_mess).setBagItemUseReqMessage(getBagItemUseMessageBaseBuilder(itemId, source).build()).build();
	}

	/**
	 * Uses an item on a specific member. It adds the member id and the UI source to the base
	 * payload through getBagItemUseOnPokemonWithSourceBuilder.
	 */
	public NetworkProtocol.NetworkMessage getBagItemUseMessage(int itemId, long pokemonId, NetworkProtocol.NetworkMessage.BagItemUseSource source, NetworkProtocol.NetworkMessage.ItemUseUISource uiSource) {
		return getBuilder(Type.Bag_Item_Use_mess).setBagItemUseReqMessage(getBagItemUseOnPokemonWithSourceBuilder(itemId, pokemonId, source, uiSource).build()).build();
	}

	/**
	 * Same as the four-argument form, plus the move slot number; it chains onto the returned
	 * builder before build().
	 */
	public NetworkProtocol.NetworkMessage getBagItemUseMessage(int itemId, long pokemonId, int moveSlotNum, NetworkProtocol.NetworkMessage.BagItemUseSource source, NetworkProtocol.NetworkMessage.ItemUseUISource uiSource) {
		return getBuilder(Type.Bag_Item_Use_mess).setBagItemUseReqMessage(getBagItemUseOnPokemonWithSourceBuilder(itemId, pokemonId, source, uiSource).setMoveSlotNumber(moveSlotNum).build()).build();
	}

	/**
	 * TM learn and stone evolution below share the ItemUsageSelectionPokemon payload with
	 * identical fields. Only the envelope type, here Item_Use_Select_Poke_Res, tells them apart.
	 */
	public NetworkProtocol.NetworkMessage getTmLearnRequestMessage(int itemId, long pokemonId) {
		return getBuilder(Type.Item_Use_Select_Poke_Res).setItemUsageSelectionPokemon(NetworkProtocol.NetworkMessage.ItemUsageSelectionPokemon.newBuilder().setItemId(itemId).setPokemonId(pokemonId).build()).build();
	}

	/**
	 * Stone evolution request: the same payload as getTmLearnRequestMessage, sent under the
	 * Stone_Select_Poke type.
	 */
	public NetworkProtocol.NetworkMessage getStoneEvolutionRequestMessage(int itemId, long id) {
		return getBuilder(Type.Stone_Select_Poke).setItemUsageSelectionPokemon(NetworkProtocol.NetworkMessage.ItemUsageSelectionPokemon.newBuilder().setItemId(itemId).setPokemonId(id).build()).build();
	}

	/**
	 * Gives itemId to the member with databaseId to hold; removal uses a separate type below that
	 * carries no item.
	 */
	public NetworkProtocol.NetworkMessage getItemAssignRequestMessage(long databaseId, int itemId) {
		return getBuilder(Type.Hold_Item_Cha_Req_Mess).setHoldItemChangeRequestMessage(NetworkProtocol.NetworkMessage.HoldItemChangeRequestMessage.newBuilder().setPokemonId(databaseId).setItemId(itemId).build()).build();
	}

	/**
	 * Removes whatever the member holds. Only the member id is sent.
	 */
	public NetworkProtocol.NetworkMessage getItemRemoveMessage(long databaseId) {
		return getBuilder(Type.Hold_Item_Rem_Req_Mess).setHoldItemRemovalRequestMessage(NetworkProtocol.NetworkMessage.HoldItemRemovalRequestMessage.newBuilder().setPokemonId(databaseId).build()).build();
	}

	/**
	 * Reports that an npc trigger finished. npcId is a long here, while the npc ids in most other
	 * methods of this class are ints.
	 */
	public NetworkProtocol.NetworkMessage getTriggerCompletionMessage(long npcId, int mapId, int speechId) {
		return getBuilder(Type.Npc_Trig_Com_Mess).setNpcTriggerCompletedMessage(NetworkProtocol.NetworkMessage.NpcTriggerCompletedMessage.newBuilder().setNpcId(npcId).setMapId(mapId).setSpeechId(speechId).build()).build();
	}

	/**
	 * Replies to a medicine-use prompt with the item and the chosen member.
	 */
	public NetworkProtocol.NetworkMessage getMedicineUsePokeSelectRequestResponseMessage(int itemId, long pokemonId) {
		return getBuilder(Type.Med_Use_Poke_Req_Res_Mess).setMedicineUsePokeSelectRequestResponseMessage(NetworkProtocol.NetworkMessage.MedicineUsePokeSelectRequestResponseMessage.newBuilder().setItemId(itemId).setPokemonId(pokemonId).build()).build();
	}

	/**
	 * Requests travel through a teleporter. mapId and npcMapId are both sent alongside
	 * teleporterId.
	 */
	public NetworkProtocol.NetworkMessage getTravelRequestMessage(int teleporterId, int mapId, int npcMapId) {
		return getBuilder(Type.Travel_Req_Mess).setTravelRequestMessage(NetworkProtocol.NetworkMessage.TravelRequestMessage.newBuilder().setMapId(mapId).setTeleporterId(teleporterId).setNpcMapId(npcMapId).build()).build();
	}

	/**
	 * Names the move slot to restore with a PP item outside battle. The member id goes in the
	 * payload's id field.
	 */
	public NetworkProtocol.NetworkMessage getBagItemPpRestorePokeMoveSlotRequestResponseMessage(int slotNum, long databaseId, int itemId) {
		return getBuilder(Type.Bag_Item_Out_Batt_Pp_Restore_Move_Slot_Req_Res_Mess).setBagItemPpRestorePokeMoveSlotRequestResponseMessage(NetworkProtocol.NetworkMessage.BagItemPpRestorePokeMoveSlotRequestResponseMessage.newBuilder().setId(databaseId).setItemId(itemId).setSlotNum(slotNum).build()).build();
	}

	/**
	 * Bank deposit or withdrawal; action decides the direction and amount is sent unchanged.
	 */
	public NetworkProtocol.NetworkMessage getBankActionMessage(int amount, NetworkProtocol.NetworkMessage.BankActionType action) {
		return getBuilder(Type.Bank_Act_Req_Mess).setBankActionRequestMessage(NetworkProtocol.NetworkMessage.BankActionRequestMessage.newBuilder().setAmount(amount).setBankActionType(action).build()).build();
	}

	/**
	 * Picks one of two payload-free envelope types: show when toggle is true, hide otherwise.
	 */
	public NetworkProtocol.NetworkMessage getToggleTrainerCardMessage(boolean toggle) {
		if (toggle) return getBuilder(Type.Show_Train_Card_Mess).build();
		return getBuilder(Type.Hide_Train_Card_Mess).build();
	}

	/**
	 * Reports system-check outcomes. The Set is copied into the repeated outcomes field in the
	 * set's iteration order, and requestorId names who asked for the check.
	 */
	public NetworkProtocol.NetworkMessage getUserSystemCheckResponseMessage(NetworkProtocol.NetworkMessage.UserSystemCheckType type, long requestorId, Set<String> processes) {
		return getBuilder(Type.User_System_Check_Res_Mess).setUserSystemCheckResponseMessage(NetworkProtocol.NetworkMessage.UserSystemCheckResponseMessage.newBuilder().addAllOutcomes(processes).setRequestorId(requestorId).setUserSystemCheckType(type).build()).build();
	}

	/**
	 * Sends the caller's measured time, in milliseconds, for sixty frames. The value is passed
	 * through unchanged.
	 */
	public NetworkProtocol.NetworkMessage getSpeedHackDetectedMessage(long millisForSixtyFrames) {
		return getBuilder(Type.Speed_Hack_Not_Mess).setSpeedHackNotificationmessage(NetworkProtocol.NetworkMessage.SpeedHackNotificationmessage.newBuilder().setMillisTakenForSixtFrames(millisForSixtyFrames).build()).build();
	}

	/**
	 * Creates a crew. The name goes into a CrewCreateRequestMessage nested under a CREATE crew
	 * action.
	 */
	public NetworkProtocol.NetworkMessage getCreateCrewMessage(String crewName) {
		return getBuilder(Type.Crew_Action_Mess).setCrewActionMessage(NetworkProtocol.NetworkMessage.CrewActionMessage.newBuilder().setCrewActionType(NetworkProtocol.NetworkMessage.CrewActionType.CREATE).setCrewCreateRequestMessage(NetworkProtocol.NetworkMessage.CrewCreateRequestMessage.newBuilder().setCrewName(crewName).build()).build()).build();
	}

	/**
	 * Returns the cached CREW_DETAIL action rather than building a new one.
	 */
	public NetworkProtocol.NetworkMessage getCrewDetailsRequestMessage() {
		return CREW_DETAILS_MESSAGE;
	}

	/**
	 * Returns the cached P_DETAILS friend action rather than building a new one.
	 */
	public NetworkProtocol.NetworkMessage getFriendDetailRequestMessage() {
		return FRIEND_DETAILS_REQUEST_MESSAGE;
	}

	/**
	 * Friend action aimed at a user by database id. The username overload below fills the username
	 * field instead, and the two fields are never both set by this class.
	 */
	public NetworkProtocol.NetworkMessage getFriendActionRequestMessage(NetworkProtocol.NetworkMessage.FriendActionType type, long databaseId) {
		return getBuilder(Type.Friend_Action_Request_Mess).setFriendActionRequestMessage(NetworkProtocol.NetworkMessage.FriendActionRequestMessage.newBuilder().setFriendActionType(type).setId(databaseId).build()).build();
	}

	public NetworkProtocol.NetworkMessage getFriendActionRequestMessage(NetworkProtocol.NetworkMessage.FriendActionType type, String username) {
		return getBuilder(Type.Friend_Action_Request_Mess).setFriendActionRequestMessage(NetworkProtocol.NetworkMessage.FriendActionRequestMessage.newBuilder().setFriendActionType(type).setUsername(username).build()).build();
	}

	/**
	 * Buys a crew skill level. It is built with newBuilder().setType directly, which is equivalent
	 * to getBuilder.
	 */
	public NetworkProtocol.NetworkMessage getCrewSkillBuyMessage(int branchId, int subBranchId, int level) {
		return NetworkProtocol.NetworkMessage.newBuilder().setType(Type.Crew_Action_Mess).setCrewActionMessage(NetworkProtocol.NetworkMessage.CrewActionMessage.newBuilder().setCrewActionType(NetworkProtocol.NetworkMessage.CrewActionType.SKILL_BUY).setSkillBuyRequest(NetworkProtocol.NetworkMessage.SkillBuyRequest.newBuilder().setRequestedLevel(level).setSkillBranchType(branchId).setSkillSubBranchType(subBranchId).build()).build()).build();
	}

	/**
	 * Replaces the crew journal text through a JOURNAL_CHANGE action.
	 */
	public NetworkProtocol.NetworkMessage getCrewJournalChangeMessage(String text) {
		return getBuilder(Type.Crew_Action_Mess).setCrewActionMessage(NetworkProtocol.NetworkMessage.CrewActionMessage.newBuilder().setCrewActionType(NetworkProtocol.NetworkMessage.CrewActionType.JOURNAL_CHANGE).setJournal(text).build()).build();
	}

	/**
	 * Shortcut for getCrewActionRequestMessage with LEAVE.
	 */
	public NetworkProtocol.NetworkMessage getCrewLeaveMessage() {
		return getCrewActionRequestMessage(NetworkProtocol.NetworkMessage.CrewActionType.LEAVE);
	}

	/**
	 * Crew action carrying only its type. The overloads below add a selected member or a
	 * permissions update.
	 */
	public NetworkProtocol.NetworkMessage getCrewActionRequestMessage(NetworkProtocol.NetworkMessage.CrewActionType actionType) {
		return getBuilder(Type.Crew_Action_Mess).setCrewActionMessage(NetworkProtocol.NetworkMessage.CrewActionMessage.newBuilder().setCrewActionType(actionType).build()).build();
	}

	/**
	 * Deposits quantity of item itemId into crew storage: a STORAGE_DEPOSIT action with storage
	 * type CREW_ITEM.
	 */
	public NetworkProtocol.NetworkMessage getCrewStorageItemDepositRequestMessage(int itemId, int quantity) {
		return getBuilder(Type.Crew_Action_Mess).setCrewActionMessage(NetworkProtocol.NetworkMessage.CrewActionMessage.newBuilder().setCrewActionType(NetworkProtocol.NetworkMessage.CrewActionType.STORAGE_DEPOSIT).setCrewStorageRequest(NetworkProtocol.NetworkMessage.CrewStorageRequest.newBuilder().setCrewStorageRequestType(NetworkProtocol.NetworkMessage.CrewStorageType.CREW_ITEM).setId(itemId).setQuantity(quantity).build()).build()).build();
	}

	/**
	 * Cash deposit to crew storage. currentView is sent as mainViewType alongside the amount, so
	 * the request also names which storage view was open.
	 */
	public NetworkProtocol.NetworkMessage getCrewCashStorageRequestMessage(int cashToDeposit, NetworkProtocol.NetworkMessage.CrewStorageType currentView) {
		return getBuilder(Type.Crew_Action_Mess).setCrewActionMessage(NetworkProtocol.NetworkMessage.CrewActionMessage.newBuilder().setCrewActionType(NetworkProtocol.NetworkMessage.CrewActionType.STORAGE_DEPOSIT).setCrewStorageRequest(NetworkProtocol.NetworkMessage.CrewStorageRequest.newBuilder().setCrewStorageRequestType(NetworkProtocol.NetworkMessage.CrewStorageType.CREW_CASH).setCashAmount(cashToDeposit).setMainViewType(currentView).build()).build()).build();
	}

	/**
	 * Cash withdrawal: the same shape as the cash deposit, but with action STORAGE_WITHDRAW.
	 */
	public NetworkProtocol.NetworkMessage getCrewCashWithdrawalRequestMessage(int cashToWithdraw, NetworkProtocol.NetworkMessage.CrewStorageType currentView) {
		return getBuilder(Type.Crew_Action_Mess).setCrewActionMessage(NetworkProtocol.NetworkMessage.CrewActionMessage.newBuilder().setCrewActionType(NetworkProtocol.NetworkMessage.CrewActionType.STORAGE_WITHDRAW).setCrewStorageRequest(NetworkProtocol.NetworkMessage.CrewStorageRequest.newBuilder().setCrewStorageRequestType(NetworkProtocol.NetworkMessage.CrewStorageType.CREW_CASH).setCashAmount(cashToWithdraw).setMainViewType(currentView).build()).build()).build();
	}

	/**
	 * Deposits a member into crew storage; its database id goes into the storage request's id
	 * field.
	 */
	public NetworkProtocol.NetworkMessage getCrewPokemonStorageRequestMessage(long databaseId) {
		return getBuilder(Type.Crew_Action_Mess).setCrewActionMessage(NetworkProtocol.NetworkMessage.CrewActionMessage.newBuilder().setCrewActionType(NetworkProtocol.NetworkMessage.CrewActionType.STORAGE_DEPOSIT).setCrewStorageRequest(NetworkProtocol.NetworkMessage.CrewStorageRequest.newBuilder().setCrewStorageRequestType(NetworkProtocol.NetworkMessage.CrewStorageType.CREW_POKEMON).setId(databaseId).build()).build()).build();
	}

	/**
	 * Withdraws a stored member by id, with storage type CREW_POKEMON.
	 */
	public NetworkProtocol.NetworkMessage getCrewStoragePokemonWithdrawRequestMessage(long pokemonId) {
		return getBuilder(Type.Crew_Action_Mess).setCrewActionMessage(NetworkProtocol.NetworkMessage.CrewActionMessage.newBuilder().setCrewActionType(NetworkProtocol.NetworkMessage.CrewActionType.STORAGE_WITHDRAW).setCrewStorageRequest(NetworkProtocol.NetworkMessage.CrewStorageRequest.newBuilder().setCrewStorageRequestType(NetworkProtocol.NetworkMessage.CrewStorageType.CREW_POKEMON).setId(pokemonId).build()).build()).build();
	}

	/**
	 * The argument order is quantity first and then id, the reverse of
	 * getCrewStorageItemDepositRequestMessage; mixing them up still compiles because quantity is
	 * an int and entityId is a long.
	 */
	public NetworkProtocol.NetworkMessage getCrewStorageItemWithdrawRequestMessage(int quantity, long entityId) {
		return getBuilder(Type.Crew_Action_Mess).setCrewActionMessage(NetworkProtocol.NetworkMessage.CrewActionMessage.newBuilder().setCrewActionType(NetworkProtocol.NetworkMessage.CrewActionType.STORAGE_WITHDRAW).setCrewStorageRequest(NetworkProtocol.NetworkMessage.CrewStorageRequest.newBuilder().setCrewStorageRequestType(NetworkProtocol.NetworkMessage.CrewStorageType.CREW_ITEM).setId(entityId).setQuantity(quantity).build()).build()).build();
	}

	/**
	 * Invites a member by either username or id text. Both kinds go in one string field.
	 */
	public NetworkProtocol.NetworkMessage getCrewInviteMessage(String usernameOrPboId) {
		return getBuilder(Type.Crew_Action_Mess).setCrewActionMessage(NetworkProtocol.NetworkMessage.CrewActionMessage.newBuilder().setCrewActionType(NetworkProtocol.NetworkMessage.CrewActionType.MEMBER_INVITE).setInvitedMemberUsernameOrId(usernameOrPboId).build()).build();
	}

	/**
	 * Returns the shared prebuilt game pass init request.
	 */
	public NetworkProtocol.NetworkMessage getGamePassDetailsRequestMessage() {
		return BLAZE_PASS_INIT_REQUEST;
	}

	/**
	 * Requests the contents of one crew storage type, with only the storage type set.
	 */
	public NetworkProtocol.NetworkMessage getCrewStorageDetailsRequestMessage(NetworkProtocol.NetworkMessage.CrewStorageType crewStorageType) {
		return getBuilder(Type.Crew_Action_Mess).setCrewActionMessage(NetworkProtocol.NetworkMessage.CrewActionMessage.newBuilder().setCrewActionType(NetworkProtocol.NetworkMessage.CrewActionType.STORAGE_DETAILS).setCrewStorageRequest(NetworkProtocol.NetworkMessage.CrewStorageRequest.newBuilder().setCrewStorageRequestType(crewStorageType).build()).build()).build();
	}

	/**
	 * Crew action aimed at one member, for example a kick or a promotion, depending on actionType.
	 */
	public NetworkProtocol.NetworkMessage getCrewActionRequestMessage(NetworkProtocol.NetworkMessage.CrewActionType actionType, long databaseId) {
		return getBuilder(Type.Crew_Action_Mess).setCrewActionMessage(NetworkProtocol.NetworkMessage.CrewActionMessage.newBuilder().setCrewActionType(actionType).setSelectedMemberId(databaseId).build()).build();
	}

	/**
	 * Permission update for a single member. databaseId is added as the only entry in
	 * membersToUpdateId, and permissionList is copied in order.
	 */
	public NetworkProtocol.NetworkMessage getCrewActionRequestMessage(NetworkProtocol.NetworkMessage.CrewActionType actionType, long databaseId, List<Integer> permissionList) {
		return getBuilder(Type.Crew_Action_Mess).setCrewActionMessage(NetworkProtocol.NetworkMessage.CrewActionMessage.newBuilder().setCrewActionType(actionType).setPermissionsUpdateMessage(NetworkProtocol.NetworkMessage.PermissionsUpdateMessage.newBuilder().addMembersToUpdateId(databaseId).addAllPermissions(permissionList).build()).build()).build();
	}

	/**
	 * Answers a crew invite by copying the crew id and the invitor id from the received invite.
	 * The two branches build the same message and differ only in the reply flag.
	 */
	public NetworkProtocol.NetworkMessage getCrewInviteResponseMessage(boolean response, NetworkProtocol.NetworkMessage.CrewInviteRequestMessage message) {
		if (response) {
			return getBuilder(Type.Crew_Invite_Req_Res_Mess).setCrewInviteRequestResponseMessage(NetworkProtocol.NetworkMessage.CrewInviteRequestResponseMessage.newBuilder().setReply(true).setCrewid(message.getCrewid()).setInvitorId(message.getInvitorId()).build()).build();
		}
		return getBuilder(Type.Crew_Invite_Req_Res_Mess).setCrewInviteRequestResponseMessage(NetworkProtocol.NetworkMessage.CrewInviteRequestResponseMessage.newBuilder().setReply(false).setCrewid(message.getCrewid()).setInvitorId(message.getInvitorId()).build()).build();
	}

	/**
	 * Answers a friend request. The original request is embedded whole rather than reduced to its
	 * ids.
	 */
	public NetworkProtocol.NetworkMessage getFriendRequestResponseMessage(boolean response, NetworkProtocol.NetworkMessage.FriendRequestMessage message) {
		return getBuilder(Type.Friend_Request_Resp_Mess).setFriendRequestResponseMessage(NetworkProtocol.NetworkMessage.FriendRequestResponseMessage.newBuilder().setOriginalRequest(message).setResponse(response).build()).build();
	}

	/**
	 * Tells the server to forget a pending evolution for the member with databaseId.
	 */
	public NetworkProtocol.NetworkMessage getForgetEvolutionMessage(long databaseId) {
		return getBuilder(Type.Forget_Evolution_Req_Mess).setForgetEvolutionMessage(NetworkProtocol.NetworkMessage.ForgetEvolutionMessage.newBuilder().setPokemonId(databaseId).build()).build();
	}

	/**
	 * Sends typed text back to an npc question. The reply is sent as given, without trimming.
	 */
	public NetworkProtocol.NetworkMessage getTextQuestionResponseMessage(String input, int npcId, int npcMapId) {
		return getBuilder(Type.Text_Question_Res_Mess).setTextQuestionResponseMessage(NetworkProtocol.NetworkMessage.TextQuestionResponseMessage.newBuilder().setReply(input).setNpcId(npcId).setNpcMapId(npcMapId).build()).build();
	}

	/**
	 * priestType is written to the altarType field, alongside the donation type and amount.
	 */
	public NetworkProtocol.NetworkMessage getAltarDonationRequestMessage(int priestType, NetworkProtocol.NetworkMessage.AltarDonationType type, int amount) {
		return getBuilder(Type.Altar_Donation_Req_Mess).setAltarDonationRequestMessage(NetworkProtocol.NetworkMessage.AltarDonationRequestMessage.newBuilder().setAltarType(priestType).setQuantity(amount).setType(type).build()).build();
	}

	/**
	 * Sells several items in one request; the list is copied in order.
	 */
	public NetworkProtocol.NetworkMessage getItemSellRequestMessage(List<NetworkProtocol.NetworkMessage.ItemToSell> itemsToSell) {
		return getBuilder(Type.Item_Sell_Req_Mess).setSellItemRequestMessage(NetworkProtocol.NetworkMessage.SellItemRequestMessage.newBuilder().addAllItems(itemsToSell).build()).build();
	}

	/**
	 * Queues for ranked PvP in a tier and battle type. The three-argument overload below also
	 * names a saved team.
	 */
	public NetworkProtocol.NetworkMessage getRankedPvpRequestMessage(int tierId, int rankedBattleTypeId) {
		return getBuilder(Type.Ranked_Pvp_Request).setRankedPvpRequestMessage(
				NetworkProtocol.NetworkMessage.RankedPvpRequestMessage.newBuilder().setTierId(tierId).setBattleType(rankedBattleTypeId).build()).build();
	}

	public NetworkProtocol.NetworkMessage getRankedPvpRequestMessage(int tierId, int rankedBattleTypeId, long teamId) {
		return getBuilder(Type.Ranked_Pvp_Request).setRankedPvpRequestMessage(
				NetworkProtocol.NetworkMessage.RankedPvpRequestMessage.newBuilder().setTierId(tierId).setBattleType(rankedBattleTypeId).setPvpTeamId(teamId)
						.build()).build();
	}

	/**
	 * Renames one box of the storage npc boxNpcId.
	 */
	public NetworkProtocol.NetworkMessage getBoxNameUpdateRequestMessage(int boxNpcId, int boxNumber, String boxName) {
		return getBuilder(Type.Box_Name_Update_Request_Mess).setBoxNameUpdateRequestMessage(
				NetworkProtocol.NetworkMessage.BoxNameUpdateRequestMessage.newBuilder().setBoxNpcId(boxNpcId)
						.setBoxNum(boxNumber).setName(boxName).build()).build();
	}

	/**
	 * Trade house search for members. It nests the search under a TH_SEARCH action, with a page
	 * number, a search term, parameters and sorters. The search term and parameters must be
	 * non-null.
	 */
	public NetworkProtocol.NetworkMessage getTradeHousePokemonSearchMessage(String searchTerm, int pageNumber,
	                                                                        NetworkProtocol.NetworkMessage.PokemonSearchParameters pokemonSearchParameters,
	                                                                        List<NetworkProtocol.NetworkMessage.TradeHouseEntitySorter> sorterList) {
		TradeHouseSearchRequestMessage.Builder searchBuilder = NetworkProtocol.NetworkMessage.TradeHouseSearchRequestMessage.newBuilder()
				.setTradeHouseEntityType(TradeHouseEntityType.TH_POKEMON).setPokemonSearchParameters(pokemonSearchParameters)
				.setSearchTerm(searchTerm).setPage(pageNumber).addAllTradeHouseEntitySorter(sorterList);

		return getBuilder(Type.Trade_House_Action_Mess).setTradeHouseActionMessage(
				NetworkProtocol.NetworkMessage.TradeHouseActionMessage.newBuilder().setTradeHouseRequestType(TradeHouseRequestType.TH_SEARCH)
						.setTradeHouseSearchRequestMessage(searchBuilder.build())).build();

	}

	/**
	 * V2 box view request carrying the filter, sorters, filter flag and npc id for one box.
	 */
	public NetworkProtocolV2.NetworkMessageV2 getIfFilterIsAppliedInBoxMessage(int boxNumber, NetworkProtocolV2.NetworkMessageV2.BoxPokemonFilterParameters boxPokemonFilterParameters, List<NetworkProtocolV2.NetworkMessageV2.BoxFilterEntitySorter> sorterList,
	                                                                           int boxNpcId, boolean isFilterApplied) {
		return getBuilderV2(NetworkProtocolV2.NetworkMessageV2.Type.BoxRequestMess).setBoxRequestMessage(NetworkProtocolV2.NetworkMessageV2.BoxRequestMessage.newBuilder().setBoxNumber(boxNumber).setBoxNpcId(boxNpcId).setBoxPokemonFilterParameters(boxPokemonFilterParameters).addAllBoxFilterEntitySorter(sorterList).setIsFilterApplied(isFilterApplied).build()).build();

	}

	/**
	 * Trade house item search: the same structure as the member search, but with TH_ITEM and item
	 * parameters.
	 */
	public NetworkProtocol.NetworkMessage getTradeHouseItemSearchMessage(String searchTerm, int pageNumber,
	                                                                     NetworkProtocol.NetworkMessage.ItemSearchParameter itemSearchParameter,
	                                                                     List<NetworkProtocol.NetworkMessage.TradeHouseEntitySorter> sorters) {
		TradeHouseSearchRequestMessage.Builder searchBuilder = NetworkProtocol.NetworkMessage.TradeHouseSearchRequestMessage.newBuilder()
				.setTradeHouseEntityType(TradeHouseEntityType.TH_ITEM).setItemSearchParameter(itemSearchParameter)
				.setSearchTerm(searchTerm).setPage(pageNumber).addAllTradeHouseEntitySorter(sorters);

		return getBuilder(Type.Trade_House_Action_Mess).setTradeHouseActionMessage(
				NetworkProtocol.NetworkMessage.TradeHouseActionMessage.newBuilder().setTradeHouseRequestType(TradeHouseRequestType.TH_SEARCH)
						.setTradeHouseSearchRequestMessage(searchBuilder.build())).build();

	}

	/**
	 * Lists the player's own item listings, one page at a time, through a TH_VIEW action.
	 */
	public NetworkProtocol.NetworkMessage getTradeHouseItemOurItemViewMessage(int pageNumber) {

		return getBuilder(Type.Trade_House_Action_Mess).setTradeHouseActionMessage(
				NetworkProtocol.NetworkMessage.TradeHouseActionMessage.newBuilder().setTradeHouseRequestType(TradeHouseRequestType.TH_VIEW)
						.setTradeHouseViewRequestMessage(NetworkProtocol.NetworkMessage.TradeHouseViewRequestMessage.newBuilder()
								.setPage(pageNumber)
								.setTradeHouseEntityType(TradeHouseEntityType.TH_ITEM)
								.build())
		).build();
	}

	/**
	 * Lists the player's own member listings, paged, through a TH_VIEW action with entity type
	 * TH_POKEMON.
	 */
	public NetworkProtocol.NetworkMessage getTradeHouseOurPokemonViewMessage(int pageNumber) {
		return getBuilder(Type.Trade_House_Action_Mess).setTradeHouseActionMessage(
				NetworkProtocol.NetworkMessage.TradeHouseActionMessage.newBuilder().setTradeHouseRequestType(TradeHouseRequestType.TH_VIEW)
						.setTradeHouseViewRequestMessage(NetworkProtocol.NetworkMessage.TradeHouseViewRequestMessage.newBuilder()
								.setPage(pageNumber)
								.setTradeHouseEntityType(TradeHouseEntityType.TH_POKEMON)
								.build()
						)
		).build();
	}

	/**
	 * Buys the listing with entityId.
	 */
	public NetworkProtocol.NetworkMessage getTradeHouseBuyRequestMessage(long entityId) {
		return getBuilder(Type.Trade_House_Action_Mess).setTradeHouseActionMessage(
				NetworkProtocol.NetworkMessage.TradeHouseActionMessage.newBuilder()
						.setTradeHouseRequestType(TradeHouseRequestType.TH_BUY)
						.setTradeHouseBuyRequestMessage(NetworkProtocol.NetworkMessage.TradeHouseBuyRequestMessage.newBuilder()
								.setEntityId(entityId)
								.build()
						)
		).build();
	}

	/**
	 * Puts a listing back on the market by entityId through TH_READD.
	 */
	public NetworkProtocol.NetworkMessage getTradeHouseReAddEntityMessage(long entityId) {
		return getBuilder(Type.Trade_House_Action_Mess).setTradeHouseActionMessage(
				NetworkProtocol.NetworkMessage.TradeHouseActionMessage.newBuilder()
						.setTradeHouseRequestType(TradeHouseRequestType.TH_READD)
						.setTradeHouseReAddRequestMessage(NetworkProtocol.NetworkMessage.TradeHouseReAddEntityMessage.newBuilder()
								.setEntityId(entityId)
								.build()
						)
		).build();
	}

	/**
	 * Removes a listing by entityId through TH_REMOVE.
	 */
	public NetworkProtocol.NetworkMessage getTradeHouseRemoveEntityRequestMessage(long entityId) {
		return getBuilder(Type.Trade_House_Action_Mess).setTradeHouseActionMessage(
				NetworkProtocol.NetworkMessage.TradeHouseActionMessage.newBuilder()
						.setTradeHouseRequestType(TradeHouseRequestType.TH_REMOVE)
						.setTradeHouseEntityRemoveRequestMessage(NetworkProtocol.NetworkMessage.TradeHouseEntityRemoveRequestMessage.newBuilder()
								.setEntityId(entityId)
								.build()
						)
		).build();
	}

	/**
	 * Lists quantity units of item id. price is written as the total price, not a unit price: 10
	 * items with price 1500 send totalPrice 1500, not 15000.
	 */
	public NetworkProtocol.NetworkMessage getTradeHouseItemRegisterRequestMessage(int id, int price, int quantity) {
		return getBuilder(Type.Trade_House_Action_Mess).setTradeHouseActionMessage(
				NetworkProtocol.NetworkMessage.TradeHouseActionMessage.newBuilder()
						.setTradeHouseRequestType(TradeHouseRequestType.TH_PLACE)
						.setTradeHousePlaceRequestMessage(NetworkProtocol.NetworkMessage.TradeHousePlaceRequestMessage.newBuilder()
								.setTradeHouseEntityType(TradeHouseEntityType.TH_ITEM)
								.setId(id)
								.setTotalPrice(price)
								.setQuantity(quantity)
								.build()
						)

		).build();
	}

	/**
	 * Lists one member by database id with a total price. No quantity is set.
	 */
	public NetworkProtocol.NetworkMessage getTradeHousePokemonRegisterRequestMessage(long id, int price) {
		return getBuilder(Type.Trade_House_Action_Mess).setTradeHouseActionMessage(
				NetworkProtocol.NetworkMessage.TradeHouseActionMessage.newBuilder()
						.setTradeHouseRequestType(TradeHouseRequestType.TH_PLACE)
						.setTradeHousePlaceRequestMessage(NetworkProtocol.NetworkMessage.TradeHousePlaceRequestMessage.newBuilder()
								.setTradeHouseEntityType(TradeHouseEntityType.TH_POKEMON)
								.setId(id)
								.setTotalPrice(price)
								.build()
						)

		).build();
	}

	/**
	 * The next four trade house requests carry only an action type: TH_ACCOUNT, TH_HISTORY,
	 * TH_WITHDRAW and TH_INIT.
	 */
	public NetworkProtocol.NetworkMessage getTradeHouseAccountDetailsMessage() {
		return getBuilder(Type.Trade_House_Action_Mess).setTradeHouseActionMessage(
				NetworkProtocol.NetworkMessage.TradeHouseActionMessage.newBuilder().setTradeHouseRequestType(TradeHouseRequestType.TH_ACCOUNT).build()
		).build();
	}

	public NetworkProtocol.NetworkMessage getTradeHouseHistoryDetailsMessage() {
		return getBuilder(Type.Trade_House_Action_Mess).setTradeHouseActionMessage(
				NetworkProtocol.NetworkMessage.TradeHouseActionMessage.newBuilder().setTradeHouseRequestType(TradeHouseRequestType.TH_HISTORY).build()
		).build();
	}

	public NetworkProtocol.NetworkMessage getTradeHouseAccountCashWithdrawMessage() {
		return getBuilder(Type.Trade_House_Action_Mess).setTradeHouseActionMessage(
				NetworkProtocol.NetworkMessage.TradeHouseActionMessage.newBuilder().setTradeHouseRequestType(TradeHouseRequestType.TH_WITHDRAW).build()
		).build();
	}

	/**
	 * Register cost details are requested with the TH_INIT action type.
	 */
	public NetworkProtocol.NetworkMessage getTradeHouseRegisterCostDetailsMessage() {
		return getBuilder(Type.Trade_House_Action_Mess).setTradeHouseActionMessage(
				NetworkProtocol.NetworkMessage.TradeHouseActionMessage.newBuilder().setTradeHouseRequestType(TradeHouseRequestType.TH_INIT).build()
		).build();
	}

	/**
	 * Payload-free but rebuilt on each call, unlike the cached constants. The result is equivalent
	 * either way.
	 */
	public NetworkProtocol.NetworkMessage getDailyRewardClaimMessage() {
		return getBuilder(Type.Daily_Reward_Claim_Req_Mess).build();
	}

	public NetworkProtocol.NetworkMessage getMapSpawnDataRequestMessage() {
		return getBuilder(Type.Map_Spawn_Info_Request_Mess).build();
	}

	/**
	 * Swaps two party members identified by their database ids.
	 */
	public NetworkProtocol.NetworkMessage getPartyMemberSwapRequestMessage(long p1, long p2) {
		return getBuilder(Type.PartyPokeSwapRequestMess)
				.setPartyPokeSwapRequestMessage(NetworkProtocol.NetworkMessage.PartyPokeSwapRequestMessage.newBuilder().setPoke1Id(p1).setPoke2Id(p2).build()).build();
	}

	/**
	 * Chat command sent from a channel. The two-argument overload leaves channelId unset, so the
	 * field keeps its default.
	 */
	public NetworkProtocol.NetworkMessage getServerCommandMessage(int commandId, String commandWithParameters, long channelId) {
		return getBuilder(Type.ServerChatCommandMess)
				.setServerChatCommandMessage(NetworkProtocol.NetworkMessage.ServerChatCommandMessage.newBuilder().setChannelId(channelId).setCommandId(commandId).setCommandWithParameters(commandWithParameters).build())
				.build();
	}

	public NetworkProtocol.NetworkMessage getServerCommandMessage(int commandId, String commandWithParameters) {
		return getBuilder(Type.ServerChatCommandMess)
				.setServerChatCommandMessage(NetworkProtocol.NetworkMessage.ServerChatCommandMessage.newBuilder().setCommandId(commandId).setCommandWithParameters(commandWithParameters).build())
				.build();
	}

	/**
	 * Returns the cached joined-channel data request.
	 */
	public NetworkProtocol.NetworkMessage getJoinedChannelViewDataRequestMess() {
		return JOINED_CHANNEL_DATA_REQUEST_MESSAGE;
	}

	public NetworkProtocol.NetworkMessage getNonJoinedChannelViewDataRequestMess() {
		return NON_JOINED_CHANNEL_DATA_REQUEST_MESSAGE;
	}

	/**
	 * Creates a chat channel without a passcode; the next overload adds one.
	 */
	public NetworkProtocol.NetworkMessage getChatChannelCreateRequestMessage(String channelName, NetworkProtocol.NetworkMessage.ChannelLifetime channelLifetime) {
		return getBuilder(Type.ChatSystemActionMess)
				.setChatSystemActionMessage(NetworkProtocol.NetworkMessage.ChatSystemActionMessage.newBuilder().setChatSystemActionType(NetworkProtocol.NetworkMessage.ChatSystemActionType.CHAT_CHANNEL_CREATE)
						.setChatChannelCreateRequest(NetworkProtocol.NetworkMessage.ChatChannelCreateRequest.newBuilder().setChannelName(channelName).setChannelLifetime(channelLifetime).build()).build())
				.build();
	}

	public NetworkProtocol.NetworkMessage getChatChannelCreateRequestMessage(String channelName, String password, NetworkProtocol.NetworkMessage.ChannelLifetime channelLifetime) {
		return getBuilder(Type.ChatSystemActionMess)
				.setChatSystemActionMessage(NetworkProtocol.NetworkMessage.ChatSystemActionMessage.newBuilder().setChatSystemActionType(NetworkProtocol.NetworkMessage.ChatSystemActionType.CHAT_CHANNEL_CREATE)
						.setChatChannelCreateRequest(NetworkProtocol.NetworkMessage.ChatChannelCreateRequest.newBuilder().setChannelName(channelName).setPasscode(password).setChannelLifetime(channelLifetime).build()).build())
				.build();
	}

	/**
	 * Deletes a chat channel by id through a CHAT_CHANNEL_DELETE system action.
	 */
	public NetworkProtocol.NetworkMessage getChannelDeleteMessage(long channelId) {
		return getBuilder(Type.ChatSystemActionMess)
				.setChatSystemActionMessage(NetworkProtocol.NetworkMessage.ChatSystemActionMessage.newBuilder().setChatSystemActionType(NetworkProtocol.NetworkMessage.ChatSystemActionType.CHAT_CHANNEL_DELETE)
						.setChatChannelDeleteRequest(NetworkProtocol.NetworkMessage.ChatChannelDeleteRequest.newBuilder().setChannelId(channelId).build()).build())
				.build();
	}

	/**
	 * Mutes a member in a channel. The channel id sits on the action and the member id sits in the
	 * mute sub-message.
	 */
	public NetworkProtocol.NetworkMessage getChannelMuteActionMessage(long channelId, long memberId) {
		return getBuilder(Type.ChatChannelActionMess)
				.setChatChannelActionMessage(NetworkProtocol.NetworkMessage.ChatChannelActionMessage.newBuilder()
						.setChannelId(channelId).setChatChannelActionType(NetworkProtocol.NetworkMessage.ChatChannelActionType.CHANNEL_MUTE)
						.setChannelMuteRequestMessage(NetworkProtocol.NetworkMessage.ChannelMuteRequestMessage.newBuilder().setUserToBeActionedId(memberId).build())
				)
				.build();
	}

	/**
	 * Unmute has the same shape as mute, with the UN_MUTE action and its own sub-message.
	 */
	public NetworkProtocol.NetworkMessage getChannelUnMuteActionMessage(long channelId, long memberId) {
		return getBuilder(Type.ChatChannelActionMess)
				.setChatChannelActionMessage(NetworkProtocol.NetworkMessage.ChatChannelActionMessage.newBuilder()
						.setChannelId(channelId).setChatChannelActionType(NetworkProtocol.NetworkMessage.ChatChannelActionType.CHANNEL_UN_MUTE)
						.setChannelUnMuteReqeustMessage(NetworkProtocol.NetworkMessage.ChannelUnMuteReqeustMessage.newBuilder().setUserToBeActionedId(memberId).build())
				)
				.build();
	}

	/**
	 * Leaves a channel. Only the action type and the channel id are set.
	 */
	public NetworkProtocol.NetworkMessage getChannelLeaveRequestMessage(long channelId) {
		return getBuilder(Type.ChatChannelActionMess)
				.setChatChannelActionMessage(NetworkProtocol.NetworkMessage.ChatChannelActionMessage.newBuilder().setChatChannelActionType(NetworkProtocol.NetworkMessage.ChatChannelActionType.CHANNEL_LEAVE)
						.setChannelId(channelId).build())
				.build();
	}

	/**
	 * Kicks a member from a channel by member id.
	 */
	public NetworkProtocol.NetworkMessage getChannelKickActionMessage(long channelId, long memberId) {
		return getBuilder(Type.ChatChannelActionMess)
				.setChatChannelActionMessage(NetworkProtocol.NetworkMessage.ChatChannelActionMessage.newBuilder()
						.setChannelId(channelId).setChatChannelActionType(NetworkProtocol.NetworkMessage.ChatChannelActionType.CHANNEL_KICK_MEMBER)
						.setChannelKickRequestMessage(NetworkProtocol.NetworkMessage.ChannelKickRequestMessage.newBuilder().setUserToBeActionedId(memberId).build())
				)
				.build();
	}

	/**
	 * No passcode: it passes the default, empty join message to the shared private helper.
	 */
	public NetworkProtocol.NetworkMessage getChannelJoinRequestMessage(long channelId) {
		return getChannelJoinRequestMessage(channelId, NetworkProtocol.NetworkMessage.ChannelJoinRequestMessage.getDefaultInstance());
	}

	/**
	 * Wraps the passcode in a join sub-message and delegates to the same private helper.
	 */
	public NetworkProtocol.NetworkMessage getChannelJoinRequestMessage(long channelId, String passcode) {
		return getChannelJoinRequestMessage(channelId, NetworkProtocol.NetworkMessage.ChannelJoinRequestMessage.newBuilder().setPasscode(passcode).build());
	}

	/**
	 * Replaces the trainer card journal with newJournal.
	 */
	public NetworkProtocol.NetworkMessage getTrainerCardJournalUpdateRequestMessage(String newJournal) {
		return getBuilder(Type.JournalUpdateRequestMess)
				.setJournalUpdateRequestMessage(NetworkProtocol.NetworkMessage.JournalUpdateRequestMessage.newBuilder().setNewJournal(newJournal).build())
				.build();
	}

	/**
	 * Sends the stat type and range as their getId() values, not their enum ordinals, so
	 * reordering those enums does not change what is sent.
	 */
	public NetworkProtocol.NetworkMessage getLeaderBoardDataRequestMessage(PlayerStatType playerStatType, StatRange range) {
		return getBuilder(Type.LeaderBoardDataRequestMess)
				.setLeaderBoardDataRequestMessage(NetworkProtocol.NetworkMessage.LeaderBoardDataRequestMessage.newBuilder().setPlayerStatTypeId(playerStatType.getId()).setStatRange(range.getId()).build())
				.build();
	}

	/**
	 * Sends an empty title-apply payload with no titleId set, which is how the current title is
	 * cleared. getTitleApplyRequestMessage below uses the same type with an id.
	 */
	public NetworkProtocol.NetworkMessage getCurrentTitleRemoveRequestMessage() {
		return getBuilder(Type.TitleIdApplyRequestMess)
				.setTitleIdApplyRequestMessage(NetworkProtocol.NetworkMessage.TitleIdApplyRequestMessage.newBuilder())
				.build();
	}

	/**
	 * Applies titleId, passing the payload builder straight to the setter.
	 */
	public NetworkProtocol.NetworkMessage getTitleApplyRequestMessage(int titleId) {
		return getBuilder(Type.TitleIdApplyRequestMess)
				.setTitleIdApplyRequestMessage(NetworkProtocol.NetworkMessage.TitleIdApplyRequestMessage.newBuilder().setTitleId(titleId))
				.build();
	}

	/**
	 * Username and email checks share one message type and differ only in RegistrationCheckType.
	 */
	public NetworkProtocol.NetworkMessage getUsernameCheckMessage(String username) {
		return NetworkProtocol.NetworkMessage.newBuilder().setType(Type.RegistrationDataCheckReqMess).setRegistrationDataCheckReqMessage(
				NetworkProtocol.NetworkMessage.RegistrationDataCheckReqMessage.newBuilder().setRegistrationCheckType(NetworkProtocol.NetworkMessage.RegistrationCheckType.USERNAME).setData(username).build()
		).build();
	}

	public NetworkProtocol.NetworkMessage getEmailCheckMessage(String email) {
		return NetworkProtocol.NetworkMessage.newBuilder().setType(Type.RegistrationDataCheckReqMess).setRegistrationDataCheckReqMessage(
				NetworkProtocol.NetworkMessage.RegistrationDataCheckReqMessage.newBuilder().setRegistrationCheckType(NetworkProtocol.NetworkMessage.RegistrationCheckType.EMAIL).setData(email).build()
		).build();
	}

	/**
	 * Reports which starter option was picked from npcId.
	 */
	public NetworkProtocol.NetworkMessage getStarterSelectionResponseMessage(int npcId, int starterNumber) {
		return NetworkProtocol.NetworkMessage.newBuilder().setType(Type.StarterSelectionResMess).setStarterSelectionResMessage(
				NetworkProtocol.NetworkMessage.StarterSelectionResMessage.newBuilder().setNpcId(npcId).setSelectedStarter(starterNumber).build()
		).build();
	}

	/**
	 * Reports an npc script step completed on the client. The overload below adds the final facing
	 * direction.
	 */
	public NetworkProtocol.NetworkMessage getNpcStepCompletedMessage(int npcId, int stepId) {
		return NetworkProtocol.NetworkMessage.newBuilder().setType(Type.NpcStepExecutedOnClientMess)
				.setNpcStepExecutedOnClientMessage(NetworkProtocol.NetworkMessage.NpcStepExecutedOnClientMessage.newBuilder().setNpcId(npcId).setStepId(stepId).build())
				.build();
	}

	public NetworkProtocol.NetworkMessage getNpcStepCompletedMessage(int npcId, int stepId, Direction facing) {
		return NetworkProtocol.NetworkMessage.newBuilder().setType(Type.NpcStepExecutedOnClientMess)
				.setNpcStepExecutedOnClientMessage(NetworkProtocol.NetworkMessage.NpcStepExecutedOnClientMessage.newBuilder().setNpcId(npcId).setStepId(stepId).setFacing(facing).build())
				.build();
	}

	/**
	 * Shared builder for both public channel-join overloads. The join sub-message is either the
	 * default instance or one that carries a passcode.
	 */
	private static NetworkProtocol.NetworkMessage getChannelJoinRequestMessage(long channelId, ChannelJoinRequestMessage channelJoinRequestMessage) {
		return getBuilder(Type.ChatChannelActionMess)
				.setChatChannelActionMessage(NetworkProtocol.NetworkMessage.ChatChannelActionMessage.newBuilder()
						.setChatChannelActionType(NetworkProtocol.NetworkMessage.ChatChannelActionType.CHANNEL_JOIN)
						.setChannelId(channelId).setChannelJoinRequestMessage(channelJoinRequestMessage)
				)
				.build();
	}

	/**
	 * Reports a move used outside battle by member id and move slot.
	 */
	public NetworkProtocol.NetworkMessage getOutsideBattleMoveUsedMessage(long pokemonId, int slotNum) {
		return NetworkProtocol.NetworkMessage.newBuilder()
				.setType(Type.OutsideBattleMoveUsedMess)
				.setOutsideBattleMoveUsedMessage(NetworkProtocol.NetworkMessage.OutsideBattleMoveUsedMessage.newBuilder()
						.setPokemonId(pokemonId)
						.setSlotNum(slotNum)
						.build()
				)
				.build();
	}

	/**
	 * Converts the member's EV, IV and unassigned-EV maps into a PokemonStats message through
	 * getNetworkPokemonStats.
	 */
	public NetworkProtocol.NetworkMessage.PokemonStats getPokemonStats(OurPokemon pokemon) {
		return getNetworkPokemonStats(pokemon.getStats());
	}

	/**
	 * Asks for the member's unassigned EVs to be refreshed.
	 */
	public NetworkProtocol.NetworkMessage getUnAssignedEvRefreshMessage(long pokemonId) {
		return NetworkProtocol.NetworkMessage.newBuilder().setType(Type.UnAssignedEvRefreshRequestMess)
				.setUnAssignedEvRefreshRequestMessage(NetworkProtocol.NetworkMessage.UnAssignedEvRefreshRequestMessage.newBuilder()
						.setPokemonId(pokemonId).build()
				)
				.build();
	}

	/**
	 * Sends the EVs assigned in this session. toStatMessage turns each map entry into a stat
	 * number and a value.
	 */
	public NetworkProtocol.NetworkMessage getEvAssignRequestMessage(long databaseId, Map<StatType, Integer> assignedEvMapThisSession) {
		return NetworkProtocol.NetworkMessage.newBuilder().setType(Type.UnAssignedEVAssignRequestMess)
				.setUnAssignedEVAssignRequestMessage(NetworkProtocol.NetworkMessage.UnAssignedEVAssignRequestMessage.newBuilder()
						.setPokemonId(databaseId)
						.addAllStatMessage(toStatMessage(assignedEvMapThisSession))
						.build()
				)
				.build();
	}

	/**
	 * isApplySurf selects between two distinct envelope types. Both carry only the direction.
	 */
	public NetworkProtocol.NetworkMessage getSurfChangeRequestMessage(NetworkProtocol.NetworkMessage.Direction direction, boolean isApplySurf) {
		if (isApplySurf) {
			return NetworkProtocol.NetworkMessage.newBuilder().setType(Type.SurfApplyRequestMess)
					.setSurfApplyRequestMessage(NetworkProtocol.NetworkMessage.SurfApplyRequestMessage.newBuilder().setDirection(direction).build())
					.build();
		}

		return NetworkProtocol.NetworkMessage.newBuilder().setType(Type.SurfRemoveRequestMess)
				.setSurfRemoveRequestMessage(NetworkProtocol.NetworkMessage.SurfRemoveRequestMessage.newBuilder().setDirection(direction).build())
				.build();
	}

	/**
	 * buildPartial skips the required-field check that build() performs, so the nested message is
	 * stored even if a required field were unset.
	 */
	public NetworkProtocol.NetworkMessage getOurPlayerUnderBridgeMessage(boolean isUnderBridge) {
		return NetworkProtocol.NetworkMessage.newBuilder().setType(Type.OurPlayerBridgeLayerChangeRequestMess)
				.setOurPlayerBridgeLayerChangeRequestMessage(
						NetworkProtocol.NetworkMessage.OurPlayerBridgeLayerChangeRequestMessage.newBuilder()
								.setIsUnderBridge(isUnderBridge)
								.buildPartial()
				).build();
	}

	/**
	 * Notifies the server that the battle screen closed; there is no payload.
	 */
	public NetworkProtocol.NetworkMessage getBattleScreenClosedMessage() {
		return NetworkProtocol.NetworkMessage.newBuilder().setType(Type.BattleDialogClosedOnClientMessage).build();
	}

	/**
	 * Drops quantity of itemId on the map.
	 */
	public NetworkProtocol.NetworkMessage getItemDropRequestMessage(int itemId, int quantity) {
		return NetworkProtocol.NetworkMessage.newBuilder().setType(Type.ItemDropOnMapRequestMess)
				.setItemDropOnMapRequestMessage(NetworkProtocol.NetworkMessage.ItemDropOnMapRequestMessage.newBuilder()
						.setItemId(itemId)
						.setQuantity(quantity)
						.build()
				).build();
	}

	/**
	 * Uses a field move from the bag by its item id.
	 */
	public NetworkProtocol.NetworkMessage getHMUsedFromBagRequestMessage(int itemId) {
		return NetworkProtocol.NetworkMessage.newBuilder().setType(Type.BagHMUseRequestMess)
				.setBagHMUseRequestMessage(NetworkProtocol.NetworkMessage.BagHMUseRequestMessage.newBuilder()
						.setItemId(itemId)
						.build()
				).build();
	}

	/**
	 * Returns the shared prebuilt fishing-test pass message.
	 */
	public NetworkProtocol.NetworkMessage fishingTestPassMessage() {
		return FISH_TEST_PASS_MESSAGE;
	}

	/**
	 * Turns each map entry into a PokemonStatValue whose stat number is the StatType's ordinal, so
	 * the first declared constant is sent as 0. Reordering StatType therefore changes what is
	 * sent. Entries follow the map's iteration order, an empty map gives an empty list, and a null
	 * value throws when unboxed.
	 */
	private static Iterable<NetworkProtocol.NetworkMessage.PokemonStatValue> toStatMessage(Map<StatType, Integer> stats) {
		List<NetworkProtocol.NetworkMessage.PokemonStatValue> list = new ArrayList<>();
		for (Map.Entry<StatType, Integer> e : stats.entrySet()) {
			NetworkProtocol.NetworkMessage.PokemonStatValue build = NetworkProtocol.NetworkMessage.PokemonStatValue.newBuilder().setStat(e.getValue()).setStatNum(e.getKey().ordinal()).build();
			list.add(build);
		}
		return list;
	}

	/**
	 * Builds EVs, IVs and unassigned EVs from the three maps of one CustomisableEVIVStats. Each
	 * map is encoded by ordinal through getStatMap.
	 */
	private static NetworkProtocol.NetworkMessage.PokemonStats getNetworkPokemonStats(CustomisableEVIVStats stats) {
		return NetworkProtocol.NetworkMessage.PokemonStats.newBuilder()
				.addAllEvs(getStatMap(stats.getEvs()))
				.addAllIvs(getStatMap(stats.getIvs()))
				.addAllUnassignedEvs(getStatMap(stats.getUnallocatedEVs()))
				.build();
	}

	/**
	 * Same encoding as toStatMessage: stat number from ordinal() and value from the map, in
	 * iteration order.
	 */
	private static Iterable<NetworkProtocol.NetworkMessage.PokemonStatValue> getStatMap(Map<StatType, Integer> stat) {
		List<NetworkProtocol.NetworkMessage.PokemonStatValue> list = new ArrayList<>();
		for (Map.Entry<StatType, Integer> entry : stat.entrySet()) {
			NetworkProtocol.NetworkMessage.PokemonStatValue build = NetworkProtocol.NetworkMessage.PokemonStatValue.newBuilder()
					.setStatNum(entry.getKey().ordinal())
					.setStat(entry.getValue()).build();
			list.add(build);
		}
		return list;
	}

	/**
	 * Every NetworkMessage path starts here. The builder comes back with only the type set, and
	 * callers attach one payload and call build().
	 */
	private static NetworkProtocol.NetworkMessage.Builder getBuilder(NetworkProtocol.NetworkMessage.Type type) {
		return NetworkProtocol.NetworkMessage.newBuilder().setType(type);
	}

	/**
	 * V2 counterpart of getBuilder, returning a NetworkMessageV2 builder with only the type set.
	 */
	private static NetworkProtocolV2.NetworkMessageV2.Builder getBuilderV2(NetworkProtocolV2.NetworkMessageV2.Type type) {
		return NetworkProtocolV2.NetworkMessageV2.newBuilder().setType(type);
	}

	/**
	 * Extends the base builder with the target member and UI source. It returns the builder, not a
	 * message, so callers can chain setMoveSlotNumber before build().
	 */
	private static BagItemUseReqMessage.Builder getBagItemUseOnPokemonWithSourceBuilder(int itemId, long pokemonId, BagItemUseSource source, ItemUseUISource uiSource) {
		return getBagItemUseMessageBaseBuilder(itemId, source)
				.setAppliedOnPokemonId(pokemonId)
				.setItemUseUISource(uiSource);
	}

	/**
	 * The minimal bag-use payload: item id and source. Both bag-use overloads build on it.
	 */
	private static BagItemUseReqMessage.Builder getBagItemUseMessageBaseBuilder(int itemId, BagItemUseSource source) {
		return NetworkProtocol.NetworkMessage.BagItemUseReqMessage.newBuilder()
				.setItemId(itemId)
				.setItemUseSource(source);
	}

	/**
	 * Asks for fishing skill data; there is no payload.
	 */
	public NetworkProtocol.NetworkMessage getFishingSkillRequestMessage() {
		return NetworkProtocol.NetworkMessage.newBuilder().setType(Type.FishingSkillRequestMess).build();
	}

	/**
	 * Claims the reward at levelToClaim on the premium or the free track.
	 */
	public NetworkProtocol.NetworkMessage getPassRewardClaimRequest(boolean isPremium, int levelToClaim) {
		return NetworkProtocol.NetworkMessage.newBuilder().setType(Type.GamePassRewardClaimRequestMess)
				.setGamePassRewardClaimRequestMessage(
						NetworkProtocol.NetworkMessage.GamePassRewardClaimRequestMessage.newBuilder()
								.setIsPremium(isPremium).setLevel(levelToClaim).build()
				).build();
	}

	/**
	 * Changes the crew logo through a LOGO_CHANGE crew action.
	 */
	public NetworkProtocol.NetworkMessage getCrewLogoChangeRequestMessage(int logoId) {
		return NetworkProtocol.NetworkMessage.newBuilder().setType(Type.Crew_Action_Mess)
				.setCrewActionMessage(NetworkProtocol.NetworkMessage.CrewActionMessage.newBuilder()
						.setLogoId(logoId)
						.setCrewActionType(NetworkProtocol.NetworkMessage.CrewActionType.LOGO_CHANGE)
						.build())
				.build();
	}

	/**
	 * Plays emote emoteId from pack packId.
	 */
	public NetworkProtocol.NetworkMessage getEmoteRequestMessage(int emoteId, int packId) {
		return NetworkProtocol.NetworkMessage.newBuilder().setType(Type.EmotePlayerRequestMess)
				.setEmoteRequestMessage(NetworkProtocol.NetworkMessage.EmoteRequestMessage.newBuilder()
						.setEmoteId(emoteId)
						.setPackId(packId)
						.build()
				).build();
	}

	/**
	 * The getters from here to getCwTravelRequestMessage each return a cached, payload-free
	 * constant.
	 */
	public NetworkProtocol.NetworkMessage getInProgressCrewWarsStatsRequestMessage() {
		return CREW_WARS_STATS_REQUEST_MESSAGE;
	}

	public NetworkProtocol.NetworkMessage getVSSeekerDataViewMessage() {
		return VS_SEEKER_VIEW_REQUEST_MESSAGE;
	}

	public NetworkProtocol.NetworkMessage getDynamaxInvasionRequestMessage() {
		return DYNAMAX_LEADERBOARD_REQUEST_MESSAGE;
	}

	public NetworkProtocol.NetworkMessage getVsSeekerUseRequestMessage() {
		return VS_SEEKER_ACTIVATE_REQUEST_MESSAGE;
	}

	public NetworkProtocol.NetworkMessage getDailyObjectiveDetailsRequestMessage() {
		return DAILY_OBJECTIVE_DETAILS_REQUEST_MESSAGE;
	}

	public NetworkProtocol.NetworkMessage getRadarInfoRequestMessage() {
		return BLAZE_RADAR_INFO_REQUET_MESSAGE;
	}

	public NetworkProtocol.NetworkMessage getCwTravelRequestMessage() {
		return CW_FAST_TRAVEL_REQUEST_MESSAGE;
	}

	/**
	 * Not cached, because each ping carries the wall-clock time, in epoch milliseconds, read at
	 * the moment it is built.
	 */
	public NetworkProtocol.NetworkMessage getPingMessage() {
		return NetworkProtocol.NetworkMessage.newBuilder().setType(Type.PingTestMess)
				.setPingTestMessage(NetworkProtocol.NetworkMessage.PingTestMessage.newBuilder().setRequestMillis(System.currentTimeMillis()).build()).build();
	}

	/**
	 * Same instance as the public FISHING_LEADER_BOARD_UPDATE_REQUEST_MESSAGE constant.
	 */
	public NetworkProtocol.NetworkMessage getFishingLeaderBoardUpdateRequestMessage() {
		return FISHING_LEADER_BOARD_UPDATE_REQUEST_MESSAGE;
	}

	public NetworkProtocol.NetworkMessage getBugLeaderBoardUpdateRequestMessage() {
		return BUG_LEADER_BOARD_UPDATE_REQUEST_MESSAGE;
	}

	/**
	 * Reports the given program names; the list is copied in order.
	 */
	public NetworkProtocol.NetworkMessage getCheatProgramFoundMessage(List<String> cheatPrograms) {
		return NetworkProtocol.NetworkMessage.newBuilder().setType(Type.CheatScanNotificationMess)
				.setCheatScanNotificationMessage(
						NetworkProtocol.NetworkMessage.CheatScanNotificationMessage.newBuilder()
								.addAllCheatPrograms(cheatPrograms)
								.build()
				).build();
	}

	/**
	 * Reports a captcha attempt: elapsed time, number of tries, captcha type and per-key counts
	 * from getAllKeyStrokes.
	 */
	public NetworkProtocol.NetworkMessage getCaptchaResponseInfoMessage(long totalMillis, int totalTries, NetworkProtocol.NetworkMessage.CaptchaType captchaType, Map<String, MutableInt> keystrokes) {
		return NetworkProtocol.NetworkMessage.newBuilder().setType(Type.CaptchaTrialInfoMess)
				.setCaptchaResponseInfoMessage(NetworkProtocol.NetworkMessage.CaptchaResponseInfoMessage.newBuilder()
						.setTimeTakenInMillis(totalMillis)
						.setTrials(totalTries)
						.setCaptchaType(captchaType)
						.addAllKeystrokes(getAllKeyStrokes(keystrokes))
						.build()
				).build();
	}

	/**
	 * Manual variant: the type is always MANUAL, and moderatorId goes into modToTrigger.
	 */
	public NetworkProtocol.NetworkMessage getManualCaptchaResponseInfoMessage(long totalMillis, int totalTries, long moderatorId, Map<String, MutableInt> keystrokes) {
		return NetworkProtocol.NetworkMessage.newBuilder().setType(Type.CaptchaTrialInfoMess)
				.setCaptchaResponseInfoMessage(NetworkProtocol.NetworkMessage.CaptchaResponseInfoMessage.newBuilder()
						.setTimeTakenInMillis(totalMillis)
						.setTrials(totalTries)
						.setCaptchaType(NetworkProtocol.NetworkMessage.CaptchaType.MANUAL)
						.setModToTrigger(moderatorId)
						.addAllKeystrokes(getAllKeyStrokes(keystrokes))
						.build()
				).build();
	}

	/**
	 * One entry per map key, holding the key code and its current count. For example, {"A": 3,
	 * "B": 1} gives two entries, A with counter 3 and B with counter 1. The list is pre-sized to
	 * the map size, and the counts are read when this runs.
	 */
	private Iterable<NetworkProtocol.NetworkMessage.KeystrokesAfterCaptchaInfo> getAllKeyStrokes(Map<String, MutableInt> keystrokes) {
		List<NetworkProtocol.NetworkMessage.KeystrokesAfterCaptchaInfo> keystrokesMessage = new ArrayList<>(keystrokes.size());
		for (Map.Entry<String, MutableInt> entry : keystrokes.entrySet()) {
			keystrokesMessage.add(NetworkProtocol.NetworkMessage.KeystrokesAfterCaptchaInfo.newBuilder().setKeycode(entry.getKey()).setCounter(entry.getValue().getValue()).build());
		}
		return keystrokesMessage;
	}

	/**
	 * Accepts or declines the offered IV reset options.
	 */
	public NetworkProtocol.NetworkMessage getIVResetRequestOptionsDecisionMessage(boolean accepted) {
		return NetworkProtocol.NetworkMessage.newBuilder()
				.setType(Type.IVResetRequestOptionsDecisionMess)
				.setIVResetRequestOptionsDecisionMessage(NetworkProtocol.NetworkMessage.IVResetRequestOptionsDecisionMessage.newBuilder()
						.setAccepted(accepted)
						.build()).build();
	}

	/**
	 * IV item use on one member and stat. statType is a raw int chosen by the caller.
	 */
	public NetworkProtocol.NetworkMessage getIVPotionUseRequestMessage(long databaseId, int statType, int itemId) {
		return NetworkProtocol.NetworkMessage.newBuilder()
				.setType(Type.IVItemUseRequestMess)
				.setIVItemUseRequestMessage(NetworkProtocol.NetworkMessage.IVItemUseRequestMessage.newBuilder()
					.setPokemonDatabaseId(databaseId)
					.setStatType(statType)
					.setItemId(itemId)
					.build())
				.build();
	}

	/**
	 * Uses the same type and fields as getIVPotionUseRequestMessage. Which item is applied is
	 * carried by itemId alone.
	 */
	public NetworkProtocol.NetworkMessage getIVToxinUseRequestMessage(long databaseId, int statType, int itemId) {
		return NetworkProtocol.NetworkMessage.newBuilder()
				.setType(Type.IVItemUseRequestMess)
				.setIVItemUseRequestMessage(NetworkProtocol.NetworkMessage.IVItemUseRequestMessage.newBuilder()
						.setPokemonDatabaseId(databaseId)
						.setStatType(statType)
						.setItemId(itemId)
						.build())
				.build();
	}

	/**
	 * Offers the member pokemonId to an npc exchange, with selected set to true.
	 */
	public NetworkProtocol.NetworkMessage getNpcPokemonExchangeSelectResponseMessage(long pokemonId, int npcId, int mapId) {
		return NetworkProtocol.NetworkMessage.newBuilder()
				.setType(Type.NpcPokemonExchangeSelectResponseMess)
				.setNpcPokemonExchangeSelectResponseMessage(NetworkProtocol.NetworkMessage.NpcPokemonExchangeSelectResponseMessage.newBuilder()
						.setNpcId(npcId)
						.setSelectedPokemon(pokemonId)
						.setMapId(mapId)
						.setSelected(true)
						.build())
				.build();
	}

	/**
	 * Declines the exchange: selected is false and no member id is set.
	 */
	public NetworkProtocol.NetworkMessage getNpcPokemonExchangeSelectResponseMessageWithNoSelection(int npcId, int mapId) {
		return NetworkProtocol.NetworkMessage.newBuilder()
				.setType(Type.NpcPokemonExchangeSelectResponseMess)
				.setNpcPokemonExchangeSelectResponseMessage(NetworkProtocol.NetworkMessage.NpcPokemonExchangeSelectResponseMessage.newBuilder()
						.setSelected(false)
						.setNpcId(npcId)
						.setMapId(mapId)
						.build())
				.build();
	}

	/**
	 * Toggles whether other players are shown. It carries no on/off value, only the type.
	 */
	public NetworkProtocol.NetworkMessage getToggleHideOtherPlayersOnMap() {
		return NetworkProtocol.NetworkMessage.newBuilder()
				.setType(Type.EnableDisablePlayerRequestMess)
				.build();
	}

	/**
	 * Each of these three timer messages has its own envelope and payload type but carries only
	 * the battle id.
	 */
	public NetworkProtocol.NetworkMessage getClientDisconnectRequestDueToEntireBattleTimerDebugMessage(long battleId) {
		return getBuilder(Type.BattleDisconnectDueToTimerMessDueToEntireBattle)
				.setBattleDisconnectDueToTimerMessDueToEntireBattleRequestMessage(
						NetworkProtocol.NetworkMessage.BattleDisconnectDueToTimerMessDueToEntireBattleRequestMessage.newBuilder()
						.setBattleId(battleId)
						.build())
				.build();
	}

	public NetworkProtocol.NetworkMessage getClientDisconnectedDueToMoveSelectTimerDebugMessage(long battleId) {
		return getBuilder(Type.BattleDisconnectDueToTimerMessDueToMoveSwitch)
				.setBattleDisconnectDueToTimerMessDueToMoveSwitchRequestMessage(
						NetworkProtocol.NetworkMessage.BattleDisconnectDueToTimerMessDueToMoveSwitchRequestMessage.newBuilder()
								.setBattleId(battleId)
								.build())
				.build();
	}

	public NetworkProtocol.NetworkMessage getClientDisconnectRequestDueToPokeSwitchTimerDebugMessage(long battleId) {
		return getBuilder(Type.BattleDisconnectDueToTimerMessDueToPokeFaint)
				.setBattleDisconnectDueToTimerDueToPokeFaintRequestMessage(
						NetworkProtocol.NetworkMessage.BattleDisconnectDueToTimerDueToPokeFaintRequestMessage.newBuilder()
								.setBattleId(battleId)
								.build())
				.build();
	}

	public NetworkProtocol.NetworkMessage getLuckProtectionDataRequestMessage() {
		return LUCK_PROTECTION_DATA_REQUEST_MESSAGE;
	}

	public NetworkProtocol.NetworkMessage getRoamingPokemonViewRequestMessage() {
		return ROAMING_POKEMON_VIEW_REQUEST_MESSAGE;
	}

	public NetworkProtocol.NetworkMessage getBattleTowerLeaderboardRequestMessage() {
		return BATTLE_TOWER_LEADERBOARD_REQUEST_MESSAGE;
	}

	/**
	 * Sends only the V2 type, with no payload field set.
	 */
	public NetworkProtocolV2.NetworkMessageV2 getRepelStepsLeftRequestMessage() {
		return NetworkProtocolV2.NetworkMessageV2
				.newBuilder()
				.setType(NetworkProtocolV2.NetworkMessageV2.Type.RepelStepsLeftRequestMess).build();
	}

	/**
	 * Sets an empty payload explicitly, so the payload field is present, unlike
	 * getRepelStepsLeftRequestMessage, which sends the type alone.
	 */
	public NetworkProtocolV2.NetworkMessageV2 getShinyTrackerDataRequestMessage() {
		return NetworkProtocolV2.NetworkMessageV2.newBuilder().setType(NetworkProtocolV2.NetworkMessageV2.Type.ShinyTrackerDataRequestMess)
				.setShinyTrackerDataRequestMessage(
						ShinyTrackerDataRequestMessage.newBuilder()
								.build()
				).build();
	}

	/**
	 * Asks for rechallengeable npcs in one category.
	 */
	public NetworkProtocolV2.NetworkMessageV2 getRechallengeableNpcViewMessage(NpcCategory category) {
		return NetworkProtocolV2.NetworkMessageV2.newBuilder().setType(NetworkProtocolV2.NetworkMessageV2.Type.RechallengeableNpcViewRequestMess)
				.setRechallengeableNpcViewRequestMessage(
						RechallengeableNpcViewRequestMessage.newBuilder()
								.setCategory(category)
								.build()
				).build();
	}

	public NetworkProtocolV2.NetworkMessageV2 getBattleFrontierViewRequestMessage() {
		return NetworkProtocolV2.NetworkMessageV2.newBuilder().setType(NetworkProtocolV2.NetworkMessageV2.Type.BattleFrontierViewRequestMess)
				.setBattleFrontierViewRequestMessage(
						BattleFrontierViewRequestMessage.newBuilder()
								.build()
				).build();
	}

	public NetworkProtocolV2.NetworkMessageV2 getBattleTowerViewRequestMessage() {
		return NetworkProtocolV2.NetworkMessageV2.newBuilder().setType(NetworkProtocolV2.NetworkMessageV2.Type.BattleTowerViewRequestMess)
				.setBattleTowerViewRequestMessage(
						BattleTowerViewRequestMessage.newBuilder()
								.build()
				).build();
	}

	/**
	 * Tier and date range are sent through their getId() values.
	 */
	public NetworkProtocol.NetworkMessage getLadderLeaderboardRequestMessage(BattleTier selectBattleTierForLeaderboard, LadderDateRange dateRange) {
		return NetworkProtocol.NetworkMessage.newBuilder().setType(Type.LadderLeaderboardRequestMess)
				.setLadderLeaderboardRequestMessage(
						NetworkProtocol.NetworkMessage.LadderLeaderboardRequestMessage.newBuilder()
								.setTierId(selectBattleTierForLeaderboard.getId())
								.setDateRangeId(dateRange.getId())
								.build()
				).build();
	}

	/**
	 * ignoreFilters is written to the ignoreItems field; searchTerm must be non-null.
	 */
	public NetworkProtocol.NetworkMessage getCompetitivePokemonUsageDataRequestMessage(PvpBattleType pvpBattleType, boolean ignoreFilters, String searchTerm, int tierId) {
		return NetworkProtocol.NetworkMessage.newBuilder().setType(Type.CompetitivePokemonUsageDataRequestMess)
				.setCompetitivePokemonUsageDataRequestMessage(
						NetworkProtocol.NetworkMessage.CompetitivePokemonUsageDataRequestMessage.newBuilder()
								.setPvpBattleType(pvpBattleType)
								.setIgnoreItems(ignoreFilters)
								.setNameToSearch(searchTerm)
								.setTierId(tierId)
								.build()
				).build();
	}

	/**
	 * Asks to leave the ranked queue; there is no payload.
	 */
	public NetworkProtocol.NetworkMessage getLadderTryToCancelRequestMessage() {
		return NetworkProtocol.NetworkMessage.newBuilder().setType(Type.CancelRankedQueueRequestMess).build();
	}

	/**
	 * Battle history for one battle type and one tier, with the tier sent by getId().
	 */
	public NetworkProtocol.NetworkMessage getBattleHistoryRequestMessage(PvpBattleType selectedBattleTypeForBattleHistory, BattleTier selectedTierForBattleHistory) {
		return NetworkProtocol.NetworkMessage.newBuilder()
				.setType(Type.BattleHistoryRequestMess)
				.setBattleHistoryRequestMessage(NetworkProtocol.NetworkMessage.BattleHistoryRequestMessage.newBuilder()
						.setTierId(selectedTierForBattleHistory.getId())
						.setPvpBattleType(selectedBattleTypeForBattleHistory)
					.build()
				)
				.build();
	}

	public NetworkProtocol.NetworkMessage getLadderPlayerRewardDataRequestMessage() {
		return NetworkProtocol.NetworkMessage.newBuilder().setType(Type.LadderRewardDataRequestMess).build();
	}

	/**
	 * Like the bridge message, the payload uses buildPartial, so the required-field check is
	 * skipped.
	 */
	public NetworkProtocol.NetworkMessage getCasinoRollMessage(int buttonId) {
		return NetworkProtocol.NetworkMessage.newBuilder().setType(Type.CasinoRollRequestMess)
				.setCasinoRollRequestMessage(
						NetworkProtocol.NetworkMessage.CasinoRollRequestMessage.newBuilder()
								.setMultiplierButtonNumber(buttonId)
								.buildPartial()
				).build();
	}

	/**
	 * Resets the skill points of one member.
	 */
	public NetworkProtocol.NetworkMessage getPokemonSkillPointResetRequestMessage(long databaseId) {
		return NetworkProtocol.NetworkMessage.newBuilder()
				.setType(Type.PokemonResetRequestMess)
				.setPokemonResetRequestMessage(NetworkProtocol.NetworkMessage.PokemonResetRequestMessage.newBuilder()
						.setPokemonDatabaseId(databaseId)
						.build())
				.build();
	}

	/**
	 * Upgrades one skill tree branch of a member.
	 */
	public NetworkProtocol.NetworkMessage getPokemonSkillUpgradeRequestMessage(long databaseId, PokemonSkillTreeType type) {
		return NetworkProtocol.NetworkMessage.newBuilder().setType(Type.PokemonSkillUpgradeRequestMess)
				.setPokemonSkillUpgradeRequestMessage(NetworkProtocol.NetworkMessage.PokemonSkillUpgradeRequestMessage.newBuilder()
						.setType(type)
						.setPokemonDatabaseId(databaseId)
						.build())
				.build();
	}

	/**
	 * Puts movebankMove into move slot slot of the member.
	 */
	public NetworkProtocol.NetworkMessage getMoveBankMoveLearnRequestMessage(long databaseId, String movebankMove, int slot) {
		return NetworkProtocol.NetworkMessage.newBuilder().setType(Type.PokemonMoveUpdateViaMoveBankRequestMess)
				.setPokemonMoveUpdateViaMoveBankRequestMessage(NetworkProtocol.NetworkMessage.PokemonMoveUpdateViaMoveBankRequestMessage.newBuilder()
						.setPokemonDatabaseId(databaseId)
						.setMovebankMoveName(movebankMove)
						.setMoveSlotNumber(slot)
						.build())
				.build();
	}

	/**
	 * Chooses between two payload-free types, on or off.
	 */
	public NetworkProtocol.NetworkMessage getToggleFollowSpriteMessage(boolean showFollowSprite) {
		if (showFollowSprite)
			return getBuilder(Type.ShowFollowPokemonOn)
					.build();
		else return getBuilder(Type.ShowFollowPokemonOff)
				.build();
	}

	/**
	 * Swarm cancel and reset both take only a region id, under different types.
	 */
	public NetworkProtocol.NetworkMessage getSwarmCancellationRequestMessage(int regionId) {
		return getBuilder(Type.SwarmCancelRequestMess)
				.setSwarmCancelRequestMessage(NetworkProtocol.NetworkMessage.SwarmCancelRequestMessage.newBuilder()
						.setRegionId(regionId)
						.build()).build();
	}

	public NetworkProtocol.NetworkMessage getSwarmResetRequestMessage(int regionId) {
		return getBuilder(Type.SwarmResetRequestMess)
				.setSwarmResetRequestMessage(NetworkProtocol.NetworkMessage.SwarmResetRequestMessage.newBuilder()
						.setRegionId(regionId)
						.build()).build();
	}

	/**
	 * Paperdoll and mount downloads share AssetDownloadRequestMess. They differ in asset type, and
	 * the ids follow the Set's iteration order.
	 */
	public NetworkProtocol.NetworkMessage getPaperdollDownloadRequestMessage(Set<Integer> paperdolls) {
		return getBuilder(Type.AssetDownloadRequestMess)
				.setAssetDownloadRequestMessage(NetworkProtocol.NetworkMessage.AssetDownloadRequestMessage.newBuilder()
						.addAllAssetId(paperdolls)
						.setAssetType(NetworkProtocol.NetworkMessage.AssetType.ASSET_PAPERDOLL)
						.build()).build();
	}

	public NetworkProtocol.NetworkMessage getMountDownloadRequestMessage(Set<Integer> mounts) {
		return getBuilder(Type.AssetDownloadRequestMess)
				.setAssetDownloadRequestMessage(NetworkProtocol.NetworkMessage.AssetDownloadRequestMessage.newBuilder()
						.addAllAssetId(mounts)
						.setAssetType(NetworkProtocol.NetworkMessage.AssetType.ASSET_MOUNT)
						.build()).build();
	}

	/**
	 * Reports the option picked in an npc select dialog.
	 */
	public NetworkProtocol.NetworkMessage getSelectOptionResponseMessage(int selectedOptionId, int npcMapId, int npcId) {
		return getBuilder(Type.SelectOptionResponseMess)
				.setSelectOptionResponseMessage(NetworkProtocol.NetworkMessage.SelectOptionResponseMessage.newBuilder()
						.setSelectedOptionId(selectedOptionId)
						.setNpcMapId(npcMapId)
						.setNpcId(npcId)
						.build())
				.build();
	}

	/**
	 * Cancellation sends the same type without selectedOptionId, so that field keeps its default.
	 */
	public NetworkProtocol.NetworkMessage getSelectOptionCancelledResponseMessage(int npcMapId, int npcId) {
		return getBuilder(Type.SelectOptionResponseMess)
				.setSelectOptionResponseMessage(NetworkProtocol.NetworkMessage.SelectOptionResponseMessage.newBuilder()
						.setNpcMapId(npcMapId)
						.setNpcId(npcId)
						.build())
				.build();
	}

	/**
	 * Wraps the single pokedex number in a one-element list, because the asset field is repeated.
	 */
	public NetworkProtocol.NetworkMessage getPokemonStaticSpriteDownloadRequestMessage(int pokedexNumber) {
		return getBuilder(Type.AssetDownloadRequestMess)
				.setAssetDownloadRequestMessage(NetworkProtocol.NetworkMessage.AssetDownloadRequestMessage.newBuilder()
						.addAllAssetId(Arrays.asList(pokedexNumber))
						.setAssetType(NetworkProtocol.NetworkMessage.AssetType.ASSET_STATIC_POKEMON_SPRITE)
						.build())
				.build();
	}

	/**
	 * Asks for mining data; there is no payload.
	 */
	public NetworkProtocol.NetworkMessage getMinerInfoRequestMessage() {
		return getBuilder(Type.MiningDataInfoRequestMess)
				.build();
	}

	/**
	 * Equips the pickaxe item itemId.
	 */
	public NetworkProtocol.NetworkMessage getPickaxeChangeRequestMessage(int itemId) {
		return getBuilder(Type.PickAxeChangeRequestMess)
				.setPickaxeChangeRequestMessage(NetworkProtocol.NetworkMessage.PickaxeChangeRequestMessage.newBuilder()
						.setPickaxeItemId(itemId)
						.build())
				.build();
	}

	/**
	 * Equips a fishing rod by item id, as a V2 message.
	 */
	public NetworkProtocolV2.NetworkMessageV2 getFishingRodChangeRequestMessage(int fishingRodItemId) {
		return NetworkProtocolV2.NetworkMessageV2
				.newBuilder()
				.setType(NetworkProtocolV2.NetworkMessageV2.Type.FishingRodChangeRequestMess)
				.setFishingRodChangeRequestMessage(NetworkProtocolV2.NetworkMessageV2.FishingRodChangeRequestMessage.newBuilder()
						.setFishingRodItemId(fishingRodItemId)
						.build())
				.build();
	}

	/**
	 * Equips fishing bait by item id.
	 */
	public NetworkProtocolV2.NetworkMessageV2 getFishingBaitChangeRequestMessage(int fishingBaitItemId) {
		return NetworkProtocolV2.NetworkMessageV2
				.newBuilder()
				.setType(NetworkProtocolV2.NetworkMessageV2.Type.FishingBaitChangeRequestMess)
				.setFishingBaitChangeRequestMessage(NetworkProtocolV2.NetworkMessageV2.FishingBaitChangeRequestMessage.newBuilder()
						.setFishingBaitItemId(fishingBaitItemId)
						.build())
				.build();
	}

	/**
	 * Turns fishing automation on or off; the flag is written explicitly either way.
	 */
	public NetworkProtocolV2.NetworkMessageV2 getFishingAutomationToggleRequest(boolean enableAutomation) {
		return NetworkProtocolV2.NetworkMessageV2
				.newBuilder()
				.setType(NetworkProtocolV2.NetworkMessageV2.Type.FishingAutomationToggleRequestMess)
				.setFishingAutomationToggleRequest(NetworkProtocolV2.NetworkMessageV2.FishingAutomationToggleRequest.newBuilder()
						.setEnableAutomation(enableAutomation)
						.build())
				.build();
	}

	/**
	 * Cancels fishing with a type-only V2 message.
	 */
	public NetworkProtocolV2.NetworkMessageV2 getFishingCancelMessage() {
		return NetworkProtocolV2.NetworkMessageV2.newBuilder()
				.setType(NetworkProtocolV2.NetworkMessageV2.Type.FishingCancelMess).build();
	}

	/**
	 * Applies a fishing module item.
	 */
	public NetworkProtocolV2.NetworkMessageV2 getFishingModuleApplyRequestMessage(int moduleItemId) {
		return NetworkProtocolV2.NetworkMessageV2
				.newBuilder()
				.setType(NetworkProtocolV2.NetworkMessageV2.Type.FishingModuleApplyRequestMess)
				.setFishingModuleApplyRequestMessage(NetworkProtocolV2.NetworkMessageV2.FishingModuleApplyRequestMessage.newBuilder().setModuleItemId(moduleItemId).build())
				.build();
	}

	/**
	 * The next three share one request type and differ in mode. The edit mode also carries teamId.
	 */
	public NetworkProtocol.NetworkMessage getBoxPokemonForPVPTeamAddMessage(int boxNum) {
		return getBuilder(Type.GetAllBoxPokemonsForPVPTeamRequestMess)
				.setGetAllBoxPokemonsForPVPTeamRequestMessage(NetworkProtocol.NetworkMessage.GetAllBoxPokemonsForPVPTeamRequestMessage.newBuilder()
						.setBoxNumber(boxNum)
						.setMode(NetworkProtocol.NetworkMessage.GetAllBoxPokemonForPVPTeamMode.GetAllBoxPokemonForPVPTeamAdd)
						.build())
				.build();
	}

	public NetworkProtocol.NetworkMessage getBoxPokemonForPVPTeamMessage(int boxNum) {
		return getBuilder(Type.GetAllBoxPokemonsForPVPTeamRequestMess)
				.setGetAllBoxPokemonsForPVPTeamRequestMessage(NetworkProtocol.NetworkMessage.GetAllBoxPokemonsForPVPTeamRequestMessage.newBuilder()
						.setBoxNumber(boxNum)
						.setMode(NetworkProtocol.NetworkMessage.GetAllBoxPokemonForPVPTeamMode.GetAllBoxPokemonForPVPTeamNextPrevious)
						.build())
				.build();
	}

	public NetworkProtocol.NetworkMessage getAllBoxPokemonForPVPTeamEditMessage(int boxNum, long teamId) {
		return getBuilder(Type.GetAllBoxPokemonsForPVPTeamRequestMess)
				.setGetAllBoxPokemonsForPVPTeamRequestMessage(NetworkProtocol.NetworkMessage.GetAllBoxPokemonsForPVPTeamRequestMessage.newBuilder()
						.setBoxNumber(boxNum)
						.setTeamId(teamId)
						.setMode(NetworkProtocol.NetworkMessage.GetAllBoxPokemonForPVPTeamMode.GetAllBoxPokemonForPVPTeamEdit)
						.build())
				.build();
	}

	/**
	 * Deletes a saved PvP team by id.
	 */
	public NetworkProtocol.NetworkMessage getDeleteTeamHandleRequestMessage(long teamId) {
		return getBuilder(Type.DeletePVPTeamRequestMess)
				.setDeletePVPTeamRequestMessage(NetworkProtocol.NetworkMessage.DeletePVPTeamRequestMessage.newBuilder()
						.setTeamId(teamId)
						.build())
				.build();
	}

	/**
	 * Sets pickaxe skin pickaxeSkinId through CHANGE_SKIN. getPickaxeSkinSetToDefaultMessage uses
	 * SET_TO_DEFAULT with no id.
	 */
	public NetworkProtocol.NetworkMessage getPickaxeSkinChangeRequestMessage(int pickaxeSkinId) {
		return getBuilder(Type.PickAxeSkinChangeRequestMess)
				.setPickaxeSkinChangeRequestMessage(NetworkProtocol.NetworkMessage.PickaxeSkinChangeRequestMessage.newBuilder()
						.setType(NetworkProtocol.NetworkMessage.PickaxeSkinChangeRequestType.CHANGE_SKIN)
						.setPickaxeSkinId(pickaxeSkinId)
						.build())
				.build();
	}

	/**
	 * Asks for all saved PvP teams; there is no payload.
	 */
	public NetworkProtocol.NetworkMessage getGetAllPVPTeamDataRequestMessage() {
		return NetworkProtocol.NetworkMessage.newBuilder().setType(Type.GetAllPVPTeamDataRequestMess)
				.build();
	}

	/**
	 * libGDX Array is Iterable, so addAllPokemonIds copies the entries in array order. The tier is
	 * sent by getId().
	 */
	public NetworkProtocol.NetworkMessage getSavePVPTeamRequestMessage(String teamName,
	                                                                   Array<NetworkProtocol.NetworkMessage.PVPTeamPokemonWithBoxNumber> pokemonIDs,
	                                                                   BattleTier battleTier
	) {
		return NetworkProtocol.NetworkMessage.newBuilder().setType(Type.SavePVPTeamRequestMess)
				.setSavePVPTeamRequestMessage(NetworkProtocol.NetworkMessage.SavePVPTeamRequestMessage.newBuilder()
						.setName(teamName)
						.addAllPokemonIds(pokemonIDs)
						.setTierId(battleTier.getId())
						.build())
				.build();
	}

	/**
	 * Same payload as saving a new team, plus teamId, under its own edit type.
	 */
	public NetworkProtocol.NetworkMessage getEditPVPTeamSaveRequestMessage(String teamName,
	                                                                       Array<NetworkProtocol.NetworkMessage.PVPTeamPokemonWithBoxNumber> pokemonIDs,
	                                                                       BattleTier battleTier,
	                                                                       long teamId) {
		return NetworkProtocol.NetworkMessage.newBuilder().setType(Type.EditPVPTeamRequestMess)
				.setEditPVPTeamRequestMessage(NetworkProtocol.NetworkMessage.EditPVPTeamRequestMessage.newBuilder()
						.setName(teamName)
						.addAllPokemonIds(pokemonIDs)
						.setTierId(battleTier.getId())
						.setTeamId(teamId)
						.build())
				.build();
	}

	public NetworkProtocol.NetworkMessage getPickaxeSkinSetToDefaultMessage() {
		return getBuilder(Type.PickAxeSkinChangeRequestMess)
				.setPickaxeSkinChangeRequestMessage(NetworkProtocol.NetworkMessage.PickaxeSkinChangeRequestMessage.newBuilder()
						.setType(NetworkProtocol.NetworkMessage.PickaxeSkinChangeRequestType.SET_TO_DEFAULT)
						.build())
				.build();
	}

	/**
	 * Asks for the PvP teams offered in the ladder dialog.
	 */
	public NetworkProtocol.NetworkMessage getLadderPVPTeamsRequestMessage() {
		return getBuilder(Type.LadderDialogGetPVPTeamForSelectRequestMess).build();
	}

	/**
	 * Releases a member straight from chat by id and box number.
	 */
	public NetworkProtocol.NetworkMessage getChatQuickReleasePokemonRequestMessage(long pokemonId, int boxNumber) {
		return getBuilder(Type.PokemonReleaseRequestDirectlyFromChatMess)
				.setPokemonReleaseRequestDirectlyFromChatMessage(NetworkProtocol.NetworkMessage.PokemonReleaseRequestDirectlyFromChatMessage
						.newBuilder()
						.setBoxNumber(boxNumber)
						.setPokemonId(pokemonId)
						.build())
				.build();
	}

	public NetworkProtocol.NetworkMessage getGamePassResetRequestMessage() {
		return getBuilder(Type.GamePassResetRequestMess).build();
	}

	/**
	 * Sends the current game locale key, read from LocaleService when the message is built.
	 */
	public NetworkProtocol.NetworkMessage getCommunityGoalDataRequestMessage() {
		return getBuilder(Type.CommunityGoalDataRequestMess)
				.setCommunityGoalDataRequestMessage(NetworkProtocol.NetworkMessage.CommunityGoalDataRequestMessage.newBuilder()
						.setLocale(LocaleService.getGameLocaleKey())
						.build())
				.build();
	}

	/**
	 * Requests a member's details for the moderator view.
	 */
	public NetworkProtocol.NetworkMessage getPokemonDetailsForModeratorViewRequestMessage(long pokemonId) {
		return getBuilder(Type.ModeratorPokemonViewRequestMess)
				.setModeratorPokemonViewRequestMessage(NetworkProtocol.NetworkMessage.ModeratorPokemonViewRequestMessage.newBuilder()
						.setPokemonId(pokemonId)
						.build())
				.build();
	}

	/**
	 * Asks what is banned in one tier, identified by getId().
	 */
	public NetworkProtocolV2.NetworkMessageV2 getBannedDataForTierRequestMessage(BattleTier battleTier) {
		return getBuilderV2(NetworkProtocolV2.NetworkMessageV2.Type.BannedDataForTierRequestMess)
				.setBannedDataForTierRequestMessage(NetworkProtocolV2.NetworkMessageV2.BannedDataForTierRequestMessage.newBuilder()
						.setTierId(battleTier.getId())
						.build())
				.build();
	}

	/**
	 * Both this and the next method are type-only V2 messages.
	 */
	public NetworkProtocolV2.NetworkMessageV2 getMapExpeditionButtonPressedMessage() {
		return getBuilderV2(NetworkProtocolV2.NetworkMessageV2.Type.MapExpeditionButtonPressedMess).build();
	}

	public NetworkProtocolV2.NetworkMessageV2 getPartyDialogueOpenRequestMessage() {
		return getBuilderV2(NetworkProtocolV2.NetworkMessageV2.Type.PlayerPartyDialogOpenRequestMess).build();
	}

	/**
	 * Creates a player party named name.
	 */
	public NetworkProtocolV2.NetworkMessageV2 getCreatePlayerPartyRequestMessage(String name) {
		return getBuilderV2(NetworkProtocolV2.NetworkMessageV2.Type.PartyCreateRequestMess)
				.setPartyCreateRequestMessage(PartyCreateRequestMessage.newBuilder()
						.setName(name)
						.build())
				.build();
	}

	/**
	 * Invites by username or id text.
	 */
	public NetworkProtocolV2.NetworkMessageV2 getPlayerPartyInviteMessage(String usernameOrId) {
		return getBuilderV2(NetworkProtocolV2.NetworkMessageV2.Type.PartyInviteRequestMess)
				.setPartyInviteRequestMessage(PartyInviteRequestMessage.newBuilder()
						.setUsernameOrId(usernameOrId)
						.build())
				.build();
	}

	/**
	 * Party action without a target. The overload below adds memberId.
	 */
	public NetworkProtocolV2.NetworkMessageV2 getPartyActionMessage(PartyAction action) {
		return getBuilderV2(NetworkProtocolV2.NetworkMessageV2.Type.PartyActionMess)
				.setPartyActionMessage(PartyActionMessage.newBuilder()
						.setAction(action)
						.build())
				.build();
	}

	public NetworkProtocolV2.NetworkMessageV2 getPartyActionMessage(PartyAction action, long memberId) {
		return getBuilderV2(NetworkProtocolV2.NetworkMessageV2.Type.PartyActionMess)
				.setPartyActionMessage(PartyActionMessage.newBuilder()
						.setAction(action)
						.setMemberId(memberId)
						.build())
				.build();
	}

	/**
	 * Declared as MessageLite, but it returns a NetworkMessageV2 built through getBuilderV2; the
	 * same holds for the map expedition methods below.
	 */
	public MessageLite getPartyInviteResponseMessage(boolean accepted, long partyId) {
		return getBuilderV2(NetworkProtocolV2.NetworkMessageV2.Type.InvitedToPartyResponseMess)
				.setInvitedToPartyResponseMessage(InvitedToPartyResponseMessage.newBuilder()
						.setPartyId(partyId)
						.setAccepted(accepted)
						.build())
				.build();
	}

	/**
	 * Answers the expedition setup: the chosen map and whether multiplayer was picked.
	 */
	public MessageLite getMapExpeditionInitChoseOptionsResponseMessage(int selectedMapId, boolean multi) {
		return getBuilderV2(NetworkProtocolV2.NetworkMessageV2.Type.MapExpeditionInitChoseOptionsResponseMess)
				.setMapExpeditionInitChoseOptionsResponseMessage(MapExpeditionInitChoseOptionsResponseMessage.newBuilder()
						.setChoseMultiplayer(multi)
						.setMapId(selectedMapId)
						.build())
				.build();
	}

	public MessageLite getMapExpeditionHistoryRequestMessage() {
		return getBuilderV2(NetworkProtocolV2.NetworkMessageV2.Type.MapExpeditionPlayerHistoryRequestMess).build();
	}

	/**
	 * Leaderboard for one map within an atlas.
	 */
	public MessageLite createMapExpeditionLeaderboardDataRequestMessage(int atlasId, int mapId) {
		return getBuilderV2(NetworkProtocolV2.NetworkMessageV2.Type.MapExpeditionLeaderboardDataRequestMess)
				.setMapExpeditionLeaderboardDataRequestMessage(MapExpeditionLeaderboardDataRequestMessage.newBuilder()
						.setAtlasId(atlasId)
						.setMapId(mapId)
						.build())
				.build();
	}

	public MessageLite getMapExpeditionInitDeclinedMessage() {
		return getBuilderV2(NetworkProtocolV2.NetworkMessageV2.Type.MapExpeditionInitDeclinedMess).build();
	}

	/**
	 * Locations for several species at once; the Set is copied in iteration order.
	 */
	public NetworkProtocolV2.NetworkMessageV2 getPokemonLocationRequestMessage(Set<Integer> pokedexNumber) {
		return getBuilderV2(NetworkProtocolV2.NetworkMessageV2.Type.PokemonLocationRequestMess)
				.setPokemonLocationRequestMessage(PokemonLocationRequestMessage.newBuilder()
						.addAllPokedexNumber(pokedexNumber)
						.build())
				.build();
	}

	public NetworkProtocolV2.NetworkMessageV2 getPokemonEvolutionsRequestMessage(int pokedexNumber) {
		return getBuilderV2(NetworkProtocolV2.NetworkMessageV2.Type.PokemonEvolutionsRequestMess)
				.setPokemonEvolutionsRequestMessage(PokemonEvolutionsRequestMessage.newBuilder()
						.setPokedexNumber(pokedexNumber)
						.build())
				.build();
	}

	public NetworkProtocolV2.NetworkMessageV2 getPokemonDropDataRequestMessage(int pokedexNumber) {
		return getBuilderV2(NetworkProtocolV2.NetworkMessageV2.Type.PokemonDropDataRequestMess)
				.setPokemonDropDataRequestMessage(PokemonDropDataRequestMessage.newBuilder()
						.setPokedexNumber(pokedexNumber)
						.build())
				.build();
	}

	public NetworkProtocolV2.NetworkMessageV2 getAccountDetailsRequestMessage() {
		return getBuilderV2(NetworkProtocolV2.NetworkMessageV2.Type.AccountDetailsRequestMess)
				.setAccountDetailsRequestMessage(AccountDetailsRequestMessage.newBuilder().build())
				.build();
	}

	public NetworkProtocolV2.NetworkMessageV2 getAccountUpdateRequestMessage(String currentPassword, String newEmail, String newPassword) {
		AccountUpdateRequestMessage.Builder builder = AccountUpdateRequestMessage.newBuilder()
				.setCurrentPassword(currentPassword);
		if (newEmail != null && !newEmail.trim().isEmpty()) {
			builder.setNewEmail(newEmail.trim());
		}
		if (newPassword != null && !newPassword.trim().isEmpty()) {
			builder.setNewPassword(newPassword);
		}
		return getBuilderV2(NetworkProtocolV2.NetworkMessageV2.Type.AccountUpdateRequestMess)
				.setAccountUpdateRequestMessage(builder.build())
				.build();
	}

	/**
	 * newEmail is trimmed and must be non-null, because trim is called on it. The password is sent
	 * as given.
	 */
	public NetworkProtocolV2.NetworkMessageV2 getEmailVerificationRequestMessage(String currentPassword, String newEmail) {
		return getBuilderV2(NetworkProtocolV2.NetworkMessageV2.Type.EmailVerificationRequestMess)
				.setEmailVerificationRequestMessage(EmailVerificationRequestMessage.newBuilder()
						.setCurrentPassword(currentPassword)
						.setNewEmail(newEmail.trim())
						.build())
				.build();
	}

	/**
	 * Trims both the code and the email before sending, so pasted whitespace does not reach the
	 * server. Both must be non-null.
	 */
	public NetworkProtocolV2.NetworkMessageV2 getEmailVerificationConfirmMessage(String verificationCode, String newEmail) {
		return getBuilderV2(NetworkProtocolV2.NetworkMessageV2.Type.EmailVerificationConfirmMess)
				.setEmailVerificationConfirmMessage(EmailVerificationConfirmMessage.newBuilder()
						.setVerificationCode(verificationCode.trim())
						.setNewEmail(newEmail.trim())
						.build())
				.build();
	}

	/**
	 * Sends an explicit empty payload, so the field is present.
	 */
	public NetworkProtocolV2.NetworkMessageV2 getEmailVerificationStatusRequestMessage() {
		return getBuilderV2(NetworkProtocolV2.NetworkMessageV2.Type.EmailVerificationStatusRequestMess)
				.setEmailVerificationStatusRequestMessage(EmailVerificationStatusRequestMessage.newBuilder().build())
				.build();
	}

	/**
	 * Pages through all boxes. The name is set unconditionally, so it must be non-null.
	 */
	public NetworkProtocolV2.NetworkMessageV2 getAllBoxSearchMessage(int page,
	                                                                 int pageSize,
	                                                                 BoxPokemonFilterParameters boxPokemonFilterParameters,
	                                                                 List<BoxFilterEntitySorter> sorters,
	                                                                 boolean isFilterApplied, int boxNpcId, String pokemonNameToSearchFor) {
		return getBuilderV2(NetworkProtocolV2.NetworkMessageV2.Type.AllBoxSearchRequestMess)
				.setAllBoxSearchRequestMessage(AllBoxSearchRequestMessage.newBuilder()
						.setPage(page)
						.setPageSize(pageSize)
						.setBoxPokemonFilterParameters(boxPokemonFilterParameters)
						.addAllBoxFilterEntitySorter(sorters)
						.setIsFilterApplied(isFilterApplied)
						.setBoxNpcId(boxNpcId)
						.setPokemonName(pokemonNameToSearchFor)
						.build()
				).build();
	}

	/**
	 * Sets one region's difficulty by id.
	 */
	public NetworkProtocolV2.NetworkMessageV2 getRegionDifficultyUpdateRequestMessage(int regionId, int difficultyId) {
		return getBuilderV2(NetworkProtocolV2.NetworkMessageV2.Type.RegionDifficultyUpdateRequestMess)
				.setRegionDifficultyUpdateRequestMessage(RegionDifficultyUpdateRequestMessage.newBuilder()
						.setRegionId(regionId)
						.setDifficultyId(difficultyId)
						.build()
				).build();
	}

	/**
	 * Reports a caught exception with its full stack trace as text. The platform name comes from
	 * the static ClientModule device provider.
	 */
	public NetworkProtocol.NetworkMessage getExceptionMessage(Exception e) {
		return NetworkProtocol.NetworkMessage.newBuilder().setType(Type.ClientSideException)
				.setClientSideExceptionMessage(ClientSideExceptionMessage.newBuilder().setPlatform(ClientModule.getDeviceDataProvider().getPlatform().name()).setMessage(ExceptionUtils.getStackTrace(e)).build()).build();
	}

	/**
	 * The same as above, but with the caller's message first: "Load failed" gives "Load failed: "
	 * followed by the stack trace.
	 */
	public NetworkProtocol.NetworkMessage getExceptionMessage(String message, Exception e) {
		return NetworkProtocol.NetworkMessage.newBuilder().setType(Type.ClientSideException)
				.setClientSideExceptionMessage(ClientSideExceptionMessage.newBuilder().setPlatform(ClientModule.getDeviceDataProvider().getPlatform().name()).setMessage(message + ": " + ExceptionUtils.getStackTrace(e)).build()).build();
	}

	/**
	 * Builds a multi-line device report after message and sends it as a ClientSideException
	 * message. Each section header is followed by one "Label: value" line per property.
	 */
	public NetworkProtocol.NetworkMessage getDeviceCapabilityReportMessage(String message) {
		DeviceDataProvider deviceData = ClientModule.getDeviceDataProvider();

		StringBuilder deviceInfo = new StringBuilder();
		deviceInfo.append(message).append("\n");
		deviceInfo.append("=== Device Capabilities ===\n");
		deviceInfo.append("Platform: ").append(deviceData.getPlatform()).append("\n");
		deviceInfo.append("OS: ").append(deviceData.getOs()).append("\n");
		deviceInfo.append("GPU: ").append(deviceData.getGpuInfo()).append("\n");
		deviceInfo.append("Screen: ").append(deviceData.getScreenWidth()).append("x").append(deviceData.getScreenHeight()).append("\n");
		deviceInfo.append("CPU: ").append(deviceData.getCpuInfo()).append("\n");
		deviceInfo.append("Memory - Total: ").append(deviceData.getTotalMemory()).append(", Free: ").append(deviceData.getFreeMemory()).append("\n");
		deviceInfo.append("Java Version: ").append(deviceData.getJavaVersion()).append("\n");
		deviceInfo.append("Locale: ").append(deviceData.getLocale()).append("\n");
		deviceInfo.append("Device ID: ").append(deviceData.getGetUniqueDeviceId()).append("\n");

		// Get comprehensive graphics capabilities
		try {
			// A failure anywhere in this block is caught below. The lines appended before it stay,
			// and an error line is added in place of the rest.
			deviceInfo.append("=== Graphics Capabilities ===\n");
			deviceInfo.append("GL Version: ").append(deviceData.getGlVersion()).append("\n");
			deviceInfo.append("GL Vendor: ").append(deviceData.getGlVendor()).append("\n");
			deviceInfo.append("GL Renderer: ").append(deviceData.getGlRenderer()).append("\n");
			// Null checks on Gdx.gl20 and Gdx.gl30 report whether each GL context is available.
			deviceInfo.append("GL20: ").append(Gdx.gl20 != null).append("\n");
			deviceInfo.append("GL30: ").append(Gdx.gl30 != null).append("\n");
			deviceInfo.append("Supports FBO: ").append(deviceData.getSupportsFBO()).append("\n");
			// libGDX queries for three framebuffer-object extension names, each printed as true or
			// false.
			deviceInfo.append("FBO EXT: ").append(Gdx.graphics.supportsExtension("GL_EXT_framebuffer_object")).append("\n");
			deviceInfo.append("FBO ARB: ").append(Gdx.graphics.supportsExtension("GL_ARB_framebuffer_object")).append("\n");
			deviceInfo.append("FBO OES: ").append(Gdx.graphics.supportsExtension("GL_OES_framebuffer_object")).append("\n");
			deviceInfo.append("NPOT Textures: ").append(deviceData.getSupportsNPOT()).append("\n");
			deviceInfo.append("Max Texture Size: ").append(deviceData.getMaxTextureSize()).append("\n");

			// Add current consolidation method and a small sample of extensions

			try{
			// Has its own try, so a failure to read the consolidation method does not skip the
			// extension listing after it.
			TextureConsolidatorFactory factory = TextureConsolidatorFactory.INSTANCE;
			deviceInfo.append("Current Consolidation Method: ").append(factory.getCurrentMethod()).append("\n");
			} catch (Exception e) {
				e.printStackTrace();
			}
			String extensions = deviceData.getGraphicsExtensions();
			// Long extension lists are cut to 500 characters and marked: a 1200-character list
			// becomes 500 characters plus "... (truncated)", 515 in all.
			if (extensions.length() > 500) {
				extensions = extensions.substring(0, 500) + "... (truncated)";
			}
			deviceInfo.append("GL Extensions: ").append(extensions).append("\n");

		} catch (Exception ex) {
			ex.printStackTrace();
			// The error line holds only ex.getMessage(), which may print as "null"; the stack
			// trace goes to standard error instead.
			deviceInfo.append("Error getting graphics capabilities: ").append(ex.getMessage()).append("\n");
		}

		return NetworkProtocol.NetworkMessage.newBuilder().setType(Type.ClientSideException)
				.setClientSideExceptionMessage(ClientSideExceptionMessage.newBuilder()
						.setPlatform(deviceData.getPlatform().name())
						.setMessage(deviceInfo.toString()).build())
				.build();
	}

	/**
	 * Activates the alpha rage state for the player database id.
	 */
	public NetworkProtocolV2.NetworkMessageV2 getAlphaRageActivationMessage(long playerDatabaseId) {
		return NetworkProtocolV2.NetworkMessageV2
				.newBuilder()
				.setType(NetworkProtocolV2.NetworkMessageV2.Type.AlphaRageActivationMess)
				.setAlphaRageActivationMessage(AlphaRageActivationMessage.newBuilder()
						.setPlayerDatabaseId(playerDatabaseId)
						.build())
				.build();
	}

	/**
	 * Creates a wishlist entry. maxPricePerUnit is a per-unit limit, unlike the trade house
	 * listings, which carry a total price.
	 */
	public NetworkProtocolV2.NetworkMessageV2 getTradeHouseWishlistCreateRequestMessage(int itemId, int quantity, int maxPricePerUnit) {
		NetworkProtocolV2.NetworkMessageV2.WishlistCreateRequestMessage createRequest =
				NetworkProtocolV2.NetworkMessageV2.WishlistCreateRequestMessage.newBuilder()
						.setItemId(itemId)
						.setQuantity(quantity)
						.setMaxPricePerUnit(maxPricePerUnit)
						.build();

		return getBuilderV2(NetworkProtocolV2.NetworkMessageV2.Type.TradeHouseWishlistRequestMess)
				.setTradeHouseWishlistRequestMessage(NetworkProtocolV2.NetworkMessageV2.TradeHouseWishlistRequestMessage.newBuilder()
						.setAction(NetworkProtocolV2.NetworkMessageV2.WishlistActionType.WISHLIST_CREATE)
						.setCreateRequest(createRequest)
						.build()
				).build();
	}

	/**
	 * View-my and view-all differ only in the wishlist action. These overloads leave sortBy unset.
	 */
	public NetworkProtocolV2.NetworkMessageV2 getTradeHouseWishlistViewMineRequestMessage(int page) {
		NetworkProtocolV2.NetworkMessageV2.WishlistViewRequestMessage viewRequest =
				NetworkProtocolV2.NetworkMessageV2.WishlistViewRequestMessage.newBuilder()
						.setPage(page)
						.build();

		return getBuilderV2(NetworkProtocolV2.NetworkMessageV2.Type.TradeHouseWishlistRequestMess)
				.setTradeHouseWishlistRequestMessage(NetworkProtocolV2.NetworkMessageV2.TradeHouseWishlistRequestMessage.newBuilder()
						.setAction(NetworkProtocolV2.NetworkMessageV2.WishlistActionType.WISHLIST_VIEW_MY)
						.setViewRequest(viewRequest)
						.build()
				).build();
	}

	public NetworkProtocolV2.NetworkMessageV2 getTradeHouseWishlistViewAllRequestMessage(int page) {
		NetworkProtocolV2.NetworkMessageV2.WishlistViewRequestMessage viewRequest =
				NetworkProtocolV2.NetworkMessageV2.WishlistViewRequestMessage.newBuilder()
						.setPage(page)
						.build();

		return getBuilderV2(NetworkProtocolV2.NetworkMessageV2.Type.TradeHouseWishlistRequestMess)
				.setTradeHouseWishlistRequestMessage(NetworkProtocolV2.NetworkMessageV2.TradeHouseWishlistRequestMessage.newBuilder()
						.setAction(NetworkProtocolV2.NetworkMessageV2.WishlistActionType.WISHLIST_VIEW_ALL)
						.setViewRequest(viewRequest)
						.build()
				).build();
	}

	/**
	 * Adds sortBy only when non-null; with null the result equals the one-argument form.
	 */
	public NetworkProtocolV2.NetworkMessageV2 getTradeHouseWishlistViewMineRequestMessage(int page, NetworkProtocolV2.NetworkMessageV2.WishlistSortBy sortBy) {
		NetworkProtocolV2.NetworkMessageV2.WishlistViewRequestMessage.Builder viewRequestBuilder =
				NetworkProtocolV2.NetworkMessageV2.WishlistViewRequestMessage.newBuilder()
						.setPage(page);

		if (sortBy != null) {
			viewRequestBuilder.setSortBy(sortBy);
		}

		return getBuilderV2(NetworkProtocolV2.NetworkMessageV2.Type.TradeHouseWishlistRequestMess)
				.setTradeHouseWishlistRequestMessage(NetworkProtocolV2.NetworkMessageV2.TradeHouseWishlistRequestMessage.newBuilder()
						.setAction(NetworkProtocolV2.NetworkMessageV2.WishlistActionType.WISHLIST_VIEW_MY)
						.setViewRequest(viewRequestBuilder.build())
						.build()
				).build();
	}

	/**
	 * View-all with an optional sort, following the same null rule as the view-my overload.
	 */
	public NetworkProtocolV2.NetworkMessageV2 getTradeHouseWishlistViewAllRequestMessage(int page, NetworkProtocolV2.NetworkMessageV2.WishlistSortBy sortBy) {
		NetworkProtocolV2.NetworkMessageV2.WishlistViewRequestMessage.Builder viewRequestBuilder =
				NetworkProtocolV2.NetworkMessageV2.WishlistViewRequestMessage.newBuilder()
						.setPage(page);

		if (sortBy != null) {
			viewRequestBuilder.setSortBy(sortBy);
		}

		return getBuilderV2(NetworkProtocolV2.NetworkMessageV2.Type.TradeHouseWishlistRequestMess)
				.setTradeHouseWishlistRequestMessage(NetworkProtocolV2.NetworkMessageV2.TradeHouseWishlistRequestMessage.newBuilder()
						.setAction(NetworkProtocolV2.NetworkMessageV2.WishlistActionType.WISHLIST_VIEW_ALL)
						.setViewRequest(viewRequestBuilder.build())
						.build()
				).build();
	}

	/**
	 * Only page is always set. Each filter is written only when provided: strings when non-null
	 * and non-empty, Integers when non-null, and onlyFulfillable only when true. For example,
	 * itemNameFilter "Potion" with maxPrice 500 and everything else null or empty sends just page,
	 * item name and max price.
	 */
	public NetworkProtocolV2.NetworkMessageV2 getTradeHouseWishlistSearchMessage(String itemNameFilter, Integer minPrice, Integer maxPrice,
																				 Integer minQuantity, Integer maxQuantity, String ownerFilter,
																				 boolean onlyFulfillable, String itemCategory,
																				 NetworkProtocolV2.NetworkMessageV2.WishlistSortBy sortBy, int page) {
		NetworkProtocolV2.NetworkMessageV2.WishlistSearchRequestMessage.Builder searchRequestBuilder =
				NetworkProtocolV2.NetworkMessageV2.WishlistSearchRequestMessage.newBuilder()
						.setPage(page);

		if (itemNameFilter != null && !itemNameFilter.isEmpty()) {
			searchRequestBuilder.setItemNameFilter(itemNameFilter);
		}
		if (minPrice != null) {
			searchRequestBuilder.setMinPrice(minPrice);
		}
		if (maxPrice != null) {
			searchRequestBuilder.setMaxPrice(maxPrice);
		}
		if (minQuantity != null) {
			searchRequestBuilder.setMinQuantity(minQuantity);
		}
		if (maxQuantity != null) {
			searchRequestBuilder.setMaxQuantity(maxQuantity);
		}
		if (ownerFilter != null && !ownerFilter.isEmpty()) {
			searchRequestBuilder.setOwnerFilter(ownerFilter);
		}
		if (onlyFulfillable) {
			searchRequestBuilder.setOnlyFulfillable(true);
		}
		if (itemCategory != null && !itemCategory.isEmpty()) {
			searchRequestBuilder.setItemCategory(itemCategory);
		}
		if (sortBy != null) {
			searchRequestBuilder.setSortBy(sortBy);
		}

		return getBuilderV2(NetworkProtocolV2.NetworkMessageV2.Type.TradeHouseWishlistRequestMess)
				.setTradeHouseWishlistRequestMessage(NetworkProtocolV2.NetworkMessageV2.TradeHouseWishlistRequestMessage.newBuilder()
						.setAction(NetworkProtocolV2.NetworkMessageV2.WishlistActionType.WISHLIST_SEARCH_BY_ITEM)
						.setSearchRequest(searchRequestBuilder.build())
						.build()
				).build();
	}

	/**
	 * Cancels one wishlist entry by id.
	 */
	public NetworkProtocolV2.NetworkMessageV2 getTradeHouseWishlistCancelRequestMessage(long wishlistId) {
		NetworkProtocolV2.NetworkMessageV2.WishlistCancelRequestMessage cancelRequest =
				NetworkProtocolV2.NetworkMessageV2.WishlistCancelRequestMessage.newBuilder()
						.setWishlistId(wishlistId)
						.build();

		return getBuilderV2(NetworkProtocolV2.NetworkMessageV2.Type.TradeHouseWishlistRequestMess)
				.setTradeHouseWishlistRequestMessage(NetworkProtocolV2.NetworkMessageV2.TradeHouseWishlistRequestMessage.newBuilder()
						.setAction(NetworkProtocolV2.NetworkMessageV2.WishlistActionType.WISHLIST_CANCEL)
						.setCancelRequest(cancelRequest)
						.build()
				).build();
	}

	/**
	 * Fills fulfillQuantity units of a wishlist entry.
	 */
	public NetworkProtocolV2.NetworkMessageV2 getTradeHouseWishlistFulfillRequestMessage(long wishlistId, int fulfillQuantity) {
		NetworkProtocolV2.NetworkMessageV2.WishlistFulfillRequestMessage fulfillRequest =
				NetworkProtocolV2.NetworkMessageV2.WishlistFulfillRequestMessage.newBuilder()
						.setWishlistId(wishlistId)
						.setFulfillQuantity(fulfillQuantity)
						.build();

		return getBuilderV2(NetworkProtocolV2.NetworkMessageV2.Type.TradeHouseWishlistRequestMess)
				.setTradeHouseWishlistRequestMessage(NetworkProtocolV2.NetworkMessageV2.TradeHouseWishlistRequestMessage.newBuilder()
						.setAction(NetworkProtocolV2.NetworkMessageV2.WishlistActionType.WISHLIST_FULFILL)
						.setFulfillRequest(fulfillRequest)
						.build()
				).build();
	}

	/**
	 * History of one wishlist entry.
	 */
	public NetworkProtocolV2.NetworkMessageV2 getTradeHouseWishlistHistoryRequestMessage(long wishlistId) {
		NetworkProtocolV2.NetworkMessageV2.WishlistHistoryRequestMessage historyRequest =
				NetworkProtocolV2.NetworkMessageV2.WishlistHistoryRequestMessage.newBuilder()
						.setWishlistId(wishlistId)
						.build();

		return getBuilderV2(NetworkProtocolV2.NetworkMessageV2.Type.TradeHouseWishlistRequestMess)
				.setTradeHouseWishlistRequestMessage(NetworkProtocolV2.NetworkMessageV2.TradeHouseWishlistRequestMessage.newBuilder()
						.setAction(NetworkProtocolV2.NetworkMessageV2.WishlistActionType.WISHLIST_VIEW_HISTORY)
						.setHistoryRequest(historyRequest)
						.build()
				).build();
	}

	/**
	 * Acknowledges the warning with warningId.
	 */
	public NetworkProtocolV2.NetworkMessageV2 playerWarningAcknowledgedMessage(long warningId) {
		return getBuilderV2(NetworkProtocolV2.NetworkMessageV2.Type.PlayerWarningAcknowledgedMess)
				.setPlayerWarningAcknowledgedMessage(NetworkProtocolV2.NetworkMessageV2.PlayerWarningAcknowledgedMessage
						.newBuilder()
						.setWarningId(warningId)
						.build())
				.build();
	}

	/**
	 * Looks up a player by username, which must be non-null.
	 */
	public NetworkProtocolV2.NetworkMessageV2 getPlayerDataRequestMessage(String username) {
		return NetworkProtocolV2
				.NetworkMessageV2
				.newBuilder()
				.setType(NetworkProtocolV2.NetworkMessageV2.Type.PlayerDataRequestMess)
				.setPlayerDataRequestMessage(
						NetworkProtocolV2.NetworkMessageV2.PlayerDataRequestMessage.newBuilder()
						.setUsername(username).build()
				)
				.build();
	}

	/**
	 * Turns automatic EV assignment on or off.
	 */
	public NetworkProtocolV2.NetworkMessageV2 getToggleAutoEvAssignmentMessage(boolean enabled) {
		return getBuilderV2(NetworkProtocolV2.NetworkMessageV2.Type.ToggleAutoEvAssignmentMess)
				.setToggleAutoEvAssignmentMessage(NetworkProtocolV2.NetworkMessageV2.ToggleAutoEvAssignmentMessage.newBuilder()
						.setEnabled(enabled)
						.build())
				.build();
	}
}
