/*
 * Builds and drives the client's control-panel UI pieces: selection dialogs for TM, stone
 * evolution, medicine, move tutor and NPC exchange, a move picker for PP restoring items, a tinted
 * side button with a hover tooltip, screenshots and Ctrl-key quick item use. Each dialog's choice
 * becomes a TCP message built by MESSAGE_FACTORY and sent through NETWORK_SERVICE. The bag dialog
 * is hidden when an item dialog opens and shown again on selection, cancel or close. The map
 * manager's dialogShown flag is cleared when the move tutor, NPC exchange and PP dialogs close.
 * Crew and friend network messages are passed straight to their UI managers, and altar messages
 * become chat system lines plus HUD icons.
 */
package com.jalvera.game.client.ui.dialogs;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.BufferUtils;
import com.badlogic.gdx.utils.ScreenUtils;
import com.kotcrab.vis.ui.util.ActorUtils;
import com.kotcrab.vis.ui.widget.HorizontalCollapsibleWidget;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisSelectBox;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextButton;
import com.kotcrab.vis.ui.widget.VisWindow;
import com.jalvera.common.network.message.NetworkProtocol;
import com.jalvera.common.utils.DateTimeProvider;
import com.jalvera.game.client.assets.loader.AssetLoader;
import com.jalvera.game.client.entity.player.OurPlayer;
import com.jalvera.game.client.entity.pokemon.OurPokemon;
import com.jalvera.game.client.entity.pokemon.moves.PokemonMove;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.map.MapManager;
import com.jalvera.game.client.network.NetworkService;
import com.jalvera.game.client.network.message.MessageFactory;
import com.jalvera.game.client.sound.SoundManager;
import com.jalvera.game.client.ui.dialogs.bag.BagDialogService;
import com.jalvera.game.client.ui.dialogs.bag.QuickAccessService;
import com.jalvera.game.client.ui.dialogs.chat.ChatDialog;
import com.jalvera.game.client.ui.dialogs.crew.CrewUIManager;
import com.jalvera.game.client.ui.dialogs.friend.FriendUIManager;
import com.jalvera.game.client.ui.dialogs.hud.TimedLabelManager;
import com.jalvera.game.client.ui.dialogs.select.PokemonSelectDialog;
import com.jalvera.game.client.ui.dialogs.tradehouse.TradeHouseService;
import com.jalvera.game.client.ui.hud.HUDManager;
import com.jalvera.game.client.ui.hud.dialogs.AltarDialog;
import com.jalvera.game.client.ui.widget.SoundImageButton;
import com.jalvera.game.client.util.Consumer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class UIControlPanel {
	/**
	 * These static services are fetched from ClientModule when the class is first loaded, so the
	 * injector must be ready before any reference to UIControlPanel. Being static final, they keep
	 * the instances resolved at that moment.
	 */
	private static final SoundManager SOUND_MANAGER = ClientModule.getInstance(SoundManager.class);
	/**
	 * Twelve-hour clock with an AM/PM marker, used for altar end times shown in chat and on the
	 * HUD, e.g. 03:15:00 PM.
	 */
	private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormat.forPattern("hh:mm:ss a");
	private static final AssetLoader ASSET_LOADER = ClientModule.getInjector().getMainAssetLoader();
	private static final NetworkService NETWORK_SERVICE = ClientModule.getInstance(NetworkService.class);
	private static final MessageFactory MESSAGE_FACTORY = ClientModule.getInstance(MessageFactory.class);
	private static final ChatDialog CHAT_DIALOG_NEW = ClientModule.getInstance(ChatDialog.class);
	/**
	 * Per-instance file-name stamp for screenshots. The hh field is 12-hour, so only the trailing
	 * AM/PM marker tells a morning capture from an evening one with the same digits.
	 */
	private final SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd hh mm ss a");
	private final TradeHouseService tradeHouseService;
	private final Consumer<String> linkMessageConsumer;
	private final BagDialogService bagDialogService;
	private final LocaleService localeService;
	private final OurPlayer ourPlayer;
	private final TextureAtlas atlas;
	private final MapManager mapManager;
	private final Stage stage;
	private final FriendUIManager friendUIManager;

	/**
	 * Three item slot cells. They are created empty here and only get their background and place
	 * in the bar in getSidePanel.
	 */
	private final VisTable assignedItem1Table;
	private final VisTable assignedItem2Table;
	private final VisTable assignedItem3Table;
	private final CrewUIManager crewUIManager;


	/**
	 * Wires the injected services. The UI atlas and the shared_messages locale bundle are fetched
	 * once here and reused by getRegion, the tooltip and the dialog titles. The crew manager is
	 * built here on the same map manager and stage and exposed through getCrewUIManager.
	 */
	public UIControlPanel(OurPlayer ourPlayer, MapManager mapManager, Stage stage,

						  TradeHouseService tradeHouseService,
						  Consumer<String> linkMessageConsumer,
						  BagDialogService bagDialogService,
						  FriendUIManager friendUIManager) {
		this.tradeHouseService = tradeHouseService;
		this.linkMessageConsumer = linkMessageConsumer;
		this.bagDialogService = bagDialogService;
		this.localeService = LocaleService.of("shared_messages");
		this.ourPlayer = ourPlayer;
		this.atlas = ASSET_LOADER.get("assets/ui/ui.atlas", TextureAtlas.class);
		this.mapManager = mapManager;
		this.stage = stage;
		this.friendUIManager = friendUIManager;
		this.assignedItem1Table = new VisTable();
		this.assignedItem2Table = new VisTable();
		this.assignedItem3Table = new VisTable();
		crewUIManager = new CrewUIManager(mapManager,  stage);

	}

	/**
	 * Lays out the three item slots in a bar that can collapse sideways. The widget is created
	 * with collapsed set to false, so it starts open. The root table is aligned bottom-left and
	 * its first cell is an empty 125-unit spacer, which pushes the bar 125 units in from the
	 * root's left edge.
	 */
	private VisTable getSidePanel() {
		VisTable root = new VisTable();
		root.bottom().left();
		VisTable sidePanel = new VisTable();
		sidePanel.setBackground(getRegion("side_panel_assign_item_bar"));

		assignedItem1Table.setBackground(getRegion("side_panel_assign_item"));
		assignedItem2Table.setBackground(getRegion("side_panel_assign_item"));
		assignedItem3Table.setBackground(getRegion("side_panel_assign_item"));
		sidePanel.add(assignedItem1Table).padLeft(4);
		sidePanel.add(assignedItem2Table);
		sidePanel.add(assignedItem3Table).padRight(4);
		HorizontalCollapsibleWidget widget = new HorizontalCollapsibleWidget(sidePanel, false);
		root.add().width(125f);
		root.add(widget);
		return root;
	}

	/**
	 * Friend button using the tinted style. Any change event on it, such as a click, goes to
	 * friendUIManager.handleFriendClick, and hovering shows the friends_tooltip text.
	 */
	private VisImageButton getFriendTable() {
		SoundImageButton button = new SoundImageButton(getTintedPanelButtonStyle("friends_side_panel_icon"));
		button.addListener(new ChangeListener() {
			@Override
			public void changed(ChangeEvent event, Actor actor) {
				friendUIManager.handleFriendClick();
			}
		});
		createTooltip("friends_tooltip", button);
		return button;
	}

	/**
	 * Builds the tooltip table once and reuses it on every hover. Enter adds it to the stage and
	 * exit removes it, so it sits on the stage only while the pointer is over the actor. The
	 * returned label lets a caller change the text later.
	 */
	private VisLabel createTooltip(String key, Actor actorToAttachTo) {
		VisTable root = new VisTable();
		root.setBackground(UIUtils.getNinePatch("sidebar_hover_label"));
		VisLabel tooltipLabel = UIUtils.getLabel(localeService.get(key), "assets/ui/font/tc_fonts/tc_default_small.ttf", Color.WHITE);
		root.add(tooltipLabel).padLeft(8f).padRight(8f);
		actorToAttachTo.addListener(new InputListener() {
			@Override
			public void enter(InputEvent event, float x, float y, int pointer, Actor fromActor) {
				// Position is worked out in stage space. The actor's bottom-left corner plus half
				// the width difference centres the tooltip, and adding the actor's height puts it
				// just above. For an actor at (100, 40), 32 by 32, and a tooltip 80 wide, this
				// gives x = 100 + (32 - 80) / 2 = 76 and y = 72.
				Vector2 coordinatedToPlaceTooltipAt = actorToAttachTo.localToStageCoordinates(new Vector2(0, 0));
				root.setPosition(coordinatedToPlaceTooltipAt.x + (actorToAttachTo.getWidth() - root.getWidth()) / 2, coordinatedToPlaceTooltipAt.y + actorToAttachTo.getHeight());
				stage.addActor(root);
				// pack sizes the table to its label before keepWithinStage checks it.
				// keepWithinStage then shifts it back inside the stage bounds if the centred
				// position ran past an edge.
				root.pack();
				ActorUtils.keepWithinStage(root);
			}

			@Override
			public void exit(InputEvent event, float x, float y, int pointer, Actor toActor) {
				root.remove();
			}
		});
		return tooltipLabel;
	}

	/**
	 * Reads the whole back buffer and copies it into an RGBA8888 pixmap of the same size. It
	 * writes that as a PNG under pbo_screenshots in external storage, then plays a sound and posts
	 * the absolute path through the link message consumer.
	 */
	public void screenShot() {
		// The last argument flips rows, since OpenGL returns the buffer bottom row first while PNG
		// files store the top row first.
		byte[] pixels = ScreenUtils.getFrameBufferPixels(0, 0, Gdx.graphics.getBackBufferWidth(), Gdx.graphics.getBackBufferHeight(), true);
		Pixmap pixmap = new Pixmap(Gdx.graphics.getBackBufferWidth(), Gdx.graphics.getBackBufferHeight(), Pixmap.Format.RGBA8888);
		BufferUtils.copy(pixels, 0, pixmap.getPixels(), pixels.length);
		FileHandle file = Gdx.files.external("pbo_screenshots/screenshot_" + formatter.format(new Date().getTime()) + ".png");
		PixmapIO.writePNG(file, pixmap);
		SOUND_MANAGER.playScreenshotSound();
		linkMessageConsumer.accept("Screenshot saved at location : " + file.file().getAbsolutePath());
		// The pixmap holds native memory that garbage collection does not free, so it is disposed
		// once the PNG is written.
		pixmap.dispose();
	}

	/**
	 * Wraps a named atlas region. Each call makes a new drawable, so the three slots in
	 * getSidePanel get separate instances.
	 */
	private TextureRegionDrawable getRegion(String regionName) {
		return new TextureRegionDrawable(atlas.findRegion(regionName));
	}

	/**
	 * Hides the bag while the player picks which listed party member should learn the TM or HM. A
	 * pick sends the item id and the chosen database id to the server. Both a pick and closing the
	 * dialog call showBagDialogIfHidden.
	 */
	public void showTmLearnDialog(NetworkProtocol.NetworkMessage.PossibleTMPokemon possibleTMPokemon, final OurPlayer ourPlayer) {
		final PokemonSelectDialog dialog = new PokemonSelectDialog("TM/HM", possibleTMPokemon.getPossiblePokemonIdsList(), stage, ourPlayer, false, new Consumer<Long>() {
			@Override
			public void accept(Long dbId) {
				NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getTmLearnRequestMessage(possibleTMPokemon.getItemId(), dbId));
				bagDialogService.showBagDialogIfHidden();

			}
		});
		bagDialogService.hideBagDialog();
		addShowBagDialogWhenDialogClosed(dialog);
	}

	/**
	 * Unlike the item dialogs, this one leaves the bag alone. A pick sends the chosen id with the
	 * NPC and map ids. The Runnable and a listener on the close button each send the no-selection
	 * reply for the same NPC and map. Closing the dialog clears the dialogShown flag.
	 */
	public void showPokemonSelectDialogForGivingToNpc(final NetworkProtocol.NetworkMessage.NpcPokemonExchangeSelectRequestMessage message, final OurPlayer ourPlayer) {
		PokemonSelectDialog selectPokemon = new PokemonSelectDialog("Select Pokemon", message.getSelectablePokemonList(), stage, ourPlayer, true, new Consumer<Long>() {
			@Override
			public void accept(Long selectedPokeId) {
				NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getNpcPokemonExchangeSelectResponseMessage(selectedPokeId, message.getNpcId(), message.getMapId()));

			}

		}, new Runnable() {
			@Override
			public void run() {
				NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getNpcPokemonExchangeSelectResponseMessageWithNoSelection(message.getNpcId(), message.getMapId()));
			}
		});
		Button closeButton = selectPokemon.getCloseButton();
		closeButton.addListener(new ChangeListener() {
			@Override
			public void changed(ChangeEvent event, Actor actor) {
				NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getNpcPokemonExchangeSelectResponseMessageWithNoSelection(message.getNpcId(), message.getMapId()));

			}
		});
		selectPokemon.addClosingAction(new Runnable() {
			@Override
			public void run() {
				mapManager.dialogShown(false);
			}
		});
	}

	/**
	 * Same flow as the TM dialog, but with the stone evolution request and a localized title. Here
	 * the bag is hidden after the re-show action is registered.
	 */
	public void showStoneEvoDialog(NetworkProtocol.NetworkMessage.PossibleStoneEvoPokemon possibleTMPokemon, final OurPlayer ourPlayer) {
		final PokemonSelectDialog pokemonSelectDialog = new PokemonSelectDialog(localeService.get("stone_evolution_title"), possibleTMPokemon.getPossiblePokemonIdList(), stage, ourPlayer, false, new Consumer<Long>() {
			@Override
			public void accept(Long dbId) {
				NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getStoneEvolutionRequestMessage(possibleTMPokemon.getItemId(), dbId));
				bagDialogService.showBagDialogIfHidden();
			}
		});
		addShowBagDialogWhenDialogClosed(pokemonSelectDialog);
		bagDialogService.hideBagDialog();
	}

	/**
	 * Registers a closing action on the dialog that brings the bag back, so dismissing without a
	 * pick still restores it.
	 */
	private void addShowBagDialogWhenDialogClosed(PokemonSelectDialog dialog) {
		dialog.addClosingAction(new Runnable() {
			@Override
			public void run() {
				bagDialogService.showBagDialogIfHidden();
			}
		});
	}

	/**
	 * The candidate list is the database id of each party member, in party order; an empty party
	 * gives an empty list. The NPC id passed in travels with the chosen id in the reply.
	 */
	public void showMoveTutorPokemonSelectDialog(final OurPlayer ourPlayer, final int npcId) {
		List<Long> list = new ArrayList<>();
		for (OurPokemon ourPokemon : ourPlayer.getParty()) {
			list.add(ourPokemon.getDatabaseId());
		}
		PokemonSelectDialog moveTutorSelectDialog = new PokemonSelectDialog(localeService.get("move_tutor_title"), list, stage, ourPlayer, false, new Consumer<Long>() {
			@Override
			public void accept(Long dbId) {
				NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getMoveTutorPokeSelectRequestResponseMessage(dbId, npcId));
			}
		});
		moveTutorSelectDialog.addClosingAction(new Runnable() {
			@Override
			public void run() {
				mapManager.dialogShown(false);
			}
		});
	}

	/**
	 * Same flow as the TM dialog. The candidates and the item id come from the server message, and
	 * the reply pairs that item id with the picked database id.
	 */
	public void showMedicineUsePokeRequestMessage(final NetworkProtocol.NetworkMessage.MedicineUsePokeSelectRequestMessage message, final OurPlayer ourPlayer) {
		final PokemonSelectDialog pokemonSelectDialog = new PokemonSelectDialog(localeService.get("medicine_title"), message.getPokemonsList(), stage, ourPlayer, false, new Consumer<Long>() {
			@Override
			public void accept(Long dbId) {
				NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getMedicineUsePokeSelectRequestResponseMessage(message.getItemId(), dbId));
				bagDialogService.showBagDialogIfHidden();
			}
		});
		bagDialogService.hideBagDialog();
		addShowBagDialogWhenDialogClosed(pokemonSelectDialog);
	}

	/**
	 * Looks up the party member named by the message id among the player's own and shows the move
	 * picker for it with a fade-in.
	 */
	public void showPpMoveSelectDialog(OurPlayer ourPlayer, NetworkProtocol.NetworkMessage.BagItemPpRestorePokeMoveSlotRequestMessage message) {
		OurPokemon pokemonByDatabaseId = ourPlayer.getPokemonByDatabaseId(message.getId());
		stage.addActor(getPokeMoveSlotRequestDialog(pokemonByDatabaseId, message.getItemId()).fadeIn());
	}

	private VisWindow getPokeMoveSlotRequestDialog(final OurPokemon ourPokemon, final int itemId) {
		// This flags a dialog as shown while the window is open; the OK and Cancel paths clear it.
		mapManager.dialogShown(true);
		final VisWindow dialog = new PBOWindow(localeService.get("select_move_for_pp_title"));
		// One Move snapshot is made per move. The select box shows each one by name through
		// toString, and the first move starts selected.
		final Array<Move> movesArray = new Array<>();
		final VisTable selectBoxTable = new VisTable();
		final VisTable root = new VisTable();
		final VisSelectBox<Move> selectBox = new VisSelectBox<>();
		for (PokemonMove pokemonMove : ourPokemon.getMoves()) {
			movesArray.add(
					new Move(pokemonMove.getEnglishName(), pokemonMove.getSlotNum(), pokemonMove.getCurrPp(), pokemonMove.getMaxPp())
			);
		}
		selectBox.setItems(movesArray);
		selectBox.setSelectedIndex(0);
		selectBoxTable.add(selectBox).expand().center();
		root.add(selectBoxTable).center().row();

		final VisTextButton okButton = new VisTextButton("Select Move");
		final VisTextButton cancelButton = new VisTextButton("Cancel");

		final VisTable buttonTable = new VisTable();
		buttonTable.add(okButton);
		buttonTable.add(cancelButton);


		final VisTable labelTable = new VisTable();
		// Starts with the first move's current and maximum PP. The select box listener below
		// rewrites the text on every change.
		final VisLabel label = new VisLabel("Pp : " + selectBox.getSelected().pp + " /" + selectBox.getSelected().maxPp);
		labelTable.add(label);

		// OK closes the window, clears the flag and restores the bag, then sends the selected
		// move's slot number with the database id and the item id. Cancel does the same except for
		// the message.
		okButton.addListener(new ChangeListener() {
			@Override
			public void changed(ChangeEvent event, Actor actor) {
				dialog.remove();
				mapManager.dialogShown(false);
				bagDialogService.showBagDialogIfHidden();
				NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getBagItemPpRestorePokeMoveSlotRequestResponseMessage(selectBox.getSelected().slotNum, ourPokemon.getDatabaseId(), itemId));

			}
		});

		cancelButton.addListener(new ChangeListener() {
			@Override
			public void changed(ChangeEvent event, Actor actor) {
				dialog.remove();
				mapManager.dialogShown(false);
				bagDialogService.showBagDialogIfHidden();
			}
		});

		selectBox.addListener(new ChangeListener() {
			@Override
			public void changed(ChangeEvent event, Actor actor) {
				label.setText("Pp : " + selectBox.getSelected().pp + " / " + selectBox.getSelected().maxPp);
			}
		});

		root.add(labelTable).padTop(5f).expand().center().row();
		root.add(buttonTable).padTop(5f).expand().center().row();
		dialog.add(root).expand().center().padTop(4);
		dialog.centerWindow();
		dialog.pack();
		// The bag is hidden only after the window is fully built and sized. showPpMoveSelectDialog
		// then adds the window to the stage.
		bagDialogService.hideBagDialog();
		return dialog;
	}

	/**
	 * Immutable snapshot of one move, taken when the dialog opens; its PP values are not refreshed
	 * while the dialog stays open. toString returns the name because that is the text VisSelectBox
	 * draws for each item.
	 */
	private static class Move {
		final String name;
		final int slotNum;
		final int pp;
		final int maxPp;

		private Move(String name, int slotNum, int pp, int maxPp) {
			this.name = name;
			this.slotNum = slotNum;
			this.pp = pp;
			this.maxPp = maxPp;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/**
	 * These crew and friend handlers only forward network messages to the crew and friend UI
	 * managers, which hold the actual state and widgets.
	 */
	public void handleCrewLeaderUpdateMessage(NetworkProtocol.NetworkMessage.CrewLeaderUpdateMessage crewLeaderUpdateMessage) {
		crewUIManager.handleCrewLeaderUpdateMessage(crewLeaderUpdateMessage);
	}

	public void handleCrewMemberLeftMessage(NetworkProtocol.NetworkMessage.CrewLeftMessage message) {
		crewUIManager.handleCrewLeftMessage(message);
	}

	public void handleCreateCrewInfoMessage(NetworkProtocol.NetworkMessage.CreateCrewInfoMessage message) {
		crewUIManager.handleCrewCreateInfoMessage(message);
	}

	public void handleFriendDetailMessage(NetworkProtocol.NetworkMessage.RelationshipDataMessage relationshipDataMessage) {
		friendUIManager.handleFriendDataMessage(relationshipDataMessage);
	}

	public void handleFriendActionFailureMessage(NetworkProtocol.NetworkMessage.FriendActionFailureMessage message) {
		friendUIManager.handleFriendActionFailureMessage(message);
	}

	public void handleFriendRequestSentSuccessFullyMessage() {
		friendUIManager.handleFriendRequestSentSuccessFullyMessage();
	}

	public void handleFriendSuccessfullyRemovedMessage() {
		friendUIManager.handleFriendSuccessfullyRemovedMessage();
	}

	public void handleIncomingFriendRequestMessage(NetworkProtocol.NetworkMessage.FriendRequestMessage message) {
		friendUIManager.handleIncomingFriendRequestMessage(message);
	}

	public void handlePendingFriendRequestResponseMessage(NetworkProtocol.NetworkMessage.FriendRequestResponseProcessingMessage message) {
		friendUIManager.handlePendingFriendRequestResponseMessage(message);
	}

	public void handlePlayerSuccessfullyBlockedMessage() {
		friendUIManager.handlePlayerSuccessfullyBlockedMessage();
	}

	public void handlePlayerSuccessfullyUnBlockedMessage() {
		friendUIManager.handlePlayerSuccessfullyUnBlockedMessage();
	}

	/**
	 * The message's duration is turned into a DateTime by DateTimeProvider.fromMillis and printed
	 * with DATE_TIME_FORMATTER. The boost percent and that time fill the localized chat line, and
	 * the matching HUD icon gets the same time. Boost types other than these three fall through
	 * the switch with no effect.
	 */
	public void handleAltarTriggeredMessage(NetworkProtocol.NetworkMessage.AltarTriggeredMessage altarTriggeredMessage, HUDManager hudManager) {
		DateTime endDateTime = DateTimeProvider.fromMillis(altarTriggeredMessage.getDuration());
		String formattedEndDateTime = DATE_TIME_FORMATTER.print(endDateTime);
		switch (altarTriggeredMessage.getExpBoostType()) {
			case SERVER:
				CHAT_DIALOG_NEW.addSystemMessage(AltarDialog.Companion.getLOCALE_SERVICE().get("exp_blessings_active", altarTriggeredMessage.getPercent(), formattedEndDateTime));
				hudManager.getTopRightPanel().showExpPriestIcon(formattedEndDateTime);
				break;
			case SERVER_ITEM:
				CHAT_DIALOG_NEW.addSystemMessage(AltarDialog.Companion.getLOCALE_SERVICE().get("drop_blessings_active", altarTriggeredMessage.getPercent(), formattedEndDateTime));
				hudManager.getTopRightPanel().showItemPriestIcon(formattedEndDateTime);
				break;
			case SERVER_FISH:
				CHAT_DIALOG_NEW.addSystemMessage(AltarDialog.Companion.getLOCALE_SERVICE().get("fish_blessings_active", altarTriggeredMessage.getPercent(), formattedEndDateTime));
				hudManager.getTopRightPanel().showFishPriestIcon(formattedEndDateTime);
				break;
		}
	}

	/**
	 * Same as handleAltarTriggeredMessage except for the in_progress locale keys, for a boost that
	 * is already running.
	 */
	public void handleAltarInProgressMessage(NetworkProtocol.NetworkMessage.AltarTriggeredMessage altarTriggeredMessage, HUDManager hudManager) {
		DateTime endDateTime = DateTimeProvider.fromMillis(altarTriggeredMessage.getDuration());
		String formattedEndDateTime = DATE_TIME_FORMATTER.print(endDateTime);
		switch (altarTriggeredMessage.getExpBoostType()) {
			case SERVER:
				CHAT_DIALOG_NEW.addSystemMessage(AltarDialog.Companion.getLOCALE_SERVICE().get("exp_blessings_in_progress", altarTriggeredMessage.getPercent(), formattedEndDateTime));
				hudManager.getTopRightPanel().showExpPriestIcon(formattedEndDateTime);
				break;
			case SERVER_ITEM:
				CHAT_DIALOG_NEW.addSystemMessage(AltarDialog.Companion.getLOCALE_SERVICE().get("drop_blessings_in_progress", altarTriggeredMessage.getPercent(), formattedEndDateTime));
				hudManager.getTopRightPanel().showItemPriestIcon(formattedEndDateTime);
				break;
			case SERVER_FISH:
				CHAT_DIALOG_NEW.addSystemMessage(AltarDialog.Companion.getLOCALE_SERVICE().get("fish_blessings_in_progress", altarTriggeredMessage.getPercent(), formattedEndDateTime));
				hudManager.getTopRightPanel().showFishPriestIcon(formattedEndDateTime);
				break;
		}

	}

	/**
	 * Posts the inactive line for the altar type and runs only the matching caller-supplied
	 * Runnable. Any other type does nothing.
	 */
	public void handleAltarInactiveMessage(NetworkProtocol.NetworkMessage.AltarInactiveMessage altarInactiveMessage,
										   Runnable expRunnable,
										   Runnable itemRunnable,
										   Runnable fishRunnable) {
		switch (altarInactiveMessage.getAltrType()) {
			case SERVER:
				CHAT_DIALOG_NEW.addSystemMessage(AltarDialog.Companion.getLOCALE_SERVICE().get("exp_blessings_inactive"));
				expRunnable.run();
				break;
			case SERVER_ITEM:
				CHAT_DIALOG_NEW.addSystemMessage(AltarDialog.Companion.getLOCALE_SERVICE().get("drop_blessings_inactive"));
				itemRunnable.run();
				break;
			case SERVER_FISH:
				CHAT_DIALOG_NEW.addSystemMessage(AltarDialog.Companion.getLOCALE_SERVICE().get("fish_blessings_inactive"));
				fishRunnable.run();
				break;
		}

	}

	public CrewUIManager getCrewUIManager() {
		return crewUIManager;
	}

	// Ctrl+S takes a screenshot, Ctrl+1..9 and Ctrl+0 use quick access slots 1..10.
	public boolean checkKeyPress(Stage secondaryStage, OrthographicCamera camera) {
		// Only the left Control key is checked. Ctrl+S, like the number keys, fires once per
		// press. Ctrl+S is tested first, so it wins if a number key is pressed in the same
		// frame.
		if (Gdx.input.isKeyPressed(Keys.CONTROL_LEFT) && Gdx.input.isKeyJustPressed(Keys.S)) {
			screenShot();
		} else if (Gdx.input.isKeyPressed(Keys.CONTROL_LEFT) && Gdx.input.isKeyJustPressed(Keys.NUM_1)) {
			checkQuickAssignItemUse(1, secondaryStage, camera);
		} else if (Gdx.input.isKeyPressed(Keys.CONTROL_LEFT) && Gdx.input.isKeyJustPressed(Keys.NUM_2)) {
			checkQuickAssignItemUse(2, secondaryStage, camera);
		} else if (Gdx.input.isKeyPressed(Keys.CONTROL_LEFT) && Gdx.input.isKeyJustPressed(Keys.NUM_3)) {
			checkQuickAssignItemUse(3, secondaryStage, camera);
		} else if (Gdx.input.isKeyPressed(Keys.CONTROL_LEFT) && Gdx.input.isKeyJustPressed(Keys.NUM_4)) {
			checkQuickAssignItemUse(4, secondaryStage, camera);
		} else if (Gdx.input.isKeyPressed(Keys.CONTROL_LEFT) && Gdx.input.isKeyJustPressed(Keys.NUM_5)) {
			checkQuickAssignItemUse(5, secondaryStage, camera);
		} else if (Gdx.input.isKeyPressed(Keys.CONTROL_LEFT) && Gdx.input.isKeyJustPressed(Keys.NUM_6)) {
			checkQuickAssignItemUse(6, secondaryStage, camera);
		} else if (Gdx.input.isKeyPressed(Keys.CONTROL_LEFT) && Gdx.input.isKeyJustPressed(Keys.NUM_7)) {
			checkQuickAssignItemUse(7, secondaryStage, camera);
		} else if (Gdx.input.isKeyPressed(Keys.CONTROL_LEFT) && Gdx.input.isKeyJustPressed(Keys.NUM_8)) {
			checkQuickAssignItemUse(8, secondaryStage, camera);
		} else if (Gdx.input.isKeyPressed(Keys.CONTROL_LEFT) && Gdx.input.isKeyJustPressed(Keys.NUM_9)) {
			checkQuickAssignItemUse(9, secondaryStage, camera);
		} else if (Gdx.input.isKeyPressed(Keys.CONTROL_LEFT) && Gdx.input.isKeyJustPressed(Keys.NUM_0)) {
			checkQuickAssignItemUse(10, secondaryStage, camera);
		} else {
			// None of the combinations fired this frame.
			return false;
		}
		return true;
	}

	/**
	 * Slots are 1-based here and 0-based in the quick access service, so Ctrl+0, passed as slot
	 * 10, reads index 9. An empty slot returns quietly, before any notification is shown.
	 */
	private void checkQuickAssignItemUse(int slotNumber, Stage secondaryStage, OrthographicCamera camera) {
		QuickAccessService quickAccessService = ClientModule.getQuickAccessService();
		Integer itemId = quickAccessService.get(slotNumber - 1);
		if (itemId == null) return;
		// The attempt is announced before the checks, so the notification appears even when the
		// use is then refused.
		ClientModule.getClientNotificationService().showNotification(LocaleService.COMMON.get("trying_to_use", ItemUIUtils.getTranslatedReadableName(itemId)));
		// The use message is sent only when the item is in the bag, the player can proceed and the
		// player is not battling. If any of these fails, the same item_not_in_bag label is shown.
		if (ourPlayer.getBag().hasItem(itemId) && ourPlayer.canProceed() && !ourPlayer.isBattling()) {
			ClientModule.getNetworkService().sendTcp(MESSAGE_FACTORY.getBagItemUseMessage(itemId, NetworkProtocol.NetworkMessage.BagItemUseSource.VIA_UI));
		} else {
			TimedLabelManager.getInstance(secondaryStage, camera).createAndAddTimedLabel(LocaleService.COMMON.get("item_not_in_bag", ItemUIUtils.getTranslatedReadableName(itemId)), ourPlayer);
		}
	}

	/**
	 * tint returns a new drawable and leaves up untouched. The idle icon is light grey, pressed is
	 * grey, hover shows the untinted image at full colour, and disabled is black.
	 */
	private static VisImageButton.VisImageButtonStyle getTintedPanelButtonStyle(String imageName) {
		TextureRegionDrawable up = UIUtils.getTextureRegion(imageName);
		final VisImageButton.VisImageButtonStyle style = new VisImageButton.VisImageButtonStyle();
		style.imageUp = up.tint(Color.valueOf("d1d1d1"));
		style.imageDown = up.tint(Color.GRAY);
		style.imageOver = up;
		style.imageDisabled = up.tint(Color.BLACK);
		return style;
	}
}
