/*
 * Builds a modal window listing the players that one RelationshipDataMessage marks as friends or
 * as blocked, with two category tabs on the right that rebuild the left-hand list from that same
 * message. Each list row can open a whisper or confirm a removal or unblock, and the add and block
 * buttons open small popups that take an id or a name. Every action that sends a friend request
 * over TCP first disables every button in the shared buttons set, and enableAllButtons is the only
 * member here that enables them again and lets the window close.
 */
package com.jalvera.game.client.ui.dialogs.friend;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.kotcrab.vis.ui.util.dialog.OptionDialogListener;
import com.kotcrab.vis.ui.util.form.FormInputValidator;
import com.kotcrab.vis.ui.util.form.FormValidator;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisValidatableTextField;
import com.kotcrab.vis.ui.widget.VisWindow;
import com.jalvera.common.data.RelationType;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.FriendActionType;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.RelationshipDataMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.RelationshipPlayerDetailMessage;
import com.jalvera.common.utils.DateTimeProvider;
import com.jalvera.game.client.assets.loader.AssetLoader;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.network.NetworkService;
import com.jalvera.game.client.network.message.MessageFactory;
import com.jalvera.game.client.ui.dialogs.DialogColors;
import com.jalvera.game.client.ui.dialogs.LocaleService;
import com.jalvera.game.client.ui.dialogs.PBOWindow;
import com.jalvera.game.client.ui.dialogs.RectangularGridGroup;
import com.jalvera.game.client.ui.dialogs.UIUtils;
import com.jalvera.game.client.ui.dialogs.speech.PBOYesNoDialog;
import com.jalvera.game.client.util.Consumer;
import com.jalvera.game.client.util.FontManager;
import com.jalvera.game.client.util.V2UI;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The constructor is package-private, so instances come from within this package, and callers
 * reach the built window through getContainerWindows.
 */
public class FriendDialog {

    /**
     * These static fields are resolved from ClientModule when the class is initialized, so the
     * injector must already be set up before FriendDialog is first used.
     */
    private static final AssetLoader ASSET_LOADER = ClientModule.getInjector().getMainAssetLoader();
    private static final NetworkService NETWORK_SERVICE = ClientModule.getInstance(NetworkService.class);
    private static final MessageFactory MESSAGE_FACTORY = ClientModule.getInstance(MessageFactory.class);
    private static final LocaleService LOCALE_SERVICE = LocaleService.of("friend_manager");

    private VisTable friendActionButtonTable;
    private VisTable rightTable;
    /**
     * Every button that the send handlers disable and that enableAllButtons enables: the two tabs,
     * the add and block buttons, and the remove button of each row built so far.
     */
    private final Set<Button> buttons = new HashSet<>();
    private final Stage stage;
    private final PBOWindow containerWindows;

    /**
     * The order matters: addComponents builds the tabs and the initial list, buildContainer styles
     * the window and adds its title and close button, and pack then sizes the window to that
     * content.
     */
    FriendDialog(Stage stage, RelationshipDataMessage message, final Runnable closingAction) {
        this.stage = stage;
        Label.LabelStyle style = new Label.LabelStyle();
        style.font = ASSET_LOADER.get("assets/ui/font/Dosis-Bold.ttf", BitmapFont.class);
        this.containerWindows = new PBOWindow(ClientModule.getMapMapManager());
        addComponents(message);
        buildContainer();
        containerWindows.pack();
        containerWindows.addClosingAction(closingAction);
    }

    private void buildContainer() {
        containerWindows.setUpBasicStyle(getFriendsRegion("friend_back"));
        containerWindows.getTitleTable().add(UIUtils.getLabel(LOCALE_SERVICE.get("friends"), FontManager.getFont("assets/ui/font/toxigenesis.ttf", 16), DialogColors.INSTANCE.getHEADER())).expandX().left();
        containerWindows.addCloseButton();
        containerWindows.closeOnEscape();
        containerWindows.getCancelButton().setStyle(V2UI.INSTANCE.closeButtonStyle());
        containerWindows.padTop(50);
        containerWindows.setModal(true);
        containerWindows.getTitleTable().padTop(20);
        containerWindows.closeDialogWhenClickedOutside();
    }

    /**
     * The list area takes the first, expanding cell and the tab column the second; the row then
     * ends and a 10-wide empty cell follows.
     */
    private void addComponents(RelationshipDataMessage message) {
        final VisTable tabsTable = new VisTable();
        rightTable = new VisTable();
        // rightTable must exist before this call, because checking the friend tab inside
        // buildTabsTable builds the list into it straight away.
        buildTabsTable(message, tabsTable);

        containerWindows.add(rightTable).expand().padLeft(5).top();
        containerWindows.add(tabsTable).padRight(4).padTop(6).top().row();
        containerWindows.add().width(10);
    }

    /**
     * Keeps only the entries whose relation id equals the requested type's id, then fills a
     * scrollable grid with one row actor per member and puts the shared action-button table under
     * it.
     */
    private void buildMainTable(RelationshipDataMessage message, VisTable mainTable, RelationType type) {
        final List<RelationMember> members = new ArrayList<>();

        for (RelationshipPlayerDetailMessage details : message.getRelationshipPlayerDetailMessageList()) {
            if (details.getRelationType() == type.id) {
                RelationMember member = new RelationMember(details.getDatabaseId(), details.getUsername(), details.getOnline(), details.getLastOnlineEpoch());
                members.add(member);
            }
        }


        RectangularGridGroup gridGroup = new RectangularGridGroup(287, 30, 10);
        ScrollPane scrollPane = UIUtils.getBasicScrollPane(gridGroup);

        for (final RelationMember member : members) {
            // Title and question depend only on the type, so every row of one list gets the same
            // pair.
            final String title = type == RelationType.FRIEND ? LOCALE_SERVICE.get("remove_friend_title") : LOCALE_SERVICE.get("unblock_title");
            final String question = type == RelationType.FRIEND ? LOCALE_SERVICE.get("unfriend_question") : LOCALE_SERVICE.get("unblock_question");
            // The callback sends P_REMOVE for friends and P_UNBLOCK for blocked players with the
            // member's database id; it runs only when the confirmation dialog answers yes.
            Actor actor = createMemberLabel(member, title, question, (Long id) -> NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getFriendActionRequestMessage(
                    type == RelationType.FRIEND ? FriendActionType.P_REMOVE : FriendActionType.P_UNBLOCK, id
            )), type);
            gridGroup.addActor(actor);
        }

        mainTable.add(scrollPane).height(200).width(312).row();
        // Re-adding the shared friendActionButtonTable moves it under the freshly built list; the
        // tab listeners then put the add or block button in it.
        mainTable.add(friendActionButtonTable).padBottom(5).top().left();
        mainTable.pack();
        // Giving the scroll pane scroll focus sends mouse-wheel input to the list.
        stage.setScrollFocus(scrollPane);
    }

    /**
     * Builds one row: the background shows online, offline or blocked state, a whisper button
     * opens a private chat, and a remove button asks for confirmation before the action is run.
     */
    private Actor createMemberLabel(RelationMember member, String actionTitle, String actionMessage, final Consumer<Long> action, RelationType type) {
        VisTable root = new VisTable();
        // Ellipsis keeps a long name from widening the row past the grid cell.
        final VisLabel nameLabel = UIUtils.getLabel(member.getUsername(), "assets/ui/font/tc_fonts/tc_default_12.ttf", Color.WHITE);
        nameLabel.setEllipsis(true);
        VisTable kickOnlineTable = new VisTable();
        if (type == RelationType.FRIEND) {
            root.setBackground(getFriendsRegion(member.isOnline() ? "friend_label_online" : "friend_label_offline"));
        } else {
            root.setBackground(getFriendsRegion("friend_label_blocked"));
        }

        root.add(nameLabel).center().left().padLeft(20);
        final VisImageButton removeFriendButton = UIUtils.getTintedButton(getFriendsRegion("friend_remove_button"));
        removeFriendButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // The prompt joins the question, a space, the name and a question mark, so a
                // question "Remove" and user "abc" give "Remove abc?".
                final PBOYesNoDialog yesNoDialog = new PBOYesNoDialog(actionTitle, actionMessage + " " + member.getUsername() + "?", new OptionDialogListener() {
                    @Override
                    public void yes() {
                        // Disabling every tracked button and blocking closing stops a second
                        // request from being sent until enableAllButtons runs.
                        for (final Button button : buttons) {
                            button.setDisabled(true);
                        }

                        containerWindows.setCanClose(false);
                        action.accept(member.getDatabaseId());
                    }

                    @Override
                    public void no() {
                    }

                    @Override
                    public void cancel() {
                    }
                });
                // The dialog is added to the remove button's stage, which is the stage this window
                // is shown on.
                removeFriendButton.getStage().addActor(yesNoDialog.fadeIn());
            }
        });

        buttons.add(removeFriendButton);
        kickOnlineTable.add(removeFriendButton).center().right();

        final VisImageButton friendWhisperButton = UIUtils.getTintedButton(getFriendsRegion("friend_whisper_icon"));
        friendWhisperButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // Switches the chat to a private conversation with this member and moves keyboard
                // focus into its input field.
                ClientModule.getChatDialog().showPrivate(member.getUsername());
                ClientModule.getChatDialog().focusField(stage);
            }
        });
        UIUtils.createTooltipAndAttachToActor(UIUtils.getInformationToolTip(LOCALE_SERVICE.get("remove_friend")), removeFriendButton);
        UIUtils.createTooltipAndAttachToActor(UIUtils.getInformationToolTip(LOCALE_SERVICE.get("whisper_friend")), friendWhisperButton);
        root.add(friendWhisperButton).expand().right().padRight(5);
        root.add(removeFriendButton).padRight(5).right();
        // Only offline friends get the last-online tooltip; the stored epoch is formatted through
        // DateTimeProvider.
        if (!member.isOnline() && type == RelationType.FRIEND) {
            UIUtils.setInformationToolTip(LOCALE_SERVICE.get("last_online",
                    DateTimeProvider.formatToMediumClientDateTime(member.lastOnline)), nameLabel);
        }

        return root;
    }

    /**
     * Creates the two category tabs and the add and block buttons, wires the tab listeners to
     * rebuild the list, and registers all four buttons in the shared set.
     */
    private void buildTabsTable(final RelationshipDataMessage message, VisTable leftTable) {
        VisTable categoryButtonTable = new VisTable();
        final VisImageButton friendButton = getCategoryButton("main");
        final VisImageButton blockedButton = getCategoryButton("blocked");
        final VisImageButton friendAddButton = UIUtils.getTintedButton(getFriendsRegion("friend_add"));
        final VisImageButton friendBlockButton = UIUtils.getTintedButton(getFriendsRegion("friend_block"));
        friendActionButtonTable = new VisTable();

        friendAddButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                friendAddTable(friendAddButton);
            }
        });
        friendBlockButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                friendBlockTable(friendBlockButton);
            }
        });
        // Each tab click clears the list area and rebuilds it from the message given at
        // construction, so the list shows no changes made after the window opened.
        friendButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                rightTable.clear();
                buildMainTable(message, rightTable, RelationType.FRIEND);
                friendActionButtonTable.clear();
                friendActionButtonTable.add(friendAddButton);
            }
        });
        blockedButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                rightTable.clear();
                buildMainTable(message, rightTable, RelationType.BLOCKED);
                friendActionButtonTable.clear();
                // Only one action button is shown at a time: add on the friend tab, block on the
                // blocked tab.
                friendActionButtonTable.add(friendBlockButton);
            }
        });
        // With libGDX's default programmatic change events this fires the friend listener above,
        // which builds the initial friend list, so the listeners must be attached first.
        friendButton.setChecked(true);
        buttons.add(friendButton);
        buttons.add(blockedButton);
        buttons.add(friendAddButton);
        buttons.add(friendBlockButton);

        // The group keeps exactly one of the two tabs checked, so clicking the checked tab again
        // does not uncheck it.
        ButtonGroup<VisImageButton> categoryButtonGroup = new ButtonGroup<VisImageButton>();
        categoryButtonGroup.add(friendButton, blockedButton);
        categoryButtonTable.add(friendButton).row();
        categoryButtonTable.add().height(8).row();
        categoryButtonTable.add(blockedButton);
        leftTable.add(categoryButtonTable);
    }

    /**
     * Opens a small modal popup with a text field and a send button; the FormValidator keeps the
     * send button disabled while the field is empty.
     */
    private void friendAddTable(final VisImageButton friendAddButton) {
        final PBOWindow friendAddWindow = new PBOWindow();
        friendAddWindow.setBackground(UIUtils.getNinePatch("tooltip_green"));
        friendAddWindow.getTitleTable().add(UIUtils.getLabel(LOCALE_SERVICE.get("add_friend"), "assets/ui/font/tc_fonts/tc_default_12.ttf", Color.WHITE)).expandX().left();
        friendAddWindow.addCloseButton();
        friendAddWindow.updateToFancyCancelButton();
        friendAddWindow.closeOnEscape();
        friendAddWindow.setModal(true);

        friendAddWindow.padTop(30);
        friendAddWindow.padRight(10);
        friendAddWindow.padLeft(10);
        friendAddWindow.center();
        friendAddWindow.setHeight(120);
        friendAddWindow.setWidth(180);

        VisTable root = new VisTable();
        root.pad(5);
        final VisValidatableTextField field = new VisValidatableTextField("", UIUtils.getTextFieldStyleWithoutBackground("assets/ui/font/tc_fonts/tc_default_small.ttf"));
        field.getStyle().background = UIUtils.getNinePatch("tooltip_blue");
        field.getStyle().background.setLeftWidth(5);
        field.setMessageText("  " + LOCALE_SERVICE.get("enter_message"));
        field.addValidator(new FormInputValidator(LOCALE_SERVICE.get("id_not_valid")) {
            @Override
            protected boolean validate(String input) {
                // Only emptiness is checked here; whether the text is an id or a name is decided
                // when sending.
                return !input.isEmpty();
            }
        });

        final VisImageButton okButton = UIUtils.getTintedButton(UIUtils.PBO_BLUE, false);
        okButton.add(UIUtils.getLabel(LOCALE_SERVICE.get("send_friend_req"), "assets/ui/font/tc_fonts/tc_default_small.ttf", Color.WHITE)).pad(5);
        FormValidator formValidator = new FormValidator(okButton);
        formValidator.add(field);
        okButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // Removing the form table from the popup keeps the send button from being pressed
                // again while the popup fades out.
                okButton.getParent().remove();
                for (final Button button : buttons) {
                    button.setDisabled(true);
                }

                containerWindows.setCanClose(false);
                // Text that parses as a long is sent as an id, so "12345" sends P_ADD with 12345,
                // while "abc" throws NumberFormatException and is sent as the raw string instead.
                try {
                    final long pboId = Long.parseLong(field.getText());
                    NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getFriendActionRequestMessage(FriendActionType.P_ADD, pboId));
                } catch (NumberFormatException nfe) {
                    NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getFriendActionRequestMessage(FriendActionType.P_ADD, field.getText()));
                }

                friendAddWindow.fadeOut();
            }
        });

        root.add(field).height(25).padRight(10).padLeft(10).row();
        root.add().height(5).row();
        root.add(okButton);
        friendAddWindow.add(root);
        friendAddWindow.centerWindow();
        friendAddButton.getStage().addActor(friendAddWindow);
    }

    /**
     * Builds the same kind of popup as friendAddTable with a red background; it sends P_BLOCK, is
     * not set modal, and its send handler leaves the main window closable.
     */
    private void friendBlockTable(final VisImageButton friendBlockButton) {
        final PBOWindow friendBlockWindow = new PBOWindow();
        friendBlockWindow.setBackground(UIUtils.getNinePatch("tooltip_red"));
        friendBlockWindow.getTitleTable().add(UIUtils.getLabel(LOCALE_SERVICE.get("block_user"), "assets/ui/font/tc_fonts/tc_default_12.ttf", Color.WHITE)).expandX().left();
        friendBlockWindow.addCloseButton();
        friendBlockWindow.updateToFancyCancelButton();
        friendBlockWindow.closeOnEscape();

        friendBlockWindow.padTop(30);
        friendBlockWindow.padRight(10);
        friendBlockWindow.padLeft(10);
        friendBlockWindow.center();
        friendBlockWindow.setHeight(120);
        friendBlockWindow.setWidth(180);

        VisTable root = new VisTable();
        root.pad(5);
        final VisValidatableTextField field = new VisValidatableTextField("", UIUtils.getTextFieldStyleWithoutBackground("assets/ui/font/tc_fonts/tc_default_small.ttf"));
        field.getStyle().background = UIUtils.getNinePatch("tooltip_blue");
        field.getStyle().background.setLeftWidth(5);
        // The placeholder here has no leading spaces, unlike the one in the add popup.
        field.setMessageText(LOCALE_SERVICE.get("enter_message"));
        field.addValidator(new FormInputValidator(LOCALE_SERVICE.get("id_not_valid")) {
            @Override
            protected boolean validate(String input) {
                return !input.isEmpty();
            }
        });

        final VisImageButton okButton = UIUtils.getTintedButton(UIUtils.PBO_BLUE, false);
        okButton.add(UIUtils.getLabel(LOCALE_SERVICE.get("block_user"), "assets/ui/font/tc_fonts/tc_default_small.ttf", Color.WHITE)).pad(5);
        FormValidator formValidator = new FormValidator(okButton);
        formValidator.add(field);
        okButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                okButton.getParent().remove();
                for (final Button button : buttons) {
                    button.setDisabled(true);
                }
                try {
                    // As in the add popup, numeric text is sent as an id and any other text as the
                    // raw string.
                    final long pboId = Long.parseLong(field.getText());
                    NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getFriendActionRequestMessage(FriendActionType.P_BLOCK, pboId));
                } catch (NumberFormatException nfe) {
                    NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getFriendActionRequestMessage(FriendActionType.P_BLOCK, field.getText()));
                }

                friendBlockWindow.fadeOut();
            }
        });

        root.add(field).height(25).padRight(10).padLeft(10).row();
        root.add().height(5).row();
        root.add(okButton);
        friendBlockWindow.add(root);
        friendBlockWindow.centerWindow();
        friendBlockButton.getStage().addActor(friendBlockWindow);
    }

    /**
     * Makes a tab with the shared checked-tab style and an icon named after the category, so
     * "main" loads the region "friend_tab_main".
     */
    private VisImageButton getCategoryButton(String name) {
        final VisImageButton visImageButton = UIUtils.getImageButtonWithStandardChecked("settings_tab");
        final VisImage tabIcon = new VisImage(getFriendsRegion("friend_tab_" + name));
        visImageButton.add(tabIcon);
        return visImageButton;
    }


    private TextureRegionDrawable getFriendsRegion(final String regionName) {
        return UIUtils.getTextureRegion(regionName);
    }

    /**
     * Callers use this to add the built window to a stage.
     */
    public VisWindow getContainerWindows() {
        return containerWindows;
    }

    /**
     * Reverses the lockout that the send handlers apply: lets the window close again and enables
     * every button in the shared set.
     */
    void enableAllButtons() {
        containerWindows.setCanClose(true);
        for (final Button button : buttons) {
            button.setDisabled(false);
        }
    }

    /**
     * Immutable snapshot of one relationship entry taken from the message; lastOnline is read
     * directly as a field, and toString returns only the username.
     */
    private static class RelationMember {
        final long databaseId;
        final String username;
        final boolean online;
        final long lastOnline;

        private RelationMember(long databaseId, String username, boolean online, long lastOnline) {
            this.databaseId = databaseId;
            this.username = username;
            this.online = online;
            this.lastOnline = lastOnline;
        }

        public long getDatabaseId() {
            return databaseId;
        }

        public String getUsername() {
            return username;
        }

        public boolean isOnline() {
            return online;
        }

        @Override
        public String toString() {
            return username;
        }
    }
}
