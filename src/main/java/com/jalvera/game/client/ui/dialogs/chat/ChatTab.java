/*
 * Shows one chat channel as a scrolling list of message rows, and builds each row from plain text,
 * item, Pokémon, shiny-tracker or catch notices. Every add method formats its text with
 * parseMessage, gets a fresh label style from getChatLabelStyle and appends one row to
 * textAreaTable at width chatActorWidth - 38. It then lays out the scroll pane and calls
 * scrollToBottom. Right-click or long-press on a row passes the row actor to a consumer, which
 * usually opens the sender quick-action popup through showPopup. Font, width and auto-scroll can
 * change later through the update methods, but font settings only reach rows added afterwards.
 */
package com.jalvera.game.client.ui.dialogs.chat;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ActorGestureListener;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.ObjectSet;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisWindow;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.BasicChatBroadcastMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.ChatItemBroadcastMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.ChatPokemon;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.ChatPokemonBroadcastMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.ChatShinyTrackerBroadcastMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.PokemonCaughtChatDetailsMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.ShareType;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.TransferType;
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2.ShinyTrackerDataResponseMessage;
import com.jalvera.game.client.assets.loader.AssetLoader;
import com.jalvera.game.client.entity.player.manager.AdminLevel;
import com.jalvera.game.client.entity.pokemon.StatsFactoryKt;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.ui.accessibility.AccessibilityShaderManager.AccessibilityMode;
import com.jalvera.game.client.ui.dialogs.DialogColors;
import com.jalvera.game.client.ui.dialogs.LocaleService;
import com.jalvera.game.client.ui.dialogs.PBOWindow;
import com.jalvera.game.client.ui.dialogs.UIUtils;
import com.jalvera.game.client.ui.dialogs.hud.Toaster;
import com.jalvera.game.client.ui.dialogs.pokemon.PokemonSummaryViewDialog;
import com.jalvera.game.client.ui.dialogs.settings.CustomFontLoaderDialog;
import com.jalvera.game.client.ui.dialogs.trade.PokemonHoverDialogBuilder;
import com.jalvera.game.client.ui.hud.ModableHUDPanel;
import com.jalvera.game.client.ui.hud.dialogs.SharedShinyTrackerDialog;
import com.jalvera.game.client.util.BiConsumer;
import com.jalvera.game.client.util.Consumer;
import com.jalvera.game.client.util.FontManager;
import com.jalvera.game.client.util.V2UI;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import static com.badlogic.gdx.scenes.scene2d.actions.Actions.moveBy;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.moveTo;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.parallel;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.scaleTo;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.sequence;
import static com.jalvera.game.client.ui.dialogs.ItemUIUtils.addItemTooltip;
import static com.jalvera.game.client.ui.dialogs.ItemUIUtils.getItemIcon;
import static com.jalvera.game.client.ui.dialogs.ItemUIUtils.getTooltipTable;
import static com.jalvera.game.client.ui.dialogs.PokemonUIUtils.getPokemonIcon;
import static com.jalvera.game.client.ui.dialogs.PokemonUIUtils.getTranslatedName;
import static com.jalvera.game.client.util.DialogUtilsKt.positionBasedOnTarget;

public class ChatTab {
    /**
     * Filled as tag, sender and message, so tag "Trade", sender "Ash" and message "hi" give
     * "[Trade] Ash: hi".
     */
    private static final String FORMAT = "[%s] %s: %s";
    /**
     * Used only for private messages, where the tag is "To" or "From", for example "[From] Ash:
     * hi".
     */
    private static final String PRIVATE_FORMAT = "[%s] %s: %s";
    private static final LocaleService LOCALE_SERVICE = LocaleService.of("chat");
    private static final AssetLoader ASSET_LOADER = ClientModule.getInjector().getMainAssetLoader();
    /**
     * Image button style whose texture regions are assigned once in the static block below.
     */
    private static final VisImageButton.VisImageButtonStyle ARROW_UP = new VisImageButton.VisImageButtonStyle();
    private static final VisImageButton.VisImageButtonStyle ARROW_DOWN = new VisImageButton.VisImageButtonStyle();
    /**
     * No-op row action, for rows whose right-click should do nothing, such as special-effect lines
     * and the details row of a non-box catch notice.
     */
    private static final Consumer<Actor> EMPTY = new Consumer<Actor>() {
        @Override
        public void accept(Actor actor) {

        }
    };

    static {
        ARROW_UP.up = UIUtils.getTextureRegion("chat_panel_down");
        ARROW_UP.over = UIUtils.getTextureRegion("chat_panel_down_hover");
        ARROW_UP.down = UIUtils.getTextureRegion("chat_panel_down");

        ARROW_DOWN.up = UIUtils.getTextureRegion("chat_panel_up");
        ARROW_DOWN.over = UIUtils.getTextureRegion("chat_panel_up_hover");
        ARROW_DOWN.down = UIUtils.getTextureRegion("chat_panel_up");
    }

    /**
     * The constructor overwrites this default with dialogWidth - 30, and rows are sized to this
     * minus 38. A dialog 434 wide gives 404 here and rows 366 wide.
     */
    private int chatActorWidth = 404;

    /**
     * Pokémon ids whose release has been requested from a catch notice in this tab. A release
     * popup is not opened again, and a second release is not sent, for an id that is already in
     * this set.
     */
    private final ObjectSet<Long> pokemonReleasedViaChat = new ObjectSet<>();

    private final String name;
    /**
     * When false, scrollToBottom never moves the pane, even when forced.
     */
    private boolean autoScrollChat;
    /**
     * Holds one row per message inside the scroll pane; clear() empties it.
     */
    private final ChatWidget.ChatTable textAreaTable;
    private final Stage stage;
    private final ScrollPane scrollPane;
    private final ChatTabButton chatTabButton;
    private float chatTabWidth;
    private float chatTabHeight;
    private final ChatWidget.ChatTable chatTableRoot;
    /**
     * Called with a sender and PRIVATE from the quick-action popup, so the chat input switches to
     * that player.
     */
    private final BiConsumer<String, ChatDialog.TagType> tagChangeConsumer;
    private final String ourUsername;
    /**
     * Receives the box number and Pokémon id when a release is triggered from a catch notice
     * popup.
     */
    private final BiConsumer<Integer, Long> showPokemonCaughtToCurrentRecipientMessage;
    private final ChatActorDropListener actorDroppedListener;
    private final Preferences preferences;
    /**
     * Read from preferences in the constructor and changed by updateChatFontSize; each new label
     * style reads it, so older rows keep their size.
     */
    private int fontSize;
    /**
     * Font key checked against the custom fonts and the built-in chat font names; it is read on
     * every new row.
     */
    private String fontNameWithoutPath;

    /**
     * scrollPane, chatTabWidth and chatTabHeight are assigned before createChatTable because that
     * method reads them. For example, dialogWidth 434 and messagesHeight 200 give a 394 x 190
     * pane.
     */
    ChatTab(String name, ChatActorDropListener actorDroppedListener, BiConsumer<String, ChatDialog.TagType> tagChangeConsumer, boolean autoScrollChat, String ourUsername, VisTable chatRoot, BiConsumer<Integer, Long> showPokemonCaughtToCurrentRecipientMessage, VisImageButton.VisImageButtonStyle buttonStyle, ScrollPane.ScrollPaneStyle scrollPaneStyle, TextureAtlas atlas, boolean mobile, ModableHUDPanel.HudSize hudSize, float dialogWidth, float messagesHeight, Stage stage) {
        this.name = name;
        this.autoScrollChat = autoScrollChat;
        this.textAreaTable = new ChatWidget.ChatTable(actorDroppedListener);
        this.stage = stage;
        this.scrollPane = new ChatWidget.ChatScrollPane(textAreaTable, scrollPaneStyle, actorDroppedListener);
        this.chatTabButton = new ChatTabButton(name, buttonStyle);
        this.chatTabWidth = dialogWidth - 40;
        this.chatTabHeight = messagesHeight - 10;
        this.chatActorWidth = (int) (dialogWidth - 30);
        this.chatTableRoot = createChatTable();
        this.tagChangeConsumer = tagChangeConsumer;
        this.ourUsername = ourUsername;
        this.showPokemonCaughtToCurrentRecipientMessage = showPokemonCaughtToCurrentRecipientMessage;
        this.actorDroppedListener = actorDroppedListener;
        preferences = Gdx.app.getPreferences("PokemonBlazeOnline");
        // The size preference is stored as a string and defaults to "16". A non-numeric stored
        // value makes parseInt throw NumberFormatException out of the constructor.
        fontSize = Integer.parseInt(preferences.getString("chat_font_size", "16"));
        fontNameWithoutPath = preferences.getString("chat_font", "assets/ui/font/Tauri-Regular.ttf");
    }

    /**
     * Wraps the scroll pane in its own table at the current tab width and height, expanding to
     * fill. This is the actor that getChatRoot hands to the dialog.
     */
    private ChatWidget.ChatTable createChatTable() {
        ChatWidget.ChatTable chatAreaContainerInternalTable = new ChatWidget.ChatTable(actorDroppedListener);
        chatAreaContainerInternalTable.add(scrollPane)
                .width(chatTabWidth)
                .height(chatTabHeight)
                .expand()
                .fill();

        return chatAreaContainerInternalTable;
    }

    ChatTabButton getChatTabButton() {
        return chatTabButton;
    }

    VisTable getChatRoot() {
        return chatTableRoot;
    }

    /**
     * Removes every message row; the scroll pane and root table stay in place.
     */
    public void clear() {
        textAreaTable.clear();
    }

    void addLinkMessage(String message) {

    }

    /**
     * The tag is "To" when isSelf is true and "From" otherwise. Right-clicking the row opens the
     * quick-action popup for the sender.
     */
    void addPrivateMessage(String sender, String message, boolean isSelf) {
        String text = parseMessage(sender, message, isSelf);
        addMessage(text, new Consumer<Actor>() {
            @Override
            public void accept(Actor actor) {
                showPopup(actor, sender);
            }
        });
    }

    /**
     * The text part is formatted with an empty body, so the row reads like "[From] Ash: " followed
     * by the item icon.
     */
    void addPrivateMessage(String sender, int itemId, boolean isSelf) {
        String text = parseMessage(sender, "", isSelf);
        showItem(text, new Consumer<Actor>() {
            @Override
            public void accept(Actor actor) {
                showPopup(actor, sender);
            }
        }, itemId);
    }

    /**
     * Same empty-body header as the item variant, followed by one icon for each listed Pokémon.
     */
    void addPrivateMessage(String sender, List<ChatPokemon> chatPokemonList, boolean isSelf) {
        String text = parseMessage(sender, "", isSelf);
        showPokemonList(text, new Consumer<Actor>() {
            @Override
            public void accept(Actor actor) {
                showPopup(actor, sender);
            }
        }, chatPokemonList);
    }

    /**
     * The tracker bytes are kept as they are and only parsed when the row's view button is
     * clicked.
     */
    void addPrivateMessage(String sender, com.google.protobuf.ByteString trackerData, ShareType shareType, boolean isSelf) {
        String text = parseMessage(sender, "", isSelf);
        showPrivateShinyTrackerShare(text, new Consumer<Actor>() {
            @Override
            public void accept(Actor actor) {
                showPopup(actor, sender);
            }
        }, trackerData, shareType, sender);
    }

    /**
     * The tag comes from parseMessage: the sender's admin-level text when displayedChannelName
     * matches this tab's name, otherwise the channel name.
     */
    void addMessage(String displayedChannelName, BasicChatBroadcastMessage chatBroadcastMessage) {
        String text = parseMessage(displayedChannelName, chatBroadcastMessage);
        addMessage(text, new Consumer<Actor>() {
            @Override
            public void accept(Actor actor) {
                showPopup(actor, chatBroadcastMessage.getSender());
            }
        });
    }

    /**
     * Returns early when the clicked sender is our own username, compared ignoring case, so no
     * popup opens on our own lines. Otherwise a quick-action popup is added to the root table's
     * stage and placed next to the clicked row, so that table must already be on a stage.
     */
    private void showPopup(Actor actor, String sender) {
        if (sender.equalsIgnoreCase(ourUsername)) {
            return;
        }

        ChatQuickActionPopup chatPopup = new ChatQuickActionPopup(sender, new Runnable() {
            @Override
            public void run() {
                tagChangeConsumer.accept(sender, ChatDialog.TagType.PRIVATE);
            }
        });

        chatTableRoot.getStage().addActor(chatPopup);

        positionBasedOnTarget(chatPopup, actor);
    }

    /**
     * The text comes from the basic message nested in the item broadcast, while the popup uses the
     * separate sender argument.
     */
    void addMessage(String displayedChannelName, String sender, ChatItemBroadcastMessage chatBroadcastMessage) {
        String text = parseMessage(displayedChannelName, chatBroadcastMessage.getMessage());
        showItem(text, new Consumer<Actor>() {
            @Override
            public void accept(Actor actor) {
                showPopup(actor, sender);
            }
        }, chatBroadcastMessage.getItemId());
    }

    void addMessage(String displayedChannelName, String sender, ChatPokemonBroadcastMessage chatBroadcastMessage) {
        String text = parseMessage(displayedChannelName, chatBroadcastMessage.getMessage());
        showPokemonList(text, new Consumer<Actor>() {
            @Override
            public void accept(Actor actor) {
                showPopup(actor, sender);
            }
        }, chatBroadcastMessage.getChatPokemonList());
    }

    void addMessage(String displayedChannelName, String sender, ChatShinyTrackerBroadcastMessage chatBroadcastMessage) {
        String text = parseMessage(displayedChannelName, chatBroadcastMessage.getMessage());
        showShinyTrackerShare(text, new Consumer<Actor>() {
            @Override
            public void accept(Actor actor) {
                showPopup(actor, sender);
            }
        }, chatBroadcastMessage);
    }

    /**
     * Builds one row as label, 4px gap, 32x32 item button and 10px gap. Only a right-click
     * listener is attached here, with no long-press listener.
     */
    private void showItem(String text, Consumer<Actor> messageActorOnclickConsumer, int itemId) {
        Label.LabelStyle labelStyle = getChatLabelStyle(text);
        ChatWidget.ChatLabel nameLabel = new ChatWidget.ChatLabel(text, labelStyle, actorDroppedListener);

        ChatWidget.ChatTable itemTable = new ChatWidget.ChatTable(actorDroppedListener);
        itemTable.left();

        itemTable.add(nameLabel);

        itemTable.add().width(4).left();

        itemTable.add(getItemTable(itemId)).width(32).height(32);
        itemTable.add().width(10).left();

        textAreaTable.top();
        textAreaTable.add(itemTable)
                .width(chatActorWidth - 38)
                .top()
                .expandX()
                .fill()
                .left()
                .row();

        itemTable.addListener(new ClickListener(Input.Buttons.RIGHT) {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);

                // The tap count grows for clicks in quick succession, so only the first click of a
                // rapid series opens the popup.
                if (getTapCount() == 1) {
                    messageActorOnclickConsumer.accept(itemTable);
                }
            }
        });

        // The row is laid out before scrolling so that the scroll range already includes the new
        // row.
        scrollPane.layout();

        scrollToBottom();
    }

    /**
     * Adds one 40x40 icon per Pokémon, each followed by a 4px gap. An empty list leaves just the
     * label and the leading gap.
     */
    private void showPokemonList(String text, Consumer<Actor> messageActorOnclickConsumer, List<ChatPokemon> chatPokemonList) {
        Label.LabelStyle labelStyle = getChatLabelStyle(text);
        ChatWidget.ChatLabel nameLabel = new ChatWidget.ChatLabel(text, labelStyle, actorDroppedListener);

        ChatWidget.ChatTable pokemonTable = new ChatWidget.ChatTable(actorDroppedListener);
        pokemonTable.left();

        pokemonTable.add(nameLabel);

        pokemonTable.add().width(4).left();

        for (ChatPokemon chatPokemon : chatPokemonList) {
            pokemonTable.add(getPokemonTable(chatPokemon)).width(40).height(40);
            pokemonTable.add().width(4).left();
        }
        textAreaTable.top();
        textAreaTable.add(pokemonTable)
                .width(chatActorWidth - 38)
                .top()
                .expandX()
                .fill()
                .left()
                .row();

        pokemonTable.addListener(new ClickListener(Input.Buttons.RIGHT) {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);

                if (getTapCount() == 1) {
                    messageActorOnclickConsumer.accept(pokemonTable);
                }
            }
        });

        // Long-press gives touch input the same action as a right-click.
        pokemonTable.addListener(new ActorGestureListener() {
            @Override
            public boolean longPress(Actor actor, float x, float y) {
                messageActorOnclickConsumer.accept(pokemonTable);
                return true;
            }
        });

        scrollPane.layout();

        scrollToBottom();
    }

    /**
     * Row with the header label and a view button. The button parses the broadcast's tracker bytes
     * only when clicked, then opens and centres a shared tracker dialog on the tab's stage.
     */
    private void showShinyTrackerShare(String text, Consumer<Actor> messageActorOnclickConsumer, ChatShinyTrackerBroadcastMessage message) {
        Label.LabelStyle labelStyle = getChatLabelStyle(text);
        ChatWidget.ChatLabel nameLabel = new ChatWidget.ChatLabel(text, labelStyle, actorDroppedListener);

        ChatWidget.ChatTable messageTable = new ChatWidget.ChatTable(actorDroppedListener);
        messageTable.left();
        messageTable.add(nameLabel);
        messageTable.add().width(8).left();

        TextButton viewButton = V2UI.createV2UITextButton(LocaleService.COMMON.get("view_tracker"), DialogColors.INSTANCE.getINFO(), 12, "assets/ui/font/Tauri-Regular.ttf");
        viewButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                try {
                    com.google.protobuf.ByteString trackerDataBytes = message.getTrackerData();
                    ShinyTrackerDataResponseMessage trackerData = ShinyTrackerDataResponseMessage.parseFrom(trackerDataBytes);
                    // The owner name comes from the basic message nested in the broadcast, and the
                    // share type comes from the broadcast itself.
                    SharedShinyTrackerDialog dialog = new SharedShinyTrackerDialog(stage, trackerData, message.getMessage().getSender(), message.getShareType());
                    dialog.centerWindow();
                } catch (Exception e) {
                }
            }
        });
        messageTable.add(viewButton).width(100).height(24);

        messageTable.addListener(new ClickListener(Input.Buttons.RIGHT) {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);

                if (getTapCount() == 1) {
                    messageActorOnclickConsumer.accept(messageTable);
                }
            }
        });

        messageTable.addListener(new ActorGestureListener() {
            @Override
            public boolean longPress(Actor actor, float x, float y) {
                messageActorOnclickConsumer.accept(messageTable);
                return true;
            }
        });

        textAreaTable.top();
        textAreaTable.add(messageTable)
                .width(chatActorWidth - 38)
                .top()
                .expandX()
                .fill()
                .left()
                .row();

        scrollPane.layout();
        scrollToBottom();
    }

    /**
     * Same layout as showShinyTrackerShare, but the tracker bytes, share type and owner name are
     * passed in directly rather than read from a broadcast.
     */
    private void showPrivateShinyTrackerShare(String text, Consumer<Actor> messageActorOnclickConsumer, com.google.protobuf.ByteString trackerData, ShareType shareType, String senderName) {
        Label.LabelStyle labelStyle = getChatLabelStyle(text);
        ChatWidget.ChatLabel nameLabel = new ChatWidget.ChatLabel(text, labelStyle, actorDroppedListener);

        ChatWidget.ChatTable messageTable = new ChatWidget.ChatTable(actorDroppedListener);
        messageTable.left();
        messageTable.add(nameLabel);
        messageTable.add().width(8).left();

        TextButton viewButton = V2UI.createV2UITextButton(LocaleService.COMMON.get("view_tracker"), DialogColors.INSTANCE.getINFO(), 12, "assets/ui/font/Tauri-Regular.ttf");
        viewButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                try {
                    ShinyTrackerDataResponseMessage trackerDataMsg = ShinyTrackerDataResponseMessage.parseFrom(trackerData);
                    SharedShinyTrackerDialog dialog = new SharedShinyTrackerDialog(stage, trackerDataMsg, senderName, shareType);
                    dialog.centerWindow();
                } catch (Exception e) {
                }
            }
        });
        messageTable.add(viewButton).width(100).height(24);

        messageTable.addListener(new ClickListener(Input.Buttons.RIGHT) {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);

                if (getTapCount() == 1) {
                    messageActorOnclickConsumer.accept(messageTable);
                }
            }
        });

        messageTable.addListener(new ActorGestureListener() {
            @Override
            public boolean longPress(Actor actor, float x, float y) {
                messageActorOnclickConsumer.accept(messageTable);
                return true;
            }
        });

        textAreaTable.top();
        textAreaTable.add(messageTable)
                .width(chatActorWidth - 38)
                .top()
                .expandX()
                .fill()
                .left()
                .row();

        scrollPane.layout();
        scrollToBottom();
    }


    /**
     * Box catches get a text line with the given consumer, then a details row whose action can
     * also offer a release popup. Party and competition catches go to the private addMessage,
     * whose details row has no action.
     */
    public void addMessage(String sender, PokemonCaughtChatDetailsMessage message, Consumer<Actor> consumer) {
        if (message.getTransferType() == TransferType.BOX) {
            String formattedMessage = sender;
            formattedMessage += LOCALE_SERVICE.get("caught_in_box", getTranslatedName(message.getChatPokemon().getPokedexNum()));
            addMessage(formattedMessage, consumer);
            showPokemonList(sender + LOCALE_SERVICE.get("pokemon_details"), new Consumer<Actor>() {
                @Override
                public void accept(Actor actor) {
                    consumer.accept(actor);

                    // A release popup is offered only when the id is not already marked as
                    // released and the message carries both a Pokémon id and a box number.
                    if (!pokemonReleasedViaChat.contains(message.getPokemonId()) && message.hasPokemonId() && message.hasBoxNumber()) {
                        // The first callback sends the release unless the id is already marked,
                        // and the second marks the id. Together they keep repeated confirmations
                        // from sending the same release twice.
                        ChatQuickReleasePokemonPopup chatQuickReleasePokemonPopup = new ChatQuickReleasePokemonPopup(message, () -> {
                            //Simple debounce
                            if (!pokemonReleasedViaChat.contains(message.getPokemonId())) {
                                showPokemonCaughtToCurrentRecipientMessage.accept(message.getBoxNumber(), message.getPokemonId());
                            }

                        }, () -> pokemonReleasedViaChat.add(message.getPokemonId()));

                        chatTableRoot.getStage().addActor(chatQuickReleasePokemonPopup);

                        positionBasedOnTarget(chatQuickReleasePokemonPopup, actor);
                    }

                }
            }, Collections.singletonList(message.getChatPokemon()));
        } else {
            addMessage(sender, message.getChatPokemon(), message.getTransferType(), consumer);
        }
    }

    /**
     * The transfer type picks the localisation key; for any other value only the sender name is
     * shown. For example, PARTY gives the sender followed by the caught_in_party text for the
     * translated species name.
     */
    private void addMessage(String sender, ChatPokemon chatPokemon, TransferType transferType, Consumer<Actor> onClickListener) {
        String formattedMessage = sender;
        switch (transferType) {
            case BOX -> formattedMessage += LOCALE_SERVICE.get("caught_in_box", getTranslatedName(chatPokemon.getPokedexNum()));
            case PARTY -> formattedMessage += LOCALE_SERVICE.get("caught_in_party", getTranslatedName(chatPokemon.getPokedexNum()));
            case COMPETITION -> formattedMessage += LOCALE_SERVICE.get("caught_in_competition", getTranslatedName(chatPokemon.getPokedexNum()));
        }
        addMessage(formattedMessage, onClickListener);
        // The details row uses EMPTY, so right-clicking it does nothing for these catch notices.
        showPokemonList(sender + LOCALE_SERVICE.get("pokemon_details"), EMPTY, Collections.singletonList(chatPokemon));
    }

    /**
     * Hovering adds the summary built here to the stage, and leaving removes it again. A click
     * builds a separate summary window that fades in, is centred, movable, closable, and closes on
     * Escape.
     */
    private Actor getPokemonTable(ChatPokemon tradePokemonChatMessage) {
        final VisImageButton tintedButton = UIUtils.getTintedButton(getPokemonIcon(tradePokemonChatMessage.getPokedexNum(), tradePokemonChatMessage.getIsShiny(), tradePokemonChatMessage.getIsAlpha()));

        PokemonSummaryViewDialog container = new PokemonHoverDialogBuilder().forChat(tradePokemonChatMessage, StatsFactoryKt.createClientPokemonStats(tradePokemonChatMessage));

        tintedButton.addListener(new ClickListener() {
            @Override
            public void enter(InputEvent event, float x, float y, int pointer, Actor fromActor) {
                super.enter(event, x, y, pointer, fromActor);
                // The same container instance is reused for every hover over this icon.
                tintedButton.getStage().addActor(container);
            }

            @Override
            public void exit(InputEvent event, float x, float y, int pointer, Actor toActor) {
                super.exit(event, x, y, pointer, toActor);
                container.remove();
            }

            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);

                final PokemonSummaryViewDialog pokemonSummaryViewDialog = new PokemonHoverDialogBuilder()
                        .forChat(tradePokemonChatMessage, StatsFactoryKt.createClientPokemonStats(tradePokemonChatMessage));
                tintedButton.getStage().addActor(pokemonSummaryViewDialog.fadeIn());

                pokemonSummaryViewDialog.centerWindow();
                pokemonSummaryViewDialog.closeOnEscape();
                pokemonSummaryViewDialog.enableCloseButton();
                pokemonSummaryViewDialog.setMovable(true);
            }
        });

        return tintedButton;
    }

    /**
     * The item tooltip is attached to the icon. A click opens the item window, placed relative to
     * the tab button rather than to the icon.
     */
    private Actor getItemTable(int itemId) {
        final VisImageButton tintedButton = UIUtils.getTintedButton(new TextureRegionDrawable(getItemIcon(itemId)));

        tintedButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);

                final PBOWindow itemChatWindow = createItemChatWindow(itemId, tintedButton);

                VisWindow actor = itemChatWindow.fadeIn();

                tintedButton.getStage().addActor(actor);
                positionBasedOnTarget(actor, chatTabButton);
            }
        });

        addItemTooltip(itemId, tintedButton);

        return tintedButton;
    }

    /**
     * Modal window holding the item tooltip table, with a close button, Escape and click-outside
     * closing. pack() runs last so the size fits the content added before it.
     */
    private static PBOWindow createItemChatWindow(int itemId, VisImageButton tintedButton) {
        final PBOWindow basicItemWindow = new PBOWindow();

        basicItemWindow.add(getTooltipTable(itemId));

        basicItemWindow.addCloseButton();
        basicItemWindow.updateToFancyCancelButton();
        basicItemWindow.centerWindow();
        basicItemWindow.closeOnEscape();
        basicItemWindow.setMovable(true);
        basicItemWindow.setModal(true);
        basicItemWindow.closeDialogWhenClickedOutside();
        basicItemWindow.pack();

        return basicItemWindow;
    }

    /**
     * Both font and colour are chosen from the text itself: a CJK-capable font for Chinese text,
     * and a highlight colour from the chat rules.
     */
    void addMessage(String text, Consumer<Actor> onClickListener) {
        Label.LabelStyle labelStyle = getChatLabelStyle(text);
        addMessage(text, onClickListener, labelStyle);
    }

    /**
     * The given colour replaces the highlight colour on this row's own fresh style, so other rows
     * are unaffected.
     */
    void addMessage(String text, Color color, Consumer<Actor> onClickListener) {
        Label.LabelStyle labelStyle = getChatLabelStyle(text);
        labelStyle.fontColor = color;
        addMessage(text, onClickListener, labelStyle);
    }

    /**
     * Same styling as the coloured addMessage, but the row gets the scale-and-shake entrance
     * effect.
     */
    void addAlphaMessage(String text, Color color, Consumer<Actor> onClickListener) {
        Label.LabelStyle labelStyle = getChatLabelStyle(text);
        labelStyle.fontColor = color;
        addAlphaMessageWithEffect(text, onClickListener, labelStyle);
    }

    /**
     * Wraps long text at the row cell width. A left double-click copies the exact message text and
     * shows a toast, and a single right-click passes the label to onClickListener.
     */
    private void addMessage(String text, Consumer<Actor> onClickListener, Label.LabelStyle labelStyle) {
        ChatWidget.ChatLabel messageLabel = new ChatWidget.ChatLabel(text, labelStyle, actorDroppedListener);

        messageLabel.setWrap(true);
        messageLabel.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);

                // Only the second click of a quick pair copies; a single left click does nothing.
                if (getTapCount() == 2) {
                    Gdx.app.getClipboard().setContents(text);
                    Toaster.getInstance(textAreaTable.getStage()).showMessageToast(LocaleService.COMMON.get("copied_to_clipboard"));
                }
            }
        });
        messageLabel.addListener(new ClickListener(Input.Buttons.RIGHT) {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (getTapCount() == 1) {
                    onClickListener.accept(messageLabel);

                }
            }
        });

        textAreaTable.top();
        textAreaTable.add(messageLabel)
                .width(chatActorWidth - 38)
                .top()
                .expandX()
                .fill()
                .left()
                .row();

        scrollPane.layout();

        scrollToBottom();
    }

    /**
     * Puts the label inside a container table so the whole row can be scaled and moved. The label
     * cell carries the fixed width while the container row only expands.
     */
    private void addAlphaMessageWithEffect(String text, Consumer<Actor> onClickListener, Label.LabelStyle labelStyle) {
        ChatWidget.ChatTable messageContainer = new ChatWidget.ChatTable(actorDroppedListener);
        messageContainer.left();

        ChatWidget.ChatLabel messageLabel = new ChatWidget.ChatLabel(text, labelStyle, actorDroppedListener);

        messageLabel.setWrap(true);
        messageLabel.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);

                if (getTapCount() == 2) {
                    Gdx.app.getClipboard().setContents(text);
                    Toaster.getInstance(textAreaTable.getStage()).showMessageToast(LocaleService.COMMON.get("copied_to_clipboard"));
                }
            }
        });
        messageLabel.addListener(new ClickListener(Input.Buttons.RIGHT) {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (getTapCount() == 1) {
                    onClickListener.accept(messageLabel);
                }
            }
        });

        messageContainer.add(messageLabel)
                .width(chatActorWidth - 38)
                .expandX()
                .fill()
                .left();

        textAreaTable.top();
        textAreaTable.add(messageContainer)
                .expandX()
                .fill()
                .left()
                .row();

        // Layout must run first so the container's size and position are known before the origin
        // and the shake start point are taken.
        scrollPane.layout();

        // Transform must be on, or the container's scale is not applied when it is drawn.
        messageContainer.setTransform(true);
        // Scaling around the centre makes the row shrink toward its own middle instead of its
        // bottom-left corner.
        messageContainer.setOrigin(messageContainer.getWidth() / 2, messageContainer.getHeight() / 2);
        messageContainer.setScale(2.0f);

        messageContainer.getColor().a = 1.0f;

        float shakeAmount = 8f;
        // The laid-out x is saved so the last shake step can snap back there exactly.
        float originalX = messageContainer.getX();

        // The row shrinks from 2x to 1x over 0.3s while nine 0.02s steps shake it sideways. The
        // steps are +8, -16, +16, -12, +12, -8, +4, -4 and then a move back to originalX, about
        // 0.18s in all. A quick pop to 1.05x and back follows the shake.
        messageContainer.addAction(sequence(
                parallel(
                        scaleTo(1.0f, 1.0f, 0.3f),

                        sequence(
                                moveBy(shakeAmount, 0, 0.02f),
                                moveBy(-shakeAmount * 2, 0, 0.02f),
                                moveBy(shakeAmount * 2, 0, 0.02f),
                                moveBy(-shakeAmount * 1.5f, 0, 0.02f),
                                moveBy(shakeAmount * 1.5f, 0, 0.02f),
                                moveBy(-shakeAmount, 0, 0.02f),
                                moveBy(shakeAmount * 0.5f, 0, 0.02f),
                                moveBy(-shakeAmount * 0.5f, 0, 0.02f),
                                moveTo(originalX, messageContainer.getY(), 0.02f)
                        )
                ),

                scaleTo(1.05f, 1.05f, 0.1f),
                scaleTo(1.0f, 1.0f, 0.05f)
        ));

        // Forced, so the effect stays in view even when the pane has scroll focus, as long as
        // auto-scroll is on.
        scrollToBottom(true);
    }

    private void scrollToBottom() {
        scrollToBottom(false);
    }

    /**
     * Unless forced, the pane is not moved while it has the stage's scroll focus, so a player
     * reading older lines is not pulled down. validate() updates the scroll range before 100
     * selects the very bottom.
     */
    private void scrollToBottom(boolean force) {
        if (autoScrollChat && (force || stage.getScrollFocus() != scrollPane)) {
            scrollPane.validate();
            scrollPane.setScrollPercentY(100);
        }
    }

    /**
     * Plain text row with no right-click action, styled like any other message.
     */
    public void addSpecialEffectMessage(String newMessage) {
        addMessage(newMessage, EMPTY);
    }

    /**
     * A new style is built on every call, so setting fontColor on one row never changes another. A
     * registered custom font is tried first; if loading it throws, Noto Sans SC is used for
     * Chinese text and Tauri otherwise. Without a custom font, Chinese text keeps the chosen font
     * only if it is CJK-capable, otherwise it uses Noto Sans SC.
     */
    private Label.LabelStyle getChatLabelStyle(String text) {
        Label.LabelStyle labelStyle = new Label.LabelStyle();

        Map<String, String> customFonts = CustomFontLoaderDialog.getCustomFonts();
        if (customFonts.containsKey(fontNameWithoutPath)) {
            try {
                labelStyle.font = FontManager.getFontWithCustomSupport(fontNameWithoutPath, fontSize);
            } catch (Exception e) {
                if (containsChineseCharacters(text)) {
                    labelStyle.font = FontManager.getFont("assets/ui/font/NotoSansSC-Regular.otf", fontSize);
                } else {
                    labelStyle.font = FontManager.getFont(FontManager.Fonts.fontForChatFromName("assets/ui/font/Tauri-Regular.ttf"), fontSize);
                }
            }
        } else if (containsChineseCharacters(text)) {
            if (FontManager.Fonts.isCJKFont(FontManager.Fonts.fontForChatFromName(fontNameWithoutPath))) {
                labelStyle.font = FontManager.getFont(FontManager.Fonts.fontForChatFromName(fontNameWithoutPath), fontSize);
            } else {
                labelStyle.font = FontManager.getFontInChinese("assets/ui/font/NotoSansSC-Regular.otf", fontSize);
            }
        } else {
            labelStyle.font = FontManager.getFont(FontManager.Fonts.fontForChatFromName(fontNameWithoutPath), fontSize);
        }
        // The colour comes from the highlight rules, using the basic-palette preference and our
        // username.
        labelStyle.fontColor = ChatHighLightRule.getColor(text, preferences.getBoolean("use_basic_palette", false), ourUsername);
        return labelStyle;
    }

    /**
     * Walks the text one char at a time and stops at the first char in one of the five listed CJK
     * ideograph blocks. An empty string returns false, and kana or hangul alone also return false
     * because those are other blocks.
     */
    private boolean containsChineseCharacters(String text) {
        for (char c : text.toCharArray()) {
            if (Character.UnicodeBlock.of(c) == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS ||
                    Character.UnicodeBlock.of(c) == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A ||
                    Character.UnicodeBlock.of(c) == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B ||
                    Character.UnicodeBlock.of(c) == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS ||
                    Character.UnicodeBlock.of(c) == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS_SUPPLEMENT) {
                return true;
            }
        }
        return false;
    }

    /**
     * When the displayed channel name equals this tab's name, ignoring case, the tag is the
     * admin-level text at the message's admin-level index. An index outside AdminLevel.values()
     * throws. Otherwise the channel name itself is the tag.
     */
    private String parseMessage(String displayedChannelName, BasicChatBroadcastMessage chatBroadcastMessage) {
        final String tag;
        if (displayedChannelName.equalsIgnoreCase(name)) {
            tag = AdminLevel.values()[chatBroadcastMessage.getAdminLevel()].value;
        } else {
            tag = displayedChannelName;
        }

        final String sender = chatBroadcastMessage.getSender();
        final String message;
        // A message with no text field gives an empty body, such as "[Trade] Ash: ".
        if (chatBroadcastMessage.hasMessage()) {
            message = chatBroadcastMessage.getMessage();
        } else {
            message = "";
        }

        // chomp strips one trailing line break, so a body "hi\n" yields "[Trade] Ash: hi".
        return StringUtils.chomp(String.format(FORMAT, tag, sender, message));
    }

    /**
     * sender here is the name shown after the tag, so isSelf true with "Bob" and "hi" gives "[To]
     * Bob: hi".
     */
    private String parseMessage(String sender, String message, boolean isSelf) {
        final String tag;
        if (isSelf) {
            tag = "To";
        } else {
            tag = "From";
        }

        return StringUtils.chomp(String.format(PRIVATE_FORMAT, tag, sender, message));
    }

    /**
     * Only later scroll requests read this flag; the current position is not changed.
     */
    void updateAutoScrollChat(boolean autoScrollChat) {
        this.autoScrollChat = autoScrollChat;
    }

    /**
     * Skips the scroll-focus check, but still does nothing while auto-scroll is off.
     */
    public void forceScrollToBottom() {
        scrollToBottom(true);
    }

    /**
     * Only labels created after this call use the new size.
     */
    public void updateChatFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    /**
     * Takes effect on the next row, because each row builds its style when it is added.
     */
    public void updateChatFont(String fontNameWithoutPath) {
        this.fontNameWithoutPath = fontNameWithoutPath;
    }

    public void accessibilityChanged(AccessibilityMode mode) {
        chatTabButton.accessibilityChanged(mode);
    }

    /**
     * Uses the same formulas as the constructor, so a new width of 500 gives rows 432 wide and a
     * pane 460 wide. Every existing row cell is resized, hierarchies are invalidated so the
     * parents re-measure, then the tables are validated before a forced scroll.
     */
    public void updateChatWidth(float newDialogWidth) {
        this.chatActorWidth = (int) (newDialogWidth - 30);
        this.chatTabWidth = newDialogWidth - 40;

        scrollPane.setWidth(chatTabWidth);

        // This also gives alpha-effect containers a fixed width, although they had none when they
        // were added.
        for (int i = 0; i < textAreaTable.getCells().size; i++) {
            Cell cell = textAreaTable.getCells().get(i);
            if (cell != null && cell.getActor() != null) {
                cell.width(chatActorWidth - 38);
            }
        }

        textAreaTable.invalidateHierarchy();
        scrollPane.invalidateHierarchy();
        chatTableRoot.invalidateHierarchy();

        textAreaTable.validate();
        scrollPane.validate();

        scrollToBottom(true);
    }
}
