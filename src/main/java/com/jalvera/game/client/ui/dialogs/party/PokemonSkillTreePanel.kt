/*
 * A scene2d panel that lets the player pick one skill tree type from a select box and shows, below
 * it, a freshly built panel for that skill: description, level, current and next boost, skill
 * points needed, and then an upgrade button, a success note, or a reason it can't be upgraded. The
 * select box's change listener is the single rebuild path: it clears contentContainer and asks the
 * selected SkillSelectBoxValue to build its panel. rebuildCurrentSelected and showUpgradeSuccess
 * reuse that path by firing a ChangeEvent. showSuccessMessage is the one piece of mutable state,
 * read during each build and cleared by the success label's own fade action; each rebuild reads
 * ourPokemon's skill data as it is at that moment.
 */
package com.jalvera.game.client.ui.dialogs.party

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.badlogic.gdx.utils.Pools
import com.kotcrab.vis.ui.widget.VisLabel
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.common.network.message.NetworkProtocol
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage
import com.jalvera.game.client.entity.pokemon.OurPokemon
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.ui.dialogs.DialogColors
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.PokemonUIUtils
import com.jalvera.game.client.ui.dialogs.speech.PBOYesNoDialog
import com.jalvera.game.client.util.getNinePatchRegion
import com.jalvera.game.client.util.toPBOLabel
import com.jalvera.game.client.util.V2UI

/**
 * canClick is checked when the upgrade button is pressed, before any dialog opens;
 * onUpgradeButtonClickListener runs after the player confirms, just before the upgrade request is
 * sent.
 */
class PokemonSkillTreePanel(
    val ourPokemon: OurPokemon,
    private val skillTreeMetadata: PartyPokemonService.SkillTreeMetadata,
    val canClick: () -> Boolean,
    val onUpgradeButtonClickListener: () -> Unit
) : VisTable() {
    /**
     * Held in the companion, so every panel instance shares one network service, message factory
     * and "party" locale lookup.
     */
    companion object {
        private val networkService = ClientModule.getNetworkService()
        private val messageFactory = ClientModule.getMessageFactory()
        private val localeService: LocaleService = LocaleService.of("party")
    }

    /**
     * True from showUpgradeSuccess until the success label's fade finishes; while true, a panel
     * below max level shows the success label in place of the upgrade button or the
     * not-enough-points note.
     */
    private var showSuccessMessage: Boolean = false
    val contentContainer = VisTable()
    lateinit var selectBox: SelectBox<SkillSelectBoxValue>

    init {
        top()

        selectBox = V2UI.SelectBoxBuilder<SkillSelectBoxValue>().build()
        // Item order is the dropdown order, so move bank is selected first. Move bank shows its
        // boost as a slot count, e.g. 2.0 becomes "2" passed to the "slots" string, while the rest
        // use the default "$it%", e.g. 5.0 gives "5.0%".
        selectBox.setItems(
            SkillSelectBoxValue(
                "move_bank",
                "move_bank_desc",
                NetworkMessage.PokemonSkillTreeType.SKILL_MOVE_BANK, {
                    localeService.get("slots", it.toInt().toString())
                }),
            SkillSelectBoxValue("hp_refresh", "hp_refresh_desc", NetworkMessage.PokemonSkillTreeType.SKILL_HP_REFRESH),
            SkillSelectBoxValue("pp_refresh", "pp_refresh_desc", NetworkMessage.PokemonSkillTreeType.SKILL_PP_REFRESH),
            SkillSelectBoxValue(
                "common_uncommon_sync",
                "common_uncommon_sync_desc",
                NetworkMessage.PokemonSkillTreeType.SKILL_COMMON_UNCOMMON_SYNC
            ),
            SkillSelectBoxValue("rare_sync", "rare_sync_desc", NetworkMessage.PokemonSkillTreeType.SKILL_RARE_SYNC),
            SkillSelectBoxValue("vr_sync", "vr_sync_desc", NetworkMessage.PokemonSkillTreeType.SKILL_VR_SYNC),
            SkillSelectBoxValue("ur_sync", "ur_sync_desc", NetworkMessage.PokemonSkillTreeType.SKILL_UR_SYNC),
            SkillSelectBoxValue(
                "legendary_sync",
                "legendary_sync_desc",
                NetworkMessage.PokemonSkillTreeType.SKILL_LEGENDARY_SYNC
            ),
            SkillSelectBoxValue(
                "item_gathering",
                "item_gathering_desc",
                NetworkMessage.PokemonSkillTreeType.SKILL_ITEM_GATHERING
            ),
        )

        contentContainer.top()

        add(selectBox).width(400f).padBottom(12f).row()
        add(contentContainer).width(420f).height(220f).top().row()

        val listener = object : ChangeListener() {
            override fun changed(event: ChangeEvent?, actor: Actor?) {
                // Clearing first matters because every rebuild adds a new panel; without it panels
                // would stack in the container.
                contentContainer.clear()
                selectBox.selected.createGenericPanel(contentContainer)
            }
        }
        selectBox.addListener(listener)
        // Fires the listener once so the first item's panel is built at construction; otherwise
        // the container would stay empty until the selection changed.
        selectBox.fire(Pools.obtain(ChangeListener.ChangeEvent::class.java))
    }

    /**
     * Rebuilds the shown panel from current data through the same listener a user selection uses.
     */
    fun rebuildCurrentSelected() {
        selectBox.fire(Pools.obtain(ChangeListener.ChangeEvent::class.java))
    }

    fun getSelectedType(): NetworkMessage.PokemonSkillTreeType {
        return selectBox.selected.type
    }

    /**
     * If no item has the given type, the selection is left as it was.
     */
    fun setSelectedType(type: NetworkMessage.PokemonSkillTreeType) {
        selectBox.items.firstOrNull {
            it.type == type
        }?.let {
            selectBox.selected = it
        }
    }

    /**
     * The flag must be set before the rebuild, since the build reads it to choose the success
     * label.
     */
    fun showUpgradeSuccess() {
        showSuccessMessage = true
        rebuildCurrentSelected()
    }

    /**
     * Adds heading and description, then picks one of four states: skill unavailable for this
     * Pokemon's ability, max level reached, success message, or upgrade button versus
     * not-enough-points note.
     */
    private fun createGenericPanel(
        headingKey: String,
        descKey: String,
        type: NetworkProtocol.NetworkMessage.PokemonSkillTreeType,
        boostFunction : (Double) -> Any = {"$it%"}
    ): VisTable {
        val root = VisTable().apply { top() }

        root.apply {
            add(getHeading(headingKey)).center().padBottom(4F).row()
            add(getBody(descKey).apply { setWrap(true) }).width(390f).center().padBottom(8F).row()
        }

        if (skillIsApplicableOnPokemon(type)) {
            // Precondition: the metadata holds a non-empty level map for every applicable type; a
            // missing entry throws here and an empty map throws in max().
            val levelToData = skillTreeMetadata.skillMetadata[type]!!
            val maxLevel = levelToData.keys.max()
            val pokemonSkillData = ourPokemon.pokemonSkillData
            val pokemonSkillLevelForType = pokemonSkillData.getLevelForType(type)
            // May be null when the current level has no entry (for example level 0), in which case
            // the current boost shows 0.0 through boostFunction, e.g. "0.0%".
            val currentLevelData = levelToData[pokemonSkillLevelForType]

            val statsTable = VisTable().apply {
                background = V2UI.COMMON_ATLAS.getNinePatchRegion("textinput")
                pad(12f)

                add(getBoostRow("level", "$pokemonSkillLevelForType / $maxLevel")).expandX().fillX().row()
                add(getBoostRow("current_boost", boostFunction(currentLevelData?.totalBoost ?: 0.0).toString())).expandX().fillX().row()
            }

            // Example: level 2 of max 5 gives nextLevel 3, and level 3 must exist in the map or
            // the !! throws.
            if (pokemonSkillLevelForType < maxLevel) {
                val nextLevel = pokemonSkillLevelForType + 1
                val nextLevelData = levelToData[nextLevel]!!

                statsTable.apply {
                    add(getBoostRow("next_boost", boostFunction(nextLevelData.totalBoost).toString())).expandX().fillX().row()
                    add(getBoostRow("skill_points_required", nextLevelData.skillPointsRequired.toString())).expandX().fillX().row()
                }

                root.add(statsTable).width(390f).padBottom(12f).row()

                if (showSuccessMessage) {
                    root.add(
                        localeService.get("upgrade_successful").toPBOLabel(
                            "assets/ui/font/Tauri-Regular.ttf",
                            12,
                            DialogColors.SUCCESS
                        ).apply {
                            // Waits 0.5s, fades over 0.5s, then clears the flag and rebuilds, so
                            // about one second later the panel shows the button or note that fits
                            // the current data.
                            setWrap(true)
                            // Fade the message out, then rebuild the panel without it
                            addAction(
                                Actions.sequence(
                                    Actions.delay(0.5f),
                                    Actions.fadeOut(0.5f),
                                    Actions.run {
                                        showSuccessMessage = false
                                        rebuildCurrentSelected()
                                    }
                                )
                            )
                        }
                    ).width(390f).center().row()
                } else if (pokemonSkillData.skillPoints >= nextLevelData.skillPointsRequired) {
                    // Shown only when skill points cover the cost, e.g. 120 points against 100
                    // required; an exact match also qualifies.
                    val upgradeButton = V2UI.SquareTextButtonBuilder().apply {
                        text = localeService.get("upgrade")
                        fontSize = 14
                        fontPath = "assets/ui/font/Tauri-Regular.ttf"
                        fontColor = DialogColors.TEXT_PRIMARY
                        tintColor = DialogColors.SUCCESS
                    }.build().apply {
                        addListener(object : ChangeListener() {
                            override fun changed(event: ChangeEvent?, actor: Actor?) {
                                // canClick is read at click time, so the same button can be
                                // allowed or blocked depending on outside state.
                                if (canClick()) {
                                    PBOYesNoDialog(
                                        localeService.get("upgrade"),
                                        localeService.get(
                                            "upgrade_confirm",
                                            ourPokemon.translatedName,
                                            localeService.get(headingKey),
                                            nextLevel,
                                            nextLevelData.skillPointsRequired
                                        ),
                                        object : PBOYesNoDialog.OnlyYesTask {
                                            // Disabling the button first keeps repeated taps from
                                            // sending more requests; it stays disabled with the
                                            // "upgrading" text until the panel is rebuilt.
                                            override fun yes() {
                                                isDisabled = true
                                                onUpgradeButtonClickListener()
                                                networkService.sendTcp(
                                                    messageFactory.getPokemonSkillUpgradeRequestMessage(
                                                        ourPokemon.databaseId,
                                                        type
                                                    )
                                                )
                                                setText(localeService.get("upgrading"))
                                            }
                                        }
                                    ).also { yesNoDialog ->
                                        stage.addActor(yesNoDialog)
                                        // Centering happens after adding to the stage, since the
                                        // window is positioned against its stage.
                                        yesNoDialog.centerWindow()
                                    }
                                }
                            }
                        })
                    }

                    // Width is computed from the button's content while height is fixed at 48.
                    val optimalSize = V2UI.calculateOptimalButtonSize(upgradeButton)
                    root.add(upgradeButton).size(optimalSize.x, 48f).center().row()
                } else {
                    // Reached when below max level, no success message is pending and points fall
                    // short of the next level's cost.
                    root.add(
                        localeService.get("not_enough_skill_points").toPBOLabel(
                            "assets/ui/font/Tauri-Regular.ttf",
                            12,
                            DialogColors.ERROR
                        ).apply { setWrap(true) }
                    ).width(390f).center().row()
                }
            } else {
                // At max level the stats table has only the level and current boost rows, since no
                // next-level data exists.
                root.add(statsTable).width(390f).padBottom(12f).row()
                root.add(
                    localeService.get("max_level_reached").toPBOLabel(
                        "assets/ui/font/Tauri-Regular.ttf",
                        12,
                        DialogColors.INFO
                    ).apply { setWrap(true) }
                ).width(390f).center().row()
            }
        } else {
            // Shown for sync and item-gathering skills when the Pokemon's ability is not in the
            // matching metadata list.
            val statsTable = VisTable().apply {
                background = V2UI.COMMON_ATLAS.getNinePatchRegion("textinput")
                pad(12f)

                val abilityRequired = getAbilitRequiredForSkill(type)

                add(
                    localeService.get("skill_not_available", ourPokemon.translatedName, PokemonUIUtils.getTranslatedAbilityName(abilityRequired)).toPBOLabel(
                        "assets/ui/font/Tauri-Regular.ttf",
                        12,
                        DialogColors.ERROR
                    ).apply {
                        // Enables libGDX color markup in the translated text; this is set on the
                        // style font's data, so it holds wherever that font data is used.
                        style.font.data.markupEnabled = true
                        setWrap(true)
                    }
                ).width(390f - 24f).center().row()
            }
            root.add(statsTable).width(390f).padBottom(12f).row()
        }

        return root
    }

    /**
     * Returns the qualifying abilities joined with ", ". The three types that map to an empty
     * string are always applicable, so their value is never shown.
     */
    private fun getAbilitRequiredForSkill(type: NetworkProtocol.NetworkMessage.PokemonSkillTreeType): String {
        return when(type) {
            NetworkMessage.PokemonSkillTreeType.SKILL_MOVE_BANK -> ""
            NetworkMessage.PokemonSkillTreeType.SKILL_HP_REFRESH -> ""
            NetworkMessage.PokemonSkillTreeType.SKILL_PP_REFRESH -> ""
            NetworkMessage.PokemonSkillTreeType.SKILL_COMMON_UNCOMMON_SYNC -> skillTreeMetadata.syncAbilities.joinToString()
            NetworkMessage.PokemonSkillTreeType.SKILL_RARE_SYNC -> skillTreeMetadata.syncAbilities.joinToString()
            NetworkMessage.PokemonSkillTreeType.SKILL_VR_SYNC -> skillTreeMetadata.syncAbilities.joinToString()
            NetworkMessage.PokemonSkillTreeType.SKILL_UR_SYNC -> skillTreeMetadata.syncAbilities.joinToString()
            NetworkMessage.PokemonSkillTreeType.SKILL_LEGENDARY_SYNC -> skillTreeMetadata.syncAbilities.joinToString()
            NetworkMessage.PokemonSkillTreeType.SKILL_ITEM_GATHERING -> skillTreeMetadata.pickupAbilities.joinToString()
        }
    }

    /**
     * Ability names match ignoring case. The when is exhaustive over the enum, so a new skill type
     * fails to compile until it gets a branch here and in the ability lookup above.
     */
    private fun skillIsApplicableOnPokemon(type: NetworkMessage.PokemonSkillTreeType): Boolean {
        return when(type) {
            NetworkMessage.PokemonSkillTreeType.SKILL_MOVE_BANK -> true
            NetworkMessage.PokemonSkillTreeType.SKILL_HP_REFRESH -> true
            NetworkMessage.PokemonSkillTreeType.SKILL_PP_REFRESH -> true
            NetworkMessage.PokemonSkillTreeType.SKILL_COMMON_UNCOMMON_SYNC -> skillTreeMetadata.syncAbilities.any { it.equals(ourPokemon.ability, ignoreCase = true) }
            NetworkMessage.PokemonSkillTreeType.SKILL_RARE_SYNC -> skillTreeMetadata.syncAbilities.any { it.equals(ourPokemon.ability, ignoreCase = true) }
            NetworkMessage.PokemonSkillTreeType.SKILL_VR_SYNC -> skillTreeMetadata.syncAbilities.any { it.equals(ourPokemon.ability, ignoreCase = true) }
            NetworkMessage.PokemonSkillTreeType.SKILL_UR_SYNC -> skillTreeMetadata.syncAbilities.any { it.equals(ourPokemon.ability, ignoreCase = true) }
            NetworkMessage.PokemonSkillTreeType.SKILL_LEGENDARY_SYNC -> skillTreeMetadata.syncAbilities.any { it.equals(ourPokemon.ability, ignoreCase = true) }
            NetworkMessage.PokemonSkillTreeType.SKILL_ITEM_GATHERING -> skillTreeMetadata.pickupAbilities.any { it.equals(ourPokemon.ability, ignoreCase = true) }
        }
    }

    /**
     * One stats row: translated label pushed left and value pushed right, each taking half the
     * spare width.
     */
    private fun getBoostRow(key: String, value: String): VisTable {
        return VisTable().apply {
            add(
                localeService.get(key).toPBOLabel(
                    "assets/ui/font/Tauri-Regular.ttf",
                    13,
                    DialogColors.TEXT_SECONDARY
                )
            ).expandX().left()

            add(
                value.toPBOLabel(
                    "assets/ui/font/Tauri-Regular.ttf",
                    13,
                    DialogColors.TEXT_PRIMARY
                )
            ).expandX().right()
        }
    }

    private fun getBody(bodyKey: String): VisLabel {
        return localeService.get(bodyKey).toPBOLabel(
            "assets/ui/font/Tauri-Regular.ttf",
            12,
            DialogColors.TEXT_SECONDARY
        )
    }

    /**
     * Headings use a different font and a larger size than body text.
     */
    private fun getHeading(headingKey: String): VisLabel {
        return localeService.get(headingKey).toPBOLabel(
            "assets/ui/font/toxigenesis.ttf",
            16,
            DialogColors.HEADER
        )
    }


    /**
     * Inner so it can call the outer panel's private builder. SelectBox shows items by toString,
     * so the translated heading is resolved once when the item is created and doesn't follow later
     * locale changes.
     */
    inner class SkillSelectBoxValue(headingKey: String, private val descKey: String, val type: NetworkMessage.PokemonSkillTreeType, private val boostFunction: (Double) -> Any = {"$it%"}) {
        private val headingKey = headingKey
        private val toString = localeService.get(this.headingKey)

        override fun toString(): String {
            return toString
        }

        fun createGenericPanel(content: VisTable) {
            // Wraps the built panel so it fills the container and stays top-aligned.
            content.add(this@PokemonSkillTreePanel.createGenericPanel(headingKey, descKey, type, boostFunction)).expand().fill().top()
        }
    }
}
