package com.jalvera.game.client.network;

import static com.jalvera.game.client.network.StandInTestSupport.HOST;
import static com.jalvera.game.client.network.StandInTestSupport.actors;
import static com.jalvera.game.client.network.StandInTestSupport.loadAssets;
import static com.jalvera.game.client.network.StandInTestSupport.setUp;
import static com.jalvera.game.client.network.StandInTestSupport.take;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.jalvera.common.account.AccountUpdateError;
import com.jalvera.common.data.ItemData;
import com.jalvera.common.data.ItemDataLoader;
import com.jalvera.common.data.ItemType;
import com.jalvera.common.data.StatType;
import com.jalvera.common.moderation.AdminLevel;
import com.jalvera.common.moderation.ServerCommand;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage;
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2;
import com.jalvera.common.statistics.PlayerStatType;
import com.jalvera.common.statistics.StatRange;
import com.jalvera.common.stats.EVAllocationFailureReason;
import com.jalvera.game.client.map.MapManager;
import com.jalvera.game.client.network.StandInTestSupport.Client;
import com.jalvera.game.client.network.message.MessageFactory;
import com.jalvera.game.client.ui.ClientNotificationService;
import com.jalvera.game.client.ui.dialogs.LocaleService;
import com.jalvera.game.client.ui.dialogs.account.AccountDialogService;
import com.jalvera.game.client.ui.dialogs.account.UpdateEmailDialog;
import com.jalvera.standin.StandInServer;
import com.kotcrab.vis.ui.widget.VisTextField;

import java.util.Map;
import java.util.Properties;

import kotlin.Unit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The player's own dialogs against the stand-in server: requests built by MessageFactory go out
 * through DefaultNetworkService, and the answers NetworkHandler queues for the game screen carry the
 * player's state, read back with the client's own codes and rules.
 */
class PlayerDialogsOverTheWireTest {
    /**
     * The settings come from setUp and supply the client version and the list of moderator names.
     */
    private static Properties settings;
    private static StandInServer server;
    private static int port;
    private static final MessageFactory MESSAGES = new MessageFactory();

    @BeforeAll
    static void startServer() throws Exception {
        settings = setUp();
        server = new StandInServer(settings);
        // Port 0 lets the system pick a free port, and start returns the one actually bound, which
        // every login uses.
        port = server.start(HOST, 0);
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    @Test
    void partyEvsNeedUnassignedOnesAndPartyOrderSwaps() throws Exception {
        Client client = logIn("evs");
        // The ids of the first two party members are used for the EV refresh, the EV assignment
        // and the swap.
        long first = client.login().getParty(0).getId();
        long second = client.login().getParty(1).getId();

        client.send(MESSAGES.getUnAssignedEvRefreshMessage(first));
        // The refresh answer names the Pokémon it was asked for.
        assertEquals(first, take(NetworkMessage.class, m -> m.getType() == NetworkMessage.Type.UnAssignedEvRefreshResponseMess)
                .getUnassignedEVAndHappinessRefreshResponseMessage().getPokemonId());

        client.send(MESSAGES.getEvAssignRequestMessage(first, Map.of(StatType.ATK, 4)));
        NetworkMessage.UnAssignedEVAssignRequestResponseMessage assigned = take(NetworkMessage.class,
                m -> m.getType() == NetworkMessage.Type.UnAssignedEVAssignRequestResponseMess).getUnAssignedEVAssignRequestResponseMessage();
        // The new player has too few unassigned EVs to give 4 to Attack, so the assignment fails
        // with that reason.
        assertFalse(assigned.getSuccess());
        assertEquals(EVAllocationFailureReason.NOT_ENOUGH_UNASSIGNED_EVS, EVAllocationFailureReason.getFailureReason(assigned.getErrorCode()));

        client.send(MESSAGES.getPartyMemberSwapRequestMessage(first, second));
        NetworkMessage.PartyPokemonSwapResponseMessage swapped = take(NetworkMessage.class,
                m -> m.getType() == NetworkMessage.Type.PartyPokemonSwapResponseMess).getPartyPokemonSwapResponseMessage();
        // After the swap, the Pokémon that was second is in slot 0.
        assertEquals(second, swapped.getNewParty(0).getPokemonId());
        client.disconnect();
    }

    @Test
    void trainerCardShowsTheJournalWrittenAndTakesOffClothes() throws Exception {
        Client client = logIn("card");
        client.send(MESSAGES.getTrainerCardJournalUpdateRequestMessage("Out fishing."));
        assertTrue(take(NetworkMessage.class, m -> m.getType() == NetworkMessage.Type.JournalUpdateRequestResponseMess)
                .getJournalUpdateRequestResponseMessage().getSuccess());
        // The card is requested for the player's own id, so it should show the journal just
        // written and the login's money.
        client.send(MESSAGES.getTrainerCardRequestMessage(client.login().getId()));
        NetworkMessage.TrainerCardRequestResponseMessageV2 card = take(NetworkMessage.class,
                m -> m.getType() == NetworkMessage.Type.TrainerCardRequestResponseV2Mess).getTrainerCardRequestResponseMessageV2();
        assertEquals("Out fishing.", card.getJournal());
        assertEquals(client.login().getMoney(), card.getTrainerCardPlayerStats().getMoney());

        java.util.List<Integer> worn = client.login().getPaperDollMessage().getPaperDollsList();
        // All worn clothes but the first are sent, so the answer must report the first one as
        // removed.
        client.send(MESSAGES.getPaperdollUpdateRequestMessage(worn.subList(1, worn.size())));
        NetworkMessage.PaperdollUpdateResponseMessage clothes = take(NetworkMessage.class,
                m -> m.getType() == NetworkMessage.Type.PaperdollUpdateResponseMess).getPaperdollUpdateResponseMessage();
        assertEquals(worn.get(0), clothes.getUpdates(0).getPaperDollId());
        assertEquals(NetworkMessage.PaperDollUpdateType.REMOVE, clothes.getUpdates(0).getPaperDollUpdateType());
        client.disconnect();
    }

    @Test
    void accountChangesNeedThePasswordAndShowOnReopening() throws Exception {
        Client client = logIn("account");
        // The password is wrong here, and the account update is refused with that error.
        client.send(MESSAGES.getAccountUpdateRequestMessage("wrong", "new@example.org", null));
        assertEquals(AccountUpdateError.WRONG_PASSWORD, AccountUpdateError.Companion.fromCode(take(NetworkMessageV2.class,
                m -> m.getType() == NetworkMessageV2.Type.AccountUpdateResponseMess).getAccountUpdateResponseMessage().getErrorCode()));
        // "secret" is the password that logIn uses, so this update succeeds.
        client.send(MESSAGES.getAccountUpdateRequestMessage("secret", "new@example.org", null));
        assertTrue(take(NetworkMessageV2.class, m -> m.getType() == NetworkMessageV2.Type.AccountUpdateResponseMess)
                .getAccountUpdateResponseMessage().getSuccess());
        client.send(MESSAGES.getAccountDetailsRequestMessage());
        assertEquals("new@example.org", take(NetworkMessageV2.class, m -> m.getType() == NetworkMessageV2.Type.AccountDetailsResponseMess)
                .getAccountDetailsResponseMessage().getEmail());
        client.disconnect();
    }

    @Test
    void aRejectedEmailCodeLeavesTheCodeStepOpenToRetryResendOrCancel() throws Exception {
        // Assets are loaded because the email dialog builds its widgets from them.
        loadAssets();
        Client client = logIn("mailer");
        Stage stage = new Stage(new ScreenViewport(), mock(Batch.class));
        AccountDialogService accounts = new AccountDialogService(stage, mock(ClientNotificationService.class), mock(MapManager.class));
        // The callback returns Unit.INSTANCE because it implements a Kotlin function type that
        // returns Unit.
        UpdateEmailDialog dialog = new UpdateEmailDialog(stage, "mailer@example.org", mock(MapManager.class), email -> Unit.INSTANCE);
        // The fields are used in order: new email, password, then verification code.
        java.util.List<VisTextField> fields = actors(dialog, VisTextField.class);
        // The dialog's own requests go out on the game's connection, so the test's connection sends the same ones.
        fields.get(0).setText("mailer2@example.org");
        fields.get(1).setText("secret");
        // toggle changes the button's checked state, which fires its change listener as a click
        // would.
        button(dialog, "send_code").toggle();
        client.send(MESSAGES.getEmailVerificationRequestMessage("secret", "mailer2@example.org"));
        // Handing over the verification answer moves the dialog to the code step.
        accounts.handleEmailVerificationResponseMessage(take(NetworkMessageV2.class,
                m -> m.getType() == NetworkMessageV2.Type.EmailVerificationResponseMess).getEmailVerificationResponseMessage());

        fields.get(2).setText("123456");
        button(dialog, "verify_email").toggle();
        client.send(MESSAGES.getEmailVerificationConfirmMessage("123456", "mailer2@example.org"));
        NetworkMessageV2.AccountUpdateResponseMessage rejected = take(NetworkMessageV2.class,
                m -> m.getType() == NetworkMessageV2.Type.AccountUpdateResponseMess).getAccountUpdateResponseMessage();
        // The code typed here is rejected as invalid.
        assertEquals(AccountUpdateError.INVALID_CODE, AccountUpdateError.Companion.fromCode(rejected.getErrorCode()));
        accounts.handleAccountUpdateResponseMessage(rejected);
        // After the rejection, the code field and the verify, resend and cancel buttons stay
        // enabled.
        assertFalse(fields.get(2).isDisabled());
        for (String text : new String[]{"verify_email", "resend_code", "cancel"}) {
            assertFalse(button(dialog, text).isDisabled(), text);
        }
        client.disconnect();
    }

    /** The dialog's button that reads the common text of that key. */
    private static TextButton button(Actor dialog, String key) {
        // Buttons are matched by their localized common text, and orElseThrow fails the test when
        // no button reads that text.
        return actors(dialog, TextButton.class).stream().map(TextButton.class::cast)
                .filter(b -> b.getText().toString().equals(LocaleService.COMMON.get(key))).findFirst().orElseThrow();
    }

    @Test
    void worldMapAndPokedexLocationsComeFromTheSpawnDataAndEvolutionsFromTheLevelUpData() throws Exception {
        Client client = logIn("dex");
        client.send(MESSAGES.getMapSpawnDataRequestMessage());
        NetworkMessage.MapSpawnInfoMessage spawns = take(NetworkMessage.class,
                m -> m.getType() == NetworkMessage.Type.Map_Spawn_Info_Response_Mess).getMapSpawnInfoMessage();
        // The spawn data is for the map the player logged in on.
        assertEquals(client.login().getMapId(), spawns.getMapId());
        int pokedexNumber = spawns.getMapSpawns(0).getPokedexNum();

        client.send(MESSAGES.getPokemonLocationRequestMessage(java.util.Set.of(pokedexNumber)));
        NetworkMessageV2.AllPokemonLocationDetails locations = take(NetworkMessageV2.class,
                m -> m.getType() == NetworkMessageV2.Type.PokemonLocationResponseMess).getPokemonLocationResponseMessage().getAllPokemonLocationDetails(0);
        // The locations for that species include the player's current map, which is where it
        // spawns.
        assertEquals(client.login().getMapId(), locations.getPokemonLocationDetails(0).getMapId());
        client.send(MESSAGES.getPokemonEvolutionsRequestMessage(pokedexNumber));
        NetworkMessageV2.PokemonEvolutionsResponseMessage evolutions = take(NetworkMessageV2.class,
                m -> m.getType() == NetworkMessageV2.Type.PokemonEvolutionsResponseMess).getPokemonEvolutionsResponseMessage();
        assertEquals(pokedexNumber, evolutions.getPokedexNumber());
        assertEquals(12, evolutions.getPokemonEvolutionDetails(0).getMinimumLevel()); // pokedex/levelup_evolutions.csv
        client.disconnect();
    }

    @Test
    void bagUseAndDropTakeFromTheBagAndTheDropIsLoggedForModerators() throws Exception {
        Client player = logIn("dropper");
        // A berry: medicine asks for a Pokémon first (ItemUseOverTheWireTest).
        Map<Integer, ItemData> items = new ItemDataLoader().get();
        // A berry with more than 3 units is chosen so that using 1 and dropping 2 still leaves at
        // least one. With 4 units, the use leaves 3 and the drop leaves 1.
        NetworkMessage.ItemMessage item = player.login().getItemsList().stream()
                .filter(i -> i.getQuantity() > 3 && items.get(i.getItemId()).getCategory() == ItemType.BERRIES).findFirst().orElseThrow();
        player.send(MESSAGES.getBagItemUseMessage(item.getItemId(), NetworkMessage.BagItemUseSource.VIA_BAG));
        assertEquals(item.getQuantity() - 1, take(NetworkMessage.class, m -> m.getType() == NetworkMessage.Type.Item_Use_Res_Mess)
                .getItemUseResponseMessage().getNewQuantity());
        player.send(MESSAGES.getItemDropRequestMessage(item.getItemId(), 2));
        // After one use and a drop of two, the bag holds the original quantity minus 3.
        assertEquals(item.getQuantity() - 3, take(NetworkMessage.class, m -> m.getType() == NetworkMessage.Type.ItemDropOnMapResponseMess)
                .getItemDropOnMapResponseMessage().getChangedItemData().getQuantity());
        player.disconnect();

        // The first name in the comma-separated standin.moderators setting, trimmed of spaces,
        // logs in with GM rights.
        String moderatorName = settings.getProperty("standin.moderators").split(",")[0].trim();
        Client moderator = logIn(moderatorName);
        // The admin level arrives as an index into AdminLevel.values().
        assertEquals(AdminLevel.GM, AdminLevel.values()[moderator.login().getAdminLevel()]);
        moderator.send(MESSAGES.getServerCommandMessage(ServerCommand.DROPLOG.getId(), "/droplog dropper"));
        NetworkMessage.PlayerDroppedItemPickupLogMessage log = take(NetworkMessage.class,
                m -> m.getType() == NetworkMessage.Type.PlayerDropLogMess).getPlayerDroppedItemPickupLog();
        // The moderator's drop log records the two units dropped by the player named dropper.
        assertEquals(2, log.getDroppedItemPickupLogDataList(0).getQuantity());
        moderator.disconnect();
    }

    @Test
    void leaderboardHoldsOurOwnRow() throws Exception {
        Client client = logIn("ranked");
        // The answer carries the requesting player's own row apart from the ranked list.
        client.send(MESSAGES.getLeaderBoardDataRequestMessage(PlayerStatType.BASIC_WILD_POKE_FAINTING, StatRange.ALL_TIME));
        NetworkMessage.LeaderBoardData own = take(NetworkMessage.class,
                m -> m.getType() == NetworkMessage.Type.LeaderBoardDataRequestResponseMess).getLeaderBoardRequestResponseMessage().getUserData();
        assertEquals("ranked", own.getUsername());
        // Ranks start at 1, so any real row has a rank of 1 or more.
        assertTrue(own.getRank() >= 1);
        client.disconnect();
    }

    private static Client logIn(String name) {
        // Every login uses this class's port, the password "secret" and the version from the
        // settings.
        return StandInTestSupport.logIn(port, MESSAGES, name, "secret", settings.getProperty("version"));
    }
}
