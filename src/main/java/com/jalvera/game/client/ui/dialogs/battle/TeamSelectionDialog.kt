/*
 * Builds a pre-battle panel for choosing a lead. The opponent's previewed team is drawn in a row
 * at the top, and each non-fainted party member is drawn at the bottom with a checkable name
 * button under its back sprite. Picking a button tints that sprite red and enables confirm.
 * Confirming, or calling autoSelectFirstLead, sets leadFinalized, runs the callback, sends a
 * lead-selection message over TCP and disables every button, so after that point further clicks
 * change nothing.
 */
package com.jalvera.game.client.ui.dialogs.battle

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup
import com.badlogic.gdx.scenes.scene2d.ui.Container
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Stack
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.badlogic.gdx.utils.Array
import com.kotcrab.vis.ui.widget.VisImage
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.game.client.battle.PlayerUIBattler
import com.jalvera.game.client.injector.ClientModule
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.ui.dialogs.PokemonUIUtils
import com.jalvera.game.client.ui.dialogs.UIUtils
import com.jalvera.game.client.ui.widget.DownloadableAnimatedPokemonImage
import com.jalvera.game.client.util.V2UI

class TeamSelectionDialog(
    private val params: PvpBattleParams,
    private val onLeadSelectionTask: () -> Unit
) : VisTable() {

    /**
     * Kept so confirmSelection can disable every selection button at once after the lead is locked
     * in.
     */
    private val allSelectLeadButtons = Array<Button>()
    /**
     * Keyed by party database id. selectPokemon resets every image to white and then tints the
     * chosen one red.
     */
    private val pokemonContainers = mutableMapOf<Long, Image>()
    /**
     * Stays null until a button or autoSelectFirstLead picks someone. While it is null,
     * confirmSelection does nothing.
     */
    private var selectedPokemonId: Long? = null
    private val buttonGroup = ButtonGroup<Button>()
    /**
     * Layers a fixed 916x500 empty table with the opponent table (anchored top) and our table
     * (anchored bottom), so both rows share one area.
     */
    private val root = Stack()
    private val opponentTable = VisTable().apply {
        defaults().pad(2f)
    }
    private val ourTable = VisTable()

    private val confirmButton: Button = V2UI.SquareTextButtonBuilder().apply {
        text = LocaleService.of("common").get("confirm")
        canBeChecked = false
    }.build().apply {
        // Starts disabled and is enabled by selectPokemon, so confirm only becomes clickable once
        // a member has been chosen.
        isDisabled = true
        addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent, actor: Actor) {
                confirmSelection()
            }
        })
    }

    /**
     * Flips to true once, in confirmSelection. It then blocks new selections and repeat sends.
     */
    internal var leadFinalized = false

    init {

        val empty = VisTable()
        empty.add().width(916f).height(500f)
        empty.left().top()
        root.add(empty)
        initOpponentTable()
        initOurTable()
        opponentTable.top()
        ourTable.bottom()
        opponentTable.setSize(916f, 500f)
        ourTable.setSize(916f, 500f)
        root.add(opponentTable)
        root.add(ourTable)
        add(root).width(916f).height(460f).row()
        add(confirmButton).padTop(10f).width(250f).height(30f)
    }

    private fun initOurTable() {
        // At most one button can be checked. With uncheckLast true, checking another button
        // unchecks the previous one rather than refusing the click.
        buttonGroup.setMaxCheckCount(1)
        buttonGroup.setMinCheckCount(0)
        buttonGroup.setUncheckLast(true)
        for (data in params.context.party) {
            // Fainted members get no button and no entry in pokemonContainers, matching the filter
            // in autoSelectFirstLead.
            if (data.isFainted()) continue
            val pokemonImage = PokemonUIUtils.getAnimatedElseStaticSprite(
                data.getPokedexNum(),
                data.isShiny(),
                data.isAlpha(),
                PokemonUIUtils.PokemonImageType.BACK
            )
            if (pokemonImage is DownloadableAnimatedPokemonImage && pokemonImage.isGen5Sprite())
                pokemonImage.setScale(1F)
            val optimalFontSize = V2UI.calculateOptimalFontSize(
                data.translatedName,
                "assets/ui/font/Dosis-Bold.ttf",
                96F,
                10,
                16,
                24f
            )
            val buttonForSelection: TextButton = V2UI.SquareTextButtonBuilder().apply {
                text = data.translatedName
                canBeChecked = true
                fontSize = optimalFontSize
            }.build()
            val pokemonTable = VisTable()
            pokemonTable.add(Container(pokemonImage)).size(96F).row()
            pokemonTable.add(buttonForSelection).width(96f)
            allSelectLeadButtons.add(buttonForSelection)
            buttonGroup.add(buttonForSelection)
            pokemonContainers[data.getDatabaseId()] = pokemonImage

            // Every party entry must be a PlayerUIBattler here, or the cast throws while the
            // dialog is being built.
            val battler = data as PlayerUIBattler
            val hoverDialog = OurPokemonHoverDialog(battler)
            UIUtils.createTooltipAndAttachToActor(hoverDialog, pokemonImage).setAppearDelayTime(0.5f)

            buttonForSelection.addListener(object : ChangeListener() {
                override fun changed(event: ChangeEvent, actor: Actor) {
                    // After the lead is finalized, checked-state changes no longer move the
                    // highlight or the chosen id.
                    if (!leadFinalized)
                        selectPokemon(data.getDatabaseId())
                }
            })
            ourTable.add(pokemonTable)
        }
    }


    private fun initOpponentTable() {
        for (data in params.opponentTeamForPreview) {
            val opponentPokemonImage = PokemonUIUtils.getAnimatedElseStaticSprite(
                data.pokedexNum,
                data.isShiny,
                data.isAlpha,
                PokemonUIUtils.PokemonImageType.FRONT
            )
            // A fixed 96x96 cell stacked with the sprite, so every opponent slot takes up the same
            // space.
            val emptyContainer = Container<Actor>().width(96f).height(96f)
            if (opponentPokemonImage is DownloadableAnimatedPokemonImage && opponentPokemonImage.isGen5Sprite())
                opponentPokemonImage.setScale(1F)
            else
                emptyContainer.height(96f)
            // Each opponent member becomes one stacked cell: the sprite, a held-item icon pinned
            // to the top-left, and the size holder.
            opponentTable.stack(
                Container(opponentPokemonImage),
                Container<VisImage>(VisImage(UIUtils.getTextureRegion("held_item_icon"))).top().left(),
                emptyContainer
            )
        }
    }

    private fun selectPokemon(pokemonId: Long) {
        // Clearing every tint first leaves only one sprite red, even when the player switches
        // choices.
        pokemonContainers.values.forEach { it.setColor(Color.WHITE) }
        pokemonContainers[pokemonId]?.setColor(Color.RED)
        selectedPokemonId = pokemonId
        confirmButton.isDisabled = false
    }

    private fun confirmSelection() {
        selectedPokemonId?.let { pokemonId ->
            if (!leadFinalized) {
                // Set before the callback and the send, so any later call through the button or
                // autoSelectFirstLead sees it set and skips the message.
                leadFinalized = true
                onLeadSelectionTask()
                networkService.sendTcp(messageFactory.getLeadSelectionBattleMoveMessage(pokemonId))
                allSelectLeadButtons.forEach { it.isDisabled = true }
                confirmButton.isDisabled = true
            }
        }
    }

    /**
     * ambil Pokémon acak yang tidak fainted
     */
    fun autoSelectFirstLead() {
        if (leadFinalized) return

        val availablePokemon = params.context.party.filter { !it.isFainted() }
        if (availablePokemon.isNotEmpty()) {
            // Pilih Pokemon secara acak
            val randomIndex = (Math.random() * availablePokemon.size).toInt()
            val selectedPokemon = availablePokemon[randomIndex]
            selectPokemon(selectedPokemon.getDatabaseId())

            // Auto confirm
            confirmSelection()
        }
    }

    companion object {
        /**
         * Fetched once for the class and shared by every dialog instance.
         */
        private val networkService = ClientModule.getNetworkService()
        private val messageFactory = ClientModule.getMessageFactory()
    }
}
