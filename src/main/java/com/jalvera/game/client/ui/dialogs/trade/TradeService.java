/*
 * Routes server trade messages to one TradeDialog held in a field and shows toasts for trade
 * outcomes. initTradeDialog must run before any other handler, because the others dereference
 * tradeDialog and would throw NullPointerException while it is still null. A result message closes
 * the dialog window and clears the map's dialog-shown state.
 */
package com.jalvera.game.client.ui.dialogs.trade;

import com.badlogic.gdx.scenes.scene2d.Stage;
import com.jalvera.common.network.message.NetworkProtocol;
import com.jalvera.game.client.entity.player.OurPlayer;
import com.jalvera.game.client.entity.player.manager.OurPlayerManager;
import com.jalvera.game.client.map.MapManager;
import com.jalvera.game.client.ui.dialogs.LocaleService;
import com.jalvera.game.client.ui.dialogs.hud.Toaster;

public class TradeService {

    /**
     * Looks up toast texts under the "trade" locale group, using keys such as trade_success.
     */
    private static final LocaleService LOCALE_SERVICE = LocaleService.of("trade");

    /**
     * Replaced on each initTradeDialog call. Only the latest dialog receives later messages.
     */
    private TradeDialog tradeDialog;

    private final OurPlayer ourPlayer;
    private final MapManager mapManager;
    private final Stage stage;
    private final Toaster toaster;
    private final OurPlayerManager playerManager;

    public TradeService(OurPlayer ourPlayer, MapManager mapManager, Stage stage, OurPlayerManager playerManager) {
        this.ourPlayer = ourPlayer;
        this.mapManager = mapManager;
        this.stage = stage;
        this.toaster = Toaster.getInstance(stage);
        this.playerManager = playerManager;
    }

    public void initTradeDialog(NetworkProtocol.NetworkMessage.TradeInitMessage message) {
        // Refreshes the player's unassigned EVs from the init message before building the dialog,
        // so the new dialog sees current values.
        playerManager.refreshUnAssignedEvs(message.getUnassignedEVAndHappinessRefreshResponseMessageList());
        tradeDialog = new TradeDialog(stage, message, ourPlayer, mapManager );

        stage.addActor(tradeDialog.getContainerWindows().fadeIn());
    }

    public void handleTradeResult(NetworkProtocol.NetworkMessage.TradeResultMessage message) {
        // Removes the loading modal before looking at the result type, so it is cleared even for
        // types the switch does not handle.
        tradeDialog.removeLoadingModal();

        // Success, failure and cancel differ only in the toast key. Each one fades out the window
        // and tells the map that no dialog is shown. Any other type does nothing further.
        switch (message.getType()) {
            case TR_SUCCESS:
                this.toaster.showMessageToast(LOCALE_SERVICE.get("trade_success"));
                tradeDialog.getContainerWindows().fadeOut();
                mapManager.dialogShown(false);
                break;
            case TR_FAILURE:
                this.toaster.showMessageToast(LOCALE_SERVICE.get("trade_failure"));
                tradeDialog.getContainerWindows().fadeOut();
                mapManager.dialogShown(false);
                break;
            case TR_CANCEL:
                this.toaster.showMessageToast(LOCALE_SERVICE.get("trade_cancel"));
                tradeDialog.getContainerWindows().fadeOut();
                mapManager.dialogShown(false);
                break;
        }
    }

    public void handleEnableCommitMessage(NetworkProtocol.NetworkMessage.TradeEnableCommitMessage message) {
        tradeDialog.handleTradeEnableButtonMessage(message);
    }

    public void handleOpponentActionMessage(NetworkProtocol.NetworkMessage.OpponentTradeActionMessage message) {
        tradeDialog.handleOpponentActionMessage(message);
    }

    public void handleOurActionResponseMessage(NetworkProtocol.NetworkMessage.TradeActionResponseMessage message) {
        tradeDialog.handleOurActionResponseMessage(message);
    }

}
