/*
 * Stand-in for the game server's crews (the server is not part of this project): the crew
 * button (G) opens the create dialog for a player without a crew and the crew dialog for a member,
 * creating a crew, its storage of cash, items and Pokémon (deposit, withdraw, view), and crew wars
 * (the chat command "/debug_client <username> crewwars <minutes>" starts them for everyone online;
 * their stats from the events button; the fast teleport to their map); inviting a player online (who answers yes or no), kick,
 * leave, a new leader, commanders added and removed, permissions, the journal and the logo (shown
 * to everyone online on the members), each told to the members online and kept in the crew's log
 * with the storage's log (the bank logs). A member's won battle gives the crew experience, which
 * levels it up per crew/crew_level_up_data.csv (told to the members) with skill points (the "crew"
 * row of economy/economy.csv), spent on the skills of the crew skill tree data.
 * Storage sizes, the member and commander limits are the first rows of the crew skill tree data.
 */
package com.jalvera.standin;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.jalvera.common.crew.CrewAction;
import com.jalvera.common.crew.CommanderUnlocks;
import com.jalvera.common.crew.CrewActionFailureType;
import com.jalvera.common.crew.CrewExperienceDataLoader;
import com.jalvera.common.crew.CrewSkillTreeBranch;
import com.jalvera.common.crew.CrewSkillTreeBranchSubtype;
import com.jalvera.common.crew.CrewSkillTreeDataLoader;
import com.jalvera.common.crew.CrewSkillTreeTypeData;
import com.jalvera.common.crew.CrewStorageEntityType;
import com.jalvera.common.crew.CrewWarsFormat;
import com.jalvera.common.crew.ManagementUnlocks;
import com.jalvera.common.crew.PVEUnlocks;
import com.jalvera.common.crew.PVPUnlocks;
import com.jalvera.common.crew.Permission;
import com.jalvera.common.crew.Role;
import com.jalvera.common.crew.RosterUnlocks;
import com.jalvera.common.crew.SpecialUnlocks;
import com.jalvera.common.crew.StorageActionType;
import com.jalvera.common.crew.Unlock;
import com.jalvera.common.data.ItemDataLoader;
import com.jalvera.common.data.PBOPokemonDataLoader;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.CrewActionType;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.CrewStorageType;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Type;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

final class CrewArea {
    private final World world;
    private final SessionArea session;
    private final Map<Integer, Crew> crewOf = new HashMap<>();
    /** Invited player id to the inviting member's id, until answered. */
    private final Map<Integer, Integer> invitations = new HashMap<>();
    private final List<Crew> crews = new ArrayList<>();
    private final NetworkMessage.CrewUnlocksData startingUnlocks;
    private final int maxCash;
    private final int maxItems;
    private final int maxPokemon;
    private final Map<Integer, String> itemNames = new HashMap<>();
    private final Map<Integer, String> speciesNames = new HashMap<>();
    /** When the running crew wars end, 0 while none runs. */
    private long warsEnd;
    /** Crew level to the experience it takes from the level below. */
    private final Map<Integer, Integer> levelExperience = new CrewExperienceDataLoader().get();
    private final int experiencePerWin = EconomyData.row("crew")[0];
    private final int skillPointsPerLevel = EconomyData.row("crew")[1];
    /** Every unlock of the skill tree data, and the field of CrewUnlocksData that holds each subtype's level. */
    private final List<Unlock> unlocks = new ArrayList<>();
    private static final Map<CrewSkillTreeBranchSubtype, String> SKILL_FIELDS = Map.ofEntries(
            Map.entry(CrewSkillTreeBranchSubtype.ROSTER, "roster_skill_level"),
            Map.entry(CrewSkillTreeBranchSubtype.COMMANDER, "commander_skill_level"),
            Map.entry(CrewSkillTreeBranchSubtype.WILD_EXP, "wild_exp_skill_level"),
            Map.entry(CrewSkillTreeBranchSubtype.DUNGEON_ITEM_DROP_BOOST, "dungeon_item_drop_skill_level"),
            Map.entry(CrewSkillTreeBranchSubtype.SYNC_RATE_BOOST, "sync_skill_level"),
            Map.entry(CrewSkillTreeBranchSubtype.CONFIGURABLE_NPC_SLOT, "npc_slot_skill_level"),
            Map.entry(CrewSkillTreeBranchSubtype.CONFIGURABLE_NPC_NATURE_UNLOCK, "npc_nature_skill_level"),
            Map.entry(CrewSkillTreeBranchSubtype.CONFIGURABLE_NPC_EV_UNLOCK, "npc_ev_skill_level"),
            Map.entry(CrewSkillTreeBranchSubtype.CONFIGURABLE_NPC_IV_UNLOCK, "npc_iv_skill_level"),
            Map.entry(CrewSkillTreeBranchSubtype.CONFIGURABLE_NPC_AI_UNLOCK, "npc_ai_skill_level"),
            Map.entry(CrewSkillTreeBranchSubtype.CONFIGURABLE_NPC_POKEMON_UNLOCK, "npc_pokemon_skill_level"),
            Map.entry(CrewSkillTreeBranchSubtype.CONFIGURABLE_NPC_SPRITE_UNLOCK, "npc_sprite_skill_level"),
            Map.entry(CrewSkillTreeBranchSubtype.CONFIGURABLE_NPC_ABILITY_UNLOCK, "npc_ability_skill_level"),
            Map.entry(CrewSkillTreeBranchSubtype.CW_BOSS_EV_UNLOCK, "cw_boss_hp_EV_skill_level"),
            Map.entry(CrewSkillTreeBranchSubtype.CREW_WAR_TELEPORT_UNLOCKS, "crew_war_teleport_skill"),
            Map.entry(CrewSkillTreeBranchSubtype.CREW_WAR_HEALER_UNLOCKS, "crew_war_healer_skill"),
            Map.entry(CrewSkillTreeBranchSubtype.CREW_LOGO_UNLOCKS, "crew_logo_skill"),
            Map.entry(CrewSkillTreeBranchSubtype.POKEMON_STORAGE_SLOTS, "pokemon_storage_skill"),
            Map.entry(CrewSkillTreeBranchSubtype.ITEM_STORAGE_SLOTS, "item_storage_skill"),
            Map.entry(CrewSkillTreeBranchSubtype.CASH_STORAGE_SLOTS, "cash_storage_skill"));

    private static final class Crew {
        final long id;
        final String name;
        int leaderId;
        final List<Player> members = new ArrayList<>();
        /** Member id to role and to permissions, for each member but the leader. */
        final Map<Integer, Role> roles = new HashMap<>();
        final Map<Integer, Set<Integer>> permissions = new HashMap<>();
        final List<NetworkMessage.CrewActionLogsMessage.CrewActionLog> log = new ArrayList<>();
        String journal = "";
        int logoId;
        int cash;
        int level = 1;
        /** Experience gained since the crew reached its level. */
        long experience;
        final NetworkMessage.CrewUnlocksData.Builder unlocks;
        final Map<Integer, Integer> items = new LinkedHashMap<>();
        final List<NetworkMessage.OurPokemonMessage.Builder> pokemon = new ArrayList<>();

        Crew(long id, String name, Player leader, NetworkMessage.CrewUnlocksData unlocks) {
            this.id = id;
            this.name = name;
            this.unlocks = unlocks.toBuilder();
            this.leaderId = leader.id;
            members.add(leader);
        }

        Role role(Player member) {
            return member.id == leaderId ? Role.LEADER : roles.getOrDefault(member.id, Role.GRUNT);
        }

        Player member(long id) {
            return members.stream().filter(member -> member.id == id).findFirst().orElse(null);
        }

        void log(CrewAction action, Player by, Player on, int parameter) {
            log.add(NetworkMessage.CrewActionLogsMessage.CrewActionLog.newBuilder().setCrewAction(action.ordinal())
                    .setEpoch(System.currentTimeMillis()).setPerformedBy(by.id).setActionPerformedOn(on == null ? 0 : on.id)
                    .setAdditionalParameters(parameter).build());
        }
    }

    CrewArea(World world, SessionArea session) {
        this.world = world;
        this.session = session;
        Map<CrewSkillTreeBranch, CrewSkillTreeTypeData> tree = new CrewSkillTreeDataLoader(new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()).get();
        SpecialUnlocks special = (SpecialUnlocks) tree.get(CrewSkillTreeBranch.SPECIAL);
        ManagementUnlocks management = (ManagementUnlocks) tree.get(CrewSkillTreeBranch.MANAGEMENT);
        // A new crew holds the first unlock of each storage and of the roster.
        maxCash = special.getCashStorageSlotsUnlocks().get(0).getMaxSlots();
        maxItems = special.getItemStorageSlotsUnlocks().get(0).getMaxSlots();
        maxPokemon = special.getPokemonStorageSlotsUnlocks().get(0).getMaxSlots();
        startingUnlocks = NetworkMessage.CrewUnlocksData.newBuilder()
                .setCashStorageSkill(special.getCashStorageSlotsUnlocks().get(0).getUnlockLevel())
                .setItemStorageSkill(special.getItemStorageSlotsUnlocks().get(0).getUnlockLevel())
                .setPokemonStorageSkill(special.getPokemonStorageSlotsUnlocks().get(0).getUnlockLevel())
                .setRosterSkillLevel(management.getRosterUnlocks().get(0).getUnlockLevel())
                .setMaxMembers(management.getRosterUnlocks().get(0).getTotalSpace())
                .setCommanderSkillLevel(management.getCommanderUnlocks().get(0).getUnlockLevel())
                .setMaxCommanders(management.getCommanderUnlocks().get(0).getTotalCommanders())
                .build();
        PVEUnlocks pve = (PVEUnlocks) tree.get(CrewSkillTreeBranch.PVE);
        PVPUnlocks pvp = (PVPUnlocks) tree.get(CrewSkillTreeBranch.PVP);
        List.of(management.getRosterUnlocks(), management.getCommanderUnlocks(), pve.getExpUnlocks(),
                pve.getDungeonItemDropUnlocks(), pve.getSyncRateBoostUnlocks(), pvp.getCwBossEvUnlock(),
                pvp.getConfigurableNpcSlotsUnlock(), pvp.getConfigurableNpcNatureUnlock(), pvp.getConfigurableNpcAbilityUnlock(),
                pvp.getConfigurableNpcEvUnlock(), pvp.getConfigurableNpcIvUnlock(), pvp.getConfigurableNpcAiUnlock(),
                pvp.getConfigurableNpcPokemonUnlock(), pvp.getConfigurableNpcSpriteUnlock(), special.getPokemonStorageSlotsUnlocks(),
                special.getCashStorageSlotsUnlocks(), special.getItemStorageSlotsUnlocks()).forEach(unlocks::addAll);
        unlocks.addAll(List.of(special.getCrewWarsTeleportUnlocks(), special.getCrewWarsHealerUnlocks(), special.getCrewLogoUnlocks()));
        try {
            new ItemDataLoader().get().forEach((id, item) -> itemNames.put(id, item.getName()));
            new PBOPokemonDataLoader(new Gson()).get().forEach((number, data) -> speciesNames.put(number, data.getName()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        world.on(Type.Crew_Action_Mess, this::action);
        world.on(Type.CrewWarsStatsRequestMess, (player, message) -> stats(player));
        world.on(Type.CWFastTeleportRequestMess, (player, message) -> fastTeleport(player));
        world.on(Type.Crew_Invite_Req_Res_Mess, this::inviteAnswered);
        world.onLoginMessage((player, login) -> {
            Crew crew = crewOf.get(player.id);
            login.setCrewId(crew == null ? 0 : crew.id);
        });
        world.onLogin(player -> {
            if (warsEnd > System.currentTimeMillis()) {
                world.send(player, warsStart());
            }
        });
        world.onCommand("debug_client", this::startWars);
        session.crewLogo = player -> crewOf.containsKey(player.id) ? crewOf.get(player.id).logoId : 0;
    }

    private void action(Player player, NetworkMessage message) {
        NetworkMessage.CrewActionMessage action = message.getCrewActionMessage();
        Crew crew = crewOf.get(player.id);
        CrewActionType type = action.getCrewActionType();
        if (type == CrewActionType.CREW_DETAIL && crew == null) {
            world.send(player, World.message(Type.Create_Crew_Info_Mess).setCreateCrewInfoMessage(
                    NetworkMessage.CreateCrewInfoMessage.newBuilder().setCanPlayerCreate(true).setPlayerMoney(player.money)));
        } else if (type == CrewActionType.CREATE) {
            create(player, action.getCrewCreateRequestMessage().getCrewName().trim());
        } else if (crew == null) {
            fail(player, type, CrewActionFailureType.NOT_A_MEMBER_OF_ANY_CREW);
        } else {
            switch (type) {
                case CREW_DETAIL -> world.send(player, World.message(Type.Crew_Det_Mess).setCrewDetailMessage(detail(crew, player)));
                case STORAGE_DETAILS -> world.send(player, World.message(Type.CrewStorageDetailsResponseMess)
                        .setCrewStorageDetailsResponseMessage(storage(crew, action.getCrewStorageRequest().getCrewStorageRequestType())));
                case STORAGE_DEPOSIT -> deposit(player, crew, action.getCrewStorageRequest());
                case STORAGE_WITHDRAW -> withdraw(player, crew, action.getCrewStorageRequest());
                case MEMBER_INVITE -> invite(player, crew, action.getInvitedMemberUsernameOrId().trim());
                case LEAVE -> leave(player, crew);
                case MEMBER_KICK, CHANGE_LEADER, GENERAL_ADD, GENERAL_REMOVE -> roleChange(player, crew, type, action.getSelectedMemberId());
                case PERMISSIONS_UPDATE -> permissions(player, crew, action.getPermissionsUpdateMessage());
                case JOURNAL_CHANGE, LOGO_CHANGE -> crewLook(player, crew, action);
                case SKILL_BUY -> buySkill(player, crew, action.getSkillBuyRequest());
                case CREW_LOGS_VIEW -> world.send(player, World.message(Type.Crew_Action_Succ_Mess).setCrewActionSuccessMessage(
                        NetworkMessage.CrewActionSuccessMessage.newBuilder().setCrewActionType(type)
                                .setCrewActionLogsMessage(NetworkMessage.CrewActionLogsMessage.newBuilder().addAllCrewActionLog(crew.log))));
                case BANK_LOGS_VIEW -> world.send(player, World.message(Type.Crew_Action_Succ_Mess).setCrewActionSuccessMessage(
                        NetworkMessage.CrewActionSuccessMessage.newBuilder().setCrewActionType(type)
                                .setCrewStorageLogsMessage(NetworkMessage.CrewStorageLogsMessage.newBuilder()
                                        .addAllCrewStorageLog(world.records.crewStorage.getOrDefault(crew.name, List.of())))));
                default -> fail(player, type, CrewActionFailureType.INVALID_REQUEST);
            }
        }
    }

    private void create(Player player, String name) {
        if (crewOf.containsKey(player.id)) {
            fail(player, CrewActionType.CREATE, CrewActionFailureType.MEMBER_OF_ANOTHER_CREW);
        } else if (name.isEmpty()) {
            fail(player, CrewActionType.CREATE, CrewActionFailureType.CREW_NAME_FORMAT);
        } else if (crews.stream().anyMatch(c -> c.name.equalsIgnoreCase(name))) {
            fail(player, CrewActionType.CREATE, CrewActionFailureType.NAME_EXISTS);
        } else {
            Crew crew = new Crew(crews.size() + 1, name, player, startingUnlocks);
            crews.add(crew);
            crewOf.put(player.id, crew);
            crew.log(CrewAction.CREATE, player, null, 0);
            world.records.crewChanged(player, crew.id, crew.name);
            world.send(player, World.message(Type.Crew_Action_Succ_Mess).setCrewActionSuccessMessage(
                    NetworkMessage.CrewActionSuccessMessage.newBuilder().setCrewActionType(CrewActionType.CREATE)
                            .setCrewId(crew.id).setCrewDetailMessage(detail(crew, player))));
        }
    }

    /** A Pokémon in some crew's storage, for the moderators' view of the storage log; null if none holds it. */
    NetworkMessage.OurPokemonMessage.Builder storedPokemon(long pokemonId) {
        return crews.stream().flatMap(crew -> crew.pokemon.stream()).filter(p -> p.getId() == pokemonId).findFirst().orElse(null);
    }

    /**
     * Invites a player online, by name or id, who answers with Crew_Invite_Req_Res_Mess; an account of the run
     * (ids run from 1 as accounts register) not logged in is offline, any other name or id invalid.
     */
    private void invite(Player player, Crew crew, String nameOrId) {
        int id = nameOrId.matches("\\d{1,9}") ? Integer.parseInt(nameOrId) : -1;
        Player invited = id >= 0 ? world.player(id) : world.player(nameOrId);
        boolean account = id >= 0 ? id >= 1 && id <= world.records.created.size()
                : world.records.created.keySet().stream().anyMatch(nameOrId::equalsIgnoreCase);
        CrewActionFailureType failure = crew.role(player) == Role.GRUNT ? CrewActionFailureType.NOT_ENOUGH_PERMISSIONS
                : invited == null && !account ? CrewActionFailureType.INVALID_USERNAME_ID
                : invited == null ? CrewActionFailureType.INVITED_PLAYER_PLAYER_OFFLINE
                : crewOf.get(invited.id) == crew ? CrewActionFailureType.INVITED_PLAYER_IN_CREW
                : crewOf.containsKey(invited.id) ? CrewActionFailureType.INVITED_PLAYER_MEMBER_OF_ANOTHER_CREW
                : crew.members.size() >= crew.unlocks.getMaxMembers() ? CrewActionFailureType.NOT_ENOUGH_SPACE : null;
        if (failure != null) {
            fail(player, CrewActionType.MEMBER_INVITE, failure);
            return;
        }
        invitations.put(invited.id, player.id);
        world.send(invited, World.message(Type.Crew_Invite_Req_Mess).setCrewInviteRequestMessage(NetworkMessage.CrewInviteRequestMessage
                .newBuilder().setCrewid((int) crew.id).setCrewname(crew.name).setInvitorId(player.id).setInvitorName(player.name)));
        succeed(player, CrewActionType.MEMBER_INVITE, crew);
    }

    private void inviteAnswered(Player player, NetworkMessage message) {
        NetworkMessage.CrewInviteRequestResponseMessage answer = message.getCrewInviteRequestResponseMessage();
        Integer invitorId = invitations.remove(player.id);
        Crew crew = crews.stream().filter(c -> c.id == answer.getCrewid()).findFirst().orElse(null);
        Player invitor = invitorId == null || invitorId != answer.getInvitorId() ? null : world.player(invitorId);
        if (!answer.getReply()) {
            if (invitor != null) {
                world.send(invitor, World.message(Type.Crew_Invite_Rejected_Succ_Mess));
            }
            return;
        }
        if (invitor == null || crew == null || crewOf.get(invitor.id) != crew || crewOf.containsKey(player.id)
                || crew.members.size() >= crew.unlocks.getMaxMembers()) {
            world.send(player, World.message(Type.Crew_Invitation_Acc_Fail_Mess));
            return;
        }
        tellMembers(crew, null, World.message(Type.Crew_Member_Join_Mess).setCrewMemberJoinedMessage(
                NetworkMessage.CrewMemberJoinedMessage.newBuilder().setUsername(player.name)));
        crew.members.add(player);
        crewOf.put(player.id, crew);
        crew.log(CrewAction.MEMBER_INVITE, invitor, player, 0);
        world.records.crewChanged(player, crew.id, crew.name);
        if (crew.logoId != 0) {
            showLogo(crew.logoId, List.of((long) player.id));
        }
        world.send(player, World.message(Type.Crew_Invite_Accept_Succ_Mess).setCrewInviteAcceptSuccessMessage(
                NetworkMessage.CrewInviteAcceptSuccessMessage.newBuilder().setCrewId(crew.id).setCrewName(crew.name)));
    }

    /** A member leaves; the leader only as the last one, and the crew ends with them. */
    private void leave(Player player, Crew crew) {
        if (player.id == crew.leaderId && crew.members.size() > 1) {
            fail(player, CrewActionType.LEAVE, CrewActionFailureType.LEADER_CANNOT_LEAVE_CREW);
            return;
        }
        remove(crew, player);
        crew.log(CrewAction.LEAVE, player, null, 0);
        if (crew.members.isEmpty()) {
            crews.remove(crew);
        }
        tellMembers(crew, null, World.message(Type.Crew_Member_Left_Mess).setCrewLeftMessage(
                NetworkMessage.CrewLeftMessage.newBuilder().setUsername(player.name)));
        world.send(player, World.message(Type.Crew_Action_Succ_Mess).setCrewActionSuccessMessage(
                NetworkMessage.CrewActionSuccessMessage.newBuilder().setCrewActionType(CrewActionType.LEAVE).setCrewId(0)));
    }

    private void remove(Crew crew, Player member) {
        crew.members.remove(member);
        crew.roles.remove(member.id);
        crew.permissions.remove(member.id);
        crewOf.remove(member.id);
        world.records.crewChanged(member, 0, null);
        showLogo(null, List.of((long) member.id));
    }

    /** To everyone online: the crew logo shown over these members; with no logo id, their clients take it off them. */
    private void showLogo(Integer logoId, List<Long> memberIds) {
        NetworkMessage.CrewLogoUpdateForOtherPlayersMessage.Builder update = NetworkMessage.CrewLogoUpdateForOtherPlayersMessage.newBuilder()
                .addAllPlayerIds(memberIds);
        if (logoId != null) {
            update.setCrewLogoId(logoId);
        }
        world.sendToAll(World.message(Type.CrewLogoUpdateForOtherPlayersMess).setCrewLogoUpdateForOtherPlayersMessage(update).build());
    }

    /** Kick (leader or commander, of a grunt), a new leader, a commander added or removed (the leader). */
    private void roleChange(Player player, Crew crew, CrewActionType type, long memberId) {
        Player member = crew.member(memberId);
        Role role = member == null ? null : crew.role(member);
        CrewActionFailureType failure = member == null ? CrewActionFailureType.MEMBER_DOES_NOT_EXIST
                : type == CrewActionType.MEMBER_KICK ? (!crew.role(player).getCanKickOthers() ? CrewActionFailureType.NOT_ENOUGH_PERMISSIONS
                        : member == player ? CrewActionFailureType.CANNOT_KICK_SELF
                        : role == Role.LEADER ? CrewActionFailureType.CANNOT_KICK_LEADER
                        : role == Role.COMMANDER && crew.role(player) != Role.LEADER ? CrewActionFailureType.NOT_ENOUGH_PERMISSIONS : null)
                : player.id != crew.leaderId ? CrewActionFailureType.NOT_THE_LEADER_OF_CREW
                : type == CrewActionType.CHANGE_LEADER ? (role == Role.LEADER ? CrewActionFailureType.ALREADY_A_LEADER : null)
                : role == Role.LEADER ? (type == CrewActionType.GENERAL_ADD ? CrewActionFailureType.LEADER_CANNOT_BE_GENERAL
                        : CrewActionFailureType.CANNOT_REMOVE_SELF_AS_GENERAL)
                : type == CrewActionType.GENERAL_REMOVE ? (role != Role.COMMANDER ? CrewActionFailureType.NOT_A_GENERAL : null)
                : role == Role.COMMANDER ? CrewActionFailureType.ALREADY_A_GENERAL
                : crew.roles.values().stream().filter(r -> r == Role.COMMANDER).count() >= crew.unlocks.getMaxCommanders()
                        ? CrewActionFailureType.GENERAL_LIMIT_REACHED : null;
        if (failure != null) {
            fail(player, type, failure);
            return;
        }
        switch (type) {
            case MEMBER_KICK -> {
                remove(crew, member);
                crew.log(CrewAction.MEMBER_KICK, player, member, 0);
                world.send(member, World.message(Type.Crew_Kicked_Mess_Our).setKickedFromCrewMessage(
                        NetworkMessage.KickedFromCrewMessage.newBuilder().setCrewId(0).setCrewName(crew.name)));
                tellMembers(crew, player, World.message(Type.Crew_Member_Kick_Mess).setCrewMemberKickMessage(
                        NetworkMessage.CrewMemberKickMessage.newBuilder().setUsername(member.name)));
            }
            case CHANGE_LEADER -> {
                crew.roles.remove(member.id);
                crew.permissions.remove(member.id);
                crew.leaderId = member.id;
                crew.log(CrewAction.LEADER_CHANGE, player, member, 0);
                tellMembers(crew, player, World.message(Type.Crew_Leader_Update_Mess).setCrewLeaderUpdateMessage(
                        NetworkMessage.CrewLeaderUpdateMessage.newBuilder().setNewLeaderName(member.name)));
            }
            case GENERAL_ADD -> {
                crew.roles.put(member.id, Role.COMMANDER);
                crew.log(CrewAction.COMMANDER_ADD, player, member, 0);
            }
            default -> {
                crew.roles.remove(member.id);
                crew.log(CrewAction.COMMANDER_REMOVE, player, member, 0);
            }
        }
        succeed(player, type, crew);
    }

    /** The permissions a leader or commander gives a member (the leader holds all). */
    private void permissions(Player player, Crew crew, NetworkMessage.PermissionsUpdateMessage update) {
        Player member = update.getMembersToUpdateIdCount() == 1 ? crew.member(update.getMembersToUpdateId(0)) : null;
        CrewActionFailureType failure = !crew.role(player).getAllowsBulkPermissions() ? CrewActionFailureType.NOT_ENOUGH_PERMISSIONS
                : member == null ? CrewActionFailureType.MEMBER_DOES_NOT_EXIST
                : member == player ? CrewActionFailureType.APPLYING_PERMISSION_ON_SELF
                : member.id == crew.leaderId ? CrewActionFailureType.NOT_ENOUGH_PERMISSIONS : null;
        if (failure != null) {
            fail(player, CrewActionType.PERMISSIONS_UPDATE, failure);
            return;
        }
        Set<Integer> before = crew.permissions.getOrDefault(member.id, Set.of());
        Set<Integer> after = new TreeSet<>(update.getPermissionsList());
        after.stream().filter(id -> !before.contains(id)).forEach(id -> crew.log(CrewAction.PERMISSIONS_GIVE, player, member, id));
        before.stream().filter(id -> !after.contains(id)).forEach(id -> crew.log(CrewAction.PERMISSIONS_TAKE, player, member, id));
        crew.permissions.put(member.id, after);
        succeed(player, CrewActionType.PERMISSIONS_UPDATE, crew);
    }

    /** The journal or the logo (a leader's or commander's); the logo shows on the members to everyone online. */
    private void crewLook(Player player, Crew crew, NetworkMessage.CrewActionMessage action) {
        boolean logo = action.getCrewActionType() == CrewActionType.LOGO_CHANGE;
        if (!crew.role(player).getCanUpdateLogo()) {
            fail(player, action.getCrewActionType(), CrewActionFailureType.NOT_ENOUGH_PERMISSIONS);
            return;
        }
        NetworkMessage.CrewActionSuccessMessage.Builder success = NetworkMessage.CrewActionSuccessMessage.newBuilder()
                .setCrewActionType(action.getCrewActionType());
        if (logo) {
            crew.logoId = action.getLogoId();
            crew.log(CrewAction.LOGO_CHANGE, player, null, crew.logoId);
            success.setLogoId(crew.logoId);
            showLogo(crew.logoId, crew.members.stream().map(member -> (long) member.id).toList());
        } else {
            crew.journal = action.getJournal();
            crew.log(CrewAction.ANNOUNCEMENT_CHANGE, player, null, 0);
        }
        world.send(player, World.message(Type.Crew_Action_Succ_Mess).setCrewActionSuccessMessage(success));
    }

    /** A member won a battle: the crew gains experience, and each level reached is told to its members. */
    void won(Player player) {
        Crew crew = crewOf.get(player.id);
        if (crew == null) {
            return;
        }
        crew.experience += experiencePerWin;
        while (levelExperience.containsKey(crew.level + 1) && crew.experience >= levelExperience.get(crew.level + 1)) {
            crew.experience -= levelExperience.get(crew.level + 1);
            crew.level++;
            crew.unlocks.setSkillPoints(crew.unlocks.getSkillPoints() + skillPointsPerLevel);
            tellMembers(crew, null, World.message(Type.CrewLevelUpMess).setCrewLevelUpMessage(
                    NetworkMessage.CrewLevelUpMessage.newBuilder().setLevel(crew.level)));
        }
    }

    /** Buys the next level of a skill of the tree for its cost in skill points, once the crew's level allows it. */
    private void buySkill(Player player, Crew crew, NetworkMessage.SkillBuyRequest request) {
        Unlock unlock = unlocks.stream().filter(u -> u.getCrewSkillTreeBranchSubtype().getId() == request.getSkillSubBranchType()
                && u.getUnlockLevel() == request.getRequestedLevel()).findFirst().orElse(null);
        FieldDescriptor field = unlock == null ? null
                : NetworkMessage.CrewUnlocksData.getDescriptor().findFieldByName(SKILL_FIELDS.get(unlock.getCrewSkillTreeBranchSubtype()));
        if (unlock == null || unlock.getDisabled() || crew.level < unlock.getLevelRequired()
                || Arrays.stream(CrewSkillTreeBranch.values()).noneMatch(branch -> branch.getId() == request.getSkillBranchType()
                        && branch.getAllowedSubtypes().contains(unlock.getCrewSkillTreeBranchSubtype()))
                || (int) crew.unlocks.getField(field) != unlock.getUnlockLevel() - 1 || crew.unlocks.getSkillPoints() < unlock.getCost()) {
            fail(player, CrewActionType.SKILL_BUY, CrewActionFailureType.INVALID_REQUEST);
            return;
        }
        crew.unlocks.setField(field, unlock.getUnlockLevel()).setSkillPoints(crew.unlocks.getSkillPoints() - unlock.getCost());
        if (unlock instanceof RosterUnlocks roster) {
            crew.unlocks.setMaxMembers(roster.getTotalSpace());
        } else if (unlock instanceof CommanderUnlocks commanders) {
            crew.unlocks.setMaxCommanders(commanders.getTotalCommanders());
        }
        crew.log(CrewAction.SKILL_PURCHASE, player, null, unlock.getCrewSkillTreeBranchSubtype().getId());
        world.send(player, World.message(Type.Crew_Action_Succ_Mess).setCrewActionSuccessMessage(NetworkMessage.CrewActionSuccessMessage
                .newBuilder().setCrewActionType(CrewActionType.SKILL_BUY).setCrewUnlocksData(crew.unlocks)));
    }

    private void succeed(Player player, CrewActionType type, Crew crew) {
        world.send(player, World.message(Type.Crew_Action_Succ_Mess).setCrewActionSuccessMessage(NetworkMessage.CrewActionSuccessMessage
                .newBuilder().setCrewActionType(type).setCrewId(crew.id).setCrewDetailMessage(detail(crew, player))));
    }

    /** To the crew's members online but the one left out (null for none). */
    private void tellMembers(Crew crew, Player except, NetworkMessage.Builder message) {
        crew.members.stream().filter(member -> member != except).forEach(member -> world.send(member, message));
    }

    private void deposit(Player player, Crew crew, NetworkMessage.CrewStorageRequest request) {
        NetworkMessage.CrewActionSuccessMessage.Builder success = NetworkMessage.CrewActionSuccessMessage.newBuilder()
                .setCrewActionType(CrewActionType.STORAGE_DEPOSIT);
        switch (request.getCrewStorageRequestType()) {
            case CREW_CASH -> {
                int amount = request.getCashAmount();
                if (amount <= 0 || amount > player.money || crew.cash + amount > maxCash) {
                    fail(player, CrewActionType.STORAGE_DEPOSIT, amount > player.money
                            ? CrewActionFailureType.NOT_ENOUGH_CASH : CrewActionFailureType.NOT_ENOUGH_SPACE);
                    return;
                }
                player.money -= amount;
                crew.cash += amount;
                world.send(player, World.message(Type.Cash_Rem_Mess).setCashRemovalMessage(
                        NetworkMessage.CashRemovalMessage.newBuilder().setCashToRemove(amount).setUpdatedCash(player.money)));
                success.setCrewStorageDetailsResponseMessage(storage(crew, request.getMainViewType()));
            }
            case CREW_ITEM -> {
                int itemId = (int) request.getId();
                int quantity = request.getQuantity();
                if (quantity <= 0 || quantity > player.bag.getOrDefault(itemId, 0)
                        || (!crew.items.containsKey(itemId) && crew.items.size() >= maxItems)) {
                    fail(player, CrewActionType.STORAGE_DEPOSIT, quantity <= 0 || quantity > player.bag.getOrDefault(itemId, 0)
                            ? CrewActionFailureType.INVALID_REQUEST : CrewActionFailureType.STORAGE_SLOTS_FULL);
                    return;
                }
                player.addItem(itemId, -quantity);
                crew.items.merge(itemId, quantity, Integer::sum);
                world.send(player, World.message(Type.Item_Qua_Chang_Mess).setItemQuantityChangeMessage(
                        NetworkMessage.ItemQuantityChangeMessage.newBuilder().setItemMessage(NetworkMessage.ItemMessage.newBuilder()
                                .setItemId(itemId).setQuantity(player.bag.getOrDefault(itemId, 0)))));
                success.setCrewStorageDetailsResponseMessage(storage(crew, CrewStorageType.CREW_ITEM));
            }
            case CREW_POKEMON -> {
                NetworkMessage.OurPokemonMessage.Builder pokemon = TradeArea.pokemon(player, request.getId());
                // The client sets its party leader from the first Pokémon left, so the last one stays.
                if (pokemon == null || player.party.size() < 2 || crew.pokemon.size() >= maxPokemon) {
                    fail(player, CrewActionType.STORAGE_DEPOSIT, pokemon == null || player.party.size() < 2
                            ? CrewActionFailureType.INVALID_REQUEST : CrewActionFailureType.STORAGE_SLOTS_FULL);
                    return;
                }
                List<NetworkMessage.PartySlotUpdateMessage> slots = TradeArea.takeFromParty(player, pokemon.getId());
                world.partyChanged(player);
                crew.pokemon.add(pokemon);
                success.setCrewPokemonStorageSuccessPartyUpdateMessage(NetworkMessage.CrewPokemonStorageSuccessPartyUpdateMessage
                                .newBuilder().setPlacedPokemonId(pokemon.getId()).addAllPartySlotUpdateMessage(slots))
                        .setCrewStorageDetailsResponseMessage(storage(crew, CrewStorageType.CREW_POKEMON));
            }
            default -> {
                fail(player, CrewActionType.STORAGE_DEPOSIT, CrewActionFailureType.INVALID_REQUEST);
                return;
            }
        }
        record(player, crew, StorageActionType.DEPOSIT, request);
        world.send(player, World.message(Type.Crew_Action_Succ_Mess).setCrewActionSuccessMessage(success));
    }

    private void withdraw(Player player, Crew crew, NetworkMessage.CrewStorageRequest request) {
        NetworkMessage.CrewActionSuccessMessage.Builder success = NetworkMessage.CrewActionSuccessMessage.newBuilder()
                .setCrewActionType(CrewActionType.STORAGE_WITHDRAW);
        switch (request.getCrewStorageRequestType()) {
            case CREW_CASH -> {
                int amount = request.getCashAmount();
                if (amount <= 0 || amount > crew.cash) {
                    fail(player, CrewActionType.STORAGE_WITHDRAW, CrewActionFailureType.NOT_ENOUGH_CASH);
                    return;
                }
                crew.cash -= amount;
                player.money += amount;
                success.setWasCashWithdrawalRequest(true).setTotalCashAfterWithdrawal(player.money)
                        .setCrewStorageDetailsResponseMessage(storage(crew, request.getMainViewType()));
            }
            case CREW_ITEM -> {
                int itemId = (int) request.getId();
                int quantity = request.getQuantity();
                if (quantity <= 0 || quantity > crew.items.getOrDefault(itemId, 0)) {
                    fail(player, CrewActionType.STORAGE_WITHDRAW, CrewActionFailureType.INVALID_REQUEST);
                    return;
                }
                crew.items.merge(itemId, -quantity, Integer::sum);
                crew.items.remove(itemId, 0);
                player.addItem(itemId, quantity);
                success.setWithdrawnItemWithLatestQuantity(NetworkMessage.ItemMessage.newBuilder()
                                .setItemId(itemId).setQuantity(player.bag.get(itemId)))
                        .setCrewStorageDetailsResponseMessage(storage(crew, CrewStorageType.CREW_ITEM));
            }
            case CREW_POKEMON -> {
                NetworkMessage.OurPokemonMessage.Builder pokemon = crew.pokemon.stream()
                        .filter(p -> p.getId() == request.getId()).findFirst().orElse(null);
                if (pokemon == null || player.party.size() >= TradeArea.PARTY_SIZE) {
                    fail(player, CrewActionType.STORAGE_WITHDRAW, pokemon == null
                            ? CrewActionFailureType.INVALID_REQUEST : CrewActionFailureType.NOT_ENOUGH_SPACE);
                    return;
                }
                crew.pokemon.remove(pokemon);
                TradeArea.giveToParty(player, pokemon);
                success.setWithdrawnPokemon(pokemon)
                        .setCrewStorageDetailsResponseMessage(storage(crew, CrewStorageType.CREW_POKEMON));
            }
            default -> {
                fail(player, CrewActionType.STORAGE_WITHDRAW, CrewActionFailureType.INVALID_REQUEST);
                return;
            }
        }
        record(player, crew, StorageActionType.WITHDRAW, request);
        world.send(player, World.message(Type.Crew_Action_Succ_Mess).setCrewActionSuccessMessage(success));
    }

    /** A storage change, for the moderators' crew storage log. */
    private void record(Player player, Crew crew, StorageActionType action, NetworkMessage.CrewStorageRequest request) {
        NetworkMessage.CrewStorageLog.Builder log = NetworkMessage.CrewStorageLog.newBuilder().setEpoch(System.currentTimeMillis())
                .setPerformedBy(player.name).setStorageAction(action.getId());
        switch (request.getCrewStorageRequestType()) {
            case CREW_CASH -> log.setName(CrewStorageEntityType.CASH.name()).setQuantity(request.getCashAmount())
                    .setStorageEntityType(CrewStorageEntityType.CASH.getId());
            case CREW_ITEM -> log.setName(itemNames.get((int) request.getId())).setQuantity(request.getQuantity())
                    .setStorageEntityType(CrewStorageEntityType.ITEM.getId());
            default -> {
                NetworkMessage.OurPokemonMessage.Builder pokemon = crew.pokemon.stream().filter(p -> p.getId() == request.getId())
                        .findFirst().orElseGet(() -> TradeArea.pokemon(player, request.getId()));
                log.setName(speciesNames.get(pokemon.getPokedexNum())).setPokemonId(request.getId()).setQuantity(1)
                        .setStorageEntityType(CrewStorageEntityType.POKEMON.getId());
            }
        }
        world.records.crewStorage(crew.name, log.build());
    }

    private NetworkMessage.CrewDetailMessage.Builder detail(Crew crew, Player viewer) {
        NetworkMessage.CrewDetailMessage.Builder detail = NetworkMessage.CrewDetailMessage.newBuilder()
                .setName(crew.name)
                .setLevel(crew.level)
                .setCurrentExp(crew.experience)
                .setJournal(crew.journal)
                .setLogoId(crew.logoId)
                .setIsLeader(viewer.id == crew.leaderId)
                .setIsCommanderOrLeader(crew.role(viewer) != Role.GRUNT)
                .setCrewUnlocksData(crew.unlocks);
        for (Player member : crew.members) {
            boolean leader = member.id == crew.leaderId;
            detail.addCrewMembers(NetworkMessage.CrewMemberDetailMessage.newBuilder()
                    .setDatabaseId(member.id)
                    .setUsername(member.name)
                    .setOnline(member.channel != null)
                    .setRoleId(crew.role(member).getId())
                    .addAllPermissionsIdList(leader ? Permission.Companion.toIdList(Permission.Companion.getAllPermissions())
                            : crew.permissions.getOrDefault(member.id, Set.of())));
        }
        return detail;
    }

    /** The storage view of one kind; the crew's cash and the leader's permissions come with each. */
    private NetworkMessage.CrewStorageDetailsResponseMessage storage(Crew crew, CrewStorageType type) {
        NetworkMessage.CrewStorageDetailsResponseMessage.Builder storage = NetworkMessage.CrewStorageDetailsResponseMessage
                .newBuilder()
                .setType(type == CrewStorageType.CREW_ITEM ? CrewStorageType.CREW_ITEM : CrewStorageType.CREW_POKEMON)
                .setCash(crew.cash)
                .setMaxCashAllowed(maxCash)
                .setMaxItemSlots(maxItems)
                .setMaxPokemonSlots(maxPokemon)
                .addAllPermissions(Permission.Companion.toIdList(Permission.Companion.getAllPermissions()));
        crew.items.forEach((itemId, quantity) -> storage.addItems(NetworkMessage.CrewStorageDetailsResponseMessage.Item
                .newBuilder().setId(itemId).setItemId(itemId).setQuantity(quantity)));
        for (NetworkMessage.OurPokemonMessage.Builder pokemon : crew.pokemon) {
            storage.addPokemons(NetworkMessage.CrewStoragePokemon.newBuilder()
                    .setId(pokemon.getId())
                    .setPokedexNumber(pokemon.getPokedexNum())
                    .setShiny(pokemon.getIsShiny())
                    .setAlpha(pokemon.getIsAlpha())
                    .setLevel(pokemon.getLevel())
                    .setNature(pokemon.getNature())
                    .setAbility(pokemon.getAbility())
                    .setGender(pokemon.getGender())
                    .setRarityId(pokemon.getRarityId())
                    .setCaughtRegionId(pokemon.getCaughtRegionId())
                    .setPokemonStats(pokemon.getPokemonStats())
                    .addAllMoves(pokemon.getMovesList().stream().map(move -> NetworkMessage.PokemonSummaryMoveData.newBuilder()
                            .setMoveName(move.getName()).setPp(move.getPp()).build()).toList()));
        }
        return storage.build();
    }

    private void fail(Player player, CrewActionType type, CrewActionFailureType failure) {
        world.send(player, World.message(Type.Crew_Action_Fail_Mess).setCrewActionFailureMessage(
                NetworkMessage.CrewActionFailureMessage.newBuilder().setCrewActionType(type).setErrorCode(failure.getId())));
    }

    /** "/debug_client <username> crewwars <minutes>": crew wars run from now for that long, told to everyone online. */
    private void startWars(Player player, String args) {
        String[] words = args.trim().split("\\s+");
        if (words.length == 3 && words[1].equalsIgnoreCase("crewwars") && words[2].matches("\\d{1,6}")) {
            warsEnd = System.currentTimeMillis() + Long.parseLong(words[2]) * 60_000;
            world.sendToAll(warsStart().build());
        }
    }

    private NetworkMessage.Builder warsStart() {
        return World.message(Type.Crew_Wars_Start_Mess).setCrewWarsStartMessage(NetworkMessage.CrewWarsStartMessage.newBuilder()
                .setEndTimeMillis(warsEnd)
                .setFormatMetadata(NetworkMessage.CrewWarsStartMessage.FormatMetadata.newBuilder()
                        .setFormatId(CrewWarsFormat.BATTLE_ROYALE.getId())));
    }

    /**
     * While crew wars run, a member of a crew holding the teleport skill goes to the crew wars map
     * (the crew_wars row of economy.csv), where the warps into it lead; else the refusal that fits.
     */
    private void fastTeleport(Player player) {
        Crew crew = crewOf.get(player.id);
        int mapId = EconomyData.row("crew_wars")[0];
        CrewActionFailureType failure = warsEnd <= System.currentTimeMillis() ? CrewActionFailureType.NO_CW_RUNNING
                : crew == null ? CrewActionFailureType.NOT_A_MEMBER_OF_ANY_CREW
                : crew.unlocks.getCrewWarTeleportSkill() == 0 ? CrewActionFailureType.CREW_TELEPORT_SKILL_MISSING
                : player.mapId == mapId ? CrewActionFailureType.ALREADY_ON_CW_MAP : null;
        if (failure != null) {
            world.send(player, World.message(Type.CWFastTeleportFailureMess).setCWFastTeleportFailureMessage(
                    NetworkMessage.CWFastTeleportFailureMessage.newBuilder().setErrorCode(failure.getId())));
            return;
        }
        int[] arrival = session.arrival(mapId);
        session.switchMap(player, mapId, arrival[0], arrival[1]);
    }

    /** Every crew's standing; the stand-in plays no crew war battles, so all stand at nothing yet. */
    private void stats(Player player) {
        NetworkMessage.CrewWarsStatsResponseMessage.Builder stats = NetworkMessage.CrewWarsStatsResponseMessage.newBuilder();
        for (Crew crew : crews) {
            stats.addCrewWarsStatsList(NetworkMessage.CrewWarsStatsResponseMessage.CrewWarsStats.newBuilder()
                    .setCrewName(crew.name));
        }
        world.send(player, World.message(Type.CrewWarsStatsResponseMess).setCrewWarsStatsResponseMessage(stats));
    }
}
