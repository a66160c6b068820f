/*
 * Shows a modal captcha dialog that draws an image of a generated PIN, checks the typed text
 * against a hash of that PIN, and sends timing, try and input counts to the server. The
 * constructors pick one of two setup paths. The manual path is moderator-driven: it locks the map
 * keyboard, always shows a countdown and sends a manual response message. The automated path runs
 * a callback on success and only uses a countdown when timeOutSeconds is positive. Both paths
 * share the startTime and totalTries fields. Each path schedules a libGDX Timer task that exits
 * the game if the window is still visible when it fires, and a correct answer cancels that task.
 */
package com.jalvera.game.client.ui.dialogs.captcha;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener.ChangeEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Pools;
import com.badlogic.gdx.utils.Timer;
import com.kotcrab.vis.ui.util.InputValidator;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisValidatableTextField;
import com.jalvera.common.network.message.NetworkProtocol;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.ui.dialogs.LocaleService;
import com.jalvera.game.client.ui.dialogs.PBOWindow;
import com.jalvera.game.client.ui.dialogs.UIUtils;
import com.jalvera.game.client.util.CaptchasKt;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.mutable.MutableInt;

public class CaptchaWindow extends PBOWindow {
    /**
     * Map key under which mouse clicks inside the window are counted, next to key names, in the
     * manual path's keystrokes map.
     */
    private static final String CLICK_KEY = "click";
    /**
     * Set as the last step of each init method, after the window is added to the stage; every
     * reported duration is currentTimeMillis minus this value.
     */
    private long startTime;
    /**
     * Incremented on every confirm press before validation, so a first-time correct answer reports
     * 1.
     */
    private int totalTries = 0;
    /**
     * Drives both the countdown label and the exit timer; the titled constructor sets -1, which
     * turns both off in the automated path.
     */
    private final int timeOutSeconds;
    /**
     * Only the manual constructor assigns it; it is sent back in the manual response message and
     * stays 0 for the other constructors.
     */
    private long moderatorId;


    /**
     * Locks the map keyboard before building the dialog; only a correct answer unlocks it, since a
     * timeout exits the game instead.
     */
    public CaptchaWindow(int timeOutSeconds, long moderatorId, Stage stage) {
        super("Captcha Test");
        this.timeOutSeconds = timeOutSeconds;
        this.moderatorId = moderatorId;
        ClientModule.getMapMapManager().setKeyboardLock(true);
        initForManualCaptcha(stage);

    }

    /**
     * @param timeOutSeconds           seconds after which the game is closed if the captcha is still unsolved
     * @param stage                    stage to render dialog
     * @param captchaCompleteTask      runnable to run when captcha is completed
     */
    public CaptchaWindow(int timeOutSeconds, Stage stage, Runnable captchaCompleteTask) {
        // Battle unblock variant: with a positive timeOutSeconds it shows a countdown, exits on
        // timeout, and reports stats with the BATTLE captcha type on success.
        super("Battle Blocked");
        this.timeOutSeconds = timeOutSeconds;
        initForAutomatedCaptcha(stage, captchaCompleteTask, LocaleService.COMMON.get("confirm_unblock_battle"));
    }

    /**
     * @param title                    title to display
     * @param description              description to display on the confirmation button
     * @param stage                    stage to render dialog
     * @param captchaCompleteTask      runnable to run when captcha is completed
     */
    public CaptchaWindow(Stage stage, String title, String description, Runnable captchaCompleteTask) {
        // With -1 the automated setup adds no time label, uses the 200 px height and schedules no
        // timer, so success only runs the callback and sends no network message.
        timeOutSeconds = -1;

        VisTable content = initForAutomatedCaptcha(stage, captchaCompleteTask, description);
        // Uses the container returned by the setup to place the title in the content area.
        addTitleInCenter( UIUtils.getLabel(title, "assets/ui/font/tc_fonts/tc_default_12.ttf", Color.GOLD), content);
        addCloseButton();
        updateToFancyCancelButton();
    }

    /**
     * Builds the automated dialog and wires refresh, validation, Enter-to-confirm and success
     * handling; returns the content table so the titled constructor can add its title to it.
     */
    private VisTable initForAutomatedCaptcha(Stage stage, final Runnable captchaCompleteTask, String confirmDescription) {
        Map<String, MutableInt> keystrokes = new HashMap<>();
        String pin = CaptchasKt.generatePIN();
        // The holder stores only the hash of the PIN. It is mutable so the anonymous refresh and
        // validator listeners, which may only capture effectively final locals, can share and
        // replace it.
        AtomicInteger captchaPinCode = new AtomicInteger(hash(pin));

        getTitleLabel().setStyle(UIUtils.getLabelStyle("assets/ui/font/audio_wide_26.fnt", Color.GOLD));
        getTitleLabel().setAlignment(Align.center);
        getTitleTable().padTop(2);
        setBackground(UIUtils.getNinePatch("tooltip_red"));
        VisTable container = new VisTable();
        VisLabel captchaLabel = UIUtils.getLabel(LocaleService.COMMON.get("manual_captcha_request"),
                "assets/ui/font/Dosis-Bold.ttf", Color.WHITE);
        captchaLabel.setWrap(true);
        captchaLabel.setAlignment(Align.center);
        container.add().height(4).row();
        container.add(captchaLabel).width(300).expandX().row();
        container.add().height(2).row();
        Image captchaImage = new Image(CaptchasKt.generateCaptchaImage(pin));
        container.add(captchaImage).width(300).row();
        VisImageButton refreshButton = UIUtils.getTintedButton(Color.FIREBRICK, false);
        refreshButton.add(UIUtils.getLabel(LocaleService.COMMON.get("reload_captcha"),
                "assets/ui/font/Dosis-Bold.ttf", Color.WHITE));
        refreshButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent changeEvent, Actor actor) {
                // A new PIN replaces both the stored hash and the image, so the previous answer
                // stops validating at once.
                String pin = CaptchasKt.generatePIN();
                captchaPinCode.set(hash(pin));
                captchaImage.setDrawable(new TextureRegionDrawable(CaptchasKt.generateCaptchaImage(pin)));
            }
        });
        VisValidatableTextField captchaField = new VisValidatableTextField();
        captchaField.addValidator(new InputValidator() {
            @Override
            public boolean validateInput(String input) {
                // Compares the hash of the typed text with the current stored hash; after a
                // refresh only the newly drawn PIN passes.
                return hash(input) == captchaPinCode.get();
            }
        });
        captchaField.setMessageText(LocaleService.COMMON.get("captcha"));
        VisImageButton confirmButton = UIUtils.getTintedButton(Color.GREEN, false);
        container.add().height(10).row();
        // Same condition as the timer below, so a countdown is shown only when an exit timer is
        // actually scheduled.
        if ( timeOutSeconds > 0 ) {
             container.add(getTimeLeftLabel()).row();
        }
        container.add(captchaField).row();
        container.add().height(10).row();
        VisTable buttons = new VisTable();
        buttons.add(confirmButton).width(100).height(20);
        buttons.add().width(2);
        buttons.add(refreshButton).width(100).height(20);
        container.add(buttons).row();
        confirmButton.add(UIUtils.getLabel(confirmDescription,
                "assets/ui/font/Dosis-Bold.ttf", Color.WHITE));
        // The extra 20 px of height makes room for the time label when there is one.
        add(container).width(360).height(timeOutSeconds > 0 ?  220 : 200);
        padTop(20);
        setModal(true);
        centerWindow();
        pack();
        // Stays null when there is no timeout; the confirm listener uses that null to skip both
        // the report and the cancel.
        Timer.Task captchaTask = null;
        if ( timeOutSeconds > 0 ) {
            captchaTask  = Timer.schedule(new Timer.Task() {
                @Override
                public void run() {
                    // Fires only if the window is still visible after timeOutSeconds; it reports
                    // the stats so far and then closes the application.
                    if (isVisible()) {
                        long totalMillis = System.currentTimeMillis() - startTime;
                        ClientModule.getNetworkService().sendTcp(ClientModule.getMessageFactory()
                                .getCaptchaResponseInfoMessage(totalMillis, totalTries, NetworkProtocol.NetworkMessage.CaptchaType.BATTLE, keystrokes));
                        Gdx.app.exit();
                    }
                }
            }, timeOutSeconds);
        }
        // Counts key presses by key name while the window receives key events. Enter also fires a
        // ChangeEvent on the confirm button, so it takes the same path as a click.
        addListener(new InputListener() {
            @Override
            public boolean keyDown(InputEvent event, int keycode) {
                String key = Input.Keys.toString(keycode);
                if (keystrokes.containsKey(key)) {
                    keystrokes.get(key).add(1);
                } else {
                    keystrokes.put(key, new MutableInt(1));
                }
                if ( keycode == Input.Keys.ENTER ) {
                     confirmButton.fire(Pools.obtain(ChangeEvent.class));
                }
                return super.keyDown(event, keycode);
            }
        });
        // Effectively final copy of the task so the anonymous confirm listener can capture it.
        Timer.Task finalCaptchaTask = captchaTask;
        ChangeListener confirmListener;
        confirmButton.addListener(confirmListener = new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                totalTries++;
                if (captchaField.isInputValid()) {
                    fadeOut();
                    // The callback runs for every automated variant; the response message is only
                    // sent when a timer exists.
                    captchaCompleteTask.run();
                    if ( finalCaptchaTask != null ) {
                        long totalMillis = System.currentTimeMillis() - startTime;
                        ClientModule.getNetworkService().sendTcp(ClientModule.getMessageFactory()
                                .getCaptchaResponseInfoMessage(totalMillis, totalTries,
                                        NetworkProtocol.NetworkMessage.CaptchaType.BATTLE, keystrokes));
                        finalCaptchaTask.cancel();
                    }
                }
            }
        });
        stage.addActor(fadeIn());
        // Set after the dialog is on the stage, so reported durations start from when the window
        // is shown.
        startTime = System.currentTimeMillis();
        return container;
    }

    /**
     * Manual counterpart of the automated setup. It counts keys on keyUp rather than keyDown, also
     * counts clicks, has no Enter shortcut, always schedules the exit timer, and reports with
     * moderatorId instead of a captcha type.
     */
    private void initForManualCaptcha(Stage stage) {
        Map<String, MutableInt> keystrokes = new HashMap<>();
        String pin = CaptchasKt.generatePIN();
        AtomicInteger captchaPinCode = new AtomicInteger(hash(pin));

        getTitleLabel().setStyle(UIUtils.getLabelStyle("assets/ui/font/audio_wide_26.fnt", Color.GOLD));
        getTitleLabel().setAlignment(Align.center);
        getTitleTable().padTop(2);
        setBackground(UIUtils.getNinePatch("tooltip_red"));
        VisTable container = new VisTable();
        VisLabel captchaLabel = UIUtils.getLabel(LocaleService.COMMON.get("manual_captcha_request", captchaPinCode),
                "assets/ui/font/Dosis-Bold.ttf", Color.WHITE);
        captchaLabel.setWrap(true);
        captchaLabel.setAlignment(Align.center);
        container.add().height(4).row();
        container.add(captchaLabel).width(300).expandX().row();
        container.add().height(2).row();
        Image captchaImage = new Image(CaptchasKt.generateCaptchaImage(pin));
        container.add(captchaImage).width(300).row();
        VisImageButton refreshButton = UIUtils.getTintedButton(Color.FIREBRICK, false);
        refreshButton.add(UIUtils.getLabel(LocaleService.COMMON.get("reload_captcha"),
                "assets/ui/font/Dosis-Bold.ttf", Color.WHITE));
        refreshButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent changeEvent, Actor actor) {
                String pin = CaptchasKt.generatePIN();
                captchaPinCode.set(hash(pin));
                captchaImage.setDrawable(new TextureRegionDrawable(CaptchasKt.generateCaptchaImage(pin)));
            }
        });
        VisValidatableTextField captchaField = new VisValidatableTextField();
        captchaField.addValidator(new InputValidator() {
            @Override
            public boolean validateInput(String input) {
                return hash(input) == captchaPinCode.get();
            }
        });
        captchaField.setMessageText(LocaleService.COMMON.get("captcha"));
        VisImageButton confirmButton = UIUtils.getTintedButton(Color.GREEN, false);
        container.add().height(10).row();

        container.add(getTimeLeftLabel()).row();
        container.add(captchaField).row();
        container.add().height(10).row();
        VisTable buttons = new VisTable();
        buttons.add(confirmButton).width(100).height(20);
        buttons.add().width(2);
        buttons.add(refreshButton).width(100).height(20);
        container.add(buttons).row();
        confirmButton.add(UIUtils.getLabel(LocaleService.COMMON.get("confirm_unblock_game"),
               "assets/ui/font/Dosis-Bold.ttf", Color.WHITE));
        // The fixed 260 px height covers the always-present time label.
        add(container).width(360).height(260);
        padTop(20);
        setModal(true);
        centerWindow();
        pack();
        final Timer.Task captchaTask = Timer.schedule(new Timer.Task() {
            @Override
            public void run() {
                if (isVisible()) {
                      long totalMillis = System.currentTimeMillis() - startTime;
                      ClientModule.getNetworkService().sendTcp(ClientModule.getMessageFactory()
                      .getManualCaptchaResponseInfoMessage(totalMillis, totalTries, moderatorId, keystrokes));
                      Gdx.app.exit();
                }
            }
        }, timeOutSeconds);
        addListener(new InputListener() {
            @Override
            public boolean keyUp(InputEvent event, int keycode) {
                String key = Input.Keys.toString(keycode);
                if (keystrokes.containsKey(key)) {
                    keystrokes.get(key).add(1);
                } else {
                    keystrokes.put(key, new MutableInt(1));
                }
                return super.keyUp(event, keycode);
            }
        });
        confirmButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                totalTries++;
                if (captchaField.isInputValid()) {
                    fadeOut();
                    long totalMillis = System.currentTimeMillis() - startTime;
                    ClientModule.getNetworkService().sendTcp(ClientModule.getMessageFactory()
                    .getManualCaptchaResponseInfoMessage(totalMillis, totalTries, moderatorId, keystrokes));
                    // Releases the keyboard lock set in the manual constructor; this happens only
                    // on a valid answer.
                    ClientModule.getMapMapManager().setKeyboardLock(false);
                    // Cancelling keeps the pending timer from reporting again and exiting the game
                    // after success.
                    captchaTask.cancel();
                }
            }
        });

        // Counts every click anywhere inside the window under CLICK_KEY, in the same map as the
        // key counts.
        addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (keystrokes.containsKey(CLICK_KEY)) {
                    keystrokes.get(CLICK_KEY).add(1);
                } else {
                    keystrokes.put(CLICK_KEY, new MutableInt(1));
                }
            }
        });

        stage.addActor(fadeIn());
        startTime = System.currentTimeMillis();
    }

    /**
     * Label that counts down from timeOutSeconds using the frame deltas passed to act, not
     * wall-clock time.
     */
    private VisLabel getTimeLeftLabel() {
        return new VisLabel(LocaleService.COMMON.get("time_left", timeOutSeconds),
                UIUtils.getLabelStyle("assets/ui/font/Dosis-Bold.ttf", Color.WHITE)) {

            // Sums frame deltas. It is reset to 0 rather than reduced by 1, so the fraction over
            // one second is dropped: two 0.6 s frames reach 1.2, tick once, and lose 0.2, so the
            // display runs a little slow.
            private float accumulator = 0;
            private int seconds = timeOutSeconds;

            @Override
            public void act(float delta) {
                super.act(delta);
                accumulator += delta;
                if (accumulator >= 1) {
                    seconds--;
                    accumulator = 0;
                    // After reaching 0 the text stays at 0 while seconds keeps going negative; the
                    // timer, not this label, ends the dialog.
                    if (seconds >= 0) {
                        setText(LocaleService.COMMON.get("time_left", seconds));
                    }
                }
            }
        };
    }


    /**
     * Starts at 5381 and, for each character, multiplies the running value by 33 (shift left 5
     * plus itself) and adds the char code, wrapping on int overflow. For "1" it gives 5381 * 33 +
     * 49 = 177622; an empty string returns 5381.
     */
    private static int hash(String input) {
        int hash = 5381;
        for(int i = 0; i < input.length(); i++) {
            hash = ((hash << 5) + hash) + input.charAt(i);
        }
        return hash;
    }
}
