/*
 * Builds and runs a modal donor-shop window from the server's init message: its items are split
 * into six category tabs, each tab fills a scrolling grid of item buttons, and picking an item
 * shows a preview on the left panel with a quantity and buy form below it. The preview is driven
 * by the shared fields idleSprite, sprites and spriteRowIndex, which the window's act method
 * cycles about once per second so that figures turn through the four rows of their sheets. Buying
 * sends a request and locks every tracked button and the close action until
 * handleItemPurchaseRequestResponseMessage runs, while showUpdatedTokens and
 * handleDonatorItemStockUpdateMessage apply later server updates to the token and stock labels.
 * Per-category checksums kept in Preferences decide which tab labels pulse as new until that tab
 * is opened. Textures loaded for previews are cached by path and disposed when the window closes.
 */
package com.jalvera.game.client.ui.dialogs.shop;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.IntMap;
import com.kotcrab.vis.ui.util.dialog.OptionDialogListener;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisScrollPane;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisWindow;
import com.jalvera.common.data.DonatorShopItemType;
import com.jalvera.common.data.ItemData;
import com.jalvera.common.data.MountData;
import com.jalvera.common.data.PaperDollType;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage;
import com.jalvera.game.client.assets.data.ItemDataWrapper;
import com.jalvera.game.client.assets.data.MountDataWrapper;
import com.jalvera.game.client.assets.data.SpriteItemData;
import com.jalvera.game.client.assets.loader.AssetLoader;
import com.jalvera.game.client.entity.player.Gender;
import com.jalvera.game.client.entity.player.OurPlayer;
import com.jalvera.game.client.entity.player.animation.MountedNetworkPlayerAnimation;
import com.jalvera.game.client.entity.player.sprite.StaticSpriteInfo;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.map.MapManager;
import com.jalvera.game.client.network.NetworkService;
import com.jalvera.game.client.network.message.MessageFactory;
import com.jalvera.game.client.ui.dialogs.DialogColors;
import com.jalvera.game.client.ui.dialogs.ItemUIUtils;
import com.jalvera.game.client.ui.dialogs.LocaleService;
import com.jalvera.game.client.ui.dialogs.PBOWindow;
import com.jalvera.game.client.ui.dialogs.RectangularGridGroup;
import com.jalvera.game.client.ui.dialogs.UIUtils;
import com.jalvera.game.client.ui.dialogs.account.SpriteSelectionDialog;
import com.jalvera.game.client.ui.dialogs.hud.Toaster;
import com.jalvera.game.client.ui.dialogs.mood.MoodDataWrapper;
import com.jalvera.game.client.ui.dialogs.mood.MoodPackData;
import com.jalvera.game.client.ui.dialogs.mood.MoodSelectorDialogKt;
import com.jalvera.game.client.ui.dialogs.speech.PBOYesNoDialog;
import com.jalvera.game.client.ui.screens.MainGameScreen;
import com.jalvera.game.client.ui.widget.AnimatedImage;
import com.jalvera.game.client.util.FontManager;
import com.jalvera.game.client.util.V2UI;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class DonatorShop {
    /**
     * Eye sprite id paired with a default base skin whenever the preview cannot reuse the player's
     * own look.
     */
    private static final int DEFAULT_EYE_ID = 13;
    /**
     * Preferences file holding one checksum per category, under keys made of CHECKSUM_PREFIX plus
     * the enum name, for example category_checksum_MOUNT.
     */
    private static final String PREF_NAME = "donator_shop_checksums";
    private static final String CHECKSUM_PREFIX = "category_checksum_";
    /**
     * Static lookups shared by every shop instance, fetched once when the class is first used.
     */
    private static final NetworkService NETWORK_SERVICE = ClientModule.getInstance(NetworkService.class);
    private static final MessageFactory MESSAGE_FACTORY = ClientModule.getInstance(MessageFactory.class);
    private static final AssetLoader ASSET_LOADER = ClientModule.getInjector().getMainAssetLoader();
    private static final ItemDataWrapper ITEM_DATA_WRAPPER = ASSET_LOADER.get("assets/data/items.csv",
            ItemDataWrapper.class);
    private static final MoodDataWrapper MOOD_CONFIG_DATA = ASSET_LOADER.get("assets/ui/mood/mood_data.csv", MoodDataWrapper.class);
    private static final LocaleService LOCALE_SERVICE = LocaleService.of("donator_shop");
    private static final TextureAtlas ITEM_ATLAS = ASSET_LOADER.get("assets/ui/item/item_pack.atlas",
            TextureAtlas.class);

    private static final TextureAtlas DONATOR_ATLAS = ASSET_LOADER.get("assets/ui/item/donator_pack.atlas", TextureAtlas.class);
    private static final TextureAtlas UI_ATLAS = ASSET_LOADER.get("assets/ui/ui.atlas", TextureAtlas.class);
    /**
     * Static and shared by all instances: maps an item id to the frame data of an icon drawn as an
     * animation. Each constructor fills it again, rewriting the same keys.
     */
    private static final IntMap<AnimatedImageData> ANIMATED_ICONS = new IntMap<>(16);
    private static final String SPRITE_FOLDER = "assets/ui/sprite/paperdolls/";
    /**
     * Base path for mount sheets; the code below reads its mount_back, mount_front, paperdoll and
     * base subfolders.
     */
    public static final String MOUNTS_FOLDER = "assets/ui/sprite/mounts/";
    /**
     * Created by initStyles in the constructor and used by the description label that is built
     * when an item is picked.
     */
    private Label.LabelStyle descriptonLabelStyle;
    /**
     * Stock labels keyed by item id, so that stock updates from the server can rewrite the label
     * on screen. Building a tab again replaces the entry for each limited item.
     */
    private final IntMap<VisLabel> limitedStockLabels = new IntMap<>();
    private final NetworkMessage.DonatorShopInitMessage donatorShopInitMessage;
    /**
     * Keeps the tab buttons mutually exclusive, so only one category is checked at a time.
     */
    private final ButtonGroup<VisImageButton> categoryButtonGroup;
    private final Map<DonatorShopItemType, VisImageButton> categoryButtons = new HashMap<>();
    private final Map<DonatorShopItemType, VisLabel> categoryLabels = new HashMap<>();
    /**
     * Per category, whether its tab label should pulse. checkForNewItems fills it before any tab
     * button exists, and it is set to false when the tab is opened.
     */
    private final Map<DonatorShopItemType, Boolean> categoriesWithNewItems = new HashMap<>();
    /**
     * Textures this shop loaded, keyed by file path. The window owns them and disposes each one in
     * close, so entries must not be disposed anywhere else.
     */
    private final Map<String, Texture> textures = new HashMap<>();
    /**
     * Every button that is locked while a purchase is pending: the tabs, the item buttons, and the
     * quantity and buy buttons of each description form built.
     */
    private final Set<VisImageButton> buttonSet;
    /**
     * Item buttons of the tab now shown; the set is cleared whenever the grid is rebuilt.
     */
    private final Set<VisImageButton> itemButtonSet;
    /**
     * Preview area. It holds a dressed sprite, an item icon or a cycling mood pack, depending on
     * the last item picked.
     */
    private final VisTable playerPanel;
    private final VisTable itemTable;
    private final VisTable descriptionTable;
    private VisLabel donatorTokenLabel;
    /**
     * Window whose close and act methods are overridden in the constructor.
     */
    private final PBOWindow container;
    /**
     * Sheet row used for preview frames. The window's act cycles it, and it is reset to 0 whenever
     * a new preview is built.
     */
    private int spriteRowIndex = 0;
    /**
     * Sheet column used for preview frames; it stays 1 here.
     */
    private int spriteColumnIndex = 1;
    /**
     * Base look and mount state of the current preview. When this and sprites are null, no sprite
     * preview is active and the timed refresh does nothing.
     */
    private StaticSpriteInfo idleSprite;
    /**
     * Paper dolls of the current preview, one per type, sorted so that they stack in type order.
     */
    private Array<SpriteItemData> sprites;
    private final Stage stage;
    private final Preferences preferences;
    private final OurPlayer ourPlayer;
    /**
     * Chosen quantity for the item in the description panel. It is reset to 0 on each selection
     * and read by the plus, minus and buy listeners.
     */
    private final AtomicInteger quantity;

    /**
     * Order matters here. Preferences and checkForNewItems must run before buildContainer, because
     * tab buttons read categoriesWithNewItems when they are created. itemTable, descriptionTable
     * and the label style must exist before the build, because building the centre table fills
     * itemTable at once.
     */
    public DonatorShop(NetworkMessage.DonatorShopInitMessage donatorShopInitMessage, MapManager mapManager, OurPlayer ourPlayer, Stage stage) {
        this.donatorShopInitMessage = donatorShopInitMessage;
        this.ourPlayer = ourPlayer;
        this.categoryButtonGroup = new ButtonGroup<>();
        this.buttonSet = new HashSet<>();
        this.itemButtonSet = new HashSet<>();
        this.playerPanel = new VisTable();
        this.stage = stage;
        this.preferences = Gdx.app.getPreferences(PREF_NAME);
        addAnimatedIcons();
        checkForNewItems();

        container = new PBOWindow(mapManager) {
            // Seconds since the preview cycle began; reset once it passes 4.
            float deltaTime = 0;

            @Override
            public void close() {
                // While a purchase is pending, the buy handler sets canClose to false, so the
                // window stays open and its textures stay alive. Textures are disposed only after
                // a close that goes through.
                if (isCanClose()) {
                    super.close();
                    for (Texture texture : textures.values()) {
                        texture.dispose();
                    }
                }
            }

            @Override
            public void act(float delta) {
                super.act(delta);
                deltaTime += delta;
                // Traced over time: after 1 s the row is 1, after 2 s it is 3, after 3 s it is 2,
                // and past 4 s it is 0 and the timer resets. The panel is rebuilt on every act
                // call inside each window. A call that lands exactly on 1, 2, 3 or 4 leaves the
                // row as it was.
                if (deltaTime > 1 && deltaTime < 2) {
                    spriteRowIndex = 1;
                    refreshSpriteTable();
                } else if (deltaTime > 2 && deltaTime < 3) {
                    spriteRowIndex = 3;
                    refreshSpriteTable();
                } else if (deltaTime > 3 && deltaTime < 4) {
                    spriteRowIndex = 2;
                    refreshSpriteTable();
                } else if (deltaTime > 4) {
                    spriteRowIndex = 0;
                    deltaTime = 0;
                    refreshSpriteTable();
                }
            }
        };
        // The style and tables are created here, after the window, and before the layout and build
        // calls that read them.
        initStyles();
        quantity = new AtomicInteger();
        itemTable = new VisTable();
        descriptionTable = new VisTable();
        layoutContainer();
        buildContainer();
        // Packs after both tables are filled, so the window sizes itself to its content before it
        // fades in.
        container.pack();
        container.closeOnEscape();
        stage.addActor(container.fadeIn());
    }

    /**
     * Frame data per item id for icons drawn animated. An item listed here is animated only if the
     * donor atlas also has a region under its name.
     */
    private void addAnimatedIcons() {
        ANIMATED_ICONS.put(3101, new AnimatedImageData(9, 0.1f));
        ANIMATED_ICONS.put(3102, new AnimatedImageData(9, 0.1f));
        ANIMATED_ICONS.put(3103, new AnimatedImageData(9, 0.1f));
        ANIMATED_ICONS.put(3393, new AnimatedImageData(7, 0.1f));
        ANIMATED_ICONS.put(3604, new AnimatedImageData(6, 0.15f));
        ANIMATED_ICONS.put(3605, new AnimatedImageData(6, 0.15f));
        ANIMATED_ICONS.put(3743, new AnimatedImageData(8, 0.15f));
        ANIMATED_ICONS.put(4053, new AnimatedImageData(6, 0.15f));

        ANIMATED_ICONS.put(4376, new AnimatedImageData(8, 0.15f));
        ANIMATED_ICONS.put(4377, new AnimatedImageData(8, 0.15f));
        ANIMATED_ICONS.put(4470, new AnimatedImageData(8, 0.15f));
        ANIMATED_ICONS.put(4726, new AnimatedImageData(8, 0.15f));
        ANIMATED_ICONS.put(4727, new AnimatedImageData(8, 0.15f));
        ANIMATED_ICONS.put(4736, new AnimatedImageData(8, 0.15f));
        ANIMATED_ICONS.put(4737, new AnimatedImageData(8, 0.15f));
    }

    /**
     * Called from act. It skips the rebuild when no sprite preview is set, for example after a tab
     * switch or after clearPlayerPanel.
     */
    private void refreshSpriteTable() {
        if (idleSprite != null && sprites != null) {
            updatePlayerPanel();
        }
    }

    /**
     * Plain white label style for item descriptions, built from the loaded font asset.
     */
    private void initStyles() {
        descriptonLabelStyle = new Label.LabelStyle();
        descriptonLabelStyle.font = ASSET_LOADER.get("assets/ui/font/open_sans.ttf", BitmapFont.class);
        descriptonLabelStyle.fontColor = Color.WHITE;
    }

    /**
     * Columns are added left to right: the token, preview and top-up panel, then the item grid,
     * then the tab bar on the right.
     */
    private void buildContainer() {
        VisTable categoryTable = getNewCategoryTable();
        VisTable centreTable = getCentreTable();
        VisTable leftTable = getPanelAndTopupTable();

        container.add(leftTable).expand().left().width(178).height(429).top().padTop(10);
        container.add(centreTable).width(386).height(429).top().padTop(10);
        container.add(categoryTable).padRight(4).width(86).height(429).top().padLeft(4);

    }

    /**
     * Builds the left column: token count, preview panel, description area and the top-up button.
     * donatorTokenLabel is created here and must exist before showUpdatedTokens is called.
     */
    private VisTable getPanelAndTopupTable() {
        VisTable root = new VisTable();
        playerPanel.setBackground(getRegion("donator_character_frame"));
        VisTable tokenPanel = new VisTable();
        tokenPanel.setBackground(getRegion("donator_gem_back"));
        donatorTokenLabel = UIUtils.getLabel(String.valueOf(ourPlayer.getDonatorTokens()), "assets/ui/font/tc_fonts/tc_default_small.ttf", Color.WHITE);
        tokenPanel.add(donatorTokenLabel).expand().center().left().padLeft(30);
        VisTable upperTable = new VisTable();
        upperTable.add(tokenPanel).expandY().top().row();
        upperTable.add(playerPanel).expandY().top().row();
        upperTable.add(descriptionTable).expandY().top().row();
        root.add(upperTable).expandY().top().padLeft(20).row();
        final VisImageButton topUpButton = UIUtils.getTintedButton(UIUtils.getTextureRegion("donator_topup_button"));
        VisLabel topUpLabel = UIUtils.getLabel(LocaleService.COMMON.get("top_up"), "assets/ui/font/tc_fonts/tc_default_12.ttf", Color.WHITE);
        // The label sits over the button in a stack; making it untouchable lets clicks reach the
        // button underneath.
        topUpLabel.setTouchable(Touchable.disabled);
        Container<VisLabel> labelContainer = new Container<>(topUpLabel);
        VisTable topUpTable = new VisTable();
        topUpTable.stack(topUpButton, labelContainer.center().padLeft(20));
        root.add(topUpTable).bottom().padLeft(20);
        topUpButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // Asks for confirmation first. Only yes opens the donation page in the system
                // browser through Gdx.net; no and cancel do nothing here.
                PBOYesNoDialog yesNoDialog = new PBOYesNoDialog("Donation", LocaleService.COMMON.get("donation_info"), new OptionDialogListener() {
                    @Override
                    public void yes() {
                        Gdx.net.openURI("https://donate.example/");
                    }

                    @Override
                    public void no() {

                    }

                    @Override
                    public void cancel() {

                    }
                });
                // Adds the dialog to the stage the button is on, which is the stage the shop
                // window was added to.
                topUpButton.getStage().addActor(yesNoDialog.fadeIn());
            }
        });
        return root;
    }

    /**
     * Fills itemTable with the general items, so the grid matches the general tab that
     * getCategoryTable checks at start.
     */
    private VisTable getCentreTable() {
        VisTable centreTable = new VisTable();
        updateItemTable(DonatorShopItemType.GENERAL_ITEMS);
        centreTable.add(itemTable).expand().left().width(392).height(464).row();
        return centreTable;
    }


    /**
     * Rebuilds the grid for one category. It keeps only items whose item data has that shop type,
     * in the order the server sent them. It resets the preview, since the old one may belong to
     * another tab. An empty category gives an empty scrolling grid.
     */
    private void updateItemTable(DonatorShopItemType itemType) {
        itemButtonSet.clear();
        RectangularGridGroup gridGroup = new RectangularGridGroup(106, 130, 10);
        for (NetworkMessage.DonatorItem donatorItem : donatorShopInitMessage.getDonatorItemsList()) {
            ItemData item = ITEM_DATA_WRAPPER.getItem(donatorItem.getId());
            if (item.getDonatorShopItemType() == itemType) {
                VisImageButton actor = getDonatorItemImageButton(item.getName(), item.getItemId(), donatorItem.getCost(), itemType, donatorItem);
                gridGroup.addActor(actor);
                // The tooltip appears at once, with no hover delay.
                ItemUIUtils.addItemTooltip(item.getItemId(), actor).setAppearDelayTime(0);
                itemButtonSet.add(actor);
            }
        }
        sprites = null;
        idleSprite = null;

        clearPlayerPanel();
        VisScrollPane scrollPane = UIUtils.getBasicScrollPane(gridGroup);
        itemTable.clear();
        itemTable.add(scrollPane).expand().fill().height(450).top();
        itemTable.pack();
        // Scroll focus moves to the new pane, so the mouse wheel scrolls this grid and not a pane
        // that was replaced.
        stage.setScrollFocus(scrollPane);
    }

    /**
     * Wraps the tab bar with a spacer row 4 high above it.
     */
    private VisTable getNewCategoryTable() {
        final VisTable categoryButtonTable = getCategoryTable();
        VisTable leftTable = new VisTable();
        leftTable.add().height(4).row();
        leftTable.add(categoryButtonTable).expand().center().top().right().height(180).row();
        return leftTable;
    }

    /**
     * Makes six tabs. Each tab's listener stops its glow, saves its checksum, rebuilds the grid
     * and clears the description. The top-to-bottom order on screen comes from the order buttons
     * are added to the group, not the order they are created.
     */
    private VisTable getCategoryTable() {
        final VisTable categoryButtonTable = new VisTable();
        VisImageButton boostButton = getCategoryButton(LocaleService.COMMON.get("ds_boost"), DonatorShopItemType.BOOST_ITEMS);
        VisImageButton customisationButton = getCategoryButton(LocaleService.COMMON.get("ds_customisation"), DonatorShopItemType.CUSTOMISATION);
        VisImageButton pokemonButton = getCategoryButton(LocaleService.COMMON.get("ds_pokemon"), DonatorShopItemType.POKEMON);
        VisImageButton generalItemButton = getCategoryButton(LocaleService.COMMON.get("ds_general"), DonatorShopItemType.GENERAL_ITEMS);
        VisImageButton mountsButton = getCategoryButton(LocaleService.COMMON.get("ds_mounts"), DonatorShopItemType.MOUNT);
        VisImageButton addOnsButton = getCategoryButton(LocaleService.COMMON.get("ds_add_ons"), DonatorShopItemType.ADD_ONS);
        boostButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                clearCategoryGlow(DonatorShopItemType.BOOST_ITEMS);
                updateItemTable(DonatorShopItemType.BOOST_ITEMS);
                descriptionTable.clear();
            }
        });
        customisationButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                clearCategoryGlow(DonatorShopItemType.CUSTOMISATION);
                updateItemTable(DonatorShopItemType.CUSTOMISATION);
                descriptionTable.clear();
            }
        });
        pokemonButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                clearCategoryGlow(DonatorShopItemType.POKEMON);
                updateItemTable(DonatorShopItemType.POKEMON);
                descriptionTable.clear();
            }
        });
        generalItemButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                clearCategoryGlow(DonatorShopItemType.GENERAL_ITEMS);
                updateItemTable(DonatorShopItemType.GENERAL_ITEMS);
                descriptionTable.clear();
            }
        });

        mountsButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                clearCategoryGlow(DonatorShopItemType.MOUNT);
                updateItemTable(DonatorShopItemType.MOUNT);
                descriptionTable.clear();
            }
        });
        addOnsButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                clearCategoryGlow(DonatorShopItemType.ADD_ONS);
                updateItemTable(DonatorShopItemType.ADD_ONS);
                descriptionTable.clear();
            }
        });
        buttonSet.add(boostButton);
        buttonSet.add(customisationButton);
        buttonSet.add(pokemonButton);
        buttonSet.add(generalItemButton);
        buttonSet.add(mountsButton);
        buttonSet.add(addOnsButton);
        // This order is the on-screen order: general first, then boost, customisation, pokemon,
        // mounts and add-ons.
        categoryButtonGroup.add(generalItemButton, boostButton, customisationButton, pokemonButton, mountsButton, addOnsButton);
        for (VisImageButton button : categoryButtonGroup.getButtons()) {
            categoryButtonTable.add(button).expandY().top().row();
            buttonSet.add(button);
        }
        // Hands the tab group to UIUtils with a condition that always holds and a key test that
        // accepts only TAB.
        UIUtils.applyKeyPressListenerOnButtonBar(container, () -> true, keycode -> Input.Keys.TAB == keycode, categoryButtonGroup);
        // The general tab starts selected, matching the grid that getCentreTable builds.
        generalItemButton.setChecked(true);
        return categoryButtonTable;
    }

    /**
     * Runs populateTitleTable first, which sets the top padding to 24. The padTop(50) after it
     * replaces that, so 50 is the value kept.
     */
    public void layoutContainer() {
        populateTitleTable();
        container.setBackground(getRegion("donator_back"));
        container.padTop(50);
        container.centerWindow();
        container.closeOnEscape();
        container.setModal(true);
    }

    /**
     * Puts the localized title and a custom close button in the title bar and removes the window's
     * own cancel button. Closing therefore goes through container.close and its canClose check.
     */
    private void populateTitleTable() {
        final VisTable root = new VisTable();
        root.right();
        final VisTable dataContainer = new VisTable();
        dataContainer.add(UIUtils.getLabel(LOCALE_SERVICE.get("donator_shop"), FontManager.getFont("assets/ui/font/toxigenesis.ttf", 16), DialogColors.INSTANCE.getHEADER())).center();
        final VisTable closeButtonAndIdContainer = new VisTable();
        final VisImageButton closeButton = UIUtils.getImageButtonWithoutChecked("party_close_button");
        closeButton.setStyle(V2UI.INSTANCE.closeButtonStyle());
        closeButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeListener.ChangeEvent event, Actor actor) {
                container.close();
            }
        });
        closeButtonAndIdContainer.add().width(4);
        closeButtonAndIdContainer.add(closeButton).expandX().right();
        root.add().height(10).row();
        root.add(dataContainer).expandX().center().padRight(24);
        root.add(closeButtonAndIdContainer).expandX().right().padRight(12);
        container.getCancelButton().remove();
        container.getTitleTable().add(root).expandX().fillX().center().expandY().center();
        container.padTop(24);
    }

    public VisWindow getContainer() {
        return container;
    }

    /**
     * Looks up regions in the main UI atlas, not in the item or donor atlases.
     */
    private TextureRegionDrawable getRegion(final String regionName) {
        return new TextureRegionDrawable(UI_ATLAS.findRegion(regionName));
    }

    /**
     * Registers the button and its label per category, so clearCategoryGlow can reach the label
     * later. The label pulses only when checkForNewItems has marked the category as new.
     */
    private VisImageButton getCategoryButton(final String name, final DonatorShopItemType itemType) {
        VisImageButton visImageButton = UIUtils.getSoundImageButton("donator_tab");
        final VisLabel label = UIUtils.getLabel(name, FontManager.getFont("assets/ui/font/toxigenesis.ttf", 10), DialogColors.INSTANCE.getTITLE());
        visImageButton.add(label);

        categoryButtons.put(itemType, visImageButton);
        categoryLabels.put(itemType, label);

        Boolean hasNewItems = categoriesWithNewItems.get(itemType);
        // A missing map entry counts as no new items.
        if (hasNewItems != null && hasNewItems) {
            addGlowEffectToLabel(label);
        }

        return visImageButton;
    }

    private VisImageButton.VisImageButtonStyle getImageButtonStyle(final String fileName) {
        return UIUtils.getImageButtonStyleWithCheckedAsHoverButton(fileName);
    }


    /**
     * Builds one grid cell: the cost with a gem icon, the translated name, an icon chosen through
     * a chain of fallbacks, and, for limited items, a ribbon and stock text. The name argument is
     * the item data name used for atlas lookups, while the label shows the translated name.
     */
    VisImageButton getDonatorItemImageButton(final String name, final int itemId, final int cost, final DonatorShopItemType itemType, NetworkMessage.DonatorItem donatorItem) {
        final VisImageButton.VisImageButtonStyle buttonStyle = getImageButtonStyle("donator_item_back");
        final VisImageButton button = new VisImageButton(buttonStyle);
        // The button uses this same style object, so clearing its checked drawable means a
        // selected item draws no checked image.
        buttonStyle.checked = null;
        final VisLabel nameLabel = UIUtils.getLabel(ItemUIUtils.getTranslatedName(itemId), "assets/ui/font/Dosis-Bold.ttf", Color.WHITE);
        nameLabel.setWrap(true);
        final VisLabel costLabel = UIUtils.getLabel(String.valueOf(cost), "assets/ui/font/tc_fonts/tc_default_small.ttf", Color.CYAN);
        nameLabel.setAlignment(Align.center);
        final VisTable nameTable = new VisTable();
        nameTable.add(nameLabel).padBottom(12).height(40).width(100);
        final VisTable detailTable = new VisTable();
        VisImage costIcon = new VisImage(getRegion("donator_gem_cost_icon"));
        VisTable costIconTable = new VisTable();
        costIconTable.add(costIcon);
        costIconTable.add(costLabel).padLeft(4).left();
        detailTable.add(costIconTable).row();
        detailTable.add(nameTable).center().row();
        final VisTable imageTable = new VisTable();

        // Icon lookup order: an animated strip under the item name, then a donor region named by
        // the id as text, then the raw name, then the lower-cased name with spaces as dashes, then
        // type-specific sources. For example, an item named Lucky Egg is tried as Lucky Egg and
        // then as lucky-egg.
        if (ANIMATED_ICONS.containsKey(itemId) && DONATOR_ATLAS.findRegion(name) != null) {
            AnimatedImageData data = ANIMATED_ICONS.get(itemId);
            imageTable.add(new AnimatedImage(new TextureRegion(DONATOR_ATLAS.findRegion(name)), 1, data.totalFrames, data.durationPerFrame));
        } else if (DONATOR_ATLAS.findRegion(String.valueOf(itemId)) != null) {
            imageTable.add(new Image(new TextureRegion(DONATOR_ATLAS.findRegion(String.valueOf(itemId))))).height(64).width(64);
        } else if (DONATOR_ATLAS.findRegion(name) != null) {
            imageTable.add(new Container<>(new Image(new TextureRegion(DONATOR_ATLAS.findRegion(name))))).height(64).width(64);
        } else {
            String lowerCaseWithDashes = name.replaceAll(" ", "-").toLowerCase(Locale.ENGLISH);
            if (DONATOR_ATLAS.findRegion(lowerCaseWithDashes) != null) {
                imageTable.add(new Image(new TextureRegion(DONATOR_ATLAS.findRegion(lowerCaseWithDashes)))).height(64).width(64);
            } else if (itemType == DonatorShopItemType.ADD_ONS) {
                // Add-ons, mounts and sprite customisations build their icons from their own
                // assets when no donor region matches.
                setIconForAddOns(itemId, imageTable);
            } else if (itemType == DonatorShopItemType.MOUNT) {
                setIconForMounts(itemId, imageTable);
            } else if (isCustomizationSprite(itemId, itemType)) {
                setIconForCustomisation(itemId, imageTable);
            } else {
                    // Any name containing Game Pass shares one fixed donor region. If that region
                    // is missing, or for any other item, region 0 of the item atlas is used.
                    if (name.contains("Game Pass")) {
                        String gamePassNameForDonatorIcons = "Premium Game Pass";
                        if (DONATOR_ATLAS.findRegion(gamePassNameForDonatorIcons) != null) {
                            imageTable.add(new Image(new TextureRegion(DONATOR_ATLAS.findRegion(gamePassNameForDonatorIcons)))).height(64).width(64);
                        } else {
                            createImageContainerAndAdd(imageTable, ITEM_ATLAS.findRegion("0"));
                        }
                    } else {
                        createImageContainerAndAdd(imageTable, ITEM_ATLAS.findRegion("0"));
                    }
            }
        }
        // Added to buttonSet as well as itemButtonSet, so it is locked while a purchase is
        // pending.
        buttonSet.add(button);
        button.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // Rebuilds the description first, then the preview by category: customisation and
                // mount items get a dressed sprite, add-ons a cycling mood pack, and other items
                // their icon.
                updateDescriptionTableWithNewItem(itemId, cost);
                if (itemType == DonatorShopItemType.CUSTOMISATION || itemType == DonatorShopItemType.MOUNT) {
                    updatePlayerPanel(itemId, itemType);
                } else if (itemType == DonatorShopItemType.ADD_ONS) {
                    updatePlayerPanelWithCyclingAtlas(itemId);
                } else {
                    updatePlayerPanelWithNormalItemIcon(itemId);
                }
            }
        });
        VisTable visTable = new VisTable();
        visTable.add(imageTable).width(110).height(92).top().row();
        visTable.add(detailTable).width(104).height(56);

        Stack detailsWithLimitedTimeStack = new Stack();
        detailsWithLimitedTimeStack.add(visTable);
        // Only limited items get the ribbon layer on top of the cell.
        if (donatorItem.getIsLimited()) {
            addLimitedData(detailsWithLimitedTimeStack, donatorItem);
        }
        button.add(detailsWithLimitedTimeStack);
        return button;
    }

    /**
     * True only for customisation items whose data is SpriteItemData, since those have a sprite
     * sheet to preview.
     */
    private static boolean isCustomizationSprite(int itemId, DonatorShopItemType itemType) {
        if (itemType == DonatorShopItemType.CUSTOMISATION) {
            ItemData item = ITEM_DATA_WRAPPER.getItem(itemId);
            return item instanceof SpriteItemData;
        }
        return false;
    }

    /**
     * Layers the ribbon image over the cell. When the server sent both current and maximum stock,
     * it also adds a stock label at the top right.
     */
    private void addLimitedData(Stack detailsWithLimitedTimeStack, NetworkMessage.DonatorItem donatorItem) {
        VisTable limitedIcon = new VisTable();
        VisImage limitedIconImage = new VisImage(UIUtils.getTextureRegion("donator_limited_ribbon"));
        limitedIcon.add(limitedIconImage).width(114).height(148).padTop(20).padLeft(11);
        detailsWithLimitedTimeStack.add(limitedIcon);
        if (donatorItem.hasCurrentStock() && donatorItem.hasMaxStocks()) {
            VisTable stockTable = new VisTable();
            stockTable.top().right().padTop(20).padRight(12);
            String textToShow;
            // The text reads sold out for a stock of 0 or less. The colour is red only when the
            // stock equals 0 and white otherwise.
            if (donatorItem.getCurrentStock() <= 0) {
                textToShow = LOCALE_SERVICE.get("sold_out");
            } else {
                textToShow = LOCALE_SERVICE.get("stock_left", donatorItem.getCurrentStock());
            }
            VisLabel limitedQuantityLabel = UIUtils.getLabel(textToShow, "assets/ui/font/Dosis-Bold.ttf", donatorItem.getCurrentStock() == 0 ? Color.RED : Color.WHITE);
            // Kept by item id so handleDonatorItemStockUpdateMessage can change the text later.
            limitedStockLabels.put(donatorItem.getId(), limitedQuantityLabel);
            limitedQuantityLabel.setAlignment(Align.topLeft);
            stockTable.add(limitedQuantityLabel).top().left();
            detailsWithLimitedTimeStack.add(stockTable);
        }
    }

    /**
     * Shows a large icon using the same lookup order as the grid cell, without the type-specific
     * and item-atlas fallbacks. If no donor region matches, the panel is left empty. It does not
     * clear sprites or idleSprite itself.
     */
    private void updatePlayerPanelWithNormalItemIcon(int itemId) {
        playerPanel.clear();
        String name = ItemUIUtils.getItemName(itemId);
        if (ANIMATED_ICONS.containsKey(itemId) && DONATOR_ATLAS.findRegion(name) != null) {
            AnimatedImageData data = ANIMATED_ICONS.get(itemId);
            playerPanel.add(new AnimatedImage(new TextureRegion(DONATOR_ATLAS.findRegion(name)), 1, data.totalFrames, data.durationPerFrame));
        } else if (DONATOR_ATLAS.findRegion(String.valueOf(itemId)) != null) {
            playerPanel.add(new Image(new TextureRegion(DONATOR_ATLAS.findRegion(String.valueOf(itemId))))).center();
        } else if (DONATOR_ATLAS.findRegion(name) != null) {
            playerPanel.add(new Image(new TextureRegion(DONATOR_ATLAS.findRegion(name)))).center();
        } else {
            String lowerCaseWithDashes = name.replaceAll(" ", "-").toLowerCase(Locale.ENGLISH);
            if (DONATOR_ATLAS.findRegion(lowerCaseWithDashes) != null) {
                playerPanel.add(new Image(new TextureRegion(DONATOR_ATLAS.findRegion(lowerCaseWithDashes)))).center();
            }
        }
    }

    /**
     * Uses row 0, column 1 of the item's 4 by 4 sheet as a still frame, tinted with the item's
     * colour, or white when it has none.
     */
    private void setIconForCustomisation(int itemId, VisTable imageTable) {
        SpriteItemData spriteItemData = (SpriteItemData) ITEM_DATA_WRAPPER.getItem(itemId);
        int spriteId = spriteItemData.getSpriteId();
        VisImage paperdollIdleImage = new VisImage(getRegionForPaperdoll(SPRITE_FOLDER + spriteId, 0, 1));
        paperdollIdleImage.setColor(spriteItemData.getColor().orElse(Color.WHITE));
        imageTable.add(paperdollIdleImage);
    }

    /**
     * On mobile a static item icon is used. Elsewhere the back and front mount sheets are loaded
     * and animated on row 0, with the front layered over the back.
     */
    private void setIconForMounts(int itemId, VisTable imageTable) {
        if (MainGameScreen.isMobile()) {
            TextureAtlas.AtlasRegion itemIcon = ItemUIUtils.getItemIcon(itemId);
            if (itemIcon != null) {
                imageTable.add(new Image(itemIcon)).height(64).width(64);
            } else {
                createImageContainerAndAdd(imageTable, ITEM_ATLAS.findRegion("0"));
            }

        } else {
            // A shop item may be a mount box; getMountData then falls back to the box's non-shiny
            // mount.
            MountData mountData = getMountData(itemId);

            MountedNetworkPlayerAnimation.Companion.MountSheet back =
                    MountedNetworkPlayerAnimation.loadMountSheetWithoutCache(MOUNTS_FOLDER +
                            "mount_back/" +
                            mountData.getMountSpriteId() + ".png"
                    );

            MountedNetworkPlayerAnimation.Companion.MountSheet front =
                    MountedNetworkPlayerAnimation.loadMountSheetWithoutCache(MOUNTS_FOLDER +
                            "mount_front/" +
                            mountData.getMountSpriteId() + ".png"
                    );


            AnimatedImage mountBack = new AnimatedImage(getRegions(back, mountData, 0), .2f);
            AnimatedImage mountFront = new AnimatedImage(getRegions(front, mountData, 0), .2f);
            Stack mountStack = new Stack();
            mountStack.add(mountBack);
            mountStack.add(mountFront);
            imageTable.add(mountStack);
        }
    }

    /**
     * Keeps one texture per file name in textures. The first sheet loaded is cached; a later load
     * of the same name that produced a different texture is disposed at once and the cached one is
     * used. The sheet is cut into frames of the sheet width divided by the mount's horizontal
     * frame count and a quarter of the height, so 6 frames on a 384 by 256 sheet give 64 by 64
     * cells. The requested row is returned.
     */
    private TextureRegion[] getRegions(MountedNetworkPlayerAnimation.Companion.MountSheet mountSheet, MountData mountData, int row) {
        if (!textures.containsKey(mountSheet.getFileName())) {
            textures.put(mountSheet.getFileName(), mountSheet.getTexture());
        } else if (textures.get(mountSheet.getFileName()) != mountSheet.getTexture()) {
            mountSheet.getTexture().dispose();
        }
        Texture texture = textures.get(mountSheet.getFileName());
        TextureRegion[][] split = TextureRegion.split(texture,
                texture.getWidth() / mountData.getTotalHorizontalFrames(),
                texture.getHeight() / 4);
        return split[row];
    }

    /**
     * An add-on tied to a premium mood pack shows the pack's first region; other add-ons show
     * region 0 of the item atlas.
     */
    private void setIconForAddOns(int itemId, VisTable imageTable) {
        Map<Integer, MoodPackData> premiumMoodsByID = MOOD_CONFIG_DATA.getPremiumMoodsByItemId();
        if (premiumMoodsByID.containsKey(itemId)) {
            MoodPackData moodPackData = premiumMoodsByID.get(itemId);
            TextureAtlas moodPackAtlas = MoodSelectorDialogKt.getMoodPackAtlas(moodPackData.getPackId());
            createImageContainerAndAdd(imageTable, moodPackAtlas.getRegions().first());
        } else {
            createImageContainerAndAdd(imageTable, ITEM_ATLAS.findRegion("0"));
        }
    }

    /**
     * Shared 64 by 64 slot for icons that come straight from an atlas region.
     */
    private void createImageContainerAndAdd(VisTable imageTable, TextureAtlas.AtlasRegion region) {
        Container<VisImage> imageContainer = new Container<>(new VisImage(new TextureRegion(region)));
        imageTable.add(imageContainer).height(64).width(64);
    }

    /**
     * Builds a sprite preview. For customisation items, a gender mismatch, or a paper-doll type
     * the player's current animation does not allow, uses a default skin with DEFAULT_EYE_ID in
     * place of the player's look; otherwise the player's current static sprite is reused. Any
     * other type is treated as a mount: the worn items a mounted sprite allows are kept, and the
     * mount's sprite id, position offsets and type are set.
     */
    private void updatePlayerPanel(int itemId, DonatorShopItemType itemType) {
        if (itemType == DonatorShopItemType.CUSTOMISATION) {
            if (ITEM_DATA_WRAPPER.getItem(itemId) instanceof SpriteItemData) {
                SpriteItemData spriteItemData = (SpriteItemData) ITEM_DATA_WRAPPER.getItem(itemId);
                StaticSpriteInfo idleSprite;
                if (!spriteItemData.getGender().matches(ourPlayer.getGender())) {
                    idleSprite = new StaticSpriteInfo(getDefaultBaseSkinId(spriteItemData, ourPlayer.getGender()), DEFAULT_EYE_ID);
                } else {
                    if (ourPlayer.getAnimation().getAllowedCustomisationTypes().contains(spriteItemData.getPaperDollType())) {
                        idleSprite = ourPlayer.getAnimation().getStaticSpriteInfo();
                    } else {
                        idleSprite = new StaticSpriteInfo(getDefaultBaseSkinId(spriteItemData, ourPlayer.getGender()), DEFAULT_EYE_ID);
                    }
                }
                createAndUpdatePlayerPanel(spriteItemData, idleSprite);
            } else {
                // Customisation items without sprite data fall back to the icon view.
                clearPlayerPanel();
                updatePlayerPanelWithNormalItemIcon(itemId);
            }
        } else {
            int mountBaseId = getMountBaseId(ourPlayer.getGender());
            MountData mountData = getMountData(itemId);
            // existing supplies the eyes and the worn paper dolls in both branches below.
            StaticSpriteInfo existing = ourPlayer.getAnimation().getStaticSpriteInfo();
            // A mounted player keeps their own skin; otherwise the skin id from getMountBaseId is
            // used.
            if (ourPlayer.getMounted()) {
                StaticSpriteInfo toShow = new StaticSpriteInfo(existing.skin,
                        existing.eyes,
                        mountData.getMountSpriteId(),
                        mountData.getXPosition(),
                        mountData.getYPosition(),
                        mountData.getMountType());
                addPaperdolls(existing, toShow);
                createAndUpdatePlayerPanel(toShow);
            } else {
                StaticSpriteInfo toShow = new StaticSpriteInfo(mountBaseId,
                        existing.eyes,
                        mountData.getMountSpriteId(),
                        mountData.getXPosition(),
                        mountData.getYPosition(),
                        mountData.getMountType());
                addPaperdolls(existing, toShow);
                createAndUpdatePlayerPanel(toShow);
            }
        }
    }

    /**
     * Looks up the item as a mount first, then as a mount box through its non-shiny mount id.
     */
    private MountData getMountData(int itemId) {
        MountDataWrapper mountDataWrapper = UIUtils.getAsset("mount", MountDataWrapper.class);
        MountData  mountData = mountDataWrapper.getMountData(itemId);
        if (mountData == null) {
            mountData = mountDataWrapper.getMountData(mountDataWrapper.getMountBoxData(itemId).getNonShinyMountId());
        }
        return mountData;
    }

    private MountData getMountDataByMountId(int mountId) {
        MountDataWrapper mountDataWrapper = UIUtils.getAsset("mount", MountDataWrapper.class);
        MountData  mountData = mountDataWrapper.getMountDataByMountId(mountId);
        return mountData;
    }

    /**
     * Copies only the worn paper dolls whose type is in the mounted animation's allowed set. Each
     * worn id must map to SpriteItemData for the cast to succeed.
     */
    private void addPaperdolls(StaticSpriteInfo existing, StaticSpriteInfo toShow) {
        Iterator<Integer> iterator = existing.paperDolls.iterator();
        while (iterator.hasNext()) {
            int paperDoll = iterator.next();
            SpriteItemData spriteItemData = (SpriteItemData) ITEM_DATA_WRAPPER.getItem(paperDoll);
            if (MountedNetworkPlayerAnimation.Companion.getAllowedPaperDollCustomisation().contains(spriteItemData.getPaperDollType())) {
                toShow.paperDolls.add(paperDoll);
            }
        }
    }

    private static int getMountBaseId(Gender gender){
        return 2;
    }

    /**
     * Merges the worn paper dolls, one per type, with the selected item. For example, wearing a
     * hat and a shirt and picking another hat shows the shirt with the new hat. It resets the
     * sheet cell to row 0, column 1, stores the result in the fields the timed refresh reads, and
     * draws it.
     */
    private void createAndUpdatePlayerPanel(SpriteItemData spriteItemData, StaticSpriteInfo
            idleSprite) {
        spriteRowIndex = 0;
        spriteColumnIndex = 1;
        final Map<PaperDollType, SpriteItemData> paperDollTypeIntegerMap = new HashMap<>(idleSprite.paperDolls.size);
        for (final int paperDollId : idleSprite.paperDolls) {
            SpriteItemData item = (SpriteItemData) ITEM_DATA_WRAPPER.getItem(paperDollId);
            paperDollTypeIntegerMap.put(item.getPaperDollType(), item);
        }
        // the selected item replaces the worn paper doll of the same type
        paperDollTypeIntegerMap.put(spriteItemData.getPaperDollType(), spriteItemData);
        // Sorted by paper-doll type so getSpriteStack layers the dolls in that enum order. The 16
        // is only a starting capacity for an empty list.
        Array<SpriteItemData> sprites = new Array<>(paperDollTypeIntegerMap.size() > 0 ? paperDollTypeIntegerMap.size() : 16);
        for (SpriteItemData itemData : paperDollTypeIntegerMap.values()) {
            sprites.add(itemData);
        }
        sprites.sort(getComparator());
        this.idleSprite = idleSprite;
        this.sprites = sprites;
        updatePlayerPanel();
    }

    /**
     * Same as the overload above but without a selected item. It is used for mount previews, where
     * toShow already holds the paper dolls that were kept.
     */
    private void createAndUpdatePlayerPanel(StaticSpriteInfo
                                                    idleSprite) {
        spriteRowIndex = 0;
        spriteColumnIndex = 1;
        final Map<PaperDollType, SpriteItemData> paperDollTypeIntegerMap = new HashMap<>(idleSprite.paperDolls.size);
        for (final int paperDollId : idleSprite.paperDolls) {
            SpriteItemData item = (SpriteItemData) ITEM_DATA_WRAPPER.getItem(paperDollId);
            paperDollTypeIntegerMap.put(item.getPaperDollType(), item);
        }
        Array<SpriteItemData> sprites = new Array<>(paperDollTypeIntegerMap.size() > 0 ? paperDollTypeIntegerMap.size() : 16);
        for (SpriteItemData itemData : paperDollTypeIntegerMap.values()) {
            sprites.add(itemData);
        }
        sprites.sort(getComparator());
        this.idleSprite = idleSprite;
        this.sprites = sprites;
        updatePlayerPanel();
    }


    /**
     * Rebuilds the panel from idleSprite, sprites and spriteRowIndex; callers must have set both
     * fields first.
     */
    private void updatePlayerPanel() {
        playerPanel.clear();
        playerPanel.add(getSpriteStack());
    }

    /**
     * An add-on with no premium mood pack leaves the panel as it was.
     */
    private void updatePlayerPanelWithCyclingAtlas(int itemId) {
        Map<Integer, MoodPackData> premiumMoodsByID = MOOD_CONFIG_DATA.getPremiumMoodsByItemId();
        if (premiumMoodsByID.containsKey(itemId)) {
            MoodPackData moodPackData = premiumMoodsByID.get(itemId);
            TextureAtlas moodPackAtlas = MoodSelectorDialogKt.getMoodPackAtlas(moodPackData.getPackId());
            playerPanel.clear();
            playerPanel.add(createCyclingAtlasTable(moodPackAtlas));
        }
    }

    /**
     * Shows each region of the pack in turn, stepping once more than 0.5 s has built up and
     * wrapping back to the first. With 3 regions the order is 0, 1, 2, 0. Any time beyond the
     * threshold is dropped at each step.
     */
    private VisTable createCyclingAtlasTable(TextureAtlas moodPackAtlas) {
        VisTable root = new VisTable();
        root.add(new VisImage(new TextureRegion(moodPackAtlas.getRegions().get(0))) {
            private float stateTime = 0f;
            private int regionIndex = 0;

            @Override
            public void act(float delta) {
                stateTime += delta;
                if (stateTime > 0.5) { // Change sprite every .5 seconds
                    stateTime = 0f;
                    regionIndex++;
                    if (regionIndex >= moodPackAtlas.getRegions().size) {
                        regionIndex = 0;
                    }
                    setDrawable(new TextureRegionDrawable(moodPackAtlas.getRegions().get(regionIndex)));
                }
                super.act(delta);
            }
        });
        return root;
    }

    /**
     * A gender-neutral item takes the player's gender; otherwise the item's own gender is used.
     * Non-male maps to skin 9 and male to skin 1, so a female-only item shown to a male player
     * uses 9.
     */
    private static int getDefaultBaseSkinId(SpriteItemData spriteItemData, Gender playerGender) {
        if (spriteItemData.getGender() == Gender.ALL) {
            return playerGender != Gender.MALE ? 9 : 1;
        }
        return spriteItemData.getGender() != Gender.MALE ? 9 : 1;
    }

    /**
     * Stacks the layers bottom to top: the mount back if mounted, the skin, the eyes, the sorted
     * paper dolls, then the mount front or the bike front. Every layer uses the current row and
     * column, so each timed refresh turns the whole figure. Mounted and bike figures take their
     * skin from the mounts base folder, while the eyes always come from the normal sprite folder.
     */
    private Stack getSpriteStack() {
        final Stack spriteStack = new Stack();
        if (idleSprite.isMounted()) {
            MountData mountData = getMountDataByMountId(idleSprite.mountId);
            final VisImage mountBack = new VisImage(getRegionForMount(MOUNTS_FOLDER + "mount_back/" + idleSprite.mountId,mountData));
            mountBack.setScale(2);
            mountBack.setOriginX(mountBack.getWidth() / 2);
            mountBack.setOriginY(mountBack.getHeight() / 2);
            spriteStack.add(mountBack);
        }
        String folderLocation = SPRITE_FOLDER;
        if (idleSprite.isMounted() || idleSprite.isOnBike()) {
            folderLocation = MOUNTS_FOLDER + "base/";
        }
        VisImage eye = new VisImage(getRegionForPaperdoll(SPRITE_FOLDER + idleSprite.eyes));
        final VisImage skin;
        if(idleSprite.isMounted()){
            // A mounted figure always uses skin 2 from the base folder, and a bike figure skin 1,
            // whatever the player's own skin is.
            skin = new VisImage(getRegionForPaperdoll(folderLocation + "2"));
            // For a mounted figure the origin's y is minus half of playerYOffset; an offset of 20
            // gives -10.
            skin.setOrigin(skin.getWidth() / 2 + 0, - idleSprite.playerYOffset / 2f);
            eye.setOrigin(eye.getWidth() / 2 + 0, - idleSprite.playerYOffset / 2f);
        } else if (idleSprite.isOnBike()) {
            skin = new VisImage(getRegionForPaperdoll(folderLocation + "1"));
            // On a bike, the skin and eyes scale about y 32, while the paper dolls below use 16.
            skin.setOrigin(skin.getWidth() / 2, 32);
            eye.setOrigin(eye.getWidth() / 2 + 0, 32);
        } else {
            skin = new VisImage(getRegionForPaperdoll(folderLocation + idleSprite.skin));
            skin.setOrigin(skin.getWidth() / 2, 0);
            eye.setOrigin(eye.getWidth() / 2 + 0, 0);
        }
        // Every layer is drawn at twice its size.
        skin.setScale(2);
        eye.setScale(2);
        spriteStack.add(new Container<>(skin));
        spriteStack.add(new Container<>(eye));
        for (SpriteItemData sprite : sprites) {
            final VisImage paperdollImage = getPaperdollImage(idleSprite.isMounted(), sprite);
            if (idleSprite.isMounted()) {
                paperdollImage.setOrigin(paperdollImage.getWidth() / 2 + 0, - idleSprite.playerYOffset / 2f);
            } else if (idleSprite.isOnBike()) {
                paperdollImage.setOrigin(paperdollImage.getWidth() / 2 + 0, 16);
            } else {
                paperdollImage.setOrigin(paperdollImage.getWidth() / 2 + 0, 0);
            }
            spriteStack.add(new Container<>(paperdollImage));
        }
        if (idleSprite.isMounted()) {
            MountData mountData = getMountDataByMountId(idleSprite.mountId);
            final VisImage mountFront = new VisImage(getRegionForMount(MOUNTS_FOLDER + "mount_front/" + idleSprite.mountId,mountData));
            mountFront.setScale(2);
            mountFront.setOriginX(mountFront.getWidth() / 2);
            mountFront.setOriginY(mountFront.getHeight() / 2);
            spriteStack.add(new Container<>(mountFront));
        } else if (idleSprite.isOnBike()) {
            // The bike front is a 4 by 4 sheet read like a paper doll, taken straight from the
            // mounts folder by mount id.
            final VisImage mountFront = new VisImage(getRegionForPaperdoll(MOUNTS_FOLDER + idleSprite.mountId));
            mountFront.setScale(2);
            mountFront.setOrigin(mountFront.getWidth() / 2, mountFront.getHeight() / 2);

            spriteStack.add(mountFront);
        }
        spriteStack.pack();
        return spriteStack;
    }

    /**
     * A mounted figure uses the mount-specific paper-doll sheet when one exists in internal,
     * external or local files; otherwise it uses the normal sheet.
     */
    private VisImage getPaperdollImage(boolean mounted, SpriteItemData item) {
        String fileName = mounted ? MOUNTS_FOLDER + "paperdoll/" + item.getSpriteId() : SPRITE_FOLDER + item.getSpriteId();
        if (UIUtils.isInternalFilePresent(fileName) || UIUtils.isExternalFilePresent(fileName) || UIUtils.isLocalFilePresent(fileName)) {
            return new SpriteSelectionDialog.PaperDollImage(item.getColor(), getRegionForPaperdoll(fileName));
        } else {
            return new SpriteSelectionDialog.PaperDollImage(item.getColor(), getRegionForPaperdoll(SPRITE_FOLDER + item.getSpriteId()));
        }
    }

    /**
     * Uses the current preview row and column.
     */
    private TextureRegionDrawable getRegionForPaperdoll(String regionName) {
        return getRegionForPaperdoll(regionName, spriteRowIndex, spriteColumnIndex);
    }
    private TextureRegionDrawable getRegionForMount(String regionName, MountData mountData) {
        return getRegionForMounts(regionName, spriteRowIndex, spriteColumnIndex, mountData);
    }

    /**
     * Caches each sheet by path in textures and cuts it into a 4 by 4 grid. A 128 by 192 sheet
     * gives 32 by 48 cells, so row 2, column 1 is the cell at x 32, y 96.
     */
    private TextureRegionDrawable getRegionForPaperdoll(String regionName, int row, int column) {
        regionName = regionName + ".png";
        if (!textures.containsKey(regionName)) {
            textures.put(regionName, loadTexture(regionName));
        }
        final Texture texture = textures.get(regionName);
        TextureRegion[][] split = TextureRegion.split(texture, texture.getWidth() / 4, texture.getHeight() / 4);
        return new TextureRegionDrawable(split[row][column]);
    }

    /**
     * Tries internal, external and local file storage in that order. If none has the file, sprite
     * sheet 0 from the sprite folder is loaded.
     */
    private static Texture loadTexture(String fileName) {
        if (UIUtils.isInternalFilePresent(fileName)) {
            return new Texture(Gdx.files.internal(fileName));
        } else if (UIUtils.isExternalFilePresent(fileName)) {
            return new Texture(Gdx.files.external(fileName));
        } else if (UIUtils.isLocalFilePresent(fileName)) {
            return new Texture(Gdx.files.local(fileName));
        } else {
            return new Texture(String.format(DonatorShop.SPRITE_FOLDER + "%d.png", 0));
        }
    }

    private TextureRegionDrawable getRegionForMounts(String regionName, int row, int column, MountData mountData) {
        regionName = regionName + ".png";
        // The sheet is loaded only when no texture for this name is cached yet.
        // Only the first texture for each name is kept and disposed on close.
        if (!textures.containsKey(regionName)) {
            final MountedNetworkPlayerAnimation.Companion.MountSheet mountSheet = MountedNetworkPlayerAnimation.loadMountSheetWithoutCache(regionName);
            textures.put(regionName, mountSheet.getTexture());
        }
        final Texture texture = textures.get(regionName);
        // Frame width is the sheet width divided by the mount's horizontal frame count; frame
        // height is a quarter of the sheet.
        TextureRegion[][] split = TextureRegion.split(texture, texture.getWidth() / mountData.getTotalHorizontalFrames(), texture.getHeight() / 4);
        return new TextureRegionDrawable(split[row][column]);
    }

    /**
     * Orders by paper-doll type, comparing the enum constants in declaration order, after fetching
     * each item's data again by id.
     */
    private Comparator<? super SpriteItemData> getComparator() {
        return (o1, o2) -> {
            SpriteItemData item1 = (SpriteItemData) ITEM_DATA_WRAPPER.getItem(o1.getItemId());
            SpriteItemData item2 = (SpriteItemData) ITEM_DATA_WRAPPER.getItem(o2.getItemId());
            return item1.getPaperDollType().compareTo(item2.getPaperDollType());
        };
    }

    /**
     * Nulling both fields stops the timed refresh from redrawing a preview that no longer applies.
     */
    private void clearPlayerPanel() {
        sprites = null;
        idleSprite = null;
        playerPanel.clear();
    }

    /**
     * Builds the description and purchase form for one item, where cost is the per-unit price from
     * the server. The quantity starts at 0 each time, so buy does nothing until plus has been
     * pressed.
     */
    private void updateDescriptionTableWithNewItem(final int itemId, final int cost) {
        descriptionTable.clear();
        ItemData item = ITEM_DATA_WRAPPER.getItem(itemId);
        quantity.set(0);
        VisLabel description = new VisLabel(ItemUIUtils.getTranslatedDescription(itemId), descriptonLabelStyle);
        description.setWrap(true);
        description.setEllipsis(true);
        VisImageButton plusButton = new VisImageButton(getImageButtonStyle("donator_plus_button"));
        plusButton.getStyle().checked = null;
        VisImageButton minusButton = new VisImageButton(getImageButtonStyle("donator_minus_button"));
        minusButton.getStyle().checked = null;
        final VisLabel quantityLabel = UIUtils.getLabel(String.valueOf(quantity.get()), "assets/ui/font/tc_fonts/tc_default_small.ttf", Color.WHITE);
        VisTable quantityTable = new VisTable();
        quantityTable.add(quantityLabel);
        VisTable quantityControlTable = new VisTable(true);
        quantityControlTable.pad(5);
        quantityControlTable.setBackground(getRegion("donator_description_label"));
        VisImageButton buyButton = UIUtils.getImageButton("fancy_button_green");
        quantityControlTable.add(minusButton);
        quantityControlTable.add(quantityTable);
        quantityControlTable.add(plusButton).row();
        VisTable totalCostTable = new VisTable();
        totalCostTable.setBackground(getRegion("donator_description_label"));
        final VisLabel totalCostLabel = UIUtils.getLabel("0", "assets/ui/font/tc_fonts/tc_default_small.ttf", Color.WHITE);
        totalCostTable.add(totalCostLabel);
        VisTable quantityAndbuyTable = new VisTable();
        VisLabel itemName = UIUtils.getLabel(item.getName(), "assets/ui/font/audiowide_12_outline.fnt", Color.WHITE);
        itemName.setWrap(true);
        itemName.setAlignment(Align.center);
        VisTable desTable = new VisTable();
        desTable.add(itemName).height(40).width(140).center().row();

        quantityAndbuyTable.add().center().row();
        quantityAndbuyTable.add(UIUtils.getLabel(LOCALE_SERVICE.get("quantity"), "assets/ui/font/tc_fonts/tc_default_small.ttf", Color.WHITE)).padRight(10).left();
        quantityAndbuyTable.add(quantityControlTable).right().row();
        quantityAndbuyTable.add(UIUtils.getLabel(LOCALE_SERVICE.get("total_cost"), "assets/ui/font/tc_fonts/tc_default_small.ttf", Color.WHITE)).padRight(10).left();
        quantityAndbuyTable.add(totalCostTable).padTop(8).right().row();
        quantityAndbuyTable.add().width(10);
        VisLabel buyLabel = UIUtils.getLabel(LOCALE_SERVICE.get("buy"), "assets/ui/font/audiowide_12_outline.fnt", Color.WHITE);
        buyButton.add(buyLabel);
        desTable.add(quantityAndbuyTable).padTop(8).row();
        final Container<VisImageButton> buttonContainer = new Container<>(buyButton);
        desTable.add(buttonContainer).center().padTop(8);
        descriptionTable.add(desTable).width(102).padRight(6).row();
        plusButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // Allows a step only while the new total fits the player's current tokens. With a
                // cost of 50 and 120 tokens: 0 to 1 costs 50, 1 to 2 costs 100, and 2 to 3 is
                // refused because 150 exceeds 120.
                if (((quantity.get() + 1) * cost) <= ourPlayer.getDonatorTokens()) {
                    int i = quantity.incrementAndGet();
                    quantityLabel.setText(String.valueOf(i));
                    totalCostLabel.setText(String.valueOf(cost * i));
                }
            }
        });
        minusButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // The quantity never goes below 0.
                if (quantity.get() > 0) {
                    int i = quantity.decrementAndGet();
                    quantityLabel.setText(String.valueOf(i));
                    totalCostLabel.setText(String.valueOf(cost * i));
                }
            }
        });
        buyButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                int i = quantity.get();
                // Sends the request for the chosen quantity, then locks the tabs, items and form
                // buttons and blocks closing until the server's response is handled.
                if (i > 0) {
                    NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getDonatorShopItemPurchaseRequestMessage(itemId, i));
                    for (VisImageButton visImageButton : itemButtonSet) {
                        visImageButton.setDisabled(true);
                    }
                    for (VisImageButton x : buttonSet) {
                        x.setDisabled(true);
                    }
                    container.setCanClose(false);
                }
            }
        });
        // These form buttons join buttonSet so a pending purchase also locks them; buttons from
        // earlier selections stay in the set as well.
        buttonSet.add(buyButton);
        buttonSet.add(plusButton);
        buttonSet.add(minusButton);
    }


    /**
     * Unlocks everything the buy handler locked and allows closing again, whatever the result. On
     * failure it shows the server's error code as a toast. The token count and stock labels are
     * updated by their own messages.
     */
    public void handleItemPurchaseRequestResponseMessage(NetworkMessage.DonatorItemPurchaseResponseMessage donatorItemPurchaseResponseMessage,
                                                         Stage stage) {
        for (VisImageButton visImageButton : buttonSet) {
            visImageButton.setDisabled(false);
        }
        for (VisImageButton x : itemButtonSet) {
            x.setDisabled(false);
        }
        container.setCanClose(true);
        if (!donatorItemPurchaseResponseMessage.getSuccess()) {
            Toaster instance = Toaster.getInstance(stage);
            instance.showMessageToast(donatorItemPurchaseResponseMessage.getErrorCode());
        }
    }

    /**
     * Shows the server's new token count; only the label changes, and ourPlayer is not updated
     * here.
     */
    public void showUpdatedTokens(NetworkMessage.DonatorTokensRemovalMessage message) {
        donatorTokenLabel.setText(String.valueOf(message.getUpdatedDonatorTokens()));

    }

    /**
     * Updates only items that had a stock label built. The text follows the same sold-out rule as
     * addLimitedData, and the label's colour is left as it was.
     */
    public void handleDonatorItemStockUpdateMessage(NetworkMessage.DonatorItemStockUpdateMessage donatorItemStockUpdateMessage) {
        if (limitedStockLabels.containsKey(donatorItemStockUpdateMessage.getItemId())) {
            VisLabel visLabel = limitedStockLabels.get(donatorItemStockUpdateMessage.getItemId());
            if (visLabel != null) {
                String textToShow;
                if (donatorItemStockUpdateMessage.getStockLeft() <= 0) {
                    textToShow = LOCALE_SERVICE.get("sold_out");
                } else {
                    textToShow = LOCALE_SERVICE.get("stock_left", donatorItemStockUpdateMessage.getStockLeft());
                }
                visLabel.setText(textToShow);
            }
        }
    }

    /**
     * The two values passed to AnimatedImage for an animated icon: the frame count and the
     * per-frame time.
     */
    private static class AnimatedImageData {
        private final int totalFrames;
        private final float durationPerFrame;


        private AnimatedImageData(final int totalFrames, final float durationPerFrame) {
            this.totalFrames = totalFrames;
            this.durationPerFrame = durationPerFrame;
        }
    }

    /**
     * Marks a category as new when its current checksum differs from the saved one. When nothing
     * is saved yet, a category counts as new only if it has items: an empty category's checksum
     * equals the hash of an empty string, and that is what the comparison tests.
     */
    private void checkForNewItems() {
        for (DonatorShopItemType category : DonatorShopItemType.getEntries()) {
            String currentChecksum = calculateCategoryChecksum(category);
            String storedChecksum = preferences.getString(CHECKSUM_PREFIX + category.name(), "");

            if (storedChecksum.isEmpty()) {
                // First time checking this category - mark as new if it has items
                boolean hasItems = !currentChecksum.equals(String.valueOf("".hashCode()));
                categoriesWithNewItems.put(category, hasItems);
            } else {
                // Compare checksums to detect changes
                boolean hasNewItems = !currentChecksum.equals(storedChecksum);
                categoriesWithNewItems.put(category, hasNewItems);
            }
        }
    }

    /**
     * Joins the id and cost of each item in the category, in server order, and hashes the text.
     * Ids 3101 at 50 and 3102 at 80 give 3101:50;3102:80;. A change of id, cost or order changes
     * the text, while stock and the limited flag are not part of it.
     */
    private String calculateCategoryChecksum(DonatorShopItemType itemType) {
        StringBuilder checksumBuilder = new StringBuilder();

        for (NetworkMessage.DonatorItem donatorItem : donatorShopInitMessage.getDonatorItemsList()) {
            ItemData item = ITEM_DATA_WRAPPER.getItem(donatorItem.getId());
            if (item.getDonatorShopItemType() == itemType) {
                checksumBuilder.append(donatorItem.getId())
                        .append(":")
                        .append(donatorItem.getCost())
                        .append(";");
            }
        }

        return String.valueOf(checksumBuilder.toString().hashCode());
    }

    /**
     * Stores the checksum and flushes at once, so a tab counts as seen even if the game closes
     * without another save.
     */
    private void saveCategoryChecksum(DonatorShopItemType itemType) {
        String checksum = calculateCategoryChecksum(itemType);
        preferences.putString(CHECKSUM_PREFIX + itemType.name(), checksum);
        preferences.flush();
    }

    /**
     * Called when a tab is opened. It stops the endless pulse, sets the label tint back to white,
     * and saves the checksum, so the tab is not marked new next time unless its items change.
     */
    private void clearCategoryGlow(DonatorShopItemType itemType) {
        categoriesWithNewItems.put(itemType, false);
        VisLabel label = categoryLabels.get(itemType);
        if (label != null) {
            label.clearActions();
            label.setColor(Color.WHITE);
        }
        saveCategoryChecksum(itemType);
    }

    /**
     * Pulses the label tint to pale yellow over 0.8 s and back over 0.8 s, a 1.6 s cycle that runs
     * until clearCategoryGlow removes it.
     */
    private void addGlowEffectToLabel(VisLabel label) {
        label.addAction(Actions.forever(
                Actions.sequence(
                        Actions.color(new Color(1f, 1f, 0.5f, 1f), 0.8f),
                        Actions.color(Color.WHITE, 0.8f)
                )
        ));
    }
}
