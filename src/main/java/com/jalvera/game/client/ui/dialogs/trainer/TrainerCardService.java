/*
 * Opens and closes trainer card windows for the local player and for others. Toggling our own card
 * only sends a request, and showTrainerCard later routes the server's response to showSelf or
 * showOther by comparing player ids. ourCard tracks just our own open card; it is cleared by the
 * toggle or by the dispose callback handed to TrainerCard.build. Journal and paperdoll responses
 * refresh that card when it is open and report the outcome as notifications.
 */
package com.jalvera.game.client.ui.dialogs.trainer;

import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.IntArray;
import com.jalvera.common.network.message.NetworkProtocol;
import com.jalvera.common.trainercard.TrainerCardPaperdollFailures;
import com.jalvera.game.client.entity.player.Gender;
import com.jalvera.game.client.entity.player.OurPlayer;
import com.jalvera.game.client.entity.player.animation.PlayerAnimation;
import com.jalvera.game.client.entity.player.bag.Bag;
import com.jalvera.game.client.entity.player.manager.OurPlayerManager;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.map.MapManager;
import com.jalvera.game.client.ui.ClientNotificationService;
import com.jalvera.game.client.ui.dialogs.LocaleService;

import java.util.Collections;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class TrainerCardService {
    private static final LocaleService LOCALE_SERVICE = LocaleService.of("trainer_card");
    /**
     * Our own open card, or null when closed; cards for other players are never stored here.
     */
    private TrainerCard ourCard;
    private final MapManager mapManager;
    private final ClientNotificationService clientNotificationService;
    private final OurPlayerManager ourPlayerManager;

    @Inject
    public TrainerCardService(MapManager mapManager, ClientNotificationService clientNotificationService, OurPlayerManager ourPlayerManager) {
        this.mapManager = mapManager;
        this.clientNotificationService = clientNotificationService;
        this.ourPlayerManager = ourPlayerManager;
    }

    /**
     * With no card open, a request goes out only when no dialog is shown and we are not battling,
     * and only then is true returned; the card appears later via showTrainerCard. With a card
     * open, it is closed and false is returned.
     */
    public boolean showOurCardOrClose(OurPlayer ourPlayer) {
        if (ourCard == null) {
            if (!mapManager.isDialogShown() && !ourPlayer.isBattling()) {
                ClientModule.getNetworkService().sendTcp(ClientModule.getMessageFactory().getTrainerCardRequestMessage(ourPlayer.getDatabaseId()));
                return true;
            }
        } else {
            ourCard.close();
            ourCard = null;
        }
        return false;
    }

    public void showTrainerCard(Stage stage, NetworkProtocol.NetworkMessage.TrainerCardRequestResponseMessageV2 message, OurPlayer ourPlayer) {
        if (message.getId() == ourPlayer.getDatabaseId()) {
            showSelf(stage, message, ourPlayer);
        } else {
            showOther(stage, message);
        }
    }

    private void showSelf(Stage stage, NetworkProtocol.NetworkMessage.TrainerCardRequestResponseMessageV2 message, OurPlayer player) {
        // A response arriving while our card is open closes it instead of stacking a second
        // window.
        if (ourCard == null) {
            ourCard = addCard(stage, message, new TrainerCardPlayerInfo(player.getUserName(), player.getDatabaseId(), TrainerCardType.SELF, player.getBag(), player.getGender(), player.getAnimation(), Collections.emptyList(), player));
        } else {
            ourCard.close();
            ourCard = null;
        }
    }

    private void showOther(Stage stage, NetworkProtocol.NetworkMessage.TrainerCardRequestResponseMessageV2 message) {
        // The card opens only if the map still knows the player with that id; otherwise the
        // response is dropped. Bag and ourPlayer stay null for other players' cards.
        mapManager.getEnemyPlayer(message.getId())
                .map(player -> new TrainerCardPlayerInfo(player.getUserName(), player.getDatabaseId(), TrainerCardType.OTHERS, null, player.getGender(), (PlayerAnimation) player.getAnimation(), message.getUnlockedAchievementsList(), null))
                .ifPresent(trainerCardPlayerInfo -> addCard(stage, message, trainerCardPlayerInfo));
    }

    private TrainerCard addCard(Stage stage, NetworkProtocol.NetworkMessage.TrainerCardRequestResponseMessageV2 message, TrainerCardPlayerInfo trainerCardPlayerInfo) {
        TrainerCard trainerCard = new TrainerCard(mapManager);
        // The callback keeps the info so disposeCard can tell whether the closing card is ours.
        trainerCard.build(message, trainerCardPlayerInfo, () -> disposeCard(trainerCardPlayerInfo));
        stage.addActor(trainerCard.window.fadeIn());
        return trainerCard;
    }

    private void disposeCard(TrainerCardPlayerInfo trainerCardPlayerInfo) {
        // Only our own card is tracked, so closing another player's card changes nothing here.
        if (trainerCardPlayerInfo.trainerCardType == TrainerCardType.SELF) {
            ourCard = null;
        }
    }

    public void handleTrainerCardUpdateResponseMessage(NetworkProtocol.NetworkMessage.JournalUpdateRequestResponseMessage message) {
        // The refresh needs an open card, but the notification is shown either way.
        if (ourCard != null && message.getSuccess()) {
            ourCard.updateJournal();
        }
        if (message.getSuccess()) {
            clientNotificationService.showNotification(LOCALE_SERVICE.get("journal_update_success"));
        } else {
            clientNotificationService.showNotification(LOCALE_SERVICE.get("journal_update_failure"));
        }
    }

    public void handlePaperDollUpdateResponseMessage(NetworkProtocol.NetworkMessage.PaperdollUpdateResponseMessage message, OurPlayer ourPlayer) {
        if (message.getSuccess()) {
            for (NetworkProtocol.NetworkMessage.OurPaperDollActionMessage ourPaperDollActionMessage : message.getUpdatesList()) {
                // Every update is applied before the open card is redrawn so it shows the new
                // appearance.
                ourPlayerManager.handlePaperDollActionMessOur(ourPaperDollActionMessage);
            }
            if (ourCard != null) {
                ourCard.updateCustomisationView(ourPlayer);
            }
        } else {
            // The error code is mapped to a message key, whose localized text is inserted into the
            // general failure message.
            String messageKey = TrainerCardPaperdollFailures.fromErrorCode(message.getErrorCode()).getMessageKey();
            clientNotificationService.showChatNotification(LOCALE_SERVICE.get("paperdoll_update_failure", LOCALE_SERVICE.get(messageKey)));
        }
    }

    public void handleBulkPaperDollUpdateMessage(NetworkProtocol.NetworkMessage.BulkPaperDollUpdateMessageOur message, OurPlayer ourPlayer) {
        // Unlike the single-update response, there is no failure case here: the success notice is
        // always shown.
        ourPlayerManager.handlePaperdollUpdateMessageOur(message);
        clientNotificationService.showChatNotification(LOCALE_SERVICE.get("paperdoll_update_success"));

        if (ourCard != null) {
            ourCard.updateCustomisationView(ourPlayer);
        }
    }

    enum TrainerCardType {
        SELF, OTHERS
    }

    /**
     * Data a TrainerCard is built from; for other players bag and ourPlayer are null, and for
     * ourselves achievements is empty.
     */
    public static class TrainerCardPlayerInfo {
        final String username;
        final long id;
        final TrainerCardType trainerCardType;
        final com.jalvera.game.client.entity.player.bag.Bag bag;
        final Gender gender;
        final PlayerAnimation animation;
        final IntArray achievements;
        final OurPlayer ourPlayer;

        TrainerCardPlayerInfo(String username, long id, TrainerCardType trainerCardType, Bag bag, Gender gender, PlayerAnimation animation, List<Integer> achievements, OurPlayer ourPlayer) {
            this.username = username;
            this.id = id;
            this.trainerCardType = trainerCardType;
            this.bag = bag;
            this.gender = gender;
            this.animation = animation;
            // Presized to the list's length; populateAchievementArray then unboxes each Integer
            // into this primitive array in list order.
            this.achievements = new IntArray(achievements.size());
            this.ourPlayer = ourPlayer;
            populateAchievementArray(achievements);
        }

        private void populateAchievementArray(List<Integer> achievements) {
            for (Integer achievement : achievements) {
                int achievementId = achievement;
                this.achievements.add(achievementId);
            }
        }

        public boolean isSelf() {
            return trainerCardType == TrainerCardType.SELF;
        }
    }
}
