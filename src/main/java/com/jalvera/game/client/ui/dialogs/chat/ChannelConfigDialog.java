/*
 * Runs the chat channel configuration window, which has two tabs: one lists the channels the
 * player has joined and the other lists channels the player can join or create. Choosing a tab
 * sends a TCP request and shows a loading overlay. When the reply arrives, outside code passes it
 * to one of the updateView overloads, which rebuilds the content and rebinds the search field to
 * that tab's data. Sub-windows for creating, joining by passcode, viewing members and deleting are
 * opened over the stage. Each pending request calls setCanClose(false) on the windows involved,
 * and the handle methods called on server replies lift that lock and refresh the view. Shared
 * mutable state includes the current scroll pane, the apply button, the search consumer and the
 * member rows of the channel whose info window is open.
 */
package com.jalvera.game.client.ui.dialogs.chat;

import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Array;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisScrollPane;
import com.kotcrab.vis.ui.widget.VisSelectBox;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextField;
import com.kotcrab.vis.ui.widget.VisValidatableTextField;
import com.kotcrab.vis.ui.widget.VisWindow;
import com.jalvera.common.chat.ChatActionValidator;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.ChannelCategory;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.ChannelLifetime;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.ChannelMember;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.ChatActionSuccessMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.ChatChannel;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.ConfigurableChatChannel;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.JoinedChannelDataMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.NonJoinedChannel;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.NonJoinedChannelDataMessage;
import com.jalvera.game.client.assets.loader.AssetLoader;
import com.jalvera.game.client.entity.player.OurPlayer;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.map.MapManager;
import com.jalvera.game.client.network.NetworkService;
import com.jalvera.game.client.network.message.MessageFactory;
import com.jalvera.game.client.ui.dialogs.LoadingModal;
import com.jalvera.game.client.ui.dialogs.LocaleService;
import com.jalvera.game.client.ui.dialogs.PBOWindow;
import com.jalvera.game.client.ui.dialogs.RectangularGridGroup;
import com.jalvera.game.client.ui.dialogs.UIUtils;
import com.jalvera.game.client.ui.dialogs.speech.PBOYesNoDialog;
import com.jalvera.game.client.ui.widget.PBOTooltip;
import com.jalvera.game.client.ui.widget.SoundImageButton;
import com.jalvera.game.client.util.Consumer;
import com.jalvera.game.client.util.Optional;
import com.jalvera.game.client.util.Supplier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * The window is constructed with the first joined-channel data already loaded, so it never starts
 * empty. After that, every server reply that concerns it must be routed to updateView or one of
 * the handle methods, because those are the only places that hide the loading overlay and restore
 * closing.
 */
class ChannelConfigDialog extends PBOWindow {

    /**
     * Prepended and appended to button captions, so the label, and with it the green or red button
     * drawn around it, is wider than the bare localized text.
     */
    private static final String DOUBLE_SPACE = "  ";
    /**
     * These statics are resolved when the class is first initialized, so ClientModule and its
     * asset loader must be ready before any code touches this class.
     */
    private static final AssetLoader ASSET_LOADER = ClientModule.getInjector().getMainAssetLoader();
    private static final MessageFactory MESSAGE_FACTORY = ClientModule.getInstance(MessageFactory.class);
    private static final NetworkService NETWORK_SERVICE = ClientModule.getInstance(NetworkService.class);
    /**
     * Used by the channel name and passcode fields. Their visible backgrounds come from the tables
     * that wrap them, not from the field style.
     */
    private static final VisTextField.VisTextFieldStyle TEXT_FIELD_STYLE_WITHOUT_BACKGROUND = UIUtils.getTextFieldStyleWithoutBackground(ASSET_LOADER
            .get("assets/ui/font/Dosis-Bold.ttf", BitmapFont.class));
    private static final LocaleService LOCALE_SERVICE = LocaleService.of("chat");
    /**
     * These style objects are shared by every instance and filled once in the static block, so
     * mutating one would change the labels of every dialog; see the copy made for the member count
     * label.
     */
    private static final CheckBox.CheckBoxStyle CHECK_BOX_STYLE = new CheckBox.CheckBoxStyle();
    private static final Label.LabelStyle DEFAULT_LABEL_STYLE = new Label.LabelStyle();
    private static final Label.LabelStyle ERROR_STYLE = new Label.LabelStyle();
    private static final Label.LabelStyle SUCCESS_STYLE = new Label.LabelStyle();

    static {
        // Fonts are fetched from the asset loader during class initialization, so the fonts must
        // already be loaded at that point.
        DEFAULT_LABEL_STYLE.font = ASSET_LOADER.get("assets/ui/font/Dosis-Bold.ttf", BitmapFont.class);
        DEFAULT_LABEL_STYLE.fontColor = Color.WHITE;
        ERROR_STYLE.font = ASSET_LOADER.get("assets/ui/font/Vegur-Bold.ttf", BitmapFont.class);
        ERROR_STYLE.fontColor = Color.RED;
        SUCCESS_STYLE.font = ASSET_LOADER.get("assets/ui/font/Vegur-Bold.ttf", BitmapFont.class);
        SUCCESS_STYLE.fontColor = Color.GREEN;
        CHECK_BOX_STYLE.checkboxOff = UIUtils.getTextureRegion("login_checkbox_off");
        CHECK_BOX_STYLE.checkboxOn = UIUtils.getTextureRegion("login_checkbox_on");
        CHECK_BOX_STYLE.checkboxOver = UIUtils.getTextureRegion("login_checkbox_hover");
        CHECK_BOX_STYLE.font = ASSET_LOADER.get("assets/ui/font/Vegur-Bold.ttf", BitmapFont.class);
        CHECK_BOX_STYLE.fontColor = Color.WHITE;
    }

    private final Stage stage;
    private final OurPlayer player;

    private final ChatConfigService chatConfigService;
    /**
     * Receives the config's selected tab ids after a successful apply, so the chat tabs outside
     * this window can be rebuilt.
     */
    private final Consumer<List<Long>> updatedTabsConsumer;
    /**
     * Holds the joined and non-joined tab buttons. A libGDX ButtonGroup defaults to exactly one
     * checked button, so checking one unchecks the other, and a checked tab cannot be unchecked by
     * clicking it.
     */
    private final ButtonGroup<VisImageButton> tabButtonGroup;
    /**
     * root is stacked under loadingModal; contentTable is cleared and refilled on every view
     * rebuild; notchTable holds the view-specific bottom button (apply or create).
     */
    private final VisTable root;
    private final VisTable tabsTable;
    private final VisTable contentTable;
    private final VisTable notchTable;

    /**
     * Recreated on every joined-view rebuild. The rows built afterwards attach their apply
     * listeners to whichever instance is current at that moment.
     */
    private SoundImageButton applyButton;
    /**
     * Non-null only while the create dialog is open. close() and noDialogShown use it to decide
     * whether a sub-dialog is in front; its closing action sets it back to null.
     */
    private PBOWindow createChannelDialog;
    /**
     * Called with the search text on each keystroke and rebuilds the current view filtered by that
     * text. updateView swaps it, so one search field filters whichever tab's data arrived most
     * recently.
     */
    private Consumer<String> currentViewSearchTextConsumer;
    private SoundImageButton createChannelButton;
    /**
     * Overlays the content while a view, join or channel request is pending. Its visibility also
     * gates the keyboard shortcuts.
     */
    private VisWindow loadingModal;
    /**
     * Replaced on every view rebuild, so the UP and DOWN shortcuts always act on the list that is
     * currently shown.
     */
    private VisScrollPane scrollPane;
    private PBOWindow channelInfoDialog;
    /**
     * Member rows of the channel whose info window is open, keyed by member id. Mute and kick
     * replies look rows up here by the actioned member id.
     */
    private final Map<Long, MemberTable> selectedChannelMembers = new HashMap<>();
    private PBOYesNoDialog deleteChannelDialog;

    /**
     * Fires no request itself: the joined view is built straight from the message passed in, and
     * the joined tab starts checked.
     */
    ChannelConfigDialog(Stage stage,
                        OurPlayer player,
                        MapManager mapManager,
                        NetworkMessage.JoinedChannelDataMessage message,
                        ChatConfigService chatConfigService,
                        Runnable closingAction,
                        Consumer<List<Long>> updatedTabsConsumer) {

        super(mapManager);
        this.stage = stage;
        this.player = player;
        this.chatConfigService = chatConfigService;
        this.updatedTabsConsumer = updatedTabsConsumer;
        tabButtonGroup = new ButtonGroup<>();
        root = new VisTable();
        tabsTable = new VisTable();
        contentTable = new VisTable();
        notchTable = new VisTable();
        // Until the first updateView, typing in the search field filters the joined-channel data
        // supplied to the constructor.
        currentViewSearchTextConsumer = (s) -> showJoinedChannelView(s, message);
        build(message, closingAction);
    }

    /**
     * Registers the caller's closing action together with one that closes any open sub-dialog, so
     * create, info or delete windows on the stage do not outlive this window.
     */
    private void build(JoinedChannelDataMessage message, Runnable closingAction) {
        addClosingAction(closingAction);
        addClosingAction(this::closeAllOpenedDialog);
        build(message);
        closeOnEscape();
        addDialogShortcutListeners();
    }

    /**
     * Handles Escape and close requests from the innermost window outward. For example, with the
     * info window open, the first call closes only that window; its closing action sets
     * channelInfoDialog to null, so a second call reaches super.close(). The delete confirmation
     * is removed on every call.
     */
    @Override
    public void close() {

        if (deleteChannelDialog != null) {
            deleteChannelDialog.remove();
        }

        if (createChannelDialog != null) {
            createChannelDialog.close();
        } else if (channelInfoDialog != null) {
            channelInfoDialog.close();
        } else {
            super.close();
        }
    }

    /**
     * Unlike close(), this closes every open sub-dialog at once rather than only the front one.
     */
    private void closeAllOpenedDialog() {

        if (createChannelDialog != null) {
            createChannelDialog.close();
        }

        if (deleteChannelDialog != null) {
            deleteChannelDialog.remove();
        }

        if (channelInfoDialog != null) {
            channelInfoDialog.close();
        }
    }

    /**
     * Keyboard shortcuts apply only while no request is loading and the create dialog is closed.
     * keyDown returns the InputListener default, so the key event is not marked as handled.
     */
    private void addDialogShortcutListeners() {

        addListener(new InputListener() {

            @Override
            public boolean keyDown(InputEvent event, int keycode) {

                // Checks the first button that is not already checked; with two tabs this is
                // always the other tab. setChecked fires that button's ChangeListener, which sends
                // the view request exactly as a click would. If getCheckedIndex returns -1, the
                // first button is chosen.
                if (keycode == Keys.TAB && !loadingModal.isVisible() && noDialogShown()) {
                    int checkedIndex = tabButtonGroup.getCheckedIndex();

                    for (int i = 0; i < tabButtonGroup.getButtons().size; i++) {

                        if (i != checkedIndex) {
                            tabButtonGroup.getButtons().get(i).setChecked(true);
                            break;
                        }
                    }
                }

                if (keycode == Keys.DOWN && !loadingModal.isVisible() && noDialogShown()) {
                    // Each press moves 40% of the scrollable range, so starting from the top,
                    // three presses pass the bottom end.
                    scrollPane.setScrollPercentY(scrollPane.getScrollPercentY() + .4f);
                }

                if (keycode == Keys.UP && !loadingModal.isVisible() && noDialogShown()) {
                    scrollPane.setScrollPercentY(scrollPane.getScrollPercentY() - .4f);
                }

                return super.keyDown(event, keycode);
            }
        });
    }

    /**
     * Only the create dialog counts. The info, passcode and confirmation windows do not block the
     * shortcuts.
     */
    private boolean noDialogShown() {
        return createChannelDialog == null;
    }

    /**
     * The joined view must be built before root is laid out, because it fills contentTable and
     * notchTable. The loading modal is stacked after root so that it draws over the content, then
     * hidden until a request starts. pack() sizes the window from that final layout.
     */
    private void build(JoinedChannelDataMessage message) {

        setUpBasicStyle(getTexture("channel_config_dialog_back"));
        padTop(30);
        buildTabsTable();
        showJoinedChannelView("", message);
        root.add(tabsTable).expand().top().row();

        root.add().height(6).row();
        root.add(contentTable).expand().top().left().width(256).height(232).row();
        root.add(notchTable).expand().bottom().right().padRight(6).padTop(3).height(30).row();

        loadingModal = LoadingModal.create(getTexture("channel_create_box")).fadeIn();
        stack(root, loadingModal).expand().top();
        loadingModal.setVisible(false);
        pack();
    }

    /**
     * Each tab's checked style is set to its down drawable, so the selected tab stays looking
     * pressed. The joined button is checked before any listener is attached, so building the
     * window sends no request.
     */
    private void buildTabsTable() {

        VisTable root = new VisTable();
        VisImageButton joinedChannelButton = UIUtils.getSoundImageButtonWithoutChecked("channel_tab_button", ChannelConfigDialog::getTexture);
        joinedChannelButton.getStyle().checked = joinedChannelButton.getStyle().down;
        VisImageButton nonJoinedChannelButton = UIUtils.getSoundImageButtonWithoutChecked("channel_search_tab_button", ChannelConfigDialog::getTexture);
        nonJoinedChannelButton.getStyle().checked = nonJoinedChannelButton.getStyle().down;
        VisTable channelSearchTable = createChannelSearchTable();
        VisTable tabsButtonTable = new VisTable();

        tabsButtonTable.add(joinedChannelButton);
        // The spacer cells go into the outer row, so the tab buttons sit 10 pixels in from the
        // left and the search bar sits 10 pixels after them.
        root.add().width(10);
        tabsButtonTable.add(nonJoinedChannelButton);
        root.add(tabsButtonTable).expandX().left();
        root.add().width(10);
        root.add(channelSearchTable).expandX().left().width(160);

        joinedChannelButton.setChecked(true);
        tabButtonGroup.add(joinedChannelButton);
        tabButtonGroup.add(nonJoinedChannelButton);

        joinedChannelButton.addListener(new ChangeListener() {

            @Override
            public void changed(ChangeEvent event, Actor actor) {

                // When the ButtonGroup unchecks the other tab, that also fires a change event;
                // this guard makes only the newly checked tab send a request.
                if (joinedChannelButton.isChecked()) {
                    showMainLoadingModal();
                    NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getJoinedChannelViewDataRequestMess());
                    // Disabling both tabs until updateView re-enables them keeps at most one view
                    // request in flight. The TAB shortcut is blocked at the same time because
                    // loadingModal is visible.
                    disableCategories();

                }
            }
        });

        nonJoinedChannelButton.addListener(new ChangeListener() {

            @Override
            public void changed(ChangeEvent event, Actor actor) {

                if (nonJoinedChannelButton.isChecked()) {
                    showMainLoadingModal();
                    NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getNonJoinedChannelViewDataRequestMess());
                    disableCategories();
                }
            }
        });

        tabsTable.add(root).expandY().top();
    }

    /**
     * The apply button is recreated first because each channel row built in the loop adds its
     * listener to applyButton. Reversing the order would attach those listeners to the previous,
     * already removed button.
     */
    private void showJoinedChannelView(String text, JoinedChannelDataMessage message) {

        VisTable notchTableWithApply = createNotchTableWithApply();
        contentTable.clear();
        VisTable root = new VisTable();
        RectangularGridGroup gridGroup = new RectangularGridGroup(225, 66, 0);
        scrollPane = UIUtils.getBasicScrollPane(gridGroup);

        // A working copy of the selected tabs, shared by every row of this rebuild. Checkbox edits
        // change only this copy, and nothing is stored until apply is pressed.
        List<Long> currentlyShownTabs = new ArrayList<>(getChatConfig().getSelectedTabs());
        HashSet<CheckBox> shownTabBoxes = new HashSet<>();

        for (ConfigurableChatChannel configurableChatChannel : message.getAllChannelsList()) {

            // The global channel is never listed in this view.
            if (chatConfigService.getGlobalChannelId() == configurableChatChannel.getChatChannel().getId()) {
                continue;
            }

            // An empty filter matches every name, while a null name never matches. For example,
            // the filter "tra" keeps a channel named "Trade" because the check ignores case.
            if (!StringUtils.containsIgnoreCase(configurableChatChannel.getChatChannel().getName(), text)) {
                continue;
            }

            JoinedChannelTable joinedChannelTable = createJoinedChannelTable(shownTabBoxes, currentlyShownTabs, configurableChatChannel);
            gridGroup.addActor(joinedChannelTable);
        }

        root.add(scrollPane).expand().height(232).width(246).padLeft(4).top();
        contentTable.add(root).expand().top().left();
        notchTable.clear();
        notchTable.add(notchTableWithApply);
        // Gives the new pane mouse-wheel scrolling without the pointer having to hover over it
        // first.
        stage.setScrollFocus(scrollPane);
    }

    /**
     * Removes the previous apply button from its parent before a fresh one is created. The new
     * button carries no listeners until the rows add them.
     */
    private VisTable createNotchTableWithApply() {

        if (applyButton != null) {
            applyButton.remove();
        }

        applyButton = UIUtils.getSoundImageButtonWithoutChecked("green_button", UIUtils::getTextureRegion);
        applyButton.add(new VisLabel(DOUBLE_SPACE + LOCALE_SERVICE.get("apply_changes") + DOUBLE_SPACE, DEFAULT_LABEL_STYLE));
        VisTable root = new VisTable();
        root.add(applyButton).expandX().right().padRight(2);
        return root;
    }

    /**
     * Has the same layout as the joined view, but with no global-channel filter. Each row receives
     * the player's current join count and the join limit so it can disable its own join button.
     */
    private void showNonJoinedChannelView(String text, NonJoinedChannelDataMessage message) {

        VisTable notchTableWithCreate = createNotchTableWithCreate(message);
        contentTable.clear();
        VisTable root = new VisTable();
        RectangularGridGroup gridGroup = new RectangularGridGroup(225, 66, 0);
        scrollPane = UIUtils.getBasicScrollPane(gridGroup);

        for (NonJoinedChannel channel : message.getNonJoinedChannelList()) {

            if (!StringUtils.containsIgnoreCase(channel.getChatChannel().getName(), text)) {
                continue;
            }

            VisTable nonJoinedChannelTable = createNonJoinedChannelTable(channel,
                    message.getCurrentlyJoinedNonCrewAndSystemChannels(),
                    message.getChannelJoinLimit());
            gridGroup.addActor(nonJoinedChannelTable);
        }

        root.add(scrollPane).expand().height(232).width(246).padLeft(4).top();
        contentTable.add(root).expand().top().left();
        notchTable.clear();
        notchTable.add(notchTableWithCreate);
        stage.setScrollFocus(scrollPane);
    }

    /**
     * The click listener captures this message's creation cost for the create dialog. If any
     * creation rule fails, the button is disabled, so libGDX does not fire its ChangeListener, and
     * a tooltip explains the first failed rule.
     */
    private VisTable createNotchTableWithCreate(NonJoinedChannelDataMessage message) {

        if (createChannelButton != null) {
            createChannelButton.remove();
        }

        createChannelButton = UIUtils.getSoundImageButtonWithoutChecked("green_button", UIUtils::getTextureRegion);
        createChannelButton.add(new VisLabel(DOUBLE_SPACE + LOCALE_SERVICE.get("create_channel") + DOUBLE_SPACE, DEFAULT_LABEL_STYLE));
        VisTable root = new VisTable();
        root.add(createChannelButton).expandX().right().padRight(2);

        createChannelButton.addListener(new ChangeListener() {

            @Override
            public void changed(ChangeEvent event, Actor actor) {
                VisWindow dialog = createCreateChannelDialog(message.getChannelCreationCost());
                createChannelButton.getStage().addActor(dialog);
            }
        });

        Optional<CreateButtonDisableViolation> optionalViolation = canNotCreateChannels(message);

        if (optionalViolation.isPresent()) {
            CreateButtonDisableViolation createButtonDisableViolation = optionalViolation.get();
            createChannelButton.setDisabled(true);
            PBOTooltip informationToolTip = UIUtils.getInformationToolTip(createButtonDisableViolation.getMessageToDisplay());
            informationToolTip.setTarget(createChannelButton);
        }

        return root;
    }

    /**
     * Returns only the first failed rule, checked in the order badges, cash, creation limit, join
     * limit, with params always ordered as the required value then the current value. For example,
     * if 5 badges are required and the player has 3, the result is NOT_ENOUGH_BADGES with {5, 3}
     * even if cash is also short.
     */
    private Optional<CreateButtonDisableViolation> canNotCreateChannels(NonJoinedChannelDataMessage message) {

        if (message.getTotalBadgesPlayerHas() < message.getBadgesRequired()) {
            CreateDisabledReason reason = CreateDisabledReason.NOT_ENOUGH_BADGES;
            Object[] params = {message.getBadgesRequired(), message.getTotalBadgesPlayerHas()};
            return Optional.of(new CreateButtonDisableViolation(reason, params));
        }

        // Strictly greater, so a cost of 100 with exactly 100 money still allows creating.
        if (message.getChannelCreationCost() > player.getMoney()) {
            CreateDisabledReason reason = CreateDisabledReason.NOT_ENOUGH_CASH;
            Object[] params = {message.getChannelCreationCost(), player.getMoney()};
            return Optional.of(new CreateButtonDisableViolation(reason, params));
        }

        // Uses at-or-over: with a creation limit of 3 and 3 owned channels, creating is blocked.
        if (message.getCurrentlyOwnedChannel() >= message.getChannelCreationLimit()) {
            CreateDisabledReason reason = CreateDisabledReason.CREATE_LIMIT_REACHED;
            Object[] params = {message.getChannelCreationLimit(), message.getCurrentlyOwnedChannel()};
            return Optional.of(new CreateButtonDisableViolation(reason, params));
        }

        if (message.getCurrentlyJoinedNonCrewAndSystemChannels() >= message.getChannelJoinLimit()) {
            CreateDisabledReason reason = CreateDisabledReason.JOIN_LIMIT_REACHED;
            Object[] params = {message.getChannelJoinLimit(), message.getCurrentlyJoinedNonCrewAndSystemChannels()};
            return Optional.of(new CreateButtonDisableViolation(reason, params));
        }

        return Optional.empty();
    }

    /**
     * Stores the dialog in createChannelDialog so close() and the shortcuts can see it. Validation
     * of the name field, and of the passcode field when it is shown, decides whether Create is
     * enabled. Create locks this window and the dialog until removeChannelCreateDialog runs.
     */
    private VisWindow createCreateChannelDialog(int channelCreationCost) {

        createChannelDialog = createPboWindowWithoutTitle("channel_create_box");
        final VisTable root = new VisTable();
        VisTable nameAndPassCodeTable = new VisTable();
        VisTable nameTable = new VisTable();
        VisTable passcodeTable = new VisTable();
        VisTable channelNameFieldTable = new VisTable();
        channelNameFieldTable.setBackground(getTexture("channel_create_box_text_field"));
        VisTable passwordFieldTable = new VisTable();
        passwordFieldTable.setBackground(getTexture("channel_create_box_text_field_password"));
        VisValidatableTextField channelField = new VisValidatableTextField("", TEXT_FIELD_STYLE_WITHOUT_BACKGROUND);
        channelField.addValidator(ChatActionValidator::isValidChannelName);
        VisValidatableTextField passwordField = new VisValidatableTextField("", TEXT_FIELD_STYLE_WITHOUT_BACKGROUND);
        passwordField.addValidator(ChatActionValidator::isValidPasscode);

        VisSelectBox<ChannelLifeTimeType> channelLifetimeSelectBox = new VisSelectBox<>(UIUtils.getDefaultSelectBoxStyle(DEFAULT_LABEL_STYLE.font));
        Array<ChannelLifeTimeType> items = new Array<>();

        for (ChannelLifetime value : ChannelLifetime.values()) {
            // Each lifetime is shown under the text of the locale key made from its lowercased
            // name. Locale.ENGLISH keeps that key the same under any default locale, such as
            // Turkish, where lowercasing "I" gives a dotless i.
            items.add(new ChannelLifeTimeType(LOCALE_SERVICE.get(value.name().toLowerCase(Locale.ENGLISH)), value));
        }

        channelLifetimeSelectBox.setItems(items);

        channelNameFieldTable.add(channelField).expandX().left().padLeft(4).width(110);
        nameTable.add(new VisLabel(LOCALE_SERVICE.get("name"), DEFAULT_LABEL_STYLE)).expandX().left().width(46).padLeft(4);
        nameTable.add().width(4);
        nameTable.add(channelNameFieldTable).expandX().left().padLeft(4);

        passwordFieldTable.add(passwordField).expandX().left().padLeft(4).width(100);

        passcodeTable.add(new VisLabel(LOCALE_SERVICE.get("passcode"), DEFAULT_LABEL_STYLE)).expandX().left().width(46).padLeft(4);
        passcodeTable.add().width(4);
        passcodeTable.add(passwordFieldTable).expandX().left().padLeft(4);

        nameAndPassCodeTable.add(channelLifetimeSelectBox).width(124).row();
        nameAndPassCodeTable.add().height(5).row();
        nameAndPassCodeTable.add(nameTable).width(170).padLeft(4).padRight(4).row();
        nameAndPassCodeTable.add().height(5).row();
        nameAndPassCodeTable.add(passcodeTable).width(170).padLeft(4).padRight(4).row();

        passwordField.setPasswordMode(true);
        passwordField.setPasswordCharacter('*');
        SoundImageButton closeButton = UIUtils.getSoundImageButtonWithoutChecked("red_button", UIUtils::getTextureRegion);
        closeButton.add(new VisLabel(LOCALE_SERVICE.get("close"), DEFAULT_LABEL_STYLE));
        VisTable createAndCloseTable = new VisTable();

        SoundImageButton createButton = UIUtils.getSoundImageButtonWithoutChecked("green_button", UIUtils::getTextureRegion);
        createButton.add(new VisLabel(LOCALE_SERVICE.get("create"), DEFAULT_LABEL_STYLE));
        // After this line, the swap below leaves both up and over set to the button's original
        // over drawable.
        createButton.getStyle().up = createButton.getStyle().over;
        createButton.addListener(new ChangeListener() {

            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // Both windows refuse to close, and Close is disabled, while the create request is
                // pending. removeChannelCreateDialog is what re-enables closing.
                createChannelDialog.setCanClose(false);
                setCanClose(false);
                ChannelLifetime selectedLifetime = channelLifetimeSelectBox.getSelected().channelLifetime;

                // The passcode is sent only for PRIVATE_PERMANENT. For every other lifetime the
                // field is hidden and its text is ignored.
                if (selectedLifetime == ChannelLifetime.PRIVATE_PERMANENT) {
                    NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getChatChannelCreateRequestMessage(channelField.getText(), passwordField.getText(), selectedLifetime));
                } else {
                    NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getChatChannelCreateRequestMessage(channelField.getText(), selectedLifetime));
                }

                closeButton.setDisabled(true);
            }
        });

        ChangeListener fadeOutListener = new ChangeListener() {

            @Override
            public void changed(ChangeEvent event, Actor actor) {
                createChannelDialog.fadeOut();
            }
        };

        closeButton.addListener(fadeOutListener);

        VisTable errorTable = new VisTable();
        VisLabel errorLabel = new VisLabel("", ERROR_STYLE);
        errorLabel.setWrap(true);
        errorTable.add(errorLabel).expandX().fill();

        createAndCloseTable.add(createButton);
        createAndCloseTable.add().width(2);
        createAndCloseTable.add(closeButton);
        // Starts disabled; the updateFields calls below decide whether Create is enabled for the
        // first lifetime.
        createButton.setDisabled(true);

        Drawable up = createButton.getStyle().up;
        createButton.getStyle().up = createButton.getStyle().over;
        createButton.getStyle().over = up;
        // Reads the selection each time it is called, so validation always uses the lifetime
        // currently selected rather than the one selected when the dialog was built.
        Supplier<ChannelLifetime> supplier = () -> channelLifetimeSelectBox.getSelected().channelLifetime;

        // Both fields share the same validation, so typing in either one re-checks the name and
        // the passcode together.
        channelField.setTextFieldListener(getValidatorListenerWithPassword(channelCreationCost, supplier, errorLabel, channelField, passwordField, createButton));
        passwordField.setTextFieldListener(getValidatorListenerWithPassword(channelCreationCost, () -> channelLifetimeSelectBox.getSelected().channelLifetime, errorLabel, channelField, passwordField, createButton));
        errorLabel.setVisible(false);

        // Shows or hides the passcode rows for the chosen lifetime. updateFields branches on
        // passwordField.isVisible(), so this visibility decides whether the passcode is validated
        // at all.
        channelLifetimeSelectBox.addListener(new ChangeListener() {

            @Override
            public void changed(ChangeEvent event, Actor actor) {
                ChannelLifeTimeType selected = channelLifetimeSelectBox.getSelected();

                if (selected.channelLifetime == ChannelLifetime.PRIVATE_PERMANENT) {
                    passwordFieldTable.setVisible(true);
                    passwordField.setVisible(true);
                    passcodeTable.setVisible(true);
                    channelField.focusField();
                    channelField.setCursorAtTextEnd();
                } else {
                    passwordFieldTable.setVisible(false);
                    passwordField.setVisible(false);
                    passcodeTable.setVisible(false);
                }

                updateFields(channelCreationCost, selected.channelLifetime, errorLabel, channelField, passwordField, createButton);
            }
        });

        root.add().height(6).row();
        root.add(nameAndPassCodeTable).expand().top().row();
        root.add().height(4).row();
        root.add(errorTable).expand().top().padLeft(4).fill();
        root.add().height(4).row();
        root.add(createAndCloseTable).expand().bottom().padBottom(8).row();

        createChannelDialog.stack(root).expand().height(190).top();
        // Removing the dialog sets the field back to null and lets this window close again.
        createChannelDialog.addClosingAction(this::removeChannelCreateDialog);
        createChannelDialog.addAddedInStageAction((Stage s) -> channelField.focusField());
        // The change event is fired by hand so the visibility listener runs for the first item
        // even if setting the index changes nothing.
        channelLifetimeSelectBox.setSelectedIndex(0);
        channelLifetimeSelectBox.fire(new ChangeListener.ChangeEvent());
        createChannelDialog.pack();
        updateFields(channelCreationCost, channelLifetimeSelectBox.getSelected().channelLifetime, errorLabel, channelField, passwordField, createButton);
        return createChannelDialog.fadeIn();
    }

    /**
     * Runs after every typed character. A tab character is skipped so moving focus between the
     * fields does not re-validate. Focus and the caret are then restored so typing continues at
     * the end of the text.
     */
    private VisTextField.TextFieldListener getValidatorListenerWithPassword(int creationCost,
                                                                            Supplier<ChannelLifetime> channelLifetimeSupplier,
                                                                            VisLabel errorLabel,
                                                                            VisValidatableTextField channelField,
                                                                            VisValidatableTextField passwordField,
                                                                            SoundImageButton createButton) {
        return (textField, typedChar) -> {

            if (typedChar == '\t') {
                return;
            }

            updateFields(creationCost, channelLifetimeSupplier.get(), errorLabel, channelField, passwordField, createButton);
            textField.focusField();
            textField.setCursorAtTextEnd();
        };
    }

    /**
     * Rules: when the passcode row is shown, both the name and the passcode must be valid;
     * otherwise only the name must be valid. If both are invalid, the passcode error is shown
     * because it is checked last. When Create ends up enabled and the lifetime is not TEMPORARY,
     * the label shows the cost in green instead, for example channel_creation_cost with
     * ("Traders", 500).
     */
    private void updateFields(int channelCreationCost,
                              NetworkMessage.ChannelLifetime channelLifetime,
                              VisLabel errorLabel,
                              VisValidatableTextField channelField,
                              VisValidatableTextField passwordField,
                              SoundImageButton createButton) {

        if (passwordField.isVisible()) {

            if (passwordField.isInputValid() && channelField.isInputValid()) {
                createButton.setDisabled(false);
                errorLabel.setVisible(false);
            } else {
                createButton.setDisabled(true);
                String errorKey = "channel_name_error";

                if (!passwordField.isInputValid()) {
                    errorKey = "passcode_error";
                }

                errorLabel.setText(LOCALE_SERVICE.get(errorKey));
                errorLabel.setVisible(true);
            }
        } else {

            if (channelField.isInputValid()) {
                createButton.setDisabled(false);
                errorLabel.setVisible(false);
            } else {
                createButton.setDisabled(true);
                errorLabel.setText(LOCALE_SERVICE.get("channel_name_error"));
                errorLabel.setVisible(true);
            }
        }

        // Resetting to the red style on every call stops a green cost message from an earlier
        // check carrying over to a new error.
        errorLabel.setStyle(ERROR_STYLE);

        if (!createButton.isDisabled() && channelLifetime != ChannelLifetime.TEMPORARY) {
            errorLabel.setText(LOCALE_SERVICE.get("channel_creation_cost", channelField.getText(), channelCreationCost));
            errorLabel.setVisible(true);
            errorLabel.setStyle(SUCCESS_STYLE);
        }
    }

    /**
     * One search field serves both tabs: every keystroke calls currentViewSearchTextConsumer,
     * which rebuilds the whole current view from its stored message and replaces the scroll pane.
     */
    private VisTable createChannelSearchTable() {

        VisTable searchTable = new VisTable();
        searchTable.setBackground(getTexture("channel_search_bar"));
        VisTextField searchField = new VisTextField("", UIUtils.getTextFieldStyleWithoutBackground(UIUtils.getAsset("assets/ui/font/dosis_trade_house.ttf", BitmapFont.class)));
        searchField.setMessageText(LOCALE_SERVICE.get("search_channel"));

        searchField.setTextFieldListener((textField, typedChar) -> {
            currentViewSearchTextConsumer.accept(searchField.getText());
            textField.focusField();
            textField.setCursorAtTextEnd();
        });

        searchTable.add(searchField).expandX().right();
        return searchTable;
    }

    /**
     * A lock icon marks passcode-protected channels. Join opens the passcode dialog for those, and
     * a yes/no confirmation for the rest.
     */
    private VisTable createNonJoinedChannelTable(NonJoinedChannel channel, int currentlyJoinedNonCrewAndSystemChannels, int channelJoinLimit) {

        VisTable nonJoinedChannelTable = new VisTable();
        ChatChannel channelData = channel.getChatChannel();
        nonJoinedChannelTable.setBackground(getTexture("channel_list_label"));
        VisTable contentTable = new VisTable();
        VisTable nameAndLockTable = new VisTable();
        VisTable nameTable = new VisTable();
        nameTable.add(new VisLabel(channelData.getName(), DEFAULT_LABEL_STYLE)).padLeft(32);
        nameAndLockTable.add(nameTable).width(178).expandX().center();

        if (channel.getRequiresPasscode()) {
            nameAndLockTable.add(getLockTable()).expandX().width(12).right().padTop(12);
        } else {
            nameAndLockTable.add().expandX().width(12).right().padTop(12);
        }

        VisTable dataAndJoinTable = new VisTable();
        VisTable dataTable = new VisTable();
        VisTable joinButtonTable = new VisTable();

        Label.LabelStyle style = ERROR_STYLE;
        // A copy of the error style with white text, so the shared ERROR_STYLE stays red for the
        // other labels that use it.
        Label.LabelStyle totalMembersStyle = new Label.LabelStyle(style);
        totalMembersStyle.fontColor = Color.WHITE;
        VisLabel totalMembers = new VisLabel(LOCALE_SERVICE.get("total_members", channel.getMemberCount()), totalMembersStyle);
        dataTable.add(totalMembers);
        SoundImageButton joinButton = UIUtils.getSoundImageButtonWithoutChecked("channel_join_button", ChannelConfigDialog::getTexture);
        joinButton.add(new VisLabel(LOCALE_SERVICE.get("join_channel"), DEFAULT_LABEL_STYLE));

        joinButton.addListener(new ChangeListener() {

            @Override
            public void changed(ChangeEvent event, Actor actor) {
                if (channel.getRequiresPasscode()) {
                    getStage().addActor(getRequestPasscodeDialog(channel.getChatChannel().getId()));
                } else {
                    getStage().addActor(new PBOYesNoDialog(
                            LOCALE_SERVICE.get("join_channel_title", channel.getChatChannel().getName()),
                            LOCALE_SERVICE.get("join_channel_text", channel.getChatChannel().getName()),
                            () -> {
                                // The join reply reaches handleChannelJoinSuccessMessage or
                                // handleChannelJoinFailureMessage, and both refresh the view and
                                // hide the loading modal shown here.
                                NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getChannelJoinRequestMessage(channel.getChatChannel().getId()));
                                setCanClose(false);
                                showMainLoadingModal();
                            }
                    ));
                }
            }
        });

        // Uses at-or-over: with a join limit of 5 and 5 joined channels, every join button in the
        // list is disabled and shows the limit in a tooltip.
        if (currentlyJoinedNonCrewAndSystemChannels >= channelJoinLimit) {
            joinButton.setDisabled(true);
            PBOTooltip kickToolTip = UIUtils.getInformationToolTip(LOCALE_SERVICE.get("join_button_disabled", channelJoinLimit));
            kickToolTip.setTarget(joinButton);
        }

        joinButtonTable.add(joinButton);
        dataAndJoinTable.add().width(16);
        dataAndJoinTable.add(dataTable).expandX().left();
        dataAndJoinTable.add(joinButtonTable).expandX().right().padRight(16);

        VisTable nameAndDataTable = new VisTable();
        // 208 - 18 = 190 for the name column and 18 - 4 = 14 for the column beside it. That empty
        // column keeps these rows the same shape as joined rows, whose info and leave buttons sit
        // in it.
        nameAndDataTable.add(nameAndLockTable).expand().width(208 - 18).padBottom(10).center();
        nameAndDataTable.add().expand().width(18 - 4).right().padRight(4).top().padTop(2);
        contentTable.add(nameAndDataTable).expand().height(35).fill().top().padTop(2).row();
        contentTable.add(dataAndJoinTable).padBottom(10).expand().fill().top();
        nonJoinedChannelTable.add(contentTable).expand().fill();
        return nonJoinedChannelTable;
    }

    /**
     * Join stays disabled until the passcode validator accepts the text. On Join, the dialog fades
     * out, this window is locked and the loading modal is shown, and the join reply handlers later
     * unlock and refresh.
     */
    private Actor getRequestPasscodeDialog(long channelId) {

        PBOWindow passcodeDialog = createPboWindowWithoutTitle("channel_create_box");
        final VisTable root = new VisTable();
        VisTable nameAndPassCodeTable = new VisTable();

        VisTable passwordFieldTable = new VisTable();
        passwordFieldTable.setBackground(getTexture("channel_create_box_text_field_password"));
        VisValidatableTextField passwordField = new VisValidatableTextField("", TEXT_FIELD_STYLE_WITHOUT_BACKGROUND);
        passwordField.addValidator(ChatActionValidator::isValidPasscode);

        passwordFieldTable.add(passwordField).expandX().left().padLeft(4).width(100);

        nameAndPassCodeTable.add(new VisLabel(LOCALE_SERVICE.get("passcode"), DEFAULT_LABEL_STYLE));
        nameAndPassCodeTable.add().width(2);
        nameAndPassCodeTable.add(passwordFieldTable).width(120).row();

        passwordField.setPasswordMode(true);
        passwordField.setPasswordCharacter('*');
        SoundImageButton closeButton = UIUtils.getSoundImageButtonWithoutChecked("red_button", UIUtils::getTextureRegion);
        closeButton.add(new VisLabel(LOCALE_SERVICE.get("close"), DEFAULT_LABEL_STYLE));
        VisTable joinAndCloseTable = new VisTable();

        SoundImageButton joinButton = UIUtils.getSoundImageButtonWithoutChecked("green_button", UIUtils::getTextureRegion);
        joinButton.add(new VisLabel(LOCALE_SERVICE.get("join"), DEFAULT_LABEL_STYLE));
        joinButton.getStyle().up = joinButton.getStyle().over;
        joinButton.addListener(new ChangeListener() {

            @Override
            public void changed(ChangeEvent event, Actor actor) {
                setCanClose(false);
                passcodeDialog.fadeOut();
                loadingModal.setVisible(true);
                NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getChannelJoinRequestMessage(channelId, passwordField.getText()));
            }
        });

        // Re-checked on every typed character, so Join follows the validity of the current text.
        passwordField.setTextFieldListener((textField, typedChar) -> {

            if (passwordField.isInputValid()) {
                joinButton.setDisabled(false);
            } else {
                joinButton.setDisabled(true);
            }
        });

        closeButton.addListener(new ChangeListener() {

            @Override
            public void changed(ChangeEvent event, Actor actor) {
                passcodeDialog.fadeOut();
            }
        });

        joinAndCloseTable.add(joinButton);
        joinAndCloseTable.add().width(2);
        joinAndCloseTable.add(closeButton);
        joinButton.setDisabled(true);

        // Join's up was already set to over above, so after this swap both up and over hold the
        // original over drawable.
        Drawable up = joinButton.getStyle().up;
        joinButton.getStyle().up = joinButton.getStyle().over;
        joinButton.getStyle().over = up;

        root.add().height(6).row();
        root.add(nameAndPassCodeTable).expand().top().pad(4).row();
        root.add().height(6).row();
        root.add(joinAndCloseTable).expand().bottom().padBottom(8).row();

        passcodeDialog.add(root);
        passcodeDialog.pack();
        return passcodeDialog.fadeIn();
    }

    /**
     * The icon is the table's background, sized by the cell that holds the table.
     */
    private VisTable getLockTable() {
        VisTable lockTable = new VisTable();
        lockTable.setBackground(getTexture("channel_list_label_private_icon"));
        return lockTable;
    }

    /**
     * In this view the lock icon marks GLOBAL_PERMANENT channels, not passcode channels. Show-tab
     * edits go into the shared list and wait for apply, while show-on-global is sent to the config
     * service at once. Every row adds its own listener to the current applyButton.
     */
    private JoinedChannelTable createJoinedChannelTable(Set<CheckBox> showTabButtons, List<Long> selectedShownTabs, ConfigurableChatChannel channel) {

        ChatChannel channelData = channel.getChatChannel();
        CheckBox showOnGlobalButton = new CheckBox(LOCALE_SERVICE.get("show_on_global"), CHECK_BOX_STYLE);
        CheckBox showTabButton = new CheckBox(LOCALE_SERVICE.get("show_tab"), CHECK_BOX_STYLE);
        JoinedChannelTable joinedChannelTable = new JoinedChannelTable(channelData.getId());
        joinedChannelTable.setBackground(getTexture("channel_list_label"));
        VisTable contentTable = new VisTable();
        VisTable nameAndLockTable = new VisTable();
        VisTable nameTable = new VisTable();
        nameTable.add(new VisLabel(channelData.getName(), DEFAULT_LABEL_STYLE)).padLeft(32);
        nameAndLockTable.add(nameTable).width(178).expandX().center();

        if (channel.getChannelLifeTime() == ChannelLifetime.GLOBAL_PERMANENT) {
            nameAndLockTable.add(getLockTable()).expandX().width(12).right().padTop(12);
        } else {
            nameAndLockTable.add().expandX().width(12).right().padTop(12);
        }

        VisTable showOnAllAndTabTable = new VisTable();
        VisTable infoAndLeaveTable = new VisTable();
        SoundImageButton channelInfoButton = UIUtils.getSoundImageButtonWithoutChecked("channel_list_info_icon", ChannelConfigDialog::getTexture);
        // Disabled buttons reuse the down drawable, so they look pressed rather than greyed out.
        channelInfoButton.getStyle().disabled = channelInfoButton.getStyle().down;
        SoundImageButton channelLeaveButton = UIUtils.getSoundImageButtonWithoutChecked("kick_button", UIUtils::getTextureRegion);
        channelLeaveButton.getStyle().disabled = channelLeaveButton.getStyle().down;
        joinedChannelTable.showOnGlobal = chatConfigService.showOnGlobal(joinedChannelTable.id);
        joinedChannelTable.showTab = getChatConfig().getSelectedTabs().contains(joinedChannelTable.id);

        showOnAllAndTabTable.add(showOnGlobalButton).expandX().center();
        showOnAllAndTabTable.add().width(4);
        showOnAllAndTabTable.add(showTabButton).expandX().center();
        showOnAllAndTabTable.add().width(4);
        showOnAllAndTabTable.add(channelInfoButton).expandX().right().padRight(20);

        infoAndLeaveTable.add(channelLeaveButton).expandY().top().row();
        infoAndLeaveTable.add().height(4).row();

        // System channels allow neither info nor leaving; crew channels still allow info but not
        // leaving.
        if (channel.getSystem()) {
            channelInfoButton.setDisabled(true);
            channelLeaveButton.setDisabled(true);
        }

        if (channel.getChatChannel().getChannelCategory() == NetworkMessage.ChannelCategory.CC_CREW) {
            channelLeaveButton.setDisabled(true);
        }

        if (joinedChannelTable.id == chatConfigService.getGlobalChannelId()) {
            showOnGlobalButton.remove();
            showTabButton.remove();
        } else {
            // The initial states are set before the listeners are attached, so restoring them does
            // not add ids or write config.
            showTabButton.setChecked(joinedChannelTable.showTab);
            showOnGlobalButton.setChecked(joinedChannelTable.showOnGlobal);

            showTabButton.addListener(new ChangeListener() {

                @Override
                public void changed(ChangeEvent event, Actor actor) {

                    if (showTabButton.isChecked()) {
                        selectedShownTabs.add(channelData.getId());
                    } else {
                        // getId() returns a long, so this call resolves to remove(Object) and
                        // removes the id by value, not by index.
                        selectedShownTabs.remove(channelData.getId());
                    }
                }
            });

            showOnGlobalButton.addListener(new ChangeListener() {

                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    boolean checked = showOnGlobalButton.isChecked();
                    chatConfigService.updateShowOnGlobal(joinedChannelTable.id, checked);
                }
            });

            showTabButtons.add(showTabButton);
        }

        // Rebuilds the member rows from this channel's data, then opens the info window. The map
        // is cleared first, and rows are collected into a separate map, so a duplicate member id
        // throws with selectedChannelMembers left empty rather than half filled.
        channelInfoButton.addListener(new ChangeListener() {

            @Override
            public void changed(ChangeEvent event, Actor actor) {

                selectedChannelMembers.clear();
                Map<Long, MemberTable> collect = new HashMap<>();

                for (NetworkMessage.ChannelMember member : channel.getMembersList()) {

                    if (collect.put(member.getId(), new MemberTable(channel.getChatChannel().getId(), channel.getAdminId(), member)) != null) {
                        throw new IllegalStateException("Duplicate key");
                    }
                }

                selectedChannelMembers.putAll(collect);

                getStage().addActor(createChannelInfoWindow(channel.getChatChannel(), channel.getChatChannel().getChannelCategory(), channel.getAdminId()));
            }
        });

        channelLeaveButton.addListener(new ChangeListener() {

            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // Confirming sends the leave request; its reply goes to handleChannelLeaveSuccess,
                // which refreshes the view.
                PBOYesNoDialog leaveChannelQuestion = new PBOYesNoDialog(LOCALE_SERVICE.get("leave_channel"),
                        LOCALE_SERVICE.get("leave_channel_text", channel.getChatChannel().getName()),
                        () -> NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getChannelLeaveRequestMessage(channel.getChatChannel().getId())));
                root.getStage().addActor(leaveChannelQuestion.fadeIn());
            }
        });

        // Each listed row adds this same listener, so one click runs it once per row, and each run
        // stores the same list. If the search filter hides every row, the button gets no listener
        // and the click does nothing.
        applyButton.addListener(new ChangeListener() {

            @Override
            public void changed(ChangeEvent event, Actor actor) {

                // An empty list is never stored: unchecking every show-tab box only shows the
                // need_minimum_1_channel notification.
                if (!selectedShownTabs.isEmpty()) {
                    chatConfigService.updateSelectedTabs(new ArrayList<>(selectedShownTabs));
                    updatedTabsConsumer.accept(getChatConfig().getSelectedTabs());
                } else {
                    ClientModule.getClientNotificationService().showChatNotification(LOCALE_SERVICE.get("need_minimum_1_channel"));
                }
            }
        });

        VisTable nameAndDataTable = new VisTable();
        nameAndDataTable.add(nameAndLockTable).expand().width(208 - 18).padBottom(10).center();
        nameAndDataTable.add(infoAndLeaveTable).expand().width(18 - 4).right().padRight(4).top().padTop(2);
        contentTable.add(nameAndDataTable).expand().height(35).fill().top().padTop(2).row();
        contentTable.add(showOnAllAndTabTable).padBottom(10).expand().fill().top();
        joinedChannelTable.add(contentTable).expand().fill();
        return joinedChannelTable;
    }

    private ChatConfigService.ChatConfig getChatConfig() {
        return chatConfigService.getChatConfig();
    }

    /**
     * Member rows come from selectedChannelMembers, a HashMap, so their order is not the server's
     * order. Delete is enabled only for the channel admin on a channel that is not a crew channel.
     * The closing action sets channelInfoDialog back to null, so close() falls through to this
     * window again.
     */
    private PBOWindow createChannelInfoWindow(ChatChannel chatChannel, ChannelCategory channelCategory, long adminId) {

        channelInfoDialog = createPboWindowWithoutTitle("channel_player_list_back");
        RectangularGridGroup gridGroup = new RectangularGridGroup(186, 17, 4);
        VisScrollPane scrollPane = UIUtils.getBasicScrollPane(gridGroup);

        for (MemberTable value : selectedChannelMembers.values()) {
            gridGroup.addActor(value);
        }

        VisTable root = new VisTable();
        VisTable informationAndDeleteTable = new VisTable();
        VisTable informationTable = new VisTable();
        VisTable deleteButtonTable = new VisTable();

        SoundImageButton deleteButton = UIUtils.getSoundImageButtonWithoutChecked("red_button", UIUtils::getTextureRegion);
        deleteButton.add(new VisLabel(DOUBLE_SPACE + LOCALE_SERVICE.get("delete_channel") + DOUBLE_SPACE, DEFAULT_LABEL_STYLE));
        SoundImageButton closeButton = UIUtils.getSoundImageButtonWithoutChecked("red_button", UIUtils::getTextureRegion);
        closeButton.add(new VisLabel(LOCALE_SERVICE.get("close"), DEFAULT_LABEL_STYLE));

        deleteButtonTable.add(closeButton);
        deleteButtonTable.add(deleteButton);

        // For example, an admin viewing their own crew channel still gets a disabled delete
        // button.
        if (channelCategory == ChannelCategory.CC_CREW || player.getDatabaseId() != adminId) {
            deleteButton.setDisabled(true);
        }

        deleteButton.addListener(new ChangeListener() {

            @Override
            public void changed(ChangeEvent event, Actor actor) {
                deleteChannelDialog = new PBOYesNoDialog(LOCALE_SERVICE.get("delete_channel"),
                        LOCALE_SERVICE.get("delete_channel_text", chatChannel.getName()),
                        () -> {
                            // The info window, this window and every member row are locked before
                            // the delete request is sent.
                            disableMainWindowAndMemberWindow();
                            NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getChannelDeleteMessage(chatChannel.getId()));
                        });
                getStage().addActor(deleteChannelDialog.fadeIn());
            }
        });

        closeButton.addListener(new ChangeListener() {

            @Override
            public void changed(ChangeEvent event, Actor actor) {
                channelInfoDialog.close();
            }
        });

        informationAndDeleteTable.add(informationTable).expand().right().bottom();
        informationAndDeleteTable.add(deleteButtonTable).expand().left().bottom().padBottom(8);
        root.add(scrollPane).expand().height(225).width(210).padLeft(4).top().row();
        root.add(informationAndDeleteTable).height(26).expand().bottom();
        channelInfoDialog.add(root).expand().top().padTop(10);
        channelInfoDialog.addClosingAction(() -> channelInfoDialog = null);
        channelInfoDialog.pack();
        return channelInfoDialog;
    }

    /**
     * Needs channelInfoDialog to be non-null. It is called only from the info window's delete
     * button and from member rows, which exist only while that window is open.
     */
    private void disableMainWindowAndMemberWindow() {
        channelInfoDialog.setCanClose(false);
        setCanClose(false);
        disableAllMemberActions();
    }

    /**
     * Used for the create, passcode and info windows: no title and no cancel button, closable with
     * Escape, and the given background.
     */
    private PBOWindow createPboWindowWithoutTitle(String background) {

        PBOWindow channelInfoWindow = new PBOWindow();
        channelInfoWindow.getTitleLabel().setVisible(false);
        channelInfoWindow.getCancelButton().setVisible(false);
        channelInfoWindow.setUpBasicStyle(getTexture(background));
        channelInfoWindow.closeOnEscape();
        channelInfoWindow.padTop(10);
        return channelInfoWindow;
    }

    /**
     * Handles the joined-channel reply. The view is rebuilt unfiltered, the tabs are re-enabled,
     * search is rebound to this data, and the loading lock is lifted.
     */
    void updateView(JoinedChannelDataMessage message) {
        showJoinedChannelView("", message);
        enableCategories();
        this.currentViewSearchTextConsumer = (s) -> showJoinedChannelView(s, message);
        hideMainLoadingModal();
    }

    /**
     * Handles the non-joined-channel reply, the same way as the joined overload but for the join
     * and create tab.
     */
    void updateView(NonJoinedChannelDataMessage message) {
        showNonJoinedChannelView("", message);
        enableCategories();
        this.currentViewSearchTextConsumer = (s) -> showNonJoinedChannelView(s, message);
        hideMainLoadingModal();
    }

    private void disableCategories() {

        for (int i = 0; i < tabButtonGroup.getButtons().size; i++) {
            VisImageButton visImageButton = tabButtonGroup.getButtons().get(i);
            visImageButton.setDisabled(true);
        }
    }

    private void enableCategories() {

        for (int i = 0; i < tabButtonGroup.getButtons().size; i++) {
            VisImageButton visImageButton = tabButtonGroup.getButtons().get(i);
            visImageButton.setDisabled(false);
        }
    }

    /**
     * Always paired with showMainLoadingModal: while the overlay is visible, this window cannot be
     * closed.
     */
    private void hideMainLoadingModal() {
        loadingModal.setVisible(false);
        setCanClose(true);
    }

    private void showMainLoadingModal() {
        loadingModal.setVisible(true);
        setCanClose(false);
    }

    /**
     * Lifts the loading lock, then fires the checked tab's change event. That event re-sends the
     * view request and shows the modal again until the fresh data arrives through updateView.
     * getChecked() is never null because the group always keeps one tab checked.
     */
    void forceUpdateCurrentView() {

        if (loadingModal != null) {
            loadingModal.setVisible(false);
            setCanClose(true);
        }

        tabButtonGroup.getChecked().fire(new ChangeListener.ChangeEvent());
    }

    /**
     * Runs as the create dialog's closing action and can also be called from outside. The null
     * check makes a second call harmless, and closing is re-enabled in either case.
     */
    void removeChannelCreateDialog() {

        if (createChannelDialog != null) {
            createChannelDialog.remove();
            createChannelDialog = null;
        }

        setCanClose(true);
    }

    void handleChannelMuteSuccess(ChatActionSuccessMessage message) {
        setMuteAndRebuild(message, true);
    }

    void handleChannelUnMuteSuccess(ChatActionSuccessMessage message) {
        setMuteAndRebuild(message, false);
    }

    /**
     * Needs the info window open and the actioned member present in selectedChannelMembers. The
     * row is rebuilt so its icon and tooltip switch between mute and unmute.
     */
    private void setMuteAndRebuild(ChatActionSuccessMessage message, boolean muted) {
        channelInfoDialog.setCanClose(true);
        setCanClose(true);
        enableAllMemberActions();
        // The id comes as an int and the members are keyed by long: widened, or the lookup misses.
        selectedChannelMembers.get((long) message.getActionedMemberId()).muted = muted;
        selectedChannelMembers.get((long) message.getActionedMemberId()).rebuild();
    }

    void handleChannelKickSuccess(ChatActionSuccessMessage message) {
        channelInfoDialog.setCanClose(true);
        setCanClose(true);
        enableAllMemberActions();
        // The row is removed from its grid first and then from the map, so no later reply or
        // enable call reaches the kicked member.
        selectedChannelMembers.get((long) message.getActionedMemberId()).remove();
        selectedChannelMembers.remove((long) message.getActionedMemberId());
    }

    void handleMemberActionFailure() {
        removeChannelMemberDialog();
    }

    /**
     * Closing the info window runs its closing action, which sets channelInfoDialog to null.
     */
    void removeChannelMemberDialog() {
        setCanClose(true);
        channelInfoDialog.setCanClose(true);
        channelInfoDialog.close();
    }

    /**
     * Success and failure are handled alike: both unlock the window and re-request the current
     * tab's data.
     */
    void handleChannelJoinSuccessMessage() {
        setCanClose(true);
        forceUpdateCurrentView();
    }

    void handleChannelJoinFailureMessage() {
        setCanClose(true);
        forceUpdateCurrentView();
    }

    void handleChannelLeaveSuccess() {
        setCanClose(true);
        forceUpdateCurrentView();
    }

    private void disableAllMemberActions() {

        for (MemberTable value : selectedChannelMembers.values()) {
            value.disable();
        }
    }

    /**
     * enable() turns the buttons back on only for the admin's rows of other members, so the
     * admin's own row and every non-admin row stay disabled.
     */
    private void enableAllMemberActions() {

        for (MemberTable value : selectedChannelMembers.values()) {
            value.enable();
        }
    }

    /**
     * A select box item: the select box displays it through toString(), and channelLifetime is the
     * value sent with the create request.
     */
    private static class ChannelLifeTimeType {

        private final String text;
        private final ChannelLifetime channelLifetime;

        private ChannelLifeTimeType(String text, ChannelLifetime channelLifetime) {
            this.text = text;
            this.channelLifetime = channelLifetime;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * One row in the info window. showAdminPanel is fixed at construction, while muted changes
     * only through setMuteAndRebuild. The buttons are placed in the layout only for the admin, but
     * their listeners are attached for every row.
     */
    private class MemberTable extends VisTable {

        private final long channelId;
        private final long memberId;
        private final String username;
        private boolean muted;
        private final boolean showAdminPanel;
        private SoundImageButton kickButton;
        private SoundImageButton muteUnMuteButton;

        MemberTable(long channelId, long channelAdminId, ChannelMember channelMember) {
            this.channelId = channelId;
            this.memberId = channelMember.getId();
            this.username = channelMember.getUsername();
            this.muted = channelMember.getMuted();
            this.showAdminPanel = channelAdminId == player.getDatabaseId();
            setBackground(getTexture("channel_player_list_back"));
            buildTable();
        }

        private void buildTable() {

            VisTable infoTable = new VisTable();
            infoTable.add(new VisLabel(username, DEFAULT_LABEL_STYLE)).expandX().left().padLeft(2);

            // A muted member gets the unmute button and an unmuted member gets the mute button.
            if (muted) {
                muteUnMuteButton = UIUtils.getSoundImageButtonWithoutChecked("channel_player_unmute_button", ChannelConfigDialog::getTexture);
            } else {
                muteUnMuteButton = UIUtils.getSoundImageButtonWithoutChecked("channel_player_mute_button", ChannelConfigDialog::getTexture);
            }

            muteUnMuteButton.getStyle().disabled = muteUnMuteButton.getStyle().down;
            kickButton = UIUtils.getSoundImageButtonWithoutChecked("kick_button", UIUtils::getTextureRegion);
            kickButton.getStyle().disabled = kickButton.getStyle().down;
            VisTable buttonTable = new VisTable();

            if (showAdminPanel) {
                buttonTable.add(muteUnMuteButton);
                buttonTable.add().width(4);
                buttonTable.add(kickButton);

                // The admin's own row: both buttons are disabled, and a mute tooltip is added only
                // while the admin is not muted.
                if (memberId == player.getDatabaseId()) {
                    kickButton.setDisabled(true);
                    muteUnMuteButton.setDisabled(true);
                    PBOTooltip kickToolTip = UIUtils.getInformationToolTip(LOCALE_SERVICE.get("kick_button_disabled"));
                    kickToolTip.setTarget(kickButton);

                    if (!muted) {
                        PBOTooltip muteUnmuteToolTip = UIUtils.getInformationToolTip(LOCALE_SERVICE.get("mute_button_disabled"));
                        muteUnmuteToolTip.setTarget(muteUnMuteButton);
                    }

                } else {
                    PBOTooltip kickToolTip = UIUtils.getInformationToolTip(LOCALE_SERVICE.get("kick_button", username));
                    kickToolTip.setTarget(kickButton);

                    PBOTooltip muteUnmuteToolTip;

                    if (muted) {
                        muteUnmuteToolTip = UIUtils.getInformationToolTip(LOCALE_SERVICE.get("un_mute_button", username));
                    } else {
                        muteUnmuteToolTip = UIUtils.getInformationToolTip(LOCALE_SERVICE.get("mute_button", username));
                    }

                    muteUnmuteToolTip.setTarget(muteUnMuteButton);
                }
            }

            muteUnMuteButton.addListener(new ChangeListener() {

                @Override
                public void changed(ChangeEvent event, Actor actor) {

                    // Reads muted at click time, so the button asks to mute or unmute according to
                    // the row's current state.
                    if (!muted) {
                        PBOYesNoDialog pboYesNoDialog = new PBOYesNoDialog(
                                LOCALE_SERVICE.get("mute_confirm", username),
                                LOCALE_SERVICE.get("mute_question", username),
                                () -> {
                                    disableMainWindowAndMemberWindow();
                                    NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getChannelMuteActionMessage(channelId, memberId));
                                });
                        getStage().addActor(pboYesNoDialog.fadeIn());
                    } else {
                        PBOYesNoDialog pboYesNoDialog = new PBOYesNoDialog(
                                LOCALE_SERVICE.get("un_mute_confirm", username),
                                LOCALE_SERVICE.get("un_mute_question", username),
                                () -> {
                                    disableMainWindowAndMemberWindow();
                                    NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getChannelUnMuteActionMessage(channelId, memberId));
                                });
                        getStage().addActor(pboYesNoDialog.fadeIn());
                    }
                }
            });

            kickButton.addListener(new ChangeListener() {

                @Override
                public void changed(ChangeEvent event, Actor actor) {

                    PBOYesNoDialog kickQuestion = new PBOYesNoDialog(
                            LOCALE_SERVICE.get("kick_title", username),
                            LOCALE_SERVICE.get("kick_text", username),
                            () -> {
                                disableMainWindowAndMemberWindow();
                                NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getChannelKickActionMessage(channelId, memberId));
                            });
                    getStage().addActor(kickQuestion.fadeIn());
                }
            });

            padBottom(2);
            padLeft(2);
            add(infoTable).expandX().left().padLeft(1).padBottom(2);
            add(buttonTable).expandX().right().padRight(4).padBottom(2);
        }

        /**
         * clear() drops the old buttons, and buildTable assigns new ones to the fields, so later
         * disable and enable calls act on the buttons that are actually shown.
         */
        private void rebuild() {
            clear();
            buildTable();
        }

        public void disable() {
            muteUnMuteButton.setDisabled(true);
            kickButton.setDisabled(true);
        }

        void enable() {

            if (memberId != player.getDatabaseId() && showAdminPanel) {
                muteUnMuteButton.setDisabled(false);
                kickButton.setDisabled(false);
            }
        }
    }

    /**
     * A grid row that records the channel id together with the show-on-global and show-tab flags
     * read when the row was built.
     */
    private class JoinedChannelTable extends VisTable {
        private final long id;
        private boolean showOnGlobal;
        private boolean showTab;

        JoinedChannelTable(long id) {
            this.id = id;
        }
    }

    /**
     * Each reason names the locale key for its tooltip. The params filled in by
     * canNotCreateChannels follow the order required, then current.
     */
    private enum CreateDisabledReason {
        NOT_ENOUGH_BADGES("create_not_enough_badges"),
        NOT_ENOUGH_CASH("create_not_enough_cash"),
        CREATE_LIMIT_REACHED("create_channel_create_limit"),
        JOIN_LIMIT_REACHED("create_channel_join_limit");

        private final String key;

        CreateDisabledReason(String key) {
            this.key = key;
        }
    }

    private class CreateButtonDisableViolation {
        private final CreateDisabledReason createDisabledReason;
        private final Object[] params;

        private CreateButtonDisableViolation(CreateDisabledReason createDisabledReason, Object... params) {
            this.createDisabledReason = createDisabledReason;
            this.params = params;
        }

        /**
         * The message is formatted when asked for, for example NOT_ENOUGH_BADGES with {5, 3}
         * becomes create_not_enough_badges filled with 5 and 3.
         */
        String getMessageToDisplay() {
            return LOCALE_SERVICE.get(createDisabledReason.key, params);
        }

    }

    /**
     * Static so it can be passed as a method reference to UIUtils button factories that look
     * textures up by name.
     */
    public static TextureRegionDrawable getTexture(String path) {
        return UIUtils.getTextureRegion(path);
    }
}
