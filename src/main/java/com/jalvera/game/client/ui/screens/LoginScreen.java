/*
 * Runs the login screen: it builds a scene2d layout with an animated background, a server status
 * indicator, social link buttons, a news box showing the changelog, and the login and register
 * dialogs. It also checks in the background whether the game server is reachable, and when a login
 * succeeds it turns the server's login message into a player and switches the game to
 * MainGameScreen. setLoader must supply the asset loader before show runs, because almost every
 * widget takes its textures and fonts from it. Outside callers report results through the
 * show…Dialog methods and setMainGameScreen. setMainGameScreen only stores the login data and
 * raises a flag, and render does the actual switch on the render thread.
 */
package com.jalvera.game.client.ui.screens;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.IntSet;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.badlogic.gdx.utils.viewport.StretchViewport;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.kotcrab.vis.ui.VisUI;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTable;
import com.jalvera.common.data.Rarity;
import com.jalvera.common.data.StatType;
import com.jalvera.common.network.message.NetworkProtocol;
import com.jalvera.common.region.PBORegion;
import com.jalvera.common.violation.AccessConstants;
import com.jalvera.game.client.ClientCreator;
import com.jalvera.game.client.assets.ItemsDataUpdater;
import com.jalvera.game.client.assets.data.PlayerStatisticsAndAchievementsDataWrapper;
import com.jalvera.game.client.assets.loader.AssetLoader;
import com.jalvera.game.client.entity.PlayerMountsKt;
import com.jalvera.game.client.entity.player.Gender;
import com.jalvera.game.client.entity.player.OurPlayer;
import com.jalvera.game.client.entity.player.animation.AnimationFactory;
import com.jalvera.game.client.entity.player.animation.MountablePlayerAnimation;
import com.jalvera.game.client.entity.player.bag.Bag;
import com.jalvera.game.client.entity.player.manager.AdminLevel;
import com.jalvera.game.client.entity.player.manager.OurPlayerManager;
import com.jalvera.game.client.entity.player.manager.PartyLeaderPokemon;
import com.jalvera.game.client.entity.pokemon.OurPokemon;
import com.jalvera.game.client.entity.pokemon.PokemonSkillData;
import com.jalvera.game.client.entity.pokemon.StatsFactoryKt;
import com.jalvera.game.client.entity.pokemon.enums.StatusEffect;
import com.jalvera.game.client.entity.pokemon.moves.PokemonMove;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.map.MapManager;
import com.jalvera.game.client.network.NetworkService;
import com.jalvera.game.client.sound.SoundManager;
import com.jalvera.game.client.ui.KeyboardOverlayManager;
import com.jalvera.game.client.ui.ParallaxBackground;
import com.jalvera.game.client.ui.ViewportUtils;
import com.jalvera.game.client.ui.dialogs.LocaleService;
import com.jalvera.game.client.ui.dialogs.UIUtils;
import com.jalvera.game.client.ui.dialogs.account.LoginDialog;
import com.jalvera.game.client.ui.dialogs.account.LoginOkDialog;
import com.jalvera.game.client.ui.dialogs.account.RegisterDialog;
import com.jalvera.game.client.ui.dialogs.mood.MoodDataWrapper;
import com.jalvera.game.client.ui.widget.AnimatedImage;
import com.jalvera.game.client.util.Consumer;

import de.golfgl.gdxgameanalytics.GameAnalytics;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Only one instance exists through injection, so the fields below hold the state of the single
 * login screen for the whole session.
 */
@Singleton
public class LoginScreen implements Screen {

    private static final Logger LOGGER = LoggerFactory.getLogger(LoginScreen.class);
    private static final LocaleService LOCALE_SERVICE = LocaleService.COMMON;
    /**
     * Runs the one server connection probe started in show. That task shuts the pool down itself
     * after posting its status update.
     */
    private final ExecutorService loginPool = Executors.newSingleThreadExecutor();
    /**
     * Holds the twelve frames of the animated background. createHoOhTable fills it and dispose
     * frees each frame's texture.
     */
    private final TextureRegion[] loginBackgroundTextures = new TextureRegion[12];
    private final ItemsDataUpdater itemsDataUpdater = new ItemsDataUpdater();
    private final SoundManager soundManager;
    private final Game game;
    private Stage parallaxStage;
    private VisImage loadingWheelImage;
    private VisTable statusTable;
    private LoginDialog loginDialog;
    private RegisterDialog registerDialog;
    private AssetLoader loginScreenAssetLoader;
    /**
     * The fields from here down to userChatInitMessage are filled from outside by
     * setMainGameScreen and initialiseChatSystem. render reads them only after
     * loggedInSuccessfully turns true.
     */
    private NetworkProtocol.NetworkMessage.LoginSuccessMessage loginSuccessMessage;
    private OurPlayerManager playerManager;
    private MapManager mapManager;
    private Socket socket;
    /**
     * Result of the reachability probe. It is written on the executor thread and read inside the
     * runnable posted back to the render thread.
     */
    private boolean isConnected;
    private Stage stage;
    private Array<Texture> parallaxTextureList;
    private GameAnalytics gameAnalytics;
    /**
     * Read from server.properties in show. showOldClientVersionMessage later reuses it, so the
     * old-client text shows the local version.
     */
    private String version;
    private VisTable backgroundRoot;
    private NetworkProtocol.NetworkMessage.UserChatInitMessage userChatInitMessage;
    private VisTable wheelsTable;
    /**
     * Declared volatile because setMainGameScreen writes it and render polls it every frame. Since
     * it is written after the other login fields, a render that sees true also sees those fields.
     */
    private volatile boolean loggedInSuccessfully;
    private Consumer<String> activityStateUpdateCallback;

    private KeyboardOverlayManager keyboardOverlayManager;


    /**
     * Built through injection. The sound manager and the Game (the ClientCreator instance) come
     * from ClientModule rather than from constructor parameters.
     */
    @Inject
    public LoginScreen() {
        soundManager = ClientModule.getInstance(SoundManager.class);
        game = ClientModule.getInstance(ClientCreator.class);
        // A placeholder socket. show replaces it with a fresh one for each probe.
        socket = new Socket();
    }

    /**
     * Builds the whole UI, reads the connection settings and starts the background probe. The
     * login buttons stay disabled until the probe's result comes back to the render thread.
     */
    @Override
    public void show() {
        // Loads the VisUI skin, which the Vis widgets below need before any of them can be
        // created.
        VisUI.load();

        // Create the stage.
        stage = new Stage(ViewportUtils.createLoginScreenViewPort());
        // Separate stage with a StretchViewport sized to the window at the moment show runs.
        parallaxStage = new Stage(new StretchViewport(Gdx.graphics.getWidth(), Gdx.graphics.getHeight()));
        backgroundRoot = new VisTable();
        // The padding uses integer division before the float multiply. For example, a window 1920
        // wide gives 1920/100 = 19, times 5 = 95 pixels, and a height of 1080 gives 10 × 7 = 70
        // pixels. resize later recomputes the same values.
        backgroundRoot.bottom().left().padLeft(Gdx.graphics.getWidth() / 100 * 5f).padBottom(Gdx.graphics.getHeight() / 100 * 7);
        backgroundRoot.setFillParent(true);

        // Add background, layers, objects, etc.
        stage.addActor(createHoOhTable());

        // Must run before the probe task is submitted, since it creates loadingWheelImage and
        // wheelsTable, which the posted status runnable changes.
        stage.addActor(createTopRightServerStatusTable());
        stage.addActor(createBottomSocialTable());

        // Actors are drawn in the order added: background first, then status, social and news,
        // then the dialog root and the version label on top.
        stage.addActor(createNewsTable());

        // Add Dialogs.
        loginDialog = new LoginDialog(this, loginScreenAssetLoader);
        // Wraps the login container in a table only for this first layout. showLoginDialog later
        // adds the container to backgroundRoot directly.
        final VisTable loginContainer = new VisTable();
        loginContainer.add(this.loginDialog.getContainer());
        backgroundRoot.add(loginContainer).center();
        registerDialog = new RegisterDialog(this, loginScreenAssetLoader);

        // Add Table to stage and set input processor.
        stage.addActor(backgroundRoot);
        // Only this stage receives input, so the background, news and dialogs all take events
        // through it.
        Gdx.input.setInputProcessor(stage);

        // Disable the login button until we have established server's status.
        loginDialog.disableButtons();
        final VisTable versionTable = new VisTable();
        // Uses a default BitmapFont. The probe task copies this style for the version label.
        final Label.LabelStyle style = new Label.LabelStyle(new BitmapFont(), Color.WHITE);
        // Read the connection settings from the server.properties file.
        final String host;
        final int port;
        final String versionName;
        // A missing or unreadable properties file ends show with a GdxRuntimeException. A missing
        // "port" key makes Integer.parseInt throw a NumberFormatException instead.
        try (final InputStream input = Gdx.files.internal("assets/server.properties").read()) {
            final Properties prop = new Properties();

            prop.load(input);
            version = prop.getProperty("version");

            // Chooses the host key by platform: "android-host" on Android, "ios-host" on iOS, and
            // "host" on every other application type.
            host = prop.getProperty(Gdx.app.getType() == Application.ApplicationType.Android ? "android-host" : Gdx.app.getType() == Application.ApplicationType.iOS ? "ios-host" : "host");
            port = Integer.parseInt(prop.getProperty("port"));
            // Falls back to "Mystery" when version-name is absent, so the label reads e.g.
            // "Version 1.2   Mystery  " if version were 1.2.
            versionName = prop.getProperty("version-name", "Mystery");
            loginDialog.setVersion(version);
        } catch (IOException e) {
            isConnected = false;
            throw new GdxRuntimeException(e);
        }

        // Attempt connection on another thread to avoid lag.
        loginPool.execute(() -> {
            try {
                final Label.LabelStyle versionLabelStyle = new Label.LabelStyle(style);
                versionLabelStyle.fontColor = Color.WHITE;
                // The label text joins the version, three spaces, the version name and two spaces.
                // It is added before the connect attempt, so it appears whether or not the server
                // is reachable.
                versionTable.add(new VisLabel("Version " + version + "   " + versionName + "  ", versionLabelStyle)).padRight(2f);

                // A new raw socket serves as a reachability check. Once it connects,
                // NetworkService opens the real connection, and the check socket is closed after
                // isConnected is set.
                socket = new Socket();
                socket.connect(new InetSocketAddress(host, port));
                ClientModule.getInstance(NetworkService.class).connect(host, port);
                isConnected = true;
                socket.close();
            } catch (IOException e) {
                try {
                    //The socket throws an exception if it cannot be closed.
                    socket.close();
                } catch (IOException e2) {
                    isConnected = false;
                }
                isConnected = false;
            }
            // After attempting to connect, show the server status on the render thread
            // so we do not block the login screen from being created.
            Gdx.app.postRunnable(() -> {
                loadingWheelImage.remove();
                // Clearing removes the spinning wheel's cell, and then a single online or offline
                // icon takes its place.
                wheelsTable.clear();

                if (!isConnected) {
                    wheelsTable.add(new VisImage(getNewRegion("login_offline")));
                    loginDialog.disableButtons();
                } else {
                    wheelsTable.add(new VisImage(getNewRegion("login_online")));
                    // Only the online branch enables the buttons and moves focus. Offline keeps
                    // them disabled, as they were set earlier in show.
                    loginDialog.enableAllButtons();
                    loginDialog.focusNeededField();
                }

            });


            // Called inside the task, so the shutdown lets the running task finish while later
            // submissions are refused.
            loginPool.shutdown();
        });

        versionTable.setFillParent(true);
        // Sits in the bottom-right corner with the social buttons, which use their own fill-parent
        // table.
        versionTable.bottom().right();
        stage.addActor(versionTable);
        // Sets the visibility of the Login container and the registration.
        // These should be the defaults, but this is just to be safe.
        loginDialog.getContainer().setVisible(true);
        registerDialog.getContainer().setVisible(false);
        soundManager.playBackgroundMusicWithoutRemote("intro.mp3");

        // Creates the list that getParallaxBackground records textures in, so dispose can free
        // them. It must exist before dispose iterates it.
        createParallaxLayer();
        // Created last, so updateKeyboardHeight calls that arrive before show has finished are
        // ignored by its null check.
        this.keyboardOverlayManager = new KeyboardOverlayManager(this.stage);
    }

    private void createParallaxLayer() {
        parallaxTextureList = new Array<>();
    }

    /**
     * Loads a texture that repeats horizontally and clamps vertically, with linear filtering, so a
     * horizontal scroll can wrap seamlessly. The texture is recorded for disposal, and the
     * background is sized to the current window.
     */
    private ParallaxBackground getParallaxBackground(String fileName, float waitTimeMax, int speed, boolean flipX) {
        final Texture texture = getParallaxRegion(fileName);
        parallaxTextureList.add(texture);
        texture.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.ClampToEdge);
        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        final ParallaxBackground parallaxBackground = new ParallaxBackground(texture, waitTimeMax, speed, flipX);
        parallaxBackground.setSize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        return parallaxBackground;
    }

    private Texture getParallaxRegion(String fileName) {
        // The folder name gets an event-specific suffix from EventDataProvider, so the same file
        // name can resolve to a different set of images.
        return new Texture(Gdx.files.internal("assets/login/login_background" +
                EventDataProvider.getParallaxFolderExtension() + "/" + fileName));
    }

    /**
     * Builds the "server status" label and the wheel slot beside it. The probe's posted runnable
     * later replaces the slot's content.
     */
    private void initStatusTable() {
        statusTable = new VisTable();

        loadingWheelImage = new VisImage(getNewRegion("login_loading_wheel"));
        loadingWheelImage.setOrigin(Align.center);
        // Turns the wheel by -10000 degrees over 100 seconds, which is 100 degrees per second
        // clockwise and about 27.8 full turns, or until the probe result removes it.
        loadingWheelImage.addAction(Actions.rotateBy(-10_000f, 100));

        wheelsTable = new VisTable();
        wheelsTable.setBackground(getNewRegion("login_loading_wheel_background"));
        wheelsTable.add(loadingWheelImage);

        statusTable.add(new VisLabel(LOCALE_SERVICE.get("server_status"),
                new Label.LabelStyle(loginScreenAssetLoader.get("assets/login/fonts/franklin_gothic_regular_42.ttf", BitmapFont.class), Color.WHITE)));
        statusTable.add(wheelsTable).padLeft(12f);
    }

    /**
     * Four tinted icon buttons in the bottom-right corner, each opening an external page through
     * Gdx.net.openURI when its state changes. The on-screen order is set by the add calls, not by
     * creation order.
     */
    private VisTable createBottomSocialTable() {
        final VisTable root = new VisTable();
        root.setFillParent(true);
        root.bottom().right();

        final VisTable content = new VisTable();
        final VisImageButton twitterButton = UIUtils.getTintedButton(getNewRegion("login_twitter_icon"));
        final VisImageButton discordButton = UIUtils.getTintedButton(getNewRegion("login_discord_icon"));
        final VisImageButton facebookButton = UIUtils.getTintedButton(getNewRegion("login_facebook_icon"));
        final VisImageButton forumsButton = UIUtils.getTintedButton(getNewRegion("login_forum_icon"));
        twitterButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                Gdx.net.openURI("https://twitter.example/game_account");
            }
        });

        discordButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                Gdx.net.openURI("https://discord.example/invite");
            }
        });

        facebookButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                Gdx.net.openURI("https://facebook.example/game_page");
            }
        });

        forumsButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                Gdx.net.openURI("https://forums.game.example");
            }
        });

        content.add(discordButton).padLeft(8f);
        content.add(forumsButton).padLeft(8f);
        content.add(facebookButton).padLeft(8f);
        content.add(twitterButton).padLeft(8f);

        // The 30-pixel bottom and right padding keeps the buttons off the screen edge and beside
        // the version label.
        root.add(content).padBottom(30f).padRight(30f);

        return root;
    }

    /**
     * Places the news box against the right edge, vertically centered, with a texture from the
     * login atlas as its background.
     */
    private VisTable createNewsTable() {
        final VisTable root = new VisTable();
        root.setFillParent(true);
        root.center().right();

        final Container<Actor> content = new Container<>(createNewsContentTable());
        content.setBackground(getNewRegion("login_news_box"));

        root.add(content);

        return root;
    }

    /**
     * Loads twelve numbered frames (1 to 12) into the background animation at 0.16 seconds each.
     * It scales them by the larger axis ratio so both dimensions reach at least the screen size.
     */
    private Actor createHoOhTable() {
        final VisTable root = new VisTable();
        root.setFillParent(true);
        root.center();
        String filePrefix = "assets/login/kanto/Background finished ";

        for (int i = 1; i <= 12; i++) {
            final FileHandle internal = Gdx.files.internal(filePrefix + i + ".png");
            // The true flag asks for mipmaps, which help when the frame is scaled well below its
            // original size.
            final Texture texture = new Texture(internal, true);
            loginBackgroundTextures[i - 1] = new TextureRegion(texture);
        }
        // Create the animation
        AnimatedImage animatedImage = new AnimatedImage(loginBackgroundTextures, 0.16f);
        // Calculate scaling to cover entire screen
        float originalWidth = loginBackgroundTextures[0].getRegionWidth();
        float originalHeight = loginBackgroundTextures[0].getRegionHeight();
        float screenWidth = Gdx.graphics.getWidth();
        float screenHeight = Gdx.graphics.getHeight();

        // Calculate scale to cover entire screen (like CSS object-fit: cover)
        float scaleX = screenWidth / originalWidth;
        float scaleY = screenHeight / originalHeight;
        // For example, 1920x1080 frames on a 1280x1024 screen give ratios of 0.667 and 0.948.
        // Taking 0.948 makes the image 1820x1024, so the height fits exactly and the width
        // overflows.
        float scale = Math.max(scaleX, scaleY);

        animatedImage.setSize(originalWidth * scale, originalHeight * scale);
        // Wrap in container to center it
        Container<AnimatedImage> content = new Container<>(animatedImage);

        content.setFillParent(true);
        content.align(Align.center);
        content.fill();


        root.add(content).expand().fill();
        return root;
    }

    /**
     * Top-right bar holding the status table. initStatusTable must run here, before setActor, or
     * the container would receive null.
     */
    private Actor createTopRightServerStatusTable() {
        final VisTable root = new VisTable();
        root.setFillParent(true);
        root.top().right();

        initStatusTable();
        final Container<Actor> content = new Container<>();
        content.setBackground(getNewRegion("login_top_bar_right"));
        content.setActor(statusTable);

        root.add(content);

        return root;
    }

    private VisTable createTopLeftDesignTable() {
        final VisTable root = new VisTable();
        root.setFillParent(true);
        root.top().left();

        final Container<Actor> content = new Container<>();
        content.setBackground(getNewRegion("login_top_bar_left"));

        root.add(content);

        return root;
    }

    /**
     * Wraps a named region from the login atlas. It needs loginScreenAssetLoader to be set, and a
     * region name absent from the atlas gives findRegion's null.
     */
    private TextureRegionDrawable getNewRegion(String region) {
        return new TextureRegionDrawable(loginScreenAssetLoader.get(AssetLoader.LOGIN_ASSETS, TextureAtlas.class).findRegion(region));
    }

    /**
     * Lays out the news box. It has a localized "news" heading, the version and welcome text, and
     * a fixed 360x460 scroll pane with one wrapped label per changelog line.
     */
    private VisTable createNewsContentTable() {
        final VisTable content = new VisTable();

        // Define ScrollPane Style.
        final ScrollPane.ScrollPaneStyle scrollPaneStyle = new ScrollPane.ScrollPaneStyle();
        // Both scroll knobs use the "scroll_bar" region from the main game atlas through UIUtils,
        // not the login atlas.
        scrollPaneStyle.vScrollKnob = getMainGameAsset("scroll_bar");
        scrollPaneStyle.hScrollKnob = getMainGameAsset("scroll_bar");

        final Label.LabelStyle headerStyle = new Label.LabelStyle();
        headerStyle.font = loginScreenAssetLoader.get("assets/login/fonts/franklin_gothic_regular_28.ttf", BitmapFont.class);
        // Turns on color markup for the font shared from the loader. This lets the [#f5a02a]…[]
        // tag below color part of the welcome line, and it also affects every other label that
        // uses this font.
        headerStyle.font.getData().markupEnabled = true;

        final Label.LabelStyle patchNoteLabelStyle = new Label.LabelStyle(loginScreenAssetLoader.get("assets/login/fonts/franklin_gothic_regular.ttf", BitmapFont.class), Color.WHITE);

        final VisTable textAreaTable = new VisTable();
        // Read the version number from the server.properties
        try (final InputStream input = Gdx.files.internal("assets/server.properties").read()) {
            final Properties prop = new Properties();
            prop.load(input);
            final String version = prop.getProperty("version");

            final VisLabel versionLabel = new VisLabel("Version " + version, headerStyle);
            versionLabel.setAlignment(Align.center);
            versionLabel.setColor(Color.GOLD);
            final VisLabel welcomeToPboLabel = new VisLabel("Welcome to [#f5a02a]Pokemon Blaze Online[]", headerStyle);
            welcomeToPboLabel.setAlignment(Align.center);
            welcomeToPboLabel.setWrap(true);

            final VisTable labelAndWelcomeToTable = new VisTable();
            labelAndWelcomeToTable.add(versionLabel).width(320f).row();
            labelAndWelcomeToTable.add().height(12f).row();
            labelAndWelcomeToTable.add(welcomeToPboLabel).width(320f).row();

            textAreaTable.add(labelAndWelcomeToTable).row();

            final VisTable changelogTable = new VisTable();
            changelogTable.top();

            try {
                // The locale key is lowercased, so a key such as "FR" looks for changelog_fr.txt.
                // A locale without its own file falls back to changelog.txt.
                final String currentLocale = LocaleService.getGameLocaleKey().toLowerCase();
                final String changelogPath = "assets/changelogs/changelog_" + currentLocale + ".txt";
                // Fall back to the default changelog if the current locale has none.
                FileHandle changelogFile = Gdx.files.internal(changelogPath);
                if (!changelogFile.exists()) {
                    changelogFile = Gdx.files.internal("assets/changelogs/changelog.txt");
                }

                // Each line becomes its own wrapped label, 335 pixels wide and followed by an
                // 8-pixel gap, so blank lines in the file still take up space.
                final List<String> lines = IOUtils.readLines(changelogFile.read(), StandardCharsets.UTF_8);
                for (String changeLogText : lines) {
                    final VisLabel patchNotes = new VisLabel(changeLogText, patchNoteLabelStyle);
                    patchNotes.setWrap(true);
                    patchNotes.setAlignment(Align.topLeft);
                    changelogTable.add(patchNotes).top().width(335f).row();
                    changelogTable.add().height(8f).row();
                }
            } catch (IOException e) {
                LOGGER.error("An error occurred while reading changelog file.", e);
            }
            final ScrollPane pane = UIUtils.getBasicScrollPane(changelogTable);
            UIUtils.applyScrollPaneStyle(pane);
            // Forces a layout now so the pane has measured its content before it is placed in the
            // fixed-size cell.
            pane.layout();

            textAreaTable.add().height(30f).row();
            // The 360-pixel cell is wider than the 335-pixel labels, which leaves room for the
            // vertical scroll knob.
            textAreaTable.add(pane).width(360f).height(460f).expand().right().top().row();
            textAreaTable.add().height(30f).row();
        } catch (IOException e) {
            throw new GdxRuntimeException(e);
        }

        content.add(new VisLabel(LocaleService.COMMON.get("news"), new Label.LabelStyle(loginScreenAssetLoader.get("assets/login/fonts/franklin_gothic_regular_58.ttf", BitmapFont.class), Color.WHITE)))
                .padBottom(30f)
                .padRight(30f)
                .expandX()
                .left().row();

        content.add(textAreaTable).row();

        return content;
    }

    private TextureRegionDrawable getMainGameAsset(final String image) {
        return new TextureRegionDrawable(UIUtils.getAtlasRegion(image));
    }

    /**
     * Draws the login stage every frame. When a login has been recorded and no item asset update
     * is running, it builds the player and hands over to MainGameScreen, which happens once, since
     * setScreen replaces this screen.
     */
    @Override
    public void render(float delta) {
        Gdx.gl.glClearColor(97f, 97f, 97f, 1f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);

        stage.act();
        stage.draw();

        // Checks the volatile flag first, so the fields set before it in setMainGameScreen are
        // visible here. Waiting on isUpdating keeps the switch from happening while item data is
        // still changing.
        if (loggedInSuccessfully && !itemsDataUpdater.isUpdating()) {

            // The steps up to stopBackgroundMusic finish the asset work that setMainGameScreen
            // started, before the game screen is built.
            ClientModule.getAssetsURLResolverService()
                    .dispose();

            itemsDataUpdater.startDownloadingPendingAssetsAfterStandardAssetResolutionFailure();

            // Stop background music.
            soundManager.stopBackgroundMusic();
            final Viewport secondaryViewport = new ScreenViewport();
            // The 2200 passed to SpriteBatch is the number of sprites it can buffer before it has
            // to flush.
            final Stage secondaryStage = new Stage(secondaryViewport, new SpriteBatch(2200));
            OrthographicCamera gameCamera = new OrthographicCamera(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
            final OurPlayer ourPlayer = getPlayer(loginSuccessMessage, secondaryStage, gameCamera);

            // The first party slot becomes the party leader, using its dex number, shiny and alpha
            // flags and the login's shiny particle id. An empty party gets the no-op leader, so
            // later calls on the leader still have an object.
            if (!ourPlayer.getParty().isEmpty()) {
                final OurPokemon ourPokemon = ourPlayer.getParty().get(0);
                ourPlayer.setupPartyLeader(ourPokemon.getPokedexNum(), ourPokemon.isShiny(), loginSuccessMessage.getShinyParticleId(), ourPokemon.isAlpha());
                ourPlayer.updatePartyLeaderPosition();
            } else {
                ourPlayer.setupPartyLeader(new PartyLeaderPokemon.NOOPPartyLeader());
            }
            ourPlayer.setShinyParticleId(loginSuccessMessage.getShinyParticleId());
            ourPlayer.setDonatorTokens(loginSuccessMessage.getDonatorTokens());
            ourPlayer.setCrewId(loginSuccessMessage.getCrewId());
            ourPlayer.sortPartyAndMoves();
            // The player is registered with the manager before MainGameScreen is constructed, so
            // the new screen finds it already set.
            playerManager.setPlayer(ourPlayer);
            final MainGameScreen mainGameScreen = new MainGameScreen(ourPlayer, mapManager, playerManager, loginSuccessMessage,
                    false, secondaryViewport, secondaryStage, gameAnalytics, gameCamera, activityStateUpdateCallback,
                    userChatInitMessage);
            game.setScreen(mainGameScreen);
            // Enemy players are added after setScreen, with the new screen's own stage and camera,
            // so they belong to the game scene and not to the login stage.
            mapManager.addEnemyPlayer(loginSuccessMessage.getEnemiesList(), mainGameScreen.getSecondaryStage(), mainGameScreen.getCamera());
            playerManager.setClientNotificationService(ClientModule.getClientNotificationService());
        }
    }

    /**
     * Shrinks the UI on short windows. At a height of 900 or less each world unit covers 2 pixels,
     * so a 1600x900 window gets a 3200x1800 world and the widgets look half as large. Taller
     * windows use 1 unit per pixel.
     */
    @Override
    public void resize(int width, int height) {
        // The cast requires ViewportUtils.createLoginScreenViewPort to return a ScreenViewport.
        // Any other type would throw a ClassCastException here.
        ScreenViewport viewport = (ScreenViewport) stage.getViewport();
        if (height <= 900) {
            viewport.setUnitsPerPixel(2f);

        } else {
            viewport.setUnitsPerPixel(1f);
        }
        viewport.update(width, height, true);
        if (backgroundRoot != null) {
            // Uses the same integer-division padding as show. A 1600x900 window gives 80 pixels on
            // the left and 63 at the bottom, and invalidate makes the table lay out again with the
            // new values.
            backgroundRoot.padLeft(width / 100 * 5f).padBottom(height / 100 * 7);
            backgroundRoot.invalidate();
        }
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void hide() {

    }

    /**
     * Frees the textures this screen made: the loader's assets, the register dialog's textures,
     * the twelve background frames, any parallax textures and the keyboard overlay. Both arrays
     * have to be filled, which show does.
     */
    @Override
    public void dispose() {
        loginScreenAssetLoader.dispose();
        registerDialog.disposeTextures();
        for (TextureRegion hoohTexture : loginBackgroundTextures) {
            hoohTexture.getTexture().dispose();
        }
        for (Texture texture : parallaxTextureList) {
            texture.dispose();
        }
        this.keyboardOverlayManager.dispose();
    }

    /**
     * Display a registration failure {@link LoginOkDialog} to the user as a result of the server's response.
     */
    public void showRegistrationFailureDialog(int id) {
        // The server's id is an index into AccessConstants.values(), so it must lie between 0 and
        // the number of constants minus one. The register button is enabled again so the user can
        // retry.
        final LoginOkDialog registrationSuccess = new LoginOkDialog(AccessConstants.values()[id].getText(), loginScreenAssetLoader, loginDialog, false);
        stage.addActor(registrationSuccess.fadeIn());
        registerDialog.enableRegisterButton();
    }

    /**
     * Display a Login failure {@link LoginOkDialog} to the user as a result of the server's response.
     */
    public void showLoginFailureDialog(NetworkProtocol.NetworkMessage.LoginFailure message) {
        // The constant's text is used as a format pattern. It gets the ban reason when the message
        // carries one, and otherwise a fixed sentence about ban appeals, so a pattern with one %s
        // shows either.
        final AccessConstants accessConstants = AccessConstants.values()[message.getId()];
        final String messageToShow;
        if (message.hasBanReason()) {
            messageToShow = String.format(accessConstants.getText(), message.getBanReason());
        } else {
            messageToShow = String.format(accessConstants.getText(), "Please create a ban appeal to discuss your ban further.");
        }
        final LoginOkDialog okDialog = new LoginOkDialog(messageToShow, loginScreenAssetLoader, loginDialog, false);
        stage.addActor(okDialog.fadeIn());
    }

    public void showOldClientVersionMessage(NetworkProtocol.NetworkMessage.OldClientVersionMessage oldClientVersionMessage) {
        // Fills the localized "old_client" text with the local version read in show and the
        // version the server reports. The login button is then enabled again.
        String text = LOCALE_SERVICE.get("old_client", version, oldClientVersionMessage.getServerVersion());
        LoginOkDialog oldClientDialog = new LoginOkDialog(text, loginScreenAssetLoader, loginDialog, true);

        stage.addActor(oldClientDialog.fadeIn());
        loginDialog.enableLoginButton();
    }

    /**
     * Only stores the message. render passes it to MainGameScreen when the switch happens.
     */
    public void initialiseChatSystem(NetworkProtocol.NetworkMessage.UserChatInitMessage userChatInitMessage) {
        this.userChatInitMessage = userChatInitMessage;
    }

    /**
     * Set the assets loader up for the login screen this screen belongs to.
     */
    public void setLoader(AssetLoader loginScreenAssetLoader) {
        // Has to be called before show, because show, the dialogs and every getNewRegion call read
        // from this loader.
        this.loginScreenAssetLoader = loginScreenAssetLoader;
    }

    /**
     * Stored until the game screen is built, since it is only passed to MainGameScreen.
     */
    public void setGameAnalytics(GameAnalytics gameAnalytics) {
        this.gameAnalytics = gameAnalytics;
    }

    /**
     * Display ui elements for the login dialog and hide the registration ones.
     */
    public void showLoginDialog() {
        // Clears the root and adds back only the login container, so the two dialogs never share
        // the layout.
        backgroundRoot.clear();
        loginDialog.getContainer().setVisible(true);
        registerDialog.getContainer().setVisible(false);
        backgroundRoot.add(loginDialog.getContainer()).row();
        loginDialog.focusNeededField();

    }

    /**
     * Display ui element for the registration dialog and hide other ui elements.
     */
    public void showRegisterDialog() {
        // Mirrors showLoginDialog but without a focus call. The register container becomes the
        // root's only cell.
        backgroundRoot.clear();
        loginDialog.getContainer().setVisible(false);
        registerDialog.getContainer().setVisible(true);
        backgroundRoot.add(registerDialog.getContainer());
    }

    /**
     * Called with the login result. It starts resolving asset download URLs on a separate thread
     * and checks whether new item assets need updating, then stores the data render needs.
     */
    public void setMainGameScreen(NetworkProtocol.NetworkMessage.LoginSuccessMessage loginSuccessMessage, MapManager mapManager,
                                  OurPlayerManager playerManager) {

        ClientModule.getAssetsURLResolverService()
                .setAndResolveOnSeparateThread(loginSuccessMessage.getAssetDownloadURLList());

        itemsDataUpdater.updateItemAssetsIfRequired(loginSuccessMessage.getNewItemsToAddList());

        this.mapManager = mapManager;
        this.playerManager = playerManager;
        this.loginSuccessMessage = loginSuccessMessage;
        // Set last, so the volatile write publishes the three fields above to render's thread.
        loggedInSuccessfully = true;
    }

    /**
     * Display a dialog to tell the user their registration succeeded and redisplay the login ui elements.
     */
    public void showRegSuccess() {
        // showLoginDialog already hides the register container. The extra hide and the button
        // re-enable leave the register dialog ready for another attempt.
        showLoginDialog();
        registerDialog.getContainer().setVisible(false);
        registerDialog.enableRegisterButton();
        final LoginOkDialog registrationSuccess = new LoginOkDialog(LocaleService.COMMON.get("registration_success"), loginScreenAssetLoader, loginDialog, false);
        stage.addActor(registrationSuccess.fadeIn());
    }

    /**
     * Creates an {@link OurPlayer} based on the {@link NetworkProtocol.NetworkMessage.LoginSuccessMessage}.
     */
    private OurPlayer getPlayer(NetworkProtocol.NetworkMessage.LoginSuccessMessage message, Stage secondaryStage, OrthographicCamera gameCamera) {
        final List<OurPokemon> party = new ArrayList<>();

        for (NetworkProtocol.NetworkMessage.OurPokemonMessage p : message.getPartyList()) {
            // Add moves to the pokemon.
            final List<PokemonMove> moves = new ArrayList<>();
            addMoves(p, moves);

            // The gender byte is used as an index into Gender.values(), and the same pattern
            // applies to AdminLevel below, so the server must send valid ordinals.
            final OurPokemon pokemon = new OurPokemon(p.getPokedexNum(), getBaseStages(),
                    p.getId(), StatsFactoryKt.createClientPokemonStats(p), moves,
                    p.getExp(), p.getExpForNextLevel(), p.getSlotNum(), p.getEvolutionPokedexNum(),
                    p.getIsShiny(), p.getIsAlpha(), p.getNature(), Gender.values()[p.getGender()],
                    p.getHoldItemId(), p.getCaughtPlace(), p.getOriginalOwner(),
                    StatusEffect.getStatusEffect(p.getStatus()), p.getAbility(),
                    p.getLevel(), p.getCurrentHp(), p.getHappiness(),
                    Rarity.fromId(p.getRarityId()), p.getIvPotionsUsed(), p.getIvRandomizersUsed(),
                    PBORegion.fromId(p.getCaughtRegionId()), PokemonSkillData.fromNetworkPokemonSkillData(p.getPokemonSkillData()));
            party.add(pokemon);
        }

        final PlayerStatisticsAndAchievementsDataWrapper achievementsDataWrapper = UIUtils.getAsset("assets/achievement/achievement_data",
                PlayerStatisticsAndAchievementsDataWrapper.class);

        final Bag bag = new Bag();
        createPlayerBag(bag, message.getItemsList());
        final NetworkProtocol.NetworkMessage.PaperDollMessage paperDollMessage = message.getPaperDollMessage();

        final MountablePlayerAnimation animation = AnimationFactory.forNetworkPlayers(paperDollMessage.getPaperDollsList(),
                paperDollMessage.getEyesId(), paperDollMessage.getSkinId(),
                message.getFacing());

        // Each unlocked achievement id sets the bit of that number. For example, ids 3 and 70 set
        // bits 3 and 70, and the BitSet grows as needed.
        final BitSet unlockedAchievement = new BitSet();
        for (int achievementId : message.getUnlockedAchievementsList()) {
            unlockedAchievement.set(achievementId);
        }

        // The title id is resolved through the achievement data, and the player's visibility flag
        // is the inverse of isUnderBridge.
        final OurPlayer ourPlayer = new OurPlayer(message.getUserName(), achievementsDataWrapper.getTitleOrEmpty(message.getTitleId()),
                message.getId(), new Vector2(message.getPosX(), message.getPoxY()),
                message.getFacing(), party, bag, message.getMoney(), AdminLevel.values()[message.getAdminLevel()],
                animation, PlayerMountsKt.createForOurPlayer(message), !message.getIsUnderBridge(), secondaryStage,
                message.getHasAnyPassActivated(), unlockedAchievement, getUnlockedMoodPacks(message.getUnlockedMoodItemIdsList()),
                gameCamera, message.getShowFollowPokemon());
        ourPlayer.setGender(Gender.values()[message.getGender()]);
        ourPlayer.setShowTrainerCard(message.getShowTrainerCard());
        ourPlayer.setHideServerSideTrainers(message.getHideOtherTrainers());
        ourPlayer.setAutoEvAssignment(message.getAutoEvAssignment());
        ourPlayer.setTitles(new ArrayList<>(message.getAvailableTitlesList()));
        ourPlayer.setCanUsePokedex(message.getCanUsePokedex());
        return ourPlayer;
    }

    /**
     * Maps each unlocked premium mood item to the pack it belongs to. The result is a set, so
     * items 501 and 502 from the same pack 7 would give just {7}.
     */
    private IntSet getUnlockedMoodPacks(List<Integer> unlockedMoodItemIdsFromServer) {
        final MoodDataWrapper moodDataWrapper = UIUtils.getAsset("assets/ui/mood/mood_data.csv", MoodDataWrapper.class);
        final IntSet unlockedMoodPacksForPlayer = new IntSet();
        for (int unlockedMoodItemId : unlockedMoodItemIdsFromServer) {
            final int packId = moodDataWrapper.getPremiumMoodsByItemId().get(unlockedMoodItemId).getPackId();
            unlockedMoodPacksForPlayer.add(packId);
        }
        return unlockedMoodPacksForPlayer;
    }

    /**
     * Creates a {@link Bag} from the {@link NetworkProtocol.NetworkMessage.ItemMessage}.
     *
     * @param bag   bag to add items to.
     * @param items list of items.
     */
    private void createPlayerBag(Bag bag, List<NetworkProtocol.NetworkMessage.ItemMessage> items) {
        for (NetworkProtocol.NetworkMessage.ItemMessage x : items) {
            bag.addItem(x.getItemId(), x.getQuantity());
        }
    }

    /**
     * Adds a {@link List<PokemonMove>} of moves based on the {@link NetworkProtocol.NetworkMessage.OurPokemonMessage}.
     */
    private void addMoves(NetworkProtocol.NetworkMessage.OurPokemonMessage p, List<PokemonMove> moves) {
        for (NetworkProtocol.NetworkMessage.PokemonMoveMessage x : p.getMovesList()) {
            final PokemonMove move = new PokemonMove(
                    x.getMoveId(), x.getPp(), x.getMaxpPp(), x.getName(),
                    x.getSlotNum(), x.getMaxPpUseCounter()
            );
            moves.add(move);
        }
    }

    /**
     * Gets the base stages for Pokemon.
     */
    private Map<StatType, Integer> getBaseStages() {
        return OurPlayerManager.getStatStages();
    }

    public Stage getStage() {
        return stage;
    }

    /**
     * Stored and passed to MainGameScreen when render switches screens.
     */
    public void setActivityStateUpdateCallback(Consumer<String> activityStateUpdateCallback) {
        this.activityStateUpdateCallback = activityStateUpdateCallback;
    }

    /**
     * Forwards keyboard height changes to the overlay once show has created it. Calls made before
     * that are ignored.
     */
    public void updateKeyboardHeight(final int kbHeight, final boolean visible) {
        if (keyboardOverlayManager != null) {
            this.keyboardOverlayManager.setKeyboardHeight(kbHeight, visible);
        }
    }

}
