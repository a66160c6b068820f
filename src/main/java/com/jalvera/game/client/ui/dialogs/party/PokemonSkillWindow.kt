/*
 * A modal party window that shows a Pokémon's skill points and reset count, offers a skill-point
 * reset and hosts a skill tree panel for upgrades. The constructor builds the content through
 * createContent, which stacks the info section and the skill section, then sizes and centres the
 * window and adds it to the stage. Each action calls onDialogAction(true), and a new one can start
 * only while updateActionRunning() is false. After the server confirms, the caller must invoke
 * updateAfterResetSuccess or updateAfterUpgradeSuccess, which rebuild the content from the current
 * OurPokemon data and call onDialogAction(false).
 */
package com.jalvera.game.client.ui.dialogs.party

import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.game.client.entity.pokemon.OurPokemon
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.ui.dialogs.DialogColors
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.PBOWindow
import com.jalvera.game.client.ui.dialogs.speech.PBOYesNoDialog
import com.jalvera.game.client.util.getNinePatchRegion
import com.jalvera.game.client.util.toPBOLabel
import com.jalvera.game.client.util.V2UI
import ktx.actors.onChange

/**
 * updateActionRunning is polled on each click to block overlapping actions, and onDialogAction
 * receives true when an action starts and false once its refresh completes.
 */
class PokemonSkillWindow(
    stage: Stage,
    val ourPokemon: OurPokemon,
    private val skillTreeMetadata: PartyPokemonService.SkillTreeMetadata,
    val skillPointsResetMetadata: PartyPokemonService.SkillPointsResetMetadata,
    val updateActionRunning: () -> Boolean,
    val onDialogAction: (Boolean) -> Unit,
    private val onResetSuccess: () -> Unit,
    private val onUpgradeSuccess: () -> Unit,
) : PBOWindow() {

    /**
     * Reassigned on every createContent call, so after a rebuild it points at the newest button,
     * which is the one the confirm callback updates.
     */
    lateinit var resetButton: TextButton
    /**
     * Kept so updateAfterUpgradeSuccess can reach the panel, which is replaced each time the
     * content is rebuilt.
     */
    private var pokemonSkillTreePanel: PokemonSkillTreePanel? = null

    companion object {
        private const val CONTENT_WIDTH = 420f
        private const val SKILL_PANEL_HEIGHT = 260f

        /**
         * Companion values are created once per class load and shared by every window instance.
         */
        internal val networkService = ClientModule.getNetworkService()

        internal val messageFactory = ClientModule.getMessageFactory()

        internal val localeService = LocaleService.of("party")
    }

    init {

        // Create main content table
        val contentTable = createContent()

        setBackground(V2UI.getBackgroundForDialogsWithTint())

        // This is the window's first cell, which both update methods replace through cells[0] to
        // refresh the content in place.
        add(contentTable).top().pad(8f)
        padTop(12f)

        // Add title and close button
        addCenteredTitleWithCloseButtonCommon(
            localeService["pokemon_skill_system"].toPBOLabel(
                "assets/ui/font/toxigenesis.ttf",
                size = 16,
                DialogColors.HEADER,
            ),
            -8,
            22,
        )

        updateCloseButtonStyle(V2UI.closeButtonStyle())

        pack()
        // Explicit size after pack adds margins: a 420-wide content table gives a 460-wide window,
        // and the height is the content plus the title plus 24.
        setSize(
            contentTable.prefWidth + 40f,
            contentTable.prefHeight + titleTable.prefHeight + 24f,
        )
        centerWindow()

        // The window adds itself to the stage and turns modal, so callers only construct it.
        stage.addActor(this)
        isModal = true
    }

    private fun createContent(): VisTable {
        val mainTable = VisTable()
        mainTable.top()

        // Info section - compact width
        val infoSection = createInfoSection()
        mainTable.add(infoSection).width(CONTENT_WIDTH).padBottom(12f).row()

        // Separator
        V2UI.add2PixelSeparator(mainTable, false).fillX().padBottom(12f).row()

        // Skill tree section
        val skillSection = createSkillSection()
        mainTable.add(skillSection).width(CONTENT_WIDTH).height(SKILL_PANEL_HEIGHT).row()

        return mainTable
    }

    private fun createInfoSection(): VisTable {
        val infoTable = VisTable()
        infoTable.background = V2UI.COMMON_ATLAS.getNinePatchRegion("textinput")
        infoTable.pad(12f)

        // Get the current skill points and reset information from OurPokemon instance
        val pokemonSkillData = ourPokemon.pokemonSkillData

        // Skill Points Row
        infoTable
            .add(
                VisTable().apply {
                    add(
                        localeService["skill_points"].toPBOLabel(
                            "assets/ui/font/Tauri-Regular.ttf",
                            size = 14,
                            DialogColors.VALUE,
                        ),
                    ).left()
                    add().expandX()
                    add(
                        pokemonSkillData.skillPoints.toString()
                            .toPBOLabel(
                                "assets/ui/font/Tauri-Regular.ttf",
                                size = 14,
                                DialogColors.TEXT_PRIMARY,
                            ),
                    ).right()
                },
            )
            .expandX()
            .fillX()
            .padBottom(4f)
            .row()

        // Total Resets Row
        infoTable
            .add(
                VisTable().apply {
                    add(
                        localeService["total_resets"].toPBOLabel(
                            "assets/ui/font/Tauri-Regular.ttf",
                            size = 14,
                            DialogColors.VALUE,
                        ),
                    ).left()
                    add().expandX()
                    add(
                        (
                                pokemonSkillData.totalResets.toString() + " / " +
                                        skillPointsResetMetadata.maxAllowedResets.toString()
                                )
                            .toPBOLabel(
                                "assets/ui/font/Tauri-Regular.ttf",
                                size = 14,
                                DialogColors.TEXT_PRIMARY,
                            ),
                    ).right()
                },
            )
            .expandX()
            .fillX()
            .padBottom(8f)
            .row()

        // Reset Info Text
        val resetInfoText = when {
            // With resets left, the next reset's point gain is read at key totalResets + 1; for
            // example, 1 of 3 used reads entry 2. A missing entry makes the !! throw.
            ourPokemon.pokemonSkillData.totalResets <
                    skillPointsResetMetadata.maxAllowedResets -> {
                // Resets left: look up the skill points granted by the next reset
                val skillPointsToGain = skillPointsResetMetadata.skillPointsPerLevel[
                    ourPokemon.pokemonSkillData.totalResets + 1,
                ]!!.toInt()
                // Here totalResets is below the maximum, so the text depends only on level: 100 or
                // above shows the gain, and lower shows the level-100 notice.
                getResetInfoText(skillPointsToGain)
            }

            else -> {
                // Reached once totalResets is at or above maxAllowedResets.
                localeService
                    .get("reset_disabled_max_limit", ourPokemon.translatedName)
            }
        }

        val resetInfoLabel = resetInfoText
            .toPBOLabel("assets/ui/font/Tauri-Regular.ttf", 12, DialogColors.TEXT_SECONDARY)
        // Wrapping needs the fixed cell width set below, or the label would not break lines.
        resetInfoLabel.wrap = true
        infoTable
            .add(resetInfoLabel)
            .width(400f)
            .expandX()
            .fillX()
            .padBottom(8f)
            .row()

        // Reset Button
        resetButton = V2UI.SquareTextButtonBuilder().apply {
            text = localeService["reset"]
            fontSize = 14
            fontPath = "assets/ui/font/Tauri-Regular.ttf"
            fontColor = DialogColors.TEXT_PRIMARY
            tintColor = DialogColors.ERROR
        }.build().apply {
            setSize(88f, 48f)
            // The state is fixed at build time and only changes when the confirm callback disables
            // the button or a rebuild creates a new one.
            isDisabled = isResetAllowed().not()
            onChange {
                // Checked at click time, so no dialog opens while another reset or upgrade is in
                // flight.
                if (updateActionRunning().not()) {
                    // The confirmation quotes the same next-reset entry (totalResets + 1) that the
                    // info text uses.
                    val dialog = PBOYesNoDialog(
                        localeService["confirm_reset_heading"],
                        localeService.get(
                            "confirm_reset_desc",
                            ourPokemon.translatedName,
                            skillPointsResetMetadata
                                .skillPointsPerLevel[
                                ourPokemon.pokemonSkillData.totalResets + 1
                            ]!!,
                        ),
                        object : PBOYesNoDialog.OnlyYesTask {
                            override fun yes() {
                                // Marks the action as running before the request is sent, so
                                // further clicks are ignored until updateAfterResetSuccess reports
                                // completion.
                                onDialogAction(true)
                                networkService.sendTcp(
                                    messageFactory.getPokemonSkillPointResetRequestMessage(
                                        ourPokemon.databaseId,
                                    ),
                                )
                                // The label and disabled state stay until updateAfterResetSuccess
                                // rebuilds the content with a fresh button.
                                resetButton.setText(localeService["resetting"])
                                resetButton.isDisabled = true
                            }
                        },
                    )
                    stage.addActor(dialog)
                    dialog.centerWindow()
                }
            }
        }

        infoTable.add(resetButton).center().row()
        return infoTable
    }

    private fun createSkillSection(): VisTable {
        val skillTable = VisTable()
        skillTable.top()

        // Create the skill tree panel
        val panel = PokemonSkillTreePanel(
            ourPokemon = ourPokemon,
            skillTreeMetadata = skillTreeMetadata,
            canClick = { !updateActionRunning() },
            onUpgradeButtonClickListener = {
                onDialogAction(true)
                this@PokemonSkillWindow.setCanClose(false)
            },
        )
        pokemonSkillTreePanel = panel

        skillTable.add(panel).expand().fill().top()
        return skillTable
    }

    private fun getResetInfoText(skillPointsToGain: Int): String {
        return when {
            isResetAllowed() -> {
                localeService.get("reset_info", skillPointsToGain)
            }

            ourPokemon.pokemonSkillData.totalResets ==
                    skillPointsResetMetadata.maxAllowedResets -> {
                localeService.get("reset_disabled_max_limit", ourPokemon.translatedName)
            }

            else -> {
                localeService.get("reset_disabled_level_100", ourPokemon.translatedName)
            }
        }
    }

    fun updateAfterResetSuccess() {
        // Rebuilding re-reads pokemonSkillData, so the points, reset count, info text and button
        // state all reflect the reset.
        cells[0].clearActor()
        val contentTable = createContent()
        cells[0].setActor(contentTable)

        onDialogAction(false)

        // onResetSuccess runs only after onDialogAction(false), so the action is no longer marked
        // running when it fires.
        onResetSuccess()
    }

    fun updateAfterUpgradeSuccess() {
        // The selection is read from the old panel before the rebuild replaces it, then reapplied
        // to the new one.
        val currentSelectedType = pokemonSkillTreePanel?.getSelectedType()

        cells[0].clearActor()
        val contentTable = createContent()
        cells[0].setActor(contentTable)

        currentSelectedType?.let { pokemonSkillTreePanel?.setSelectedType(it) }
        pokemonSkillTreePanel?.showUpgradeSuccess()

        // Closing is allowed again, matching the setCanClose(false) set when the upgrade started.
        setCanClose(true)
        onDialogAction(false)

        onUpgradeSuccess()
    }

    /**
     * Both conditions must hold: totalResets 2 with a maximum of 2 gives false, and so does level
     * 99 with resets still left.
     */
    private fun isResetAllowed(): Boolean {
        return ourPokemon.pokemonSkillData.totalResets <
                skillPointsResetMetadata.maxAllowedResets &&
                ourPokemon.level >= 100
    }
}
