package com.jalvera.game.client.network;

import static com.jalvera.game.client.network.StandInTestSupport.nextV2;
import static com.jalvera.game.client.network.StandInTestSupport.take;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.utils.IntMap;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.jalvera.common.altar.AltarType;
import com.jalvera.common.crew.CrewAction;
import com.jalvera.common.crew.CrewActionFailureType;
import com.jalvera.common.data.ItemData;
import com.jalvera.common.data.ItemType;
import com.jalvera.common.moderation.ServerCommand;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Type;
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2;
import com.jalvera.common.tradehouse.WishlistStatus;
import com.jalvera.game.client.assets.data.ItemDataWrapper;
import com.jalvera.game.client.entity.player.OurPlayer;
import com.jalvera.game.client.entity.player.manager.OurPlayerManager;
import com.jalvera.game.client.map.MapManager;
import com.jalvera.game.client.network.StandInTestSupport.Client;
import com.jalvera.game.client.network.message.MessageFactory;
import com.jalvera.game.client.ui.ClientNotificationService;
import com.jalvera.game.client.ui.components.LocalizedItemSearchIndex;
import com.jalvera.game.client.ui.dialogs.LocaleService;
import com.jalvera.game.client.ui.dialogs.crew.CrewDialog;
import com.jalvera.game.client.ui.dialogs.crew.CrewDialogService;

import java.util.Locale;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Two players on the stand-in: the altar's donations and blessing, crew invitations, membership
 * and logs, and trade-house wishlists, each request built by MessageFactory and each answer handed
 * to what the client does with it.
 */
class AltarCrewWishlistOverTheWireTest {
    private static final MessageFactory FACTORY = new MessageFactory();
    /**
     * This is verified against in the crew test, so it has to be a Mockito mock that the client
     * notifications go through.
     */
    private static ClientNotificationService notifications;
    private static StandInTestSupport.Server server;
    private static Client ash;
    private static Client misty;

    @BeforeAll
    static void logInTwoPlayers() throws Exception {
        server = StandInTestSupport.Server.start();
        notifications = StandInTestSupport.notifications();
        ash = server.logIn("ash");
        misty = server.logIn("misty");
    }

    @AfterAll
    static void stopServer() {
        // Both shared clients disconnect before the server stops.
        java.util.List.of(ash, misty).forEach(Client::disconnect);
        server.server().stop();
    }

    @Test
    void donationsUpToTheGoalStartTheBlessingForEveryone() {
        // The priest command answers with the EXP altar's donation info, whose trigger amount sets
        // the donations below.
        ash.send(FACTORY.getServerCommandMessage(ServerCommand.PRIEST_EXP.getId(), "/priest_exp"));
        NetworkMessage.AltarDonationInfoMessage info = take(NetworkMessage.class, m -> m.getType() == Type.Altar_Donation_Info_Mess)
                .getAltarDonationInfoMessage();
        assertEquals(AltarType.EXP, AltarType.fromId(info.getAltarType()));
        // Tokens are never held, so that donation fails with a reason the client shows from its altar texts.
        ash.send(FACTORY.getAltarDonationRequestMessage(info.getAltarType(), NetworkMessage.AltarDonationType.ALTAR_DONATOR_TOKENS, 1));
        NetworkMessage.AltarDonationRequestResponseMessage refused = take(NetworkMessage.class,
                m -> m.getType() == Type.Altar_Donation_Req_Res_Mess).getAltarDonationRequestResponseMessage();
        // The failure reason's name, lowercased with Locale.ROOT so the case mapping doesn't
        // depend on the machine's locale, is the key the client looks up in the altar texts.
        LocaleService.of("altar").get(refused.getFailureReason().getName().toLowerCase(Locale.ROOT));

        // The goal is split between the two players. With a trigger of 1000, ash gives 500 and
        // misty the remaining 500. With 1001, ash gives 500 and misty 501, so the two donations
        // always reach the goal exactly.
        int half = info.getTriggerAmount() / 2;
        ash.send(FACTORY.getAltarDonationRequestMessage(info.getAltarType(), NetworkMessage.AltarDonationType.ALTAR_CASH, half));
        assertTrue(take(NetworkMessage.class, m -> m.getType() == Type.Altar_Donation_Req_Res_Mess).getAltarDonationRequestResponseMessage().getSuccess());
        // After ash's half, the amount left is the trigger amount minus that half.
        assertEquals(info.getTriggerAmount() - half, take(NetworkMessage.class, m -> m.getType() == Type.Altr_Got_Money_Mess)
                .getAltarGotMoneyMessage().getAmountLeft());
        // Each client gets this update, so the second copy is dropped here before the next take
        // looks for the blessing.
        take(NetworkMessage.class, m -> m.getType() == Type.Altr_Got_Money_Mess);
        misty.send(FACTORY.getAltarDonationRequestMessage(info.getAltarType(), NetworkMessage.AltarDonationType.ALTAR_CASH,
                info.getTriggerAmount() - half));
        // The blessing reaches each of the two clients, so two triggered messages are taken.
        for (int client = 0; client < 2; client++) {
            NetworkMessage.AltarTriggeredMessage blessing = take(NetworkMessage.class, m -> m.getType() == Type.Altar_Triggered_Mess)
                    .getAltarTriggeredMessage();
            assertEquals(NetworkMessage.ExpBoostType.SERVER, blessing.getExpBoostType());
            // The duration is compared with the current time in milliseconds, so it holds the
            // moment the boost ends.
            assertTrue(blessing.getDuration() > System.currentTimeMillis());
        }
        // A player who logs in while it runs is told it is in progress.
        Client late = server.logIn("brock");
        // The in-progress message carries an AltarTriggeredMessage describing the running boost.
        assertEquals(NetworkMessage.ExpBoostType.SERVER, take(NetworkMessage.class, m -> m.getType() == Type.Altar_In_Progress_Mess)
                .getAltarTriggeredMessage().getExpBoostType());
        late.disconnect();
    }

    @Test
    void anInvitedPlayerJoinsLeavesAndTheCrewLogTellsIt() {
        // Misty's player is a mock so that the crew id her service sets on leaving can be
        // verified.
        OurPlayer mistyPlayer = mock(OurPlayer.class);
        CrewDialogService mistyCrew = new CrewDialogService(mistyPlayer, mock(Stage.class), mock(MapManager.class), mock(OurPlayerManager.class));
        ash.send(FACTORY.getCreateCrewMessage("Cerulean"));
        // This drops ash's success answer for creating the crew.
        take(NetworkMessage.class, m -> m.getType() == Type.Crew_Action_Succ_Mess);
        ash.send(FACTORY.getCrewInviteMessage("misty"));
        // Misty receives the invite and hands it back unchanged in her acceptance.
        NetworkMessage.CrewInviteRequestMessage invite = take(NetworkMessage.class, m -> m.getType() == Type.Crew_Invite_Req_Mess)
                .getCrewInviteRequestMessage();
        // Ash also gets a success answer for sending the invite, which is dropped here.
        take(NetworkMessage.class, m -> m.getType() == Type.Crew_Action_Succ_Mess);
        misty.send(FACTORY.getCrewInviteResponseMessage(true, invite));
        assertEquals("Cerulean", take(NetworkMessage.class, m -> m.getType() == Type.Crew_Invite_Accept_Succ_Mess)
                .getCrewInviteAcceptSuccessMessage().getCrewName());
        // The join is reported with the new member's name.
        assertEquals("misty", take(NetworkMessage.class, m -> m.getType() == Type.Crew_Member_Join_Mess)
                .getCrewMemberJoinedMessage().getUsername());

        // A grunt may not kick: the failure shows with its own text.
        misty.send(FACTORY.getCrewActionRequestMessage(NetworkMessage.CrewActionType.MEMBER_KICK, ash.login().getId()));
        mistyCrew.handleCrewActionFailureMessage(take(NetworkMessage.class, m -> m.getType() == Type.Crew_Action_Fail_Mess)
                .getCrewActionFailureMessage());
        // The expected text is the crew_action_failure message filled with the localized text of
        // the failure type's key.
        verify(notifications).showNotification(LocaleService.of("crew_manager").get("crew_action_failure",
                LocaleService.of("crew_manager").get(CrewActionFailureType.NOT_ENOUGH_PERMISSIONS.getLocaleKey())));

        misty.send(FACTORY.getCrewLeaveMessage());
        mistyCrew.handleCrewActionSuccessMessage(take(NetworkMessage.class, m -> m.getType() == Type.Crew_Action_Succ_Mess)
                .getCrewActionSuccessMessage());
        // Leaving is shown on the client by resetting the player's crew id to 0.
        verify(mistyPlayer).setCrewId(0);
        assertEquals("misty", take(NetworkMessage.class, m -> m.getType() == Type.Crew_Member_Left_Mess).getCrewLeftMessage().getUsername());

        ash.send(FACTORY.getCrewActionRequestMessage(NetworkMessage.CrewActionType.CREW_LOGS_VIEW));
        NetworkMessage.CrewActionLogsMessage logs = take(NetworkMessage.class, m -> m.getType() == Type.Crew_Action_Succ_Mess)
                .getCrewActionSuccessMessage().getCrewActionLogsMessage();
        // Log entries store the action as an index into CrewAction.values(). Exactly three entries
        // are expected in this order, so the refused kick leaves no entry.
        assertEquals(java.util.List.of(CrewAction.CREATE, CrewAction.MEMBER_INVITE, CrewAction.LEAVE),
                logs.getCrewActionLogList().stream().map(log -> CrewAction.values()[log.getCrewAction()]).toList());
    }

    @Test
    void theCrewDialogClosesWhenTheStorageAnswerComesAfterAnotherCategoryWasChosen() {
        // Assets are loaded because the crew dialog builds its widgets from them.
        StandInTestSupport.loadAssets();
        // A separate player is used so this crew doesn't collide with the crew built in the other
        // test.
        Client gary = server.logIn("gary");
        gary.send(FACTORY.getCreateCrewMessage("Viridian"));
        take(NetworkMessage.class, m -> m.getType() == Type.Crew_Action_Succ_Mess);
        gary.send(FACTORY.getCrewDetailsRequestMessage());
        // The Stage gets a mocked Batch so no real drawing happens.
        Stage stage = new Stage(new ScreenViewport(), mock(Batch.class));
        CrewDialogService crew = new CrewDialogService(mock(OurPlayer.class), stage, mock(MapManager.class), mock(OurPlayerManager.class));
        crew.handleCrewDetailsMessage(take(NetworkMessage.class, m -> m.getType() == Type.Crew_Det_Mess).getCrewDetailMessage());
        // The details message opens the dialog on the stage, and it is the last actor added.
        CrewDialog dialog = (CrewDialog) stage.getActors().peek();
        // The grouped category buttons: summary, skills, storage. Storage's request goes out on the
        // game's connection, so the test's connection sends the same one.
        java.util.List<Button> categories = StandInTestSupport.<Button>actors(dialog, Button.class).stream()
                .filter(button -> button.getButtonGroup() != null).toList();
        // Choosing storage first, then switching back to summary before the storage answer
        // arrives, is the order that makes the answer a late one.
        categories.get(2).setChecked(true);
        gary.send(FACTORY.getCrewStorageDetailsRequestMessage(NetworkMessage.CrewStorageType.CREW_POKEMON));
        categories.get(0).setChecked(true);
        crew.handleCrewStorageDetailMessage(take(NetworkMessage.class, m -> m.getType() == Type.CrewStorageDetailsResponseMess)
                .getCrewStorageDetailsResponseMessage());
        // Even with the storage answer coming after another category was chosen, the dialog must
        // still be able to close.
        assertTrue(dialog.canCloseDialog());
        gary.disconnect();
    }

    @Test
    void aWishlistIsPaidForFromTheMoneyAndFulfilledFromAnotherBag() {
        // The wished item is one that misty holds, so she can fulfil the wish.
        int itemId = misty.login().getItems(0).getItemId();
        // The price is per unit, as the fulfilment of one unit at 10 earning 10 shows. Asking
        // ash's whole money for each of two units needs twice what he has, so the request is
        // refused.
        ash.send(FACTORY.getTradeHouseWishlistCreateRequestMessage(itemId, 2, ash.login().getMoney()));
        NetworkMessageV2.TradeHouseWishlistActionResponseMessage refused = nextV2(NetworkMessageV2.Type.TradeHouseWishlistActionResponseMess)
                .getTradeHouseWishlistActionResponseMessage();
        assertEquals(NetworkMessageV2.WishlistViolation.WISHLIST_INSUFFICIENT_FUNDS, refused.getViolationCode());
        ash.send(FACTORY.getTradeHouseWishlistCreateRequestMessage(itemId, 2, 10));
        // Two units at 10 each are within his money, and this answer is only dropped.
        nextV2(NetworkMessageV2.Type.TradeHouseWishlistActionResponseMess);

        // The search is narrowed to ash's wishlists, and the first result is the wish just
        // created.
        misty.send(FACTORY.getTradeHouseWishlistSearchMessage("", null, null, null, null, "ash", true, null,
                NetworkMessageV2.WishlistSortBy.WISHLIST_PRICE_DESC, 0));
        NetworkMessageV2.TradeHouseWishlistEntry wish = nextV2(NetworkMessageV2.Type.TradeHouseWishlistActionResponseMess)
                .getTradeHouseWishlistActionResponseMessage().getListResponse().getWishlists(0);
        // Only one of the two wanted units is delivered.
        misty.send(FACTORY.getTradeHouseWishlistFulfillRequestMessage(wish.getId(), 1));
        assertEquals(10, nextV2(NetworkMessageV2.Type.TradeHouseWishlistActionResponseMess).getTradeHouseWishlistActionResponseMessage()
                .getFulfillResponse().getTotalEarned());
        // The buyer is told who fulfilled the wish.
        assertEquals("misty", nextV2(NetworkMessageV2.Type.TradeHouseWishlistNotificationMess).getTradeHouseWishlistNotificationMessage()
                .getSellerName());
        ash.send(FACTORY.getTradeHouseWishlistViewMineRequestMessage(0));
        // One of two units delivered leaves the wish partially fulfilled.
        assertEquals(WishlistStatus.PARTIALLY_FULFILLED, WishlistStatus.get(nextV2(NetworkMessageV2.Type.TradeHouseWishlistActionResponseMess)
                .getTradeHouseWishlistActionResponseMessage().getListResponse().getWishlists(0).getStatus()));
    }

    @Test
    void theWishlistItemSearchPutsAnAccentedExactNameFirst() {
        // The create dialog's item search in Spanish: "poción" is one item's whole name and part of another's.
        IntMap<ItemData> items = new IntMap<>();
        // "Potion" translates to a whole name, "Poción", and "Hyper Potion" to one that contains
        // it, "Hiperpoción", so both match the query.
        items.put(1, new ItemData(1, "Potion", ItemType.GENERAL_ITEMS, "", null));
        items.put(2, new ItemData(2, "Hyper Potion", ItemType.GENERAL_ITEMS, "", null));
        ObjectMap<String, ItemDataWrapper.TranslatedItemData> spanish = new ObjectMap<>();
        spanish.put("Potion", new ItemDataWrapper.TranslatedItemData("Poción", ""));
        spanish.put("Hyper Potion", new ItemDataWrapper.TranslatedItemData("Hiperpoción", ""));
        ObjectMap<String, ObjectMap<String, ItemDataWrapper.TranslatedItemData>> translations = new ObjectMap<>();
        // Translations are keyed by the language code "es", which the "spanish" preference
        // selects.
        translations.put("es", spanish);
        Preferences preferences = Gdx.app.getPreferences("PokemonBlazeOnline");
        // The stored language is read first so the finally block can restore it for later tests.
        String language = preferences.getString("language", "english");
        preferences.putString("language", "spanish");
        try {
            // The exact, accented match must come before the longer name that only contains it,
            // within the limit of 15 results.
            assertEquals(java.util.List.of("Poción", "Hiperpoción"),
                    new LocalizedItemSearchIndex(new ItemDataWrapper(items, new ObjectMap<>(), translations)).search("poción", 15)
                            .stream().map(LocalizedItemSearchIndex.SearchResult::getDisplayName).toList());
        } finally {
            preferences.putString("language", language);
        }
    }
}
