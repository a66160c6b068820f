/*
 * Routes ranked-ladder network messages on the client to the open ladder dialog, to the chat box
 * or to notifications. The ladderDialog field is the shared state: showRankedDialogIfNotShown
 * creates it from whatever ladderInitData holds at that moment, and the dialog's closing action
 * sets it back to null. Most handlers drop their message while the field is null. Battle-found
 * hides the dialog, and the victory, loss and tie handlers show it again and tell the map manager
 * a dialog is up. Reward messages skip the dialog and update the player's bag or donator tokens
 * directly.
 */
package com.jalvera.game.client.ui.dialogs.ranked;

import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.Array;
import com.jalvera.common.battle.PartyClauseType;
import com.jalvera.common.ladder.PVPTeamDataError;
import com.jalvera.common.ladder.RankedViolationCode;
import com.jalvera.common.network.message.NetworkProtocol;
import com.jalvera.common.network.message.NetworkProtocolV2;
import com.jalvera.game.client.entity.player.OurPlayer;
import com.jalvera.game.client.entity.player.manager.OurPlayerManager;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.map.MapManager;
import com.jalvera.game.client.ui.dialogs.ItemUIUtils;
import com.jalvera.game.client.ui.dialogs.LocaleService;
import com.jalvera.game.client.ui.dialogs.chat.ChatDialog;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class RankedBattleService {

    /**
     * Static, so the chat dialog is looked up through ClientModule once, when the class loads, and
     * shared by every instance.
     */
    private static final LocaleService LOCALE_SERVICE = LocaleService.of("ranked");
    private static final LocaleService PLAYER_MANAGER_BUNDLE = LocaleService.of("player_manager_bundle");
    private static final ChatDialog CHAT_DIALOG = ClientModule.getInstance(ChatDialog.class);

    private final MapManager mapManager;
    private final OurPlayerManager ourPlayerManager;
    /**
     * Non-null only between showRankedDialogIfNotShown and the dialog's closing action; every
     * handler that guards on it ignores messages that arrive while no dialog is open.
     */
    private LadderDialog ladderDialog;
    /**
     * Null until setLadderInitData is called; each new dialog is built with the value held at that
     * time.
     */
    private NetworkProtocol.NetworkMessage.LadderInitMessage ladderInitData;

    @Inject
    public RankedBattleService(MapManager mapManager) {
        this.mapManager = mapManager;
        // Taken from ClientModule rather than from the injected constructor arguments.
        this.ourPlayerManager = ClientModule.getPlayerManager();
    }

    public void handleClauseViolationMessage(NetworkProtocol.NetworkMessage.RankedClauseViolateMessage rankedClauseViolateMessage) {
        // Text sent by the server wins; otherwise the ordinal indexes
        // RankedViolationCode.values(), so ordinal 2 picks the third constant, whose code is then
        // looked up in player_manager_bundle, and an ordinal past the end throws
        // ArrayIndexOutOfBoundsException.
        if(rankedClauseViolateMessage.hasMessage()) {
            CHAT_DIALOG.addSystemMessage(rankedClauseViolateMessage.getMessage());
        } else {
            CHAT_DIALOG.addSystemMessage(PLAYER_MANAGER_BUNDLE.get(RankedViolationCode.values()[rankedClauseViolateMessage.getRankedViolationCodeOrdinal()].getCode()));
        }
    }

    public void handleLadderLeaderboardResponseMessage(NetworkProtocol.NetworkMessage.LadderLeaderboardResponseMessage leaderboardResponseMessage) {
        // A leaderboard response that arrives after the dialog was closed is discarded.
        if (ladderDialog == null) {
            return;
        }
        ladderDialog.showLeaderboards(leaderboardResponseMessage);
    }

    public void handleGetAllPVPTeamResponseMessage(NetworkProtocol.NetworkMessage.GetAllPVPTeamDataResponseMessage message) {
        if (ladderDialog == null) {
            return;
        }

        ladderDialog.addPvPTeamSelectContent(message.getPvpTeamsList());
    }

    public void handleSavePVPTeamResponseMessage(NetworkProtocol.NetworkMessage.SavePVPTeamResponseMessage savePVPTeamResponseMessage) {
        if (ladderDialog == null) {
            return;
        }

        // On success the team list from the response replaces the dialog's list and a success line
        // goes to chat; on failure the error code is mapped through PVPTeamDataError to a locale
        // key, and the team list is left as it was.
        if(savePVPTeamResponseMessage.getSuccess()) {
            ladderDialog.updatePvPTeamSelectContent(savePVPTeamResponseMessage.getPvpTeamsList());
            ClientModule.getClientNotificationService().showChatNotification(LOCALE_SERVICE.get("pvp_team_save_success"));
        } else {
            ClientModule.getClientNotificationService().showChatNotification(LOCALE_SERVICE.get(PVPTeamDataError.Companion.byId(savePVPTeamResponseMessage.getErrorCode()).getLocaleKey()));
        }
    }

    public void handleEditPVPTeamResponseMessage(NetworkProtocol.NetworkMessage.EditPVPTeamResponseMessage editPVPTeamResponseMessage) {
        if (ladderDialog == null) {
            return;
        }

        // Same success and failure handling as saving, with the edit success message.
        if(editPVPTeamResponseMessage.getSuccess()) {
            ladderDialog.updatePvPTeamSelectContent(editPVPTeamResponseMessage.getPvpTeamsList());
            ClientModule.getClientNotificationService().showChatNotification(LOCALE_SERVICE.get("pvp_team_edit_success"));
        } else {
            ClientModule.getClientNotificationService().showChatNotification(LOCALE_SERVICE.get(PVPTeamDataError.Companion.byId(editPVPTeamResponseMessage.getErrorCode()).getLocaleKey()));
        }
    }

    public void handleDeletePVPTeamResponseMessage(NetworkProtocol.NetworkMessage.DeletePVPTeamResponseMessage deletePVPTeamResponseMessage) {
        if (ladderDialog == null) {
            return;
        }

        // Same success and failure handling as saving, with the delete success message.
        if(deletePVPTeamResponseMessage.getSuccess()) {
            ladderDialog.updatePvPTeamSelectContent(deletePVPTeamResponseMessage.getPvpTeamsList());
            ClientModule.getClientNotificationService().showChatNotification(LOCALE_SERVICE.get("pvp_team_delete_success"));
        } else {
            ClientModule.getClientNotificationService().showChatNotification(LOCALE_SERVICE.get(PVPTeamDataError.Companion.byId(deletePVPTeamResponseMessage.getErrorCode()).getLocaleKey()));
        }
    }

    public void handleGetAllBoxPokemonForPVPTeamResponseMessage(NetworkProtocol.NetworkMessage.GetAllBoxPokemonsForPVPTeamResponseMessage message) {
        if (ladderDialog == null) {
            return;
        }

        ladderDialog.showSelectPokemonDialog(message);
    }

    public void handleRankedBattleLossMessage(NetworkProtocol.NetworkMessage.RankedBattleLossMessage message) {
        // The dialog was hidden when the battle was found, so it is made visible again before the
        // loss and points are shown, and the map manager is told a dialog is on screen.
        if (ladderDialog != null) {
            ladderDialog.setVisible(true);
            ladderDialog.showLossMessageAndEnableUI(message.getPointsToDeduct(), message.getTotalPoints());
            mapManager.dialogShown(true);
        }
    }

    public void handleRankedBattleVictoryMessage(NetworkProtocol.NetworkMessage.RankedBattleVictoryMessage message) {
        // Mirrors the loss handler, showing points added instead of points deducted.
        if (ladderDialog != null) {
            ladderDialog.setVisible(true);
            ladderDialog.showVictoryMessageAndEnableUI(message.getPointsToAdd(), message.getTotalPoints());
            mapManager.dialogShown(true);
        }
    }

    public void handleRankedBattleTieMessage() {
        // A tie carries no points, so only the dialog state is restored.
        if (ladderDialog != null) {
            ladderDialog.setVisible(true);
            ladderDialog.showTieAndEnableUI();
            mapManager.dialogShown(true);
        }
    }

    public void handleInvalidTeamMessage(NetworkProtocol.NetworkMessage.InvalidRankedTeam invalidRankedTeam) {
        if(ladderDialog == null) {
            return;
        }

        Array<String> failedClauses = new Array<>();
        // A fresh service for the same bundle that PLAYER_MANAGER_BUNDLE reads.
        LocaleService failedClauseBundle = LocaleService.of("player_manager_bundle");

        // Clause ids are translated first, then the complex-ban texts are appended as sent; for
        // example two failed clauses and one ban give three entries, the clauses first.
        for(int failedClauseId : invalidRankedTeam.getFailedClausesList()) {
            failedClauses.add(failedClauseBundle.get(PartyClauseType.Companion.get(failedClauseId).getLocaleKey()));
        }

        for(String message : invalidRankedTeam.getFailedComplexBansList()) {
            failedClauses.add(message);
        }

        ladderDialog.showInvalidTeamMessageAndEnableUI(failedClauses);
    }

    /**
     * Builds a new dialog on every call without checking for an existing one, registers the reset
     * of the field, and adds the dialog to the stage with a fade-in.
     */
    public void showRankedDialogIfNotShown(Stage stage, OurPlayer ourPlayer) {
        this.ladderDialog = new LadderDialog(mapManager, this.ladderInitData, ourPlayer);
        this.ladderDialog.addClosingAction(new Runnable() {
            @Override
            public void run() {
                // Clearing the field on close is what makes the later handlers skip their work.
                RankedBattleService.this.ladderDialog = null;
            }
        });
        stage.addActor(this.ladderDialog.fadeIn());
    }

    public void handleLadderDialogGetPVPTeamForSelectResponseMessage(NetworkProtocol.NetworkMessage.LadderDialogGetPVPTeamForSelectResponseMessage message) {
        if(ladderDialog != null) {
            ladderDialog.handleLadderDialogGetPVPTeamForSelectResponseMessage(message);
        }
    }

    public void handleRankedPvpNotFound() {
        if(ladderDialog != null) {
            // The localized text is passed to the dialog, which shows it and re-enables its UI.
            String noRankedFound = LOCALE_SERVICE.get("no_ranked_found");
            ladderDialog.showNoBattleFoundMessageAndEnableUI(noRankedFound);
        }
    }

    public void handleRankedPvpFound() {
        if(ladderDialog != null) {
            // Hidden rather than dropped, so the outcome handlers can show the same dialog again
            // after the battle.
            ladderDialog.setVisible(false);
            ladderDialog.handleBattleFound();
        }
    }

    public void handleCompetitivePokemonUsageDataResponseMessage(NetworkProtocol.NetworkMessage.CompetitivePokemonUsageDataResponseMessage message) {
        if(ladderDialog != null) {
            ladderDialog.showPokemonUsageData(message);
        }
    }

    public void handleCancelRankedQueueResponseMessage(NetworkProtocol.NetworkMessage.CancelRankedQueueResponseMessage cancelRankedQueueResponseMessage) {
        if(ladderDialog != null) {
            ladderDialog.handleCancelRankedQueueResponseMessage(cancelRankedQueueResponseMessage);
        }
    }

    public void setLadderInitData(NetworkProtocol.NetworkMessage.LadderInitMessage ladderInitMessage) {
        // Only dialogs created after this call see the new data.
        this.ladderInitData = ladderInitMessage;
    }

    public void handleBattleHistoryResponseMessage(NetworkProtocol.NetworkMessage.BattleHistoryResponseMessage battleHistoryResponseMessage) {
        if(ladderDialog != null) {
            ladderDialog.showBattleHistory(battleHistoryResponseMessage);
        }
    }

    public void handleRankedRewardLadderPointsAwardedMessage(NetworkProtocol.NetworkMessage.RankedRewardLadderPointsAwardedMessage message) {
        // No dialog check: the notification appears even with the ladder closed, formatted with
        // the points rewarded and then the total after the reward.
        ClientModule.getClientNotificationService().showChatNotification(LOCALE_SERVICE.get("ranked_ladder_points_awarded", message.getPointsRewarded(), message.getPointsAfterReward()));
    }

    public void handleRankedRewardLadderItemReceivedMessage(NetworkProtocol.NetworkMessage.RankedRewardLadderItemReceivedMessage message) {
        // For an item reward the quantity shown is the one returned by the bag update, not a value
        // read from the message; for donator tokens the notice uses the amount awarded, and the
        // token count is then set to the total after the level; any other reward type does
        // nothing.
        switch (message.getRewardType()) {
            case REWARD_ITEM:
                int claimedQuantity = ourPlayerManager.updateItemInPlayersBagWithoutUINotification(message.getItemsAfterLevelAchieved(), true);
                ClientModule.getClientNotificationService().showNotification(LOCALE_SERVICE.get("ranked_ladder_item_received", claimedQuantity, ItemUIUtils.getTranslatedReadableName(message.getItemsAfterLevelAchieved().getItemId())));
                ClientModule.getSoundManager().playItemReceivedSound();
                break;
            case REWARD_DONATOR_TOKENS:
                ClientModule.getClientNotificationService().showNotification(LOCALE_SERVICE.get("ranked_ladder_gems_received", message.getTokensAwarded()));
                ClientModule.getSoundManager().playCoinSound();
                ourPlayerManager.updateDonatorTokens(message.getTokensAfterLevelAchieved());
                break;
            default:
                break;
        }
    }

    public void handleLadderRewardDataResponseMessage(NetworkProtocol.NetworkMessage.LadderRewardDataResponseMessage message) {
        if(ladderDialog != null) {
            ladderDialog.handleLadderRewardDataResponseMessage(message);
        }
    }

    public void handleBannedDataForTierResponseMessage(NetworkProtocolV2.NetworkMessageV2.BannedDataForTierResponseMessage message) {
        if(ladderDialog != null) {
            ladderDialog.showBanDataDialog(message);
        }
    }
}
