/*
 * Runs the client side of fishing. A cast starts from the fishing key or the on-screen button, and
 * the server replies with timings. A self-updating exclamation window then counts down, shows the
 * mark, and takes the player's response or times out. A pass message, a cancel message or a server
 * failure message ends the cast. The flags fishingInProgress, isExclamationShown, testPassed and
 * isAFKMode, together with fishingRequestPosition, are shared by every path and reset by each of
 * them. The class also turns server replies about rods, bait, modules, automation and the treasure
 * minigame into notifications and skill-dialog updates.
 */
package com.jalvera.game.client.ui.dialogs.fishing

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Camera
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.math.MathUtils
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.badlogic.gdx.scenes.scene2d.utils.DragListener
import com.kotcrab.vis.ui.util.ActorUtils
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.common.fishing.FishingAutomationFailureCode
import com.jalvera.common.fishing.FishingBaitChangeFailureCode
import com.jalvera.common.fishing.FishingRodChangeFailureCode
import com.jalvera.common.network.message.NetworkProtocol
import com.jalvera.common.network.message.NetworkProtocolV2
import com.jalvera.game.client.assets.data.FishingMilestonesDataWrapper
import com.jalvera.game.client.entity.player.OurPlayer
import com.jalvera.game.client.entity.player.manager.OurPlayerManager
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.map.MapManager
import com.jalvera.game.client.network.NetworkService
import com.jalvera.game.client.network.message.MessageFactory
import com.jalvera.game.client.ui.dialogs.ItemUIUtils
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.PBOWindow
import com.jalvera.game.client.ui.dialogs.TutorialManager
import com.jalvera.game.client.ui.dialogs.UIUtils
import com.jalvera.game.client.ui.dialogs.bag.LootBoxAnimationTable
import com.jalvera.game.client.ui.dialogs.hud.TimedLabelManager
import com.jalvera.game.client.ui.dialogs.settings.KeyBindingService
import com.jalvera.game.client.ui.hud.HUDManager
import com.jalvera.game.client.ui.widget.AnimatedImage
import com.jalvera.game.client.util.positionBasedOnTarget
import javax.inject.Inject
import javax.inject.Singleton

/**
 * One shared instance holds all fishing state. ourPlayer, timedLabelManager, secondaryStage and
 * cameraForProjection are assigned from outside, and setMainStage must run before the button or
 * dialog methods are used; reading an unassigned lateinit property throws.
 */
@Singleton
class FishingService @Inject constructor(
    private val keyBindingService: KeyBindingService,
    private val networkService: NetworkService,
    private val messageFactory: MessageFactory,
    private val mapManager: MapManager
) {

    /**
     * Lookups in the "shared_messages" bundle; handlers mix these keys with LocaleService.COMMON
     * keys, so each key must exist in the bundle it is read from.
     */
    private val sharedLocaleService = LocaleService.of("shared_messages")

    lateinit var ourPlayer: OurPlayer
    lateinit var timedLabelManager: TimedLabelManager

    /**
     * Container of the current status label, such as the "trying to fish" text, kept so the
     * reveal, a failure or a cancel can remove it before showing anything else.
     */
    private var fishingStatePopup: Actor? = null

    /**
     * True from the moment a cast request is sent until an ack, a timeout, a cancel, a rejected
     * reply or a server failure message clears it; while true, a second cast cannot be sent.
     */
    private var fishingInProgress = false
    /**
     * Set by the exclamation window once its countdown runs out; it decides whether a press counts
     * as a response or as a too-early press that cancels the cast.
     */
    private var isExclamationShown = false
    /**
     * Copy of the player's position when the cast was sent; every later step compares it with the
     * live position by equality, so any movement at all counts as having moved.
     */
    private var fishingRequestPosition: Vector2? = null
    /**
     * Taken from the server's optional isAFK flag; when true, the response is sent automatically
     * and manual presses are ignored.
     */
    private var isAFKMode = false
    /**
     * Frame id at which the last pass was sent. Starting at -1, it only blocks the earliest
     * frames, because the gap is frameId + 1.
     */
    private var testPassedFrameId = -1L

    /**
     * Attached to the exclamation window only in manual mode, so the fishing key pressed while the
     * window receives key events also counts as a response.
     */
    private var fishingTestListener = FishingTestListener()

    /**
     * Set when a pass is sent and cleared by the ack or by a new window; while set, no further
     * pass or cast is sent.
     */
    private var testPassed = false
    /**
     * The one live exclamation window, if any; each new cast and each ack removes the previous one
     * first.
     */
    private var exclamationMarkTable: PBOWindow? = null

    private lateinit var fishingTable: VisTable
    /**
     * The button starts fully transparent (see initFishingButton), and its alpha also serves as
     * the "available" gate in its click handler.
     */
    private val fishingButton = UIUtils.getTintedButton(UIUtils.getTextureRegion("fishing_button"))

    private lateinit var mainStage: Stage
    /**
     * Stage that hosts the exclamation window; it must be set before the first server reply to a
     * cast.
     */
    lateinit var secondaryStage: Stage

    /**
     * Converts the player's world position into the screen position used to place the exclamation
     * window.
     */
    lateinit var cameraForProjection: Camera
    /**
     * Scratch vector reused for every projection, so placing a window allocates nothing.
     */
    private val projection = Vector3()

    /**
     * The open skill dialog, or null. Its closing action sets this back to null, so every update
     * below goes through ?. and does nothing while no dialog is open.
     */
    private var fishingSkillDialog: FishingSkillDialog? = null

    /**
     * Handles the server's reply to a cast. The reply is accepted only if the player is still at
     * the request position and the cast is still active; otherwise local state is dropped without
     * sending a cancel.
     */
    fun handleFishResponseMessage(fishingTestMessage: NetworkProtocol.NetworkMessage.FishingTestMessage) {
        Gdx.app.log("FishingService", "handleFishResponseMessage - playerPos=${ourPlayer.position}, fishingRequestPos=$fishingRequestPosition, fishingInProgress=$fishingInProgress")
        if (ourPlayer.position == fishingRequestPosition && fishingInProgress) {
            // A reply without the isAFK field is treated as manual mode.
            isAFKMode = if (fishingTestMessage.hasIsAFK()) fishingTestMessage.isAFK else false
            Gdx.app.log("FishingService", "handleFishResponseMessage - isAFKMode=$isAFKMode")
            // Both timings arrive in milliseconds; the window converts them to seconds.
            createAndAddFishingAnimation(
                fishingTestMessage.timeToSpawnExclamationMs,
                fishingTestMessage.timeToRespondMs
            )
        } else {
            // The reply is ignored if it arrives after the player walked off or after the cast was
            // already cancelled locally.
            Gdx.app.log("FishingService", "handleFishResponseMessage - REJECTED (player moved or not fishing)")
            fishingInProgress = false
            isAFKMode = false
            fishingStatePopup?.remove()
            fishingStatePopup = null
        }
    }

    /**
     * Sent by the server when the faced tile holds no fish. This ends the cast and replaces the
     * "trying" label with the reason. fishingRequestPosition is left as it is, and the next cast
     * overwrites it.
     */
    fun handleInvalidFishingSpotMessage() {
        fishingInProgress = false
        isAFKMode = false
        fishingStatePopup?.remove()
        fishingStatePopup =
            timedLabelManager.createAndAddTimedLabel(LocaleService.COMMON.get("no_fish_on_map"), ourPlayer)
                .container
    }

    /**
     * Server confirmation that the pass was accepted; this resets every flag.
     */
    fun handleFishingTestPassAckMessage() {
        Gdx.app.log("FishingService", "handleFishingTestPassAckMessage - Before cleanup: fishingInProgress=$fishingInProgress, testPassed=$testPassed, isExclamationShown=$isExclamationShown, exclamationMarkTable=${exclamationMarkTable != null}, isAFKMode=$isAFKMode")
        fishingStatePopup?.remove()
        fishingInProgress = false
        testPassed = false
        isExclamationShown = false
        isAFKMode = false
        // Clearing actions before removal drops the pending timeout sequence, so no cancel message
        // is sent after a successful pass.
        exclamationMarkTable?.clearActions()
        exclamationMarkTable?.remove()
        exclamationMarkTable = null
        Gdx.app.log("FishingService", "handleFishingTestPassAckMessage - After cleanup: all state reset")
    }

    /**
     * Polls the fishing key through a just-pressed check, so it works when called once per frame.
     * It returns true, consuming the press, only when a cast is sent; responses and too-early
     * cancels still return false.
     */
    fun handleInput(): Boolean {

        // After a pass is sent, all fishing input is ignored until the server's ack resets
        // testPassed, and so is the frame the pass was sent in, whose ack may already have been
        // handled. A pass sent by the window's key listener is counted in the frame before, as the
        // key events run before the frame id moves on. This prevents duplicate pass messages and a
        // new cast on the same press.
        if (testPassed || Gdx.graphics.frameId - testPassedFrameId <= 1) {
            // Worked case: a pass sent at frame 50 sets testPassedFrameId to 50. Frames 50 and 51
            // give gaps 0 and 1 and are blocked, and frame 52 gives 2 and is let through once
            // testPassed is cleared.
            return false
        }

        if (keyBindingService.isKeyJustPressed(KeyBindingService.CommandType.FISHING)) {
            // This check also applies during a cast, so a press made while facing away neither
            // responds nor cancels.
            if (!mapManager.isFacingFishingTile()) {
                return false // Don't consume the event
            }

            if (!fishingInProgress) {
                checkAndSendFishingMessage()
                return true
            } else {
                // Block manual input during AFK mode
                if (isAFKMode) {
                    Gdx.app.log("FishingService", "Manual input blocked during AFK fishing")
                    return false
                }

                // A press before the reveal cancels the whole cast on the server instead of just
                // being ignored.
                if (isExclamationShown) {
                    checkForFishingTestPassed()
                } else {
                    // exclamation not shown yet - user pressed too early
                    removePopupIfTestFailed()
                }
            }
        }

        return false
    }
    
    /**
     * Builds the exclamation window for one cast. It discards any earlier window, resets the pass
     * flags, creates a hidden animated mark, places the window above the player's head and adds it
     * to secondaryStage. From then on the window's act() drives the reveal, the automatic or
     * manual response and the timeout.
     */
    private fun createAndAddFishingAnimation(timeToSpawnExclamationMs: Int, timeToRespondMs: Int) {
        Gdx.app.log("FishingService", "createAndAddFishingAnimation - timeToSpawnExclamationMs=$timeToSpawnExclamationMs, timeToRespondMs=$timeToRespondMs")
        exclamationMarkTable?.clearActions()
        exclamationMarkTable?.remove()
        exclamationMarkTable = null
        testPassed = false
        isExclamationShown = false

        val animatedImage = AnimatedImage(
            TextureRegion(UIUtils.getAtlasRegion("fish_exc")),
            1,
            4,
            0.2f
        )

        this.exclamationMarkTable = object : PBOWindow() {

            // MathUtils.random(int) returns 0 to the range inclusive, so the wait falls anywhere
            // up to the server's value; 3000 ms might give 1875, which is 1.875 s.
            private var timeToSpawnExclamationSec = MathUtils.random(timeToSpawnExclamationMs) / 1000f

            override fun act(delta: Float) {
                // The countdown runs per frame only while the window is on a stage; removing the
                // window freezes it.
                timeToSpawnExclamationSec -= delta
                super.act(delta)
                // The shared isExclamationShown flag makes this block run once per window, which
                // is why it is reset before the window is built.
                if (timeToSpawnExclamationSec < 0 && !isExclamationShown) {
                    fishingStatePopup?.remove()
                    fishingStatePopup = null
                    isExclamationShown = true
                    Gdx.app.log("FishingService", "EXCLAMATION SHOWN! playerPos=${ourPlayer.position}, fishingRequestPos=$fishingRequestPosition, isAFKMode=$isAFKMode")

                    // The player is checked again at the reveal, because movement during the
                    // countdown must cancel the cast rather than show a mark.
                    if (ourPlayer.position == fishingRequestPosition) {
                        animatedImage.isVisible = true
                        if (!isAFKMode) {
                            this.addListener(fishingTestListener) // Only add input listener in manual mode
                        } else {
                            // In AFK mode, respond to the test automatically
                            Gdx.app.log("FishingService", "AFK MODE - Auto-responding to fishing test")
                            // In AFK mode the pass goes out at the same moment the mark appears,
                            // subject to the same position check inside checkForFishingTestPassed.
                            checkForFishingTestPassed()
                        }

                        // The response window lasts timeToRespondMs after the reveal; 1500 ms
                        // gives a delay of 1.5 s. If the ack arrives first,
                        // handleFishingTestPassAckMessage clears this sequence, and it never runs.
                        addAction(
                            Actions.sequence(
                                Actions.delay(timeToRespondMs.toFloat() / 1000f),
                                Actions.run {
                                    Gdx.app.log("FishingService", "EXCLAMATION TIMEOUT - resetting all fishing state and notifying server")
                                    // Telling the server about the timeout ends the cast there as
                                    // well, so the next press can start a new cast.
                                    networkService.sendTcp(messageFactory.fishingCancelMessage)
                                    fishingStatePopup?.remove()
                                    fishingStatePopup = null
                                    fishingInProgress = false
                                    testPassed = false // Ensure flags are reset too
                                    isExclamationShown = false
                                    isAFKMode = false
                                },
                                Actions.removeActor()
                            )
                        )
                    } else {
                        // The player moved during the countdown, so the cast is cancelled both on
                        // the server and locally, and the window removes itself from inside its
                        // own act().
                        Gdx.app.log("FishingService", "Player moved, not showing exclamation")
                        networkService.sendTcp(messageFactory.fishingCancelMessage)
                        fishingStatePopup?.remove()
                        fishingStatePopup = null
                        fishingInProgress = false
                        testPassed = false
                        isExclamationShown = false
                        isAFKMode = false
                        this@FishingService.exclamationMarkTable?.clearActions()
                        this@FishingService.exclamationMarkTable?.remove()
                        this@FishingService.exclamationMarkTable = null
                    }
                }
            }
        }


        // No background, fixed in place and not modal, so only the mark is drawn and clicks and
        // keys still reach the rest of the game.
        exclamationMarkTable!!.background = null
        exclamationMarkTable!!.isMovable = false
        exclamationMarkTable!!.isModal = false
        exclamationMarkTable!!.add(animatedImage)
        // Hidden until the countdown ends; the window is on the stage from now on, but only the
        // reveal makes the mark visible.
        animatedImage.isVisible = false

        // Packing sizes the window to the image before it is placed, so the position refers to the
        // final bounds.
        exclamationMarkTable!!.pack()
        exclamationMarkTable!!.toFront()


        // The anchor is the player's head, at the player's y plus the animation height minus 8 in
        // world units. It is set once here, and the window does not follow the player afterwards.
        projection.set(
            ourPlayer.position.x,
            ourPlayer.position.y + ourPlayer.animation.height - 8,
            0f
        )
        // Camera.project turns world coordinates into screen coordinates, which are then used
        // directly as the window position on secondaryStage.
        cameraForProjection.project(projection)
        exclamationMarkTable!!.setPosition(projection.x, projection.y)

        // Being added to the stage starts the act() calls, which start the countdown.
        secondaryStage.addActor(exclamationMarkTable)
    }

    /**
     * Shows the server's new level in a localized notification; fishing state is unchanged.
     */
    fun handleFishingLevelUpMessage(message: NetworkProtocol.NetworkMessage.FishingLevelUpMessage) {
        val msg = LocaleService.COMMON.get("fishing_level_up", message.newLevel)
        val notificationService = ClientModule.getClientNotificationService()
        notificationService.showNotification(msg)
    }

    /**
     * Same ending as an invalid spot, with the label giving a rod that needs maintenance as the
     * reason.
     */
    fun handleFishingRodNeedsRepairMessage() {
        fishingInProgress = false
        isAFKMode = false
        fishingStatePopup?.remove()
        fishingStatePopup =
            timedLabelManager.createAndAddTimedLabel(LocaleService.COMMON.get("rod_needs_maintenance"), ourPlayer)
                .container
    }

    /**
     * Same ending, with the label saying no rod is attached; the server's view overrides the local
     * hasEquippedFishingRod check.
     */
    fun handleNoRodAttachedMessage() {
        fishingInProgress = false
        isAFKMode = false
        fishingStatePopup?.remove()
        fishingStatePopup =
            timedLabelManager.createAndAddTimedLabel(LocaleService.COMMON.get("fishing_rod_not_attached"), ourPlayer)
                .container
    }

    /**
     * Must run before any method that uses mainStage or the fishing button, because it builds the
     * button table.
     */
    fun setMainStage(stage: Stage) {
        mainStage = stage
        initFishingButton()
    }

    /**
     * Builds a draggable table holding the fishing button and places it on the main stage. The
     * button is disabled for the length of a drag, and a disabled Button fires no ChangeEvent, so
     * touches during a drag do not cast.
     */
    private fun initFishingButton() {
        fishingTable = VisTable()

        // Shared by the drag callbacks and allocated once per button table.
        val tmpCoords = Vector2()

        fishingTable.toFront()
        fishingTable.addListener(object : DragListener() {
            override fun dragStop(event: InputEvent, x: Float, y: Float, pointer: Int) {
                tmpCoords.x = x
                tmpCoords.y = y
                // x and y are local to the table. Converting them to stage coordinates and moving
                // the table there puts the table's lower-left corner under the pointer.
                fishingTable.localToStageCoordinates(tmpCoords)

                fishingTable.setPosition(tmpCoords.x, tmpCoords.y)

                super.dragStop(event, x, y, pointer)

                // Clamps the table so a drag cannot leave it partly or wholly off the stage.
                ActorUtils.keepWithinStage(fishingTable)
                // The button is re-enabled only when the drag ends, so presses can cast again.
                fishingButton.isDisabled = false
            }

            override fun drag(event: InputEvent, x: Float, y: Float, pointer: Int) {
                tmpCoords.x = x
                tmpCoords.y = y
                fishingTable.localToStageCoordinates(tmpCoords)
                fishingTable.setPosition(tmpCoords.x, tmpCoords.y)
                super.drag(event, x, y, pointer)
                ActorUtils.keepWithinStage(fishingTable)
            }

            override fun dragStart(
                event: InputEvent,
                x: Float,
                y: Float,
                pointer: Int
            ) {
                fishingButton.isDisabled = true
                super.dragStart(event, x, y, pointer)
            }
        })

        // The button cell is fixed at 96 by 96.
        fishingTable.add(fishingButton).height(96f).width(96f)

        // The start position is 30% across and halfway up the screen, so on 1280x720 that is pixel
        // (384, 360); unproject turns it into stage coordinates.
        val bg =
            Vector3(Gdx.graphics.width / 10f * 3, Gdx.graphics.height / 2f, 0f)
        mainStage.camera.unproject(bg)
        fishingTable.setPosition(bg.x, bg.y)
        mainStage.addActor(fishingTable)

        // The button begins hidden; showFishingButtonIfPossible fades it in.
        fishingButton.color.a = 0f

        fishingButton.addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent, actor: Actor) {
                // Presses are ignored only at exactly zero alpha, so a press during a fade in
                // either direction still goes through.
                if (fishingButton.color.a == 0f) {
                    return
                }

                if (testPassed) {
                    // Silently ignore duplicate clicks after successful test
                    return
                }

                // A response is accepted only while the mark is shown, the player has not moved
                // and the cast is active. Unlike handleInput, the button path makes no facing-tile
                // check.
                if (isExclamationShown && ourPlayer.position == fishingRequestPosition && fishingInProgress) {
                    // Block manual input during AFK mode
                    if (!isAFKMode) {
                        checkForFishingTestPassed()
                    } else {
                        Gdx.app.log("FishingService", "Manual button input blocked during AFK fishing")
                    }

                } else if (!fishingInProgress) {

                    // Starting a cast from the button goes through the same guards as the key.
                    checkAndSendFishingMessage()

                } else {
                    // Block manual input during AFK mode
                    if (!isAFKMode) {
                        // Reached when the mark is shown but the player moved. The pass check then
                        // fails on position and sends nothing, and the window's timeout later ends
                        // the cast.
                        if (isExclamationShown) {
                            checkForFishingTestPassed()
                        } else {
                            // exclamation not shown yet - user pressed too early
                            removePopupIfTestFailed()
                        }
                    } else {
                        Gdx.app.log("FishingService", "Manual button input blocked during AFK fishing")
                    }
                }
            }

        })
    }

    /**
     * Cancels a cast after a too-early press. Taking the window off the stage stops its act(), so
     * its countdown and timeout never run and no second cancel is sent.
     */
    private fun removePopupIfTestFailed() {
        // After a pass is sent, a late press does not cancel the cast; the ack resets state
        // instead.
        if (!testPassed) {
            networkService.sendTcp(messageFactory.fishingCancelMessage)
            fishingStatePopup?.remove()
            fishingStatePopup = null
            fishingInProgress = false
            testPassed = false
            isExclamationShown = false
            isAFKMode = false
            exclamationMarkTable?.remove()
        }
    }

    /**
     * Starts a cast if nothing blocks it. The checks run in order: an active cast, a battle, then
     * the rod check, which either sends the request or shows a label.
     */
    private fun checkAndSendFishingMessage() {
        Gdx.app.log("FishingService", "checkAndSendFishingMessage - ENTRY: fishingInProgress=$fishingInProgress, testPassed=$testPassed, isExclamationShown=$isExclamationShown, isBattling=${ourPlayer.isBattling}")

        if (fishingInProgress) {
            Gdx.app.log("FishingService", "checkAndSendFishingMessage - BLOCKED: Already fishing")
            return
        }

        // Don't allow fishing if player is in battle
        if (ourPlayer.isBattling) {
            Gdx.app.log("FishingService", "checkAndSendFishingMessage - BLOCKED: Player is in battle")
            return
        }

        if (ourPlayer.hasEquippedFishingRod()) {
            Gdx.app.log("FishingService", "checkAndSendFishingMessage - Sending fishing request from position ${ourPlayer.position}")
            fishingInProgress = true
            Gdx.app.log("FishingService", "checkAndSendFishingMessage - SET fishingInProgress=true")
            // cpy() makes a separate vector. Keeping a reference to the live position instead
            // would make every later position comparison succeed.
            fishingRequestPosition = ourPlayer.position.cpy()
            // The server answers with a FishingTestMessage or with one of the failure messages
            // handled above.
            networkService.sendTcp((messageFactory.fishRequestMessage))
            fishingStatePopup =
                timedLabelManager.createAndAddTimedLabel(LocaleService.COMMON.get("trying_to_fish"), ourPlayer)
                    .container
        } else {
            // User trying to fish without a rod
            timedLabelManager.createAndAddTimedLabel(LocaleService.COMMON.get("fishing_rod_not_attached"), ourPlayer)
        }
    }

    /**
     * Fades the button in over 0.5 s only when a rod is equipped. Clearing actions first stops a
     * running fade-out from overriding the fade-in.
     */
    fun showFishingButtonIfPossible() {
        if (ourPlayer.hasEquippedFishingRod()) {
            fishingButton.actions.clear()
            fishingButton.addAction(Actions.alpha(1f, 0.5f))
        }
    }

    /**
     * Fades out over 0.5 s. Until alpha reaches exactly 0, presses still pass the click handler's
     * alpha check.
     */
    fun removeFishingButton() {
        fishingButton.actions.clear()
        fishingButton.addAction(Actions.alpha(0f, 0.5f))
    }

    /**
     * Replaces any open skill dialog with one built from the server's data, adds it to the main
     * stage and places it relative to the button that opened it.
     */
    fun handleFishingSkillResponseMessage(message: NetworkProtocol.NetworkMessage.FishingSkillMessage, fishingSkillButton: Actor) {
        fishingSkillDialog?.fadeOut();

        // Update automation status in OurPlayer
        if (message.hasAutomationEnabled()) {
            // The automation flag is copied to the player only when the message carries it;
            // otherwise the player's previous value stays.
            ourPlayer.fishingAutomationEnabled = message.automationEnabled
        }

        fishingSkillDialog = FishingSkillDialog(message, ourPlayer)
        fishingSkillDialog!!.addClosingAction {
            fishingSkillDialog = null
        }
        mainStage.addActor(fishingSkillDialog!!);

        positionBasedOnTarget(fishingSkillDialog!!, fishingSkillButton)
    }

    /**
     * The only place a pass is sent, shared by the key poll, the window's key listener, the button
     * and the AFK reveal. It records the frame id for the gate in handleInput. If the player has
     * moved, it sends nothing and leaves the cast to end through the timeout.
     */
    private fun checkForFishingTestPassed() {
        // Guard against duplicate calls - if already passed, ignore
        if (testPassed) {
            Gdx.app.log("FishingService", "checkForFishingTestPassed - DUPLICATE INPUT BLOCKED")
            return
        }

        if(fishingRequestPosition == ourPlayer.position){
            Gdx.app.log("FishingService", "checkForFishingTestPassed - TEST PASSED! Sending message to server")
            testPassed = true
            testPassedFrameId = Gdx.graphics.frameId
            networkService.sendTcp((messageFactory.fishingTestPassMessage()))
        } else {
            Gdx.app.log("FishingService", "checkForFishingTestPassed - TEST FAILED (player moved)")
            testPassed = false
        }
    }

    fun handleFishingRodChargeFullSuccessMessage() {
        ClientModule.getClientNotificationService().showNotification(
            LocaleService.COMMON.get("rod_fully_charged_now")
        );
    }

    /**
     * Stores the rod id reported by the server and, when a rod is present, asks MapManager to set
     * up the button with a callback that fades it in. This handler never hides the button.
     */
    fun handleFishingRodEquippedStatusMessage(message: NetworkProtocolV2.NetworkMessageV2.FishingRodEquippedStatusMessage) {
        Gdx.app.log("FishingService", "Received fishing rod equipped status: rodId=${message.equippedFishingRodId}")
        ourPlayer.equippedFishingRodId = message.equippedFishingRodId

        // Update UI to show the fishing button
        if (ourPlayer.hasEquippedFishingRod()) {
            mapManager.initFishingButton {
                showFishingButtonIfPossible()
            }
        }
    }

    /**
     * Applies the result of a rod change. On success it updates the player, the dialog and the
     * button's visibility. On failure it re-enables the dialog and shows a chat message chosen
     * from the failure code.
     */
    fun handleFishingRodChangeResponseMessage(message: NetworkProtocolV2.NetworkMessageV2.FishingRodChangeResponseMessage) {
        if (message.success) {
            ourPlayer.equippedFishingRodId = message.fishingRodItemId
            fishingSkillDialog?.updateEquippedRod(message.fishingRodItemId)

            // Update module status if the server sent it
            if (message.hasModuleStatus()) {
                val moduleStatus = message.moduleStatus
                fishingSkillDialog?.updateModulesStatus(
                    moduleStatus.maxSlots,
                    moduleStatus.modulesList
                )

                // Update available modules if the server sent them
                if (moduleStatus.availableModulesCount > 0) {
                    fishingSkillDialog?.updateAvailableModules(
                        moduleStatus.availableModulesList
                    )
                }
            }

            // A rod id of -1 selects the unequip wording; any other id selects the equip wording.
            val successMessage = if (message.fishingRodItemId == -1) {
                // Unequipped
                sharedLocaleService.get("rod_unequipped_success")
            } else {
                // Equipped
                LocaleService.COMMON.get("fishing_rod_change_success")
            }
            ClientModule.getClientNotificationService().showChatNotification(
                successMessage
            )

            // The button follows the new rod state through MapManager's show-if-shown and
            // hide-if-shown calls.
            if (ourPlayer.hasEquippedFishingRod()) {
                mapManager.showFishingButtonIfWasShown()
            } else {
                mapManager.hideFishingButtonIfShown()
            }
        } else {
            // Re-enable button after failed change
            fishingSkillDialog?.enableAfterRodChangeFailure()

            // Show failure notification with specific error message
            val errorMessage = if (message.hasFailureCode()) {
                val failureCode = FishingRodChangeFailureCode.get(message.failureCode)
                // A level failure that carries the required level uses a key with that level
                // filled in; every other code, or a level failure without a level, uses the code's
                // own locale key.
                when (failureCode) {
                    FishingRodChangeFailureCode.LEVEL_REQUIREMENT_NOT_MET -> {
                        if (message.hasLevelRequired()) {
                            sharedLocaleService.get("fishing.rod_change_failure.level_requirement_not_met", message.levelRequired)
                        } else {
                            sharedLocaleService.get(failureCode.localeKey)
                        }
                    }
                    else -> sharedLocaleService.get(failureCode.localeKey)
                }
            } else {
                sharedLocaleService.get("fishing_rod_change_failure")
            }

            ClientModule.getClientNotificationService().showChatNotification(errorMessage)
        }
    }

    /**
     * Updates the bait shown in the dialog on success, or re-enables the dialog on failure, then
     * always posts one chat message with the result.
     */
    fun handleFishingBaitChangeResponseMessage(message: NetworkProtocolV2.NetworkMessageV2.FishingBaitChangeResponseMessage) {
        val resultMessage = if (message.success) {
            // Update UI to show the new bait and usage
            val usageLeft = if (message.hasBaitUsageLeft()) message.baitUsageLeft else 0
            fishingSkillDialog?.updateEquippedBait(message.fishingBaitItemId, usageLeft)
            sharedLocaleService.get("bait_equipped_success")
        } else {
            // Re-enable button after failed change
            fishingSkillDialog?.enableAfterRodChangeFailure()

            if (message.hasFailureCode()) {
                val failureCode = FishingBaitChangeFailureCode.get(message.failureCode)
                when (failureCode) {
                    FishingBaitChangeFailureCode.LEVEL_REQUIREMENT_NOT_MET -> {
                        if (message.hasLevelRequired()) {
                            sharedLocaleService.get("fishing.bait_change_failure.level_requirement_not_met", message.levelRequired)
                        } else {
                            sharedLocaleService.get(failureCode.localeKey)
                        }
                    }
                    else -> sharedLocaleService.get(failureCode.localeKey)
                }
            } else {
                sharedLocaleService.get("bait_equipped_failure")
            }
        }

        ClientModule.getClientNotificationService().showChatNotification(resultMessage)
    }

    /**
     * Notification only; bait state in the dialog is not changed here.
     */
    fun handleFishingBaitDepletedMessage() {
        ClientModule.getClientNotificationService().showNotification(
            sharedLocaleService.get("bait_depleted")
        )
    }

    fun handleFishingBaitInactiveMessage() {
        // Show inactive bait message
        ClientModule.getClientNotificationService().showNotification(
            sharedLocaleService.get("fishing.bait_inactive_rod_incompatible")
        )
    }

    fun handleFishingBaitReactivatedMessage() {
        ClientModule.getClientNotificationService().showNotification(
            sharedLocaleService.get("fishing.bait_reactivated")
        )
    }

    /**
     * Forwards the fishing key from the exclamation window to the pass check. It returns the base
     * InputListener result, which is false, so the key event is not marked handled.
     */
    inner class FishingTestListener : InputListener() {
        override fun keyDown(event: InputEvent, keycode: Int): Boolean {
            if (keyBindingService.hasKeyCode(KeyBindingService.CommandType.FISHING, keycode)) {
                checkForFishingTestPassed()
            }
            return super.keyDown(event, keycode)
        }
    }

    /**
     * Shown when the server refuses to open the skill dialog; no dialog is created.
     */
    fun handleFishingSkillRequestFailure() {
        ClientModule.getClientNotificationService().showNotification(
            sharedLocaleService.get("fishing_quest_not_completed")
        )
    }

    /**
     * On success, applies the server's automation state to the player and the dialog; enabling
     * shows a popup notification, and disabling only a chat line. On failure, the checkbox is
     * reset to the server's value, and a key chosen from the failure code is shown.
     */
    fun handleFishingAutomationToggleResponse(message: NetworkProtocolV2.NetworkMessageV2.FishingAutomationToggleResponse) {
        if (message.success) {
            ourPlayer.fishingAutomationEnabled = message.automationEnabled
            fishingSkillDialog?.updateAutomationCheckbox(message.automationEnabled)

            if (message.automationEnabled) {
                ClientModule.getClientNotificationService().showNotification(
                    sharedLocaleService.get("fishing.automation_enabled")
                )
            } else {
                ClientModule.getClientNotificationService().showChatNotification(
                    sharedLocaleService.get("fishing.automation_disabled")
                )
            }
        } else {
            // Sync checkbox with the state reported by the server
            fishingSkillDialog?.updateAutomationCheckbox(message.automationEnabled)

            // A failure without a code uses the generic unknown key.
            val errorMessageKey = if (!message.hasFailureCode()) {
                "fishing.automation_failure.unknown"
            } else {
                val failureCode = FishingAutomationFailureCode.get(message.failureCode)
                failureCode.localeKey
            }
            ClientModule.getClientNotificationService().showNotification(
                sharedLocaleService.get(errorMessageKey)
            )
        }
    }

    /**
     * Clears automation on the player and in any open dialog, because the server reported it
     * inactive.
     */
    fun handleFishingAutomationInactiveMessage() {
        // Automation was turned off, mark it as disabled
        ourPlayer.fishingAutomationEnabled = false

        fishingSkillDialog?.updateAutomationCheckbox(false)
        val message = sharedLocaleService.get("fishing.automation_inactive")
        ClientModule.getClientNotificationService().showNotification(message)
    }

    fun handleFishingAutomationReactivatedMessage() {
        val message = sharedLocaleService.get("fishing.automation_reactivated")
        ClientModule.getClientNotificationService().showNotification(message)
    }

    /**
     * Get the fishing milestones cache from assets.
     *
     * @return The milestones cache message wrapper, or null if not available.
     */
    fun getFishingMilestonesCache(): NetworkProtocolV2.NetworkMessageV2.FishingMilestonesCacheMessage? {
        // Reads the milestones asset and returns its cache, or null when the asset wrapper is
        // missing.
        val wrapper = UIUtils.getAsset("assets/fishing_milestones", FishingMilestonesDataWrapper::class.javaObjectType)
        return wrapper?.getMilestonesCache()
    }

    /**
     * Handle modules status message from server (standalone message for module synchronization).
     */
    fun handleFishingModulesStatusMessage(message: NetworkProtocolV2.NetworkMessageV2.FishingModulesStatusMessage) {
        // Server confirmed the current module status
        fishingSkillDialog?.updateModulesStatus(message.maxSlots, message.modulesList)

        // Update available modules if provided
        if (message.availableModulesCount > 0) {
            // The available-modules list is replaced only when the message carries entries; an
            // empty list leaves the dialog's current list untouched.
            fishingSkillDialog?.updateAvailableModules(message.availableModulesList)
        }
    }

    /**
     * Handle module apply response message from server.
     */
    fun handleFishingModuleApplyResponseMessage(message: NetworkProtocolV2.NetworkMessageV2.FishingModuleApplyResponseMessage) {
        // Success requires both the flag and the applied module; a success flag without a module
        // takes the failure branch.
        if (message.success && message.hasAppliedModule()) {
            // Module applied successfully
            val appliedModule = message.appliedModule
            fishingSkillDialog?.updateModuleApplied(
                appliedModule.moduleType,
                appliedModule.moduleItemId,
                appliedModule.usesRemaining,
                appliedModule.effectValue
            )

            val successMessage = sharedLocaleService.get("fishing.module_apply_success")
            ClientModule.getClientNotificationService().showChatNotification(successMessage)
        } else {
            // Failed to apply module
            val errorMessage = if (message.hasFailureCode()) {
                val failureCodeId = message.failureCode
                // Codes 1 to 8 map to specific keys; any other code falls back to the unknown key,
                // and a message without a code uses the generic apply-failure key.
                val localeKey = when (failureCodeId) {
                    1 -> "fishing.module_failure.invalid_module"
                    2 -> "fishing.module_failure.not_in_bag"
                    3 -> "fishing.module_failure.level_too_low"
                    4 -> "fishing.module_failure.rod_full"
                    5 -> "fishing.module_failure.already_has_type"
                    6 -> "fishing.module_failure.in_battle"
                    7 -> "fishing.module_failure.no_rod_equipped"
                    8 -> "fishing.module_failure.server_error"
                    else -> "fishing.module_failure.unknown"
                }
                sharedLocaleService.get(localeKey)
            } else {
                sharedLocaleService.get("fishing.module_apply_failure")
            }

            ClientModule.getClientNotificationService().showChatNotification(errorMessage)
        }
    }

    /**
     * Handle module expired message from server.
     */
    fun handleFishingModuleExpiredMessage(message: NetworkProtocolV2.NetworkMessageV2.FishingModuleExpiredMessage) {
        // Updates the dialog with the expired type and the new available list, then names the type
        // in a chat message.
        fishingSkillDialog?.updateModuleExpired(
            message.moduleType,
            message.availableModulesList
        )

        val expiredMessage = sharedLocaleService.get("fishing.module_expired", getModuleTypeName(message.moduleType))
        ClientModule.getClientNotificationService().showChatNotification(expiredMessage)
    }

    /**
     * Get human-readable name for module type.
     */
    private fun getModuleTypeName(moduleTypeId: Int): String {
        // Type ids 1 to 5 have their own keys; any other id is shown with the unknown-type name.
        val localeKey = when (moduleTypeId) {
            1 -> "module.type.status_effect"
            2 -> "module.type.loot_bonus"
            3 -> "module.type.experience_bonus"
            4 -> "module.type.encounter_rate"
            5 -> "module.type.special"
            else -> "module.type.unknown"
        }
        return sharedLocaleService.get(localeKey)
    }

    /**
     * Handle treasure minigame start message.
     * Shows the minigame dialog, after the tutorial if needed.
     */
    fun handleTreasureMinigameStart(message: NetworkProtocolV2.NetworkMessageV2.TreasureMinigameStartMessage, tutorialManager: TutorialManager) {

        // show tutorial if needed
        tutorialManager.showTreasureMinigameTutorialIfNeeded {
            // The minigame dialog is created only after the tutorial callback runs, and it gets
            // the main stage and map manager for its own display. When the game ends, its callback
            // passes the result, both positions and the duration to sendTreasureMinigameResult.
            TreasureMinigameDialog(
                message.targetPosition,
                message.reactionTimeMs,
                message.isHorizontal,
                message.successThreshold,
                mainStage,
                mapManager
            ) { success, indicatorPos, targetPos, durationMs ->
                sendTreasureMinigameResult(success, indicatorPos, targetPos, durationMs)
            }
        }
    }

    /**
     * Send the minigame result to the server.
     */
    private fun sendTreasureMinigameResult(
        success: Boolean,
        indicatorPosition: Float,
        targetPosition: Float,
        gameDurationMs: Long
    ) {
        // Wraps the player's claimed outcome in a V2 message; the server's verdict comes back
        // separately through handleTreasureMinigameResult.
        val message = NetworkProtocolV2.NetworkMessageV2.newBuilder()
            .setType(NetworkProtocolV2.NetworkMessageV2.Type.TreasureMinigameClientResultMess)
            .setTreasureMinigameClientResultMessage(
                NetworkProtocolV2.NetworkMessageV2.TreasureMinigameClientResultMessage.newBuilder()
                    .setClaimedSuccess(success)
                    .setClaimedIndicatorPosition(indicatorPosition)
                    .setClaimedTargetPosition(targetPosition)
                    .setGameDurationMs(gameDurationMs)
                    .build()
            )
            .build()

        networkService.sendTcp(message)
    }

    /**
     * Handle treasure minigame server result message
     * Shows dive loot table result
     */
    fun handleTreasureMinigameResult(
        message: NetworkProtocolV2.NetworkMessageV2.TreasureMinigameServerResultMessage,
        hudManager: HUDManager,
        playerManager: OurPlayerManager,
        player: OurPlayer
    ) {
        // On success, map dialogs are blocked and the HUD is faded out while the loot animation
        // plays. Rewards are applied locally only in the animation's finish callback, which also
        // restores the HUD and unblocks the map. On failure, a label and a chat line are shown.
        if (message.success) {

            mapManager.dialogShown(true)
            hudManager.fadeOutAllPanels()

            // show loot box animation
            val lootAnimation = LootBoxAnimationTable(message.rewardsList, {
                hudManager.fadeInAllPanels()
                // Item rewards go to the bag and cash rewards to the player's money; any other
                // reward type appears only in the summary text.
                message.rewardsList.forEach { item ->
                    if (item.type == NetworkProtocolV2.NetworkMessageV2.RewardType.REWARD_ITEM) {
                        playerManager.addLootBoxItemInBag(item)
                    }
                    if (item.type == NetworkProtocolV2.NetworkMessageV2.RewardType.REWARD_CASH){
                        player.addMoney(item.quantity)
                        hudManager.moneyUpdated()
                    }
                }
                // Worked case: 500 cash plus 2 of one item gives "500 F, 2x " followed by the
                // item's translated name.
                val rewardsText = message.rewardsList.joinToString(", ") {
                    if (it.type == NetworkProtocolV2.NetworkMessageV2.RewardType.REWARD_CASH)
                        "${it.quantity} F"
                    else {
                        val itemName = ItemUIUtils.getTranslatedName(it.itemId)
                        "${it.quantity}x $itemName"
                    }
                }
                val msg = LocaleService.COMMON.get("fishing.treasure.success", rewardsText)
                ClientModule.getClientNotificationService().showChatNotification(msg)

                // Map dialogs are unblocked only after the animation's callback has applied the
                // rewards.
                mapManager.dialogShown(false)

            })
            mainStage.addActor(lootAnimation)
        } else {
            val msg = LocaleService.COMMON.get("fishing.treasure.failure")
            timedLabelManager.createAndAddTimedLabel(msg, ourPlayer)
            ClientModule.getClientNotificationService().showChatNotification(msg)
        }
    }
}
