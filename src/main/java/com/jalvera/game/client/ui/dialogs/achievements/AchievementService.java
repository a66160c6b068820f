/*
 * Owns at most one achievement dialog and handles the server messages about achievements, titles
 * and leaderboards. The show-or-close call toggles: an open dialog is faded out, otherwise a new
 * one is built from the player's unlocked achievements and name, with a closing action that clears
 * the field so the next call builds a fresh dialog. Leaderboard replies go to the open dialog or
 * are dropped, while title and achievement messages update the player or a known enemy and show
 * localized notifications.
 */
package com.jalvera.game.client.ui.dialogs.achievements;

import com.badlogic.gdx.scenes.scene2d.Stage;
import com.jalvera.common.achievements.Title;
import com.jalvera.common.network.message.NetworkProtocol;
import com.jalvera.game.client.assets.data.PlayerStatisticsAndAchievementsDataWrapper;
import com.jalvera.game.client.assets.loader.AssetLoader;
import com.jalvera.game.client.entity.player.EnemyPlayer;
import com.jalvera.game.client.entity.player.OurPlayer;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.map.MapManager;
import com.jalvera.game.client.ui.ClientNotificationService;
import com.jalvera.game.client.ui.dialogs.LocaleService;
import com.jalvera.game.client.util.Consumer;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AchievementService {
    private static final AssetLoader ASSET_LOADER = ClientModule.getInjector().getMainAssetLoader();
    private static final PlayerStatisticsAndAchievementsDataWrapper ACHIEVEMENTS_DATA_WRAPPER
            = ASSET_LOADER.get("assets/achievement/achievement_data", PlayerStatisticsAndAchievementsDataWrapper.class);
    private static final LocaleService LOCALE_SERVICE = LocaleService.of("skills");

    private AchievementDialog achievementDialog;
    private final MapManager mapManager;
    private final ClientNotificationService clientNotificationService;

    @Inject
    public AchievementService(
            final MapManager mapManager,
            final ClientNotificationService clientNotificationService) {
        this.mapManager = mapManager;
        this.clientNotificationService = clientNotificationService;
    }

    public void showOrCloseAchievementsAndLeaderboardDialog(final Stage stage, final OurPlayer player) {
        // The field is not cleared here; it is reset only by the closing action registered when
        // the dialog was created.
        if (achievementDialog != null) {
            achievementDialog.fadeOut();
        } else {
            achievementDialog = new AchievementDialog(stage, player.getUnlockedAchievements(), player.getUserName());
            achievementDialog.addClosingAction(new Runnable() {
                @Override
                public void run() {
                    achievementDialog = null;
                }
            });
            stage.addActor(achievementDialog.fadeIn());
        }
    }

    /**
     * A reply that arrives after the dialog has been closed is discarded.
     */
    public void handleLeaderBoardDataRequestResponseMessage(final NetworkProtocol.NetworkMessage.LeaderBoardRequestResponseMessage message) {
        if (achievementDialog != null) {
            achievementDialog.updateLeaderBoardView(message);
        }
    }

    /**
     * The notification names the title through getTitleOrEmpty before the title id is added to the
     * player.
     */
    public void handleTitleRewardMessage(final OurPlayer player, final NetworkProtocol.NetworkMessage.TitleRewardMessage message) {
        clientNotificationService.showNotification(LOCALE_SERVICE.get("title_rewarded", ACHIEVEMENTS_DATA_WRAPPER.getTitleOrEmpty(message.getTitleId()).getName()));
        player.addTitle(message.getTitleId());
    }

    public void handleTitleApplyResponseMessage(final OurPlayer player, final NetworkProtocol.NetworkMessage.TitleIdApplyResponseMessage message) {
        // A response without a title id is treated as a removal; the success flag is consulted
        // only when an id is present.
        if (message.hasTitleId()) {
            if (message.getSuccess()) {
                final Title title = ACHIEVEMENTS_DATA_WRAPPER.getTitleOrEmpty(message.getTitleId());
                player.updateTitle(title);
                clientNotificationService.showNotification(LOCALE_SERVICE.get("title_apply_success", title.getName()));
            } else {
                clientNotificationService.showNotification(LOCALE_SERVICE.get("title_apply_error"));
            }
        } else {
            clientNotificationService.showNotification(LOCALE_SERVICE.get("title_remove_success"));
        }
    }

    /**
     * Only enemy players the map manager currently knows are updated; a message for an unknown
     * user id has no effect.
     */
    public void handleOpponentTitleUpdateMessage(final NetworkProtocol.NetworkMessage.OpponentTitleUpdateMessage message) {
        mapManager.getEnemyPlayer(message.getUserId()).ifPresent(new Consumer<EnemyPlayer>() {
            @Override
            public void accept(final EnemyPlayer enemyPlayer) {
                enemyPlayer.updateTitle(ACHIEVEMENTS_DATA_WRAPPER.getTitleOrEmpty(message.getTitleId()));
            }
        });
    }

    /**
     * The chat notification is shown first, then the achievement id is recorded on the player.
     */
    public void handleAchievementUnlockedMessage(final NetworkProtocol.NetworkMessage.AchievementUnlockedMessage achievementUnlockedMessage, final OurPlayer ourPlayer) {
        clientNotificationService.showChatNotification(LOCALE_SERVICE.get("achievement_unlocked", ACHIEVEMENTS_DATA_WRAPPER.getAchievementName(achievementUnlockedMessage.getAchievementId())));
        ourPlayer.addAchievement(achievementUnlockedMessage.getAchievementId());
    }

}
