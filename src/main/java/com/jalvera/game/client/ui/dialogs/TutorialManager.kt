package com.jalvera.game.client.ui.dialogs

import com.badlogic.gdx.Preferences
import com.badlogic.gdx.scenes.scene2d.Stage
import com.google.protobuf.MessageLite
import com.jalvera.game.client.entity.player.OurPlayer
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.map.MapManager
import com.jalvera.game.client.network.NetworkService
import com.jalvera.game.client.network.message.MessageFactory
import com.jalvera.game.client.preferences.PreferencesManager
import com.jalvera.game.client.ui.hud.HUDManager
import com.jalvera.game.client.ui.screens.MainGameScreen
import com.jalvera.game.client.util.GameAnalyticsService

/**
 * Manages tutorial dialogs for first-time users
 */
class TutorialManager(
    private val stage: Stage,
    private val hudManager: HUDManager,
    private val ourPlayer: OurPlayer,
    private val mapManager: MapManager
) {

    /**
     * All completion flags share this one preferences store, keyed by the strings below. Renaming
     * a key makes every player see that tutorial again.
     */
    private val preferences: Preferences = PreferencesManager.getInstance().mainPreferences
    private val analyticsService: GameAnalyticsService = ClientModule.getGameAnalyticsService()
    private val localeService = LocaleService.COMMON

    companion object {
        private const val TUTORIAL_MOVEMENT_INTERACTION_COMPLETED_KEY = "tutorial.movement_and_interaction_completed"
        private const val TUTORIAL_FISHING_COMPLETED_KEY = "tutorial.fishing_completed"
    }

    /**
     * Check if first-time tutorial should be shown and show it
     */
    fun showFirstTimeTutorialIfNeeded() {
        // Check if first-time tutorial has been completed before
        if (!preferences.getBoolean(TUTORIAL_MOVEMENT_INTERACTION_COMPLETED_KEY, false)) {
            // Nothing guards against a second call before dismissal, so calling twice opens two
            // dialogs and fades the HUD out twice.
            showMovementAndInteractionTutorial()
        }
    }

    /**
     * Show the movement and interaction tutorial for first-time users
     */
    private fun showMovementAndInteractionTutorial() {
        // Track tutorial started
        analyticsService.tutorialStarted("movement_and_interaction")

        // Fade out all HUD panels
        hudManager.fadeOutAllPanels()

        val title = localeService.get("tutorial.welcome.title")

        // Build platform-specific sections
        val sections = buildMovementAndInteractionSections()

        // The dialog is not kept in a field; once built it is reachable only through the stage,
        // and its dismiss callback does all follow-up work.
        val dialog = TutorialDialog(title, sections, stage, null, mapManager)

        // The completed flag is written only on dismiss, not when the dialog opens. If the game
        // closes while the dialog is showing, the tutorial is shown again next launch.
        dialog.setOnDismiss {
            // Fade in all HUD panels before showing quest dialog
            hudManager.fadeInAllPanels()

            // Save the tutorial as completed
            preferences.putBoolean(TUTORIAL_MOVEMENT_INTERACTION_COMPLETED_KEY, true)
            // flush() persists the flag right away, so a crash after dismissal does not bring the
            // tutorial back.
            preferences.flush()

            // Track tutorial completed
            analyticsService.tutorialCompleted("movement_and_interaction", 0)

            // Show quest dialog after tutorial is dismissed
            hudManager.topRightPanel.openQuestTrackerForFirstQuest()
        }
    }

    /**
     * Build tutorial sections based on platform (mobile vs desktop)
     */
    private fun buildMovementAndInteractionSections(): List<TutorialDialog.TutorialSection> {
        // The platform is checked each time the sections are built, so the text always matches the
        // current device. Only the desktop interaction section has two bullets; the others have
        // one.
        return if (MainGameScreen.isMobile()) {
            listOf(
                TutorialDialog.TutorialSection(
                    localeService.get("tutorial.movement.mobile.title"),
                    "• ${localeService.get("tutorial.movement.mobile.text")}"
                ),
                TutorialDialog.TutorialSection(
                    localeService.get("tutorial.interaction.mobile.title"),
                    "• ${localeService.get("tutorial.interaction.mobile.text")}"
                ),
                TutorialDialog.TutorialSection(
                    localeService.get("tutorial.player_interaction.mobile.title"),
                    "• ${localeService.get("tutorial.player_interaction.mobile.text")}"
                )
            )
        } else {
            // The "•" bullets and "\n" separators are added here, not in the locale strings, so
            // translated texts must not carry their own bullets.
            listOf(
                TutorialDialog.TutorialSection(
                    localeService.get("tutorial.movement.desktop.title"),
                    "• ${localeService.get("tutorial.movement.desktop.text")}"
                ),
                TutorialDialog.TutorialSection(
                    localeService.get("tutorial.interaction.desktop.title"),
                    "• ${localeService.get("tutorial.interaction.desktop.text1")}\n• ${localeService.get("tutorial.interaction.desktop.text2")}"
                ),
                TutorialDialog.TutorialSection(
                    localeService.get("tutorial.player_interaction.desktop.title"),
                    "• ${localeService.get("tutorial.player_interaction.desktop.text")}"
                )
            )
        }
    }

    /**
     * Show fishing tutorial if it has not been completed yet
     */
    fun showFishingTutorialIfNeeded() {
        // Check if fishing tutorial has been completed before
        if (!preferences.getBoolean(TUTORIAL_FISHING_COMPLETED_KEY, false)) {
            // Track tutorial started
            analyticsService.tutorialStarted("fishing")

            // Fade out all HUD panels
            hudManager.fadeOutAllPanels()

            val title = localeService.get("tutorial.fishing.title")

            // Build platform-specific sections
            val sections = buildFishingTutorialSections()

            val dialog = TutorialDialog(title, sections, stage, null, mapManager)

            dialog.setOnDismiss {
                // Fade in all HUD panels
                hudManager.fadeInAllPanels()

                // Save the tutorial as completed
                preferences.putBoolean(TUTORIAL_FISHING_COMPLETED_KEY, true)
                // Saved on dismiss, so the fishing skill dialog opened next always follows a
                // recorded completion.
                preferences.flush()

                // Track tutorial completed
                analyticsService.tutorialCompleted("fishing", 0)

                // Open fishing skill dialog after tutorial
                hudManager.topRightPanel.openFishingSkillDialogAfterTutorial()
            }
        }
    }

    /**
     * Build fishing tutorial sections based on platform (mobile vs desktop)
     */
    private fun buildFishingTutorialSections(): List<TutorialDialog.TutorialSection> {
        // Minigame and tips titles use shared keys; only the starting text and minigame bullets
        // differ per platform.
        return if (MainGameScreen.isMobile()) {
            listOf(
                TutorialDialog.TutorialSection(
                    localeService.get("tutorial.fishing.mobile.starting.title"),
                    "• ${localeService.get("tutorial.fishing.mobile.starting.text")}"
                ),
                TutorialDialog.TutorialSection(
                    localeService.get("tutorial.fishing.minigame.title"),
                    "• ${localeService.get("tutorial.fishing.mobile.minigame.text1")}\n" +
                    "• ${localeService.get("tutorial.fishing.mobile.minigame.text2")}\n" +
                    "• ${localeService.get("tutorial.fishing.mobile.minigame.text3")}"
                ),
                TutorialDialog.TutorialSection(
                    localeService.get("tutorial.fishing.tips.title"),
                    "• ${localeService.get("tutorial.fishing.tips.text1")}\n" +
                    "• ${localeService.get("tutorial.fishing.tips.text2")}"
                )
            )
        } else {
            listOf(
                TutorialDialog.TutorialSection(
                    localeService.get("tutorial.fishing.desktop.starting.title"),
                    "• ${localeService.get("tutorial.fishing.desktop.starting.text")}"
                ),
                TutorialDialog.TutorialSection(
                    localeService.get("tutorial.fishing.minigame.title"),
                    "• ${localeService.get("tutorial.fishing.desktop.minigame.text1")}\n" +
                    "• ${localeService.get("tutorial.fishing.desktop.minigame.text2")}\n" +
                    "• ${localeService.get("tutorial.fishing.desktop.minigame.text3")}"
                ),
                TutorialDialog.TutorialSection(
                    localeService.get("tutorial.fishing.tips.title"),
                    "• ${localeService.get("tutorial.fishing.tips.text1")}\n" +
                    "• ${localeService.get("tutorial.fishing.tips.text2")}"
                )
            )
        }
    }

    /**
     * Show VS Seeker tutorial if it has not been completed yet
     */
    fun showVsSeekerTutorialIfNeeded() {
        // Check if VS seeker tutorial has been completed before
        if (!preferences.getBoolean("tutorial.vs_seeker_completed", false)) {
            // Track tutorial started
            analyticsService.tutorialStarted("vs_seeker")

            // Fade out all HUD panels
            hudManager.fadeOutAllPanels()

            val title = localeService.get("tutorial.vs_seeker.title")

            // Sections here are plain locale text with no added bullets, unlike the
            // platform-specific builders.
            val sections = listOf(
                TutorialDialog.TutorialSection(
                    localeService.get("tutorial.vs_seeker.what.title"),
                    localeService.get("tutorial.vs_seeker.what.text")
                ),
                TutorialDialog.TutorialSection(
                    localeService.get("tutorial.vs_seeker.how.title"),
                    localeService.get("tutorial.vs_seeker.how.text")
                ),
                TutorialDialog.TutorialSection(
                    localeService.get("tutorial.vs_seeker.cooldown.title"),
                    localeService.get("tutorial.vs_seeker.cooldown.text")
                ),
                TutorialDialog.TutorialSection(
                    localeService.get("tutorial.vs_seeker.rewards.title"),
                    localeService.get("tutorial.vs_seeker.rewards.text")
                )
            )

            val dialog = TutorialDialog(title, sections, stage, null, mapManager)

            dialog.setOnDismiss {
                // Fade in all HUD panels
                hudManager.fadeInAllPanels()

                // Save the tutorial as completed
                preferences.putBoolean("tutorial.vs_seeker_completed", true)
                // The key string is written inline rather than as a constant; it must match the
                // read above exactly, or the tutorial would repeat forever.
                preferences.flush()

                // Track tutorial completed
                analyticsService.tutorialCompleted("vs_seeker", 0)
            }
        }
    }

    /**
     * Show Trade House tutorial if it has not been completed yet
     */
    fun showTradeHouseTutorialIfNeeded() {
        // Check if trade house tutorial has been completed before
        if (!preferences.getBoolean("tutorial.trade_house_completed", false)) {
            // Track tutorial started
            analyticsService.tutorialStarted("trade_house")

            // Unlike the other tutorials, the HUD is neither faded out nor restored here, so
            // panels stay visible behind this dialog.
            val title = localeService.get("tutorial.trade_house.title")

            // An empty section title gives a single untitled body section.
            val sections = listOf(
                TutorialDialog.TutorialSection(
                    "",
                    localeService.get("tutorial.trade_house.text")
                )
            )

            val dialog = TutorialDialog(title, sections, stage, null, mapManager)

            dialog.setOnDismiss {
                // Save the tutorial as completed
                preferences.putBoolean("tutorial.trade_house_completed", true)
                // The key literal must match the getBoolean check above.
                preferences.flush()

                // Track tutorial completed
                analyticsService.tutorialCompleted("trade_house", 0)
            }
        }
    }

    /**
     * Show EV allocation tutorial dialog
     */
    fun showEVAllocationTutorial() {
        // Track tutorial started
        analyticsService.tutorialStarted("ev_allocation")

        // Fade out all HUD panels
        hudManager.fadeOutAllPanels()

        val title = localeService.get("tutorial.ev_allocation.title")

        val sections = listOf(
            TutorialDialog.TutorialSection(
                localeService.get("tutorial.ev_allocation.what.title"),
                localeService.get("tutorial.ev_allocation.what.text")
            ),
            TutorialDialog.TutorialSection(
                localeService.get("tutorial.ev_allocation.how.title"),
                localeService.get("tutorial.ev_allocation.how.text")
            ),
            TutorialDialog.TutorialSection(
                localeService.get("tutorial.ev_allocation.auto.title"),
                localeService.get("tutorial.ev_allocation.auto.text")
            )
        )

        // Get NetworkService to send auto-assign preference
        val networkService = ClientModule.getInstance(NetworkService::class.java)
        // Both services are looked up when the dialog opens, not on dismiss, so the callback below
        // holds the instances that were current at open time.
        val messageFactory = ClientModule.getInstance(MessageFactory::class.java)

        // Track current checkbox state (default: true for auto-assign)
        var currentCheckboxState = true

        // Checkbox only records its state; it is applied when the dialog is dismissed
        val checkboxConfig = TutorialDialog.CheckboxConfig(
            label = localeService.get("tutorial.ev_allocation.auto_assign_checkbox"),
            initiallyChecked = true,
            onToggle = { isChecked: Boolean ->
                currentCheckboxState = isChecked
            }
        )

        // This is the only tutorial that passes a checkbox; every other dialog passes null.
        val dialog = TutorialDialog(title, sections, stage, checkboxConfig, mapManager)

        // This tutorial writes no completion flag, so it is shown every time this method is
        // called; the caller decides when it is needed. The chosen value is applied once, on
        // dismiss, never on each toggle, so the server receives exactly one message per dialog. If
        // the box is never touched, the default true is sent.
        dialog.setOnDismiss {
            // Apply the checkbox state locally and send it to the server
            ourPlayer.isAutoEvAssignment = currentCheckboxState
            networkService.sendTcp(
                messageFactory.getToggleAutoEvAssignmentMessage(
                    currentCheckboxState
                ) as MessageLite
            )
            // Fade in all HUD panels
            hudManager.fadeInAllPanels()
            // Track tutorial completed
            analyticsService.tutorialCompleted("ev_allocation", 0)
        }
    }

    /**
     * Show Crew tutorial
     */
    fun showCrewTutorial() {
        // Track tutorial started
        analyticsService.tutorialStarted("crew")

        // Fade out all HUD panels
        hudManager.fadeOutAllPanels()

        // Crew and the competition/invasion tutorials store no completion flag; every call shows
        // the dialog and logs a fresh start event.
        val title = localeService.get("tutorial.crew.title")
        val sections = listOf(
            TutorialDialog.TutorialSection(
                localeService.get("tutorial.crew.what.title"),
                localeService.get("tutorial.crew.what.text")
            ),
            TutorialDialog.TutorialSection(
                localeService.get("tutorial.crew.join.title"),
                localeService.get("tutorial.crew.join.text")
            ),
            TutorialDialog.TutorialSection(
                localeService.get("tutorial.crew.features.title"),
                localeService.get("tutorial.crew.features.text")
            )
        )

        // Each call builds a new dialog, so repeated calls stack dialogs on the stage.
        val dialog = TutorialDialog(title, sections, stage, null, mapManager)

        dialog.setOnDismiss {
            // Fade in all HUD panels
            hudManager.fadeInAllPanels()
            // Track tutorial completed
            analyticsService.tutorialCompleted("crew", 0)
        }
    }

    /**
     * Show Fishing Competition tutorial
     */
    fun showFishingCompetitionTutorial() {
        // Track tutorial started
        analyticsService.tutorialStarted("fishing_competition")

        // Fade out all HUD panels
        hudManager.fadeOutAllPanels()

        val title = localeService.get("tutorial.fishing_competition.title")
        val sections = listOf(
            TutorialDialog.TutorialSection(
                localeService.get("tutorial.fishing_competition.what.title"),
                localeService.get("tutorial.fishing_competition.what.text")
            ),
            TutorialDialog.TutorialSection(
                localeService.get("tutorial.fishing_competition.how.title"),
                localeService.get("tutorial.fishing_competition.how.text")
            )
        )

        val dialog = TutorialDialog(title, sections, stage, null, mapManager)

        dialog.setOnDismiss {
            // Fade in all HUD panels
            hudManager.fadeInAllPanels()
            // Track tutorial completed
            analyticsService.tutorialCompleted("fishing_competition", 0)
        }
    }

    /**
     * Show Bug Competition tutorial
     */
    fun showBugCompetitionTutorial() {
        // Track tutorial started
        analyticsService.tutorialStarted("bug_competition")

        // Fade out all HUD panels
        hudManager.fadeOutAllPanels()

        val title = localeService.get("tutorial.bug_competition.title")
        val sections = listOf(
            TutorialDialog.TutorialSection(
                localeService.get("tutorial.bug_competition.what.title"),
                localeService.get("tutorial.bug_competition.what.text")
            ),
            TutorialDialog.TutorialSection(
                localeService.get("tutorial.bug_competition.how.title"),
                localeService.get("tutorial.bug_competition.how.text")
            )
        )

        val dialog = TutorialDialog(title, sections, stage, null, mapManager)

        dialog.setOnDismiss {
            // Fade in all HUD panels
            hudManager.fadeInAllPanels()
            // Track tutorial completed
            analyticsService.tutorialCompleted("bug_competition", 0)
        }
    }

    /**
     * Show Dynamax Invasion tutorial
     */
    fun showDynamaxInvasionTutorial() {
        // Track tutorial started
        analyticsService.tutorialStarted("dynamax_invasion")

        // Fade out all HUD panels
        hudManager.fadeOutAllPanels()

        val title = localeService.get("tutorial.dynamax_invasion.title")
        val sections = listOf(
            TutorialDialog.TutorialSection(
                localeService.get("tutorial.dynamax_invasion.what.title"),
                localeService.get("tutorial.dynamax_invasion.what.text")
            ),
            TutorialDialog.TutorialSection(
                localeService.get("tutorial.dynamax_invasion.how.title"),
                localeService.get("tutorial.dynamax_invasion.how.text")
            )
        )

        val dialog = TutorialDialog(title, sections, stage, null, mapManager)

        dialog.setOnDismiss {
            // Fade in all HUD panels
            hudManager.fadeInAllPanels()
            // Track tutorial completed
            analyticsService.tutorialCompleted("dynamax_invasion", 0)
        }
    }

    /**
     * Show Treasure Minigame tutorial
     */
    fun showTreasureMinigameTutorialIfNeeded(onComplete: () -> Unit) {
        // Check if treasure minigame tutorial has been completed before
        if (!preferences.getBoolean("tutorial.treasure_minigame_completed", false)) {
            // Track tutorial started
            analyticsService.tutorialStarted("treasure_minigame")

            // Fade out all HUD panels
            hudManager.fadeOutAllPanels()

            val title = localeService.get("tutorial.treasure_minigame.title")

            // Build platform-specific sections
            val sections = buildTreasureMinigameTutorialSections()

            val dialog = TutorialDialog(title, sections, stage, null, mapManager)

            // onComplete runs exactly once on either path: after dismissal on first view, or at
            // once when the flag is already set. Callers can therefore chain the minigame start on
            // it without checking the flag themselves.
            dialog.setOnDismiss {
                // Fade in all HUD panels
                hudManager.fadeInAllPanels()

                // Save the tutorial as completed
                preferences.putBoolean("tutorial.treasure_minigame_completed", true)
                // The flag is saved before onComplete, so if the callback throws, the tutorial
                // still counts as seen.
                preferences.flush()

                // Track tutorial completed
                analyticsService.tutorialCompleted("treasure_minigame", 0)

                // Call completion callback
                onComplete()
            }
        } else {
            // Tutorial already completed, execute callback immediately
            onComplete()
        }
    }

    /**
     * Build treasure minigame tutorial sections based on platform (mobile vs desktop)
     */
    private fun buildTreasureMinigameTutorialSections(): List<TutorialDialog.TutorialSection> {
        // Titles are shared between platforms; only the body keys carry the mobile or desktop
        // segment.
        return if (MainGameScreen.isMobile()) {
            listOf(
                TutorialDialog.TutorialSection(
                    localeService.get("tutorial.treasure_minigame.what.title"),
                    localeService.get("tutorial.treasure_minigame.mobile.what.text")
                ),
                TutorialDialog.TutorialSection(
                    localeService.get("tutorial.treasure_minigame.how.title"),
                    "• ${localeService.get("tutorial.treasure_minigame.mobile.how.text1")}\n" +
                    "• ${localeService.get("tutorial.treasure_minigame.mobile.how.text2")}"
                ),
                TutorialDialog.TutorialSection(
                    localeService.get("tutorial.treasure_minigame.tips.title"),
                    localeService.get("tutorial.treasure_minigame.mobile.tips.text")
                )
            )
        } else {
            listOf(
                TutorialDialog.TutorialSection(
                    localeService.get("tutorial.treasure_minigame.what.title"),
                    localeService.get("tutorial.treasure_minigame.desktop.what.text")
                ),
                TutorialDialog.TutorialSection(
                    localeService.get("tutorial.treasure_minigame.how.title"),
                    "• ${localeService.get("tutorial.treasure_minigame.desktop.how.text1")}\n" +
                    "• ${localeService.get("tutorial.treasure_minigame.desktop.how.text2")}"
                ),
                TutorialDialog.TutorialSection(
                    localeService.get("tutorial.treasure_minigame.tips.title"),
                    localeService.get("tutorial.treasure_minigame.desktop.tips.text")
                )
            )
        }
    }

    /**
     * Show a simple tutorial dialog with a single section
     */
    fun showTutorial(tutorialKey: String, titleKey: String, messageKey: String) {
        // The preference key doubles as the analytics name: a leading "tutorial." is stripped, so
        // "tutorial.bag_full" is reported as "bag_full". replace() removes every occurrence, not
        // only the prefix, so a key like "tutorial.a.tutorial.b" becomes "ab". A key without the
        // prefix is reported unchanged.
        if (!preferences.getBoolean(tutorialKey, false)) {
            // Track tutorial started
            val analyticsName = tutorialKey.replace("tutorial.", "")
            analyticsService.tutorialStarted(analyticsName)

            val title = localeService.get(titleKey)

            val sections = listOf(
                TutorialDialog.TutorialSection(
                    "",
                    localeService.get(messageKey)
                )
            )

            // The generic tutorial leaves the HUD as it is, like the trade house one.
            val dialog = TutorialDialog(title, sections, stage, null, mapManager)

            dialog.setOnDismiss {
                // Save tutorial as completed
                preferences.putBoolean(tutorialKey, true)
                // tutorialKey is both the preference key and the analytics source, so each
                // distinct key is tracked and shown independently.
                preferences.flush()

                // Track tutorial completed
                analyticsService.tutorialCompleted(analyticsName, 0)
            }
        }
    }
}
