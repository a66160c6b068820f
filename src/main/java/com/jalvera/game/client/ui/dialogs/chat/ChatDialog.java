/*
 * Builds and drives the HUD chat panel: a collapsible, resizable table with a strip of scrolling
 * channel tabs, a message area for the selected channel, and a bottom row holding the recipient
 * tag, the input field and send and settings buttons. Joined channels come from the init message
 * into joinedChannelMap, while displayed tabs are DisplayedChatChannel objects kept both in a map
 * by id and in an ordered list that rebuildDisplayedTabs reconciles against a list of selected
 * ids. Incoming broadcasts are routed by channel id to their own tab, optionally to the global
 * tab, and, for map chat, to a floating label above the sender. The current tag (name plus
 * TagType) decides where typed text goes, and ChatMessageSender is told the recipient each time it
 * changes. init must run before anything else, and the setter-injected suppliers must be set
 * before the features that read them.
 */
package com.jalvera.game.client.ui.dialogs.chat;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.FocusListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.kotcrab.vis.ui.widget.HorizontalCollapsibleWidget;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextField;
import com.jalvera.common.data.Rarity;
import com.jalvera.common.moderation.ServerCommand;
import com.jalvera.common.network.message.NetworkProtocol;
import com.jalvera.game.client.assets.loader.AssetLoader;
import com.jalvera.game.client.entity.player.OurPlayer;
import com.jalvera.game.client.entity.player.Player;
import com.jalvera.game.client.entity.player.manager.AdminLevel;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.map.MapManager;
import com.jalvera.game.client.network.NetworkService;
import com.jalvera.game.client.network.message.MessageFactory;
import com.jalvera.game.client.ui.accessibility.AccessibilityShaderManager;
import com.jalvera.game.client.ui.dialogs.LanguageChangeListener;
import com.jalvera.game.client.ui.dialogs.LanguageChangeListenerRegistrar;
import com.jalvera.game.client.ui.dialogs.LocaleService;
import com.jalvera.game.client.ui.dialogs.PokemonUIUtils;
import com.jalvera.game.client.ui.dialogs.box.BoxPokemonActorDropListener;
import com.jalvera.game.client.ui.dialogs.hud.TimedLabelManager;
import com.jalvera.game.client.ui.dialogs.party.PartyHudActorDropListener;
import com.jalvera.game.client.ui.hud.HUDTheme;
import com.jalvera.game.client.ui.hud.ModableHUDPanel;
import com.jalvera.game.client.ui.widget.TooltipPosition;
import com.jalvera.game.client.util.BiConsumer;
import com.jalvera.game.client.util.Consumer;
import com.jalvera.game.client.util.FontManager;
import com.jalvera.game.client.util.Function;
import com.jalvera.game.client.util.Optional;
import com.jalvera.game.client.util.StringExtensionsKt;
import com.jalvera.game.client.util.Supplier;
import com.jalvera.game.client.util.V2UI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as a drop target for party and box Pokémon and items, turning each drop into a show message
 * through ChatMessageSender; settings-change callbacks are fanned out to every displayed tab, and
 * language changes go to the input field.
 */
public class ChatDialog extends ModableHUDPanel implements ChatActorDropListener, ChatSettingsChangeListener, LanguageChangeListener {
    /**
     * Label used instead of the real channel name when a crew-channel message is copied into a tab
     * other than the crew channel's own tab.
     */
    private static final String CREW = "Crew";
    /**
     * Together with the three constants below, bounds the user-resizable size; both the drag
     * handler and initializeSizeDefaults clamp width and height into these ranges.
     */
    private static final float MAX_WIDTH = 1200f;
    private static final float MAX_HEIGHT = 800f;
    private static final float MIN_WIDTH = 452f;
    private static final float MIN_HEIGHT = 260f;
    /**
     * Prefix for system lines; each add method first removes every occurrence of it from the text
     * and then prepends one copy, so "[SYS] hi" stays "[SYS] hi" instead of becoming "[SYS] [SYS]
     * hi".
     */
    private static final String SYS_WITH_SPACE = "[SYS] ";
    private static final Logger LOGGER = LoggerFactory.getLogger(ChatDialog.class);
    private static final LocaleService LOCALE_SERVICE = LocaleService.of("chat");
    private static final Label.LabelStyle TAG_STYLE = new Label.LabelStyle();
    private static final NetworkService NETWORK_SERVICE = ClientModule.getInstance(NetworkService.class);
    private static final MessageFactory MESSAGE_FACTORY = ClientModule.getInstance(MessageFactory.class);
    private static final AssetLoader ASSET_LOADER = ClientModule.getInjector().getMainAssetLoader();
    /**
     * No-op callback handed to ChatTab add-message calls for system lines that need no action
     * attached.
     */
    private static final Consumer<Actor> EMPTY = new Consumer<Actor>() {
        @Override
        public void accept(Actor actor) {
        }
    };

    static {
        TAG_STYLE.font = FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", 12);
        TAG_STYLE.fontColor = V2UI.INSTANCE.getOFF_WHITE();
    }

    private final ChatConfigService chatConfigService;
    private Stage secondaryStage;
    private OrthographicCamera gameCamera;
    private Supplier<AdminLevel> adminLevelSupplier;
    private ChatFieldTextProcessor chatFieldTextProcessor;
    /**
     * Tabs currently shown, keyed by channel id; initDisplayedTabs keeps it holding the same
     * channels as chatChannelsByOrder, which carries the display order.
     */
    private Map<Long, DisplayedChatChannel> displayedChatChannels;
    /**
     * Every channel the user has joined, keyed by id, whether or not it has a tab; name and
     * category lookups scan its values, so when several entries match, whichever the HashMap
     * yields first wins.
     */
    private Map<Long, JoinedChannel> joinedChannelMap;
    private VisTable root;
    private ChatInputField chatInputField;
    private Consumer<Boolean> focusChangeConsumer;
    /**
     * Display order of the tabs; index 0 is the tab that showFirstTab selects after every rebuild.
     */
    private List<DisplayedChatChannel> chatChannelsByOrder;
    /**
     * Holds only the tab buttons currently visible in the scrolling strip, because
     * ScrollingTabsContainer clears and refills it, so changeTab's checked index and button count
     * refer to the visible window only.
     */
    private ButtonGroup<VisImageButton> chatTabButtonGroup;
    private Function<String, Optional<? extends Player>> playerByNameFunction;
    private Supplier<List<Long>> pokemonDatabaseIdSupplier;
    private Supplier<Player> ourPlayerSupplier;
    private FocusListener chatInputFocusListener;
    private String ourUsername;
    private NinePatchDrawable bkgTab;
    /**
     * Row above the input field that shows the current recipient tag; changeTag empties and
     * refills it.
     */
    private ChatWidget.ChatTable tagTable;
    /**
     * Container for the input field's root, refilled by changeChannel whenever the selected tab
     * changes.
     */
    private ChatWidget.ChatTable chatTypingTable;
    private DisplayedChatChannel currentSelectedChannel;
    private ChatMessageSender chatMessageSender;

    private NinePatchDrawable bkgTop;
    private NinePatchDrawable bkgBottom;
    private NinePatchDrawable bkgMessage;
    private NinePatchDrawable bkgChat;

    /**
     * Set through registerSyncFunction and run by runSyncFunction with no null check, so it must
     * be registered before the sync command is used.
     */
    private Runnable syncFunction;
    private final NetworkProtocol.NetworkMessage.UserChatInitMessage initMessage;

    /**
     * Current recipient: a channel name for DEFAULT and OTHER, a username for PRIVATE; read by
     * consumeCommand, isWhispering, isCrewChat and resetTag.
     */
    private String currentTagName;
    private TagType currentTagType;

    private HorizontalCollapsibleWidget collapsibleWidget;
    private VisImageButton closeOpenButton;
    private VisLabel notificationsLabel;
    private VisTable notificationTable;
    /**
     * Counts messages added while the panel is collapsed; toggling, show and hide all reset it to
     * zero.
     */
    private int notificationsCount;
    private VisImageButton.VisImageButtonStyle closeStyle;
    private VisImageButton.VisImageButtonStyle openStyle;

    /**
     * Layout sizes in UI units; init replaces these starting values through
     * initializeSizeDefaults, and recalculateComponentSizes derives the three section heights from
     * dialogHeight.
     */
    private float dialogWidth = 400f;
    private float dialogHeight = 350f;
    private float tabHeight = 40f;
    private float messagesHeight = 210f;
    private float bottomHeight = 88f;

    /**
     * Snapshot taken on touch down by the resize listener; screen position and size at the start
     * let each drag event compute the new size from the total pointer movement.
     */
    private float resizeStartX;
    private float resizeStartY;
    private float originalWidth;
    private float originalHeight;
    /**
     * Also reported to the base panel through shouldPreventDragging, so the panel does not move
     * while the user is resizing it.
     */
    private boolean isResizing = false;

    private ScrollingTabsContainer scrollingTabs;

    /**
     * Only stores the inputs and registers for language changes; widgets are built later by init,
     * so methods that touch the UI must not run before it.
     */
    public ChatDialog(ChatConfigService chatConfigService, Stage stage, OurPlayer ourPlayer, MapManager mapManager, OrthographicCamera camera, NetworkProtocol.NetworkMessage.UserChatInitMessage initMessage) {
        super("chat-panel", stage, ourPlayer, mapManager, camera);
        this.initMessage = initMessage;
        this.chatConfigService = chatConfigService;
        LanguageChangeListenerRegistrar languageChangeListenerRegistrar = ClientModule.getInstance(LanguageChangeListenerRegistrar.class);
        languageChangeListenerRegistrar.register(this);
    }

    @Override
    protected boolean shouldPreventDragging() {
        // True only between the drag threshold being crossed and touch up in the resize listener.
        return isResizing;
    }

    @Override
    public void init() {
        // Emptying the panel first means a second init rebuilds the content instead of adding a
        // second copy of it.
        clear();
        bkgChat = loadNinePatch("bkg_chat");
        bkgTab = loadNinePatch("bkg_tab");
        bkgTop = loadNinePatch("bkg_top");
        bkgBottom = loadNinePatch("bkg_bottom");
        bkgMessage = loadNinePatch("bkg_message");
        // The selected tab ids used for the first rebuild come from this config built from the
        // init message.
        ChatConfigService.ChatConfig chatConfig = chatConfigService.getChatConfig(initMessage);

        // Initialize size from config or defaults
        initializeSizeDefaults();

        // Created before the text processor, which captures this sender; its two callbacks print
        // localized mute notices through the system-message path.
        chatMessageSender = new ChatMessageSender(this::messageOnMute, this::messageOnChannelMute);
        // The processor must exist before the input field, whose listener wraps it.
        this.chatFieldTextProcessor = createChatFieldTextProcessor();
        this.chatInputField = createChatInputField();
        this.tagTable = new ChatWidget.ChatTable(this);

        this.chatTypingTable = new ChatWidget.ChatTable(this);
        this.chatTabButtonGroup = new ButtonGroup<>();
        this.root = new VisTable();
        // These collections must exist before initJoinedChannels and rebuildDisplayedTabs fill
        // them.
        this.joinedChannelMap = new HashMap<>();
        this.displayedChatChannels = new HashMap<>(5);
        this.chatChannelsByOrder = new ArrayList<>(5);
        this.ourUsername = getOurPlayer().getUserName();
        this.notificationsLabel = StringExtensionsKt.toPBOLabel("0", "assets/ui/font/Tauri-Regular.ttf", 12, V2UI.INSTANCE.getOFF_WHITE());

        // Joined channels are loaded first because initDisplayedTabs builds every new tab from
        // joinedChannelMap.
        initJoinedChannels(initMessage.getJoinedChannelsList());
        rebuildDisplayedTabs(chatConfig.getSelectedTabs());

        // Wraps the field root holding tabs, messages and input; the local root declared further
        // down is a separate outer table.
        collapsibleWidget = new HorizontalCollapsibleWidget(this.root);
        closeOpenButton = createImageButtonFromAtlasWithTintSettingsApplied("BTNArrowClose", false);
        // The button starts with the close-arrow style; updateCloseOpenButtonStyle swaps between
        // this and openStyle by collapsed state.
        closeStyle = closeOpenButton.getStyle();
        openStyle = createImageButtonStyleFromAtlasWithTintApplied("BTNArrowOpen", false);

        notificationTable = createNotificationsTable();
        // One listener serves both jobs of this button: a press without movement toggles collapse,
        // a drag beyond the threshold resizes the chat.
        closeOpenButton.addListener(createCombinedListener());

        setFillParent(true);
        // Fills the parent and anchors the content at the bottom-right, so resizing grows the chat
        // toward the left and upward.
        right().bottom();

        Stack collapsibleButtonTable = new Stack();
        collapsibleButtonTable.add(new VisImage(new TextureRegionDrawable(getAtlas().findRegion("CollapsibleBKG"))));

        if (isMobile()) {
            collapsibleButtonTable.add(new Container<>(closeOpenButton).padTop(7f));
        } else {
            collapsibleButtonTable.add(new Container<>(closeOpenButton));
        }

        VisTable collapsibleArea = new VisTable();
        collapsibleArea.add(notificationTable).row();
        collapsibleArea.add(collapsibleButtonTable).expandX().right();

        // Outer layout: the notification badge and collapse button on the left, the collapsible
        // chat next to it.
        VisTable root = new VisTable();
        root.add(collapsibleArea);
        root.add(collapsibleWidget).bottom().left();

        add(root);
        afterInitComplete();
        // Restores the saved collapsed flag only after afterInitComplete, then the badge
        // visibility below follows that flag.
        restoreCollapsedState();
        notificationTable.setVisible(collapsibleWidget.isCollapsed());

        if (isMobile()) {
            // Keeps the panel clear of the right-hand screen cutout on mobile devices.
            padRight(Gdx.graphics.getSafeInsetRight());
        }
        // Apply dynamic font sizing after initial setup
        int newFontSize = calculateDynamicFontSize();
        if (chatInputField != null) {
            chatInputField.updateFontSize(newFontSize);
        }
    }

    /**
     * Forwards the accessibility mode to every displayed tab; channels without a tab have no
     * widgets to update.
     */
    public void accessibilityChanged(AccessibilityShaderManager.AccessibilityMode mode) {
        for (DisplayedChatChannel value : displayedChatChannels.values()) {
            value.accessibilityChanged(mode);
        }
    }

    private void updateNotificationsLabel() {
        notificationsLabel.setText(notificationsCount);
    }

    private VisTable createNotificationsTable() {
        VisTable root = new VisTable();
        root.background(new TextureRegionDrawable(getAtlas().findRegion("Notification")));
        root.add(notificationsLabel);
        return root;
    }

    /**
     * Rebuilds the three rows (tabs, messages, typing) at the current dialog size after
     * reconciling displayed tabs with selectedTabs. Requires at least one selected tab, because
     * showFirstTab reads index 0. A new chat table is made on each call and new change listeners
     * bound to it are added to the tab buttons, and the first tab is then selected, so callers
     * that want another tab must reselect it afterward.
     */
    void rebuildDisplayedTabs(List<Long> selectedTabs) {
        this.root.clear();

        // Use current dialog size
        this.root.setSize(dialogWidth, dialogHeight);

        initDisplayedTabs(selectedTabs);
        VisTable tabsTable = buildTabsTable();
        VisTable dataWrapper = new VisTable();
        dataWrapper.setBackground(bkgTop);

        VisTable chatTable = buildChatTable();
        dataWrapper.add(chatTable).width(dialogWidth).height(messagesHeight).row();

        VisTable typingTable = buildTypingTable();

        // Add components with calculated sizes
        root.add(tabsTable).width(dialogWidth - 20f).height(tabHeight).row();
        root.add(dataWrapper).width(dialogWidth).height(messagesHeight).row();
        root.add(typingTable).width(dialogWidth).height(bottomHeight).left().row();

        addChatTabButtonListener(chatTable);
        showFirstTab();
    }

    /**
     * Splits bottomHeight into a tag row of 40% and an input row of 60%; on mobile the input row
     * is capped at 35. Example: desktop with bottomHeight 72 gives 28.8 and 43.2; mobile with 70
     * gives 28 and min(35, 42) = 35.
     */
    private VisTable buildTypingTable() {
        VisTable root = new VisTable();
        root.background(bkgBottom);
        root.padLeft(12f).padRight(12f);

        // Calculate component heights based on available space
        float tagHeight = bottomHeight * 0.4f;
        float inputHeight = isMobile() ? Math.min(35f, bottomHeight * 0.6f) : bottomHeight * 0.6f;

        root.add(tagTable).height(tagHeight).width(dialogWidth - 24f).padLeft(isMobile() ? 0f : 12f).row();

        VisImageButton settingsButton = createImageButtonFromAtlasWithTintSettingsApplied("BTNSettings", false);
        VisImageButton sendButton = createImageButtonFromAtlasWithTintSettingsApplied("BTNSend", false);

        sendButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                chatInputField.send();
            }
        });

        settingsButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // The settings button does not open anything locally; it sends a request to the
                // server for the joined-channel view data.
                NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getJoinedChannelViewDataRequestMess());
            }
        });

        VisTable buttonsAndInputTable = new VisTable();
        chatTypingTable.background(bkgMessage);

        // Leaves room for the send and settings buttons: at the minimum width of 452 the input
        // gets 328 on desktop and 302 on mobile.
        float inputWidth = dialogWidth - (isMobile() ? 150f : 124f);
        buttonsAndInputTable.add(chatTypingTable).width(inputWidth).height(inputHeight).left();

        VisTable buttonsTable = new VisTable();
        buttonsTable.defaults().padLeft(4f);
        buttonsTable.add().width(2f);
        buttonsTable.add(sendButton, settingsButton).left();
        buttonsAndInputTable.add(buttonsTable).padRight(12f);

        root.add(buttonsAndInputTable).width(dialogWidth - 24f).height(inputHeight).padBottom(isMobile() ? 16f : 8f).fillX();

        return root;
    }

    private VisTable buildChatTable() {
        VisTable chatTable = new VisTable();
        chatTable.background(bkgChat);
        return chatTable;
    }

    private VisTable buildTabsTable() {
        VisTable root = new VisTable();
        root.background(bkgTab);
        VisTable tabsTable = buildTabsContainer();
        root.add(tabsTable).width(dialogWidth).expandY().fillX().center();
        return root;
    }

    /**
     * Firing the change event runs the listener added by addChatTabButtonListener, which puts this
     * tab's messages into the chat table and resets the tag. Throws when no tab is displayed.
     */
    private void showFirstTab() {
        currentSelectedChannel = chatChannelsByOrder.get(0);
        currentSelectedChannel.fireListener();
    }

    /**
     * Collects into a local map and throws on the first repeated channel id before anything
     * reaches joinedChannelMap, so a duplicate leaves the field untouched. Each entry's
     * channelMuted flag comes from isChannelMuted, which marks the system channel muted.
     */
    private void initJoinedChannels(List<NetworkProtocol.NetworkMessage.UserChatChannel> joinedChannelsList) {
        Map<Long, JoinedChannel> collect = new HashMap<>();

        for (NetworkProtocol.NetworkMessage.UserChatChannel channel : joinedChannelsList) {
            if (collect.put(channel.getChatChannel().getId(), new JoinedChannel(channel.getChatChannel(), channel.getUserMuted(), isChannelMuted(channel.getChatChannel()))) != null) {
                throw new IllegalStateException("Duplicate key");
            }
        }

        joinedChannelMap.putAll(collect);
    }

    /**
     * Three passes: drop map entries whose id is not selected, drop list entries likewise, then
     * append each selected id that has no tab yet. Tabs that already existed keep their list
     * position, so the order can differ from selectedTabs. Example: list [A, B] with selected [B,
     * C, A] becomes [A, B, C]. A repeated id in selectedTabs creates only one tab thanks to the
     * containsKey check.
     */
    private void initDisplayedTabs(List<Long> selectedTabs) {
        Iterator<Map.Entry<Long, DisplayedChatChannel>> iterator = displayedChatChannels.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, DisplayedChatChannel> longDisplayedChatChannelEntry = iterator.next();
            if (!selectedTabs.contains(longDisplayedChatChannelEntry.getKey())) {
                iterator.remove();
            }
        }

        Iterator<DisplayedChatChannel> iterator1 = chatChannelsByOrder.iterator();
        while (iterator1.hasNext()) {
            DisplayedChatChannel displayedChatChannel = iterator1.next();
            if (!selectedTabs.contains(displayedChatChannel.getId())) {
                iterator1.remove();
            }
        }

        for (Long tabId : selectedTabs) {
            long selectedTab = tabId;
            if (!displayedChatChannels.containsKey(selectedTab)) {
                JoinedChannel userChatChannel = joinedChannelMap.get(selectedTab);
                DisplayedChatChannel chatChannel = createChatChannel(userChatChannel);
                displayedChatChannels.put(selectedTab, chatChannel);
                chatChannelsByOrder.add(chatChannel);
            }
        }
    }

    private void addChatTabButtonListener(VisTable dataTable) {
        for (DisplayedChatChannel displayedChatChannel : chatChannelsByOrder) {
            addChatTabButtonListener(displayedChatChannel, dataTable);
        }
    }

    /**
     * The listener captures the chat table from the rebuild that added it, so tab clicks fill that
     * specific table.
     */
    private void addChatTabButtonListener(DisplayedChatChannel displayedChatChannel, VisTable dataTable) {
        displayedChatChannel.getChatTabButton().addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                changeChannel(displayedChatChannel, dataTable);
            }
        });
    }

    /**
     * currentSelectedChannel is assigned before the tag changes so that
     * changeTagAndUpdateRecipient sees matching ids and picks DEFAULT. The input field root is
     * moved into the typing table each time, and the scrolling strip records the id so later
     * scrolling keeps track of the selection.
     */
    private void changeChannel(DisplayedChatChannel displayedChatChannel, VisTable dataTable) {
        currentSelectedChannel = displayedChatChannel;
        dataTable.clear();
        dataTable.add(displayedChatChannel.getTextAreaTable()).expand().fill();
        chatTypingTable.clear();
        chatTypingTable.add(chatInputField.getRoot()).expand().fill();
        changeTagAndUpdateRecipient(displayedChatChannel.joinedChannel);

        // Update the scrolling tabs to select this tab
        scrollingTabs.selectedTabId = currentSelectedChannel.getId();
    }

    /**
     * Returns the tag to the selected tab's own channel; runs on a click on the tag and as the
     * input field's reset callback, and does nothing when the tag already has that name.
     */
    private void resetTag() {
        if (!currentSelectedChannel.getName().equals(currentTagName)) {
            changeTagIfValid(currentSelectedChannel.getName(), TagType.DEFAULT);
        }
    }

    /**
     * Targets the first joined channel with the crew category; when none is joined the tag stays
     * as it is.
     */
    private void changeToCrew() {
        findChannelByType(NetworkProtocol.NetworkMessage.ChannelCategory.CC_CREW).ifPresent(this::changeTagAndUpdateRecipient);
    }

    /**
     * DEFAULT and OTHER look up a joined channel by name, ignoring case, and do nothing for
     * unknown names; the passed type only chooses the lookup, since changeTagAndUpdateRecipient
     * decides DEFAULT or OTHER itself. PRIVATE whispers to the name unless it equals our own
     * username ignoring case, and a private recipient is never flagged muted.
     */
    private void changeTagIfValid(String tagName, TagType tagType) {
        if (tagType == TagType.DEFAULT || tagType == TagType.OTHER) {
            findChannelByName(tagName).ifPresent(this::changeTagAndUpdateRecipient);
        } else {
            if (!ourPlayerSupplier.get().getUserName().equalsIgnoreCase(tagName)) {
                changeTag(tagName, TagType.PRIVATE);
                chatMessageSender.updateRecipient(false, false, new ChatRecipient.PrivateRecipient(tagName));
            }
        }
    }

    /**
     * Passes both mute flags with the recipient so the sender can refuse posts into a muted
     * channel and call the matching mute callback.
     */
    private void changeTagAndUpdateRecipient(JoinedChannel chatChannel) {
        // The default channel is determined by the currently selected tab
        if (currentSelectedChannel.getId() == chatChannel.getId()) {
            changeTag(chatChannel.getName(), TagType.DEFAULT);
        } else {
            changeTag(chatChannel.getName(), TagType.OTHER);
        }

        chatMessageSender.updateRecipient(chatChannel.playedMuted, chatChannel.channelMuted, new ChatRecipient.WholeChannel(chatChannel.getChannelCategory(), chatChannel.getId()));
    }

    /**
     * Rebuilds the tag label every time, taking the font size from the current dialog height; the
     * click listener on the new label sends the tag back to the tab's channel. A PRIVATE tag also
     * moves keyboard focus to the input field.
     */
    private void changeTag(String tagName, TagType tagType) {
        tagTable.clear();

        this.currentTagName = tagName;
        this.currentTagType = tagType;

        Label.LabelStyle labelStyle = new Label.LabelStyle();
        labelStyle.fontColor = V2UI.INSTANCE.getOFF_WHITE();

        // Dynamic font sizing based on dialog height
        int fontSize = calculateDynamicFontSize();
        labelStyle.font = FontManager.getFont("assets/ui/font/Tauri-Regular.ttf", fontSize);

        ChatWidget.ChatLabel tag = new ChatWidget.ChatLabel(tagName, labelStyle, this);
        tag.setAlignment(Align.left);
        tagTable.add(tag).expandX().fill();

        tag.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                resetTag();
                super.clicked(event, x, y);
            }
        });

        if (tagType == TagType.PRIVATE) {
            focusField(root.getStage());
        }
    }

    /**
     * Linear, case-insensitive scan; returns the first match in HashMap iteration order or empty.
     */
    private Optional<JoinedChannel> findChannelByName(String channelName) {
        for (JoinedChannel joinedChannel : joinedChannelMap.values()) {
            if (joinedChannel.getName().equalsIgnoreCase(channelName)) {
                return Optional.of(joinedChannel);
            }
        }

        return Optional.empty();
    }

    /**
     * Linear scan for the first joined channel of the given category, empty when none matches.
     */
    private Optional<JoinedChannel> findChannelByType(NetworkProtocol.NetworkMessage.ChannelCategory category) {
        for (JoinedChannel joinedChannel : joinedChannelMap.values()) {
            if (joinedChannel.getChannelCategory() == category) {
                return Optional.of(joinedChannel);
            }
        }

        return Optional.empty();
    }

    /**
     * All of the processor's access to dialog state goes through these method references:
     * commands, tag changes, channel validation, team sharing, sync and the localized error
     * notices.
     */
    private ChatFieldTextProcessor createChatFieldTextProcessor() {
        return new ChatFieldTextProcessor(ClientModule.getInstance(ChatMessageRateLimiter.class), chatMessageSender,
                this::consumeCommand, this::changeTagIfValid,
                this::isValidChannel, this::showCommandsDialog,
                this::removeCommandsDialog, this::cleanCurrentChannel,
                this::showTeam, this::cussWordRunnable,
                this::fastTyperRunnable, this::isWhispering,
                this::isCrewChat, this::helpCommandTask, this::commandHasErrors, this::runSyncFunction,
                this::changeToCrew, this::showChatLengthLimitErrorMessage);
    }

    /**
     * The notice is posted before the sync runs, and syncFunction must already be registered
     * through registerSyncFunction.
     */
    private void runSyncFunction() {
        addSystemMessage(LocaleService.COMMON.get("syncing"));
        syncFunction.run();
    }

    private boolean isWhispering() {
        // True only when the tag is a username set through the PRIVATE path.
        return currentTagType == TagType.PRIVATE;
    }

    private boolean isCrewChat() {
        // True only when the tag is the selected tab's own channel and that channel is crew; a
        // crew channel chosen as an OTHER tag returns false.
        return currentTagType == TagType.DEFAULT && currentSelectedChannel.joinedChannel.getChannelCategory().equals(NetworkProtocol.NetworkMessage.ChannelCategory.CC_CREW);
    }

    /**
     * The command is scoped to the channel whose name matches the current tag; when the tag is a
     * username with no channel of that name, nothing is sent.
     */
    private void consumeCommand(ServerCommand serverCommand, String commandWithParameters) {
        findChannelByName(currentTagName).ifPresent(joinedChannel ->
                NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getServerCommandMessage(serverCommand.getId(), commandWithParameters, joinedChannel.getId()))
        );
    }

    private ChatInputField createChatInputField() {
        // The input field gets 80% of the bottom row height, e.g. 57.6 for a bottomHeight of 72.
        float inputFieldHeight = bottomHeight * 0.8f;
        return new ChatInputField(createChatInputFieldListener(chatFieldTextProcessor), this::resetTag, this, isMobile(), dialogWidth, inputFieldHeight);
    }

    private NinePatchDrawable loadNinePatch(String filename) {
        return getTintedNinePatchRegion(filename);
    }

    /**
     * Example at the minimum height of 260 on desktop: tab max(30, min(50, 26)) = 30, bottom
     * max(46, min(100, 46.8)) = 46.8, messages 260 - 30 - 46.8 - 2 = 181.2. On mobile the same
     * height gives 45, 70 and 143. At the maximum of 800 on desktop: 50, 100 and 648.
     */
    private void recalculateComponentSizes() {
        float availableHeight = dialogHeight;

        // Tab height calculation (10% of total height, min 30px on desktop, min 45px on mobile)
        float tabRatio = 0.10f;
        float minTabHeight = isMobile() ? 45f : 30f;
        float maxTabHeight = isMobile() ? 60f : 50f;
        tabHeight = Math.max(minTabHeight, Math.min(maxTabHeight, availableHeight * tabRatio));

        // Bottom section height calculation (18% of total height, min 46px on desktop, min 70px on mobile)
        float bottomRatio = 0.18f;
        float minBottomHeight = isMobile() ? 70f : 46f;
        bottomHeight = Math.max(minBottomHeight, Math.min(100f, availableHeight * bottomRatio));

        // Messages height takes remaining space
        messagesHeight = availableHeight - tabHeight - bottomHeight - 2f;
        messagesHeight = Math.max(100f, messagesHeight); // minimum 100px for chat area
    }

    /**
     * Snapshot of the displayed ids in display order, used so the rebuild after a resize keeps the
     * same tabs in the same order.
     */
    private List<Long> getCurrentSelectedTabs() {
        List<Long> selectedTabs = new ArrayList<>();
        for (DisplayedChatChannel channel : chatChannelsByOrder) {
            selectedTabs.add(channel.getId());
        }
        return selectedTabs;
    }

    /**
     * A single listener tells a click from a resize: movement counts as a drag once the summed
     * horizontal and vertical distance exceeds 5. The size grows as the pointer moves left or up,
     * since each delta is start minus current and screen y grows downward. Example: start (500,
     * 400), now (450, 380): distance 70, deltaX 50, deltaY 20, so 452 by 260 becomes 502 by 280.
     */
    private InputListener createCombinedListener() {
        return new InputListener() {
            private boolean hasDragged = false;
            private boolean needsRebuild = false;
            private float dragThreshold = 5f;

            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // Only the left button is handled; returning true makes this listener receive the
                // drag and touch-up events, and stopping the event keeps it from other listeners.
                if (button == Input.Buttons.LEFT) {
                    // Screen coordinates from Gdx.input are used instead of the event's local x
                    // and y, which are relative to the button and would change as the layout moves
                    // it during the resize.
                    resizeStartX = Gdx.input.getX();
                    resizeStartY = Gdx.input.getY();
                    originalWidth = dialogWidth;
                    originalHeight = dialogHeight;
                    needsRebuild = false;
                    hasDragged = false;
                    isResizing = false;

                    event.stop();
                    return true;
                }
                return false;
            }

            @Override
            public void touchDragged(InputEvent event, float x, float y, int pointer) {
                float currentX = Gdx.input.getX();
                float currentY = Gdx.input.getY();

                float dragDistance = Math.abs(currentX - resizeStartX) + Math.abs(currentY - resizeStartY);

                // Once the threshold is crossed the gesture stays a resize until touch up, even if
                // the pointer returns near its start.
                if (dragDistance > dragThreshold && !hasDragged) {
                    hasDragged = true;
                    isResizing = true;
                }

                if (isResizing) {
                    float deltaX = resizeStartX - currentX;
                    float deltaY = resizeStartY - currentY;

                    float newWidth = originalWidth + deltaX;
                    float newHeight = originalHeight + deltaY;

                    newWidth = Math.max(MIN_WIDTH, Math.min(MAX_WIDTH, newWidth));
                    newHeight = Math.max(MIN_HEIGHT, Math.min(MAX_HEIGHT, newHeight));

                    // Changes of 1 unit or less are ignored, so the layout is not redone for every
                    // tiny pointer move.
                    if (Math.abs(newWidth - dialogWidth) > 1f || Math.abs(newHeight - dialogHeight) > 1f) {
                        dialogWidth = newWidth;
                        dialogHeight = newHeight;

                        recalculateComponentSizes();

                        // During the drag only cell sizes are adjusted in place; the full tab
                        // rebuild waits for touch up, where needsRebuild triggers it.
                        root.setSize(dialogWidth, dialogHeight);
                        updateInternalComponentSizes();
                        root.invalidateHierarchy();
                        root.layout();

                        needsRebuild = true;

                        event.stop();
                    }
                }
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                if (button == Input.Buttons.LEFT) {
                    // A drag past the threshold that never changed the size by more than 1 unit
                    // falls into neither branch: no rebuild, no save and no collapse toggle.
                    if (isResizing && needsRebuild) {
                        isResizing = false;

                        // Remembered because the rebuild always selects the first tab; the
                        // previous tab is reselected afterward when it still exists.
                        long selectedChannelId = currentSelectedChannel != null ? currentSelectedChannel.getId() : -1;

                        rebuildDisplayedTabs(getCurrentSelectedTabs());

                        if (selectedChannelId != -1 && displayedChatChannels.containsKey(selectedChannelId)) {
                            DisplayedChatChannel channelToSelect = displayedChatChannels.get(selectedChannelId);
                            channelToSelect.getChatTabButton().setChecked(true);
                            // Firing the tab's listener puts its messages into the freshly built
                            // chat table.
                            channelToSelect.fireListener();

                            for (DisplayedChatChannel channel : displayedChatChannels.values()) {
                                // Every tab is scrolled to the bottom because the resize changed
                                // the message area height.
                                channel.forceScrollToBottom();
                            }
                        }

                        // The new size is stored in the chat config and saved, and
                        // initializeSizeDefaults reads it back on the next init.
                        saveChatSize();
                    } else if (!hasDragged) {
                        // Plain click: toggles collapse, swaps the arrow icon, saves the new
                        // state, and clears and hides the notification badge in either direction.
                        collapsibleWidget.setCollapsed(!collapsibleWidget.isCollapsed());
                        updateCloseOpenButtonStyle();
                        saveCollapsedState(collapsibleWidget.isCollapsed());

                        notificationTable.setVisible(false);
                        notificationsCount = 0;
                        updateNotificationsLabel();

                        if (!collapsibleWidget.isCollapsed()) {
                            showInfoTooltipIfFirstTime(closeOpenButton, TooltipPosition.LEFT);
                        }
                    }

                    hasDragged = false;
                    isResizing = false;
                    needsRebuild = false;
                }
            }
        };
    }

    /**
     * Adjusts the existing cell tree in place by position, relying on the structure built by
     * rebuildDisplayedTabs: root cells 0, 1 and 2 hold tabs, messages and typing. Size checks and
     * instanceof guards skip any branch whose structure differs instead of failing. While
     * dragging, the typing row gives the tag 20% and the input container 80% of bottomHeight; the
     * rebuild on release returns to buildTypingTable's 40/60 split.
     */
    private void updateInternalComponentSizes() {
        // Update root table cells directly
        Array<Cell> cells = root.getCells();
        if (cells.size >= 3) {
            // Update tabs table cell
            Cell tabsCell = cells.get(0);
            tabsCell.width(dialogWidth - 20f).height(tabHeight);
            if (tabsCell.getActor() instanceof VisTable) {
                VisTable tabsTable = (VisTable) tabsCell.getActor();
                tabsTable.setSize(dialogWidth - 20f, tabHeight);

                // Update tabs container cell
                Array<Cell> tabsCells = tabsTable.getCells();
                if (!tabsCells.isEmpty()) {
                    tabsCells.first().width(dialogWidth).expandY().fillX();
                }
                tabsTable.invalidateHierarchy();
            }

            // Update data wrapper cell
            Cell messagesCell = cells.get(1);
            messagesCell.width(dialogWidth).height(messagesHeight);
            if (messagesCell.getActor() instanceof VisTable) {
                VisTable dataWrapper = (VisTable) messagesCell.getActor();
                dataWrapper.setSize(dialogWidth, messagesHeight);

                // Update chat table cell
                Array<Cell> wrapperCells = dataWrapper.getCells();
                if (!wrapperCells.isEmpty()) {
                    wrapperCells.first().width(dialogWidth).height(messagesHeight);
                    if (wrapperCells.first().getActor() instanceof VisTable) {
                        VisTable chatTable = (VisTable) wrapperCells.first().getActor();
                        chatTable.setSize(dialogWidth, messagesHeight);
                        chatTable.invalidateHierarchy();
                    }
                }
                dataWrapper.invalidateHierarchy();
            }

            // Update typing table cell
            Cell inputCell = cells.get(2);
            // The typing row is drawn 2 units shorter than bottomHeight during the drag.
            inputCell.width(dialogWidth).height(bottomHeight - 2f);
            if (inputCell.getActor() instanceof VisTable) {
                VisTable typingTable = (VisTable) inputCell.getActor();
                typingTable.setSize(dialogWidth, bottomHeight - 2f);

                // Update typing table cells
                Array<Cell> typingCells = typingTable.getCells();
                if (typingCells.size >= 2) {
                    // Update tag table cell
                    typingCells.get(0).width(dialogWidth - 24f).height(bottomHeight * 0.2f);

                    // Update input/buttons container cell
                    Cell inputContainerCell = typingCells.get(1);
                    inputContainerCell.width(dialogWidth - 24f).height(bottomHeight * 0.8f);
                    if (inputContainerCell.getActor() instanceof VisTable) {
                        VisTable buttonsAndInputTable = (VisTable) inputContainerCell.getActor();
                        buttonsAndInputTable.setSize(dialogWidth - 24f, bottomHeight * 0.8f);

                        // Update chat typing table cell
                        Array<Cell> inputCells = buttonsAndInputTable.getCells();
                        if (!inputCells.isEmpty()) {
                            Cell chatTypingCell = inputCells.first();
                            float inputWidth = dialogWidth - (isMobile() ? 150f : 124f);
                            float inputHeight = isMobile() ? Math.min(35f, bottomHeight * 0.6f) : bottomHeight * 0.6f;
                            chatTypingCell.width(inputWidth).height(inputHeight);
                            if (chatTypingCell.getActor() instanceof VisTable) {
                                VisTable chatTypingTable = (VisTable) chatTypingCell.getActor();
                                chatTypingTable.setSize(inputWidth, inputHeight);
                                chatTypingTable.invalidateHierarchy();
                            }
                        }
                        buttonsAndInputTable.invalidateHierarchy();
                    }
                }
                typingTable.invalidateHierarchy();
            }
        }

        // Update current selected chat tab's container dimensions
        if (currentSelectedChannel != null && currentSelectedChannel.chatTab != null) {
            currentSelectedChannel.chatTab.updateChatWidth(dialogWidth);

            VisTable chatRoot = currentSelectedChannel.chatTab.getChatRoot();
            if (chatRoot != null) {
                Array<Cell> chatCells = chatRoot.getCells();
                if (!chatCells.isEmpty()) {
                    Cell scrollCell = chatCells.first();
                    scrollCell.width(dialogWidth - 40f).height(messagesHeight - 10f);

                    if (scrollCell.getActor() instanceof ScrollPane) {
                        ScrollPane scrollPane = (ScrollPane) scrollCell.getActor();
                        scrollPane.setWidth(dialogWidth - 40f);
                        scrollPane.setHeight(messagesHeight - 10f);

                        Actor content = scrollPane.getActor();
                        if (content instanceof VisTable) {
                            VisTable contentTable = (VisTable) content;
                            contentTable.setWidth(dialogWidth - 50f);

                            // Update message cells in the content table
                            for (Cell contentCell : contentTable.getCells()) {
                                contentCell.width(dialogWidth - 60f);
                            }

                            contentTable.invalidateHierarchy();
                        }
                    }
                }
                chatRoot.invalidateHierarchy();
            }
        }

        // Update all chat tabs (even the ones that are not visible, ensure consistency)
        for (DisplayedChatChannel channel : displayedChatChannels.values()) {
            if (channel.chatTab != null) {
                channel.chatTab.updateChatWidth(dialogWidth);

                VisTable chatRoot = channel.chatTab.getChatRoot();
                if (chatRoot != null) {
                    Array<Cell> chatCells = chatRoot.getCells();
                    if (!chatCells.isEmpty()) {
                        Cell scrollCell = chatCells.first();
                        scrollCell.width(dialogWidth - 40f).height(messagesHeight - 10f);

                        if (scrollCell.getActor() instanceof ScrollPane) {
                            ScrollPane scrollPane = (ScrollPane) scrollCell.getActor();
                            Actor content = scrollPane.getActor();
                            if (content instanceof VisTable) {
                                VisTable contentTable = (VisTable) content;
                                contentTable.setWidth(dialogWidth - 50f);

                                // Update message cells in the content table
                                for (Cell contentCell : contentTable.getCells()) {
                                    contentCell.width(dialogWidth - 60f);
                                }

                                contentTable.invalidateHierarchy();
                            }
                        }
                    }
                    chatRoot.invalidateHierarchy();
                }
            }
        }

        // Update chat input field NOW with correct dimensions
        if (chatInputField != null) {
            // Force chat input field to update its size immediately
            VisTable inputRoot = chatInputField.getRoot();
            if (inputRoot != null) {
                // Calculate the available width for the input field
                float inputFieldWidth = dialogWidth - (isMobile() ? 156f : 132f);

                // Force the input field stack to recalculate its size
                Array<Cell> inputCells = inputRoot.getCells();
                if (!inputCells.isEmpty()) {
                    for (Cell cell : inputCells) {
                        if (cell.getActor() instanceof VisTextField) {
                            cell.width(inputFieldWidth).fill();
                            cell.getActor().setWidth(inputFieldWidth);
                        }
                    }
                }

                inputRoot.invalidateHierarchy();
            }
        }

        if (scrollingTabs != null) {
            // updateWidth recomputes how many tabs fit and clamps the first visible index, but the
            // tab buttons themselves are only redrawn on the next updateVisibleTabs, which the
            // rebuild on release performs.
            scrollingTabs.updateWidth(dialogWidth);

            // Force immediate visual update
            VisTable tabsTable = scrollingTabs.getTable();
            if (tabsTable != null) {
                // Update the main table width first
                tabsTable.setWidth(dialogWidth - 20f);

                // Update cells
                Array<Cell> scrollCells = tabsTable.getCells();
                if (scrollCells.size >= 3) {
                    // Update tab container cell (middle cell)
                    float arrowTotalWidth = isMobile() ? 82f : 28f;
                    // Cell 2 of the strip is the tab container between the left arrow and its
                    // spacer; at 452 on desktop it becomes 452 - 28 - 20 = 404.
                    float tabContainerWidth = dialogWidth - arrowTotalWidth - 20f;
                    scrollCells.get(2).width(tabContainerWidth);
                }
                tabsTable.invalidateHierarchy();
            }
        }

        // Update dynamic font size after size change
        int newFontSize = calculateDynamicFontSize();
        if (chatInputField != null) {
            chatInputField.updateFontSize(newFontSize);
        }

        // Update tag font size
        if (currentTagName != null && currentTagType != null) {
            // Recreating the tag is what applies the new font size to it; a PRIVATE tag also
            // refocuses the input field.
            changeTag(currentTagName, currentTagType);
        }

        root.invalidateHierarchy();
        // Validating and laying out now applies the new sizes within the same frame instead of on
        // the next draw.
        root.validate();
        root.layout();
    }

    /**
     * Below 350 gives 12, below 500 gives 14, otherwise 16; with the 260 to 800 height range all
     * three sizes can occur.
     */
    private int calculateDynamicFontSize() {
        if (dialogHeight < 350f) {
            return 12;
        } else if (dialogHeight < 500f) {
            return 14;
        } else {
            return 16;
        }
    }

    /**
     * Example: desktop at 452 gives (452 - 28 - 50) / 63 = 5.9, floored to 5; desktop at 1200
     * gives 17.8, capped to 15; mobile at 452 gives 320 / 63 = 5.07, so 5. The result is never
     * below 4.
     */
    private int calculateVisibleTabsMax() {
        float arrowTotalWidth = isMobile() ? 82f : 28f;
        float availableWidth = dialogWidth - arrowTotalWidth - 50f;
        float tabWidth = 63f;
        return Math.max(4, Math.min((int) Math.floor(availableWidth / tabWidth), 15));
    }

    /**
     * A saved size is used only when both width and height are positive, and it is clamped into
     * the allowed range; otherwise the minimum size of 452 by 260 applies.
     * recalculateComponentSizes then sets all three section heights from the resulting
     * dialogHeight.
     */
    private void initializeSizeDefaults() {
        ChatConfigService.ChatConfig config = chatConfigService.getChatConfig();

        // Set default size from config or use defaults
        if (config != null && config.getDialogWidth() > 0 && config.getDialogHeight() > 0) {
            dialogWidth = Math.max(MIN_WIDTH, Math.min(MAX_WIDTH, config.getDialogWidth()));
            dialogHeight = Math.max(MIN_HEIGHT, Math.min(MAX_HEIGHT, config.getDialogHeight()));
        } else {
            dialogWidth = MIN_WIDTH;
            dialogHeight = MIN_HEIGHT;
        }

        // Calculate initial component heights
        tabHeight = isMobile() ? 45f : 35f;
        messagesHeight = MIN_HEIGHT - 110f; // Leave space for tabs and bottom
        bottomHeight = isMobile() ? 70f : 72f;
        recalculateComponentSizes();
    }

    /**
     * Does nothing when no config is available, so the size is then not persisted.
     */
    private void saveChatSize() {
        ChatConfigService.ChatConfig config = chatConfigService.getChatConfig();
        if (config != null) {
            config.setDialogWidth(dialogWidth);
            config.setDialogHeight(dialogHeight);
            chatConfigService.saveConfig();
        }
    }

    /**
     * Case-insensitive name match against joined channels, whether or not they have a tab.
     */
    private boolean isValidChannel(String channelName) {
        for (JoinedChannel joinedChannel : joinedChannelMap.values()) {
            if (joinedChannel.getName().equalsIgnoreCase(channelName)) {
                return true;
            }
        }

        return false;
    }

    private DisplayedChatChannel createChatChannel(JoinedChannel joinedChannel) {
        return new DisplayedChatChannel(joinedChannel);
    }

    /**
     * A new strip is made on each rebuild, so its scroll position returns to the start and its
     * selection to the first tab; it shares the dialog's ordered list and button group by
     * reference.
     */
    private VisTable buildTabsContainer() {
        scrollingTabs = new ScrollingTabsContainer(chatChannelsByOrder, chatTabButtonGroup);
        return scrollingTabs.getTable();
    }

    private void cleanCurrentChannel() {
        // Clears only the selected tab's messages; other tabs keep their history.
        currentSelectedChannel.chatTab.clear();
    }

    private void showTeam() {
        // With no Pokémon ids nothing is sent.
        List<Long> pokemonIds = pokemonDatabaseIdSupplier.get();
        if (pokemonIds.isEmpty()) {
            return;
        }

        chatMessageSender.sendShowPokemonMessage(pokemonIds);
    }

    private void fastTyperRunnable() {
        // This and the next three callbacks from the text processor each post a localized notice
        // through the system-channel routing of addSystemMessage.
        addSystemMessage(LOCALE_SERVICE.get("slow_down"));
    }

    private void showChatLengthLimitErrorMessage() {
        addSystemMessage(LOCALE_SERVICE.get("character_limit"));
    }

    private void commandHasErrors() {
        addSystemMessage(LOCALE_SERVICE.get("command_has_errors"));
    }

    private void cussWordRunnable() {
        addSystemMessage(LOCALE_SERVICE.get("watch_language"));
    }

    public void focusField(Stage stage) {
        chatInputField.focusField(stage);
    }

    /**
     * The consumer is also kept for changeTabWithFocus, which calls it without a null check, so
     * this must be called before the tab-cycling key is used.
     */
    public void addFocusListener(Consumer<Boolean> focusChangeConsumer) {
        chatInputFocusListener = new FocusListener() {
            @Override
            public void keyboardFocusChanged(FocusEvent event, Actor actor, boolean focused) {
                super.keyboardFocusChanged(event, actor, focused);
                focusChangeConsumer.accept(focused);
            }
        };

        this.focusChangeConsumer = focusChangeConsumer;
        chatInputField.addFocusListener(chatInputFocusListener);
    }

    private ChatFieldInputListener createChatInputFieldListener(ChatFieldTextProcessor chatFieldTextProcessor) {
        return new ChatFieldInputListener(chatFieldTextProcessor, this::changeTabWithFocus);
    }

    /**
     * Cycles to the next visible tab, reports focus as gained, and puts the caret at the end of
     * the current text.
     */
    private void changeTabWithFocus() {
        changeTab();
        focusChangeConsumer.accept(true);
        chatInputField.focusAndMoveAtEnd();
    }

    private void showCommandsDialog() {
    }

    private void removeCommandsDialog() {
    }

    /**
     * Checks the next visible button, wrapping to the first. Example: five visible tabs with index
     * 4 checked gives 5, which equals the size, so index 0 is checked. When nothing is checked,
     * libGDX reports -1, which yields 0. Checking a button fires its change listener, which
     * switches the channel, and since only visible buttons are in the group, cycling never scrolls
     * the strip.
     */
    public void changeTab() {
        int checkedIndex = chatTabButtonGroup.getCheckedIndex();
        int toCheck = checkedIndex + 1;

        if (toCheck == chatTabButtonGroup.getButtons().size) {
            toCheck = 0;
        }

        chatTabButtonGroup.getButtons().get(toCheck).setChecked(true);
    }

    public void showMessage(NetworkProtocol.NetworkMessage.ChatPrivateMessage message) {
        // A config flag chooses between every displayed tab and only the selected one; private
        // messages are not tied to a channel.
        if (chatConfigService.isShowPrivateMessagesInAllTabs()) {
            for (DisplayedChatChannel displayedChannel : displayedChatChannels.values()) {
                addPrivateMessageToTab(displayedChannel, message);
            }
        } else {
            addPrivateMessageToTab(currentSelectedChannel, message);
        }
    }

    /**
     * The payload is picked by the first present field in the order text, item, tracker data;
     * anything else is treated as a Pokémon list. A tracker message without a share type is shown
     * as CURRENT_HUNT.
     */
    private void addPrivateMessageToTab(DisplayedChatChannel channel, NetworkProtocol.NetworkMessage.ChatPrivateMessage message) {
        if (message.hasMessage()) {
            channel.chatTab.addPrivateMessage(message.getSender(), message.getMessage(), message.getIsSelf());
        } else if (message.hasItemId()) {
            channel.chatTab.addPrivateMessage(message.getSender(), message.getItemId(), message.getIsSelf());
        } else if (message.hasTrackerData()) {
            channel.chatTab.addPrivateMessage(message.getSender(), message.getTrackerData(), message.hasShareType() ? message.getShareType() : NetworkProtocol.NetworkMessage.ShareType.CURRENT_HUNT, message.getIsSelf());
        } else {
            channel.chatTab.addPrivateMessage(message.getSender(), message.getChatPokemonList(), message.getIsSelf());
        }
    }

    public void showMessage(NetworkProtocol.NetworkMessage.BasicChatBroadcastMessage message) {
        // These public overloads differ only in how the message is drawn; each passes the embedded
        // basic message for routing and the map-label check, plus a callback for the drawing.
        showMessage(message.getChannelId(), message, (originalChannel, channelToAddMessageInto) -> {
            showMessage(message, originalChannel, channelToAddMessageInto);
        });
    }

    public void showMessage(NetworkProtocol.NetworkMessage.ChatPokemonBroadcastMessage message) {
        NetworkProtocol.NetworkMessage.BasicChatBroadcastMessage basicChatBroadcastMessage = message.getMessage();
        showMessage(basicChatBroadcastMessage.getChannelId(), message.getMessage(), (originalChannel, channelToAddMessageInto) -> {
            showMessage(message, originalChannel, channelToAddMessageInto);
        });
    }

    public void showMessage(NetworkProtocol.NetworkMessage.ChatItemBroadcastMessage message) {
        NetworkProtocol.NetworkMessage.BasicChatBroadcastMessage basicChatBroadcastMessage = message.getMessage();
        showMessage(basicChatBroadcastMessage.getChannelId(), message.getMessage(), (originalChannel, channelToAddMessageInto) -> {
            showMessage(message, originalChannel, channelToAddMessageInto);
        });
    }

    public void showMessage(NetworkProtocol.NetworkMessage.ChatShinyTrackerBroadcastMessage message) {
        NetworkProtocol.NetworkMessage.BasicChatBroadcastMessage basicChatBroadcastMessage = message.getMessage();
        showMessage(basicChatBroadcastMessage.getChannelId(), message.getMessage(), (originalChannel, channelToAddMessageInto) -> {
            showMessage(message, originalChannel, channelToAddMessageInto);
        });
    }

    /**
     * A message for a channel id that is not joined is dropped. Otherwise it goes into its own tab
     * when displayed, into the global tab when it is not the global channel and showOnGlobal is
     * set, and, for map chat with text, into a floating label above the sender. While collapsed,
     * each tab delivery and this method each add one notification, so a message shown in its own
     * tab and in global raises the count by 3.
     */
    private void showMessage(long channelId, NetworkProtocol.NetworkMessage.BasicChatBroadcastMessage message, BiConsumer<JoinedChannel, DisplayedChatChannel> displayedTabConsumer) {
        JoinedChannel chatChannel = joinedChannelMap.get(channelId);

        if (chatChannel == null) {
            return;
        }

        if (displayedChatChannels.containsKey(chatChannel.getId())) {
            DisplayedChatChannel displayedChannel = displayedChatChannels.get(chatChannel.getId());
            displayedTabConsumer.accept(chatChannel, displayedChannel);
        }

        if (!chatConfigService.isGlobalChannel(chatChannel.getId()) && chatConfigService.showOnGlobal(chatChannel.getId())) {
            DisplayedChatChannel globalChannel = displayedChatChannels.get(chatConfigService.getGlobalChannelId());
            displayedTabConsumer.accept(chatChannel, globalChannel);
        }

        if (chatConfigService.getMapChatId() == channelId && message.hasMessage()) {
            Optional<? extends Player> player = playerByNameFunction.apply(message.getSender());
            // When no player matches the sender name, the label is placed above our own player
            // instead.
            if (player.isPresent()) {
                player.ifPresent(p -> showMapMessage(message, p));
            } else {
                showMapMessage(message, ourPlayerSupplier.get());
            }
        }

        addNotificationIfShown();
    }

    /**
     * Only counts while the panel is collapsed; the badge is shown and its label refreshed at
     * once.
     */
    private void addNotificationIfShown() {
        if (collapsibleWidget.isCollapsed()) {
            notificationTable.setVisible(true);
            notificationsCount++;
            updateNotificationsLabel();
        }
    }

    private void showMapMessage(NetworkProtocol.NetworkMessage.BasicChatBroadcastMessage message, Player player) {
        // The label sits at the player's x and 20 units below the top of the player's sprite, in
        // the secondary stage drawn with the game camera.
        TimedLabelManager.getInstance(secondaryStage, gameCamera).createAndAddTimedLabel(message.getMessage(), player.getPosition().x, player.getPosition().y + player.getSpriteHeight() - 20f);
    }

    private void showMessage(NetworkProtocol.NetworkMessage.ChatItemBroadcastMessage message, JoinedChannel originalChannel, DisplayedChatChannel channelToAddMessageInto) {
        showMessage(originalChannel, channelToAddMessageInto, (channelName) -> {
            channelToAddMessageInto.chatTab.addMessage(channelName, message.getMessage().getSender(), message);
        });
    }

    private void showMessage(NetworkProtocol.NetworkMessage.ChatPokemonBroadcastMessage message, JoinedChannel originalChannel, DisplayedChatChannel channelToAddMessageInto) {
        showMessage(originalChannel, channelToAddMessageInto, (channelName) -> {
            channelToAddMessageInto.chatTab.addMessage(channelName, message.getMessage().getSender(), message);
        });
    }

    private void showMessage(NetworkProtocol.NetworkMessage.ChatShinyTrackerBroadcastMessage message, JoinedChannel originalChannel, DisplayedChatChannel channelToAddMessageInto) {
        showMessage(originalChannel, channelToAddMessageInto, (channelName) -> {
            channelToAddMessageInto.chatTab.addMessage(channelName, message.getMessage().getSender(), message);
        });
    }

    private void showMessage(NetworkProtocol.NetworkMessage.BasicChatBroadcastMessage message, JoinedChannel originalChannel, DisplayedChatChannel channelToAddMessageInto) {
        showMessage(originalChannel, channelToAddMessageInto, (channelName) -> {
            channelToAddMessageInto.chatTab.addMessage(channelName, message);
        });
    }

    public void showPrivate(String username) {
        changeTagIfValid(username, TagType.PRIVATE);
    }

    /**
     * A crew-channel message shown in any tab other than the crew tab itself is labelled "Crew"
     * instead of the channel name; in its own tab it keeps the real name.
     */
    private void showMessage(JoinedChannel originalChannel, DisplayedChatChannel channelToAddMessageInto, Consumer<String> nameConsumer) {
        if (originalChannel.getChannelCategory() == NetworkProtocol.NetworkMessage.ChannelCategory.CC_CREW && originalChannel.getId() != channelToAddMessageInto.getId()) {
            nameConsumer.accept(CREW);
        } else {
            nameConsumer.accept(originalChannel.getName());
        }

        addNotificationIfShown();
    }

    private void messageOnMute() {
        addSystemMessage(LOCALE_SERVICE.get("player_muted_message"));
    }

    private void messageOnChannelMute() {
        addSystemMessage(LOCALE_SERVICE.get("channel_muted_message"));
    }

    /**
     * The client admin level is mapped to the server enum by ordinal, so the two enums must list
     * their levels in the same order. Server commands for that level are listed first, then client
     * commands, all into the selected tab only.
     */
    private void helpCommandTask() {
        AdminLevel playerAdminLevel = adminLevelSupplier.get();
        com.jalvera.common.moderation.AdminLevel serverAdminLevel = com.jalvera.common.moderation.AdminLevel.values()[playerAdminLevel.ordinal()];
        List<String> serverCommands = ServerCommand.getHelpCommandList(serverAdminLevel);
        List<String> clientCommands = ClientCommand.getHelpCommandList();

        for (String message : serverCommands) {
            addSystemMessage(message, currentSelectedChannel.getId());
        }

        for (String message : clientCommands) {
            addSystemMessage(message, currentSelectedChannel.getId());
        }
    }

    public void addSystemMessage(String message) {
        String newMessage = SYS_WITH_SPACE + message.replace(SYS_WITH_SPACE, "");
        addSystemMessage(new Consumer<ChatTab>() {
            @Override
            public void accept(ChatTab chatTab) {
                chatTab.addMessage(newMessage, EMPTY);
            }
        });
    }

    public void addSystemMessage(String message, Color color) {
        String newMessage = SYS_WITH_SPACE + message.replace(SYS_WITH_SPACE, "");
        addSystemMessage(new Consumer<ChatTab>() {
            @Override
            public void accept(ChatTab chatTab) {
                chatTab.addMessage(newMessage, color, EMPTY);
            }
        });
    }

    public void addAlphaSystemMessage(String message, Color color) {
        String newMessage = SYS_WITH_SPACE + message.replace(SYS_WITH_SPACE, "");
        addSystemMessage(new Consumer<ChatTab>() {
            @Override
            public void accept(ChatTab chatTab) {
                chatTab.addAlphaMessage(newMessage, color, EMPTY);
            }
        });
    }

    /**
     * Routing for system lines: the system channel's tab when displayed, the global tab when the
     * system channel is flagged for global, and the selected tab unless it is the system or global
     * tab, which keeps it from being written twice. Example: tabs System, Global and Trade with
     * Trade selected and the global flag on: one line in each of the three. Without a joined
     * system channel the line is logged and dropped.
     */
    private void addSystemMessage(Consumer<ChatTab> chatTabConsumer) {
        JoinedChannel chatChannel = getSystemChannel();

        if (chatChannel == null) {
            LOGGER.error("Could not find channel with id {}", chatConfigService.getSystemChannelId());
            return;
        }

        if (displayedChatChannels.containsKey(chatChannel.getId())) {
            chatTabConsumer.accept(displayedChatChannels.get(chatChannel.getId()).chatTab);
        }

        if (chatConfigService.showOnGlobal(chatChannel.getId())) {
            chatTabConsumer.accept(displayedChatChannels.get(chatConfigService.getGlobalChannelId()).chatTab);
        }

        if (currentSelectedChannel.getId() != chatChannel.getId() && currentSelectedChannel.getId() != chatConfigService.getGlobalChannelId()) {
            chatTabConsumer.accept(displayedChatChannels.get(currentSelectedChannel.getId()).chatTab);
        }

        addNotificationIfShown();
    }

    /**
     * Writes only to the given tab when it is displayed, yet still raises the notification count
     * while collapsed even if no tab received the line.
     */
    public void addSystemMessage(String message, long channelId) {
        String newMessage = SYS_WITH_SPACE + message.replace(SYS_WITH_SPACE, "");
        if (displayedChatChannels.containsKey(channelId)) {
            DisplayedChatChannel displayedChannel = displayedChatChannels.get(channelId);
            displayedChannel.chatTab.addMessage(newMessage, EMPTY);
        }

        addNotificationIfShown();
    }

    /**
     * This and the following setters are set after construction; map labels, team sharing,
     * whispers and help read them without null checks, so they must be set before those features
     * are used.
     */
    public void setPlayerByNameFunction(Function<String, Optional<? extends Player>> playerByNameFunction) {
        this.playerByNameFunction = playerByNameFunction;
    }

    public void setPokemonDatabaseIdSupplier(Supplier<List<Long>> pokemonDatabaseIdSupplier) {
        this.pokemonDatabaseIdSupplier = pokemonDatabaseIdSupplier;
    }

    public void setOurPlayerSupplier(Supplier<Player> ourPlayerSupplier) {
        this.ourPlayerSupplier = ourPlayerSupplier;
    }

    public void setAdminLevelSupplier(Supplier<AdminLevel> adminLevelSupplier) {
        this.adminLevelSupplier = adminLevelSupplier;
    }

    public void setStageAndCamera(Stage secondaryStage, OrthographicCamera gameCamera) {
        this.secondaryStage = secondaryStage;
        this.gameCamera = gameCamera;
    }

    /**
     * Null when the configured system channel id is not among the joined channels.
     */
    private JoinedChannel getSystemChannel() {
        return joinedChannelMap.get(chatConfigService.getSystemChannelId());
    }

    public void addOtherMessage(String message) {

    }

    /**
     * Adds or replaces the joined entry, unlike initJoinedChannels which rejects duplicates, and
     * flags the channel for the global tab. No tab is created here; tabs appear only through
     * rebuildDisplayedTabs.
     */
    void addChannel(NetworkProtocol.NetworkMessage.UserChatChannel userChatChannel) {
        joinedChannelMap.put(userChatChannel.getChatChannel().getId(), new JoinedChannel(userChatChannel.getChatChannel(), userChatChannel.getUserMuted(), isChannelMuted(userChatChannel.getChatChannel())));
        chatConfigService.updateShowOnGlobal(userChatChannel.getChatChannel().getId(), true);
    }

    private boolean isChannelMuted(NetworkProtocol.NetworkMessage.ChatChannel chatChannel) {
        // The system channel always counts as muted, so its recipient is always passed to the
        // sender with channelMuted set.
        return chatChannel.getMuted() || chatChannel.getId() == chatConfigService.getSystemChannelId();
    }

    /**
     * Returns empty when the id is not joined. For a displayed channel, the check moves to the
     * global tab if this tab was checked, its widgets are detached, it is removed from the
     * config's selected tabs and the tabs are rebuilt from the config. The global flag is then
     * cleared, and if the tag named this channel the global tab is checked so the tag moves there.
     */
    Optional<JoinedChannel> removeChannel(long channelId) {
        if (joinedChannelMap.containsKey(channelId)) {
            JoinedChannel chatChannel = joinedChannelMap.remove(channelId);

            if (displayedChatChannels.containsKey(channelId)) {
                DisplayedChatChannel displayedChatChannel = displayedChatChannels.remove(channelId);

                if (displayedChatChannel.chatTab.getChatTabButton().isChecked()) {
                    getGlobalChannel().setChecked();
                }

                displayedChatChannel.remove();

                chatConfigService.removeChannelFromConfigAndGetNewChannelId(channelId);
                rebuildDisplayedTabs(chatConfigService.getChatConfig().getSelectedTabs());
            }

            chatConfigService.updateShowOnGlobal(channelId, false);

            if (chatChannel.getName().equalsIgnoreCase(currentTagName)) {
                getGlobalChannel().getChatTabButton().setChecked(true);
            }

            return Optional.of(chatChannel);
        }

        return Optional.empty();
    }

    private DisplayedChatChannel getGlobalChannel() {
        // Null when the configured global channel has no displayed tab.
        return displayedChatChannels.get(chatConfigService.getGlobalChannelId());
    }

    @Override
    public boolean accept(PartyHudActorDropListener.PartyPokemonActor actor, Actor collidedActor) {
        // Sends a show message for the dropped party Pokémon and reports true.
        chatMessageSender.sendShowPokemonMessage(actor.getDatabaseId());
        return true;
    }

    @Override
    public boolean accept(BoxPokemonActorDropListener.BoxPokemonActor actor) {
        // Box drops carry the box number along with the database id.
        chatMessageSender.sendShowPokemonMessage(actor.getBoxNumber(), actor.getDatabaseId());
        return true;
    }

    public void sendShinyTrackerShareRequest(NetworkProtocol.NetworkMessage.ShareType shareType, Integer journalIndex) {
        chatMessageSender.sendShowShinyTrackerMessage(shareType, journalIndex);
    }

    @Override
    public void accept(int itemId, PartyHudActorDropListener.PartyPokemonActor partyPokemonActor) {

    }

    @Override
    public void accept(int itemId, Actor droppedActor) {
        chatMessageSender.sendShowItemMessage(itemId);
    }

    Optional<String> getChannelName(long channelId) {
        // Name of any joined channel by id, whether or not it has a tab; empty when not joined.
        JoinedChannel joinedChannel = joinedChannelMap.get(channelId);
        if (joinedChannel != null) {
            return Optional.of(joinedChannel.getName());
        }

        return Optional.empty();
    }

    void setMuted(long channelId) {
        updateMuted(channelId, true);
    }

    void setUnMuted(long channelId) {
        updateMuted(channelId, false);
    }

    /**
     * Updates the local user-mute flag only for joined channels, but always forwards the change to
     * the sender, even for an unknown id.
     */
    private void updateMuted(long channelId, boolean muted) {
        JoinedChannel joinedChannel = joinedChannelMap.get(channelId);
        if (joinedChannel != null) {
            joinedChannel.setPlayedMuted(muted);
        }
        chatMessageSender.updateMuted(channelId, muted);
    }

    public void addExplorerLinkMessage(String link) {
        // Goes only into the selected tab and does not touch the notification count.
        currentSelectedChannel.chatTab.addLinkMessage(SYS_WITH_SPACE + link);
    }

    @Override
    public void updateAutoScroll(boolean autoScroll) {
        for (DisplayedChatChannel displayedChatChannel : displayedChatChannels.values()) {
            displayedChatChannel.chatTab.updateAutoScrollChat(autoScroll);
        }
    }

    @Override
    public void updateChatFontSize(int fontSize) {
        for (DisplayedChatChannel displayedChatChannel : displayedChatChannels.values()) {
            displayedChatChannel.chatTab.updateChatFontSize(fontSize);
        }
    }

    @Override
    public void updateChatFont(String fontNameWithoutPath) {
        for (DisplayedChatChannel displayedChatChannel : displayedChatChannels.values()) {
            displayedChatChannel.chatTab.updateChatFont(fontNameWithoutPath);
        }
    }

    /**
     * Focuses the input field even when the name is our own and the tag therefore does not change.
     */
    public void setWhisperOption(String opponentUsername) {
        changeTagIfValid(opponentUsername, TagType.PRIVATE);
        focusField(root.getStage());
    }

    public void addPokemonCaughtSystemMessage(NetworkProtocol.NetworkMessage.PokemonCaughtChatDetailsMessage pokemonCaughtChatDetailsMessage) {
        addSystemMessage(new Consumer<ChatTab>() {
            @Override
            public void accept(ChatTab chatTab) {
                chatTab.addMessage(SYS_WITH_SPACE, pokemonCaughtChatDetailsMessage, EMPTY);
            }
        });
    }

    public void handleWhisperNotPossible(NetworkProtocol.NetworkMessage.Type type) {
        // Only these two refusal types produce a notice; any other type is ignored.
        if (type == NetworkProtocol.NetworkMessage.Type.CannotPMUserBlockMess) {
            addSystemMessage(LOCALE_SERVICE.get("whisper_user_blocked"));
        }

        if (type == NetworkProtocol.NetworkMessage.Type.CannotPMUserOfflineMess) {
            addSystemMessage(LOCALE_SERVICE.get("whisper_user_offline"));
        }
    }

    /**
     * Color priority: alpha is red and drawn with the alpha style, legendary is orange, everything
     * else gold, including announcements without a rarity.
     */
    public void showPokemonAnnouncementMessage(NetworkProtocol.NetworkMessage.WildPokemonEncounterAnnounceMessage message) {
        String text = formatEncounterMessage(message);

        if (message.getAlpha()) {
            addAlphaSystemMessage(text, Color.RED);
        } else if (message.hasRarity()) {
            Rarity rarity = Rarity.fromId(message.getRarity());
            if (rarity == Rarity.LEGENDARY) {
                addSystemMessage(text, Color.ORANGE);
            } else {
                addSystemMessage(text, Color.GOLD);
            }
        } else {
            addSystemMessage(text, Color.GOLD);
        }
    }

    /**
     * The locale key is chosen by outcome and by shiny and alpha flags; an outcome outside the
     * four handled ones shows nothing. A missing rarity counts as ULTRA_RARE, which gives gold
     * unless the Pokémon is alpha. Example: caught, shiny, not alpha, legendary gives
     * "encounter_result_caught_shiny" in orange.
     */
    public void showWildPokemonEncounterResultMessage(NetworkProtocol.NetworkMessage.WildPokemonEncounterResultAnnounceMessage message) {
        String localeKey = null;
        NetworkProtocol.NetworkMessage.WildPokemonEncounterAnnounceMessage underlying = message.getUnderlying();
        Rarity rarity = Rarity.ULTRA_RARE;

        if (message.getUnderlying().hasRarity()) {
            rarity = Rarity.fromId(message.getUnderlying().getRarity());
        }

        switch (message.getType()) {
            case ANNOUNCE_FLEE:
                if (underlying.getShiny() && underlying.getAlpha()) {
                    localeKey = "encounter_result_flee_shiny_alpha";
                } else if (underlying.getShiny()) {
                    localeKey = "encounter_result_flee_shiny";
                } else if (underlying.getAlpha()) {
                    localeKey = "encounter_result_flee_alpha";
                } else {
                    localeKey = "encounter_result_flee";
                }
                break;
            case ANNOUNCE_CAUGHT:
                if (underlying.getShiny() && underlying.getAlpha()) {
                    localeKey = "encounter_result_caught_shiny_alpha";
                } else if (underlying.getShiny()) {
                    localeKey = "encounter_result_caught_shiny";
                } else if (underlying.getAlpha()) {
                    localeKey = "encounter_result_caught_alpha";
                } else {
                    localeKey = "encounter_result_caught";
                }
                break;
            case ANNOUNCE_FAINT:
                if (underlying.getShiny() && underlying.getAlpha()) {
                    localeKey = "encounter_result_faint_shiny_alpha";
                } else if (underlying.getShiny()) {
                    localeKey = "encounter_result_faint_shiny";
                } else if (underlying.getAlpha()) {
                    localeKey = "encounter_result_faint_alpha";
                } else {
                    localeKey = "encounter_result_faint";
                }
                break;
            case ANNOUNCE_TRAINER_LOSS:
                if (underlying.getShiny() && underlying.getAlpha()) {
                    localeKey = "encounter_result_loss_shiny_alpha";
                } else if (underlying.getShiny()) {
                    localeKey = "encounter_result_loss_shiny";
                } else if (underlying.getAlpha()) {
                    localeKey = "encounter_result_loss_alpha";
                } else {
                    localeKey = "encounter_result_loss";
                }
                break;
            default:
                break;
        }

        if (localeKey == null) {
            return;
        }

        String finalLocaleKey = localeKey;
        String messageText = LOCALE_SERVICE.get(finalLocaleKey, underlying.getUsername(), underlying.getLevel(), PokemonUIUtils.getTranslatedName(underlying.getPokedexNum()));

        if (underlying.getAlpha()) {
            addSystemMessage(messageText, Color.RED);
        } else if (rarity == Rarity.LEGENDARY) {
            addSystemMessage(messageText, Color.ORANGE);
        } else {
            addSystemMessage(messageText, Color.GOLD);
        }
    }

    /**
     * Key priority: shiny and alpha, shiny, alpha, legendary, then the generic key for everything
     * else, including a missing rarity; the arguments are username, level and translated species
     * name.
     */
    private String formatEncounterMessage(NetworkProtocol.NetworkMessage.WildPokemonEncounterAnnounceMessage message) {
        String localeKey;
        Rarity rarity;
        if (message.hasRarity()) {
            rarity = Rarity.fromId(message.getRarity());
        } else {
            rarity = Rarity.ULTRA_RARE;
        }

        if (message.getShiny() && message.getAlpha()) {
            localeKey = "wild_encounter_shiny_alpha";
        } else if (message.getShiny()) {
            localeKey = "wild_encounter_shiny";
        } else if (message.getAlpha()) {
            localeKey = "wild_encounter_alpha";
        } else if (rarity == Rarity.LEGENDARY) {
            localeKey = "legendary_wild_encounter";
        } else {
            localeKey = "ur_vr_wild_encounter";
        }

        return LOCALE_SERVICE.get(localeKey, message.getUsername(), message.getLevel(), PokemonUIUtils.getTranslatedName(message.getPokedexNum()));
    }

    public void registerSyncFunction(Runnable syncFunction) {
        this.syncFunction = syncFunction;
    }

    public long getGlobalChannelId() {
        // Read through the displayed global tab, so that tab must be among the displayed ones.
        return getGlobalChannel().getId();
    }

    @Override
    public void notifyLanguageChanged(String language) {
        chatInputField.languageChanged(language);
    }

    @Override
    public void applyTheme(HUDTheme theme) {

    }

    /**
     * Pairs a joined channel with its ChatTab widgets; an instance is kept across rebuilds for as
     * long as its id stays selected, so its message history survives resizing and tab reordering.
     */
    private class DisplayedChatChannel {
        private final JoinedChannel joinedChannel;
        private final ChatTab chatTab;

        DisplayedChatChannel(JoinedChannel joinedChannel) {
            this.joinedChannel = joinedChannel;
            // The tab is built with the dialog width and message height current at creation and
            // the "chat_scroll" preference, defaulting to true; names clicked inside messages
            // route back to changeTagIfValid, and box Pokémon clicks send a show message.
            this.chatTab = new ChatTab(joinedChannel.getName(),
                    ChatDialog.this,
                    (tagName, tagType) -> changeTagIfValid(tagName, tagType),
                    Gdx.app.getPreferences("PokemonBlazeOnline").getBoolean("chat_scroll", true), ourUsername, root, (boxNumber, pokemonDatabaseId) -> {
                chatMessageSender.sendShowPokemonMessage(boxNumber.intValue(), pokemonDatabaseId.longValue());
            }, createChatTabStyle(), createScrollPaneStyle(), getAtlas(), isMobile(),
                    getHudSize(), dialogWidth, messagesHeight, getUiStage());

        }

        ChatTabButton getChatTabButton() {
            return chatTab.getChatTabButton();
        }

        void fireListener() {
            // Fires a synthetic change event, which runs the tab's change listeners such as
            // changeChannel without altering its checked state.
            getChatTabButton().fire(new ChangeListener.ChangeEvent());
        }

        Actor getTextAreaTable() {
            return chatTab.getChatRoot();
        }

        public String getName() {
            return joinedChannel.getName();
        }

        public long getId() {
            return joinedChannel.getId();
        }

        public void remove() {
            // Detaches both the message area and the tab button from their parents.
            chatTab.getChatRoot().remove();
            chatTab.getChatTabButton().remove();
        }

        void setChecked() {
            chatTab.getChatTabButton().setChecked(true);
        }

        void accessibilityChanged(AccessibilityShaderManager.AccessibilityMode mode) {
            chatTab.accessibilityChanged(mode);
        }

        void forceScrollToBottom() {
            chatTab.forceScrollToBottom();
        }
    }

    /**
     * Wraps the protocol channel with two mute flags: channelMuted is fixed at creation from the
     * server flag or the system-channel rule, while playedMuted is the user's own mute and changes
     * through setMuted and setUnMuted.
     */
    static class JoinedChannel {
        private final NetworkProtocol.NetworkMessage.ChatChannel chatChannel;
        private final boolean channelMuted;
        private boolean playedMuted;

        private JoinedChannel(NetworkProtocol.NetworkMessage.ChatChannel chatChannel, boolean playedMuted, boolean channelMuted) {
            this.chatChannel = chatChannel;
            this.playedMuted = playedMuted;
            this.channelMuted = channelMuted;
        }

        public String getName() {
            return chatChannel.getName();
        }

        void setPlayedMuted(boolean playedMuted) {
            this.playedMuted = playedMuted;
        }

        public long getId() {
            return chatChannel.getId();
        }

        NetworkProtocol.NetworkMessage.ChannelCategory getChannelCategory() {
            return chatChannel.getChannelCategory();
        }

        @Override
        public String toString() {
            return chatChannel.getName();
        }
    }

    /**
     * DEFAULT is the selected tab's own channel, OTHER another joined channel, PRIVATE a username
     * being whispered to.
     */
    enum TagType {
        PRIVATE("chat_tag_private"),
        DEFAULT("chat_tag_default"),
        OTHER("chat_tag_other");

        private final String textureName;

        TagType(String textureName) {
            this.textureName = textureName;
        }
    }

    private ScrollPane.ScrollPaneStyle createScrollPaneStyle() {
        return super.createVerticalOnlyNinePatchScrollPaneStyleWithTintApplied("scrollbar");
    }

    /**
     * Clearing the up drawable leaves unchecked tabs without a background, so only the other
     * button states of the atlas style draw one.
     */
    private VisImageButton.VisImageButtonStyle createChatTabStyle() {
        VisImageButton.VisImageButtonStyle btnTab = super.createImageButtonStyleFromAtlasWithTintApplied("BTNTab", true);
        btnTab.up = null;
        return btnTab;
    }

    /**
     * Hiding collapses the panel instead of removing it, saving only when the state changes, and
     * clears the notification badge.
     */
    @Override
    public void hide() {
        if (!collapsibleWidget.isCollapsed()) {
            collapsibleWidget.setCollapsed(true);
            saveCollapsedState(true);
        }
        updateCloseOpenButtonStyle();
        notificationTable.setVisible(false);
        notificationsCount = 0;
        updateNotificationsLabel();
    }

    @Override
    public void show() {
        if (collapsibleWidget.isCollapsed()) {
            collapsibleWidget.setCollapsed(false);
            saveCollapsedState(false);
        }
        updateCloseOpenButtonStyle();
        notificationTable.setVisible(false);
        notificationsCount = 0;
        updateNotificationsLabel();
    }

    private void updateCloseOpenButtonStyle() {
        if (collapsibleWidget.isCollapsed()) {
            closeOpenButton.setStyle(openStyle);
        } else {
            closeOpenButton.setStyle(closeStyle);
        }
    }

    private void restoreCollapsedState() {
        collapsibleWidget.setCollapsed(getCollapsedState());
        updateCloseOpenButtonStyle();
    }

    @Override
    protected HudSize getHudSize() {
        return HudSize.ONE;
    }

    /**
     * Shows a window of visibleTabsMax consecutive tabs from the shared ordered list, with left
     * and right arrows to shift it by one. Only buttons inside the window are placed in the button
     * group. selectedTabId tracks the selection by id so it survives shifting the window.
     */
    class ScrollingTabsContainer {
        private final List<DisplayedChatChannel> chatChannelsByOrder;
        private final ButtonGroup<VisImageButton> chatTabButtonGroup;
        private final VisTable mainTable;
        private final VisTable tabsScrollContainer;
        private final VisImageButton arrowLeft;
        private final VisImageButton arrowRight;

        private final float arrowTotalWidth;
        private float tabContainerWidth;

        private int visibleTabsMax;

        private int firstVisibleTabIndex;
        private Long selectedTabId;

        private ScrollingTabsContainer(List<DisplayedChatChannel> chatChannelsByOrder,
                                       ButtonGroup<VisImageButton> chatTabButtonGroup) {

            // Two arrows plus two 2-unit spacers: 39 + 39 + 2 + 2 = 82 on mobile, 12 + 12 + 2 + 2
            // = 28 on desktop.
            this.arrowTotalWidth = isMobile() ? 82f : 28f;
            this.tabContainerWidth = dialogWidth - arrowTotalWidth - 20f;
            this.visibleTabsMax = calculateVisibleTabsMax();
            this.firstVisibleTabIndex = 0;
            this.selectedTabId = null;

            this.chatChannelsByOrder = chatChannelsByOrder;
            this.chatTabButtonGroup = chatTabButtonGroup;

            this.mainTable = new VisTable();
            this.tabsScrollContainer = new VisTable();
            this.arrowLeft = createImageButtonFromAtlasWithTintSettingsApplied("BTNArrowSmall", false);
            this.arrowRight = createImageButtonFromAtlasWithTintSettingsApplied("BTNArrowSmallRight", false);

            setupArrowButtons();
            buildUI();

            if (!chatChannelsByOrder.isEmpty()) {
                selectedTabId = chatChannelsByOrder.get(0).getId();
            }

            updateArrowButtonStates();
        }

        private void setupArrowButtons() {
            arrowLeft.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    scrollTabsLeft();
                }
            });

            arrowRight.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    scrollTabsRight();
                }
            });
        }

        private void buildUI() {
            mainTable.clear();

            float arrowWidth = isMobile() ? 39f : 12f;
            float arrowHeight = isMobile() ? 39f : 37f;

            // Five cells in order: left arrow, spacer, tab container, spacer, right arrow;
            // updateInternalComponentSizes resizes cell 2 by position.
            mainTable.add(new Container(arrowLeft)).size(arrowWidth, arrowHeight).left();
            mainTable.add().width(2f);
            mainTable.add(tabsScrollContainer).width(tabContainerWidth);
            mainTable.add().width(2f);
            mainTable.add(new Container(arrowRight)).size(arrowWidth, arrowHeight).right();

            updateVisibleTabs();
        }

        private int findTabIndexById(Long id) {
            // A null id means nothing is selected, reported as -1.
            if (id == null) return -1;
            for (int i = 0; i < chatChannelsByOrder.size(); i++) {
                if (chatChannelsByOrder.get(i).getId() == id) {
                    return i;
                }
            }
            return -1;
        }

        private boolean isTabVisible(int tabIndex) {
            return tabIndex >= firstVisibleTabIndex &&
                    tabIndex < firstVisibleTabIndex + visibleTabsMax &&
                    tabIndex < chatChannelsByOrder.size();
        }

        /**
         * Refills both the container and the button group from the current window, with a 2-unit
         * gap between buttons and none after the last. When the selected tab lies outside the
         * window, no button is checked here.
         */
        private void updateVisibleTabs() {
            int selectedTabIndex = findTabIndexById(selectedTabId);

            tabsScrollContainer.clear();
            chatTabButtonGroup.clear();

            int endIndex = Math.min(firstVisibleTabIndex + visibleTabsMax, chatChannelsByOrder.size());
            ChatTabButton buttonToSelect = null;

            for (int i = firstVisibleTabIndex; i < endIndex; i++) {
                DisplayedChatChannel channel = chatChannelsByOrder.get(i);
                ChatTabButton button = channel.getChatTabButton();
                tabsScrollContainer.add(button).padRight(i < endIndex - 1 ? 2f : 0f);
                chatTabButtonGroup.add(button);

                if (i == selectedTabIndex) {
                    buttonToSelect = button;
                }
            }

            if (buttonToSelect != null) {
                buttonToSelect.setChecked(true);
            }
        }

        /**
         * When the last visible tab is selected, the selection follows the window's new last tab;
         * otherwise it stays and may leave the window. Example: 8 tabs, 5 visible, window 2 to 6
         * with 6 selected: the window becomes 1 to 5 and tab 5 is selected.
         */
        private void scrollTabsLeft() {
            if (firstVisibleTabIndex > 0) {
                int selectedTabIndex = findTabIndexById(selectedTabId);
                int lastVisibleIndex = Math.min(firstVisibleTabIndex + visibleTabsMax - 1, chatChannelsByOrder.size() - 1);
                boolean isLastVisibleTabSelected = (selectedTabIndex == lastVisibleIndex);

                firstVisibleTabIndex--;

                if (isLastVisibleTabSelected) {
                    // Select the new last visible tab
                    int newLastVisibleIndex = Math.min(firstVisibleTabIndex + visibleTabsMax - 1, chatChannelsByOrder.size() - 1);
                    selectedTabId = chatChannelsByOrder.get(newLastVisibleIndex).getId();
                }

                updateVisibleTabs();
                updateArrowButtonStates();
            }
        }

        /**
         * The window may advance until its start is tabs minus visibleTabsMax. A selection that
         * falls before the new start, including none at all with index -1, moves to the new first
         * tab. Example: 8 tabs, 5 visible, window at 0 with tab 0 selected: the window starts at 1
         * and tab 1 becomes selected.
         */
        private void scrollTabsRight() {
            int lastStartIndex = chatChannelsByOrder.size() - visibleTabsMax;
            int maxFirstVisibleIndex = Math.max(0, lastStartIndex);

            if (firstVisibleTabIndex < maxFirstVisibleIndex) {
                int selectedTabIndex = findTabIndexById(selectedTabId);
                boolean isFirstTabSelected = (selectedTabIndex == 0);

                firstVisibleTabIndex++;

                if (selectedTabIndex < firstVisibleTabIndex) {
                    selectedTabId = chatChannelsByOrder.get(firstVisibleTabIndex).getId();
                } else if (isFirstTabSelected) {
                    selectedTabId = chatChannelsByOrder.get(firstVisibleTabIndex).getId();
                }

                updateVisibleTabs();
                updateArrowButtonStates();
            }
        }


        /**
         * Left is disabled at the start; right is disabled at the last possible start or when all
         * tabs fit. Example: 8 tabs with 5 visible disables right once the window starts at 3.
         */
        private void updateArrowButtonStates() {
            arrowLeft.setDisabled(firstVisibleTabIndex <= 0);

            int maxFirstVisibleIndex = Math.max(0, chatChannelsByOrder.size() - visibleTabsMax);
            arrowRight.setDisabled(firstVisibleTabIndex >= maxFirstVisibleIndex || chatChannelsByOrder.size() <= visibleTabsMax);
        }

        public VisTable getTable() {
            return mainTable;
        }

        public void updateChannels() {
            if (firstVisibleTabIndex >= chatChannelsByOrder.size()) {
                firstVisibleTabIndex = Math.max(0, chatChannelsByOrder.size() - visibleTabsMax);
            }

            // Ensure a tab is selected if available
            if (findTabIndexById(selectedTabId) == -1 && !chatChannelsByOrder.isEmpty()) {
                selectedTabId = chatChannelsByOrder.get(0).getId();
            } else if (chatChannelsByOrder.isEmpty()) {
                selectedTabId = null;
            }

            updateVisibleTabs();
            updateArrowButtonStates();
        }

        /**
         * visibleTabsMax is computed from the dialog's width field, which
         * updateInternalComponentSizes sets before calling this. Example: 8 tabs growing from 5 to
         * 8 visible drops the maximum start to 0, so a start of 3 is clamped to 0.
         */
        public void updateWidth(float newDialogWidth) {
            tabContainerWidth = newDialogWidth - arrowTotalWidth - 20f;
            visibleTabsMax = calculateVisibleTabsMax();

            int maxFirstVisibleIndex = Math.max(0, chatChannelsByOrder.size() - visibleTabsMax);
            if (firstVisibleTabIndex > maxFirstVisibleIndex) {
                firstVisibleTabIndex = maxFirstVisibleIndex;
            }
        }
    }
}
