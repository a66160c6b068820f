/*
 * Keeps at most one open storage box dialog and the last box init message, and applies the
 * server's replies to box actions. Approved withdrawals and deposits update the player's pokemon
 * through OurPlayerManager and refresh the party HUD. Every handler leaves the dialog alone when
 * none is open, and denied requests only show a localized failure notice. The dialog reference is
 * cleared by the dialog's own closing action, so the next box message opens a new one.
 */
package com.jalvera.game.client.ui.dialogs.box;

import com.badlogic.gdx.scenes.scene2d.Stage;
import com.jalvera.common.network.message.NetworkProtocol;
import com.jalvera.game.client.entity.player.OurPlayer;
import com.jalvera.game.client.entity.player.manager.OurPlayerManager;
import com.jalvera.game.client.map.MapManager;
import com.jalvera.game.client.ui.ClientNotificationService;
import com.jalvera.game.client.ui.dialogs.LocaleService;
import com.jalvera.game.client.ui.dialogs.PokemonUIUtils;
import com.jalvera.game.client.ui.hud.PartyHudPanel;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class PokemonStorageBoxService {

    private static final Logger LOGGER = LoggerFactory.getLogger(PokemonStorageBoxService.class);
    private static final LocaleService LOCALE_SERVICE = LocaleService.of("storage");
    private final MapManager mapManager;
    private final OurPlayerManager ourPlayerManager;
    private final ClientNotificationService clientNotificationService;
    private BoxDialog dialog;
    /**
     * Latest box init message; it is only checked for null in the release handler.
     */
    private NetworkProtocol.NetworkMessage.BoxInitMessage currentBoxMessage;

    @Inject
    public PokemonStorageBoxService(MapManager mapManager, OurPlayerManager ourPlayerManager,
                                    ClientNotificationService clientNotificationService) {
        this.mapManager = mapManager;
        this.ourPlayerManager = ourPlayerManager;
        this.clientNotificationService = clientNotificationService;
    }

    /**
     * The first call creates the dialog, fades it onto the stage and registers a closing action
     * that nulls the reference. Later calls while it is open only refresh its view with the new
     * message.
     */
    public void showBoxDialog(Stage stage, NetworkProtocol.NetworkMessage.BoxInitMessage boxMessage, OurPlayer ourPlayer) {
        currentBoxMessage = boxMessage;
        if (dialog == null) {
            dialog = new BoxDialog(mapManager, stage, boxMessage, ourPlayer);
            stage.addActor(dialog.fadeIn());
            dialog.addClosingAction(() -> dialog = null);
        } else {
            dialog.updateView(boxMessage);
        }
    }

    /**
     * When approved, the returned pokemon is added to the player, the HUD is refreshed and the
     * open dialog records WITHDRAW as its last request.
     */
    public void handlePokemonWithdrawResponseMessage(NetworkProtocol.NetworkMessage.PokemonWithdrawRequestReplyMessage pokemonWithdrawRequestReplyMessage, PartyHudPanel partyHudPanel) {
        if(pokemonWithdrawRequestReplyMessage.getApproved()) {
            ourPlayerManager.addPokemon(pokemonWithdrawRequestReplyMessage.getPokemon());
            updatePartyHud(partyHudPanel);
            if(dialog != null) {
                dialog.setLastRequestType(BoxDialog.BoxRequestType.WITHDRAW);
            }
        } else {
            clientNotificationService.showNotification(LOCALE_SERVICE.get("pokemon_withdraw_fail_text"));
        }
    }

    /**
     * When approved, a missing box message is only logged and handling goes on; the released name
     * is translated from the dex number, and the open dialog records RELEASE and shakes its bin.
     */
    public void handlePokemonReleaseMessage(NetworkProtocol.NetworkMessage.PokemonReleaseRequestReplyMessage pokemonReleaseRequestReplyMessage) {
        if(pokemonReleaseRequestReplyMessage.getApproved()) {
            if(currentBoxMessage == null) {
                LOGGER.error("Box message is null. Should never ever happen.");
            }
            String pokemonName = PokemonUIUtils.getTranslatedName(pokemonReleaseRequestReplyMessage.getPboDexNumber());
            clientNotificationService.showNotification(LOCALE_SERVICE.get("pokemon_released", pokemonName));
            if(dialog != null) {
                dialog.setLastRequestType(BoxDialog.BoxRequestType.RELEASE);
                dialog.shakeBin();
            }
        } else {
            clientNotificationService.showNotification(LOCALE_SERVICE.get("pokemon_release_fail_text"));
        }
    }

    /**
     * When approved, the whole reply is passed to OurPlayerManager, the HUD is refreshed and the
     * open dialog records DEPOSIT.
     */
    public void handlePokemonDepositResponseMessage(NetworkProtocol.NetworkMessage.PokemonDepositRequestReplyMessage pokemonDepositRequestReplyMessage, PartyHudPanel partyHudPanel) {
        if(pokemonDepositRequestReplyMessage.getApproved()) {
            ourPlayerManager.depositPokemon(pokemonDepositRequestReplyMessage);
            updatePartyHud(partyHudPanel);
            if(dialog != null) {
                dialog.setLastRequestType(BoxDialog.BoxRequestType.DEPOSIT);
            }
        } else {
            clientNotificationService.showNotification(LOCALE_SERVICE.get("pokemon_deposit_fail_text"));
        }
    }

    /**
     * Releases made from chat only produce a notification; the dialog and the party are left
     * unchanged.
     */
    public void handlePokemonReleasedDirectlyFromChatResponseMessage(NetworkProtocol.NetworkMessage.PokemonReleaseResponseDirectlyFromChatMessage pokemonReleaseResponseDirectlyFromChatMessage) {
        if(pokemonReleaseResponseDirectlyFromChatMessage.getApproved()) {
            clientNotificationService.showNotification(LOCALE_SERVICE.get("pokemon_released",
                    PokemonUIUtils.getTranslatedName(pokemonReleaseResponseDirectlyFromChatMessage.getNameOfReleasedPokemon())));
        } else {
            clientNotificationService.showNotification(LOCALE_SERVICE.get("pokemon_release_fail_text"));
        }
    }

    /**
     * Refreshes the party members and sets the map manager's dialog-shown flag to true.
     */
    private void updatePartyHud(PartyHudPanel partyHudPanel) {
        partyHudPanel.updatePartyMembersAndSetMapManagerDialogShownToTrue();
        mapManager.dialogShown(true);
    }

    /**
     * When approved, the new name is shown in a notice and applied to the given box number in the
     * open dialog.
     */
    public void handleNameUpdateResponseMessage(NetworkProtocol.NetworkMessage.BoxNameUpdateRequestResponseMessage boxNameUpdateRequestResponseMessage) {
        if(boxNameUpdateRequestResponseMessage.getApproved()) {
            clientNotificationService.showNotification(LOCALE_SERVICE.get("box_name_update_success", boxNameUpdateRequestResponseMessage.getName()));
            if(dialog != null) {
                dialog.updateBoxName(boxNameUpdateRequestResponseMessage.getName(), boxNameUpdateRequestResponseMessage.getBoxNum());
            }
        } else {
            clientNotificationService.showNotification(LOCALE_SERVICE.get("box_name_update_failure"));
        }
    }

    /**
     * Results that arrive while no dialog is open are dropped.
     */
    public void handleAllBoxSearchResultMessage(NetworkProtocol.NetworkMessage.AllBoxSearchResultMessage allBoxSearchResultMessage) {
        if(dialog != null) {
            dialog.displayAllBoxSearchResults(allBoxSearchResultMessage);
        }
    }
}
