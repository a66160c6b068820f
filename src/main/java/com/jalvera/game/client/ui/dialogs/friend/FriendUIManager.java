/*
 * Drives the friends window and friend prompts from local clicks and server messages. A click
 * either closes the open window or sends a detail request over TCP. The reply reaches
 * handleFriendDataMessage, which builds the FriendDialog and fades its window onto the stage. The
 * window counts as open only while both friendDialog and containerWindows are set, and the
 * dialog's close callback clears them. Each action result becomes a chat system message, after
 * which the window is re-enabled or faded out.
 */
package com.jalvera.game.client.ui.dialogs.friend;

import com.badlogic.gdx.scenes.scene2d.Stage;
import com.kotcrab.vis.ui.util.dialog.OptionDialogListener;
import com.kotcrab.vis.ui.widget.VisWindow;
import com.jalvera.common.network.message.NetworkProtocol;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.map.MapManager;
import com.jalvera.game.client.network.NetworkService;
import com.jalvera.game.client.network.message.MessageFactory;
import com.jalvera.game.client.ui.dialogs.LocaleService;
import com.jalvera.game.client.ui.dialogs.speech.PBOYesNoDialog;

public class FriendUIManager {
	private static final NetworkService NETWORK_SERVICE = ClientModule.getInstance(NetworkService.class);
	private static final MessageFactory MESSAGE_FACTORY = ClientModule.getInstance(MessageFactory.class);

	private FriendDialog friendDialog;
	private VisWindow containerWindows;
	private final MapManager mapManager;
	private final Stage stage;
	private final LocaleService localeService;

	public FriendUIManager(final MapManager mapManager, final Stage stage) {
		this.mapManager = mapManager;
		this.stage = stage;
		this.localeService = LocaleService.of("friend_manager");
	}

	/**
	 * Acts as a toggle. When nothing is open, no window appears here; it appears later, once the
	 * server answers the request.
	 */
	public void handleFriendClick() {
		if (friendDialog != null && containerWindows != null) {
			friendDialog = null;
			containerWindows.fadeOut();
		} else {
			NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getFriendDetailRequestMessage());
		}
	}

	/**
	 * Overwrites any earlier dialog reference. The Runnable resets both fields, so the next click
	 * requests fresh data instead of closing a window.
	 */
	public void handleFriendDataMessage(final NetworkProtocol.NetworkMessage.RelationshipDataMessage relationshipDataMessage) {
		friendDialog = new FriendDialog(stage, relationshipDataMessage, new Runnable() {
			@Override
			public void run() {
				friendDialog = null;
				containerWindows = null;
			}
		});
		containerWindows = friendDialog.getContainerWindows();
		stage.addActor(containerWindows.fadeIn());
	}

	public void handleFriendActionFailureMessage(final NetworkProtocol.NetworkMessage.FriendActionFailureMessage message) {
		ClientModule.getChatDialog().addSystemMessage(message.getReason());
		enable();
	}

	public void handleFriendRequestSentSuccessFullyMessage() {
			ClientModule.getChatDialog().addSystemMessage(localeService.get("friend_request_sent_success"));
			enable();
	}

	/**
	 * Runs after a friend action ends, whether it succeeded or failed. It re-enables the dialog
	 * buttons and tells the map manager a dialog is shown, or does nothing when no dialog is held.
	 */
	private void enable() {
		if (friendDialog != null) {
			friendDialog.enableAllButtons();
			mapManager.dialogShown(true);
		}
	}

	/**
	 * Dropping the dialog reference sends the next click to the server. The window itself is only
	 * faded out here; its reference is not cleared.
	 */
	public void handleFriendSuccessfullyRemovedMessage() {
		ClientModule.getChatDialog().addSystemMessage(localeService.get("friend_removed_success"));

		if(friendDialog != null) {
			friendDialog = null;
		}
		if (containerWindows != null) {
			containerWindows.fadeOut();
		}
	}

	public void handlePendingFriendRequestResponseMessage(final NetworkProtocol.NetworkMessage.FriendRequestResponseProcessingMessage message) {
		ClientModule.getChatDialog().addSystemMessage(message.getMessage());
	}

	public void handleIncomingFriendRequestMessage(final NetworkProtocol.NetworkMessage.FriendRequestMessage message) {
		// Accepting or rejecting sends the original request message back with true or false.
		// Cancelling sends nothing, so this client never answers the request.
		PBOYesNoDialog yesNoDialog = new PBOYesNoDialog(localeService.get("friend_request_dialog_title"), localeService.get("friend_request_dialog_text", message.getUsername()), new OptionDialogListener() {
			@Override
			public void yes() {
				//Accept friend request
				NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getFriendRequestResponseMessage(true,message));
			}

			@Override
			public void no() {
				//reject friend request
				NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getFriendRequestResponseMessage(false,message));
			}

			@Override
			public void cancel() {
				//Do nothing
			}
		});
		stage.addActor(yesNoDialog);
	}

	public void handlePlayerSuccessfullyBlockedMessage() {
		ClientModule.getChatDialog().addSystemMessage(localeService.get("blocked_success"));

		if(friendDialog != null) {
			friendDialog = null;
		}
		if (containerWindows != null) {
			containerWindows.fadeOut();
		}
	}

	public void handlePlayerSuccessfullyUnBlockedMessage() {
		ClientModule.getChatDialog().addSystemMessage(localeService.get("unblock_success"));

		if(friendDialog != null) {
			friendDialog = null;
		}
		if (containerWindows != null) {
			containerWindows.fadeOut();
		}
	}
}
