/*
 * Shows the startup loading screen while the login and main-screen assets and the core fonts load
 * in the background, then switches to the login screen. show() first loads the loading screen's
 * own atlas, logo and fonts synchronously. It then builds a logo, a rotating hint area and a
 * progress bar with a moving knob, and only queues the heavier loaders. On first launch it adds a
 * language picker that hides the hint and bar until the player confirms a language. Each render()
 * eases the bar toward the average progress of the three loaders. When the language is set and all
 * loaders report done, it hands the login loader, analytics and activity callback to the
 * LoginScreen and sets it as the game's screen.
 */
package com.jalvera.game.client.ui.screens;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ProgressBar;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TiledDrawable;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.kotcrab.vis.ui.VisUI;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTable;
import com.jalvera.game.client.ClientCreator;
import com.jalvera.game.client.assets.loader.AssetLoader;
import com.jalvera.game.client.assets.loader.LoadingScreenAssetsLoader;
import com.jalvera.game.client.assets.loader.LoginScreenAssetLoader;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.ui.dialogs.LanguageChangeListenerRegistrar;
import com.jalvera.game.client.ui.dialogs.LocaleService;
import com.jalvera.game.client.ui.dialogs.battle.AnimationAdder;
import com.jalvera.game.client.ui.screens.loading.CatchPokemonHintWidget;
import com.jalvera.game.client.ui.screens.loading.HalloweenHintWidgetsKt;
import com.jalvera.game.client.ui.screens.loading.JustImageAndTextWidgetKt;
import com.jalvera.game.client.ui.screens.loading.LoadingHintWidget;
import com.jalvera.game.client.ui.screens.loading.MegaStoneHintWidget;
import com.jalvera.game.client.ui.screens.loading.PokedexHintWidget;
import com.jalvera.game.client.ui.widget.AnimatedImage;
import com.jalvera.game.client.ui.widget.SoundImageButton;
import com.jalvera.game.client.util.Consumer;
import com.jalvera.game.client.util.FontManager;
import com.jalvera.game.client.util.Function;

import de.golfgl.gdxgameanalytics.GameAnalytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.apache.commons.lang3.mutable.MutableInt;

public class LoadingScreen implements Screen {

  private static final String LOGIN_FONTS_DIRECTORY = "login/fonts/";

  private Batch spriteBatch;

  private ProgressBar progressBar;
  private TextureAtlas loadingAtlas;
  private AnimatedImage emojiImage;
  private VisTable emojiTable;
  /**
   * Empty spacer cell in front of the knob; render() changes its width to slide the knob along the
   * bar.
   */
  private Cell pikachuCell;

  private Stage stage;
  /**
   * Smoothed load fraction from 0 to 1 that trails the real loader progress and drives both the
   * bar and the knob.
   */
  private float progress;

  private final FontManager fontManager = FontManager.getInstance();

  /**
   * Replaced in show() by the stored preference, and set to true again when the language is
   * confirmed; while it is false, render() never leaves this screen.
   */
  private boolean languageSet = true;

  private final GameAnalytics gameAnalytics;
  private final Consumer<String> activityStateUpdateCallback;
  private final LoadingScreenAssetsLoader loadingScreenAssetLoader;
  private final Game game;
  private AssetLoader loginScreenAssetLoader;
  private AssetLoader mainScreenAssetLoader;

  public LoadingScreen(final GameAnalytics gameAnalytics, final Consumer<String> activityStateUpdateCallback) {
    this.gameAnalytics = gameAnalytics;
    this.activityStateUpdateCallback = activityStateUpdateCallback;
    this.loadingScreenAssetLoader = ClientModule.getInstance(LoadingScreenAssetsLoader.class);
    // The injected ClientCreator is the Game whose setScreen() render() calls to move on to the
    // login screen.
    this.game = ClientModule.getInstance(ClientCreator.class);
  }

  @Override
  public void show() {
    loadingScreenAssetLoader.loadAssets();
    // Blocks until the loading screen's own assets are in, because the atlas, logo and fonts below
    // are read with get() straight away.
    loadingScreenAssetLoader.finishLoading();
    this.loadingAtlas = loadingScreenAssetLoader.get("login/atlas/loading.atlas", TextureAtlas.class);
    this.loginScreenAssetLoader = new LoginScreenAssetLoader();
    this.mainScreenAssetLoader = ClientModule.getInjector().getMainAssetLoader();
    spriteBatch = new SpriteBatch();
    final Viewport viewPort = new ScreenViewport();
    stage = new Stage(viewPort, spriteBatch);

    if (!VisUI.isLoaded()) {
      VisUI.load();
    }

    // Building this table also assigns progressBar, emojiTable, emojiImage and pikachuCell, which
    // every render() uses.
    final VisTable loadingTable = getLoadingTable();
    VisTable root = new VisTable();
    root.setFillParent(true);

    VisImage logo = new VisImage(loadingScreenAssetLoader.get("login/logo.png", Texture.class));
    VisTable logoContainer = new VisTable();
    logoContainer.add(logo).top().row();

    final VisTable stackTable = new VisTable();
    stackTable.setFillParent(true);
    stackTable.center().padBottom(100);

    final VisTable animationRoot = new VisTable();
    final VisTable textRoot = new VisTable();

    stackTable.add(logoContainer).row();
    stackTable.add().height(20).row();
    stackTable.add(animationRoot).height(300).row();
    stackTable.add().height(20).row();
    stackTable.add(textRoot).row();
    stackTable.add().height(60).row();
    stackTable.add(loadingTable).row();
    BitmapFont font = loadingScreenAssetLoader.get("ui/font/tauri.fnt", BitmapFont.class);
    final Label.LabelStyle style = new Label.LabelStyle(font, Color.BLACK);

    VisTable languageTable = new VisTable();
    languageTable.setFillParent(true);
    languageTable.center();

    // This call also stores the result in languageSet, which the check further down reads to
    // decide whether the picker is added to the stage.
    if (!isLanguageSetAndUpdateInternalBoolean()) {
      animationRoot.setVisible(false);
      textRoot.setVisible(false);
      loadingTable.setVisible(false);

      // The Runnable runs once the picker has faded out after confirmation, and shows the hint
      // area and bar again.
      languageTable.add(createLanguageTable(style, new Runnable() {
        @Override
        public void run() {
          animationRoot.setVisible(true);
          textRoot.setVisible(true);
          loadingTable.setVisible(true);
        }
      }));
    }


    // Mutable holder so the anonymous callback can advance the shared position across calls.
    final MutableInt hintIndex = new MutableInt(0);
    final List<LoadingHintWidget> hints = new ArrayList<>();
    addHintWidgets(hints);
    // hints.get(0) below needs at least one hint in the list.
    Collections.shuffle(hints);

    // The first hint (index 0) is shown directly, so the counter is moved to 1 for the callback's
    // first pick.
    hintIndex.increment();
    final LoadingHintWidget firstWidget = hints.get(0);
    final List<LoadingHintWidget> hintsCopy = hints;
    final Label.LabelStyle styleCopy = style;
    // The callback is passed back into addAndAnimate each time, so hints keep cycling as long as
    // the screen lives.
    firstWidget.addAndAnimate(animationRoot, textRoot, styleCopy, new Function0<Unit>() {
      @Override
      public Unit invoke() {
        animationRoot.clear();
        textRoot.clear();
        // With 4 hints the order is 0, 1, 2, 3, then the counter reaches 4 and is reset, so the
        // next pick is 0. With a single hint the counter keeps growing, but Math.min clamps the
        // pick to index 0.
        LoadingHintWidget widget = hintsCopy.get(Math.min(hintIndex.getValue(), hintsCopy.size() - 1));
        hintIndex.increment();
        // The counter is reset only when it equals the size exactly.
        if (hintIndex.getValue() == hintsCopy.size()) {
          hintIndex.setValue(0);
        }
        widget.addAndAnimate(animationRoot, textRoot, styleCopy, this);
        return null;
      }
    });

    stage.addActor(root);
    stage.addActor(stackTable);

    // Added on top of the other tables and faded in from zero alpha over one second.
    if (!languageSet) {
      stage.addActor(languageTable);
      languageTable.setColor(1f, 1f, 1f, 0);
      languageTable.addAction(Actions.fadeIn(1f));
    }

    Gdx.input.setInputProcessor(stage);
    // These loaders are only queued here; render() advances them and waits for them to finish.
    loginScreenAssetLoader.loadAssets();
    mainScreenAssetLoader.loadAssets();
    fontManager.queueCoreFonts();
    AnimationAdder.INSTANCE.init();
  }

  private static void addHintWidgets(final List<LoadingHintWidget> hints) {
    // During the Halloween event only the seasonal hints are used, not in addition to the normal
    // ones.
    if (EventDataProvider.isHalloween()) {
      hints.addAll(HalloweenHintWidgetsKt.getHalloweenWidgets2023());
    } else {
      hints.add(new CatchPokemonHintWidget());
      hints.add(new PokedexHintWidget());
      hints.add(new MegaStoneHintWidget());
      hints.addAll(JustImageAndTextWidgetKt.getALL_TEXT_IMAGE_HINTS());
    }
  }

  /**
   * Builds a prompt, four flag buttons and a hidden confirm panel. Picking a flag fills in the
   * panel text and shows it. Confirming stores the language, fades the picker out over one second,
   * then sets languageSet, runs onApplyTask and removes the picker from the stage.
   */
  private VisTable createLanguageTable(final Label.LabelStyle style, final Runnable onApplyTask) {
    final VisTable root = new VisTable();
    root.top();

    final String selectLanguageText = LocaleService.COMMON.get("select_language");
    Label.LabelStyle style1 = new Label.LabelStyle(loadingScreenAssetLoader.get(LOGIN_FONTS_DIRECTORY + "franklin_gothic_regular_28.ttf", BitmapFont.class), Color.BLACK);
    root.add(new VisLabel(selectLanguageText, style1)).top().row();

    final VisTable buttons = new VisTable();

    // withChecked is true, so the selected flag stays gray-tinted while it is checked.
    final VisImageButton english = getTintedButton(new TextureRegionDrawable(loadingAtlas.findRegion("en")), true);
    final VisImageButton chinese = getTintedButton(new TextureRegionDrawable(loadingAtlas.findRegion("zh")), true);
    final VisImageButton portuguese = getTintedButton(new TextureRegionDrawable(loadingAtlas.findRegion("pt")), true);
    final VisImageButton spanish = getTintedButton(new TextureRegionDrawable(loadingAtlas.findRegion("es")), true);

    buttons.add(english);
    buttons.add().width(12);
    buttons.add(portuguese);
    buttons.add().width(12);
    buttons.add(chinese);
    buttons.add().width(12);
    buttons.add(spanish);


    // Resolves "fancy_button_green" and its _hover and _clicked variants from the loading atlas.
    final VisImageButton.VisImageButtonStyle style2 = getImageButtonStyleWithCheckedAsHoverButton("fancy_button_green", new Function<String, TextureRegionDrawable>() {
      @Override
      public TextureRegionDrawable apply(final String name) {
        return new TextureRegionDrawable(loadingAtlas.findRegion(name));
      }
    });

    final VisImageButton confirmButton = new SoundImageButton(style2);

    final TextureRegionDrawable drawable = new TextureRegionDrawable(loadingAtlas.findRegion("fancy_tick"));
    confirmButton.add(new VisImage(drawable));

    final VisTable applyTable = new VisTable();
    // The copied style shares the same BitmapFont, so enabling markup here affects every label
    // drawn with that font.
    final Label.LabelStyle labelStyle = new Label.LabelStyle(style);
    labelStyle.fontColor = Color.WHITE;
    labelStyle.font.getData().markupEnabled = true;
    String confirmText = LocaleService.COMMON.get("select_language_confirm", LocaleService.COMMON.get("english"));
    final VisLabel infoLabel = new VisLabel(confirmText, labelStyle);

    applyTable.add(infoLabel).row();
    applyTable.add().height(12).row();
    applyTable.add(confirmButton).width(96).height(24);

    // A ButtonGroup keeps at least one button checked, so the first one added (english) starts out
    // checked. It is unchecked here so that clicking any flag, english included, shows the confirm panel.
    final ButtonGroup<VisImageButton> languageButtons = new ButtonGroup<>(english, portuguese, chinese, spanish);
    languageButtons.setMinCheckCount(0);
    english.setChecked(false);
    // After this, the checked flag cannot be unchecked by clicking it again.
    languageButtons.setMinCheckCount(1);

    confirmButton.addListener(new ChangeListener() {
      @Override
      public void changed(ChangeEvent event, Actor actor) {
        // Any state other than english, portuguese or chinese being checked, including none
        // checked, maps to spanish.
        final String language;
        if (languageButtons.getChecked() == english) {
          language = "english";
        } else if (languageButtons.getChecked() == portuguese) {
          language = "portuguese";
        } else if (languageButtons.getChecked() == chinese) {
          language = "chinese";
        } else {
          language = "spanish";
        }
        // Saves and broadcasts the language immediately; the picker is removed only after the fade
        // finishes.
        setLanguage(language);
        root.addAction(Actions.sequence(Actions.fadeOut(1f), Actions.run(new Runnable() {
          @Override
          public void run() {
            languageSet = true;
            onApplyTask.run();
            root.remove();
          }
        })));
      }
    });

    english.addListener(new ChangeListener() {
      @Override
      public void changed(ChangeEvent event, Actor actor) {
        infoLabel.setText(LocaleService.COMMON.get("select_language_confirm", LocaleService.COMMON.get("english")));
        applyTable.setVisible(true);
      }
    });

    portuguese.addListener(new ChangeListener() {
      @Override
      public void changed(ChangeEvent event, Actor actor) {
        infoLabel.setText(LocaleService.COMMON.get("select_language_confirm", LocaleService.COMMON.get("portuguese")));
        applyTable.setVisible(true);
      }
    });

    chinese.addListener(new ChangeListener() {
      @Override
      public void changed(ChangeEvent event, Actor actor) {
        infoLabel.setText(LocaleService.COMMON.get("select_language_confirm", LocaleService.COMMON.get("chinese")));
        applyTable.setVisible(true);
      }
    });

    spanish.addListener(new ChangeListener() {
      @Override
      public void changed(ChangeEvent event, Actor actor) {
        infoLabel.setText(LocaleService.COMMON.get("select_language_confirm", LocaleService.COMMON.get("spanish")));
        applyTable.setVisible(true);
      }
    });


    // Only one flag can be checked at a time; checking another one unchecks the previous flag.
    languageButtons.setMaxCheckCount(1);
    // Stays hidden until a flag's change listener shows it.
    applyTable.setVisible(false);

    root.add().height(12).row();
    root.add(buttons).row();
    root.add().height(24).row();
    root.add(applyTable).row();

    return root;
  }

  /**
   * flush() writes the two keys to storage before listeners are told, so anything reading the
   * preferences on notification sees the new language.
   */
  private void setLanguage(String language) {
    final Preferences pokemonBlazeOnline = Gdx.app.getPreferences("PokemonBlazeOnline");
    pokemonBlazeOnline.putBoolean("language_set", true);
    pokemonBlazeOnline.putString("language", language);
    pokemonBlazeOnline.flush();
    ClientModule.getInstance(LanguageChangeListenerRegistrar.class).notifyLanguageChanged(language);
  }

  private boolean isLanguageSetAndUpdateInternalBoolean() {
    final Preferences pokemonBlazeOnline = Gdx.app.getPreferences("PokemonBlazeOnline");
    // Only the presence of the key counts, not its boolean value.
    languageSet = pokemonBlazeOnline.contains("language_set");
    return languageSet;
  }

  @Override
  public void render(float delta) {
    Gdx.gl.glClearColor(97, 97, 97, 1);
    Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
    // The stage is drawn with the progress value from the previous frame; the new value is applied
    // by doLoadingRelatedUpdates after draw.
    stage.act();
    stage.draw();
    // Moves 10% of the way toward the target each frame. With progress 0 and a target of 0.5, the
    // next frame gives 0.05 and the one after 0.095, so the bar eases in rather than jumping.
    this.progress = Interpolation.linear.apply(progress, (loginScreenAssetLoader.getProgress() + mainScreenAssetLoader.getProgress() + fontManager.getProgress()) / 3f, 0.1f);

    doLoadingRelatedUpdates();

    // && short-circuits, so mainScreenAssetLoader.update() is called only on frames where the
    // login loader reports done, and fontManager.update() only when both loaders do. While
    // languageSet is false, no update() call is made at all.
    if (languageSet && loginScreenAssetLoader.update() && mainScreenAssetLoader.update() && fontManager.update()) {

      LoginScreen loginScreen = ClientModule.getInstance(LoginScreen.class);
      loginScreen.setLoader(loginScreenAssetLoader);
      loginScreen.setGameAnalytics(gameAnalytics);
      loginScreen.setActivityStateUpdateCallback(activityStateUpdateCallback);
      // Game.setScreen calls hide() on this screen, which disposes it.
      game.setScreen(loginScreen);
      Gdx.graphics.setForegroundFPS(60);
    }
  }

  private void doLoadingRelatedUpdates() {
    progressBar.setValue(this.progress * 100);
    // The bar is 420 wide, so the spacer width puts the knob's center at the end of the filled
    // part. At 50% with a 40-wide knob, the width is 210 - 20 = 190.
    pikachuCell.left().width(this.progress * 420 - emojiImage.getWidth() / 2);
    // Needed so the table lays out again with the new spacer width.
    emojiTable.invalidate();
  }


  private VisTable getLoadingTable() {
    VisTable root = new VisTable();
    createPikachuLoadingBar(root);
    return root;
  }

  private void createPikachuLoadingBar(VisTable root) {
    root.left().top();
    final Stack happinessEmojiAndBarStack = new Stack();

    ProgressBar.ProgressBarStyle progressBarStyle = new ProgressBar.ProgressBarStyle();
    progressBarStyle.background = new TextureRegionDrawable(loadingAtlas.findRegion("loading_bar"));
    progressBarStyle.knobBefore = new TiledDrawable(new TextureRegionDrawable(loadingAtlas.findRegion("loading_bar_completed")));
    // Lets the filled part shrink to zero width at value 0 instead of keeping the region's own
    // width.
    progressBarStyle.knobBefore.setMinWidth(0);
    // The range is 0 to 100 with step 1, which is why doLoadingRelatedUpdates multiplies the
    // fraction by 100.
    progressBar = new ProgressBar(0, 100, 1, false, progressBarStyle);
    progressBar.setValue(0);
    final VisTable barTable = new VisTable();
    barTable.add(progressBar).width(420);

    emojiTable = new VisTable();
    emojiTable.setFillParent(true);
    emojiTable.top();
    emojiImage = new AnimatedImage(new TextureRegion(loadingAtlas.findRegion("knob_sprite")), 1, 4, 0.1f);
    pikachuCell = emojiTable.add().left();
    // expandX on the knob cell keeps the spacer in front of it at exactly the width set each
    // frame.
    emojiTable.add(emojiImage).expandX().left();

    happinessEmojiAndBarStack.add(barTable);
    happinessEmojiAndBarStack.add(emojiTable);
    root.add(happinessEmojiAndBarStack);
  }


  @Override
  public void resize(int width, int height) {
    // The camera is reset to a y-up orthographic projection after the viewport update.
    stage.getViewport().update(width, height);
    ((OrthographicCamera) stage.getCamera()).setToOrtho(false);
  }

  @Override
  public void pause() {

  }

  @Override
  public void resume() {

  }

  @Override
  public void hide() {
    // Disposing on hide means this instance cannot be shown again once the game leaves it.
    dispose();
  }

  @Override
  public void dispose() {
    stage.dispose();
    // Paired with the VisUI.load() guarded by isLoaded() in show().
    VisUI.dispose();
    spriteBatch.dispose();
  }

  /**
   * tint() makes a new tinted drawable from the same region for each state: gray when pressed,
   * light gray on hover, black when disabled. When withChecked is true, the checked state is also
   * gray.
   */
  public static VisImageButton.VisImageButtonStyle getTintedDrawableStyle(final TextureRegionDrawable drawable, final boolean withChecked) {
    final VisImageButton.VisImageButtonStyle style = new VisImageButton.VisImageButtonStyle();
    style.imageUp = drawable;
    style.imageDown = drawable.tint(Color.GRAY);
    style.imageOver = drawable.tint(Color.valueOf("d1d1d1"));
    style.imageDisabled = drawable.tint(Color.BLACK);
    if (withChecked) {
      style.imageChecked = drawable.tint(Color.GRAY);
    }
    return style;
  }

  /**
   * Derives state names from buttonName, e.g. "fancy_button_green" gives
   * "fancy_button_green_hover" for over and checked, and "fancy_button_green_clicked" for down.
   * Disabled reuses the up image.
   */
  public static VisImageButton.VisImageButtonStyle getImageButtonStyleWithCheckedAsHoverButton(final String buttonName, final Function<String, TextureRegionDrawable> textureRegionDrawableFunction) {
    VisImageButton.VisImageButtonStyle buttonStyle = new VisImageButton.VisImageButtonStyle();
    buttonStyle.up = textureRegionDrawableFunction.apply(buttonName);
    buttonStyle.over = textureRegionDrawableFunction.apply(buttonName + "_hover");
    buttonStyle.down = textureRegionDrawableFunction.apply(buttonName + "_clicked");
    buttonStyle.checked = textureRegionDrawableFunction.apply(buttonName + "_hover");
    buttonStyle.disabled = textureRegionDrawableFunction.apply(buttonName);
    return buttonStyle;
  }

  /**
   * Wraps the tinted style in a SoundImageButton, the button type used for the flags.
   */
  public static VisImageButton getTintedButton(final TextureRegionDrawable drawable, final boolean withChecked) {
    final VisImageButton.VisImageButtonStyle style = getTintedDrawableStyle(drawable, withChecked);
    return new SoundImageButton(style);
  }
}
