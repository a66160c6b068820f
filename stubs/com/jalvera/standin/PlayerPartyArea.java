/*
 * Stand-in for the game server's player parties (groups of players, not Pokémon; the server is
 * not part of this project): opening the party dialog (the create dialog without a party, the
 * details with one), creating a party, inviting a player online and the answer, kick, leave and
 * delete, and members going online or offline. The client never enables its 'party' HUD button,
 * so the chat command "/debug_client <username> party" does for that player what the button would
 * ask.
 */
package com.jalvera.standin;

import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2;
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2.PartyAction;
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2.Type;
import com.jalvera.common.party.PartyActionFailureType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class PlayerPartyArea {
    private final World world;
    private final Map<Integer, Party> partyOf = new HashMap<>();
    private final Map<Long, Party> parties = new HashMap<>();
    /** Invites waiting for an answer: invited player id to the party. */
    private final Map<Integer, Party> invites = new HashMap<>();
    private long lastPartyId;

    private static final class Party {
        final long id;
        final String name;
        final long createdAt = System.currentTimeMillis();
        Player leader;
        final List<Player> members = new ArrayList<>();

        Party(long id, String name, Player leader) {
            this.id = id;
            this.name = name;
            this.leader = leader;
            members.add(leader);
        }
    }

    PlayerPartyArea(World world) {
        this.world = world;
        world.on(Type.PlayerPartyDialogOpenRequestMess, (player, message) -> open(player));
        world.onCommand("debug_client", this::command);
        world.on(Type.PartyCreateRequestMess, (player, message) -> create(player, message.getPartyCreateRequestMessage().getName().trim()));
        world.on(Type.PartyInviteRequestMess, (player, message) -> invite(player, message.getPartyInviteRequestMessage().getUsernameOrId().trim()));
        world.on(Type.InvitedToPartyResponseMess, (player, message) -> answer(player, message.getInvitedToPartyResponseMessage()));
        world.on(Type.PartyActionMess, (player, message) -> action(player, message.getPartyActionMessage()));
        world.onLogin(player -> event(partyOf.get(player.id), PartyAction.RES_ONLINE, player));
        world.onLogout(player -> {
            invites.remove(player.id);
            event(partyOf.get(player.id), PartyAction.RES_OFFLINE, player);
        });
    }

    private void command(Player sender, String args) {
        String[] words = args.trim().split("\\s+");
        Player player = world.player(words[0]);
        if (player != null && words.length == 2 && words[1].equalsIgnoreCase("party")) {
            open(player);
        }
    }

    private void open(Player player) {
        Party party = partyOf.get(player.id);
        if (party == null) {
            world.send(player, World.message(Type.PlayerPartyDialogOpenRequestMess));
        } else {
            world.send(player, World.message(Type.ViewPartyDetailsResponseMess).setViewPartyDetailsResponseMessage(
                    NetworkMessageV2.ViewPartyDetailsResponseMessage.newBuilder().setSuccess(true)
                            .setViewPartyDetailsResponse(details(party, player))));
        }
    }

    private void create(Player player, String name) {
        PartyActionFailureType failure = partyOf.containsKey(player.id) ? PartyActionFailureType.ALREADY_IN_PARTY
                : name.isEmpty() ? PartyActionFailureType.INVALID_NAME_FORMAT
                : parties.values().stream().anyMatch(p -> p.name.equalsIgnoreCase(name)) ? PartyActionFailureType.PARTY_NAME_TAKEN
                : null;
        NetworkMessageV2.PartyCreateResponseMessage.Builder response = NetworkMessageV2.PartyCreateResponseMessage.newBuilder()
                .setSuccess(failure == null);
        if (failure != null) {
            response.setFailureReasonCode(failure.getId());
        } else {
            Party party = new Party(++lastPartyId, name, player);
            parties.put(party.id, party);
            partyOf.put(player.id, party);
        }
        world.send(player, World.message(Type.PartyCreateResponseMess).setPartyCreateResponseMessage(response));
        if (failure == null) {
            open(player);
        }
    }

    private void invite(Player player, String nameOrId) {
        Party party = partyOf.get(player.id);
        Player target = world.player(nameOrId);
        if (target == null && nameOrId.matches("\\d{1,9}")) {
            target = world.player(Integer.parseInt(nameOrId));
        }
        PartyActionFailureType failure = party == null ? PartyActionFailureType.NOT_IN_PARTY
                : party.leader != player ? PartyActionFailureType.NOT_PARTY_LEADER
                : target == null ? PartyActionFailureType.TARGET_NOT_FOUND
                : target == player ? PartyActionFailureType.CANNOT_INVITE_SELF
                : party.members.contains(target) ? PartyActionFailureType.TARGET_IN_YOUR_PARTY
                : partyOf.containsKey(target.id) ? PartyActionFailureType.TARGET_ALREADY_IN_PARTY
                : invites.containsKey(target.id) ? PartyActionFailureType.INVITE_ALREADY_PENDING
                : null;
        NetworkMessageV2.PartyInviteServerResponseMessage.Builder response = NetworkMessageV2.PartyInviteServerResponseMessage
                .newBuilder().setSuccess(failure == null);
        if (failure != null) {
            response.setErrorCode(failure.getId());
        } else {
            response.setMemberName(target.name);
            invites.put(target.id, party);
            world.send(target, World.message(Type.InvitedToPartyRequestMess).setInvitedToPartyRequestMessage(
                    NetworkMessageV2.InvitedToPartyRequestMessage.newBuilder().setPartyId(party.id).setPartyName(party.name)
                            .setInviterName(player.name)));
        }
        world.send(player, World.message(Type.PartyInviteServerResponseMess).setPartyInviteServerResponseMessage(response));
    }

    private void answer(Player player, NetworkMessageV2.InvitedToPartyResponseMessage answer) {
        Party party = invites.get(player.id);
        NetworkMessageV2.InvitedToPartyResponseResultMessage.Builder result = NetworkMessageV2.InvitedToPartyResponseResultMessage
                .newBuilder();
        if (party == null || party.id != answer.getPartyId() || !parties.containsKey(party.id)) {
            invites.remove(player.id);
            world.send(player, World.message(Type.InvitedToPartyResponseResultMess).setInvitedToPartyResponseResultMessage(
                    result.setSuccess(false).setFailureReason(PartyActionFailureType.INVITE_NOT_FOUND.getId())));
            return;
        }
        invites.remove(player.id);
        world.send(party.leader, World.message(Type.PendingPartyInviteResultMess).setPendingPartyInviteResultMessage(
                NetworkMessageV2.PendingPartyInviteResultMessage.newBuilder().setAccepted(answer.getAccepted())
                        .setUsernameWhoDeniedOrAccepted(player.name)));
        if (!answer.getAccepted()) {
            return;
        }
        if (partyOf.containsKey(player.id)) {
            world.send(player, World.message(Type.InvitedToPartyResponseResultMess).setInvitedToPartyResponseResultMessage(
                    result.setSuccess(false).setFailureReason(PartyActionFailureType.ALREADY_IN_PARTY.getId())));
            return;
        }
        party.members.add(player);
        partyOf.put(player.id, party);
        world.send(player, World.message(Type.InvitedToPartyResponseResultMess).setInvitedToPartyResponseResultMessage(
                result.setSuccess(true).setPartyName(party.name)));
        event(party, PartyAction.RES_JOINED, player);
    }

    private void action(Player player, NetworkMessageV2.PartyActionMessage request) {
        Party party = partyOf.get(player.id);
        PartyAction action = request.getAction();
        NetworkMessageV2.PartyActionResultMessage.Builder result = NetworkMessageV2.PartyActionResultMessage.newBuilder()
                .setAction(action);
        Player kicked = party == null ? null
                : party.members.stream().filter(m -> m.id == request.getMemberId()).findFirst().orElse(null);
        PartyActionFailureType failure = party == null ? PartyActionFailureType.NOT_IN_PARTY
                : action == PartyAction.REQ_LEAVE ? (party.leader == player ? PartyActionFailureType.CANNOT_LEAVE_PARTY_BECAUSE_LEADER : null)
                : party.leader != player ? PartyActionFailureType.NOT_PARTY_LEADER
                : action == PartyAction.REQ_DELETE ? null
                : action != PartyAction.REQ_KICK ? PartyActionFailureType.SERVER_ERROR
                : kicked == null ? PartyActionFailureType.MEMBER_NOT_IN_PARTY
                : kicked == player ? PartyActionFailureType.CANNOT_KICK_SELF
                : null;
        if (failure != null) {
            world.send(player, World.message(Type.PartyActionResultMess).setPartyActionResultMessage(
                    result.setSuccess(false).setFailureReasonCode(failure.getId())));
            return;
        }
        switch (action) {
            case REQ_KICK -> {
                leave(party, kicked);
                world.send(kicked, World.message(Type.KickedFromPartyMess));
                result.setMemberName(kicked.name);
                event(party, PartyAction.RES_KICKED, kicked);
            }
            case REQ_LEAVE -> {
                leave(party, player);
                event(party, PartyAction.RES_LEAVE, player);
            }
            default -> {
                parties.remove(party.id);
                invites.values().removeIf(p -> p == party);
                for (Player member : List.copyOf(party.members)) {
                    leave(party, member);
                    if (member != player) {
                        world.send(member, World.message(Type.PartyEventMess).setPartyEventMessage(
                                NetworkMessageV2.PartyEventMessage.newBuilder().setAction(PartyAction.RES_DELETED)));
                    }
                }
            }
        }
        world.send(player, World.message(Type.PartyActionResultMess).setPartyActionResultMessage(result.setSuccess(true)));
    }

    private void leave(Party party, Player member) {
        party.members.remove(member);
        partyOf.remove(member.id);
    }

    /** Tells the party's other members what happened to one of them, with the party as it now is. */
    private void event(Party party, PartyAction action, Player about) {
        if (party == null) {
            return;
        }
        for (Player member : party.members) {
            if (member != about) {
                world.send(member, World.message(Type.PartyEventMess).setPartyEventMessage(
                        NetworkMessageV2.PartyEventMessage.newBuilder().setAction(action).setMemberName(about.name)
                                .setViewPartyDetailsResponse(details(party, member))));
            }
        }
    }

    private NetworkMessageV2.ViewPartyDetailsResponse.Builder details(Party party, Player viewer) {
        NetworkMessageV2.ViewPartyDetailsResponse.Builder details = NetworkMessageV2.ViewPartyDetailsResponse.newBuilder()
                .setPartyName(party.name)
                .setCreatedAt(party.createdAt)
                .setCanTakeAdminActions(party.leader == viewer)
                .setLeader(member(party.leader))
                .setCanAddMoreMembers(true);
        party.members.forEach(member -> details.addMembers(member(member)));
        return details;
    }

    private NetworkMessageV2.PartyMember.Builder member(Player player) {
        return NetworkMessageV2.PartyMember.newBuilder().setId(player.id).setName(player.name)
                .setOnline(world.player(player.id) == player);
    }
}
